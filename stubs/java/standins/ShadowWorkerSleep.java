package standins;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Stands in for the phone's SystemClock.sleep on worker threads. Robolectric's paused clock makes
 * SystemClock.sleep move the shared clock forward at once, whatever thread calls it; the app's
 * worker threads poll with it (waiting for a lock, a connection, a check), and each such loop
 * would push the clock by minutes in a moment, so that timed behaviour (the 20 s trial, the
 * controls' 5 s fade, the players' progress) ran out at once. Here a worker thread's sleep blocks
 * that thread for the time asked, as on a phone, and leaves the clock to the test's looper; the
 * main thread keeps Robolectric's own sleep (it moves the clock).
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class ShadowWorkerSleep extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        if (Looper.getMainLooper() != null && Looper.getMainLooper().isCurrentThread()) {
            // On the main thread no real time passes, unlike Android's SystemClock.sleep, which
            // blocks the calling thread; the paused clock is moved forward instead.
            ShadowPausedSystemClock.sleep(millis);
            return;
        }
        // Like SystemClock.sleep: sleeps the whole time and keeps an interrupt for later.
        boolean interrupted = false;
        long end = System.nanoTime() + millis * 1000000L;
        for (long left = millis; left > 0; left = (end - System.nanoTime()) / 1000000L) {
            try {
                Thread.sleep(left);
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
