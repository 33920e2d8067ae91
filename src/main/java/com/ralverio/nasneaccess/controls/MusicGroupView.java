/*
 * Music grouping bar with four tabs that pick groups 0 to 3 directly, plus a fifth select tab that
 * opens a popup offering groups 4 to 7. The number passed to MusicGroupListener is the same number
 * read from the MusicGroup setting. updateSelection uses that setting to highlight a tab, and
 * groups 4 to 7 all light the select tab. The popup is built here and handed to the listener
 * through onMenuCreated.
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

public class MusicGroupView extends EnableableLayout implements View.OnClickListener {
	
	public MusicGroupView(Context context) {
		super(context);
		
		View.inflate(context, R.layout.control_music_group, this);
		// Kept because showGroupMenu casts it to Activity to reach the window, so this view must
		// be created with an Activity context.
		this.context = context;
		
		setupViews();
	}
	
	@Override
	public void onClick(View view) {
		// Taps are ignored while the bar is disabled or no listener is set, which also ensures a
		// listener exists when showGroupMenu runs.
		if (isEnabled() && listener != null) {
			switch (view.getId()) {
				case R.id.control_music_group_tracks_menu:
					listener.onGroupSelected(0);
					break;
				case R.id.control_music_group_artists_menu:
					listener.onGroupSelected(1);
					break;
				case R.id.control_music_group_albums_menu:
					listener.onGroupSelected(2);
					break;
				case R.id.control_music_group_genre_menu:
					listener.onGroupSelected(3);
					break;
				case R.id.control_music_group_select_menu:
					showGroupMenu();
					break;
				default:
					Logger.logVoid();
			};
		}
	}
	
	/**
	 * Reads the setting each time, so a caller stores the new group before calling this.
	 */
	public void updateSelection() {
		for (int i = 0; i < groupViews.size(); i ++)
			groupViews.get(i).setSelected(false);
		
		getSelectedTextView().setSelected(true);
	}
	
	public void setListener(MusicGroupListener listener) {
		this.listener = listener;
	}
	
	public interface MusicGroupListener extends EventListener {
		void onGroupSelected(int musicGroup);
		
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
		// Example: a visible frame 1800 pixels high and a bar 150 high give y = 1650, which is
		// this bar's top edge when the bar sits at the bottom of the frame.
		popup.y = rect.height();
		popup.y -= this.getHeight();
		// Index 0 of the returned array is used as the x coordinate.
		popup.x = UiUtility.getCenterOnScreen(findViewById(R.id.control_music_group_select_menu))[0];
		
		int selectedMenu = SettingsStore.getInstance().getInt("MusicGroup", 0);
		
		// Each item uses its group number as its ID and is marked when that number is the saved
		// group.
		PopupMenuView.MenuItem[] menuItems = new PopupMenuView.MenuItem[] {
			new PopupMenuView.MenuItem(4, R.drawable.pop_prev, R.string.menu_music_folder, true, selectedMenu == 4),
			new PopupMenuView.MenuItem(5, R.drawable.pop_settings, R.string.menu_music_playlist, true, selectedMenu == 5),
			new PopupMenuView.MenuItem(6, R.drawable.pop_sync, R.string.menu_music_year, true, selectedMenu == 6),
			new PopupMenuView.MenuItem(7, R.drawable.pop_cancel, R.string.menu_music_recent, true, selectedMenu == 7),
		};
		PopupMenuView popupMenu = new PopupMenuView(context, 1, popup, menuItems, new PopupMenuView.SelectionListener() {
			@Override
			public void onSelect(int menuId) {
				switch (menuId) {
					case 4:
					case 5:
					case 6:
					case 7:
						// listener is read when an item is chosen, so a listener set after the
						// menu opened receives the call.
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
		
		switch (SettingsStore.getInstance().getInt("MusicGroup", 0)) {
			case 0:
				resourceId = groupViewIds[0];
				break;
			case 1:
				resourceId = groupViewIds[1];
				break;
			case 2:
				resourceId = groupViewIds[2];
				break;
			case 3:
				resourceId = groupViewIds[3];
				break;
			// Groups 4 to 7 come from the popup, so all of them highlight the select tab at
			// groupViewIds[4]; unknown values are logged and also fall back to that tab.
			case 4:
			case 5:
			case 6:
			case 7:
				resourceId = groupViewIds[4];
				break;
			default:
				resourceId = R.id.control_music_group_select_menu;
				Logger.logVoid();
		};
		
		for (int i = 0; i < groupViews.size(); i ++)
			if (resourceId == groupViews.get(i).getId())
				return groupViews.get(i);
		
		return null;
	}
		
	private List<TextView> groupViews = new ArrayList<TextView>();
	private final int[] groupViewIds = { R.id.control_music_group_tracks_menu,
										R.id.control_music_group_artists_menu,
										R.id.control_music_group_albums_menu,
										R.id.control_music_group_genre_menu,
										R.id.control_music_group_select_menu };
	private MusicGroupListener listener = null;
	private Context context;
}
