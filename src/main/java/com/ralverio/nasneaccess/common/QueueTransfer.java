/*
 * Expands a set of sources into a queue of TaskItems on its BackgroundTask: folder-creation items
 * run by one FolderCheckTask and file items run by one shared TransferTask. Sources come either as
 * ContentEntry objects or as ids resolved through sendRequest and RemoteDeviceCache. The target is
 * either a ContentEntry (local or remote) or a device name plus a base path. Directories are
 * walked depth first, each folder queued before its contents, with item paths kept relative to the
 * source's parent so the top folder name is reproduced under the target. While queuing, attempts
 * is raised to the largest number of path pieces seen.
 */
package com.ralverio.nasneaccess.common;

import com.ralverio.nasneaccess.content.FileRecord;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDirectory;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteFile;

import java.io.File;
import java.io.FileNotFoundException;

public class QueueTransfer extends BackgroundTask {
	/**
	 * Each constructor sets exactly one of sources and entryIds; executeTask uses entryIds only
	 * when sources is null.
	 */
	private ContentEntry[] sources = null;
	private int[] entryIds = null;
	/**
	 * Set by the ContentEntry-target constructors; when null, queueItem and queueFolder build
	 * their targets from baseName and basePath instead.
	 */
	private ContentEntry destination = null;
	private String baseName = null;
	private String basePath = null;
	/**
	 * One TransferTask, with its callbacks enabled, is shared by every queued file item; an
	 * existing target is reported and overwritten only when the answer to that report asks for it.
	 */
	private TransferTask transferTask = new TransferTask(true);
	/**
	 * Created by queueEntry before its first queueFolder call, and queueFolder is reached only
	 * through queueEntry, so it is never null when a folder item is queued.
	 */
	private FolderCheckTask scanWorker = null;

	public QueueTransfer(int[] source, ContentEntry target, TaskCallback callback) {
		super();
		entryIds = source;
		destination = target;
		this.callback = callback;
		Logger.logObject(entryIds);
		Logger.logObject(target);
	}

	public QueueTransfer(int[] source, String name, String path, TaskCallback callback) {
		super();
		entryIds = source;
		baseName = name;
		basePath = path;
		this.callback = callback;
		Logger.logObject(entryIds);
		Logger.logObject(name);
		Logger.logObject(path);
	}

	public QueueTransfer(ContentEntry[] source, ContentEntry target, TaskCallback callback) {
		super();
		sources = source;
		destination = target;
		this.callback = callback;
		Logger.logObject(sources);
		Logger.logObject(target);
	}

	public QueueTransfer(ContentEntry[] source, String name, String path, TaskCallback callback) {
		super();
		sources = source;
		baseName = name;
		basePath = path;
		this.callback = callback;
		Logger.logObject(sources);
		Logger.logObject(name);
		Logger.logObject(path);
	}

	/**
	 * base is the offset in each full path where the relative part starts; the same offset is
	 * passed down unchanged at every depth, so deeper items keep all their intermediate folder
	 * names.
	 */
	private void queueRemoteTree(int base, RemoteDirectory target) throws FileNotFoundException, TelepathyException2 {
		RemoteFile[] subEntries = target.listFiles().toArray(new RemoteFile[0]);
		for (RemoteFile subName : subEntries) {
			String itemPath = subName.getPath().substring(base);
			if (subName.isDirectory() == true) {
				// queue folder creations
				queueFolder(itemPath);

				// recurse again until terminal directories are reached
				queueRemoteTree(base, (RemoteDirectory) subName);
			} else {
				// queue item transfer
				queueItem(new ContentEntry(subName.getDevice(), subName), itemPath);
			}
		}
	}

	private void queueLocalTree(int base, File target) {
		// listFiles returns null for unreadable directories, whose contents are then skipped.
		File[] subEntries = target.listFiles();
		if (subEntries == null) {
			return;
		}
		for (File subName : subEntries) {
			String itemPath = subName.getAbsolutePath().substring(base);
			if (subName.isDirectory() == true) {
				// queue folder creations
				queueFolder(itemPath);

				// recurse again until terminal directories are reached
				queueLocalTree(base, subName);
			} else {
				// queue item transfer
				queueItem(new ContentEntry(subName), itemPath);
			}
		}
	}

	private void queueEntry(ContentEntry source) throws FileNotFoundException, TelepathyException2 {
		Logger.logFlag(source.isDirectory());

		// create the folder task once
		if (scanWorker == null) {
			scanWorker = new FolderCheckTask(false);
			scanWorker.deactivate();
		}

		// queue creation of the top folder
		int offset = source.getPath().lastIndexOf(File.separator) + 1;
		// A source path "/a/b/Photos" gives offset 5 (one past the last separator), so the top
		// folder is queued as "Photos" and a child "/a/b/Photos/x.jpg" later becomes
		// "Photos/x.jpg".
		queueFolder(source.getPath().substring(offset));

		if (source.isRemote() == true) {
			// recurse transfer on remote folder
			queueRemoteTree(offset, (RemoteDirectory) source.getRemoteNode());
		} else {
			// recurse transfer on local folder
			queueLocalTree(offset, source.getFile());
		}
	}

	/**
	 * Queues one file transfer into target/path, handing over the device key for a remote
	 * destination, null for a local one, or baseName when no destination entry was given; a remote
	 * destination whose device is null queues nothing.
	 */
	private void queueItem(ContentEntry source, String path) {
		String[] path2;
		String filePath = "";
		if (destination != null) {
			if (destination.isRemote() == true) {
				// remote queued transfer
				RemoteDevice target = destination.getRemoteItem();
				if (target != null) {
					filePath = destination.getPath();
					addItem(new TaskItem(source, target.getDeviceKey(),
							destination.getPath() + File.separator + path, transferTask));
				}
			} else {
				// local queued transfer
				filePath = destination.getFile().getAbsolutePath();
				addItem(new TaskItem(source, null, destination.getFile().getAbsolutePath() + File.separator + path,
						transferTask));
			}
		} else {
			filePath = basePath;
			addItem(new TaskItem(source, baseName, basePath + File.separator + path, transferTask));
		}
		// Only the destination root is split here, not the item path: for "/sdcard/Movies" split
		// on "/" the pieces are "", "sdcard" and "Movies", so attempts becomes at least 3. When
		// nothing was queued, filePath stays "" and the split gives one piece.
		path2 = filePath.split(File.separator);
		if (attempts < path2.length) {
			attempts = path2.length;
		}
	}

	/**
	 * Queues creation of target/path with a null source, choosing the target the same way
	 * queueItem does; here the full folder path, item part included, is what gets split for
	 * attempts.
	 */
	private void queueFolder(String path) {
		String[] path2;
		String filePath = "";
		if (destination != null) {
			if (destination.isRemote() == true) {
				// remote queued folder creation
				RemoteDevice target = destination.getRemoteItem();
				if (target != null) {
					filePath = destination.getPath() + File.separator + path;
					addItem(new TaskItem(null, target.getDeviceKey(), filePath, scanWorker));
				}
			} else {
				// local queued folder creation
				filePath = destination.getFile().getAbsolutePath() + File.separator + path;
				addItem(new TaskItem(null, null, filePath, scanWorker));
			}
		} else {
			// queued folder creation under the base path
			filePath = basePath + File.separator + path;
			addItem(new TaskItem(null, baseName, filePath, scanWorker));
		}
		path2 = filePath.split(File.separator);
		if (attempts < path2.length) {
			attempts = path2.length;
		}
	}

	/**
	 * Queues one entry by its own name directly under the target, without descending into it.
	 */
	private void queueFileList(ContentEntry source) {
		Logger.logFlag(!source.isDirectory());
		queueItem(source, source.getName());
	}

	/**
	 * Queues the sources in order, checking cancelled under this object's lock before each one, so
	 * a cancel stops queuing between entries while items already added stay queued.
	 */
	@Override
	protected void executeTask() throws ContentOperationException, FileNotFoundException, TelepathyException2 {
		if (sources != null) {
			// queue all files directly from list
			for (int i = 0; i < sources.length; i++) {
				synchronized (this) {
					if (cancelled == true) {
						break;
					}
				}
				// Directories are expanded recursively; plain files go straight under the target
				// by name.
				if (sources[i].isDirectory() == true) {
					queueEntry(sources[i]);
				} else {
					queueFileList(sources[i]);
				}
			}
		} else {
			// queue all entries looked up by id
			for (int i = 0; i < entryIds.length; i++) {
				synchronized (this) {
					if (cancelled == true) {
						break;
					}
				}
				// An id with no record, or whose device is absent from RemoteDeviceCache, ends the
				// whole run with ContentOperationException, while a path not found on the device
				// is skipped. Entries found by id go through queueFileList without the directory
				// check used for ContentEntry sources.
				FileRecord sourceEntry = sendRequest(entryIds[i]);
				if (sourceEntry != null) {
					RemoteDevice sourceRemote = RemoteDeviceCache.getInstance()
							.getDeviceObject(sourceEntry.getDeviceId());
					if (sourceRemote != null) {
						RemoteFile source = sourceRemote.getEntry(sourceEntry.getFullPath());
						if (source != null) {
							queueFileList(new ContentEntry(sourceRemote, source));
						}
					} else {
						throw new ContentOperationException();
					}
				} else {
					throw new ContentOperationException();
				}
			}
		}
	}

	/**
	 * True only when the item's exact runtime class is TransferTask, so FolderCheckTask items, and
	 * any subclass of TransferTask, answer false.
	 */
	@Override
	protected boolean checkItem(MediaOperation item) {
		if (item.getClass() == TransferTask.class) {
			return true;
		}
		return false;
	}
}
