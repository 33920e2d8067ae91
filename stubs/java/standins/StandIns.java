package standins;

import android.app.Application;
import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.draratro.telepathy.system.android.TpMasterAndroidService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The one entry point of the stand-ins (stubs/): the start and the tests call
 * {@code StandIns.start(context)} on the main thread. It starts the device stand-in (once per
 * process), binds the billing stand-in for BillingServiceManager's intent, points the app's SSDP
 * search at the device's loopback socket, makes the host show a Wi-Fi connection on loopback
 * (SsdpDiscovery searches only while Wi-Fi is connected), lets Robolectric's MediaPlayer learn a
 * medium's length from its header, and runs the telepathy master service the way Android runs
 * it in its own process when the library starts it.
 */
public final class StandIns {
    /** The system property that SsdpDiscovery reads for its M-SEARCH address (default 239.255.255.250). */
    public static final String SSDP_PROPERTY = "nasneaccess.ssdp.address";

    private static boolean masterStarted;

    private StandIns() {
    }

    public static synchronized DeviceStandIn start(Context context) throws IOException {
        DeviceStandIn device = DeviceStandIn.start();
        Application app = (Application) context.getApplicationContext();
        BillingStandIn.bind(app);
        System.setProperty(SSDP_PROPERTY, DeviceStandIn.SSDP_HOST);
        showWifiOnLoopback(app);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> mediaInfo(String.valueOf(ReflectionHelpers.getField(ds, "dataSource"))));
        if (!masterStarted) {
            Robolectric.buildService(TpMasterAndroidService.class).create();
            masterStarted = true;
        }
        return device;
    }

    static void showWifiOnLoopback(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo s = Shadows.shadowOf(info);
        s.setSupplicantState(SupplicantState.COMPLETED);
        s.setInetAddress(InetAddress.getLoopbackAddress());
        s.setSSID("\"loopback\"");
        s.setNetworkId(1);
        Shadows.shadowOf(wifi).setConnectionInfo(info);
        wifi.setWifiEnabled(true);
    }

    /** Length of a local file or of a device stream from its header; no preparation delay. */
    static ShadowMediaPlayer.MediaInfo mediaInfo(String source) {
        double seconds = -1;
        try {
            if (source.startsWith("http://127.0.0.1:") || source.startsWith("http://localhost:")) {
                HttpURLConnection c = (HttpURLConnection) new URL(source).openConnection();
                c.setRequestProperty("Range", "bytes=0-4095");
                File tmp = File.createTempFile("standin-media", ".bin");
                try (InputStream in = c.getInputStream()) {
                    Files.write(tmp.toPath(), in.readNBytes(4096));
                }
                seconds = DeviceDisk.mediaSeconds(tmp);
                tmp.delete();
            } else {
                File f = new File(source.startsWith("file://") ? source.substring(7) : source);
                if (f.isFile()) seconds = DeviceDisk.mediaSeconds(f);
            }
        } catch (IOException ignored) {
            seconds = -1;
        }
        return new ShadowMediaPlayer.MediaInfo(seconds < 0 ? 0 : (int) Math.round(seconds * 1000), 0);
    }
}
