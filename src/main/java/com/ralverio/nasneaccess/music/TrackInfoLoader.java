/*
 * Looks up one track by its sync id on a worker thread and posts its details to a list row through
 * the handler. A missing track fills the row with the unknown-value text. A found track shows its
 * number, title, duration, artist and album, plus a badge when its database date is under a day
 * old. When checkStatus is set, a folder icon marks tracks under the shared or upload folder, and
 * the row's paddings adjust for the badge and the icon. Each post checks the subtitle and title
 * tags captured at construction, so a rebound row is left alone.
 */
package com.ralverio.nasneaccess.music;

import android.content.Context;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.ui.UiUtility;
import com.ralverio.nasneaccess.content.ContentQuery;
import com.ralverio.nasneaccess.content.MediaRepository;
import com.ralverio.nasneaccess.content.TrackItem;

import java.util.Calendar;

public class TrackInfoLoader implements Runnable {

    public static class TrackInfoHolder {
        public ImageView iconView;
        public ImageView badgeView;
        public TextView detailText;
        public TextView subtitleText;
        public TextView titleText;
        public TextView trailingText;
        public TextView extraText;
    }

    private Context context = null;
    private Handler handler = null;

    private TrackInfoHolder holder = null;
    private String firstTag = "";
    private String secondTag = "";
    /**
     * Sync id that the query matches on.
     */
    private int index = -1;
    /**
     * When true, run() checks the track's path to choose a folder icon.
     */
    private boolean checkStatus = false;

    private TrackItem musicItem = null;
    /**
     * Set by run() before the post reads it on the UI thread; 0 means no folder icon and is kept
     * unless checkStatus is true.
     */
    private int iconType = 0;

    /**
     * subtitleText and titleText need non-null String tags; they become the row identity checked
     * before every update.
     */
    public TrackInfoLoader(final Context context, final Handler handler,
            final TrackInfoHolder holder, final int columnValue, final boolean isAppRoot) {

        this.context = context;
        this.handler = handler;

        this.holder = holder;
        this.firstTag = holder.subtitleText.getTag().toString();
        this.secondTag = holder.titleText.getTag().toString();
        this.index = columnValue;
        this.checkStatus = isAppRoot;
    }

    @Override
    public void run() {
        ContentQuery cq = new ContentQuery();

        // columns to fetch, by column id
        cq.addColumn(ContentQuery.COLUMN_NDTY_SYNC_ID);
        cq.addColumn(ContentQuery.COLUMN_TITLE);
        cq.addColumn(ContentQuery.COLUMN_DURATION);
        cq.addColumn(ContentQuery.COLUMN_ARTIST);
        cq.addColumn(ContentQuery.COLUMN_ALBUM);
        cq.addColumn(ContentQuery.COLUMN_MIME_TYPE);
        cq.addColumn(ContentQuery.COLUMN_UPDATED_DB_DATE);
        cq.addColumn(ContentQuery.COLUMN_TP_DEVICE_ID);
        cq.addColumn(ContentQuery.COLUMN_PATH);
        cq.addColumn(ContentQuery.COLUMN_FILE_NAME);
        cq.addColumn(ContentQuery.COLUMN_THUMBNAIL);
        cq.addColumn(ContentQuery.COLUMN_MODIFIED_TIME);

        // Equality on the sync id with a limit of 1; a null result is treated as no such track.
        cq.addNumberCondition(ContentQuery.COLUMN_NDTY_SYNC_ID, ContentQuery.OPT_EQUAL, index);

        cq.setLimit(1);

        musicItem = (TrackItem) MediaRepository.getInstance().queryFirst(cq);

        if (musicItem == null) {

            // For a missing track, the first three text views show the unknown-value string and
            // the other two are cleared.
            final String noDataText = context.getString(R.string.detail_unknown_value);

            handler.post(new Runnable() {

                @Override
                public void run() {

                    if (firstTag.equals(holder.subtitleText.getTag())
                            && secondTag.equals(holder.titleText.getTag())) {

                        holder.titleText.setText(noDataText);

                        holder.subtitleText.setText(noDataText);

                        holder.detailText.setText(noDataText);

                        holder.trailingText.setText("");

                        holder.extraText.setText("");
                    }
                }
            });
        } else {
            // Age of the track's database entry; e.g. an entry stored 3 hours ago gives 10,800,000
            // ms, which is under DAY_IN_MILLIS, so the badge appears.
            final long ageMillis = Calendar.getInstance().getTimeInMillis() - musicItem.getUpdatedDbDate();

            if (checkStatus == true) {
                // The shared-folder check is tried first, so it wins when a path passes both
                // checks.
                if (UiUtility.isUnderSharedFolder(musicItem.getDeviceId(), musicItem.getPath())) {
                    iconType = 2;
                } else if (UiUtility.isUnderUploadFolder(musicItem.getDeviceId(), musicItem.getPath())) {
                    iconType = 1;
                }
            }

            // An interrupted load posts nothing, leaving the row as it was.
            if (Thread.interrupted()) {
                return;
            }

            final String noDataText = context.getString(R.string.detail_unknown_value);
            String numberText = noDataText;
            String titleText = context.getString(R.string.library_default_list_title);
            String detailText = context.getString(R.string.library_default_list_detail);
            String trailingText = "";
            String extraText = "";

            if (musicItem != null) {
                int trackNumber = musicItem.getTrackNumber();
                // Only 1 to 99 are shown as numbers; e.g. 0 or 100 falls back to the unknown-value
                // text.
                if (trackNumber < 1 || trackNumber > 99) {
                    numberText = noDataText;
                } else {
                    numberText = String.valueOf(trackNumber);
                }
                titleText = musicItem.getTitle();
                detailText = musicItem.getArtist();
                trailingText = musicItem.getAlbum();

                extraText = UiUtility.formatDuration(context, musicItem.getDuration());
            }

            // Final copies so the posted runnable can capture them.
            final String number = numberText;
            final String title = titleText;

            final String duration = extraText;
            final String artist = detailText;
            final String album = trailingText;

            handler.post(new Runnable() {

                @Override
                public void run() {

                    if (firstTag.equals(holder.subtitleText.getTag())
                            && secondTag.equals(holder.titleText.getTag())) {

                        // Values go to views in this order: titleText gets the number,
                        // subtitleText the title, detailText the duration, trailingText the artist
                        // and extraText the album.
                        holder.titleText.setText(number);

                        holder.subtitleText.setText(title);

                        holder.detailText.setText(duration);
                        holder.trailingText.setText(artist);
                        holder.extraText.setText(album);

                        int leftResId = R.dimen.titleTrailingMargin;

                        // A track under a day old shows the badge and gets the wider subtitle
                        // margin to clear it; the badge is never hidden here.
                        if (ageMillis < DateUtils.DAY_IN_MILLIS) {
                            holder.badgeView.setVisibility(View.VISIBLE);
                            leftResId = R.dimen.titleTrailingWithBadgeMargin;
                        }

                        // Sets only the subtitle's right padding, using the margin chosen above.
                        holder.subtitleText.setPadding(0, 0, context.getResources()
                                .getDimensionPixelSize(leftResId), 0);

                        int leftPaddingValue = 0;
                        int rightPaddingValue = 0;

                        // Case 1 (the upload-folder check in run()) shows the uploaded_folder
                        // drawable and case 2 (the shared-folder check) shared_folder.
                        switch (iconType) {
                            case 0:
                                // With no icon, the view is removed from layout and the trailing
                                // text uses the without-icon margin.
                                holder.iconView.setVisibility(View.GONE);
                                leftPaddingValue = context.getResources()
                                        .getDimensionPixelSize(R.dimen.trailingTextMargin);
                                rightPaddingValue = context.getResources()
                                        .getDimensionPixelSize(R.dimen.trailingTextWithoutIconMargin);
                                break;
                            case 1:
                                holder.iconView.setVisibility(View.VISIBLE);
                                holder.iconView.setImageResource(R.drawable.uploaded_folder);
                                leftPaddingValue = context.getResources()
                                        .getDimensionPixelSize(R.dimen.trailingTextMargin);
                                rightPaddingValue = context.getResources()
                                        .getDimensionPixelSize(R.dimen.trailingTextWithIconMargin);
                                break;
                            case 2:
                                holder.iconView.setVisibility(View.VISIBLE);
                                holder.iconView.setImageResource(R.drawable.shared_folder);
                                leftPaddingValue = context.getResources()
                                        .getDimensionPixelSize(R.dimen.trailingTextMargin);
                                rightPaddingValue = context.getResources()
                                        .getDimensionPixelSize(R.dimen.trailingTextWithIconMargin);
                                break;
                            default:
                                rightPaddingValue = context.getResources()
                                        .getDimensionPixelSize(leftResId);
                                Logger.logVoid();
                                break;
                        }
                        // The left padding is trailingTextMargin for every icon case; the right
                        // padding is the wider with-icon margin when an icon is visible.
                        holder.trailingText.setPadding(leftPaddingValue, 0, rightPaddingValue, 0);
                    }

                }

            });
        }
    }
}
