/*
 * Keeps one shared connection to the in-app billing service of package com.android.vending and
 * answers purchase queries through it. createInstance and deleteInstance count references, so the
 * binding lives from the first create until the count drops back to zero. startService installs a
 * ServiceConnection and starts KeepAliveTask on a single background thread; that task keeps
 * calling bindService until onServiceConnected stores the binder in billingService. The query
 * methods (isBillingSupported, isProductPurchased, purchase) then call that binder with billing
 * API version 3 and treat response code 0 as success.
 */
package com.ralverio.nasneaccess.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingServiceManager
{
    /**
     * Shared instance; created by the first createInstance and cleared once refCount falls to zero
     * or below.
     */
    private static BillingServiceManager instance = null;
    /**
     * Counts createInstance calls not yet matched by deleteInstance. For example, two creates and
     * one delete leave it at 1, so the binding stays up.
     */
    private static int refCount = 0;

    private Context context = null;
    /**
     * Set when Context.bindService returns false and cleared by onServiceConnected. KeepAliveTask
     * reads it to choose between a 3 s retry and a 60 s check.
     */
    private boolean bindFailed = false;
    private IInAppBillingService billingService = null;
    private ServiceConnection serviceConnection = null;
    /**
     * A single thread, so only the one KeepAliveTask runs on it.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private KeepAliveTask keepAliveTask = new KeepAliveTask();
    /**
     * When false, a lost connection does not wake the keep-alive loop early, and failed binds are
     * retried only every 60 s.
     */
    private boolean reconnect = true;

    /**
     * Stops the service only when the count reaches zero, so extra deletes simply push refCount
     * below zero.
     */
    public static void deleteInstance()
    {
        refCount--;

        final String logClassName = "NcbBillingServiceManager";
        Logger.logWarning(logClassName, "deleteInstance refCount = " + String.valueOf(refCount));
        if (refCount <= 0) {

            if (instance != null) {
                instance.stopService();
            }

            instance = null;
        }
    }

    /**
     * Builds and starts the instance on the first call only. Later calls just raise refCount, and
     * the Context passed to them is ignored.
     */
    public static void createInstance(Context context)
    {
        if (instance == null) {
            instance = new BillingServiceManager(context);
            instance.startService();
        }

        refCount++;

        final String logClassName = "NcbBillingServiceManager";
        Logger.logWarning(logClassName, "createInstance refCount = " + String.valueOf(refCount));
    }

    /**
     * Returns null before createInstance and after the final deleteInstance.
     */
    public static BillingServiceManager getInstance()
    {
        return instance;
    }

    private BillingServiceManager(Context context)
    {
        this.context = context;
    }

    /**
     * Always returns false, so the checks that consult it fall through to the real connection
     * state.
     */
    private boolean isUnavailable()
    {
        return false;
    }

    private void bindService()
    {
        final String logClassName = "NcbBillingServiceManager";
        Logger.logWarning(logClassName, "bindService");

        // The intent names the package explicitly, because since Android 5.0 bindService throws
        // when given an implicit intent.
        final Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");

        // The serviceConnection set up in startService receives the binder later through its
        // callbacks. A false return only marks the failure, and the next loop pass tries again.
        if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
           bindFailed = true;
           Logger.logDebug("NcbBillingServiceManager", "bindService failed.");
        }
    }

    private void startService()
    {
        final String logClassName = "NcbBillingServiceManager";
        Logger.logWarning(logClassName, "startService");

        // This has to be assigned before the task is submitted, because KeepAliveTask loops only
        // while serviceConnection is non-null.
        serviceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service)
            {
                Logger.logWarning("NcbBillingServiceManager", "service connected.");
                bindFailed = false;
                billingService = IInAppBillingService.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName className)
            {
                Logger.logWarning("NcbBillingServiceManager", "service disconnected.");
                billingService = null;
                if (reconnect) {
                    // Wakes the keep-alive loop now instead of at the end of its wait, so a rebind
                    // starts right away.
                    wakeKeepAlive();
                }
            }
        };

        executor.submit(keepAliveTask);
    }

    private void stopService()
    {
        final String logClassName = "NcbBillingServiceManager";
        Logger.logWarning(logClassName, "stopService");

        if (serviceConnection != null) {
            try {
                // Android throws IllegalArgumentException when the connection was never
                // registered, for example when every bind failed. That case is only logged.
                context.unbindService(serviceConnection);
            }
            catch (IllegalArgumentException ex) {
                Logger.logInfo(logClassName, "unbindService error.", new Object[]{});
            }
            // A null connection ends the KeepAliveTask loop the next time it wakes.
            serviceConnection = null;
        }
    }

    public void setReconnect(boolean reconnect)
    {
        this.reconnect = reconnect;
    }

    /**
     * Requires a connected service (see isConnected), because billingService is dereferenced
     * directly. It returns true only once the buy flow has been launched, and the result reaches
     * the activity's onActivityResult with REQUEST_CODE. Any non-zero response code, a missing
     * BUY_INTENT, or a remote or send failure all give false.
     */
    public boolean purchase(Activity activity, int REQUEST_CODE)
    {
        final String packageName = context.getPackageName();

        try {
            final Bundle buyIntentBundle = billingService.getBuyIntent(3, packageName, "com.ralverio.nasneaccess.dlf", "inapp", "");
            final int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response == 0) {

                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                if (pendingIntent != null) {
                    try {
                        activity.startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE, new Intent(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue());
                        return true;
                    }
                    catch (IntentSender.SendIntentException ex) {
                        Logger.logException(ex);
                    }
                }
            }
        }
        catch (RemoteException ex) {

            Logger.logException(ex);
        }

        return false;
    }

    /**
     * Polling loop that keeps the billing binding alive. Each pass either confirms the connection
     * or calls bindService, then waits on lock for 3 s (not connected and reconnect on) or 60 s.
     * wakeUp cuts that wait short.
     */
    private class KeepAliveTask implements Runnable
    {
        private Object lock = new Object();

        public KeepAliveTask()
        {

        }

        /**
         * notifyAll must be called while holding the monitor, so it runs inside the synchronized
         * block.
         */
        public void wakeUp()
        {
            synchronized (lock) {
                if (lock != null) {
                    lock.notifyAll();
                }
            }
        }

        public void run()
        {
            // Exits only after stopService has cleared serviceConnection and the current wait has
            // ended.
            while (serviceConnection != null) {

                int sleepTime = 3000;

                if (!isBindFailed() && isConnected()) {

                    sleepTime = 60000;
                }
                else {

                    bindService();
                    if (!reconnect) {
                        sleepTime = 60000;
                    }
                }

                assert lock != null;
                synchronized (lock) {

                    try {
                        lock.wait(sleepTime);
                    }
                    catch (InterruptedException ex) {
                        Logger.logWarning("NcbBillingServiceManager", "wait break");
                    }
                }
            }
        }
    }

    public void wakeKeepAlive()
    {
        if (keepAliveTask != null) {
            keepAliveTask.wakeUp();
        }
    }

    /**
     * Reports bindFailed as it stands, because isUnavailable is false.
     */
    public boolean isBindFailed()
    {
        return (isUnavailable() ? false : bindFailed);
    }

    public boolean isConnected()
    {
        // Connected means a connection object is installed and onServiceConnected has supplied a
        // binder.
        return (isUnavailable() ? true : (serviceConnection != null && billingService != null));
    }

    /**
     * Returns false when no binder is present, when the call throws RemoteException, or when the
     * response is not 0.
     */
    public boolean isBillingSupported()
    {
        if (isUnavailable()) {
            return true;
        }

        if (billingService != null) {

            final String packageName = context.getPackageName();

            try {

                int response = billingService.isBillingSupported(3, packageName, "inapp");
                if (response == 0) {
                    return true;
                }
            }
            catch (RemoteException ex) {

                Logger.logException(ex);
            }
        }

        return false;
    }

    /**
     * Scans the purchase data list returned by getPurchases. Each entry is a JSON string, and the
     * method returns true at the first one whose productId matches the fixed product id. Entries
     * that fail to parse are logged and skipped.
     */
    public boolean isProductPurchased()
    {
        if (isUnavailable()) {
            return true;
        }

        if (billingService != null) {

            String packageName = context.getPackageName();

            try {
                // A null continuation token asks for the first page of owned items; later pages
                // are never requested.
                Bundle ownedItems = billingService.getPurchases(3, packageName, "inapp", (String)null);
                int response = ownedItems.getInt("RESPONSE_CODE");
                if (response == 0) {
                    ArrayList ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    Iterator i = ownedSkus.iterator();

                    while (i.hasNext()) {
                        String sku = (String)i.next();
                        try {
                            String productId = (new JSONObject(sku)).getString("productId");
                            if (productId.compareTo("com.ralverio.nasneaccess.dlf") == 0) {
                                return true;
                            }
                        } catch (JSONException ex) {
                            Logger.logException(ex);
                        }
                    }
                }
            }
            catch (RemoteException ex) {
                Logger.logException(ex);
            }
        }

        return false;
    }
}
