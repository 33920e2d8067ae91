/*
 * Shows four album sort options as selectable text views, highlights the one matching the saved
 * AlbumSort setting, and reports taps to a SortListener. Position in sortViewIds ties the three
 * together: setting value 0 to 3, the view, and callback first to fourth.
 */
package com.ralverio.nasneaccess.controls;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.preferences.SettingsStore;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

public class AlbumSortView extends EnableableLayout implements View.OnClickListener {
	
	public AlbumSortView(Context context) {
		super(context);
		
		// The layout must be inflated into this view before setupViews looks up the text views.
		View.inflate(context, R.layout.control_album_sort, this);
		
		setupViews();
	}
	
	/**
	 * Reads the setting each time, so a caller stores the new sort value first and then calls this
	 * to move the highlight.
	 */
	public void updateSelection() {
		for (int i = 0; i < sortViews.size(); i ++)
			sortViews.get(i).setSelected(false);
		
		getSelectedTextView().setSelected(true);
	}
	
	@Override
	public void onClick(View view) {
		// Taps are ignored while the bar is disabled or no listener is set; the setting is not
		// changed here.
		if (isEnabled() && listener != null) {
			switch (view.getId()) {
				case R.id.control_album_sort_title:
					listener.onFirstSelected();
					break;
				case R.id.control_album_sort_track:
					listener.onSecondSelected();
					break;
				case R.id.control_album_date:
					listener.onThirdSelected();
					break;
				case R.id.control_album_year:
					listener.onFourthSelected();
					break;
				default:
					Logger.logFlag(false);
			}
		}
	}
	
	public void setListener(SortListener listener) {
		this.listener = listener;
	}
	
	public interface SortListener extends EventListener {
		void onFirstSelected();
		void onSecondSelected();
		void onThirdSelected();
		void onFourthSelected();
	}
		
	private void setupViews() {
		for (int i = 0; i < sortViewIds.length; i ++) {
			TextView sortView = (TextView)findViewById(sortViewIds[i]);

			sortView.setOnClickListener(this);
			sortView.setSelected(false);
			
			sortViews.add(sortView);
		}
		
		updateSelection();
	}
	
	private TextView getSelectedTextView() {
		int resourceId = 0;
		
		// Example: a stored value of 2 selects sortViewIds[2], the date view; values outside 0 to
		// 3 are logged and fall back to the title view.
		switch (SettingsStore.getInstance().getInt("AlbumSort", 0)) {
			case 0:
				resourceId = sortViewIds[0];
				break;
			case 1:
				resourceId = sortViewIds[1];
				break;
			case 2:
				resourceId = sortViewIds[2];
				break;
			case 3:
				resourceId = sortViewIds[3];
				break;
			default:
				Logger.logFlag(false);
				resourceId = R.id.control_album_sort_title;
		};
		
		// Looks the chosen ID up among the views built by setupViews; null is returned only when
		// none has that ID.
		for (int i = 0; i < sortViews.size(); i ++)
			if (resourceId == sortViews.get(i).getId())
				return sortViews.get(i);
		
		return null;
	}
		
	private List<TextView> sortViews = new ArrayList<TextView>();
	private SortListener listener = null;
	
	private final int[] sortViewIds = { R.id.control_album_sort_title, R.id.control_album_sort_track, R.id.control_album_date, R.id.control_album_year };	
}
