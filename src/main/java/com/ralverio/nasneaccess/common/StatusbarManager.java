/*
 * Decides whether the app's persistent telepathy status entry is shown and what text it carries.
 * Inputs come from activity lifecycle callbacks, file-operation and launch-app calls, the
 * MusicListPlayer play state, and the AutoUploader setting. They all end in processForeground or
 * processBackground, which submit a ForegroundUpdateTask to a single-thread executor; that task
 * builds a SystemConfig and hands it to TelepathyManager.setStateListener. After a foreground
 * start-up, PortForwardTask polls TelepathyManager so the entry is hidden only once it goes
 * inactive. initialize must run before getInstance returns anything other than null.
 */
package com.ralverio.nasneaccess.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.autoupload.AutoUploader;
import com.ralverio.nasneaccess.autoupload.AutoUploaderService;
import com.draratro.dali.telepathyandroidclientlibrary.TelepathyManager;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathySystem;
import com.draratro.telepathy.system.android.TpMasterAndroidService;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class StatusbarManager
{
    private static StatusbarManager instance = null;
    private Context context = null;

    /**
     * True while the process is at foreground importance and at least one activity is resumed, as
     * decided in checkAppImportance.
     */
    private boolean foreground = true;
    /**
     * Set by setForegroundStartUp. While it is set, losing the foreground starts port-forward
     * monitoring instead of hiding the entry; regaining the foreground clears it.
     */
    private boolean foregroundStartUp = false;

    // 0: no file operation
    private int fileOperationType = 0;
    // 1: started, 2: paused, 3: stopped
    private int fileOperationStatus = 3;
    /**
     * Objects registered by startAppOperation and kept without duplicates. While it is non-empty,
     * isFileOperating stays true.
     */
    private List<Object> launchApps = new ArrayList<>();
    /**
     * Tracks whether MusicListPlayer's play state is 1. It is refreshed by stateListener and
     * blocks the hide path while true.
     */
    private boolean autoUploadOn = false;

    /**
     * Activities that are currently resumed. This list doubles as the lock for the foreground
     * decision.
     */
    private List<Activity> activities = new ArrayList<>();
    private final ExecutorService executor = Executors.newFixedThreadPool(1);
    /**
     * The most recent update task. A new request cancels it, interrupting it if it is running, so
     * the last state change wins.
     */
    private Future<?> pendingTask = null;
    private Timer activityTimer = null;
    private Object activityLock = new Object();
    private Timer portForwardTimer = null;
    private Object portForwardLock = new Object();

    public static StatusbarManager getInstance()
    {
        return instance;
    }

    private StatusbarManager(Context context)
    {
        Logger.logObject(context);

        this.context = context;
        autoUploadOn = MusicListPlayer.getInstance() != null &&
                MusicListPlayer.getInstance().getPlayState() == 1;

        // Android 8.0 and later need a notification channel, so a group and channel are created
        // from string resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannels.init(context);

            String groupId = context.getString(R.string.notify_channel_group_id);
            String groupName = context.getString(R.string.notify_channel_group_name);
            String channelId = context.getString(R.string.notify_channel_id);
            String channelName = context.getString(R.string.notify_channel_name);

            NotificationChannels.getInstance().createChannelGroup(groupId, groupName);
            NotificationChannels.getInstance().createChannel(groupId, channelId, channelName, false);
        }
    }

    /**
     * Synchronized so that concurrent first calls cannot build two instances. Later calls,
     * whatever their context, are ignored.
     */
    public static synchronized void initialize(Context context)
    {
        if (instance == null) {
            instance = new StatusbarManager(context);
        }
    }

    /**
     * When AutoUploader is enabled, its service is started (startForegroundService on 8.0 and
     * later, as background starts are restricted there) and the update is always forced. Otherwise
     * the caller's force flag decides whether an unchanged appName skips the update.
     */
    private void processForeground(boolean isForce)
    {
        Logger.logWarning("NcbStatusbarManager", "processForeground force = " + String.valueOf(isForce));

        if (pendingTask != null) {
            pendingTask.cancel(true);
        }

        if (!AutoUploader.getInstance().isEnabled(this.context)) {

            pendingTask = executor.submit(new ForegroundUpdateTask(true, isForce));
        }
        else {

            Intent serviceIntent = new Intent(this.context, AutoUploaderService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.context.startForegroundService(serviceIntent);
            }
            else {
                this.context.startService(serviceIntent);
            }

            pendingTask = executor.submit(new ForegroundUpdateTask(true, true));
        }
    }

    private void resetFileOperation()
    {
        fileOperationType = 0;
        fileOperationStatus = 3;
    }

    /**
     * Finds this app's process in the running list and sets the foreground flag. Foreground
     * requires both IMPORTANCE_FOREGROUND and a non-empty activities list, so a process that still
     * ranks foreground with every activity paused goes down the background path.
     */
    private void checkAppImportance()
    {
        String packageName = this.context.getPackageName();
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processList = activityManager.getRunningAppProcesses();
        if (processList != null) {
            for (ActivityManager.RunningAppProcessInfo process: processList) {
                if (process.processName.equals(packageName)) {

                    synchronized (activities) {
                        if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && activities != null && !activities.isEmpty()) {

                            foreground = true;
                            foregroundStartUp = false;
                            // Back in the foreground, any pending port-forward check is dropped so
                            // that it cannot hide the entry later.
                            stopPortForwardMonitoring();
                            processForeground(false);
                        }
                        else {

                            foreground = false;

                            if (foregroundStartUp) {

                                startPortForwardMonitoring();
                            }
                            else {

                                processBackground();
                            }
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * True unless the status is 3 (stopped) and no launch apps are registered. For example, status
     * 2 (paused) still counts as operating.
     */
    private boolean isFileOperating()
    {
        synchronized (launchApps) {
            Logger.logWarning("NcbStatusbarManager", "isFileOperating mainAppOperationStatus = " + String.valueOf(fileOperationStatus) + ", launchAppList.size = " + String.valueOf(launchApps.size()));
            return !(fileOperationStatus == 3 && launchApps.isEmpty());
        }
    }

    /**
     * With AutoUploader disabled, the entry is hidden only when all four hold: not foreground, no
     * port-forward timer, no file operation, and autoUploadOn false. With it enabled, the service
     * is started and the current entry is left unchanged.
     */
    private void processBackground()
    {
        Logger.logWarning("NcbStatusbarManager", "processBackground");

        if (!AutoUploader.getInstance().isEnabled(this.context)) {

            if (!foreground && portForwardTimer == null && !isFileOperating() && !autoUploadOn) {

                if (pendingTask != null) {

                    pendingTask.cancel(true);
                }

                pendingTask = executor.submit(new ForegroundUpdateTask(false, false));
            }
        }
        else {

            Intent serviceIntent = new Intent(this.context, AutoUploaderService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.context.startForegroundService(serviceIntent);
            }
            else {
                this.context.startService(serviceIntent);
            }
        }
    }

    /**
     * Cancels any earlier timer first, so that only one check chain exists. The first check runs
     * at once (delay 0).
     */
    private void startPortForwardMonitoring()
    {
        stopPortForwardMonitoring();
        synchronized (portForwardLock) {

            portForwardTimer = new Timer();
            portForwardTimer.schedule(new PortForwardTask(), 0);
        }
        Logger.logWarning("NcbStatusbarManager", "startPortForwardMonitoring: start");
    }

    private void stopPortForwardMonitoring()
    {
        synchronized (portForwardLock) {

            if (portForwardTimer != null) {

                Logger.logWarning("NcbStatusbarManager", "startPortForwardMonitoring: cancel");
                portForwardTimer.cancel();
                portForwardTimer = null;
            }
        }
    }

    /**
     * Sets status 1 (started) along with the type, so buildTelepathySettings picks the in-progress
     * text.
     */
    public void startFileOperation(int operationType)
    {
        Logger.logWarning("NcbStatusbarManager", "fileOperationStart type = " + String.valueOf(operationType));
        fileOperationType = operationType;
        fileOperationStatus = 1;
        processForeground(false);
    }

    /**
     * Adds the activity only if it is absent, then re-evaluates the foreground state at once.
     */
    public void onResume(Activity activity)
    {
        Logger.logWarning("NcbStatusbarManager", "onResume");
        MusicListPlayer.getInstance().addListener(this.stateListener);

        synchronized (activities) {
            if (activities.indexOf(activity) < 0) {
                activities.add(activity);
            }
        }

        checkAppImportance();
    }

    /**
     * A null launchApp registers nothing but still refreshes the entry.
     */
    public void startAppOperation(Object launchApp)
    {
        Logger.logWarning("NcbStatusbarManager", "fileOperationStart launchApp = " + launchApp);

        if (launchApp != null) {

            synchronized (launchApps) {
                if (launchApps.indexOf(launchApp) < 0) {
                    launchApps.add(launchApp);
                }
            }
        }

        processForeground(false);
    }

    /**
     * Evaluates the state right away and cancels the delayed check that onPause scheduled, since
     * it would repeat this one.
     */
    public void onStop()
    {
        Logger.logWarning("NcbStatusbarManager", "onStop");

        checkAppImportance();

        synchronized (activityLock) {
            if (activityTimer != null) {
                activityTimer.cancel();
                activityTimer = null;
            }
        }
    }

    /**
     * Removing an activity starts a 2 s timer rather than deciding at once. Each new pause
     * replaces the previous timer, so the later check sees whether another activity resumed in the
     * meantime.
     */
    public void onPause(Activity activity)
    {
        Logger.logWarning("NcbStatusbarManager", "onPause");

        synchronized (activities) {
            int index = activities.indexOf(activity);
            if (index >= 0) {
                activities.remove(index);
                synchronized (activityLock) {
                    if (activityTimer != null) {
                        activityTimer.cancel();
                    }
                    activityTimer = new Timer();
                    activityTimer.schedule(new ActivityTimerTask(), 2000);
                }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            checkTelepathyService();
        }
    }

    public void resumeAppOperation(Object launchApp)
    {
        Logger.logWarning("NcbStatusbarManager", "fileOperationResume launchApp = " + launchApp);
    }

    /**
     * Clears the file-operation state to type 0 and status 3, then tries to hide the entry.
     */
    public void reset()
    {
        resetFileOperation();
        processBackground();
    }

    public void pauseAppOperation(Object launchApp)
    {
        Logger.logWarning("NcbStatusbarManager", "fileOperationPause launchApp = " + launchApp);
    }

    /**
     * Acts only when TpMasterAndroidService appears among running services and this app's process
     * is found. It then hides the entry under the same conditions as stopFileOperation, or forces
     * a foreground update. The outer loop stops at the first matching service.
     */
    public void checkTelepathyService()
    {
        String packageName = this.context.getPackageName();
        ActivityManager activityManager = (ActivityManager)this.context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo serviceInfo: activityManager.getRunningServices(Integer.MAX_VALUE)) {

            if (serviceInfo.service.getClassName().compareTo(TpMasterAndroidService.class.getName()) == 0) {

                List<ActivityManager.RunningAppProcessInfo> processList = activityManager.getRunningAppProcesses();
                for (ActivityManager.RunningAppProcessInfo processInfo: processList) {

                    if (processInfo.processName.equals(packageName)) {

                        if (!foreground && portForwardTimer == null && !autoUploadOn) {

                            processBackground();
                        }
                        else {

                            processForeground(true);
                        }
                        break;
                    }
                }

                break;
            }
        }
    }

    /**
     * Removes the object if present, then tries to hide. The hide still waits while other launch
     * apps or a file operation remain.
     */
    public void stopAppOperation(Object launchApp)
    {
        Logger.logWarning("NcbStatusbarManager", "fileOperationStop launchApp = " + launchApp);

        if (launchApp != null) {

            synchronized (launchApps) {

                int index = launchApps.indexOf(launchApp);
                if (index >= 0) {

                    launchApps.remove(index);
                }
            }
        }

        processBackground();
    }

    public void setForegroundStartUp()
    {
        Logger.logWarning("NcbStatusbarManager", "setForegroundStartUp");
        foregroundStartUp = true;
    }

    public void resumeFileOperation()
    {
        Logger.logWarning("NcbStatusbarManager", "fileOperationResume");
        // Resumes only from paused (2). A stopped or already-started operation is left alone.
        if (fileOperationStatus == 2) {
            fileOperationStatus = 1;
            processForeground(false);
        }
    }

    public void pauseFileOperation()
    {
        Logger.logWarning("NcbStatusbarManager", "fileOperationPause");
        fileOperationStatus = 2;
        processForeground(false);
    }

    /**
     * Keeps fileOperationType, so a shown entry switches to the completion text. For example, type
     * 2 with status 3 gives msg_send_complete.
     */
    public void stopFileOperation()
    {
        Logger.logWarning("NcbStatusbarManager", "fileOperationStop");
        fileOperationStatus = 3;

        if (!foreground && portForwardTimer == null && !autoUploadOn) {

            processBackground();
        }
        else {

            processForeground(false);
        }
    }

    /**
     * Clears the type but not the status, so the entry falls back to the default or auto-upload
     * text.
     */
    public void finishFileOperation()
    {
        Logger.logWarning("NcbStatusbarManager", "fileOperationFinish");
        fileOperationType = 0;

        if (!foreground && portForwardTimer == null && !autoUploadOn) {

            processBackground();
        }
        else {

            processForeground(false);
        }
    }

    /**
     * One update of the telepathy config. Without force, it skips the call when the current status
     * already has the same appName (show) or the same visibility (hide), which avoids repeating
     * identical settings.
     */
    private class ForegroundUpdateTask implements Runnable
    {
        private boolean isForeground = false;
        private boolean force = false;

        public ForegroundUpdateTask(boolean isForeground, boolean force)
        {
            this.isForeground = isForeground;
            this.force = force;
        }

        @Override
        public void run()
        {
            TelepathySystem.SystemConfig config = new TelepathySystem.SystemConfig();
            if (isForeground) {

                config = buildTelepathySettings();
                if(!force){

                    TelepathySystem.SystemConfig status = TelepathyManager.getInstance().getStatus();
                    if (status != null && status.appName != null && status.appName.compareTo(config.appName) == 0) {
                        return;
                    }
                }
            }
            else {

                // Hiding clears every text field and the icon, so no earlier text carries over.
                config.visible = false;
                config.iconResId = 0;
                config.appName = null;
                config.title = null;
                config.description = null;
                config.summary = null;
                config.helpText = null;
                config.footer = null;
                config.subtitle = null;
                config.message = null;
                config.extra = null;
                if (!force) {

                    TelepathySystem.SystemConfig status = TelepathyManager.getInstance().getStatus();
                    if (status != null && status.visible == config.visible) {
                        return;
                    }
                }
            }

            Logger.logWarning("NcbStatusbarManager", "isForeground = " + String.valueOf(this.isForeground) + " telepathySetServiceSettings");
            TelepathyManager.getInstance().setStateListener(config, true);
        }
    }

    private MusicListPlayer.PlayerListener stateListener = new MusicListPlayer.PlayerListener()
    {
        @Override
        public void onContentListPrepared()
        {

        }

        @Override
        public void onContentListUpdateStart()
        {

        }

        @Override
        public void onSeekComplete()
        {

        }

        @Override
        public void onAborted()
        {

        }

        @Override
        public void onCompletion()
        {

        }

        @Override
        public void onContentChanged()
        {

        }

        @Override
        public void onAlbumArtStart()
        {

        }

        @Override
        public void onContentListUpdated()
        {

        }

        @Override
        public void onAlbumArtUpdated()
        {

        }

        // Reads the play state on the callback thread, then applies it on a new thread so that
        // this callback does not run the update logic itself.
        @Override
        public void onStopChanged(boolean isPlaying)
        {
            final boolean playing = MusicListPlayer.getInstance().getPlayState() == 1;
            new Thread(new Runnable() {
                @Override
                public void run() {

                    autoUploadOn = playing;
                    if (autoUploadOn) {

                        processForeground(false);
                    }
                    else {

                        processBackground();
                    }
                }
            }).start();
        }

        @Override
        public void onError(int position)
        {

        }
    };

    /**
     * Fires 2 s after an activity pauses. It clears the timer field under activityLock before
     * re-checking, so onStop and onPause see that no timer is pending.
     */
    private class ActivityTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            synchronized (activityLock) {
                Logger.logWarning("NcbStatusbarManager", "ActivityLifecycleTimerTask run");
                activityTimer = null;
            }

            checkAppImportance();
        }
    }

    /**
     * Ends monitoring without hiding if TelepathyManager is not started. If it is no longer
     * active, the timer field is cleared first, because processBackground hides only when
     * portForwardTimer is null. Otherwise the check is rescheduled every 30 s on a fresh Timer.
     */
    private class PortForwardTask extends TimerTask
    {
        @Override
        public void run()
        {
            if (!TelepathyManager.getInstance().isStarted()) {

                synchronized (portForwardLock) {
                    Logger.logWarning("NcbStatusbarManager", "telepathy is not active.");
                    portForwardTimer = null;
                    return;
                }
            }

            if (!TelepathyManager.getInstance().isActive()) {

                synchronized (portForwardLock) {
                    Logger.logWarning("NcbStatusbarManager", "startPortForwardMonitoring: end");
                    portForwardTimer = null;
                }
                processBackground();
            }
            else {

                synchronized (portForwardLock) {
                    Logger.logWarning("NcbStatusbarManager", "startPortForwardMonitoring: retry");
                    portForwardTimer = new Timer();
                    portForwardTimer.schedule(new PortForwardTask(), 30000);
                }
            }
        }
    }

    /**
     * Starts from notify_app_running and the channel strings, then lets type and status choose
     * appName. For example, type 3 with status 2 gives notify_copy_paused. A status outside 1 to 3
     * keeps the default text, type 5 ignores status, and type 0 shows notify_auto_upload_on only
     * when AutoUploader is enabled.
     */
    public TelepathySystem.SystemConfig buildTelepathySettings()
    {
        TelepathySystem.SystemConfig config = new TelepathySystem.SystemConfig();
        config.visible = true;
        config.appName = context.getString(R.string.notify_app_running);
        config.title = null;
        config.iconResId = R.drawable.ic_notification;
        config.description = context.getString(R.string.notify_channel_group_id);
        config.summary = context.getString(R.string.notify_channel_group_name);
        config.helpText = context.getString(R.string.notify_channel_id);
        config.footer = context.getString(R.string.notify_channel_name);

        switch (fileOperationType){
        case 1:
            switch (fileOperationStatus){
            case 1:
                config.appName = context.getString(R.string.notify_moving);
                break;
            case 2:
                config.appName = context.getString(R.string.notify_move_paused);
                break;
            case 3:
                config.appName = context.getString(R.string.msg_move_complete);
                break;
            default:
                Logger.logVoid();
            }
            break;

        case 2:
            switch (fileOperationStatus){
            case 1:
                config.appName = context.getString(R.string.notify_sending);
                break;
            case 2:
                config.appName = context.getString(R.string.notify_send_paused);
                break;
            case 3:
                config.appName = context.getString(R.string.msg_send_complete);
                break;
            default:
                Logger.logVoid();
            }
            break;

        case 3:
            switch (fileOperationStatus){
            case 1:
                config.appName = context.getString(R.string.notify_copying);
                break;
            case 2:
                config.appName = context.getString(R.string.notify_copy_paused);
                break;
            case 3:
                config.appName = context.getString(R.string.msg_copy_complete);
                break;
            default:
                Logger.logVoid();
            }
            break;

        case 4:
            switch (fileOperationStatus){
            case 1:
                config.appName = context.getString(R.string.notify_deleting);
                break;
            case 2:
                config.appName = context.getString(R.string.notify_delete_paused);
                break;
            case 3:
                config.appName = context.getString(R.string.msg_delete_complete);
                break;
            default:
                Logger.logVoid();
            }
            break;

        case 5:
            config.appName = context.getString(R.string.notify_updating_database);
            break;

        default:
            if (AutoUploader.getInstance().isEnabled(context)) {
                config.appName = context.getString(R.string.notify_auto_upload_on);
            }
            break;
        }

        config.subtitle = null;
        config.message = null;
        config.extra = null;
        // With auto upload enabled, the entry also carries this package, its BootUpActivity class
        // name and the "UploadSetting" extra. Otherwise these three fields stay null.
        if (AutoUploader.getInstance().isEnabled(context)) {
            config.subtitle = context.getPackageName();
            config.message = context.getPackageName() + ".BootUpActivity";
            config.extra = "UploadSetting";
        }

        return config;
    }
}
