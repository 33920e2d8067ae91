/*
 * Header with a back Button and a row of device icons, built from common_header_button. The
 * constructor inflates the layout and wires the back button to hide the soft keyboard and report
 * button id 1 to the listener. It then fills the icon row through refresh. setButton later
 * restyles that same button.
 */
package com.ralverio.nasneaccess.header;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.ralverio.nasneaccess.R;

/**
 * ボタン付き画面のヘッダーView.
 * 
 */
public class ButtonHeaderView extends BaseHeaderView
{

    /**
     * コンストラクタ.
     * 
     * @param context
     *            Context
     */
    public ButtonHeaderView(final Context context)
    {
        super(context);
        // init reads the context field, which the super constructor has already set.
        init();
    }

    /**
     * コンストラクタ共通処理.
     */
    private void init()
    {
        // common_header_button.xmlをインフレートする.
        inflate(context, R.layout.common_header_button, this);

        // 前の画面に戻るボタン制御
        Button backButton = (Button) findViewById(R.id.header_button_back);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                InputMethodManager inputMethodManager = (InputMethodManager) context
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // The soft keyboard for this window is closed before the press is reported.
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                
                if (listener != null)
                {
                    // 1 is the only id this header sends.
                    listener.onAction(1);
                }
            }
        });

        refresh();
    }

    @Override
    public void refresh()
    {
        // NASneアイコン
        NcbHeaderNasneView nasneLayout = (NcbHeaderNasneView) findViewById(R.id.header_nasneicon);
        // This rebuilds the icon row from the current device list. The icon view clears its
        // children first, so repeated calls do not stack icons.
        nasneLayout.populateIcons();
    }

    /**
     * ボタンを設定.
     * 
     * @param buttonImageId
     *            ボタンリソース
     * @param buttonText
     *            ボタン文言
     */
    public void setButton(final int buttonImageId, final String buttonText)
    {
        // This looks up the same back button wired in init, so the click handling stays and only
        // its background and label change.
        Button backButton = (Button) findViewById(R.id.header_button_back);
        backButton.setBackgroundResource(buttonImageId);
        backButton.setText(buttonText);
    }

}
