/*
 * A checked exception for SOAP processing errors, with constructors for no message, a message, or
 * a message and cause.
 */
package jp.co.prirolix.upnp;

/**
 * SOAP処理に関する例外
 * 
 *
 */
public class SoapException extends Exception {

	private static final long serialVersionUID = 1129257779615989012L;

	public SoapException() {
		super();
	}
	
	public SoapException(String msg) {
		super(msg);
	}

	public SoapException(String msg, Throwable tr) {
		super(msg, tr);
	}
}
