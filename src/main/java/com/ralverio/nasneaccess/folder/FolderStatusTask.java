/*
 * Computes a device row's storage text, status-icon flags, new-item badge and optional thumbnail
 * on a worker thread, then applies them through the given Handler. Only kind 0 does any work. It
 * reads volume sizes and connection state from RemoteDeviceCache and ConnectionIcons, counts
 * records past a one-day cutoff in MediaRepository, and may crop a thumbnail. cancel() and the
 * thumbnail view's tag, captured at construction, both gate the UI update. A thumbnail that the
 * posted update does not display is recycled.
 */
package com.ralverio.nasneaccess.folder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.CompatUtils;
import com.ralverio.nasneaccess.common.ConnectionIcons;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.common.ui.UiUtility;
import com.ralverio.nasneaccess.content.ContentQuery;
import com.ralverio.nasneaccess.content.MediaRepository;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice.DeviceSession;
import com.draratro.dali.telepathyandroidclientlibrary.settings.NasneDevice.StorageLocation;

import java.util.Calendar;

/**
 * Background task that builds the status text, icons and thumbnail of a device row.
 * 
 */
public class FolderStatusTask implements Runnable
{
    private Context         context     = null;
    private Handler         handler     = null;
    private StatusHolder    holder      = null;
    /**
     * Thumbnail view's tag at construction, compared on the UI thread to detect a rebound row.
     */
    private String          path        = null;
    private FolderItem      item        = null;
    /**
     * Set from isStorageReady; when false, the device lookups and the thumbnail are skipped and
     * all sizes stay 0.
     */
    private boolean         loadImage   = false;
    /**
     * Set by cancel() and checked before posting and again inside the posted runnable, so a cancel
     * that arrives after the post still blocks the view update and leads to the thumbnail being
     * recycled.
     */
    private boolean         cancelled   = false;

    /**
     * Created on the worker and handed to the UI runnable, which either displays it or recycles
     * it.
     */
    private Bitmap          thumbnail   = null;
    /**
     * Set from isSelected; a thumbnail is made only when this and loadImage are both true.
     */
    private boolean         showThumb   = false;

    public FolderStatusTask(Context context, Handler handler, StatusHolder holder, FolderItem item, boolean isStorageReady, boolean isSelected)
    {
        this.context = context;
        this.handler = handler;
        this.holder = holder;
        // The thumbnail view must carry a tag before construction; a null tag throws here.
        this.path = holder.thumbnailView.getTag().toString();
        this.item = item;
        this.loadImage = isStorageReady;
        this.showThumb = isSelected;
    }

    /**
     * Cancel task.
     */
    public void cancel()
    {
        cancelled = true;
    }

    // ********************************************************
    // implements Runnable
    // ********************************************************

    @Override
    public void run()
    {
        // Background.
        // Status text.
        String statusText = "";

        // Badge count.
        long badgeCount = 0;

        // These four start at 0 or false and change only when storage is ready and the device is
        // connected; any non-zero value later shows the status icon.
        int level = 0;          // Signal Quality level.
        int grade = 0;          // Connection Quality level.
        int device = 0;         // Communication error level.
        boolean capacity = false;    // Not enough capacity.

        // Retrieve key.
        String key = item.getSource().getDeviceKey();

        switch (item.getKind())
        {
        case 0:

            // Retrieve storage usage.
            long used = 0;      // Used size.
            long total = 0;     // Total size.
            if (loadImage == true)
            {
                boolean connection;
                // A null session leaves total and used at 0, but the connection check below still
                // runs.
                DeviceSession info = RemoteDeviceCache.getInstance().getDeviceInfo(key, true);
                if (info != null)
                {
                    // Accumulate.
                    // read() is the volume's total size and write() its free size (GetHDDInfo).
                    total = info.read(StorageLocation.INTERNAL);
                    used = total - info.write(StorageLocation.INTERNAL);

                    if (info.isReady() == true)
                    {
                        // External sizes are added only when the session reports ready. Example:
                        // internal 500 with 200 free and external 1,000 with 400 free give a total
                        // of 1,500 and used of 300 + 600 = 900.
                        total += info.read(StorageLocation.EXTERNAL);
                        used += info.read(StorageLocation.EXTERNAL) - info.write(StorageLocation.EXTERNAL);
                    }
                }

                // Retrieve quality Icon status.
                connection = ConnectionIcons.isConnected(item.getSource());
                if (connection == true)
                {
                    // level first holds the capacity percent and is then replaced by
                    // getLoadLevel's value for it; grade likewise goes from the timer count to
                    // getGrade's value.
                    level = ConnectionIcons.getCapacityPercent(item.getSource(), connection, info);
                    grade = RemoteDeviceCache.getInstance().getTimerCount(key);
                    level = ConnectionIcons.getLoadLevel(level);
                    grade = ConnectionIcons.getGrade(grade);
                    // device becomes 1 when the key is not reachable; the capacity flag is
                    // evaluated only for a reachable device.
                    device = RemoteDeviceCache.getInstance().isReachable(key) == true ? 0 : 1;
                    if (device == 0)
                    {
                        long storageCapacity = RemoteDeviceCache.getInstance().getStorageCapacity(key, false);
                        capacity = (storageCapacity >= 4294967295L) ||
                                (UiUtility.toDaysCeil(storageCapacity * 1000) <= 10);
                    }
                }
            }

            // Create status text.
            boolean remaining = level != 0;
            // remaining is true exactly when level is non-zero; the returned text is HTML, which
            // is turned into spans with CompatUtils.toSpanned on the UI thread.
            statusText = UiUtility.formatTimeRangeHtml(context, total, used, remaining);

            // Retrieve badge count.
            ContentQuery query1 = new ContentQuery();
            query1.addColumn(ContentQuery.COLUMN_NDTY_SYNC_ID);
            query1.addStringCondition(
                    1, 
                    key, 
                    false);
            // The badge counts all of the device's records under the cutoff of now minus
            // 86,400,000 ms, one day, with no path condition.
            query1.addNumberCondition(
                    24,
                    4, 
                    Calendar.getInstance().getTimeInMillis() - 60 * 60 * 24 * 1000);
            query1.setAggregateType(1);
            query1.setLimit(1);
            badgeCount = MediaRepository.getInstance().queryFirstLong(query1);

            // Retrieve image.
            if (loadImage == true && showThumb == true)
            {
                // The crop uses the thumbnail view's layout width and height, so layout params
                // must exist; when no image is available, the item's icon resource is decoded and
                // then treated like any other thumbnail.
                Bitmap image = item.loadThumbnail(false);
                if (image != null)
                {
                    // Create thumbnail.
                    thumbnail = UiUtility.createCroppedThumbnail(
                            context, 
                            image, 
                            holder.thumbnailView.getLayoutParams().width, 
                            holder.thumbnailView.getLayoutParams().height);
                }
                else
                {
                    // Use default.
                    thumbnail = BitmapFactory.decodeResource(context.getResources(), item.getIconRes());
                }
            }
            break;

        default:

            // Other kinds leave every value empty or zero, so the posted update writes empty text
            // and shows neither icon nor badge.
            Logger.logVoid();
            break;
        }

        final String text = statusText;
        final boolean showBadge = badgeCount > 0;

        // Status icon flag.
        boolean showIcon = false;
        // Example: a connected, reachable device with level 0 and grade 2 shows the icon; only
        // VISIBLE is ever set from this flag.
        if (level != 0 || grade != 0 || device != 0 || capacity != false)
        {
            showIcon = true;
        }

        final boolean showIconB = showIcon;

        // Post to UI thread.
        if (Thread.interrupted() == false &&
                cancelled == false)
        {
            // An interrupted or cancelled worker posts nothing, so any thumbnail it built is
            // neither shown nor recycled here.
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    // Rebound or cancelled rows fall to the else branch, which recycles the
                    // thumbnail.
                    if (path.equals(holder.thumbnailView.getTag()) == true &&
                            cancelled == false)
                    {
                        // Write text.
                        holder.sizeView.setText(CompatUtils.toSpanned(text));

                        // Status icon
                        if (showIconB == true)
                        {
                            holder.statusView.setVisibility(View.VISIBLE);
                        }

                        // getStatusCode is read on the UI thread when the update runs; on 0 the
                        // text is rewritten as plain toString() output, dropping the spans, and
                        // the status icon is hidden even if showIconB has just shown it.
                        if (RemoteDeviceCache.getInstance().getStatusCode(key) == 0)
                        {
                            CharSequence seq = holder.sizeView.getText();
                            if (seq != null)
                            {
                                holder.sizeView.setText(seq.toString());
                            } 
                            holder.statusView.setVisibility(View.GONE);
                        }

                        // Badge right padding.
                        int padding = showBadge ? context.getResources().getDimensionPixelSize(R.dimen.folder_viewer_child_padding) : 0;

                        // Reset padding.
                        holder.row.setPadding(0, 0, padding, 0);

                        // Show badge.
                        if (showBadge == true)
                        {
                            holder.badge.setVisibility(View.VISIBLE);
                        }

                        // Set icon.
                        if (thumbnail != null)
                        {
                            // The same status-code check decides the thumbnail: on 0 it is
                            // recycled and the placeholder stays as it is.
                            if (RemoteDeviceCache.getInstance().getStatusCode(key) == 0)
                            {
                                // Image is not shown for this status; release it.
                                thumbnail.recycle();
                            }
                            else
                            {
                                // Use custom thumbnail.
                                holder.thumbnailView.setImageBitmap(thumbnail);
                                Animation anm = AnimationUtils.loadAnimation(context, R.anim.fade_in);
                                holder.thumbnailView.setAnimation(anm);
                                // The thumbnail is shown and the placeholder made INVISIBLE, which
                                // keeps its layout space, after its animation is cleared.
                                holder.thumbnailView.setVisibility(View.VISIBLE);
                                holder.placeholderView.clearAnimation();
                                holder.placeholderView.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                    else
                    {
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
     * Views a status task writes; thumbnailView's tag identifies the bound item.
     */
    public static class StatusHolder
    {
        public TextView row;
        public TextView sizeView;
        public ImageView statusView;
        public ImageView overlayView;
        public ImageView thumbnailView;
        public ImageView placeholderView;
        public ImageView badge;
    }
}
