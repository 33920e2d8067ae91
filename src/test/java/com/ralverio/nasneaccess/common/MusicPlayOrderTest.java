package com.ralverio.nasneaccess.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.draratro.dali.telepathyandroidclientlibrary.database.CacheDataBaseManager;
import com.ralverio.nasneaccess.JobSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The device music player's order: the tracks of the source in list order, each one after the
 * last has ended; at the end of the list, without loop it stops on the first track, with loop
 * mode 1 it goes on from the first track, with loop mode 2 it repeats the track that ended;
 * shuffle plays each track of the source once from the current one.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayOrderTest {

    @Test
    public void orderFollowsLoopAndShuffle() throws Exception {
        JobSupport.startWithDevice();
        JobSupport.declineDevicePrompt();
        assertTrue(JobSupport.await(() -> id("Evening") > 0 && id("Morning") > 0));
        MusicListPlayer player = MusicListPlayer.getInstance();
        MusicListPlayer.PlaybackSource allTracks = new MusicListPlayer.PlaybackSource(0, null, null);
        List<String> heard = new ArrayList<>();
        int[] listUpdates = {0};
        player.addListener(new MusicListPlayer.PlayerListener() {
            @Override
            public void onContentChanged() {
                heard.add(player.getCurrentTitle());
            }

            @Override
            public void onStopChanged(boolean isHttpProgress) {
            }

            @Override
            public void onError(int errorCode) {
            }

            @Override
            public void onCompletion() {
                heard.add("again");
            }

            @Override
            public void onSeekComplete() {
            }

            @Override
            public void onAlbumArtStart() {
            }

            @Override
            public void onAlbumArtUpdated() {
            }

            @Override
            public void onContentListUpdateStart() {
            }

            @Override
            public void onContentListPrepared() {
            }

            @Override
            public void onContentListUpdated() {
                listUpdates[0]++;
            }

            @Override
            public void onAborted() {
            }
        });

        // No loop: Evening, Morning, then the player stops on the first track.
        player.setLoopPlay(0);
        player.setupPlay(id("Evening"), allTracks);
        assertTrue(JobSupport.await(() -> heard.size() == 3 && player.getPlayState() == 2));
        assertEquals(List.of("Evening", "Morning", "Evening"), heard);

        // Loop 2: the track that ended plays again.
        heard.clear();
        player.setLoopPlay(2);
        player.setupPlay(id("Morning"), allTracks);
        assertTrue(JobSupport.await(() -> heard.size() == 2));
        assertEquals(List.of("Morning", "again"), heard);
        assertEquals(1, player.getPlayState());

        // Loop 1: after the last track the list goes on from the first one.
        heard.clear();
        player.setLoopPlay(1);
        player.setupPlay(id("Morning"), allTracks);
        assertTrue(JobSupport.await(() -> heard.size() == 3));
        assertEquals(List.of("Morning", "Evening", "Morning"), heard);
        assertEquals(1, player.getPlayState());

        // Shuffle: the current track first, then every other track of the source once (paused, so
        // that no track ends while the order is read).
        player.pause();
        player.setLoopPlay(0);
        assertTrue(JobSupport.await(() -> !player.isBusy()));
        int updatesBefore = listUpdates[0];
        player.setShufflePlay(true);
        // setShufflePlay only queues the list update: the order is read once that update is done.
        assertTrue(JobSupport.await(() -> listUpdates[0] > updatesBefore && player.getContentList() != null
                && player.getContentList().size() == 2));
        long current = player.getCurrentContentId();
        assertEquals(current, player.getContentList().get(0).getRecordId());
        assertEquals(id("Evening") + id("Morning") - current, player.getContentList().get(1).getRecordId());

        // Aborted, a shuffle change has no source to load and leaves the player idle.
        player.abort();
        player.setShufflePlay(false);
        assertTrue(JobSupport.await(() -> !player.isBusy()));
    }

    private static long id(String title) {
        try (Cursor c = CacheDataBaseManager.getInstance(JobSupport.app()).rawQuery(
                "SELECT _id FROM Contents WHERE title = ?", new String[] {title})) {
            return c != null && c.moveToFirst() ? c.getLong(0) : -1;
        } catch (Exception e) {
            return -1;
        }
    }
}
