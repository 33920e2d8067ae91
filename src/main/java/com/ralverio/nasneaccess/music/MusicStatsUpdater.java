/*
 * Gathers a music group's total count, its title count when the group type is 2, and whether it
 * changed during the last day, all on a worker thread. It then posts to the handler. If the title
 * and count views still carry the tags captured at construction, the title view gets the total
 * count text, the count view gets the track line for type 2, and the badge shows when something
 * changed.
 */
package com.ralverio.nasneaccess.music;

import android.content.Context;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.content.ContentGroup;

import java.util.Calendar;

public class MusicStatsUpdater implements Runnable {

    public static class MusicStatsHolder {
        public ImageView badgeView;
        public TextView countText;
        public TextView titleText;
    }

    private Context context = null;
    private Handler handler = null;

    private MusicStatsHolder holder = null;
    private ContentGroup musicStorage = null;
    private String firstTag = "";
    private String secondTag = "";

    public MusicStatsUpdater(final Context context, final Handler handler,
            final MusicStatsHolder holder, final ContentGroup musicStorage) {

        this.context = context;
        this.handler = handler;

        this.holder = holder;
        this.firstTag = holder.titleText.getTag().toString();
        this.secondTag = holder.countText.getTag().toString();
        this.musicStorage = musicStorage;
    }

    @Override
    public void run() {

        long musicCount = musicStorage.getTotalCount(false);
        final String countText = String.format(context.getString(R.string.item_total_count_text),
                musicCount);

        // Stays 0 for any other type, and in that case the formatted track line is never
        // displayed.
        long titleCount = 0;
        if (musicStorage.getType() == 2) {
            titleCount = musicStorage.getTitleCount(false);
        }
        final String detailText = String.format(context.getString(R.string.item_total_track_text),
                titleCount);

        // One day before now, in milliseconds.
        long checkDate = Calendar.getInstance().getTimeInMillis() - DateUtils.DAY_IN_MILLIS;

        final boolean hasUpdatedFiles = this.musicStorage.hasUpdatedSince(checkDate, false);

        if (Thread.interrupted()) {
            return;
        }

        handler.post(new Runnable() {

            @Override
            public void run() {

                // Both tags must still match; otherwise the cell was rebound and nothing is
                // written.
                if (firstTag.equals(holder.titleText.getTag())
                        && secondTag.equals(holder.countText.getTag())) {

                    holder.titleText.setText(countText);

                    // The type is read again on the UI thread; for other types countText keeps its
                    // previous visibility and text.
                    if (musicStorage.getType() == 2) {
                        holder.countText.setVisibility(View.VISIBLE);
                        holder.countText.setText(detailText);
                    }

                    if (hasUpdatedFiles) {
                        holder.badgeView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

    }
}
