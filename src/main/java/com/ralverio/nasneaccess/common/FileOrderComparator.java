package com.ralverio.nasneaccess.common;

import java.io.File;

/**
 * Raw Comparator; anything that is not a File fails the cast with ClassCastException.
 */
public class FileOrderComparator implements java.util.Comparator {
    @Override
    public int compare(Object obj1, Object obj2){
        return compareFiles((File) obj1, (File) obj2);
    }

    public int compareFiles(File v1, File v2){

        if (v1.isDirectory() && v2.isFile())
            return -1;		// place a directory before a file

        if (v1.isFile() && v2.isDirectory())
            return 1;		// place a file after a directory

        // Same kind on both sides: ordered by path, ignoring case.
        return v1.getPath().compareToIgnoreCase(v2.getPath());
    }
}
