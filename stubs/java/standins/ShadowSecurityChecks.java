package standins;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.cert.CertificateFactory;

import jp.co.prirolix.settings.Application;
import jp.co.prirolix.settings.Battery;
import jp.co.prirolix.settings.Device;
import jp.co.prirolix.settings.Display;
import jp.co.prirolix.settings.Sound;
import jp.co.prirolix.settings.Storage;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the security-check library behind jp.co.prirolix.settings.* (the
 * native_*FromJNI methods). Each check reports what the host shows, never a fixed pass:
 * 0 = nothing found, 1 = found (the callers map these to pass / fail with their own reasons).
 * What each one looks at is this stand-in's reading of the callers' names and reasons:
 * Device type = an emulator kernel (ro.kernel.qemu); Battery mode = USB debugging while on USB
 * power; Display type = the adb status that the caller passes (1001 = on gives 2, debugging
 * enabled), Display mode = developer options on; Sound type = a signing certificate that parses as X.509 (-2 when it
 * does not); Application registration = the data folder that the caller prepared exists and is
 * writable (-6 when not); Storage use / rest / all / count = an su binary in the usual places,
 * a build signed with test keys, a debugger attached, mock locations allowed.
 */
public final class ShadowSecurityChecks {
    private ShadowSecurityChecks() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static int global(String name) {
        return Settings.Global.getInt(context().getContentResolver(), name, 0);
    }

    @Implements(Device.class)
    public static class ShadowDevice {
        @Implementation
        protected int native_getTypeFromJNI() {
            String qemu = org.robolectric.util.ReflectionHelpers.callStaticMethod(android.os.SystemProperties.class, "get",
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, "ro.kernel.qemu"),
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, "0"));
            return "1".equals(qemu) ? 1 : 0;
        }
    }

    @Implements(Battery.class)
    public static class ShadowBattery {
        @Implementation
        protected int native_getModeFromJNI() {
            Intent battery = context().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int plugged = battery == null ? 0 : battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            return plugged == BatteryManager.BATTERY_PLUGGED_USB && global(Settings.Global.ADB_ENABLED) != 0 ? 1 : 0;
        }
    }

    @Implements(Display.class)
    public static class ShadowDisplay {
        @Implementation
        protected int native_getTypeFromJNI(int adbStatus) {
            // 2: debugging enabled (the caller's reason 0x2101, the one it names "debugging options")
            if (adbStatus == 1001) return 2;
            if (adbStatus == 1000) return 0;
            return -2;
        }

        @Implementation
        protected int native_getModeFromJNI() {
            return global(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED) != 0 ? 1 : 0;
        }
    }

    @Implements(Sound.class)
    public static class ShadowSound {
        @Implementation
        protected int native_getTypeFromJNI(byte[] signature) {
            if (signature == null || signature.length == 0) return -2;
            try {
                CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(signature));
                return 0;
            } catch (Exception notACertificate) {
                return 1;
            }
        }
    }

    @Implements(Application.class)
    public static class ShadowApplication {
        @Implementation
        protected int native_registerFromJNI(String dataPath, String nativeLibraryDir) {
            File dir = dataPath == null ? null : new File(dataPath);
            return dir != null && dir.isDirectory() && dir.canWrite() ? 0 : -6;
        }
    }

    @Implements(Storage.class)
    public static class ShadowStorage {
        @Implementation
        protected int native_getUseFromJNI() {
            for (String p : new String[] {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/system/app/Superuser.apk"}) {
                if (new File(p).exists()) return 1;
            }
            return 0;
        }

        @Implementation
        protected int native_getRestFromJNI() {
            return Build.TAGS != null && Build.TAGS.contains("test-keys") ? 1 : 0;
        }

        @Implementation
        protected int native_getAllFromJNI() {
            return android.os.Debug.isDebuggerConnected() ? 1 : 0;
        }

        @Implementation
        protected int native_getCountFromJNI() {
            return Settings.Secure.getInt(context().getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, 0) != 0 ? 1 : 0;
        }
    }
}
