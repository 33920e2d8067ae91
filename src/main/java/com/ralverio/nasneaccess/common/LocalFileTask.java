package com.ralverio.nasneaccess.common;

import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice;

import java.io.FileNotFoundException;

/**
 * Renames a local or remote content entry in the background.
 */
public class LocalFileTask extends BackgroundTask {
	private ContentEntry source = null;
	private String targetPath = null;
	private LocalFileOperation fileOperation = null;
	
	/**
	 * Creates the rename task.
	 * 
	 *@param		content		content to rename
	 *@param		dir			new path
	 *@param		callback	task callback
	 */
	public LocalFileTask(final ContentEntry content, final String dir, final TaskCallback callback) {
		source = content;
		targetPath = dir;
		fileOperation = new LocalFileOperation(true);
		this.callback = callback;
		Logger.logObject(content);
		Logger.logObject(dir);
		// A null dir throws NullPointerException here.
		Logger.logFlag(!dir.isEmpty());
	}
	
	/**
	 * {@inheritDoc}
	 *
	 *@see		BackgroundTask#executeTask
	 */
	@Override
	protected void executeTask() throws FileNotFoundException, TelepathyException2 {
		String sourceDir = null;
		ContentEntry entry = source;
		if (source.isRemote()) {
			sourceDir = source.getRemoteItem().getDeviceKey();
			RemoteDevice remoteDevice = RemoteDeviceCache.getInstance().getDeviceObject(sourceDir);
			// Remote entries are fetched again from the cached device object, so the operation
			// works on current state instead of the copy captured at construction.
			entry = new ContentEntry(remoteDevice, remoteDevice.getEntry(source.getPath()));
		}
		
		addItem(new TaskItem(entry, sourceDir, targetPath, fileOperation));
	}
	
	/**
	 * {@inheritDoc}
	 *
	 *@see		BackgroundTask#checkItem
	 */
	@Override
	protected boolean checkItem(final MediaOperation operation) {
		// Only exact LocalFileOperation instances match; subclasses do not.
		return (operation.getClass() == LocalFileOperation.class);
	}
}
