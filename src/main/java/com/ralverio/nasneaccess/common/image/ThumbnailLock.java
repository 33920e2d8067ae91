/*
 * A single process-wide semaphore with one permit, created on the first getInstance call.
 */
package com.ralverio.nasneaccess.common.image;

import java.util.concurrent.Semaphore;

public class ThumbnailLock {
	/**
	 * Fair, so waiting threads get the permit in arrival order.
	 */
	private Semaphore semaphore = new Semaphore(1, true);
	private static ThumbnailLock instance = null;

	public static ThumbnailLock getInstance() {
		if (instance == null) {
			instance = new ThumbnailLock();
		}
		return instance;
	}

	private ThumbnailLock() {
	}

	public void acquire() throws InterruptedException {
		semaphore.acquire();
	}

	public void release() {
		semaphore.release();
	}
}
