/*
 * IOException subtype with no extra fields, thrown and caught like any other IOException.
 */
package jp.co.prirolix.io;

import java.io.IOException;

public class FileNumOverException
    extends IOException
{
    
    public FileNumOverException()
    {
        super();
    }
    
    public FileNumOverException(String detailMessage)
    {
        super(detailMessage);
    }
    
}
