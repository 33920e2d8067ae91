/*
 * Keeps the player's state as fields that each native method reads or resets. Position is
 * basePosition plus the time elapsed on SystemClock since startedAt, capped at the duration. A
 * completion runnable on the main looper's Handler fires when the remaining time has elapsed.
 */
package standins;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import jp.co.prirolix.dlna.dmp.AudioDualMonoOutput;
import jp.co.prirolix.dlna.dmp.AudioStreamInfo;
import jp.co.prirolix.media.ASPlayer;
import jp.co.prirolix.media.ASPositionInfo;
import jp.co.prirolix.media.PlayInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for the native DLNA player behind ASPlayer (libadlnamediaasp*): a renderer that
 * decodes nothing. prepareAsync opens the content on the device stand-in (a "nasne://" address
 * goes to the target device set through the NcbNativeInterface playback hooks; an http address
 * must be on loopback), reads the first bytes of the stream (an AVI header gives the picture
 * size and, without a duration from the caller, the length), and reports size and prepared;
 * start plays on Robolectric's clock and reports completion at the end; seek reports buffering
 * start, seek complete and buffering end. Every report goes through the code's own path, ASPlayer.postEventFromNative:
 * 0 info, 1 prepared, 2 completion, 3 seek complete, 4 video size, 5 error.
 */
@Implements(ASPlayer.class)
public class ShadowASPlayer {
    @RealObject
    private ASPlayer real;

    private Object listener;
    private PlayInfo info;
    private String url;
    private int durationMs = -1;
    private int width, height;
    private long contentSize = -1;
    private boolean prepared, playing;
    private int basePosition;
    private long startedAt;
    private Handler handler;
    private final Runnable completion = this::complete;

    private void post(int what, int arg1, int arg2) {
        if (listener == null) return;
        ReflectionHelpers.callStaticMethod(ASPlayer.class, "postEventFromNative",
                ClassParameter.from(Object.class, listener), ClassParameter.from(int.class, what),
                ClassParameter.from(int.class, arg1), ClassParameter.from(int.class, arg2));
    }

    private Handler handler() {
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        return handler;
    }

    @Implementation
    protected void native_setup() {
        prepared = playing = false;
    }

    @Implementation
    protected void native_setASPlayerListener(ASPlayer l) {
        listener = l;
    }

    @Implementation
    protected void nativeSetDataSource(PlayInfo playInfo) {
        info = playInfo;
        prepared = playing = false;
        basePosition = 0;
        durationMs = -1;
        if (playInfo == null) return;
        try {
            long d = playInfo.getDurationMsec();
            if (d > 0) durationMs = (int) d;
        } catch (RuntimeException noDuration) {
            durationMs = -1;
        }
        contentSize = playInfo.getContentSize();
        url = resolve(playInfo.getUri());
    }

    /** The stream's http address on the device stand-in, or null when it cannot be reached. */
    static String resolve(String uri) {
        if (uri == null) return null;
        if (uri.startsWith("nasne://")) {
            DeviceStandIn d = DeviceStandIn.get();
            String target = ShadowNcbNativeInterface.targetDeviceId;
            if (d == null || ShadowNcbNativeInterface.telepathyPtr == 0 || target == null
                    || !target.replace("-", "").equalsIgnoreCase(d.nodeIdText().replace("-", ""))) {
                return null;
            }
            // The player's own parameters (jp.co.prirolix.player.*) stay with the player; they are not sent.
            String rest = uri.substring("nasne://".length()).replaceAll("&st6=[^&]*", "").replaceAll("&jp\\.co\\.prirolix\\.player\\.[^&]*", "");
            int slash = rest.indexOf('/');
            String path = slash >= 0 ? rest.substring(slash) : "/web/video/pvr?id=" + rest.substring(Math.min(1, rest.length())) + "&quality=mobile";
            return "http://127.0.0.1:" + DeviceStandIn.PORT_A + path;
        }
        if (uri.startsWith("http://127.0.0.1:") || uri.startsWith("http://localhost:")) return uri;
        return null;
    }

    /**
     * The surface is ignored, so no frame is ever drawn to it.
     */
    @Implementation
    protected void nativeSetSurface(Surface surface) {
    }

    @Implementation
    protected void nativePrepareAsync(ASPositionInfo pos) {
        if (url == null) {
            post(5, 1, -1);
            return;
        }
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(3000);
            c.setReadTimeout(10000);
            c.setRequestProperty("Range", "bytes=0-4095");
            int status = c.getResponseCode();
            if (status != 200 && status != 206) {
                post(5, 2, status);
                return;
            }
            String range = c.getHeaderField("Content-Range");
            if (range != null && range.contains("/")) contentSize = Long.parseLong(range.substring(range.indexOf('/') + 1).trim());
            else if (c.getContentLengthLong() > 0) contentSize = c.getContentLengthLong();
            byte[] head;
            try (InputStream in = c.getInputStream()) {
                head = in.readNBytes(4096);
            }
            int[] avi = DeviceDisk.aviHeader(head, head.length);
            if (avi != null) {
                width = avi[2];
                height = avi[3];
                if (durationMs <= 0) durationMs = (int) ((long) avi[0] * avi[1] / 1000L);
            }
        } catch (IOException e) {
            post(5, 2, -1);
            return;
        }
        prepared = true;
        basePosition = Math.max(0, Math.min(target(pos), Math.max(0, durationMs)));
        if (width > 0 && height > 0) post(4, width, height);
        post(1, 0, 0);
    }

    @Implementation
    protected void nativePrepare(ASPositionInfo pos) {
        nativePrepareAsync(pos);
    }

    /** A position in ms: a time position as is, a byte position in proportion to the content. */
    private int target(ASPositionInfo pos) {
        if (pos == null) return 0;
        if (pos.isTimeEnabled()) return pos.getTimePos();
        if (pos.isByteEnabled() && contentSize > 0 && durationMs > 0) {
            if (pos.getCorrespondsTime() >= 0) return pos.getCorrespondsTime();
            return (int) (durationMs * pos.getBytePos() / contentSize);
        }
        return 0;
    }

    private int position() {
        if (!playing) return basePosition;
        long p = basePosition + (SystemClock.uptimeMillis() - startedAt);
        return (int) (durationMs > 0 ? Math.min(p, durationMs) : p);
    }

    private void schedule() {
        handler().removeCallbacks(completion);
        if (playing && durationMs > 0) handler().postDelayed(completion, Math.max(0, durationMs - basePosition));
    }

    private void complete() {
        if (!playing) return;
        basePosition = durationMs;
        playing = false;
        post(2, durationMs, 0);
    }

    @Implementation
    protected void nativeStart() {
        if (!prepared || playing) return;
        startedAt = SystemClock.uptimeMillis();
        playing = true;
        schedule();
    }

    @Implementation
    protected void nativePause() {
        if (!playing) return;
        basePosition = position();
        playing = false;
        handler().removeCallbacks(completion);
    }

    @Implementation
    protected void nativeStop() {
        nativePause();
        prepared = false;
    }

    @Implementation
    protected void nativeSeekTo(ASPositionInfo pos) {
        if (!prepared) return;
        basePosition = Math.max(0, durationMs > 0 ? Math.min(target(pos), durationMs) : target(pos));
        startedAt = SystemClock.uptimeMillis();
        schedule();
        // A streaming renderer refills its buffer from the new offset: buffering start (701),
        // seek complete, buffering end (702).
        post(0, 701, 0);
        post(3, basePosition, 0);
        post(0, 702, 0);
    }

    @Implementation
    protected void nativeReset() {
        if (handler != null) handler.removeCallbacks(completion);
        prepared = playing = false;
        basePosition = 0;
        info = null;
        url = null;
    }

    @Implementation
    protected void nativeRelease() {
        nativeReset();
        listener = null;
    }

    @Implementation
    protected boolean nativeIsPlaying() {
        return playing;
    }

    @Implementation
    protected int nativeGetCurrentPosition() {
        return position();
    }

    @Implementation
    protected int nativeGetDuration() {
        return durationMs;
    }

    @Implementation
    protected int nativeGetVideoWidth() {
        return width;
    }

    @Implementation
    protected int nativeGetVideoHeight() {
        return height;
    }

    @Implementation
    protected void nativeSetDuration(int ms) {
        durationMs = ms;
        schedule();
    }

    /**
     * No audio streams are reported, whatever the content holds.
     */
    @Implementation
    protected ArrayList<AudioStreamInfo> native_getAudioStreamInfoList() {
        return new ArrayList<>();
    }

    /**
     * The dual-mono choice is ignored.
     */
    @Implementation
    protected void native_setAudioDualMonoOutput(AudioDualMonoOutput output) {
    }
}
