/*
 * Drives the whole music flow through the main activity on Robolectric, one step at a time, and
 * each step waits until the screen or the shared MusicListPlayer shows its result. The list checks
 * and the selection and delete checks run first, on the NcbListView that find digs out of the
 * content container. Playback checks follow, on the PlayerDialog that DialogManager holds for the
 * activity. The helpers at the bottom walk view trees depth-first to gather rows, texts, images
 * and views of a given class.
 */
package com.ralverio.nasneaccess.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralverio.nasneaccess.JobSupport;
import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.MusicListPlayer;
import com.ralverio.nasneaccess.common.ui.DialogManager;
import com.ralverio.nasneaccess.common.ui.NcbListView;
import com.ralverio.nasneaccess.common.ui.PlayerDialog;
import com.ralverio.nasneaccess.main.NcbMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The music job from the start: the music tab lists the device stand-in's two tracks, and its
 * albums, artists and genres with their counts and art (a finger ticks an album in selection
 * mode, whose Delete asks about the selected albums); a tapped track plays through the local
 * proxy (Robolectric's media player reports its progress) in the player dialog, whose next,
 * previous, loop and shuffle buttons act on the player.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicJobTest {

    @Test
    public void musicTabListsAndPlays() throws Exception {
        // The setup calls run in this order, and the crawl check below expects a registered device
        // whose prompt has been declined.
        JobSupport.startStandIns();
        JobSupport.passFirstRun();
        ActivityController<NcbMainActivity> main = JobSupport.openMain();
        JobSupport.registerDevice();
        JobSupport.declineDevicePrompt();
        // The wait ends only once the content query counts exactly two WAV entries, so the list
        // checks below start from both tracks.
        assertTrue("the crawl found the music", JobSupport.await(() -> JobSupport.contents("mimeType = 'audio/x-wav'") == 2));

        NcbMainActivity activity = main.get();
        JobSupport.tap(activity.findViewById(R.id.main_switcher_tab_root3));
        // find takes the first NcbListView in a depth-first walk, so a nested list of the same
        // class would be passed over.
        NcbListView list = find(activity.findViewById(R.id.main_container_content), NcbListView.class);
        // Tracks by title under their index letters; the list scrolls to the second one.
        assertTrue(JobSupport.await(() -> texts(list).containsAll(List.of("E", "Evening", "The Tone Band", "Sine Waves", "0:02", "M"))));
        // rows inflates every adapter position, and here only the two index letters come back, one
        // for each track's header.
        assertEquals(List.of("E", "M"), rows(list));
        JobSupport.assertUsable(activity.getWindow().getDecorView());
        // Positions run E header 0, Evening 1, M header 2, Morning 3, so selecting 3 scrolls to
        // the second track.
        list.setSelection(3);
        assertTrue(JobSupport.await(() -> texts(list).containsAll(List.of("Morning", "The Tone Band", "Sine Waves", "0:02"))));

        JobSupport.tap(activity.findViewById(R.id.control_music_group_albums_menu));
        // This wait's result is not checked, so the assertEquals below reports the actual list
        // when the albums view differs.
        JobSupport.await(() -> texts(list).equals(List.of("S", "Sine Waves", "2 items")));
        assertEquals(List.of("S", "Sine Waves", "2 items"), texts(list));
        assertTrue("the album's art", JobSupport.await(() -> hasArt(list)));
        // Selection mode (the menu's Select items): a finger on the album ticks its box; the back
        // key leaves the mode.
        JobSupport.selectItems(activity);
        assertTrue(JobSupport.await(() -> activity.findViewById(R.id.control_import_menu_all_button) != null));
        // Child 0 is the S header, so child 1 is the album row that gets touched and then checked.
        JobSupport.touch(list.getChildAt(1));
        CheckBox box = (CheckBox) list.getChildAt(1).findViewById(R.id.check);
        assertTrue("the album ticked", JobSupport.await(() -> box.isShown() && box.isChecked()));
        // Delete asks about the ticked group by its kind; No keeps it.
        String question = "Delete all items in the selected albums?";
        // The Delete control is found by its shown label, not by an id.
        JobSupport.tap(JobSupport.shownText(activity.getWindow().getDecorView(), activity.getString(R.string.ncb_button_delete)));
        assertTrue(JobSupport.await(() -> JobSupport.dialogText(question) != null));
        assertTrue(JobSupport.tapDialogButton(activity.getString(R.string.btn_no)));
        assertTrue(JobSupport.await(() -> JobSupport.dialogText(question) == null));
        JobSupport.backKey(activity);
        assertTrue(JobSupport.await(() -> activity.findViewById(R.id.control_import_menu_all_button) == null));
        JobSupport.tap(activity.findViewById(R.id.control_music_group_artists_menu));
        assertTrue(JobSupport.await(() -> texts(list).containsAll(List.of("T", "The Tone Band", "2 items"))));
        JobSupport.tap(activity.findViewById(R.id.control_music_group_genre_menu));
        assertTrue(JobSupport.await(() -> texts(list).containsAll(List.of("A", "Ambient", "2 items"))));

        // Tracks again; the first one is tapped and plays in the player dialog.
        JobSupport.tap(activity.findViewById(R.id.control_music_group_tracks_menu));
        assertTrue(JobSupport.await(() -> texts(list).contains("Evening")));
        JobSupport.idle(350);
        // Position 1 is the Evening track, just after its E header at position 0, so Evening is
        // the title expected to play.
        list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
        MusicListPlayer player = MusicListPlayer.getInstance();
        // Play state 1 goes with playing here, and state 2 goes with pause further down; the
        // position check makes sure the media player has actually advanced.
        assertTrue("playing", JobSupport.await(() -> player.getPlayState() == 1 && player.isPlaying()
                && "Evening".equals(player.getCurrentTitle()) && player.getPlaybackPosition() > 0));
        // The 2000 ms duration matches the 0:02 shown in the rows.
        assertEquals(2000, player.getDuration());
        Dialog dialog = DialogManager.getInstance().getDialog(activity);
        assertTrue(dialog instanceof PlayerDialog);
        JobSupport.assertUsable(dialog.getWindow().getDecorView());
        assertTrue(JobSupport.await(() -> texts(dialog.getWindow().getDecorView()).contains("Evening")));
        // The dialog's rows show each track's length.
        assertTrue(JobSupport.await(() -> texts(dialog.findViewById(R.id.list)).contains("0:02")));

        // Next and previous: the dialog shows the new track's title.
        TextView title = (TextView) dialog.findViewById(R.id.title);
        // (the 2 s tracks would end while a loaded host polls with Robolectric's clock running: these
        // waits run the posted work only)
        JobSupport.tap(dialog.findViewById(R.id.next));
        assertTrue(JobSupport.untimed(() -> "Morning".equals(player.getCurrentTitle()) && player.isPlaying()
                && "Morning".contentEquals(title.getText())));
        JobSupport.tap(dialog.findViewById(R.id.previous));
        assertTrue(JobSupport.untimed(() -> "Evening".equals(player.getCurrentTitle()) && player.isPlaying()
                && "Evening".contentEquals(title.getText())));

        // The loop button steps the loop mode 0, 1 (all), 2 (one track).
        assertEquals(0, player.getLoopMode());
        JobSupport.tap(dialog.findViewById(R.id.shuffle));
        assertEquals(1, player.getLoopMode());
        JobSupport.tap(dialog.findViewById(R.id.shuffle));
        assertEquals(2, player.getLoopMode());

        // Paused and played again, the track goes on from where it stopped (the loop mode now
        // repeats the track). The player samples its position every 500 ms of real time, and
        // Robolectric's clock stands still while the test sleeps: the track is taken back to its
        // start with the seek bar once it plays undisturbed (no art or list load), and only the
        // taps move the clock on from there.
        if (player.getPlayState() != 1) {
            // The pause control toggles, so tapping it in any state other than 1 resumes playback
            // before the checks that follow.
            JobSupport.tap(dialog.findViewById(R.id.pause));
        }
        // Art loaded and not busy means no load is still running that could disturb the position
        // sampling from here on.
        assertTrue(JobSupport.await(() -> player.getPlayState() == 1 && player.isPlaying() && !player.isBusy()
                && player.isAlbumArtLoaded() && player.getPlaybackPosition() > 0));
        String track = player.getCurrentTitle();
        SeekBar bar = (SeekBar) dialog.findViewById(R.id.seekbar);
        // The drag is played by calling the seek bar's listener directly in touch order: start,
        // progress 0 from the user, stop.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        drag.onProgressChanged(bar, 0, true);
        drag.onStopTrackingTouch(bar);
        // Idling the main looper runs the seek work that the listener posted, before pause is
        // tapped.
        shadowOf(Looper.getMainLooper()).idle();
        JobSupport.tap(dialog.findViewById(R.id.pause));
        assertTrue(JobSupport.await(() -> player.getPlayState() == 2 && !player.isPlaying()));
        // 600 ms is longer than the 500 ms sampling period, so the position read next is a sampled
        // one.
        Thread.sleep(600);
        int stopped = player.getPlaybackPosition();
        // After the seek to 0, a stop between 0 and 1000 ms shows the track paused early in its
        // 2000 ms.
        assertTrue(String.valueOf(stopped), stopped > 0 && stopped < 1000);
        JobSupport.tap(dialog.findViewById(R.id.pause));
        assertTrue(JobSupport.await(() -> player.getPlayState() == 1 && player.isPlaying()));
        Thread.sleep(1000);
        assertTrue("the loaded player still plays", player.isPlaying());
        // A position past stopped shows playback went on from the paused point and did not restart
        // at 0.
        assertTrue(player.getPlaybackPosition() + " after " + stopped, player.getPlaybackPosition() > stopped);
        // The same title confirms that the one-track loop mode kept the player from moving on to
        // the other track.
        assertEquals(track, player.getCurrentTitle());

        // The other button sets shuffle.
        JobSupport.tap(dialog.findViewById(R.id.repeat));
        assertTrue(player.isShuffle());
        // Turning on shuffle must leave the player's content list at the same two tracks.
        assertTrue(JobSupport.await(() -> !player.isBusy() && player.getContentList() != null
                && player.getContentList().size() == 2));
    }

    /** The texts of every row of the list, as its adapter shows them. */
    private static List<String> rows(NcbListView list) {
        List<String> out = new ArrayList<>();
        android.widget.ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Passing a null convertView makes the adapter build a fresh view for each position,
            // so rows that are off screen are read too.
            out.addAll(texts(adapter.getView(i, null, list)));
        }
        return out;
    }

    /**
     * Gathers the text of each TextView that JobSupport.shownTexts returns under root, in the
     * order that call gives them.
     */
    private static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        for (TextView t : JobSupport.shownTexts(root)) {
            out.add(t.getText().toString());
        }
        return out;
    }

    /** An album row shows a picture in its art view (the album's art or the default artwork). */
    private static boolean hasArt(NcbListView list) {
        List<ImageView> images = new ArrayList<>();
        // Child 1 is the first row after the index header, the one album in the albums view.
        collect(list.getChildAt(1), ImageView.class, images);
        for (ImageView image : images) {
            if (image.getId() == R.id.albumArt && image.getDrawable() != null) {
                return true;
            }
        }
        return false;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(view, type, found);
        // The assertion fails with the type's name before found.get(0) could throw on an empty
        // list.
        assertNotNull(type.getSimpleName(), found.isEmpty() ? null : found.get(0));
        return found.get(0);
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        // getChildAt returns null for a missing child, so a null view simply adds nothing.
        if (view == null) {
            return;
        }
        // A view is added before its children are walked, which gives depth-first pre-order and
        // puts outer matches first.
        if (type.isInstance(view)) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, out);
            }
        }
    }
}
