package jp.co.prirolix.util;

public class SocketNativeLoader
{
  private static String socketLibrary = "adlnasocket";


  /**
   * Runs once per class loader on first use; if loading fails, the class is unusable and later
   * uses throw NoClassDefFoundError.
   */
  static
  {
    // Initialize the dependency before loading the socket library.
    SsslLoader.load();

    System.loadLibrary(socketLibrary);
  }


  // Calling this forces the static initializer to run.
  public static void ensureLoaded()
  {
  }
}
