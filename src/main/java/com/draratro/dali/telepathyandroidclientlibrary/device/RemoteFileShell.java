package com.draratro.dali.telepathyandroidclientlibrary.device;

import com.draratro.dali.codec.Logger;
import com.draratro.telepathy.remotefile.TpRemoteFileEvent;
import com.draratro.telepathy.remotefile.TpRemoteFileEventListener;
import com.draratro.telepathy.remotefile.TpRemoteFileManager;
import com.draratro.telepathy.remotefile.TpRemoteFileShell;

/**
 * Remote file shell
 */
public class RemoteFileShell extends ConnectionManager.ClientSession {
	/**
	 * Receives transfer events and the final outcome of a copy or move.
	 */
	public interface Callback {
		public void reportProgress(long len);

		public void reportProgress(long len, long progress);

		public void reportResult(boolean b);
	}

	private TpRemoteFileShell shell;

	public RemoteFileShell(String deviceid) {
		super(deviceid);
	}

	/**
	 * Creates the shell once under lock. On failure the session is closed and the key released, so
	 * the caller must not unlock again.
	 */
	private void ensureShell(Object key) throws TelepathyException2 {
		try {
			synchronized (lock) {
				if (null == shell) {
					final TpRemoteFileManager mgr = this.acquireManager(key);
					Logger.debug("TelepathyRemoteFileShell", "instantiating... ");
					final TpRemoteFileShell[] refShellRet = new TpRemoteFileShell[1];
					// The native create reports through a one-slot array, and any non-zero return
					// is raised as an exception.
					final int nRet = TpRemoteFileShell.create(refShellRet,
							mgr);
					if (0 == nRet) {
						shell = refShellRet[0];
					} else {
						throw new TelepathyException2(nRet);
					}
				}
			}
		} catch (final TelepathyException2 ex) {
			Logger.warn("TelepathyRemoteFileShell", "instantiate failed ");
			try {
				this.close();
			} catch (final TelepathyException2 ignore) {
				Logger.warn("TelepathyRemoteFileShell", "", ignore);
			}
			this.unlock(key);
			throw ex;
		}
	}

	/**
	 * Close the shell session. May block until an ongoing file transfer
	 * completes.
	 * 
	 * @throws TelepathyException2
	 */
	@Override
	public void close() throws TelepathyException2 {
		// Cancelling before taking the instance monitor lets a blocked transfer, which holds that
		// monitor, return so free can proceed.
		synchronized (lock) {
			if (null != shell) {
				shell.cancel();
				synchronized (this) {
					shell.free();
					shell = null;
				}
			}
			super.close();
		}
	}

	/**
	 * Copy file to another location on device. This method may block until the
	 * requested file transfer completes.
	 * 
	 * @param srcpath
	 *            Path to copy from
	 * @param dstpath
	 *            Path to copy to
	 * @param cb
	 *            Callback object
	 * @throws TelepathyException2
	 */
	public void copy(final String srcpath, final String dstpath,
			final Callback cb) throws TelepathyException2 {
		transfer(srcpath, dstpath, cb, true);
	}

	/**
	 * Cancel ongoing file transfer.
	 */
	public void cancel() {
		synchronized (lock) {
			if (null != shell) {
				shell.cancel();
			}
		}
	}

	/**
	 * Move a file to another location on device. This method may block until
	 * the requested file transfer completes.
	 * 
	 * @param srcpath
	 *            Path to move from
	 * @param dstpath
	 *            Path to move to
	 * @param cb
	 *            Callback object
	 * @throws TelepathyException2
	 */
	public void move(final String srcpath, final String dstpath,
			final Callback cb) throws TelepathyException2 {
		transfer(srcpath, dstpath, cb, false);
	}

	private void transfer(final String srcpath, final String dstpath,
			final Callback cb, boolean isCopy) throws TelepathyException2 {
		// A fresh key per transfer lets the unlock in the finally block release only this call's
		// hold on the manager.
		final Object key = new Object();
		this.ensureShell(key);
		final TpRemoteFileEventListener lis = new TpRemoteFileEventListener() {
			@Override
			public int onEvent(TpRemoteFileEvent event) {
				if (null != cb) {
					// Slot 0 of the event data is progress and slot 1 is total length. A length of
					// 0 selects the single-argument callback.
					long progress = event.getData()[0];
					long len = event.getData()[1];
					if (0 == len)
						cb.reportProgress(progress);
					else
						cb.reportProgress(len, progress);
				}
				return 0;
			}
		};
		boolean opResult = false;
		try {
			// Holding the instance monitor for the whole transfer makes close wait in free until
			// the transfer ends.
			synchronized (this) {
				// The shell may have been closed between ensureShell and here.
				if (null == shell) {
					throw new TelepathyException2(1);
				}
				shell.addListener(lis);

				// Start operation
				int nRet;
				if (isCopy) {
					Logger.debug("TelepathyRemoteFileShell", "Copy " + srcpath
							+ " to " + dstpath);
					nRet = shell.copyFile(srcpath, dstpath, -1);
				} else {
					Logger.debug("TelepathyRemoteFileShell", "Move " + srcpath
							+ " to " + dstpath);
					nRet = shell.moveFile(srcpath, dstpath, -1);
				}

				if (0 != nRet) {
					if (202 == nRet
							|| 201 == nRet
							|| 203 == nRet) {
						// These return codes drop the connection asynchronously before the error
						// is thrown.
						this.disconnectAsync();
					}
					throw new TelepathyException2(nRet);
				}
			}
			opResult = true;
		} finally {
			// The listener is disposed, the key released and the result reported on every path,
			// and the result is false unless the operation returned 0.
			lis.dispose();
			this.unlock(key);
			if (null != cb) {
				cb.reportResult(opResult);
			}
		}
	}
}
