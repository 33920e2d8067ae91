/*
 * Sends one IpcPayload request over a named Android local socket and returns the deserialized
 * reply. sendRequest retries the connection, writes a connect frame through writeRequest and reads
 * the reply frame through readResponse. It closes the streams and the socket whatever the outcome.
 * I/O and class failures escape undeclared through sneakyThrow.
 */
package com.draratro.telepathy.system.android.ipc;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

class IpcClient extends IpcBase {
	private String socketName;
	
	public IpcClient(String socketName) {
		this.socketName = socketName;
	}
	
	private IpcPayload readResponse(InputStream is) throws IOException, ClassNotFoundException {
		byte[] typeBuf = new byte[4];
		readFully(is, typeBuf);

		// ByteBuffer reads big-endian, matching how the server writes. Any kind other than reply
		// ends the exchange with IOException.
		int responseType = ByteBuffer.wrap(typeBuf).getInt();
		if (responseType != kindReply) {
			// レスポンスタイプが不正
			throw new IOException();
		}
		
		byte[] responseLenBuf = new byte[4];
		readFully(is, responseLenBuf);
		int responseLen = ByteBuffer.wrap(responseLenBuf).getInt();
		byte[] responseDataBuf = new byte[responseLen];
		readFully(is, responseDataBuf);
		return deserialize(responseDataBuf);
	}

	private void writeRequest(OutputStream os, IpcPayload datamap) throws IOException {
		ByteBuffer buf = ByteBuffer.allocate(4);
		buf.putInt(kindConnect);
		os.write(buf.array());
		// rewind resets the position so the same four bytes are reused for the length.
		buf.rewind();
		
		byte[] data = serialize(datamap);
		buf.putInt(data.length);
		os.write(buf.array());
		
		os.write(data);
		
		os.flush();
	}
	
	/**
	 * Returns null instead of throwing when the connection fails, and closes the unused socket.
	 */
	private LocalSocket connectSocket(String socketName) {
		LocalSocket socket;
		socket = new LocalSocket();
		LocalSocketAddress address = new LocalSocketAddress(socketName);

		try {
			socket.connect(address);
		} catch (Exception e) {
			// socketを返さないときは閉じる
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e1) {
				}
			}
			socket = null;
		}
		return socket;
	}
	
	public IpcPayload sendRequest(IpcPayload datamap) {
		int tryCount = 0;
		LocalSocket socket = null;
		while (true) {
			// Up to 40 attempts 100 ms apart give the server about four seconds to start
			// listening. An interrupt only skips one pause.
			if (40 <= tryCount) { // 4秒 = 0～39(終了条件を含まない)
				break;
			}
			socket = connectSocket(socketName);
			if (socket != null) {
				break;
			}
			// 失敗
			// socketはnullになるので閉じる必要はない
			try {
				Thread.sleep(100); // 100ミリ秒
				// ループを繰り返す
			} catch (InterruptedException e) {
				// nop
			} 
			tryCount++;
		};
		// Reached after all 40 attempts failed. The IOException escapes even though sendRequest
		// declares no checked exceptions.
		if (socket == null) {
			// 接続に失敗している
			throw sneakyThrow(new IOException());
		}
		// socketを利用しない場合は必ず閉じる
		InputStream is = null;
		OutputStream os = null;

		IpcPayload responseMap = null;
		try {
			is = socket.getInputStream();
			os = socket.getOutputStream();
			
			writeRequest(os, datamap);
			responseMap = readResponse(is);
		} catch (IOException | ClassNotFoundException e) {
			throw sneakyThrow(e);
		} finally {
			if(is != null){
				try{
					is.close();
				} catch (Exception e) {
				}
			}
			if(os != null){
				try{
					os.close();
				} catch (Exception e) {
				}
			}
			if (socket != null) {
				try {
					socket.close();
				} catch (Exception e) {
				}
			}
		}
		return responseMap;
	}
	
	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
