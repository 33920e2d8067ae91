package com.ralverio.nasneaccess.music;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.MusicListPlayer;
import com.ralverio.nasneaccess.content.ContentGroup;

/**
 * The runnable class updating the border for artwork button
 * <P>
 * Updates the border for artwork icon at item view.
 * </P>
 */
public class ArtworkLoadTask implements Runnable {
	/** The artwork view container and icon */
	public static class ArtworkHolder {
		/**
		 * Its tag must hold the item display name when the task is created.
		 */
		public FrameLayout container;
		/**
		 * Its tag must hold the row position string when the task is created.
		 */
		public ImageView artwork;
	};
	
	/** The item position tag to be matched */
	private String positionKey;
	/** The item title tag to be matched */
	private String titleKey;
	/** The instance of UI handler and context */
	private Context context = null;
	private Handler handler = null;
	/** The border for artwork icon which is to be updated */
	private ArtworkHolder holder = null;
	/** The group item mapped to current displaying item view */
	private ContentGroup item = null;
	
	/**
	 * Create new instance of artwork loading task
	 * 
	 * @param context The context, usually the activity for context
	 * @param handler The UI main loop handler for updating UI
	 * @param holder The view holder instance to be updated
	 * @param item The content group instance
	 */
	public ArtworkLoadTask(Context context, Handler handler, ArtworkHolder holder, ContentGroup item) {
		this.context = context;
		this.handler = handler;
		this.holder = holder;
		// The tags are captured now so the posted update can tell whether the view was rebound to
		// another item meanwhile; a null tag would throw here.
		positionKey = holder.artwork.getTag().toString();
		titleKey = holder.container.getTag().toString();
		this.item = item;
	}
	
	/**
	 * The main function in this runnable class
	 */
	@Override
	public void run() {
		// Check whether the current content belongs to this item
		long contentId = MusicListPlayer.getInstance().getCurrentContentId();
		// Computed off the UI thread; only the boolean result is carried into the posted runnable.
		final boolean contained = item.containsId(contentId);
		// A cancel with interruption before this point skips the UI update entirely.
		if (!Thread.interrupted()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Make sure the item view is not reused, then update the artwork border
					if (positionKey.equals(holder.artwork.getTag()) && titleKey.equals(holder.container.getTag())) {
						if (contained) {
							// Update artwork border, blink it depending on the player state
							holder.container.setVisibility(View.VISIBLE);
							// The blinking border is shown only when the play state is 1 and the
							// player reports playing; otherwise the artwork icon stays hidden.
							if (MusicListPlayer.getInstance().getPlayState() == 1 
									&& MusicListPlayer.getInstance().isPlaying()) {
								Animation animation = AnimationUtils.loadAnimation(context, R.anim.blink);
								// A linear interpolator keeps the blink at an even pace.
								animation.setInterpolator(new LinearInterpolator());
								holder.artwork.startAnimation(animation);
								holder.artwork.setVisibility(View.VISIBLE);
							} else {
								holder.artwork.clearAnimation();
								holder.artwork.setAnimation(null);
								holder.artwork.setVisibility(View.GONE);
							}
						} else {
							// Hide artwork border of playing status
							holder.container.setVisibility(View.GONE);
							// Any blink left from an earlier bind of this view is stopped as well.
							holder.artwork.clearAnimation();
							holder.artwork.setAnimation(null);
						}
					}
				}
			});
		}
	}
}
