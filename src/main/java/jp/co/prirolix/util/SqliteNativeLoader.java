package jp.co.prirolix.util;

public class SqliteNativeLoader
{
  private static String sqliteLibrary = "adlnasqlite";


  static
  {
    // Name is mapped by the platform, e.g. libadlnasqlite.so, and searched on java.library.path.
    System.loadLibrary(sqliteLibrary);
  }


  // Calling this forces the static initializer to run.
  public static void ensureLoaded()
  {
  }
}
