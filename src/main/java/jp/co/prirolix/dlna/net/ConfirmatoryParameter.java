/*
 * Holds the inputs for one content check and is the argument type of
 * ConfirmContent.native_confirm: uri, transfer mode code, nIName, source port, timeout, extra
 * request headers and socket type. Each constructor fills the fields it is not given with the same
 * defaults, and setters change them afterwards. getSocketTypeInt turns the socket type enum into a
 * small int code.
 */
package jp.co.prirolix.dlna.net;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.prirolix.net.SocketType;

/**
 * コンテンツの動作確認に必要なパラメタを格納するクラスです。<br/>
 * <br/>
 * 
 * 
 */
public class ConfirmatoryParameter
{

    /**
     * Codes for transferMode. UNKNOWN is what constructors without a mode argument store, and
     * setTransferMode stores any int, not only these four.
     */
    public static final int UNKNOWN     = 0;

    public static final int BACKGROUND     = 1;

    public static final int INTERACTIVE = 2;

    public static final int STREAMING   = 3;
    
    private String uri;
    
    private int transferMode;
    
    private String nIName;
    
    private int srcPort;
    
    private int timeOut;
    
    private Map<String, String> headers;
    
    private SocketType socketType;
    
    /**
     * Every constructor sets every field itself, so a changed default has to be edited in all four
     * constructors.
     */
    public ConfirmatoryParameter()
    {
        uri = null;
        transferMode = UNKNOWN;
        nIName = null;
        srcPort = 0;
        timeOut = 5;
        // Each instance gets its own empty HashMap, so headers added to one parameter object never
        // show up in another.
        headers = new HashMap<String, String>();
        socketType = SocketType.SOCKET_TYPE_STREAM;
    }
    
    public ConfirmatoryParameter(String uri)
    {
        this.uri = uri;
        transferMode = UNKNOWN;
        nIName = null;
        srcPort = 0;
        timeOut = 5;
        headers = new HashMap<String, String>();
        socketType = SocketType.SOCKET_TYPE_STREAM;
    }
    
    public ConfirmatoryParameter(String uri, int transferMode, String nIName)
    {
        this.uri = uri;
        this.transferMode = transferMode;
        this.nIName = nIName;
        srcPort = 0;
        timeOut = 5;
        headers = new HashMap<String, String>();
        socketType = SocketType.SOCKET_TYPE_STREAM;
    }
    
    public ConfirmatoryParameter(String uri, int transferMode, String nIName, int srcPort)
    {
        this.uri = uri;
        this.transferMode = transferMode;
        this.nIName = nIName;
        // Stored as given, without the 0 to 65535 check that setSrcPort applies.
        this.srcPort = srcPort;
        timeOut = 5;
        headers = new HashMap<String, String>();
        socketType = SocketType.SOCKET_TYPE_STREAM;
    }
    
    /**
     * A null name or value throws IllegalArgumentException. A repeated name replaces the earlier
     * value, and names are matched exactly, so "Host" and "host" become two headers.
     */
    public void addHeader(String name, String value)
    {
        if (name == null || value == null) {
            throw new IllegalArgumentException();
        }
        
        headers.put(name, value);
    }
    
    public void clearHeaders()
    {
        headers.clear();
    }
    
    /**
     * Copies the keys into a new list, so callers may change the list without touching the
     * headers. The order follows HashMap iteration, which is unspecified.
     */
    public List<String> getHeaderKeys()
    {
        List<String> list = new ArrayList<String>();
        
        for( String key : headers.keySet() ){
            list.add(key);
        }
        
        return list;
    }
    
    public String getHeaderValue(String name)
    {
        if (name == null) {
            throw new IllegalArgumentException();
        }
        
        return headers.get(name);
    }
    
    /**
     * Returns the stored map itself, not a copy, so changes made through it change this object's
     * headers.
     */
    public Map<String, String> getHeaders()
    {
        return headers;
    }
    
    public String getNIName()
    {
        return nIName;
    }
    
    public SocketType getSocketType()
    {
        return socketType;
    }
    
    /**
     * ソケットの種類をintヘルパ値で取得します。<br/>
     * 
     * @return ソケットの種類のヘルパ値です。
     */
    public int getSocketTypeInt()
    {
        // STREAM maps to 0, UDT_STREAM to 1 and any other constant to -1. setSocketType accepts
        // null, and a null socketType throws NullPointerException at the switch.
        int val = -1;
        
        switch (socketType) {
            case SOCKET_TYPE_STREAM:
                val = 0;
                break;
            
            case SOCKET_TYPE_UDT_STREAM:
                val = 1;
                break;
            
            default:
                val = -1;
                break;
        }
        
        return val;
    }
    
    public int getSrcPort()
    {
        return srcPort;
    }

    public int getTimeOut()
    {
        return timeOut;
    }
    
    public int getTransferMode()
    {
        return transferMode;
    }
    
    public String getUri()
    {
        return uri;
    }

    /**
     * Keeps the caller's map by reference, so later addHeader and clearHeaders calls write into
     * that same map.
     */
    public void setHeaders(Map<String, String> headers)
    {
        if (headers == null) {
            throw new IllegalArgumentException();
        }
        
        this.headers = headers;
    }
    
    public void setNIName(String nIName)
    {
        this.nIName = nIName;
    }
    
    public void setSocketType(SocketType socketType)
    {
        this.socketType = socketType;
    }
    
    /**
     * Accepts 0 through 0xffff (65535) inclusive. For example, 65536 or -1 throws
     * IllegalArgumentException and the field keeps its old value.
     */
    public void setSrcPort(int srcPort)
    {
        if (srcPort < 0 || srcPort > 0xffff) {
            throw new IllegalArgumentException();
        }
        
        this.srcPort = srcPort;
    }

    /**
     * No range check: zero or negative values are stored as given.
     */
    public void setTimeOut(int timeOut)
    {
        this.timeOut = timeOut;
    }
    
    /**
     * 転送方式を指定します。<br/>
     * 以下の値を指定します。
     * 
     * BACKGROUND : Background transfer mode
     * INTERACTIVE : Interactive transfer mode
     * STREAMING : Streaming transfer mode
     * 
     * @param transferMode 転送方式です。
     */
    public void setTransferMode(int transferMode)
    {
        this.transferMode = transferMode;
    }
    
    public void setUri(String uri)
    {
        this.uri = uri;
    }
        
}
