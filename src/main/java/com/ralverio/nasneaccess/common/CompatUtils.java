/*
 * Static helpers that choose the Android call matching the running SDK level, using the newer API
 * from the version where it exists and the older Resources, Html, PowerManager, StatFs or
 * SoundPool call below it. Each method checks Build.VERSION.SDK_INT on every call and holds no
 * state.
 */
package com.ralverio.nasneaccess.common;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Build;
import android.os.PowerManager;
import android.os.StatFs;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;

public class CompatUtils
{
    public static Drawable getDrawable(Context context, int resid)
    {
        Drawable drawable = null;

        int sdkVersion = Build.VERSION.SDK_INT;

        // From API 22 the support library resolves the drawable; below that the Resources call
        // without a theme is used.
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            drawable = ContextCompat.getDrawable(context, resid);
        }
        else
        {
            Resources resources = context.getResources();

            drawable = resources.getDrawable(resid);
        }

        return drawable;
    }

    public static int getColor(Context context, int colorid)
    {
        int color = 0;

        int sdkVersion = Build.VERSION.SDK_INT;

        // ContextCompat from API 23, Resources.getColor below it.
        if (sdkVersion >= Build.VERSION_CODES.M)
        {
            color = ContextCompat.getColor(context, colorid);
        }
        else
        {
            Resources resources = context.getResources();

            color = resources.getColor(colorid);
        }

        return color;
    }

    public static ColorStateList getColorStateList(Context context, int resid)
    {
        ColorStateList colorList = null;

        int sdkVersion = Build.VERSION.SDK_INT;

        if (sdkVersion >= Build.VERSION_CODES.M)
        {
            colorList = ContextCompat.getColorStateList(context, resid);
        }
        else
        {
            Resources resources = context.getResources();

            colorList = resources.getColorStateList(resid);
        }

        return colorList;
    }

    public static Spanned toSpanned(String input)
    {
        Spanned spanned = null;

        int sdkVersion = Build.VERSION.SDK_INT;

        // From API 24 legacy mode matches what the one-argument call does; the input is passed
        // unchanged in both branches.
        if (sdkVersion >= Build.VERSION_CODES.N)
        {
            spanned = Html.fromHtml(input, Html.FROM_HTML_MODE_LEGACY);
        }
        else
        {
            spanned = Html.fromHtml(input);
        }

        return spanned;
    }

    public static boolean isScreenInteractive(PowerManager powerManager)
    {
        boolean isInteractive = false;

        int sdkVersion = Build.VERSION.SDK_INT;

        // isInteractive from API 20, isScreenOn below it.
        if (sdkVersion >= Build.VERSION_CODES.KITKAT_WATCH)
        {
            isInteractive = powerManager.isInteractive();
        }
        else
        {
            isInteractive = powerManager.isScreenOn();
        }

        return isInteractive;
    }

    public static int getBlockSize(StatFs stats)
    {
        long blockSize = 0;

        int sdkVersion = Build.VERSION.SDK_INT;

        // Long getters from API 18, int getters below; either result is then cast to int on
        // return.
        if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            blockSize = stats.getBlockSizeLong();
        }
        else
        {
            blockSize = stats.getBlockSize();
        }

        return (int)blockSize;
    }

    /**
     * Same SDK split as getBlockSize, but the long result is returned as is.
     */
    public static long getBlockCount(StatFs stats)
    {
        long blockCount = 0;

        int sdkVersion = Build.VERSION.SDK_INT;

        if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            blockCount = stats.getBlockCountLong();
        }
        else
        {
            blockCount = stats.getBlockCount();
        }

        return blockCount;
    }

    public static long getAvailableBlocks(StatFs stats)
    {
        long availableBlocks = 0;

        int sdkVersion = Build.VERSION.SDK_INT;

        if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            availableBlocks = stats.getAvailableBlocksLong();
        }
        else
        {
            availableBlocks = stats.getAvailableBlocks();
        }

        return availableBlocks;
    }

    public static SoundPool createSoundPool(int maxStreams, int audioStreamType, int srcQuality)
    {
        SoundPool soundPool = null;

        int sdkVersion = Build.VERSION.SDK_INT;

        // From API 21 the builder is used with media usage and music content type, and
        // audioStreamType and srcQuality are not used; below that all three arguments go to the
        // old constructor.
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP)
        {
            AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).
                setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();

            soundPool = new SoundPool.Builder().setAudioAttributes(attributes).setMaxStreams(maxStreams).build();
        }
        else
        {
            soundPool = new SoundPool(maxStreams, audioStreamType, srcQuality);
        }

        return soundPool;
    }
}
