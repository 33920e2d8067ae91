/*
 * Streams one remote file from a peer host. The constructor registers the reader as a session,
 * builds a native reader on a temporary RemoteFileClient's context and opens the path; read then
 * pulls bytes until the end-of-file status, which it returns as -1. close frees the native reader
 * and deregisters the session, throwing a nonzero close status only after deregistration.
 */
package com.draratro.dali.telepathyandroidclientlibrary.device;

import com.draratro.dali.codec.Logger;
import com.draratro.telepathy.remotefile.TpRemoteFileReader;

import java.io.IOException;

public class RemoteFileReader extends ConnectionManager.ClientSession {
    private TpRemoteFileReader reader;

    @Override
    public void close() throws TelepathyException2 {
        synchronized (lock) {
            int result = 0;
            synchronized (this) {
                if (reader != null) {
                    result = reader.close(-1);
                    reader.free();
                    reader = null;
                }
            }
            super.close();
            if (result != 0) {
                throw new TelepathyException2(result);
            }
        }
    }

    public RemoteFileReader(String host, String remoteFilePath) throws TelepathyException2 {
        super(host);
        open(remoteFilePath);
    }

    /**
     * The reader itself is the holder for acquireManager and is unlocked in finally on both
     * success and failure. If opening the path fails, the reader closes itself first, and for 201,
     * 202 or 203 it also disconnects the host asynchronously.
     */
    private void open(String remoteFilePath) throws TelepathyException2 {
        synchronized (lock){
            try {
                acquireManager(this);
                RemoteFileClient client = new RemoteFileClient(getHost());
                TpRemoteFileReader[] reqReaderList = new TpRemoteFileReader[1];
                int result = TpRemoteFileReader.create(reqReaderList, client.getContext());
                client.close();
                if (result != 0) {
                    // A partly created reader is freed even though create reported failure.
                    if (reqReaderList[0] != null) {
                        reqReaderList[0].free();
                    }
                    throw new TelepathyException2(result);
                }
                reader = reqReaderList[0];
                result = reader.open(remoteFilePath, 1L, 1L, 0L, 1, -1);
                if (result != 0) {
                    try {
                        close();
                    }catch(TelepathyException2 e){
                        Logger.info("TelepathyRemoteFileReader", "", e);
                    }
                    switch (result) {
                        case 202:
                        case 201:
                        case 203:
                            disconnectAsync();
                    }
                    throw new TelepathyException2(result);
                }
            }finally {
                unlock(this);
            }
        }
    }

    /**
     * Example: a 4096-byte buffer requests up to 4096 bytes; the result is the count actually
     * read, or -1 at end of file.
     */
    public long read(byte[] buffer) throws TelepathyException2, IOException {
        return read(buffer, buffer.length);
    }

    public long read(byte[] buffer, long size) throws  TelepathyException2, IOException {
        long[] sizeRead = new long[1];
        synchronized (this) {
            // Reads after close fail with IOException rather than a Telepathy status.
            if (reader == null) {
                throw new IOException("Already closed.");
            }
            int result = reader.read(buffer, size, sizeRead, -1);
            // 8 marks the end of the file
            if (result == 8) {
                return -1;
            }
            if (result != 0) {
                if (result == 202) {
                    disconnectAsync();
                }
                throw new TelepathyException2(result);
            }
        }
        return sizeRead[0];
    }
}
