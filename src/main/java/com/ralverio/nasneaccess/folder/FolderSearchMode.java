/*
 * Runs the folder list while a search query is active. On entry it puts in a fresh
 * FolderListAdapter2, turns off the action bar, filter bar and back button, and asks views.player
 * to search. Results come back through onItemsLoaded and onCountChanged. An empty query or Back
 * moves the folder view to state 0, and locking moves it to state 3. A tap shows a loading dialog
 * and starts a worker thread that looks up the tapped row's record in MediaRepository. Depending
 * on the record's media type it then opens the photo activity, sets up MusicListPlayer, or passes
 * the record to ActionDispatcher, posting UI work back to handler. A long press opens an
 * information dialog, and when that dialog finishes the search runs again.
 */
package com.ralverio.nasneaccess.folder;

import android.app.Dialog;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.ActionDispatcher;
import com.ralverio.nasneaccess.common.EntryModels;
import com.ralverio.nasneaccess.common.FileSystemUtil;
import com.ralverio.nasneaccess.common.LocalMusicListPlayer;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.MimeTypes;
import com.ralverio.nasneaccess.common.MusicListPlayer;
import com.ralverio.nasneaccess.common.ServiceIdList;
import com.ralverio.nasneaccess.common.image.ImageLoader;
import com.ralverio.nasneaccess.common.ui.BaseDialog;
import com.ralverio.nasneaccess.common.ui.DialogFactory;
import com.ralverio.nasneaccess.common.ui.DialogManager;
import com.ralverio.nasneaccess.common.ui.FolderInfoDialog;
import com.ralverio.nasneaccess.common.ui.NcbFileInformationDialog;
import com.ralverio.nasneaccess.common.ui.NcbPhotoPlayActivity;
import com.ralverio.nasneaccess.common.ui.SoundEffectManager;
import com.ralverio.nasneaccess.common.ui.UiUtility;
import com.ralverio.nasneaccess.content.ContentQuery;
import com.ralverio.nasneaccess.content.FileRecord;
import com.ralverio.nasneaccess.content.MediaRepository;

import java.util.ArrayList;
import java.util.List;

public class FolderSearchMode extends FolderPage
{
    /**
     * Replaced with a new instance on every onEnter and detached from the list in onExit. Every
     * other handler uses it directly, so onEnter must have run first.
     */
    private FolderListAdapter2 adapter;

    public FolderSearchMode(Context ctxt, Handler hdlr, FolderPage.PageViews vws)
    {
        super(ctxt, hdlr, vws);
    }


    @Override
    public int getModeId()
    { return 2; }


    @Override
    public void onPageSelected(int pos) {}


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
        // Checking the shared dialog keeps a second tap from starting another load while the
        // loading dialog or an info dialog is showing.
        if (dlg != null &&
            dlg.isShowing())
        {
            return;
        }

        // return when item is unavailable
        if (!adapter.isItemAvailable(l_iItemPos))
        {
            // This check runs before the keyboard is hidden, so a tap on an unavailable row
            // changes nothing on screen.
            return;
        }

        // hide soft keyboard if it is shown
        InputMethodManager imm = (InputMethodManager)
            context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(l_v.getWindowToken(), 0);

        // An id of -1 gets the connection-failed message at once. No loading dialog is shown and
        // no thread is started.
        if (l_lItemId == -1)
        {
            // item has no valid id
            views.folderView.showErrorDialog(R.string.easy_search_connection_failed);
        }
        else
        {
            // notify the listener that a task has started
            if (views.listener != null)
            {
                // The matching onLoadFinished is posted later by the missing-record, music and
                // dispatcher paths of the worker.
                views.listener.onActionStarted();
            }

            // The device key and remote path of the open folder are copied into finals before the
            // thread starts, so the worker uses the folder that was open when the row was tapped.
            // Both stay null when no folder is open, and the remote path is also null when the
            // item has no remote item.
            String deviceId_ = null;
            String curPath_ = null;
            FolderItem curItem = views.folderView.getCurrentItem();
            if (curItem != null)
            {
                deviceId_ = curItem.getSource().getDeviceKey();
                curPath_ = (curItem.getRemoteItem()!=null
                            ? curItem.getRemoteItem().getPath() : null);
            }
            final String deviceId = deviceId_;
            final String curPath = curPath_;

            // The loading dialog is shown on the UI thread before the worker starts. The worker
            // paths close it later through DialogManager.onStop.
            SoundEffectManager.getInstance().play(2);
            final BaseDialog dialog = DialogFactory.createMessageWithButton(
                context, R.string.load_item_for_playing, R.style.LoadingDialog);
            DialogManager.getInstance().tryShow(dialog, context);

            // load content informations at background
            new Thread(new Runnable()
            {
                // Starts true, and only the Cancel button of the confirmation dialog sets it to
                // false. The write happens on the UI thread before notifyAll inside
                // synchronized(lock). The read happens after lock.wait returns on the worker
                // thread, so the shared monitor orders the two.
                private boolean accepted = true;


                @Override
                public void run()
                {
                    // query the record of the content
                    ContentQuery query = new ContentQuery();
                    // Requests device id, path, file name and MIME type for the row whose sync id
                    // equals the tapped item's id. queryFirst yields the first match, or null when
                    // there is none.
                    query.addColumn(ContentQuery.COLUMN_TP_DEVICE_ID);
                    query.addColumn(ContentQuery.COLUMN_PATH);
                    query.addColumn(ContentQuery.COLUMN_FILE_NAME);
                    query.addColumn(ContentQuery.COLUMN_MIME_TYPE);
                    query.addNumberCondition(ContentQuery.COLUMN_NDTY_SYNC_ID, ContentQuery.OPT_EQUAL, l_lItemId);
                    final FileRecord record =
                        MediaRepository.getInstance().queryFirst(query);
                    // A missing record ends the load, closes the loading dialog and shows the
                    // connection-failed message. No playback or dispatch happens.
                    if (record == null)
                    {
                        // record not found
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (views.listener != null)
                                {
                                    views.listener.onLoadFinished();
                                }
                                DialogManager.getInstance().onStop(context);
                                views.folderView.showErrorDialog(R.string.easy_search_connection_failed);
                            }
                        });
                        return;
                    }

                    // The MIME type decides the path. Type 0 may ask for confirmation, type 1
                    // opens the photo activity, and type 2 starts remote music playback. Every
                    // other type goes straight to the dispatcher below.
                    switch (MimeTypes.getMediaType(record.getMimeType()))
                    {
                    case 0:
                        // confirm playing when the extension matches
                        String extension = record.getFileName();
                        int index = extension.lastIndexOf('.');
                        if (index != -1)
                        {
                            extension = extension.substring(index + 1);
                        }
                        // Type-0 files whose extension is not audio skip the prompt and go to the
                        // dispatcher with accepted still true.
                        if (FileSystemUtil.isAudioExtension(extension))
                        {
                            // Blocks this worker until the dialog is dismissed. Play leaves
                            // accepted true and Cancel sets it false.
                            confirmAndWait(R.string.no_meta_data_in_content);
                        }
                        break;

                    case 1:
                        // The shared id list is rebuilt from the current search results, keeping
                        // only entries whose priority is 1 or 3. For priorities [1, 2, 3] with
                        // keys [10, 11, 12], the list becomes [10, 12]. It is marked ready only
                        // after every id has been added.
                        ServiceIdList.getInstance().reset();
                        List<EntryModels.NamedEntry> items = adapter.getItems();
                        ArrayList<Integer> ids = new ArrayList<Integer>();
                        ids.clear();
                        for (final EntryModels.NamedEntry entry : items)
                        {
                            if (entry.priority == 1 ||
                                entry.priority == 3)
                            {
                                ids.add(entry.key);
                            }
                        }
                        ServiceIdList.getInstance().addIds(ids);
                        ServiceIdList.getInstance().markReady();

                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                DialogManager.getInstance().onStop(context);

                                // The sync id travels as the "content_id" extra with request code
                                // 7. The cast requires context to be an Activity. The new activity
                                // slides down in, and 0 leaves the exit without an animation.
                                Intent intent = new Intent(context, NcbPhotoPlayActivity.class);
                                intent.putExtra("content_id", l_lItemId);
                                ((Activity) context).startActivityForResult(intent, 7);
                                ((Activity) context).overridePendingTransition(
                                    R.anim.activity_slide_down_in, 0);
                            }
                        });
                        // Returning here skips the accepted check and the dispatcher. The loading
                        // dialog is closed by the posted runnable instead.
                        return;

                    case 2:
                        // A local track is aborted only when the local player reports a current id
                        // of 0 or more, and this happens before the remote player is set up.
                        if (LocalMusicListPlayer.getInstance().getCurrentId() >= 0)
                        {
                            LocalMusicListPlayer.getInstance().abort();
                        }
                        // The playback source carries the folder captured at tap time, which may
                        // be null, together with the current search text. setupPlay receives the
                        // tapped item's sync id.
                        MusicListPlayer.PlaybackSource source =
                            new MusicListPlayer.PlaybackSource(-1,
                                deviceId, curPath, views.folderView.getSearchText());
                        MusicListPlayer.getInstance().setupPlay(l_lItemId, source);

                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (views.listener != null)
                                {
                                    views.listener.onLoadFinished();
                                }

                                DialogManager.getInstance().onStop(context);

                                if (views.listener != null)
                                {
                                    // onSuccess is reported only on this music path, after the
                                    // loading dialog has been closed.
                                    views.listener.onSuccess();
                                }
                            }
                        });
                        return;

                    default:
                        break;
                    }

                    // accepted is set to false by the cancel button (and Back), so after Cancel
                    // only the task listener is notified and the dispatcher is skipped. Note that
                    // this path never calls onStop.
                    if (!accepted)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (views.listener != null)
                                {
                                    views.listener.onLoadFinished();
                                }
                            }
                        });
                    }
                    else
                    {
                        // openRemoteDevice runs on the worker thread. Only its integer result is
                        // carried into the posted runnable.
                        final int result = ActionDispatcher.getInstance().openRemoteDevice(context, record);
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (views.listener != null)
                                {
                                    views.listener.onLoadFinished();
                                }

                                // After the loading dialog closes, the result picks a message. 1
                                // shows media-not-found, 3 or 4 shows unsupported, and 2 or 5
                                // shows open-failed. Any other value, such as 0, shows nothing.
                                DialogManager.getInstance().onStop(context);

                                // show a message according to the result
                                if (result == 1)
                                {
                                    views.folderView.showErrorDialog(R.string.msg_media_not_found);
                                }
                                else if (result != 4 && result != 3)
                                {
                                    if (result == 5 || result == 2)
                                    {
                                        views.folderView.showErrorDialog(R.string.msg_media_open_failed);
                                    }
                                }
                                else
                                {
                                    views.folderView.showErrorDialog(R.string.msg_media_unsupported);
                                }
                            }
                        });
                    }
                }


                /**
                 * Show a confirmation dialog and wait for it to be closed.
                 */
                private void confirmAndWait(int l_iMsgId)
                {
                    // A new lock object is made for each call. The dialog is built and shown on
                    // the handler thread, and each button's dismiss listener wakes this worker
                    // through the same lock.
                    final Object lock = new Object();

                    final int msgId = l_iMsgId;
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Closes the loading dialog before the two-button confirmation dialog
                            // is shown.
                            DialogManager.getInstance().onStop(context);

                            final BaseDialog dialog = DialogFactory.createLabelTwoButtonDialog(context,
                                context.getString(msgId),
                                new DialogFactory.ButtonInfo(R.string.play, 0, false, new BaseDialog.DismissListener()
                                {
                                    @Override
                                    public void onDismiss(BaseDialog l_dialog)
                                    {
                                        DialogManager.getInstance().onStop(context);

                                        synchronized (lock)
                                        {
                                            lock.notifyAll();
                                        }
                                    }
                                }),
                                new DialogFactory.ButtonInfo(R.string.cancel, 1, true, new BaseDialog.DismissListener()
                                {
                                    @Override
                                    public void onDismiss(BaseDialog l_dialog)
                                    {
                                        // accepted is set before notifyAll, so the worker sees
                                        // false once wait returns.
                                        accepted = false;
                                        DialogManager.getInstance().onStop(context);

                                        synchronized (lock)
                                        {
                                            lock.notifyAll();
                                        }
                                    }
                                }));
                            DialogManager.getInstance().tryShow(dialog, context);
                        }
                    });

                    // block the process and wait for the finishing of dialog
                    synchronized (lock)
                    {
                        try
                        {
                            lock.wait();
                        }
                        catch (InterruptedException exce)
                        {
                            // An interrupt is only logged. The worker then continues with accepted
                            // unchanged, which is true unless Cancel already ran.
                            Logger.logException(exce);
                        }
                    }
                }
            }).start();
        }
    }


    /**
     * The adapter receives the first visible index and the count. For example, 20 and 10 cover
     * rows 20 through 29.
     */
    @Override
    public void onScroll(AbsListView l_view,
        int l_iFirstVisible, int l_iVisibleCount, int l_iTotalItem)
    {
        // pass the visible range to adapter
        adapter.setCurrentPage(l_iFirstVisible, l_iVisibleCount);
    }


    @Override
    public void onCurrentItemChanged(final FolderItem l_item) {}


    /**
     * Each new query starts from the top. An empty query leaves search and does not touch the
     * adapter. A non-empty query clears the list and asks the player to search within the open
     * folder, which is null at the root.
     */
    @Override
    public void onQueryChanged(final String l_sQuery)
    {
        // reset the scroll position
        views.folderView.setListPosition(0);

        // switch the mode immediately when search query is empty
        if (l_sQuery.isEmpty())
        {
            // Returning here keeps an empty query from reaching startSearch.
            views.folderView.changeState(0, true);
            return;
        }

        // show empty icon and remove all items when there is a query
        views.emptyIcon.setVisibility(View.VISIBLE);
        views.countContainer.setVisibility(View.GONE);
        // The list is emptied before searching, so stale results never stay beside the new query.
        adapter.clearItems();

        views.player.startSearch(views.folderView.getCurrentItem(), l_sQuery);
    }


    /**
     * Items are always stored. The empty icon is hidden and the saved position is restored only
     * when both count views exist. That position is 0 after onQueryChanged, or the value saved by
     * onConfirm.
     */
    @Override
    public void onItemsLoaded(final List<EntryModels.NamedEntry> l_items)
    {
        // set items when searching results returned
        adapter.setItems(l_items);

        if (views.countText != null &&
            views.countContainer != null)
        {
            views.emptyIcon.setVisibility(View.GONE);
            views.listView.setSelection(views.folderView.getListPosition());
        }
    }


    /**
     * Photo loads are cancelled first, and controls are disabled for the whole time the search
     * view is shown. A fresh entry searches with the current text. A resume instead reloads the
     * player's cached results, shows their count and restores the saved scroll position without
     * searching again.
     */
    @Override
    public void onEnter(final boolean l_bIsResume)
    {
        // cancel the load of all downloading photo items
        ImageLoader.getInstance().cancelAll();

        // show loading indicator
        views.loadingIndicator.setVisibility(View.VISIBLE);

        // disable action bar and folder views
        views.actionBar.setEnabled(false);
        // Each child is disabled one by one, because disabling an Android ViewGroup does not
        // disable its children.
        for (int i=0; i<views.filterBar.getChildCount(); ++i)
        {
            views.filterBar.getChildAt(i).setEnabled(false);
        }
        views.backButton.setEnabled(false);

        // set empty adapter to client list
        adapter = new FolderListAdapter2(context);
        views.listView.setAdapter(adapter);

        // handle list data
        if (!l_bIsResume)
        {
            // show empty icon and start searching with the current text
            views.emptyIcon.setVisibility(View.VISIBLE);
            // If the search text is empty, onQueryChanged switches straight to state 0.
            onQueryChanged(views.folderView.getSearchText());
        }
        else
        {
            // reset name list to its cache and re-position the list
            final List<EntryModels.NamedEntry> items = views.player.getSearchItems();

            adapter.setItems(items);

            views.countContainer.setVisibility(View.VISIBLE);
            // The cached list from the player must not be null here, because its size is read
            // directly.
            views.countText.setText(String.valueOf(items.size()));
            views.listView.setSelection(views.folderView.getListPosition());
        }
    }


    /**
     * Every path returns true, which consumes the long press so the list does not also deliver a
     * click for it.
     */
    @Override
    public boolean onItemLongClick(final AdapterView<?> l_parent, final View l_v,
        final int l_iItemPos, final long l_lItemId)
    {
        // ignore the request when UI is not available
        if (!UiUtility.shouldRefresh())
        {
            return true;
        }

        // return when item is unavailable
        if (!adapter.isItemAvailable(l_iItemPos))
        {
            return true;
        }

        // show error and return when item has no valid id
        if (l_lItemId == -1)
        {
            views.folderView.showErrorDialog(R.string.easy_search_connection_failed);
            return true;
        }

        SoundEffectManager.getInstance().play(3);

        // The dialog looks the file up by sync id. When it finishes, onConfirm(true) is posted to
        // handler rather than called inside the dialog callback, and that call runs the search
        // again.
        Dialog dlg = new NcbFileInformationDialog(context, l_lItemId,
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
                            FolderSearchMode.this.onConfirm(true);
                        }
                    });
                }
            });
        DialogManager.getInstance().tryShow(dlg, context);

        return true;
    }


    @Override
    public void onExit()
    {
        // Pending adapter work is cancelled before the adapter is detached. The next onEnter
        // creates a new adapter.
        adapter.cancelAll();
        views.listView.setAdapter(null);
    }


    /**
     * The stored items are kept and only the rows are redrawn, so the filter takes effect without
     * a new search.
     */
    @Override
    public void onFilterChanged(final String l_sContentClass)
    {
        // refresh list views
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onCountChanged(final int l_count)
    {
        // The count is shown only when both count views exist, matching the guard in
        // onItemsLoaded.
        if (views.countText != null &&
            views.countContainer != null)
        {
            views.countContainer.setVisibility(View.VISIBLE);
            views.countText.setText(String.valueOf(l_count));
        }
    }


    @Override
    public void onConfirm(final boolean l_bBackground)
    {
        // Only background confirmations rerun the search. Every caller inside this class passes
        // true.
        if (!l_bBackground)
        {
            return;
        }

        // remember top item before reloading
        views.folderView.setListPosition(views.listView.getFirstVisiblePosition());

        // show empty icon and remove all items when there is a query
        views.emptyIcon.setVisibility(View.VISIBLE);
        views.countContainer.setVisibility(View.GONE);
        adapter.clearItems();

        // The query comes from the folder view's current search text, not from any argument.
        views.player.startSearch(views.folderView.getCurrentItem(), views.folderView.getSearchText());
    }


    @Override
    public void onSearchSubmitted(final String l_sQuery)
    {
        onConfirm(true);
    }


    @Override
    public void onLockChanged(final boolean l_bIsLock)
    {
        Logger.logFlag(l_bIsLock);
        // Only locking does anything here. It saves the scroll position and moves to state 3, and
        // unlocking is ignored.
        if (l_bIsLock)
        {
            // record the position for further process
            views.folderView.setListPosition(views.listView.getFirstVisiblePosition());

            // switch to locked mode
            views.folderView.changeState(3, false);
        }
    }


    /**
     * Always consumes Back. When the UI is available it does what an empty query does: plays sound
     * 1, resets the position and changes to state 0.
     */
    @Override
    public boolean onBackRequested()
    {
        // do nothing when UI is not available
        if (UiUtility.shouldRefresh())
        {
            SoundEffectManager.getInstance().play(1);

            views.folderView.setListPosition(0);
            views.folderView.changeState(0, true);
        }

        return true;
    }


    @Override
    public void refreshContent()
    {
        // Only animations are refreshed here. The list contents are left unchanged.
        adapter.refreshAnimations();
    }


    /**
     * Unsupported content leaves the search results as they are and only logs.
     */
    @Override
    public void onUnsupported()
    { Logger.logVoid(); }


    @Override
    public void onRestore()
    {
        onConfirm(true);
    }


    @Override
    public void onNavigateBack()
    {
        // not used in this mode
    }


    @Override
    public void onDataChanged()
    {
        adapter.notifyDataSetChanged();
    }


    @Override
    public boolean allowsSelection()
    { return true; }


    // Selection is not supported in this mode.
    @Override
    public boolean hasSelection()
    { Logger.logVoid(); return false; }
    @Override
    public int getFolderKind()
    { Logger.logVoid(); return 1; }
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
