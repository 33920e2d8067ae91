/*
 * Loads the thumbnail for a folder list row and shows it, or a fallback icon, on the thread behind
 * the given Handler. run() stamps a 30-second deadline and then, by kind, builds a content image
 * synchronously, picks a MIME-based icon, or starts a worker thread. loadRemoteThumbnail handles
 * remote files without a content image, and loadLocalThumbnail handles local files. The remote
 * worker sleeps 1 ms before its first lookup and 1,000 ms before each retry, and retries only
 * while the record's modified time is 0 and the deadline is ahead. Results reach the view through
 * run()'s own post or through postResult(), and every UI step first compares the image view's tag
 * with the path captured at construction, recycling a bitmap the row no longer shows.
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

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.ExifReader;
import com.ralverio.nasneaccess.common.FileSystemUtil;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.image.ImageLoader;
import com.ralverio.nasneaccess.common.image.ThumbnailLoader;
import com.ralverio.nasneaccess.common.ui.UiUtility;
import com.ralverio.nasneaccess.content.ContentQuery;
import com.ralverio.nasneaccess.content.FileRecord;
import com.ralverio.nasneaccess.content.MediaRepository;
import com.ralverio.nasneaccess.content.PhotoItem;
import com.ralverio.nasneaccess.content.TrackItem;
import com.ralverio.nasneaccess.media.ContentLoader;
import com.draratro.dali.codec.PathUtils;

import java.util.Calendar;

/**
 * Background task that loads the thumbnail of a folder row.
 * 
 */
public class FolderThumbnailTask implements Runnable
{
    private Context     context     = null;
    private Handler     handler     = null;
    private ThumbHolder holder      = null;
    /**
     * Image view tag at construction; for remote loads it is also parsed as an integer position.
     */
    private String      path        = null;
    private FolderItem  item        = null;
    /**
     * Passed on to ImageLoader.loadFromServer; the crops themselves use the view's layout size.
     */
    private int         thumbSize   = 0;

    /**
     * Written by whichever thread produced the image and read by the posted UI runnables; null
     * means no custom image.
     */
    private Bitmap      thumbnail   = null;
    /**
     * Cleared only when run() finds a content image synchronously, so that run()'s post shows it
     * without the fade-in.
     */
    private boolean     animate     = true;
    /**
     * Icon resource chosen from the MIME type when there is no thumbnail; 0 means none was chosen.
     */
    private int         fallbackResId = 0;

    /**
     * Absolute time in ms, set in run() to now plus 30,000; retries happen only while the current
     * time is before it.
     */
    private long        deadline     = 0;
    /**
     * Sleep before each remote lookup: 1 ms the first time, then set to defaultDelay for every
     * retry and never reset.
     */
    private int         retryDelay   = 1;
    private final int   defaultDelay = 1000;

    public FolderThumbnailTask(Context context, Handler handler, ThumbHolder holder, FolderItem item, int thumbSize)
    {
        this.context = context;
        this.handler = handler;
        this.holder = holder;
        // The image view must already carry a tag; a null tag throws here.
        this.path = holder.image.getTag().toString();
        this.item = item;
        this.thumbSize = thumbSize;
    }

    /**
     * Load thumbnail for remote item.
     */
    private void loadRemoteThumbnail()
    {
        // A rebound row stops here, so a pending retry for a reused row ends without posting.
        if (path.equals(holder.image.getTag()) == false)
        {
            return;
        }

        // Load the target.
        final int position = Integer.parseInt((String) holder.image.getTag());
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    // An interrupt during this sleep ends the worker without posting anything.
                    Thread.sleep(retryDelay);
                }
                catch (InterruptedException e)
                {
                    return;
                }

                // Get item.
                ContentQuery query = new ContentQuery();
                query.addColumn(ContentQuery.COLUMN_NDTY_SYNC_ID);
                query.addColumn(ContentQuery.COLUMN_THUMBNAIL);
                query.addColumn(ContentQuery.COLUMN_MIME_TYPE);
                query.addColumn(ContentQuery.COLUMN_MODIFIED_TIME);
                query.addStringCondition(
                        1, 
                        item.getSource().getDeviceKey(), 
                        false);
                query.addStringCondition(
                        3, 
                        PathUtils.getParentPath(item.getRemoteItem().getPath()), 
                        false);
                query.addStringCondition(
                        6, 
                        item.getRemoteItem().getFileName(), 
                        false);
                query.setLimit(1);
                // The record is found by device key, parent path and file name, with columns for
                // id, thumbnail, MIME type and modified time.
                FileRecord fileItem = MediaRepository.getInstance().queryFirst(query);

                // Check.
                if (fileItem != null)
                {
                    String thumbPath = null;
                    // These are exact class comparisons: only TrackItem and PhotoItem records give
                    // a thumbnail path, and a subclass of either leaves thumbPath null.
                    if (fileItem.getClass() == TrackItem.class)
                    {
                        // Track
                        thumbPath = ((TrackItem) fileItem).getThumbnail();
                    }
                    else if (fileItem.getClass() == PhotoItem.class)
                    {
                        // Photo
                        thumbPath = ((PhotoItem) fileItem).getThumbnail();
                    }
                    long modified = fileItem.getModifiedTime();
                    
                    // Retry here if time remains.
                    if (thumbPath == null || thumbPath.isEmpty() == true)
                    {
                        // Example: with modified still 0 and 12 seconds left, the worker sets a
                        // 1,000 ms delay and starts a fresh lookup thread; once 30 seconds have
                        // passed, it goes on to load from the server instead.
                        if (modified == 0 && deadline > Calendar.getInstance().getTimeInMillis())
                        {
                            retryDelay = defaultDelay;
                            loadRemoteThumbnail();
                            return;
                        }
                        else
                        {
                            // A non-zero modified time with no thumbnail path ends the attempt,
                            // and postResult shows the fallback or item icon.
                            if (modified != 0)
                            {
                                // Finished, but no thumbnail.
                                postResult();
                                return;
                            }
                        }
                    }

                    // Create thumbnail.
                    if (path.equals(holder.image.getTag()) == true)
                    {
                        // Make thumbnail.
                        ImageLoader.getInstance().loadFromServer(fileItem, position, thumbSize, new ImageLoader.Callback() {
                            // Called by loadFromServer for this record and the parsed position;
                            // when the row was rebound before the call, nothing is loaded and
                            // nothing is posted.
                            @Override
                            public void onLoaded(Drawable image)
                            {
                                // Wait for the thumbnail loader.
                                while (ThumbnailLoader.isPhotoDownloaderIdle() == false)
                                {
                                    try
                                    {
                                        // Polls once a second until ThumbnailLoader reports its
                                        // photo downloader idle, before the result is used.
                                        Thread.sleep(1000);
                                    }
                                    catch (InterruptedException e)
                                    {
                                        Logger.logException(e);
                                        // Catching the exception clears the interrupt status, so
                                        // after this break the Thread.interrupted() check below
                                        // passes unless another interrupt arrives.
                                        break;
                                    }
                                }

                                // Set to UI.
                                if (Thread.interrupted() == false)
                                {
                                    if (path.equals(holder.image.getTag()) == true)
                                    {
                                        // A null image is retried only while modified is 0 and the
                                        // deadline is ahead; otherwise it still posts, which leads
                                        // to the fallback icon.
                                        if (image == null && modified == 0 && deadline > Calendar.getInstance().getTimeInMillis())
                                        {
                                            // Retry.
                                            retryDelay = defaultDelay;
                                            loadRemoteThumbnail();
                                        }
                                        else
                                        {
                                            if (image != null)
                                            {
                                                // Create image.
                                                thumbnail = UiUtility.createCroppedThumbnail(
                                                        context, 
                                                        ((BitmapDrawable) image).getBitmap(), 
                                                        holder.image.getLayoutParams().width, 
                                                        holder.image.getLayoutParams().height);
                                            }
                                            postResult();
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
                else
                {
                    // No matching record: post at once so the fallback or item icon replaces the
                    // placeholder.
                    postResult();
                }
            }
        }).start();
    }

    /**
     * Load thumbnail for local file.
     */
    private void loadLocalThumbnail()
    {
        // A row that is already rebound gets no worker and no post.
        if (path.equals(holder.image.getTag()) == false)
        {
            return;
        }

        // Load.
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                // Checked again on the worker because the row may be rebound between starting the
                // thread and running it.
                if (path.equals(holder.image.getTag()) == true)
                {
                    // Check EXIF information.
                    String filepath = item.getLocalFile().getAbsolutePath();
                    ExifReader reader = new ExifReader(filepath);
                    // An embedded EXIF thumbnail is preferred over any lookup by file type.
                    Bitmap thumb = reader.getThumbnail();
                    if (thumb != null)
                    {
                        // Apply rotation.
                        Bitmap rotated = UiUtility.rotateByExifOrientation(thumb, reader.getOrientation());

                        // Create thumbnail.
                        thumbnail = UiUtility.createCroppedThumbnail(
                                context, 
                                rotated, 
                                holder.image.getLayoutParams().width, 
                                holder.image.getLayoutParams().height);
                        // rotated is released right after cropping; the cropped result is what the
                        // posts later display or recycle.
                        rotated.recycle();
                    }
                    else
                    {
                        // Check file type.
                        String filename = item.getLocalFile().getName();
                        int start = filename.lastIndexOf('.');
                        // Names without a dot get neither a thumbnail nor a MIME icon, so
                        // postResult shows the item's own icon. Example: "clip.mp4" has its last
                        // dot at index 4, giving ext "mp4".
                        if (start != -1)
                        {
                            String ext = filename.substring(start + 1);
                            Drawable image = null;
                            // The JPEG test takes the whole file name, while the audio and video
                            // tests take only the extension.
                            if (FileSystemUtil.isJpegFileName(filename) == true)
                            {
                                image = ContentLoader.getInstance().loadThumbnailByPath(context, filepath);
                            }
                            else if (FileSystemUtil.isAudioExtension(ext) == true || FileSystemUtil.isVideoExtension(ext) == true)
                            {
                                image = ContentLoader.getInstance().loadAlbumArtForPath(context, filepath);
                            }

                            if (image != null)
                            {
                                // Create thumbnail.
                                thumbnail = UiUtility.createCroppedThumbnail(
                                        context, 
                                        ((BitmapDrawable) image).getBitmap(), 
                                        holder.image.getLayoutParams().width, 
                                        holder.image.getLayoutParams().height);
                            }

                            // Also reached when the extension matched neither test, so such files
                            // get an icon from their MIME type.
                            if (thumbnail == null)
                            {
                                // Show mime-type icon.
                                String mime = ContentLoader.getInstance().getMimeType(context, filepath);
                                fallbackResId = UiUtility.getFileIconIdForName(mime, item.getName());
                            }
                        }
                    }

                    // Post to UI thread.
                    postResult();
                }
            }
        }).start();
    }

    /**
     * Retrieve image for content.
     * 
     * @return Image.
     */
    private Drawable getContentImage()
    {
        // Runs on the caller's thread, so run() waits for this lookup; a missing record returns
        // null, and run() then falls back to loadRemoteThumbnail.
        ContentQuery query = new ContentQuery();
        query.addColumn(ContentQuery.COLUMN_NDTY_SYNC_ID);
        query.addColumn(ContentQuery.COLUMN_FILE_NAME);
        query.addColumn(ContentQuery.COLUMN_MIME_TYPE);
        query.addColumn(ContentQuery.COLUMN_TP_DEVICE_ID);
        query.addColumn(ContentQuery.COLUMN_PATH);
        query.addStringCondition(
                1, 
                item.getSource().getDeviceKey(), 
                false);
        query.addStringCondition(
                3, 
                PathUtils.getParentPath(item.getRemoteItem().getPath()), 
                false);
        query.addStringCondition(
                6, 
                item.getRemoteItem().getFileName(), 
                false);
        query.setLimit(1);

        // Get item.
        FileRecord fileItem = MediaRepository.getInstance().queryFirst(query);
        if (fileItem != null)
        {
            return ThumbnailLoader.getThumbnailForContent(fileItem);
        }
        else
        {
            return null;
        }
    }

    /**
     * Show the thumbnail or a default icon on the main thread.
     */
    private void postResult()
    {
        // Posts without checking for an interrupt; for a matching row it always shows the image
        // view and hides the placeholder, thumbnail or not.
        handler.post(new Runnable() {
            @Override
            public void run()
            {
                if (path.equals(holder.image.getTag()) == true)
                {
                    // Animation.
                    Animation anm = AnimationUtils.loadAnimation(context, R.anim.fade_in);

                    // Update thumbnail.
                    holder.image.clearAnimation();
                    holder.image.setVisibility(View.VISIBLE);
                    holder.placeholder.clearAnimation();
                    holder.placeholder.setVisibility(View.INVISIBLE);

                    // Set image.
                    if (thumbnail != null)
                    {
                        // Use custom thumbnail.
                        holder.image.setImageBitmap(thumbnail);
                        // startAnimation plays the fade-in at once, unlike run()'s post, which
                        // attaches it with setAnimation.
                        holder.image.startAnimation(anm);
                    }
                    else
                    {
                        // Use default image.
                        if (fallbackResId > 0)
                        {
                            holder.image.setImageResource(fallbackResId);
                        }
                        else
                        {
                            // With no thumbnail, fallbackResId is used if set, otherwise the
                            // item's own icon.
                            holder.image.setImageResource(item.getIconRes());
                        }
                        // Set only when no thumbnail is shown, whichever icon was chosen.
                        holder.badge.setImageResource(R.drawable.ic_folder_viewer_20_dtcp);
                    }
                }
                else
                {
                    // The row now shows another item, so the bitmap is released instead of being
                    // displayed.
                    if (thumbnail != null)
                    {
                        // Release if owner is replaced.
                        thumbnail.recycle();
                    }
                }
            }
        });
    }

    // ********************************************************
    // implements Runnable
    // ********************************************************

    @Override
    public void run()
    {
        // The deadline is fixed once for the whole task, including retries on later threads; 30 *
        // 1000 gives 30,000 ms.
        deadline = Calendar.getInstance().getTimeInMillis() + 30 * 1000;

        // Background.
        switch (item.getKind())
        {
        case 0:

            Logger.logVoid();
            break;

        case 3:

            // Kind 3 directories, like kinds 0 and unknown kinds, get no thumbnail work; only the
            // post below runs.
            if (item.isDirectory() == false)
            {
                if (item.isContent() == true)
                {
                    // Content.
                    Drawable image = getContentImage();
                    if (image != null)
                    {
                        // Set image immediately.
                        animate = false;
                        // Cropped on the caller's thread; with animate false, run()'s post sets it
                        // without fading.
                        thumbnail = UiUtility.createCroppedThumbnail(
                                context, 
                                ((BitmapDrawable) image).getBitmap(), 
                                holder.image.getLayoutParams().width, 
                                holder.image.getLayoutParams().height);
                    }
                    else
                    {
                        // Starts a worker and returns at once; its result arrives later through
                        // postResult.
                        loadRemoteThumbnail();
                    }
                }
                else
                {
                    // Non Content: show mime-type icon.
                    if (FileSystemUtil.isMp4Or3gpFileName(item.getName()) == true)
                    {
                        // Only MP4 or 3GP names are looked up; other non-content files keep
                        // fallbackResId at 0, so run()'s post changes nothing for them.
                        ContentQuery query = new ContentQuery();
                        query.addColumn(ContentQuery.COLUMN_MIME_TYPE);
                        query.addStringCondition(
                                1, 
                                item.getSource().getDeviceKey(), 
                                false);
                        query.addStringCondition(
                                3, 
                                PathUtils.getParentPath(item.getRemoteItem().getPath()), 
                                false);
                        query.addStringCondition(
                                6, 
                                item.getRemoteItem().getFileName(), 
                                false);
                        query.setLimit(1);
                        FileRecord fileItem = MediaRepository.getInstance().queryFirst(query);
                        // A missing record passes a null MIME type to getFileIconIdForName along
                        // with the item's name.
                        String mime = fileItem != null ? fileItem.getMimeType() : null;
                        fallbackResId = UiUtility.getFileIconIdForName(mime, item.getName());
                    }
                }
            }
            break;

        case 5:

            if (item.isDirectory() == false)
            {
                // Starts the local worker; its thumbnail or icon is shown through postResult.
                loadLocalThumbnail();
            }
            break;

        default:
            break;
        }

        // Post to UI thread.
        if (Thread.interrupted() == false)
        {
            // Posted right after the switch even when a worker was started; in that case the
            // worker's own postResult updates the row as well.
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    if (path.equals(holder.image.getTag()) == true)
                    {
                        if (thumbnail != null)
                        {
                            // Use custom thumbnail.
                            holder.image.setImageBitmap(thumbnail);
                            if (animate == true)
                            {
                                Animation anm = AnimationUtils.loadAnimation(context, R.anim.fade_in);
                                holder.image.setAnimation(anm);
                            }
                            holder.image.setVisibility(View.VISIBLE);
                            holder.placeholder.clearAnimation();
                            holder.placeholder.setVisibility(View.INVISIBLE);
                        }
                        else
                        {
                            // Use default image.
                            if (fallbackResId > 0)
                            {
                                // Unlike postResult, this branch does not fall back to the item's
                                // icon or touch the badge, and with fallbackResId 0 it leaves the
                                // view as it is.
                                holder.image.setImageResource(fallbackResId);
                            }
                        }
                    }
                    else
                    {
                        // Released because the row now shows another item.
                        if (thumbnail != null)
                        {
                            // Release if owner is replaced.
                            thumbnail.recycle();
                        }
                    }
                }
            });
        }
    }

    /**
     * Views a thumbnail task writes; image carries the tag, placeholder is hidden once postResult
     * or a thumbnail runs, and badge gets a drawable when postResult has no thumbnail.
     */
    public static class ThumbHolder
    {
        public ImageView image;
        public ImageView placeholder;
        public ImageView badge;
    }
}
