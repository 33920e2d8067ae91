/*
 * Runs inside an Android Service as the IPC server end that moves the service into or out of the
 * foreground and starts the native master. handleRequest reads the operation number from each
 * request and sends it to startService, queryStatus or updateNotification. startService and
 * updateNotification both go through showForegroundNotification, which checks the settings with
 * checkNotificationArgs before building the notification. The notification, the finish-with-app
 * flag and the port of the first successful start are kept in fields shared across requests. The
 * synchronized methods keep notification changes and stopService from running at the same time.
 */
package com.draratro.telepathy.system.android.ipc;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.draratro.telepathy.common.core.NativeBacked;
import com.draratro.telepathy.system.android.TpMasterAndroidService;
import com.draratro.telepathy.system.android.TpSystemMasterAndroid;

public class ForegroundServiceHandler extends IpcServer implements NativeBacked  {
    private Service service;
    /**
     * Last notification passed to startForeground; it is set back to null when foreground mode is
     * stopped.
     */
    private Notification notification = null;
    /**
     * Overwritten by every notification request, even one that then fails validation; stopService
     * acts only while it is true.
     */
    private boolean finishWithApp = false;
    /**
     * Port of the first start whose native initialization returned 0; later starts leave it
     * unchanged.
     */
    private Integer port = null;
    public ForegroundServiceHandler(String name, Service service) {
        super(name);
        this.service = service;
    }

    /**
     * Returns true when the settings can build a foreground notification, and always returns true
     * when foreground is false. From JELLY_BEAN_MR2 on, a nonzero icon and a non-null title are
     * required. Package and class names must be given together or both left null, and from O on a
     * channel id is needed. For example, foreground on API 26 with an icon and a title but a null
     * channelId returns false.
     */
    public static boolean checkNotificationArgs(boolean foreground, String notificationTitle, int notificationIconId, String notificationPackageName, String notificationClassName, String channelId) {
        if (!foreground) {
            return true;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
        } else {
            if (notificationIconId == 0 || notificationTitle == null) {
                return false;
            }
        }
        if (notificationPackageName != null && notificationClassName == null) {
            return false;
        }
        if (notificationPackageName == null && notificationClassName != null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (channelId == null) {
                return false;
            }
        }
        return true;
    }


    /**
     * stopForeground(true) also removes the notification; any exception it throws is ignored, so
     * the notification field is cleared either way.
     */
    private synchronized void stopForegroundService() {
        notification = null;
        try {
            service.stopForeground(true);
        } catch (Exception e) {
        }
    }

    @Override
    public void sendStopSignal() {
        // The native master is finalized before the base class stop signal goes out.
        TpSystemMasterAndroid.finalizeMaster(service);
        super.sendStopSignal();
    }


    @Override
    IpcPayload handleRequest(IpcPayload request) {
        IpcPayload rv;
        // Operation 1 starts the service, 2 queries status and 3 updates the notification; any
        // other value gets return code 9.
        int op = (Integer) request.getValue("RPC_TYPE_KEY");
        if (op == 1) {
            rv = startService(request);
        } else if (op == 2) {
            rv = queryStatus(request);
        } else if (op == 3) {
            rv = updateNotification(request);
        } else {
            rv = new IpcPayload();
            rv.put("RPC_RETVAL", 9);
        }
        return rv;
    }



    /**
     * Stops the service only when the last notification request set finish-with-app; otherwise the
     * call does nothing.
     */
    public synchronized void stopService() {
        if (this.finishWithApp) {
            stopForegroundService();
            service.stopSelf();
        }
    }



    IpcPayload startService(IpcPayload request) {
        IpcPayload rv = new IpcPayload();
        // A failed notification check returns its code here, so the native master is not
        // initialized.
        int rc = showForegroundNotification(request);
        if (rc != 0) {
            rv.put("RPC_RETVAL", rc);
            return rv;
        }
        int port = (Integer) request.getValue("TP_PORT_NO");

        String cliConfig = (String) request.getValue("TP_CONFIG");
        String svrConfig = (String) request.getValue("TP_CONFIG2");
        String logOutput = (String) request.getValue("TP_LOGOUTPUT");
        int networkId = (Integer) request.getValue("TP_ID_GROUP");
        String node_id = (String) request.getValue("TP_NODE_ID");
        rc = TpSystemMasterAndroid.initializeMaster(service, cliConfig, svrConfig, port, logOutput, networkId, node_id);
        // Only the first successful start records the port. For example, a start with 5000
        // succeeds; a later start asking for 6000 still answers 5000.
        if (rc == 0 && this.port == null) {
            this.port = port;
        }
        // The stored port is returned even when this call failed, as long as an earlier start
        // succeeded.
        if (this.port != null) {
            rv.put("TP_PORT_NO", this.port);
        }
        rv.put("RPC_RETVAL", rc);
        return rv;
    }

    synchronized int showForegroundNotification(IpcPayload request) {
        int icon = (Integer) request.getValue("SERVICE_SETTING_NOTIFICATION_ICON");
        String title = (String) request.getValue("SERVICE_SETTING_NOTIFICATION_TITLE");
        String message = (String) request.getValue("SERVICE_SETTING_NOTIFICATION_TEXT");
        String packageName = (String) request.getValue("SERVICE_SETTING_NOTIFICATION_INTENT_PACKAGE");
        String className = (String) request.getValue("SERVICE_SETTING_NOTIFICATION_INTENT_CLASS");
        String userData = (String) request.getValue("SERVICE_SETTING_NOTIFICATION_INTENT_USERDATA");
        String channelId = (String) request.getValue("SERVICE_SETTING_NOTIFICATION_CHANNEL_ID");

        // Icon, foreground and finish-with-app are unboxed straight to primitives;
        // SystemServiceClient.putSettings writes all three on every request.
        boolean foreground = (Boolean) request.getValue("SERVICE_SETTING_FOREGROUND");
        finishWithApp = (Boolean) request.getValue("SERVICE_SETTING_FINISH_WITH_APP");
        if (!checkNotificationArgs(foreground, title, icon, packageName, className, channelId)) {
            return 2;
        }
        // Turning foreground off stops foreground mode and reports success without building a
        // notification.
        if (!foreground) {
            stopForegroundService();
            return 0;
        }
        NotificationCompat.Builder nb = new NotificationCompat.Builder(service, channelId);
        if (title != null) {
            nb.setContentTitle(title);
        }
        if (message != null) {
            nb.setContentText(message);
        }
        nb.setSmallIcon(icon);
        // With both names given, tapping the notification opens that activity with ACTION_VIEW and
        // passes the optional user data as an extra; FLAG_UPDATE_CURRENT replaces the extras of an
        // existing matching PendingIntent.
        if (packageName != null && className != null) {
            Intent profilePlayback = new Intent(Intent.ACTION_VIEW);
            profilePlayback.setClassName(packageName, className);
            if (userData != null) {
                profilePlayback.putExtra("TP_SYSTEM_ANDROID_NOTIFICATION_USERDATA", userData);
            }
            nb.setContentIntent(PendingIntent.getActivity(service.getApplicationContext(), 0, profilePlayback, PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            // Without a target activity, only GINGERBREAD_MR1 and older get a content intent, and
            // it points back at TpMasterAndroidService.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                Intent intent = new Intent(service, TpMasterAndroidService.class);
                PendingIntent pendingIntent = PendingIntent.getService(service.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                nb.setContentIntent(pendingIntent);
            }
        }

        notification = nb.build();
        // Because id 1 is reused, a later call replaces the same notification.
        service.startForeground(1, notification);
        return 0;
    }

    /**
     * Changes only the notification; the native master is left as it is.
     */
    IpcPayload updateNotification(IpcPayload request) {
        IpcPayload rv = new IpcPayload();
        int rc = showForegroundNotification(request);
        rv.put("RPC_RETVAL", rc);
        return rv;
    }
    IpcPayload queryStatus(IpcPayload request) {
        IpcPayload rv = new IpcPayload();
        // The status code reported is the value that finalizeMaster returns for the service.
        int rc = TpSystemMasterAndroid.finalizeMaster(service);
        rv.put("RPC_RETVAL", rc);
        return rv;
    }



}
