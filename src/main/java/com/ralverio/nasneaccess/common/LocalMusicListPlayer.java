/*
 * Keeps one shared list player for local music. It holds a window of media records around the
 * current track, steps through that window, and drives a LocalMusicPlayer whose callbacks come
 * back into this class. Loading runs on two single-thread executors. A ContentListTask rebuilds
 * the window: the current record first, then the folder's first and last IDs, then the records
 * before and after it. An AlbumArtTask loads the current record's art, then loads the audio and
 * plays or pauses it, and may advance when a load fails during play. The flags and playState are
 * shared without locks between callers, both executors and the threads started for automatic
 * advance. Every listener notification runs while listenersLock is held, and getInstance returns
 * null until initialize has run.
 */
package com.ralverio.nasneaccess.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.SystemClock;

import com.ralverio.nasneaccess.media.ContentLoader;
import com.ralverio.nasneaccess.media.MediaRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * ローカル音楽のリスト再生プレイヤーです。
 *
 */
public class LocalMusicListPlayer implements LocalMusicPlayer.PlaybackListener {

    /**
     * インスタンス
     */
    private static LocalMusicListPlayer instance = null;

    /**
     * コンテキスト
     */
    private Context context = null;

    /**
     * 音楽プレイヤー
     */
    private LocalMusicPlayer audioPlayer = null;

    /**
     * リスト更新中
     */
    private boolean contentListUpdating = false;

    /**
     * リスト取得要求中
     */
    private boolean contentListLoading = false;

    /**
     * Set by seek() and cleared once onSeekCompleted has forwarded the completion, so seek
     * completions not started through seek() reach no listener.
     */
    private boolean seekPending = false;
    /**
     * コンテンツ切り替え要求中
     */
    private boolean contentSwitchPending = false;

    /**
     * 再生順リセット要求中
     */
    private boolean resetPending = false;

    /**
     * 再生対象
     */
    private PlayTarget playTarget = null;

    /**
     * リストの先頭ID
     */
    private long firstId = -1;

    /**
     * リストの末尾ID
     */
    private long lastId = -1;

    /**
     * コンテンツID
     */
    private long currentId = -1;

    /**
     * コンテンツ
     */
    private MediaRecord currentContent = null;

    /**
     * アルバムアート取得済か否か
     */
    private boolean albumArtLoaded = false;

    /**
     * アルバムアート
     */
    private Drawable albumArt = null;

    /**
     * 現在の再生状態
     */
    private int playState = 0;

    /**
     * 現在のコンテンツのリスト内での位置
     */
    private int position = -1;

    /**
     * コンテンツリスト
     */
    private List<MediaRecord> contentList = null;

    /**
     * リスナー
     */
    private List<PlayerListener> listeners = new ArrayList<PlayerListener>();

    /**
     * Guards listeners. Every notification loop holds it, so callbacks run with the lock held, and
     * an add or remove from another thread waits until the loop ends.
     */
    private Object listenersLock = new Object();

    /**
     * コンテンツリスト取得タスク
     */
    private ContentListTask contentListTask = null;

    /**
     * コンテンツリスト取得インタフェース
     */
    private ExecutorService contentExecutor = Executors.newFixedThreadPool(1);

    /**
     * アルバムアート更新タスク
     */
    private AlbumArtTask albumArtTask = null;

    /**
     * アルバムアート更新インタフェース
     */
    private ExecutorService albumArtExecutor = Executors.newFixedThreadPool(1);

    /**
     * 再生プレイヤーインタフェース
     */
    public interface PlayerListener {
        /**
         * 再生エラー発生通知
         *
         * @param errorType エラータイプ
         */
        public void onPlayError(int errorType);

        /**
         * 再生状態変化通知
         *
         * @param playing 再生中か否か
         */
        public void onPlayStateChanged(boolean playing);

        /**
         * 1曲ループ時の再生完了通知
         */
        public void onPlaylistEnd();

        /**
         * タイトル情報変化通知
         */
        public void onContentChanged();

        /**
         * 再生中止通知
         */
        public void onAbortRequested();

        /**
         * リスト更新開始通知
         */
        public void onContentSwitching();

        /**
         * アルバムアート取得通知
         */
        public void onAlbumArtLoading();

        /**
         * 再生準備処理完了通知
         */
        public void onAlbumArtLoaded();

        /**
         * シーク完了通知
         */
        public void onSeekCompleted();

        /**
         * 再生対象確定通知
         */
        public void onContentListReady();

        /**
         * リスト取得完了通知
         */
        public void onContentListUpdated();
    }

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public LocalMusicListPlayer(Context context) {
        Logger.logObject(context);

        //プレイヤー作成
        audioPlayer = new LocalMusicPlayer(context);
        // From here on, the player's completion, error, focus-loss, stop and seek callbacks land
        // in this instance.
        audioPlayer.setListener(this);
        this.context = context;

        //イヤホン抜けの検知
        context.registerReceiver(new BroadcastReceiver() {
            // ACTION_AUDIO_BECOMING_NOISY is broadcast when output is about to fall back to the
            // speaker, for example when headphones are unplugged. The player pauses rather than
            // stops, so play() can resume it.
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.logWarning("NcbLocalMusicListPlayer", "plugState Changed");
                pause();
            }
        }, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    /**
     * 次のコンテンツへ切り替え
     */
    private void autoNextContent() {
        // Runs off the main thread: it is started on a new thread or from an AlbumArtTask. While a
        // list load is in progress it polls every 50 ms, and it returns without advancing if a
        // content switch is pending, because the new list chooses the track. The logged flag
        // compares the wait with 120000 ms, but only the end of loading or a pending switch leaves
        // the loop.
        long startTime = SystemClock.elapsedRealtime();
        //リスト取得中の場合は終了を待つ
        while (contentListLoading) {
            if (contentSwitchPending) {
                return;
            }
            SystemClock.sleep(50);
            long currentTime = SystemClock.elapsedRealtime();
            Logger.logError("NcbLocalMusicListPlayer", "autoNextContent wait : %d msec", currentTime - startTime);
            Logger.logFlag(currentTime <= startTime + 120000);
        }

        // Reaching the folder's last record, not just the end of the window, wraps to the first
        // record. Otherwise the call moves one step within the window.
        if (currentId == lastId) {
            // Unless loop mode is 1, and also while a reset is still pending, playState becomes 2.
            // The AlbumArtTask started for the first record then loads it and pauses instead of
            // playing on.
            if (PlayerSettings.getInstance().getLoopPlay() != 1 || resetPending) {
                //先頭へ戻る
                playState = 2;
                synchronized (listenersLock) {
                    for (PlayerListener listener : listeners) {
                        listener.onPlayStateChanged(false);
                    }
                }
            }
            startFirstContent();
        } else {
            // nextContent changes nothing when the current record is already at the window's last
            // index.
            nextContent();
        }
    }

    /**
     * Moves to the folder's first record; resetPending is set first and stays set until
     * prepareAudio loads a file.
     */
    private void startFirstContent() {
        resetPending = true;

        // Shuffle has no fixed first record: currentId -1 makes the list task pick a random record
        // from the folder and build a fresh window.
        if (PlayerSettings.getInstance().isShuffle()) {
            Logger.logWarning("NcbLocalMusicListPlayer", "shuffle firstContent");
            albumArtLoaded = false;
            albumArt = null;
            currentId = -1;
            startContentListTask(true);
        } else if (contentList.get(0).getMediaId() == firstId) {
            // The window already starts at firstId, so the switch happens in place without a
            // reload.
            position = 0;
            Logger.logWarning("NcbLocalMusicListPlayer", "firstContent : %d", position);
            Logger.logObject(currentContent);

            synchronized (currentContent) {
                currentContent = contentList.get(position);
                Logger.logObject(currentContent);

                currentId = currentContent.getMediaId();
            }

            albumArtLoaded = false;
            albumArt = null;
            // The duration is reset before listeners get onContentChanged, so they read the player
            // after the reset.
            audioPlayer.resetDuration();

            synchronized (listenersLock) {
                for (PlayerListener listener : listeners) {
                    listener.onContentChanged();
                }
            }

            // The task loads the art and then the audio, and playState decides whether the audio
            // plays or pauses.
            startAlbumArtTask();

        } else {
            Logger.logWarning("NcbLocalMusicListPlayer", "firstContent");
            // Otherwise the window is reloaded with the first record as current and playback
            // reset, and that reload starts its own AlbumArtTask.
            currentId = firstId;
            startContentListTask(true);
        }
    }

    /**
     * Cancels any earlier AlbumArtTask and queues a new one for the current record on the single
     * album-art thread. A superseded task returns at its next cancel check, so it skips audio
     * preparation if it is cancelled before its art has loaded.
     */
    private void startAlbumArtTask(){
        if (albumArtTask != null) {
            albumArtTask.cancel();
            albumArtTask = null;
        }
        // The constructor marks the task running at once, so isRunning() is true while it still
        // waits in the queue.
        albumArtTask = new AlbumArtTask(currentContent);
        albumArtExecutor.execute(albumArtTask);
    }

    /**
     * 再生プレイヤーインスタンスを取得
     *
     * @return 再生プレイヤーインタフェースのインスタンス
     */
    public static LocalMusicListPlayer getInstance() {
        // Null until initialize has been called.
        return instance;
    }

    /**
     * 再生プレイヤーを初期化
     *
     * @param context コンテキスト
     */
    public static void initialize(Context context) {
        // Only the first call creates the player; the contexts of later calls are ignored.
        if (instance == null) {
            instance = new LocalMusicListPlayer(context);
        }
    }

    /**
     * コンテンツリストタスク起動
     *
     * @param resetPlayback 再生順リセット要求
     */
    private void startContentListTask(boolean resetPlayback) {
        // Listeners hear onContentSwitching before the old task is cancelled and the new one is
        // queued.
        synchronized (listenersLock) {
            for (PlayerListener listener : listeners) {
                listener.onContentSwitching();
            }
        }
        // Cancelling only sets a flag, and the old task stops at its next check. The executor has
        // one thread, so the new task starts only after the old one returns.
        if (contentListTask != null) {
            contentListTask.cancel();
            contentListTask = null;
        }
        // The task keeps the playTarget of this moment. After abort() has set it to null, a task
        // created then exits before loading anything.
        contentListTask = new ContentListTask(resetPlayback, this.playTarget);
        contentExecutor.execute(contentListTask);
    }

    /**
     * 次のコンテンツを再生
     */
    public void nextContent() {
        Logger.logWarning("NcbLocalMusicListPlayer", "nextContent");

        // With no list (before the first load, or while a ContentListTask has cleared it), the
        // call does nothing.
        if (contentList != null) {
            Logger.logFlag(currentId >= 0);
            Logger.logFlag(!contentList.isEmpty());

            int size = contentList.size();
            int last = size - 1;
            // Advances only inside the loaded window.
            if (position < last) {
                position++;
                Logger.logWarning("NcbLocalMusicListPlayer", "nextContent : position = %d", position);
                Logger.logObject(currentContent);

                synchronized (currentContent) {
                    currentContent = contentList.get(position);
                    Logger.logObject(currentContent);

                    currentId = currentContent.getMediaId();
                }

                albumArtLoaded = false;
                albumArt = null;
                Logger.logWarning("NcbLocalMusicListPlayer", "nextContent : id = %d", currentId);
                audioPlayer.resetDuration();
                synchronized (listenersLock) {
                    for (PlayerListener listener : listeners) {
                        listener.onContentChanged();
                    }
                }

                startAlbumArtTask();

                if (!PlayerSettings.getInstance().isShuffle()) {
                    // In order mode, the window is rebuilt around the current record without
                    // resetting playback when the new position is within 10 of the window's end
                    // and the window does not yet reach lastId. Example: with 99 records (last =
                    // 98), reaching position 88 triggers the reload, since 88 >= 98 - 10.
                    if (position >= last - 10 && (contentList.get(last).getMediaId() != lastId)) {
                        startContentListTask(false);
                    }
                }

            } else {
                Logger.logVoid();
            }
        }
    }

    /**
     * シーク完了通知
     */
    @Override
    public void onSeekCompleted() {
        Logger.logWarning("NcbLocalMusicListPlayer", "onSeekComplete");
        // Only seeks started through seek() are forwarded, and the flag is cleared after the
        // listeners are told.
        if (seekPending) {
            synchronized (listenersLock) {
                for (PlayerListener listener : listeners) {
                    listener.onSeekCompleted();
                }
            }
            seekPending = false;
        }
    }

    @Override
    public void onPlaybackCompleted() {
        Logger.logWarning("NcbLocalMusicListPlayer", "onCompletion");

        // Mode 2 replays the same record: listeners get onPlaylistEnd, then the player seeks to 0
        // and plays again, and the list is not touched.
        if (PlayerSettings.getInstance().getLoopPlay() == 2) {
            //1曲ループ
            synchronized (listenersLock) {
                for (PlayerListener listener : listeners) {
                    listener.onPlaylistEnd();
                }
            }
            audioPlayer.seekTo(0);
            audioPlayer.play();
        } else {
            // Advances only when playState is 1. autoNextContent runs on its own thread because it
            // may poll and sleep while a list is loading.
            if (playState == 1) {
                // 次のコンテンツへ
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        autoNextContent();
                    }
                }).start();
            }
        }
    }

    /**
     * 再生中断通知
     */
    @Override
    public void onFocusLost() {
        Logger.logWarning("NcbLocalMusicListPlayer", "onAbort");
        // Losing focus aborts fully: both tasks are cancelled, and currentId and playTarget are
        // cleared.
        abort();
    }

    /**
     * 再生エラー通知
     */
    @Override
    public void onPlaybackError() {
        Logger.logWarning("NcbLocalMusicListPlayer", "onError");

        synchronized (listenersLock) {
            for (PlayerListener listener : listeners) {
                // Error type 2 is sent for player errors. Type 1 comes from a failed file load,
                // and types 0 and 3 come from list loading.
                listener.onPlayError(2);
            }
        }

        // As with a finished track, an error moves on only while playState is 1.
        if (playState == 1) {
            // 次のコンテンツへ
            new Thread(new Runnable() {
                @Override
                public void run() {
                    autoNextContent();
                }
            }).start();
        }
    }

    /**
     * ループ再生設定
     *
     * @param loopMode 再生モード
     */
    public void setLoopPlay(int loopMode) {
        Logger.logWarning("NcbLocalMusicListPlayer", "setLoopPlay : " + String.valueOf(loopMode));
        // Only stored here; the setting is read when a track ends and when autoNextContent wraps.
        PlayerSettings.getInstance().setLoopPlay(loopMode);
    }

    /**
     * 音楽再生リクエスト
     *
     * @param contentId 再生コンテンツID
     * @param target    再生対象情報
     */
    public void setupPlayContentId(long contentId, PlayTarget target) {
        Logger.logWarning("NcbLocalMusicListPlayer", "setupPlayContentId : %d", contentId);
        Logger.logFlag(contentId >= 0);

        // The ContentListTask reads this requested ID, and with a reset it later replaces it with
        // the ID of the record it found.
        currentId = contentId;
        // playState 1 makes the AlbumArtTask that the list task starts play the record once it is
        // loaded.
        playState = 1;
        albumArtLoaded = false;
        // Until the new list has its current record, this flag keeps autoNextContent and a
        // finishing AlbumArtTask from advancing. The ContentListTask clears it.
        contentSwitchPending = true;
        // Lasts until prepareAudio loads a file, and until then a wrap at the folder's end pauses.
        resetPending = true;
        this.playTarget = target;

        // true makes the task stop playback first, then start a new AlbumArtTask for the record it
        // found.
        startContentListTask(true);
    }

    /**
     * リスナーを追加
     *
     * @param listener リスナー
     */
    public void addListener(PlayerListener listener) {
        synchronized (listenersLock) {
            // indexOf uses equals, so a listener already registered is not added twice.
            int index = listeners.indexOf(listener);
            if (index < 0) {
                listeners.add(listener);
            }
        }
    }

    /**
     * 次の曲リクエスト時シャッフル可否設定
     *
     * @param shuffle true:次はシャッフルで再生
     */
    public void setShufflePlay(boolean shuffle) {
        Logger.logWarning("NcbLocalMusicListPlayer", "setShufflePlay : " + String.valueOf(shuffle));
        PlayerSettings.getInstance().setShuffle(shuffle);

        // The window is rebuilt around the current record in the new mode. Passing false keeps the
        // current track playing while the list changes.
        contentSwitchPending = true;
        resetPending = true;
        startContentListTask(false);
    }

    /**
     * Returns -1 after abort or a failed lookup, and returns the requested ID until a list task
     * with a reset replaces it.
     */
    public long getCurrentId() {
        return currentId;
    }

    /**
     * リスナーを除去
     *
     * @param listener リスナー
     */
    public void removeListener(PlayerListener listener) {
        synchronized (listenersLock) {
            int index = listeners.indexOf(listener);
            // A listener that is not registered is ignored.
            if (index >= 0) {
                listeners.remove(index);
            }
        }
    }

    /**
     * 再生終了
     *
     * @param playing 再生中か否か
     */
    @Override
    public void onStopped(boolean playing) {
        Logger.logWarning("NcbLocalMusicListPlayer", "onStop " + String.valueOf(playing));
        // Forwards the player's stop report unchanged.
        synchronized (listenersLock) {
            for (PlayerListener listener : listeners) {
                listener.onPlayStateChanged(playing);
            }
        }
    }

    /**
     * 再生対象情報を取得
     *
     * @return 再生対象情報
     */
    public PlayTarget getPlayTarget() {
        return this.playTarget;
    }

    /**
     * コンテンツ切り替え
     *
     * @param id コンテンツID
     */
    public void changeContent(int id) {

        // Switching is refused while a list task is running or the window is loading, and also
        // before any ContentListTask has been created.
        if (contentListTask != null
                && !contentListTask.isRunning()
                && !isUpdatingContentList()) {

            // This local position shadows the field until a match is found. The int id is compared
            // with the long media IDs by widening.
            int position = -1;
            for (int i = 0; i < contentList.size(); i++) {
                if (contentList.get(i).getMediaId() == id) {
                    position = i;
                    break;
                }
            }
            // IDs that are not in the current window are ignored.
            if (position != -1) {
                this.position = position;
                Logger.logWarning("NcbLocalMusicListPlayer", "changeContent : position = %d", position);
                Logger.logObject(currentContent);

                synchronized (currentContent) {
                    currentContent = contentList.get(this.position);
                    Logger.logObject(currentContent);

                    currentId = currentContent.getMediaId();
                }

                albumArtLoaded = false;
                albumArt = null;
                Logger.logWarning("NcbLocalMusicListPlayer", "changeContent : id = %d", currentId);
                audioPlayer.resetDuration();
                synchronized (listenersLock) {
                    for (PlayerListener listener : listeners) {
                        listener.onContentChanged();
                    }
                }

                startAlbumArtTask();

                // In shuffle mode the window is not extended after a switch.
                if (PlayerSettings.getInstance().isShuffle()) {
                    return;
                }

                int last = contentList.size() - 1;
                // In order mode, the window is rebuilt when the new position is within 10 of
                // either end and that end is not the folder's boundary. Example: with 99 records,
                // position 5 and a first record other than firstId, a reload starts.
                if ((position <= 10 && (contentList.get(0).getMediaId() != firstId))
                        || (position >= last - 10 && (contentList.get(last).getMediaId() != lastId))) {
                    startContentListTask(false);
                }
            }
        }
    }

    /**
     * リスト取得
     *
     * @return リスト
     */
    public ArrayList<MediaRecord> getContentList() {
        // Returns a copy, so callers cannot change the window; returns null while no list is
        // loaded.
        return contentList == null ? null : new ArrayList<MediaRecord>(contentList);
    }

    /**
     * 先頭IDを取得
     *
     * @return 先頭ID
     */
    public long getFirstId() {
        return firstId;
    }

    /**
     * 最後の曲を再生中か否か
     *
     * @return true:最後の曲を再生中
     */
    public boolean isLastContent() {
        // Also true when both are -1, for example before any load.
        return lastId == currentId;
    }

    /**
     * 末尾ID取得
     *
     * @return 末尾ID
     */
    public long getLastId() {
        return lastId;
    }

    /**
     * リスト更新中か否か
     *
     * @return true:リスト更新中
     */
    public boolean isUpdatingContentList() {
        // True from the start of a ContentListTask until its back half is appended.
        // contentListUpdating alone ends earlier, after the front half.
        return contentListUpdating || contentListLoading;
    }

    /**
     * 音楽再生可否取得
     *
     * @return true:可否
     */
    public boolean isPrepared() {
        return (audioPlayer != null) ? audioPlayer.isLoaded() : false;
    }

    /**
     * アルバムアート取得済か否か
     *
     * @return true:取得済
     */
    public boolean isAlbumArtLoaded() {
        return albumArtLoaded;
    }

    /**
     * プレイヤーの音楽再生中か否か
     *
     * @return 音楽再生中か否か
     */
    public boolean isAudioPlaying() {
        return (audioPlayer != null) ? audioPlayer.isPlaying() : false;
    }

    /**
     * 現在の再生状態を取得
     *
     * @return 再生状態
     */
    public int getPlayState() {
        return playState;
    }

    /**
     * プレイヤーの再生時間を取得(msec)
     *
     * @return 再生時間
     */
    public int getCurrentPosition() {
        // Returns the player's getDuration() value.
        return (audioPlayer != null) ? audioPlayer.getDuration() : 0;
    }

    /**
     * プレイヤーの再生位置を取得(msec)
     *
     * @return 再生位置
     */
    public int getDuration() {
        // Returns the player's getPosition() value, and previousContent uses it as the elapsed
        // time.
        return (audioPlayer != null) ? audioPlayer.getPosition() : 0;
    }

    /**
     * 現在再生中の音楽のタイトルを取得
     *
     * @return タイトル
     */
    public String getCurrentTitle() {
        return (currentContent != null) ? currentContent.getTitle() : null;
    }

    /**
     * 現在再生中の音楽のアーティスト名を取得
     *
     * @return アーティスト名
     */
    public String getCurrentArtist() {
        return (currentContent != null) ? currentContent.getArtist() : null;
    }

    /**
     * 現在再生中の音楽のアルバムを取得
     *
     * @return アルバム名
     */
    public String getCurrentAlbum() {
        return (currentContent != null) ? currentContent.getAlbum() : null;
    }

    /**
     * コンテンツのパスを取得
     *
     * @return パス
     */
    public String getCurrentPath() {
        return (currentContent != null) ? currentContent.getFilePath() : null;
    }

    /**
     * アルバムアート取得
     *
     * @return アルバムアート
     */
    public Drawable getAlbumArt() {
        return albumArt;
    }

    /**
     * ループモード取得
     *
     * @return ループモード
     */
    public int getLoopMode() {
        return PlayerSettings.getInstance().getLoopPlay();
    }

    /**
     * 次の曲リクエスト時シャッフル可否取得
     *
     * @return true:次はシャッフル
     */
    public boolean isShuffleEnabled() {
        return PlayerSettings.getInstance().isShuffle();
    }

    /**
     * コンテンツの再生
     */
    public void play() {
        Logger.logWarning("NcbLocalMusicListPlayer", "play");
        Logger.logObject(audioPlayer);

        // playState is set first, so an AlbumArtTask that is still preparing sees 1 and plays the
        // record.
        playState = 1;

        // While a task is running, it is replaced by a new one for the current record instead of
        // the player being started directly.
        if (albumArtTask != null && albumArtTask.isRunning()) {
            startAlbumArtTask();

        } else {
            // If no file is loaded yet, a task is queued to load it, and the play() call below
            // still runs.
            if (!audioPlayer.isLoaded()) {
                startAlbumArtTask();
            }

            // Listeners are told only when the player reports that playback started.
            if (audioPlayer.play()) {
                synchronized (listenersLock) {
                    for (PlayerListener listener : listeners) {
                        listener.onPlayStateChanged(false);
                    }
                }
            }
        }
    }

    /**
     * 再生を一時停止
     */
    public void pause() {
        Logger.logWarning("NcbLocalMusicListPlayer", "pause");
        Logger.logObject(audioPlayer);

        // playState 2 is set even while a task runs. That task then pauses the file right after
        // loading and starting it.
        playState = 2;

        if (albumArtTask == null || !albumArtTask.isRunning()) {
            audioPlayer.pause();
            synchronized (listenersLock) {
                for (PlayerListener listener : listeners) {
                    listener.onPlayStateChanged(false);
                }
            }
        }
    }

    /**
     * 再生を停止
     */
    public void stop() {
        Logger.logWarning("NcbLocalMusicListPlayer", "stop");
        Logger.logObject(audioPlayer);

        // With playState 0, a later completion or error no longer advances.
        playState = 0;

        audioPlayer.stop(false);
        synchronized (listenersLock) {
            for (PlayerListener listener : listeners) {
                listener.onPlayStateChanged(false);
            }
        }
    }

    /**
     * 再生を中止
     */
    public void abort() {
        Logger.logWarning("NcbLocalMusicListPlayer", "abort");

        //コンテンツリスト取得処理を中断
        if (contentListTask != null) {
            // Each task is cancelled and dropped, and whatever it is doing stops at its next
            // check.
            contentListTask.cancel();
            contentListTask = null;
        }

        //アルバムアート取得処理を中断
        if (albumArtTask != null) {
            albumArtTask.cancel();
            albumArtTask = null;
        }

        //停止中でなければ停止
        if (getPlayState() != 0) {
            // stop() runs on its own thread, so listeners may get onAbortRequested before
            // onPlayStateChanged.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    stop();
                }
            }).start();
        }
        currentId = -1;
        // With playTarget null, any ContentListTask created afterwards exits before loading.
        playTarget = null;
        synchronized (listenersLock) {
            for (PlayerListener listener : listeners) {
                listener.onAbortRequested();
            }
        }
    }

    /**
     * 前の曲を再生
     *
     * @return true:成功
     */
    public boolean previousContent() {
        boolean result = false;
        Logger.logWarning("NcbLocalMusicListPlayer", "previousContent");

        if (contentList != null) {
            Logger.logFlag(currentId >= 0);
            Logger.logFlag(!contentList.isEmpty());

            // Under 5000 ms of elapsed time and with no list loading, the call steps back.
            // Otherwise it restarts the current track with seek(0) and returns false.
            if (getDuration() < 5000 && !isUpdatingContentList()) {
                // At the window's first index it only restarts, and only once the art has loaded
                // and the last AlbumArtTask has finished.
                if (position == 0) {
                    if (albumArtLoaded
                            && albumArtTask != null
                            && !albumArtTask.isRunning()) {
                        seek(0);
                    }
                } else if (position > 0) {
                    position--;
                    Logger.logWarning("NcbLocalMusicListPlayer", "previousCount : position = %d", position);
                    Logger.logObject(currentContent);

                    synchronized (currentContent) {
                        currentContent = contentList.get(position);
                        Logger.logObject(currentContent);

                        currentId = currentContent.getMediaId();
                    }

                    albumArtLoaded = false;
                    albumArt = null;
                    Logger.logWarning("NcbLocalMusicListPlayer", "previousCount : id = %d", currentId);
                    audioPlayer.resetDuration();
                    synchronized (listenersLock) {
                        for (PlayerListener listener : listeners) {
                            listener.onContentChanged();
                        }
                    }

                    startAlbumArtTask();

                    if (!PlayerSettings.getInstance().isShuffle()) {
                        // In order mode, stepping back to within 10 of the window's start reloads
                        // the window if it does not begin at firstId.
                        if (position <= 10 && (contentList.get(0).getMediaId() != firstId)) {
                            startContentListTask(false);
                        }
                    }
                    // true only when the current record actually changed.
                    result = true;
                } else {
                    Logger.logVoid();
                }
            } else {
                seek(0);
            }
        }
        return result;
    }

    /**
     * 現在再生中の音楽の再生位置を設定
     * @param position 再生位置
     */
    public void seek(int position) {
        Logger.logWarning("NcbLocalMusicListPlayer", "seek %d", position);
        Logger.logObject(audioPlayer);
        audioPlayer.seekTo(position);
        // Marks the seek so that onSeekCompleted forwards it.
        seekPending = true;
    }

    /**
     * Folder selection for a playback request. path is the folder passed to the random and
     * first/last lookups in ContentListTask, and a null target makes a list task end early.
     */
    public static class PlayTarget {

        /**
         * インデックス
         */
        public int index;

        /**
         * パス
         */
        public String path = null;

        /**
         * コンストラクタ
         *
         * @param index インデックス
         * @param path パス
         */
        public PlayTarget(int index, String path) {
            this.index = index;
            this.path = path;
        }
    }

    /**
     * アルバムアートの更新と再生準備
     *
     */
    private class AlbumArtTask implements Runnable {
        /**
         * The record whose art is loaded; it is compared by media ID with currentContent to tell
         * whether the task is still current.
         */
        private MediaRecord content = null;
        /**
         * Set by cancel(); checked before the art load, after it, and again before an automatic
         * advance.
         */
        private boolean cancelled = false;
        /**
         * True from construction until the task ends, including while it waits in the queue.
         */
        private boolean running = false;

        /**
         * コンストラクタ
         *
         * @param content 対象コンテンツ
         */
        public AlbumArtTask(MediaRecord content) {
            this.content = content;
            running = true;
        }

        /**
         * プレイヤーを準備します。
         *
         * @return 準備に失敗し、かつ再生中の場合true
         */
        private boolean prepareAudio() {
            // Returns true only when the load failed while playState is 1, which tells run() to
            // advance.
            boolean result = false;
            // Loads the current content's file, not the record this task holds; the caller
            // has already checked that the two share a media ID.
            if (audioPlayer.load(currentContent.getFilePath())) {
                // A successful load ends the pending reset, so later wraps at the folder's end
                // follow the loop mode again.
                resetPending = false;
                // The file is started and then paused unless playState is 1, so when play was not
                // requested the track stays loaded but paused.
                audioPlayer.play();
                if (playState != 1) {
                    audioPlayer.pause();
                }
                synchronized (listenersLock) {
                    for (PlayerListener listener : listeners) {
                        listener.onPlayStateChanged(false);
                    }
                }
            } else {
                synchronized (listenersLock) {
                    for (PlayerListener listener : listeners) {
                        // Error type 1 marks a file that could not be loaded.
                        listener.onPlayError(1);
                    }
                }
                result = playState == 1;
            }
            return result;
        }

        /**
         * タスクの生存可否
         *
         * @return true:生存中
         */
        public boolean isRunning() {
            return running;
        }

        /**
         * タスク中断
         */
        public void cancel() {
            cancelled = true;
        }

        /**
         * 実処理
         */
        @Override
        public void run() {
            // A task cancelled while still queued ends without loading anything.
            if (cancelled) {
                Logger.logWarning("NcbLocalMusicListPlayer", "UpdateAlbumArtTask abort start");
                running = false;
                return;
            }

            // Runs on the album-art thread, and albumArtLoaded is set even when the loader returns
            // null.
            albumArt = ContentLoader.getInstance().loadAlbumArt(context, content);
            albumArtLoaded = true;
            synchronized (listenersLock) {
                for (PlayerListener listener : listeners) {
                    listener.onAlbumArtLoading();
                }
            }

            // Cancellation during the art load stops the task before it touches the audio player.
            if (cancelled) {
                Logger.logWarning("NcbLocalMusicListPlayer", "UpdateAlbumArtTask abort get thumbnail");
                running = false;
                return;
            }

            boolean playable = false;
            // Audio is prepared only if the current record has not changed since this task was
            // created.
            if (content.getMediaId() == currentContent.getMediaId()) {

                playable = prepareAudio();

                synchronized (listenersLock) {
                    for (PlayerListener listener : listeners) {
                        listener.onAlbumArtLoaded();
                    }
                }
            }
            // running is cleared before the sleep, so play(), pause() and ContentListTask treat
            // the task as finished during its last second.
            running = false;

            // Within this one-second pause, a new request can set contentSwitchPending or cancel
            // this task, and either one stops the advance below. The advance also needs the record
            // to be still current and prepareAudio to have reported a failed load while playing.
            SystemClock.sleep(1000);
            //再生準備に失敗した場合は次のコンテンツへ進みます
            //ただし、タスクの中断通知が来ている場合は除きます
            if (!cancelled
                    && !contentSwitchPending
                    && content.getMediaId() == currentContent.getMediaId()
                    && playable) {
                // autoNextContent runs on this executor thread, so the next AlbumArtTask it queues
                // waits until this run returns.
                autoNextContent();
            }
        }
    }

    /**
     * リスト更新タスク
     *
     */
    private class ContentListTask implements Runnable {
        /**
         * true makes the task stop playback and restart it on the record it found.
         */
        private boolean resetPlayback = false;
        private boolean cancelled = false;

        /**
         * Snapshot of playTarget when the task was created; its path is used for the random and
         * first/last lookups.
         */
        private PlayTarget target;

        /**
         * True from construction until run() returns; changeContent refuses switches while it is
         * set.
         */
        private boolean running = false;

        /**
         * コンストラクタ
         *
         * @param resetPlayback 再生リセット
         */
        public ContentListTask(boolean resetPlayback, PlayTarget target) {
            this.resetPlayback = resetPlayback;
            this.target = target;

            running = true;
        }

        /**
         * 再生対象のメタデータを取得
         *
         * @param currentId 再生対象ID
         */
        private void loadCurrentContent(long currentId) {
            // Builds a one-record window at position 0, or leaves contentList null on failure,
            // which makes run() end the task.
            if (PlayerSettings.getInstance().isShuffle()) {
                //ランダム再生の場合

                MediaRecord currentContent;

                // currentId -1, as after a shuffle wrap, asks for a random record in the folder;
                // any other ID is looked up directly.
                if (currentId != -1) {
                    currentContent = ContentLoader.getInstance().findMediaById(context, currentId);
                } else {
                    try {
                        currentContent = ContentLoader.getInstance().findRandomInFolder(context, target.path);

                    } catch (Exception e) {
                        // A failed random lookup turns shuffle off and reports error 3, and
                        // contentList stays null.
                        Logger.logException(e);
                        Logger.logVoid();
                        PlayerSettings.getInstance().setShuffle(false);
                        synchronized (listenersLock) {
                            for (PlayerListener listener : listeners) {
                                listener.onPlayError(3);
                            }
                        }
                        return;
                    }
                }
                // An unknown ID stops playback, clears currentId and reports error 0.
                if (currentContent == null) {
                    LocalMusicListPlayer.this.currentId = -1;

                    stop();

                    synchronized (listenersLock) {
                        for (PlayerListener listener : listeners) {
                            listener.onPlayError(0);
                        }
                    }
                } else {
                    // position is set to 0 even without a reset, and loadFrontContent shifts it
                    // afterwards.
                    position = 0;
                    contentList = new ArrayList<MediaRecord>();
                    contentList.add(currentContent);
                    // In shuffle mode the current record heads the window, so firstId is its ID,
                    // and updateBoundaryIds leaves it unchanged.
                    firstId = contentList.get(0).getMediaId();
                }

            } else {
                //順次再生の場合

                MediaRecord currentContent = ContentLoader.getInstance().findMediaById(context, currentId);
                // Same failure handling as in shuffle mode. Here firstId is left for
                // updateBoundaryIds to set.
                if (currentContent == null) {
                    LocalMusicListPlayer.this.currentId = -1;

                    stop();

                    synchronized (listenersLock) {
                        for (PlayerListener listener : listeners) {
                            listener.onPlayError(0);
                        }
                    }
                } else {
                    position = 0;
                    contentList = new ArrayList<MediaRecord>();
                    contentList.add(currentContent);
                }
            }
        }

        /**
         * リスト前方のメタデータを取得
         *
         * @param currentId 再生対象ID
         */
        private void loadFrontContent(long currentId) {
            // Only in order mode: records before the current one are requested with a limit of 50.
            // The first one returned is dropped, and the rest are reversed and put in front.
            if (!PlayerSettings.getInstance().isShuffle()) {
                // ランダム再生の場合はこの処理の必要なし
                List<MediaRecord> frontList = ContentLoader.getInstance().findSiblings(context, currentId, true, false, 50);
                if (!frontList.isEmpty()) {
                    frontList.remove(0);
                    Collections.reverse(frontList);

                    int frontSize = frontList.size();
                    // The current record moves right by the number added, and position follows it.
                    // Example: adding 49 records puts the current one at index 49.
                    position = frontSize;

                    contentList.addAll(0, frontList);
                }
            }
        }

        private MediaRecord findFirstContent() {
            MediaRecord content;

            // Shuffle returns null, so firstId keeps the value that loadCurrentContent set.
            if (PlayerSettings.getInstance().isShuffle()) {
                content = null;
            } else {
                content = ContentLoader.getInstance().findFirstInFolder(context, target.path, true);
            }

            return content;
        }

        /**
         * リスト後方のメタデータを取得
         *
         * @param currentId 再生対象ID
         */
        private void loadBackContent(long currentId) {
            if (PlayerSettings.getInstance().isShuffle()) {
                // Shuffle asks for 99 random records from target.path, passing firstId, and
                // appends them. lastId becomes the ID of the window's last record, which is where
                // autoNextContent wraps.
                final int size = 99;
                try {
                    List<MediaRecord> backList = ContentLoader.getInstance().findRandomSiblings(context, target.path, firstId, size);
                    contentList.addAll(backList);
                    // If nothing was appended, lastId is the current record's own ID.
                    lastId = contentList.get(contentList.size() - 1).getMediaId();

                } catch (Exception e) {
                    // A failure turns shuffle off and reports error 3, and lastId stays -1.
                    Logger.logException(e);
                    PlayerSettings.getInstance().setShuffle(false);
                    synchronized (listenersLock) {
                        for (PlayerListener listener : listeners) {
                            listener.onPlayError(3);
                        }
                    }
                    return;
                }
            } else {

                // Order mode requests 100 minus the current size. Example: after a front load of
                // 49 the size is 50, so 50 are requested, and the first one returned is dropped
                // before the rest are appended.
                int size = contentList.size();
                List<MediaRecord> backList = ContentLoader.getInstance().findSiblings(context, currentId, false, true, 100 - size);
                if (!backList.isEmpty()) {
                    backList.remove(0);
                }
                // size equals the list's length here, so the records go at the end.
                contentList.addAll(size, backList);
            }

            for (int i = 0; i < contentList.size(); i++) {
                Logger.logError("NcbLocalMusicListPlayer", "content %d : id=%d\n", i + 1, contentList.get(i).getMediaId());
            }
        }

        /**
         * Shuffle returns null, so in that mode lastId is set only by loadBackContent; in order
         * mode the result is the last record of target.path.
         */
        private MediaRecord findLastContent() {
            MediaRecord content;

            if (PlayerSettings.getInstance().isShuffle()) {
                content = null;
            } else {
                content = ContentLoader.getInstance().findFirstInFolder(context, target.path, false);
            }

            return content;
        }

        /**
         * 先頭ID, 末尾IDを取得
         *
         * @param currentId 再生対象ID
         */
        private void updateBoundaryIds(long currentId) {
            // Runs after onContentListReady, so in order mode firstId and lastId are still -1 when
            // that callback fires.
            MediaRecord first = findFirstContent();
            if (first != null) {
                firstId = first.getMediaId();
            }

            MediaRecord last = findLastContent();
            if (last != null) {
                lastId = last.getMediaId();
            }
        }

        /**
         * タスクの生存可否
         *
         * @return true:生存中
         */
        public boolean isRunning() {
            return running;
        }

        /**
         * タスク中断
         */
        public void cancel() {
            cancelled = true;
        }

        /**
         * 実処理
         */
        @Override
        public void run() {
            // startTime measures the wait for a running AlbumArtTask, and startTime1 measures the
            // load itself.
            final long startTime = SystemClock.elapsedRealtime();

            // Both flags are raised before the wait, so isUpdatingContentList() is true from the
            // start. Every exit below clears whichever flag is still set.
            LocalMusicListPlayer.this.contentListUpdating = true;
            LocalMusicListPlayer.this.contentListLoading = true;

            //アルバムアート更新タスクの終了を待つ
            while (albumArtTask != null && albumArtTask.isRunning()) {
                // Polls every 100 ms until the running AlbumArtTask finishes, and only then
                // touches the list. Cancellation or a null target ends the task during the wait.
                if (cancelled || target == null) {
                    Logger.logWarning("NcbLocalMusicListPlayer", "UpdateContentListTask abort start");
                    LocalMusicListPlayer.this.contentListUpdating = false;
                    LocalMusicListPlayer.this.contentListLoading = false;
                    running = false;
                    return;
                }

                SystemClock.sleep(100);

                long currentTime = SystemClock.elapsedRealtime();
                Logger.logWarning("NcbLocalMusicListPlayer", "UpdateContentListTask star wait %d msec", currentTime - startTime);
            }

            //再生中の場合は一旦停止
            boolean playing = false;
            // With a reset while playing, playback is stopped and playing remembers it, so
            // playState can return to 1 once the new record is chosen.
            if (resetPlayback
                    && (getPlayState() == 1)) {
                stop();
                playing = true;
            }

            //取得処理を中断
            if (cancelled || target == null) {
                Logger.logWarning("NcbLocalMusicListPlayer", "UpdateContentListTask abort start");
                LocalMusicListPlayer.this.contentListUpdating = false;
                LocalMusicListPlayer.this.contentListLoading = false;
                running = false;
                return;
            }

            final long startTime1 = SystemClock.elapsedRealtime();

            //再生対象ID
            final long currentId = LocalMusicListPlayer.this.currentId;

            //リスト取得処理の成否判定を初期化
            firstId = -1;
            // Until loadCurrentContent finishes, the list is null, so nextContent and
            // previousContent do nothing meanwhile.
            lastId = -1;
            contentList = null;


            //再生対象コンテンツの情報を取得
            loadCurrentContent(currentId);
            // A failed lookup has already reported its error, and the task ends with both flags
            // cleared.
            if (contentList == null) {
                Logger.logWarning("NcbLocalMusicListPlayer", "UpdateContentListTask contentList null");
                LocalMusicListPlayer.this.contentListUpdating = false;
                LocalMusicListPlayer.this.contentListLoading = false;
                running = false;
                return;
            }

            //---再生対象を確定

            //取得処理を中断
            if (cancelled) {
                Logger.logWarning("NcbLocalMusicListPlayer", "UpdateContentListTask abort setupCurrentContent");
                LocalMusicListPlayer.this.contentListUpdating = false;
                LocalMusicListPlayer.this.contentListLoading = false;
                running = false;
                return;
            }

            // From here on, autoNextContent and a finishing AlbumArtTask may advance again.
            contentSwitchPending = false;
            // With a reset, the found record (position is 0 here) becomes current and its ID
            // replaces the requested one. Without a reset, the current record and playback are
            // left alone.
            if (resetPlayback) {
                currentContent = contentList.get(position);
                Logger.logObject(currentContent);

                LocalMusicListPlayer.this.currentId = currentContent.getMediaId();
                //アルバムアートの取得状況を設定
                albumArtLoaded = false;
                albumArt = null;

                synchronized (listenersLock) {
                    for (PlayerListener listener : listeners) {
                        listener.onContentChanged();
                    }
                }
                // Restores playState 1, which stop() above set to 0, so the new AlbumArtTask plays
                // the record.
                if (playing) {
                    playState = 1;
                }

                //アルバムアート取得タスクを開始
                startAlbumArtTask();
            }

            //再生対象確定を通知
            synchronized (listenersLock) {
                // Fires once the current record is fixed, before the boundaries and the rest of
                // the window are loaded.
                for (PlayerListener listener : listeners) {
                    listener.onContentListReady();
                }
            }

            updateBoundaryIds(currentId);

            //取得処理を中断
            if (cancelled) {
                Logger.logWarning("NcbLocalMusicListPlayer", "UpdateContentListTask abort first/last");
                LocalMusicListPlayer.this.contentListUpdating = false;
                LocalMusicListPlayer.this.contentListLoading = false;
                running = false;
                return;
            }

            //---リストの前方を読み込み
            loadFrontContent(currentId);

            // contentListUpdating ends after the front half, and contentListLoading only after the
            // back half.
            LocalMusicListPlayer.this.contentListUpdating = false;

            //取得処理を中断
            if (cancelled) {
                Logger.logWarning("NcbLocalMusicListPlayer", "UpdateContentListTask abort frontContent");
                LocalMusicListPlayer.this.contentListLoading = false;
                running = false;
                return;
            }

            //---リストの後方を読み込み
            loadBackContent(currentId);


            // Cleared before onContentListUpdated, so a listener that checks
            // isUpdatingContentList() in the callback sees false.
            LocalMusicListPlayer.this.contentListLoading = false;
            //リスト取得完了を通知
            synchronized (listenersLock) {
                for (PlayerListener listener : listeners) {
                    listener.onContentListUpdated();
                }
            }
            long endTime = SystemClock.elapsedRealtime();
            Logger.logWarning("NcbLocalMusicListPlayer", "updateContentList time = %d msec", endTime - startTime1);

            // running stays true until the very end, so changeContent refuses switches for the
            // task's whole run.
            running = false;
        }
    }
}
