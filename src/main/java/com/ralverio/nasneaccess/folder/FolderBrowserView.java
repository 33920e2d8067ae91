/*
 * Runs a folder listing screen that pairs a selectable file list with a search field, a mini
 * player and a pop-up operation panel for moving, sending, copying and deleting the selection. The
 * constructor only inflates the layout and stores the folder path and name. onHostActivity then
 * finds the child views, wires their listeners, registers with MusicListPlayer,
 * LocalMusicListPlayer and RemoteDeviceCache, and finally starts the first folder load, so it must
 * run before any other method that touches a view. Player callbacks are posted through the
 * inherited handler and dropped while the inherited running flag is true. At most one player
 * dialog exists: showPlayerDialog creates it and hides the mini player, dismissPlayerDialog clears
 * it and decides whether the mini player returns, and releaseSession undoes the registrations made
 * in onHostActivity.
 */
package com.ralverio.nasneaccess.folder;

import android.app.Dialog;
import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.ActionDispatcher;
import com.ralverio.nasneaccess.common.EntryModels;
import com.ralverio.nasneaccess.common.FileSystemUtil;
import com.ralverio.nasneaccess.common.ContentEntry;
import com.ralverio.nasneaccess.common.LocalMusicListPlayer;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.MusicListPlayer;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.common.StringPair;
import com.ralverio.nasneaccess.common.ui.BaseDialog;
import com.ralverio.nasneaccess.common.ui.DialogFactory;
import com.ralverio.nasneaccess.common.ui.DialogManager;
import com.ralverio.nasneaccess.common.ui.NcbMusicMiniPlayerView;
import com.ralverio.nasneaccess.common.ui.PlaybackDialog;
import com.ralverio.nasneaccess.common.ui.PlayerDialog;
import com.ralverio.nasneaccess.common.ui.PopupMenuView;
import com.ralverio.nasneaccess.common.ui.SoundEffectManager;
import com.ralverio.nasneaccess.common.ui.UiUtility;
import com.ralverio.nasneaccess.controls.ImportMenuView;
import com.ralverio.nasneaccess.main.TransferLayout;
import com.ralverio.nasneaccess.preferences.SettingsStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FolderBrowserView extends TransferLayout
{
    /**
     * Dimming layer that showOperationPanel makes visible behind the panel and hideOperationPanel
     * hides again.
     */
    private FrameLayout overlayLayout;
    /**
     * Replaced by a new ImportMenuView on every showOperationPanel call; the selection callbacks
     * update whichever instance was created last.
     */
    private ImportMenuView actionPanel;
    private NcbFolderSelectView folderSelectView;
    private NcbMusicMiniPlayerView miniPlayer;

    /**
     * Looked up by the ImportMenuButton id; shown while the current item is not content or while
     * the operation panel is open, hidden otherwise.
     */
    private ImageView busyIcon;
    private ImageView actionButton;
    private EditText searchField;
    private ImageView clearButton;
    /**
     * Last text handed to folderSelectView.setSearchText, so the TextWatcher can skip edits that
     * leave the text unchanged.
     */
    private String lastSearchText = "";

    /**
     * Stored by the constructor and used only by the loadFolder call at the end of onHostActivity,
     * together with folderName.
     */
    private String folderPath = null;
    private String folderName = null;

    /**
     * Non-null only between showPlayerDialog creating a dialog and dismissPlayerDialog clearing
     * it. It holds either a PlayerDialog or a PlaybackDialog, so PlaybackDialog must be assignable
     * to PlayerDialog.
     */
    private PlayerDialog playerDialog = null;
    /**
     * The same listener instances must be kept here so releaseSession can remove exactly what
     * onHostActivity registered.
     */
    private MusicListPlayer.PlayerListener recordListener = null;
    private LocalMusicListPlayer.PlayerListener playlistListener = null;
    /**
     * Written by onStatusFlag; while false, onFlagsChanged leaves the list's loading state and
     * floor views untouched.
     */
    private boolean allowRefresh = true;
    /**
     * Removed by onResume and releaseSession, added back by onFlagsChanged.
     */
    private RemoteDeviceCache.DeviceStatusListener mediaListener = null;
    /**
     * Set by the constructor when groups is requested and a player already has a source;
     * onHostActivity rechecks it and, if it survives, opens the player dialog right after the view
     * is attached.
     */
    private boolean pendingImport;

    /**
     * Finds the child views, installs the list, button, search field and mini player listeners,
     * registers both player listeners and the device listener, settles pendingImport, syncs the
     * mini player through refreshState and starts the first load. The load comes last, so any
     * callback it triggers finds every field already assigned.
     */
    @Override
    public void onHostActivity (Activity activity)
    {
        super.onHostActivity(activity);
        this.busyIcon = (ImageView) this.findViewById(R.id.ImportMenuButton);
        this.folderSelectView = (NcbFolderSelectView) this.findViewById(R.id.MainListView);

        // Routes list events to the host listener and to this view's panel, dialog and control
        // state.
        NcbFolderSelectView.Listener folderSelectListener = new NcbFolderSelectView.Listener()
        {
            @Override
            public void onBeforeAction ()
            {
                FolderBrowserView.this.listener.onPlaybackStopped();
            }

            @Override
            public void onSuccess ()
            {
                // A finished list action opens the player dialog with true as its playing
                // argument; showPlayerDialog ignores the call if a dialog is already open.
                FolderBrowserView.this.showPlayerDialog(true);
            }

            @Override
            public void onDialogShown ()
            {
                // When another dialog appears, the player dialog is closed; dismissPlayerDialog
                // then shows the mini player only if a player still has a current item.
                FolderBrowserView.this.dismissPlayerDialog();
            }

            @Override
            public void onFinish ()
            {
                FolderBrowserView.this.listener.requestFinish();
            }

            @Override
            public void onStateChanged (int oldState, int newState)
            {
                // Moving from state 2 to state 0 clears the search text and puts the list into
                // loading.
                if (oldState == 2 && newState == 0)
                {
                    FolderBrowserView.this.searchField.setText("");
                    FolderBrowserView.this.folderSelectView.setLoading(true);
                }
                else if ((oldState == 0 && oldState == 2) || (newState != 0 && newState != 2))
                {
                    if ((oldState != 1 || oldState != 3) && (newState == 1 || newState == 3))
                        FolderBrowserView.this.showOperationPanel();
                }
                else
                    FolderBrowserView.this.hideOperationPanel();
            }

            @Override
            public void onItemChanged (FolderItem item)
            {
                // A null or content item unlocks the search field and action button and hides
                // busyIcon; any other item locks them and shows it. hideOperationPanel applies the
                // same rule when the panel closes.
                if (item == null || item.isContent())
                {
                    FolderBrowserView.this.actionButton.setEnabled(true);
                    FolderBrowserView.this.searchField.setEnabled(true);
                    FolderBrowserView.this.busyIcon.setVisibility(View.GONE);
                }
                else
                {
                    FolderBrowserView.this.actionButton.setEnabled(false);
                    FolderBrowserView.this.searchField.setEnabled(false);
                    FolderBrowserView.this.busyIcon.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSelectionChanged (List<FolderItem> list)
            {
                // Import availability is recomputed only while the current item is content.
                // collectRecordIds returns true when any selected item is a directory or has an
                // extension outside the four supported groups, and that turns import off.
                if (FolderBrowserView.this.folderSelectView.getCurrentItem() != null
                        && FolderBrowserView.this.folderSelectView.getCurrentItem().isContent())
                {
                    boolean includesDirectories = FolderBrowserView.this.collectRecordIds(list);
                    FolderBrowserView.this.actionPanel.setImportEnabled(!includesDirectories);
                }
            }

            @Override
            public void onActionStarted ()
            {
                FolderBrowserView.this.listener.onDialogRequested((PopupMenuView) null);
            }

            @Override
            public void onItemsAdded (List<EntryModels.NamedEntry> list)
            {
                // Added entries are judged by their extra field against the same four extension
                // groups; one unsupported entry disables import, and an empty list leaves it
                // enabled.
                boolean includesDirectories = FolderBrowserView.this.hasUnsupportedFiles(list);
                FolderBrowserView.this.actionPanel.setImportEnabled(!includesDirectories);
            }

            @Override
            public void onLoadFinished ()
            {
                FolderBrowserView.this.listener.onPlaybackStopped();
            }
        };

        this.folderSelectView.setListener(folderSelectListener);

        this.actionButton = (ImageView) this.findViewById(R.id.ImportActionButton);
        this.actionButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick (View view)
            {
                // When shouldRefresh returns false the tap is dropped without any effect.
                if (UiUtility.shouldRefresh())
                {
                    DialogManager dialogManager = DialogManager.getInstance();
                    Dialog baseDialog = dialogManager.getDialog(FolderBrowserView.this.context);

                    // Voice input starts only when DialogManager has no showing dialog for this
                    // context, so a tap behind an open dialog does nothing.
                    if (baseDialog == null || !baseDialog.isShowing())
                    {
                        if (FolderBrowserView.this.listener != null)
                        {
                            FolderBrowserView.this.listener.onPlaybackStopped();
                        }

                        InputMethodManager inputManager = (InputMethodManager) FolderBrowserView.this.context
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The keyboard is hidden before voice input starts. The returned state
                        // picks the follow-up: 0 needs nothing, 1 shows the
                        // LN_IMPORT_ERROR_FOLDER_EMPTY message, 2 is logged, and any other value
                        // is ignored.
                        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        int searchState = ActionDispatcher.getInstance().startVoiceInput(FolderBrowserView.this.context);

                        switch (searchState)
                        {
                            case 0:
                                break;

                            case 1:
                                FolderBrowserView.this.showError(R.string.LN_IMPORT_ERROR_FOLDER_EMPTY);
                                break;

                            case 2:
                                Logger.logFlag(false);
                                break;
                        }
                    }
                }
            }
        });

        this.searchField = (EditText) this.findViewById(R.id.ImportSearchField);

        TextWatcher textWatcher = new TextWatcher()
        {
            @Override
            public void onTextChanged (CharSequence charSequence, int i, int j, int k)
            {
            }

            @Override
            public void beforeTextChanged (CharSequence charSequence, int i, int j, int k)
            {
            }

            @Override
            public void afterTextChanged (Editable editable)
            {
                // Text is forwarded only while running is false and the text differs from
                // lastSearchText, so setting the same text again or clearing an already empty
                // field starts no new search.
                if (!FolderBrowserView.this.running && !FolderBrowserView.this.lastSearchText.equals(editable.toString()))
                {
                    FolderBrowserView.this.lastSearchText = editable.toString();
                    FolderBrowserView.this.folderSelectView.setSearchText(editable.toString());
                }
            }
        };

        this.searchField.addTextChangedListener(textWatcher);
        this.searchField.setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch (View view, MotionEvent motionEvent)
            {
                // The test matches ACTION_UP, so the sound, focus request and keyboard happen when
                // the finger lifts; returning false leaves the touch to the EditText's own
                // handling, such as placing the cursor.
                boolean isDown = motionEvent.getAction() == MotionEvent.ACTION_UP;

                if (isDown)
                {
                    SoundEffectManager.getInstance().play(6);
                    view.requestFocusFromTouch();
                    InputMethodManager inputManager = (InputMethodManager) FolderBrowserView.this.context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Flag value 1 is InputMethodManager.SHOW_IMPLICIT.
                    inputManager.showSoftInput(view, 1);
                }

                return false;
            }
        });

        this.searchField.setOnKeyListener(new OnKeyListener()
        {
            @Override
            public boolean onKey (View view, int keyCode, KeyEvent keyEvent)
            {
                // Only key release events pass this test. Enter or Back then hides the keyboard,
                // and returning false leaves the key to its normal handling as well.
                boolean isDown = keyEvent.getAction() == MotionEvent.ACTION_UP;

                if (isDown)
                {
                    boolean isEnter = keyCode == KeyEvent.KEYCODE_ENTER;
                    isEnter = isEnter || keyCode == KeyEvent.KEYCODE_BACK;

                    if (isEnter)
                    {
                        InputMethodManager inputManager = (InputMethodManager) FolderBrowserView.this.context
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }

                return false;
            }
        });

        this.clearButton = (ImageView) this.findViewById(R.id.ImportClearFieldButton);

        OnClickListener clearClickListener = new OnClickListener()
        {
            @Override
            public void onClick (View view)
            {
                String text = FolderBrowserView.this.searchField.getText().toString();

                // An empty field is left alone, so no click sound plays; otherwise the cleared
                // text reaches the TextWatcher, which sends an empty search to the list.
                if (text.compareTo("") != 0)
                {
                    SoundEffectManager.getInstance().play(1);
                    FolderBrowserView.this.searchField.setText("");
                }
            }
        };

        this.clearButton.setOnClickListener(clearClickListener);
        this.overlayLayout = (FrameLayout) this.findViewById(R.id.ImportDimView);
        this.miniPlayer = (NcbMusicMiniPlayerView) this.findViewById(R.id.ImportMusicMiniPlayerView);

        OnClickListener miniPlayerClickListener = new OnClickListener()
        {
            @Override
            public void onClick (View view)
            {
                // The tap hides the keyboard, notifies the host and opens the player dialog. The
                // playing argument comes only from MusicListPlayer's state, so it is false when
                // only LocalMusicListPlayer reports state 1.
                if (UiUtility.shouldRefresh())
                {
                    InputMethodManager inputManager = (InputMethodManager) FolderBrowserView.this.context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

                    if (FolderBrowserView.this.listener != null)
                    {
                        FolderBrowserView.this.listener.onPlaybackStopped();
                    }

                    boolean isPlaying = MusicListPlayer.getInstance().getPlayState() == 1;
                    FolderBrowserView.this.showPlayerDialog(isPlaying);
                }
            }
        };

        this.miniPlayer.setOnClickListener(miniPlayerClickListener);
        // Mirrors MusicListPlayer events into the player dialog, mini player and list. Every
        // callback posts its work through handler and skips it if running is true at the moment
        // the runnable executes.
        this.recordListener = new MusicListPlayer.PlayerListener()
        {
            @Override
            public void onSeekComplete ()
            {
                FolderBrowserView.this.handler.post(new Runnable()
                {
                    @Override
                    public void run ()
                    {
                        if (!FolderBrowserView.this.running)
                        {
                            if (FolderBrowserView.this.playerDialog != null)
                            {
                                FolderBrowserView.this.playerDialog.resetSeekState();
                            }
                        }
                    }
                });
            }

            @Override
            public void onCompletion ()
            {
                FolderBrowserView.this.handler.post(new Runnable()
                {
                    @Override
                    public void run ()
                    {
                        if (!FolderBrowserView.this.running)
                        {
                            if (FolderBrowserView.this.playerDialog != null)
                            {
                                FolderBrowserView.this.playerDialog.scrollToCurrent();
                            }
                        }
                    }
                });
            }

            @Override
            public void onStopChanged (final boolean isBackground)
            {
                FolderBrowserView.this.handler.post(new Runnable()
                {
                    @Override
                    public void run ()
                    {
                        if (!FolderBrowserView.this.running)
                        {
                            // A play or stop change updates the dialog's buttons, refreshes the
                            // list rows and redraws the mini player background.
                            FolderBrowserView.this.refreshAfterChange(isBackground);
                        }
                    }
                });
            }

            @Override
            public void onError (final int errorCode)
            {
                FolderBrowserView.this.handler.post(new Runnable()
                {
                    @Override
                    public void run ()
                    {
                        if (!FolderBrowserView.this.running)
                        {
                            // Code 0 closes the playback views and shows the network error text,
                            // codes 1 and 2 are ignored, code 3 closes the playback views and
                            // shows a one-button dialog whose dismissal can restart the item, and
                            // other codes are only logged.
                            switch (errorCode)
                            {
                                case 0:
                                {
                                    // With a dialog open, dismissPlayerDialog also settles mini
                                    // player visibility; without one, the mini player is hidden
                                    // directly.
                                    if (FolderBrowserView.this.playerDialog != null)
                                    {
                                        FolderBrowserView.this.dismissPlayerDialog();
                                    }
                                    else
                                    {
                                        FolderBrowserView.this.hideMiniPlayer();
                                    }
                                    FolderBrowserView.this.showError(R.string.LN_NETWORK_TRANSFER_RESULT_FAILED_STRTCP_ERROR_WITH_PORT);
                                    break;
                                }
                                case 1:
                                case 2:
                                {
                                    break;
                                }
                                case 3:
                                {
                                    if (FolderBrowserView.this.playerDialog != null)
                                    {
                                        FolderBrowserView.this.dismissPlayerDialog();
                                    }
                                    else
                                    {
                                        FolderBrowserView.this.hideMiniPlayer();
                                    }

                                    BaseDialog errorDialog = DialogFactory.createButtonDialog(FolderBrowserView.this.context,
                                            1, R.string.LN_MEDIA_PLAYBACK_ERROR_MSG_1,
                                            new DialogFactory.ButtonInfo(R.string.LN_CLOSE_DIALOG_FEEL, 0, false,
                                            new BaseDialog.DismissListener()
                                            {
                                                @Override
                                                public void onDismiss (BaseDialog baseDialog)
                                                {
                                                    // The error dialog is released from DialogManager
                                                    // first. Then, if MusicListPlayer still has a
                                                    // current item (-1 means none), that item is set up
                                                    // again with the same playback source and the player
                                                    // dialog is reopened.
                                                    DialogManager.getInstance().onStop(FolderBrowserView.this.context);
                                                    long contentId = MusicListPlayer.getInstance().getCurrentContentId();

                                                    if (contentId != -1L)
                                                    {
                                                        MusicListPlayer.PlaybackSource playbackSource = MusicListPlayer.getInstance().getPlaybackSource();
                                                        MusicListPlayer.getInstance().setupPlay(contentId, playbackSource);
                                                        FolderBrowserView.this.showPlayerDialog(true);
                                                    }
                                                }
                                            }));

                                    DialogManager.getInstance().tryShow(errorDialog, FolderBrowserView.this.context);
                                    break;
                                }

                                default:
                                    Logger.logVoid();
                                    break;
                            }
                        }
                    }
                });
            }

            @Override
            public void onContentListUpdated ()
            {
                FolderBrowserView.this.handler.post(new Runnable()
                {
                    @Override
                    public void run ()
                    {
                        if (!FolderBrowserView.this.running)
                        {
                            if (FolderBrowserView.this.playerDialog != null)
                            {
                                FolderBrowserView.this.playerDialog.enableControls();
                                // These undo the disableControls and hideRecordings done when the
                                // list update started, then reload the dialog's list.
                                FolderBrowserView.this.playerDialog.showRecordings();
                                FolderBrowserView.this.playerDialog.reload();
                            }
                        }
                    }
                });
            }

            @Override
            public void onContentListPrepared ()
            {
                FolderBrowserView.this.handler.post(new Runnable()
                {
                    @Override
                    public void run ()
                    {
                        if (!FolderBrowserView.this.running)
                        {
                            if (FolderBrowserView.this.playerDialog != null)
                            {
                                // Only the dialog's controls are refreshed; without an open dialog
                                // this callback has no visible effect.
                                FolderBrowserView.this.playerDialog.refreshControls();
                            }
                        }
                    }
                });
            }

            @Override
            public void onContentListUpdateStart ()
            {
                // Album art state is read when the callback fires, not when the posted runnable
                // runs, so the mini player shows the value seen at that moment.
                final boolean isAlbumArtLoaded = MusicListPlayer.getInstance().isAlbumArtLoaded();
                FolderBrowserView.this.handler.post(new Runnable()
                {
                    @Override
                    public void run ()
                    {
                        if (!FolderBrowserView.this.running)
                        {
                            if (FolderBrowserView.this.playerDialog != null)
                            {
                                // While the content list is rebuilt the dialog's controls and
                                // recordings are disabled, and the mini player art is updated even
                                // when no dialog is open.
                                FolderBrowserView.this.playerDialog.disableControls();
                                FolderBrowserView.this.playerDialog.hideRecordings();
                            }
                            FolderBrowserView.this.updateMiniPlayer(isAlbumArtLoaded);
                        }
                    }
                });
            }

            @Override
            public void onContentChanged ()
            {
                final boolean isAlbumArtLoaded = MusicListPlayer.getInstance().isAlbumArtLoaded();
                FolderBrowserView.this.handler.post(new Runnable()
                {
                    @Override
                    public void run ()
                    {
                        if (!FolderBrowserView.this.running)
                        {
                            // On a content change the titles, list rows and time text are
                            // refreshed before the art, then an open dialog resets its position,
                            // refreshes its controls and scrolls to the new current item.
                            FolderBrowserView.this.pauseMiniPlayer();
                            FolderBrowserView.this.updateMiniPlayer(isAlbumArtLoaded);
                            if (FolderBrowserView.this.playerDialog != null)
                            {
                                FolderBrowserView.this.playerDialog.resetPosition();
                                FolderBrowserView.this.playerDialog.refreshControls();
                                FolderBrowserView.this.playerDialog.scrollToCurrent();
                            }
                        }
                    }
                });
            }

            @Override
            public void onAlbumArtStart ()
            {
            }

            @Override
            public void onAlbumArtUpdated ()
            {
                final boolean isAlbumArtLoaded = MusicListPlayer.getInstance().isAlbumArtLoaded();
                FolderBrowserView.this.handler.post(new Runnable()
                {
                    @Override
                    public void run ()
                    {
                        if (!FolderBrowserView.this.running)
                        {
                            FolderBrowserView.this.updateMiniPlayer(isAlbumArtLoaded);
                            // Art updates also refresh the folder list content, not just the mini
                            // player.
                            FolderBrowserView.this.folderSelectView.refreshContent();
                        }
                    }
                });
            }

            @Override
            public void onAborted ()
            {
                FolderBrowserView.this.handler.post(new Runnable()
                {
                    @Override
                    public void run ()
                    {
                        if (!FolderBrowserView.this.running)
                        {
                            // An aborted playback closes the dialog and refreshes titles, list and
                            // time text; dismissPlayerDialog decides mini player visibility from
                            // the players' current ids.
                            FolderBrowserView.this.dismissPlayerDialog();
                            FolderBrowserView.this.pauseMiniPlayer();
                        }
                    }
                });
            }
        };

        MusicListPlayer.getInstance().addListener(this.recordListener);
        // Applies the same handling to LocalMusicListPlayer's callbacks; only the callback names
        // differ, plus which player the code-3 dialog restarts on dismissal.
        this.playlistListener = new LocalMusicListPlayer.PlayerListener()
        {
            @Override
            public void onSeekCompleted ()
            {
                FolderBrowserView.this.handler.post(new Runnable()
                {
                    @Override
                    public void run ()
                    {
                        if (!FolderBrowserView.this.running)
                        {
                            if (FolderBrowserView.this.playerDialog != null)
                            {
                                FolderBrowserView.this.playerDialog.resetSeekState();
                            }
                        }
                    }
                });
            }

            @Override
            public void onPlaylistEnd ()
            {
                FolderBrowserView.this.handler.post(new Runnable()
                {
                    @Override
                    public void run ()
                    {
                        if (!FolderBrowserView.this.running)
                        {
                            if (FolderBrowserView.this.playerDialog != null)
                            {
                                FolderBrowserView.this.playerDialog.scrollToCurrent();
                            }
                        }
                    }
                });
            }

            @Override
            public void onPlayStateChanged (final boolean isBackground)
            {
                FolderBrowserView.this.handler.post(new Runnable()
                {
                    @Override
                    public void run ()
                    {
                        if (!FolderBrowserView.this.running)
                        {
                            // Play-state changes from this player take the same refreshAfterChange
                            // path as MusicListPlayer's onStopChanged.
                            FolderBrowserView.this.refreshAfterChange(isBackground);
                        }
                    }
                });
            }


            @Override
            public void onPlayError (final int errorCode)
            {
                FolderBrowserView.this.handler.post(new Runnable()
                {
                    @Override
                    public void run ()
                    {
                        if (!FolderBrowserView.this.running)
                        {
                            switch (errorCode)
                            {
                                case 0:
                                {
                                    if (FolderBrowserView.this.playerDialog != null)
                                    {
                                        FolderBrowserView.this.dismissPlayerDialog();
                                    }
                                    else
                                    {
                                        FolderBrowserView.this.hideMiniPlayer();
                                    }
                                    FolderBrowserView.this.showError(R.string.LN_NETWORK_TRANSFER_RESULT_FAILED_STRTCP_ERROR_WITH_PORT);
                                    break;
                                }
                                case 1:
                                case 2:
                                {
                                    break;
                                }
                                case 3:
                                {
                                    if (FolderBrowserView.this.playerDialog != null)
                                    {
                                        FolderBrowserView.this.dismissPlayerDialog();
                                    }
                                    else
                                    {
                                        FolderBrowserView.this.hideMiniPlayer();
                                    }

                                    BaseDialog errorDialog = DialogFactory.createButtonDialog(FolderBrowserView.this.context,
                                            1, R.string.LN_MEDIA_PLAYBACK_ERROR_MSG_1,
                                            new DialogFactory.ButtonInfo(R.string.LN_CLOSE_DIALOG_FEEL, 0, false,
                                            new BaseDialog.DismissListener()
                                            {
                                                @Override
                                                public void onDismiss (BaseDialog baseDialog)
                                                {
                                                    DialogManager.getInstance().onStop(FolderBrowserView.this.context);
                                                    // Same restart as the MusicListPlayer case, using
                                                    // LocalMusicListPlayer's current id and play target
                                                    // instead.
                                                    long contentId = LocalMusicListPlayer.getInstance().getCurrentId();

                                                    if (contentId != -1L)
                                                    {
                                                        LocalMusicListPlayer.PlayTarget playTarget = LocalMusicListPlayer.getInstance().getPlayTarget();
                                                        LocalMusicListPlayer.getInstance().setupPlayContentId(contentId, playTarget);
                                                        FolderBrowserView.this.showPlayerDialog(true);
                                                    }
                                                }
                                            }));

                                            DialogManager.getInstance().tryShow(errorDialog, FolderBrowserView.this.context);
                                    break;
                                }

                                default:
                                    Logger.logVoid();
                                    break;
                            }
                        }
                    }
                });
            }

            @Override
            public void onContentListUpdated ()
            {
                FolderBrowserView.this.handler.post(new Runnable()
                {
                    @Override
                    public void run ()
                    {
                        if (!FolderBrowserView.this.running)
                        {
                            if (FolderBrowserView.this.playerDialog != null)
                            {
                                FolderBrowserView.this.playerDialog.enableControls();
                                FolderBrowserView.this.playerDialog.showRecordings();
                                FolderBrowserView.this.playerDialog.reload();
                            }
                        }
                    }
                });
            }

            @Override
            public void onContentListReady ()
            {
                FolderBrowserView.this.handler.post(new Runnable()
                {
                    @Override
                    public void run ()
                    {
                        if (!FolderBrowserView.this.running)
                        {
                            if (FolderBrowserView.this.playerDialog != null)
                            {
                                FolderBrowserView.this.playerDialog.refreshControls();
                            }
                        }
                    }
                });
            }

            @Override
            public void onContentSwitching ()
            {
                final boolean isAlbumArtLoaded = LocalMusicListPlayer.getInstance().isAlbumArtLoaded();
                FolderBrowserView.this.handler.post(new Runnable()
                {
                    @Override
                    public void run ()
                    {
                        if (!FolderBrowserView.this.running)
                        {
                            if (FolderBrowserView.this.playerDialog != null)
                            {
                                FolderBrowserView.this.playerDialog.disableControls();
                                FolderBrowserView.this.playerDialog.hideRecordings();
                            }
                            // As in the other player, the mini player art is updated whether or
                            // not a dialog is open.
                            FolderBrowserView.this.updateMiniPlayer(isAlbumArtLoaded);
                        }
                    }
                });
            }

            @Override
            public void onContentChanged ()
            {
                final boolean isAlbumArtLoaded = LocalMusicListPlayer.getInstance().isAlbumArtLoaded();
                FolderBrowserView.this.handler.post(new Runnable()
                {
                    @Override
                    public void run ()
                    {
                        if (!FolderBrowserView.this.running)
                        {
                            FolderBrowserView.this.pauseMiniPlayer();
                            FolderBrowserView.this.updateMiniPlayer(isAlbumArtLoaded);
                            if (FolderBrowserView.this.playerDialog != null)
                            {
                                FolderBrowserView.this.playerDialog.resetPosition();
                                FolderBrowserView.this.playerDialog.refreshControls();
                                FolderBrowserView.this.playerDialog.scrollToCurrent();
                            }
                        }
                    }
                });
            }

            @Override
            public void onAlbumArtLoading()
            {
            }

            @Override
            public void onAlbumArtLoaded ()
            {
                final boolean isAlbumArtLoaded = LocalMusicListPlayer.getInstance().isAlbumArtLoaded();
                FolderBrowserView.this.handler.post(new Runnable()
                {
                    @Override
                    public void run ()
                    {
                        if (!FolderBrowserView.this.running)
                        {
                            FolderBrowserView.this.updateMiniPlayer(isAlbumArtLoaded);
                            FolderBrowserView.this.folderSelectView.refreshContent();
                        }
                    }
                });
            }

            @Override
            public void onAbortRequested ()
            {
                FolderBrowserView.this.handler.post(new Runnable()
                {
                    @Override
                    public void run ()
                    {
                        if (!FolderBrowserView.this.running)
                        {
                            FolderBrowserView.this.dismissPlayerDialog();
                            FolderBrowserView.this.pauseMiniPlayer();
                        }
                    }
                });
            }
        };

        LocalMusicListPlayer.getInstance().addListener(this.playlistListener);

        // The pendingImport flag set by the constructor is dropped when neither player still has a
        // playback source or play target.
        if (this.pendingImport)
        {
            MusicListPlayer.PlaybackSource recordSource = MusicListPlayer.getInstance().getPlaybackSource();
            LocalMusicListPlayer.PlayTarget playTarget = LocalMusicListPlayer.getInstance().getPlayTarget();

            if (recordSource == null && playTarget == null)
            {
                this.pendingImport = false;
            }
        }

        // refreshState first puts the mini player in step with the players; if the dialog opens
        // next, showPlayerDialog hides the mini player again.
        this.refreshState();

        if (this.pendingImport)
        {
            // Counts as playing when either player reports state 1, unlike the mini player tap and
            // onPause, which read only MusicListPlayer.
            boolean isPlaying = MusicListPlayer.getInstance().getPlayState() == 1
                    || LocalMusicListPlayer.getInstance().getPlayState() == 1;

            this.showPlayerDialog(isPlaying);
        }

        // Only onDeviceAdded does anything; the other device events are ignored.
        this.mediaListener = new RemoteDeviceCache.DeviceStatusListener()
        {
            @Override
            public void onDeviceUpdated (String deviceId)
            {
            }

            @Override
            public void onDeviceLost (String deviceId)
            {
            }

            @Override
            public void onDeviceChanged (String deviceId)
            {
            }

            @Override
            public void onDeviceAdded (String deviceId)
            {
                // The emptiness check runs on the calling thread; only the setLoading call is
                // posted to handler.
                if (FolderBrowserView.this.isListEmpty())
                {
                    FolderBrowserView.this.handler.post(new Runnable()
                    {
                        @Override
                        public void run ()
                        {
                            FolderBrowserView.this.folderSelectView.setLoading(true);
                        }
                    });
                }
            }

            @Override
            public void onDisconnected ()
            {
            }
        };

        RemoteDeviceCache.addStatusListener(this.mediaListener);
        // First load of the folder, with 0 as the first argument and the path and name given to
        // the constructor.
        this.folderSelectView.loadFolder(0, this.folderPath, this.folderName);
    }

    /**
     * Inflates the layout and stores the arguments, with type kept as folderName; child views are
     * not looked up until onHostActivity. With groups true, pendingImport is set when either
     * player already has a playback source or play target.
     */
    public FolderBrowserView (Context context, String path, String type, boolean groups)
    {
        super(context);
        View.inflate(context, R.layout.import_list_view, this);

        this.folderPath = path;
        this.folderName = type;

        if (groups)
        {
            MusicListPlayer.PlaybackSource recordSource = MusicListPlayer.getInstance().getPlaybackSource();
            LocalMusicListPlayer.PlayTarget playTarget = LocalMusicListPlayer.getInstance().getPlayTarget();

            if (recordSource != null || playTarget != null)
            {
                this.pendingImport = true;
            }
        }
    }

    /**
     * A floorContainer holding exactly one child counts as empty; no children or several children
     * both count as not empty.
     */
    public boolean isListEmpty ()
    {
        return (this.folderSelectView.floorContainer.getChildCount() == 1);
    }

    /**
     * Returns the text after the last dot, without the dot, or an empty string when there is no
     * dot: "clip.mp4" gives "mp4", "a.b.jpg" gives "jpg", "README" gives "".
     */
    private String getFileExtension (String path)
    {
        String name = "";
        int index = path.lastIndexOf(".");

        if (index != -1)
        {
            name = path.substring(index + 1);
        }

        return name;
    }

    /**
     * A current id of 0 or more in either player counts as active; the error handlers treat -1 as
     * no item. Inactive closes the dialog, which also hides the mini player. Active shows the mini
     * player unless a dialog covers it, then refreshes titles, time and art, with art counted as
     * loaded if either player reports it.
     */
    private void refreshState ()
    {
        boolean isActive = MusicListPlayer.getInstance().getCurrentContentId() >= 0
                || LocalMusicListPlayer.getInstance().getCurrentId() >= 0;

        if (!isActive)
        {
            this.dismissPlayerDialog();
        }
        else
        {
            if (this.playerDialog == null)
            {
                this.showMiniPlayer();
            }

            this.pauseMiniPlayer();
            boolean isAlbumArtLoaded = MusicListPlayer.getInstance().isAlbumArtLoaded()
                    || LocalMusicListPlayer.getInstance().isAlbumArtLoaded();

            this.updateMiniPlayer(isAlbumArtLoaded);
        }
    }

    /**
     * Shared by both players' play-state callbacks. The flag goes only to an open dialog's
     * buttons; the list and mini player background are refreshed regardless.
     */
    private void refreshAfterChange (boolean isListening)
    {
        if (this.playerDialog != null)
        {
            this.playerDialog.updateButtons(isListening);
        }

        this.folderSelectView.refreshContent();
        this.stopMiniPlayer();
    }

    /**
     * Keeps the mini player and an open dialog's thumbnail in agreement on whether art is shown;
     * the dialog call passes false as its second argument.
     */
    private void updateMiniPlayer (boolean artVisible)
    {
        this.miniPlayer.setArtVisible(artVisible);

        if (this.playerDialog != null)
        {
            this.playerDialog.updateThumbnail(artVisible, false);
        }
    }

    /**
     * Redraws the mini player background and nothing else; visibility is handled by showMiniPlayer
     * and hideMiniPlayer.
     */
    private void stopMiniPlayer ()
    {
        if (this.miniPlayer != null)
        {
            this.miniPlayer.updateBackground();
        }
    }

    /**
     * Calls only refresh methods, namely dialog titles, list content and mini player time text; it
     * does not act on either player.
     */
    private void pauseMiniPlayer ()
    {
        if (this.playerDialog != null)
        {
            this.playerDialog.refreshTitles();
        }

        this.folderSelectView.refreshContent();
        this.miniPlayer.updateTimeText();
    }

    /**
     * The background is redrawn before the mini player becomes visible.
     */
    private void showMiniPlayer ()
    {
        this.stopMiniPlayer();
        this.miniPlayer.setVisibility(VISIBLE);
    }

    private void hideMiniPlayer ()
    {
        this.miniPlayer.setVisibility(GONE);
    }

    /**
     * Works with playerDialog already null: mini player visibility is still set from the players'
     * current ids and the field stays null. With a dialog, the close sound plays only if it is
     * still showing, and DialogManager.onStop is called for this context. The dialogs created in
     * showPlayerDialog also route their own dismissal here.
     */
    private void dismissPlayerDialog ()
    {
        boolean isReady = MusicListPlayer.getInstance().getCurrentContentId() >= 0
                || LocalMusicListPlayer.getInstance().getCurrentId() >= 0;

        if (!isReady)
        {
            this.hideMiniPlayer();
        }
        else
        {
            this.showMiniPlayer();
        }

        if (this.playerDialog != null)
        {
            if (this.playerDialog.isShowing())
            {
                SoundEffectManager.getInstance().play(11);
            }

            DialogManager.getInstance().onStop(context);
        }

        this.playerDialog = null;
    }

    /**
     * Does nothing while a dialog exists, so repeated calls never stack dialogs. MusicListPlayer
     * takes priority: its PlayerDialog is used when it has a current item, otherwise
     * LocalMusicListPlayer's PlaybackDialog. The open sound plays before the choice is made, and
     * the mini player is hidden once the dialog is handed to DialogManager.
     */
    private void showPlayerDialog (boolean isPlaying)
    {
        if (this.playerDialog == null)
        {
            SoundEffectManager.getInstance().play(3);

            if (MusicListPlayer.getInstance().getCurrentContentId() >= 0)
            {
                this.playerDialog = new PlayerDialog(this.context, isPlaying, new BaseDialog.DismissListener()
                {
                    @Override
                    public void onDismiss (BaseDialog baseDialog)
                    {
                        FolderBrowserView.this.dismissPlayerDialog();
                    }
                });
            }
            else if (LocalMusicListPlayer.getInstance().getCurrentId() >= 0)
            {
                this.playerDialog = new PlaybackDialog(this.context, isPlaying, new BaseDialog.DismissListener()
                {
                    @Override
                    public void onDismiss (BaseDialog baseDialog)
                    {
                        FolderBrowserView.this.dismissPlayerDialog();
                    }
                });
            }

            DialogManager.getInstance().tryShow(this.playerDialog, this.context);
            this.hideMiniPlayer();
        }
    }

    /**
     * Reports progress 1 to the host, hides the dim layer, and re-enables the search controls and
     * clear button only when the current item is null or content, the same rule onItemChanged
     * uses; otherwise they stay locked with busyIcon showing.
     */
    private void hideOperationPanel ()
    {
        Logger.logFlag(this.listener != null);
        this.listener.onProgressChanged(1);
        this.listener.updateScreenSize();
        this.overlayLayout.setVisibility(GONE);

        FolderItem item = this.folderSelectView.getCurrentItem();

        if (item == null || item.isContent())
        {
            this.busyIcon.setVisibility(GONE);
            this.actionButton.setEnabled(true);
            this.searchField.setEnabled(true);
            this.clearButton.setEnabled(true);
        }
    }

    /**
     * Locks the search controls and clear button, shows busyIcon and the dim layer, reports
     * progress 2, and hands a fresh ImportMenuView to the host. Import starts enabled only for a
     * content item; with no current item setImportEnabled is not called.
     */
    private void showOperationPanel ()
    {
        Logger.logFlag(this.listener != null);
        this.listener.onProgressChanged(2);
        this.busyIcon.setVisibility(View.VISIBLE);
        this.actionButton.setEnabled(false);
        this.searchField.setEnabled(false);
        this.clearButton.setEnabled(false);
        this.overlayLayout.setVisibility(VISIBLE);
        this.actionPanel = new ImportMenuView(this.context);
        Logger.logFlag(this.listener != null);
        this.listener.onItemSelected(this.actionPanel);

        if (this.folderSelectView.getCurrentItem() != null)
        {
            if (this.folderSelectView.getCurrentItem().isContent())
            {
                this.actionPanel.setImportEnabled(true);
            }
            else
            {
                this.actionPanel.setImportEnabled(false);
            }
        }

        // The four menu slots share one pattern: drop the tap if shouldRefresh is false, show
        // LN_LOADING unless isLoading reports true, then branch on the list type, where 2 works on
        // FolderItem selections and 1 on content id lists; any other type is only logged.
        ImportMenuView.ImportListener importListener = new ImportMenuView.ImportListener()
        {
            @Override
            public void onThirdSelected ()
            {
                if (UiUtility.shouldRefresh())
                {
                    if (FolderBrowserView.this.folderSelectView.isLoading())
                    {
                        if (FolderBrowserView.this.folderSelectView.getListType() == 2)
                        {
                            // The third slot copies: item selections are converted by toFileList,
                            // while id selections go straight to startCopy.
                            List<FolderItem> list = FolderBrowserView.this.folderSelectView.getSelectedItemList();
                            List<ContentEntry> entries = FolderBrowserView.this.toFileList(list);
                            FolderBrowserView.this.startCopyFiles(entries);
                        }
                        else if (FolderBrowserView.this.folderSelectView.getListType() == 1)
                        {
                            List<Integer> ids = FolderBrowserView.this.folderSelectView.getSelectedContentIdList();
                            FolderBrowserView.this.startCopy(ids);
                        }
                        else
                        {
                            Logger.logFlag(false);
                        }
                    }
                    else
                    {
                        FolderBrowserView.this.showError(R.string.LN_LOADING);
                    }
                }
            }

            @Override
            public void onSecondSelected ()
            {
                if (UiUtility.shouldRefresh())
                {
                    if (FolderBrowserView.this.folderSelectView.isLoading())
                    {
                        if (FolderBrowserView.this.folderSelectView.getListType() == 2)
                        {
                            List<FolderItem> list = FolderBrowserView.this.folderSelectView.getSelectedItemList();
                            // The second slot saves the selection with 2 as the operation argument
                            // and opens the destination picker with the send titles. A failed save
                            // shows the file list error and opens nothing.
                            List<StringPair> stringList = FolderBrowserView.this.resolveSources(list);
                            boolean saved = UiUtility.saveListState(FolderBrowserView.this.context,
                                    2, stringList, 2);

                            if (saved)
                            {
                                ActionDispatcher.getInstance().openFolderSelect(FolderBrowserView.this.context, R.string.title_send_to_device,
                                        R.string.detail_select_send_destination, 0, null, null);
                            }
                            else
                            {
                                FolderBrowserView.this.showMessage(1, R.string.LN_NETWORK_TRANSFER_FILE_LIST_ERROR);
                            }
                        }
                        else if (FolderBrowserView.this.folderSelectView.getListType() == 1)
                        {
                            List<Integer> ids = FolderBrowserView.this.folderSelectView.getSelectedContentIdList();
                            boolean saved = UiUtility.saveListState(FolderBrowserView.this.context,
                                    2, ids, 1);

                            if (saved)
                            {
                                ActionDispatcher.getInstance().openFolderSelect(FolderBrowserView.this.context, R.string.title_send_to_device,
                                        R.string.detail_select_send_destination, 0, null, null);
                            }
                            else
                            {
                                FolderBrowserView.this.showMessage(1, R.string.LN_NETWORK_TRANSFER_FILE_LIST_ERROR);
                            }
                        }
                        else
                        {
                            Logger.logFlag(false);
                        }
                    }
                    else
                    {
                        FolderBrowserView.this.showError(R.string.LN_LOADING);
                    }
                }
            }

            @Override
            public void onFourthSelected ()
            {
                if (UiUtility.shouldRefresh())
                {
                    if (FolderBrowserView.this.folderSelectView.isLoading())
                    {
                        if (FolderBrowserView.this.folderSelectView.getListType() == 2)
                        {
                            // The fourth slot deletes, splitting item and id selections the same
                            // way as the copy slot.
                            List<FolderItem> list = FolderBrowserView.this.folderSelectView.getSelectedItemList();
                            List<ContentEntry> entries = FolderBrowserView.this.toFileList(list);
                            FolderBrowserView.this.startDeleteFiles(entries);
                        }
                        else if (FolderBrowserView.this.folderSelectView.getListType() == 1)
                        {
                            List<Integer> ids = FolderBrowserView.this.folderSelectView.getSelectedContentIdList();
                            FolderBrowserView.this.startDeleteIds(ids);
                        }
                        else
                        {
                            Logger.logFlag(false);
                        }
                    }
                    else
                    {
                        FolderBrowserView.this.showError(R.string.LN_LOADING);
                    }
                }
            }

            @Override
            public void onFirstSelected ()
            {
                if (UiUtility.shouldRefresh())
                {
                    if (FolderBrowserView.this.folderSelectView.isLoading())
                    {
                        if (FolderBrowserView.this.folderSelectView.getListType() == 2)
                        {
                            List<FolderItem> list = FolderBrowserView.this.folderSelectView.getSelectedItemList();
                            // The first slot saves with 1 as the operation argument and opens the
                            // picker with the move titles. For item selections the built path list
                            // is also passed to the picker; the id branch opens it without a list.
                            ArrayList<StringPair> stringList = FolderBrowserView.this.resolveSources(list);
                            boolean saved = UiUtility.saveListState(FolderBrowserView.this.context,
                                    1, stringList, 2);

                            if (saved)
                            {
                                ActionDispatcher.getInstance().openFolderSelectWithList(FolderBrowserView.this.context, R.string.title_move_to_device,
                                        R.string.detail_select_move_destination, 0, stringList, null, null);
                            }
                            else
                            {
                                FolderBrowserView.this.showMessage(1, R.string.LN_NETWORK_TRANSFER_FILE_LIST_ERROR);
                            }
                        }
                        else if (FolderBrowserView.this.folderSelectView.getListType() == 1)
                        {
                            List<Integer> ids = FolderBrowserView.this.folderSelectView.getSelectedContentIdList();
                            boolean saved = UiUtility.saveListState(FolderBrowserView.this.context,
                                    1, ids, 1);

                            if (saved)
                            {
                                    ActionDispatcher.getInstance().openFolderSelect(FolderBrowserView.this.context, R.string.title_move_to_device,
                                            R.string.detail_select_move_destination, 0, null, null);
                            }
                            else
                            {
                                FolderBrowserView.this.showMessage(1, R.string.LN_NETWORK_TRANSFER_FILE_LIST_ERROR);
                            }
                        }
                        else
                        {
                            Logger.logFlag(false);
                        }
                    }
                    else
                    {
                        FolderBrowserView.this.showError(R.string.LN_LOADING);
                    }
                }
            }
        };

        this.actionPanel.setListener(importListener);
    }

    /**
     * Returns true at the first entry whose extra field falls outside all four extension groups,
     * and false for an empty list.
     */
    private boolean hasUnsupportedFiles (List<EntryModels.NamedEntry> entries)
    {
        boolean invalid = false;

        for (int i = 0; i < entries.size(); i++)
        {
            String extension = entries.get(i).extra;

            if (!FileSystemUtil.isAudioExtension(extension) && !FileSystemUtil.isJpegTiffExtension(extension)
                    && !FileSystemUtil.isMpegExtension(extension) && !FileSystemUtil.isVideoExtension(extension))
            {
                invalid = true;
                break;
            }
        }

        return invalid;
    }

    /**
     * Returns true at the first item that is a directory or whose extension falls outside the
     * audio, JPEG/TIFF, MPEG and video groups. Content items take the extension from the remote
     * path, others from the local file name; an empty list returns false.
     */
    private boolean collectRecordIds (List<FolderItem> items)
    {
        boolean hasDirectory = false;

        for (int i = 0; i < items.size(); i++)
        {
            FolderItem item = items.get(i);

            if (item.isDirectory())
            {
                hasDirectory = true;
                break;
            }

            String extension;

            if (item.isContent())
            {
                extension = this.getFileExtension(item.getRemoteItem().getPath());
            }
            else
            {
                extension = this.getFileExtension(item.getLocalFile().getName());
            }

            if (FileSystemUtil.isAudioExtension(extension) || FileSystemUtil.isJpegTiffExtension(extension)
                    || FileSystemUtil.isMpegExtension(extension) || FileSystemUtil.isVideoExtension(extension))
            {
                continue;
            }

            hasDirectory = true;
            break;
        }

        return hasDirectory;
    }

    /**
     * Builds transfer entries for the selection. The kind of the first item decides how every item
     * is converted, so the list is expected to hold items of a single kind. An empty list yields
     * an empty result. Kinds 1 to 3 pair a source with a remote item; kinds 4 and 5 wrap a local
     * file path.
     */
    private List<ContentEntry> toFileList (List<FolderItem> items)
    {
        List<ContentEntry> entries = new ArrayList(items.size());

        if (items.isEmpty())
        {
            return entries;
        }

        switch (items.get(0).getKind())
        {
            case 1:
            case 2:
            case 3:
            {
                for (int i = 0; i < items.size(); i++)
                {
                    FolderItem item = items.get(i);
                    // Each entry pairs the item's source with its remote item, taken as they are.
                    entries.add(new ContentEntry(item.getSource(), item.getRemoteItem()));
                }
                break;
            }
            case 4:
            case 5:
            {
                for (int i = 0; i < items.size(); i++)
                {
                    FolderItem item = items.get(i);
                    // A new File is built from the local file's path rather than reusing the
                    // item's File object.
                    entries.add(new ContentEntry(new File(item.getLocalFile().getPath())));
                }
                break;
            }
            // An unknown kind is logged and the empty list is returned.
            default:
                Logger.logFlag(false);
        }

        return entries;
    }

    /**
     * Builds the path list saved before the destination picker opens. The first item's kind picks
     * the form for all items: kinds 1 to 3 pair the source's device key with the remote path, and
     * kinds 4 and 5 hold only the local path. An empty list or an unknown kind yields an empty
     * list.
     */
    private ArrayList<StringPair> resolveSources (List<FolderItem> items)
    {
        ArrayList<StringPair> sources = new ArrayList(items.size());

        if (items.isEmpty())
        {
            return sources;
        }

        switch (items.get(0).getKind())
        {
            case 1:
            case 2:
            case 3:
            {
                for (int i = 0; i < items.size(); i++)
                {
                    sources.add(new StringPair(items.get(i).getSource().getDeviceKey(), items.get(i).getRemoteItem().getPath()));
                }
                break;
            }
            case 4:
            case 5:
            {
                for (int i = 0; i < items.size(); i++)
                {
                    File file = items.get(i).getLocalFile();
                    sources.add(new StringPair(file.getPath()));
                }
                break;
            }
            default:
                Logger.logFlag(false);
        }

        return sources;
    }

    /**
     * Loading turns allowRefresh off, so onFlagsChanged skips list updates until this reports not
     * loading.
     */
    @Override
    public void onStatusFlag(boolean isLoading)
    {
        this.allowRefresh = !isLoading;
    }

    /**
     * Closes the dialog while the players are still registered, then removes the three listeners
     * added in onHostActivity, releases the mini player and clears the list items.
     */
    @Override
    public void releaseSession()
    {
        super.releaseSession();
        this.dismissPlayerDialog();
        MusicListPlayer.getInstance().removeListener(this.recordListener);
        LocalMusicListPlayer.getInstance().removeListener(this.playlistListener);
        RemoteDeviceCache.removeStatusListener(this.mediaListener);
        this.miniPlayer.release();
        this.folderSelectView.clearItems();
    }

    // Restores the saved selection and operation type, then runs the operation against the chosen destination
    @Override
    public void onSourceSelected (StringPair destination)
    {
        // Select mode is left before anything is read, so the list returns to normal even when the
        // stored state turns out to be missing.
        this.folderSelectView.exitSelectMode();
        Integer listType = (Integer) FileSystemUtil.readObjectFromFile(this.context.getFilesDir() + File.separator + "ListType.dat");
        Object fileList = FileSystemUtil.readObjectFromFile(this.context.getFilesDir() + File.separator + "FileList.dat");
        Integer operationType = (Integer) FileSystemUtil.readObjectFromFile(this.context.getFilesDir() + File.separator + "OperationType.dat");

        // All three stored objects must be present, or the state-lost message is shown and nothing
        // runs. List type 2 goes to the file operations and 1 to the id operations; within each,
        // operation 1 sends and 2 moves to the given destination, and other values are only
        // logged.
        if (listType != null && fileList != null && operationType != null)
        {
            if (listType.intValue() == 2)
            {
                List list = (List) UiUtility.cast(fileList);
                Logger.logFlag(!list.isEmpty());

                switch (operationType)
                {
                    case 1:
                        this.startSendFiles(list, destination);
                        break;
                    case 2:
                        this.startMoveFiles(list, destination);
                        break;
                    default:
                        Logger.logFlag(false);
                        break;
                }
            }
            else if (listType.intValue() == 1)
            {
                List list = (List) UiUtility.cast(fileList);
                Logger.logFlag(!list.isEmpty());

                switch (operationType)
                {
                    case 1:
                        this.startSendIds(list, destination);
                        break;
                    case 2:
                        this.startMoveIds(list, destination);
                        break;
                    default:
                        Logger.logFlag(false);
                        break;
                }
            }
            else
            {
                Logger.logFlag(false);
            }
        }
        else
        {
            this.showMessageWithAction(1, R.string.msg_operation_state_lost, 1);
        }
    }

    /**
     * Reports busy whenever the list can still go back.
     */
    @Override
    public boolean isBusy()
    {
        return this.folderSelectView.canGoBack();
    }

    /**
     * Detaches the device listener and stops mini player updates; onFlagsChanged reverses both.
     */
    @Override
    public void onResume()
    {
        RemoteDeviceCache.removeStatusListener(this.mediaListener);
        this.miniPlayer.stopUpdates();
    }

    /**
     * Hides the keyboard, notifies the host, and opens the player dialog with MusicListPlayer's
     * play state; showPlayerDialog does nothing if a dialog is already open.
     */
    @Override
    public void onPause()
    {
        InputMethodManager inputManager = (InputMethodManager) this.context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(this.getWindowToken(), 0);

        if (this.listener != null)
        {
            this.listener.onPlaybackStopped();
        }

        boolean isPlaying = MusicListPlayer.getInstance().getPlayState() == 1;
        this.showPlayerDialog(isPlaying);
    }

    /**
     * Re-adds the device listener and restarts mini player updates. While allowRefresh holds, the
     * list goes into loading when isLoading or isActive is set; the mini player and dialog are
     * resynced either way, and the SettingsDatabaseChanged setting is reset to false.
     */
    @Override
    public void onFlagsChanged(boolean isLoading, boolean isActive, boolean isIdle)
    {
        RemoteDeviceCache.addStatusListener(this.mediaListener);

        if (this.allowRefresh)
        {
            this.folderSelectView.setLoading(isLoading || isActive);
            this.folderSelectView.refreshFloorViews();
        }

        this.miniPlayer.restartUpdates();
        this.refreshState();
        SettingsStore.getInstance().putBoolean("SettingsDatabaseChanged", false);
    }

    /**
     * Passes the text to applySearch, whereas onWarning and onPathChanged both call search.
     */
    @Override
    public void onMessage (String data)
    {
        this.folderSelectView.applySearch(data);
    }

    @Override
    public void onWarning (String data)
    {
        this.folderSelectView.search(data);
    }

    /**
     * In grid mode the host learns whether the list is selectable but not navigable; other modes
     * do nothing here.
     */
    @Override
    public void onCancel ()
    {
        if (UiUtility.shouldRefresh())
        {
            if (this.folderSelectView.isGridMode())
            {
                this.listener.onLoadingChanged(this.folderSelectView.isSelectable() && !this.folderSelectView.isNavigable());
            }
        }
    }

    /**
     * Setting the text goes through the TextWatcher, which searches only if the text changed; the
     * cursor is then moved to the end of the new text.
     */
    @Override
    public void onDestination (String data)
    {
        this.searchField.setText(data);
        this.searchField.setSelection(data.length());
    }

    @Override
    public void onPathChanged (String data)
    {
        this.folderSelectView.search(data);
    }

    /**
     * Any error message closes the player dialog; the message text itself is not used.
     */
    @Override
    public void onError (String msg)
    {
        this.dismissPlayerDialog();
    }

    @Override
    public void onFinish ()
    {
        this.folderSelectView.enterSelectMode();
    }

    /**
     * Acts only when shouldRefresh allows it and no DialogManager dialog is showing. Grid mode
     * reports the same flag as onCancel, and the alternate mode pauses the list.
     */
    @Override
    public void onDismiss ()
    {
        if (UiUtility.shouldRefresh())
        {
            DialogManager dialogManager = DialogManager.getInstance();
            Dialog baseDialog = dialogManager.getDialog(this.context);

            if (baseDialog == null || !baseDialog.isShowing())
            {
                if (this.folderSelectView.isGridMode())
                {
                    this.listener.onLoadingChanged(this.folderSelectView.isSelectable() && !this.folderSelectView.isNavigable());
                }
                else if (this.folderSelectView.isAlternateMode())
                {
                    this.folderSelectView.pause();
                }
            }
        }
    }

    @Override
    public void onTransferEnd ()
    {
        this.folderSelectView.refreshList();
    }

    /**
     * Runs the inherited stop first, then resets the list's dimensions.
     */
    @Override
    public void stopTransfer()
    {
        super.stopTransfer();
        this.folderSelectView.initDimensions();
    }

    /**
     * An open player dialog is closed through dismissPlayerDialog; only without one does the call
     * reach the inherited handling.
     */
    @Override
    public void dismissDialog ()
    {
        if (this.playerDialog != null)
        {
            this.dismissPlayerDialog();
        }
        else
        {
            super.dismissDialog();
        }
    }
}
