/*
 * Shows one folder entry as a row with an icon and a name, inflated from item_folder. The
 * constructor sets the icon at once, using a thumbnail only for items of kind 0 and the item's
 * icon resource otherwise. loadIconAsync loads the thumbnail again on a worker thread and uses the
 * supplied Handler to apply it on the handler's thread.
 */
package com.ralverio.nasneaccess.folder;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.ui.UiUtility;

public class FolderItemView extends LinearLayout {
    private Context context = null;
    private Handler handler = null;
    private FolderItem item = null;

    public FolderItemView(Context context, FolderItem item, Handler handler) {
        super(context);
        View.inflate(context, R.layout.item_folder, this);
        this.context = context;
        this.handler = handler;
        this.item = item;
        // Calls loadThumbnail(false) inside the constructor, so this runs on the constructing
        // thread; the worker-thread load in loadIconAsync passes true instead.
        setIcon(this.item.getKind() == 0 ? this.item.loadThumbnail(false) : null);
        ((TextView) findViewById(R.id.folderItemName)).setText(item.getName());
    }

    /**
     * A null bitmap falls back to the item's icon resource. A non-null bitmap is cropped to a
     * square whose side is list_thumbnail_size pixels.
     */
    private void setIcon(Bitmap thumbnail) {
        ImageView imageView = (ImageView) findViewById(R.id.folderItemIcon);
        if (imageView != null) {
            if (thumbnail != null) {
                int maxSize = getResources().getDimensionPixelSize(R.dimen.list_thumbnail_size);
                imageView.setImageBitmap(UiUtility.createCroppedThumbnail(this.context, thumbnail, maxSize, maxSize));
                return;
            }
            imageView.setImageResource(this.item.getIconRes());
        }
    }

    /**
     * Each call starts a new thread. setIcon must touch the ImageView, so it is posted through the
     * handler rather than called from the worker.
     */
    public void loadIconAsync() {
        new Thread(new Runnable() {

            public void run() {
                final Bitmap thumbnail = FolderItemView.this.item.getKind() == 0 ? FolderItemView.this.item.loadThumbnail(true) : null;
                FolderItemView.this.handler.post(new Runnable() {

                    public void run() {
                        FolderItemView.this.setIcon(thumbnail);
                    }
                });
            }
        }).start();
    }

    public FolderItem getItem() {
        return this.item;
    }
}
