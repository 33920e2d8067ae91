/*
 * Returns a thumbnail for a remote file, first from the ImageCache page store and otherwise from
 * the DLNA metadata of the file. On a cache miss it fetches the metadata as JSON and downloads the
 * first resource whose protocolInfo carries the JPEG_TN profile, using the inherited download,
 * which also caches the result. Any parsing or fetching failure is logged and the method returns
 * null.
 */
package com.ralverio.nasneaccess.common.image;

import android.graphics.drawable.Drawable;

import com.ralverio.nasneaccess.common.Logger;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DlnaThumbnailLoader extends HttpImageLoader
{
	public DlnaThumbnailLoader()
	{

	}

	public Drawable loadThumbnail(RemoteFile connection, String serverId)
	{
		Drawable thumb = null;
		// The file size is passed as the cache timestamp, so a file whose size has changed misses
		// the cache.
		thumb = ImageCache.getInstance().getPage(serverId, connection.getPath(), connection.getSize());
		if (thumb != null) return thumb;

		try {
			JSONObject metadata = connection.fetchMetaData("DLNA.Browse.item.res:format=JSON");
			JSONArray res = metadata.getJSONArray("res");
			// Only the first matching resource is used. If none matches, thumb stays null.
			for (int i = 0; i < res.length(); ++i) {
				JSONObject info = res.getJSONObject(i);
				if (info.getString("protocolInfo").indexOf("DLNA.ORG_PN=JPEG_TN") != -1) {
					String uri = info.getString("#value");
					// The path and size are passed as the cache key and timestamp, matching the
					// lookup above, so the next call can hit.
					thumb = download(uri, connection.getPath(), serverId, connection.getSize());
					break;
				}
			}
		}
		catch(JSONException ex) {
			Logger.logException(ex);
		}
		catch(TelepathyException2 ex) {
			Logger.logException(ex);
		}
		catch(IllegalStateException ex) {
			Logger.logException(ex);
		}

		return thumb;
	}

	
}
