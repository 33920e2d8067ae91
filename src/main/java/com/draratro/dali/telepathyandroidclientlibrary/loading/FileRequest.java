/*
 * Immutable description of a file held on a server, naming a source path, two destination
 * directories and an optional file name, on top of PrioritizedTask's scheduling settings. The
 * constructor rejects null for every path field except fileName, so equals can call these fields
 * directly. The loader casts queued requests to this type for server-side copies and moves.
 */
package com.draratro.dali.telepathyandroidclientlibrary.loading;

abstract class FileRequest extends PrioritizedTask {

    private final String server;
    private final String remoteDir;
    private final String remotePath;
    private final String localDir;
    private final String fileName;

    /**
     * fileName may be null; the copy code then uses the last part of remotePath as the destination
     * name.
     */
    public FileRequest(String server, String remotePath, String localDir, String remoteDir, String fileName, long flags,
                       ConflictPolicy policy,
                       int priority, int retry) {
        super(flags,
                policy,
                priority, retry);

        // Only server, remotePath, localDir and remoteDir are checked here; flags, policy,
        // priority and retry are passed to PrioritizedTask first.
        if (server == null || remotePath == null || localDir == null || remoteDir == null) {
            throw new IllegalArgumentException("args must not be null");
        }


        this.server = server;
        this.remotePath = remotePath;
        this.localDir = localDir;
        this.remoteDir = remoteDir;
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public String getRemoteDir() {
        return remoteDir;
    }

    public String getLocalDir() {
        return localDir;
    }

    public String getRemotePath() {
        return remotePath;
    }

    public String getServer() {
        return server;
    }

    /**
     * Two requests are equal when server, remotePath, localDir, remoteDir and fileName all match,
     * and two null fileNames count as equal. Scheduling settings play no part.
     */
    @Override
    public boolean equals(Object another) {
        if (another instanceof FileRequest) {
            // Only another FileRequest can be equal to this one.
            FileRequest request = (FileRequest) another;
            return getServer().equals(request.getServer())
                    && getRemotePath().equals(request.getRemotePath())
                    && getLocalDir().equals(request.getLocalDir())
                    && getRemoteDir().equals(request.getRemoteDir())
                    && (getFileName() != null ? getFileName().equals(request.getFileName()) : request.getFileName() == null);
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
