/*
 * Deletes one entry, either on a remote device looked up by id in a cache or on the local file
 * system when the device id is null, as one step of a media operation. prepare does all the work:
 * it reports the target to the callback, optionally skips non-empty directories, stops a player
 * that is playing the target, deletes, then updates storage or media records. Failures go to
 * callback.onStatus, and its answer becomes the return value; otherwise 0 is returned. execute
 * does nothing.
 */
package com.ralverio.nasneaccess.common;

import android.content.Intent;
import android.net.Uri;

import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDirectory;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteFile;

import java.io.File;
import java.io.FileNotFoundException;

public class DeleteProcessor extends MediaOperation {

	/**
	 * When true, a directory that still has entries is left in place and prepare returns 0 without
	 * deleting it.
	 */
	private boolean skipNonEmpty = false;
	
	public DeleteProcessor(boolean exclusiveAccess, boolean skip) {
		super(exclusiveAccess);
		skipNonEmpty = skip;
	}

	@Override
	public void execute() {
	}

	@Override
	public int prepare(ContentEntry entry, String devId, String path, BackgroundTask.TaskCallback callback) {

		// Stays 0 unless a failure is reported to an active callback, in which case it holds
		// whatever onStatus returned.
		int resultCode = 0;

		if ((null != callback) && isEnabled())
			callback.onMessage(devId, path);

		if (null != devId) {
			RemoteDevice device = RemoteDeviceCache.getInstance().getDeviceObject(devId);
			try {
				if (null != device) {
					RemoteFile file = device.getEntry (path);
					if (null != file) {
						boolean isdir = file.isDirectory();
						// The cast is reached only when isdir is true, because && stops at the
						// earlier test; a non-empty directory ends the callback and returns 0
						// early.
						if (skipNonEmpty && isdir && !((RemoteDirectory)file).listFiles().isEmpty()) {
							if ((callback != null) && isEnabled())
								callback.onEnd();
							return 0;
						}
						// Stop playback if the item about to be deleted is playing
						String playingTargetId = MusicListPlayer.getInstance().getCurrentPath();
						String playingTargetUri = MusicListPlayer.getInstance().getCurrentUri();
						// Playback is aborted only when both the current device id and the current
						// uri equal this exact entry.
						if (null != playingTargetId && 0 == playingTargetId.compareTo(devId)
								&& null != playingTargetUri && 0 == playingTargetUri.compareTo(path)) {
							MusicListPlayer.getInstance().abort();
						}
						file.delete();
						// isdir was captured before the delete, and it picks which storage
						// notification runs.
						if (isdir)
							storage.onDirectoryDeleted((RemoteDirectory)file);
						else
							storage.onFileDeleted(file);
					}
				} else {
					Logger.logWarning("NcbDeleteProcessor", "RemoteDevice not found");
					// The wake lock is released while the callback handles the status, and a dim
					// wake lock is taken again afterwards. Each reported failure below repeats
					// this pattern.
					if (callback != null && isActive()) {
						OperationTracker.getInstance().releaseWakeLock();
						resultCode = callback.onStatus(devId, path, -11);
						OperationTracker.getInstance().acquireDimWakeLock();
					}
				}
			} catch (FileNotFoundException fe) {
				Logger.logException(fe);
				if (callback != null && isActive()) {
					OperationTracker.getInstance().releaseWakeLock();
					resultCode = callback.onStatus(devId, path, errorCode(fe, false));
					OperationTracker.getInstance().acquireDimWakeLock();
				}
			} catch (TelepathyException2 te) {
				Logger.logException(te);
				if (callback != null && isActive()) {
					OperationTracker.getInstance().releaseWakeLock();
					resultCode = callback.onStatus(devId, path, errorCode(te, false));
					OperationTracker.getInstance().acquireDimWakeLock();
				}
			} catch (IllegalStateException ise) {
				Logger.logException(ise);
				if (callback != null && isActive()) {
					OperationTracker.getInstance().releaseWakeLock();
					resultCode = callback.onStatus(devId, path, errorCode(ise, false));
					OperationTracker.getInstance().acquireDimWakeLock();
				}
			}
		} else {
			File file = new File(path);
			if (file.isDirectory()) {
				// Stop local playback of anything inside the directory
				String playingTarget = LocalMusicListPlayer.getInstance().getCurrentPath();
				// Appending the separator matches only entries inside the directory: for path
				// /music/a, /music/a/song.mp3 matches but /music/ab.mp3 does not.
				if (playingTarget != null && playingTarget.startsWith(path+File.separator)) {
					LocalMusicListPlayer.getInstance().abort();
				}
				// An unreadable folder (listFiles null) counts as non-empty and is kept.
				File[] children = file.listFiles();
				if (skipNonEmpty && (children == null || children.length > 0)) {
					if ((callback != null) && isEnabled())
						callback.onEnd();
					return 0;
				}
				// If the recursive delete fails, status -30 is reported. Media records are cleared
				// only after a delete that succeeds.
				if (!FileSystemUtil.deleteRecursively(file)) {
					if (callback != null && isActive()) {
						OperationTracker.getInstance().releaseWakeLock();
						resultCode = callback.onStatus(devId, path, -30);
						OperationTracker.getInstance().acquireDimWakeLock();
					}
				} else {
					deleteMediaUnder(path);
				}
			} else {
				String playingTarget = LocalMusicListPlayer.getInstance().getCurrentPath();
				// For a plain file, local playback stops only on an exact path match.
				if (playingTarget != null && playingTarget.compareTo(path) == 0) {
					LocalMusicListPlayer.getInstance().abort();
				}
				if (!file.delete()) {
					if (callback != null && isActive()) {
						OperationTracker.getInstance().releaseWakeLock();
						resultCode = callback.onStatus(devId, path, -30);
						OperationTracker.getInstance().acquireDimWakeLock();
					}
				} else {
					deleteMediaEntry(path);
					// Let the media scanner notice the removed file
					Uri uri = Uri.fromFile(file);
					Intent updateIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,uri);
					context.sendBroadcast(updateIntent);
				}
			}
		}

		// onEnd runs on every path that reaches here, including after reported failures. The two
		// early skip returns call it themselves before returning.
		if ((callback != null) && isEnabled()) {
			callback.onEnd();
		}
		return resultCode;
	}

}
