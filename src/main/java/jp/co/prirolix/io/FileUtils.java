/*
 * Static bridge to native file-system calls keyed by a path string: a volume id lookup, total and
 * free space, and a call taking uid, gid and mode. The static block loads the shared native
 * library and then runs native_init before any method can be used, so a load failure surfaces as a
 * class initialisation error. FsStatus is a plain holder for the two space values that getFsStatus
 * returns.
 */
package jp.co.prirolix.io;

import jp.co.prirolix.util.CommonNativeLoader;

public class FileUtils
{
    
    private static native boolean native_chmod(String path, int mode);
    
    private static final native void native_init();
    
    private static native boolean native_isExists(String path);
    
    static {
        // 依存するネイティブライブラリを先に読み込む
        CommonNativeLoader.load();
        // Depends on CommonNativeLoader having loaded the library first, as the note above says.
        native_init();
    }
    
    public static native int getFatVolumeId(String path);
    
    public static native FsStatus getFsStatus(String path);
    
    public static native int setPermissions(String path, int uid, int gid, int mode);
    
    /**
     * Inner rather than static class, so Java code can only construct it through an enclosing
     * FileUtils instance, e.g. utils.new FsStatus(total, free).
     */
    public class FsStatus
    {
        private long totalSpace;
        
        private long freeSpace;
        
        public FsStatus(long totalSpace, long freeSpace)
        {
            this.totalSpace = totalSpace;
            this.freeSpace = freeSpace;
        }
        
        /**
         * 空き容量を取得する。
         * 
         * @return 空き容量(単位：バイト)
         */
        public long getFreeSpace()
        {
            return freeSpace;
        }
        
        /**
         * 全体容量を取得する。
         * 
         * @return 全体容量(単位：バイト)
         */
        public long getTotalSpace()
        {
            return totalSpace;
        }
        
    }
    
}
