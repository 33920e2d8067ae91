package com.ralverio.nasneaccess.music;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.ui.NcbCurrentPositionBaseView;

/**
 * Current position label for the music player; the base view handles construction and this class
 * only adds its own layout.
 */
public class NcbMusicCurrentPositionView extends NcbCurrentPositionBaseView {
	
	/**
	 * initialize control
	 * @param context current context
	 * @param attrs attribute set
	 */
	public NcbMusicCurrentPositionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Inflating with this as root attaches the layout as children, so findViewById in setText
		// can find the label.
		View.inflate(context, R.layout.ncb_music_current_position_layout, this);
	}

	/**
	 * sets new view value
	 * @param text new view value
	 */
	public void setText(final String text) {
		// Looked up on every call rather than cached, so it only works after the constructor has
		// inflated the layout.
		TextView txtCurrentPosition = (TextView)findViewById(R.id.txtCurrentPosition);
		txtCurrentPosition.setText(text);
	}
	
}
