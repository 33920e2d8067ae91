/*
 * Computes a music group's total item count, and whether anything in it changed during the last
 * day, on a worker thread. It then posts to the handler to write the count text and show the
 * update badge. On the UI thread it checks the title and badge tags captured at construction, so a
 * rebound cell keeps its new contents.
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

public class MusicCountUpdater implements Runnable {

    public static class MusicCountHolder {
        public ImageView badgeView;
        public TextView titleText;
    }

    private Context context = null;
    private Handler handler = null;

    private MusicCountHolder holder = null;
    private ContentGroup musicStorage = null;
    private String firstTag = "";
    private String secondTag = "";

    public MusicCountUpdater(final Context context, final Handler handler,
            final MusicCountHolder holder, final ContentGroup musicStorage) {

        this.context = context;
        this.handler = handler;

        this.holder = holder;
        this.firstTag = holder.titleText.getTag().toString();
        this.secondTag = holder.badgeView.getTag().toString();
        this.musicStorage = musicStorage;
    }

    @Override
    public void run() {

        // The count is passed as a long into the item_total_count_text format string.
        long musicCount = musicStorage.getTotalCount(false);
        final String countText = String.format(context.getString(R.string.item_total_count_text),
                musicCount);

        // Now minus 24 hours in milliseconds; an update after this moment turns the badge on.
        long checkDate = Calendar.getInstance().getTimeInMillis() - DateUtils.DAY_IN_MILLIS;

        final boolean hasUpdatedFiles = this.musicStorage.hasUpdatedSince(checkDate, false);

        if (Thread.interrupted()) {
            return;
        }

        handler.post(new Runnable() {

            @Override
            public void run() {

                if (firstTag.equals(holder.titleText.getTag())
                        && secondTag.equals(holder.badgeView.getTag())) {

                    holder.titleText.setText(countText);

                    // The badge is only ever made visible here, never hidden, so its existing
                    // visibility stays when nothing changed.
                    if (hasUpdatedFiles) {
                        holder.badgeView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

    }
}
