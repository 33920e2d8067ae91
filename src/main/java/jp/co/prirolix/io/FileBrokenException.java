/*
 * Checked IOException subtype with no added state, so callers can catch this case separately.
 */
package jp.co.prirolix.io;

import java.io.IOException;

public class FileBrokenException
    extends IOException
{
    
    public FileBrokenException()
    {
        super();
    }
    
    public FileBrokenException(String detailMessage)
    {
        super(detailMessage);
    }
    
}
