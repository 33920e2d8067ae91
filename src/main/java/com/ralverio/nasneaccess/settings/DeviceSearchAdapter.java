/*
 * Lists devices that can be registered and connects to the one the user taps. startSearch clears
 * the rows and runs a RemoteDeviceManager search on a worker thread. Its notifier adds rows for
 * devices whose model is "nasne". Its onChanged then starts an SSDP pass that reports other hosts
 * to onDeviceFound. All rows sit in the inherited items list, guarded by that list's own lock, and
 * DeviceListAdapter shows a row count copied at each notify. A tap runs connectToDevice on a new
 * thread, which posts its dialogs through the handler. The flags searchFinished and connecting
 * decide when the rescan button and row taps act.
 */
package com.ralverio.nasneaccess.settings;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.ActionDispatcher;
import com.ralverio.nasneaccess.common.ConnectionIcons;
import com.ralverio.nasneaccess.common.LiveListSettings;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.NcbWebApiAccessor;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.common.SsdpDiscovery;
import com.ralverio.nasneaccess.common.SsdpDiscovery.DiscoveryListener;
import com.ralverio.nasneaccess.common.ThumbnailCache;
import com.ralverio.nasneaccess.common.ui.BaseDialog;
import com.ralverio.nasneaccess.common.ui.BaseDialog.DismissListener;
import com.ralverio.nasneaccess.common.ui.DialogFactory;
import com.ralverio.nasneaccess.common.ui.DialogFactory.ButtonInfo;
import com.ralverio.nasneaccess.common.ui.DialogManager;
import com.ralverio.nasneaccess.common.ui.ProgressDialog.Callback;
import com.ralverio.nasneaccess.common.ui.SoundEffectManager;
import com.draratro.dali.telepathyandroidclientlibrary.device.DiscoveryException;
import com.draratro.dali.telepathyandroidclientlibrary.device.ErrorCodeException;
import com.draratro.dali.telepathyandroidclientlibrary.device.RemoteFileException;
import com.draratro.dali.telepathyandroidclientlibrary.device.RpcException;
import com.draratro.dali.telepathyandroidclientlibrary.device.ShellException;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;
import com.draratro.dali.telepathyandroidclientlibrary.device.TpAppWrapper;
import com.draratro.dali.telepathyandroidclientlibrary.settings.DeviceChangeNotifier;
import com.draratro.dali.telepathyandroidclientlibrary.settings.DeviceDiscovery;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDeviceManager;

import java.util.ArrayList;
import java.util.List;

public class DeviceSearchAdapter extends ListViewController implements DiscoveryListener {
    /**
     * Set false by startSearch and set true by stopSearch, by onFinished or when the search
     * throws. The rescan button does nothing while it is false.
     */
    private boolean searchFinished = false;
    /**
     * Set while connectToDevice's worker runs and its dialog chain is open. canSelectItem ignores
     * taps while it is set.
     */
    private boolean connecting = false;

    private ImageView progressIcon = null;
    private TextView emptyText = null;
    private ItemClickListener listener = null;
    /**
     * Set only by refresh, so that a later onFinished does not show the empty-list text.
     */
    private boolean stopped = false;

    /**
     * IP addresses of devices already in RemoteDeviceCache, rebuilt in onChanged before SSDP
     * starts. onDeviceFound drops any address in this list.
     */
    private List<String> knownDeviceAddresses = new ArrayList<>();

    private class DeviceListAdapter extends ItemAdapter {
        /**
         * Row count as of the last notifyDataSetChanged. Rows added to items between notifies stay
         * hidden until the next notify.
         */
        private int itemCount = 0;

        private DeviceListAdapter() {
            super();
        }

        @Override
        public int getCount() {
            return this.itemCount;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItem item = null;
            // The count can be stale, because startSearch clears items before it notifies. A
            // position past the end gets a bare striped row with no content.
            synchronized (DeviceSearchAdapter.this.items) {
                if (DeviceSearchAdapter.this.items.size() > position) {
                    item = DeviceSearchAdapter.this.items.get(position);
                }
            }
            LayoutInflater inflater = ((Activity) DeviceSearchAdapter.this.context).getLayoutInflater();
            // A new view is inflated for every call, and convertView is never reused.
            View view = inflater.inflate(R.layout.deviceitem_layout, null);
            view.setBackgroundResource(R.drawable.listitem_stripe);
            if (item != null) {
                ImageView listImageView = (ImageView) view.findViewById(R.id.Icon);
                if (item.icon != null) {
                    listImageView.setImageBitmap(item.icon);
                } else {
                    listImageView.setImageResource(R.drawable.ic_launcher);
                }
                TextView mTitle = (TextView) view.findViewById(R.id.IconName);
                if (item.friendlyName != null) {
                    mTitle.setText(item.friendlyName);
                }
                mTitle = (TextView) view.findViewById(R.id.Extra);
                if (item.subtitle != null) {
                    mTitle.setText(item.subtitle);
                }
                ImageView notify = (ImageView) view.findViewById(R.id.Notify);
                if (item.changed) {
                    notify.setVisibility(View.VISIBLE);
                } else {
                    notify.setVisibility(View.GONE);
                }
            }
            return view;
        }

        @Override
        public void notifyDataSetChanged() {
            // The count is copied under the lock before the base notifies, so the list asks for
            // the new size.
            synchronized (DeviceSearchAdapter.this.items) {
                this.itemCount = DeviceSearchAdapter.this.items.size();
            }
            super.notifyDataSetChanged();
        }
    }

    /**
     * Attaches DeviceListAdapter and starts a search at once. The text view is hidden when a
     * rescan begins and shown again when a finished search leaves no rows.
     */
    public DeviceSearchAdapter(Context context, ListView list, ImageView progress, TextView text, TextView button, ItemClickListener listener) {
        super(context, list);
        this.listener = listener;
        this.emptyText = text;
        this.adapter = new DeviceListAdapter();
        setItemClickListener(listener);
        // The progress drawable is stopped and then started, which restarts its animation. The
        // ImageView must hold an AnimationDrawable, or the cast throws.
        list.setAdapter(this.adapter);
        ((AnimationDrawable) progress.getDrawable()).stop();
        ((AnimationDrawable) progress.getDrawable()).start();
        this.progressIcon = progress;
        startSearch();

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks during a search are ignored. After a search ends, every click plays the
                // sound, but a new search starts only if no connection is in progress.
                if (DeviceSearchAdapter.this.searchFinished) {
                    SoundEffectManager.getInstance().play(0);
                    if (!DeviceSearchAdapter.this.connecting && DeviceSearchAdapter.this.searchFinished) {
                        DeviceSearchAdapter.this.emptyText.setVisibility(View.GONE);
                        DeviceSearchAdapter.this.startSearch();
                    }
                }
            }
        });
    }

    /**
     * The IP address is the row's identity in onDeviceFound. The MAC address is appended only
     * when it could be read. The icon must be a BitmapDrawable, or the cast throws.
     */
    private ListItem createItem(String ipAddress, String macAddress, String friendlyName, Drawable icon) {
        // Example: ip_addr filled with the IP, then four spaces, then mac_addr filled with the
        // MAC. Without a MAC, the subtitle is only the IP part.
        String subtitle = String.format(this.context.getResources().getString(R.string.ip_addr), new Object[]{ipAddress});
        if (macAddress != null) {
            subtitle = new StringBuilder(String.valueOf(subtitle)).append("    ").append(String.format(this.context.getResources().getString(R.string.mac_addr), new Object[]{macAddress})).toString();
        }
        return new ListItem(((BitmapDrawable) icon).getBitmap(), friendlyName, ipAddress, subtitle);
    }

    @Override
    protected String getSubtitle(RemoteDevice device) {
        String subtitle = String.format(this.context.getResources().getString(R.string.ip_addr), new Object[]{device.getIpAddressOrNull()});
        return subtitle + "    " + String.format(this.context.getResources().getString(R.string.mac_addr), new Object[]{device.getMacAddress()});
    }

    @Override
    protected boolean isFlagged(RemoteDevice info) {
        // Rows in this list are never flagged.
        return false;
    }

    /**
     * Posts to the handler, so worker threads can call it. Dismissing the dialog opens the given
     * IP with ActionDispatcher.openHttpUrl. The No button only closes the dialog.
     */
    private void showRegisterPrompt(final int resid, final String ip) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                DialogManager.getInstance().tryShow(DialogFactory.createDismissableDialog(DeviceSearchAdapter.this.context, resid, new DismissListener() {
                    @Override
                    public void onDismiss(BaseDialog dlg) {
                        ActionDispatcher.getInstance().openHttpUrl(DeviceSearchAdapter.this.context, ip);
                        DialogManager.getInstance().onStop(DeviceSearchAdapter.this.context);
                    }
                }, new ButtonInfo(R.string.btn_no, 0, false, new DismissListener() {
                    @Override
                    public void onDismiss(BaseDialog dlg) {
                        DialogManager.getInstance().onStop(DeviceSearchAdapter.this.context);
                    }
                })), DeviceSearchAdapter.this.context);
            }
        });
    }

    /**
     * Both buttons end the same way: the dialog closes, the listener gets the row position and
     * connecting is cleared. It runs on the UI thread from within dialog callbacks.
     */
    private void showConfirmDialog(int mesid, String info, final int position) {
        DialogManager.getInstance().tryShow(DialogFactory.createStringDialog(this.context, mesid, info, new DismissListener() {
            @Override
            public void onDismiss(BaseDialog dlg) {
                DialogManager.getInstance().onStop(DeviceSearchAdapter.this.context);
                if (DeviceSearchAdapter.this.listener != null) {
                    DeviceSearchAdapter.this.listener.onItemClick(position);
                    DeviceSearchAdapter.this.connecting = false;
                }
            }
        }, new ButtonInfo(R.string.btn_no, 0, false, new DismissListener() {
            @Override
            public void onDismiss(BaseDialog dlg) {
                DialogManager.getInstance().onStop(DeviceSearchAdapter.this.context);
                if (DeviceSearchAdapter.this.listener != null) {
                    DeviceSearchAdapter.this.listener.onItemClick(position);
                    DeviceSearchAdapter.this.connecting = false;
                }
            }
        })), this.context);
    }

    /**
     * The wait dialog is shown on the calling UI thread, and the rest runs on a new thread. A row
     * with a key is looked up, pinged and paired. A row whose key is null is checked through the
     * Web API at its IP instead. Every branch closes the wait dialog by posting
     * DialogManager.onStop.
     */
    private void connectToDevice(final int position) {
        DialogManager.getInstance().tryShow(DialogFactory.createMessageDialog(this.context, R.string.msg_pleasewait), this.context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String address = null;
                String ipAddress = null;
                DeviceSearchAdapter.this.connecting = true;
                // A search still running is stopped, which also sets searchFinished, and
                // DeviceDiscovery is paused before the device is contacted.
                if (!DeviceSearchAdapter.this.searchFinished) {
                    DeviceSearchAdapter.this.stopSearch();
                    DeviceDiscovery.getInstance().pauseSearch();
                }
                RemoteDeviceManager mgr = RemoteDeviceManager.getInstance();
                // The key and the IP are read together under the lock. If the position is gone,
                // both stay null.
                synchronized (DeviceSearchAdapter.this.items) {
                    if (DeviceSearchAdapter.this.items.size() > position) {
                        address = DeviceSearchAdapter.this.items.get(position).key;
                        ipAddress = DeviceSearchAdapter.this.items.get(position).ipAddress;
                    }
                }
                if (address != null) {
                    try {
                        final RemoteDevice device = mgr.getDevice(address);
                        if (device.ping()) {
                            try {
                                mgr.pairDevice(device, "");
                                LiveListSettings liveListSettings = new LiveListSettings();
                                String device_id = liveListSettings.getLiveListId();
                                // The device is cached after pairing, whether or not a live-list
                                // id exists yet.
                                RemoteDeviceCache.getInstance().addDevice(device.getDeviceKey(), device);
                                // When no live-list id is stored, this row's key becomes the id
                                // and the device is entered in ThumbnailCache.
                                if (device_id.isEmpty()) {
                                    liveListSettings.setLiveListId(address);
                                    ThumbnailCache.getInstance().cacheEntry(device);
                                }
                                // Read on the worker thread and captured for the dialog chain.
                                // When it is true, the final confirm dialog is skipped and the
                                // click is reported at once.
                                final boolean haveItem = ConnectionIcons.hasItems(device);
                                DeviceSearchAdapter.this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        DialogManager.getInstance().onStop(DeviceSearchAdapter.this.context);
                                        // On success the chain is: wait dialog closed, option
                                        // dialog, then Next opens the mobile quality dialog. Its
                                        // onDone shows the reg_user_done confirm, or reports the
                                        // click directly.
                                        DialogManager.getInstance().tryShow(DialogFactory.createOptionDialog(DeviceSearchAdapter.this.context, R.string.title_reguser, new ButtonInfo(R.string.btn_next, 0, false, new DismissListener() {
                                            @Override
                                            public void onDismiss(BaseDialog dlg) {
                                                DialogManager.getInstance().onStop(DeviceSearchAdapter.this.context);
                                                DialogManager.getInstance().tryShow(DialogFactory.createMobileQualityDialog(DeviceSearchAdapter.this.context, device.getDeviceKey(), false, new Callback() {
                                                    @Override
                                                    public void onDone() {
                                                        if (!haveItem) {
                                                            DeviceSearchAdapter.this.showConfirmDialog(R.string.reg_user_done, device.getDeviceKey(), position);
                                                        } else if (DeviceSearchAdapter.this.listener != null) {
                                                            DeviceSearchAdapter.this.listener.onItemClick(position);
                                                            DeviceSearchAdapter.this.connecting = false;
                                                        }
                                                    }
                                                }), DeviceSearchAdapter.this.context);
                                            }
                                        })), DeviceSearchAdapter.this.context);
                                    }
                                });
                            } catch (ShellException e) {
                                // A ShellException is logged, the wait dialog closes and
                                // connecting is cleared.
                                Logger.logException(e);
                                DeviceSearchAdapter.this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        DialogManager.getInstance().onStop(DeviceSearchAdapter.this.context);
                                    }
                                });
                                DeviceSearchAdapter.this.connecting = false;
                            } catch (ErrorCodeException e2) {
                                Logger.logException(e2);
                                // When pairing fails with an error code, the device is still
                                // cached. The chain then depends on hasNexTVRA and on the code.
                                RemoteDeviceCache.getInstance().addDevice(device.getDeviceKey(), device);
                                final int code = e2.getCode();
                                final boolean isAuthorized = device.getStats().hasNexTVRA();
                                DeviceSearchAdapter.this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        DialogManager.getInstance().onStop(DeviceSearchAdapter.this.context);
                                        DialogManager.getInstance().tryShow(DialogFactory.createOptionDialog(DeviceSearchAdapter.this.context, R.string.title_reguser, new ButtonInfo(R.string.btn_next, 0, false, new DismissListener() {
                                            @Override
                                            public void onDismiss(BaseDialog dlg) {
                                                DialogManager.getInstance().onStop(DeviceSearchAdapter.this.context);
                                                // With hasNexTVRA, the quality dialog comes next;
                                                // code 218 then shows the license-check error, and
                                                // any other code shows reg_user_ok. Without it,
                                                // reg_user_ng is confirmed and the quality dialog is
                                                // skipped.
                                                if (isAuthorized) {
                                                    DialogManager.getInstance().tryShow(DialogFactory.createMobileQualityDialog(DeviceSearchAdapter.this.context, device.getDeviceKey(), false, new Callback() {
                                                        @Override
                                                        public void onDone() {
                                                            if (code == 218) {
                                                                DialogManager.getInstance().tryShow(DialogFactory.createButtonDialog(DeviceSearchAdapter.this.context, 1, R.string.msg_licensecheckerror, new ButtonInfo(R.string.btn_ok, 0, false, new DismissListener() {
                                                                    @Override
                                                                    public void onDismiss(BaseDialog dlg) {
                                                                        DialogManager.getInstance().onStop(DeviceSearchAdapter.this.context);
                                                                        if (DeviceSearchAdapter.this.listener != null) {
                                                                            DeviceSearchAdapter.this.listener.onItemClick(position);
                                                                            DeviceSearchAdapter.this.connecting = false;
                                                                        }
                                                                    }
                                                                })), DeviceSearchAdapter.this.context);
                                                                // Returns so that the reg_user_ok confirm below is
                                                                // not also shown.
                                                                return;
                                                            }
                                                            DeviceSearchAdapter.this.showConfirmDialog(R.string.reg_user_ok, device.getDeviceKey(), position);
                                                        }
                                                    }), DeviceSearchAdapter.this.context);
                                                    return;
                                                }
                                                DeviceSearchAdapter.this.showConfirmDialog(R.string.reg_user_ng, device.getDeviceKey(), position);
                                            }
                                        })), DeviceSearchAdapter.this.context);
                                    }
                                });
                            }
                        } else {
                            // If the ping fails, the wait dialog is closed and fail_connect is
                            // shown.
                            DeviceSearchAdapter.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    DialogManager.getInstance().onStop(DeviceSearchAdapter.this.context);
                                }
                            });
                            DeviceSearchAdapter.this.showErrorMessage(R.string.fail_connect);
                            DeviceSearchAdapter.this.connecting = false;
                        }
                    } catch (TelepathyException2 e3) {
                        Logger.logException(e3);
                        DeviceSearchAdapter.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                DialogManager.getInstance().onStop(DeviceSearchAdapter.this.context);
                            }
                        });
                        // Error code 7 maps to fail_connect and every other code to fail_unknown.
                        // RegisteredDeviceAdapter.getSubtitle throws code 7 when a device has no
                        // session.
                        if (e3.getErrorCode() == 7) {
                            DeviceSearchAdapter.this.showErrorMessage(R.string.fail_connect);
                        } else {
                            DeviceSearchAdapter.this.showErrorMessage(R.string.fail_unknown);
                        }
                        DeviceSearchAdapter.this.connecting = false;
                    } catch (TelepathyException e4) {
                        Logger.logException(e4);
                        DeviceSearchAdapter.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                DialogManager.getInstance().onStop(DeviceSearchAdapter.this.context);
                            }
                        });
                        // Classes are compared exactly with equals, so a subclass of these types
                        // falls through to fail_unknown. A DiscoveryException offers the register
                        // prompt for the row's IP.
                        if (e4.getClass().equals(RemoteFileException.class)) {
                            DeviceSearchAdapter.this.showErrorMessage(R.string.fail_access);
                        } else if (e4.getClass().equals(RpcException.class)) {
                            DeviceSearchAdapter.this.showErrorMessage(R.string.fail_notsupport);
                        } else if (e4.getClass().equals(TpAppWrapper.class)) {
                            DeviceSearchAdapter.this.showErrorMessage(R.string.fail_common);
                        } else if (e4.getClass().equals(DiscoveryException.class)) {
                            DeviceSearchAdapter.this.showRegisterPrompt(R.string.msg_tryregister, ipAddress);
                        } else {
                            DeviceSearchAdapter.this.showErrorMessage(R.string.fail_unknown);
                        }
                        DeviceSearchAdapter.this.connecting = false;
                    }
                } else {
                    // This branch asks the device at ipAddress for its software version before
                    // choosing a message.
                    NcbWebApiAccessor accessor = new NcbWebApiAccessor(ipAddress);
                    try {
                        String version = accessor.getSoftwareVersion();
                        DeviceSearchAdapter.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                DialogManager.getInstance().onStop(DeviceSearchAdapter.this.context);
                            }
                        });
                        if (version == null || version.isEmpty()) {
                            DeviceSearchAdapter.this.showErrorMessage(R.string.fail_wrong_device);
                        } else {
                            // Drop a trailing non-digit suffix before parsing the version number.
                            char lastCharacter = version.charAt(version.length() - 1);
                            if (lastCharacter < '0' || lastCharacter > '9') {
                                version = version.substring(0, version.length() - 1);
                            }
                            try {
                                // Example: "150a" is trimmed to "150", and 150 < 200 shows the
                                // msg_tosetstdt prompt. "210" shows fail_wrong_device.
                                if (Integer.parseInt(version) < 200) {
                                    DeviceSearchAdapter.this.showRegisterPrompt(R.string.msg_tosetstdt, ipAddress);
                                } else {
                                    DeviceSearchAdapter.this.showErrorMessage(R.string.fail_wrong_device);
                                }
                            } catch (NumberFormatException e5) {
                            }
                        }
                    } catch (com.ralverio.nasneaccess.common.ErrorCodeException e6) {
                        DeviceSearchAdapter.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                DialogManager.getInstance().onStop(DeviceSearchAdapter.this.context);
                            }
                        });
                        // Web API error codes map to messages: 301 means no response, while 302,
                        // 304 and 309 share the connect-failure text. 303 means busy, -201 means
                        // an access failure and any other code is unknown.
                        if (e6.getErrorCode() == 301) {
                            DeviceSearchAdapter.this.showErrorMessage(R.string.fail_device_no_resp);
                        } else if (e6.getErrorCode() == 302 || e6.getErrorCode() == 304 || e6.getErrorCode() == 309) {
                            DeviceSearchAdapter.this.showErrorMessage(R.string.fail_connect_to_device);
                        } else if (e6.getErrorCode() == 303) {
                            DeviceSearchAdapter.this.showErrorMessage(R.string.msg_device_busy);
                        } else if (e6.getErrorCode() == -201) {
                            DeviceSearchAdapter.this.showErrorMessage(R.string.fail_access);
                        } else {
                            DeviceSearchAdapter.this.showErrorMessage(R.string.fail_unknown);
                        }
                    }
                    // In this branch connecting is cleared after either outcome of the version
                    // query.
                    DeviceSearchAdapter.this.connecting = false;
                }
            }
        }).start();
    }

    /**
     * Posts a one-button dialog to the handler, so worker threads can call it. OK only closes the
     * dialog.
     */
    private void showErrorMessage(int messageid) {
        final int i = messageid;
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                DialogManager.getInstance().tryShow(DialogFactory.createButtonDialog(DeviceSearchAdapter.this.context, 1, i, new ButtonInfo(R.string.btn_ok, 0, false, new DismissListener() {
                    @Override
                    public void onDismiss(BaseDialog dlg) {
                        DialogManager.getInstance().onStop(DeviceSearchAdapter.this.context);
                    }
                })), DeviceSearchAdapter.this.context);
            }
        });
    }

    /**
     * Must run on the UI thread, since it changes the progress icon and notifies the adapter.
     * Items are cleared and notified before the search thread starts.
     */
    private void startSearch() {
        this.searchFinished = false;
        this.progressIcon.setVisibility(View.VISIBLE);
        synchronized (this.items) {
            this.items.clear();
        }
        this.adapter.notifyDataSetChanged();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The manager search and the later SSDP pass are each given 10000.
                    RemoteDeviceManager.getInstance().searchDevices(10000L, true, new DeviceChangeNotifier() {
                        @Override
                        public void onChanged() {
                            // Rebuilt on the search side before SSDP starts, so the filter in
                            // onDeviceFound covers every cached device. Devices with a null or
                            // empty IP are left out.
                            DeviceSearchAdapter.this.knownDeviceAddresses.clear();
                            for (String id : RemoteDeviceCache.getInstance().getDeviceIds()) {
                                RemoteDevice device = RemoteDeviceCache.getInstance().getDeviceObject(id);
                                if (!(device == null || device.getIpAddressOrNull() == null || device.getIpAddressOrNull().isEmpty())) {
                                    DeviceSearchAdapter.this.knownDeviceAddresses.add(device.getIpAddressOrNull());
                                }
                            }
                            // This adapter is the SSDP listener. Its onFinished hides the progress
                            // icon and ends the search state.
                            SsdpDiscovery.getInstance(DeviceSearchAdapter.this.context).start(DeviceSearchAdapter.this, 10000);
                        }

                        @Override
                        public void onDeviceChanged(RemoteDevice device) {
                            String type = device.getModelName();
                            if (type != null && type.equals("nasne")) {
                                // Rows from this path are looked up by device key. A new row is
                                // appended on the handler thread, while an existing row is updated
                                // in place on this thread.
                                ListItem item = DeviceSearchAdapter.this.findItem(device.getDeviceKey());
                                if (item == null) {
                                    // This is the inherited two-argument createItem, not the
                                    // four-argument one in this class.
                                    final ListItem newItem = DeviceSearchAdapter.this.createItem(device.getDeviceKey(), device.getFriendlyName());
                                    DeviceSearchAdapter.this.updateItem(newItem, device);
                                    DeviceSearchAdapter.this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            synchronized (DeviceSearchAdapter.this.items) {
                                                DeviceSearchAdapter.this.items.add(newItem);
                                            }
                                            DeviceSearchAdapter.this.adapter.notifyDataSetChanged();
                                        }
                                    });
                                } else {
                                    DeviceSearchAdapter.this.updateItem(item, device);
                                }
                                // Closed once its fields have been copied into the row, whether
                                // the row is new or updated.
                                device.close();
                            }
                        }
                    });
                } catch (TelepathyException2 e) {
                    Logger.logException(e);
                    DeviceSearchAdapter.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // When the search throws, the UI ends the same way as in onFinished.
                            DeviceSearchAdapter.this.progressIcon.setVisibility(View.GONE);
                            DeviceSearchAdapter.this.searchFinished = true;
                            if (!DeviceSearchAdapter.this.stopped && DeviceSearchAdapter.this.items.isEmpty()) {
                                DeviceSearchAdapter.this.emptyText.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Cancels SSDP and stops manager discovery, and only logs a failure. searchFinished is set
     * either way, which lets the rescan button act again. It does not hide the progress icon.
     */
    private void stopSearch() {
        SsdpDiscovery.getInstance(this.context).cancel();
        try {
            RemoteDeviceManager.getInstance().stopDiscovery();
        } catch (TelepathyException2 e) {
            Logger.logException(e);
        }
        this.searchFinished = true;
    }

    @Override
    protected boolean canSelectItem(View v, int position) {
        // Returns false for every tap. A connection starts only when none is in progress.
        if (!this.connecting) {
            SoundEffectManager.getInstance().play(0);
            connectToDevice(position);
        }
        return false;
    }

    @Override
    public void onStarted() {
    }

    /**
     * Called from the discovery side with the device's IP address and friendly name.
     */
    @Override
    public void onDeviceFound(String ipAddress, String friendlyName, Drawable icon) {
        // Skip addresses of devices that are already registered.
        for (String knownAddress : this.knownDeviceAddresses) {
            if (ipAddress.equals(knownAddress)) {
                return;
            }
        }
        boolean found = false;
        // The MAC lookup is a network call made outside the items lock, so getView and other
        // users of the list do not wait on it. A failed lookup leaves mac null, and the row is
        // still added.
        synchronized (this.items) {
            // This first check under the lock avoids the MAC network call for an address that
            // already has a row.
            found = hasRowFor(ipAddress);
        }
        if (!found) {
            String mac = null;
            try {
                mac = new NcbWebApiAccessor(ipAddress).getMacAddress();
            } catch (com.ralverio.nasneaccess.common.ErrorCodeException e) {
            }
            final ListItem finalItem = createItem(ipAddress, mac, friendlyName, icon);
            synchronized (this.items) {
                // The list is checked again after the lookup, because another callback may have
                // added the same address meanwhile. Only the first add is kept.
                found = hasRowFor(ipAddress);
                if (!found) {
                    this.items.add(finalItem);
                }
            }
        }
        // A notify is posted only when this call added a row.
        if (!found) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    DeviceSearchAdapter.this.adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /** Whether the list holds a row for this address; the caller holds the items lock. */
    private boolean hasRowFor(String ipAddress) {
        for (ListItem item : this.items) {
            if (item.ipAddress != null && item.ipAddress.equals(ipAddress)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onFinished() {
        // Posted to the handler because it touches views. The empty-list text appears only when no
        // rows exist and refresh has not stopped the screen.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                DeviceSearchAdapter.this.progressIcon.setVisibility(View.GONE);
                DeviceSearchAdapter.this.searchFinished = true;
                if (!DeviceSearchAdapter.this.stopped && DeviceSearchAdapter.this.items.isEmpty()) {
                    DeviceSearchAdapter.this.emptyText.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void refresh() {
        // Hides the progress icon, marks the screen stopped and stops both searches.
        this.progressIcon.setVisibility(View.GONE);
        this.stopped = true;
        stopSearch();
    }

    @Override
    public void reload() {
    }
}
