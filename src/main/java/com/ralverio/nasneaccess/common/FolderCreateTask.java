/*
 * Creates a folder as a background task by queuing a single item that runs a FolderCheckTask for
 * path.
 */
package com.ralverio.nasneaccess.common;

import java.io.File;

public class FolderCreateTask extends BackgroundTask
{
  private String name = null;
  private String path = null;
  private FolderCheckTask folderTask = new FolderCheckTask(true);
  
  public FolderCreateTask(String name, String path, BackgroundTask.TaskCallback callback)
  {
    this.name = name;
    this.path = path;
    this.callback = callback;
    Logger.logObject(path);
  }
  
  @Override
  protected void executeTask()
  {
    addItem(new BackgroundTask.TaskItem(null, name, path, folderTask));
    // attempts is raised to the segment count. For example, "/a/b/c" splits into "", "a", "b" and
    // "c", so attempts becomes at least 4.
    String[] items = path.split(File.separator);
    if (attempts < items.length)
      attempts = items.length;
  }
  
  @Override
  protected boolean checkItem(MediaOperation op)
  {
    return op.getClass() == FolderCheckTask.class;
  }
}
