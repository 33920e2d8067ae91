/*
 * Holds one content item that is either a remote file on a remote device or a local File. Each
 * accessor branches on isRemote() to read the path, name, size or directory flag from the remote
 * node or from the File.
 */
package com.ralverio.nasneaccess.common;

import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteFile;

import java.io.File;

/**
 * リモートファイルかローカルのFileのどちらか一方を保持するエントリ
 */
public class ContentEntry {

    private RemoteDevice remoteItem = null;
    private RemoteFile remoteNode = null;
    private File file = null;

    public ContentEntry(RemoteDevice item, RemoteFile node) {
        // The null checks are only logged. A null device or node is still stored.
        Logger.logFlag(item != null);
        Logger.logFlag(node != null);
        remoteItem = item;
        remoteNode = node;
    }

    public ContentEntry(File local) {
        Logger.logFlag(local != null);
        file = local;
    }

    /**
     * リモートコンテンツかどうかを取得します。
     */
    public boolean isRemote() {
        // Remoteness depends only on the device being non-null, and the node is not checked. The
        // local constructor leaves remoteItem null, so it always gives false.
        return remoteItem != null;
    }

    /**
     * フォルダーかどうかを取得します。
     */
    public boolean isDirectory() {
        // For a remote entry this reads the node, so it relies on the node passed together with
        // the device being non-null.
        return isRemote() ? remoteNode.isDirectory() : file.isDirectory();
    }

    /**
     * リモートデバイスオブジェクトを取得します。
     */
    public RemoteDevice getRemoteItem() {
        return remoteItem;
    }

    /**
     * リモートファイルオブジェクトを取得します。
     */
    public RemoteFile getRemoteNode() {
        return remoteNode;
    }

    /**
     * ファイルオブジェクトを取得します。
     */
    public File getFile() {
        return file;
    }

    /**
     * ファイルのパスを取得します。
     */
    public String getPath() {
          // Remote entries give the node's own path string, while local entries give the File's
          // absolute path.
          return isRemote() ? getRemoteNode().getPath() : getFile().getAbsolutePath();
    }

    /**
     * ファイルのファイル名を取得します。
     */
    public String getName() {
        return isRemote() ? getRemoteNode().getFileName() : getFile().getName();
    }

    /**
     * ファイルのファイルサイズを取得します。
     */
    public long getSize() {
        // Local size comes from File.length(), which is 0 for a missing file.
        return isRemote() ? getRemoteNode().getSize() : getFile().length();
    }
}
