package com.ralverio.nasneaccess.common;

import java.io.File;

/**
 * リモートファイルかローカルのFileのどちらか一方を保持するエントリ
 */
public class ContentEntry {

    /**
     * Exactly one form is expected: the remote item and node, or the local file. The other fields
     * stay null.
     */
    private com.draratro.dali.telepathyandroidclientlibrary.c.j remoteItem = null;
    private com.draratro.dali.telepathyandroidclientlibrary.c.n remoteNode = null;
    private File file = null;

    public ContentEntry(com.draratro.dali.telepathyandroidclientlibrary.c.j item, com.draratro.dali.telepathyandroidclientlibrary.c.n node) {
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
        return remoteItem != null;
    }

    /**
     * フォルダーかどうかを取得します。
     */
    public boolean isDirectory() {
        // For a remote entry this assumes the node is non-null whenever the item is. A null node
        // would throw here.
        return isRemote() ? remoteNode.a() : file.isDirectory();
    }

    /**
     * リモートデバイスオブジェクトを取得します。
     */
    public com.draratro.dali.telepathyandroidclientlibrary.c.j getRemoteItem() {
        return remoteItem;
    }

    /**
     * リモートファイルオブジェクトを取得します。
     */
    public com.draratro.dali.telepathyandroidclientlibrary.c.n getRemoteNode() {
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
          return isRemote() ? getRemoteNode().k() : getFile().getAbsolutePath();
    }

    /**
     * ファイルのファイル名を取得します。
     */
    public String getName() {
        return isRemote() ? getRemoteNode().f() : getFile().getName();
    }

    /**
     * ファイルのファイルサイズを取得します。
     */
    public long getSize() {
        return isRemote() ? getRemoteNode().i() : getFile().length();
    }
}
