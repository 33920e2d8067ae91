/*
 * IOException subtype with no added state, so callers may catch it apart from other IO errors.
 */
package jp.co.prirolix.io;

import java.io.IOException;

public class PermissionDeniedException
    extends IOException
{
    
    public PermissionDeniedException()
    {
        super();
    }
    
    public PermissionDeniedException(String detailMessage)
    {
        super(detailMessage);
    }
    
}
