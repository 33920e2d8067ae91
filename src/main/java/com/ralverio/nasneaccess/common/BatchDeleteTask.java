/*
 * Builds delete work items for a background task from one of three sources set by the constructor:
 * an array of content entries, an array of record indices resolved through sendRequest, or a
 * single path and file name. executeTask turns that source into TaskItems that all share one
 * DeleteProcessor and queues them with addItem, and checkItem limits the task to that processor
 * type.
 */
package com.ralverio.nasneaccess.common;

import com.ralverio.nasneaccess.content.FileRecord;

public class BatchDeleteTask extends BackgroundTask {

	private ContentEntry[] entries = null;
	private int[] indices = null;
	private String path = null;
	private String fileName = null;
    /**
     * One processor serves every queued item, and its false second argument means non-empty
     * directories are deleted rather than skipped.
     */
    private DeleteProcessor deleter = new DeleteProcessor (true, false);

    public BatchDeleteTask(String targetPath, String targetFileName, TaskCallback taskCallback) {
		super();
		
		path = targetPath;
		fileName = targetFileName;
    	callback = taskCallback;
    	
    	Logger.logObject (targetFileName);
    }

	public BatchDeleteTask(int[] targetIndices,	TaskCallback taskCallback) {
		super();
		
		indices = targetIndices;
    	callback = taskCallback;

		Logger.logObject (targetIndices);
	}

	public BatchDeleteTask(ContentEntry[] contentEntries, TaskCallback taskCallback) {
		super();
		
		entries = contentEntries;
    	callback = taskCallback;

		Logger.logObject (contentEntries);
	}

	@Override
	protected void executeTask() throws ContentOperationException {
		// The sources are tried in the order entries, indices, single path, and the single-path
		// branch runs when both arrays are null.
		if (entries != null) {
			for (int i = 0; i < entries.length; ++i) {
				// Cancellation is checked under the task's lock before each item, and items
				// already queued stay queued.
				synchronized (this) {
					if (cancelled)
						return;
				}
				if (entries[i].isRemote()) {
					TaskItem newItem = new TaskItem(null, entries[i].getRemoteItem().getDeviceKey(), entries[i].getRemoteNode().getPath(), deleter);
					addItem(newItem);
				} else {
					TaskItem newItem = new TaskItem(null, null, entries[i].getFile().getAbsolutePath(), deleter);
				addItem(newItem);
				}
			}
		} else if (indices != null) {
			for (int i = 0; i < indices.length; ++i) {
				synchronized (this) {
					if (cancelled)
						return;
				}
				FileRecord record = sendRequest (indices[i]);
				if (record == null) {
					// A missing record ends the whole batch with an exception, after any earlier
					// indices were already queued.
					throw new ContentOperationException();
				} else {
					TaskItem newItem = new TaskItem(null, record.getDeviceId(), record.getFullPath(), deleter);
					addItem(newItem);
				}
			}
		} else {
			TaskItem newItem = new TaskItem(null, path, fileName, deleter);
			addItem(newItem);
		}
	}

	@Override
	protected boolean checkItem(MediaOperation item) {
		// The class is compared exactly, so a subclass of DeleteProcessor is rejected.
		return (item.getClass() == DeleteProcessor.class);
	}

}
