/*
 * Checked exception extending Exception directly, carrying nothing beyond an optional message.
 */
package jp.co.prirolix.security;

public class DebuggerDetectedException extends Exception {

	public DebuggerDetectedException() {
		super();
	}

	public DebuggerDetectedException(String detailMessage) {
		super(detailMessage);
	}
}
