/*
 * Base activity that sets up the app's shared singletons and keeps each screen's state in step
 * with the activity lifecycle. updateScreenSize initializes the caches, players and managers, and
 * it runs in both onCreate and onResume, so each init call it makes must cope with being repeated.
 * onResume starts the Telepathy library off the main thread, registers a broadcast receiver and a
 * system-settings observer, and marks the network, device and billing components active. onPause
 * undoes each registration and flag, records the finish time and broadcasts a widget update. A
 * static pending-action slot, shared by every instance in the process, lets subclasses queue one
 * deferred action that also suppresses dialogs.
 */
package com.ralverio.nasneaccess.common.ui;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.ralverio.nasneaccess.autoupload.AutoUploaderService;
import com.ralverio.nasneaccess.db.DbAccess;
import com.ralverio.nasneaccess.common.BillingServiceManager;
import com.ralverio.nasneaccess.common.DigitalContentCache;
import com.ralverio.nasneaccess.common.LocalMusicListPlayer;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.MusicListPlayer;
import com.ralverio.nasneaccess.common.NcbWebApiAccessor;
import com.ralverio.nasneaccess.common.NicknameManager;
import com.ralverio.nasneaccess.common.NotificationHelper;
import com.ralverio.nasneaccess.common.OperationTracker;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.common.StatusbarManager;
import com.ralverio.nasneaccess.common.image.ImageCache;
import com.ralverio.nasneaccess.common.image.ImageLoader;
import com.ralverio.nasneaccess.common.image.ThumbnailCache;
import com.ralverio.nasneaccess.preferences.SettingsStore;
import com.ralverio.nasneaccess.tv.NcbTvInformationDialog;
import com.ralverio.nasneaccess.widget.NcbWidgetProvider;
import com.ralverio.nasneaccess.widget.NcbWidgetService;
import com.draratro.dali.telepathyandroidclientlibrary.TelepathyManager;
import com.draratro.dali.telepathyandroidclientlibrary.TpServiceClient;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathySystem;

public class NcbBaseActivity extends NcbWindowRectActivity {
	
	private static final byte[] appKey =
		{ 0x00, 0x00, 0x00, 0x00 };
	
	
	private static final String LOG_TAG = "NcbBaseActivity";
	
	
	
	/**
	 * Pending-action codes. Only one is held at a time, and each setter below overwrites the last
	 * one; values 1 to 5 count as set and 0 as none.
	 */
	protected final static int PENDING_ACTION_NULL = 0;
	protected final static int PENDING_ACTION_URI = 1;
	protected final static int PENDING_ACTION_INIT = 2;
	protected final static int PENDING_ACTION_SETSRC = 3;
	protected final static int PENDING_ACTION_DBUPDATE_CONFIRM = 4;
	protected final static int PENDING_ACTION_DBUPDATE_ABORT = 5;
	/**
	 * These fields are static, so an action queued by one screen is still seen after another
	 * screen of this class takes over. resetPending is the only way back to PENDING_ACTION_NULL.
	 */
	protected static int pendingActionType = PENDING_ACTION_NULL;
	protected static Uri pendingUri = null;
	protected static int pendingIndex = 0;
	
	/**
	 * Held state of the back and menu keys, written by trackKeyState from onKeyDown and onKeyUp
	 * and read by isKeyPressed.
	 */
	private boolean menuKeyDown = false;
	private boolean backKeyDown = false;
	/**
	 * When true, updateScreenSize skips ImageCache.init and onResume skips starting Telepathy. It
	 * must be set before onCreate or onResume runs for the skip to apply.
	 */
	protected boolean skipInit = false;
	protected TpServiceClient telepathyClient = null;
	
	
	/**
	 * The Handler is built when the activity object is constructed, so onChange is delivered on
	 * that thread's looper. onResume registers this observer for all of Settings.System and its
	 * descendants, so a change to any system setting re-runs onSettingsChanged.
	 */
	private final ContentObserver settingsObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange (boolean selfChange) {
			Logger.logWarning(LOG_TAG, "ContentObserver onChange");
			onSettingsChanged();
		}
	};
	// DB更新状態の変化と画面ロック解除を受け取ります
    private BroadcastReceiver statusReceiver =  new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.draratro.dali.telepathyandroidclientlibrary.action.dbupdate_status_changed")
                    && intent.getIntExtra("com.draratro.dali.telepathyandroidclientlibrary.extra.dbupdate_status", 0) == 0) {
                // 処理なし
            }
            
            // Every received intent, whatever its action or extra, is passed on to
            // onBroadcastReceived.
            onBroadcastReceived(context,intent);
        }
    };
    
    
    /**
     * Initializes the app-wide singletons in a fixed order, starting with the database and the
     * message store. Because it runs again on every onResume, RemoteDeviceCache is initialized
     * only when no instance exists yet, and ImageCache is left alone while skipInit is true.
     */
    private void updateScreenSize() {
		DbAccess.initialize(getApplicationContext());
		MessageStore.initialize(getApplicationContext(),appKey);
		
		OperationTracker.init(getApplicationContext());
		
		if(!skipInit) {
			ImageCache.init(getApplicationContext());
		}
		
		ThumbnailCache.initialize(getApplicationContext());
		ImageLoader.init();
		
		if (RemoteDeviceCache.getInstance() == null) {
			RemoteDeviceCache.init(getApplicationContext());
		}
		
		NicknameManager.getInstance();
		ConnectionDialogController.init(getApplicationContext());
		RemoteSessionConnector.init();
		SingletonHolder.createInstance();
		
		LocalMusicListPlayer.initialize(getApplicationContext());
		MusicListPlayer.init(getApplicationContext());
		DigitalContentCache.init();
		// The name is fully qualified because the imported ThumbnailCache is the one in the image
		// package; this is the separate class in common.
		com.ralverio.nasneaccess.common.ThumbnailCache.getInstance();
		
		StatusbarManager.initialize(getApplicationContext());
    }
    
    protected static void setPendingUri(Uri uri){
    	pendingActionType = PENDING_ACTION_URI;
    	pendingUri = uri;
    }
    
    /**
     * Only marks the pending type as INIT; no singleton is created here.
     */
    protected static void initSingletons(){
    	pendingActionType = PENDING_ACTION_INIT;
    }
    
    protected static void setPendingIndex(int index){
    	pendingActionType = PENDING_ACTION_SETSRC;
    	pendingIndex = index;
    }
    
    /**
     * These two mark a DB-update confirm or abort as pending, and they leave the Uri and index
     * untouched.
     */
    protected static void setPendingTypeFour(){
    	pendingActionType = PENDING_ACTION_DBUPDATE_CONFIRM;
    }
    
    protected static void setPendingTypeFive(){
    	pendingActionType = PENDING_ACTION_DBUPDATE_ABORT;
    }
    
    /**
     * Clears all three static fields, so isPendingActionSet returns false until another setter is
     * called.
     */
    protected static void resetPending(){
    	pendingActionType = PENDING_ACTION_NULL;
    	pendingUri = null;
    	pendingIndex = 0;
    }
    
    /**
	 * 配置されているウィジェットの数を返します
	 */
	private int onPlaybackStopped() {
		// Counts the ids AppWidgetManager holds for NcbWidgetProvider. startWidgetService starts
		// its service only when this count is above 0.
		AppWidgetManager awm = AppWidgetManager.getInstance(getApplicationContext());
		
		int count = awm.getAppWidgetIds(new ComponentName(getApplicationContext(),
					NcbWidgetProvider.class)).length;
		return count;
	}

    /**
     * キーの押下状態を更新します
     * 
     * @param keyCode KeyCode
     * @param event KeyEvent
     */
	protected void trackKeyState(final int keyCode, final KeyEvent event) {
		// Only ACTION_DOWN and ACTION_UP change the state; other actions, and keys other than back
		// and menu, are ignored. A back press therefore reads as held from its down event until
		// its up event.
		switch (event.getAction()) {
			case KeyEvent.ACTION_DOWN:
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					backKeyDown = true;
					
				} else if (keyCode == KeyEvent.KEYCODE_MENU) {
					menuKeyDown = true;
				}
				break;
				
			case KeyEvent.ACTION_UP:
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					backKeyDown = false;
					
				} else if (keyCode == KeyEvent.KEYCODE_MENU) {
					menuKeyDown = false;
				}
				break;
				
			default:
				break;
		}
	}
	
	/**
	 * Hook for subclasses, called from statusReceiver for DB-update status and ACTION_USER_PRESENT
	 * broadcasts while the receiver is registered between onResume and onPause. It is empty here.
	 */
	protected void onBroadcastReceived(Context context, Intent intent){
		
	}
	
	/**
	 * ImageViewのイメージを解放します
	 * 
	 * @param v 見つかったview
	 */
	protected void clearViewImages(final View v) {
		// A null root, or a null child, is a no-op.
		if (v != null) {
			if (v instanceof ImageView) {
				((ImageView)v).setImageDrawable(null);
			} else if (v instanceof ImageButton) {
				((ImageButton)v).setImageDrawable(null);
			}

			// Resource id 0 removes the background, so every view in the tree loses its
			// background, not only the image views.
			v.setBackgroundResource(0);
			if (v instanceof ViewGroup) {
				final ViewGroup vg = (ViewGroup)v;
				// The walk is depth-first: each child's whole subtree is cleared before the next
				// sibling.
				for (int i = 0, count = vg.getChildCount(); i < count; i++) {
					clearViewImages(vg.getChildAt(i));
				}
			}
		}
	}
	
	/**
	 * Returns true when a dialog should not be shown now. With a pending action set, a dialog
	 * already showing is kept only if DialogManager allows it, which returns false; otherwise
	 * DialogManager.onStop is called and the result is true. With no pending action, isApp true
	 * and an ApplicationExecuteCount of 0 give true, while a count of 3 gives false.
	 */
	protected boolean shouldSkipDialog(boolean isApp){
		if(isPendingActionSet()){
			Dialog d = DialogManager.getInstance().getDialog(this);
			if(d!=null && d.isShowing()){
				if(DialogManager.getInstance().canShowDialog(this)) return false;
				DialogManager.getInstance().onStop(this);
			}
			return true;
		}
		if(isApp && SettingsStore.getInstance().getInt("ApplicationExecuteCount", 0)==0) return true;
		
		return false;
	}
	
	/**
	 * 渡されたキーコードに対応するキーが押下されているかどうかを返却します
	 * 
	 * @param keyCode KeyCode
	 * @return true:押下されている false:押下されていない
	 */
	protected boolean isKeyPressed(final int keyCode) {
		// Keys other than back and menu always report false.
		boolean isKeyDown = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			isKeyDown = backKeyDown;
			
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			isKeyDown = menuKeyDown;
		}
		
		return isKeyDown;
	}
	
	protected boolean isPendingActionSet(){
		// Any other value, including PENDING_ACTION_NULL, counts as not set.
		if(pendingActionType == PENDING_ACTION_URI ||
		   pendingActionType == PENDING_ACTION_INIT ||
		   pendingActionType == PENDING_ACTION_SETSRC ||
		   pendingActionType == PENDING_ACTION_DBUPDATE_CONFIRM ||
		   pendingActionType == PENDING_ACTION_DBUPDATE_ABORT)
		{
			return true;
		}
		
		return false;
	}
	
	protected void onSettingsChanged() {
		// applyOrientation runs on any system setting change, because settingsObserver watches the
		// whole Settings.System tree.
		applyOrientation();
	}
	
	protected void startAutoUploader() {
		// From Android O on, starting a service from here needs startForegroundService, and the
		// service must then call startForeground within the platform's time limit. This runs on
		// every onStart.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
			Intent intent = new Intent(getApplicationContext(), AutoUploaderService.class);
			startForegroundService(intent);
		}
		else {
			startService(new Intent(getApplicationContext(), AutoUploaderService.class));
		}
	}
	
	protected void startWidgetService() {
		// ウィジェットが配置されている場合のみWidgetServiceを起動する
		final int widgetCount = onPlaybackStopped();
		// For example, two placed widgets give 2 and the service starts, while 0 starts nothing.
		if (widgetCount > 0) {
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
				Intent intent = new Intent(getApplicationContext(), NcbWidgetService.class);
				startForegroundService(intent);
			}
			else {
				startService(new Intent(getApplicationContext(), NcbWidgetService.class));
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Logger.logWarning(LOG_TAG,"onConfigurationChanged newConfig.orientation = %d", newConfig.orientation);
		
		// Only the dialog that DialogManager tracks for this activity is told, and only while it
		// is showing. Each dialog type has its own handler method, and any other type gets
		// nothing.
		Dialog currentDialog = DialogManager.getInstance().getDialog(this);
		if(currentDialog!=null && currentDialog.isShowing()){
			if(currentDialog instanceof BaseDialog){
				((BaseDialog)currentDialog).onConfigChanged(newConfig);
			}else if(currentDialog instanceof FolderInfoDialog){
				((FolderInfoDialog)currentDialog).onConfigurationChanged(newConfig);
			}else if(currentDialog instanceof NasDeviceDialog){
				((NasDeviceDialog)currentDialog).onConfigurationChanged(newConfig);
			}else if(currentDialog instanceof GroupInformationDialog){
				((GroupInformationDialog)currentDialog).applyConfiguration(newConfig);
			}else if(currentDialog instanceof NcbTvInformationDialog){
				((NcbTvInformationDialog)currentDialog).onConfigurationChanged(newConfig);
			}
		}
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Logger.logWarning(LOG_TAG,"onCreate Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
		// Only on API 24 exactly is this activity's entry removed from DialogManager at creation.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
			Logger.logWarning(LOG_TAG,"NcbDialogManager clear");
			DialogManager.getInstance().removeTask(this);
		}
		
		// Billing is created before updateScreenSize runs and is deleted again in onDestroy.
		BillingServiceManager.createInstance(getApplicationContext());
		updateScreenSize();
		// telepathyClient must be assigned before this point. It is started and bound here, and
		// onDestroy unbinds it.
		telepathyClient.startService();
		telepathyClient.bindService();
	}

	@Override
	protected void onDestroy() {
		
		// Deletion matches the creation in onCreate. The telepathy client is then unbound, pairing
		// with bindService in onCreate, and the field is cleared.
		BillingServiceManager.deleteInstance();
		// テレパシーの管理をデストロイする
		telepathyClient.unbindService();
		telepathyClient = null;
		
		super.onDestroy();
	}
	
	/* (非 Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		trackKeyState(keyCode, event);
		
		return super.onKeyDown(keyCode, event);
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onKeyUp(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		trackKeyState(keyCode, event);
		
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	protected void onPause() {

		// Undoes the registrations made in onResume. One unregisterReceiver call drops both
		// filters registered for statusReceiver.
		unregisterReceiver(statusReceiver);
		getContentResolver().unregisterContentObserver(settingsObserver);
		DialogManager.getInstance().onPause(this);
		
		// Stores the last-finished time in milliseconds since the epoch, and it is rewritten on
		// every pause.
		SettingsStore.getInstance().putLong("ApplicationFinishedTime", System.currentTimeMillis());
		final Intent intent = new Intent("com.ralverio.nasneaccess.action.widget_update");
		sendBroadcast(intent);
		
		// These calls reverse the true values set in onResume, marking the components inactive
		// while this screen is not in front.
		NcbWebApiAccessor.setNasneAccessActive(false);
		RemoteDeviceCache.setActive(false);
		BillingServiceManager.getInstance().setReconnect(false);
		StatusbarManager.getInstance().onPause(this);
		
		super.onPause();
	}
	
	@Override
	protected void onResume() {

		DialogManager.getInstance().onResume(this);
		
		// Telepathy starts on a new thread so its start calls do not block onResume, and nothing
		// waits for that thread to finish.
		if(!skipInit) {
			// テレパシー起動処理を行う
			new Thread(new Runnable() {
				@Override
				public void run() {
					if(!TelepathyManager.getInstance().isStarted()) {
						NotificationHelper.getInstance().init(NcbBaseActivity.this);
						TelepathySystem.SystemConfig config = NotificationHelper.getInstance().getConfig();
						TelepathyManager.getInstance().setStateListener(config, false);
						try {
							TelepathyManager.getInstance().start();
						} catch (TelepathyException2 e) {
						} catch (IllegalStateException e) {
							// If start() throws IllegalStateException, the manager is started once
							// with the application context and start() is then retried. A
							// TelepathyException2 at any of these points is dropped.
							try {
								TelepathyManager.getInstance().start(getApplicationContext());
								TelepathyManager.getInstance().start();
							} catch (TelepathyException2 e2) {
							}
						}
					}
				}
			}).start();
		}
		
		// Runs again on every resume so the singletons are in place; see the guards inside it.
		updateScreenSize();
		
		// The same receiver is registered twice, once for each action, and the single
		// unregisterReceiver in onPause removes both.
		registerReceiver(statusReceiver,
				new IntentFilter("com.draratro.dali.telepathyandroidclientlibrary.action.dbupdate_status_changed"));
		registerReceiver(statusReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
		getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingsObserver);
		
		NcbWebApiAccessor.setNasneAccessActive(true);
		RemoteDeviceCache.setActive(true);
		BillingServiceManager.getInstance().setReconnect(true);
		BillingServiceManager.getInstance().wakeKeepAlive();
		
		ImageLoader.getInstance().setGeneration(1);
		
		StatusbarManager.getInstance().onResume(this);
		
		super.onResume();
	}
	
	/* (非 Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {

		// Unlike onPause, onResume and onStop, this override calls super first, so the
		// auto-uploader starts after the activity has started.
		super.onStart();

		// 自動アップロード起動処理を行う
		startAutoUploader();
	}
	
	@Override
	protected void onStop() {
		// Pairs with the StatusbarManager onResume and onPause calls, and runs before
		// super.onStop.
		StatusbarManager.getInstance().onStop();
		
		super.onStop();
	}
}
