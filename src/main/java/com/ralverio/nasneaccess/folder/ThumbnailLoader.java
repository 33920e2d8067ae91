/*
 * A Runnable that checks whether a list row's item is the track currently loaded in one of the
 * music players, then posts the matching overlay and spin state to handler. Kind-3 files are
 * checked against MusicListPlayer through a MediaRepository query. Kind-5 files are checked
 * against LocalMusicListPlayer by comparing file paths, and every other kind is never a match. The
 * view tags copied at construction let the posted update skip rows whose views have since been
 * rebound.
 */
package com.ralverio.nasneaccess.folder;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.LocalMusicListPlayer;
import com.ralverio.nasneaccess.common.MusicListPlayer;
import com.ralverio.nasneaccess.content.ContentQuery;
import com.ralverio.nasneaccess.content.MediaRepository;
import com.ralverio.nasneaccess.media.ContentLoader;
import com.ralverio.nasneaccess.media.MediaRecord;
import com.draratro.dali.codec.PathUtils;

public class ThumbnailLoader implements Runnable
{
    /**
     * Both views must carry a non-null tag before a loader is built, because the constructor calls
     * toString on each tag.
     */
    public static class ThumbnailHolder
    {
        public ImageView thumbnail;
        public FrameLayout overlay;
    }


    private Context context;
    private Handler handler;
    private String imageTag;
    private String badgeTag;
    private ThumbnailHolder holder;
    private FolderItem item;


    public ThumbnailLoader(Context context_, Handler handler_,
        ThumbnailHolder holder_,
        FolderItem item_)
    {
        context = context_;
        handler = handler_;
        holder = holder_;
        // The tags are copied as strings. A view whose tag is not a String never equals the copy,
        // so its row is never updated.
        imageTag = holder.thumbnail.getTag().toString();
        badgeTag = holder.overlay.getTag().toString();
        item = item_;
    }


    @Override
    public void run()
    {
        boolean matched = false;
        // Stays 0 unless a branch finds a match, and any positive value counts as matched.
        long expected = 0;
        switch (item.getKind())
        {
        // These kinds, and any kind not listed, leave expected at 0, so the overlay is hidden.
        case 0:
        case 1:
        case 2:
        case 4:
        case 6:
            // no playing indicator for these kinds
            break;

        case 3:
            if (!item.isDirectory())
            {
                // check if current item is playing or not for indicator displaying
                MusicListPlayer player = MusicListPlayer.getInstance();
                // The query looks for a row on the item's device whose sync id meets condition
                // code 0 against the player's current content id, and whose parent path and file
                // name equal the item's. It is limited to one row with aggregate type 1, and a
                // positive result counts as playing.
                long id = player.getCurrentContentId();

                ContentQuery query = new ContentQuery();
                query.setAggregateType(1);
                query.addColumn(ContentQuery.COLUMN_NDTY_SYNC_ID);
                query.addStringCondition(ContentQuery.COLUMN_TP_DEVICE_ID,
                    item.getSource().getDeviceKey(), false);
                query.addNumberCondition(ContentQuery.COLUMN_NDTY_SYNC_ID,
                    0, id);
                query.setLimit(1);
                query.addStringCondition(ContentQuery.COLUMN_PATH,
                    PathUtils.getParentPath(item.getRemoteItem().getPath()), false);
                query.addStringCondition(ContentQuery.COLUMN_FILE_NAME,
                    item.getRemoteItem().getFileName(), false);
                expected = MediaRepository.getInstance().queryFirstLong(query);
            }
            break;

        case 5:
            if (!item.isDirectory())
            {
                // check if current item is playing or not for indicator displaying
                LocalMusicListPlayer player = LocalMusicListPlayer.getInstance();
                long id = player.getCurrentId();

                // A null record, such as when the local player has no current track, leaves
                // expected at 0. The path comparison is exact and case-sensitive: "/Music/a.mp3"
                // and "/music/a.mp3" do not match.
                MediaRecord record = ContentLoader.getInstance().findMediaById(context, id);
                if (record != null &&
                    record.getFilePath().compareTo(item.getLocalFile().getAbsolutePath()) == 0)
                {
                    expected = 1;
                }
            }
            break;
        }

        matched = (expected>0);

        // Thread.interrupted also clears the flag. An interrupted loader returns without posting
        // anything, so the views keep their earlier state.
        if (Thread.interrupted())
        {
            return;
        }

        final boolean isMatched = matched;
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // update only when the tags of the holder are unchanged
                if (imageTag.equals(holder.thumbnail.getTag()) &&
                    badgeTag.equals(holder.overlay.getTag()))
                {
                    if (isMatched)
                    {
                        holder.overlay.setVisibility(View.VISIBLE);
                        // The spin runs when the remote player is in state 1 and isPlaying() is
                        // true, or the local player is in state 1 and playing audio.
                        if ((MusicListPlayer.getInstance().getPlayState()==1 &&
                             MusicListPlayer.getInstance().isPlaying()) ||
                            (LocalMusicListPlayer.getInstance().getPlayState()==1 &&
                             LocalMusicListPlayer.getInstance().isAudioPlaying()))
                        {
                            // start the animation if current music is playing
                            Animation rotator =
                                AnimationUtils.loadAnimation(context, R.anim.rotate_360);
                            // A linear interpolator keeps the rotation speed constant, with no
                            // easing at the start or end.
                            rotator.setInterpolator(new LinearInterpolator());
                            holder.thumbnail.startAnimation(rotator);
                            holder.thumbnail.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            // A matched but paused or stopped item keeps its overlay, but its
                            // thumbnail stops spinning and is hidden.
                            holder.thumbnail.clearAnimation();
                            holder.thumbnail.setAnimation(null);
                            holder.thumbnail.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        // For an unmatched item the thumbnail's visibility is not changed here.
                        // Only its animation is removed.
                        holder.overlay.setVisibility(View.GONE);
                        holder.thumbnail.clearAnimation();
                        holder.thumbnail.setAnimation(null);
                    }
                }
            }
        });
    }
}
