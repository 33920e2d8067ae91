package jp.co.prirolix.dlna;

/**
 * Signals an HTTP timeout; being an HttpProtocolException subtype, it is caught by handlers for
 * that type.
 */
public class HttpTimeoutException extends HttpProtocolException {

	private static final long serialVersionUID = 4097121520843560746L;

	public HttpTimeoutException() {
	}

	public HttpTimeoutException(String name) {
		super(name);
	}

	public HttpTimeoutException(String name, Throwable throwable) {
		super(name, throwable);
	}

}
