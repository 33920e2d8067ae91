/*
 * Holds the framing shared by the local-socket client and server. Each frame is a four-byte
 * big-endian kind; frames other than ping then carry a four-byte length and a Java-serialized
 * IpcPayload of that many bytes.
 */
package com.draratro.telepathy.system.android.ipc;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class IpcBase {
	/**
	 * kindPing frames carry no length or body, and IpcServer treats them as a request to stop.
	 */
	protected final int kindPing = 0;
	protected final int kindConnect = 1;
	protected final int kindReply = 2;
	IpcBase() {
	}
	
	/**
	 * Loops until buf is full. End of stream before then throws, and so does an empty buf, since
	 * read with length 0 returns 0.
	 */
	protected int readFully(InputStream is, byte[] buf) throws IOException {
		int total = 0;
		while (true) {
			int n = is.read(buf, total, buf.length - total);
			if (n <= 0) {
				throw new IOException();
			}
			total += n;
			if (total < buf.length) {
				// 終わらない
				// ループを繰り返す
			} else {
				break;
			}
		}
		return total;
	}
	
	protected IpcPayload deserialize(byte[] data) throws IOException, ClassNotFoundException {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		ObjectInputStream ois = new ObjectInputStream(bais);
		IpcPayload map = (IpcPayload)ois.readObject();
		ois.close();
		return map;
	}
	
	protected void logError(String string) {
		Log.e("TpMasterAndroid", string);
	}
	
	protected byte[] serialize(IpcPayload map) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		oos.writeObject(map);
		return baos.toByteArray();
	}
}
