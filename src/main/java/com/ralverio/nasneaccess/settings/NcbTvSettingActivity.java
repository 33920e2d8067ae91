/*
 * Shows the TV settings screen: the chosen live-list device with its name and logo, plus two
 * on/off options stored in SettingsStore. Picking a device opens a device list, checks that device
 * on a worker thread through RemoteDeviceCache, and only then stores it with selectChannel and
 * shows a confirmation. The logo thumbnail is fetched on its own thread. Workers and listener
 * callbacks reach the views only through handler, which onResume creates on the UI thread.
 * onResume fills the screen and registers channelListener, which redraws the logo when devices
 * change or are lost; onPause removes it.
 */
package com.ralverio.nasneaccess.settings;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.ConnectionIcons;
import com.ralverio.nasneaccess.common.LiveListSettings;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.common.RemoteDeviceCache.DeviceStatusListener;
import com.ralverio.nasneaccess.common.ThumbnailCache;
import com.ralverio.nasneaccess.common.ui.BaseDialog;
import com.ralverio.nasneaccess.common.ui.BaseDialog.DismissListener;
import com.ralverio.nasneaccess.common.ui.DeviceListDialog;
import com.ralverio.nasneaccess.common.ui.DeviceListDialog.DeviceListListener;
import com.ralverio.nasneaccess.common.ui.DialogFactory;
import com.ralverio.nasneaccess.common.ui.DialogFactory.ButtonInfo;
import com.ralverio.nasneaccess.common.ui.DialogManager;
import com.ralverio.nasneaccess.common.ui.NcbBaseActivity;
import com.ralverio.nasneaccess.common.ui.SoundEffectManager;
import com.ralverio.nasneaccess.common.ui.StatusDialog;
import com.ralverio.nasneaccess.common.ui.UiUtility;
import com.ralverio.nasneaccess.header.BaseHeaderView;
import com.ralverio.nasneaccess.header.HeaderClickListener;
import com.ralverio.nasneaccess.header.HeaderViewFactory;
import com.ralverio.nasneaccess.preferences.SettingsStore;
import com.draratro.dali.telepathyandroidclientlibrary.TpServiceClient;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;
import com.draratro.dali.telepathyandroidclientlibrary.settings.NasneDevice.ThumbnailFormat;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice;

public class NcbTvSettingActivity extends NcbBaseActivity implements HeaderClickListener
{
    /**
     * Keys into SettingsStore; SETTINGS_LIVE_LIST_CHANGED is set to true each time selectChannel
     * stores a device.
     */
    private static final String TV_SUB_CHANNEL = "TvSubChannel";
    private static final String TV_DISABLE_CHANNEL = "TvDisableChannel";
    private static final String SETTINGS_LIVE_LIST_CHANGED = "SettingsLiveListChanged";

    /**
     * Created in the first onResume on the UI thread, so posts from worker threads and device
     * callbacks run on the UI thread.
     */
    private Handler handler = null;
    /**
     * True when onResume closed the activity at once; onPause then skips removing a listener that
     * was never added.
     */
    private boolean blocked = false;
    /**
     * Lost, updated and changed events redraw the logo for the stored live-list id; onDisconnected
     * and onDeviceAdded do nothing.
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
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The connection error is shown only when no dialog of this activity is
                    // showing. Its OK redraws the logo, which falls back to the default image when
                    // the device's status code is 0 or the device is no longer cached.
                    if ((DialogManager.getInstance().getDialog(NcbTvSettingActivity.this) == null)
                            || (DialogManager.getInstance().getDialog(NcbTvSettingActivity.this).isShowing() == false))
                    {
                        BaseDialog dialog = DialogFactory.createButtonDialog(
                                NcbTvSettingActivity.this, 1,
                                R.string.error_connection_error,
                                new ButtonInfo(R.string.dialog_ok, 0, false,
                                        new DismissListener()
                                        {
                                            @Override
                                            public void onDismiss(BaseDialog dialogIn)
                                            {
                                                DialogManager.getInstance().onStop(
                                                        NcbTvSettingActivity.this);
                                                String live = (new LiveListSettings())
                                                        .getLiveListId();
                                                showChannelLogo(live);
                                            }
                                        }));
                        DialogManager.getInstance().tryShow(dialog, NcbTvSettingActivity.this);
                    }
                }
            });
        }

        @Override
        public void onDeviceUpdated(String deviceUUID)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // A new LiveListSettings is read each time, so the id reflects the most recent
                    // selectChannel.
                    String live = (new LiveListSettings()).getLiveListId();
                    showChannelLogo(live);
                }
            });
        }

        @Override
        public void onDeviceChanged(String deviceUUID)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    String live = (new LiveListSettings()).getLiveListId();
                    showChannelLogo(live);
                }
            });
        }

        @Override
        public void onDeviceAdded(String deviceUUID)
        {
        }
    };

    /**
     * Fills the screen from stored values: the logo and name for the stored live-list id, sub
     * channel defaulting to off and disable channel defaulting to on. The two setters only store
     * and redraw, so running this again on each resume has no other effect.
     */
    private void updateScreenSize()
    {
        SettingsStore p = SettingsStore.getInstance();
        showChannelLogo((new LiveListSettings()).getLiveListId());
        setSubChannelEnabled(p.getBoolean(TV_SUB_CHANNEL, false));
        setDisableChannelEnabled(p.getBoolean(TV_DISABLE_CHANNEL, true));
    }

    /**
     * Posts a one-button dialog whose OK only closes it; the post lets worker threads call it.
     */
    private void showMessageDialog(BaseDialog dialog, final int id)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // reclaim modal
                DialogManager.getInstance().onStop(NcbTvSettingActivity.this);

                // display it
                BaseDialog d2 = DialogFactory.createButtonDialog(NcbTvSettingActivity.this,
                        1, id, new ButtonInfo(R.string.dialog_ok, 0,
                                false, new DismissListener()
                                {
                                    @Override
                                    public void onDismiss(BaseDialog dialog)
                                    {
                                        DialogManager.getInstance()
                                                .onStop(NcbTvSettingActivity.this);
                                    }
                                }));
                DialogManager.getInstance().tryShow(d2, NcbTvSettingActivity.this);
            }
        });
    }

    /**
     * Runs on the worker thread started in the device-list listener. It stores the choice and
     * caches the device entry before touching any view, and all view work is posted. The
     * official-channels hint follows the confirmation only when the device is cached and
     * ConnectionIcons.hasItems returns false; a device missing from the cache counts as having
     * items.
     */
    private void selectChannel(final String id)
    {
        // save setting
        SettingsStore.getInstance().putBoolean(SETTINGS_LIVE_LIST_CHANGED, true);
        LiveListSettings settings = new LiveListSettings();
        settings.setLiveListId(id);

        // cache the device entry
        RemoteDevice dev = RemoteDeviceCache.getInstance().getDeviceObject(id);
        boolean avail = true;
        if (dev != null)
        {
            ThumbnailCache.getInstance().cacheEntry(dev);
            avail = ConnectionIcons.hasItems(dev);
        }

        // show logo
        final boolean itemsAvailable = avail;
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                showChannelLogo(id);

                // reclaim modal
                DialogManager.getInstance().onStop(NcbTvSettingActivity.this);

                BaseDialog d2 = DialogFactory.createButtonDialog(NcbTvSettingActivity.this,
                        0, R.string.message_store_setting,
                                new ButtonInfo(R.string.dialog_ok, 0, false, new DismissListener()
                                {
                                    @Override
                                    public void onDismiss(BaseDialog dialog)
                                    {
                                        DialogManager.getInstance().onStop(
                                                NcbTvSettingActivity.this);
                                        if (!itemsAvailable)
                                        {
                                            // show tip
                                            showChannelDialog(id, R.string.hint_official_channels);
                                        }
                                    }
                                }));
                DialogManager.getInstance().tryShow(d2, NcbTvSettingActivity.this);
            }
        });
    }

    /**
     * Shows id in a StatusDialog with message_id; its dismiss listener and its Cancel button both
     * only close it. Callers run it on the UI thread, directly or from a handler post.
     */
    private void showChannelDialog(String id, final int message_id)
    {
        final StatusDialog dialog = DialogFactory
                .createStringDialog(this, message_id, id, new DismissListener()
                {
                    @Override
                    public void onDismiss(BaseDialog dialog)
                    {
                        DialogManager.getInstance().onStop(NcbTvSettingActivity.this);
                    }
                }, new ButtonInfo(R.string.dialog_cancel, 0, false, new DismissListener()
                {
                    @Override
                    public void onDismiss(BaseDialog dialog)
                    {
                        DialogManager.getInstance().onStop(NcbTvSettingActivity.this);
                    }
                }));
        DialogManager.getInstance().tryShow(dialog, this);
    }

    /**
     * Must run on the UI thread. An empty id hides both the logo and the name. Otherwise the name
     * is set at once and the logo loads on a worker thread; until that post runs, the logo keeps
     * its previous image and visibility.
     */
    private void showChannelLogo(String id)
    {
        // logo
        final ImageView logo = (ImageView) findViewById(R.id.tv_channel_logo);
        final TextView name = (TextView) findViewById(R.id.tv_channel_name);

        if (id.isEmpty())
        {
            // hide
            logo.setVisibility(View.INVISIBLE);
            name.setVisibility(View.INVISIBLE);
        }
        else
        {
            // name
            name.setText(RemoteDeviceCache.getInstance().getDeviceName(id));
            name.setVisibility(View.VISIBLE);

            final String channelId = id;
            (new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    Bitmap logoImage = null;
                    // The thumbnail is requested only when the status code is not 0 and the device
                    // object exists. In every other case, and when loadThumbnail throws,
                    // finalBitmap stays null.
                    if (RemoteDeviceCache.getInstance().getStatusCode(channelId) != 0)
                    {
                        // load thumbnail
                        RemoteDevice device = RemoteDeviceCache.getInstance().getDeviceObject(
                                channelId);
                        if (device != null)
                        {
                            try
                            {
                                logoImage = device.loadThumbnail(ThumbnailFormat.SMALL_PNG);
                            }
                            catch (TelepathyException2 me)
                            {
                                Logger.logException(me);
                            }
                        }
                    }

                    // set
                    final Bitmap finalBitmap = logoImage;
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (finalBitmap != null)
                            {
                                logo.setImageBitmap(finalBitmap);
                            }
                            else
                            {
                                // With this fallback image, the logo becomes visible even when no
                                // thumbnail was loaded.
                                logo.setImageResource(R.drawable.thumbnail_24);
                            }

                            logo.setVisibility(View.VISIBLE);
                        }
                    });
                }
            })).start();
        }
    }

    /**
     * Stores the flag and selects exactly one image of the on/off pair; the click handlers skip
     * taps on the selected one.
     */
    private void setSubChannelEnabled(boolean enable)
    {
        // store value
        SettingsStore p = SettingsStore.getInstance();
        p.putBoolean(TV_SUB_CHANNEL, enable);

        // update UI
        ImageView on = (ImageView) findViewById(R.id.settings_sub_channel_on);
        ImageView off = (ImageView) findViewById(R.id.settings_sub_channel_off);
        on.setSelected(enable);
        off.setSelected(!enable);
    }

    /**
     * Follows the same pattern as setSubChannelEnabled, for the disable-channel option, whose
     * default in updateScreenSize is on.
     */
    private void setDisableChannelEnabled(boolean enable)
    {
        // store value
        SettingsStore p = SettingsStore.getInstance();
        p.putBoolean(TV_DISABLE_CHANNEL, enable);

        // update UI
        ImageView on = (ImageView) findViewById(R.id.settings_disable_channel_on);
        ImageView off = (ImageView) findViewById(R.id.settings_disable_channel_off);
        on.setSelected(enable);
        off.setSelected(!enable);
    }

    /**
     * Wires the screen's buttons; onCreate calls it once. Every handler does nothing unless
     * UiUtility.shouldRefresh returns true, and the toggle handlers also ignore taps on the image
     * already selected.
     */
    private void onPlaybackStopped()
    {
        UiUtility.extendRefreshDeadline();

        // channel selection
        ImageView channelSelectButton = (ImageView) findViewById(R.id.tv_channel_select);
        channelSelectButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (UiUtility.shouldRefresh())
                {
                    SoundEffectManager.getInstance().play(8);
                    String[] devices = RemoteDeviceCache.getInstance().getDeviceIds();
                    // With no device ids, an error dialog appears instead of the device list.
                    if (devices.length == 0)
                    {
                        // show no devices available
                        BaseDialog dev = DialogFactory.createButtonDialog(NcbTvSettingActivity.this,
                                1, R.string.error_channels_no_devices,
                                new ButtonInfo(R.string.dialog_ok, 0, false,
                                        new DismissListener()
                                        {
                                            @Override
                                            public void onDismiss(BaseDialog dialog)
                                            {
                                                DialogManager.getInstance().onStop(
                                                        NcbTvSettingActivity.this);
                                            }
                                        }));
                        DialogManager.getInstance().tryShow(dev, NcbTvSettingActivity.this);
                    }
                    else
                    {
                        // device list
                        final String liveListId = (new LiveListSettings()).getLiveListId();
                        final DeviceListDialog dev = DialogFactory
                                .createDeviceListDialog(NcbTvSettingActivity.this, devices, liveListId,
                                        new DeviceListListener()
                                        {
                                            @Override
                                            public void onDeviceSelected(final String id)
                                            {
                                                // dismiss
                                                DialogManager.getInstance().onStop(
                                                        NcbTvSettingActivity.this);
                                                SoundEffectManager.getInstance().play(0);

                                                // set channel if selection changed
                                                if (id.compareTo(liveListId) != 0)
                                                {
                                                    // unreachable device: show a warning instead
                                                    if (RemoteDeviceCache.getInstance().isReachable(
                                                            id) == false)
                                                    {
                                                        // show warning dialog
                                                        showChannelDialog(id,
                                                                R.string.dialog_disabled_status);
                                                        return;
                                                    }

                                                    // show status dialog
                                                    BaseDialog progress = DialogFactory
                                                            .createMessageDialog(
                                                                    NcbTvSettingActivity.this,
                                                                    R.string.message_get_status);
                                                    // This progress dialog is closed later, either by
                                                    // the posted onStop in selectChannel or by one of
                                                    // the failure posts below.
                                                    DialogManager.getInstance().tryShow(progress,
                                                            NcbTvSettingActivity.this);

                                                    // get status
                                                    (new Thread(new Runnable()
                                                    {
                                                        @Override
                                                        public void run()
                                                        {
                                                            // The capacity check and any refresh run on this
                                                            // worker thread; view work goes back through
                                                            // handler.
                                                            long cap = RemoteDeviceCache
                                                                    .getInstance()
                                                                    .getStorageCapacity(id, false);

                                                            // There are three cases by cap. A value from 0 up
                                                            // to, but not including, 4294967295 selects the
                                                            // device at once. A negative value tries
                                                            // refreshDevice and selects only if it returns true.
                                                            // A value of 4294967295 or more shows the
                                                            // not-available message. Example: cap -1 takes the
                                                            // refresh path; cap 4294967295 leaves the stored
                                                            // choice unchanged.
                                                            if (cap >= 0
                                                                    && cap < 4294967295L)
                                                            {
                                                                // capacity known: select directly
                                                                selectChannel(id);
                                                            }
                                                            else if (cap < 4294967295L)
                                                            {
                                                                // need to fully poll
                                                                if (RemoteDeviceCache.getInstance()
                                                                        .refreshDevice(id))
                                                                {
                                                                    // worked this time
                                                                    selectChannel(id);
                                                                }
                                                                else
                                                                {
                                                                    // The refresh failed: the progress dialog closes,
                                                                    // and the select error shows with the device id.
                                                                    handler.post(new Runnable()
                                                                    {
                                                                        @Override
                                                                        public void run()
                                                                        {
                                                                            DialogManager
                                                                                    .getInstance()
                                                                                    .onStop(NcbTvSettingActivity.this);
                                                                            showChannelDialog(
                                                                                    id,
                                                                                    R.string.error_channels_select);
                                                                        }
                                                                    });
                                                                }
                                                            }
                                                            else
                                                            {
                                                                // can't select it, nasne is
                                                                // unavailable
                                                                handler.post(new Runnable()
                                                                {
                                                                    @Override
                                                                    public void run()
                                                                    {
                                                                        // reclaim modal
                                                                        DialogManager.getInstance()
                                                                                .onStop(NcbTvSettingActivity.this);

                                                                        // display it
                                                                        showMessageDialog(
                                                                                null,
                                                                                R.string.error_nasne_not_available);
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    })).start();
                                                }
                                            }

                                            @Override
                                            public void onCancel()
                                            {
                                                // dismiss
                                                DialogManager.getInstance().onStop(
                                                        NcbTvSettingActivity.this);
                                                // Cancel plays sound 1, the same sound as leaving
                                                // the screen, while a pick plays sound 0.
                                                SoundEffectManager.getInstance().play(1);
                                            }
                                        });
                        DialogManager.getInstance().tryShow(dev, NcbTvSettingActivity.this);
                    }
                }
            }
        });

        // sub channel on
        ImageView subChannelOnButton = (ImageView) findViewById(R.id.settings_sub_channel_on);
        subChannelOnButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (UiUtility.shouldRefresh())
                {
                    if (view.isSelected() == false)
                    {
                        setSubChannelEnabled(true);
                        SoundEffectManager.getInstance().play(8);
                    }
                }
            }
        });

        // sub channel off
        ImageView subChannelOffButton = (ImageView) findViewById(R.id.settings_sub_channel_off);
        subChannelOffButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (UiUtility.shouldRefresh())
                {
                    if (view.isSelected() == false)
                    {
                        setSubChannelEnabled(false);
                        SoundEffectManager.getInstance().play(8);
                    }
                }
            }
        });

        // disable channel on
        ImageView disableChannelOnButton = (ImageView) findViewById(R.id.settings_disable_channel_on);
        disableChannelOnButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (UiUtility.shouldRefresh())
                {
                    if (view.isSelected() == false)
                    {
                        setDisableChannelEnabled(true);
                        SoundEffectManager.getInstance().play(8);
                    }
                }
            }
        });

        // disable channel off
        ImageView disableChannelOffButton = (ImageView) findViewById(R.id.settings_disable_channel_off);
        disableChannelOffButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (UiUtility.shouldRefresh())
                {
                    if (view.isSelected() == false)
                    {
                        setDisableChannelEnabled(false);
                        SoundEffectManager.getInstance().play(8);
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
        setContentView(R.layout.tv_settings_screen);

        // header
        BaseHeaderView headerView = HeaderViewFactory.createIconTextView(this,
                R.drawable.screen_icon_e, getString(R.string.header_tv_settings), R.drawable.header_back);
        headerView.setListener(this);
        LinearLayout ll = (LinearLayout) findViewById(R.id.content_header);
        ll.addView(headerView);

        // setup click listeners
        onPlaybackStopped();
    }

    @Override
    protected void onPause()
    {
        // This is skipped when onResume closed the screen early, because the listener was not
        // added then.
        if (blocked == false)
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

        // Created only once, so work posted before a pause still reaches the same handler after
        // the activity resumes.
        if (handler == null)
            handler = new Handler();

        // get settings
        updateScreenSize();

        // listen for device status changes
        RemoteDeviceCache.addStatusListener(channelListener);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // getLineCount is only reliable after layout, so the check waits for the window to gain
        // focus. When the label wraps onto more than one line, it is set to the tiny text size;
        // getDimension returns pixels, hence COMPLEX_UNIT_PX. The smaller size is never restored
        // on later focus changes.
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus == true)
        {
            // shrink the label text when it wraps
            TextView mName = (TextView) findViewById(R.id.tv_channel_label);
            if (mName != null && mName.getLineCount() > 1)
            {
                mName.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_tiny));
            }
        }
    }
}
