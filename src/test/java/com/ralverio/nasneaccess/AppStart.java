/*
 * Drives the app through its first screens under Robolectric, as described in the class comment.
 * open swaps the current ActivityController in a lifecycle order, and settle follows intents the
 * app starts until none of its own remain. tap and grantRequestedPermissions imitate a user and
 * then settle again. show prints the visible texts and writes a PNG through writePicture and
 * layOut. Every helper works on the shared fields current and controller, so they must be called
 * only after open has set them.
 */
package com.ralverio.nasneaccess;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: runs the app the way a phone does. The manifest's MAIN/LAUNCHER activity is resolved
 * through the PackageManager and started with that intent; every activity it starts in turn is
 * opened when the current one finishes. Each screen reached is printed (the texts that are shown,
 * of the activity and of any dialog over it) and drawn into target/app-start-N-NAME.png.
 * On a first run it goes on as a user would: agrees to the EULA, grants the permissions, pages
 * through the introduction, and shows the main screen that follows.
 *
 * Not part of the default test run (surefire excludes it); run with `mvn -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private Application app;
    /**
     * Kept so that the next open can pause, stop and destroy the activity that is being replaced.
     */
    private ActivityController<? extends Activity> controller;
    private Activity current;
    /**
     * Numbers the pictures. It grows only when a picture is actually written.
     */
    private int shots = 0;

    @Before
    public void startStandIns() throws Exception {
        // Must run before the test, because the services the app contacts on start have to exist
        // before the launcher activity is created.
        app = RuntimeEnvironment.getApplication();

        // The stand-ins (stubs/): the recorder's web API, SSDP answer and telepathy link, and the
        // store's billing service bound for BillingServiceManager's intent.
        standins.StandIns.start(app);
    }

    @Test
    public void start() throws Exception {
        open(launcherIntent());
        settle();
        show("launch");

        // The first-run steps are skipped when launch lands elsewhere, for example after an
        // earlier agreement.
        if (current instanceof BootUpActivity) {
            // First run: the EULA, then the permissions, then the introduction.
            TextView agree = findText(app.getString(R.string.str_nasneaccess_eula_guide_agree_button));
            // findText returns null when the button is not shown, so a missing EULA screen is
            // skipped rather than failing.
            if (agree != null) {
                tap(agree);
            }
            grantRequestedPermissions();
            settle();
            show("after-agree");
        }

        // Matched by simple name. When another screen follows, the introduction steps are skipped.
        if (current != null && current.getClass().getSimpleName().equals("NcbIntroductionActivity")) {
            // tap ignores null, so a button missing from this layout is passed over instead of
            // throwing.
            tap(current.findViewById(R.id.cont1_skip_button));
            tap(current.findViewById(R.id.cont2_next_button));
            show("introduction");
            tap(current.findViewById(R.id.cont3_start_button));
            grantRequestedPermissions();
            settle();
            show("main");
        }
    }

    /** The manifest's MAIN/LAUNCHER activity of this package, as the home screen finds it. */
    private Intent launcherIntent() {
        Intent query = new Intent(Intent.ACTION_MAIN);
        query.addCategory(Intent.CATEGORY_LAUNCHER);
        query.setPackage(app.getPackageName());
        // The app's own package is set on the query, so only this app's launcher activities are
        // found.
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(query, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
        }
        // When several match, the first one found is used.
        ResolveInfo launcher = found.get(0);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(launcher.activityInfo.packageName, launcher.activityInfo.name));
        // The same flags a home screen uses to start a task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return intent;
    }

    /** Creates, starts and resumes the activity that the intent names, then runs the main looper. */
    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws Exception {
        // The class must be loadable from the test classpath, or Class.forName throws
        // ClassNotFoundException.
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> previous = controller;
        if (previous != null) {
            // The old activity is paused before the new one is created, and stopped and destroyed
            // only after the new one has resumed, following the system's order for a hand-over.
            previous.pause();
        }
        // setup() runs create, start, resume and makes the window visible, so current has a decor
        // view to draw.
        controller = Robolectric.buildActivity(type, intent).setup();
        current = controller.get();
        if (previous != null) {
            previous.stop().destroy();
        }
    }

    /**
     * Runs the main looper; while the current activity has started another one of the app, opens
     * that one, as the system would.
     */
    private void settle() throws Exception {
        // Capped at 10 hops, so two activities that keep starting each other cannot hang the run.
        for (int hop = 0; hop < 10; hop++) {
            idle(Duration.ofMillis(500));
            // getNextStartedActivity removes the intent from the queue, so each started activity
            // is opened only once.
            Intent next = shadowOf(app).getNextStartedActivity();
            // Stops on an implicit intent without a component, or on an intent for another
            // package, which would have nothing in this app to open.
            if (next == null || next.getComponent() == null
                    || !next.getComponent().getPackageName().equals(app.getPackageName())) {
                return;
            }
            // A hand-over (the current one finishing) or a screen opened over it.
            open(next);
        }
    }

    /** A user's tap: after a pause (the app ignores taps within 300 ms of the last one). */
    private void tap(View view) throws Exception {
        if (view == null) {
            return;
        }
        // Sleeps in real time as well as advancing the looper clock, so the 300 ms gap is seen
        // whichever clock the app reads.
        Thread.sleep(350);
        idle(Duration.ofMillis(350));
        view.performClick();
        idle(Duration.ofMillis(500));
    }

    /** Answers an open permission request as a user who allows everything. */
    private void grantRequestedPermissions() throws Exception {
        if (current == null) {
            return;
        }
        // Only the latest request is answered. An earlier one still pending would stay unanswered.
        ShadowActivity.PermissionsRequest request = shadowOf(current).getLastRequestedPermission();
        if (request == null) {
            return;
        }
        // Grants in the package state as well as through the callback, so later permission checks
        // by the app also see the grant.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = PackageManager.PERMISSION_GRANTED;
        }
        current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle(Duration.ofMillis(500));
        // Granting may lead the app to start its next screen, which settle then opens.
        settle();
    }

    private void idle(Duration time) {
        // idleFor advances the clock and runs tasks that come due; the following idle runs any
        // task those tasks posted for now.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialogs showing now, oldest first. */
    private List<Dialog> showingDialogs() {
        List<Dialog> showing = new ArrayList<Dialog>();
        // getShownDialogs also keeps dialogs that have since been dismissed, so only those still
        // showing are kept.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                showing.add(dialog);
            }
        }
        return showing;
    }

    private List<View> screenRoots() {
        List<View> roots = new ArrayList<View>();
        if (current != null && current.getWindow() != null) {
            roots.add(current.getWindow().getDecorView());
        }
        for (Dialog dialog : showingDialogs()) {
            roots.add(dialog.getWindow().getDecorView());
        }
        return roots;
    }

    private TextView findText(String text) {
        for (View root : screenRoots()) {
            List<TextView> found = new ArrayList<TextView>();
            collectTexts(root, found);
            for (TextView view : found) {
                // contentEquals compares characters, so styled text matches a plain string with
                // the same letters.
                if (text.contentEquals(view.getText())) {
                    return view;
                }
            }
        }
        return null;
    }

    private static void collectTexts(View view, List<TextView> out) {
        // A hidden or gone view hides its whole subtree, so recursion stops here.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // isShown also checks the ancestors, so a visible text inside a hidden parent is left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.isShown()) {
            out.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }

    /** Prints the shown texts of the current screen and writes its picture. */
    private void show(String name) throws Exception {
        // Printed before writePicture adds one to shots, so the screen number and the file number
        // agree. When there is no activity, no picture is written, and the next screen reuses the
        // number.
        System.out.println("=== screen " + (shots + 1) + " (" + name + "): "
                + (current == null ? "none" : current.getClass().getName()));
        for (View root : screenRoots()) {
            List<TextView> texts = new ArrayList<TextView>();
            collectTexts(root, texts);
            for (TextView text : texts) {
                System.out.println("  " + text.getText().toString().replace('\n', ' '));
            }
        }
        writePicture(name);
    }

    private void writePicture(String name) throws Exception {
        if (current == null) {
            return;
        }
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        View decor = current.getWindow().getDecorView();
        layOut(decor, metrics.widthPixels, metrics.heightPixels, true);
        // The minimum of 1 is needed because createBitmap throws on a zero width or height.
        int width = Math.max(1, decor.getWidth());
        int height = Math.max(1, decor.getHeight());

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        decor.draw(canvas);
        for (Dialog dialog : showingDialogs()) {
            View dialogView = dialog.getWindow().getDecorView();
            // A dialog wraps its content within the screen size instead of filling it, then is
            // drawn centred over the activity.
            layOut(dialogView, width, height, false);
            canvas.save();
            canvas.translate((width - dialogView.getWidth()) / 2f, (height - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
            canvas.restore();
        }

        File dir = new File("target");
        // Files are written relative to the working directory. mkdirs does nothing when target
        // already exists.
        dir.mkdirs();
        shots++;
        File file = new File(dir, "app-start-" + shots + "-" + name + ".png");
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("  picture: " + file.getPath());
    }

    /** Views that the window has not laid out yet are measured here, filling or wrapping. */
    private static void layOut(View view, int width, int height, boolean fill) {
        // Views that already have a size from a real layout are left as they are.
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            return;
        }
        // EXACTLY makes the activity's decor fill the screen, while AT_MOST lets a dialog wrap its
        // content up to the screen size.
        int mode = fill ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, mode),
                View.MeasureSpec.makeMeasureSpec(height, mode));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }
}
