/*
 * Wraps a native media player. Public methods forward to native calls for data source, surface,
 * prepare, play, pause, seek, reset and release, plus queries for position, playing state and
 * video size. The static block loads a fixed chain of native libraries, picks two
 * platform-specific player libraries by Android SDK level, then runs native_init. Events come back
 * through postEventFromNative, which packs two int arguments into a message for EventHandler on
 * the main looper. The handler dispatches on the message code to one of six notify methods, and
 * each calls its listener under its own lock.
 */
package jp.co.prirolix.media;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import jp.co.prirolix.dlna.dmp.AudioDualMonoOutput;
import jp.co.prirolix.dlna.dmp.AudioStreamInfo;
import jp.co.prirolix.util.CommonNativeLoader;
import jp.co.prirolix.util.CoreNativeLoader;
import jp.co.prirolix.util.CryptoNativeLoader;
import jp.co.prirolix.util.IconvLoader;
import jp.co.prirolix.util.Logger;
import jp.co.prirolix.util.RaLoader;
import jp.co.prirolix.util.SCryptoLoader;
import jp.co.prirolix.util.ScLoader;
import jp.co.prirolix.util.SslLoader;
import jp.co.prirolix.util.SsslLoader;

public class ASPlayer {
    /**
     * Bare library names passed to System.loadLibrary, which maps each name to the platform file
     * name, such as lib<name>.so on Android.
     */
    private static String telepathyJniLibName = "telepathyjni";
    private static String nasneAccessJniLibName = "nasneaccessjni";
    private static String nasneAccessLibName = "nasneaccess";

    static {
        // Loader classes run first in this fixed order, then the named libraries. If a library is
        // missing, System.loadLibrary throws UnsatisfiedLinkError, which fails class
        // initialisation, so no ASPlayer can then be created.
        SslLoader.load();
        SsslLoader.load();
        CryptoNativeLoader.load();
        SCryptoLoader.load();
        IconvLoader.load();
        CoreNativeLoader.load();
        CommonNativeLoader.load();
        ScLoader.load();
        RaLoader.load();

        System.loadLibrary(telepathyJniLibName);
        System.loadLibrary(nasneAccessLibName);
        System.loadLibrary(nasneAccessJniLibName);

        // Chooses the platform-specific pair of player libraries by SDK level. Levels 16, 17 and
        // 18 each get their own pair, 19 and 20 share one, and every other value, including levels
        // below 16, falls to the default pair. For example, SDK_INT 19 loads the pair ending in
        // 44.
        int sdkVersion = Build.VERSION.SDK_INT;
        Logger.debug("ASPlayer_Java", "sdk.version=" + sdkVersion);
        String sdkPfLibName = "";
        String sdkLibName = "";
        switch(sdkVersion)
        {
            // JellyBean
            case 16:
                sdkPfLibName = "adlnamediaasppf41";
                sdkLibName = "adlnamediaasp41";
                break;
            case 17:
                sdkPfLibName = "adlnamediaasppf42";
                sdkLibName = "adlnamediaasp42";
                break;
            case 18:
                sdkPfLibName = "adlnamediaasppf43";
                sdkLibName = "adlnamediaasp43";
                break;

            // KitKat
            case 19:
            case 20:
                sdkPfLibName = "adlnamediaasppf44";
                sdkLibName = "adlnamediaasp44";
                break;
            default:
                sdkPfLibName = "adlnamediaasppf50";
                sdkLibName = "adlnamediaasp50";
        }
        // Order here puts the common library ahead of the chosen platform library and the core
        // library ahead of the chosen SDK library.
        System.loadLibrary("adlnamediaaspcmn");
        System.loadLibrary(sdkPfLibName);
        System.loadLibrary("adlnamediaaspcore");
        System.loadLibrary(sdkLibName);

        // Must come after every load: calling a native method throws UnsatisfiedLinkError until
        // the library defining it has been loaded.
        native_init();
    }

    public static interface PreparedListener
    {
        void onPrepared(ASPlayer aslplayer);
    }

    public static interface ErrorListener
    {
        void onError(ASPlayer mp, int category, int detail);
    }

    public static interface CompletionListener
    {
        void onCompletion(ASPlayer mp);
    }

    public static interface InfoListener
    {
        void onInfo(ASPlayer mp, int what, int detail);
    }

    public static interface SeekCompletionListener
    {
        void onSeekComplete(ASPlayer mp);
    }

    public static interface VideoSizeChangedListener
    {
        void onVideoSizeChanged(ASPlayer mp, int width, int height);
    }

    /**
     * Handler on the main looper that carries events to listener callbacks. If it is null,
     * postEventFromNative drops every event.
     */
    private EventHandler eventHandler = null;
    private volatile long m_native_asplayer = 0;
    private volatile long m_native_asplayerListener = 0;

    /**
     * One lock per listener slot. Each setter and its notify method synchronize on the same
     * object, so a listener cannot be swapped while its callback runs. A callback that blocks
     * holds up only the setter for that one slot.
     */
    private final Object preparedLock = new Object();
    private final Object errorLock = new Object();
    private final Object completionLock = new Object();
    private final Object infoLock = new Object();
    private final Object seekCompletionLock = new Object();
    private final Object sizeChangedLock = new Object();

    /**
     * Package-private slots, read under their locks by the notify methods. A null slot means the
     * event is only logged.
     */
    PreparedListener onPreparedListener = null;
    ErrorListener onErrorListener = null;
    CompletionListener onCompletionListener = null;
    InfoListener onInfoListener = null;
    SeekCompletionListener onSeekCompletionListener = null;
    VideoSizeChangedListener onVideoSizeChangedListener = null;

    /**
     * The handler is assigned before any native call, so postEventFromNative finds it for any
     * event raised after that. The instance is then registered with the native side as its
     * listener.
     */
    public ASPlayer()
    {
        Looper looper;
        if ((looper = Looper.getMainLooper()) != null) {
            eventHandler = new EventHandler(this, looper);
        }
        else {
            eventHandler = null;
        }

        native_setup();

        native_setASPlayerListener(this);

    }

    /**
     * Static nested class that holds the player only through a WeakReference, so queued messages
     * do not keep a discarded ASPlayer reachable. Once the player has been collected, a message is
     * just logged and ignored.
     */
    private static class EventHandler extends Handler {

        private WeakReference<ASPlayer> playerRef = null;

        public EventHandler(ASPlayer player, Looper looper) {
            super(looper);

            this.playerRef = new WeakReference<ASPlayer>(player);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message message){

            Logger.debug("ASPlayer_Java", "EventHandler.handleMessage() start. what:" + message.what);

            // Expects message.obj to be the two-element Integer list built by postEventFromNative,
            // with index 0 as arg1 and index 1 as arg2, unboxed here. Any other obj would throw.
            ArrayList<Integer> list = (ArrayList<Integer>) message.obj;
            int arg1 = list.get(0);
            int arg2 = list.get(1);
            ASPlayer aslplayer = playerRef.get();

            Logger.debug("ASPlayer_Java", "EventHandler.handleMessage() switch notify");

            if (aslplayer != null) {
                // Completion and seek pass only arg1 to their notify methods, which only log it.
                // Codes outside 0 to 5 are only logged.
                switch (message.what) {

                    case 0:
                        // Receive information.
                        aslplayer.notifyOnInfo(arg1, arg2);
                        break;

                    case 1:
                        // Ready to play.
                        aslplayer.notifyOnPrepared();
                        break;

                    case 2:
                        // End of stream reached.
                        aslplayer.notifyOnCompletion(arg1);
                        break;

                    case 3:
                        // Seek operation completed.
                        aslplayer.notifyOnSeekCompletion(arg1);
                        break;

                    case 4:
                        // Width or height of the video changed.
                        aslplayer.notifyOnVideoSizeChanged(arg1, arg2);
                        break;

                    case 5:
                        // Receive error.
                        aslplayer.notifyOnError(arg1, arg2);
                        break;

                    default:
                        Logger.debug("ASPlayer_Java", "EventHandler.handleMessage() unknown event");
                        break;
                }
            }

            Logger.debug("ASPlayer_Java", "EventHandler.handleMessage() end");

            return;
        }

    }

    /**
     * This method and the others down to getVideoHeight forward straight to their native
     * counterparts, with no Java-side checks or state.
     */
    public void start()
    {
        nativeStart();
    }

    public void setDuration(int ms)
    {
        nativeSetDuration(ms);
    }

    public void setSurface(Surface surface)
    {
        nativeSetSurface(surface);
    }

    public void setAudioDualMonoOutput(AudioDualMonoOutput output)
    {
        Logger.debug("ASPlayer_Java", "setAudioDualMonoOutput(" + output + ") start.");
        native_setAudioDualMonoOutput(output);
        Logger.debug("ASPlayer_Java", "setAudioDualMonoOutput() end.");
    }

    /**
     * Passing null clears the slot. Because both use completionLock, the assignment waits for any
     * onCompletion callback on this player that is running on another thread.
     */
    public void setOnCompletionListener(CompletionListener listener){

        Logger.debug("ASPlayer_Java", "setOnCompletionListener() start.");

        synchronized ( this.completionLock ) {
            this.onCompletionListener = listener;
        }

        Logger.debug("ASPlayer_Java", "setOnCompletionListener() end.");

        return;
    }

    public void setOnErrorListener(ErrorListener listener){

        Logger.debug("ASPlayer_Java", "setOnErrorListener() start.");

        synchronized ( this.errorLock ) {
            this.onErrorListener = listener;
        }

        Logger.debug("ASPlayer_Java", "setOnErrorListener() end.");

        return;
    }

    public void setOnInfoListener(InfoListener listener){

        Logger.debug("ASPlayer_Java", "setOnInfoListener() start.");

        synchronized ( this.infoLock ) {
            this.onInfoListener = listener;
        }

        Logger.debug("ASPlayer_Java", "setOnInfoListener() end.");

        return;
    }

    public void setOnPreparedListener(PreparedListener listener){

        Logger.debug("ASPlayer_Java", "setOnPreparedListener() start.");

        synchronized ( this.preparedLock ) {
            this.onPreparedListener = listener;
        }

        Logger.debug("ASPlayer_Java", "setOnPreparedListener() end.");

        return;
    }

    public void setOnSeekCompletionListener(SeekCompletionListener listener){

        Logger.debug("ASPlayer_Java", "setOnSeekCompletionListener() start.");

        synchronized ( this.seekCompletionLock ) {
            this.onSeekCompletionListener = listener;
        }

        Logger.debug("ASPlayer_Java", "setOnSeekCompletionListener() end.");

        return;
    }

    public void setOnVideoSizeChangedListener(VideoSizeChangedListener listener){

        Logger.debug("ASPlayer_Java", "setOnVideoSizeChangedListener() start.");

        synchronized ( this.sizeChangedLock ) {
            this.onVideoSizeChangedListener = listener;
        }

        Logger.debug("ASPlayer_Java", "setOnVideoSizeChangedListener() end.");

        return;
    }

    public void prepareAsync(ASPositionInfo pos)
    {
        nativePrepareAsync(pos);
    }

    public void setDataSource(PlayInfo info)
    {
        nativeSetDataSource(info);
    }

    public void pause()
    {
        nativePause();
    }

    public void seekTo(ASPositionInfo pos)
    {
        nativeSeekTo(pos);
    }

    public void reset()
    {
        nativeReset();
    }

    public void release()
    {
        nativeRelease();
    }

    public boolean isPlaying()
    {
        return nativeIsPlaying();
    }

    public int getCurrentPosition()
    {
        return nativeGetCurrentPosition();
    }

    public int getVideoWidth()
    {
        return nativeGetVideoWidth();
    }

    public int getVideoHeight()
    {
        return nativeGetVideoHeight();
    }

    /**
     * Takes the player as a plain Object and casts it. A null player or a null handler drops the
     * event. Otherwise arg1 and arg2 go into a new list for each event, and the list is posted
     * with what as the message code, so the listener runs on the main looper thread, not the
     * calling thread. The handler queue delivers these messages in the order they were sent.
     */
    private static void postEventFromNative(Object aslPlayer, int what, int arg1, int arg2) {

        ASPlayer mp = (ASPlayer) aslPlayer;

        Logger.verbose("ASPlayer_Java", "postEventFromNative. aslplayer:" + (mp != null));

        if (mp != null && mp.eventHandler != null)
        {
            ArrayList<Integer> list = new ArrayList<Integer>();
            list.add(arg1);
            list.add(arg2);

            Message message = mp.eventHandler.obtainMessage(what, list);
            mp.eventHandler.sendMessage(message);
        }

        return;
    }

    /**
     * Runs on the handler thread with preparedLock held. Java locks are reentrant, so onPrepared
     * may itself call setOnPreparedListener, but another thread calling it waits until onPrepared
     * returns.
     */
    private void notifyOnPrepared(){

        Logger.debug("ASPlayer_Java", "notifyOnPrepared() start.");

        // Listener notification.
        synchronized ( this.preparedLock ) {
            if( this.onPreparedListener != null ){
                this.onPreparedListener.onPrepared(this);
            }
        }

        Logger.debug("ASPlayer_Java", "notifyOnPrepared() end.");

        return;
    }

    private void notifyOnError(int category, int detail){

        Logger.debug("ASPlayer_Java", "notifyOnError() start. category:" + category + " detail:" + detail);

        // Listener notification.
        synchronized ( this.errorLock ) {
            if( this.onErrorListener != null ){
                this.onErrorListener.onError(this, category, detail);
            }
        }

        Logger.debug("ASPlayer_Java", "notifyOnError() end.");

        return;
    }

    /**
     * detail is the event's arg1 and appears only in the log; onCompletion receives just the
     * player.
     */
    private void notifyOnCompletion(int detail){

        Logger.debug("ASPlayer_Java", "notifyOnCompletion() start. endTime:" + detail);

        // Listener notification.
        synchronized ( this.completionLock ) {
            if( this.onCompletionListener != null ){
                this.onCompletionListener.onCompletion(this);
            }
        }

        Logger.debug("ASPlayer_Java", "notifyOnCompletion() end.");

        return;
    }

    /**
     * category and detail are the event's arg1 and arg2, passed to onInfo unchanged.
     */
    private void notifyOnInfo(int category, int detail){

        Logger.debug("ASPlayer_Java", "notifyOnInfo() start. what:" + category + " extra:" + detail);

        // Listener notification.
        synchronized ( this.infoLock ) {
            if( this.onInfoListener != null ){
                this.onInfoListener.onInfo(this, category, detail);
            }
        }

        Logger.debug("ASPlayer_Java", "notifyOnInfo() end.");

        return;
    }

    private void notifyOnSeekCompletion(int detail){

        Logger.debug("ASPlayer_Java", "notifyOnSeekCompletion() start. endTime:" + detail);

        // Listener notification.
        synchronized ( this.seekCompletionLock ) {
            if( this.onSeekCompletionListener != null ){
                this.onSeekCompletionListener.onSeekComplete(this);
            }
        }

        Logger.debug("ASPlayer_Java", "notifyOnSeekCompletion() end.");

        return;
    }

    /**
     * width and height are arg1 and arg2 as posted, with no Java-side check for zero or negative
     * values.
     */
    private void notifyOnVideoSizeChanged(int width, int height){

        Logger.debug("ASPlayer_Java", "notifyOnVideoSizeChanged() start. width:" + width + " height:" + height);

        // Listener notification.
        synchronized ( this.sizeChangedLock ) {
            if( this.onVideoSizeChangedListener != null ){
                this.onVideoSizeChangedListener.onVideoSizeChanged(this, width, height);
            }
        }

        Logger.debug("ASPlayer_Java", "notifyOnVideoSizeChanged() end.");

        return;
    }

    // native methods
    private native void   native_setASPlayerListener(ASPlayer mListener);

    private native void   nativeStart();
    private native void   nativePrepareAsync(ASPositionInfo pos2);
    private native void   nativePrepare(ASPositionInfo pos2);
    private native void   nativeStop();
    private native void   nativePause();
    private native void   nativeSeekTo(ASPositionInfo pos2);
    private native void   nativeReset();
    private native void   nativeRelease();
    private native boolean nativeIsPlaying();
    private native int    nativeGetCurrentPosition();
    private native int    nativeGetDuration();
    private native int    nativeGetVideoWidth();
    private native int    nativeGetVideoHeight();
    private native void   nativeSetDuration(int ms);

    private native ArrayList<AudioStreamInfo> native_getAudioStreamInfoList();
    private native void   native_setAudioDualMonoOutput(AudioDualMonoOutput output);

    private native void   nativeSetDataSource(PlayInfo playinfo);

    private native void	  nativeSetSurface(Surface surface);

    private native void   native_setup();

    private static native void   native_init();
}
