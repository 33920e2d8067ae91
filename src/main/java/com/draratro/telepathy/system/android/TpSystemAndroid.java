/*
 * Java entry points for starting, configuring and stopping the master service and the system
 * process, together with a cache of which network interfaces are mobile. initializeTp checks the
 * notification settings, initializes the native side, brings the files on disk in line with the
 * installed version, and then, unless deferred, calls initializeInternal. initializeInternal picks
 * a free port, starts and binds TpMasterAndroidService and sends the start request through a
 * SystemServiceClient reached by the marker path. setServiceSettings restarts and binds the
 * service and pushes new settings, and finalizeTp reads the status and stops the service. The
 * public static methods are synchronized on the class, so these steps do not overlap.
 */
package com.draratro.telepathy.system.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.draratro.telepathy.common.core.NativeBacked;
import com.draratro.telepathy.system.android.MasterServiceManager.VersionState;
import com.draratro.telepathy.system.android.ipc.ForegroundServiceHandler;
import com.draratro.telepathy.system.android.ipc.SystemServiceClient;

import java.util.ArrayList;
import java.util.Map;

public class TpSystemAndroid implements NativeBacked {

    /**
     * Notification and lifetime options. checkNotificationArgs validates them before the service
     * is started, and they are then sent to the master service through SystemServiceClient.
     */
    public static class NotificationSettings {
        public int notificationIcon = 0;
        public String notificationTitle = null;
        public String notificationText = null;
        public String notificationIntentPackage = null;
        public String notificationIntentClass = null;
        public String notificationIntentUserData = null;
        public boolean foreground = false;
        public boolean finishWithApp = false;
        public String notificationChannelId = null;
    }

    /**
     * Kept in parallel with interfaceIsMobile: the flag at index i belongs to the name at index i,
     * so both lists must always grow together.
     */
    static ArrayList<String> interfaceNames = new ArrayList<String>();
    static ArrayList<Boolean> interfaceIsMobile = new ArrayList<Boolean>();
    /**
     * Shared proxy that setServiceSettings creates on its first call and reuses for every bind
     * after that.
     */
    private static ServiceConnection connection = null;

    public TpSystemAndroid() {
    }

    private static final native int jniClassInitialize();
    private static final native int jniTpInitialize(Context context, int num, String str);

    static public synchronized int initializeClass() {
        return TpSystemAndroid.jniClassInitialize();
    }

    /**
     *  Finalize Telepathy.
     */
    static public synchronized int finalizeTp(Context context) {
        // 11005 is returned when the status request throws. The stop in the finally block is
        // attempted whether or not the request succeeds, with a 5000 ms limit.
        int retcode = 11005;
        if (!MasterServiceManager.isStatusLocked(context))
        {
            // already stopped.
            return 0;
        }
        try {
            SystemServiceClient client = new SystemServiceClient(MasterServiceManager.getSystemMarkerPath(context));
            retcode = client.getStatus();
        } catch (Exception e) {
            logError("tpFinalize Exception");
        } finally {
            try {
                MasterServiceManager.stopMasterService(context, 5000L);
            } catch (Exception err) {
                logError("tpFinalize waitMasterAndroidServiceDead error");
            }
        }
        return retcode;
    }

    /**
     *  changeNotification.
     */
    static public synchronized int setServiceSettings(Context context, NotificationSettings settings) {
        // Returns 2 when the notification arguments are rejected, 1 when the settings request
        // throws, and otherwise the code from updateSettings.
        int retcode = 2;
        if (!ForegroundServiceHandler.checkNotificationArgs(
                settings.foreground, settings.notificationTitle, settings.notificationIcon, settings.notificationIntentPackage, settings.notificationIntentClass,
                settings.notificationChannelId)) {
            logError("Notification Contents error. Invalid icon or channelID.");
            retcode = 2;
        } else {
            Intent intent = new Intent(context, TpMasterAndroidService.class);
            // On Android O and later a foreground service must be started with
            // startForegroundService; other cases use startService.
            if (settings.foreground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            if (connection == null) {
                connection = new ServiceConnectionProxy(context, null);
            }
            // Flags of 0 leave out BIND_AUTO_CREATE, so the bind depends on the service that the
            // start call above has just launched.
            context.bindService(intent, connection, 0);
            try {
                SystemServiceClient client = new SystemServiceClient(MasterServiceManager.getSystemMarkerPath(context));
                retcode = client.updateSettings(settings);
            } catch (Exception e) {
                logError("tpSetServiceSettings Exception");
                retcode = 1;
            }
        }
        return retcode;
    }

    /**
     * Passes connection callbacks on to an optional delegate. On disconnect it first unbinds
     * itself from its context.
     */
    static class ServiceConnectionProxy implements ServiceConnection {
        Context context;
        ServiceConnection delegate;

        ServiceConnectionProxy(Context context, ServiceConnection delegate) {
            this.context = context;
            this.delegate = delegate;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (delegate != null) {
                delegate.onServiceConnected(name, service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // If unbindService throws, the delegate is not told about the disconnect because the
            // exception is swallowed.
            try {
                context.unbindService(this);
                if (delegate != null) {
                    delegate.onServiceDisconnected(name);
                }
            } catch (Exception e) {
                // do nothing.
            }
        }
    };

    private static int initializeInternal(Context context,
                                String projectVersion, String releaseDate,
                                int portRangeBottom, int portRangeTop,
                                String dirTpApiRootCaCertPem, int logFlag, String dirTpConfigJson,
                                int[] telepathyDetail,
                                NotificationSettings settings, ServiceConnection connection) {
        // 11003 is kept when anything fails before the RPC returns a value. For example, if
        // "RPC_RETVAL" is missing, unboxing the null throws NullPointerException and 11003 is
        // returned.
        int retcode = 11003;
        try {
            int portNum = MasterServiceManager.findFreePort(portRangeBottom, portRangeTop);

            /***
             * START MASTER SERVICE
             */
            Intent intent = new Intent(context, TpMasterAndroidService.class);
            if (settings.foreground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            context.bindService(intent, new ServiceConnectionProxy(context, connection), 0);

            SystemServiceClient client = new SystemServiceClient(MasterServiceManager.getSystemMarkerPath(context));

            /***
             * START SYSTEM PROCESS
             */
            Map<String, Object> item = client.startService(
                    projectVersion, releaseDate, dirTpApiRootCaCertPem, portNum, logFlag, dirTpConfigJson, telepathyDetail, settings);
            // A non-zero code is stored in retcode before the CodedException is thrown, so the
            // catch and cleanup below return that code and not 11003.
            retcode = (Integer)item.get("RPC_RETVAL");
            if (retcode == 0) {
                return retcode;
            } else {
                throw new CodedException("waitMasterAndroidServiceDead:error", null, retcode);
            }
        }
        catch (Exception e) {
            logError("tpInitialize exception:" + retcode);
        }

        /****** FAILED *********/
        try {
            // Reached only on failure: the master service started above is stopped, with a 5000 ms
            // limit, before the error code is returned.
            MasterServiceManager.stopMasterService(context, 5000L);
        } catch (Exception err) {
            logError("tpFinalize waitMasterAndroidServiceDead error");
        }
        return retcode;
    }

    /*
     * Initialize Telepathy on device.
     */
    public static synchronized int initializeTp(Context context,
            String projectVersion, String releaseDate,
            int portRangeBottom, int portRangeTop,
            String dirTpApiRootCaCertPem, int logFlag, String dirTpConfigJson,
            int[] telepathyDetail,
            NotificationSettings settings, ServiceConnection connection, boolean deferInit) {

        // Result codes: 2 for rejected notification arguments, 0 when deferInit stops after
        // preparation, the code carried by a CodedException, 1 for any other exception, and
        // otherwise whatever initializeInternal returns.
        int retcode = 1;
        try {

            if (!ForegroundServiceHandler.checkNotificationArgs(
                    settings.foreground, settings.notificationTitle, settings.notificationIcon, settings.notificationIntentPackage, settings.notificationIntentClass,
                    settings.notificationChannelId)) {
                logError("Notification Contents error. Invalid icon or channelID.");
                return 2;
            }

            // The native class and context are initialized before any master file is inspected or
            // the service is started.
            initializeClass();
            jniTpInitialize(context, 0, null);

            /***
             * check previous master process files...
             */
            MasterServiceManager.createStatusFileIfMissing(context);

            // A new install copies the dev config and writes the version file. A changed version
            // first kills the old master process when its file exists, waits for it with a limit
            // of 10000 and deletes the file, then recopies the config and rewrites the version
            // file. The same version leaves everything in place.
            VersionState versionState = MasterServiceManager.detectInstallState(context);
            if (versionState == VersionState.newinstall) {
                MasterServiceManager.copyDevConfig(context);
                MasterServiceManager.writeVersionFile(context);
            } else if (versionState == VersionState.same) {
                // nothing to do.
            } else if (versionState == VersionState.different) {
                // delete old master process file.
                if (MasterServiceManager.masterFileExists(context)) {
                    MasterServiceManager.killMasterProcess(context, false);
                    MasterServiceManager.waitOldProcessDead(context, 10000);
                    MasterServiceManager.deleteMasterFile(context);
                }
                MasterServiceManager.copyDevConfig(context);
                MasterServiceManager.deleteVersionFile(context);
                MasterServiceManager.writeVersionFile(context);
            }

            if (deferInit) {
                return 0;
            }
            return initializeInternal(context,
                    projectVersion, releaseDate,
                    portRangeBottom, portRangeTop,
                    dirTpApiRootCaCertPem, logFlag, dirTpConfigJson,
                    telepathyDetail, settings, connection);
        }
        catch(CodedException ce) {
            retcode = ce.getCode();
        }
        catch(Exception e) {
            // do nothing.
        }
        return retcode;
    }

    /**
     * read serial from android.os.Build.
     */
    static private String readSerial(final boolean[] isReadError)
    {
        // Build.getSerial throws when the caller lacks permission; the exception is caught and the
        // empty default is returned.
        String serial = "";
        try {
            isReadError[0] = true;
            serial = Build.getSerial();
        }
        catch (Exception ex) {
            isReadError[0] = false;
        }
        return serial;
    }

    public static void logError(String mesg)
    {
        Log.e("TpMasterAndroid", mesg);
    }

    /**
     * Answers through isMobile[0] and always returns 0. On a cache miss on Lollipop or later, it
     * scans every network and caches each new interface name with whether its type is TYPE_MOBILE.
     * A name that is still unknown afterwards is cached as not mobile, so a name such as "tun9"
     * that no network reports is answered from the cache from then on, without another scan.
     */
    public static synchronized int isMobileNif(Context context, String interfaceName, boolean[] isMobile) {

        int i = interfaceNames.indexOf(interfaceName);
        if (i >= 0) {
            isMobile[0] = interfaceIsMobile.get(i);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(
                        Context.CONNECTIVITY_SERVICE);

                Network[] networks = connMgr.getAllNetworks();
                for (Network network : networks) {
                    NetworkInfo networkInfo = connMgr.getNetworkInfo(network);
                    if (networkInfo != null) {
                        LinkProperties properties = connMgr.getLinkProperties(network);
                        if (properties != null) {
                            String networkInterfaceName = properties.getInterfaceName();
                            if (networkInterfaceName != null) {
                                if (!interfaceNames.contains(networkInterfaceName)) {
                                    interfaceNames.add(networkInterfaceName);
                                    if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                                        interfaceIsMobile.add(true);
                                    } else {
                                        interfaceIsMobile.add(false);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Looks the name up again because the scan may have added it.
            i = interfaceNames.indexOf(interfaceName);
            if (i >= 0) {
                isMobile[0] = interfaceIsMobile.get(i);
            } else {
                interfaceNames.add(interfaceName);
                interfaceIsMobile.add(false);
                isMobile[0] = false;
            }
        }
        return 0;
    }
}
