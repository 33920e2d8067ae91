/*
 * Builds a list of chapter marks for a recorded item on a remote device over HTTP. loadChapters
 * first asks loadThumbnailMap for a base time, then asks the device for the chapter data size,
 * downloads that many bytes and decodes fixed-size little-endian records until the stream runs
 * out. Each download waits for a per-device KeyedLock, polling up to 600 times at 100 ms, and
 * releases it in finally only if it was taken. Chapter positions are stored as indices: the record
 * time minus the base, divided by 360.
 */
package com.ralverio.nasneaccess.common;

import android.net.Uri;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class ChapterLoader
{
    /**
     * Returns a base time read from the thumbnail map header, or 0 when the lock wait times out,
     * the status is not 200, the length field is not positive or a request fails; loadChapters
     * treats 0 as no base.
     */
    private long loadThumbnailMap(RemoteDevice device, String contentId)
    {
        long time = 0;

        boolean locked = false;

        InputStream inputStream = null;
        DefaultHttpClient httpClient = null;

        try
        {
            Uri uri = NcbWebApiAccessor.buildUri(device,
                ":64210/recorded/thumbnailMapGet?id=" + contentId);

            boolean done = false;

            // Polls tryAcquire up to 600 times with a 100 ms sleep after each miss, about a minute
            // in all; done marks a timeout.
            for (int i = 600; ; i--)
            {
                if (i <= 0)
                {
                    done = true;

                    break;
                }

                if (!KeyedLock.getInstance().tryAcquire(device.getDeviceKey()))
                {
                    SystemClock.sleep(100);

                    continue;
                }

                break;
            }

            // The lock was never taken, so the finally block has nothing to release on this path.
            if (done)
            {
                return time;
            }

            locked = true;

            // Connection timeout of 3 s and read timeout of 20 s.
            httpClient = new DefaultHttpClient();

            HttpParams params = httpClient.getParams();

            int connectTimeout = 3000;

            HttpConnectionParams.setConnectionTimeout(params, connectTimeout);

            int readTimeout = 20000;

            HttpConnectionParams.setSoTimeout(params, readTimeout);

            HttpGet httpGet = new HttpGet(uri.toString());

            HttpResponse response = httpClient.execute(httpGet);

            StatusLine statusLine = response.getStatusLine();

            int statusCode = statusLine.getStatusCode();

            if (statusCode == HttpStatus.SC_OK)
            {
                HttpEntity entity = response.getEntity();

                inputStream = entity.getContent();

                // A 4-byte big-endian length; -1 when the stream ends early, which skips the rest
                // of the header.
                int dataLen = readBigEndianInt(inputStream);

                if (dataLen > 0)
                {
                    // Read so the stream steps past one byte before the 24-bit field.
                    int dataVersion = readByte(inputStream);

                    int imagesPerSecond = readInt24(inputStream);

                    // Example: a field of 90 gives (90 << 9) / 90 = 512, then 512 * 360 = 184320,
                    // which loadChapters subtracts from chapter timestamps.
                    time = ((long)imagesPerSecond << 9) / 90;
                    time *= 360;
                }
            }
        }
        catch (TelepathyException2 ex)
        {
            Logger.logException(ex);
        }
        catch (ClientProtocolException ex)
        {
            Logger.logException(ex);
        }
        catch (IOException ex)
        {
            Logger.logException(ex);
        }
        finally
        {
            if (httpClient != null)
            {
                httpClient.getConnectionManager().shutdown();
            }

            // Released only when the lock was obtained.
            if (locked)
            {
                KeyedLock.getInstance().release(device.getDeviceKey());
            }

            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (IOException ex)
                {
                }
            }
        }

        return time;
    }

    /**
     * Integer division, so times within the same 360-unit span share an index: 719 gives 1, 720
     * gives 2.
     */
    private int toChapterIndex(long time)
    {
        return (int)(time / 360);
    }

    /**
     * Accepts only types 1 through 10; records with other types, including the -1 from a short
     * read, are skipped.
     */
    private boolean isValidChapterType(int chapterType)
    {
        boolean isValid = false;

        if ((chapterType == 1) || (chapterType == 2) || (chapterType == 3) || (chapterType == 4) ||
            (chapterType == 5) || (chapterType == 6) || (chapterType == 7) || (chapterType == 8) ||
            (chapterType == 9) || (chapterType == 10))
        {
            isValid = true;
        }

        return isValid;
    }

    /**
     * Returns null when device or contentId is null, otherwise a list that stays empty on a lock
     * timeout, a non-200 reply or a logged error, and otherwise holds chapters in stream order.
     */
    public List<Chapter> loadChapters(RemoteDevice device, String contentId)
    {
        List<Chapter> chapters = null;

        if ((device != null) && (contentId != null))
        {
            chapters = new ArrayList<Chapter>();

            NcbWebApiAccessor ncbWebApiAccessor = new NcbWebApiAccessor(device);

            InputStream inputStream = null;
            DefaultHttpClient httpClient = null;
            boolean locked = false;

            try
            {
                // Fetched before the wait below; loadThumbnailMap has already released its own
                // hold on the device lock by the time it returns.
                long firstThumbnailTime = loadThumbnailMap(device, contentId);

                if (ncbWebApiAccessor.requestRecordedContentChpDataSize(contentId))
                {
                    JSONObject json = ncbWebApiAccessor.getResponseJson();

                    if (json != null)
                    {
                        // The byte count the download below requests, starting at offset 0.
                        int contentLength = json.getInt("size");

                        try
                        {
                            Uri uri = NcbWebApiAccessor.buildUri(device,
                                ":64220/recorded/recordedContentChpDataGet?id=" + contentId + "&offset=" +
                                "0&length=" + String.valueOf(contentLength));

                            boolean done = false;

                            for (int i = 600; ; i--)
                            {
                                if (i <= 0)
                                {
                                    done = true;

                                    break;
                                }

                                if (!KeyedLock.getInstance().tryAcquire(device.getDeviceKey()))
                                {
                                    SystemClock.sleep(100);

                                    continue;
                                }

                                break;
                            }

                            // A lock timeout returns the list still empty.
                            if (done)
                            {
                                return chapters;
                            }

                            locked = true;

                            httpClient = new DefaultHttpClient();

                            HttpParams params = httpClient.getParams();

                            int connectTimeout = 3000;

                            HttpConnectionParams.setConnectionTimeout(params, connectTimeout);

                            int readTimeout = 20000;

                            HttpConnectionParams.setSoTimeout(params, readTimeout);

                            HttpGet httpGet = new HttpGet(uri.toString());

                            HttpResponse response = httpClient.execute(httpGet);

                            StatusLine statusLine = response.getStatusLine();

                            int statusCode = statusLine.getStatusCode();

                            if (statusCode == HttpStatus.SC_OK)
                            {
                                HttpEntity entity = response.getEntity();

                                inputStream = entity.getContent();

                                done = false;

                                // Each record is 16 bytes: an 8-byte time, then a 4-byte type and
                                // a 4-byte length, all little-endian. A short read of the time
                                // yields -1 and ends the loop.
                                while (!done)
                                {
                                    long timestamp = readLong(inputStream);

                                    if (timestamp >= 0)
                                    {
                                        // Read even when the type is rejected, so the stream stays
                                        // aligned on record boundaries.
                                        int chapterType = readInt(inputStream);
                                        int chapterLength = readInt(inputStream);

                                        if (isValidChapterType(chapterType))
                                        {
                                            // With no base from the thumbnail map, the first valid
                                            // record becomes the base and so lands at index 0.
                                            if (firstThumbnailTime == 0)
                                            {
                                                firstThumbnailTime = timestamp;
                                            }

                                            if (timestamp < firstThumbnailTime)
                                            {
                                                // XXX: timestamps can wrap

                                                timestamp += 0x7FFFFFFFFL;
                                            }

                                            // Example: base 184320 and timestamp 190000 give
                                            // (190000 - 184320) / 360 = 15.
                                            Chapter foundChapter =
                                                new Chapter(toChapterIndex(timestamp - firstThumbnailTime),
                                                    chapterType, chapterLength);

                                            chapters.add(foundChapter);
                                        }
                                    }
                                    else
                                    {
                                        done = true;
                                    }
                                }
                            }
                        }
                        catch (TelepathyException2 ex)
                        {
                            Logger.logException(ex);
                        }
                        catch (ClientProtocolException ex)
                        {
                            Logger.logException(ex);
                        }
                        catch (IOException ex)
                        {
                            Logger.logException(ex);
                        }
                        finally
                        {
                            if (httpClient != null)
                            {
                                httpClient.getConnectionManager().shutdown();
                            }

                            if (locked)
                            {
                                KeyedLock.getInstance().release(device.getDeviceKey());
                            }

                            if (inputStream != null)
                            {
                                try
                                {
                                    inputStream.close();
                                }
                                catch (IOException ex)
                                {
                                }
                            }
                        }
                    }
                }
            }
            catch (ErrorCodeException ex)
            {
                Logger.logException(ex);
            }
            catch (JSONException ex)
            {
                Logger.logException(ex);
            }
        }

        return chapters;
    }

    /**
     * Big-endian 24-bit value. Bytes missing at the end of the stream stay 0.
     */
    private int readInt24(InputStream inputStream)
        throws IOException
    {
        int value = 0;

        byte[] buffer = new byte[3];

        readFully(inputStream, buffer);

        value = (buffer[0] & 0xFF);
        value <<= 8;
        value |= (buffer[1] & 0xFF);
        value <<= 8;
        value |= (buffer[2] & 0xFF);

        return value;
    }

    /**
     * Returns -1 when the stream ends before 4 bytes.
     */
    private int readBigEndianInt(InputStream inputStream)
        throws IOException
    {
        int value = -1;

        byte[] buffer = new byte[4];

        // Only a full 4-byte read is assembled, most significant byte first.
        if (readFully(inputStream, buffer) == buffer.length)
        {
            value = (buffer[0] & 0xFF);
            value <<= 8;
            value |= (buffer[1] & 0xFF);
            value <<= 8;
            value |= (buffer[2] & 0xFF);
            value <<= 8;
            value |= (buffer[3] & 0xFF);
        }

        return value;
    }

    private int readByte(InputStream inputStream)
        throws IOException
    {
        int value = -1;

        byte[] buffer = new byte[1];

        // At end of stream the buffer keeps its initial zero, so the result is 0.
        inputStream.read(buffer);

        value = (buffer[0] & 0xFF);

        return value;
    }

    /**
     * Loops because read may return fewer bytes than asked; returns the number actually read,
     * which is below buffer.length only when the stream ended.
     */
    private int readFully(InputStream inputStream, byte[] buffer)
        throws IOException
    {
        int total = 0;

        while (total < buffer.length)
        {
            int count = inputStream.read(buffer, total, buffer.length - total);

            if (count < 0)
            {
                break;
            }

            total += count;
        }

        return total;
    }

    // Little-endian
    private int readInt(InputStream inputStream)
        throws IOException
    {
        int value = -1;

        byte[] buffer = new byte[4];

        // Example: bytes 0x01 0x00 0x00 0x00 give 1.
        if (readFully(inputStream, buffer) == buffer.length)
        {
            value = (buffer[0] & 0xFF);
            value |= ((buffer[1] & 0xFF) << 8);
            value |= ((buffer[2] & 0xFF) << 16);
            value |= ((buffer[3] & 0xFF) << 24);
        }

        return value;
    }

    private long readLong(InputStream inputStream)
        throws IOException
    {
        long value = -1;

        byte[] buffer = new byte[8];

        // Assembled least significant byte first; each byte is widened to long before shifting so
        // shifts of 32 and more keep their bits. A full read whose last byte has its top bit set
        // also gives a negative value, which loadChapters treats as the end.
        if (readFully(inputStream, buffer) == buffer.length)
        {
            value = (buffer[0] & 0xFF);
            value |= ((long)(buffer[1] & 0xFF) << 8);
            value |= ((long)(buffer[2] & 0xFF) << 16);
            value |= ((long)(buffer[3] & 0xFF) << 24);
            value |= ((long)(buffer[4] & 0xFF) << 32);
            value |= ((long)(buffer[5] & 0xFF) << 40);
            value |= ((long)(buffer[6] & 0xFF) << 48);
            value |= ((long)(buffer[7] & 0xFF) << 56);
        }

        return value;
    }

    /**
     * One chapter mark; its timestamp field holds the index from toChapterIndex, not the raw
     * stream time.
     */
    public class Chapter
    {
        private int timestamp = 0;
        private int chapterType = 0;
        private int chapterLength = 0;

        public Chapter(int time, int type, int thisLength)
        {
            timestamp = time;
            chapterType = type;
            chapterLength = thisLength;
        }

        /**
         * Returns the stored index widened to long.
         */
        public long getTime()
        {
            return (long)timestamp;
        }
    }
}
