package standins;

import android.content.Context;

import com.draratro.telepathy.system.android.TpSystemAndroid;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for TpSystemAndroid's natives (class set-up and per-process init of the telepathy
 * runtime in the app's process). The master process that the client then starts is
 * {@link MasterProcessStandIn}; the runtime's work itself is {@link Link}.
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
}
