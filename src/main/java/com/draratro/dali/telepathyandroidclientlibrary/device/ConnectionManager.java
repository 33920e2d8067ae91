/*
 * Keeps one process-wide remote file manager and tracks, per peer host, the client sessions that
 * use it. Sessions reach connect through acquireManager, which creates the manager lazily, opens
 * the peer connection for the first session on a host and notifies listeners. releaseSession drops
 * a session and, when a host has none left, schedules a disconnect ten seconds later. disconnect
 * closes a host's sessions, tears down its peer link, notifies listeners and detaches the manager
 * once no host remains, with most state changes made under lock and listeners and timers guarded
 * by their own monitors.
 */
package com.draratro.dali.telepathyandroidclientlibrary.device;

import com.draratro.dali.codec.Logger;
import com.draratro.dali.telepathyandroidclientlibrary.common.ConnectionSettings;
import com.draratro.telepathy.common.core.NodeId;
import com.draratro.telepathy.common.core.TpApp;
import com.draratro.telepathy.remotefile.TpRemoteFileManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ConnectionManager extends TelepathySystem.TelepathyUser{
    private static ConnectionManager instance;
    private TpRemoteFileManager manager;
    /**
     * Maps a peer host string to the sessions using its connection; an entry exists from a
     * successful peer connect until disconnect removes it, and an empty list means the host is
     * waiting for its delayed disconnect.
     */
    private final Map<String, List<ClientSession>> connections = new HashMap<String, List<ClientSession>>();
    private final List<ConnectionListener> listeners = new ArrayList<ConnectionListener>();
    /**
     * Registered as a revoke listener when the manager is created; a lost session is disconnected
     * on a new thread, so the disconnect, which takes lock, runs outside the notifying thread.
     */
    private NameCallback networkListener = new NameCallback() {
        @Override
        public void onSessionLost(final String name) {
            new Thread(){
                @Override
                public void run(){
                    disconnect(name);
                }
            }.start();
        }
    };
    /**
     * Holds at most one pending disconnect timer per host; the explicit synchronized blocks around
     * it make cancel-and-replace a single step.
     */
    private final Map<String, Timer> disconnectTimers = Collections.synchronizedMap(new HashMap<String, Timer>());

    public interface ConnectionListener {
        public void onConnected(String name);
        public void onDisconnected(String name);
    }

    /**
     * Base for per-host sessions that routes manager acquisition, release and closing back through
     * the singleton, so each session is counted in connections.
     */
    static abstract class ClientSession extends SharedLockBase {
        private final String host;
        protected ClientSession(String host){
            this.host = host;
        }

        /**
         * The holder object identifies this acquisition; the caller later passes the same holder
         * to unlock.
         */
        protected TpRemoteFileManager acquireManager(Object holder) throws TelepathyException2{
            return ConnectionManager.getInstance().connect(this, holder);
        }

        /**
         * Subclasses override this to free their own native handle first and then call it to drop
         * the session from its host's list.
         */
        public void close() throws TelepathyException2 {
            ConnectionManager.getInstance().releaseSession(this);
        }

        protected void unlock(Object holder){
            ConnectionManager.getInstance().release(holder);
        }

        protected String getHost() {
            return host;
        }

        /**
         * Disconnects the whole host on a separate thread, which closes every session on that
         * host, this one included.
         */
        protected void disconnectAsync(){
            new Thread(){
                @Override
                public void run(){
                    ConnectionManager.getInstance().disconnect(host);
                }
            }.start();
        }
    }

    private ConnectionManager(){
    }

    /**
     * Returns the shared manager and, when a session is given, also registers it under its host,
     * connecting to the peer only if it is the first session there. A null session just ensures
     * the manager exists, which is how getConnectionSettings uses it. On any TelepathyException2
     * the host is disconnected and the holder released before rethrowing, so callers do not clean
     * up after a failed connect.
     */
    private TpRemoteFileManager connect(ClientSession clientSession, Object holder) throws TelepathyException2 {
        try {
            synchronized (lock) {
                if (manager == null) {
                    Logger.debug("RemoteFileManager", "instantiating...");
                    TpApp app = attach(holder);
                    TpRemoteFileManager[] reqManagerList = new TpRemoteFileManager[1];
                    // create fills the one-element array as an out parameter and returns a status;
                    // a nonzero status leaves manager unset and the failure is thrown.
                    int result = TpRemoteFileManager.create(reqManagerList, app, 2);
                    if (result != 0) {
                        Logger.warn("RemoteFileManager", "instantiate failed");
                        throw new TelepathyException2(result);
                    }
                    manager = reqManagerList[0];
                    Logger.debug("RemoteFileManager", "instantiated");
                    // Revoke listening starts together with the manager and is removed in detach.
                    DeviceCaptureClient.getInstance().addRevokeListener(networkListener);
                }
                if (clientSession == null) {
                    return manager;
                }
                String peerDeviceId = clientSession.getHost();
                List<ClientSession> connectionList = connections.get(peerDeviceId);
                if (connectionList == null) {
                    Logger.debug("RemoteFileManager", "connecting... " + peerDeviceId);
                    int result = manager.connect(DeviceIdUtil.toDeviceId(peerDeviceId), -1);
                    if (result != 0) {
                        Logger.warn("RemoteFileManager", "connect failed");
                        // For status 501 the device is also released before failing; an error from
                        // that release is only logged, so the original status is still what gets
                        // thrown.
                        if (result == 501) {
                            try {
                                DeviceCaptureClient.getInstance().releaseDevice(peerDeviceId, true);
                            } catch (TelepathyException2 e) {
                                Logger.info("RemoteFileManager", "", e);
                            }
                        }
                        throw new TelepathyException2(result);
                    }
                    Logger.debug("RemoteFileManager", "connected " + peerDeviceId);
                    // The list is stored only after a successful peer connect, so a host key
                    // present in connections implies an open peer link.
                    connectionList = new ArrayList<ClientSession>();
                    connections.put(peerDeviceId, connectionList);
                    synchronized (listeners) {
                        for (ConnectionListener listener : listeners) {
                            listener.onConnected(peerDeviceId);
                        }
                    }
                }
                // Registering the same session twice is ignored, so the list size stays an exact
                // count of distinct sessions.
                if (!connectionList.contains(clientSession)) {
                    connectionList.add(clientSession);
                    Logger.debug("RemoteFileManager", "connection " + connections.size() + "; " + peerDeviceId + ":" + connectionList.size());
                }
                return manager;
            }
        }catch(TelepathyException2 e){
            // Rollback path: disconnect removes this host's entry and closes any session already
            // registered for it.
            if(clientSession != null){
                disconnect(clientSession.getHost());
            }
            release(holder);
            throw e;
        }
    }

    /**
     * Example: two readers on host A; closing the first leaves size 1 and nothing else happens,
     * closing the second leaves size 0 and arms a 10 second timer, so a session added within that
     * window keeps the open connection.
     */
    private void releaseSession(ClientSession clientSession){
        synchronized (lock){
            List<ClientSession> connectionList = connections.get(clientSession.host);
            if(connectionList != null){
                connectionList.remove(clientSession);
                Logger.debug("RemoteFileManager", "connection " + connections.size() + "; " + clientSession.host + ":" + connectionList.size());
                if(connectionList.size() == 0){
                    scheduleDisconnect(clientSession.host, 10 * 1000);
                }
            }
        }
    }

    /**
     * Replaces any pending timer for the host. When it fires it disconnects only if the host is
     * still present with an empty session list, so a session registered meanwhile keeps the
     * connection alive; the timer then cancels its own thread and removes its map entry.
     */
    private void scheduleDisconnect(final String host, long delay){
        synchronized (disconnectTimers){
            cancelTimer(host);
            final Timer timer = new Timer("RemoteFileManager Disconnect timer");
            disconnectTimers.put(host, timer);
            timer.schedule(new TimerTask(){
                @Override
                public void run(){
                    synchronized (ConnectionManager.lock) {
                        List<ClientSession> clientSessions = connections.get(host);
                        if (clientSessions != null) {
                            if (clientSessions.size() == 0) {
                                disconnect(host);
                            }
                        }
                    }
                    timer.cancel();
                    disconnectTimers.remove(host);
                }
            }, delay);
        }
    }

    /**
     * Lazily creates the single instance; synchronizing on the class keeps concurrent first calls
     * from creating two.
     */
    public static synchronized ConnectionManager getInstance(){
        if(instance == null){
            instance = new ConnectionManager();
        }
        return instance;
    }

    private void cancelAllTimers(){
        synchronized (disconnectTimers){
            // Iterates over a copy of the keys because cancelTimer removes entries from the map it
            // would otherwise be walking.
            for(String host : new HashSet<String>(disconnectTimers.keySet())){
                cancelTimer(host);
            }
        }
    }

    private void cancelTimer(String host){
        synchronized (disconnectTimers){
            Timer timer = disconnectTimers.remove(host);
            if(timer != null){
                timer.cancel();
            }
        }
    }

    /**
     * Disconnects every host, stops revoke listening, then cancels and frees the native manager
     * and sets it to null, so the next connect creates a fresh one.
     */
    @Override
    public void detach(){
        synchronized (lock) {
            cancelAllTimers();
            // Walks a copy of the keys because disconnect removes entries from connections.
            for(String peerDeviceId : new HashSet<String>(connections.keySet())){
                disconnect(peerDeviceId);
            }
            DeviceCaptureClient.getInstance().removeRevokeListener(networkListener);
            if (manager != null) {
                manager.cancel();
                synchronized (this) {
                    Logger.debug("RemoteFileManager", "freeing...");
                    manager.free();
                    manager = null;
                    Logger.debug("RemoteFileManager", "free");
                }
            }
            super.detach();
        }
    }

    public void addListener(ConnectionListener listener){
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * The host entry is removed before its sessions are closed, so their close calls reach
     * releaseSession, find no list and arm no new timer. Listeners hear onDisconnected only if the
     * host had an entry, but detach runs whenever no hosts remain, even for an unknown host.
     */
    public void disconnect(String host){
        synchronized (lock){
            cancelTimer(host);
            List<ClientSession> connectionList = connections.remove(host);
            if(connectionList != null){
                for(ClientSession clientSession : new ArrayList<ClientSession>(connectionList)){
                    try {
                        clientSession.close();
                    } catch (TelepathyException2 e) {
                        Logger.info("RemoteFileManager", "", e);
                    }
                }

                if (manager != null) {
                    Logger.debug("RemoteFileManager", "disconnecting... " + host);
                    NodeId nodeId = DeviceIdUtil.toDeviceId(host);
                    manager.disconnectDefault(nodeId);
                    Logger.debug("RemoteFileManager", "disconnected " + host);
                }

                synchronized (listeners) {
                    for (ConnectionListener listener : listeners) {
                        listener.onDisconnected(host);
                    }
                }
            }
            if(connections.size() == 0){
                detach();
            }
        }
    }

    /**
     * Holds the manager through a throwaway holder for the whole query and releases it in finally.
     * Returns null when the peer's P2P setup is not valid. The address and direction are fetched
     * only for resolved type 1, which ConnectionSettings reads as DIRECT_TCP; for example type 4
     * becomes RELAY_TCP with UNDEF direction and no address lookup.
     */
    public ConnectionSettings getConnectionSettings(final String host) throws TelepathyException2 {
        Object o = new Object();
        connect(null, o);
        try {
            synchronized (this) {
                if (manager == null) {
                    throw new TelepathyException2(1);
                }

                final NodeId nodeId = DeviceIdUtil.toDeviceId(host);
                if (!manager.isP2PSetupValidDefault(nodeId)) {
                      return null;
                }
                int[] connType = new int[1];
                int result = manager.getP2PResolvedType(nodeId, connType);
                if (result != 0) {
                    throw new TelepathyException2(result);
                }
                String[] ip_address = new String[1];
                int[] port = new int[1];
                int[] direction = new int[1];
                direction[0] = 0;

                if (connType[0] == 1) {
                    result = manager.getP2PResolvedAddr(nodeId, ip_address, port, direction);
                    if (result != 0) {
                        // For statuses 202 or 501 the host is also disconnected on a separate
                        // thread before the exception propagates.
                        if (result == 202 || result == 501) {
                            new Thread() {
                                @Override
                                public void run() {
                                    disconnect(host);
                                }
                            }.start();
                        }
                        throw new TelepathyException2(result);
                    }
                }
                return new ConnectionSettings(connType[0], direction[0]);
            }
        }finally{
            release(o);
        }
    }
}
