/*
 * Shows the devices registered in RemoteDeviceCache, plus a trailing add-more row. The constructor
 * first fills rows from the cached ids and names. It then starts reload, which refreshes each row
 * from its cached RemoteDevice on a worker thread and notifies only when something changed.
 * getSubtitle builds the row's storage text from the device session, and isFlagged sets the notify
 * badge.
 */
package com.ralverio.nasneaccess.settings;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.CompatUtils;
import com.ralverio.nasneaccess.common.ConnectionIcons;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.common.ui.UiUtility;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;
import com.draratro.dali.telepathyandroidclientlibrary.settings.NasneDevice.StorageLocation;
import com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice;

public class RegisteredDeviceAdapter extends ListViewController {
    /**
     * The id array seen by the previous reload. A change in its length forces a notify.
     */
    private String[] lastHostNames = null;
    private TextView countLabel = null;

    private class RegisteredListAdapter extends ItemAdapter {
        private int itemCount = 0;

        private RegisteredListAdapter() {
            super();
        }

        @Override
        public int getCount() {
            // There is one extra position past the items. Example: with 3 devices, getCount is 4,
            // and position 3 has no item, so it shows the add-more layout.
            return this.itemCount + 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItem item = null;
            synchronized (RegisteredDeviceAdapter.this.items) {
                if (RegisteredDeviceAdapter.this.items.size() > position) {
                    item = RegisteredDeviceAdapter.this.items.get(position);
                }
            }
            LayoutInflater inflater = ((Activity) RegisteredDeviceAdapter.this.context).getLayoutInflater();
            View view;
            if (item != null) {
                view = inflater.inflate(R.layout.itemforregistered_layout, null);
                ImageView listImageView = (ImageView) view.findViewById(R.id.Icon);
                // Rows with status 0 always show the launcher icon. reload also drops their icon.
                if (item.icon == null || item.statusCode == 0) {
                    listImageView.setImageResource(R.drawable.ic_launcher);
                } else {
                    listImageView.setImageBitmap(item.icon);
                }
                TextView mTitle = (TextView) view.findViewById(R.id.IconName);
                if (item.friendlyName != null) {
                    mTitle.setText(item.friendlyName);
                }
                mTitle = (TextView) view.findViewById(R.id.Extra);
                if (item.subtitle != null) {
                    // The subtitle is HTML from formatTimeRangeHtml, so it is converted to
                    // Spanned.
                    mTitle.setText(CompatUtils.toSpanned(item.subtitle));
                }
                ImageView statusImageView = (ImageView) view.findViewById(R.id.IconStatus);
                // Codes 0 to 4 each select a status icon. Any other code leaves the layout's
                // default image.
                switch (item.statusCode) {
                    case 0:
                        statusImageView.setImageResource(R.drawable.ic_cnn_no_setting);
                        break;
                    case 1:
                        statusImageView.setImageResource(R.drawable.ic_cnn_others);
                        break;
                    case 2:
                        statusImageView.setImageResource(R.drawable.ic_cnn_onpower);
                        break;
                    case 3:
                        statusImageView.setImageResource(R.drawable.ic_cnn_network);
                        break;
                    case 4:
                        statusImageView.setImageResource(R.drawable.ic_cnn_offpower);
                        break;
                }
                ImageView notify = (ImageView) view.findViewById(R.id.Notify);
                if (item.changed) {
                    notify.setVisibility(View.VISIBLE);
                } else {
                    notify.setVisibility(View.GONE);
                }
            } else {
                view = inflater.inflate(R.layout.itemaddmore_layout, null);
            }
            view.setBackgroundResource(R.drawable.listitem_stripe);
            return view;
        }

        @Override
        public void notifyDataSetChanged() {
            synchronized (RegisteredDeviceAdapter.this.items) {
                this.itemCount = RegisteredDeviceAdapter.this.items.size();
            }
            super.notifyDataSetChanged();
        }
    }

    public RegisteredDeviceAdapter(Context context, ListView list, TextView label, ItemClickListener listener) {
        super(context, list);
        this.countLabel = label;
        this.adapter = new RegisteredListAdapter();
        setItemClickListener(listener);
        loadRegisteredHosts();
        reload();
        // The count label shows only while fewer than 8 devices are registered. It is checked
        // once, at construction.
        if (RemoteDeviceCache.getInstance().getDeviceIds().length < 8) {
            this.countLabel.setVisibility(View.VISIBLE);
        } else {
            this.countLabel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs synchronously, so the list has rows before reload's thread starts. Each row gets the
     * cached name and no status yet.
     */
    private void loadRegisteredHosts() {
        String[] hostnames = RemoteDeviceCache.getInstance().getDeviceIds();
        for (int i = 0; i < hostnames.length; i++) {
            synchronized (this.items) {
                ListItem item = createItem(hostnames[i], RemoteDeviceCache.getInstance().getDeviceName(hostnames[i]));
                this.items.add(item);
            }
        }
        notifyAdapterChanged();
    }

    @Override
    protected boolean isFlagged(RemoteDevice info) throws TelepathyException2 {
        boolean shouldNotify = false;
        // Only devices with a connection type other than 0 can be flagged. The flag is set unless
        // load and grade are both 0, isReachable is true and needClean is false.
        if (ConnectionIcons.getConnectionType(info) != 0) {
            RemoteDevice.DeviceSession session = RemoteDeviceCache.getInstance().getDeviceInfo(info.getDeviceKey(), false);
            int level = ConnectionIcons.getCapacityPercent(info, ConnectionIcons.isConnected(info), session);
            int count = RemoteDeviceCache.getInstance().getTimerCount(info.getDeviceKey());
            int load = ConnectionIcons.getLoadLevel(level);
            int grade = ConnectionIcons.getGrade(count);
            boolean offPower = RemoteDeviceCache.getInstance().isReachable(info.getDeviceKey());
            boolean needClean = false;
            if (offPower) {
                long free = RemoteDeviceCache.getInstance().getStorageCapacity(info.getDeviceKey(), false);
                // needClean is true at or above 4294967295. Otherwise it is true when toDaysCeil
                // of free × 1000 is 10 or less: a result of 10 flags the row, and 11 does not.
                if (free >= 4294967295L) {
                    needClean = true;
                } else {
                    needClean = UiUtility.toDaysCeil(free * 1000) <= 10;
                }
            }
            if (!(load == 0 && grade == 0 && offPower && !needClean)) {
                shouldNotify = true;
            }
        }
        return shouldNotify;
    }

    @Override
    protected String getSubtitle(RemoteDevice info) throws TelepathyException2 {
        boolean needClean = false;
        RemoteDevice.DeviceSession session = RemoteDeviceCache.getInstance().getDeviceInfo(info.getDeviceKey(), false);
        // A missing session throws error code 7 to the caller.
        if (session == null) {
            throw new TelepathyException2(7);
        }
        // read() is the volume's total size and write() its free size (GetHDDInfo).
        long intWorkTime = session.read(StorageLocation.INTERNAL);
        long intRecTime = intWorkTime - session.write(StorageLocation.INTERNAL);
        long extWorkTime = 0;
        long extRecTime = 0;
        // The external volume counts only when the session is ready. Example: internal total 500
        // and free 200 give 300 used. With no external volume, 500 and 300 are formatted.
        if (session.isReady()) {
            extWorkTime = session.read(StorageLocation.EXTERNAL);
            extRecTime = extWorkTime - session.write(StorageLocation.EXTERNAL);
        }
        if (ConnectionIcons.getConnectionType(info) != 0) {
            // The needClean argument is true when the load level is not 0, and it is checked only
            // for a connection type other than 0.
            needClean = ConnectionIcons.getLoadLevel(ConnectionIcons.getCapacityPercent(info, ConnectionIcons.isConnected(info), session)) != 0;
        }
        return UiUtility.formatTimeRangeHtml(this.context, intWorkTime + extWorkTime, intRecTime + extRecTime, needClean);
    }

    @Override
    protected boolean canSelectItem(View v, int position) {
        return true;
    }

    @Override
    public void reload() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean modified = false;
                String[] hostnames = RemoteDeviceCache.getInstance().getDeviceIds();
                // With fewer cached ids than rows, all rows are rebuilt as bare rows. With more
                // ids, the missing rows are appended below in the loop.
                if (hostnames.length < RegisteredDeviceAdapter.this.items.size()) {
                    synchronized (RegisteredDeviceAdapter.this.items) {
                        RegisteredDeviceAdapter.this.items.clear();
                        for (int j = 0; j < hostnames.length; j++) {
                            RegisteredDeviceAdapter.this.items.add(RegisteredDeviceAdapter.this.createItem(hostnames[j], RemoteDeviceCache.getInstance().getDeviceName(hostnames[j])));
                        }
                    }
                }
                // The first reload, or a change in the number of ids, always counts as a
                // modification.
                if (RegisteredDeviceAdapter.this.lastHostNames == null) {
                    modified = true;
                } else if (RegisteredDeviceAdapter.this.lastHostNames.length != hostnames.length) {
                    modified = true;
                }
                RegisteredDeviceAdapter.this.lastHostNames = hostnames;
                for (int i = 0; i < hostnames.length; i++) {
                    RemoteDevice obj = RemoteDeviceCache.getInstance().getDeviceObject(hostnames[i]);
                    // Ids with no cached object are skipped and keep their bare row.
                    if (obj != null) {
                        ListItem item = RegisteredDeviceAdapter.this.findItem(hostnames[i]);
                        if (item == null) {
                            item = RegisteredDeviceAdapter.this.createItem(obj.getDeviceKey(), obj.getFriendlyName());
                            RegisteredDeviceAdapter.this.updateItem(item, obj);
                            synchronized (RegisteredDeviceAdapter.this.items) {
                                RegisteredDeviceAdapter.this.items.add(item);
                            }
                            modified = true;
                        } else if (RegisteredDeviceAdapter.this.updateItem(item, obj)) {
                            modified = true;
                        }
                        // A row with status 0 loses its icon, and that counts as a modification.
                        if (item != null && item.icon != null && item.statusCode == 0) {
                            item.icon = null;
                            modified = true;
                        }
                    }
                }
                if (modified) {
                    RegisteredDeviceAdapter.this.notifyAdapterChanged();
                }
            }
        }).start();
    }

    @Override
    public void refresh() {
    }
}
