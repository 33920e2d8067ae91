/*
 * Error type for capture failures that carries only a numeric code.
 */
package com.draratro.dali.telepathyandroidclientlibrary.device;

public class CaptureException extends TelepathyException2 {
	public CaptureException(int errorCode) {
		super(errorCode);
	}
}
