package com.ralverio.nasneaccess.common;

import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteFile;

import java.util.Comparator;

/**
 * A RemoteFile comparator used to sort entries, directories first, then by path.
 */
public class ContentComparator implements Comparator {

	/**
	 * Directories sort before files; entries of the same kind compare by path ignoring case. A
	 * non-RemoteFile argument throws ClassCastException in compare.
	 */
	public int compareNodes(final RemoteFile node1, final RemoteFile node2) {
		int result = 0;
		if (node1.isDirectory() && !node2.isDirectory()) {
			result = -1;
		}
		else if (!node1.isDirectory() && node2.isDirectory()) {
			result = 1;
		}
		else {
			result = node1.getPath().compareToIgnoreCase(node2.getPath());
		}
		return result;
	}
	
	/**
	 * {@inheritDoc}
	 *@see		Comparator#compare
	 */
	@Override
	public int compare(Object object1, Object object2) {
		return compareNodes((RemoteFile)object1, (RemoteFile)object2);
	}

}
