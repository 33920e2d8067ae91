/*
 * Settings screen for automatic upload. It lets the user turn auto-upload on or off, choose a
 * destination device and folder, and choose whether uploads run always or only on Wi-Fi. Each
 * choice is stored in SettingsStore and passed to the AutoUploader singleton. onResume restores
 * the stored values into the views with uiReady false, then registers the upload and device
 * listeners and starts a half-second Timer that polls the queue status; onPause cancels the timer
 * and unregisters the listeners. Transfer progress, failures and device changes arrive through
 * callbacks that post their view updates to a Handler created on the main thread, while folder
 * choices come back through onActivityResult and are saved via saveUploadFolder.
 */
package com.ralverio.nasneaccess.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.autoupload.AutoUploader;
import com.ralverio.nasneaccess.common.ActionDispatcher;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.PermissionHelper;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.common.ui.BaseDialog;
import com.ralverio.nasneaccess.common.ui.DialogFactory;
import com.ralverio.nasneaccess.common.ui.DialogManager;
import com.ralverio.nasneaccess.common.ui.NcbBaseActivity;
import com.ralverio.nasneaccess.common.ui.OptionDialog;
import com.ralverio.nasneaccess.common.ui.SoundEffectManager;
import com.ralverio.nasneaccess.common.ui.UiUtility;
import com.ralverio.nasneaccess.header.BaseHeaderView;
import com.ralverio.nasneaccess.header.HeaderClickListener;
import com.ralverio.nasneaccess.header.HeaderViewFactory;
import com.ralverio.nasneaccess.preferences.SettingsStore;
import com.draratro.dali.telepathyandroidclientlibrary.TpServiceClient;
import com.draratro.dali.telepathyandroidclientlibrary.loading.PrioritizedTask;
import com.draratro.dali.telepathyandroidclientlibrary.loading.ResultCallback;
import com.draratro.dali.telepathyandroidclientlibrary.loading.UploadRequest;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;
import com.draratro.dali.telepathyandroidclientlibrary.settings.NasneDevice;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements HeaderClickListener so that clicks on the header's back arrow reach onAction.
 */
public class NcbUploadSettingActivity extends NcbBaseActivity implements HeaderClickListener {

	/**
	 * Set in onResume from shouldSkipDialog(true). When it is true the activity finishes there
	 * before registering any listeners, so onPause must not unregister them.
	 */
	private boolean alreadyRunning = false;
	/**
	 * False while onResume restores the stored settings, so the setters change views without
	 * animating and do not push upload timing or target to AutoUploader. Becomes true once the
	 * listeners are registered.
	 */
	private boolean uiReady = false;
	/**
	 * Created on the main thread in onResume or in onActivityResult, whichever runs first. Every
	 * callback and the timer task post their view changes through it.
	 */
	private Handler handler = null;
	/**
	 * Polls refreshUploadStatus every 500 ms while the screen is resumed; cancelled and cleared in
	 * onPause.
	 */
	private Timer refreshTimer = null;
	/**
	 * Last percentage drawn, so onTransferProgress posts only when the whole percent changes. It
	 * is set to -1 at transfer start so the first report, even 0, is drawn.
	 */
	private int lastProgress = 0;
	/**
	 * Set when onTransferFailed has shown a specific error, so onTransferFinished and
	 * refreshUploadStatus leave that message and icon in place. Cleared at each transfer start and
	 * on resume.
	 */
	private boolean uploadFailed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The inherited telepathyClient field is assigned before super.onCreate runs, so it is
		// already set while the base class's onCreate executes.
		telepathyClient = new TpServiceClient(this);
		super.onCreate(savedInstanceState);

		// コンテントビュー設定
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The no-title feature is requested first because Android accepts window features only
		// before the content view is set.
		this.setContentView(R.layout.setting_upload);

		// ヘッダビュー
		BaseHeaderView headerView = HeaderViewFactory.createIconTextView(this, R.drawable.ic_backarrow_g_selector, this.getString(R.string.TITLE_UPLOAD_SETTINGS),
		    R.drawable.img_crownbar_g_selector);
		headerView.setListener(this);
		LinearLayout headerContainer = (LinearLayout) findViewById(R.id.header_container);
		headerContainer.addView(headerView);

		// Listeners are bound after setContentView because the buttons must already exist for
		// findViewById to return them.
		bindClickListeners();

		// Autouploaderに対してリスナーを登録する
		AutoUploader.getInstance().setListener(autoUploadCallback);
	}

	/**
	 * Restores the stored settings by passing each value through its setter, which writes it back
	 * to SettingsStore and updates the views. Missing folder keys fall back to string resources,
	 * and a missing condition falls back to 0.
	 */
	private void updateScreenSize() {
		boolean enabled = SettingsStore.getInstance().getBoolean("SettingsAutouploadEnabled", false);
		setAutoUploadEnabled(enabled);

		String deviceId = SettingsStore.getInstance().getString("SettingsUploadFolderId",
			getResources().getString(R.string.SETTINGS_SETTINGS_UPLOAD_FOLDER_ID_DEFAULT_STR));
		String deviceName = SettingsStore.getInstance().getString("SettingsUploadFolderName",
			getResources().getString(R.string.SETTINGS_UPLOAD_FOLDER_NAME_DEFAULT_STR));
		String directory = SettingsStore.getInstance().getString("SettingsUploadFolderPath",
			getResources().getString(R.string.SETTINGS_UPLOAD_FOLDER_PATH_DEFAULT_STR));
		// Besides storing the values again, this redraws the destination row through
		// onPlaybackStopped.
		saveUploadFolder(deviceId, deviceName, directory);

		// 0: Wi-Fi Only
		int condition = SettingsStore.getInstance().getInt("SettingsAutouploadCondition", 0);
		// Values other than 0 and 1 are stored but only logged, leaving the condition buttons as
		// they were.
		setUploadCondition(condition);
	}

	/**
	 * Persists the chosen destination under three keys, then onPlaybackStopped reads them back to
	 * redraw the row. The stored name is not read there; the row shows the name that
	 * RemoteDeviceCache returns for the id.
	 */
	private void saveUploadFolder(String deviceId, String deviceName, String directory) {
		SettingsStore.getInstance().putString("SettingsUploadFolderId", deviceId);
		SettingsStore.getInstance().putString("SettingsUploadFolderName", deviceName);
		SettingsStore.getInstance().putString("SettingsUploadFolderPath", directory);
		onPlaybackStopped();
	}

	/**
	 * Persists the flag, informs AutoUploader, and selects exactly one of the on/off buttons.
	 * During restore the text block is shown or hidden at once; after that, a bitmap snapshot of
	 * the block is faded in or out instead.
	 */
	private void setAutoUploadEnabled(boolean enabled) {
		SettingsStore.getInstance().putBoolean("SettingsAutouploadEnabled", enabled);
		AutoUploader.getInstance().setEnabled(this, enabled);

		ImageView onImageView = (ImageView) findViewById(R.id.autoupload_on_btn);
		ImageView offImageView = (ImageView) findViewById(R.id.autoupload_off_btn);
		onImageView.setSelected(enabled);
		offImageView.setSelected(!enabled);
		final LinearLayout textContainer = (LinearLayout) findViewById(R.id.upload_text_container);
		final ImageView textImageView = (ImageView) findViewById(R.id.upload_text_image);
		if (!uiReady) {
			if (enabled) {
				textContainer.setVisibility(LinearLayout.VISIBLE);
			} else {
				textContainer.setVisibility(LinearLayout.INVISIBLE);
			}
		} else {
			// The real container is hidden while the snapshot image plays the animation;
			// onAnimationEnd then gives the container its final visibility.
			textContainer.setVisibility(View.INVISIBLE);
			textContainer.setDrawingCacheEnabled(true);
			Bitmap bitmap = textContainer.getDrawingCache();
			if (bitmap != null) {
				// A copy is made because the drawing-cache bitmap belongs to the view and is
				// destroyed when the cache is disabled on the following lines.
				bitmap = Bitmap.createBitmap(bitmap);
			}
			textContainer.setDrawingCacheEnabled(false);
			// Without a snapshot, no animation runs and the container stays invisible.
			if (bitmap != null) {
				// アニメーション開始
				textImageView.setImageBitmap(bitmap);
				textImageView.setVisibility(View.VISIBLE);
				Animation animation = null;
				int visibility = View.VISIBLE;
				if (enabled) {
					animation = AnimationUtils.loadAnimation(this, R.anim.upload_text_fade_in);
				} else {
					animation = AnimationUtils.loadAnimation(this, R.anim.upload_text_fade_out);
					visibility = View.INVISIBLE;
				}
				// Final copy captured for the listener: VISIBLE after a fade-in, INVISIBLE after a
				// fade-out.
				final int finalVisibility = visibility;
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Drops the snapshot and swaps the live container back in its place.
						textImageView.setImageBitmap(null);
						textImageView.setVisibility(View.INVISIBLE);
						textContainer.setVisibility(finalVisibility);
					}
				});
				textImageView.setAnimation(animation);
				animation.start();
			}
		}
	}

	/**
	 * Selects the matching button and label and stores the id, where 1 means always and 0 means
	 * Wi-Fi only. AutoUploader's timing is changed only after restore, once uiReady is true.
	 */
	private void setUploadCondition(int id) {
		ImageView alwaysImageView = (ImageView) findViewById(R.id.upload_always_btn);
		ImageView wifiImageView = (ImageView) findViewById(R.id.upload_wifi_btn);
		TextView conditionLabelTextView = (TextView) findViewById(R.id.setting_cappedLabel);
		SettingsStore.getInstance().putInt("SettingsAutouploadCondition", id);

		if (id == 1) {
			// Always
			alwaysImageView.setSelected(true);
			wifiImageView.setSelected(false);
			conditionLabelTextView.setText(R.string.UPLOAD_CONDITION_ALWAYS);
			if (uiReady) {
				AutoUploader.getInstance().setUploadTiming(this, AutoUploader.UploadTiming.ALWAYS);
			}
		} else if (id == 0) {
			// Wi-Fi Only
			alwaysImageView.setSelected(false);
			wifiImageView.setSelected(true);
			conditionLabelTextView.setText(R.string.UPLOAD_CONDITION_WIFI_ONLY);
			if (uiReady) {
				AutoUploader.getInstance().setUploadTiming(this, AutoUploader.UploadTiming.WIFI_ONLY);
			}
		} else {
			Logger.logVoid();
		}
	}

	// ====================================================================
	// 通知
	// ====================================================================
	private ResultCallback uploadCallback = new ResultCallback() {

		// The percentage is transferred divided by contentLength in float, times 100, truncated:
		// 512 of 2048 bytes gives 25, and 2047 of 2048 gives 99. A zero contentLength makes the
		// float result NaN or Infinity, which the int cast turns into 0 or Integer.MAX_VALUE.
		@Override
		public void onTransferProgress(long transferred, long contentLength, PrioritizedTask priorityQueueTask) {
			final UploadRequest uploader = (UploadRequest) priorityQueueTask;
			final int progress = (int) (((float) transferred / (float) contentLength) * 100.0f);
			// Skips repeated values, so a stream of small byte reports causes one post per
			// percentage change rather than one per report.
			if (lastProgress != progress) {
				Logger.logWarning("UploadCallback", "progress : " + String.valueOf(progress) + " : " + uploader.getLocalPath());
				lastProgress = progress;
				handler.post(new Runnable() {
					@Override
					public void run() {
						ProgressBar progressBar = (ProgressBar) findViewById(R.id.upload_bar);
						TextView percentText = (TextView) findViewById(R.id.upload_percent_text);
						TextView messageText = (TextView) findViewById(R.id.upload_message_text);
						if (progressBar.getVisibility() != View.VISIBLE) {
							progressBar.setVisibility(View.VISIBLE);
						}
						if (percentText.getVisibility() != View.VISIBLE) {
							percentText.setVisibility(View.VISIBLE);
						}
						progressBar.setMax(100);
						progressBar.setProgress(progress);
						percentText.setText(String.format(getResources().getString(R.string.UPLOAD_PERCENT_TEXT), progress));
						messageText.setText(String.format(getResources().getString(R.string.UPLOAD_BAR_HEAD_TEXT), uploader.getLocalPath()));
						// A new progress report hides any error icon left by an earlier failure.
						ImageView errorImageView = (ImageView) findViewById(R.id.upload_error_icon);
						errorImageView.setVisibility(View.GONE);

					}
				});
			}
		}

		// Clears the failure flag for this file, then posts a reset of the bar to 0 and shows the
		// file's local path.
		@Override
		public void onTransferStarted(long contentLength, PrioritizedTask priorityQueueTask) {
			uploadFailed = false;

			final UploadRequest uploader = (UploadRequest) priorityQueueTask;
			Logger.logWarning("UploadCallback", "start : " + uploader.getLocalPath());
			handler.post(new Runnable() {
				@Override
				public void run() {
					ProgressBar progressBar = (ProgressBar) findViewById(R.id.upload_bar);
					TextView percentText = (TextView) findViewById(R.id.upload_percent_text);
					progressBar.setMax(100);
					progressBar.setProgress(0);
					lastProgress = -1;
					progressBar.setVisibility(LinearLayout.VISIBLE);
					percentText.setVisibility(View.VISIBLE);
					TextView messageText = (TextView) findViewById(R.id.upload_message_text);
					messageText.setText(String.format(getResources().getString(R.string.UPLOAD_BAR_HEAD_TEXT), uploader.getLocalPath()));
					ImageView errorImageView = (ImageView) findViewById(R.id.upload_error_icon);
					errorImageView.setVisibility(View.GONE);
				}
			});
		}

		// Only an error whose class is exactly TelepathyException2 is handled; subclasses and
		// other throwables leave the views and uploadFailed unchanged. The flag is set before the
		// post so that onTransferFinished already sees it.
		@Override
		public void onTransferFailed(PrioritizedTask uploader, final Throwable error) {
			if (error.getClass().equals(TelepathyException2.class)) {
				uploadFailed = true;
				final int errorCode = ((TelepathyException2) error).getErrorCode();
				handler.post(new Runnable() {
					@Override
					public void run() {
						ProgressBar progressBar = (ProgressBar) findViewById(R.id.upload_bar);
						TextView percentText = (TextView) findViewById(R.id.upload_percent_text);
						progressBar.setVisibility(LinearLayout.INVISIBLE);
						percentText.setVisibility(View.INVISIBLE);
						ImageView errorImageView = (ImageView) findViewById(R.id.upload_error_icon);
						errorImageView.setVisibility(View.VISIBLE);
						TextView messageText = (TextView) findViewById(R.id.upload_message_text);
						// Codes 2, 5 and 7 each have their own message; every other code uses the
						// generic failure text.
						if (errorCode == 2) {
							messageText.setText(getResources().getString(R.string.UPLOAD_ERROR_DEVICE_FULL));
						} else if (errorCode == 5) {
							messageText.setText(getResources().getString(R.string.UPLOAD_ERROR_TARGET_FAILED));
						} else if (errorCode == 7) {
							messageText.setText(getResources().getString(R.string.UPLOAD_FORMAT_NOT_SUPPORT));
						} else {
							messageText.setText(getResources().getString(R.string.UPLOAD_ERROR_FAILED));
						}
					}
				});
			}
		}

		// On success, the bar is hidden only when AutoUploader reports no pending uploads, so it
		// stays up between the files of a batch. On failure, the interrupted message is shown
		// unless onTransferFailed has already shown a specific one.
		@Override
		public void onTransferFinished(final boolean result, final PrioritizedTask priorityQueueTask) {
			final UploadRequest uploader = (UploadRequest) priorityQueueTask;
			Logger.logWarning("UploadCallback", "finish : " + uploader.getLocalPath());
			handler.post(new Runnable() {
				@Override
				public void run() {
					ProgressBar progressBar = (ProgressBar) findViewById(R.id.upload_bar);
					TextView percentText = (TextView) findViewById(R.id.upload_percent_text);
					TextView messageText = (TextView) findViewById(R.id.upload_message_text);
					if (result) {
						if (AutoUploader.getInstance().countPendingUploads(NcbUploadSettingActivity.this) <= 0) {
							progressBar.setVisibility(LinearLayout.INVISIBLE);
							percentText.setVisibility(View.INVISIBLE);
						}
					} else {
						if (!uploadFailed) {
							ImageView errorImageView = (ImageView) findViewById(R.id.upload_error_icon);
							errorImageView.setVisibility(View.VISIBLE);
							progressBar.setVisibility(LinearLayout.INVISIBLE);
							percentText.setVisibility(View.INVISIBLE);
							messageText.setText(getResources().getString(R.string.UPLOAD_INTERRUPTED));
						}
					}
				}
			});
		}
	};

	/**
	 * Device events from RemoteDeviceCache. Only loss and change are acted on, and both post their
	 * work to the main thread.
	 */
	private RemoteDeviceCache.DeviceStatusListener deviceCallback = new RemoteDeviceCache.DeviceStatusListener() {
		@Override
		public void onDeviceUpdated(String deviceId) {
		}

		// Shows a one-button disconnection notice; dismissing it calls DialogManager.onStop for
		// this activity.
		@Override
		public void onDeviceLost(String deviceId) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					int textId = R.string.ERROR_MSG_REMOTEDEVICE_DISCONNECTED;
					int btnTextId = R.string.SETTINGS_OK;
					boolean hasCancel = false;
					BaseDialog.DismissListener dismissListener = new BaseDialog.DismissListener() {
						@Override
						public void onDismiss(BaseDialog dialog) {
							DialogManager.getInstance().onStop(NcbUploadSettingActivity.this);
						}
					};
					BaseDialog dialog = DialogFactory.createButtonDialog(NcbUploadSettingActivity.this, 1, textId,
					    new DialogFactory.ButtonInfo(btnTextId, 0, hasCancel, dismissListener));
					DialogManager.getInstance().tryShow(dialog, NcbUploadSettingActivity.this);
				}
			});
		}

		// Redraws the destination row and thumbnail from the cache's current data for the stored
		// device.
		@Override
		public void onDeviceChanged(String deviceId) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					onPlaybackStopped();
				}
			});
		}

		@Override
		public void onDeviceAdded(String deviceId) {

		}

		@Override
		public void onDisconnected() {
		}
	};

	/**
	 * Registered with AutoUploader in onCreate; only the error case does anything.
	 */
	private PermissionHelper.PermissionResultCallback autoUploadCallback = new PermissionHelper.PermissionResultCallback() {
		@Override
		public void onPermissionsGranted() {

		}

		// If an OptionDialog is already showing, the method returns, so repeated errors do not
		// stack dialogs. Any other dialog is stopped first, then the permission error dialog is
		// shown, and dismissing it finishes the activity.
		@Override
		public void onPermissionsError(Throwable error) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Dialog dialog = DialogManager.getInstance().getDialog(NcbUploadSettingActivity.this);
					if (dialog != null) {
						if ((dialog.getClass() == OptionDialog.class) && dialog.isShowing()) {
							return;
						}
					}
					if (dialog != null) {
						DialogManager.getInstance().onStop(NcbUploadSettingActivity.this);
					}
					OptionDialog errorDialog = DialogFactory.createTitledResDialog(NcbUploadSettingActivity.this, R.string.ERROR_MSG_PERMISSION, new DialogFactory.ButtonInfo(
							R.string.SETTINGS_OK, -1, false, new BaseDialog.DismissListener() {
								@Override
								public void onDismiss(BaseDialog baseDialog) {
									DialogManager.getInstance().onStop(NcbUploadSettingActivity.this);
									requestFinish();
									finish();
								}
							}));
					DialogManager.getInstance().tryShow(errorDialog, NcbUploadSettingActivity.this);
				}
			});
		}
	};

	// ====================================================================
	// 設定更新
	// ====================================================================
	private void onPlaybackStopped() {
		// Redraws the destination row from SettingsStore and RemoteDeviceCache. Called from
		// saveUploadFolder and when a device changes.
		String deviceId = SettingsStore.getInstance().getString("SettingsUploadFolderId",
			this.getResources().getString(R.string.SETTINGS_SETTINGS_UPLOAD_FOLDER_ID_DEFAULT_STR));
		String storagePath = SettingsStore.getInstance().getString("SettingsUploadFolderPath",
			this.getResources().getString(R.string.SETTINGS_UPLOAD_FOLDER_PATH_DEFAULT_STR));
		String deviceName = RemoteDeviceCache.getInstance().getDeviceName(deviceId);

		TextView deviceNameTextView = (TextView) findViewById(R.id.upload_folder_device_name);
		final ImageView deviceIconImageView = (ImageView) findViewById(R.id.upload_folder_device_icon);
		final TextView pathTextView = (TextView) findViewById(R.id.upload_folder_path);
		ImageView pathIconImageView = (ImageView) findViewById(R.id.upload_folder_path_icon);
		// The target is handed to AutoUploader only when the device id, cached name and path are
		// all non-empty. The uiReady check keeps the restore in onResume from pushing it; later
		// saves and device changes do.
		if (!deviceId.isEmpty() && !deviceName.isEmpty() && !storagePath.isEmpty() && uiReady) {
			AutoUploader.getInstance().setUploadTarget(this, deviceId, storagePath);
		}
		deviceNameTextView.setText(deviceName);
		int resId = UiUtility.getDiskIconId(storagePath);
		pathIconImageView.setImageResource(resId);

		{
			final String finalDeviceId = deviceId;
			final String finalStoragePath = storagePath;
			// With no device chosen, the path text is cleared and no thumbnail is fetched.
			if (finalDeviceId.isEmpty()) {
				pathTextView.setText("");
			} else {
				// サムネイルの取得は別スレッドで行う
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The lookup and thumbnail load run on a new thread. A device missing from
						// the cache, or a TelepathyException2, leaves the thumbnail null, so the
						// icon keeps its current image.
						RemoteDevice device = RemoteDeviceCache.getInstance().getDeviceObject(finalDeviceId);
						Bitmap thumbnail = null;
						if (device != null) {
							try {
								thumbnail = device.loadThumbnail(NasneDevice.ThumbnailFormat.SMALL_PNG);
							} catch (TelepathyException2 e) {
								Logger.logException(e);
							}
						}
						final Bitmap finalThumbnail = thumbnail;
						// Back on the main thread, the icon and the expanded path text are set
						// together.
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (finalThumbnail != null) {
									deviceIconImageView.setImageBitmap(finalThumbnail);
								}
								String displayString = UiUtility.expandSharePath(finalDeviceId, finalStoragePath);
								pathTextView.setText(displayString);
							}
						});
					}
				}).start();
			}
		}
	}

	/**
	 * Runs every 500 ms on the Timer's own thread, so it queries AutoUploader there and posts only
	 * the view work to the handler. It returns without effect when no device or folder is set or
	 * auto-upload is off.
	 */
	private void refreshUploadStatus() {
		String deviceId = AutoUploader.getInstance().getDevice(this);
		String directory = AutoUploader.getInstance().getDirectory(this);
		if ((deviceId == null) || (directory == null) || !AutoUploader.getInstance().isEnabled(this)) {

			return;
		}
		final int pending = AutoUploader.getInstance().countPendingUploads(this);
		final long lastUploaded = AutoUploader.getInstance().getLastUploadedTime();
		handler.post(new Runnable() {
			@Override
			public void run() {
				TextView statusTextView = (TextView) findViewById(R.id.upload_status);
				// While uploads are waiting, only the count line is updated; the bar is left to
				// the transfer callbacks.
				if (pending > 0) {
					statusTextView.setVisibility(LinearLayout.VISIBLE);
					statusTextView.setText(String.format(getResources().getString(R.string.SETTINGS_UPLOAD_STATUS_STR), pending));
				} else {
					// When the queue is idle, the error icon is hidden unless a failure is being
					// shown, and the bar, percent text and count line are hidden.
					if (!uploadFailed) {
						ImageView errorImageView = (ImageView) findViewById(R.id.upload_error_icon);
						errorImageView.setVisibility(View.GONE);
					}
					statusTextView.setVisibility(LinearLayout.GONE);
					ProgressBar progressBar = (ProgressBar) findViewById(R.id.upload_bar);
					TextView percentText = (TextView) findViewById(R.id.upload_percent_text);
					progressBar.setVisibility(LinearLayout.INVISIBLE);
					percentText.setVisibility(View.INVISIBLE);
					TextView messageText = (TextView) findViewById(R.id.upload_message_text);
					// java.sql.Date is a java.util.Date, so the platform's locale date and time
					// formats can format the millisecond timestamp. The text is the date, a space,
					// the time, then the UPLOAD_DONE_AT string.
					if (lastUploaded > 0) {
						java.sql.Date date = new java.sql.Date(lastUploaded);
						java.text.DateFormat dfDate = DateFormat.getDateFormat(NcbUploadSettingActivity.this);
						java.text.DateFormat dfTime = DateFormat.getTimeFormat(NcbUploadSettingActivity.this);
						String result = dfDate.format(date) + " " + dfTime.format(date) + getString(R.string.UPLOAD_DONE_AT);
						messageText.setText(result);
					} else {
						// With no recorded upload, a leftover message is cleared once together
						// with the error icon; an already empty message is left alone.
						if (messageText.getText().length() > 0) {
							messageText.setText("");
							ImageView errorImageView = (ImageView) findViewById(R.id.upload_error_icon);
							errorImageView.setVisibility(View.GONE);
						}
					}
				}
			}
		});
	}

	// ====================================================================
	// ボタンイベント
	// ====================================================================
	private void bindClickListeners() {
		// Wires the five buttons. Every handler returns at once when UiUtility.shouldRefresh() is
		// false, and the toggle and condition handlers also ignore taps on the button that is
		// already selected.
		UiUtility.extendRefreshDeadline();
		ImageView onImageView = (ImageView) findViewById(R.id.autoupload_on_btn);
		onImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!UiUtility.shouldRefresh()) {
					return;
				}
				if (v.isSelected()) {
					return;
				}
				// Enabling needs at least one device known to RemoteDeviceCache; with none, the
				// ERROR_MSG_UPLOAD dialog is shown instead.
				String[] deviceIds = RemoteDeviceCache.getInstance().getDeviceIds();
				RemoteDeviceCache.getInstance().clearUploadErrorDeviceId();
				if (deviceIds.length > 0) {
					SoundEffectManager.getInstance().play(8);
					// With a folder already stored, auto-upload is turned on directly. With none,
					// the picker opens with no preselected device or path, and onActivityResult
					// enables auto-upload when it saves the first folder.
					String directory = SettingsStore.getInstance().getString("SettingsUploadFolderPath", "");

					if (directory.isEmpty() == false) {
						setAutoUploadEnabled(true);
					}
					// The path is read again here, and the picker branch runs only when it is
					// still empty.
					directory = SettingsStore.getInstance().getString("SettingsUploadFolderPath", "");
					if (directory.isEmpty()) {
						ActionDispatcher.getInstance().openFolderSelect(NcbUploadSettingActivity.this, R.string.TITLE_UPLOAD_DESTINATION, R.string.TITLE_FILE_SELECTION,
							1, null, null);
					}
				} else {
					int textId = R.string.ERROR_MSG_UPLOAD;
					int btnTextId = R.string.SETTINGS_OK;
					boolean hasCancel = false;
					BaseDialog.DismissListener dismissListener = new BaseDialog.DismissListener() {
						@Override
						public void onDismiss(BaseDialog dialog) {
							DialogManager.getInstance().onStop(NcbUploadSettingActivity.this);
						}
					};
					BaseDialog optionDialog = DialogFactory.createButtonDialog(NcbUploadSettingActivity.this, 1, textId,
						new DialogFactory.ButtonInfo(btnTextId, 0, hasCancel, dismissListener));
					DialogManager.getInstance().tryShow(optionDialog, NcbUploadSettingActivity.this);
				}
			}
		});
		ImageView offImageView = (ImageView) findViewById(R.id.autoupload_off_btn);
		offImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!UiUtility.shouldRefresh()) {
					return;
				}
				if (v.isSelected()) {
					return;
				}
				SoundEffectManager.getInstance().play(8);
				setAutoUploadEnabled(false);
			}
		});
		// Opens the picker preselected on the stored device and folder.
		ImageView deviceIconImageView = (ImageView) findViewById(R.id.upload_folder_select_btn);
		deviceIconImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!UiUtility.shouldRefresh()) {
					return;
				}
				SoundEffectManager.getInstance().play(8);
				String deviceId = SettingsStore.getInstance().getString("SettingsUploadFolderId",
					getResources().getString(R.string.SETTINGS_SETTINGS_UPLOAD_FOLDER_ID_DEFAULT_STR));
				String directory = SettingsStore.getInstance().getString("SettingsUploadFolderPath",
					getResources().getString(R.string.SETTINGS_UPLOAD_FOLDER_PATH_DEFAULT_STR));
				ActionDispatcher.getInstance().openFolderSelect(NcbUploadSettingActivity.this, R.string.TITLE_UPLOAD_DESTINATION, R.string.TITLE_FILE_SELECTION, 1, deviceId,
					directory);
			}
		});
		ImageView alwaysImageView = (ImageView) findViewById(R.id.upload_always_btn);
		alwaysImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!UiUtility.shouldRefresh()) {
					return;
				}
				if (v.isSelected()) {
					return;
				}
				SoundEffectManager.getInstance().play(8);
				setUploadCondition(1);
			}
		});
		ImageView wifiImageView = (ImageView) findViewById(R.id.upload_wifi_btn);
		wifiImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!UiUtility.shouldRefresh()) {
					return;
				}
				if (v.isSelected()) {
					return;
				}
				SoundEffectManager.getInstance().play(8);
				setUploadCondition(0);
			}
		});
	}

	/**
	 * Header click handler: for any id, and only when shouldRefresh allows, it plays sound 1 and
	 * closes the screen.
	 */
	@Override
	public void onAction(int id) {
		if (!UiUtility.shouldRefresh())
			return;
		SoundEffectManager.getInstance().play(1);
		finish();
	}

	/**
	 * A back-key press finishes the screen with sound 1 and returns false without passing the
	 * event on; all other events go to the superclass.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = false;
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				SoundEffectManager.getInstance().play(1);
				finish();
			} else {
				result = super.dispatchKeyEvent(event);
			}
		} else {
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}

	/**
	 * Android can deliver this result before onResume, so the handler is created here if it is
	 * still null, because saveUploadFolder leads to posts through it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (handler == null) {
			handler = new Handler();
		}
		switch (requestCode) {
		default:
			break;
		// Only request code 2 with RESULT_OK is handled. A null or empty device id, a null path,
		// or a device missing from the cache leaves the settings unchanged.
		case 2:
			if (resultCode == Activity.RESULT_OK) {
				String deviceId = data.getStringExtra("SelectedDevcieIdKey");
				String sharePath = data.getStringExtra("SelectedFilePathKey");
				if (deviceId == null) {
					break;
				}
				if (deviceId.isEmpty()) {
					break;
				}
				if (null == sharePath) {
					break;
				}
				RemoteDeviceCache cache = RemoteDeviceCache.getInstance();
				RemoteDevice device = cache.getDeviceObject(deviceId);
				if (device != null) {
					// Depth is counted as the segments produced by splitting on File.separator. A
					// path "/a/b" gives "", "a" and "b", three segments, so the leading slash
					// counts as one; more than 27 segments is rejected.
					String[] paths = sharePath.split(File.separator);
					if (paths.length > 27) {
						int movedao = R.string.ERROR_FOLDER_TOO_DEEP;
						int yes = R.string.SETTINGS_OK;
						// Dismissing the too-deep notice reopens the picker at the previously
						// stored destination.
						BaseDialog.DismissListener yesListener = new BaseDialog.DismissListener() {
							@Override
							public void onDismiss(BaseDialog dialog) {
								DialogManager.getInstance().onStop(NcbUploadSettingActivity.this);
								String deviceId = SettingsStore.getInstance().getString("SettingsUploadFolderId",
									getResources().getString(R.string.SETTINGS_SETTINGS_UPLOAD_FOLDER_ID_DEFAULT_STR));
								String directory = SettingsStore.getInstance().getString("SettingsUploadFolderPath",
									getResources().getString(R.string.SETTINGS_UPLOAD_FOLDER_PATH_DEFAULT_STR));
								ActionDispatcher.getInstance().openFolderSelect(NcbUploadSettingActivity.this, R.string.TITLE_UPLOAD_DESTINATION, R.string.TITLE_FILE_SELECTION, 1,
									deviceId, directory);
							}
						};
						BaseDialog optionDialog = DialogFactory.createButtonDialog(this, 1, movedao, new DialogFactory.ButtonInfo(yes, 0, false, yesListener));
						DialogManager.getInstance().tryShow(optionDialog, NcbUploadSettingActivity.this);
					} else {
						// Checked before saving because saving makes the stored path non-empty, so
						// the first folder chosen also enables auto-upload.
						String curDirectory = SettingsStore.getInstance().getString("SettingsUploadFolderPath", "");
						if (curDirectory.isEmpty()) {
							setAutoUploadEnabled(true);
						}
						saveUploadFolder(deviceId, device.getFriendlyName(), sharePath);
					}
					break;
				}
			}
			break;
		}
	}

	/**
	 * Stops polling before pausing. The listeners are removed only if onResume registered them,
	 * which it skips when alreadyRunning is true.
	 */
	@Override
	protected void onPause() {
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}

		// リスナーの解除
		if (!alreadyRunning) {
			AutoUploader.getInstance().removeListener(uploadCallback);
			RemoteDeviceCache.removeStatusListener(deviceCallback);
		}
		super.onPause();
	}

	/**
	 * If shouldSkipDialog(true) returns true, the screen finishes without any setup. Otherwise
	 * settings are restored with uiReady false, the listeners are registered, uiReady is set, and
	 * a Timer polls refreshUploadStatus immediately and then every 500 ms.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		this.alreadyRunning = shouldSkipDialog(true);
		if (alreadyRunning) {
			finish();
			return;
		}

		resetPending();
		if (handler == null) {
			handler = new Handler();
		}
		uiReady = false;
		uploadFailed = false;
		updateScreenSize();

		// Autouploaderに対して、uploadCallbackをリッスンするように設定する
		AutoUploader.getInstance().addListener(uploadCallback);
		RemoteDeviceCache.addStatusListener(deviceCallback);
		uiReady = true;
		refreshTimer = new Timer();
		refreshTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				refreshUploadStatus();
			}
		}, 0, 500); // 0.5秒
	}
}
