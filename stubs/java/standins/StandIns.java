package standins;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The one entry point of the stand-ins (stubs/): the start and the tests call
 * {@code StandIns.start(context)} on the main thread. It starts the device stand-in (once per
 * process), binds the billing stand-in for BillingServiceManager's intent, points the app's SSDP
 * search at the device's loopback socket, makes the host show a Wi-Fi connection on loopback
 * (SsdpDiscovery searches only while Wi-Fi is connected), lets Robolectric's MediaPlayer learn a
 * medium's length from its header, runs the stand-in of the telepathy master process and
 * registers the MediaStore stand-in, and gives the app's package a signing certificate.
 */
public final class StandIns {
    /** The system property that SsdpDiscovery reads for its M-SEARCH address (default 239.255.255.250). */
    public static final String SSDP_PROPERTY = "nasneaccess.ssdp.address";

    private StandIns() {
    }

    private static Application current;

    /**
     * Idempotent for one application; a new application (the next test) gets a fresh device,
     * loaded again from the data file, and a fresh phone-side runtime.
     */
    public static synchronized DeviceStandIn start(Context context) throws IOException {
        Application app = (Application) context.getApplicationContext();
        if (current != null && current != app) {
            DeviceStandIn.stop();
            Link.reset();
        }
        current = app;
        DeviceStandIn device = DeviceStandIn.start();
        BillingStandIn.bind(app);
        System.setProperty(SSDP_PROPERTY, DeviceStandIn.SSDP_HOST);
        showWifiOnLoopback(app);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> mediaInfo(String.valueOf((Object) ReflectionHelpers.getField(ds, "dataSource"))));
        MasterProcessStandIn.start(app);
        MediaStoreStandIn.install(app);
        signApp(app);
        return device;
    }

    /**
     * The app as installed on a phone: its package carries one signing certificate (a self-signed
     * X.509 certificate made for the stand-ins, stubs/resources/standins/app-cert.der).
     */
    static void signApp(Application app) throws IOException {
        byte[] cert;
        try (InputStream in = StandIns.class.getResourceAsStream("/standins/app-cert.der")) {
            if (in == null) throw new IOException("standins/app-cert.der is not on the class path");
            cert = in.readAllBytes();
        }
        android.content.pm.Signature[] signers = {new android.content.pm.Signature(cert)};
        android.content.pm.PackageInfo info = Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        android.content.pm.SigningInfo signing = ReflectionHelpers.callConstructor(android.content.pm.SigningInfo.class);
        Shadows.shadowOf(signing).setSignatures(signers);
        info.signatures = signers;
        info.signingInfo = signing;
    }

    /**
     * A connected network of this type as the platform reports it, with its type name ("WIFI",
     * "MOBILE"), which Robolectric's own NetworkInfo leaves out.
     */
    public static NetworkInfo network(int type) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", ConnectivityManager.getNetworkTypeName(type));
        return info;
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
        // The active network is that Wi-Fi too (the host's default is a mobile one).
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI));
    }

    /** Length of a local file or of a device stream from its header, no preparation delay; null for no such file. */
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
                if (!f.isFile()) return null;     // as the phone's player, no medium: the load fails
                seconds = DeviceDisk.mediaSeconds(f);
            }
        } catch (IOException ignored) {
            seconds = -1;
        }
        // The length is rounded to whole milliseconds (12.3456 s gives 12346). A length that
        // cannot be read becomes 0 here, whereas Android's MediaPlayer.getDuration gives -1 when
        // no duration is available.
        return new ShadowMediaPlayer.MediaInfo(seconds < 0 ? 0 : (int) Math.round(seconds * 1000), 0);
    }
}
