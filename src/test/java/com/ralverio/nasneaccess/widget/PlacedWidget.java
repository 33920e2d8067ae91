/*
 * Places one app widget with Robolectric's AppWidgetManager shadow and reads back its inflated
 * views, so tests can assert on what the home screen would show. refreshNow runs the widget's poll
 * and refresh directly on a worker thread. await instead keeps sending the update broadcast until
 * a condition holds. Every reader starts from getViewFor(id), so each check sees the views as the
 * latest update left them.
 */
package com.ralverio.nasneaccess.widget;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralverio.nasneaccess.JobSupport;
import com.ralverio.nasneaccess.R;

import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.function.BooleanSupplier;

/**
 * A widget of the app placed on the home screen (Robolectric's widget host; the test class lists
 * standins.ShadowWidgetHost in its {@code @Config}), and what it shows: visibility as on the
 * screen (the view and all above it), texts, the drawables the RemoteViews set.
 */
final class PlacedWidget {
    /**
     * Action of the broadcast that await sends to ask the widget for a refresh.
     */
    static final String ACTION_UPDATE = "com.ralverio.nasneaccess.action.widget_update";

    /** The widget service's poll and refresh, run now (it polls once a minute). */
    static void refreshNow() {
        // The status poll runs before updateNow, and both run off the test thread. The test waits
        // for the thread to end, fails if JobSupport.await gives false, and calls
        // JobSupport.idle(100) before any view is read.
        Thread work = new Thread(() -> {
            NcbWidgetViewControl control = new NcbWidgetViewControl(JobSupport.app());
            control.updateNasneStatus();
            control.updateNow();
        });
        work.start();
        assertTrue(JobSupport.await(() -> !work.isAlive()));
        JobSupport.idle(100);
    }

    private final ShadowAppWidgetManager host;
    private final int id;

    /** Places the widget: the provider gets its enable and update broadcasts. */
    PlacedWidget() {
        host = shadowOf(AppWidgetManager.getInstance(JobSupport.app()));
        id = host.createWidget(NcbWidgetProvider.class, R.layout.widget_layout);
    }

    View view(int viewId) {
        return host.getViewFor(id).findViewById(viewId);
    }

    boolean shows(int viewId) {
        // Climbs from the view through each parent that is a View; any one that is not VISIBLE
        // (INVISIBLE or GONE) hides the view, as on screen.
        for (View v = view(viewId); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        return true;
    }

    String text(int viewId) {
        return ((TextView) view(viewId)).getText().toString();
    }

    int textColor(int viewId) {
        return ((TextView) view(viewId)).getCurrentTextColor();
    }

    /** The colour of the highlighted part of the text (its font tag), or 0. */
    int highlight(int viewId) {
        CharSequence text = ((TextView) view(viewId)).getText();
        if (text instanceof Spanned) {
            // Only the first ForegroundColorSpan counts; text that is not Spanned, or has no such
            // span, gives 0.
            ForegroundColorSpan[] spans = ((Spanned) text).getSpans(0, text.length(), ForegroundColorSpan.class);
            if (spans.length > 0) {
                return spans[0].getForegroundColor();
            }
        }
        return 0;
    }

    /** The drawable resource that a shown image view was given, or 0. */
    int icon(int viewId) {
        ImageView image = (ImageView) view(viewId);
        // A hidden view counts as having no icon, and a negative resource id from the drawable's
        // shadow is clamped to 0.
        return shows(viewId) && image.getDrawable() != null
                ? Math.max(0, shadowOf(image.getDrawable()).getCreatedFromResId()) : 0;
    }

    /** The notice panels of the widget that are shown. */
    String panels() {
        StringBuilder out = new StringBuilder();
        for (int panel : new int[] {R.id.widget_hddlow, R.id.widget_recordcountlow, R.id.widget_expire,
                R.id.widget_sharepending, R.id.widget_upload, R.id.widget_recordingstatus, R.id.widget_musicbase}) {
            if (shows(panel)) {
                // Entry names are joined by single spaces in the fixed order of the array, for
                // example "widget_hddlow widget_expire".
                out.append(out.length() == 0 ? "" : " ").append(view(panel).getResources().getResourceEntryName(panel));
            }
        }
        return out.toString();
    }

    /** What the widget shows: its visible views with their texts and images (for failure messages). */
    String describe() {
        StringBuilder out = new StringBuilder("widget:");
        describe(host.getViewFor(id), out);
        return out.toString();
    }

    private void describe(View v, StringBuilder out) {
        // A view that is not VISIBLE is left out along with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out);
            }
        } else if (v.getId() != View.NO_ID) {
            // Only leaf views with an id are named; groups add nothing but their children.
            out.append(' ').append(v.getResources().getResourceEntryName(v.getId()));
            if (v instanceof TextView) {
                out.append("=\"").append(((TextView) v).getText()).append('"');
            } else if (v instanceof ImageView && icon(v.getId()) > 0) {
                out.append('=').append(v.getResources().getResourceEntryName(icon(v.getId())));
            }
        }
    }

    /**
     * Waits until the widget shows what the condition asks for. Meanwhile the widget is asked to
     * refresh once a second with the app's widget update broadcast, in place of its service's own
     * refresh (every 5 or 60 seconds).
     */
    boolean await(BooleanSupplier condition) {
        // A one-element array, because the lambda cannot reassign a local; it holds the time the
        // last refresh was asked for.
        final long[] asked = {System.nanoTime()};
        return JobSupport.await(() -> {
            if (condition.getAsBoolean()) {
                return true;
            }
            // The condition is tried first on every poll, and a broadcast goes out at most once
            // per 1000000000 ns, which is one second.
            if (System.nanoTime() - asked[0] > 1000000000L) {
                asked[0] = System.nanoTime();
                JobSupport.app().sendBroadcast(new Intent(ACTION_UPDATE));
            }
            return false;
        });
    }
}
