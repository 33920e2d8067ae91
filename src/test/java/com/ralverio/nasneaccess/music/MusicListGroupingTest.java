/*
 * Writes five rows straight into the Contents table of the Contents.db database, then runs each
 * MusicListManager load and checks the finished list as one string. A load's result is read only
 * after the listener's onFinished reports that request's id, which show waits for. Each row's
 * database row id is mapped to its title, so the track entries can be printed by title. The video
 * row and the kinds 1, 2 and 3 check album, artist and genre grouping, the music-only filter,
 * track order and title order.
 */
package com.ralverio.nasneaccess.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.draratro.dali.telepathyandroidclientlibrary.database.CacheDataBaseManager;
import com.ralverio.nasneaccess.JobSupport;
import com.ralverio.nasneaccess.common.EntryModels.BaseEntry;
import com.ralverio.nasneaccess.content.ContentGroup;
import com.ralverio.nasneaccess.db.DbAccess;
import com.ralverio.nasneaccess.preferences.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The music lists: the groups of one kind (album, artist, genre) A to Z under their index letters,
 * one group for all the tracks that share the value whoever else is on them; the tracks of a group
 * in track-number order; all tracks by title. Only music is listed.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicListGroupingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Long, String> titles = new HashMap<>();
    private MusicListManager manager;
    /**
     * Holds the id from the most recent onFinished, and stays -1 until the first one arrives.
     */
    private final int[] finished = {-1};

    @Test
    public void groupsAndTracksInTheirOrder() {
        // The settings, the database access layer and the cache database are set up before
        // Contents.db is opened directly and written.
        SettingsStore.init(app);
        DbAccess.initialize(app);
        CacheDataBaseManager.getInstance(app).openDatabase();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("Contents.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        add(db, "Blue", "Ann", "Sky", "Jazz", 2, "audio/mpeg");
        add(db, "Apple", "Ann", "Sky", "Jazz", 1, "audio/mpeg");
        add(db, "Dawn", "Cid", "Rain", "Pop", 2, "audio/x-wav");
        add(db, "Cloud", "Bob", "Rain", "Pop", 1, "audio/mp4");
        // Echo is the only video row, so its album Storm, its artist Eve and its genre Rock must
        // not appear in any of the lists below.
        add(db, "Echo", "Eve", "Storm", "Rock", 1, "video/mp4");
        db.close();
        manager = new MusicListManager(app);
        manager.setListener(new MusicListManager.ListListener() {
            @Override
            public void onFinished(int requestId) {
                finished[0] = requestId;
            }

            @Override
            public void onStarted(int requestId) {
            }

            @Override
            public void onUpdated(int requestId) {
            }
        });

        // Kind 1 groups by album: [R] header 0, Rain 1, [S] header 2, Sky 3, which is why item 3
        // is taken as Sky.
        assertEquals("[R] Rain [S] Sky", show(manager.loadGroups(100, 1)));
        ContentGroup sky = (ContentGroup) manager.getItems().get(3);
        // Bob and Cid both sit on album Rain, yet each gets a group of its own when grouped by
        // artist.
        assertEquals("[A] Ann [B] Bob [C] Cid", show(manager.loadGroups(100, 2)));
        assertEquals("[J] Jazz [P] Pop", show(manager.loadGroups(100, 3)));
        // Blue was inserted before Apple, but Apple has track 1 and Blue track 2, so track-number
        // order puts Apple first.
        assertEquals("[Sky] Apple Blue", show(manager.loadItems(1, sky, null)));
        // Kind 0 with no group lists every music row by title, and Echo is dropped for its video
        // MIME type.
        assertEquals("[A] Apple [B] Blue [C] Cloud [D] Dawn", show(manager.loadItems(0, null, null)));
        assertEquals(List.of("A", "B", "C", "D"), manager.getGroupNames());
    }

    private void add(SQLiteDatabase db, String title, String artist, String album, String genre, int track, String mime) {
        ContentValues v = new ContentValues();
        v.put("tpDeviceId", "05A1C2E3-0000-0000-0000-00000000A001");
        v.put("storageType", 0);
        v.put("path", "/disk0/share/Music");
        v.put("parentDirName", "Music");
        v.put("fileName", title + ".mp3");
        v.put("extension", "mp3");
        v.put("mimeType", mime);
        v.put("title", title);
        v.put("titleHiragana", title);
        v.put("artist", artist);
        v.put("artistHiragana", artist);
        v.put("album", album);
        v.put("albumHiragana", album);
        v.put("genre", genre);
        v.put("genreHiragana", genre);
        v.put("trackNumber", track);
        v.put("releasedTime", Long.MIN_VALUE);
        // SQLiteDatabase.insert returns the new row id, which keys the title map, or -1 if the
        // insert fails.
        titles.put(db.insert("Contents", null, v), title);
    }

    /** The list of a finished load: headers in brackets, then the groups' names or the tracks' titles. */
    private String show(int requestId) {
        // Waiting for this exact id keeps an earlier load's onFinished from letting a later check
        // read the wrong list.
        assertTrue(JobSupport.await(() -> finished[0] == requestId));
        List<String> out = new ArrayList<>();
        for (Object item : manager.getItems()) {
            if (item instanceof MusicListManager.ListEntry) {
                out.add("[" + ((MusicListManager.ListEntry) item).subtitle + "]");
            } else if (item instanceof ContentGroup) {
                out.add(((ContentGroup) item).getDisplayName(app));
            } else if (item instanceof BaseEntry) {
                // A track entry's key is looked up as a row id, so a missing key prints as null.
                out.add(titles.get((long) ((BaseEntry) item).key));
            }
        }
        return String.join(" ", out);
    }
}
