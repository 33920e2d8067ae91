/*
 * Drives ShareActivity alone and records what it does with each share. shareMessage() runs one
 * share and returns the first dialog text after closing that dialog, or null when none appeared.
 * The started-activity queue of the application's shadow shows whether LaunchActivity was started
 * and with which paths. The second test resets the licence flag, agrees in the licence dialog and
 * checks the permission request that follows. It then answers that request by hand, after which
 * the launch happens.
 */
package com.ralverio.nasneaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import com.ralverio.nasneaccess.preferences.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * ShareActivity's own checks before anything is sent: which shares it can read (only files that
 * exist on the phone, all of a multiple share or none), and its licence and permission gates.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareRulesTest {
    /**
     * A content Uri from another app rather than a file on the phone, so any share that includes
     * it is refused.
     */
    private static final Uri OTHER_APP = Uri.parse("content://com.example.gallery/photos/7");

    /**
     * Writes a three-byte photo.jpg into the mounted Pictures folder and returns it; each call
     * rewrites the same file.
     */
    private File photo() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File file = new File(dir, "photo.jpg");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        return file;
    }

    /**
     * A null stream gives a text-only share with no EXTRA_STREAM at all.
     */
    private static Intent send(Uri stream) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg");
        return stream == null ? send.putExtra(Intent.EXTRA_TEXT, "text only") : send.putExtra(Intent.EXTRA_STREAM, stream);
    }

    private static Intent sendMultiple(Uri... streams) {
        return new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(streams)));
    }

    /** Shares to ShareActivity; the message it shows, or null when it passed the files on. */
    private static String shareMessage(Intent send) {
        // setup() runs the whole share handling; the idle lets any message dialog appear before it
        // is read.
        ActivityController<ShareActivity> share = Robolectric.buildActivity(ShareActivity.class,
                ShareJobTest.resolve(send)).setup();
        JobSupport.idle(300);
        String text = JobSupport.dialogTexts().isEmpty() ? null : JobSupport.dialogTexts().get(0);
        // A message means a refusal: OK is tapped, and ShareActivity must then be finishing.
        if (text != null) {
            assertTrue(JobSupport.tapDialogButton(JobSupport.app().getString(R.string.str_nagbu_dialog_ok)));
            assertTrue(share.get().isFinishing());
        }
        share.pause().stop().destroy();
        return text;
    }

    @Test
    public void onlyFilesOnThePhoneAreTakenAndAMultipleShareWhole() throws Exception {
        JobSupport.passFirstRun();
        Uri photo = Uri.fromFile(photo());
        String refused = JobSupport.app().getString(R.string.str_nagbu_share_filetype_error);

        // Refused in turn: no stream, another app's content Uri, a file path that does not exist,
        // and a multiple share where one of the two Uris is not a phone file.
        assertEquals(refused, shareMessage(send(null)));
        assertEquals(refused, shareMessage(send(OTHER_APP)));
        assertEquals(refused, shareMessage(send(Uri.fromFile(new File("/sdcard/Pictures/gone.jpg")))));
        assertEquals(refused, shareMessage(sendMultiple(photo, OTHER_APP)));
        // None of the four refusals started LaunchActivity.
        assertNull(shadowOf(JobSupport.app()).getNextStartedActivity());

        // The same file twice is accepted, and both copies of its path reach LaunchActivity, in
        // order, under "AppShareFilePathLists".
        assertNull(shareMessage(sendMultiple(photo, photo)));
        Intent launch = shadowOf(JobSupport.app()).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(Arrays.asList(photo.getPath(), photo.getPath()), launch.getSerializableExtra("AppShareFilePathLists"));
    }

    @Test
    public void aFirstShareAsksForTheLicenceAndThePermissions() throws Exception {
        // A phone where the app has never run (the settings store outlives a test in this JVM).
        SettingsStore.init(JobSupport.app());
        // Forces the not-agreed state so that the licence dialog shows first.
        SettingsStore.getInstance().putBoolean("SettingEulaAgreed", false);
        Uri photo = Uri.fromFile(photo());
        ActivityController<ShareActivity> share = Robolectric.buildActivity(ShareActivity.class,
                ShareJobTest.resolve(send(photo))).setup();
        JobSupport.idle(300);
        assertNotNull(JobSupport.dialogText(JobSupport.app().getString(R.string.str_nasneaccess_eula_title)));
        assertTrue(JobSupport.tapDialogButton(JobSupport.app().getString(R.string.str_nasneaccess_eula_guide_agree_button)));
        assertTrue(SettingsStore.getInstance().getBoolean("SettingEulaAgreed", false));

        // The shadow records the permission request instead of showing the system dialog.
        ShadowActivity.PermissionsRequest asked = shadowOf(share.get()).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // The request appears as a single ACTION_REQUEST_PERMISSIONS start and nothing else was
        // started, so LaunchActivity is held back until the answer.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(JobSupport.app()).getNextStartedActivity().getAction());
        assertNull(shadowOf(JobSupport.app()).getNextStartedActivity());
        JobSupport.grantPermissions();
        int[] granted = new int[asked.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // The result is delivered by hand with every permission granted. This call is what starts
        // LaunchActivity with the one photo path.
        share.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        Intent launch = shadowOf(JobSupport.app()).getNextStartedActivity();
        assertEquals(Arrays.asList(photo.getPath()), launch.getSerializableExtra("AppShareFilePathLists"));
    }
}
