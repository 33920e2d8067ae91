/*
 * Bridges Java callers to a native manager that registers media servers for remote access and runs
 * DTCP-IP sessions with them. The static block loads the native libraries and runs native_init
 * once; each constructor then obtains a native handle that every native instance call receives
 * first. Lookup and registration methods reject null arguments, forward to a native_ method and
 * log start and end under the tag RMSM. Checked lookup failures are rethrown as RuntimeException,
 * an authentication timeout leaves register as a plain AuthenticationException, and session
 * listeners sit in a SessionListenerHolder given to the native side at construction.
 */
package jp.co.prirolix.security.rmsm;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import jp.co.prirolix.net.NetworkInterfaceHolder;
import jp.co.prirolix.net.WifiNicSelector;
import jp.co.prirolix.security.DebuggerDetectedException;
import jp.co.prirolix.security.dtcp.AuthenticationException;
import jp.co.prirolix.security.dtcp.AuthenticationTimeoutException;
import jp.co.prirolix.security.dtcp.DeviceCertificateException;
import jp.co.prirolix.security.dtcp.DtcpipServiceLimitException;
import jp.co.prirolix.security.dtcp.DtcpipServiceNotRunningException;
import jp.co.prirolix.security.dtcp.RemoteAccessRegisterLimitException;
import jp.co.prirolix.security.dtcp.RevocationListUnusableException;
import jp.co.prirolix.security.dtcp.SecretParamException;
import jp.co.prirolix.security.rmsm.ipc.RegistrationRecord;
import jp.co.prirolix.security.rmsm.ipc.ServerSettings;
import jp.co.prirolix.security.rmsm.ipc.ServerStatus;
import jp.co.prirolix.security.rmsm.ipc.VirtualIpRegistrationRecord;
import jp.co.prirolix.upnp.MediaServerInfo;
import jp.co.prirolix.util.Logger;

/**
 * メディアサーバと接続する際に接続先やセッション管理を行う。<br>
 * <br>
 *
 */
public class RemoteMediaServerManager {

    static {
        // The dependency libraries have to be loaded before native_init is called, otherwise the
        // JVM cannot link the native method.
        NativeLibrary.ensureLoaded();
        // Runs once per class load, before any constructor can obtain a handle.
        native_init();
    };
    
    /**
     * Value returned by native_getInstance and passed as the first argument to every native
     * instance call; final, so it never changes for this object.
     */
    private final long nativeHandle; 
    /**
     * Handed to native_register: 30 * 1000 = 30000 ms; nothing in this class reassigns it.
     */
    private int timeoutMillis = 30 * 1000;
    /**
     * Stays null with the no-argument constructor, so setSessionListener and clearSessionListener
     * need the path constructor.
     */
    private SessionListenerHolder listenerHolder;

    /**
     * Gives the native side an empty content directory path and a null holder.
     */
    public RemoteMediaServerManager() {
        this.listenerHolder = null;
        this.nativeHandle = native_getInstance("", listenerHolder);
    }
    
    /**
     * The holder is created before native_getInstance so the native side receives a live holder
     * whose listener can be set later.
     */
    public RemoteMediaServerManager(String contentDirectoryPath) throws IOException {
        this.listenerHolder = new SessionListenerHolder();
        this.nativeHandle = native_getInstance(contentDirectoryPath, listenerHolder);
    }

    /**
     * MediaServerInfoを取得する。<br>
     *
     * @param udn 対象のUDN(Unique Device Name)を指定。
     * @return MediaServerInfo
     */
    public MediaServerInfo getRegisteredMediaServerInfo(String udn) {
        Logger.log("RMSM", "getRegisteredMediaServerInfo() start");

        // A null UDN argument is a caller error (IllegalArgumentException), unlike a record whose
        // UDN is null, which methods below report as RemoteServerInfoException.
        if (udn == null)
            throw new IllegalArgumentException();

        MediaServerInfo ret = null;

        // The native lookup may throw either of these; wrapping in RuntimeException keeps the
        // checked UnsupportedEncodingException out of this method's signature.
        try {
            ret = native_getRegisteredMediaServerInfo(nativeHandle, udn);

        } catch (ArrayIndexOutOfBoundsException e) {
            throw new RuntimeException(e);

        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        Logger.log("RMSM", "getRegisteredMediaServerInfo() end");

        return ret;
    }

    /**
     * セッションリスナを解除する。
     */
    public void clearSessionListener() {
        // Only empties the holder and leaves it in place, so setSessionListener can fill it again.
        listenerHolder.clearListener();
    }

    /**
     * リモートサーバの登録情報(VIANA用)を設定する。<br>
     *
     * @param param リモートサーバの識別情報
     */
    public void setRemoteServerRegiInfo(RegistrationRecord param)
            throws RegistrationException, RemoteServerInfoException {
        Logger.log("RMSM", "setRmsRegiInfo() start");

        // A null record is a programming error, while a record lacking a UDN is reported as bad
        // server data.
        if (param == null) {
            throw new IllegalArgumentException("rsrInfo is null");
        }

        final String udn = param.getUdn();

        if (udn == null) {
            throw new RemoteServerInfoException("udn is null");
        }

        // Only access type 1024 is accepted; any other value throws RemoteServerInfoException and
        // nothing reaches the native side.
        switch (param.getAccessType()) {
        // VIANA 経由のアクセス種別
        case 1024:
            // Type 1024 requires the record to be a VirtualIpRegistrationRecord; any other class
            // throws ClassCastException here.
            VirtualIpRegistrationRecord subParam = (VirtualIpRegistrationRecord) param;
            String virtualIpAddress = subParam.getVirtualIpAddress();

            if (virtualIpAddress == null) {
                throw new RemoteServerInfoException("virtualIPAddress is null");
            }

            // Both the UDN and the virtual IP address are checked non-null before this call.
            native_setRemoteServerRegiInfoForViana(nativeHandle, udn, virtualIpAddress);
            break;

        default:
            throw new RemoteServerInfoException("Unknown AccessType");
        }

        Logger.log("RMSM", "setRmsRegiInfo() end");
    }

    /**
     * セッション情報リスナを設定する。<br>
     *
     * @param listener セッションリスナ
     */
    public void setSessionListener(SessionListener listener) {
        // The holder throws IllegalArgumentException for a null listener.
        listenerHolder.setListener(listener);
    }

    /**
     * リモートアクセス登録を行う。<br>
     *
     * @param info メディアサーバ情報
     * @throws AuthenticationException 認証に失敗した場合に投げられる例外
     */
    public void register(MediaServerInfo info) throws AuthenticationException,
            DeviceCertificateException, SecretParamException, RevocationListUnusableException,
            SocketException, RemoteAccessRegisterLimitException, DtcpipServiceNotRunningException,
            DtcpipServiceLimitException, DebuggerDetectedException, ServiceStateException,
            RemoteServerInfoException {
        Logger.log("RMSM", "register() start");

        if (info == null)
            throw new IllegalArgumentException();

        try {
            // Passes the server info with timeoutMillis (30000 ms); only the timeout is caught
            // here, so every other declared exception propagates exactly as the native side throws
            // it.
            native_register(nativeHandle, info, timeoutMillis);

        } catch (AuthenticationTimeoutException e) {
            // A fresh AuthenticationException with no message or cause, so callers cannot tell a
            // timeout from other authentication failures by type.
            throw new AuthenticationException();
        }

        Logger.log("RMSM", "register() end");
    }

    /**
     * リモートアクセスフラグを設定する。<br>
     * trueにするとリモートアクセスを許可する。<br>
     *
     * @param isAccessEnabled アクセス許可フラグ
     */
    public void setRemoteAccessFlag(boolean isAccessEnabled) {
        Logger.log("RMSM", "setRemoteAccessFlag() start");

        native_setRemoteAccessFlag(nativeHandle, isAccessEnabled);

        Logger.log("RMSM", "setRemoteAccessFlag() end");
    }

    /**
     * 登録済のすべてのMediaServerInfoを取得する。<br>
     *
     * @return MediaServerInfo List
     */
    public List<MediaServerInfo> getRegisteredMediaServerInfoList() {
        Logger.log("RMSM", "getRegisteredMediaServerInfoList() start");

        // Returns the list built by native code as is, without copying or wrapping.
        ArrayList<MediaServerInfo> result = native_getRegisteredMediaServerInfoList(nativeHandle);

        Logger.log("RMSM", "getRegisteredMediaServerInfoList() end");

        return result;
    }

    /**
     * 現在のフォワード設定を取得する。<br>
     *
     * @param udn 対象のUDN(Unique Device Name)を指定する。
     * @return フォワード設定
     */
    public ServerSettings getForwardInfo(String udn) throws RemoteServerInfoException {
        Logger.log("RMSM", "getForwardInfo() start");

        if (udn == null) {
            throw new IllegalArgumentException();
        }

        ServerSettings ret = null;

        // Same wrapping as the other lookups: both exceptions become unchecked RuntimeException
        // with the original as cause.
        try {
            ret = native_getForwardInfo(nativeHandle, udn);

        } catch (ArrayIndexOutOfBoundsException e) {
            throw new RuntimeException(e);

        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        Logger.log("RMSM", "getForwardInfo() end");

        return ret;
    }

    /**
     * リモートアクセス登録解除を行う。<br>
     *
     * @param info 対象となるメディアサーバをMediaServerInfoで指定する
     */
    public void unregister(MediaServerInfo info) throws RegistrationException, RemoteServerInfoException {
        Logger.log("RMSM", "unregister() start");

        if (info == null)
            throw new IllegalArgumentException();

        final String udn = info.getUdn();

        if (udn == null)
            throw new RemoteServerInfoException("UDN is null");

        // Only the UDN is passed; other MediaServerInfo fields play no part in unregistering.
        native_unregister(nativeHandle, udn);

        Logger.log("RMSM", "unregister() end");
    }

    /**
     * リモートサーバの登録情報を取得する。<br>
     *
     * @param udn 対象のUDN(Unique Device Name)を指定。
     * @return リモートサーバの登録情報
     */
    public RegistrationRecord getRemoteServerRegiInfo(String udn) {
        Logger.log("RMSM", "getRmsRegiInfo() start");

        if (udn == null) {
            throw new IllegalArgumentException("udn is null");
        }

        RegistrationRecord result = null;

        try {
            result = native_getRemoteServerRegiInfo(nativeHandle, udn);

        } catch (ArrayIndexOutOfBoundsException e) {
            throw new RuntimeException(e);

        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        Logger.log("RMSM", "getRmsRegiInfo() end");

        return result;
    }

    /**
     * リモートアクセスフラグの取得を行う。
     *
     * @return true : リモートアクセス 許可 false : リモートアクセス 不許可
     */
    public boolean getRemoteAccessFlag() {
        Logger.log("RMSM", "getRemoteAccessFlag() start");

        boolean flag = native_getRemoteAccessFlag(nativeHandle);

        Logger.log("RMSM", "getRemoteAccessFlag() end");

        return flag;
    }

    /**
     * 指定されメディアサーバが登録済であるかを確認する。
     *
     * @param info メディアサーバの情報
     * @return true : 登録済 false : 未登録
     */
    public boolean isRegistered(MediaServerInfo info) throws RemoteServerInfoException {
        Logger.log("RMSM", "isRegistered() start");

        if (info == null)
            throw new IllegalArgumentException();

        final String udn = info.getUdn();

        if (udn == null)
            throw new RemoteServerInfoException("UDN is null");

        // Checked by UDN alone, like unregister.
        boolean result = native_isRegistered(nativeHandle, udn);

        Logger.log("RMSM", "isRegistered() end");

        return result;
    }

    /**
     * リソースを解放する。
     */
    public void release() {
        // Passes nativeHandle to native_release, the only path in this class to that call.
        native_release(nativeHandle);
    }

    /**
     * 対象のメディアサーバとのDtcp-Ipセッションを終了する。<br>
     *
     * @param udn 対象のUDN(Unique Device Name)を指定。
     */
    public void stopSession(String udn) {
        native_stopSession(nativeHandle, udn);
    }

    /**
     * 対象のメディアサーバとのDtcp-Ipセッションを開始する。<br>
     *  
     * @param udn 対象のUDN(Unique Device Name)を指定。 
     */
    public void startSession(String udn) throws SocketException {
        // The chosen interface's name is what the native session start receives.
        NetworkInterfaceHolder track = WifiNicSelector.selectNetworkInterface();
        
        // A missing interface or name is reported with an unchecked RuntimeException and no native
        // session call is made.
        if(track == null) {
            throw new RuntimeException("Unknown NIC is selected.");
        }
        
        String trackNic = track.getNetworkInterface().getName();
        
        if(trackNic == null) {
            throw new RuntimeException("Unknown NIC is selected.");
        }
        
        native_startSession(nativeHandle, udn, trackNic);
    }
    
    /**
     * 全てのDtcp-Ipセッションの詳細情報を取得する。<br>
     * 詳しくは、ServerStatusを参照。
     *  
     * @return Dtcp-Ipセッション情報を返す。 
     */
    public List<ServerStatus> getCurrentSessionInfoList() {
        // Returns the native list directly, typed as List.
        return native_getCurrentSessionInfoList(nativeHandle);
    }
    
    /**
     * 指定されたDtcp-Ipセッションの詳細情報を取得する。<br>
     * 詳しくは、ServerStatusを参照。
     *  
     * @param udn 対象のUDN(Unique Device Name)を指定。
     * @return Dtcp-Ipセッション情報を返す。 
     */
    public ServerStatus getCurrentSessionInfo(String udn) {
        // Returns straight from the try; both exceptions are wrapped in RuntimeException with the
        // original as cause.
        try {
            return native_getCurrentSessionInfo(nativeHandle, udn);
            
        } catch (ArrayIndexOutOfBoundsException e)  {
            throw new RuntimeException(e);

        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Native bridges: the four declaring UnsupportedEncodingException are exactly the ones whose
     * public wrappers catch it and wrap it in RuntimeException.
     */
    private final native ServerSettings native_getForwardInfo(long nativeHandle, String udn)
            throws UnsupportedEncodingException;

    private final native void native_unregister(long nativeHandle, String udn);

    private final native void native_release(long nativeHandle);

    static private final native void native_init();

    private native final boolean native_getRemoteAccessFlag(long nativeHandle);

    private final native void native_setRemoteAccessFlag(long nativeHandle,
            boolean isAccess);

    /**
     * Receives the holder, null or not, and returns the value stored in nativeHandle.
     */
    private native final long native_getInstance(String contentDirectoryPath, SessionListenerHolder holder);

    private native final MediaServerInfo native_getRegisteredMediaServerInfo(long nativeHandle, String udn)
            throws UnsupportedEncodingException;

    /**
     * Declares only the timeout; native code can still throw undeclared checked exceptions, which
     * register's broader throws list lets pass.
     */
    private final native void native_register(long nativeHandle, MediaServerInfo info, int timeoutMillis)
            throws AuthenticationTimeoutException;

    private final native boolean native_isRegistered(long nativeHandle, String udn);

    private native final RegistrationRecord native_getRemoteServerRegiInfo(long nativeHandle, String udn)
            throws UnsupportedEncodingException;

    private native final void native_setRemoteServerRegiInfoForViana(long nativeHandle, String udn, String virtualIpAddress);

    private native final ArrayList<MediaServerInfo> native_getRegisteredMediaServerInfoList(long nativeHandle);
    
    private native final void native_startSession(long nativeHandle, String udn, String nic);
    
    private native final void native_stopSession(long nativeHandle, String udn);
    
    private native final ArrayList<ServerStatus> native_getCurrentSessionInfoList(long nativeHandle);
    
    private native final ServerStatus native_getCurrentSessionInfo(long nativeHandle, String udn)
            throws UnsupportedEncodingException;
    
}
