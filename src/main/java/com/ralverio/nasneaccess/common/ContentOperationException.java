/*
 * Checked exception carrying a fixed message for a failed content operation.
 */
package com.ralverio.nasneaccess.common;

public class ContentOperationException
    extends Exception
{
    public ContentOperationException()
    {
        super("Content operation returned error");
    }
}
