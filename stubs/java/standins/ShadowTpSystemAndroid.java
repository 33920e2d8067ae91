package standins;

import android.content.Context;

import com.draratro.telepathy.system.android.TpSystemAndroid;
import com.draratro.telepathy.system.android.TpSystemMasterAndroid;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the Android glue of the native telepathy runtime: TpSystemAndroid's natives
 * (class set-up, per-process init) in the app's process, and TpSystemMasterAndroid's natives,
 * which start and stop the native master on its TCP port inside TpMasterAndroidService. The
 * master's work itself (the relay to devices) is {@link Link}; here it only has to be started
 * on a free port with an existing internal-storage folder.
 */
public final class ShadowTpSystemAndroid {
    private ShadowTpSystemAndroid() {
    }

    @Implements(TpSystemAndroid.class)
    public static class ShadowClient {
        private static volatile boolean classReady;

        @Implementation
        protected static int jniClassInitialize() {
            classReady = true;
            return Link.OK;
        }

        @Implementation
        protected static int jniTpInitialize(Context context, int num, String str) {
            return classReady && context != null ? Link.OK : Link.BAD_STATE;
        }
    }

    @Implements(TpSystemMasterAndroid.class)
    public static class ShadowMaster {
        @Implementation
        protected static int jniTpInitialize(Context context, String projectVersion, String releaseDate, String dirInternalStorage,
                                             int portNumber, String dirTpApiRootCaCertPem, int logFlag, String dirTpConfigJson) {
            if (context == null || dirInternalStorage == null || !new File(dirInternalStorage).isDirectory()) return Link.BAD_ARG;
            if (portNumber <= 0 || portNumber > 65535) return Link.BAD_ARG;
            if (Link.masterPort > 0 && Link.masterPort != portNumber) return Link.BAD_STATE;
            Link.masterPort = portNumber;
            return Link.OK;
        }

        @Implementation
        protected static int jniTpFinalize(Context context) {
            if (Link.masterPort <= 0) return Link.BAD_STATE;
            Link.masterPort = -1;
            return Link.OK;
        }
    }
}
