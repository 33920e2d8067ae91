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
 * host does not have. It serves the images and video tables at their external content URIs from
 * an SQLite table, answering the app's own selections and sort orders; {@link #scanFile} is the
 * media scanner: it adds a file of the phone's storage the way the scanner does (modified date in
 * seconds, taken date in milliseconds, both from the file) and notifies the table's observers.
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

    /** The media scanner: adds the file to the images or video table by its name and notifies. */
    public static Uri scanFile(Context context, File file) {
        install(context);
        String name = file.getName().toLowerCase(Locale.ROOT);
        boolean video = name.endsWith(".mp4") || name.endsWith(".3gp") || name.endsWith(".avi");
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        row.put(MediaStore.MediaColumns.SIZE, file.length());
        row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000L);
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000L);
        row.put(MediaStore.MediaColumns.DATE_TAKEN, file.lastModified());
        row.put(MediaStore.MediaColumns.MIME_TYPE, video ? "video/mp4"
                : name.endsWith(".png") ? "image/png" : "image/jpeg");
        Uri table = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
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
        return true;
    }

    /** content://media/external/images/media[/id] or .../video/media[/id]. */
    private static String table(Uri uri) {
        java.util.List<String> parts = uri.getPathSegments();
        if (parts.size() >= 3 && parts.get(2).equals("media")
                && (parts.get(1).equals("images") || parts.get(1).equals("video"))) {
            return parts.get(1);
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
