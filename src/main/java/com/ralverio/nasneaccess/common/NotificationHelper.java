/*
 * Builds the notification for a foreground service from a TelepathySystem.SystemConfig that init()
 * takes from StatusbarManager. init() must run before buildNotification(), since config is null
 * until then. When config.subtitle is set, tapping the notification opens the component named by
 * subtitle and message, passing extra as BOOT_MODE. Otherwise the notification has no tap action.
 */
package com.ralverio.nasneaccess.common;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathySystem;

public class NotificationHelper
{
	private static NotificationHelper instance = null;

	private TelepathySystem.SystemConfig config = null;

	private NotificationHelper()
	{
	}

	public static synchronized NotificationHelper getInstance()
	{
		if (instance == null)
		{
			instance = new NotificationHelper();
		}
		return instance;
	}

	// 通知タップ時のIntent作成
	private PendingIntent createContentIntent(Context context)
	{
		PendingIntent contentIntent = null;

		if (config.subtitle != null)
		{
			String packageName = config.subtitle;
			String className = config.message;
			String state = config.extra;

			ComponentName component = new ComponentName(packageName, className);

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.putExtra("BOOT_MODE", state);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			intent.setComponent(component);

			// Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one pending intent
			// and replace its extras.
			contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		return contentIntent;
	}

	// 通知の構築
	public Notification buildNotification(Context context)
	{
		return com.draratro.dali.codec.NotificationHelper.buildNotificationNoBitmap(context,
				createContentIntent(context),
				config.iconResId,
				null,
				config.appName,
				config.title,
				config.helpText,
				Notification.FLAG_FOREGROUND_SERVICE
				);
	}

	public TelepathySystem.SystemConfig getConfig()
	{
		return config;
	}

	/**
	 * Uses the application context, so the status bar manager does not hold on to an activity.
	 */
	public void init(Context context)
	{
		StatusbarManager.initialize(context.getApplicationContext());
		config = StatusbarManager.getInstance().buildTelepathySettings();
	}
}
