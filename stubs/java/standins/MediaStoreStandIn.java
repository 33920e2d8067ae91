/*
 * An in-memory SQLite database behind a Robolectric-built provider plays the media provider, and
 * scanFile builds a row from the file and inserts it through the content resolver so that the
 * table's observers are notified.
 */
package standins;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.Locale;

/**
 * Stands in for the phone's MediaStore (the "media" provider and its media scanner), which the
 * host does not have. It serves the images, video and audio tables (and the audio albums) at their
 * external content URIs from SQLite, answering the app's own selections and sort orders;
 * {@link #scanFile} is the media scanner: it adds a file of the phone's storage the way the
 * scanner does (modified date in seconds, taken date in milliseconds, both from the file; for a
 * sound without tags the file name as title, the folder name as album, an unknown artist and the
 * length from its header) and notifies the table's observers. No album has art.
 */
public final class MediaStoreStandIn extends ContentProvider {
    private static MediaStoreStandIn current;
    private static Context installedFor;
    private SQLiteDatabase db;

    /** Registers the provider for the "media" authority of this run (once per application). */
    public static synchronized MediaStoreStandIn install(Context context) {
        if (current == null || installedFor != context.getApplicationContext()) {
            ProviderInfo info = new ProviderInfo();
            info.authority = MediaStore.AUTHORITY;
            current = Robolectric.buildContentProvider(MediaStoreStandIn.class).create(info).get();
            installedFor = context.getApplicationContext();
        }
        return current;
    }

    /** The media scanner: adds the file to the images, video or audio table by its name and notifies. */
    public static Uri scanFile(Context context, File file) {
        install(context);
        String name = file.getName().toLowerCase(Locale.ROOT);
        // Every video gets video/mp4 here, even a .3gp or .avi, and any name that is neither video
        // nor audio goes to the images table, whereas the platform scanner types each file by its
        // own extension.
        boolean video = name.endsWith(".mp4") || name.endsWith(".3gp") || name.endsWith(".avi");
        boolean audio = name.endsWith(".wav") || name.endsWith(".mp3");
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        row.put(MediaStore.MediaColumns.SIZE, file.length());
        row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000L);
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000L);
        row.put(MediaStore.MediaColumns.MIME_TYPE, video ? "video/mp4" : audio ? DeviceDisk.mimeOf(name)
                : name.endsWith(".png") ? "image/png" : "image/jpeg");
        Uri table = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        if (audio) {
            String album = file.getParentFile().getName();
            row.put(MediaStore.Audio.Media.TITLE, file.getName().replaceFirst("\\.[^.]*$", ""));
            row.put(MediaStore.Audio.Media.ALBUM, album);
            row.put(MediaStore.Audio.Media.ALBUM_ID, current.albumId(album));
            row.put(MediaStore.Audio.Media.ARTIST, MediaStore.UNKNOWN_STRING);
            row.put(MediaStore.Audio.Media.DURATION, Math.round(Math.max(0, DeviceDisk.mediaSeconds(file)) * 1000));
            table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        } else {
            row.put(MediaStore.MediaColumns.DATE_TAKEN, file.lastModified());
        }
        return context.getContentResolver().insert(table, row);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String table : new String[] {"images", "video"}) {
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                    + " _display_name TEXT, _size INTEGER, date_added INTEGER, date_modified INTEGER,"
                    + " datetaken INTEGER, mime_type TEXT)");
        }
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                + " _size INTEGER, date_added INTEGER, date_modified INTEGER, mime_type TEXT, title TEXT,"
                + " album TEXT, album_id INTEGER, artist TEXT, duration INTEGER)");
        db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, NULL AS album_art FROM audio GROUP BY album_id");
        return true;
    }

    /** The album's id: that of the album's tracks already scanned, else a new one. */
    private long albumId(String album) {
        try (Cursor c = db.rawQuery("SELECT album_id FROM audio WHERE album = ? UNION ALL"
                + " SELECT ifnull(max(album_id), 0) + 1 FROM audio", new String[] {album})) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /** content://media/external/images/media[/id], .../video/media[/id], .../audio/media[/id] or .../audio/albums[/id]. */
    private static String table(Uri uri) {
        // The first segment, the volume, is never read, so internal URIs reach the same tables,
        // unlike the platform provider, which keeps the internal and external volumes apart.
        java.util.List<String> parts = uri.getPathSegments();
        if (parts.size() >= 3 && parts.get(2).equals("media")
                && (parts.get(1).equals("images") || parts.get(1).equals("video") || parts.get(1).equals("audio"))) {
            return parts.get(1);
        }
        if (parts.size() >= 3 && parts.get(1).equals("audio") && parts.get(2).equals("albums")) {
            return "albums";
        }
        throw new IllegalArgumentException("unknown media uri " + uri);
    }

    private static String byId(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 4) {
            return selection;
        }
        String id = "_id = " + Long.parseLong(uri.getLastPathSegment());
        return selection == null ? id : "(" + selection + ") AND " + id;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // The app puts LIMIT into the sort order, as the platform provider allows.
        String sql = "SELECT " + (projection == null ? "*" : String.join(", ", projection))
                + " FROM " + table(uri)
                + (byId(uri, selection) == null ? "" : " WHERE " + byId(uri, selection))
                + (sortOrder == null ? "" : " ORDER BY " + sortOrder);
        Cursor cursor = db.rawQuery(sql, args);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(table(uri), null, values);
        Uri row = uri.buildUpon().appendPath(String.valueOf(id)).build();
        getContext().getContentResolver().notifyChange(uri, null);
        return row;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int n = db.delete(table(uri), byId(uri, selection), args);
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        int n = db.update(table(uri), values, byId(uri, selection), args);
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/" + table(uri);
    }
}
