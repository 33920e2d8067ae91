/*
 * Loads the thumbnail, title and badges for one album item on a worker thread and applies them to
 * a row's views through a handler. It queries the media repository for the single record whose
 * sync id equals the given position and builds a bitmap scaled to the thumbnail's layout size.
 * There are three outcomes: no record gives a load-failed image, a video or a locally available
 * drawable is scaled directly, and anything else is downloaded through ImageLoader, whose callback
 * scales and posts its own update. Each posted update first checks that the row's views still
 * carry the tags captured at construction, so a row reused for another item is not overwritten.
 */
package com.ralverio.nasneaccess.album;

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
import com.ralverio.nasneaccess.common.CompatUtils;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.ui.UiUtility;
import com.ralverio.nasneaccess.content.FileRecord;
import com.ralverio.nasneaccess.content.ContentQuery;
import com.ralverio.nasneaccess.content.MediaRepository;
import com.ralverio.nasneaccess.content.VideoItem;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;

import java.util.Calendar;

public class ThumbnailLoader implements Runnable
{

    /**
     * Groups one row's views; the loader reads the tags of thumbnail and titleText and switches
     * the visibility of the rest as results arrive.
     */
    public static class ViewHolder
    {

        public ImageView    thumbnail;

        /**
         * Its animation is cleared and it is hidden once an image has been set.
         */
        public ImageView    progressView;

        /**
         * Only ever made visible by this class, never hidden, when the record's database update is
         * under 24 hours old.
         */
        public ImageView newBadge;

        /**
         * Its icon and visibility follow badgeType.
         */
        public ImageView    statusIcon;

        /**
         * Its tag is the second half of the staleness check; it shows the file name or video
         * title, or is hidden.
         */
        public TextView     titleText;
    }

    private Context   context;
    private Handler   handler;
    private ViewHolder      holder;
    /**
     * Tags captured at construction; each posted update compares them with the views' current tags
     * to detect that the row now belongs to another item.
     */
    private String          imageTag;
    private String          textTag;
    /**
     * Used as the value of the sync id condition in the query, not as a list index.
     */
    private int             position;
    
    /**
     * Written on the worker thread or in the ImageLoader callback and read in runnables run on the
     * handler's thread; holds the last scaled thumbnail built.
     */
    private Bitmap bitmap = null;
    
    /**
     * 0 means no icon, 1 the inbox icon for the upload folder, 2 the shared icon for the shared
     * folder; set on the worker before the badge update is posted.
     */
    private int badgeType = 0;

    /**
     * Constructor.
     * @param context   the context
     * @param handler   the handler
     * @param holder    the views to show the thumbnail in
     * @param position  the position of the item to load
     */
    public ThumbnailLoader(Context context, Handler handler, ViewHolder holder, int position)
    {
    	super();
        this.context = context;
        this.handler = handler;
        this.holder = holder;
        // Calling toString on each tag throws NullPointerException if either view has no tag, so
        // both tags must be set before a loader is created.
        imageTag = this.holder.thumbnail.getTag().toString();
        textTag = this.holder.titleText.getTag().toString();
        this.position = position;
    }

    /*
     * Loads the item's thumbnail and updates the holder's views.
     */
    @Override
    public void run()
    {
        ContentQuery query = new ContentQuery();
        
        // columns to fetch
        query.addColumn(ContentQuery.COLUMN_NDTY_SYNC_ID);
        query.addColumn(ContentQuery.COLUMN_TP_DEVICE_ID);
        query.addColumn(ContentQuery.COLUMN_PATH);
        query.addColumn(ContentQuery.COLUMN_FILE_NAME);
        query.addColumn(ContentQuery.COLUMN_THUMBNAIL);
        query.addColumn(ContentQuery.COLUMN_MODIFIED_TIME);
        query.addColumn(ContentQuery.COLUMN_MIME_TYPE);
        query.addColumn(ContentQuery.COLUMN_UPDATED_DB_DATE);
        query.addColumn(ContentQuery.COLUMN_TITLE);
        
        // Matches the record whose sync id equals position; with the limit of 1 and queryFirst, at
        // most one record comes back.
        query.addNumberCondition(ContentQuery.COLUMN_NDTY_SYNC_ID, ContentQuery.OPT_EQUAL, this.position);

        query.setLimit(1);

        MediaRepository repo = MediaRepository.getInstance();
        final FileRecord record = repo.queryFirst(query);
        if (record == null)
        {
            // The cast assumes the resource decodes to a BitmapDrawable; any other drawable type
            // would throw ClassCastException.
            Drawable drawable = CompatUtils.getDrawable(context, R.drawable.load_faled_thumbnail);
            bitmap = ((BitmapDrawable) drawable).getBitmap();
            bitmap = UiUtility.createCroppedThumbnail(context, 
                    bitmap, 
                    holder.thumbnail.getLayoutParams().width,
                    holder.thumbnail.getLayoutParams().height);
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Only applies the result if both tags still match; otherwise the row shows
                    // another item and the scaled bitmap is recycled instead of shown.
                    if(imageTag.equals(holder.thumbnail.getTag()) && textTag.equals(holder.titleText.getTag()))
                    {
                        holder.thumbnail.setImageBitmap(bitmap);
                        holder.progressView.clearAnimation();
                        holder.progressView.setVisibility(View.GONE);
                        holder.titleText.setVisibility(View.GONE);
                    }
                    else
                    {
                        bitmap.recycle();
                    }
                }
            });
        } 
        else
        {
        	// The file name is posted before any thumbnail work, so the text appears while the
        	// image loads; later updates may hide it or replace it with a video title.
        	handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if(imageTag.equals(holder.thumbnail.getTag()) && textTag.equals(holder.titleText.getTag()))
                	{
                        holder.titleText.setVisibility(View.VISIBLE);
                        holder.titleText.setText(record.getFileName());
                	}
                }
            });
        	
            // Milliseconds since the record's database update, read by the badge update below.
            final long elapsed = Calendar.getInstance().getTimeInMillis() - record.getUpdatedDbDate();

            // A status code of 0 is treated as offline; when offline nothing further is posted, so
            // the row keeps only the file name posted above.
            boolean isOffline = RemoteDeviceCache.getInstance().getStatusCode(record.getDeviceId()) == 0 ? true : false;

            if (!isOffline)
            {
	            // The shared folder is checked first, so a path under both folders gets 2; a path
	            // under neither leaves badgeType at 0.
	            if(UiUtility.isUnderSharedFolder(record.getDeviceId(), record.getPath()))
	            	badgeType = 2;
	            else if (UiUtility.isUnderUploadFolder(record.getDeviceId(), record.getPath()))
	            	badgeType = 1;
            
                Drawable drawable = null;
                // An exact class comparison, so only records whose runtime class is VideoItem
                // itself take the movie placeholder; subclasses go to the else branch.
                if (record.getClass() == VideoItem.class)
                {
                    drawable = CompatUtils.getDrawable(context, R.drawable.movie_thumbnail);
                }
                else
                {
                	// Fully qualified because that class has the same simple name as this one; a
                	// null result sends control to the server download below.
                	drawable = com.ralverio.nasneaccess.common.image.ThumbnailLoader.getThumbnailForContent(record);
                }
                
                if(drawable != null)
                {
                	bitmap = ((BitmapDrawable) drawable).getBitmap();
                	// Width over height picks the scaling: a 400x100 image gives 4.0, above 2, so
                	// it is overlaid; a 300x200 image gives 1.5, so it is cropped to the
                	// thumbnail's layout size.
                	float sizeRate = bitmap.getWidth()/(float)bitmap.getHeight();
                	
                    if(sizeRate < 0.5 || sizeRate > 2)
                    	bitmap = UiUtility.createOverlayThumbnail(context, 
                                bitmap, 
                                holder.thumbnail.getLayoutParams().width,
                                holder.thumbnail.getLayoutParams().height);
                    else
                    	bitmap = UiUtility.createCroppedThumbnail(context, 
                                bitmap, 
                                holder.thumbnail.getLayoutParams().width,
                                holder.thumbnail.getLayoutParams().height);
                }
                else
                {
                	// Checks again before starting a download; if the row was reused meanwhile,
                	// the method returns and posts nothing more for this item.
                	if(imageTag.equals(holder.thumbnail.getTag()))
                	{
                		// The thumbnail's tag is parsed as the size passed to loadFromServer, so
                		// it must be a decimal String, else the cast or parse throws.
                		final int sizeInt = Integer.parseInt((String)holder.thumbnail.getTag());
                		
        				com.ralverio.nasneaccess.common.image.ImageLoader.getInstance()
        					.loadFromServer(
        							record,
        							sizeInt,                                 							
        							new com.ralverio.nasneaccess.common.image.ImageLoader.Callback()
                                    {
                                        @Override
                                        public void onLoaded(final Drawable drawable)
                                        {
                                        	
                                        	// wait until the cache is ready
                                        	while(!com.ralverio.nasneaccess.common.image.ThumbnailLoader.isPhotoDownloaderIdle())
                                        	{
                                        		try
                                        		{
            										Thread.sleep(1000);
        										}
                                        		catch (InterruptedException e)
        										{
        											Logger.logException(e);
        											break;
        										}
                                        	}
                                        	
                                        	// return when thread be interrupted or be canceled
                                        	if(Thread.interrupted())
                                        		return;
                                        	else if(!imageTag.equals(holder.thumbnail.getTag()))
                                        		return;
                                        	
                                        	// The device status is read again because the download
                                        	// may have taken a long time.
                                        	boolean isOffline = RemoteDeviceCache.getInstance().getStatusCode(record.getDeviceId()) == 0 ? true : false;
                                        	
                                            Bitmap bmp = null;
                                            
                                            // A null drawable falls back to the offline
                                            // placeholder when the device is offline, or to the
                                            // video background image otherwise.
                                            if(drawable != null)
                                            	bmp = ((BitmapDrawable) drawable).getBitmap();
                                            else if (isOffline)
                                                bmp = ((BitmapDrawable) CompatUtils.getDrawable(context, R.drawable.offline_thumbnail)).getBitmap();
                                            else
                                            	bmp = ((BitmapDrawable) CompatUtils.getDrawable(context, R.drawable.video_thumb_bg)).getBitmap();
                                            
                                            float sizeRate = bmp.getWidth()/(float)bmp.getHeight();
                                        	
                                            if(sizeRate < 0.5 || sizeRate > 2)
                                            	bitmap = UiUtility.createOverlayThumbnail(context, 
                                                        bmp, 
                                                        holder.thumbnail.getLayoutParams().width,
                                                        holder.thumbnail.getLayoutParams().height);
                                            else
                                            	bitmap = UiUtility.createCroppedThumbnail(context, 
                                                        bmp, 
                                                        holder.thumbnail.getLayoutParams().width,
                                                        holder.thumbnail.getLayoutParams().height);
                                            
                                            // The title stays visible when a fallback image is
                                            // shown, so the item can still be told apart.
                                            final boolean successLoadedThumb = drawable != null ? true : false;

                                            handler.post(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                	Animation fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in_animation);
                                                    
                                                	// The tags and a non-null bitmap are checked before
                                                	// showing it; a stale result is recycled instead.
                                                	if(imageTag.equals(holder.thumbnail.getTag()) && textTag.equals(holder.titleText.getTag()) && bitmap != null)
                                                    {
                                                        holder.thumbnail.setImageBitmap(bitmap);
                                                        holder.thumbnail.startAnimation(fadeIn);
                                                        
                                                        holder.progressView.setAnimation(null);
                                                        holder.progressView.setVisibility(View.GONE);
                                                        
                                                        if(successLoadedThumb)
                                                        	holder.titleText.setVisibility(View.GONE);
                                                        else
                                                        	holder.titleText.setVisibility(View.VISIBLE);
                                                    }
                                                    else if (bitmap != null)
                                                    {
                                                        bitmap.recycle();
                                                    }
                                                }
                                            });
                                        }
                                    }
                            );
                    }
                	else
                	{
                		return;
                	}
                }
                
                // Thread.interrupted also clears the interrupt flag; if the worker was
                // interrupted, the badge and image update is skipped.
                if(!Thread.interrupted())
		        {
		            // set thumbnail and status icon and new badge
		            handler.post(new Runnable()
		            {
		                @Override
		                public void run()
		                {
		                    if(imageTag.equals(holder.thumbnail.getTag()) && textTag.equals(holder.titleText.getTag()))
		                    {
		                        // 60 * 60 * 24 * 1000 is 86,400,000 ms, or 24 hours; a record
		                        // updated one hour earlier (3,600,000 ms) shows the new badge.
		                        if (elapsed < 60 * 60 * 24 * 1000)
		                            holder.newBadge.setVisibility(View.VISIBLE);
		
		                        switch(badgeType)
		                        {
			                        case 0:
			                        	holder.statusIcon.setVisibility(View.GONE);
	        	                        break;
			                        
			                        case 1:
			                        	holder.statusIcon.setVisibility(View.VISIBLE);
        	                            holder.statusIcon.setImageResource(R.drawable.icon_inbox);
        	                            break;
			                        
		                        case 2:
            		                    holder.statusIcon.setVisibility(View.VISIBLE);
            	                        holder.statusIcon.setImageResource(R.drawable.icon_shared);
            	                        break;
            	                        
        	                        default:
        	                        	holder.statusIcon.setVisibility(View.GONE);
        	                        	break;
		                        }
		                        
		                        // On the server-download path bitmap may still be null here, so
		                        // only the badges are updated and the image is left to the
		                        // callback.
		                        if(bitmap != null)
		                        {
			                        holder.thumbnail.setImageBitmap(bitmap);
			                        holder.progressView.clearAnimation();
			                        holder.progressView.setVisibility(View.GONE);
			                        
			                        // Videos keep the movie placeholder with their title shown in
			                        // gray on top; for other types the text is hidden once the
			                        // image is shown.
			                        if(record.getClass() == VideoItem.class)
			                        {
			                            holder.titleText.setText(record.getTitle());
			                            holder.titleText.setVisibility(View.VISIBLE);
			                            holder.titleText.setTextColor(CompatUtils.getColor(context, R.color.Gray_c));
			                        }
			                        else
			                        	holder.titleText.setVisibility(View.GONE);
		                        }
		                    }
		                }
		            });
		        }
            }
        }
    }
}
