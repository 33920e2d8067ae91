/*
 * Row view that shows a TV item group's title and icon. Both constructors inflate the floor layout
 * before initViews caches the title and icon children, which loadItem relies on. loadItem sets the
 * title at once, then loads the icon on a new background thread and posts the result back through
 * a Handler created on the thread that built the view. A null item clears both the title and the
 * icon.
 */
package com.ralverio.nasneaccess.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.ui.UiUtility;

public class NcbTvFloorView extends LinearLayout {
	// Member variables
	private Context context = null;
	private Handler handler = null;
	private TextView titleView = null;
	private ImageView iconView = null;
	// Constructor
	public NcbTvFloorView(Context context) {
		super(context);
		View.inflate(context, R.layout.ncb_tv_floor, this);
		initViews(context);
	}
	// Additional constructor
	public NcbTvFloorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		View.inflate(context, R.layout.ncb_tv_floor, this);
		initViews(context);
	}
	// Initializes the views
	private void initViews(Context context) {
		this.context = context;
		this.handler = new Handler();
		this.titleView = (TextView) findViewById(R.id.title);
		this.iconView = (ImageView) findViewById(R.id.icon);
	}
	// Sets an item
	public void setItem(TvItemGroup item) {
		loadItem(item, false);
	}
	// Loads an item
	public void loadItem(final TvItemGroup item, final boolean small) {
		if (item == null) {
			titleView.setText(null);
			iconView.setImageDrawable(null);
		} else {
			titleView.setText(item.getTitle(context));
			new Thread(new Runnable() {
				public void run() {
					// Load the small icon
					Bitmap bitmap = item.loadSmallIcon(context, small);
					if (bitmap != null) {
						// Only a loaded bitmap is cropped, to a square whose side is the
						// floor_icon_size dimension in pixels.
						int iconSize = getResources().getDimensionPixelSize(R.dimen.floor_icon_size);
						bitmap = UiUtility.createCroppedThumbnail(context, bitmap, iconSize, iconSize);
					}
					// Copied into a final local so the posted Runnable can capture it.
					final Bitmap bitmap1 = bitmap;
					handler.post(new Runnable() {
						public void run() {
							if (bitmap1 != null) {
								iconView.setImageBitmap(bitmap1);
							} else {
								// With no loaded bitmap, the item's own icon resource is shown
								// instead.
								iconView.setImageResource(item.getIconResId());
							}
						}
					});
				}
			}).start();
		}
	}
}
