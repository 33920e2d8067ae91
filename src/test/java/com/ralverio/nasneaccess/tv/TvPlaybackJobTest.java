package com.ralverio.nasneaccess.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralverio.nasneaccess.JobSupport;
import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;

import jp.co.prirolix.dlna.dmp.MediaPlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;


import standins.BillingStandIn;

/**
 * TV playback from the information dialog's play button (from the start): unpaid, the code's 20 s trial (no
 * controls, the countdown, the stop at its end); after a purchase that the test records itself,
 * playback that goes on, seek and chapter jumps, the resume position stored on leaving and used
 * when the title is tapped again; and the security check's own message once the host has debugging enabled.
 */
@RunWith(RobolectricTestRunner.class)
public class TvPlaybackJobTest {
    /**
     * Raw view ids for the player's parts, passed to findViewById just like R.id values.
     */
    private static final int OPTION_AREA = 2131690046;
    private static final int COUNTDOWN_PANEL = 2131690068;
    private static final int COUNTDOWN_LABEL = 2131690069;
    private static final int SEEK_BAR = 2131690065;
    private static final int NEXT_CHAPTER = 2131690063;

    /**
     * Set when the test opens the TV screen; the helpers below use its main activity and
     * controller.
     */
    private TvScreen tv;

    @Test
    public void trialPurchaseSeekChaptersResumeAndSecurityCheck() throws Exception {
        // Purchases are cleared first, so the play button starts on the unpaid path.
        BillingStandIn.clearPurchases();
        tv = TvScreen.open();
        tv.group(R.id.control_tv_group_series_menu);
        tv.longPress("Evening News");
        tv.passMobileSetUp();

        // Unpaid: the play button leads through the code's trial prompts to the trial.
        tv.tap(tv.main.getString(R.string.ncb_info_play_from_head));
        tv.tap(tv.main.getString(R.string.btn_play_now));
        tv.tap(tv.main.getString(R.string.btn_try));
        ActivityController<NcbTvPlayActivity> player = startPlayer();
        Activity p = player.get();
        assertTrue(JobSupport.untimed(() -> "Trial: 20 s left".equals(text(p, COUNTDOWN_LABEL))));
        assertEquals(View.VISIBLE, p.findViewById(COUNTDOWN_PANEL).getVisibility());
        assertEquals(View.GONE, p.findViewById(OPTION_AREA).getVisibility());
        JobSupport.assertUsable(p.getWindow().getDecorView());
        // The clock advances 10 s, so 20 - 10 leaves 10 s. Nine seconds more leave 1 s with the
        // video still playing, and the last 1000 ms ends the trial and finishes the screen.
        JobSupport.idle(10000);
        assertTrue(JobSupport.untimed(() -> "Trial: 10 s left".equals(text(p, COUNTDOWN_LABEL))));
        JobSupport.idle(9000);
        assertTrue(JobSupport.untimed(() -> "Trial: 1 s left".equals(text(p, COUNTDOWN_LABEL))));
        assertTrue(!p.isFinishing() && playerView(p).isPlaying());
        JobSupport.idle(1000);
        assertTrue(JobSupport.untimed(p::isFinishing));
        // Result code 0 is RESULT_CANCELED.
        assertEquals(0, shadowOf(p).getResultCode());

        // Back on the main screen the code offers the purchase; the store stand-in sells nothing
        // by itself, so the test records the purchase and answers the purchase request.
        leave(player, shadowOf(tv.main).getNextStartedActivityForResult().intent);
        tv.tap(tv.main.getString(R.string.btn_not_now));
        ShadowActivity.IntentForResult purchase = shadowOf(tv.main).getNextStartedActivityForResult();
        assertEquals(9, purchase.requestCode);
        BillingStandIn.recordPurchase("com.ralverio.nasneaccess.dlf");
        // Main is paused around receiveResult, so the result arrives while it is in the background
        // and is then followed by its resume.
        tv.controller.pause();
        shadowOf(tv.main).receiveResult(purchase.intent, Activity.RESULT_OK, new Intent());
        tv.controller.resume();
        tv.awaitDialog(tv.main.getString(R.string.msg_purchase_complete));
        tv.tap(tv.main.getString(R.string.btn_close));

        // Purchased: it plays on, with the controls and no countdown.
        assertTrue(JobSupport.await(() -> RemoteDeviceCache.getInstance().getStatusCode(JobSupport.deviceId()) == 1));
        tv.longPress("Evening News");
        tv.tap(tv.main.getString(R.string.ncb_info_play_from_head));
        player = startPlayer();
        Activity q = player.get();
        assertTrue(JobSupport.untimed(() -> playerView(q) != null && playerView(q).isPlaying()));
        assertEquals(View.GONE, q.findViewById(COUNTDOWN_PANEL).getVisibility());
        assertEquals(View.VISIBLE, q.findViewById(OPTION_AREA).getVisibility());
        JobSupport.assertUsable(q.getWindow().getDecorView());
        // After 6 s without a touch the controls hide, and the video keeps playing.
        JobSupport.idle(6000);
        assertTrue(JobSupport.await(() -> q.findViewById(OPTION_AREA).getVisibility() == View.GONE));
        assertTrue(playerView(q).isPlaying());

        // A drag of the seek bar to 10:00 (by byte through the seek map), then the next chapter (20:00).
        SeekBar bar = q.findViewById(SEEK_BAR);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        // 600000 ms is 10:00. The listener gets the same start, change and stop calls that a
        // finger drag would send.
        bar.setProgress(600000);
        drag.onProgressChanged(bar, 600000, true);
        drag.onStopTrackingTouch(bar);
        // near allows up to 4999 ms past the target, because playback goes on between the seek and
        // the check.
        assertTrue(JobSupport.untimed(() -> near(playerView(q).getCurrentPosition(), 600000)));
        JobSupport.idle(400);
        q.findViewById(NEXT_CHAPTER).performClick();
        // The next chapter after 10:00 starts at 1200000 ms, 20:00.
        assertTrue(JobSupport.untimed(() -> near(playerView(q).getCurrentPosition(), 1200000)));

        // The seek bar follows the player to the chapter position.
        assertTrue(JobSupport.untimed(() -> near(bar.getProgress(), 1200000)));

        // The position goes back to the device while playing (every 5 s) and on leaving; a tap
        // on the title plays on from there.
        assertTrue(JobSupport.untimed(() -> resumePosition() >= 1200000));
        JobSupport.idle(1500);
        // left is sampled 400 ms before Back. The stored position must lie between the chapter's
        // 1200000 and left.
        int left = playerView(q).getCurrentPosition();
        JobSupport.idle(400);
        q.onBackPressed();
        assertTrue(JobSupport.untimed(q::isFinishing));
        leave(player, null);
        long stored = resumePosition();
        assertTrue(stored + " after " + left, stored >= 1200000 && stored <= left);
        // A plain tap on the title, not play-from-start, must resume within 5 s after the stored
        // position.
        tv.click("Evening News");
        player = startPlayer();
        Activity r = player.get();
        assertTrue(JobSupport.untimed(() -> playerView(r) != null && playerView(r).isPlaying()));
        assertTrue(playerView(r).getCurrentPosition() + " from " + stored, near(playerView(r).getCurrentPosition(), (int) stored));
        JobSupport.idle(400);
        r.onBackPressed();
        assertTrue(JobSupport.untimed(r::isFinishing));
        leave(player, null);

        // The host now has debugging enabled: the security check stops playback with its message.
        Settings.Global.putInt(tv.main.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        tv.longPress("Evening News");
        tv.tap(tv.main.getString(R.string.ncb_info_play_from_head));
        // openPlayer rather than startPlayer: the check ends playback, so the test does not wait
        // for the video surface.
        player = openPlayer();
        tv.awaitDialog("error_enable_debugging_options");
        tv.tap(tv.main.getString(R.string.btn_close));
        Activity s = player.get();
        assertTrue(JobSupport.await(s::isFinishing));
    }

    /** The play screen that the app started, created as the system does, with its video surface. */
    private ActivityController<NcbTvPlayActivity> startPlayer() throws InterruptedException {
        ActivityController<NcbTvPlayActivity> player = openPlayer();
        // Polls until TvScreen.showSurfaces reports the player's video surfaces as shown.
        assertTrue(JobSupport.untimed(() -> TvScreen.showSurfaces(player.get().getWindow().getDecorView())));
        return player;
    }

    private ActivityController<NcbTvPlayActivity> openPlayer() {
        // The main screen is paused first, as the system does before it creates the next activity.
        tv.controller.pause();
        return JobSupport.openStarted(NcbTvPlayActivity.class);
    }

    /**
     * The system's part once the play screen finished: it pauses, the main screen gets the result
     * of its request (if it made one) and comes back, then the play screen goes.
     */
    private void leave(ActivityController<NcbTvPlayActivity> player, Intent request) {
        // The finishing player pauses, main gets any result before it resumes, and only then is
        // the player stopped and destroyed; the final idle runs what these steps posted on the
        // main looper.
        player.pause();
        if (request != null) {
            shadowOf(tv.main).receiveResult(request, shadowOf(player.get()).getResultCode(), new Intent());
        }
        tv.controller.resume();
        player.stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The resume position the device stand-in holds for the title. */
    private static long resumePosition() {
        try {
            // A read failure becomes an AssertionError, so this method can be called inside
            // untimed lambdas without a checked exception.
            return TvScreen.deviceItems("/recorded/titleListGet?id=101").getJSONObject(0).getLong("resumePosition");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static boolean near(int position, int target) {
        // The window is one-sided: 604000 counts as near 600000, 599000 does not.
        return position >= target && position < target + 5000;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static MediaPlayerView playerView(Activity a) {
        return find(a.getWindow().getDecorView());
    }

    /**
     * Depth-first search from the decor view; it returns null when the tree has no MediaPlayerView
     * yet, which callers check before calling isPlaying.
     */
    private static MediaPlayerView find(View v) {
        if (v instanceof MediaPlayerView) {
            return (MediaPlayerView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                MediaPlayerView found = find(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
