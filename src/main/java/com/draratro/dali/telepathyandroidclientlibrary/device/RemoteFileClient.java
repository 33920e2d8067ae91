/*
 * Performs file operations on one peer host (stat, access check, metadata lookup, rename,
 * directory listing, delete and mkdir) through a native file context that is created and connected
 * lazily. Each public operation calls ensureConnected with a fresh holder object, runs its native
 * call while synchronized on this client, and releases the holder in finally. Nonzero statuses
 * become TelepathyException2, and some statuses also start an asynchronous disconnect of the whole
 * host. close frees the context and deregisters the session, after which the next operation builds
 * a new context.
 */
package com.draratro.dali.telepathyandroidclientlibrary.device;

import android.os.Handler;
import android.os.HandlerThread;

import com.draratro.dali.codec.Logger;
import com.draratro.telepathy.common.core.TpKeyValueContainer;
import com.draratro.telepathy.remotefile.TpRemoteFileContext;
import com.draratro.telepathy.remotefile.TpRemoteFileDirEntry;
import com.draratro.telepathy.remotefile.TpRemoteFileManager;
import com.draratro.telepathy.remotefile.TpRemoteFileStat;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Remote file access client.
 */
public class RemoteFileClient extends ConnectionManager.ClientSession {
    /**
     * Null until ensureConnected creates it and again after close; each operation rechecks it
     * under this client's monitor because close can run on another thread.
     */
    private TpRemoteFileContext context;
    /**
     * Serialises ensureConnected on this client, so one thread's creation and connect of the
     * context do not interleave with another's.
     */
    private final Object lock2 = new Object();

    /**
     * Once a listing has started, calls arrive on a dedicated handler thread in the order onStart,
     * zero or more onEntries, then onEnd.
     */
    public interface ListCallback {
        void onStart();
        void onEntries(List<FileRecord> fileRecords);
        void onEnd();
    }

    public RemoteFileClient(String host) {
        super(host);
    }

    /**
     * Returns at once if a context already exists; otherwise it acquires the manager, which
     * registers this session, creates the context under lock and connects it under this client's
     * monitor. On failure it closes the client and releases the holder before rethrowing, so
     * callers only unlock after a successful return.
     */
    private void ensureConnected(Object holder) throws TelepathyException2 {
        String peerDeviceId = getHost();
        try {
            synchronized (lock2) {
                synchronized (lock) {
                    if (context != null) {
                        return;
                    }
                    TpRemoteFileManager remoteFileManager = acquireManager(holder);
                    Logger.debug("RemoteFileContext", "instantiating... " + peerDeviceId);
                    TpRemoteFileContext[] reqContextList = new TpRemoteFileContext[1];
                    int result = TpRemoteFileContext.create(reqContextList, remoteFileManager);
                    if (result != 0) {
                        Logger.warn("RemoteFileContext", "instantiate failed " + peerDeviceId);
                        throw new TelepathyException2(result);
                    }
                    context = reqContextList[0];
                }
                synchronized (this) {
                    // Rechecked because close can null the context between leaving lock and
                    // entering this monitor.
                    if (context == null) {
                        throw new TelepathyException2(1);
                    }
                    Logger.debug("RemoteFileContext", "connecting... " + peerDeviceId);
                    int result = context.connect(DeviceIdUtil.toDeviceId(getHost()), -1);
                    if (result != 0) {
                        // Statuses 201, 202 and 203 disconnect the host asynchronously, and status
                        // 3, logged as an invalid state, stops the whole Telepathy system; in
                        // every case the exception is still thrown afterwards.
                        switch (result) {
                            case 202:
                            case 201:
                            case 203:
                                disconnectAsync();
                                break;
                            case 3:
                                Logger.error("RemoteFileContext", "Telepathy !!!!!!!!!!INVALID_STATE!!!!!!!!!!");
                                TelepathySystem.getInstance().stopSystem(true);
                                break;
                            default:
                        }
                        Logger.warn("RemoteFileContext", "connect failed " + peerDeviceId);
                        throw new TelepathyException2(result);
                    }
                    Logger.debug("RemoteFileContext", "connected " + peerDeviceId);
                }
            }
        }catch(TelepathyException2 e){
            // Closing frees a half-set-up context and removes this session from the manager, so
            // the next call starts from scratch.
            try {
                close();
            }catch(TelepathyException2 e2){
                Logger.info("RemoteFileContext", "", e2);
            }
            unlock(holder);
            throw e;
        }
    }

    /**
     * A RangeInfo built by getStat carries the file mode in offset, so the mode bit is tested on
     * that field. Example: mode 0x41ED gives true, 0x81A4 gives false.
     */
    public static boolean isDirectory(RangeInfo remoteFileStat) {
        // 0x4000 is the directory bit of the file mode
        return (remoteFileStat.offset & 0x4000L) != 0;
    }

    /**
     * Get file status.
     *
     * @param remoteFilePath [in]
     * @throws TelepathyException2
     * @return status of file
     */
    public RangeInfo getStat(String remoteFilePath) throws TelepathyException2, FileNotFoundException {
        // Status 6 becomes FileNotFoundException instead of TelepathyException2. The native stat
        // object is deleted in finally once its mode, size and modified time have been read into
        // the RangeInfo.
        TpRemoteFileStat remoteFileStat = null;
        Object o = new Object();
        ensureConnected(o);
        try {
            synchronized (this) {
                if (context == null) {
                    throw new TelepathyException2(1);
                }
                remoteFileStat = new TpRemoteFileStat();
                int result = context.stat(remoteFilePath, remoteFileStat, -1);
                if (result == 6) {
                    throw new FileNotFoundException();
                }
                if (result != 0) {
                    if (result == 202 || result == 501) {
                        disconnectAsync();
                    }
                    throw new TelepathyException2(result);
                }
                return new RangeInfo(remoteFileStat.getMode(), remoteFileStat.getSize(), remoteFileStat.getModifiedTime());
            }
        } finally {
            if(remoteFileStat != null){
                remoteFileStat.delete();
            }
            unlock(o);
        }
    }

    /**
     * Connects if needed and releases the holder straight away; ensureConnected cleans up after
     * itself, so no finally is needed here.
     */
    public void checkConnection() throws TelepathyException2 {
        Object o = new Object();
        ensureConnected(o);
        unlock(o);
    }

    /**
     * Check if remote file exists.
     *
     * @param remoteFilePath
     * @return exist => true, not exist => false
     */
    public boolean exists(String remoteFilePath) throws TelepathyException2 {
        Object o = new Object();
        ensureConnected(o);
        try {
            synchronized (this) {
                if (context == null) {
                    throw new TelepathyException2(1);
                }
                // Status 0 gives true and 6 gives false; any other status throws, and 202 or 501
                // also disconnects the host.
                int result = context.access(remoteFilePath, 1L, -1);
                if (result == 0) {
                    return true;
                }
                if (result == 6) {
                    return false;
                }
                if (result == 202 || result == 501) {
                    disconnectAsync();
                }
                throw new TelepathyException2(result);
            }
        }finally {
            unlock(o);
        }
    }

    /**
     * Requests a single metadata group named attributeToGet and returns its string value. If the
     * reported value type is not 80, that type number itself is thrown as the status. The
     * key-value container is closed in the inner finally on every path.
     */
    public String getAttribute(String remoteFilePath, String attributeToGet) throws TelepathyException2 {
        Object o = new Object();
        ensureConnected(o);
        try {
            synchronized (this) {
                if (context == null) {
                    throw new TelepathyException2(1);
                }
                String[] groups = new String[1];
                groups[0] = attributeToGet;
                TpKeyValueContainer values = new TpKeyValueContainer();
                try {
                    int result = context.getMeta(remoteFilePath, groups, groups.length, values, -1);
                    if (result != 0) {
                        if (result == 202 || result == 501) {
                            disconnectAsync();
                        }
                        throw new TelepathyException2(result);
                    }
                    int type = values.getValueType(groups[0]);
                    if (type != 80) {
                        throw new TelepathyException2(type);
                    }
                    return values.getString(groups[0]);
                } finally {
                    values.close();
                }
            }
        } finally {
            unlock(o);
        }
    }

    /**
     * Rename remote file.
     *
     * @param currentRemoteFilePath
     * @param newRemoteFilePath
     */
    public void rename(String currentRemoteFilePath, String newRemoteFilePath) throws TelepathyException2 {
        Object o = new Object();
        ensureConnected(o);
        try {
            synchronized (this) {
                if (context == null) {
                    throw new TelepathyException2(1);
                }
                // As in the other single-call operations, status 202 or 501 also disconnects the
                // host asynchronously before throwing.
                int result = context.rename(currentRemoteFilePath, newRemoteFilePath, -1L);
                if (result != 0) {
                    if (result == 202 || result == 501) {
                        disconnectAsync();
                    }
                    throw new TelepathyException2(result);
                }
            }
        }finally {
            unlock(o);
        }
    }

    /**
     * Get file list in the specified remote directory.
     *
     * @param path
     * @param attrs
     * @param callback
     */
    public void listDirectory(final String path, String[] attrs, final ListCallback callback) throws FileNotFoundException, TelepathyException2 {
        // With attrs null a one-slot array is passed with length 0, so no attributes are
        // requested, yet attrsCopy[0] still exists for the per-entry lookup below.
        String[] attrsCopy;
        int length;
        if (attrs == null) {
            attrsCopy = new String[1];
            length = 0;
        } else {
            attrsCopy = attrs;
            length = attrsCopy.length;
        }

        Object o = new Object();
        ensureConnected(o);

        // A new HandlerThread per listing delivers callbacks off the calling thread; it is quit
        // from inside the onEnd task, so every earlier posted callback has run by then.
        final HandlerThread thread = new HandlerThread("lsCallbackThread");
        thread.start();
        final Handler handler = new Handler(thread.getLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onStart();
            }
        });

        try {
            synchronized (this) {
                if (context == null) {
                    throw new TelepathyException2(1);
                }
                int result = context.openDir(path, attrsCopy, length, -1);
                if (result != 0) {
                    // Status 6 throws FileNotFoundException without disconnecting; 202 and 501
                    // close the directory and disconnect asynchronously, then fall through to the
                    // TelepathyException2.
                    switch (result) {
                        case 6:
                            throw new FileNotFoundException();
                        case 202:
                        case 501:
                            context.closeDir(-1);
                            disconnectAsync();
                    }
                    throw new TelepathyException2(result);
                }
                // Ensures exactly one slash between directory and entry name. Example: "/a"
                // becomes "/a/", "/a/" stays as is, and entry "b" then yields "/a/b".
                final String baseDir = (path.lastIndexOf("/") == (path.length() - 1)) ? path : (path + "/");
                TpRemoteFileDirEntry[] dirEntries = new TpRemoteFileDirEntry[64];
                final long[] entriesNum = new long[1];
                do {
                    // Reads up to 64 entries per call into the reused array; entriesNum reports
                    // how many slots were filled in this batch.
                    result = context.readDir(dirEntries, 64L, entriesNum, -1);
                    // 8 marks the last batch of entries
                    if ((result != 0) && (result != 8)) {
                        throw new TelepathyException2(result);
                    }
                    List<FileRecord> fileRecords = new ArrayList<FileRecord>();
                    for (int i = 0; i < entriesNum[0]; i++) {
                        TpRemoteFileStat remoteFileStat = dirEntries[i].getStat();
                        RangeInfo rangeInfo = new RangeInfo(remoteFileStat.getMode(), remoteFileStat.getSize(), remoteFileStat.getModifiedTime());
                        TpKeyValueContainer values = dirEntries[i].getMeta();
                        // Only the first requested attribute is kept per record; entries without
                        // metadata get null.
                        String attr = values != null ? values.getString(attrsCopy[0]) : null;
                        final String remoteFilePath = baseDir + dirEntries[i].getName();
                        fileRecords.add(new FileRecord(remoteFilePath, rangeInfo, attr));
                    }
                    // A new list is built per batch, so each posted callback gets its own records.
                    final List<FileRecord> fileRecordsCopy = fileRecords;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onEntries(fileRecordsCopy);
                        }
                    });
                    // The native entries are freed only after their name, stat and metadata were
                    // read for this batch, leaving the array ready for the next readDir.
                    context.freeDirEntries(dirEntries, entriesNum[0]);
                }while (result != 8);
            }
        }finally {
            // Posted even when the listing fails, so every listing that posted onStart also posts
            // onEnd.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onEnd();
                    thread.quit();
                }
            });
            // A closeDir failure is only logged, so it does not replace an exception already
            // thrown from the try block.
            synchronized (this){
                if (context != null) {
                    int result = context.closeDir(-1);
                    if (result != 0) {
                        Logger.info("RemoteFileContext", "", new TelepathyException2(result));
                    }
                }
            }
            unlock(o);
        }
    }

    /**
     * Delete remote file.
     *
     * @param remoteFilePath
     */
    public void deleteFile(String remoteFilePath) throws TelepathyException2 {
        Object o = new Object();
        ensureConnected(o);
        try {
            synchronized (this) {
                if (context == null) {
                    throw new TelepathyException2(1);
                }
                int result = context.unlink(remoteFilePath, -1);
                if (result != 0) {
                    if (result == 202 || result == 501) {
                        disconnectAsync();
                    }
                    throw new TelepathyException2(result);
                }
            }
        }finally {
            unlock(o);
        }
    }

    /**
     * Delete remote directory.
     *
     * @param remoteDirPath
     */
    public void deleteDirectory(String remoteDirPath) throws TelepathyException2 {
        Object o = new Object();
        ensureConnected(o);
        try {
            synchronized (this) {
                if (context == null) {
                    throw new TelepathyException2(1);
                }
                int result = context.removeDir(remoteDirPath, -1);
                if (result != 0) {
                    if (result == 202 || result == 501) {
                        disconnectAsync();
                    }
                    throw new TelepathyException2(result);
                }
            }
        }finally {
            unlock(o);
        }
    }

    /**
     * Create remote directory.
     *
     * @param remoteDirPath
     */
    public void createDirectory(String remoteDirPath) throws TelepathyException2 {
        Object o = new Object();
        ensureConnected(o);
        try {
            synchronized (this) {
                if (context == null) {
                    throw new TelepathyException2(1);
                }
                int result = context.makeDir(remoteDirPath, -1);
                if (result != 0) {
                    if (result == 202 || result == 501) {
                        disconnectAsync();
                    }
                    throw new TelepathyException2(result);
                }
            }
        }finally {
            unlock(o);
        }
    }

    /**
     * Package-level accessor that RemoteFileReader uses to build a reader on this client's
     * context; it connects if needed and releases the holder before returning, and the returned
     * context is freed when this client is closed.
     */
    TpRemoteFileContext getContext() throws TelepathyException2 {
        synchronized (ConnectionManager.lock){
            Object o = new Object();
            ensureConnected(o);
            unlock(o);
            return context;
        }
    }

    /**
     * Cancels pending native work and then frees the context while holding lock and this monitor,
     * so no operation on this client is using it; super.close then deregisters the session, which
     * may arm the host's delayed disconnect.
     */
    @Override
    public void close() throws TelepathyException2 {
        synchronized (ConnectionManager.lock){
            if (context != null) {
                context.cancel();
                synchronized (this) {
                    context.free();
                    context = null;
                    Logger.debug("RemoteFileContext", "free " + getHost());
                }
            }
            super.close();
        }
    }
}
