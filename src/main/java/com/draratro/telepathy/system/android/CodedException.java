/*
 * Checked exception that pairs a message with an integer code, which callers read through getCode.
 */
package com.draratro.telepathy.system.android;

public class CodedException extends Exception {
	private int code;
	private Exception cause;
	
	public CodedException(String string, Exception originalException, int code) {
		super(string);
		this.code = code;
		this.cause = originalException;
	}

	public int getCode() {
		return this.code;
	}
}
