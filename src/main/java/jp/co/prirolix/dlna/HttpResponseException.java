package jp.co.prirolix.dlna;

/**
 * Carries the HTTP status code given at construction, with no message, read back through
 * getErrorCode.
 */
public class HttpResponseException extends HttpProtocolException {

	private static final long serialVersionUID = -1443905550373249219L;

	private int code;

	public HttpResponseException(int code) {
		super();
		this.code = code;
	}

	public int getErrorCode() {
		return code;
	}

}
