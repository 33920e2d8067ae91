package jp.co.prirolix.io;

import java.io.IOException;

/**
 * IOException subclass adding nothing but its type, so a catch clause can single out this failure.
 */
public class UnsupportedFileFormatException
    extends IOException
{
    
    public UnsupportedFileFormatException()
    {
        super();
    }
    
    public UnsupportedFileFormatException(String detailMessage)
    {
        super(detailMessage);
    }
    
}
