/*
 * Calls onFileCopied twice on the media cache and reads back the storage type and both folder-name
 * columns of the new rows. One copy goes into a katakana-named folder on disk0, the other into the
 * share root of disk1.
 */
package com.draratro.dali.telepathyandroidclientlibrary.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.draratro.dali.telepathyandroidclientlibrary.database.CacheDataBaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The media cache sorts by hiragana columns: a copied file's row gets its folder name converted
 * (half-width and full-width katakana to hiragana) and the storage type of its disk.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the rule alone, without the library's start-up
public class CacheSortColumnsTest {

    @Test
    public void copiedRowsCarryHiraganaFolderNameAndStorageType() throws Exception {
        // Robolectric gives each test a fresh application, so this device's rows are the only ones
        // with its key.
        CacheDataBaseManager db = CacheDataBaseManager.getInstance(RuntimeEnvironment.getApplication());
        RemoteDevice device = new NullDevice("00000000-0000-0000-0000-000000000001");
        RemoteFile source = new RemoteFile("/disk0/share/in/song.mp3", device);

        // Trace of the conversion: ヴ becomes う plus ゛, ォーカル becomes ぉーかる, half-width ｶﾀｶﾅ becomes
        // かたかな, ヶ becomes け, and the kanji 月 is left alone.
        db.onFileCopied(source, new RemoteDirectory("/disk0/share/ヴォーカルｶﾀｶﾅヶ月", device), "a.mp3");
        // the share root is stored without a parent name; disk1 is the external storage
        db.onFileCopied(source, new RemoteDirectory("/disk1/share", device), "b.mp3");

        Cursor c = db.rawQuery("SELECT storageType, parentDirName, parentDirNameHiragana FROM Contents"
                + " WHERE tpDeviceId = ? ORDER BY fileName", new String[] { device.getDeviceKey() });
        try {
            // ORDER BY fileName puts a.mp3 first: disk0 is storage type 0, and the original folder
            // name is kept alongside the hiragana one.
            assertEquals(2, c.getCount());
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getInt(0));
            assertEquals("ヴォーカルｶﾀｶﾅヶ月", c.getString(1));
            assertEquals("う゛ぉーかるかたかなけ月", c.getString(2));
            assertTrue(c.moveToNext());
            // b.mp3 is on disk1, storage type 1. Its folder is the share root, so both name
            // columns are empty strings, not null.
            assertEquals(1, c.getInt(0));
            assertEquals("", c.getString(1));
            assertEquals("", c.getString(2));
        } finally {
            // Closed in finally so the cursor is released even when an assertion fails.
            c.close();
        }
    }
}
