/*
 * TV grouping bar with four tabs and a select tab that opens a popup. It follows the same pattern
 * as MusicGroupView, but its group numbers differ from the tab positions. Folders, series, date
 * and genre send 0, 1, 3 and 5, and the popup sends 4 or 2. The TvGroup setting holds the same
 * numbers, and updateSelection maps them back to a tab, with 2 and 4 lighting the select tab.
 */
package com.ralverio.nasneaccess.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.ui.PopupMenuView;
import com.ralverio.nasneaccess.common.ui.UiUtility;
import com.ralverio.nasneaccess.preferences.SettingsStore;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

public class TvGroupView extends EnableableLayout implements View.OnClickListener {
	
	public TvGroupView(Context context) {
		super(context);
		
		View.inflate(context, R.layout.control_tv_group, this);
		// Kept for the Activity cast in showGroupMenu, so this view needs an Activity context.
		this.context = context;
		
		setupViews();
	}
	
	@Override
	public void onClick(View view) {
		// Besides an enabled bar and a listener, a tap also needs UiUtility.shouldRefresh() to
		// return true; the listener check also covers the later popup callback.
		if (UiUtility.shouldRefresh() && isEnabled() && listener != null) {
			switch (view.getId()) {
				case R.id.control_tv_group_folders_menu:
					listener.onGroupSelected(0);
					break;
				case R.id.control_tv_group_series_menu:
					listener.onGroupSelected(1);
					break;
				case R.id.control_tv_group_date_menu:
					// The date tab sends 3, not its position 2.
					listener.onGroupSelected(3);
					break;
				case R.id.control_tv_group_genre_menu:
					listener.onGroupSelected(5);
					break;
				case R.id.control_tv_group_select_menu:
					showGroupMenu();
					break;
				default:
					Logger.logVoid();
			};
		}
	}
	
	public void updateSelection() {
		for (int i = 0; i < groupViews.size(); i ++)
			groupViews.get(i).setSelected(false);
		
		getSelectedTextView().setSelected(true);
	}
	
	public void setListener(TvGroupListener listener) {
		this.listener = listener;
	}
	
	public interface TvGroupListener extends EventListener {
		void onGroupSelected(int tvGroup);
		
		void onMenuCreated(PopupMenuView groupMenu);
	}
	
	private void setupViews() {
		for (int i = 0; i < groupViewIds.length; i ++) {
			TextView groupView = (TextView)findViewById(groupViewIds[i]);
			
			groupView.setOnClickListener(this);
			groupView.setSelected(false);
			
			groupViews.add(groupView);
		}
		
		updateSelection();
	}
	
	private void showGroupMenu() {
		Rect rect = new Rect();
		Point popup = new Point();
		
		// Anchor the popup just above this bar, centred on the select button
		((Activity)context).getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		// y is the visible frame height minus this bar's height, and x is the on-screen horizontal
		// centre of the select tab.
		popup.y = rect.height();
		popup.y -= this.getHeight();
		popup.x = UiUtility.getCenterOnScreen(findViewById(R.id.control_tv_group_select_menu))[0];
		
		int selectedMenu = SettingsStore.getInstance().getInt("TvGroup", 0);
		
		// The series item uses 4 and the channel item uses 2, and each is marked when it equals
		// the saved group.
		PopupMenuView.MenuItem[] menuItems = new PopupMenuView.MenuItem[] {
			new PopupMenuView.MenuItem(4, R.drawable.pop_prev, R.string.menu_tv_series, true, selectedMenu == 4),
			new PopupMenuView.MenuItem(2, R.drawable.menu_icon_channel, R.string.menu_tv_channel, true, selectedMenu == 2),
		};
		
		PopupMenuView popupMenu = new PopupMenuView(context, 1, popup, menuItems, new PopupMenuView.SelectionListener() {
			@Override
			public void onSelect(int menuId) {
				switch (menuId) {
					case 2:
					case 4:
						listener.onGroupSelected(menuId);
						break;
					default:
						Logger.logVoid();
				}
			}
		});
		
		listener.onMenuCreated(popupMenu);
	}
	
	private TextView getSelectedTextView() {
		int resourceId = 0;
		
		// Example: a saved value of 5 highlights groupViewIds[3], the genre tab; values not listed
		// are logged and fall back to the folders tab.
		switch (SettingsStore.getInstance().getInt("TvGroup", 0)) {
			case 0:
				resourceId = groupViewIds[0];			
				break;
			case 1:
				resourceId = groupViewIds[1];
				break;
			case 2:
			case 4:
				resourceId = groupViewIds[4];
				break;
			case 3:
				resourceId = groupViewIds[2];
				break;
			case 5:
				resourceId = groupViewIds[3];
				break;
			default:
				resourceId = R.id.control_tv_group_folders_menu;
				Logger.logVoid();
		}
		
		// Returns null only when no view built by setupViews has the chosen ID.
		for (int i = 0; i < groupViews.size(); i ++)
			if (resourceId == groupViews.get(i).getId())
				return groupViews.get(i);
		
		return null;
	}
		
	private List<TextView> groupViews = new ArrayList<TextView>();
	private final int[] groupViewIds = { R.id.control_tv_group_folders_menu, R.id.control_tv_group_series_menu, R.id.control_tv_group_date_menu, R.id.control_tv_group_genre_menu, R.id.control_tv_group_select_menu };
	private TvGroupListener listener = null;
	private Context context;
}
