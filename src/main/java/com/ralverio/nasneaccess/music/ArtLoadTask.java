/*
 * Fills a list header with the artwork and entry count of a group. It works on a background thread
 * and posts view changes to the main thread through the handler. run looks up one track whose sync
 * ID matches position; if there is none, it shows a default image and a no-info message. Otherwise
 * it counts matching audio entries for the track's album and builds a cropped thumbnail from
 * cached art, the default image, or an image loaded from the device. Every posted change first
 * checks that both views still carry the tags captured in the constructor, so a row rebound in the
 * meantime is left untouched.
 */
package com.ralverio.nasneaccess.music;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.common.image.ImageLoader;
import com.ralverio.nasneaccess.common.image.ThumbnailLoader;
import com.ralverio.nasneaccess.common.ui.UiUtility;
import com.ralverio.nasneaccess.content.ContentGroup;
import com.ralverio.nasneaccess.content.ContentQuery;
import com.ralverio.nasneaccess.content.MediaRepository;
import com.ralverio.nasneaccess.content.TrackItem;

/**
 * loads artwork and entry count for a list header
 */
public class ArtLoadTask implements Runnable {
	/**
	 * Views of one header row that the task writes to; the adapter fills it from its own row
	 * holder before submitting the task.
	 */
	public static class ThumbnailHolder {
		public TextView titleView;
		public ImageView imageView;
		public ImageView progressView;
	}
	
	/**
	 * Search key passed to the repository's column filter for the count query.
	 */
	private String searchKey;
	// android contexts
	private Context context;
	/**
	 * Handler for the main thread; every view update goes through it.
	 */
	private Handler handler;
	// data objects
	private ThumbnailHolder holder;
	/**
	 * Optional group whose filter narrows the count query; null skips that filter.
	 */
	private ContentGroup server;
	// state information
	private TrackItem track = null;
	/**
	 * Cropped art built by applyThumbnail; it stays null while art is still to come from the image
	 * loader, which is how run decides to start that load.
	 */
	private Bitmap thumbnail = null;
	/**
	 * Tag of the image view at construction time; it is compared with the live tag before each
	 * view update to detect that the row was rebound.
	 */
	private String imageTag;
	private String textTag;
	/**
	 * Value compared with the sync ID column to find the header's track; the adapter passes the
	 * entry's group type here.
	 */
	private int position;
	
	/**
	 * creates new instance
	 * @param context currently active context
	 * @param handler handler for main thread message queue
	 * @param holder holder for ImageView and TextView
	 * @param position value matched by the track query
	 * @param searchKey key passed to the column filter
	 * @param server content group applied as filter, may be null
	 */
	public ArtLoadTask(final Context context, final Handler handler,
			final ThumbnailHolder holder, final int position,
			final String searchKey, final ContentGroup server) {
		this.context = context;
		this.handler = handler;
		this.holder = holder;
		// Both views must carry a tag before the task is built, since toString is called on each
		// tag.
		imageTag = holder.imageView.getTag().toString();
		textTag = holder.titleView.getTag().toString();
		this.position = position;
		this.searchKey = searchKey;
		this.server = server;
	}
	
	/**
	 * creates a cropped thumbnail and stores it
	 * @param drawable base art work
	 */
	private void applyThumbnail(final Drawable drawable) {
		Bitmap root = null;
		
		// A null drawable selects the bundled default art; any other drawable must be a
		// BitmapDrawable for the cast below.
		if (drawable == null) {
			root = BitmapFactory.decodeResource(context.getResources(), R.drawable.music_thumb_default);
		} else {
			root = ((BitmapDrawable)drawable).getBitmap();
		}
		
		// Crops to the image view's layout-params width and height and stores the result in the
		// shared field rather than returning it.
		thumbnail = UiUtility.createCroppedThumbnail(context, root,
				holder.imageView.getLayoutParams().width, holder.imageView.getLayoutParams().height);
	}
	
	@Override
	public void run() {
		ContentQuery query = new ContentQuery();
		query.addColumn(ContentQuery.COLUMN_NDTY_SYNC_ID);
		query.addColumn(ContentQuery.COLUMN_ALBUM);
		query.addColumn(ContentQuery.COLUMN_MIME_TYPE);
		query.addColumn(ContentQuery.COLUMN_TP_DEVICE_ID);
		query.addColumn(ContentQuery.COLUMN_PATH);
		query.addColumn(ContentQuery.COLUMN_FILE_NAME);
		query.addColumn(ContentQuery.COLUMN_THUMBNAIL);
		query.addColumn(ContentQuery.COLUMN_MODIFIED_TIME);
		// Matches the track on sync ID; the limit of 1 keeps only the first row.
		query.addNumberCondition(ContentQuery.COLUMN_NDTY_SYNC_ID, ContentQuery.OPT_EQUAL, position);
		query.setLimit(1);
		
		track = (TrackItem)MediaRepository.getInstance().queryFirst(query);
		
		// With no track, only the default image and the no-info message are posted, and no count
		// is made.
		if (track == null) {
			handler.post(new Runnable() {
				/**
				 * applies a default image and message
				 */
				@Override
				public void run() {
					if (imageTag.equals(holder.imageView.getTag()) && textTag.equals(holder.titleView.getTag())) {
						holder.imageView.setImageResource(R.drawable.music_thumb_default);
						holder.progressView.clearAnimation();
						holder.progressView.setVisibility(View.GONE);
						holder.titleView.setText(context.getString(R.string.no_music_info));
					}
				}
			});
		} else {
			// A second query counts entries for the same album, narrowed by the optional group,
			// the audio media type and the search key; its single long result becomes the label
			// number.
			ContentQuery deviceQuery = new ContentQuery();
			deviceQuery.setAggregateType(1);
			deviceQuery.addColumn(ContentQuery.COLUMN_NDTY_SYNC_ID);
			deviceQuery.addInCondition(ContentQuery.COLUMN_ALBUM, new String[] { track.getAlbum() }, false);
			
			if (server != null) {
				server.applyFilter(deviceQuery);
			}
			
			deviceQuery.addMediaTypeFilter(ContentQuery.MEDIA_TYPE_AUDIO);
			MediaRepository.getInstance().addColumnFilter(deviceQuery, searchKey);
			
			deviceQuery.setLimit(1);
			
			long deviceCount = MediaRepository.getInstance().queryFirstLong(deviceQuery);
			// For example, a count of 12 is substituted into the entries format string.
			final String label = String.format(context.getString(R.string.music_x_entries), deviceCount);
			
			// Thumbnail source order: a track without art gets the default; cached art is used
			// when present; otherwise an offline device gives the default, while a reachable one
			// leaves thumbnail null.
			if (!track.hasThumbnail()) {
				applyThumbnail(null);
			} else {
				Drawable retrieveThumbnail = ThumbnailLoader.getThumbnailForItem(track);
				
				if (retrieveThumbnail != null) {
					applyThumbnail(retrieveThumbnail);
				} else {
					// a reachable device is asked through the image loader below
					boolean connected = (RemoteDeviceCache.getInstance().getStatusCode(track.getDeviceId()) != 0);
					
					if (!connected) {
						applyThumbnail(null);
					}
				}
			}
			
			// A null thumbnail here means a reachable device must supply the art; the load is
			// skipped if the row was rebound in the meantime.
			if (thumbnail == null) {
				if (!imageTag.equals(holder.imageView.getTag()) || !textTag.equals(holder.titleView.getTag())) {
					return;
				}
				
				// The image view's tag holds the row position as a decimal string, which is passed
				// to the loader as the index.
				int index = Integer.parseInt((String)holder.imageView.getTag());
		
				ImageLoader.getInstance().loadFromServer(track, index, new ImageLoader.Callback() {
					/**
					 * applies the result of loading process
					 * @param drawable loaded image or null
					 */
					@Override
					public void onLoaded(final Drawable drawable) {
						// Thread.interrupted both tests and clears the current thread's interrupt
						// flag, so an interrupt from cancelling the task's future stops the art
						// from being applied.
						if (!Thread.interrupted()) {
							if (imageTag.equals(holder.imageView.getTag()) && textTag.equals(holder.titleView.getTag())) {
								if (drawable == null) {
									applyThumbnail(null);
								} else {
									applyThumbnail(drawable);
								}
								
								handler.post(new Runnable() {
									@Override
									public void run() {
										final Animation myFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fadein);
			
										if (imageTag.equals(holder.imageView.getTag()) && textTag.equals(holder.titleView.getTag())) {
											holder.imageView.setImageBitmap(thumbnail);
											holder.imageView.startAnimation(myFadeInAnimation);
											holder.progressView.clearAnimation();
											holder.progressView.setVisibility(View.GONE);
										} else {
											// A bitmap built for a row that now shows other data
											// is recycled instead of displayed.
											if (thumbnail != null) {
												thumbnail.recycle();
											}
										}
									}
								});
							}
						}
					}
				});
			}
			
			// Posts the count label even while the art load may still be running; the thumbnail is
			// applied here only if it is already set when the post runs, and otherwise the loader
			// callback applies it.
			if (!Thread.interrupted()) {
				handler.post(new Runnable() {
					/**
					 * applies data to UI if needed
					 */
					@Override
					public void run() {
						if (imageTag.equals(holder.imageView.getTag()) && textTag.equals(holder.titleView.getTag())) {
							holder.titleView.setText(label);
				
							if (thumbnail != null) {
								holder.imageView.setImageBitmap(thumbnail);
								holder.progressView.clearAnimation();
								holder.progressView.setVisibility(View.GONE);
							}
						} else {
							if (thumbnail != null) {
								thumbnail.recycle();
							}
						}
					}
				});
			}
		}
	}
}
