package standins;

import com.draratro.telepathy.common.core.TpLog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the native log switch of the telepathy runtime: remembers where logs go. */
@Implements(TpLog.class)
public class ShadowTpLog {
    static volatile String logFile;

    @Implementation
    protected static int jniTpLogSetFile(String path) {
        if (path == null) return Link.BAD_ARG;
        logFile = path;
        return Link.OK;
    }
}
