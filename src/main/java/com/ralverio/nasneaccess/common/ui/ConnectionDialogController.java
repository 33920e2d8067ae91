/*
 * Offers a connection to the device that discovery has selected, runs it through
 * RemoteSessionConnector, and reports the outcome in dialogs. start checks the active flag and
 * shouldShowDialog, stores the context, and opens a select dialog. Its positive button calls
 * connect and its negative button opens a confirm dialog. Results come back through the
 * ConnectCallback methods on the connector's worker thread, and most of them post their dialog
 * work to the handler. Every dialog is shown and closed through DialogManager with the context
 * stored by start, so start must have stored it before any dialog method runs.
 */
package com.ralverio.nasneaccess.common.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;

import com.draratro.dali.telepathyandroidclientlibrary.device.DiscoveryException;
import com.draratro.dali.telepathyandroidclientlibrary.device.RemoteFileException;
import com.draratro.dali.telepathyandroidclientlibrary.device.RpcException;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException;
import com.draratro.dali.telepathyandroidclientlibrary.device.TpAppWrapper;
import com.draratro.dali.telepathyandroidclientlibrary.settings.DeviceDiscovery;
import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.ActionDispatcher;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.folder.FolderBrowserView;
import com.ralverio.nasneaccess.main.TransferLayout;

/**
 * Singleton that offers to connect to a discovered remote device and reports the outcome in
 * dialogs; all dialog work goes through DialogManager for the context stored by start.
 */
public class ConnectionDialogController implements RemoteSessionConnector.ConnectCallback {

    /**
     * Set once by init; getInstance returns null until init has run.
     */
    private static ConnectionDialogController instance = null;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that called init;
     * the callbacks use it to leave the connector's worker thread.
     */
    private Handler handler = null;
    private Context context = null;
    /**
     * Set by each screen-on broadcast and cleared by shouldShowDialog when it uses it, so a
     * non-folder layout gets at most one prompt per screen-on.
     */
    private boolean screenOn = false;
    /**
     * Written only by setActive; while true start does nothing, and the device-lost broadcast and
     * the dismiss methods close the task's dialog.
     */
    private boolean active = false;
    /**
     * Taken from DeviceDiscovery.getSelected in start; the dialogs, connect and
     * dismissIfDisconnected all read this one device.
     */
    private DeviceDiscovery.DeviceSummary remoteSession = null;

    /**
     * Dismissing the dialog opens desc through ActionDispatcher and then closes it; the extra
     * retry button's listener only closes the dialog.
     */
    private void showErrorWithRetry(int resourceId, final String desc) {
        BaseDialog dialog = DialogFactory.createDismissableDialog(context, resourceId, new BaseDialog.DismissListener() {
            @Override
            public void onDismiss(BaseDialog realDialog) {
                ActionDispatcher.getInstance().openHttpUrl(context, desc);
                DialogManager.getInstance().onStop(context);
            }
        }, new DialogFactory.ButtonInfo(R.string.retry, 0, false, new BaseDialog.DismissListener() {
            @Override
            public void onDismiss(BaseDialog realDialog) {
                DialogManager.getInstance().onStop(context);
            }
        }));
        DialogManager.getInstance().tryShow(dialog, context);
    }

    /**
     * The context given to init is used only to register the receiver; dialog calls use the
     * context later stored by start.
     */
    private ConnectionDialogController(Context context) {
        handler = new Handler();
        BroadcastReceiver screenAndDeviceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Broadcasts with no action are ignored.
                if (action != null) {
                    if (action.equals(Intent.ACTION_SCREEN_ON)) {
                        screenOn = true;
                    } else if (action.equals("com.draratro.dali.telepathyandroidclientlibrary.action.remote_device_lost")) {
                        // Uses the controller's stored context from the last start, not the
                        // context handed to onReceive.
                        if (active) {
                            DialogManager.getInstance().onStop(ConnectionDialogController.this.context);
                        }
                    }
                }
            }
        };
        context.registerReceiver(screenAndDeviceReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        context.registerReceiver(screenAndDeviceReceiver,
                new IntentFilter("com.draratro.dali.telepathyandroidclientlibrary.action.remote_device_lost"));
    }

    /**
     * Only the first call creates the instance; later calls, even with another context, change
     * nothing.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new ConnectionDialogController(context);
        }
    }

    /**
     * Returns false when curLayout is null or 8 or more devices are cached. With none cached, a
     * non-folder layout or an empty folder list returns true at once, leaving screenOn untouched.
     */
    private boolean shouldShowDialog(TransferLayout curLayout) {
        if (curLayout == null) {
            return false;
        }
        if (RemoteDeviceCache.getInstance().getDeviceIds().length == 0) {
            if (!isFolderItem(curLayout)) {
                return true;
            } else if (((FolderBrowserView)curLayout).isListEmpty()) {
                return true;
            }
        }
        // For 1 to 7 devices a folder layout needs an empty list, while any other layout needs a
        // pending screen-on, which is used up. Example: 3 devices and a non-folder layout just
        // after a screen-on give true, then false until the next broadcast.
        if (RemoteDeviceCache.getInstance().getDeviceIds().length < 8) {
            if(isFolderItem(curLayout)) {
                if (((FolderBrowserView)curLayout).isListEmpty()) {
                    return true;
                }
            } else {
                if (screenOn) {
                    screenOn = false;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A session can only be connected when it and both values passed to connect (key and address) are
     * present.
     */
    private boolean isSessionReady(DeviceDiscovery.DeviceSummary entry) {
        if (entry == null || entry.getDeviceKey() == null || entry.getIpAddress() == null) {
            return false;
        }
        return true;
    }

    /**
     * Returns null if init has not been called.
     */
    public static synchronized ConnectionDialogController getInstance() {
        return instance;
    }

    /**
     * A one-button dialog whose close button returns the task's dialog slot to empty through
     * DialogManager.onStop.
     */
    private void showMessage(int resourceId) {
        BaseDialog dialog =
            DialogFactory.createButtonDialog(context, Gravity.CENTER_HORIZONTAL,
                                             resourceId, new DialogFactory.ButtonInfo(
                                                 R.string.close, 0, false, new BaseDialog.DismissListener() {
                @Override
                public void onDismiss(BaseDialog realDialog) {
                    DialogManager.getInstance().onStop(context);
                }
            }));
        DialogManager.getInstance().tryShow(dialog, context);
    }

    private boolean isFolderItem(TransferLayout layout) {
        // shouldShowDialog casts to FolderBrowserView only after this check has returned true.
        if (layout instanceof FolderBrowserView) {
            return true;
        }
        return false;
    }

    /**
     * Reads remoteSession without a null check; start only calls this after getSelected returned
     * non-null.
     */
    private void showSelectDialog() {
        MessageDialog dialog =
            DialogFactory.createImageDialog(context, remoteSession.getIcon(),
                                            remoteSession.getFriendlyName(),
                                            remoteSession.getIpAddress(),
                                            remoteSession.getMacAddress(),
                                            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicks are ignored whenever UiUtility.shouldRefresh returns false.
                    if (UiUtility.shouldRefresh()) {
                        SoundEffectManager.getInstance().play(0);
                        // The select dialog is closed first because DialogManager refuses tryShow
                        // while a dialog is shown, and connect immediately shows a progress
                        // dialog.
                        DialogManager.getInstance().onStop(context);
                        connect();
                    }
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (UiUtility.shouldRefresh()) {
                        SoundEffectManager.getInstance().play(1);
                        DialogManager.getInstance().onStop(context);
                        showConfirmDialog();
                    }
                }
            }, R.string.device_found_title, R.string.device_found_message,
               R.string.device_found_positive, R.string.device_found_negative);
        DialogManager.getInstance().tryShow(dialog, context);
    }

    /**
     * Second prompt, asking whether to ignore the device; the two buttons pass different arguments
     * to the library (excludeDevice, selectNext).
     */
    private void showConfirmDialog() {
        MessageDialog dialog =
                DialogFactory.createImageDialog(context, remoteSession.getIcon(),
                        remoteSession.getFriendlyName(),
                        remoteSession.getIpAddress(),
                        remoteSession.getMacAddress(),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (UiUtility.shouldRefresh()) {
                                    SoundEffectManager.getInstance().play(0);
                                    DialogManager.getInstance().onStop(context);
                                    // The positive button only excludes the device by its key; no
                                    // connection is attempted.
                                    DeviceDiscovery.getInstance().excludeDevice(remoteSession.getDeviceKey());
                                }
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (UiUtility.shouldRefresh()) {
                                    SoundEffectManager.getInstance().play(1);
                                    DeviceDiscovery.getInstance().selectNext(remoteSession);
                                    DialogManager.getInstance().onStop(context);
                                }
                            }
                        }, R.string.device_ignore_title, R.string.device_ignore_message,
                           R.string.device_ignore_positive, R.string.device_ignore_negative);
        DialogManager.getInstance().tryShow(dialog, context);
    }

    /**
     * The loading dialog stays up until a callback closes it. The IP address is passed as the
     * connector's desc, so it is what onException receives and what showErrorWithRetry opens.
     */
    private void connect() {
        showProgress();
        if(isSessionReady(remoteSession) == true) {
            RemoteSessionConnector.getInstance().connect(this,
                remoteSession.getDeviceKey(), remoteSession.getIpAddress());
        } else {
            // The loading dialog must be closed before showMessage, otherwise its tryShow would be
            // refused.
            DialogManager.getInstance().onStop(context);
            this.showMessage(R.string.arl_me41);
        }
    }

    private void showProgress() {
        // Has no buttons; only a later DialogManager.onStop closes it.
        BaseDialog dialog = DialogFactory.createMessageDialog(context, R.string.loading);
        DialogManager.getInstance().tryShow(dialog, context);
    }

    /**
     * Called on the connector's worker thread, so UI work is posted to the handler; the library
     * call resumeSearch() runs immediately on that thread.
     */
    @Override
    public void onConnected() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Closes the loading dialog so the result message can be attached. The connector
                // also reports through onConnected when ping fails or a ShellException is caught,
                // so arl_me46 appears in those cases too.
                DialogManager.getInstance().onStop(context);
                showMessage(R.string.arl_me46);
            }
        });
        DeviceDiscovery.getInstance().resumeSearch();
    }

    @Override
    public void onConnectError(int errorCode) {
        // A final copy for the posted Runnable to read.
        final int code = errorCode;
        handler.post(new Runnable() {
            @Override
            public void run() {
                int resourceId = R.string.arl_me41;
                // Code 7 gets the same message as onConnected; every other code gets arl_me41.
                if (code == 7) {
                    resourceId = R.string.arl_me46;
                } else {
                    resourceId = R.string.arl_me41;
                }
                DialogManager.getInstance().onStop(context);
                showMessage(resourceId);
            }
        });
        DeviceDiscovery.getInstance().resumeSearch();
    }

    /**
     * Does nothing when active, when shouldShowDialog refuses, or when discovery has no selection.
     * shouldShowDialog may still have used up screenOn before getSelected returns null, and the
     * context is stored only when a dialog will be shown.
     */
    public void start(Context context, TransferLayout curLayout) {
        if(active == false) {
            if(shouldShowDialog(curLayout) == false) {
                return;
            }
            remoteSession = DeviceDiscovery.getInstance().getSelected();
            if(remoteSession != null) {
                this.context = context;
                showSelectDialog();
            }
        }
    }

    @Override
    public void onException(final TelepathyException exception, final String desc) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                int resourceId = R.string.arl_me41;
                String disp = null;
                // Compares exact classes, so subclasses of these types fall through to the default
                // arl_me41 message.
                if (exception.getClass() == TpAppWrapper.class) {
                    resourceId = R.string.arl_me39;
                } else if (exception.getClass() == RemoteFileException.class) {
                    resourceId = R.string.arl_me42;
                } else if (exception.getClass() == RpcException.class) {
                    resourceId = R.string.arl_me37;
                } else if (exception.getClass() == DiscoveryException.class) {
                    resourceId = R.string.arl_me43;
                    disp = desc;
                }
                DialogManager.getInstance().onStop(context);
                // disp is set only in the DiscoveryException branch, so this picks the retry dialog for that
                // class alone.
                if(disp != null) {
                    showErrorWithRetry(resourceId, desc);
                } else {
                    showMessage(resourceId);
                }
            }
        });
        DeviceDiscovery.getInstance().resumeSearch();
    }

    /**
     * Not posted to the handler, so SingletonHolder is called on the connector's thread, and the
     * loading dialog is not closed here through DialogManager.
     */
    @Override
    public void onRegistered(String deviceKey, boolean hasContents) {
        SingletonHolder.getInstance().showConnectionProgress(context, deviceKey, hasContents);
        DeviceDiscovery.getInstance().resumeSearch();
    }

    @Override
    public void onRegisteredWithCode(String deviceKey, boolean hasContents, int resultCode) {
        // Same as onRegistered, but it also passes the result code taken from the connector's
        // ErrorCodeException.
        SingletonHolder.getInstance().showOperationResult(context, deviceKey, hasContents, resultCode);
        DeviceDiscovery.getInstance().resumeSearch();
    }

    public void setActive(boolean state) {
        // The only writer of active.
        active = state;
    }

    public void dismissIfActive() {
        if(active == true) {
            DialogManager.getInstance().onStop(context);
        }
    }

    public void dismissIfDisconnected() {
        // Closes the dialog only when active is true and discovery no longer lists the device
        // chosen at the last start.
        boolean connected = DeviceDiscovery.getInstance().containsEntry(remoteSession);
        if(active == true && connected == false) {
            DialogManager.getInstance().onStop(context);
        }
    }
}
