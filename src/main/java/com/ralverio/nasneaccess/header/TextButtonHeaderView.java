/*
 * Header with a title text and a back Button whose label is set by setTexts, inflated from
 * common_header_text_button. The back button hides the soft keyboard and reports button id 1 to
 * the listener if one is set. It does not override refresh, so calling refresh on it does nothing.
 */
package com.ralverio.nasneaccess.header;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;

public class TextButtonHeaderView extends BaseHeaderView
{

    public TextButtonHeaderView(final Context context)
    {
        super(context);
        init();
    }

    private void init()
    {
        inflate(context, R.layout.common_header_text_button, this);


        Button backButton = (Button) findViewById(R.id.header_button_back);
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

    }

    public void setTexts(final String title, final String buttonText)
    {
        TextView titleText = (TextView) findViewById(R.id.header_title);
        titleText.setText(title);

        // Only the button's label changes; its background stays as the layout defines it.
        Button backButton = (Button) findViewById(R.id.header_button_back);
        backButton.setText(buttonText);
    }

}
