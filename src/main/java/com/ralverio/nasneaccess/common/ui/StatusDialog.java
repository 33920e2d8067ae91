/*
 * Shows a one-button dialog with a status icon for a remote device. Tapping the icon picks a path
 * from the device's cached status code: it opens the cached address, shows a no-response error, or
 * fetches the home URI on a worker thread and posts the outcome back through a Handler. Errors are
 * shown through DialogManager, and pressing OK on the error dialog shows this dialog again. The
 * text button plays its sound and calls the ButtonInfo listener.
 */
package com.ralverio.nasneaccess.common.ui;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.ActionDispatcher;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.draratro.dali.telepathyandroidclientlibrary.TelepathyUriProvider;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;

public class StatusDialog extends BaseDialog {

    private Context context = null;
    /**
     * Created in the constructor, so it posts to the Looper of the thread that builds the dialog.
     * The worker thread uses it to get back to that thread.
     */
    private Handler handler = null;

    public StatusDialog(Context context, String title, final String deviceId,
            final DismissListener listener, final DialogFactory.ButtonInfo buttons) {
        super(context, R.layout.dlg_1button_icon, null);

        UiUtility.extendRefreshDeadline();

        this.context = context;
        LinearLayout layout = (LinearLayout) findViewById(R.id.dialog_body_layout);
        // static header
        TextView textView = (TextView) layout.findViewById(R.id.dialog_header);
        textView.setText(title);

        // custom layout
        LayoutInflater inflater = getLayoutInflater();
        // Inflating with a non-null root attaches the layout and returns that root. The lookups
        // below on view therefore search the whole body layout.
        View view = inflater.inflate(R.layout.custom_status_dialog, layout);

        handler = new Handler();

        ImageView buttonView = (ImageView) view.findViewById(R.id.status_button);
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UiUtility.shouldRefresh() == false) {
                    return;
                }
                SoundEffectManager.getInstance().play(0);

                String url = RemoteDeviceCache.getInstance().getDeviceObject(deviceId).getIpAddressOrNull();
                int operationStatus = RemoteDeviceCache.getInstance().getStatusCode(deviceId);

                // Status 1 with a non-empty address opens it directly, and status 0 shows the
                // error. Any other case, including status 1 with an empty or null address, goes to
                // the worker thread.
                if (operationStatus == 1 && url != null && !url.isEmpty()) {
                    // open the cached link directly
                    ActionDispatcher.getInstance().openHttpUrl(context, url);
                    if (listener != null) {
                        listener.onDismiss(StatusDialog.this);
                    }
                } else if (operationStatus == 0) {
                    // Calls DialogManager.onStop before showError, which then shows the error
                    // dialog through DialogManager.tryShow.
                    DialogManager.getInstance().onStop(context);
                    showError(RemoteDeviceCache.getInstance().getDeviceName(deviceId)
                            + getContext().getString(R.string.controller_no_response));
                } else {
                    // fetch the home URI on a worker thread
                    Thread getHomeThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Runs off the UI thread; a TelepathyException2 skips the dispatch
                                // and shows the no-response error instead.
                                android.net.Uri homeUrl = TelepathyUriProvider.getInstance().getHomeUri(deviceId);
                                // If there is no error with getHomeUri, open
                                // home URL using worker thread.
                                ActionDispatcher.getInstance().openUri(context, homeUrl);
                                // openUri runs on the worker thread, and only the listener's
                                // onDismiss is posted to the handler's thread.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // use handler to execute code in ui
                                        // thread
                                        if (listener != null) {
                                            listener.onDismiss(StatusDialog.this);
                                        }
                                    }
                                });
                            } catch (TelepathyException2 e) {
                                // The error path also posts to the handler, because onStop and
                                // showError touch dialogs and must not run on the worker thread.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // use handler to execute code in
                                        // ui
                                        // thread
                                        DialogManager.getInstance().onStop(context);
                                        // show error dialog
                                        showError(RemoteDeviceCache.getInstance().getDeviceName(
                                                deviceId) + getContext().getString(R.string.controller_no_response));
                                    }
                                });
                            }
                        }
                    });
                    getHomeThread.start();
                }
            }
        });

        TextView singleBtn = (TextView) view.findViewById(R.id.dialog_button_single);
        // A textRes of 0 means the button uses the plain text string instead of a resource.
        if (buttons.textRes != 0) {
            singleBtn.setText(buttons.textRes);
        } else {
            singleBtn.setText(buttons.text);
        }
        singleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UiUtility.shouldRefresh() == false) {
                    return;
                }
                // An actionCode of -1 means no sound is played.
                if (buttons.actionCode != -1) {
                    SoundEffectManager.getInstance().play(buttons.actionCode);
                }
                if (buttons.listener != null) {
                    buttons.listener.onDismiss(StatusDialog.this);
                }
            }
        });
    }

    /**
     * Builds an icon dialog with a single OK button and shows it through DialogManager. Pressing
     * OK stops the error dialog and tries to show this status dialog again, so the user returns
     * here.
     */
    private void showError(String errorString) {
        BaseDialog errorDialog;
        errorDialog = DialogFactory.createIconDialog(context, 1, errorString,
                new DialogFactory.ButtonInfo(R.string.button_ok, 0, false, new BaseDialog.DismissListener() {
                    @Override
                    public void onDismiss(BaseDialog dialog) {
                        DialogManager.getInstance().onStop(context);
                        DialogManager.getInstance().tryShow(StatusDialog.this, context);
                    }
                }));
        // Use DialogManager.tryShow to do popup
        DialogManager.getInstance().tryShow(errorDialog, context);
    }
}
