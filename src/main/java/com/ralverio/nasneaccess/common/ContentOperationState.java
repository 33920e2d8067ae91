/*
 * Keeps per-activity flags in SettingsStore recording that a content operation started from one of
 * two activities, and does so only on SDK levels up to Lollipop. markLaunchContext sets the flag
 * for the context's class, clearLaunchContext clears it, and consumeFlag reads a flag once and
 * resets it.
 */
package com.ralverio.nasneaccess.common;

import android.content.Context;
import android.os.Build;

import com.ralverio.nasneaccess.preferences.SettingsStore;

public class ContentOperationState
{
    public ContentOperationState()
    {
    }

    public static void markLaunchContext(Context context)
    {
        int sdkVersion = Build.VERSION.SDK_INT;

        if (sdkVersion <= Build.VERSION_CODES.LOLLIPOP)
        {
            // Compares the exact runtime class name, so any other context, including a subclass,
            // sets no flag.
            if (context.getClass().getName().compareTo("com.ralverio.nasneaccess.LaunchActivity") == 0)
            {
                SettingsStore.getInstance().putBoolean("IsContentOperationRunningFromLaunchActivity", true);
            }
            else if (context.getClass().getName().compareTo("com.ralverio.nasneaccess.main.NcbMainActivity") == 0)
            {
                SettingsStore.getInstance().putBoolean("IsContentOperationRunningFromNcbMainActivity", true);
            }
        }
    }

    /**
     * Returns true at most once per set flag, since a true value is reset to false on read; above
     * Lollipop it always returns false.
     */
    public static boolean consumeFlag(String flagName)
    {
        boolean flag = false;

        int sdkVersion = Build.VERSION.SDK_INT;

        if (sdkVersion <= Build.VERSION_CODES.LOLLIPOP)
        {
            flag = SettingsStore.getInstance().getBoolean(flagName, false);

            if (flag == true)
            {
                SettingsStore.getInstance().putBoolean(flagName, false);
            }
        }

        return flag;
    }

    /**
     * Clears the matching flag only when given a context of the same class that markLaunchContext
     * received.
     */
    public static void clearLaunchContext(Context context)
    {
        int sdkVersion = Build.VERSION.SDK_INT;

        if (sdkVersion <= Build.VERSION_CODES.LOLLIPOP)
        {
            if (context.getClass().getName().compareTo("com.ralverio.nasneaccess.LaunchActivity") == 0)
            {
                SettingsStore.getInstance().putBoolean("IsContentOperationRunningFromLaunchActivity", false);
            }
            else if (context.getClass().getName().compareTo("com.ralverio.nasneaccess.main.NcbMainActivity") == 0)
            {
                SettingsStore.getInstance().putBoolean("IsContentOperationRunningFromNcbMainActivity", false);
            }
        }
    }
}
