package standins;

import com.draratro.telepathy.common.core.TpAppListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the native peer of a Java app listener: a handle that names the Java object. */
@Implements(TpAppListener.class)
public class ShadowTpAppListener {
    @Implementation
    protected static long jniConstruct(TpAppListener listener) {
        return Link.put(listener);
    }

    @Implementation
    protected static void jniDelete(long h) {
        Link.free(h);
    }
}
