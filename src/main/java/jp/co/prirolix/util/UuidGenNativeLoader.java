package jp.co.prirolix.util;

public class UuidGenNativeLoader
{
  private static String uuidGenLibrary = "adlnauuidgen";


  static
  {
    // Throws UnsatisfiedLinkError when the library is missing, failing class initialization.
    System.loadLibrary(uuidGenLibrary);
  }


  // Calling this forces the static initializer to run.
  public static void ensureLoaded()
  {
  }
}
