package com.ralverio.nasneaccess.common;

import com.ralverio.nasneaccess.content.FileRecord;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDirectory;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteFile;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Background task that copies, moves, uploads or downloads files and folders
 * including all sub-items.
 */
public class DirectoryTransferTask extends BackgroundTask {

  private ContentEntry[] items = null;
  private int[] itemIds = null;
  private ContentEntry destination = null;
  private String destDeviceName = null;
  private String destinationDir = null;
  private FileTransferTask fileTransferer;
  private FolderCheckTask dirEntryCallback = null;
  /**
   * The folder and delete processors are created lazily and deactivated, since they only run as
   * items queued by this task.
   */
  private DeleteProcessor fileEntryCallback = null; // both used to perform move operation


  /**
   * @param sourceIds the DB ids of the source entries.
   * @param destination the destination folder entry.
   * @param callback the callback object that will be used to update the status.
   */
  public DirectoryTransferTask(int[] sourceIds, ContentEntry destination, TaskCallback callback) {
    // One silent FileTransferTask is shared by all file items queued by this task.
    fileTransferer = new FileTransferTask(true);
    itemIds = sourceIds;
    this.destination = destination;
    this.callback = callback;
    Logger.logObject(itemIds);
    Logger.logObject(destination);
  }


  /**
   * @param sourceIds the DB ids of the source entries.
   * @param newTitle the device key of the target NAS, or null for a local destination.
   * @param destFolder the path of the destination folder.
   * @param callback the callback object that will be used to update the status.
   */
  public DirectoryTransferTask(int[] sourceIds, String newTitle, String destFolder, TaskCallback callback) {
    fileTransferer = new FileTransferTask(true);
    itemIds = sourceIds;
    destDeviceName = newTitle;
    destinationDir = destFolder;
    this.callback = callback;
    Logger.logObject(itemIds);
    Logger.logObject(newTitle);
    Logger.logObject(destFolder);
  }

  /**
   * @param sourceFiles the array of source entries (folders or files).
   * @param destination the destination folder entry.
   * @param callback the callback object that will be used to update the status.
   */
  public DirectoryTransferTask(ContentEntry[] sourceFiles, ContentEntry destination, TaskCallback callback) {
    fileTransferer = new FileTransferTask(true);
    items = sourceFiles;
    this.destination = destination;
    this.callback = callback;
    Logger.logObject(items);
    Logger.logObject(destination);
  }

  /**
   * @param sourceFiles the array of source entries (folders or files).
   * @param newTitle the device key of the target NAS, or null for a local destination.
   * @param destFolder the path of the destination folder.
   * @param callback the callback object that will be used to update the status.
   */
  public DirectoryTransferTask(ContentEntry[] sourceFiles, String newTitle, String destFolder, TaskCallback callback) {
    fileTransferer = new FileTransferTask(true);
    items = sourceFiles;
    destDeviceName = newTitle;
    destinationDir = destFolder;
    this.callback = callback;
    Logger.logObject(items);
    Logger.logObject(newTitle);
    Logger.logObject(destFolder);
  }


  /**
   * Queues a source folder: the matching destination folder, all of its sub-items and
   * finally the source folder itself for the move processor. Nothing is queued when the
   * folder would be transferred onto itself.
   * @param entry the source folder entry.
   */
  private void addEntry(ContentEntry entry) throws FileNotFoundException, TelepathyException2 {
    // Queue order matters: first the destination folder, then its contents, then the source folder
    // for the delete processor, so deletion comes after its contents are moved.
    Logger.logFlag(entry.isDirectory());

    if (dirEntryCallback == null) {
      dirEntryCallback = new FolderCheckTask(false);
      dirEntryCallback.deactivate();
    }

    if (fileEntryCallback == null) {
      fileEntryCallback = new DeleteProcessor(false, true);
      fileEntryCallback.deactivate();
    }

    int index = entry.getPath().lastIndexOf(File.separator);

    // skip is the length of the source's parent path plus the separator, so sub-item paths become
    // relative; e.g. "/x/Music" gives skip 3 and the child "/x/Music/a.mp3" becomes "Music/a.mp3".
    int skip = index + 1;

    String folderName = entry.getPath().substring(skip);

    if (entry.isRemote()) { // source is remote asset
      boolean doTransfer = true;

      // Only on the same device, or for a local destination, can the target match the source.
      if (destDeviceName == null || destDeviceName.equals(entry.getRemoteItem().getDeviceKey())) {
        if (isSamePath(folderName, entry.getRemoteNode().getPath(), true)) {
          doTransfer = false;
        }
      }

      if (doTransfer) {
        addDirectoryToDestination(folderName);
        addRemoteFolder(skip, (RemoteDirectory)entry.getRemoteNode());
        addItem(new TaskItem(null, entry.getRemoteItem().getDeviceKey(),
                          entry.getRemoteNode().getPath(), fileEntryCallback));
      }
    } else {
      boolean doTransfer = true;

      if (isSamePath(folderName, entry.getFile().getAbsolutePath(), false)) {
        doTransfer = false;
      }

      if (doTransfer) {
        addDirectoryToDestination(folderName);
        addLocalFolder(skip, entry.getFile());
        addItem(new TaskItem(null, null, entry.getFile().getAbsolutePath(), fileEntryCallback));
      }
    }
  }

  /**
   * Checks whether the destination path built from the given folder name equals the
   * source path.
   * @param folderName the name of the source folder.
   * @param fullPath the full path of the source folder.
   * @param remoteTransfer true if the source is a remote folder.
   * @return true if both paths are non-empty and equal.
   */
  private boolean isSamePath(String folderName, String fullPath, boolean remoteTransfer) {
    String destPath = "";

    if (destination != null) {
      if (remoteTransfer) {
        if (destination.getRemoteItem() != null) { // destination is remote
          destPath = destination.getPath() + File.separator + folderName;
        }
      } else {
        destPath = destination.getFile().getAbsolutePath() + File.separator + folderName;
      }
    } else {
      destPath = destinationDir + File.separator + folderName;
    }

    // An empty destination path, as for a remote source with a local destination entry, never
    // counts as the same path.
    if (!destPath.isEmpty() && !fullPath.isEmpty() && destPath.equals(fullPath)) {
      return true;
    }
    return false;
  }

  /**
   * Queues the creation of a folder below the destination.
   * @param folderName the relative path of the folder below the destination.
   */
  private void addDirectoryToDestination(String folderName) {
    String path = "";

    if (destination != null) {
      if (destination.isRemote()) {
        RemoteDevice device = destination.getRemoteItem();
        if (device != null) {
          path = destination.getPath() + File.separator + folderName;
          addItem(new TaskItem(null, device.getDeviceKey(), path, dirEntryCallback));
        }
      } else {
        path = destination.getFile().getAbsolutePath() + File.separator + folderName;
        addItem(new TaskItem(null, null, path, dirEntryCallback));
      }
    } else {
      path = destinationDir + File.separator + folderName;
      addItem(new TaskItem(null, destDeviceName, path,  dirEntryCallback));
    }

    // attempts grows to the largest segment count of any queued path and is never lowered.
    String[] segments = path.split(File.separator);
    if (attempts < segments.length) {
      attempts = segments.length;
    }
  }


  /**
   * Queues the transfer of a file into the destination.
   * @param entry the source entry (file).
   * @param fileName the relative path of the file below the destination.
   */
  private void addFileToDestination(ContentEntry entry, String fileName) {
    String path = "";
    if (destination != null) {
      if (destination.isRemote()) {
        RemoteDevice device = destination.getRemoteItem();
        if (device != null) {
          path = destination.getPath();
          addItem(new TaskItem(entry, device.getDeviceKey(),
                  destination.getPath() + File.separator + fileName, fileTransferer));
        }
      } else {
        path = destination.getFile().getAbsolutePath();
        addItem(new TaskItem(entry, null,
                  destination.getFile().getAbsolutePath() + File.separator + fileName, fileTransferer));
      }
    } else {
      path = destinationDir;
      addItem(new TaskItem(entry, destDeviceName,
                            destinationDir + File.separator + fileName, fileTransferer));
    }

    // Only the destination folder's path is counted here, not the file name.
    String[] segments = path.split(File.separator);
    if (attempts < segments.length) {
      attempts = segments.length;
    }
  }


  /**
   * Recursively queues all sub-items of a remote folder.
   * @param count the length of the path prefix cut from the sub-item paths.
   * @param folder the current folder.
   */
  private void addRemoteFolder(int count, RemoteDirectory folder) throws FileNotFoundException, TelepathyException2 {
    RemoteFile[] data = folder.listFiles().toArray(new RemoteFile[0]);
    // listFiles results are recursed depth-first; each subfolder is queued for deletion after its
    // own contents.
    for (RemoteFile file : data) {
      String fileName = file.getPath().substring(count);
      if (file.isDirectory()) {
        addDirectoryToDestination(fileName);
        addRemoteFolder(count, (RemoteDirectory)file);
        addItem(new TaskItem(null, ((RemoteDirectory)file).getDeviceId(),
          ((RemoteDirectory)file).getPath(), fileEntryCallback));
      } else {
        addFileToDestination(new ContentEntry(file.getDevice(), file), fileName);
      }
    }
  }


  /**
   * Recursively queues all sub-items of a local folder.
   * @param count the length of the path prefix cut from the sub-item paths.
   * @param folder the current folder.
   */
  private void addLocalFolder(int count, File folder) {
    File[] data = folder.listFiles();
    // File.listFiles returns null for an unreadable folder; such a folder has no sub-items to queue.
    if (data == null) {
      return;
    }
    for (File file : data) {
      String fileName = file.getAbsolutePath().substring(count);
      if (file.isDirectory()) {
        addDirectoryToDestination(fileName);
        addLocalFolder(count, file);
        addItem(new TaskItem(null, null, file.getAbsolutePath(), fileEntryCallback));
      } else {
        addFileToDestination(new ContentEntry(file), fileName);
      }
    }
  }

  /**
   * Queues the transfer of a single source file.
   * @param entry the source entry (file).
   */
  private void addRootEntry(ContentEntry entry) {
    // Single files keep their own name directly below the destination.
    Logger.logFlag(!entry.isDirectory());
    String fileName = entry.getName();

    addFileToDestination(entry, fileName);
  }


  /**
   * Queues the transfers for all source entries.
   * @exception ContentOperationException a source record or its device could not be found.
   */
  @Override
  protected void executeTask() throws ContentOperationException, FileNotFoundException, TelepathyException2 {
    if (items != null) {
      for (int i = 0; i < items.length; i++) {
        // The cancel flag is checked under the task's monitor before each source item.
        synchronized (this) {
          if (cancelled) {
            return;
          }
        }
        if (items[i].isDirectory()) {
          addEntry(items[i]);
        } else {
          addRootEntry(items[i]);
        }
      }
    } else {
      for (int i = 0; i < itemIds.length; i++) {
        synchronized (this) {
          if (cancelled) {
            return;
          }
        }
        FileRecord record = sendRequest(itemIds[i]);
        // A missing DB record or an unknown device ends the whole task; an entry that is missing
        // on the device is skipped.
        if (record == null) {
          throw new ContentOperationException();
        }
        RemoteDeviceCache deviceCache = RemoteDeviceCache.getInstance();

        RemoteDevice device = deviceCache.getDeviceObject(record.getDeviceId());

        if (device == null) {
          throw new ContentOperationException();
        }
        RemoteFile entry = device.getEntry(record.getFullPath());
        if (entry != null) {
          ContentEntry asset = new ContentEntry(device, entry);
          addRootEntry(asset);
        }
      }
    }
  }


  /**
   * @param currentItem the operation of a queued item.
   * @return true if the operation is a file transfer.
   */
  @Override
  protected boolean checkItem(MediaOperation currentItem) {
    // This compares the exact class, so subclasses of FileTransferTask are not counted.
    return currentItem.getClass() == FileTransferTask.class;
  }
}
