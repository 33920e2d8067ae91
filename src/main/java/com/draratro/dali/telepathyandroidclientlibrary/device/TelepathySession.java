/*
 * Holds one TpMsg bound to the TpApp returned by attach, sends typed request containers through
 * it, and tears it down in detach. lock, attach and release are inherited from TelepathyUser.
 */
package com.draratro.dali.telepathyandroidclientlibrary.device;

import com.draratro.telepathy.common.core.NodeId;
import com.draratro.telepathy.common.core.TpApp;
import com.draratro.telepathy.common.core.TpKeyValueContainer;
import com.draratro.telepathy.common.core.TpMsg;

public class TelepathySession extends TelepathySystem.TelepathyUser {

    private TpMsg msg;

    TelepathySession() throws TelepathyException2{
        try {
	        synchronized (lock) {
	            TpApp app = attach(this);
	            msg = new TpMsg(app);
	        }
        } catch (TelepathyException2 ex) {
        	// If attach or TpMsg creation fails, the registration is released before the exception
        	// is rethrown.
        	release(this);
        	throw ex;
        }
    }

    @Override
    public void detach() {
        synchronized (lock) {

            if (msg != null) {
                // cancel runs before this object's monitor is taken, and sendRequest holds that
                // monitor while it sends.
                msg.cancel();
                synchronized (this) {
                    msg.close();
                    msg = null;
                }
            }
            release(this);
            super.detach();
        }
    }

    synchronized void sendRequest(String type, TpKeyValueContainer container, NodeId nodeId) throws TelepathyException2 {
        // After detach, msg is null, so any further send fails with code 1.
        if (msg == null) {
            throw new TelepathyException2(1);
        }
        msg.setCryptoType(1);
        msg.setType(type);
        msg.setContainer(container);
        msg.setDest(NodeId.createZero(), nodeId, NodeId.createZero());
        int result = msg.send();
        // A non-zero send result is thrown as the exception's code.
        if (result != 0) {
            throw new TelepathyException2(result);
        }
    }
}
