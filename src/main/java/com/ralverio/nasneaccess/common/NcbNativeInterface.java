/*
 * Declares static native methods, with no Java bodies, for logo data, map data, convertYUV2RGB and
 * the Start/Stop calls. In each data group, the create method returns a long, and the other
 * methods in that group take a long accessor argument, so callers keep that value between calls.
 * The static block loads the two native libraries when the class is first initialised, before any
 * of these methods can run.
 */
package com.ralverio.nasneaccess.common;

public class NcbNativeInterface {
    // SE logo data
    static public native long createLogoData(byte[] bytes, int fileSize);
    static public native void deleteLogoData(long accessor);
    static public native int getLogoDataCount(long accessor);
    static public native int getLogoDataImageSize(long accessor, int index);
    static public native int getLogoDataImage(long accessor, int index, byte[] imgOut);
    static public native int getLogoDataServiceId(long accessor, int index);
    static public native int getLogoDataChNumber(long accessor, int index);
    static public native int getLogoDataYear(long accessor);
    static public native int getLogoDataMonth(long accessor);
    static public native int getLogoDataDay(long accessor);
    static public native int getLogoDataHour(long accessor);
    static public native int getLogoDataMinute(long accessor);
    static public native int getLogoDataSecond(long accessor);

    // SE map data
    static public native long createSEMapAccessor();
    static public native void deleteSEMapAccessor(long accessor);
    static public native int updateSEMapAccessor(long accessor, byte[] bytes, int fileSize);
    static public native long getBytePosition(long accessor, int second);
    static public native int getTimePosition(long accessor, long bytePosition);

    // common util
    static public native int convertYUV2RGB(byte[] inData, int[] outData, int dataSize);

    public static native int Start(long telepathy);
    public static native int Stop();
    public static native void SetMobileBitrate(int bitrate_type);
    public static native void SetPlayingStatus(int status);
    public static native int SetupTargetDeviceId(String id);
    public static native long GetTelepathyPtr();

    static {
        // System.loadLibrary throws UnsatisfiedLinkError if a library cannot be loaded, which
        // makes class initialisation fail so none of these methods can be called.
        System.loadLibrary("nasneaccess");
        System.loadLibrary("nasneaccessjni");
    }
}
