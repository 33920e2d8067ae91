package com.ralverio.nasneaccess.header;

import java.util.EventListener;

/**
 * ヘッダーのリスナ.
 * 
 */
public interface HeaderClickListener extends EventListener
{
    /**
     * ボタン押下コールバック.
     * 
     * @param buttonId
     *            ボタンのID
     */
    void onAction(int buttonId);
}
