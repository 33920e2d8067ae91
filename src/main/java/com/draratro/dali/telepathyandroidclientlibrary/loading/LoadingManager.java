/*
 * Runs file transfer requests one at a time on a single background worker thread owned by the
 * process-wide singleton. Each submit call wraps the request with its callback, inserts it into a
 * queue kept sorted by the request's own comparison, and starts a worker if none is running. The
 * worker takes the head of the queue, picks upload, download or server-side copy/move by request
 * type, and reports progress through the callback. Failures are either re-queued with a higher
 * retry count and an optional pause, or reported as final. The queue, the worker reference and the
 * cancelled sequence are all guarded by the LoadingManager monitor.
 */
package com.draratro.dali.telepathyandroidclientlibrary.loading;

import com.draratro.dali.codec.Logger;
import com.draratro.dali.codec.PathUtils;
import com.draratro.dali.telepathyandroidclientlibrary.device.RangeInfo;
import com.draratro.dali.telepathyandroidclientlibrary.device.RemoteFileClient;
import com.draratro.dali.telepathyandroidclientlibrary.device.RemoteFileReader;
import com.draratro.dali.telepathyandroidclientlibrary.device.RemoteFileShell;
import com.draratro.dali.telepathyandroidclientlibrary.device.RemoteFileWriter;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathySystem;
import com.draratro.dali.telepathyandroidclientlibrary.settings.DeviceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ロード要求をキューに蓄積し、1 つのスレッドで順番に実行するクラス
 */
public class LoadingManager {

    /**
     * Tag passed to every Logger call in this class.
     */
    private static final String CONTEXT = "LoadingManager";

    /**
     * The single active worker, or null when none is running. It is read and written only under
     * this object's monitor, and the worker clears it itself when its queue runs empty.
     */
    private LoadingThread thread = null;

    private static LoadingManager instance;

    private LoadingManager() {
    }

    /**
     * Lazily creates the one shared instance. The method is synchronized so that concurrent first
     * calls do not build two managers.
     */
    public static synchronized LoadingManager getInstance() {
        if (instance == null) {
            instance = new LoadingManager();
        }
        return instance;
    }

    /**
     * The queue lives inside the worker thread, so a new thread is created and receives the task
     * before start() when none exists.
     */
    private void enqueue(PrioritizedTask requestObj, ResultCallback listener) {
        LoadTask task = new LoadTask(requestObj, listener);
        // The worker sets thread to null under this same monitor before it leaves its loop. A new
        // task therefore either reaches the queue before the worker next checks it, or sees null
        // and starts a fresh worker.
        synchronized (this) {
            if (thread == null) {
                thread = new LoadingThread();
                thread.addTask(task);
                thread.start();
            } else {
                thread.addTask(task);
            }
        }
    }

    /**
     * @param server 端末を指す識別キー
     * @param key    ファイルを指す識別キー
     * @return サーバに登録されているファイルの詳細情報
     */
    private static RangeInfo getRemoteFileInfo(String server, String key) throws TelepathyException2, IOException {
        // Opens a client connection for this one stat call and closes it in finally. A close
        // failure is only logged, so the stat result or the stat's own exception is what reaches
        // the caller.
        RemoteFileClient reader = new RemoteFileClient(server);
        try {
            return reader.getStat(key);
        } finally {
            try {
                reader.close();
            } catch (TelepathyException2 e) {
                Logger.warn(CONTEXT, "", e);
            }
        }
    }

    /**
     * Chooses a free local path under basePath. Policy YES returns the first candidate even if it
     * exists, NO throws DeviceException when it exists, and any other policy adds a counter. For a
     * name with stem a and extension b, where a.b and a_2.b exist, the candidates are a.b, a_2.b
     * and then a_3.b, which is returned.
     */
    private static String resolveLocalPath(String basePath, String filePath, PrioritizedTask.ConflictPolicy policy) throws
            DeviceException {
        int count = 2;
        File baseDir = new File(basePath);
        String fileName = filePath;
        for (; ; ) {
            File file = new File(baseDir, fileName);
            // This check sits inside the loop before the existence test, so YES always returns the
            // unmodified name and overwrites it.
            if (policy == PrioritizedTask.ConflictPolicy.YES) {
                return file.getPath();
            }
            if (!file.exists()) {
                return file.getPath();
            }
            if (policy == PrioritizedTask.ConflictPolicy.NO) {
                throw new DeviceException();
            }
            // Stem and extension come from the original filePath on every pass, so suffixes
            // replace each other instead of piling up as a_2_3.b.
            String suf = PathUtils.getFileStem(filePath);
            String ext = PathUtils.getExtension(filePath);
            fileName = suf + "_" + count + "." + ext;
            count++;
        }
    }

    /**
     * Same naming rules as resolveLocalPath, but existence is tested on the remote host through
     * one client connection. The result is basePath + "/" + name, and the connection is closed in
     * finally with close failures only logged.
     */
    private static String resolveRemotePath(String host, String basePath, String filePath, PrioritizedTask.ConflictPolicy policy)
            throws
            DeviceException, TelepathyException2 {
        RemoteFileClient shell = new RemoteFileClient(host);
        int count = 2;
        String fileName = filePath;
        try {
            for (; ; ) {
                if (policy == PrioritizedTask.ConflictPolicy.YES) {
                    return basePath + "/" + fileName;
                }
                if (!shell.exists(basePath + "/" + fileName)) {
                    return basePath + "/" + fileName;
                }
                if (policy == PrioritizedTask.ConflictPolicy.NO) {
                    throw new DeviceException();
                }
                String suf = PathUtils.getFileStem(filePath);
                String ext = PathUtils.getExtension(filePath);
                fileName = suf + "_" + count + "." + ext;
                count++;
            }
        } finally {
            try {
                shell.close();
            } catch (TelepathyException2 e) {
                Logger.warn(CONTEXT, "", e);
            }
        }
    }

    /**
     * With no worker there is no queue, so nothing is cancelled and the call does nothing.
     */
    private void cancelTask(long sequence) {
        synchronized (this) {
            if (thread != null) {
                thread.cancelById(sequence);
            }
        }
    }

    /**
     * Each submit method queues the request and returns its sequence, which is the value cancel()
     * expects.
     */
    public long submitFetch(SimpleRequest request, ResultCallback callback) {
        enqueue(request, callback);
        return request.getSequence();
    }

    /**
     * ファイルを Device からダウンロードする機能
     */
    public long submitDownload(DeviceRequest request, ResultCallback callback) {
        enqueue(request, callback);
        return request.getSequence();
    }

    public long submitCopy(CopyRequest request, ResultCallback callback) {
        enqueue(request, callback);
        return request.getSequence();
    }

    public long submitUpload(UploadRequest request, ResultCallback callback) {
        enqueue(request, callback);
        return request.getSequence();
    }

    /**
     * Removes a still-queued request with this sequence and marks it so a running transfer with
     * that sequence stops at its next chunk or progress report.
     */
    public void cancel(long sequence) {
        cancelTask(sequence);
    }

    /**
     * Pairs a request with its optional callback. Queue order is decided entirely by
     * PrioritizedTask.compareWith; the raw Comparable means compareTo casts and can only compare
     * against another LoadTask.
     */
    private static class LoadTask implements Comparable {
        final PrioritizedTask request;
        final ResultCallback listener;

        public LoadTask(PrioritizedTask request, ResultCallback listener) {
            this.request = request;
            this.listener = listener;
        }

        public int compareRequest(LoadTask task) {
            return request.compareWith(task.request);
        }

        @Override
        public int compareTo(Object another) {
            return compareRequest((LoadTask) another);
        }
    }

    /**
     * Worker thread holding the pending queue. Its queue and cancelledId are only touched while
     * holding the LoadingManager monitor, both by submitters and by the worker itself.
     */
    private class LoadingThread extends Thread {

        /**
         * A single slot: a later cancel replaces an earlier one, and the worker resets it to null
         * after each task it processes.
         */
        private Long cancelledId = null;

        private final List<LoadTask> queue = new ArrayList<LoadTask>();

        public LoadingThread() {
            super("LoadingTask");
        }

        /**
         * Re-sorts the whole list on every insert. Collections.sort is stable, so tasks that
         * compare equal keep their insertion order. The returned index is 0 when the new task is
         * now at the head.
         */
        private int addTask(LoadTask task) {
            queue.add(task);
            Collections.sort(queue);
            return queue.indexOf(task);
        }

        /**
         * Records the sequence first so the running transfer also sees it, then removes only the
         * first queued task with that sequence.
         */
        private void cancelById(long sequence) {
            cancelledId = sequence;
            for (int i = 0; i < queue.size(); i++) {
                if (queue.get(i).request.getSequence() == sequence) {
                    queue.remove(i);
                    break;
                }
            }
        }

        /*
         * アップロード処理を実行するマネージャ
         */
        private void upload(LoadTask task) throws LoadingException, DeviceException, TelepathyException2, IOException {
            FileInputStream input = null;
            RemoteFileWriter writer = null;
            UploadRequest request = (UploadRequest) task.request;
            try {
                String filename = request.getLocalPath();
                File file = new File(filename);
                long size = file.length();
                // File.length() is 0 for both an empty and a missing file. On the first attempt
                // this raises code 1, which run() retries without reporting a failure; with
                // retryCount now 1, the next attempt passes this check.
                if (size == 0 && request.getRetryCount() == 0) {
                    throw new LoadingException(1);
                }
                long mtime = file.lastModified();

                input = new FileInputStream(file);

                // The uploaded name is remoteFileName when set, otherwise the local file's own
                // name, with conflicts resolved on the server.
                String destPath = resolveRemotePath(request.getServer(), request.getRemoteDir(),
                        request.getRemoteFileName() == null ? file.getName() : request.getRemoteFileName(),
                        request.getPolicy());

                Logger.info(CONTEXT, "uploading... " + filename + " (" + size + ") to " + request.getServer() + ":" + destPath);

                writer = new RemoteFileWriter(request.getServer(), destPath, mtime, request.isTemporary());
                if (task.listener != null) {
                    task.listener.dispatchStarted(size, request);
                }
                byte buffer[] = new byte[4096];
                long total = 0;
                for (; ; ) {
                    int len = input.read(buffer);
                    if (len == -1) {
                        break;
                    }

                    // ロック (キャンセル時はエラーコード 14 で中断)
                    synchronized (LoadingManager.this) {
                        // Only a cancel aimed at this request's sequence stops it. The thrown code
                        // 14 is caught below, where the writer is aborted.
                        if (cancelledId != null && cancelledId == request.getSequence()) {
                            throw new TelepathyException2(14);
                        }
                    }

                    writer.write(buffer, len);
                    total += len;
                    if (task.listener != null) {
                        // size was read before streaming began, so if the file grew meanwhile the
                        // reported count stops at size while the extra bytes are still written.
                        if (total > size)
                            total = size; // 実サイズを超えないよう補正
                        task.listener.dispatchProgress(total, size, request);
                    }
                }
                if (task.listener != null) {
                    task.listener.dispatchFinished(true, request);
                }

            } catch (TelepathyException2 e) {
                // abort() runs before the finally block's close(), so a failed upload is aborted
                // first and then closed.
                if (writer != null) {
                    writer.abort();
                }
                throw e;
            } catch (IOException e) {
                if (writer != null) {
                    writer.abort();
                }
                throw e;
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        Logger.warn(CONTEXT, "", e);
                    }
                }
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (TelepathyException2 e) {
                        Logger.warn(CONTEXT, "", e);
                    }
                }
            }
        }

        /*
         * ダウンロード処理を実行するマネージャ
         */
        private void download(LoadTask task) throws DeviceException, TelepathyException2, IOException {
            File file = null;
            FileOutputStream output = null;
            RemoteFileReader reader = null;
            DeviceRequest request = (DeviceRequest) task.request;
            try {
                String destPath = resolveLocalPath(request.getAddress(), request.getLabel() == null ? PathUtils.stripDirectory(request.getType()) : request.getLabel(),
                        request.getPolicy());
                Logger.info(CONTEXT, "Downloading... " + request.getKey() + ":" + request.getType() + " to " + request.getAddress());
                if (request.isEncrypted()) {
                    file = File.createTempFile(PathUtils.stripDirectory(destPath), "", new File(request.getAddress()));
                } else {
                    file = new File(destPath);
                }
                output = new FileOutputStream(file);

                // Stats the remote file before opening the reader: the stat's size field is used
                // as the modification time and its length field as the byte total for progress.
                RangeInfo fileInfo = getRemoteFileInfo(request.getKey(), request.getType());
                long mtime = fileInfo.size;
                long total = fileInfo.length;

                reader = new RemoteFileReader(request.getKey(), request.getType());
                if (task.listener != null) {
                    task.listener.dispatchStarted(total, request);
                }
                byte buffer[] = new byte[4096];
                long finished = 0;
                for (; ; ) {
                    // The read result is cast to int, and -1 marks the end of the stream.
                    int len = (int) reader.read(buffer);
                    if (len == -1) {
                        break;
                    }

                    // ロック (キャンセル時はエラーコード 14 で中断)
                    synchronized (LoadingManager.this) {
                        if (cancelledId != null && cancelledId == request.getSequence()) {
                            throw new TelepathyException2(14);
                        }
                    }

                    output.write(buffer, 0, len);
                    finished += len;
                    if (task.listener != null) {
                        task.listener.dispatchProgress(finished, total, request);
                    }
                }
                // For plain requests the bytes were written straight to destPath, so success stays
                // true without a rename.
                boolean success = true;
                if (request.isEncrypted()) {
                    File finalFile = new File(destPath);
                    success = file.renameTo(finalFile);
                }
                if (success) {
                    // The stored value is multiplied by 1000 because setLastModified takes
                    // milliseconds.
                    file.setLastModified(mtime * 1000);
                }
                if (task.listener != null) {
                    task.listener.dispatchFinished(success, request);
                }

            } catch (TelepathyException2 e) {
                // Checked failures delete the partial file whether it is the temporary file or
                // destPath itself.
                if (file != null) {
                    file.delete();
                }
                throw e;
            } catch (IOException e) {
                if (file != null) {
                    file.delete();
                }
                throw e;
            } catch (RuntimeException e) {
                if (request.isEncrypted() && file != null) {
                    file.delete();
                }
                throw e;
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (TelepathyException2 e) {
                        Logger.warn(CONTEXT, "", e);
                    }
                }
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        Logger.warn(CONTEXT, "", e);
                    }
                }
            }
        }

        /**
         * Has the server copy or move a file from server:remotePath to a destination written as
         * localDir:path. request.getLocalDir() is also the host that resolveRemotePath queries for
         * name conflicts. The shell reports start, progress and result through the callback below,
         * which also carries out cancellation.
         */
        private void copy(LoadTask task) throws DeviceException, TelepathyException2 {
            final FileRequest request = (FileRequest) task.request;

            final String source = request.getServer() + ":" + request.getRemotePath();
            final RemoteFileShell shell = new RemoteFileShell(request.getServer());
            try {
                // The destination name is getFileName() or else the last part of the source path.
                String destPath = resolveRemotePath(request.getLocalDir(), request.getRemoteDir(),
                        request.getFileName() == null ? PathUtils.stripDirectory(request.getRemotePath()) : request.getFileName(),
                        request.getPolicy());
                String dest = request.getLocalDir() + ":" + destPath;
                final ResultCallback listener = task.listener;
                // Converts shell events into ResultCallback calls: the one-argument report marks
                // the start with the expected total.
                RemoteFileShell.Callback listener2 = new RemoteFileShell.Callback() {
                    @Override
                    public void reportProgress(long max) {
                        if (listener != null) {
                            listener.dispatchStarted(max, request);
                        }
                    }

                    @Override
                    public void reportProgress(long now, long max) {

                        // ロック
                        synchronized (LoadingManager.this) {
                            // Cancellation here calls shell.cancel() instead of throwing, and that
                            // progress report is not passed on.
                            if (cancelledId != null && cancelledId == request.getSequence()) {
                                shell.cancel();
                                return;
                            }
                        }

                        if (listener != null) {
                            listener.dispatchProgress(now, max, request);
                        }
                    }

                    @Override
                    public void reportResult(boolean success) {
                        // Only a successful result is passed on; a failed result produces no
                        // callback from here.
                        if (listener == null || !success) {
                            return;
                        }
                        listener.dispatchFinished(success, request);
                    }
                };
                // SimpleRequest maps to a copy and CopyRequest to a move; any other FileRequest
                // subtype is rejected.
                if (request instanceof SimpleRequest) {
                    shell.copy(source, dest, listener2);
                } else if (request instanceof CopyRequest) {
                    shell.move(source, dest, listener2);
                } else {
                    throw new IllegalArgumentException();
                }
            } finally {
                try {
                    shell.close();
                } catch (TelepathyException2 e) {
                    Logger.warn(CONTEXT, "", e);
                }
            }
        }

        @Override
        public void run() {

            // Registers this thread with TelepathySystem for as long as its loop runs; it is
            // removed again after the loop ends.
            TelepathySystem.getInstance().addWakeUpReserver(this);

            LoadTask next = null;
            for (; ; ) {
                // 次のキューを取得
                synchronized (LoadingManager.this) {
                    Logger.info(CONTEXT, "remain " + queue.size());
                    // Takes the head of the sorted queue, so the task that compareWith ranks first
                    // runs next.
                    next = (queue.size() != 0) ? queue.remove(0) : null;
                    if (next == null) {
                        // 待機中キューがなかったのでここで終了. enqueueされたら, 再度スレッドが起動される.
                        thread = null;
                        break;
                    }
                }

                try {

                    // リクエストに基づいてロード
                    if (next.request instanceof UploadRequest) {
                        upload(next);
                    } else if (next.request instanceof DeviceRequest) {
                        download(next);
                    } else if (next.request instanceof FileRequest) {
                        copy(next);
                    }
                    Logger.debug(CONTEXT, "ok");
                } catch (Exception e) {
                    Logger.warn(CONTEXT, "faile");
                    Logger.info(CONTEXT, "", e);
                    boolean deviceFailed = e instanceof DeviceException;
                    // 14 はキャンセル時のエラーコード
                    boolean canceled = (e instanceof TelepathyException2) && ((TelepathyException2) e).getErrorCode() == 14;
                    boolean timeout = (e instanceof TelepathyException2) && ((TelepathyException2) e).getErrorCode() == 5;
                    // -1 の場合は回数制限なし
                    boolean overRetry = next.request.getPriority() != -1 && next
                            .request.getRetryCount() >= next.request.getPriority();
                    boolean notFound =
                            e instanceof LoadingException && ((LoadingException) e).getCode() == 1;
                    boolean pause = false;
                    long delay = 0;
                    synchronized (LoadingManager.this) {
                        // リトライ不可能の場合はキューにいれない
                        if (!(deviceFailed || (canceled && cancelledId != null) || timeout || overRetry) || notFound) {
                            // リトライ処理
                            if (next.listener != null && !notFound) {
                                next.listener.dispatchFailed(next.request, e);
                            }
                            // The count rises even for a cancelled task, though such a task is not
                            // re-queued.
                            next.request.incrementRetryCount();
                            // Re-queues only when this task's sequence is not the one marked as
                            // cancelled.
                            if (cancelledId == null || cancelledId != next.request.sequence) {
                                // キャンセルされていなければ再度キューに登録
                                if (addTask(next) == 0) {
                                    // 次のタスクがなければ少し待つ
                                    pause = true;
                                    if (notFound && next.request.getFlags() <= 0) {
                                        delay = 500;
                                    } else {
                                        delay = next.request.getFlags();
                                    }
                                }
                            }
                        } else {

                            // リトライ失敗時の処理
                            if (next.listener != null) {
                                next.listener.dispatchFailed(next.request, e);
                                next.listener.dispatchFinished(false, next.request);
                            }
                        }
                    }
                    // The sleep happens outside the monitor, so submit and cancel calls are not
                    // blocked during the pause.
                    if (pause) {
                        try {
                            Thread.sleep(delay);
                        } catch (InterruptedException e1) {
                            Logger.warn(CONTEXT, "", e1);
                        }
                    }
                }

                // ロック
                synchronized (LoadingManager.this) {
                    // Clears the cancel mark after every task, so a mark aimed at this task cannot
                    // affect a later one.
                    cancelledId = null;
                }
            }

            // Runs only after the loop has ended, when the queue was found empty.
            TelepathySystem.getInstance().removeWakeUpReserver(this);
        }
    }

}
