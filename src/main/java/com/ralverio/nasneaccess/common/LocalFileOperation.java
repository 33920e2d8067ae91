package com.ralverio.nasneaccess.common;

import android.media.MediaScannerConnection;

import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDirectory;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteFile;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Renames local files and remote entries.
 * 
 * @see		BackgroundTask
 * @see		LocalFileTask
 */
public class LocalFileOperation extends MediaOperation {
	
	/**
	 * Public constructor. Creates local file operation.
	 * 
	 *@param		enabled		whether status events are processed during call
	 */
	public LocalFileOperation(final boolean enabled) {
		super(enabled);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void execute() {
	}
	
	/**
	 * {@inheritDoc}
	 *
	 *@return	reply of the status callback
	 */
	@Override
	public int prepare(final ContentEntry task, final String dir, final String file, final BackgroundTask.TaskCallback callbacks) {
		// perform file/dir rename locally or on the remote device
		int reply = 0;
		boolean transfered = false;
		String sourcePath = null;
		String targetPath = null;
		
		// A local entry with no target directory is renamed on disk, and a remote entry with a
		// directory is renamed on its device; every other combination reports -1.
		if (!task.isRemote() && dir == null) {
			// get entry information
			sourcePath = task.getFile().getAbsolutePath();
			targetPath = file;
			
			if (callbacks != null && isEnabled()) {
				// call implementation for additional source side processing and status event processing
				callbacks.onMessage(null, sourcePath);
			}
			
			final boolean directory = task.isDirectory();
			
			final File entry = new File(targetPath);
			boolean renamed = false;
			if (entry.exists()) {
				// The wake lock is released while the status callback runs, which may wait on the
				// user, and is taken again in dim mode afterwards.
				if (callbacks != null && isActive()) {
					OperationTracker.getInstance().releaseWakeLock();
					reply = callbacks.onStatus(null, sourcePath, -12);
					OperationTracker.getInstance().acquireDimWakeLock();
				}
			}
			else if (!(renamed = task.getFile().renameTo(entry))) {
				if (callbacks != null && isActive()) {
					OperationTracker.getInstance().releaseWakeLock();
					reply = callbacks.onStatus(null, sourcePath, -30);
					OperationTracker.getInstance().acquireDimWakeLock();
				}
			}
				
			// update media entry for entry
			if (renamed && !directory) {
				String entryPath = LocalMusicListPlayer.getInstance().getCurrentTitle();
				if(entryPath != null){
					if(entryPath.compareTo(sourcePath) == 0) {
						LocalMusicListPlayer.getInstance().abort();
					}
				}
				deleteMediaEntry(task.getPath());
				
				// add media entry to database
				String mimeType = FileSystemUtil.getMimeType(targetPath);
				MediaScannerConnection.scanFile(context, 
					new String[] { targetPath }, 
					new String[] { mimeType }, 
					null);
			}
			else if (renamed) {
				String entryPath = LocalMusicListPlayer.getInstance().getCurrentTitle();
				// The separator suffix keeps a sibling whose name only starts with the same prefix
				// from being matched.
				if(entryPath != null && entryPath.startsWith(sourcePath + File.separator)){
					LocalMusicListPlayer.getInstance().abort();
				}
				
				// update media store with all files
				deleteMediaUnder(task.getPath());
				scanMediaFile(entry);
			}
		}
		else if (task.isRemote() && dir != null) {
			// try to get remote content
			RemoteFile newNode = null;
			
			// get entry information
			String targetDir = task.getRemoteItem().getDeviceKey();
			String sourceDir = task.getRemoteNode().getPath();
			String sourceName = task.getName();
			targetPath = file;
			
			transfered = true;
			if (callbacks != null && isEnabled()) {
				// call implementation for additional source side processing and status event processing
				callbacks.onMessage(targetDir, sourceDir);
			}
			
			RemoteDevice remoteDevice = task.getRemoteItem();
			// Here dir is a device key; moving to another device is reported as unsupported.
			if (!remoteDevice.getDeviceKey().equals(dir)) {
				// target must be on the same device
				if (callbacks != null && isActive()) {
					OperationTracker.getInstance().releaseWakeLock();
					reply = callbacks.onStatus(targetDir, sourceDir, -1);
					OperationTracker.getInstance().acquireDimWakeLock();
				}
			}
			else {
				// only renames within the same directory are supported
				int pathOffset = targetPath.lastIndexOf(File.separator);
				try {
					if (!task.getRemoteNode().getParentDirectory().getPath().equals(targetPath.substring(0, pathOffset))) {
						transfered = false;
						if (callbacks != null && isActive()) {
							OperationTracker.getInstance().releaseWakeLock();
							reply = callbacks.onStatus(targetDir, sourceDir, -1);
							OperationTracker.getInstance().acquireDimWakeLock();
						}
					}
				} catch (TelepathyException2 e) {
					Logger.logException(e);

					// unable to resolve the parent directory
					transfered = false;
					if (callbacks != null && isActive()) {
						OperationTracker.getInstance().releaseWakeLock();
						reply = callbacks.onStatus(targetDir, sourceDir, errorCode(e, false));
						OperationTracker.getInstance().acquireDimWakeLock();
					}
				}

				try {
					newNode = remoteDevice.getEntry(targetPath);
				} catch (FileNotFoundException e) {
					Logger.logException(e);
				} catch (TelepathyException2 e) {
					Logger.logException(e);
				} catch (IllegalStateException e) {
					Logger.logException(e);
				}

				// This stays true only while the parent check succeeded; an existing entry at the
				// target path is then reported as -12, a name conflict.
				if (transfered) {
					if (newNode != null) {
						// target name already in use
						if (callbacks != null && isActive()) {
							OperationTracker.getInstance().releaseWakeLock();
							reply = callbacks.onStatus(targetDir, sourceDir, -12);
							OperationTracker.getInstance().acquireDimWakeLock();
						}
					}
					else {
						try {
							RemoteFile remoteFile = task.getRemoteNode();
							String entryPath = MusicListPlayer.getInstance()
									.getCurrentPath();
							String entryUri = MusicListPlayer.getInstance()
									.getCurrentUri();
							if (entryPath != null && entryPath.compareTo(targetDir) == 0
									&& entryUri != null && entryUri.compareTo(sourceDir) == 0) {
								// currently playing, so stop before renaming
								MusicListPlayer.getInstance().abort();
							}
							boolean directory = remoteFile.isDirectory();
							remoteFile.rename(targetPath.substring(pathOffset + 1));
							if (directory) {
								// update any children
								storage.onDirectoryRenamed((RemoteDirectory) remoteFile, sourceName);
							}
							else {
								// update file
								storage.onFileRenamed(remoteFile, sourceName);
							}
						} catch (TelepathyException2 e) {
							Logger.logException(e);

							// rename failed
							if (callbacks != null && isActive()) {
								OperationTracker.getInstance().releaseWakeLock();
								// Error code 2 is reported as the generic -1 instead of being
								// mapped through errorCode.
								if (e.getErrorCode() == 2) {
									reply = callbacks.onStatus(targetDir, sourceDir, -1);
								}
								else {
									reply = callbacks.onStatus(targetDir, sourceDir, errorCode(e, false));
								}
								OperationTracker.getInstance().acquireDimWakeLock();
							}
						}
					}
				}
			}
			
		}
		else if (task.isRemote()) {
			// get entry information
			String targetDir = task.getRemoteItem().getDeviceKey();
			String sourceDir = task.getRemoteNode().getPath();
			
			if (callbacks != null && isEnabled()) {
				// call implementation for additional source side processing and status event processing
				callbacks.onMessage(targetDir, sourceDir);
			}
			
			// operation not supported
			if (callbacks != null && isActive()) {
				OperationTracker.getInstance().releaseWakeLock();
				reply = callbacks.onStatus(targetDir, sourceDir, -1);
				OperationTracker.getInstance().acquireDimWakeLock();
			}
		}
		else {
			// get entry information
			sourcePath = task.getFile().getAbsolutePath();
			
			if (callbacks != null && isEnabled()) {
				// call implementation for additional source side processing and status event processing
				callbacks.onMessage(null, sourcePath);
			}
			
			// operation not supported
			if (callbacks != null && isActive()) {
				OperationTracker.getInstance().releaseWakeLock();
				reply = callbacks.onStatus(null, sourcePath, -1);
				OperationTracker.getInstance().acquireDimWakeLock();
			}
		}
		
		// onEnd runs on every path, after any status callback.
		if (callbacks != null && isEnabled()) {
			// call implementation for additional source side processing
			// and status event processing
			callbacks.onEnd();
		}
		
		return (reply);
	}

	/**
	 * Adds a file, or every file under a directory, to the media store
	 * using MediaScannerConnection.scanFile().
	 * 
	 * @param entry
	 *            file or directory
	 */
	private void scanMediaFile(final File entry) {
		// listFiles returns null for an unreadable directory, which is then skipped.
		if (entry.isDirectory()) {
			final File[] files = entry.listFiles();
			if (files != null && files.length > 0) {
				for (File file : files) {
					scanMediaFile(file);
				}
			}
		} else {
			// file path
			String filename = entry.getAbsolutePath();
			// mime type
			String mimeType = FileSystemUtil.getMimeType(filename);
			// files to scan
			String[] paths = new String[] { filename };
			String[] mimeTypes = new String[] { mimeType };
			
			// add entry to media store
			MediaScannerConnection.scanFile(context, paths, mimeTypes, null);
		}
	}
}
