/*
 * Checked base exception for HTTP failures, carrying an optional message and cause for its two
 * subtypes.
 */
package jp.co.prirolix.dlna;

public class HttpProtocolException extends Exception {

	private static final long serialVersionUID = 9184415797658644L;

	public HttpProtocolException() {
	}

	public HttpProtocolException(String name) {
		super(name);
	}

	public HttpProtocolException(String name, Throwable throwable) {
		super(name, throwable);
	}

}
