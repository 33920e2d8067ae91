/*
 * Static wrapper around NcbNativeInterface for playback control. It keeps the native side's
 * telepathy pointer matched with the value that TelepathySystem reports on the Java side.
 */
package com.ralverio.nasneaccess.common;

import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathySystem;

public class PlaybackControl
{
    public static int STATUS_STOPPED = 0;
    public static int STATUS_PLAYING = 1;
    public static int STATUS_PAUSED  = 2;

    /**
     * Passes the id straight through and returns whatever the native call returns.
     */
    public static int setupTargetDeviceId(String targetDeviceId)
    {
        return NcbNativeInterface.SetupTargetDeviceId(targetDeviceId);
    }

    public static void setMobileBitrate(int bitrate)
    {
        NcbNativeInterface.SetMobileBitrate(bitrate);
    }

    /**
     * True only when the native pointer is non-zero and equals the Java value. Two zeros count as
     * inactive.
     */
    public static boolean isTelepathyActive()
    {
        final long jPtr = TelepathySystem.getInstance().getAppValue();
        final long cPtr = NcbNativeInterface.GetTelepathyPtr();
        if (cPtr != 0 && jPtr == cPtr) {

            return true;
        }

        return false;
    }

    /**
     * When the two pointers differ, it stops the native side if that side held one and then starts
     * it with the Java value, even when that value is 0. If they already match it does nothing. It
     * always returns 0.
     */
    public static int syncTelepathyPointer()
    {
        final long jPtr = TelepathySystem.getInstance().getAppValue();
        final long cPtr = NcbNativeInterface.GetTelepathyPtr();

        if (cPtr != jPtr) {

            if (cPtr != 0) {

                NcbNativeInterface.Stop();
            }

            Logger.logFlag(jPtr != 0);
            NcbNativeInterface.Start(jPtr);
        }

        return 0;
    }

    /**
     * Maps the constants to native values: stopped to 0, playing to 1, paused to -1. Any other
     * status is ignored.
     */
    public static void setPlaybackStatus(final int status)
    {
        if (status == STATUS_STOPPED) {

            NcbNativeInterface.SetPlayingStatus(0);
        }
        else if (status == STATUS_PLAYING) {

            NcbNativeInterface.SetPlayingStatus(1);
        }
        else if (status == STATUS_PAUSED) {

            NcbNativeInterface.SetPlayingStatus(-1);
        }
    }

    public static int stop()
    {
        return NcbNativeInterface.Stop();
    }
}
