/*
 * Wraps HTTP calls to a recorder device's web API on ports 64210 and 64220, and turns each API
 * operation into one GET or POST that reports success as a boolean, an int, a string or a
 * ClientList. Each public operation builds a path or form body and goes through sendGetWithRetry
 * or sendPostRequestWithRetry. Those first check the static access flag, the instance's localOnly
 * flag and the widget setting, then take a per-device KeyedLock and send exactly one request. A
 * non-200 status or a non-zero "errorcode" becomes an ErrorCodeException. Each request resets and
 * refills the instance's statusCode, responseBody and responseJson, so getResponseJson must be
 * read right after the call that filled it.
 */
package com.ralverio.nasneaccess.common;

import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;

import com.ralverio.nasneaccess.preferences.SettingsStore;
import com.draratro.dali.telepathyandroidclientlibrary.TelepathyUriProvider;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that accesses the NCB Web API.
 */
public class NcbWebApiAccessor {
    /**
     * Static, so one value gates every instance at once; it is set only through
     * setNasneAccessActive.
     */
    private static boolean  nasneAccessActive = false;
    /**
     * Picks which requests get through: false-instances run only while access is active,
     * true-instances only while it is inactive and widget mode is on.
     */
    private        boolean  localOnly         = false;
    private static boolean  debugFlag         = false;

    /**
     * Either device or host is set by the constructors; buildRequestUri uses device when it is
     * non-null and falls back to host otherwise.
     */
    private RemoteDevice    device            = null;
    private String          host              = null;
    /**
     * Key for KeyedLock, so requests to the same device from different instances run one at a
     * time.
     */
    private String          deviceId          = null;
    /**
     * Response state of the last request; sendGetRequest and sendPostRequest reset all three
     * before sending, and the retry methods then fill responseJson by parsing.
     */
    private int             statusCode        = 0;
    private String          responseBody      = "";
    private JSONObject      responseJson      = null;

    /**
     * -1 means "derive the connection type from the device" in buildRequestUri; any other value is
     * passed to buildUri as is.
     */
    private int             connectionType    = -1;
    private int             timeoutMillis     = 1000 * 20;

    /**
     * Leaves connectionType at -1 and localOnly false, so this instance only sends while access is
     * active.
     */
    public NcbWebApiAccessor(RemoteDevice device) {
        Logger.logObject(device);

        this.device = device;
        this.deviceId = device.getDeviceKey();
    }

    /**
     * Fixes the connection type instead of deriving it, and lets the caller mark the instance as
     * local-only.
     */
    public NcbWebApiAccessor(RemoteDevice device, int connectionType, boolean localOnly) {
        Logger.logObject(device);

        this.device = device;
        this.deviceId = device.getDeviceKey();
        this.connectionType = connectionType;
        this.localOnly = localOnly;
    }

    public NcbWebApiAccessor(String host) {
        Logger.logObject(host);

        this.host = host;
        this.deviceId = null;
    }

    /**
     * Shared by all instances; changing it immediately changes which queued requests the retry
     * methods accept.
     */
    public static void setNasneAccessActive(boolean active) {
        Logger.logWarning("NcbWebApiAccessor", "setNasneAccessActive: " + String.valueOf(active));

        nasneAccessActive = active;
    }

    /**
     * Treats a missing SettingsStore instance as widget mode being off.
     */
    private static boolean isWidgetModeEnabled() {
        return SettingsStore.getInstance() != null &&
               SettingsStore.getInstance().getBoolean("isWidgetEnabled", false);
    }

    public static boolean isNasneAccessActive() {
        return nasneAccessActive;
    }

    /**
     * Sends an HTTP GET request with retrying.
     * 
     * @param endPoint End point
     * @param fullPath Full path
     * @return true if request is accepted without ErrorCodeException thrown, otherwise false
     */
    private boolean sendGetWithRetry(String endPoint, String fullPath) throws ErrorCodeException, TelepathyException2 {
        // The three checks below leave exactly two accepted cases: access active with localOnly
        // false, whatever the widget setting, or access inactive with widget mode on and localOnly
        // true.
        boolean accepted = false;

        // If NASNE access is not active and widget mode is disabled,
        // then the request is not accepted.
        if (!isNasneAccessActive() && !isWidgetModeEnabled()) {
            return accepted;
        }

        // If NASNE access is not active, only requests with localOnly set are accepted.
        if (!isNasneAccessActive() && !localOnly) {
            return accepted;
        }

        // If NASNE access is active, requests with localOnly set are not accepted.
        if (isNasneAccessActive() && localOnly) {
            return accepted;
        }

        // Loop to acquire lock
        for (int lockAttempts = 10 * 60; lockAttempts > 0; lockAttempts--) {

            // Up to 600 attempts with a 100 ms sleep between them, so about 60 seconds of waiting
            // for the device lock; if it never frees, the method returns false without sending
            // anything.
            if (KeyedLock.getInstance().tryAcquire(deviceId)) {
                try {
                    // A transport failure such as a timeout, an IO error or an empty path returns
                    // false here, and the loop still ends at the break below.
                    if (sendGetRequest(endPoint, fullPath)) {

                        // Error code choice: a parsable body with a non-zero "errorcode" uses that
                        // value; otherwise 403 maps to -201 and any other status maps to -200. For
                        // example, a 500 with an HTML body throws -200.
                        if (statusCode != 200) {
                            int err = 0;
                            if (parseResponseBody()) {
                                err = getErrorCode();
                            }
                            if (0 == err) {
                                err = -200;
                                if (statusCode == 403) {
                                    err = -201;
                                }
                            }
                            throw new ErrorCodeException(err);
                        }

                        // On a 200, an unparsable body leaves accepted false without throwing. A
                        // body with no "errorcode" key reads as 0 and is accepted.
                        if (parseResponseBody()) {
                            int err = getErrorCode();
                            if (0 != err) {
                                throw new ErrorCodeException(err);
                            }
                            accepted = true;
                        }
                    }
                }
                finally {
                    // Released in finally so the lock is freed even when ErrorCodeException
                    // propagates; otherwise later calls for this device would spin for the full
                    // minute.
                    KeyedLock.getInstance().release(deviceId);
                }

                // Exits after one send whatever the outcome; the retrying is only for getting the
                // lock, never for the request itself.
                break;
            } // end of if tryAcquire

            SystemClock.sleep(100);
        }

        return accepted;
    }

    /**
     * Sends an HTTP POST request with retrying.
     * 
     * @param endPoint End point
     * @param fullPath Full path
     * @param postData Post data
     * @return true if request is accepted without ErrorCodeException thrown,
     * otherwise false
     */
    public boolean sendPostRequestWithRetry(String endPoint, String fullPath, String postData)
            throws ErrorCodeException, TelepathyException2 {
        // Same gating, locking and error mapping as sendGetWithRetry, except that a non-200 status
        // without an error code always becomes -200; 403 is not told apart.
        boolean accepted = false;

            // If NASNE access is not active and widget mode is disabled,
            // then the request is not accepted.
            if (!isNasneAccessActive() && !isWidgetModeEnabled()) {
                return accepted;
            }

            // If NASNE access is not active, only requests with localOnly set are accepted.
            if (!isNasneAccessActive() && !localOnly) {
                return accepted;
            }

            // If NASNE access is active, requests with localOnly set are not accepted.
            if (isNasneAccessActive() && localOnly) {
                return accepted;
            }

            // Loop to acquire lock
            for (int lockAttempts = 10 * 60; lockAttempts > 0; lockAttempts--) {

                // Shares the same KeyedLock key as GETs, so GETs and POSTs to one device are
                // serialized together.
                if (KeyedLock.getInstance().tryAcquire(deviceId)) {
                    try {
                        if (sendPostRequest(endPoint, fullPath, postData)) {

                            if (statusCode != 200) {
                                int err = 0;
                                if (parseResponseBody()) {
                                    err = getErrorCode();
                                }
                                if (0 == err) {
                                    // A 403 here also yields -200, not -201 as on the GET path.
                                    err = -200;
                                }
                                throw new ErrorCodeException(err);
                            }

                            if (parseResponseBody()) {
                                int err = getErrorCode();
                                if (0 != err) {
                                    throw new ErrorCodeException(err);
                                }
                                accepted = true;
                            }
                        }
                    }
                    finally {
                        KeyedLock.getInstance().release(deviceId);
                    }

                    break;
                } // end of if tryAcquire

                SystemClock.sleep(100);
            }

        return accepted;
    }

    /**
     * Parse the response body and set it to responseJson
     * 
     * @return true if parsing has been succeeded otherwise false
     */
    private boolean parseResponseBody() {
        // responseJson was set to null just before the request, so on a parse failure it stays
        // null and callers of getResponseJson see null.
        boolean result = false;

        try {
            responseJson = new JSONObject(responseBody);
            result = true;
        } catch (JSONException e) {
            Logger.logException(e);
        }

        return result;
    }

    /**
     * Returns 0 when responseJson is null or has no integer "errorcode", which the retry methods
     * treat as success.
     */
    private int getErrorCode() {
        int error = 0;

        try {
            if (null != responseJson) {
                error = responseJson.getInt("errorcode");
            } 
        } catch (IllegalStateException e) {
            Logger.logException(e);          
        } catch (JSONException e) {
            Logger.logException(e);
        }
        return error;
    }

    private boolean sendGetRequest(String endPoint, String fullPath) throws TelepathyException2 {
        boolean accepted = false;

        Logger.logWarning("NcbWebApiAccessor", "getRequest: " + fullPath);
        // Reset so a failed request never leaves the previous call's status or body behind for the
        // retry method to read.
        statusCode = 0;
        responseBody = "";
        responseJson = null;

        // A null or empty fullPath yields a null URI, and the method returns false without any
        // network call.
        Uri uri = buildRequestUri(endPoint, fullPath);
        if (uri == null || uri.toString() == null) {
            return accepted;
        }

        DefaultHttpClient client = new DefaultHttpClient();
        HttpParams httpParams = client.getParams();
        // Connection setup may take 3 seconds and each socket read 20 seconds; the timeoutMillis
        // field is not consulted.
        HttpConnectionParams.setConnectionTimeout(httpParams, 3000); // ConnectionTimeout is set to 3 secs.
        HttpConnectionParams.setSoTimeout(httpParams, 20000);
        HttpGet get = new HttpGet(uri.toString());
        try {
            HttpResponse response = client.execute(get);
            statusCode = response.getStatusLine().getStatusCode();

            // The body is read even for error statuses, so the retry method can pull an
            // "errorcode" out of an error response.
            responseBody = EntityUtils.toString(response.getEntity());

            accepted = true;
        } catch (ClientProtocolException e) {
            Logger.logException(e);
        } catch (IOException e) {
            Logger.logException(e);
        } catch (IllegalArgumentException e) {
            Logger.logException(e);
        } finally {
            // A new client is created per request, and its connection manager is shut down every
            // time, including after exceptions.
            client.getConnectionManager().shutdown();
        }

        return accepted;
    }

    private boolean sendPostRequest(String endPoint, String fullPath, String postData) throws TelepathyException2 {
        boolean accepted = false;
        Logger.logWarning("NcbWebApiAccessor", "postRequest: " + fullPath);
        statusCode = 0;
        responseBody = "";
        responseJson = null;

        Uri uri = buildRequestUri(endPoint, fullPath);
        if (uri == null) {
            return accepted;
        }
        // Computed before the URI string check, so a device with a null or empty MAC address fails
        // here before any network call.
        String tokenValue = computeDtvToken(fullPath, postData);

        if (uri.toString() == null) {
            return accepted;
        } 
        DefaultHttpClient client = new DefaultHttpClient();
        HttpParams httpParams = client.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 3000); // ConnectionTimeout is set to 3 secs.
        HttpConnectionParams.setSoTimeout(httpParams, 20000);
        HttpPost post = new HttpPost(uri.toString());
        try {
            post.setHeader("Content-Type", "application/x-www-form-urlencoded");
            // The device checks this header; its value is the SHA-1/Base64 token over MAC suffix,
            // path and body.
            post.setHeader("X-DTVToken", tokenValue);
            // The form body is sent exactly as built by the caller; only createReservation
            // URL-encodes its values.
            post.setEntity(new StringEntity(postData));

            HttpResponse response = client.execute(post);
            statusCode = response.getStatusLine().getStatusCode();

            responseBody = EntityUtils.toString(response.getEntity());

            accepted = true;
        } catch (ClientProtocolException e) {
            Logger.logException(e);
        } catch (IOException e) {
            Logger.logException(e);
        } catch (IllegalArgumentException e) {
            Logger.logException(e);
        } finally {
            client.getConnectionManager().shutdown();
        }

        return accepted;
    }

    private Uri buildRequestUri(String endPoint, String fullPath) throws TelepathyException2 {
        Uri uri = null;
        if (fullPath == null || fullPath.isEmpty()) {
            return uri;
        }

        if (device != null) {
            if (connectionType == -1) {
                uri = buildUri(device, endPoint + fullPath);
            }
            else {
                uri = buildUri(device, endPoint + fullPath, connectionType);
            }
        }
        else {
            // With no device there is no proxy path; host must already be a reachable address for
            // the port to append to.
            uri = Uri.parse("http://" + host + endPoint + fullPath);
        }
        return uri;
    }

    private String computeDtvToken(String fullPath, String postData) {
        Logger.logObject(device);
        Logger.logObject(device.getMacAddress());
        Logger.logFlag(!device.getMacAddress().isEmpty());

        // Removes colons, then drops the first six hex digits: "AA:BB:CC:DD:EE:FF" becomes
        // "AABBCCDDEEFF", then "DDEEFF". A MAC shorter than six characters after stripping throws
        // StringIndexOutOfBoundsException.
        String macAddress = device.getMacAddress().replace(":", "").substring(6);
        String dtvToken = null;
        MessageDigest digest = null;

        try {
            // Only the first 256 characters of the body count toward the token, so a 300-character
            // body is hashed as its first 256 characters.
            if (postData.length() > 256) {
                postData = postData.substring(0, 256);
            }
            // The order is MAC suffix, then the path without the port, then the body; the device
            // must hash the same string for the header to match.
            String plain = macAddress + fullPath + postData;
            digest = MessageDigest.getInstance("SHA-1");
            byte[] digestedByte = digest.digest(plain.getBytes());
            // NO_WRAP keeps the Base64 text on one line, since a line break would break the HTTP
            // header value.
            dtvToken = Base64.encodeToString(digestedByte, Base64.NO_WRAP);

        } catch (NoSuchAlgorithmException e) {
            Logger.logException(e);
        }

        // Null only if SHA-1 is unavailable, in which case the header is set with a null value.
        return dtvToken;
    }

    /**
     * Asks ConnectionIcons for the device's current connection type on every call, so the route
     * can change between requests.
     */
    public static Uri buildUri(RemoteDevice device, String path) throws TelepathyException2 {
        Logger.logObject(device);

        Uri dtvUri = null;
        // Connection type 1 addresses the device directly; others go through the Telepathy proxy.
        if (ConnectionIcons.getConnectionType(device) == 1) {
            dtvUri = Uri.parse("http://" + device.getIpAddressOrNull() + path);
        }
        else {
            // For the proxy case the path is first placed on a loopback URI, and
            // TelepathyUriProvider rewrites it into the proxy form for this device key.
            Uri proxyUri = Uri.parse("http://127.0.0.1" + path);
            dtvUri = TelepathyUriProvider.getInstance().rewriteUriToProxyCopy(device.getDeviceKey(), proxyUri);
        }

        return dtvUri;
    }

    /**
     * Same routing as the two-argument version, but the caller's connectionType replaces the
     * ConnectionIcons lookup; 1 means direct IP, anything else means proxy.
     */
    public static Uri buildUri(RemoteDevice device, String path, int connectionType) throws TelepathyException2 {
        Logger.logObject(device);

        Uri dtvUri = null;
        if (connectionType == 1) {
            dtvUri = Uri.parse("http://" + device.getIpAddressOrNull() + path);
        }
        else {
            Uri proxyUri = Uri.parse("http://127.0.0.1" + path);
            dtvUri = TelepathyUriProvider.getInstance().rewriteUriToProxyCopy(device.getDeviceKey(), proxyUri);
        }

        return dtvUri;
    }

    /**
     * Like the other request* methods, returns true only when the device accepted the call; the
     * data must be read through getResponseJson. TelepathyException2 is logged and turned into
     * false, while ErrorCodeException reaches the caller.
     */
    public boolean requestTunerListSync() throws ErrorCodeException {

        boolean accepted = false;

        try {
            if (sendGetWithRetry(":64210", "/remoteAccess/sync/syncDTVTunerListGet_2")) {
                accepted = true;
            }
        }
        catch (TelepathyException2 tex) {
            Logger.logException(tex);
        }

        return accepted;
    }

    /**
     * Sends the body "bitrateInfo=<n>"; the 0-or-1 check only goes to the logger and does not stop
     * other values.
     */
    public boolean setMobileBitrateInfo(int bitrate) throws ErrorCodeException {
        Logger.logFlag(bitrate == 0 || bitrate == 1);

        boolean accepted = false;

        try {
            StringBuilder sb = new StringBuilder();
            sb.append("bitrateInfo=").append(bitrate);
            if (sendPostRequestWithRetry(":64210", "/config/mobileBitrateInfoSet", sb.toString())) {
                accepted = true;
            }
        }
        catch (TelepathyException2 tex) {
            Logger.logException(tex);
        }

        return accepted;
    }

    /**
     * Returns -1 when the request is rejected, the lock is not obtained, or the response lacks
     * "parentalRatingInfo".
     */
    public int getParentalRatingInfo() throws ErrorCodeException {

        int parentalRatingInfo = -1;

        try {
            if (sendGetWithRetry(":64210", "/status/parentalRatingInfoGet")) {

                JSONObject json = getResponseJson();

                if (null != json ) {

                    try {
                        // A non-zero errorcode has already thrown inside sendGetWithRetry, so this
                        // check mostly catches a missing "errorcode" key, which throws
                        // JSONException and leaves -1.
                        if (json.getInt("errorcode") == 0) {
                            parentalRatingInfo = json.getInt("parentalRatingInfo");
                        }
                    } catch (JSONException e) {
                        Logger.logException(e);
                    }
                }
            }
        }
        catch (TelepathyException2 tex) {
            Logger.logException(tex);
        }

        return parentalRatingInfo;
    }

    /**
     * Reads "bitrateInfo", the same key that setMobileBitrateInfo writes; -1 means no value.
     */
    public int getMobileBitrateInfo() throws ErrorCodeException {

        int mobileBitrateInfo = -1;

        try {
            if (sendGetWithRetry(":64210", "/status/mobileBitrateInfoGet")) {

                JSONObject json = getResponseJson();

                if (null != json ) {

                    try {
                        if (json.getInt("errorcode") == 0) {
                            mobileBitrateInfo = json.getInt("bitrateInfo");
                        }
                    } catch (JSONException e) {
                        Logger.logException(e);
                    }
                }
            }
        }
        catch (TelepathyException2 tex) {
            Logger.logException(tex);
        }

        return mobileBitrateInfo;
    }

    /**
     * Note the key "finishSetUpFlag" with a capital U; -1 means the flag could not be read.
     */
    public int getFinishSetupFlag() throws ErrorCodeException {

        int finishSetupFlag = -1;

        try {
            if (sendGetWithRetry(":64210", "/status/isFinishSetup")) {

                JSONObject json = getResponseJson();

                if (null != json ) {

                    try {
                        if (json.getInt("errorcode") == 0) {
                            finishSetupFlag = json.getInt("finishSetUpFlag");
                        }
                    } catch (JSONException e) {
                        Logger.logException(e);
                    }
                }
            }
        }
        catch (TelepathyException2 tex) {
            Logger.logException(tex);
        }

        return finishSetupFlag;
    }

    public boolean requestRegisterRequestList() throws ErrorCodeException {

        boolean accepted = false;

        try {
            if (sendGetWithRetry(":64210", "/remoteAccess/dr/registerRequestListGet")) {
                accepted = true;
            }
        }
        catch (TelepathyException2 tex) {
            Logger.logException(tex);
        }

        return accepted;
    }

    /**
     * Example: startingIndex 20 and requestedCount 10 give
     * "/recorded/titleListGet?searchCriteria=0&filter=0&sortCriteria=0&withDescriptionLong=0&withUserData=0&startingIndex=20&requestedCount=10"
     * on port 64220.
     */
    public boolean requestRecordedTitleList(int startingIndex, int requestedCount) throws ErrorCodeException {

        boolean accepted = false;

        try {
            StringBuilder sb = new StringBuilder();
            sb.append("/recorded/titleListGet");
            sb.append("?").append("searchCriteria=").append("0");
            sb.append("&").append("filter=").append("0");
            sb.append("&").append("sortCriteria=").append("0");
            sb.append("&").append("withDescriptionLong=").append("0");
            sb.append("&").append("withUserData=").append("0");
            sb.append("&").append("startingIndex=").append(startingIndex);
            sb.append("&").append("requestedCount=").append(requestedCount);
            if (sendGetWithRetry(":64220", sb.toString())) {
                accepted = true;
            }
        } catch (TelepathyException2 tex) {
            Logger.logException(tex);
        }

        return accepted;
    }

    /**
     * The type goes straight into broadcastingType; values other than 2, 3, 4 or 99 are only
     * flagged to the logger, not blocked.
     */
    public boolean requestChannelList(int type) throws ErrorCodeException {
        Logger.logFlag(type == 2 || type == 3 || type == 4 || type == 99);

        boolean accepted = false;

        try {
            StringBuilder sb = new StringBuilder();
            sb.append("/status/channelListGet2");
            sb.append("?").append("broadcastingType=").append(type);

            if (sendGetWithRetry(":64210", sb.toString())) {
                accepted = true;
            }
        } catch (TelepathyException2 tex) {
            Logger.logException(tex);
        }

        return accepted;
    }

    public boolean requestBoxStatusList() throws ErrorCodeException {

        boolean accepted = false;

        try {
            if (sendGetWithRetry(":64210", "/status/boxStatusListGet")) {
                accepted = true;
            }
        }
        catch (TelepathyException2 tex) {
            Logger.logException(tex);
        }

        return accepted;
    }

    /**
     * Requests every reservation (startingIndex and requestedCount are 0) sorted with sortCriteria
     * 1; only the filter value varies.
     */
    public boolean requestReservedList(int filter)throws ErrorCodeException {
        Logger.logFlag(filter == 0 || filter == 1);

        boolean accepted = false;

        try {
            StringBuilder sb = new StringBuilder();
            sb.append("/schedule/reservedListGet");
            sb.append("?").append("searchCriteria=").append("0");
            sb.append("&").append("startingIndex=").append("0");
            sb.append("&").append("requestedCount=").append("0");
            sb.append("&").append("sortCriteria=").append("1");
            sb.append("&").append("withDescriptionLong=").append("0");
            sb.append("&").append("withUserData=").append("0");
            sb.append("&").append("filter=").append(filter);
            if (sendGetWithRetry(":64220", sb.toString())) {
                accepted = true;
            }
        }
        catch (TelepathyException2 tex) {
            Logger.logException(tex);
        }

        return accepted;
    }

    /**
     * forceFlag is always 0; id is appended without URL encoding, so it must already be form-safe.
     */
    public boolean deleteReservation(String id) throws ErrorCodeException {

        boolean accepted = false;

        try {
            StringBuilder sb = new StringBuilder();
            sb.append("id=").append(id);
            sb.append("&").append("forceFlag=").append("0");

            if (sendPostRequestWithRetry(":64220", "/schedule/reservedInfoDelete", sb.toString())) {
                accepted = true;
            }
        }
        catch (TelepathyException2 tex) {
            Logger.logException(tex);
        }

        return accepted;
    }

    public boolean requestRecordedContentCount() throws ErrorCodeException {

        boolean accepted = false;

        try {
            if (sendGetWithRetry(":64210", "/recorded/recordedContentCountGet")) {
                accepted = true;
            }
        }
        catch (TelepathyException2 tex) {
            Logger.logException(tex);
        }

        return accepted;
    }

    /**
     * Builds a form body of twelve fields. conditionId and creatorId are fixed to 1 and 2000, and
     * the rest come from the arguments.
     */
    public boolean createReservation(String title,
                                     String startDateTime,
                                     int duration,
                                     int quality,
                                     int broadcastingType,
                                     int serviceId,
                                     int eventId,
                                     int storageId,
                                     int forceFlag,
                                     String userData) throws ErrorCodeException {

        boolean accepted = false;

        try {
            try {
                // Only these three strings can contain spaces or non-ASCII text, so only they are
                // encoded. If encoding fails the raw values are sent, and a null argument throws
                // NullPointerException here.
                title = URLEncoder.encode(title, "utf-8");
                startDateTime = URLEncoder.encode(startDateTime, "utf-8");
                userData = URLEncoder.encode(userData, "utf-8");
            } catch (UnsupportedEncodingException e) {
                Logger.logException(e);
            }

            StringBuilder sb = new StringBuilder();
            sb.append("title=").append(title);
            sb.append("&").append("startDateTime=").append(startDateTime);
            sb.append("&").append("duration=").append(duration);
            sb.append("&").append("conditionId=").append("1");
            sb.append("&").append("quality=").append(quality);
            sb.append("&").append("broadcastingType=").append(broadcastingType);
            sb.append("&").append("serviceId=").append(serviceId);
            sb.append("&").append("eventId=").append(eventId);
            sb.append("&").append("storageId=").append(storageId);
            sb.append("&").append("creatorId=").append("2000");
            sb.append("&").append("forceFlag=").append(forceFlag);
            sb.append("&").append("userData=").append(userData);

            if (sendPostRequestWithRetry(":64220", "/schedule/reservedInfoCreate", sb.toString())) {
                accepted = true;
            }
        } catch (TelepathyException2 tex) {
            Logger.logException(tex);
        }

        return accepted;
    }

    /**
     * Sends the position as a decimal long, for example "id=abc&position=123456".
     */
    public boolean setResumePosition(String id, long resumePosition) throws ErrorCodeException {

        boolean accepted = false;

        try {
            StringBuilder sb = new StringBuilder();
            sb.append("id=").append(id);
            sb.append("&").append("position=").append(resumePosition);

            if (sendPostRequestWithRetry(":64220", "/recorded/recordedContentResumePositionSet", sb.toString())) {
                accepted = true;
            }
        }
        catch (TelepathyException2 tex) {
            Logger.logException(tex);
        }

        return accepted;
    }

    /**
     * Deletes by sending only the id; any extra behaviour is up to the device.
     */
    public boolean deleteRecordedTitle(String titleId) throws ErrorCodeException {

        boolean accepted = false;

        try {
            StringBuilder sb = new StringBuilder();
            sb.append("id=").append(titleId);

            if (sendPostRequestWithRetry(":64220", "/recorded/titleDelete", sb.toString())) {
                accepted = true;
            }
        }
        catch (TelepathyException2 tex) {
            Logger.logException(tex);
        }

        return accepted;
    }

    /**
     * Requests the software version of the device.
     * 
     * @return software version string, or null
     */
    public String getSoftwareVersion() throws ErrorCodeException {

        // Unlike the int getters, this one throws for a non-zero errorcode; a missing
        // "softwareVersion" key gives null.
        String version = null;
        try {
            if (sendGetWithRetry(":64210", "/status/softwareVersionGet")) {
                JSONObject json = getResponseJson();

                if (json != null)  {
                    try {
                        int errorCode = json.getInt("errorcode");
                        if(0 != errorCode) {
                            throw new ErrorCodeException(errorCode);
                        }

                        version = json.getString("softwareVersion");
                    } catch (JSONException e) {
                        Logger.logException(e);          
                    }
                }
            }
        }
        catch (TelepathyException2 tex) {
            Logger.logException(tex);
        }

        return version;
    }

    /**
     * Holds the JSON of the last parsed response only until the next request on this instance
     * resets it.
     */
    public JSONObject getResponseJson() {
        return responseJson;
    }

    /**
     * Asks the device for its MAC over the API, unlike computeDtvToken, which reads it from the
     * RemoteDevice object.
     */
    public String getMacAddress() throws ErrorCodeException{

        String macAddress = null;

        try {
            if (sendGetWithRetry(":64210", "/status/networkIfInfoGet")) {

                JSONObject json = getResponseJson();

                if (json != null)  {
                    try {
                        int errorCode = json.getInt("errorcode");
                        if(0 != errorCode) {
                            throw new ErrorCodeException(errorCode);
                        }
                        macAddress = json.getString("macAddr");
                    } catch (JSONException e) {
                        Logger.logException(e);          
                    }
                }
            }
        }
        catch (TelepathyException2 tex) {
            Logger.logException(tex);
        }
        return macAddress;
    }

    /**
     * Builds a ClientList from the whole response object; null means the request failed or
     * errorcode was missing or non-zero.
     */
    public ClientList getDtcpIpClientList() throws ErrorCodeException {

        ClientList clientList = null;

        try {
            if (sendGetWithRetry(":64210", "/status/dtcpipClientListGet")) {

                JSONObject json = getResponseJson();

                if (null != json ) {
                    try {
                        if (json.getInt("errorcode") == 0) {
                            clientList = new ClientList(json);
                        }
                    } catch (JSONException e) {
                        Logger.logException(e);
                    }
                }
            }
        }
        catch (TelepathyException2 tex) {
            Logger.logException(tex);
        }

        return clientList;
    }

    public boolean requestBoxStatusList2() throws ErrorCodeException {

        boolean accepted = false;

        try {
            if (sendGetWithRetry(":64210", "/status/boxStatusListGet2")) {
                accepted = true;
            }
        }
        catch (TelepathyException2 tex) {
            Logger.logException(tex);
        }

        return accepted;
    }

    /**
     * Shares "/recorded/titleUpdate" with setRecordedTitleNewFlag; only the field name differs,
     * and true maps to "1", false to "0".
     */
    public boolean setRecordedTitleProtectFlag(String id, boolean flag) throws ErrorCodeException {

        boolean accepted = false;

        try {
            StringBuilder sb = new StringBuilder();
            sb.append("id=").append(id);
            sb.append("&").append("protectFlag=").append(flag ? "1" : "0");

            if (sendPostRequestWithRetry(":64220", "/recorded/titleUpdate", sb.toString())) {
                accepted = true;
            }
        }
        catch (TelepathyException2 tex) {
            Logger.logException(tex);
        }

        return accepted;
    }

    /**
     * Same listing endpoint as requestRecordedTitleList, but narrowed by id and asking for the
     * long description instead of user data.
     */
    public boolean requestRecordedTitle(String id) throws ErrorCodeException {

        boolean accepted = false;

        try {
            StringBuilder sb = new StringBuilder();
            sb.append("/recorded/titleListGet");
            sb.append("?").append("searchCriteria=").append("0");
            sb.append("&").append("filter=").append("0");
            sb.append("&").append("sortCriteria=").append("0");
            sb.append("&").append("startingIndex=").append("0");
            sb.append("&").append("requestedCount=").append("0");
            sb.append("&").append("withDescriptionLong=").append("1");
            sb.append("&").append("id=").append(id);

            if (sendGetWithRetry(":64220", sb.toString())) {
                accepted = true;
            }
        }
        catch (TelepathyException2 tex) {
            Logger.logException(tex);
        }
        return accepted;
    }

    /**
     * The id is put into the query string without encoding.
     */
    public boolean requestRecordedContentChpDataSize(String id) throws ErrorCodeException {

        boolean accepted = false;

        try {
            StringBuilder sb = new StringBuilder();
            sb.append("/recorded/recordedContentChpDataSizeGet");
            sb.append("?").append("id=").append(id);

            if (sendGetWithRetry(":64220", sb.toString())) {
                accepted = true;
            }
        }
        catch (TelepathyException2 tex) {
            Logger.logException(tex);
        }
        return accepted;
    }

    public boolean requestDmsStreamStopReasonList() throws ErrorCodeException {

        boolean accepted = false;

        try {
            if (sendGetWithRetry(":64210", "/status/dmsStreamStopReasonListGet")) {
                accepted = true;
            }
        }
        catch (TelepathyException2 tex) {
            Logger.logException(tex);
        }

        return accepted;
    }

    /**
     * The three ids together pick one channel, and the long description is always asked for.
     */
    public boolean requestChannelInfo(int networkId, int transportStreamId, int serviceId) throws ErrorCodeException {

        boolean accepted = false;

        try {
            StringBuilder sb = new StringBuilder();
            sb.append("/status/channelInfoGet2");
            sb.append("?").append("networkId=").append(networkId);
            sb.append("&").append("transportStreamId=").append(transportStreamId);
            sb.append("&").append("serviceId=").append(serviceId);
            sb.append("&").append("withDescriptionLong=").append("1");

            if (sendGetWithRetry(":64210", sb.toString())) {
                accepted = true;
            }
        }
        catch (TelepathyException2 tex) {
            Logger.logException(tex);
        }

        return accepted;
    }

    /**
     * isOpen true sends newFlag=1 and false sends newFlag=0; the request goes through the same
     * POST path as the protect flag.
     */
    public boolean setRecordedTitleNewFlag(String id, boolean isOpen) throws ErrorCodeException {

        boolean accepted = false;

        try {
            StringBuilder sb = new StringBuilder();
            sb.append("id=").append(id);
            sb.append("&").append("newFlag=").append(isOpen ? "1" : "0");

            if (sendPostRequestWithRetry(":64220", "/recorded/titleUpdate", sb.toString())) {
                accepted = true;
            }
        }
        catch (TelepathyException2 tex) {
            Logger.logException(tex);
        }

        return accepted;

    }

}
