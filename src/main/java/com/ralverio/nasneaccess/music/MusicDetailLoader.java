/*
 * Fills one row of a grouped music list from a worker thread. It looks up the track whose sync ID
 * equals position and reads one grouping value from it: artist, genre, device ID, release time,
 * extension or parent folder name, chosen by type. It counts the audio tracks sharing that value
 * and posts the count to the UI through handler. The title and thumbnail tags are captured at
 * construction, and each posted update compares them with the views' current tags, so a row
 * recycled for another item is left untouched. For type 4 it also loads and crops the remote
 * device's thumbnail off the main thread before posting.
 */
package com.ralverio.nasneaccess.music;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.ui.UiUtility;
import com.ralverio.nasneaccess.content.ContentGroup;
import com.ralverio.nasneaccess.content.ContentQuery;
import com.ralverio.nasneaccess.content.MediaRepository;
import com.ralverio.nasneaccess.content.TrackItem;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;

public class MusicDetailLoader implements Runnable {
    private Context context;
    private Handler handler;
    private int position;
    /**
     * type picks the grouping column that the first query fetches and the second query matches; a
     * value outside 2 to 7 adds no column or condition and is only logged.
     */
    private int type;
    private String sourceId;
    private ContentGroup callback;
    private TrackItem item = null;
    /**
     * Cropped device thumbnail, set only for type 4 when the device is cached and its thumbnail
     * loads; the posted update either shows it or recycles it.
     */
    private Bitmap thumbnail = null;
    private DetailViewHolder holder;
    /**
     * Tags as they were when the task was built; a later mismatch with the views' current tags
     * means the row now shows a different item.
     */
    private String titleTag;
    private String thumbTag;

    public MusicDetailLoader(Context context, Handler handler, DetailViewHolder holder, int position, int type,
                             String sourceId, ContentGroup callback) {
        this.context = context;
        this.handler = handler;
        this.holder = holder;
        // Both views must already carry a tag, because a null tag throws a NullPointerException
        // here, on the caller's thread.
        this.titleTag = holder.titleView.getTag().toString();
        this.thumbTag = holder.thumbView.getTag().toString();
        this.position = position;
        this.type = type;
        this.sourceId = sourceId;
        this.callback = callback;
    }

    @Override
    public void run() {
        // The first query reads only the sync ID, the MIME type and the single grouping column
        // that the second query needs from this track.
        ContentQuery query = new ContentQuery();
        query.addColumn(ContentQuery.COLUMN_NDTY_SYNC_ID);
        query.addColumn(ContentQuery.COLUMN_MIME_TYPE);
        switch (type) {
            case 2:
                query.addColumn(ContentQuery.COLUMN_ARTIST);
                break;
            case 3:
                query.addColumn(ContentQuery.COLUMN_GENRE);
                break;
            case 4:
                query.addColumn(ContentQuery.COLUMN_TP_DEVICE_ID);
                break;
            case 5:
                query.addColumn(ContentQuery.COLUMN_RELEASED_TIME);
                break;
            case 6:
                query.addColumn(ContentQuery.COLUMN_EXTENSION);
                break;
            case 7:
                query.addColumn(ContentQuery.COLUMN_PARENT_DIR_NAME);
                break;
            default:
                Logger.logVoid();
        }
        // position is matched against the sync ID column, not used as a list index, and the limit
        // of 1 makes the lookup return at most one row.
        query.addNumberCondition(ContentQuery.COLUMN_NDTY_SYNC_ID, ContentQuery.OPT_EQUAL, position);
        query.setLimit(1);
        item = (TrackItem) MediaRepository.getInstance().queryFirst(query);
        // With no track, the row shows the no-title label and the spinner is hidden; type 4 also
        // puts the default folder thumbnail in place of the loading image.
        if (item == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Check if view has scrolled proper item
                    if (titleTag.equals(holder.titleView.getTag()) && thumbTag.equals(holder.thumbView.getTag())) {
                        // Clear out all text
                        holder.titleView.setText(context.getString(R.string.label_no_title));
                        // Reset thumbnail & clear loading spinner
                        if (type == 4) {
                            holder.thumbView.setImageResource(R.drawable.music_folder_thumb_default);
                        }
                        holder.loadingView.clearAnimation();
                        holder.loadingView.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            // The second query counts tracks that share the grouping value; its first value is
            // read back as a long by queryFirstLong and shown as the track count.
            final ContentQuery query2 = new ContentQuery();
            query2.setAggregateType(1);
            query2.addColumn(ContentQuery.COLUMN_NDTY_SYNC_ID);
            // Parent container conditions
            switch (type) {
                case 2:
                    // Check for matching artist
                    query2.addInCondition(ContentQuery.COLUMN_ARTIST, new String[]{item.getArtist()}, false);
                    break;
                case 3:
                    // Check for matching genre
                    query2.addInCondition(ContentQuery.COLUMN_GENRE, new String[]{item.getGenre()}, false);
                    break;
                case 4:
                    // Check for matching device ID
                    query2.addInCondition(ContentQuery.COLUMN_TP_DEVICE_ID, new String[]{item.getDeviceId()}, false);
                    break;
                case 5:
                    // Check for matching release date
                    query2.addNumberCondition(ContentQuery.COLUMN_RELEASED_TIME, ContentQuery.OPT_EQUAL, item.getReleasedTime());
                    break;
                case 6:
                    // Check for matching extension
                    query2.addInCondition(ContentQuery.COLUMN_EXTENSION, new String[]{item.getExtension()}, false);
                    break;
                case 7:
                    // Check for matching parent directory name
                    query2.addInCondition(ContentQuery.COLUMN_PARENT_DIR_NAME, new String[]{item.getParentDirName()}, false);
                    break;
                default:
                    Logger.logVoid();
            }
            // Results are narrowed to audio and to the filters registered for sourceId, then
            // further by the group's own filter when callback is not null.
            query2.addMediaTypeFilter(ContentQuery.MEDIA_TYPE_AUDIO);
            MediaRepository.getInstance().addColumnFilter(query2, sourceId);
            // Add optional callback to conditions, if applicable
            if (callback != null) {
                callback.applyFilter(query2);
            }
            query2.setLimit(1);
            long count = MediaRepository.getInstance().queryFirstLong(query2);
            // The count is the single argument to the fmt_track_count resource through
            // String.format, so the format must take one integer; a count of 12 is passed as 12.
            final String countDescription = String.format(context.getString(R.string.fmt_track_count), count);
            if (type == 4) {
                // Try to load device image
                com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice device =
                        RemoteDeviceCache.getInstance().getDeviceObject(item.getDeviceId());
                // A device missing from the cache leaves thumbnail null, and the UI update then
                // draws the default folder thumbnail.
                if (device != null) {
                    try {
                        if (false) {
                            throw (TelepathyException2) null;
                        }
                        Bitmap bitmap = device.loadThumbnail(com.draratro.dali.telepathyandroidclientlibrary.settings.NasneDevice.ThumbnailFormat.SMALL_PNG);
                        // The crop size comes from the thumbnail view's layout-param width and
                        // height, read here on the worker thread.
                        thumbnail = UiUtility.createCroppedThumbnail(context, bitmap, holder.thumbView.getLayoutParams().width, holder.thumbView.getLayoutParams().height);
                    } catch (TelepathyException2 e) {
                        // A failed load is only logged; thumbnail stays null and the default
                        // folder image is shown instead.
                        Logger.logException(e);
                    }
                }
            }
            // Thread.interrupted() also clears the flag; a task cancelled with interruption posts
            // nothing, so a stale count never reaches the row.
            if (!Thread.interrupted()) {
                // Update the UI
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Check if the view has been reused for another item
                        if (!titleTag.equals(holder.titleView.getTag()) || !thumbTag.equals(holder.thumbView
                                                                                                    .getTag())) {
                            // Recycle bitmap that is no longer shown
                            if (thumbnail != null) {
                                // The bitmap was never handed to a view, so it is recycled here as
                                // soon as the row turns out to show another item.
                                thumbnail.recycle();
                            }
                        } else {
                            // For types other than 4, only the count text changes, and the
                            // thumbnail and spinner are left as they were.
                            holder.titleView.setText(countDescription);
                            if (type == 4) {
                                if (thumbnail != null) {
                                    holder.thumbView.setImageBitmap(thumbnail);
                                    // Clear loading spinner
                                    holder.loadingView.clearAnimation();
                                    holder.loadingView.setVisibility(View.GONE);
                                } else {
                                    holder.thumbView.setImageResource(R.drawable.music_folder_thumb_default);
                                    // Clear loading spinner
                                    holder.loadingView.clearAnimation();
                                    holder.loadingView.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Views of one row that the task writes to; the titleView and thumbView tags identify which
     * item the row currently shows.
     */
    public static class DetailViewHolder {
        public ImageView thumbView;
        public TextView titleView;
        public ImageView loadingView;
    }
}
