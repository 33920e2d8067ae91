/*
 * Returns a drawable for a remote file's album art. If ImageCache already holds one for the
 * device, path and size, that is used; otherwise the file's DLNA browse metadata is read as JSON,
 * and the first item that carries an album-art URI is downloaded through the inherited download
 * method.
 */
package com.ralverio.nasneaccess.common.image;

import android.graphics.drawable.Drawable;

import com.ralverio.nasneaccess.common.Logger;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumArtLoader extends HttpImageLoader {

    public Drawable loadAlbumArt(RemoteFile file, String deviceId) {

        // The cache is keyed by device id, file path and file size. Only a null result leads to
        // the metadata request and the download.
        Drawable drawable = ImageCache.getInstance().getPage(deviceId, file.getPath(), file.getSize());

        if (drawable == null) {
            try {
                // Get the album art URI.
                JSONObject fileInfo = file.fetchMetaData("DLNA.Browse.item:format=JSON");
                JSONArray array = fileInfo.getJSONArray("item");
                // Items are scanned in order. If an item lacks the album-art key, getJSONObject
                // throws, which ends the loop through the JSONException handler.
                for (int index = 0; index < array.length(); index++) {
                    JSONObject info = array.getJSONObject(index);
                    JSONObject album = info.getJSONObject("upnp:albumArtURI");
                    if (album != null) {
                        String uri = album.getString("#value");
                        // The loop stops after the first album-art URI, so any later items are
                        // ignored.
                        drawable = download(uri, file.getPath(), deviceId, file.getSize());
                        break;
                    }
                }
            } catch (JSONException e) {
                // Every failure is logged and swallowed, so the caller receives null.
                Logger.logException(e);
            } catch (TelepathyException2 e) {
                Logger.logException(e);
            } catch (IllegalStateException e) {
                Logger.logException(e);
            }
        }

        return drawable;
    }
}
