/*
 * Loads channel logos from a device's web API on a background thread for broadcasting types 2, 3
 * and 4. Each response is parsed through the native interface into entries keyed by type, service
 * id and channel number. start launches the thread that executes run, findLogo answers lookups
 * once loading is finished, and stop sets a flag checked during reads and between retries.
 * Requests to a device are serialised through KeyedLock on the device key.
 */
package com.ralverio.nasneaccess.common.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;

import com.ralverio.nasneaccess.common.KeyedLock;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.NcbNativeInterface;
import com.ralverio.nasneaccess.common.NcbWebApiAccessor;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ChannelLogoLoader implements Runnable {
    public interface Callback {
        public void onFailure();
        public void onComplete();
    }

    private boolean  stopRequested = false;
    /**
     * Set by start before the thread launches, so a second start fails until run finishes.
     */
    private volatile boolean  running = false;
    /**
     * findLogo returns null until this is true. It is set even when some broadcasting types failed
     * to load.
     */
    private boolean  loaded = false;
    private Callback callback = null;
    private RemoteDevice device = null;

    /**
     * Overwritten by each successfully parsed response, so after run it holds the timestamp of the
     * last type parsed.
     */
    private long lastUpdated = 0;

    public ChannelLogoLoader() {
    }

    private class LogoEntry {
        public int    broadcastingType;
        public long   channelNumber;
        public int    serviceId;
        public Bitmap image;
    }

    private List<LogoEntry> logos = new ArrayList<>();

    /**
     * The command path is resolved against the device by NcbWebApiAccessor.buildUri. The method
     * returns null on any exception, on a non-200 status, when the device lock is never obtained,
     * or when stop arrives mid-read.
     */
    private byte[] fetchLogoData(String queryString) {
        byte[] data = null;
        ByteArrayOutputStream resultStream = null;
        InputStream inputStream = null;

        final String command = ":64210/chEpg/channelLogoDataGet";
        String queryString2 = command + "?" + queryString;

        DefaultHttpClient httpClient = null;
        boolean  useLocal = false;

        try {
            // Prepare request.
            Uri uri = NcbWebApiAccessor.buildUri(device, queryString2);

            // Get from the device.

            int retryCount = 600;
            // Tries the per-device lock up to 600 times, 100 ms apart, which is about 60 s.
            // useLocal also records that the lock is held.
            while (retryCount > 0 && !useLocal) {
                if (KeyedLock.getInstance().tryAcquire(device.getDeviceKey())) {
                    useLocal = true;
                } else {
                    retryCount--;
                    SystemClock.sleep(100);
                }
            }

            if (useLocal) {
                // create http client
                httpClient = new DefaultHttpClient();
                HttpParams httpParams = httpClient.getParams();
                // Connections time out after 3 s and socket reads after 20 s.
                HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
                HttpConnectionParams.setSoTimeout(httpParams, 20000);
                HttpGet httpGet = new HttpGet(uri.toString());

                HttpResponse response = httpClient.execute(httpGet);
                HttpEntity entity = null;
                int statuscode = response.getStatusLine().getStatusCode();
                boolean responseSuccess = (HttpStatus.SC_OK == statuscode);
                if (responseSuccess) {
                    resultStream = new ByteArrayOutputStream();
                    entity = response.getEntity();
                    inputStream = entity.getContent();
                    // Read from the device and write it to local entity stream until it is finished reading from the device.
                    byte [] readBuf = new byte[1024];
                    int readSize = 0;
                    // Reads in 1 KB chunks. A stop request ends the loop, and the partial data is
                    // discarded instead of returned.
                    while ((readSize = inputStream.read(readBuf)) > 0 && !stopRequested) {
                        resultStream.write(readBuf, 0, readSize);
                    }
                    if (!stopRequested) {
                        data = resultStream.toByteArray();
                    }
                }
            }
        } catch (TelepathyException2 e) {
            Logger.logException(e);
        } catch (ClientProtocolException e) {
            Logger.logException(e);
        } catch (IOException e) {
            Logger.logException(e);
        } finally {
            // Shutdown HTTP client
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }

            // Released only when the lock was obtained.
            if (useLocal) {
                KeyedLock.getInstance().release(device.getDeviceKey());
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
            if (resultStream != null) {
                try {
                    resultStream.close();
                } catch (IOException e) {
                }
            }
        }

        return data;
    }

    /**
     * Makes up to three fetches, and each null result uses up one retry. Any non-null data makes
     * the method return true, even if native parsing yields a zero handle and adds no entries. A
     * stop request ends the loop and returns false.
     */
    private boolean loadLogos(int broadcastingType, String queryString) {
        boolean result = false;

        int retryCount = 3;
        while ((retryCount > 0) && (!stopRequested)) {
            // Get the logo binary data
            byte[] data = fetchLogoData(queryString);
            if (data == null) {
                retryCount--;
                continue;
            }

            // A zero handle means the data could not be parsed. A non-zero handle must be freed
            // with deleteLogoData after reading.
            long nativeHandle = NcbNativeInterface.createLogoData(data, data.length);
            if (nativeHandle != 0) {
                // Set the data acquisition date and time.
                lastUpdated = (new GregorianCalendar(
                        NcbNativeInterface.getLogoDataYear(nativeHandle),
                        NcbNativeInterface.getLogoDataMonth(nativeHandle),
                        NcbNativeInterface.getLogoDataDay(nativeHandle),
                        NcbNativeInterface.getLogoDataHour(nativeHandle),
                        NcbNativeInterface.getLogoDataMinute(nativeHandle),
                        NcbNativeInterface.getLogoDataSecond(nativeHandle)
                )).getTimeInMillis();

                // Get the number of channels.
                int count = NcbNativeInterface.getLogoDataCount(nativeHandle);
                for (int index = 0; index < count; index++) {
                    LogoEntry entry = new LogoEntry();

                    // Set the broadcasting type of the downloaded logo data.
                    entry.broadcastingType = broadcastingType;

                    // Get the channel number.
                    entry.channelNumber = NcbNativeInterface.getLogoDataChNumber(nativeHandle, index);

                    // Get the service ID.
                    entry.serviceId = NcbNativeInterface.getLogoDataServiceId(nativeHandle, index);

                    // Get the channel logo image.
                    int imageSize = NcbNativeInterface.getLogoDataImageSize(nativeHandle, index);
                    // The buffer is sized from the native image length and filled natively. If the
                    // bytes cannot be decoded, BitmapFactory returns null, so an entry's image may
                    // be null.
                    byte[] image = new byte[imageSize];
                    NcbNativeInterface.getLogoDataImage(nativeHandle, index, image);

                    entry.image = BitmapFactory.decodeByteArray(image, 0, imageSize);

                    logos.add(entry);
                }

                // Release the handle.
                NcbNativeInterface.deleteLogoData(nativeHandle);
            }

            result = true;
            break;
        }

        return result;
    }

    /**
     * A linear scan that returns the first entry matching all three keys, or null when nothing is
     * loaded or nothing matches.
     */
    public Bitmap findLogo(int broadcastingType, int serviceId, long channelNumber) {
        Bitmap result = null;
        if (loaded) {
            for (LogoEntry entry : logos) {
                if ((entry.broadcastingType == broadcastingType) &&
                    (entry.serviceId        == serviceId) &&
                    (entry.channelNumber    == channelNumber)) {
                    result = entry.image;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Synchronised so that two start calls cannot both pass the running check. A busy loader or a
     * null device is reported through onFailure without starting a thread.
     */
    public synchronized void start(RemoteDevice device, Callback callback) {
        if ((running) || (device == null)) {
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }

        this.callback = callback;
        this.device = device;
        stopRequested = false;
        loaded = false;
        running = true;

        Thread thread = new Thread(this);
        thread.start();
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Does not interrupt the thread. run still finishes, marks the data as loaded and calls
     * onComplete.
     */
    public void stop() {
        stopRequested = true;
    }

    /**
     * The three types load one after another. A failure for one type sends onFailure but does not
     * stop the others, so a callback can receive onFailure followed by onComplete.
     */
    @Override
    public void run() {
        running = true;

        // Release all the previous entries.
        logos.clear();

        if (!loadLogos(2, "broadcastingType=2") && callback != null) {
            callback.onFailure();
        }
        if (!loadLogos(3, "broadcastingType=3") && callback != null) {
            callback.onFailure();
        }
        if (!loadLogos(4, "broadcastingType=4") && callback != null) {
            callback.onFailure();
        }

        running = false;
        loaded = true;

        // Issue a status notification when the process is complete.
        if (callback != null) {
            callback.onComplete();
        }
    }
}
