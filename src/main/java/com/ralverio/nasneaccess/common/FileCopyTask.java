/*
 * Copies one ContentEntry to a local destination path and blocks the calling thread until the copy
 * ends. Remote sources are downloaded through LoadingManager with a DeviceRequest, and local
 * sources go through FileSystemUtil.copyFileAsync. A successful copy is handed to the media
 * scanner, and the wait ends when the scan completes. A failed finish ends the wait directly.
 * Errors go to callback.onStatus, whose return value becomes prepare's result. execute() can be
 * called from another thread to flag cancellation and cancel the current download.
 */
package com.ralverio.nasneaccess.common;

import android.media.MediaScannerConnection;
import android.net.Uri;

import com.ralverio.nasneaccess.autoupload.AutoUploader;
import com.draratro.dali.telepathyandroidclientlibrary.loading.DeviceRequest;
import com.draratro.dali.telepathyandroidclientlibrary.loading.LoadingManager;
import com.draratro.dali.telepathyandroidclientlibrary.loading.PrioritizedTask;
import com.draratro.dali.telepathyandroidclientlibrary.loading.ResultCallback;

import java.io.File;

// ファイルコピータスク
public class FileCopyTask extends MediaOperation {

    public FileCopyTask(boolean isFolder) {
        super(isFolder);
    }

    /**
     * Set only by execute(). prepare clears it at the start of each copy.
     */
    private boolean cancelRequested = false;

    /**
     * The value prepare returns. It is set from callback.onStatus, and a nonzero value makes
     * prepare cancel the download after the wait.
     */
    private int resultCode;

    @Override
    public int prepare(final ContentEntry source,
                    String dummy1,
                    final String destination,
                    final BackgroundTask.TaskCallback callback) {

        // Cleared here so a cancel from an earlier copy does not affect this one.
        cancelRequested = false;

        // 実行完了を待機するためのロックオブジェクト
        final Object lock = new Object();
        // Set with each notify, so a copy that ends before the wait below is not missed.
        final boolean[] finished = { false };

        if (dummy1 != null) {
            Logger.logVoid();
        }

        resultCode = 0;

        if (source.isRemote()) {
            // リモートファイルの場合
            final String deviceId = source.getRemoteItem().getDeviceKey();
            final String sourceStr = source.getRemoteNode().getPath();
            // Splits the destination at its last separator. For example, "/sdcard/DCIM/a.jpg"
            // gives folder "/sdcard/DCIM" and name "a.jpg". A destination with no separator makes
            // substring throw.
            int lastSepPos = destination.lastIndexOf(File.separator);
            String path = destination.substring(0, lastSepPos);
            File folder = new File(path);
            // If the target folder does not exist, -14 is reported and prepare returns before any
            // transfer or wait. The result is 0 if there is no callback or the operation is not
            // active. The wake lock is released during the callback and a dim one is taken
            // afterwards.
            if (folder == null || !folder.isDirectory()) {
                if (callback != null && isActive() ) {
                    OperationTracker.getInstance().releaseWakeLock();
                    resultCode = callback.onStatus(deviceId, sourceStr, -14);
                    OperationTracker.getInstance().acquireDimWakeLock();
                }
                return resultCode;
            }
            String fileName = destination.substring(lastSepPos + 1);
            // The inherited cancelled flag selects ConflictPolicy.YES, otherwise NO.
            PrioritizedTask.ConflictPolicy conflictPolicy = PrioritizedTask.ConflictPolicy.NO;
            if (cancelled) {
                conflictPolicy = PrioritizedTask.ConflictPolicy.YES;
            }

            // コピー先のファイルを自動アップロードの対象から外す。
            AutoUploader.getInstance().addToIgnoreList(path + File.separator + fileName);

            // リモートから端末へファイルコピー
            DeviceRequest request = new DeviceRequest(
                deviceId,
                sourceStr,
                path,
                fileName,
                100L,
                conflictPolicy
                , 0, 0, false);
            // The download id is kept in lastId so execute() and the end of prepare can cancel
            // this transfer.
            lastId = LoadingManager.getInstance().submitDownload(request, new ResultCallback() {
                @Override
                public void onTransferStarted(long totalSize, PrioritizedTask task) {
                    if (callback != null && isEnabled() ) {
                        callback.onMessage(deviceId, sourceStr);
                    }
                }

                @Override
                public void onTransferProgress(long bytesTransferred, long bytesRemaining, PrioritizedTask task) {
                    if (callback != null && isEnabled() ) {
                        callback.onItemProgress(bytesTransferred, bytesRemaining);
                    }
                }

                @Override
                public void onTransferFinished(boolean success, PrioritizedTask task) {
                    if (success) {
                        String mimeType = FileSystemUtil.getMimeType(destination);
                        MediaScannerConnection.scanFile(context, new String[]{destination}, new String[] { mimeType },
                            new MediaScannerConnection.OnScanCompletedListener() {
                                //ファイルスキャンが完了した場合に呼び出されるメソッド
                                public void onScanCompleted(String path, Uri uri){
                                    //ロックオブジェクトを解放して、待機中のスレッドの実行を再開する
                                    if (callback != null && isEnabled() ) {
                                        callback.onEnd();
                                    }
                                    synchronized(lock){
                                        finished[0] = true;
                                        lock.notifyAll();
                                    }
                                }
                        });
                    }
                    else {
                        // The partly written destination is deleted only when execute() requested
                        // the cancel. Other failures leave it in place.
                        if (cancelRequested) {
                            File f = new File(destination);
                            if (f != null) {
                                f.delete();
                            }
                        }
                        //ロックオブジェクトを解放して、待機中のスレッドの実行を再開する
                        synchronized(lock){
                            finished[0] = true;
                            lock.notifyAll();
                        }
                    }
                }

                @Override
                public void onTransferFailed(PrioritizedTask task, Throwable e) {
                    if (callback != null && isActive() ) {
                        // Permission failures, judged together with the cancel flag, are not
                        // reported. Other errors are mapped by errorCode, and -12 becomes -15 when
                        // the request's address plus label names an existing directory.
                        if (!isPermissionDenied(e, cancelRequested)) {
                            // エラーの種類を確認する。
                            int result = errorCode(e, false);
                            File f = new File(((DeviceRequest)task).getAddress() + File.separator + (((DeviceRequest)task).getLabel()));
                            if (result == -12 && f.isDirectory()) {
                                result = -15;
                            }
                            OperationTracker.getInstance().releaseWakeLock();
                            resultCode = callback.onStatus(deviceId, sourceStr, result);
                            OperationTracker.getInstance().acquireDimWakeLock();
                        }
                    }
                }
            });
        } else {
            // 端末ファイルの場合
            final String seourceStr = source.getFile().getAbsolutePath();
            // Local-to-local copy. lastId is not set on this path.
            FileSystemUtil.copyFileAsync(source.getFile(), new File(destination), new FileSystemUtil.CopyProgressListener() {
                @Override
                public void onStart(long totalSize) {
                    if (callback != null && isEnabled() ) {
                        callback.onMessage(null, seourceStr);
                    }
                }

                @Override
                public void onProgress(long bytesTransferred, long bytesRemaining) {
                    if (callback != null && isEnabled() ) {
                        callback.onItemProgress(bytesTransferred, bytesRemaining);
                    }
                }

                @Override
                public void onError(int code) {
                    // Stores the callback's answer so prepare returns it after the wait.
                    if (callback != null && isActive() ) {
                        OperationTracker.getInstance().releaseWakeLock();
                        resultCode = callback.onStatus(null, seourceStr, code);
                        OperationTracker.getInstance().acquireDimWakeLock();
                    }
                }

                @Override
                public void onFinished(boolean success) {
                    if (success) {
                        String mimeType = FileSystemUtil.getMimeType(destination);
                        MediaScannerConnection.scanFile(context, new String[]{destination}, new String[] { mimeType },
                            new MediaScannerConnection.OnScanCompletedListener() {
                                //ファイルスキャンが完了した場合に呼び出されるメソッド
                                public void onScanCompleted(String path, Uri uri){
                                    //ロックオブジェクトを解放して、待機中のスレッドの実行を再開する
                                    if (callback != null && isEnabled() ) {
                                        callback.onEnd();
                                    }
                                    synchronized(lock){
                                        finished[0] = true;
                                        lock.notifyAll();
                                    }
                                }
                        });
                    }
                    else {
                        //ロックオブジェクトを解放して、待機中のスレッドの実行を再開する
                        synchronized(lock){
                            finished[0] = true;
                            lock.notifyAll();
                        }
                    }
                }
            });
        }

        //コピーが完了するまでこのスレッドを待機させる
        synchronized(lock) {
            // Waits until a finish or scan callback sets finished[0]. The loop guards against
            // spurious wakeups.
            boolean interrupted = false;
            // An interrupt does not end the wait; it is restored once the copy has finished.
            while (!finished[0]) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Logger.logException(e);
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }

        // Cancels the download when a callback returned a nonzero result and a download id is
        // held.
        if (lastId >= 0 && resultCode != 0 ) {
            // タスクキャンセル
            LoadingManager.getInstance().cancel(lastId);
        }
            return resultCode;
        }

    @Override
    public void execute() {
        // The flag is set before the cancel so onTransferFinished sees it and deletes the partial
        // file.
        cancelRequested = true;
        // キャンセル
        if (lastId >= 0) {
            LoadingManager.getInstance().cancel(lastId);
        }
    }
}
