/*
 * Builds a line from characters that a subclass supplies through readChar. It stops where
 * isTerminator matches and drops the terminator itself.
 */
package com.draratro.telepathy.system.android;

import java.io.IOException;

public abstract class LineReader {
	
	public String readLine(int maxLen) throws IOException {
		
		StringBuffer buf = new StringBuffer();
		while (true) {
			int c = readChar();
			if (c == -1) {
				// At end of input a partial line is still returned; null means nothing at all was
				// read.
				if (1 <= buf.length()) {
					return buf.toString();
				} else {
					return null;
				}
			} else {
				char ch = (char) c;
				if (isTerminator(ch)) {
					return buf.toString();
				} else {
					// With maxLen 3, the fourth non-terminator character throws.
					if (maxLen <= buf.length()) {
						throw new IOException("input too long");
					}
					buf.append(ch);
				}
			}
		}
		
	}

	protected abstract boolean isTerminator(char ch);
	
	protected abstract int readChar() throws IOException;
}
