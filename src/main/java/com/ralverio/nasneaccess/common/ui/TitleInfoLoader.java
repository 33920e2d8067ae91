/*
 * Builds the display texts for one row in run, meant for a worker thread, then posts them to the
 * given handler. The tag string taken from the title view at construction is the row's identity;
 * the posted runnable compares it with the view's tag at that moment. A record that is not a
 * TrackItem gets only a title, and the artist, album and duration views then receive null text,
 * which clears them.
 */
package com.ralverio.nasneaccess.common.ui;

import android.content.Context;
import android.os.Handler;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.content.FileRecord;
import com.ralverio.nasneaccess.content.TrackItem;

/**
 * Loads the title, artist, album and duration of one queued track off the UI thread (the record's
 * getters may query the media database) and posts them to the holder's views. The texts are set
 * only while the title view still carries the tag captured at construction, so a recycled row
 * never shows another track.
 */
public class TitleInfoLoader implements Runnable {

    /**
     * The four views of one row; the loader writes all of them together in one posted step.
     */
    public static class ViewHolder {
        public TextView titleView;
        public TextView albumView;
        public TextView artistView;
        public TextView durationView;
    }

    private Context context = null;
    private Handler handler = null;
    private ViewHolder holder = null;
    private FileRecord record = null;
    private String titleTag = null;

    /**
     * The holder's title view must already carry a non-null tag.
     */
    public TitleInfoLoader(Context context, Handler handler, ViewHolder holder, FileRecord record) {
        this.context = context;
        this.handler = handler;
        this.holder = holder;
        this.record = record;
        // The tag is turned into a string once here, so the later check compares text and does not
        // depend on the tag object staying the same.
        this.titleTag = holder.titleView.getTag().toString();
    }

    @Override
    public void run() {
        // Empty values get the same fallback texts as the local queue's rows.
        String title = record.getTitle();
        if (title == null || title.isEmpty()) {
            title = context.getString(R.string.text_unknown_title);
        }

        String artist = null;
        String album = null;
        String duration = null;
        if (record instanceof TrackItem) {
            TrackItem track = (TrackItem) record;
            artist = track.getArtist();
            if (artist == null || artist.isEmpty()) {
                artist = context.getString(R.string.text_unknown_path);
            }
            album = track.getAlbum();
            if (album == null || album.isEmpty()) {
                album = context.getString(R.string.text_unknown_album);
            }
            duration = UiUtility.formatDuration(context, track.getDuration());
        }

        // An interrupt set while the getters ran, such as a cancelled task, skips the post so no
        // stale texts are queued; isInterrupted leaves the flag set.
        if (Thread.currentThread().isInterrupted()) {
            return;
        }

        // Final copies so the anonymous runnable can read the values.
        final String titleText = title;
        final String artistText = artist;
        final String albumText = album;
        final String durationText = duration;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // String.valueOf turns a cleared tag into "null", so this comparison never throws;
                // titleTag itself is non-null because it came from toString.
                if (!titleTag.equals(String.valueOf(holder.titleView.getTag()))) {
                    return;
                }
                holder.titleView.setText(titleText);
                holder.artistView.setText(artistText);
                holder.albumView.setText(albumText);
                holder.durationView.setText(durationText);
            }
        });
    }
}
