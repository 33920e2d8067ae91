/*
 * Mutable settings for one request, handed to the native client through native_new: URI, transfer
 * mode, interface name, source port, timeout, headers and socket type. The constructors fill only
 * the first few of these fields. The rest keep their defaults (transferMode UNKNOWN, srcPort 0,
 * timeOut 5, empty headers, stream socket) until a setter changes them. getUriStr and
 * getSocketTypeInt turn fields into a plain string and int.
 */
package jp.co.prirolix.net;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpClientParameter {

    /**
     * Transfer mode codes; the constructors and setTransferMode accept any int, not only these
     * four.
     */
    public static final int UNKNOWN = 0;
    public static final int BACKGROUND = 1;
    public static final int INTERACTIVE = 2;
    public static final int STREAMING = 3;

    private Uri uri = null;
    private int transferMode = UNKNOWN;
    private String niName = null;
    private int srcPort = 0;
    private int timeOut = 5;
    /**
     * addHeader rejects null keys and values, but setHeaders can install any map in place of this
     * one.
     */
    private Map<String, String> headers = new HashMap<String, String>();
    private SocketType socketType = SocketType.SOCKET_TYPE_STREAM;

    public HttpClientParameter() {

    }

    public HttpClientParameter(Uri uri) {
        this.uri = uri;
    }

    public HttpClientParameter(Uri uri, int transferMode, String niName) {
        this.uri = uri;
        this.transferMode = transferMode;
        this.niName = niName;
    }

    public HttpClientParameter(Uri uri, int transferMode, String niName, int srcPort) {
        this.uri = uri;
        this.transferMode = transferMode;
        this.niName = niName;
        this.srcPort = srcPort;
    }

    public void addHeader(String k, String v) {
        if (k == null || v == null) {
            throw new IllegalArgumentException();
        }
        headers.put(k, v);
    }

    public void clearHeaders() {
        headers.clear();
    }

    /**
     * Returns a new list, so changing it leaves headers untouched; its order follows the map's
     * iteration order.
     */
    public List<String> getHeaderKeys() {
        List<String> keys = new ArrayList<String>();
        for (String key : headers.keySet()) {
            keys.add(key);
        }
        return keys;
    }

    public String getHeaderValue(String k) {
        if (k == null) {
            throw new IllegalArgumentException();
        }
        return headers.get(k);
    }

    /**
     * Returns the stored map itself, so changes made through it affect this parameter.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getNIName() {
        return niName;
    }

    public SocketType getSocketType() {
        return socketType;
    }

    /**
     * Maps SOCKET_TYPE_STREAM to 0 and SOCKET_TYPE_UDT_STREAM to 1; -1 stays only for a value
     * outside these two cases. A null socketType makes the switch throw NullPointerException.
     */
    public int getSocketTypeInt() {
        int i = -1;
        switch (socketType) {
            case SOCKET_TYPE_STREAM:
                i = 0;
                break;

            case SOCKET_TYPE_UDT_STREAM:
                i = 1;
                break;
        }
        return i;
    }

    public int getSrcPort() {
        return srcPort;
    }

    public int getTimeOut() {
        return timeOut;
    }

    public int getTransferMode() {
        return transferMode;
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * Throws NullPointerException when no URI has been set.
     */
    public String getUriStr() {
        return uri.toString();
    }

    /**
     * Stores the caller's map without copying, so the caller's later changes show through.
     */
    public void setHeaders(Map<String, String> headers) {
        if (headers == null) {
            throw new IllegalArgumentException();
        }
        this.headers = headers;
    }

    public void setNIName(String n) {
        niName = n;
    }

    public void setSocketType(SocketType socketType) {
        this.socketType = socketType;
    }

    /**
     * Accepts 0 to 65535 inclusive; for example, -1 or 65536 throws.
     */
    public void setSrcPort(int port) {
        if (port < 0 || port > 65535) {
            throw new IllegalArgumentException();
        }
        this.srcPort = port;
    }

    public void setTimeOut(int timeout) {
        timeOut = timeout;
    }

    public void setTransferMode(int t) {
        transferMode = t;
    }

    public void setUri(Uri u) {
        uri = u;
    }

}
