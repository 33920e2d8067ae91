/*
 * Shows a TV list screen that switches between two list strategies and two interaction states.
 * ViewMode picks what the list shows: GroupMode lists groups and ListMode lists recorded items.
 * The group index is stored under "TvGroup" in SettingsStore, and every mode method reads it from
 * there. ViewState picks how taps are handled: BrowseMode for normal use and SelectMode for
 * multi-selection. A list request goes through TvListManager and returns an id, which is kept in
 * listUpdateId. Its start and finish callbacks come back through the handler. On start a fresh
 * adapter is installed; on finish refreshList fills it and schedules IndexUpdater, which rebuilds
 * the side index on a single background thread. onHostActivity has to run before anything else,
 * because it finds the views and creates dataManager, mode, adapter and state.
 */
package com.ralverio.nasneaccess.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.ActionDispatcher;
import com.ralverio.nasneaccess.common.BillingServiceManager;
import com.ralverio.nasneaccess.common.DigitalContentCache;
import com.ralverio.nasneaccess.common.ErrorCodeException;
import com.ralverio.nasneaccess.common.LiveListSettings;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.NcbWebApiAccessor;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.common.ThumbnailCache;
import com.ralverio.nasneaccess.common.image.ImageLoader;
import com.ralverio.nasneaccess.common.ui.AdapterListener;
import com.ralverio.nasneaccess.common.ui.BaseDialog;
import com.ralverio.nasneaccess.common.ui.DialogFactory;
import com.ralverio.nasneaccess.common.ui.DialogManager;
import com.ralverio.nasneaccess.common.ui.MessageStore;
import com.ralverio.nasneaccess.common.ui.NcbListView;
import com.ralverio.nasneaccess.common.ui.PopupMenuView;
import com.ralverio.nasneaccess.common.ui.ProgressDialog;
import com.ralverio.nasneaccess.common.ui.SoundEffectManager;
import com.ralverio.nasneaccess.common.ui.StatusDialog;
import com.ralverio.nasneaccess.common.ui.UiUtility;
import com.ralverio.nasneaccess.directindex.DirectIndexListener;
import com.ralverio.nasneaccess.directindex.NcbDirectIndexView;
import com.ralverio.nasneaccess.guide.ProgramInfo;
import com.ralverio.nasneaccess.main.TransferLayout;
import com.ralverio.nasneaccess.preferences.SettingsStore;
import com.ralverio.nasneaccess.controls.TripleActionView;
import com.ralverio.nasneaccess.controls.TvGroupView;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Relies on the inherited context, handler, listener and running members. Dialogs are shown and
 * closed through DialogManager, and the current one is closed with onStop(context) before the next
 * one opens.
 */
public class NcbTvView extends TransferLayout {
	/**
	 * A single worker thread, so index rebuilds run one at a time. releaseSession shuts it down,
	 * and after that scheduleIndexUpdate submits nothing.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * The IndexUpdater submitted last. It is cancelled with interruption before the next one is
	 * submitted, so only the newest rebuild keeps polling.
	 */
	private Future<?> pendingTask = null;
	/**
	 * The current list strategy. showPausedDialog replaces it only when the wanted class differs,
	 * so the same instance stays in place across reloads of the same kind.
	 */
	private ViewMode mode;
	private TvListAdapter adapter;
	private TextView emptyView;
	private ImageView loadingView;
	private RelativeLayout topLayout;
	private NcbListView listView;
	private ImageView backButton;
	private ImageView transitionView;
	private TextView headerText;
	private ImageView spinnerView;
	/**
	 * The last AbsListView scroll state. Any value other than idle (0) makes a finished list
	 * request set needsReload instead of redrawing under a moving list.
	 */
	private int scrollState = 0;
	/**
	 * Set when an index rebuild finishes while the index is being touched (indexMode 0).
	 * onTouchStateChanged replays the rebuild once touch mode returns to 1.
	 */
	private boolean indexUpdatePending = false;
	private NcbDirectIndexView directIndexView;
	private NcbTvCurrentPositionView curPosView;
	private NcbTvFloorView floorView;
	/**
	 * The largest usable index height measured so far. IndexUpdater only lets it grow, and
	 * onConfigurationChanged resets it to 0 so a new orientation can measure smaller.
	 */
	private int indexHeight = 0;
	private ViewState state = null;
	/**
	 * The touch mode reported by directIndexView. Mode 0 defers list refreshes and index rebuilds;
	 * mode 1 lets them run and replays any deferred ones.
	 */
	private int indexMode = 1;
	/**
	 * The id returned by the latest resolveOffset request. List callbacks carrying any other id
	 * are ignored, so a slow older response cannot replace the list of a newer group.
	 */
	private int listUpdateId = 0;
	/**
	 * True from the moment onRequestStarted installs a new adapter until the first refreshList
	 * fills it. That first refresh restores the scroll position and hides the spinner. While it is
	 * true, the animation end callbacks leave the empty text alone.
	 */
	private boolean refreshPending = false;
	/**
	 * Records that a finished request was held back because the list was scrolling or the index
	 * was touched. refreshList runs once both are idle again.
	 */
	private boolean needsReload = false;
	private TvListManager dataManager = null;
	/**
	 * The group opened from GroupMode. While the stored group is not 0 or 1,
	 * ListMode.resolveOffset requests this group's items. The floor view also reloads it.
	 */
	private TvItemGroup selectedItem = null;
	private Animation listExitAnimation = null;
	private Animation listEnterAnimation = null;
	/**
	 * Saved scroll positions per mode: key 0 for ListMode and key 1 for GroupMode.
	 * GroupMode.saveScroll also deletes key 0, so a newly opened group starts at its top.
	 */
	private SparseArray<ScrollPosition> savedPositions = new SparseArray<ScrollPosition>();
	/**
	 * Written on the UI thread by the retry, skip and cancel buttons (1, 0 and 2) before they
	 * notify the lock. The blocked worker thread reads it after it wakes.
	 */
	private int choice;
	/**
	 * When true, onHostActivity skips its startup warnings about a missing live list and
	 * unreachable devices.
	 */
	private boolean quietMode = false;

	/**
	 * Only inflates the layout. View lookups and listeners are set up later in onHostActivity.
	 */
	public NcbTvView(final Context context, final boolean quiet) {
		super(context);
		inflate(context, R.layout.ncb_tv_view, this);
		quietMode = quiet;
	}

	/**
	 * Ends the previous state before starting the new one, so toolbar views and enabled flags are
	 * swapped in a fixed order. On the first call state is null and only onLoadStart runs.
	 */
	private void setState(final ViewState newState) {
		if (state != null) {
			state.onLoadEnd();
		}
		state = newState;
		state.onLoadStart();
	}

	/**
	 * Switches to another group only when selected differs from the stored "TvGroup". A snapshot
	 * of the current list slides out in transitionView while the list slides in. The old adapter
	 * is then dropped and the new group is requested. For example, going from group 2 to group 0
	 * selects ListMode, and resolveOffset(0) calls requestItemListByType(0).
	 */
	private void handleAction(final int selected) {
		final int lastSelected = SettingsStore.getInstance().getInt("TvGroup", 0);

		if (lastSelected != selected) {
			Animation anim = AnimationUtils.loadAnimation(context, R.anim.tv_group_switch_out);
			// The snapshot keeps the old rows visible, because the real list is emptied and hidden
			// a few lines below.
			transitionView.setImageBitmap(UiUtility.captureListViewBitmap(listView));
			transitionView.setAnimation(anim);
			transitionView.setVisibility(View.VISIBLE);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					transitionView.setImageDrawable(null);
					transitionView.clearAnimation();
					transitionView.setVisibility(View.GONE);
					// refreshList skips the empty text while the transition is visible. This
					// callback shows it at the end of the animation, unless a started request has
					// not been displayed yet.
					if (!refreshPending) {
						final int count = adapter.getCount();
						if (count == 0) {
							emptyView.setVisibility(View.VISIBLE);
							if (dataManager.hasConnectedDevice()) {
								emptyView.setText(R.string.msg_no_recordings);
							} else {
								emptyView.setText(R.string.msg_no_device_connected);
							}
						} else {
							mode.onGroupChanged(count);
						}
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
			anim.start();

			anim = AnimationUtils.loadAnimation(context, R.anim.tv_group_switch_in);
			// Taps are blocked while the list animates in. The end callback enables the list
			// again.
			listView.setEnabled(false);
			listView.setAnimation(anim);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					listView.setEnabled(true);
					listView.clearAnimation();
					// The floating position label appears only if the mode has an index and there
					// are items.
					if (mode.supportsIndex() && !dataManager.getItems().isEmpty()) {
						curPosView.show();
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
			anim.start();

			// The old adapter is released and detached before the new request. onRequestStarted
			// installs the replacement.
			adapter.release();
			listView.setAdapter(null);
			needsReload = false;
			scrollState = 0;
			// The group is stored before the mode is chosen, because every mode method reads
			// "TvGroup" from SettingsStore rather than taking it as an argument.
			SettingsStore.getInstance().putInt("TvGroup", selected);
			SoundEffectManager.getInstance().play(10);
			directIndexView.lockTouch();
			emptyView.setVisibility(View.GONE);
			spinnerView.setVisibility(View.VISIBLE);
			if (!dataManager.hasConnectedDevice()) {
				headerText.setVisibility(View.VISIBLE);
			}
			listView.setVisibility(View.INVISIBLE);
			floorView.clearAnimation();
			floorView.setVisibility(View.GONE);
			floorView.setItem(null);
			selectedItem = null;
			// Groups 0 and 1 use ListMode directly; every other group uses GroupMode.
			if ((selected == 0) || (selected == 1)) {
				showPausedDialog(0);
			} else {
				showPausedDialog(1);
			}
			curPosView.animateVisibility(false);
			// A blank position makes the new group open at row 0. Under GroupMode this also
			// deletes the saved content position.
			mode.saveScroll(new ScrollPosition());
			mode.updateButtonState();
			// Starts the request for the new group. Only callbacks carrying this returned id are
			// acted on.
			listUpdateId = mode.resolveOffset(selected);
			listView.setSelection(0);
		}
	}

	/**
	 * Maps action 0 to ListMode and 1 to GroupMode, keeping the current instance if it already has
	 * that class. Any other value is only logged and leaves mode unchanged.
	 */
	private void showPausedDialog(final int action) {
		switch (action) {
			case 0:
				if ((mode == null) || (mode.getClass() != ListMode.class)) {
					mode = new ListMode();
				}
				break;
			case 1:
				if ((mode == null) || (mode.getClass() != GroupMode.class)) {
					mode = new GroupMode();
				}
				break;
			default:
				Logger.logVoid();
				break;
		}
	}

	/**
	 * A three-button dialog shown for the two error states of onStateChanged. The first button
	 * starts NcbTvPlayActivity from the head with request code 8. The second reopens step 2 for
	 * the item cached in DigitalContentCache. The third only closes.
	 */
	private void showErrorDialog(final String text) {
		final BaseDialog playDialog = DialogFactory.createTextThreeButtonDialog(context,
				context.getString(R.string.title_tv_playback),
				R.drawable.dialog_icon_tv,
				text,
				new DialogFactory.ButtonInfo(R.string.btn_buy, 0, false, new BaseDialog.DismissListener() {
					@Override
					public void onDismiss(final BaseDialog dialog) {
						DialogManager.getInstance().onStop(context);
						Intent intent = new Intent(context, NcbTvPlayActivity.class);
						intent.putExtra("play_from_head", true);
						((Activity)context).startActivityForResult(intent, 8);
					}
				}),
				new DialogFactory.ButtonInfo(R.string.btn_info, 1, false, new BaseDialog.DismissListener() {
					@Override
					public void onDismiss(final BaseDialog dialog) {
						DialogManager.getInstance().onStop(context);
						showPlayPrompt(DigitalContentCache.getInstance().getCurrentItem());
					}
				}),
				new DialogFactory.ButtonInfo(R.string.btn_play_later, 1, false, new BaseDialog.DismissListener() {
					@Override
					public void onDismiss(final BaseDialog dialog) {
						DialogManager.getInstance().onStop(context);
					}
				}));
		DialogManager.getInstance().tryShow(playDialog, context);
	}

	/**
	 * Step 1 of the three-step header; the format receives 1 and 3. The play-now button moves on
	 * to showPlayPrompt with the same ProgramInfo, so steps 1 and 2 can be walked back and forth.
	 */
	private void showConfirmDialog(final ProgramInfo info) {
		String message = context.getString(R.string.title_tv_playback)
				+ "\n"
				+ context.getString(R.string.label_step)
				+ String.format(context.getString(R.string.fmt_page_of_total),
				1,
				3)
				+ context.getString(R.string.label_step_suffix);
		BaseDialog confirmDialog = DialogFactory.createIconTwoButtonDialog(
				context,
				message,
				R.drawable.dialog_icon_tv,
				R.string.label_trial_title,
				R.string.label_trial_description,
				new DialogFactory.ButtonInfo(R.string.btn_play_now, 0, false, new BaseDialog.DismissListener() {
					@Override
					public void onDismiss(final BaseDialog dialog) {
						DialogManager.getInstance().onStop(context);
						showPlayPrompt(info);
					}
				}),
				new DialogFactory.ButtonInfo(R.string.btn_play_later, 1, false, new BaseDialog.DismissListener() {
					@Override
					public void onDismiss(final BaseDialog dialog) {
						DialogManager.getInstance().onStop(context);
					}
				}));
		DialogManager.getInstance().tryShow(confirmDialog, context);
	}

	/**
	 * Step 2 of the flow. Try plays the item; info goes back to step 1 through showConfirmDialog
	 * with the same info.
	 */
	private void showPlayPrompt(final ProgramInfo info) {
		String message = context.getString(R.string.title_tv_playback)
				+ "\n"
				+ context.getString(R.string.label_step)
				+ String.format(context.getString(R.string.fmt_page_of_total),
				2,
				3)
				+ context.getString(R.string.label_step_suffix);
		final BaseDialog playDialog = DialogFactory.createTextThreeButtonDialog(context,
				message,
				R.drawable.dialog_icon_tv,
				context.getString(R.string.msg_trial_prompt),
				new DialogFactory.ButtonInfo(R.string.btn_try, 0, false, new BaseDialog.DismissListener() {
					@Override
					public void onDismiss(final BaseDialog dialog) {
						DialogManager.getInstance().onStop(context);
						// The item is cached before the activity starts, so NcbTvPlayActivity
						// plays this item and not a stale one.
						DigitalContentCache.getInstance().setCurrentItem(info);
						Intent intent = new Intent(context, NcbTvPlayActivity.class);
						intent.putExtra("play_from_head", true);
						((Activity)context).startActivityForResult(intent, 8);
					}
				}),
				new DialogFactory.ButtonInfo(R.string.btn_info, 1, false, new BaseDialog.DismissListener() {
					@Override
					public void onDismiss(final BaseDialog dialog) {
						DialogManager.getInstance().onStop(context);
						showConfirmDialog(info);
					}
				}),
				new DialogFactory.ButtonInfo(R.string.btn_play_later, 1, false, new BaseDialog.DismissListener() {
					@Override
					public void onDismiss(final BaseDialog dialog) {
						DialogManager.getInstance().onStop(context);
					}
				}));
		DialogManager.getInstance().tryShow(playDialog, context);
	}

	/**
	 * Local items whose end time is below 60 get a message instead of the step dialogs. Remote
	 * items always go to step 1. For example, a local item with end time 30 shows the message,
	 * while one with 120 opens showConfirmDialog.
	 */
	private void playOrWarn(final TvItem item) {
		boolean showWarning = false;
		if (!item.isRemote() && (item.getEndTime() < 60L)) {
			showWarning = true;
		}
		if (!showWarning) {
			showConfirmDialog(item.getItem());
		} else {
			showMessage(1, R.string.msg_no_channel_selected);
		}
	}

	/**
	 * Runs ItemProcessTask on the checked channels behind a wait dialog. isSelect chooses the
	 * protect or unprotect strings. A per-item error blocks the task thread until the user
	 * answers, each success updates the favorite flag, and closing the final dialog returns to
	 * BrowseMode.
	 */
	private void showMoveDialog(final boolean isSelect) {
		final List<TvItem> selectedItems = dataManager.getCheckedChannels();
		final int messageId;
		if (!isSelect) {
			messageId = R.string.msg_unprotecting;
		} else {
			messageId = R.string.msg_protecting;
		}
		final BaseDialog waitDialog = DialogFactory.createMessageDialog(
				context, messageId);
		DialogManager.getInstance().tryShow(waitDialog, context);
		ItemProcessTask task = new ItemProcessTask(selectedItems, isSelect, new ItemProcessTask.ItemProcessListener() {
			@Override
			public void onStart() {
			}

			@Override
			public int onItemError(final TvItem item, final int errorCode) {
				// A new lock for each error, so each wait pairs with the dialog built for it.
				final Object lock = new Object();
				// The dialog is built on the handler's thread because views cannot be touched from
				// the task thread. The task thread itself waits on the lock below.
				handler.post(new Runnable() {
					@Override
					public void run() {
						final String title = item.getTitle(context);
						final String msg;
						if (isSelect) {
							msg = String.format(
									context.getString(R.string.fmt_protect_failed),
									title);
						} else {
							msg = String.format(
									context.getString(R.string.fmt_unprotect_failed),
									title);
						}
						DialogManager.getInstance().onStop(context);
						BaseDialog missingDialog = DialogFactory.createAltStyledDialog(
								context,
								msg,
								true,
								new DialogFactory.ButtonInfo(R.string.btn_retry, 0, false, new BaseDialog.DismissListener() {
									@Override
									public void onDismiss(final BaseDialog dialog) {
										// choice is written before notifyAll, so the woken worker
										// reads this button's code.
										choice = 1;
										DialogManager.getInstance().onStop(context);
										synchronized (lock) {
											lock.notifyAll();
										}
									}
								}),
								new DialogFactory.ButtonInfo(R.string.btn_skip, 0, false, new BaseDialog.DismissListener() {
									@Override
									public void onDismiss(final BaseDialog dialog) {
										choice = 0;
										DialogManager.getInstance().onStop(context);
										synchronized (lock) {
											lock.notifyAll();
										}
									}
								}),
								new DialogFactory.ButtonInfo(R.string.btn_cancel, 0, false, new BaseDialog.DismissListener() {
									@Override
									public void onDismiss(final BaseDialog dialog) {
										choice = 2;
										DialogManager.getInstance().onStop(context);
										synchronized (lock) {
											lock.notifyAll();
										}
									}
								}));
						DialogManager.getInstance().tryShow(missingDialog, context);
					}
				});
				// Block the worker thread until the user picks an option
				synchronized (lock) {
					try {
						// Returns after one notify from any of the three buttons. On interruption
						// it logs and carries on with whatever choice already holds.
						lock.wait();
					} catch (InterruptedException e) {
						Logger.logException(e);
					}
				}
				// The error handler closed the wait dialog with onStop, so it is shown again while
				// the task continues.
				handler.post(new Runnable() {
					@Override
					public void run() {
						DialogManager.getInstance().tryShow(waitDialog, context);
					}
				});
				// Hands the pressed button's code (1 retry, 0 skip, 2 cancel) back to the task.
				return choice;
			}

			@Override
			public void onItemComplete(final TvItem item, final boolean status) {
				dataManager.setChannelFavorite(item, status);
			}

			// A true status selects the cancelled message and false the complete message, in both
			// the protect and unprotect branches.
			@Override
			public void onFinish(final boolean status) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						DialogManager.getInstance().onStop(context);
						final int messageId;
						if (isSelect) {
							if (status) {
								messageId = R.string.msg_protect_cancelled;
							} else {
								messageId = R.string.msg_protect_complete;
							}
						} else {
							if (status) {
								messageId = R.string.msg_unprotect_cancelled;
							} else {
								messageId = R.string.msg_unprotect_complete;
							}
						}
						BaseDialog completeDialog = DialogFactory.createButtonDialog(
								context,
								1,
								messageId,
								new DialogFactory.ButtonInfo(R.string.btn_close, 0, false, new BaseDialog.DismissListener() {
									@Override
									public void onDismiss(final BaseDialog dialog) {
										DialogManager.getInstance().onStop(context);
										// Leaving for BrowseMode clears the checked items in its
										// onLoadStart.
										setState(new BrowseMode());
									}
								}));
						DialogManager.getInstance().tryShow(completeDialog, context);
					}
				});
			}
		});
		task.start();
	}

	/**
	 * Reloads the current group in place. The scroll position is saved first, and the first
	 * refreshList after the new adapter restores it. For example, first visible row 12 with its
	 * top at -30 is saved as (12, -30) and later passed to setSelectionFromTop(12, -30).
	 */
	private void resetList() {
		int offset = 0;
		if (listView.getChildCount() > 0) {
			// The first child's top is zero or negative when it is partly scrolled off, so
			// restoring it keeps the pixel offset and not just the row.
			offset = listView.getChildAt(0).getTop();
		}
		mode.saveScroll(new ScrollPosition(listView.getFirstVisiblePosition(), offset));
		adapter.release();
		listView.setAdapter(null);
		needsReload = false;
		scrollState = 0;
		curPosView.animateVisibility(false);
		emptyView.setVisibility(View.GONE);
		spinnerView.setVisibility(View.VISIBLE);
		if (!dataManager.hasConnectedDevice()) {
			headerText.setVisibility(View.VISIBLE);
		}
		listView.setVisibility(View.INVISIBLE);
		final int lastSelected = SettingsStore.getInstance().getInt("TvGroup", 0);
		listUpdateId = mode.resolveOffset(lastSelected);
	}

	/**
	 * Pushes the manager's items and checked set into the adapter on every call. Only the first
	 * call after a new adapter notifies it, hides the spinner and header, and restores the saved
	 * position. Later calls keep whatever position the user has reached.
	 */
	private void refreshList() {
		adapter.setItems(dataManager.getItems(), dataManager.getCheckedItems());
		if (refreshPending) {
			refreshPending = false;
			adapter.notifyDataSetChanged();
			spinnerView.setVisibility(View.GONE);
			headerText.setVisibility(View.GONE);
			listView.setSelectionFromTop(mode.getSavedPosition().position,
					mode.getSavedPosition().offset);
			// The restored position is consumed, so a later refresh of the same adapter cannot
			// jump back to it.
			mode.saveScroll(new ScrollPosition());
		}
		final int count = adapter.getCount();
		if (count == 0) {
			// While the transition snapshot is visible, the empty text is left to the animation
			// end callbacks. This avoids drawing it over the animation.
			if (transitionView.getVisibility() == View.GONE) {
				emptyView.setVisibility(View.VISIBLE);
				if (dataManager.hasConnectedDevice()) {
					emptyView.setText(R.string.msg_no_recordings);
				} else {
					emptyView.setText(R.string.msg_no_device_connected);
				}
			}
			listView.setVisibility(View.GONE);
		} else {
			if (transitionView.getVisibility() == View.GONE) {
				mode.onGroupChanged(count);
			}
			listView.setVisibility(View.VISIBLE);
		}
		// The list is disabled only during switch animations, and those end callbacks show the
		// label themselves.
		if (mode.supportsIndex() && !dataManager.getItems().isEmpty() && listView.isEnabled()) {
			curPosView.show();
		}
		// The index is rebuilt after every refresh, because group titles may change with the data.
		scheduleIndexUpdate();
		needsReload = false;
	}

	/**
	 * cancel(true) interrupts a running IndexUpdater so only the latest one keeps polling. Once
	 * the executor is shut down, the call does nothing.
	 */
	private void scheduleIndexUpdate() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
		}
		if (!executor.isShutdown()) {
			pendingTask = executor.submit(new IndexUpdater());
		}
	}

	/**
	 * Calls onEnter on the mode still current, which loads that mode's animation pair. The
	 * captured list plays the enter animation while the real list plays the exit animation. The
	 * end listener sits on the exit animation only, and it clears the snapshot, enables the list
	 * and sets the empty or group state.
	 */
	private void animateListOut() {
		mode.onEnter();

		if ((listEnterAnimation != null) && (listExitAnimation != null)) {
			transitionView.setImageBitmap(UiUtility.captureListViewBitmap(listView));
			transitionView.setAnimation(listEnterAnimation);
			transitionView.setVisibility(VISIBLE);
			listEnterAnimation.start();

			listView.setEnabled(false);
			listView.setAnimation(listExitAnimation);

			listExitAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					transitionView.setImageDrawable(null);
					transitionView.setVisibility(View.GONE);
					listView.setEnabled(true);
					if (mode.supportsIndex() && !dataManager.getItems().isEmpty()) {
						curPosView.show();
					}
					if (!refreshPending) {
						final int count = adapter.getCount();
						if (count == 0) {
							emptyView.setVisibility(View.VISIBLE);
							if (dataManager.hasConnectedDevice()) {
								emptyView.setText(R.string.msg_no_recordings);
							} else {
								emptyView.setText(R.string.msg_no_device_connected);
							}
						} else {
							mode.onGroupChanged(count);
						}
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
			listExitAnimation.start();
		}
	}

	/**
	 * Step 3 of the flow; the format receives 3 and 3. The first button starts playback from the
	 * head with request code 8. The second calls BillingServiceManager.purchase with request code
	 * 9 and shows a message if that returns false. The third returns to step 2 for the cached
	 * item, and the last only closes.
	 */
	private void showActionDialog() {
		String message = context.getString(R.string.title_tv_playback)
				+ "\n"
				+ context.getString(R.string.label_step)
				+ String.format(context.getString(R.string.fmt_page_of_total),
				3,
				3)
				+ context.getString(R.string.label_step_suffix);
		final BaseDialog waitDialog = DialogFactory.createTextFourButtonDialog(
				context,
				message,
				R.drawable.dialog_icon_tv,
				context.getString(R.string.msg_purchase_prompt),
				new DialogFactory.ButtonInfo(R.string.btn_buy, 0, false, new BaseDialog.DismissListener() {
					@Override
					public void onDismiss(final BaseDialog dialog) {
						DialogManager.getInstance().onStop(context);
						final Intent intent = new Intent(context, NcbTvPlayActivity.class);
						intent.putExtra("play_from_head", true);
						((Activity)context).startActivityForResult(intent, 8);
					}
				}),
				new DialogFactory.ButtonInfo(R.string.btn_not_now, 0, false, new BaseDialog.DismissListener() {
					@Override
					public void onDismiss(final BaseDialog dialog) {
						DialogManager.getInstance().onStop(context);
						if (!BillingServiceManager.getInstance().purchase((Activity) context, 9)) {
							showMessage(1, R.string.msg_purchase_failed);
						}
					}
				}),
				new DialogFactory.ButtonInfo(R.string.btn_info, 1, false, new BaseDialog.DismissListener() {
					@Override
					public void onDismiss(final BaseDialog dialog) {
						DialogManager.getInstance().onStop(context);
						showPlayPrompt(DigitalContentCache.getInstance().getCurrentItem());
					}
				}),
				new DialogFactory.ButtonInfo(R.string.btn_play_later, 1, false, new BaseDialog.DismissListener() {
					@Override
					public void onDismiss(final BaseDialog dialog) {
						DialogManager.getInstance().onStop(context);
					}
				}));
		DialogManager.getInstance().tryShow(waitDialog, context);
	}

	/**
	 * Tears down in order: releases the data manager, interrupts the pending index task, and shuts
	 * the executor so later schedules submit nothing. It then detaches the adapter before
	 * releasing it and ends the current state. state is dereferenced without a check, so
	 * onHostActivity must have run.
	 */
	@Override
	public void releaseSession() {
		super.releaseSession();
		if (dataManager != null) {
			dataManager.release();
		}
		if (pendingTask != null) {
			pendingTask.cancel(true);
		}
		executor.shutdown();
		if (listView != null) {
			listView.setAdapter(null);
		}
		if (adapter != null) {
			adapter.release();
		}
		state.onLoadEnd();
	}

	/**
	 * State 0 opens step 3 of the flow. States 100 and 101 open the error dialog with the error
	 * and cancelled texts. Any other value is only logged.
	 */
	@Override
	public void onStateChanged(final int state) {
		switch (state) {
			case 0:
				showActionDialog();
				break;
			case 100:
				showErrorDialog(context.getString(R.string.msg_purchase_error));
				break;
			case 101:
				showErrorDialog(context.getString(R.string.msg_purchase_cancelled));
				break;
			default:
				Logger.logVoid();
				break;
		}
	}

	/**
	 * Setup order matters. Billing is refreshed and the startup warnings run, then dataManager and
	 * its listeners are created, then the views are found and wired. After that the mode is chosen
	 * from the stored group, the first request is sent and the adapter is created. setState comes
	 * last, because BrowseMode.onLoadStart uses loadingView, backButton, floorView, topLayout and
	 * adapter.
	 */
	@Override
	public void onHostActivity(final Activity activity) {
		super.onHostActivity(activity);

		TvBillingCache.getInstance();
		TvBillingCache.getInstance().refresh();

		final LiveListSettings settings = new LiveListSettings();
		// An empty live list id raises a warning unless in quiet mode. Otherwise the cache entry
		// for that id is removed when no thumbnail is held for it.
		if (settings.getLiveListId().isEmpty()) {
			if (!quietMode) {
				showMessage(1, R.string.msg_live_list_missing);
			}
		} else if (!ThumbnailCache.getInstance().hasThumbnail(settings.getLiveListId())) {
			ThumbnailCache.getInstance().removeEntry(settings.getLiveListId());
		}

		// Skips devices whose status code is 0 or which are reachable. The first device that is
		// neither shows one warning, and the loop breaks even in quiet mode. For example, statuses
		// of 0, then 3 unreachable, then 3 unreachable give a single warning at the second device.
		final String[] localReferences = RemoteDeviceCache.getInstance().getDeviceIds();
		for (int i = 0; i < localReferences.length; i++) {
			final String localReference = localReferences[i];
			if ((RemoteDeviceCache.getInstance().getStatusCode(localReference) == 0)
					|| RemoteDeviceCache.getInstance().isReachable(localReference)) {
				continue;
			}
			if (!quietMode) {
				showMessage(1, R.string.msg_some_devices_unreachable);
			}
			break;
		}

		dataManager = new TvListManager(context);
		dataManager.setListListener(new TvListManager.ListListener() {
			@Override
			public void onRequestStarted(final int updateId) {
				// Both callbacks post their work to the handler, so fields and views change on its
				// thread. The id check there drops responses to superseded requests.
				Logger.logWarning("NcbTvView", "onStart listUpdateId = " + String.valueOf(updateId)
						+ ", m_listUpdateId = " + String.valueOf(listUpdateId));
				handler.post(new Runnable() {
					@Override
					public void run() {
						if ((updateId == listUpdateId) && !running) {
							refreshPending = true;
							final int lastSelected = SettingsStore.getInstance().getInt("TvGroup", 0);
							// Each accepted start installs a new adapter for the stored group.
							// refreshPending makes the next refreshList restore the scroll
							// position.
							adapter = mode.createAdapter(lastSelected);
							listView.setAdapter(adapter);
						}
					}
				});
			}

			@Override
			public void onRequestFinished(final int updateId) {
				Logger.logWarning("NcbTvView", "onFinished listUpdateId = " + String.valueOf(updateId) + ", m_listUpdateId = " + String.valueOf(listUpdateId));
				handler.post(new Runnable() {
					@Override
					public void run() {
						if ((updateId == listUpdateId) && !running) {
							// While the list moves or the index is touched, the redraw is only
							// recorded. onScrollStateChanged and onTouchStateChanged run it later.
							if ((scrollState != 0) || (indexMode == 0)) {
								needsReload = true;
							} else {
								refreshList();
							}
						}
					}
				});
			}
		});
		dataManager.setChangeListener(new TvListManager.ChangeListener() {
			@Override
			public void onDataChanged(final int type, final String listId) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						final LiveListSettings settings = new LiveListSettings();
						// Type 4, or a change to the configured live list, reloads the list only
						// if it is showing nothing and a device is connected. A list that already
						// has rows is left as it is.
						if (((type == 4))
								|| (listId.compareTo(settings.getLiveListId()) == 0)) {
							if ((adapter != null) && (adapter.getCount() == 0) && dataManager.hasConnectedDevice()) {
								resetList();
							}
						}
					}
				});
			}
		});

		backButton = ((ImageView) findViewById(R.id.button_back));
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View view) {
				// Clicks act only when UiUtility.shouldRefresh() returns true. Most handlers below
				// use the same gate.
				if (UiUtility.shouldRefresh()) {
					mode.onRefresh();
				}
			}
		});

		headerText = ((TextView) findViewById(R.id.header_text));

		spinnerView = ((ImageView) findViewById(R.id.progress_spinner));
		// Posted so it runs after the view is attached. stop() comes before start() because
		// start() on an already running AnimationDrawable does nothing.
		spinnerView.post(new Runnable() {
			@Override
			public void run() {
				AnimationDrawable spinnerAnimation = ((AnimationDrawable)spinnerView.getDrawable());
				spinnerAnimation.stop();
				spinnerAnimation.start();
			}
		});

		curPosView = (NcbTvCurrentPositionView) findViewById(R.id.index_text);

		transitionView = (ImageView) findViewById(R.id.transition_view);

		floorView = (NcbTvFloorView) findViewById(R.id.floor_view);
		// The floor view and the top layout both reload the current list with a sound. SelectMode
		// disables both.
		floorView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (UiUtility.shouldRefresh()) {
					SoundEffectManager.getInstance().play(4);
					resetList();
				}
			}
		});

		topLayout = (RelativeLayout) findViewById(R.id.top_layout);
		topLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (UiUtility.shouldRefresh()) {
					SoundEffectManager.getInstance().play(4);
					resetList();
				}
			}
		});

		directIndexView = (NcbDirectIndexView) findViewById(R.id.index);

		// If isTvSideViewInstalled is false, openChanToru runs straight away. Otherwise a dialog
		// offers copy, which calls openChanToru, or move, which calls launchTvSideView. Its own
		// dismiss listener closes it behind the same refresh gate.
		final ImageView collectionButton = (ImageView) findViewById(R.id.button_collection);
		collectionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!UiUtility.shouldRefresh()) {
					return;
				}
				directIndexView.lockTouch();
				SoundEffectManager.getInstance().play(0);
				if (!ActionDispatcher.getInstance().isTvSideViewInstalled(context)) {
					ActionDispatcher.getInstance().openChanToru(context);
				} else {
					final BaseDialog actionDialog = DialogFactory.createToggleChoiceDialog(
							context,
							R.string.msg_choose_action,
							false,
							true,
							new DialogFactory.ButtonInfo(
									R.string.btn_copy,
									0,
									R.drawable.btn_icon_copy,
									false,
									new BaseDialog.DismissListener() {
										@Override
										public void onDismiss(final BaseDialog dialog) {
											DialogManager.getInstance().onStop(context);
											ActionDispatcher.getInstance().openChanToru(context);
										}
									}),
							new DialogFactory.ButtonInfo(
									R.string.btn_move,
									0,
									R.drawable.btn_icon_move,
									false,
									new BaseDialog.DismissListener() {
										@Override
										public void onDismiss(final BaseDialog dialog) {
											DialogManager.getInstance().onStop(context);
											ActionDispatcher.getInstance().launchTvSideView(context);
										}
									}),
							new BaseDialog.DismissListener() {
								@Override
								public void onDismiss(final BaseDialog dialog) {
									if (UiUtility.shouldRefresh()) {
										SoundEffectManager.getInstance().play(1);
										DialogManager.getInstance().onStop(context);
									}
								}
							});
					DialogManager.getInstance().tryShow(actionDialog, context);
				}
			}
		});

		emptyView = (TextView) findViewById(R.id.empty_view);

		loadingView = (ImageView) findViewById(R.id.checker_layer);

		listView = ((NcbListView) findViewById(R.id.tv_list_view));
		// Stays hidden until the first refreshList with items makes it visible.
		listView.setVisibility(INVISIBLE);
		listView.setMaxOverScroll(context.getResources().getDimensionPixelSize(R.dimen.list_max_over_scroll));
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
				// When the last row is visible and the adapter's item count differs from the
				// list's total, the adapter is notified so the list picks up the new count. The
				// first visible row's group header then drives the floating label, the adapter's
				// current page and the index handle. Rows with no header change none of these.
				if ((adapter == null) || (totalItemCount == 0)) {
					return;
				}
				if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
					if (adapter.getItemCount() != totalItemCount) {
						adapter.notifyDataSetChanged();
					}
				}
				final TvListManager.ListHeader header = dataManager.getGroupAt(firstVisibleItem);
				if (header != null) {
					final String groupName = header.subtitle;
					curPosView.setText(groupName);
					adapter.setCurrentPage(firstVisibleItem, visibleItemCount);
					handler.post(new Runnable() {
						@Override
						public void run() {
							directIndexView.moveHandleTo(groupName);
						}
					});
				}
			}

			@Override
			public void onScrollStateChanged(final AbsListView view, final int scrollState) {
				// The parameter has the same name as the field, so the field is set through
				// NcbTvView.this. On idle the overscroll is reset, and a held-back refresh runs
				// only if the index is not being touched.
				NcbTvView.this.scrollState = scrollState;
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					if (listView.isOverScrolled()) {
						listView.resetOverScroll();
					}
					if (needsReload && (indexMode == 1)) {
						refreshList();
					}
				}
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// Any playback is stopped before the current state handles the tap. A null
				// listener only skips that step.
				if (listener != null) {
					listener.onPlaybackStopped();
				}
				state.onRowClick(view, position, id);
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// The long click is always reported as consumed, even when the gate swallows it,
				// so a plain click never follows.
				if (UiUtility.shouldRefresh()) {
					if (listener != null) {
						listener.onPlaybackStopped();
					}
					state.onRowLongClick(view, position, id);
				}
				return true;
			}
		});

		directIndexView.setListener(new DirectIndexListener() {
			@Override
			public void onHeightChanged() {
				// A height change reschedules the rebuild only once the index view reports it is
				// ready.
				if (directIndexView.isReady()) {
					scheduleIndexUpdate();
				}
			}

			@Override
			public void onItemSelected(final int position) {
				// Maps the index entry to the list row where that group starts.
				final int listPosition = dataManager.getGroupStart(position);
				listView.setSelection(listPosition);
			}

			@Override
			public void onTouchStateChanged(final int touchMode) {
				// Touch mode 0 redraws the rows. Touch mode 1 replays a held-back list refresh, if
				// the list is idle, and any held-back index rebuild.
				indexMode = touchMode;
				if (touchMode == 0) {
					adapter.notifyDataSetChanged();
				} else if (touchMode == 1) {
					if (needsReload && (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)) {
						refreshList();
					}
					if (indexUpdatePending) {
						scheduleIndexUpdate();
					}
				}
			}
		});

		// Uses the same rule as handleAction: stored groups 0 and 1 start in ListMode, the rest in
		// GroupMode.
		final int lastSelected = SettingsStore.getInstance().getInt("TvGroup", 0);
		if ((lastSelected == 0) || (lastSelected == 1)) {
			showPausedDialog(0);
		} else {
			showPausedDialog(1);
		}
		mode.updateButtonState();
		listUpdateId = mode.resolveOffset(lastSelected);

		// An adapter is created at once even though onRequestStarted will replace it. This keeps
		// adapter non-null for BrowseMode.onLoadStart and the index touch handler before the first
		// response.
		adapter = mode.createAdapter(lastSelected);
		setState(new BrowseMode());
		clearStoredItems();
	}

	/**
	 * Locks the index and redraws the existing rows; the list is not reloaded.
	 */
	@Override
	public void onPathChanged(final String path) {
		directIndexView.lockTouch();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Refreshes billing and drops the thumbnail cache entry of an opened group of kind 4 when no
	 * thumbnail is held for it. The current state then reloads: BrowseMode also resets the list,
	 * while SelectMode only reloads the floor and caches so the checked items survive.
	 */
	@Override
	public void onFlagsChanged(final boolean launched, final boolean paused, final boolean selected) {
		TvBillingCache.getInstance();
		TvBillingCache.getInstance().refresh();
		if ((selectedItem != null) && (selectedItem.getKind() == 4)) {
			final String resourceId = selectedItem.getName();
			if (!ThumbnailCache.getInstance().hasThumbnail(resourceId)) {
				ThumbnailCache.getInstance().removeEntry(resourceId);
			}
		}
		state.reloadAll();
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onMessage(final String message) {
		directIndexView.lockTouch();
		resetList();
	}

	@Override
	public boolean isBusy() {
		if (!UiUtility.shouldRefresh()) {
			return true;
		}
		return state.canLoadMore();
	}

	@Override
	public void onDismiss() {
		if (!UiUtility.shouldRefresh()) {
			return;
		}
		directIndexView.lockTouch();
		state.onRefresh();
	}

	@Override
	public void onCancel() {
		if (!UiUtility.shouldRefresh()) {
			return;
		}
		directIndexView.lockTouch();
		state.onScrollEnd();
	}

	@Override
	public void onFinish() {
		setState(new SelectMode());
	}

	@Override
	public void stopTransfer() {
		state.onDataChanged();
	}

	@Override
	public void onStop() {
		final BaseDialog purchaseDialog = DialogFactory.createMessageDialog(
				context, R.string.msg_checking_purchase);
		DialogManager.getInstance().tryShow(purchaseDialog, context);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				TvBillingCache.getInstance().tryUpdate();
				handler.post(new Runnable() {
					@Override
					public void run() {
						DialogManager.getInstance().onStop(context);
						if (TvBillingCache.getInstance().isPurchased()) {
							showMessage(0, R.string.msg_purchase_complete);
						} else {
							showMessage(1, R.string.msg_purchase_not_completed);
						}
					}
				});
			}
		});
		thread.start();
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		// indexHeight is reset so the next IndexUpdater can accept a smaller height measured in
		// the new configuration.
		super.onConfigurationChanged(config);
		directIndexView.lockTouch();
		indexHeight = 0;
	}

	/**
	 * For every device id known to RemoteDeviceCache, refreshes its entry in DigitalContentCache
	 * and calls loadCategory4. No ids means no work.
	 */
	private void clearStoredItems() {
		final String[] storedDevices = RemoteDeviceCache.getInstance().getDeviceIds();
		for (int i = 0; i < storedDevices.length; i++) {
			final String deviceId = storedDevices[i];
			DigitalContentCache.getInstance().refreshCache(deviceId);
			DigitalContentCache.getInstance().loadCategory4(deviceId);
		}
	}

	/**
	 * Runs on the executor. It polls until the index view has a width or is not visible, which
	 * means it has been laid out or will not be shown. It then measures the usable height and
	 * posts the group titles to the index on the handler. An interrupt seen after a pause ends the
	 * polling without posting.
	 */
	private class IndexUpdater implements Runnable {
		@Override
		public void run() {
			// Poll until the index view has been laid out or the task is interrupted
			while (true) {
				if ((directIndexView.getWidth() != 0) || (directIndexView.getVisibility() != VISIBLE)) {
					// The view height minus the inset is kept only if it is larger than before and
					// below the window height. For example, with 0 stored, a height of 900 and an
					// inset of 40, 860 is stored when the window is 1920 tall; a later height of
					// 700 gives 660 and is ignored.
					final int indexSize = (directIndexView.getHeight() - getResources().getDimensionPixelSize(R.dimen.directindex_inset));
					if ((indexHeight < indexSize) && (indexSize < UiUtility.getWindowHeight())) {
						indexHeight = indexSize;
					}
					// The row height comes from the current mode and the stored group.
					final int itemSize = mode.getItemHeight();
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (!running) {
								// While the index is touched the rebuild is only flagged, and
								// onTouchStateChanged replays it.
								if (indexMode == 0) {
									indexUpdatePending = true;
								} else {
									final ArrayList<String> items = dataManager.getGroupTitles();
									// With no titles the index is hidden. Otherwise it is enabled
									// again, since resolveOffset disabled it for the duration of
									// the request.
									if (items.isEmpty()) {
										directIndexView.setVisibility(GONE);
									} else {
										directIndexView.setEnabled(true);
										directIndexView.setVisibility(VISIBLE);
									}
									directIndexView.setItems(items, 2, indexHeight, itemSize);
									indexUpdatePending = false;
								}
							}
						}
					});
					break;
				}
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
					Logger.logException(e);
				}
				if (Thread.interrupted()) {
					break;
				}
			}
		}
	}

	/**
	 * Lists groups with ThumbnailListAdapter. A tap opens the group as a content list under
	 * ListMode, and back is not handled here. Stored group 4 rows are devices, and those are
	 * checked before they can open.
	 */
	private class GroupMode extends ViewMode {
		@Override
		public TvListAdapter createAdapter(int itemKind) {
			return new ThumbnailListAdapter(context);
		}

		@Override
		public void onEnter() {
			listEnterAnimation = AnimationUtils.loadAnimation(context, R.anim.tv_list_group_enter);
			listExitAnimation = AnimationUtils.loadAnimation(context, R.anim.tv_list_group_exit);
		}

		@Override
		public void onItemClick(View view, int position, long l) {
			SoundEffectManager.getInstance().play(4);
			final int lastSelected = SettingsStore.getInstance().getInt("TvGroup", 0);
			// For stored group 4 the row is a device. A status code of 0 shows a not-registered
			// message, and an unreachable device shows a dialog with its id; both stop there.
			// Otherwise the device's thumbnail cache entry is dropped when no thumbnail is held.
			if (lastSelected == 4) {
				final TvItemGroup selectedDevice = (TvItemGroup)adapter.getItem(position);
				final String deviceId = selectedDevice.getName();
				if (RemoteDeviceCache.getInstance().getStatusCode(deviceId) == 0) {
					showMessage(1, R.string.msg_device_not_registered);
					return;
				}
				if (!RemoteDeviceCache.getInstance().isReachable(deviceId)) {
					final StatusDialog errorDialog = DialogFactory.createStringDialog(
							context,
							R.string.title_device_unreachable,
							deviceId,
							new BaseDialog.DismissListener() {
								@Override
								public void onDismiss(final BaseDialog dialog) {
									DialogManager.getInstance().onStop(context);
								}
							},
							new DialogFactory.ButtonInfo(R.string.btn_play_later, 0, false, new BaseDialog.DismissListener() {
								@Override
								public void onDismiss(final BaseDialog dialog) {
									DialogManager.getInstance().onStop(context);
								}
							}));
					DialogManager.getInstance().tryShow(errorDialog, context);
					return;
				}
				if (!ThumbnailCache.getInstance().hasThumbnail(deviceId)) {
					ThumbnailCache.getInstance().removeEntry(deviceId);
				}
			}
			// Saves the group list position under key 1 so ListMode.handleBack can come back to
			// it. saveScroll also clears key 0, so the opened group starts at the top.
			int offset = 0;
			if (listView.getChildCount() > 0) {
				offset = listView.getChildAt(0).getTop();
			}
			mode.saveScroll(new ScrollPosition(listView.getFirstVisiblePosition(), offset));
			animateListOut();
			// The tapped group is read before the adapter is released, because release may clear
			// its items.
			selectedItem = (TvItemGroup)adapter.getItem(position);
			adapter.release();
			listView.setAdapter(null);
			needsReload = false;
			scrollState = 0;
			emptyView.setVisibility(View.GONE);
			spinnerView.setVisibility(View.VISIBLE);
			if (!dataManager.hasConnectedDevice()) {
				headerText.setVisibility(View.VISIBLE);
			}
			// The floor view shows the opened group and slides in from the list's right edge to 0
			// over floor_slide_duration.
			floorView.setVisibility(View.VISIBLE);
			floorView.loadItem(selectedItem, false);
			TranslateAnimation anim = new TranslateAnimation(listView.getRight(), 0.0f, 0.0f, 0.0f);
			anim.setDuration(context.getResources().getInteger(R.integer.floor_slide_duration));
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					floorView.clearAnimation();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
			floorView.setAnimation(anim);
			// Switches to ListMode before requesting. The stored group is not 0 or 1 here, so
			// resolveOffset calls requestItemList(selectedItem); for example, group 2 requests the
			// items of the tapped group.
			showPausedDialog(0);
			curPosView.animateVisibility(false);
			mode.updateButtonState();
			listUpdateId = mode.resolveOffset(lastSelected);
		}

		@Override
		public void saveScroll(ScrollPosition pos) {
			savedPositions.put(1, pos);
			savedPositions.delete(0);
		}

		@Override
		public int resolveOffset(int lastSelected) {
			// The index stays locked and disabled until IndexUpdater enables it with the new
			// titles.
			directIndexView.lockTouch();
			directIndexView.setEnabled(false);
			return dataManager.requestGroupList(lastSelected);
		}

		@Override
		public void onItemLongClick(View view, int position, long l) {
			SoundEffectManager.getInstance().play(3);
			NcbTvInformationDialog dialog = new NcbTvInformationDialog(context,
					(TvItemGroup)adapter.getItem(position),
					null);
			DialogManager.getInstance().tryShow(dialog, context);
		}

		@Override
		public void updateButtonState() {
			backButton.setSelected(true);
		}

		@Override
		public void onGroupChanged(int newCount) {
			final int lastSelected = SettingsStore.getInstance().getInt("TvGroup", 0);
			if (lastSelected == 4) {
				// Under group 4 a count of exactly 2 shows the no-programs text; any other count
				// hides it.
				if (newCount == 2) {
					emptyView.setVisibility(View.VISIBLE);
					emptyView.setText(R.string.msg_no_programs);
				} else {
					emptyView.setVisibility(View.GONE);
				}
			} else {
				emptyView.setVisibility(View.GONE);
			}
		}

		@Override
		public boolean handleBack() {
			return false;
		}

		@Override
		public void onRefresh() {
			SoundEffectManager.getInstance().play(4);
			resetList();
		}

		@Override
		public void onUnsupported() {
			Logger.logVoid();
		}

		@Override
		public ScrollPosition getSavedPosition() {
			ScrollPosition existing = savedPositions.get(1);
			if (existing == null) {
				return new ScrollPosition();
			}
			return existing;
		}

		@Override
		public boolean supportsIndex() {
			final int lastSelected = SettingsStore.getInstance().getInt("TvGroup", 0);
			// Groups 3 and 4 have no side index or floating label.
			return (lastSelected != 4) && (lastSelected != 3);
		}

		@Override
		public int getItemHeight() {
			// Group 2 and group 5 have their own row heights. Groups 3 and 4 keep the default, and
			// any other group logs and keeps the default.
			int itemHeight = getResources().getDimensionPixelSize(R.dimen.index_item_height);
			final int lastSelected = SettingsStore.getInstance().getInt("TvGroup", 0);
			switch (lastSelected) {
				case 2:
					itemHeight = getResources().getDimensionPixelSize(R.dimen.tv_index_item_height_channel);
					break;
				case 3:
				case 4:
					break;
				case 5:
					itemHeight = getResources().getDimensionPixelSize(R.dimen.tv_index_item_height_date);
					break;
				default:
					Logger.logVoid();
					break;
			}
			return itemHeight;
		}

		@Override
		public boolean hasPendingItems() {
			return false;
		}
	}

	/**
	 * Lists recorded items with ContentListAdapter. A tap plays the item after upload, download
	 * and billing checks. A long press opens the information dialog, and onUnsupported deletes the
	 * checked items from selection mode.
	 */
	private class ListMode extends ViewMode {
		@Override
		public TvListAdapter createAdapter(int itemKind) {
			return new ContentListAdapter(context);
		}

		@Override
		public void onEnter() {
			listEnterAnimation = AnimationUtils.loadAnimation(context, R.anim.tv_list_content_enter);
			listExitAnimation = AnimationUtils.loadAnimation(context, R.anim.tv_list_content_exit);
		}

		@Override
		public void onItemClick(final View view, final int position, final long l) {
			// Checks run in order: upload enabled, not downloadable, billing enabled, billing
			// supported, then purchased. An item that is not purchased enters the trial flow
			// through playOrWarn. A purchased one plays directly with play_from_head false.
			final TvItem item = (TvItem)adapter.getItem(position);
			SoundEffectManager.getInstance().play(2);

			final String deviceId = item.getChannelId();
			// Upload must be enabled first. On success the mobile quality dialog retries the same
			// click, after resetting the refresh gate so it is not debounced.
			if (!RemoteDeviceCache.getInstance().isUploadEnabled(deviceId)) {
				final ProgressDialog mobileQualityDialog = DialogFactory.createMobileQualityDialog(
						context,
						deviceId,
						true,
						new ProgressDialog.Callback() {
							@Override
							public void onDone() {
								if (RemoteDeviceCache.getInstance().isUploadEnabled(deviceId)) {
									UiUtility.resetRefreshDeadline();
									ListMode.this.onItemClick(view, position, l);
								}
							}
						});
				DialogManager.getInstance().tryShow(mobileQualityDialog, context);
			} else if (item.isDownloadable()) {
				showText(1, MessageStore.getInstance().getMessage("error_inhibit"));
			} else if (!TvBillingCache.getInstance().isEnabled()) {
				showMessage(1, R.string.msg_purchase_unavailable);
			} else if (!TvBillingCache.getInstance().isSupported()) {
				showMessage(1, R.string.msg_purchase_not_supported);
			} else if (!TvBillingCache.getInstance().isPurchased()) {
				playOrWarn(item);
			} else {
				DigitalContentCache.getInstance().setCurrentItem(item.getItem());
				final Intent intent = new Intent(context, NcbTvPlayActivity.class);
				intent.putExtra("play_from_head", false);
				context.startActivity(intent);
				// For protected items, a worker thread clears the hidden flag locally and then
				// calls setRecordedTitleNewFlag on the device. It stores the result with
				// setChannelHidden(item, !status, true). The rows are redrawn again only when the
				// call failed, so the flag reappears.
				if (item.isProtectedFlag()) {
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							boolean status = false;
							if (dataManager != null) {
								dataManager.setChannelHidden(item, false, false);
								handler.post(new Runnable() {
									@Override
									public void run() {
										adapter.notifyDataSetChanged();
									}
								});
							}
							int error = 0;
							final RemoteDevice rmtDevice = RemoteDeviceCache.getInstance().getDeviceObject(deviceId);
							NcbWebApiAccessor client = new NcbWebApiAccessor(rmtDevice);
							final String itemPath = item.getPath();
							try {
								status = client.setRecordedTitleNewFlag(itemPath, false);
							} catch (ErrorCodeException e) {
								Logger.logException(e);
								error = e.getErrorCode();
							}
							// A non-zero error code counts as failure. When the call throws,
							// status simply stays false.
							if (status && (error != 0)) {
								status = false;
							}
							if (dataManager != null) {
								dataManager.setChannelHidden(item, !status, true);
								if (!status) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											adapter.notifyDataSetChanged();
										}
									});
								}
							}
						}
					});
					thread.start();
				}
			}
		}

		@Override
		public void saveScroll(final ScrollPosition pos) {
			// Only key 0 is written, so the saved group position under key 1 survives while
			// browsing a group's items.
			savedPositions.put(0, pos);
		}

		@Override
		public void onItemLongClick(final View v, final int position, final long l) {
			// Rows without an item, such as headers, ignore long presses. Upload has to be enabled
			// before the information dialog opens, and success replays the long press.
			if (adapter.hasItemAt(position)) {
				SoundEffectManager.getInstance().play(3);
				final TvItem item = (TvItem)adapter.getItem(position);
				final String channelId = item.getChannelId();

				if (!RemoteDeviceCache.getInstance().isUploadEnabled(channelId)) {
					final ProgressDialog mobileQualityDialog = DialogFactory.createMobileQualityDialog(
							context,
							channelId,
							true,
							new ProgressDialog.Callback() {
								@Override
								public void onDone() {
									if (RemoteDeviceCache.getInstance().isUploadEnabled(channelId)) {
										UiUtility.resetRefreshDeadline();
										ListMode.this.onItemLongClick(v, position, l);
									}
								}
							});
					DialogManager.getInstance().tryShow(mobileQualityDialog, context);
				} else {
					final NcbTvInformationDialog infoDialog = new NcbTvInformationDialog(
							context,
							item,
							new NcbTvInformationDialog.InformationDialogListener() {
								@Override
								public void onCloseRequested() {
									handler.post(new Runnable() {
										@Override
										public void run() {
											resetList();
										}
									});
								}

								@Override
								public void onRecordingRecorded(final TvItem item) {
									if (dataManager != null) {
										// Each callback below updates dataManager and, except
										// removal and locking, posts an adapter redraw so the row
										// reflects it.
										dataManager.setChannelLocked(item, false);
									}
								}

								@Override
								public void onRecordingDeleted(final TvItem item) {
									dataManager.removeChannel(item);
								}

								@Override
								public void onRecordingLockChanged(final TvItem item, final boolean status) {
									dataManager.setChannelFavorite(item, status);
									handler.post(new Runnable() {
										@Override
										public void run() {
											adapter.notifyDataSetChanged();
										}
									});
								}

								@Override
								public void onPlayFinished() {
									handler.post(new Runnable() {
										@Override
										public void run() {
											adapter.notifyDataSetChanged();
										}
									});
								}

								@Override
								public void onPlaybackStarted(final TvItem item, final boolean status) {
									if (dataManager != null) {
										dataManager.setChannelHidden(item, status, true);
										handler.post(new Runnable() {
											@Override
											public void run() {
												adapter.notifyDataSetChanged();
											}
										});
									}
								}

								@Override
								public void onRecordingBlocked(final TvItem item) {
									playOrWarn(item);
								}

								@Override
								public void onPlaybackRequested(final TvItem item) {
									if (dataManager != null) {
										dataManager.setChannelHidden(item, false, false);
										handler.post(new Runnable() {
											@Override
											public void run() {
												adapter.notifyDataSetChanged();
											}
										});
									}
								}

								@Override
								public void onRecordingDone() {
									handler.post(new Runnable() {
										@Override
										public void run() {
											adapter.notifyDataSetChanged();
										}
									});
								}
							});
					DialogManager.getInstance().tryShow(infoDialog, context);
				}
			}
		}

		@Override
		public int resolveOffset(int lastSelected) {
			directIndexView.lockTouch();
			directIndexView.setEnabled(false);
			// Groups 0 and 1 are lists by type. Every other group lists the items of selectedItem.
			if ((lastSelected == 0) || (lastSelected == 1)) {
				return dataManager.requestItemListByType(lastSelected);
			}
			return dataManager.requestItemList(selectedItem);
		}

		/**
		 * Groups 0 and 1 have no parent, so back is not handled and false is returned. Otherwise
		 * it animates back to GroupMode for the stored group. The next refreshList restores the
		 * group list position that was saved under key 1 when the group was opened.
		 */
		@Override
		public boolean handleBack() {
			final int lastSelected = SettingsStore.getInstance().getInt("TvGroup", 0);
			if ((lastSelected == 0) || (lastSelected == 1)) {
				return false;
			}

			SoundEffectManager.getInstance().play(5);
			animateListOut();
			selectedItem = null;
			adapter.release();
			listView.setAdapter(null);
			needsReload = false;
			scrollState = 0;
			emptyView.setVisibility(View.GONE);
			spinnerView.setVisibility(View.VISIBLE);
			if (!dataManager.hasConnectedDevice()) {
				headerText.setVisibility(View.VISIBLE);
			}
			floorView.clearAnimation();
			floorView.setVisibility(View.GONE);
			floorView.setItem(null);
			// The mode switches before updateButtonState and resolveOffset, so both run as
			// GroupMode and requestGroupList is called.
			showPausedDialog(1);
			curPosView.animateVisibility(false);
			mode.updateButtonState();
			listUpdateId = mode.resolveOffset(lastSelected);
			return true;
		}

		@Override
		public void updateButtonState() {
			// The back button is shown selected only for groups 0 and 1.
			boolean selection = false;
			final int lastSelected = SettingsStore.getInstance().getInt("TvGroup", 0);
			switch (lastSelected) {
				case 0:
				case 1:
					selection = true;
					break;
				default:
					break;
			}
			backButton.setSelected(selection);
		}

		@Override
		public void onGroupChanged(int newCount) {
			emptyView.setVisibility(View.GONE);
		}

		@Override
		public void onRefresh() {
			final int lastSelected = SettingsStore.getInstance().getInt("TvGroup", 0);
			switch (lastSelected) {
				case 0:
				case 1:
					SoundEffectManager.getInstance().play(4);
					resetList();
					break;
				default:
					handleBack();
					break;
			}
		}

		@Override
		public void onUnsupported() {
			final List<TvItem> selectedItems = dataManager.getCheckedChannels();
			BaseDialog noTvDialog = DialogFactory.createConfirmDialog(
					context,
					R.string.msg_confirm_delete_programs,
					new DialogFactory.ButtonInfo(R.string.btn_yes, 0, false, new BaseDialog.DismissListener() {
						@Override
						public void onDismiss(final BaseDialog dialog) {
							DialogManager.getInstance().onStop(context);
							final BaseDialog waitDialog = DialogFactory.createMessageDialog(
									context, R.string.msg_deleting);
							DialogManager.getInstance().tryShow(waitDialog, context);
							TvItemTask task = new TvItemTask(selectedItems, new TvItemTask.Listener() {
								@Override
								public void onStart() {
								}

								@Override
								public int onItemError(final TvItem item, final int errorCode) {
									final Object lock = new Object();
									handler.post(new Runnable() {
										@Override
										public void run() {
											final String title = item.getTitle(context);
											final String msg;
											// Codes 875, 876, 877 and 879 each pick their own
											// message; any other code uses the generic
											// delete-failed text.
											switch (errorCode) {
												case 875:
													msg = String.format(
															context.getString(R.string.fmt_delete_failed_fatal),
															title);
													break;
												case 876:
													msg = String.format(
															context.getString(R.string.fmt_delete_failed_recording),
															title);
													break;
												case 877:
													msg = String.format(
															context.getString(R.string.fmt_delete_failed_connection),
															title);
													break;
												case 879:
													msg = String.format(
															context.getString(R.string.fmt_delete_failed_not_deleted),
															title);
													break;
												default:
													msg = String.format(
															context.getString(R.string.fmt_delete_failed),
															title);
													break;
											}
											DialogManager.getInstance().onStop(context);
											BaseDialog errorDialog = DialogFactory.createAltStyledDialog(
													context,
													msg,
													true,
													new DialogFactory.ButtonInfo(R.string.btn_retry, 0, false, new BaseDialog.DismissListener() {
														@Override
														public void onDismiss(final BaseDialog dialog) {
															choice = 1;
															DialogManager.getInstance().onStop(context);
															synchronized (lock) {
																lock.notifyAll();
															}
														}
													}),
													new DialogFactory.ButtonInfo(R.string.btn_skip, 0, false, new BaseDialog.DismissListener() {
														@Override
														public void onDismiss(final BaseDialog dialog) {
															choice = 0;
															DialogManager.getInstance().onStop(context);
															synchronized (lock) {
																lock.notifyAll();
															}
														}
													}),
													new DialogFactory.ButtonInfo(R.string.btn_cancel, 0, false, new BaseDialog.DismissListener() {
														@Override
														public void onDismiss(final BaseDialog dialog) {
															choice = 2;
															DialogManager.getInstance().onStop(context);
															synchronized (lock) {
																lock.notifyAll();
															}
														}
													}));
											DialogManager.getInstance().tryShow(errorDialog, context);
										}
									});
									// Block the worker thread until the user picks an option
									synchronized (lock) {
										try {
											lock.wait();
										} catch (InterruptedException e) {
											Logger.logException(e);
										}
									}
									handler.post(new Runnable() {
										@Override
										public void run() {
											DialogManager.getInstance().tryShow(waitDialog, context);
										}
									});
									return choice;
								}

								@Override
								public void onItemDone(final TvItem item) {
									dataManager.removeChannel(item);
								}

								@Override
								public void onFinished(final boolean status) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											DialogManager.getInstance().onStop(context);
											final int messageId;
											if (status) {
												messageId = R.string.msg_delete_cancelled;
											} else {
												messageId = R.string.msg_delete_complete;
											}
											BaseDialog completeDialog = DialogFactory.createButtonDialog(
													context,
													1,
													messageId,
													new DialogFactory.ButtonInfo(R.string.btn_close, 0, false, new BaseDialog.DismissListener() {
														@Override
														public void onDismiss(final BaseDialog dialog) {
															DialogManager.getInstance().onStop(context);
															// In SelectMode this returns to browsing and reloads
															// the list without the deleted items.
															state.onDataChanged();
														}
													}));
											DialogManager.getInstance().tryShow(completeDialog, context);
										}
									});
								}
							});
							task.start();
						}
					}),
					new DialogFactory.ButtonInfo(R.string.btn_no, 1, true, new BaseDialog.DismissListener() {
						@Override
						public void onDismiss(final BaseDialog dialog) {
							DialogManager.getInstance().onStop(context);
						}
					}));
			DialogManager.getInstance().tryShow(noTvDialog, context);
		}

		@Override
		public ScrollPosition getSavedPosition() {
			ScrollPosition existing = savedPositions.get(0);
			if (existing == null) {
				return new ScrollPosition();
			}
			return existing;
		}

		@Override
		public boolean supportsIndex() {
			return true;
		}

		@Override
		public int getItemHeight() {
			return getResources().getDimensionPixelSize(R.dimen.index_item_height);
		}

		@Override
		public boolean hasPendingItems() {
			// Reports true as soon as any loaded item is a TvItem that is not remote, for example
			// one local item among ten remote ones. Headers and other objects are skipped.
			for (Object currentItem : dataManager.getItems()) {
				if ((currentItem instanceof TvItem) && !((TvItem) currentItem).isRemote()) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * The strategy contract for what the list shows. Both implementations are inner classes that
	 * work on the outer view's fields and read the stored group themselves.
	 */
	private abstract class ViewMode {
		public abstract TvListAdapter createAdapter(int viewMode);
		public abstract void onEnter();
		public abstract void onItemClick(View view, int position, long l);
		public abstract void saveScroll(ScrollPosition pos);
		public abstract int resolveOffset(int lastSelected);
		public abstract void onItemLongClick(View view, int position, long l);
		public abstract boolean handleBack();
		public abstract void updateButtonState();
		public abstract void onGroupChanged(int newCount);
		public abstract void onRefresh();
		public abstract void onUnsupported();
		public abstract ScrollPosition getSavedPosition();
		public abstract boolean supportsIndex();
		public abstract int getItemHeight();
		public abstract boolean hasPendingItems();
	}

	/**
	 * The multi-select state. The toolbar becomes a TripleActionView, whose first action protects
	 * the checked items, second confirms and unprotects them, and third calls mode.onUnsupported.
	 * The back button, floor and top layout are disabled, the overlay is shown, and the adapter is
	 * attached for check marks.
	 */
	private class SelectMode implements ViewState {
		private TripleActionView lockView = null;

		@Override
		public void onLoadStart() {
			Logger.logFlag(listener != null);
			listener.onProgressChanged(2);
			lockView = new TripleActionView(context);
			listener.onItemSelected(lockView);
			lockView.setListener(new TripleActionView.ActionListener() {
				@Override
				public void onFirstSelected() {
					// Every action is gated and locks the index. With nothing checked it only
					// shows the select-first error.
					if (!UiUtility.shouldRefresh()) {
						return;
					}
					directIndexView.lockTouch();
					if (dataManager.hasCheckedItems()) {
						showMoveDialog(true);
					} else {
						showError(R.string.msg_select_programs_first);
					}
				}

				@Override
				public void onSecondSelected() {
					if (!UiUtility.shouldRefresh()) {
						return;
					}
					directIndexView.lockTouch();
					if (dataManager.hasCheckedItems()) {
						DialogManager.getInstance().onStop(context);
						final BaseDialog waitDialog = DialogFactory.createConfirmDialog(context,
								R.string.msg_confirm_unprotect_programs,
								new DialogFactory.ButtonInfo(R.string.btn_yes, 0, false, new BaseDialog.DismissListener() {
									@Override
									public void onDismiss(final BaseDialog dialog) {
										DialogManager.getInstance().onStop(context);
										showMoveDialog(false);
									}
								}),
								new DialogFactory.ButtonInfo(R.string.btn_no, 1, true, new BaseDialog.DismissListener() {
									@Override
									public void onDismiss(final BaseDialog dialog) {
										DialogManager.getInstance().onStop(context);
									}
								}));
						DialogManager.getInstance().tryShow(waitDialog, context);
					} else {
						showError(R.string.msg_select_programs_first);
					}
				}

				@Override
				public void onThirdSelected() {
					if (!UiUtility.shouldRefresh()) {
						return;
					}
					directIndexView.lockTouch();
					if (dataManager.hasCheckedItems()) {
						// ListMode deletes the checked items here, while GroupMode only logs.
						mode.onUnsupported();
					} else {
						showError(R.string.msg_select_programs_first);
					}
				}
			});

			backButton.setEnabled(false);
			floorView.setEnabled(false);
			topLayout.setEnabled(false);
			loadingView.setVisibility(View.VISIBLE);
			adapter.attach();
			adapter.notifyDataSetChanged();
			// Pending image loads are dropped when entering the state.
			ImageLoader.getInstance().cancelAll();
		}
		@Override
		public void onRowClick(View view, int position, long l) {
			// A tap toggles the row's check mark. When dataManager refuses, an error is shown and
			// the row view is left unchanged.
			if ((adapter != null) && adapter.isEnabled(position)) {
				SoundEffectManager.getInstance().play(7);
				if (dataManager.toggleChecked(position)) {
					adapter.onItemSelected(view, position);
				} else {
					showError(R.string.msg_cannot_select_item);
				}
			}
		}
		@Override
		public void onLoadEnd() {
			lockView = null;
		}
		@Override
		public void onRowLongClick(View view, int position, long l) {
			// Do nothing.
		}
		@Override
		public void onRefresh() {
			SoundEffectManager.getInstance().play(1);
			setState(new BrowseMode());
		}
		@Override
		public boolean canLoadMore() {
			// Leaves selection and returns true, so the back request counts as handled.
			SoundEffectManager.getInstance().play(1);
			setState(new BrowseMode());
			return true;
		}
		@Override
		public void onScrollEnd() {
			// Do nothing.
		}
		@Override
		public void onDataChanged() {
			setState(new BrowseMode());
			// The state switches back to BrowseMode before the list is reloaded.
			resetList();
		}
		@Override
		public void reloadAll() {
			floorView.loadItem(selectedItem, true);
			clearStoredItems();
		}
	}

	/**
	 * The normal browsing state. The toolbar becomes a TvGroupView whose selection switches groups
	 * through handleAction. On entry it enables the controls, clears all checks and detaches the
	 * adapter from check mode.
	 */
	private class BrowseMode implements ViewState {
		private TvGroupView groupButton = null;

		@Override
		public void onLoadStart() {
			Logger.logFlag(listener != null);
			listener.onProgressChanged(1);
			groupButton = new TvGroupView(context);
			listener.onItemSelected(groupButton);
			groupButton.setListener(new TvGroupView.TvGroupListener() {
				@Override
				public void onGroupSelected(final int position) {
					listener.onPlaybackStopped();
					handleAction(position);
					groupButton.updateSelection();
				}

				@Override
				public void onMenuCreated(final PopupMenuView menu) {
					directIndexView.lockTouch();
					listener.onDialogRequested(menu);
				}
			});

			loadingView.setVisibility(View.GONE);
			backButton.setEnabled(true);
			floorView.setEnabled(true);
			topLayout.setEnabled(true);
			groupButton.setEnabledWithChildren(true);
			dataManager.clearChecked();
			if (adapter != null) {
				adapter.detach();
				adapter.notifyDataSetChanged();
			}
			ImageLoader.getInstance().cancelAll();
		}
		@Override
		public void onRowClick(final View v, final int position, final long l) {
			if (!UiUtility.shouldRefresh()) {
				return;
			}
			// Disabled rows and rows without an item ignore taps. The soft keyboard is hidden
			// before the mode handles the tap.
			if (!adapter.isEnabled(position) || !adapter.hasItemAt(position)) {
				return;
			}
			InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			mode.onItemClick(v, position, l);
		}
		@Override
		public void onLoadEnd() {
			groupButton = null;
		}
		@Override
		public void onRowLongClick(View view, int position, long l) {
			mode.onItemLongClick(view, position, l);
		}
		@Override
		public void onRefresh() {
			// Reports to the listener whether the mode has pending items, which is always false
			// for GroupMode.
			listener.onLoadingChanged(mode.hasPendingItems());
		}
		@Override
		public boolean canLoadMore() {
			// True only when ListMode went back to the group list.
			return mode.handleBack();
		}
		@Override
		public void onScrollEnd() {
			listener.onLoadingChanged(mode.hasPendingItems());
		}
		@Override
		public void onDataChanged() {
			Logger.logVoid();
		}
		@Override
		public void reloadAll() {
			// Caches are refreshed first, then the list is reset, and the opened group is reloaded
			// into the floor view.
			clearStoredItems();
			resetList();
			floorView.loadItem(selectedItem, true);
		}
	}

	/**
	 * Adds a full reload to the adapter callbacks that each state implements.
	 */
	private interface ViewState extends AdapterListener {
		void reloadAll();
	}

	/**
	 * The first visible row and the pixel top of that row. The default (0, 0) means the top of the
	 * list.
	 */
	private class ScrollPosition {
		public int position = 0;
		public int offset = 0;

		public ScrollPosition() {
		}

		public ScrollPosition(final int position, final int offset) {
			this.position = position;
			this.offset = offset;
		}
	}
}
