/*
 * Plays one item taken from DigitalContentCache through a MediaPlayerView. The item is either a
 * live ChannelService or a RecordedProgram, and a recording may still be in progress. onCreate
 * wires the controls and starts a SecurityInitializer thread that sets contentReady once its
 * checks pass. onResume calls startPlayback, which takes audio focus, queues a PlaybackStartTask
 * and schedules a 500 ms tick for progress, inhibit checks, refreshes and position saves. The
 * start task waits for contentReady, then creates the player view or sets its content on the UI
 * thread. The player callbacks and the seek, skip and play controls share the flags playing,
 * loading, seeking, buffering and seekMode, plus pendingSeekPosition, to decide whether a request
 * runs now or waits. Chapter times are mapped through chapterManager under chapterLock, and error
 * dialogs end in releasePlayerView, which marks the screen finished.
 */
package com.ralverio.nasneaccess.tv;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.ChapterLoader;
import com.ralverio.nasneaccess.common.ClientList;
import com.ralverio.nasneaccess.common.CompatUtils;
import com.ralverio.nasneaccess.common.DigitalContentCache;
import com.ralverio.nasneaccess.common.ErrorCodeException;
import com.ralverio.nasneaccess.common.LocalMusicListPlayer;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.MusicListPlayer;
import com.ralverio.nasneaccess.common.NcbWebApiAccessor;
import com.ralverio.nasneaccess.common.OperationTracker;
import com.ralverio.nasneaccess.common.PlaybackControl;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.common.SEMapLoader;
import com.ralverio.nasneaccess.common.ThumbnailCache;
import com.ralverio.nasneaccess.common.TuningStatus;
import com.ralverio.nasneaccess.common.ui.BaseDialog;
import com.ralverio.nasneaccess.common.ui.DialogFactory;
import com.ralverio.nasneaccess.common.ui.DialogManager;
import com.ralverio.nasneaccess.common.ui.MessageStore;
import com.ralverio.nasneaccess.common.ui.NcbBaseActivity;
import com.ralverio.nasneaccess.common.ui.SoundEffectManager;
import com.ralverio.nasneaccess.common.ui.StatusDialog;
import com.ralverio.nasneaccess.common.ui.UiUtility;
import com.ralverio.nasneaccess.guide.ChannelService;
import com.ralverio.nasneaccess.guide.GuideClient;
import com.ralverio.nasneaccess.guide.ProgramInfo;
import com.ralverio.nasneaccess.guide.RecordedProgram;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.co.prirolix.dlna.ContentVideoItem;
import jp.co.prirolix.dlna.DataFormatException;
import jp.co.prirolix.dlna.Duration;
import jp.co.prirolix.dlna.ProtocolInfo;
import jp.co.prirolix.dlna.Res;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The HandlerLeak lint warning is suppressed for the anonymous Handler subclasses built in
 * startPlayback. The activity registers itself as the player's listener for prepared,
 * seek-complete, completion, error and info events. It is also the audio-focus listener and the
 * touch listener for the buttons and the seek bar.
 */
@SuppressLint("HandlerLeak")
public class NcbTvPlayActivity extends NcbBaseActivity
	implements AudioManager.OnAudioFocusChangeListener,
	           View.OnTouchListener, jp.co.prirolix.dlna.dmp.MediaPlayerView.OnCompletionListener, jp.co.prirolix.dlna.dmp.MediaPlayerView.OnErrorListener,
			   jp.co.prirolix.dlna.dmp.MediaPlayerView.OnInfoListener, jp.co.prirolix.dlna.dmp.MediaPlayerView.OnPreparedListener, jp.co.prirolix.dlna.dmp.MediaPlayerView.OnSeekCompleteListener {
	/**
	 * Created and initialized by SecurityInitializer. While it is non-null, handleInhibit re-runs
	 * checkChain on it every 5 seconds. checkSecurityResult sets it back to null once it has
	 * posted a security error.
	 */
	private jp.co.prirolix.security.check.SecurityCheck securityChecker = null;
	/**
	 * Package-private flag set by the security checks, PlaybackStartTask, onError and
	 * handleInhibit. Once set, PlaybackStartTask stops waiting and returns, onInfo ignores events,
	 * and the play button and the end of a seek-bar drag do nothing.
	 */
	boolean failed = false;
	/**
	 * Can be replaced from background threads: PlaybackStartTask and ItemRefresher swap in a
	 * freshly fetched ProgramInfo. Code that casts it to RecordedProgram relies on the refetched
	 * item keeping the same type.
	 */
	ProgramInfo currentItem = null;
	/**
	 * Channel details from DigitalContentCache. When this is non-null and the item is a recording
	 * still in progress, the seek bar's maximum comes from computeRemainingTime instead of the
	 * player duration.
	 */
	private ChannelService recordingInfo = null;
	/**
	 * True from startPlayback until onPause. It keeps startPlayback from running twice when both
	 * onResume and the ACTION_USER_PRESENT broadcast arrive. onPrepared only calls start() while
	 * it is set, so content prepared after onPause stays idle.
	 */
	private boolean playerStarted = false;
	/**
	 * True between info event 701 and 702.
	 */
	private boolean buffering = false;
	/**
	 * At buffering start this records whether the player was playing. The play button flips it
	 * during buffering to remember the user's wish, and updatePlayPauseIcon reads it while
	 * buffering.
	 */
	private boolean pausedWhileBuffering = false;
	/**
	 * Set after a seekTo or seekToByte call has been issued and cleared in onSeekComplete. While
	 * it is set, new seek targets are only stored in pendingSeekPosition.
	 */
	private boolean seeking = false;
	/**
	 * True from a setContent call until onPrepared, and cleared again when setContent throws.
	 */
	private boolean loading = false;
	/**
	 * True from onPrepared until completion, onError or release. It gates progress updates,
	 * position saves and the refreshes of recordings in progress.
	 */
	private boolean playing = false;
	/**
	 * Set when a seek threw "busy". onSeekComplete then leaves pendingSeekPosition alone instead
	 * of re-issuing it, and onCompletion clears the flag.
	 */
	private boolean seekRetryPending = false;
	/**
	 * True while the user's finger is on the seek bar. While it is set, the tick does not move the
	 * bar and the chapter skips and the onCompletion reload are suppressed.
	 */
	private boolean userSeeking = false;
	/**
	 * Set in onCreate for recordings to the negation of the "play_from_head" intent extra. While
	 * it is set, PlaybackStartTask refetches the item and takes resumePosition from it, then
	 * clears the flag.
	 */
	private boolean playFromHead = false;
	/**
	 * Set only by disablePlayerControls. After that, most callbacks, dialogs and UI posts return
	 * early, and releasePlayerView becomes a no-op.
	 */
	private boolean finished = false;
	/**
	 * The first startPlayback always passes restart=true to PlaybackStartTask, so it waits for the
	 * security checks and loads the chapter map.
	 */
	private boolean firstStart = true;
	/**
	 * Set by a non-forced touch-down while the controls are already visible. The following
	 * touch-up then hides them at once instead of scheduling the 5-second auto-hide.
	 */
	private boolean controlsPinned = false;
	/**
	 * Set by SecurityInitializer after all checks pass and the config file has been copied.
	 * PlaybackStartTask polls it every 300 ms.
	 */
	private boolean contentReady = false;
	/**
	 * Seek target in milliseconds, waiting until the player can take it; -1 means none. Every path
	 * that issues the seek resets it to -1.
	 */
	private int pendingSeekPosition = -1;
	/**
	 * Millisecond offset passed to setContent through RequestParams. The tick keeps it current,
	 * and PositionSaver sends it to the device.
	 */
	private int resumePosition = 0;
	/**
	 * 0 means nothing is deferred. 1 means a play/pause toggle is applied at buffering end, and 2
	 * means the pending seek is issued at buffering end (see onInfo, what 702).
	 */
	private int seekMode = 0;
	private int playPosition = 0;
	/**
	 * The three counters below each count 500 ms ticks and trigger their work every 10 ticks, that
	 * is every 5 seconds.
	 */
	private int updateTicks = 0;
	private int detailTicks = 0;
	private int statusTicks = 0;
	/**
	 * -1 means unknown. 0 and 1 select the play-mode icon, and loadPlayMode skips the device query
	 * once either value is known.
	 */
	private int playMode = -1;
	/**
	 * Seek-bar width used for the last marker bitmap; layoutListener redraws when the width
	 * changes.
	 */
	private int seekBarWidth = 0;
	/**
	 * Defaults to 101. Errors set it to 100, and trial expiry sets it to 0. releasePlayerView
	 * hands it to setResult only when the app is not purchased.
	 */
	private int resultCode = 101;
	private jp.co.prirolix.dlna.dmp.MediaPlayerView dmpView = null;
	private List<ChapterLoader.Chapter> chapterList = null;
	/**
	 * Guards the chapterList assignment, every use of chapterManager, and the chapter iterations
	 * in the seek methods.
	 */
	private Object chapterLock = new Object();
	/**
	 * Each future below is kept so that a new submission can cancel the previous task of the same
	 * kind. Only the latest check, save, refresh, mode load or marker render then matters.
	 */
	private Future<?> checkFuture = null;
	private Future<?> positionSaveFuture = null;
	private Future<?> detailFuture = null;
	private Future<?> playModeFuture = null;
	private Future<?> thumbnailFuture = null;
	/**
	 * Created anew in each startPlayback and shut down in onPause.
	 */
	private ScheduledExecutorService tickScheduler = null;
	/**
	 * Each executor has one thread, so tasks of one kind run strictly in order. startExecutor in
	 * particular runs PlaybackResetTask from onPause only after any earlier PlaybackStartTask has
	 * finished.
	 */
	private ExecutorService checkExecutor = Executors.newFixedThreadPool(1);
	private ExecutorService detailExecutor = Executors.newFixedThreadPool(1);
	private ExecutorService positionSaveExecutor = Executors.newFixedThreadPool(1);
	private ExecutorService playModeExecutor = Executors.newFixedThreadPool(1);
	private ExecutorService chapterExecutor = Executors.newFixedThreadPool(1);
	private ExecutorService startExecutor = Executors.newFixedThreadPool(1);
	/**
	 * Created in onCreate on the main thread; background tasks post all view work through it.
	 */
	Handler uiHandler = null;
	/**
	 * Built in startPlayback on the main thread and sent one empty message per tick. onPause sets
	 * it to null so that ticks still queued stop sending.
	 */
	private Handler progressHandler = null;
	private SeekBar seekBar = null;
	/**
	 * Wall-clock end of the trial, set in onPrepared to now plus 20000 ms.
	 */
	private long countdownDeadline = -1L;
	/**
	 * Maps between time and byte positions for the current recording. It is used for byte seeks
	 * and for snapping chapter times, and replaced or destroyed only under chapterLock.
	 */
	private SEMapLoader chapterManager = null;
	/**
	 * Last MotionEvent action given to setControlState: ACTION_DOWN is 0 and ACTION_UP is 1.
	 * hideControlsTask does nothing while it is 0, so the controls never vanish under a held
	 * finger.
	 */
	private int controlsMode = 1;
	/**
	 * The time table passed with every setContent. Both lookups delegate to chapterManager and
	 * return -1 while no map is loaded.
	 */
	private jp.co.prirolix.dlna.dmp.TimeTable dmpListener = new jp.co.prirolix.dlna.dmp.TimeTable() {
		@Override
		public int getTimePosition(long position) {
			return chapterManager != null ? chapterManager.getTimePosition(position) : -1;
		}
		
		@Override
		public long getBytePosition(int offset, jp.co.prirolix.dlna.dmp.TimeTable.AdjustMode mode) {
			// The AdjustMode argument is not passed on; the byte position depends on the offset
			// only.
			return chapterManager != null ? chapterManager.getBytePosition(offset) : -1L;
		}
	};

	/**
	 * Hides the option area with a fade. It copies the area into a bitmap, hides the real view at
	 * once, and animates the copy out on tv_image_fader.
	 */
	private Runnable hideControlsTask = new Runnable() {

		@Override
		public void run() {
			Logger.logWarning("NcbTvPlayActivity", "optionHideProcess");
			// Does nothing while a finger is down or while the player is paused, so the controls
			// stay up during a pause.
			if (controlsMode == 0 || dmpView != null && !dmpView.isPlaying()) {
				return;
			}
			RelativeLayout optionArea = (RelativeLayout) findViewById(R.id.tv_option_area);
			ImageView imageFader = (ImageView) findViewById(R.id.tv_image_fader);
			Bitmap bitmap = null;
			optionArea.setDrawingCacheEnabled(true);
			// createBitmap(src) takes a copy before the cache bitmap is recycled and caching is
			// turned off, so the fader keeps a valid bitmap.
			Bitmap cachedBitmap = optionArea.getDrawingCache();
			if (cachedBitmap != null) {
				bitmap = Bitmap.createBitmap(cachedBitmap);
				cachedBitmap.recycle();
			}
			optionArea.setDrawingCacheEnabled(false);
			optionArea.setVisibility(View.GONE);

			// When the view produced no cache bitmap, the area simply disappears without a fade.
			if (bitmap != null) {
				Animation faderAnim = AnimationUtils.loadAnimation(
						NcbTvPlayActivity.this, R.anim.tv_option_snapshot_fade_out);
				imageFader.setImageBitmap(bitmap);
				imageFader.setAnimation(faderAnim);
				faderAnim.start();
			}
		}
	};

	/**
	 * Registered in startPlayback and removed in onPause. Only events for the current item's
	 * server are acted on, and every UI change is posted to the main thread.
	 */
	private RemoteDeviceCache.DeviceStatusListener recordingListener = new RemoteDeviceCache.DeviceStatusListener() {

		@Override
		public void onDisconnected() {
		}

		@Override
		public void onDeviceUpdated(String deviceKey) {
			// A device update only refreshes the prev/next icons of recordings, whose look depends
			// on the device status code.
			if (currentItem != null
					&& currentItem.getServerId().compareTo(deviceKey) == 0
					&& currentItem instanceof RecordedProgram) {
				uiHandler.post(new Runnable() {

					@Override
					public void run() {
						updateSkipIcons();
					}
				});
			}
		}

		@Override
		public void onDeviceAdded(String deviceKey) {
		}

		@Override
		public void onDeviceLost(final String deviceKey) {
			// Losing the device that serves the item ends playback with result 100 and a
			// device-lost dialog.
			if (currentItem != null
					&& currentItem.getServerId().compareTo(deviceKey) == 0) {
				uiHandler.post(new Runnable() {

					@Override
					public void run() {
						resultCode = 100;
						showErrorResource(1, R.string.msg_device_lost, true);
					}

				});
			}
		}

		@Override
		public void onDeviceChanged(String deviceKey) {
		}
	};

	/**
	 * Added to the seek bar's tree for recordings on every startPlayback and removed in onPause.
	 * It redraws the chapter markers whenever the laid-out width of the bar changes.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

		@Override
		public void onGlobalLayout() {
			Logger.logWarning("NcbTvPlayActivity",
					"onGlobalLayout seekBar.getWidth() = %d",
					seekBar.getWidth());
			RelativeLayout optionArea = (RelativeLayout) findViewById(R.id.tv_option_area);
			// Markers are only drawn while the controls are showing.
			if (optionArea.getVisibility() != View.VISIBLE) {
				Logger.logWarning("NcbTvPlayActivity",
						"onGlobalLayout optionArea != View.VISIBLE");
				return;
			}

			ImageView seekImage = (ImageView) findViewById(R.id.tv_seek_image);
			// Skips a width of 0 (not yet laid out) and an unchanged width whose image is already
			// set. onConfigurationChanged clears the image, so a rotation that keeps the width
			// still redraws.
			if (seekBar.getWidth() == 0
					|| seekBarWidth == seekBar.getWidth()
					&& seekImage.getDrawable() != null) {
				Logger.logWarning("NcbTvPlayActivity",
						"onGlobalLayout not change seekBarWidth = %d, seekBar.getWidth() = %d",
						seekBarWidth,
						seekBar.getWidth());
				return;
			}

			seekBarWidth = seekBar.getWidth();
			// A render still running for the old width is cancelled, so only the newest one posts
			// its bitmap.
			if (thumbnailFuture != null) {
				thumbnailFuture.cancel(true);
			}

			thumbnailFuture = chapterExecutor
					.submit(new ChapterMarkerRenderer());
		}
	};

	// Draws the chapter marks under the seek bar
	private class ChapterMarkerRenderer implements Runnable {

		@Override
		public void run() {
			// The cast holds because this renderer is only started for recordings. A recording in
			// progress reloads its chapters on every render because new chapters can appear while
			// it records.
			boolean recording = ((RecordedProgram) currentItem).isRecordingFlag();
			if (chapterList == null || chapterList.isEmpty() || recording) {
				loadChapterList();
			}

			// No chapters could be loaded (device not cached), so no bitmap is made.
			if (chapterList == null) {
				return;
			}
			
			int seekerLeftMargin = getResources().getDimensionPixelSize(R.dimen.player_seek_margin);
			int seekerRightMargin = getResources().getDimensionPixelSize(R.dimen.player_seek_margin);
			// The usable width excludes the seek bar margins on both sides, and the bitmap is one
			// pixel wider so a mark at x = width still starts inside it. Example: seekBarWidth
			// 1000 with margins of 20 gives width 959 and a 960-pixel bitmap.
			int width = seekBarWidth - seekerLeftMargin - seekerRightMargin - 1;
			final Bitmap bitmap = Bitmap.createBitmap(width + 1,
					getResources().getDimensionPixelSize(
							R.dimen.player_seek_mark_height),
					Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(bitmap);
			// Marks are scaled against the player or item duration. For a recording in progress
			// with channel details, they use the computeRemainingTime total instead, the same
			// maximum the seek bar uses.
			long contentLength = getPlaybackDuration();
			long recordingDuration = contentLength;
			if (recording && recordingInfo != null) {
				recordingDuration = computeRemainingTime(recordingInfo,
						currentItem);
			}

			Bitmap mark = BitmapFactory.decodeResource(getResources(),
					R.drawable.seek_chapter_mark);
			// A mark at x 0 always flags the start.
			canvas.drawBitmap(mark, 0, 0, null);

			for (ChapterLoader.Chapter chapter : chapterList) {
				int position = (int) chapter.getTime();

				int timePosition = position;
				// Each chapter time goes through the map (time to byte and back), so the mark sits
				// where a byte seek to it would land.
				synchronized (chapterLock) {
					if (chapterManager != null) {
						long bytePosition = chapterManager.getBytePosition(position);
						timePosition = chapterManager.getTimePosition(bytePosition);

					}
				}

				// A mapped time of 0 is skipped because the start mark already covers it.
				if (timePosition != 0) {
					// Example: a chapter at 600000 ms in an 1800000 ms total gives 0.333 of 959,
					// about x 319. A chapter past the total, which can happen while recording,
					// would exceed width and is not drawn.
					float percent = (float) timePosition
							/ (float) recordingDuration;
					int start = (int) (percent * width);

					if (start <= width) {
						canvas.drawBitmap(mark, start, 0, null);
					}
				}
			}

			// Only a finished recording gets an end mark, since a recording in progress has no
			// fixed end.
			if (!recording) {
				canvas.drawBitmap(mark, width, 0, null);
			}

			// Only the stamp is recycled; the finished bitmap is handed to the UI thread.
			mark.recycle();
			uiHandler.post(new Runnable() {

				@Override
				public void run() {
					// The activity may have been torn down while the bitmap was drawn.
					if (finished) {
						return;
					}
					ImageView seekImage = (ImageView) findViewById(R.id.tv_seek_image);
					seekImage.setImageBitmap(bitmap);
					updateSkipButtons();
				}
			});
		}
	}

	/**
	 * Runs on background threads (the marker renderer and ItemRefresher). When the device is not
	 * cached, the current list is kept. The list is assigned under chapterLock so the seek methods
	 * iterate a complete list.
	 */
	private void loadChapterList() {
		String serverId = currentItem.getServerId();
		String programId = ((RecordedProgram) currentItem).getProgramId();
		com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice rd = RemoteDeviceCache.getInstance().getDeviceObject(
				serverId);
		if (rd != null) {
			List<ChapterLoader.Chapter> chapterList = new ChapterLoader().loadChapters(rd,
					programId);
			synchronized (chapterLock) {
				this.chapterList = chapterList;
			}
		}
	}

	/**
	 * Result is (channel duration − 5) × 1000 minus the gap between the recording's and the
	 * channel's start times. Example: duration 3600 and start times differing by 600000 give
	 * 3595000 − 600000 = 2995000.
	 */
	private long computeRemainingTime(ChannelService service,
			ProgramInfo currentItem) {
		long serviceStartTime = service.getStartTime();
		long recordingStartTime = currentItem.getStartTime();
		return ( service.getDuration() - 5L) * 1000L - (recordingStartTime - serviceStartTime);
	}

	/**
	 * Combines a fixed scheme prefix with the item's stream path and appends a fixed parameter
	 * with '&'. onCreate logs the same string, and buildContentItem parses it into the Res.
	 */
	private String buildUri(ProgramInfo item) {
		String uri = "nasne://0" + item.getStreamPath();
		uri += "&st6=0";
		return uri;
	}

	/**
	 * Moves the seek bar and the position text to position, in milliseconds, with the player or
	 * item duration as the buffered limit. A negative position leaves the progress as it is.
	 */
	private void updateSeekProgress(int position) {
		SeekBar seek = (SeekBar) findViewById(R.id.tv_seek_bar);

		int progress = position;
		int secondary = (int) getPlaybackDuration();

		if ( progress >= 0 ) {
			seek.setProgress( progress );
		}

		// With no known duration only the progress moves; the range and text are left alone.
		if ( secondary <= 0 ) {
			return;
		}

		// For a recording in progress the maximum is the remaining-time total, unless the duration
		// already exceeds it. The buffered limit is pulled back by 5 × 6 × 1000 = 30000 ms, and
		// onProgressChanged clamps drags to that limit.
		int maximum = secondary;
		if (currentItem instanceof RecordedProgram
				&& ((RecordedProgram) currentItem).isRecordingFlag()
				&& recordingInfo != null) {
			maximum = (int) computeRemainingTime(recordingInfo,
				currentItem);
			if ( secondary >= maximum ) {
				maximum = secondary;
			}
			secondary -= 5 * 6 * 1000;
			// Once playback comes within 500 ms of that limit it is paused, or deferred through
			// seekMode 1 while buffering. Example: duration 1200000 gives a limit of 1170000, and
			// playPosition 1169600 plus 500 exceeds it.
			if ( playPosition + 500 > secondary ) {
				if (dmpView.isPlaying()) {
					if (buffering) {
						seekMode = 1;
					} else {
						try {
							dmpView.pause();
						} catch (IllegalStateException e) {
							Logger.logDebug( "NcbTvPlayActivity", "pause IllegalStateException setupContentInfo" );
							showErrorResource( 1, R.string.msg_play_error, true );
							return;
						}
						updatePlayPauseIcon();
					}
				}
			}
		}

		seek.setMax(maximum);
		seek.setSecondaryProgress(secondary);

		// Both times are shown in whole seconds, so 65999 ms reads as 65.
		String currentDuration = UiUtility.formatDuration(this, progress / 1000);
		String totalDuration = UiUtility.formatDuration(this, maximum / 1000);
		TextView positionView = (TextView) findViewById(R.id.tv_position_text);
		positionView.setText(currentDuration
				+ getString(R.string.time_separator) + totalDuration);

	}

	void showErrorResource(int iconType, int messageResourceId,
			boolean shouldRelease) {
		showErrorMessage(iconType, getString(messageResourceId),
				shouldRelease);
	}

	/**
	 * Nothing is shown once the screen is finished. The single close button clears the dialog
	 * manager state and, when shouldRelease is set, tears the screen down with the current
	 * resultCode.
	 */
	void showErrorMessage(int iconType, String message,
			final boolean shouldRelease) {
		if (finished) {
			return;
		}
		
		BaseDialog dv = DialogFactory.createIconDialog(this, iconType, message,
				new DialogFactory.ButtonInfo(R.string.btn_close, 0, false, new BaseDialog.DismissListener() {
					@Override
					public void onDismiss(BaseDialog dialog) {
						DialogManager.getInstance().onStop(NcbTvPlayActivity.this);
						if (shouldRelease) {
							releasePlayerView(true);
						}
					}
				}));

		DialogManager.getInstance().tryShow(dv, this);
	}

	/**
	 * Only purchased users get the control overlay; trial users see the countdown panel instead.
	 * Actions other than down and up, such as moves, are ignored.
	 */
	private void setControlState(int state, boolean force) {
		if ( !TvBillingCache.getInstance().isPurchased() ) {
			return;
		}

		switch (state) {
		case MotionEvent.ACTION_DOWN:
			controlsMode = state;
			
			// A touch cancels any pending auto-hide.
			uiHandler.removeCallbacks(hideControlsTask);
			RelativeLayout optionArea = (RelativeLayout) findViewById(R.id.tv_option_area);
			// A non-forced tap on controls that are already visible pins them, so that the release
			// hides them. Forced calls from the header, footer and buttons always show them.
			if ( optionArea.getVisibility() != View.GONE && !force ) {
				controlsPinned = true;
			} else {
				controlsPinned = false;
				if (optionArea.getAnimation() != null) {
					optionArea.getAnimation().setAnimationListener(null);
				}
				optionArea.clearAnimation();
				optionArea.setVisibility(View.VISIBLE);

				ImageView optionIcon = (ImageView) findViewById(R.id.tv_option_icon);
				ImageView statusIcon = (ImageView) findViewById(R.id.tv_status_icon);
				TextView playModeText = (TextView) findViewById(R.id.tv_play_mode_text);
				String serverId = currentItem.getServerId();
				// Subtype -1 means the tuner state is not known yet. The option icons stay hidden
				// until RecordingStatusChecker queries the tuner and posts their state.
				if (RemoteDeviceCache.getInstance().getStateSubType(serverId) == -1 ) {
					optionIcon.setVisibility(View.GONE);
					statusIcon.setVisibility(View.GONE);
					playModeText.setVisibility(View.GONE);
					
					startStatusCheck();
				} else {
					if ( UiUtility.isMatchingSetting( currentItem ) ) {
						optionIcon.setImageResource(R.drawable.player_option_on);
						optionIcon.setVisibility(View.VISIBLE);
						statusIcon.setVisibility(View.VISIBLE);
						playModeText.setVisibility(View.VISIBLE);
					} else {
						optionIcon.setImageResource(R.drawable.player_option_off);
						optionIcon.setVisibility(View.VISIBLE);
						statusIcon.setVisibility(View.GONE);
						playModeText.setVisibility(View.GONE);
					}
				}
				// Each time the controls appear, channel details and the play mode are fetched
				// again (each call returns early when not needed).
				refreshRecordingDetails();
				loadPlayMode();
			}
			break;
		case MotionEvent.ACTION_UP:
			controlsMode = state;
			
			if ( !controlsPinned ) {
				// Unpinned controls hide themselves 5 seconds after the finger lifts.
				uiHandler.postDelayed(hideControlsTask, 5000L);
			} else {
				// For pinned controls the area is hidden at once and the fader is cleared and
				// faded in. A running title fade is cut short.
				RelativeLayout optionArea2 = (RelativeLayout) findViewById(R.id.tv_option_area);
				optionArea2.setVisibility(View.GONE);

				ImageView imageFader = (ImageView) findViewById(R.id.tv_image_fader);
				Animation faderAnim = AnimationUtils.loadAnimation(this, R.anim.tv_option_fade_in);
				imageFader.setImageBitmap(null);
				imageFader.setAnimation(faderAnim);
				faderAnim.start();
				
				TextView titleView = (TextView) findViewById(R.id.tv_footer_title);
				if (titleView.getAnimation() != null) {
					titleView.getAnimation().setAnimationListener(null);
					titleView.clearAnimation();
					titleView.setVisibility(View.GONE);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Returns for recordings, so it only refreshes channel items, whose ItemRefresher run updates
	 * the header text. Recordings in progress are refreshed from the tick by refreshRecording.
	 */
	private void refreshRecordingDetails() {
		if (currentItem instanceof RecordedProgram) {
			return;
		}

		if (detailFuture != null) {
			detailFuture.cancel(true);
		}
		detailFuture = detailExecutor.submit(new ItemRefresher());
	}

	/**
	 * Runs the device query only while the mode is still unknown; a previous query is cancelled.
	 */
	private void loadPlayMode() {
		if (playMode == 0
				|| playMode == 1) {
			return;
		}

		if (playModeFuture != null) {
			playModeFuture.cancel(true);
		}
		playModeFuture = playModeExecutor.submit(new PlayModeLoader());
	}

	/**
	 * Only non-recording items start a tuner check, and an earlier check is cancelled first.
	 */
	private void startStatusCheck() {
		if (currentItem instanceof RecordedProgram) {
			return;
		}

		if (checkFuture != null) {
			checkFuture.cancel(true);
		}
		checkFuture = checkExecutor.submit(new RecordingStatusChecker());
	}

	/**
	 * Status code 1 never blocks. Otherwise a channel reports its remote-inhibit flag, a recording
	 * in progress returns DigitalContentCache.canUse for it, and a finished recording returns
	 * false.
	 */
	private boolean isPlaybackBlocked() {
		if (RemoteDeviceCache.getInstance().getStatusCode(
				currentItem.getServerId()) == 1) {
			return false;
		}
		if (currentItem instanceof ChannelService) {
			return ((ChannelService) currentItem).isRemoteInhibitFlag();
		} else if (((RecordedProgram) currentItem).isRecordingFlag()) {
			return DigitalContentCache.getInstance().canUse(
					(RecordedProgram) currentItem);
		}

		return false;
	}
	
	/**
	 * Channels only get the fixed footer height. For recordings, portrait stacks the seek bar and
	 * time above the buttons, and landscape puts the bar to their right. Before API 17, addRule
	 * with 0 clears a rule because removeRule is missing.
	 */
	@TargetApi(17)
	private void adjustLayoutForOrientation() {
		RelativeLayout footer = (RelativeLayout) findViewById(R.id.tv_footer);
		if (!(currentItem instanceof RecordedProgram)) {
			footer.getLayoutParams().height = getResources()
					.getDimensionPixelSize(R.dimen.player_footer_height);
			return;
		}
		LinearLayout footerButtons = (LinearLayout) findViewById(R.id.tv_footer_buttons);
		RelativeLayout.LayoutParams layout01Params = (RelativeLayout.LayoutParams) findViewById(R.id.tv_seek_layout)
				.getLayoutParams();
		
		RelativeLayout.LayoutParams durationTextParams = (RelativeLayout.LayoutParams) findViewById(R.id.tv_position_text)
				.getLayoutParams();
		TextView titleView = (TextView) findViewById(R.id.tv_footer_title);
		// Portrait is taken to mean a window narrower than it is tall.
		if (UiUtility.getWindowWidth() < UiUtility.getWindowHeight()) {
			footer.getLayoutParams().height = getResources()
					.getDimensionPixelSize(R.dimen.player_footer_height_portrait);
			footerButtons.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
			footerButtons.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;

			layout01Params.addRule(RelativeLayout.ABOVE, R.id.tv_footer_buttons);
			layout01Params.leftMargin = 0;

			durationTextParams.addRule(RelativeLayout.ABOVE, R.id.tv_footer_buttons);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				layout01Params.removeRule(RelativeLayout.RIGHT_OF);
				durationTextParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			} else {
				layout01Params.addRule(RelativeLayout.RIGHT_OF, 0);
				durationTextParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			}
			titleView.setGravity(Gravity.CENTER);
		} else {
			footer.getLayoutParams().height = getResources()
					.getDimensionPixelSize(R.dimen.player_footer_height);
			footerButtons.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
			footerButtons.getLayoutParams().height = getResources()
					.getDimensionPixelSize(R.dimen.player_footer_height);

			layout01Params.addRule(RelativeLayout.RIGHT_OF, R.id.tv_footer_buttons);
			layout01Params.leftMargin = getResources()
					.getDimensionPixelSize(R.dimen.player_footer_text_margin);

			durationTextParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				layout01Params.removeRule(RelativeLayout.ABOVE);
				durationTextParams.removeRule(RelativeLayout.ABOVE);
			} else {
				layout01Params.addRule(RelativeLayout.ABOVE, 0);
				durationTextParams.addRule(RelativeLayout.ABOVE, 0);
			}
			titleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		}
	}

	/**
	 * Shown when prev or next is tapped while the device status is not 1. The title appears and
	 * then fades out, and it is set to GONE when the fade ends. Clearing an earlier animation's
	 * listener first keeps that animation's end from hiding this one.
	 */
	private void showTitleFade() {
		final TextView titleView = (TextView) findViewById(R.id.tv_footer_title);
		if (titleView.getAnimation() != null) {
			titleView.getAnimation().setAnimationListener(null);
			titleView.clearAnimation();
		}

		Animation faderAnim = AnimationUtils.loadAnimation(this,
				R.anim.tv_title_fade_out);
		faderAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				titleView.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});

		titleView.setAnimation(faderAnim);
		titleView.setVisibility(View.VISIBLE);
	}

	/**
	 * The tick calls this without force, so channels and non-playing items are skipped. onPause
	 * forces a save for recordings. A save still pending is cancelled so only the latest
	 * resumePosition is sent.
	 */
	private void savePosition(boolean forceSave) {
		if ( !forceSave && (currentItem instanceof ChannelService || !playing) ) {
			return;
		}
		
		if (positionSaveFuture != null) {
			positionSaveFuture.cancel(true);
		}
		positionSaveFuture = positionSaveExecutor.submit(new PositionSaver());
	}

	/**
	 * Runs from onResume and again when the user unlocks. While the keyguard restricts input
	 * nothing starts, and playerStarted blocks a second run until onPause.
	 */
	private void startPlayback() {

		KeyguardManager keyguard = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		if ((keyguard == null || !keyguard.inKeyguardRestrictedInputMode()) && !playerStarted ) {

			if ( currentItem instanceof RecordedProgram ) {
				// Marker redraws are tied to this start; onPause removes the listener again.
				seekBar.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
			}
			
			// When shouldSkipDialog(true) returns true the screen is released and nothing else
			// starts.
			if ( shouldSkipDialog( true ) ) {
				releasePlayerView( true );
				return;
			}
				
			resetPending();

			OperationTracker.getInstance().acquireBrightWakeLock();

			RemoteDeviceCache.addStatusListener(recordingListener);
	
			// Set before the focus request, so a call arriving while this start is still running
			// returns at the guard above.
			playerStarted = true;
			
			// shouldSkipDialog or an error dialog may already have torn the screen
			// down.
			if ( finished ) {
				return;
			}

			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			int result = audioManager.requestAudioFocus(this,
					AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN);
			// Without audio focus, playback ends with result 100.
			if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				resultCode = 100;
				showErrorResource(
						1,
						R.string.msg_play_setup_failed,
						true);
				return;
			}

			adjustLayoutForOrientation();

			final RelativeLayout splashLayout = (RelativeLayout) findViewById(R.id.tv_splash_layout);

			final ImageView splash = (ImageView) findViewById(R.id.tv_splash);

			// The small splash spinner is only needed once the full splash layout has gone, that
			// is after the first start.
			if (splashLayout.getVisibility() != View.VISIBLE) {
				splash.setVisibility(View.VISIBLE);
			} else {
				splash.setVisibility(View.GONE);
			}
			
			// Posted so the drawable exists after layout; stop followed by start restarts the
			// frame animation from its first frame.
			splash.post(new Runnable() {

				@Override
				public void run() {
					((AnimationDrawable) (splash.getDrawable())).stop();
					((AnimationDrawable) (splash.getDrawable())).start();
				}
			});

			// A later start with content already ready skips the waiting and refetching. The first
			// start, or one made before the checks finished, takes the full path.
			if (!firstStart && contentReady) {
				startExecutor.submit(new PlaybackStartTask(false));
			} else {
				firstStart = false;
				startExecutor.submit(new PlaybackStartTask(true));
			}
			
			// On a restart with a view already present, the controls are shown and the 5-second
			// auto-hide is armed.
			if (dmpView != null) {
				setControlState(MotionEvent.ACTION_DOWN, true);
				setControlState(MotionEvent.ACTION_UP, true);
			}

			// In trial mode the per-tick handler only runs the countdown. The display rounds up,
			// so 1500 ms left shows (1500 + 999) / 1000 = 2, and 1 ms left still shows 1.
			if (!TvBillingCache.getInstance().isPurchased()) {
				progressHandler = new Handler() {

					@Override
					public void handleMessage(Message msg) {

						if (dmpView != null && playing && !finished) {
							long remaining = countdownDeadline
									- System.currentTimeMillis();

							if (remaining > 0L) {
								String timeStr = String
										.format(getString(
												R.string.fmt_trial_seconds,
												Long.valueOf((remaining + 999L) / 1000L)));
								TextView timeView = (TextView) findViewById(R.id.tv_countdown_text);
								timeView.setText(timeStr);
							} else {
								String timeStr = String
										.format(getString(
												R.string.fmt_trial_seconds,
												Long.valueOf(0L)));
								TextView timeView = (TextView) findViewById(R.id.tv_countdown_text);
								timeView.setText(timeStr);

								// At expiry an earlier error (result 100) only pauses the player;
								// otherwise the screen closes with result 0.
								if ( resultCode == 100 ) {
									if (dmpView.isPlaying()) {
										try {
											dmpView.pause();
										} catch (IllegalStateException e) {
											Logger.logDebug( "NcbTvPlayActivity", "pause IllegalStateException trial" );
											showErrorResource( 1, R.string.msg_play_error, true );
										}
									}
								} else {
									resultCode = 0;
									releasePlayerView(true);
								}
							}
						}
					}
				};
			} else {
				// For purchased recordings the mode icon comes from the item. The seek bar and
				// play button stay disabled until onPrepared, and the bar starts at
				// resumePosition.
				if (currentItem instanceof RecordedProgram) {
					playMode = ((RecordedProgram) currentItem).getBitrateMobile();
					ImageView playModeIcon = (ImageView) findViewById(R.id.tv_play_mode_icon);
					if (playMode == 0) {
						playModeIcon.setImageResource(R.drawable.player_mode_normal);
					} else if (playMode == 1) {
						playModeIcon.setImageResource(R.drawable.player_mode_alternate);
					}

					seekBar.setEnabled(false);
					seekBar.setProgress(resumePosition);

					ImageView mediaButton = (ImageView) findViewById(R.id.tv_play_button);
					mediaButton.setEnabled(false);
					mediaButton.setImageResource(R.drawable.player_play);
					updateSkipIcons();
					
					progressHandler = new Handler() {

						@Override
						public void handleMessage(Message msg) {

							// Position updates pause while a seek is running or deferred (seekMode
							// 2), so the bar stays at the target the user chose. Positions past
							// the duration are clamped, and resumePosition tracks playback so a
							// pause or save uses the latest value.
							if (dmpView != null && playing && !seeking
									&& !finished
									&& seekMode != 2) {

								int position = dmpView.getCurrentPosition();
								int duration = dmpView.getDuration();
								if (position > duration) {
									position = duration;
								}
								playPosition = position;
								resumePosition = playPosition;

								if (!userSeeking) {
									updateSeekProgress(playPosition);
								}
							}
						}
					};
				} else {
					// Purchased channels fetch their play mode from the device.
					loadPlayMode();
				}
			}

			// The tick runs every 500 ms on its own thread. UI work reaches the main thread
			// through progressHandler, while handleInhibit, refreshRecording and savePosition run
			// on the tick thread every 10 ticks.
			tickScheduler = Executors.newScheduledThreadPool(1);
			tickScheduler.scheduleWithFixedDelay(new Runnable() {

				@Override
				public void run() {
					if (currentItem == null) {
						return;
					}

					if (progressHandler != null) {
						progressHandler
								.sendMessage(progressHandler.obtainMessage());
					}

					updateTicks++;
					if (updateTicks >= 10) {
						updateTicks = 0;
						handleInhibit();
					}

					detailTicks++;
					if (detailTicks >= 10) {
						detailTicks = 0;
						refreshRecording();
					}
					
					statusTicks++;
					if ( statusTicks >= 10 ) {
						statusTicks = 0;
						savePosition(false);
					}

				}

			}, 0L, 500L, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Builds the content item and creates the player with the config file copied by
	 * SecurityInitializer. It registers the activity as listener, sets the content at
	 * resumePosition and adds the view full size. Any failure ends in the play-error dialog.
	 */
	private void createPlayerView() {
		playing = false;

		ContentVideoItem cvi = buildContentItem();
		if (cvi != null) {
			try {
				String confPath = getCacheDir().getAbsolutePath()
						+ File.separator + "mdmp.conf";
				dmpView = new jp.co.prirolix.dlna.dmp.MediaPlayerView(this, confPath);
			} catch (IllegalArgumentException e) {
				Logger.logDebug( "NcbTvPlayActivity", "DtcpIpVideoView constract IllegalArgumentException createPlayView" );
				showErrorResource( 1, R.string.msg_play_error, true );
				return;
			}

			dmpView.setZOrderMediaOverlay(true);
			dmpView.setOnPreparedListener(this);
			dmpView.setOnSeekCompleteListener(this);
			dmpView.setOnCompletionListener(this);
			dmpView.setOnErrorListener(this);
			dmpView.setOnInfoListener(this);

			Logger.logWarning("NcbTvPlayActivity",
					"setContent from createPlayView");

			try {
				// Set before setContent so that controls treat the player as loading until
				// onPrepared; it is cleared again if setContent throws.
				loading = true;
				jp.co.prirolix.dlna.dmp.RequestParams rp = new jp.co.prirolix.dlna.dmp.RequestParams();
				rp.setTimeOffset( resumePosition );

				dmpView.setContent( cvi, rp, dmpListener );
			} catch (IllegalArgumentException e) {
				loading = false;
				Logger.logDebug( "NcbTvPlayActivity", "setContent IllegalArgumentException createPlayView" );
				showErrorResource( 1, R.string.msg_play_error, true );
				return;
			}

			RelativeLayout mediaContainer = (RelativeLayout) findViewById(R.id.tv_media_container);
			mediaContainer.addView(dmpView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		} else {
			resultCode = 100;
			showErrorResource(
					1,
					R.string.msg_play_error, true);
		}
	}

	/**
	 * Returns null when there is no item or its protocol info or duration is rejected, and the
	 * exception is logged. The duration is the item value times 1000, so 1800 becomes 1800000. As
	 * a side effect, the mobile bitrate and the playback status are set in PlaybackControl.
	 */
	private ContentVideoItem buildContentItem() {
		if (currentItem == null) {
			return null;
		}

		ContentVideoItem item = null;
		try {
			Res resource = new Res();
			resource.setUri(Uri.parse(buildUri(currentItem)));
			String protocol = currentItem.getProtocolInfo();
			resource.setProtocolInfo(new ProtocolInfo(protocol));
			
			long duration = currentItem.getDuration();
			if (duration > 0L) {
				Logger.logWarning("NcbTvPlayActivity",
						"setDuration = " + String.valueOf(duration * 1000L));
				resource.setDuration(new Duration(duration * 1000L));
			}

			// Status: PLAYING for a recording in progress, STOPPED for a finished one, PAUSED for
			// a channel.
			int status = PlaybackControl.STATUS_STOPPED;
			if (currentItem instanceof RecordedProgram) {
				PlaybackControl
						.setMobileBitrate(((RecordedProgram) currentItem)
								.getBitrateMobile());
				if (((RecordedProgram) currentItem).isRecordingFlag()) {
					status = PlaybackControl.STATUS_PLAYING;
				}
				
				resource.setSize(((RecordedProgram) currentItem).getMobileSize());
			} else if (currentItem instanceof ChannelService) {
				status = PlaybackControl.STATUS_PAUSED;
			}
			PlaybackControl.setPlaybackStatus(status);

			item = new ContentVideoItem();
			item.addRes(resource);

		} catch (DataFormatException e) {
			Logger.logException(e);
		}

		return item;
	}

	/**
	 * Disables every control and covers the screen with a black fader. For recordings it captures
	 * the last position, clamping negatives to 0. Setting finished last turns most later callbacks
	 * and dialogs into no-ops.
	 */
	private void disablePlayerControls() {

		SeekBar seekBar = (SeekBar) findViewById(R.id.tv_seek_bar);
		seekBar.setEnabled(false);

		ImageView mediaButton = (ImageView) findViewById(R.id.tv_play_button);
		mediaButton.setEnabled(false);

		ImageView optionIcon = (ImageView) findViewById(R.id.tv_option_icon);
		optionIcon.setEnabled(false);

		ImageView closeButton = (ImageView) findViewById(R.id.tv_close_button);
		closeButton.setEnabled(false);

		ImageView footerCloseButton = (ImageView) findViewById(R.id.tv_footer_close_button);
		footerCloseButton.setEnabled(false);

		ImageView trialCloseButton = (ImageView) findViewById(R.id.tv_trial_close_button);
		trialCloseButton.setEnabled(false);

		final ImageView splash = (ImageView) findViewById(R.id.tv_splash);
		splash.setVisibility(View.VISIBLE);

		ImageView imageFader = (ImageView) findViewById(R.id.tv_image_fader);
		imageFader.clearAnimation();
		imageFader.setVisibility(View.VISIBLE);
		imageFader.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
		imageFader.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
		imageFader.setImageBitmap(null);
		imageFader.setBackgroundResource(android.R.color.black);

		uiHandler.removeCallbacks(hideControlsTask);

		if (dmpView != null && currentItem != null
				&& currentItem instanceof RecordedProgram) {
			playPosition = dmpView.getCurrentPosition();
			if (playPosition < 0) {
				playPosition = 0;
			}
		}

		finished = true;
	}
	
	/**
	 * While buffering, the icon follows pausedWhileBuffering. Otherwise player_pause is shown when
	 * the player is neither playing nor loading, and player_play in every other case.
	 */
	private void updatePlayPauseIcon() {
		if (finished || dmpView==null) {
			return;
		}
		
		ImageView buttonPlayPause = (ImageView) findViewById(R.id.tv_play_button);

		if (buffering) {
			if (pausedWhileBuffering) {
				buttonPlayPause.setImageResource(R.drawable.player_play);
			} else {
				buttonPlayPause.setImageResource(R.drawable.player_pause);
			}
		} else {
			if (!dmpView.isPlaying() && !loading) {
				buttonPlayPause.setImageResource(R.drawable.player_pause);
			} else {
				buttonPlayPause.setImageResource(R.drawable.player_play);
			}
		}
	}

	/**
	 * Uses the player's duration while the item is playing. Otherwise, or when that is not
	 * positive, it uses (item duration − 5) × 1000, so 1800 gives 1795000. It returns 0 when there
	 * is no item.
	 */
	private long getPlaybackDuration() {
		long contentLength = 0L;
		if (dmpView != null && currentItem != null && !finished && playing) {
			contentLength = dmpView.getDuration();
		}
		if (contentLength <= 0L && currentItem != null) {
			contentLength = (currentItem.getDuration() - 5L) * 1000L;
		}
		return contentLength;
	}

	/**
	 * Prev is always enabled, and next only while playing or loading. For a recording in progress
	 * on a device with status 1, next is also disabled within 500 ms of the last chapter.
	 */
	private void updateSkipButtons() {
		if (currentItem instanceof ChannelService) {
			return;
		}

		ImageView prevButton = (ImageView) findViewById(R.id.tv_prev_button);
		ImageView nextButton = (ImageView) findViewById(R.id.tv_next_button);

		prevButton.setEnabled(true);
		if (playing || loading) {
			nextButton.setEnabled(true);
		} else {
			nextButton.setEnabled(false);
		}

		if (!((RecordedProgram) currentItem).isRecordingFlag()) {
			return;
		}

		if (RemoteDeviceCache.getInstance().getStatusCode(
				currentItem.getServerId()) != 1) {
			return;
		}

		int timePosition = 0;

		if (chapterList != null && !chapterList.isEmpty()) {
			synchronized (chapterLock) {
				// Walks back from the last chapter to find the last one whose mapped time is
				// non-zero.
				for (int index = chapterList.size() - 1; index >= 0; --index) {
					ChapterLoader.Chapter chapter = chapterList.get(index);
					long bytePosition = chapter.getTime();
					timePosition = (int) bytePosition;
					if (chapterManager != null) {
						long chapterOffset = chapterManager
								.getBytePosition(timePosition);
						timePosition = chapterManager
								.getTimePosition(chapterOffset);
					}
					if (timePosition == 0) {
						continue;
					}
					break;
				}
			}
		}

		// With no usable chapter this stays 0, so next is disabled for any progress. Example: last
		// chapter 600000 and progress 599600 give 600100 >= 600000, which disables next.
		int lastPosition = timePosition;

		int currentPosition = seekBar.getProgress();
		if (currentPosition + 500 >= lastPosition) {
			nextButton.setEnabled(false);
		}
	}

	/**
	 * Picks the enabled or disabled artwork from the device status only. The buttons stay
	 * clickable, and their click handlers show the title fade instead of seeking when the status
	 * is not 1.
	 */
	private void updateSkipIcons()
	{
		ImageView prevButton = (ImageView) findViewById(R.id.tv_prev_button);
		ImageView nextButton = (ImageView) findViewById(R.id.tv_next_button);
		if (RemoteDeviceCache.getInstance().getStatusCode(
			currentItem.getServerId()) != 1) {
			prevButton.setImageResource(R.drawable.player_prev_disabled);
			nextButton.setImageResource(R.drawable.player_next_disabled);
		}
		else {
			prevButton.setImageResource(R.drawable.player_prev);
			nextButton.setImageResource(R.drawable.player_next);
		}
	}

	/**
	 * Skips forward to the first chapter more than 500 ms ahead and before the end, or to the end
	 * if there is none. Example: at 120000 with chapters 100000, 120300 and 300000, 120300 − 500
	 * is not past 120000, so the target is 300000.
	 */
	private void seekToNextChapter() {
		if (dmpView == null || finished || userSeeking || chapterList == null) {
			return;
		}

		// While a seek, a load or a deferred seek is in flight, the bar already holds the newest
		// target, so skips chain from there instead of from the player.
		int currentPosition = seekBar.getProgress();
		if (!seeking && !loading && seekMode != 2) {
			currentPosition = dmpView.getCurrentPosition();
		}

		int lastPosition = (int) getPlaybackDuration();
		int nextPosition = lastPosition;

		synchronized (chapterLock) {
			for (ChapterLoader.Chapter chapter : chapterList) {
				int timePosition = (int) chapter.getTime();

				if (chapterManager != null) {
					long bytePosition = chapterManager
							.getBytePosition(timePosition);
					timePosition = chapterManager
							.getTimePosition(bytePosition);
				}

				if (timePosition - 500 > currentPosition
						&& timePosition < lastPosition) {
					nextPosition = timePosition;
					break;
				}
			}
		}

		boolean recording = ((RecordedProgram) currentItem).isRecordingFlag();
		// A recording in progress has no fixed end to jump to, so a skip without a further chapter
		// does nothing.
		if (recording) {
			if (nextPosition == lastPosition) {
				return;
			}
		}

		// While the player is busy, only the target and the bar are updated. A seek or load in
		// flight picks the target up in onSeekComplete or onPrepared, and buffering hands it to
		// onInfo through seekMode 2.
		if (seeking || loading || buffering) {
			if (buffering) {
				seekMode = 2;
			}
			pendingSeekPosition = nextPosition;

			updateSeekProgress(nextPosition);
			return;
		}

		ImageView splash = (ImageView) findViewById(R.id.tv_splash);
		splash.setVisibility(View.VISIBLE);

		seekBar.setEnabled(false);

		updateSeekProgress(nextPosition);

		synchronized (chapterLock) {
			try {
				if (!dmpView.isPlaying()) {
					dmpView.start();
					updatePlayPauseIcon();
				}

				// Uses a byte seek through the map unless the target is exactly the player
				// duration, which only a time seek can reach.
				if (chapterManager != null
						&& nextPosition != dmpView.getDuration()) {
					long bytePosition = chapterManager
							.getBytePosition(nextPosition);
					dmpView.seekToByte(bytePosition);
				} else {
					dmpView.seekTo(nextPosition);
				}

				pendingSeekPosition = -1;
			} catch (IllegalStateException e) {
				Logger.logDebug( "NcbTvPlayActivity", "seekTo IllegalStateException from seekToNextChapter" );
				String errorMessage = e.getMessage();
				// A "busy" refusal is dropped silently; any other failure ends playback.
				if (errorMessage == null
						|| errorMessage.compareTo("busy") != 0) {
					showErrorResource( 1, R.string.msg_play_error, true );
				}
				return;
			}
		}
		// Set only after a seek was issued, and cleared by onSeekComplete.
		seeking = true;
	}

	/**
	 * Skips back to the latest non-zero chapter more than 2 seconds behind the position and within
	 * the duration, or to 0 if there is none. Example: at 301000, chapter 300000 fails 302000 <
	 * 301000, so 100000 is chosen. When neither playing nor loading, the 2-second test is waived.
	 */
	private void seekToPrevChapter() {
		if (dmpView == null || finished || userSeeking || chapterList == null) {
			return;
		}

		int previousPosition = 0;
		int currentPosition = seekBar.getProgress();
		if (!seeking && !loading && seekMode != 2) {
			currentPosition = dmpView.getCurrentPosition();
		}

		synchronized (chapterLock) {
			for (int index = chapterList.size() - 1; index >= 0; --index) {
				ChapterLoader.Chapter chapter = chapterList.get(index);
				long bytePosition = chapter.getTime();
				int timePosition = (int) bytePosition;

				if (chapterManager != null) {
					bytePosition = chapterManager
							.getBytePosition(timePosition);
					timePosition = chapterManager
							.getTimePosition(bytePosition);
				}

				if (timePosition == 0) {
					continue;
				} else if (!(timePosition + 2 * 1000 < currentPosition || !playing
						&& !loading)) {
					continue;
				}

				if (timePosition <= getPlaybackDuration()) {
					previousPosition = timePosition;
					break;
				}
			}
		}

		// While busy, the target is stored just as in seekToNextChapter.
		if (seeking || loading || buffering) {
			if (buffering) {
				seekMode = 2;
			}
			pendingSeekPosition = previousPosition;

			updateSeekProgress(previousPosition);
			return;
		}

		ImageView splash = (ImageView) findViewById(R.id.tv_splash);
		// A playing item seeks. A completed one is loaded again through setContent with the
		// chapter as its start offset.
		if (playing) {
			splash.setVisibility(View.VISIBLE);

			seekBar.setEnabled(false);

			updateSeekProgress(previousPosition);

			synchronized (chapterLock) {
				try {
					if (!dmpView.isPlaying()) {
						dmpView.start();
						updatePlayPauseIcon();
					}

					if (chapterManager != null) {
						long bytePosition = chapterManager
								.getBytePosition(previousPosition);
						dmpView.seekToByte(bytePosition);
					} else {
						dmpView.seekTo(previousPosition);
					}

					pendingSeekPosition = -1;
				} catch (IllegalStateException e) {
					Logger.logDebug( "NcbTvPlayActivity", "seekTo IllegalStateException from seekToPrevChapter" );
					String errorMessage = e.getMessage();
					// A "busy" refusal keeps the target and sets seekRetryPending; seeking is not
					// set because the return skips it.
					if (errorMessage != null
							&& errorMessage.compareTo("busy") == 0) {
						pendingSeekPosition = previousPosition;
						seekRetryPending = true;
						return;
					}
					showErrorResource( 1,
							R.string.msg_play_error, true );
					return;
				}
			}
			seeking = true;
		} else {

			ContentVideoItem cvi = buildContentItem();
			if (cvi != null) {
				loading = true;

				ImageView mediaButton = (ImageView) findViewById(R.id.tv_play_button);
				mediaButton.setEnabled(false);
				seekBar.setEnabled(false);

				updateSeekProgress(previousPosition);
				updatePlayPauseIcon();
				updateSkipButtons();
				
				splash.setVisibility(View.VISIBLE);

				resumePosition = previousPosition;

				Logger.logWarning("NcbTvPlayActivity",
						"setContent from seekToPrevChapter");
				try {
					jp.co.prirolix.dlna.dmp.RequestParams rp = new jp.co.prirolix.dlna.dmp.RequestParams();

					rp.setTimeOffset( previousPosition );

					dmpView.setContent( cvi, rp, dmpListener );
				} catch (IllegalStateException e) {
					loading = false;

					Logger.logDebug( "NcbTvPlayActivity", "setContent IllegalStateException from seekToPrevChapter" );
					showErrorResource( 1, R.string.msg_play_error, true );
				} catch (IllegalArgumentException e) {
					loading = false;

					Logger.logDebug( "NcbTvPlayActivity", "setContent IllegalArgumentException from seekToPrevChapter" );
					showErrorResource( 1, R.string.msg_play_error, true );
				}
			} else {
				showErrorResource( 1,
						R.string.msg_play_error, true );
			}
		}
	}

	/**
	 * Queued on startExecutor from onPause, so it runs only after any PlaybackStartTask queued
	 * earlier. It clears the state flags and stops the player off the UI thread.
	 */
	private class PlaybackResetTask implements Runnable {

		@Override
		public void run() {
			seeking = false;
			playing = false;
			loading = false;
			buffering = false;

			if (dmpView != null && !finished ) {
				dmpView.stopPlayback();
			}

		}
	}

	/**
	 * With restart set, it waits for the security checks, then refreshes recording data and loads
	 * the time/byte map. It then checks the service and posts player creation or setContent to the
	 * UI thread, and blocks until that post has run. That keeps a later PlaybackResetTask from
	 * overtaking it.
	 */
	private class PlaybackStartTask implements Runnable {

		private boolean playbackFinished = false;
		private boolean restart;

		public PlaybackStartTask(boolean restart) {
			this.restart = restart;
		}

		@Override
		public void run() {

			if (restart) {
				// Polls every 300 ms and gives up when the security checks or anything else sets
				// failed.
				while (!contentReady ) {
					if ( failed ) {
						return;
					}
					SystemClock.sleep(300L);
				}

				if (currentItem == null) {
					return;
				}

				// Starts at MAX so the length check below can only stop a recording that is still
				// in progress.
				long recordedLength = Long.MAX_VALUE;

				if (currentItem instanceof RecordedProgram) {
					RecordedProgram recordedItem = (RecordedProgram) currentItem;
					String serverId = currentItem.getServerId();
					com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice rd = RemoteDeviceCache.getInstance()
							.getDeviceObject(serverId);
					// Play-from-head and recordings in progress fetch the item again for its
					// current resume point and duration; a failed fetch keeps the old item.
					if (playFromHead || recordedItem.isRecordingFlag()) {
						if (rd != null) {
							GuideClient gc = new GuideClient(rd);
							try {
								ProgramInfo pi = gc.fetchProgram(currentItem);
								if (pi != null) {
									currentItem = pi;
									recordedItem = (RecordedProgram) currentItem;
								}
							} catch (ErrorCodeException e) {
								Logger.logException(e);
							}
						}

						if (playFromHead) {
							playFromHead = false;

							resumePosition = (int) ((RecordedProgram) currentItem)
									.getResumePosition();
						}

						if (recordedItem.isRecordingFlag()) {
							recordedLength = currentItem
									.getDuration();
						}
					}

					// The map is built under chapterLock, so seeks never see a half-built loader;
					// rd may be null here.
					synchronized (chapterLock) {
						chapterManager = new SEMapLoader(rd,
								recordedItem.getProgramId());
						chapterManager.createAccessor();
						chapterManager.loadMap();
					}
				}

				// A recording in progress with a duration under 30 is refused with the
				// device-disconnected message. Example: a duration of 20 ends playback.
				if (recordedLength < 30L) {
					failed = true;
					uiHandler.post(new Runnable() {

						@Override
						public void run() {
							showErrorResource(
									1,
									R.string.msg_play_device_disconnected,
									true);
						}
					});
					return;
				}
			}

			if (finished || failed ) {
				return;
			}

			// Playback needs the telepathy service to be active; otherwise a content-unavailable
			// error ends it.
			if (!PlaybackControl.isTelepathyActive()) {
				failed = true;
				uiHandler.post(new Runnable() {

					@Override
					public void run() {
						showErrorResource(
								1,
								R.string.msg_play_content_unavailable,
								true);
					}
				});
				return;
			}

			playbackFinished = false;
			// playbackFinished is checked under the lock before waiting, so a notify that happens
			// before the wait is not lost.
			final Object startLock = new Object();
			uiHandler.post(new Runnable() {

				@Override
				public void run() {
					seeking = false;
					playing = false;
					loading = false;
					buffering = false;

					// The first start creates the view. Later ones reuse it and set the content
					// again at resumePosition, with loading set before setContent so the skip
					// buttons stay enabled.
					if (dmpView == null) {
						createPlayerView();

						synchronized (startLock) {
							playbackFinished = true;
							startLock.notifyAll();
						}
					} else {

						ContentVideoItem cvi = buildContentItem();

						loading = true;
						updateSkipButtons();

						if (cvi != null) {
							Logger.logWarning("NcbTvPlayActivity",
									"setContent from onResume");
							try {

								jp.co.prirolix.dlna.dmp.RequestParams rp = new jp.co.prirolix.dlna.dmp.RequestParams();
								rp.setTimeOffset( resumePosition );

								dmpView.setContent( cvi, rp, dmpListener );
							} catch (IllegalStateException e) {
								loading = false;

								Logger.logDebug( "NcbTvPlayActivity", "setContent IllegalStateException from onResume" );
								showErrorResource( 1, R.string.msg_play_error, true );
							} catch (IllegalArgumentException e) {
								loading = false;

								Logger.logDebug( "NcbTvPlayActivity", "setContent IllegalArgumentException from onResume" );
								showErrorResource( 1, R.string.msg_play_error, true );
							} finally {
								synchronized (startLock) {
									playbackFinished = true;
									startLock.notifyAll();
								}
							}
						} else {

							showErrorResource( 1, R.string.msg_play_error, true );
							synchronized (startLock) {
								playbackFinished = true;
								startLock.notifyAll();
							}
						}
					}
				}
			});

			synchronized (startLock) {
				if (playbackFinished == false) {
					try {
						startLock.wait();
					} catch (InterruptedException e) {
						Logger.logDebug( "NcbTvPlayActivity", "InterruptedException wait" );
					}
				}
			}
		}
	}

	/**
	 * Sends resumePosition for the recording's program id to its device. The cast holds because
	 * callers only save recordings: the tick skips channels and onPause forces saves for
	 * recordings only. Errors are logged, and a missing device skips the save.
	 */
	private class PositionSaver implements Runnable {

		@Override
		public void run() {
			String serverId = currentItem.getServerId();
			String programId = ((RecordedProgram) currentItem)
					.getProgramId();

			com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice rd = RemoteDeviceCache.getInstance().getDeviceObject(
					serverId);
			if (rd != null) {
				NcbWebApiAccessor na = new NcbWebApiAccessor(rd);
				try {

					na.setResumePosition(
							programId, resumePosition);
				} catch (ErrorCodeException e) {
					Logger.logException(e);
				}
			}
		}
	}

	/**
	 * Decides whether the tuner is currently on this channel, waiting up to 20 × 500 ms = 10
	 * seconds for the device object. The result switches the option, status and play-mode views on
	 * or off.
	 */
	private class RecordingStatusChecker implements Runnable {

		private final int retryCount = 20;
		private final int retryDelayMs = 500;

		private boolean matchesRecording(ChannelService service) {
			int recordingStatus = -1;

			String serverId = service.getServerId();
			com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice rd = null;
			for (int retryCounter = 0; retryCounter < retryCount; ++retryCounter) {
				rd = RemoteDeviceCache.getInstance().getDeviceObject(serverId);
				if (rd != null) {
					break;
				}
				SystemClock.sleep(retryDelayMs);
				// SystemClock.sleep does not throw on interrupt, so the interrupt from
				// checkFuture.cancel(true) is picked up by this check.
				if (Thread.interrupted()) {
					break;
				}
			}

			if (rd != null) {
				TuningStatus tunerStatus = new TuningStatus(rd, RemoteDeviceCache.getInstance()
						.getDeviceType(serverId));
				try {
					if (tunerStatus.update()) {
						recordingStatus = tunerStatus.getTuningStatus();
					}
				} catch (JSONException e) {
					Logger.logException(e);
				} catch (Exception e) {
					Logger.logException(e);
				}

				// Matches only when the tuning status is 3 or 4 and the network, service and
				// transport-stream ids all equal the channel's.
				if ((recordingStatus == 3
						|| recordingStatus == 4)
						&& service.getNetworkId() == tunerStatus.getNetworkId()
						&& service.getServiceId() == tunerStatus.getServiceId()
						&& service.getTransportStreamId() == tunerStatus.getTransportStreamId()) {
					return true;
				}
			}

			return false;
		}

		@Override
		public void run() {
			if (currentItem instanceof ChannelService) {
				final boolean matched = matchesRecording((ChannelService) currentItem);
				uiHandler.post(new Runnable() {

					@Override
					public void run() {
						ImageView optionIcon = (ImageView) findViewById(R.id.tv_option_icon);
						ImageView statusIcon = (ImageView) findViewById(R.id.tv_status_icon);
						TextView playModeText = (TextView) findViewById(R.id.tv_play_mode_text);
						if (matched) {
							optionIcon.setImageResource(R.drawable.player_option_on);
							optionIcon.setVisibility(View.VISIBLE);
							statusIcon.setVisibility(View.VISIBLE);
							playModeText.setVisibility(View.VISIBLE);
						} else {
							optionIcon.setImageResource(R.drawable.player_option_off);
							optionIcon.setVisibility(View.VISIBLE);
							statusIcon.setVisibility(View.GONE);
							playModeText.setVisibility(View.GONE);
						}
					}
				});
			}
		}
	}

	/**
	 * Queries the device for the mobile bitrate mode. A -1 reply leaves playMode unknown, so the
	 * next display of the controls asks again.
	 */
	private class PlayModeLoader implements Runnable {

		@Override
		public void run() {
			String serverId = currentItem.getServerId();
			com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice rd = RemoteDeviceCache.getInstance().getDeviceObject(
					serverId);
			if (rd != null) {
				NcbWebApiAccessor na = new NcbWebApiAccessor(rd);
				try {

					int playingMode = na.getMobileBitrateInfo();
					if (playingMode != -1) {
						playMode = playingMode;
						uiHandler.post(new Runnable() {

							@Override
							public void run() {
								ImageView playModeIcon = (ImageView) findViewById(R.id.tv_play_mode_icon);
								if (playMode == 0) {
									playModeIcon.setImageResource(R.drawable.player_mode_normal);
								} else if (playMode == 1) {
									playModeIcon.setImageResource(R.drawable.player_mode_alternate);
								}
							}
						});
					}
				} catch (ErrorCodeException e) {
					Logger.logException(e);
				}
			}
		}
	}

	/**
	 * Fetches the item again. For recordings it updates the playback status and the player
	 * duration, swaps in a fresh time/byte map and redraws the markers. For channels it rewrites
	 * the header title and time.
	 */
	private class ItemRefresher implements Runnable {

		@Override
		public void run() {
			String serverId = currentItem.getServerId();

			com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice rd = RemoteDeviceCache.getInstance().getDeviceObject(
					serverId);
			if (rd != null) {
				GuideClient gc = new GuideClient(rd);
				try {

					ProgramInfo pi = gc.fetchProgram(currentItem);
					if (pi != null) {
						currentItem = pi;
					}

					if (currentItem instanceof RecordedProgram) {
						if (((RecordedProgram) currentItem).isRecordingFlag()) {
							PlaybackControl
									.setPlaybackStatus(PlaybackControl.STATUS_PLAYING);
						} else {
							PlaybackControl
									.setPlaybackStatus(PlaybackControl.STATUS_STOPPED);
						}

						// The cast applies to the duration only, and the int is then scaled, so
						// 1800 becomes 1800000 ms.
						final int durationMs = (int) currentItem.getDuration() * 1000;
						uiHandler.post(new Runnable() {

							@Override
							public void run() {
								if (dmpView != null && !finished) {
									dmpView.setDuration( durationMs );
								}
							}
						});

						// The new map loads outside the lock, since it needs the device. Only the
						// swap happens under chapterLock, and a map built after the screen
						// finished is destroyed instead.
						SEMapLoader sem = new SEMapLoader(rd,
								((RecordedProgram) currentItem)
										.getProgramId());
						sem.createAccessor();
						sem.loadMap();

						synchronized (chapterLock) {
							if (chapterManager != null) {
								chapterManager.destroyAccessor();
							}

							if (finished) {
								sem.destroyAccessor();
							} else {
								chapterManager = sem;
							}
						}

						// Markers are redrawn only once the bar has a width. Finished recordings
						// reload their chapters here, while recordings in progress reload inside
						// the renderer.
						if (seekBar.getWidth() != 0) {
							if (!((RecordedProgram) currentItem).isRecordingFlag()) {
								loadChapterList();
							}
							seekBarWidth = seekBar.getWidth();
							if (thumbnailFuture != null) {
								thumbnailFuture.cancel(true);
							}
							thumbnailFuture = chapterExecutor
									.submit(new ChapterMarkerRenderer());
						}
					} else {
						uiHandler.post(new Runnable() {

							@Override
							public void run() {
								TextView titleView = (TextView) findViewById(R.id.tv_header_title);
								TextView channelView = (TextView) findViewById(R.id.tv_header_channel);
								if (titleView == null || channelView == null) {
									return;
								}

								String title = UiUtility.expandSymbols(
										NcbTvPlayActivity.this,
										currentItem.getTitle());
								titleView
										.setText(
												String.format(
												getString( R.string.fmt_channel_number ),
														Long.valueOf(UiUtility.getNormalizedTime(currentItem)))
												+ "   " + title);

								String time = UiUtility
										.formatTimeRangeText(
												NcbTvPlayActivity.this,
												currentItem);
								channelView.setText(time);
							}
						});
					}
				} catch (ErrorCodeException e) {
					Logger.logException(e);
				}

			}
		}
	}

	/**
	 * Runs three checks in order and stops at the first failure, which sets failed. On success it
	 * prepares the telepathy pointer, config file and target device, aborts both music players and
	 * sets contentReady.
	 */
	private class SecurityInitializer implements Runnable {

		private Context context = null;
		private String contentName = null;

		SecurityInitializer(Context context, String contentName) {
			this.context = context;
			this.contentName = contentName;
		}

		@Override
		public void run() {
			securityChecker = new jp.co.prirolix.security.check.SecurityCheck(context);

			securityChecker.initialize();

			jp.co.prirolix.security.check.CheckResult result = securityChecker.checkSound();
			failed = checkSecurityResult(result);
			if (failed) {
				Logger.logDebug("NcbTvPlayActivity", "checkFalsification error");
				return;
			}

			result = securityChecker.fallbackResult();
			failed = checkSecurityResult(result);
			if (failed) {
				Logger.logDebug("NcbTvPlayActivity", "checkLicense error");
				return;
			}

			result = securityChecker.checkChain();
			failed = checkSecurityResult(result);
			if (failed) {
				Logger.logDebug("NcbTvPlayActivity",
						"checkOperatingSystem error");
				return;
			}

			PlaybackControl.syncTelepathyPointer();

			copyAssetToCache("mdmp.conf");

			PlaybackControl.setupTargetDeviceId(contentName);
			MusicListPlayer.getInstance().abort();
			LocalMusicListPlayer.getInstance().abort();

			contentReady = true;
		}

		/**
		 * Copies the asset into the cache directory only when the file is not already there, so an
		 * existing copy is kept. Read and write errors are printed, and both streams are closed in
		 * finally.
		 */
		private String copyAssetToCache(String filename) {
			File cacheDir = getCacheDir();
			File targetFile = new File(cacheDir, filename);
			if (!targetFile.exists()) {

				final int BUFFER_SIZE = 1024;
				InputStream is = null;
				FileOutputStream fos = null;

				try {

					AssetManager assetManager = getResources()
							.getAssets();
					is = assetManager.open(filename);
					fos = new FileOutputStream(targetFile);

					byte[] buffer = new byte[BUFFER_SIZE];
					int length = 0;

					// read returns -1 at end of stream, which ends the loop.
					while ((length = is.read(buffer)) > 0) {
						fos.write(buffer, 0, length);
					}

				} catch (IOException e) {
					e.printStackTrace();

				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

			}

			return targetFile.getAbsolutePath();
		}
	}

	/**
	 * Returns true when the check failed. Status 1 passes, and detail 0x3004 is also treated as
	 * passing. Any other detail stops the player and shows a message keyed on whether the detail
	 * is 0x2101, with result 100.
	 */
	private boolean checkSecurityResult( final jp.co.prirolix.security.check.CheckResult ret ) {

		if ( ret.getStatus() != 1 ) {
			Logger.logDebug( "NcbTvPlayActivity", "security error = 0x%x", ret.getDetail() );

			if ( ret.getDetail() == 0x3004 ) {
				return false;
			}

			uiHandler.post( new Runnable() {

				@Override
				public void run() {
					resultCode = 100;
					if (dmpView != null) {
						dmpView.stopPlayback();
					}

					ImageView splash = (ImageView) findViewById( R.id.tv_splash );
					splash.setVisibility( View.GONE );

					String message = null;
					if ( ret.getDetail() == 0x2101 ) {
						message = MessageStore.getInstance()
								.getMessage("error_enable_debugging_options");
					} else {
						message = MessageStore.getInstance()
								.getMessage("error_security_breach_device");
					}
					showErrorMessage( 1,
							message, true);
					securityChecker = null;
				}
			});
			return true;
		}

		return false;
	}

	/**
	 * Does nothing once the screen is finished. With shouldRefresh it disables the controls and
	 * stops the map and player on a new thread, then removes the view and finishes on the UI
	 * thread. Without it, only the player is stopped and removed, which lets onError rebuild it.
	 */
	private void releasePlayerView(final boolean shouldRefresh) {
		Logger.logWarning("NcbTvPlayActivity", "deletePlayView start");
		if (finished) {
			Logger.logWarning("NcbTvPlayActivity", "deletePlayView finalized");
			return;
		}

		playing = false;
		
		if (shouldRefresh) {
			disablePlayerControls();

			new Thread(new Runnable() {

				@Override
				public void run() {
					synchronized (chapterLock) {
						if (chapterManager != null) {
							chapterManager.destroyAccessor();
							chapterManager = null;
						}
					}

					if (dmpView != null) {
						dmpView.stopPlayback();

						uiHandler.post(new Runnable() {

							@Override
							public void run() {
								RelativeLayout mediaContainer = (RelativeLayout) findViewById(R.id.tv_media_container);
								mediaContainer.removeView(dmpView);

								// Only trial users get an explicit result code; purchased ones get
								// none set here.
								if ( !TvBillingCache.getInstance().isPurchased() ) {
									Intent intent = new Intent();
									setResult( resultCode, intent );
								}

								DialogManager.getInstance().onStop(
										NcbTvPlayActivity.this);
								clearPreviewImage();

								finish();
							}
						});
						return;
					}

					uiHandler.post(new Runnable() {

						@Override
						public void run() {

							if ( !TvBillingCache.getInstance().isPurchased() ) {
								Intent intent = new Intent();
								setResult( resultCode, intent );
							}

							DialogManager.getInstance().onStop(
									NcbTvPlayActivity.this);
							clearPreviewImage();
							finish();
						}
					});
				}

			}).start();

		} else {
			if (dmpView != null) {
				dmpView.stopPlayback();
				RelativeLayout mediaContainer = (RelativeLayout) findViewById(R.id.tv_media_container);
				mediaContainer.removeView(dmpView);
			}
		}

		Logger.logWarning("NcbTvPlayActivity", "deletePlayView end");
	}

	private void clearPreviewImage() {
		ImageView seekImage = (ImageView) findViewById(R.id.tv_seek_image);
		if (seekImage != null) {
			seekImage.setImageDrawable(null);
		}
	}

	/**
	 * Runs on the tick thread every 5 seconds. It re-runs the chain check and, when the item is
	 * blocked, marks the screen failed with result 100, stops the player and posts the inhibit
	 * message.
	 */
	private void handleInhibit() {
		if (securityChecker != null) {
			jp.co.prirolix.security.check.CheckResult result = securityChecker.checkChain();
			checkSecurityResult( result );
		}

		if (isPlaybackBlocked()) {
			failed = true;
			resultCode = 100;

			if (dmpView != null) {
				dmpView.stopPlayback();
			}

			uiHandler.post(new Runnable() {

				@Override
				public void run() {
					ImageView splash = (ImageView) findViewById(R.id.tv_splash);
					splash.setVisibility(View.GONE);

					String baseMessage = MessageStore.getInstance()
							.getMessage("error_inhibit");
					showErrorMessage(1,
							baseMessage, true);
				}
			});
		}
	}

	/**
	 * Only a playing recording in progress is refreshed; a refresh still pending is cancelled
	 * first.
	 */
	private void refreshRecording() {

		if (currentItem instanceof ChannelService) {
			return;
		}
		if (!playing) {
			return;
		}

		boolean recording = ((RecordedProgram) currentItem).isRecordingFlag();
		if (!recording) {
			return;
		}

		if (detailFuture != null) {
			detailFuture.cancel(true);
		}

		detailFuture = detailExecutor.submit(new ItemRefresher());
	}

	// Playback completed
	@Override
	public void onCompletion() {
		Logger.logDebug("NcbTvPlayActivity", "onCompletion");
		Logger.logWarning("NcbTvPlayActivity", "onCompletion getCurrentPosition() = " + String.valueOf(dmpView.getCurrentPosition()));
		Logger.logWarning("NcbTvPlayActivity", "onCompletion getDuration() = " + String.valueOf(dmpView.getDuration()));

		// Puts the bar at (duration − 5) × 1000 and shows it as both elapsed and total time.
		// resumePosition is reset to 0 so the next play starts from the top.
		buffering = false;
		updatePlayPauseIcon();
		playPosition = (int) (currentItem.getDuration() - 5L)*1000;

		if (!userSeeking) {
			SeekBar seekBar = (SeekBar) findViewById(R.id.tv_seek_bar);
			seekBar.setProgress(playPosition);

			String currentDuration = UiUtility.formatDuration(this, playPosition / 1000);
			String totalDuration = UiUtility.formatDuration(this, playPosition / 1000);
			TextView positionView = (TextView) findViewById(R.id.tv_position_text);
			positionView.setText(currentDuration + getString(R.string.time_separator) + totalDuration);
		}
		playing = false;
		resumePosition = 0;
		updateSkipButtons();

		seekRetryPending = false;
		// A target left over from a drag or skip during the last moments reloads the content at
		// that offset; a finger still on the bar defers to onStopTrackingTouch.
		if (pendingSeekPosition == -1 || userSeeking) {
			return;
		}

		final ImageView splash = (ImageView) findViewById(R.id.tv_splash);

		ContentVideoItem cvi = buildContentItem();
		if (cvi != null) {
			loading = true;

			ImageView mediaButton = (ImageView) findViewById(R.id.tv_play_button);
			mediaButton.setEnabled(false);
			seekBar.setEnabled(false);

			updateSeekProgress(pendingSeekPosition);
			updateSkipButtons();

			splash.setVisibility(View.VISIBLE);
			resumePosition = pendingSeekPosition;

			final ContentVideoItem item = cvi;
			// setContent is posted so it runs after this callback has returned to the player.
			uiHandler.post(new Runnable() {

				@Override
				public void run() {
					Logger.logWarning("NcbTvPlayActivity",
							"setContent from onCompletion");
					try {

						jp.co.prirolix.dlna.dmp.RequestParams rp = new jp.co.prirolix.dlna.dmp.RequestParams();
						rp.setTimeOffset( pendingSeekPosition );

						dmpView.setContent( item, rp, dmpListener );
					} catch (IllegalStateException e) {
						loading = false;

						Logger.logDebug( "NcbTvPlayActivity",
								"setContent IllegalStateException from onCompletion" );
						showErrorResource(1,
								R.string.msg_play_error, true);
						return;
					} catch (IllegalArgumentException e) {
						loading = false;

						Logger.logDebug( "NcbTvPlayActivity",
								"setContent IllegalArgumentException from onCompletion" );
						showErrorResource(1,
								R.string.msg_play_error, true);
						return;
					}
					pendingSeekPosition = -1;
				}
			});
		} else {
			showErrorResource(1,
					R.string.msg_play_error, true);
		}
	}

	/**
	 * Unlocking the device starts the playback that startPlayback skipped while the keyguard
	 * restricted input.
	 */
	@Override
	protected void onBroadcastReceived(Context context, Intent intent) {
		String action = intent.getAction();

		if (action.equals(Intent.ACTION_USER_PRESENT)) {

			Logger.logWarning("NcbTvPlayActivity", "ACTION_USER_PRESENT");
			startPlayback();
		}
	}

	// Playback error
	@Override
	public boolean onError(final int what, final int extra) {
		// Marks the screen failed with result 100, pauses trial playback and returns false at
		// once. A worker thread then picks the message in order: device missing or not answering,
		// service inactive, error codes, stop reasons, parental rating, channel state, generic.
		Logger.logDebug( "NcbTvPlayActivity", "onError what = 0x%x, extra = 0x%x", what, extra );

		ImageView splash = (ImageView) findViewById(R.id.tv_splash);
		splash.setVisibility(View.VISIBLE);

		OperationTracker.getInstance().releaseWakeLock();

		resultCode = 100;

		if (!TvBillingCache.getInstance()
				.isPurchased()) {
			if (dmpView.isPlaying() && !finished ) {
				try {
					dmpView.pause();
				} catch (IllegalStateException e) {
					Logger.logDebug( "NcbTvPlayActivity", "pause IllegalStateException onError" );
				}
			}
		}

		failed = true;
		loading = false;

		new Thread(new Runnable() {

			@Override
			public void run() {

				final String serverId = currentItem.getServerId();
				com.draratro.dali.telepathyandroidclientlibrary.settings.RemoteDevice rd = RemoteDeviceCache.getInstance()
						.getDeviceObject(serverId);

				if (rd == null) {
					uiHandler.post(new Runnable() {

						@Override
						public void run() {
							ImageView splash = (ImageView) findViewById(R.id.tv_splash);
							splash.setVisibility(View.GONE);

							showErrorResource(
									1,
									R.string.msg_device_lost,
									true);
						}
					});
				} else {
					if (!rd.ping()) {
						uiHandler.post(new Runnable() {

							@Override
							public void run() {
								ImageView splash = (ImageView) findViewById(R.id.tv_splash);
								splash.setVisibility(View.GONE);

								showErrorResource(
										1,
										R.string.msg_play_content_unavailable,
										true);
							}
						});
						return;
					}

					if (!PlaybackControl.isTelepathyActive()) {

						uiHandler.post(new Runnable() {

							@Override
							public void run() {
								ImageView splash = (ImageView) findViewById(R.id.tv_splash);
								splash.setVisibility(View.GONE);

								showErrorResource(
										1,
										R.string.msg_play_content_unavailable,
										true);
							}
						});
						return;
					}

					// what 1 with extra 0 closes the screen without a message; any other extra
					// falls through to the device checks.
					if (what == 1 ) {
						if ( extra == 0 ) {

							uiHandler.post(new Runnable() {

								@Override
								public void run() {
									releasePlayerView( true );
								}
							});
							return;
						}
					} else if ( what == 4000 ) {
						uiHandler.post(new Runnable() {

							@Override
							public void run() {
								ImageView splash = (ImageView) findViewById(R.id.tv_splash);
								splash.setVisibility(View.GONE);

								String message = null;
								if ( extra == 4008 ) {
									message = MessageStore.getInstance()
											.getMessage("error_enable_debugging_options");
								} else if ( extra == 4206 ) {
									message = MessageStore.getInstance()
											.getMessage("error_security_breach_device");
								} else {
									message = MessageStore.getInstance()
											.getMessage("error_security_breach_device");
								}
								showErrorMessage( 1,
										message, true);
							}
						});
						return;
					} else if ( what == 5000 ) {
						uiHandler.post(new Runnable() {

							@Override
							public void run() {
								ImageView splash = (ImageView) findViewById(R.id.tv_splash);
								splash.setVisibility(View.GONE);

								showErrorResource( 1, R.string.msg_play_failed, true );
							}
						});
						return;
					} else if ( what == 6000 ) {

						uiHandler.post(new Runnable() {

							@Override
							public void run() {
								ImageView splash = (ImageView) findViewById(R.id.tv_splash);
								splash.setVisibility(View.GONE);

								String message;
								if ( extra == 6201 ) {
									message = getString( R.string.msg_play_network_error );
								} else if ( extra == 6400 ) {
									message = getString( R.string.msg_play_stream_error );
								} else {
									message = getString( R.string.msg_play_failed );
								}
								showErrorMessage( 1,
										message, true );
							}
						} );
						return;
					} else if ( what == 10000 ) {
						// Bits 20 to 23 of extra form the type and the low byte the code. Example:
						// extra 0x00200008 gives type 2 and code 0x08, the client-limit branch.
						int typeValue = ( extra & 0x00f00000 ) >> 20;
						if ( typeValue != 1 && typeValue == 2 ) {
							int errorCode = extra & 0x000000ff;
							if ( errorCode == 0x08 ) {
								final int clientCount;
								NcbWebApiAccessor na
										= new NcbWebApiAccessor(
												RemoteDeviceCache.getInstance()
														.getDeviceObject(serverId) );
								// Count defaults to 2 when the client list cannot be read, so the
								// setting variant needs an actual count of at most 1.
								int count = 2;
								try {
									ClientList list = na.getDtcpIpClientList();
									if (list != null) {
										count = list.getClients().size();
									}
								} catch (ErrorCodeException e) {
									Logger.logException(e);
								}
								clientCount = count;

								uiHandler.post(new Runnable() {

									@Override
									public void run() {
										ImageView splash = (ImageView) findViewById(R.id.tv_splash);
										splash.setVisibility(View.GONE);

										int stateSubType = RemoteDeviceCache
												.getInstance()
												.getStateSubType(serverId);
										// The setting variant applies only to channels with at
										// most one client, state subtype 3 or 4, and no matching
										// setting.
										int messageResourceId = R.string.msg_play_client_limit;
										if (currentItem instanceof ChannelService
												&& clientCount <= 1
												&& ( stateSubType == 3 || stateSubType == 4 )
												&& !UiUtility.isMatchingSetting(currentItem)) {
												messageResourceId = R.string.msg_play_client_limit_setting;
										}
										showErrorResource(
												1,
												messageResourceId,
												true);
									}
								} );
								return;
							} else if ( errorCode == 0x09 ) {
								uiHandler.post(new Runnable() {

									@Override
									public void run() {
										ImageView splash = (ImageView) findViewById(R.id.tv_splash);
										splash.setVisibility(View.GONE);

										showErrorResource(
												1,
												R.string.msg_play_auth_failed,
												true);
									}
								});
								return;
							} else if ( errorCode == 0x0c ) {
								// Capacity 0 shows the no-storage message. A negative value
								// refreshes the device and, when that succeeds, rebuilds the
								// player in place. A value of 0xffffffff or more shows the
								// unreadable message, and any other value falls through.
								long capacity = RemoteDeviceCache
										.getInstance()
										.getStorageCapacity(rd.getDeviceKey(), false);
								if ( capacity == 0L ) {
									uiHandler.post(new Runnable() {

										@Override
										public void run() {
											ImageView splash = (ImageView) findViewById(R.id.tv_splash);
											splash.setVisibility(View.GONE);

											showErrorResource(
													1,
													R.string.msg_play_no_storage,
													true);
										}
									});
									return;
								} else if (capacity < 0L) {
									final boolean restored = RemoteDeviceCache
											.getInstance()
											.refreshDevice(serverId);
									uiHandler.post(new Runnable() {

										@Override
										public void run() {
											if (restored) {
												releasePlayerView(false);
												createPlayerView();
											} else {
												ImageView splash = (ImageView) findViewById(R.id.tv_splash);
												splash.setVisibility(View.GONE);

												StatusDialog dv = DialogFactory.createStringDialog(
														NcbTvPlayActivity.this,
														R.string.title_storage_unavailable,
														serverId,
														new BaseDialog.DismissListener() {
															@Override
															public void onDismiss(BaseDialog dialog) {
																DialogManager
																		.getInstance()
																		.onStop(NcbTvPlayActivity.this);
																releasePlayerView(true);
															}
														},
														new DialogFactory.ButtonInfo(R.string.btn_stop, 0, false,
																new BaseDialog.DismissListener() {
															@Override
															public void onDismiss(BaseDialog dialog) {
																DialogManager
																		.getInstance()
																		.onStop(NcbTvPlayActivity.this);
																releasePlayerView(true);
															}
														}) );
												DialogManager
														.getInstance()
														.tryShow( dv, NcbTvPlayActivity.this );
											}
										}
									});
									return;
								} else if ( capacity >= 0xffffffffL ) {
									uiHandler.post(new Runnable() {

										@Override
										public void run() {
											ImageView splash = (ImageView) findViewById(R.id.tv_splash);
											splash.setVisibility(View.GONE);

											showErrorResource(
													1,
													R.string.msg_play_storage_unreadable,
													true);
										}
									});
									return;
								}
							}
						}
					}

					NcbWebApiAccessor na = new NcbWebApiAccessor(
									RemoteDeviceCache.getInstance()
											.getDeviceObject(serverId) );
					try {

						// The parental limit is read before the stop reasons. Only the first stop
						// reason is examined: 1, 2 and 5 have their own messages, and others fall
						// through.
						int maxAge = na.getParentalRatingInfo();
						if (na.requestDmsStreamStopReasonList()) {
							try {
								JSONObject result = na.getResponseJson();
								if (result != null) {
									JSONArray stopReasons = result
											.getJSONArray("stopReasonList");
									if (stopReasons != null) {
										JSONObject stopReason = stopReasons
												.getJSONObject(0);
										int reason = stopReason
												.getInt("reason");
										switch (reason) {
										case 1:
											uiHandler.post(new Runnable() {

												@Override
												public void run() {
												ImageView splash = (ImageView) findViewById(R.id.tv_splash);
												splash.setVisibility(View.GONE);

													showErrorResource(
													1,
													R.string.msg_play_stopped_by_device,
													true);
												}
											});
											return;

										case 2:
											uiHandler.post(new Runnable() {

												@Override
												public void run() {
												ImageView splash = (ImageView) findViewById(R.id.tv_splash);
												splash.setVisibility(View.GONE);

													showErrorResource(
													1,
													R.string.msg_play_parental_block,
													true);
												}
											});
											return;

										case 5:
											uiHandler.post(new Runnable() {

												@Override
												public void run() {
												ImageView splash = (ImageView) findViewById(R.id.tv_splash);
												splash.setVisibility(View.GONE);

													showErrorResource(
													1,
													R.string.msg_play_stopped_recording,
													true);
												}
											});
											return;

										default:
											break;
										}
									}
								}
							} catch (JSONException e) {
								Logger.logException(e);
							}
						}

						// A rating block applies only when both the limit and the item rating are
						// non-zero and the rating is above the limit.
						if (maxAge != 0
								&& currentItem.getParentalRating() != 0
								&& maxAge < currentItem.getParentalRating()) {
							uiHandler.post(new Runnable() {

								@Override
								public void run() {
									ImageView splash = (ImageView) findViewById(R.id.tv_splash);
									splash.setVisibility(View.GONE);

									showErrorResource(
											1,
											R.string.msg_play_parental_block,
											true);
								}
							});
						}

					} catch (ErrorCodeException e) {
						Logger.logException(e);
						int messageId = R.string.msg_play_error;
						// Device error 301 maps to no response, 302, 304 and 309 to connect
						// failure, 303 to busy, and anything else to the generic play error.
						switch (e.getErrorCode()) {
						case 301:
							messageId = R.string.msg_device_no_response;
							break;
						case 302:
						case 304:
						case 309:
							messageId = R.string.msg_device_connect_failed;
							break;
						case 303:
							messageId = R.string.msg_device_busy;
							break;
						default:
							break;
						}
						final String errorText = getString(messageId);
						uiHandler.post(new Runnable() {

							@Override
							public void run() {
							ImageView splash = (ImageView) findViewById(R.id.tv_splash);
							splash.setVisibility(View.GONE);

								showErrorMessage(1,
										errorText, true);
							}
						});
						return;
					}

					// For channels, device state 1 is required. State 2 reports the channel busy
					// and other states unavailable, while record state 2 reports the setting
					// message.
					if (currentItem instanceof ChannelService) {
						int statusCode = RemoteDeviceCache.getInstance()
								.getStateValue(serverId);
						if (statusCode != 1) {
						int messageResourceId = R.string.msg_channel_unavailable;
						if (statusCode == 2) {
							messageResourceId = R.string.msg_channel_busy;
						}

							final int messageId = messageResourceId;
							uiHandler.post(new Runnable() {

								@Override
								public void run() {
								ImageView splash = (ImageView) findViewById(R.id.tv_splash);
								splash.setVisibility(View.GONE);

									showErrorResource(
											1,
											messageId, true);
								}
							});
							return;
						} else if (UiUtility
								.getRecordState(currentItem) == 2) {
							uiHandler.post(new Runnable() {

								@Override
								public void run() {
								ImageView splash = (ImageView) findViewById(R.id.tv_splash);
								splash.setVisibility(View.GONE);

									showErrorResource(
											1,
											R.string.msg_channel_unavailable_setting,
											true);
								}
							});
							return;
						}
					}

					uiHandler.post(new Runnable() {

						@Override
						public void run() {
								ImageView splash = (ImageView) findViewById(R.id.tv_splash);
								splash.setVisibility(View.GONE);

							showErrorResource(1,
										R.string.msg_play_error, true);
						}
					});
				}
			}
		}).start();
		return false;
	}

	// Playback info
	@Override
	public boolean onInfo(int what, int extra) {
		Logger.logDebug("NcbTvPlayActivity",
				"onInfo what = 0x%x, extra = 0x%x", what, extra);
		// After teardown or a failure, info events are ignored.
		if (finished || failed) {
			return false;
		}

		if (what == 701) // buffering start
		{
			buffering = true;

			if ( dmpView != null ) {
				pausedWhileBuffering = dmpView.isPlaying();
			}
		} else if (what == 702) // buffering end
		{
			buffering = false;

			// Applies the play/pause toggle the user asked for while buffering.
			if (seekMode == 1) {
				if ( dmpView != null ) {
					try {
						if (dmpView.isPlaying()) {
							dmpView.pause();
						} else {
							dmpView.start();
						}
					} catch (IllegalStateException e) {
						Logger.logDebug( "NcbTvPlayActivity", "pause or start IllegalStateException onInfo" );
						showErrorResource( 1, R.string.msg_play_error, true );
						return false;
					}
					updatePlayPauseIcon();
				}
			} else if (seekMode == 2) {

				// Issues the seek that was deferred during buffering, unless one is already
				// running.
				if ( dmpView != null && !seeking ) {
					ImageView splash = (ImageView) findViewById(R.id.tv_splash);
					splash.setVisibility(View.VISIBLE);

					SeekBar seekBar = (SeekBar) findViewById(R.id.tv_seek_bar);
					seekBar.setEnabled(false);

					synchronized (chapterLock) {

					int nextPosition = pendingSeekPosition;

					int timePosition = 0;
					if (chapterManager != null) {
						long bytePosition = chapterManager
								.getBytePosition(nextPosition);
						timePosition = chapterManager
								.getTimePosition(bytePosition);
					}

					try {
						if (!dmpView.isPlaying()) {
							dmpView.start();
							updatePlayPauseIcon();
						}

						// A byte seek is used only when a map exists, the target is not the
						// duration and its round trip through the map is non-zero; otherwise a
						// time seek is used.
						if (chapterManager != null
								&& nextPosition != getPlaybackDuration()
								&& timePosition != 0) {
							long bytePosition = chapterManager
									.getBytePosition(pendingSeekPosition);
							dmpView.seekToByte(bytePosition);
						} else {
							dmpView.seekTo(nextPosition);
						}

						pendingSeekPosition = -1;
					} catch (IllegalStateException e) {
						Logger.logDebug( "NcbTvPlayActivity", "seekTo IllegalStateException onInfo" );
						showErrorResource( 1, R.string.msg_play_error, true );
						return false;
					}
					}
					seeking = true;
				}
				updatePlayPauseIcon();
			}
			// Whatever was deferred has now been handled or dropped.
			seekMode = 0;
		}
		return false;
	}

	/**
	 * Auto-rotate off gives landscape, or the user's orientation when player_free_rotation is set;
	 * auto-rotate on gives the full sensor. A missing setting leaves 0 and counts as off.
	 */
	@Override
	protected void applyOrientation() {
		int rotationValue = 0;
		try {
			rotationValue = android.provider.Settings.System.getInt(
					getContentResolver(),
					Settings.System.ACCELEROMETER_ROTATION);
		} catch (Settings.SettingNotFoundException e) {
			Logger.logException(e);
		}
		if (rotationValue == 0) {
			if( getResources().getBoolean(R.bool.player_free_rotation) ) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
				Logger.logWarning("NcbTvPlayActivity", "setRequestedOrientation ActivityInfo.SCREEN_ORIENTATION_USER");
			} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			Logger.logWarning("NcbTvPlayActivity", "setRequestedOrientation ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE");
			}
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			Logger.logWarning("NcbTvPlayActivity", "setRequestedOrientation ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR");
		}
	}

	// Seek completed
	@Override
	public void onSeekComplete() {
		// Ends the seek and re-enables the bar. A newer target that arrived during the seek is
		// issued on the next loop, unless a busy retry is marked. If buffering has begun by then,
		// it is deferred through seekMode 2.
		Logger.logDebug("NcbTvPlayActivity", "onSeekComplete");
		final ImageView splash = (ImageView) findViewById(R.id.tv_splash);
		splash.setVisibility(View.GONE);

		final SeekBar seekBar = (SeekBar) findViewById(R.id.tv_seek_bar);
		seekBar.setEnabled(true);
		seeking = false;

		if (seekRetryPending || pendingSeekPosition == -1) {
			updatePlayPauseIcon();
			return;
		}

		final SeekBar bar = seekBar;
		splash.setVisibility(View.VISIBLE);
		bar.setEnabled(false);
		seeking = true;
		uiHandler.post(new Runnable() {

			@Override
			public void run() {
				if (buffering) {
					seekMode = 2;
					splash.setVisibility(View.VISIBLE);
					bar.setEnabled(false);
					seeking = false;
				} else {

					// A target exactly 30 seconds before the end of a recording in progress moves
					// back 500 ms. Example: duration 1200000 makes 1170000 into 1169500, and
					// 1169500 + 500 is not past 1170000, so updateSeekProgress does not pause.
					if (currentItem instanceof RecordedProgram
							&& ((RecordedProgram) currentItem)
									.isRecordingFlag()
							&& recordingInfo != null
							&& pendingSeekPosition == (getPlaybackDuration() - 5 * 6 * 1000L)) {
						pendingSeekPosition -= 500;
					}

					synchronized (chapterLock) {

					int timePosition = 0;
					if (chapterManager != null) {
						long bytePosition = chapterManager
								.getBytePosition(pendingSeekPosition);
						timePosition = chapterManager
								.getTimePosition(bytePosition);
					}

					try {
						if (chapterManager != null
								&& pendingSeekPosition != getPlaybackDuration()
								&& timePosition != 0) {
							long bytePosition = chapterManager
									.getBytePosition(pendingSeekPosition);
							dmpView.seekToByte(bytePosition);
						} else {
							dmpView.seekTo(pendingSeekPosition);
						}

						pendingSeekPosition = -1;
					} catch (IllegalStateException e) {
						Logger.logDebug( "NcbTvPlayActivity", "seekTo IllegalStateException from onSeekComplete" );
						showErrorResource( 1, R.string.msg_play_error, true );
					}
					}
				}
			}
		});
	}

	// Player prepared
	@Override
	public void onPrepared() {
		Logger.logDebug("NcbTvPlayActivity", "onPrepared");
		Logger.logObject(dmpView);
		// Sets playing and arms the trial deadline 20 seconds ahead. It uncovers the surface,
		// fades the splash, sets the seek range and enables the controls. Start is called only
		// while playerStarted. Trial users get the countdown panel, unseekable content disables
		// the bar, and a stored target is sought once started.
		if (finished) {
			return;
		}

		playing = true;
		loading = false;
		seekMode = 0;

		if ( !TvBillingCache.getInstance().isPurchased() ) {
			countdownDeadline = System.currentTimeMillis() + 20000L;
		}
		controlsMode = 1;

		if (finished) {
			return;
		}

		final View dtcpDrawingCache = findViewById(R.id.tv_dtcp_drawing_cache);
		dtcpDrawingCache.setVisibility(View.GONE);

		final RelativeLayout footer = (RelativeLayout) findViewById(R.id.tv_footer);
		footer.setVisibility(View.VISIBLE);

		final RelativeLayout splashLayout = (RelativeLayout) findViewById(R.id.tv_splash_layout);
		if (splashLayout.getVisibility() == View.VISIBLE) {
			Animation splashAnimation = AnimationUtils.loadAnimation(this, R.anim.tv_splash_fade_out);
			splashAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					uiHandler.post(new Runnable() {

						@Override
						public void run() {
							splashLayout.clearAnimation();
							splashLayout.setVisibility(View.GONE);
						}
					});

				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
			splashLayout.setAnimation(splashAnimation);
			splashAnimation.start();
		}

		final int contentLength = (int) getPlaybackDuration();

		final ImageView splashImage = (ImageView) findViewById(R.id.tv_splash);
		splashImage.setVisibility(View.GONE);

		int secondary = contentLength;
		int maximum = secondary;
		if (currentItem instanceof RecordedProgram
				&& ((RecordedProgram) currentItem).isRecordingFlag()
				&& recordingInfo != null) {
			maximum = (int) computeRemainingTime(recordingInfo,
			currentItem);
			// Same range rule as updateSeekProgress: the buffered limit sits 30000 ms before the
			// duration.
			secondary -= 5 * 6 * 1000;
		}

		SeekBar seek = (SeekBar) findViewById(R.id.tv_seek_bar);
		seek.setMax(maximum);
		seek.setSecondaryProgress(secondary);
		seek.setEnabled(true);

		ImageView mediaButton = (ImageView) findViewById(R.id.tv_play_button);
		mediaButton.setEnabled(true);

		ImageView optionHideIcon = (ImageView) findViewById(R.id.tv_option_icon);
		optionHideIcon.setEnabled(true);

		updateSkipButtons();

		ImageView prevButton = (ImageView) findViewById(R.id.tv_prev_button);
		prevButton.setEnabled(true);

		if (playerStarted) {
			try {
				dmpView.start();
			} catch (IllegalStateException e) {
				Logger.logDebug( "NcbTvPlayActivity", "start IllegalStateException onPrepared" );

				String errorMessage = e.getMessage();
				// A "busy" refusal to start is not fatal and setup continues.
				if (errorMessage == null
						|| errorMessage.compareTo("busy") != 0) {
					showErrorResource( 1, R.string.msg_play_error, true );
					return;
				}
			}
		}

		RelativeLayout countdownPanel = (RelativeLayout) findViewById(R.id.tv_countdown_panel);
		RelativeLayout optionArea = (RelativeLayout) findViewById(R.id.tv_option_area);
		if ( !TvBillingCache.getInstance().isPurchased() ) {
			String message = String.format(
					getString( R.string.fmt_trial_seconds, Integer.valueOf(20) ));
			TextView labelTv = (TextView) findViewById(R.id.tv_countdown_text);
			labelTv.setText(message);

			countdownPanel.setVisibility( View.VISIBLE );
			optionArea.setVisibility( View.GONE );
		} else {
			countdownPanel.setVisibility( View.GONE );

			// Purchased users see the controls again with a fresh 5-second auto-hide, unless a
			// finger is down.
			if (splashLayout.getVisibility() == View.VISIBLE
					|| optionArea.getVisibility() == View.VISIBLE) {
				if (controlsMode == 1) {
					uiHandler.removeCallbacks(hideControlsTask);

					if ( optionArea.getAnimation() != null ) {
						optionArea.getAnimation().setAnimationListener( null );
					}

					optionArea.clearAnimation();
					optionArea.setVisibility( View.VISIBLE );

					uiHandler.postDelayed(hideControlsTask, 5000L);
				}
			}
		}

		if (!dmpView.isSeekable()) {
			seek.setEnabled(false);
		}

		if (playerStarted) {
			if (pendingSeekPosition != -1) {
				splashImage.setVisibility(View.VISIBLE);
				seek.setEnabled(false);
				seeking = true;
				uiHandler.post(new Runnable() {

					@Override
					public void run() {

						try {
							synchronized (chapterLock) {
							if (chapterManager != null) {
								long bytePosition = chapterManager
										.getBytePosition(pendingSeekPosition);
								dmpView.seekToByte(bytePosition);
							} else {
								dmpView.seekTo(pendingSeekPosition);
							}

							pendingSeekPosition = -1;
							}
						} catch (IllegalStateException e) {
							Logger.logDebug( "NcbTvPlayActivity", "seekTo IllegalStateException onPrepared" );
							String errorMessage = e.getMessage();
							if (errorMessage != null
									&& errorMessage.compareTo("busy") == 0) {
								// A busy player keeps the target, and the seeking flag set above
								// stays on.
								seekRetryPending = true;
								return;
							}
							showErrorResource( 1, R.string.msg_play_error, true );
						}
					}
				});
			}
		}

		updatePlayPauseIcon();
	}

	/**
	 * Gains and transient losses are ignored. Any other value, such as AUDIOFOCUS_LOSS, closes the
	 * screen with result 101.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		Logger.logWarning("NcbTvPlayActivity",
				"onAudioFocusChange focusChange = %d", focusChange);
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			return;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			return;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			return;
		case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
			return;
		case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
			return;
		default:
			break;
		}

		resultCode = 101;
		releasePlayerView(true);
	}

	@Override
	public void onBackPressed() {
		// The base implementation is never called; back closes the screen only when
		// UiUtility.shouldRefresh() allows it.
		if( UiUtility.shouldRefresh() ) {
			SoundEffectManager.getInstance().play(1);

			resultCode = 101;
			releasePlayerView(true);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		adjustLayoutForOrientation();

		// The marker image is cleared so the next layout pass redraws it even at an unchanged
		// width.
		ImageView seekImage = (ImageView) findViewById(R.id.tv_seek_image);
		seekImage.setImageDrawable(null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		telepathyClient = new com.draratro.dali.telepathyandroidclientlibrary.TpServiceClient(this);
		super.onCreate(savedInstanceState);
		setContentView( R.layout.activity_tv_play );
		uiHandler = new Handler();

		playing = false;
		loading = false;

		// Without an item the error dialog is shown and none of the controls are wired.
		currentItem = DigitalContentCache.getInstance().getCurrentItem();
		if ( currentItem == null ) {
			resultCode = 100;
			showErrorResource(
					1,
					R.string.msg_play_error, true);
			return;
		}

		recordingInfo = DigitalContentCache.getInstance().getCurrentDetail();

		Intent intent = getIntent();
		Logger.logObject(intent);

		String server = currentItem.getServerId();
		String uri = buildUri(currentItem);
		Logger.logObject(server);
		Logger.logObject(uri);

		Logger.logWarning("NcbTvPlayActivity", "start tv play [" + server + "] - " + uri);

		// The checks run on a plain thread; PlaybackStartTask waits on the contentReady flag it
		// sets.
		Thread t = new Thread(new SecurityInitializer(this, server));
		t.start();

		RelativeLayout header = (RelativeLayout) findViewById(R.id.tv_header);
		header.setEnabled(true);
		// Header and footer touches always show the controls and consume the event.
		header.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent e) {
				Logger.logWarning("NcbTvPlayActivity",
						"onTouch header " + e.toString());
				int state = e.getAction();
				setControlState( state, true );
				return true;
			}
		});

		RelativeLayout footer = (RelativeLayout) findViewById(R.id.tv_footer);
		footer.setEnabled(true);
		footer.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent e) {

				Logger.logWarning("NcbTvPlayActivity",
						"onTouch footer " + e.toString());
				int state = e.getAction();
				setControlState( state, true );
				return true;
			}
		});

		seekBar = (SeekBar) findViewById(R.id.tv_seek_bar);

		ImageView prevButton = (ImageView) findViewById(R.id.tv_prev_button);
		prevButton.setOnTouchListener(this);
		// Prev and next stay disabled until onPrepared enables them.
		prevButton.setEnabled(false);
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While the device status is not 1, a tap only flashes the title.
				if (RemoteDeviceCache.getInstance().getStatusCode(currentItem.getServerId()) != 1) {
					showTitleFade();
				} else {
					seekToPrevChapter();
				}
			}
		});

		ImageView nextButton = (ImageView) findViewById(R.id.tv_next_button);
		nextButton.setOnTouchListener(this);
		nextButton.setEnabled(false);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (RemoteDeviceCache.getInstance().getStatusCode(currentItem.getServerId()) != 1) {
					showTitleFade();
				} else {
					seekToNextChapter();
				}
			}
		});

		final ImageView playButton = (ImageView) findViewById(R.id.tv_play_button);
		playButton.setOnTouchListener(this);
		playButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Logger.logWarning("NcbTvPlayActivity",
						"play pause button click");

				// Ignored after a failure or before start. During buffering it only flips the
				// wanted state, applied at buffering end unless a seek is deferred. After
				// completion it reloads from 0, and otherwise it pauses or starts with sounds 13
				// or 12.
				if (failed || !playerStarted) {
					return;
				}

				if (buffering) {
					if (seekMode != 2) {
						seekMode = 1;
					}

					if (pausedWhileBuffering) {
						SoundEffectManager.getInstance().play( 13 );
					} else {
						SoundEffectManager.getInstance().play( 12 );
					}
					pausedWhileBuffering = !pausedWhileBuffering;

					updatePlayPauseIcon();
					return;
				}

				if (dmpView == null) {
					return;
				}

				if (!playing) {
					ContentVideoItem cvi = buildContentItem();
					if (cvi != null) {
						loading = true;

						playButton.setEnabled(false);
						seekBar.setEnabled(false);

						resumePosition = 0;
						seekBar.setProgress(resumePosition);
						updateSkipButtons();
						
						ImageView splash = (ImageView) findViewById(R.id.tv_splash);
						if (splash != null) {
							splash.setVisibility(View.VISIBLE);
						}

						Logger.logWarning("NcbTvPlayActivity",
								"setContent from play button");
						try {
							jp.co.prirolix.dlna.dmp.RequestParams rp = new jp.co.prirolix.dlna.dmp.RequestParams();
							rp.setTimeOffset( resumePosition );

							dmpView.setContent( cvi, rp, dmpListener );
						} catch (IllegalStateException e) {
							loading = false;

							Logger.logDebug( "NcbTvPlayActivity",
									"setContent IllegalStateException from play button" );
							showErrorResource( 1, R.string.msg_play_error, true );
							return;
						} catch (IllegalArgumentException e) {
							loading = false;

							Logger.logDebug( "NcbTvPlayActivity",
									"setContent IllegalArgumentException from play button" );
							showErrorResource( 1, R.string.msg_play_error, true );
							return;
						}
					} else {
						showErrorResource( 1,
								R.string.msg_play_error, true );
					}
				} else {
					if ( dmpView.isPlaying() ) {
						SoundEffectManager.getInstance().play( 13 );

						try {
							dmpView.pause();
						} catch (IllegalStateException e) {
							Logger.logDebug( "NcbTvPlayActivity", "pause IllegalStateException from pause button" );
							showErrorResource( 1,
									R.string.msg_play_error, true );
							return;
						}
					} else {
						SoundEffectManager.getInstance().play( 12 );

						try {
							dmpView.start();
						} catch (IllegalStateException e) {
							Logger.logDebug( "NcbTvPlayActivity", "start IllegalStateException from play button" );
							showErrorResource( 1,
									R.string.msg_play_error, true );
							return;
						}
					}
				}

				updatePlayPauseIcon();
			}
		});

		Drawable thumbDrawable = CompatUtils.getDrawable(this,
				R.drawable.player_seek_thumb);
		int thumbWidth = thumbDrawable.getIntrinsicWidth();
		int thumbHeight = thumbDrawable.getIntrinsicHeight();
		// The thumb gets its intrinsic bounds, and an offset of half its width keeps it centered
		// on the progress point.
		thumbDrawable.setBounds(new Rect(0, 0, thumbWidth, thumbHeight));

		seekBar.setThumb(thumbDrawable);
		seekBar.setThumbOffset(thumbWidth / 2);
		seekBar.setOnTouchListener(this);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// A user drag is clamped to the buffered limit (30 seconds behind live for
				// recordings in progress). It is snapped through the map unless it is the
				// duration, shown, and stored as the target unless a seek is running.
				if (fromUser) {

					if (userSeeking) {
						if (progress > seekBar.getSecondaryProgress()) {
							progress = seekBar.getSecondaryProgress();
						}

						synchronized (chapterLock) {
						if (chapterManager != null
								&& progress != getPlaybackDuration()) {
							long bytePosition = chapterManager
									.getBytePosition(progress);
							int timePosition = chapterManager
									.getTimePosition(bytePosition);
							if (timePosition != 0) {
								progress = timePosition;
							}
						}
						}

						updateSeekProgress(progress);
					}

					if (dmpView != null && !seeking) {
						pendingSeekPosition = progress;
					}
				}

				// Runs for programmatic changes too, so the skip buttons follow every tick.
				updateSkipButtons();
			}


			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				userSeeking = true;
			}

			// Issues the dragged seek. It is dropped after a failure or before start, left to
			// onSeekComplete while a seek runs, and deferred during buffering. A completed item is
			// reloaded at the target.
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				userSeeking = false;

				if (failed || !playerStarted) {
					return;
				}

				if (dmpView == null) {
					return;
				}

				if (seeking) {
					return;
				}

				if (buffering) {
					seekMode = 2;
					return;
				}

				if (currentItem instanceof RecordedProgram
						&& ((RecordedProgram) currentItem).isRecordingFlag()
						&& recordingInfo != null) {
					// Same 500 ms pull-back as in onSeekComplete, so a drag to the limit does not
					// pause playback at once.
					if (pendingSeekPosition == (getPlaybackDuration() - 5 * 6 * 1000L)) {
						pendingSeekPosition -= 500;
					}
				}

				ImageView splash = (ImageView) findViewById(R.id.tv_splash);
				if (!playing) {

					ContentVideoItem cvi = buildContentItem();
					if (cvi != null) {
						loading = true;

						playButton.setEnabled(false);
						seekBar.setEnabled(false);

						updatePlayPauseIcon();
						updateSkipButtons();

						splash.setVisibility(View.VISIBLE);

						resumePosition = pendingSeekPosition;

						Logger.logWarning("NcbTvPlayActivity",
								"setContent from seekbar");
						try {

							jp.co.prirolix.dlna.dmp.RequestParams rp = new jp.co.prirolix.dlna.dmp.RequestParams();
							rp.setTimeOffset( resumePosition );

							dmpView.setContent( cvi, rp, dmpListener );
							pendingSeekPosition = -1;
						} catch (IllegalStateException e) {
							loading = false;

							Logger.logDebug( "NcbTvPlayActivity",
									"setContent IllegalStateException from seekbar" );
							showErrorResource( 1, R.string.msg_play_error, true );
						} catch (IllegalArgumentException e) {
							loading = false;

							Logger.logDebug( "NcbTvPlayActivity",
									"setContent IllegalArgumentException from seekbar" );
							showErrorResource( 1, R.string.msg_play_error, true );
						}
						
					} else {
						showErrorResource( 1,
								R.string.msg_play_error, true );
					}

				} else {
					splash.setVisibility(View.VISIBLE);

					seekBar.setEnabled(false);

					synchronized (chapterLock) {
					int timePosition = 0;
					if (chapterManager != null) {
						long bytePosition = chapterManager
								.getBytePosition(pendingSeekPosition);
						timePosition = chapterManager
								.getTimePosition(bytePosition);
					}

					try {
						if (!dmpView.isPlaying()) {
							dmpView.start();
							updatePlayPauseIcon();
						}

						if (chapterManager != null
								&& pendingSeekPosition != getPlaybackDuration()
								&& timePosition != 0) {
							long bytePosition = chapterManager
									.getBytePosition(pendingSeekPosition);
							dmpView.seekToByte(bytePosition);
						} else {
							dmpView.seekTo(pendingSeekPosition);
						}

						pendingSeekPosition = -1;
					} catch (IllegalStateException e) {
						Logger.logDebug( "NcbTvPlayActivity",
								"seekTo IllegalStateException from seekbar" );
						String errorMessage = e.getMessage();
						if (errorMessage == null
								|| errorMessage.compareTo("busy") != 0) {
							showErrorResource( 1, R.string.msg_play_error, true );
							return;
						}
						// A busy player keeps the target and marks the retry; seeking is still set
						// below.
						seekRetryPending = true;
					}
				}

					seeking = true;
				}
			}
		});

		RelativeLayout channelPanel = (RelativeLayout) findViewById(R.id.tv_channel_panel);
		RelativeLayout recordingPanel = (RelativeLayout) findViewById(R.id.tv_recording_panel);
		final ImageView optionIcon = (ImageView) findViewById(R.id.tv_option_icon);
		optionIcon.setOnTouchListener(this);
		// Shows the off icon and hides the status views when the setting matches, and does the
		// reverse otherwise; the views are not changed elsewhere by this tap.
		optionIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageView statusIcon = (ImageView) findViewById(R.id.tv_status_icon);
				TextView playModeText = (TextView) findViewById(R.id.tv_play_mode_text);
				if ( UiUtility.isMatchingSetting( currentItem ) ) {
					optionIcon.setImageResource(R.drawable.player_option_off);
					
					statusIcon.setVisibility(View.GONE); 
					playModeText.setVisibility(View.GONE);
				} else {
					optionIcon.setImageResource(R.drawable.player_option_on);
					
					statusIcon.setVisibility(View.VISIBLE); 
					playModeText.setVisibility(View.VISIBLE);
				}
			}
		});

		TextView titleView = (TextView) findViewById(R.id.tv_header_title);
		String channel = UiUtility.expandSymbols(this, currentItem.getTitle());
		// The channel number text formats UiUtility.getNormalizedTime of the item; the same string
		// heads both the header and the service text.
		String service = String.format(
				getString( R.string.fmt_channel_number ),
				Long.valueOf(UiUtility.getNormalizedTime(currentItem)));
		titleView.setText( service + "   " + channel);

		final ImageView thumbnailView = (ImageView) findViewById(R.id.tv_header_thumbnail);
		ImageView closeButton = (ImageView) findViewById(R.id.tv_close_button);
		closeButton.setOnTouchListener(this);
		// Closes without touching resultCode, unlike the footer and trial close buttons, which set
		// 101.
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if( UiUtility.shouldRefresh() ) {
					SoundEffectManager.getInstance().play(1);

					releasePlayerView(true);
				}
			}
		});

		titleView = (TextView) findViewById(R.id.tv_service_text);
		titleView.setText( service );

		titleView = (TextView) findViewById(R.id.tv_title_text);
		channel = UiUtility.expandSymbols(this, currentItem.getTitle());
		titleView.setText( channel );

		titleView = (TextView) findViewById(R.id.tv_time_text);
		if (currentItem instanceof ChannelService) {
			titleView
					.setText(UiUtility.formatTimeRangeDetail(this, currentItem));
		} else {
			titleView
					.setText(UiUtility.formatTimeRangeWithTitle(this, currentItem));
		}

		ImageView footerCloseButton = (ImageView) findViewById(R.id.tv_footer_close_button);
		footerCloseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if( UiUtility.shouldRefresh() ) {
					SoundEffectManager.getInstance().play(1);

					resultCode = 101;
					releasePlayerView(true);
				}
			}
		});

		final ImageView loadingAnimation = (ImageView) findViewById(R.id.tv_loading_animation);
		// Posted so the frame animation restarts after layout, while the fade-in runs on the same
		// view.
		loadingAnimation.post(new Runnable() {

			@Override
			public void run() {
				((AnimationDrawable) (loadingAnimation.getDrawable())).stop();
				((AnimationDrawable) (loadingAnimation.getDrawable())).start();
			}
		});

		// restart the frame animation and apply the fade animation
		Animation splashAnimation = AnimationUtils.loadAnimation(this,
				R.anim.tv_splash_loading_fade_in);
		loadingAnimation.setAnimation(splashAnimation);
		splashAnimation.start();

		// Trial users get a close button on the countdown panel and the free icon.
		if (!TvBillingCache.getInstance().isPurchased()) {
			ImageView trialCloseButton = (ImageView) findViewById(R.id.tv_trial_close_button);
			trialCloseButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if( UiUtility.shouldRefresh() ) {
						SoundEffectManager.getInstance().play(1);

						resultCode = 101;
						releasePlayerView( true );
					}
				}
			});

			ImageView freeIcon = (ImageView) findViewById(R.id.tv_free_icon);
			freeIcon.setVisibility(View.VISIBLE);
		}

		// Recordings show the recording panel. Channels show header time, a cached thumbnail with
		// a default fallback, and the option views, while the play button and seek bar are hidden.
		if (currentItem instanceof RecordedProgram) {
			playFromHead = !intent
					.getBooleanExtra("play_from_head", false);

			channelPanel.setVisibility(View.GONE);
			recordingPanel.setVisibility(View.VISIBLE);
			thumbnailView.setVisibility(View.GONE);
		} else {
			titleView = (TextView) findViewById(R.id.tv_header_channel);
			titleView.setVisibility(View.VISIBLE);
			titleView
					.setText(UiUtility.formatTimeRangeText(this, currentItem));

			channelPanel.setVisibility(View.VISIBLE);
			recordingPanel.setVisibility(View.GONE);

			playButton.setVisibility(View.GONE);
			seekBar.setVisibility(View.GONE);
			
			thumbnailView.setVisibility(View.VISIBLE);

			ChannelService cs = (ChannelService) currentItem;
			int broadcastType = cs.getBroadcastingType();
			int serviceId = cs.getServiceId();
			long eventId = cs.getEventCategory();

			Bitmap thumbnail = ThumbnailCache.getInstance().getThumbnail(
					server, broadcastType, serviceId, eventId );

			thumbnailView.setImageBitmap(thumbnail == null
					? BitmapFactory.decodeResource(getResources(), R.drawable.tv_thumbnail_default) : thumbnail);
			
			final ImageView statusIcon = (ImageView) findViewById(R.id.tv_status_icon);
			final TextView playModeText = (TextView) findViewById(R.id.tv_play_mode_text);
			
			if ( UiUtility.isMatchingSetting( currentItem ) ) {
				optionIcon.setImageResource(R.drawable.player_option_on);
			
				statusIcon.setVisibility(View.VISIBLE); 
				playModeText.setVisibility(View.VISIBLE);
			}
			else {
				optionIcon.setImageResource(R.drawable.player_option_off);
			
				statusIcon.setVisibility(View.GONE); 
				playModeText.setVisibility(View.GONE);
			}
		}

	}

	@TargetApi(16)
	@Override
	protected void onPause() {

		// Stops the tick. Clearing progressHandler makes any tick still running skip its UI
		// message.
		if (tickScheduler != null) {
			tickScheduler.shutdownNow();
		}
		progressHandler = null;

		uiHandler.removeCallbacks(hideControlsTask);

		RelativeLayout optionArea = (RelativeLayout) findViewById(R.id.tv_option_area);
		optionArea.setVisibility(View.GONE);

		if ( checkFuture != null ) {
			checkFuture.cancel( true );
		}

		if (currentItem instanceof RecordedProgram) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				seekBar.getViewTreeObserver().removeOnGlobalLayoutListener(
						layoutListener);
			} else {
				seekBar.getViewTreeObserver().removeGlobalOnLayoutListener(
						layoutListener);
			}
		}
		
		// Trial playback never survives a pause: the screen closes with 101 unless an error
		// already set 100.
		if ( !TvBillingCache.getInstance().isPurchased() ) {
			if ( !finished && resultCode != 100 ) {
				resultCode = 101;
				releasePlayerView( true );
			}
		}

		if(dmpView!=null) {

		// A recording that has not failed saves its position, captured now if still playing.
		if (currentItem instanceof RecordedProgram && !failed ) {
			if ( !finished && playing ) {
				playPosition = dmpView.getCurrentPosition();
				if ( playPosition < 0 ) {
					playPosition = 0;
				}
				
				resumePosition = playPosition;
			}
			savePosition( true );
		}

		// The cover view is shown while paused and hidden again in onPrepared.
		View dtcpDrawingCache = findViewById(R.id.tv_dtcp_drawing_cache);
		dtcpDrawingCache.setVisibility(View.VISIBLE);
		}

		// Queued behind any PlaybackStartTask, so the reset cannot run before a pending start.
		startExecutor.submit( new PlaybackResetTask() );

		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audioManager.abandonAudioFocus(this);

		// Cleared so the next onResume or unlock can start again.
		playerStarted = false;

		RemoteDeviceCache.removeStatusListener(recordingListener);

		OperationTracker.getInstance().releaseWakeLock();

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		Logger.logWarning("NcbTvPlayActivity", "onResume");

		startPlayback();
	}

	@Override
	protected void onDestroy() {
		// shutdown lets queued tasks finish; the tick scheduler was already stopped in onPause.
		checkExecutor.shutdown();
		detailExecutor.shutdown();
		positionSaveExecutor.shutdown();
		playModeExecutor.shutdown();
		chapterExecutor.shutdown();
		startExecutor.shutdown();

		super.onDestroy();
	}

	/**
	 * Used by the buttons and the seek bar. It forces the controls to show and returns false so
	 * click and drag handling still run.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Logger.logWarning("NcbTvPlayActivity",
				"onTouch " + event.toString());
		int state = event.getAction();
		setControlState(state, true);

		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		Logger.logWarning("NcbTvPlayActivity",
			"onTouchEvent " + e.toString());
		RelativeLayout splashLayout = (RelativeLayout) findViewById(R.id.tv_splash_layout);
		// Touches on empty space act only after the splash has gone. They are not forced, so a tap
		// on visible controls pins them and its release hides them.
		if(splashLayout.getVisibility() == View.GONE){
			int state = e.getAction();
			setControlState(state, false);
		}

		return super.onTouchEvent(e);
	}

}
