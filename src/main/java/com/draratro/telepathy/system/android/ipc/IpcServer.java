/*
 * Runs a blocking accept loop on a named local socket and serves one framed request per
 * connection. The subclass's handleRequest turns the deserialized payload into a reply, which is
 * written back as a reply frame. A ping frame, such as the one sendStopSignal sends, ends the
 * loop, and run then closes the server socket.
 */
package com.draratro.telepathy.system.android.ipc;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

abstract class IpcServer extends IpcBase implements Runnable {
	private String socketName;
	private LocalServerSocket serverSocket = null;
	
	public IpcServer(String socketName) {
		this.socketName = socketName;
	}
	
	//戻り値の意味
	//0:stopSignal
	//それ以外:受信した種別
	private int handleConnection(LocalSocket socket) throws IOException, ClassNotFoundException {
		// socketを利用しない場合は必ず閉じる
		InputStream is = null;
		OutputStream os = null;
		int processKind;
		try {
			byte[] kind = new byte[4];
			is = socket.getInputStream();
			os = socket.getOutputStream();
			
			// Peers running under another uid are rejected before any bytes are read.
			if (socket.getPeerCredentials().getUid() != android.os.Process.myUid()) {
				throw new IOException("peer uid mismatch");
			}
			
			readFully(is, kind);
			processKind = ByteBuffer.wrap(kind).getInt();
			// Because kindPing is 0, this return doubles as the stop flag that run checks. Any
			// other kind is handled as a request.
			if (processKind == kindPing) {
				return 0;
			}
			
			byte[] dataLenBuf = new byte[4];
			
			readFully(is, dataLenBuf);
			int dataLen = ByteBuffer.wrap(dataLenBuf).getInt();
			// A negative length would otherwise fail at array creation with an unchecked exception
			// that run's catch blocks do not handle.
			if (dataLen < 0) {
				throw new IOException("invalid data length");
			}
			byte[] dataBuf = new byte[dataLen];
			readFully(is, dataBuf);
			
			IpcPayload datamap = deserialize(dataBuf);
			
			IpcPayload retdatamap = handleRequest(datamap);
			
			byte[] returndata = serialize(retdatamap);
			
			// 返信
			ByteBuffer typebuf = ByteBuffer.allocate(4);
			typebuf.putInt(kindReply);
			os.write(typebuf.array());
			// The same buffer is rewound to write the reply length after the kind.
			typebuf.rewind();
			typebuf.putInt(returndata.length);
			os.write(typebuf.array());
			os.write(returndata);
			os.flush();
			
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
		}
		return processKind;
	}
	
	public void sendStopSignal() {
		LocalSocket socket = new LocalSocket();
		LocalSocketAddress address = new LocalSocketAddress(socketName);

		OutputStream os = null;
		try {
			socket.connect(address);

			ByteBuffer buf = ByteBuffer.allocate(4);
			// The stop frame is only the four-byte ping kind. Connection errors are ignored, so
			// calling this with no server listening does nothing.
			buf.putInt(kindPing);

			os = socket.getOutputStream();
			os.write(buf.array());
			os.flush();
		} catch (IOException e) {
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
			
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	abstract IpcPayload handleRequest(IpcPayload request);
	
	@Override
	public void run() {
		try {
			serverSocket = new LocalServerSocket(socketName);
			while (true) {
				LocalSocket socket = null;
				try {
					socket = serverSocket.accept();
					
					// A failed accept or request is logged and the next connection is accepted.
					// Only failing to create the server socket ends run through the outer catch.
					int stopFlag = handleConnection(socket);
					if (stopFlag == 0) {
						break;
					}
				} catch (ClassNotFoundException e) {
					logError("IPCServer run loop ClassNotFoundException ");					
				} catch (IOException e) {
					logError("IPCServer run loop IOException ");
				} finally {
					if (socket != null) {
						try {
							socket.close();
						} catch (IOException e) {
						}
					}
				}
			}
		} catch (IOException e) {
			logError("IPCServer run total IOException END");
		} finally {
			if (serverSocket != null) {
				try {
					serverSocket.close();
				} catch (IOException e) {
				}
				serverSocket = null;
			}
		}
	}
}
