/*
 * Fills one list row from the media repository. run is meant for a worker thread: it queries the
 * first record matching the device id and then posts UI updates to the handler. Each UI step first
 * checks that the thumbnail view's tag still equals the tag captured at construction, so a
 * recycled row never shows another item's data. The image comes from one of three paths: an icon
 * when there is no record or thumbnails are off or unsupported, a local thumbnail cropped to the
 * view size, or a server download whose callback crops the result or falls back to an icon. The
 * thumbnail and fallbackIconRes fields carry the outcome from the worker to setImageWithAnimation.
 */
package com.ralverio.nasneaccess.folder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.image.ImageLoader;
import com.ralverio.nasneaccess.common.image.ThumbnailLoader;
import com.ralverio.nasneaccess.common.ui.UiUtility;
import com.ralverio.nasneaccess.content.ContentQuery;
import com.ralverio.nasneaccess.content.FileRecord;
import com.ralverio.nasneaccess.content.MediaRepository;
import com.ralverio.nasneaccess.content.PhotoItem;
import com.ralverio.nasneaccess.content.TrackItem;

import java.util.Calendar;

public class ThumbnailLoadTask implements Runnable {
	/**
	 * Views of one row, held so the task can update them without looking them up again.
	 */
	public static class ViewHolder {
		public TextView titleView = null;
		public TextView subtitleView = null;
		public ImageView newBadge = null;
		public ImageView loadingView = null;
		public ImageView placeholderView = null;
		public ImageView thumbnailView = null;
	};

	/**
	 * Marks that no fallback icon has been chosen yet.
	 */
	private final int NO_ICON = -1;

	private Context context = null;
	private Handler handler = null;
	private ViewHolder holder = null;
	/**
	 * String form of the thumbnail view's tag at construction time; comparing it with the current
	 * tag tells whether the row was reused.
	 */
	private String itemTag = null;
	private int deviceId = -1;
	private boolean showThumbnail = false;

	private Bitmap thumbnail = null;
	private int fallbackIconRes = NO_ICON;
	private FileRecord content = null;

	/**
	 * The thumbnail view must already carry a non-null tag, because its string form is taken here.
	 */
	public ThumbnailLoadTask(Context context, Handler handler, ViewHolder holder, int deviceId, boolean showThumbnail) {
		this.context = context;
		this.handler = handler;
		this.holder = holder;
		this.itemTag = holder.thumbnailView.getTag().toString();
		this.deviceId = deviceId;
		this.showThumbnail = showThumbnail;
	}

	/**
	 * Shows the loaded thumbnail or the fallback icon if the view still
	 * belongs to this item; otherwise recycles the loaded bitmap.  Must run
	 * on the handler's thread.
	 * 
	 * @param animation animation for the thumbnail, or null for none.
	 */
	private void setImageWithAnimation(Animation animation) {
		if (itemTag.equals(holder.thumbnailView.getTag())) {
			if (thumbnail != null) {
				holder.loadingView.clearAnimation();
				holder.loadingView.setVisibility(View.INVISIBLE);
				if (animation != null)
					holder.thumbnailView.startAnimation(animation);
				holder.thumbnailView.setImageBitmap(thumbnail);
				holder.thumbnailView.setVisibility(View.VISIBLE);
			} else if (fallbackIconRes != NO_ICON) {
				holder.thumbnailView.setImageResource(fallbackIconRes);
				holder.thumbnailView.setVisibility(View.VISIBLE);
				holder.loadingView.clearAnimation();
				holder.loadingView.setVisibility(View.INVISIBLE);
				holder.placeholderView.setImageResource(R.drawable.placeholder_music);
			}
		} else {
			// The view is already used for the next request.
			if (thumbnail != null)
				thumbnail.recycle();
		}
	}

	public void run() {
		// Asks for the first record whose sync id equals deviceId, with the columns the row
		// displays.
		ContentQuery query = new ContentQuery();
		query.addColumn(ContentQuery.COLUMN_NDTY_SYNC_ID);
		query.addColumn(ContentQuery.COLUMN_FILE_NAME);
		query.addColumn(ContentQuery.COLUMN_SIZE);
		query.addColumn(ContentQuery.COLUMN_MIME_TYPE);
		query.addColumn(ContentQuery.COLUMN_EXTENSION);
		query.addColumn(ContentQuery.COLUMN_UPDATED_DB_DATE);
		query.addColumn(ContentQuery.COLUMN_TP_DEVICE_ID);
		query.addColumn(ContentQuery.COLUMN_PATH);
		query.addColumn(ContentQuery.COLUMN_THUMBNAIL);
		query.addColumn(ContentQuery.COLUMN_MODIFIED_TIME);

		query.addNumberCondition(ContentQuery.COLUMN_NDTY_SYNC_ID, ContentQuery.OPT_EQUAL, deviceId);
		query.setLimit(1);
		content = MediaRepository.getInstance().queryFirst(query);
		// With no record, both text lines show the unknown-item text and the default music icon
		// appears without animation.
		if (content == null) {
			fallbackIconRes = R.drawable.music_default;
			final String title = context.getString(R.string.error_unknown);
			handler.post(new Runnable() {
				public void run() {
					if (itemTag.equals(holder.thumbnailView.getTag())) {
						holder.titleView.setText(title);
						holder.subtitleView.setText(title);
						setImageWithAnimation(null); // No animation
					}
				}
			});
		} else {
			final String title = content.getFileName();
			final String subtitle = UiUtility.formatFileSize(context, content.getSize());
			// Milliseconds since the record was updated in the database; the posted UI step
			// compares this with one day.
			long diff = Calendar.getInstance().getTimeInMillis() - content.getUpdatedDbDate();
			final long elapsed = diff;
			Drawable thumbnail = null;
			// With thumbnails on, only tracks that have a thumbnail and JPEG photos try a local
			// thumbnail, and any other record gets an icon from its MIME type and extension. The
			// exact class comparison sends subclasses of TrackItem or PhotoItem down the icon
			// path. With thumbnails off, the device icon is used.
			if (showThumbnail) {
				boolean showThumb = false;
				if (content.getClass() == TrackItem.class) {
					showThumb = ((TrackItem) content).hasThumbnail();
				} else if (content.getClass() == PhotoItem.class) {
					showThumb = ((PhotoItem) content).isJpeg();
				}
				if (!showThumb) {
					fallbackIconRes = UiUtility.getFileIconIdForName(content.getMimeType(), content.getExtension());
				} else {
					thumbnail = ThumbnailLoader.getThumbnailForContent(content);
				}
			} else {
				fallbackIconRes = R.drawable.ic_nasne_normal;
			}
			// A local thumbnail is cropped to the view's layout width and height here, on the
			// worker thread.
			if (thumbnail != null) {
				this.thumbnail = UiUtility.createCroppedThumbnail(context, ((BitmapDrawable) thumbnail).getBitmap(), holder.thumbnailView.getLayoutParams().width, holder.thumbnailView.getLayoutParams().height);
			} else if (fallbackIconRes == NO_ICON) {
				if (!itemTag.equals(holder.thumbnailView.getTag())) {
					// The view was just reused for some other content.
					return;
				}
				// The tag text is parsed as the thumbnail size to request, so it must be a decimal
				// integer string.
				int nasneThumnbnailSize = Integer.parseInt((String) holder.thumbnailView.getTag());
				ImageLoader.getInstance().loadFromServer(content, nasneThumnbnailSize, new ImageLoader.Callback() {
					public void onLoaded(Drawable drawable) {
						// Wait until the thumbnail loader is ready.
						while (!ThumbnailLoader.isPhotoDownloaderIdle()) {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								Logger.logException(e);
								break;
							}
						}
						// Leaves the row untouched if the interrupt flag is set; reading the flag
						// here also clears it.
						if (Thread.interrupted()) {
							return;
						}
						if (itemTag.equals(holder.thumbnailView.getTag())) {
							// A downloaded image is cropped the same way as a local one; a failed
							// download falls back to an icon chosen from the MIME type and
							// extension.
							if (drawable != null) {
								ThumbnailLoadTask.this.thumbnail = UiUtility.createCroppedThumbnail(context, ((BitmapDrawable) drawable).getBitmap(), holder.thumbnailView.getLayoutParams().width, holder.thumbnailView.getLayoutParams().height);
							} else {
								String mime = content.getMimeType();
								fallbackIconRes = UiUtility.getFileIconIdForName(mime, content.getExtension());
							}
							// Unlike the other posts, this one shows the image with an animation.
							handler.post(new Runnable() {
								public void run() {
									Animation animation = AnimationUtils.loadAnimation(context, R.anim.histview_item_icon);
									setImageWithAnimation(animation);
								}
							});
						}
					}
				});
			}
			// Skipped when the worker was interrupted, and this read clears the flag. The posted
			// step sets the texts and badge only for a row still showing this item, but it always
			// calls setImageWithAnimation, which makes its own tag check and recycles the bitmap
			// for a reused row. While a server download is pending, the thumbnail and fallback
			// icon are both unset, so the image is left as it is.
			if (!Thread.interrupted()) {
				handler.post(new Runnable() {
					public void run() {
						if (itemTag.equals(holder.thumbnailView.getTag())) {
							holder.titleView.setText(title);
							holder.subtitleView.setText(subtitle);
							int titlePadding = 0;
							// Items updated within the last day get the "new" badge.
							if (elapsed < 86400000L) {
								holder.newBadge.setVisibility(View.VISIBLE);
								titlePadding = context.getResources().getDimensionPixelSize(R.dimen.homelist_item_padding);
							}
							// Right padding makes room for the badge when it is shown and is 0
							// otherwise.
							holder.titleView.setPadding(0, 0, titlePadding, 0);
						}
						setImageWithAnimation(null); // No animation
					}
				});
			}
		}
	}
}
