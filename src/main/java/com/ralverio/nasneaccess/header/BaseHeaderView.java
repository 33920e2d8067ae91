/*
 * Base class for the app's header views: a RelativeLayout that keeps the Context it was built with
 * and one HeaderClickListener for subclasses to read. The constructor stores the context and sets
 * the common header background before any subclass code runs, so subclass init methods can use the
 * context field. refresh, handleIntent and updateVisibility are empty hooks here, and subclasses
 * override them as needed.
 */
package com.ralverio.nasneaccess.header;

import android.content.Context;
import android.content.Intent;
import android.widget.RelativeLayout;

import com.ralverio.nasneaccess.R;

/**
 * ヘッダービューの基底クラス.
 * 
 */
public class BaseHeaderView extends RelativeLayout
{
    /**
     * Contextのキャッシュ
     */
    protected Context context;

    /**
     * イベントリスナーのキャッシュ
     */
    protected HeaderClickListener listener = null;

    /**
     * コンストラクタ.
     * 
     * @param context
     *            context
     */
    public BaseHeaderView(final Context context)
    {
        super(context);
        attachContext(context);
    }

    /**
     * 表示を更新する.
     */
    public void refresh()
    {

    }

    /**
     * context設定.
     * 
     * @param context
     *            context
     */
    private void attachContext(final Context context)
    {
        this.context = context;
        this.setBackgroundResource(R.drawable.common_header_rectlineblack);
    }

    /**
     * Intent受信時の処理
     * 
     * @param intent
     *            intent
     */
    public void handleIntent(final Intent intent)
    {

    }

    /**
     * Visibility制御
     * 
     */
    public void updateVisibility()
    {

    }

    /**
     * リスナー登録.
     * 
     * @param listener
     *            listener
     */
    public void setListener(final HeaderClickListener listener)
    {
        // This replaces any earlier listener. Passing null stops the back-button callbacks,
        // because each subclass checks for null before it calls onAction.
        this.listener = listener;
    }

}
