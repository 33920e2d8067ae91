package com.ralverio.nasneaccess.common;

import java.lang.reflect.Field;

/**
 * Exception that carries an integer error code and builds its message from the name of the
 * matching ErrorCodes constant.
 */
public class ErrorCodeException extends Exception
{
    private String errorName = null;
    private int errorCode = 0;

    /**
     * Uses reflection over the public fields of ErrorCodes and returns the name of the first one
     * whose int value equals errorCode. If nothing matches it returns "ERROR_UNKNOWN".
     */
    private static String findErrorName(int errorCode)
    {
        Field fields[] = ErrorCodes.class.getFields();
        for (Field field: fields) {
            try {
                // Fields that cannot be read as int throw IllegalArgumentException, which is
                // swallowed so the search moves on.
                if (field.getInt(null) == errorCode) {
                    return field.getName();
                }
            } catch (IllegalArgumentException | IllegalAccessException e) {
            }
        }

        return "ERROR_UNKNOWN";
    }

    public ErrorCodeException(int errorCode)
    {
        super(findErrorName(errorCode));
        this.errorName = findErrorName(errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return this.errorCode;
    }
}
