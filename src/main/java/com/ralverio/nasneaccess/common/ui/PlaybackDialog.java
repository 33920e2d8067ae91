/*
 * Shows and controls playback of the LocalMusicListPlayer singleton: every button, the seek bar,
 * the queue list and the album art read from or write to that one player, so the dialog keeps
 * little state of its own beyond seekState, seekPosition and the cached totals. The constructor
 * only wires listeners. startUpdates syncs the views from the player, rebuilds the queue adapter,
 * starts a UsageLoader for the folder's track count and total length, and schedules a 500 ms tick
 * that refreshes the seek bar through mUiHandler. stopUpdates shuts down the executors that
 * startUpdates creates and drops the handler.
 */
package com.ralverio.nasneaccess.common.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.CompatUtils;
import com.ralverio.nasneaccess.common.LocalMusicListPlayer;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.media.ContentLoader;
import com.ralverio.nasneaccess.media.MediaRecord;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 楽曲再生画面の処理を担うクラスです。
 *
 * プレーヤーダイアログ表示時に利用してください。
 */
public class PlaybackDialog extends PlayerDialog {

    /**
     * コンストラクタ。
     *
     * @param context 親Activityのコンテキスト
     * @param playedBefore すでに再生を行ったかどうかのフラグ
     * @param callback 閉じるボタン押下時にコールされるコールバック
     */
    public PlaybackDialog(Context context, boolean playedBefore, BaseDialog.DismissListener callback) {
        // The findViewById calls below rely on the parent constructor having set the
        // dialog_playback layout.
        super(context, R.layout.dialog_playback, R.style.PlaybackDialogTheme, callback);

        mContext = context;
        // mainHandler is bound to the constructing thread's looper, and UsageLoader posts its
        // results through it.
        mainHandler = new Handler();
        // When true, a play state of 0 is treated like state 1 (playing) by the toggle button and
        // by updateButtons.
        autoPlay = playedBefore;

        ImageView btnP = (ImageView) this.findViewById(R.id.btnPrev);
        if (null != btnP) {
            btnP.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Every control handler returns early when UiUtility.shouldRefresh reports
                    // false, so that click plays no sound and makes no player call.
                    if (UiUtility.shouldRefresh() == false) {
                        return;
                    }
                    // Sound 14 is shared by the previous, next, loop, shuffle and list taps; pause
                    // and play use 13 and 12.
                    SoundEffectManager.getInstance().play(14);
                    LocalMusicListPlayer.getInstance().previousContent();
                }
            });
        }

        btnP = (ImageView) this.findViewById(R.id.btnNext);
        if (null != btnP) {
            btnP.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (UiUtility.shouldRefresh() == false) {
                        return;
                    }
                    SoundEffectManager.getInstance().play(14);
                    LocalMusicListPlayer.getInstance().nextContent();
                }
            });
        }

        btnP = (ImageView) this.findViewById(R.id.btnPlay);
        if (null != btnP) {
            btnP.setOnClickListener(new View.OnClickListener() {

                /* (非 Javadoc)
                 * @see android.view.View.OnClickListener#onClick(android.view.View)
                 */
                public void onClick(View v) {
                    if (UiUtility.shouldRefresh() == false) {
                        return;
                    }
                    
                    // 1: 再生中
                    if (LocalMusicListPlayer.getInstance().getPlayState() == 1) {
                        SoundEffectManager.getInstance().play(13);

                        LocalMusicListPlayer.getInstance().pause();
                    } else {
                        SoundEffectManager.getInstance().play(12);

                        // Any state other than 1 starts playback, including a paused or stopped
                        // player.
                        LocalMusicListPlayer.getInstance().play();
                    }

                    // Swaps the play button, info background and toggle icons at once;
                    // updateButtons does not read its argument.
                    updateButtons(false);
                }
            });
        }

        final ImageView btnL = (ImageView) this.findViewById(R.id.btnLoop);
        if (null != btnL) {
            btnL.setOnClickListener(new View.OnClickListener() {

                /* (非 Javadoc)
                 * @see android.view.View.OnClickListener#onClick(android.view.View)
                 */
                public void onClick(View v) {
                    if (UiUtility.shouldRefresh() == false) {
                        return;
                    }

                    SoundEffectManager.getInstance().play(14);

                    // ループモードを 0 → 1 → 2 → 0 の順に切り替える
                    switch (LocalMusicListPlayer.getInstance().getLoopMode()) {
                        // The icon and selected flag set for each mode must match the mapping
                        // startUpdates applies, since that mapping restores the button when the
                        // dialog is reopened.
                        case 0:
                            LocalMusicListPlayer.getInstance().setLoopPlay(1);
                            btnL.setImageResource(R.drawable.selector_btn_loop_all);
                            btnL.setSelected(true);
                            break;
                        case 1:
                            LocalMusicListPlayer.getInstance().setLoopPlay(2);
                            btnL.setImageResource(R.drawable.selector_btn_loop_single);
                            btnL.setSelected(true);
                            break;
                        case 2:
                            LocalMusicListPlayer.getInstance().setLoopPlay(0);
                            btnL.setImageResource(R.drawable.selector_btn_loop_none);
                            btnL.setSelected(false);
                            break;
                        // An unrecognised mode only logs; the player and the icon stay unchanged.
                        default:
                            Logger.logVoid();
                    }
                }
            });
        }

        final ImageView btnS = (ImageView) this.findViewById(R.id.btnShuffle);
        if (null != btnS) {
            btnS.setOnClickListener(new View.OnClickListener() {

                /* (非 Javadoc)
                 * @see android.view.View.OnClickListener#onClick(android.view.View)
                 */
                public void onClick(View v) {
                    if (UiUtility.shouldRefresh() == false) {
                        return;
                    }

                    SoundEffectManager.getInstance().play(14);

                    // The new shuffle state is the inverse of the button's selected flag, not a
                    // value read from the player, so the two stay aligned only because
                    // startUpdates copies isShuffleEnabled into that flag.
                    boolean newState = btnS.isSelected() == false;
                    btnS.setSelected(newState);
                    LocalMusicListPlayer.getInstance().setShufflePlay(newState);
                }
            });
        }

        SeekBar sBar = (SeekBar) this.findViewById(R.id.seekPos);
        if (null != sBar) {
            sBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                    // Only user drags are handled here: the setProgress call inside updateSeekBar
                    // arrives with fromTouch false, so the redraw below does not loop back.
                    // Setting seekState to 1 also stops the periodic tick from overwriting the
                    // bar.
                    if (fromTouch) {
                        // 1: シーク操作中
                        seekState = 1;
                        seekPosition = progress;
                        // The bar and the time label follow the finger at once, but the player is
                        // asked to seek only when the drag ends.
                        updateSeekBar(seekPosition);
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                    seekBar.invalidate();
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                    // A seek is sent only when a drag changed progress and set seekState to 1; a
                    // touch that never moved the thumb sends nothing.
                    if (seekState == 1) {
                        // 念のため最大値を超えてないかを確認
                        int maxPosition = LocalMusicListPlayer.getInstance().getCurrentPosition();
                        // Clamps to one below the bar maximum, which updateSeekBar also takes from
                        // getCurrentPosition: with a maximum of 180000, a drag to 180000 becomes
                        // 179999. A maximum of 0 or less skips the clamp.
                        if (seekPosition >= maxPosition &&
                                maxPosition > 0) {
                            seekPosition = maxPosition - 1;
                        }
                        // 2: シーク要求済み
                        seekState = 2;
                        // seekState is left at 2 after this; the handler in startUpdates moves the
                        // bar again only when seekState is 0.
                        LocalMusicListPlayer.getInstance().seek(seekPosition);
                    }
                }
            });

            Drawable thumb = CompatUtils.getDrawable(context, R.drawable.selector_seek_thumb);
            int width = thumb.getIntrinsicWidth();
            int height = thumb.getIntrinsicHeight();
            // The thumb is given explicit bounds at its intrinsic size before it is handed to the
            // seek bar.
            thumb.setBounds(new Rect(0, 0, width, height));
            sBar.setThumb(thumb);
            // The offset adds half the thumb width to the configured dimension: a 40 px thumb with
            // a 4 px dimension gives 24 px.
            sBar.setThumbOffset(context.getResources().getDimensionPixelSize(R.dimen.seekbar_thumb_offset) + (width / 2));
        }

        // These views receive the track count and total duration text, which UsageLoader writes on
        // the main thread.
        countView = (TextView) this.findViewById(R.id.txtRecordingCount);
        durationView = (TextView) this.findViewById(R.id.txtRecordingDuration);

        // 現在聞いている音楽のリスト表示に関する設定
        listView = (ListView) this.findViewById(R.id.listRecording);

        // A placeholder adapter with no records (null list, ids -1) gives the list an adapter
        // before startUpdates or reload builds one from the player's content list.
        queueAdapter = new RecordingListAdapter(context, null, -1L, -1L);
        listView.setAdapter(queueAdapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            /* (非 Javadoc)
             * @see android.widget.AbsListView.OnScrollListener#onScroll(android.widget.AbsListView, int, int, int)
             */
            public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
                // Passes the first visible row and the visible row count to the adapter whenever
                // the list scrolls.
                if (queueAdapter != null) {
                    queueAdapter.setCurrentPage(firstVisible, visibleCount);
                }
            }

            /* (非 Javadoc)
             * @see android.widget.AbsListView.OnScrollListener#onScrollStateChanged(android.widget.AbsListView, int)
             */
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 特に利用しない
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SoundEffectManager.getInstance().play(14);

                // getRecordId yields -1 for loading-marker rows, but those rows report isEnabled
                // false, so ListView does not deliver their clicks here.
                int itemId = queueAdapter.getRecordId(position);
                LocalMusicListPlayer.getInstance().changeContent(itemId);
            }
        });

        loadingIndicator = (ImageView) this.findViewById(R.id.indicatorList);

        toggleButton = (ImageView) this.findViewById(R.id.btnToggle);
        toggleButton.setOnClickListener(new View.OnClickListener() {

            /* (非 Javadoc)
             * @see android.view.View.OnClickListener#onClick(android.view.View)
             */
            @Override
            public void onClick(View v) {
                // This is the same condition updateButtons uses to pick icons. While playing, or
                // stopped with autoPlay set, the button closes the dialog through the dismiss
                // listener; in any other state it aborts the player instead.
                int state = LocalMusicListPlayer.getInstance().getPlayState();
                if (state == 1 || (state == 0 && autoPlay)) {
                    if (dismissListener != null) {
                        dismissListener.onDismiss(PlaybackDialog.this);
                    }
                } else {
                    LocalMusicListPlayer.getInstance().abort();
                }
            }
        });
    }

    /**
     * シークバーの表示を更新する。
     * @param displayPosition 表示に利用する音楽の再生位置
     */
    private void updateSeekBar(int displayPosition) {
        // The value from getCurrentPosition serves as both the bar maximum and the length label. A
        // displayPosition above it is clamped, so the bar and labels never show a position past
        // it.
        int duration = LocalMusicListPlayer.getInstance().getCurrentPosition();
        if (displayPosition > duration) {
            displayPosition = duration;
        }

        SeekBar sBar = (SeekBar) this.findViewById(R.id.seekPos);
        if (sBar != null) {
            sBar.setProgress(displayPosition);
            sBar.setMax(duration);
        }

        TextView t3 = (TextView) this.findViewById(R.id.txtPos);
        if (t3 != null) {
            // Positions are in milliseconds and formatDuration takes whole seconds, so 125999 ms
            // becomes 125.
            String curPos = UiUtility.formatDuration(mContext, displayPosition / 1000);
            t3.setText(curPos);
        }
        t3 = (TextView) this.findViewById(R.id.txtLen);
        if (t3 != null) {
            String maxPos = UiUtility.formatDuration(mContext, duration / 1000);
            // The length label, and the marquee setup below it, are touched only when the
            // formatted maximum differs from the text already shown. On the 500 ms tick this means
            // once per change of track length.
            if (maxPos == null || maxPos.compareTo(t3.getText().toString()) == 0) {
                // 最大値に変更なし
            } else {
                t3.setText(maxPos);

                TextView t2 = (TextView) this.findViewById(R.id.txtArtistName);
                if (t2 != null) {
                    /* 文字数が大きい場合にマーキングの処理
                     * 1. SingleLineを設定
                     * 2. selected有効化
                     * 3. 無限にマーキングされるのを有効に
                     */
                    t2.setSingleLine();
                    t2.setSelected(true);
                    // A repeat limit of -1 scrolls a long artist name forever; when the length is
                    // 0 or unknown, the marquee is given 0 repeats.
                    if (duration > 0) {
                        t2.setMarqueeRepeatLimit(-1);
                    } else {
                        t2.setMarqueeRepeatLimit(0);
                    }
                }
            }
        }
    }

    // ListView表示のアダプター
    private RecordingListAdapter queueAdapter = null;

    /*
     * (非 Javadoc)
     *
     * @see android.app.Dialog#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /* (非 Javadoc)
     * @see android.app.Dialog#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * UI更新と集計の取得を開始します。
     */
    @SuppressLint("HandlerLeak")
    @Override
    protected void startUpdates() {
        // The window animation style is applied each time updates start.
        getWindow().setWindowAnimations(R.style.SequentialAnimation);

        // The handler is created on the thread that calls startUpdates, so handleMessage runs
        // there while the ticks come from the scheduler thread. @SuppressLint silences the lint
        // warning for this non-static anonymous Handler.
        mUiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // シーク操作中でなければ再生位置を反映
                int position;
                // Skips the refresh while seekState is not 0, so neither a drag nor a requested
                // seek is overwritten; getDuration supplies the position that is shown.
                if (seekState == 0) {
                    position = LocalMusicListPlayer.getInstance().getDuration();
                    updateSeekBar(position);
                }
            }
        };

        // Brings the titles, album art, buttons, loop icon and shuffle flag in line with the
        // player before the periodic tick starts.
        refreshTitles();

        updateThumbnail(LocalMusicListPlayer.getInstance().isAlbumArtLoaded(), true);

        updateButtons(false);

        final ImageView btnL = (ImageView) this.findViewById(R.id.btnLoop);
        if (null != btnL) {
            // Maps the stored loop mode to the same icon and selected state that the loop button's
            // click handler sets: 0 none, 1 all, 2 single.
            switch (LocalMusicListPlayer.getInstance().getLoopMode()) {
                case 0:
                    btnL.setImageResource(R.drawable.selector_btn_loop_none);
                    btnL.setSelected(false);
                    break;
                case 1:
                    btnL.setImageResource(R.drawable.selector_btn_loop_all);
                    btnL.setSelected(true);
                    break;
                case 2:
                    btnL.setImageResource(R.drawable.selector_btn_loop_single);
                    btnL.setSelected(true);
                    break;
                default:
                    Logger.logVoid();
            }
        }

        final ImageView btnS = (ImageView) this.findViewById(R.id.btnShuffle);
        if (null != btnS) {
            // The shuffle button's selected flag is the only record of shuffle state that its
            // click handler reads, so it is copied from the player here.
            btnS.setSelected(LocalMusicListPlayer.getInstance().isShuffleEnabled());
        }

        // task executor
        loadExecutor = Executors.newSingleThreadExecutor();
        // A value of -1 in either cached total means UsageLoader has not delivered results yet;
        // once both are set, reopening reuses them without a new query. Any earlier loader is
        // cancelled first, so it stops at its next cancellation check.
        if (totalCount == -1 || totalDuration == -1) {
            if (loadTask != null) {
                loadTask.cancel();
                loadTask = null;
            }
            loadTask = new UsageLoader(LocalMusicListPlayer.getInstance().getPlayTarget());
            loadExecutor.submit(loadTask);
        }

        // While the player is still building its content list, the old adapter is kept. Otherwise
        // the old adapter is released, which cancels its pending loads, and replaced with one over
        // the current list and its first and last ids, and the list is then scrolled to the
        // playing record.
        if (LocalMusicListPlayer.getInstance().isUpdatingContentList() == false) {
            ArrayList<MediaRecord> list = LocalMusicListPlayer.getInstance().getContentList();
            long topId = LocalMusicListPlayer.getInstance().getFirstId();
            long lastId = LocalMusicListPlayer.getInstance().getLastId();
            if (null != queueAdapter) {
                queueAdapter.release();
            }
            queueAdapter = new RecordingListAdapter(mContext, list, topId, lastId);
            listView.setAdapter(queueAdapter);
            scrollToCurrent();
        }

        // Clearing the drawable first makes the following setImageResource load the indicator
        // drawable again, even if the same resource was set before.
        loadingIndicator.setImageDrawable(null);
        loadingIndicator.setImageResource(R.drawable.list_loading_indicator);
        // The frame animation is started from a posted runnable so that it begins once the view
        // has been attached; calling stop and then start restarts it from its first frame.
        loadingIndicator.post(new Runnable() {
            public void run() {
                AnimationDrawable frameAnimation = (AnimationDrawable) loadingIndicator.getDrawable();
                frameAnimation.stop();
                frameAnimation.start();
                // The indicator stays visible only while the player is still updating its content
                // list.
                if (LocalMusicListPlayer.getInstance().isUpdatingContentList() == false) {
                    loadingIndicator.setVisibility(View.GONE);
                } else {
                    loadingIndicator.setVisibility(View.VISIBLE);
                }
            }
        });

        // hook to UI
        updateExecutor = Executors.newScheduledThreadPool(1);
        // Uses a fixed delay with no initial wait: every 500 ms the scheduler thread only posts an
        // empty message, and the handler does the view work.
        updateExecutor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // stopUpdates sets mUiHandler to null, so a tick that runs after that sends
                // nothing.
                if (mUiHandler != null) {
                    mUiHandler.sendMessage(mUiHandler.obtainMessage());
                }
            }
        }, 0, 500, TimeUnit.MILLISECONDS);

    }

    /**
     * 再生状態に応じて再生ボタンと切り替えボタンの表示を更新します。
     */
    @Override
    public void updateButtons(boolean ignored) {
        ImageView btnP = (ImageView) this.findViewById(R.id.btnPlay);
        RelativeLayout infoLayout = (RelativeLayout) this.findViewById(R.id.layoutInfo);

        int state = LocalMusicListPlayer.getInstance().getPlayState();
        // Playing, or stopped with autoPlay set, shows the pause background with the startstop and
        // playback icons; every other state shows the play set.
        if (state == 1 || (state == 0 && autoPlay)) {
            infoLayout.setBackgroundResource(R.drawable.box_pause);
            btnP.setImageResource(R.drawable.selector_btn_startstop);
            toggleButton.setImageResource(R.drawable.selector_btn_playback);
        } else {
            infoLayout.setBackgroundResource(R.drawable.box_play);
            btnP.setImageResource(R.drawable.selector_btn_pause);
            toggleButton.setImageResource(R.drawable.selector_btn_player);
        }

        // Each play-state change also rechecks which controls are usable.
        refreshControls();
    }

    /**
     * アルバムアートと読み込み中表示を更新します。
     */
    @Override
    public void updateThumbnail(boolean available, boolean loading) {
        ImageView thumbnail = (ImageView) this.findViewById(R.id.imgAlbumArt);
        ImageView artLoader = (ImageView) this.findViewById(R.id.indicatorArt);

        // With art loaded, the player's drawable is shown, or a fixed icon when it has none, and
        // the loading spinner is stopped and hidden.
        if (available) {
            if (thumbnail != null) {
                Drawable thumbnailArt = LocalMusicListPlayer.getInstance().getAlbumArt();
                if (thumbnailArt == null) {
                    thumbnail.setImageResource(R.drawable.ico_playback_now1);
                } else {
                    thumbnail.setImageDrawable(thumbnailArt);
                }
            }
            if (artLoader != null) {
                artLoader.clearAnimation();
                artLoader.setVisibility(View.GONE);
            }
        } else {
            if (thumbnail != null) {
                thumbnail.setImageResource(R.drawable.thumbnail_now_playing);
            }
            if (artLoader != null) {
                // The spinner animation is restarted when the spinner was not yet visible or when
                // loading forces a restart; otherwise a running spin continues undisturbed.
                if (artLoader.getVisibility() != View.VISIBLE || loading) {
                    Animation thumbAnimation = AnimationUtils.loadAnimation(mContext, R.anim.indicator_loading);
                    artLoader.startAnimation(thumbAnimation);
                }
                artLoader.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * UI更新と集計の取得を停止します。
     */
    @Override
    protected void stopUpdates() {
        // Stops the tick first and then drops the handler. The loader is flagged as cancelled
        // before its executor is shut down, so a running count stops at its next check instead of
        // posting totals.
        updateExecutor.shutdownNow();
        mUiHandler = null;

        if (loadTask != null) {
            loadTask.cancel();
            loadTask = null;
        }
        loadExecutor.shutdownNow();
    }

    /**
     * タイトル、アーティスト名、アルバム名、再生位置を変更します。
     */
    @Override
    public void refreshTitles() {
        TextView t2;
        String text;

        // update View
        // Artist Name
        t2 = (TextView) this.findViewById(R.id.txtArtistName);
        // Each label falls back to a placeholder string when the player returns null or an empty
        // string; the artist label uses text_unknown_title as its fallback.
        if (t2 != null) {
            text = LocalMusicListPlayer.getInstance().getCurrentArtist();
            if (text != null && text.isEmpty() == false) {
                t2.setText(text);
            } else {
                t2.setText(mContext.getString(R.string.text_unknown_title));
            }
        }

        // Path
        t2 = (TextView) this.findViewById(R.id.txtPathName);
        if (t2 != null) {
            text = LocalMusicListPlayer.getInstance().getCurrentPath();
            if (text != null && text.isEmpty() == false) {
                t2.setText(text);
            } else {
                t2.setText(mContext.getString(R.string.text_unknown_path));
            }
        }

        // Album
        t2 = (TextView) this.findViewById(R.id.txtAlbumName);
        if (t2 != null) {
            text = LocalMusicListPlayer.getInstance().getCurrentAlbum();
            if (text != null && text.isEmpty() == false) {
                t2.setText(text);
            } else {
                t2.setText(mContext.getString(R.string.text_unknown_album));
            }
        }

        // Also refreshes the seek bar, with getDuration as the position, and re-marks the playing
        // row in the queue without rebinding the list.
        updateSeekBar(LocalMusicListPlayer.getInstance().getDuration());

        if (null != this.queueAdapter) {
            this.queueAdapter.refreshViews();
        }
    }

    /**
     * 前の曲/次の曲ボタン、シークバーの有効/無効を変更します。
     */
    @Override
    public void refreshControls() {
        // While the content list is still updating, every control except next is enabled once the
        // album art is loaded, and all controls are disabled before that. Once the update has
        // finished, everything is enabled, with next enabled only when the current content is not
        // the last.
        if (LocalMusicListPlayer.getInstance().isUpdatingContentList()) {
            if (LocalMusicListPlayer.getInstance().isAlbumArtLoaded()) {
                enablePlaybackControls();
            } else {
                disableControls();
            }
        } else {
            enableControls();
        }
    }

    /* (非 Javadoc)
     * @see com.ralverio.nasneaccess.common.ui.PlayerDialog#disableControls()
     */
    @Override
    public void disableControls() {
        // Disables previous, next, play, loop, shuffle and the seek bar; any of these views
        // missing from the layout is skipped.
        ImageView btnPrev = (ImageView) this.findViewById(R.id.btnPrev);
        if (null != btnPrev) {
            btnPrev.setEnabled(false);
        }

        ImageView btnNext = (ImageView) this.findViewById(R.id.btnNext);
        if (null != btnNext) {
            btnNext.setEnabled(false);
        }

        ImageView btnPlay = (ImageView) this.findViewById(R.id.btnPlay);
        if (null != btnPlay) {
            btnPlay.setEnabled(false);
        }

        ImageView btnLoop = (ImageView) this.findViewById(R.id.btnLoop);
        if (null != btnLoop) {
            btnLoop.setEnabled(false);
        }

        ImageView btnShuffle = (ImageView) this.findViewById(R.id.btnShuffle);
        if (null != btnShuffle) {
            btnShuffle.setEnabled(false);
        }

        SeekBar sBar = (SeekBar) this.findViewById(R.id.seekPos);
        if (null != sBar) {
            sBar.setEnabled(false);
        }
    }

    /* (非 Javadoc)
     * @see com.ralverio.nasneaccess.common.ui.PlayerDialog#enableControls()
     */
    @Override
    public void enableControls() {
        ImageView btnPrev = (ImageView) this.findViewById(R.id.btnPrev);
        if (null != btnPrev) {
            btnPrev.setEnabled(true);
        }

        ImageView btnNext = (ImageView) this.findViewById(R.id.btnNext);
        if (null != btnNext) {
            // Next is enabled only when the current content is not the last one.
            btnNext.setEnabled(true == (LocalMusicListPlayer.getInstance().isLastContent() == false));
        }

        ImageView btnPlay = (ImageView) this.findViewById(R.id.btnPlay);
        if (null != btnPlay) {
            btnPlay.setEnabled(true);
        }

        ImageView btnLoop = (ImageView) this.findViewById(R.id.btnLoop);
        if (null != btnLoop) {
            btnLoop.setEnabled(true);
        }

        ImageView btnShuffle = (ImageView) this.findViewById(R.id.btnShuffle);
        if (null != btnShuffle) {
            btnShuffle.setEnabled(true);
        }

        SeekBar sBar = (SeekBar) this.findViewById(R.id.seekPos);
        if (null != sBar) {
            sBar.setEnabled(true);
        }
    }

    /* (非 Javadoc)
     * @see com.ralverio.nasneaccess.common.ui.PlayerDialog#enablePlaybackControls()
     */
    @Override
    public void enablePlaybackControls() {
        ImageView btnPrev = (ImageView) this.findViewById(R.id.btnPrev);
        if (null != btnPrev) {
            btnPrev.setEnabled(true);
        }

        ImageView btnNext = (ImageView) this.findViewById(R.id.btnNext);
        if (null != btnNext) {
            // Next stays disabled here; refreshControls calls this only while the content list is
            // still updating.
            btnNext.setEnabled(false);
        }

        ImageView btnPlay = (ImageView) this.findViewById(R.id.btnPlay);
        if (null != btnPlay) {
            btnPlay.setEnabled(true);
        }

        ImageView btnLoop = (ImageView) this.findViewById(R.id.btnLoop);
        if (null != btnLoop) {
            btnLoop.setEnabled(true);
        }

        ImageView btnShuffle = (ImageView) this.findViewById(R.id.btnShuffle);
        if (null != btnShuffle) {
            btnShuffle.setEnabled(true);
        }

        SeekBar sBar = (SeekBar) this.findViewById(R.id.seekPos);
        if (null != sBar) {
            sBar.setEnabled(true);
        }
    }

    /* (非 Javadoc)
     * @see com.ralverio.nasneaccess.common.ui.PlayerDialog#showRecordings()
     */
    @Override
    public void showRecordings() {
        // Greys out the list rows through the adapter and shows the loading indicator;
        // hideRecordings undoes both.
        queueAdapter.setItemsEnabled(false);
        loadingIndicator.setVisibility(View.VISIBLE);
    }

    /* (非 Javadoc)
     * @see com.ralverio.nasneaccess.common.ui.PlayerDialog#hideRecordings()
     */
    @Override
    public void hideRecordings() {
        queueAdapter.setItemsEnabled(true);
        loadingIndicator.setVisibility(View.GONE);
    }

    /* (非 Javadoc)
     * @see com.ralverio.nasneaccess.common.ui.PlayerDialog#scrollToCurrent()
     */
    @Override
    public void scrollToCurrent() {
        // findCurrentPosition returns -1 when the playing record is not in the loaded list, and in
        // that case the list is not moved.
        int position = queueAdapter.findCurrentPosition();
        if (position != -1) {
            listView.setSelection(position);
        }
    }

    /* (非 Javadoc)
     * @see com.ralverio.nasneaccess.common.ui.PlayerDialog#reload()
     */
    @Override
    public void reload() {
        // Detaches the old adapter first, so the list does not draw from it while it is being
        // released and replaced.
        listView.setAdapter(null);

        if (LocalMusicListPlayer.getInstance().isUpdatingContentList() == false) {
            ArrayList<MediaRecord> list = LocalMusicListPlayer.getInstance().getContentList();
            long topId = LocalMusicListPlayer.getInstance().getFirstId();
            long lastId = LocalMusicListPlayer.getInstance().getLastId();
            if (null != queueAdapter) {
                queueAdapter.release();
            }
            queueAdapter = new RecordingListAdapter(mContext, list, topId, lastId);
            listView.setAdapter(queueAdapter);
            scrollToCurrent();
        }

        // Unlike startUpdates, reload always starts a new totals query, whatever totalCount and
        // totalDuration hold.
        loadExecutor = Executors.newSingleThreadExecutor();
        if (loadTask != null) {
            loadTask.cancel();
            loadTask = null;
        }
        loadTask = new UsageLoader(LocalMusicListPlayer.getInstance().getPlayTarget());
        loadExecutor.submit(loadTask);
    }

    // 総アイテム数、総時間を取得するタスク
    private class UsageLoader implements Runnable {
        /**
         * The task counts the target folder's items and sums their durations on loadExecutor;
         * source is the play target captured when the task is built.
         */
        private LocalMusicListPlayer.PlayTarget source = null;
        private boolean cancelled = false;
        /**
         * Both values stay -1 until the corresponding query returns.
         */
        private int itemCount = -1;
        private long totalSize = -1;

        public UsageLoader(LocalMusicListPlayer.PlayTarget target) {
            source = target;
        }

        /**
         * Only sets a flag. run checks it after each query, so a query already in progress still
         * completes, but its results are not posted.
         */
        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            // local sdk 経由で全アイテム数を取得する
            itemCount = ContentLoader.getInstance().countInFolder(mContext, source.path);
            // Stops before the second query when cancelled during the first.
            if (cancelled) {
                return;
            }
            // local sdk 経由で全アイテムの総時間を取得する
            totalSize = ContentLoader.getInstance().sumDurationInFolder(mContext, source.path);
            if (cancelled) {
                return;
            }

            // The text is formatted on the worker thread; the duration sum is in milliseconds and
            // is divided down to seconds, so 3600000 becomes 3600.
            final String countText = String.format(mContext.getString(R.string.text_playback_song_count), itemCount);
            final String durationText = UiUtility.formatDuration(mContext, totalSize / 1000);
            // The totals and the text views are written only on the main thread, through
            // mainHandler. Once totalCount and totalDuration leave -1, startUpdates can skip the
            // next query.
            mainHandler.post(new Runnable() {
                /* (非 Javadoc)
                 * @see java.lang.Runnable#run()
                 */
                @Override
                public void run() {
                    totalCount = itemCount;
                    countView.setText(countText);
                    totalDuration = totalSize;
                    durationView.setText(durationText);
                }
            });


        }
    }

    // 非同期で集計を取得する
    private UsageLoader loadTask = null;
}
