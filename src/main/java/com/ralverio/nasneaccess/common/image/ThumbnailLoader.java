/*
 * Static entry points for thumbnails: cache lookups go to ImageCache, recorded programs are
 * fetched through ThumbnailCache, track items through AlbumArtLoader and photo items through
 * DlnaThumbnailLoader. Track and photo fetches try the item's own thumbnail URL before asking the
 * device for the file entry. Before such a fetch, the source URL and device are remembered in one
 * shared slot, so clearPending can later stop the proxy opened for it. Paired methods with swapped
 * names delegate to each other by argument type.
 */
package com.ralverio.nasneaccess.common.image;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.content.FileRecord;
import com.ralverio.nasneaccess.content.PhotoItem;
import com.ralverio.nasneaccess.content.TrackItem;
import com.ralverio.nasneaccess.guide.RecordedProgram;
import com.draratro.dali.telepathyandroidclientlibrary.TelepathyUriProvider;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteFile;

import java.io.FileNotFoundException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThumbnailLoader {
	/**
	 * Only one slot exists for the whole class, and each new track or photo fetch overwrites the
	 * device and URL of the previous one.
	 */
	private static class PendingThumbnail {
		String deviceUdn;
		String url;
	}
	private static PendingThumbnail pending = null;

	/**
	 * Returns the cached Digital Thumbnail for the specified RecordedProgram.
	 */
	public static Drawable getThumbnailForItem(RecordedProgram content) {
		// Keyed by the program's server id and program id.
		String udn = content.getServerId();
		String puid = content.getProgramId();
		return ImageCache.getInstance().getThumbnail(udn, puid);
	}

	public static Drawable getThumbnailForContent(FileRecord content) {
		String udn = content.getDeviceId();
		String puid = content.getFullPath();
		// The value named date is the file size, so a page is keyed by device, full path and size.
		long date = content.getSize();
		return ImageCache.getInstance().getPage(udn, puid, date);
	}

	/**
	 * Callers name both cache lookups with either name: a file record is looked up as a page, a
	 * recorded program as a Digital Thumbnail.
	 */
	public static Drawable getThumbnailForItem(FileRecord content) {
		return getThumbnailForContent(content);
	}

	public static Drawable getThumbnailForContent(RecordedProgram content) {
		return getThumbnailForItem(content);
	}

	/**
	 * Returns null for a null device. Otherwise it returns null unless the item's class is exactly
	 * TrackItem or PhotoItem, because getClass is compared rather than instanceof.
	 */
	public static Drawable fetchThumbnail(FileRecord content, RemoteDevice deviceInfo) {
		Drawable thumbnail = null;

		if(deviceInfo == null){
			return null;
		}

		try {
			String udn = content.getDeviceId();
			if (content.getClass() == TrackItem.class) {
				// Remembered before the download starts, so clearPending can stop this source even
				// if the fetch fails.
				rememberSource(udn, ((TrackItem) content).getThumbnail());
				AlbumArtLoader loader = new AlbumArtLoader();
				thumbnail = loader.download(((TrackItem) content).getThumbnail(),
						content.getFullPath(), udn, content.getSize());
				// When the URL gave nothing, this fetches the device's entry for the full path and
				// loads album art from it.
				if (thumbnail == null) {
					RemoteFile remoteFile = deviceInfo.getEntry(content.getFullPath());
					thumbnail = loader.loadAlbumArt(remoteFile, udn);
				}
			} else if (content.getClass() == PhotoItem.class) {
				rememberSource(udn, ((PhotoItem) content).getThumbnail());
				DlnaThumbnailLoader loader = new DlnaThumbnailLoader();
				thumbnail = loader.download(((PhotoItem) content).getThumbnail(),
						content.getFullPath(), udn, content.getSize());
				if (thumbnail == null) {
					RemoteFile remoteFile = deviceInfo.getEntry(content.getFullPath());
					thumbnail = loader.loadThumbnail(remoteFile, udn);
				}
			}
		} catch (TelepathyException2 e) {
			Logger.logException(e);
		} catch (FileNotFoundException e) {
			Logger.logException(e);
		} catch (IllegalStateException e) {
			Logger.logException(e);
		}

		return thumbnail;
	}


	/**
	 * Gets the thumbnail image for the specified RemoteFile.
	 */
	public static Drawable getDlnaThumbnail(RemoteFile file, String udn) {
		Drawable thumbnail = null;
		boolean isAudio = false;
		try {
			// Any res entry whose protocolInfo contains audio, such as http-get:*:audio/mpeg:*,
			// selects album art. If the metadata fetch or parse fails, isAudio stays false and the
			// photo loader is used.
			JSONObject jfs = file.fetchMetaData("DLNA.Browse.item.res:format=JSON");
			JSONArray jsonArray = jfs.getJSONArray("res");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				String protocolInfo = jsonObject.getString("protocolInfo");
				if (protocolInfo.indexOf("audio") >= 0) {
					isAudio = true;
					break;
				}
			}
		} catch (JSONException e) {
			Logger.logException(e);
		} catch (TelepathyException2 e) {
			Logger.logException(e);
		} catch (IllegalStateException e) {
			Logger.logException(e);
		}

		if (isAudio) {
			AlbumArtLoader loader = new AlbumArtLoader();
			thumbnail = loader.loadAlbumArt(file, udn);
		} else {
			DlnaThumbnailLoader loader = new DlnaThumbnailLoader();
			thumbnail = loader.loadThumbnail(file, udn);
		}
		return thumbnail;
	}

	public static void clearPending() {
		if (pending != null) {
			TelepathyUriProvider uriProvider = TelepathyUriProvider.getInstance();
			try {
				// pending is cleared even when stopping fails, so the same source is never stopped
				// twice.
				uriProvider.stopProxyForUri(pending.deviceUdn, Uri.parse(pending.url));
			} catch (TelepathyException2 e) {
				Logger.logException(e);
			}
			pending = null;
		}
	}

	private static void rememberSource(String udn, String url) {
		// A null or empty device or URL leaves the previously remembered source in place.
		if ((udn != null) && (!udn.isEmpty()) && (url != null) && (!url.isEmpty())) {
			if (pending == null) {
				pending = new PendingThumbnail();
			}
			pending.deviceUdn = udn;
			pending.url = url;
		}
	}

	/**
	 * Fetches a thumbnail for the Digital Thumbnail in the RecordedProgram.
	 */
	public static Drawable getDeviceThumbnail(RecordedProgram content) {
		Drawable thumbnail = null;
		String udn = content.getServerId();
		String puid = content.getProgramId();
		// ThumbnailCache.initialize must have run. An unknown udn gives a null device, and
		// getThumbnail then returns null without waiting.
		RemoteDevice remoteDevice = RemoteDeviceCache.getInstance().getDeviceObject(udn);
		thumbnail = ThumbnailCache.getInstance().getThumbnail(remoteDevice, puid);
		return thumbnail;
	}


	/**
	 * Works like fetchThumbnail, but resolves the device from RemoteDeviceCache and skips the
	 * fallback when the device is not cached.
	 */
	public static Drawable loadThumbnailFromDevice(FileRecord content) {
		Drawable thumbnail = null;
		try {
			String udn = content.getDeviceId();
			if (content.getClass() == TrackItem.class) {
				rememberSource(udn, ((TrackItem) content).getThumbnail());
				AlbumArtLoader loader = new AlbumArtLoader();

				thumbnail = loader.download(((TrackItem) content).getThumbnail(),
						content.getFullPath(), udn, content.getSize());
				if (thumbnail == null) {

					RemoteDevice remoteDevice = RemoteDeviceCache.getInstance().getDeviceObject(udn);
					if (remoteDevice != null) {
						RemoteFile remoteFile = remoteDevice.getEntry(content.getFullPath());
						thumbnail = loader.loadAlbumArt(remoteFile, udn);
					}
				}
			} else if (content.getClass() == PhotoItem.class) {
				DlnaThumbnailLoader loader = new DlnaThumbnailLoader();
				rememberSource(udn, ((PhotoItem) content).getThumbnail());
				thumbnail = loader.download(((PhotoItem) content).getThumbnail(),
						content.getFullPath(), udn, content.getSize());

				if (thumbnail == null) {
					RemoteDevice remoteDevice = RemoteDeviceCache.getInstance().getDeviceObject(udn);
					if (remoteDevice != null) {
						RemoteFile remoteFile = remoteDevice.getEntry(content.getFullPath());
						thumbnail = loader.loadThumbnail(remoteFile, udn);
					}
				}
			}
		} catch (TelepathyException2 e) {
			Logger.logException(e);
		} catch (FileNotFoundException e) {
			Logger.logException(e);
		} catch (IllegalStateException e) {
			Logger.logException(e);
		}
		return thumbnail;
	}

	/**
	 * Callers name both device fetches with either name, as with the cache lookups above.
	 */
	public static Drawable getDeviceThumbnail(FileRecord content) {
		return loadThumbnailFromDevice(content);
	}

	public static Drawable loadThumbnailFromDevice(RecordedProgram content) {
		// Overload resolution picks the RecordedProgram method, so these cross-name delegations
		// never recurse.
		return getDeviceThumbnail(content);
	}

	/**
	 * True while the photo viewer is not running its downloader (AlbumPhotoDownloader.setRunning);
	 * thumbnail loads wait for it.
	 */
	public static boolean isPhotoDownloaderIdle() {
		return !AlbumPhotoDownloader.getInstance().isRunning();
	}
}
