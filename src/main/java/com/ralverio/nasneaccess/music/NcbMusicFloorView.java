/*
 * Shows a content group as a title and a square thumbnail. bind sets the title at once, shows a
 * grey frame, and builds the thumbnail on a new thread. A group that is not a folder uses the art
 * of its first item: cached art first, then art from a reachable device, else the default. A
 * folder uses the group's own thumbnail. The result is posted to the main thread and applied only
 * while the same group is still bound.
 */
package com.ralverio.nasneaccess.music;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.common.image.ThumbnailLoader;
import com.ralverio.nasneaccess.common.ui.UiUtility;
import com.ralverio.nasneaccess.content.ContentGroup;
import com.ralverio.nasneaccess.content.TrackItem;

import java.util.List;

public class NcbMusicFloorView extends LinearLayout {
	
	private Context context;
	private Handler handler;
	private TextView titleView;
	private ImageView thumbnailView;
	/**
	 * Group passed to the latest bind; background results for any other group are dropped.
	 */
	private ContentGroup boundGroup;
	
	/**
	 * create and initialize view
	 * @param context current context
	 */
	public NcbMusicFloorView(Context context) {
	    // Inflates before init, since init looks up child views of the inflated layout.
	    super(context);
	    View.inflate(context, R.layout.ncb_music_floor_layout, this);
	    init(context);
	}
	

	/**
	 * create and initialize view
	 * @param context current context
	 * @param attrs attribute set
	 */
	public NcbMusicFloorView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    View.inflate(context, R.layout.ncb_music_floor_layout, this);
	    init(context);
	}
	
	/**
	 * creates a cropped thumbnail
	 * @param drawable base art work
	 * @return cropped thumbnail
	 */
	private Bitmap createThumbnail(final Drawable drawable) {
		Bitmap root = null;
		
		// A null drawable selects the default art; otherwise the drawable must be a
		// BitmapDrawable.
		if (drawable == null) {
			root = BitmapFactory.decodeResource(context.getResources(), R.drawable.music_thumb_default);
		} else {
			root = ((BitmapDrawable)drawable).getBitmap();
		}
		
		// Both sides use the same dimension, so the result is square.
		int thumbSize = getResources().getDimensionPixelSize(R.dimen.music_thumbnail_size);
		
		return UiUtility.createCroppedThumbnail(context, root, thumbSize, thumbSize);
	}
	
	/**
	 * initialize all inner controls
	 * @param context current context
	 */
	private void init(final Context context) {
		this.context = context;
		handler = new Handler();
		titleView = (TextView)findViewById(R.id.txtTitle);
		thumbnailView = (ImageView)findViewById(R.id.imgThumbnail);
	}
	
	/**
	 * binds data to controls
	 * @param group content group data
	 * @param isRoot indicates root model
	 */
	public void bind(final ContentGroup group, final boolean isRoot) {
		// Set before the thread starts, so a later bind for another group makes this load's result
		// stale.
		boundGroup = group;
		if (group == null) {
			titleView.setText(null);
			thumbnailView.setImageDrawable(null);
		} else {
			titleView.setText(group.getDisplayName(context));
			
			thumbnailView.setImageResource(R.drawable.bg_frame_floor_grey);
			
			// Each bind starts its own thread; earlier threads keep running, and their results are
			// discarded by the identity check below.
			new Thread(new Runnable() {
				@Override
				public void run() {
					Bitmap thumbnail = null;
					
					if (group.isNotFolder()) {
						List<TrackItem> subList = group.getItems(context, 1, false);
						TrackItem sampleItem = null;
						
						if (!subList.isEmpty()) {
							sampleItem = subList.get(0);
						}
						
						// An empty group falls back to the default art.
						if (sampleItem == null) {
							thumbnail = createThumbnail(null);
						} else {
							if (!sampleItem.hasThumbnail()) {
								thumbnail = createThumbnail(null);
							} else {
								Drawable drawable = ThumbnailLoader.getThumbnailForItem(sampleItem);
								
								if (drawable == null) {
									// The device is asked only when cached art is missing, and
									// only when its status is nonzero.
									boolean connected = (RemoteDeviceCache.getInstance().getStatusCode(sampleItem.getDeviceId()) != 0);
									
									if (connected) {
										drawable = ThumbnailLoader.getDeviceThumbnail(sampleItem);
										
										if (drawable == null) {
											thumbnail = createThumbnail(null);
										} else {
											thumbnail = createThumbnail(drawable);
										}
									} else {
										thumbnail = createThumbnail(null);
									}
								} else {
									thumbnail = createThumbnail(drawable);
								}
							}
						}
					} else {
						// Folder thumbnails are cropped to the same square size; a null result is
						// passed on and clears the image.
						thumbnail = group.getThumbnail(context, isRoot);
						
						if (thumbnail != null) {
							int thumbSize = getResources().getDimensionPixelSize(R.dimen.music_thumbnail_size);
							thumbnail = UiUtility.createCroppedThumbnail(context, thumbnail, thumbSize, thumbSize);
						}
					}
					
					final Bitmap thumbnail2 = thumbnail;
					
					// Views may only be changed on the main thread. The art is only applied if the
					// row still shows the same group.
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							// Compared by identity, so a new bind with a different group object
							// discards this result even if the two groups are equal.
							if (boundGroup == group) {
								thumbnailView.setImageBitmap(thumbnail2);
							}
						}
					});
				}
			}).start();
		}
	}

}
