/*
 * Checks whether a folder exists at a path and creates it if it does not. The folder is on a
 * remote device looked up by id in RemoteDeviceCache or, when the device id is null, on the local
 * file system. Each outcome worth reporting goes to the callback through onStatus, and the value
 * it returns becomes the result of prepare; the result stays 0 when nothing is reported. All the
 * work happens in prepare, and execute does nothing.
 */
package com.ralverio.nasneaccess.common;

import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;
import com.draratro.dali.telepathyandroidclientlibrary.settings.DeviceException;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice;

import java.io.File;
import java.io.FileNotFoundException;

public class FolderCheckTask extends MediaOperation
{
  public FolderCheckTask(boolean validFlag)
  {
    super(validFlag);
  }
  
  @Override
  public int prepare(ContentEntry entry, String deviceId, String path, BackgroundTask.TaskCallback callback)
  {
    boolean existFlag = false;
    
    int errorCode = 0;
    
    // onMessage and onEnd are gated by isEnabled, while every onStatus report is gated by
    // isActive.
    if (callback != null && isEnabled())
      callback.onMessage(deviceId, path);
    
    if (deviceId != null)
    {
      RemoteDevice device = RemoteDeviceCache.getInstance().getDeviceObject(deviceId);
      // A device id that is not in the cache skips every check and report, so the result stays 0.
      if (device != null)
      {
        try
        {
          // Any normal return from getEntry, null included, sets existFlag, so only a
          // FileNotFoundException leads on to getFolder.
          if (device.getEntry(path) != null)
          {
            // Every status report is bracketed the same way: the wake lock is released before
            // onStatus and a dim wake lock is acquired after it returns.
            if (callback != null && isActive())
            {
              // -12: the folder already exists
              OperationTracker.getInstance().releaseWakeLock();
              errorCode = callback.onStatus(deviceId, path, -12);
              OperationTracker.getInstance().acquireDimWakeLock();
            }
          }
          existFlag = true;
        }
        catch (FileNotFoundException ex)
        {
          existFlag = false;
        }
        catch (TelepathyException2 te)
        {
          // A device error is reported and also counts as existing, so no creation is attempted
          // afterwards.
          Logger.logException(te);
          if (callback != null && isActive())
          {
            OperationTracker.getInstance().releaseWakeLock();
            errorCode = callback.onStatus(deviceId, path, errorCode(te, false));
            OperationTracker.getInstance().acquireDimWakeLock();
          }
          existFlag = true;
        }
        if (!existFlag)
        {
          try
          {
            // The result of getFolder is not used; only the exceptions below are reported.
            device.getFolder(path);
          }
          catch (TelepathyException2 te)
          {
            Logger.logException(te);
            if (callback != null && isActive())
            {
              OperationTracker.getInstance().releaseWakeLock();
              errorCode = callback.onStatus(deviceId, path, errorCode(te, false));
              OperationTracker.getInstance().acquireDimWakeLock();
            }
          }
          catch (DeviceException ex)
          {
            Logger.logException(ex);
            if (callback != null && isActive())
            {
              OperationTracker.getInstance().releaseWakeLock();
              // A DeviceException is reported with the same code as a folder that already exists.
              errorCode = callback.onStatus(deviceId, path, -12);
              OperationTracker.getInstance().acquireDimWakeLock();
            }
          }
          catch (IllegalStateException ise)
          {
            Logger.logException(ise);
            if (callback != null && isActive())
            {
              OperationTracker.getInstance().releaseWakeLock();
              errorCode = callback.onStatus(deviceId, path, errorCode(ise, false));
              OperationTracker.getInstance().acquireDimWakeLock();
            }
          }
        }
      }
    }
    else
    {
      File localFolder = new File(path);
      // An existing local entry is reported and left alone. Otherwise mkdir creates only the last
      // segment, so a missing parent makes it fail and -30 is reported.
      if (localFolder.exists())
      {
        if (callback != null && isActive())
        {
          OperationTracker.getInstance().releaseWakeLock();
          errorCode = callback.onStatus(deviceId, path, -12);
          OperationTracker.getInstance().acquireDimWakeLock();
        }
      }
      else if (localFolder.mkdir() == false)
      {
        if (callback != null && isActive())
        {
          OperationTracker.getInstance().releaseWakeLock();
          errorCode = callback.onStatus(deviceId, path, -30);
          OperationTracker.getInstance().acquireDimWakeLock();
        }
      }
    }
    
    if (callback != null && isEnabled())
      callback.onEnd();
    
    // At most one onStatus call happens per run on either branch, so this is that call's return
    // value or 0.
    return errorCode;
  }
  
  @Override
  public void execute() {}
}
