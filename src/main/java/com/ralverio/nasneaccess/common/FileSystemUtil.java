/*
 * Collects static helpers for file work on Android. They locate removable storage from
 * /proc/mounts or the app's external files directories, probe whether a path is writable,
 * serialize objects to and from files, delete files and directory trees, and classify file names
 * by extension. Each copy or move runs on a new thread and reports through CopyProgressListener in
 * this order: onStart, onProgress per chunk, onError on an exception, and onFinished last. All
 * such workers share the static cancelled flag, which each worker clears when it starts and cancel
 * sets, so a cancel reaches whichever worker is looping at that moment.
 */
package com.ralverio.nasneaccess.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Locale;

/**
 *  Utility methods that operating file system.
 *  Copy and Move operations are working with background thread.
*/
public class FileSystemUtil {

    // 途中でキャンセルするためのフラグ.
    private static boolean cancelled = false;

    // ファイルコピー, リムーブの完了時に通知するリスナ.
    public interface CopyProgressListener {
        /**
         * 開始通知.
         * @param total_size 移動、コピー時のファイルサイズ.
         */
        void onStart(long total_size);

        /**
         * 進捗状況通知.
         * @param progress 現在の進捗状態(byte). 単位はバイト.
         * @param total_size 移動、コピー時のファイルサイズ (byte). 単位はバイト.
         */
        void onProgress(long progress, long total_size);

        /**
         * 完了通知.
         * @param success trueなら成功、falseなら失敗.
         */
        void onFinished(boolean success);

        /**
         * エラー通知
         * <br>エラー発生時に onFinished(false) を呼び出す前に呼び出されます。<br>
         * コード一覧は下記のようになります。<br>
         * <p><table border=1>
         * <tr><td>コード</td><td> 詳細 </td></tr>
         * <tr><td>-30</td><td> I/O error </td></tr>
         * <tr><td>-11</td><td> File not found </td></tr>
         * </table></p>
         *
         * @param code 発生したエラーのコード
         */
        void onError(int code);
    }

    /**
     * 外部ストレージのパスを取得する。
     *
     * external storage : /Android/data 以下などで共有された領域 (no root environment)
     * external storage : External Storage (internal Storage area)
     * removable storage : microSD, USB Storage
     *
     */
    static public String findExternalStoragePath(Context context) {
        // Stays null when SECONDARY_STORAGE is unset on releases below M, or when no mount point
        // equals any of its entries.
        String removable_path = null;

        // いったんroot権限なしで使える領域を取得
        String misc_storage_path = System.getenv("SECONDARY_STORAGE");

        // On M and later with the variable unset, the answer comes from the app's external files
        // directories instead of the mount table.
        if (misc_storage_path == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                removable_path = findRemovableStoragePath(context);
            }
        } else {
            // The variable holds a colon-separated list, e.g. "/storage/sdcard1:/storage/usbdisk"
            // gives two candidates, each compared against the mount points below.
            String[] misc_storage = misc_storage_path.split(":");

            // SECONDARY_STORAGEの中からremovable_storageを抜き出す
            final String proc_mountfile_path = "/proc/mounts";
            BufferedReader reader = null;

            try {
                reader = new BufferedReader(new FileReader(proc_mountfile_path));
                // 1行ずつ分ける
                String line;
                // The break only leaves the inner loop, so scanning goes on and the last
                // /proc/mounts line whose mount point equals any candidate decides the result.
                while ((line = reader.readLine()) != null) {
                    String[] line_tokens = line.split("\\s+");
                    // 2番目の項目がマウントポイント
                    for (String anotherPath : misc_storage) {
                        // Each mount line is split on whitespace into device, mount point, type,
                        // options and so on, so index 1 is the mount point.
                        if (line_tokens[1].equals(anotherPath)) {
                            removable_path = anotherPath;
                            break;
                        } // if
                    } // for
                } // while
            } catch (FileNotFoundException e) {
                Logger.logException(e);
            } catch (IOException e) {
                Logger.logException(e);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Logger.logException(e);
                    }
                }
            }
        }

        return removable_path;
    }


    /**
     *
     * マウントデバイスを取得する。
     *
     * @param absolutePath from root
     * @return String mount device name
     */
    public static String getMountDeviceForPath(String absolutePath){
        // Returns null only when /proc/mounts can't be read or is empty; read errors are logged,
        // not thrown.
        String mountDevice = null;
        final String proc_mountfile_path = "/proc/mounts";
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(proc_mountfile_path));
            // 1行ずつ分ける
            String line;
            while ((line = reader.readLine()) != null) {
                String[] line_tokens = line.split("\\s+");
                // 1番目の項目がデバイス、2番目の項目がマウントポイント
                if (mountDevice == null || absolutePath.startsWith(line_tokens[1])) {
                    mountDevice = line_tokens[0];
                }
            }
        } catch (FileNotFoundException e) {
            Logger.logException(e);
        } catch (IOException e) {
            Logger.logException(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Logger.logException(e);
                }
            }
        }
        return mountDevice;
    }

    /**
     * コピーやリムーブなどを中断する.
     *
     * Async APIから呼ばれたときだけ有効.
     * 呼ばれた後は、コピーやリムーブのonFinishedイベントが発生.
    */
    public static void cancel() {
        // Every worker resets the flag at the start of run, so a call made before the worker
        // reaches that reset has no effect; a call while a worker loops stops it before its next
        // chunk is written.
        cancelled = true;
    }

    /**
     * 指定のファイルを同期削除する。
     *
     * @param  file_abs_path 削除対象のファイルの絶対パス
     * @return true       成功。
     */
    public static boolean deleteFile(File file_abs_path) {

        boolean success = false;

        // Directories, missing paths and null all give false; only an existing regular file is
        // passed to File.delete.
        if (file_abs_path != null && file_abs_path.isFile()) {
            success = file_abs_path.delete();
        }

        return success;
    }

    /**
     * 指定のファイルをコピーする(非同期版).
     *
     * @param from コピー元のファイルのパス
     * @param to コピー先のファイルのパス
     * @param listener コピー進捗状況および完了を通知するリスナ
     * @return true       コピー開始できたことを意味する.
     *                    コピー失敗時はlistenerに通知される.
     */
    public static boolean copyFileAsync(final File from,
                                        final File to,
                                        final CopyProgressListener listener) {

        boolean success = false;

        // The source must be an existing regular file and differ from the target path; otherwise
        // no thread starts, false is returned and the listener gets no callback.
        if (from != null && to != null
                && from.isFile()
                && !from.equals(to)) {
            success = true;
            // listenerで通知するため別スレッドでコピー.
            // 本メソッドでのtrue/falseはコピー開始したことを意味する.
            // コピー失敗時はlistenerに通知される.
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {

                    // Shared with every other worker and with cancel, so starting a new copy
                    // clears a cancel meant for an earlier one.
                    cancelled = false;  // フラグ初期化

                    FileInputStream in = null;
                    FileOutputStream out = null;

                    // Turns false on cancel or on any exception and is what onFinished finally
                    // receives.
                    boolean finished = true;   // 成功/失敗フラグ

                    try {
                        // Read once before the streams open; every onProgress call reports against
                        // this same total.
                        long total_size = from.length();

                        if (listener != null) {
                            // All listener callbacks run on this worker thread, not on the thread
                            // that called copyFileAsync.
                            listener.onStart(total_size);
                        }

                        in = new FileInputStream(from);
                        // If this throws FileNotFoundException, in is already open and out is
                        // still null, which the catch below uses to report -30 instead of -11.
                        out = new FileOutputStream(to);

                        long progress = 0;
                        byte[] buffer = new byte[4096];
                        int bytes_read = 0;

                        // read returns -1 at end of file. The cancel check sits after the read and
                        // before the write, so the chunk just read is dropped. For a 10000-byte
                        // file the listener sees progress 4096, 8192, then 10000.
                        while ((bytes_read = in.read(buffer)) > 0) {
                            if (cancelled) {
                                finished = false;
                                break;  // 終了確定処理へ.
                            }
                            out.write(buffer, 0, bytes_read);
                            progress += bytes_read;
                            if (listener != null) {
                                listener.onProgress(progress, total_size);
                            }
                        }
                    } catch (FileNotFoundException nof) {
                        finished = false;   // 失敗


                        // コピー元が開けなければ File not found, コピー先が開けなければ I/O error
                        int error_code = -11;
                        // Source failed to open: both streams null, code -11. Destination failed
                        // to open: in open, out null, code -30.
                        if (in != null && out == null) {
                            error_code = -30;
                        }
                        if (listener != null) {
                            listener.onError(error_code);
                        }
                    } catch (IOException ioe) {
                        // Read or write failures after both streams opened are all reported as
                        // -30.
                        finished = false;   // 失敗

                        if (listener != null) {
                            listener.onError(-30);  // I/O error
                        }
                    } finally {

                        // 終了処理
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                                Logger.logException(e);
                            }
                        }

                        // The timestamp and the cancel cleanup only run when out is non-null, that
                        // is, once the target stream was opened by this call.
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException e) {
                                Logger.logException(e);
                            }

                            // copy actual last modified date
                            to.setLastModified(from.lastModified());

                            /* check cancel or not */
                            if (cancelled) {
                                // A cancelled copy removes the partial target, so only complete
                                // copies stay at the destination.
                                to.delete();
                            }
                        }

                        // 完了通知. in, out の close漏れがないように、必ず finally節の中の最後におく.
                        if (listener != null) {
                            listener.onFinished(finished);
                        }
                    }
                }
            });
            t.start();
        }

        return success;
    }

    /**
     * オブジェクトをファイルに書き込む.
     *
     * @param filePath 書き込み先のファイルパス。
     * @param object 書き込むオブジェクト.
     *                        失敗原因はログで確認.
     * @return boolean true:成功
     */
    public static boolean writeObject(String filePath, Object object) {

        boolean success = false;
        // FileOutputStream truncates any existing file at the path. A non-Serializable object
        // makes writeObject throw an IOException subclass, which is logged and gives false.
        File file = new File(filePath);
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;

        try {
            fos = new FileOutputStream(file);
            oos = new ObjectOutputStream(fos);

            oos.writeObject(object);
            oos.flush();

            // Set only after flush, so true means the whole object stream was pushed to the file
            // stream.
            success = true;
        } catch (FileNotFoundException nof) {
            Logger.logException(nof);
        } catch (IOException ioe) {
            Logger.logException(ioe);
        } finally {
            // The file stream is closed before the object stream wrapping it; the object stream
            // is flushed before success is set, so no data is left buffered at this point.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Logger.logException(e);
                }
            }

            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {
                    Logger.logException(e);
                }
            }
        }

        return success;
    }


    /**
     * Returns the root of the first removable volume among the app's external files directories,
     * or null when the context is null or no volume is removable.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static String findRemovableStoragePath(Context context){
        String path = null;

        if(context != null){
            String file_path;
            // One entry per storage volume, primary first; an entry is null while its volume is
            // unavailable, hence the null check.
            File[] files = context.getExternalFilesDirs(null);
            for (File file : files) {
                if (file != null) {
                    file_path = file.getAbsolutePath();
                    Logger.logWarning("NcbFileSystemUtility", "external storage path = " + file_path);

                    if (Environment.isExternalStorageRemovable(file)) {
                        // Cuts the app-specific suffix to get the volume root, e.g.
                        // "/storage/ABCD-1234/Android/data/pkg/files" becomes
                        // "/storage/ABCD-1234"; the break makes the first removable volume win.
                        path = file_path.substring(0, file_path.indexOf("/Android/data/"));
                        break;
                    }
                }
            }
        }
        return path;
    }

    // ファイル名からMIMEタイプを取得する.
    // 拡張子は大文字小文字の区別がないため予め小文字に変換する.
    // また、拡張子 mpo の場合は image/jpeg と判断する.
    public static String getMimeType(String file_name) {

        String extension = null;
        String mime_type = null;

        // A name without a dot returns null before any lookup; a null name throws
        // NullPointerException.
        final int BEGIN_INDEX = file_name.lastIndexOf('.');
        if (BEGIN_INDEX == -1) {
            // 拡張子が無いファイル名だった場合.
            return null;
        }

        final String EXTENSION_DOT = file_name.substring(BEGIN_INDEX);
        // The dot-prefixed, lowercased suffix is reduced to the bare extension, e.g. "Clip.MP4"
        // gives ".mp4", then "mp4", then "video/mp4" from the map; an extension the map doesn't
        // know yields null.
        extension = MimeTypeMap.getFileExtensionFromUrl(EXTENSION_DOT.toLowerCase(Locale.ENGLISH));

        if (0 == extension.compareToIgnoreCase("mpo")) {
            mime_type = "image/jpeg";
        } else {
            MimeTypeMap mime_type_map = MimeTypeMap.getSingleton();
            mime_type = mime_type_map.getMimeTypeFromExtension(extension);
        }

        return mime_type;
    }

    /**
     * 対象ディレクトリ以下を再帰的に削除する.
     * 対象ディレクトリ自身も削除される.
     *
     * @param dir 削除対象のディレクトリ
     * @return boolean 成功:true, 失敗:false
     */
    public static boolean deleteRecursively(File dir) {
        // Starts true so an empty directory goes straight to deleting itself.
        boolean success = true;
        // listFiles returns null for a path that is not a readable directory; that counts as a
        // failed delete.
        File[] files = dir.listFiles();
        // listFiles also returns null for a plain file, so passing a file here gives false.
        if (files == null) {
            return false;
        }
        // Stops at the first child that can't be removed, leaving the remaining children and the
        // directory itself in place and returning false.
        for (File file : files) {
            if (file.isDirectory() ) {
                // Subdirectories are emptied and removed by this same method before the loop moves
                // on.
                success = deleteRecursively(file);
                if (!success) {
                    break;
                }
            } else {
                success = file.delete();
                if (!success) {
                    break;
                }
            }
        }
        if (success) {
            success = dir.delete();
        }
        return success;
    }

    /**
     * 指定のファイルを移動させる(非同期版).
     * コピー後に移動元のファイルを削除する.
     *
     * @param from 移動元のファイルパス
     * @param to 移動先のファイルのパス
     * @param listener 処理完了を通知するリスナ
     * @return boolean true:移動開始できた, false:開始できなかった
     *                 移動失敗時はlistenerに通知される.
     */
    public static boolean moveFileAsync(final File from, final File to, final CopyProgressListener listener) {
        boolean success = false;
        // Same guard as copyFileAsync: false and no callbacks when the source isn't a regular file
        // or equals the target.
        if (from != null && to != null
                && from.isFile()
                && !from.equals(to)) {
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {

                    cancelled = false; // reset cancel flag
                    FileInputStream in = null;
                    FileOutputStream out = null;

                    // Stays 0 if an exception ends the copy before the timestamp is read, and that
                    // 0 is what the finally block applies to the target.
                    long modify_date = 0;
                    boolean finished = true;
                    try {
                        long total_size = from.length();

                        if (listener != null) {
                            listener.onStart(total_size);
                        }

                        in = new FileInputStream(from);
                        out = new FileOutputStream(to);

                        long total = 0;
                        byte[] buffer = new byte[4096];
                        int length = 0;

                        // Same chunked loop as copyFileAsync: a cancel drops the chunk just read
                        // and leaves finished false.
                        while ((length = in.read(buffer)) > 0) {
                            if (cancelled) {
                                finished = false;
                                break;
                            }
                            out.write(buffer, 0, length);
                            total += length;
                            if (listener != null) {
                                listener.onProgress(total, total_size);
                            }
                        }

                        // Read before the source is deleted, because once the file is gone its
                        // lastModified returns 0.
                        modify_date = from.lastModified();

                        // Actual Move Process
                        if (finished) {
                            // Only a copy that ran to end of file without a cancel removes the
                            // source, which is what turns the copy into a move.
                            from.delete(); // copy completed
                        }

                    } catch (FileNotFoundException nof) {
                        finished = false;

                        if (listener != null) {
                            // Unlike copyFileAsync, a failure to open either the source or the
                            // target is reported as -11 here.
                            listener.onError(-11);  // File not found
                        }
                    } catch (IOException ioe) {
                        finished = false;

                        if (listener != null) {
                            listener.onError(-30);  // I/O error
                        }
                    } finally {


                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                                Logger.logException(e);
                            }
                        }

                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException e) {
                                Logger.logException(e);
                            }

                            // copy actual last modified date
                            to.setLastModified(modify_date);

                            /* check cancel or not */
                            if (cancelled && !finished) {
                                to.delete();
                            }
                        }

                        if (listener != null) {
                            // Runs on the worker thread after both streams are closed, as the last
                            // callback of the move.
                            listener.onFinished(finished);
                        }
                    }
                }
            });
            t.start();
            success = true; // Async-taskの起動は完了したので
        }
        return success;
    }

    /**
     * 指定のデバイスに書き込み可能かどうかの判定。
     *
     * @param root_path 判定対象のデバイス。
     * @return boolean 書き込み可否。true = 書き込み可
     */
    public static boolean isWritable(String root_path) {
        boolean writable = false;
        String tmp_dir_name = "__temp__";
        // Up to 10 names are tried, "__temp__", "__temp___" and so on, adding an underscore while
        // a name is taken; if all 10 exist the result is false and nothing is written.
        int trial_count = 10;

        for (int i = 0; i < trial_count; i++) {
            File tmpDir = new File(root_path + File.separator + tmp_dir_name);

            if (tmpDir.exists()) {
                // already exist temp, create next name.
                tmp_dir_name += "_";
            } else {
                // create file if exception thrown so not writable.
                try {
                    // Creates and then removes an empty regular file; an IOException, e.g. on a
                    // read-only volume, leaves writable false.
                    tmpDir.createNewFile();
                    tmpDir.delete();
                    writable = true;
                } catch (IOException ignored) {
                }

                // The loop ends after the first free name whether or not creation succeeded.
                break;
            }
        }

        return writable;
    }

    /**
     * ファイルからオブジェクトの読み込み.
     *
     * @param file_path 読み込み元ファイルパス
     * @return Object 読み込み成功時:オブジェクト, 失敗時:null.
     *                        失敗原因はログで確認.
     */
    public static Object readObjectFromFile(String file_path) {

        // null is returned on any failure and also when the stored object was itself null, so
        // callers can't tell the two apart.
        Object object = null;
        File file = new File(file_path);
        FileInputStream fis = null;
        ObjectInputStream ois = null;

        try {
            fis = new FileInputStream(file);
            ois = new ObjectInputStream(fis);

            // ClassNotFoundException arises when the stream names a class this process can't load;
            // it is logged like the I/O errors.
            object = ois.readObject();
        } catch (FileNotFoundException nof) {
            Logger.logException(nof);
        } catch (IOException ioe) {
            Logger.logException(ioe);
        } catch (ClassNotFoundException cnf) {
            Logger.logException(cnf);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Logger.logException(e);
                }
            }

            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    Logger.logException(e);
                }
            }
        }

        return object;
    }

    /**
     * ビデオの拡張子であるか
     *
     * @param extension 拡張子. 拡張子の区切り文字 "." を含んではいけない.
     * @return true:ビデオの拡張子
     */
    public static boolean isVideoExtension(String extension) {
        // Compared case-insensitively, so "MP4" matches; a value with the leading dot such as
        // ".mp4" never matches, and null throws.
        return (extension.equalsIgnoreCase("mp4") || extension.equalsIgnoreCase("m4v")
                || extension.equalsIgnoreCase("3gp") || extension.equalsIgnoreCase("m2ts")
                || extension.equalsIgnoreCase("mts") || extension.equalsIgnoreCase("ts")
                || extension.equalsIgnoreCase("tts") || extension.equalsIgnoreCase("m2t"));
    }

    /**
     * ビデオの拡張子であるか
     *
     * @param extension 拡張子. 拡張子の区切り文字 "." を含んではいけない.
     * @return true:ビデオの拡張子
     */
    public static boolean isMpegExtension(String extension) {
        // Covers a separate set of formats from isVideoExtension with no shared entry, which is
        // why isMediaFileName tests both.
        return (extension.equalsIgnoreCase("mpg") || extension.equalsIgnoreCase("mpeg")
                || extension.equalsIgnoreCase("m1v") || extension.equalsIgnoreCase("m2p")
                || extension.equalsIgnoreCase("vob") || extension.equalsIgnoreCase("avi")
                || extension.equalsIgnoreCase("wmv") || extension.equalsIgnoreCase("divx")
                || extension.equalsIgnoreCase("xvid"));
    }

    /**
     * 音声ファイルの拡張子の判定。
     *
     * @param extension 拡張子. 拡張子の区切り文字 "." を含んではいけない.
     * @return true:音声ファイルの拡張子
     */
    public static boolean isAudioExtension(String extension) {
        // The inner parentheses don't change the result, since every term is joined by ||.
        return (extension.equalsIgnoreCase("wav") || extension.equalsIgnoreCase("mp3")
                || extension.equalsIgnoreCase("aac") || extension.equalsIgnoreCase("m4a")
                || extension.equalsIgnoreCase("m4b") || extension.equalsIgnoreCase("3g2") || extension
                .equalsIgnoreCase("3gp2"))
                || extension.equalsIgnoreCase("wma") || extension.equalsIgnoreCase("flac");
    }

    /**
     * JPEG/TIFF拡張子であるか。
     *
     * @param extension 拡張子。jpgなど。
     * @return true:対応形式の拡張子, false:非対応形式の拡張子
     */
    public static boolean isJpegTiffExtension(String extension) {
        // mpo is grouped with the JPEG types, in line with getMimeType answering image/jpeg for
        // it.
        return extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg")
                || extension.equalsIgnoreCase("tif") || extension.equalsIgnoreCase("tiff")
                || extension.equalsIgnoreCase("mpo");
    }

    /**
     * BMP/GIF/PNG拡張子であるか。
     *
     * @param extension 拡張子
     * @return bool.
     */
    public static boolean isRasterImageExtension(String extension) {
        // Case-insensitive like the other extension tests; no other type is accepted.
        return extension.equalsIgnoreCase("bmp") || extension.equalsIgnoreCase("gif")
                || extension.equalsIgnoreCase("png");
    }

    /**
     * メディアファイル名かどうかの判定.
     *
     * @param file_name ファイル名
     * @return boolean  メディアファイルの場合：true, そうでない場合：false.
     */
    public static boolean isMediaFileName(String file_name) {
        // 拡張子以外のファイルはすべて除外.
        String extension = "";
        // Everything after the last dot is the extension, e.g. "a.b.MTS" gives "MTS"; with no dot
        // it stays empty and matches neither extension list.
        final int BEGIN_INDEX = file_name.lastIndexOf('.');
        if (BEGIN_INDEX != -1) {
            extension = file_name.substring(BEGIN_INDEX + 1);
        }

        // Audio and raster image extensions are not checked, so "song.mp3" and "pic.png" return
        // false. The JPEG test gets the whole name and extracts the extension itself.
        if (FileSystemUtil.isVideoExtension(extension)) {
            return true;
        }
        else if (FileSystemUtil.isMpegExtension(extension)) {
            return true;
        }
        else if (isJpegFileName(file_name)) {
            return true;
        }
        return false;
    }

    /**
     * JPEGファイル名かどうかの判定.
     *
     * @param file_name ファイル名
     * @return boolean  Jpegの場合：true, そうでない場合：false.
     */
    public static boolean isJpegFileName(String file_name) {
        // Without a dot the whole name is compared, so a file named just "jpg" counts as JPEG;
        // with a dot, only the text after the last one is compared.
        final int BEGIN_INDEX = file_name.lastIndexOf('.');
        if (BEGIN_INDEX != -1) {
            file_name = file_name.substring(BEGIN_INDEX + 1);
        }

        return (file_name.equalsIgnoreCase("jpg") || file_name.equalsIgnoreCase("jpeg"))
                || file_name.equalsIgnoreCase("mpo");
    }

    /**
     * MP4/3GPファイル名かどうかの判定.
     *
     * @param file_name ファイル名
     * @return boolean  MP4/3GPの場合：true, そうでない場合：false.
     */
    public static boolean isMp4Or3gpFileName(String file_name) {
        // Same extraction as isJpegFileName; 3g2 and 3gp2 are accepted alongside mp4 and 3gp,
        // case-insensitively.
        final int BEGIN_INDEX = file_name.lastIndexOf('.');
        if (BEGIN_INDEX != -1) {
            file_name = file_name.substring(BEGIN_INDEX + 1);
        }

        return (file_name.equalsIgnoreCase("mp4") || file_name.equalsIgnoreCase("3gp")
                || file_name.equalsIgnoreCase("3g2") || file_name.equalsIgnoreCase("3gp2"));
    }
}
