/*
 * Shows an overlay dialog with details for either this handset (null deviceId) or one remote
 * device. onCreate inflates the layout, fills fixed labels through bindLocalDeviceView or
 * bindDeviceView, starts the loading animation and calls refreshInfo. refreshInfo runs
 * loadStorageInfo or loadDeviceInfo on a new thread; each gathers data off the UI thread, then
 * posts closures through handler to fill the views, and a final post hides the loading image.
 * onStart registers deviceListener for a remote id so that matching update and change events rerun
 * refreshInfo, and dismiss unregisters it. path is written by loadDeviceInfo and read later by the
 * arrow click.
 */
package com.ralverio.nasneaccess.common.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.ActionDispatcher;
import com.ralverio.nasneaccess.common.CompatUtils;
import com.ralverio.nasneaccess.common.ConnectionIcons;
import com.ralverio.nasneaccess.common.ErrorCodeException;
import com.ralverio.nasneaccess.common.FileSystemUtil;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.NcbWebApiAccessor;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.content.ContentQuery;
import com.ralverio.nasneaccess.content.MediaRepository;
import com.draratro.dali.telepathyandroidclientlibrary.TelepathyUriProvider;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;
import com.draratro.dali.telepathyandroidclientlibrary.settings.NasneDevice;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice;

/**
 * The back key and outside taps close this dialog through DialogManager, not through the default
 * cancel path.
 */
public class NasDeviceDialog extends Dialog {
	private Context context = null;
	/**
	 * Null selects the local storage view; otherwise this id keys every RemoteDeviceCache lookup
	 * and filters listener events.
	 */
	private String deviceId = null;
	/**
	 * Created in onCreate on the thread that builds the dialog; worker threads post all view
	 * changes through it, so refreshInfo must not run before it exists.
	 */
	private Handler handler = null;
	/**
	 * IP address stored by loadDeviceInfo on a worker thread; null until then, and the arrow opens
	 * it only when it is non-empty and the status code is 1.
	 */
	private String path = null;
	/**
	 * When false the arrow stays disabled, because bindDeviceView disables it and loadDeviceInfo
	 * re-enables it only when this is true.
	 */
	private boolean buttonEnabled = true;
	
	private RemoteDeviceCache.DeviceStatusListener deviceListener = new RemoteDeviceCache.DeviceStatusListener(){
		@Override
		public void onDisconnected()
		{
			
		}

		@Override
		public void onDeviceUpdated(String deviceId) {
			// compareTo is zero only for equal strings, so events for other devices or with a null
			// id are ignored; each match starts a new background refresh.
			if (NasDeviceDialog.this.deviceId == null || deviceId == null || NasDeviceDialog.this.deviceId.compareTo(deviceId) != 0
					)
				return;
			refreshInfo();
		}
		@Override
		public void onDeviceChanged(String deviceId) {
			if (NasDeviceDialog.this.deviceId == null || deviceId == null || NasDeviceDialog.this.deviceId.compareTo(deviceId) != 0)
				return;
			refreshInfo();
		}
		@Override
		public void onDeviceAdded(String deviceId) {
			
		}
		@Override
		public void onDeviceLost(String deviceId) {
			
		}
	};
	
	/**
	 * Only stores the arguments; views and the handler are set up later in onCreate.
	 */
	public NasDeviceDialog(Context context, String deviceId, boolean buttonEnabled) {
		super(context, R.style.OverlayTheme);
		this.context = context;
		this.deviceId = deviceId;
		this.buttonEnabled  = buttonEnabled;
	}

	private void bindLocalDeviceView() {
		((ImageView)findViewById(R.id.nasdevice_item_image)).setImageResource(R.drawable.nasdevice);
		// The handset's model string is used as the displayed name.
		String deviceName = Build.MODEL;
		((TextView)findViewById(R.id.nasdevice_item_name)).setText(deviceName);
		((ImageView)findViewById(R.id.nasdevice_item_arrow)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.nasdevice_summary_info)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.storage_title1)).setText(R.string.internal_storage);
		((TextView)findViewById(R.id.storage_title1)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.device_adddeviceicon_internalstorage,0,0,0);
		((LinearLayout)findViewById(R.id.storage_layout1)).setVisibility(View.GONE);				
		((TextView)findViewById(R.id.storage_title2)).setText(R.string.dialog_sdcard_title);
		((TextView)findViewById(R.id.storage_title2)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.device_adddeviceicon_storedata,0,0,0);
		((LinearLayout)findViewById(R.id.storage_layout2)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.storage_title3)).setText(R.string.dialog_export_title);
		((TextView)findViewById(R.id.storage_title3)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.device_adddeviceicon_storedata,0,0,0);
		((LinearLayout)findViewById(R.id.storage_layout3)).setVisibility(View.GONE);
	}
	
	/**
	 * Acts only with tablet resources; phones keep the theme's size. Width comes from the short
	 * window side and height from the long side, so the box keeps portrait proportions in both
	 * orientations; e.g. in a 1600x1000 landscape window with a width percent of 60, width is
	 * 1000*60/100 = 600.
	 */
	private void applyDialogSize(Context context) {
		if( context.getResources().getBoolean( R.bool.is_tablet ) ){
			getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
			
			View contentsView = findViewById( R.id.nasdevice_dialog_contents );
			// Returns quietly if the layout has no contents view.
			if(contentsView == null) return;
			if(UiUtility.getWindowWidth() < UiUtility.getWindowHeight()) {
				contentsView.getLayoutParams().width = UiUtility.getWindowWidth() * context.getResources().getInteger(R.integer.dialog_tablet_portrait_width_percent) / 100;
				contentsView.getLayoutParams().height = UiUtility.getWindowHeight() * context.getResources().getInteger(R.integer.dialog_tablet_portrait_height_percent) / 100;
			} else {
				contentsView.getLayoutParams().width = UiUtility.getWindowHeight() * context.getResources().getInteger(R.integer.dialog_tablet_portrait_width_percent) / 100;
				contentsView.getLayoutParams().height = UiUtility.getWindowWidth() * context.getResources().getInteger(R.integer.dialog_tablet_portrait_height_percent) / 100;
				
				// タイトル領域を含め画面の高さをオーバーするとクローズボタンが画面外に出てしまうので、縦幅は適宜調整
				int titleHeight = (int)Math.ceil(25f * context.getResources().getDisplayMetrics().density);
				// If the long-side height would pass the window height minus the title, the
				// landscape height percent of the window height is used instead.
				if(contentsView.getLayoutParams().height > (UiUtility.getWindowHeight() - titleHeight) ) {
					contentsView.getLayoutParams().height = UiUtility.getWindowHeight() * context.getResources().getInteger(R.integer.dialog_tablet_landscape_height_percent) / 100;
				}
			}
		}
	}
	
	/**
	 * DialogManager.onStop is called before the icon dialog is built and again when its OK button
	 * dismisses it; tryShow then hands the dialog to DialogManager.
	 */
	private void showErrorDialog(String message) {
		DialogManager.getInstance().onStop(context);
		BaseDialog dialog = DialogFactory.createIconDialog(context, 1, message,
				new DialogFactory.ButtonInfo(R.string.ok, 0, false, new BaseDialog.DismissListener() {
					@Override
					public void onDismiss(BaseDialog dialog) {
						DialogManager.getInstance().onStop(context);
					}
				}));
		DialogManager.getInstance().tryShow(dialog, context);
	}
	
	private void bindDeviceView() {
		// The arrow click below acts only when UiUtility.shouldRefresh returns true; the deadline
		// it checks is reset here as the view is bound.
		UiUtility.resetRefreshDeadline();
		((ImageView)findViewById(R.id.nasdevice_item_image)).setImageResource(R.drawable.contents_selecticon_corporategroup);
		ImageView arrow = ((ImageView)findViewById(R.id.nasdevice_item_arrow));
		// Disabled until loadDeviceInfo has stored path and buttonEnabled is true.
		arrow.setEnabled(false);
		arrow.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(UiUtility.shouldRefresh()) {
					// Status code 1 with a non-empty path opens the path as an HTTP URL, 0 shows
					// the error dialog, and any other code resolves a home Uri on a new thread.
					int errorCode = RemoteDeviceCache.getInstance().getStatusCode(deviceId);
					if(errorCode == 1 && path != null && !path.isEmpty()) {
						SoundEffectManager.getInstance().play(0);
						ActionDispatcher.getInstance().openHttpUrl(context, path);
					} else if(errorCode == 0) {
						showErrorDialog(RemoteDeviceCache.getInstance().getDeviceName(deviceId)+context.getString(R.string.NC_error));
					} else {
						SoundEffectManager.getInstance().play(0);
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									final android.net.Uri result = TelepathyUriProvider.getInstance().getHomeUri(deviceId);
									ActionDispatcher.getInstance().openUri(context, result);
								} catch (TelepathyException2 e) {
									// The error dialog is posted back through handler because
									// dialogs must be shown on the UI thread.
									handler.post(new Runnable() {
										@Override
										public void run() {
											showErrorDialog(RemoteDeviceCache.getInstance().getDeviceName(deviceId)+context.getString(R.string.NC_error));
										}
									});
								}
							}
						}).start();
					}
				}
			}
		});
		TextView tvTitle1 = ((TextView)findViewById(R.id.storage_title1));
		tvTitle1.setText(R.string.dialog_hdd_title);
		tvTitle1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.device_adddeviceicon_internalstorage,0,0,0);
		TextView tvTitle2 = ((TextView)findViewById(R.id.storage_title2));
		tvTitle2.setText(R.string.dialog_temp_title);
		tvTitle2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.device_adddeviceicon_tempstorage,0,0,0);
		((LinearLayout)findViewById(R.id.storage_layout1)).setVisibility(View.GONE);
		((LinearLayout)findViewById(R.id.storage_layout2)).setVisibility(View.GONE);
		((LinearLayout)findViewById(R.id.storage_layout3)).setVisibility(View.GONE);
	}
	
	/**
	 * Byte counts for one volume; used is total minus free, e.g. total 64 GB and free 16 GB give
	 * used 48 GB. available decides whether the matching row is shown.
	 */
	private class StorageUsage{
		public boolean available = false;
		public long total = 0;
		public long free = 0;
		public long used = 0;
		public StorageUsage(boolean a, long t, long f) {
			available = a;
			total = t;
			free = f;
			used = t-f;
		}
	}
	/**
	 * Each call starts a separate thread; results reach the views only through handler posts,
	 * which run in the order they were posted.
	 */
	private void refreshInfo() {
		new Thread( new Runnable() {
			@Override
			public void run() {
				if (deviceId == null) {
					loadStorageInfo();
				} else {
					loadDeviceInfo();
				}
				// Hide the loading animation once the info has been loaded
				handler.post(new Runnable() {
					@Override
					public void run() {
						final ImageView ivImage = (ImageView) findViewById(R.id.imageView_dialog);
						if( ivImage != null ) {
							ivImage.setVisibility(View.GONE);
						}
					}
				});
			}
		} ).start();
	}
	
	private void loadStorageInfo() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());
		// Bytes are block size times block count for total and block size times available blocks
		// for free; e.g. 4096-byte blocks and 1,000,000 blocks give 4,096,000,000.
		final long pt1 = CompatUtils.getBlockSize(stat) * CompatUtils.getBlockCount(stat);
		final long pf1 = CompatUtils.getBlockSize(stat) * CompatUtils.getAvailableBlocks(stat);
		long pt2 = 0;
		long pf2 = 0;
		// External storage is measured only when mounted read-write or read-only; otherwise pt2
		// stays 0 and su2 counts as unavailable.
		if(Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED) ||
				Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
			pt2 = CompatUtils.getBlockSize(stat) * CompatUtils.getBlockCount(stat);
			pf2 = CompatUtils.getBlockSize(stat) * CompatUtils.getAvailableBlocks(stat);
		}
		
		long pt3 = 0;
		long pf3 = 0;
		// A null path leaves the third volume at 0, so its row is hidden.
		final String cachePath = FileSystemUtil.findExternalStoragePath(context);
		if (cachePath != null) {
			stat = new StatFs(cachePath);
			pt3 = CompatUtils.getBlockSize(stat) * CompatUtils.getBlockCount(stat);
			pf3 = CompatUtils.getBlockSize(stat) * CompatUtils.getAvailableBlocks(stat);
		}
		
		// Internal storage is always marked available; the other two count as available only with
		// a positive total.
		final StorageUsage su1 = new StorageUsage(true, pt1, pf1);
		final StorageUsage su2 = new StorageUsage(pt2 > 0, pt2, pf2);
		final StorageUsage su3 = new StorageUsage(pt3 > 0, pt3, pf3);
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				((LinearLayout)findViewById(R.id.storage_layout1)).setVisibility(View.VISIBLE);
				ProgressBar progress = (ProgressBar)findViewById(R.id.storage_progress1);
				// Used percent is truncated toward zero: 48 GB used of 64 GB gives 75, and the
				// free text shows 100 - 75 = 25, so the two always sum to 100. A zero total forces
				// 0 instead of a divide-by-zero result.
				int progressValue1 = (int) ((float) su1.used / su1.total * 100);
				if (su1.total == 0)
					progressValue1 = 0;
				progress.setProgress(progressValue1);
				TextView textView = (TextView)findViewById(R.id.storage_used1);
				// Each line is the percent, its label, and the formatted byte size in parentheses.
				textView.setText(String.valueOf(progressValue1) + getContext().getString(R.string.use_percent) + getContext().getString(R.string.left_parenthesis) + UiUtility.formatFileSize(getContext(), su1.used) + getContext().getString(R.string.right_parenthesis));
				textView = (TextView)findViewById(R.id.storage_free1);
				textView.setText(String.valueOf(100 - progressValue1) + getContext().getString(R.string.free_percent) + getContext().getString(R.string.left_parenthesis) + UiUtility.formatFileSize(getContext(), su1.free) + getContext().getString(R.string.right_parenthesis));
				
				LinearLayout layout = (LinearLayout)findViewById(R.id.storage_layout2);
				if (su2.available) {
					layout.setVisibility(View.VISIBLE);
					progress = (ProgressBar)findViewById(R.id.storage_progress2);
					int progressValue2 = (int) ((float) su2.used / su2.total * 100);
					if (su2.total == 0)
						progressValue2 = 0;
					progress.setProgress(progressValue2);
					textView = (TextView)findViewById(R.id.storage_used2);
					textView.setText(String.valueOf(progressValue2) + getContext().getString(R.string.use_percent) + getContext().getString(R.string.left_parenthesis) + UiUtility.formatFileSize(getContext(), su2.used) + getContext().getString(R.string.right_parenthesis));
					textView = (TextView)findViewById(R.id.storage_free2);
					textView.setText(String.valueOf(100 - progressValue2) + getContext().getString(R.string.free_percent) + getContext().getString(R.string.left_parenthesis) + UiUtility.formatFileSize(getContext(), su2.free) + getContext().getString(R.string.right_parenthesis));
				} else {
					layout.setVisibility(View.GONE);
				}
				
				layout = (LinearLayout)findViewById(R.id.storage_layout3);
				if (su3.available) {
					layout.setVisibility(View.VISIBLE);
					progress = (ProgressBar)findViewById(R.id.storage_progress3);
					int progressValue3 = (int) ((float) su3.used / su3.total * 100);
					if (su3.total == 0)
						progressValue3 = 0;
					progress.setProgress(progressValue3);
					textView = (TextView)findViewById(R.id.storage_used3);
					textView.setText(String.valueOf(progressValue3) + getContext().getString(R.string.use_percent) + getContext().getString(R.string.left_parenthesis) + UiUtility.formatFileSize(getContext(), su3.used) + getContext().getString(R.string.right_parenthesis));
					textView = (TextView)findViewById(R.id.storage_free3);
					textView.setText(String.valueOf(100 - progressValue3) + getContext().getString(R.string.free_percent) + getContext().getString(R.string.left_parenthesis) + UiUtility.formatFileSize(getContext(), su3.free) + getContext().getString(R.string.right_parenthesis));
				} else {
					layout.setVisibility(View.GONE);
				}
			}
		});
		
	}
	
	private void loadDeviceInfo() {
		// A missing cache entry hides the storage rows, shows a failure message in the summary and
		// ends the load.
		RemoteDevice device = RemoteDeviceCache.getInstance().getDeviceObject(deviceId);
		if (device == null) {
			final String text = getContext().getString(R.string.failed_to_load_connected_device);
			handler.post(new Runnable() {
				@Override
				public void run() {
					((LinearLayout)findViewById(R.id.storage_layout1)).setVisibility(View.GONE);;
					((LinearLayout)findViewById(R.id.storage_layout2)).setVisibility(View.GONE);
					((TextView)findViewById(R.id.nasdevice_summary_info)).setText(text);
				}
			});
			return;
		}
		
		long xt1 = 0, xf1 = 0, xt2 = 0, xf2 = 0;
		boolean valid2 = false;
		
		// Bind preset info
		String modelName = device.getModelName();
		String deviceFolderName = "";
		// A TelepathyException2 is logged and leaves the folder name as an empty string.
		try { deviceFolderName = ((NasneDevice) device).getDeviceFolder(); } catch (TelepathyException2 e) { Logger.logException(e); }
		String macAddress = device.getMacAddress();
		final String ipAddress = device.getIpAddressOrNull();
		// Stored from this worker thread; the arrow click reads it later on the UI thread.
		path = ipAddress;
		if(buttonEnabled) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					((ImageView)findViewById(R.id.nasdevice_item_arrow)).setEnabled(buttonEnabled);
				}
			});
		}
		
		// Read storage capacity
		RemoteDevice.DeviceSession deviceInfo = RemoteDeviceCache.getInstance().getDeviceInfo(device.getDeviceKey(), true);
		if (deviceInfo != null) {
			xt1 = deviceInfo.read(NasneDevice.StorageLocation.INTERNAL);
			xf1 = deviceInfo.write(NasneDevice.StorageLocation.INTERNAL);
			valid2 = deviceInfo.isReady();
			if (valid2) {
				xt2 = deviceInfo.read(NasneDevice.StorageLocation.EXTERNAL);
				xf2 = deviceInfo.write(NasneDevice.StorageLocation.EXTERNAL);
			}
		}
		// Bind thumbnail image
		Bitmap bitmap = null;
		try {
			// On failure the bitmap stays null, and setImageBitmap(null) below clears the image.
			bitmap = device.loadThumbnail(NasneDevice.ThumbnailFormat.SMALL_PNG);
		} catch (TelepathyException2 e) {
			Logger.logException(e);
		}
		final String deviceName = device.getFriendlyName();
		final Bitmap thumbnail = bitmap;
		handler.post(new Runnable() {
			@Override
			public void run() {
				((ImageView)findViewById(R.id.nasdevice_item_image)).setImageBitmap(thumbnail);
				((TextView)findViewById(R.id.nasdevice_item_name)).setText(deviceName);
			}
		});
		
		final StorageUsage su1 = new StorageUsage(true, xt1, xf1);
		final StorageUsage su2 = new StorageUsage(valid2, xt2, xf2);
		
		// Bind the number of contents info
		ContentQuery query = new ContentQuery();
		query.addColumn(ContentQuery.COLUMN_NDTY_SYNC_ID);
		query.addStringCondition(ContentQuery.COLUMN_TP_DEVICE_ID, deviceId, false);
		query.addStringCondition(ContentQuery.COLUMN_PATH, "/", true);
		query.setAggregateType(1);
		query.setLimit(1);
		int count = (int) MediaRepository.getInstance().queryFirstLong(query);
		// Each summary line is a label followed by its value; a null value leaves just the label,
		// and a null or empty IP shows the unknown string.
		String deviceSummary = getContext().getString(R.string.device_model);	
		if (modelName != null) {
			deviceSummary += modelName;
		}

		String npbSlotId = getContext().getString(R.string.deviceFolder);
		if (deviceFolderName != null) {
			npbSlotId += deviceFolderName;
		}
		String macAddressSummary = getContext().getString(R.string.npb_MAC_Address);
		if (macAddress != null) {
			macAddressSummary += macAddress;
		}
		String ipAddressSummary = getContext().getString(R.string.ip_address);
		if (ipAddress != null && !ipAddress.isEmpty()) {
			ipAddressSummary += ipAddress;
		} else {
			ipAddressSummary += getContext().getString(R.string.unknown);
		}
		String countText = String.valueOf(count);
		if (count < 0) {
			countText = getContext().getString(R.string.count_error);
		}
		String countSummary = getContext().getString(R.string.number_hit_connected_device) + countText;
		
		int remDays = -1;
		boolean hasLimit = false;
		String statusText = getContext().getString(R.string.status);
		int errorCode = 0;
		
		// Without hasNexTVRA the status reads not-ready and no error code is fetched. Otherwise a
		// capacity value at or above the limit leaves the status blank and requests the box list,
		// keeping any ErrorCodeException code.
		final boolean ready2 = device.getStats().hasNexTVRA();
		if (ready2) {
			long fa4g = RemoteDeviceCache.getInstance().getStorageCapacity(device.getDeviceKey(), true);
			if( fa4g >= 4294967295L ) { //(1 << 32) - 1
				statusText += "";
				NcbWebApiAccessor getBoxListApi = new NcbWebApiAccessor(device);
				try {
					getBoxListApi.requestBoxStatusList();
				} catch (ErrorCodeException e) {
					errorCode = e.getErrorCode();
				}
			} else {
				hasLimit = true;
				// fa4g*1000 is turned into whole days rounded up; positive days fill remain_info,
				// zero shows normal, and negative leaves the status blank and requests the box
				// list.
				remDays = UiUtility.toDaysCeil(fa4g*1000L);
				if (remDays > 0) {
					statusText += String.format(getContext().getString(R.string.remain_info),remDays);
				} else if (remDays < 0) {
					statusText += "";
					NcbWebApiAccessor getBoxListApi = new NcbWebApiAccessor(device);
					try {
						getBoxListApi.requestBoxStatusList();
					} catch (ErrorCodeException e) {
						errorCode = e.getErrorCode();
					}
				} else {
					statusText += getContext().getString(R.string.normal);
				}
			}
		} else {
			statusText += getContext().getString(R.string.status_notready);
		}
		
		final String deviceStatus = deviceSummary + "\n"
						+ npbSlotId + "\n"
						+ macAddressSummary + "\n"
						+ ipAddressSummary + "\n"
						+ countSummary + "\n"
						+ statusText;
		// Final copies let the posted closure read these values.
		final int errCode = errorCode;
		final boolean needlimit = hasLimit;
		final int days = remDays;
		
		// load defaults to 100 and timer to 0; both are replaced only for a connection type other
		// than 0, and a TelepathyException2 resets timer to 0 but keeps whatever load already
		// holds.
		int load = 100;
		int timer = 0;
		try {
			if (ConnectionIcons.getConnectionType(device) != 0) {
				load = ConnectionIcons.getCapacityPercent(device, ConnectionIcons.isConnected(device), deviceInfo);
				timer = RemoteDeviceCache.getInstance().getTimerCount(device.getDeviceKey());
			}
		} catch (TelepathyException2 e) {
			Logger.logException(e);
			timer = 0;
		}
		
		// Status code read on the worker thread, before posting.
		final int statusCode = RemoteDeviceCache.getInstance().getStatusCode(deviceId);
		final int ld = load;
		final int ti = timer;
		final boolean hasItems = ConnectionIcons.hasItems(device);
		handler.post(new Runnable() {
			@Override
			public void run() {
				((LinearLayout)findViewById(R.id.storage_layout1)).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.nasdevice_summary_info)).setText(deviceStatus);
				ProgressBar progress = (ProgressBar)findViewById(R.id.storage_progress1);
				int progressValue1 = (int) ((float) su1.used / su1.total * 100);
				progress.setProgress(progressValue1);
				TextView textView = (TextView)findViewById(R.id.storage_used1);
				textView.setText(String.valueOf(progressValue1) + getContext().getString(R.string.use_percent) + getContext().getString(R.string.left_parenthesis) + UiUtility.formatFileSize(getContext(), su1.used) + getContext().getString(R.string.right_parenthesis));
				textView = (TextView)findViewById(R.id.storage_free1);
				textView.setText(String.valueOf(100 - progressValue1) + getContext().getString(R.string.free_percent) + getContext().getString(R.string.left_parenthesis) + UiUtility.formatFileSize(getContext(), su1.free) + getContext().getString(R.string.right_parenthesis));
				// The free text turns to the warning color when the status code is non-zero and
				// getLoadLevel of the free percent is non-zero. The color is set in both branches
				// because the view keeps it between refreshes.
				if (statusCode != 0 && ConnectionIcons.getLoadLevel(100 - progressValue1) != 0) {
					textView.setTextColor(CompatUtils.getColor(getContext(), R.color.natura_warning));
				} else {
					textView.setTextColor(CompatUtils.getColor(getContext(), R.color.natura_normal));
				}
				
				LinearLayout layout = (LinearLayout)findViewById(R.id.storage_layout2);  //tempstrage
				if (su2.available) {
					layout.setVisibility(View.VISIBLE);
					progress = (ProgressBar)findViewById(R.id.storage_progress2);
					int progressValue2 = (int) ((float) su2.used / su2.total * 100);
					progress.setProgress(progressValue2);
					textView = (TextView)findViewById(R.id.storage_used2);
					textView.setText(String.valueOf(progressValue2) + getContext().getString(R.string.use_percent) + getContext().getString(R.string.left_parenthesis) + UiUtility.formatFileSize(getContext(), su2.used) + getContext().getString(R.string.right_parenthesis));
					textView = (TextView)findViewById(R.id.storage_free2);
					textView.setText(String.valueOf(100 - progressValue2) + getContext().getString(R.string.free_percent) + getContext().getString(R.string.left_parenthesis) + UiUtility.formatFileSize(getContext(), su2.free) + getContext().getString(R.string.right_parenthesis));
					if (statusCode != 0 && ConnectionIcons.getLoadLevel(100 - progressValue2) != 0) {
						textView.setTextColor(CompatUtils.getColor(getContext(), R.color.natura_warning));
					} else {
						textView.setTextColor(CompatUtils.getColor(getContext(), R.color.natura_normal));
					}
					
				} else {
					layout.setVisibility(View.GONE);
				}
				
				//エラー表示判定
				textView = (TextView)findViewById(R.id.error_text);
				// Records whether the error area was shown, for the conect_layout rule further
				// down.
				int errScene = 0;
				if (ready2) {
					// Codes 302, 304 and 309 show the rebuilding message, 303 shows USB detecting,
					// and any other code falls through to the remaining-days rules.
					switch (errCode) {
					case 302:
					case 304:
					case 309:
						textView.setText(R.string.nasdevice_item_rebuilding);
						findViewById(R.id.error_layout).setVisibility(View.VISIBLE);
						errScene = 1;
						break;
					case 303:
						textView.setText(R.string.nasdevice_item_usbdetecting);
						findViewById(R.id.error_layout).setVisibility(View.VISIBLE);
						errScene = 1;
						break;
					default:
						//残り日数表示
						if (needlimit) {
							// Zero days shows the limit message, 1 to 10 the warning with the
							// count (7 days gives the warning formatted with 7), negative days the
							// exceeded message, and more than 10 hides the area.
							if (days == 0) {
								textView.setText(R.string.status_limit);
								findViewById(R.id.error_layout).setVisibility(View.VISIBLE);
								errScene = 1;
							} else {
								if (days > 0 && days <= 10) {
									String warning = getContext().getString(R.string.status_limitWarning);
									textView.setText(String.format(warning,days));
									findViewById(R.id.error_layout).setVisibility(View.VISIBLE);
									errScene = 1;
								} else {
									if (days < 0) {
										textView.setText(R.string.status_limitExceeded);
										findViewById(R.id.error_layout).setVisibility(View.VISIBLE);
										errScene = 1;
									} else {
										findViewById(R.id.error_layout).setVisibility(View.GONE);
									}
								}
							}
						} else {
							// Without a limit, a non-zero status code shows the device-not-ready
							// message.
							if (statusCode != 0) {
								textView.setText(R.string.nasdevice_item_devicenotready);
								findViewById(R.id.error_layout).setVisibility(View.VISIBLE);
								errScene = 1;
							}
						}
						break;
					}
				} else {
					// The status code is read again at post time here; 0 hides the area and any
					// other value shows initializing. errScene stays 0, but ready2 being false
					// already keeps conect_layout visible.
					final int errCodeHashCode = RemoteDeviceCache.getInstance().getStatusCode(deviceId);
					if (errCodeHashCode == 0) {
						findViewById(R.id.error_layout).setVisibility(View.GONE);
					} else {
						textView.setText(getContext().getString(R.string.nasdevice_item_initializing));
						findViewById(R.id.error_layout).setVisibility(View.VISIBLE);
					}
				}
				
				final int errCodeHashCode2 = RemoteDeviceCache.getInstance().getStatusCode(deviceId);
				// A status code of 4 shows the second error area.
				if (errCodeHashCode2 == 4) {
					findViewById(R.id.error_layout2).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.error_layout2).setVisibility(View.GONE);
				}
				
				//レベル表示
				final int conectLv = ConnectionIcons.getLoadLevel(ld);
				// Load level 0 hides the load row, level 3 shows the maximum message, and any
				// other level shows the message formatted with the load percent ld.
				if (conectLv == 0) {
					findViewById(R.id.load_layout).setVisibility(View.GONE);
				} else {
					textView = (TextView)findViewById(R.id.load_text);
					textView.setTextColor(CompatUtils.getColor(context, R.color.natura_warning));
					if (conectLv == 3) {
						textView.setText(R.string.load_warning_max);
					} else {
						textView.setText(String.format(context.getResources().getString(R.string.load_warning), ld));
					}
					findViewById(R.id.load_layout).setVisibility(View.VISIBLE);
				}
				// Timer grade follows the same rule; for other grades the message shows 3000 minus
				// the timer count, e.g. 2800 gives 200.
				final int timerLv = ConnectionIcons.getGrade(ti);
				if (timerLv == 0) {
					findViewById(R.id.timer_layout).setVisibility(View.GONE);
				} else {
					textView = (TextView)findViewById(R.id.timer_text);
					textView.setTextColor(CompatUtils.getColor(context, R.color.natura_warning));
					if (timerLv == 3) {
						textView.setText(R.string.timer_warning_max);
					} else {
						textView.setText(String.format(context.getResources().getString(R.string.timer_warning_remaining), 3000 - ti));
					}
					findViewById(R.id.timer_layout).setVisibility(View.VISIBLE);
				}
				// conect_layout is hidden only when both levels are 0, the device is ready and no
				// error was shown.
				if (conectLv == 0 && timerLv == 0 && ready2 && errScene == 0) {
					findViewById(R.id.conect_layout).setVisibility(View.GONE);
				} else {
					findViewById(R.id.conect_layout).setVisibility(View.VISIBLE);
				}
				
				//イベント表示
				if (hasItems) {
					findViewById(R.id.event_layout).setVisibility(View.GONE);
				} else {
					switch (errCode) {
					case 302:
					case 304:
					case 309:
						findViewById(R.id.event_layout).setVisibility(View.GONE);
						break;
					default:
						findViewById(R.id.event_layout).setVisibility(View.VISIBLE);
						break;
					}
				}
			}
		});
		
	}

	
	
	@Override
	public void dismiss() {
		// The listener is only registered in onStart for a non-null id, so removal follows the
		// same check.
		if (deviceId != null) {
			RemoteDeviceCache.removeStatusListener(deviceListener);
		}
		super.dismiss();
	}
	
	@Override
	public boolean dispatchKeyEvent( KeyEvent event ) {
		boolean ret = true;
		
		// A back key down plays sound 11, calls DialogManager.onStop and consumes the event
		// instead of passing it on; the search key is consumed for every action with no effect.
		if( event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK ) {
			SoundEffectManager.getInstance().play( 11 );
			DialogManager.getInstance().onStop( context );
			
		} else if( event.getKeyCode() == KeyEvent.KEYCODE_SEARCH ) {
			
		} else {
			ret = super.dispatchKeyEvent( event );
		}
		
		return ret;
	}
	
	@Override
	public boolean dispatchTouchEvent( MotionEvent ev ) {
		boolean ret = false;
		int action = ev.getAction();
		
		// A down touch outside the decor view's hit rectangle plays sound 11 and calls
		// DialogManager.onStop; every event is still passed to super.
		if( action == MotionEvent.ACTION_DOWN ) {
	// タッチイベント座標を取得
			final float dtp0x = ev.getX();
			final float dtp0y = ev.getY();
			
	// ウィンドウのRECTを取得
			final Rect windowRect = new Rect();
			getWindow().getDecorView().getHitRect( windowRect );
			
			if( !windowRect.contains( (int)dtp0x, (int)dtp0y ) ) {
				SoundEffectManager.getInstance().play( 11 );
				DialogManager.getInstance().onStop( context );
			}
		}
		
		ret = super.dispatchTouchEvent( ev );
		
		return ret;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.nasdevice_item);
		// Outside taps are handled in dispatchTouchEvent rather than by the default cancel.
		this.setCanceledOnTouchOutside(false);
		applyDialogSize(getContext());
		
		RemoteDeviceCache.getInstance().searchDevices();
		
		final ImageView animationView = (ImageView)findViewById(R.id.imageView_dialog);
		if (animationView != null)
			animationView.post(new Runnable() {
				@Override
				public void run() {
					((AnimationDrawable)animationView.getDrawable()).stop();
					((AnimationDrawable)animationView.getDrawable()).start();
				}
			});

		// Created before refreshInfo, whose worker thread posts through it.
		this.handler = new Handler();
		if (this.deviceId == null){
			bindLocalDeviceView();
		} else {
			bindDeviceView();
		}
		refreshInfo();
	}
	
	/**
	 * Recomputes the size, since portrait and landscape use different formulas in applyDialogSize.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		applyDialogSize(getContext());
	}
	@Override
	protected void onStart() {
		super.onStart();
		applyDialogSize(context);
		// Paired with the removal in dismiss.
		if (this.deviceId != null) RemoteDeviceCache.addStatusListener(deviceListener);
		
		// Volume keys adjust the music stream while this dialog has focus.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
	}
	
}
