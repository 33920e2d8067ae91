/*
 * Android service that lets bound clients manage registered remote media servers and their
 * sessions through a RemoteMediaServerManager built in onCreate. Read and setting calls on the
 * binder go straight to the manager on the calling thread, and any failure they catch is rethrown
 * as IllegalStateException. Register, unregister, registration-check and session calls are wrapped
 * as commands and offered to a shared queue instead. One worker thread takes the commands in
 * order, runs each against the manager and reports the outcome by broadcast intent carrying the
 * server's udn. The shared stopRequested flag gates every binder call and ends the worker loop;
 * onDestroy sets it, joins the worker, and only then releases the manager and wake lock.
 */
package jp.co.prirolix.security.rmsm.s0002;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.IOException;
import java.net.SocketException;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import jp.co.prirolix.security.DebuggerDetectedException;
import jp.co.prirolix.security.dtcp.AuthenticationException;
import jp.co.prirolix.security.dtcp.DeviceCertificateException;
import jp.co.prirolix.security.dtcp.DtcpipServiceLimitException;
import jp.co.prirolix.security.dtcp.DtcpipServiceNotRunningException;
import jp.co.prirolix.security.dtcp.RemoteAccessRegisterLimitException;
import jp.co.prirolix.security.dtcp.RevocationListUnusableException;
import jp.co.prirolix.security.dtcp.SecretParamException;
import jp.co.prirolix.security.rmsm.RemoteMediaServerManager;
import jp.co.prirolix.security.rmsm.RemoteServerInfoException;
import jp.co.prirolix.security.rmsm.RegistrationException;
import jp.co.prirolix.security.rmsm.RmsmCommand;
import jp.co.prirolix.security.rmsm.RmsmCommand.IsRegisteredCommand;
import jp.co.prirolix.security.rmsm.RmsmCommand.RegisterCommand;
import jp.co.prirolix.security.rmsm.RmsmCommand.StartSessionCommand;
import jp.co.prirolix.security.rmsm.RmsmCommand.StopSessionCommand;
import jp.co.prirolix.security.rmsm.RmsmCommand.UnregisterCommand;
import jp.co.prirolix.security.rmsm.SessionListener;
import jp.co.prirolix.security.rmsm.ServiceStateException;
import jp.co.prirolix.security.rmsm.ipc.RegistrationRecord;
import jp.co.prirolix.security.rmsm.ipc.RmsManager;
import jp.co.prirolix.security.rmsm.ipc.ServerSettings;
import jp.co.prirolix.security.rmsm.ipc.ServerStatus;
import jp.co.prirolix.upnp.MediaServerInfo;
import jp.co.prirolix.util.Environment;
import jp.co.prirolix.util.Logger;

/**
 * リモートアクセス機能を使用する場合に、アクセス対象サービスを制御するためのサービスです。
 */
public class RemoteMediaServerManagerService extends Service implements SessionListener {

    /**
     * Used as the log tag in onDestroy and as the wake lock tag given to PowerManager in onCreate.
     */
    private final String logTag = "RMSMS";
    /**
     * Fixed configuration file path handed to the RemoteMediaServerManager constructor in
     * onCreate.
     */
    private final String configPath = "/mnt/sdcard/RMSM/rmsm.conf";

    /**
     * Created in onCreate and set to null in onDestroy only after the worker has been joined.
     * Until then, binder threads and the worker call it concurrently.
     */
    private RemoteMediaServerManager manager;                   ///<RemoteMediaServerManagerへの参照
    /**
     * Partial wake lock created in onCreate but not acquired there. execStartSession acquires it;
     * execStopSession and onDestroy release it.
     */
    private PowerManager.WakeLock wakeLock;                     ///<WakeLock wakeLock
    /**
     * Set to true only in onDestroy. Every binder method, the worker loop and the
     * uncaught-exception handler read it, so one flag stops new work, ends the loop and prevents a
     * restart.
     */
    private AtomicBoolean stopRequested;                        ///<Thread 停止要求状態
    /**
     * Created without a capacity bound. Binder methods are the producers and the worker is the
     * only consumer. Once stopRequested is set, the worker exits without draining it, so commands
     * still queued are never run.
     */
    private LinkedBlockingQueue<RmsmCommand> taskQueue;         ///<Queue ブロッキングキュー
    /**
     * Reassigned by uncaughtException when a worker dies, so onDestroy interrupts and joins
     * whichever worker is current.
     */
    private RmsmsThread worker;                                 ///<Thread タスク処理用スレッド
    /**
     * Null before onCreate and after onDestroy. onBind returns whatever value it holds at that
     * moment.
     */
    private RmsManager.Stub binder = null;                      ///<Bind用インタフェース

    /*
     * RemoteMediaServerManagerServiceの外部Interface実装クラスです。
     */
    private class ServiceBinder extends RmsManager.Stub {

        /**
         * Runs synchronously on the caller's thread, not on the worker, so it can overlap a queued
         * command in progress. The SQLite subclasses are caught before SQLiteException, and all of
         * them before RuntimeException. Every branch rethrows as IllegalStateException, so a
         * caller sees one exception type. The stop check sits outside the try, so its exception is
         * not wrapped a second time.
         */
        @Override
        public List<MediaServerInfo> getMediaServers() {
            // 停止要求 (onDestroy) の発行後は呼び出し不可
            if (stopRequested.get()) {
                throw new IllegalStateException("already interrupted");
            }
            List<MediaServerInfo> result = null;
            try {
                // 登録済み機器一覧取得
                result = manager.getRegisteredMediaServerInfoList();
            } catch (SQLiteDiskIOException e) {
                throw new IllegalStateException(e);
            } catch (SQLiteDatabaseCorruptException e) {
                throw new IllegalStateException(e);
            } catch (SQLiteException e) {
                throw new IllegalStateException(e);
            } catch (RuntimeException e) {
                throw new IllegalStateException(e);
            }
            return result;
        }

        /**
         * The udn is passed through without a null check here. Whatever the manager does with a
         * null udn, any RuntimeException it throws comes back as IllegalStateException.
         */
        @Override
        public MediaServerInfo getMediaServer(String udn) {
            // 停止要求 (onDestroy) の発行後は呼び出し不可
            if (stopRequested.get()) {
                throw new IllegalStateException("already interrupted");
            }
            MediaServerInfo result = null;
            try {
                // 登録済み機器取得
                result = manager.getRegisteredMediaServerInfo(udn);
            } catch (SQLiteDiskIOException e) {
                throw new IllegalStateException(e);
            } catch (SQLiteDatabaseCorruptException e) {
                throw new IllegalStateException(e);
            } catch (SQLiteException e) {
                throw new IllegalStateException(e);
            } catch (RuntimeException e) {
                throw new IllegalStateException(e);
            }
            return result;
        }

        /**
         * Unlike the queued methods, this writes the record synchronously and does not null-check
         * info. Failures include the manager's checked RegistrationException and
         * RemoteServerInfoException, plus SQLiteFullException for a full database, and all are
         * wrapped.
         */
        @Override
        public void registerRecord(RegistrationRecord info) {
            // 停止要求 (onDestroy) の発行後は呼び出し不可
            if (stopRequested.get()) {
                throw new IllegalStateException("already interrupted");
            }
            try {
                // 登録済み機器更新
                manager.setRemoteServerRegiInfo(info);
            } catch (RegistrationException e) {
                throw new IllegalStateException(e);
            } catch (RemoteServerInfoException e) {
                throw new IllegalStateException(e);
            } catch (SQLiteFullException e) {
                throw new IllegalStateException(e);
            } catch (SQLiteDiskIOException e) {
                throw new IllegalStateException(e);
            } catch (SQLiteDatabaseCorruptException e) {
                throw new IllegalStateException(e);
            } catch (SQLiteException e) {
                throw new IllegalStateException(e);
            } catch (RuntimeException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Validates before queuing, so a bad argument reaches the caller instead of being logged
         * on the worker. The method returns as soon as the command is queued. The outcome arrives
         * later as a REGISTER_RESULT_NOTIFY broadcast with "udn" and "result" extras.
         */
        @Override
        public void addMediaServer(MediaServerInfo msInfo) {
            // 停止要求 (onDestroy) の発行後は呼び出し不可
            if (stopRequested.get()) {
                throw new IllegalStateException("already interrupted");
            }
            if (msInfo == null) {
                throw new IllegalArgumentException("info is null");
            }
            if (msInfo.getUdn() == null) {
                throw new IllegalArgumentException("info.getUdn() is null");
            }
            RegisterCommand task = new RegisterCommand(msInfo);
            // 機器登録処理 (キュー投入)
            boolean offered = taskQueue.offer(task);
            if (offered == false) {
                throw new IllegalStateException("failed to queue offer");
            }
        }

        /**
         * Stores the remote-access flag synchronously. SQLiteFullException is caught here because
         * this call writes to the database.
         */
        @Override
        public void setDiscoveryEnabled(boolean b) {
            // 停止要求 (onDestroy) の発行後は呼び出し不可
            if (stopRequested.get()) {
                throw new IllegalStateException("already interrupted");
            }
            try {
                // DLNAリモートアクセス機能 有効/無効設定
                manager.setRemoteAccessFlag(b);
            } catch (SQLiteFullException e) {
                throw new IllegalStateException(e);
            } catch (SQLiteDiskIOException e) {
                throw new IllegalStateException(e);
            } catch (SQLiteDatabaseCorruptException e) {
                throw new IllegalStateException(e);
            } catch (SQLiteException e) {
                throw new IllegalStateException(e);
            } catch (RuntimeException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Synchronous lookup. A RemoteServerInfoException from the manager is wrapped like the
         * SQLite failures.
         */
        @Override
        public ServerSettings getServerSettings(String udn) {
            // 停止要求 (onDestroy) の発行後は呼び出し不可
            if (stopRequested.get()) {
                throw new IllegalStateException("already interrupted");
            }
            ServerSettings result = null;
            try {
                // フォワード情報取得
                result = manager.getForwardInfo(udn);
            } catch (RemoteServerInfoException e) {
                throw new IllegalStateException(e);
            } catch (SQLiteDiskIOException e) {
                throw new IllegalStateException(e);
            } catch (SQLiteDatabaseCorruptException e) {
                throw new IllegalStateException(e);
            } catch (SQLiteException e) {
                throw new IllegalStateException(e);
            } catch (RuntimeException e) {
                throw new IllegalStateException(e);
            }
            return result;
        }

        /**
         * Returns once the command is queued. The worker later broadcasts UNREGISTER_RESULT_NOTIFY
         * with result 0 on success or -10000 on a caught failure.
         */
        @Override
        public void removeMediaServer(MediaServerInfo msInfo) {
            // 停止要求 (onDestroy) の発行後は呼び出し不可
            if (stopRequested.get()) {
                throw new IllegalStateException("already interrupted");
            }
            if (msInfo == null) {
                throw new IllegalArgumentException("info is null");
            }
            if (msInfo.getUdn() == null) {
                throw new IllegalArgumentException("info.getUdn() is null");
            }
            UnregisterCommand task = new UnregisterCommand(msInfo);
            // 機器登録解除処理 (キュー投入)
            boolean offered = taskQueue.offer(task);
            if (offered == false) {
                throw new IllegalStateException("failed to queue offer");
            }
        }

        /**
         * result needs no default: every catch rethrows, so the return is reached only after the
         * manager call has assigned it.
         */
        @Override
        public boolean isDiscoveryEnabled() {
            // 停止要求 (onDestroy) の発行後は呼び出し不可
            if (stopRequested.get()) {
                throw new IllegalStateException("already interrupted");
            }
            boolean result;
            try {
                // DLNAリモートアクセス機能 有効/無効フラグ取得
                result = manager.getRemoteAccessFlag();
            } catch (SQLiteDiskIOException e) {
                throw new IllegalStateException(e);
            } catch (SQLiteDatabaseCorruptException e) {
                throw new IllegalStateException(e);
            } catch (SQLiteException e) {
                throw new IllegalStateException(e);
            } catch (RuntimeException e) {
                throw new IllegalStateException(e);
            }
            return result;
        }

        /**
         * Only RuntimeException is caught, because the manager call throws no checked exception
         * that Java would require catching here.
         */
        @Override
        public List<ServerStatus> getServerStatuses() {
            // 停止要求 (onDestroy) の発行後は呼び出し不可
            if (stopRequested.get()) {
                throw new IllegalStateException("already interrupted");
            }
            List<ServerStatus> result = null;
            try {
                // 現在Session情報取得
                result = manager.getCurrentSessionInfoList();
            } catch (RuntimeException e) {
                throw new IllegalStateException(e);
            }
            return result;
        }

        /**
         * Synchronous lookup of one stored registration record by udn; the result is returned as
         * the manager gives it.
         */
        @Override
        public RegistrationRecord getRegistration(String udn) {
            // 停止要求 (onDestroy) の発行後は呼び出し不可
            if (stopRequested.get()) {
                throw new IllegalStateException("already interrupted");
            }
            RegistrationRecord result = null;
            try {
                // 登録済み機器情報取得
                result = manager.getRemoteServerRegiInfo(udn);
            } catch (SQLiteDiskIOException e) {
                throw new IllegalStateException(e);
            } catch (SQLiteDatabaseCorruptException e) {
                throw new IllegalStateException(e);
            } catch (SQLiteException e) {
                throw new IllegalStateException(e);
            } catch (RuntimeException e) {
                throw new IllegalStateException(e);
            }
            return result;
        }

        /**
         * Queues an IsRegisteredCommand and returns at once. The answer arrives as
         * IS_REGISTERED_RESULT_NOTIFY with an "isRegistered" boolean extra.
         */
        @Override
        public void updateMediaServer(MediaServerInfo msInfo) {
            // 停止要求 (onDestroy) の発行後は呼び出し不可
            if (stopRequested.get()) {
                throw new IllegalStateException("already interrupted");
            }
            if (msInfo == null) {
                throw new IllegalArgumentException("info is null");
            }
            if (msInfo.getUdn() == null) {
                throw new IllegalArgumentException("info.getUdn() is null");
            }
            IsRegisteredCommand task = new IsRegisteredCommand(msInfo);
            // 登録確認処理 (キュー投入)
            boolean offered = taskQueue.offer(task);
            if (offered == false) {
                throw new IllegalStateException("failed to queue offer");
            }
        }

        /**
         * Queues a StartSessionCommand for the udn. The worker then runs execStartSession, which
         * broadcasts SESSION_NOTIFY before and after calling manager.startSession.
         */
        @Override
        public void removeRegistration(String udn) {
            // 停止要求 (onDestroy) の発行後は呼び出し不可
            if (stopRequested.get()) {
                throw new IllegalStateException("already interrupted");
            }
            if (udn == null) {
                throw new IllegalArgumentException("udn is null");
            }
            StartSessionCommand task = new StartSessionCommand(udn);
            boolean offered = taskQueue.offer(task);
            if (offered == false) {
                throw new IllegalStateException("failed to queue offer");
            }
        }

        /**
         * Queues a StopSessionCommand for the udn. The worker then runs execStopSession, which
         * broadcasts SESSION_NOTIFY before and after calling manager.stopSession.
         */
        @Override
        public void resetServer(String udn) {
            // 停止要求 (onDestroy) の発行後は呼び出し不可
            if (stopRequested.get()) {
                throw new IllegalStateException("already interrupted");
            }
            if (udn == null) {
                throw new IllegalArgumentException("udn is null");
            }
            StopSessionCommand task = new StopSessionCommand(udn);
            boolean offered = taskQueue.offer(task);
            if (offered == false) {
                throw new IllegalStateException("failed to queue offer");
            }
        }

        /**
         * Synchronous session-state lookup for one udn. Only RuntimeException is caught, and it is
         * wrapped as IllegalStateException.
         */
        @Override
        public ServerStatus getServerStatus(String udn) {
            // 停止要求 (onDestroy) の発行後は呼び出し不可
            if (stopRequested.get()) {
                throw new IllegalStateException("already interrupted");
            }
            ServerStatus result = null;
            try {
                // Server状態取得
                result = manager.getCurrentSessionInfo(udn);
            } catch (RuntimeException e) {
                throw new IllegalStateException(e);
            }
            return result;
        }
    }

    /*
     * タスクキューを処理するワーカースレッド
     */
    private class RmsmsThread extends Thread implements Thread.UncaughtExceptionHandler {

        private final String threadTag = "RMSMS_Thread";

        /**
         * Holds the command being executed. It is set just before its exec method runs and cleared
         * afterwards, so the uncaught-exception handler can tell which command the thread died in.
         * Each RmsmsThread has its own reference.
         */
        private AtomicReference<RmsmCommand> currentTask;    ///< 現在実行中タスク

        /**
         * The thread installs itself as its own handler, so every replacement thread created by
         * uncaughtException also restarts itself on failure.
         */
        RmsmsThread() {
            currentTask = new AtomicReference<RmsmCommand>();
            setUncaughtExceptionHandler(this);
        }

        /**
         * Delegates to Thread.interrupt. onDestroy calls it to wake a worker blocked in
         * taskQueue.take().
         */
        @Override
        public void interrupt() {
            super.interrupt();
        }

        /**
         * 捕捉されない例外が発生したとき、実行中タスクのエラーを通知してから、
         * このスレッドを再起動します。
         */
        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            // Runs after run() has thrown anything other than a caught IllegalArgumentException.
            // Examples are the RuntimeException at the start of run, an Error from the manager, or
            // a failure in execStopSession's final session query.
            Logger.log(threadTag, "uncaughtException", throwable);
            if (stopRequested.get()) {
                // すでにonDestroyにおいて停止要求がだされているので、
                // スレッドを再起動する意味はない
                Logger.log(threadTag, "uncaughtException: Thread already interrupted");

            } else {
                // Null if the thread died outside an exec method, for example in run's initial
                // null check. In that case no broadcast is sent, but the thread is still
                // restarted.
                RmsmCommand task = currentTask.get();
                Intent intent = null;
                // Each branch broadcasts the same failure the exec method would have sent itself.
                // Register and unregister report result -10000, the registration check reports
                // isRegistered false, and either session command reports status 4 with reason
                // -10000.
                if (task != null) {
                    switch (task.getType()) {
                    case REGISTER:
                        if (task instanceof RegisterCommand) {
                            RegisterCommand registerTask = (RegisterCommand)task;
                            String udn = registerTask.getInfo().getUdn();
                            if (udn == null) {
                                Logger.log(threadTag, "REGISTER: udn is null");
                            } else {
                                intent = new Intent(
                                        "jp.co.prirolix.dlna.rmsm.api.s0002.action.REGISTER_RESULT_NOTIFY");
                                intent.putExtra("udn", udn);
                                intent.putExtra("result", -10000);
                            }
                        } else {
                            Logger.log(threadTag, "REGISTER: task is not correct.");
                        }
                        break;
                    case UNREGISTER:
                        if (task instanceof UnregisterCommand) {
                            UnregisterCommand registerTask = (UnregisterCommand)task;
                            String udn = registerTask.getInfo().getUdn();
                            if (udn == null) {
                                Logger.log(threadTag, "UNREGISTER: udn is null");
                            } else {
                                intent = new Intent(
                                        "jp.co.prirolix.dlna.rmsm.api.s0002.action.UNREGISTER_RESULT_NOTIFY");
                                intent.putExtra("udn", udn);
                                intent.putExtra("result", -10000);
                            }
                        } else {
                            Logger.log(threadTag, "UNREGISTER: task is not correct.");
                        }
                        break;
                    case IS_REGISTERED:
                        if (task instanceof IsRegisteredCommand) {
                            IsRegisteredCommand registerTask = (IsRegisteredCommand)task;
                            String udn = registerTask.getInfo().getUdn();
                            if (udn == null) {
                                Logger.log(threadTag, "IS_REGISTERED: udn is null");
                            } else {
                                intent = new Intent(
                                        "jp.co.prirolix.dlna.rmsm.api.s0002.action.IS_REGISTERED_RESULT_NOTIFY");
                                intent.putExtra("udn", udn);
                                intent.putExtra("isRegistered", false);
                            }
                        } else {
                            Logger.log(threadTag, "IS_REGISTERED: task is not correct.");
                        }
                        break;
                    case START_SESSION:
                        if (task instanceof StartSessionCommand) {
                            StartSessionCommand registerTask = (StartSessionCommand)task;
                            intent = new Intent(
                                    "jp.co.prirolix.dlna.rmsm.api.s0002.action.SESSION_NOTIFY");
                            intent.putExtra("eventType", "EVENT_TYPE_STATE_CHANGED");
                            intent.putExtra("udn", registerTask.getUdn());
                            intent.putExtra("status", 4);
                            intent.putExtra("reason", -10000);
                        } else {
                            Logger.log(threadTag, "START_SESSION: task is not correct.");
                        }
                        break;
                    case STOP_SEEEION:
                        if (task instanceof StopSessionCommand) {
                            StopSessionCommand registerTask = (StopSessionCommand)task;
                            intent = new Intent(
                                    "jp.co.prirolix.dlna.rmsm.api.s0002.action.SESSION_NOTIFY");
                            intent.putExtra("eventType", "EVENT_TYPE_STATE_CHANGED");
                            intent.putExtra("udn", registerTask.getUdn());
                            intent.putExtra("status", 4);
                            intent.putExtra("reason", -10000);
                        } else {
                            Logger.log(threadTag, "STOP_SEEEION: task is not correct.");
                        }
                        break;
                    default:
                        // 何もしない
                        break;
                    }
                }
                // intent stays null when there was no task, its type tag and class disagree, or
                // its udn is null. Only the restart happens then.
                if (intent != null) {
                    sendBroadcast(intent);
                }

                // The replacement thread starts with an empty currentTask and continues taking
                // from the same queue, so commands queued behind the failed one still run. The
                // failed command itself is not retried.
                Logger.log(threadTag, "RmsmsThread restart.");
                currentTask.set(null);
                worker = new RmsmsThread();
                worker.start();
            }
        }

        @Override
        public void run() {
            Logger.log(threadTag, "RmsmsThread run");
            // Throws instead of looping when the service fields are not ready. The handler then
            // restarts the thread, so onCreate must set both fields before starting a worker.
            if (taskQueue == null || manager == null) {
                throw new RuntimeException("m_queue or m_rmsm is null");
            }
            currentTask.set(null);
            while (true) {
                // onDestroyにて停止要求された場合は終了
                if (stopRequested.get()) {
                    Logger.log(threadTag, "RmsmsThread interrupted");
                    break;
                }
                RmsmCommand task = null;
                try {
                    // タスク取得(ブロッキング)
                    task = taskQueue.take();
                } catch (InterruptedException e) {
                    // An interrupt without a stop request is ignored and the loop waits again.
                    // Only the onDestroy path, which sets the flag before interrupting, ends the
                    // thread here.
                    if (stopRequested.get()) {
                        Logger.log(threadTag, "RmsmsThread interrupted");
                        break;
                    }
                    continue;
                }
                // onDestroyにて停止要求された場合は終了
                if (stopRequested.get()) {
                    Logger.log(threadTag, "RmsmsThread interrupted");
                    break;
                }

                try {
                    // Each case checks that the command's class matches its type tag before
                    // casting. A mismatch is logged and skipped, and currentTask is set only for
                    // commands that are actually executed.
                    switch (task.getType()) {
                    case REGISTER:
                        if (task instanceof RegisterCommand) {
                            currentTask.set(task);
                            RegisterCommand registerTask = (RegisterCommand)task;
                            execRegister(registerTask);
                        } else {
                            Logger.log(threadTag, "exec REGISTER: but task is not correct.");
                        }
                        break;
                    case UNREGISTER:
                        if (task instanceof UnregisterCommand) {
                            currentTask.set(task);
                            UnregisterCommand unregisterTask = (UnregisterCommand)task;
                            execUnregister(unregisterTask);
                        } else {
                            Logger.log(threadTag, "exec UNREGISTER: but task is not correct.");
                        }
                        break;
                    case IS_REGISTERED:
                        if (task instanceof IsRegisteredCommand) {
                            currentTask.set(task);
                            IsRegisteredCommand isRegisteredTask = (IsRegisteredCommand)task;
                            execIsRegistered(isRegisteredTask);
                        } else {
                            Logger.log(threadTag, "exec IS_REGISTERED: but task is not correct.");
                        }
                        break;
                    case START_SESSION:
                        if (task instanceof StartSessionCommand) {
                            currentTask.set(task);
                            StartSessionCommand startSessionTask = (StartSessionCommand)task;
                            execStartSession(startSessionTask);
                        } else {
                            Logger.log(threadTag, "exec START_SESSION: but task is not correct.");
                        }
                        break;
                    case STOP_SEEEION:
                        if (task instanceof StopSessionCommand) {
                            currentTask.set(task);
                            StopSessionCommand stopSessionTask = (StopSessionCommand)task;
                            execStopSession(stopSessionTask);
                        } else {
                            Logger.log(threadTag, "exec START_SESSION: but task is not correct.");
                        }
                        break;
                    default:
                        // 何もしない
                        break;
                    }
                } catch (IllegalArgumentException e) {
                    // 例外を無視
                    Logger.log(threadTag, "execute RMSM method: but task argument is not correct.", e);
                }
                // Cleared after every command, so a later failure outside an exec method is not
                // blamed on a finished command.
                currentTask.set(null);
            }
            Logger.log(threadTag, "RmsmsThread run end.");
        }

        private void execIsRegistered(RmsmCommand.IsRegisteredCommand task) {
            if (task == null) {
                Logger.log(threadTag, "execIsRegistered: task is null");
                throw new IllegalArgumentException("task is null");
            }
            // Stays false when the manager throws. Receivers therefore cannot tell a lookup
            // failure from a server that is not registered, because the catch blocks below are
            // empty.
            boolean result = false;
            MediaServerInfo info = task.getInfo();
            String udn = info.getUdn();
            if (udn == null) {
                Logger.log(threadTag, "execIsRegistered: udn is null");
                throw new IllegalArgumentException("udn is null");
            }
            try {
                // 例外発生時は未登録として通知する
                result = manager.isRegistered(info);
            } catch (RemoteServerInfoException e) {
            } catch (SQLiteDiskIOException e) {
            } catch (SQLiteDatabaseCorruptException e) {
            } catch (SQLiteException e) {
            } catch (IllegalArgumentException e) {
            } catch (RuntimeException e) {
            }
            // Sent after every check, whether it succeeded or failed, so each queued
            // IsRegisteredCommand yields exactly one broadcast.
            Intent intent = new Intent(
                    "jp.co.prirolix.dlna.rmsm.api.s0002.action.IS_REGISTERED_RESULT_NOTIFY");
            intent.putExtra("udn", udn);
            intent.putExtra("isRegistered", result);
            sendBroadcast(intent);
        }

        private void execRegister(RmsmCommand.RegisterCommand task) {
            if (task == null) {
                Logger.log(threadTag, "execRegister: task is null");
                throw new IllegalArgumentException("task is null");
            }
            // Stays 0 only if register returns normally. Any caught failure sets -10000. For
            // example, a SocketException during registration broadcasts result -10000 for that
            // udn.
            int result = 0;
            MediaServerInfo info = task.getInfo();
            String udn = info.getUdn();
            if (udn == null) {
                Logger.log(threadTag, "execRegister: udn is null");
                throw new IllegalArgumentException("udn is null");
            }
            try {
                // register reports success by returning normally, giving result 0. Every caught
                // failure maps to -10000. The SQLite subclasses must stay above SQLiteException,
                // because Java rejects a catch of a subclass placed after its superclass.
                manager.register(info);
            } catch (SQLiteFullException e) {
                result = -10000;
            } catch (SQLiteDiskIOException e) {
                result = -10000;
            } catch (SQLiteDatabaseCorruptException e) {
                result = -10000;
            } catch (SQLiteException e) {
                result = -10000;
            } catch (DeviceCertificateException e) {
                result = -10000;
            } catch (SecretParamException e) {
                result = -10000;
            } catch (RevocationListUnusableException e) {
                result = -10000;
            } catch (SocketException e) {
                result = -10000;
            } catch (AuthenticationException e) {
                result = -10000;
            } catch (RemoteAccessRegisterLimitException e) {
                result = -10000;
            } catch (DtcpipServiceNotRunningException e) {
                result = -10000;
            } catch (DtcpipServiceLimitException e) {
                result = -10000;
            } catch (DebuggerDetectedException e) {
                result = -10000;
            } catch (ServiceStateException e) {
                result = -10000;
            } catch (RemoteServerInfoException e) {
                result = -10000;
            } catch (IllegalArgumentException e) {
                result = -10000;
            } catch (RuntimeException e) {
                result = -10000;
            }
            Intent intent = new Intent(
                    "jp.co.prirolix.dlna.rmsm.api.s0002.action.REGISTER_RESULT_NOTIFY");
            intent.putExtra("udn", udn);
            intent.putExtra("result", result);
            sendBroadcast(intent);
        }

        private void execStartSession(RmsmCommand.StartSessionCommand task) {
            if (task == null) {
                Logger.log(threadTag, "execStartSession: task is null");
                throw new IllegalArgumentException("task is null");
            }
            // These values are broadcast only if startSession returns normally, giving status 2
            // with reason 0. A SocketException gives status 4 with reason -1000, and any other
            // RuntimeException gives status 4 with reason -10000.
            int status = 2;
            int reason = 0;
            // The lock is acquired only if it is not already held. It is released on failure only
            // if this call acquired it, so a lock kept for an earlier live session stays held.
            // Wake locks are reference counted by default, and acquiring only when unheld keeps
            // one release enough to free it.
            boolean wasAlreadyHeld = wakeLock.isHeld();
            if (wasAlreadyHeld == false) {
                Logger.log(threadTag, "racquire wl");
                wakeLock.acquire();
            }
            String udn = task.getUdn();

            // 接続中通知
            Intent intent = new Intent(
                    "jp.co.prirolix.dlna.rmsm.api.s0002.action.SESSION_NOTIFY");
            intent.putExtra("eventType", "EVENT_TYPE_STATE_CHANGED");
            intent.putExtra("udn", udn);
            intent.putExtra("status", 1);
            intent.putExtra("reason", 0);
            // Sent before the blocking startSession call. Each session start therefore produces
            // two SESSION_NOTIFY broadcasts for the udn: status 1 first, then the final status.
            sendBroadcast(intent);
            try {
                // Runs on the worker, so every queued command waits until this returns. On success
                // the wake lock stays held, and execStopSession releases it once no sessions
                // remain.
                manager.startSession(udn);
            } catch (SocketException e) {
                status = 4;
                reason = -1000;
                if (wasAlreadyHeld == false) {
                    releaseWakeLock();
                }
            } catch (IllegalArgumentException e) {
                if (wasAlreadyHeld == false) {
                    releaseWakeLock();
                }
                status = 4;
                reason = -10000;
            } catch (RuntimeException e) {
                if (wasAlreadyHeld == false) {
                    releaseWakeLock();
                }
                status = 4;
                reason = -10000;
            }
            // A fresh Intent is built for the final result instead of reusing the one already
            // broadcast.
            intent = new Intent(
                    "jp.co.prirolix.dlna.rmsm.api.s0002.action.SESSION_NOTIFY");
            intent.putExtra("eventType", "EVENT_TYPE_STATE_CHANGED");
            intent.putExtra("udn", udn);
            intent.putExtra("status", status);

            intent.putExtra("reason", reason);
            sendBroadcast(intent);
        }

        private void execStopSession(RmsmCommand.StopSessionCommand task) {
            if (task == null) {
                Logger.log(threadTag, "execStartSession: task is null");
                throw new IllegalArgumentException("task is null");
            }
            // Success broadcasts status 4 with reason 0, and a RuntimeException gives status 4
            // with reason -10000. An OutOfMemoryError gives status -1001 with reason -10000, while
            // other Errors are not caught and end the thread.
            int status = 4;
            int reason = 0;
            String udn = task.getUdn();

            // 切断中通知
            Intent intent = new Intent(
                    "jp.co.prirolix.dlna.rmsm.api.s0002.action.SESSION_NOTIFY");
            intent.putExtra("eventType", "EVENT_TYPE_STATE_CHANGED");
            intent.putExtra("udn", udn);
            intent.putExtra("status", 3);
            intent.putExtra("reason", 0);
            // Status 3 is broadcast before the blocking stopSession call, mirroring the pre-call
            // broadcast in execStartSession.
            sendBroadcast(intent);
            try {
                manager.stopSession(udn);
            } catch (IllegalArgumentException e) {
                reason = -10000;
            } catch (RuntimeException e) {
                reason = -10000;
            } catch (OutOfMemoryError e) {
                status = -1001;
                reason = -10000;
            }
            intent = new Intent(
                    "jp.co.prirolix.dlna.rmsm.api.s0002.action.SESSION_NOTIFY");
            intent.putExtra("eventType", "EVENT_TYPE_STATE_CHANGED");
            intent.putExtra("udn", udn);
            intent.putExtra("status", status);

            intent.putExtra("reason", reason);
            sendBroadcast(intent);

            // セッションが残っていなければWakeLockを解放
            if (manager.getCurrentSessionInfoList().isEmpty()) {
                releaseWakeLock();
            }
        }

        private void execUnregister(RmsmCommand.UnregisterCommand task) {
            if (task == null) {
                Logger.log(threadTag, "execUnregister: task is null");
                throw new IllegalArgumentException("task is null");
            }
            // Stays 0 when unregister returns normally. Every caught failure, including the
            // checked RegistrationException and RemoteServerInfoException, sets -10000 before the
            // single broadcast.
            int result = 0;
            MediaServerInfo info = task.getInfo();
            String udn = info.getUdn();
            if (udn == null) {
                Logger.log(threadTag, "execUnregister: udn is null");
                throw new IllegalArgumentException("udn is null");
            }
            try {
                manager.unregister(info);
            } catch (RegistrationException e) {
                result = -10000;
            } catch (SQLiteFullException e) {
                result = -10000;
            } catch (SQLiteDiskIOException e) {
                result = -10000;
            } catch (SQLiteDatabaseCorruptException e) {
                result = -10000;
            } catch (SQLiteException e) {
                result = -10000;
            } catch (RemoteServerInfoException e) {
                result = -10000;
            } catch (IllegalArgumentException e) {
                result = -10000;
            } catch (RuntimeException e) {
                result = -10000;
            }
            Intent intent = new Intent(
                    "jp.co.prirolix.dlna.rmsm.api.s0002.action.UNREGISTER_RESULT_NOTIFY");
            intent.putExtra("udn", udn);
            intent.putExtra("result", result);
            sendBroadcast(intent);
        }

        /**
         * Checks isHeld first because releasing a wake lock that is not held throws. That makes it
         * safe to call after a failed start or a stop when the lock is already free.
         */
        private void releaseWakeLock() {
            if (wakeLock.isHeld()) {
                Logger.log(threadTag, "release wl");
                wakeLock.release();
            } else {
                Logger.log(threadTag, "wl already released");
            }
        }
    }

    /**
     * <pre>
     * Bind時に使用されます。
     * Bindされる場合とは、
     * RemoteMediaServerManagerServiceと関連付けたいActivityから、
     * bindService()メソッドが呼ばれる場合です。
     *
     * 以下のように渡さなければなりません。
     *  Intent i = new Intent();
     *  i.setAction(
     *      "jp.co.prirolix.dlna.rmsm.api.s0002.action.SPECIFY");
     *  getApplicationContext().bindService(
     *      i,
     *      connection,
     *      Context.BIND_AUTO_CREATE);
     * </pre>
     *
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Returns null for any other action, so only binds using the documented action receive the
        // interface.
        IBinder result = null;
        if ("jp.co.prirolix.dlna.rmsm.api.s0002.action.SPECIFY".equals(intent.getAction())) {
            result = binder;
        }
        return result;
    }

    /**
     * Created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // The library is installed before the manager is constructed, which keeps this order of
        // steps.
        Environment env = Environment.getInstance();
        env.installLibrary(getApplicationContext());
        binder = new ServiceBinder();
        try {
            // An IOException from the constructor is rethrown unchecked, so service creation fails
            // rather than running without a manager.
            manager = new RemoteMediaServerManager(configPath);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Registers the service for session callbacks. onDestroy clears this before releasing the
        // manager.
        manager.setSessionListener(this);

        stopRequested = new AtomicBoolean(false);

        taskQueue = new LinkedBlockingQueue<RmsmCommand>();
        // WakeLock取得
        PowerManager service = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // Partial wake lock; it is only created here. execStartSession decides when to acquire it.
        wakeLock = service.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, logTag);

        // Started last, because run() throws if taskQueue or manager is still null.
        worker = new RmsmsThread();
        worker.start();
    }

    /**
     * ・Serviceが終了するときに呼び出されるコールバックです。<br />
     * ・RmsmsThreadを停止（interruptメソッドを呼ぶ）して、
     *  RemoteMediaServerManagerのリソースを解放します。<br />
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // The flag is set before the interrupt so the worker's InterruptedException path
            // breaks instead of continuing, and any late binder call is rejected.
            stopRequested.set(true);
            worker.interrupt();

            try {
                // Waits for the worker to finish its current command, which may be blocked in
                // startSession, so the manager is not released while in use. A SecurityException
                // from interrupt skips this join.
                worker.join();
            } catch (InterruptedException e) {
                Logger.log(logTag, "onDestroy: join interrupted.", e);
            }
        } catch (SecurityException e) {
            Logger.log(logTag, "onDestroy: thread interrupt failed", e);
        }

        worker = null;

        // Runs only after the worker has ended, unless the join was skipped or interrupted.
        manager.clearSessionListener();
        manager.release();
        manager = null;
        // A session started but never stopped leaves the lock held, so it is freed here.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        // The queue and binder are dropped, so a later onBind returns null. Commands still queued
        // are discarded.
        taskQueue = null;
        binder = null;
    }

}
