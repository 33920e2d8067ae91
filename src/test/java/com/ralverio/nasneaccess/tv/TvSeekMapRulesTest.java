/*
 * Checks the byte/time conversion for recording 101 three ways: SEMapLoader's seek map loaded from
 * the registered device, ChapterLoader's chapter times, and DefaultTimeTable's linear mapping
 * without a map. All three agree on the same numbers.
 */
package com.ralverio.nasneaccess.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice;
import com.ralverio.nasneaccess.JobSupport;
import com.ralverio.nasneaccess.common.ChapterLoader;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.common.SEMapLoader;

import jp.co.prirolix.dlna.dmp.DefaultTimeTable;
import jp.co.prirolix.dlna.dmp.TimeTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Seek by time and byte: the seek map and the chapters that the play screen loads from the
 * registered device stand-in (SEMapLoader, ChapterLoader), and the player's linear conversion
 * without a map (DefaultTimeTable).
 */
@RunWith(RobolectricTestRunner.class)
public class TvSeekMapRulesTest {

    @Test
    public void seekMapAndChaptersConvertBytesAndTimes() throws Exception {
        JobSupport.startStandIns();
        JobSupport.passFirstRun();
        JobSupport.openMain();
        String deviceId = JobSupport.registerDevice();
        RemoteDevice device = RemoteDeviceCache.getInstance().getDeviceObject(deviceId);

        // Evening News: 1800 s, its mobile stream 180,000,000 bytes.
        SEMapLoader map = new SEMapLoader(device, "101");
        // Before createAccessor and loadMap, the loader answers -1 for a time.
        assertEquals(-1, map.getBytePosition(600000));
        // createAccessor comes before loadMap and destroyAccessor after the reads; loadMap blocks,
        // so it runs through onWorker.
        map.createAccessor();
        assertTrue(TvScreen.onWorker(map::loadMap));
        // 600000 ms is a third of 1800000 ms, and a third of 180,000,000 bytes is 60,000,000;
        // 450000 ms gives 45,000,000 in the same way, so the map here is linear.
        assertEquals(60000000L, map.getBytePosition(600000));
        assertEquals(600000, map.getTimePosition(60000000L));
        assertEquals(45000000L, map.getBytePosition(450000));
        map.destroyAccessor();

        List<Long> chapters = new ArrayList<>();
        for (ChapterLoader.Chapter c : TvScreen.onWorker(() -> new ChapterLoader().loadChapters(device, "101"))) {
            chapters.add(c.getTime());
        }
        // Chapters every 600000 ms from 0 through 1800000, the end of the 1800 s recording, in the
        // order they load.
        assertEquals(List.of(0L, 600000L, 1200000L, 1800000L), chapters);

        // Without a map the player maps linearly over the stream's size.
        TimeTable linear = new DefaultTimeTable(1800000, 180000000L);
        // The same sum as the map: 600000 / 1800000 × 180000000 = 60000000 bytes, and back again
        // below.
        assertEquals(60000000L, linear.getBytePosition(600000, TimeTable.AdjustMode.ADJUST_CONTAIN));
        assertEquals(600000, linear.getTimePosition(60000000L));
    }
}
