package com.ralverio.nasneaccess.folder;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralverio.nasneaccess.common.ContentEntry;
import com.ralverio.nasneaccess.common.EntryModels;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.common.image.ImageLoader;
import com.ralverio.nasneaccess.common.ui.BaseDialog;
import com.ralverio.nasneaccess.common.ui.DialogManager;
import com.ralverio.nasneaccess.common.ui.FileInfoDialog;
import com.ralverio.nasneaccess.common.ui.FolderInfoDialog;
import com.ralverio.nasneaccess.common.ui.NasDeviceDialog;
import com.ralverio.nasneaccess.common.ui.NcbFileInformationDialog;
import com.ralverio.nasneaccess.common.ui.SoundEffectManager;
import com.ralverio.nasneaccess.common.ui.UiUtility;

import java.util.List;

/**
 * Page for plain folder browsing; the adapter is built in onEnter, so every handler that uses it
 * expects onEnter to have run first.
 */
public class FolderBrowseMode extends FolderPage
{
    /**
     * Unused here: getModeId returns 0, and switchMode uses the literal ids 0 to 3.
     */
    private final int mode = 3;

    private FolderListAdapter adapter;


    public FolderBrowseMode(Context ctxt, Handler hdlr, FolderPage.PageViews vws)
    {
        super(ctxt, hdlr, vws);
    }


    @Override
    public int getModeId()
    { return 0; }


    @Override
    public void onPageSelected(int pos)
    {
        // set an adapter to client list on first call
        if (views.listView.getAdapter() == null)
        {
            // The adapter built in onEnter is attached only when the list has none, so returning
            // to this page keeps any adapter already in place.
            views.listView.setAdapter(adapter);
        }

        // reset the items of the adapter; the flag is cleared for position 1
        boolean isDynFolder = pos == 1;
        // The second argument is true for every position except 1, so only position 1 is loaded
        // with the flag off.
        adapter.setItems(views.folderView.getCurrentItemList(),
            (isDynFolder ? false : true));
    }


    /**
     * Respond to a press on a list item.
     */
    @Override
    public void onItemClick(final View l_v, final int l_iItemPos, final long l_lItemId)
    {
        // ignore the request when UI is not available
        if (!UiUtility.shouldRefresh())
        {
            return;
        }

        // ignore the request if a dialog is shown
        Dialog dlg = DialogManager.getInstance().getDialog(context);
        // A press while a dialog is open is dropped so a second action cannot start under it.
        if (dlg != null &&
            dlg.isShowing())
        {
            return;
        }

        // hide soft keyboard if it is shown
        InputMethodManager imm = (InputMethodManager)
            context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(l_v.getWindowToken(), 0);

        // Separators and items with no playable content are skipped; only the remaining positions
        // open a folder or item.
        if (adapter.isSeparator(l_iItemPos)                 // ignore if item is a separator
            || !adapter.hasPlayableContent(l_iItemPos))     // ignore if item is not playable
        {
            return;
        }

        views.folderView.openItemAt(l_iItemPos);
    }


    @Override
    public void onScroll(AbsListView l_view,
        int l_iFirstVisible, int l_iVisibleCount, int l_iTotalItem)
    {
        // The adapter is told the visible range so it can fetch details for those rows only.
        adapter.setCurrentPage(l_iFirstVisible, l_iVisibleCount);
    }


    @Override
    public void onCurrentItemChanged(final FolderItem l_item)
    {
        views.folderView.updateBackButton(l_item);
    }


    @Override
    public void onQueryChanged(final String l_sQuery)
    {
        // change the view to search mode when query is not empty
        if (!l_sQuery.isEmpty())
        {
            // The search page starts from the top, so the stored position is cleared before the
            // switch.
            views.folderView.setListPosition(0);
            // Mode 2 is the search page; the false argument is the same one onLockChanged passes.
            views.folderView.changeState(2, false);
        }
    }


    @Override
    public void onItemsLoaded(final List<EntryModels.NamedEntry> l_items)
    {
        // not used in this mode
    }


    @Override
    public void onEnter(final boolean l_bIsResume)
    {
        // cancel the load of all downloading photo items
        ImageLoader.getInstance().cancelAll();

        // hide loading indicator
        views.loadingIndicator.setVisibility(View.GONE);

        // enabled action bar and folder views
        views.actionBar.setEnabled(true);
        // Every child of the filter bar is re-enabled, undoing what the search page disables on
        // entry.
        for (int i=0; i<views.filterBar.getChildCount(); ++i)
        {
            views.filterBar.getChildAt(i).setEnabled(true);
        }

        // reset current folder
        views.folderView.updateBackButton(views.folderView.getCurrentItem());

        // The result count belongs to search mode and is hidden while browsing.
        views.countContainer.setVisibility(View.GONE);

        // set an adapter with the current items to client list
        adapter = new FolderListAdapter(context,
            views.folderView.getCurrentItemList(), true, null);
        // A new adapter is built on every entry, so rows left over from an earlier visit are not
        // reused.
        views.listView.setAdapter(adapter);

        // re-position the list when data changed
        adapter.setListener(new FolderListAdapter.DataChangedListener()
        {
            @Override
            public void onDataChanged()
            {
                // Once data arrives, the list goes back to the stored position and the empty icon
                // set by onConfirm is hidden.
                views.listView.setSelection(views.folderView.getListPosition());
                views.emptyIcon.setVisibility(View.GONE);
            }
        });

        // On resume the stored position is applied at once as well, without waiting for a data
        // change.
        if (l_bIsResume)
        {
            views.listView.setSelection(views.folderView.getListPosition());
        }
    }


    @Override
    public boolean onItemLongClick(final AdapterView<?> l_parent, final View l_v,
        final int l_iItemPos, final long l_lItemId)
    {
        // ignore the request when UI is not available
        if (!UiUtility.shouldRefresh())
        {
            return true;
        }

        // do nothing when clicking a separator or a disabled item
        if (adapter.isSeparator(l_iItemPos) || !adapter.hasPlayableContent(l_iItemPos))
        {
            return true;
        }

        // Sound 3 is played before each long-press dialog in both browse and search.
        SoundEffectManager.getInstance().play(3);

        FolderItem item = (FolderItem) ((ListView) l_parent).getItemAtPosition(l_iItemPos);

        Dialog dlg = null;
        // The item kind decides the dialog: 0 and 4 show device info, 1 to 3 and 5 show file or
        // folder info, and any other kind is only logged.
        switch (item.getKind())
        {
        case 0:
            // show device info dialog for the source device
            dlg = new NasDeviceDialog(context, item.getSource().getDeviceKey(), true);
            DialogManager.getInstance().tryShow(dlg, context);
            break;

        // Kind 4 opens the device dialog with no device id and the flag off.
        case 4:
            dlg = new NasDeviceDialog(context, null, false);
            DialogManager.getInstance().tryShow(dlg, context);
            break;

        case 1:
        case 2:
        case 3:
        case 5:
            // show file info dialog
            ContentEntry entry;
            // Content items are described by source and remote item, other items by their local
            // file.
            if (item.isContent())
            {
                entry = new ContentEntry(item.getSource(), item.getRemoteItem());
            }
            else
            {
                entry = new ContentEntry(item.getLocalFile());
            }

            if (item.isDirectory())
            {
                // The boolean is true when item.getSize() is 3 or more.
                dlg = new FileInfoDialog(context, entry,
                    (item.getSize() >= 3),
                    new FolderInfoDialog.DoneListener()
                    {
                        @Override
                        public void onDone()
                        {
                            // The done callback is posted to the handler so onConfirm runs on the
                            // handler thread even if the dialog calls back from elsewhere.
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    FolderBrowseMode.this.onConfirm(true);
                                }
                            });
                        }
                    });
                DialogManager.getInstance().tryShow(dlg, context);
            }
            else
            {
                dlg = new NcbFileInformationDialog(context, entry,
                    new FolderInfoDialog.DoneListener()
                    {
                        @Override
                        public void onDone()
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    FolderBrowseMode.this.onConfirm(true);
                                }
                            });
                        }
                    });
                DialogManager.getInstance().tryShow(dlg, context);
            }
            break;

        default:
            Logger.logFlag(false);
        }

        // A long press is always reported as consumed, even when nothing is shown.
        return true;
    }


    @Override
    public void onExit()
    {
        // Pending adapter work is cancelled and the adapter detached, so the next mode starts with
        // an empty list.
        adapter.cancelAllTasks();
        views.listView.setAdapter(null);
    }


    @Override
    public void onFilterChanged(final String l_sContentClass)
    {
        // refresh when no folder is open and the folder view is not empty
        if (views.folderView.getCurrentItem() == null &&
            !views.folderView.getCurrentItemList().isEmpty())
        {
            adapter.refreshViews();
            views.player.updateDeviceList(1);
        }
    }


    @Override
    public void onConfirm(final boolean l_bBackground)
    {
        // do nothing when view is unavailable
        if (context == null || views.filterBar == null)
        {
            Logger.logVoid();
            return;
        }

        FolderItem curItem = views.folderView.getCurrentItem();

        // A refresh is needed at top level, or when the current content folder's device is no
        // longer in the device cache.
        boolean needRefresh = (curItem == null ||
            (curItem.isContent() &&
             !RemoteDeviceCache.getInstance().hasDevice(curItem.getSource().getDeviceKey())));

        // back to the refreshed root list when no folder is open or its device is gone
        if (needRefresh)
        {
            views.folderView.exitToRoot();
        }
        else
        {
            // show indicator and remember the position before reloading folder items
            views.emptyIcon.setVisibility(View.VISIBLE);
            // The first visible row is saved so the data-changed listener from onEnter can scroll
            // back to it after the reload.
            views.folderView.setListPosition(views.listView.getFirstVisiblePosition());
            views.player.requestFileList(views.folderView.getCurrentItem());
        }
    }


    @Override
    public void onCountChanged(final int l_count)
    {
        // not used in this mode
    }


    @Override
    public boolean onBackRequested()
    {
        // consume the request when UI is not available
        if (!UiUtility.shouldRefresh())
        {
            return true;
        }

        // navigate up a level when current folder is not top level
        return views.folderView.goBack();
    }


    @Override
    public void onSearchSubmitted(final String l_sQuery)
    {
        // onConfirm here ignores its flag, so a submitted search just reloads the current folder.
        onConfirm(false);
    }


    @Override
    public void onLockChanged(final boolean l_bIsLock)
    {
        // Moving to locked mode saves the scroll position first so it can be restored later.
        Logger.logFlag(l_bIsLock);
        if (l_bIsLock)
        {
            // record the position for further process
            views.folderView.setListPosition(views.listView.getFirstVisiblePosition());

            // switch to locked mode
            views.folderView.changeState(1, false);
        }
    }


    @Override
    public void refreshContent()
    {
        adapter.loadVisibleDetails();
    }


    @Override
    public void onUnsupported()
    {
        // The list is cleared with the same flag value used in onEnter.
        adapter.setItems(null, true);
    }


    @Override
    public void onRestore()
    {
        onConfirm(true);
    }


    @Override
    public void onNavigateBack()
    {
        views.folderView.goBack();
    }


    @Override
    public void onDataChanged()
    {
        // not used in this mode
    }


    /**
     * Selection is allowed only while the folder view is not searching.
     */
    @Override
    public boolean allowsSelection()
    { return !views.folderView.isNavigable(); }

    // Selection is not supported in this mode.
    @Override
    public boolean hasSelection()
    { Logger.logVoid(); return false; }
    @Override
    public int getFolderKind()
    { Logger.logVoid(); return 2; }
    @Override
    public List<FolderItem> getSelectedFolders()
    { Logger.logVoid(); return null; }
    @Override
    public List<Integer> getSelectedIds()
    { Logger.logVoid(); return null; }
    @Override
    public void resetSelection()
    {}
}
