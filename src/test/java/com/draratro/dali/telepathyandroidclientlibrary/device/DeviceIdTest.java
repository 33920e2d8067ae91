/*
 * Checks that a 36-character device key parses into the NodeId's 16 bytes and prints back in upper
 * case. It also checks the text of NodeId.createMax().
 */
package com.draratro.dali.telepathyandroidclientlibrary.device;

import static org.junit.Assert.assertEquals;

import com.draratro.telepathy.common.core.NodeId;

import org.junit.Test;

/**
 * A device key is the 36-character text of a 16-byte node id: it parses in either case and is
 * written back in upper case with dashes at 8, 13, 18 and 23.
 */
public class DeviceIdTest {

    @Test
    public void deviceKeyRoundTripsThroughNodeId() {
        NodeId id = DeviceIdUtil.toDeviceId("0a1b2c3d-4e5f-6071-8293-a4b5c6d7e8f9");

        // Bytes are signed in Java, so the & 0xff mask turns 0xf9, stored as -7, back into 249.
        assertEquals(0x0a, id.getBytes()[0] & 0xff);
        // Trace: without dashes the hex runs 0a 1b 2c 3d 4e 5f 60 71..., so byte 6 is 0x60, the
        // first pair of the third group.
        assertEquals(0x60, id.getBytes()[6] & 0xff);
        assertEquals(0xf9, id.getBytes()[15] & 0xff);
        assertEquals("0A1B2C3D-4E5F-6071-8293-A4B5C6D7E8F9", DeviceIdUtil.toText(id));
        // the local system, the destination of local RPCs
        assertEquals("02FF0000-0000-0000-0000-000000000000", DeviceIdUtil.toText(NodeId.createMax()));
    }
}
