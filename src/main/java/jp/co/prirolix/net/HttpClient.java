/*
 * Java side of a native HTTP client. The static block runs once per class: it calls
 * CommonNativeLoader.load before native_init, because a native method can be bound only after its
 * library is loaded.
 */
package jp.co.prirolix.net;

import jp.co.prirolix.util.CommonNativeLoader;

public class HttpClient {

    private volatile long m_native_httpClient;

    /**
     * ************************* native method*************************
     */
    private static final native void native_init();

    private final native void native_release();

    private final native void native_new(HttpClientParameter param);

    private final native void native_open();

    private final native int native_read(byte[] data, int size);

    private final native void native_interrupt();

    private final native void native_close();

    static {
        CommonNativeLoader.load();
        native_init();
    }
}
