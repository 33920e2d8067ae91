/*
 * Holds one detection snapshot, a state constant plus an array of device type constants, which
 * callers query one type at a time with hasDeviceType.
 */
package jp.co.prirolix.dlna.dmp;

/**
 * デバイスの状態を保持するクラスです。
 * 
 *
 */
class DeviceState {
    /** デバイスが未検出であることを示す情報 */
    public static final int STATE_NOT_DETECTED = 1;

    /** デバイスが検出されたことを示す情報 */
    public static final int STATE_DETECTED = 2;

    /** デバイスタイプがUSBだったことを示す情報 */
    public static final int DEVICE_TYPE_USB = 64;
    /** デバイスタイプがHDMIだったことを示す情報 */
    public static final int DEVICE_TYPE_HDMI = 80;
    /** デバイスタイプがWi-Fi Directだったことを示す情報 */
    public static final int DEVICE_TYPE_WIFI_DIRECT = 48;
    /** デバイスタイプがBluetoothだったことを示す情報 */
    public static final int DEVICE_TYPE_BLUETOOTH = 16;
    /** デバイスタイプがNFCだったことを示す情報 */
    public static final int DEVICE_TYPE_NFC = 32;
    /** デバイスタイプがChromeCastだったことを示す情報 */
    public static final int DEVICE_TYPE_CHROMECAST = 96;

    /** デバイス状態 */
    private int state;

    /** デバイスタイプ */
    private int[] deviceTypes;

    /** 
     * インスタンスを初期化します。
     *
     * @param state        デバイスの状態
     * @param deviceTypes  デバイスタイプ
     */
    public DeviceState(int state, int[] deviceTypes) {
        this.state = state;
        // Stores the caller's array itself; ConnectionMonitor passes a newly built array for each
        // snapshot.
        this.deviceTypes = deviceTypes;
    }

    /** 
     * 保持しているデバイスの状態を取得します。
     *
     * @return  デバイスの状態
     */
    public int getState() {
        return state;
    }

    /**
     * 指定したデバイスタイプを保持しているかどうかを取得します。
     * 
     * @param deviceType   デバイスタイプ
     * @return             保持している:true、 保持していない:false
     */
    public boolean hasDeviceType(int deviceType) {
        // Searches the stored types linearly and stops at the first match. Example: with
        // {DEVICE_TYPE_USB, DEVICE_TYPE_HDMI}, asking for DEVICE_TYPE_HDMI returns true at the
        // second element, while asking for DEVICE_TYPE_NFC returns false.
        boolean hasDeviceType = false;

        // A null array is treated like an empty one, so every type reads as absent.
        if (deviceTypes != null) {
            for (int i = 0; i < deviceTypes.length; i++) {
               if (deviceTypes[i] == deviceType) {
                  hasDeviceType = true;
                  break;
               }
           }
        }

        return hasDeviceType;
    }
}
