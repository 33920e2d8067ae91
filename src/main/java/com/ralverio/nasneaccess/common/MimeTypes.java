/*
 * Classifies a MIME type string by exact, case-sensitive match against three fixed lists: 1 for
 * image, 2 for audio, 3 for video and 0 for anything else. Each is helper returns false for null
 * and otherwise compares the code from getMediaType.
 */
package com.ralverio.nasneaccess.common;

public class MimeTypes
{
  public static final String[] IMAGE_MIME_TYPES = { "image/jpeg" };
  public static final String[] AUDIO_MIME_TYPES = { "audio/x-wav", "audio/mpeg", "audio/mp4", "audio/x-ms-wma", "audio/x-flac" };
  public static final String[] VIDEO_MIME_TYPES = { "video/mpeg", "video/vnd.dlna.mpeg-tts", "video/mp4", "video/avi", "video/x-ms-wmv", "video/divx" };
  
  public static int getMediaType(String mime)
  {
    // The lists share no entries, so at most one loop sets mediaType. For example, "audio/mp4"
    // gives 2 while "Audio/MP4" gives 0. A null mime throws from compareTo, which is why the
    // helpers check for it first.
    int mediaType = 0;
    for (String str : IMAGE_MIME_TYPES)
    {
      if (str.compareTo(mime) == 0)
      {
        mediaType = 1;
        break;
      }
    }
    for (String str : AUDIO_MIME_TYPES)
    {
      if (str.compareTo(mime) == 0)
      {
        mediaType = 2;
        break;
      }
    }
    for (String str : VIDEO_MIME_TYPES)
    {
      if (str.compareTo(mime) == 0)
      {
        mediaType = 3;
        break;
      }
    }
    return mediaType;
  }
  
  public static boolean isVideo(String mime)
  {
    boolean audioCheckFlag = false;
    if (mime != null)
    {
      audioCheckFlag = (getMediaType(mime) == 3);
    }
    return audioCheckFlag;
  }
  
  public static boolean isAudio(String mime)
  {
    boolean audioCheckFlag = false;
    if (mime != null)
    {
      audioCheckFlag = (getMediaType(mime) == 2);
    }
    return audioCheckFlag;
  }
  
  public static boolean isImage(String mime)
  {
    boolean imageCheckFlag = false;
    if (mime != null)
    {
      imageCheckFlag = (getMediaType(mime) == 1);
    }
    return imageCheckFlag;
  }
}
