/*
 * Keeps one process-wide, ordered list of files plus a ready flag, reached through getInstance.
 * Callers clear the list, append batches with addFiles and then call markReady. indexOfFile and
 * getFile convert between a file and its position in the list.
 */
package com.ralverio.nasneaccess.common;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoListManager
{
    private static PhotoListManager instance = null;
    private boolean ready = false;
    private List<File> files;

    public static PhotoListManager getInstance()
    {
        if(null == instance) {
            instance = new PhotoListManager();
        }

        return instance;
    }

    private PhotoListManager()
    {
        this.files = new ArrayList<File>();
        // The manager starts empty and not ready.
        this.clear();
    }

    public int indexOfFile(final File target)
    {
        int result = -1;

        for (int i = 0; i < this.files.size(); i++) {
            File tmp = this.files.get(i);
            // Matching uses the file name only and ignores the directory, so the first file with
            // an equal name wins. If no name matches, the result stays -1.
            int tmp_result = tmp.getName().compareTo(target.getName());
            if(0 == tmp_result) {
                result = i;
                break;
            }
        }

        return result;
    }

    public File getFile(int index)
    {
        File result = null;
        // An index at or past the end gives null instead of throwing.
        if (this.files.size() > index) {
            result = this.files.get(index);
        }

        return result;
    }

    public void addFiles(final ArrayList<File> target)
    {
        if(null == target) {
            return;
        }

        if(target.isEmpty()) {
            return;
        }

        // 一度コピーしてから追加する.
        ArrayList<File> buffer = new ArrayList<>(target);
        this.files.addAll(buffer);
    }

    public void clear()
    {
        // Clearing also withdraws readiness until markReady is called again.
        this.ready = false;
        this.files.clear();
    }

    public void markReady()
    {
        this.ready = true;
    }

    public int getCount()
    {
        return this.files.size();
    }
}
