/*
 * Immutable holder of one listing entry. The package-private constructor means only code in the
 * device package creates records, and each value, null included, is returned as given.
 */
package com.draratro.dali.telepathyandroidclientlibrary.device;

/**
 * One entry of a remote directory listing: its full path, its stat and the requested meta value.
 */
public class FileRecord {
	private final String path;
	private final RangeInfo rangeInfo;
	private final String metaData;

	FileRecord(String path, RangeInfo rangeInfo, String metaData) {
		this.path = path;
		this.rangeInfo = rangeInfo;
		this.metaData = metaData;
	}

	public String getPath() {
		return path;
	}

	public RangeInfo getRangeInfo() {
		return rangeInfo;
	}

	public String getMetaData() {
		return metaData;
	}
}
