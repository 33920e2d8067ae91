/*
 * Wraps one row of a folder list. Each constructor fixes a numeric kind and fills only the fields
 * that kind uses, leaving the rest null; size defaults to 1 and kind to 0. Kind 0 holds a device,
 * kinds 1 and 2 a device storage directory, kind 3 a remote file and kind 5 a local file. Later
 * queries read the kind together with whichever of the remote item or local file is set.
 * isDirectory prefers the remote item, then the local file, while getIconRes and isImage branch on
 * the kind before touching those references.
 */
package com.ralverio.nasneaccess.folder;

import android.graphics.Bitmap;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.common.ui.UiUtility;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;
import com.draratro.dali.telepathyandroidclientlibrary.settings.NasneDevice;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteFile;

import java.io.File;
import java.io.FileNotFoundException;

// An entry shown in a folder list: a device, one of its storages, a remote
// file or folder, a local file or folder, or an entry of a given kind.
public class FolderItem {
    /**
     * Set by each constructor; getIconRes, isContent and isImage switch on it.
     */
    private int kind = 0;
    private String name = null;
    private NasneDevice source = null;
    private RemoteFile remoteItem = null;
    private File localFile = null;
    private Bitmap thumbnail = null;
    /**
     * Stays 1 for constructors that take no size.
     */
    private int size = 1;
    private String mimeType = null;

    public FolderItem(int kind, String name) {
        this.kind = kind;
        this.name = name;
    }

    public FolderItem(int kind, int size) {
        this.kind = kind;
        this.size = size;
    }

    /**
     * Builds a local item of kind 5 named after the file itself. f must be non-null, since its
     * name is read right after the check is logged.
     */
    public FolderItem(File f, int size) {
        Logger.logFlag(f != null);
        this.localFile = f;
        this.name = f.getName();
        this.kind = 5;
        this.size = size;
    }

    /**
     * Same as the previous constructor, except that the caller supplies the display name and a
     * MIME type; getIconRes later passes the MIME type on when it picks a folder icon.
     */
    public FolderItem(File f, String name, String mimeType, int size) {
        Logger.logFlag(f != null);
        this.localFile = f;
        this.name = name;
        this.mimeType = mimeType;
        this.kind = 5;
        this.size = size;
    }

    /**
     * Builds a device item of kind 0 named by the device's friendly name. It fetches a small PNG
     * thumbnail right away only when the cache's status code for the device key is non-zero. A
     * failed fetch is logged and leaves the thumbnail null.
     */
    public FolderItem(NasneDevice target) {
        Logger.logFlag(target != null);
        this.source = target;
        this.name = target.getFriendlyName();
        this.kind = 0;

        if (RemoteDeviceCache.getInstance().getStatusCode(target.getDeviceKey()) != 0) {
            try {
                this.thumbnail = this.source.loadThumbnail(NasneDevice.ThumbnailFormat.SMALL_PNG);
            } catch (TelepathyException2 exception) {
                Logger.logException(exception);
            }
        }
    }

    /**
     * Builds a storage item of kind 2 by default, switched to 1 when itemType is the internal
     * storage location. Looking up the directory or the path may throw, and then no item is built.
     */
    public FolderItem(NasneDevice target,
            RemoteDevice.ItemRef itemType, int size) throws TelepathyException2, FileNotFoundException {
        Logger.logFlag(target != null);

        this.source = target;
        this.remoteItem = target.getStorageDirectory(itemType);
        this.name = target.getStoragePath(itemType);
        this.size = size;
        this.kind = 2;

        if (itemType == NasneDevice.StorageLocation.INTERNAL)
            this.kind = 1;
    }

    /**
     * Builds a remote file or folder item of kind 3, named by the file's own name.
     */
    public FolderItem(NasneDevice target, RemoteFile remoteFile, int size) {
        Logger.logFlag(target != null);
        Logger.logFlag(remoteFile != null);

        this.source = target;
        this.remoteItem = remoteFile;
        this.name = remoteFile.getFileName();
        this.size = size;
        this.kind = 3;
    }

    /**
     * With prepare true, fetches the device's small PNG thumbnail again through source and
     * replaces the cached one, so the item must have been built with a device. Otherwise it
     * returns whatever was loaded before, possibly null. A failed fetch is logged and returns the
     * previous bitmap.
     */
    public Bitmap loadThumbnail(boolean prepare) {
        if (prepare) {
            try {
                this.thumbnail = this.source.loadThumbnail(NasneDevice.ThumbnailFormat.SMALL_PNG);
            } catch (TelepathyException2 exception) {
                Logger.logException(exception);
            }
        }
        return this.thumbnail;
    }

    // Return true if this item is a folder; items without a file count as folders unless of kind 7.
    public boolean isDirectory() {
        if (this.remoteItem != null)
            return this.remoteItem.isDirectory();
        if (this.localFile != null)
            return this.localFile.isDirectory();
        return this.kind != 7;
    }

    public int getKind() {
        return this.kind;
    }

    public String getName() {
        return this.name;
    }

    public File getLocalFile() {
        return this.localFile;
    }

    public RemoteFile getRemoteItem() {
        return this.remoteItem;
    }

    public NasneDevice getSource() {
        return this.source;
    }

    /**
     * Maps the kind to a drawable id. The result is 0, meaning no icon, for kind 7 and for any
     * case the utilities do not match. For kind 5 and the default branch, folders get a folder or
     * path icon and files get an icon by extension. The default branch, which kind 3 reaches,
     * reads both source and the remote item.
     */
    public int getIconRes() {
        int iconRes = 0;
        switch (this.kind) {
            case 0:
                iconRes = R.drawable.ic_nasne_normal;
                break;
            case 1:
                iconRes = R.drawable.ic_pc_normal;
                break;
            case 2:
                iconRes = R.drawable.ic_storage_normal;
                break;
            case 4:
                iconRes = R.drawable.ic_lan_normal;
                break;
            case 5:
                if (this.isDirectory()) {
                    iconRes = UiUtility.getFolderIconId(this.getLocalFile(), this.mimeType);
                    break;
                }
                iconRes = this.iconForExtension();
                break;
            case 6:
                iconRes = R.drawable.ic_nasne_normal;
                break;
            case 7:
                // No icon.
                break;
            default:
                if (this.isDirectory()) {
                    iconRes = UiUtility.getPathIconId(this.getSource().getDeviceKey(),
                            this.getRemoteItem().getPath());
                } else {
                    iconRes = this.iconForExtension();
                }
                break;
        }
        return iconRes;

    }

    public int getSize() {
        return this.size;
    }

    /**
     * Only kinds 0 through 3 count as content; local items of kind 5, and every other kind, return
     * false.
     */
    public boolean isContent() {
        boolean content = false;
        switch (this.kind) {
            case 0:
            case 1:
            case 2:
            case 3:
                content = true;
                break;
            default:
                break;
        }
        return content;
    }

    /**
     * True only for a kind 3 remote item that is not a folder and whose extension matches one of
     * those listed, ignoring case, so "PHOTO.JPG" counts.
     */
    public boolean isImage() {
        boolean supported = false;
        if (this.kind == 3 && !isDirectory()) {
            String extension = this.remoteItem.getExtension();
            if (extension.equalsIgnoreCase("jpg")
                    || extension.equalsIgnoreCase("jpeg")
                    || extension.equalsIgnoreCase("MPO")
                    || extension.equalsIgnoreCase("mp3")
                    || extension.equalsIgnoreCase("flac"))
            {
                supported = true;
            }
        }
        return supported;
    }

    /**
     * Takes the text after the last dot, so "clip.tar.gz" gives "gz". A name without a dot, or one
     * ending in a dot, gives "".
     */
    private int iconForExtension() {
        String extension = "";
        int dot = this.getName().lastIndexOf(".");
        if (dot != -1)
            extension = this.getName().substring(dot + 1);
        return UiUtility.getExtensionIconId(extension);
    }
}
