/*
 * Downloads a recorded program's thumbnail from a device into one fixed file in the app cache
 * directory, converts that file's YUV bytes to an RGB bitmap through native code, and stores the
 * result in ImageCache. initialize must run once with a Context before getInstance returns
 * anything but null. getThumbnail drives the whole path: it takes the per-device KeyedLock and
 * then this instance's monitor, downloads, reads the file back and releases the lock. The monitor
 * is needed because every call shares the same file.
 */
package com.ralverio.nasneaccess.common.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;

import com.ralverio.nasneaccess.common.KeyedLock;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.NcbNativeInterface;
import com.ralverio.nasneaccess.common.NcbWebApiAccessor;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ThumbnailCache {
	private static ThumbnailCache instance = null;
	private String cachePath = null;

	private ThumbnailCache(Context context) {
		File cacheDirectory = context.getCacheDir();
		cachePath = cacheDirectory.getAbsolutePath();
		// Every download overwrites this one file, so each read must follow its own download under
		// the same monitor.
		cachePath = cachePath + (Character.toString('/')) + "digitalThumbImage.dat";
	}

	public static ThumbnailCache getInstance() {
		return instance;
	}

	public static void initialize(Context context) {
		if (instance == null) {
			instance = new ThumbnailCache(context);
		}
	}

	/**
	 * Returns true only when the whole response body was copied. FileOutputStream truncates the
	 * file on open, so a failed download can leave it empty or partial. Errors are logged and
	 * yield false.
	 */
	private boolean downloadThumbnail(RemoteDevice deviceObject, String puid, String entryId) {
		boolean result = false;
		InputStream inputStream = null;
		FileOutputStream fileOutputStream = null;

		try {
			Uri thumbnailUri = NcbWebApiAccessor.buildUri(deviceObject, ":64210/recorded/recordedContentThumbnailGet?id="
					+ puid + "&thumbnailEntryId=" + entryId);
			URL url = new URL(thumbnailUri.toString());
			URLConnection urlConnection = url.openConnection();

			// Both timeouts are 30 seconds, which bounds a stalled connect or read.
			urlConnection.setReadTimeout(30000);
			urlConnection.setConnectTimeout(30000);

			urlConnection.connect();

			inputStream = urlConnection.getInputStream();
			fileOutputStream = new FileOutputStream(new File(cachePath));

			byte[] buffer = new byte[8192];
			while (true) {
				int readBytes = inputStream.read(buffer);
				if (readBytes <= 0) {
					break;
				}
				fileOutputStream.write(buffer, 0, readBytes);
			}
			result = true;
		} catch (TelepathyException2 e) {
			Logger.logException(e);
		} catch (EOFException e) {
			Logger.logException(e);
		} catch (IOException e) {
			Logger.logException(e);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ignore) {
					Logger.logException(ignore);
				}
			}
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException ignore) {
					Logger.logException(ignore);
				}
			}
		}

		return result;
	}

	/**
	 * Reads at most 172800 bytes (240*120*3*2) into yuvBuffer and stops early at end of file. An
	 * empty or missing file yields null, and anything past that length is ignored.
	 */
	private Drawable readCachedThumbnail() {
		Drawable result = null;
		Logger.logObject(cachePath);
		FileInputStream fileInputStream = null;
		int readBytes = 0;
		byte[] buffer = new byte[8192];
		byte[] yuvBuffer = new byte[240 * 120 * 3 * 2];
		int[] rgbBuffer = new int[240 * 120 * 3];
		int offset = 0;

		try {
			fileInputStream = new FileInputStream(new File(cachePath));
			while (true) {
				int remaining = yuvBuffer.length - offset;
				if (remaining <= 0) {
					break;
				}
				readBytes = fileInputStream.read(buffer, 0, Math.min(buffer.length, remaining));
				if (readBytes <= 0) {
					break;
				}

				System.arraycopy(buffer, 0, yuvBuffer, offset, readBytes);
				offset += readBytes;
			}

			if (offset > 0) {
				NcbNativeInterface.convertYUV2RGB(yuvBuffer, rgbBuffer, 0);
				// Height comes from the bytes read. A full 172800-byte file gives 172800/2/240 =
				// 360, which is used as both stride and width with 240 rows, filling all 86400
				// ints of rgbBuffer.
				int height = offset / 2 / 240;
				result = new BitmapDrawable(Bitmap.createBitmap(rgbBuffer, 0, height, height, 240, Bitmap.Config.ARGB_8888));
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException ignore) {
				}
			}
		}

		return result;
	}

	public Drawable getThumbnail(RemoteDevice deviceObject, String puid) {
		Drawable result = null;
		boolean exclusionAcquired = false;
		int retryCount = 3;
		if ((deviceObject != null) && (puid != null)) {
			Logger.logObject(cachePath);

			String udn = deviceObject.getDeviceKey();

			// Runs up to 3 rounds of up to 600 lock attempts, 100 ms apart, which is about 60
			// seconds per round. Once the lock is taken no further round runs, even if both
			// downloads failed, so the result can still be null. A null device or puid returns
			// null at once.
			while (retryCount > 0) {
				int waitCount = 600;
				while (waitCount > 0) {
					if (KeyedLock.getInstance().tryAcquire(deviceObject.getDeviceKey())) {
						try {
							synchronized (this) {
								// Entry id 1 is tried first, and 0 only if that download fails.
								// The bitmap is cached under the device key and puid only when
								// decoding produced one.
								boolean downloadSucceeded = downloadThumbnail(deviceObject, puid, "1");
								if (!downloadSucceeded) {
									downloadSucceeded = downloadThumbnail(deviceObject, puid, "0");
								}

								if (downloadSucceeded) {
									result = readCachedThumbnail();
									if (result != null) {
										ImageCache.getInstance().putThumbnail(udn, puid, result);
									}
								}
							}
						} finally {
							// Released only after the cache file has been read, on every path.
							KeyedLock.getInstance().release(deviceObject.getDeviceKey());
						}
						exclusionAcquired = true;
						break;
					}

					waitCount--;
					SystemClock.sleep(100);
				}

				if (exclusionAcquired == true) {
					break;
				}
				retryCount--;
			}
		}

		return result;
	}
}
