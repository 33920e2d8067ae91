/*
 * Turns a content item into a playable session and runs it through a lock-guarded state machine
 * that drives an ASPlayer. setDataSource works out the container, duration, size, pause and
 * time-seek abilities, start offsets and playback URI, then starts the event invoker, the device
 * monitor and MediaPlayerStateManager, and hands the manager the result. Public calls such as
 * prepareAsync, start, pause, seekTo, setDisplay and restartPlayer go to the manager. The manager
 * changes state under one lock, leaves prepare requests to its own thread, and rebuilds the
 * ASPlayer for surface changes and error retries. Player callbacks become events that EventInvoker
 * either delivers at once or queues and posts to the main looper. setDataSource must come before
 * the playback calls, because they throw IllegalStateException until it has started the manager
 * and they read the content info it installs.
 */
package jp.co.prirolix.dlna.dmp;

import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;

import jp.co.prirolix.dlna.ContentItem;
import jp.co.prirolix.dlna.ContentVideoItem;
import jp.co.prirolix.dlna.Duration;
import jp.co.prirolix.dlna.FourthField;
import jp.co.prirolix.dlna.MimeType;
import jp.co.prirolix.dlna.ProtocolInfo;
import jp.co.prirolix.dlna.Res;
import jp.co.prirolix.dlna.UnsupportedMediaFormatException;
import jp.co.prirolix.media.ASPlayer;
import jp.co.prirolix.media.ASPositionInfo;
import jp.co.prirolix.media.PlayInfo;
import jp.co.prirolix.net.NetworkInterfaceHolder;
import jp.co.prirolix.net.WifiNicSelector;
import jp.co.prirolix.util.AndroidUtil;
import jp.co.prirolix.util.Logger;

/**
 * DMP の実装クラス.
 */
public class DlnaMediaPlayer implements DlnaPlayer2 {

    /**
     * Log tag shared by the outer class and all nested classes, which read it as
     * DlnaMediaPlayer.logTag.
     */
    private static final String logTag = DlnaMediaPlayer.class.getSimpleName();

    /**
     * コンテンツの種別(コンテナ).
     */
    private enum ContainerType {
        /**
         * Chosen by detectContainerType when the PN or vendor parameter contains "_TS_", or the
         * content format or MIME type equals video/vnd.dlna.mpeg-tts.
         */
        TS,
        /**
         * Chosen when the PN or vendor parameter contains "_MP4_", or the content format or MIME
         * type equals video/mp4. resolvePlaybackFlags uses a separate time-seek rule for it.
         */
        MP4,
    }

    /**
     * コンテンツ種別(再生タイプ).
     */
    private enum PlaybackType {
        /**
         * Set by resolvePlaybackType when the target resource has a URI.
         */
        Streaming,
        /**
         * Set when the target resource has no URI; resolvePlaybackFlags then allows pausing and
         * enables time seek whenever the duration is known.
         */
        Local,
        /**
         * Forced by prepareContent when pausing is not allowed. Restarts and surface changes then
         * always start again from position 0, requestRestart skips reading the player position,
         * and PositionUpdater never reports completion on its own.
         */
        Live,
    }

    /**
     * 通知イベントの種別.
     */
    private enum EventType {
        /**
         * Carries the error category and detail as arg1 and arg2. The device monitor listener
         * sends 4000 with the monitor's extra value.
         */
        EVT_ERROR,
        EVT_INFO,
        EVT_PREPARED,
        /**
         * Raised both by PositionUpdater when playback reaches its computed end time and by
         * onCompletion from the player.
         */
        EVT_COMPLITION,
        EVT_SEEK_COMP,
        EVT_VSIZE_CHANGE,
        /**
         * Queued by onError just before a retry rebuilds the player, so the UI can show that
         * recovery has started.
         */
        EVT_RESTART_START,
        /**
         * Queued by changeStateInIdle once the rebuilt player reports prepared and the target
         * state has been restored.
         */
        EVT_RESTART_COMP,
    }

    /**
     * Kept so buildOriginalUri can pass the app's database directory to the URI builder.
     */
    private Context appContext = null;

    /**
     * Taken from the constructor argument, or chosen by selectNetworkInterface; it stays null if
     * that fails, and is passed as-is to the URI builder.
     */
    private String networkInterfaceName = null;

    /**
     * One config object shared with the state manager; it supplies vendor profile names, connect
     * and stalled timeouts, and the retry interval and count.
     */
    private PlayerConfig sessionConfig = null;

    /**
     * Started in setDataSource, then stopped, released and set to null in release.
     */
    private DeviceMonitor securityChecker = null;

    /**
     * Gives forwarding details per device UDN to the URI builder; it is unbound and set to null in
     * release.
     */
    private RmsmConnector sessionStore = null;

    /**
     * One invoker for the whole player; the state manager gets the same instance, so manager
     * callbacks and the device monitor listener use the same queue and listeners.
     */
    private EventInvoker eventInvoker = new EventInvoker();

    private MediaPlayerStateManager stateManager;

    /**
     * Reacts to a detection from the device monitor by ending playback as an error.
     */
    private DeviceMonitor.DeviceDetectListener securityListener = new DeviceMonitor.DeviceDetectListener() {

        @Override
        public void onDeviceDetected(int securityExtra) {
            Logger.d(logTag, "mSecEvtListener.notifyDeviceDetected() is called. security_extra="
                    + securityExtra);
            // Stops playback with error=true first, so the manager thread is joined, the ASPlayer
            // is released and the state is ERROR before any listener sees the error.
            stateManager.stopPlayback(true);
            // Queued, not instant, so listeners run on the main looper and not on the monitor's
            // thread.
            eventInvoker.notifyEvent(EventType.EVT_ERROR, 4000,
                    securityExtra, false);
        }
    };

    /**
     * The order matters: eventInvoker.owner is set before the state manager exists, so every event
     * the manager sends carries this player. The state manager is built before the device monitor
     * whose listener calls it.
     */
    DlnaMediaPlayer(Context appContext, String fileName, String netIfName) throws IOException {
        // A null interface name means one is picked now; its result may also be null.
        this.networkInterfaceName = (netIfName == null) ? selectNetworkInterface() : netIfName;
        this.appContext = appContext;
        this.sessionConfig = new PlayerConfig(fileName);
        this.eventInvoker.owner = this;
        this.stateManager = new MediaPlayerStateManager(appContext, eventInvoker, sessionConfig);
        this.sessionStore = new RmsmConnector(appContext, 1000);
        initSecurityChecker(appContext);
    }

    /**
     * ProtocolInfo から PN パラメータ(無ければベンダー定義のパラメータ)を取得.
     *
     * @param info DLNAの再生用ProtocolInfo
     * @return パラメータ値、取得できなかった場合はnull
     */
    private String findPnParam(ProtocolInfo info) {
        // Result is the PN parameter of the fourth field, or else the first vendor-defined
        // parameter found; null if the protocol info has no fourth field or nothing matches.
        String pnParam = null;
        FourthField fourthField = info.getFourthField();
        if (fourthField != null) {
            pnParam = fourthField.getPnParam();
            if (pnParam == null) {
                // Vendor profile names are tried in the order the config returns them, and the
                // first non-null value wins. For example, if only the second name has a value, the
                // loop stops there and later names are never read.
                for (String s : sessionConfig.getVendorProfileNames()) {
                    if ((pnParam = fourthField.getOtherParam(s)) != null) {
                        break;
                    }
                }
            }
        }
        return pnParam;
    }

    /**
     * リソースからコンテナの種別を判定.
     *
     * @param res 再生リソース
     * @return コンテナ種別
     */
    private ContainerType detectContainerType(Res res) {
        String containerType = null;
        ContainerType container = null;
        ProtocolInfo protocolInfo = res.getProtocolInfo();
        if (protocolInfo == null) {
            return container;
        }
        // The PN or vendor parameter is checked first. A value containing "_TS_" gives TS even if
        // the MIME type says video/mp4, because the MIME fallback below runs only while no
        // container has been chosen.
        String pnParam = findPnParam(protocolInfo);
        if (pnParam != null) {
            if (pnParam.contains("_TS_")) {
                container = ContainerType.TS;
            } else if (pnParam.contains("_MP4_")) {
                container = ContainerType.MP4;
            }
        }
        // Fallback used when the PN parameter is missing or matches neither marker.
        if (container == null) {
            // ContentFormat (無ければ MIME タイプ) からコンテナを判定する。
            MimeType thirdField = protocolInfo.getThirdField();
            if (thirdField == null) {
                return container;
            }
            // A CONTENTFORMAT parameter takes priority over the MIME string itself, and either is
            // compared ignoring case.
            String contentFormat = thirdField.getParameter("CONTENTFORMAT");
            if (contentFormat != null) {
                containerType = contentFormat;
            } else {
                containerType = thirdField.toString();
            }
            if (containerType.equalsIgnoreCase("video/vnd.dlna.mpeg-tts")) {
                container = ContainerType.TS;
            } else if (containerType.equalsIgnoreCase("video/mp4")) {
                container = ContainerType.MP4;
            }
        }
        // Null here makes resolveContainer throw UnsupportedMediaFormatException, so a resource
        // that is neither TS nor MP4 is rejected before any other setup.
        return container;
    }

    /**
     * 再生状態.
     */
    private static enum PlayerState {
        /**
         * PREPARING is left only through changeStateInIdle, once onPrepared has set prepared.
         */
        PREPARING,            ///< prepare中
        PREPARED,            ///< prepare完了
        PLAY,                ///< 再生中
        STOP,                ///< 停止中
        PAUSE,            ///< 一時停止中
        /**
         * Left when every pending seek has been acknowledged and prepared is set. It also waits
         * for a buffering-end info (702) to clear holdSeekComplete before it becomes PLAY.
         */
        SEEKING,            ///< シーク中
        /**
         * Resolves straight to PAUSE once seekCount reaches zero and prepared is set; it does not
         * wait for a buffering-end info.
         */
        PAUSE_SEEKING,        ///< 一時停止、シーク中

        /**
         * Entered when the ASPlayer is rebuilt after a retriable error or restartPlayer. The
         * suffix names the state restored once onPrepared arrives; PAUSE is reached by starting
         * and then pausing.
         */
        RESTARTING_PLAY,    ///< 復旧中、再生目的
        RESTARTING_PAUSE,    ///< 復旧中、一時停止目的
        RESTARTING_PREPARED, ///< 復旧中、prepare完了目的

        /**
         * Entered when setDisplay arrives during playback and the player is rebuilt on the new
         * surface. It resolves like the RESTARTING states but sends no restart-complete event.
         */
        SURFACE_CHANGING_PLAY,    ///< Surface 変更中、再生目的
        SURFACE_CHANGING_PAUSE,    ///< Surface 変更中、一時停止目的
        SURFACE_CHANGING_PREPARED, ///< Surface 変更中

        /**
         * While in ERROR the run loop takes no requests and changeStateInIdle does nothing, so
         * only stopPlayback or a restart leaves it.
         */
        ERROR,                ///< エラー中
    }

    /**
     * RUNNING from startPlayback until stopPlayback. Most request methods throw
     * IllegalStateException outside it; setDisplay and the position getters return quietly
     * instead.
     */
    private static enum ManagerState {
        RUNNING,
        STOP,
    }

    /**
     * セキュリティチェック用.
     */
    private void initSecurityChecker(Context appContext) {
        // The listener is attached here, but monitoring begins only when setDataSource calls
        // start().
        this.securityChecker = new DeviceMonitor(appContext);
        this.securityChecker.setListener(this.securityListener);
    }

    /**
     * 再生リソースの再生時間(msec)を取得.
     *
     * @param info 再生コンテンツ情報
     */
    private static void resolveDuration(ContentInfo info) {
        // Duration falls back to 0 when no target resource or no duration is present. A duration
        // of 0 disables time seek in resolvePlaybackFlags and end detection in PositionUpdater.
        if (info.targetRes == null) {
            // targetRes がセットされてない
            info.durationMs = 0;
            return;
        }
        Duration duration = info.targetRes.getDuration();
        if (duration == null) {
            info.durationMs = 0;
        } else {
            // Milliseconds are narrowed to int; for example, a duration of 1:30:00 gives 5400000.
            info.durationMs = (int) duration.getTimeMillis();
        }
    }

    /**
     * nasne 固有パラメータを解析.
     *
     * @param info 再生コンテンツ情報
     * @param item コンテンツ情報
     */
    private static void readNdlfParams(ContentInfo info, ContentItem item) {
        // Falls back to the first resource if no target is marked, the same choice prepareContent
        // makes.
        Res res = item.getTargetRes();
        if (res == null) {
            res = item.getRes(0);
        }
        // Any RuntimeException, including one from a null resource or null URI scheme, is printed
        // and swallowed, so content setup goes on; parameters stored before the throw remain.
        try {
            // Only resources whose URI scheme equals the string compared here get the six
            // av:ndlfParam values.
            if (res.getUri() != null && res.getUri().getScheme().equals("nasne")) {
                // nasne 固有
                String devConf = item.getValue("av:ndlfParam", 0);
                if (devConf != null) {
                    info.putParam("jp.co.prirolix.s0001.tp.devConf", devConf);
                }
                String sysConf = item.getValue("av:ndlfParam", 1);
                if (sysConf != null) {
                    info.putParam("jp.co.prirolix.s0001.tp.sysConf", sysConf);
                }
                String uid = item.getValue("av:ndlfParam", 2);
                if (uid != null) {
                    info.putParam("jp.co.prirolix.s0001.tp.uid", uid);
                }
                String port = item.getValue("av:ndlfParam", 3);
                if (port != null) {
                    info.putParam("jp.co.prirolix.s0001.tp.port", port);
                }
                String portCount = item.getValue("av:ndlfParam", 4);
                if (portCount != null) {
                    info.putParam("jp.co.prirolix.s0001.tp.portCount", portCount);
                }
                String destDevId = item.getValue("av:ndlfParam", 5);
                if (destDevId != null) {
                    info.putParam("jp.co.prirolix.s0001.tp.destDevID", destDevId);
                }
            }
            // av:nSt6 is copied whatever the URI scheme, as long as no earlier step threw.
            String st6 = item.getValue("av:nSt6", 0);
            if (st6 != null) {
                info.putParam("jp.co.prirolix.s0001.st6", st6);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * リソース解析.
     *
     * @param info 再生コンテンツ情報
     * @param item コンテンツ情報
     * @throws UnsupportedMediaFormatException サポートしていないメディアである
     */
    private void prepareContent(ContentInfo info, ContentVideoItem item)
            throws UnsupportedMediaFormatException {
        // The item's marked target resource is used, or its first resource when none is marked.
        info.targetRes = item.getTargetRes();
        if (info.targetRes == null) {
            info.targetRes = item.getRes(0);
        }
        // コンテナ判定
        resolveContainer(info);
        // 再生時間(msec)を取得
        resolveDuration(info);
        // サイズ取得
        resolveSize(info);
        // 再生のタイプ
        resolvePlaybackType(info);
        // 再生可否判定
        resolvePlaybackFlags(info);

        // A resource that cannot pause is treated as Live, even if it was Streaming or Local,
        // which changes restart positions and completion detection later.
        if (info.canPause == false) {
            // ポーズ不可の場合は LIVE 扱いとする
            info.playbackType = PlaybackType.Live;
        }
        Logger.d(logTag,
                "type:" + info.containerType + ", index:" + item.getAllRes().indexOf(info.targetRes)
                        + ", resource: " + info.targetRes.toString() + ", playbackType: "
                        + info.playbackType);

        // リソースから直接 mp4 moov 開始位置を取得
        readMoovOffset(info);
        // nasne 固有パラメータの解析
        readNdlfParams(info, item);
    }

    /**
     * 再生タイプの取得.
     *
     * @param info 再生コンテンツ情報
     */
    private static void resolvePlaybackType(ContentInfo info) {
        // A URI means a network stream; anything else is played as a local resource.
        if (info.targetRes.getUri() != null) {
            info.playbackType = PlaybackType.Streaming;
            return;
        }
        info.playbackType = PlaybackType.Local;
    }

    /**
     * 再生用URI取得.
     *
     * @param info 再生コンテンツ情報
     * @param contentItem 再生コンテンツ情報
     */
    private void buildOriginalUri(ContentInfo info, ContentItem contentItem) {

        // isIppltv stays false unless pxn:ippltvEnable reads exactly "1".
        boolean isIppltv = false;
        String udn = contentItem.getUdn();
        ResourceUriBuilder builder = new ResourceUriBuilder(info.targetRes);
        builder.setNiName(networkInterfaceName);
        builder.setConnectTimeout(sessionConfig.getConnectTimeout());
        builder.setStalledTimeout(sessionConfig.getStalledTimeout());
        builder.setUdn(udn);
        // Forwarding details are applied only when the item has a UDN to look them up by.
        if (udn != null) {
            sessionStore.applyForwardInfo(udn, builder);
        }
        try {
            // A missing value and a RuntimeException while reading both leave isIppltv false and
            // let URI building continue.
            String ippltvEnable = contentItem.getValue("pxn:ippltvEnable", 0);
            if (ippltvEnable != null) {
                isIppltv = ippltvEnable.equals("1");
            } else {
                // pxn:ippltvEnable は無くても制御継続。
                isIppltv = false;
            }
        } catch (RuntimeException e) {
            // 読めない場合は見ないだけ。
        }

        builder.setCcmDbPath(AndroidUtil.getDatabaseDir(appContext));
        // The built URI becomes info.originalUri, which toPlayInfo later turns into the string
        // given to ASPlayer.
        info.originalUri = builder.toUriWithOptions(-1L, isIppltv);
        Logger.d(logTag, "mOriginalUri: " + info.originalUri);
    }

    /**
     * 再生関連フラグの取得.
     *
     * @param info 再生コンテンツ情報
     */
    private static void resolvePlaybackFlags(ContentInfo info) {
        // When there is no fourth field in a non-Local resource, the defaults from ContentInfo
        // stay: canPause true and canTimeSeek false.
        if (info.playbackType == PlaybackType.Local) {
            // DLNA以外は、ポーズ可、時間が解っていればタイムシーク可
            info.canTimeSeek = (0 < info.durationMs);
            info.canPause = true;
        } else {
            ProtocolInfo protocolInfo = info.targetRes.getProtocolInfo();
            FourthField fourthField = null;
            if (protocolInfo != null) {
                fourthField = protocolInfo.getFourthField();
            }
            if (fourthField != null) {
                // For the URI scheme matched here, time seek needs both a known byte size and a
                // known duration. Pausing is allowed if op A, op B or primary flag 15 or 21 is
                // set.
                if (info.targetRes.getUri().getScheme().equals("nasne")) {
                    // nasne 独自拡張
                    Logger.d(logTag, "nasne");
                    info.canTimeSeek = (0 < info.sizeBytes) && (0 < info.durationMs);
                    info.canPause =
                            fourthField.getOpParamAval() || fourthField.getOpParamBval() ||
                                    fourthField.getFlagsPrimaryParam(15) ||
                                    fourthField.getFlagsPrimaryParam(21);
                } else {
                    // MP4 with a DTCP1HOST parameter takes time seek from primary flag 15, and
                    // plain MP4 takes it from op B. TS, handled below, takes it from op A. In
                    // every case the duration must also be above zero.
                    if (info.containerType == ContainerType.MP4) {
                        Logger.d(logTag, "dlna mp4");
                        MimeType thirdField = protocolInfo.getThirdField();
                        String dtcpParamDtcp1Host = thirdField.getParameter("DTCP1HOST");
                        if (dtcpParamDtcp1Host != null) {
                            info.canTimeSeek =
                                    fourthField.getFlagsPrimaryParam(15) && (0 < info.durationMs);
                        } else {
                            info.canTimeSeek =
                                    fourthField.getOpParamBval() && (0 < info.durationMs);
                        }
                    } else {
                        Logger.d(logTag, "dlna ts");
                        info.canTimeSeek =
                                fourthField.getOpParamAval() && (0 < info.durationMs);
                    }
                    // The pause rule is the same as in the branch above: any one of op A, op B,
                    // primary flag 15 or primary flag 21 is enough.
                    info.canPause =
                            fourthField.getOpParamAval() || fourthField.getOpParamBval() ||
                                    fourthField.getFlagsPrimaryParam(15) ||
                                    fourthField.getFlagsPrimaryParam(21);
                }
            }
        }
    }

    /**
     * リソースのサイズを取得.
     *
     * @param info 再生コンテンツ情報
     */
    private static void resolveSize(ContentInfo info) {
        // A DTCP1HOST parameter means the cleartext size is used instead of the raw resource size.
        // Any negative size, and a missing resource, give -1, which blocks time seek for the URI
        // scheme checked in resolvePlaybackFlags.
        if (info.targetRes != null) {
            ProtocolInfo protocolInfo = info.targetRes.getProtocolInfo();
            MimeType thirdField = protocolInfo.getThirdField();
            String dtcpParamDtcp1Host = thirdField.getParameter("DTCP1HOST");
            long size;
            if (dtcpParamDtcp1Host != null) {
                // DTCP-IP の場合、サイズはCleartext Size
                size = info.targetRes.getCleartextSize();
            } else {
                size = info.targetRes.getSize();
            }
            if (size >= 0) {
                info.sizeBytes = size;
            } else {
                info.sizeBytes = -1;
            }
        } else {
            info.sizeBytes = -1;
        }
    }

    /**
     * コンテナの判定.
     *
     * @param info 再生コンテンツ情報
     * @throws UnsupportedMediaFormatException サポートしていないメディアである
     */
    private void resolveContainer(ContentInfo info) throws UnsupportedMediaFormatException {
        // Turns a null detection into UnsupportedMediaFormatException, so containerType is never
        // null after this returns.
        ContainerType c = detectContainerType(info.targetRes);
        if (c == null) {
            throw new UnsupportedMediaFormatException("");
        }
        info.containerType = c;
    }

    /**
     * リソースから mp4 moov の開始位置(バイト数)を取得.
     *
     * @param info 再生コンテンツ情報
     */
    private static void readMoovOffset(ContentInfo info) {
        // An absent attribute leaves moovStartOffset at -1, and a value that does not parse is
        // logged and also leaves -1. A value of zero or below becomes 0; for example "4096" gives
        // 4096 and "-8" gives 0.
        if (info.targetRes != null) {
            try {
                String moovStartOffset = info.targetRes.getValue("av:mp4MoovStartOffset");
                if (moovStartOffset != null) {
                    Logger.d(logTag, "MoovStartOffset: " + moovStartOffset);
                    long offset = Long.parseLong(moovStartOffset);
                    if (0 < offset) {
                        info.moovStartOffset = offset;
                    } else {
                        info.moovStartOffset = 0;
                    }
                }
            } catch (NumberFormatException e) {
                Logger.d(logTag, "av:mp4MoovStartOffset is invalid.", e);
            }
        }
    }

    /**
     * Returns the name of the interface chosen by WifiNicSelector, or null if none is found or a
     * SocketException occurs.
     */
    private String selectNetworkInterface() {
        String niName = null;
        try {
            NetworkInterfaceHolder ni = WifiNicSelector.selectNetworkInterface();
            if (ni != null) {
                NetworkInterface nic = ni.getNetworkInterface();
                if (nic != null) {
                    niName = nic.getName();
                }
            }
        } catch (SocketException e) {
            Logger.d(logTag, "selectNetworkInterface() is failed.", e);
        }
        return niName;
    }

    /**
     * コンテンツ情報.
     */
    private static class ContentInfo {

        /** 再生目的の指定があれば、その指定内容 */
        RequestParams sessionInfo;

        /** このリソースが再生対象リソース. */
        Res targetRes = null;

        /** 再生用URI. */
        Uri originalUri = null;

        /** 再生時間(msec) */
        int durationMs = -1;

        /** this.targetResが指すリソースのサイズ(Bytes). */
        long sizeBytes = -1;

        /** this.targetResが指すリソースのコンテナ種別. */
        ContainerType containerType = null;

        /** 再生のタイプ(local/streaming/live). */
        PlaybackType playbackType = PlaybackType.Streaming;

        /** ポーズが利用可能か? */
        boolean canPause = true;

        /** 時間シークが可能か? */
        boolean canTimeSeek = false;

        /** MP4 moovの開始位置(バイト数). */
        long moovStartOffset = -1;

        /** 追加パラメータ(空のことあり）. */
        Map<String, String> extraParams = null;

        /**
         * 時間⇔バイト変換
         */
        TimeTable timeTable = null;

        /**
         * ASPlayer へわたす情報にする.
         *
         * @return ASPlayerへわたす情報
         */
        public PlayInfo toPlayInfo() {
            PlayInfo playInfo;
            // With request parameters, the four timeouts come from them; without, each timeout is
            // -1. The raw and cleartext sizes are read from targetRes here, not from sizeBytes,
            // and originalUri must already be built.
            if (sessionInfo != null) {
                playInfo = new PlayInfo(
                        originalUri.toString(),
                        sessionInfo.getTimeouts().getTimeout(TimeoutConfig.TimeoutType.CONNECT_TIMEOUT),
                        sessionInfo.getTimeouts().getTimeout(TimeoutConfig.TimeoutType.SEND_TIMEOUT),
                        sessionInfo.getTimeouts().getTimeout(TimeoutConfig.TimeoutType.RECV_TIMEOUT),
                        sessionInfo.getTimeouts().getTimeout(TimeoutConfig.TimeoutType.MP4_MOOV_RECV_TIMEOUT),
                        targetRes.getSize(),
                        targetRes.getCleartextSize(),
                        new Duration(durationMs),
                        moovStartOffset,
                        sessionInfo.getHeaders(),
                        extraParams);
            } else {
                playInfo = new PlayInfo(
                        originalUri.toString(),
                        -1,
                        -1,
                        -1,
                        -1,
                        targetRes.getSize(),
                        targetRes.getCleartextSize(),
                        new Duration(durationMs),
                        moovStartOffset,
                        null,
                        extraParams);
            }
            // Called on the state manager thread each time a player is created or reset, so every
            // rebuilt ASPlayer gets the same URI, sizes, duration, moov offset and extra
            // parameters.
            return playInfo;
        }

        /**
         * Null keys or values are ignored. The map is created on first use, so extraParams stays
         * null for content with no extra parameters. A repeated key overwrites the earlier value.
         */
        public void putParam(String key, String val) {
            if (key == null || val == null) {
                return;
            }
            if (extraParams == null) {
                extraParams = new HashMap<String, String>();
            }
            extraParams.put(key, val);
        }
    }

    @Override
    public void seekTo(int timeSeek) {
        Logger.d(logTag, "seekTo(" + timeSeek + ") start.");
        // Throws IllegalStateException when the manager is not running, when it is busy after
        // reaching the end, or in PREPARING, PREPARED, STOP and the restart-to-prepared states.
        stateManager.requestSeek(timeSeek);
        Logger.d(logTag, "seekTo(" + timeSeek + ") end.");
    }

    @Override
    public void seekToByte(long byteSeek) {
        Logger.d(logTag, "seekToByte(" + byteSeek + ") start.");
        // The byte position is converted to a time through the content's TimeTable before the seek
        // is issued.
        stateManager.requestSeekToByte(byteSeek);
        Logger.d(logTag, "seekToByte(" + byteSeek + ") end.");
    }

    @Override
    public void setAudioAttributes(AudioAttributes audioAttributes) {

    }

    @Override
    public void setDisplay(SurfaceHolder surfaceHolder) {
        Logger.d(logTag, "setDisplay() start.");
        // Ignored until setDataSource has started the manager; after that it may rebuild the
        // player on the new surface.
        stateManager.setDisplay(surfaceHolder);
        Logger.d(logTag, "setDisplay() end.");
    }

    @Override
    public void setDataSource(ContentVideoItem item, RequestParams requestParams,
            TimeTable timeTable)
            throws UnsupportedMediaFormatException {

        Logger.d(logTag, "setDataSource("
                + ((requestParams == null) ? -1 : requestParams.getTimeOffset()) + "msec) start.");

        if (item == null) {
            throw new IllegalArgumentException("item == null");
        }
        ContentInfo info = new ContentInfo();
        // A missing RequestParams becomes an empty default one, so later code can always read its
        // offsets and timeouts.
        info.sessionInfo = (requestParams == null) ? new RequestParams() : requestParams;

        // リソースの解析
        prepareContent(info, item);
        // ここで、タイムバイト変換方式を決定
        info.timeTable = (timeTable == null) ? new DefaultTimeTable(info.durationMs, info.sizeBytes) : timeTable;
        // 再生開始位置の設定
        if (0 <= info.sessionInfo.getTimeOffset()) {
            Logger.d(logTag, "time resume");
            info.sessionInfo.setByteOffset(
                    info.timeTable.getBytePosition(info.sessionInfo.getTimeOffset(), TimeTable.AdjustMode.ADJUST_CONTAIN));
        } else if (0 <= info.sessionInfo.getByteOffset()) {
            Logger.d(logTag, "byte resume");
            info.sessionInfo.setTimeOffset(info.timeTable.getTimePosition(info.sessionInfo.getByteOffset()));
        } else {
            info.sessionInfo.setTimeOffset(0);
            info.sessionInfo.setByteOffset(0L);
        }
        Logger.d(logTag,
                "byte: " + info.sessionInfo.getByteOffset() + ", time: " + info.sessionInfo
                        .getTimeOffset());
        // 再生用URI取得
        buildOriginalUri(info, item);

        // Order matters. startPlayback must create the ASPlayer and set RUNNING before
        // setContentInfo, which throws unless the manager is RUNNING and in STOP. A second
        // setDataSource after prepare therefore throws.
        eventInvoker.startInvoker();
        securityChecker.start();

        stateManager.startPlayback();
        stateManager.setContentInfo(info);
        Logger.d(logTag, "setDataSource() end.");
    }

    @Override
    public void setOnCompletionListener(CompletionListener listener) {
        // Listeners are plain fields read when each event is dispatched, so replacing one also
        // affects events already queued.
        eventInvoker.onCompletionListener = listener;
    }

    @Override
    public void setOnErrorListener(ErrorListener listener) {
        eventInvoker.onErrorListener = listener;
    }

    @Override
    public void setOnInfoListener(InfoListener listener) {
        eventInvoker.onInfoListener = listener;
    }

    @Override
    public void setOnPreparedListener(PreparedListener listener) {
        eventInvoker.onPreparedListener = listener;
    }

    @Override
    public void setOnRestartListener(RestartListener listener) {
        // The only place retries are switched on. Without a restart listener, every player error
        // goes straight to ERROR.
        eventInvoker.onRestartListener = listener;
        this.stateManager.setRetryEnabled(true);
    }

    @Override
    public void setOnSeekCompleteListener(SeekCompleteListener listener) {
        eventInvoker.onSeekCompleteListener = listener;
    }

    @Override
    public void setOnVideoSizeChangedListener(VideoSizeChangedListener listener) {
        eventInvoker.onVideoSizeChangedListener = listener;
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        Logger.d(logTag, "setScreenOnWhilePlaying() start.");
        stateManager.setKeepScreenOn(screenOn);
        Logger.d(logTag, "setScreenOnWhilePlaying() end.");
    }

    @Override
    public boolean canPause() {
        Logger.d(logTag, "mCanPause: " + stateManager.contentInfo.canPause);
        // Reads the flag computed in setDataSource from the content info that the state manager
        // holds.
        return stateManager.contentInfo.canPause;
    }

    @Override
    public void setAudioStreamType(int streamType) {

    }

    @Override
    public boolean canTimeSeek() {
        Logger.d(logTag, "mCanTimeSeek: " + stateManager.contentInfo.canTimeSeek);
        return stateManager.contentInfo.canTimeSeek;
    }

    @Override
    public void setDuration(int duration) {
        Logger.d(logTag, "setDuration(): " + duration);
        // Updates the content info, the ASPlayer and PositionUpdater's end time together.
        stateManager.setDuration(duration);
    }

    @Override
    public int getCurrentPosition() {
        // The position comes under the manager lock: a live player position in PREPARED, PAUSE or
        // PLAY, and the cached currentPosition otherwise.
        int position = stateManager.getCurrentPositionSafe();
        Logger.d(logTag, "mCurrentPosition: " + position);
        return position;
    }

    @Override
    public int getDuration() {
        // The reported duration is 5000 ms shorter than the content's. For example, 60000 gives
        // 55000, while 5000 or less, or no content info, gives -1.
        int duration = -1;
        int adjusted;
        int durationMs;
        if (stateManager.contentInfo != null) {
            durationMs = stateManager.contentInfo.durationMs;
            adjusted = durationMs - 5000;
        } else {
            durationMs = -1;
            adjusted = -1;
        }
        if (adjusted > 0) {
            duration = adjusted;
        }
        Logger.d(logTag, "mDuration: " + durationMs + "->" + duration + " [msec]");
        return duration;
    }

    @Override
    public int getVideoWidth() {
        int width = stateManager.getVideoWidth();
        Logger.d(logTag, "getVideoWidth(): " + width);
        return width;
    }

    @Override
    public int getVideoHeight() {
        int height = stateManager.getVideoHeight();
        Logger.d(logTag, "getVideoHeight(): " + height);
        return height;
    }

    @Override
    public boolean isPlaying() {
        // True for PLAY, SEEKING, RESTARTING_PLAY and SURFACE_CHANGING_PLAY; PAUSE_SEEKING counts
        // as not playing.
        return stateManager.isPlayingState();
    }

    @Override
    public void pause() {
        Logger.d(logTag, "pause() start.");
        stateManager.requestPause();
        Logger.d(logTag, "pause() end.");
    }

    @Override
    public void prepareAsync() {
        Logger.d(logTag, "prepareAsync() start.");
        // Only queues the prepare request; the manager thread calls prepareAsync, and EVT_PREPARED
        // arrives later through the invoker.
        stateManager.requestPrepare();
        Logger.d(logTag, "prepareAsync() end.");
    }

    @Override
    public void release() {
        Logger.d(logTag, "release() start.");
        // The manager is stopped first, joining its thread and releasing the ASPlayer, so no new
        // player callbacks arrive while the monitor and invoker are shut down.
        stateManager.stopPlayback(false);
        securityChecker.stop();
        securityChecker.release();
        // Events still waiting in the invoker queue are dropped, because its worker checks
        // stopRequested before taking the next entry.
        eventInvoker.stopInvoker();
        eventInvoker.owner = null;
        securityChecker = null;
        sessionStore.unbindService();
        sessionStore = null;
        Logger.d(logTag, "release() end.");
    }

    @Override
    public void start() {
        Logger.d(logTag, "start() start.");
        // Also restarts the position poller, which requestPause stops.
        stateManager.requestPlay();
        Logger.d(logTag, "start() end.");
    }

    @Override
    public PlayerStatus getPlayerStatus() {
        // Always returns null.
        return null;
    }

    @Override
    public boolean isReleasing() {
        // Reports true only while the ASPlayer is being reset and released inside releasePlayer.
        return stateManager == null ? false : stateManager.isReleasing();
    }

    @Override
    public boolean isRunning() {
        return stateManager == null ? false : stateManager.isRunning();
    }

    @Override
    public void restartPlayer() {
        Logger.d(logTag, "restartPlayer() start.");
        // Rebuilds the ASPlayer at the current position without sending EVT_RESTART_START; in STOP
        // or ERROR it does nothing.
        stateManager.requestRestart();
        Logger.d(logTag, "restartPlayer() end.");
    }

    /**
     * One worker thread drains a FIFO queue guarded by lock and posts each entry to a Handler on
     * the main looper. Instant notifications skip the queue and call listeners on the caller's
     * thread. startInvoker and stopInvoker are synchronized on the invoker; the queue and stop
     * flag use the separate lock.
     */
    private static class EventInvoker implements Runnable {

        private enum InvokerState {
            RUNNING,
            STOP,
        }

        /**
         * Size-change entries fill width and height and leave arg1 and arg2 at 0; every other
         * entry fills arg1 and arg2 and leaves the size at 0.
         */
        private static class EventEntry {

            EventType type;
            int arg1;
            int arg2;
            int width;
            int height;

            EventEntry(EventType type, int arg1, int arg2) {
                this.type = type;
                this.arg1 = arg1;
                this.arg2 = arg2;
            }

            EventEntry(int w, int h) {
                this.type = EventType.EVT_VSIZE_CHANGE;
                this.width = w;
                this.height = h;
            }
        }

        private Thread thread = null;
        /**
         * Changed only inside the synchronized startInvoker and stopInvoker, so a second start or
         * stop is a no-op.
         */
        private InvokerState state = InvokerState.STOP;
        private Object lock = new Object();
        /**
         * Read by the worker under lock before each entry, so a stop takes effect before the next
         * queued event.
         */
        private boolean stopRequested = false;
        private ArrayList<EventEntry> eventQueue = new ArrayList<EventEntry>();
        /**
         * Created once on the main looper and kept across stop and start cycles.
         */
        private Handler handler;
        /**
         * Passed to every listener as the player argument; release sets it to null.
         */
        DlnaMediaPlayer owner;

        // Event Listener
        PreparedListener onPreparedListener = null;
        SeekCompleteListener onSeekCompleteListener = null;
        ErrorListener onErrorListener = null;
        InfoListener onInfoListener = null;
        CompletionListener onCompletionListener = null;
        VideoSizeChangedListener onVideoSizeChangedListener = null;
        RestartListener onRestartListener = null;

        /**
         * Calls the matching listener on the caller's thread. The state manager uses this for
         * onError, onCompletion and onVideoSizeChanged, after it has released its lock.
         */
        private void dispatchEvent(EventEntry entry) {
            String logTag = DlnaMediaPlayer.logTag;
            Logger.d(logTag, "Eventing Start. evt");

            final EventType type = entry.type;
            final int arg1 = entry.arg1;
            final int arg2 = entry.arg2;
            final int width = entry.width;
            final int height = entry.height;
            switch (type) {
                case EVT_ERROR:
                    if (this.onErrorListener != null) {
                        this.onErrorListener.onError(this.owner, arg1, arg2);
                    }
                    break;

                case EVT_INFO:
                    if (this.onInfoListener != null) {
                        this.onInfoListener.onInfo(this.owner, arg1, arg2);
                    }
                    break;

                case EVT_PREPARED:
                    if (this.onPreparedListener != null) {
                        this.onPreparedListener.onPrepared(this.owner);
                    }
                    break;

                case EVT_COMPLITION:
                    if (this.onCompletionListener != null) {
                        this.onCompletionListener.onCompletion(this.owner);
                    }
                    break;

                case EVT_SEEK_COMP:
                    if (this.onSeekCompleteListener != null) {
                        this.onSeekCompleteListener.onSeekComplete(this.owner);
                    }
                    break;

                case EVT_VSIZE_CHANGE:
                    if (this.onVideoSizeChangedListener != null) {
                        this.onVideoSizeChangedListener
                                .onVideoSizeChanged(this.owner, width, height);
                    }
                    break;

                case EVT_RESTART_START:
                    if (this.onRestartListener != null) {
                        this.onRestartListener.onRestartStart();
                    }
                    break;

                case EVT_RESTART_COMP:
                    if (this.onRestartListener != null) {
                        this.onRestartListener.onRestartComplete();
                    }
                    break;

                default:
                    break;
            }
            Logger.d(logTag, "Eventing End");
        }

        /**
         * The entry's fields are copied into finals so the posted Runnable carries its own values.
         * The listener fields are read only when the Runnable runs on the main thread.
         */
        private void dispatchEventOnUiThread(EventEntry entry) {
            String logTag = DlnaMediaPlayer.logTag;
            Logger.d(logTag, "invokeEventOnUiThread Start. evt");

            final EventType type = entry.type;
            final int arg1 = entry.arg1;
            final int arg2 = entry.arg2;
            final int width = entry.width;
            final int height = entry.height;

            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    switch (type) {
                        case EVT_ERROR:
                            if (EventInvoker.this.onErrorListener != null) {
                                EventInvoker.this.onErrorListener.onError(owner, arg1, arg2);
                            }
                            break;

                        case EVT_INFO:
                            if (EventInvoker.this.onInfoListener != null) {
                                EventInvoker.this.onInfoListener.onInfo(owner, arg1, arg2);
                            }
                            break;

                        case EVT_PREPARED:
                            if (EventInvoker.this.onPreparedListener != null) {
                                EventInvoker.this.onPreparedListener.onPrepared(owner);
                            }
                            break;

                        case EVT_COMPLITION:
                            if (EventInvoker.this.onCompletionListener != null) {
                                EventInvoker.this.onCompletionListener.onCompletion(owner);
                            }
                            break;

                        case EVT_SEEK_COMP:
                            if (EventInvoker.this.onSeekCompleteListener != null) {
                                EventInvoker.this.onSeekCompleteListener.onSeekComplete(owner);
                            }
                            break;

                        case EVT_VSIZE_CHANGE:
                            if (EventInvoker.this.onVideoSizeChangedListener != null) {
                                EventInvoker.this.onVideoSizeChangedListener
                                        .onVideoSizeChanged(owner, width, height);
                            }
                            break;

                        case EVT_RESTART_START:
                            if (EventInvoker.this.onRestartListener != null) {
                                EventInvoker.this.onRestartListener.onRestartStart();
                            }
                            break;

                        case EVT_RESTART_COMP:
                            if (EventInvoker.this.onRestartListener != null) {
                                EventInvoker.this.onRestartListener.onRestartComplete();
                            }
                            break;

                        default:
                            break;
                    }
                }
            });
            Logger.d(logTag, "invokeEventOnUiThread End");
        }

        /**
         * Only acts from STOP. Events queued before this call are discarded by the clear. It
         * throws RuntimeException if there is no main looper, before any thread starts.
         */
        public synchronized void startInvoker() {
            String logTag = DlnaMediaPlayer.logTag;
            Logger.d(logTag, "EventInvoker:start start");

            switch (this.state) {
                case STOP:
                    this.eventQueue.clear();
                    if (this.handler == null) {
                        Looper looper = Looper.getMainLooper();
                        if (looper != null) {
                            this.handler = new Handler(looper);
                        } else {
                            throw new RuntimeException();
                        }
                    }
                    // The flag is reset before the new thread starts, so a thread from an earlier
                    // stop/start cycle cannot leave it set.
                    this.stopRequested = false;
                    this.thread = new Thread(this);
                    this.thread.start();
                    this.state = InvokerState.RUNNING;
                    break;

                default:
                    break;
            }
            Logger.d(logTag, "EventInvoker:start end");
        }

        public void notifyVideoSizeChanged(int width, int height, boolean instant) {
            String logTag = DlnaMediaPlayer.logTag;
            Logger.d(logTag, "EventInvoker:notifyVideoSizeChangedEvent start. instant:" + instant);
            EventEntry evt = new EventEntry(width, height);
            // Instant delivery runs the listener at once on this thread; otherwise the entry is
            // queued and the worker is woken.
            if (instant) {
                this.dispatchEvent(evt);
            } else {
                synchronized (this.lock) {
                    this.eventQueue.add(evt);
                    this.lock.notifyAll();
                }
                Logger.d(logTag, "Event(V) added in que");
            }
            Logger.d(logTag, "EventInvoker:addVideoSizeChangedEvent end");
        }

        public void notifyEvent(EventType type, int arg1, int arg2) {
            // The three-argument form always queues, so listeners run later on the main looper.
            this.notifyEvent(type, arg1, arg2, false);
        }

        public void notifyEvent(final EventType type, final int arg1, final int arg2,
                boolean instant) {
            String logTag = DlnaMediaPlayer.logTag;
            Logger.d(logTag, "EventInvoker:notifyEvent start. instant:" + instant);
            // Instant delivery works even if the invoker has not started; queued entries wait
            // until the worker is running.
            EventEntry evt = new EventEntry(type, arg1, arg2);
            if (instant) {
                this.dispatchEvent(evt);
            } else {
                synchronized (this.lock) {
                    this.eventQueue.add(evt);
                    this.lock.notifyAll();
                }
                Logger.d(logTag, "Event added in que. evt:" + type + " category:" + arg1
                        + " detail:" + arg2);
            }
            Logger.d(logTag, "EventInvoker:addEvent end");
        }

        public synchronized void stopInvoker() {
            String logTag = DlnaMediaPlayer.logTag;
            Logger.d(logTag, "EventInvoker:stop start");

            switch (this.state) {
                case RUNNING:
                    // The flag is set and waiters are woken under lock so a worker sleeping in
                    // wait() wakes up and exits.
                    synchronized (this.lock) {
                        this.stopRequested = true;
                        this.lock.notifyAll();
                    }
                    try {
                        // Joining outside lock lets the worker take lock to see the flag. An
                        // interrupt during the join is printed, and the state still becomes STOP.
                        this.thread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    this.thread = null;
                    this.state = InvokerState.STOP;
                    break;

                default:
                    break;
            }
            Logger.d(logTag, "EventInvoker:stop end");
        }

        @Override
        public void run() {
            while (true) {
                EventEntry eventEntry;
                // The stop flag is checked before the queue on each pass, so nothing is dispatched
                // once stop is requested.
                synchronized (this.lock) {
                    if (this.stopRequested) {
                        break;
                    }

                    // The head entry is removed under lock, which keeps events in the order they
                    // were notified.
                    if (this.eventQueue.size() > 0) {
                        eventEntry = this.eventQueue.get(0);
                        if (eventEntry != null) {
                            this.eventQueue.remove(eventEntry);
                        }
                    } else {
                        eventEntry = null;
                    }
                    if (eventEntry == null) {
                        Logger.d(DlnaMediaPlayer.logTag, "EventInvoker:run wait event");

                        // Waits until notifyEvent, notifyVideoSizeChanged or stopInvoker calls
                        // notifyAll, then loops back to check the stop flag again.
                        try {
                            this.lock.wait();
                            Logger.d(DlnaMediaPlayer.logTag, "EventInvoker:run wait awaken");
                            continue;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Posting happens outside lock, so callers of notifyEvent are not blocked by the
                // handler.
                this.dispatchEventOnUiThread(eventEntry);
            }
        }
    }

    /**
     * このクラスAPIの排他に利用されるステートマシン.
     */
    private static class MediaPlayerStateManager implements Runnable,
            ASPlayer.CompletionListener,
            ASPlayer.ErrorListener,
            ASPlayer.InfoListener,
            ASPlayer.PreparedListener,
            ASPlayer.SeekCompletionListener,
            ASPlayer.VideoSizeChangedListener {

        /**
         * Only PREPARE is queued in this class, by requestPrepare and by deferred restarts in
         * restartInState. doRequest also handles RESTART and SEEK.
         */
        private enum RequestType {
            PREPARE,
            SEEK,
            RESTART,
        }

        /**
         * プレーヤーへの処理依頼.
         */
        private class PlayRequest {

            public RequestType type;
            public Surface surface;
            public SurfaceHolder surfaceHolder;
            /**
             * Byte and time position given to prepareAsync or seekTo when the request runs.
             */
            public ASPositionInfo positionInfo = null;
        }

        /**
         * 再生位置通知処理.
         */
        private class PositionUpdater implements Runnable {

            /**
             * PositionUpdater polls the player about once a second on its own thread and keeps
             * currentPosition current. It sends completion when the position passes endTime.
             */
            private Thread thread = null;
            private volatile boolean stopRequested = false;
            private Object lock = new Object();
            /**
             * End threshold in milliseconds; -1 turns off completion detection.
             */
            private int endTime = -1;

            synchronized void start() {
                Logger.d(logTag, "START CurrentPositionUpdater start.");

                // A non-null thread, even one that has already finished, makes start a no-op until
                // stop clears it.
                if (this.thread != null) {
                    Logger.d(logTag, "END CurrentPositionUpdater start.");
                    return;
                }

                // For Live content the end time is not refreshed here, so it keeps whatever value
                // it last had.
                if (contentInfo.playbackType != PlaybackType.Live) {
                    this.updateEndTime(contentInfo.durationMs);
                }
                this.stopRequested = false;
                this.thread = new Thread(this);
                this.thread.start();
                Logger.d(logTag, "END CurrentPositionUpdater start().");
            }

            public void updateEndTime(int durationMsec) {
                // The threshold is duration minus 5000 plus 1000. For example, 60000 gives 56000,
                // so completion comes 4000 ms before the nominal end and 1000 ms after the length
                // reported by getDuration. A duration of 0 or less gives -1.
                int endTime = (0 < durationMsec) ? (durationMsec - 5000) + 1000 : -1;
                this.endTime = endTime;
                Logger.d(logTag, "update endTime: " + this.endTime + " [msec]");
            }

            synchronized void stop() {
                Logger.d(logTag, "START CurrentPositionUpdater stop.");

                if (this.thread == null) {
                    Logger.d(logTag, "END CurrentPositionUpdater stop.");
                    return;
                }

                // The flag is set and the poller woken under its lock, which cuts short the
                // one-second wait.
                synchronized (this.lock) {
                    this.stopRequested = true;
                    this.lock.notifyAll();
                }
                try {
                    // Joining makes sure no poll touches the player or currentPosition after stop
                    // returns.
                    this.thread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                this.thread = null;
                Logger.d(logTag, "END CurrentPositionUpdater stop.");
            }

            @Override
            public void run() {
                while (true) {
                    synchronized (this.lock) {
                        // The loop also ends once the player has been released and set to null.
                        if (this.stopRequested || player == null) {
                            break;
                        }
                        try {
                            int t = readCurrentPosition();
                            // Readings past the duration are clamped to it, and zero or negative
                            // readings keep the previous position.
                            if (contentInfo.durationMs <= t) {
                                t = contentInfo.durationMs;
                            }
                            Logger.d(logTag, "MediaPlayer#getCurrentPosition(): " + t);

                            if (t <= 0) {
                                t = currentPosition;
                            }

                            // The position never moves backward while polling. For example, 30000
                            // followed by a reading of 29500 stays 30000. Seeks still move it
                            // backward because requestSeek writes currentPosition directly.
                            int b = currentPosition;
                            currentPosition = (b <= t) ? t : b;
                            Logger.d(logTag,
                                    b + "->" + currentPosition + "/" + this.endTime + " [msec]");
                        } catch (Exception e) {
                            try {
                                lock.wait(1000L);
                            } catch (InterruptedException e2) {
                                e2.printStackTrace();
                            }
                            continue;
                        }
                        Logger.d(logTag,
                                "current: " + currentPosition + ", end: " + this.endTime
                                        + ", playbackType: " + contentInfo.playbackType);
                        // When a non-Live position reaches a positive endTime, completion is sent,
                        // the player is paused and the thread ends.
                        if ((contentInfo.playbackType != PlaybackType.Live) && (0 < this.endTime)
                                && (this.endTime <= currentPosition)) {
                            // 終端に達したら完了を通知して停止する
                            busy = true;
                            eventInvoker.notifyEvent(EventType.EVT_COMPLITION, 0, 0);
                            player.pause();
                            break;
                        } else {
                            try {
                                lock.wait(1000L);
                            } catch (InterruptedException e22) {
                                e22.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        /**
         * エラー発生時の状態を保持し、リトライ回数制御に使用する.
         */
        private class RetryRecord {

            /**
             * RetryRecord pairs the error code (status) with positionTime, the time used for
             * expiry, and startPosition, the playback position at the error. checkRetriable
             * compares a new error against the last record.
             */
            private PlayerStatus status;
            private int positionTime;
            private int startPosition;

            private RetryRecord(PlayerStatus status, int positionTime, int startPosition) {
                this.status = status;
                this.positionTime = positionTime;
                this.startPosition = startPosition;
            }

            private PlayerStatus getStatus() {
                return this.status;
            }

            private int getPositionTime() {
                return this.positionTime;
            }

            private int getStartPosition() {
                return this.startPosition;
            }
        }

        private Thread playbackThread = null;
        /**
         * Changed only in startPlayback and stopPlayback, under both the manager monitor and lock.
         */
        private ManagerState managerState = ManagerState.STOP;
        /**
         * Guards playerState, requestQueue and the player calls of the request methods. Every
         * callback calls notifyAll on it so the run loop re-checks changeStateInIdle.
         */
        private Object lock = new Object();
        private boolean stopRequested = false;
        // Configuration
        private boolean keepScreenOn = false;
        // 保留状態、中状態の管理
        private PlayerState playerState = PlayerState.STOP;
        /**
         * FIFO of prepare requests taken by the manager thread; stopPlayback clears it.
         */
        private ArrayList<PlayRequest> requestQueue = new ArrayList<PlayRequest>();
        private PlayRequest currentRequest = null;
        private PositionUpdater positionUpdater = new PositionUpdater();
        /**
         * Counts seeks sent to the player but not yet acknowledged. requestSeek adds one,
         * onSeekComplete subtracts one down to a floor of 0, and each prepareAsync resets it.
         */
        private int seekCount = 0;
        /**
         * Set by onPrepared and cleared whenever prepareAsync is issued; changeStateInIdle
         * finishes prepare, restart and surface-change states only while it is true.
         */
        private boolean prepared = false;
        /**
         * Last known position in milliseconds. It is written by seeks, restarts and the poller and
         * returned whenever the player is not in a steady state.
         */
        private int currentPosition = 0;
        /**
         * Set when a buffering-start info (701) arrives while paused, so the matching
         * buffering-end (702) is swallowed too.
         */
        private boolean bufferingNoticeHeld = false;
        /**
         * While true, SEEKING does not become PLAY. It is set on entering SEEKING or on a
         * buffering start, and cleared by a buffering end.
         */
        private boolean holdSeekComplete = false;
        /**
         * Set only by PositionUpdater at the end of the content; every changeState clears it.
         */
        private boolean busy = false;
        // その他の状態
        private boolean releasing = false;

        // Player Objects
        private ASPlayer player;
        private SurfaceHolder surfaceHolder;
        /**
         * Taken from the holder in setDisplay and applied to every player that resetPlayer
         * creates.
         */
        private Surface surface;

        /**
         * Null until setContentInfo. Most methods read it without a null check.
         */
        private ContentInfo contentInfo;
        private EventInvoker eventInvoker;
        private PlayerConfig sessionConfig;

        /** VideoSizeChanged時各ストリームが持つ情報、初期値これの場合まだ未取得時. */
        VideoStreamInfo videoStreamInfo = new VideoStreamInfo(1280, 720);

        /** 音声のデュアルモノの取り扱い設定 */
        private AudioDualMonoOutput audioDualMonoMode = AudioDualMonoOutput.AUDIO_DUALMONO_OUTPUT_MODE_MAIN;

        // エラーリトライ用の状態を保持
        /** エラーリトライの可否を示す(true=リトライ可,false=リトライ不可). */
        private boolean retryEnabled = false;

        /** リトライ判定に用いる再生位置(msec). */
        private int retryTime = -1;

        /** 保持しているエラーリストの個数（リトライ上限値確認用） */
        private LinkedList<RetryRecord> retryHistory = new LinkedList<RetryRecord>();

        /**
         * コンストラクタ.
         *
         * @param appContext アプリコンテキスト
         * @param invoker イベント通知
         * @param config コンフィグ
         */
        MediaPlayerStateManager(Context appContext, EventInvoker invoker, PlayerConfig config) {
            // The ASPlayer is not created here; startPlayback creates it.
            eventInvoker = invoker;
            sessionConfig = config;
        }

        /**
         * Applies the side effects of the new state, then records it. busy is cleared at the end
         * of every transition.
         */
        private void changeState(PlayerState newState) {
            Logger.d(logTag, "STATE CHANGE: " + this.playerState + " >> " + newState);

            switch (newState) {
                case STOP:
                    // STOP clears seek, position and buffering tracking and releases the screen-on
                    // flag.
                    this.seekCount = 0;
                    this.currentPosition = 0;
                    this.bufferingNoticeHeld = false;
                    this.holdSeekComplete = false;
                    if (this.surfaceHolder != null) {
                        this.surfaceHolder.setKeepScreenOn(false);
                    }
                    break;

                case PREPARED:
                case PAUSE:
                case PREPARING:
                    this.holdSeekComplete = false;
                    break;
                case PLAY:
                    if (this.surfaceHolder != null) {
                        this.surfaceHolder.setKeepScreenOn(this.keepScreenOn);
                    }
                    // bufferingNoticeHeld ends up false either way; the condition only decides
                    // whether the log line is written.
                    if (this.bufferingNoticeHeld
                            || (this.playerState != PlayerState.SEEKING)) {
                        Logger.d(logTag,
                                "mBufferingStartNoticeHeld: " + this.bufferingNoticeHeld);
                        this.bufferingNoticeHeld = false;
                    }
                    this.holdSeekComplete = false;
                    break;

                case SEEKING:
                    // Entering SEEKING holds back seek completion until onInfo sees a
                    // buffering-end (702).
                    this.holdSeekComplete = true;
                    break;

                case RESTARTING_PLAY:
                case RESTARTING_PAUSE:
                case RESTARTING_PREPARED:
                    this.bufferingNoticeHeld = false;
                    this.holdSeekComplete = false;
                    break;

                // ERROR clears the same tracking as STOP but keeps currentPosition, which the
                // retry and restart paths still read.
                case ERROR:
                    this.seekCount = 0;
                    this.bufferingNoticeHeld = false;
                    this.holdSeekComplete = false;
                    if (this.surfaceHolder != null) {
                        this.surfaceHolder.setKeepScreenOn(false);
                    }
                    break;
                case SURFACE_CHANGING_PLAY:
                case SURFACE_CHANGING_PAUSE:
                case SURFACE_CHANGING_PREPARED:
                    // A surface change discards pending seeks, because the rebuilt player starts
                    // directly at the captured position.
                    this.seekCount = 0;
                    this.bufferingNoticeHeld = false;
                    this.holdSeekComplete = false;
                    break;
                default:
                    break;
            }

            this.playerState = newState;
            this.busy = false;
        }

        private void changeStateWithPosition(PlayerState newState, ASPositionInfo posInfo) {
            // Always prepares the new player at once on the calling thread.
            restartInState(newState, posInfo, true);
        }

        /**
         * Callers must hold lock, because the deferred branch calls lock.notifyAll. Both branches
         * replace the ASPlayer with a fresh one configured from contentInfo and the current
         * surface.
         */
        private void restartInState(PlayerState newState, ASPositionInfo posInfo,
                boolean prepareImmediately) {
            Logger.d(logTag, "MediaPlayerStateManager:restartInState start."
                    + " state:" + newState + ", playbackType: " + this.contentInfo.playbackType);

            this.changeState(newState);

            // ライブ時は、常に先頭からの再生
            ASPositionInfo pi = posInfo;
            // Live content always restarts from byte 0 and time 0, whatever position was passed
            // in.
            if (this.contentInfo.playbackType == PlaybackType.Live) {
                pi = new ASPositionInfo(0L, 0);
            }

            // The poller is stopped before the player is swapped so it never reads a player being
            // released. prepared is cleared while lock is held, so an onPrepared from another
            // thread waits and sees the cleared flag.
            if (prepareImmediately) {
                this.positionUpdater.stop();
                this.resetPlayer();
                this.positionUpdater.start();

                this.player.prepareAsync(pi);
                this.prepared = false;
                this.seekCount = 0;
            } else {
                this.positionUpdater.stop();
                this.resetPlayer();
                this.positionUpdater.start();

                // A queued PREPARE is updated in place with the current surface and position, so
                // repeated calls still give one prepare.
                for (PlayRequest r : this.requestQueue) {
                    if (r.type == RequestType.PREPARE) {
                        r.surfaceHolder = this.surfaceHolder;
                        r.surface = this.surface;
                        r.positionInfo = pi;
                        Logger.d(logTag,
                                "MediaPlayerStateManager:restartInState end. update exist restart task");
                        return;
                    }
                }

                PlayRequest request = new PlayRequest();
                request.surfaceHolder = this.surfaceHolder;
                request.surface = this.surface;
                request.positionInfo = pi;
                request.type = RequestType.PREPARE;
                // A new request is queued and the run loop is woken to issue prepareAsync on the
                // manager thread.
                this.requestQueue.add(request);
                this.lock.notifyAll();
            }
            Logger.d(logTag, "MediaPlayerStateManager:restartInState end.");
        }

        /**
         * Runs on the manager thread after run has let go of lock; each case takes lock only
         * around its player call.
         */
        private void doRequest(PlayRequest request) {

            Logger.d(logTag, "MediaPlayerStateManager:doRequest:" + request.type);

            switch (request.type) {
                case PREPARE:
                    synchronized (this.lock) {
                        this.player.prepareAsync(request.positionInfo);
                        this.prepared = false;
                        this.seekCount = 0;
                    } // synchronized

                    break;

                case RESTART:
                    // RESTART rebuilds the player before taking lock, then prepares it at the
                    // request's position.
                    this.resetPlayer();
                    synchronized (this.lock) {
                        this.player.prepareAsync(request.positionInfo);
                        this.prepared = false;
                        this.seekCount = 0;
                    } // synchronized

                    break;

                case SEEK:
                    synchronized (this.lock) {
                        this.player.seekTo(request.positionInfo);
                    } // synchronized

                    break;

                default:
                    break;
            } // switch
        }

        /**
         * Decides whether an error gets another automatic restart. Identical errors are counted
         * within a window set by retryInterval times retryCount; a different code, or a code that
         * is never retried, starts over.
         */
        private boolean checkRetriable(int what, int extra) {
            String logTag = DlnaMediaPlayer.logTag;
            Logger.d(logTag, "MediaPlayerStateManager:checkRetriable start what=" + what
                    + ", extra=" + extra);

            boolean retriable;

            // リトライしても意味のないコードはエラーリトライ処理をやらない
            retriable = isRetriableCode(what, extra);

            // Codes that are never retried wipe the history, so a later retriable error starts
            // counting again from one.
            if (!retriable) {
                this.retryHistory.clear();
                this.retryTime = -1;
                return false;
            }

            // 前回エラーとの状態比較、一致していたら保存する
            RetryRecord prevRecord;
            if (this.retryHistory.isEmpty()) {
                prevRecord = null;
            } else {
                prevRecord = this.retryHistory.getLast();
            }
            PlayerStatus prevStatus;
            if (prevRecord != null) {
                prevStatus = prevRecord.getStatus();
            } else {
                prevStatus = null;
            }

            int positionTime = this.currentPosition;

            // A new code, or the first error, clears the history and retryTime and is counted as
            // the first attempt.
            if ((prevStatus == null)
                    || (prevStatus.getCategory() != what)
                    || (prevStatus.getDetail() != extra)) {
                this.retryHistory.clear();
                this.retryTime = -1;
                Logger.d(logTag, "error code changed.");
            } else {
                // If playback has not moved since the last error, the expiry time is taken from
                // retryTime. Each stalled retry therefore moves forward one interval, even though
                // the real position stays the same.
                if (positionTime == prevRecord.getStartPosition()) {
                    positionTime = this.retryTime;
                }

                // リトライ有効期限チェック＋古いエラーの破棄
                int expireTime =
                        positionTime - (this.sessionConfig.getRetryInterval() * this.sessionConfig
                                .getRetryCount());
                // Example with interval 10000 and count 3: repeated errors at position 20000 get
                // expiry times 0, 10000 and 20000 as retryTime grows from 30000 to 40000 to 50000.
                if (expireTime < 0) {
                    expireTime = 0;
                }
                Logger.d(logTag, "expireTime: " + expireTime + " [msec]");

                ListIterator<RetryRecord> i = this.retryHistory.listIterator(this.retryHistory.size());

                // Records are removed from the newest end and the loop stops at the first one that
                // has not expired, so older records behind it are not checked.
                while (i.hasPrevious()) {
                    RetryRecord record = i.previous();

                    if (expireTime <= record.getPositionTime()) {
                        break;
                    }

                    Logger.d(logTag,
                            "error (what=" + record.getStatus().getCategory() + ", extra=" + record
                                    .getStatus().getDetail() + ", time=" + record.getPositionTime()
                                    + ") is expired.");

                    i.remove();
                }
            }

            // 現在のエラーを追加
            int startTime = this.retryTime;
            // Until a retry time exists, the record starts at the current position.
            if (startTime < 0) {
                startTime = this.currentPosition;
            }
            RetryRecord record =
                    new RetryRecord(new PlayerStatus(what, extra), startTime, this.currentPosition);

            this.retryHistory.add(record);

            // リトライ回数チェック
            retriable = (this.sessionConfig.getRetryCount() >= this.retryHistory.size());

            // With count 3, a fourth identical error at the same position makes the history four
            // long and gives up; onError then moves to ERROR.
            Logger.d(
                    logTag,
                    "retry: " + this.retryHistory.size() + "/"
                            + this.sessionConfig.getRetryCount() + " time(s)");

            // 再生位置チェック
            if (retriable) {
                // The next retry is placed one interval after the position used above, for example
                // 20000 + 10000 = 30000.
                this.retryTime = positionTime + this.sessionConfig.getRetryInterval();
                Logger.d(logTag, "mRetryTime: " + this.retryTime + " [msec]");
            }

            return retriable;
        }

        /**
         * リトライ対象のエラーコードか判定する.
         *
         * @param what 発生エラー情報
         * @param extra 発生エラー詳細コード
         * @return リトライ対象のエラーコードが否かを返す、true:リトライ対象、false:リトライしない
         */
        private boolean isRetriableCode(int what, int extra) {
            boolean retriable;

            // Only the detail code decides; the category (what) is just logged. 1001, 1002 and
            // 6300 are retried.
            switch (extra) {
                case 1001:
                case 1002:
                case 6300:

                    retriable = true;
                    break;

                default:
                    Logger.d(logTag,
                            "what=" + what + ", extra=" + extra + " is not retriable code.");
                    retriable = false;
                    break;
            }

            return retriable;
        }

        private void setRetryEnabled(boolean enable) {
            // Called only from setOnRestartListener, with true.
            this.retryEnabled = enable;
        }

        /**
         * Registers this manager for all six ASPlayer callbacks. Each callback ignores a player
         * other than the current one, so late calls from a released player do nothing.
         */
        private void createPlayer() {
            this.player = new ASPlayer();
            this.player.setOnCompletionListener((ASPlayer.CompletionListener) this);
            this.player.setOnErrorListener((ASPlayer.ErrorListener) this);
            this.player.setOnPreparedListener((ASPlayer.PreparedListener) this);
            this.player.setOnInfoListener((ASPlayer.InfoListener) this);
            this.player.setOnSeekCompletionListener((ASPlayer.SeekCompletionListener) this);
            this.player.setOnVideoSizeChangedListener((ASPlayer.VideoSizeChangedListener) this);
            this.player.setAudioDualMonoOutput(this.audioDualMonoMode);
        }

        /**
         * Does nothing if no player exists. It leaves player null, which also ends the
         * PositionUpdater loop.
         */
        private void releasePlayer() {
            this.releasing = true;
            if (this.player != null) {
                this.player.reset();
                this.player.release();
                this.player = null;
            }
            this.releasing = false;
        }

        /**
         * The replacement player gets its data source from contentInfo and the current surface
         * before any prepareAsync; the start position comes later with the prepare call.
         */
        private void resetPlayer() {
            this.releasePlayer();
            this.createPlayer();

            this.bufferingNoticeHeld = false;
            this.player.setAudioDualMonoOutput(this.audioDualMonoMode);
            this.player.setDataSource(this.contentInfo.toPlayInfo());
            this.player.setSurface(this.surface);
        }

        /**
         * Must be called with lock held; returns the oldest request or null when the queue is
         * empty.
         */
        private PlayRequest getNextRequest() {

            Logger.d(logTag, "MediaPlayerStateManager:getNextRequest start");
            PlayRequest ret = null;

            if (0 < this.requestQueue.size()) {
                PlayRequest p = this.requestQueue.get(0);
                if (p != null) {
                    this.requestQueue.remove(p);
                    Logger.d(logTag, "MediaPlayerStateManager:getNextRequest exist");
                    ret = p;
                }
            }
            Logger.d(logTag, "MediaPlayerStateManager:getNextRequest end");
            return ret;
        }

        /**
         * Runs on the manager thread under lock each time no request is waiting. Transitions that
         * wait on asynchronous callbacks are finished here, after the callback has set a flag and
         * woken the loop.
         */
        private void changeStateInIdle() {
            Logger.d(logTag, "MediaPlayerStateManager:changeStateInIdle start."
                    + " seekCount:" + this.seekCount + " prepared:" + this.prepared
                    + " mHoldSeekComplete:" + this.holdSeekComplete
                    + " mMpState:" + this.playerState);
            boolean seekCompleted;

            switch (this.playerState) {
                case PREPARING:
                    // Example: requestPrepare sets PREPARING, the run loop issues prepareAsync,
                    // onPrepared sets prepared and wakes the loop, and this branch moves to
                    // PREPARED and queues EVT_PREPARED.
                    if (this.prepared) {
                        this.changeState(PlayerState.PREPARED);
                        this.eventInvoker.notifyEvent(EventType.EVT_PREPARED, 0, 0, false);
                    }
                    break;

                case SEEKING:
                    // Two quick seeks leave seekCount at 2; only the second onSeekComplete brings
                    // it to 0 and lets the seek finish.
                    seekCompleted = (this.seekCount <= 0) && this.prepared;
                    if (seekCompleted) {
                        if (!this.player.isPlaying()) {
                            this.player.start();
                        }
                        // The player may already be running again while completion is still held,
                        // waiting for a buffering-end info.
                        if (!this.holdSeekComplete) {
                            this.changeState(PlayerState.PLAY);
                            this.eventInvoker.notifyEvent(EventType.EVT_SEEK_COMP, 0, 0, false);
                        }
                    }
                    break;

                case PAUSE_SEEKING:
                    seekCompleted = (this.seekCount <= 0) && this.prepared;
                    if (seekCompleted) {
                        this.changeState(PlayerState.PAUSE);
                        this.eventInvoker.notifyEvent(EventType.EVT_SEEK_COMP, 0, 0, false);
                    }
                    break;

                case RESTARTING_PLAY:
                    if (this.prepared) {
                        // The restore passes through PREPARED and PLAY so changeState applies the
                        // screen-on setting, then it reports restart complete.
                        this.changeState(PlayerState.PREPARED);
                        this.player.start();
                        this.changeState(PlayerState.PLAY);
                        this.eventInvoker.notifyEvent(EventType.EVT_RESTART_COMP, 0, 0, false);
                    }
                    break;

                case RESTARTING_PAUSE:
                    if (this.prepared) {
                        this.changeState(PlayerState.PREPARED);
                        // To restore a paused state the new player is started and immediately
                        // paused, which leaves it at the prepared position.
                        this.player.start();
                        this.changeState(PlayerState.PLAY);
                        this.player.pause();
                        this.changeState(PlayerState.PAUSE);
                        this.eventInvoker.notifyEvent(EventType.EVT_RESTART_COMP, 0, 0, false);
                    }
                    break;

                case RESTARTING_PREPARED:
                    if (this.prepared) {
                        this.changeState(PlayerState.PREPARED);
                        this.eventInvoker.notifyEvent(EventType.EVT_RESTART_COMP, 0, 0, false);
                    }
                    break;
                // Surface-change states resolve the same way as restarts but send no event to
                // listeners.
                case SURFACE_CHANGING_PLAY:
                    if (this.prepared) {
                        this.changeState(PlayerState.PREPARED);
                        this.player.start();
                        this.changeState(PlayerState.PLAY);
                    }
                    break;
                case SURFACE_CHANGING_PAUSE:
                    if (this.prepared) {
                        this.changeState(PlayerState.PREPARED);
                        this.player.start();
                        this.changeState(PlayerState.PLAY);
                        this.player.pause();
                        this.changeState(PlayerState.PAUSE);
                    }
                    break;
                case SURFACE_CHANGING_PREPARED:
                    if (this.prepared) {
                        this.changeState(PlayerState.PREPARED);
                    }
                    break;
                default:
                    break;
            }

            Logger.d(logTag, "MediaPlayerStateManager:changeStateInIdle end");
        }

        void setDuration(int duration) {
            Logger.d(logTag,
                    "MediaPlayerStateManager:setDuration start : " + contentInfo.durationMs
                            + " -> " + duration);

            // Duration更新
            this.contentInfo.durationMs = duration;
            // Needs a live player; unlike the request methods, this does not check managerState or
            // take lock.
            this.player.setDuration(duration);

            if (this.positionUpdater != null) {
                this.positionUpdater.updateEndTime(duration);
            }
            Logger.d(logTag, "MediaPlayerStateManager:setDuration End");
        }

        void requestSeekToByte(long byteSeek) {
            Logger.d(logTag, "MediaPlayerStateManager:requestSeekToByte start:"
                    + this.playerState + ", state:" + this.managerState);

            // Throws when not running or busy. PREPARING, PREPARED, STOP, ERROR and the restart
            // states fall to the default case and throw.
            synchronized (this.lock) {
                if (this.managerState != ManagerState.RUNNING) {
                    throw new IllegalStateException();
                }
                if (this.busy) {
                    Logger.d(logTag, "MediaPlayerStateManager:requestSeek busy end.");
                    throw new IllegalStateException("busy");
                }

                switch (this.playerState) {
                    case PAUSE:
                        this.changeState(PlayerState.PAUSE_SEEKING);
                        break;
                    case PLAY:
                        this.changeState(PlayerState.SEEKING);
                        break;
                    case PAUSE_SEEKING:
                    case SEEKING:
                        // do nothing
                        break;
                    // During a surface change the player is being rebuilt, so the new position
                    // goes into a fresh prepare in SEEKING rather than a seekTo on the current
                    // player.
                    case SURFACE_CHANGING_PLAY: {
                        int timeSeek = this.contentInfo.timeTable.getTimePosition(byteSeek);
                        ASPositionInfo pi = new ASPositionInfo(byteSeek, timeSeek);
                        this.changeStateWithPosition(PlayerState.SEEKING, pi);
                        Logger.d(logTag, "MediaPlayerStateManager:requestSeekToByte end");
                        return;
                    }
                    case SURFACE_CHANGING_PAUSE: {
                        int timeSeek = this.contentInfo.timeTable.getTimePosition(byteSeek);
                        ASPositionInfo pi = new ASPositionInfo(byteSeek, timeSeek);
                        this.changeStateWithPosition(PlayerState.PAUSE_SEEKING, pi);
                        Logger.d(logTag, "MediaPlayerStateManager:requestSeekToByte end");
                        return;
                    }
                    default:
                        throw new IllegalStateException();
                }

                // The poller is stopped so it cannot overwrite the target position; onSeekComplete
                // starts it again.
                this.positionUpdater.stop();
                this.seekCount = this.seekCount + 1;
                int timeSeek = this.contentInfo.timeTable.getTimePosition(byteSeek);
                this.currentPosition = timeSeek;
                ASPositionInfo pi = new ASPositionInfo(byteSeek, timeSeek);
                this.player.seekTo(pi);
                // A user seek clears the retry history and retryTime, so errors after it are
                // counted from scratch.
                this.retryHistory.clear();
                this.retryTime = -1;
            }
            Logger.d(logTag, "MediaPlayerStateManager:requestSeekToByte end");
        }

        void setDisplay(SurfaceHolder surfaceHolder) {
            Logger.d(logTag, "MediaPlayerStateManager:setDisplay start state: " + this.playerState);

            // Returns quietly when the manager is not running, so a holder set before
            // setDataSource is not stored.
            synchronized (this.lock) {
                if (this.managerState != ManagerState.RUNNING) {
                    return;
                }

                this.surfaceHolder = surfaceHolder;
                this.surface = (this.surfaceHolder == null) ? null : this.surfaceHolder.getSurface();

                switch (this.playerState) {

                    // Before prepare, the surface is simply attached to the existing player.
                    case STOP:
                        this.player.setSurface(this.surface);
                        break;

                    case PREPARING:
                    case RESTARTING_PREPARED:
                    case SURFACE_CHANGING_PREPARED: {
                        ASPositionInfo pi = new ASPositionInfo(this.contentInfo.sessionInfo.getByteOffset(), this.contentInfo.sessionInfo.getTimeOffset());
                        // PREPARING defers its prepare to the run loop through the request queue,
                        // while the other two states prepare the new player at once. All three
                        // restart at the session's initial offsets.
                        this.restartInState(this.playerState, pi, this.playerState != PlayerState.PREPARING);
                        break;
                    }

                    case PREPARED: {
                        ASPositionInfo pi = new ASPositionInfo(this.contentInfo.sessionInfo.getByteOffset(), this.contentInfo.sessionInfo.getTimeOffset());
                        this.changeStateWithPosition(PlayerState.SURFACE_CHANGING_PREPARED, pi);
                        break;
                    }

                    case PAUSE: {
                        // The live player position is captured before the player is replaced and
                        // turned into a byte offset with ADJUST_CONTAIN, for example 30000 ms into
                        // its table position.
                        this.currentPosition = this.player.getCurrentPosition();
                        ASPositionInfo pi1 = new ASPositionInfo(this.contentInfo.timeTable.getBytePosition(this.currentPosition, TimeTable.AdjustMode.ADJUST_CONTAIN), this.currentPosition);
                        this.changeStateWithPosition(PlayerState.SURFACE_CHANGING_PAUSE, pi1);
                        break;
                    }

                    case PLAY: {
                        this.currentPosition = this.player.getCurrentPosition();
                        ASPositionInfo pi2 = new ASPositionInfo(this.contentInfo.timeTable.getBytePosition(this.currentPosition, TimeTable.AdjustMode.ADJUST_CONTAIN), this.currentPosition);
                        this.changeStateWithPosition(PlayerState.SURFACE_CHANGING_PLAY, pi2);
                        break;
                    }

                    // States already in transition restart in the same state at the cached
                    // currentPosition, because the player position may not be reliable yet.
                    case SEEKING:
                    case PAUSE_SEEKING:
                    case RESTARTING_PLAY:
                    case RESTARTING_PAUSE:
                    case SURFACE_CHANGING_PLAY:
                    case SURFACE_CHANGING_PAUSE: {
                        ASPositionInfo pi2 = new ASPositionInfo(this.contentInfo.timeTable.getBytePosition(this.currentPosition, TimeTable.AdjustMode.ADJUST_CONTAIN), this.currentPosition);
                        this.changeStateWithPosition(playerState, pi2);
                        break;
                    }

                    default:
                        break;

                }
            }

            Logger.d(logTag, "MediaPlayerStateManager:setDisplay end");
        }

        void setContentInfo(ContentInfo info) {

            Logger.d(logTag, "MediaPlayerStateManager:setContentInfo start");

            synchronized (this.lock) {
                if (this.managerState != ManagerState.RUNNING) {
                    throw new IllegalStateException();
                }

                // Content is accepted only while the manager is RUNNING and the player is in STOP;
                // any other state throws.
                switch (this.playerState) {
                    case STOP:
                        this.contentInfo = info;
                        this.player.setDataSource(this.contentInfo.toPlayInfo());
                        break;

                    default:
                        throw new IllegalStateException();
                }
            } // synchronized

            Logger.d(logTag, "MediaPlayerStateManager:setContentInfo end");
        }

        @Override
        public void onPrepared(ASPlayer player) {
            Logger.d(logTag, "MediaPlayerStateManager:onPrepared start");

            synchronized (this.lock) {
                if (this.player != player) {
                    Logger.d(logTag,
                            "MediaPlayerStateManager:onPrepared end. notified from invalid object.");
                    return;
                }
                Logger.d(logTag,
                        "MediaPlayerStateManager:onPrepared mpState:" + this.playerState);

                // The video size is read as soon as the player is prepared, replacing the default
                // 1280x720 that getVideoWidth and getVideoHeight return.
                final int vHeight = this.player.getVideoHeight();
                final int vWidth = this.player.getVideoWidth();
                this.videoStreamInfo = new VideoStreamInfo(vWidth, vHeight);

                Logger.d(logTag, "MediaPlayerStateManager:onPrepared vsize:" + vWidth + " x "
                        + vHeight);

                this.prepared = true;

                // The switch only logs an unexpected state; in every state prepared is set and the
                // run loop is woken to act on it.
                switch (this.playerState) {
                    case PREPARING:
                    case SEEKING:
                    case PAUSE_SEEKING:
                    case RESTARTING_PLAY:
                    case RESTARTING_PAUSE:
                    case RESTARTING_PREPARED:
                    case SURFACE_CHANGING_PLAY:
                    case SURFACE_CHANGING_PAUSE:
                    case SURFACE_CHANGING_PREPARED:
                        break;
                    default:
                        Logger.d(logTag, "onPrepared end. invalid state.");
                        break;
                }
                this.lock.notifyAll();
            } // synchronized

            Logger.d(logTag, "MediaPlayerStateManager:onPrepared end");
        }

        @Override
        public void onError(ASPlayer player, int what, int extra) {
            Logger.d(logTag, "MediaPlayerStateManager:onError start");
            synchronized (this.lock) {
                if (this.player != player) {
                    Logger.d(logTag,
                            "MediaPlayerStateManager:onError end. notified from invalid object.");
                    return;
                }

                // Retries are tried only after a restart listener has been set and checkRetriable
                // allows another attempt.
                if (this.retryEnabled) {
                    if (this.checkRetriable(what, extra)) {
                        switch (this.playerState) {
                            case PREPARING:
                            case PREPARED:
                            case SURFACE_CHANGING_PREPARED: {
                                this.eventInvoker.notifyEvent(EventType.EVT_RESTART_START, 0, 0);
                                // States that have not started playback restart at the session's
                                // initial time offset, converted to bytes with ADJUST_LATER.
                                int timeSeek = this.contentInfo.sessionInfo.getTimeOffset();
                                long byteSeek = this.contentInfo.timeTable.getBytePosition(timeSeek, TimeTable.AdjustMode.ADJUST_LATER);
                                ASPositionInfo pi = new ASPositionInfo(byteSeek, timeSeek);
                                this.changeStateWithPosition(
                                        PlayerState.RESTARTING_PREPARED, pi);
                                break;
                            }
                            case PAUSE:
                            case PAUSE_SEEKING:
                            case SURFACE_CHANGING_PAUSE: {
                                this.eventInvoker.notifyEvent(EventType.EVT_RESTART_START, 0, 0);
                                // Paused and playing states restart at currentPosition. For
                                // example, 45000 ms becomes the byte position that ADJUST_LATER
                                // gives for 45000.
                                long byteSeek = this.contentInfo.timeTable.getBytePosition(this.currentPosition, TimeTable.AdjustMode.ADJUST_LATER);
                                int timeSeek = this.currentPosition;
                                ASPositionInfo pi = new ASPositionInfo(byteSeek, timeSeek);
                                this.changeStateWithPosition(PlayerState.RESTARTING_PAUSE, pi);
                                break;
                            }
                            case PLAY:
                            case SEEKING:
                            case SURFACE_CHANGING_PLAY: {
                                this.eventInvoker.notifyEvent(EventType.EVT_RESTART_START, 0, 0);
                                long byteSeek = this.contentInfo.timeTable.getBytePosition(this.currentPosition, TimeTable.AdjustMode.ADJUST_LATER);
                                int timeSeek = this.currentPosition;
                                ASPositionInfo pi = new ASPositionInfo(byteSeek, timeSeek);
                                this.changeStateWithPosition(PlayerState.RESTARTING_PLAY, pi);
                                break;
                            }
                            // States that are already restarting restart again in place without
                            // another EVT_RESTART_START.
                            case RESTARTING_PLAY:
                            case RESTARTING_PAUSE: {
                                long byteSeek = this.contentInfo.timeTable.getBytePosition(this.currentPosition, TimeTable.AdjustMode.ADJUST_LATER);
                                int timeSeek = this.currentPosition;
                                ASPositionInfo pi = new ASPositionInfo(byteSeek, timeSeek);
                                this.changeStateWithPosition(this.playerState, pi);
                                break;
                            }
                            case RESTARTING_PREPARED: {
                                int timeSeek = this.contentInfo.sessionInfo.getTimeOffset();
                                long byteSeek = this.contentInfo.timeTable.getBytePosition(timeSeek, TimeTable.AdjustMode.ADJUST_LATER);
                                ASPositionInfo pi = new ASPositionInfo(byteSeek, timeSeek);
                                this.changeStateWithPosition(this.playerState, pi);
                                break;
                            }
                            // In STOP or ERROR a retriable error triggers no restart and no error
                            // event, although checkRetriable has already recorded it.
                            case STOP:
                            case ERROR:
                            default:
                                break;
                        }

                        Logger.d(logTag,
                                "MediaPlayerStateManager:onError end. Restart ASPlayer.");
                        return;
                    }
                }
                this.changeState(PlayerState.ERROR);

            }
            // Non-retried errors reach listeners at once on the callback thread, after lock has
            // been released.
            this.eventInvoker.notifyEvent(EventType.EVT_ERROR, what, extra, true);
            Logger.d(logTag, "MediaPlayerStateManager:onError end");
        }

        /**
         * Synchronized on the manager so it cannot overlap startPlayback; a second call finds STOP
         * and does nothing.
         */
        synchronized void stopPlayback(boolean error) {

            Logger.d(logTag, "MediaPlayerStateManager:stop start. err:" + error);

            switch (this.managerState) {
                case RUNNING:
                    // The poller is stopped first so it does not read the player that will be
                    // released below.
                    this.positionUpdater.stop();

                    synchronized (this.lock) {
                        this.requestQueue.clear();
                        this.stopRequested = true;
                        this.lock.notifyAll();
                        this.managerState = ManagerState.STOP;
                    }

                    // The join happens after lock is released, so the manager thread can wake, see
                    // stopRequested and exit.
                    try {
                        this.playbackThread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    this.playbackThread = null;

                    // The player is released only after the thread has exited, so no doRequest
                    // runs on a released player.
                    this.releasePlayer();
                    if (error) {
                        this.changeState(PlayerState.ERROR);
                    } else {
                        this.changeState(PlayerState.STOP);
                    }
                    Logger.d(logTag, "MediaPlayerStateManager:stop end");

                    break;

                case STOP:
                    break;

                default:
                    throw new IllegalStateException();
            }
        }

        public boolean isReleasing() {
            return this.releasing;
        }

        synchronized void startPlayback() {
            Logger.d(logTag, "MediaPlayerStateManager:start start");

            // A second call while running does nothing, so setDataSource keeps the existing player
            // and thread.
            switch (this.managerState) {
                case RUNNING:
                    break;

                case STOP:
                    synchronized (this.lock) {
                        this.createPlayer();

                        // The stop flag is reset before the thread starts, so the new loop does
                        // not exit at once.
                        this.stopRequested = false;
                        this.playbackThread = new Thread(this);
                        this.playbackThread.start();

                        this.managerState = ManagerState.RUNNING;
                    }
                    break;

                default:
                    throw new IllegalStateException();
            }
            Logger.d(logTag, "MediaPlayerStateManager:start end");
        }

        void requestSeek(int timeSeek) {
            Logger.d(logTag, "MediaPlayerStateManager:requestSeek start:"
                    + this.playerState + ", state:" + this.managerState);

            synchronized (this.lock) {
                if (this.managerState != ManagerState.RUNNING) {
                    throw new IllegalStateException();
                }
                if (this.busy) {
                    Logger.d(logTag, "MediaPlayerStateManager:requestSeek busy end.");
                    throw new IllegalStateException("busy");
                }

                // Allowed only from PLAY, PAUSE and the seeking states; in these a second seek
                // simply adds to seekCount.
                switch (this.playerState) {
                    case PAUSE:
                        this.changeState(PlayerState.PAUSE_SEEKING);
                        break;

                    case PLAY:
                        this.changeState(PlayerState.SEEKING);
                        break;

                    case PAUSE_SEEKING:
                    case SEEKING:
                        // do nothing
                        break;

                    case SURFACE_CHANGING_PLAY: {
                        // During a surface change the target time goes into the rebuilt player's
                        // prepare, converted with ADJUST_CONTAIN.
                        this.currentPosition = timeSeek;
                        long byteSeek = this.contentInfo.timeTable.getBytePosition(this.currentPosition, TimeTable.AdjustMode.ADJUST_CONTAIN);
                        int timeSeek2 = this.currentPosition;
                        ASPositionInfo pi = new ASPositionInfo(byteSeek, timeSeek2);
                        this.changeStateWithPosition(PlayerState.SEEKING, pi);
                        Logger.d(logTag, "MediaPlayerStateManager:requestSeek end");
                        return;
                    }

                    case SURFACE_CHANGING_PAUSE: {
                        this.currentPosition = timeSeek;
                        long byteSeek = this.contentInfo.timeTable.getBytePosition(this.currentPosition, TimeTable.AdjustMode.ADJUST_CONTAIN);
                        int timeSeek2 = this.currentPosition;
                        ASPositionInfo pi = new ASPositionInfo(byteSeek, timeSeek2);
                        this.changeStateWithPosition(PlayerState.PAUSE_SEEKING, pi);
                        Logger.d(logTag, "MediaPlayerStateManager:requestSeek end");
                        return;
                    }

                    case PREPARED:
                    case PREPARING:
                    case RESTARTING_PREPARED:
                    case STOP:
                    default:
                        throw new IllegalStateException();
                }

                this.positionUpdater.stop();
                this.seekCount = this.seekCount + 1;

                // Example: a seek to 120000 stores 120000 at once, so getCurrentPosition shows the
                // target before the seek completes, and sends the byte offset that ADJUST_CONTAIN
                // gives.
                this.currentPosition = timeSeek;
                long byteSeek = this.contentInfo.timeTable.getBytePosition(this.currentPosition, TimeTable.AdjustMode.ADJUST_CONTAIN);
                int timeSeek2 = this.currentPosition;

                ASPositionInfo pi = new ASPositionInfo(byteSeek, timeSeek2);

                this.player.seekTo(pi);
                this.retryHistory.clear();
                this.retryTime = -1;

            }
            Logger.d(logTag, "MediaPlayerStateManager:requestSeek end");
        }

        @Override
        public void onCompletion(ASPlayer player) {
            Logger.d(logTag,
                    "MediaPlayerStateManager:onCompletion start state:" + this.playerState);
            boolean event = false;

            synchronized (this.lock) {
                if (this.player != player) {
                    Logger.d(logTag,
                            "MediaPlayerStateManager:onCompletion end. notified from invalid object.");
                    return;
                }

                // The poller is stopped so it cannot send a second completion.
                this.positionUpdater.stop();
                switch (this.playerState) {
                    case STOP:
                    case ERROR:
                        Logger.d(logTag,
                                "MediaPlayerStateManager:onCompletion end invalid state");
                        return;
                    // A completion during a seek first reports the seek as finished. The
                    // fall-through into default is needed so the state still becomes STOP.
                    case SEEKING:
                    case PAUSE_SEEKING:
                        event = true;
                    default:
                        this.changeState(PlayerState.STOP);
                }
            }
            if (event) {
                // Both events are delivered at once on the callback thread, after lock has been
                // released.
                this.eventInvoker.notifyEvent(EventType.EVT_SEEK_COMP, 0, 0, true);
            }
            this.eventInvoker.notifyEvent(EventType.EVT_COMPLITION, 0, 0, true);
            Logger.d(logTag, "MediaPlayerStateManager:onCompletion end");
        }

        @Override
        public void onVideoSizeChanged(ASPlayer player, int width, int height) {
            Logger.d(logTag, "MediaPlayerStateManager:onVideoSizeChanged start");

            synchronized (this.lock) {
                if (this.player != player) {
                    Logger.d(logTag,
                            "MediaPlayerStateManager:onVideoSizeChanged end. notified from invalid object.");
                    return;
                }

                // Size changes in STOP or ERROR are dropped, so the stored size stays as it was.
                switch (this.playerState) {
                    case STOP:
                    case ERROR:
                        Logger.d(logTag,
                                "MediaPlayerStateManager:onVideoSizeChanged end. invalid state");
                        return;
                    default:
                        break;
                }

                videoStreamInfo = new VideoStreamInfo(width, height);

            }

            // Delivered at once on the callback thread, not through the queue.
            this.eventInvoker.notifyVideoSizeChanged(width, height, true);
            Logger.d(logTag, "MediaPlayerStateManager:onVideoSizeChanged end");
        }

        void setKeepScreenOn(boolean keepScreenOn) {
            synchronized (this.lock) {
                this.keepScreenOn = keepScreenOn;

                // Applied to the holder at once only in PLAY or PAUSE; otherwise it is stored and
                // applied by changeState on the next move into PLAY.
                switch (this.playerState) {
                    case PAUSE:
                    case PLAY:
                        if (this.surfaceHolder != null) {
                            this.surfaceHolder.setKeepScreenOn(this.keepScreenOn);
                        }
                        break;
                    default:
                        break;
                }

            } // synchronized
        }

        void requestPrepare() {
            Logger.d(logTag,
                    "MediaPlayerStateManager:requestPrepare start:" + this.playerState);

            synchronized (this.lock) {
                if (this.managerState != ManagerState.RUNNING) {
                    throw new IllegalStateException();
                }

                switch (this.playerState) {
                    case STOP:
                        // The initial time offset becomes the cached position, so
                        // getCurrentPosition reports it while preparing.
                        this.currentPosition = this.contentInfo.sessionInfo.getTimeOffset();
                        PlayRequest request = new PlayRequest();
                        request.positionInfo = new ASPositionInfo(this.contentInfo.sessionInfo.getByteOffset(), this.contentInfo.sessionInfo.getTimeOffset());
                        request.surface = this.surface;
                        request.type = RequestType.PREPARE;
                        this.changeState(PlayerState.PREPARING);
                        this.requestQueue.add(request);
                        break;
                    case PREPARED:
                        // A repeated prepare after PREPARED does nothing, and no second
                        // EVT_PREPARED is sent.
                        return;
                    default:
                        throw new IllegalStateException();
                }

                // Wakes the manager thread, which takes the request and calls prepareAsync.
                this.lock.notifyAll();
            } // synchronized
            Logger.d(logTag, "MediaPlayerStateManager:requestPrepare end");
        }

        @Override
        public void onSeekComplete(ASPlayer player) {
            Logger.d(logTag, "MediaPlayerStateManager:onSeekCompletion start status:"
                    + this.playerState);
            synchronized (this.lock) {
                if (this.player != player) {
                    Logger.d(logTag,
                            "MediaPlayerStateManager:onSeekCompletion end. notified from invalid object.");
                    return;
                }
                // The count never goes below 0, even for acknowledgements of seeks dropped by a
                // prepare.
                if (0 < this.seekCount) {
                    this.seekCount = this.seekCount - 1;
                }
                this.lock.notifyAll();
            }
            // The poller is restarted outside lock; requestSeek stopped it when the seek was
            // issued.
            this.positionUpdater.start();
            Logger.d(logTag, "MediaPlayerStateManager:onSeekCompletion end");
        }

        @Override
        public void onInfo(ASPlayer player, int what, int detail) {
            Logger.d(logTag,
                    "MediaPlayerStateManager:onInfo start(" + what + ", " + detail + ")");
            synchronized (this.lock) {
                if (this.player != player) {
                    Logger.d(logTag,
                            "MediaPlayerStateManager:onInfo end. notified from invalid object.");
                    return;
                }

                switch (this.playerState) {
                    case STOP:
                    case ERROR:
                        Logger.d(logTag, "MediaPlayerStateManager:onInfo end. invalid state");
                        return;

                    case PAUSE:
                    case PAUSE_SEEKING:
                        // A buffering start while paused is held rather than forwarded, and its
                        // matching end is swallowed further down.
                        if (what == 701) {
                            this.bufferingNoticeHeld = true;
                            Logger.d(logTag,
                                    "MediaPlayerStateManager:onInfo end. hold buffering start notice in pause.");
                            return;
                        }
                        break;

                    case SEEKING:
                        // A buffering start during a seek delays seek completion; the buffering
                        // end releases it and wakes the run loop. Neither is forwarded.
                        if (what == 701) {
                            this.holdSeekComplete = true;
                            Logger.d(logTag,
                                    "MediaPlayerStateManager:onInfo end. ignore buffering start notice in seeking.");
                            return;
                        } else if (what == 702) {
                            this.holdSeekComplete = false;
                            this.lock.notifyAll();
                            return;
                        }
                        break;

                    default:
                        break;
                }

                // Swallows the buffering end that pairs with a held buffering start.
                if ((what == 702) && this.bufferingNoticeHeld) {
                    this.bufferingNoticeHeld = false;
                    Logger.d(logTag,
                            "MediaPlayerStateManager:onInfo end. starting notice holded buffering end.");
                    return;
                }

            }
            // Other info codes are queued for the main looper with the player's values unchanged.
            this.eventInvoker.notifyEvent(EventType.EVT_INFO, what, detail, false);
            Logger.d(logTag, "MediaPlayerStateManager:onInfo end");
        }

        void requestPlay() {
            Logger.d(logTag, "MediaPlayerStateManager:requestPlay start currentState: "
                    + this.playerState);

            synchronized (this.lock) {
                if (this.managerState != ManagerState.RUNNING) {
                    throw new IllegalStateException();
                }

                // The poller is started before the busy check, so it is running again even when
                // this call then throws.
                this.positionUpdater.start();

                if (this.busy) {
                    Logger.d(logTag, "MediaPlayerStateManager:requestPlay busy end.");
                    throw new IllegalStateException("busy");
                }

                switch (this.playerState) {
                    case PREPARED:
                        this.player.start();
                        this.changeState(PlayerState.PLAY);
                        break;

                    case PAUSE:
                        this.player.start();
                        this.changeState(PlayerState.PLAY);
                        break;

                    // Play requests during transitions only change the target state;
                    // changeStateInIdle starts the player once it is prepared.
                    case PLAY:
                    case RESTARTING_PLAY:
                    case SURFACE_CHANGING_PLAY:
                        // do nothing
                        break;

                    // Changing PAUSE_SEEKING to SEEKING makes changeStateInIdle start the player
                    // when the seek finishes.
                    case PAUSE_SEEKING:
                        this.changeState(PlayerState.SEEKING);
                        break;

                    case RESTARTING_PAUSE:
                    case RESTARTING_PREPARED:
                        this.changeState(PlayerState.RESTARTING_PLAY);
                        break;

                    case SURFACE_CHANGING_PAUSE:
                    case SURFACE_CHANGING_PREPARED:
                        this.changeState(PlayerState.SURFACE_CHANGING_PLAY);
                        break;

                    case PREPARING:
                    case SEEKING:
                    case STOP:
                    default: {
                        throw new IllegalStateException();
                    }
                }
            }
            Logger.d(logTag, "MediaPlayerStateManager:requestPlay end");
        }

        void requestPause() {
            Logger.d(logTag, "MediaPlayerStateManager:requestPause start state:"
                    + this.playerState);

            synchronized (this.lock) {
                if (this.managerState != ManagerState.RUNNING) {
                    throw new IllegalStateException();
                }

                switch (this.playerState) {
                    case PAUSE:
                    case PREPARING:
                    case PAUSE_SEEKING:
                    case RESTARTING_PAUSE:
                    case SURFACE_CHANGING_PAUSE:
                    case SURFACE_CHANGING_PREPARED:
                        // do nothing
                        break;

                    case PLAY:
                        // The player is paused before the state is recorded; changeStateInIdle
                        // later does not restart it.
                        this.player.pause();
                        this.changeState(PlayerState.PAUSE);
                        break;

                    // From PREPARED no player call is needed, since playback has not started.
                    case PREPARED:
                        this.changeState(PlayerState.PAUSE);
                        break;

                    case RESTARTING_PLAY:
                        this.changeState(PlayerState.RESTARTING_PAUSE);
                        break;

                    case RESTARTING_PREPARED:
                        this.changeState(PlayerState.RESTARTING_PAUSE);
                        break;

                    case SEEKING:
                        this.player.pause();
                        this.changeState(PlayerState.PAUSE_SEEKING);
                        break;

                    case STOP:
                        break;

                    case SURFACE_CHANGING_PLAY:
                        this.changeState(PlayerState.SURFACE_CHANGING_PAUSE);
                        break;

                    default:
                        Logger.d(logTag, "MediaPlayerStateManager:requestPause invalid:"
                                + this.playerState);
                        break;
                }

                // The poller stops after every pause request, including those that change nothing.
                this.positionUpdater.stop();
            }
            Logger.d(logTag, "MediaPlayerStateManager:requestPause end");
        }

        void requestRestart() {
            Logger.d(logTag, "MediaPlayerStateManager:requestRestart start state: "
                    + this.playerState);

            int timeSeek;

            synchronized (this.lock) {
                if (this.managerState != ManagerState.RUNNING) {
                    throw new IllegalStateException();
                }

                switch (this.playerState) {
                    case PLAY: {
                        timeSeek = 0;
                        // Live content restarts from 0; other content uses the player's live
                        // position, converted with ADJUST_LATER.
                        if (this.contentInfo.playbackType != PlaybackType.Live) {
                            timeSeek = this.player.getCurrentPosition();
                        }
                        this.currentPosition = timeSeek;
                        long byteSeek = this.contentInfo.timeTable.getBytePosition(this.currentPosition, TimeTable.AdjustMode.ADJUST_LATER);
                        int timeSeek2 = this.currentPosition;
                        ASPositionInfo pi = new ASPositionInfo(byteSeek, timeSeek2);
                        this.changeStateWithPosition(PlayerState.RESTARTING_PLAY, pi);
                        break;
                    }

                    case PAUSE: {
                        timeSeek = 0;
                        if (this.contentInfo.playbackType != PlaybackType.Live) {
                            timeSeek = this.player.getCurrentPosition();
                        }
                        this.currentPosition = timeSeek;
                        long byteSeek = this.contentInfo.timeTable.getBytePosition(this.currentPosition, TimeTable.AdjustMode.ADJUST_LATER);
                        int timeSeek2 = this.currentPosition;
                        ASPositionInfo pi = new ASPositionInfo(byteSeek, timeSeek2);
                        this.changeStateWithPosition(PlayerState.RESTARTING_PAUSE, pi);
                        break;
                    }

                    // Seeking states restart at the seek target already stored in currentPosition,
                    // without waiting for the pending seek.
                    case PAUSE_SEEKING: {
                        long byteSeek = this.contentInfo.timeTable.getBytePosition(this.currentPosition, TimeTable.AdjustMode.ADJUST_LATER);
                        int timeSeek2 = this.currentPosition;
                        ASPositionInfo pi = new ASPositionInfo(byteSeek, timeSeek2);
                        this.changeStateWithPosition(PlayerState.RESTARTING_PAUSE, pi);
                        break;
                    }

                    case PREPARED:
                    case PREPARING: {
                        ASPositionInfo pi = new ASPositionInfo(this.contentInfo.sessionInfo.getByteOffset(), this.contentInfo.sessionInfo.getTimeOffset());
                        this.changeStateWithPosition(PlayerState.RESTARTING_PREPARED, pi);
                        break;
                    }

                    case RESTARTING_PLAY:
                    case RESTARTING_PAUSE: {
                        long byteSeek = this.contentInfo.timeTable.getBytePosition(this.currentPosition, TimeTable.AdjustMode.ADJUST_LATER);
                        int timeSeek2 = this.currentPosition;
                        ASPositionInfo pi = new ASPositionInfo(byteSeek, timeSeek2);
                        this.changeStateWithPosition(this.playerState, pi);
                        break;
                    }

                    case RESTARTING_PREPARED: {
                        ASPositionInfo pi = new ASPositionInfo(this.contentInfo.sessionInfo.getByteOffset(), this.contentInfo.sessionInfo.getTimeOffset());
                        this.changeStateWithPosition(this.playerState, pi);
                        break;
                    }

                    case SEEKING: {
                        long byteSeek = this.contentInfo.timeTable.getBytePosition(this.currentPosition, TimeTable.AdjustMode.ADJUST_LATER);
                        int timeSeek2 = this.currentPosition;
                        ASPositionInfo pi = new ASPositionInfo(byteSeek, timeSeek2);
                        this.changeStateWithPosition(PlayerState.RESTARTING_PLAY, pi);
                        break;
                    }

                    // A surface change is already rebuilding the player, so only the target state
                    // is switched to the matching restart state, and the restart completes when
                    // the pending prepare does.
                    case SURFACE_CHANGING_PLAY: {
                        this.changeState(PlayerState.RESTARTING_PLAY);
                        break;
                    }
                    case SURFACE_CHANGING_PAUSE: {
                        this.changeState(PlayerState.RESTARTING_PAUSE);
                        break;
                    }
                    case SURFACE_CHANGING_PREPARED: {
                        this.changeState(PlayerState.RESTARTING_PREPARED);
                        break;
                    }

                    // STOP and ERROR are ignored and return without any state change.
                    default:
                        Logger.d(logTag, "MediaPlayerStateManager:requestRestart end. state:"
                                + this.playerState);
                        return;
                }
            }
            Logger.d(logTag, "MediaPlayerStateManager:requestRestart end");
        }

        int getCurrentPositionSafe() {
            synchronized (this.lock) {
                return this.readCurrentPosition();
            }
        }

        /**
         * Also called by PositionUpdater without lock. The live player position is returned only
         * in PREPARED, PAUSE and PLAY; other states and a stopped manager return the cached value.
         */
        int readCurrentPosition() {
            if (this.managerState != ManagerState.RUNNING) {
                Logger.d(
                        logTag,
                        "MediaPlayerStateManager:getCurrentPosition state:" + this.playerState
                                + ", mState:" + this.managerState
                );

                return this.currentPosition;
            }

            switch (this.playerState) {
                case PREPARED:
                case PAUSE:
                case PLAY:
                    Logger.d(logTag, "MediaPlayerStateManager:getCurrentPosition state:"
                            + this.playerState + " currentTime:" + this.player.getCurrentPosition());
                    return this.player.getCurrentPosition();

                default:
                    break;
            }

            Logger.d(logTag,
                    "MediaPlayerStateManager:getCurrentPosition state:" + this.playerState);

            return this.currentPosition;
        }

        /**
         * Reads playerState without taking lock.
         */
        boolean isPlayingState() {
            Logger.d(logTag, "isPlaying: " + this.playerState);

            switch (this.playerState) {
                case SURFACE_CHANGING_PLAY:
                case RESTARTING_PLAY:
                case PLAY:
                case SEEKING:
                    return true;
            }

            return false;
        }

        int getVideoWidth() {
            synchronized (this.lock) {
                // Returns 1280 by default until onPrepared or onVideoSizeChanged supplies a real
                // size.
                return this.videoStreamInfo.getVideoWidth();
            }
        }

        int getVideoHeight() {
            synchronized (this.lock) {
                return this.videoStreamInfo.getVideoHeight();
            }
        }

        /**
         * 動作中か否か.
         *
         * @return 動作中の場合は true
         */
        public boolean isRunning() {
            if (this.managerState == ManagerState.RUNNING) {
                return true;
            }

            return false;
        }

        @Override
        public void run() {
            while (true) {
                synchronized (lock) {
                    if (this.stopRequested) {
                        break;
                    }

                    switch (this.playerState) {
                        case PAUSE:
                        case PLAY:
                        case PREPARED:
                        case PREPARING:
                        case RESTARTING_PLAY:
                        case RESTARTING_PAUSE:
                        case RESTARTING_PREPARED:
                        case SEEKING:
                        case PAUSE_SEEKING:
                        case SURFACE_CHANGING_PLAY:
                        case SURFACE_CHANGING_PAUSE:
                        case SURFACE_CHANGING_PREPARED:
                        case STOP: {
                            this.currentRequest = this.getNextRequest();
                            break;
                        }
                        case ERROR:
                        default:
                            this.currentRequest = null;
                            break;
                    }

                    // With nothing queued, pending transitions are checked before sleeping; every
                    // notifyAll on lock makes the loop check the stop flag, the queue and the
                    // transitions again.
                    if (this.currentRequest == null) {
                        changeStateInIdle();

                        Logger.d(logTag, "MediaPlayerStateManager:run wait request");

                        try {
                            lock.wait();

                            Logger.d(logTag, "MediaPlayerStateManager:run wait awaken");
                            continue;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Runs outside lock so callbacks and API calls can take the lock while the player
                // works.
                this.doRequest(this.currentRequest);
            }
            Logger.d(logTag, "MediaPlayerStateManager:run interrpted");
        }
    }
}
