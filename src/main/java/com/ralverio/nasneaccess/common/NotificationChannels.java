/*
 * Creates Android notification channels and channel groups once per id, doing nothing below API 26
 * (O) or when no NotificationManager is available. init() builds the single instance from a
 * context's NotificationManager, and getInstance() returns null until then. Channels are made
 * silent: no sound, lights, vibration or badge, with high importance when critical and default
 * importance otherwise.
 */
package com.ralverio.nasneaccess.common;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import java.util.List;

public class NotificationChannels
{
	private static NotificationChannels instance = null;
	private NotificationManager manager = null;

	private NotificationChannels(Context context)
	{
		this.manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Returns 0 below O, but both creators return early there, so only the O branch is used.
	 */
	private int channelImportance(boolean critical)
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? (critical ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT)
				: 0;
	}

	public static NotificationChannels getInstance()
	{
		return instance;
	}

	/**
	 * Later calls keep the first instance and its context.
	 */
	public static void init(Context context)
	{
		if (instance == null)
			instance = new NotificationChannels(context);
	}

	private boolean hasChannel(String channelId)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || manager == null)
			return false;

		return manager.getNotificationChannel(channelId) != null;
	}

	/**
	 * Scans the manager's groups comparing ids.
	 */
	private boolean hasChannelGroup(String channelGroupId)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || manager == null)
			return false;

		List<NotificationChannelGroup> groups = manager.getNotificationChannelGroups();
		for (NotificationChannelGroup i : groups)
			if (i.getId().equals(channelGroupId))
				return true;

		return false;
	}

	public void createChannelGroup(String channelGroupId, String channelGroupName)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || manager == null
					|| channelGroupId == null || channelGroupName == null)
			return;

		if (hasChannelGroup(channelGroupId))
			return;

		NotificationChannelGroup group = new NotificationChannelGroup(channelGroupId, channelGroupName);
		manager.createNotificationChannelGroup(group);
	}

	/**
	 * An existing channel id is left as it is, so a new name, importance or group passed here
	 * never reaches it. Null arguments skip creation.
	 */
	public void createChannel(String channelGroupId, String channelId,
			String channelName, boolean critical)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || manager == null
					|| channelGroupId == null || channelId == null || channelName == null)
			return;

		if (hasChannel(channelId))
			return;

		NotificationChannel channel = new NotificationChannel(channelId, channelName, channelImportance(critical));
		channel.setGroup(channelGroupId);
		channel.setSound(null, null);
		channel.enableLights(false);
		channel.enableVibration(false);
		channel.setShowBadge(false);
		manager.createNotificationChannel(channel);
	}
}
