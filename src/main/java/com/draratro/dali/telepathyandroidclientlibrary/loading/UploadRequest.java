/*
 * Immutable description of one local file to upload into a remote directory on a server, with an
 * optional remote name and a temporary flag, on top of PrioritizedTask's scheduling settings. The
 * constructor rejects null for localPath, server and remoteDir, which lets equals call those
 * fields directly. LoadingManager casts queued requests of this type and reads these getters to
 * pick the destination name and open the remote writer.
 */
package com.draratro.dali.telepathyandroidclientlibrary.loading;

/**
 * ファイルをアップロードするとき、このオブジェクトを発行する
 */
public class UploadRequest extends PrioritizedTask {

    private final String localPath;
    private final String remoteDir;
    private final String remoteFileName;
    private final String server;
    private final boolean temporary;

    /**
     * remoteFileName may be null; the loader then uses the local file's own name. temporary is
     * passed straight to the remote writer.
     */
    public UploadRequest(String localPath, String server, String remoteDir, String remoteFileName, long flags, ConflictPolicy policy, int priority,
                         int retry, boolean temporary) {

        super(flags, policy, priority, retry);
        // temporary is assigned before the null checks, but an exception still means no object is
        // produced.
        this.temporary = temporary;

        if (localPath == null || server == null || remoteDir == null) {
            throw new IllegalArgumentException("args must not be null");
        }

        this.localPath = localPath;
        this.server = server;
        this.remoteDir = remoteDir;
        this.remoteFileName = remoteFileName;
    }

    public String getRemoteDir() {
        return remoteDir;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getServer() {
        return server;
    }

    public String getRemoteFileName() {
        return remoteFileName;
    }

    public boolean isTemporary() {
        return temporary;
    }

    /**
     * A null remoteFileName equals only another null remoteFileName.
     */
    @Override
    public boolean equals(Object another) {
        if (another instanceof UploadRequest) {
            // Casts after a type check; equality ignores flags, policy, priority and temporary.
            UploadRequest request = (UploadRequest) another;
            return getLocalPath().equals(request.getLocalPath())
                    && getServer().equals(request.getServer())
                    && getRemoteDir().equals(request.getRemoteDir())
                    && (getRemoteFileName() != null ? getRemoteFileName().equals(request.getRemoteFileName()) : request.getRemoteFileName() == null);
        }
        return false;
    }

    /**
     * Returns the same constant for every instance, so equal objects still share a hash code. With
     * assertions enabled the call fails instead.
     */
    @Override
    public int hashCode() {
        assert false : "hashCode not designed";
        return -1;
    }

}
