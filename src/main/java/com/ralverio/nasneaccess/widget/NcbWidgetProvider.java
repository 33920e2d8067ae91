/*
 * Handles the app widget's lifecycle broadcasts and keeps NcbWidgetService running for it. Updates
 * start the service, and so does boot completion when at least one widget exists; from Android O
 * on it starts as a foreground service, and updates then refresh the widget through
 * NcbWidgetViewControl. The isWidgetEnabled setting records that the first-enable work has run:
 * onEnabled sets it after the permission check, and onDisabled clears it while stopping the
 * service.
 */
package com.ralverio.nasneaccess.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.ralverio.nasneaccess.BootUpActivity;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.PermissionHelper;
import com.ralverio.nasneaccess.preferences.SettingsStore;

import java.util.List;

public class NcbWidgetProvider extends AppWidgetProvider {

    /**
     * Counts the placed instances of this provider through the application context's
     * AppWidgetManager.
     */
    private int getWidgetCount(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context.getApplicationContext());
        int[] ids = manager.getAppWidgetIds(new ComponentName(context.getApplicationContext(), NcbWidgetProvider.class));
        return ids.length;
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Logger.logError("NcbWidgetProvider", "onDeleted");
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        Logger.logError("NcbWidgetProvider", "onDisabled");
        Intent intent = new Intent(context, NcbWidgetService.class);
        context.stopService(intent);
        // SettingsStore.init is called before getInstance in each handler here that reads or
        // writes the flag.
        SettingsStore.init(context);
        SettingsStore.getInstance().putBoolean("isWidgetEnabled", false);
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        new NcbWidgetViewControl(context).initialize();
        PermissionHelper perm = new PermissionHelper(context);
        SettingsStore.init(context);
        // The permission check runs only while the flag is false, and the flag is set to true
        // afterwards whether or not BootUpActivity was started, so no further check runs until
        // onDisabled clears it.
        boolean isEnable = SettingsStore.getInstance().getBoolean("isWidgetEnabled", false);
        if (!isEnable) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                List<String> permissionExplain = perm.getMissingPermissions();
                if (permissionExplain != null && !permissionExplain.isEmpty()) {
                    // Start BootUpActivity when permissions are missing
                    Intent intent = new Intent(context, BootUpActivity.class);
                    // NEW_TASK is required because the activity is started from a receiver context
                    // rather than from an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
            SettingsStore.getInstance().putBoolean("isWidgetEnabled", true);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logError("NcbWidgetProvider", "onReceive - " + intent.getAction());
        // Boot completion starts the service only when at least one widget exists; every broadcast
        // is then passed to the base class, which dispatches it to the widget callbacks such as
        // onUpdate and onEnabled.
        int widgets = this.getWidgetCount(context);
        if (widgets > 0) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.getApplicationContext().startForegroundService(new Intent(context, NcbWidgetService.class));
                    } else {
                        context.getApplicationContext().startService(new Intent(context, NcbWidgetService.class));
                    }
                }
            }
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Logger.logError("NcbWidgetProvider", "onUpdate");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getApplicationContext().startForegroundService(new Intent(context, NcbWidgetService.class));
        } else {
            context.getApplicationContext().startService(new Intent(context, NcbWidgetService.class));
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);

        new NcbWidgetViewControl(context).update();
    }


}
