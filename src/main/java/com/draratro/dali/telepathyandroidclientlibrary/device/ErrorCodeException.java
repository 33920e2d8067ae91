/*
 * Exception that carries an integer result code, readable through getCode.
 */
package com.draratro.dali.telepathyandroidclientlibrary.device;

public class ErrorCodeException extends Exception {
	private int code;

	public ErrorCodeException(int ret) {
		code = ret;
	}

	public int getCode() {
		return code;
	}
}
