/*
 * Shows the photo album as a scrolling list with a side section index and a floating position
 * overlay. It switches between a browse mode and a multi-select mode that starts move, send, copy
 * and delete operations. Host events such as dismiss, cancel, finish and transfer stop are
 * forwarded to whichever AdapterListener mode is current. Every reload bumps listUpdateId, and
 * adapter callbacks carrying a different id are ignored, so only the latest load updates the
 * screen. After a load or re-sort, an IndexLayoutTask on a single background thread waits for the
 * index view's layout, measures it, and posts back to the main thread to fill the index.
 * onHostActivity must run before the other callbacks, because it looks up the views and creates
 * the adapter.
 */
package com.ralverio.nasneaccess.album;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.ActionDispatcher;
import com.ralverio.nasneaccess.common.CompatUtils;
import com.ralverio.nasneaccess.common.FileSystemUtil;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.StringPair;
import com.ralverio.nasneaccess.common.image.ImageLoader;
import com.ralverio.nasneaccess.common.ui.AdapterListener;
import com.ralverio.nasneaccess.common.ui.DialogManager;
import com.ralverio.nasneaccess.common.ui.FolderInfoDialog;
import com.ralverio.nasneaccess.common.ui.NcbFileInformationDialog;
import com.ralverio.nasneaccess.common.ui.NcbListView;
import com.ralverio.nasneaccess.common.ui.NcbPhotoPlayActivity;
import com.ralverio.nasneaccess.common.ui.SoundEffectManager;
import com.ralverio.nasneaccess.common.ui.UiUtility;
import com.ralverio.nasneaccess.content.FileRecord;
import com.ralverio.nasneaccess.content.MediaRepository;
import com.ralverio.nasneaccess.controls.AlbumSortView;
import com.ralverio.nasneaccess.controls.ImportMenuView;
import com.ralverio.nasneaccess.directindex.DirectIndexListener;
import com.ralverio.nasneaccess.directindex.NcbDirectIndexView;
import com.ralverio.nasneaccess.main.TransferLayout;
import com.ralverio.nasneaccess.preferences.SettingsStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class AlbumView extends TransferLayout
{
  private NcbAlbumCurrentPositionView currentPositionView;
  private ImageView loadingView;
  private TextView emptyText;
  private NcbDirectIndexView directIndexView;
  private NcbListView listView;
  /**
   * The active mode. Row clicks, long clicks and several host actions are routed through it, and
   * switchMode ends the old mode before starting the new one.
   */
  private AdapterListener currentMode;
  private AlbumContentAdapter adapter;
  /**
   * The last index layout task submitted. scheduleIndexUpdate cancels it with interruption before
   * submitting another.
   */
  private Future<?> pendingIndexTask;
  /**
   * Touch state reported by the direct index. A value of 0 pauses image loading and defers index
   * rebuilds into pendingIndexUpdate.
   */
  private int indexMode;
  /**
   * The last AbsListView scroll state. Any value other than 0 (idle) pauses adapter loading.
   */
  private int scrollState;
  /**
   * Generation counter for loads. It is incremented before each adapter.reload or reloadWithSort,
   * and adapter callbacks whose id differs are dropped. For example, two quick sort changes give
   * ids 1 and 2, and a late callback for 1 no longer matches 2.
   */
  private int listUpdateId;
  /**
   * Set when the adapter calls onItemSelected. The next matching completion consumes it to notify
   * the list, jump to the top and hide the spinner.
   */
  private boolean needsReload;
  /**
   * The largest measured index height that is still below the window height. reloadKeepingPosition
   * resets it to 0 so a new layout is measured afresh.
   */
  private int maxIndexHeight;
  /**
   * True when an index rebuild arrived while indexMode was 0. It is replayed when the index touch
   * state becomes nonzero.
   */
  private boolean pendingIndexUpdate;
  /**
   * Blocks another photo viewer launch until onFlagsChanged clears the flag.
   */
  private boolean photoOpening;
  /**
   * True during a position-preserving re-sort. While it is set, the index task leaves the index
   * disabled.
   */
  private boolean refreshing;
  /**
   * layoutOrientation is set by onConfigChanged and configOrientation by onConfigurationChanged.
   * refreshOnRotate re-sorts only when both hold the same value.
   */
  private int layoutOrientation;
  private int configOrientation;
  /**
   * A single thread runs index layout tasks one at a time in submit order. It is shut down in
   * releaseSession, after which scheduleIndexUpdate submits nothing.
   */
  private ExecutorService executor;

  public AlbumView(Context context)
  {
    super(context);
    executor = Executors.newSingleThreadExecutor();
    pendingIndexTask = null;
    indexMode = 1;
    scrollState = 0;
    listUpdateId = 0;
    needsReload = false;
    maxIndexHeight = 0;
    pendingIndexUpdate = false;
    photoOpening = false;
    refreshing = false;
    layoutOrientation = 1;
    configOrientation = 1;

    // The layout is inflated here, but its child views are looked up only in onHostActivity.
    inflate(context, R.layout.album_view, this);
    setBackgroundColor(CompatUtils.getColor(context, R.color.window_background));
  }

  /**
   * The first call has no previous mode to end. Later calls end the outgoing mode first, so each
   * mode's onLoadStart installs its own menu.
   */
  private void switchMode(AdapterListener mode)
  {
    if (currentMode != null)
    {
      currentMode.onLoadEnd();
    }
    currentMode = mode;
    currentMode.onLoadStart();
  }

  /**
   * Viewing mode. The sort menu is shown, a click opens a photo and a long click opens file
   * information.
   */
  private class BrowseMode implements AdapterListener
  {
    private AlbumSortView browseMenu = null;

    @Override
    public void onLoadStart()
    {
      Logger.logFlag(listener != null);
      listener.onProgressChanged(1);
      // A fresh sort menu is built each time browse mode starts. Its four choices map to sort
      // actions 0 to 3, each followed by updateSelection on the menu.
      browseMenu = new AlbumSortView(context);
      listener.onItemSelected(browseMenu);
      browseMenu.setListener(new AlbumSortView.SortListener()
      {
        @Override
        public void onFirstSelected()
        {
          handleAction(0);
          browseMenu.updateSelection();
        }

        @Override
        public void onSecondSelected()
        {
          handleAction(1);
          browseMenu.updateSelection();
        }

        @Override
        public void onThirdSelected()
        {
          handleAction(2);
          browseMenu.updateSelection();
        }

        @Override
        public void onFourthSelected()
        {
          handleAction(3);
          browseMenu.updateSelection();
        }
      });
      adapter.enterBrowseMode();
      adapter.notifyDataSetChanged();
      ImageLoader.getInstance().cancelAll();
    }

    @Override
    public void onLoadEnd()
    {
    }

    @Override
    public void onRowClick(View view, int i, long l)
    {
      // The row view's tag carries the row and column of the tapped cell. Cells failing
      // isItemFavorite are ignored.
      ItemPosition pos = (ItemPosition)view.getTag();
      if (!adapter.isItemFavorite(pos.row, pos.column))
      {
        return;
      }
      // photoOpening ignores repeat taps while a viewer launch is pending, and
      // UiUtility.shouldRefresh must also allow the action.
      if ((photoOpening) || (!UiUtility.shouldRefresh()))
      {
        return;
      }
      SoundEffectManager.getInstance().play(2);
      final long contentId = adapter.getItemIdAt(pos.row, pos.column);
      // For sort key 3, the repository lookup and openRemoteDevice run on a new worker thread, and
      // any error message is posted back through handler to the main thread. Other items open in
      // NcbPhotoPlayActivity.
      if (adapter.getItemSortKey(pos.row, pos.column) == 3)
      {
        Thread worker = new Thread(new Runnable()
        {
          @Override
          public void run()
          {
            // contentId is narrowed to int for the lookup. A null record shows the photo-not-found
            // message and stops.
            FileRecord record = MediaRepository.getInstance().findById((int)contentId);
            if (record == null)
            {
              handler.post(new Runnable()
              {
                @Override
                public void run() {
                  showError(R.string.msg_photo_not_found);
                }
              });
              return;
            }

            final int result = ActionDispatcher.getInstance().openRemoteDevice(context, record);
            if (result != 0)
            {
              handler.post(new Runnable()
              {
                @Override
                public void run()
                {
                  // Result codes map as follows: 1 is media not found, 3 or 4 is unsupported, and
                  // 2 or 5 is open failed. Any other nonzero code shows nothing.
                  if (result == 1)
                    showError(R.string.msg_media_not_found);
                  else if ((result == 4) || (result == 3))
                    showError(R.string.msg_media_unsupported);
                  else if ((result == 5) || (result == 2))
                    showError(R.string.msg_media_open_failed);
                }
              });
            }
          }
        });
        worker.start();
      } else {
        // Set before launching, so further taps are ignored until onFlagsChanged resets it.
        // Request code 7 tags the viewer's result.
        photoOpening = true;
        Intent intent = new Intent(context, NcbPhotoPlayActivity.class);
        intent.putExtra("content_id", contentId);
        ((Activity)context).startActivityForResult(intent, 7);
        ((Activity)context).overridePendingTransition(R.anim.photo_viewer_open, 0);
      }
    }

    @Override
    public void onRowLongClick(View view, int i, long l)
    {
      ItemPosition pos = (ItemPosition)view.getTag();
      if (!adapter.isItemFavorite(pos.row, pos.column))
      {
        return;
      }
      if (!UiUtility.shouldRefresh())
      {
        return;
      }
      SoundEffectManager.getInstance().play(3);
      final long fileId = adapter.getItemIdAt(pos.row, pos.column);
      // When the information dialog reports done, the list reload is posted to the main thread
      // through handler.
      NcbFileInformationDialog dialog = new NcbFileInformationDialog(context, fileId, new FolderInfoDialog.DoneListener()
      {
        @Override
        public void onDone()
        {
          handler.post(new Runnable()
          {
            @Override
            public void run()
            {
              reloadList();
            }
          });
        }
      });
      DialogManager.getInstance().tryShow(dialog, context);
    }

    @Override
    public void onRefresh()
    {
      if (UiUtility.shouldRefresh())
      {
        listener.onLoadingChanged(true);
      }
    }

    @Override
    public boolean canLoadMore()
    {
      // Browse mode always reports false, which is what isBusy returns while browsing.
      return false;
    }

    @Override
    public void onScrollEnd()
    {
      if (UiUtility.shouldRefresh())
      {
        listener.onLoadingChanged(true);
      }
    }

    @Override
    public void onDataChanged()
    {
      reloadList();
    }
  }

  /**
   * Stores the chosen sort in the AlbumSort setting, then reloads the list. Choosing the sort
   * already stored returns early, with no sound and no reload.
   */
  private void handleAction(int action)
  {
    if (SettingsStore.getInstance().getInt("AlbumSort", 0) != action)
    {
      SettingsStore.getInstance().putInt("AlbumSort", action);
      SoundEffectManager.getInstance().play(10);
    }
    else
    {
      return;
    }

    // The index is locked and disabled and the list hidden behind the spinner until the adapter
    // reports the new load. The bumped listUpdateId makes callbacks from the previous load stale.
    refreshing = false;
    directIndexView.lockTouch();
    directIndexView.setEnabled(false);
    loadingView.setVisibility(View.VISIBLE);
    listView.setVisibility(View.INVISIBLE);
    currentPositionView.animateVisibility(false);
    listUpdateId += 1;
    adapter.reloadWithSort(listUpdateId);
    listView.setSelection(0);
  }

  /**
   * Multi-select mode. Taps toggle checked items, and the import menu acts on the checked ids.
   */
  private class SelectionMode
    implements AdapterListener
  {
    private ImportMenuView selectionMenu = null;

    public SelectionMode()
    {
    }

    @Override
    public void onLoadStart()
    {
      Logger.logFlag(listener != null);
      listener.onProgressChanged(2);
      selectionMenu = new ImportMenuView(context);
      listener.onItemSelected(selectionMenu);
      // The first and second choices save the checked ids through UiUtility.saveListState and open
      // a folder picker titled for moving or sending. The third copies and the fourth deletes
      // directly. Each choice needs shouldRefresh to allow it and at least one checked item.
      selectionMenu.setListener(new ImportMenuView.ImportListener()
      {
        @Override
        public void onFirstSelected()
        {
          if (!UiUtility.shouldRefresh())
          {
            return;
          }
          if (adapter.hasCheckedItems())
          {
            List<Integer> ids = adapter.getCheckedIds();
            // If saveListState returns false, no folder picker opens and a save-failed message is
            // shown.
            if (UiUtility.saveListState(context, 1, ids, 1))
            {
              ActionDispatcher.getInstance().openFolderSelect(context, R.string.title_move_to_device, R.string.detail_select_move_destination, 0, null, null);
            }
            else
            {
              showMessage(1, R.string.msg_selection_save_failed);
            }
          }
          else
          {
            showError(R.string.msg_select_items_first);
          }
        }

        @Override
        public void onSecondSelected()
        {
          if (!UiUtility.shouldRefresh())
          {
            return;
          }
          if (adapter.hasCheckedItems())
          {
            List<Integer> ids = adapter.getCheckedIds();
            if (UiUtility.saveListState(context, 2, ids, 1))
            {
              ActionDispatcher.getInstance().openFolderSelect(context, R.string.title_send_to_device, R.string.detail_select_send_destination, 0, null, null);
            }
            else
            {
              showMessage(1, R.string.msg_selection_save_failed);
            }
          }
          else
          {
            showError(R.string.msg_select_items_first);
          }
        }

        @Override
        public void onThirdSelected()
        {
          if (!UiUtility.shouldRefresh())
          {
            return;
          }
          if (adapter.hasCheckedItems())
          {
            List<Integer> ids = adapter.getCheckedIds();
            startCopy(ids);
          }
          else
          {
            showError(R.string.msg_select_items_first);
          }
        }

        @Override
        public void onFourthSelected()
        {
          if (!UiUtility.shouldRefresh())
          {
            return;
          }
          if (adapter.hasCheckedItems())
          {
            List<Integer> ids = adapter.getCheckedIds();
            startDeleteIds(ids);
          }
          else
          {
            showError(R.string.msg_select_items_first);
          }
        }
      });
      adapter.enterSelectionMode();
      adapter.notifyDataSetChanged();
      ImageLoader.getInstance().cancelAll();
    }

    @Override
    public void onLoadEnd()
    {
      // The menu reference is dropped on exit, and a new one is built the next time the mode
      // starts.
      selectionMenu = null;
    }

    @Override
    public void onRowClick(View view, int i, long l)
    {
      SoundEffectManager.getInstance().play(7);
      // toggleSelection returning false means the item could not be toggled, and a message is
      // shown instead.
      boolean selected = adapter.toggleSelection(view);
      if (!selected)
      {
        showError(R.string.msg_cannot_select_item);
      }
    }

    @Override
    public void onRowLongClick(View view, int i, long l)
    {
    }

    @Override
    public void onRefresh()
    {
      if (UiUtility.shouldRefresh())
      {
        SoundEffectManager.getInstance().play(1);
        switchMode(new BrowseMode());
      }
    }

    /**
     * Asked through isBusy. When shouldRefresh allows, it plays a sound and switches back to
     * browse mode, and in every case it reports true.
     */
    @Override
    public boolean canLoadMore()
    {
      if (UiUtility.shouldRefresh())
      {
        SoundEffectManager.getInstance().play(1);
        switchMode(new BrowseMode());
      }
      return true;
    }

    @Override
    public void onScrollEnd()
    {
    }

    @Override
    public void onDataChanged()
    {
      // Selection mode is left before the reload, so the reloaded list comes back in browse mode.
      switchMode(new BrowseMode());
      reloadList();
    }
  }

  /**
   * Both orientation callbacks call this. The re-sort runs only once the two recorded orientations
   * agree, for example after both onConfigChanged and onConfigurationChanged have reported
   * landscape.
   */
  private void refreshOnRotate()
  {
    if (layoutOrientation == configOrientation)
    {
      reloadKeepingPosition();
    }
  }

  /**
   * Re-sorts around the current first visible position. When the adapter returns the matching
   * position, the list is shown again, scrolled there, and the index rebuilt. Unlike reloadList,
   * it neither shows the spinner nor bumps listUpdateId.
   */
  private void reloadKeepingPosition()
  {
    int position = listView.getFirstVisiblePosition();

    refreshing = true;
    directIndexView.lockTouch();
    directIndexView.setEnabled(false);
    // Reset so the index height from the previous layout does not carry over.
    maxIndexHeight = 0;
    listView.setVisibility(View.INVISIBLE);
    adapter.sortItems(position, new AlbumContentAdapter.PositionCallback()
    {
      @Override
      public void onPositionReady(int position)
      {
        refreshing = false;
        listView.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
        listView.setSelection(position);
        scheduleIndexUpdate();
      }
    });
  }

  /**
   * Full reload from the top: shows the spinner, hides the list and position overlay, disables the
   * index, and hands a new listUpdateId to the adapter. The matching adapter callback later
   * reveals the result through refreshState.
   */
  private void reloadList()
  {
    refreshing = false;
    loadingView.setVisibility(View.VISIBLE);
    listView.setVisibility(View.INVISIBLE);
    directIndexView.lockTouch();
    directIndexView.setEnabled(false);
    currentPositionView.animateVisibility(false);
    listUpdateId += 1;
    adapter.reload(listUpdateId);
    listView.setSelection(0);
  }

  private void updateLoadingState()
  {
    // Image loading pauses while the index touch state is 0 or the list is not idle, and resumes
    // otherwise.
    if ((indexMode == 0) || (scrollState != 0))
    {
      adapter.pauseLoading();
    }
    else
    {
      adapter.resumeLoading();
    }
  }

  /**
   * Cancels any pending index task with interruption before submitting a new one. After the
   * executor has been shut down, nothing new is submitted.
   */
  private void scheduleIndexUpdate()
  {
    if (pendingIndexTask != null)
    {
      pendingIndexTask.cancel(true);
    }
    if (!executor.isShutdown())
    {
      pendingIndexTask = executor.submit(new IndexLayoutTask());
    }
  }

  @Override
  public void releaseSession()
  {
    super.releaseSession();
    // The pending task is cancelled and the executor shut down first. Then the adapter is detached
    // and released, and the child views are removed.
    if (pendingIndexTask != null)
    {
      pendingIndexTask.cancel(true);
    }
    executor.shutdown();
    if (listView != null)
    {
      listView.setAdapter(null);
    }
    if (adapter != null)
    {
      adapter.release();
    }
    removeAllViews();
  }

  @Override
  public void onHostActivity(Activity host)
  {
    super.onHostActivity(host);
    checkConnection();
    loadingView = ((ImageView)findViewById(R.id.loadingView));
    // The posted runnable stops and then restarts the frame animation, so it plays from the
    // beginning once the post runs.
    loadingView.post(new Runnable()
    {
      @Override
      public void run() 
      {
        ((AnimationDrawable)loadingView.getDrawable()).stop();
        ((AnimationDrawable)loadingView.getDrawable()).start();
      }
    });
    emptyText = ((TextView)findViewById(R.id.album_textView));
    directIndexView = ((NcbDirectIndexView)findViewById(R.id.album_directIndex));
    // The adapter receives the current listUpdateId, so its first load carries the generation the
    // callbacks compare against.
    adapter = new AlbumContentAdapter(context, listUpdateId);
    adapter.setListener(new AlbumItemListener()
    {
      // Runs only for the current load. It consumes needsReload, shows either the list or the
      // empty message, and always schedules an index rebuild.
      private void refreshState()
      {
        if (needsReload)
        {
          needsReload = false;
          adapter.notifyDataSetChanged();
          listView.setSelection(0);
          loadingView.setVisibility(View.GONE);
        }
        if (adapter.getCount() == 0)
        {
          emptyText.setVisibility(View.VISIBLE);
          // When SettingsDatabase is 1 and external storage is neither mounted nor mounted
          // read-only, the empty text shows the storage-missing message, left-aligned. Otherwise
          // it shows the centred no-photos message.
          if (SettingsStore.getInstance().getInt("SettingsDatabase", 0) == 1)
          {
            String path = Environment.getExternalStorageState();
            if ((path.equalsIgnoreCase("mounted")) || (path.equalsIgnoreCase("mounted_ro")))
            {
              emptyText.setGravity(Gravity.CENTER);
              emptyText.setText(R.string.msg_no_photos);
            }
            else
            {
              emptyText.setGravity(Gravity.LEFT);
              emptyText.setText(R.string.msg_external_storage_missing);
            }
          }
          else
          {
            emptyText.setGravity(Gravity.CENTER);
            emptyText.setText(R.string.msg_no_photos);
          }
          listView.setVisibility(View.GONE);
        }
        else
        {
          emptyText.setVisibility(View.GONE);
          listView.setVisibility(View.VISIBLE);
        }
        scheduleIndexUpdate();
      }

      @Override
      public void onItemSelected(int listUpdateId)
      {
        // The id is only logged here, not compared. needsReload makes the next matching completion
        // notify the list and hide the spinner.
        Logger.logWarning("NcbAlbumView", "onStart listUpdateId = " + String.valueOf(listUpdateId) + ", m_listUpdateId = " + String.valueOf(AlbumView.this.listUpdateId));
        needsReload = true;
      }

      @Override
      public void onItemClick(View view)
      {
        if (listener != null)
        {
          listener.onPlaybackStopped();
        }
        // Position arguments are passed as zero, because the modes read the row and column from
        // the view tag.
        currentMode.onRowClick(view, 0, 0L);
      }

      @Override
      public void onItemLongClick(View view)
      {
        if (listener != null)
        {
          listener.onPlaybackStopped();
        }
        currentMode.onRowLongClick(view, 0, 0L);
      }

      @Override
      public void onPageChanged(int listUpdateId)
      {
        Logger.logWarning("NcbAlbumView", "onFinished listUpdateId = " + String.valueOf(listUpdateId) + ", m_listUpdateId = " + String.valueOf(AlbumView.this.listUpdateId));
        // A callback with an older listUpdateId belongs to a superseded load and is dropped.
        if (listUpdateId == AlbumView.this.listUpdateId)
        {
          refreshState();
        }
      }

      @Override
      public void onItemLongPress(int listUpdateId)
      {
        Logger.logWarning("NcbAlbumView", "onRefresh listUpdateId = " + String.valueOf(listUpdateId) + ", m_listUpdateId = " + String.valueOf(AlbumView.this.listUpdateId));
        if (listUpdateId == AlbumView.this.listUpdateId)
        {
          refreshState();
        }
      }

      @Override
      public void onScrollStateChanged(int listUpdateId)
      {
        Logger.logWarning("NcbAlbumView", "onRotate listUpdateId = " + String.valueOf(listUpdateId) + ", m_listUpdateId = " + String.valueOf(AlbumView.this.listUpdateId));
        // The same id check keeps a re-sort request from an older load from running.
        if (listUpdateId == AlbumView.this.listUpdateId)
        {
          reloadKeepingPosition();
        }
      }
    });
    currentPositionView = ((NcbAlbumCurrentPositionView)findViewById(R.id.album_currentPositionView));
    listView = ((NcbListView)findViewById(R.id.albumListView));
    listView.setAdapter(adapter);
    listView.setMaxOverScroll(context.getResources().getDimensionPixelSize(R.dimen.list_max_over_scroll));
    listView.setOnScrollListener(new AbsListView.OnScrollListener()
    {
      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
      {
        // When the last row is visible, the list is notified if the adapter is still loading or
        // its raw count differs from the list's total, so newly arrived items appear.
        if (firstVisibleItem + visibleItemCount == totalItemCount)
        {
          if (adapter.isLoading())
          {
            adapter.notifyDataSetChanged();
          }
          else if (adapter.getRawItemCount() != totalItemCount)
          {
            adapter.notifyDataSetChanged();
          }
        }
        // The header of the first visible row labels the position overlay immediately. Moving the
        // index handle is posted, so it runs after this scroll callback returns.
        final AlbumContentAdapter.HeaderInfo headerInfo = adapter.getHeaderAt(firstVisibleItem);
        if (headerInfo != null)
        {
          currentPositionView.setPositionLabels(headerInfo.section, headerInfo.detail);
        }
        adapter.updateVisibleRange(firstVisibleItem, visibleItemCount);
        handler.post(new Runnable()
        {
          @Override
          public void run()
          {
            if (headerInfo != null)
            {
              directIndexView.moveHandleTo(headerInfo.section);
            }
          }
        });
      }

      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState)
      {
        AlbumView.this.scrollState = scrollState;
        updateLoadingState();
        // States 1 (touch scroll) and 2 (fling) show the position overlay. On idle (0), any
        // over-scroll is reset.
        if ((scrollState == 1) || (scrollState == 2))
        {
          currentPositionView.show();
        } else if (scrollState == 0)
        {
          if (listView.isOverScrolled())
          {
            listView.resetOverScroll();
          }
        }
      }
    });
    directIndexView.setListener(new DirectIndexListener()
    {
      @Override
      public void onHeightChanged()
      {
        if (directIndexView.isReady())
        {
          scheduleIndexUpdate();
        }
      }

      @Override
      public void onItemSelected(int selectedState)
      {
        // Jumps the list to the start of the chosen section, skipping setSelection when the list
        // is already there.
        int currentPosition = listView.getFirstVisiblePosition();
        int targetPosition = adapter.getSectionStart(selectedState);
        if (currentPosition != targetPosition)
        {
          listView.setSelection(targetPosition);
        }
      }

      @Override
      public void onTouchStateChanged(int selectedState)
      {
        // In touch state 0 the list is only redrawn. Any other state replays an index rebuild
        // deferred during state 0, and loading is then paused or resumed to match.
        indexMode = selectedState;
        if (selectedState == 0)
        {
          adapter.notifyDataSetChanged();
        }
        else if (pendingIndexUpdate)
        {
          scheduleIndexUpdate();
        }
        updateLoadingState();
      }
    });
    // Browse mode starts last, after the adapter and listeners exist, because its onLoadStart uses
    // the adapter and the listener.
    switchMode(new BrowseMode());
  }

  @Override
  public void onConfigChanged(Configuration newConfig)
  {
    Logger.logWarning("NcbAlbumView", "onChangedConfiguration");
    layoutOrientation = newConfig.orientation;
    refreshOnRotate();
  }

  @Override
  public void onSourceSelected(StringPair path)
  {
    // Reads back the saved list type, id list and operation type from the app's files directory.
    // If any of them is missing, a lost-state message is shown and nothing runs.
    String appFiles = context.getFilesDir() + File.separator;
    Integer state_ListType = (Integer) FileSystemUtil.readObjectFromFile(appFiles + "ListType.dat");
    Object state_FileIds = FileSystemUtil.readObjectFromFile(appFiles + "FileList.dat");
    Integer state_OperationType = (Integer) FileSystemUtil.readObjectFromFile(appFiles + "OperationType.dat");

    if ((state_ListType == null) || (state_FileIds == null)
        || (state_OperationType == null))
    {
      showMessageWithAction(1, R.string.msg_operation_state_lost, 1);
      return;
    }
    int active_ListType = state_ListType.intValue();
    // List type 2 holds StringPair records and handles only operation 2 (move). List type 1 holds
    // integer ids and handles 1 (send) and 2 (move). Other combinations only reach
    // Logger.logFlag(false).
    if (active_ListType == 2)
    {
      List<StringPair> records = UiUtility.cast(state_FileIds);
      Logger.logFlag(!records.isEmpty());

      int active_OperationType = state_OperationType.intValue();
      switch (active_OperationType)
      {
      case 2:
        startMoveFiles(records, path);
        break;
      default:
        Logger.logFlag(false);
      }
    }
    else if (active_ListType == 1)
    {
      List<Integer> asset_ids = UiUtility.cast(state_FileIds);
      Logger.logFlag(!asset_ids.isEmpty());
      switch (state_OperationType)
      {
      case 1:
        startSendIds(asset_ids, path);
        break;
      case 2:
        startMoveIds(asset_ids, path);
        break;
      default:
        Logger.logFlag(false);
      }
    }
    else
    {
      Logger.logFlag(false);
    }
  }

  @Override
  public void onPathChanged(String taskHandle)
  {
    directIndexView.lockTouch();
    adapter.notifyDataSetChanged();
  }

  @Override
  public void onFlagsChanged(boolean refreshFolder, boolean triggerRefresh, boolean focusSelection)
  {
    // Either flag triggers a connection check and a reload from the top. photoOpening is cleared
    // in every case, so photos can be opened again.
    if ((triggerRefresh) || (refreshFolder))
    {
      checkConnection();
      reloadList();
    }
    photoOpening = false;
  }

  @Override
  public void onResume()
  {
    directIndexView.lockTouch();
  }

  @Override
  public void onMessage(String message)
  {
    directIndexView.lockTouch();
    reloadList();
  }

  @Override
  public boolean isBusy()
  {
    // Browse mode reports false. Selection mode tries to return to browse and reports true.
    return currentMode.canLoadMore();
  }

  @Override
  public void onDismiss()
  {
    directIndexView.lockTouch();
    // In browse mode this raises the loading indicator when allowed. In selection mode it returns
    // to browse.
    currentMode.onRefresh();
  }

  @Override
  public void onCancel()
  {
    // Browse mode raises the loading indicator when allowed, while selection mode does nothing.
    currentMode.onScrollEnd();
  }

  @Override
  public void onFinish()
  {
    switchMode(new SelectionMode());
  }

  @Override
  public void stopTransfer()
  {
    super.stopTransfer();
    // Browse mode reloads the list. Selection mode returns to browse first and then reloads.
    currentMode.onDataChanged();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    Logger.logWarning("NcbAlbumView", "onConfigurationChanged");
    configOrientation = newConfig.orientation;
    refreshOnRotate();
  }

  /**
   * Runs on the executor thread: it measures the index space and reads the sort setting, then
   * applies the labels on the main thread.
   */
  private class IndexLayoutTask
    implements Runnable
  {
    public IndexLayoutTask()
    {
    }

    @Override
    public void run()
    {
      // Wait until the visible index view has been laid out
      while ((directIndexView.getWidth() == 0) 
             && (directIndexView.getVisibility() == 0) )
      {
        try
        {
          Thread.sleep(100L);
        }
        catch (InterruptedException ex)
        {
          Logger.logException(ex);
        }
        if (Thread.interrupted())
        {
          return;
        }
      }
      // The usable height excludes the inset. Only a larger value below the window height raises
      // maxIndexHeight, so heights of 900 then 700 keep 900.
      int height = directIndexView.getHeight() - 
                  getResources().getDimensionPixelSize(R.dimen.directindex_inset);
      if ((maxIndexHeight < (height)) && ((height) < UiUtility.getWindowHeight()))
      {
        maxIndexHeight = (height);
      }
      final int sortMode = SettingsStore.getInstance().getInt("AlbumSort", 0);
      int itemHeight = getResources().getDimensionPixelSize(R.dimen.index_item_height);
      // Sort 0 passes -2 as the item height, sort 2 uses the year-specific height, and the other
      // sorts keep the default index item height.
      switch (sortMode)
      {
      default:
        break;
      case 0:
        itemHeight = -2;
        break;
      case 2:
        itemHeight = getResources().getDimensionPixelSize(R.dimen.album_index_item_height_year);
        break;
      }
      final int indexItemHeight = itemHeight;
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          // Nothing is applied while running is set.
          if (running)
          {
            return;
          }
          // In touch state 0 the rebuild is recorded in pendingIndexUpdate instead of being
          // applied.
          if (indexMode == 0)
          {
            pendingIndexUpdate = true;
          }
          else
          {
            ArrayList<String> labels = adapter.getSectionLabels();
            if (labels.isEmpty())
            {
              directIndexView.setVisibility(View.GONE);
            }
            else
            {
              // During a position-preserving re-sort the index stays disabled. That re-sort's
              // callback clears refreshing and schedules another update, which enables it.
              if (!refreshing)
              {
                directIndexView.setEnabled(true);
              }
              directIndexView.setVisibility(View.VISIBLE);
            }
            // Labels are taken from index 1 under sort 0 and from index 0 under any other sort.
            int start = 1;
            if (sortMode != 0)
            {
              start = 0;
            }
            directIndexView.setItems(labels, start, maxIndexHeight, indexItemHeight);
            pendingIndexUpdate = false;
          }
        }
      });
    }
  }
}
