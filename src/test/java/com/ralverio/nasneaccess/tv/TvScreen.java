/*
 * A test helper that opens the main activity on its TV tab and acts on it through the views' own
 * handlers. It reads results from the list adapter and from the dialogs that are showing. Each
 * action pauses with JobSupport.idle before acting and waits afterwards. Every wait goes through
 * JobSupport.await, paired with check, which throws an AssertionError describing the screen.
 * Static helpers read the device's web API over loopback and run blocking calls on their own
 * thread while await keeps the main looper going.
 */
package com.ralverio.nasneaccess.tv;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ralverio.nasneaccess.JobSupport;
import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.main.NcbMainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standins.DeviceStandIn;

/**
 * Drives the main screen's TV tab the way a user does (tabs, group bar, long presses, dialog
 * buttons) for the TV job tests; every step waits for the app's own threads with JobSupport.await.
 */
final class TvScreen {
    final ActivityController<NcbMainActivity> controller;
    final Activity main;
    final ListView list;

    private TvScreen(ActivityController<NcbMainActivity> controller) {
        this.controller = controller;
        this.main = controller.get();
        // The list is looked up by a raw resource id, so it is null when the activity has no such
        // view; open checks for that.
        this.list = (ListView) main.findViewById(2131690096);
    }

    /** Stand-ins, first run, main screen, registered device stand-in, then the TV tab. */
    static TvScreen open() throws Exception {
        JobSupport.startStandIns();
        JobSupport.passFirstRun();
        ActivityController<NcbMainActivity> controller = JobSupport.openMain();
        Activity main = controller.get();
        // The device is registered only after the main screen is open, and idle(400) gives the app
        // time to react before the TV tab is clicked.
        JobSupport.registerDevice();
        JobSupport.idle(400);
        main.findViewById(R.id.main_switcher_tab_root4).performClick();
        TvScreen tv = new TvScreen(controller);
        check(tv.list != null, "the TV tab did not open");
        tv.awaitList();
        return tv;
    }

    /** Taps a button of the TV group bar and waits for the new list. */
    void group(int buttonId) {
        JobSupport.idle(400);
        main.findViewById(buttonId).performClick();
        awaitList();
    }

    private void awaitList() {
        // The list counts as loaded only when the spinner is gone and the adapter holds at least
        // one row, so an empty list fails here. The message gathers the spinner's visibility, the
        // adapter, its count and the dialog texts.
        check(JobSupport.await(() -> main.findViewById(R.id.progress_spinner).getVisibility() == View.GONE
                && list.getAdapter() != null && list.getAdapter().getCount() > 0), "the TV list did not load: spinner "
                + main.findViewById(R.id.progress_spinner).getVisibility() + ", adapter " + list.getAdapter()
                + (list.getAdapter() == null ? "" : " count " + list.getAdapter().getCount()) + ", dialogs " + dialogTexts());
    }

    /** The list's rows as the adapter holds them: TvItem, TvItemGroup, ListHeader, end marker. */
    List<Object> rows() {
        // Copies the adapter's items, so callers keep a stable snapshot even if the list reloads.
        return new ArrayList<Object>(((TvListAdapter) list.getAdapter()).items);
    }

    /** The title's row, once the list shows it (back from another screen the list reloads). */
    int position(String title) {
        // A one-element array lets the lambda store the index. await retries find until a row
        // matches, and the value stays -1 if none ever does.
        int[] at = {-1};
        JobSupport.await(() -> (at[0] = find(title)) >= 0);
        if (at[0] < 0) {
            throw new AssertionError("no row " + title + " in " + (list.getAdapter() == null ? "no list" : rows()));
        }
        return at[0];
    }

    private int find(String title) {
        List<Object> rows = list.getAdapter() == null ? new ArrayList<Object>() : rows();
        for (int i = 0; i < rows.size(); i++) {
            // Only TvItem rows are matched, by exact title; groups, headers and the end marker are
            // skipped, and the first match wins.
            if (rows.get(i) instanceof TvItem && ((TvItem) rows.get(i)).getTitle(main).equals(title)) {
                return i;
            }
        }
        return -1;
    }

    /** A long press on a title's row (the list's own long-click handler). */
    void longPress(String title) {
        int position = position(title);
        JobSupport.idle(400);
        // Calls the list's long-click listener directly, with no view, and passes the position as
        // the id too.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        JobSupport.idle(100);
    }

    /** A tap on a title's row (the list's own click handler). */
    void click(String title) {
        int position = position(title);
        JobSupport.idle(400);
        // performItemClick needs a row view, so one is built from the adapter for that position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        JobSupport.idle(100);
    }

    /** Waits for an enabled view with this text in a showing dialog, then taps it. */
    void tap(String text) {
        // Waits until the text is present and its view is enabled, since a disabled button would
        // ignore the tap.
        check(JobSupport.await(() -> JobSupport.dialogText(text) != null && JobSupport.dialogText(text).isEnabled()),
                "no button " + text + " in " + dialogTexts());
        JobSupport.tapDialogButton(text);
    }

    /** Waits for a showing dialog whose texts contain this text. */
    void awaitDialog(String text) {
        check(JobSupport.await(() -> dialogTexts().contains(text)), "no dialog with " + text + " in " + dialogTexts());
    }

    /** The first-use mobile quality set-up for the device (the code's three steps). */
    void passMobileSetUp() {
        // Three taps in order: OK, Yes, OK. Each tap waits for its own button, so the dialogs can
        // appear one after another.
        tap(main.getString(R.string.button_title_ok));
        tap(main.getString(R.string.button_title_yes));
        tap(main.getString(R.string.button_title_ok));
    }

    /** The texts of the dialogs showing now, in one string. */
    static String dialogTexts() {
        return String.join("|", JobSupport.dialogTexts());
    }

    /** Shows the SurfaceViews under a view as the phone's display does (JobSupport.showSurface). */
    static boolean showSurfaces(View v) {
        // Walks the view tree depth-first and returns true if any SurfaceView lies below v. For
        // example, a layout whose second child holds one returns true through the |= on that
        // branch.
        if (v instanceof android.view.SurfaceView) {
            JobSupport.showSurface((android.view.SurfaceView) v);
            return true;
        }
        boolean found = false;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                found |= showSurfaces(((ViewGroup) v).getChildAt(i));
            }
        }
        return found;
    }

    /** A list answer of the device stand-in's web API ("item" array), read over loopback. */
    static JSONArray deviceItems(String path) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + DeviceStandIn.PORT_B + path).openStream()) {
            // Expects a JSON object with an "item" array; any other shape throws a JSONException.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("item");
        }
    }

    /** Runs blocking app code on a worker thread, as the app does, while the main looper runs. */
    static <T> T onWorker(java.util.concurrent.Callable<T> work) throws Exception {
        java.util.concurrent.FutureTask<T> task = new java.util.concurrent.FutureTask<>(work);
        // Uses a new thread for each call. await polls isDone so the main looper keeps running,
        // which work that posts to the main thread needs; get rethrows a failure of the work
        // wrapped in an ExecutionException.
        new Thread(task, "test-worker").start();
        check(JobSupport.await(task::isDone), "the work did not end");
        return task.get();
    }

    static void check(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
