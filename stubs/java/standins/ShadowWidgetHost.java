package standins;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Stands in for the home screen's widget service (AppWidgetServiceImpl) for
 * {@code updateAppWidget(ComponentName, RemoteViews)}, which Robolectric's AppWidgetManager drops
 * (it has no widget service): as on a phone, the views go to every placed widget of that provider,
 * applied on the host's main thread. Everything else is Robolectric's ShadowAppWidgetManager.
 * A test that places widgets lists it in its {@code @Config(shadows = ...)}.
 */
@Implements(AppWidgetManager.class)
public class ShadowWidgetHost extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        final int[] ids = getAppWidgetIds(provider);
        if (ids.length == 0) return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            updateAppWidget(ids, views);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> updateAppWidget(ids, views));
        }
    }
}
