/*
 * Shows a full-screen music player dialog that drives the shared MusicListPlayer singleton and
 * mirrors its state on screen. The autoPlay constructor wires the transport buttons, seek bar,
 * track list and header toggle. onStart calls startUpdates, which fills titles, buttons and the
 * list, submits a LoadTask to a single-thread executor to fetch the track count and total
 * duration, and schedules a 500 ms tick that refreshes the seek bar through mUiHandler. onStop
 * calls stopUpdates, which shuts down both executors and drops the handler. The seekState field is
 * shared by the seek-bar listener, the tick and resetSeekState, so the tick does not move the bar
 * while the user drags it.
 */
package com.ralverio.nasneaccess.common.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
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
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.MusicListPlayer;
import com.ralverio.nasneaccess.content.ContentQuery;
import com.ralverio.nasneaccess.content.FileRecord;
import com.ralverio.nasneaccess.content.MediaRepository;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PlayerDialog extends BaseDialog {

    /**
     * Set only by the autoPlay constructor. The layout-id constructor leaves this, mainHandler and
     * all the view wiring unset.
     */
    protected Context mContext = null;

    /**
     * Created in startUpdates and set to null in stopUpdates. The scheduled tick checks for null,
     * so a tick that fires after stopUpdates sends nothing.
     */
    protected Handler mUiHandler = null;

    /**
     * Recreated on every startUpdates, because stopUpdates shuts the previous one down with
     * shutdownNow.
     */
    protected ScheduledExecutorService updateExecutor = null;

    /**
     * 0 means idle, 1 means the user is dragging (set in onProgressChanged), and 2 means a seek
     * was sent on release. The tick updates the bar only in state 0. resetSeekState moves 2 back
     * to 0, and resetPosition forces 0.
     */
    protected int seekState = 0;

    /**
     * Seek-bar progress chosen by the user, in the player's position units; updateSeekBar divides
     * by 1000 before formatting.
     */
    protected int seekPosition = 0;

    /**
     * Decides whether play state 0 counts as "playing" in the toggle handler and in updateButtons.
     */
    protected boolean autoPlay = true;

    protected ListView listView;

    private RecordingListAdapter2 listAdapter;

    /**
     * A fresh single-thread executor is created by each startUpdates and reload; only the current
     * one is shut down in stopUpdates.
     */
    protected ExecutorService loadExecutor = null;

    protected ImageView loadingIndicator;

    /**
     * The one LoadTask whose results may still be shown; a new task cancels the old one first.
     */
    private LoadTask loadTask = null;

    /**
     * Posts LoadTask results from the executor thread back to the thread that built the dialog.
     */
    protected Handler mainHandler = null;

    protected TextView countView, durationView;

    /**
     * -1 means "not loaded". startUpdates starts a LoadTask only while either value is -1, so once
     * a load has finished the totals are kept across stop and start. Only reload forces a fresh
     * query.
     */
    protected long totalCount = -1, totalDuration = -1;

    protected ImageView toggleButton;

    public PlayerDialog(Context context, int layoutId, int themeId, DismissListener listener) {
        super(context, layoutId, themeId, listener);
    }

    public PlayerDialog(Context context, boolean autoPlay, DismissListener listener) {
        super(context, R.layout.dialog_player, R.style.PlayerFullDialog, listener);
        mContext = context;
        mainHandler = new Handler();

        this.autoPlay = autoPlay;

        // Every button listener first asks UiUtility.shouldRefresh and ignores the tap when it
        // returns false.
        ImageView button = (ImageView)findViewById(R.id.previous);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!UiUtility.shouldRefresh()) {
                        return;
                    }
                    SoundEffectManager.getInstance().play(14);
                    MusicListPlayer.getInstance().previousContent();
                }
            });
        }

        button = (ImageView)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!UiUtility.shouldRefresh()) {
                        return;
                    }
                    SoundEffectManager.getInstance().play(14);
                    MusicListPlayer.getInstance().nextContent();
                }
            });
        }

        button = (ImageView)findViewById(R.id.pause);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!UiUtility.shouldRefresh()) {
                        return;
                    }
                    // State 1 pauses and any other state plays. updateButtons then re-reads the
                    // state to swap the icons.
                    if (MusicListPlayer.getInstance().getPlayState() == 1) {
                        SoundEffectManager.getInstance().play(13);
                        MusicListPlayer.getInstance().pause();
                    } else {
                        SoundEffectManager.getInstance().play(12);
                        MusicListPlayer.getInstance().play();
                    }
                    updateButtons(false);
                }
            });
        }

        ImageView shuffleButton = (ImageView)findViewById(R.id.shuffle);
        if (shuffleButton != null) {

            shuffleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!UiUtility.shouldRefresh()) {
                        return;
                    }
                    SoundEffectManager.getInstance().play(14);
                    // Cycles loop mode 0 → 1 → 2 → 0 and sets the image and selection for the new
                    // mode. The switch in startUpdates maps each mode to the same image and
                    // selection and must be kept in step.
                    switch (MusicListPlayer.getInstance().getLoopMode()) {
                        case 0:
                            MusicListPlayer.getInstance().setLoopPlay(1);
                            shuffleButton.setImageResource(R.drawable.btn_player_repeattype_allcontents);
                            shuffleButton.setSelected(true);
                            break;

                        case 1:
                            MusicListPlayer.getInstance().setLoopPlay(2);
                            shuffleButton.setImageResource(R.drawable.btn_player_repeattype_singlecontent);
                            shuffleButton.setSelected(true);
                            break;

                        case 2:
                            MusicListPlayer.getInstance().setLoopPlay(0);
                            shuffleButton.setImageResource(R.drawable.btn_player_repeattype_playing);
                            shuffleButton.setSelected(false);
                            break;

                        default:
                            Logger.logVoid();
                            break;
                    }
                }
            });
        }

        ImageView repeatButton = (ImageView)findViewById(R.id.repeat);
        if (repeatButton != null) {

            repeatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!UiUtility.shouldRefresh()) {
                        return;
                    }
                    SoundEffectManager.getInstance().play(14);
                    // The view's selected state is the shuffle flag itself; it is toggled and then
                    // pushed to the player.
                    boolean newState = !repeatButton.isSelected();
                    repeatButton.setSelected(newState);

                    MusicListPlayer.getInstance().setShufflePlay(newState);
                }
            });
        }

        SeekBar seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user count. The tick's own setProgress calls arrive with
                    // fromUser false and leave seekState alone.
                    if (fromUser) {
                        seekState = 1; //state:changing
                        seekPosition = progress;
                        updateSeekBar(seekPosition);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    seekBar.invalidate();
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // A seek is sent only when a drag changed the progress. Example: duration
                    // 180000 and release at 180000 gives a seek to 179999, so the seek never lands
                    // exactly on the end.
                    if (seekState == 1) {
                        int duration = MusicListPlayer.getInstance().getDuration();
                        if (seekPosition >= duration && duration > 0) {
                            seekPosition = duration - 1;
                        }
                        seekState = 2; //state:seeking
                        MusicListPlayer.getInstance().seek(seekPosition);
                    }
                }
            });

            Drawable thumbDrawable = CompatUtils.getDrawable(mContext, R.drawable.bnr_player_navigationig3_seekbar_point);
            int thumbWidth = thumbDrawable.getIntrinsicWidth();
            int thumbHeight = thumbDrawable.getIntrinsicHeight();
            thumbDrawable.setBounds(new Rect(0, 0, thumbWidth, thumbHeight));
            seekBar.setThumb(thumbDrawable);
            // The offset is half the thumb's width plus the side padding, so the thumb's centre
            // sits on the track ends.
            seekBar.setThumbOffset(thumbWidth / 2 + mContext.getResources().getDimensionPixelSize(R.dimen.seekbar_side_padding));

        }

        countView = (TextView)findViewById(R.id.count);
        durationView = (TextView)findViewById(R.id.total_duration);

        listView = (ListView)findViewById(R.id.list);

        // Starts empty (null records, ids -1); startUpdates or reload replaces it once the player
        // has a content list.
        listAdapter = new RecordingListAdapter2(mContext, null, -1, -1);
        listView.setAdapter(listAdapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Tells the adapter which rows are on screen, as the first visible index and the
                // visible count.
                if (listAdapter != null) {
                    listAdapter.setCurrentPage(firstVisibleItem, visibleItemCount);
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SoundEffectManager.getInstance().play(14);
                // Arrow rows report isEnabled false in the adapter, so clicks reach here only for
                // record rows, whose ids are passed to jumpToContent.
                int currentId = listAdapter.getRecordingId(position);
                MusicListPlayer.getInstance().jumpToContent(currentId);
            }
        });

        loadingIndicator = (ImageView)findViewById(R.id.loader);

        toggleButton = (ImageView)findViewById(R.id.toggle_button);
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              int state = MusicListPlayer.getInstance().getPlayState();
              // Worked cases: state 1 dismisses; state 0 with autoPlay dismisses; state 0 without
              // autoPlay aborts; any other state aborts.
              if (state != 1 && (state != 0 || !autoPlay)) {
                  MusicListPlayer.getInstance().abort();
              } else {
                if (dismissListener != null) {
                    dismissListener.onDismiss(PlayerDialog.this);
                }
              }
            }
        });

    }

    @Override
    protected void applyLayout(Context context) {
        View pane = findViewById(R.id.layout);
        if (pane != null) {
            // Shrinks the pane only when it is wider than the window. Example: window 800 and pane
            // 1000 gives 800*95/100 = 760.
            if (UiUtility.getWindowWidth() < pane.getLayoutParams().width) {
                pane.getLayoutParams().width = UiUtility.getWindowWidth() * 95 / 100;
            }
        }
    }

    private void updateSeekBar(int position) {

        int duration = MusicListPlayer.getInstance().getDuration();
        // Clamps the position so the bar never shows past the end. A duration of 0 pins the
        // position to 0.
        if (position > duration) {
            position = duration;
        }

        SeekBar seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(position);
            seekBar.setMax(duration);
        }

        TextView text = (TextView)findViewById(R.id.position);
        if (text != null) {
            // The position and duration texts use whole units after integer division. Example:
            // 65400 becomes 65.
            text.setText(UiUtility.formatDuration(mContext, position / 1000));
        }

        text = (TextView)findViewById(R.id.duration);
        if (text != null) {
            String newDurationText = UiUtility.formatDuration(mContext, duration / 1000);
            String oldDurationText = text.getText().toString();
            // The duration label and the title marquee are rewritten only when the formatted
            // duration changes. Repeat -1 scrolls the title forever, and 0 stops it when there is
            // no duration yet.
            if (newDurationText != null && newDurationText.compareTo(oldDurationText) != 0) {
                text.setText(newDurationText);

                text = (TextView)findViewById(R.id.title);
                if (text != null) {
                    text.setSingleLine();
                    text.setSelected(true);
                    if (duration > 0) {
                        text.setMarqueeRepeatLimit(-1);
                    } else {
                        text.setMarqueeRepeatLimit(0);
                    }
                }
            }
        }
    }

    @SuppressLint("HandlerLeak")
    protected void startUpdates() {
        getWindow().setWindowAnimations(R.style.AnimationFade);

        // Built here, so handleMessage runs on the thread that calls startUpdates, which is the UI
        // thread via onStart. It moves the bar only while seekState is 0.
        mUiHandler = new Handler() {
            public void handleMessage(Message msg) {
                if (seekState == 0) {
                    int position = MusicListPlayer.getInstance().getPlaybackPosition();
                    updateSeekBar(position);
                }
            }
        };

        refreshTitles();

        updateThumbnail(MusicListPlayer.getInstance().isAlbumArtLoaded(), true);

        updateButtons(false);

        // Same mode-to-image mapping as the shuffle click handler, applied without advancing the
        // mode.
        ImageView shuffleButton = (ImageView)findViewById(R.id.shuffle);
        if (shuffleButton != null) {
            switch (MusicListPlayer.getInstance().getLoopMode()) {
                case 0:
                    shuffleButton.setImageResource(R.drawable.btn_player_repeattype_playing);
                    shuffleButton.setSelected(false);
                    break;

                case 1:
                    shuffleButton.setImageResource(R.drawable.btn_player_repeattype_allcontents);
                    shuffleButton.setSelected(true);
                    break;

                case 2:
                    shuffleButton.setImageResource(R.drawable.btn_player_repeattype_singlecontent);
                    shuffleButton.setSelected(true);
                    break;

                default:
                    Logger.logVoid();
                    break;
            }
        }
        ImageView repeatButton = (ImageView)findViewById(R.id.repeat);
        if (repeatButton != null) {
            repeatButton.setSelected(MusicListPlayer.getInstance().isShuffle());
        }

        loadExecutor = Executors.newSingleThreadExecutor();

        // Queries the totals only when either value is still unknown. Any earlier task is
        // cancelled so its results are not posted.
        if (totalCount == -1 || totalDuration == -1) {

            if (loadTask != null) {
                loadTask.cancel();
                loadTask = null;
            }
            loadTask = new LoadTask(MusicListPlayer.getInstance().getPlaybackSource());
            loadExecutor.submit(loadTask);
        }

        // While the player is busy the current list is kept. Otherwise the old adapter's pending
        // loads are released before a new adapter is built from the player's list and scrolled to
        // the playing row.
        if (!MusicListPlayer.getInstance().isBusy()) {
            ArrayList<FileRecord> records = MusicListPlayer.getInstance().getContentList();
            long firstRecordingId = MusicListPlayer.getInstance().getFirstContentId();
            long lastRecordingId = MusicListPlayer.getInstance().getLastContentId();

            if (listAdapter != null) {
                listAdapter.releaseAll();
            }
            listAdapter = new RecordingListAdapter2(mContext, records, firstRecordingId, lastRecordingId);
            listView.setAdapter(listAdapter);
            scrollToCurrent();
        }

        loadingIndicator.setImageDrawable(null);
        loadingIndicator.setImageResource(R.drawable.load_loop_09_ns);
        // Posted so the view has its new drawable attached first; the cast requires
        // load_loop_09_ns to be an animation drawable. stop() followed by start() restarts the
        // animation, and the busy flag decides whether the spinner shows.
        loadingIndicator.post(new Runnable() {
            @Override
            public void run() {
                AnimationDrawable drawable = (AnimationDrawable)loadingIndicator.getDrawable();
                drawable.stop();
                drawable.start();

                if (!MusicListPlayer.getInstance().isBusy()) {
                    loadingIndicator.setVisibility(View.GONE);
                } else {
                    loadingIndicator.setVisibility(View.VISIBLE);
                }
            }
        });

        updateExecutor = Executors.newScheduledThreadPool(1);
        // Starts at once and waits 500 ms after each run before the next. The pool thread only
        // sends a message; all view work happens in mUiHandler.
        updateExecutor.scheduleWithFixedDelay(
            new Runnable() {
                public void run() {
                    if (mUiHandler != null) {
                        mUiHandler.sendMessage(mUiHandler.obtainMessage());
                    }
                }
            }, 0, 500, TimeUnit.MILLISECONDS
        );

    }

    @Override
    public void onConfigChanged(Configuration newConfig) {
        super.onConfigChanged(newConfig);

        // Reapplies the fade window animation after a configuration change.
        getWindow().setWindowAnimations(R.style.AnimationFade);
    }

    public void updateButtons(boolean force) {
        ImageView button = (ImageView)findViewById(R.id.pause);
        RelativeLayout pane = (RelativeLayout)findViewById(R.id.layout);

        int state = MusicListPlayer.getInstance().getPlayState();
        // Same condition as the toggle button: true shows the paused background, a play icon and
        // the stop header icon.
        if (state != 1 && (state != 0 || !autoPlay)) {
            pane.setBackgroundResource(R.drawable.bg_music_song_pause);
            button.setImageResource(R.drawable.btn_player_controlsmall_playing_play);
            toggleButton.setImageResource(R.drawable.header_icon_stop);
        } else {
            pane.setBackgroundResource(R.drawable.bg_music_song_playing);
            button.setImageResource(R.drawable.btn_player_controlsmall_pause_play);
            toggleButton.setImageResource(R.drawable.sysmenu_sharedparts_stop_icon);
        }

        // Icons are set first; refreshControls then sets which controls are enabled from the busy
        // and album-art flags.
        refreshControls();
    }

    public void updateThumbnail(boolean available, boolean force) {
        ImageView image = (ImageView)findViewById(R.id.thumbnail);
        ImageView overlay = (ImageView)findViewById(R.id.thumbnail_overlay);

        // With no album art, the blank image is shown and the overlay spins. The spin restarts
        // only when forced or when the overlay is not already visible, so repeated calls do not
        // restart it.
        if (!available) {
            if (image != null) {
                image.setImageResource(R.drawable.bg_img_song_blank);
            }
            if (overlay != null) {
            	if (!force && overlay.getVisibility() == View.VISIBLE) {
            	} else {
            		overlay.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.icon_loop_ns));
            	}
                overlay.setVisibility(View.VISIBLE);
            }
        } else {
            if (image != null) {
            	Drawable drawable = MusicListPlayer.getInstance().getAlbumArt();
            	// If art is marked loaded but getAlbumArt returns null, a placeholder image is
            	// shown.
            	if (drawable == null) {
                    image.setImageResource(R.drawable.music_image_rotation);
            	} else {
                    image.setImageDrawable(drawable);
            	}
            }
            if (overlay != null) {
                overlay.clearAnimation();
                overlay.setVisibility(View.GONE);
            }
        }
    }

    protected void stopUpdates() {
        // The tick executor is stopped before the handler is cleared. The loader is cancelled
        // before its executor is interrupted, so a query that returns late posts nothing.
        updateExecutor.shutdownNow();
        mUiHandler = null;
        if (loadTask != null) {
            loadTask.cancel();
            loadTask = null;
        }
        loadExecutor.shutdownNow();
    }

    public void refreshTitles() {
        TextView label = (TextView)findViewById(R.id.title);
        if (label != null) {
            String title = MusicListPlayer.getInstance().getCurrentTitle();
            // A null value from the player leaves the previous text on screen.
            if (title != null) {
                label.setText(title);
            }
        }

        label = (TextView)findViewById(R.id.artist);
        if (label != null) {
            String artist = MusicListPlayer.getInstance().getCurrentArtist();
            if (artist != null) {
                label.setText(artist);
            }
        }

        label = (TextView)findViewById(R.id.album);
        if (label != null) {
            String album = MusicListPlayer.getInstance().getCurrentAlbum();
            if (album != null) {
                label.setText(album);
            }
        }

        // Titles change on track changes, so the seek bar and the adapter's playing-row checkmarks
        // are refreshed here as well.
        updateSeekBar(MusicListPlayer.getInstance().getPlaybackPosition());

        if (listAdapter != null) {
            listAdapter.refreshCheckmarks();
        }
    }

    public void refreshControls() {
        // Busy with art loaded enables the playback controls (next stays off). Busy without art
        // disables all of them. Not busy enables all of them, with next off only on the last
        // content.
        if (MusicListPlayer.getInstance().isBusy()) {
            if (MusicListPlayer.getInstance().isAlbumArtLoaded()) {
                enablePlaybackControls();
            } else {
                disableControls();
            }
        } else {
            enableControls();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = true;
        // A back press is consumed and handed to the dismiss listener. With no listener it returns
        // false and the dialog does nothing.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (dismissListener != null) {
                dismissListener.onDismiss(this);
            } else {
                result = false;
            }
        } else if (event.getKeyCode() != KeyEvent.KEYCODE_SEARCH) {
            result = super.dispatchKeyEvent(event);
        }

        return result;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        Rect rect = new Rect();
        Window window = getWindow();
        window.getDecorView().getHitRect(rect);

        // A touch-down outside the window's decor bounds dismisses the dialog, but the event is
        // still dispatched normally.
        if (event.getAction() == MotionEvent.ACTION_DOWN && !rect.contains((int)event.getX(), (int)event.getY())) {
            if (dismissListener != null) {
                dismissListener.onDismiss(PlayerDialog.this);
            }
        }
        return super.dispatchTouchEvent(event);
    }

    public void disableControls() {
        ImageView button = (ImageView)findViewById(R.id.previous);
        if (button != null) {
            button.setEnabled(false);
        }

        button = (ImageView)findViewById(R.id.next);
        if (button != null) {
            button.setEnabled(false);
        }

        button = (ImageView)findViewById(R.id.pause);
        if (button != null) {
            button.setEnabled(false);
        }

        button = (ImageView)findViewById(R.id.shuffle);
        if (button != null) {
            button.setEnabled(false);
        }

        button = (ImageView)findViewById(R.id.repeat);
        if (button != null) {
            button.setEnabled(false);
        }

        SeekBar seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setEnabled(false);
        }
    }

    public void enableControls() {
        ImageView button = (ImageView)findViewById(R.id.previous);
        if (button != null) {
            button.setEnabled(true);
        }

        button = (ImageView)findViewById(R.id.next);
        if (button != null) {
            // Next is disabled when the player reports the last content, so the list cannot
            // advance past its end.
            button.setEnabled(!MusicListPlayer.getInstance().isLastContent());
        }

        button = (ImageView)findViewById(R.id.pause);
        if (button != null) {
            button.setEnabled(true);
        }

        button = (ImageView)findViewById(R.id.shuffle);
        if (button != null) {
            button.setEnabled(true);
        }

        button = (ImageView)findViewById(R.id.repeat);
        if (button != null) {
            button.setEnabled(true);
        }

        SeekBar seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setEnabled(true);
        }
    }

    public void enablePlaybackControls() {
        ImageView button = (ImageView)findViewById(R.id.previous);
        if (button != null) {
            button.setEnabled(true);
        }

        button = (ImageView)findViewById(R.id.next);
        if (button != null) {
            // Unlike enableControls, next is always off while the player is busy.
            button.setEnabled(false);
        }

        button = (ImageView)findViewById(R.id.pause);
        if (button != null) {
            button.setEnabled(true);
        }

        button = (ImageView)findViewById(R.id.shuffle);
        if (button != null) {
            button.setEnabled(true);
        }

        button = (ImageView)findViewById(R.id.repeat);
        if (button != null) {
            button.setEnabled(true);
        }

        SeekBar seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setEnabled(true);
        }
    }

    /**
     * Greys out the list rows and shows the spinner while the list is changing; hideRecordings
     * undoes both.
     */
    public void showRecordings() {
        listAdapter.setItemsEnabled(false);
        loadingIndicator.setVisibility(View.VISIBLE);
    }

    public void hideRecordings() {
        listAdapter.setItemsEnabled(true);
        loadingIndicator.setVisibility(View.GONE);
    }

    public void scrollToCurrent() {
        // -1 when the playing record is not among the adapter's items; the list is then left where
        // it is.
        int index = listAdapter.findPlayingIndex();
        if (index != -1) {
            listView.setSelection(index);
        }
    }

    public void reload() {
        // The adapter is detached first, so the list is empty while the player is busy and no
        // adapter is rebuilt.
        listView.setAdapter(null);

        if (!MusicListPlayer.getInstance().isBusy()) {
            ArrayList<FileRecord> records = MusicListPlayer.getInstance().getContentList();
            long firstRecordingId = MusicListPlayer.getInstance().getFirstContentId();
            long lastRecordingId = MusicListPlayer.getInstance().getLastContentId();

            if (listAdapter != null) {
                listAdapter.releaseAll();
            }
            listAdapter = new RecordingListAdapter2(mContext, records, firstRecordingId, lastRecordingId);
            listView.setAdapter(listAdapter);
            scrollToCurrent();
        }

        // Unlike startUpdates, reload always queries fresh totals, whatever totalCount and
        // totalDuration hold.
        loadExecutor = Executors.newSingleThreadExecutor();

        if (loadTask != null) {
            loadTask.cancel();
            loadTask = null;
        }
        loadTask = new LoadTask(MusicListPlayer.getInstance().getPlaybackSource());
        loadExecutor.submit(loadTask);
    }

    public void resetPosition() {
        // Forgets any drag so the next tick moves the bar from the player's position again.
        seekPosition = 0;
        seekState = 0;
    }

    public void resetSeekState() {
        // Only a finished seek (state 2) is cleared; an active drag (state 1) is kept.
        if (seekState == 2) {
            seekState = 0;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Updates begin each time the dialog becomes visible; onStop ends them.
        startUpdates();
    }

    @Override
    protected void onStop() {
        // Updates stop before the base class stops the dialog.
        stopUpdates();
        super.onStop();
    }

    // Queries the track count and total duration of the playback source and shows them.
    private class LoadTask implements Runnable {
        /**
         * Set from the UI thread and checked between the two queries and before posting; a query
         * already running still finishes.
         */
        private boolean cancelled = false;
        private int resultCount = -1;
        private long resultDuration = -1;
        private MusicListPlayer.PlaybackSource request;

        public LoadTask(MusicListPlayer.PlaybackSource playbackSource) {
            request = playbackSource;
        }

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            // Builds two queries over the same filters: the sync-id column with aggregate type 1,
            // read as the count, then the duration column with aggregate type 2, read as the
            // total. Each query has limit 1 and a filter for audio only.
            ContentQuery query = new ContentQuery();
            query.addColumn(ContentQuery.COLUMN_NDTY_SYNC_ID);

            // A type of -1 selects path-based filtering. Other types use the request's
            // group filter plus a column filter.
            if (request.type == -1) {
                MediaRepository.getInstance().addPathFilter(query, request.path, request.dirName, request.value);
            } else {
                if (request.group != null) {
                    request.group.applyFilter(query);
                }
                MediaRepository.getInstance().addColumnFilter(query, request.value);
            }
            query.addMediaTypeFilter(ContentQuery.MEDIA_TYPE_AUDIO);

            query.setAggregateType(1);
            query.setLimit(1);

            // The count comes back as a long and is narrowed to int for display.
            resultCount = (int)MediaRepository.getInstance().queryFirstLong(query);

            if (!cancelled) {
                query = new ContentQuery();
                query.addColumn(ContentQuery.COLUMN_DURATION);

                if (request.type == -1) {
                    MediaRepository.getInstance().addPathFilter(query, request.path, request.dirName, request.value);
                } else {
                    if (request.group != null) {
                        request.group.applyFilter(query);
                    }
                    MediaRepository.getInstance().addColumnFilter(query, request.value);
                }
                query.addMediaTypeFilter(ContentQuery.MEDIA_TYPE_AUDIO);

                query.setAggregateType(2);
                query.setLimit(1);

                resultDuration = MediaRepository.getInstance().queryFirstLong(query);

                if (!cancelled) {
                    final String countText = String.format(mContext.getString(R.string.PLAY_MENU_TOTAL_NUMBER_F), resultCount);
                    final String durationText = UiUtility.formatDuration(mContext, resultDuration);
                    // Results are written to the dialog's fields on the main thread, together with
                    // the label text, so the UI thread sets totalCount and totalDuration.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            totalCount = resultCount;
                            countView.setText(countText);
                            totalDuration = resultDuration;
                            durationView.setText(durationText);
                        }
                    });
                }
            }
        }
    }

}
