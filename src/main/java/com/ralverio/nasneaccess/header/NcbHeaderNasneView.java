/*
 * Horizontal row of icons, one per device id held by RemoteDeviceCache, rebuilt from scratch on
 * each populateIcons call. Both constructors store the context and fill the row at once. Header
 * views call populateIcons again from their refresh to pick up a changed device list.
 */
package com.ralverio.nasneaccess.header;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.common.ui.UiUtility;

public class NcbHeaderNasneView extends LinearLayout
{

    /**
     * Contextのキャッシュ
     */
    private Context context;

    /**
     * Dynamic生成用.
     * 
     * @param context
     *            Context
     */
    public NcbHeaderNasneView(final Context context)
    {
        super(context);
        this.context = context;
        init();
    }

    /**
     * レイアウトファイルから生成用.
     * 
     * @param context
     *            Context
     * @param attrs
     *            attrs
     */
    public NcbHeaderNasneView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        init();
    }

    /**
     * コンストラクタ共通処理.
     */
    private void init()
    {
        populateIcons();
    }

    /**
     * アイコンを表示.
     */
    public void populateIcons()
    {
        // Icon resources are resolved for every id before any view is created, so the array length
        // matches the device count. With no devices, the row ends up empty after the clear below.
        String[] deviceIds = RemoteDeviceCache.getInstance().getDeviceIds();
        int[] iResources = new int[deviceIds.length];
        for (int i = 0; i < deviceIds.length; ++i)
        {
            iResources[i] = UiUtility.getShareIconId(deviceIds[i]);
        }

        // NASneアイコン
        removeAllViews();
        // The row was emptied just above, so a second call (as from a header's refresh right after
        // this view's own init) replaces the icons instead of doubling them.
        for (int i = 0; i < iResources.length; i++)
        {
            ImageView image = new ImageView(context);
            image.setImageResource(iResources[i]);
            // Every icon gets the same weight, 1.0f * 16 = 16, so spare width is split equally
            // among them; only the relative weight matters.
            LayoutParams lp = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f * 16);
            // Only a right margin, taken from a dimension resource, separates the icons.
            lp.setMargins(0, 0, context.getResources().getDimensionPixelSize(
                    com.draratro.dali.page.common.R.dimen.common_header_nasne_margin), 0);
            image.setLayoutParams(lp);
            addView(image);
        }

    }
}
