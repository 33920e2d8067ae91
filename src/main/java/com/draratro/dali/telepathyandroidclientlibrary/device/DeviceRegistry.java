/*
 * Process-wide registry that fetches a device's share, backup, name and disk details over RPC, and
 * passes device events on to registered callbacks. Each getter starts the Telepathy system and
 * sends one request through sendRequest to the device named by its text id. It then reads keys
 * with an index suffix such as [0] or [1] from the reply container, which is closed in finally.
 * Two AppEventListener handlers listen on the same "nasne.device.devicereg.event" channel and each
 * keeps only its own event name. Each handler is registered when the first listener of its kind is
 * added. Both decode the sender's id and call back on a new thread, taking the instance lock only
 * briefly to read the listener collections.
 */
package com.draratro.dali.telepathyandroidclientlibrary.device;

import com.draratro.dali.telepathyandroidclientlibrary.settings.NasneRecordingListener;
import com.draratro.telepathy.common.core.NodeId;
import com.draratro.telepathy.common.core.TpKeyValueContainer;
import com.draratro.telepathy.common.core.TpMsg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceRegistry
{
    /**
     * Keyed by the device's text id and holding one listener per device; a later registration for
     * an id already present is ignored.
     */
    private final Map<String, NasneRecordingListener> deviceInfoListeners;
    /**
     * Duplicates are rejected by contains, so a given listener object appears at most once and is
     * called once per event.
     */
    private final ArrayList<StringCallback> directoryUpdateListeners;
    private static DeviceRegistry instance;

    private DeviceRegistry()
    {
        this.deviceInfoListeners = new HashMap<String, NasneRecordingListener>();
        this.directoryUpdateListeners = new ArrayList<StringCallback>();
    }

    /**
     * Creates the single instance on first use; synchronizing on the class makes concurrent first
     * calls share one object.
     */
    public static synchronized DeviceRegistry getInstance()
    {
        if (instance == null)
        {
            instance = new DeviceRegistry();
        }
        return instance;
    }

    /**
     * Each call uses its own RpcCall, closed in finally so it is released even when call throws.
     */
    private void sendRequest(String procedure, TpKeyValueContainer request, TpKeyValueContainer response, NodeId dest) throws TelepathyException2
    {
        RpcCall call = new RpcCall();
        try
        {
            call.call(procedure, request, response, dest, null);
        }
        finally
        {
            call.detach();
        }
    }

    public void addDirectoryUpdateListener(StringCallback listener)
    {
        // The flag is decided under the lock but acted on after it, so the event registration call
        // runs without holding this registry's monitor.
        boolean doRegister = false;
        synchronized (this)
        {
            // Only an add to an empty list registers the handler; later additions rely on that one
            // registration.
            if (this.directoryUpdateListeners.size() == 0)
            {
                doRegister = true;
            }

            if (!this.directoryUpdateListeners.contains(listener))
            {
                this.directoryUpdateListeners.add(listener);
            }
        }

        if (doRegister)
        {
            TelepathySystem.getInstance().addEventListener("nasne.device.devicereg.event", this.directoryUpdateHandler);
        }
    }

    /**
     * Sees every event on the devicereg channel but acts only on OnDirectoryUpdateIdChanged; the
     * container is parsed only to check that getContainer returns 0, and none of its values are
     * read.
     */
    private AppEventListener directoryUpdateHandler = new AppEventListener() {
        @Override
        public void onMessage(String event, String type, TpMsg msg)
        {
            if (!event.equals("OnDirectoryUpdateIdChanged")) {
                return;
            }
            TpKeyValueContainer container = new TpKeyValueContainer();
            try
            {
                if (msg.getContainer(container) == 0)
                {
                    NodeId nodeId = new NodeId();
                    // getSrc fills nodeId with the sender's id; any nonzero result drops the event
                    // without notifying anyone.
                    int result = msg.getSrc(NodeId.createZero(), nodeId, NodeId.createZero());
                    if (result != 0) {
                        return;
                    }
                    final String deviceId = DeviceIdUtil.toText(nodeId);

                    // Listener callbacks run on a fresh thread so that no listener code runs
                    // inside onMessage.
                    new Thread()
                    {
                        @Override
                        public void run()
                        {
                            List<StringCallback> listenersCopy;
                            synchronized (DeviceRegistry.this)
                            {
                                // The list is copied under the lock, so callbacks run without the
                                // monitor held and listeners added during delivery do not disturb
                                // this loop.
                                listenersCopy = new ArrayList<StringCallback>(DeviceRegistry.this.directoryUpdateListeners);
                            }
                            for (StringCallback listener : listenersCopy) {
                                listener.onCallback(deviceId);
                            }
                        }
                    }.start();
                }
            }
            finally
            {
                // Runs on every path, including the early returns above, so the container is
                // released even when the event is ignored.
                container.close();
            }
        }
    };
    /**
     * Acts only on OnDeviceInfoChanged and sends it to the single listener registered for the
     * sending device, if there is one.
     */
    private AppEventListener deviceInfoHandler = new AppEventListener() {
        @Override
        public void onMessage(String event, String type, TpMsg msg)
        {
            if (!event.equals("OnDeviceInfoChanged")) {
                return;
            }
            TpKeyValueContainer container = new TpKeyValueContainer();
            try
            {
                if (msg.getContainer(container) == 0)
                {
                    NodeId nodeId = new NodeId();
                    int result = msg.getSrc(NodeId.createZero(), nodeId, NodeId.createZero());
                    if (result != 0) {
                        return;
                    }
                    final String deviceId = DeviceIdUtil.toText(nodeId);
                    // Each flag is true only when its key reads exactly 1. For example,
                    // UserFriendlyName=1, Icon=0, SharedName=0 and NASName=0 fire
                    // onFriendlyNameChanged alone.
                    final boolean userFriendlyFlag = container.getUInt32("UserFriendlyName") == 1L;
                    final boolean iconFlag = container.getUInt32("Icon") == 1L;
                    final boolean sharedNameFlag = container.getUInt32("SharedName") == 1L;
                    final boolean nasNameFlag = container.getUInt32("NASName") == 1L;

                    // The id and the four flags are read before the thread starts because the
                    // container is closed in finally as soon as onMessage returns.
                    new Thread()
                    {
                        @Override
                        public void run()
                        {
                            NasneRecordingListener listener;
                            synchronized (DeviceRegistry.this)
                            {
                                // The lookup happens when the thread runs, so a listener added
                                // after the event arrived but before this point still receives it.
                                listener = DeviceRegistry.this.deviceInfoListeners.get(deviceId);
                            }
                            if (listener != null)
                            {
                                // Callbacks fire in this fixed order, one for each flag that is
                                // set.
                                if (userFriendlyFlag) {
                                    listener.onFriendlyNameChanged(deviceId);
                                }
                                if (iconFlag) {
                                    listener.onIconsChanged(deviceId);
                                }
                                if (sharedNameFlag) {
                                    listener.onSharedNameChanged(deviceId);
                                }
                                if (nasNameFlag) {
                                    listener.onNasNameChanged(deviceId);
                                }
                            }
                        }
                    }.start();
                }
            }
            finally
            {
                container.close();
            }
        }
    };

    public void addDeviceInfoListener(String deviceId, NasneRecordingListener listener)
    {
        boolean doRegister = false;
        synchronized (this)
        {
            // The check comes before the insert, so only the first listener ever added triggers
            // registration of deviceInfoHandler.
            if (this.deviceInfoListeners.size() == 0)
            {
                doRegister = true;
            }

            // The first listener for a device id is kept; a second call for the same id neither
            // replaces it nor reports an error.
            if (!this.deviceInfoListeners.containsKey(deviceId)) {
                this.deviceInfoListeners.put(deviceId, listener);
            }
        }

        if (doRegister)
        {
            TelepathySystem.getInstance().addEventListener("nasne.device.devicereg.event", this.deviceInfoHandler);
        }
    }

    /**
     * Returns null, not an empty array, when Count is 0; entry i is built from the keys suffixed
     * [i].
     */
    public PrivateShareInfo[] getPrivateShareInfo(String deviceId) throws TelepathyException2 {
        TelepathySystem.getInstance().startSystem(false);
        TpKeyValueContainer response = new TpKeyValueContainer();
        try {
            sendRequest("nasne.device.devicereg.GetPrivateShareInfo", null, response, DeviceIdUtil.toDeviceId(deviceId));
            // A Count whose value type is anything other than 32 is treated as a malformed reply
            // and raised as error code 1.
            if (response.getValueType("Count") != 32) {
                throw new TelepathyException2(1);
            }
            int count = (int) response.getUInt32("Count", 0L);
            if (count == 0) {
                return null;
            }
            PrivateShareInfo[] privateShareInfos = new PrivateShareInfo[count];
            for (int i = 0; i < count; i++) {
                // The index is part of each key name, so for i = 2 the first field comes from
                // MyFolderName[2] and the last from LastSyncTime[2].
                PrivateShareInfo info = new PrivateShareInfo(response.getString("MyFolderName[" + i + "]"), response.getString("MySharedName[" + i + "]"), (int) response.getUInt32("MyStorageId[" + i + "]"), response.getString("YourNasName[" + i + "]"), response.getString("YourUserFriendlyName[" + i + "]"), response.getString("YourFolderName[" + i + "]"), response.getString("YourSharedName[" + i + "]"), (int) response.getUInt32("YourStorageId[" + i + "]"), (int) response.getUInt32("LastSyncTime[" + i + "]"));
                privateShareInfos[i] = info;
            }
            return privateShareInfos;
        } finally {
            response.close();
        }
    }

    /**
     * Sends an OnDeviceInfoChanged event carrying UserFriendlyName=1, the same key
     * deviceInfoHandler reads, to each captured device, using a new session per device.
     */
    public void notifyDeviceInfoChanged() throws TelepathyException2
    {
        for (String deviceId : DeviceCaptureClient.getInstance().getCapturedDeviceList()) {
            TpKeyValueContainer request = null;
            TelepathySession session = null;
            try
            {
                session = new TelepathySession();
                request = new TpKeyValueContainer();
                int result = request.setUInt32("UserFriendlyName", 1L);
                if (result != 0) {
                    // A failure here or in sendRequest ends the whole loop, so devices later in
                    // the list are not notified; finally still releases this iteration's objects.
                    throw new TelepathyException2(result);
                }
                session.sendRequest("nasne.device.devicereg.event.OnDeviceInfoChanged", request, DeviceIdUtil.toDeviceId(deviceId));
            }
            finally
            {
                // Both are checked for null because the TelepathySession constructor may throw
                // before either object is assigned.
                if (request != null) {
                    request.close();
                }
                if (session != null) {
                    session.detach();
                }
            }
        }
    }

    /**
     * Follows the same flow as getPrivateShareInfo: Count must have value type 32, zero entries
     * give null, and each index yields one BackupInfo.
     */
    public BackupInfo[] getBackupInfo(String deviceId) throws TelepathyException2
    {
        TelepathySystem.getInstance().startSystem(false);
        TpKeyValueContainer response = new TpKeyValueContainer();
        try {
            sendRequest("nasne.device.devicereg.GetBackupInfo", null, response, DeviceIdUtil.toDeviceId(deviceId));
            if (response.getValueType("Count") != 32) {
                throw new TelepathyException2(1);
            }
            int count = (int) response.getUInt32("Count", 0L);
            if (count == 0)
            {
                return null;
            }
            BackupInfo[] backupInfos = new BackupInfo[count];
            for (int i = 0; i < count; i++) {
                // LastSyncTime is passed through without the int cast applied to the other numeric
                // fields.
                BackupInfo info = new BackupInfo((int) response.getUInt32("Mode[" + i + "]"), response.getString("YourNasName[" + i + "]"), response.getString("YourUserFriendlyName[" + i + "]"), response.getString("BackupFolderName[" + i + "]"), response.getString("BackupSharedName[" + i + "]"), (int) response.getUInt32("BackupStorageId[" + i + "]"), response.getUInt32("LastSyncTime[" + i + "]"));
                backupInfos[i] = info;
            }
            return backupInfos;
        } finally {
            response.close();
        }
    }

    /**
     * Returns three slots: slot 0 holds NASName and slots 1 and 2 hold the first two SharedName
     * entries. For example, Count 1 gives [NASName, SharedName[0], null], and Count 5 keeps only
     * SharedName[0] and SharedName[1].
     */
    public String[] getSharedNames(String deviceId) throws TelepathyException2 {
        TelepathySystem.getInstance().startSystem(false);
        TpKeyValueContainer response = new TpKeyValueContainer();

        String[] recs = new String[3];
        try {
            sendRequest("nasne.device.devicereg.GetSharedName", null, response, DeviceIdUtil.toDeviceId(deviceId));
            // NASName is read before Count is checked, but a bad Count still throws and the partly
            // filled array is discarded.
            recs[0] = response.getString("NASName");
            if (response.getValueType("Count") != 32) {
                throw new TelepathyException2(1);
            }
            int count = (int) response.getUInt32("Count");

            // The i + 1 < recs.length bound caps the copy at two names whatever Count says.
            for (int i = 0; i < count && i + 1 < recs.length; i++) {
                recs[(i + 1)] = response.getString("SharedName[" + i + "]");
            }
            return recs;
        } finally {
            response.close();
        }
    }

    /**
     * Returns one row per volume holding [free, total] sizes from getUInt64; a Count of 0 yields
     * an empty array rather than null.
     */
    public Long[][] getHddInfo(String deviceId) throws TelepathyException2 {
        TelepathySystem.getInstance().startSystem(false);
        TpKeyValueContainer response = new TpKeyValueContainer();
        try {
            sendRequest("nasne.device.devicereg.GetHDDInfo", null, response, DeviceIdUtil.toDeviceId(deviceId));
            if (response.getValueType("Count") != 32) {
                throw new TelepathyException2(1);
            }
            int count = (int) response.getUInt32("Count");
            Long[][] recs = new Long[count][2];

            for (int i = 0; i < count; i++) {
                recs[i][0] = response.getUInt64("FreeVolumeSize[" + i + "]");
                recs[i][1] = response.getUInt64("TotalVolumeSize[" + i + "]");
            }
            return recs;
        } finally {
            response.close();
        }
    }

    /**
     * Read-only snapshot of one share entry. The constructor is private, so instances come only
     * from getPrivateShareInfo, and as an inner class each instance keeps a reference to the
     * registry.
     */
    public class PrivateShareInfo
    {
        private String myFolderName;
        private String mySharedName;
        private int myStorageId = -1;
        private String yourNasName;
        private String yourUserFriendlyName;
        private String yourFolderName;
        private String yourSharedName;
        private int yourStorageId = -1;
        private long lastSyncTime = 0L;

        private PrivateShareInfo(String myFolderName, String mySharedName, int myStorageId, String yourNasName, String yourUserFriendlyName, String yourFolderName, String yourSharedName, int yourStorageId, long lastSyncTime) {
            this.myFolderName = myFolderName;
            this.mySharedName = mySharedName;
            this.myStorageId = myStorageId;
            this.yourNasName = yourNasName;
            this.yourUserFriendlyName = yourUserFriendlyName;
            this.yourFolderName = yourFolderName;
            this.yourSharedName = yourSharedName;
            this.yourStorageId = yourStorageId;
            this.lastSyncTime = lastSyncTime;
        }

        public String getMyFolderName() {
            return this.myFolderName;
        }

        public String getMySharedName() {
            return this.mySharedName;
        }

        public int getMyStorageId() {
            return this.myStorageId;
        }

        public String getYourNasName() {
            return this.yourNasName;
        }

        public String getYourUserFriendlyName() {
            return this.yourUserFriendlyName;
        }

        public String getYourFolderName() {
            return this.yourFolderName;
        }

        public String getYourSharedName() {
            return this.yourSharedName;
        }

        public int getYourStorageId() {
            return this.yourStorageId;
        }

        public long getLastSyncTime() {
            return this.lastSyncTime;
        }
    }

    /**
     * Read-only snapshot of one backup entry, created only by getBackupInfo through the private
     * constructor.
     */
    public class BackupInfo
    {
        private int mode;
        private String yourNasName;
        private String yourUserFriendlyName;
        private String backupFolderName;
        private String backupSharedName;
        private int storageId = -1;
        private long lastSyncTime = 0L;

        private BackupInfo(int mode, String yourNasName, String yourUserFriendlyName, String backupFolderName, String backupSharedName, int storageId, long lastSyncTime) {
            this.mode = mode;
            this.yourNasName = yourNasName;
            this.yourUserFriendlyName = yourUserFriendlyName;
            this.backupFolderName = backupFolderName;
            this.backupSharedName = backupSharedName;
            this.storageId = storageId;
            this.lastSyncTime = lastSyncTime;
        }

        public int getMode() {
            return this.mode;
        }

        public String getYourNasName() {
            return this.yourNasName;
        }

        public String getYourUserFriendlyName() {
            return this.yourUserFriendlyName;
        }

        public String getBackupFolderName() {
            return this.backupFolderName;
        }

        public String getBackupSharedName() {
            return this.backupSharedName;
        }

        public int getStorageId() {
            return this.storageId;
        }

        public long getLastSyncTime() {
            return this.lastSyncTime;
        }
    }
}
