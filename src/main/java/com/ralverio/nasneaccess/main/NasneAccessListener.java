package com.ralverio.nasneaccess.main;

import com.ralverio.nasneaccess.common.ui.PopupMenuView;
import com.ralverio.nasneaccess.controls.EnableableLayout;

import java.util.EventListener;

/**
 * Callback set the main screen implements so nested views can ask it to finish, show dialogs or
 * report loading, playback and progress changes, without holding a reference to the activity.
 */
public interface NasneAccessListener extends EventListener {
	/**
	 * requests finish app
	 */
	void requestFinish();
	
	/**
	 * playback stopped
	 */
	void onPlaybackStopped();
	
	/**
	 * indicates loading state changed
	 * @param newState new loading state
	 */
	void onLoadingChanged(boolean newState);
	
	/**
	 * indicates a dialog request
	 * @param menu dialog data
	 */
	void onDialogRequested(PopupMenuView menu);
	
	/**
	 * indicates an item selection
	 * @param thumb selected item as view
	 */
	void onItemSelected(EnableableLayout thumb);
	
	/**
	 * indicates screen size changed
	 */
	void updateScreenSize();
	
	/**
	 * indicates progress changed
	 * @param progress new progress value
	 */
	void onProgressChanged(int progress);
}
