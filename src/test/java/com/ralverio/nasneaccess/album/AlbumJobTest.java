/*
 * Runs the photo job end to end against the device and disk that the test starts. The steps are
 * registration through the main screen's prompt, the crawl that fills Contents.db, the album list
 * with its headers and thumbnail cells, then the device viewer and the phone viewer. The viewers
 * are not launched by Robolectric, so each started intent is taken from the shadow and built by
 * hand. showSurface returns the bitmap a viewer's surface draws into. Pictures are compared by
 * centre colour against source images decoded by seed(), with await polling until a drawing
 * matches.
 */
package com.ralverio.nasneaccess.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralverio.nasneaccess.JobSupport;
import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.common.ui.NcbListView;
import com.ralverio.nasneaccess.common.ui.NcbPhotoFilePlayActivity;
import com.ralverio.nasneaccess.common.ui.NcbPhotoPlayActivity;
import com.ralverio.nasneaccess.main.NcbMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * The photo job from the start: the device stand-in registered through the main screen's "device
 * found" prompt, the media cache crawl of the device fills Contents.db, the album tab shows its photos and video by month with their thumbnails, a photo
 * opens in the device viewer and the viewer moves on to the next one; a photo on the phone opens
 * in the phone viewer, which moves on the same way and stays on its photo when the phone turns.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumJobTest {

    @Test
    public void crawlAlbumAndViewers() throws Exception {
        JobSupport.startStandIns();
        JobSupport.passFirstRun();
        ActivityController<NcbMainActivity> main = JobSupport.openMain();
        // Off the folder tab the main screen offers the device that the discovery finds; its
        // Register pairs the phone with it.
        JobSupport.tap(main.get().findViewById(R.id.main_switcher_tab_root3));
        String register = JobSupport.app().getString(R.string.device_found_positive);
        assertTrue(JobSupport.await(() -> JobSupport.dialogText(register) != null));
        JobSupport.tapDialogButton(register);
        // Registration ends with an OK dialog, which must be dismissed before the quality steps.
        String ok = JobSupport.app().getString(R.string.btn_ok);
        assertTrue(JobSupport.await(() -> JobSupport.dialogText(ok) != null));
        JobSupport.tapDialogButton(ok);
        JobSupport.mobileQualitySteps();
        // Registration leaves the device in RemoteDeviceCache under the id that JobSupport
        // reports.
        assertTrue(RemoteDeviceCache.getInstance().hasDevice(JobSupport.deviceId()));

        // The crawl that the registration starts.
        assertTrue("the crawl filled Contents.db", JobSupport.await(() -> JobSupport.contents("mimeType = 'image/jpeg'") == 2
                && JobSupport.contents("mimeType = 'audio/x-wav'") == 2 && JobSupport.contents("mimeType = 'video/avi'") == 1));
        // The crawl wait above ends only when two JPEGs, two WAVs and one AVI are counted at once.
        // Here the sunset row must also carry a title, a positive release time and an http
        // thumbnail URL ending in its file name.
        assertEquals(1, JobSupport.contents("fileName = 'sunset.jpg' AND path = '/disk0/share/Photos' AND title = 'Sunset'"
                + " AND releasedTime > 0 AND thumbnail LIKE 'http%sunset.jpg'"));

        // The album tab: newest month first, each under its month, with the photos' thumbnails.
        NcbMainActivity activity = main.get();
        JobSupport.tap(activity.findViewById(R.id.main_switcher_tab_root2));
        NcbListView list = activity.findViewById(R.id.albumListView);
        // Six rows: three month headers at 0, 2 and 4, each followed by a row of one cell, so
        // three cells in all; the two WAVs are not listed.
        assertTrue(JobSupport.await(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 6));
        assertEquals("2025/11", rowText(list, 0));
        assertEquals("2025/09", rowText(list, 2));
        assertEquals("2025/08", rowText(list, 4));
        List<FrameLayout> cells = new ArrayList<>();
        // Cells are FrameLayouts tagged with an ItemPosition, in list order: index 1 is the
        // portrait and index 2 the sunset, while cell 0 is not checked.
        collectCells(list, cells);
        assertEquals(3, cells.size());
        JobSupport.assertUsable(activity.getWindow().getDecorView());
        Bitmap portrait = seed("portrait.jpg");
        // Thumbnails load later, so each one is polled for until its centre matches the source
        // image.
        assertTrue("portrait thumbnail", JobSupport.await(() -> sameCentre(thumbnail(cells.get(1)), portrait)));
        assertTrue("sunset thumbnail", JobSupport.await(() -> sameCentre(thumbnail(cells.get(2)), seed("sunset.jpg"))));

        // A photo opens in the device viewer, which moves on to the next photo.
        JobSupport.tap(cells.get(1));
        // The tap only records the start; the viewer is built from that intent below.
        Intent viewerIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NcbPhotoPlayActivity.class.getName(), viewerIntent.getComponent().getClassName());
        ActivityController<NcbPhotoPlayActivity> viewer = Robolectric.buildActivity(NcbPhotoPlayActivity.class, viewerIntent).setup();
        Activity photo = viewer.get();
        // frame is the bitmap the viewer's surface draws into; the later checks read it while the
        // viewer updates it.
        Bitmap frame = JobSupport.showSurface((SurfaceView) photo.findViewById(R.id.image_photo_surface));
        // 2/3: the portrait is second of the three album items, as its cell was.
        assertTrue(JobSupport.await(() -> "2/3".contentEquals(text(photo, R.id.text_item_number))));
        assertEquals("portrait.jpg", text(photo, R.id.text_photo_title));
        assertTrue("the portrait on the screen", JobSupport.await(() -> sameCentre(frame, portrait)));
        // Right moves to the sunset. The number and title change at once, while the picture is
        // polled for.
        JobSupport.tap(photo.findViewById(R.id.image_navigate_right));
        assertEquals("3/3", text(photo, R.id.text_item_number));
        assertEquals("sunset.jpg", text(photo, R.id.text_photo_title));
        assertTrue("the sunset on the screen", JobSupport.await(() -> sameCentre(frame, seed("sunset.jpg"))));
        viewer.pause().stop().destroy();

        // A photo on the phone opens in the phone viewer as the folder view opens it.
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
        // The two photos from the test resources are copied into DCIM/Camera, replacing earlier
        // copies, so the phone viewer shows the same pictures.
        for (String name : new String[] {"portrait.jpg", "sunset.jpg"}) {
            try (InputStream in = getClass().getResourceAsStream("/standins/disk/disk0/share/Photos/" + name)) {
                Files.copy(in, new File(camera, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // current_file_path is the photo to open and target_folder_path the folder whose photos
        // are paged through; the portrait is page 1 of 2.
        Intent fileIntent = new Intent(activity, NcbPhotoFilePlayActivity.class);
        fileIntent.putExtra("current_file_path", new File(camera, "portrait.jpg").getAbsolutePath());
        fileIntent.putExtra("target_folder_path", camera.getAbsolutePath());
        ActivityController<NcbPhotoFilePlayActivity> localViewer =
                Robolectric.buildActivity(NcbPhotoFilePlayActivity.class, fileIntent).setup();
        Activity local = localViewer.get();
        Bitmap localFrame = JobSupport.showSurface((SurfaceView) local.findViewById(R.id.surfaceview_photofileplay_large_image));
        assertTrue(JobSupport.await(() -> "portrait.jpg".contentEquals(text(local, R.id.textview_photofileplay_filename))));
        assertEquals("1/2", text(local, R.id.textview_photofileplay_page));
        assertTrue("the phone's portrait on the screen", JobSupport.await(() -> sameCentre(localFrame, portrait)));
        // Down goes to the next photo in the folder, the sunset.
        JobSupport.tap(local.findViewById(R.id.imageview_photofileplay_down));
        assertEquals("sunset.jpg", text(local, R.id.textview_photofileplay_filename));
        assertEquals("2/2", text(local, R.id.textview_photofileplay_page));
        assertTrue("the phone's sunset on the screen", JobSupport.await(() -> sameCentre(localFrame, seed("sunset.jpg"))));
        // Turned on its side, the viewer stays on the photo it shows.
        RuntimeEnvironment.setQualifiers("+land");
        // configurationChange keeps the same activity instance here, which assertSame checks, so
        // the page and name must stay the ones already shown.
        localViewer.configurationChange();
        assertSame(local, localViewer.get());
        assertEquals("2/2", text(local, R.id.textview_photofileplay_page));
        assertEquals("sunset.jpg", text(local, R.id.textview_photofileplay_filename));
        // Back on the first photo, with the down arrow shown, a finger closes the viewer on the
        // one close icon shown.
        JobSupport.tap(local.findViewById(R.id.imageview_photofileplay_up));
        assertEquals("1/2", text(local, R.id.textview_photofileplay_page));
        // On page 1 of 2 the down arrow is still shown.
        assertTrue(local.findViewById(R.id.imageview_photofileplay_down).isShown());
        List<View> closeIcons = new ArrayList<>();
        // Four close icons, one per rotation; exactly one must be visible before it is touched.
        for (int id : new int[] {R.id.imageview_photofileplay_button_l0, R.id.imageview_photofileplay_button_l90,
                R.id.imageview_photofileplay_button_l180, R.id.imageview_photofileplay_button_l270}) {
            if (local.findViewById(id).getVisibility() == View.VISIBLE) {
                closeIcons.add(local.findViewById(id));
            }
        }
        assertEquals("close icons shown", 1, closeIcons.size());
        // The viewer must be finishing after this touch.
        JobSupport.touch(closeIcons.get(0));
        assertTrue(local.isFinishing());
    }

    private static String text(Activity activity, int id) {
        // Reads the view's text as a String, so the assertions compare plain text.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The header text of a list row (rows are a header or a row of cells). */
    private static String rowText(NcbListView list, int index) {
        // Returns the first visible, non-empty TextView in depth-first order, or null when the row
        // has none.
        List<TextView> texts = new ArrayList<>();
        collect(list.getChildAt(index), TextView.class, texts);
        for (TextView t : texts) {
            if (t.getVisibility() == View.VISIBLE && t.getText().length() > 0) {
                return t.getText().toString();
            }
        }
        return null;
    }

    /**
     * Stops at a cell without looking inside it, so views nested in a cell are never counted as
     * cells.
     */
    private static void collectCells(View view, List<FrameLayout> out) {
        if (view.getTag() instanceof ItemPosition && view instanceof FrameLayout) {
            out.add((FrameLayout) view);
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectCells(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * Pre-order, depth-first walk that includes view itself when it matches type.
     */
    private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view)) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, out);
            }
        }
    }

    /**
     * Takes the cell's first ImageView. Until it holds a BitmapDrawable this returns null and
     * sameCentre answers false, so await keeps polling.
     */
    private static Bitmap thumbnail(FrameLayout cell) {
        List<ImageView> images = new ArrayList<>();
        collect(cell, ImageView.class, images);
        Drawable d = images.get(0).getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    /**
     * Decodes the image anew on each call from the test resources under disk0/share/Photos; a read
     * failure becomes an AssertionError.
     */
    private static Bitmap seed(String name) {
        try (InputStream in = AlbumJobTest.class.getResourceAsStream("/standins/disk/disk0/share/Photos/" + name)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The centre of the shown picture has the photo's centre colour. */
    private static boolean sameCentre(Bitmap shown, Bitmap photo) {
        // Only the centre pixel of each bitmap is compared, and each is found from its own
        // bitmap's size, so the two bitmaps may differ in size. Each channel must differ by less
        // than 24: red 200 against 180 passes, but against 176 it fails.
        if (shown == null) {
            return false;
        }
        int a;
        // Reading under the shown bitmap's monitor keeps out any writer that locks the same bitmap
        // while drawing.
        synchronized (shown) {
            a = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        }
        int b = photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2);
        return Math.abs(Color.red(a) - Color.red(b)) < 24 && Math.abs(Color.green(a) - Color.green(b)) < 24
                && Math.abs(Color.blue(a) - Color.blue(b)) < 24;
    }
}
