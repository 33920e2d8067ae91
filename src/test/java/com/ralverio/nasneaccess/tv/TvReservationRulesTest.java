/*
 * Runs the TV tasks that reserve, stop and delete recordings against the device that JobSupport
 * registers. It checks both what each task reports to its listener and what the device then lists
 * over its web API. Listeners append strings to one shared list from the worker thread that
 * TvScreen.onWorker runs each task on, and the test reads a copy once the task has ended. Every
 * step clears that list first, so each assertion sees only the latest task's reports.
 */
package com.ralverio.nasneaccess.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralverio.nasneaccess.JobSupport;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.guide.ChannelService;
import com.ralverio.nasneaccess.guide.GuideClient;
import com.ralverio.nasneaccess.guide.ProgramInfo;
import com.ralverio.nasneaccess.guide.RecordedProgram;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The reservation's request and result codes (AlertRegistrationTask, RecordingCheckTask) and the
 * delete rule for a protected title (TvItemTask), against the registered device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TvReservationRulesTest {

    /** What a task reported, in order: "error CODE", "result ...", "done", "item error CODE", ... */
    private final List<String> reports = new ArrayList<>();

    /**
     * Synchronized together with reports(), because listeners call this from the worker thread
     * while the test thread reads the list.
     */
    private synchronized void report(String what) {
        reports.add(what);
    }

    /**
     * Returns a copy, so assertEquals compares a snapshot and not a list that a late callback
     * could still change.
     */
    private synchronized List<String> reports() {
        return new ArrayList<>(reports);
    }

    /**
     * Clears earlier reports before building the task. onError returns false, and the expected
     * sequences show that the task then still reports a result, with errorHandled true and an
     * empty reservation id.
     */
    private AlertRegistrationTask reserve(ChannelService channel) {
        reports.clear();
        return new AlertRegistrationTask(channel, false, new AlertRegistrationTask.AlertRegistrationListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(boolean errorHandled, ChannelService programInfo, String reservationId) {
                report("result " + errorHandled + " " + reservationId);
            }

            @Override
            public boolean onError(ChannelService programInfo, int code) {
                report("error " + code);
                return false;
            }
        });
    }

    /**
     * Runs the task's run method on a worker thread and returns only when it has ended, so every
     * listener call has already happened; a throw inside the task fails the test through
     * onWorker's get.
     */
    private static void run(Runnable task) throws Exception {
        TvScreen.onWorker(() -> {
            task.run();
            return null;
        });
    }

    @Test
    public void reservationRequestsAndTheirResultCodes() throws Exception {
        JobSupport.startStandIns();
        JobSupport.passFirstRun();
        JobSupport.openMain();
        String deviceId = JobSupport.registerDevice();
        ChannelService valleyOne = null;
        // Picks the channel named Valley One from the type-2 channel list. The loop keeps the last
        // match, and valleyOne stays null if no channel has that name.
        for (ProgramInfo p : TvScreen.onWorker(() -> new GuideClient(RemoteDeviceCache.getInstance().getDeviceObject(deviceId)).fetchChannelsOfType2())) {
            if ("Valley One".equals(p.getChannelName())) {
                valleyOne = (ChannelService) p;
            }
        }

        // The programme on air: the request carries its title, time, length, service and event,
        // and the result hands back the device's reservation id.
        run(reserve(valleyOne));
        // Fails the test if the device lists no reservation with event id 4102; the fields checked
        // after this are what the device stored from the request.
        JSONObject made = reservation(4102);
        // The reported id must equal the device's own id for the new reservation, and errorHandled
        // is false because no error was raised.
        assertEquals(List.of("result false " + made.getString("id")), reports());
        assertEquals("Garden Hour", made.getString("title"));
        assertEquals(1032, made.getInt("serviceId"));
        assertEquals(3600, made.getInt("duration"));
        assertEquals(2000, made.getInt("creatorId"));
        // Only the offset suffix is checked, so this holds whatever the date is; the message shows
        // the full value on failure.
        assertTrue(made.getString("startDateTime"), made.getString("startDateTime").endsWith("+09:00"));

        // No programme information on the channel: -1, and nothing is sent.
        int before = TvScreen.deviceItems("/schedule/reservedListGet").length();
        // eventValidityFlag 0 is the only key changed, so the -1 comes from that flag alone; a
        // result with errorHandled true and an empty id still follows the error.
        run(reserve(variant(valleyOne, "eventValidityFlag", 0)));
        assertEquals(List.of("error -1", "result true "), reports());
        assertEquals(before, TvScreen.deviceItems("/schedule/reservedListGet").length());

        // Longer than the room left on the disk: the device warns, which the task reports as -4.
        run(reserve(variant(variant(valleyOne, "eventId", 4199), "duration", 400000)));
        assertEquals("error -4", reports().get(0));

        // Stopping the recording: the first reservation the device lists as recording now goes.
        RecordingCheckTask.RecordingCheckListener stopReports = new RecordingCheckTask.RecordingCheckListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onDone(ProgramInfo program) {
                report("done");
            }

            @Override
            public void onError(ProgramInfo program, int code) {
                report("error " + code);
            }
        };
        // Cleared directly, because reserve, which clears the list otherwise, is not used for
        // these tasks.
        reports.clear();
        run(new RecordingCheckTask(valleyOne, stopReports));
        assertEquals(List.of("done"), reports());
        // The reservation for event 4102 made above is gone from the device's list after the stop.
        assertEquals(null, reservationOrNull(4102));
        // Stopping again while nothing records: -2, then done.
        reports.clear();
        run(new RecordingCheckTask(valleyOne, stopReports));
        // Even with nothing recording, done follows the -2, so onDone fires on both paths.
        assertEquals(List.of("error -2", "done"), reports());

        // A protected title is not deleted: the device's refusal reaches the listener, which stops.
        RecordedProgram garden = (RecordedProgram) TvScreen.onWorker(() -> new GuideClient(RemoteDeviceCache.getInstance().getDeviceObject(deviceId))
                .fetchProgram(new RecordedProgram(deviceId, new JSONObject().put("id", "102"))));
        reports.clear();
        run(new TvItemTask(new TvItem(garden), new TvItemTask.Listener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onItemDone(TvItem item) {
                report("deleted");
            }

            @Override
            public int onItemError(TvItem item, int errorCode) {
                report("item error " + errorCode);
                // Returning 2 here ends the task: the expected reports have no "deleted" and end
                // with finished true.
                return 2;
            }

            @Override
            public void onFinished(boolean cancelled) {
                report("finished " + cancelled);
            }
        }));
        assertEquals(List.of("item error 2", "finished true"), reports());
        // The title is still on the device: its list for id 102 holds exactly one item.
        assertEquals(1, TvScreen.deviceItems("/recorded/titleListGet?id=102").length());
    }

    /**
     * Rebuilds a ChannelService as JSON from the channel's getters, with a fixed start time, so
     * each case differs from the channel in the one overridden key and the start time only.
     */
    private static ChannelService variant(ChannelService channel, String key, Object value) throws Exception {
        JSONObject json = new JSONObject().put("networkId", channel.getNetworkId())
                .put("transportStreamId", channel.getTransportStreamId()).put("serviceId", channel.getServiceId())
                .put("serviceName", channel.getChannelName()).put("title", channel.getTitle())
                .put("eventValidityFlag", channel.isEventValidityFlag() ? 1 : 0).put("eventId", channel.getEventCategory())
                .put("duration", channel.getDuration()).put("broadcastingType", channel.getBroadcastingType())
                .put("startDateTime", "2026-01-10T19:30:00+0900");
        // JSONObject.put replaces the value already stored under the key, which is how the
        // override works.
        json.put(key, value);
        return new ChannelService(channel.getServerId(), json);
    }

    /**
     * Linear search of the device's reservation list by event id; returns the first match, or null
     * if the list has none.
     */
    private static JSONObject reservationOrNull(int eventId) throws Exception {
        JSONArray all = TvScreen.deviceItems("/schedule/reservedListGet");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("eventId") == eventId) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject reservation(int eventId) throws Exception {
        JSONObject r = reservationOrNull(eventId);
        assertTrue("no reservation of event " + eventId, r != null);
        return r;
    }
}
