/*
 * Checked exception that holds a numeric Telepathy error code. Its message names the code by
 * reflectively finding a static int constant on NativeBacked with that value, or ERROR_UNKNOWN if
 * none matches.
 */
package com.draratro.dali.telepathyandroidclientlibrary.device;

import com.draratro.telepathy.common.core.NativeBacked;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class TelepathyException2
        extends Exception
{
    private String message;
    private int errorCode;

    public TelepathyException2(int errorCode)
    {
        super("Telepathy returned the error " + errorName(errorCode));
        this.message = errorName(errorCode);
        this.errorCode = errorCode;
    }

    /**
     * The order of getFields is unspecified, so if two constants share a value either name may be
     * returned; non-numeric static fields make getInt throw IllegalArgumentException and are
     * skipped.
     */
    private static String errorName(int errorCode)
    {
        Field[] fields = NativeBacked.class.getFields();
        for (Field f : fields)
        {
            if (Modifier.isStatic(f.getModifiers()))
            {
                try
                {
                    if (f.getInt(null) == errorCode) {
                        return f.getName();
                    }
                }
                catch (IllegalArgumentException|IllegalAccessException ignored) {}
            }
        }
        return "ERROR_UNKNOWN";
    }

    public int getErrorCode()
    {
        return this.errorCode;
    }
}
