/*
 * Reads EXIF data from an image path using ExifInterface and gives the embedded thumbnail,
 * orientation and capture time. If the path is null or cannot be read, each getter returns its
 * default: null, 0 or null.
 */
package com.ralverio.nasneaccess.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import java.io.IOException;

// EXIF情報を読み出すためのクラス。
public class ExifReader {
    // EXIF読み出し
    private android.media.ExifInterface exif = null;

    // 指定されたパスからEXIF情報を読み出します。
    public ExifReader(String path) {
        // 説明：ファイルパスよりexifinterfaceクラスを生成

        if (path != null) {
            try {
                // On IOException the error is logged and exif stays null, so every getter falls
                // back to its default.
                exif = new android.media.ExifInterface(path);
            } catch (IOException ex) {
                Logger.logException(ex);
            }
        }
    }

    // 写真画像のサムネイルを取得します。
    public Bitmap getThumbnail() {
        // 説明：サムネイルイメージを取得
        Bitmap bmp = null;
        if (exif != null) {
            byte[] blob = exif.getThumbnail();
            if (blob != null) {
                // Decodes the embedded thumbnail bytes. BitmapFactory returns null if they are not
                // a decodable image.
                bmp = BitmapFactory.decodeByteArray(blob, 0x0, blob.length);
            }
        }
        return bmp;
    }

    // 写真画像の回転情報を取得します。
    public int getOrientation() {
        // 説明：回転情報を取得
        int obj = 0;
        if (exif != null) {
            // Returns 0 when the tag is missing, which is not one of the defined EXIF orientation
            // values.
            obj = exif.getAttributeInt("Orientation", 0);
        }
        return obj;
    }

    // 写真の撮影時間を取得します。
    public String getDateTime() {
        // 説明：撮影時間情報を取得
        String obj = null;
        if (exif != null) {
            // Returns the tag's raw string as stored in the file, or null when it is absent.
            obj = exif.getAttribute("DateTime");
        }
        return obj;
    }
}
