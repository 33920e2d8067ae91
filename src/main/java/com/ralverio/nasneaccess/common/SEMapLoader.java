package com.ralverio.nasneaccess.common;

import android.net.Uri;
import android.os.SystemClock;

import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Loads the SE map of a recording from the recorder and queries it
 * through the native accessor.
 * <p>
 * Not thread safe.
 */
public class SEMapLoader {
	
	private RemoteDevice recorder = null;
	private String recordingId = null;
	private long accessorHandle = 0;
	
	/**
	 * Public constructor. Creates SE map loader.
	 * 
	 *@param		recorder		remote recorder
	 *@param		id				recording ID to use
	 */
	public SEMapLoader(final RemoteDevice recorder, final String id) {
		this.recorder = recorder;
		recordingId = id;
	}
	
	/**
	 * Returns null when the lock is not obtained, on a non-200 status or on any error; the caller
	 * treats null as nothing to load.
	 */
	private InputStream fetchMapData(final DefaultHttpClient client) {
		InputStream inputStream = null;
		boolean locked = false;
				
		try {
			Uri getUri = NcbWebApiAccessor.buildUri(
					recorder, ":64210/recorded/SEMapDataGet?id=" + recordingId + "&mobileFlag=1");
			
			// Up to 600 tries spaced 100 ms apart gives roughly 60 seconds of waiting for the
			// per-device lock.
			int retry = 600;
			while (retry > 0) {
				if (KeyedLock.getInstance().tryAcquire(recorder.getDeviceKey())) {
					locked = true;
					HttpParams httpParameters = client.getParams();
					HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
					HttpConnectionParams.setSoTimeout(httpParameters, 20000);
					HttpGet conn = new HttpGet(getUri.toString());
					HttpResponse response = client.execute(conn);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						inputStream = response.getEntity().getContent();
					}
					break;
				}
				retry--;
				SystemClock.sleep(100);
			}
		} catch (TelepathyException2 e) {
			Logger.logException(e);
		} catch (ClientProtocolException e) {
			Logger.logException(e);
		} catch (IOException e) {
			Logger.logException(e);
		} finally {
			// release runs only when the lock was obtained, even if the request threw.
			if (locked) {
				KeyedLock.getInstance().release(recorder.getDeviceKey());
			}
		}
		return inputStream;
	}
	
	/**
	 * Gets time position.
	 *
	 *@param		bytePosition	byte position
	 *@return		time position
	 *@see			SEMapLoader#getTimePosition
	 */
	public int getTimePosition(long bytePosition) {
		int tp = -1;
		if (accessorHandle != 0) {
			tp = NcbNativeInterface.getTimePosition( accessorHandle, bytePosition );
		}
		return tp;
	}
	
	/**
	 * Gets byte position.
	 *
	 *@param		timePosition	time position
	 *@return		byte position
	 *@see			SEMapLoader#getBytePosition
	 */
	public long getBytePosition(final int timePosition) {
		long bp = -1;
		if (accessorHandle != 0) {
			bp = NcbNativeInterface.getBytePosition( accessorHandle, timePosition );
		}
		return bp;
	}
	
	/**
	 * Creates map accessor.
	 */
	public void createAccessor() {
		// Calling this more than once keeps the first handle.
		if (accessorHandle == 0) {
			accessorHandle = NcbNativeInterface.createSEMapAccessor();
		}
	}
	
	/**
	 * Destroys map accessor.
	 */
	public void destroyAccessor() {
		// The handle is reset to 0, so later calls do not pass it to native code.
		if (accessorHandle != 0) {
			NcbNativeInterface.deleteSEMapAccessor(accessorHandle);
			accessorHandle = 0;
		}
	}
	
	/**
	 * Loads map.
	 *
	 *@return			true if loaded or nothing to load, false if reading failed
	 *@see				SEMapLoader#loadMap
	 */
	public boolean loadMap() {
		boolean success = false;
		
		if ((recorder != null)
				&& (recordingId != null) 
				&& (accessorHandle != 0)) {
			
			final DefaultHttpClient client = new DefaultHttpClient();
			
			InputStream input = null;
			
			// Open read stream
			input = fetchMapData(client);
			
			// read all input
			ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
			// A missing stream counts as success with no map data, matching the return contract.
			if (input == null || byteOutput == null) {
				success = true;
			}
			else {
				try {
					final byte[] buffer = new byte[10240];
					int readByte = 0;
					
					// Read data if available.
					while ((readByte = input.read(buffer)) > 0) {
						byteOutput.write(buffer, 0, readByte);
					}
					
					// The whole response is held in memory and passed to native code in one call.
					NcbNativeInterface.updateSEMapAccessor(accessorHandle, byteOutput.toByteArray(), byteOutput.size());
					success = true;
				}
				catch (IOException e) {
				}
			}
		
			// Cleanup resources.
			try {
				if (input != null) {
					input.close();
				}
			} catch (IOException e) {
				Logger.logException(e);
			}
			
			try {
				if (byteOutput != null) {
					byteOutput.close();
				}
			} catch (IOException e) {
				Logger.logException(e);
			}
			// Shutting down the connection manager releases any connection still held by an unread
			// response.
			client.getConnectionManager().shutdown(); 
		}
		
		return success;
	}
}
