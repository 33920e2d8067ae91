/*
 * Holds a shared four-byte array constant for other classes.
 */
package com.ralverio.nasneaccess.common;

public class ByteConstants
{
    public static final byte[] keyBytes =
    {
        0x00, 0x00, 0x00, 0x00
    };
}
