package com.ralverio.nasneaccess.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralverio.nasneaccess.JobSupport;
import com.ralverio.nasneaccess.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The TV floor from the main screen with the device stand-in registered: the recorded titles with
 * channel, date and length, a grouping, the direct index, the information dialog, protect, delete,
 * a reservation made from a channel's information dialog and deleted again, and the selection
 * bar's protect, unprotect and delete.
 */
@RunWith(RobolectricTestRunner.class)
public class TvFloorJobTest {

    @Test
    public void recordedTitlesGroupsInformationProtectDeleteAndReservation() throws Exception {
        TvScreen tv = TvScreen.open();

        // The recorded titles, newest first under one header a day, with channel, date and length.
        tv.group(R.id.control_tv_group_series_menu);
        // titles() keeps only TvItem rows, so the day headers in the adapter do not appear here.
        assertEquals(List.of("Garden Hour", "Evening News", "Deep Sea", "Concert Night"), titles(tv));
        JobSupport.assertUsable(tv.main.getWindow().getDecorView());
        // position is an adapter index with the headers counted, so garden - 1 is the header just
        // above the title.
        int garden = tv.position("Garden Hour");
        assertEquals("1/9 (Fri)", ((TvListManager.ListHeader) tv.rows().get(garden - 1)).subtitle);
        // The row is built through the adapter directly, whatever is on screen at the time.
        View row = tv.list.getAdapter().getView(garden, null, tv.list);
        // The channel number is zero-padded to three digits, followed by two spaces and then the
        // title.
        assertEquals("Ch 021  Garden Hour", ((TextView) row.findViewById(R.id.title_textview)).getText().toString());
        // The detail line is the day label, the start time and the length in hours and minutes; a
        // recording just under an hour shows as 0 h 59 min.
        assertEquals("1/9 (Fri) 19:30 (0 h 59 min)", ((TextView) row.findViewById(R.id.detail_textview)).getText().toString());

        // The direct index: its far end jumps the list to the last day, its start back to the top.
        touchIndex(tv, true);
        // The far end must scroll until the last title is visible and the list has left its top.
        assertTrue(tv.list.getLastVisiblePosition() >= tv.position("Concert Night") && tv.list.getFirstVisiblePosition() > 0);
        touchIndex(tv, false);
        assertEquals(0, tv.list.getFirstVisiblePosition());

        // The information dialog (after the device's first-use mobile quality set-up).
        tv.longPress("Evening News");
        tv.passMobileSetUp();
        tv.awaitDialog("Title: Evening News");
        JobSupport.assertUsable(JobSupport.dialogText("Evening News").getRootView());
        // The joined texts of the open dialog, so one string can be searched for the description,
        // genre and channel; it is also the failure message.
        String info = TvScreen.dialogTexts();
        assertTrue(info, info.contains("Headlines, weather and the local report.") && info.contains("News") && info.contains("Ch 011"));
        Bitmap thumbnail = ((BitmapDrawable) ((ImageView) JobSupport.dialogText("Evening News").getRootView()
                .findViewById(R.id.ncb_information_title_icon)).getDrawable()).getBitmap();
        // The thumbnail is taken from the dialog's title icon, and only its width of 360 px is
        // checked.
        assertEquals(360, thumbnail.getWidth());

        // Protect sets the flag on the device and in the list.
        tv.tap(tv.main.getString(R.string.ncb_info_lock));
        tv.awaitDialog(tv.main.getString(R.string.ncb_message_recording_locked));
        assertEquals(1, deviceTitle("101").getJSONObject(0).getInt("protectFlag"));
        tv.tap(tv.main.getString(R.string.button_ok));
        // The list row shows the same protection through isRecordingFlag on its TvItem.
        assertTrue(((TvItem) tv.rows().get(tv.position("Evening News"))).isRecordingFlag());

        // Delete removes the title from the device and from the list.
        tv.longPress("Deep Sea");
        tv.tap(tv.main.getString(R.string.ncb_info_delete));
        tv.tap(tv.main.getString(R.string.button_yes));
        tv.awaitDialog(tv.main.getString(R.string.ncb_message_recording_deleted));
        assertEquals(0, deviceTitle("104").length());
        tv.tap(tv.main.getString(R.string.button_ok));
        // The list reloads after the dialog closes, so the test polls until the title is gone.
        assertTrue(JobSupport.await(() -> titles(tv).equals(List.of("Garden Hour", "Evening News", "Concert Night"))));

        // Grouped by genre: one group a genre, each with the channel and the recordings of it.
        tv.group(R.id.control_tv_group_date_menu);
        List<String> groups = new ArrayList<>();
        for (Object o : tv.rows()) {
            if (o instanceof TvItemGroup) {
                // Each group becomes its title plus its item count, for example News 2, so one
                // list comparison covers both.
                groups.add(((TvItemGroup) o).getTitle(tv.main) + " " + ((TvItemGroup) o).getItems().size());
            }
        }
        assertEquals(List.of("News 2", "Information 2", "Music 2", "Documentary 1"), groups);

        // A reservation of the programme on air, from the channel's information dialog, and back.
        tv.group(R.id.control_tv_group_folders_menu);
        // The same title is long-pressed in this grouping, and the record action on its dialog
        // reserves the programme.
        tv.longPress("Evening News");
        tv.tap(tv.main.getString(R.string.ncb_info_record));
        tv.awaitDialog(tv.main.getString(R.string.ncb_message_recording_done, "Evening News"));
        // reservationsOf counts instead of testing presence, so a duplicate reservation of event
        // 3001 would show as 2.
        assertEquals(1, reservationsOf(3001));
        tv.tap(tv.main.getString(R.string.button_ok));
        tv.longPress("Evening News");
        tv.tap(tv.main.getString(R.string.ncb_info_delete));
        tv.tap(tv.main.getString(R.string.button_yes));
        tv.awaitDialog(tv.main.getString(R.string.ncb_message_recording_registered, "Evening News"));
        // Deleting from the dialog takes the count for the event back to zero.
        assertEquals(0, reservationsOf(3001));
        tv.tap(tv.main.getString(R.string.button_ok));

        // The selection bar by its words: the ticked programme protected, unprotected, deleted.
        tv.group(R.id.control_tv_group_series_menu);
        selectionBar(tv, "Garden Hour", R.string.ncb_info_lock);
        tv.awaitDialog(tv.main.getString(R.string.msg_protect_complete));
        assertEquals(1, deviceTitle("102").getJSONObject(0).getInt("protectFlag"));
        tv.tap(tv.main.getString(R.string.btn_close));
        selectionBar(tv, "Garden Hour", R.string.ncb_info_unlock);
        tv.tap(tv.main.getString(R.string.btn_yes));
        tv.awaitDialog(tv.main.getString(R.string.msg_unprotect_complete));
        assertEquals(0, deviceTitle("102").getJSONObject(0).getInt("protectFlag"));
        tv.tap(tv.main.getString(R.string.btn_close));
        selectionBar(tv, "Garden Hour", R.string.ncb_button_delete);
        tv.tap(tv.main.getString(R.string.btn_yes));
        tv.awaitDialog(tv.main.getString(R.string.msg_delete_complete));
        // The bar's delete removes Garden Hour from the device, so id 102 gives an empty array.
        assertEquals(0, deviceTitle("102").length());
        tv.tap(tv.main.getString(R.string.btn_close));
    }

    /** The menu's Select items, a tick on the title's row, then the selection bar's word. */
    private static void selectionBar(TvScreen tv, String title, int word) {
        // Enters selection mode from the menu, then waits until the bar's label is shown before
        // ticking the row, because the bar appears later than the menu tap.
        JobSupport.selectItems(tv.main);
        View screen = tv.main.getWindow().getDecorView();
        String label = tv.main.getString(word);
        assertTrue(JobSupport.await(() -> JobSupport.shownText(screen, label) != null));
        tv.click(title);
        // The bar's button is found by its shown text, not by an id, and tapped directly.
        JobSupport.tap(JobSupport.shownText(screen, label));
    }

    private static List<String> titles(TvScreen tv) {
        List<String> titles = new ArrayList<>();
        for (Object o : tv.rows()) {
            if (o instanceof TvItem) {
                titles.add(((TvItem) o).getTitle(tv.main));
            }
        }
        return titles;
    }

    /** A finger on the direct index at its far end or its start. */
    private static void touchIndex(TvScreen tv, boolean end) {
        // The handle must be visible and laid out with a height before a touch point along it can
        // be chosen.
        View handle = tv.main.findViewById(R.id.ncb_directindex_handle);
        assertTrue(JobSupport.await(() -> handle.getVisibility() == View.VISIBLE && handle.getHeight() > 0));
        // One pixel inside either end, so the touch stays within the view: for a handle 500 px
        // high, y is 499 for the end and 1 for the start.
        float y = end ? handle.getHeight() - 1 : 1;
        long t = SystemClock.uptimeMillis();
        // Down and up use the same point and down time. The 100 ms pause in between holds the
        // finger down, and the later idle lets the list scroll.
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, y, 0));
        JobSupport.idle(100);
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 2, y, 0));
        JobSupport.idle(300);
    }

    private static JSONArray deviceTitle(String id) throws Exception {
        return TvScreen.deviceItems("/recorded/titleListGet?id=" + id);
    }

    private static int reservationsOf(int eventId) throws Exception {
        JSONArray all = TvScreen.deviceItems("/schedule/reservedListGet");
        int n = 0;
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("eventId") == eventId) {
                n++;
            }
        }
        return n;
    }
}
