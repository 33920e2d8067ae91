/*
 * Custom view that inflates the ncb_tv_current_position layout into itself when constructed, so
 * its text child already exists by the time setText looks it up on each call.
 */
package com.ralverio.nasneaccess.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.ui.NcbCurrentPositionBaseView;

public class NcbTvCurrentPositionView extends NcbCurrentPositionBaseView {
	// Constructor
	public NcbTvCurrentPositionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		View.inflate(context, R.layout.ncb_tv_current_position, this);
	}
	// Sets the position text
	public void setText(String text) {
		TextView textView = (TextView) findViewById(R.id.text);
		textView.setText(text);
	}
}
