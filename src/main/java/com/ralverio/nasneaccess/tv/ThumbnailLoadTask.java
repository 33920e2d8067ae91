/*
 * Loads a thumbnail bitmap for one list row off the UI thread and applies it through a Handler.
 * The constructor snapshots the tags of the thumbnail and badge views. Each later step compares
 * those snapshots with the current tags, so a row rebound to another position is left alone and
 * the unused bitmap is recycled. Local items take a drawable from ThumbnailLoader, or failing that
 * an asynchronous ImageLoader request. Remote items poll ThumbnailCache for up to 30 seconds.
 */
package com.ralverio.nasneaccess.tv;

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
import com.ralverio.nasneaccess.common.ThumbnailCache;
import com.ralverio.nasneaccess.common.image.ImageLoader;
import com.ralverio.nasneaccess.common.image.ThumbnailLoader;
import com.ralverio.nasneaccess.guide.RecordedProgram;

public class ThumbnailLoadTask implements Runnable
{
	private Context context;
	private Handler handler;
	private ThumbnailViewHolder holder;
	private Bitmap bitmap = null;
	private TvItem item;
	private String imageTag;
	private String titleTag;

	public ThumbnailLoadTask(Context context, Handler handler, ThumbnailViewHolder holder, TvItem item)
	{
		this.context = context;
		this.handler = handler;
		this.holder = holder;
		// Both tags must be set before construction; a null tag throws NullPointerException here.
		this.imageTag = this.holder.thumbnail.getTag().toString();
		this.titleTag = this.holder.badge.getTag().toString();
		this.item = item;
	}

	/**
	 * A null drawable selects a placeholder: the remote one for remote items, the processing one
	 * otherwise. A non-null drawable must be a BitmapDrawable.
	 */
	public void applyDrawable(Drawable drawable)
	{
		if (drawable == null)
		{
			if (this.item.isRemote())
			{
				this.bitmap = BitmapFactory
						.decodeResource(this.context.getResources(), R.drawable.thumb_placeholder_remote);
			}
			else
			{
				this.bitmap = BitmapFactory
						.decodeResource(this.context.getResources(), R.drawable.thumb_processing);
			}
		}
		else
		{
			BitmapDrawable bd = (BitmapDrawable) drawable;
			this.bitmap = bd.getBitmap();
		}
	}

	@Override
	public void run()
	{
		// With status 0 nothing is loaded and bitmap stays null, so the final post only re-applies
		// the title text.
		if (RemoteDeviceCache.getInstance().getStatusCode(this.item.getChannelId()) == 0)
		{
			// Do nothing
		}
		else if (!this.item.isRemote())
		{
			RecordedProgram program = (RecordedProgram) this.item.getItem();
			Drawable drawable = ThumbnailLoader.getThumbnailForItem(program);
			if (drawable != null)
			{
				applyDrawable(drawable);
			}
			else
			{
				// Skip the load if the view has been reused meanwhile
				if (!this.imageTag.equals(this.holder.thumbnail.getTag()))
				{
					return;
				}
				// The thumbnail tag is the row position as a string; it is the loader's request id,
				// so a new load for this row replaces only this row's earlier one. A non-numeric tag
				// throws NumberFormatException.
				int requestId = Integer.parseInt((String) this.holder.thumbnail.getTag());
				// run does not wait for this callback. It falls through to the final post, which
				// applies whatever bitmap holds at that moment, and the callback later posts its
				// own update.
				ImageLoader.getInstance().loadItem(program, requestId, new ImageLoader.Callback()
				{
					@Override
					public void onLoaded(Drawable drawable)
					{
						// Bail if the task was interrupted
						if (Thread.interrupted())
						{
							return;
						}
						if (!ThumbnailLoadTask.this.imageTag.equals(ThumbnailLoadTask.this.holder.thumbnail.getTag()))
						{
							return;
						}
						if (drawable == null)
						{
							applyDrawable(null);
						}
						else
						{
							applyDrawable(drawable);
						}
						ThumbnailLoadTask.this.handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								Animation fadeAnimation = AnimationUtils
										.loadAnimation(ThumbnailLoadTask.this.context, R.anim.fade_in);
								if (ThumbnailLoadTask.this.imageTag.equals(ThumbnailLoadTask.this.holder.thumbnail
										.getTag()) && ThumbnailLoadTask.this.titleTag
										.equals(ThumbnailLoadTask.this.holder.badge.getTag()))
								{
									ThumbnailLoadTask.this.holder.thumbnail.setImageBitmap(ThumbnailLoadTask.this.bitmap);
									ThumbnailLoadTask.this.holder.thumbnail.startAnimation(fadeAnimation);
									ThumbnailLoadTask.this.holder.badge.clearAnimation();
									ThumbnailLoadTask.this.holder.badge.setVisibility(View.GONE);
								}
								else if (ThumbnailLoadTask.this.bitmap != null)
								{
									ThumbnailLoadTask.this.bitmap.recycle();
								}
							}
						});
					}
				});
			}
		}
		else
		{
			// Wait up to 30 seconds for the thumbnail to become available
			int waitSeconds = 0;
			while (!ThumbnailCache.getInstance().hasThumbnail(this.item.getChannelId()) &&
				   waitSeconds < 30)
			{
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					// Catching InterruptedException clears the interrupt status, so the wait keeps
					// counting and the check before posting does not see that interrupt.
					e.printStackTrace();
				}
				++waitSeconds;
			}
			Bitmap source = null;
			int start = this.item.getDuration();
			int kind = this.item.getKind();
			long timestamp = this.item.getTimestamp();
			// The item's duration, kind and timestamp are passed with the channel id.
			source = ThumbnailCache.getInstance().getThumbnail(this.item.getChannelId(), start, kind, timestamp);
			if (source == null)
			{
				source = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.thumb_placeholder_remote);
			}
			// Bitmap.copy makes a new mutable bitmap, so a later recycle acts on this copy and not
			// on the cached or decoded source.
			this.bitmap = source.copy(source.getConfig(), true);
		}
		// Apply the image to the view if it won't mismatch.
		if (!Thread.interrupted())
		{
			this.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The tags are checked again on the UI thread because the row may be rebound
					// between posting and running.
					if (ThumbnailLoadTask.this.imageTag.equals(ThumbnailLoadTask.this.holder.thumbnail.getTag()) &&
						   ThumbnailLoadTask.this.titleTag.equals(ThumbnailLoadTask.this.holder.badge.getTag()))
					{
						// Re-apply the current title text.
						ThumbnailLoadTask.this.holder.titleView.setText(ThumbnailLoadTask.this.holder.titleView.getText());
						if (ThumbnailLoadTask.this.bitmap != null)
						{
							ThumbnailLoadTask.this.holder.thumbnail.setImageBitmap(ThumbnailLoadTask.this.bitmap);
							ThumbnailLoadTask.this.holder.badge.clearAnimation();
							ThumbnailLoadTask.this.holder.badge.setVisibility(View.GONE);
						}
					}
					else if (ThumbnailLoadTask.this.bitmap != null)
					{
						ThumbnailLoadTask.this.bitmap.recycle();
					}
				}
			});
		}
	}

	/**
	 * The badge is hidden once a bitmap is applied; its tag and the thumbnail's together identify
	 * the row.
	 */
	public static class ThumbnailViewHolder
	{
		public ImageView thumbnail;
		public ImageView badge;
		public TextView titleView;
	}
}
