/*
 * Loads the photo and video records on one background thread, page by page, and groups adjacent
 * records that share a section name. Each growing snapshot goes to the UI thread, where it
 * replaces the grid rows. Groups are the source of truth. Rows are derived from them for a column
 * count and rebuilt whenever that count changes, which is why checks live on the entries rather
 * than on views. Groups, rows and the column count are swapped under one lock because the loader
 * thread, the UI thread and callers all read them. Each cell starts its own thumbnail load, and
 * release ends both kinds of work for good.
 */
package com.ralverio.nasneaccess.album;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.EntryModels.BaseEntry;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.MimeTypes;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.common.ServiceIdList;
import com.ralverio.nasneaccess.common.ui.PagedAdapter;
import com.ralverio.nasneaccess.common.ui.UiUtility;
import com.ralverio.nasneaccess.content.ContentQuery;
import com.ralverio.nasneaccess.content.FileRecord;
import com.ralverio.nasneaccess.content.MediaRepository;
import com.ralverio.nasneaccess.preferences.SettingsStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Photo grid of the album tab. The photos and videos of the media cache are listed in the order of
 * the "AlbumSort" setting and split into sections (date, folder, file type or device); each
 * section is a header row followed by rows of UiUtility.getColumnCount cells. A cell's tag is its
 * ItemPosition, which the album view passes back to ask for the item in that cell.
 */
public class AlbumContentAdapter extends PagedAdapter {

	/**
	 * Told the row to show after sortItems has laid the rows out again.
	 */
	public interface PositionCallback {
		/**
		 * Runs on the UI thread after the new rows are in place. getCount still reports the old
		 * row count until notifyDataSetChanged is called.
		 */
		void onPositionReady(int position);
	}

	/**
	 * Section of a row: section is the index label, detail the section's full name.
	 */
	public static class HeaderInfo {
		public String section;
		public String detail;

		public HeaderInfo(String section, String detail) {
			this.section = section;
			this.detail = detail;
		}
	}

	/**
	 * A section: its header and its items in list order.
	 */
	private static class Group {
		/**
		 * Records are grouped by header.detail. Adjacent records with equal detail therefore
		 * always share one group, even when they arrive in different pages.
		 */
		public HeaderInfo header;
		public List<BaseEntry> entries = new ArrayList<BaseEntry>();

		public Group(HeaderInfo header) {
			this.header = header;
		}
	}

	/**
	 * One list row: a section header (entries null) or up to one row of cells.
	 */
	private static class Row {
		/**
		 * Every row of a group, header or cells, refers to that group's HeaderInfo object.
		 * sortItems relies on this to tie a header row to the row below it.
		 */
		public HeaderInfo header;
		public List<BaseEntry> entries;

		public Row(HeaderInfo header, List<BaseEntry> entries) {
			this.header = header;
			this.entries = entries;
		}
	}

	/**
	 * Views of one cell. The frame carries the ItemPosition tag and the check box carries the
	 * CheckBox.class tag that toggleSelection looks up.
	 */
	private static class CellHolder {
		public FrameLayout frame;
		public ThumbnailLoader.ViewHolder views;
		public CheckBox checkBox;
	}

	/**
	 * Every row view holds both the header text and the cell strip, and getView shows only one of
	 * them. Any recycled view with the right cell count can therefore serve either kind of row.
	 */
	private static class RowHolder {
		public TextView headerText;
		public LinearLayout cellRow;
		public List<CellHolder> cells = new ArrayList<CellHolder>();
	}

	/**
	 * The first page is small so the grid fills quickly; later pages are larger.
	 */
	private static final int FIRST_PAGE_SIZE = 100;
	private static final int PAGE_SIZE = 1000;
	/**
	 * Thumbnail loads are keyed by row * CELL_KEY_STRIDE + column.
	 */
	private static final int CELL_KEY_STRIDE = 64;

	private AlbumItemListener listener = null;
	/**
	 * Guards groups, rows and the columnCount and count writes. Whole lists are replaced rather
	 * than edited, so a reader holding an old list still sees a consistent state.
	 */
	private final Object lock = new Object();
	private List<Group> groups = new ArrayList<Group>();
	private List<Row> rows = new ArrayList<Row>();
	/**
	 * Row count reported to the list, refreshed only in notifyDataSetChanged. Rows swapped in
	 * later stay hidden until that call, and getView may meanwhile be asked for a row that no
	 * longer exists.
	 */
	private int count = 0;
	private int columnCount;
	/**
	 * 0 date, 1 folder, 2 file type, 3 device, as buildHeader reads it. Any other value falls back
	 * to date order.
	 */
	private int sortMode;
	/**
	 * Id of the newest load. Pages published with any other id are dropped, so a cancelled load
	 * that still posts cannot overwrite a newer one.
	 */
	private int listUpdateId;
	/**
	 * True from the start of a load until its last page is published.
	 */
	private boolean loading = false;
	private boolean released = false;
	/**
	 * A single thread means a new load queues behind a cancelled one until that one sees its
	 * interrupt and returns. Two loads never fill groups at the same time.
	 */
	private ExecutorService loadExecutor = Executors.newSingleThreadExecutor();
	private Future<?> loadFuture = null;

	public AlbumContentAdapter(Context context, int listUpdateId) {
		this.context = context;
		this.handler = new Handler();
		this.attached = false;
		// At least one column, so the cell width division in getView never divides by zero.
		this.columnCount = Math.max(1, UiUtility.getColumnCount(context));
		this.sortMode = SettingsStore.getInstance().getInt("AlbumSort", 0);
		// The start callback is posted rather than called, so a listener set right after
		// construction on the same thread still hears it.
		startLoad(listUpdateId);
	}

	public void setListener(AlbumItemListener listener) {
		this.listener = listener;
	}

	/**
	 * Cells show no check boxes; the checks are kept for the next selection.
	 */
	public void enterBrowseMode() {
		// With attached false, getView hides the check boxes of cells it binds from now on.
		attached = false;
		// Every item's check is cleared here, so a later selection starts with nothing checked.
		clearChecks();
	}

	public void enterSelectionMode() {
		// Only cells bound after this show check boxes; cells already on screen change when
		// getView binds them again.
		attached = true;
	}

	/**
	 * Reloads the items with the sort order currently in use.
	 */
	public void reload(int listUpdateId) {
		startLoad(listUpdateId);
	}

	/**
	 * Reads the "AlbumSort" setting again, then reloads the items in that order.
	 */
	public void reloadWithSort(int listUpdateId) {
		sortMode = SettingsStore.getInstance().getInt("AlbumSort", 0);
		startLoad(listUpdateId);
	}

	/**
	 * Lays the rows out again for the current column count, after the current UI work. The
	 * callback gets the new row of the first item shown at the given row.
	 */
	public void sortItems(final int position, final PositionCallback callback) {
		// Posted so it runs on the UI thread after any publish already queued. The position given
		// refers to the rows current when it runs.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (released) {
					return;
				}
				// The column count is read again here, so a change such as a rotation is picked
				// up.
				int columns = Math.max(1, UiUtility.getColumnCount(context));
				int newPosition = 0;
				synchronized (lock) {
					// The anchor is the first item at or below the given row. For example, with 4
					// columns and old row 5 holding items 8 to 11, the anchor is item 8 wherever
					// the new layout places it.
					BaseEntry anchor = firstEntryFrom(rows, position);
					List<Row> newRows = buildRows(groups, columns);
					for (int i = 0; i < newRows.size(); i++) {
						Row row = newRows.get(i);
						if (row.entries != null && anchor != null && row.entries.contains(anchor)) {
							// The header above the anchor's row stays in view when it directly
							// precedes it.
							newPosition = (i > 0 && newRows.get(i - 1).entries == null
									&& newRows.get(i - 1).header == row.header) ? i - 1 : i;
							break;
						}
					}
					// columnCount changes together with rows, so getView sizes cells for the same
					// layout it reads.
					columnCount = columns;
					rows = newRows;
				}
				// Called outside the lock. The position is 0 when no item lies at or after the old
				// position.
				callback.onPositionReady(newPosition);
			}
		});
	}

	public boolean isLoading() {
		return loading;
	}

	public int getRawItemCount() {
		synchronized (lock) {
			// Size of the current row list, which may differ from getCount until the next
			// notifyDataSetChanged.
			return rows.size();
		}
	}

	/**
	 * Returns the section of the given row, or null when there is none.
	 */
	public HeaderInfo getHeaderAt(int position) {
		synchronized (lock) {
			if (position < 0 || position >= rows.size()) {
				return null;
			}
			return rows.get(position).header;
		}
	}

	/**
	 * Index labels of the sections, each label once, in list order.
	 */
	public ArrayList<String> getSectionLabels() {
		ArrayList<String> labels = new ArrayList<String>();
		synchronized (lock) {
			for (Group group : groups) {
				// Only adjacent repeats are merged. In date order, for example, all months of one
				// year give a single year label, while equal labels separated by another label
				// would each appear.
				if (labels.isEmpty() || !labels.get(labels.size() - 1).equals(group.header.section)) {
					labels.add(group.header.section);
				}
			}
		}
		return labels;
	}

	/**
	 * Row of the first section header with the index label at the given index; 0 when the index
	 * is out of range.
	 */
	public int getSectionStart(int index) {
		// The index counts into the merged label list from getSectionLabels, not into the groups.
		ArrayList<String> labels = getSectionLabels();
		if (index < 0 || index >= labels.size()) {
			return 0;
		}
		String label = labels.get(index);
		synchronized (lock) {
			for (int i = 0; i < rows.size(); i++) {
				Row row = rows.get(i);
				// Only header rows are matched, so the first header carrying the label is
				// returned.
				if (row.entries == null && row.header.section.equals(label)) {
					return i;
				}
			}
		}
		return 0;
	}

	/**
	 * Whether the cell at row and column holds an item.
	 */
	public boolean isItemFavorite(int row, int column) {
		// Header rows, empty trailing cells and positions out of range give false.
		return entryAt(row, column) != null;
	}

	public long getItemIdAt(int row, int column) {
		BaseEntry entry = entryAt(row, column);
		// -1 stands for no item.
		return entry != null ? entry.key : -1L;
	}

	/**
	 * Media type of the item in the cell (MimeTypes.getMediaType: 1 image, 3 video), or 0.
	 */
	public int getItemSortKey(int row, int column) {
		BaseEntry entry = entryAt(row, column);
		// 0 also when the item had no MIME type at load time.
		return entry != null ? entry.priority : 0;
	}

	/**
	 * Flips the check of the cell view's item. Returns false when the view holds no item.
	 */
	public boolean toggleSelection(View view) {
		Object tag = view.getTag();
		// Empty trailing cells have a null tag and header rows have no tagged frame, so both give
		// false.
		if (!(tag instanceof ItemPosition)) {
			return false;
		}
		ItemPosition pos = (ItemPosition) tag;
		BaseEntry entry = entryAt(pos.row, pos.column);
		if (entry == null) {
			return false;
		}
		// The check is kept on the entry, so it survives view recycling and sortItems. A reload
		// builds new entries, however, and so starts with nothing checked.
		entry.enabled = !entry.enabled;
		// Found by the class tag set in createRowView. The box only mirrors the entry.
		CheckBox checkBox = (CheckBox) view.findViewWithTag(CheckBox.class);
		if (checkBox != null) {
			checkBox.setChecked(entry.enabled);
		}
		return true;
	}

	public boolean hasCheckedItems() {
		synchronized (lock) {
			// Stops at the first checked item found in list order.
			for (Group group : groups) {
				for (BaseEntry entry : group.entries) {
					if (entry.enabled) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public List<Integer> getCheckedIds() {
		List<Integer> ids = new ArrayList<Integer>();
		synchronized (lock) {
			for (Group group : groups) {
				for (BaseEntry entry : group.entries) {
					if (entry.enabled) {
						// Ids follow list order: section by section, left to right.
						ids.add(Integer.valueOf(entry.key));
					}
				}
			}
		}
		return ids;
	}

	/**
	 * Cancels the thumbnail loads of cells outside the visible rows.
	 */
	public void updateVisibleRange(int firstVisibleItem, int visibleItemCount) {
		// currentPage holds the last first visible row, and only a change of that row cancels
		// anything. Example: first row 10 with 5 visible keeps keys 640 to 1023, which is rows 10
		// to 15, one row past the visible ones.
		if (currentPage != firstVisibleItem) {
			currentPage = firstVisibleItem;
			cancelOutOfRange(pendingLoads, firstVisibleItem * CELL_KEY_STRIDE,
					(firstVisibleItem + visibleItemCount + 1) * CELL_KEY_STRIDE - 1);
		}
	}

	/**
	 * Stops the list load and every thumbnail load; the adapter cannot load again afterwards.
	 */
	public void release() {
		// startLoad, getView and every posted runnable check this flag, so nothing new starts
		// after release.
		released = true;
		signalPending = true;
		if (loadFuture != null) {
			// Interrupts the running list load. shutdownNow then interrupts it again and drops any
			// queued load.
			loadFuture.cancel(true);
		}
		loadExecutor.shutdownNow();
		// Cancelling with interrupt also stops tasks that have not reached their loader yet.
		for (int i = 0; i < pendingLoads.size(); i++) {
			pendingLoads.valueAt(i).cancel(true);
		}
		pendingLoads.clear();
		executor.shutdown();
		synchronized (lock) {
			// Fresh empty lists. count keeps its old value until notifyDataSetChanged, and
			// getView's bounds check turns the gap into blank views.
			groups = new ArrayList<Group>();
			rows = new ArrayList<Row>();
		}
		// Posted callbacks and cell clicks see no listener after this and do nothing.
		listener = null;
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public boolean isEnabled(int position) {
		// Rows are not clicked as a whole; each cell has its own click handling.
		return false;
	}

	@Override
	public void notifyDataSetChanged() {
		synchronized (lock) {
			// Snapshot of the row count under the lock. From here on getCount reports it.
			count = rows.size();
		}
		super.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Row row;
		synchronized (lock) {
			// A blank view stands in when count is ahead of the rows, for example right after
			// release or a shorter reload.
			if (position >= rows.size()) {
				return new View(context);
			}
			row = rows.get(position);
		}
		int width = parent.getWidth();
		// Before the first layout the parent's width is 0, so the screen width is used. For
		// example 1080 pixels over 4 columns gives 270-pixel cells.
		if (width == 0) {
			width = context.getResources().getDisplayMetrics().widthPixels;
		}
		int cellSize = width / columnCount;

		RowHolder holder;
		// A recycled row is reused only when it has exactly columnCount cells. After the column
		// count changes, old row views are replaced.
		if (convertView != null && convertView.getTag() instanceof RowHolder
				&& ((RowHolder) convertView.getTag()).cells.size() == columnCount) {
			holder = (RowHolder) convertView.getTag();
		} else {
			convertView = createRowView(cellSize);
			holder = (RowHolder) convertView.getTag();
		}

		// A header row shows only its text, the section's detail, and starts no loads.
		if (row.entries == null) {
			holder.headerText.setVisibility(View.VISIBLE);
			holder.headerText.setText(row.header.detail);
			holder.cellRow.setVisibility(View.GONE);
			return convertView;
		}
		holder.headerText.setVisibility(View.GONE);
		holder.cellRow.setVisibility(View.VISIBLE);

		for (int column = 0; column < holder.cells.size(); column++) {
			CellHolder cell = holder.cells.get(column);
			// Keys stay distinct only while there are fewer than 64 columns. Row 3, column 2, for
			// example, gives 3 * 64 + 2 = 194.
			int key = position * CELL_KEY_STRIDE + column;
			Future<?> oldTask = pendingLoads.get(key);
			// The earlier load under this key belonged to whatever item last used this row and
			// column, so it is cancelled before the new bind.
			if (oldTask != null) {
				oldTask.cancel(true);
				pendingLoads.remove(key);
			}
			// Sizes are set on every bind because cellSize follows the parent's current width.
			cell.frame.getLayoutParams().width = cellSize;
			cell.frame.getLayoutParams().height = cellSize;
			cell.views.thumbnail.getLayoutParams().width = cellSize;
			cell.views.thumbnail.getLayoutParams().height = cellSize;
			// Cells past the end of a short last row stay invisible, keeping their space, and
			// untagged, so clicks on them are ignored.
			if (column >= row.entries.size()) {
				cell.frame.setVisibility(View.INVISIBLE);
				cell.frame.setTag(null);
				continue;
			}
			BaseEntry entry = row.entries.get(column);
			cell.frame.setVisibility(View.VISIBLE);
			cell.frame.setTag(new ItemPosition(position, column));
			cell.checkBox.setVisibility(attached ? View.VISIBLE : View.GONE);
			cell.checkBox.setChecked(entry.enabled);

			// The loader compares these tags before every view update, so a cell rebound to
			// another item drops the late result. The thumbnail tag is also the request id of the
			// server load, unique per cell.
			cell.views.thumbnail.setTag(String.valueOf(key));
			cell.views.titleText.setTag(String.valueOf(entry.key));
			// Placeholder and spinner are reset before the load, so a recycled cell never shows
			// the previous item's picture.
			cell.views.thumbnail.setImageResource(R.drawable.img_thumbnail_album_photo);
			cell.views.titleText.setText(null);
			cell.views.titleText.setVisibility(View.GONE);
			cell.views.newBadge.setVisibility(View.GONE);
			cell.views.statusIcon.setVisibility(View.GONE);
			cell.views.progressView.setVisibility(View.VISIBLE);
			cell.views.progressView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate));

			// After release the executor no longer takes tasks, so no load is submitted.
			if (!released) {
				final ThumbnailLoader loader = new ThumbnailLoader(context, handler, cell.views, entry.key);
				Future<?> task = executor.submit(new Runnable() {
					@Override
					public void run() {
						// Loads wait while the album view has paused loading (index touched or
						// list scrolling).
						waitForSignal();
						if (!Thread.currentThread().isInterrupted()) {
							loader.run();
						}
					}
				});
				// Kept by key, so a rebind, a scroll past the range or release can cancel it.
				pendingLoads.put(key, task);
			}
		}
		return convertView;
	}

	private View createRowView(int cellSize) {
		LinearLayout rowView = new LinearLayout(context);
		rowView.setOrientation(LinearLayout.VERTICAL);
		rowView.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		RowHolder holder = new RowHolder();

		holder.headerText = new TextView(context);
		holder.headerText.setGravity(Gravity.CENTER_VERTICAL);
		rowView.addView(holder.headerText, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		holder.cellRow = new LinearLayout(context);
		holder.cellRow.setOrientation(LinearLayout.HORIZONTAL);
		rowView.addView(holder.cellRow, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// Builds columnCount cells, the count getView checks before it reuses this view.
		for (int i = 0; i < columnCount; i++) {
			final CellHolder cell = new CellHolder();
			cell.frame = new FrameLayout(context);
			cell.views = new ThumbnailLoader.ViewHolder();

			cell.views.thumbnail = new ImageView(context);
			cell.views.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
			cell.frame.addView(cell.views.thumbnail, new FrameLayout.LayoutParams(cellSize, cellSize));

			cell.views.titleText = new TextView(context);
			cell.views.titleText.setGravity(Gravity.CENTER);
			cell.frame.addView(cell.views.titleText, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

			cell.views.progressView = new ImageView(context);
			cell.views.progressView.setImageResource(R.drawable.list_loading_indicator);
			cell.frame.addView(cell.views.progressView, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

			cell.views.newBadge = new ImageView(context);
			cell.views.newBadge.setImageResource(R.drawable.badge_available);
			cell.frame.addView(cell.views.newBadge, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));

			cell.views.statusIcon = new ImageView(context);
			cell.frame.addView(cell.views.statusIcon, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));

			cell.checkBox = new CheckBox(context);
			cell.checkBox.setTag(CheckBox.class);
			// The box takes no clicks or focus, so taps reach the frame's listeners. Its state
			// only ever comes from the entry.
			cell.checkBox.setClickable(false);
			cell.checkBox.setFocusable(false);
			cell.frame.addView(cell.checkBox, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));

			cell.frame.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only frames tagged with an ItemPosition, which are cells holding an item,
					// reach the listener.
					if (listener != null && v.getTag() instanceof ItemPosition) {
						listener.onItemClick(v);
					}
				}
			});
			cell.frame.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (listener != null && v.getTag() instanceof ItemPosition) {
						listener.onItemLongClick(v);
					}
					// The long press is always consumed, so no click follows it, even when no
					// listener is set.
					return true;
				}
			});
			holder.cellRow.addView(cell.frame, new LinearLayout.LayoutParams(cellSize, cellSize));
			holder.cells.add(cell);
		}
		rowView.setTag(holder);
		return rowView;
	}

	/**
	 * Returns null for header rows and for any row or column out of range.
	 */
	private BaseEntry entryAt(int row, int column) {
		synchronized (lock) {
			if (row < 0 || row >= rows.size()) {
				return null;
			}
			List<BaseEntry> entries = rows.get(row).entries;
			if (entries == null || column < 0 || column >= entries.size()) {
				return null;
			}
			return entries.get(column);
		}
	}

	private void clearChecks() {
		synchronized (lock) {
			for (Group group : groups) {
				for (BaseEntry entry : group.entries) {
					entry.enabled = false;
				}
			}
		}
	}

	/**
	 * First item at or after the given row, or null past the end.
	 */
	private static BaseEntry firstEntryFrom(List<Row> rowList, int position) {
		// A negative position starts at row 0. Header rows and empty rows are skipped.
		for (int i = Math.max(0, position); i < rowList.size(); i++) {
			List<BaseEntry> entries = rowList.get(i).entries;
			if (entries != null && !entries.isEmpty()) {
				return entries.get(0);
			}
		}
		return null;
	}

	/**
	 * Every group starts with a header row, then rows of up to columns items. Example: 10 items
	 * with 4 columns give a header, then rows of 4, 4 and 2.
	 */
	private static List<Row> buildRows(List<Group> groupList, int columns) {
		List<Row> result = new ArrayList<Row>();
		for (Group group : groupList) {
			result.add(new Row(group.header, null));
			for (int i = 0; i < group.entries.size(); i += columns) {
				// Copying the slice keeps each row independent of the group's list.
				result.add(new Row(group.header,
						new ArrayList<BaseEntry>(group.entries.subList(i, Math.min(i + columns, group.entries.size())))));
			}
		}
		return result;
	}

	/**
	 * Section of a record for the sort mode; records of one section are adjacent in the query
	 * order.
	 */
	private HeaderInfo buildHeader(FileRecord record, int mode) {
		String detail;
		String section;
		switch (mode) {
			case 1: {
				// A missing folder name falls under the unknown-folder text, and the index label
				// is derived from the name shown.
				detail = record.getParentDirName();
				if (detail == null || detail.isEmpty()) {
					detail = context.getString(R.string.albumlist_unknown_folder);
				}
				section = UiUtility.getIndexLabel(context, detail);
				break;
			}
			case 2: {
				detail = record.getExtension();
				// Lowercasing in the English locale keeps the result independent of the device
				// language, so "JPG" and "jpg" share one section.
				detail = (detail == null || detail.isEmpty())
						? context.getString(R.string.albumlist_unknown)
						: detail.toLowerCase(Locale.ENGLISH);
				section = detail;
				break;
			}
			case 3: {
				// The device name is looked up by device id at load time. A device with no known
				// name falls under the unknown text.
				detail = RemoteDeviceCache.getInstance().getDeviceName(record.getDeviceId());
				if (detail == null || detail.isEmpty()) {
					detail = context.getString(R.string.albumlist_unknown);
				}
				section = UiUtility.getIndexLabel(context, detail);
				break;
			}
			case 0:
			default: {
				long time = record.getReleasedTime();
				// Long.MIN_VALUE or a missing value means the date is unknown.
				if (time == Long.MIN_VALUE || time <= 0) {
					detail = context.getString(R.string.albumlist_unknown);
					section = detail;
				} else {
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(time);
					// The section is the year, but groups split on detail, so each month becomes
					// its own group under one year label. Calendar months count from 0, hence the
					// + 1.
					section = String.valueOf(calendar.get(Calendar.YEAR));
					detail = String.format(Locale.ENGLISH, "%04d/%02d",
							calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);
				}
				break;
			}
		}
		return new HeaderInfo(section, detail);
	}

	/**
	 * Starts a new list load and drops the one running. The listener hears onItemSelected when it
	 * starts, onItemLongPress when the first page is in and onPageChanged at the end, each with the
	 * load's update id and on the UI thread.
	 */
	private void startLoad(final int updateId) {
		// After release, nothing happens and no listener callback is sent.
		if (released) {
			return;
		}
		// Set before anything is posted, so pages from the previous load are dropped from this
		// moment on.
		listUpdateId = updateId;
		loading = true;
		if (loadFuture != null) {
			loadFuture.cancel(true);
		}
		// Captured so the loader keeps the values from its start, even if reloadWithSort changes
		// sortMode meanwhile.
		final int mode = sortMode;
		final int columns = Math.max(1, UiUtility.getColumnCount(context));
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null && !released) {
					listener.onItemSelected(updateId);
				}
			}
		});
		loadFuture = loadExecutor.submit(new Runnable() {
			@Override
			public void run() {
				Logger.logWarning("NcbAlbumContentAdapter", "load start id = " + String.valueOf(updateId));
				// The id list is reset, grows page by page and is marked ready only after a full
				// pass. An interrupted load returns before markReady.
				ServiceIdList.getInstance().reset();
				final List<Group> newGroups = new ArrayList<Group>();
				ContentQuery query = new ContentQuery();
				query.addColumn(ContentQuery.COLUMN_NDTY_SYNC_ID);
				query.addColumn(ContentQuery.COLUMN_TP_DEVICE_ID);
				query.addColumn(ContentQuery.COLUMN_MIME_TYPE);
				query.addColumn(ContentQuery.COLUMN_EXTENSION);
				query.addColumn(ContentQuery.COLUMN_RELEASED_TIME);
				query.addColumn(ContentQuery.COLUMN_PARENT_DIR_NAME);
				query.addMediaTypeFilter(ContentQuery.MEDIA_TYPE_PHOTO_VIDEO);
				MediaRepository.getInstance().applyTypeFilter(query, mode);
				query.setLimit(FIRST_PAGE_SIZE);
				ArrayList<FileRecord> page = new ArrayList<FileRecord>();
				int offset = 0;
				boolean first = true;
				while (true) {
					// The interrupt is checked once per page, so a cancelled load may still finish
					// the page it is reading.
					if (Thread.currentThread().isInterrupted()) {
						return;
					}
					page.clear();
					query.setOffset(offset);
					MediaRepository.getInstance().fillList(page, query);
					ArrayList<Integer> ids = new ArrayList<Integer>();
					for (FileRecord record : page) {
						HeaderInfo header = buildHeader(record, mode);
						// The last group continues across pages, since newGroups lives for the
						// whole load.
						Group group = newGroups.isEmpty() ? null : newGroups.get(newGroups.size() - 1);
						if (group == null || !group.header.detail.equals(header.detail)) {
							group = new Group(header);
							newGroups.add(group);
						}
						String mime = record.getMimeType();
						// A record with no MIME type gets media type 0.
						group.entries.add(new BaseEntry(record.getRecordId(), record.getDeviceId(),
								mime != null ? MimeTypes.getMediaType(mime) : 0));
						ids.add(Integer.valueOf(record.getRecordId()));
					}
					ServiceIdList.getInstance().addIds(ids);
					offset += page.size();
					// An empty page ends the load. For example, 250 records come back as pages of
					// 100, 150 and 0, giving three publishes, and only the third is finished.
					final boolean finished = page.isEmpty();
					if (finished) {
						ServiceIdList.getInstance().markReady();
					}
					// Publishes a copy because this thread keeps appending to newGroups after the
					// UI has taken the snapshot.
					publish(updateId, copyGroups(newGroups), columns, finished, first);
					if (finished) {
						return;
					}
					if (first) {
						first = false;
						// Only the first page is small; every later page asks for up to PAGE_SIZE
						// records.
						query.setLimit(PAGE_SIZE);
					}
				}
			}
		});
	}

	/**
	 * Entry lists are copied but the entries are shared, so a check set during a load carries into
	 * that load's later snapshots.
	 */
	private static List<Group> copyGroups(List<Group> source) {
		List<Group> copy = new ArrayList<Group>(source.size());
		for (Group group : source) {
			Group g = new Group(group.header);
			g.entries.addAll(group.entries);
			copy.add(g);
		}
		return copy;
	}

	/**
	 * Hands a loaded state to the UI thread; a state from a load that is no longer current is
	 * dropped.
	 */
	private void publish(final int updateId, final List<Group> newGroups, final int columns,
			final boolean finished, final boolean firstPage) {
		// Rows are built on the loader thread, and the UI thread rebuilds them only when the
		// column count has changed since the load started.
		final List<Row> builtRows = buildRows(newGroups, columns);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (released || updateId != listUpdateId) {
					return;
				}
				int current = Math.max(1, UiUtility.getColumnCount(context));
				List<Row> newRows = (current == columns) ? builtRows : buildRows(newGroups, current);
				synchronized (lock) {
					groups = newGroups;
					rows = newRows;
					columnCount = current;
				}
				// Only the last page clears loading.
				if (finished) {
					loading = false;
				}
				if (listener != null) {
					// An empty load finishes on its first page and hears only onPageChanged, never
					// onItemLongPress.
					if (finished) {
						listener.onPageChanged(updateId);
					} else if (firstPage) {
						listener.onItemLongPress(updateId);
					}
				}
			}
		});
	}
}
