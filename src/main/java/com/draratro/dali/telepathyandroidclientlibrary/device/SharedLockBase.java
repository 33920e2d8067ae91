package com.draratro.dali.telepathyandroidclientlibrary.device;

/**
 * Super class for telepathy related classes to enter exclusive control.
 * A lock in the super class can be shared in all sub-classes.
 */
public class SharedLockBase {
	/**
	 * Static, so every subclass, including TelepathyUser, synchronizes on the same single monitor.
	 */
	protected static final Object lock = new Object();

}
