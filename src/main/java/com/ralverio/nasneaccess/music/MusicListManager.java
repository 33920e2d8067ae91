/*
 * Builds, on a background thread, the music browser's lists of tracks or of groups from
 * MediaRepository, and keeps the check state of the result. loadItems and loadGroups clear the
 * current lists, stop any running task and submit an ItemListTask or GroupListTask to a
 * single-thread executor. Each task pages through a ContentQuery by limit and offset, inserts a
 * ListEntry header whenever the section label from buildEntry changes, and publishes copies into
 * items and entries under lock while calling the listener with its request id. Section lookups
 * read entries, and the check methods read and flip flags on rows in items.
 */
package com.ralverio.nasneaccess.music;

import android.content.Context;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.EntryModels.BaseEntry;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.MimeTypes;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.common.ui.UiUtility;
import com.ralverio.nasneaccess.content.AlbumItem;
import com.ralverio.nasneaccess.content.ContentGroup;
import com.ralverio.nasneaccess.content.ContentQuery;
import com.ralverio.nasneaccess.content.FileRecord;
import com.ralverio.nasneaccess.content.MediaRepository;
import com.ralverio.nasneaccess.content.TrackItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.EventListener;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class MusicListManager {
    private Context context;
    private ExecutorService executor;
    /**
     * requestId, released and pendingTask are read and written without the lock, unlike items,
     * entries and listener, which are only swapped under it.
     */
    private Future<?> pendingTask;
    /**
     * Set by the caller to stop the worker between pages. The worker resets it to false at the
     * start of each run and on every exit. It is volatile so the worker's loop sees a set made on
     * another thread.
     */
    private volatile boolean stopRequested;
    /**
     * Row limit for the first page of an item list; assigned 100 in the constructor.
     */
    private final int batchSize;
    /**
     * Row limit for every page of a group list and for item-list pages after the first; assigned
     * 1000 in the constructor.
     */
    private final int pollInterval;
    /**
     * Section headers in list order, each also present in items at its own position; a task
     * replaces the whole list when it publishes.
     */
    private List<ListEntry> entries;
    /**
     * Mixed rows for display: ListEntry headers, BaseEntry tracks or ContentGroup groups, and a
     * trailing plain Object once a non-empty list is complete.
     */
    private List<Object> items;
    private ListListener listener;
    /**
     * Guards items, entries and listener; listener callbacks also run while it is held.
     */
    private Object lock;
    /**
     * Incremented by each load call and handed to the task, so callbacks carry the id of the load
     * that produced them.
     */
    private int requestId;
    /**
     * Set by release; after that, load calls only bump requestId and start nothing.
     */
    private boolean released;

    /**
     * A section header. title is the label compared case-insensitively to decide when a new
     * section starts, subtitle is what getGroupNames returns, and position is the header's index
     * in items.
     */
    public class ListEntry {
        public String title;
        public String subtitle;
        public int position;
        public int groupType;

        public ListEntry(String str, String str2, int i) {
            this.title = null;
            this.subtitle = null;
            this.position = -1;
            this.groupType = -1;
            this.title = str;
            this.subtitle = str2;
            this.position = i;
        }

        /**
         * groupType receives the fourth argument. buildEntry passes the record id there, while the
         * three-argument form leaves it at -1.
         */
        public ListEntry(String str, String str2, int i, int i2) {
            this.title = null;
            this.subtitle = null;
            this.position = -1;
            this.groupType = -1;
            this.title = str;
            this.subtitle = str2;
            this.position = i;
            this.groupType = i2;
        }
    }

    /**
     * Called on the worker thread while lock is held, with the running task's request id:
     * onStarted first, onUpdated after each published page of an item list, onFinished once a
     * query returns no more rows. A stopped task ends without onFinished.
     */
    public interface ListListener extends EventListener {
        void onFinished(int i);

        void onStarted(int i);

        void onUpdated(int i);
    }

    /**
     * Loads the tracks of one item list, optionally narrowed to a ContentGroup and a search text,
     * one page at a time.
     */
    private class ItemListTask implements Runnable {
        private ContentGroup filter;
        private int mode;
        private String query;
        private int requestId;

        public ItemListTask(int i, int i2, ContentGroup contentGroup, String str) {
            this.requestId = i;
            this.mode = i2;
            this.filter = contentGroup;
            this.query = str;
        }

        @Override
        public void run() {
            Logger.logWarning("NcbMusicListManager", "CreateItemListRunnable run id = " + String.valueOf(this.requestId));
            // Starts the run with no stop pending. The executor has one thread, so this runs only
            // after any earlier task's run has returned.
            MusicListManager.this.stopRequested = false;
            synchronized (MusicListManager.this.lock) {
                if (MusicListManager.this.listener != null) {
                    MusicListManager.this.listener.onStarted(this.requestId);
                }
            }
            // arrayList becomes items, arrayList2 becomes entries, and arrayList3 holds the
            // current page of TrackItem rows.
            List arrayList = new ArrayList();
            List arrayList2 = new ArrayList();
            // In mode 100 the added column comes from the filter group's type. With no filter it
            // is 0, which applySortOrder maps to no column.
            int type = this.filter != null ? this.filter.getType() : 0;
            List arrayList3 = new ArrayList();
            ContentQuery contentQuery = new ContentQuery();
            // The first page is limited to batchSize (100) rows; the limit is raised after that
            // page.
            contentQuery.setLimit(MusicListManager.this.batchSize);
            contentQuery.addColumn(ContentQuery.COLUMN_NDTY_SYNC_ID);
            contentQuery.addColumn(ContentQuery.COLUMN_TP_DEVICE_ID);
            contentQuery.addColumn(ContentQuery.COLUMN_MIME_TYPE);
            MusicListManager.this.applySortOrder(contentQuery, this.mode, type);
            contentQuery.addMediaTypeFilter(ContentQuery.MEDIA_TYPE_AUDIO);
            // The search text goes to the repository as column conditions. The group filter and
            // the mode-based filter are then added to the same query.
            MediaRepository.getInstance().addColumnFilter(contentQuery, this.query);
            if (this.filter != null) {
                this.filter.applyFilter(contentQuery);
            }
            MediaRepository.getInstance().applyFilterByMode(MusicListManager.this.context, contentQuery, this.mode);
            int i = 0;
            while (!MusicListManager.this.stopRequested) {
                arrayList3.clear();
                // The offset is the count of rows fetched so far: 0, then 100, then 1100, and so
                // on under the 100/1000 limits.
                contentQuery.setOffset(i);
                MediaRepository.getInstance().fillList(arrayList3, contentQuery);
                // An empty page ends the list. This is the only path that calls onFinished.
                if (arrayList3.isEmpty()) {
                    // A plain Object marks the end of a non-empty list
                    if (!arrayList.isEmpty()) {
                        arrayList.add(new Object());
                    }
                    synchronized (MusicListManager.this.lock) {
                        // items is replaced with a copy, so a list already handed out by getItems
                        // is not changed by later pages. entries is copied the same way.
                        MusicListManager.this.items = new ArrayList(arrayList);
                        MusicListManager.this.entries = new ArrayList(arrayList2);
                        if (MusicListManager.this.listener != null) {
                            MusicListManager.this.listener.onFinished(this.requestId);
                        }
                    }
                    MusicListManager.this.stopRequested = false;
                    return;
                }
                int i2 = 0;
                while (i2 < arrayList3.size()) {
                    TrackItem trackItem = (TrackItem) arrayList3.get(i2);
                    // position is items.size() before the header is added, so it equals the
                    // header's own index in items. In mode 100, buildEntry gets kind -1 and
                    // returns null, so that mode makes no headers.
                    ListEntry buildEntry = MusicListManager.this.buildEntry(trackItem, this.mode, arrayList.size(), -1);
                    // Insert a section header only when the label changes
                    if (buildEntry != null && (arrayList2.isEmpty() || !((ListEntry) arrayList2.get(arrayList2.size() - 1)).title.equalsIgnoreCase(buildEntry.title))) {
                        // Only the last header is compared, so a label that returns after a
                        // different one gets a new header. Because the check ignores case, "Rock"
                        // followed by "rock" share one header.
                        arrayList.add(buildEntry);
                        arrayList2.add(buildEntry);
                    }
                    // Each track row follows any header and carries its record id, device id and a
                    // media type derived from its MIME type.
                    arrayList.add(new BaseEntry(trackItem.getRecordId(), ((FileRecord) arrayList3.get(i2)).getDeviceId(), MimeTypes.getMediaType(((FileRecord) arrayList3.get(i2)).getMimeType())));
                    i2++;
                }
                // The offset advances by the rows actually returned, so a short page is followed
                // by one more query that comes back empty.
                i += arrayList3.size();
                // Every page after the first uses pollInterval (1000) as its limit. Example: 250
                // tracks arrive as 100 rows at offset 0, 150 at offset 100, then an empty page at
                // offset 250.
                contentQuery.setLimit(MusicListManager.this.pollInterval);
                // Publishes copies of the lists gathered so far and calls onUpdated, unless a stop
                // arrived while the page was being processed.
                if (!MusicListManager.this.stopRequested) {
                    synchronized (MusicListManager.this.lock) {
                        MusicListManager.this.items = new ArrayList(arrayList);
                        MusicListManager.this.entries = new ArrayList(arrayList2);
                        if (MusicListManager.this.listener != null) {
                            MusicListManager.this.listener.onUpdated(this.requestId);
                        }
                    }
                } else {
                    MusicListManager.this.stopRequested = false;
                    return;
                }
            }
            // Reached only when a stop is seen at the top of the loop; nothing is published on
            // this path.
            MusicListManager.this.stopRequested = false;
        }
    }

    /**
     * Loads a list of distinct groups, adding one ContentGroup per run of consecutive rows that
     * matchesKey treats as the same group.
     */
    private class GroupListTask implements Runnable {
        private int mode;
        private int requestId;
        private int kind;

        public GroupListTask(int i, int i2, int i3) {
            this.requestId = i;
            this.mode = i2;
            this.kind = i3;
        }

        /**
         * Returns true when the album falls into the same group as the previous one.
         */
        private boolean matchesKey(AlbumItem albumItem, AlbumItem albumItem2, int i, int i2) {
            // i is the task's mode and i2 its kind. The kind picks the field compared first. For
            // kinds 1, 2 and 7, the mode picks a second field that must also match, and mode 100
            // needs only the first. A null previous row, as for the very first row, never matches.
            boolean z = false;
            if (albumItem2 == null) {
                return false;
            }
            switch (i2) {
                case 1:
                    // Example: with kind 1 and mode 2, two rows named "Best Of" by different
                    // artists do not match, so each gets its own ContentGroup. With mode 100 they
                    // merge.
                    if (albumItem.getAlbum().equalsIgnoreCase(albumItem2.getAlbum())) {
                        switch (i) {
                            case 2:
                                z = albumItem.getArtist().equalsIgnoreCase(albumItem2.getArtist());
                                break;
                            case 3:
                                z = albumItem.getGenre().equalsIgnoreCase(albumItem2.getGenre());
                                break;
                            case 4:
                                z = albumItem.getDeviceId().equals(albumItem2.getDeviceId());
                                break;
                            case 5:
                                z = albumItem.getReleasedTime() == albumItem2.getReleasedTime();
                                break;
                            case 100:
                                return true;
                            // A mode with no second field for this kind leaves z false, so no two
                            // rows merge.
                            default:
                                Logger.logVoid();
                                break;
                        }
                    }
                    return z;
                case 2:
                    if (albumItem.getArtist().equalsIgnoreCase(albumItem2.getArtist())) {
                        switch (i) {
                            case 3:
                                z = albumItem.getGenre().equalsIgnoreCase(albumItem2.getGenre());
                                break;
                            case 100:
                                return true;
                            default:
                                Logger.logVoid();
                                break;
                        }
                    }
                    return z;
                case 3:
                    return albumItem.getGenre().equalsIgnoreCase(albumItem2.getGenre());
                // Device ids compare ignoring case here, but with equals in the nested checks of
                // kinds 1 and 7.
                case 4:
                    return albumItem.getDeviceId().equalsIgnoreCase(albumItem2.getDeviceId());
                case 5:
                    // Released times must be exactly equal.
                    if (albumItem.getReleasedTime() != albumItem2.getReleasedTime()) {
                        z = false;
                    } else {
                        z = true;
                    }
                    return z;
                case 6:
                    return albumItem.getExtension().equalsIgnoreCase(albumItem2.getExtension());
                case 7:
                    if (albumItem.getParentDirName().equalsIgnoreCase(albumItem2.getParentDirName())) {
                        switch (i) {
                            case 2:
                                z = albumItem.getArtist().equalsIgnoreCase(albumItem2.getArtist());
                                break;
                            case 3:
                                z = albumItem.getGenre().equalsIgnoreCase(albumItem2.getGenre());
                                break;
                            case 4:
                                z = albumItem.getDeviceId().equals(albumItem2.getDeviceId());
                                break;
                            case 5:
                                z = albumItem.getReleasedTime() == albumItem2.getReleasedTime();
                                break;
                            case 100:
                                return true;
                            default:
                                Logger.logVoid();
                                break;
                        }
                    }
                    return z;
                default:
                    Logger.logVoid();
                    return false;
            }
        }

        @Override
        public void run() {
            Logger.logWarning("NcbMusicListManager", "CreateGroupListRunnable run id = " + String.valueOf(this.requestId));
            MusicListManager.this.stopRequested = false;
            synchronized (MusicListManager.this.lock) {
                if (MusicListManager.this.listener != null) {
                    MusicListManager.this.listener.onStarted(this.requestId);
                }
            }
            // arrayList becomes items, arrayList2 becomes entries, and arrayList3 holds the
            // current page of AlbumItem rows.
            List arrayList = new ArrayList();
            List arrayList2 = new ArrayList();
            List arrayList3 = new ArrayList();
            ContentQuery contentQuery = new ContentQuery();
            // Rows are distinct and every page is limited to pollInterval (1000). Unlike the item
            // task, there is no smaller first page.
            contentQuery.setDistinct(true);
            contentQuery.setLimit(MusicListManager.this.pollInterval);
            // Projection columns come from mode then kind. For example, mode 1 with kind 2
            // projects the album column then the artist column.
            MusicListManager.this.applySortLabel(contentQuery, this.mode, this.kind);
            contentQuery.addMediaTypeFilter(ContentQuery.MEDIA_TYPE_AUDIO);
            MediaRepository.getInstance().applyDualFilter(MusicListManager.this.context, contentQuery, this.mode, this.kind);
            // The last row that started a group. It is kept across pages, so a run split by a page
            // boundary still yields one group.
            AlbumItem albumItem = null;
            int i = 0;
            while (!MusicListManager.this.stopRequested) {
                arrayList3.clear();
                contentQuery.setOffset(i);
                MediaRepository.getInstance().fillList(arrayList3, contentQuery);
                // Only this path publishes. Group lists get no onUpdated, so readers see the lists
                // that loadGroups emptied until onFinished.
                if (arrayList3.isEmpty()) {
                    // A plain Object marks the end of a non-empty list
                    if (!arrayList.isEmpty()) {
                        arrayList.add(new Object());
                    }
                    synchronized (MusicListManager.this.lock) {
                        MusicListManager.this.items = new ArrayList(arrayList);
                        // entries receives arrayList2 itself rather than a copy; the task returns
                        // right after, so nothing else writes to it.
                        MusicListManager.this.entries = arrayList2;
                        if (MusicListManager.this.listener != null) {
                            MusicListManager.this.listener.onFinished(this.requestId);
                        }
                    }
                    MusicListManager.this.stopRequested = false;
                    return;
                }
                for (int i2 = 0; i2 < arrayList3.size(); i2++) {
                    // Rows matching the previous group row are skipped entirely, and the previous
                    // row is not advanced.
                    if (!matchesKey((AlbumItem) arrayList3.get(i2), albumItem, this.mode, this.kind)) {
                        ListEntry buildEntry;
                        // Kinds 4 and 6 get no section headers, only groups.
                        if (!(this.kind == 4 || this.kind == 6)) {
                            // position is the index the header will take in items.
                            buildEntry = MusicListManager.this.buildEntry((FileRecord) arrayList3.get(i2), this.mode, arrayList.size(), this.kind);
                            // Insert a section header only when the label changes
                            if (buildEntry != null && (arrayList2.isEmpty() || !((ListEntry) arrayList2.get(arrayList2.size() - 1)).title.equalsIgnoreCase(buildEntry.title))) {
                                arrayList.add(buildEntry);
                                arrayList2.add(buildEntry);
                            }
                        }
                        // Each group row keeps the source row with the task's mode and kind. Such
                        // a group can be passed to loadItems as its filter.
                        arrayList.add(new ContentGroup((AlbumItem) arrayList3.get(i2), this.mode, this.kind));
                        albumItem = (AlbumItem) arrayList3.get(i2);
                    }
                }
                i += arrayList3.size();
                // A stop is checked once per page; the lists gathered so far are dropped, not
                // published.
                if (MusicListManager.this.stopRequested) {
                    MusicListManager.this.stopRequested = false;
                    return;
                }
            }
            MusicListManager.this.stopRequested = false;
        }
    }

    /**
     * Creates the single worker thread at once. release shuts it down, and the released flag keeps
     * later loads from using it.
     */
    public MusicListManager(Context context) {
        this.batchSize = 100;
        this.pollInterval = 1000;
        this.executor = Executors.newSingleThreadExecutor();
        this.pendingTask = null;
        this.stopRequested = false;
        this.requestId = 0;
        this.released = false;
        this.lock = new Object();
        this.items = new ArrayList();
        this.entries = new ArrayList();
        this.context = context;
    }

    /**
     * Builds the section header for one row. It returns null when the mode/kind pair is not
     * handled or, for modes 1 to 3, when the row is neither exactly a TrackItem nor an AlbumItem.
     * Modes 0 to 7 use the four-argument ListEntry and store the record id in groupType; mode 100
     * chooses by kind and uses the three-argument form.
     */
    private ListEntry buildEntry(FileRecord fileRecord, int mode, int pos, int kind) {
        String fallback = null;
        ListEntry entry = null;
        Logger.logFlag(fileRecord.getClass() == TrackItem.class || fileRecord.getClass() == AlbumItem.class);
        switch (mode) {
            case 0:
                // The label is the index label of the title, so tracks whose titles give the same
                // label share one section.
                fallback = UiUtility.getIndexLabel(this.context, fileRecord.getTitle());
                entry = new ListEntry(fallback, fallback, pos, fileRecord.getRecordId());
                break;
            case 1:
                if (fileRecord.getClass() == TrackItem.class) {
                    entry = new ListEntry(((TrackItem) fileRecord).getAlbum(), ((TrackItem) fileRecord).getAlbum(), pos, fileRecord.getRecordId());
                    break;
                }
                if (fileRecord.getClass() == AlbumItem.class) {
                    entry = new ListEntry(((AlbumItem) fileRecord).getAlbum(), ((AlbumItem) fileRecord).getAlbum(), pos, fileRecord.getRecordId());
                    break;
                }
                break;
            case 2:
                if (fileRecord.getClass() == TrackItem.class) {
                    entry = new ListEntry(((TrackItem) fileRecord).getArtist(), ((TrackItem) fileRecord).getArtist(), pos, fileRecord.getRecordId());
                    break;
                }
                if (fileRecord.getClass() == AlbumItem.class) {
                    entry = new ListEntry(((AlbumItem) fileRecord).getArtist(), ((AlbumItem) fileRecord).getArtist(), pos, fileRecord.getRecordId());
                    break;
                }
                break;
            case 3:
                if (fileRecord.getClass() == TrackItem.class) {
                    entry = new ListEntry(((TrackItem) fileRecord).getGenre(), ((TrackItem) fileRecord).getGenre(), pos, fileRecord.getRecordId());
                    break;
                }
                if (fileRecord.getClass() == AlbumItem.class) {
                    entry = new ListEntry(((AlbumItem) fileRecord).getGenre(), ((AlbumItem) fileRecord).getGenre(), pos, fileRecord.getRecordId());
                    break;
                }
                break;
            case 4:
                // The header title is the device id, so sections split per device even when two
                // devices share a name. subtitle carries the name that getGroupNames returns, and
                // a missing or empty name becomes the unknown string.
                String deviceName = RemoteDeviceCache.getInstance().getDeviceName(fileRecord.getDeviceId());
                if (deviceName == null || deviceName.isEmpty()) {
                    deviceName = this.context.getResources().getString(R.string.albumlist_unknown);
                }
                entry = new ListEntry(fileRecord.getDeviceId(), deviceName, pos, fileRecord.getRecordId());
                break;
            case 5:
                String string = this.context.getString(R.string.albumlist_unknown);
                // Long.MIN_VALUE marks an unknown release time. Calendar field 1 is YEAR in the
                // default time zone, so the label is the year plus the year-suffix resource.
                if (fileRecord.getReleasedTime() != Long.MIN_VALUE) {
                    Calendar instance = Calendar.getInstance();
                    instance.setTimeInMillis(fileRecord.getReleasedTime());
                    fallback = String.valueOf(instance.get(1)) + this.context.getString(R.string.albumlist_t_year);
                } else {
                    fallback = string;
                }
                entry = new ListEntry(fallback, fallback, pos, fileRecord.getRecordId());
                break;
            case 6:
                // Lower-casing uses a fixed English locale so the label does not depend on the
                // device locale; for example, "MP3" and "mp3" fall into one section.
                fallback = fileRecord.getExtension().toLowerCase(Locale.ENGLISH);
                entry = new ListEntry(fallback, fallback, pos, fileRecord.getRecordId());
                break;
            case 7:
                fallback = fileRecord.getParentDirName();
                if (fallback == null || fallback.isEmpty()) {
                    fallback = this.context.getString(R.string.albumlist_unknown_folder);
                }
                entry = new ListEntry(fallback, fallback, pos, fileRecord.getRecordId());
                break;
            case 100:
                switch (kind) {
                    case 1:
                        fallback = ((AlbumItem) fileRecord).getAlbum();
                        // A name equal to the no-album resource keeps its full text instead of an
                        // index label. Artist and genre below follow the same rule with their own
                        // resources.
                        if (fallback.compareTo(this.context.getString(R.string.albumlistname_no_album)) != 0) {
                            fallback = UiUtility.getIndexLabel(this.context, fallback);
                        }
                        entry = new ListEntry(fallback, fallback, pos);
                        break;
                    case 2:
                        fallback = ((AlbumItem) fileRecord).getArtist();
                        if (fallback.compareTo(this.context.getString(R.string.albumlistname_no_artist)) != 0) {
                            fallback = UiUtility.getIndexLabel(this.context, fallback);
                        }
                        entry = new ListEntry(fallback, fallback, pos);
                        break;
                    case 3:
                        fallback = ((AlbumItem) fileRecord).getGenre();
                        if (fallback.compareTo(this.context.getString(R.string.albumlistname_no_genre)) != 0) {
                            fallback = UiUtility.getIndexLabel(this.context, fallback);
                        }
                        entry = new ListEntry(fallback, fallback, pos);
                        break;
                    case 4:
                        fallback = RemoteDeviceCache.getInstance().getDeviceName(fileRecord.getDeviceId());
                        if (fallback == null || fallback.isEmpty()) {
                            fallback = this.context.getResources().getString(R.string.albumlist_unknown);
                        }
                        fallback = UiUtility.getIndexLabel(this.context, fallback);
                        entry = new ListEntry(fallback, fallback, pos);
                        break;
                    case 5:
                        fallback = this.context.getString(R.string.albumlist_unknown);
                        if (fileRecord.getReleasedTime() != Long.MIN_VALUE) {
                            Calendar instance2 = Calendar.getInstance();
                            instance2.setTimeInMillis(fileRecord.getReleasedTime());
                            // Rounds the year down to its decade, so 1987 gives 1980, then appends
                            // the year suffix and a fixed character.
                            fallback = String.valueOf((instance2.get(1) / 10) * 10) + this.context.getString(R.string.albumlist_t_year) + "代";
                        }
                        entry = new ListEntry(fallback, fallback, pos);
                        break;
                    case 6:
                        fallback = UiUtility.getIndexLabel(this.context, fileRecord.getExtension());
                        entry = new ListEntry(fallback, fallback, pos);
                        break;
                    case 7:
                        // Unlike mode 7, the index label is computed first, and only an empty
                        // label falls back to the unknown-folder string.
                        fallback = UiUtility.getIndexLabel(this.context, fileRecord.getParentDirName());
                        if (fallback.isEmpty()) {
                            fallback = this.context.getString(R.string.albumlist_unknown_folder);
                        }
                        entry = new ListEntry(fallback, fallback, pos);
                        break;
                    default:
                        Logger.logVoid();
                        break;
                }
                break;
            default:
                Logger.logVoid();
                break;
        }
        return entry;
    }

    /**
     * Builds a comma-separated list of column names, first from groupMode and then from sortMode,
     * and sets it as the query's projection. Example: groupMode 1 with sortMode 2 gives the album
     * column name, a comma and space, then the artist column name. groupMode 100 contributes
     * nothing, and an unhandled sortMode leaves only the groupMode column.
     */
    private void applySortLabel(ContentQuery contentQuery, int groupMode, int sortMode) {
        String str = "";
        switch (groupMode) {
            case 0:
                str = "" + contentQuery.getColumnName(ContentQuery.COLUMN_TITLE);
                break;
            case 1:
                str = "" + contentQuery.getColumnName(ContentQuery.COLUMN_ALBUM);
                break;
            case 2:
                str = "" + contentQuery.getColumnName(ContentQuery.COLUMN_ARTIST);
                break;
            case 3:
                str = "" + contentQuery.getColumnName(ContentQuery.COLUMN_GENRE);
                break;
            case 4:
                str = "" + contentQuery.getColumnName(ContentQuery.COLUMN_TP_DEVICE_ID);
                break;
            case 5:
                str = "" + contentQuery.getColumnName(ContentQuery.COLUMN_RELEASED_TIME);
                break;
            case 6:
                str = "" + contentQuery.getColumnName(ContentQuery.COLUMN_EXTENSION);
                break;
            case 7:
                str = "" + contentQuery.getColumnName(ContentQuery.COLUMN_PARENT_DIR_NAME);
                break;
            case 100:
                break;
            default:
                Logger.logVoid();
                break;
        }
        switch (sortMode) {
            case 1:
                String columnName = contentQuery.getColumnName(ContentQuery.COLUMN_ALBUM);
                if (!str.isEmpty()) {
                    str = str + ", ";
                }
                str = str + columnName;
                break;
            case 2:
                columnName = contentQuery.getColumnName(ContentQuery.COLUMN_ARTIST);
                if (!str.isEmpty()) {
                    str = str + ", ";
                }
                str = str + columnName;
                break;
            case 3:
                columnName = contentQuery.getColumnName(ContentQuery.COLUMN_GENRE);
                if (!str.isEmpty()) {
                    str = str + ", ";
                }
                str = str + columnName;
                break;
            case 4:
                columnName = contentQuery.getColumnName(ContentQuery.COLUMN_TP_DEVICE_ID);
                if (!str.isEmpty()) {
                    str = str + ", ";
                }
                str = str + columnName;
                break;
            case 5:
                columnName = contentQuery.getColumnName(ContentQuery.COLUMN_RELEASED_TIME);
                if (!str.isEmpty()) {
                    str = str + ", ";
                }
                str = str + columnName;
                break;
            case 6:
                columnName = contentQuery.getColumnName(ContentQuery.COLUMN_EXTENSION);
                if (!str.isEmpty()) {
                    str = str + ", ";
                }
                str = str + columnName;
                break;
            case 7:
                columnName = contentQuery.getColumnName(ContentQuery.COLUMN_PARENT_DIR_NAME);
                if (!str.isEmpty()) {
                    str = str + ", ";
                }
                str = str + columnName;
                break;
            default:
                Logger.logVoid();
                break;
        }
        contentQuery.setProjection(str);
    }

    /**
     * Adds one column to the query for the given mode; for mode 100 the column comes from sortBy
     * instead. Unmatched values add nothing. The item task has already added the sync id, device
     * id and MIME type columns before calling this.
     */
    private void applySortOrder(ContentQuery contentQuery, int sortMode, int sortBy) {
        switch (sortMode) {
            case 0:
                contentQuery.addColumn(ContentQuery.COLUMN_TITLE);
                return;
            case 1:
                contentQuery.addColumn(ContentQuery.COLUMN_ALBUM);
                return;
            case 2:
                contentQuery.addColumn(ContentQuery.COLUMN_ARTIST);
                return;
            case 3:
                contentQuery.addColumn(ContentQuery.COLUMN_GENRE);
                return;
            case 4:
                contentQuery.addColumn(ContentQuery.COLUMN_TP_DEVICE_ID);
                return;
            case 5:
                contentQuery.addColumn(ContentQuery.COLUMN_RELEASED_TIME);
                return;
            case 6:
                contentQuery.addColumn(ContentQuery.COLUMN_EXTENSION);
                return;
            case 7:
                contentQuery.addColumn(ContentQuery.COLUMN_PARENT_DIR_NAME);
                return;
            case 100:
                switch (sortBy) {
                    case 1:
                        contentQuery.addColumn(ContentQuery.COLUMN_ALBUM);
                        return;
                    case 2:
                        contentQuery.addColumn(ContentQuery.COLUMN_ARTIST);
                        return;
                    case 3:
                        contentQuery.addColumn(ContentQuery.COLUMN_GENRE);
                        return;
                    case 4:
                        contentQuery.addColumn(ContentQuery.COLUMN_TP_DEVICE_ID);
                        return;
                    case 5:
                        contentQuery.addColumn(ContentQuery.COLUMN_RELEASED_TIME);
                        return;
                    case 6:
                        contentQuery.addColumn(ContentQuery.COLUMN_EXTENSION);
                        return;
                    case 7:
                        contentQuery.addColumn(ContentQuery.COLUMN_PARENT_DIR_NAME);
                        return;
                    default:
                        Logger.logVoid();
                        return;
                }
            default:
                Logger.logVoid();
                return;
        }
    }

    /**
     * Maps a section index to the index of its header in items; an index past the last section
     * gives 0.
     */
    public int getItemPosition(int pos) {
        synchronized (this.lock) {
            if (pos < this.entries.size()) {
                pos = this.entries.get(pos).position;
            } else {
                pos = 0;
            }
        }
        return pos;
    }

    /**
     * Clears the current lists in place, so a list returned earlier by getItems is emptied too. It
     * then starts a GroupListTask and returns its request id.
     */
    public int loadGroups(int mode, int groupBy) {
        synchronized (this.lock) {
            this.items.clear();
            this.entries.clear();
        }
        // The id is bumped even after release, so each call returns a new id even though nothing
        // is loaded.
        this.requestId++;
        if (this.released) {
            return this.requestId;
        }
        // Setting stopRequested before cancel lets a running task leave its loop at the next page
        // check. cancel(true) also interrupts the task, or drops it if it has not started.
        if (this.pendingTask != null) {
            if (!this.pendingTask.isDone()) {
                this.stopRequested = true;
            }
            this.pendingTask.cancel(true);
        }
        // The single-thread executor runs tasks in order, so the new task starts only after the
        // old one returns.
        this.pendingTask = this.executor.submit(new GroupListTask(this.requestId, mode, groupBy));
        return this.requestId;
    }

    /**
     * Looks up one record by its sync id and builds its header with the same mode rules as the
     * lists, at position 0. It returns null when no row matches. Unlike the tasks, it adds no
     * media-type or repository filters.
     */
    public ListEntry queryEntry(int sortMode, int sortBy, long recordId) {
        ContentQuery contentQuery = new ContentQuery();
        contentQuery.setLimit(1);
        applySortOrder(contentQuery, sortMode, sortBy);
        contentQuery.addNumberCondition(ContentQuery.COLUMN_NDTY_SYNC_ID, ContentQuery.OPT_EQUAL, recordId);
        FileRecord queryFirst = MediaRepository.getInstance().queryFirst(contentQuery);
        if (queryFirst != null) {
            return buildEntry(queryFirst, sortMode, 0, sortBy);
        }
        return null;
    }

    /**
     * Stops and discards all work: later loads start nothing, the running task is asked to stop
     * and is cancelled, and the executor accepts no new tasks. Tasks call the listener only under
     * the same lock after a null check, so clearing it here means no callback runs after this
     * returns.
     */
    public void release() {
        this.released = true;
        this.stopRequested = true;
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
        }
        this.executor.shutdown();
        synchronized (this.lock) {
            this.items.clear();
            this.entries.clear();
            this.listener = null;
        }
    }

    /**
     * The listener is swapped under lock, so it never changes in the middle of a callback.
     */
    public void setListener(ListListener listListener) {
        synchronized (this.lock) {
            this.listener = listListener;
        }
    }

    /**
     * Returns the header whose section contains the given items index: the last header whose
     * position is at most that index, since tasks add headers with ascending positions. Example:
     * with headers at 0, 5 and 12, index 7 gives the header at 5 and index 20 gives the one at 12.
     * If the first header were at 3, index 1 would give null.
     */
    public ListEntry findGroup(int index) {
        ListEntry listEntry;
        synchronized (this.lock) {
            listEntry = null;
            if (!this.entries.isEmpty()) {
                for (int i = 0; i < this.entries.size() - 1; i++) {
                    if (index >= this.entries.get(i).position) {
                        if (index < this.entries.get(i + 1).position) {
                            listEntry = this.entries.get(i);
                            break;
                        }
                    }
                }
                if (index >= this.entries.get(this.entries.size() - 1).position) {
                    listEntry = this.entries.get(this.entries.size() - 1);
                }
            }
        }
        return listEntry;
    }

    /**
     * Returns the current list itself, not a copy. A task replaces the field when it publishes,
     * while load calls and release clear the current list in place.
     */
    public List<Object> getItems() {
        List<Object> list;
        synchronized (this.lock) {
            list = this.items;
        }
        return list;
    }

    /**
     * True if any track row is enabled or any group row is flagged; headers and the end marker are
     * skipped. Classes are compared exactly, so subclasses are not counted.
     */
    public boolean hasCheckedItems() {
        synchronized (this.lock) {
            for (int i = 0; i < this.items.size(); i++) {
                if (this.items.get(i).getClass() == BaseEntry.class) {
                    if (((BaseEntry) this.items.get(i)).enabled) {
                        return true;
                    }
                } else if (this.items.get(i).getClass() == ContentGroup.class && ((ContentGroup) this.items.get(i)).isFlagged()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Flips the check on the row at position. It returns false only when position is past the end;
     * header and end-marker rows return true without any change.
     */
    public boolean toggleChecked(int position) {
        synchronized (this.lock) {
            if (this.items.size() <= position) {
                return false;
            } else if (this.items.get(position).getClass() == BaseEntry.class) {
                BaseEntry baseEntry = (BaseEntry) this.items.get(position);
                boolean z = !baseEntry.enabled;
                baseEntry.enabled = z;
                return true;
            } else if (this.items.get(position).getClass() == ContentGroup.class) {
                ContentGroup contentGroup = (ContentGroup) this.items.get(position);
                contentGroup.setFlagged(!contentGroup.isFlagged());
                return true;
            } else {
                return true;
            }
        }
    }

    /**
     * Collects the keys of enabled track rows in list order. Group rows are ignored here and
     * reported by getSelectedGroups.
     */
    public List<Integer> getCheckedIds() {
        List<Integer> arrayList = new ArrayList();
        synchronized (this.lock) {
            for (int i = 0; i < this.items.size(); i++) {
                if (this.items.get(i).getClass() == BaseEntry.class) {
                    BaseEntry baseEntry = (BaseEntry) this.items.get(i);
                    if (baseEntry.enabled) {
                        arrayList.add(Integer.valueOf(baseEntry.key));
                    }
                }
            }
        }
        return arrayList;
    }

    /**
     * Returns the flagged group rows in list order, as the same objects held in items.
     */
    public List<ContentGroup> getSelectedGroups() {
        List<ContentGroup> arrayList = new ArrayList();
        synchronized (this.lock) {
            for (int i = 0; i < this.items.size(); i++) {
                if (this.items.get(i).getClass() == ContentGroup.class) {
                    ContentGroup contentGroup = (ContentGroup) this.items.get(i);
                    if (contentGroup.isFlagged()) {
                        arrayList.add(contentGroup);
                    }
                }
            }
        }
        return arrayList;
    }

    /**
     * Resets every track's enabled flag and every group's flag in the current list; headers and
     * the end marker are left alone.
     */
    public void clearChecked() {
        synchronized (this.lock) {
            for (int i = 0; i < this.items.size(); i++) {
                if (this.items.get(i).getClass() == BaseEntry.class) {
                    ((BaseEntry) this.items.get(i)).enabled = false;
                } else if (this.items.get(i).getClass() == ContentGroup.class) {
                    ((ContentGroup) this.items.get(i)).setFlagged(false);
                }
            }
        }
    }

    /**
     * Returns each section's subtitle in header order. For device sections this is the device
     * name, not the id held in title.
     */
    public ArrayList<String> getGroupNames() {
        ArrayList<String> arrayList = new ArrayList();
        synchronized (this.lock) {
            for (int i = 0; i < this.entries.size(); i++) {
                arrayList.add(this.entries.get(i).subtitle);
            }
        }
        return arrayList;
    }

    /**
     * Follows the same sequence as loadGroups but starts an ItemListTask. A null contentGroup adds
     * no group filter, while the search text and mode filters still apply.
     */
    public int loadItems(int mode, ContentGroup contentGroup, String query) {
        synchronized (this.lock) {
            this.items.clear();
            this.entries.clear();
        }
        this.requestId++;
        if (this.released) {
            return this.requestId;
        }
        if (this.pendingTask != null) {
            if (!this.pendingTask.isDone()) {
                this.stopRequested = true;
            }
            this.pendingTask.cancel(true);
        }
        this.pendingTask = this.executor.submit(new ItemListTask(this.requestId, mode, contentGroup, query));
        return this.requestId;
    }
}
