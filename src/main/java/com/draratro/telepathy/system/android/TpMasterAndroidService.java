/*
 * Android service that holds the master side of the system. On creation it acquires the status
 * lock through MasterServiceManager, loads the TpMasterAndroidJNI library and runs a
 * ForegroundServiceHandler on its own thread, and it stops itself if the lock or the handler
 * cannot be set up. On destruction it stops that thread, leaves the foreground and kills its own
 * process. Unbinding asks the handler to stop the service.
 */
package com.draratro.telepathy.system.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.draratro.telepathy.system.android.ipc.ForegroundServiceHandler;

import java.io.IOException;
import java.util.ArrayList;

/**
 * service to make TpSystemMaster process.
 */
public class TpMasterAndroidService extends Service {

    private ArrayList<Object> cachedItems;
    /**
     * Upper limit, in milliseconds, that onDestroy waits for the worker thread to finish.
     */
    private final long timeoutMillis = 10000;
    private boolean libraryLoaded = false;
    private ForegroundServiceHandler worker = null;
    private Thread workerThread = null;

    public TpMasterAndroidService() {
    }

    /**
     * The flag and the synchronized modifier make loadLibrary run at most once per service
     * instance.
     */
    private synchronized void loadNativeLibrary() {
        if (!libraryLoaded) {
            System.loadLibrary("TpMasterAndroidJNI");
            libraryLoaded = true;
        }
    }

    /**
     * Sends the stop signal and waits up to timeoutMillis for the thread to end. The references
     * are cleared even when the wait times out or is interrupted, so a later startWorker call
     * creates a new handler.
     */
    private synchronized void stopWorker(long timeoutMillis) {
        if (worker != null) {
            worker.sendStopSignal();
            try {
                workerThread.join(timeoutMillis);
            } catch (InterruptedException ex) {
                // do nothing.
            }
            worker = null;
            workerThread = null;
        }
    }

    /**
     * Creates and starts the handler only when none is running, so repeated calls keep a single
     * worker thread. The handler is given the marker path from MasterServiceManager and this
     * service.
     */
    private synchronized void startWorker(Context context) throws IOException {
        if (worker == null) {
            worker = new ForegroundServiceHandler(MasterServiceManager.getSystemMarkerPath(context), this);
            workerThread = new Thread(worker);
            workerThread.start();
        }
    }

    void logError(String mesg)
    {
        Log.e("TpMasterAndroid", mesg);
    }


    @Override
    // Return the communication channel to the service.
    public IBinder onBind(Intent intent) {
        // Returns a Binder that has no methods of its own; binding only ties the client to the
        // service's lifetime.
        return new Binder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // If the lock cannot be acquired, the service stops before the native library is
            // loaded or a worker is started.
            cachedItems = MasterServiceManager.acquireStatusLock(getApplicationContext());
        }
        catch (IOException ex) {
            stopSelf();
            return;
        }
        loadNativeLibrary();
        try {
            startWorker(getApplicationContext());
        } catch (IOException ex) {
            stopSelf();
        }

     }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The worker is stopped, with up to 10 seconds of waiting, before the process is killed,
        // and the kill then ends the process right after cleanup.
        stopWorker(timeoutMillis);
        stopForeground(true);

        // KILL RIGHT NOW!
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    // onStartCommand() is called when the application request
    // to start this service by "startService()" or "startForegroundService()".
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_NOT_STICKY tells Android not to recreate the service after its process is killed
        // unless new start requests are pending.
        return START_NOT_STICKY;
    }

    @Override
    public synchronized boolean onUnbind(Intent intent) {
        logError("onUnbind");
        // The handler's stopService runs while this method holds the service's lock, the same lock
        // that startWorker and stopWorker use.
        final boolean result = super.onUnbind(intent);
        if (worker !=null)
        {
            worker.stopService();
        }
        return result;
    }
}
