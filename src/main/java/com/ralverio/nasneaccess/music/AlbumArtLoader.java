/*
 * Loads the artwork for a music group's grid cell from the group's first track on a worker thread.
 * The artwork is a cached thumbnail, the no_thumbnail image, or an image fetched from the server
 * when none is cached. The bitmap is kept in the artwork field and applied on the UI thread
 * through the handler. Each stage compares the two tags captured at construction with the views'
 * current tags, so a rebound cell is left alone and its bitmap recycled. Server-fetched images
 * fade in with grid_item_transition; locally built ones are set directly.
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

public class AlbumArtLoader implements Runnable {

    /**
     * placeholderView and artworkView need non-null String tags; on the server path the
     * placeholder's tag is also parsed as the thumbnail size.
     */
    public static class AlbumArtHolder {
        public ImageView artworkView;
        public ImageView placeholderView;
    }

    private Context context = null;
    private Handler handler = null;

    private AlbumArtHolder holder = null;
    private ContentGroup musicLibrary = null;
    /**
     * Compared with the live tags to decide whether the cell still shows this group; a tag that is
     * not a String never matches.
     */
    private String firstTag = "";
    private String secondTag = "";

    /**
     * Shared by the worker, the server callback and the UI runnables; null means no image yet.
     */
    private Bitmap artwork = null;

    public AlbumArtLoader(final Context context, final Handler handler, final AlbumArtHolder holder,
            final ContentGroup musicLibrary) {

        this.context = context;
        this.handler = handler;

        this.holder = holder;
        this.firstTag = holder.placeholderView.getTag().toString();
        this.secondTag = holder.artworkView.getTag().toString();
        this.musicLibrary = musicLibrary;
    }

    /**
     * Scales either the given drawable's bitmap, which must be a BitmapDrawable, or the
     * no_thumbnail image to the artwork view's layout size.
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
        // Fetches at most one item; an empty group falls back to the placeholder image.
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
                // For a connected device with no cached thumbnail, artwork stays null so the image
                // loader fetches it below; for other devices the placeholder image is used.
                boolean isNasneDevice = RemoteDeviceCache.getInstance().getStatusCode(musicItem.getDeviceId()) != 0;
                if (isNasneDevice == false) {
                    artwork = buildArtwork(null);
                }
            }
        }

        if (artwork == null) {
            // A rebound cell needs no fetch; returning here also skips the final post.
            if (!firstTag.equals(holder.placeholderView.getTag())
                    || !secondTag.equals(holder.artworkView.getTag())) {
                return;
            }

            // For example, a placeholder tag of "160" requests a 160 thumbnail; a non-numeric tag
            // throws.
            final int desiredThumbnailSize = Integer.parseInt((String) holder.placeholderView
                    .getTag());

            ImageLoader.getInstance().loadFromServer(musicItem, desiredThumbnailSize,
                    new ImageLoader.Callback() {

                        @Override
                        public void onLoaded(Drawable thumbnail) {

                            // Tests and clears the interrupt flag; an interrupted load shows
                            // nothing.
                            if (Thread.interrupted()) {
                                return;
                            }

                            if (firstTag.equals(holder.placeholderView.getTag())
                                    && secondTag.equals(holder.artworkView.getTag())) {

                                // A failed fetch shows the placeholder image rather than leaving
                                // the cell empty.
                                if (thumbnail == null) {
                                    artwork = buildArtwork(null);
                                } else {
                                    artwork = buildArtwork(thumbnail);
                                }

                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {

                                        // The animation is loaded before the tag check but started
                                        // only when the cell still matches.
                                        Animation animation = AnimationUtils.loadAnimation(context,
                                                R.anim.grid_item_transition);

                                        if (firstTag.equals(holder.placeholderView.getTag())
                                                && secondTag.equals(holder.artworkView.getTag())) {

                                            holder.artworkView.setImageBitmap(artwork);

                                            holder.artworkView.startAnimation(animation);

                                            holder.placeholderView.clearAnimation();
                                            holder.placeholderView.setVisibility(View.GONE);
                                        } else if (artwork != null) {
                                            // The cell was rebound, so the unused bitmap is
                                            // recycled.
                                            artwork.recycle();
                                        }
                                    }
                                });
                            }
                        }
                    });
        }

        if (Thread.interrupted()) {
            return;
        }

        // This post also runs on the server path; while artwork is still null it does nothing,
        // leaving the display to the callback's post.
        handler.post(new Runnable() {

            @Override
            public void run() {

                if (firstTag.equals(holder.placeholderView.getTag())
                        && secondTag.equals(holder.artworkView.getTag())) {

                    if (artwork != null) {
                        holder.artworkView.setImageBitmap(artwork);

                        // Stops any running placeholder animation before hiding the placeholder.
                        holder.placeholderView.clearAnimation();
                        holder.placeholderView.setVisibility(View.GONE);
                    }
                } else if (artwork != null) {
                    artwork.recycle();
                }
            }
        });

    }
}
