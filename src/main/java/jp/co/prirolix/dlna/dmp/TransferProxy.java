/*
 * Java side of a native transfer proxy: most public methods log and forward to a matching native
 * call, while events reach postEventFromNative and are turned into Handler messages. Those
 * messages are handled on the looper chosen at construction, where EventHandler maps the message
 * code to onInfo, onCompletion or onError of the registered EventListener2. The listener field is
 * shared between the caller's thread and the looper thread and is only read or written under lock.
 * initWithContentURL is where this object is handed to the native layer as its listener, so it
 * runs before events are wired.
 */
package jp.co.prirolix.dlna.dmp;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.prirolix.util.Logger;

class TransferProxy {


    /**
     * イベント通知用リスナー
     */
    public interface EventListener2 {
        /**
         * イベント通知を受け取るコールバックです。
         * 
         * @param what
         *            状態識別子
         * @param extra
         *            補足情報
         * @param argument
         *            補足情報
         */
        void onInfo(int what, int extra, int argument);
    	
        /**
         * エラー通知を受け取るコールバックです。
         * 
         * @param what
         *            エラー識別子
         * @param extra
         *            補足情報
         */
        void onError(int what, int extra);
    	
        /**
         * 完了通知を受け取るコールバックです。
         * 
         * @param what
         *            完了識別子
         */
        void onCompletion(int what);
    }


    /**
     * JNIライブラリのロードを行います。
     */
    static {
        // The library has to be loaded before native_init so the native methods can be bound; the
        // static block runs this once, before any instance exists.
        NativeLoader.load();
        native_init();
    }

    /**
     * Guards listener; the notify methods hold it while calling the listener, so release() waits
     * for a callback already running and no callback starts after it clears the field.
     */
    private final Object lock = new Object();
    private TransferProxy.EventListener2 listener;
    private EventHandler handler;
    /**
     * Handle slots kept as long values and volatile so a write on one thread is seen by others;
     * both are reset to 0 before native_setup.
     */
    private volatile long m_native_transferProxy;
    private volatile long m_native_proxyListener;

    /**
     * コンストラクタ<br/>
     * JNIレイヤ用のポインタを初期化します。<br/>
     * イベントコールバックスレッドはmyLooper、mainLooperにより決定されます。
     */
    public TransferProxy() {
        listener = null;
        Looper looper;
        // Events are delivered on the constructing thread's looper when it has one, otherwise on
        // the main looper; with neither, handler stays null and postEventFromNative drops every
        // event.
        if ((looper = Looper.myLooper()) != null) {
            handler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            handler = new EventHandler(this, looper);
        } else {
            handler = null;
        }

        m_native_transferProxy = 0;
        m_native_proxyListener = 0;
        // Runs last, after the handle fields are already 0.
        native_setup();
    }

    /**
     * 再生したい動画のリスタート時間（秒単位）を設定します。
     * 
     * @param second
     *            リスタート時間
     * 
     * @return ネイティブ層の処理結果
     */
    public int setRestartTime(int second) {
        Logger.debug("TransferProxy_Java", "setRestartTime(" + second + ") start.");

        return native_setReStartTime(second);
    }

    /**
     * 再生コンテンツ、およびネットワーク設定などの情報とライブラリの初期化を行います。
     * 
     * @param info
     *            コンテンツ情報
     * 
     * @return 初期化結果
     */
    public String initWithContentURL(TransferProxyInfo info) {
        Logger.debug("TransferProxy_Java", "initWithContentURL(" + info.getUri() + ") start.");

        String ret = native_initWithContentURL(info);

        Logger.debug("TransferProxy_Java", "result: " + ret);
        Logger.debug("TransferProxy_Java", "initWithContentURL(" + info.getUri() + ") end.");

        // Registration follows native initialization and happens whatever ret holds, so this
        // object is set as the native listener only once this method has run.
        native_setTransferProxyListener(this);

        return ret;
    }

    /**
     * メディアサーバ・ネットワークハードウェアからのデータ受信を停止します。
     */
    public void pause() {
        Logger.debug("TransferProxy_Java", "pause start.");

        native_pause();

        Logger.debug("TransferProxy_Java", "pause end.");
    }

    /**
     * デュアルモノ出力モードを設定します。
     * 
     * @param output
     *            出力モード
     */
    public void setAudioDualMonoOutput(AudioDualMonoOutput output) {
        Logger.debug("TransferProxy_Java", "setAudioDualMonoOutput(" + output + ") start.");

        native_setAudioDualMonoOutput(output);

        Logger.debug("TransferProxy_Java", "setAudioDualMonoOutput() end.");
    }

    /**
     * メディアサーバ・ネットワークハードウェアからのデータ受信を開始します。
     */
    public void startup(PositionInfo startPosition) {
        // startPosition must be non-null, since its getters are read for logging before
        // native_startup is called.
        Logger.debug("TransferProxy_Java", "startup(Time: " + startPosition.getTimePos() + ", " + startPosition.isTimeEnabled() + ", Byte: " + startPosition.getBytePos() + ", "
                + startPosition.isByteEnabled() + " CorrespondsTime: " + startPosition.getCorrespondsTime() + ") start.");

        native_startup(startPosition);

        Logger.debug("TransferProxy_Java", "startup(Time: " + startPosition.getTimePos() + ", " + startPosition.isTimeEnabled() + ", Byte: " + startPosition.getBytePos() + ", "
                + startPosition.isByteEnabled() + " CorrespondsTime: " + startPosition.getCorrespondsTime() + ") end.");

    }

    /**
     * イベント通知リスナーを設定します。
     * 
     * @param listener
     *            イベント通知リスナー
     */
    public void setTransferProxyEventListener(TransferProxy.EventListener2 listener) {

        Logger.debug("TransferProxy_Java", "setTransferProxyEventListener() start.");

        // Written under lock so a change cannot interleave with a notify method reading the field.
        synchronized (lock) {
            this.listener = listener;
        }

        Logger.debug("TransferProxy_Java", "setTransferProxyEventListener() end.");
    }

    /**
     * データの破棄を行うか設定します。
     * 
     * @param isDiscard
     *            破棄する：true、しない：false
     */
    public void setDiscard(boolean isDiscard) {
        Logger.debug("TransferProxy_Java", "setDiscard(" + isDiscard + ") start.");

        native_setDiscard(isDiscard);

        Logger.debug("TransferProxy_Java", "setDiscard() end.");

    }

    /**
     * pause状態を解除します。
     */
    public void pauseRelease() {
        Logger.debug("TransferProxy_Java", "pauseRelease start.");
        native_pauseRelease();
        Logger.debug("TransferProxy_Java", "pauseRelease end.");
    }

    /**
     * 動画の再生時間（秒単位）を設定します。
     * 
     * @param second
     *            再生時間（秒）
     */
    public void setDuration(int second) {
        Logger.debug("TransferProxy_Java", "setDuration(" + second + ") start.");

        native_setDuration(second);

        Logger.debug("TransferProxy_Java", "setDuration(" + second + ") end.");

    }

    /**
     * ライブラリの停止を行います。
     */
    public void shutdown() {
        Logger.debug("TransferProxy_Java", "shutdown() start.");

        native_shutdown();

        Logger.debug("TransferProxy_Java", "shutdown() end.");

    }

    public void finalizeProxy() {
        Logger.debug("TransferProxy_Java", "finalize() start.");
        native_finalize();
        Logger.debug("TransferProxy_Java", "finalize() end.");
    }

    public int getStartTime() {
        Logger.debug("TransferProxy_Java", "getStartTime() start.");

        int ret = native_getStartTime();

        Logger.debug("TransferProxy_Java", "getStartTime() end. " + ret);

        return ret;
    }

    public long getSize() {
        Logger.debug("TransferProxy_Java", "getSize() start.");

        long ret = native_getSize();

        Logger.debug("TransferProxy_Java", "getSize() end. " + ret);

        return ret;
    }

    public PlayerStatus getLastStatus() {
        return native_getLastStatus();
    }
    public void setPrepared() {
        native_setPrepared();
    }
    public VideoStreamInfo getVideoStreamInfo() {
        VideoStreamInfo info = native_getVideoStreamInfo();
        // A width or height of zero or less yields null instead of the object; for example 1920x0
        // returns null.
        if (info.getVideoHeight() > 0 && info.getVideoWidth() > 0) {
            return info;
        } else {
            return null;
        }
    }
    /**
     * Returns the lowercase hex MD5 of the whole array via hashByte2MD5, or null when the MD5
     * algorithm is not available.
     */
    private String String2MD5(byte[] bytes) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
            md.update(bytes, 0, bytes.length);
            byte[] hash = md.digest();
            Logger.verbose("TransferProxy_Java", "hash : "+ hash[0]);
            return hashByte2MD5(hash);

        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
    /**
     * Turns each byte into two lowercase hex digits; masking with 0xff stops negative bytes from
     * sign-extending, and values below 0x10 get a leading 0. Byte 0x0A gives "0a", byte -13 masks
     * to 243 and gives "f3", so a 16-byte MD5 digest becomes 32 characters.
     */
    private String hashByte2MD5(byte[] byteData) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < byteData.length; i++) {
            if (( byteData[i] & 0xff) < 0x10) {
                    sb.append( "0" + Integer.toHexString( byteData[i] & 0xff));
                } else {
                    sb.append(Integer.toHexString( byteData[i] & 0xff));
                }
        }
        return sb.toString();
    }
    private byte[] getHeader() {       
        return native_getHeader();
    }
    /**
     * Builds a new map with one entry: a fixed key mapped to the MD5 hex of the native header
     * bytes, a value that is null when MD5 is unavailable.
     */
    public Map<String, String> getHeaders() {
        byte[] header = getHeader();
        Map<String, String> map = new HashMap<String, String>();
        String md5 = String2MD5(header);
        map.put("alpha.co.jp.generateKey", md5);
        Logger.debug("TransferProxy_Java", "gen Java : "+ md5);
        return map;
    }

    public void release() {
        Logger.debug("TransferProxy_Java", "release() start.");

        // Cleared under lock before native_release, so no later callback reaches the old listener,
        // even for messages still queued on the handler.
        synchronized (lock) {
            listener = null;
        }

        native_release();
        Logger.debug("TransferProxy_Java", "release() end.");
    }

    /**
     * 現在設定されている音声ストリームの情報を取得します。
     * 
     * @return 音声選択リスト
     */
    public ArrayList<AudioStreamInfo> getAudioStreamInfoList() {
        Logger.debug("TransferProxy_Java", "getCurrentAudioStreamInfo() start.");

        return native_getAudioStreamInfoList();
    }

    /**
     * プロキシを無効化します。
     */
    public void inactivateProxy() {
        Logger.debug("TransferProxy_Java", "inactivateProxy() start.");

        native_inactivateProxy();

        Logger.debug("TransferProxy_Java", "inactivateProxy() end.");
    }

    /**
     * プロキシを有効化します。
     */
    public void activateProxy() {
        Logger.debug("TransferProxy_Java", "activateProxy() start.");

        native_activateProxy();

        Logger.debug("TransferProxy_Java", "activateProxy() end.");
    }

    /**
     * ネイティブクラスの初期化を行います。
     */
    private static native void native_init();

    private native Uri native_getTransferProxyUri();

    private native String native_initWithContentURL(TransferProxyInfo info);

    private native void native_setTransferProxyListener(TransferProxy transferProxy);

    private native VideoStreamInfo native_getVideoStreamInfo();
    
    private native int native_getStartTime();

    private native long native_getSize();

    private native void native_startup(PositionInfo startPosition);

    private native void native_pause();

    private native void native_pauseRelease();

    private native void native_shutdown();

    private native void native_release();

    private native void native_inactivateProxy();

    private native void native_activateProxy();

    private native void native_finalize();

    private native void native_setDuration(int second);

    private native int native_setReStartTime(int reStartTime);

    private native void native_setDiscard(boolean isDiscard);

    private native void native_setAudioDualMonoOutput(AudioDualMonoOutput output);

    private native ArrayList<AudioStreamInfo> native_getAudioStreamInfoList();

    private native void native_setup();
    
    private native PlayerStatus native_getLastStatus();
    
    private native void native_setPrepared();
    
    private native byte[] native_getHeader();



    /**
     * Takes transferProxyRef as the target proxy; what becomes the message code that selects the
     * callback, and arg1 to arg3 are packed into a list as msg.obj. Sending through the handler
     * moves delivery onto the handler's looper thread. Example: what 2 with arguments 5, 7, 9 ends
     * in notifyOnError(5, 7).
     */
    private static void postEventFromNative(Object transferProxyRef, int what, int arg1, int arg2, int arg3) {
        Logger.verbose("TransferProxy_Java", "postEventFromNative");
        TransferProxy transferProxy = (TransferProxy) transferProxyRef;

        // Events are dropped when there is no proxy or no looper was found at construction.
        if (transferProxy == null || transferProxy.handler == null) {
            return;
        }

        ArrayList<Integer> list = new ArrayList<Integer>();

        list.add(Integer.valueOf(arg1));
        list.add(Integer.valueOf(arg2));
        list.add(Integer.valueOf(arg3));

        Message msg = transferProxy.handler.obtainMessage(what, list);
        transferProxy.handler.sendMessage(msg);
    }

    /**
     * イベントハンドラー
     */
    private static class EventHandler extends Handler {

        /**
         * A weak reference, so pending messages do not keep the proxy reachable; a message handled
         * after the proxy is collected is ignored.
         */
        private WeakReference<TransferProxy> proxyRef = null;

        public EventHandler(TransferProxy transferProxy, Looper looper) {
            super(looper);
            proxyRef = new WeakReference<TransferProxy>(transferProxy);
        }

        @Override
        public void handleMessage(final Message msg) {
            Logger.debug("TransferProxy_Java", "EventHandler.handleMessage() start.");

            // msg.obj holds the three values from postEventFromNative; here the local named what
            // is the first value, not the event code, and the third value reaches only the info
            // callback.
            ArrayList<Integer> list = (ArrayList<Integer>) msg.obj;

            int what = list.get(0).intValue();
            int arg1 = list.get(1).intValue();
            int arg2 = list.get(2).intValue();

            final TransferProxy transferProxy = proxyRef.get();

            if (transferProxy == null) {
                return;
            }

            // The message code chooses the callback: 0 calls info with all three values, 1 calls
            // completion with the first, 2 calls error with the first two; any other code is
            // ignored.
            switch (msg.what) {
                case 0:
                    transferProxy.notifyOnInfo(what, arg1, arg2);
                    break;
                case 1:
                    transferProxy.notifyOnCompletion(what);
                    break;
                case 2:
                    transferProxy.notifyOnError(what, arg1);
                    break;
                default:

                    break;
            }

        }
    }

    /**
     * Each notify method calls the listener while holding lock and does nothing when none is set;
     * a listener that calls setTransferProxyEventListener on the same thread does not block,
     * because the monitor is reentrant.
     */
    private void notifyOnInfo(int what, int extra, int argument) {
        synchronized (lock) {
            if (listener != null) {
                listener.onInfo(what, extra, argument);
            }
        }
    }

    /**
     * Forwards the first two event values as what and extra.
     */
    private void notifyOnError(int what, int extra) {
        synchronized (lock) {
            if (listener != null) {
                listener.onError(what, extra);
            }
        }
    }

    /**
     * Forwards only the first event value.
     */
    private void notifyOnCompletion(int what) {
        synchronized (lock) {
            if (listener != null) {
                listener.onCompletion(what);
            }
        }
    }
    
    
}
