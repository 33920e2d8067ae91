/*
 * Builds the one-line summary and the new-item badge for a folder list row on a worker thread,
 * then applies them on the thread behind the given Handler. run() branches on item.getKind().
 * Kinds 1 to 3 ask MediaRepository for size and count aggregates and for a count of records past a
 * one-day cutoff. Kind 4 reads external storage through StatFs, and kind 5 reads the local file's
 * timestamp and length. The row's tag is captured as a string in the constructor and compared
 * again on the UI thread, so a row rebound to another item keeps its own text.
 */
package com.ralverio.nasneaccess.folder;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.CompatUtils;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.ui.UiUtility;
import com.ralverio.nasneaccess.content.ContentQuery;
import com.ralverio.nasneaccess.content.MediaRepository;
import com.draratro.dali.codec.PathUtils;

import java.io.File;
import java.util.Calendar;

/**
 * Background task that builds the info text and badge of a folder row.
 * 
 */
public class FolderInfoTask implements Runnable
{
    /**
     * Used for string and dimension resources and for date and size formatting, both on the worker
     * and in the posted runnable.
     */
    private Context     context = null;
    /**
     * Views are only touched inside the runnable posted to this handler, never on the worker
     * thread that calls run().
     */
    private Handler     handler = null;
    /**
     * Views to update; row's tag identifies which item the row currently shows.
     */
    private InfoHolder  holder  = null;
    /**
     * Snapshot of the row's tag taken at construction and compared on the UI thread to detect that
     * the row was rebound.
     */
    private String      path    = null;
    private FolderItem  item    = null;

    /**
     * Reads holder.row's tag immediately, so the tag must be set before the task is created; a
     * null tag throws NullPointerException here.
     */
    public FolderInfoTask(Context context, Handler handler, InfoHolder holder, FolderItem item)
    {
        this.context = context;
        this.handler = handler;
        this.holder = holder;
        this.path = holder.row.getTag().toString();
        this.item = item;
    }

    // ********************************************************
    // implements Runnable
    // ********************************************************

    @Override
    public void run()
    {
        // Background.
        String infoText = "";
        // Stays 0 for kinds 0, 4, 5 and unknown kinds, so only kinds 1 to 3 can turn the badge on.
        long badgeCount = 0;

        switch (item.getKind())
        {
        case 0:

            // Kind 0 only logs; infoText stays empty and the posted update writes an empty string.
            Logger.logVoid();
            break;

        // Kinds 1 and 2 share one path: each query filters on the device key and the remote path,
        // passes true as the path condition's last argument, and reads the first long of a one-row
        // result.
        case 1:
        case 2:
        {
            // Retrieve data size(bytes).
            long totalAmount = 0;
            ContentQuery query1 = new ContentQuery();
            query1.addColumn(ContentQuery.COLUMN_SIZE);
            query1.addStringCondition(
                    1, 
                    item.getSource().getDeviceKey(), 
                    false);
            query1.addStringCondition(
                    3, 
                    item.getRemoteItem().getPath(), 
                    true);
            // The size column with aggregate type 2 supplies totalAmount, which is only shown when
            // the count is positive.
            query1.setAggregateType(2);
            query1.setLimit(1);
            totalAmount = MediaRepository.getInstance().queryFirstLong(query1);

            // Retrieve data count.
            int totalCount = 0;
            ContentQuery query2 = new ContentQuery();
            query2.addColumn(ContentQuery.COLUMN_NDTY_SYNC_ID);
            query2.addStringCondition(
                    1, 
                    item.getSource().getDeviceKey(), 
                    false);
            query2.addStringCondition(
                    3, 
                    item.getRemoteItem().getPath(), 
                    true);
            query2.setAggregateType(1);
            query2.setLimit(1);
            // Cast to int; this count decides between the empty text and the formatted one.
            totalCount = (int)MediaRepository.getInstance().queryFirstLong(query2);

            // Create text.
            if (totalCount <= 0)
            {
                // No items.
                String info1 = context.getString(R.string.viewer_0_items);
                // The empty case formats no size and reuses info1 twice, giving info1 + items
                // label + four spaces + info1 + a space + zero-byte label.
                String info2 = info1 + " " + context.getString(R.string.viewer_0_byte);
                infoText = info1 + context.getString(R.string.viewer_items) + "    " + info2;
            }
            else
            {
                String info1 = UiUtility.formatFileSize(context, totalAmount);
                // Example: a count of 12 and 3,500,000 bytes gives "12" + the items label + four
                // spaces + formatFileSize's text for 3,500,000.
                infoText = String.valueOf(totalCount) + context.getString(R.string.viewer_items) + "    " + info1;
            }

            // Retrieve badge count.
            ContentQuery query3 = new ContentQuery();
            query3.addColumn(ContentQuery.COLUMN_NDTY_SYNC_ID);
            query3.addStringCondition(
                    1, 
                    item.getSource().getDeviceKey(), 
                    false);
            query3.addStringCondition(
                    3, 
                    item.getRemoteItem().getPath(), 
                    true);
            // Arguments 24 and 4 with now minus 60*60*24*1000 = 86,400,000 ms, one day earlier;
            // the product fits in an int, so it does not overflow before being subtracted from the
            // long time.
            query3.addNumberCondition(
                    24,
                    4, 
                    Calendar.getInstance().getTimeInMillis() - 60 * 60 * 24 * 1000);
            query3.setAggregateType(1);
            query3.setLimit(1);
            // Any positive result turns the badge on; the number itself is never shown.
            badgeCount = MediaRepository.getInstance().queryFirstLong(query3);
            break;
        }

        case 3:
        {
            // Directory rows add the records for their own path to those for the path followed by
            // File.separator, so each total comes from two queries.
            if (item.isDirectory())
            {
                // Retrieve data size(bytes).
                long dirAmount = 0;
                ContentQuery query1 = new ContentQuery();
                query1.addColumn(ContentQuery.COLUMN_SIZE);
                query1.addStringCondition(
                        1, 
                        item.getSource().getDeviceKey(), 
                        false);
                query1.addStringCondition(
                        3, 
                        item.getRemoteItem().getPath(), 
                        false);
                query1.setAggregateType(2);
                query1.setLimit(1);
                dirAmount = MediaRepository.getInstance().queryFirstLong(query1);

                // Add to total amount.
                query1.clearWhere();
                query1.addStringCondition(
                        1, 
                        item.getSource().getDeviceKey(), 
                        false);
                query1.addStringCondition(
                        3, 
                        item.getRemoteItem().getPath() + File.separator, 
                        true);
                // Sum of the two lookups; 1,000 bytes for the directory itself and 9,000 for the
                // second lookup give 10,000.
                long totalAmount = dirAmount + MediaRepository.getInstance().queryFirstLong(query1);

                // Retrieve data count.
                int dirCount = 0;
                ContentQuery query2 = new ContentQuery();
                query2.addColumn(ContentQuery.COLUMN_NDTY_SYNC_ID);
                query2.addStringCondition(
                        1, 
                        item.getSource().getDeviceKey(), 
                        false);
                query2.addStringCondition(
                        3, 
                        item.getRemoteItem().getPath(), 
                        false);
                query2.setAggregateType(1);
                query2.setLimit(1);
                dirCount = (int)MediaRepository.getInstance().queryFirstLong(query2);

                // Add to total count.
                query2.clearWhere();
                query2.addStringCondition(
                        1, 
                        item.getSource().getDeviceKey(), 
                        false);
                query2.addStringCondition(
                        3, 
                        item.getRemoteItem().getPath() + File.separator, 
                        true);
                // The count follows the same two-step pattern; 2 plus 5 gives a totalCount of 7.
                int totalCount = dirCount + (int)MediaRepository.getInstance().queryFirstLong(query2);

                // Create text.
                if (totalCount <= 0)
                {
                    // No items.
                    String info1 = context.getString(R.string.viewer_0_items);
                    String info2 = info1 + " " + context.getString(R.string.viewer_0_byte);
                    infoText = info1 + context.getString(R.string.viewer_items) + "    " + info2;
                }
                else
                {
                    String info1 = UiUtility.formatFileSize(context, totalAmount);
                    infoText = String.valueOf(totalCount) + context.getString(R.string.viewer_items) + "    " + info1;
                }

                // Retrieve badge count.
                ContentQuery query3 = new ContentQuery();
                query3.addColumn(ContentQuery.COLUMN_NDTY_SYNC_ID);
                query3.addStringCondition(
                        1, 
                        item.getSource().getDeviceKey(), 
                        false);
                // Unlike size and count, the badge lookup uses the directory path once, with true.
                query3.addStringCondition(
                        3, 
                        item.getRemoteItem().getPath(), 
                        true);
                query3.addNumberCondition(
                        24,
                        4, 
                        Calendar.getInstance().getTimeInMillis() - 60 * 60 * 24 * 1000);
                query3.setAggregateType(1);
                query3.setLimit(1);
                badgeCount = MediaRepository.getInstance().queryFirstLong(query3);
            }
            else
            {
                // File : Timestamps and file size.
                long time = item.getRemoteItem().getLastModified();
                // Date and time come from DateFormat's formats for the device's settings and are
                // joined with a space.
                String info1 = DateFormat.getDateFormat(context).format(time) + " " + DateFormat.getTimeFormat(context).format(time);
                String info2 = UiUtility.formatFileSize(context, item.getRemoteItem().getSize());
                // viewer_timestamp is a format string taking the date-time as its single argument;
                // the size follows after four spaces.
                infoText = String.format(context.getString(R.string.viewer_timestamp), info1) + "    " + info2;

                // Retrieve badge count.
                ContentQuery query4 = new ContentQuery();
                query4.addColumn(ContentQuery.COLUMN_NDTY_SYNC_ID);
                query4.addStringCondition(
                        1, 
                        item.getSource().getDeviceKey(), 
                        false);
                // A file's badge lookup matches its exact parent path and file name, with false on
                // both, so it counts only that file's own records under the one-day condition.
                query4.addStringCondition(
                        3, 
                        PathUtils.getParentPath(item.getRemoteItem().getPath()), 
                        false);
                query4.addStringCondition(
                        6, 
                        item.getRemoteItem().getFileName(), 
                        false);
                query4.addNumberCondition(
                        24, 
                        4, 
                        Calendar.getInstance().getTimeInMillis() - 60 * 60 * 24 * 1000);
                query4.setAggregateType(1);
                query4.setLimit(1);
                badgeCount = MediaRepository.getInstance().queryFirstLong(query4);
            }
            break;
        }

        case 4:

            // Retrieve data size(bytes).
            long totalAmount2 = 0;
            long freeAmount = 0;
            try
            {
                // Retrieve space of the external storage.
                if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
                {
                    StatFs stats = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
                    // Example: a block size of 4,096 with 1,000 blocks and 250 available gives a
                    // total of 4,096,000 and free space of 1,024,000; used is shown as their
                    // difference, 3,072,000.
                    totalAmount2 = CompatUtils.getBlockSize(stats) * CompatUtils.getBlockCount(stats);
                    freeAmount = CompatUtils.getBlockSize(stats) * CompatUtils.getAvailableBlocks(stats);
                }
            }
            catch (IllegalArgumentException e)
            {
                // StatFs failed.
                Logger.logException(e);
            }

            // Create text.
            String info1 = UiUtility.formatFileSize(context, totalAmount2 - freeAmount);
            // Used is always derived as total minus free, never read directly.
            String info2 = UiUtility.formatFileSize(context, freeAmount);
            infoText = String.format(context.getString(R.string.viewer_usage_status), info1) + "    " + String.format(context.getString(R.string.viewer_free_space), info2);
            break;

        case 5:

            // Retrieve timestamp.
            long lastModified = item.getLocalFile().lastModified();

            // Kind 5 reads the local file directly; directories show only the timestamp, and files
            // add the formatted length after four spaces.
            if (item.isDirectory())
            {
                // Directory : Timestamps.
                String info = DateFormat.getDateFormat(context).format(lastModified) + " " + DateFormat.getTimeFormat(context).format(lastModified);
                infoText = String.format(context.getString(R.string.viewer_timestamp), info);
            }
            else
            {
                // File : Timestamps and file size.
                String info1a = DateFormat.getDateFormat(context).format(lastModified) + " " + DateFormat.getTimeFormat(context).format(lastModified);
                String info2a = UiUtility.formatFileSize(context, item.getLocalFile().length());
                infoText = String.format(context.getString(R.string.viewer_timestamp), info1a) + "    " + info2a;
            }
            break;

        default:
            break;
        }

        // Copied into final locals so the posted runnable can read them; showBadge is true only
        // for a positive count, so 0 leaves the badge as it was.
        final String statusText = infoText;
        final boolean showBadge = badgeCount > 0;

        // Post to UI thread.
        if (Thread.interrupted() == false)
        {
            // Thread.interrupted() also clears the interrupt flag; an interrupted worker drops its
            // result and posts nothing.
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    // String.equals matches only while the row's tag is still a String equal to
                    // the captured path, so a row rebound during the work is left untouched.
                    if (path.equals(holder.row.getTag()) == true)
                    {
                        // Write text.
                        holder.infoView.setText(statusText);

                        // Badge right padding.
                        int padding = showBadge ? context.getResources().getDimensionPixelSize(R.dimen.folder_viewer_child_padding) : 0;

                        // Reset padding.
                        holder.row.setPadding(0, 0, padding, 0);

                        // Show badge.
                        if (showBadge == true)
                        {
                            // Padding is reset in both cases, to the child padding dimension with
                            // a badge and to 0 without; visibility is only ever set to VISIBLE
                            // here, never hidden.
                            holder.badgeView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
    }

    /**
     * View bundle the task writes; row carries the identifying tag, infoView receives the text and
     * badgeView is shown for a positive badge count.
     */
    public static class InfoHolder
    {
        public TextView row;
        public TextView infoView;
        public ImageView badgeView;
    }
}
