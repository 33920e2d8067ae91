/*
 * Downloads an image through the proxy address that TelepathyUriProvider gives for the server,
 * decodes it into a Drawable, and stores each decoded result in the ImageCache page store. Every
 * download runs between acquire and release on the shared ThumbnailLock instance. Errors are
 * logged and give a null result.
 */
package com.ralverio.nasneaccess.common.image;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.ralverio.nasneaccess.common.Logger;
import com.draratro.dali.telepathyandroidclientlibrary.TelepathyUriProvider;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class HttpImageLoader
{
	protected Drawable download(String fileUri, String cacheKey, String serverId, long timestamp)
	{
		Drawable dest = null;
		// A null or empty URI returns null before the lock is taken, so there is nothing to
		// release.
		if(fileUri == null || fileUri.isEmpty()) return dest;
		
        try {
        	ThumbnailLock.getInstance().acquire();
		}
		catch(InterruptedException ex) {
			// The lock was not acquired here, and the finally block below is never entered, so
			// release is correctly skipped.
			return dest;
		}

        try {
        	Uri uri = Uri.parse(fileUri);
			URLConnection connection;
    	    Uri Proxyuri = TelepathyUriProvider.getInstance().rewriteUriToProxy(serverId, uri);
    	    connection = new URL(Proxyuri.toString()).openConnection();
    	    // Both timeouts are in milliseconds, so 30000 gives 30 seconds each for connecting and
    	    // reading.
    	    connection.setReadTimeout(30000);
    	    connection.setConnectTimeout(30000);
            connection.connect();
            InputStream tempNetIs = connection.getInputStream();
            // createFromStream yields null when the data cannot be decoded, and then nothing is
            // cached.
            dest = Drawable.createFromStream(tempNetIs, "");
            tempNetIs.close();
            if(dest != null) {
				ImageCache.getInstance().putPage(serverId, cacheKey, timestamp, dest);
			}
        }
        catch ( MalformedURLException e ) {
        	Logger.logException(e);
        }
        catch ( IOException e ) {
			Logger.logException(e);
        }
        catch(TelepathyException2 ex) {
			Logger.logException(ex);
		}
        finally {
        	// Runs on every path after a successful acquire, including the logged exceptions.
        	ThumbnailLock.getInstance().release();
        }
        return dest;
	}
}
