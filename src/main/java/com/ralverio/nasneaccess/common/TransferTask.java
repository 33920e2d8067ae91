/*
 * Copies one item between local storage and remote devices and blocks the calling thread until the
 * copy ends. prepare picks one of four routes from whether the source is remote and whether a
 * destination device key is given: remote-remote through LoadingManager.submitFetch, remote-local
 * through submitDownload, local-remote through submitUpload, and local-local through
 * FileSystemUtil.copyFileAsync. Start and progress events go to the callback, errors go to
 * callback.onStatus, and its answer becomes the returned result; a nonzero answer cancels the
 * transfer still in flight. execute aborts the running transfer, and the aborted flag it sets
 * makes an unsuccessful download or upload delete its partial target.
 */
package com.ralverio.nasneaccess.common;

import android.media.MediaScannerConnection;
import android.net.Uri;

import com.ralverio.nasneaccess.autoupload.AutoUploader;
import com.draratro.dali.telepathyandroidclientlibrary.loading.DeviceRequest;
import com.draratro.dali.telepathyandroidclientlibrary.loading.LoadingManager;
import com.draratro.dali.telepathyandroidclientlibrary.loading.PrioritizedTask;
import com.draratro.dali.telepathyandroidclientlibrary.loading.ResultCallback;
import com.draratro.dali.telepathyandroidclientlibrary.loading.SimpleRequest;
import com.draratro.dali.telepathyandroidclientlibrary.loading.UploadRequest;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDirectory;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteFile;

import java.io.File;
import java.io.FileNotFoundException;

public class TransferTask extends MediaOperation {
	/**
	 * Written from transfer callbacks on other threads and read by prepare after its wait; prepare
	 * returns it, and any nonzero value triggers cancellation.
	 */
	private int result;
	/**
	 * Set only by execute and cleared at the start of each prepare, so an abort applies to the
	 * transfer currently running.
	 */
	private boolean aborted = false;

	/**
	 * The flag turns the callbacks on (MediaOperation's enabled). While the cancelled field is set
	 * (cancel(), when the answer to an existing target is to overwrite it), transfers use
	 * ConflictPolicy.YES and overwrite the target; otherwise ConflictPolicy.NO is used and an
	 * existing target is reported instead.
	 */
	public TransferTask(boolean cancelled) {
		super(cancelled);
	}

	/**
	 * rename is the full target path: the part before its last separator is the target folder and
	 * the rest the file name, so it must contain a separator or the substring calls throw. For
	 * "/Videos/a.mp4" the folder is "/Videos" and the name "a.mp4". destination is a remote device
	 * key, or null for a local target.
	 */
	@Override
	public int prepare(final ContentEntry path, final String destination, final String rename,
			final BackgroundTask.TaskCallback callback) {
		aborted = false;
		// A new lock per call keeps the completion of one transfer from waking the wait of
		// another.
		final Object lock = new Object();
		// Set with each notify, so a transfer that ends before this call reaches its wait is not missed.
		final boolean[] finished = { false };
		// Reset so a status answer from the previous item does not carry over into this one.
		result = 0;

		if (path.isRemote() == true) {
			if (destination != null) {
				// remote-remote
				final String source = path.getRemoteItem().getDeviceKey();
				final String address = path.getRemoteNode().getPath();
				final RemoteFile item = path.getRemoteNode();
				String renameParent = rename.substring(0, rename.lastIndexOf(File.separator));

				final String destPath;
				String destName = null;
				final RemoteDirectory destEntry = findDirectory(destination, renameParent);
				// A missing target folder is reported as -14 and prepare returns at once with the
				// callback's answer, starting no transfer and not waiting; with no active callback
				// it returns 0.
				if (destEntry == null) {
					if (callback != null && isActive() == true) {
						OperationTracker.getInstance().releaseWakeLock();
						// invoke status change callback
						result = callback.onStatus(source, address, -14);
						OperationTracker.getInstance().acquireDimWakeLock();
					}
					return result;
				}
				// Copying an entry onto its own path on the same device takes a unique name from
				// uniqueEntryName in the target folder; if none is found prepare returns 0 without
				// transferring.
				if ((path.getRemoteItem().getDeviceKey().equals(destination)) == true
						&& (path.getRemoteNode().getPath().equals(rename)) == true) {
					// must find unique file name
					destName = uniqueEntryName(destEntry, rename.substring(rename.lastIndexOf(File.separator) + 1));
					destPath = renameParent;
					if (destName == null) {
						return result;
					}
				} else {
					destPath = renameParent;
					destName = rename.substring(rename.lastIndexOf(File.separator) + 1);
				}
				final PrioritizedTask.ConflictPolicy policy;
				if (cancelled == true) {
					policy = PrioritizedTask.ConflictPolicy.YES;
				} else {
					policy = PrioritizedTask.ConflictPolicy.NO;
				}
				final String finalDestName = destName;
				final SimpleRequest request = new SimpleRequest(source, address, destination, destPath, destName,
						100L, policy, 0, 0);
				// lastId keeps the LoadingManager request id so that execute and the cleanup after
				// the wait can cancel this request.
				lastId = LoadingManager.getInstance().submitFetch(request, new ResultCallback() {
					@Override
					public void onTransferStarted(long id, PrioritizedTask info) {
						if (callback != null && isEnabled() == true) {
							callback.onMessage(source, address);
						}
					}

					@Override
					public void onTransferProgress(long amount, long total, PrioritizedTask info) {
						if (callback != null && isEnabled() == true) {
							callback.onItemProgress(amount, total);
						}
					}

					@Override
					public void onTransferFinished(boolean state, PrioritizedTask info) {
						// On success storage is told about the copy under the name finally chosen,
						// before onEnd; the wait is released whether or not the copy succeeded.
						if (state == true) {
							storage.onFileCopied(item, destEntry, finalDestName);

							if (callback != null && isEnabled() == true) {
								callback.onEnd();
							}
						}

						synchronized (lock) {
							finished[0] = true;
							lock.notifyAll();
						}
					}

					@Override
					public void onTransferFailed(PrioritizedTask info, Throwable ex) {
						// Failures are reported only while the operation is active; a permission
						// denial, judged together with the aborted flag, returns without a status,
						// so result stays 0. This handler never sets finished, so in this route
						// the wait ends only through onTransferFinished.
						if (callback != null && isActive() == true) {
							// permission errors are not reported
							if (isPermissionDenied(ex, aborted) == true) {
								return;
							}
							int errorCode = errorCode(ex, false);
							// a clash with an existing directory gets its own error code
							if (errorCode == -12) {
								// The target is rebuilt from the request's own directory and file
								// name and checked on the destination device.
								String itemDestination = ((SimpleRequest) info).getLocalDir();
								String itemAddress = ((SimpleRequest) info).getRemoteDir() + File.separator
										+ ((SimpleRequest) info).getFileName();
								if (isDirectory(itemDestination, itemAddress) == true) {
									errorCode = -15;
								}
							}
							// The wake lock is dropped for the whole onStatus call and a dim one
							// taken back when it returns; the same pairing surrounds every
							// onStatus call in this class.
							OperationTracker.getInstance().releaseWakeLock();
							// invoke status change callback
							result = callback.onStatus(source, address, errorCode);
							OperationTracker.getInstance().acquireDimWakeLock();
						}
					}
				});
			} else {
				// remote-local
				final String source = path.getRemoteItem().getDeviceKey();
				final String address = path.getRemoteNode().getPath();
				String destPath = rename.substring(0, rename.lastIndexOf(File.separator));
				File parentDir = new File(destPath);
				// For a download the target folder must already exist as a local directory,
				// otherwise it is reported as -14 and prepare returns without waiting.
				if (parentDir == null || parentDir.isDirectory() == false) {
					if (callback != null && isActive() == true) {
						OperationTracker.getInstance().releaseWakeLock();
						// invoke status change callback
						result = callback.onStatus(source, address, -14);
						OperationTracker.getInstance().acquireDimWakeLock();
					}
					return result;
				}
				String destName = rename.substring(rename.lastIndexOf(File.separator) + 1);

				final PrioritizedTask.ConflictPolicy policy;
				if (cancelled == true) {
					policy = PrioritizedTask.ConflictPolicy.YES;
				} else {
					policy = PrioritizedTask.ConflictPolicy.NO;
				}
				// The full local target path goes on the AutoUploader ignore list before the
				// download is submitted, so the entry is already there when the file appears.
				AutoUploader.getInstance().addToIgnoreList(destPath + File.separator + destName);

				final DeviceRequest request = new DeviceRequest(source, address, destPath, destName, 100L, policy, 0, 0,
						false);
				lastId = LoadingManager.getInstance().submitDownload(request, new ResultCallback() {
					@Override
					public void onTransferStarted(long id, PrioritizedTask info) {
						if (callback != null && isEnabled() == true) {
							callback.onMessage(source, address);
						}
					}

					@Override
					public void onTransferProgress(long amount, long total, PrioritizedTask info) {
						if (callback != null && isEnabled() == true) {
							callback.onItemProgress(amount, total);
						}
					}

					@Override
					public void onTransferFinished(boolean state, PrioritizedTask info) {
						// A successful download is handed to MediaScannerConnection with its MIME
						// type, and the wait is released only once that scan completes, after
						// onEnd.
						if (state == true) {
							String mimeType = FileSystemUtil.getMimeType(rename);
							MediaScannerConnection.scanFile(context, new String[] { rename }, new String[] { mimeType },
									new MediaScannerConnection.OnScanCompletedListener() {
										@Override
										public void onScanCompleted(String path, Uri uri) {
											if (callback != null && isEnabled() == true) {
												callback.onEnd();
											}
											synchronized (lock) {
												finished[0] = true;
												lock.notifyAll();
											}
										}
									});
						} else {
							// After an abort the partial local file at rename is deleted before
							// the wait is released; other unsuccessful finishes leave the file in
							// place.
							if (aborted == true) {
								File file = new File(rename);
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
					public void onTransferFailed(PrioritizedTask info, Throwable ex) {
						if (callback != null && isActive() == true) {
							// permission errors are not reported
							if (isPermissionDenied(ex, aborted) == true) {
								return;
							}
							int errorCode = errorCode(ex, false);
							if (errorCode == -12) {
								// a clash with an existing directory gets its own error code
								String itemDestination = ((DeviceRequest) info).getAddress();
								String itemAddress = ((DeviceRequest) info).getLabel();
								File destEntry = new File(itemDestination + File.separator + itemAddress);
								if (destEntry.isDirectory() == true) {
									errorCode = -15;
								}
							}
							OperationTracker.getInstance().releaseWakeLock();
							// invoke status change callback
							result = callback.onStatus(source, address, errorCode);
							OperationTracker.getInstance().acquireDimWakeLock();
						}
					}
				});
			}
		} else {
			if (destination != null) {
				// local-remote
				final String source = null;
				final String address = path.getFile().getAbsolutePath();
				String destPath = rename.substring(0, rename.lastIndexOf(File.separator));
				// For an upload the target folder must exist on the destination device, otherwise
				// -14 is reported and prepare returns without waiting.
				final RemoteDirectory destEntry = findDirectory(destination, destPath);
				if (destEntry == null) {
					if (callback != null && isActive() == true) {
						OperationTracker.getInstance().releaseWakeLock();
						// invoke status change callback
						result = callback.onStatus(source, address, -14);
						OperationTracker.getInstance().acquireDimWakeLock();
					}
					return result;
				}
				String destName = rename.substring(rename.lastIndexOf(File.separator) + 1);

				final PrioritizedTask.ConflictPolicy policy;
				if (cancelled == true) {
					policy = PrioritizedTask.ConflictPolicy.YES;
				} else {
					policy = PrioritizedTask.ConflictPolicy.NO;
				}
				// An allowed overwrite also opens the remote file for overwriting.
				final UploadRequest request = new UploadRequest(address, destination, destPath, destName, 100L, policy,
						0, 0, cancelled);
				lastId = LoadingManager.getInstance().submitUpload(request, new ResultCallback() {
					@Override
					public void onTransferStarted(long id, PrioritizedTask info) {
						if (callback != null && isEnabled() == true) {
							callback.onMessage(source, address);
						}
					}

					@Override
					public void onTransferProgress(long amount, long total, PrioritizedTask info) {
						if (callback != null && isEnabled() == true) {
							callback.onItemProgress(amount, total);
						}
					}

					@Override
					public void onTransferFinished(boolean state, PrioritizedTask info) {
						if (state == true) {
							if (callback != null && isEnabled() == true) {
								callback.onEnd();
							}
						} else {
							// An aborted upload looks up the remote entry at rename and deletes
							// it; failures to delete are only logged, and the wait is released
							// either way.
							if (aborted == true) {
								RemoteFile file = lookupEntry(destination, rename);
								if (file != null) {
									try {
										file.delete();
									} catch (FileNotFoundException e) {
										Logger.logException(e);
									} catch (TelepathyException2 e) {
										Logger.logException(e);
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
					public void onTransferFailed(PrioritizedTask info, Throwable ex) {
						if (callback != null && isActive() == true) {
							// permission errors are not reported
							if (isPermissionDenied(ex, aborted) == true) {
								return;
							}
							int errorCode = errorCode(ex, false);
							if (errorCode == -12) {
								// a clash with an existing directory gets its own error code
								String itemDestination = ((UploadRequest) info).getServer();
								String itemAddress = ((UploadRequest) info).getRemoteDir() + File.separator
										+ ((UploadRequest) info).getRemoteFileName();
								if (isDirectory(itemDestination, itemAddress) == true) {
									errorCode = -15;
								}
							}
							OperationTracker.getInstance().releaseWakeLock();
							// invoke status change callback
							result = callback.onStatus(source, address, errorCode);
							OperationTracker.getInstance().acquireDimWakeLock();
						}
					}
				});
			} else {
				// local-local
				final String address = path.getFile().getAbsolutePath();
				File destEntry = new File(rename);
				// A copy onto its own path, compared ignoring case, is redirected to a unique name
				// from uniqueFilePath; a null answer returns 0 without copying.
				if (address.compareToIgnoreCase(rename) == 0) {
					// forcing unique name in same folder copies
					String uniquePath = uniqueFilePath(rename);
					if (uniquePath == null) {
						return result;
					}
					destEntry = new File(uniquePath);
				}

				// The folder check below uses the final target, which may be the unique path.
				final String target = destEntry.getAbsolutePath();
				String destPath = target.substring(0, target.lastIndexOf(File.separator));
				File parentDir = new File(destPath);
				if (parentDir != null && parentDir.isDirectory() == true) {
					// The copy runs when overwriting is allowed through cancelled or when the
					// target does not exist yet; otherwise the existing target is reported as -15
					// for a directory or -12 for a file.
					if (cancelled == true || destEntry.exists() == false) {
						FileSystemUtil.copyFileAsync(path.getFile(), destEntry,
								new FileSystemUtil.CopyProgressListener() {
									@Override
									public void onStart(long bytes) {
										if (callback != null && isEnabled() == true) {
											callback.onMessage(null, address);
										}
									}

									@Override
									public void onProgress(long amount, long total) {
										if (callback != null && isEnabled() == true) {
											callback.onItemProgress(amount, total);
										}
									}

									@Override
									public void onFinished(boolean state) {
										// As with downloads, a successful copy releases the wait
										// only after the media scan of the target completes.
										if (state == true) {
											String mimeType = FileSystemUtil.getMimeType(target);
											MediaScannerConnection.scanFile(context, new String[] { target },
													new String[] { mimeType },
													new MediaScannerConnection.OnScanCompletedListener() {
														@Override
														public void onScanCompleted(String path, Uri uri) {
															if (callback != null && isEnabled() == true) {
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
									}

									@Override
									public void onError(final int errorCode) {
										if (callback != null && isActive() == true) {
											OperationTracker.getInstance().releaseWakeLock();
											// invoke status change callback
											result = callback.onStatus(null, address, errorCode);
											OperationTracker.getInstance().acquireDimWakeLock();
										}
										synchronized (lock) {
											finished[0] = true;
											lock.notifyAll();
										}
									}
								});
					} else {
						final int failCode;
						if (destEntry.isDirectory() == true) {
							failCode = -15;
						} else {
							failCode = -12;
						}

						// report the existing target from another thread
						new Thread(new Runnable() {
							@Override
							public void run() {
								if (callback != null && isActive() == true) {
									OperationTracker.getInstance().releaseWakeLock();
									// invoke status change callback
									result = callback.onStatus(null, address, failCode);
									OperationTracker.getInstance().acquireDimWakeLock();
								}
								synchronized (lock) {
									finished[0] = true;
									lock.notifyAll();
								}
							}
						}).start();
					}
				} else {
					// A missing local target folder is reported as -14 and prepare returns without
					// waiting.
					if (callback != null && isActive() == true) {
						OperationTracker.getInstance().releaseWakeLock();
						// invoke status change callback
						result = callback.onStatus(null, address, -14);
						OperationTracker.getInstance().acquireDimWakeLock();
					}
					return result;
				}
			}
		}

		// Blocks until the chosen route's completion sets finished; an interrupt is logged and
		// ends the wait early with whatever result holds then.
		synchronized (lock) {
			try {
				while (!finished[0]) {
					lock.wait();
				}
			} catch (InterruptedException e) {
				Logger.logException(e);
			}
		}

		// did anything break?
		if (result != 0) {
			FileSystemUtil.cancel();
			if (lastId >= 0) {
				LoadingManager.getInstance().cancel(lastId);
			}
		}

		return result;
	}

	/**
	 * Aborts the running transfer: marks it aborted first, then cancels the local copy and the
	 * LoadingManager request when lastId holds one (non-negative).
	 */
	@Override
	public void execute() {
		aborted = true;
		FileSystemUtil.cancel();
		if (lastId >= 0) {
			LoadingManager.getInstance().cancel(lastId);
		}
	}
}
