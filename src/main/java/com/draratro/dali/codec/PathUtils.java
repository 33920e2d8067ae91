/*
 * Splits slash-separated path strings into parent, name, stem and extension using their last '/'
 * and last '.'.
 */
package com.draratro.dali.codec;

public class PathUtils {

	public static String getParentPath(String filePath) {
		String parentPath;
		int index = filePath.lastIndexOf('/');
		// A path with no slash, or one ending in a slash, has no parent here; "/a" gives an empty
		// prefix, which becomes "/".
		if ((index == -1) || (filePath.charAt(filePath.length() - 1) == '/')) {
			parentPath = null;
		} else {
			parentPath = filePath.substring(0, index);
			if (parentPath.equals("")) {
				parentPath = "/";
			}
		}
		return parentPath;
	}

	public static String getFileName(String filePath) {
		String fileName = null;
		int index = filePath.lastIndexOf('/');
		// The same two cases as in getParentPath give null, so a bare name such as "b.txt" gives
		// null rather than itself.
		if ((index != -1) && (filePath.charAt(filePath.length() - 1) != '/')) {
			fileName = filePath.substring(index + 1, filePath.length());
			if (fileName.equals("")) {
				fileName = null;
			}
		}
		return fileName;
	}

	public static String stripDirectory(String filePath) {
		int index = filePath.lastIndexOf('/');
		if (index >= 0) {
			filePath = filePath.substring(index + 1, filePath.length());
		}
		return filePath;
	}

	public static String getFileStem(String filePath) {
		filePath = stripDirectory(filePath);
		// For "d/archive.tar.gz" the last dot gives "archive.tar"; a name with no dot gives "".
		int index = filePath.lastIndexOf('.');
		if( index < 0 ){
			return "";
		}
		return filePath.substring(0, index);
	}

	public static String getExtension(String filePath) {
		// Only the file name is searched, so a dot in a directory name, as in "a.d/b", gives "".
		filePath = stripDirectory(filePath);
		int index = filePath.lastIndexOf('.');
		if( index < 0 ){
			return "";
		}
		return filePath.substring(index + 1, filePath.length());
	}

}
