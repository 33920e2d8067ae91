/*
 * Header with a back image, device icons and a loading indicator whose visibility follows a
 * database update state. The constructor inflates common_header_progress, wires the back image,
 * caches the loading layout and icon, and starts a repeating rotation on the icon. It then sets
 * the indicator from the cache database's isUpdating flag and fills the icons. After that,
 * handleIntent shows or hides the indicator from a status extra in received intents.
 */
package com.ralverio.nasneaccess.header;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.Logger;
import com.draratro.dali.telepathyandroidclientlibrary.database.CacheDataBaseManager;

/**
 * アイコンプログレスのヘッダーView.
 */
public class ProgressHeaderView extends BaseHeaderView
{
    /** ローディングレイアウト */
    private FrameLayout loadingLayout;

    /** ローディングアイコン */
    private ImageView loadingIcon;

    /**
     * DynamicView生成.
     * 
     * @param context
     *            context
     */
    public ProgressHeaderView(final Context context)
    {
        super(context);
        init();
    }

    /**
     * init.
     */
    private void init()
    {

        // common_header_progress.xmlをインフレートする.
        inflate(context, R.layout.common_header_progress, this);

        // 前の画面に戻るボタン制御
        ImageView backButton = (ImageView) findViewById(R.id.header_icon_back);
        // The back behavior matches the other headers: hide the soft keyboard, then send id 1 to
        // the listener if one is set.
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                InputMethodManager inputMethodManager = (InputMethodManager) context
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                
                if (listener != null)
                {
                    listener.onAction(1);
                }
            }
        });

        // プログレスレイアウト
        loadingLayout = (FrameLayout) findViewById(R.id.progress_layout);

        // ローディング用アイコン
        loadingIcon = (ImageView) findViewById(R.id.loading_icon);
        
        // アニメーション開始
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.common_rotete_repeat);
        // The animation starts at construction and keeps running. Visibility changes on the
        // enclosing layout only hide or show it.
        loadingIcon.setAnimation(anim);
        anim.start();

        // This needs loadingLayout, cached just above. It sets the starting indicator state before
        // any intent has arrived.
        updateVisibility();

        refresh();
    }

    @Override
    public void refresh()
    {
        // NASneアイコン
        NcbHeaderNasneView nasneLayout = (NcbHeaderNasneView) findViewById(R.id.header_nasneicon);
        nasneLayout.populateIcons();
    }

    @Override
    public void handleIntent(final Intent intent)
    {
        // A missing extra defaults to 0 and so hides the indicator. 0 hides it, 1 shows it, and
        // any other value leaves visibility unchanged.
        switch (intent.getIntExtra(
                "com.draratro.dali.telepathyandroidclientlibrary.extra.dbupdate_status", 0))
        {
            // プログレスバィを非表示
            case 0:
                loadingLayout.setVisibility(View.GONE);
                loadingLayout.invalidate();
                break;

            // プログレスバィを表示
            case 1:
                loadingLayout.setVisibility(View.VISIBLE);
                loadingLayout.invalidate();
                break;

            default:
                Logger.logFlag(false);
        }
    }

    @Override
    public void updateVisibility()
    {
        // This asks the cache database manager on each call, so calling it again re-syncs the
        // indicator. Unlike handleIntent, it does not call invalidate.
        if (CacheDataBaseManager.getInstance(context).isUpdating())
        {
            loadingLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * アイコン変更.
     * 
     * @param id
     *            id
     */
    public void setResources(final int id)
    {
        ImageView imageView = (ImageView) findViewById(R.id.header_icon_back);
        imageView.setImageResource(id);
    };
}
