/*
 * Loads the large icon for one TvItemGroup on a worker thread and hands it to the UI through a
 * Handler. run() picks the source. A kind-2 group whose first item is a local recording loads that
 * item's own thumbnail. A kind-5 group first waits up to 30 seconds for a cached thumbnail. Every
 * other group asks the group for its large icon. The result is kept in the icon field and applied
 * by a runnable posted to the handler. That runnable only touches the views if both view tags
 * still equal the tags captured in the constructor; otherwise the bitmap is recycled.
 */
package com.ralverio.nasneaccess.tv;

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
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.common.ThumbnailCache;
import com.ralverio.nasneaccess.common.ui.UiUtility;
import com.ralverio.nasneaccess.common.image.ImageLoader;
import com.ralverio.nasneaccess.common.image.ThumbnailLoader;
import com.ralverio.nasneaccess.guide.RecordedProgram;

// 番組アイテムのタイトルのアイコンをロードするInterruptible Runnable
public class IconLoader implements Runnable {

    /**
     * Used for resources, animations and thumbnail framing, on both the worker thread and the
     * posted runnables.
     */
    private Context context = null;

    /**
     * Every view change goes through this handler; run() itself may block for seconds, so it does
     * no view work directly.
     */
    private Handler handler = null;

    private TvItemGroup group = null;

    /**
     * Both views must carry non-null tags before an IconLoader is built, since the constructor
     * reads them.
     */
    public static class ViewHolder {
        public ImageView imageView = null;
        public ImageView placeholderView = null;
    }

    private ViewHolder views = null;

    /**
     * The loaded bitmap. It is written on the loading side and read by the runnables posted to the
     * handler.
     */
    private Bitmap icon = null;

    /**
     * String form of imageView's tag at construction. String.equals only matches a tag that is a
     * String with the same text, so any later change makes the loader drop its result.
     */
    private String firstTag = null;

    private String secondTag = null;


    // public ctor
    //
    public IconLoader(Context context, Handler handler, ViewHolder views,
            TvItemGroup group) {
        this.context = context;
        this.handler = handler;
        this.views = views;
        // XXX: imageViewとplaceholderViewのタグがnullだとNPEになる
        firstTag = views.imageView.getTag().toString();
        secondTag = views.placeholderView.getTag().toString();
        this.group = group;
    }

    // private instance methods
    //
    private void loadItemIcon(TvItem item) {
        // Remote items get no icon here. run() only calls this for a group whose first item is
        // local, so the branch below is the one taken from there.
        if (!item.isRemote()) {
            RecordedProgram program =
                    (RecordedProgram) item.getItem();
            // A thumbnail that is available at once is framed and stored in icon synchronously;
            // run() then posts it with its own tag check.
            Drawable drawable =
                    ThumbnailLoader.getThumbnailForContent(program);
            // With no ready thumbnail, the image is fetched through ImageLoader, but only while
            // imageView's tag is unchanged. The tag is parsed as the item position, e.g. a tag of
            // "7" passes position 7.
            if (drawable != null) {
                icon = UiUtility.createAlternateFrameThumbnail(context,
                        ((BitmapDrawable) drawable).getBitmap());
            } else if (firstTag.equals(views.imageView.getTag())) {
                // imageViewのタグが変化していないことを確認済み
                final int position =
                        Integer.parseInt((String) views.imageView.getTag());
                // サムネイル画像を取得
                ImageLoader.getInstance().loadItem(program, position,
                        new ImageLoader.Callback() {
                            @Override
                            public void onLoaded(Drawable drawable) {
                                // Thread.interrupted() reads and clears the interrupt status of
                                // whichever thread runs this callback; an interrupted load sets
                                // and posts nothing.
                                if (!Thread.interrupted()) {
                                    // 再チェック
                                    if (firstTag.equals(
                                            views.imageView.getTag())) {
                                        // When the fetch yields no drawable, the bundled default
                                        // thumbnail is framed instead, so the placeholder still
                                        // gets replaced.
                                        if (drawable == null) {
                                            // アイコン仮置き
                                            int defaultResId =
                                                    R.drawable.thumbnail_default;
                                            icon = UiUtility.createAlternateFrameThumbnail(
                                                    context,
                                                    BitmapFactory.decodeResource(
                                                            context.getResources(),
                                                            defaultResId));
                                        } else {
                                            // アイコン差し替え
                                            Bitmap newBitmap =
                                                    ((BitmapDrawable) drawable).getBitmap();
                                            icon = UiUtility.createAlternateFrameThumbnail(
                                                    context, newBitmap);
                                        }
                                        // The tag check is repeated on the handler's thread
                                        // because the views can be rebound between the callback
                                        // and the moment this runnable runs.
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Animation animation =
                                                        AnimationUtils.loadAnimation(
                                                                context,
                                                                R.anim.fade_in);
                                                // imageViewのタグが
                                                // 変化しているか否かをチェック
                                                // 再再チェック！
                                                if (firstTag.equals(
                                                        views.imageView.getTag())
                                                        && secondTag.equals(
                                                                views.placeholderView.getTag())) {
                                                    views.imageView.setImageBitmap(
                                                            icon);
                                                    views.imageView.startAnimation(
                                                            animation);
                                                    views.placeholderView.clearAnimation();
                                                    views.placeholderView.setVisibility(
                                                            View.GONE);
                                                } else if (icon != null) {
                                                    // A bitmap that ends up in no view is recycled here
                                                    // rather than left for the garbage collector.
                                                    icon.recycle();
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        });
            }
        }
    }

    // implement interface Runnable
    //
    @Override
    public void run() {
        // Taken only by kind-2 groups whose first item is local. If the ImageLoader callback has
        // not set icon yet, icon can still be null when the runnable below runs.
        if (group.hasPendingItem()) {
            loadItemIcon(group.getItems().get(0));
        }
        else if (group.getKind() == 5) {
            // サムネイルがキャッシュされるまで最大30回(1秒間隔)待つ
            int count = 0;
            // The wait ends early once ThumbnailCache holds a thumbnail for the group's name or
            // the device's status code is 0. For example, a thumbnail cached after about 4 seconds
            // ends the loop after 4 sleeps.
            while (((count) < 30)
                    && !ThumbnailCache.getInstance().hasThumbnail(
                            group.getName())
                    && (RemoteDeviceCache.getInstance().getStatusCode(
                            group.getName()) != 0)) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException exception) {
                    Logger.logWarning("NcbTvGetGroupIconRunnable", "abort");
                    break;
                }
                count++;
            }
            // Passing true makes the group rebuild its icon instead of returning the cached one,
            // so a thumbnail that arrived during the wait is picked up.
            icon = group.loadLargeIcon(context, true);
        } else {
            icon = group.loadLargeIcon(context, true);
        }
        // Interruptされていないかをチェック
        if (!Thread.interrupted()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // 再再再チェック！
                    if (firstTag.equals(views.imageView.getTag())
                            && secondTag.equals(views.placeholderView.getTag())) {
                        // A null icon, such as a kind-2 local group whose async thumbnail has not
                        // arrived, leaves the placeholder showing.
                        if (icon != null) {
                            views.imageView.setImageBitmap(icon);
                            views.placeholderView.clearAnimation();
                            views.placeholderView.setVisibility(View.GONE);
                        }
                    } else if (icon != null) {
                        icon.recycle();
                    }
                }
            });
        }
    }

}
