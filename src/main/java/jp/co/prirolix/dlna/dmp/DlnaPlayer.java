package jp.co.prirolix.dlna.dmp;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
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
import jp.co.prirolix.util.AndroidUtil;
import jp.co.prirolix.util.Logger;

/**
 * <p>DLNA 再生プレイヤー。</p>
 *
 */
class DlnaPlayer implements DlnaPlayer2 {
    /** ログ用識別子。 */
    static final String TAG = DlnaPlayer.class.getSimpleName();
    /** 再生オプション。（null 以外） */
    private RequestParams playbackOptions;
    /** 再生コール元のユーザーエージェント。 */
    private String userAgent;
    /** 再生設定。（null 以外） */
    private PlayerConfig playbackSettings;
    /** 通信プロキシ。 */
    private TransferProxy transferProxy;
    /** 時間オフセットと Byte オフセットの相互変換ロジック。 */
    private TimeTable positionConverter;

    private TransferProxyInfo proxyInfo;
    private RmsmConnector rmsmConnector;
    private DeviceMonitor sourceManager;
    private TaskProcessor taskProcessor;
    private PositionUpdater positionUpdater;
    /** コンテキスト。 */
    private Context context;
    private Handler handler;

    /** 再生対象のリソース。 */
    private Res resource;
    /** 再生対象のリソース。（TransferProxy アクセス用） */
    private Uri originalUri;
    /** 再生対象のリソース。（MediaPlayer アクセス用） */
    private Uri contentUri;
    /** ERROR 状態修復のためのリトライ履歴。 */
    private LinkedList<RetryRecord> retryRecords;
    /** ERROR 状態修復を開始する時間。 */
    private int retryTime;
    /** 動画の時間長。 */
    private int durationMsec;
    /** 動画の実バイト長。 */
    private long contentSize;
    /** 起動位置。 */
    private int startTime;
    private long startByte;
    private AudioDualMonoOutput dualMonoOutput;

    /** 一時停止可能状態。 */
    private boolean canPause;
    /** 時間指定シーク可能状態。 */
    private boolean canTimeSeek;
    /** 再生状態。 */
    private PlayerState state;
    /** カレント再生位置。 */
    private int currentPosition;
    /** 動画のストリームフォーマット種別。 */
    private StreamFormat streamFormat;
    /** 再生状態種別。 */
    private PlaybackType playbackType;
    /**  メディアプレイヤー。 */
    private StatefulMediaPlayer playerBackend;
    /** サーフェース。 */
    private SurfaceHolder surfaceHolder;
    /** 再生位置終端到達回数。 */
    private int duplicateCompletionCount;
    /** 前回の再生位置終端到達。 */
    private int lastCompletionPosition;

    /** 状態変化に対する同期ロック。 */
    private Object stateLock;
    /** 再生位置変化に対する同期ロック。 */
    private Object positionLock;
    /** 音声情報に対する同期ロック。 */
    private Object audioListLock;
    /** エラー事に対する同期ロック。 */
    private Object errorLock;

    /** シーク中。 */
    private boolean seeking;
    /** シーク中、onPause受信。 */
    private boolean pauseHeld;
    private boolean errorOccurred;
    /** TransferProxy 終了処理中。 */
    private boolean finishingTransferProxy;

    /** 音声情報（変更前）。 */
    private AudioStreamInfo audioStreamInfo;
    /** 音声情報数（変更前）。 */
    private int audioStreamCount;
    private LinkedList<AudioStreamList> audioStreamEntries;

    private VideoStreamInfo videoStreamInfo;
    /** 状態ステータス存在確認。 */
    private StatusFactory statusFactory;

    private MediaCompletionListener completionListener;
    private MediaErrorListener errorListener;
    private MediaInfoListener infoListener;
    private MediaPreparedListener preparedListener;
    private MediaSeekCompleteListener seekCompleteListener;
    private TransferProxy.EventListener2 proxyListener;

    private PreparedListener preparedCallback;
    private CompletionListener completionCallback;
    private ErrorListener errorCallback;
    private InfoListener infoCallback;
    private RestartListener renderCallback;
    private SeekCompleteListener seekCompleteCallback;
    private VideoSizeChangedListener bufferingCallback;
    private RestartCallback restartCallback;

    private void updateContentSize() {
        long bytes = -1;
        if (resource != null) {
            // The DTCP1HOST parameter marks protected content, whose cleartext size is used
            // instead of the raw resource size. Negative sizes become -1.
            long size =
                    (resource.getProtocolInfo().getThirdField()
                            .getParameter("DTCP1HOST") == null) ?
                            resource.getSize() :
                            resource.getCleartextSize();
            bytes = (size < 0) ? -1 : size;
        } else {
            bytes = -1;
        }
        DlnaPlayer.this.contentSize = bytes;
    }

    /**
     * Content whose format is neither TS nor MP4 is rejected here, before any other setup in
     * prepareItem runs.
     */
    private void applyStreamType() throws UnsupportedMediaFormatException {
        StreamFormat type = resolveStreamFormat(resource);
        if (type == null) {
            throw new UnsupportedMediaFormatException("");
        }
        streamFormat = type;
    }

    private void setupTransferProxy() {
        transferProxy = new TransferProxy();
        transferProxy.setTransferProxyEventListener(proxyListener);
        transferProxy.setAudioDualMonoOutput(dualMonoOutput);
        // Whether the proxy is enabled depends on the backend reporting the content as
        // unsupported. The URI that MediaPlayer opens is the one the proxy returns.
        proxyInfo.setEnabledProxy(playerBackend.isUnsupported());
        contentUri = Uri.parse(transferProxy.initWithContentURL(proxyInfo));
        Logger.debug(TAG, "mContentUri: " + contentUri);
    }

    private void postSeekComplete() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                seekCompleteListener.onSeekComplete(playerBackend);
            }
        });
    }

    private void postPrepared() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                preparedListener.onPrepared(playerBackend);
            }
        });
    }

    private void postRenderStart() {
        handler.post(new Runnable() {
           @Override
            public void run() {
            if (renderCallback != null) {
                renderCallback.onRestartStart();
            }
            }
        });
    }

    private void postRenderStop() {
        handler.post(new Runnable() {
            @Override
            public void run() {
            if (renderCallback != null) {
                renderCallback.onRestartComplete();
            }
            }
        });
    }

    private String resolvePnParam(ProtocolInfo protocolInfo) {
        FourthField fourthField = protocolInfo.getFourthField();
        if (fourthField != null) {
            String name = fourthField.getPnParam();
            if (name != null) {
                return name;
            }

            // When there is no PN parameter, vendor profile names from the settings are tried in
            // order, and the first present value wins.
            for (String p : playbackSettings.getVendorProfileNames()) {
                name = fourthField.getOtherParam(p);
                if (name != null) {
                    return name;
                }
            }
        }
        return null;
    }

    private StreamFormat resolveStreamFormat(Res res) {
        ProtocolInfo protocolInfo = res.getProtocolInfo();
        StreamFormat format = null;
        if (protocolInfo != null) {
            String value = resolvePnParam(protocolInfo);
            if (value != null) {
                // PN profile names containing _TS_ or _MP4_ decide the format first. Only when
                // neither matches is the MIME type or its CONTENTFORMAT parameter checked.
                if (value.contains("_TS_")) {
                    format = StreamFormat.TS;
                } else if (value.contains("_MP4_")) {
                    format = StreamFormat.MP4;
                }

                if (format != null) {
                    /* PN パラメータから抽出された */
                    return format;
                }
            }

            MimeType mimeType = protocolInfo.getThirdField();
            if (mimeType != null) {
                value = mimeType.getParameter("CONTENTFORMAT");
                if (value == null) {
                    value = mimeType.toString();
                }
                if (value.equalsIgnoreCase("video/vnd.dlna.mpeg-tts")) {
                    format = StreamFormat.TS;
                } else if (value.equalsIgnoreCase("video/mp4")) {
                    format = StreamFormat.MP4;
                }
            }
        }
        return format;
    }

    /**
     * States outside STARTED, PAUSED, PREPARED and PREPARING are returned unchanged, so callers
     * can apply the result without checking.
     */
    private PlayerState transitionToRestarting(PlayerState moveFrom) {
        PlayerState moveTo = moveFrom;
        switch (moveFrom) {
        case STARTED:
            moveTo = PlayerState.RESTARTING_ON_STARTED;
            break;
        case PAUSED:
            moveTo = PlayerState.RESTARTING_ON_PAUSED;
            break;
        case PREPARED:
            moveTo = PlayerState.RESTARTING_ON_PREPARED;
            break;
        case PREPARING:
            moveTo = PlayerState.RESTARTING_ON_PREPARING;
            break;
        default:
            break;
        }
        return moveTo;
    }

    private void applyExInfo(ContentItem contentItem) {
        try {
            // The ndlf values are forwarded only for resources with the nasne scheme. nSt6 is
            // forwarded for any resource. Read failures are logged and skipped.
            if (this.resource.getUri() != null && this.resource.getUri().getScheme().equals("nasne")) {
                /** ndlf パラメータ */
                String ndlf = null;

                // The six ndlfParam values are read by index 0–5, and each is stored under its own
                // key only when present.
                ndlf = contentItem.getValue("av:ndlfParam", 0);
                if (ndlf != null) {
                    this.proxyInfo.addExInfo("jp.co.prirolix.s0001.tp.devConf", ndlf);
                }

                ndlf = contentItem.getValue("av:ndlfParam", 1);
                if (ndlf != null) {
                    this.proxyInfo.addExInfo("jp.co.prirolix.s0001.tp.sysConf", ndlf);
                }

                ndlf = contentItem.getValue("av:ndlfParam", 2);
                if (ndlf != null) {
                    this.proxyInfo.addExInfo("jp.co.prirolix.s0001.tp.uid", ndlf);
                }

                ndlf = contentItem.getValue("av:ndlfParam", 3);
                if (ndlf != null) {
                    this.proxyInfo.addExInfo("jp.co.prirolix.s0001.tp.port", ndlf);
                }

                ndlf = contentItem.getValue("av:ndlfParam", 4);
                if (ndlf != null) {
                    this.proxyInfo.addExInfo("jp.co.prirolix.s0001.tp.portCount", ndlf);
                }

                ndlf = contentItem.getValue("av:ndlfParam", 5);
                if (ndlf != null) {
                    this.proxyInfo.addExInfo("jp.co.prirolix.s0001.tp.destDevID", ndlf);
                }
            }
            String nst6 = contentItem.getValue("av:nSt6", 0);
            if (nst6 != null) {
                this.proxyInfo.addExInfo("jp.co.prirolix.s0001.st6", nst6);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void prepareSession(ContentItem contentItem, RequestParams playbackParams) {
        String udn = contentItem.getUdn();

        ResourceUriBuilder builder = new ResourceUriBuilder(resource);
        builder.setNiName(userAgent);
        builder.setConnectTimeout(playbackSettings.getConnectTimeout());
        builder.setStalledTimeout(playbackSettings.getStalledTimeout());
        builder.setUdn(udn);
        if (udn != null) {
            rmsmConnector.applyForwardInfo(udn, builder);
        }
        // EPG is enabled only when pxn:ippltvEnable is exactly "1". A missing or unreadable value
        // leaves it disabled.
        boolean isEnableEPG = false;
        try {
            String ippltv = contentItem.getValue("pxn:ippltvEnable", 0);
            if (ippltv != null) {
                isEnableEPG = ippltv.equals("1");
            }
        } catch (RuntimeException e) {
            /** DO NOTHING */
        }
        builder.setCcmDbPath(AndroidUtil.getDatabaseDir(context));
        // -1 is passed to toUriWithOptions in place of a start offset. The start position reaches
        // the proxy through PositionInfo instead.
        originalUri = builder.toUriWithOptions(-1, isEnableEPG);
        Logger.debug(TAG, "mOriginalUri: " + originalUri);

        proxyInfo = new TransferProxyInfo(originalUri.toString(), resource);

        if (playbackParams.getHeaders() != null) {
            proxyInfo.setHeaders(playbackParams.getHeaders());
        }
        if (playbackParams.getTimeouts() != null) {
            proxyInfo.setTimeout(playbackParams.getTimeouts());
        }

        applyExInfo(contentItem);
    }

    /**
     * The order matters: duration and size must be set before seekability, which reads them. A
     * resource without pause support is forced to Live playback.
     */
    private void prepareItem(ContentVideoItem item) throws UnsupportedMediaFormatException {
        Res res = item.getTargetRes();
        if (res == null) {
            res = item.getRes(0);
        }
        resource = res;
        applyStreamType();
        resolveDuration();
        updateContentSize();
        resolvePlaybackType();
        resolveSeekability();
        // Live playback makes pause() and restart discard buffered data instead of holding it.
        if (!canPause) {
            playbackType = PlaybackType.Live;
        }
        Logger.debug(TAG, "type:" + streamFormat + ", index:" + item.getAllRes().indexOf(resource)
                + ", resource: " + resource.toString()
                + ", mPlaybackType: " + playbackType);
    }

    private void restartPlayer2(RestartInfo info) {
        Logger.debug(TAG, "restartPlayer() start.");
        synchronized (stateLock) {
            // A restart is only allowed from STARTED, PAUSED or PREPARED. Other states throw
            // IllegalStateException.
            if (state == PlayerState.STARTED
                    || state == PlayerState.PAUSED
                    || state == PlayerState.PREPARED) {
                if (state == PlayerState.STARTED) {
                    positionUpdater.stop();
                }
                PlayerState result = transitionToRestarting(state);
                changeState(result);

                // For live content the discard flag is cleared and the position reset to 0, so the
                // restart resumes at the live edge rather than at an old time.
                if (playbackType == PlaybackType.Live) {
                    transferProxy.setDiscard(false);
                    synchronized (positionLock) {
                        Logger.debug(TAG, "reset currentPosition.");
                        currentPosition = 0;
                    }
                }
                // The proxy is released from pause before the restart task re-prepares the
                // backend.
                transferProxy.pauseRelease();

                int restartTime = getCurrentPosition();
                Logger.debug(TAG, "add: AsyncResetTask: " + restartTime);
                RestartTask task = new RestartTask(restartTime, info);
                taskProcessor.addTask(task);

            } else {
                throw new IllegalStateException();
            }
        }

        // postRenderStart runs after stateLock is released.
        postRenderStart();
        Logger.debug(TAG, "restartPlayer() end.");
    }

    /**
     * Retry bookkeeping: only a run of the same (what, extra) pair counts toward the retry limit.
     * A different retriable code clears the history, and a non-retriable code clears it and
     * returns false.
     */
    private boolean shouldRetry(int what, int extra) {
        boolean retry = false;
        if (isRetriableError(what, extra)) {
            RetryRecord record = retryRecords.isEmpty() ? null : retryRecords.getLast();
            PlayerStatus status = null;
            if (record != null) {
                status = record.getStatus();
            }

            int currentTime = getCurrentPosition();
            if (status != null
                    && status.getCategory() == what
                    && status.getDetail() == extra) {
                // When playback has not advanced since the last record, the expiry window is
                // measured from the scheduled retry time rather than the stalled position.
                if (currentTime == record.getPosition()) {
                    currentTime = retryTime;
                }

                // Records older than interval × count milliseconds before now are dropped. For
                // example, at 70000 ms with a 5000 ms interval and 3 retries, the expiry is 55000.
                // It is clamped at 0.
                int expiry =
                    currentTime - playbackSettings.getRetryInterval() * playbackSettings.getRetryCount();
                if (expiry < 0) {
                    expiry = 0;
                }
                Logger.debug(TAG, "expireTime: " + expiry + " [msec]");
                // The scan runs newest first and stops at the first record still inside the
                // window. Older records before that point are kept even if expired.
                ListIterator<RetryRecord> iterator = retryRecords.listIterator(retryRecords.size());
                while (iterator.hasPrevious()) {
                    record = iterator.previous();
                    if (expiry <= record.getTime()) {
                        break;
                    }
                    Logger.debug(TAG, "error (what=" + record.getStatus().getCategory()
                            + ", extra=" + record.getStatus().getDetail()
                            + ", time=" + record.getTime() + ") is expired.");
                    iterator.remove();
                }
            } else {
                retryRecords.clear();
                retryTime = -1;
                Logger.debug(TAG, "error code changed.");
            }

            int startTime = retryTime < 0 ? getCurrentPosition() : retryTime;
            record = new RetryRecord(new PlayerStatus(what, extra), startTime, getCurrentPosition());
            retryRecords.add(record);
            Logger.debug(TAG, "retry: "
                    + retryRecords.size() + "/"
                    + playbackSettings.getRetryCount() + " time(s)");
            // The record added just above counts, so with a retry count of 3 the fourth
            // consecutive failure inside the window is not retried.
            if (playbackSettings.getRetryCount() >= retryRecords.size()) {
                // The restart target is pushed one interval past the current, or adjusted, time.
                retryTime = currentTime + playbackSettings.getRetryInterval();
                Logger.debug(TAG, "mRetryTime: " + retryTime + " [msec]");
                retry = true;
            }
        } else {
            retryRecords.clear();
            retryTime = -1;
        }
        return retry;
    }

    /**
     * When seek and newItem are both false, the running proxy is rewound in place, and it is only
     * rebuilt if the actual resume point drifts. Otherwise the proxy is shut down and started at
     * the byte offset for restartTime.
     */
    private boolean rePrepareAsync(int restartTime, boolean seek, boolean newItem) {
        boolean prepared = false;
        Logger.debug(TAG, "rePrepareAsync restartTime:" + restartTime
                + " state: " + state + ",reset:" + seek + " release:" + newItem);
        // The backend must be reset before it can be given a new data source below.
        playerBackend.reset();
        try {
            if (!seek && !newItem) {
                transferProxy.inactivateProxy();
                transferProxy.activateProxy();
                int actualTime = transferProxy.setRestartTime(restartTime);
                Logger.debug(TAG, "actualTime:" + actualTime + ", restartTime:" + restartTime);

                // 再開位置が 3 秒を超えてずれた場合は位置を指定して TransferProxy を起動し直す
                if ((actualTime > restartTime + 3000 || actualTime < restartTime - 3000) && canTimeSeek) {
                    transferProxy.shutdown();
                    synchronized (audioListLock) {
                        audioStreamEntries.clear();
                    }

                    PositionInfo startPos = null;
                    // The byte position is rounded to a later index entry. A negative result falls
                    // back to a start by time only.
                    if (positionConverter != null) {
                        Logger.debug(TAG, "call getBytePosition(" + restartTime + ")");
                        long bytePos = positionConverter.getBytePosition(restartTime,
                                TimeTable.AdjustMode.ADJUST_LATER);
                        Logger.debug(TAG, "ret: " + bytePos + "[byte]");
                        if (bytePos >= 0) {
                            startPos = new PositionInfo(bytePos, restartTime);
                            Logger.debug(TAG, "restart bytePos: " + bytePos + ", restartTime: " + restartTime);
                        }
                    }
                    if (startPos == null) {
                        startPos = new PositionInfo(restartTime);
                        Logger.debug(TAG, "restart timePos:" + restartTime);
                    }
                    transferProxy.startup(startPos);
                }

            } else {
                transferProxy.inactivateProxy();
                transferProxy.shutdown();
                synchronized (audioListLock) {
                    audioStreamEntries.clear();
                }

                Logger.debug(TAG, "call getBytePosition(" + restartTime + ")");
                // positionConverter is used here without a null check. setDataSource2 always
                // assigns it, so this path is only valid after a data source has been set.
                long bytePos = positionConverter.getBytePosition(restartTime,
                        TimeTable.AdjustMode.ADJUST_CONTAIN);
                Logger.debug(TAG, "ret: " + bytePos + "[byte]");
                PositionInfo startPos = new PositionInfo(bytePos, restartTime);
                Logger.debug(TAG, "PositionInfo: (" + bytePos + "byte, " + restartTime + "msec)");
                transferProxy.startup(startPos);
                transferProxy.activateProxy();
                int actualTime = transferProxy.setRestartTime(restartTime);
                Logger.debug(TAG, "actualTime:" + actualTime + ", restartTime:" + restartTime);

            }

            Map<String, String> headers = transferProxy.getHeaders();
            playerBackend.setDataSource(context, contentUri, headers);
            playerBackend.setDisplay(surfaceHolder);
            playerBackend.prepareAsync();
            prepared = true;
        } catch (IllegalArgumentException e) {
            Logger.debug(TAG, "AsyncResetTask: reset MediaPlayer failed.", e);
            postError(1, 0);
        } catch (SecurityException e) {
            Logger.debug(TAG, "AsyncResetTask: reset MediaPlayer failed.", e);
            postError(1, 0);
        } catch (IllegalStateException e) {
            Logger.debug(TAG, "AsyncResetTask: reset MediaPlayer failed.", e);
            postError(1, 0);
        } catch (IOException e) {
            Logger.debug(TAG, "AsyncResetTask: reset MediaPlayer failed.", e);
            postError(1, 0);
        } catch (Exception e) {
            Logger.debug(TAG, "AsyncResetTask: reset MediaPlayer failed.", e);
            postError(1, 0);
        }
        return  prepared;
    }

    private long clampStartByte(long start) {
        long validStart = start;
        if (start < 0) {
            validStart = 0;
        }
        long size = getContentSize();
        // The byte start is clamped to [0, size], but only when the size is known (positive). With
        // an unknown size, only negatives are corrected.
        if (0 < size && size < validStart) {
            validStart = size;
        }
        Logger.debug(TAG, "startByte: " + start + " >> " + validStart + "[byte]");
        return validStart;
    }

    /**
     * リトライ可能なエラーコードかどうかを判定する。
     */
    private boolean isRetriableError(int what, int extra) {
        boolean retriable = true;
        // Retriable codes are: what=100 with any extra; what=1 with extra -1010, -110 or
        // Integer.MIN_VALUE; and what=6000 with extra 6201. Everything else is final.
        if (what != 100 && (what == 1
                ? extra != -1010 && extra != -110 && extra != Integer.MIN_VALUE
                : what != 6000 || extra != 6201)) {
            Logger.debug(TAG, "what=" + what + ", extra=" + extra + " is not retriable code.");
            retriable = false;
        }
        return retriable;
    }

    /** エラー */
    private void postError(final int what, final int extra) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                errorListener.onError(playerBackend, what, extra);
            }
        });
    }

    private int clampStartTime(int start) {
        int validStart = start;
        if (start < 0) {
            validStart = 0;
        }
        int duration = getDuration();
        // The start time is clamped to [0, getDuration()], and getDuration() is already 5000 ms
        // short. A duration of 0 or less only clamps negatives.
        if (duration > 0 && duration < validStart) {
            validStart = duration;
        }
        Logger.debug(TAG, "startTime: " + start + " >> " + validStart + "[msec]");
        return validStart;
    }

    /** エラー */
    private void postProxyError(final int category, final int detail) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                errorListener.onErrorFromProxy(category, detail);
            }
        });
    }

    final void postDevCheckerError(final int extra) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                errorListener.onErrorFromDevChecker(extra);
            }
        });
    }

    private void postInfo(final int category, final int detail) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                infoListener.onInfoFromProxy(category, detail);
            }
        });
    }

    /**
     * 再生位置に応じた音声リストを取得
     */
    private AudioStreamList currentAudioStreamEntry() {
        Logger.debug(TAG, "getCurrentAudioStreamInfoList() start." + audioStreamEntries);
        synchronized (audioListLock) {
            ListIterator<AudioStreamList> iterator =
                    audioStreamEntries.listIterator(audioStreamEntries.size());
            while (iterator.hasPrevious()) {
                AudioStreamList next = iterator.previous();
                Logger.debug(TAG, "size:" + audioStreamEntries.size() +
                    ", current pos:" + getCurrentPosition() +
                        ", AudioList pos:" + next.getDefaultIndex());
                // With a single entry, that entry always applies. Otherwise the newest entry whose
                // start (getDefaultIndex) is at or before the current position is returned. This
                // can be null when no entry qualifies or the list is empty.
                if (audioStreamEntries.size() == 1 ||
                        next.getDefaultIndex() <= getCurrentPosition()) {
                    Logger.debug(TAG, "AudioList pos:" + next.getDefaultIndex());
                    return next;
                }
            }
            return null;
        }
    }

    private void resolvePlaybackType() {
        playbackType = (resource.getUri() != null) ? PlaybackType.Streaming : PlaybackType.Local;
    }
    private void resolveSeekability() {
        if (playbackType == PlaybackType.Local) {
            // Local files support pause, and they support time seek only when the adjusted
            // duration is positive.
            canTimeSeek = (getDuration() > 0) ? true : false;
            canPause = true;
        } else {
            ProtocolInfo protocolInfo = resource.getProtocolInfo();
            FourthField fourthField = (protocolInfo != null)
                    ? protocolInfo.getFourthField()
                    : null;
            // Without a fourth field, streaming content keeps the previous canTimeSeek and
            // canPause values, which are false on a fresh instance.
            if (fourthField != null) {
                // nasne resources are seekable only when both size and duration are known.
                if (resource.getUri().getScheme().equals("nasne")) {
                    Logger.debug(TAG, "nasne");
                    canTimeSeek =
                        (0 < getContentSize()) && (getDuration() > 0);
                } else {
                    if (streamFormat == StreamFormat.MP4) {
                        Logger.debug(TAG, "dlna mp4");
                        // For MP4, plain content needs the op B flag. DTCP content needs primary
                        // flag 15. Both also need a known duration.
                        canTimeSeek =
                                (resource.getProtocolInfo().getThirdField()
                                        .getParameter("DTCP1HOST") == null) ?
                                        (fourthField.getOpParamBval()
                                                && getDuration() > 0) :
                                        (fourthField.getFlagsPrimaryParam(15)
                                                && getDuration() > 0);
                    } else {
                        Logger.debug(TAG, "dlna ts");
                        canTimeSeek =
                                fourthField.getOpParamAval()
                                        && (getDuration() > 0);
                    }
                }
                // Pausing is possible when any of the range-access flags is present: op A, op B,
                // primary flag 15 or primary flag 21.
                canPause =
                        fourthField.getOpParamAval()
                                || fourthField.getOpParamBval()
                                || fourthField.getFlagsPrimaryParam(15)
                                || fourthField.getFlagsPrimaryParam(21);
            }
            Logger.debug(TAG, "canTimeSeek: " + canTimeSeek
                    + ", canPause: " + canPause);
        }
    }

    private void resolveDuration() {
        int value = -1;
        Duration duration = (resource != null) ? resource.getDuration() : null;
        if (duration != null) {
            value = (int) duration.getTimeMillis();
        }
        durationMsec = value;
    }

    @Override
    public void seekTo(int startPosition) {
        Logger.debug(TAG, "seekTo(" + startPosition + "msec) start.");
        synchronized (stateLock) {
            if (state == PlayerState.STARTED
                    || state == PlayerState.PAUSED) {
                if (state == PlayerState.STARTED) {
                    positionUpdater.stop();
                }

                positionUpdater.clearRestartEntries();
                retryRecords.clear();
                retryTime = -1;

                // Pending posted callbacks are dropped so that a stale completion, error or
                // restart from before the seek is not delivered.
                handler.removeCallbacksAndMessages(null);

                // The audio layout before the seek is saved so SeekTask can report stream-count or
                // channel-layout changes afterwards.
                audioStreamInfo = getCurrentAudioStreamInfo2();
                // currentAudioStreamEntry() may return null when there are no audio entries. In
                // that case the saved count is 0.
                AudioStreamList audioEntry = currentAudioStreamEntry();
                audioStreamCount = (audioEntry != null) ? audioEntry.getStreamCount() : 0;

                int seekTime = clampStartTime(startPosition);
                Logger.debug(TAG, "call getBytePosition(" + seekTime + ")");
                long bytePosition =
                        positionConverter.getBytePosition(seekTime, TimeTable.AdjustMode.ADJUST_CONTAIN);
                Logger.debug(TAG, "ret: " + bytePosition + "[byte]");

                synchronized (positionLock) {
                    // The position is set before the seek finishes so that getCurrentPosition2
                    // already reports the target.
                    currentPosition = seekTime;
                }

                if (state == PlayerState.STARTED) {
                    changeState(PlayerState.SEEKING_ON_STARTED);
                } else if (state == PlayerState.PAUSED) {
                    changeState(PlayerState.SEEKING_ON_PAUSED);
                }
                seeking = true;

                // TS seeks rebuild the proxy from a byte offset on the worker thread. MP4 is
                // sought directly in MediaPlayer.
                if (streamFormat == StreamFormat.TS) {
                    Logger.debug(TAG, "add: AsyncSeekTask: " + bytePosition + "byte, "
                            + seekTime + "msec");
                    SeekTask task = new SeekTask(bytePosition, seekTime);
                    taskProcessor.addTask(task);
                } else {
                    playerBackend.seekTo(seekTime);
                }
            } else {
                throw new IllegalStateException();
            }
        }
        Logger.debug(TAG, "seekTo(" + startPosition + ") end.");
    }

    @Override
    public void seekToByte(long startPosition) {
        Logger.debug(TAG, "seekToByte(" + startPosition + "byte) start.");
        long bytePosition = startPosition;
        synchronized (stateLock) {
            if (state == PlayerState.STARTED
                    || state == PlayerState.PAUSED) {
                if (state == PlayerState.STARTED) {
                    positionUpdater.stop();
                }

                positionUpdater.clearRestartEntries();
                retryRecords.clear();
                retryTime = -1;
                handler.removeCallbacksAndMessages(null);

                bytePosition = clampStartByte(startPosition);
                Logger.debug(TAG, "call getTimePosition(" + bytePosition + ")");
                int timeOffset =
                        positionConverter.getTimePosition(bytePosition);
                Logger.debug(TAG, "ret: " + timeOffset + "[msec]");
                timeOffset = clampStartTime(timeOffset);
                // For TS, startTime is 0 because the restarted proxy stream begins at its own
                // zero. The absolute position is held in currentPosition instead.
                startTime =
                        (streamFormat == StreamFormat.MP4) ?
                                timeOffset : 0;
                Logger.debug(TAG, "mCurrentPosition: " + startTime);

                synchronized (positionLock) {
                    currentPosition = timeOffset;
                }

                if (state == PlayerState.STARTED) {
                    changeState(PlayerState.SEEKING_ON_STARTED);
                } else if (state == PlayerState.PAUSED) {
                    changeState(PlayerState.SEEKING_ON_PAUSED);
                }
                seeking = true;

                Logger.debug(TAG, "add: AsyncByteSeekTask: " + bytePosition
                        + ", time:" + timeOffset);
                ByteSeekTask task = new ByteSeekTask(bytePosition, timeOffset);
                taskProcessor.addTask(task);
            } else {
                throw new IllegalStateException();
            }
        }
        Logger.debug(TAG, "seekToByte(" + bytePosition + "byte) end.");
    }

    @TargetApi(21)
    @Override
    public void setAudioAttributes(AudioAttributes attributes) {
        playerBackend.setAudioAttributes(attributes);
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        Logger.debug(TAG, "setDisplay() start.");
        surfaceHolder = holder;
        playerBackend.setDisplay(holder);
        Logger.debug(TAG, "setDisplay() end.");
    }

    @Override
    public void setDataSource(ContentVideoItem contentItem,
            RequestParams playbackParams,
            TimeTable timeTable)
            throws IOException, UnsupportedMediaFormatException {
        // A null item is rejected before the state check. Any state other than IDLE throws
        // IllegalStateException.
        if (contentItem == null) {
            throw new IllegalArgumentException("item == null");
        }
        synchronized (stateLock) {
            if (state == PlayerState.IDLE) {
                prepareItem(contentItem);
                playbackOptions = (playbackParams != null) ?
                        playbackParams : new RequestParams();
                // Without a supplied table, a linear default is built from the duration and size.
                // This needs both values, so prepareItem must run first.
                positionConverter = (timeTable != null) ?
                        timeTable :
                        new DefaultTimeTable(durationMsec, contentSize);
                // TimeSeek有効の場合,TimeOffsetを設定
                if (canTimeSeek()) {
                    startTime = playbackOptions.getTimeOffset();
                    startTime = clampStartTime(startTime);
                    Logger.debug(TAG, "mCurrentPosition: " + startTime);

                    synchronized (positionLock) {
                        currentPosition = startTime;
                    }

                    Logger.debug(TAG, "call getBytePosition(" + startTime + ")");
                    startByte =
                            positionConverter.getBytePosition(startTime, TimeTable.AdjustMode.ADJUST_CONTAIN);
                    Logger.debug(TAG, "ret: " + startByte + "[byte]");
                }

                // 起動時間が 0 で ByteSeek有効の場合,ByteOffsetを設定
                if ((startTime == 0) && canByteSeek()) {
                    startByte = clampStartByte(playbackOptions.getByteOffset());

                    Logger.debug(TAG, "call getTimePosition(" + startByte + ")");
                    int timeOffset =
                            positionConverter.getTimePosition(startByte);
                    Logger.debug(TAG, "ret: " + timeOffset + "[msec]");
                    timeOffset = clampStartTime(timeOffset);

                    startTime =
                            (streamFormat == StreamFormat.MP4) ?
                                    timeOffset : 0;

                    synchronized (positionLock) {
                        currentPosition = timeOffset;
                        Logger.debug(TAG, "mCurrentPosition: " + currentPosition);
                    }
                }

                Logger.debug(TAG, "startTime:" + startTime
                        + ", startByte:" + startByte
                        + ", mCurrentPosition:" + currentPosition);

                // The session URI and proxy must exist before the backend data source is set,
                // because contentUri comes from setupTransferProxy.
                prepareSession(contentItem, playbackOptions);
                setupTransferProxy();
                Map<String, String> headers =
                        transferProxy.getHeaders();
                playerBackend.setDataSource(context, contentUri, headers);
                sourceManager.start();
                changeState(PlayerState.INITIALIZED);
            } else {
                throw new IllegalStateException();
            }
        }
        Logger.debug(TAG, "setDataSource() end.");
    }

    @Override
    public void setOnPreparedListener(PreparedListener listener) {
        preparedCallback = listener;
    }

    @Override
    public void setOnErrorListener(ErrorListener listener) {
        errorCallback = listener;
    }

    @Override
    public void setOnInfoListener(InfoListener listener) {
        infoCallback = listener;
    }

    @Override
    public void setOnCompletionListener(CompletionListener listener) {
        completionCallback = listener;
    }

    @Override
    public void setOnRestartListener(RestartListener listener) {
        renderCallback = listener;
    }

    @Override
    public void setOnSeekCompleteListener(SeekCompleteListener listener) {
        seekCompleteCallback = listener;
    }

    @Override
    public void setOnVideoSizeChangedListener(VideoSizeChangedListener listener) {
        bufferingCallback = listener;
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        playerBackend.setScreenOnWhilePlaying(screenOn);
    }

    @Override
    public boolean canPause() {
        Logger.debug(TAG, "mCanPause: " + canPause);
        return canPause;
    }
    @Override
    public boolean isRunning() {
        return true;
    }
    @Override
    public void setAudioStreamType(int audioStreamType) {
        playerBackend.setAudioStreamType(audioStreamType);
    }

    @Override
    public boolean canTimeSeek() {
        Logger.debug(TAG, "mCanTimeSeek: " + canTimeSeek);
        return canTimeSeek;
    }

    @Override
    public void setDuration(int durationMsec) {
        if (durationMsec <= 0) {
            throw new IllegalArgumentException();
        }
        if (transferProxy != null) {
            this.durationMsec = durationMsec;
            proxyInfo.setDurationMsec(this.durationMsec);
            contentSize = transferProxy.getSize();
            proxyInfo.setContentSize(contentSize);
            canTimeSeek = 0L < contentSize && getDuration() > 0;
            playbackType = canPause ? PlaybackType.Streaming : PlaybackType.Live;
            transferProxy.setDuration(durationMsec);
        }
    }

    public boolean canByteSeek() {
        Logger.debug(TAG, "mCanByteSeek: " + canTimeSeek);
        return canTimeSeek;
    }

    @Override
    public int getCurrentPosition() {
        synchronized (positionLock) {
            Logger.debug(TAG, "mCurrentPosition: " + currentPosition);
            return currentPosition;
        }
    }

    @Override
    public int getDuration() {
        // The reported duration is 5000 ms shorter than the content. For example, 600000 gives
        // 595000, and anything at or below 5000 ms gives -1. The seek limits and the updater's
        // position filter rely on this margin.
        int value = durationMsec - 5000;
        value = (value < 0) ? -1 : value;
        Logger.debug(TAG, "mDuration: " + durationMsec + "->" + value + " [msec]");
        return value;
    }

    public long getContentSize() {
        long size = contentSize;
        // Any negative size is normalized to -1, so callers can test `0 < size` for a known
        // length.
        size = (size < 0) ? -1 : size;
        Logger.debug(TAG, "mSize: " + contentSize+ "->" + size + " [byte]");
        return size;
    }
    @Override
    public int getVideoWidth() {
        int width = videoStreamInfo.getVideoWidth();
        Logger.debug(TAG, "getVideoWidth(): " + width);
        return width;
    }
    @Override
    public int getVideoHeight() {
        int height = videoStreamInfo.getVideoHeight();
        Logger.debug(TAG, "getVideoHeight(): " + height);
        return height;
    }

    @Override
    public boolean isPlaying() {
        Logger.debug(TAG, "isPlaying: " + state + " mPauseHeld:" + pauseHeld);
        return !pauseHeld &&
                (state == PlayerState.STARTED
                || state == PlayerState.SEEKING_ON_STARTED
                || state == PlayerState.RESTARTING_ON_STARTED);
    }

    @Override
    public void pause() {
        Logger.debug(TAG, "pause() start.");
        if (seeking) {
            Logger.debug(TAG, "seeking...");
            pauseHeld = true;
        } else {
            pauseHeld = false;
            synchronized (stateLock) {
                if (state == PlayerState.PAUSED) {
                    /* DO NOTHING */
                } else if (state == PlayerState.STARTED) {
                    playerBackend.pause();
                    transferProxy.pause();
                    positionUpdater.stop();

                    // Live content discards incoming data while paused, so resuming does not
                    // replay a backlog.
                    if (playbackType == PlaybackType.Live) {
                        transferProxy.setDiscard(true);
                    }
                    changeState(PlayerState.PAUSED);
                } else if (state == PlayerState.SEEKING_ON_STARTED
                        || state == PlayerState.SEEKING_ON_PAUSED) {
                    changeState(PlayerState.SEEKING_ON_PAUSED);
                } else if (state == PlayerState.RESTARTING_ON_STARTED
                        || state == PlayerState.RESTARTING_ON_PAUSED) {
                    changeState(PlayerState.RESTARTING_ON_PAUSED);
                } else if (state == PlayerState.PREPARED) {
                    if (playbackType == PlaybackType.Live) {
                        transferProxy.setDiscard(true);
                    }
                    changeState(PlayerState.PAUSED);

                } else {
                    throw new IllegalStateException("mCurrentState:" + state);
                }
            }
            Logger.debug(TAG, "pause() end.");
        }
    }

    @Override
    public void prepareAsync() {
        Logger.debug(TAG, "prepareAsync() start.");
        synchronized (stateLock) {
            if (state == PlayerState.INITIALIZED) {
                taskProcessor.start6();

                int start =
                        (streamFormat == StreamFormat.TS) ?
                                startTime : 0;
                long startPos =
                        (streamFormat == StreamFormat.TS) ?
                                startByte : 0;

                PositionInfo startPosition =
                        new PositionInfo(startPos, start);
                Logger.debug(TAG, "PositionInfo: (" + startPos + "byte, " + start + "msec)");
                transferProxy.startup(startPosition);
                transferProxy.activateProxy();
                playerBackend.prepareAsync();
                changeState(PlayerState.PREPARING);
            } else {
                throw new IllegalStateException("");
            }
        }
        Logger.debug(TAG, "prepareAsync() end.");
    }

    @Override
    public void release() {
        Logger.debug(TAG, "release() start.");
        synchronized (stateLock) {
            stopLocked();
            resetLocked();
            releaseLocked();
        }
        Logger.debug(TAG, "release() end.");
    }

    @Override
    public void start() {
        Logger.debug(TAG, "start() start. state: " + state);
        pauseHeld = false;
        if (seeking) {
            Logger.debug(TAG, "seeking...");
        } else {
            synchronized (stateLock) {
                if (state == PlayerState.STARTED) {
                    /* DO NOTHING */
                } else if (state == PlayerState.PREPARED
                        || state == PlayerState.PAUSED) {
                    transferProxy.pauseRelease();
                    playerBackend.start();
                    positionUpdater.start7();

                    if (playbackType == PlaybackType.Live) {
                        transferProxy.setDiscard(false);
                    }
                    changeState(PlayerState.STARTED);
                } else if (state == PlayerState.SEEKING_ON_STARTED
                        || state == PlayerState.SEEKING_ON_PAUSED) {
                    changeState(PlayerState.SEEKING_ON_STARTED);
                } else if (state == PlayerState.RESTARTING_ON_STARTED
                        || state == PlayerState.RESTARTING_ON_PAUSED
                        || state == PlayerState.RESTARTING_ON_PREPARED) {
                    changeState(PlayerState.RESTARTING_ON_STARTED);
                } else {
                    Logger.debug(TAG, "mCurrentState:" + state);
                    throw new IllegalStateException();
                }
            }
            Logger.debug(TAG, "start() end.");
        }
    }

    /**
     * 再生位置に応じた音声情報を取得
     */
    public AudioStreamInfo getCurrentAudioStreamInfo2() {
        Logger.debug(TAG, "getCurrentAudioStreamInfo() start." + audioStreamEntries);
        AudioStreamInfo audioStreamInfo = null;
        synchronized (audioListLock) {
            ListIterator<AudioStreamList> iterator =
                    audioStreamEntries.listIterator(audioStreamEntries.size());
            AudioStreamList next = null;
            while (iterator.hasPrevious()) {
                next = iterator.previous();
                Logger.debug(TAG, "size:" + audioStreamEntries.size() +
                    ", current pos:" + getCurrentPosition() +
                        ", AudioList pos:" + next.getDefaultIndex());
                if (audioStreamEntries.size() == 1 ||
                        next.getDefaultIndex() <= getCurrentPosition()) {
                    Logger.debug(TAG, "AudioList pos:" + next.getDefaultIndex());
                    audioStreamInfo = next.getStream(next.getFlags());
                    break;
                }
            }
        }
        return audioStreamInfo;
    }

    @Override
    public PlayerStatus getPlayerStatus() {
        // A status with category 0 means no error and is reported as null.
        PlayerStatus status = transferProxy.getLastStatus();
        return (status != null && status.getCategory() != 0) ?
                status : null;
    }

    @Override
    public boolean isReleasing() {
        Logger.debug(TAG, "isFinishingTransferProxy(): " + finishingTransferProxy);
        return finishingTransferProxy;
    }

    @Override
    public void restartPlayer() {
        restartPlayer2(null);
    }

    private void stopLocked() {
        Logger.debug(TAG, "stop_l() is called. state:" + state);
        // Preparing and seeking states have no playing backend to stop, so only the worker and the
        // proxy are shut down. The state becomes STOPPED only from these listed states.
        if (state == PlayerState.PREPARING
                || state == PlayerState.SEEKING_ON_STARTED
                || state == PlayerState.SEEKING_ON_PAUSED) {
            taskProcessor.stop();
            transferProxy.inactivateProxy();
            transferProxy.shutdown();
            changeState(PlayerState.STOPPED);
        } else if (state == PlayerState.PREPARED
                || state == PlayerState.STARTED
                || state == PlayerState.PAUSED) {
            taskProcessor.stop();
            if (state == PlayerState.STARTED) {
                positionUpdater.stop();
            }
            playerBackend.stop();
            transferProxy.inactivateProxy();
            transferProxy.shutdown();
            changeState(PlayerState.STOPPED);
        }
        Logger.debug(TAG, "stop_l() end.");
    }

    private void resetLocked() {
        if (state != PlayerState.IDLE
                && state != PlayerState.END) {
            playerBackend.reset();
            transferProxy.finalizeProxy();
            transferProxy.release();
            sourceManager.stop();
            changeState(PlayerState.IDLE);
        }
    }

    private void releaseLocked() {
        if (state != PlayerState.END) {
            // Helpers are set to null here, and the other paths detect a released player by the
            // null playerBackend.
            playerBackend.release();
            playerBackend = null;
            sourceManager.release();
            sourceManager = null;
            rmsmConnector.unbindService();
            rmsmConnector = null;
            taskProcessor.reset();
            taskProcessor = null;
            positionUpdater = null;
            changeState(PlayerState.END);
        }
    }

    private class MediaPreparedListener implements
        MediaPlayer.OnPreparedListener {
        DlnaPlayer player;
        private DlnaPlayer playerRef;

        @Override
        public void onPrepared(MediaPlayer mp) {
            boolean prepared = false;
            Logger.debug(TAG, "mPreparedListener.onPrepared() is called.");
            Logger.debug(TAG, "mCurrentState: " + player.state);
            synchronized (player.stateLock) {
                final int startPos = player.startTime;
                // Prepare callbacks arriving after an error, reset, completion or release are
                // dropped.
                if (player.state == PlayerState.IDLE
                        || player.state == PlayerState.PLAYBACK_COMPLETE
                        || player.state == PlayerState.END || player.state == PlayerState.ERROR) {
                    Logger.debug(TAG, "state: " + player.state + ", ignore onPrepared.");
                    return;
                }

                player.transferProxy.setPrepared();
                VideoStreamInfo videoStream = player.transferProxy.getVideoStreamInfo();
                if (videoStream != null) {
                    player.videoStreamInfo = videoStream;
                }

                if (player.streamFormat == StreamFormat.MP4) {
                    synchronized (player.audioListLock) {
                        AudioStreamList list =
                            new AudioStreamList(player.transferProxy.getAudioStreamInfoList(), 0);
                        player.audioStreamEntries.add(list);
                    }
                }

                // The proxy reports the real start time of the stream, which replaces the
                // requested value and offsets later positions.
                player.startTime = player.transferProxy.getStartTime();
                Logger.debug(TAG, "mStartTime: " + player.startTime + " [msec]");

                // While a seek or restart task is waiting, the prepare event is handed to that
                // task instead of reaching the client.
                if (player.state == PlayerState.SEEKING_ON_STARTED
                    || player.state == PlayerState.SEEKING_ON_PAUSED
                    || player.state == PlayerState.RESTARTING_ON_STARTED
                    || player.state == PlayerState.RESTARTING_ON_PAUSED
                    || player.state == PlayerState.RESTARTING_ON_PREPARED
                        || player.state == PlayerState.RESTARTING_ON_PREPARING) {
                    player.taskProcessor.notifyPrepared();
                } else if (player.streamFormat == StreamFormat.MP4
                        && startPos != 0) {
                    player.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            player.playerBackend.seekTo(startPos);
                        }
                    });
                } else if (player.state == PlayerState.PREPARING) {
                    prepared = true;
                    player.changeState(PlayerState.PREPARED);
                }
            }

            // The client callback runs outside stateLock.
            if (prepared && player.preparedCallback != null) {
                player.preparedCallback.onPrepared(playerRef);
            }
        }
    }

    private class MediaSeekCompleteListener implements
        MediaPlayer.OnSeekCompleteListener {
        DlnaPlayer player;
        private DlnaPlayer playerRef;

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            Logger.debug(TAG, "mSeekCompleteListener.onSeekComplete() start.");
            boolean seekComplete = false;
            boolean scheduled = false;
            synchronized (player.stateLock) {
                Logger.debug(TAG, "mCurrentState: " + player.state);
                if (player.state == PlayerState.SEEKING_ON_STARTED) {
                    seekComplete = true;
                    // A pause() that arrived while seeking only set pauseHeld, so here the seek
                    // resolves to PAUSED instead of STARTED. The position updater is started only
                    // on the STARTED path.
                    if (player.pauseHeld) {
                        player.playerBackend.pause();
                        player.transferProxy.pause();
                        if (player.playbackType == PlaybackType.Live) {
                            player.transferProxy.setDiscard(true);
                        }
                        player.changeState(PlayerState.PAUSED);
                    } else {
                        player.positionUpdater.start7();
                        player.changeState(PlayerState.STARTED);
                    }
                } else if (player.state == PlayerState.SEEKING_ON_PAUSED) {
                    seekComplete = true;
                    player.changeState(PlayerState.PAUSED);
                } else if (player.state == PlayerState.PREPARING) {
                    scheduled = true;
                    player.changeState(PlayerState.PREPARED);
                } else if (player.state == PlayerState.RESTARTING_ON_STARTED
                        || player.state == PlayerState.RESTARTING_ON_PAUSED
                        || player.state == PlayerState.RESTARTING_ON_PREPARED) {
                    player.taskProcessor.notifySeekComplete();
                    // During a restart the completion is reported upward only when a user seek was
                    // in flight. Otherwise the internal seek made by RestartTask stays silent.
                    seekComplete = player.seeking ? true : false;
                }
            }

            Logger.debug(TAG, "onPrepared:" + scheduled + " onSeekComplete:" + seekComplete);
            player.seeking = false;
            // Both flags are cleared outside stateLock after every seek-complete callback,
            // including the PREPARING and restart branches, so a pause held during a seek is
            // dropped once this callback has run.
            player.pauseHeld = false;
            if (scheduled && player.preparedCallback != null) {
                player.preparedCallback.onPrepared(playerRef);
            } else if (seekComplete && player.seekCompleteCallback != null) {
                player.seekCompleteCallback.onSeekComplete(playerRef);
            }
            Logger.debug(TAG, "mSeekCompleteListener.onSeekComplete() end.");
        }
    }

    private class MediaInfoListener implements
        MediaPlayer.OnInfoListener {
        DlnaPlayer player;
        private DlnaPlayer playerRef;

        public boolean onInfoFromProxy(final int category, final int detail){
            Logger.debug(TAG, "mInfoListener.onInfoFromProxy() is called."
                    + " category=" + category
                    + ", detail=" + detail);
            return (player.infoCallback != null)
                    ? player.infoCallback.onInfo(playerRef, category, detail)
                    : false;
        }

        @Override
        public boolean onInfo(MediaPlayer mp,
                final int what, final int extra) {
            Logger.debug(TAG, "mInfoListener.onInfo() is called."
                    + " what=" + what
                    + ", extra=" + extra);
            return (player.infoCallback != null)
                    ? player.infoCallback.onInfo(playerRef, what, extra)
                    : false;
        }
    }

    private class MediaErrorListener implements
        MediaPlayer.OnErrorListener {
        DlnaPlayer player;
        private DlnaPlayer playerRef;

        public boolean onErrorFromDevChecker(final int extra) {

            Logger.debug(TAG, "mErrorListener.onErrorFromDevChecker() is called."
                    + " security_extra=" + extra);
            ContextHolder.getInstance().getLogger()
                    .error("Player", "proxy error occurred : extra=" + extra);

            boolean result = false;
            synchronized (player.stateLock) {
                if (player.state == PlayerState.PLAYBACK_COMPLETE
                        || player.state == PlayerState.ERROR
                        || player.state == PlayerState.END) {
                    Logger.debug(TAG, "state: + " + player.state + ", ignore multiple error.");
                    return true;
                }

                // A device-checker error is final: it gets no retry and is reported as category
                // 4000 with the given detail.
                player.stopLocked();
                player.playerBackend.release();
                player.changeState(PlayerState.ERROR);
            }

            if (player.errorCallback != null) {
                PlayerStatus status =
                    new PlayerStatus(4000, extra);
                result = player.errorCallback
                        .onError(playerRef, status.getCategory(), status.getDetail());
            }
            return result;
        }

        public boolean onErrorFromProxy(final int category, final int detail) {

            Logger.debug(TAG, "mErrorListener.onErrorFromProxy() is called."
                    + " category=" + category
                    + ", detail=" + detail);
            ContextHolder.getInstance().getLogger()
            .error("Player", "proxy error occurred : what=" + category + ", extra=" + detail);
            // Proxy errors are handled on an AsyncTask so the stop-and-release work does not run
            // on the posting thread.
            player.new ErrorFromProxyTask(category, detail, playerRef).execute();
            return false;
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Logger.debug(TAG, "mErrorListener.onError() is called."
                    + " what=" + what
                    + ", extra=" + extra);
            ContextHolder.getInstance().getLogger()
            .error("Player", "media player error occurred : what=" + what + ", extra=" + extra);
            // This flag suppresses completions that MediaPlayer may send right after an error
            // until the ErrorTask finishes.
            player.errorOccurred = true;
            player.new ErrorTask(what, extra, playerRef).execute();
            return false;
        }
    }

    private class MediaCompletionListener implements MediaPlayer.OnCompletionListener {
        DlnaPlayer player;
        private DlnaPlayer playerRef;

        @Override
        public void onCompletion(MediaPlayer mp) {
            Logger.debug(TAG, "mCompletionListener.onCompletion() is called.");
            // While an ErrorTask is pending, completions are ignored. errorOccurred is cleared in
            // ErrorTask.onPostExecute.
            if (player.errorOccurred) {
                Logger.debug(TAG, "mCompletionListener.onCompletion() return");
                return;
            }
            int errorCategory = -1;
            int errorDetail = -1;
            synchronized (player.stateLock) {
                if (player.state == PlayerState.PLAYBACK_COMPLETE
                        || player.state == PlayerState.END
                        || player.state == PlayerState.ERROR) {
                    Logger.debug(TAG, "state: " + player.state + ", ignore multiple completion.");
                    return;
                }

                // A completion is treated as unexpected, and the player reconnects, when the
                // duration is unknown or the position has not yet reached the end window (duration
                // minus 5000 ms).
                if (player.renderCallback != null
                        && (player.durationMsec < 0 || !player.positionUpdater.isCurrentPastEnd())) {
                    int currentPos = -1;
                    synchronized (player.positionLock) {
                        currentPos = player.lastCompletionPosition;
                        player.lastCompletionPosition = player.currentPosition;
                        // The same completion position seen repeatedly counts as a stall. For
                        // example, three completions at 60000 ms in a row push
                        // duplicateCompletionCount to 3 and stop further reconnects.
                        if (player.lastCompletionPosition == currentPos) {
                            player.duplicateCompletionCount++;
                            Logger.debug(TAG, player.duplicateCompletionCount
                                    + " time(s), duplicate onCompletion position:"
                                    + player.lastCompletionPosition);
                        } else {
                            player.duplicateCompletionCount = 0;
                        }
                    }

                    // Below three duplicates the player restarts instead of finishing. Once the
                    // count reaches 3, control falls through to the stop-and-report path below.
                    if (player.duplicateCompletionCount < 3) {
                        /* 予期しない onCompletion であれば再接続 */
                        player.renderCallback.onRestartStart();

                        if (player.state == PlayerState.STARTED) {
                            player.positionUpdater.stop();
                        }
                        player.changeState(PlayerState.RESTARTING_ON_STARTED);

                        PositionUpdater.RestartEntry entry =
                                player.positionUpdater.findRestartEntry(player.lastCompletionPosition);
                        RestartInfo info = null;
                        // A recorded restart entry near the stalled position takes priority. Its
                        // time is already shifted 1000 ms past the entry, and it is flagged as a
                        // stream change.
                        int restartTime =
                                (entry != null) ? entry.getRestartTime() : player.lastCompletionPosition;
                        if (entry != null) {
                            info = player.new RestartInfo(true, 1, 0);
                        }
                        Logger.debug(TAG, "add: AsyncResetTask: " + restartTime);
                        RestartTask task = player.new RestartTask(restartTime, info);
                        player.taskProcessor.addTask(task);
                        return;
                    }
                }

                // Ending playback stops the proxy and releases the backend while stateLock is
                // held. The last proxy status then decides between ERROR and PLAYBACK_COMPLETE.
                player.stopLocked();
                player.playerBackend.release();
                PlayerStatus status = player.transferProxy.getLastStatus();
                if (status != null) {
                    errorCategory = status.getCategory();
                    errorDetail = status.getDetail();
                    Logger.debug(TAG, "mTransferProxy.getLastStatus(): "
                            + "category=" + errorCategory
                            + ", detail=" + errorDetail);
                } else {
                    // With no proxy status at all, the end is reported as error category 1, detail
                    // 0, not as a normal completion.
                    errorCategory = 1;
                    errorDetail = 0;
                }
                PlayerState result = (errorCategory != 0)
                        ? PlayerState.ERROR : PlayerState.PLAYBACK_COMPLETE;
                player.changeState(result);
            }

            // A category of 0 with a zero fallback yields a null status, and only that case
            // reaches the completion callback. Any non-zero category goes to the error callback.
            PlayerStatus status =
                player.statusFactory
                    .createStatusWithFallback(errorCategory, errorDetail, 0, 0);
            if (status != null) {
                if (player.errorCallback != null) {
                    player.errorCallback.onError(playerRef, status.getCategory(), status.getDetail());
                }
            } else {
                if (player.completionCallback != null) {
                    player.completionCallback.onCompletion(playerRef);
                }
            }
        }
    }

    /**
     * 状態変化を行う。
     */
    private void changeState(PlayerState next) {
        Logger.debug(TAG, "STATE CHANGE: " + state + " >> " + next);
        state = next;
    }

    private enum PlaybackType {
        Streaming,
        Local,
        Live
    }

    private enum StreamFormat {
        TS,
        MP4
    }

    private interface RestartCallback {
        void onRestart(int what, int extra, int time);
    }

    private enum PlayerState {
        ERROR,
        IDLE,
        INITIALIZED,
        PREPARING,
        PREPARED,
        STARTED,
        PAUSED,
        STOPPED,
        PLAYBACK_COMPLETE,
        SEEKING_ON_STARTED,
        SEEKING_ON_PAUSED,
        RESTARTING_ON_STARTED,
        RESTARTING_ON_PAUSED,
        RESTARTING_ON_PREPARED,
        RESTARTING_ON_PREPARING,
        END
    }

    private class RestartTask extends PlayerTask {

        private int startTime = 0;
        private boolean stopRequested = false;
        private boolean prepared = false;
        private boolean seekCompleted = false;
        private RestartInfo restartInfo = new RestartInfo(false, 1, 0);
        private Object lock = new Object();

        RestartTask(int startTime, RestartInfo info) {
            this.startTime = startTime;
            this.restartInfo = (info != null) ? info : this.restartInfo;
        }

        @Override
        void onPrepared2() {
            synchronized (lock) {
                prepared = true;
                lock.notifyAll();
            }
        }

        @Override
        void onSeekComplete3() {
            synchronized (lock) {
                seekCompleted = true;
                lock.notifyAll();
            }
        }

        @Override
        void onError3() {
            synchronized(lock) {
                stopRequested = true;
                lock.notifyAll();
            }
        }

        @Override
        public void run() {
            boolean schedule = false;
            boolean action = false;
            PlayerState nextState = PlayerState.IDLE;
            ContextHolder.getInstance().getLogger()
                .info("Player", "restart begin. time = "
                        + startTime + " [msec], stream changed = " + restartInfo.isStreamChanged());
            Logger.debug(TAG, "AsyncResetTask: restart begin. time = "
                    + startTime + " [msec], stream changed = " + restartInfo.isStreamChanged()
                    + " what=" + restartInfo.getWhat()
                    + " extra=" + restartInfo.getExtra()
                    + " currentState: " + state);

            synchronized(stateLock) {
                if (state == PlayerState.PLAYBACK_COMPLETE
                        || state == PlayerState.ERROR
                        ||state == PlayerState.END) {
                    Logger.debug(TAG, "state error: " + "currentState: " + state);
                    ContextHolder.getInstance().getLogger().info("Player", "restart end.");
                    return;
                }
                boolean reset = false;
                Logger.debug(TAG, "extra:" + restartInfo.getExtra());
                // Extra 2005 forces a full proxy rebuild from a byte position instead of rewinding
                // in place.
                reset = (restartInfo.getExtra() == 2005);
                /** エラー */
                if (!rePrepareAsync(startTime, reset, false)) {
                    return;
                }
            }

            restartLoop:
            while (true) {
                synchronized(lock) {
                    if (stopRequested) {
                       break;
                    }
                    if (!prepared) {
                        try {
                            Logger.debug(TAG, "AsyncResetTask: preparing...");
                            // A spurious wakeup or interrupt only loops back, so the task waits
                            // until either prepared or stopRequested is set.
                            lock.wait();
                            Logger.debug(TAG, "AsyncResetTask: awaken.");
                        }
                        catch (InterruptedException e) {}
                        continue;
                    } else {
                        Logger.debug(TAG, "AsyncResetTask: prepared.");
                    }
                }
                /** MP4再生の場合セットアップ時にシークする可能性がある。
                 * 従って、保持したアクションのシークが完了するまで待つ。
                 */
                if (streamFormat == StreamFormat.MP4) {
                    synchronized (stateLock) {
                        // MP4 cannot start the proxy at an offset, so the backend is sought after
                        // prepare and the task waits for that seek.
                        playerBackend.seekTo(startTime);
                    }
                    while (true) {
                        synchronized(lock) {
                            if (stopRequested) {
                                break restartLoop;
                            }
                            if (!seekCompleted) {
                                try {
                                    Logger.debug(TAG, "AsyncResetTask: mp4 seeking...");
                                    lock.wait();
                                    Logger.debug(TAG, "AsyncResetTask: awaken.");
                                }
                                catch (InterruptedException ee) {}
                                continue;
                            }
                            else {
                                Logger.debug(TAG, "AsyncResetTask: seekComplete.");
                                break;
                            }
                        }
                    }
                }
                Logger.debug(TAG, "AsyncResetTask: state:" + state);

                synchronized (stateLock) {
                    nextState = state;
                    switch (state) {
                    case RESTARTING_ON_STARTED:
                        nextState = PlayerState.STARTED;
                        playerBackend.start();
                        positionUpdater.start7();
                        break;
                    case RESTARTING_ON_PAUSED:
                        nextState = PlayerState.PAUSED;
                        break;
                    case RESTARTING_ON_PREPARED:
                        nextState = PlayerState.PREPARED;
                        break;
                    case RESTARTING_ON_PREPARING:
                        nextState = PlayerState.PREPARING;
                        schedule = true;
                        break;
                    // A user seek that arrived during the restart is completed here. Its callback
                    // is posted, and the state stays as it is.
                    case SEEKING_ON_STARTED:
                        playerBackend.start();
                        action = true;
                        break;
                    case SEEKING_ON_PAUSED:
                        action = true;
                        break;
                    default:
                        break;
                    }
                    changeState(nextState);
                }

                // The render-stop signal is posted once the restart ends, matching the start
                // signal posted when it began.
                postRenderStop();
                if (restartInfo.isStreamChanged()) {
                    postInfo(restartInfo.getWhat(), restartInfo.getExtra());
                }
                if (action) {
                    postSeekComplete();
                }
                if (schedule) {
                    postPrepared();
                }
                ContextHolder.getInstance().getLogger().info("Player", "restart end.");
                break;
            }
        }

    }

    private class ByteSeekTask extends PlayerTask {

        private long startByte = 0;
        private int startTime = -1;
        private boolean ended = false;
        private boolean prepared = false;
        private Object lock = new Object();

        ByteSeekTask(long startByte, int startTime) {
            this.startByte = startByte;
            this.startTime = startTime;
        }

        @Override
        void onPrepared2() {
            synchronized (lock) {
                prepared = true;
                lock.notifyAll();
            }
        }

        @Override
        void onSeekComplete3() {
        }

        @Override
        void onError3() {
            synchronized (lock) {
                ended = true;
                lock.notifyAll();
            }
        }

        @Override
        public void run() {
            synchronized (stateLock) {
                if (state == PlayerState.PLAYBACK_COMPLETE
                        || state == PlayerState.ERROR
                        ||state == PlayerState.END) {
                    return;
                }

                // The backend must be stopped and reset, and the proxy shut down, before the proxy
                // is restarted at the new byte offset.
                playerBackend.stop();
                try {
                    transferProxy.inactivateProxy();
                    transferProxy.shutdown();
                    playerBackend.reset();

                    Logger.debug(TAG, "mStartByte: " + startByte);
                    PositionInfo startPos = new PositionInfo(startByte, startTime);
                    Logger.debug(TAG, "PositionInfo: (" + startByte + "byte, " + startTime + "msec)");
                    long pos = startPos.getBytePos();
                    Logger.debug(TAG, "startPos.getBytePos: " + pos);
                    transferProxy.startup(startPos);
                    transferProxy.activateProxy();
                } catch (Exception e) {
                    Logger.debug(TAG, "AsynByteSeekProcessor: reset TransferProxy failed.", e);
                    PlayerStatus pStatus = transferProxy.getLastStatus();
                    int category = (pStatus != null) ? pStatus.getCategory() : 1;
                    int detail = (pStatus != null) ? pStatus.getDetail() : 0;

                    Logger.debug(TAG, "mTransferProxy.getLastStatus(): " + "category=" + category
                            + ", detail=" + detail);
                    postProxyError(category, detail);
                    return;
                }

                try {
                    Map<String, String> headers = transferProxy.getHeaders();
                    playerBackend.setDataSource(context, contentUri, headers, null);
                    playerBackend.setDisplay(surfaceHolder);
                    playerBackend.prepareAsync();
                } catch (IllegalArgumentException e) {
                    Logger.debug(TAG, "AsynSeekProcessor: reset MediaPlayer failed.", e);
                    postError(1, 0);
                    return;
                } catch (SecurityException e) {
                    Logger.debug(TAG, "AsynSeekProcessor: reset MediaPlayer failed.", e);
                    postError(1, 0);
                    return;
                } catch (IllegalStateException e) {
                    Logger.debug(TAG, "AsynSeekProcessor: reset MediaPlayer failed.", e);
                    postError(1, 0);
                    return;
                } catch (IOException e) {
                    Logger.debug(TAG, "AsynSeekProcessor: reset MediaPlayer failed.", e);
                    postError(1, 0);
                    return;
                } catch (Exception e) {
                    Logger.debug(TAG, "AsynSeekProcessor: reset MediaPlayer failed.", e);
                    postError(1, 0);
                    return;
                }
            }

            while (true) {
                synchronized(lock) {
                   if (ended) {
                       break;
                   }
                   if (!prepared) {
                       try {
                           Logger.debug(TAG, "AsyncTaskProcessor: preparing...");
                           lock.wait();
                           Logger.debug(TAG, "AsyncTaskProcessor: awaken.");
                       }
                       catch (InterruptedException e) {}
                       continue;
                   } else {
                       Logger.debug(TAG, "AsyncTaskProcessor: prepared.");
                   }
                }

                synchronized (stateLock) {
                    Logger.debug(TAG, "ByteSeek complete: " + state + " mPauseHeld:" + pauseHeld);
                    // Playback resumes only when the seek started from STARTED and no pause
                    // arrived meanwhile.
                    if (state == PlayerState.SEEKING_ON_STARTED && !pauseHeld) {
                        playerBackend.start();
                    }
                }
                postSeekComplete();
                break;
            }
        }
    }

    private class SeekTask extends PlayerTask {

        private int startTime = 0;
        private long startByte = -1;
        private boolean ended = false;
        private boolean prepared = false;
        private Object lock = new Object();

        SeekTask(long startByte, int startTime) {
            this.startByte = startByte;
            this.startTime = startTime;
        }

        @Override
        void onPrepared2() {
            synchronized (lock) {
                prepared = true;
                lock.notifyAll();
            }
        }

        @Override
        void onSeekComplete3() {
        }

        @Override
        void onError3() {
            synchronized (lock) {
                ended = true;
                lock.notifyAll();
            }
        }

        @Override
        public void run() {
            synchronized (stateLock) {
                if (state == PlayerState.PLAYBACK_COMPLETE
                        || state == PlayerState.ERROR
                        ||state == PlayerState.END) {
                    return;
                }

                playerBackend.stop();
                try {
                    transferProxy.inactivateProxy();
                    transferProxy.shutdown();
                    playerBackend.reset();

                    PositionInfo startPos = new PositionInfo(startByte, startTime);
                    Logger.debug(TAG, "PositionInfo: (" + startByte + "byte, " + startTime + "msec)");
                    synchronized (audioListLock) {
                        audioStreamEntries.clear();
                    }
                    transferProxy.startup(startPos);
                    transferProxy.activateProxy();
                } catch (Exception e) {
                    Logger.debug(TAG, "AsynSeekProcessor: reset TransferProxy failed.", e);
                    PlayerStatus pStatus = transferProxy.getLastStatus();
                    int category = (pStatus != null) ? pStatus.getCategory() : 1;
                    int detail = (pStatus != null) ? pStatus.getDetail() : 0;

                    Logger.debug(TAG, "mTransferProxy.getLastStatus(): " + "category=" + category
                            + ", detail=" + detail);
                    postProxyError(category, detail);
                    return;
                }

                try {
                    playerBackend.setDataSource(context, contentUri, transferProxy.getHeaders(), null);
                    playerBackend.setDisplay(surfaceHolder);
                    playerBackend.prepareAsync();
                } catch (IllegalArgumentException e) {
                    Logger.debug(TAG, "AsynSeekProcessor: reset MediaPlayer failed.", e);
                    postError(1, 0);
                    return;
                } catch (SecurityException e) {
                    Logger.debug(TAG, "AsynSeekProcessor: reset MediaPlayer failed.", e);
                    postError(1, 0);
                    return;
                } catch (IllegalStateException e) {
                    Logger.debug(TAG, "AsynSeekProcessor: reset MediaPlayer failed.", e);
                    postError(1, 0);
                    return;
                } catch (IOException e) {
                    Logger.debug(TAG, "AsynSeekProcessor: reset MediaPlayer failed.", e);
                    postError(1, 0);
                    return;
                } catch (Exception e) {
                    Logger.debug(TAG, "AsynSeekProcessor: reset MediaPlayer failed.", e);
                    postError(1, 0);
                    return;
                }
            }

            while (true) {
                synchronized(lock) {
                    if (ended) {
                        break;
                    }
                    if (!prepared) {
                        try {
                            Logger.debug(TAG, "AsyncTaskProcessor: preparing...");
                            lock.wait();
                            Logger.debug(TAG, "AsyncTaskProcessor: awaken.");
                        }
                        catch (InterruptedException e) {}
                        continue;
                    } else {
                        Logger.debug(TAG, "AsyncTaskProcessor: prepared.");
                    }
                }

                synchronized (stateLock) {

                    Logger.debug(TAG, "Seek complete: " + state + " mPauseHeld:" + pauseHeld);
                    if (state == PlayerState.SEEKING_ON_STARTED && !pauseHeld) {
                        playerBackend.start();
                    }
                }

                try {
                    AudioStreamInfo info = getCurrentAudioStreamInfo2();
                    AudioStreamList audioEntry = currentAudioStreamEntry();
                    int count = (audioEntry != null) ? audioEntry.getStreamCount() : 0;
                    Logger.debug(TAG, "audio stream cnt:" + audioStreamCount + " to " + count);
                    // A changed number of audio streams is reported as info (2000, 2000). With the
                    // same count, a changed channel layout is reported as (2000, 2002).
                    if (count != audioStreamCount) {
                        postInfo(2000, 2000);
                    } else if ((info != null) && (audioStreamInfo != null)) {
                        AudioChannelLayout layout = info.getChannelLayout();
                        AudioChannelLayout base = audioStreamInfo.getChannelLayout();
                        if (layout != base) {
                            postInfo(2000, 2002);
                        }
                    }
                } catch (Exception e) {
                    Logger.debug(TAG, "mTransferProxy.getLastStatus(): category=1, detail=0");
                    postProxyError(1, 0);
                    break;
                }
                postSeekComplete();
                break;
            }
        }
    }

    private abstract class PlayerTask implements Runnable {

        abstract void onPrepared2();
        abstract void onSeekComplete3();
        abstract void onError3();
    }

    private class RestartInfo {
        private boolean streamChanged;
        private int what;
        private int extra;

        private RestartInfo(boolean streamChanged, int what, int extra) {
            this.streamChanged = streamChanged;
            this.what = what;
            this.extra = extra;
        }

        private boolean isStreamChanged() {
            return streamChanged;
        }

        private int getWhat() {
            return what;
        }

        private int getExtra() {
            return extra;
        }
    }

    /**
     * TaskProcessor: a single worker thread runs queued tasks one at a time in FIFO order.
     * Prepare, seek and error events are delivered to the running task.
     */
    private class TaskProcessor implements Runnable {

        private LinkedList<PlayerTask> taskQueue;
        private PlayerTask currentTask;
        private volatile boolean stopped;
        private Thread thread;
        private Object lock;

        /**
         * After reset, addTask and notify* would fail on the null lock. This is called only from
         * releaseLocked.
         */
        void reset() {
            taskQueue = null;
            currentTask = null;
            thread = null;
            lock = null;
        }

        void addTask(PlayerTask task) {
            Logger.debug(TAG, "START AsyncTaskProcessor addTask.");
            synchronized(lock) {
                taskQueue.offer(task);
                lock.notifyAll();
            }
            Logger.debug(TAG, "END AsyncTaskProcessor addTask.");
        }

        void notifyPrepared() {
            Logger.debug(TAG, "START AsyncTaskProcessor notifyPrepared.");
            synchronized (lock) {
                if (currentTask != null) {
                    currentTask.onPrepared2();
                }
                lock.notifyAll();
            }
            Logger.debug(TAG, "END AsyncTaskProcessor notifyPrepared.");
        }

        void notifyError() {
            Logger.debug(TAG, "START AsyncTaskProcessor notifyError.");
            synchronized (lock) {
                if (currentTask != null) {
                    currentTask.onError3();
                }
            }
            Logger.debug(TAG, "END AsyncTaskProcessor notifyError.");
        }

        void notifySeekComplete() {
            Logger.debug(TAG, "START AsyncTaskProcessor notifySeekComplete.");
            synchronized (lock) {
                if (currentTask != null) {
                    currentTask.onSeekComplete3();
                }
                lock.notifyAll();
            }
            Logger.debug(TAG, "END AsyncTaskProcessor notifySeekComplete.");
        }

        synchronized void start6() {
            Logger.debug(TAG, "START AsyncTaskProcessor start.");
            if (thread != null) {
                throw new IllegalStateException();
            }
            stopped = false;
            thread = new Thread(this);
            thread.start();
            Logger.debug(TAG, "END AsyncTaskProcessor start.");
        }

        /**
         * stop() throws if the thread was never started. Ending the current task through onError3
         * lets join() return without waiting for the prepare.
         */
        synchronized void stop() {
            Logger.debug(TAG, "START AsyncTaskProcessor stop.");
            if (thread == null) {
                throw new IllegalStateException();
            }
            synchronized (lock) {
                stopped = true;
                if (currentTask != null) {
                    currentTask.onError3();
                }
                lock.notifyAll();
            }
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            thread = null;
            Logger.debug(TAG, "END AsyncTaskProcessor stop.");
        }

        @Override
        public void run() {
            while (true) {
                synchronized(lock) {
                    if (stopped) {
                        break;
                    }
                    Logger.debug(TAG, "AsyncTaskProcessor:obtain next task.");
                    // currentTask is set under lock so that notify* calls reach the running task.
                    // The task itself runs outside lock.
                    currentTask = taskQueue.poll();
                    if (currentTask == null) {
                        try {
                            Logger.debug(TAG, "AsyncTaskProcessor:no task. wait event.");
                            lock.wait();
                            Logger.debug(TAG, "AsyncTaskProcessor:awaken.");
                        }
                        catch (InterruptedException e) {e.printStackTrace();}
                        continue;
                    }
                }

                currentTask.run();
            }
            currentTask = null;
        }
    }

    private class RetryRecord {
        private PlayerStatus status;
        private int time;
        private int position;

        private RetryRecord(PlayerStatus status, int time, int pos) {
            this.status = status;
            this.time = time;
            this.position = pos;
        }

        private PlayerStatus getStatus() {
            return status;
        }

        private int getTime() {
            return time;
        }
        private int getPosition() {
            return position;
        }
    }

    private class PositionUpdater implements Runnable {

        private Thread thread;
        private int expireTime;
        private int endTime;
        private int duplicateCount;
        private boolean forceEnd;
        private boolean reportErrorAtEnd;
        private volatile boolean stopped;
        private Object lock;
        private List<RestartEntry> restartEntries;
        DlnaPlayer owner;

        private void postRestart(final int category, final int detail, final int restartTime) {
            owner.handler.post(new Runnable() {
                @Override
                public void run() {
                    owner.restartCallback.onRestart(category, detail, restartTime);
                }
            });
        }

        private void setExpireTime(int time) {
            // Restarts are scheduled 2000 ms ahead of the entry and clamped at 0. An entry at 1500
            // ms therefore fires immediately.
            int value = time - 2000;
            expireTime = (value <= 0) ? 0 : value;
            Logger.debug(TAG, "expireTime: " + expireTime + " [msec] scheduled.");
        }

        private void setEndTime(int endTime) {
            // The end window starts 5000 ms before the duration. For example, a 600000 ms duration
            // gives an endTime of 595000. A duration of 0 or less disables end detection with -1.
            this.endTime = (endTime > 0) ? endTime - 5000 : -1;
            Logger.debug(TAG, "update endTime: " + this.endTime + " [msec]");
        }

        private boolean isPastEndTime(int currentPosition) {
            return (endTime > 0) && (endTime <= currentPosition);
        }

        private void postCompletion() {
            owner.handler.post(new Runnable() {
                @Override
                public void run() {
                    owner.completionListener.onCompletion(owner.playerBackend);
                }
            });
        }

        private class RestartEntry {

            private final int category;
            private final int extra;
            private final int restartTime;

            RestartEntry(int category, int extra, int restartTime) {
                this.category = category;
                this.extra = extra;
                this.restartTime = restartTime;
            }

            int getCategory2() {
                return category;
            }

            int getExtra() {
                return extra;
            }

            int getRestartTime() {
                return restartTime;
            }
        }

        RestartEntry findRestartEntry(int position) {
            RestartEntry result = null;
            synchronized(lock) {
                Iterator<RestartEntry> iterator = restartEntries.iterator();
                // Entries at or after the position are taken, and the scan stops once an entry
                // lies more than 3000 ms past the position. The last match wins, plus 1000 ms.
                int threshold = position + 3000;
                int restartTime = -1;
                int category = 0;
                int extra = 0;
                Logger.debug(TAG, "judgeTime=" + threshold + "[msec]");
                while (iterator.hasNext()) {
                    RestartEntry next = iterator.next();
                    // Entries taken here are removed from the list, so each one causes at most one
                    // restart.
                    if (position <= next.getRestartTime()) {
                        restartTime = next.getRestartTime() + 1000;
                        category = next.getCategory2();
                        extra = next.getExtra();
                        Logger.debug(TAG, "candidate=" + restartTime + "[msec], category=" + category);
                        iterator.remove();
                    }
                    if (threshold < next.getRestartTime()) {
                        break;
                    }
                }
                // restartTime stays -1 when nothing matched, so null is returned and expireTime is
                // left unchanged.
                if (restartTime > 0) {
                    expireTime = -1;
                    if (!restartEntries.isEmpty()) {
                        setExpireTime(restartEntries.get(0).getRestartTime());
                    }
                    result = new RestartEntry(category, extra, restartTime);
                }
            }
            return result;
        }

        void clearRestartEntries() {
            synchronized(lock) {
                restartEntries.clear();
                expireTime = -1;
            }
        }

        /**
         * This does nothing while a thread exists, so repeated starts are harmless. The end time
         * is taken from the raw duration at each fresh start.
         */
        synchronized void start7() {
            Logger.debug(TAG, "START CurrentPositionUpdater start.");
            if (thread == null) {
                setEndTime(owner.durationMsec);
                duplicateCount = 0;
                stopped = false;
                thread = new Thread(this);
                thread.start();
                Logger.debug(TAG, "END CurrentPositionUpdater start().");
            }
        }

        /**
         * The caller's thread blocks until the updater thread exits. Calling this from the updater
         * thread itself would never return.
         */
        synchronized void stop() {
            Logger.debug(TAG, "START CurrentPositionUpdater stop.");
            if (thread != null) {
                synchronized(lock) {
                    stopped = true;
                    lock.notifyAll();
                }
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                thread = null;
                Logger.debug(TAG, "END CurrentPositionUpdater stop.");
            }
        }

        boolean isCurrentPastEnd() {
            synchronized (owner.positionLock) {
                return isPastEndTime(owner.currentPosition);
            }
        }

        @Override
        public void run() {
            while (true) {
                synchronized(lock) {
                    // playerBackend becomes null in releaseLocked(), and that ends the loop.
                    if (stopped || owner.playerBackend == null) {
                        return;
                    }
                    int newPosition = -1;
                    try {
                        // getCurrentPosition can throw while the backend is being reset. That case
                        // is retried after a 1000 ms wait without touching currentPosition.
                        newPosition = owner.playerBackend.getCurrentPosition();
                    } catch (Exception e1) {
                        try {
                            lock.wait(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }

                    synchronized (owner.positionLock) {
                        Logger.debug(TAG, "MediaPlayer#getCurrentPosition(): " + newPosition);
                        // MediaPlayer positions are relative to the point where the stream was
                        // started, so startTime is added back. For example, 12000 ms reported with
                        // a startTime of 30000 gives 42000 ms. Non-positive values, or values past
                        // getDuration(), keep the previous position.
                        int position = (newPosition > 0) && (newPosition <= owner.getDuration())
                                ? newPosition + owner.startTime : owner.currentPosition;

                        int prevPosition = owner.currentPosition;
                        owner.currentPosition = position;
                        Logger.debug(TAG, prevPosition + "->" + owner.currentPosition
                                + "/" + endTime + " [msec] (force=" + forceEnd + ")");

                        PlayerStatus status = owner.transferProxy.getLastStatus();
                        int statusCategory = (status != null) ? status.getCategory() : 1;
                        // End detection is TS only and needs a proxy category of 0. A missing
                        // status counts as category 1, so no end is declared while the proxy is
                        // silent.
                        if (endTime > 0 && endTime <= owner.currentPosition
                                && statusCategory == 0
                                && owner.streamFormat != StreamFormat.MP4) {
                            // With forceEnd set, reaching the end window completes at once.
                            // Otherwise completion waits until the position has stayed the same
                            // for three polls.
                            if (forceEnd) {
                                Logger.debug(TAG, "end position. playback complete.");
                                if (reportErrorAtEnd) {
                                    owner.postInfo(1000, 0);
                                }
                                postCompletion();
                                break;
                            } else if (owner.currentPosition == prevPosition) {
                                duplicateCount++;
                                Logger.debug(TAG, duplicateCount + " time(s), duplicate position:" + position);
                            }
                            if (3 <= duplicateCount) {
                                Logger.debug(TAG, "end position. playback complete.");
                                if (reportErrorAtEnd) {
                                    owner.postInfo(1000, 0);
                                }
                                postCompletion();
                                break;
                            }
                        }

                        Logger.debug(TAG, "expireTime: " + expireTime + ", mCurrentPosition:" + owner.currentPosition);
                        // Once the position passes expireTime, which is 2000 ms before the next
                        // restart entry, every entry within 3000 ms of that point is merged into
                        // one restart. The restart is then posted 1000 ms after the last merged
                        // entry.
                        if (expireTime >= 0 && expireTime <= owner.currentPosition) {
                            // expireTime was set 2000 ms before an entry, so adding 2000 recovers
                            // the entry time. For example, expireTime 58000 gives restartTime
                            // 60000 and judgeTime 63000.
                            int restartTime = expireTime + 2000;
                            int judgeTime = restartTime + 3000;
                            int category = 0;
                            int extra = 0;
                            Logger.debug(TAG, "judgeTime=" + judgeTime + "[msec]");
                            Iterator<RestartEntry> iterator = restartEntries.iterator();
                            while (iterator.hasNext()) {
                                RestartEntry next = iterator.next();
                                if (judgeTime < next.getRestartTime()) {
                                    break;
                                }
                                restartTime = next.getRestartTime();
                                category = next.getCategory2();
                                extra = next.getExtra();
                                Logger.debug(TAG, "update restartTime: " + restartTime
                                        + ", category:" + category + ", extra:" + extra);
                                iterator.remove();
                            }
                            // Entries are consumed here. The next remaining entry, assumed to be
                            // the earliest since the list is read from index 0, re-arms
                            // expireTime.
                            postRestart(category, extra, restartTime + 1000);
                            if (!restartEntries.isEmpty()) {
                                setExpireTime(restartEntries.get(0).getRestartTime());
                            } else {
                                expireTime = -1;
                            }
                            // The updater thread exits after posting a restart or a completion,
                            // and start7() must be called again to resume polling. The thread
                            // field is cleared only by stop(), so start7() makes no new thread
                            // until stop() has run.
                            break;
                        }
                    }

                    try {
                        lock.wait(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private class ErrorTask extends AsyncTask<Void, Boolean , Integer> {

        private int category = 0;
        private int detail = 0;
        private int what = 0;
        private int extra = 0;
        private DlnaPlayer playerRef;

        @Override
        protected Integer doInBackground(Void... arg0) {
            Logger.debug(TAG, "OnErrorAsyncTask.doInBackground(): START");
            boolean retrying = false;
            category = 1;
            detail = 0;
            Logger.debug(TAG, "state: " + state);
            synchronized (stateLock) {
                if (playerBackend == null
                        || state == PlayerState.PLAYBACK_COMPLETE
                        || state == PlayerState.END
                        || state == PlayerState.ERROR) {
                    Logger.debug(TAG, "state: + " + state + ", ignore multiple error.");
                    Logger.debug(TAG, "OnErrorAsyncTask.doInBackground(): return -1");
                    return -1;
                }

                // During a seek or restart the waiting task is woken so it can end. A restart in
                // progress also marks this error as a retry of a retry.
                if (state == PlayerState.SEEKING_ON_STARTED
                        || state == PlayerState.SEEKING_ON_PAUSED) {
                    /** Seek中の場合 */
                    taskProcessor.notifyError();
                } else if (state == PlayerState.RESTARTING_ON_STARTED
                        || state == PlayerState.RESTARTING_ON_PAUSED
                        || state == PlayerState.RESTARTING_ON_PREPARED
                        || state == PlayerState.RESTARTING_ON_PREPARING) {
                    /** Restart中の場合 */
                    taskProcessor.notifyError();
                    retrying = true;
                }

                /** リトライ可能なエラーかどうか */
                if (renderCallback != null && shouldRetry(what, extra)) {
                    publishProgress(retrying);
                    Logger.debug(TAG, "OnErrorAsyncTask.doInBackground(): retry return -1");
                    /** リトライする場合 */
                    return -1;
                }
                /** リトライしない場合 */
                stopLocked();
                playerBackend.release();
                PlayerStatus status = transferProxy.getLastStatus();
                if (status != null) {
                    category = status.getCategory();
                    detail = status.getDetail();
                    Logger.debug(TAG, "mTransferProxy.getLastStatus(): "
                            + "category=" + category + ", detail=" + detail);
                }
                changeState(PlayerState.ERROR);
            }
            Logger.debug(TAG, "OnErrorAsyncTask.doInBackground(): return 0");
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            Logger.debug(TAG, "OnErrorAsyncTask.onPostExecute START result = " + result);
            synchronized (errorLock) {
                finishingTransferProxy = false;
            }
            if (result == 0) {
                PlayerStatus status =
                    statusFactory
                        .createStatusWithFallback(category, detail, what, extra);
                if (errorCallback != null) {
                    if (status != null) {
                        Logger.debug(TAG, "OnErrorAsyncTask.onPostExecute onError-1");
                        errorCallback.onError(playerRef,
                                status.getCategory(),
                                status.getDetail());
                    } else {
                        Logger.debug(TAG, "OnErrorAsyncTask.onPostExecute onError-2");
                        errorCallback.onError(playerRef, 1, 0);
                    }
                }
            }
            // The errorOccurred flag is cleared only after the error has been reported, so
            // completions stay suppressed until then.
            errorOccurred = false;
            Logger.debug(TAG, "OnErrorAsyncTask.onPostExecute END");
        }

        protected void onProgressUpdate(Boolean... result) {
            Logger.debug(TAG, "OnErrorAsyncTask.onProgressUpdate START restarting = "
                 + result[0]);
            // The restart-start signal is sent only on the first retry. A retry during an
            // ongoing restart already sent it.
            if (!result[0]) {
                renderCallback.onRestartStart();
            }
            Logger.debug(TAG, "state: " + state);
            synchronized (stateLock) {
                if (state == PlayerState.STARTED) {
                    positionUpdater.stop();
                }
                surfaceHolder = renderCallback.getNewDisplay();

                PlayerState next = transitionToRestarting(state);
                changeState(next);

                if (taskProcessor == null) {
                    Logger.debug(TAG, "OnErrorAsyncTask.onProgressUpdate END");
                    return;
                }

                if (positionUpdater != null) {
                    PositionUpdater.RestartEntry entry =
                            positionUpdater.findRestartEntry(currentPosition);
                    if (entry != null) {
                        int restartTime = entry.getRestartTime();
                        Logger.debug(TAG, "OnErrorAsyncTask.onProgressUpdate: exist restartTime: " + restartTime);
                        Logger.debug(TAG, "restartTime: " + restartTime + " mCurrentPosition: " + currentPosition);
                        // A recorded restart point within 4000 ms ahead is used, plus 1000 ms.
                        // Otherwise the retry resumes at retryTime from shouldRetry.
                        if((currentPosition + 4000) > restartTime) {
                            Logger.debug(TAG, "add: AsyncResetTask: " + (restartTime + 1000));
                            DlnaPlayer.PlayerTask task = new RestartTask(restartTime + 1000,
                                   new RestartInfo(false, what, extra));
                            taskProcessor.addTask(task);
                            Logger.debug(TAG, "OnErrorAsyncTask.onProgressUpdate END");
                            return;
                        }
                    }
                }

                Logger.debug(TAG, "add: AsyncResetTask: " + retryTime);
                DlnaPlayer.PlayerTask task = new RestartTask(retryTime,
                        new RestartInfo(false, what, extra));
                taskProcessor.addTask(task);
            }
            Logger.debug(TAG, "OnErrorAsyncTask.onProgressUpdate END");
        }

        public ErrorTask(int what, int extra, DlnaPlayer refer) {
            Logger.debug(TAG, "OnErrorAsyncTask.OnErrorAsyncTask(): START");
            this.what = what;
            this.extra = extra;
            playerRef = refer;
            synchronized (errorLock) {
                finishingTransferProxy = true;
            }
            Logger.debug(TAG, "OnErrorAsyncTask.OnErrorAsyncTask(): END");
        }
    }

    private class ErrorFromProxyTask extends AsyncTask<Void, Void , Integer> {


        private int category = 0;
        private int detail = 0;
        private DlnaPlayer playerRef;

        @Override
        protected Integer doInBackground(Void... arg0) {
            Logger.debug(TAG, "OnErrorFromProxyAsyncTask.doInBackground START");

            synchronized (stateLock) {
                if (playerBackend == null
                        || state == PlayerState.PLAYBACK_COMPLETE
                        || state == PlayerState.ERROR
                        ||state == PlayerState.END) {
                    Logger.debug(TAG, "state: + " + state + ", ignore multiple error.");
                    Logger.debug(TAG, "OnErrorFromProxyAsyncTask.doInBackground END");
                    return -1;
                }

                stopLocked();
                playerBackend.release();
                changeState(PlayerState.ERROR);
            }

            Logger.debug(TAG, "OnErrorFromProxyAsyncTask.doInBackground END");
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            Logger.debug(TAG, "OnErrorFromProxyAsyncTask.onPostExecute START");
            synchronized (errorLock) {
                finishingTransferProxy = false;
            }
            // A category of 0 from the proxy is reported as the generic error (1, 0).
            if (result == 0 && errorCallback != null) {
                PlayerStatus status =
                    statusFactory.createStatus(this.category, this.detail);
                if (status != null) {
                    errorCallback.onError(playerRef,
                            status.getCategory(),
                            status.getDetail());
                } else {
                    errorCallback.onError(playerRef, 1, 0);
                }
            }
            Logger.debug(TAG, "OnErrorFromProxyAsyncTask.onPostExecute END");
        }

        public ErrorFromProxyTask(int category, int detail, DlnaPlayer refer) {
            Logger.debug(TAG, "OnErrorFromProxyAsyncTask.OnErrorFromProxyAsyncTask START");
            this.category = category;
            this.detail = detail;
            playerRef = refer;
            synchronized (errorLock) {
                finishingTransferProxy = true;
            }
            Logger.debug(TAG, "OnErrorFromProxyAsyncTask.OnErrorFromProxyAsyncTask END");
        }
    }

    private class StatusFactory {
        private PlayerStatus createStatus(int category, int detail) {
            // A category of 0 means no error, so no status is created.
            return (category != 0) ? new PlayerStatus(category, detail) : null;
        }

        private PlayerStatus createStatusWithFallback(
                int category, int detail, int fallbackCategory, int fallbackDetail) {
            PlayerStatus status = null;
            if (category != 0) {
                status = new PlayerStatus(category, detail);
            } else if (fallbackCategory != 0) {
                status = new PlayerStatus(fallbackCategory, fallbackDetail);
            }
            return status;
        }
    }
}
