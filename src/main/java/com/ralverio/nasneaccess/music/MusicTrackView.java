/*
 * Builds the music tab's views in code and runs it in one of two modes, browsing or checking rows,
 * each an AdapterListener that receives row taps and the host's callbacks. showGroupTab, openGroup
 * and reloadList each put in a fresh adapter and start a MusicListManager load, keeping the
 * returned id in listUpdateId. The manager's callbacks are posted to handler, where applyItems
 * drops any result whose id is not the latest. After a list is applied, the side index is rebuilt
 * from the manager's group names, and this waits while the index is touched. onHostActivity must
 * run before anything loads, since it creates the manager and wires every listener; releaseSession
 * undoes that.
 */
package com.ralverio.nasneaccess.music;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.ActionDispatcher;
import com.ralverio.nasneaccess.common.EntryModels.BaseEntry;
import com.ralverio.nasneaccess.common.FileSystemUtil;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.MusicListPlayer;
import com.ralverio.nasneaccess.common.SearchCriterion;
import com.ralverio.nasneaccess.common.StringPair;
import com.ralverio.nasneaccess.common.ui.AdapterListener;
import com.ralverio.nasneaccess.common.ui.BaseDialog;
import com.ralverio.nasneaccess.common.ui.DialogManager;
import com.ralverio.nasneaccess.common.ui.FolderInfoDialog;
import com.ralverio.nasneaccess.common.ui.GroupInformationDialog;
import com.ralverio.nasneaccess.common.ui.NcbFileInformationDialog;
import com.ralverio.nasneaccess.common.ui.NcbListView;
import com.ralverio.nasneaccess.common.ui.PlayerDialog;
import com.ralverio.nasneaccess.common.ui.PopupMenuView;
import com.ralverio.nasneaccess.common.ui.SoundEffectManager;
import com.ralverio.nasneaccess.common.ui.UiUtility;
import com.ralverio.nasneaccess.content.ContentGroup;
import com.ralverio.nasneaccess.controls.ImportMenuView;
import com.ralverio.nasneaccess.controls.MusicGroupView;
import com.ralverio.nasneaccess.directindex.DirectIndexListener;
import com.ralverio.nasneaccess.directindex.NcbDirectIndexView;
import com.ralverio.nasneaccess.main.TransferLayout;
import com.ralverio.nasneaccess.preferences.SettingsStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The music tab. The "MusicGroup" setting picks what the list shows: all tracks, or the groups of
 * one kind (album, artist, genre, folder, device, year or file type); opening a group lists its
 * tracks under the group's floor row. Lists come from a MusicListManager, and every callback of a
 * load carries the load's id, so results of a superseded load are dropped. Tapping a track plays
 * it through MusicListPlayer with the list it was picked from as the playback source.
 */
public class MusicTrackView extends TransferLayout {

	/**
	 * ContentGroup kind shown for each "MusicGroup" value; 0 lists all tracks.
	 */
	private static final int[] GROUP_KINDS = { 0, 2, 1, 3, 7, 4, 5, 6 };
	/**
	 * MusicListManager track mode for the tracks of a group of each kind (index is the kind).
	 */
	private static final int[] TRACK_MODES = { 0, 1, 1, 2, 1, 1, 1, 7 };
	/**
	 * Group lists have no primary grouping.
	 */
	private static final int NO_GROUPING = 100;

	/**
	 * Set once in the constructor and read only in onHostActivity, to pick the first list and
	 * whether the player dialog opens.
	 */
	private final boolean showPlaying;
	/**
	 * Created in onHostActivity and set back to null by releaseSession; reloadList and the index
	 * rebuild check it for null before using it.
	 */
	private MusicListManager manager;
	private MusicBaseAdapter adapter;
	/**
	 * Null until onHostActivity calls switchMode. The host callbacks at the end of the class call
	 * it without a check, so they rely on that call having run.
	 */
	private AdapterListener currentMode;
	private NcbListView listView;
	private NcbDirectIndexView directIndexView;
	private NcbMusicCurrentPositionView currentPositionView;
	private NcbMusicFloorView floorView;
	private TextView emptyText;
	private TextView headerText;
	private ImageView loadingView;
	private ImageView backButton;
	/**
	 * Null while the group tab or the all-tracks list shows, and the open group otherwise. The
	 * back button, canLoadMore and the selection saving all branch on it.
	 */
	private ContentGroup selectedGroup = null;
	/**
	 * Passed to the track adapter, the manager's load and the PlaybackSource. It is 0 for the
	 * all-tracks list and comes from TRACK_MODES when a group opens.
	 */
	private int trackMode = 0;
	/**
	 * Id of the latest load; applyItems ignores callbacks that carry any other id.
	 */
	private int listUpdateId = 0;
	/**
	 * Last touch state reported by the index view; 0 holds index rebuilds back, and it starts at 1
	 * so the first rebuild is not held.
	 */
	private int indexMode = 1;
	/**
	 * Set when a rebuild was held back because the index was touched; onTouchStateChanged replays
	 * it once the state leaves 0.
	 */
	private boolean pendingIndexUpdate = false;
	/**
	 * Non-null only while the player dialog is shown, so showPlayerDialog never opens a second
	 * one.
	 */
	private PlayerDialog playerDialog = null;

	/**
	 * Each callback that changes what the rows show posts its work to handler instead of touching
	 * the adapter directly; the seek, album-art and list-start callbacks do nothing here.
	 */
	private final MusicListPlayer.PlayerListener playerListener = new MusicListPlayer.PlayerListener() {
		private void refresh() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The adapter is null after releaseSession, and a posted refresh can still run
					// after that.
					if (adapter != null) {
						adapter.onUpdate();
					}
				}
			});
		}

		/**
		 * A new track also refreshes the open player dialog, as the folder tab's listener does.
		 */
		@Override
		public void onContentChanged() {
			refresh();
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Null when no player dialog is open; the refresh of the rows above runs
					// either way.
					if (playerDialog != null) {
						playerDialog.resetPosition();
						playerDialog.refreshTitles();
						playerDialog.refreshControls();
						playerDialog.scrollToCurrent();
					}
				}
			});
		}

		@Override
		public void onStopChanged(boolean isHttpProgress) {
			refresh();
		}

		@Override
		public void onError(int errorCode) {
			refresh();
		}

		@Override
		public void onCompletion() {
			refresh();
		}

		@Override
		public void onSeekComplete() {
		}

		@Override
		public void onAlbumArtStart() {
		}

		@Override
		public void onAlbumArtUpdated() {
		}

		@Override
		public void onContentListUpdateStart() {
		}

		@Override
		public void onContentListPrepared() {
		}

		@Override
		public void onContentListUpdated() {
			refresh();
		}

		@Override
		public void onAborted() {
			refresh();
		}
	};

	/**
	 * @param showPlaying true to open the list the music player plays from, with the player
	 *            dialog, instead of the group tab in the settings.
	 */
	public MusicTrackView(Context context, boolean showPlaying) {
		super(context);
		this.showPlaying = showPlaying;
		// Only the views are built here; their listeners, the manager and the first load wait for
		// onHostActivity.
		buildViews(context);
	}

	/**
	 * Lays out a vertical column holding a top bar (back button, centred header), the floor row,
	 * and a frame in which the list, the empty text and the loading indicator overlap. The index
	 * and the scroll-position label are added to this layout after the column, so they draw over
	 * it.
	 */
	private void buildViews(Context context) {
		LinearLayout column = new LinearLayout(context);
		column.setOrientation(LinearLayout.VERTICAL);
		addView(column, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		RelativeLayout topBar = new RelativeLayout(context);
		View backFrame = View.inflate(context, R.layout.music_back_button, null);
		backButton = (ImageView) backFrame.findViewById(R.id.music_back_button);
		topBar.addView(backFrame, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		headerText = new TextView(context);
		RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		headerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		topBar.addView(headerText, headerParams);
		column.addView(topBar, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		floorView = new NcbMusicFloorView(context);
		column.addView(floorView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		FrameLayout listFrame = new FrameLayout(context);
		listView = new NcbListView(context);
		listFrame.addView(listView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		emptyText = new TextView(context);
		listFrame.addView(emptyText, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		loadingView = new ImageView(context);
		loadingView.setImageResource(R.drawable.list_loading_indicator);
		listFrame.addView(loadingView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		// A height of 0 with weight 1 gives the list frame all the height left after the top bar
		// and the floor row.
		column.addView(listFrame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));

		directIndexView = new NcbDirectIndexView(context, null);
		RelativeLayout.LayoutParams indexParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		indexParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// Pinned to the right edge at full height; scheduleIndexUpdate later reads this height to
		// size the index entries.
		addView(directIndexView, indexParams);

		currentPositionView = new NcbMusicCurrentPositionView(context, null);
		RelativeLayout.LayoutParams positionParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		positionParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(currentPositionView, positionParams);
	}

	/**
	 * The old mode is ended before the new one starts. SelectionMode.onLoadEnd clears the checked
	 * rows there, and the new mode's onLoadStart hands its own toolbar view to the host.
	 */
	private void switchMode(AdapterListener mode) {
		if (currentMode != null) {
			currentMode.onLoadEnd();
		}
		currentMode = mode;
		currentMode.onLoadStart();
	}

	/**
	 * Normal browsing: the group bar is the toolbar, a tap opens a group or plays a track.
	 */
	private class BrowseMode implements AdapterListener {
		/**
		 * The group bar handed to the host as the toolbar; dropped when the mode ends.
		 */
		private MusicGroupView groupView = null;

		@Override
		public void onLoadStart() {
			Logger.logFlag(listener != null);
			listener.onProgressChanged(1);
			groupView = new MusicGroupView(context);
			listener.onItemSelected(groupView);
			groupView.setListener(new MusicGroupView.MusicGroupListener() {
				@Override
				public void onGroupSelected(int musicGroup) {
					listener.onPlaybackStopped();
					// The list reloads only when another group kind is picked or a group is open.
					// For example, with the setting at 2 and no group open, picking 2 again only
					// updates the bar's selection, while picking 2 inside a group returns to the
					// group list.
					if (SettingsStore.getInstance().getInt("MusicGroup", 0) != musicGroup || selectedGroup != null) {
						SettingsStore.getInstance().putInt("MusicGroup", musicGroup);
						SoundEffectManager.getInstance().play(10);
						showGroupTab();
					}
					groupView.updateSelection();
				}

				@Override
				public void onMenuCreated(PopupMenuView groupMenu) {
					directIndexView.lockTouch();
					listener.onDialogRequested(groupMenu);
				}
			});
			// Undoes the attach done by SelectionMode and by setAdapter in selection mode, then
			// redraws the rows.
			if (adapter != null) {
				adapter.detach();
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onLoadEnd() {
			groupView = null;
		}

		@Override
		public void onRowClick(View view, int position, long id) {
			// UiUtility.shouldRefresh works as the tap guard: when it is false the tap is dropped.
			// A position the adapter has no item for is dropped too.
			if (!UiUtility.shouldRefresh() || adapter == null || !adapter.hasItem(position)) {
				return;
			}
			// The item is read from the manager's list, so a position past its end gives null and
			// neither branch below runs.
			Object item = manager.getItems().size() > position ? manager.getItems().get(position) : null;
			if (item instanceof ContentGroup) {
				SoundEffectManager.getInstance().play(4);
				openGroup((ContentGroup) item);
			} else if (item instanceof BaseEntry) {
				SoundEffectManager.getInstance().play(2);
				BaseEntry entry = (BaseEntry) item;
				// The source records trackMode and the open group, so the player plays from the
				// list the track was picked from; onHostActivity reopens source.group when the tab
				// is opened for the playing music.
				MusicListPlayer.getInstance().setupPlay(entry.key,
						new MusicListPlayer.PlaybackSource(trackMode, selectedGroup, null));
				showPlayerDialog(true);
			}
		}

		@Override
		public void onRowLongClick(View view, int position, long id) {
			if (!UiUtility.shouldRefresh() || adapter == null || !adapter.hasItem(position)) {
				return;
			}
			Object item = manager.getItems().size() > position ? manager.getItems().get(position) : null;
			if (item instanceof ContentGroup) {
				SoundEffectManager.getInstance().play(3);
				// Both info dialogs reload the list when they finish, posted to handler, since the
				// dialog may have changed the item.
				GroupInformationDialog dialog = new GroupInformationDialog(context, (ContentGroup) item,
						new GroupInformationDialog.OnFinishedListener() {
							@Override
							public void onFinished() {
								handler.post(new Runnable() {
									@Override
									public void run() {
										reloadList();
									}
								});
							}
						});
				DialogManager.getInstance().tryShow(dialog, context);
			} else if (item instanceof BaseEntry) {
				SoundEffectManager.getInstance().play(3);
				NcbFileInformationDialog dialog = new NcbFileInformationDialog(context, ((BaseEntry) item).key,
						new FolderInfoDialog.DoneListener() {
							@Override
							public void onDone() {
								handler.post(new Runnable() {
									@Override
									public void run() {
										reloadList();
									}
								});
							}
						});
				DialogManager.getInstance().tryShow(dialog, context);
			}
		}

		@Override
		public void onRefresh() {
			if (UiUtility.shouldRefresh()) {
				listener.onLoadingChanged(true);
			}
		}

		@Override
		public boolean canLoadMore() {
			// Back closes an open group first.
			if (selectedGroup != null && UiUtility.shouldRefresh()) {
				SoundEffectManager.getInstance().play(5);
				showGroupTab();
				// True tells the caller of isBusy that back was used up here to close the group.
				return true;
			}
			// False: nothing was done here, either because no group is open or because the tap
			// guard blocked the step.
			return false;
		}

		@Override
		public void onScrollEnd() {
			if (UiUtility.shouldRefresh()) {
				listener.onLoadingChanged(true);
			}
		}

		@Override
		public void onDataChanged() {
			// Reached from stopTransfer; in browse mode the list just reloads.
			reloadList();
		}
	}

	/**
	 * Checked tracks or groups are sent, moved, copied to the phone or deleted.
	 */
	private class SelectionMode implements AdapterListener {
		private ImportMenuView selectionMenu = null;

		/**
		 * Saves the checked tracks (list type 1) or groups (list type 3) for the destination
		 * picker. Returns false when nothing is checked.
		 */
		private boolean saveSelection(int operationType) {
			if (!manager.hasCheckedItems()) {
				showMessage(1, R.string.msg_select_items_first);
				return false;
			}
			boolean saved;
			// Track rows show inside a group and on the all-tracks list (kind 0), so their ids are
			// saved as list type 1. On a group list the checked groups are saved as criteria, list
			// type 3. For example, setting 1 maps to kind 2, so with no group open the criteria
			// are saved.
			if (selectedGroup != null || GROUP_KINDS[currentGroup()] == 0) {
				saved = UiUtility.saveListState(context, operationType, manager.getCheckedIds(), 1);
			} else {
				saved = UiUtility.saveListState(context, operationType, selectedCriteria(), 3);
			}
			if (!saved) {
				showMessage(1, R.string.msg_selection_save_failed);
			}
			return saved;
		}

		@Override
		public void onLoadStart() {
			Logger.logFlag(listener != null);
			listener.onProgressChanged(2);
			selectionMenu = new ImportMenuView(context);
			listener.onItemSelected(selectionMenu);
			selectionMenu.setListener(new ImportMenuView.ImportListener() {
				@Override
				public void onFirstSelected() {
					// Saves the selection with operation type 1, or 2 for the second entry, before
					// the destination picker opens; onSourceSelected reads that state back once a
					// destination is chosen.
					if (UiUtility.shouldRefresh() && saveSelection(1)) {
						ActionDispatcher.getInstance().openFolderSelect(context, R.string.title_move_to_device, R.string.detail_select_move_destination, 0, null, null);
					}
				}

				@Override
				public void onSecondSelected() {
					if (UiUtility.shouldRefresh() && saveSelection(2)) {
						ActionDispatcher.getInstance().openFolderSelect(context, R.string.title_send_to_device, R.string.detail_select_send_destination, 0, null, null);
					}
				}

				@Override
				public void onThirdSelected() {
					// Copy and delete need no destination, so they start at once and save no list
					// state.
					if (!UiUtility.shouldRefresh()) {
						return;
					}
					if (!manager.hasCheckedItems()) {
						showMessage(1, R.string.msg_select_items_first);
					} else if (selectedGroup != null || GROUP_KINDS[currentGroup()] == 0) {
						startCopy(manager.getCheckedIds());
					} else {
						startCopyRecords(selectedCriteria());
					}
				}

				@Override
				public void onFourthSelected() {
					if (!UiUtility.shouldRefresh()) {
						return;
					}
					if (!manager.hasCheckedItems()) {
						showMessage(1, R.string.msg_select_items_first);
					} else if (selectedGroup != null || GROUP_KINDS[currentGroup()] == 0) {
						startDeleteIds(manager.getCheckedIds());
					} else {
						startDeleteRecords(selectedCriteria());
					}
				}
			});
			// Counterpart of detach in BrowseMode: attaches the adapter and redraws the rows.
			if (adapter != null) {
				adapter.attach();
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onLoadEnd() {
			// Clearing the checks here means a later selection mode starts with nothing checked.
			// The manager is null after releaseSession, so the clear is skipped then.
			selectionMenu = null;
			if (manager != null) {
				manager.clearChecked();
			}
		}

		@Override
		public void onRowClick(View view, int position, long id) {
			if (adapter == null || !adapter.hasItem(position)) {
				return;
			}
			SoundEffectManager.getInstance().play(7);
			// toggleChecked returns false for a row that cannot be checked; that row is not
			// rebound and a message shows instead.
			if (manager.toggleChecked(position)) {
				// Only the tapped row's view is rebound, so the rest of the list is not redrawn.
				adapter.bindView(view, position);
			} else {
				showMessage(1, R.string.msg_cannot_select_item);
			}
		}

		@Override
		public void onRowLongClick(View view, int position, long id) {
		}

		@Override
		public void onRefresh() {
			if (UiUtility.shouldRefresh()) {
				SoundEffectManager.getInstance().play(1);
				switchMode(new BrowseMode());
			}
		}

		/**
		 * Always returns true, so back never passes beyond selection mode, even when the tap guard
		 * blocks the switch back to browsing.
		 */
		@Override
		public boolean canLoadMore() {
			if (UiUtility.shouldRefresh()) {
				SoundEffectManager.getInstance().play(1);
				switchMode(new BrowseMode());
			}
			return true;
		}

		@Override
		public void onScrollEnd() {
		}

		@Override
		public void onDataChanged() {
			// After a transfer stops the mode returns to browsing before the reload, so the new
			// list loads with the adapter detached.
			switchMode(new BrowseMode());
			reloadList();
		}
	}

	/**
	 * Clamps the stored setting into the range of GROUP_KINDS; a negative or too large value such
	 * as 9 gives 0, the all-tracks list.
	 */
	private int currentGroup() {
		int group = SettingsStore.getInstance().getInt("MusicGroup", 0);
		return (group < 0 || group >= GROUP_KINDS.length) ? 0 : group;
	}

	/**
	 * One summary criterion for each selected group, in the order the manager returns them.
	 */
	private List<SearchCriterion> selectedCriteria() {
		List<SearchCriterion> criteria = new ArrayList<SearchCriterion>();
		for (ContentGroup group : manager.getSelectedGroups()) {
			criteria.add(group.getSummary());
		}
		return criteria;
	}

	/**
	 * Replaces the adapter before a new load, so rows of the old list never show new items.
	 */
	private void setAdapter(MusicBaseAdapter newAdapter) {
		// The old adapter is released before the list gets the new one.
		if (adapter != null) {
			adapter.release();
		}
		adapter = newAdapter;
		// In selection mode the new adapter is attached at once, like the one it replaces.
		if (currentMode instanceof SelectionMode) {
			adapter.attach();
		}
		listView.setAdapter(adapter);
	}

	/**
	 * The index is locked and disabled until scheduleIndexUpdate rebuilds it, and that rebuild
	 * enables it again only when there are group names.
	 */
	private void showLoading() {
		directIndexView.lockTouch();
		directIndexView.setEnabled(false);
		currentPositionView.animateVisibility(false);
		emptyText.setVisibility(View.GONE);
		loadingView.setVisibility(View.VISIBLE);
		loadingView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate));
	}

	/**
	 * Shows the list picked by the "MusicGroup" setting: all tracks, or the groups of its kind.
	 */
	private void showGroupTab() {
		// For example, setting 0 gives kind 0 (all tracks) and setting 1 gives kind 2.
		int kind = GROUP_KINDS[currentGroup()];
		selectedGroup = null;
		// The floor row is cleared and hidden and back is disabled, because no group is open on
		// this list.
		floorView.bind(null, true);
		floorView.setVisibility(View.GONE);
		backButton.setEnabled(false);
		headerText.setText(null);
		showLoading();
		if (kind == 0) {
			// Reset to 0 so a track picked from the all-tracks list carries mode 0 in its
			// PlaybackSource.
			trackMode = 0;
			setAdapter(new MusicListAdapter(context, trackMode, null, null));
			listUpdateId = manager.loadItems(trackMode, null, null);
		} else {
			// Album groups show their cover art, the other kinds a badge.
			setAdapter(kind == 1 ? new MusicListAdapter3(context, kind) : new MusicListAdapter2(context, kind));
			// trackMode is left as it is, since these rows are groups and a tap on one goes
			// through openGroup, which sets it.
			listUpdateId = manager.loadGroups(NO_GROUPING, kind);
		}
	}

	/**
	 * Lists the tracks of a group, with the group shown in the floor row above the list.
	 */
	private void openGroup(ContentGroup group) {
		selectedGroup = group;
		// The group's type is clamped into TRACK_MODES. For example, type 3 gives mode 2, type 7
		// gives 7, type -1 uses index 0 and gives 0, and type 12 uses index 7 and gives 7.
		trackMode = TRACK_MODES[Math.min(Math.max(group.getType(), 0), TRACK_MODES.length - 1)];
		floorView.bind(group, false);
		floorView.setVisibility(View.VISIBLE);
		backButton.setEnabled(true);
		headerText.setText(group.getDisplayName(context));
		showLoading();
		setAdapter(new MusicListAdapter(context, trackMode, null, group));
		// The new id replaces listUpdateId, so the callbacks of any earlier load are dropped from
		// here on.
		listUpdateId = manager.loadItems(trackMode, group, null);
	}

	/**
	 * Loads the list shown now again, keeping an open group open.
	 */
	private void reloadList() {
		if (manager == null) {
			return;
		}
		// Inside a group only the list reloads, with the same trackMode; the header, floor row and
		// back button stay as they are.
		if (selectedGroup != null) {
			showLoading();
			setAdapter(new MusicListAdapter(context, trackMode, null, selectedGroup));
			listUpdateId = manager.loadItems(trackMode, selectedGroup, null);
		} else {
			showGroupTab();
		}
	}

	/**
	 * Applies the manager's current list when it belongs to the latest load.
	 */
	private void applyItems(int requestId, boolean finished) {
		// Drops the results of superseded loads, and any result that arrives after releaseSession
		// has cleared the adapter.
		if (requestId != listUpdateId || adapter == null) {
			return;
		}
		adapter.setItems(manager.getItems());
		adapter.notifyDataSetChanged();
		// A partial update with no rows keeps the loading indicator. An update with rows, or the
		// finished callback, hides it; for example, a first update with 0 rows keeps spinning, and
		// a finish with 0 rows shows the empty text.
		if (!finished && adapter.getCount() == 0) {
			return;
		}
		loadingView.clearAnimation();
		loadingView.setVisibility(View.GONE);
		if (adapter.getCount() == 0) {
			emptyText.setVisibility(View.VISIBLE);
			emptyText.setText(R.string.no_music_info);
		} else {
			emptyText.setVisibility(View.GONE);
		}
		// The index is rebuilt after every applied update, partial ones included, so it follows a
		// growing list.
		scheduleIndexUpdate();
	}

	/**
	 * Rebuilds the index from the section names once the index view has a height; while the
	 * index is touched the update waits until the touch ends.
	 */
	private void scheduleIndexUpdate() {
		// While the index is touched the rebuild is only marked as pending.
		if (indexMode == 0) {
			pendingIndexUpdate = true;
			return;
		}
		// The rebuild runs later from the index view's queue and reads the index's height at that
		// time.
		directIndexView.post(new Runnable() {
			@Override
			public void run() {
				// Skipped once the manager has been released, or while running is set.
				if (manager == null || running) {
					return;
				}
				ArrayList<String> labels = manager.getGroupNames();
				if (labels.isEmpty()) {
					directIndexView.setVisibility(View.GONE);
				} else {
					directIndexView.setVisibility(View.VISIBLE);
					directIndexView.setEnabled(true);
				}
				int itemHeight = getResources().getDimensionPixelSize(R.dimen.index_item_height);
				// The labels are spread over the index view's current height with the fixed item
				// height from resources.
				directIndexView.setItems(labels, 0, directIndexView.getHeight(), itemHeight);
				// Cleared only when a rebuild has actually run.
				pendingIndexUpdate = false;
			}
		});
	}

	private void showPlayerDialog(boolean isPlaying) {
		// At most one player dialog is open; a second request while one shows does nothing.
		if (playerDialog != null) {
			return;
		}
		playerDialog = new PlayerDialog(context, isPlaying, new BaseDialog.DismissListener() {
			@Override
			public void onDismiss(BaseDialog dialog) {
				DialogManager.getInstance().onStop(context);
				// Cleared on dismiss so the next track tap can open a new dialog.
				playerDialog = null;
			}
		});
		DialogManager.getInstance().tryShow(playerDialog, context);
	}

	@Override
	public void onHostActivity(Activity host) {
		super.onHostActivity(host);
		checkConnection();
		// A new manager is made for each host activity; its update and finish callbacks go through
		// handler to applyItems, with finished false and true.
		manager = new MusicListManager(context);
		manager.setListener(new MusicListManager.ListListener() {
			@Override
			public void onStarted(final int requestId) {
			}

			@Override
			public void onUpdated(final int requestId) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						applyItems(requestId, false);
					}
				});
			}

			@Override
			public void onFinished(final int requestId) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						applyItems(requestId, true);
					}
				});
			}
		});
		// Registered here and removed in releaseSession.
		MusicListPlayer.getInstance().addListener(playerListener);

		backButton.setEnabled(false);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back does something only inside a group, and only when the tap guard allows it.
				if (selectedGroup != null && UiUtility.shouldRefresh()) {
					SoundEffectManager.getInstance().play(5);
					showGroupTab();
				}
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Every tap and long press first tells the host listener that playback stopped,
				// then passes the row to the current mode.
				if (listener != null) {
					listener.onPlaybackStopped();
				}
				currentMode.onRowClick(view, position, id);
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (listener != null) {
					listener.onPlaybackStopped();
				}
				currentMode.onRowLongClick(view, position, id);
				// Returning true consumes the long press, so no click follows it.
				return true;
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (adapter == null || manager == null) {
					return;
				}
				// Tells the adapter which rows are visible now.
				adapter.setCurrentPage(firstVisibleItem, visibleItemCount);
				// The group of the first visible row labels the position view and moves the index
				// handle.
				final MusicListManager.ListEntry entry = manager.findGroup(firstVisibleItem);
				if (entry != null) {
					currentPositionView.setText(entry.subtitle);
					directIndexView.moveHandleTo(entry.subtitle);
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (adapter == null) {
					return;
				}
				// States 1 and 2 are AbsListView's touch-scroll and fling; loading pauses while
				// the list moves and resumes when it is idle (0).
				if (scrollState == 1 || scrollState == 2) {
					adapter.pauseLoading();
					// The position label shows only for lists that have group names.
					if (!manager.getGroupNames().isEmpty()) {
						currentPositionView.show();
					}
				} else {
					adapter.resumeLoading();
					if (listView.isOverScrolled()) {
						listView.resetOverScroll();
					}
				}
			}
		});
		directIndexView.setListener(new DirectIndexListener() {
			@Override
			public void onItemSelected(int itemIndex) {
				// The manager maps the index entry to a list position; the list jumps only when
				// that row is not already first.
				int target = manager.getItemPosition(itemIndex);
				if (listView.getFirstVisiblePosition() != target) {
					listView.setSelection(target);
				}
			}

			@Override
			public void onHeightChanged() {
				// The index's entries depend on its height, so a height change rebuilds them once
				// the view reports ready.
				if (directIndexView.isReady()) {
					scheduleIndexUpdate();
				}
			}

			@Override
			public void onTouchStateChanged(int state) {
				// Stored before the adapter check, so scheduleIndexUpdate sees the latest state
				// even when there is no adapter.
				indexMode = state;
				if (adapter == null) {
					return;
				}
				// A touch in state 0 pauses row loading; any other state resumes it and replays a
				// rebuild that was held back.
				if (state == 0) {
					adapter.pauseLoading();
				} else {
					adapter.resumeLoading();
					if (pendingIndexUpdate) {
						scheduleIndexUpdate();
					}
				}
			}
		});

		// Browse mode is set first, so currentMode exists before the first load and before any
		// tap.
		switchMode(new BrowseMode());
		MusicListPlayer.PlaybackSource source = MusicListPlayer.getInstance().getPlaybackSource();
		// Opened for the playing music: the list the player plays from is shown with the player.
		if (showPlaying && source != null && source.type != -1 && source.group != null) {
			// Reopens the group the player plays from, which also sets trackMode from that group's
			// type.
			openGroup(source.group);
			showPlayerDialog(MusicListPlayer.getInstance().isPreparing());
		} else {
			showGroupTab();
			// Without a group to reopen the tab shows the list from the settings, and the player
			// dialog still opens when the player has a current track (id 0 or more).
			if (showPlaying && MusicListPlayer.getInstance().getCurrentContentId() >= 0) {
				showPlayerDialog(MusicListPlayer.getInstance().isPreparing());
			}
		}
	}

	@Override
	public void releaseSession() {
		// The player listener goes first, so no new refreshes are posted. The manager is released
		// and set to null, which stops reloadList and the index rebuild. The list lets go of the
		// adapter before the adapter is released. Ending the mode last finds the manager null, so
		// no checks are cleared.
		super.releaseSession();
		MusicListPlayer.getInstance().removeListener(playerListener);
		if (manager != null) {
			manager.release();
			manager = null;
		}
		listView.setAdapter(null);
		if (adapter != null) {
			adapter.release();
			adapter = null;
		}
		if (currentMode != null) {
			currentMode.onLoadEnd();
		}
		removeAllViews();
	}

	@Override
	public void onSourceSelected(StringPair path) {
		// The list type, the saved list and the operation type are each read from their own file
		// in the app's files directory.
		String appFiles = context.getFilesDir() + File.separator;
		Integer listType = (Integer) FileSystemUtil.readObjectFromFile(appFiles + "ListType.dat");
		Object fileList = FileSystemUtil.readObjectFromFile(appFiles + "FileList.dat");
		Integer operationType = (Integer) FileSystemUtil.readObjectFromFile(appFiles + "OperationType.dat");
		// If any of the three cannot be read, a message shows and no transfer starts.
		if (listType == null || fileList == null || operationType == null) {
			showMessageWithAction(1, R.string.msg_operation_state_lost, 1);
			return;
		}
		// List type 1 holds track ids and 3 group criteria; operation 1 moves and 2 sends, as
		// saveSelection stores them.
		if (listType.intValue() == 1) {
			// List type 1 holds ids, so the saved object is treated as a list of integers.
			List<Integer> ids = UiUtility.cast(fileList);
			if (operationType.intValue() == 1) {
				startSendIds(ids, path);
			} else if (operationType.intValue() == 2) {
				startMoveIds(ids, path);
			} else {
				Logger.logFlag(false);
			}
		} else if (listType.intValue() == 3) {
			List<SearchCriterion> criteria = UiUtility.cast(fileList);
			if (operationType.intValue() == 1) {
				startMoveRecords(criteria, path);
			} else if (operationType.intValue() == 2) {
				startQueueMoveRecords(criteria, path);
			} else {
				Logger.logFlag(false);
			}
		} else {
			Logger.logFlag(false);
		}
	}

	@Override
	public void onConfigChanged(Configuration newConfig) {
		// The index entries are sized to the view's height, so they are rebuilt for the new
		// configuration.
		scheduleIndexUpdate();
	}

	@Override
	public void onPathChanged(String deviceId) {
		directIndexView.lockTouch();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onFlagsChanged(boolean refreshFolder, boolean triggerRefresh, boolean focusSelection) {
		// Either flag checks the connection and reloads the list shown now.
		if (refreshFolder || triggerRefresh) {
			checkConnection();
			reloadList();
		}
	}

	@Override
	public void onResume() {
		directIndexView.lockTouch();
		if (adapter != null) {
			adapter.onUpdate();
		}
	}

	@Override
	public void onMessage(String message) {
		directIndexView.lockTouch();
		reloadList();
	}

	@Override
	public boolean isBusy() {
		// Browse mode returns true only when it closed an open group; selection mode always
		// returns true and goes back to browsing.
		return currentMode.canLoadMore();
	}

	@Override
	public void onDismiss() {
		directIndexView.lockTouch();
		// In browse mode this reports loading to the host; in selection mode it goes back to
		// browsing.
		currentMode.onRefresh();
	}

	@Override
	public void onCancel() {
		currentMode.onScrollEnd();
	}

	@Override
	public void onFinish() {
		// Enters selection mode, which ends browse mode first through switchMode.
		switchMode(new SelectionMode());
	}

	@Override
	public void stopTransfer() {
		super.stopTransfer();
		// Browse mode reloads the list; selection mode goes back to browsing and then reloads.
		currentMode.onDataChanged();
	}
}
