/*
 * Abstract base for media operations: it holds the enabled, active and cancelled flags, and after
 * attach it also holds the Android context and the cache database manager. Subclasses supply
 * prepare and execute and use the shared helpers here. One group looks up remote entries by device
 * ID through RemoteDeviceCache. Another builds "name_N.ext" names free of clashes in a remote
 * directory or a local folder. A third removes MediaStore rows for a file or everything under a
 * folder. errorCode and isPermissionDenied turn exceptions into the negative codes and flags the
 * operations report. attach must run before either delete helper, since both read the context.
 */
package com.ralverio.nasneaccess.common;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.draratro.dali.telepathyandroidclientlibrary.database.CacheDataBaseManager;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;
import com.draratro.dali.telepathyandroidclientlibrary.settings.DeviceException;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDirectory;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * Abstract class representing a media operation
 *
 */
public abstract class MediaOperation {
    /**
     * enabled is fixed by the constructor, active is only ever cleared by deactivate, and
     * cancelled is toggled by cancel and clearCancel.
     */
    protected boolean           enabled = true;
    protected boolean           active = true;
    protected boolean           cancelled = false;
    protected long              lastId = -1;
    protected Context           context = null;
    protected CacheDataBaseManager    storage = null;

    public MediaOperation (boolean fenabled) {
        enabled = fenabled;
    }

    /**
     * Prepares for operation
     */
    public abstract int prepare (ContentEntry parent, String entryName, String entryPath,
            BackgroundTask.TaskCallback callback);

    /**
     * Verifies whether specified name represents a directory
     */
    protected boolean isDirectory (String deviceId, String name) {
        // Lookup failures give null and are therefore reported as "not a directory".
        RemoteFile file = lookupEntry(deviceId, name);

        return file != null ? file.isDirectory() : false;
    }

    /**
     * Looks up the entry with specified name on the device
     */
    protected RemoteFile lookupEntry (String deviceId, String name) {
        RemoteFile      fent = null;

        // An unknown device ID leaves fent null without an attempt to query.
        RemoteDevice remdev = RemoteDeviceCache.getInstance().getDeviceObject(deviceId);

        if (remdev != null) {
            try {
                // Lookup exceptions are logged and swallowed, so callers only ever see null for a
                // failed lookup.
                fent = remdev.getEntry(name);
            }
            catch (FileNotFoundException e) {
                Logger.logException(e);
            }
            catch (TelepathyException2 ex2) {
                Logger.logException(ex2);
            }
            catch (IllegalStateException e) {
                Logger.logException(e);
            }
        }

        return fent;
    }

    // -------------------------------------------------

    /**
     * Finds a directory
     */
    protected RemoteDirectory findDirectory (String deviceId, String name) {
        RemoteFile rfent = lookupEntry(deviceId, name);

        // The cast is reached only after isDirectory() confirms the type.
        return (rfent != null && rfent.isDirectory()) ? ((RemoteDirectory) rfent) : null;
    }

    /**
     * Retrieves unique name
     */
    protected String uniqueEntryName (RemoteDirectory dir, String filename) {
        String      tname = null;

        // A null directory or a null or empty file name yields null.
        if (dir != null && filename != null && !filename.isEmpty()) {
            String          name, ext = "";
            // lidx > 0 keeps a leading-dot name such as ".nomedia" whole with no extension;
            // "clip.mp4" splits into "clip" and ".mp4", so the first candidate is "clip_2.mp4".
            int             lidx = filename.lastIndexOf('.');

            if (lidx > 0) {
                ext = filename.substring(lidx, filename.length());
                name = filename.substring(0, lidx);
            }
            else name = filename;

            try {
                // The directory is listed once, and a listing failure leaves tname null.
                List <RemoteFile>   files = dir.listFiles();
                int                 suffix = 2;

                // A suffix is always added even if the plain name is free; candidates run from _2
                // to _1000, and null is returned if all are taken.
                while (suffix <= 1000) {
                    String      test = name + "_" + String.valueOf(suffix) + ext;
                    boolean     found = false;

                    for (RemoteFile file : files) {
                        // Each candidate is compared, ignoring case, with every listed file's
                        // getFileName().
                        if (file.getFileName().compareToIgnoreCase(test) == 0) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        tname = test;
                        break;
                    }

                    suffix++;
                }
            }
            catch (FileNotFoundException e) {
                Logger.logException(e);
            }
            catch (TelepathyException2 ex2) {
                Logger.logException(ex2);
            }
        }

        return tname;
    }

    // ---------------------------------------------

    /**
     * Generates unique file path corresponding to specified filepath
     */
    protected String uniqueFilePath(String filepath) {
        String          tname = null;

        if (filepath != null && !filepath.isEmpty()) {
            String          dir, name, folder, ext = "";
            int             lidx;

            // Example: "/sdcard/Movies/a.mp4" gives folder "/sdcard/Movies" and name "a.mp4", and
            // the result is "/sdcard/Movies/a_2.mp4" when that name is free.
            lidx = filepath.lastIndexOf('/');

            if (lidx > 0) {
                dir = filepath.substring(lidx + 1, filepath.length());
                folder = filepath.substring(0, lidx);
            }
            else {
                // With no slash, or only a leading one, the whole path is used as both folder and
                // file name.
                dir = filepath;
                folder = filepath;
            }

            lidx = dir.lastIndexOf('.');

            if (lidx > 0) {
                ext = dir.substring(lidx, dir.length());
                name = dir.substring(0, lidx);
            }
            else name = dir;

            File fdir = new File(folder);

            if (fdir != null) {
                // listFiles returns null when the folder is not a readable directory, and the
                // result is then null.
                File [] fitems = fdir.listFiles();

                if (fitems != null) {
                    int         suffix = 2;

                    while (suffix <= 1000) {
                        String      test = name + "_" + String.valueOf(suffix) + ext;
                        boolean     found = false;

                        for (int fi = 0; fi < fitems.length; fi++) {
                            // Names are compared ignoring case, as in uniqueEntryName.
                            if (fitems[fi].getName().compareToIgnoreCase(test) == 0) {
                                found = true;
                                break;
                            }
                        }

                        if (!found) {
                            // The folder is rejoined with the platform separator, not the '/' used
                            // for splitting.
                            tname = folder + File.separator + test;
                            break;
                        }

                        suffix++;
                    }
                }
            }
        }

        return tname;
    }

    // ---------------------------------------------

    /**
     * Deletes media under directory name
     */
    protected void deleteMediaUnder (String dirPath) {
        // Single quotes are doubled because the path goes straight into the selection string; LIKE
        // wildcards '%' and '_' and the escape character in the path are escaped to match literally.
        String              name = dirPath.replaceAll("'", "''").replace("\\", "\\\\").replace("%", "\\%")
                                    .replace("_", "\\_");
        // The context comes from attach, which must have been called first.
        ContentResolver     resolver = context.getContentResolver();
        Cursor              cur = null;

        // Video type

        try {
            // The pattern is a prefix match on _data, so files at any depth below the folder
            // match; for example "/sdcard/My_Dir" becomes "_data like '/sdcard/My\_Dir/%' escape
            // '\'".
            String sqlBuffer = "_data like " + "'" + name + File.separator + "%' escape '\\'";

            cur = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String [] {"_id"}, sqlBuffer,
                            null, null);

            if (cur.getCount() != 0) {
                cur.moveToFirst();

                // Each row is deleted through its own content URI built from the Video table URI
                // and its _id.
                for (long pi = 0; pi < cur.getCount(); pi++) {
                    long videoId = cur.getLong(cur.getColumnIndex("_id"));

                    Uri uri = ContentUris.appendId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon(), videoId)
                        .build();

                    resolver.delete(uri, null, null);
                    cur.moveToNext();
                }
            }
        }
        finally {
            // Each block closes its own cursor, because the same variable is reused for the next
            // table.
            if (cur != null) cur.close();
        }

        // Audio type

        try {
            // Same prefix match and per-row delete, applied to the audio table.
            String sqlBuffer = "_data like " + "'" + name + File.separator + "%' escape '\\'";

            cur = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String [] {"_id"}, sqlBuffer,
                            null, null);

            if (cur.getCount() != 0) {
                cur.moveToFirst();

                for (long pi = 0; pi < cur.getCount(); pi++) {
                    long videoId = cur.getLong(cur.getColumnIndex("_id"));

                    Uri uri = ContentUris.appendId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.buildUpon(), videoId)
                        .build();

                    resolver.delete(uri, null, null);
                    cur.moveToNext();
                }
            }
        }
        finally {
            if (cur != null) cur.close();
        }

        // Image type

        try {
            // Same prefix match and per-row delete, applied to the images table.
            String sqlBuffer = "_data like " + "'" + name + File.separator + "%' escape '\\'";

            cur = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String [] {"_id"}, sqlBuffer,
                            null, null);

            if (cur.getCount() != 0) {
                cur.moveToFirst();

                for (long pi = 0; pi < cur.getCount(); pi++) {
                    long videoId = cur.getLong(cur.getColumnIndex("_id"));

                    Uri uri = ContentUris.appendId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon(), videoId)
                        .build();

                    resolver.delete(uri, null, null);
                    cur.moveToNext();
                }
            }
        }
        finally {
            if (cur != null) cur.close();
        }
    }


    /**
     * Deletes media entry
     */
    protected void deleteMediaEntry (String path) {
        long                sid = -1;
        ContentResolver     resolver = context.getContentResolver();
        // The table is chosen from the MIME type derived from the path; a null type deletes
        // nothing.
        String              mimeType = FileSystemUtil.getMimeType(path);
        Cursor              cur = null;

        try {

        if (mimeType != null) {
                if (MimeTypes.isVideo(mimeType)) {
                // This is an exact match with a bound argument, so unlike deleteMediaUnder the
                // path needs no escaping.
                String sqlBuffer = "_data = ?";

                cur = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String [] {"_id"}, sqlBuffer,
                    new String [] {path}, null);

                if (cur.getCount() != 0) {
                    cur.moveToFirst();
                    // Only the first matching row is removed.
                    sid = cur.getLong(cur.getColumnIndex("_id"));

                    Uri uri = ContentUris.appendId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon(), sid)
                        .build();

                    resolver.delete(uri, null, null);
                }
            }
            else if (MimeTypes.isAudio(mimeType)) {
                String sqlBuffer = "_data = ?";

                cur = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String [] {"_id"}, sqlBuffer,
                    new String [] {path}, null);

                if (cur.getCount() != 0) {
                    cur.moveToFirst();
                    sid = cur.getLong(cur.getColumnIndex("_id"));

                    Uri uri = ContentUris.appendId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.buildUpon(), sid)
                        .build();

                    resolver.delete(uri, null, null);
                }
            }
            else if (MimeTypes.isImage(mimeType)) {
                String sqlBuffer = "_data = ?";

                cur = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String [] {"_id"}, sqlBuffer,
                    new String [] {path}, null);

                if (cur.getCount() != 0) {
                    cur.moveToFirst();
                    sid = cur.getLong(cur.getColumnIndex("_id"));

                    Uri uri = ContentUris.appendId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon(), sid)
                        .build();

                    resolver.delete(uri, null, null);
                }
            }
        }

        }
        finally {
            if (cur != null) cur.close();
        }
    }

    // -----------------------------------------

    /**
     * Binds context and database handler
     */
    public void attach (Context fcontext) {
        // storage is taken from the shared CacheDataBaseManager for this context.
        context = fcontext;
        storage = CacheDataBaseManager.getInstance(context);
    }

    /**
     * Verifies whether permission denied
     */
    protected boolean isPermissionDenied(Throwable ex, boolean fprepare) {
        boolean             result = false;

        // This is an exact class test, so subclasses of TelepathyException2 are not matched.
        if (ex.getClass().equals(TelepathyException2.class)) {

            result = (((TelepathyException2) ex).getErrorCode() == 14);

            // Error code 14 counts as a denial only when fprepare is true, so outside prepare this
            // always returns false.
            if (result && !fprepare) result = false;
        }

        return result;
    }

    /**
     * Returns error code from specified throwable
     */
    protected int errorCode (Throwable ex, boolean fprepare) {
        // -11 is the default for unmatched cases within a known class. Example:
        // TelepathyException2 code 5 gives -13, code 7 gives -20, and 900 gives -21.
        int         code = -11;

        if (ex.getClass().equals(TelepathyException2.class)) {
            int     ecode = ((TelepathyException2) ex).getErrorCode();

            if (ecode == 501) code = -2;
            else if (ecode == 2 || ecode == 6) code = -11;
            else if (ecode == 5) code = -13;
            else if (ecode == 900) code = -21;
            else code = -20;
        }
        else if (ex.getClass().equals(DeviceException.class)) {
            code = -12;
        }
        else if (ex.getClass().equals(FileNotFoundException.class)) {
            // A FileNotFoundException gives -30 only when "EACCES" appears after the start of its
            // message; a null message, no match or a match at index 0 keeps -11.
            if (ex.getMessage() != null) {
                int     dpos = ex.getMessage().indexOf("EACCES");

                if (dpos > 0) code = -30;
            }
        }
        else if (ex.getClass().equals(IOException.class)) {
            // A plain IOException gives -13 outside prepare and -11 during prepare.
            if (!fprepare) code = -13;
        }
        else code = -30;

        return code;
    }

    // ---------------------------------------------

    /**
     * Executes operation
     */
    public abstract void execute ();

    /**
     * Returns status of this operation
     */
    public boolean isEnabled () {
        return enabled;
    }

    /**
     * Returns status of this operation
     */
    public boolean isActive () {
        return active;
    }

    /**
     * Deactivates this operation
     */
    public void deactivate () {
        // No method shown sets active back to true.
        active = false;
    }

    /**
     * Cancels the operation
     */
    public void cancel () {
        cancelled = true;
    }

    /**
     * Clears cancel flag
     */
    public void clearCancel () {
        // clearCancel undoes cancel, so the flag can be cleared after being set.
        cancelled = false;
    }
}
