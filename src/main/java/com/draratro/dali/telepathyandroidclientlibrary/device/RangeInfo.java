/*
 * Immutable holder of three longs, offset, length and size, which only this package can construct.
 */
package com.draratro.dali.telepathyandroidclientlibrary.device;

public class RangeInfo {
	public final long offset;

	public final long length;

	public final long size;

	RangeInfo(long offset, long length, long size) {
		this.offset = offset;
		this.length = length;
		this.size = size;
	}
}
