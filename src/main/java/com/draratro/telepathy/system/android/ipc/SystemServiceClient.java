/*
 * Client end of the IPC channel to ForegroundServiceHandler. Each public method builds an
 * IpcPayload with an operation number under RPC_TYPE_KEY plus its arguments, sends it with
 * sendRequest and reads the integer result under RPC_RETVAL. The key strings and operation numbers
 * here must match the ones the handler reads. putSettings holds the notification settings encoding
 * used by both the start and the settings update.
 */
package com.draratro.telepathy.system.android.ipc;

import com.draratro.telepathy.system.android.TpSystemAndroid;
import com.draratro.telepathy.common.core.NativeBacked;

public class SystemServiceClient extends IpcClient implements NativeBacked {
    public SystemServiceClient(String path) {
        super(path);
    }

/*-------------- Internal IPC protocol keys -----------------------------*/

    private final static String RPC_TYPE_KEY =	"RPC_TYPE_KEY";
    private final static String RPC_RETVAL = "RPC_RETVAL";

/*-------------- Internal IPC RPC method ID's ----------------------------*/

    private final static int RPC_METHOD_STARTSERVICE = 1;
    private final static int RPC_METHOD_STATUS = 2;
    private final static int RPC_METHOD_UPDATE_SETTINGS = 3;

/*-------------- Internal RPC argument keys ------------------------------*/

    private final static String TP_PORT_NO = "TP_PORT_NO";
    private final static String TP_CONFIG = "TP_CONFIG";
    private final static String TP_CONFIG2 = "TP_CONFIG2";
    private final static String TP_ID_GROUP = "TP_ID_GROUP";
    private final static String TP_NODE_ID = "TP_NODE_ID";
    private final static String TP_LOGOUTPUT = "TP_LOGOUTPUT";


    /**
     * The finish-with-app flag, the foreground flag and the icon are always written because the
     * handler unboxes them directly. The remaining settings are written only when they are
     * non-null.
     */
    private void putSettings(TpSystemAndroid.NotificationSettings settings, IpcPayload argsOut) {
        argsOut.put("SERVICE_SETTING_FINISH_WITH_APP", settings.finishWithApp);
        argsOut.put("SERVICE_SETTING_FOREGROUND", settings.foreground);
        argsOut.put("SERVICE_SETTING_NOTIFICATION_ICON", settings.notificationIcon);
        if (settings.notificationTitle != null) {
            argsOut.put("SERVICE_SETTING_NOTIFICATION_TITLE", settings.notificationTitle);
        }
        if (settings.notificationText != null) {
            argsOut.put("SERVICE_SETTING_NOTIFICATION_TEXT", settings.notificationText);
        }
        if (settings.notificationIntentPackage != null) {
            argsOut.put("SERVICE_SETTING_NOTIFICATION_INTENT_PACKAGE", settings.notificationIntentPackage);
        }
        if (settings.notificationIntentClass != null) {
            argsOut.put("SERVICE_SETTING_NOTIFICATION_INTENT_CLASS", settings.notificationIntentClass);
        }
        if (settings.notificationIntentUserData != null) {
            argsOut.put("SERVICE_SETTING_NOTIFICATION_INTENT_USERDATA", settings.notificationIntentUserData);
        }
        if (settings.notificationChannelId != null) {
            argsOut.put("SERVICE_SETTING_NOTIFICATION_CHANNEL_ID", settings.notificationChannelId);
        }
    }
    /**
     * currentPortNo is an out-parameter: on return code 0 its first element receives the port the
     * handler reports. That port can come from an earlier successful start rather than from
     * portNo. The whole reply is returned, so callers can read the return code and any other
     * values from it.
     */
    public IpcPayload startService(String cliConfig, String svrConfig, String logOutput, int portNo, int networkId, String node_id, int [] currentPortNo, TpSystemAndroid.NotificationSettings settings) {
        int rc;
        IpcPayload args = new IpcPayload();
        args.put(RPC_TYPE_KEY, RPC_METHOD_STARTSERVICE);
        args.put(TP_PORT_NO, portNo);
        args.put(TP_CONFIG, cliConfig);
        if (svrConfig != null) {
            args.put(TP_CONFIG2, svrConfig);

        }
        args.put(TP_ID_GROUP, networkId);
        if (node_id != null) {
            args.put(TP_NODE_ID, node_id);
        }
        if (logOutput != null) {
            args.put(TP_LOGOUTPUT, logOutput);
        }
        putSettings(settings, args);
        IpcPayload retVal = sendRequest(args);
        rc =  (Integer) retVal.getValue(RPC_RETVAL);
        if (rc == 0) {
            // Reached only on success, and on success the handler always includes TP_PORT_NO,
            // because its stored port is set by then.
            currentPortNo[0] = (Integer) retVal.getValue(TP_PORT_NO);
        }
        return retVal;
    }

    /**
     * Sends operation 2 with no arguments and returns the handler's code.
     */
    public int getStatus() {
        IpcPayload payload = new IpcPayload();
        payload.put(RPC_TYPE_KEY, RPC_METHOD_STATUS);
        return (Integer) sendRequest(payload).getValue(RPC_RETVAL);
    }

    /**
     * Sends only the notification settings; on the handler side this path does not touch the
     * native master.
     */
    public int updateSettings(TpSystemAndroid.NotificationSettings s) {
        IpcPayload args = new IpcPayload();
        args.put(RPC_TYPE_KEY, RPC_METHOD_UPDATE_SETTINGS);
        putSettings(s, args);
        return (Integer) sendRequest(args).getValue(RPC_RETVAL);
    }
}
