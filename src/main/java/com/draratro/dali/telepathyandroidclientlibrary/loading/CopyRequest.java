/*
 * Describes a server-side move that the loader runs from server:remotePath into remoteDir. It adds
 * nothing to FileRequest, so it shares that class's checks and equality.
 */
package com.draratro.dali.telepathyandroidclientlibrary.loading;

/**
 * 下記のものが一致するリクエストは同一のリクエストと分類する
 * ソースのサーバとファイル名
 * 移動先の場所とファイル名
 */
public class CopyRequest extends FileRequest {

    public CopyRequest(String server, String remotePath, String localDir, String remoteDir, String fileName, long flags,
                       ConflictPolicy policy,
                       int priority, int retry) {

        super(server, remotePath, localDir, remoteDir, fileName, flags,
                policy,
                priority, retry);

    }

}
