/*
 * Abstract full-screen dialog that shows details for one content entry, local or remote, and
 * offers a rename flow made of chained dialogs run through DialogManager. Subclasses supply the
 * content view and behaviour through the abstract hooks; onCreate puts the content into the shared
 * layout and then calls setupViews. Rename goes from a text input dialog, through a length check
 * and a character check, to a LocalFileTask whose callbacks hand their UI work back through
 * postResult. showChoiceMessage and showThreeChoices write the shared result field and wake any
 * thread waiting on the given lock.
 */
package com.ralverio.nasneaccess.common.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.ui.DialogFactory.ButtonInfo;
import com.ralverio.nasneaccess.common.BackgroundTask;
import com.ralverio.nasneaccess.common.ContentEntry;
import com.ralverio.nasneaccess.common.LocalFileTask;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.StringPair;
import com.draratro.dali.codec.PathUtils;

import java.io.File;
import java.util.ArrayList;

public abstract class FolderInfoDialog extends Dialog {
	protected Context context = null;

	/**
	 * Set only by the entry constructor; the id constructor leaves it null, which the rename input
	 * callback checks before doing anything.
	 */
	protected ContentEntry folderInfo = null;
	/**
	 * Stays -1 when the dialog is built from an entry.
	 */
	protected long itemId = -1;
	protected DoneListener listener = null;
	/**
	 * Set by onStatus once the task reports a status, so onProgress then skips its own
	 * message-less postResult after an error has been posted.
	 */
	private boolean renameDone = false;
	/**
	 * Button choice read by a thread waiting on the lock passed to showChoiceMessage or
	 * showThreeChoices: the given what for the OK button, or 2, 1 or 3 for the three-button
	 * dialog.
	 */
	protected int result;
	
	public FolderInfoDialog(Context context, ContentEntry folderInfo, DoneListener listener) {
		super(context, R.style.FullScreenDialog);
		
		this.context = context;
		this.folderInfo = folderInfo;
		this.listener = listener;
	}
	
	public FolderInfoDialog(Context context, long itemId, DoneListener listener) {
		super(context, R.style.FullScreenDialog);
		
		this.context = context;
		this.itemId = itemId;
		this.listener = listener;
	}
	
	/**
	 * On tablets only, sizes the base layout from resource percentages, using the shorter window
	 * side for width and the longer for height whatever the orientation; on phones the window
	 * keeps the size from its style.
	 */
	private void applyLayout(Context context) {
    	if (context.getResources().getBoolean(R.bool.is_tablet)) {
			this.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
			
			View dialogView = findViewById(R.id.base_dialog_layout);
			if (dialogView != null) {
		        if (UiUtility.getWindowWidth() < UiUtility.getWindowHeight()) {
					dialogView.getLayoutParams().width = UiUtility.getWindowWidth() * context.getResources().getInteger(R.integer.tablet_dialog_width_percent) / 100;
					dialogView.getLayoutParams().height = UiUtility.getWindowHeight() * context.getResources().getInteger(R.integer.tablet_dialog_height_percent) / 100;
		        } else {
					// Landscape swaps the sides: with a 1280x800 window and a width percent of 80,
					// the width is 800*80/100 = 640, the same as in portrait.
					dialogView.getLayoutParams().width = UiUtility.getWindowHeight() * context.getResources().getInteger(R.integer.tablet_dialog_width_percent) / 100;
					dialogView.getLayoutParams().height = UiUtility.getWindowWidth() * context.getResources().getInteger(R.integer.tablet_dialog_height_percent) / 100;
					// The margin is 25 dp in pixels, rounded up, e.g. 50 at density 2.0; a height
					// that leaves less than this margin within the window height is replaced by
					// the max-height percentage of the window height.
					int extra = (int)Math.ceil(25 * context.getResources().getDisplayMetrics().density);
					
					if (dialogView.getLayoutParams().height > UiUtility.getWindowHeight() - extra) {
		        		dialogView.getLayoutParams().height = UiUtility.getWindowHeight() * context.getResources().getInteger(R.integer.tablet_dialog_max_height) / 100;
					}
		        }
			}
    	}
	}
	
	/**
	 * onCreate calls createContent and then setupViews; loadData, bindData and refresh are not
	 * called from this class.
	 */
	protected abstract View createContent();
	protected abstract void setupViews(); 
	protected abstract void loadData();	
	protected abstract void bindData();	
	protected abstract void refresh();
	
	public interface DoneListener { public void onDone(); };
	
	
	/**
	 * Always one entry: a remote item pairs the device key with the node path, and a local one uses
	 * only its file path.
	 */
	protected ArrayList<StringPair> buildEntries(final ContentEntry entry) {
		ArrayList<StringPair> entries = new ArrayList<>(1);
		if (entry.isRemote()) {
			entries.add(new StringPair(entry.getRemoteItem().getDeviceKey(), entry.getRemoteNode().getPath()));
		} else {
			entries.add(new StringPair(entry.getFile().getPath()));
		}
		return entries;
	}
	
	
	/**
	 * Starts the rename flow with titleId as the input dialog title, prefilled with the entry's
	 * current name; each error dialog calls this method again with the same title so the user can
	 * retry, and Back reshows this info dialog.
	 */
	protected void rename(int titleId) {
		Logger.logWarning("NcbFolderInfoDialog", "onClickRename");
    	SoundEffectManager.getInstance().play(0);
		DialogManager.getInstance().onStop(context);

		TextInputDialog dialog = DialogFactory.createTextInputDialog(context,
				titleId, folderInfo.getName(), !folderInfo.isDirectory(), false, 0,
				new ButtonInfo(R.string.btn_rename, 0, false,
						new BaseDialog.DismissListener() {
							@Override
							public void onDismiss(BaseDialog dialog) {
								if (folderInfo != null) {
									DialogManager.getInstance().onStop(context);
									
									String newName = ((TextInputDialog)dialog).getText();
									
									// Built inside the dismiss callback, so LocalFileTask
									// callbacks hand their dialog work back to this callback's
									// thread through postResult.
									final Handler handler = new Handler();
									String newPath;

									if (folderInfo.isRemote()) {
										newPath = PathUtils.getParentPath(folderInfo.getRemoteNode().getPath()) + File.separator + newName;
									} else {
										newPath = folderInfo.getFile().getParent() + File.separator + newName;
									}

									// Paths longer than 1024 characters are refused before any
									// task starts, and the character check only runs for paths
									// within that limit.
									if (newPath.length() > 1024) {
										BaseDialog errorDialog = DialogFactory.createButtonDialog(
											context, 1,
											R.string.IDMR_TEXT_FAIL_RENAME_LONG_TINGS,
											new ButtonInfo(R.string.button_title_ok, 0, false,
											new BaseDialog.DismissListener() {
												@Override
												public void onDismiss(BaseDialog dialog) {
													DialogManager.getInstance().onStop(context);
													rename(titleId);
												}
											}
										)
									);
									DialogManager.getInstance().tryShow(errorDialog, context);
								} else if (UiUtility.isInvalidFileName(newName)) {
									BaseDialog errorDialog = DialogFactory.createButtonDialog(
										context, 1,
										R.string.IDMR_TEXT_FAIL_RENAME_CHAR_TINGS,
										new ButtonInfo(R.string.button_title_ok, 0, false,
										new BaseDialog.DismissListener() {
											@Override
											public void onDismiss(BaseDialog dialog) {
												DialogManager.getInstance().onStop(context);
												rename(titleId);
											}
										}
									)
								);
								DialogManager.getInstance().tryShow(errorDialog, context);
								} else {
									// Reset for each attempt, since the same dialog instance can
									// run several renames.
									renameDone = false;
									// This wait message stays up until postResult stops it.
									final BaseDialog renameDialog = DialogFactory.createMessageDialog(context, R.string.IDMR_TEXT_WAITMSG_RENAME);
									DialogManager.getInstance().tryShow(renameDialog, context);

									LocalFileTask task = new LocalFileTask(folderInfo,
											newPath, new BackgroundTask.TaskCallback() {
										@Override
										public void onStart() { }

										@Override
										public void onPause() { }

										@Override
										public void onEnd() {
										}

										@Override
										public void onMessage(String title, String message) { }

										@Override
										public void onStep(long progress, long total) { }

										@Override
										public void onProgress(long progress, long total) {
											// With no status reported yet, this closes the wait
											// dialog without a message; listener.onDone is called
											// either way.
											if (!renameDone) {
												postResult(handler, renameDialog, 0);
											}
											if (listener != null) {
												listener.onDone();
											}
										}

										@Override
										public void onTotal(long total) { }

										@Override
										public void onItemProgress(long progress, long total) { }

										@Override
										public int onStatus(String file, String dest,
												int status) {
											// Any reported status is handled as a failure and
											// picks the matching message; an unlisted code falls
											// back to the generic name failure text.
											renameDone = true;
											if (status == -11) {
												postResult(handler, renameDialog, R.string.IDMR_TEXT_FAIL_RENAME_MEDIA_TINGS);
											} else if (status == -12) {
												postResult(handler, renameDialog, R.string.IDMR_TEXT_FAIL_RENAME_WRITE_TINGS);
											} else if (status == -20) {
												postResult(handler, renameDialog, R.string.IDMR_TEXT_FAIL_RENAME_DUPLICATE_TINGS);
											} else if (status == -2) {
												postResult(handler, renameDialog, R.string.IDMR_TEXT_RENAME_ERROR_DISKFULL);
											} else if (status == -30) {
												postResult(handler, renameDialog, R.string.IDMR_FUNC_WARNING_BODY_AUTH_FAILED_EX);
											} else {
												postResult(handler, renameDialog, R.string.IDMR_TEXT_FAIL_RENAME_NAME_TINGS);
											}
										    return 0;
										}
									});
									task.start(context);
								}
								}
							}
						}
				),
				new ButtonInfo(R.string.button_title_back,
						1, true, new BaseDialog.DismissListener() {
							@Override
							public void onDismiss(BaseDialog dialog) {
								// Back returns to this info dialog rather than leaving nothing
								// shown.
								DialogManager.getInstance().onStop(context);
								DialogManager.getInstance().tryShow(FolderInfoDialog.this, context);
							}
						}));

		DialogManager.getInstance().tryShow(dialog, context);
	}	
	
    /**
     * Reapplies the tablet sizing, since the window's width and height change with rotation.
     */
    public void onConfigurationChanged(Configuration newConfig) {
    	applyLayout(getContext());
    }    
    
	/**
	 * Runs on the handler's thread: stops the current dialog, then shows an error only for a
	 * positive string id, so 0 just closes the wait dialog.
	 */
	protected void postResult(Handler handler, final BaseDialog renameDialog, final int stringId) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				DialogManager.getInstance().onStop(context);
				if (stringId > 0) {
					showErrorMessage(stringId);
				}
			}
		});
	}
	
	/**
	 * Pressing OK stores what in result and wakes every thread waiting on lock, so the caller must
	 * wait on that same object before reading the choice.
	 */
	protected void showChoiceMessage(final Object lock, int labelId, String message, final int what) {
		BaseDialog confirmDialog = DialogFactory.createIconDialog(context,
				labelId, message,
					new ButtonInfo(R.string.button_title_ok, 0, false,
							new BaseDialog.DismissListener() {
								@Override
								public void onDismiss(BaseDialog dialog) {
									result = what;
									DialogManager.getInstance().onStop(context);
									synchronized(lock) {
										lock.notifyAll();
									}
								}
							}
					)
			);
    	DialogManager.getInstance().tryShow(confirmDialog, context);
	}

	/**
	 * Same handoff as showChoiceMessage, with the three buttons storing 2, 1 and 3 in button
	 * order.
	 */
	protected void showThreeChoices(final Object lock, String message) {
		BaseDialog dialog = DialogFactory.createAltStyledDialog(context,
				message,
				true,
				new ButtonInfo(R.string.IDMR_BTN_ALTCOPY_TINGS, 0, false,
						new BaseDialog.DismissListener() {
							@Override
							public void onDismiss(BaseDialog dialog) {
								result = 2;
								DialogManager.getInstance().onStop(context);
								synchronized(lock) {
									lock.notifyAll();
							    }
							}
						}
					),
				new ButtonInfo(R.string.IDMR_BTN_ALTSKIP_TINGS, 0, false,
						new BaseDialog.DismissListener() {
							@Override
							public void onDismiss(BaseDialog dialog) {
								result = 1;
								DialogManager.getInstance().onStop(context);
								synchronized(lock) {
									lock.notifyAll();
								}
							}
						}
					),
				new ButtonInfo(R.string.btn_cancel, 0, false,
						new BaseDialog.DismissListener() {
							@Override
							public void onDismiss(BaseDialog dialog) {
								result = 3;
								DialogManager.getInstance().onStop(context);
								synchronized(lock) {
									lock.notifyAll();
								}
							}
						}
					)
		);
        DialogManager.getInstance().tryShow(dialog, context);
	}

	/**
	 * One-button error dialog whose OK only stops it, with no follow-up step.
	 */
	protected void showErrorMessage(int stringId) {
		BaseDialog errorDialog = DialogFactory.createButtonDialog(context,
				1, stringId,
				new ButtonInfo(R.string.button_title_ok, 0, false,
						new BaseDialog.DismissListener() {
							@Override
							public void onDismiss(BaseDialog dialog) {
								DialogManager.getInstance().onStop(context);
							}
						}
					)
			);
			DialogManager.getInstance().tryShow(errorDialog, context);
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back on key down is consumed after the stop sound and the DialogManager stop; other keys
		// except search reach the default handling.
		boolean handled = true;
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
	    	SoundEffectManager.getInstance().play(11);
			DialogManager.getInstance().onStop(context);
        } else if (event.getKeyCode() != KeyEvent.KEYCODE_SEARCH) {
        	// The search key is always consumed
	    	handled = super.dispatchKeyEvent(event);
        }
		return handled;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Only the down action is checked, and the event still goes to the default handling after
		// the dialog is stopped.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Close when touched outside the dialog
			Rect dialogRect = new Rect();
			getWindow().getDecorView().getHitRect(dialogRect);
			if (!dialogRect.contains((int)event.getX(), (int)event.getY())) {
		    	SoundEffectManager.getInstance().play(11);
				DialogManager.getInstance().onStop(context);
			}
		}
		return super.dispatchTouchEvent(event);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView, as Android requires window features to be requested before
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.download_item_detail_dialog);
		
    	// Outside touches are handled in dispatchTouchEvent instead, so the built-in cancel is
    	// turned off.
    	setCanceledOnTouchOutside(false);
		// Runs after setContentView because it looks up base_dialog_layout.
		applyLayout(context);

		FrameLayout contentArea = (FrameLayout)findViewById(R.id.download_item_detail_dialog_contents_area);
		// Subclass content is added before setupViews so that method can find its views.
		contentArea.addView(createContent());
		
		final ImageView spinner = (ImageView)this.findViewById(R.id.download_item_progress_spinner);
		if (spinner != null) {
			// Deferred until the view is attached; stopping first makes start restart the frame
			// animation, since start does nothing on an animation already running.
			spinner.post(new Runnable() {
				@Override
				public void run() {
					((AnimationDrawable)spinner.getDrawable()).stop();
					((AnimationDrawable) spinner.getDrawable()).start();				
				}
			});  
		}
		
		setupViews();
       }
    
    @Override
    protected void onStart() {
		super.onStart();

		// Sizing is reapplied each time the dialog starts, not only on creation.
		applyLayout(context);
        // Volume keys adjust the music stream while this dialog is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
}
