/*
 * Static helpers for the UI. They turn program records into genre labels, time-range strings and
 * icon indices, and format file sizes, bitrates and durations. They also build thumbnail and
 * corner-shadow bitmaps, derive list index labels from the first character of a name, and map
 * remote-device folder paths to icons and display names. Most methods read only their arguments,
 * Android resources, RemoteDeviceCache or SettingsStore. The exceptions are three mutable static
 * fields: a refresh deadline that shouldRefresh, resetRefreshDeadline and extendRefreshDeadline
 * share to allow one refresh per 300 ms, and a window size stored by setWindowRect and read back
 * by its getters.
 */
package com.ralverio.nasneaccess.common.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ListView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.FileSystemUtil;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.MimeTypes;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.common.CompatUtils;
import com.ralverio.nasneaccess.guide.ChannelService;
import com.ralverio.nasneaccess.guide.ProgramInfo;
import com.ralverio.nasneaccess.guide.RecordedProgram;
import com.ralverio.nasneaccess.guide.ProgramInfo.AudioComponent;
import com.ralverio.nasneaccess.guide.ProgramInfo.Genre;
import com.ralverio.nasneaccess.preferences.SettingsStore;

import java.io.File;
import java.text.Normalizer;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * UIで共通して使われる処理をstaticなメソッドとしてまとめたクラスです。
 *
 */
public class UiUtility {

    /**
     * ファイルサイズの単位(B, KB, MB, GB, TB)の文字列リソースIDです。
     */
    private static final int[] sizeUnitStringIds = {
            R.string.unit_bytes, R.string.unit_kilobytes, R.string.unit_megabytes,
            R.string.unit_gigabytes, R.string.unit_terabytes};

    /**
     * ビットレートの単位の文字列リソースIDです。
     */
    private static final int[] bitrateUnitStringIds = {
            R.string.unit_kbps, R.string.unit_mbps, R.string.unit_gbps};

    /**
     * Wall-clock time in milliseconds before which shouldRefresh answers false. Zero or less means
     * no deadline is pending, so the next shouldRefresh call is let through. It is one value
     * shared by every caller in the process.
     */
    private static long refreshDeadline = 0;

    /**
     * Width last passed to setWindowRect; it stays 0 until that method runs, so getWindowWidth
     * returns 0 before then.
     */
    private static int windowWidth = 0;

    /**
     * Height last passed to setWindowRect, 0 until it is first called.
     */
    private static int windowHeight = 0;



    /**
     * Maps an extended genre id to an icon index for getItemIconIndex. Only ids whose top byte is
     * 0xE1 qualify. The third hex digit then picks 16, 17 or 18, indices past the 0–15 range a
     * single major-category digit can produce. Example: 0xE110 passes the 0xFF00 test, (0x10 >> 4)
     * is 1, so the result is 17.
     */
    private static int getSubtypeCode(int genreCode) {

        // Stays -1 when the id is outside the 0xE1xx block or its third hex digit is 3 or more;
        // callers read -1 as "no icon".
        int itemCode = -1;

        // 拡張用に確保されているジャンル
        if ((genreCode & 0xFF00) == 0xE100) {
            // サブジャンルの大分類を取得
            switch ((genreCode & 0x00F0) >> 4) {
                case 0:
                    itemCode = 16;
                    break;

                case 1:
                    itemCode = 17;
                    break;

                case 2:
                    itemCode = 18;
                    break;
            }
        }

        return itemCode;
    }

    /**
     * ミリ秒を日数に変換します。端数は切り上げ、負の値の場合は-1を返します。
     */
    public static int toDaysCeil(long time) {
        // Result for zero input. The else-if below turns every negative input into -1.
        int result = 0;
        if (time > 0) {
            // Whole days by integer division, with 86,400,000 ms per day; the long literal keeps
            // the product from being computed in int.
            result = (int)(time / (60 * 60 * 24 * 1000L));

            // Any remainder rounds up: 1 ms gives 1, 86,400,000 gives exactly 1, and 86,400,001
            // gives 2.
            if (time % (60 * 60 * 24 * 1000L) != 0) {
                ++result;
            }

        } else if (time < 0) {
            result = -1;
        }
        return result;
    }

    /**
     * 一覧の列数を取得します。
     */
    public static int getColumnCount(Context inContext) {

        // Read from an integer resource, so the count can differ between resource configurations
        // such as screen size or orientation without any code change.
        return inContext.getResources().getInteger(R.integer.list_column_count);
    }

    /**
     * 番組に対応するアイコン番号を取得します。
     *
     * @return アイコン番号を取得します。関連アイコンなしの場合、-1を返します。
     */
    public static int getItemIconIndex(Genre inFirstGenre) {

        Logger.logObject(inFirstGenre);

        // Returned as -1 for any genre type other than 2, 3 or 4, and for major digits 0xC and
        // 0xD.
        int iconId = -1;

        // Only genre types 2, 3 and 4 carry an id this method decodes; every other type takes the
        // default branch and yields -1.
        switch (inFirstGenre.getGenreType()) {
            case 2:
            case 3:
            case 4:

                // The top hex digit of this id (bits 12–15) is the major category, and in the
                // default branch it becomes the icon index itself.
                int genreCode = inFirstGenre.getGenreId();

                // 大分類のジャンルを取得
                switch ((genreCode & 0xF000) >> 12) {
                    // These two major digits have no icon, so iconId stays -1.
                    case 0x0C:
                    case 0x0D:
                        // 予備
                        break;

                    // 拡張用に確保されているジャンル
                    case 0x0E: {
                        // Major digit 0xE is resolved by getSubtypeCode to 16, 17, 18 or -1,
                        // depending on the second and third hex digits.
                        iconId = getSubtypeCode(genreCode);
                    }
                    break;

                    default:
                        // Any other major digit is the index directly: 0x3100 gives 3 and 0xF000
                        // gives 15.
                        iconId = (genreCode & 0xF000) >> 12;
                        break;
                }
                break;

            default:
                break;
        }

        return iconId;
    }

    /**
     * フォルダの種類に対応するアイコン番号を取得します。
     *
     * @param inFile
     *            ファイル
     * @param inUploadFolderPath
     *            オートアップロードフォルダのパス 関係ない場合はnull
     * @return アイコン番号
     */
    public static int getFolderIconId(File inFile, String inUploadFolderPath) {
        // Checks run in a fixed order and the first match wins: the external storage root, then
        // the upload folder, then five public directories, and otherwise the plain folder icon.
        int iconId;
        // File.equals compares abstract paths, so this match is exact and case-sensitive, unlike
        // the equalsIgnoreCase checks below.
        if (inFile.equals(Environment.getExternalStorageDirectory())) {
            // 外部ストレージのルート
            iconId =
                    R.drawable.folder_icon_storage_root;
        } else if (inUploadFolderPath != null && inFile.getPath().equalsIgnoreCase(inUploadFolderPath)) {
            // The upload folder gets the same icon as the storage root. A null inUploadFolderPath
            // skips this check entirely.
            iconId =
                    R.drawable.folder_icon_storage_root;
        } else {
            // Each public directory path is fetched again for each comparison and matched ignoring
            // case. Only the directory itself matches, not its subfolders.
            if (inFile.getPath().equalsIgnoreCase(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath())) {
                // DCIMフォルダの場合
                iconId =
                        R.drawable.folder_icon_dcim;
            } else if (inFile.getPath().equalsIgnoreCase(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath())) {
                // Picturesフォルダの場合
                iconId =
                        R.drawable.folder_icon_pictures;
            } else if (inFile.getPath().equalsIgnoreCase(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getPath())) {
                // Moviesフォルダの場合
                iconId =
                        R.drawable.folder_icon_movies;
            } else if (inFile.getPath().equalsIgnoreCase(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath())) {
                // Musicフォルダの場合
                iconId =
                        R.drawable.folder_icon_music;
            } else if (inFile.getPath().equalsIgnoreCase(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath())) {
                // Downloadsフォルダの場合
                iconId =
                        R.drawable.folder_icon_downloads;
            } else {
                // 上記以外のフォルダに関しては、通常フォルダでよい
                iconId =
                        R.drawable.folder_icon_normal;
            }
        }
        return iconId;
    }

    /**
     * ファイルの拡張子に対応するアイコン番号を取得します。
     *
     * @param extension
     *            拡張子(ドットなし)
     * @return アイコン番号
     */
    public static int getExtensionIconId(String extension) {
        // 拡張子に該当する場合はアイコンを返す
        if (FileSystemUtil.isVideoExtension(extension)) {
            // The FileSystemUtil predicates are tried in this order, and the first one that
            // accepts the extension decides the icon. An extension accepted by more than one of
            // them gets the earliest icon. The literal lists below compare ignoring case and
            // expect the extension without its dot.
            return R.drawable.file_icon_video;
        } else if (FileSystemUtil.isMpegExtension(extension)) {
            return R.drawable.file_icon_mpeg;
        } else if (FileSystemUtil.isAudioExtension(extension)) {
            return R.drawable.file_icon_audio;
        } else if (FileSystemUtil.isJpegTiffExtension(extension)) {
            return R.drawable.file_icon_jpeg;
        } else if (FileSystemUtil.isRasterImageExtension(extension)) {
            return R.drawable.file_icon_image;
        } else if (extension.equalsIgnoreCase("htm") || extension.equalsIgnoreCase("html")
                || extension.equalsIgnoreCase("css")) {
            return R.drawable.file_icon_html;
        } else if (extension.equalsIgnoreCase("txt")) {
            return R.drawable.file_icon_text;
        } else if (extension.equalsIgnoreCase("rtf") || extension.equalsIgnoreCase("pdf")
                || extension.equalsIgnoreCase("doc") || extension.equalsIgnoreCase("docx")
                || extension.equalsIgnoreCase("xls") || extension.equalsIgnoreCase("xlsx")
                || extension.equalsIgnoreCase("ppt") || extension.equalsIgnoreCase("pptx")) {
            return R.drawable.file_icon_document;
        } else if (extension.equalsIgnoreCase("zip") || extension.equalsIgnoreCase("gz")
                || extension.equalsIgnoreCase("tgz") || extension.equalsIgnoreCase("lzh")) {
            return R.drawable.file_icon_archive;
        } else if (extension.equalsIgnoreCase("exe")) {
            return R.drawable.file_icon_exe;
        } else {
            // それ以外の場合
            return R.drawable.file_icon_other;
        }
    }

    /**
     * ファイルの種類に対応するアイコン番号をMIMEタイプを考慮して取得します。
     *
     * @param inMimeType
     *            MIMEタイプ
     * @param inName
     *            ファイル名または拡張子のみ。ドットありでもドットなしでも可。
     * @return アイコン番号
     */
    public static int getFileIconIdForName(String inMimeType, String inName) {
        // MIMEタイプがAudioの場合
        if (MimeTypes.isAudio(inMimeType)) {
            // An audio MIME type decides the icon before the name is looked at.
            return R.drawable.file_icon_audio;
        } else if (MimeTypes.isVideo(inMimeType)
                && FileSystemUtil.isAudioExtension(inName.substring(inName.lastIndexOf('.') + 1))) {
            // The video icon is chosen only when the MIME type is video and the name's extension
            // also passes the audio extension check. Other video MIME types fall through to the
            // extension lookup below.
            return R.drawable.file_icon_video;
        } else {
            // The extension is everything after the last dot. With no dot, lastIndexOf gives -1,
            // so substring(0) keeps the whole string. Example: "clip.MP4" yields "MP4", and "mp3"
            // stays "mp3".
            return getExtensionIconId(inName.substring(inName.lastIndexOf('.') + 1));
        }
    }

    /**
     * ソートに使用するチャンネル番号を取得します。
     * 録画済み番組の場合は10で割った値の下3桁を利用します。
     *
     * @param inProgramInfo
     * @return 整形済みの値
     */
    public static long getNormalizedTime(ProgramInfo inProgramInfo) {
        // The sort key is the channel number, not a time value.
        long time = inProgramInfo.getChannelNumber();

        // 録画済み番組か否かの判別
        if (inProgramInfo instanceof RecordedProgram) {
            // Recorded programs drop the last digit and keep the next three: 10230 becomes 1023
            // and then 23, and 1011 becomes 101.
            time = (time / 10) % 1000;
        }
        return time;
    }

    /**
     * 右下の角にグラデーションのかかった影を描いたビットマップを生成します。
     *
     * @param inIntColor
     *            影の色
     * @param inIntImageBoundWidth
     *            ビットマップの幅ピクセル数
     * @param inIntImageBoundHeight
     *            ビットマップの高さピクセル数
     * @param inIntPaddingWidth
     *            影の幅ピクセル数
     * @param inIntPaddingHeight
     *            影の高さピクセル数
     */
    public static Bitmap createCornerShadowBitmap(int inIntColor, int inIntImageBoundWidth,
            int inIntImageBoundHeight, int inIntPaddingWidth, int inIntPaddingHeight) {

        // ARGB_8888 lets the shadow carry per-pixel alpha. A newly created mutable bitmap starts
        // fully transparent, which keeps every pixel outside the shadow rectangle clear.
        Bitmap b =
                Bitmap.createBitmap(inIntImageBoundWidth, inIntImageBoundHeight,
                        Bitmap.Config.ARGB_8888);
        // These equal the requested width and height; the two log calls print each pair side by
        // side.
        int bitmapBoundRight = b.getWidth();
        int bitmapBoundBottom = b.getHeight();

        Logger.logInts(bitmapBoundRight, inIntImageBoundWidth);
        Logger.logInts(bitmapBoundBottom, inIntImageBoundHeight);

        // 影部分の四角を描画
        Canvas canvas = new Canvas(b);
        // The first pass paints the shadow shape in the given colour at its own alpha; the second
        // pass below only scales that alpha down.
        Paint paint = new Paint();
        paint.setColor(inIntColor);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        // Closed path around the rectangle from width-paddingWidth to width in x and from
        // height-paddingHeight to height in y, which is the bottom-right corner. Example: a 100x80
        // bitmap with 10x8 padding fills x 90–100 and y 72–80.
        Path path = new Path();
        path.moveTo(inIntImageBoundWidth - inIntPaddingWidth, inIntImageBoundHeight
                - inIntPaddingHeight);
        path.lineTo(inIntImageBoundWidth - inIntPaddingWidth, inIntImageBoundHeight);
        path.lineTo(inIntImageBoundWidth, inIntImageBoundHeight);
        path.lineTo(inIntImageBoundWidth, inIntImageBoundHeight - inIntPaddingHeight);
        path.lineTo(inIntImageBoundWidth - inIntPaddingWidth, inIntImageBoundHeight
                - inIntPaddingHeight);
        // Filled with FILL_AND_STROKE, so the stroke also covers the rectangle's edge pixels.
        canvas.drawPath(path, paint);

        // グラデーションで透明度をかける
        paint = new Paint();
        // Horizontal gradient along the bottom edge, with alpha running from 0 at the shadow's
        // left edge to 0x80 at the right edge and clamped outside that span. Only alpha matters,
        // because the DST_IN mode below ignores source colour.
        LinearGradient L1 =
                new LinearGradient(inIntImageBoundWidth - inIntPaddingWidth, bitmapBoundBottom,
                        bitmapBoundRight, bitmapBoundBottom, 0x00FFFFFF, 0x80FFFFFF, Shader.TileMode.CLAMP);
        // A second gradient, from the shadow's bottom-left to the bitmap's top-right, again
        // running from 0 to 0x80 alpha.
        LinearGradient L2 =
                new LinearGradient(inIntImageBoundWidth - inIntPaddingWidth, bitmapBoundBottom,
                        bitmapBoundRight, 0, 0x00FFFFFF, 0x80FFFFFF, Shader.TileMode.CLAMP);

        // MULTIPLY combines the two gradients, so the source alpha at each pixel is the product of
        // both. Each factor is at most 0x80/0xFF, so the product stays well below half.
        ComposeShader shader = new ComposeShader(L1, L2, PorterDuff.Mode.MULTIPLY);
        paint.setShader(shader);

        // DST_IN keeps the painted pixels but multiplies their alpha by the shader's alpha. The
        // shadow therefore fades from fully transparent at its left edge toward the right. Without
        // this mode the gradient would be painted over the bitmap instead of masking it.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // Covers the whole bitmap; outside the shadow rectangle the destination is already
        // transparent and stays that way.
        canvas.drawRect(0, 0, bitmapBoundRight, bitmapBoundBottom, paint);

        return b;
    }

    /**
     * サムネイルに枠を重ねたビットマップを生成します。
     *
     * @param inContext
     *            リソースを取得するためのコンテキスト
     * @param inBitmap
     *            サムネイル画像
     */
    public static Bitmap createFramedThumbnail(Context inContext, Bitmap inBitmap) {

        // The inner width and left offset are shared with createAlternateFrameThumbnail, while the
        // inner height and top come from this variant's own dimension resources. Sizes use
        // getDimensionPixelSize and offsets use getDimensionPixelOffset.
        return applyFrameOverlay(
                inContext,
                inBitmap,
                R.drawable.thumbnail_frame,
                inContext.getResources().getDimensionPixelSize(R.dimen.thumbnail_frame_inner_width),
                inContext.getResources().getDimensionPixelSize(R.dimen.thumbnail_frame_inner_height),
                inContext.getResources().getDimensionPixelOffset(R.dimen.thumbnail_frame_left),
                inContext.getResources().getDimensionPixelOffset(R.dimen.thumbnail_frame_top));
    }

    /**
     * サムネイルにもう一方の枠を重ねたビットマップを生成します。
     *
     * @param inContext
     *            リソースを取得するためのコンテキスト
     * @param inBitmap
     *            サムネイル画像
     */
    public static Bitmap createAlternateFrameThumbnail(Context inContext, Bitmap inBitmap) {

        // Same inner width and left offset as createFramedThumbnail. Only the frame drawable,
        // inner height and top offset differ, so the picture sits in a different slot of the
        // second frame.
        return applyFrameOverlay(
                inContext,
                inBitmap,
                R.drawable.thumbnail_frame_secondary,
                inContext.getResources().getDimensionPixelSize(R.dimen.thumbnail_frame_inner_width),
                inContext.getResources().getDimensionPixelSize(R.dimen.thumbnail_frame_secondary_inner_height),
                inContext.getResources().getDimensionPixelOffset(R.dimen.thumbnail_frame_left),
                inContext.getResources().getDimensionPixelOffset(R.dimen.thumbnail_frame_secondary_top));
    }

    /**
     * 画像を上下左右中央で正方形にクロッピングし、
     * 指定サイズに縮小したビットマップを生成します。
     *
     * @param inContext
     *            リソースを取得するためのコンテキスト
     * @param inBitmap
     *            クロッピングするビットマップ
     * @param inSquareWidth
     *            幅のサイズ
     * @param inSquareHeight
     *            高さのサイズ
     * @return クロッピングしたビットマップ
     */
    public static Bitmap createCroppedThumbnail(Context inContext, Bitmap inBitmap, int inSquareWidth,
            int inSquareHeight) {

        // Holds the centered square cut from the source before it is scaled onto the result
        // canvas.
        Bitmap croppedBitmap;

        // The output has exactly the requested size. The cropped square is scaled into it, so
        // unequal width and height stretch the square.
        Bitmap result =
                Bitmap.createBitmap(inSquareWidth, inSquareHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        // Crop excess: wcd is how much wider than tall the source is, and hcd is how much taller
        // than wide. Only one is set per branch, and the other stays 0.
        int hcd = 0;
        int wcd = 0;

        // 横長画像の場合
        if (inBitmap.getWidth() > inBitmap.getHeight()) {
            // 縦幅と横幅の差分を求める
            wcd = inBitmap.getWidth() - inBitmap.getHeight();

            // Landscape: a 400x300 source gives wcd 100, so the crop starts at x 50 and keeps a
            // centered 300x300 square.
            croppedBitmap =
                    Bitmap.createBitmap(inBitmap, wcd / 2, hcd / 2, inBitmap.getWidth() - wcd,
                            inBitmap.getHeight() - hcd);

        }
        // 縦長画像の場合
        else {
            // 縦幅と横幅の差分を求める
            hcd = inBitmap.getHeight() - inBitmap.getWidth();

            // Portrait and square sources land here. A 300x400 source gives hcd 100, a crop at y
            // 50 and a 300x300 square. A square source has hcd 0 and is kept whole.
            croppedBitmap =
                    Bitmap.createBitmap(inBitmap, wcd / 2, hcd / 2, inBitmap.getWidth() - wcd,
                            inBitmap.getHeight() - hcd);
        }

        // The BitmapDrawable draws the crop scaled to its bounds, filling the whole result from
        // (0, 0).
        BitmapDrawable bd = new BitmapDrawable(inContext.getResources(), croppedBitmap);
        bd.setBounds(0, 0, inSquareWidth, inSquareHeight);
        bd.draw(canvas);

        return result;
    }

    /**
     * 画像を5:3にクロッピングし、余白を取って描画した上に枠を重ねたビットマップを生成します。
     *
     * @param inContext
     *            リソースを取得するためのコンテキスト
     * @param inBitmap
     *            元のビットマップ
     * @param inWidth
     *            幅のサイズ
     * @param inHeight
     *            高さのサイズ
     * @return 生成したビットマップ
     */
    public static Bitmap createOverlayThumbnail(Context inContext, Bitmap inBitmap, int inWidth,
            int inHeight) {

        // Result canvas of the requested size. The crop is drawn inset by the margins, and the
        // overlay then covers the full area.
        Bitmap result =
                Bitmap.createBitmap(inWidth, inHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        int wcd;
        int marginY;
        Drawable overlay;
        int marginX;
        int hcd;

        // 横長画像の場合
        if (inBitmap.getWidth() > inBitmap.getHeight()) {
            // For landscape sources, wcd is the width in excess of a 5:3 frame of the same height,
            // computed in integer math. For 600x300, 300*5/3 is 500, so wcd is 100 and the crop is
            // 500x300.
            wcd = inBitmap.getWidth() - inBitmap.getHeight() * 5 / 3;
            // Landscape keeps a margin of one fifth of inHeight at the top and bottom; for
            // inHeight 100 the picture spans y 20 to 80.
            marginY = inHeight / 5;
            overlay = CompatUtils.getDrawable(inContext, R.drawable.photo_overlay_landscape);
            marginX = 0;
            hcd = 0;
            // A source that is wider than tall but narrower than 5:3 gives a negative wcd, so the
            // height is trimmed instead. For 400x300, wcd is -100 and hcd = 300 - 400*3/5 = 60,
            // giving a 400x240 crop from y 30.
            if (wcd < 0) {
                hcd = inBitmap.getHeight() - inBitmap.getWidth() * 3 / 5;
                wcd = 0;
            }
        }
        // 縦長画像の場合
        else {
            // Portrait and square sources aim at a tall 3:5 crop. For 300x600, 300*5/3 is 500, so
            // hcd is 100 and the crop is 300x500 from y 50.
            hcd = inBitmap.getHeight() - inBitmap.getWidth() * 5 / 3;
            // The horizontal margin is also derived from inHeight, one fifth of it on each side.
            marginX = inHeight / 5;
            overlay = CompatUtils.getDrawable(inContext, R.drawable.photo_overlay_portrait);
            marginY = 0;
            wcd = 0;
            // The source is too short for 3:5, so the width is trimmed. For a square 300x300, hcd
            // is -200 and wcd = 300 - 300*3/5 = 120, giving a 180x300 crop from x 60.
            if (hcd < 0) {
                wcd = inBitmap.getWidth() - inBitmap.getHeight() * 3 / 5;
                hcd = 0;
            }
        }

        // Both offsets are half the excess so the crop is centered; at this point at most one of
        // wcd and hcd is nonzero.
        Bitmap croppedBitmap =
                Bitmap.createBitmap(inBitmap, wcd / 2, hcd / 2, inBitmap.getWidth() - wcd,
                        inBitmap.getHeight() - hcd);

        BitmapDrawable bd = new BitmapDrawable(inContext.getResources(), croppedBitmap);
        // The crop is stretched into the area left inside the margins, whatever its own ratio.
        bd.setBounds(marginX, marginY, inWidth - marginX, inHeight - marginY);
        bd.draw(canvas);

        // The overlay is drawn last and over the whole canvas, so it sits on top of both the photo
        // and the margins. The orientation branch above chose which drawable is used.
        overlay.setBounds(0, 0, inWidth, inHeight);
        overlay.draw(canvas);

        return result;
    }

    /**
     * Builds a canvas the size of the decoded frame image. It draws the thumbnail scaled into the
     * rectangle (left, top, left+width, top+height), then draws the frame over everything at the
     * origin. The order matters: drawing the frame first would let the thumbnail cover it. The
     * frame is decoded from resources on every call, and inBitmap is only read, not recycled.
     */
    private static Bitmap applyFrameOverlay(Context inContext, Bitmap inBitmap,
            int frameImageId,
            int width,
            int height,
            int left,
            int top) {
        // 縁のデータを読み込む
        Bitmap frame = BitmapFactory.decodeResource(inContext.getResources(), frameImageId);

        // 結果書き込み用に縁の大きさのものを生成
        Bitmap result =
                Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        // サムネイルを適正な位置にあわせて貼り付け
        canvas.drawBitmap(inBitmap, new Rect(0, 0, inBitmap.getWidth(), (inBitmap.getHeight())),
                new Rect(left, top, width + left, height + top), null);

        // 表示位置をあわせて縁を上に重ねる
        canvas.drawBitmap(frame, (float)0.0, (float)0.0, null);

        return result;

    }

    /**
     * 画像の向き(3:180度, 6:90度, 8:-90度)に合わせてビットマップを回転します。
     * 回転した場合、元のビットマップはリサイクルされます。
     *
     * @param inBitmap
     *            元のビットマップ
     * @param inOrientation
     *            画像の向き
     * @return 回転したビットマップ
     */
    public static Bitmap rotateByExifOrientation(Bitmap inBitmap, int inOrientation) {
        // null means no rotation is needed; only orientation values 3, 6 and 8 build a matrix.
        Matrix matrix = null;
        if (inOrientation == 3) {
            matrix = new Matrix();
            matrix.postRotate(180.0F);
        } else if (inOrientation == 6) {
            matrix = new Matrix();
            matrix.postRotate(90.0F);
        } else if (inOrientation == 8) {
            matrix = new Matrix();
            matrix.postRotate(-90.0F);
        }
        // Any other orientation, 1 included, returns the same instance untouched and leaves it
        // usable.
        if (matrix != null) {
            // createBitmap applies the matrix to the full source with filtering on. For 90 and -90
            // degrees width and height swap, so a 400x300 input comes back 300x400.
            Bitmap rotated =
                    Bitmap.createBitmap(inBitmap, 0, 0, inBitmap.getWidth(), inBitmap.getHeight(), matrix,
                            true);
            // The input is recycled right after the rotated copy is made. When the returned bitmap
            // differs from the input, the caller must drop its reference to the input.
            inBitmap.recycle();
            inBitmap = rotated;
        }
        return inBitmap;
    }

    /**
     * リストビューの描画キャッシュからビットマップを生成します。
     *
     * @param inListView
     *            リストビュー
     * @return 生成したビットマップ。キャッシュが取得できない場合はnull
     */
    public static Bitmap captureListViewBitmap(ListView inListView) {
        // The drawing cache must be enabled before getDrawingCache can build one.
        inListView.setDrawingCacheEnabled(true);
        Bitmap drawingCache = inListView.getDrawingCache();
        Bitmap snapshot;
        // A null cache is passed on to the caller as a null result.
        if (drawingCache == null) {
            snapshot = null;
        } else {
            // The snapshot is taken before the cache is switched off on the next line.
            snapshot = Bitmap.createBitmap(drawingCache);
            inListView.setDrawingCacheEnabled(false);
        }
        return snapshot;
    }

    /**
     * 型指定なしでキャストを行うためのメソッドです。<br>
     * 例)Button obj = UiUtility.cast(a);
     *
     * @param anObject
     *            キャストするオブジェクト
     * @return キャストしたオブジェクト
     */
    public static <T> T cast(Object anObject) {
        // Unchecked cast: because of erasure nothing is checked here, so a wrong type throws
        // ClassCastException only where the caller assigns or uses the result.
        return (T)anObject;
    }

    /**
     * ジャンル(ニュース/報道)コードに対応するテキストを取得します。
     *
     * @param inContext
     *            コンテキスト
     * @param inGenreCode
     *            ジャンルコード
     * @return ジャンル文字列
     */
    private static String getNewsGenreText(Context inContext, int inGenreCode) {
        // The base text is the news label, which is returned alone when the subcategory digit is
        // not listed. The other major-category helpers follow this same pattern with their own
        // labels.
        String genreText = inContext.getString(R.string.genre_news);
        // The delimiter and closing wrap the subcategory label, giving major + delimiter + sub +
        // closing; the actual characters come from string resources.
        String delimiter = inContext.getString(R.string.genre_delimiter);
        String closing = inContext.getString(R.string.genre_closing);

        // The second hex digit (bits 8–11) picks the subcategory. Example: 0x0100 gives 1,
        // producing the news label + delimiter + weather label + closing.
        switch ((inGenreCode & 0x0F00) >> 8) {
            case 0: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_news_general) + closing;
                break;
            }
            case 1: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_news_weather) + closing;
                break;
            }
            case 2: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_news_special_report) + closing;
                break;
            }
            case 3: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_news_politics) + closing;
                break;
            }
            case 4: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_news_economy) + closing;
                break;
            }
            case 5: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_news_international) + closing;
                break;
            }
            case 6: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_news_commentary) + closing;
                break;
            }
            case 7: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_news_debate) + closing;
                break;
            }
            case 8: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_news_feature) + closing;
                break;
            }
            case 9: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_news_local) + closing;
                break;
            }
            case 10: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_news_traffic) + closing;
                break;
            }
            // 15 is the "other" subcategory that every category helper maps to the shared
            // genre_sub_other label.
            case 15: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_sub_other) + closing;
                break;
            }
            // Unlisted digits 11 to 14 return the bare major label with no delimiter or closing.
            default: {
                break;
            }
        }

        return genreText;
    }

    /**
     * ファイルサイズを見やすい形に変換した文字列を取得します。
     * <br>
     * (単位はバイト=B、キロバイト=KB、メガバイト=MB、ギガバイト=GB、テラバイト=TB)<br>
     *
     * @param size
     * @return 単位をつけたファイルサイズ
     */
    public static String formatFileSize(Context context, long size) {

        // Converted to float so repeated division by 1024 keeps fractions.
        float readableSize = (float)size;
        int unitIndex = 0;
        // Each pass divides once more by 1024. unitIndex counts the divisions and doubles as the
        // index into sizeUnitStringIds. The loop stops as soon as another division would drop the
        // value below 1.
        for (; unitIndex < sizeUnitStringIds.length; unitIndex++) {
            float nextSize = readableSize / 1024.0F;
            // For 1536 bytes, 1536/1024 is 1.5, so the loop continues. 1.5/1024 is below 1, so it
            // stops with unitIndex 1 and the value 1.5.
            if (nextSize < 1) {
                break;
            }
            readableSize = nextSize;
        }
        // No division happened, meaning the size is under 1024; 500 bytes prints as "500" plus the
        // byte unit. Negative sizes also land here, because their first division is already below
        // 1.
        if (unitIndex == 0) {
            // 最低単位はバイトなので小数点はつけない
            return String.valueOf((int)readableSize) + " "
                    + context.getString(R.string.unit_bytes);
        } else {
            // Decimal places come from the format resource applied to the scaled value, and the
            // unit is chosen by the division count.
            String fileSize = String.format(context.getString(R.string.fmt_file_size_value), readableSize);
            return fileSize + " " + context.getString(sizeUnitStringIds[unitIndex]);
        }
    }

    /**
     * バイト数をビットレートの見やすい形に変換した文字列を取得します。
     *
     * @param size
     *            バイト数
     * @return 単位をつけたビットレート
     */
    public static String formatBitrate(Context context, long size) {

        // Bytes are multiplied by 8 as a long before the float conversion.
        float readableRate = (float)(8L * size);
        int unitIndex = 0;
        // Same scheme as formatFileSize, but with base 1000 and three labels. Example: size 125 is
        // 1000 bits. One division gives 1.0, the next gives 0.001 and stops the loop, so unitIndex
        // is 1 and 1.0 is paired with the second label.
        for (; unitIndex < bitrateUnitStringIds.length; unitIndex++) {
            float nextRate = readableRate / 1000.0F;
            if (nextRate < 1) {
                break;
            }
            readableRate = nextRate;
        }
        // No division happened, so the integer value is printed with the first label, unit_kbps.
        if (unitIndex == 0) {
            return String.valueOf((int)readableRate) + " "
                    + context.getString(R.string.unit_kbps);
        } else {
            // The bitrate format resource sets the decimals for the scaled value.
            String bitrate = String.format(context.getString(R.string.fmt_bitrate_value), readableRate);
            return bitrate + " " + context.getString(bitrateUnitStringIds[unitIndex]);
        }
    }

    /**
     * 空き容量と使用容量を並べたHTML文字列を取得します。
     *
     * @param context
     *            アプリケーションコンテキスト
     * @param totalSize
     *            全体のサイズ(単位:バイト)
     * @param usedSize
     *            使用サイズ(単位:バイト)
     * @param overRun
     *            trueの場合、使用容量を赤字で表示します
     * @return 表示用サイズ文字列
     */
    public static String formatTimeRangeHtml(Context context, long totalSize, long usedSize,
            boolean overRun) {
        // Free space is total minus used, each formatted by formatFileSize, and the two parts are
        // joined by four &nbsp; entities. When overRun is true only the used part is wrapped in a
        // red font tag. The result is HTML markup and only reads correctly when rendered as HTML.
        // Example: total 2048 and used 1024 put a 1 KB value, formatted by fmt_file_size_value,
        // into both resource formats.
        return String.format(context.getString(R.string.fmt_storage_free),
                formatFileSize(context, totalSize - usedSize))
                +
                "&nbsp;&nbsp;&nbsp;&nbsp;"
                + (overRun ? "<font color=\"red\">" : "")
                + String.format(context.getString(R.string.fmt_storage_used), formatFileSize(context, usedSize))
                + (overRun ? "</font>" : "");
    }


    /**
     * 指定した長さを文字列形式に返します。
     *
     * @param inSeconds
     *            長さ(秒)
     * @return 時が0の場合は分と秒、それ以外は時、分、秒の文字列を返します。
     */
    public static String formatDuration(Context inContext, long inSeconds) {

        // 秒
        long seconds = inSeconds % 60;

        // 時
        long hour = (inSeconds / 60) / 60;

        // 分
        long minutes = (inSeconds / 60) % 60;

        // Assigned in both branches below; the null initial value is never returned.
        String durationText = null;

        // Under one hour the minutes-and-seconds resource is used. 125 s gives 2 and 5 with the
        // two-part format, while 3725 s gives hour 1, minutes 2 and seconds 5 with the three-part
        // one.
        if (hour == 0) {
            durationText =
                    String.format(
                            inContext.getString(R.string.fmt_duration_min_sec),
                            minutes, seconds);
        } else {
            durationText =
                    String.format(
                            inContext.getString(R.string.fmt_duration_hour_min_sec),
                            hour, minutes, seconds);
        }

        return durationText;
    }

    /**
     * 番組情報における日付、開始時刻と長さの文字列を取得します。
     *
     * @param inProgramInfo
     *            番組
     * @return 日付、開始時刻と長さ
     */
    public static String formatStartTimeAndDuration(Context inContext, ProgramInfo inProgramInfo) {

        long startTime = inProgramInfo.getStartTime();

        // A start time of 0 means no time is known and yields an empty string, as in the other
        // program formatters below.
        if (startTime == 0) {
            return "";
        }

        Date startDate = new Date(startTime);
        // A Tokyo calendar makes the date and hour come out in Japan time regardless of the device
        // zone, unless the zone lookup falls back (see createTokyoCalendar).
        Calendar startCal = createTokyoCalendar();
        startCal.setTime(startDate);
        int startSeconds = startCal.get(Calendar.SECOND);
        // Seconds above 30 round up to the next whole minute, and 30 or fewer are left alone;
        // seconds are never shown. 20:59:45 moves 15 s forward to 21:00:00, while 20:59:30 shows
        // as 20:59.
        if (startSeconds > 30) {
            // Only the calendar is moved here. startTime is not updated because this method
            // computes no end time from it.
            startCal.setTime(new Date(startTime + (60 - startSeconds) * 1000));
        }

        // The date text uses the short date pattern resource and is read from the rounded
        // calendar, so rounding at 23:59:45 also moves the date to the next day.
        String datePart = (String)DateFormat.format(
                inContext.getString(R.string.date_format_short), startCal);

        int hourOfDayFrom = startCal.get(Calendar.HOUR_OF_DAY);
        int minuteFrom = startCal.get(Calendar.MINUTE);

        // Duration is in seconds.
        long duration = inProgramInfo.getDuration();

        // 録画済み番組の場合は5秒を引く
        if (inProgramInfo instanceof RecordedProgram) {
            // Recorded programs are shown 5 s shorter, so a 3605 s recording reads as 1 h 0 min.
            duration -= 5;
        }

        // 時間
        long resultHour = duration / 60 / 60;

        // 分
        long durationMinutes = (duration / 60) % 60;

        // Hours and minutes are both truncated: 5400 s gives 1 and 30, and 5459 s also gives 1 and
        // 30. The format arguments are date, start hour, start minute, duration hours and duration
        // minutes.
        return String.format(
                inContext.getString(R.string.fmt_time_range_date_duration),
                datePart, hourOfDayFrom, minuteFrom, resultHour, durationMinutes);
    }

    /**
     * 番組情報における時間範囲文字列(開始時刻と終了時刻)を取得します。
     *
     * @param inProgramInfo
     *            番組
     * @return 時刻範囲
     */
    public static String formatTimeRangeText(Context inContext, ProgramInfo inProgramInfo) {

        // Produces only a start-to-end clock range. It reuses the rounding and recording
        // adjustment of formatStartTimeAndDuration but also computes an end time.
        long startTime = inProgramInfo.getStartTime();

        if (startTime == 0) {
            return "";
        }

        Date startDate = new Date(startTime);
        Calendar startCal = createTokyoCalendar();
        startCal.setTime(startDate);
        // Same round-up rule as formatStartTimeAndDuration, but here startTime itself is moved
        // too, because the end time below is computed from it.
        if (startCal.get(Calendar.SECOND) > 30) {
            startTime +=
                    (long)((60 - startCal.get(Calendar.SECOND)) * 1000);
            startCal.setTime(new Date(startTime));
        }

        long duration = inProgramInfo.getDuration();

        // 録画済み番組の場合は5秒を引く
        if (inProgramInfo instanceof RecordedProgram) {
            duration -= 5;
        }

        // The end is the rounded start plus the duration in ms. A start of 20:59:45 rounds to
        // 21:00:00, and a recorded 3605 s becomes 3600 s, so the range reads 21:00 to 22:00.
        long endTime = startTime + (duration * 1000);
        Date endDate = new Date(endTime);
        // A separate calendar keeps the start calendar intact. The end is not rounded, so its
        // seconds are simply dropped.
        Calendar endCal = createTokyoCalendar();
        endCal.setTime(endDate);

        int hourOfDayFrom = startCal.get(Calendar.HOUR_OF_DAY);
        int minuteFrom = startCal.get(Calendar.MINUTE);

        int hourOfDayTo = endCal.get(Calendar.HOUR_OF_DAY);
        int minuteTo = endCal.get(Calendar.MINUTE);

        // The format resource receives start hour, start minute, end hour and end minute, in that
        // order.
        return String.format(
                inContext.getString(R.string.fmt_time_range),
                hourOfDayFrom, minuteFrom, hourOfDayTo, minuteTo);
    }

    /**
     * 番組情報における時間範囲文字列(開始時刻、終了時刻と長さ)を取得します。
     *
     * @param inProgramInfo
     *            番組
     * @return 時刻範囲
     */
    public static String formatTimeRangeDetail(Context inContext,
            ProgramInfo inProgramInfo) {

        // Same start rounding, recording adjustment and end computation as formatTimeRangeText,
        // with the adjusted duration also split into truncated hours and minutes.
        long startTime = inProgramInfo.getStartTime();

        if (startTime == 0) {
            return "";
        }

        Date startDate = new Date(startTime);
        Calendar startCal = createTokyoCalendar();
        startCal.setTime(startDate);
        if (startCal.get(Calendar.SECOND) > 30) {
            startTime +=
                    (long)((60 - startCal.get(Calendar.SECOND)) * 1000);
            startCal.setTime(new Date(startTime));
        }

        long duration = inProgramInfo.getDuration();

        // 録画済み番組の場合は5秒を引く
        if (inProgramInfo instanceof RecordedProgram) {
            duration -= 5;
        }

        // Because the end is the rounded start plus the adjusted duration, the printed range and
        // the printed length always describe the same span.
        long endTime = startTime + (duration * 1000);
        Date endDate = new Date(endTime);
        Calendar endCal = createTokyoCalendar();
        endCal.setTime(endDate);

        int hourOfDayFrom = startCal.get(Calendar.HOUR_OF_DAY);
        int minuteFrom = startCal.get(Calendar.MINUTE);

        int hourOfDayTo = endCal.get(Calendar.HOUR_OF_DAY);
        int minuteTo = endCal.get(Calendar.MINUTE);

        // 時間
        long resultHour = duration / 60 / 60;

        // 分
        long durationMinutes = (duration / 60) % 60;

        // Argument order: start hour and minute, end hour and minute, then duration hours and
        // minutes.
        return String.format(
                inContext.getString(R.string.fmt_time_range_duration),
                hourOfDayFrom, minuteFrom, hourOfDayTo, minuteTo, resultHour, durationMinutes);
    }

    /**
     * 番組情報における日付付きの時間範囲文字列を取得します。
     *
     * @param inProgramInfo
     *            番組
     * @return 時刻範囲
     */
    public static String formatTimeRangeWithTitle(Context inContext, ProgramInfo inProgramInfo) {

        // Builds the same values as formatTimeRangeDetail and adds a month-and-day date taken from
        // the rounded start calendar.
        long startTime = inProgramInfo.getStartTime();

        if (startTime == 0) {
            return "";
        }

        Date startDate = new Date(startTime);
        Calendar startCal = createTokyoCalendar();
        startCal.setTime(startDate);
        if (startCal.get(Calendar.SECOND) > 30) {
            startTime +=
                    (long)((60 - startCal.get(Calendar.SECOND)) * 1000);
            startCal.setTime(new Date(startTime));
        }

        long duration = inProgramInfo.getDuration();

        // 録画済み番組の場合は5秒を引く
        if (inProgramInfo instanceof RecordedProgram) {
            duration -= 5;
        }

        long endTime = startTime + (duration * 1000);
        Date endDate = new Date(endTime);
        Calendar endCal = createTokyoCalendar();
        endCal.setTime(endDate);

        // The date comes from the start, so a program that runs past midnight shows the day it
        // began.
        String datePart = (String)DateFormat.format(
                inContext.getString(R.string.date_format_month_day), startCal);

        int hourOfDayFrom = startCal.get(Calendar.HOUR_OF_DAY);
        int minuteFrom = startCal.get(Calendar.MINUTE);

        int hourOfDayTo = endCal.get(Calendar.HOUR_OF_DAY);
        int minuteTo = endCal.get(Calendar.MINUTE);

        // 時間
        long resultHour = duration / 60 / 60;

        // 分
        long durationMinutes = (duration / 60) % 60;

        // Argument order: date, start hour and minute, end hour and minute, then duration hours
        // and minutes.
        return String.format(
                inContext.getString(R.string.fmt_time_range_date_full),
                datePart, hourOfDayFrom, minuteFrom, hourOfDayTo, minuteTo, resultHour,
                durationMinutes);
    }

    /**
     * 番組情報における日付付きの時間範囲文字列を取得します。
     *
     * @param inProgramInfo
     *            番組
     * @return 時刻範囲
     */
    public static String formatTimeRangeWithDate(Context inContext,
            ProgramInfo inProgramInfo) {

        // Same computation as formatTimeRangeWithTitle. Only the date pattern resource (the one
        // with the year) and the output format resource differ.
        long startTime = inProgramInfo.getStartTime();

        if (startTime == 0) {
            return "";
        }

        Date startDate = new Date(startTime);
        Calendar startCal = createTokyoCalendar();
        startCal.setTime(startDate);
        if (startCal.get(Calendar.SECOND) > 30) {
            startTime +=
                    (long)((60 - startCal.get(Calendar.SECOND)) * 1000);
            startCal.setTime(new Date(startTime));
        }

        long duration = inProgramInfo.getDuration();

        // 録画済み番組の場合は5秒を引く
        if (inProgramInfo instanceof RecordedProgram) {
            duration -= 5;
        }

        long endTime = startTime + (duration * 1000);
        Date endDate = new Date(endTime);
        Calendar endCal = createTokyoCalendar();
        endCal.setTime(endDate);

        // Like the other date parts, this is read from the rounded start calendar, not the end
        // calendar.
        String datePart = (String)DateFormat.format(
                inContext.getString(R.string.date_format_with_year), startCal);

        int hourOfDayFrom = startCal.get(Calendar.HOUR_OF_DAY);
        int minuteFrom = startCal.get(Calendar.MINUTE);

        int hourOfDayTo = endCal.get(Calendar.HOUR_OF_DAY);
        int minuteTo = endCal.get(Calendar.MINUTE);

        // 時間
        long resultHour = duration / 60 / 60;

        // 分
        long durationMinutes = (duration / 60) % 60;

        return String.format(
                inContext.getString(R.string.fmt_time_range_date_alt),
                datePart, hourOfDayFrom, minuteFrom, hourOfDayTo, minuteTo, resultHour,
                durationMinutes);
    }

    /**
     * 音声コンポーネントに対応するラベルを取得します。
     *
     * @param inContext
     *            文字列リソースの変換に使用するコンテキスト
     * @param inAudioComponent
     *            音声コンポーネント
     * @return ラベル
     */
    public static String getRecordingStatusLabel(Context inContext,
            AudioComponent inAudioComponent) {

        String language = null;

        // Component types 1 and 2 each have their own label. Type 3 and every unlisted value share
        // the both-languages label, so the result is never null.
        switch (inAudioComponent.getComponentType()) {
            case 1: {
                language = inContext.getString(R.string.audio_language_main);
                break;
            }

            case 2: {
                language = inContext.getString(R.string.audio_language_second);
                break;
            }

            // Case 3 is grouped with default, so it gives the same label as any unknown type.
            case 3:
            default: {
                language = inContext.getString(R.string.audio_language_both);
                break;
            }
        }

        return language;
    }

    /**
     * ジャンルに対応するテキストを取得します。
     *
     * @param inContext
     *            コンテキスト
     * @param inGenre
     *            ジャンル
     * @return ジャンル文字列
     */
    public static String getGenreText(Context inContext, Genre inGenre) {

        Logger.logObject(inGenre);

        String genreText = "";

        // Only genre types 2, 3 and 4 are decoded; any other type returns the empty string set
        // above.
        switch (inGenre.getGenreType()) {
            case 2:
            case 3:
            case 4:

                // The top hex digit picks one helper per major category, and each helper reads the
                // lower digits itself. Example: 0x1200 goes to getSportsGenreText, whose second
                // digit 2 selects the soccer label.
                int genreCode = inGenre.getGenreId();

                // 大分類のジャンルを取得
                switch ((genreCode & 0xF000) >> 12) {
                    case 0x00:
                        genreText = getNewsGenreText(inContext, genreCode);
                        break;

                    case 0x01:
                        genreText = getSportsGenreText(inContext, genreCode);
                        break;

                    case 0x02:
                        genreText = getInformationGenreText(inContext, genreCode);
                        break;

                    case 0x03:
                        genreText = getDramaGenreText(inContext, genreCode);
                        break;

                    case 0x04:
                        genreText = getMusicGenreText(inContext, genreCode);
                        break;

                    case 0x05:
                        genreText = getVarietyGenreText(inContext, genreCode);
                        break;

                    case 0x06:
                        genreText = getMovieGenreText(inContext, genreCode);
                        break;

                    case 0x07:
                        genreText = getAnimeGenreText(inContext, genreCode);
                        break;

                    case 0x08:
                        genreText = getDocumentaryGenreText(inContext, genreCode);
                        break;

                    case 0x09:
                        genreText = getTheaterGenreText(inContext, genreCode);
                        break;

                    case 0x0A:
                        genreText = getHobbyGenreText(inContext, genreCode);
                        break;

                    case 0x0B:
                        genreText = getWelfareGenreText(inContext, genreCode);
                        break;

                    // The 0xE block is passed on whole. getExtendedGenreText returns "" unless the
                    // id lies in 0xE100–0xE12F.
                    case 0x0E:
                        genreText = getExtendedGenreText(inContext, genreCode);
                        break;

                    case 0x0F:
                        genreText = getOtherGenreText(inContext, genreCode);
                        break;

                    // Major digits 0xC and 0xD fall here and give "".
                    default:
                        break;
                }
                break;

            default:
                break;
        }

        return genreText;
    }



    /**
     * 映画ジャンルコードに対応するテキストを取得します。
     *
     * @param inContext
     *            アプリケーションコンテキスト
     * @param inGenreCode
     *            ジャンルコード
     * @return ジャンル文字列
     */
    private static String getMovieGenreText(Context inContext, int inGenreCode) {
        String genreText = inContext.getString(R.string.genre_movie);
        String delimiter = inContext.getString(R.string.genre_delimiter);
        String closing = inContext.getString(R.string.genre_closing);
        // Second digit 0, 1, 2 or 15 adds a subcategory. Example: 0x6100 gives the movie label
        // with the Japanese-films label; digits 3 to 14 return the bare movie label.
        switch ((inGenreCode & 0x0F00) >> 8) {
            case 0: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_movie_foreign_films) + closing;
                break;
            }
            case 1: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_movie_japanese_films) + closing;
                break;
            }
            case 2: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_movie_animated_films) + closing;
                break;
            }
            case 15: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_sub_other) + closing;
                break;
            }
            default: {
                break;
            }
        }

        return genreText;
    }

    /**
     * ドキュメンタリージャンルコードに対応するテキストを取得します。
     *
     * @param inContext
     *            アプリケーションコンテキスト
     * @param inGenreCode
     *            ジャンルコード
     * @return ジャンル文字列
     */
    private static String getDocumentaryGenreText(Context inContext, int inGenreCode) {
        String genreText = inContext.getString(R.string.genre_documentary);
        String delimiter = inContext.getString(R.string.genre_delimiter);
        String closing = inContext.getString(R.string.genre_closing);
        // Example: 0x8300 gives the documentary label with the science-and-medicine label. Digits
        // 9 to 14 return the bare label.
        switch ((inGenreCode & 0x0F00) >> 8) {
            case 0: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_documentary_society_and_current_affairs) + closing;
                break;
            }
            case 1: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_documentary_history_and_travel) + closing;
                break;
            }
            case 2: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_documentary_nature_and_animals) + closing;
                break;
            }
            case 3: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_documentary_science_and_medicine) + closing;
                break;
            }
            case 4: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_documentary_culture_and_tradition) + closing;
                break;
            }
            case 5: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_documentary_literature_and_arts) + closing;
                break;
            }
            case 6: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_documentary_sports) + closing;
                break;
            }
            case 7: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_documentary_general_documentary) + closing;
                break;
            }
            case 8: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_documentary_interviews_and_debates) + closing;
                break;
            }
            case 15: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_sub_other) + closing;
                break;
            }
            default: {
                break;
            }
        }

        return genreText;
    }

    /**
     * 劇場/公演ジャンルコードに対応するテキストを取得します。
     *
     * @param inContext
     *            コンテキスト
     * @param inGenreCode
     *            ジャンルコード
     * @return ジャンル文字列
     */
    private static String getTheaterGenreText(Context inContext, int inGenreCode) {
        String genreText = inContext.getString(R.string.genre_theater);
        String delimiter = inContext.getString(R.string.genre_delimiter);
        String closing = inContext.getString(R.string.genre_closing);
        // Example: 0x9400 appends the kabuki-and-classical label. Digits 5 to 14 return the bare
        // theater label.
        switch ((inGenreCode & 0x0F00) >> 8) {
            case 0: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_theater_modern_theater) + closing;
                break;
            }
            case 1: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_theater_musicals) + closing;
                break;
            }
            case 2: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_theater_dance_and_ballet) + closing;
                break;
            }
            case 3: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_theater_rakugo_and_comedy) + closing;
                break;
            }
            case 4: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_theater_kabuki_and_classical) + closing;
                break;
            }
            case 15: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_sub_other) + closing;
                break;
            }
            default: {
                break;
            }
        }

        return genreText;
    }

    /**
     * バラエティジャンルコードに対応するテキストを取得します。
     *
     * @param inContext
     *            コンテキスト
     * @param inGenreCode
     *            ジャンルコード
     * @return ジャンル文字列
     */
    private static String getVarietyGenreText(Context inContext, int inGenreCode) {
        String genreText = inContext.getString(R.string.genre_variety);
        String delimiter = inContext.getString(R.string.genre_delimiter);
        String closing = inContext.getString(R.string.genre_closing);
        // Example: 0x5600 appends the cooking-variety label. Digits 7 to 14 return the bare
        // variety label.
        switch ((inGenreCode & 0x0F00) >> 8) {
            case 0: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_variety_quiz) + closing;
                break;
            }
            case 1: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_variety_game_show) + closing;
                break;
            }
            case 2: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_variety_talk_show) + closing;
                break;
            }
            case 3: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_variety_comedy) + closing;
                break;
            }
            case 4: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_variety_music_variety) + closing;
                break;
            }
            case 5: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_variety_travel_variety) + closing;
                break;
            }
            case 6: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_variety_cooking_variety) + closing;
                break;
            }
            case 15: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_sub_other) + closing;
                break;
            }
            default: {
                break;
            }
        }

        return genreText;
    }

    /**
     * ドラマジャンルコードに対応するテキストを取得します。
     *
     * @param inContext
     *            コンテキスト
     * @param inGenreCode
     *            ジャンルコード
     * @return ジャンル文字列
     */
    private static String getDramaGenreText(Context inContext, int inGenreCode) {
        String genreText = inContext.getString(R.string.genre_drama);
        String delimiter = inContext.getString(R.string.genre_delimiter);
        String closing = inContext.getString(R.string.genre_closing);
        // Example: 0x3200 appends the period-drama label. Digits 3 to 14 return the bare drama
        // label.
        switch ((inGenreCode & 0x0F00) >> 8) {
            case 0: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_drama_japanese_drama) + closing;
                break;
            }
            case 1: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_drama_foreign_drama) + closing;
                break;
            }
            case 2: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_drama_period_drama) + closing;
                break;
            }
            case 15: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_sub_other) + closing;
                break;
            }
            default: {
                break;
            }
        }

        return genreText;
    }

    /**
     * アニメジャンルコードに対応するテキストを取得します。
     *
     * @param inContext
     *            コンテキスト
     * @param inGenreCode
     *            ジャンルコード
     * @return ジャンル文字列
     */
    private static String getAnimeGenreText(Context inContext, int inGenreCode) {
        String genreText = inContext.getString(R.string.genre_anime);
        String delimiter = inContext.getString(R.string.genre_delimiter);
        String closing = inContext.getString(R.string.genre_closing);
        // Example: 0x7000 appends the Japanese-anime label. Digits 3 to 14 return the bare anime
        // label.
        switch ((inGenreCode & 0x0F00) >> 8) {
            case 0: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_anime_japanese_anime) + closing;
                break;
            }
            case 1: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_anime_foreign_anime) + closing;
                break;
            }
            case 2: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_anime_special_effects) + closing;
                break;
            }
            case 15: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_sub_other) + closing;
                break;
            }
            default: {
                break;
            }
        }

        return genreText;
    }

    /**
     * 情報/ワイドショージャンルコードに対応するテキストを取得します。
     *
     * @param inContext
     *            コンテキスト
     * @param inGenreCode
     *            ジャンルコード
     * @return ジャンル文字列
     */
    private static String getInformationGenreText(Context inContext, int inGenreCode) {
        // The base label comes from genre_infomation, the resource name as it is spelled in this
        // project.
        String genreText = inContext.getString(R.string.genre_infomation);
        String delimiter = inContext.getString(R.string.genre_delimiter);
        String closing = inContext.getString(R.string.genre_closing);
        // Example: 0x2700 appends the program-guide label. Digits 8 to 14 return the bare label.
        switch ((inGenreCode & 0x0F00) >> 8) {
            case 0: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_info_gossip) + closing;
                break;
            }
            case 1: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_info_fashion) + closing;
                break;
            }
            case 2: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_info_home_and_living) + closing;
                break;
            }
            case 3: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_info_health) + closing;
                break;
            }
            case 4: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_info_shopping) + closing;
                break;
            }
            case 5: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_info_food_and_cooking) + closing;
                break;
            }
            case 6: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_info_events) + closing;
                break;
            }
            case 7: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_info_program_guide) + closing;
                break;
            }
            case 15: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_sub_other) + closing;
                break;
            }
            default: {
                break;
            }
        }

        return genreText;
    }

    /**
     * 福祉ジャンルコードに対応するテキストを取得します。
     *
     * @param inContext
     *            コンテキスト
     * @param inGenreCode
     *            ジャンルコード
     * @return ジャンル文字列
     */
    private static String getWelfareGenreText(Context inContext, int inGenreCode) {
        String genreText = inContext.getString(R.string.genre_welfare);
        String delimiter = inContext.getString(R.string.genre_delimiter);
        String closing = inContext.getString(R.string.genre_closing);
        // Example: 0xB500 appends the subtitles label. Digits 7 to 14 return the bare welfare
        // label.
        switch ((inGenreCode & 0x0F00) >> 8) {
            case 0: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_welfare_elderly_people) + closing;
                break;
            }
            case 1: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_welfare_people_with_disabilities) + closing;
                break;
            }
            case 2: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_welfare_social_welfare) + closing;
                break;
            }
            case 3: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_welfare_volunteering) + closing;
                break;
            }
            case 4: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_welfare_sign_language) + closing;
                break;
            }
            case 5: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_welfare_subtitles) + closing;
                break;
            }
            case 6: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_welfare_audio_description) + closing;
                break;
            }
            case 15: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_sub_other) + closing;
                break;
            }
            default: {
                break;
            }
        }

        return genreText;
    }

    /**
     * その他ジャンルコードに対応するテキストを取得します。
     *
     * @param inContext
     *            コンテキスト
     * @param inGenreCode
     *            ジャンルコード
     * @return ジャンル文字列
     */
    private static String getOtherGenreText(Context inContext, int inGenreCode) {
        String genreText = inContext.getString(R.string.genre_other);
        String delimiter = inContext.getString(R.string.genre_delimiter);
        String closing = inContext.getString(R.string.genre_closing);
        // Only digit 0xF adds a subcategory: 0xFF00 gives the other label + delimiter + sub-other
        // label + closing, while 0xF000 returns the bare label.
        switch ((inGenreCode & 0x0F00) >> 8) {
            case 0xF: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_sub_other) + closing;
                break;
            }
            default: {
                break;
            }
        }

        return genreText;
    }

    /**
     * 拡張ジャンルコードに対応するテキストを取得します。
     *
     * @param inContext
     *            コンテキスト
     * @param inGenreCode
     *            ジャンルコード
     * @return ジャンル文字列
     */
    private static String getExtendedGenreText(Context inContext, int inGenreCode) {
        // Stays empty unless the id's top byte is 0xE1 and its third digit is 0, 1 or 2.
        String genreText = "";

        // 拡張用に確保されているジャンル
        if ((inGenreCode & 0xFF00) == 0xE100) {

            // サブジャンルの大分類を取得
            switch ((inGenreCode & 0x00F0) >> 4) {
                // The third hex digit (bits 4–7) chooses the helper. Each helper then reads the
                // lowest digit, not bits 8–11 as the major-category helpers do. Example: 0xE123
                // goes to getExtendedVideoText with item 3.
                case 0:
                    genreText = getExtendedHeadingText(inContext, inGenreCode);
                    break;

                case 1:
                    genreText = getExtendedAudioText(inContext, inGenreCode);
                    break;

                case 2:
                    genreText = getExtendedVideoText(inContext, inGenreCode);
                    break;
            }

        }

        return genreText;
    }

    /**
     * 拡張ジャンル(サブ分類0)のコードに対応するテキストを取得します。
     *
     * @param inContext
     *            コンテキスト
     * @param inGenreCode
     *            ジャンルコード
     * @return ジャンル文字列
     */
    private static String getExtendedHeadingText(Context inContext, int inGenreCode) {
        String genreText = inContext.getString(R.string.genre_ext_sports);
        String delimiter = inContext.getString(R.string.genre_delimiter);
        String closing = inContext.getString(R.string.genre_closing);
        // The lowest hex digit picks the item. Example: 0xE105 appends the professional-wrestling
        // label, and digits 6 to 14 return the bare base label.
        switch (inGenreCode & 0x000F) {
            case 0: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_ext_sports_tennis) + closing;
                break;
            }
            case 1: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_ext_sports_basketball) + closing;
                break;
            }
            case 2: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_ext_sports_rugby) + closing;
                break;
            }
            case 3: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_ext_sports_american_football) + closing;
                break;
            }
            case 4: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_ext_sports_boxing) + closing;
                break;
            }
            case 5: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_ext_sports_professional_wrestling) + closing;
                break;
            }
            case 15: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_sub_other) + closing;
                break;
            }
            default: {
                break;
            }
        }

        return genreText;
    }

    /**
     * 拡張ジャンル(サブ分類1)のコードに対応するテキストを取得します。
     *
     * @param inContext
     *            コンテキスト
     * @param inGenreCode
     *            ジャンルコード
     * @return ジャンル文字列
     */
    private static String getExtendedAudioText(Context inContext, int inGenreCode) {
        String genreText = inContext.getString(R.string.genre_ext_foreign_movie);
        String delimiter = inContext.getString(R.string.genre_delimiter);
        String closing = inContext.getString(R.string.genre_closing);
        // Lowest digit 0 to 12 or 15 picks the item. Example: 0xE11C appends the family label, and
        // 13 and 14 return the bare base label.
        switch (inGenreCode & 0x000F) {
            case 0: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_ext_movie_action) + closing;
                break;
            }
            case 1: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_ext_movie_science_fiction_and_fantasy) + closing;
                break;
            }
            case 2: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_ext_foreign_movie_comedy) + closing;
                break;
            }
            case 3: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_ext_movie_suspense_and_mystery) + closing;
                break;
            }
            case 4: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_ext_movie_romance) + closing;
                break;
            }
            case 5: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_ext_movie_horror_and_thriller) + closing;
                break;
            }
            case 6: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_ext_foreign_movie_westerns) + closing;
                break;
            }
            case 7: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_ext_foreign_movie_drama) + closing;
                break;
            }
            case 8: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_ext_movie_animation) + closing;
                break;
            }
            case 9: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_ext_movie_documentary) + closing;
                break;
            }
            case 10: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_ext_movie_adventure) + closing;
                break;
            }
            case 11: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_ext_movie_musicals) + closing;
                break;
            }
            case 12: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_ext_movie_family) + closing;
                break;
            }
            case 15: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_sub_other) + closing;
                break;
            }
            default: {
                break;
            }
        }

        return genreText;
    }

    /**
     * 拡張ジャンル(サブ分類2)のコードに対応するテキストを取得します。
     *
     * @param inContext
     *            コンテキスト
     * @param inGenreCode
     *            ジャンルコード
     * @return ジャンル文字列
     */
    private static String getExtendedVideoText(Context inContext, int inGenreCode) {
        String genreText = inContext.getString(R.string.genre_ext_japanese_movie);
        String delimiter = inContext.getString(R.string.genre_delimiter);
        String closing = inContext.getString(R.string.genre_closing);
        // Uses the same item labels as getExtendedAudioText except for items 2, 6 and 7 and the
        // base label. Example: 0xE126 appends the youth-and-school label.
        switch (inGenreCode & 0x000F) {
            case 0: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_ext_movie_action) + closing;
                break;
            }
            case 1: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_ext_movie_science_fiction_and_fantasy) + closing;
                break;
            }
            case 2: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_ext_japanese_movie_comedy) + closing;
                break;
            }
            case 3: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_ext_movie_suspense_and_mystery) + closing;
                break;
            }
            case 4: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_ext_movie_romance) + closing;
                break;
            }
            case 5: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_ext_movie_horror_and_thriller) + closing;
                break;
            }
            case 6: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_ext_japanese_movie_youth_and_school) + closing;
                break;
            }
            case 7: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_ext_japanese_movie_period_drama) + closing;
                break;
            }
            case 8: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_ext_movie_animation) + closing;
                break;
            }
            case 9: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_ext_movie_documentary) + closing;
                break;
            }
            case 10: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_ext_movie_adventure) + closing;
                break;
            }
            case 11: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_ext_movie_musicals) + closing;
                break;
            }
            case 12: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_ext_movie_family) + closing;
                break;
            }
            case 15: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_sub_other) + closing;
                break;
            }
            default: {
                break;
            }
        }

        return genreText;
    }

    /**
     * スポーツジャンルコードに対応するテキストを取得します。
     *
     * @param inContext
     *            アプリケーションコンテキスト
     * @param inGenreCode
     *            ジャンルコード
     * @return ジャンル文字列
     */
    private static String getSportsGenreText(Context inContext, int inGenreCode) {
        String genreText = inContext.getString(R.string.genre_sports);
        String delimiter = inContext.getString(R.string.genre_delimiter);
        String closing = inContext.getString(R.string.genre_closing);
        // Example: 0x1A00 appends the horse-and-bicycle-racing label. Digits 11 to 14 return the
        // bare sports label.
        switch ((inGenreCode & 0x0F00) >> 8) {
            case 0: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_sports_sports_news) + closing;
                break;
            }
            case 1: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_sports_baseball) + closing;
                break;
            }
            case 2: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_sports_soccer) + closing;
                break;
            }
            case 3: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_sports_golf) + closing;
                break;
            }
            case 4: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_sports_other_ball_games) + closing;
                break;
            }
            case 5: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_sports_sumo_and_martial_arts) + closing;
                break;
            }
            case 6: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_sports_olympics_and_international_games) + closing;
                break;
            }
            case 7: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_sports_marathon_athletics_and_swimming) + closing;
                break;
            }
            case 8: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_sports_motor_sports) + closing;
                break;
            }
            case 9: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_sports_marine_and_winter_sports) + closing;
                break;
            }
            case 10: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_sports_horse_and_bicycle_racing) + closing;
                break;
            }
            case 15: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_sub_other) + closing;
                break;
            }
            default: {
                break;
            }
        }

        return genreText;
    }

    /**
     * Classifies the first UTF-16 unit of text and returns a one-character section label. Digits
     * and Latin letters come back as upper-case half-width characters, and kana are folded to a
     * plain large hiragana. Most CJK characters share an "other" label, low code points share a
     * "symbols" label, and anything else is returned as the character itself. Branch order
     * matters: the full-width checks run before the general "above 0xFF" branch, which would
     * otherwise catch them.
     */
    public static String getIndexLabel(Context context, String text) {

        String indexLabel;

        // Empty text gives an empty label; text must not be null.
        if (text.isEmpty()) {
            indexLabel = "";
        } else {

            int codePoint = text.codePointAt(0);

            // Below '0' (0x30), control characters, space and punctuation such as '!' or '(' share
            // the symbols label. ':' to '@', '[' to '`' and '{' to 0xFF skip every branch and come
            // back unchanged from the final else.
            if (codePoint < 0x30) {
                // 記号
                indexLabel = context.getString(R.string.index_label_symbols);
            } else if (0x30 <= codePoint && codePoint <= 0x39) {
                // 数字(半角)
                indexLabel = text.substring(0, 1);
            } else if ((0x61 <= codePoint && codePoint <= 0x7A)
                    || (0x41 <= codePoint && codePoint <= 0x5A)) {
                // アルファベット(半角)
                indexLabel = text.toUpperCase(Locale.ENGLISH).substring(0, 1);
            } else if ((0xFF21 <= codePoint && codePoint <= 0xFF3A)
                    || (0xFF41 <= codePoint && codePoint <= 0xFF5A)
                    || (0xFF10 <= codePoint && codePoint <= 0xFF19)) {
                // アルファベット、数字(全角)
                String indexLabelStr = text.substring(0, 1);
                StringBuffer indexLabelStrBuf = new StringBuffer(indexLabelStr);
                // Full-width forms sit 0xFEE0 above their ASCII counterparts. Subtracting maps 'ｂ'
                // (0xFF42) to 'b' (0x62), which is then upper-cased to "B"; '１' becomes "1".
                indexLabelStrBuf.setCharAt(0, (char)(indexLabelStrBuf.charAt(0) - 0x0fee0));
                indexLabel = indexLabelStrBuf.toString().toUpperCase(Locale.ENGLISH)
                        .substring(0, 1);
            } else if (codePoint > 0xFF) {

                // Hiragana up to and including ゔ (0x3094) goes straight to the folding helper.
                if (0x3041 <= codePoint && codePoint <= 0x3094) {
                    // ひらがな

                    indexLabel = toHiraganaIndexChar(text.substring(0, 1));

                } else if (0x30A1 <= codePoint && codePoint <= 0x30F4) {
                    // カタカナ

                    String indexLabelStr = text.substring(0, 1);
                    StringBuffer indexLabelStrBuf = new StringBuffer(indexLabelStr);
                    // Katakana sits 0x60 above hiragana, so 'カ' (0x30AB) becomes 'か' (0x304B)
                    // before folding. 'ヴ' (0x30F4) becomes 'ゔ' here and then 'う' in the helper.
                    indexLabelStrBuf.setCharAt(0,
                            (char)(indexLabelStrBuf.charAt(0) - 0x30A1 + 0x3041));
                    indexLabel = toHiraganaIndexChar(indexLabelStrBuf.toString());

                } else if ((0xFF66 <= codePoint && codePoint <= 0xFF6F)
                        || (0xFF71 <= codePoint && codePoint <= 0xFF9D)) {
                    // カタカナ(半角)

                    String indexLabelStr = text.substring(0, 1);

                    // NFKC turns a half-width katakana into its full-width form, so the same 0x60
                    // shift applies. 'ｯ' (0xFF6F) becomes 'ッ', then 'っ', then folds to 'つ'. Only
                    // the first char is normalized, so a following half-width sound mark is never
                    // combined with it.
                    indexLabelStr = Normalizer.normalize(indexLabelStr, Normalizer.Form.NFKC);

                    StringBuffer indexLabelStrBuf = new StringBuffer(indexLabelStr);
                    indexLabelStrBuf.setCharAt(0,
                            (char)(indexLabelStrBuf.charAt(0) - 0x30A1 + 0x3041));
                    indexLabel = toHiraganaIndexChar(indexLabelStrBuf.toString());

                } else {

                    // Anything from 0x30F5 to 0xFAFF not caught above, which includes the main CJK
                    // ideograph block, gets the shared other label. Code points from 0x100 to
                    // 0x3040 and from 0xFB00 up, other than the half-width kana handled above, are
                    // returned as they are.
                    if (codePoint > 0x30F3 && codePoint < 0xFB00) {
                        // 漢字など

                        indexLabel = context.getString(R.string.index_label_other);

                    } else {
                        // その他の言語

                        indexLabel = text.substring(0, 1);
                    }
                }

            } else {
                // 上記以外

                indexLabel = text.substring(0, 1);
            }

        }

        return indexLabel;
    }

    /**
     * ひらがな1文字を清音の大きい文字に変換します。
     */
    private static String toHiraganaIndexChar(String orgStr) {

        // The offset is added to the first char. 0 leaves it unchanged, so any character not
        // listed passes through as it is.
        int offset = 0;

        // The switch reads the code point while the shift below edits the char; every listed value
        // is in the BMP, so the two agree.
        switch (orgStr.codePointAt(0)) {
            // 小書きの文字
            case 0x3041:
            case 0x3043:
            case 0x3045:
            case 0x3047:
            case 0x3049:
            case 0x3063:
            case 0x3083:
            case 0x3085:
            case 0x3087:
            case 0x308E:
                // Small kana sit one below their large form: 'ぁ' (0x3041) + 1 is 'あ', and 'っ'
                // (0x3063) + 1 is 'つ'.
                offset = 1;
                break;

            // 濁音
            case 0x304C:
            case 0x304E:
            case 0x3050:
            case 0x3052:
            case 0x3054:
            case 0x3056:
            case 0x3058:
            case 0x305A:
            case 0x305C:
            case 0x305E:
            case 0x3060:
            case 0x3062:
            case 0x3065:
            case 0x3067:
            case 0x3069:
            case 0x3070:
            case 0x3073:
            case 0x3076:
            case 0x3079:
            case 0x307C:
                // Voiced kana sit one above the plain form: 'が' (0x304C) - 1 is 'か', and 'ば'
                // (0x3070) - 1 is 'は'.
                offset = -1;
                break;

            // 半濁音
            case 0x3071:
            case 0x3074:
            case 0x3077:
            case 0x307A:
            case 0x307D:
                // Semi-voiced kana sit two above the plain form: 'ぱ' (0x3071) - 2 is 'は' (0x306F).
                offset = -2;
                break;

            // ゔ -> う
            case 0x3094:
                // These three are not next to their base kana, so each has its own distance:
                // 0x3094 - 78 = 0x3046, 0x3095 - 74 = 0x304B, and 0x3096 - 69 = 0x3051.
                offset = -78;
                break;

            // ゕ -> か
            case 0x3095:
                offset = -74;
                break;

            // ゖ -> け
            case 0x3096:
                offset = -69;
                break;

            default:
                offset = 0;
                break;
        }

        // Only char 0 is changed; getIndexLabel passes one-character strings.
        StringBuffer indexLabelStrBuf = new StringBuffer(orgStr);
        indexLabelStrBuf.setCharAt(0,
                (char)(indexLabelStrBuf.charAt(0) + offset));

        return indexLabelStrBuf.toString();
    }

    /**
     * 文字列中の記号文字を対応する文字列リソースに置き換えます。
     */
    public static String expandSymbols(Context context, String orgStr) {

        // The result is built by concatenation one char at a time, and an empty input returns "".
        String newStr = "";

        for (int i = 0; i < orgStr.length(); i++) {

            // Works per UTF-16 unit. Every code point listed below is a single unit, so the halves
            // of a surrogate pair never match and are copied as they are.
            char c = orgStr.charAt(i);

            switch (c) {
                // The twelve Roman numeral characters U+2160 to U+216B each become their own
                // string resource, so the output can be longer than the input.
                case 0x2160:
                    newStr += context.getString(R.string.symbol_roman_1);
                    break;
                case 0x2161:
                    newStr += context.getString(R.string.symbol_roman_2);
                    break;
                case 0x2162:
                    newStr += context.getString(R.string.symbol_roman_3);
                    break;
                case 0x2163:
                    newStr += context.getString(R.string.symbol_roman_4);
                    break;
                case 0x2164:
                    newStr += context.getString(R.string.symbol_roman_5);
                    break;
                case 0x2165:
                    newStr += context.getString(R.string.symbol_roman_6);
                    break;
                case 0x2166:
                    newStr += context.getString(R.string.symbol_roman_7);
                    break;
                case 0x2167:
                    newStr += context.getString(R.string.symbol_roman_8);
                    break;
                case 0x2168:
                    newStr += context.getString(R.string.symbol_roman_9);
                    break;
                case 0x2169:
                    newStr += context.getString(R.string.symbol_roman_10);
                    break;
                case 0x216a:
                    newStr += context.getString(R.string.symbol_roman_11);
                    break;
                case 0x216b:
                    newStr += context.getString(R.string.symbol_roman_12);
                    break;
                case 0x2665:
                    newStr += context.getString(R.string.symbol_heart);
                    break;
                // Each case from here maps one listed code point to its own string resource; the
                // resources hold the replacement text.
                case 0xe0f8:
                    newStr += context.getString(R.string.symbol_hv);
                    break;
                case 0xe0f9:
                    newStr += context.getString(R.string.symbol_sd);
                    break;
                case 0xe0fa:
                    newStr += context.getString(R.string.symbol_p);
                    break;
                case 0xe0fb:
                    newStr += context.getString(R.string.symbol_w);
                    break;
                case 0xe0fc:
                    newStr += context.getString(R.string.symbol_mv);
                    break;
                case 0xe0fd:
                    newStr += context.getString(R.string.symbol_sign);
                    break;
                case 0xe0fe:
                    newStr += context.getString(R.string.symbol_sub);
                    break;
                case 0xe0ff:
                    newStr += context.getString(R.string.symbol_bilingual);
                    break;
                case 0xe180:
                    newStr += context.getString(R.string.symbol_data);
                    break;
                case 0xe181:
                    newStr += context.getString(R.string.symbol_stereo);
                    break;
                case 0xe182:
                    newStr += context.getString(R.string.symbol_2nd_audio);
                    break;
                case 0xe183:
                    newStr += context.getString(R.string.symbol_multi_audio);
                    break;
                case 0xe184:
                    newStr += context.getString(R.string.symbol_commentary);
                    break;
                case 0xe185:
                    newStr += context.getString(R.string.symbol_surround);
                    break;
                case 0xe186:
                    newStr += context.getString(R.string.symbol_b);
                    break;
                case 0xe187:
                    newStr += context.getString(R.string.symbol_n);
                    break;
                case 0xe18a:
                    newStr += context.getString(R.string.symbol_weather);
                    break;
                case 0xe18b:
                    newStr += context.getString(R.string.symbol_traffic);
                    break;
                case 0xe18c:
                    newStr += context.getString(R.string.symbol_movie);
                    break;
                case 0xe18d:
                    newStr += context.getString(R.string.symbol_free);
                    break;
                case 0xe18e:
                    newStr += context.getString(R.string.symbol_pay);
                    break;
                case 0xe190:
                    newStr += context.getString(R.string.symbol_before);
                    break;
                case 0xe191:
                    newStr += context.getString(R.string.symbol_after);
                    break;
                case 0xe192:
                    newStr += context.getString(R.string.symbol_rerun);
                    break;
                case 0xe193:
                    newStr += context.getString(R.string.symbol_new);
                    break;
                case 0xe194:
                    newStr += context.getString(R.string.symbol_premiere);
                    break;
                case 0xe195:
                    newStr += context.getString(R.string.symbol_final);
                    break;
                case 0xe196:
                    newStr += context.getString(R.string.symbol_live);
                    break;
                case 0xe197:
                    newStr += context.getString(R.string.symbol_shop);
                    break;
                case 0xe198:
                    newStr += context.getString(R.string.symbol_voice);
                    break;
                case 0xe199:
                    newStr += context.getString(R.string.symbol_dubbed);
                    break;
                case 0xe19a:
                    newStr += context.getString(R.string.symbol_ppv);
                    break;
                case 0xe19b:
                    newStr += context.getString(R.string.symbol_secret);
                    break;
                case 0xe19c:
                    newStr += context.getString(R.string.symbol_etc);
                    break;
                case 0xe2f0:
                    newStr += context.getString(R.string.symbol_hd);
                    break;
                // Any other char is copied unchanged.
                default:
                    newStr += c;
                    break;
            }

        }

        return newStr;
    }

    /**
     * 秒が30を超える場合は次の分に切り上げたCalendarを返します。
     *
     * @param inMillis
     *            時間のミリ秒
     * @return 変換済みのCalendar
     */
    public static Calendar getRoundedCalendar(long inMillis) {
        // Same rounding rule as the program time formatters, returned as a calendar: 20:59:31
        // becomes 21:00:00, while 20:59:30 is kept with its seconds.
        Date sourceDate = new Date(inMillis);
        Calendar cal = createTokyoCalendar();
        cal.setTime(sourceDate);
        int seconds = cal.get(Calendar.SECOND);
        // Only 31 to 59 seconds round up. The milliseconds part is kept, so 20:59:45.500 becomes
        // 21:00:00.500 rather than a whole minute.
        if (seconds > 30) {
            // 次の分までの差を加える
            long resultValue =
                    inMillis + ((long)(60 - seconds)) * 1000;
            Date afterDate = new Date(resultValue);
            cal.setTime(afterDate);
        }
        return cal;
    }

    /**
     * リフレッシュ期限を強制的に0にします。
     */
    public static void resetRefreshDeadline() {
        // A deadline of 0 makes the next shouldRefresh call succeed at once.
        refreshDeadline = 0;
    }

    /**
     * リフレッシュ期限を向こう300ミリ秒に設定します。
     */
    public static void extendRefreshDeadline() {
        // Pushes the deadline 300 ms past now, so shouldRefresh returns false until then.
        refreshDeadline = System.currentTimeMillis() + 300;
    }

    /**
     * リフレッシュ期限を過ぎているかを判定します。
     * 過ぎている場合は期限を向こう300ミリ秒に設定します。
     *
     * @return 期限を過ぎている、または期限が未設定の場合はtrue
     */
    public static boolean shouldRefresh() {
        // Example: with deadline 0 at t=1000 the call returns true and sets 1300. At t=1200 it
        // returns false and leaves 1300. At t=1300 it returns true and sets 1600.
        boolean allowed = true;
        long now = System.currentTimeMillis();
        Logger.logDebug("Util", "time = " + refreshDeadline + ", " + now);
        if (refreshDeadline <= 0) {
            refreshDeadline = now + 300;
        } else if (now < refreshDeadline) {
            // A refused call leaves the deadline where it is, so a steady stream of calls gets
            // through at most once every 300 ms.
            allowed = false;
        } else {
            refreshDeadline = now + 300;
        }
        return allowed;
    }

    /**
     * Music major category: the base music label, plus delimiter, subcategory label and closing
     * for second digits 0 to 10 and 15. Example: 0x4700 appends the karaoke label, while 11 to 14
     * return the bare label.
     */
    private static String getMusicGenreText(Context inContext, int inGenreCode) {
        String genreText = inContext.getString(R.string.genre_music);
        String delimiter = inContext.getString(R.string.genre_delimiter);
        String closing = inContext.getString(R.string.genre_closing);
        switch ((inGenreCode & 0x0F00) >> 8) {
            case 0: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_music_japanese_pop) + closing;
                break;
            }
            case 1: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_music_foreign_pop) + closing;
                break;
            }
            case 2: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_music_classical_and_opera) + closing;
                break;
            }
            case 3: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_music_jazz_and_fusion) + closing;
                break;
            }
            case 4: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_music_popular_songs) + closing;
                break;
            }
            case 5: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_music_live_concerts) + closing;
                break;
            }
            case 6: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_music_charts_and_requests) + closing;
                break;
            }
            case 7: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_music_karaoke) + closing;
                break;
            }
            case 8: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_music_folk_and_traditional) + closing;
                break;
            }
            case 9: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_music_children_s_songs) + closing;
                break;
            }
            case 10: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_music_world_music) + closing;
                break;
            }
            case 15: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_sub_other) + closing;
                break;
            }
            default: {
                break;
            }
        }

        return genreText;
    }

    /**
     * Major digit 0xA: the base text is the genre_education label, and second digits 0 to 12 and
     * 15 append a subcategory. Example: 0xA300 appends the go-and-shogi label, while 13 and 14
     * return the bare label.
     */
    private static String getHobbyGenreText(Context inContext, int inGenreCode) {
        String genreText = inContext.getString(R.string.genre_education);
        String delimiter = inContext.getString(R.string.genre_delimiter);
        String closing = inContext.getString(R.string.genre_closing);
        switch ((inGenreCode & 0x0F00) >> 8) {
            case 0: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_hobby_travel_and_outdoors) + closing;
                break;
            }
            case 1: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_hobby_gardening_and_pets) + closing;
                break;
            }
            case 2: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_hobby_music_art_and_crafts) + closing;
                break;
            }
            case 3: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_hobby_go_and_shogi) + closing;
                break;
            }
            case 4: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_hobby_mahjong_and_pachinko) + closing;
                break;
            }
            case 5: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_hobby_cars_and_motorbikes) + closing;
                break;
            }
            case 6: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_hobby_computers_and_games) + closing;
                break;
            }
            case 7: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_hobby_languages) + closing;
                break;
            }
            case 8: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_hobby_children) + closing;
                break;
            }
            case 9: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_hobby_students) + closing;
                break;
            }
            case 10: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_hobby_university_and_exams) + closing;
                break;
            }
            case 11: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_hobby_lifelong_learning) + closing;
                break;
            }
            case 12: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_hobby_education) + closing;
                break;
            }
            case 15: {
                genreText = genreText + delimiter + inContext.getString(R.string.genre_sub_other) + closing;
                break;
            }
            default: {
                break;
            }
        }

        return genreText;
    }

    /**
     * 番組の状態を取得します。
     *
     * @param inProgramInfo
     *            番組
     * @return チャンネル以外または状態が0の場合は0、利用可能な場合は1、それ以外は2
     */
    public static int getRecordState(ProgramInfo inProgramInfo) {
        // A free-CA mode of 0 (free to view), or any object that is not a ChannelService, gives
        // 0. Otherwise the contract flag chooses between 1 and 2.
        if (inProgramInfo instanceof ChannelService) {
            ChannelService channelService = (ChannelService)inProgramInfo;
            if (channelService.getEitFreeCaMode() != 0) {
                if (channelService.isContract()) {
                    return 1;
                }
                return 2;
            }
        }
        return 0;
    }

    /**
     * For recorded programs, returns their stored flag. For anything else, compares the channel's
     * network, transport stream and service ids with the state RemoteDeviceCache holds for the
     * program's server, and returns true only when the state subtype is 3 or 4 and all three ids
     * match.
     */
    public static boolean isMatchingSetting(ProgramInfo inProgram) {

        if (inProgram instanceof RecordedProgram) {
            // 録画番組の場合、番組情報のフラグを見る
            return ((RecordedProgram)inProgram).isRecordingFlag();
        } else {
            // それ以外の場合、機器の現在の状態とチャンネルのIDを比較する
            boolean isRecording = false;
            String receivableDeviceId = inProgram.getServerId();
            // Non-recorded input must be a ChannelService; any other ProgramInfo throws
            // ClassCastException here.
            ChannelService channelService = (ChannelService)inProgram;
            int channelState = RemoteDeviceCache.getInstance().getStateSubType(receivableDeviceId);
            // Only subtypes 3 and 4 are compared; any other state gives false without reading the
            // ids.
            if (channelState == 3
                    || channelState == 4) {
                // Pairing: network id with the primary value, service id with the tertiary value,
                // and transport stream id with the secondary value.
                if (channelService.getNetworkId() == RemoteDeviceCache.getInstance().getStatePrimaryValue(
                        receivableDeviceId)
                        && channelService.getServiceId() == RemoteDeviceCache
                                .getInstance().getStateTertiaryValue(receivableDeviceId)
                        && channelService.getTransportStreamId() == RemoteDeviceCache
                                .getInstance().getStateSecondaryValue(receivableDeviceId)) {
                    isRecording = true;
                }
            }
            return isRecording;
        }
    }

    /**
     * Returns true for a name that contains one of the listed characters, ends in a space or dot,
     * or starts with a dot. "a.txt." and ".hidden" give true, while "a b.txt" and the empty string
     * give false.
     */
    public static boolean isInvalidFileName(String inProgramName) {
        // Chars are widened to ints so indexOf(int) searches by code point.
        int[] invalidCharIntegers =
                {'\n', '\\', '/', ':', '*', '?', '"', '<', '>',};

        // 使用できない文字をチェックする
        for (int i = 0; i < invalidCharIntegers.length; i++) {
            if (inProgramName.indexOf(invalidCharIntegers[i]) >= 0) {
                return true;
            }
        }

        // 最後の文字がdot、spaceの場合、または先頭がdotの場合はtrue
        int n = inProgramName.length();
        // The length check keeps charAt(n - 1) from running on an empty string.
        if (n > 0) {
            char lastChar = inProgramName.charAt(n - 1);
            if (lastChar == ' ' || lastChar == '.') {
                return true;
            }
            if (inProgramName.indexOf(".") == 0) {
                return true;
            }
        }
        return false;

    }

    /**
     * ファイル操作の情報をファイルに保存します。
     *
     * @return すべて保存できた場合はtrue
     */
    public static boolean saveListState(Context context, int operationType, List<?> fileList,
            int listType) {
        // Writes three separate files under the app's files directory. && stops at the first
        // failed write, so the later writes are not attempted and false is returned.
        return FileSystemUtil.writeObject(context.getFilesDir() + File.separator + "OperationType.dat",
                Integer.valueOf(operationType))
                && FileSystemUtil.writeObject(context.getFilesDir() + File.separator + "FileList.dat",
                        fileList)
                && FileSystemUtil.writeObject(context.getFilesDir() + File.separator + "ListType.dat",
                        Integer.valueOf(listType));
    }

    /**
     * ビューの中心の画面上の座標を取得します。
     *
     * @param inView
     *            ビュー。nullの場合は(0, 0)を返します
     * @return 中心座標
     */
    public static int[] getCenterOnScreen(View inView) {
        // Stays (0, 0) when inView is null.
        int[] center = new int[2];
        if (inView != null) {
            // Fills center with the view's top-left screen position, and the half sizes added
            // below move it to the middle. A view at (100, 200) sized 50x40 gives (125, 220).
            inView.getLocationOnScreen(center);
            center[0] += inView.getWidth() / 2;
            center[1] += inView.getHeight() / 2;
        }
        return center;
    }

    /**
     * 機器に対応するアイコンのリソースIDを取得します。
     *
     * @param serverId
     *            機器のID
     * @return アイコンのリソースID
     */
    public static int getShareIconId(String serverId) {
        // A device type of 0 gets the generic status icon; any other type asks RemoteDeviceCache
        // for its icon.
        return RemoteDeviceCache.getInstance().getDeviceType(serverId) != 0
                ? RemoteDeviceCache.getInstance().getIconResource(serverId)
                : R.drawable.i_status_normal;
    }

    /**
     * 機器上のフォルダに対応するアイコンのリソースIDを取得します。
     *
     * @param serverId
     *            機器のID
     * @param path
     *            パス
     * @return アイコンのリソースID
     */
    public static int getPathIconId(String serverId, String path) {
        // Default for a path that matches none of the checks below.
        int iconId = R.drawable.folder_icon_normal;
        // Exact comparisons in priority order: the two fixed disk share roots first, then the
        // getAudioShares list (split by whether the path is also the upload folder), then the
        // getVideoShares list, then the upload folder alone.
        if (path.equals("/disk0/share")) {
            iconId = R.drawable.folder_icon_disk0_share;
        } else if (path.equals("/disk1/share")) {
            iconId = R.drawable.folder_icon_disk1_share;
        } else if (isInSharedFolderList(serverId, path)) {
            iconId = isUploadFolder(serverId, path) ? R.drawable.folder_icon_shared_upload : R.drawable.folder_icon_shared;
        } else if (isInVideoShareList(serverId, path)) {
            iconId = R.drawable.folder_icon_video_share;
        } else if (isUploadFolder(serverId, path)) {
            iconId = R.drawable.folder_icon_upload;
        }
        return iconId;
    }

    /**
     * Exact path match against the entries getAudioShares returns for the server; a null list
     * gives false. Subfolders do not match; isUnderSharedFolder is the prefix version.
     */
    public static boolean isInSharedFolderList(String inServerId, String path) {
        List<RemoteDeviceCache.ShareItem> audioShares =
                RemoteDeviceCache.getInstance().getAudioShares(inServerId);

        if (audioShares != null) {
            for (RemoteDeviceCache.ShareItem shareItem : audioShares) {
                if (path.equals(shareItem.sharePath)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Same exact match as isInSharedFolderList, but against getVideoShares.
     */
    public static boolean isInVideoShareList(String inServerId, String path) {
        List<RemoteDeviceCache.ShareItem> videoShares =
                RemoteDeviceCache.getInstance().getVideoShares(inServerId);

        if (videoShares != null) {
            for (RemoteDeviceCache.ShareItem shareItem : videoShares) {
                if (path.equals(shareItem.sharePath)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Stores the size for later getWindowWidth and getWindowHeight calls; the values are not
     * checked against any view.
     */
    public static void setWindowRect(int width, int height) {
        windowWidth = width;
        windowHeight = height;
        Logger.logDebug("NcbUiUtility", "setWindowRect width = %d, height = %d", width, height);
    }

    public static int getWindowWidth() {

        return windowWidth;
    }

    public static int getWindowHeight() {
        return windowHeight;
    }

    /**
     * ディスクのパスに応じたアイコンリソースIDを取得します。
     *
     * @param inDiskId
     *            パス(/disk0/share等)
     * @return アイコンです。該当しない場合は0
     */
    public static int getDiskIconId(String inDiskId) {
        // 0 is the "no icon" result for paths outside both disks.
        int diskResId = 0;
        // Prefix tests in order, so any path beginning with "/disk0", such as
        // "/disk0/share/video", gets the internal disk icon.
        if (inDiskId.startsWith("/disk0")) {
            diskResId = R.drawable.disk_icon_internal;
        } else if (inDiskId.startsWith("/disk1")) {
            diskResId = R.drawable.disk_icon_external;
        }
        return diskResId;
    }

    /**
     * 日本時間のCalendarを生成します。
     * タイムゾーンのオフセットが0の場合は既定のCalendarを返します。
     */
    private static Calendar createTokyoCalendar() {
        // TimeZone.getTimeZone returns GMT for an id it does not know, and GMT has a raw offset of
        // 0.
        TimeZone tokyo = TimeZone.getTimeZone("Asia/Tokyo");
        Calendar calendar = Calendar.getInstance(tokyo, Locale.JAPAN);
        // In that fallback case a calendar in the default zone and locale is returned; otherwise
        // the Japan calendar is used.
        return tokyo.getRawOffset() == 0 ? Calendar.getInstance() : calendar;
    }

    /**
     * 文字列の長さが上限を超える場合、先頭を切り詰めて接頭辞を付けます。
     *
     * @param text
     *            文字列
     * @param prefix
     *            切り詰めた場合に付ける接頭辞
     * @param maxLength
     *            上限の長さ
     * @return 切り詰めた文字列
     */
    public static String shortenWithPrefix(String text, String prefix, int maxLength) {
        // Keeps the last maxLength - prefix.length() chars and prepends prefix, so the result is
        // exactly maxLength long. "abcdefghij" with "..." and 8 becomes "...fghij". Requires
        // maxLength >= prefix.length(); otherwise substring gets a start index past the end and
        // throws.
        return text.length() > maxLength
                ? prefix + text.substring(text.length() - (maxLength - prefix.length()))
                : text;
    }

    /**
     * ディスク直下の共有フォルダの場合は機器名を、それ以外は名前をそのまま返します。
     *
     * @param serverId
     *            機器のID
     * @param parentPath
     *            親フォルダのパス
     * @param name
     *            フォルダ名
     * @return 表示名
     */
    public static String getShareDisplayName(String serverId, String parentPath, String name) {
        // Only a folder named exactly "share" directly under "/disk0" or "/disk1" is renamed to
        // the device name. Any other name, including "share" somewhere else, is returned
        // unchanged.
        if (name.equals("share")) {
            if (parentPath.equals("/disk0")) {
                name = RemoteDeviceCache.getInstance().getInternalDeviceName(serverId);
            } else if (parentPath.equals("/disk1")) {
                name = RemoteDeviceCache.getInstance().getExternalDeviceName(serverId);
            }
        }
        return name;
    }

    /**
     * パスの共有フォルダ部分を機器名に置き換えた文字列を取得します。
     *
     * @param serverId
     *            機器のID
     * @param path
     *            パス
     * @return 共有パスを機器名に置換したパス
     */
    public static String expandSharePath(String serverId, String path) {
        String expandedPath = path;

        // The bare disk roots map to an empty string.
        if (path.equals("/disk0") || path.equals("/disk1")) {
            expandedPath = "";
        } else if (path.startsWith("/disk0/share")) {
            // The device name comes from RemoteDeviceCache and may be null; a null name is
            // replaced by "".
            String friendlyName =
                    RemoteDeviceCache.getInstance().getInternalDeviceName(serverId);
            // replaceFirst removes the "disk0/share" segment after the leading slash and puts the
            // device name in its place: "/disk0/share/movies" becomes "/NAME/movies", or
            // "//movies" when the name is empty.
            expandedPath =
                    path.replaceFirst("disk0/share", friendlyName == null ? ""
                            : friendlyName);
        } else if (path.startsWith("/disk1/share")) {
            String friendlyName =
                    RemoteDeviceCache.getInstance().getExternalDeviceName(serverId);
            expandedPath =
                    path.replaceFirst("disk1/share", friendlyName == null ? ""
                            : friendlyName);
        }

        return expandedPath;
    }

    /**
     * 指定したパスがアップロード先フォルダか否かを取得します。
     *
     * @param serverId
     *            機器のID
     * @param path
     *            パス
     * @return アップロード先フォルダの場合はtrue
     */
    public static boolean isUploadFolder(String serverId, String path) {
        // Both settings default to "" and are read from SettingsStore on every call.
        String autoUploadFolderServerId =
                SettingsStore.getInstance().getString("SettingsUploadFolderId", "");
        String autoUploadFolderPath =
                SettingsStore.getInstance().getString("SettingsUploadFolderPath", "");
        // Exact, case-sensitive match on both the server id and the path, so a subfolder of the
        // upload folder does not count.
        return serverId.equals(autoUploadFolderServerId) && path.equals(autoUploadFolderPath);
    }

    /**
     * 指定したパスがgetAudioSharesの共有フォルダ配下か否かを取得します。
     *
     * @param serverId
     *            機器のID
     * @param path
     *            パス
     * @return 共有フォルダ配下の場合はtrue
     */
    public static boolean isUnderSharedFolder(String serverId, String path) {
        // Matches the share path itself or anything below it. For share "/a/b", the paths "/a/b"
        // and "/a/b/c" match but "/a/bc" does not, because the char right after the share prefix
        // must be File.separator.
        for (RemoteDeviceCache.ShareItem shareItem : RemoteDeviceCache.getInstance().getAudioShares(serverId)) {
            if (shareItem.sharePath.length() <= path.length()
                    && path.startsWith(shareItem.sharePath)
                    && (shareItem.sharePath.length() == path.length() || path.startsWith(File.separator, shareItem.sharePath.length()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 指定したパスがgetVideoSharesの共有フォルダ配下か否かを取得します。
     *
     * @param serverId
     *            機器のID
     * @param path
     *            パス
     * @return 共有フォルダ配下の場合はtrue
     */
    public static boolean isUnderUploadFolder(String serverId, String path) {
        // Same prefix-and-separator rule as isUnderSharedFolder, applied to the getVideoShares
        // list.
        for (RemoteDeviceCache.ShareItem shareItem : RemoteDeviceCache.getInstance().getVideoShares(serverId)) {
            if (shareItem.sharePath.length() <= path.length()
                    && path.startsWith(shareItem.sharePath)
                    && (shareItem.sharePath.length() == path.length() || path.startsWith(File.separator, shareItem.sharePath.length()))) {
                return true;
            }
        }
        return false;
    }

}
