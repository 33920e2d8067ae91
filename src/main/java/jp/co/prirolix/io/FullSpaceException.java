/*
 * Checked IOException subclass that carries only an optional detail message and can be caught on
 * its own.
 */
package jp.co.prirolix.io;

import java.io.IOException;

public class FullSpaceException
    extends IOException
{
    
    public FullSpaceException()
    {
        super();
    }
    
    public FullSpaceException(String detailMessage)
    {
        super(detailMessage);
    }
    
}
