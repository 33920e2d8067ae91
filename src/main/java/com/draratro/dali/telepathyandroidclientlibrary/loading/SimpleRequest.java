/*
 * Adds no behaviour of its own: it is a FileRequest whose nine constructor arguments pass straight
 * to the superclass.
 */
package com.draratro.dali.telepathyandroidclientlibrary.loading;

public class SimpleRequest extends FileRequest {
    public SimpleRequest(String deviceKey, String portName, String remotePath, String localDir, String localSaveName,
                         long timeOfStartLocation, PrioritizedTask.ConflictPolicy policy, int priority, int flags) {
        super(deviceKey, portName, remotePath, localDir, localSaveName, timeOfStartLocation, policy, priority, flags);
    }


}
