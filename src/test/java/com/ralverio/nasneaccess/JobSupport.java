package com.ralverio.nasneaccess;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.draratro.dali.telepathyandroidclientlibrary.TelepathyManager;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathySystem;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.common.ui.ConnectionDialogController;
import com.ralverio.nasneaccess.common.ui.RemoteSessionConnector;
import com.ralverio.nasneaccess.folder.FolderItem;
import com.ralverio.nasneaccess.main.NcbMainActivity;
import com.ralverio.nasneaccess.preferences.SettingsStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standins.DeviceStandIn;
import standins.StandIns;

/**
 * Shared setup of the job tests: the stand-ins, the first run passed as the app records it, and
 * the device stand-in registered through the app's own pairing code. Typical use:
 * <pre>
 *   String deviceId = JobSupport.startWithDevice();   // main screen open, device registered
 * </pre>
 * or the pieces one by one (startStandIns, passFirstRun, openMain, registerDevice).
 * <p>
 * One app process per test: the app keeps process-wide singletons (the telepathy runtime,
 * RemoteDeviceCache, SettingsStore, ...) bound to the Application they first saw, as on a phone,
 * and Robolectric keeps static state across the tests of one JVM while it gives each test a new
 * Application and a fresh stand-in phone. So a class has at most one test that starts the app
 * (put related cases in that one method), and each test class runs in its own JVM (surefire
 * reuseForks=false). startStandIns fails fast when an earlier test already started the app here.
 */
public final class JobSupport {
    /** Upper bound of every poll here: the app's threads against the stand-ins, on loopback. */
    public static final long TIMEOUT_MS = 40000;

    private static ActivityController<NcbMainActivity> main;

    private JobSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-ins (device, billing, SSDP setting, Wi-Fi on loopback, telepathy master). */
    public static DeviceStandIn startStandIns() throws Exception {
        if (TelepathySystem.getInstance().isActive()) {
            throw new IllegalStateException("an earlier test in this JVM already started the app: one app-starting"
                    + " test per class, each class in its own JVM (surefire reuseForks=false)");
        }
        return StandIns.start(app());
    }

    /**
     * The first run as the app records it: BootUpActivity's EULA agreement ("SettingEulaAgreed"),
     * the permissions it asks for, granted, and the introduction's start button, which raises
     * "ApplicationExecuteCount".
     */
    public static void passFirstRun() {
        SettingsStore.init(app());
        SettingsStore store = SettingsStore.getInstance();
        store.putBoolean("SettingEulaAgreed", true);
        store.putInt("ApplicationExecuteCount", store.getInt("ApplicationExecuteCount", 0) + 1);
        grantPermissions();
    }

    /**
     * The first run's permission step answered "allow": the runtime permissions that the app asks
     * for (PermissionHelper: phone state, which the telepathy start and the widget check, and
     * storage).
     */
    public static void grantPermissions() {
        shadowOf(app()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Opens the main screen (its base activity initialises the app's singletons and starts the
     * telepathy runtime) and waits until the runtime runs.
     */
    public static ActivityController<NcbMainActivity> openMain() {
        main = Robolectric.buildActivity(NcbMainActivity.class).setup();
        idle(300);
        if (!await(() -> TelepathyManager.getInstance().isStarted())) {
            throw new AssertionError("the telepathy runtime did not start");
        }
        return main;
    }

    /** The device stand-in's id as the app writes device ids (DeviceIdUtil.toText). */
    public static String deviceId() {
        return DeviceStandIn.get().nodeIdText();
    }

    /**
     * Registers the device stand-in through RemoteSessionConnector, the app's pairing code behind
     * the "device found" prompt (RemoteDeviceManager.pairDevice, then RemoteDeviceCache.addDevice),
     * and waits for the cache's monitor to have read the device. Returns the device id.
     */
    public static String registerDevice() {
        final String id = deviceId();
        final AtomicReference<String> outcome = new AtomicReference<>();
        RemoteSessionConnector.getInstance().connect(new RemoteSessionConnector.ConnectCallback() {
            @Override
            public void onConnected() {
                outcome.set("not reachable");
            }

            @Override
            public void onConnectError(int errorCode) {
                outcome.set("error " + errorCode);
            }

            @Override
            public void onException(TelepathyException exception, String desc) {
                outcome.set(String.valueOf(exception));
            }

            @Override
            public void onRegistered(String deviceKey, boolean hasContents) {
                outcome.set("registered");
            }

            @Override
            public void onRegisteredWithCode(String deviceKey, boolean hasContents, int resultCode) {
                outcome.set("registered with code " + resultCode);
            }
        }, id, "127.0.0.1");
        if (!await(() -> outcome.get() != null)) {
            throw new AssertionError("pairing gave no answer");
        }
        if (!"registered".equals(outcome.get())) {
            throw new AssertionError("pairing: " + outcome.get());
        }
        if (!await(() -> RemoteDeviceCache.getInstance().getStatusCode(id) != 0)) {
            throw new AssertionError("the device monitor did not reach the device");
        }
        // A "device found" prompt that the main screen may have shown for it meanwhile goes, as
        // when the main screen comes back to the front (its onResume makes this call).
        ConnectionDialogController.getInstance().dismissIfDisconnected();
        idle(100);
        return id;
    }

    /** Stand-ins, first run, main screen, registered device stand-in; returns the device id. */
    public static String startWithDevice() throws Exception {
        startStandIns();
        passFirstRun();
        openMain();
        return registerDevice();
    }

    /** Runs the main looper for a while of Robolectric's clock. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Bounded poll for work that the app does on its own threads: runs the main looper between
     * checks (posted results land there). True once the condition holds, false after TIMEOUT_MS.
     */
    public static boolean await(BooleanSupplier condition) {
        // Counted in real sleeps: System.currentTimeMillis follows Robolectric's clock here.
        for (long waited = 0; waited < TIMEOUT_MS; waited += 25) {
            idle(50);
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /**
     * A bounded poll that runs what is due on the main looper without moving Robolectric's clock,
     * for the steps whose timing the test sets itself.
     */
    public static boolean untimed(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 800; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(25);
        }
        return false;
    }

    /**
     * What the phone's display does for a SurfaceView once it is shown (Robolectric creates no
     * surface): its callbacks hear surfaceCreated and surfaceChanged with a holder whose canvas
     * draws into a bitmap. Returns the last frame posted through unlockCanvasAndPost (lock it
     * while reading).
     */
    public static android.graphics.Bitmap showSurface(android.view.SurfaceView view) {
        final android.view.SurfaceHolder fake = view.getHolder();
        int w = Math.max(1, view.getWidth());
        int h = Math.max(1, view.getHeight());
        final android.graphics.Bitmap drawing = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888);
        final android.graphics.Bitmap posted = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888);
        android.view.SurfaceHolder holder = (android.view.SurfaceHolder) java.lang.reflect.Proxy.newProxyInstance(
                JobSupport.class.getClassLoader(), new Class<?>[] {android.view.SurfaceHolder.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "lockCanvas":
                            return new android.graphics.Canvas(drawing);
                        case "unlockCanvasAndPost":
                            synchronized (posted) {
                                new android.graphics.Canvas(posted).drawBitmap(drawing, 0, 0, null);
                            }
                            return null;
                        default:
                            return method.invoke(fake, args);
                    }
                });
        for (android.view.SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, android.graphics.PixelFormat.TRANSLUCENT, w, h);
        }
        return posted;
    }
    /** A user's tap: after the app's 300 ms tap guard (UiUtility.shouldRefresh) has passed. */
    public static void tap(View view) {
        idle(350);
        if (view.isAttachedToWindow()) {
            assertUsable(view.getRootView());
        }
        view.performClick();
        idle(100);
    }

    /** The activity that the app started last, created and resumed as the system would. */
    public static <T extends Activity> ActivityController<T> openStarted(Class<T> type) {
        Intent next = shadowOf(app()).getNextStartedActivity();
        if (next == null || next.getComponent() == null || !next.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to be started, got " + next);
        }
        return Robolectric.buildActivity(type, next).setup();
    }

    /** The texts shown in the dialogs that are up now, oldest first. */
    public static List<String> dialogTexts() {
        List<String> out = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                for (TextView t : shownTexts(d.getWindow().getDecorView())) {
                    out.add(t.getText().toString());
                }
            }
        }
        return out;
    }

    /**
     * Fails on the controls under a window's root view that a finger can't use: each shown view
     * that takes taps must measure 32 dp at least each way and show a word on or over it (its own,
     * a child's, or a label lying within its bounds) or a loaded picture (a bitmap that is not one
     * of the app's resources). Placeholder art alone is no word; only the photo viewers' arrows and
     * icons, which the code shows and hides, may show just their shapes. The layout of a floating
     * window (a dialog), which Robolectric leaves a few pixels wide, is measured first at most the
     * screen's size, as on a phone; a view in no window (the widget) at the screen's width.
     */
    public static void assertUsable(View root) {
        DisplayMetrics screen = root.getResources().getDisplayMetrics();
        ViewGroup content = root.findViewById(android.R.id.content);
        if (!root.isAttachedToWindow()) {
            // A widget on the home screen: as wide as the screen.
            root.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.AT_MOST));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        } else if (root.getWidth() < screen.widthPixels && content != null && content.getChildCount() > 0) {
            View layout = content.getChildAt(0);
            layout.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.AT_MOST));
            layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());
        }
        List<String> out = new ArrayList<>();
        collectUnusable(root, shownTexts(root), 32 * screen.density, out);
        if (!out.isEmpty()) {
            throw new AssertionError("controls that a finger can't use: " + out);
        }
    }

    private static void collectUnusable(View v, List<TextView> words, float least, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v.hasOnClickListeners() && (v.getWidth() < least || v.getHeight() < least
                || !(hasWordOver(v, words) || showsPicture(v) || isViewerShape(v)))) {
            out.add((v.getId() == View.NO_ID ? v.toString() : v.getResources().getResourceEntryName(v.getId()))
                    + " " + v.getWidth() + "x" + v.getHeight());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectUnusable(((ViewGroup) v).getChildAt(i), words, least, out);
            }
        }
    }

    private static boolean hasWordOver(View v, List<TextView> words) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        android.graphics.Rect bounds = new android.graphics.Rect(at[0], at[1], at[0] + v.getWidth(), at[1] + v.getHeight());
        for (TextView word : words) {
            word.getLocationInWindow(at);
            if (bounds.contains(new android.graphics.Rect(at[0], at[1], at[0] + word.getWidth(), at[1] + word.getHeight()))) {
                return true;
            }
        }
        return false;
    }

    /** A loaded picture (a thumbnail, a channel logo) under the view: a bitmap that no resource made. */
    private static boolean showsPicture(View v) {
        if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() <= 0) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View child = ((ViewGroup) v).getChildAt(i);
                if (child.getVisibility() == View.VISIBLE && showsPicture(child)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The photo viewers' arrows and icons, shown and hidden by the code: their shapes alone. */
    private static boolean isViewerShape(View v) {
        if (!(v instanceof ImageView) || ((ImageView) v).getDrawable() == null) {
            return false;
        }
        int art = shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
        return art == R.drawable.placeholder_arrow_up || art == R.drawable.placeholder_arrow_down
                || art == R.drawable.placeholder_arrow_left || art == R.drawable.placeholder_arrow_right
                || art == R.drawable.photo_viewer_close_icon || art == R.drawable.photo_viewer_select_icon;
    }

    /** The text views shown (visible, non-empty) under a view. */
    public static List<TextView> shownTexts(View root) {
        List<TextView> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<TextView> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add((TextView) v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** The shown text view under a view that reads {@code text}; null when none does. */
    public static TextView shownText(View root, String text) {
        for (TextView t : shownTexts(root)) {
            if (text.contentEquals(t.getText())) {
                return t;
            }
        }
        return null;
    }

    /** The view of a showing dialog that reads {@code text}, the newest dialog first; null when none shows it. */
    public static TextView dialogText(String text) {
        List<Dialog> shown = new ArrayList<>(ShadowDialog.getShownDialogs());
        for (int i = shown.size() - 1; i >= 0; i--) {
            TextView t = shown.get(i).isShowing() ? shownText(shown.get(i).getWindow().getDecorView(), text) : null;
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /**
     * Taps the button of a showing dialog that reads {@code text} (the newest dialog first): the
     * text or its nearest parent that takes clicks. False when no dialog shows it.
     */
    public static boolean tapDialogButton(String text) {
        View v = dialogText(text);
        if (v == null) {
            return false;
        }
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        tap(v);
        return true;
    }

    /**
     * The main screen's menu (its header button, then the item with this id: 2 devices,
     * 3 settings, 4 upload settings, 5 TV settings, 6 about): the main screen pauses and the
     * screen that it starts is opened as the system would. Returns that screen.
     */
    public static <T extends Activity> ActivityController<T> openFromMenu(ActivityController<NcbMainActivity> main,
            int item, Class<T> screen) {
        tap(main.get().findViewById(R.id.header_icon_back));
        View entry = main.get().findViewById(R.id.main_container_dialog).findViewById(item);
        if (entry == null) {
            throw new AssertionError("the menu shows no item " + item);
        }
        int[] at = new int[2];
        entry.getLocationInWindow(at);
        if (at[1] + entry.getHeight() > entry.getRootView().getHeight()) {
            throw new AssertionError("the menu's item " + item + " lies below the window");
        }
        tap(entry);
        main.pause();
        ActivityController<T> opened = openStarted(screen);
        main.stop();
        idle(500);
        return opened;
    }

    /** The main menu's Select items (the header's menu icon, then the entry): the tab's selection mode. */
    public static void selectItems(Activity main) {
        View menu = main.findViewById(R.id.main_container_dialog);
        String select = main.getString(R.string.menu_select_items);
        tap(main.findViewById(R.id.header_icon_back));
        assertTrue(await(() -> shownText(menu, select) != null));
        tap(shownText(menu, select));
    }

    /** The phone's back key on a screen, after the app's tap guard. */
    public static void backKey(Activity screen) {
        idle(350);
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(100);
    }

    /** Back on a screen opened over the main screen: it finishes and the main screen returns. */
    public static void closeScreen(ActivityController<? extends Activity> screen, ActivityController<NcbMainActivity> main) {
        screen.get().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN,
                android.view.KeyEvent.KEYCODE_BACK));
        idle(300);
        if (!screen.get().isFinishing()) {
            throw new AssertionError(screen.get().getClass().getSimpleName() + " did not close on back");
        }
        screen.pause();
        main.restart().resume();
        screen.stop().destroy();
        idle(300);
    }

    /**
     * Rows of the media cache (Contents.db, filled by the crawl of the registered device) that
     * match an SQL condition, e.g. {@code contents("path = '/disk0/share/Photos'")}; -1 while the
     * database cannot be read.
     */
    public static int contents(String where) {
        try (android.database.Cursor c = com.draratro.dali.telepathyandroidclientlibrary.database.CacheDataBaseManager
                .getInstance(app()).rawQuery("SELECT count(*) FROM Contents WHERE " + where, null)) {
            return c != null && c.moveToFirst() ? c.getInt(0) : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    /** ProgressDialog's three steps (mobile playback quality), as the code runs them after a registration. */
    public static void mobileQualitySteps() {
        String ok = app().getString(R.string.button_title_ok);
        assertTrue(await(() -> dialogText(ok) != null && dialogText(ok).isEnabled()));
        tapDialogButton(ok);
        assertTrue(await(() -> dialogTexts().contains(app().getString(R.string.button_title_yes))));
        tapDialogButton(app().getString(R.string.button_title_yes));
        assertTrue(await(() -> dialogTexts().contains(
                app().getString(R.string.APWA_CONFIGREMOTESHARINGRESULT_MOBILE_FORM_SUCCESS))));
        tapDialogButton(ok);
    }

    /**
     * The discovery may still offer the just registered device as a new one: answers "Not now",
     * then "Yes" to stop showing it, for two seconds of the app's clock.
     */
    public static void declineDevicePrompt() {
        for (int i = 0; i < 20; i++) {
            idle(100);
            if (tapDialogButton(app().getString(R.string.device_found_negative))) {
                tapDialogButton(app().getString(R.string.device_ignore_positive));
            }
        }
    }

    /** The row of a folder list (folder tab, destination picker) that shows this name; -1 when none does. */
    public static int folderRow(ListView list, String name) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof FolderItem && name.equals(((FolderItem) item).getName())) {
                return i;
            }
        }
        return -1;
    }

    /** A finger on the named row of a folder list (scrolled into view first). */
    public static void tapFolderRow(ListView list, String name) {
        int row = folderRow(list, name);
        list.setSelection(row);
        idle(100);
        touch(list.getChildAt(row - list.getFirstVisiblePosition()));
    }

    /** A long press on the named row of a folder list, after the app's 300 ms tap guard. */
    public static void longPressFolderRow(ListView list, String name) {
        int row = folderRow(list, name);
        idle(350);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row, row);
        idle(100);
    }

    /**
     * A finger's tap at the centre of a shown view, after the app's 300 ms tap guard: touch events
     * sent to its window, so whatever lies on top there, or a list around it, takes them.
     */
    public static void touch(View view) {
        idle(350);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(50);
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
    }

    /**
     * Opens each named folder of a folder list in turn, tapped again until it opens (a floor is
     * added): a tap within the app's tap guard, or on a device whose status the monitor has not
     * read yet, does nothing.
     */
    public static void openFolders(ListView list, ViewGroup floors, String... names) {
        for (String name : names) {
            int depth = floors.getChildCount();
            if (!await(() -> {
                if (floors.getChildCount() == depth && folderRow(list, name) >= 0) {
                    tapFolderRow(list, name);
                }
                return floors.getChildCount() > depth;
            })) {
                throw new AssertionError("the folder " + name + " did not open");
            }
        }
    }
}
