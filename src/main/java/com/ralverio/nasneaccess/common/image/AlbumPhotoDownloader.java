/*
 * A single shared instance downloads a photo's image from a remote device into a local file and
 * decodes it into a Drawable, rotated according to EXIF. downloadThumbnail holds `lock` for the
 * whole job. It resets state, then polls the repository for up to 30 s until a thumbnail URI
 * appears, and switches that URI to the small size. It then makes up to three attempts, each first
 * tearing down any proxy port left by the previous attempt. On file-not-found it retries once with
 * the conversion parameter stripped. Proxy teardown and the file transfer both run under
 * ThumbnailLock; callers read the result with getDrawable after onComplete.
 */
package com.ralverio.nasneaccess.common.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemClock;

import com.ralverio.nasneaccess.common.ExifReader;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.content.FileRecord;
import com.ralverio.nasneaccess.content.MediaRepository;
import com.ralverio.nasneaccess.content.PhotoItem;
import com.draratro.dali.telepathyandroidclientlibrary.TelepathyUriProvider;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class AlbumPhotoDownloader {

    /**
     * Created lazily by getInstance on first use.
     */
    static private AlbumPhotoDownloader instance = null;

    /**
     * onError is sent only after the last attempt fails, with -1 for a TelepathyException2, -2 for
     * file-not-found or other I/O errors, and -3 for an illegal state or a malformed URL.
     */
    public interface Callback {
        public void onComplete();

        public void onError(int code);
    }

    private boolean running = false;
    /**
     * Set by cancel and cleared only by resetState at the start of each downloadThumbnail. It is
     * checked while polling, at the start of each attempt, and inside tryDownload.
     */
    private boolean cancelled = false;
    /**
     * Becomes true once downloadToFile has rewritten a URI through the proxy. resetState does not
     * clear it, so reset calls unmapPort first.
     */
    private boolean portMapped = false;
    private String  deviceId = null;
    /**
     * hostAddress and externalUri form the pair given to the proxy when mapping and again when
     * unmapping.
     */
    private String  hostAddress = null;
    private Uri     externalUri = null;
    private Drawable drawable = null;
    /**
     * The local destination file, which is written by downloadToFile and then decoded by
     * loadDrawable.
     */
    private String filePath = null;

    // Guards downloading and resetting.
    private Object lock = new Object();

    private AlbumPhotoDownloader() {
        resetState();
    }

    public static AlbumPhotoDownloader getInstance() {
        if (instance == null) {
            instance = new AlbumPhotoDownloader();
        }
        return instance;
    }

    /**
     * Clears the per-download fields but leaves portMapped and running untouched.
     */
    private void resetState() {
        cancelled = false;
        deviceId = null;
        hostAddress = null;
        externalUri = null;
        drawable = null;
        filePath = null;
    }

    /**
     * Acts only when a mapping is recorded and both host and URI are known. If the wait for
     * ThumbnailLock is interrupted, it returns with portMapped still true. If stopProxyForUri
     * throws, the flag also stays true, so a later call tries again, and the lock is still
     * released because the catch does not rethrow.
     */
    private void unmapPort() {
        // Unmap the port, if any.
        if (portMapped) {
            if ((hostAddress != null) && (externalUri != null)) {
                // port unmap
                Logger.logWarning("NcbAlbumPhotoDownloader", "port unmap %s : %s", hostAddress, externalUri);
                try {
                    ThumbnailLock.getInstance().acquire();
                } catch (InterruptedException e) {
                    return;
                }
                try {
                    TelepathyUriProvider.getInstance().stopProxyForUri(hostAddress, externalUri);
                    portMapped = false;
                } catch (TelepathyException2 e) {
                    Logger.logException(e);
                }
                ThumbnailLock.getInstance().release();
            }
        }
    }

    /**
     * Serialises the transfer with port unmapping through ThumbnailLock. If the wait is
     * interrupted, it returns without downloading and without throwing. The cancel check comes
     * after the lock is acquired, so a cancel issued while waiting is still honoured.
     */
    private void tryDownload(String url) throws TelepathyException2, FileNotFoundException, IllegalStateException, MalformedURLException, IOException {
        try {
            ThumbnailLock.getInstance().acquire();
        } catch (InterruptedException e) {
            return;
        }
        if (!cancelled) {
            try {
                downloadToFile(url);
            } catch (TelepathyException2 exception) {
                throw exception;
            } catch (FileNotFoundException exception) {
                throw exception;
            } catch (IllegalStateException exception) {
                throw exception;
            } catch (MalformedURLException e) {
                throw e;
            } catch (IOException e) {
                throw e;
            } finally {
                // Releases the lock on success and on every rethrown exception. The else branch
                // covers the cancelled path.
                ThumbnailLock.getInstance().release();
            }
        } else {
            ThumbnailLock.getInstance().release();
        }
    }

    /**
     * Only the 90, 180 and 270 orientations build a rotation matrix (270 as -90). Every other
     * value, including the flips, is decoded as stored. For example, a 4000x3000 image tagged
     * ROTATE_90 becomes a 3000x4000 bitmap.
     */
    private void loadDrawable() {
        ExifReader reader = new ExifReader(filePath);
        int orientation = reader.getOrientation();
        Matrix  matrix = null;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            matrix = new Matrix();
            matrix.postRotate(180f);
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            matrix = new Matrix();
            matrix.postRotate(90f);
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            matrix = new Matrix();
            matrix.postRotate(-90f);
        }
        if (matrix != null) {
            Bitmap original = BitmapFactory.decodeFile(filePath);
            Bitmap bitmap = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
            drawable = new BitmapDrawable(bitmap);
        } else {
            drawable = Drawable.createFromPath(filePath);
        }
    }

    /**
     * externalUri is recorded before rewriting so that unmapPort can later stop exactly this
     * proxy. portMapped is set only after rewriteUriToProxy returns.
     */
    private void downloadToFile(String url) throws TelepathyException2, IOException {
        // Parse the given string to connect.
        externalUri = Uri.parse(url);

        // Convert to the proxy url.
        Uri uri = TelepathyUriProvider.getInstance().rewriteUriToProxy(hostAddress, externalUri);
        Logger.logWarning("NcbAlbumPhotoDownloader", "port map %s : %s", hostAddress, externalUri);
        portMapped = true;


        URL localUrl = new URL(uri.toString());

        // The connection is opened and connected outside the try, so failures here reach the
        // caller directly, with 30 s limits on both connect and read.
        URLConnection conn = localUrl.openConnection();
        conn.setReadTimeout(30000);
        conn.setConnectTimeout(30000);
        conn.connect();



        InputStream inputStream = null;
        FileOutputStream outputStream = null;

        try {
            // Enable to read data from URL.
            inputStream = conn.getInputStream();

            // Prepare to store them in the target file.
            outputStream = new FileOutputStream(new File(filePath));
            byte[] buffer = new byte[4096];

            int numberOfSize = 0;

            // Copies in 4096-byte chunks until read returns -1 at end of stream.
            while ((numberOfSize = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, numberOfSize);
            }
        } catch (EOFException exception) {
            // An EOFException is rethrown wrapped in a plain IOException.
            throw new IOException(exception);
        } catch (IOException exception) {
            throw exception;
        } finally {
            // Each stream is closed separately, so a failure closing the input does not skip
            // closing the output; close errors are only logged.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Logger.logException(e);
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Logger.logException(e);
                }
            }
        }
    }

    /**
     * Holding `lock` for the entire call means a concurrent reset or a second download waits until
     * this one returns. Calling cancel from another thread does not take the lock.
     */
    public void downloadThumbnail(long photoItemId, FileRecord album, String filePath, Callback callback) {
        Logger.logObject(album);
        synchronized (lock) {
            resetState(); // Ensure all internal properties are reset before use.
            deviceId = album.getFileName();
            hostAddress = album.getDeviceId();
            this.filePath = filePath;

            // album must actually be a PhotoItem; the cast is unchecked.
            PhotoItem photo = (PhotoItem)album;
            String photoUri = null;

            // Allows about 30 polls, one second apart, for a non-empty thumbnail URI. After each
            // sleep the photo is re-read from the repository by id.
            final long deadline = System.currentTimeMillis() + 1000 * 30;

            // Wait for thumbnail Uri to become valid
            while (deadline >= System.currentTimeMillis()) {
                if (cancelled) {
                    return;
                }
                String thumbnail = photo.getThumbnail();
                if (thumbnail!=null && !thumbnail.isEmpty()) {
                    // Only the "cnv=JPEG_TN" substring is swapped for the small size. A URI
                    // without it is used unchanged.
                    photoUri = thumbnail.replace("cnv=JPEG_TN", "cnv=JPEG_SM");
                    break;
                }
                SystemClock.sleep(1000);
                photo = (PhotoItem)MediaRepository.getInstance().findById((int)photoItemId);
                Logger.logWarning("NcbAlbumPhotoDownloader", "waiting thumbnail uri : %d", photoItemId);
            }

            boolean downloaded = false;
            if (photoUri != null) {
                // The count is decremented before the try, so the `attemptCount == 0` checks in
                // the handlers mark the final attempt. For example, on the third try the count
                // goes from 1 to 0, and a failure then reports onError.
                int attemptCount = 3;

                while (attemptCount > 0) {
                    // Unmap the port, if any because the retry.
                    unmapPort();
                    attemptCount--;

                    if (cancelled) {
                        return;
                    }

                    // This is assigned only in the FileNotFoundException handler. Every other
                    // handler continues the loop, so reaching the fallback download means it is
                    // set.
                    String fallbackUri;
                    try {
                        tryDownload(photoUri);

                        // The download has completed, so create a drawable for it.
                        loadDrawable();
                        downloaded = true;
                        break;
                    } catch (TelepathyException2 exception) {
                        Logger.logException(exception);
                        if ((attemptCount == 0) && (callback != null)) {
                            callback.onError(-1);
                        }
                        continue;
                    } catch (IllegalStateException exception) {
                        Logger.logException(exception);
                        if ((attemptCount == 0) && (callback != null)) {
                            callback.onError(-3);
                        }
                        continue;
                    } catch (FileNotFoundException exception) {
                        Logger.logException(exception);
                        int index = photoUri.indexOf("cnv=JPEG_SM");
                        if (index >= 0) {
                            // 第１階層サムネねえ
                            unmapPort();
                            fallbackUri = photoUri.substring(0, index - 1);
                        } else {
                            if ((attemptCount == 0) && (callback != null)) {
                                callback.onError(-2);
                            }
                            continue;
                        }
                    } catch (MalformedURLException exception) {
                        Logger.logException(exception);
                        if ((attemptCount == 0) && (callback != null)) {
                            callback.onError(-3);
                        }
                        continue;
                    } catch (IOException exception) {
                        Logger.logException(exception);
                        if ((attemptCount == 0) && (callback != null)) {
                            callback.onError(-2);
                        }
                        continue;
                    }

                    try {
                        // The fallback shares the same attempt. If it fails, the next attempt
                        // starts again from the small-size URI.
                        tryDownload(fallbackUri);

                        // The download has completed, so create a drawable for it.
                        loadDrawable();
                        downloaded = true;
                        break;
                    } catch (TelepathyException2 exception) {
                        Logger.logException(exception);
                        if ((attemptCount == 0) && (callback != null)) {
                            callback.onError(-1);
                        }
                        continue;
                    } catch (IllegalStateException exception) {
                        Logger.logException(exception);
                        if ((attemptCount == 0) && (callback != null)) {
                            callback.onError(-3);
                        }
                        continue;
                    } catch (FileNotFoundException exception) {
                        Logger.logException(exception);
                        if ((attemptCount == 0) && (callback != null)) {
                            callback.onError(-2);
                        }
                        continue;
                    } catch (MalformedURLException exception) {
                        Logger.logException(exception);
                        if ((attemptCount == 0) && (callback != null)) {
                            callback.onError(-3);
                        }
                        continue;
                    } catch (IOException exception) {
                        Logger.logException(exception);
                        if ((attemptCount == 0) && (callback != null)) {
                            callback.onError(-2);
                        }
                        continue;
                    }
                }
            }

            // Call the completion callback.
            if (!cancelled && (photoUri == null || downloaded)) {
                if (callback != null) {
                    callback.onComplete();
                }
            }
        }
    }

    public void setRunning(boolean value) {
        Logger.logWarning("NcbAlbumPhotoDownloader", "setupRunning status = ", String.valueOf(value));
        // Downloads never read it; ThumbnailLoader.isPhotoDownloaderIdle does.
        running = value;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Does not take `lock`, so it can stop a download in progress at its next check.
     */
    public void cancel() {
        cancelled = true;
    }

    /**
     * Null until loadDrawable has run, and cleared by the next downloadThumbnail or by reset.
     */
    public Drawable getDrawable() {
        return drawable;
    }

    /**
     * Waits for any running download. Unmapping comes before resetState because unmapPort needs
     * hostAddress and externalUri.
     */
    public void reset() {
        synchronized (lock) {
            unmapPort();
            resetState();
        }
    }
}
