/*
 * Compound view that shows a left and a right position label on top of the shared position base
 * view.
 */
package com.ralverio.nasneaccess.album;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.ui.NcbCurrentPositionBaseView;

public class NcbAlbumCurrentPositionView extends NcbCurrentPositionBaseView
{

	public NcbAlbumCurrentPositionView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Inflates the layout with this view as parent, so the two text views that
		// setPositionLabels finds by id are children of this view.
		View.inflate(context, R.layout.view_ncb_album_position, this);
	}
	
	public void setPositionLabels(String left, String right)
	{
		((TextView)findViewById(R.id.item_text_left)).setText(left);
		((TextView)findViewById(R.id.item_text_right)).setText(right);
	}

}
