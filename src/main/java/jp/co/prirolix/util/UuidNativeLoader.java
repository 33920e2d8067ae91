package jp.co.prirolix.util;

public class UuidNativeLoader
{
  private static String uuidLibrary = "adlnauuid";


  static
  {
    // A repeat call for the same name in one class loader is ignored by the JVM.
    System.loadLibrary(uuidLibrary);
  }


  // Calling this forces the static initializer to run.
  public static void ensureLoaded()
  {
  }
}
