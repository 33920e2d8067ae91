/*
 * Copies media files from a remote device or local folders into the public Movies, Pictures and
 * Music folders by queuing one TaskItem per file on the BackgroundTask base. executeTask first
 * queues the three media folders as items that share one deactivated folderFilter, then walks
 * either the given ContentEntry array or the given record IDs. Directories are descended
 * recursively, remote ones through RemoteDirectory.listFiles and local ones through
 * File.listFiles, and every file ends in queueCopy. queueCopy picks the destination folder from
 * the remote DLNA MIME type when one is found, else from the file extension, and checks the path
 * with mediaTarget. The cancelled flag is read under the object's lock once per top-level entry.
 */
package com.ralverio.nasneaccess.common;

import android.os.Environment;

import com.ralverio.nasneaccess.content.FileRecord;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDirectory;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to handle task of copying file(s) to local
 *
 */
public class MediaCopyTask extends BackgroundTask {
    /**
     * Exactly one of entries and entryIds is set by a constructor; executeTask uses entries when
     * it is non-null and entryIds otherwise.
     */
    private ContentEntry []     entries = null;
    private int []              entryIds = null;
    /**
     * One FileCopyTask instance is shared by every file TaskItem this task queues; checkItem
     * accepts only that class.
     */
    private FileCopyTask        itemFilter = new FileCopyTask(true);
    /**
     * Shared by the three media-folder items from countReadyItems, which deactivates it before
     * queuing them.
     */
    private FolderCheckTask     folderFilter = new FolderCheckTask(false);

    /**
     * Construct with file ID's
     */
    public MediaCopyTask (int [] ids, TaskCallback fcallback) {
        // entries stays null here, so executeTask takes the record-ID branch.
        entryIds = ids;
        callback = fcallback;

        Logger.logObject(entryIds);
    }

    /**
     * Construct with content entries
     */
    public MediaCopyTask(ContentEntry [] fentries, TaskCallback fcallback) {
        entries = fentries;
        callback = fcallback;

        Logger.logObject(entries);
    }

    // ----------------------------------------------

    private void processEntry(ContentEntry entry) throws FileNotFoundException, TelepathyException2 {
        Logger.logFlag(entry.isDirectory());

        // processEntry is only reached from executeTask for directory entries, so a remote node is
        // cast straight to RemoteDirectory.
        if (entry.isRemote()) {
            RemoteDirectory dir = (RemoteDirectory) entry.getRemoteNode();
            processDirectory(dir);
        }
        else {
            scanFolder(entry.getFile());
        }
    }

    /**
     * Processes items under this directory
     */
    private void processDirectory(RemoteDirectory dir) throws FileNotFoundException, TelepathyException2 {
        // Listing failures propagate to executeTask and end the whole task; there is no cancel
        // check inside the recursion.
        List <RemoteFile>  items = dir.listFiles();

        for (RemoteFile item : items) {
            if (item.isDirectory()) processDirectory((RemoteDirectory) item);
            else {
                ContentEntry ent = new ContentEntry(item.getDevice(), item);
                queueCopy(ent);
            }
        }
    }

    /**
     * Processes item in local
     */
    private void scanFolder (File parent) {
        // File.listFiles returns null for a path that is not a readable directory; such a folder
        // has nothing to queue.
        File []    fitems = parent.listFiles();

        if (fitems == null) return;

        for (File item : fitems) {
            if (item.isDirectory()) scanFolder(item);
            else {
                ContentEntry ent = new ContentEntry(item);
                queueCopy(ent);
            }
        }
    }

    /**
     * Queues copy of the entry to local storage
     */
    private void queueCopy (ContentEntry entry) {
        String      target, fname, sfname;
        String      mimeType = null;

        // Determine target

        if (entry.isRemote()) {
            // On the remote side, fname holds getFileName() and sfname getExtension(), and fname
            // is what gets appended to the media folder.
            fname = entry.getRemoteNode().getFileName();
            sfname = entry.getRemoteNode().getExtension();

            // Determine type from remote mime type

            try {
                // Metadata errors are logged and leave mimeType null, so the extension fallback
                // below decides the folder.
                JSONObject resJson = entry.getRemoteNode().fetchMetaData("DLNA.Browse.item.res:format=JSON");

                if (resJson != null) {
                    JSONArray resArray = resJson.getJSONArray("res");
                    // An empty "res" array makes getJSONObject(0) throw JSONException, which is
                    // caught below.
                    JSONObject result = resArray.getJSONObject(0);

                    if (result != null) {
                        // The third colon-separated field of DLNA protocolInfo is the MIME type;
                        // for example "http-get:*:video/mp4:*" gives parts[2] = "video/mp4" and a
                        // Movies target.
                        String []   parts = result.getString("protocolInfo").split(":");

                        if (parts.length > 2) mimeType = parts[2];
                    }
                }
            }
            catch (TelepathyException2 ex2) {
                Logger.logException(ex2);
            }
            catch (IllegalStateException e) {
                Logger.logException(e);
            }
            catch (JSONException e) {
                Logger.logException(e);
            }
        }
        else {
            int         dotpos;

            fname = entry.getFile().getName();
            // sfname is the extension without its dot; a local name with no dot gives -1 here,
            // and sfname is then the whole name.
            dotpos = fname.lastIndexOf('.');
            // Example: "clip.mp4" gives dotpos 4 and sfname "mp4".
            sfname = fname.substring(dotpos + 1);
        }

        // The empty string means no folder chosen yet, while null means mediaTarget rejected the
        // name.
        target = "";

        if (mimeType != null) {
            if (MimeTypes.isVideo(mimeType))
                target = mediaTarget(Environment.DIRECTORY_MOVIES, fname);
            else if (MimeTypes.isImage(mimeType))
                target = mediaTarget(Environment.DIRECTORY_PICTURES, fname);
            else if (MimeTypes.isAudio(mimeType))
                target = mediaTarget(Environment.DIRECTORY_MUSIC, fname);
        }

        // The extension test runs when the MIME type was missing or was neither video, image nor
        // audio; a null from mediaTarget skips it.
        if (target != null && target.isEmpty()) {
            if (FileSystemUtil.isVideoExtension(sfname) || FileSystemUtil.isMpegExtension(sfname))
                target = mediaTarget(Environment.DIRECTORY_MOVIES, fname);
            else if (FileSystemUtil.isJpegTiffExtension(sfname) || FileSystemUtil.isRasterImageExtension(sfname))
                target = mediaTarget(Environment.DIRECTORY_PICTURES, fname);
            else if (FileSystemUtil.isAudioExtension(sfname))
                target = mediaTarget(Environment.DIRECTORY_MUSIC, fname);
            else Logger.logVoid();
        }

        // Only a null target stops queuing here.
        if (target == null) return;

        TaskItem item = new TaskItem(entry, null, target, itemFilter);
        addItem(item);
    }

    /**
     * Builds the local path for a file name under the given public media folder,
     * or returns null if the name does not resolve to a location inside that folder
     */
    private static String mediaTarget (String type, String fname) {
        // Both paths are canonicalised before comparing, so a name like "../x.mp4" under
        // /storage/emulated/0/Movies resolves to /storage/emulated/0/x.mp4 and is refused with
        // null.
        File base = Environment.getExternalStoragePublicDirectory(type);

        try {
            String basePath = base.getCanonicalPath();
            String targetPath = new File(base, fname).getCanonicalPath();

            // Appending the separator keeps a sibling such as "Movies2" from passing as inside
            // "Movies".
            if (!targetPath.startsWith(basePath + File.separator)) return null;
        }
        catch (IOException e) {
            Logger.logException(e);
            return null;
        }

        // The returned path is the absolute, not canonical, base joined with the name as given.
        return base.getAbsolutePath() + File.separator + fname;
    }

    /**
     * Queues the standard local media folders as targets
     */
    private void countReadyItems () {
        // The three folder items share this one filter, which is set inactive before any of them
        // is queued.
        folderFilter.deactivate();
        TaskItem    item = new TaskItem(null, null,
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath(),
                            folderFilter);

        addItem(item);

        item = new TaskItem(null, null,
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath(),
                    folderFilter);

        addItem(item);

        item = new TaskItem(null, null,
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath(),
                    folderFilter);

        addItem(item);
    }

    /**
     * Executes media copy operation
     * @throws ContentOperationException
     */
    @Override
    protected void executeTask() throws ContentOperationException, FileNotFoundException, TelepathyException2 {
        // Folder items are queued ahead of every file item.
        countReadyItems();

        if (entries != null) {
            for (int ei = 0; ei < entries.length; ei++) {

                // Cancellation is only seen between top-level entries; a directory already being
                // walked is finished.
                synchronized (this) {
                    if (cancelled) break;
                }

                // Non-directory entries skip processEntry and are queued directly.
                if (entries[ei].isDirectory()) processEntry(entries[ei]);
                else queueCopy(entries[ei]);
            }
        }
        else {
            for (int ei = 0; ei < entryIds.length; ei++) {

                synchronized (this) {
                    if (cancelled) break;
                }

                // A missing record or an unknown device aborts the whole task with
                // ContentOperationException rather than skipping that ID.
                FileRecord rec = sendRequest(entryIds[ei]);

                if (rec == null) throw new ContentOperationException();

                RemoteDevice remdev = RemoteDeviceCache.getInstance().getDeviceObject(rec.getDeviceId());

                if (remdev == null) throw new ContentOperationException();

                RemoteFile rfile = null;
                // A null entry is skipped silently, while a lookup exception propagates out of
                // executeTask.
                rfile = remdev.getEntry(rec.getFullPath());

                if (rfile != null) {
                    ContentEntry ent = new ContentEntry(remdev, rfile);
                    queueCopy(ent);
                }
            }
        }
    }

    /**
     * Checks whether an item can be tracked
     */
    @Override
    protected boolean checkItem (MediaOperation op) {
        // The match is on the exact class, so subclasses of FileCopyTask are not tracked.
        return (op.getClass() == FileCopyTask.class);
    }
}
