package standins;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/**
 * Stands in for the phone's media scanner service behind MediaScannerConnection.scanFile.
 * Robolectric's own shadow only records the paths and never answers; the phone's scanner calls
 * the listener back once per file, on a thread of its own, when the file is scanned (with a
 * null URI when there is no such file). The app's downloads and local copies wait for that call
 * before they count a file as done. Here each path is still recorded as Robolectric does, then
 * answered the same way from a thread.
 */
@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner extends ShadowMediaScannerConnection {
    @Implementation
    protected static void scanFile(Context context, final String[] paths, String[] mimeTypes,
            final MediaScannerConnection.OnScanCompletedListener callback) {
        ShadowMediaScannerConnection.scanFile(context, paths, mimeTypes, callback);
        if (callback == null || paths == null) {
            return;
        }
        Thread scanner = new Thread(() -> {
            for (String path : paths) {
                File file = new File(path);
                // The URI given back is a file URI of the path; Android's scanner answers with the
                // content URI of the media store entry it made.
                callback.onScanCompleted(path, file.isFile() ? Uri.fromFile(file) : null);
            }
        }, "media-scanner-standin");
        scanner.setDaemon(true);
        scanner.start();
    }
}
