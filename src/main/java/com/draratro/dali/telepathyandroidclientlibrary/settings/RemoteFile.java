/*
 * Describes one entry on a remote device by its path, with cached size, modification time and
 * metadata, and delegates rename, delete and metadata queries to the owning RemoteDevice. Metadata
 * arrives as text that is wrapped in braces and parsed with org.json, keeping only the "meta.data"
 * object. Equality compares the device key and the path.
 */
package com.draratro.dali.telepathyandroidclientlibrary.settings;

import com.draratro.dali.codec.Logger;
import com.draratro.dali.codec.PathUtils;
import com.draratro.dali.telepathyandroidclientlibrary.device.RemoteFileReader;
import com.draratro.dali.telepathyandroidclientlibrary.device.RemoteFileWriter;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;

import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteFile {
	protected final RemoteDevice device;
	private long size;
	private long lastModified;
	private JSONObject metaData;
	protected  String path;
	private RemoteFileWriter downloadListener;
	private RemoteFileReader uploadListener;

	RemoteFile(String filePath, RemoteDevice device) {
		size = 0L;
		lastModified = 0L;
		downloadListener = null;
		uploadListener = null;
		this.device = device;

		// A single trailing slash is removed except for a one-character path, so "/a/b/" becomes
		// "/a/b" while "/" is kept as it is.
		if (filePath.length() == 1 || (filePath.lastIndexOf('/') != filePath.length() - 1))
			this.path = filePath;
		else {
			this.path = filePath.substring(0, filePath.length() - 1);
		}
	}


	void setSize(long size) {
		this.size = size;
	}


	public boolean isDirectory() {
		return false;
	}

	void setLastModified(long modified) {
		this.lastModified = modified;
	}

	public void rename(String newFileName) throws TelepathyException2 {
		RemoteDirectory parentDir = getParentDirectory();
		if (parentDir == null)
			throw new IllegalArgumentException();
		// The new path is built from the parent directory's path. The local path changes only
		// after setProperty returns, so a failure leaves this object pointing at the old path.
		String newPath = parentDir.getPath() + "/" + newFileName;
		this.device.setProperty(getPath(), newPath);
		this.path = newPath;
	}


	public String getDeviceId() {
		return this.device.getDeviceKey();
	}


	void setMetaData(String rawData) {
		if (rawData == null)
			return;

		// "{" is added at the front and "}" is inserted before the last character; for example,
		// "meta.data":{} becomes {"meta.data":{}}. A parse failure is logged, and any earlier
		// metadata is kept.
		StringBuffer sb = new StringBuffer(rawData);
		sb.insert(0, "{");
		sb.insert(sb.length() - 1, "}");
		try {
			JSONObject processedData = new JSONObject(sb.toString());
			metaData = processedData.getJSONObject("meta.data");
		} catch (JSONException ex) {
			Logger.warn("RemoteFile", "", ex);
		}
	}


	public RemoteDevice getDevice() {
		return this.device;
	}

	public JSONObject fetchMetaData(String selection) throws TelepathyException2 {
		JSONObject result;
		// Cached metadata is returned as is, and selection is then ignored; a freshly fetched
		// result is not stored in the cache.
		if (metaData != null) {
			result = metaData;
		} else {
			StringBuffer sb = new StringBuffer(device.getProperty(getPath(), selection));
			sb.insert(0, "{");
			sb.insert(sb.length() - 1, "}");
			try {
				JSONObject processedData = new JSONObject(sb.toString());
				result = processedData.getJSONObject("meta.data");
			}
			catch (JSONException ex) {
				Logger.warn("RemoteFile", "", ex);
				// Unparseable text from the device gives an empty object instead of an exception.
				result = new JSONObject();
			}
		}
		return result;
	}


	public long getSize() {
		return size;
	}



	@Override
	public boolean equals(Object other) {
		if (other != null) {
			RemoteFile file = (RemoteFile) other;
			// Two files are equal when they have the same device key and the same normalized path.
			return (device.getDeviceKey().equals(file.device.getDeviceKey()) && this.path.equals(file.path));
		}
		return false;
	}


	public String getFileName() {
		return PathUtils.stripDirectory(this.path);
	}

	public String getExtension() {
		return PathUtils.getExtension(this.path);
	}

	public RemoteDirectory getParentDirectory() throws TelepathyException2 {
		String parentPath = PathUtils.getParentPath(this.path);
		RemoteDirectory entry = null;
		try {
			// The parent path is looked up on the device; when the device throws
			// FileNotFoundException, the method returns null, which rename treats as having no
			// parent.
			entry = (RemoteDirectory) device.getEntry(parentPath);
		} catch (FileNotFoundException e) {
			// Pass out null
		}
		return entry;
	}

	@Override
	public int hashCode() {
		assert false : "hashCode not designed";
		return -1;
	}


	public long getLastModified() {
		return lastModified;
	}

	public void delete() throws TelepathyException2, FileNotFoundException{
		// Directories are removed with deleteEntry and files with purge; RemoteDirectory decides
		// which branch is taken by overriding isDirectory.
		if (this.isDirectory()) {
			device.deleteEntry(getPath());
		}
		else {
			device.purge(getPath());
		}
	}


	public String getPath() {
		return this.path;
	}


	public void clearMetaData() {
		// Clears the cache, so the next fetchMetaData call asks the device again.
		metaData = null;
	}
}
