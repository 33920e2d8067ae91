/*
 * Header with a clickable back image, a title icon and a title text, inflated from
 * common_header_icontext. The back image hides the soft keyboard and reports button id 1 to the
 * listener. setContent fills the images and text after construction. It keeps the base class's
 * empty refresh, so unlike the button and progress headers it does not repopulate device icons
 * itself.
 */
package com.ralverio.nasneaccess.header;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;

public class IconTextHeaderView extends BaseHeaderView
{

    /**
     * DynamicView生成.
     * 
     * @param context
     *            context
     */
    public IconTextHeaderView(final Context context)
    {
        super(context);
        init();
    }

    private void init()
    {
        // common_header_icontext.xmlをインフレートする.
        inflate(context, R.layout.common_header_icontext, this);

        // 前の画面に戻るボタン制御
        ImageView imageView = (ImageView) findViewById(R.id.header_icon_back);
        // The listener field is read at click time, not when the handler is wired, so a listener
        // set later through setListener still receives the press.
        imageView.setOnClickListener(new View.OnClickListener()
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
    }


    /**
     * アイコン＆タイトル変更.
     * 
     * @param imageId
     *            image id
     * @param title
     *            title
     * @param lineId
     *            line id
     */
    public void setContent(final int imageId, final String title, final int lineId)
    {
        ImageView imageTitle = (ImageView) findViewById(R.id.header_icon2_title);
        imageTitle.setImageResource(imageId);

        TextView titleText = (TextView) findViewById(R.id.header_title);
        titleText.setText(title);

        // lineId becomes the image of the clickable back view, while imageId goes to the title
        // icon.
        ImageView imageView = (ImageView) findViewById(R.id.header_icon_back);
        imageView.setImageResource(lineId);
    }

}
