/*
 * Bridges device detection to the player: each code from DeviceMonitor is logged and passed to
 * player.postDevCheckerError, so player must be set before the first event.
 */
package jp.co.prirolix.dlna.dmp;

import jp.co.prirolix.util.Logger;

//デバイスチェックにより、所定のエラーを発報する。
class DlnaPlayer$1 implements DeviceMonitor.DeviceDetectListener {

    DlnaPlayer player;

    @Override
    public void onDeviceDetected(int securityEvent) {
        Logger.debug(DlnaPlayer.TAG, "mSecEvtListener.notifyDeviceDetected() is called. security_extra=" + securityEvent);
        player.postDevCheckerError(securityEvent);
    }

}
