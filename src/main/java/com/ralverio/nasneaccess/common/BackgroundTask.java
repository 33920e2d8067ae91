/*
 * Runs a batch of media operations on its own worker thread and reports progress through a
 * callback. start stores the context and launches run, which first calls the subclass's
 * executeTask, where TaskItems can be queued with addItem, then walks the queue in order, letting
 * each item's MediaOperation prepare itself and using checkItem to decide which items count toward
 * totals and steps. A dim wake lock is held and device scanning is paused for the whole run, and
 * the launch context flag is set before the work and cleared after it. cancel may be called from
 * another thread; it shares the cancelled flag and currentItem with the loop under locks.
 */
package com.ralverio.nasneaccess.common;

import android.content.Context;

import com.ralverio.nasneaccess.content.ContentQuery;
import com.ralverio.nasneaccess.content.FileRecord;
import com.ralverio.nasneaccess.content.MediaRepository;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public abstract class BackgroundTask
    implements Runnable
{
    private final String launchActivityName = "com.ralverio.nasneaccess.LaunchActivity";
    private final String mainActivityName = "com.ralverio.nasneaccess.main.NcbMainActivity";

    /**
     * Stored by start and used by run for the launch context flags and for attaching each task
     * before it is prepared.
     */
    private Context context = null;
    /**
     * Thread that executes run; a new one is created on each call to start.
     */
    private Thread worker = null;
    /**
     * Item being processed by run and read by cancel, so run clears it only while holding that
     * item's own lock.
     */
    private TaskItem currentItem = null;
    /**
     * Queue filled through addItem and processed in order by run; emptied when executeTask throws,
     * so the loop then has nothing to do.
     */
    private List<TaskItem> items = new ArrayList<TaskItem>();

    /**
     * Checked once per run: with a value above 28 the item loop is skipped and status -3 is
     * reported instead.
     */
    protected int attempts = 0;
    /**
     * Set by cancel and read inside synchronized(this) before each item, so the loop stops at the
     * next item boundary rather than mid-item.
     */
    protected boolean cancelled = false;
    protected TaskCallback callback = null;

    public BackgroundTask()
    {
    }

    /**
     * Counts queued items whose task passes checkItem; run uses this as the total passed to
     * onTotal, onStep and onProgress. Example: three items with two passing gives 2.
     */
    private int countReadyItems()
    {
        int readyCount = 0;

        for (int x = 0; x < items.size(); x++)
        {
            boolean isReady = checkItem(items.get(x).task);

            if (isReady)
            {
                readyCount++;
            }
        }

        return readyCount;
    }

    /**
     * Selects device id, path, file name and MIME type for records whose sync id column equals the
     * argument, limited to one row, and returns what the repository's queryFirst gives for that
     * query.
     */
    protected FileRecord sendRequest(int items)
    {
        FileRecord fileRecord = null;

        ContentQuery query = new ContentQuery();

        query.addColumn(ContentQuery.COLUMN_TP_DEVICE_ID);
        query.addColumn(ContentQuery.COLUMN_PATH);
        query.addColumn(ContentQuery.COLUMN_FILE_NAME);
        query.addColumn(ContentQuery.COLUMN_MIME_TYPE);

        query.addNumberCondition(ContentQuery.COLUMN_NDTY_SYNC_ID, ContentQuery.OPT_EQUAL, items);

        query.setLimit(1);

        MediaRepository repository = MediaRepository.getInstance();

        fileRecord = repository.queryFirst(query);

        return fileRecord;
    }

    protected abstract void executeTask()
        throws ContentOperationException, FileNotFoundException, TelepathyException2;

    /**
     * Keeps the context for run and starts a new thread on this Runnable, so run executes off the
     * caller's thread.
     */
    public void start(Context context1)
    {
        context = context1;

        worker = new Thread(this);

        worker.start();
    }

    protected void addItem(TaskItem item)
    {
        items.add(item);
    }

    /**
     * Decides whether a task counts as ready; run calls it once per item for the total and again
     * for each finished item.
     */
    protected abstract boolean checkItem(MediaOperation itemTask);

    /**
     * Synchronized on this, the same lock the loop takes when it reads cancelled, so a cancel is
     * seen before the next item starts.
     */
    public synchronized void cancel()
    {
        cancelled = true;

        if (currentItem != null)
        {
            if (currentItem.task != null)
            {
                synchronized (currentItem)
                {
                    currentItem.task.execute();
                }
            }
        }
    }

    @Override
    public void run()
    {
        if (callback != null)
        {
            callback.onStart();
        }

        // The wake lock and paused scanning stay in place until the cleanup after the loop, which
        // undoes the setup steps in reverse order.
        OperationTracker.getInstance().acquireDimWakeLock();

        RemoteDeviceCache.getInstance().pauseScanning();

        ContentOperationState.markLaunchContext(context);

        // Each failure below logs the exception, drops all queued items and reports a status code:
        // -11 for a missing file or a content error, -20 for the device library exception, -30 for
        // illegal state. The wake lock is released while onStatus runs and acquired again
        // afterwards, so the single release at the end still matches.
        try
        {
            executeTask();
        }
        catch (FileNotFoundException ex)
        {
            Logger.logException(ex);

            items.clear();

            if (callback != null)
            {
                OperationTracker.getInstance().releaseWakeLock();

                callback.onStatus(null, null, -11);

                OperationTracker.getInstance().acquireDimWakeLock();
            }
        }
        catch (TelepathyException2 ex)
        {
            Logger.logException(ex);

            items.clear();

            if (callback != null)
            {
                OperationTracker.getInstance().releaseWakeLock();

                callback.onStatus(null, null, -20);

                OperationTracker.getInstance().acquireDimWakeLock();
            }
        }
        catch (IllegalStateException ex)
        {
            Logger.logException(ex);

            items.clear();

            if (callback != null)
            {
                OperationTracker.getInstance().releaseWakeLock();

                callback.onStatus(null, null, -30);

                OperationTracker.getInstance().acquireDimWakeLock();
            }
        }
        catch (ContentOperationException ex)
        {
            Logger.logException(ex);

            items.clear();

            if (callback != null)
            {
                OperationTracker.getInstance().releaseWakeLock();

                callback.onStatus(null, null, -11);

                OperationTracker.getInstance().acquireDimWakeLock();
            }
        }

        // Counted after executeTask, so it reflects the items queued there; it is 0 when a failure
        // cleared the queue.
        int totalCount = countReadyItems();

        if (callback != null)
        {
            callback.onTotal(totalCount);
        }

        int readyStateCount = 0;

        if (attempts <= 28)
        {
            int itemCount = 0;

            for (int i = 0; i < items.size(); i++)
            {
                // Read under the same lock cancel takes.
                synchronized (this)
                {
                    if (cancelled == true)
                    {
                        break;
                    }
                }

                TaskItem item = items.get(i);

                // Published so cancel can see which item is being prepared.
                currentItem = item;

                if (currentItem != null)
                {
                    if (currentItem.task != null)
                    {
                        item.task.attach(context);

                        // The result picks the next step: 2 retries the same item, 4 cancels the
                        // task and retries it, 3 pauses and ends the loop, and any other value
                        // finishes the item.
                        int result = item.task.prepare(item.request, item.label, item.key, callback);

                        if (result == 2)
                        {
                            // Undone by the loop's i++, so the same index is prepared again; this
                            // repeats until prepare returns another value or cancel is set.
                            i--;
                        }
                        else if (result == 4)
                        {
                            item.task.cancel();

                            i--;
                        }
                        else if (result == 3)
                        {
                            if (callback != null)
                            {
                                callback.onPause();
                            }

                            break;
                        }
                        else
                        {
                            // A result of 1 is never counted as ready, even when checkItem passes.
                            if (result != 1)
                            {
                                boolean isReady = checkItem(item.task);

                                if (isReady)
                                {
                                    readyStateCount++;
                                }
                            }

                            // Cleared under the item's lock, the same lock cancel takes around the
                            // task.
                            synchronized (currentItem)
                            {
                                currentItem = null;
                            }

                            item.task.clearCancel();

                            // onStep depends on checkItem alone, so a result-1 item can still
                            // advance the step count. Example: with totalCount 2, two ready items
                            // give onStep(1, 2) then onStep(2, 2).
                            boolean isReady = checkItem(item.task);

                            if (isReady)
                            {
                                if (callback != null)
                                {
                                    itemCount++;

                                    callback.onStep(itemCount, totalCount);
                                }
                            }
                        }
                    }
                }
            }
        }
        else
        {
            if (callback != null)
            {
                OperationTracker.getInstance().releaseWakeLock();

                callback.onStatus(null, null, -3);

                OperationTracker.getInstance().acquireDimWakeLock();
            }
        }

        // Reached after the failures caught above, a pause, a cancel or a full pass, releasing
        // what run set up at its start.
        ContentOperationState.clearLaunchContext(context);

        RemoteDeviceCache.getInstance().resumeScanning();

        OperationTracker.getInstance().releaseWakeLock();

        if (callback != null)
        {
            // Reports how many items counted as ready against the total taken before the loop.
            callback.onProgress(readyStateCount, totalCount);
        }
    }

    /**
     * Queued unit of work: request, label and key are handed to the task's prepare together with
     * the callback.
     */
    protected class TaskItem
    {
        public ContentEntry request;
        public String label;
        public String key;
        public MediaOperation task;

        TaskItem(ContentEntry request1, String label1, String key1, MediaOperation task1)
        {
            request = request1;
            label = label1;
            key = key1;
            task = task1;
        }
    }

    /**
     * Hooks run reports through; run calls them only when a callback is set, and passes null names
     * with a negative code to onStatus on failure.
     */
    public interface TaskCallback
    {
        void onStart();
        void onPause();
        void onEnd();
        void onTotal(long items);
        void onProgress(long items, long totalItems);
        void onStep(long items, long totalItems);
        int onStatus(String failedTaskName, String failedReason, int statusCode);
        void onItemProgress(long totalSize, long indicator);
        void onMessage(String messageName, String messageText);
    }
}
