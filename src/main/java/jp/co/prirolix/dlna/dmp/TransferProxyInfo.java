/*
 * Mutable description of one content transfer for the player: the URI, request headers, a proxy
 * flag, content and cleartext sizes, duration, MP4 moov box offset, a free-form extra-info map and
 * a TimeoutConfig. The first two constructors start with sizes of -1 and no duration, which
 * getDurationMsec reports as -1; the third fills sizes, duration and moov offset from a Res. The
 * timeout getters all delegate to the TimeoutConfig given to setTimeout, so setTimeout has to be
 * called before any of them.
 */
package jp.co.prirolix.dlna.dmp;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.prirolix.dlna.Duration;
import jp.co.prirolix.dlna.Res;

class TransferProxyInfo {

    /**
     * Logs under DlnaPlayer's simple name, so these messages share that tag.
     */
    private static final String TAG = DlnaPlayer.class.getSimpleName();

    private Map<String, String> mHeaders;

    private String mUri;
    private boolean mIsEnabledProxy;

    private long mContentSize;
    private Duration mDuration;
    private long mCleartextSize;
    private TimeoutConfig mPlaybackTimeout;
    /**
     * Zero means no known offset; only positive values from the resource are kept.
     */
    private long mMoovBoxOffset;
    private Map<String, String> mExInfo;

    public TransferProxyInfo() {
        mUri = null;
        mHeaders = new HashMap<String, String>();
        mIsEnabledProxy = false;
        mContentSize = -1;
        mCleartextSize = -1;
        mDuration = null;
        mMoovBoxOffset = 0;
        mExInfo = new HashMap<String, String>();
    }

    public TransferProxyInfo(String uri) {
        mUri = uri;
        mHeaders = new HashMap<String, String>();
        mIsEnabledProxy = false;
        mContentSize = -1;
        mCleartextSize = -1;
        mDuration = null;
        mMoovBoxOffset = 0;
        mExInfo = new HashMap<String, String>();
    }

    /**
     * With a null resource, the sizes keep Java's default of 0 rather than -1, and the duration
     * stays null.
     */
    public TransferProxyInfo(String uri, Res resource) {
        mUri = uri;
        mHeaders = new HashMap<String, String>();
        mIsEnabledProxy = false;

        if (resource != null) {
            mContentSize = resource.getSize();
            mCleartextSize = resource.getCleartextSize();
            mDuration = resource.getDuration();

            try {
                // Example: "1024" stores 1024, "0" or "-5" store 0, and "abc" is logged and leaves
                // the offset at 0.
                String moovStartOffset = resource.getValue("av:mp4MoovStartOffset");
                if (moovStartOffset != null) {
                    Log.d(TAG, "MoovStartOffset: " + moovStartOffset);
                    long tmpOffset = Long.parseLong(moovStartOffset);
                    if (0 < tmpOffset) {
                        mMoovBoxOffset = tmpOffset;
                    }
                    else {
                        mMoovBoxOffset = 0;
                    }
                }
            }
            catch(NumberFormatException e) {
                Log.d(TAG, "av:mp4MoovStartOffset is invalid.", e);
            }
            Log.d(TAG, "res:" + resource.toString());
        }

        mExInfo = new HashMap<String, String>();
    }

    /**
     * Rejects a null key or value; putting an existing key overwrites its old value.
     */
    public void addExInfo(String key, String value) {
        if ((key == null) || (value == null)) {
            throw new IllegalArgumentException();
        }
        mExInfo.put(key, value);
    }

    /**
     * Same rules as addExInfo, applied to the header map.
     */
    public void addHeader(String key, String value) {
        if ((key == null) || (value == null)) {
            throw new IllegalArgumentException();
        }
        mHeaders.put(key, value);
    }

    public void clearExInfo() {
        mExInfo.clear();
    }

    public void clearHeaders() {
        mHeaders.clear();
    }

    public long getCleartextSize() {
        return mCleartextSize;
    }

    public int getConnectTimeout() {
        return mPlaybackTimeout.getTimeout(TimeoutConfig.TimeoutType.CONNECT_TIMEOUT);
    }

    public long getContentSize() {
        return mContentSize;
    }

    /**
     * A result of -1 stands for an unknown duration.
     */
    public long getDurationMsec() {
        return (mDuration == null ? -1 : mDuration.getTimeMillis());
    }

    /**
     * Returns the live map, so changes made through it affect this object.
     */
    public Map<String, String> getExInfo() {
        return mExInfo;
    }

    /**
     * Copies the keys into a new list in the map's iteration order, which a HashMap leaves
     * unspecified.
     */
    public List<String> getExInfoKeys() {
        List<String> retVal = new ArrayList<String>();

        Set<String> keys = mExInfo.keySet();
        for (String key : keys) {
            retVal.add(key);
        }

        return retVal;
    }

    /**
     * A null key throws, and an unknown key returns null.
     */
    public String getExInfoValue(String key) {
        if (key == null) {
            throw new IllegalArgumentException();
        }
        return mExInfo.get(key);
    }

    public List<String> getHeaderKeys() {
        List<String> retVal = new ArrayList<String>();

        Set<String> keys = mHeaders.keySet();
        for (String key : keys) {
            retVal.add(key);
        }

        return retVal;
    }

    public String getHeaderValue(String key) {
        if (key == null) {
            throw new IllegalArgumentException();
        }
        return mHeaders.get(key);
    }

    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    public long getMoovBoxOffset() {
        return mMoovBoxOffset;
    }

    public int getMp4MoovRecvTimeout() {
        return mPlaybackTimeout.getTimeout(TimeoutConfig.TimeoutType.MP4_MOOV_RECV_TIMEOUT);
    }

    public int getRecvTimeout() {
        return mPlaybackTimeout.getTimeout(TimeoutConfig.TimeoutType.RECV_TIMEOUT);
    }

    public int getSendTimeout() {
        return mPlaybackTimeout.getTimeout(TimeoutConfig.TimeoutType.SEND_TIMEOUT);
    }

    public String getUri() {
        return mUri;
    }

    public boolean isEnabledProxy() {
        return mIsEnabledProxy;
    }

    public void setCleartextSize(long cleartextSize) {
        mCleartextSize = cleartextSize;
    }

    public void setContentSize(long contentSize) {
        mContentSize = contentSize;
    }

    /**
     * Wraps the milliseconds in a new Duration, which getDurationMsec reads back through
     * getTimeMillis.
     */
    public void setDurationMsec(long duration) {
        mDuration = new Duration(duration);
    }

    public void setEnabledProxy(boolean enableProxy) {
        mIsEnabledProxy = enableProxy;
    }

    /**
     * Adopts the caller's map as is, so later changes the caller makes show up here; null is
     * rejected.
     */
    public void setExInfo(Map<String, String> exInfo) {
        if (exInfo == null) {
            throw new IllegalArgumentException();
        }
        mExInfo = exInfo;
    }

    public void setHeaders(Map<String, String> headers) {
        if (headers == null) {
            throw new IllegalArgumentException();
        }
        mHeaders = headers;
    }

    public void setMoovBoxOffset(long offset) {
        mMoovBoxOffset = offset;
    }

    /**
     * Must be called before getConnectTimeout, getRecvTimeout, getSendTimeout and
     * getMp4MoovRecvTimeout, which all read this config.
     */
    public void setTimeout(TimeoutConfig timeout) {
        mPlaybackTimeout = timeout;
    }

    public void setUri(String uri) {
        mUri = uri;
    }

}
