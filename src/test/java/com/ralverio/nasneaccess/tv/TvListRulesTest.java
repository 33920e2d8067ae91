/*
 * Builds TvItem objects straight from JSON, recordings as RecordedProgram and live channels as
 * ChannelService, and sorts or groups them with no screen involved. It checks RecordComparator in
 * both directions, ItemSortComparator with modes 5 and 2, and TvItemGroup's matching for channel
 * groups (mode 5) and month groups (mode 2).
 */
package com.ralverio.nasneaccess.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralverio.nasneaccess.guide.ChannelService;
import com.ralverio.nasneaccess.guide.RecordedProgram;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The order and grouping rules of the TV list: RecordComparator, ItemSortComparator, TvItemGroup. */
@RunWith(RobolectricTestRunner.class)
public class TvListRulesTest {

    /**
     * Every recording lasts 1800 s and uses its id as its title, so names() returns the ids.
     */
    private static TvItem title(String id, String start, int broadcastingType, long channelNumber, String channel) throws Exception {
        return new TvItem(new RecordedProgram("device", new JSONObject().put("id", id).put("title", id)
                .put("startDateTime", start).put("duration", 1800).put("broadcastingType", broadcastingType)
                .put("channelNumber", channelNumber).put("channelName", channel)));
    }

    /**
     * All channels share one start time and a 3600 s duration, so only the broadcasting type and
     * channel number can order them.
     */
    private static TvItem channel(String name, int broadcastingType, long channelNumber) throws Exception {
        return new TvItem(new ChannelService("device", new JSONObject().put("serviceName", name).put("title", name)
                .put("broadcastingType", broadcastingType).put("channelNumber", channelNumber)
                .put("startDateTime", "2026-01-10T19:00:00+0900").put("duration", 3600)));
    }

    private static List<String> names(List<TvItem> items) {
        List<String> names = new ArrayList<>();
        for (TvItem item : items) {
            names.add(item.getItem().getTitle());
        }
        return names;
    }

    @Test
    public void recordingsSortNewestFirstAndChannelsByBroadcastThenNumber() throws Exception {
        TvItem older = title("older", "2026-01-03T20:00:00+0900", 3, 1010, "Satellite Arts");
        TvItem newer = title("newer", "2026-01-09T19:30:00+0900", 2, 210, "Valley One");
        TvItem bs = channel("bs", 3, 101);
        TvItem terrestrial21 = channel("t21", 2, 21);
        TvItem terrestrial11 = channel("t11", 2, 11);

        // Order -1 reverses every rule: recordings newest first, then the channels, last type first.
        List<TvItem> list = new ArrayList<>(Arrays.asList(older, bs, newer, terrestrial11));
        list.sort(new RecordComparator(-1));
        assertEquals(List.of("newer", "older", "bs", "t11"), names(list));

        // The live list (order 1): channels before recordings, by broadcasting type, then number.
        list = new ArrayList<>(Arrays.asList(older, bs, terrestrial21, terrestrial11));
        list.sort(new RecordComparator(1));
        // In order 1, type 2 comes before type 3, and within a type the lower number comes first:
        // t11 on 11, t21 on 21, then bs; the recording comes last.
        assertEquals(List.of("t11", "t21", "bs", "older"), names(list));
    }

    @Test
    public void channelGroupsJoinAChannelWithItsRecordingsByNumberAndName() throws Exception {
        // A recording carries its channel number with one more digit: 210 is channel 021.
        TvItem recording = title("garden", "2026-01-09T19:30:00+0900", 2, 210, "Valley One");
        TvItem live = channel("Valley One", 2, 21);
        TvItem other = channel("Harbour TV", 2, 11);
        // getTimestamp of this recording returns its channel, 210 divided by 10 giving 21. That
        // value is what lets it sort and group next to the live channel 21.
        assertEquals(21, recording.getTimestamp());

        List<TvItem> list = new ArrayList<>(Arrays.asList(live, recording, other));
        // Mode 5 with order 1 orders by that number, 11 before 21, and places the live Valley One
        // ahead of its recording.
        list.sort(new ItemSortComparator(5, 1));
        assertEquals(List.of("Harbour TV", "Valley One", "garden"), names(list));

        // Seeded with the live channel: the recording matches on number and name, while Harbour TV
        // on 11 does not.
        TvItemGroup group = new TvItemGroup(5);
        group.addItem(live);
        assertTrue(group.matchesItem(recording));
        assertFalse(group.matchesItem(other));
    }

    @Test
    public void monthGroupsHoldOneMonthOfOneYear() throws Exception {
        TvItemGroup january = new TvItemGroup(2);
        january.addItem(title("a", "2026-01-03T20:00:00+0900", 2, 110, "Harbour TV"));
        // A mode 2 group takes any item of the same month and year, whatever its channel or
        // broadcasting type, so 23:00 on the month's last day still belongs.
        assertTrue(january.matchesItem(title("b", "2026-01-31T23:00:00+0900", 3, 1010, "Satellite Arts")));
        // An hour into the next month falls outside, and so does the same month a year earlier.
        assertFalse(january.matchesItem(title("c", "2026-02-01T01:00:00+0900", 2, 110, "Harbour TV")));
        assertFalse(january.matchesItem(title("d", "2025-01-10T12:00:00+0900", 2, 110, "Harbour TV")));

        List<TvItem> list = new ArrayList<>(Arrays.asList(title("x", "2026-01-03T20:00:00+0900", 2, 110, "H"),
                title("y", "2026-01-09T19:30:00+0900", 2, 110, "H")));
        // Mode 2 with order -1 puts the later recording first within the month.
        list.sort(new ItemSortComparator(2, -1));
        assertEquals(List.of("y", "x"), names(list));
    }
}
