/*
 * Shows the app settings screen for nickname, background music and cache database location,
 * storing each choice in SettingsStore as the user taps it. onResume fills the screen from stored
 * values and then registers a device listener that reports a lost device; onPause unregisters it.
 * Long work runs on plain threads, and each result that touches views is posted back through
 * handler, which onResume creates on the UI thread. The loaded flag tells filling the screen apart
 * from a user change, so only a user change moves the database. A failed move to the SD card
 * triggers one move back to internal memory, and the chain stops if that move also fails.
 */
package com.ralverio.nasneaccess.settings;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.FileSystemUtil;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.MusicListPlayer;
import com.ralverio.nasneaccess.common.NicknameManager;
import com.ralverio.nasneaccess.common.NicknameManager.ResultCallback;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.common.RemoteDeviceCache.DeviceStatusListener;
import com.ralverio.nasneaccess.common.ui.BaseDialog;
import com.ralverio.nasneaccess.common.ui.BaseDialog.DismissListener;
import com.ralverio.nasneaccess.common.ui.DialogFactory;
import com.ralverio.nasneaccess.common.ui.DialogFactory.ButtonInfo;
import com.ralverio.nasneaccess.common.ui.DialogManager;
import com.ralverio.nasneaccess.common.ui.NcbBaseActivity;
import com.ralverio.nasneaccess.common.ui.SoundEffectManager;
import com.ralverio.nasneaccess.common.ui.TextInputDialog;
import com.ralverio.nasneaccess.common.ui.UiUtility;
import com.ralverio.nasneaccess.header.BaseHeaderView;
import com.ralverio.nasneaccess.header.HeaderClickListener;
import com.ralverio.nasneaccess.header.HeaderViewFactory;
import com.ralverio.nasneaccess.preferences.SettingsStore;
import com.draratro.dali.telepathyandroidclientlibrary.TpServiceClient;
import com.draratro.dali.telepathyandroidclientlibrary.database.CacheDataBaseManager;
import com.draratro.dali.telepathyandroidclientlibrary.database.CacheDataBaseManager.StorageType;

public class NcbSettingsActivity extends NcbBaseActivity implements HeaderClickListener
{
    /**
     * Keys into SettingsStore: the BGM flag, the database location as 0 (internal memory) or 1 (SD
     * card), and a flag set to true each time the user confirms a database move.
     */
    private static final String SETTINGS_BGM = "SettingsBgm";
    private static final String SETTINGS_DATABASE = "SettingsDatabase";
    private static final String SETTINGS_DATABASE_CHANGED = "SettingsDatabaseChanged";

    /**
     * False while onResume applies stored values, so setDatabaseLocation only updates the screen;
     * once true, a location change also starts moveDatabase. The failure path in moveDatabase also
     * clears it briefly, to mark the SD card without moving.
     */
    private boolean loaded = false;
    /**
     * Created lazily in the first onResume, which runs on the UI thread, so runnables posted to it
     * from worker threads and callbacks run on the UI thread. Code that posts to it relies on
     * onResume having run.
     */
    private Handler handler = null;
    /**
     * True when onResume closed the activity at once; onPause then skips removing channelListener,
     * which onResume never added in that case.
     */
    private boolean blocked = false;
    /**
     * Added at the end of onResume and removed in onPause; of its callbacks only onDeviceLost does
     * anything, the others are empty.
     */
    private DeviceStatusListener channelListener = new DeviceStatusListener()
    {
        @Override
        public void onDisconnected()
        {
        }

        @Override
        public void onDeviceLost(String deviceUUID)
        {
            // The callback may arrive off the UI thread, so the dialog work is posted to handler.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The connection error is skipped while a dialog of this activity is showing,
                    // so a progress or confirm dialog already on screen keeps its place; its OK
                    // only closes it.
                    if ((DialogManager.getInstance().getDialog(NcbSettingsActivity.this) == null)
                            || (DialogManager.getInstance().getDialog(NcbSettingsActivity.this).isShowing() == false))
                    {
                        BaseDialog dialog = DialogFactory.createButtonDialog(NcbSettingsActivity.this,
                                1, R.string.error_connection_error,
                                new ButtonInfo(R.string.dialog_ok, 0, false,
                                        new DismissListener()
                                        {
                                            @Override
                                            public void onDismiss(BaseDialog dialogIn)
                                            {
                                                DialogManager.getInstance().onStop(
                                                        NcbSettingsActivity.this);
                                            }
                                        }));
                        DialogManager.getInstance().tryShow(dialog, NcbSettingsActivity.this);
                    }
                }
            });
        }

        @Override
        public void onDeviceUpdated(String deviceUUID)
        {
        }

        @Override
        public void onDeviceChanged(String deviceUUID)
        {
        }

        @Override
        public void onDeviceAdded(String deviceUUID)
        {
        }
    };

    /**
     * Fills the screen from stored values: the nickname from NicknameManager, BGM defaulting to
     * on, and the database location defaulting to 0. onResume keeps loaded false around this call,
     * so setDatabaseLocation writes back the same value without moving the database.
     */
    private void updateScreenSize()
    {
        SettingsStore p = SettingsStore.getInstance();
        applyName(true, NicknameManager.getInstance().getNickname());
        setBgmEnabled(p.getBoolean(SETTINGS_BGM, true));
        setDatabaseLocation(p.getInt(SETTINGS_DATABASE, 0));
    }

    /**
     * Posts a one-button dialog whose OK only closes it; the post lets worker threads call it.
     * Unlike showErrorMessage, dismissing it leaves the database location alone.
     */
    private void showMessageDialog(BaseDialog dialog, final int id)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // reclaim modal
                DialogManager.getInstance().onStop(NcbSettingsActivity.this);

                // display it
                BaseDialog d2 = DialogFactory.createButtonDialog(NcbSettingsActivity.this,
                        1, id, new ButtonInfo(R.string.dialog_ok, 0,
                                false, new DismissListener()
                                {
                                    @Override
                                    public void onDismiss(BaseDialog dialog)
                                    {
                                        DialogManager.getInstance()
                                                .onStop(NcbSettingsActivity.this);
                                    }
                                }));
                DialogManager.getInstance().tryShow(d2, NcbSettingsActivity.this);
            }
        });
    }

    /**
     * Shows a progress dialog on the calling thread, which must be the UI thread, then moves the
     * cache database on a worker thread. Each exit path closes the progress dialog through a
     * posted DialogManager.onStop, either directly or inside showErrorMessage or
     * showMessageDialog.
     */
    private void moveDatabase(final CacheDataBaseManager.StorageType location)
    {
        // block out screen
        final BaseDialog dialog = DialogFactory.createMessageDialog(this,
                R.string.message_operation_in_progress);
        DialogManager.getInstance().tryShow(dialog, this);

        // move in background
        (new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // handle card issues
                if (location == StorageType.SDCARD)
                {
                    // getExternalFilesDir returns null when shared storage is not available;
                    // dismissing either error below calls setDatabaseLocation(0), which switches
                    // the choice back to internal memory.
                    if (getExternalFilesDir(null) == null)
                    {
                        showErrorMessage(R.string.error_no_storage_available);
                        return;
                    }
                    else if (!FileSystemUtil.isWritable(getExternalFilesDir(null).getAbsolutePath()))
                    {
                        showErrorMessage(R.string.error_database_move_failed);
                        return;
                    }
                }

                // move
                if (CacheDataBaseManager.getInstance(NcbSettingsActivity.this).changeStorage(
                        location) == false)
                {
                    if (location == StorageType.SDCARD)
                    {
                        // dismissing this dialog resets the choice to internal memory
                        showErrorMessage(R.string.error_database_move_failed);
                    }
                    else
                    {
                        // the database stays on the SD card, so show and store that
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Clearing loaded makes setDatabaseLocation(1) store the value and
                                // select the SD image without calling moveDatabase again.
                                loaded = false;
                                setDatabaseLocation(1);
                                loaded = true;
                            }
                        });
                        // Posted after the location update to the same handler, so the screen
                        // already shows the SD card when the error dialog appears. Its OK leaves
                        // the location as it is.
                        showMessageDialog(null, R.string.error_database_move_failed);
                    }
                    return;
                }

                // dismiss when done
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        DialogManager.getInstance().onStop(NcbSettingsActivity.this);
                    }
                });
            }
        })).start();
    }

    /**
     * With settingsLoad true, only shows name in the label. Otherwise it sends name to
     * NicknameManager behind a progress dialog and updates the label once the result arrives,
     * unless the result marks a failure.
     */
    private void applyName(boolean settingsLoad, final String name)
    {
        if (settingsLoad)
        {
            // displays nickname
            TextView tv = (TextView) findViewById(R.id.nickname);
            tv.setText(name);
        }
        else
        {
            // block out screen
            final BaseDialog dialog = DialogFactory.createMessageDialog(this,
                    R.string.message_setting_nickname);
            DialogManager.getInstance().tryShow(dialog, this);

            // change name
            NicknameManager.getInstance().setNickname(name, new ResultCallback()
            {
                @Override
                public void onResult(final int result)
                {
                    // dismiss when done
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            DialogManager.getInstance().onStop(NcbSettingsActivity.this);

                            // Only result value 2 counts as failure: the label keeps its old text
                            // and an error dialog follows. Any other value shows the new name.
                            if (result == 2)
                            {
                                // show error if it occurred
                                showMessageDialog(dialog, R.string.error_setting_nickname);
                            }
                            else
                            {
                                // show it otherwise
                                TextView tv = (TextView) findViewById(R.id.nickname);
                                tv.setText(name);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Stores the flag and selects exactly one image of the on/off pair. The click listeners read
     * that selection to ignore taps on the active choice.
     */
    private void setBgmEnabled(boolean enabled)
    {
        // store value
        SettingsStore p = SettingsStore.getInstance();
        p.putBoolean(SETTINGS_BGM, enabled);

        // update UI
        ImageView on = (ImageView) findViewById(R.id.settings_bgm_on);
        ImageView off = (ImageView) findViewById(R.id.settings_bgm_off);
        on.setSelected(enabled);
        off.setSelected(!enabled);
    }

    /**
     * The value is stored before it is checked, so even an unknown value is persisted. 0 selects
     * internal memory and 1 selects the SD card; when loaded is true, each also starts
     * moveDatabase. Any other value leaves both images as they were and only logs.
     */
    private void setDatabaseLocation(int location)
    {
        // store value
        SettingsStore p = SettingsStore.getInstance();
        p.putInt(SETTINGS_DATABASE, location);

        // update UI
        ImageView internal = (ImageView) findViewById(R.id.settings_database_internal);
        ImageView sdcard = (ImageView) findViewById(R.id.settings_database_sdcard);
        if (location == 0)
        {
            internal.setSelected(true);
            sdcard.setSelected(false);

            if (loaded)
            {
                moveDatabase(StorageType.INT_MEMORY);
            }
        }
        else if (location == 1)
        {
            internal.setSelected(false);
            sdcard.setSelected(true);

            if (loaded)
            {
                moveDatabase(StorageType.SDCARD);
            }
        }
        else
            Logger.logVoid();
    }

    /**
     * Posted like showMessageDialog so worker threads can call it, but dismissing it calls
     * setDatabaseLocation(0). With loaded true, that switches the choice back to internal memory
     * and starts a move there.
     */
    private void showErrorMessage(final int id)
    {
        // display error
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // reclaim modal
                DialogManager.getInstance().onStop(NcbSettingsActivity.this);

                // display it
                BaseDialog d = DialogFactory.createButtonDialog(NcbSettingsActivity.this,
                        1, id, new ButtonInfo(R.string.dialog_ok, 0,
                                false, new DismissListener()
                                {
                                    @Override
                                    public void onDismiss(BaseDialog dialog)
                                    {
                                        DialogManager.getInstance().onStop(
                                                NcbSettingsActivity.this);
                                        setDatabaseLocation(0);
                                    }
                                }));
                DialogManager.getInstance().tryShow(d, NcbSettingsActivity.this);
            }
        });
    }

    /**
     * Returns the nickname label's current text, which the nickname input dialog uses as its
     * starting text.
     */
    private String onPlaybackStopped()
    {
        TextView tv = (TextView) findViewById(R.id.nickname);
        return tv.getText().toString();
    }

    /**
     * Wires each button on the screen. Each handler does nothing unless UiUtility.shouldRefresh
     * returns true. The toggle handlers also ignore taps on the image that is already selected, so
     * tapping the active choice stores nothing and plays no sound.
     */
    private void setupClickListeners()
    {
        UiUtility.extendRefreshDeadline();

        // input nickname
        ImageView nicknameButton = (ImageView) findViewById(R.id.nickname_button);
        nicknameButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (UiUtility.shouldRefresh())
                {
                    // play
                    SoundEffectManager.getInstance().play(8);

                    // 'enter nickname here' dialog
                    TextInputDialog dialog = DialogFactory.createTextInputDialog(
                            NcbSettingsActivity.this, R.string.title_enter_nickname, onPlaybackStopped(), false,
                            false, 20, new ButtonInfo(R.string.dialog_enter, 0, false,
                                    new DismissListener()
                                    {
                                        @Override
                                        public void onDismiss(BaseDialog dialogIn)
                                        {
                                            DialogManager.getInstance().onStop(
                                                    NcbSettingsActivity.this);
                                            TextInputDialog dialog = (TextInputDialog) dialogIn;
                                            String text = dialog.getText();
                                            // Example: a 21-character entry shows the too-long
                                            // error and leaves the nickname unchanged; 20
                                            // characters or fewer go to applyName(false, ...),
                                            // which sends the name to NicknameManager.
                                            if (text.length() > 20)
                                                showMessageDialog(dialog,
                                                        R.string.error_nickname_too_long);
                                            else
                                                applyName(false, text);
                                        }
                                    }), new ButtonInfo(R.string.dialog_cancel, 1,
                                    true, new DismissListener()
                                    {
                                        @Override
                                        public void onDismiss(BaseDialog dialog)
                                        {
                                            DialogManager.getInstance().onStop(
                                                    NcbSettingsActivity.this);
                                        }
                                    }));
                    DialogManager.getInstance().tryShow(dialog, NcbSettingsActivity.this);
                }
            }
        });

        // bgm on
        ImageView bgmOnButton = (ImageView) findViewById(R.id.settings_bgm_on);
        bgmOnButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (UiUtility.shouldRefresh())
                {
                    if (view.isSelected() == false)
                    {
                        setBgmEnabled(true);
                        SoundEffectManager.getInstance().play(8);
                    }
                }
            }
        });

        // bgm off
        ImageView bgmOffButton = (ImageView) findViewById(R.id.settings_bgm_off);
        bgmOffButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (UiUtility.shouldRefresh())
                {
                    if (view.isSelected() == false)
                    {
                        setBgmEnabled(false);
                        SoundEffectManager.getInstance().play(8);
                    }
                }
            }
        });

        // database internal
        ImageView databaseInternalButton = (ImageView) findViewById(R.id.settings_database_internal);
        databaseInternalButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (UiUtility.shouldRefresh())
                {
                    if (view.isSelected() == false)
                    {
                        // play
                        SoundEffectManager.getInstance().play(8);

                        // has confirm dialog
                        BaseDialog d = DialogFactory
                                .createConfirmDialog(NcbSettingsActivity.this,
                                        R.string.message_confirm_move,
                                        new ButtonInfo(R.string.dialog_yes, 0,
                                                false, new DismissListener()
                                                {
                                                    @Override
                                                    public void onDismiss(BaseDialog dialogIn)
                                                    {
                                                        DialogManager.getInstance().onStop(
                                                                NcbSettingsActivity.this);
                                                        // loaded is true by now, so this stores 0 and starts
                                                        // moveDatabase to internal memory. The changed flag
                                                        // is then stored, and MusicListPlayer.abort runs on
                                                        // its own thread, in parallel with the move.
                                                        setDatabaseLocation(0);
                                                        SettingsStore p = SettingsStore
                                                                .getInstance();
                                                        p.putBoolean(SETTINGS_DATABASE_CHANGED,
                                                                true);
                                                        (new Thread(new Runnable()
                                                        {
                                                            @Override
                                                            public void run()
                                                            {
                                                                MusicListPlayer.getInstance()
                                                                        .abort();
                                                            }
                                                        })).start();
                                                    }
                                                }), new ButtonInfo(R.string.dialog_no, 1,
                                                true, new DismissListener()
                                                {
                                                    @Override
                                                    public void onDismiss(BaseDialog dialog)
                                                    {
                                                        DialogManager.getInstance().onStop(
                                                                NcbSettingsActivity.this);
                                                    }
                                                }));
                        DialogManager.getInstance().tryShow(d, NcbSettingsActivity.this);
                    }
                }
            }
        });

        // database sd card
        ImageView databaseSdcardButton = (ImageView) findViewById(R.id.settings_database_sdcard);
        databaseSdcardButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (UiUtility.shouldRefresh())
                {
                    if (view.isSelected() == false)
                    {
                        // does card exist?
                        String state = Environment.getExternalStorageState();
                        // Only MEDIA_MOUNTED allows a move; any other state shows the no-storage
                        // error without the click sound. moveDatabase checks the storage directory
                        // and its writability again before moving.
                        if (Environment.MEDIA_MOUNTED.compareTo(state) == 0)
                        {
                            // play
                            SoundEffectManager.getInstance().play(8);

                            // has confirm dialog
                            BaseDialog d = DialogFactory
                                    .createConfirmDialog(
                                            NcbSettingsActivity.this,
                                            R.string.message_confirm_move,
                                            new ButtonInfo(R.string.dialog_yes, 0,
                                                    false, new DismissListener()
                                                    {
                                                        @Override
                                                        public void onDismiss(BaseDialog dialogIn)
                                                        {
                                                            DialogManager.getInstance().onStop(
                                                                    NcbSettingsActivity.this);
                                                            // Same as the internal-memory case, but with
                                                            // location 1, so moveDatabase targets the SD card.
                                                            setDatabaseLocation(1);
                                                            SettingsStore p = SettingsStore
                                                                    .getInstance();
                                                            p.putBoolean(
                                                                    SETTINGS_DATABASE_CHANGED,
                                                                    true);
                                                            Thread t = new Thread(new Runnable()
                                                            {
                                                                @Override
                                                                public void run()
                                                                {
                                                                    MusicListPlayer.getInstance()
                                                                            .abort();
                                                                }
                                                            });
                                                            t.start();
                                                        }
                                                    }), new ButtonInfo(R.string.dialog_no, 1,
                                                    true, new DismissListener()
                                                    {
                                                        @Override
                                                        public void onDismiss(BaseDialog dialog)
                                                        {
                                                            DialogManager.getInstance().onStop(
                                                                    NcbSettingsActivity.this);
                                                        }
                                                    }));
                            DialogManager.getInstance().tryShow(d, NcbSettingsActivity.this);
                        }
                        else
                        {
                            // has ok dialog
                            BaseDialog d = DialogFactory.createButtonDialog(
                                    NcbSettingsActivity.this, 1,
                                    R.string.error_no_storage_available,
                                    new ButtonInfo(R.string.dialog_ok, 0, false,
                                            new DismissListener()
                                            {
                                                @Override
                                                public void onDismiss(BaseDialog dialog)
                                                {
                                                    DialogManager.getInstance().onStop(
                                                            NcbSettingsActivity.this);
                                                }
                                            }));
                            DialogManager.getInstance().tryShow(d, NcbSettingsActivity.this);
                        }
                    }
                }
            }
        });
    }

    /**
     * Called when an action occurs.
     * 
     * @param id is the ID of the action.
     */
    @Override
    public void onAction(int id)
    {
        // The header calls this, since onCreate sets this activity as its listener: it plays sound
        // 1 and closes the screen.
        if (UiUtility.shouldRefresh())
        {
            // play
            SoundEffectManager.getInstance().play(1);
            finish();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // did user press back?
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK))
        {
            // play
            SoundEffectManager.getInstance().play(1);
            finish();
            return false;
        }

        // do default
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The inherited telepathyClient is set before super.onCreate, so any use of it by the base
        // class during creation sees this client.
        telepathyClient = new TpServiceClient(this);
        super.onCreate(savedInstanceState);

        // window
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.settings_screen);

        // header
        BaseHeaderView headerView = HeaderViewFactory.createIconTextView(this,
                R.drawable.screen_icon_b, getString(R.string.header_settings), R.drawable.header_back);
        headerView.setListener(this);
        LinearLayout ll = (LinearLayout) findViewById(R.id.content_header);
        ll.addView(headerView);

        // setup click listeners
        setupClickListeners();
    }

    @Override
    protected void onPause()
    {
        // This matches the addStatusListener call at the end of onResume.
        if (!blocked)
            RemoteDeviceCache.removeStatusListener(channelListener);

        // do default
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // finish right away when requested
        blocked = shouldSkipDialog(true);
        if (blocked)
        {
            finish();
            return;
        }

        // reset pending
        resetPending();

        // Created only once, so runnables posted before a pause still reach the same handler after
        // the activity resumes.
        if (handler == null)
            handler = new Handler();

        // get settings
        loaded = false;
        updateScreenSize();

        // listen for device status changes
        RemoteDeviceCache.addStatusListener(channelListener);
        loaded = true;
    }
}
