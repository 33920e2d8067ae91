/*
 * Loads the artwork and badge for one music group's grid cell on a worker thread, then applies
 * them on the UI thread through the handler. For a non-folder group it uses the first track's
 * artwork: a cached thumbnail, the no_thumbnail image, or an image fetched from the server. It
 * also picks a badge drawable from the group's title count. For a folder group it uses the group's
 * own thumbnail. The artwork field carries the bitmap to each posted runnable, and every stage
 * compares the two view tags captured at construction with the views' current tags, so work for a
 * rebound cell is dropped.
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

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.common.image.ImageLoader;
import com.ralverio.nasneaccess.common.image.ThumbnailLoader;
import com.ralverio.nasneaccess.common.ui.UiUtility;
import com.ralverio.nasneaccess.content.ContentGroup;
import com.ralverio.nasneaccess.content.TrackItem;

import java.util.List;

public class AlbumArtBadgeLoader implements Runnable {

    /**
     * View references for one cell. placeholderView and artworkView must carry String tags, and on
     * the server path the placeholder's tag is parsed as the requested thumbnail size.
     */
    public static class AlbumArtBadgeHolder {
        public ImageView artworkView;
        public ImageView badgeView;
        public ImageView placeholderView;
    }

    private Context context = null;
    private Handler handler = null;

    private AlbumArtBadgeHolder holder = null;
    private ContentGroup musicLibrary = null;
    /**
     * Tag snapshots used to tell whether the cell still shows this group. String.equals matches
     * only a String tag with the same text, so a tag of any other type never matches.
     */
    private String firstTag = "";
    private String secondTag = "";

    /**
     * Written by the worker or the server callback and read by the posted UI runnables; null means
     * no image is ready yet.
     */
    private Bitmap artwork = null;
    /**
     * Badge drawable id, or -1 for no badge; it is set only for a non-folder group with two or
     * more titles.
     */
    private int badgeResId = -1;

    /**
     * Both view tags must be non-null here, since toString is called on them.
     */
    public AlbumArtBadgeLoader(final Context context, final Handler handler,
            final AlbumArtBadgeHolder holder, final ContentGroup musicLibrary) {

        this.context = context;
        this.handler = handler;

        this.holder = holder;
        this.firstTag = holder.placeholderView.getTag().toString();
        this.secondTag = holder.artworkView.getTag().toString();
        this.musicLibrary = musicLibrary;
    }

    /**
     * Crops either the given drawable's bitmap or the bundled no_thumbnail image to the artwork
     * view's layout width and height. A non-null drawable must be a BitmapDrawable, or the cast
     * throws.
     */
    private Bitmap buildArtwork(final Drawable artwork) {

        Bitmap baseImage = null;
        if (artwork == null) {
            baseImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_thumbnail);
        } else {
            baseImage = ((BitmapDrawable) artwork).getBitmap();
        }

        return UiUtility.createCroppedThumbnail(context, baseImage,
                holder.artworkView.getLayoutParams().width, holder.artworkView.getLayoutParams().height);
    }

    @Override
    public void run() {
        Bitmap clusterArtwork = null;

        // Non-folder groups take their first track's artwork and get a title-count badge; folders
        // go to the else branch.
        if (musicLibrary.isNotFolder()) {
            // Asks for at most one item; an empty list leaves musicItem null, and the placeholder
            // image is used.
            List<TrackItem> items = musicLibrary.getItems(context, 1, false);

            TrackItem musicItem = null;
            if (!items.isEmpty()) {
                musicItem = items.get(0);
            }

            if (musicItem == null) {
                artwork = buildArtwork(null);
            } else if (!musicItem.hasThumbnail()) {
                artwork = buildArtwork(null);
            } else {
                Drawable thumbnail = ThumbnailLoader.getThumbnailForItem(musicItem);
                if (thumbnail != null) {
                    artwork = buildArtwork(thumbnail);
                } else {
                    // A status code of zero uses the placeholder image at once; any other code
                    // leaves artwork null, so the server fetch below runs.
                    boolean isNasneDevice = RemoteDeviceCache.getInstance().getStatusCode(musicItem.getDeviceId()) != 0;
                    if (isNasneDevice == false) {
                        artwork = buildArtwork(null);
                    }
                }
            }

            if (artwork == null) {
                // If the cell was rebound meanwhile, return at once; this also skips the badge
                // choice and the final post.
                if (!firstTag.equals(holder.placeholderView.getTag())
                        || !secondTag.equals(holder.artworkView.getTag())) {
                    return;
                }

                // The placeholder's tag doubles as the thumbnail size, e.g. a tag of "200"
                // requests 200; a non-numeric tag throws NumberFormatException.
                final int desiredThumbnailSize = Integer.parseInt((String) holder.placeholderView
                        .getTag());

                ImageLoader.getInstance().loadFromServer(musicItem, desiredThumbnailSize,
                        new ImageLoader.Callback() {

                            @Override
                            public void onLoaded(Drawable thumbnail) {

                                // Thread.interrupted clears the interrupt flag as it tests it; an
                                // interrupted load discards its result.
                                if (Thread.interrupted()) {
                                    return;
                                }

                                if (firstTag.equals(holder.placeholderView.getTag())
                                        && secondTag.equals(holder.artworkView.getTag())) {

                                    // A failed download still replaces the placeholder, using the
                                    // no_thumbnail image.
                                    if (thumbnail == null) {
                                        artwork = buildArtwork(null);
                                    } else {
                                        artwork = buildArtwork(thumbnail);
                                    }

                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {

                                            // Checked again on the UI thread, because the cell may
                                            // be rebound between the post and its execution.
                                            if (firstTag.equals(holder.placeholderView.getTag())
                                                    && secondTag.equals(holder.artworkView.getTag())) {

                                                Animation animation = AnimationUtils.loadAnimation(context,
                                                        R.anim.grid_item_transition);

                                                animation.setAnimationListener(new Animation.AnimationListener() {

                                                    @Override
                                                    public void onAnimationEnd(Animation arg0) {

                                                        // The badge appears only after the fade-in ends and
                                                        // only if the cell still shows this group;
                                                        // badgeResId is read at that moment, not when the
                                                        // load started.
                                                        if (firstTag.equals(holder.placeholderView.getTag())
                                                                && secondTag.equals(holder.artworkView.getTag())) {

                                                            if (badgeResId != -1) {
                                                                holder.badgeView.setVisibility(View.VISIBLE);
                                                                holder.badgeView.setImageResource(badgeResId);
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void onAnimationRepeat(Animation arg0) {
                                                        // Do nothing
                                                    }

                                                    @Override
                                                    public void onAnimationStart(Animation arg0) {
                                                        // Do nothing
                                                    }
                                                });

                                                holder.artworkView.setImageBitmap(artwork);

                                                holder.artworkView.startAnimation(animation);

                                                // Any running placeholder animation is cleared
                                                // before the placeholder is hidden.
                                                holder.placeholderView.clearAnimation();
                                                holder.placeholderView.setVisibility(View.GONE);
                                            } else if (artwork != null) {
                                                // The cell now shows another item, so the bitmap
                                                // built for it is recycled instead of being
                                                // displayed.
                                                artwork.recycle();
                                            }
                                        }
                                    });
                                }
                            }
                        });
            }

            // Badge by title count: 2, 3 and 4 get the tt, ttt and tttt drawables, and 5 or more
            // (e.g. 12) gets darkbg. A count of 0 or 1 leaves -1, so no badge is shown.
            long titleCount = musicLibrary.getTitleCount(false);
            if (titleCount == 2) {
                badgeResId = R.drawable.music_folder_tt;
            } else if (titleCount == 3) {
                badgeResId = R.drawable.music_folder_ttt;
            } else if (titleCount == 4) {
                badgeResId = R.drawable.music_folder_tttt;
            } else if (titleCount >= 5) {
                badgeResId = R.drawable.music_folder_darkbg;
            }
        } else {
            // If the folder has no thumbnail, artwork stays null and the posted runnable leaves
            // the cell unchanged.
            clusterArtwork = musicLibrary.getThumbnail(context, true);

            if (clusterArtwork != null) {
                artwork = UiUtility.createCroppedThumbnail(context, clusterArtwork,
                        holder.artworkView.getLayoutParams().width, holder.artworkView.getLayoutParams().height);
            }
        }

        // An interrupted worker posts nothing to the UI thread.
        if (Thread.interrupted()) {
            return;
        }

        // This post also runs on the server path; while the callback has not yet set artwork, it
        // changes nothing, and the callback's own post shows the image.
        handler.post(new Runnable() {

            @Override
            public void run() {

                if (firstTag.equals(holder.placeholderView.getTag())
                        && secondTag.equals(holder.artworkView.getTag())) {

                    if (artwork != null) {
                        holder.artworkView.setImageBitmap(artwork);

                        holder.placeholderView.clearAnimation();
                        holder.placeholderView.setVisibility(View.GONE);

                        // Unlike the server path, the badge is shown at once here, without waiting
                        // for an animation.
                        if (badgeResId != -1) {
                            holder.badgeView.setVisibility(View.VISIBLE);
                            holder.badgeView.setImageResource(badgeResId);
                        }
                    }
                } else if (artwork != null) {
                    artwork.recycle();
                }
            }
        });

    }
}
