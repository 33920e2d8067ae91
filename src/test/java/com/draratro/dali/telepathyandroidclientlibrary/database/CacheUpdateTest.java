package com.draratro.dali.telepathyandroidclientlibrary.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.ralverio.nasneaccess.JobSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import standins.DeviceDisk;
import standins.DeviceStandIn;

/**
 * The crawl's update of the media cache: after the first full import, a later update reads only
 * the folders that the device's update log names since the stored id, inserts the new files with
 * their media data, rewrites the rows whose size changed and deletes the rows of files that are
 * gone; untouched rows keep their ids.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheUpdateTest {

    @Test
    public void laterUpdateFollowsTheDevicesChanges() throws Exception {
        String deviceId = JobSupport.startWithDevice();
        CacheDataBaseManager cache = CacheDataBaseManager.getInstance(JobSupport.app());
        assertTrue("first import", JobSupport.await(() -> count(cache, "1") == 6 && !cache.isUpdating()));
        long sunset = id(cache, "sunset.jpg");
        long portrait = id(cache, "portrait.jpg");
        long morning = id(cache, "morning.wav");

        DeviceDisk disk = DeviceStandIn.get().disk();
        assertEquals(DeviceDisk.OK, disk.transfer("/disk0/share/Photos/sunset.jpg", "/disk0/share/Photos/dusk.jpg", true, null));
        assertEquals(DeviceDisk.OK, disk.unlink("/disk0/share/Music/evening.wav"));
        File portraitFile = disk.file("/disk0/share/Photos/portrait.jpg");
        try (FileOutputStream out = new FileOutputStream(portraitFile, true)) {
            out.write(new byte[100]);
        }
        disk.written("/disk0/share/Photos/portrait.jpg");
        long newSize = portraitFile.length();
        // A dot in the folder's name and none in the file's: the file has no extension.
        assertEquals(DeviceDisk.OK, disk.mkdir("/disk0/share/Music/vol.2"));
        assertEquals(DeviceDisk.OK, disk.create("/disk0/share/Music/vol.2/notes", false));
        disk.written("/disk0/share/Music/vol.2/notes");

        // What the app runs when the telepathy system stops or the start timer fires.
        new Thread(cache::updateAllDevices).start();
        assertTrue("the update applied", JobSupport.await(() -> count(cache, "fileName = 'dusk.jpg'") == 1
                && count(cache, "fileName = 'evening.wav'") == 0
                && count(cache, "fileName = 'portrait.jpg' AND size = " + newSize) == 1
                && count(cache, "fileName = 'notes'") == 1));
        assertEquals(1, count(cache, "fileName = 'notes' AND path = '/disk0/share/Music/vol.2' AND extension = ''"));
        assertEquals(7, count(cache, "tpDeviceId = '" + deviceId + "'"));
        assertEquals(1, count(cache, "fileName = 'dusk.jpg' AND path = '/disk0/share/Photos' AND mimeType = 'image/jpeg'"
                + " AND extension = 'jpg' AND parentDirName = 'Photos' AND title = 'dusk' AND releasedTime = " + Long.MIN_VALUE
                + " AND thumbnail LIKE 'http%dusk.jpg' AND isgetmetasuccess = 'true'"));
        assertEquals(portrait, id(cache, "portrait.jpg"));
        assertEquals(sunset, id(cache, "sunset.jpg"));
        assertEquals(morning, id(cache, "morning.wav"));
        // morning.wav lasts 1.5 s, which the device gives as "0:00:01.500": whole seconds are kept.
        assertEquals(1, count(cache, "fileName = 'morning.wav' AND title = 'Morning' AND artist = 'The Tone Band'"
                + " AND album = 'Sine Waves' AND genre = 'Ambient' AND trackNumber = 1 AND duration = 1"));
    }

    private static int count(CacheDataBaseManager cache, String where) {
        try (Cursor c = cache.rawQuery("SELECT count(*) FROM Contents WHERE " + where, null)) {
            return c != null && c.moveToFirst() ? c.getInt(0) : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    private static long id(CacheDataBaseManager cache, String fileName) throws Exception {
        try (Cursor c = cache.rawQuery("SELECT _id FROM Contents WHERE fileName = ?", new String[] {fileName})) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }
}
