/*
 * Checked IOException subtype with only the two standard constructors and no fields of its own.
 */
package jp.co.prirolix.io;

import java.io.IOException;

public class SizeTooLargeException
    extends IOException
{
    
    public SizeTooLargeException()
    {
        super();
    }
    
    public SizeTooLargeException(String detailMessage)
    {
        super(detailMessage);
    }
    
}
