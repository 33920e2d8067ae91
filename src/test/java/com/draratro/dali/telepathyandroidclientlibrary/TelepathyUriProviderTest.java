package com.draratro.dali.telepathyandroidclientlibrary;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.Uri;

import com.draratro.dali.telepathyandroidclientlibrary.device.PortForwardManager;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A device address is rewritten to the local end of the port forward for the URI's port; scheme,
 * path and query stay. The forwards are seeded as already bound, so no native call is made.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the rule alone, without the library's start-up
public class TelepathyUriProviderTest {
    private static final String DEVICE = "00000000-0000-0000-0000-000000000001";
    private Map<String, Integer> boundPorts;

    @SuppressWarnings("unchecked")
    @Before
    public void seedForwards() throws Exception {
        // Reflection ties the test to the exact field name. Renaming the field makes setup fail
        // with NoSuchFieldException.
        Field field = PortForwardManager.class.getDeclaredField("boundPorts");
        field.setAccessible(true);
        // field.get returns the singleton's own map, not a copy, so the puts below change what the
        // provider looks up.
        boundPorts = (Map<String, Integer>) field.get(PortForwardManager.getInstance());
        // Device port 64210 on DEVICE is forwarded to local port 50123. The first assertion relies
        // on this entry.
        boundPorts.put("127.0.0.1:64210/" + DEVICE, 50123);
        boundPorts.put("127.0.0.1:8081/" + DEVICE, 50200);
    }

    @After
    public void clearForwards() {
        // The map belongs to the singleton, so clearing it keeps these entries from outliving the
        // test.
        boundPorts.clear();
    }

    @Test
    public void deviceAddressBecomesLocalProxyOfThatPort() throws Exception {
        TelepathyUriProvider provider = TelepathyUriProvider.getInstance();

        assertEquals("http://127.0.0.1:50123/status/boxStatusListGet?a=1&b=x%20y",
                provider.rewriteUriToProxy(DEVICE,
                        Uri.parse("http://192.168.0.20:64210/status/boxStatusListGet?a=1&b=x%20y")).toString());
        assertEquals("http://127.0.0.1:50200/dlna/music/1.mp3",
                provider.rewriteUriToProxy(DEVICE, Uri.parse("http://192.168.0.20:8081/dlna/music/1.mp3")).toString());
        // a bare path goes through the 8081 forward
        assertEquals("http://127.0.0.1:50200/dlna/photo/2.jpg",
                provider.buildProxyUri(DEVICE, "/dlna/photo/2.jpg").toString());
    }
}
