/*
 * Builds and pushes the home-screen widget's RemoteViews: a row of up to eight device status icons
 * plus one detail panel chosen from storage, record count, expiry, share, upload, newest-recording
 * and music-player panels. updateNasneStatus queries each registered device and keeps the results
 * in cachedSlots. refresh, reached through update or updateNow, reloads the device list, copies
 * those results by index, draws the icons and, when any icon is not the normal one, lets
 * showNextStatus step through panels on 5000 ms holds. Rotation position, upload progress and the
 * last music display live in static fields shared by all instances, and upload and player
 * callbacks redraw from background threads gated by the updating flag.
 */
package com.ralverio.nasneaccess.widget;

import android.Manifest;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.autoupload.AutoUploader;
import com.ralverio.nasneaccess.autoupload.AutoUploaderService;
import com.ralverio.nasneaccess.common.CompatUtils;
import com.ralverio.nasneaccess.common.ConnectionIcons;
import com.ralverio.nasneaccess.common.ErrorCodeException;
import com.ralverio.nasneaccess.common.ExifReader;
import com.ralverio.nasneaccess.common.FileSystemUtil;
import com.ralverio.nasneaccess.common.LocalMusicListPlayer;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.MimeTypes;
import com.ralverio.nasneaccess.common.MusicListPlayer;
import com.ralverio.nasneaccess.common.NcbWebApiAccessor;
import com.ralverio.nasneaccess.common.image.ImageCache;
import com.ralverio.nasneaccess.common.image.ThumbnailLoader;
import com.ralverio.nasneaccess.content.ContentQuery;
import com.ralverio.nasneaccess.content.FileRecord;
import com.ralverio.nasneaccess.content.MediaRepository;
import com.ralverio.nasneaccess.content.PhotoItem;
import com.ralverio.nasneaccess.content.TrackItem;
import com.ralverio.nasneaccess.content.VideoItem;
import com.ralverio.nasneaccess.media.ContentLoader;
import com.ralverio.nasneaccess.media.MediaRecord;
import com.ralverio.nasneaccess.db.DbAccess;
import com.ralverio.nasneaccess.preferences.SettingsStore;
import com.draratro.dali.telepathyandroidclientlibrary.TelepathyManager;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathySystem;
import com.draratro.dali.telepathyandroidclientlibrary.settings.NasneDevice;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDeviceManager;
import com.draratro.dali.telepathyandroidclientlibrary.loading.PrioritizedTask;
import com.draratro.dali.telepathyandroidclientlibrary.loading.ResultCallback;
import com.draratro.dali.telepathyandroidclientlibrary.loading.UploadRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NcbWidgetViewControl {
    /**
     * Set while refresh, updateForMusic or a callback's background thread is drawing. update,
     * updateNow, the progress callback and the album-art callbacks skip their own redraw while it
     * is true.
     */
    private static boolean updating = false;                    //処理中
    /**
     * Set by requestRefresh. While true, showNextStatus tries the music panel before any status
     * panel, and updateNasneStatus skips its network queries. showNextStatus clears it once the
     * music hold has passed or no player has content, and initialize also clears it.
     */
    private static boolean refreshRequested = false;            //処理要求
    /**
     * Makes the next showNextStatus show the music panel at once, even during another panel's
     * hold. It is cleared as soon as that panel is drawn.
     */
    private static boolean forceRefresh = false;                //強制表示要求

    /**
     * Category currently held by the showNextStatus rotation: 0 none, 1 storage, 2 record count, 3
     * expiry, 4 share pending, 5 share error, 6 upload error. A nonzero value also makes
     * updateUploadWidget skip progress redraws, so the held panel is not replaced.
     */
    private static int highState = 0;
    /**
     * Position in the fallback rotation used when no status category has a row: 1 after the upload
     * panel is shown, 2 after the recording status, 3 after the music panel, 0 otherwise. The
     * album-art callbacks redraw only when highState is 0 and this is 3.
     */
    private static int subState  = 0;
    /**
     * SystemClock.elapsedRealtime deadline in milliseconds for the panel now shown, with 0 meaning
     * no hold. Before the deadline each rotation case redraws the same row; after it the case's
     * cursor advances by one.
     */
    private static long holdUntil = 0;

    //Upload
    private static ResultCallback loadingListener = null;
    /**
     * Player callbacks shared by all instances. initListeners creates them once and
     * resetPlayerPanel attaches them on every refresh.
     */
    private static MusicListPlayer.PlayerListener musicListener = null;
    private static LocalMusicListPlayer.PlayerListener videoListener = null;

    /**
     * Last upload percentage drawn, or -1 before any progress. updateUploadWidget returns early
     * when asked to draw the same value again.
     */
    private static int lastPercent = -1;
    /**
     * Message for the last failed upload, set in onTransferFailed and cleared on a successful
     * finish or by reset. While non-empty, showUploadingRow and showErrorRow draw the error view
     * instead of progress.
     */
    private static String errorText = "";
    /**
     * Server and local path of the failed upload. showUploadError uses the path to choose the
     * preview image.
     */
    private static String errorName = "";
    private static String errorPath = "";
    /**
     * Upload request in progress or last failed. showUploadingRow shows the upload panel only
     * while this is non-null, and onTransferFinished clears it.
     */
    private static UploadRequest currentUpload = null;

    /**
     * Slot index each status category is showing in the rotation. A cursor is reset to 0 before
     * its category is entered and advanced by one when its hold expires. A value past the last
     * slot makes that category's row search return -1, so the rotation moves on.
     */
    private static class Cursors {
        public int pendingCursor = 0;
        public int shareCursor  = 0;
        public int hddCursor    = 0;
        public int recordCursor = 0;
        public int expireCursor = 0;
    }
    private static Cursors cursors = new Cursors();

    /**
     * Index of the slot whose device key equals uploadDeviceId, found in refreshSlots, or -1.
     * errorFlagged is set when that slot's icon is i_status_error, and showErrorRow then keeps
     * that icon instead of drawing i_transfer over it.
     */
    private static int errorIndex = -1;
    private static boolean errorFlagged = false;

    /**
     * Format strings read once from resources in initListeners. showUploadProgress formats the
     * percent and the path with them, so initListeners must have run first.
     */
    private static String progressFormat = null;
    private static String uploadFormat   = null;
    /**
     * True from onTransferStarted until onTransferFinished. While true, fallback subState 1 keeps
     * redrawing the upload panel instead of moving on to the recording status.
     */
    private static boolean uploadActive = false;
    /**
     * Path and thumbnail of the file last shown in the progress view. Repeated progress events for
     * one file reuse the bitmap instead of reading the thumbnail again.
     */
    private static String lastUploadPath = null;    //前回のuploadPath
    private static Bitmap lastUploadBitmap = null;  //前回のbitmap

    /**
     * Slot list from the last refreshSlots. It is null until the first refresh, and then
     * updateUploadWidget and the album-art callbacks draw nothing.
     */
    private static List<NasneSlot> slots = null;
    /**
     * Network status of the slot handled just before in updateNasneStatus, kept across calls. A
     * change from 0 to nonzero makes the next slot read the version again.
     */
    private static int previousNetworkStatus = 0;
    /**
     * Version value read once by updateNasneStatus and reused for later slots, with 0 meaning not
     * read yet. defaultHdd (100) is the storage percentage used whenever no capacity is known.
     */
    private static int cachedVersion = 0;
    private static int defaultHdd    = 100;
    /**
     * Result of the last updateNasneStatus. refreshSlots copies each entry's status into the
     * freshly loaded slot at the same index, so entries are matched by position, not by device
     * key.
     */
    private static List<NasneSlot> cachedSlots = null;
    /**
     * Newest-record thumbnail cache for showRecordingStatus. It is rebuilt only when the record's
     * device id, thumbnail name, path or timestamp changes; comparing and rewriting it happen
     * under infoLock.
     */
    private static PendingInfo pendingInfo = null;

    /**
     * Copy of the last music panel and device icons drawn, so updateForMusic can redraw without
     * querying players or devices. slotIcons holds one drawable id per slot position, 0 for an
     * empty position.
     */
    private static class ViewState {
        public boolean active = false;
        public int[] slotIcons = new int[8];
        public Bitmap thumbnail = null;
        public String title = null;
        public String subtitle = null;
        public boolean playEnabled = false;
        public boolean prevEnabled = false;
        public boolean nextEnabled = false;
    }
    private static ViewState viewState = new ViewState();

    /**
     * Device key marked by the last failed upload, or empty for none. isUploadingDevice compares
     * slots against it; onTransferFailed sets it and clearUploadDevice empties it.
     */
    private static String uploadDeviceId = "";

    /**
     * Context used for resources, intents and the widget manager. The static listeners are
     * anonymous classes and so keep the instance that created them, with its context.
     */
    private Context context = null;
    /**
     * slotLock serializes the Telepathy start and device loading in connectTelepathy, refreshSlots
     * and updateNasneStatus. infoLock guards reads and rewrites of pendingInfo.
     */
    private final Object slotLock = new Object();
    private final Object infoLock = new Object();

    /**
     * Returns viewState.active, which showPlayerPanel sets to true whenever a player reports
     * current content.
     */
    public static boolean isMusicActive () {
        return viewState.active;
    }

    //サムネイルとタイムスタンプ
    private class PendingInfo {
        /**
         * Key fields compared by isPendingInfoCurrent. name is the record's thumbnail name and is
         * null for records whose class is not exactly TrackItem or PhotoItem.
         */
        public String deviceId = null;
        public String name = null;
        public String path = null;
        public long  timestamp = -1;
        public Bitmap thumbnail = null;
        PendingInfo (String deviceId, String name, String path, long timestamp, Bitmap img)    {
            this.deviceId = deviceId;
            this.name = name;
            this.path = path;
            this.timestamp = timestamp;
            this.thumbnail = img;
        }
    }

    /**
     * Status of one registered device for one update pass. A new slot starts with no flags, zero
     * counts and storage at defaultHdd, read when the slot is created.
     */
    private class NasneSlot {
        public RemoteDevice device = null;

        /**
         * Set from ConnectionIcons.isConnected in updateNasneStatus. refreshSlots does not copy
         * it, so slots drawn by refresh keep false.
         */
        public boolean connected = false;

        /**
         * Value returned by countRecords, which is ConnectionIcons.getConnectionType for the
         * device, or 0 when that call throws.
         */
        public int networkStatus = 0;

        /**
         * Only ever raised to true by loadShareStatus. A new slot starts with both flags false on
         * every pass.
         */
        public boolean sharePending = false;
        public boolean shareError   = false;

        public int recordCount = 0;

        public int hddAvailable = defaultHdd;

        //Expire State
        //0 : 表示なし
        //1 : 期限まで10日以内
        //2 : 期限切れ
        //3 : エラー
        public int expireState  = 0;
        /**
         * Days left, rounded up; meaningful only when expireState is 1.
         */
        public int expireDays   = 0;

        /**
         * Passed to ConnectionIcons.getRecordedCount; taken from cachedVersion in
         * updateNasneStatus.
         */
        public int nasneVersion = 0;
    }

    public NcbWidgetViewControl(Context context) {
        this.context = context;
    }

    /**
     * Passes through to ConnectionIcons.getIconResource. refreshSlots calls it with hddAvailable
     * -1 and zeros for a slot whose device could not be loaded.
     */
    private int resolveIcon(
            int hddAvailable,
            int expireState, int recordCount,
            int networkStatus, boolean uploading
    ) {
        return ConnectionIcons.getIconResource(hddAvailable, expireState, recordCount, networkStatus, uploading);
    }

    /**
     * Returns ConnectionIcons.getConnectionType for the slot's device and connected flag, or 0
     * when that call throws TelepathyException2. updateNasneStatus stores the result as
     * networkStatus.
     */
    private int countRecords (NasneSlot slot) {
        int type = 0;
        try {
            type = ConnectionIcons.getConnectionType(
                    slot.device, slot.connected
            );
        } catch (TelepathyException2 e) {
            Logger.logException(e);
        }
        return type;
    }

    /**
     * Formats the record's updated-DB time with the device locale's date format and time format,
     * joined by one space.
     */
    private String formatTimestamp (Context context, FileRecord fileRecord) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(fileRecord.getUpdatedDbDate());
        String formatedDate = DateFormat.getDateFormat(context).
                format(cal.getTime()) + " "+ DateFormat.getTimeFormat(context).format(cal.getTime());
        return formatedDate;
    }

    //MusicPlayerからのリクエスト
    public static void requestRefresh() {
        // Only sets the flag; nothing is drawn until the next showNextStatus, which then puts the
        // music panel ahead of the status rotation.
        refreshRequested = true;
    }

    /**
     * Also sets forceRefresh, so the music panel replaces a held panel at once instead of waiting
     * for its hold to end.
     */
    public static void requestForcedRefresh () {
        forceRefresh = true;
        refreshRequested = true;
    }

    //アップロード中
    private void updateUploadWidget(int percent, PrioritizedTask task) {
        // Redraws the upload panel from a progress callback. It returns without drawing before the
        // first refresh (slots is null), while a highState panel is held, or when percent equals
        // lastPercent. It pushes the new views even when showUploadingRow finds no current upload.
        Logger.logError("NcbWidgetViewControl",
                "updateUploadWidget : highState = " + String.valueOf(highState) + ", percent = " + String.valueOf(percent));
        if (slots == null)
            return;

        if (highState != 0) {
            return;
        }

        if (lastPercent == percent) {
            //同じ場合：実行しても意味がない
            return;
        }

        // Every redraw starts from a fresh layout and replaces the whole widget, so the launch and
        // music buttons are bound again here or they lose their click targets.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        bindLaunchIntent(context, remoteViews, R.id.widget_base);
        bindMusicButtons(context, remoteViews);

        // lastPercent is stored before drawing because showUploadingRow reads it, not the
        // argument, when it chooses the progress view.
        lastPercent = percent;
        // The cast assumes the uploader passes an UploadRequest; any other task type throws
        // ClassCastException.
        currentUpload = (UploadRequest)task;

        // The panel is switched to upload only when an upload is current; the push below happens
        // either way.
        boolean result = showUploadingRow(slots, remoteViews);
        if (true == result) {
            showOnlyPanel(remoteViews, R.id.widget_upload);
        }
        pushWidgetUpdate(context, remoteViews);
    }

    /**
     * Fills the error view of the upload panel. The preview depends on the failed file's MIME
     * type: images use the EXIF thumbnail, then ContentLoader for JPEG names, then the no-image
     * placeholder; videos get the no-movie placeholder and other types the no-image one. The
     * status area is swapped for the message. When isError is false the slot icon resId becomes
     * i_transfer; when true the icon drawn by refreshSlots stays. It pushes the views itself, and
     * its caller may push again.
     */
    private void showUploadError (int resId, String message, RemoteViews remoteViews, boolean isError) {
        String name = errorName;    //Name
        String path = errorPath;    //Path

        Logger.logWarning("NcbWidgetViewControl", "upload error %s:%s", name,path);

        String mimename = FileSystemUtil.getMimeType(path);

        if (MimeTypes.isImage(mimename)) {
            Bitmap bm = new ExifReader(path).getThumbnail();    //1.ファイルを分解して取れた時
            if (bm == null && FileSystemUtil.isJpegFileName(path)) {
                Drawable dr = ContentLoader.getInstance().loadThumbnailByPath(context, path);
                if (dr != null) {
                    // The cast assumes loadThumbnailByPath returns a BitmapDrawable.
                    bm = ((BitmapDrawable)dr).getBitmap();          //2.取れなかった場合：Android側のAPIで拾う
                }
            }

            if (bm != null) {
                remoteViews.setImageViewBitmap(R.id.uploadpreview, bm);
            } else {
                remoteViews.setImageViewResource(R.id.uploadpreview, R.drawable.media_no_image_small);
            }
        } else if (MimeTypes.isVideo(mimename)) {
            remoteViews.setImageViewResource(R.id.uploadpreview, R.drawable.media_no_movie_small);
        } else {
            remoteViews.setImageViewResource(R.id.uploadpreview, R.drawable.media_no_image_small);
        }

        remoteViews.setViewVisibility(R.id.widget_uploadstatus, View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.widget_systemstatus, View.VISIBLE);
        remoteViews.setTextViewText(R.id.widget_errormessage, message);

        if (false == isError) {
            remoteViews.setImageViewResource(resId, R.drawable.i_transfer);
        }

        pushWidgetUpdate(context, remoteViews);
    }

    /**
     * Initializes SettingsStore, ImageCache and DbAccess with the context. refresh, updateForMusic
     * and updateNasneStatus call it first because later steps read SettingsStore.
     */
    private void initServices (Context context) {
        SettingsStore.init(context);
        ImageCache.init(context);
        DbAccess.initialize(context);
    }

    /**
     * Wires the player area and its three buttons to app broadcasts. All four use request code 1,
     * but their actions differ, so Intent.filterEquals keeps them as separate PendingIntents, and
     * FLAG_UPDATE_CURRENT refreshes each in place.
     */
    private void bindMusicButtons (Context context, RemoteViews remoteViews) {
        Intent actionIntent = new Intent();
        actionIntent.setAction("com.ralverio.nasneaccess.action.widget_music_show");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widget_musicplayer, pendingIntent);

        actionIntent = new Intent();
        actionIntent.setAction("com.ralverio.nasneaccess.action.widget_music_prev");
        pendingIntent = PendingIntent.getBroadcast(context, 1, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.prevbutton, pendingIntent);

        actionIntent = new Intent();
        actionIntent.setAction("com.ralverio.nasneaccess.action.widget_music_play");
        pendingIntent = PendingIntent.getBroadcast(context, 1, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.playbutton, pendingIntent);

        actionIntent = new Intent();
        actionIntent.setAction("com.ralverio.nasneaccess.action.widget_music_next");
        pendingIntent = PendingIntent.getBroadcast(context, 1, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.nextbutton, pendingIntent);
    }

    /**
     * Makes resId open this package's BootUpActivity as a launcher entry. CLEAR_TOP with
     * RESET_TASK_IF_NEEDED reuses an existing task's instance rather than stacking a new one on
     * top.
     */
    private void bindLaunchIntent (Context context, RemoteViews remoteViews, int resId) {
        final ComponentName comp = new ComponentName(
                context.getPackageName(),
                    context.getPackageName() + ".BootUpActivity"
            );
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
        );
        intent.setComponent(comp);

        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT
        );
        remoteViews.setOnClickPendingIntent(resId, pendingIntent);
    }

    /**
     * Opens BootUpActivity in DeepLink mode with the record as data "deviceId:path"; for example,
     * device "A1" and path "/rec/x" give "A1:/rec/x". Because the data differs per record, each
     * record yields its own PendingIntent under Intent.filterEquals.
     */
    private void bindDeepLink (Context context, RemoteViews remoteViews, int resId, String deviceId, String path) {
        final ComponentName comp = new ComponentName(
                context.getPackageName(),
                context.getPackageName() + ".BootUpActivity"
        );
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
        );
        intent.putExtra("BOOT_MODE", "DeepLink");
        intent.setData(Uri.parse(deviceId + ":" + path));
        intent.setComponent(comp);

        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT
        );
        remoteViews.setOnClickPendingIntent(resId, pendingIntent);
    }

    /**
     * Opens BootUpActivity in MusicPlayer mode. MusicSortType is taken from MusicListPlayer's
     * playback source type. If LocalMusicListPlayer also has a play target, that target's index
     * overwrites it, so the local player's value wins when both exist.
     */
    private void bindMusicPlayerIntent (Context context, RemoteViews remoteViews, int resId) {
        final ComponentName comp = new ComponentName(
                context.getPackageName(),
                context.getPackageName() + ".BootUpActivity"
        );
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.putExtra("BOOT_MODE", "MusicPlayer");
        MusicListPlayer player = MusicListPlayer.getInstance();
        if (player != null) {
            MusicListPlayer.PlaybackSource sortInfo = player.getPlaybackSource();
            if (sortInfo != null) {
                intent.putExtra("MusicSortType", sortInfo.type);
            }
        }
        LocalMusicListPlayer lplayer = LocalMusicListPlayer.getInstance();
        if (lplayer != null) {
            LocalMusicListPlayer.PlayTarget sortInfo = lplayer.getPlayTarget();
            if (sortInfo != null) {
                intent.putExtra("MusicSortType", sortInfo.index);
            }
        }
        intent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
        );
        intent.setComponent(comp);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT
        );
        remoteViews.setOnClickPendingIntent(resId, pendingIntent);
    }

    /**
     * Opens BootUpActivity in UploadSetting mode; showErrorRow and showUploadingRow attach it to
     * the upload panel.
     */
    private void bindUploadSettingIntent (Context context, RemoteViews remoteViews, int resId) {
        final ComponentName comp = new ComponentName(
                context.getPackageName(),
                context.getPackageName() + ".BootUpActivity"
        );
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.putExtra("BOOT_MODE", "UploadSetting");
        intent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
        );
        intent.setComponent(comp);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT
        );
        remoteViews.setOnClickPendingIntent(resId, pendingIntent);
    }

    /**
     * Keeps pendingInfo in step with the newest record from showRecordingStatus. name is the
     * thumbnail name of a TrackItem or PhotoItem, matched by exact class, so subclasses give null;
     * a thumbnail is loaded only when name is non-null. An existing pendingInfo is rewritten only
     * when isPendingInfoCurrent reports a change, so redraws of the same record reuse its bitmap
     * instead of fetching it again.
     */
    private void refreshPendingInfo (Context context, RemoteDevice device, FileRecord fileRecord) {
        final String deviceId = fileRecord.getDeviceId();
        final String path  = fileRecord.getFullPath();
        final long timestamp = fileRecord.getModifiedTime();
        final String name    = (fileRecord.getClass() == TrackItem.class)?
                ((TrackItem)fileRecord).getThumbnail() :
                ((fileRecord.getClass() == PhotoItem.class)?
                        (((PhotoItem)fileRecord).getThumbnail()):
                        (null));

        // The first PendingInfo is created outside infoLock. Later changes go through
        // storePendingInfo, which locks.
        if (pendingInfo == null) {
            if (name != null) {
                Bitmap bm = loadThumbnail(context, device, fileRecord);
                pendingInfo = new PendingInfo(deviceId, name, path, timestamp,  bm);
            } else {
                pendingInfo = new PendingInfo(deviceId, name, path, timestamp,  null);
            }
        } else {
            if (false == isPendingInfoCurrent(deviceId, name, path, timestamp)) {
                if (name != null) {
                    Bitmap bm = loadThumbnail(context, device, fileRecord);
                    storePendingInfo(deviceId, name, path, timestamp, bm);
                } else {
                    storePendingInfo(deviceId, name, path, timestamp, null);
                }
            }
        }
    }

    /**
     * Shows target and sets the other six panels to GONE. A target of -1 matches none, so every
     * panel is hidden. The device icon row is not touched.
     */
    private void showOnlyPanel (RemoteViews remoteViews, int target) {
        int[] resource_ids = {
                R.id.widget_sharepending,
                R.id.widget_recordingstatus,
                R.id.widget_hddlow,
                R.id.widget_upload,
                R.id.widget_recordcountlow,
                R.id.widget_musicbase,
                R.id.widget_expire
        };
        for (int i = 0; i < resource_ids.length; i++) {
            if (resource_ids[i] == target) {
                remoteViews.setViewVisibility(resource_ids[i], View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(resource_ids[i], View.GONE);
            }
        }
    }

    //Upload進捗
    private void showUploadProgress (UploadRequest uploadRequest, int percent, RemoteViews remoteViews) {
        // Draws upload progress (preview, percent text, a bar with maximum 100 and the formatted
        // local path) and then pushes the views. For images the thumbnail is read only when the
        // path differs from lastUploadPath, so repeated progress events for one file reuse
        // lastUploadBitmap. progressFormat and uploadFormat must already be loaded by
        // initListeners.
        String path = uploadRequest.getLocalPath();
        Logger.logWarning("NcbWidgetViewControl", "upload status %s : %d", path, percent);

        String mimename = FileSystemUtil.getMimeType(path);

        if (MimeTypes.isImage(mimename)) {
            // The first image of a session and a changed path are handled the same way: EXIF
            // thumbnail first, then ContentLoader for JPEG names.
            if (lastUploadPath == null) {
                lastUploadPath = path;
                lastUploadBitmap = new ExifReader(path).getThumbnail();
                if (lastUploadBitmap == null && FileSystemUtil.isJpegFileName(lastUploadPath)) {
                    Drawable dr = ContentLoader.getInstance().loadThumbnailByPath(context, lastUploadPath);
                    if (dr != null) {
                        lastUploadBitmap = ((BitmapDrawable)dr).getBitmap();
                    }
                }
            } else if (!lastUploadPath.equals(path)) {
                //違うファイルを受け取った場合
                lastUploadPath = path;
                lastUploadBitmap = new ExifReader(path).getThumbnail();
                if (lastUploadBitmap == null && FileSystemUtil.isJpegFileName(lastUploadPath)) {
                    Drawable dr = ContentLoader.getInstance().loadThumbnailByPath(context, lastUploadPath);
                    if (dr != null) {
                        lastUploadBitmap = ((BitmapDrawable)dr).getBitmap();
                    }
                }
            }

            if (lastUploadBitmap != null) {
                remoteViews.setImageViewBitmap(R.id.uploadpreview, lastUploadBitmap);
            } else {
                remoteViews.setImageViewResource(R.id.uploadpreview, R.drawable.media_no_image_small);
            }
        } else if (MimeTypes.isVideo(mimename)) {
            remoteViews.setImageViewResource(R.id.uploadpreview, R.drawable.media_no_movie_small);
        } else {
            remoteViews.setImageViewResource(R.id.uploadpreview, R.drawable.media_no_image_small);
        }

        remoteViews.setViewVisibility(R.id.widget_uploadstatus, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.widget_systemstatus, View.INVISIBLE);

        // For example, percent 42 fills the bar to 42 of 100 and is formatted into the resource
        // text.
        String progress = String.format(progressFormat, percent);
        remoteViews.setTextViewText(R.id.widget_progressPercent, progress);
        remoteViews.setProgressBar(R.id.widget_progressBar, 100, percent, false);

        String uploadFile = String.format(uploadFormat, path);
        remoteViews.setTextViewText(R.id.widget_uploadpath, uploadFile);

        pushWidgetUpdate(context, remoteViews);
    }

    /**
     * Rewrites the existing pendingInfo under infoLock and does nothing when it is null, so the
     * first instance must come from refreshPendingInfo's constructor path.
     */
    private void storePendingInfo (final String deviceId, final String name, final String path, final long timestamp, Bitmap thumbnail) {
        synchronized (infoLock) {
            if (pendingInfo != null) {
                pendingInfo.deviceId = deviceId;
                pendingInfo.name     = name;
                pendingInfo.path     = path;
                pendingInfo.timestamp= timestamp;
                pendingInfo.thumbnail= thumbnail;
            }
        }
    }

    /**
     * Equality that accepts nulls: two nulls are equal, one null is not, and otherwise compareTo
     * decides, which agrees with equals for String.
     */
    private boolean sameString (String a, String b) {
        boolean ret = false;
        if (a != null && b != null) {
            ret = (a.compareTo(b) == 0)?true:false;
        } else if (a == null && b == null) {
            ret = true;
        }
        return ret;
    }

    /**
     * Returns false when there is no pendingInfo or any of the four keys differs; a null name
     * matches only a null name.
     */
    private boolean isPendingInfoCurrent (String deviceId, String name, String path, long timestamp) {
        boolean result = true;
        synchronized (infoLock) {
            if (null == pendingInfo ||
                    !sameString(pendingInfo.deviceId, deviceId) ||
                    !sameString(pendingInfo.name,     name) ||
                    !sameString(pendingInfo.path,     path) ||
                    pendingInfo.timestamp != timestamp) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Shows the music panel when showPlayerPanel finds current content and records subState 3, the
     * state the album-art callbacks need before they redraw. Otherwise it hides the music base and
     * resets subState to 0. refreshSlots uses it when no device icon is a notice.
     */
    private boolean showMusicIfAvailable(List<NasneSlot> slots, RemoteViews remoteViews) {
        boolean result = false;
        if (showPlayerPanel(slots, remoteViews)) {
            subState = 3;   //Music
            remoteViews.setViewVisibility(R.id.widget_musicplayer, View.VISIBLE);
            showOnlyPanel(remoteViews, R.id.widget_musicbase);
            result = true;
        } else {
            remoteViews.setViewVisibility(R.id.widget_musicbase, View.GONE);
            subState = 0;
        }
        return result;
    }

    /**
     * Returns a bitmap for the record: the no-movie placeholder for an exact VideoItem, or a
     * ThumbnailLoader fetch for other records when device is non-null. It returns null when the
     * record or device is missing or nothing is fetched. Results are cast through BitmapDrawable.
     */
    private Bitmap loadThumbnail (Context context, RemoteDevice device, FileRecord fileRecord) {
        Drawable dr = null;
        if (null != fileRecord) {
            if (fileRecord.getClass() == VideoItem.class) {
                dr =  CompatUtils.getDrawable(context, R.drawable.media_no_movie_small);
            } else {
                if (device != null)
                    dr = ThumbnailLoader.fetchThumbnail(fileRecord, device);
            }
        }

        return (dr != null)?((BitmapDrawable)dr).getBitmap():(null);
    }

    /**
     * When auto upload is off, it clears uploadDeviceId so no slot stays marked. Otherwise it
     * starts AutoUploaderService, as a foreground service from Android O on, and registers
     * loadingListener again.
     */
    private void startUploader (Context context, RemoteViews remoteViews) {
        if (!AutoUploader.getInstance().isEnabled(context)) {
            clearUploadDevice();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, AutoUploaderService.class));
            } else {
                context.startService(new Intent(context, AutoUploaderService.class));
            }
            // Removing before adding keeps repeated refreshes from stacking registrations of the
            // same listener, as long as removeListener drops an earlier one.
            AutoUploader.getInstance().removeListener(loadingListener);
            AutoUploader.getInstance().addListener(loadingListener);
        }
    }

    /**
     * Opens BootUpActivity in FolderView mode; attached to the storage and expiry panels.
     */
    private void bindFolderIntent (Context context, RemoteViews remoteViews, int resId) {
        final ComponentName comp = new ComponentName(
                context.getPackageName(),
                context.getPackageName() + ".BootUpActivity"
        );
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.putExtra("BOOT_MODE", "FolderView");
        intent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
        );
        intent.setComponent(comp);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT
        );
        remoteViews.setOnClickPendingIntent(resId, pendingIntent);
    }

    /**
     * Makes the share panel send the widget_home_show broadcast with the chosen slot's device key
     * and IP address, which getIpAddressOrNull may give as null. The action never changes, so each
     * call updates the extras of the same PendingIntent.
     */
    private void bindHomeIntent (Context context, RemoteViews remoteViews, int resId, String deviceId, String ipAddress) {
        Logger.logWarning("NcbWidgetViewControl",
                "setupTouchIntentForHome call : deviceId = " + deviceId + ", ipAddress = " + ipAddress);

        Intent actionIntent = new Intent();
        actionIntent.setAction("com.ralverio.nasneaccess.action.widget_home_show");
        actionIntent.putExtra("DeviceId",  deviceId);
        actionIntent.putExtra("IpAddress", ipAddress);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(resId, pendingIntent);
    }

    /**
     * Hides the player and music areas when no player has current content, then attaches
     * musicListener and videoListener to whichever player singletons exist. It runs on every
     * refresh, before refreshSlots chooses a panel.
     */
    private void resetPlayerPanel (RemoteViews remoteViews) {
        if (false == hasActivePlayer()) {
            remoteViews.setViewVisibility(R.id.widget_musicplayer, View.GONE);
            remoteViews.setViewVisibility(R.id.widget_musicbase,   View.GONE);
        }
        if (null != MusicListPlayer.getInstance()) {
            MusicListPlayer.getInstance().addListener(musicListener);
        }
        if (null != LocalMusicListPlayer.getInstance()) {
            LocalMusicListPlayer.getInstance().addListener(videoListener);
        }
    }

    //Share
    private void loadShareStatus (NasneSlot slot) {
        // Makes two web API requests and sets the slot's share flags. sharePending is raised when
        // the register request list has errorcode 0, number above 0 and a tuner with
        // matchingIdOwner 1 and permitStatus 1. shareError is raised when the tuner sync list has
        // a tuner whose syncErrorcode is not 0, 1114, 1115, 1116 or 1118. Each request catches its
        // own ErrorCodeException, so one failing does not skip the other; a JSONException or
        // IllegalStateException ends both.
        if (null != slot &&
                null != slot.device) {
            try {
                final NcbWebApiAccessor accessor = new NcbWebApiAccessor(
                        slot.device,
                        slot.networkStatus,
                        true
                );
                try {
                    //sharePending
                    if (accessor.requestRegisterRequestList()) {
                        JSONObject json = accessor.getResponseJson();
                        if (null != json &&
                                0 == json.getInt("errorcode") && 0 < json.getInt("number") ) {
                            JSONArray tuners = json.getJSONArray("dtvTuner");
                            for (int i = 0; i < tuners.length(); i++) {
                                JSONObject tuner = tuners.getJSONObject(i);
                                int mid = tuner.getInt("matchingIdOwner");
                                int pst = tuner.getInt("permitStatus");
                                if (mid == 1 && pst == 1) {
                                    slot.sharePending = true;
                                    // One matching tuner settles the flag, so the rest are not
                                    // read.
                                    break;
                                }
                            }
                        }
                    }
                } catch (ErrorCodeException err) {
                    Logger.logException(err);
                }
                try {
                    //shareError
                    if (accessor.requestTunerListSync()) {
                        JSONObject json = accessor.getResponseJson();
                        if (null != json &&
                                0 == json.getInt("errorcode") && 0 < json.getInt("number") ) {
                            JSONArray tuners = json.getJSONArray("dtvTuner");
                            for (int i = 0; i < tuners.length(); i++) {
                                int sec = tuners.getJSONObject(i).getInt("syncErrorcode");
                                // For example, a syncErrorcode of 1115 leaves the flag alone,
                                // while 5 raises it.
                                if (sec != 0 && sec != 1114 && sec != 1115 && sec != 1116 && sec != 1118) {
                                    slot.shareError = true;
                                }
                            }
                        }
                    }
                } catch (ErrorCodeException err) {
                    Logger.logException(err);
                }
            } catch (IllegalStateException err) {
                Logger.logException(err);
            } catch (JSONException err) {
                Logger.logException(err);
            }
        }
    }

    //recordCount
    private void loadRecordCount (NasneSlot slot) {
        // Stores ConnectionIcons.getRecordedCount for the slot. connected, networkStatus and
        // nasneVersion must be set first, which updateNasneStatus does before calling it.
        if (slot != null && slot.device != null) {
            slot.recordCount = ConnectionIcons.getRecordedCount(
                    slot.device, slot.connected, slot.networkStatus, slot.nasneVersion, true
            );
        }
    }

    //hddAvailable
    private void loadHddAvailable (NasneSlot slot) {
        // Opens a device session and asks ConnectionIcons.getCapacityPercent for the free
        // percentage. If the session cannot be created, null is passed on. A negative result falls
        // back to defaultHdd, so -1 becomes 100.
        if (slot != null && slot.device != null) {
            RemoteDevice.DeviceSession storageInfo = null;
            try {
                storageInfo = slot.device.createSession();
            } catch (TelepathyException2 e) {
                Logger.logException(e);
            }
            int available = ConnectionIcons.getCapacityPercent(slot.device, slot.connected, storageInfo);
            if (available >= 0) {
                slot.hddAvailable = available;
            } else {
                slot.hddAvailable = defaultHdd;
            }
        }
    }

    //expireState, expireDays
    private void computeExpireState (NasneSlot slot) {
        // Derives the expiry display from getLatency when the device's stats report hasNexTVRA;
        // otherwise both values stay 0. The remainder is split into days of 86400 and rounded up:
        // 90000 gives 1 day plus 3600, so 2 days, and 86400 or less gives 1. State 1 survives only
        // for 1 to 10 days: 864000 shows 10, while 864001 becomes 11 and is reset to 0. Exactly 0
        // gives state 2; negative values and values of 4294967295 or more give 0. State 3 is not
        // set here.
        if (slot != null && slot.device != null) {
            slot.expireState = 0;
            slot.expireDays  = 0;
            if (slot.device.getStats().hasNexTVRA()) {
                long remaining = slot.device.getLatency();
                if (remaining < 0) {
                    slot.expireState = 0;
                } else if (remaining >= 4294967295L) {
                    slot.expireState = 0;
                } else if (remaining == 0) {
                    slot.expireState = 2;
                } else {
                    slot.expireState = 1;
                    if (remaining <= 86400L) {
                        slot.expireDays = 1;
                    } else {
                        // 1日未満の端数は切り上げ
                        int days = (int) (remaining / 86400L);
                        slot.expireDays = (remaining % 86400L > 0) ? days + 1 : days;
                    }
                    if (slot.expireDays > 10) {
                        slot.expireState = 0;
                    }
                }
            }
        }
    }

    //sharePending
    private int showSharePendingRow (List<NasneSlot> slots, RemoteViews remoteViews) {
        // Finds the first slot at or after pendingCursor with sharePending. It hides all eight
        // indicators first, shows that slot's indicator, sets the pending text and icon, and
        // points the panel tap at bindHomeIntent for that device. It returns the index, or -1 when
        // no slot remains, which tells showNextStatus to move on.
        int[] resIds = {
                R.id.widget_sharepending01_device,
                R.id.widget_sharepending02_device,
                R.id.widget_sharepending03_device,
                R.id.widget_sharepending04_device,
                R.id.widget_sharepending05_device,
                R.id.widget_sharepending06_device,
                R.id.widget_sharepending07_device,
                R.id.widget_sharepending08_device
        };

        for (int i = 0; i < 8; i++) {
            remoteViews.setViewVisibility(resIds[i], View.INVISIBLE);
        }

        // pendingCursor is only ever 0, a found index or a found index plus one, so it never goes
        // negative.
        for (int i = cursors.pendingCursor; i < slots.size(); i++) {
            NasneSlot slot = slots.get(i);
            if (slot == null || !slot.sharePending)
                continue;

            remoteViews.setTextViewText(R.id.widget_sharepending_status,
                    context.getResources().getString(R.string.router_remote_share_pending));
            remoteViews.setImageViewResource(R.id.widget_sharepending_icon, R.drawable.i_share_pending);
            remoteViews.setViewVisibility(R.id.widget_sharepending_icon, View.VISIBLE);
            remoteViews.setViewVisibility(resIds[i], View.VISIBLE);
            bindHomeIntent(context, remoteViews, R.id.widget_sharepending,
                    slot.device.getDeviceKey(), slot.device.getIpAddressOrNull());
            return i;
        }
        return -1;
    }

    //shareError
    private int showShareErrorRow (List<NasneSlot> slots, RemoteViews remoteViews) {
        // Same search as showSharePendingRow but on shareError, with the error text and icon. Both
        // share states use the widget_sharepending panel and its indicators.
        int[] resIds = {
                R.id.widget_sharepending01_device,
                R.id.widget_sharepending02_device,
                R.id.widget_sharepending03_device,
                R.id.widget_sharepending04_device,
                R.id.widget_sharepending05_device,
                R.id.widget_sharepending06_device,
                R.id.widget_sharepending07_device,
                R.id.widget_sharepending08_device
        };

        for (int i = 0; i < 8; i++) {
            remoteViews.setViewVisibility(resIds[i], View.INVISIBLE);
        }

        // A negative cursor starts the search from 0.
        int start = cursors.shareCursor < 0 ? 0 : cursors.shareCursor;
        for (int i = start; i < slots.size(); i++) {
            NasneSlot slot = slots.get(i);
            if (slot == null || !slot.shareError)
                continue;

            remoteViews.setTextViewText(R.id.widget_sharepending_status,
                    context.getResources().getString(R.string.router_remote_share_error));
            remoteViews.setImageViewResource(R.id.widget_sharepending_icon, R.drawable.i_share_error);
            remoteViews.setViewVisibility(R.id.widget_sharepending_icon, View.VISIBLE);
            remoteViews.setViewVisibility(resIds[i], View.VISIBLE);
            bindHomeIntent(context, remoteViews, R.id.widget_sharepending,
                    slot.device.getDeviceKey(), slot.device.getIpAddressOrNull());
            return i;
        }
        return -1;
    }

    //recordCount
    private int showRecordCountRows (List<NasneSlot> slots, RemoteViews remoteViews) {
        // Shows the first slot at or after recordCursor whose getGrade(recordCount) is 1, 2 or 3.
        // Grades 1 and 2 build HTML text with 3000 minus recordCount in yellow or red; for
        // example, 2950 gives 50 followed by the router_remote_product string. Grade 3 shows the
        // no-more text in the error colour. Other grades, missing devices and slots whose name or
        // thumbnail load throws are skipped. It returns the index or -1.
        int[] resIds = {
                R.id.widget_recordcountlow01_device,
                R.id.widget_recordcountlow02_device,
                R.id.widget_recordcountlow03_device,
                R.id.widget_recordcountlow04_device,
                R.id.widget_recordcountlow05_device,
                R.id.widget_recordcountlow06_device,
                R.id.widget_recordcountlow07_device,
                R.id.widget_recordcountlow08_device
        };

        for (int i = 0; i < 8; i++) {
            remoteViews.setViewVisibility(resIds[i], View.INVISIBLE);
        }

        for (int i = cursors.recordCursor; i < slots.size(); i++) {
            NasneSlot slot = slots.get(i);
            if (slot == null || slot.device == null )
                continue;

            RemoteDevice device = slot.device;
            String status = null;
            int color = 0;
            int grade = ConnectionIcons.getGrade(slot.recordCount);
            if (grade == 1) {
                color = CompatUtils.getColor(context, R.color.UITxt02);
                status = context.getResources().getString(R.string.router_remote_recordcount_remain);
                status += String.format("<font color=\"%s\">%s</font>", "yellow", String.valueOf(3000 - slot.recordCount) + context.getResources().getString(R.string.router_remote_product));
                status += context.getResources().getString(R.string.router_remote_recordcount_left);
            } else if (grade == 2) {
                color = CompatUtils.getColor(context, R.color.UITxt02);
                status = context.getResources().getString(R.string.router_remote_recordcount_remain);
                status += String.format("<font color=\"%s\">%s</font>", "red", String.valueOf(3000 - slot.recordCount) + context.getResources().getString(R.string.router_remote_product));
                status += context.getResources().getString(R.string.router_remote_recordcount_left);
            } else if (grade == 3) {
                color = CompatUtils.getColor(context, R.color.UITxtError);
                status = context.getResources().getString(R.string.router_remote_recordcount_nomore);
            }

            if (status == null)
                continue;

            // getFriendlyName and loadThumbnail can throw TelepathyException2. The catch logs it
            // and the loop tries the next slot, leaving any text already set on the views.
            try {
                remoteViews.setTextViewText(R.id.widget_recordcountlow_device_name,  device.getFriendlyName());
                remoteViews.setTextViewText(R.id.widget_recordcountlow_status,       CompatUtils.toSpanned(status));
                remoteViews.setTextColor(R.id.widget_recordcountlow_device_name, color);
                remoteViews.setTextColor(R.id.widget_recordcountlow_status,      color);
                remoteViews.setImageViewBitmap(
                        R.id.widget_recordcountlow_device,
                        device.loadThumbnail(NasneDevice.ThumbnailFormat.SMALL_PNG)
                );
                remoteViews.setViewVisibility(resIds[i], View.VISIBLE);
                bindLaunchIntent(context, remoteViews, R.id.widget_recordcountlow);
                return i;
            } catch (TelepathyException2 e) {
                Logger.logException(e);
            }
        }
        return -1;
    }

    //expire
    private int showExpireRows (List<NasneSlot> slots, RemoteViews remoteViews) {
        // Shows the first slot at or after expireCursor with expireState 1, 2 or 3. States 3 and 2
        // show the error or expired text in the error colour. State 1 shows expireDays in yellow
        // between the remain and left strings; for example, 3 gives 3 followed by the days string.
        // Tapping opens the folder view. It returns the index or -1.
        int[] resIds = {
                R.id.widget_expire01_device,
                R.id.widget_expire02_device,
                R.id.widget_expire03_device,
                R.id.widget_expire04_device,
                R.id.widget_expire05_device,
                R.id.widget_expire06_device,
                R.id.widget_expire07_device,
                R.id.widget_expire08_device
        };

        for (int i = 0; i < 8; i++) {
            remoteViews.setViewVisibility(resIds[i], View.INVISIBLE);
        }

        for (int i = cursors.expireCursor; i < slots.size(); i++) {
            NasneSlot slot = slots.get(i);
            if (slot == null || slot.device == null )
                continue;

            RemoteDevice device = slot.device;
            String status = null;
            int color = 0;
            if (slot.expireState == 3) {
                //エラー
                color = CompatUtils.getColor(context, R.color.UITxtError);
                status = context.getResources().getString(R.string.router_remote_expire_error);
            } else if (slot.expireState == 2) {
                //期限切れ
                color = CompatUtils.getColor(context, R.color.UITxtError);
                status = context.getResources().getString(R.string.router_remote_expire_expired);
            } else if (slot.expireState == 1) {
                color = CompatUtils.getColor(context, R.color.UITxt02);
                String remaining = String.valueOf(slot.expireDays) + context.getResources().getString(R.string.router_remote_days);
                status = context.getResources().getString(R.string.router_remote_expire_remain) +
                        String.format("<font color=\"%s\">%s</font>", "yellow", remaining);
                status+= context.getResources().getString(R.string.router_remote_left);
            } else {
                continue;
            }

            try {
                remoteViews.setTextViewText(R.id.widget_expire_device_name, device.getFriendlyName());
                remoteViews.setTextViewText(R.id.widget_expire_status, CompatUtils.toSpanned(status));
                remoteViews.setTextColor(R.id.widget_expire_device_name, color);
                remoteViews.setTextColor(R.id.widget_expire_status, color);
                remoteViews.setImageViewBitmap(
                        R.id.widget_expire_device,
                        device.loadThumbnail(NasneDevice.ThumbnailFormat.SMALL_PNG)
                );
                remoteViews.setViewVisibility(resIds[i], View.VISIBLE);
                bindFolderIntent(context, remoteViews, R.id.widget_expire);
                return i;
            } catch (TelepathyException2 e) {
                Logger.logException(e);
            }
        }
        return -1;

    }

    /**
     * Shows the upload error for the slot chosen in refreshSlots. It needs a non-empty errorText
     * and an errorIndex other than -1. Then only that slot's error marker is visible, and
     * showUploadError draws the message, keeping the error icon when errorFlagged is set and
     * drawing i_transfer otherwise. The panel opens upload settings. It returns errorIndex or -1.
     */
    private int showErrorRow (List<NasneSlot> slots, RemoteViews remoteViews) {
        int result = -1;
        if (!errorText.isEmpty() && errorIndex != -1) {
            int resIds[] = {
                R.id.widget_device01,
                R.id.widget_device02,
                R.id.widget_device03,
                R.id.widget_device04,
                R.id.widget_device05,
                R.id.widget_device06,
                R.id.widget_device07,
                R.id.widget_device08
            };

            int errorResIds[] = {
                R.id.widget_error01_device,
                R.id.widget_error02_device,
                R.id.widget_error03_device,
                R.id.widget_error04_device,
                R.id.widget_error05_device,
                R.id.widget_error06_device,
                R.id.widget_error07_device,
                R.id.widget_error08_device,
            };

            for (int i = 0; i < 8; i++) {
                remoteViews.setViewVisibility(errorResIds[i], View.INVISIBLE);
            }

            remoteViews.setViewVisibility(errorResIds[errorIndex], View.VISIBLE);
            showUploadError(resIds[errorIndex], errorText, remoteViews, (errorFlagged == true) ? (true) : (false));
            bindUploadSettingIntent(context, remoteViews, R.id.widget_upload);
            result = errorIndex;
        }
        return result;
    }

    //Uploading
    private boolean showUploadingRow (List<NasneSlot> slots, RemoteViews remoteViews) {
        // Shows the upload panel while currentUpload is set. A pending errorText selects the error
        // view; otherwise a lastPercent of 0 or more selects the progress view; with neither, only
        // the markers and the tap target are set. It returns true whenever an upload is current,
        // so callers show the panel.
        boolean result = false;
        if (currentUpload != null) {
            int resIds[] = {
                    R.id.widget_device01,
                    R.id.widget_device02,
                    R.id.widget_device03,
                    R.id.widget_device04,
                    R.id.widget_device05,
                    R.id.widget_device06,
                    R.id.widget_device07,
                    R.id.widget_device08
            };

            int errorResIds[] = {
                    R.id.widget_error01_device,
                    R.id.widget_error02_device,
                    R.id.widget_error03_device,
                    R.id.widget_error04_device,
                    R.id.widget_error05_device,
                    R.id.widget_error06_device,
                    R.id.widget_error07_device,
                    R.id.widget_error08_device,
            };

            // The marked slot is the one whose device key equals the SettingsUploadFolderId
            // setting. With an empty setting or no match, resId stays 0.
            String uploadingMac = SettingsStore.getInstance().getString("SettingsUploadFolderId", "");
            int resId = 0;

            for (int i = 0; i < 8; i++) {
                remoteViews.setViewVisibility(errorResIds[i], View.INVISIBLE);
            }

            if (!uploadingMac.isEmpty()) {
                // i is not capped at 8 here, but loadDevices never returns more than eight slots,
                // so errorResIds[i] stays in range.
                for (int i = 0; i < slots.size(); i++) {
                    if (slots.get(i).device == null)
                        continue;

                    if (slots.get(i).device.getDeviceKey().compareTo(uploadingMac) == 0) {
                        remoteViews.setViewVisibility(errorResIds[i], View.VISIBLE);
                        resId = resIds[i];
                        break;
                    }
                }
            }

            // An error text left from a failed transfer takes priority over progress, even after a
            // new transfer starts, until a successful finish or reset clears it.
            if (!errorText.isEmpty()) {
                showUploadError(resId, errorText, remoteViews, false);
            } else if (lastPercent >= 0) {
                showUploadProgress(currentUpload, lastPercent, remoteViews);
            }
            bindUploadSettingIntent(context, remoteViews, R.id.widget_upload);
            result = true;
        }

        return result;
    }

    //Storage Status
    private int showHddRows (List<NasneSlot> slots, RemoteViews remoteViews) {
        // Shows the first slot at or after hddCursor whose getLoadLevel(hddAvailable) is 1, 2 or
        // 3. Levels 1 and 2 show the percentage in yellow or red; for example, 8 becomes "8%"
        // because %% prints a literal percent sign. Level 3 shows the error text. Other levels and
        // slots whose name or thumbnail load throws are skipped. Tapping opens the folder view. It
        // returns the index or -1.
        int[] resIds = {
                R.id.widget_hddlow01_device,
                R.id.widget_hddlow02_device,
                R.id.widget_hddlow03_device,
                R.id.widget_hddlow04_device,
                R.id.widget_hddlow05_device,
                R.id.widget_hddlow06_device,
                R.id.widget_hddlow07_device,
                R.id.widget_hddlow08_device
        };

        for (int i = 0; i < 8; i++) {
            remoteViews.setViewVisibility(resIds[i], View.INVISIBLE);
        }

        for (int i = cursors.hddCursor; i < slots.size(); i++) {
            NasneSlot slot = slots.get(i);
            if (slot == null || slot.device == null )
                continue;

            RemoteDevice device = slot.device;
            String status = null;
            int color = 0;
            int grade = ConnectionIcons.getLoadLevel(slot.hddAvailable);
            if (grade == 1) {
                color = CompatUtils.getColor(context, R.color.UITxt02);
                status = context.getResources().getString(R.string.router_remote_recordcount_remain_a);
                status += String.format(
                    "<font color=\"%s\">%s%%</font>", "yellow",
                    String.valueOf(slot.hddAvailable)
                );
                status += context.getResources().getString(R.string.router_remote_left_a);
            } else if (grade == 2) {
                color = CompatUtils.getColor(context, R.color.UITxt02);
                status = context.getResources().getString(R.string.router_remote_recordcount_remain_a);
                status += String.format(
                    "<font color=\"%s\">%s%%</font>", "red",
                    String.valueOf(slot.hddAvailable)
                );
                status += context.getResources().getString(R.string.router_remote_left_a);
            } else if (grade == 3) {
                color = CompatUtils.getColor(context, R.color.UITxtError);
                status =context.getResources().getString(R.string.router_remote_leftvalue_error);
            } else {
                continue;
            }

            try {
                remoteViews.setTextViewText(R.id.widget_hddlow_device_name,  device.getFriendlyName());
                remoteViews.setTextViewText(R.id.widget_hddlow_status,       CompatUtils.toSpanned(status));
                remoteViews.setTextColor(R.id.widget_hddlow_device_name, color);
                remoteViews.setTextColor(R.id.widget_hddlow_status,      color);
                remoteViews.setImageViewBitmap(
                        R.id.widget_hddlow_device,
                        device.loadThumbnail(NasneDevice.ThumbnailFormat.SMALL_PNG)
                );
                remoteViews.setViewVisibility(resIds[i], View.VISIBLE);
                bindFolderIntent(context, remoteViews, R.id.widget_hddlow);
                return i;
            } catch (TelepathyException2 e) {
                Logger.logException(e);
            }
        }
        return -1;
    }

    /**
     * Shows the newest media record, if any, in the recording-status panel. The query returns at
     * most one distinct row. With no row, pendingInfo is dropped and false returned. Otherwise the
     * text joins the formatted time, a newline and two resource strings, the preview comes from
     * pendingInfo, and tapping deep-links to the record.
     */
    private boolean showRecordingStatus (List<NasneSlot> slots, RemoteViews remoteViews) {
        boolean result = false;
        int resIds[] = {
                R.id.widget_recordingstatus01_device,
                R.id.widget_recordingstatus02_device,
                R.id.widget_recordingstatus03_device,
                R.id.widget_recordingstatus04_device,
                R.id.widget_recordingstatus05_device,
                R.id.widget_recordingstatus06_device,
                R.id.widget_recordingstatus07_device,
                R.id.widget_recordingstatus08_device
        };

        // A missing setting gives 0, which leaves the query without a date filter; any value above
        // 0 keeps only rows updated at or after it.
        long thresholdTime = SettingsStore.getInstance().getLong("ApplicationFinishedTime", 0);

        ContentQuery query = new ContentQuery();
        query.setDistinct(true);
        query.setLimit(1);
        query.addColumn  (1);
        query.addColumn  (4);
        query.addColumn  (3);
        query.addColumn  (25);
        query.addColumn  (24);
        if (thresholdTime > 0) {
            query.addNumberCondition(ContentQuery.COLUMN_UPDATED_DB_DATE, ContentQuery.OPT_GREATER_THAN_EQUAL, thresholdTime);
        }
        query.addOrder (24, false, true);

        FileRecord fileRecord = MediaRepository.getInstance().queryFirst(query);
        if (null == fileRecord) {
            pendingInfo = null;
            result = false;
        } else {
            RemoteDevice targetDevice = null;
            final int resVisible = View.VISIBLE;
            final int resInvis   = View.INVISIBLE;
            final String fileDeviceId = fileRecord.getDeviceId();
            for (int i = 0; i < 8; i++) {
                if (i < slots.size()) {
                    if (slots.get(i).device == null) {
                        remoteViews.setViewVisibility(resIds[i], resInvis);
                    } else {
                        RemoteDevice device = slots.get(i).device;

                        // The match uses indexOf, so a key contained anywhere in the record's
                        // device id counts. If several slots match, all are shown and the last one
                        // becomes targetDevice.
                        if (fileDeviceId.indexOf(device.getDeviceKey()) >= 0) {
                            remoteViews.setViewVisibility(resIds[i], resVisible);
                            targetDevice = device;
                        } else {
                            remoteViews.setViewVisibility(resIds[i], resInvis);
                        }
                    }
                } else {
                    remoteViews.setViewVisibility(resIds[i], resInvis);
                }
            }

            //Status
            {
                String formatedDate = formatTimestamp(context, fileRecord);
                String contentName  = context.getResources().getString(R.string.recordingstatus_nocontentinfo);
                String datetime     = context.getResources().getString(R.string.recordingstatus_unknown);

                StringBuilder sb = new StringBuilder();
                sb.append(formatedDate);
                sb.append("\n");
                sb.append(contentName);
                sb.append(datetime);
                remoteViews.setTextViewText(R.id.widget_recordingstatus_status, sb.toString());
            }
            //Thumbnail
            refreshPendingInfo(context, targetDevice, fileRecord);
            {
                // pendingInfo is read under the same lock used to rewrite it. A null thumbnail
                // shows the no-image placeholder.
                synchronized (infoLock) {
                    if (pendingInfo != null) {
                        if (pendingInfo.thumbnail == null) {
                            remoteViews.setImageViewResource(R.id.widget_recordingstatus_preview, R.drawable.media_no_image_small);
                        } else {
                            remoteViews.setImageViewBitmap(R.id.widget_recordingstatus_preview, pendingInfo.thumbnail);
                            Logger.logWarning("NcbWidgetViewControl",
                                    "updateContentStatus : Bitmap setting!!!(remoteViews.setImageViewBitmap)");
                        }
                    }
                }
            }
            // The preview is made visible even when pendingInfo is null and no image was set on
            // it.
            remoteViews.setViewVisibility(R.id.widget_recordingstatus_preview, View.VISIBLE);
            bindDeepLink(context, remoteViews, R.id.widget_recordingstatus, fileRecord.getDeviceId(), fileRecord.getPath());
            result = true;
        }
        return result;
    }

    /**
     * Fills the music panel from MusicListPlayer first, and from LocalMusicListPlayer only when
     * the first has no current content. A content id of 0 or more counts as playing, and the
     * method returns true even while the buttons are disabled because the player is busy. Each
     * branch copies what it sets into viewState so updateForMusic can redraw it. Play state 1
     * shows the pause button with active prev and next art; any other state shows play with the
     * off art.
     */
    private boolean showPlayerPanel (List<NasneSlot> slots, RemoteViews remoteViews) {
        boolean result = false;
        MusicListPlayer player = MusicListPlayer.getInstance();
        if (player != null) {
            int contentId = (int)player.getCurrentContentId();

            if (contentId >= 0) {
                //何かしら再生してる
                viewState.active = true;
                // The buttons are disabled while the player is busy, while it is preparing, or while
                // its album art has not yet loaded.
                boolean isBusy = (player.isBusy() || player.isPreparing() || !player.isAlbumArtLoaded()) ? (true) : (false);
                if (!isBusy) {
                    remoteViews.setBoolean(R.id.playbutton, "setEnabled", true);
                    remoteViews.setBoolean(R.id.prevbutton, "setEnabled", true);
                    viewState.playEnabled = true;
                    viewState.prevEnabled = true;
                    if (!player.isLastContent()) {
                        remoteViews.setBoolean(R.id.nextbutton, "setEnabled", true);
                        viewState.nextEnabled = true;
                    } else {
                        remoteViews.setBoolean(R.id.nextbutton, "setEnabled", false);
                        viewState.nextEnabled = false;
                    }

                    // The cast assumes findById returns a TrackItem for a player content id. Title
                    // and artist are set only when it is found, and the art only when a slot has
                    // the track's device key; otherwise the layout's image stays.
                    TrackItem trackItem = (TrackItem) MediaRepository.getInstance().findById(contentId);
                    if (trackItem != null) {
                        RemoteDevice device = null;
                        for (int i = 0; i < slots.size(); i++) {
                            if (slots.get(i).device != null
                                    && slots.get(i).device.getDeviceKey().equals(trackItem.getDeviceId())) {
                                device = slots.get(i).device;
                                break;
                            }
                        }
                        if (device != null) {
                            Bitmap bm = loadThumbnail(context, device, trackItem);
                            if (bm == null) {
                                remoteViews.setImageViewResource(R.id.widget_music_art, R.drawable.media_no_music_small);
                                // The placeholder is also kept as a bitmap in viewState so
                                // updateForMusic can show it without loading it again.
                                viewState.thumbnail = ((BitmapDrawable)
                                        CompatUtils.getDrawable(
                                                context,
                                                R.drawable.media_no_music_small)
                                ).getBitmap();
                            } else {
                                remoteViews.setImageViewBitmap(R.id.widget_music_art, bm);
                                viewState.thumbnail = bm;
                            }
                        }

                        remoteViews.setTextViewText(R.id.widget_music_title,  trackItem.getTitle());
                        // A null artist shows empty text while viewState.subtitle stays null;
                        // updateForMusic also turns null into empty text.
                        if (trackItem.getArtist() != null) {
                            remoteViews.setTextViewText(R.id.widget_music_artist, trackItem.getArtist());
                        } else {
                            remoteViews.setTextViewText(R.id.widget_music_artist, "");
                        }
                        viewState.title    = trackItem.getTitle();
                        viewState.subtitle = trackItem.getArtist();

                        if (player.getPlayState() == 1) {
                            remoteViews.setImageViewResource(R.id.widget_music_prev, R.drawable.bt_previous);
                            remoteViews.setImageViewResource(R.id.widget_music_next, R.drawable.bt_next);
                            remoteViews.setImageViewResource(R.id.playbutton, R.drawable.bt_pause);
                        } else {
                            remoteViews.setImageViewResource(R.id.widget_music_prev, R.drawable.bt_previous_off);
                            remoteViews.setImageViewResource(R.id.widget_music_next, R.drawable.bt_next_off);
                            remoteViews.setImageViewResource(R.id.playbutton, R.drawable.bt_play);
                        }
                    }
                    bindMusicPlayerIntent(context, remoteViews, R.id.widget_music_art);
                } else {
                    remoteViews.setBoolean(R.id.prevbutton, "setEnabled", false);
                    remoteViews.setBoolean(R.id.playbutton, "setEnabled", false);
                    remoteViews.setBoolean(R.id.nextbutton, "setEnabled", false);
                    viewState.prevEnabled = false;
                    viewState.playEnabled = false;
                    viewState.nextEnabled = false;
                }
                return true;
            }
        }
        // Reached when MusicListPlayer is missing or has no current content.
        LocalMusicListPlayer lplayer = LocalMusicListPlayer.getInstance();
        if (lplayer != null) {
            long contentId = lplayer.getCurrentId();
            if (contentId >= 0) {
                //何かしら再生してる
                viewState.active = true;
                // isPrepared() returning true counts as busy here, along with a content-list
                // update in progress or unloaded album art.
                boolean isBusy = (lplayer.isUpdatingContentList() || lplayer.isPrepared() || !lplayer.isAlbumArtLoaded())?(true):(false);
                if (!isBusy) {
                    remoteViews.setBoolean(R.id.playbutton, "setEnabled", true);
                    remoteViews.setBoolean(R.id.prevbutton, "setEnabled", true);
                    viewState.playEnabled = true;
                    viewState.prevEnabled = true;
                    if (!lplayer.isLastContent()) {
                        remoteViews.setBoolean(R.id.nextbutton, "setEnabled", true);
                        viewState.nextEnabled = true;
                    } else {
                        remoteViews.setBoolean(R.id.nextbutton, "setEnabled", false);
                        viewState.nextEnabled = false;
                    }
                    MediaRecord mediaRecord = ContentLoader.getInstance().findMediaById(context, contentId);
                    if (mediaRecord != null) {
                        Drawable dr = ContentLoader.getInstance().loadAlbumArt(context, mediaRecord);
                        if (dr != null) {
                            Bitmap artw = ((BitmapDrawable) dr).getBitmap();
                            remoteViews.setImageViewBitmap(R.id.widget_music_art, artw);
                            viewState.thumbnail = artw;
                        } else {
                            remoteViews.setImageViewResource(R.id.widget_music_art, R.drawable.media_no_music_small);
                            viewState.thumbnail = ((BitmapDrawable)
                                    CompatUtils.getDrawable(
                                            context,
                                            R.drawable.media_no_music_small
                                    )
                            ).getBitmap();
                        }

                        // An empty or null title or artist falls back to a resource string,
                        // whereas the MusicListPlayer branch shows an empty artist.
                        String title = mediaRecord.getTitle();
                        if (null == title || title.isEmpty()) {
                            title = context.getString(R.string.media_no_title);
                        }
                        remoteViews.setTextViewText(R.id.widget_music_title, title);
                        String artist =  mediaRecord.getArtist();
                        if (null == artist || artist.isEmpty()) {
                            artist = context.getString(R.string.media_unknown_artist);
                        }
                        remoteViews.setTextViewText(R.id.widget_music_artist, artist);
                        viewState.title    = title;
                        viewState.subtitle = artist;

                        if (lplayer.getPlayState() == 1) {
                            remoteViews.setImageViewResource(R.id.widget_music_prev, R.drawable.bt_previous);
                            remoteViews.setImageViewResource(R.id.widget_music_next, R.drawable.bt_next);
                            remoteViews.setImageViewResource(R.id.playbutton, R.drawable.bt_pause);
                        } else {
                            remoteViews.setImageViewResource(R.id.widget_music_prev, R.drawable.bt_previous_off);
                            remoteViews.setImageViewResource(R.id.widget_music_next, R.drawable.bt_next_off);
                            remoteViews.setImageViewResource(R.id.playbutton, R.drawable.bt_play);
                        }
                    }
                    bindMusicPlayerIntent(context, remoteViews, R.id.widget_music_art);
                } else {
                    remoteViews.setBoolean(R.id.prevbutton, "setEnabled", false);
                    remoteViews.setBoolean(R.id.playbutton, "setEnabled", false);
                    remoteViews.setBoolean(R.id.nextbutton, "setEnabled", false);
                    viewState.prevEnabled = false;
                    viewState.playEnabled = false;
                    viewState.nextEnabled = false;
                }
                result = true;
            }
        }
        return result;
    }

    // 表示パネルを5秒ごとに順番に切り替える
    private void showNextStatus (List<NasneSlot> slots, RemoteViews remoteViews) {
        // Chooses the detail panel while notices exist, taking at most one step per call and using
        // 5000 ms holds to pace the rotation. A pending refresh request shows music first.
        // Otherwise up to seven highState cases are tried starting from the current one; for
        // example, highState 4 tries 4, 5, 6, 0, 1, 2 and 3. If none finds a row, highState drops
        // to 0 and up to four subState cases are tried the same way. If those also fail, the hold
        // is cleared and every panel is hidden.
        long now = SystemClock.elapsedRealtime();
        // forceRefresh shows music at once with a new hold. Without it, while no hold has passed,
        // showing music restarts the hold at now + 5000 on every call. Once the hold has passed,
        // or no player has content, the request is dropped and the normal rotation continues in
        // this same call.
        if (refreshRequested) {
            if (forceRefresh && showPlayerPanel(slots, remoteViews)) {
                remoteViews.setViewVisibility(R.id.widget_musicplayer, View.VISIBLE);
                showOnlyPanel(remoteViews, R.id.widget_musicbase);
                holdUntil = now + 5000;
                forceRefresh = false;
                return;
            }
            if (holdUntil > 0 && holdUntil < now) {
                refreshRequested = false;
                holdUntil = 0;
            } else {
                if (showPlayerPanel(slots, remoteViews)) {
                    remoteViews.setViewVisibility(R.id.widget_musicplayer, View.VISIBLE);
                    showOnlyPanel(remoteViews, R.id.widget_musicbase);
                    holdUntil = now + 5000;
                    return;
                }
                refreshRequested = false;
                holdUntil = 0;
            }
        }

        // startState fixes where this call's search begins; changes to highState inside the loop
        // take effect on the next call.
        final int startState = highState;
        done:
        {
            for (int i = 0; i < 7; i++) {
                int state = (startState + i) % 7;
                // State 0 enters the storage category from slot 0. The search also lands here
                // after wrapping, so a full cycle starts again at the first slot.
                if (state == 0) {
                    cursors.hddCursor = 0;
                    int index = showHddRows(slots, remoteViews);
                    if (index >= 0) {
                        cursors.hddCursor = index;
                        showOnlyPanel(remoteViews, R.id.widget_hddlow);
                        holdUntil = now + 5000;
                        subState = 0;
                        highState = 1;
                        break done;
                    }
                } else if (state == 1) {
                    // States 1 to 5 share a pattern. Reset the next category's cursor. Once the
                    // held category's hold has passed, advance its cursor and clear the hold.
                    // Redraw the held category from that cursor, keeping any running hold. Only if
                    // it has no more rows, enter the next category with a new hold and highState
                    // one higher. For example, with low storage on slots 0 and 1, slot 0 is held
                    // 5000 ms, then slot 1, then the search moves to record count.
                    cursors.recordCursor = 0;
                    if (holdUntil > 0 && holdUntil < now) {
                        cursors.hddCursor++;
                        holdUntil = 0;
                    }
                    int index = showHddRows(slots, remoteViews);
                    if (index >= 0) {
                        cursors.hddCursor = index;
                        showOnlyPanel(remoteViews, R.id.widget_hddlow);
                        if (holdUntil <= 0) {
                            holdUntil = now + 5000;
                        }
                        break done;
                    }
                    index = showRecordCountRows(slots, remoteViews);
                    if (index >= 0) {
                        cursors.recordCursor = index;
                        showOnlyPanel(remoteViews, R.id.widget_recordcountlow);
                        holdUntil = now + 5000;
                        subState = 0;
                        highState = 2;
                        break done;
                    }
                } else if (state == 2) {
                    cursors.expireCursor = 0;
                    if (holdUntil > 0 && holdUntil < now) {
                        cursors.recordCursor++;
                        holdUntil = 0;
                    }
                    int index = showRecordCountRows(slots, remoteViews);
                    if (index >= 0) {
                        cursors.recordCursor = index;
                        showOnlyPanel(remoteViews, R.id.widget_recordcountlow);
                        if (holdUntil <= 0) {
                            holdUntil = now + 5000;
                        }
                        break done;
                    }
                    index = showExpireRows(slots, remoteViews);
                    if (index >= 0) {
                        cursors.expireCursor = index;
                        showOnlyPanel(remoteViews, R.id.widget_expire);
                        holdUntil = now + 5000;
                        subState = 0;
                        highState = 3;
                        break done;
                    }
                } else if (state == 3) {
                    cursors.pendingCursor = 0;
                    if (holdUntil > 0 && holdUntil < now) {
                        cursors.expireCursor++;
                        holdUntil = 0;
                    }
                    int index = showExpireRows(slots, remoteViews);
                    if (index >= 0) {
                        cursors.expireCursor = index;
                        showOnlyPanel(remoteViews, R.id.widget_expire);
                        if (holdUntil <= 0) {
                            holdUntil = now + 5000;
                        }
                        break done;
                    }
                    index = showSharePendingRow(slots, remoteViews);
                    if (index >= 0) {
                        cursors.pendingCursor = index;
                        showOnlyPanel(remoteViews, R.id.widget_sharepending);
                        holdUntil = now + 5000;
                        subState = 0;
                        highState = 4;
                        break done;
                    }
                } else if (state == 4) {
                    cursors.shareCursor = 0;
                    if (holdUntil > 0 && holdUntil < now) {
                        cursors.pendingCursor++;
                        holdUntil = 0;
                    }
                    int index = showSharePendingRow(slots, remoteViews);
                    if (index >= 0) {
                        cursors.pendingCursor = index;
                        showOnlyPanel(remoteViews, R.id.widget_sharepending);
                        if (holdUntil <= 0) {
                            holdUntil = now + 5000;
                        }
                        break done;
                    }
                    index = showShareErrorRow(slots, remoteViews);
                    if (index >= 0) {
                        cursors.shareCursor = index;
                        showOnlyPanel(remoteViews, R.id.widget_sharepending);
                        holdUntil = now + 5000;
                        subState = 0;
                        highState = 5;
                        break done;
                    }
                } else if (state == 5) {
                    // No cursor is reset here because the upload error row that follows has none.
                    if (holdUntil > 0 && holdUntil < now) {
                        cursors.shareCursor++;
                        holdUntil = 0;
                    }
                    int index = showShareErrorRow(slots, remoteViews);
                    if (index >= 0) {
                        cursors.shareCursor = index;
                        showOnlyPanel(remoteViews, R.id.widget_sharepending);
                        if (holdUntil <= 0) {
                            holdUntil = now + 5000;
                        }
                        break done;
                    }
                    if (showErrorRow(slots, remoteViews) >= 0) {
                        showOnlyPanel(remoteViews, R.id.widget_upload);
                        holdUntil = now + 5000;
                        subState = 0;
                        highState = 6;
                        break done;
                    }
                } else if (state == 6) {
                    // State 6 only redraws the upload error. Clearing an expired hold gives it a
                    // fresh 5000 ms, so while showErrorRow keeps finding the error, highState
                    // stays 6.
                    if (holdUntil > 0 && holdUntil < now) {
                        holdUntil = 0;
                    }
                    if (showErrorRow(slots, remoteViews) >= 0) {
                        showOnlyPanel(remoteViews, R.id.widget_upload);
                        if (holdUntil <= 0) {
                            holdUntil = now + 5000;
                        }
                        break done;
                    }
                }
            }

            // Reached only when no status category had a row. The fallback rotation starts from
            // the current subState and wraps with % 4.
            highState = 0;
            final int startSub = subState;
            for (int i = 0; i < 4; i++) {
                int sub = (startSub + i) % 4;
                if (sub == 0) {
                    // The upload panel is tried first and succeeds whenever currentUpload is set.
                    if (showUploadingRow(slots, remoteViews)) {
                        showOnlyPanel(remoteViews, R.id.widget_upload);
                        subState = 1;
                        holdUntil = now + 5000;
                        break done;
                    }
                } else if (sub == 1) {
                    // While a transfer is active, the upload panel stays without a hold. With no
                    // active transfer and an expired hold, the upload panel is redrawn while
                    // currentUpload remains and the search moves on once it is gone. With the hold
                    // still running, the recording status is entered.
                    if (uploadActive) {
                        if (showUploadingRow(slots, remoteViews)) {
                            showOnlyPanel(remoteViews, R.id.widget_upload);
                            break done;
                        }
                    } else if (holdUntil > 0 && holdUntil < now) {
                        if (showUploadingRow(slots, remoteViews)) {
                            showOnlyPanel(remoteViews, R.id.widget_upload);
                            break done;
                        }
                    } else if (showRecordingStatus(slots, remoteViews)) {
                        showOnlyPanel(remoteViews, R.id.widget_recordingstatus);
                        subState = 2;
                        holdUntil = now + 5000;
                        break done;
                    }
                } else if (sub == 2) {
                    // With an expired hold the recording status is redrawn without a new hold;
                    // while the hold runs, the music panel is entered if a player has content.
                    if (holdUntil > 0 && holdUntil < now) {
                        if (showRecordingStatus(slots, remoteViews)) {
                            showOnlyPanel(remoteViews, R.id.widget_recordingstatus);
                            break done;
                        }
                    } else if (showPlayerPanel(slots, remoteViews)) {
                        remoteViews.setViewVisibility(R.id.widget_musicplayer, View.VISIBLE);
                        showOnlyPanel(remoteViews, R.id.widget_musicbase);
                        subState = 3;
                        holdUntil = now + 5000;
                        break done;
                    }
                } else if (sub == 3 && holdUntil > 0 && holdUntil < now
                        && showPlayerPanel(slots, remoteViews)) {
                    // subState 3 redraws music only after its hold has passed; before that the
                    // search continues with subState 0.
                    remoteViews.setViewVisibility(R.id.widget_musicplayer, View.VISIBLE);
                    showOnlyPanel(remoteViews, R.id.widget_musicbase);
                    break done;
                }
            }
            // Nothing left to show: the fallback rotation and hold are reset and every panel is
            // hidden, since -1 matches no panel id.
            subState = 0;
            holdUntil = 0;
            showOnlyPanel(remoteViews, -1);
        }
    }

    /**
     * Hides all eight device icons with INVISIBLE, which keeps their space, and all seven panels
     * with GONE; used by initialize.
     */
    private void hideAllSlots (Context context, RemoteViews remoteViews) {
        remoteViews.setViewVisibility(R.id.widget_device01, View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.widget_device02, View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.widget_device03, View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.widget_device04, View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.widget_device05, View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.widget_device06, View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.widget_device07, View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.widget_device08, View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.widget_sharepending,     View.GONE);
        remoteViews.setViewVisibility(R.id.widget_recordingstatus,  View.GONE);
        remoteViews.setViewVisibility(R.id.widget_hddlow,           View.GONE);
        remoteViews.setViewVisibility(R.id.widget_upload,           View.GONE);
        remoteViews.setViewVisibility(R.id.widget_recordcountlow,   View.GONE);
        remoteViews.setViewVisibility(R.id.widget_musicbase,        View.GONE);
        remoteViews.setViewVisibility(R.id.widget_expire,           View.GONE);
    }

    /**
     * Draws the device icon row and picks the panel. It returns early, leaving the views
     * untouched, when Telepathy cannot be started. Slots are reloaded from settings under
     * slotLock, take over the cached status for their index, and become the shared slots list. Any
     * icon other than i_status_normal counts as a notice and hands panel choice to showNextStatus;
     * otherwise music or no panel is shown. Device handles are closed at the end.
     */
    private void refreshSlots (Context context, RemoteViews remoteViews) {
        if (!connectTelepathy()) {
            return;
        }
        int[] resIds = {
                R.id.widget_device01,
                R.id.widget_device02,
                R.id.widget_device03,
                R.id.widget_device04,
                R.id.widget_device05,
                R.id.widget_device06,
                R.id.widget_device07,
                R.id.widget_device08
        };
        List<NasneSlot> currentSlots;
        synchronized (slotLock) {
            currentSlots = loadDevices();
            // 直前に取得した状態を引き継ぐ
            for (int i = 0; i < 8; i++) {
                // Matching is by index only: slot i takes cachedSlots entry i, whatever device
                // that entry was read from. Without a cache, slots keep their defaults (storage at
                // defaultHdd, everything else 0 or false).
                if (i >= currentSlots.size())
                    continue;
                NasneSlot slot = currentSlots.get(i);
                if (cachedSlots != null && i < cachedSlots.size()) {
                    NasneSlot cached = cachedSlots.get(i);
                    slot.networkStatus = cached.networkStatus;
                    slot.recordCount   = cached.recordCount;
                    slot.sharePending  = cached.sharePending;
                    slot.shareError    = cached.shareError;
                    slot.hddAvailable  = cached.hddAvailable;
                    slot.expireDays    = cached.expireDays;
                    slot.expireState   = cached.expireState;
                    slot.nasneVersion  = cached.nasneVersion;
                }
            }
        }
        slots = currentSlots;

        if (hasActivePlayer()) {
            remoteViews.setViewVisibility(R.id.widget_musicplayer, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.widget_musicplayer, View.GONE);
        }

        boolean hasNotice = false;
        // Reset on each pass so a device no longer matching uploadDeviceId loses its error row.
        errorIndex = -1;
        errorFlagged = false;
        for (int i = 0; i < 8; i++) {
            if (i < currentSlots.size()) {
                NasneSlot slot = currentSlots.get(i);
                if (slot.device == null) {
                    // A registered key whose device could not be loaded still gets an icon,
                    // resolved from hddAvailable -1 and zero values.
                    int icon = resolveIcon(-1, 0, 0, 0, false);
                    remoteViews.setImageViewResource(resIds[i], icon);
                    remoteViews.setViewVisibility(resIds[i], View.VISIBLE);
                } else {
                    boolean uploading = isUploadingDevice(slot.device.getDeviceKey());
                    Logger.logWarning("NcbWidgetViewControl", "updateView : nasne[" + i + "] hdd_available = " + slot.hddAvailable);
                    Logger.logWarning("NcbWidgetViewControl", "updateView : nasne[" + i + "] expire_state = " + slot.expireState);
                    Logger.logWarning("NcbWidgetViewControl", "updateView : nasne[" + i + "] record_count = " + slot.recordCount);
                    Logger.logWarning("NcbWidgetViewControl", "updateView : nasne[" + i + "] networkStatus = " + slot.networkStatus);
                    Logger.logWarning("NcbWidgetViewControl", "updateView : nasne[" + i + "] isUploadError = " + uploading);
                    int icon = resolveIcon(slot.hddAvailable, slot.expireState, slot.recordCount, slot.networkStatus, uploading);
                    if (icon != R.drawable.i_status_normal) {
                        hasNotice = true;
                    }
                    remoteViews.setImageViewResource(resIds[i], icon);
                    remoteViews.setViewVisibility(resIds[i], View.VISIBLE);
                    viewState.slotIcons[i] = icon;
                    // If several slots match uploadDeviceId, the last one becomes errorIndex.
                    if (true == uploading) {
                        errorIndex = i;
                        if (icon == R.drawable.i_status_error) {
                            errorFlagged = true;
                        }
                    }
                }
            } else {
                remoteViews.setViewVisibility(resIds[i], View.INVISIBLE);
                viewState.slotIcons[i] = 0;
            }
        }

        // With no registered devices, every status panel is hidden and music is shown if a player
        // has content.
        if (currentSlots.isEmpty()) {
            remoteViews.setViewVisibility(R.id.widget_sharepending,    View.GONE);
            remoteViews.setViewVisibility(R.id.widget_recordingstatus, View.GONE);
            remoteViews.setViewVisibility(R.id.widget_hddlow,          View.GONE);
            remoteViews.setViewVisibility(R.id.widget_upload,          View.GONE);
            remoteViews.setViewVisibility(R.id.widget_recordcountlow,  View.GONE);
            remoteViews.setViewVisibility(R.id.widget_expire,          View.GONE);
            showMusicIfAvailable(currentSlots, remoteViews);
        } else {
            if (!hasNotice) {
                if (!showMusicIfAvailable(currentSlots, remoteViews)) {
                    showOnlyPanel(remoteViews, -1);
                }
            } else {
                showNextStatus(currentSlots, remoteViews);
            }
            // Closing comes after drawing because the row methods call getFriendlyName and
            // loadThumbnail on these devices.
            for (NasneSlot slot : currentSlots) {
                if (slot.device != null) {
                    slot.device.close();
                }
            }
        }
    }

    /**
     * Replaces the views of every widget of NcbWidgetProvider with remoteViews. updateAppWidget
     * replaces rather than merges, so each caller builds a complete layout first.
     */
    private void pushWidgetUpdate (Context context, RemoteViews remoteViews) {
        AppWidgetManager.getInstance(context)
                .updateAppWidget(new ComponentName(context, NcbWidgetProvider.class), remoteViews);
    }

    /**
     * Loads the two upload format strings and creates each of the three static listeners while its
     * field is null. The anonymous classes keep this instance, so after the first creation every
     * callback redraws through that first instance's context and methods. update and updateNow
     * call this before refresh, which makes loadingListener non-null by the time startUploader
     * registers it.
     */
    private void initListeners () {
        if (progressFormat == null) {
            progressFormat = context.getResources().getString(R.string.widget_upload_progressPercent);
        }
        if (uploadFormat == null) {
            uploadFormat = context.getResources().getString(R.string.widget_upload_uploadPath);
        }

        if (null == loadingListener) {
            loadingListener = new ResultCallback() {
                // Converts bytes to a whole percent by float division and truncation: 512 of 2048
                // gives 25, and 2047 of 2048 gives 99. A background thread redraws and then sleeps
                // 1000 ms before clearing updating, so events arriving meanwhile are dropped and
                // redraws run about once a second.
                @Override
                public void onTransferProgress(long current, long total, PrioritizedTask t) {
                    int percent = (int)(((float)current / (float)total) * (float)100);
                    Logger.logError("NcbWidgetViewControl", "LoadingCallback.progress " + String.valueOf(current) + "/" + String.valueOf(total) + " : " + highState + ", " + subState + " : " + percent);

                    if (!updating) {
                        updating = true;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                updateUploadWidget(percent, t);
                                SystemClock.sleep(1000);    //待ち時間1s
                                updating = false;
                            }
                        }).start();
                    }
                }

                // Marks the transfer as current and active with lastPercent 0; showUploadingRow
                // and the subState 1 rule read these values.
                @Override
                public void onTransferStarted(long current, PrioritizedTask t) {
                    Logger.logError("NcbWidgetViewControl", "LoadingCallback.start");
                    currentUpload = (UploadRequest)t;
                    lastPercent   = 0;
                    uploadActive  = true;
                    updateUploadWidget(0, t);
                }

                // Records the failed request's server and path. A TelepathyException2 code selects
                // the message: 0x02 widget_upload_error_disconnected, 0x05
                // widget_upload_error_notfound, 0x07 widget_upload_error_sendfailed, anything else
                // widget_upload_error_unknownerror. The class check is exact, so other error types
                // leave errorText as it was. update then starts a background refresh, and the
                // server is stored as uploadDeviceId for isUploadingDevice.
                @Override
                public void onTransferFailed(PrioritizedTask t, Throwable error) {
                    currentUpload = (UploadRequest)t;
                    errorName = currentUpload.getServer();
                    errorPath = currentUpload.getLocalPath();
                    if (error.getClass().equals(TelepathyException2.class)) {
                        int ec = ((TelepathyException2) error).getErrorCode();
                        if (ec == 0x02) {
                            errorText = context.getString(R.string.widget_upload_error_disconnected);
                        } else if (ec == 0x05) {
                            errorText = context.getString(R.string.widget_upload_error_notfound);
                        } else if (ec == 0x07) {
                            errorText = context.getString(R.string.widget_upload_error_sendfailed);
                        } else {
                            errorText = context.getString(R.string.widget_upload_error_unknownerror);
                        }
                    }

                    update();
                    setUploadDeviceId(((UploadRequest) t).getServer());
                }

                // On success it draws 100 first, while currentUpload is still set and subject to
                // updateUploadWidget's early returns, then clears the error fields and
                // uploadDeviceId. On failure the error fields and the marked device stay for the
                // error row. In both cases the transfer stops being active and current.
                @Override
                public void onTransferFinished(boolean result, PrioritizedTask t) {
                    Logger.logError("NcbWidgetViewControl", "LoadingCallback.finish");
                    if (result == true) {
                        updateUploadWidget(100, t);
                    }
                    uploadActive = false;
                    currentUpload = null;
                    if (result == true) {
                        errorText = "";
                        errorName = "";
                        errorPath = "";
                        clearUploadDevice();
                    }
                }
            };
        }

        // Only errors, seek completion, album-art updates and aborts cause a redraw; the other
        // callbacks are empty.
        if (null == musicListener) {
            musicListener = new MusicListPlayer.PlayerListener() {
                @Override
                public void onContentChanged() {
                }

                @Override
                public void onError(int contentPosition) {
                    update();
                }

                @Override
                public void onStopChanged(boolean isPlaying) {
                }

                @Override
                public void onCompletion() {
                }

                @Override
                public void onSeekComplete() {
                    update();
                }

                @Override
                public void onAlbumArtStart() {
                }

                // If no redraw is running, a background thread redraws only the music panel, and
                // only while the fallback rotation holds music (highState 0, subState 3), so a
                // held status panel is not replaced. If a redraw is running, update is called, and
                // it skips its refresh while updating is still true.
                @Override
                public void onAlbumArtUpdated() {
                    if (!updating) {
                        updating = true;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (null != slots && (highState == 0 && subState == 3)) {
                                    RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
                                    bindLaunchIntent(context, remoteViews, R.id.widget_base);
                                    bindMusicButtons(context, remoteViews);
                                    if (showPlayerPanel(slots, remoteViews)) {
                                        remoteViews.setViewVisibility(R.id.widget_musicplayer, View.VISIBLE);
                                        showOnlyPanel(remoteViews, R.id.widget_musicbase);
                                    }
                                    pushWidgetUpdate(context, remoteViews);
                                }
                                updating = false;
                            }
                        }).start();
                    } else {
                        update();
                    }
                }

                @Override
                public void onContentListUpdateStart() {
                }

                @Override
                public void onContentListPrepared() {
                }

                @Override
                public void onContentListUpdated() {
                }

                @Override
                public void onAborted() {
                    update();
                }
            };
        }

        // Same rules as musicListener, using LocalMusicListPlayer's callback names.
        if (null == videoListener) {
            videoListener = new LocalMusicListPlayer.PlayerListener() {
                @Override
                public void onContentChanged() {
                }

                @Override
                public void onPlayError(int contentPosition) {
                    update();
                }

                @Override
                public void onPlayStateChanged(boolean isPlaying) {
                }

                @Override
                public void onPlaylistEnd() {
                }

                @Override
                public void onSeekCompleted() {
                    update();
                }

                @Override
                public void onAlbumArtLoading() {
                }

                // Same redraw rule as onAlbumArtUpdated.
                @Override
                public void onAlbumArtLoaded() {
                    if (!updating) {
                        updating = true;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (null != slots && (highState == 0 && subState == 3)) {
                                    RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
                                    bindLaunchIntent(context, remoteViews, R.id.widget_base);
                                    bindMusicButtons(context, remoteViews);
                                    if (showPlayerPanel(slots, remoteViews)) {
                                        remoteViews.setViewVisibility(R.id.widget_musicplayer, View.VISIBLE);
                                        showOnlyPanel(remoteViews, R.id.widget_musicbase);
                                    }
                                    pushWidgetUpdate(context, remoteViews);
                                }
                                updating = false;
                            }
                        }).start();
                    } else {
                        update();
                    }
                }

                @Override
                public void onContentSwitching() {
                }

                @Override
                public void onContentListReady() {
                }

                @Override
                public void onContentListUpdated() {
                }

                @Override
                public void onAbortRequested() {
                    update();
                }
            };
        }
    }

    /**
     * Empty; called at the end of refresh, updateForMusic and updateNasneStatus.
     */
    private void finishUpdate () {
    }

    /**
     * Makes sure Telepathy is running before devices are read. On Android O and later it needs
     * READ_PHONE_STATE and returns false without it. Under slotLock it returns true when the
     * system is already active or start succeeds, and false on TelepathyException2. An
     * IllegalStateException from start leads to a second attempt: a SystemConfig with visible
     * false and no texts or icon goes to setStateListener, then start(context) and start() are
     * called; success returns true and another exception ends in false.
     */
    private boolean connectTelepathy () {
        boolean result = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            synchronized (slotLock) {
                if (!TelepathySystem.getInstance().isActive()) {
                    try {
                        TelepathyManager.getInstance().start();
                        result = true;
                    } catch (TelepathyException2 ex) {
                        Logger.logException(ex);
                        return result;
                    } catch (IllegalStateException err) {
                        Logger.logException(err);
                        try {
                            TelepathySystem.SystemConfig tpConfig = new TelepathySystem.SystemConfig();
                            tpConfig.visible      = false;
                            tpConfig.iconResId    = 0;
                            tpConfig.appName      = null;
                            tpConfig.title        = null;
                            tpConfig.description  = null;
                            tpConfig.summary      = null;
                            tpConfig.helpText     = null;
                            tpConfig.footer       = null;
                            tpConfig.subtitle     = null;
                            tpConfig.message      = null;
                            tpConfig.extra        = null;
                            TelepathyManager.getInstance().setStateListener(tpConfig, true);
                            TelepathyManager.getInstance().start(context);
                            TelepathyManager.getInstance().start();
                            return true;
                        } catch (TelepathyException2 ex) {
                            Logger.logException(ex);
                        } catch (IllegalStateException err2) {
                            Logger.logException(err2);
                        }
                    }
                } else {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * True only when both player singletons exist and at least one has a current content id of 0
     * or more; a missing singleton makes the player area count as inactive.
     */
    private boolean hasActivePlayer () {
        MusicListPlayer aplayer = MusicListPlayer.getInstance();
        LocalMusicListPlayer vplayer = LocalMusicListPlayer.getInstance();
        //ウィジット領域にコントロールが出てくる条件
        return aplayer != null && vplayer != null
                && (aplayer.getCurrentContentId() >= 0 || vplayer.getCurrentId() >= 0);
    }

    /**
     * Builds slots from the settings keys RegistRemoteDeviceInfo_01 to _08 and stops at the first
     * empty one, so there are at most eight slots. Each record is tab-separated and needs at least
     * two fields; the first is the key passed to RemoteDeviceManager.getDevice. A failed lookup
     * keeps the key with a null device. LinkedHashMap keeps first-seen order and merges repeated
     * keys, with the later lookup's device replacing the earlier one.
     */
    private List<NasneSlot> loadDevices () {
        List<NasneSlot> slots = new ArrayList<>();
        {
            Map<String, RemoteDevice> devices = new LinkedHashMap<>();
            for (int i = 0; i < 8; i++) {
                String record = SettingsStore.getInstance().
                                getString(String.format("RegistRemoteDeviceInfo_%02d", i + 1), "");
                if (record.isEmpty()) {
                    break;
                } else {
                    String[] deviceInfo = record.split("\t");
                    if (deviceInfo.length >= 2) {
                        try {
                            RemoteDevice device = RemoteDeviceManager.getInstance().getDevice(deviceInfo[0]);
                            devices.put(deviceInfo[0], device);
                        } catch (TelepathyException2 ex) {
                            Logger.logException(ex);
                            devices.put(deviceInfo[0], null);
                        }
                    }
                }
            }

            for (String mac : devices.keySet()) {
                NasneSlot slot = new NasneSlot();
                slot.device = devices.get(mac);
                slots.add(slot);
            }
        }
        return slots;

    }

    /**
     * Full redraw on the calling thread: services first, because later steps read settings, then
     * the uploader, the player area and listeners, the device icons and panel choice, and finally
     * one push. updating stays true throughout, so update, updateNow and the callback threads skip
     * their own redraws.
     */
    public void refresh (RemoteViews rawViews) {
        updating = true;

        initServices(context);
        startUploader(context, rawViews);
        resetPlayerPanel(rawViews);
        refreshSlots(context, rawViews);
        pushWidgetUpdate(context, rawViews);
        finishUpdate();

        updating = false;
    }

    /**
     * onTransferFailed calls this with the failed request's server; isUploadingDevice matches
     * slots against it.
     */
    public void setUploadDeviceId (String deviceId) {
        uploadDeviceId = deviceId;
    }

    //Player API用
    public void updateForMusic (boolean isPlaying, boolean thinking) {
        // Quick redraw for player events that touches no device or player. Icons come from
        // viewState.slotIcons, where 0 hides the slot, and the music panel comes from viewState.
        // thinking disables the three buttons and shows the m_re_03 indicator with empty texts;
        // otherwise the cached enabled states, art, title and artist are applied again. isPlaying
        // picks the pause or play art. Because the whole view is replaced, views not set here
        // revert to the layout's defaults.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        bindLaunchIntent(context, remoteViews, R.id.widget_base);
        bindMusicButtons(context, remoteViews);
        Logger.logWarning("NcbWidgetViewControl", "updateForceMusic : " + String.valueOf(updating));
        updating = true;

        //initialize
        initServices(context);
        int resIds[] = {
            R.id.widget_device01,
            R.id.widget_device02,
            R.id.widget_device03,
            R.id.widget_device04,
            R.id.widget_device05,
            R.id.widget_device06,
            R.id.widget_device07,
            R.id.widget_device08
        };

        boolean result = hasActivePlayer();
        Logger.logFlag(result);
        remoteViews.setViewVisibility(R.id.widget_musicplayer, View.VISIBLE);
        for (int i = 0; i < resIds.length; i++) {
            if (0 <  viewState.slotIcons[i]) {
                remoteViews.setImageViewResource(resIds[i], viewState.slotIcons[i]);
                remoteViews.setViewVisibility(resIds[i], View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(resIds[i], View.INVISIBLE);
            }
        }

        //サムネイル表示・キュー操作
        if (thinking) {
            remoteViews.setBoolean(R.id.prevbutton, "setEnabled", false);
            remoteViews.setBoolean(R.id.playbutton, "setEnabled", false);
            remoteViews.setBoolean(R.id.nextbutton, "setEnabled", false);
            //インジケーター
            remoteViews.setImageViewResource(R.id.widget_music_art, R.drawable.m_re_03);
            remoteViews.setTextViewText(R.id.widget_music_title, "");
            remoteViews.setTextViewText(R.id.widget_music_artist, "");
        } else {
            remoteViews.setBoolean(R.id.prevbutton, "setEnabled", viewState.prevEnabled);
            remoteViews.setBoolean(R.id.playbutton, "setEnabled", viewState.playEnabled);
            remoteViews.setBoolean(R.id.nextbutton, "setEnabled", viewState.nextEnabled);

            if (viewState.thumbnail != null) {
                remoteViews.setImageViewBitmap(R.id.widget_music_art, viewState.thumbnail);
            }
            if (viewState.title != null) {
                remoteViews.setTextViewText(R.id.widget_music_title, viewState.title);
            } else {
                remoteViews.setTextViewText(R.id.widget_music_title, "");
            }

            if (viewState.subtitle != null) {
                remoteViews.setTextViewText(R.id.widget_music_artist, viewState.subtitle);
            } else {
                remoteViews.setTextViewText(R.id.widget_music_artist, "");
            }
        }


        if (isPlaying == true) {
            remoteViews.setImageViewResource(R.id.widget_music_prev, R.drawable.bt_previous);
            remoteViews.setImageViewResource(R.id.widget_music_next, R.drawable.bt_next);
            remoteViews.setImageViewResource(R.id.playbutton, R.drawable.bt_pause);
        } else {
            remoteViews.setImageViewResource(R.id.widget_music_prev, R.drawable.bt_previous_off);
            remoteViews.setImageViewResource(R.id.widget_music_next, R.drawable.bt_next_off);
            remoteViews.setImageViewResource(R.id.playbutton, R.drawable.bt_play);
        }

        bindMusicPlayerIntent(context, remoteViews, R.id.widget_music_art);
        pushWidgetUpdate(context, remoteViews);

        finishUpdate();

        updating = false;
    }


    /**
     * True when auto upload is enabled and deviceId equals uploadDeviceId, which onTransferFailed
     * sets; refreshSlots uses it to find the error slot.
     */
    public boolean isUploadingDevice(String deviceId) {
        return  AutoUploader.getInstance().isEnabled(context)
                && (deviceId.compareTo(uploadDeviceId) == 0);
    }

    //VisibleChanged(false)
    public void initialize () {
        // Pushes a layout with every icon and panel hidden, and resets the music request and both
        // rotation states, so the next showNextStatus starts from storage and subState 0. Cursors,
        // cached status and upload state are kept.
        Logger.logWarning("NcbWidgetViewControl", "initilize");
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        bindLaunchIntent(context, remoteViews, R.id.widget_base);
        bindMusicButtons(context, remoteViews);
        hideAllSlots(context, remoteViews);
        pushWidgetUpdate(context, remoteViews);
        refreshRequested = false;
        forceRefresh = false;
        highState = 0;
        subState  = 0;
        holdUntil = 0;
    }

    /**
     * Called when auto upload is off and after a successful transfer, so no slot stays marked.
     */
    public void clearUploadDevice () {
        uploadDeviceId = "";
    }


    /**
     * Asynchronous refresh. Listeners are set up and a base layout with the launch and music
     * buttons is built on the caller's thread, then refresh runs on a new thread. If a redraw is
     * already under way, this request is dropped.
     */
    public void update () {
        //Init Services
        initListeners();
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        bindLaunchIntent(context, remoteViews, R.id.widget_base);
        bindMusicButtons(context, remoteViews);

        Logger.logWarning("NcbWidgetViewControl", "update : " + String.valueOf(updating));
        if (!updating) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    refresh(remoteViews);
                }
            }).start();
        }
    }


    //View用
    public void updateNow () {
        //Init Services
        initListeners();
        // Same as update, but refresh runs on the calling thread.
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        bindLaunchIntent(context, remoteViews, R.id.widget_base);
        bindMusicButtons(context, remoteViews);

        Logger.logWarning("NcbWidgetViewControl", "update : " + String.valueOf(updating));
        if (!updating) {
            refresh(remoteViews);
        }
    }

    /**
     * True while either rotation holds a panel, meaning highState or subState is nonzero.
     */
    public boolean isBusy () {
        return highState != 0 || subState != 0;
    }

    /**
     * Queries every registered device and stores the results as cachedSlots for the next refresh;
     * it draws nothing. For each slot with a device it sets connected and networkStatus and reuses
     * cachedVersion unless a new read is needed. Unless a music refresh is pending, it also fills
     * share, record count, storage and expiry status. It runs under slotLock after
     * connectTelepathy succeeds, and devices are closed before the list is cached.
     */
    public void updateNasneStatus () {
        initServices(context);

        //Telepathy
        if (connectTelepathy()) {
            synchronized (slotLock) {
                //読み込み直し
                List<NasneSlot> slots = loadDevices();
                for (int i = 0; i < 8; i++) {
                    if ( i >= slots.size() )
                        continue;

                    NasneSlot slot = slots.get(i);
                    if ( slot.device == null )
                        continue;

                    slot.connected = ConnectionIcons.isConnected(slot.device);
                    slot.networkStatus = countRecords(slot);
                    slot.nasneVersion = cachedVersion;
                    // Example: with cachedVersion 0 the version is read with a ping and stored.
                    // Later slots and calls reuse it until a slot reports nonzero networkStatus
                    // right after one that reported 0.
                    if (cachedVersion == 0 ||
                            (previousNetworkStatus == 0 && 0 != slot.networkStatus)) {
                        slot.nasneVersion = ConnectionIcons.getStatusValue(
                                slot.device, slot.device.ping(), countRecords(slot), true
                        );
                        cachedVersion      = slot.nasneVersion;
                    }

                    // Updated for each slot, so the check above compares with the slot handled
                    // just before, or with the last slot of the previous call.
                    previousNetworkStatus = slot.networkStatus;
                    // While refreshRequested is true these queries are skipped and the cached slot
                    // keeps its defaults: flags false, count 0, storage defaultHdd, expireState 0.
                    if (false == refreshRequested) {
                        loadShareStatus(slot);      //sharePendingStatus, shareErrorStatus
                        loadRecordCount(slot);      //recordCount
                        loadHddAvailable(slot);     //hddAvailable
                        computeExpireState(slot);   //expireState, expireDays
                    }

                    Logger.logWarning("NcbWidgetViewControl","updateNasneStatusUsingWebAPIAndTelepathy : nasne[" + i + "] networkStatus = " + String.valueOf(slot.networkStatus));
                    Logger.logWarning("NcbWidgetViewControl","updateNasneStatusUsingWebAPIAndTelepathy : nasne[" + i + "] sharePendingStatus = " + String.valueOf(slot.sharePending));
                    Logger.logWarning("NcbWidgetViewControl","updateNasneStatusUsingWebAPIAndTelepathy : nasne[" + i + "] shareErrorStatus = " + String.valueOf(slot.shareError));
                    Logger.logWarning("NcbWidgetViewControl","updateNasneStatusUsingWebAPIAndTelepathy : nasne[" + i + "] record_count = " + String.valueOf(slot.recordCount));
                    Logger.logWarning("NcbWidgetViewControl","updateNasneStatusUsingWebAPIAndTelepathy : nasne[" + i + "] hdd_available = " + String.valueOf(slot.hddAvailable));
                    Logger.logWarning("NcbWidgetViewControl","updateNasneStatusUsingWebAPIAndTelepathy : nasne[" + i + "] expire_state = " + String.valueOf(slot.expireState));
                    Logger.logWarning("NcbWidgetViewControl","updateNasneStatusUsingWebAPIAndTelepathy : nasne[" + i + "] nasneVersion = " + String.valueOf(slot.nasneVersion));
                }
                for (NasneSlot slot : slots) {
                    if (slot.device != null) {
                        slot.device.close();
                    }
                }
                // Stored after closing; refreshSlots copies only status fields from these entries,
                // never their device handles.
                cachedSlots = slots;
            }
            finishUpdate();
        }
    }

    /**
     * Drops the cached status, newest-record thumbnail, version and network history, and upload
     * error text, so the next updateNasneStatus reads the version again. uploadDeviceId, rotation
     * state and viewState are kept.
     */
    public void reset () {
        cachedSlots = null;
        synchronized (infoLock) {
            pendingInfo = null;
        }
        previousNetworkStatus = 0;
        cachedVersion         = 0;
        errorText = "";
        errorName = "";
        errorPath = "";
    }
}
