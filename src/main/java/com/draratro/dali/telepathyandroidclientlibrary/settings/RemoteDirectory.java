/*
 * Represents a directory on a remote device, and each operation hands this directory's path to the
 * owning RemoteDevice. For example, getSubDirectory with path "/a" and name "b" asks for "/a/b".
 */
package com.draratro.dali.telepathyandroidclientlibrary.settings;

import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;

import java.io.FileNotFoundException;
import java.util.List;

public class RemoteDirectory extends RemoteFile {
	RemoteDirectory(String directoryPath, RemoteDevice device) {
		super(directoryPath, device);
	}

	public RemoteDirectory getSubDirectory(String subDirectory) throws DeviceException, TelepathyException2 {
		return device.getFolder(getPath() + "/" + subDirectory);
	}

	public void uploadFiles(String[] pathsToUpload, RemoteDevice.DeviceCallback callback) throws FileNotFoundException, TelepathyException2 {
		// Passes this directory's path together with the given paths to the device's asynchronous
		// call; progress and results go to the callback.
		device.listEntriesAsync(this.path, pathsToUpload, callback);
	}

	public List<RemoteFile> listFiles() throws FileNotFoundException, TelepathyException2 {
		// A null second argument passes no path list, so the device lists this directory's
		// entries.
		return device.listEntries(this.path, (String[]) null);
	}

	@Override
	public boolean isDirectory() {
		return true;
	}
}
