/*
 * Runs QueueTransfer tasks against the device disk that JobSupport.startWithDevice sets up. A Run
 * callback logs every event as a string and answers status questions from a queue of codes. Each
 * case starts one task through run, waits for the final onProgress, then compares the log and the
 * device disk. The cases share one device, so files written by earlier cases stay in place for
 * later ones.
 */
package com.ralverio.nasneaccess.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice;
import com.ralverio.nasneaccess.JobSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import standins.DeviceDisk;

/**
 * The copy queue (QueueTransfer over TransferTask and the client library's transfer queue) with
 * the device stand-in: what an existing target asks and how the answers act, where the copies
 * land (a folder's tree under the destination, a copy onto itself under a new name), the order of
 * a folder's items and a cancel in the middle of a run.
 */
@RunWith(RobolectricTestRunner.class)
public class QueueTransferTest {
    private static final String PHOTOS = "/disk0/share/Photos";

    /** The run as its callback hears it; onStatus answers from {@code answers}. */
    private static class Run implements BackgroundTask.TaskCallback {
        /**
         * Synchronized because the task may call back from its own thread while the test thread
         * reads the list.
         */
        final List<String> heard = Collections.synchronizedList(new ArrayList<>());
        /**
         * Answers given in order to successive onStatus calls; once they are used up, onStatus
         * returns 3.
         */
        final Deque<Integer> answers = new ArrayDeque<>();
        /**
         * Set by onProgress, which this test treats as the last call of a run; run waits on it.
         */
        volatile boolean done;
        /**
         * The running task, kept so that onItemProgress can cancel it.
         */
        volatile BackgroundTask task;
        volatile boolean cancelOnProgress;

        Run answer(Integer... codes) {
            answers.addAll(Arrays.asList(codes));
            return this;
        }

        public void onStart() {
        }

        public void onPause() {
            heard.add("pause");
        }

        public void onEnd() {
            heard.add("end");
        }

        public void onTotal(long items) {
            heard.add("total " + items);
        }

        public void onProgress(long items, long totalItems) {
            heard.add("done " + items + "/" + totalItems);
            done = true;
        }

        public void onStep(long items, long totalItems) {
            heard.add("step " + items + "/" + totalItems);
        }

        public int onStatus(String device, String path, int statusCode) {
            heard.add("status " + statusCode + " " + path);
            return answers.isEmpty() ? 3 : answers.poll();
        }

        public void onItemProgress(long received, long total) {
            // The user's cancel comes a megabyte in (the task learns the transfer's id only after
            // the queue has taken it, so a cancel at its very first byte may miss it).
            if (cancelOnProgress && received >= 1024 * 1024) {
                // Cleared before the cancel so that later progress calls for the same item do not
                // cancel again.
                cancelOnProgress = false;
                heard.add("cancel");
                task.cancel();
            }
        }

        public void onMessage(String device, String path) {
            heard.add("file " + path);
        }
    }

    /**
     * Wires the callback and the task to each other before start, because a cancel from
     * onItemProgress needs callback.task; the failure message carries the log so far.
     */
    private static Run run(BackgroundTask task, Run callback) {
        callback.task = task;
        task.callback = callback;
        task.start(JobSupport.app());
        assertTrue(String.valueOf(callback.heard), JobSupport.await(() -> callback.done));
        return callback;
    }

    /**
     * Writes a phone file of size bytes, all equal to fill, creating its folder first.
     */
    private static File phoneFile(File dir, String name, int size, int fill) throws Exception {
        dir.mkdirs();
        byte[] data = new byte[size];
        Arrays.fill(data, (byte) fill);
        File file = new File(dir, name);
        Files.write(file.toPath(), data);
        return file;
    }

    private static ContentEntry[] local(File... files) {
        ContentEntry[] entries = new ContentEntry[files.length];
        for (int i = 0; i < files.length; i++) {
            entries[i] = new ContentEntry(files[i]);
        }
        return entries;
    }

    @Test
    public void copiesAskOnConflictsKeepTheirPathsAndStopOnCancel() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String device = JobSupport.startWithDevice();
        DeviceDisk disk = standins.DeviceStandIn.get().disk();
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The registration's crawl of the device first: its requests share the transfer queue.
        assertTrue(JobSupport.await(() -> JobSupport.contents("path = '" + PHOTOS + "'") == 3));

        // An existing target asks (-12); "overwrite" (4) replaces it, "skip" (1) keeps it.
        File sunset = phoneFile(pictures, "sunset.jpg", 5, 9);
        File portrait = phoneFile(pictures, "portrait.jpg", 3, 7);
        // Answers 4 then 1: the question for sunset overwrites, and the question for portrait
        // skips.
        Run conflicts = run(new QueueTransfer(local(sunset, portrait), device, PHOTOS, null), new Run().answer(4, 1));
        // Traced: total 2. Sunset's -12 is answered 4, so it gets its file message and end, then
        // step 1/2. Portrait's -12 is answered 1, so nothing is sent, then step 2/2. The run ends
        // at done 1/2 because only one file was copied.
        assertEquals(Arrays.asList("total 2", "status -12 " + sunset.getPath(), "file " + sunset.getPath(), "end",
                "step 1/2", "status -12 " + portrait.getPath(), "step 2/2", "done 1/2"), conflicts.heard);
        assertArrayEquals(Files.readAllBytes(sunset.toPath()), Files.readAllBytes(disk.file(PHOTOS + "/sunset.jpg").toPath()));
        // The skipped target keeps its device copy: stat's second entry still reads 816, while the
        // phone file has 3 bytes.
        assertEquals(816L, disk.stat(PHOTOS + "/portrait.jpg")[1]);

        // A folder lands as a tree under the destination, each folder made before its files;
        // only the files count.
        File trip = new File(pictures, "Trip");
        phoneFile(new File(trip, "day2"), "b.jpg", 4, 2);
        phoneFile(trip, "a.jpg", 4, 1);
        Run tree = new Run() {
            @Override
            public void onMessage(String d, String path) {
                // Cuts the pictures folder off the phone path, so that
                // .../Pictures/Trip/day2/b.jpg becomes /Trip/day2/b.jpg. It then checks that
                // /disk0/share/Trip/day2 already exists on the device when the file starts.
                String relative = path.substring(pictures.getPath().length());
                heard.add(disk.stat("/disk0/share" + new File(relative).getParent()) != null ? "folder ready" : "no folder");
            }
        };
        run(new QueueTransfer(local(trip), device, "/disk0/share", null), tree);
        // Total 2 for the two files; the Trip and day2 folders add no steps.
        assertEquals(Arrays.asList("total 2", "folder ready", "end", "step 1/2", "folder ready", "end", "step 2/2",
                "done 2/2"), tree.heard);
        assertNotNull(disk.stat("/disk0/share/Trip/a.jpg"));
        assertNotNull(disk.stat("/disk0/share/Trip/day2/b.jpg"));

        // A copy onto its own path on the device gets the next free name.
        RemoteDevice nasne = RemoteDeviceCache.getInstance().getDeviceObject(device);
        ContentEntry own = new ContentEntry(nasne, nasne.getEntry(PHOTOS + "/harbour.png"));
        run(new QueueTransfer(new ContentEntry[] {own}, device, PHOTOS, null), new Run());
        // harbour.png is copied into its own folder, and the copy appears as harbour_2.png with
        // the same stat second entry as its source.
        assertEquals(disk.stat(PHOTOS + "/harbour.png")[1], disk.stat(PHOTOS + "/harbour_2.png")[1]);

        // A cancel while the first file is under way removes its part and sends nothing after it.
        File big = phoneFile(pictures, "big.jpg", 8 * 1024 * 1024, 3);
        File next = phoneFile(pictures, "next.jpg", 10, 4);
        Run cancelled = new Run();
        cancelled.cancelOnProgress = true;
        run(new QueueTransfer(local(big, next), device, PHOTOS, null), cancelled);
        // Only the first three entries are fixed; whatever follows the cancel is not compared.
        assertEquals(Arrays.asList("total 2", "file " + big.getPath(), "cancel"), cancelled.heard.subList(0, 3));
        assertFalse(cancelled.heard.contains("file " + next.getPath()));
        assertTrue(cancelled.heard + " " + Arrays.toString(disk.stat(PHOTOS + "/big.jpg")),
                JobSupport.await(() -> disk.stat(PHOTOS + "/big.jpg") == null));     // the part goes after the run ends
        assertNull(disk.stat(PHOTOS + "/next.jpg"));
    }
}
