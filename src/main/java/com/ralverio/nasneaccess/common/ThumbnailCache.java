/*
 * Keeps up to two ChannelLogoLoader instances, one per device slot, and answers bitmap and
 * loaded-state queries by device key. The primary slot holds the device whose key equals the
 * LiveListSettings id, the secondary any other device; caching a device into a slot stops the
 * loader already there before starting a new one. The single instance is created on the first
 * getInstance call.
 */
package com.ralverio.nasneaccess.common;

import android.graphics.Bitmap;

import com.ralverio.nasneaccess.common.image.ChannelLogoLoader;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice;

public class ThumbnailCache
{
    private static ThumbnailCache instance = null;

    private CacheEntry primaryEntry = null;
    private CacheEntry secondaryEntry = null;

    private ThumbnailCache()
    {
    }

    public static ThumbnailCache getInstance()
    {
        if (instance == null)
        {
            instance = new ThumbnailCache();
        }

        return instance;
    }

    /**
     * Checks primary before secondary; returns null when neither slot holds the key.
     */
    private CacheEntry findEntry(String deviceKey)
    {
        CacheEntry entry = null;

        if ((primaryEntry != null) && (primaryEntry.device.getDeviceKey().compareTo(deviceKey) == 0))
        {
            entry = primaryEntry;
        }
        else if ((secondaryEntry != null) && (secondaryEntry.device.getDeviceKey().compareTo(deviceKey) == 0))
        {
            entry = secondaryEntry;
        }

        return entry;
    }

    /**
     * Returns null when the key has no slot; otherwise whatever that slot's loader finds for the
     * index, width and network id.
     */
    public Bitmap getThumbnail(String deviceKey, int index, int width, long channelNetworkId)
    {
        Bitmap thumbnail = null;

        CacheEntry cacheEntry = findEntry(deviceKey);

        if (cacheEntry != null)
        {
            thumbnail = cacheEntry.connection.findLogo(index, width, channelNetworkId);
        }

        return thumbnail;
    }

    /**
     * Example: if the live list id equals the device's key, the primary loader is stopped and
     * replaced and the secondary is left untouched. A null device changes nothing.
     */
    public void cacheEntry(RemoteDevice device)
    {
        if (device != null)
        {
            String channelServiceId = (new LiveListSettings()).getLiveListId();

            if (device.getDeviceKey().compareTo(channelServiceId) == 0)
            {
                if (primaryEntry != null)
                {
                    primaryEntry.connection.stop();
                }

                primaryEntry = new CacheEntry(new ChannelLogoLoader(), device);

                primaryEntry.connection.start(device, null);
            }
            else
            {
                if (secondaryEntry != null)
                {
                    secondaryEntry.connection.stop();
                }

                secondaryEntry = new CacheEntry(new ChannelLogoLoader(), device);

                secondaryEntry.connection.start(device, null);
            }
        }
    }

    /**
     * False for a key with no slot, otherwise the loader's isLoaded state.
     */
    public boolean hasThumbnail(String deviceKey)
    {
        boolean isConnected = false;

        CacheEntry cacheEntry = findEntry(deviceKey);

        if (cacheEntry != null)
        {
            isConnected = cacheEntry.connection.isLoaded();
        }

        return isConnected;
    }

    /**
     * Replaces the slot for the device found under the key with a newly started loader; if the
     * lookup gives null, nothing changes.
     */
    public void removeEntry(String deviceKey)
    {
        RemoteDeviceCache cache = RemoteDeviceCache.getInstance();

        RemoteDevice remoteDevice = cache.getDeviceObject(deviceKey);

        cacheEntry(remoteDevice);
    }

    /**
     * Pairs a loader with the device whose key findEntry compares; both are logged when the entry
     * is created.
     */
    private class CacheEntry
    {
        public ChannelLogoLoader connection = null;
        public RemoteDevice device = null;

        public CacheEntry(ChannelLogoLoader connection1, RemoteDevice device1)
        {
            Logger.logObject(connection1);
            Logger.logObject(device1);

            connection = connection1;
            device = device1;
        }
    }
}
