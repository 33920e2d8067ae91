/*
 * Sorts download and upload requests in one list with Collections.sort to check the queue order:
 * the lowest time value comes first, and equal times keep the order in which they were created. It
 * also checks that sequence numbers grow in creation order, and that a millisecond timestamp sorts
 * after small time values.
 */
package com.draratro.dali.telepathyandroidclientlibrary.loading;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.draratro.dali.telepathyandroidclientlibrary.loading.PrioritizedTask.ConflictPolicy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The transfer queue is kept sorted by each request's time value: the lowest runs first, and
 * requests with the same value run in the order they were submitted.
 */
public class TransferQueueOrderTest {

    /**
     * Each call builds a new request, so the sequence numbers follow the order of these calls:
     * late, tie1, upload, tie2.
     */
    private static DeviceRequest download(String name, long time) {
        return new DeviceRequest("00000000-0000-0000-0000-000000000001", "/disk0/share/" + name,
                "/sdcard/Download", name, time, ConflictPolicy.NO, 0, 0, false);
    }

    @Test
    public void lowestTimeRunsFirstAndTiesKeepSubmissionOrder() {
        DeviceRequest late = download("late.mp4", 300L);
        DeviceRequest tie1 = download("tie1.jpg", 200L);
        UploadRequest upload = new UploadRequest("/sdcard/DCIM/u.jpg", "00000000-0000-0000-0000-000000000001",
                "/disk0/share/Photos", null, 100L, ConflictPolicy.RENAME, 0, 0, false);
        DeviceRequest tie2 = download("tie2.jpg", 200L);

        List<PrioritizedTask> queue = new ArrayList<PrioritizedTask>();
        queue.add(late);
        queue.add(tie1);
        queue.add(upload);
        queue.add(tie2);
        // Collections.sort is stable, and tie1 was both created and added before tie2. This single
        // case cannot tell a sequence tie-break apart from list order.
        Collections.sort(queue);

        // The upload has time 100, the lowest, so it leads even though it was added third. Uploads
        // and downloads share one ordering.
        assertSame(upload, queue.get(0));
        assertSame(tie1, queue.get(1));
        assertSame(tie2, queue.get(2));
        assertSame(late, queue.get(3));
        // the sequence is the id that cancel() takes: unique and growing in creation order
        assertTrue(late.getSequence() < tie1.getSequence());
        assertTrue(tie1.getSequence() < upload.getSequence());
        assertTrue(upload.getSequence() < tie2.getSequence());

        // An auto upload takes its photo's modified time in ms, far above the screens' times.
        UploadRequest photo = new UploadRequest("/sdcard/DCIM/p.jpg", "00000000-0000-0000-0000-000000000001",
                "/disk0/share/Photos", null, 1_700_000_000_000L, ConflictPolicy.RENAME, 0, 0, false);
        // photo is listed first, but its time of about 1.7e12 is far above 300, so late sorts
        // ahead of it.
        List<PrioritizedTask> mixed = new ArrayList<PrioritizedTask>(Arrays.asList(photo, late));
        Collections.sort(mixed);
        assertSame(late, mixed.get(0));
    }
}
