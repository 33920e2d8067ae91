/*
 * Loads one track row of the music list on a worker thread. It queries the track whose sync ID
 * equals position, prepares cropped artwork and a matching shadow gradient, and posts the text,
 * badges and images to the UI through handler. Artwork comes from a default resource, the
 * thumbnail cache, or an asynchronous server load whose callback posts its own update later. The
 * artwork and title tags captured at construction are compared with the views' current tags before
 * every UI change. A recycled row therefore keeps its new content, and bitmaps that were never
 * shown are recycled.
 */
package com.ralverio.nasneaccess.music;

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
import com.ralverio.nasneaccess.common.image.ImageLoader;
import com.ralverio.nasneaccess.common.image.ThumbnailLoader;
import com.ralverio.nasneaccess.common.ui.UiUtility;
import com.ralverio.nasneaccess.content.ContentQuery;
import com.ralverio.nasneaccess.content.MediaRepository;
import com.ralverio.nasneaccess.content.TrackItem;

import java.util.Calendar;

public class MusicTrackLoader implements Runnable {
    private Context context;
    private Handler handler;
    /**
     * Null until run() queries the track; the posted text update reads it from the main thread.
     */
    private TrackItem track = null;
    private ViewHolder holder;
    /**
     * Written by applyArtwork, either during run() or later from the server callback, and copied
     * into a final local before each post.
     */
    private Bitmap scaledBitmap = null;
    private Bitmap gradientBitmap = null;
    private int position;
    /**
     * Tags captured at construction; every UI update requires both to still equal the views' tags.
     */
    private String imageTag;
    private String titleTag;
    /**
     * 0 means no badge, 1 the upload badge and 2 the shared badge; it is set only when loadImage
     * is true.
     */
    private int badgeType = 0;
    /**
     * When false, the track text is still loaded, but no artwork is prepared and no badge is
     * chosen.
     */
    private boolean loadImage;

    public MusicTrackLoader(Context context, Handler handler, ViewHolder holder, int position, boolean loadImage) {
        this.context = context;
        this.handler = handler;
        this.holder = holder;
        // Both tags must be set before construction, because a null tag throws here on the
        // caller's thread.
        this.imageTag = holder.artwork.getTag().toString();
        this.titleTag = holder.titleView.getTag().toString();
        this.position = position;
        this.loadImage = loadImage;
    }

    /**
     * Turns thumb, or the default artwork when thumb is null, into a bitmap cropped to the artwork
     * view's layout size. It also builds a corner-shadow bitmap tinted with the crop's center
     * pixel; a 120 by 90 crop samples the pixel at (60, 45). Results go to the shared fields, not
     * to any view. A non-null thumb must be a BitmapDrawable, or the cast throws.
     */
    public void applyArtwork(Drawable thumb, boolean hasArtwork) {
        Bitmap artwork = null;
        // A null thumb means the track has no thumbnail or the server returned none, so the
        // packaged default artwork is decoded instead.
        if (thumb == null) {
            // Use default resource image
            artwork = BitmapFactory.decodeResource(context.getResources(), R.drawable.music_artwork_default);
        } else {
            // Use bitmap from Drawable
            artwork = ((BitmapDrawable) thumb).getBitmap();
        }
        // Crop bitmap to fit in container
        scaledBitmap = UiUtility.createCroppedThumbnail(context, artwork, holder.artwork.getLayoutParams().width,
                                                        holder.artwork.getLayoutParams().height);
        // Create gradient version based on the artwork's center color
        gradientBitmap =
                UiUtility.createCornerShadowBitmap(scaledBitmap.getPixel(scaledBitmap.getWidth() / 2,
                                                                         scaledBitmap.getHeight() / 2),
                                                   context.getResources().getDimensionPixelSize(R.dimen.music_artwork_width),
                                                   context.getResources().getDimensionPixelSize(R.dimen.music_artwork_shadow_size),
                                                   context.getResources().getDimensionPixelSize(R.dimen.music_artwork_shadow_width),
                                                   context.getResources().getDimensionPixelSize(R.dimen.music_artwork_shadow_size));
    }

    @Override
    public void run() {
        // Fetches every column that the row text, newness check, badge choice and thumbnail lookup
        // read from the track.
        ContentQuery query = new ContentQuery();
        // Columns to fetch
        query.addColumn(ContentQuery.COLUMN_NDTY_SYNC_ID);
        query.addColumn(ContentQuery.COLUMN_TITLE);
        query.addColumn(ContentQuery.COLUMN_DURATION);
        query.addColumn(ContentQuery.COLUMN_ARTIST);
        query.addColumn(ContentQuery.COLUMN_ALBUM);
        query.addColumn(ContentQuery.COLUMN_MIME_TYPE);
        query.addColumn(ContentQuery.COLUMN_UPDATED_DB_DATE);
        query.addColumn(ContentQuery.COLUMN_TP_DEVICE_ID);
        query.addColumn(ContentQuery.COLUMN_PATH);
        query.addColumn(ContentQuery.COLUMN_FILE_NAME);
        query.addColumn(ContentQuery.COLUMN_THUMBNAIL);
        query.addColumn(ContentQuery.COLUMN_MODIFIED_TIME);
        // Select current item
        query.addNumberCondition(ContentQuery.COLUMN_NDTY_SYNC_ID, ContentQuery.OPT_EQUAL, position);
        // position is matched as the track's sync ID, and the limit of 1 returns at most one row.
        query.setLimit(1);
        // Execute query
        track = (TrackItem) MediaRepository.getInstance().queryFirst(query);
        // With no track, the title and subtitle get the no-title label, the other texts are
        // emptied, the empty artwork replaces the image, and the spinner and gradient are cleared,
        // all only if the row still shows this item.
        if (track == null) {
            // Resolved on the worker thread so the posted runnable only has to touch views.
            final String emptyText = context.getString(R.string.label_no_title);
            // Update UI
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Check if view has scrolled proper item
                    if (imageTag.equals(holder.artwork.getTag()) && titleTag.equals(holder.titleView.getTag())) {
                        // Clear out all text
                        holder.titleView.setText(emptyText);
                        holder.subtitleView.setText(emptyText);
                        holder.detailView.setText("");
                        holder.extraView.setText("");
                        // Clear artwork, badges, & loading spinner
                        holder.artwork.setImageResource(R.drawable.music_artwork_empty);
                        holder.loadingIndicator.clearAnimation();
                        holder.loadingIndicator.setVisibility(View.GONE);
                        holder.secondaryArtwork.setImageDrawable(null);
                    }
                }
            });
        } else {
            // Time since last update in milliseconds
            final long millisNewnessDisplay = Calendar.getInstance().getTimeInMillis() - track.getUpdatedDbDate();
            // The shared-folder check runs first, so a path that also lies under the upload folder
            // gets the shared badge (2).
            if (loadImage) {
                // Get badge to display
                if (UiUtility.isUnderSharedFolder(track.getDeviceId(), track.getPath())) {
                    badgeType = 2;
                } else if (UiUtility.isUnderUploadFolder(track.getDeviceId(), track.getPath())) {
                    badgeType = 1;
                }
                // See if thumbnail is necessary
                if (!track.hasThumbnail()) {
                    // With no thumbnail on the track, default artwork is prepared now and set by
                    // the text update further down.
                    applyArtwork(null, false);
                }
                // Check cache
                else {
                    // A cached drawable is applied synchronously, so the text update further down
                    // also sets the artwork and clears the spinner.
                    Drawable cached = ThumbnailLoader.getThumbnailForContent(track);
                    if (cached != null) {
                        applyArtwork(cached, true);
                    }
                    // Launch request to server
                    else {
                        // Check if view has been updated
                        if (!imageTag.equals(holder.artwork.getTag())) {
                            // The row was recycled before the request, so returning here posts
                            // nothing at all, not even the text.
                            return;
                        }
                        // Load the thumbnail
                        int nIndex = Integer.parseInt((String) holder.artwork.getTag());
                        // The callback can arrive after run() has returned. It writes the same
                        // bitmap fields, so each posted update works from its own copy of them.
                        ImageLoader.getInstance().loadFromServer(track, nIndex, new ImageLoader.Callback() {
                            @Override
                            public void onLoaded(Drawable thumb) {
                                // Return if interrupted
                                if (Thread.interrupted()) {
                                    return;
                                }
                                // Check if thumbnail same as current position (quick scrolling)
                                if (!imageTag.equals(holder.artwork.getTag())) {
                                    return;
                                }
                                // Create artwork and gradient bitmaps
                                if (thumb == null) {
                                    // A failed or empty server load still produces default
                                    // artwork, so a row that still matches is not left showing the
                                    // spinner.
                                    applyArtwork(null, false);
                                } else {
                                    applyArtwork(thumb, true);
                                }
                                final Bitmap loadedScaled = scaledBitmap;
                                final Bitmap loadedGradient = gradientBitmap;
                                // Set thumbnail on main thread
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The same animation instance is started on both artwork
                                        // views, so they fade in together.
                                        Animation fadeInAnimation =
                                                AnimationUtils.loadAnimation(context, R.anim.artwork_fade_in);
                                        // Both tags must still match; otherwise the bitmaps were
                                        // never set on a view and are recycled.
                                        if (imageTag.equals(holder.artwork.getTag()) && titleTag
                                                .equals(holder.titleView.getTag())) {
                                            // Update artwork
                                            holder.artwork.setImageBitmap(loadedScaled);
                                            holder.artwork.startAnimation(fadeInAnimation);
                                            // Clear loading spinner
                                            holder.loadingIndicator.clearAnimation();
                                            holder.loadingIndicator.setVisibility(View.GONE);
                                            // Update gradient drawable
                                            holder.secondaryArtwork.setImageBitmap(loadedGradient);
                                            holder.secondaryArtwork.startAnimation(fadeInAnimation);
                                        } else {
                                            // Recycle bitmaps that are no longer shown
                                            if (loadedScaled != null) {
                                                loadedScaled.recycle();
                                            }
                                            if (loadedGradient != null) {
                                                loadedGradient.recycle();
                                            }
                                        }
                                    }
                                });
                            }
                        });
                    }
                }
            }
            // Thread.interrupted() also clears the flag, and a cancelled task skips the whole text
            // update. If the server callback has not run yet, scaledBitmap is still null here, so
            // only text is updated and the spinner is left for the callback to clear.
            if (!Thread.interrupted()) {
                final Bitmap textScaled = scaledBitmap;
                final Bitmap textGradient = gradientBitmap;
                // Update the UI
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String title;
                        String artist;
                        String album;
                        String duration;
                        // Check if track still exists
                        if (track == null) {
                            // Fall back to placeholder strings
                            title = context.getString(R.string.label_unknown);
                            artist = context.getString(R.string.label_unknown_artist);
                            album = "";
                            duration = "";
                        } else {
                            // Retrieve track info
                            title = track.getTitle();
                            artist = track.getArtist();
                            album = track.getAlbum();
                            duration = UiUtility.formatDuration(context, track.getDuration());
                        }
                        // Check if view has scrolled proper item
                        if (imageTag.equals(holder.artwork.getTag()) && titleTag.equals(holder.titleView.getTag())) {
                            // Update text
                            holder.titleView.setText(title);
                            // Second line gets the formatted duration, third the artist and fourth
                            // the album.
                            holder.subtitleView.setText(duration);
                            holder.detailView.setText(artist);
                            holder.extraView.setText(album);
                            // Set padding on title
                            int titlePadding = context.getResources().getDimensionPixelSize(R.dimen.track_title_padding);
                            // Check for "newness" of item (less than one day old)
                            if (millisNewnessDisplay < 86400000L) {
                                // Set "NEW" icon visible
                                holder.newBadge.setVisibility(View.VISIBLE);
                                // A track updated two hours ago gives 7,200,000 ms, below the
                                // 86,400,000 ms (24 × 60 × 60 × 1000) limit, so the NEW badge
                                // shows and the wider title padding keeps text clear of it.
                                titlePadding = context.getResources().getDimensionPixelSize(R.dimen.track_title_padding_new);
                            }
                            // Adjust title padding to not overlap "NEW" badge
                            holder.titleView.setPadding(0, 0, titlePadding, 0);
                            // Default padding
                            int leftPadding = context.getResources().getDimensionPixelSize(R.dimen.track_badge_left_padding);
                            // Without a badge the album text keeps the default left and right
                            // padding; either badge switches to the badge right padding to leave
                            // room for the icon.
                            int rightPadding = context.getResources().getDimensionPixelSize(R.dimen.track_right_padding);
                            // Select badge to display
                            switch (badgeType) {
                                case 1:
                                    // Display upload badge
                                    holder.statusIcon.setVisibility(View.VISIBLE);
                                    holder.statusIcon.setImageResource(R.drawable.badge_uploaded);
                                    leftPadding = context.getResources().getDimensionPixelSize(R.dimen.track_badge_left_padding);
                                    rightPadding = context.getResources().getDimensionPixelSize(R.dimen.track_badge_right_padding);
                                    break;
                                case 2:
                                    // Display shared badge
                                    holder.statusIcon.setVisibility(View.VISIBLE);
                                    holder.statusIcon.setImageResource(R.drawable.badge_shared);
                                    leftPadding = context.getResources().getDimensionPixelSize(R.dimen.track_badge_left_padding);
                                    rightPadding = context.getResources().getDimensionPixelSize(R.dimen.track_badge_right_padding);
                                    break;
                                default:
                                    // Clear status icon
                                    holder.statusIcon.setVisibility(View.GONE);
                                    break;
                            }
                            // Adjust padding on album text
                            holder.extraView.setPadding(leftPadding, 0, rightPadding, 0);
                            // Non-null only when artwork was prepared during this run, from the
                            // default or the cache; in that case the spinner is cleared here as
                            // well.
                            if (textScaled != null) {
                                // Update thumbnail
                                holder.artwork.setImageBitmap(textScaled);
                                // Clear loading spinner
                                holder.loadingIndicator.clearAnimation();
                                holder.loadingIndicator.setVisibility(View.GONE);
                            }
                            if (textGradient != null) {
                                // Update gradient drawable
                                holder.secondaryArtwork.setImageBitmap(textGradient);
                            }
                        } else {
                            // Recycle bitmaps that are no longer shown
                            if (textScaled != null) {
                                // The row now shows another item, and these bitmaps were never
                                // attached to a view, so they are recycled.
                                textScaled.recycle();
                            }
                            if (textGradient != null) {
                                textGradient.recycle();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Views of one track row; the artwork and titleView tags identify the item the row shows, and
     * the artwork tag also serves as the server request index.
     */
    public static class ViewHolder {
        public ImageView artwork;
        public ImageView secondaryArtwork;
        public ImageView loadingIndicator;
        public TextView titleView;
        public TextView subtitleView;
        public TextView detailView;
        public TextView extraView;
        public ImageView newBadge;
        public ImageView statusIcon;
    }
}
