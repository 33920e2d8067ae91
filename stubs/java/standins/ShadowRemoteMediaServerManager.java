package standins;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.prirolix.security.rmsm.RemoteMediaServerManager;
import jp.co.prirolix.security.rmsm.SessionListenerHolder;
import jp.co.prirolix.security.rmsm.ipc.RegistrationRecord;
import jp.co.prirolix.security.rmsm.ipc.ServerSettings;
import jp.co.prirolix.security.rmsm.ipc.ServerStatus;
import jp.co.prirolix.security.rmsm.ipc.VirtualIpRegistrationRecord;
import jp.co.prirolix.upnp.MediaServerInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native remote media server manager (libadlnarmsm): a registry that knows
 * only what was registered through it in this process: media servers by UDN, their VIANA
 * virtual addresses, the remote-access switch and the running sessions. Forward information
 * exists only for a registered server, pointing at the host and port of its URL base.
 */
@Implements(RemoteMediaServerManager.class)
public class ShadowRemoteMediaServerManager {
    private static final Map<String, MediaServerInfo> servers = new LinkedHashMap<>();
    private static final Map<String, String> virtualIps = new LinkedHashMap<>();
    private static final Map<String, ServerStatus> sessions = new LinkedHashMap<>();
    private static boolean remoteAccess;

    @Implementation
    protected long native_getInstance(String contentDirectoryPath, SessionListenerHolder holder) {
        return Link.put(new Object());
    }

    @Implementation
    protected void native_release(long h) {
        Link.free(h);
    }

    @Implementation
    protected void native_register(long h, MediaServerInfo info, int timeoutMillis) {
        synchronized (servers) {
            if (info.getUdn() != null) servers.put(info.getUdn(), info);
        }
    }

    @Implementation
    protected void native_unregister(long h, String udn) {
        synchronized (servers) {
            servers.remove(udn);
            virtualIps.remove(udn);
            sessions.remove(udn);
        }
    }

    @Implementation
    protected boolean native_isRegistered(long h, String udn) {
        synchronized (servers) {
            return servers.containsKey(udn);
        }
    }

    @Implementation
    protected MediaServerInfo native_getRegisteredMediaServerInfo(long h, String udn) {
        synchronized (servers) {
            return servers.get(udn);
        }
    }

    @Implementation
    protected ArrayList<MediaServerInfo> native_getRegisteredMediaServerInfoList(long h) {
        synchronized (servers) {
            return new ArrayList<>(servers.values());
        }
    }

    @Implementation
    protected void native_setRemoteAccessFlag(long h, boolean enabled) {
        remoteAccess = enabled;
    }

    @Implementation
    protected boolean native_getRemoteAccessFlag(long h) {
        return remoteAccess;
    }

    @Implementation
    protected void native_setRemoteServerRegiInfoForViana(long h, String udn, String virtualIpAddress) {
        synchronized (servers) {
            if (servers.containsKey(udn)) virtualIps.put(udn, virtualIpAddress);
        }
    }

    @Implementation
    protected RegistrationRecord native_getRemoteServerRegiInfo(long h, String udn) {
        synchronized (servers) {
            String ip = virtualIps.get(udn);
            return ip == null ? null : new VirtualIpRegistrationRecord(udn, ip);
        }
    }

    @Implementation
    protected ServerSettings native_getForwardInfo(long h, String udn) {
        MediaServerInfo info;
        synchronized (servers) {
            info = servers.get(udn);
        }
        if (info == null || info.getUrlBase() == null) return null;
        try {
            URL base = new URL(info.getUrlBase());
            int port = base.getPort() < 0 ? base.getDefaultPort() : base.getPort();
            return new ServerSettings(base.getHost(), port, port, 0, port, port);
        } catch (java.net.MalformedURLException e) {
            return null;
        }
    }

    @Implementation
    protected void native_startSession(long h, String udn, String nic) {
        synchronized (servers) {
            if (servers.containsKey(udn) && remoteAccess) sessions.put(udn, new ServerStatus(udn, 1, 0));
        }
    }

    @Implementation
    protected void native_stopSession(long h, String udn) {
        synchronized (servers) {
            sessions.remove(udn);
        }
    }

    @Implementation
    protected ArrayList<ServerStatus> native_getCurrentSessionInfoList(long h) {
        synchronized (servers) {
            return new ArrayList<>(sessions.values());
        }
    }

    @Implementation
    protected ServerStatus native_getCurrentSessionInfo(long h, String udn) {
        synchronized (servers) {
            return sessions.get(udn);
        }
    }
}
