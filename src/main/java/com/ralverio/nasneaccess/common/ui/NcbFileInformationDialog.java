/*
 * Fills the file information dialog in two steps: a background thread resolves the entry and
 * builds every text, then a runnable posted through the Handler inflates the layout and sets the
 * views. When the dialog was built from an item id, folderInfo is resolved from the media
 * repository and the cached remote device; a given entry skips that lookup. Only final strings and
 * the icon id cross to the posted runnable, so the views are touched on one thread alone. Any
 * failed lookup returns early, which leaves the buttons disabled.
 */
package com.ralverio.nasneaccess.common.ui;

import android.content.Context;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.ContentEntry;
import com.ralverio.nasneaccess.common.FileSystemUtil;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.content.ContentQuery;
import com.ralverio.nasneaccess.content.FileRecord;
import com.ralverio.nasneaccess.content.MediaRepository;
import com.draratro.dali.codec.PathUtils;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Calendar;

/**
 * Info dialog for one file, given as an entry or as a media item id. It shows the file's name,
 * location, size and modified time; rename, copy, move and delete work as in the folder dialog
 * and stay disabled until the details have been filled in.
 */
public class NcbFileInformationDialog extends FileInfoDialog {

	public NcbFileInformationDialog(Context context, long itemId, DoneListener listener) {
		super(context, itemId, listener);
	}

	public NcbFileInformationDialog(Context context, ContentEntry fileInfo, DoneListener listener) {
		super(context, fileInfo, true, listener);
	}

	@Override
	protected void setupViews() {
		// The item lookup and the device calls run on a worker thread; the Handler captures the
		// calling thread so the views are filled on it.
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A mime type from the media record is kept; for an entry given directly it stays
				// null and is later guessed from the path.
				String mimeType = null;
				if (folderInfo == null) {
					// Only the first match of the item id is used.
					ContentQuery condition = new ContentQuery();
					condition.addNumberCondition(ContentQuery.COLUMN_NDTY_SYNC_ID, ContentQuery.OPT_EQUAL, itemId);
					condition.setLimit(1);
					FileRecord item = MediaRepository.getInstance().queryFirst(condition);
					// Without an item or its remote node the buttons stay disabled.
					if (item == null) {
						return;
					}
					mimeType = item.getMimeType();
					// Any of these three failures is only logged and leaves folderInfo null, so
					// the check below ends the thread without posting.
					try {
						RemoteDevice device = RemoteDeviceCache.getInstance().getDeviceObject(item.getDeviceId());
						RemoteFile remoteNode = device.getEntry(item.getFullPath());
						folderInfo = new ContentEntry(device, remoteNode);
					} catch (FileNotFoundException e) {
						Logger.logException(e);
					} catch (TelepathyException2 e) {
						Logger.logException(e);
					} catch (IllegalStateException e) {
						Logger.logException(e);
					}
					if (folderInfo == null) {
						return;
					}
				}

				final String name = folderInfo.getName();
				if (mimeType == null) {
					mimeType = FileSystemUtil.getMimeType(folderInfo.getPath());
				}
				// The icon is chosen from the mime type together with the file name.
				final int iconId = UiUtility.getFileIconIdForName(mimeType, name);

				String location;
				long updateDate;
				if (folderInfo.isRemote()) {
					// For remote files the location text is the device's friendly name, a blank
					// line, the location label and the share path of the parent folder; an empty
					// parent path is shown as the separator.
					String deviceKey = folderInfo.getRemoteItem().getDeviceKey();
					String pathName = UiUtility.expandSharePath(deviceKey,
							PathUtils.getParentPath(folderInfo.getRemoteNode().getPath()));
					if (pathName.isEmpty()) {
						pathName = File.separator;
					}
					location = folderInfo.getRemoteItem().getFriendlyName() + "\n"
							+ "\n"
							+ context.getString(R.string.STR_FOLDER_LOCATION_ID) + "\n"
							+ pathName;
					updateDate = folderInfo.getRemoteNode().getLastModified();
				} else {
					// Local files show the location label and the parent directory;
					// java.io.File.lastModified gives 0 for a file that no longer exists.
					location = context.getString(R.string.STR_FOLDER_LOCATION_ID) + "\n"
							+ folderInfo.getFile().getParent();
					updateDate = folderInfo.getFile().lastModified();
				}

				// The modified time is formatted with the user's date and time formats from
				// DateFormat, joined by one space.
				Calendar date = Calendar.getInstance();
				date.setTimeInMillis(updateDate);
				String content = DateFormat.getDateFormat(context).format(date.getTime()) + " "
						+ DateFormat.getTimeFormat(context).format(date.getTime());
				// Body layout: a blank line, the location block, a blank line, the formatted size,
				// then the STR_FOLDER_MODIFY_ID line with the date string as its format argument.
				final String bodyText = "\n" + location + "\n"
						+ "\n"
						+ UiUtility.formatFileSize(context, folderInfo.getSize()) + "\n"
						+ String.format(context.getString(R.string.STR_FOLDER_MODIFY_ID), content) + "\n";

				handler.post(new Runnable() {
					@Override
					public void run() {
						// The icon and text views below belong to view_file_info, so they can only
						// be found after it is inflated into the including container.
						RelativeLayout parent = (RelativeLayout) findViewById(R.id.including);
						LayoutInflater inflater = getLayoutInflater();
						inflater.inflate(R.layout.view_file_info, parent);

						((ImageView) findViewById(R.id.imgDeviceIcon)).setVisibility(
								folderInfo.isRemote() ? View.VISIBLE : View.GONE);
						((ImageView) findViewById(R.id.imgStorageIcon)).setVisibility(View.GONE);
						ImageView iconView = (ImageView) findViewById(R.id.imgItemIcon);
						iconView.setVisibility(View.VISIBLE);
						iconView.setImageResource(iconId);

						TextView label = (TextView) findViewById(R.id.txtName);
						label.requestFocus();
						label.setText(name);

						((TextView) findViewById(R.id.txtItemInfo)).setText(bodyText);

						// Enabling the buttons last means rename, copy, move and delete only ever
						// act on a filled-in folderInfo.
						setButtonsEnabled(true);
					}
				});
			}
		}).start();
	}
}
