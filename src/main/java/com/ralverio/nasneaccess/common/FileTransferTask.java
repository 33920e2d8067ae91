/*
 * Moves or copies one file in one of four ways, chosen by whether the source entry is remote and
 * whether a target device key is given: a device-to-device copy, a download to local storage that
 * then deletes the remote source, an upload that then deletes the local source, or a local rename
 * or copy-then-remove. prepare starts the work asynchronously through LoadingManager or a worker
 * thread, then blocks on a per-call lock until a completion handler sets the finished flag. Each
 * reported error goes through TaskCallback.onStatus, whose return value becomes the result code,
 * and a non-zero result cancels the loader job recorded in lastId. execute sets cancelled2 and
 * cancels that job, and the completion handlers read cancelled2 to remove partial output.
 */
package com.ralverio.nasneaccess.common;

import android.media.MediaScannerConnection;
import android.net.Uri;

import com.ralverio.nasneaccess.autoupload.AutoUploader;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;
import com.draratro.dali.telepathyandroidclientlibrary.loading.CopyRequest;
import com.draratro.dali.telepathyandroidclientlibrary.loading.DeviceRequest;
import com.draratro.dali.telepathyandroidclientlibrary.loading.LoadingManager;
import com.draratro.dali.telepathyandroidclientlibrary.loading.PrioritizedTask;
import com.draratro.dali.telepathyandroidclientlibrary.loading.ResultCallback;
import com.draratro.dali.telepathyandroidclientlibrary.loading.UploadRequest;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDirectory;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteFile;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Transfers a single file between NAS devices and the local storage.
 */
public class FileTransferTask extends MediaOperation {

  /**
   * Set only by execute and cleared at the start of each prepare; the completion handlers read it
   * to remove a partly transferred file, and it is passed to isPermissionDenied when a failure is
   * judged.
   */
  private boolean cancelled2 = false;
  /**
   * Value returned by prepare; 0 means no error, otherwise it is whatever the callback's onStatus
   * returned, written from loader, worker or scanner threads.
   */
  private int resultCode;

  public FileTransferTask(boolean silent) {
    super(silent);
  }


  /**
   * Copies, uploads, downloads or moves a single file and waits until the transfer ends.
   * @param entry the source entry.
   * @param newTitle the device key of the target NAS, or null for a local destination.
   * @param destFolder the full path of the target file (including the output name).
   * @param callback the callback object that will be used to update the status.
   * @return the result code reported through the callback.
   */
  @Override
  public int prepare(final ContentEntry entry, String newTitle, final String destFolder,
                   final BackgroundTask.TaskCallback callback) {

    // Cleared here so that a cancel from an earlier transfer does not make this transfer's
    // handlers delete its output.
    cancelled2 = false;

    // A new lock per call, so each prepare waits only for the handlers of its own transfer.
    final Object lock = new Object();
    // Set with each notify, so a notify that comes before the wait is not missed.
    final boolean[] finished = { false };

    // Starts at 0 so the no-op and missing-callback paths return "no error".
    resultCode = 0;

    // Four branches: remote source with target device (copy), remote source without one
    // (download), local source with target device (upload), local source without one (local move).
    if (entry.isRemote()) { // source is a remote file
      if (newTitle != null) { // operation is the copy
        // Same device and same path means the file would be copied onto itself, so nothing is
        // submitted and 0 is returned without waiting.
        if (entry.getRemoteItem().getDeviceKey().equals(newTitle) &&
                entry.getRemoteNode().getPath().equals(destFolder)) {
          return resultCode;
        }
        final String serverName = entry.getRemoteItem().getDeviceKey();
        final String fileName = entry.getRemoteNode().getPath();
        final RemoteFile entryToCopy = entry.getRemoteNode();

        // The last separator splits destFolder into the target folder and the output name, e.g.
        // "/share/docs/a.txt" gives target "/share/docs" and targetName "a.txt".
        int index = destFolder.lastIndexOf(File.separator);

        final String target = destFolder.substring(0, index);
        // A null result is treated as a missing target folder and reported as -14 below.
        final RemoteDirectory folder = findDirectory(newTitle, target);

        if (folder == null) { // target folder does not exist
          // The wake lock is released while onStatus runs and re-acquired afterwards; the early
          // return skips the wait because nothing was submitted.
          if (callback != null && isActive()) {
            OperationTracker.getInstance().releaseWakeLock();
            resultCode = callback.onStatus(serverName, fileName, -14);
            OperationTracker.getInstance().acquireDimWakeLock();
          }
          return resultCode;
        }

        String targetName = destFolder.substring(index + 1);

        PrioritizedTask.ConflictPolicy askUser = PrioritizedTask.ConflictPolicy.NO;
        // With cancelled set, existing targets are overwritten; otherwise the loader is told
        // not to.
        if (cancelled) {
          askUser = PrioritizedTask.ConflictPolicy.YES;
        }

        // The request carries the source device and path, the target device, folder and name, and
        // the conflict policy chosen above.
        CopyRequest req = new CopyRequest(serverName, fileName, newTitle, target,
                                       targetName, 100, askUser, 0, 0);

        // The job id is kept so execute and the check after the wait can cancel this job.
        lastId = LoadingManager.getInstance().submitCopy(req, new ResultCallback() {
          @Override
          public void onTransferStarted(long id, PrioritizedTask task) {
            if (callback != null && isEnabled()) {
              callback.onMessage(serverName, fileName);
            }
            // If the music player is currently playing this exact file (same device key and same
            // path), playback is aborted before the file is transferred.
            MusicListPlayer mplayer = MusicListPlayer.getInstance();

            String cp = mplayer.getCurrentPath();

            String cu = mplayer.getCurrentUri();

            if (cp != null && cp.compareTo(serverName) == 0
                    && cu != null && cu.compareTo(fileName) == 0) {
              mplayer.abort();
            }
          }

          @Override
          public void onTransferProgress(long donePercents, long nanoTimeRemaining, PrioritizedTask task) {
            if (callback != null && isEnabled()) {
              callback.onItemProgress(donePercents, nanoTimeRemaining);
            }
          }

          @Override
          public void onTransferFinished(boolean success, PrioritizedTask task) {
            // Only a successful copy updates storage and reports onEnd; the waiting thread is
            // released in either case.
            if (success) {
              storage.onFileMoved(entryToCopy, folder);
              if (callback != null && isEnabled()) {
                callback.onEnd();
              }
            }
            // The flag is set inside the lock before notifyAll, so prepare's wait loop ends even
            // if this runs before prepare starts waiting.
            synchronized (lock) {
              finished[0] = true;
              lock.notifyAll();
            }
          }

          @Override
          public void onTransferFailed(PrioritizedTask task, Throwable ex) {
            // Failures that isPermissionDenied accepts, judged together with cancelled2, are not
            // reported through the callback.
            if (callback != null && isActive() && !isPermissionDenied(ex, cancelled2)) {
              int code = errorCode(ex, false);
              String server = ((CopyRequest)task).getLocalDir();
              String path = ((CopyRequest)task).getRemoteDir() + File.separator +
                      ((CopyRequest)task).getFileName();

              // A -12 is reported as -15 when the target path on the target device is a folder,
              // e.g. copying "a.txt" to a device where "a.txt" is a directory.
              if (code == -12 &&
                      isDirectory(server, path)) {
                code = -15;
              }
              OperationTracker.getInstance().releaseWakeLock();
              resultCode = callback.onStatus(serverName, fileName, code);
              OperationTracker.getInstance().acquireDimWakeLock();
            }
          }
        });
      } else {
        // Download branch: the remote file is fetched into a local folder and then deleted from
        // the device.
        final String serverName = entry.getRemoteItem().getDeviceKey();
        final String fileName = entry.getRemoteNode().getPath();
        final RemoteFile entryToMove = entry.getRemoteNode();

        int index = destFolder.lastIndexOf(File.separator);

        String target = destFolder.substring(0, index);

        final File folder = new File(target);

        // The local target folder must already exist as a directory; otherwise -14 is reported and
        // nothing is submitted.
        if (folder == null || !folder.isDirectory()) { // target folder does not exist
          if (callback != null && isActive()) {
            OperationTracker.getInstance().releaseWakeLock();
            resultCode = callback.onStatus(serverName, fileName, -14);
            OperationTracker.getInstance().acquireDimWakeLock();
          }
          return resultCode;
        }

        String targetFile = destFolder.substring(index + 1);

        PrioritizedTask.ConflictPolicy askUser = PrioritizedTask.ConflictPolicy.NO;
        if (cancelled) {
          askUser = PrioritizedTask.ConflictPolicy.YES;
        }

        // The local path the download will produce is added to the auto-uploader's ignore list
        // before the download starts.
        AutoUploader.getInstance().addToIgnoreList(target + File.separator + targetFile);

        DeviceRequest req = new DeviceRequest(serverName, fileName, target,
                targetFile, 100, askUser, 0, 0, false);

        lastId = LoadingManager.getInstance().submitDownload(req, new ResultCallback() {
          @Override
          public void onTransferStarted(long id, PrioritizedTask task) {
            if (callback != null && isEnabled()) {
              callback.onMessage(serverName, fileName);
            }
            MusicListPlayer mplayer = MusicListPlayer.getInstance();

            String cp = mplayer.getCurrentPath();

            String cu = mplayer.getCurrentUri();

            if (cp != null && cp.compareTo(serverName) == 0
                    && cu != null && cu.compareTo(fileName) == 0) {
              mplayer.abort();
            }
          }

          @Override
          public void onTransferProgress(long donePercents, long nanoTimeRemaining, PrioritizedTask task) {
            if (callback != null && isEnabled()) {
              callback.onItemProgress(donePercents, nanoTimeRemaining);
            }
          }

          @Override
          public void onTransferFinished(boolean success, PrioritizedTask task) {
            // A successful download is followed by deleting the remote source, which turns the
            // download into a move; the deletion result replaces success.
            if (success) {
              try {
                entryToMove.delete();
                storage.onFileDeleted(entryToMove);
                success = true;
              } catch (FileNotFoundException ex) {
                Logger.logException(ex);
                success = false;
              } catch (TelepathyException2 ex) {
                Logger.logException(ex);
                // Only error code 900 from the device is reported to the callback, as -21; other
                // deletion failures are just logged and end the item.
                if (callback != null && ex.getErrorCode() == 900) {
                  OperationTracker.getInstance().releaseWakeLock();
                  resultCode = callback.onStatus(serverName, fileName, -21);
                  OperationTracker.getInstance().acquireDimWakeLock();
                }
                success = false;
              }

              if (success) {
                // The new local file is handed to the media scanner, and the waiting thread is
                // released only when the scan completes, so prepare returns after onEnd.
                final String mt = FileSystemUtil.getMimeType(destFolder);
                MediaScannerConnection.scanFile(context, new String[]{destFolder},
                  new String[]{mt}, new MediaScannerConnection.OnScanCompletedListener() {
                  @Override
                  public void onScanCompleted(String path, Uri uri) {
                    if (callback != null && isEnabled()) {
                      callback.onEnd();
                    }
                    synchronized (lock) {
                      finished[0] = true;
                      lock.notifyAll();
                    }
                  }
                });
              } else {
                synchronized (lock) {
                  finished[0] = true;
                  lock.notifyAll();
                }
              }
            } else {
              // When the transfer ended unsuccessfully after execute was called, the partly
              // written local file is removed.
              if (cancelled2) { // remove the partially downloaded file
                File file = new File(destFolder);
                if (file != null) {
                  file.delete();
                }
              }
              synchronized (lock) {
                finished[0] = true;
                lock.notifyAll();
              }
            }
          }

          @Override
          public void onTransferFailed(PrioritizedTask task, Throwable ex) {
            if (callback != null && isActive() && !isPermissionDenied(ex, cancelled2)) {
              int code = errorCode(ex, false);
              // The local output path is rebuilt from the request's folder and name; if it is a
              // folder, the -12 conflict becomes -15.
              String localPath = ((DeviceRequest)task).getAddress() + File.separator +
                      ((DeviceRequest)task).getLabel();
              File file = new File(localPath);

              if (code == -12 &&
                      file.isDirectory()) {
                code = -15;
              }
              OperationTracker.getInstance().releaseWakeLock();
              resultCode = callback.onStatus(serverName, fileName, code);
              OperationTracker.getInstance().acquireDimWakeLock();
            }
          }
        });
      }
    } else {
      // Upload branch: the local file is sent to the target device and then deleted locally.
      if (newTitle != null) { // local file, remote destination (upload)
        File source = entry.getFile();
        String sourceFile = entry.getFile().getAbsolutePath();

        // The source's parent folder must be writable because the source is deleted after upload,
        // e.g. "/sdcard/Music/a.mp3" checks "/sdcard/Music"; otherwise -30 is reported.
        String temp = sourceFile.substring(0, sourceFile.lastIndexOf(File.separator));

        if (!FileSystemUtil.isWritable(temp)) {
          if (callback != null && isActive()) {
            OperationTracker.getInstance().releaseWakeLock();
            resultCode = callback.onStatus(null, sourceFile, -30);
            OperationTracker.getInstance().acquireDimWakeLock();
          }
          return resultCode;
        }

        int index = destFolder.lastIndexOf(File.separator);

        String target = destFolder.substring(0, index);

        final RemoteDirectory folder = findDirectory(newTitle, target);

        // A missing remote target folder is reported as -14, with no device name because the
        // source is local.
        if (folder == null) { // target folder does not exist
          if (callback != null && isActive()) {
            OperationTracker.getInstance().releaseWakeLock();
            resultCode = callback.onStatus(null, sourceFile, -14);
            OperationTracker.getInstance().acquireDimWakeLock();
          }
          return resultCode;
        }

        String file = destFolder.substring(index + 1);

        PrioritizedTask.ConflictPolicy askUser = PrioritizedTask.ConflictPolicy.NO;
        if (cancelled) {
          askUser = PrioritizedTask.ConflictPolicy.YES;
        }

        // An allowed overwrite also opens the remote file for overwriting.
        UploadRequest req = new UploadRequest(sourceFile, newTitle, target,
                                        file, 100, askUser, 0, 0, cancelled);

        lastId = LoadingManager.getInstance().submitUpload(req, new ResultCallback() {
          @Override
          public void onTransferStarted(long id, PrioritizedTask task) {
            if (callback != null && isEnabled()) {
              callback.onMessage(null, sourceFile);
            }
            // The local player is stopped if it is playing the file about to be uploaded and
            // deleted.
            LocalMusicListPlayer localMusicListPlayer = LocalMusicListPlayer.getInstance();

            String currentTitle = localMusicListPlayer.getCurrentTitle();

            if (currentTitle != null && currentTitle.compareTo(sourceFile) == 0) {
              localMusicListPlayer.abort();
            }
          }

          @Override
          public void onTransferProgress(long donePercents, long nanoTimeRemaining, PrioritizedTask task) {
            if (callback != null && isEnabled()) {
              callback.onItemProgress(donePercents, nanoTimeRemaining);
            }
          }

          @Override
          public void onTransferFinished(boolean success, PrioritizedTask task) {
            // Deleting the local source after a successful upload completes the move.
            if (success) {
              source.delete();
              if (callback != null && isEnabled()) {
                callback.onEnd();
              }
            } else {
              if (cancelled2) { // remove the partially uploaded remote file
                // The partly uploaded file is looked up on the target device and deleted; lookup
                // or delete failures are only logged.
                RemoteFile entryToRemove = lookupEntry(newTitle, destFolder);
                if (entryToRemove != null) {
                  try {
                    entryToRemove.delete();
                  } catch (FileNotFoundException ex) {
                    Logger.logException(ex);
                  } catch (TelepathyException2 ex) {
                    Logger.logException(ex);
                  }
                }
              }
            }
            synchronized (lock) {
              finished[0] = true;
              lock.notifyAll();
            }
          }

          @Override
          public void onTransferFailed(PrioritizedTask task, Throwable ex) {
            // Failure reporting follows the copy branch: the conflicting remote target is checked
            // for being a folder to choose -15 over -12.
            if (callback != null && isActive() && !isPermissionDenied(ex, cancelled2)) {
              int code = errorCode(ex, false);
              String server = ((UploadRequest)task).getServer();
              String destination = ((UploadRequest)task).getRemoteDir() + File.separator +
                      ((UploadRequest)task).getRemoteFileName();

              if (code == -12 &&
                      isDirectory(server, destination)) {
                code = -15;
              }
              OperationTracker.getInstance().releaseWakeLock();
              resultCode = callback.onStatus(null, sourceFile, code);
              OperationTracker.getInstance().acquireDimWakeLock();
            }
          }
        });
      } else {
        // Local branch: no LoadingManager job is submitted here, so lastId plays no part in this
        // branch.
        File s = entry.getFile();

        final File source = s;
        final File destination = new File(destFolder);

        final String sourceFile = s.getAbsolutePath();
        // The mount devices of source and destination decide between a cheap rename (same file
        // system) and a copy followed by removal.
        final String sourceDrive = FileSystemUtil.getMountDeviceForPath(sourceFile);
        final String destinationDrive = FileSystemUtil.getMountDeviceForPath(destination.getAbsolutePath());

        // The destination's parent folder must exist as a directory; otherwise -14 is reported and
        // no thread is started.
        String dest = destFolder.substring(0, destFolder.lastIndexOf(File.separator));
        File folder = new File(dest);

        if (folder == null || !folder.isDirectory()) {
          if (callback != null && isActive()) {
            OperationTracker.getInstance().releaseWakeLock();
            resultCode = callback.onStatus(null, sourceFile, -14);
            OperationTracker.getInstance().acquireDimWakeLock();
          }
          return resultCode;
        }

        // Unlike the loader branches, onMessage is sent before the work starts because there is no
        // transfer-started event here.
        if (callback != null && isEnabled()) {
          callback.onMessage(null, sourceFile);
        }

        // The work runs on its own thread so this thread can block in the wait loop below until a
        // branch sets the finished flag.
        new Thread(new Runnable() {
          @Override
          public void run() {
            // Without cancelled an existing destination is a conflict: -15 if it is a folder,
            // -12 otherwise.
            if (!cancelled && destination.exists()) { // destination exists and may not be overwritten
              int code = -12;
              if (destination.isDirectory()) {
                code = -15;
              }
              if (callback != null && isActive()) {
                OperationTracker.getInstance().releaseWakeLock();
                resultCode = callback.onStatus(null, sourceFile, code);
                OperationTracker.getInstance().acquireDimWakeLock();
              }
              synchronized (lock) {
                finished[0] = true;
                lock.notifyAll();
              }
            } else {
              // Mount devices are compared as strings; equal values mean File.renameTo can move
              // the file without copying data.
              if (sourceDrive.compareTo(destinationDrive) == 0) { // the same file system
                LocalMusicListPlayer localMusicListPlayer = LocalMusicListPlayer.getInstance();
                String currentTitle = localMusicListPlayer.getCurrentTitle();

                // Playback of the source file is aborted before the file is renamed.
                if (currentTitle != null && currentTitle.compareTo(sourceFile) == 0) {
                  localMusicListPlayer.abort();
                }
                // File.compareTo compares abstract pathnames, so an identical path is treated as
                // already done and only onEnd is sent.
                if (source.compareTo(destination) == 0) { // source and destination are the same file
                  if (callback != null && isEnabled()) {
                    callback.onEnd();
                  }
                  synchronized (lock) {
                    finished[0] = true;
                    lock.notifyAll();
                  }
                } else {
                  // A failed rename is reported as -30 and releases the waiter at once.
                  if (!source.renameTo(destination)) {
                    if (callback != null && isActive()) {
                      OperationTracker.getInstance().releaseWakeLock();
                      resultCode = callback.onStatus(null, sourceFile, -30);
                      OperationTracker.getInstance().acquireDimWakeLock();
                    }
                    synchronized (lock) {
                      finished[0] = true;
                      lock.notifyAll();
                    }
                  } else {
                    // After a rename the media record of the old path is removed and the new path
                    // scanned; the waiter is released only when the scan completes.
                    deleteMediaEntry(source.getPath());

                    final String mt = FileSystemUtil.getMimeType(destFolder);
                    MediaScannerConnection.scanFile(context, new String[]{destFolder},
                      new String[]{mt}, new MediaScannerConnection.OnScanCompletedListener() {
                      @Override
                      public void onScanCompleted(String path, Uri uri) {
                        if (callback != null && isEnabled()) {
                          callback.onEnd();
                        }
                        synchronized (lock) {
                          finished[0] = true;
                          lock.notifyAll();
                        }
                      }
                    });
                  }
                }
              } else { // different file systems - need to copy and then remove
                // Across file systems the copy runs asynchronously and reports back through this
                // listener; onError and onFinished each release the waiter.
                FileSystemUtil.CopyProgressListener listener = new FileSystemUtil.CopyProgressListener() {
                  @Override
                  public void onStart(long fileSize) {
                    LocalMusicListPlayer localMusicListPlayer = LocalMusicListPlayer.getInstance();
                    String currentTitle = localMusicListPlayer.getCurrentTitle();

                    if (currentTitle != null && currentTitle.compareTo(sourceFile) == 0) {
                      localMusicListPlayer.abort();
                    }
                  }

                  @Override
                  public void onProgress(long copied, long timeRemaining) {
                    // Progress values from the copy are passed to onItemProgress as they arrive.
                    if (callback != null && isEnabled()) {
                      callback.onItemProgress(copied, timeRemaining);
                    }
                  }

                  @Override
                  public void onError(int errorCode) {
                    if (callback != null && isActive()) {
                      OperationTracker.getInstance().releaseWakeLock();
                      // Every copy error code is reported to the callback as -30.
                      resultCode = callback.onStatus(null, sourceFile, -30);
                      OperationTracker.getInstance().acquireDimWakeLock();
                    }
                    synchronized (lock) {
                      finished[0] = true;
                      lock.notifyAll();
                    }
                  }

                  @Override
                  public void onFinished(boolean b) {
                    // The flag passed to onFinished is not checked; the old media entry is removed
                    // and the destination scanned.
                    deleteMediaEntry(source.getPath());

                    final String mt = FileSystemUtil.getMimeType(destFolder);
                    MediaScannerConnection.scanFile(context, new String[]{destFolder},
                      new String[]{mt}, new MediaScannerConnection.OnScanCompletedListener() {
                      @Override
                      public void onScanCompleted(String path, Uri uri) {
                        if (callback != null && isEnabled()) {
                          callback.onEnd();
                        }
                        synchronized (lock) {
                          finished[0] = true;
                          lock.notifyAll();
                        }
                      }
                    });
                  }
                };

                // If the move cannot be started, -30 is reported and the waiter released here.
                if (!FileSystemUtil.moveFileAsync(source, destination, listener)) {
                  if (callback != null && isActive()) {
                    OperationTracker.getInstance().releaseWakeLock();
                    resultCode = callback.onStatus(null, sourceFile, -30);
                    OperationTracker.getInstance().acquireDimWakeLock();
                  }
                  synchronized (lock) {
                    finished[0] = true;
                    lock.notifyAll();
                  }
                }
              }
            }
          }
        }).start();
      }
    }
    // The loop rechecks finished after each wakeup, guarding against spurious wakeups and notifies
    // sent before the wait began.
    synchronized (lock) {
      try {
        while (!finished[0]) {
          lock.wait();
        }
      } catch (InterruptedException ex) {
        Logger.logException(ex);
      }
    }
    // a non-zero result from the callback cancels the pending transfer
    if (lastId >= 0 && resultCode != 0) {
      LoadingManager.getInstance().cancel(lastId);
    }
    // This is 0 when no error was reported, otherwise the last value returned by onStatus.
    return resultCode;
  }

  /**
   * Cancels the running transfer.
   */
  @Override
  public void execute() {
    // cancelled2 is set before the job is cancelled, so the completion handler of the cancelled
    // job sees it and removes the partial file.
    cancelled2 = true;
    // A negative lastId means no loader job was submitted, so there is nothing to cancel.
    if (lastId >= 0) {
      LoadingManager.getInstance().cancel(lastId);
    }
  }
}
