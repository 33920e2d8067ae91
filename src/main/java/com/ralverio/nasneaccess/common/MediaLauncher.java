/*
 * Finds a local file's content URI on a worker thread, waits for it, then acts on it by operation
 * code: viewing, a share chooser, or a share to one of two services. Dialogs and shares run in
 * runnables posted to the given Handler. These read the shared mediaUri field when they run, not
 * when posted. Codes 2, 4 and 6 also end the status-bar file operation once their path is done.
 */
package com.ralverio.nasneaccess.common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.ui.BaseDialog;
import com.ralverio.nasneaccess.common.ui.DialogFactory;
import com.ralverio.nasneaccess.common.ui.DialogManager;

/**
 * Resolves the content URI of a local media file and performs the requested action on it.
 */
public class MediaLauncher {
	private Context context = null;
	/**
	 * Written on the worker thread by resolveUri or resolveMediaUri; read after performAction's
	 * wait and by the posted runnables.
	 */
	private Uri mediaUri;

	public MediaLauncher (Context context) {
		this.context = context;
	}
	
	/**
	 * Looks up the content URI of a file in the media store.
	 */
	private Uri queryContentUri(Context context, 
			String path, Uri baseUri, 
			String queryColumn, String selectionColumn) {
		Uri uri = null;

		// query media store database for file

		ContentResolver resolver = context.getContentResolver();
		String[] projection = { queryColumn };
		// The path goes in as a bound argument and must equal the data column exactly.
		String selection = selectionColumn + "=? ";
		String[] selectionArgs = new String[1];
		selectionArgs[0] = path;

		Cursor cursor = resolver.query(baseUri, projection, selection,
				selectionArgs, null);
		if (null != cursor) {
			if (cursor.moveToFirst()) {
				// return URI of file
				int index = cursor.getColumnIndex(queryColumn);
				// The row ID is appended to baseUri; ID 42 under the images URI gives that URI
				// plus "/42".
				int column = cursor.getInt(index);
				uri= Uri.withAppendedPath(baseUri, "" + column);
			}
			cursor.close();
		}
		
		return uri;
	}

	/**
	 * Shows alert dialog
	 * @param handler		Handler to post to.
	 * @param messageId		Message text ID.
	 * @param operation		Local Contents operation code.
	 */
	private void showAlertDialog(final Handler handler, final int messageId, final int operation) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				BaseDialog baseDialog = DialogFactory.createButtonDialog(context, 1, messageId,
						new DialogFactory.ButtonInfo(R.string.btn_close, 0, false, new BaseDialog.DismissListener(){
							@Override
							public void onDismiss(BaseDialog dialog) {
								// Only codes 2, 4 and 6 end the status-bar operation on dismiss,
								// but every dismiss notifies DialogManager.
								switch (operation) {
									case 2:
									case 4:
									case 6:
										StatusbarManager.getInstance().finishFileOperation();
										break;
									default:
										break;
								}
								DialogManager.getInstance().onStop(context);
							}
						}));
				DialogManager.getInstance().tryShow(baseDialog, context);					
			}
		});
	}
	
	/**
	 * Show alert dialog of each error cases
	 * @param handler		Handler to post to.
	 * @param operation		Local Contents operation code.
	 * @param messageId		Message Id.
	 * @param mimeType		Current file Mimetype.
	 */
	private void checkAndRetry(final Handler handler, final int operation, final int messageId, final String mimeType){
		handler.post(new Runnable() {
			@Override
			public void run() {
				// A result of 1 shows the alert; any other result finishes the status-bar
				// operation only for code 4.
				if( 1 == ActionDispatcher.getInstance().shareToTwitter(context, mediaUri, mimeType)){
					showAlertDialog(handler, messageId, operation);
				} else {
					if(operation == 4){
						StatusbarManager.getInstance().finishFileOperation();
					}
				}
			}});
	}
	
	private void showErrorAlert(final Handler handler, final int operation, final String mimeType){
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Code 3 gets the same chooser but leaves the status-bar operation running.
				if(operation == 2){
					StatusbarManager.getInstance().finishFileOperation();
				}
				ActionDispatcher.getInstance().shareStreamChooser(context, mediaUri, mimeType, context.getString(R.string.msg_no_app_for_file));
			}
		});
	}
	
	private void resolveUri(final Handler handler, final String path, final String mimeType){
		// Text files before Android N get a file URI built from the path; all other files go
		// through the media store.
		if(mimeType != null && mimeType.contains("text") && Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
			mediaUri = Uri.parse("file://" + path);
		}
		else {
			resolveMediaUri(path, mimeType);
		}
	}
	
	private void resolveMediaUri(final String path, final String mimeType) {
		// Cleared first, so a null MIME type leaves it null and performAction shows the alert.
		mediaUri = null;
		if(mimeType != null){
			String[] supportedMimeTypes = {"image", "video", "audio"};
			Uri baseUri = null;
			// The checks use contains, in order: "video/mp4" picks the video URI, and a type with
			// none of the three words uses the external files URI.
			if (mimeType.contains(supportedMimeTypes[0])) {
				baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			}
			else if (mimeType.contains(supportedMimeTypes[1])) {
				baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			}
			else if (mimeType.contains(supportedMimeTypes[2])) {
				baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			}
			else {
				baseUri = MediaStore.Files.getContentUri("external");
			}
			mediaUri = queryContentUri(context, path, baseUri,
					MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA);
		}
	}
	
	private void checkAndRetryWrite(final Handler handler, final int operation, final int messageId, final String mimeType){
		handler.post(new Runnable() {
			@Override
			public void run() {
				if( 1 == ActionDispatcher.getInstance().shareToFacebook(context, mediaUri, mimeType)){
					showAlertDialog(handler, messageId, operation);
				} else {
					if(operation == 6){
						StatusbarManager.getInstance().finishFileOperation();
					}
				}
			}});
	}
	
	public int performAction(final Handler handler, final String path, final int operation, final int messageId){
		int reply = 0;
		final Object lock = new Object();
		// A one-element array lets the anonymous thread set a flag that this method can see after
		// the wait.
		final boolean[] resolved = { false };
		final String mimeType = FileSystemUtil.getMimeType(path);
		new Thread(new Runnable() {
			@Override
			public void run() {
				resolveUri(handler, path, mimeType);
				synchronized (lock) {
					resolved[0] = true;
					lock.notifyAll();
				}
			}
		}).start();
		synchronized (lock) {
			try {
				// wait until the URI has been resolved
				while (!resolved[0]) {
					lock.wait();
				}
			} catch (InterruptedException e) {
				Logger.logException( e );
			}
		}
		if (mediaUri != null) {
			switch (operation) {
				case 1:
					// Only code 1 sets the return value; other codes return 0.
					reply = ActionDispatcher.getInstance().viewUriWithType(context, mediaUri, mimeType);
					break;
				case 2:
				case 3:
					showErrorAlert(handler, operation, mimeType);
					break;
				case 4:
				case 5:
					checkAndRetry(handler, operation, messageId, mimeType);
					break;
				case 6:
				case 7:
					checkAndRetryWrite(handler, operation, messageId, mimeType);
					break;
				default:
					break;
			}
		}
		else {
			// A missing URI shows the alert for every code, unknown codes too.
			showAlertDialog(handler, messageId, operation);
		}
		return reply;
	}
}
