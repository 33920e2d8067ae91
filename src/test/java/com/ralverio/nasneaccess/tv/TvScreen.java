package com.ralverio.nasneaccess.tv;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ralverio.nasneaccess.JobSupport;
import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.ui.DialogManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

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
    final org.robolectric.android.controller.ActivityController<com.ralverio.nasneaccess.main.NcbMainActivity> controller;
    final Activity main;
    final ListView list;

    private TvScreen(org.robolectric.android.controller.ActivityController<com.ralverio.nasneaccess.main.NcbMainActivity> controller) {
        this.controller = controller;
        this.main = controller.get();
        this.list = (ListView) main.findViewById(2131690096);
    }

    /** Stand-ins, first run, main screen, registered device stand-in, then the TV tab. */
    static TvScreen open() throws Exception {
        JobSupport.startStandIns();
        JobSupport.passFirstRun();
        org.robolectric.android.controller.ActivityController<com.ralverio.nasneaccess.main.NcbMainActivity> controller = JobSupport.openMain();
        Activity main = controller.get();
        JobSupport.registerDevice();
        // The network search may still offer the device just registered; that prompt is put away.
        for (int i = 0; i < 20 && showing(main.getString(R.string.device_found_title)) == null; i++) {
            JobSupport.idle(100);
            Thread.sleep(50);
        }
        DialogManager.getInstance().onStop(main);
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
        check(JobSupport.await(() -> main.findViewById(R.id.progress_spinner).getVisibility() == View.GONE
                && list.getAdapter() != null && list.getAdapter().getCount() > 0), "the TV list did not load: spinner "
                + main.findViewById(R.id.progress_spinner).getVisibility() + ", adapter " + list.getAdapter()
                + (list.getAdapter() == null ? "" : " count " + list.getAdapter().getCount()) + ", dialogs " + dialogTexts());
    }

    /** The list's rows as the adapter holds them: TvItem, TvItemGroup, ListHeader, end marker. */
    List<Object> rows() {
        return new ArrayList<Object>(((TvListAdapter) list.getAdapter()).items);
    }

    int position(String title) {
        List<Object> rows = rows();
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i) instanceof TvItem && ((TvItem) rows.get(i)).getTitle(main).equals(title)) {
                return i;
            }
        }
        throw new AssertionError("no row " + title + " in " + rows);
    }

    /** A long press on a title's row (the list's own long-click handler). */
    void longPress(String title) {
        int position = position(title);
        JobSupport.idle(400);
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        JobSupport.idle(100);
    }

    /** Waits for an enabled view with this text in a showing dialog, then taps it. */
    void tap(String text) {
        final View[] found = new View[1];
        check(JobSupport.await(() -> (found[0] = showing(text)) != null && found[0].isEnabled()), "no button " + text + " in " + dialogTexts());
        JobSupport.idle(400);
        found[0].performClick();
        JobSupport.idle(100);
    }

    /** Waits for a showing dialog whose texts contain this text. */
    void awaitDialog(String text) {
        check(JobSupport.await(() -> dialogTexts().contains(text)), "no dialog with " + text + " in " + dialogTexts());
    }

    /** The first-use mobile quality set-up for the device (the code's three steps). */
    void passMobileSetUp() {
        tap(main.getString(R.string.button_title_ok));
        tap(main.getString(R.string.button_title_yes));
        tap(main.getString(R.string.button_title_ok));
    }

    /** The visible texts of the dialogs showing now. */
    static String dialogTexts() {
        StringBuilder out = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                texts(d.getWindow().getDecorView(), out);
            }
        }
        return out.toString();
    }

    static View showing(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                View v = find(d.getWindow().getDecorView(), text);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    static void texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append('[').append(((TextView) v).getText()).append(']');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * What the window does for a SurfaceView once it is laid out (Robolectric does not): creates its
     * surface and reports the surface's size to the view's callbacks.
     */
    static boolean createSurfaces(View v) {
        boolean found = false;
        if (v instanceof android.view.SurfaceView) {
            org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder =
                    org.robolectric.Shadows.shadowOf((android.view.SurfaceView) v).getFakeSurfaceHolder();
            for (android.view.SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
            holder.emitSurfaceChanged(android.graphics.PixelFormat.RGBA_8888, Math.max(1, v.getWidth()), Math.max(1, v.getHeight()));
            found = true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                found |= createSurfaces(((ViewGroup) v).getChildAt(i));
            }
        }
        return found;
    }

    /** A list answer of the device stand-in's web API ("item" array), read over loopback. */
    static JSONArray deviceItems(String path) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + DeviceStandIn.PORT_B + path).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("item");
        }
    }

    /** Runs blocking app code on a worker thread, as the app does, while the main looper runs. */
    static <T> T onWorker(java.util.concurrent.Callable<T> work) throws Exception {
        java.util.concurrent.FutureTask<T> task = new java.util.concurrent.FutureTask<>(work);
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
