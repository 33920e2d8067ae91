package standins;

import android.content.Context;
import android.net.LocalServerSocket;
import android.net.LocalSocket;

import com.draratro.telepathy.system.android.ipc.ForegroundServiceHandler;
import com.draratro.telepathy.system.android.ipc.IpcPayload;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

/**
 * Stands in for the telepathy master process: TpMasterAndroidService with its native master
 * (libTpMasterAndroidJNI), which Android runs in a process of its own. In one JVM the app's
 * service code cannot play that part (its TpSystemMasterAndroid.initializeMaster waits for the
 * class lock that the client's TpSystemAndroid.initializeTp holds while it waits for the
 * service's answer), so this stand-in answers the client's IPC in its place, on the same local
 * socket "<files dir>/TPSYSTEMANDROID" and with the same frames ([int kind][int length][a
 * serialized IpcPayload]): op 1 starts the master on the given port (after the notification
 * checks that the service makes) and answers RPC_RETVAL and TP_PORT_NO, op 2 stops it, op 3
 * takes new notification settings. While the master runs it holds the lock on "tpstatus", as the
 * service process does, so the client sees it running and sees it gone after a stop.
 */
final class MasterProcessStandIn implements Runnable {
    private static MasterProcessStandIn instance;

    private final File filesDir;
    private final String socketName;
    private RandomAccessFile lockFile;
    private FileLock lock;
    private Integer port;

    private MasterProcessStandIn(Context context) {
        filesDir = context.getFilesDir();
        socketName = new File(filesDir, "TPSYSTEMANDROID").toString();
    }

    private LocalServerSocket server;

    static synchronized void start(Context context) {
        if (instance != null && instance.filesDir.equals(context.getFilesDir())) return;
        if (instance != null) instance.shutDown();
        instance = new MasterProcessStandIn(context.getApplicationContext());
        Thread t = new Thread(instance, "standin-master-process");
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void run() {
        try {
            synchronized (this) {
                server = new LocalServerSocket(socketName);
            }
        } catch (IOException e) {
            System.err.println("master stand-in: " + e);
            return;
        }
        while (true) {
            LocalServerSocket listening;
            synchronized (this) {
                listening = server;
            }
            if (listening == null) return;
            try {
                LocalSocket s = listening.accept();
                try {
                    serve(s);
                } finally {
                    s.close();
                }
            } catch (IOException | ClassNotFoundException e) {
                // a broken request ends only that connection; a closed server ends the loop
            }
        }
    }

    /** The process ends: its socket closes and its lock goes. */
    private synchronized void shutDown() {
        if (port != null) stopMaster();
        if (server != null) {
            try {
                server.close();
            } catch (IOException ignored) {
                // already closed
            }
            server = null;
        }
    }

    private void serve(LocalSocket s) throws IOException, ClassNotFoundException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        int kind = in.readInt();
        if (kind != 1) return;
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        IpcPayload request;
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data))) {
            request = (IpcPayload) ois.readObject();
        }
        IpcPayload reply = handle(request);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
            oos.writeObject(reply);
        }
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        out.writeInt(2);
        out.writeInt(bytes.size());
        out.write(bytes.toByteArray());
        out.flush();
    }

    private synchronized IpcPayload handle(IpcPayload req) {
        IpcPayload rv = new IpcPayload();
        Object op = req.get("RPC_TYPE_KEY");
        int rc;
        if (Integer.valueOf(1).equals(op)) {
            rc = notificationOk(req) ? startMaster(req) : 2;
            if (port != null) rv.put("TP_PORT_NO", port);
        } else if (Integer.valueOf(2).equals(op)) {
            rc = stopMaster();
        } else if (Integer.valueOf(3).equals(op)) {
            rc = notificationOk(req) ? 0 : 2;
        } else {
            rc = 9;
        }
        rv.put("RPC_RETVAL", rc);
        return rv;
    }

    private static boolean notificationOk(IpcPayload req) {
        Object icon = req.get("SERVICE_SETTING_NOTIFICATION_ICON");
        Object fg = req.get("SERVICE_SETTING_FOREGROUND");
        if (!(icon instanceof Integer) || !(fg instanceof Boolean) || !(req.get("SERVICE_SETTING_FINISH_WITH_APP") instanceof Boolean)) {
            return false;
        }
        return ForegroundServiceHandler.checkNotificationArgs((Boolean) fg, (String) req.get("SERVICE_SETTING_NOTIFICATION_TITLE"),
                (Integer) icon, (String) req.get("SERVICE_SETTING_NOTIFICATION_INTENT_PACKAGE"),
                (String) req.get("SERVICE_SETTING_NOTIFICATION_INTENT_CLASS"), (String) req.get("SERVICE_SETTING_NOTIFICATION_CHANNEL_ID"));
    }

    /** The native master's start: a port in range and an existing internal-storage folder. */
    private int startMaster(IpcPayload req) {
        Object p = req.get("TP_PORT_NO");
        if (!(p instanceof Integer) || (Integer) p <= 0 || (Integer) p > 65535 || !filesDir.isDirectory()) return 2;
        if (port != null) return 0;
        try {
            lockFile = new RandomAccessFile(new File(filesDir, "tpstatus"), "rw");
            lock = lockFile.getChannel().lock();
        } catch (IOException e) {
            return 11003;
        }
        port = (Integer) p;
        Link.masterPort = port;
        return 0;
    }

    private int stopMaster() {
        if (port == null) return 3;
        port = null;
        Link.masterPort = -1;
        Link.closeAll();
        try {
            lock.release();
            lockFile.close();
        } catch (IOException ignored) {
            // the process is gone either way
        }
        return 0;
    }
}
