package com.draratro.dali.codec;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

/**
 * アプリで使用するNotificationを生成するヘルパー
 *
 */
public class NotificationHelper {

	/**
	 * @param context
	 * @param contentIntent
	 * @param iconId
	 * @param bitmap
	 * @param tickerText
	 * @param contentTitle
	 * @param contentText
	 * @param flags
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static Notification buildNotificationApi11(Context context, PendingIntent contentIntent, 
			int iconId, Bitmap bitmap, String tickerText, String contentTitle, String contentText, int flags){
		// getNotification() is used because build() only exists from API 16.
		Notification notification = new Notification.Builder(context)
	    .setSmallIcon(iconId)
	    .setLargeIcon(bitmap)
	    .setTicker(tickerText)
	    .setContentTitle(contentTitle)
	    .setContentText(contentText)
	    .setContentIntent(contentIntent)
	    .getNotification();
	
		// Assigning flags replaces every flag the builder set; it does not add to them.
		notification.flags = flags;
		return notification;
	}
	
	/**
	 * @param context
	 * @param contentIntent
	 * @param iconId
	 * @param tickerText
	 * @param contentTitle
	 * @param contentText
	 * @param flags
	 */
	private static Notification buildNotificationApi8(Context context, PendingIntent contentIntent, 
			int iconId, String tickerText, String contentTitle, String contentText, int flags){
		
		// Notification.Builder is API 11, but this path is only taken below HONEYCOMB; the bitmap
		// is not used here.
		Notification notification;
		notification = new Notification.Builder(context)
	    .setSmallIcon(iconId)
	    .setTicker(tickerText)
	    .setContentTitle(contentTitle)
	    .setContentText(contentText)
	    .setContentIntent(contentIntent)
	    .getNotification();
		notification.flags = flags;

		return notification;
	}
	
	/**
	 * @param context
	 * @param contentIntent
	 * @param iconId
	 * @param tickerText
	 * @param contentTitle
	 * @param contentText
	 * @param channelID
	 * @param flags
	 */
	public static Notification buildNotificationNoBitmap(Context context, PendingIntent contentIntent, 
			int iconId, String tickerText, String contentTitle, String contentText, String channelID, int flags){
		
		// The large icon is left null, and the work is passed to the version switch.
		return buildNotification(context, contentIntent, iconId, null, tickerText, contentTitle, contentText, channelID, flags);
	}

	/**
	 * 
	 * API 16以降で使用可能
	 * 
	 * @param context
	 * @param contentIntent
	 * @param iconId
	 * @param bitmap
	 * @param tickerText
	 * @param contentTitle
	 * @param contentText
	 * @param flags
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static Notification buildNotificationApi16(Context context, PendingIntent contentIntent, 
			int iconId, Bitmap bitmap, String tickerText, String contentTitle, String contentText, int flags){
		Notification notification = new Notification.Builder(context)
		.setSmallIcon(iconId)
		.setLargeIcon(bitmap)
		.setTicker(tickerText)
		.setContentTitle(contentTitle)
		.setContentText(contentText)
		.setContentIntent(contentIntent)
		.build();
	
		notification.flags = flags;
		return notification;
	}
	
	/**
	 * @param context
	 * @param contentIntent
	 * @param iconId
	 * @param bitmap
	 * @param tickerText
	 * @param contentTitle
	 * @param contentText
	 * @param channelID
	 * @param flags
	 */
	@TargetApi(Build.VERSION_CODES.O)
	private static Notification buildNotificationApi26(Context context, PendingIntent contentIntent, 
			int iconId, Bitmap bitmap, String tickerText, String contentTitle, String contentText, String channelID, int flags){

		// From API 26 a notification without a channel is not shown, so channelID must name a
		// channel that exists.
		Notification.Builder builder = new Notification.Builder(context);

		builder.setSmallIcon(iconId);
		builder.setLargeIcon(bitmap);
		builder.setTicker(tickerText);
		builder.setContentText(contentText);
		builder.setContentIntent(contentIntent);
		builder.setChannelId(channelID);
		// When there is a ticker, it takes the place of the title, contentTitle is not used, and a
		// full-screen intent with the same PendingIntent is attached.
		if (tickerText != null) {
			builder.setContentTitle(tickerText);

			// アクティビティを起動するためのFlag
			builder.setFullScreenIntent(contentIntent, false);
		} else {
			builder.setContentTitle(contentTitle);
		}

		// flags are set after build(), so they replace whatever the builder set.
		Notification notification = builder.build();
		notification.flags = flags;

		return notification;
	}

	/**
	 * 
	 * Android 5.0(API 21)以降で使用可能
	 * 
	 * @param context
	 * @param contentIntent
	 * @param iconId
	 * @param bitmap
	 * @param tickerText
	 * @param contentTitle
	 * @param contentText
	 * @param flags
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static Notification buildNotificationApi21(Context context, PendingIntent contentIntent, 
			int iconId, Bitmap bitmap, String tickerText, String contentTitle, String contentText, int flags){

		Notification.Builder builder = new Notification.Builder(context);

		builder.setSmallIcon(iconId);
		builder.setLargeIcon(bitmap);
		builder.setTicker(tickerText);
		builder.setContentText(contentText);
		builder.setContentIntent(contentIntent);
		// This is the same ticker rule as in the API 26 path, but with no channel.
		if (tickerText != null) {
			builder.setContentTitle(tickerText);

			// アクティビティを起動するためのFlag.
			builder.setFullScreenIntent(contentIntent, false);
		} else {
			builder.setContentTitle(contentTitle);
		}

		Notification notification = builder.build();
		notification.flags = flags;

		return notification;
	}

	/**
	 * @param context
	 * @param contentIntent
	 * @param iconId
	 * @param bitmap
	 * @param tickerText
	 * @param contentTitle
	 * @param contentText
	 * @param channelID(Android O 〜)
	 * @param flags
	 */
	public static Notification buildNotification(Context context, PendingIntent contentIntent, 
			int iconId, Bitmap bitmap, String tickerText, String contentTitle, String contentText, String channelID, int flags){
		// The builder is picked by SDK_INT; channelID is only used from O on.
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ){
			return buildNotificationApi8(context, contentIntent, iconId, tickerText, contentTitle, contentText, flags);
		} else if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ){
			return buildNotificationApi11(context, contentIntent, iconId, bitmap, tickerText, contentTitle, contentText, flags);
		} else if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ){
			return buildNotificationApi16(context, contentIntent, iconId, bitmap, tickerText, contentTitle, contentText, flags);
		} else if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.O ) {
			return buildNotificationApi21(context, contentIntent, iconId, bitmap, tickerText, contentTitle, contentText, flags);
		} else {
			return buildNotificationApi26(context, contentIntent, iconId, bitmap, tickerText, contentTitle, contentText, channelID, flags);
		}
	}
}
