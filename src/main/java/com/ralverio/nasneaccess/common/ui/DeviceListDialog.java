/*
 * Shows the given device ids in a list, marks the one matching selectedId, and reports a tapped
 * row or a cancel through DeviceListListener. Rows are rebuilt from RemoteDeviceCache each time
 * they are drawn. A row whose status code is 0 is greyed and can't be clicked, while the other
 * rows load a thumbnail on a background thread and post it back through the handler. While open,
 * the dialog listens to RemoteDeviceCache and redraws the list on device updates. A back press or
 * a touch outside the window cancels it through DialogManager. Sizing happens in applyLayout on
 * full-width screens and in onWindowFocusChanged otherwise.
 */
package com.ralverio.nasneaccess.common.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;
import com.draratro.dali.telepathyandroidclientlibrary.settings.NasneDevice;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice;
import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.common.CompatUtils;

public class DeviceListDialog extends BaseDialog {

    /**
     * onDeviceSelected gets the tapped row's id and the dialog stays open; onCancel comes after
     * the dialog has already been closed through DialogManager.
     */
    public interface DeviceListListener {
        public void onDeviceSelected(String deviceId);
        public void onCancel();
    }

    /**
     * Reads the outer devices and selectedDevice fields. getItem returns null, so rows are looked
     * up by position in devices.
     */
    private class DeviceAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return devices.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // ListView delivers no item clicks for disabled rows, so devices with status code 0
            // can't be chosen.
            if (RemoteDeviceCache.getInstance().getStatusCode(devices[position]) != 0) {
                return true;
            }
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is ignored and a new row is inflated on every call, so each redraw,
            // including one from notifyDataSetChanged, starts a fresh thumbnail thread for every
            // enabled row drawn.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            FrameLayout layout = new FrameLayout(context);
            inflater.inflate(R.layout.device_item, layout);
            final String device = devices[position];
            TextView view1 = (TextView) layout.findViewById(R.id.device_id);
            view1.setText(RemoteDeviceCache.getInstance().getDeviceName(device));
            TextView view2 = (TextView) layout.findViewById(R.id.selected);
            // selectedId from the constructor must be non-null, since compareTo is called with it.
            if (device.compareTo(selectedDevice) == 0) {
                view2.setVisibility(View.VISIBLE);
            } else {
                view2.setVisibility(View.INVISIBLE);
            }
            final ImageView iconView = (ImageView) layout.findViewById(R.id.device_icon);
            // Both branches first show the default drawable; only enabled rows later replace it
            // with a loaded thumbnail.
            if (RemoteDeviceCache.getInstance().getStatusCode(device) == 0) {
                view1.setTextColor(CompatUtils.getColor(context, R.color.device_text_disabled));
                view2.setTextColor(CompatUtils.getColor(context, R.color.device_text_disabled));
                iconView.setVisibility((View.VISIBLE));
                iconView.setImageResource((R.drawable.sub_nas_graphic_device));
            } else {
                view1.setTextColor(CompatUtils.getColor(context, R.color.device_text_enabled));
                view2.setTextColor(CompatUtils.getColor(context, R.color.device_text_enabled));
                iconView.setVisibility((View.VISIBLE));
                iconView.setImageResource((R.drawable.sub_nas_graphic_device));
                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap result = null;
                        String key = device;
                        RemoteDevice entry =
                                RemoteDeviceCache.getInstance().getDeviceObject(key);
                        if (entry != null) {
                            try {
                                // A failed load is logged and leaves result null, so the posted
                                // Runnable falls back to the default drawable.
                                result = entry.loadThumbnail(NasneDevice.ThumbnailFormat.SMALL_PNG);
                            } catch (TelepathyException2 e) {
                                Logger.logException(e);
                            }
                        }
                        final Bitmap param = result;
                        // The ImageView is updated through the handler, which was created on the
                        // thread that built the dialog.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                iconView.setVisibility((View.VISIBLE));
                                if (param != null) {
                                    iconView.setImageBitmap(param);
                                } else {
                                    iconView.setImageResource(R.drawable.sub_nas_graphic_device);
                                }
                            }
                        });
                    }
                })).start();
            }
            return layout;
        }
    }

    private DeviceListListener listener = null;
    private Context context = null;
    private Handler handler = null;
    /**
     * Array of device ids as passed in; getCount and row lookups index into it directly.
     */
    private String[] devices = null;
    private String selectedDevice = "";
    private DeviceAdapter adapter = null;
    /**
     * Computed by applyLayout in full-width mode and used by dispatchTouchEvent to narrow the area
     * that counts as inside; it stays 0 otherwise.
     */
    private int topMargin = 0;
    /**
     * Read from the full_width resource; it chooses between applyLayout's sizing and the height
     * cap in onWindowFocusChanged.
     */
    private boolean fullWidth = false;

    /**
     * Only onDeviceUpdated acts, posting notifyDataSetChanged to the handler so that every row is
     * rebuilt.
     */
    private RemoteDeviceCache.DeviceStatusListener deviceListCallback = new RemoteDeviceCache.DeviceStatusListener() {
        @Override
        public void onDeviceLost(String deviceId) {
        }

        @Override
        public void onDeviceUpdated(String deviceId) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onDeviceAdded(String deviceId) {
        }

        @Override
        public void onDisconnected() {
        }

        @Override
        public void onDeviceChanged(String deviceId) {
        }
    };

    /**
     * applyLayout runs before the context and handler fields are set, so it uses its parameter.
     * listener may be null, and every call site checks it.
     */
    public DeviceListDialog(Context context, String[] objects, String selectedId, DeviceListListener listener) {
        super(context, R.layout.dialog_device_list, null);

        this.listener = listener;
        fullWidth = context.getResources().getBoolean(R.bool.full_width);
        applyLayout(context);

        this.context = context;
        handler = new Handler();

        UiUtility.extendRefreshDeadline();
        ImageView imageView = (ImageView)findViewById(R.id.dialog_icon);
        imageView.setImageResource(R.drawable.common_icon_tv_source);
        TextView view = (TextView)findViewById(R.id.dialog_title);
        view.setText(R.string.device_title);
        selectedDevice = selectedId;
        devices = objects;

        adapter = new DeviceAdapter();
        ListView listView = (ListView)findViewById(R.id.device_list);
        listView.setAdapter(adapter);
        listView.setSelector(R.drawable.shared_btn_selector_gray);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                if (UiUtility.shouldRefresh()) {
                    // The status listener is removed before the selection is reported, so no
                    // further redraws are posted.
                    RemoteDeviceCache.removeStatusListener(deviceListCallback);
                    if (DeviceListDialog.this.listener != null) {
                        DeviceListDialog.this.listener.onDeviceSelected(devices[position]);
                    }
                }
            }
        });

        // Removed on back press, an outside touch or a row selection; other ways of closing leave
        // the listener registered.
        RemoteDeviceCache.addStatusListener(deviceListCallback);
    }

    @Override
    protected void applyLayout(Context context) {
        if (fullWidth) {
            getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            View baseLayout = findViewById(R.id.base_layout);
            if(baseLayout != null) {
                baseLayout.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
                if (UiUtility.getWindowWidth() < UiUtility.getWindowHeight()) {
                    baseLayout.getLayoutParams().width =
                            UiUtility.getWindowWidth() *
                            context.getResources().getInteger(R.integer.dialog_bg_portrait_width) / 100;
                    topMargin =
                            UiUtility.getWindowHeight() *
                            (100 - context.getResources().getInteger(R.integer.dialog_bg_portrait_height)) / 100 / 2;
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)baseLayout.getLayoutParams();
                    params.setMargins(0, topMargin, 0, topMargin);
                } else {
                    baseLayout.getLayoutParams().width =
                            UiUtility.getWindowHeight() *
                            context.getResources().getInteger(R.integer.dialog_bg_portrait_width) / 100;
                    topMargin =
                            UiUtility.getWindowHeight() *
                            (100 - context.getResources().getInteger(R.integer.dialog_bg_landscape_height)) / 100 / 2;
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)baseLayout.getLayoutParams();
                    params.setMargins(0, topMargin, 0, topMargin);
                }
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;
        // Only the back key's down event is consumed here; its up event and all other keys go to
        // the superclass.
        if (event.getAction() == KeyEvent.ACTION_DOWN &&
            event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            RemoteDeviceCache.removeStatusListener(deviceListCallback);
            DialogManager.getInstance().onStop(context);
            if (listener != null) {
                listener.onCancel();
            }
            result = true;
        } else {
            result = super.dispatchKeyEvent(event);
        }
        return result;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The decor's hit rectangle is shrunk by topMargin at the top and bottom. A down touch
        // outside it cancels the dialog, and the event still goes to the superclass afterwards.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Rect rect = new Rect();
            Window win = getWindow();
            win.getDecorView().getHitRect(rect);
            rect.top += topMargin;
            rect.bottom -= topMargin;
            if (rect.contains((int)event.getX(), (int)event.getY()) == false) {
                RemoteDeviceCache.removeStatusListener(deviceListCallback);
                DialogManager.getInstance().onStop(context);
                if (listener != null) {
                    listener.onCancel();
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // When the dialog gains focus outside full-width mode, the base layout height is capped at
        // center_dialog_baselayout_maxheight if the decor is taller.
        if (hasFocus && !fullWidth) {
            Window win = getWindow();
            int viewHeight = win.getDecorView().getHeight();
            int maxHeight = context.getResources().getDimensionPixelSize(R.dimen.center_dialog_baselayout_maxheight);
            if (viewHeight > maxHeight) {
                View baseLayout = this.findViewById(R.id.base_layout);
                baseLayout.getLayoutParams().height = maxHeight;
            }
        }
    }
}
