/*
 * Writes one file to a remote device over a client session. The constructor opens the destination,
 * write sends bytes, and close finishes the file and then sets its modification time. open takes
 * the session's manager, builds a native writer from a short-lived RemoteFileClient context, and
 * opens the path. A failed open marks the writer aborted and closes it. Once the writer is aborted
 * by a failed open, a failed write or abort, close frees it without finishing the file or setting
 * mtime.
 */
package com.draratro.dali.telepathyandroidclientlibrary.device;

import com.draratro.dali.codec.Logger;
import com.draratro.telepathy.common.core.TpKeyValueContainer;
import com.draratro.telepathy.remotefile.TpRemoteFileWriter;

import java.io.IOException;

/**
 * Remote file writer
 *
 */
public class RemoteFileWriter extends ConnectionManager.ClientSession {
	private TpRemoteFileWriter writer;
	/**
	 * Set on any open or write failure, or by abort; close then skips finishing the file and the
	 * mtime update.
	 */
	private boolean aborted = false;
	private String path = null;
	/**
	 * Modification time in milliseconds; a negative value means close sets no mtime.
	 */
	private long mtime = -1;

	public RemoteFileWriter(String deviceid, String dstpath, long mtimeMillis, boolean overwrite)
			throws TelepathyException2 {
		super(deviceid);
		path = dstpath;
		mtime = mtimeMillis;
		open(dstpath, overwrite);
	}

	private void open(String remotepath, boolean overwrite) throws TelepathyException2 {
		synchronized (lock) {
			try {
				// The manager is acquired with this object as key and unlocked in the finally,
				// whether open succeeds or throws.
				this.acquireManager(this);
				RemoteFileClient fc = new RemoteFileClient(getHost());
				final TpRemoteFileWriter[] refWriterRet = new TpRemoteFileWriter[1];
				final int nRet = TpRemoteFileWriter.create(refWriterRet, fc.getContext());
				fc.close();
				if (0 == nRet) {
					writer = refWriterRet[0];
				} else {
					// A failed create can still hand back an object, which is freed here before
					// throwing.
					if (null != refWriterRet[0]) {
						refWriterRet[0].free();
					}
					throw new TelepathyException2(nRet);
				}
				int openFlags = 0x12;
				if (overwrite){
					// Requesting overwrite sets the top bit of the open flags.
					openFlags |= Integer.MIN_VALUE;
				}
				final int nOpenRet = writer.open(remotepath, openFlags,
						2L, 0, 1, -1);
				if (0 != nOpenRet) {
					aborted = true;
					try {
						this.close();
					} catch (final TelepathyException2 ignore) {
						Logger.warn("TelepathyRemoteFileWriter", "", ignore);
					}
					if (202 == nOpenRet
							|| 201 == nOpenRet
							|| 203 == nOpenRet) {
						this.disconnectAsync();
					}
					throw new TelepathyException2(nOpenRet);
				}
			} finally {
				this.unlock(this);
			}
		}
	}

	/**
	 * Write data to remote file. May block.
	 * 
	 * @param data Bytes to write.
	 * @param offset Offset into data
	 * @return
	 * @throws TelepathyException2
	 * @throws IOException
	 */
	public long write(final byte[] data, final long offset)
			throws TelepathyException2, IOException {
		final long[] wroteRet = new long[1];
		synchronized (this) {
			if (null == writer) {
				throw new IOException("Already closed.");
			} else {
				final int nRet = writer
						.write(data, offset, wroteRet, -1);
				if (0 != nRet) {
					aborted = true;
					if (202 == nRet) {
						this.disconnectAsync();
					}
					throw new TelepathyException2(nRet);
				}
			}
		}
		return wroteRet[0];
	}

	@Override
	public void close() throws TelepathyException2 {
		synchronized (lock) {
			int closeRet = 0;
			synchronized (this) {
				if (null != writer) {
					if (!aborted) {
						closeRet = writer.close(-1);
						if(path != null && 0 <= mtime){
							TpKeyValueContainer newkv = new TpKeyValueContainer();
							// Setting mtime
							newkv.setInt64("mtime", mtime / 1000L);
							RemoteFileClient client = new RemoteFileClient(getHost());
							client.getContext().setMeta(path,
									newkv,
									-1);
							client.close();
							newkv.close();
						}
					}
					writer.free();
					writer = null;
				}
			}
			super.close();
			// The close code is thrown only after super.close, so the session is released even
			// when finishing the file failed.
			if (0 != closeRet) {
				throw new TelepathyException2(closeRet);
			}
		}
	}

	/** Skips finishing the remote file when closing */
	public void abort() {
		aborted = true;
	}
}
