/*
 * Fills Contents.db with six rows by hand. For each AlbumSort value it builds an
 * AlbumContentAdapter and waits until the listener reports the page with the given update id. It
 * then walks the adapter's rows into a string of sections and file names. The rows mix months,
 * folders and types, and include an audio file and a PNG that no sort order lists.
 */
package com.ralverio.nasneaccess.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.draratro.dali.telepathyandroidclientlibrary.database.CacheDataBaseManager;
import com.ralverio.nasneaccess.JobSupport;
import com.ralverio.nasneaccess.db.DbAccess;
import com.ralverio.nasneaccess.preferences.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * The album's sections and order for each "AlbumSort" choice: by date (newest first, one section a
 * month, indexed by year), by folder (named folders A to Z, the share root last as the unknown
 * folder) and by file type; photos and videos only, and a video's cell plays rather than opens
 * the viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumGroupingTest {
    /**
     * Maps the row id that insert returns to the file name, so adapter item ids can be turned back
     * into names.
     */
    private final Map<Long, String> names = new HashMap<>();

    @Test
    public void sectionsAndOrderFollowTheSortChoice() {
        Application app = RuntimeEnvironment.getApplication();
        SettingsStore.init(app);
        DbAccess.initialize(app);
        CacheDataBaseManager.getInstance(app).openDatabase();
        // Opened directly by file name after CacheDataBaseManager has opened it, to insert the
        // rows the adapter will read.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("Contents.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        add(db, "a.jpg", "image/jpeg", "Trips", 2024, 3, 10);
        // An empty folder puts the file at the share root, which the folder sort lists last as
        // "Unknown folder".
        add(db, "b.jpg", "image/jpeg", "", 2024, 3, 2);
        add(db, "c.avi", "video/avi", "Trips", 2023, 12, 24);
        add(db, "d.mp4", "video/mp4", "Family", 2024, 3, 20);
        add(db, "e.wav", "audio/x-wav", "Music", 2024, 3, 21);
        add(db, "f.png", "image/png", "Trips", 2024, 3, 22);
        db.close();

        // Date sort: d.mp4 (20 March), a.jpg (10 March) and b.jpg (2 March) share one 2024/03
        // section, newest first, ahead of 2023/12. e.wav and f.png are absent in all three orders.
        assertEquals("[2024/03: d.mp4 a.jpg b.jpg] [2023/12: c.avi]", load(0, "[2024, 2023]"));
        assertEquals("[Family: d.mp4] [Trips: a.jpg c.avi] [Unknown folder: b.jpg]", load(1, "[F, T, U]"));
        // Type sort groups by the extension column in A to Z order.
        assertEquals("[avi: c.avi] [jpg: a.jpg b.jpg] [mp4: d.mp4]", load(2, "[avi, jpg, mp4]"));
    }

    /**
     * calendar.clear() drops the current time before noon of the given day is set; Calendar months
     * count from 0, hence month - 1.
     */
    private void add(SQLiteDatabase db, String name, String mime, String folder, int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day, 12, 0);
        ContentValues v = new ContentValues();
        v.put("tpDeviceId", "05A1C2E3-0000-0000-0000-00000000A001");
        v.put("storageType", 0);
        v.put("path", folder.isEmpty() ? "/disk0/share" : "/disk0/share/" + folder);
        v.put("parentDirName", folder);
        v.put("parentDirNameHiragana", folder);
        v.put("fileName", name);
        // The extension is everything after the first dot, e.g. "jpg" for "a.jpg".
        v.put("extension", name.substring(name.indexOf('.') + 1));
        v.put("mimeType", mime);
        v.put("releasedTime", calendar.getTimeInMillis());
        names.put(db.insert("Contents", null, v), name);
    }

    /** Loads the album in one sort order; returns its sections and checks the index labels. */
    private String load(int sort, String indexLabels) {
        SettingsStore.getInstance().putInt("AlbumSort", sort);
        // A one-element array lets the anonymous listener write the id; -1 means no page has been
        // reported yet.
        final int[] finished = {-1};
        // 7 is the update id that onPageChanged must report before the rows are read.
        AlbumContentAdapter adapter = new AlbumContentAdapter(RuntimeEnvironment.getApplication(), 7);
        adapter.setListener(new AlbumItemListener() {
            @Override
            public void onItemSelected(int listUpdateId) {
            }

            @Override
            public void onItemClick(android.view.View view) {
            }

            @Override
            public void onItemLongClick(android.view.View view) {
            }

            @Override
            public void onPageChanged(int listUpdateId) {
                finished[0] = listUpdateId;
            }

            @Override
            public void onItemLongPress(int listUpdateId) {
            }

            @Override
            public void onScrollStateChanged(int listUpdateId) {
            }
        });
        assertTrue(JobSupport.await(() -> finished[0] == 7));
        adapter.notifyDataSetChanged();
        StringBuilder sb = new StringBuilder();
        // A row whose first column fails isItemFavorite is a section header; otherwise columns are
        // read until the first one that fails.
        for (int row = 0; row < adapter.getCount(); row++) {
            if (!adapter.isItemFavorite(row, 0)) {
                // Each header closes the previous section with "] " and opens "[detail:", so the
                // result reads e.g. "[Family: d.mp4] [Trips: ...".
                sb.append(sb.length() == 0 ? "" : "] ").append('[').append(adapter.getHeaderAt(row).detail).append(':');
                continue;
            }
            for (int column = 0; adapter.isItemFavorite(row, column); column++) {
                String name = names.get(adapter.getItemIdAt(row, column));
                sb.append(' ').append(name);
                // 3 (video) makes the album play the item; a photo opens the viewer.
                assertEquals(name.endsWith(".jpg") ? 1 : 3, adapter.getItemSortKey(row, column));
            }
        }
        // The index labels are checked after the walk, e.g. "[F, T, U]" for the folder sort, from
        // the first letters of Family, Trips and Unknown folder.
        assertEquals(indexLabels, adapter.getSectionLabels().toString());
        adapter.release();
        return sb.append(']').toString();
    }
}
