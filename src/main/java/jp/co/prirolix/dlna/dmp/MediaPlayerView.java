/*
 * Plays one DLNA content item at a time in a SurfaceView through a DlnaPlayer2, and tracks
 * progress in a PlaybackState machine guarded by stateLock. setContent, which is allowed only from
 * IDLE, starts a private worker thread and queues an OpenVideoTask. Once both content and a
 * surface exist, that task builds the player, wires its callbacks and starts an asynchronous
 * prepare. The player callbacks move the state and forward events to the view's own listeners.
 * Surface creation and destruction run as chained AsyncTasks that set and clear inBackground;
 * while it is set, prepared, seek-complete, error and restart notices are held in fields and
 * delivered once a surface returns. stopPlayback, detaching from the window and playback
 * completion all call reset, which stops the worker, releases the player and returns to IDLE.
 */
package jp.co.prirolix.dlna.dmp;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.LinkedList;
import java.util.Map;

import jp.co.prirolix.dlna.ContentVideoItem;
import jp.co.prirolix.dlna.UnsupportedMediaFormatException;
import jp.co.prirolix.util.Environment;
import jp.co.prirolix.util.Logger;

/**
 * The Class MediaPlayerView.
 */
public class MediaPlayerView extends SurfaceView
{
	// for log output
	/** The Constant TAG. */
	private static final String TAG = MediaPlayerView.class.getSimpleName();

	/**
	 * Set to true by SurfaceDestroyedTask and to false by SurfaceCreatedTask. While it is true,
	 * the player callbacks store their notices in the pending fields below instead of firing the
	 * listeners.
	 */
	private boolean inBackground = false;
	/**
	 * Set when onPrepared arrives in the background. onRestartComplete then fires preparedListener
	 * instead of a buffering-end info and clears the flag. While it is set, onRestartStart does
	 * nothing.
	 */
	private boolean pendingPrepared = false;
	/**
	 * Set when a seek completes in the background; SurfaceCreatedTask posts the held notice
	 * through notifySeekComplete and clears the flag.
	 */
	private boolean pendingSeekComplete = false;
	/**
	 * Holds the first error that arrives in the background. SurfaceCreatedTask delivers it only
	 * when the state is RESTARTING_* or ERROR.
	 */
	private PlayerStatus storedError = null;
	/**
	 * Set when a restart completes in the background. It makes SurfaceCreatedTask call
	 * restartPlayer again even outside STARTED, PAUSED or PREPARED, and it blocks onRestartStart
	 * until onRestartComplete clears it.
	 */
	private boolean pendingRestart = false;

	/**
	 * The newest surface task, which is either running or chained behind a cancelled one; it is
	 * null when no surface task is pending.
	 */
	private SurfaceAsyncTask currentSurfaceTask = null;
	/**
	 * Guards currentSurfaceTask and the surfaceHolder snapshot taken in OpenVideoTask.
	 */
	private final Object surfaceTaskLock = new Object();

	/**
	 * SEEKING_ON_X records whether a finished seek should end in STARTED or PAUSED.
	 * RESTARTING_ON_X records which of STARTED, PAUSED or PREPARED to restore when the player's
	 * restart completes.
	 */
	private enum PlaybackState
	{
		ERROR, IDLE, PAUSED, PREPARED, PREPARING, SEEKING_ON_PAUSED, SEEKING_ON_STARTED, STARTED, RESTARTING_ON_PAUSED, RESTARTING_ON_STARTED, RESTARTING_ON_PREPARED
	}
	/**
	 * Changed only through setState after construction; it is read without a lock by
	 * isInPlaybackState, isPlaying, setContent and the log lines.
	 */
	private PlaybackState state = PlaybackState.IDLE;

	/** The Buffering. */
	private boolean buffering = false;

	/** The Buffering Lock Object. */
	private Object bufferLock = new Object();

	/** The Seeking. */
	private boolean seeking = false;

	/** The ContentVideoItem. */
	private ContentVideoItem contentItem = null;
	/**
	 * Passed unchanged to PlayerFactory.createPlayer in OpenVideoTask.
	 */
	private String sourceKey = null;
	/**
	 * Must not be null (init enforces this); it is passed to PlayerFactory.createPlayer.
	 */
	private String configPath = null;

	/** The mContext. */
	private Context context = null;

	/** The Load listener. */
	private TimeTable loadListener = null;

	/** The MediaPlayer. */
	private DlnaPlayer2 player = null;

	/**
	 * Serialises state changes between UI calls, player callbacks, surface tasks and the worker
	 * thread. OpenVideoTask holds it for the whole player creation, so other callers block until
	 * prepareAsync has been issued or has failed.
	 */
	private final Object stateLock = new Object();
	/**
	 * Guards replacing and releasing the player and the position and duration getters. In this
	 * class it is always taken inside stateLock, never around it.
	 */
	private final Object playerLock = new Object();

	/**
	 * Created and started by setContent, then taken and stopped by reset. When it is null,
	 * openVideo queues nothing.
	 */
	private AsyncTaskProcessor asyncTaskProcessor = null;
	private final Object taskProcessorLock = new Object();

	/** The Handler. */
	private Handler handler = new Handler();

	/** The Playback options. */
	private RequestParams playbackOptions;

	/** Whether the content can be time-seeked. */
	private boolean seekable = false;

	/** Whether the content can be paused. */
	private boolean pausable = true;

	/** The Video width. */
	private int videoWidth;

	/** The Video height. */
	private int videoHeight;

	/** The SurfaceHolder. */
	private SurfaceHolder surfaceHolder = null;

	/** The CompletionListener. */
	private OnCompletionListener completionListener = null;

	/** The ErrorListener. */
	private OnErrorListener errorListener = null;

	/** The InfoListener. */
	private OnInfoListener infoListener = null;

	/** The OnPreparedListener. */
	private OnPreparedListener preparedListener = null;

	/** The SeekCompleteListener. */
	private OnSeekCompleteListener seekCompleteListener = null;

	/**
	 * The listener interface for receiving OnCompletion events. The class that
	 * is interested in processing a OnCompletion event implements this
	 * interface, and the object created with that class is registered with a
	 * component using the component's
	 * {@link MediaPlayerView#setOnCompletionListener(OnCompletionListener)}
	 * method. When the OnCompletion event occurs, that object's appropriate
	 * method is invoked.
	 */
	public interface OnCompletionListener
	{

		/**
		 * On completion.
		 */
		void onCompletion();
	}

	/**
	 * The listener interface for receiving OnError events. The class that is
	 * interested in processing a OnError event implements this interface, and
	 * the object created with that class is registered with a component using
	 * the component's
	 * {@link MediaPlayerView#setOnErrorListener(OnErrorListener)} method. When
	 * the OnError event occurs, that object's appropriate method is invoked.
	 */
	public interface OnErrorListener
	{
		/**
		 * On error.
		 *
		 * @param category the category
		 * @param detail the detail
		 * @return true, if successful
		 */
		boolean onError(int category, int detail);
	}

	/**
	 * The listener interface for receiving OnInfo events. The class that is
	 * interested in processing a OnInfo event implements this interface, and
	 * the object created with that class is registered with a component using
	 * the component's
	 * {@link MediaPlayerView#setOnInfoListener(OnInfoListener)} method. When
	 * the OnInfo event occurs, that object's appropriate method is invoked.
	 */
	public interface OnInfoListener
	{

		/**
		 * On info.
		 *
		 * @param category the category
		 * @param detail the detail
		 * @return true, if successful
		 */
		boolean onInfo(int category, int detail);
	}

	/**
	 * The listener interface for receiving OnPrepared events. The class that is
	 * interested in processing a OnPrepared event implements this interface,
	 * and the object created with that class is registered with a component
	 * using the component's
	 * {@link MediaPlayerView#setOnPreparedListener(OnPreparedListener)} method.
	 * When the OnPrepared event occurs, that object's appropriate method is
	 * invoked.
	 */
	public interface OnPreparedListener
	{

		/**
		 * On prepared.
		 */
		void onPrepared();
	}

	/**
	 * The listener interface for receiving OnSeekComplete events. The class
	 * that is interested in processing a OnSeekComplete event implements this
	 * interface, and the object created with that class is registered with a
	 * component using the component's
	 * {@link MediaPlayerView#setOnSeekCompleteListener(OnSeekCompleteListener)}
	 * method. When the OnSeekComplete event occurs, that object's appropriate
	 * method is invoked.
	 */
	public interface OnSeekCompleteListener
	{

		/**
		 * On seek complete.
		 */
		void onSeekComplete();
	}

	/**
	 * Instantiates a new video view.
	 *
	 * @param context
	 *            the context
	 * @param configPath
	 *            the config path
	 */
	public MediaPlayerView(Context context, String configPath)
	{
		super(context);
		// init rejects a null configPath with IllegalArgumentException before any shared state is
		// touched.
		this.init(context, configPath);
	}

	/**
	 * notify error.
	 *
	 * @param category the category
	 * @param detail the detail
	 */
	private void notifyError(final int category, final int detail)
	{
		// Posts to the Handler built when this view was constructed, so errorListener runs on that
		// thread's Looper. The listener field is read when the Runnable runs, not when it is
		// posted.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (errorListener != null)
				{
					errorListener.onError(category, detail);
				}
			}
		});
	}

	/**
	 * Inits the player components.
	 *
	 * @param context
	 *            the context
	 * @param configPath
	 *            the config path
	 */
	private void init(Context context, String configPath)
	{
		if (configPath == null)
		{
			throw new IllegalArgumentException("configPath == null");
		}
		this.context = context;
		this.configPath = configPath;
		this.videoWidth = 0;
		this.videoHeight = 0;

		// Registers the context with the shared ContextHolder, which OpenVideoTask and every
		// logging call later read, and has Environment install its library for this context.
		ContextHolder.getInstance().setContext(this.context);
		Environment.getInstance().installLibrary(this.context);

		// Surface events drive the opening of the content and the background handling, through
		// SurfaceCreatedTask and SurfaceDestroyedTask.
		getHolder().addCallback(surfaceCallback);
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();

		// The field is set directly, not through setState, so construction logs no transition.
		this.state = PlaybackState.IDLE;
	}

	/**
	 * Every caller in this class invokes this while holding stateLock; the method itself takes no
	 * lock.
	 */
	private void setState(PlaybackState newState) {
		Logger.debug(TAG, "STATE CHANGE: " + state + " >> " + newState);
		this.state = newState;
	}

	/**
	 * Notify info.
	 *
	 * @param category
	 *            the category
	 * @param detail
	 *            the detail
	 */
	private void notifyInfo(final int category, final int detail)
	{
		// Same posting pattern as notifyError. Live info events from the player call infoListener
		// directly on the callback thread instead.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (infoListener != null)
				{
					infoListener.onInfo(category, detail);
				}
			}
		});
	}

	/**
	 * Notify seek complete.
	 */
	private void notifySeekComplete()
	{
		// Used only to deliver a seek-complete notice held during the background; live seek
		// completions call the listener directly.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (seekCompleteListener != null)
				{
					seekCompleteListener.onSeekComplete();
				}
			}
		});
	}

	/**
	 * Checks whether mediaPlayer is in playback state.
	 *
	 * @return true, if so
	 */
	private boolean isInPlaybackState()
	{
		// Reads state without a lock.
		Logger.debug(TAG, "isInPlaybackState: " + this.state);
		// True once preparation has finished and no error is recorded, so the SEEKING_* and
		// RESTARTING_* states count as playback states.
		return (this.player != null && this.state != PlaybackState.ERROR
				&& this.state != PlaybackState.IDLE && this.state != PlaybackState.PREPARING);
	}

	/**
	 * Release player.
	 */
	private void releasePlayer()
	{
		// Release happens before the field is cleared, and both happen under playerLock, so
		// getCurrentPosition and getDuration see either the live player or null.
		synchronized (this.playerLock) {
			if (this.player != null) {
				this.player.release();
				this.player = null;
			}
		}
	}

	/**
	 * Open video.
	 */
	private void openVideo()
	{
		// Needs both content and a surface. setContent and SurfaceCreatedTask in IDLE both call
		// this, so whichever of the two comes second actually queues the open.
		Logger.debug(TAG, "openVideo() is called.");

		// check prerequisites
		if (this.contentItem == null || this.surfaceHolder == null)
		{
			Logger.debug(TAG, "openVideo() error end.");
			return;
		}

		// A null processor means reset has run or setContent has not; the open request is dropped.
		synchronized (this.taskProcessorLock) {
			if (this.asyncTaskProcessor != null) {
				this.asyncTaskProcessor.addTask(new OpenVideoTask());
			} else {
				Logger.debug(TAG, "openVideo: stoppping...");
			}
		}
		Logger.debug(TAG, "openVideo() end."); 
	}


	/**
	 * Runs on the AsyncTaskProcessor worker thread. It replaces any existing player, registers
	 * this view's callbacks, sets the data source and audio routing, attaches the surface snapshot
	 * and starts the asynchronous prepare. Any failure ends in ERROR with a posted error notice.
	 */
	private class OpenVideoTask implements Runnable {
		@Override
		public void run() {
			// These defaults are reported when neither the exception nor the player supplies a
			// more specific category and detail.
			int category = 1;
			int detail = 0;
			Logger.debug(TAG, "OpenVideo start.");
			ContextHolder.getInstance().getLogger().log("Player", "prepare movie playback begin.");
			// A snapshot of the surface at run time. It is null if SurfaceDestroyedTask ran after
			// openVideo queued this task.
			final SurfaceHolder holder;
			synchronized(MediaPlayerView.this.surfaceTaskLock){
				holder = MediaPlayerView.this.surfaceHolder;
			}
			synchronized (MediaPlayerView.this.stateLock) {
				// newly created player
				{
					// ask the music player to pause
					Intent i = new Intent("com.android.music.musicservicecommand");
					i.putExtra("command", "pause");
					MediaPlayerView.this.context.sendBroadcast(i);

					// Drops any previous player first, so this view holds at most one.
					releasePlayer();
					try {
						synchronized(playerLock) {
							// Assigned under playerLock so the getters never see a half-replaced
							// reference.
							MediaPlayerView.this.player = PlayerFactory.createPlayer(
									MediaPlayerView.this.context, MediaPlayerView.this.configPath,
									MediaPlayerView.this.sourceKey);
						}
						// All callbacks are registered before setDataSource and prepareAsync, so
						// none of the new player's events are missed.
						MediaPlayerView.this.player.setOnCompletionListener(
								MediaPlayerView.this.playerCompletionListener);
						MediaPlayerView.this.player.setOnVideoSizeChangedListener(
								MediaPlayerView.this.playerSizeListener);
						MediaPlayerView.this.player.setOnPreparedListener(
								MediaPlayerView.this.playerPreparedListener);
						MediaPlayerView.this.player.setOnErrorListener(
								MediaPlayerView.this.playerErrorListener);
						MediaPlayerView.this.player.setOnInfoListener(
								MediaPlayerView.this.playerInfoListener);
						MediaPlayerView.this.player.setOnSeekCompleteListener(
								MediaPlayerView.this.playerSeekCompleteListener);
						MediaPlayerView.this.player.setOnRestartListener(MediaPlayerView.this.restartListener);
						MediaPlayerView.this.player.setDataSource(MediaPlayerView.this.contentItem,
								MediaPlayerView.this.playbackOptions,
								MediaPlayerView.this.loadListener);
						// Below Lollipop the stream-type call routes audio to the music stream.
						// From Lollipop on, AudioAttributes with media usage are set instead.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
							MediaPlayerView.this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
						} else {
							AudioAttributes attr = new AudioAttributes.Builder()
									.setUsage(AudioAttributes.USAGE_MEDIA)
									.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
									.build();
							MediaPlayerView.this.player.setAudioAttributes(attr);
						}
						MediaPlayerView.this.player.setDisplay(holder);
						MediaPlayerView.this.player.setScreenOnWhilePlaying(true);
						// onPrepared also takes stateLock. A prepared callback on another thread
						// therefore waits until PREPARING has been set below, which it requires.
						MediaPlayerView.this.player.prepareAsync();
						setState(PlaybackState.PREPARING);
					} catch (UnsupportedMediaFormatException e) {
						Logger.info(TAG,
								"Unable to open content: "
										+ MediaPlayerView.this.contentItem.getTitle(), e);
						setState(PlaybackState.ERROR);
						MediaPlayerView.this.notifyError(5000, 5001);
					} catch (RuntimeException e) {
						Logger.info(TAG,
								"Unable to open content: "
										+ MediaPlayerView.this.contentItem.getTitle(), e);

						String errorMessage = e.getMessage();
						if (errorMessage != null
								&& errorMessage
										.equals("UNSUPPORTED_OS_VERSION_ERROR")) {
							category = 6000;
							detail = 6400;
						} else if (MediaPlayerView.this.player != null) {
							final PlayerStatus status = MediaPlayerView.this.player
									.getPlayerStatus();
							if (status != null) {
								category = status.getCategory();
								detail = status.getDetail();
								Logger.debug(TAG,
										"mMediaPlayer#getLastStatus(): category="
												+ category + ", detail=" + detail);
							}
						}
						setState(PlaybackState.ERROR);

						MediaPlayerView.this.notifyError(category, detail);
					} catch (Exception e) {
						Logger.info(TAG,
								"Unable to open content: "
										+ MediaPlayerView.this.contentItem.getTitle(), e);

						if (MediaPlayerView.this.player != null) {
							final PlayerStatus status = MediaPlayerView.this.player
									.getPlayerStatus();
							if (status != null) {
								category = status.getCategory();
								detail = status.getDetail();
								Logger.debug(TAG,
										"mMediaPlayer#getLastStatus(): category="
												+ category + ", detail=" + detail);
							}
						}
						setState(PlaybackState.ERROR);

						MediaPlayerView.this.notifyError(category, detail);
					}
					// Logged on every path, including the failures above.
					ContextHolder.getInstance().getLogger().log("Player", "prepare movie playback end.");
				}
			}
		}
	}

	/**
	 * returning to the idle (initial) state.
	 */
	private void reset()
	{
		// The processor is detached under its lock first, so a concurrent openVideo drops its
		// task. stop joins the worker outside stateLock, because a running OpenVideoTask needs
		// stateLock to finish and the join would otherwise never return.
		final AsyncTaskProcessor processor;
		synchronized(this.taskProcessorLock){
			processor = asyncTaskProcessor;
			asyncTaskProcessor = null;
		}
		if (processor != null) {
			processor.stop();
			// clear nulls the processor's queue and lock, so a stopped processor is never reused;
			// setContent always builds a new one.
			processor.clear();
		}
		synchronized (this.stateLock) {
			releasePlayer();
			// With content cleared, a later surface creation in IDLE opens nothing until
			// setContent is called again.
			this.contentItem = null;
			this.seekable = false;
			this.pausable = true;
			this.playbackOptions = null;
			// Back in IDLE, so setContent is accepted again.
			setState(PlaybackState.IDLE);
		}
	}

	/**
	 * Seek to.
	 *
	 * @param msec the msec
	 * @see android.view.MediaController.MediaPlayerControl#seekTo(int)
	 */
	public void seekTo(int msec)
	{
		// Accepted only from STARTED or PAUSED. The origin is recorded in SEEKING_ON_STARTED or
		// SEEKING_ON_PAUSED, and the seek-complete callback maps it back; for example STARTED
		// becomes SEEKING_ON_STARTED and then STARTED again. A second seek before completion
		// throws, because the state is then SEEKING_*.
		Logger.debug(TAG, "seekTo(" + msec + "msec) is called. state:"
				+ this.state);
		ContextHolder.getInstance().getLogger().log("Player", "seekTo " + msec + " [msec] begin.");

		synchronized(this.stateLock) {
			// A player that reports isReleasing rejects the call with
			// IllegalStateException("busy") before the state is examined; seekToByte, setContent,
			// pause and start use the same check.
			if (this.player != null && this.player.isReleasing()) {
				Logger.debug(TAG, "seekTo() FinishingTransferProxy");
				throw new IllegalStateException("busy");
			}
			switch (this.state) {
				case STARTED:
					setState(PlaybackState.SEEKING_ON_STARTED);
					break;
				case PAUSED:
					setState(PlaybackState.SEEKING_ON_PAUSED);
					break;
				default:
					Logger.debug(TAG, "seekTo invalid state: " + this.state);
					throw new IllegalStateException();
			}
			// Read by the completion listener to send a seek-complete notice, and cleared only by
			// the seek-complete callback.
			this.seeking = true;
			// The seek is issued only when the player reports running; otherwise only the state
			// and the flag change.
			if (player.isRunning()){
				this.player.seekTo(msec);
			} else {
				Logger.debug(TAG, "MediaPlayer is not Running");
			}
		}
		ContextHolder.getInstance().getLogger().log("Player", "seekTo end.");
		Logger.debug(TAG, "seekTo(" + msec + ") end.");
	}

	/**
	 * Follows the same state rules as seekTo; the value named msec is passed unchanged to the
	 * player's seekToByte.
	 */
	public void seekToByte(long msec) {
		Logger.debug(TAG, "seekToByte(" + msec + "byte) is called. state:"
				+ this.state);
		ContextHolder.getInstance().getLogger().log("Player", "seekToByte " + msec + " [byte] begin.");

		synchronized(this.stateLock) {
			if (this.player != null && this.player.isReleasing()) {
				Logger.debug(TAG, "seekToByte() FinishingTransferProxy");
				throw new IllegalStateException("busy");
			}
			switch (this.state) {
				case STARTED:
					setState(PlaybackState.SEEKING_ON_STARTED);
					break;
				case PAUSED:
					setState(PlaybackState.SEEKING_ON_PAUSED);
					break;
				default:
					Logger.debug(TAG, "seekTo invalid state: " + this.state);
					throw new IllegalStateException();
			}
			this.seeking = true;
			// Same rules as seekTo, but the offset is given in bytes.
			if (player.isRunning()){
				this.player.seekToByte(msec);
			} else {
				Logger.debug(TAG, "MediaPlayer is not Running");
			}
		}
		ContextHolder.getInstance().getLogger().log("Player", "seekToByte end.");
		Logger.debug(TAG, "seekToByte(" + msec + ") end.");
	}



	/**
	 * Sets the content.
	 *
	 * @param item
	 *            the new content
	 */
	public void setContent(ContentVideoItem item)
	{
		Logger.debug(TAG, "setContent(item) is called.");
		// Starts from offset 0.
		setContent(item, 0);
	}

	/**
	 * Sets the content.
	 *
	 * @param item
	 *            the item
	 * @param startMsec
	 *            the time to start transfer
	 */
	public void setContent(ContentVideoItem item, int startMsec)
	{
		Logger.debug(TAG, "setContent(item, msec) is called.");
		// No extra request headers.
		setContent(item, startMsec, null);
	}

	/**
	 * Sets the content.
	 *
	 * @param item
	 *            the item
	 * @param startMsec
	 *            the start time
	 * @param headers
	 *            the headers
	 */
	public void setContent(ContentVideoItem item, int startMsec, Map<String, String> headers)
	{
		Logger.debug(TAG, "setContent(item, msec, headers) is called. msec="
				+ startMsec);

		// Wraps the start time and headers in a RequestParams and uses the options-based overload.
		RequestParams options = new RequestParams();

		options.setTimeOffset(startMsec);
		options.setHeaders(headers);

		setContent(item, options);
		Logger.debug(TAG, "setContent() end.");
	}

	/**
	 * Sets the content.
	 *
	 * @param item
	 *            the new content
	 * @param options
	 *            the playback options
	 */
	public void setContent(ContentVideoItem item, RequestParams options)
	{
		Logger.debug(TAG, "setContent(item, options) is called.");
		// No TimeTable listener, so loadListener becomes null.
		setContent(item, options, null);
		Logger.debug(TAG, "setContent() end.");
	}

	/**
	 * Sets the content.
	 *
	 * @param item
	 *            the item
	 * @param options
	 *            the playback options
	 * @param tt
	 *            the time table listener
	 */
	public void setContent(ContentVideoItem item, RequestParams options, TimeTable tt)
	{
		// The item check comes first, then the busy check, then the IDLE check. After those, the
		// content is stored, a fresh worker is started and the open is queued.
		Logger.debug(TAG, "setContent(item, options, tt) is called. state:"
				+ this.state);
		if (options != null) {
			Logger.debug(TAG, "mStartTime:" + options.getTimeOffset() + "mStartByte:"
					+ options.getByteOffset());
		}

		if (item == null)
		{
			throw new IllegalArgumentException("item == null");
		}

		// Only this check runs under stateLock; the IDLE test below reads state without the lock.
		synchronized(this.stateLock) {
			if (this.player != null && this.player.isReleasing()) {
				Logger.debug(TAG, "setContent() FinishingTransferProxy");
				throw new IllegalStateException("busy");
			}
		}

		// start
		ContextHolder.getInstance().getLogger().log("Player", "set target movie start. objectID = " + item.getId());

		// Only one content per session: set it from IDLE, and call stopPlayback before setting
		// another.
		if (this.state != PlaybackState.IDLE) {
			throw new IllegalStateException();
		}

		this.contentItem = item;
		// Use default options on the null case
		this.playbackOptions = (options == null) ? new RequestParams() : options;
		// A null listener is passed to setDataSource as is.
		this.loadListener = tt;
		synchronized (this.taskProcessorLock) {
			// A new worker thread per content item; reset stops it and discards it.
			this.asyncTaskProcessor = new AsyncTaskProcessor();
			this.asyncTaskProcessor.start10();
		}
		// Queues the open only if a surface already exists; otherwise SurfaceCreatedTask does it
		// when the surface appears.
		openVideo();
		// Asks for a new layout pass so onMeasure runs with the current video size.
		this.requestLayout();
		this.invalidate();

		ContextHolder.getInstance().getLogger().log("Player", "set target movie end.");
		Logger.debug(TAG, "setContent() end.");
	}

	/**
	 * Sets the duration.
	 *
	 * @param duration
	 *            the new duration
	 */
	public void setDuration(int duration){
		// Without a player the duration is silently dropped; it is not kept for a later player.
		Logger.debug(TAG, "setDuration() is called.");
		synchronized(this.stateLock){
			if (this.player != null){
				this.player.setDuration(duration);
			}
		}
	}

	/**
	 * Checks if the content can be time-seeked.
	 *
	 * @return true, if it can be time-seeked
	 */
	public boolean isSeekable()
	{
		// Set from canTimeSeek when the player is prepared. It is false before that and after
		// reset.
		return this.seekable;
	}

	/**
	 * Checks if is playing.
	 *
	 * @return true, if is playing
	 * @see android.view.MediaController.MediaPlayerControl#isPlaying()
	 */
	public boolean isPlaying()
	{
		// Called from pause while stateLock is held; on its own it reads state without a lock.
		boolean result = false;

		// SEEKING_ON_STARTED counts as playing, so a pause during a seek is honoured.
		result = (isInPlaybackState() && this.player.isPlaying());

		if (this.state == PlaybackState.SEEKING_ON_STARTED) {
			result = true;
		}
		Logger.debug(TAG, "isPlaying:" + result);

		return result;
	}

	/**
	 * Pause.
	 *
	 * @see android.view.MediaController.MediaPlayerControl#pause()
	 */
	public void pause()
	{
		// If buffering is in progress, waits up to 1000 ms for it to end, then throws busy if it
		// has not. For example, a buffering-end info 300 ms later wakes the wait and the pause
		// goes ahead. Outside STARTED and SEEKING_ON_STARTED nothing happens and nothing is
		// thrown.
		Logger.debug(TAG, "pause() is called. mCurrentState " + this.state
				+ ", buffering:" + this.buffering);

		ContextHolder.getInstance().getLogger().log("Player", "pause movie playback begin.");
		synchronized(this.stateLock) {
			if (this.player != null && this.player.isReleasing()) {
				Logger.debug(TAG, "pause() FinishingTransferProxy");
				throw new IllegalStateException("busy");
			}
			synchronized (this.bufferLock) {
				if (this.buffering) {
					try {
						Logger.debug(TAG, "wait buffering");
						// wait releases only bufferLock; stateLock stays held for the whole wait.
						// An interrupt is swallowed and the flag is checked again below.
						this.bufferLock.wait(1000);
					} catch(InterruptedException e) {
					}
					if (this.buffering) {
						Logger.debug(TAG, "pause() status: buffering");
						throw new IllegalStateException("busy");
					}
					Logger.debug(TAG, "buffering complete");
				}
			}
			// isPlaying is true in SEEKING_ON_STARTED whether or not the player is playing, so a
			// pause during a seek is recorded here.
			if (this.isPlaying()) {
				PlaybackState newState;
				// During a seek the player is not paused now. The state becomes SEEKING_ON_PAUSED,
				// and the seek-complete callback pauses the player and ends in PAUSED.
				if (this.state == PlaybackState.SEEKING_ON_STARTED
						|| this.state == PlaybackState.SEEKING_ON_PAUSED) {
					newState = PlaybackState.SEEKING_ON_PAUSED;
				} else {
					if (this.player.isRunning()){
						this.player.pause();
					} else {
						Logger.debug(TAG, "MediaPlayer is not Running");
					}
					newState = PlaybackState.PAUSED;
				}
				setState(newState);
			}
		}
		ContextHolder.getInstance().getLogger().log("Player", "pause movie playback end.");
		Logger.debug(TAG, "pause() end.");
	}

	/**
	 * Start.
	 *
	 * @see android.view.MediaController.MediaPlayerControl#start()
	 */
	public void start()
	{
		// Maps each allowed state to its playing form. STARTED, PAUSED and PREPARED become
		// STARTED; any RESTARTING_* becomes RESTARTING_ON_STARTED, so onRestartComplete resumes;
		// SEEKING_* becomes SEEKING_ON_STARTED, so the seek ends in STARTED. IDLE, PREPARING and
		// ERROR throw.
		Logger.debug(TAG, "start() is called. state:" + this.state);

		ContextHolder.getInstance().getLogger().log("Player", "start movie playback begin.");
		synchronized(this.stateLock) {
			if (this.player != null && this.player.isReleasing()) {
				Logger.debug(TAG, "start() FinishingTransferProxy");
				throw new IllegalStateException("busy");
			}
			PlaybackState newState;
			switch(this.state) {
			case STARTED:
			case PAUSED:
			case PREPARED:
				newState = PlaybackState.STARTED;
				break;
			case RESTARTING_ON_STARTED:
			case RESTARTING_ON_PAUSED:
			case RESTARTING_ON_PREPARED:
				newState = PlaybackState.RESTARTING_ON_STARTED;
				break;
			case SEEKING_ON_STARTED:
			case SEEKING_ON_PAUSED:
				newState = PlaybackState.SEEKING_ON_STARTED;
				break;
			default:
				throw  new IllegalStateException();
			}
			// The player is started for every accepted state, including the restarting and seeking
			// ones, as long as it reports running.
			if (this.player.isRunning()){
				this.player.start();
			} else {
				Logger.debug(TAG, "MediaPlayer is not Running");
			}
			// This tests the old state, before setState below. Starting from
			// RESTARTING_ON_PREPARED posts a buffering-start info, because the restart is still in
			// progress.
			if (this.state == PlaybackState.RESTARTING_ON_PREPARED) {
				notifyInfo(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
			}
			setState(newState);
		}

		ContextHolder.getInstance().getLogger().log("Player", "start movie playback end.");
		Logger.debug(TAG, "start() end.");
	}

	/**
	 * Stop playback2.
	 */
	public void stopPlayback()
	{
		Logger.debug(TAG, "stopPlayback() is called. state:" + this.state);

		ContextHolder.getInstance().getLogger().log("Player", "prepare movie playback begin.");
		// After this the state is IDLE, the content is cleared and the worker is stopped;
		// setContent is needed before playing again.
		reset();

		ContextHolder.getInstance().getLogger().log("Player", "prepare movie playback end.");
		Logger.debug(TAG, "stopPlayback() end.");
	}

	/**
	 * Gets the current position.
	 *
	 * @return the current position
	 * @see android.view.MediaController.MediaPlayerControl#getCurrentPosition()
	 */
	public int getCurrentPosition()
	{
		// Returns 0 when there is no player.
		int result = 0;
		synchronized(this.playerLock) {
			if (this.player != null)
			{
				result = this.player.getCurrentPosition();
			}
		}

		return result;
	}

	/**
	 * Gets the duration.
	 *
	 * @return the duration
	 * @see android.view.MediaController.MediaPlayerControl#getDuration()
	 */
	public int getDuration()
	{
		// Returns -1 when there is no player.
		int result = -1;
		synchronized(this.playerLock) {
			if (this.player != null)
			{
				result = this.player.getDuration();
			}
		}
		return result;
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		Logger.debug(TAG, "onDetachedFromWindow() is called.");
		// While the player is releasing, detaching tears nothing down here; otherwise the view is
		// reset as in stopPlayback.
		if (this.player != null && this.player.isReleasing()) {
			Logger.debug(TAG, "onDetachedFromWindow() FinishingTransferProxy");
		} else {
			ContextHolder.getInstance().getLogger().log("Player", "detached from window begin.");
			reset();
			ContextHolder.getInstance().getLogger().log("Player", "detached from window end.");
			Logger.debug(TAG, "onDetachedFromWindow() end.");
		}
	}

	// Surface Event Handlers
	/** The SufaceHolder's callback. */
	private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback()
	{
		// Only logs; size changes reach the view through playerSizeListener instead.
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height)
		{
			Logger.debug(TAG, "mSHCallback.surfaceChanged() is called. mCurrentState: "
					+ MediaPlayerView.this.state
					+ " format=" + format + " " + width + "x" + height);

		}

		// Keeps surface tasks in order. If a task is current, the new task becomes current, is
		// chained as that task's next, and the old task is cancelled; its onCancelled then
		// executes the new one. Cancelling interrupts the old task's thread, and onCancelled runs
		// only after its doInBackground has returned.
		@Override
		public void surfaceCreated(SurfaceHolder mHolder)
		{
			Logger.debug(TAG, "mSHCallback.surfaceCreated() is called. mCurrentState: "
					+ MediaPlayerView.this.state);
			ContextHolder.getInstance().getLogger().log("Player", "video surface created.");
			// Built outside the lock; only the chaining and the execute call need surfaceTaskLock.
			SurfaceAsyncTask newTask = new SurfaceCreatedTask(mHolder);

			synchronized(MediaPlayerView.this.surfaceTaskLock){
				if (MediaPlayerView.this.currentSurfaceTask != null) {
					SurfaceAsyncTask tmp = MediaPlayerView.this.currentSurfaceTask;
					MediaPlayerView.this.currentSurfaceTask = newTask;
					tmp.setNextTask(newTask);
					Logger.debug(TAG, "surfaceCreated task cancel " + tmp);
					tmp.cancel(true);
				} else {
					MediaPlayerView.this.currentSurfaceTask = newTask;
					Logger.debug(TAG, "surfaceCreated task execute " + newTask);
					newTask.execute();
				}
			}

			Logger.debug(TAG, "mSHCallback.surfaceCreated() end.");
		}

		// Same chaining as surfaceCreated. A destroy that arrives while a create task is still
		// running waits behind it instead of overtaking it.
		@Override
		public void surfaceDestroyed(SurfaceHolder holder)
		{
			Logger.debug(TAG, "mSHCallback.surfaceDestroyed() is called. mCurrentState: "
					+ MediaPlayerView.this.state);
			ContextHolder.getInstance().getLogger().log("Player", "video surface destroyed.");
			SurfaceAsyncTask newTask = new SurfaceDestroyedTask(holder);
			synchronized(MediaPlayerView.this.surfaceTaskLock){
				if (MediaPlayerView.this.currentSurfaceTask != null) {
					SurfaceAsyncTask tmp = MediaPlayerView.this.currentSurfaceTask;
					MediaPlayerView.this.currentSurfaceTask = newTask;
					tmp.setNextTask(newTask);
					Logger.debug(TAG, "surfaceDestroyed task cancel " + tmp);
					tmp.cancel(true);
				} else {
					MediaPlayerView.this.currentSurfaceTask = newTask;
					Logger.debug(TAG, "surfaceDestroyed task execute " + newTask);
					newTask.execute();
				}
			}

			Logger.debug(TAG, "mSHCallback.surfaceDestroyed() end.");
		}
	};

	/** The ComletionListener. */
	private DlnaPlayer2.CompletionListener playerCompletionListener = new DlnaPlayer2.CompletionListener()
	{
		// On the player's callback thread, it first closes any open buffering notice and sends a
		// seek-complete notice if a seek was in progress. Then, unless the player is releasing, it
		// moves to IDLE, fires completionListener and resets the view.
		@Override
		public void onCompletion(DlnaPlayer2 mp)
		{
			Logger.debug(TAG, "mCompletionListener.onCompletion() is called. "
					+ "status:" + MediaPlayerView.this.state
					+ ", mSeeking: " + MediaPlayerView.this.seeking
					+ ", mBuffering:" + MediaPlayerView.this.buffering);

			// buffering and infoListener are read before bufferLock is taken. notifyAll wakes a
			// pause call waiting for buffering to end.
			if (MediaPlayerView.this.buffering && MediaPlayerView.this.infoListener != null) {
				synchronized(MediaPlayerView.this.bufferLock) {
					Logger.debug(TAG,
							"notify onInfo(): what=" + MediaPlayer.MEDIA_INFO_BUFFERING_END
									+ ", extra=" + -1);
					MediaPlayerView.this.infoListener.onInfo(
							MediaPlayer.MEDIA_INFO_BUFFERING_END, -1);
					MediaPlayerView.this.buffering = false;
					MediaPlayerView.this.bufferLock.notifyAll();
					Logger.debug(TAG, "notify onInfo(): end.");
				}
			}

			// The seeking flag is not cleared here.
			if (MediaPlayerView.this.seeking && MediaPlayerView.this.seekCompleteListener != null)
			{
				Logger.debug(TAG, "notify onSeekComplete() start.");
				MediaPlayerView.this.seekCompleteListener.onSeekComplete();
				Logger.debug(TAG, "notify onSeekComplete() end.");
			}
			if (mp != null && mp.isReleasing())
			{
				Logger.debug(TAG, "onCompletion() FinishingTransferProxy");
			} else {
				synchronized(MediaPlayerView.this.stateLock) {
					// The state is IDLE while completionListener runs, and the reset below then
					// stops the worker and releases the player.
					setState(PlaybackState.IDLE);
					if (MediaPlayerView.this.completionListener != null) {
						Logger.debug(TAG, "notify onCompletion() start.");
						MediaPlayerView.this.completionListener.onCompletion();
						Logger.debug(TAG, "notify onCompletion() end.");
					}
				}
				// Called outside stateLock, because reset takes that lock itself after joining the
				// worker.
				reset();

				Logger.debug(TAG,
						"mCompletionListener.onCompletion() end.");
			}
		}
	};

	/** The player's error listener. */
	private DlnaPlayer2.ErrorListener playerErrorListener = new DlnaPlayer2.ErrorListener()
	{
		@Override
		public boolean onError(DlnaPlayer2 mp, int category, int detail)
		{
			// Only the first error after a non-ERROR state is reported; further errors while in
			// ERROR are dropped. In the background the error is stored for SurfaceCreatedTask
			// instead of being reported.
			Logger.debug(TAG, "mErrorListener.onError() is called. " + "what="
					+ category + ", " + "extra=" + detail + " status:" + MediaPlayerView.this.state);

			boolean notifyFlag = false;
			// Returned unchanged as true when no listener is called; otherwise the listener's
			// answer is returned.
			boolean result = true;
			if (mp != null && mp.isReleasing())
			{
				Logger.debug(TAG, "onError() FinishingTransferProxy");
			} else {
				synchronized (MediaPlayerView.this.stateLock) {
				if (MediaPlayerView.this.state != PlaybackState.ERROR) {
					setState(PlaybackState.ERROR);
					if (MediaPlayerView.this.inBackground) {
						Logger.debug(TAG, "Backgournd: store notify onError()");
						MediaPlayerView.this.storedError = new PlayerStatus(category, detail);
					} else {
						notifyFlag = true;
					}
				}
				// errorListener runs here on the callback thread with stateLock still held, unlike
				// the posted notifyError path.
				if (notifyFlag) {
					if (errorListener != null)
					{
						Logger.debug(TAG, "notify onError(): what=" + category
								+ ", extra=" + detail);
						result = errorListener.onError(category, detail);
					}
				}
				}
			}
			return result;
		}
	};

	/** The player's info listener. */
	private DlnaPlayer2.InfoListener playerInfoListener = new DlnaPlayer2.InfoListener()
	{
		// Returns true only when the player is releasing. Forwarded events and dropped events both
		// return false.
		@Override
		public boolean onInfo(DlnaPlayer2 mp, int category, int detail)
		{
			Logger.debug(TAG, "mInfoListener.onInfo() is called. " + "what="
					+ category + ", " + "extra=" + detail
					+ " status:" + MediaPlayerView.this.state
					+ ", mSeeking: " + MediaPlayerView.this.seeking
					+ ", mBuffering:" + MediaPlayerView.this.buffering);

			boolean result = false;

			if (mp != null && mp.isReleasing())
			{
				Logger.debug(TAG, "onInfo() FinishingTransferProxy");
				result = true;
			} else {
				// IDLE and ERROR drop every info event. The lock is released before bufferLock is
				// taken below.
				synchronized (MediaPlayerView.this.stateLock) {
					if (MediaPlayerView.this.state == PlaybackState.IDLE || MediaPlayerView.this.state == PlaybackState.ERROR) {
						return false;
					}
				}


				// Category 2000 is forwarded with its detail replaced by 2000.
				if (category == 2000) {
					detail = 2000;
				}
				synchronized (MediaPlayerView.this.bufferLock) {
					// Buffering start counts only when STARTED and not already buffering; a
					// repeated start is dropped. A buffering end without a start is dropped too.
					// This keeps start and end paired for pause, which waits on bufferLock.
					if (category == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
						if (!MediaPlayerView.this.buffering
								&& MediaPlayerView.this.state == PlaybackState.STARTED) {
							MediaPlayerView.this.buffering = true;
						} else {
							return false;
						}
					}

					if (category == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
						if (!MediaPlayerView.this.buffering) {
							return false;
						} else {
							MediaPlayerView.this.buffering = false;
							// Wakes a pause call waiting up to one second for buffering to end.
							MediaPlayerView.this.bufferLock.notifyAll();
						}
					}
				}

				// Called directly on the callback thread, not through the Handler.
				if (MediaPlayerView.this.infoListener != null)
				{
					Logger.debug(TAG, "notify onInfo(): what=" + category
							+ ", extra=" + detail);
					MediaPlayerView.this.infoListener.onInfo(category, detail);
					Logger.debug(TAG, "notify onInfo(): end");
				}
			}

			return result;
		}
	};

	/** The player's prepared listener. */
	private DlnaPlayer2.PreparedListener playerPreparedListener = new DlnaPlayer2.PreparedListener()
	{
		// Acts only in PREPARING, so a stale or repeated prepared event is ignored. It records
		// whether the content can seek and pause, and applies the video size to the holder.
		// preparedListener is called outside stateLock.
		@Override
		public void onPrepared(DlnaPlayer2 mp)
		{
			Logger.debug(TAG,
					"mPreparedListener.onPrepared() is called. "
					+ "mCurrentState:" + MediaPlayerView.this.state);

			boolean notifyFlag = false;

			if (mp != null && mp.isReleasing())
			{
				Logger.debug(TAG, "onPrepared() FinishingTransferProxy");
			} else {
				synchronized (MediaPlayerView.this.stateLock) {
					Logger.debug(TAG, "onPrepared: status:" + MediaPlayerView.this.state);
					if (MediaPlayerView.this.state != PlaybackState.PREPARING) {
						return;
					}
					setState(PlaybackState.PREPARED);
					// These flags stay as set here until reset returns them to false and true.
					MediaPlayerView.this.seekable = mp.canTimeSeek();
					MediaPlayerView.this.pausable = mp.canPause();

					// In the background the prepared notice is held until the restart completes.
					// onRestartComplete of restartListener sends it and clears the flag.
					if (MediaPlayerView.this.inBackground) {
						Logger.debug(TAG, "Backgournd: store notify onPrepared()");
						MediaPlayerView.this.pendingPrepared = true;
						// In the background the prepared player is paused, and its notice waits in
						// pendingPrepared.
						if (MediaPlayerView.this.player.isRunning()) {
							MediaPlayerView.this.player.pause();
						} else {
							Logger.debug(TAG, "MediaPlayer is not Running");
						}
					} else {
						notifyFlag = true;
					}

					MediaPlayerView.this.videoWidth = mp.getVideoWidth();
					MediaPlayerView.this.videoHeight = mp.getVideoHeight();
					// If either dimension is 0 the holder keeps its size, and onMeasure falls back
					// to the default sizes.
					if (MediaPlayerView.this.videoWidth != 0 && MediaPlayerView.this.videoHeight != 0)
					{
						Logger.info(TAG,
								"video size: " + MediaPlayerView.this.videoWidth + "x"
										+ MediaPlayerView.this.videoHeight);
						MediaPlayerView.this.getHolder().setFixedSize(
								MediaPlayerView.this.videoWidth, MediaPlayerView.this.videoHeight);
					}
				}

				if (notifyFlag) {
					if (MediaPlayerView.this.preparedListener != null)
					{
						Logger.debug(TAG, "notify onPrepared(): start");
						MediaPlayerView.this.preparedListener.onPrepared();
						Logger.debug(TAG, "notify onPrepared(): end");
					}
				}
			}
		}
	};

	/** The Seek complete listener. */
	private DlnaPlayer2.SeekCompleteListener playerSeekCompleteListener = new DlnaPlayer2.SeekCompleteListener()
	{
		// Maps SEEKING_ON_STARTED to STARTED, and SEEKING_ON_PAUSED to PAUSED after pausing the
		// player. In any other state it returns at once, without clearing seeking or notifying. In
		// the background the notice is held in pendingSeekComplete.
		@Override
		public void onSeekComplete(DlnaPlayer2 mp)
		{
			boolean notifyFlag = true;
			Logger.debug(TAG, "mSeekCompleteListener.onSeekComplete() is called. "
					+ MediaPlayerView.this.state
					+ ", mSeeking: " + MediaPlayerView.this.seeking
					+ ", mBuffering:" + MediaPlayerView.this.buffering);
			if (mp != null && mp.isReleasing())
			{
				Logger.debug(TAG, "onSeekComplete() FinishingTransferProxy");
			} else {

				synchronized (MediaPlayerView.this.stateLock) {
					PlaybackState newState;
					if (MediaPlayerView.this.state == PlaybackState.SEEKING_ON_STARTED) {
						newState = PlaybackState.STARTED;
					} else {
						if (MediaPlayerView.this.state != PlaybackState.SEEKING_ON_PAUSED)
						{
							return;
						}
						Logger.debug(TAG, "pause start");
						if (player.isRunning()){
							MediaPlayerView.this.player.pause();
						} else {
							Logger.debug(TAG, "MediaPlayer is not Running");
						}
						Logger.debug(TAG, "pause end");
						newState = PlaybackState.PAUSED;
					}
					setState(newState);
					if (MediaPlayerView.this.inBackground) {
						Logger.debug(TAG, "Backgournd: store notify onSeekComplete()");
						MediaPlayerView.this.pendingSeekComplete = true;
						notifyFlag = false;
					}
				}
				// A seek that ends while buffering is reported also closes the buffering notice
				// and wakes any pause waiting on bufferLock.
				if (MediaPlayerView.this.buffering && MediaPlayerView.this.infoListener != null) {
					synchronized(MediaPlayerView.this.bufferLock) {
						Logger.debug(TAG,
								"notify onInfo(): what=" + MediaPlayer.MEDIA_INFO_BUFFERING_END
										+ ", extra=" + -1);
						MediaPlayerView.this.infoListener.onInfo(
								MediaPlayer.MEDIA_INFO_BUFFERING_END, -1);
						MediaPlayerView.this.buffering = false;
						MediaPlayerView.this.bufferLock.notifyAll();
						Logger.debug(TAG, "notify onInfo(): end.");
					}
				}

				if (notifyFlag) {
					if (MediaPlayerView.this.seekCompleteListener != null)
					{
						Logger.debug(TAG, "notify onSeekComplete() start.");
						MediaPlayerView.this.seekCompleteListener.onSeekComplete();
						Logger.debug(TAG, "notify onSeekComplete() end.");
					}
				}
				// Cleared after the notice, on every path past the state check.
				MediaPlayerView.this.seeking = false;

				Logger.debug(TAG, "mSeekCompleteListener.onSeekComplete() end.");
			}
		}
	};

	/** The video size changed listener. */
	private DlnaPlayer2.VideoSizeChangedListener playerSizeListener = new DlnaPlayer2.VideoSizeChangedListener()
	{
		// The size is read back from mp rather than taken from the callback arguments.
		@Override
		public void onVideoSizeChanged(DlnaPlayer2 mp, int width,
				int height)
		{
			Logger.debug(TAG, "mSizeChangedListener.onVideoSizeChanged(" + width + "x"
					+ height + ") is called.");

			MediaPlayerView.this.videoWidth = mp.getVideoWidth();
			MediaPlayerView.this.videoHeight = mp.getVideoHeight();
			Logger.debug(TAG, "video size: " + MediaPlayerView.this.videoWidth + "x"
					+ MediaPlayerView.this.videoHeight);
			if (MediaPlayerView.this.videoWidth != 0 && MediaPlayerView.this.videoHeight != 0)
			{
				MediaPlayerView.this.getHolder().setFixedSize(MediaPlayerView.this.videoWidth,
						MediaPlayerView.this.videoHeight);
				// A new layout pass lets onMeasure fit the view to the new aspect ratio.
				MediaPlayerView.this.requestLayout();
			}
		}
	};

	/**
	 * Wraps a player restart. onRestartStart moves a playing, paused or prepared state into its
	 * RESTARTING_* form and reports buffering start. onRestartComplete maps it back, resumes
	 * playback from STARTED, and reports either the held prepared notice or buffering end.
	 */
	private DlnaPlayer2.RestartListener restartListener = new DlnaPlayer2.RestartListener() {
		@Override
		public void onRestartStart() {
			Logger.debug(TAG, "mRestartListener.onRestartStarted() is called.");
			synchronized (MediaPlayerView.this.stateLock) {
				// Ignored while a restart or prepared notice is held from the background; no
				// buffering-start info is sent then either.
				if (!MediaPlayerView.this.pendingRestart && !MediaPlayerView.this.pendingPrepared) {
					PlaybackState newState;
					switch(MediaPlayerView.this.state) {
					case STARTED:
						newState = PlaybackState.RESTARTING_ON_STARTED;
						break;
					case PAUSED:
						newState = PlaybackState.RESTARTING_ON_PAUSED;
						break;
					case PREPARED:
						newState = PlaybackState.RESTARTING_ON_PREPARED;
						break;
					default:
						// Other states are kept, but buffering start is still reported.
						newState = MediaPlayerView.this.state;
					}
					setState(newState);
				} else {
					return;
				}
			}
			if (MediaPlayerView.this.infoListener != null) {
				Logger.debug(
						TAG,
						"mInfoListener.onInfo(): what="
								+ MediaPlayer.MEDIA_INFO_BUFFERING_START + ", extra="
								+ 0);
				// Called directly on the restart callback's thread.
				MediaPlayerView.this.infoListener.onInfo(
						MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
			}
		}

		@Override
		public void onRestartComplete() {
			// For example, RESTARTING_ON_PAUSED becomes PAUSED here, with no player start, and a
			// buffering-end info follows if no prepared notice is pending.
			Logger.debug(TAG, "mRestartListener.onRestartComplete() is called.");
			synchronized (MediaPlayerView.this.stateLock) {
				PlaybackState newState;
				switch(MediaPlayerView.this.state) {
				case RESTARTING_ON_STARTED:
					newState = PlaybackState.STARTED;
					break;
				case RESTARTING_ON_PAUSED:
					newState = PlaybackState.PAUSED;
					break;
				case RESTARTING_ON_PREPARED:
					newState = PlaybackState.PREPARED;
					break;
				default:
					newState = MediaPlayerView.this.state;
				}
				setState(newState);

				// In the background nothing is reported. pendingRestart makes the next
				// SurfaceCreatedTask run restartPlayer again.
				if (MediaPlayerView.this.inBackground) {
					Logger.debug(TAG, "Backgournd: store notify onRestartComplete()");
					MediaPlayerView.this.pendingRestart = true;
					return;
				}

				if (MediaPlayerView.this.state == PlaybackState.STARTED) {
					if (MediaPlayerView.this.player.isRunning()) {
						MediaPlayerView.this.player.start();
					} else {
						Logger.debug(TAG, "MediaPlayer is not Running");
					}
				}
			}
			// Cleared outside stateLock, after the lock is released.
			MediaPlayerView.this.pendingRestart = false;
			// A prepared notice held from the background takes the place of the buffering-end
			// info, so the listener sees prepared rather than a buffering end.
			if (MediaPlayerView.this.pendingPrepared) {
				MediaPlayerView.this.pendingPrepared = false;
				if (MediaPlayerView.this.preparedListener != null) {
					Logger.debug(TAG, "mOnPreparedListener.onPrepared()");
					MediaPlayerView.this.preparedListener.onPrepared();
				}
			} else {
				if (MediaPlayerView.this.infoListener != null) {
					Logger.debug(
							TAG,
							"mInfoListener.onInfo(): what="
									+ MediaPlayer.MEDIA_INFO_BUFFERING_END + ", extra="
									+ 0);
					MediaPlayerView.this.infoListener.onInfo(
							MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
				}
			}
		}

		@Override
		public SurfaceHolder getNewDisplay() {
			// Toggles visibility, stores this view's holder as the current surface without a lock,
			// and hands it to the player.
			Logger.debug(TAG, "mRestartListener.getNewDisplay() is called.");
			MediaPlayerView.this.setVisibility(View.INVISIBLE);
			MediaPlayerView.this.setVisibility(View.VISIBLE);
			MediaPlayerView.this.surfaceHolder = getHolder();
			Logger.debug(TAG, "mRestartListener.getNewDisplay() end.");
			return MediaPlayerView.this.surfaceHolder;
		}
	};

	/**
	 * 表示サイズを測定する
	 * 
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		Logger.info(TAG,
				"onMeasure(" + View.MeasureSpec.toString(widthMeasureSpec)
						+ "," + View.MeasureSpec.toString(heightMeasureSpec) + ")");
		Logger.info(TAG, "mVideoWidth x mVideoHeight: " + this.videoWidth
				+ "x" + this.videoHeight);
		Logger.info(TAG, "orientation: " + getResources().getConfiguration().orientation);
		// getDefaultSize returns the spec size for AT_MOST and EXACTLY, and the video size for
		// UNSPECIFIED.
		int width = getDefaultSize(this.videoWidth, widthMeasureSpec);
		int height = getDefaultSize(this.videoHeight, heightMeasureSpec);
		Logger.info(TAG, "width(Default) x height(Default): " + width + "x" + height);
		// Shrinks one side to keep the video aspect ratio. For example, a 640x480 video in a
		// 1920x1080 space is too wide: 640*1080 < 480*1920, so width = 640*1080/480 = 1440. A
		// 1280x720 video in 1080x1920 is too tall: height = 720*1080/1280 = 607 after integer
		// division.
		if (this.videoWidth > 0 && this.videoHeight > 0) {
			if (this.videoWidth * height  > this.videoHeight * width) {
				Logger.info(TAG, "image too tall, correcting");
				height = this.videoHeight * width / this.videoWidth;
			} else if (this.videoWidth * height  < this.videoHeight * width) {
				Logger.info(TAG, "image too wide, correcting");
				width = this.videoWidth * height / this.videoHeight;
			} else {
				Logger.info(TAG, "aspect ratio is correct: " + width + "/"+height+"="+ this.videoWidth+"/"+this.videoHeight);
			}
		}
		Logger.info(TAG, "setting size: " + width + "x" + height);
		// With an unknown video size (0) the default sizes are used unchanged.
		setMeasuredDimension(width, height);
	}

	/**
	 * Sets the on completion listener.
	 *
	 * @param l
	 *            the new on completion listener
	 */
	public void setOnCompletionListener(
			OnCompletionListener l)
	{
		// Listener fields are read when an event is delivered, so a listener set later still
		// receives later events; null silences them.
		this.completionListener = l;
	}

	/**
	 * Sets the on error listener.
	 *
	 * @param l
	 *            the new on error listener
	 */
	public void setOnErrorListener(OnErrorListener l)
	{
		this.errorListener = l;
	}

	/**
	 * Sets the on info listener.
	 *
	 * @param l
	 *            the new on info listener
	 */
	public void setOnInfoListener(OnInfoListener l)
	{
		this.infoListener = l;
	}

	/**
	 * Sets the on prepared listener.
	 *
	 * @param l
	 *            the new on prepared listener
	 */
	public void setOnPreparedListener(OnPreparedListener l)
	{
		this.preparedListener = l;
	}

	/**
	 * Sets the on seek complete listener.
	 *
	 * @param l
	 *            the new on seek complete listener
	 */
	public void setOnSeekCompleteListener(OnSeekCompleteListener l)
	{
		this.seekCompleteListener = l;
	}

	/**
	 * A single worker thread that runs queued Runnables one at a time in FIFO order. stop lets the
	 * running task finish, joins the thread, and leaves any queued tasks unrun. start10 throws if
	 * already started, stop throws if not started, and clear empties the fields so the instance
	 * cannot be used again.
	 */
	private class AsyncTaskProcessor implements Runnable {
		private Runnable currentTask = null;
		/**
		 * volatile, and also written under lock so that the notifyAll in stop reaches a waiting
		 * worker.
		 */
		private volatile boolean stopped = false;
		private Object lock = new Object();
		private LinkedList<Runnable> queue = new LinkedList<Runnable>();
		private Thread thread = null;
		public AsyncTaskProcessor() {
		}

		public void clear(){
			this.queue = null;
			this.currentTask = null;
			this.thread = null;
			this.lock = null;
		}

		public void addTask(Runnable task){
			Logger.debug(TAG, "START AsyncTaskProcessor addTask.");

			synchronized(this.lock) {
				this.queue.offer(task);
				// Wakes the worker if it is waiting on an empty queue.
				this.lock.notifyAll();
			}

			Logger.debug(TAG, "END AsyncTaskProcessor addTask.");
		}

		/**
		 * Synchronised on the processor, like stop, so start and stop cannot interleave.
		 */
		public synchronized void start10() {
			Logger.debug(TAG, "START AsyncTaskProcessor start.");

			if (this.thread != null) {
				throw new IllegalStateException();
			}
			this.stopped = false;
			this.thread = new Thread(this);
			this.thread.start();

			Logger.debug(TAG, "END AsyncTaskProcessor start.");
		}

		public synchronized void stop() {
			Logger.debug(TAG, "START AsyncTaskProcessor stop.");
			if (this.thread == null) {
				throw new IllegalStateException();
			}
			synchronized(this.lock) {
				this.stopped = true;
				this.lock.notifyAll();
			}
			try {
				// The join waits for a running task to finish. An interrupt is only printed, and
				// the thread field is cleared anyway.
				this.thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			this.thread = null;

			Logger.debug(TAG, "END AsyncTaskProcessor stop.");
		}

		@Override
		public void run() {
			// The stopped flag is checked before every poll, so no queued task starts after stop.
			// After waking, continue re-checks the flag before polling again.
			while (true) {
				synchronized(this.lock) {
					if (this.stopped) {
						break;
					}
					Logger.debug(TAG, "AsyncTaskProcessor:obtain next task.");
					this.currentTask = this.queue.poll();
					if (this.currentTask == null) {
						try {
							Logger.debug(TAG, "AsyncTaskProcessor:no task. wait event.");
							this.lock.wait();
							Logger.debug(TAG, "AsyncTaskProcessor:awaken.");
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}
				}
				// The task runs outside lock, so addTask and stop are not blocked while it runs.
				this.currentTask.run();
			}
			this.currentTask = null;
		}
	}


	/**
	 * Runs on an AsyncTask thread when a surface appears. Under stateLock it stores the holder and
	 * opens the content in IDLE. In the restarting and error states it reattaches the display and
	 * delivers a stored error. Otherwise it reattaches the display and, on return from the
	 * background, sends the held seek-complete notice and restarts or resumes the player.
	 */
	private class SurfaceCreatedTask extends SurfaceAsyncTask {
		private SurfaceHolder holder=null;
		public SurfaceCreatedTask(SurfaceHolder _holder) {
			super();
			Logger.debug(TAG, "SurfaceCreatedAsyncTask.SurfaceCreatedAsyncTask START");
			this.holder = _holder;
			Logger.debug(TAG, "SurfaceCreatedAsyncTask.SurfaceCreatedAsyncTask END");
		}

		@Override
		protected Integer doWork(Void... arg0) {
			Logger.debug(TAG, "SurfaceCreatedAsyncTask.doInBackground START");
			// A task cancelled before its work starts skips everything; the chained task runs from
			// onCancelled.
			if (isCancelled()) {
				Logger.debug(TAG, "already destroy start.");
				Logger.debug(TAG, "SurfaceCreatedAsyncTask.doInBackground END");
				return 0;
			}
			synchronized (MediaPlayerView.this.stateLock) {
				Logger.debug(TAG, "SurfaceCreatedAsyncTask.doInBackground mCurrentState:"
						+ MediaPlayerView.this.state);
				// The new holder is stored before any branch, so a later openVideo or setDisplay2
				// uses this surface.
				MediaPlayerView.this.surfaceHolder = holder;

				// In IDLE the content is opened now that a surface exists. openVideo does nothing
				// without content or a running processor, so this is harmless before setContent.
				if (MediaPlayerView.this.state == PlaybackState.IDLE) {
					// open the specific media
					openVideo();
					MediaPlayerView.this.inBackground = false;
					Logger.debug(TAG, "SurfaceCreatedAsyncTask.doInBackground END");
					return 0;
				}

				// ERROR is handled here as well, which is the only place a stored background error
				// is delivered.
				if (MediaPlayerView.this.state == PlaybackState.RESTARTING_ON_STARTED
						|| MediaPlayerView.this.state == PlaybackState.RESTARTING_ON_PAUSED
						|| MediaPlayerView.this.state == PlaybackState.RESTARTING_ON_PREPARED
						|| MediaPlayerView.this.state == PlaybackState.ERROR) {
					// in restarting
					Logger.debug(TAG,
							"mSHCallback.surfaceCreated() is called in Restarting.");
					if (MediaPlayerView.this.player != null)
					{
						MediaPlayerView.this.player
								.setDisplay(MediaPlayerView.this.surfaceHolder);
					}

					if (MediaPlayerView.this.storedError != null) {
						Logger.debug(TAG, "notify stored onError().");
						notifyError(MediaPlayerView.this.storedError.getCategory(),
								MediaPlayerView.this.storedError.getDetail());
						MediaPlayerView.this.storedError = null;
					}
					MediaPlayerView.this.inBackground = false;
					return 0;
				}

				// STARTED, PAUSED, PREPARED, PREPARING and the SEEKING_* states reattach the
				// display here.
				if (MediaPlayerView.this.player != null)
				{
					MediaPlayerView.this.player.setDisplay(MediaPlayerView.this.surfaceHolder);
				}
				if (MediaPlayerView.this.inBackground) {
					if (MediaPlayerView.this.pendingSeekComplete) {
						Logger.debug(TAG, "notify stored OnSeekComplete().");
						notifySeekComplete();
						MediaPlayerView.this.pendingSeekComplete = false;
					}

					// A player that was STARTED, PAUSED or PREPARED while in the background moves
					// to the matching RESTARTING state. onRestartComplete of restartListener
					// later maps it back.
					if (MediaPlayerView.this.state == PlaybackState.STARTED
							|| MediaPlayerView.this.state == PlaybackState.PAUSED
							|| MediaPlayerView.this.state == PlaybackState.PREPARED
							|| MediaPlayerView.this.pendingRestart) {
						PlaybackState newState;
						switch (MediaPlayerView.this.state) {
							case STARTED:
								newState = PlaybackState.RESTARTING_ON_STARTED;
								break;
							case PAUSED:
								newState = PlaybackState.RESTARTING_ON_PAUSED;
								break;
							case PREPARED:
								newState = PlaybackState.RESTARTING_ON_PREPARED;
								break;
							default:
								newState = MediaPlayerView.this.state;
						}
						setState(newState);
						if (MediaPlayerView.this.player != null) {
							MediaPlayerView.this.player.restartPlayer();
						}
					} else if (MediaPlayerView.this.state == PlaybackState.SEEKING_ON_STARTED
							&& MediaPlayerView.this.player != null) {
						if (MediaPlayerView.this.player.isRunning()) {
							MediaPlayerView.this.player.start();
						} else {
							Logger.debug(TAG, "MediaPlayer is not Running");
						}
					}
				}
			}
			// inBackground is cleared on every path through doWork, and once more in finishTask.
			MediaPlayerView.this.inBackground = false;
			Logger.debug(TAG, "SurfaceCreatedAsyncTask.doInBackground END");
			return 0;
		}

		/**
		 * Runs on the UI thread after doWork. Clearing currentSurfaceTask lets the next surface
		 * event execute immediately instead of chaining.
		 */
		protected void finishTask(Integer result){
			Logger.debug(TAG, "SurfaceCreatedAsyncTask.onPostExecute START");
			MediaPlayerView.this.inBackground = false;
			synchronized(MediaPlayerView.this.surfaceTaskLock){
				if (!isCancelled()) {
					Logger.debug(TAG, "mCurrentATask == null");
					MediaPlayerView.this.currentSurfaceTask = null;
				}
			}
			Logger.debug(TAG, "SurfaceCreatedAsyncTask.onPostExecute END");
		}

		/**
		 * Starts the task chained behind this one unless that task was itself cancelled.
		 */
		@Override
		protected void onCancelled() {
			Logger.debug(TAG, "SurfaceCreatedAsyncTask.onCancelled called.");
			if (this.nextTask != null) {
				Logger.debug(TAG, "task execute:" + nextTask);
				if (!nextTask.isCancelled()) {
					nextTask.execute();
				}
			}
			Logger.debug(TAG, "SurfaceCreatedAsyncTask.onCancelled end.");
		}

		@Override
		protected void onPostExecute(Integer result) {
			finishTask(result);
		}

		@Override
		protected void onPreExecute() {
			Logger.debug(TAG, "SurfaceCreatedAsyncTask.onPreExecute START");
			Logger.debug(TAG, "SurfaceCreatedAsyncTask.onPreExecute END");
		}
	}

	/**
	 * Runs on an AsyncTask thread when the surface goes away. It clears surfaceHolder, sets
	 * inBackground, and detaches the player's display, pausing first where playback may be
	 * running.
	 */
	private class SurfaceDestroyedTask extends SurfaceAsyncTask {
		private SurfaceHolder holder=null;
		public SurfaceDestroyedTask(SurfaceHolder _holder) {
			super();
			Logger.debug(TAG, "SurfaceDestroyedAsyncTask.SurfaceDestroyedAsyncTask START");
			this.holder = _holder;
			Logger.debug(TAG, "SurfaceDestroyedAsyncTask.SurfaceDestroyedAsyncTask END");
		}

		@Override
		protected Integer doWork(Void... arg0) {
			Logger.debug(TAG, "SurfaceDestroyedAsyncTask.doInBackground START");
			if (isCancelled()) {
				Logger.debug(TAG, "already create start.");
				Logger.debug(TAG, "SurfaceDestroyedAsyncTask.doInBackground END");
				return 0;
			}
			synchronized (MediaPlayerView.this.stateLock) {
				Logger.debug(TAG, "SurfaceDestroyedAsyncTask.doInBackground mCurrentState:" + MediaPlayerView.this.state);
				MediaPlayerView.this.surfaceHolder = null;

				// Without a player only the background flag is set.
				if (MediaPlayerView.this.player == null) {
					MediaPlayerView.this.inBackground = true;
					Logger.debug(
							TAG,
							"mSHCallback.surfaceDestroyed() mMediaPlayer: "
									+ MediaPlayerView.this.player);
					return 0;
				}
				// During a restart the display is detached without pausing.
				if (MediaPlayerView.this.state == PlaybackState.RESTARTING_ON_STARTED
						|| MediaPlayerView.this.state == PlaybackState.RESTARTING_ON_PAUSED
						|| MediaPlayerView.this.state == PlaybackState.RESTARTING_ON_PREPARED) {
					Logger.debug(TAG,
							"mSHCallback.surfaceDestroyed() is called in Restarting.");

					MediaPlayerView.this.player.setDisplay((SurfaceHolder) null);
					MediaPlayerView.this.inBackground = true;
					return 0;
				}
				MediaPlayerView.this.inBackground = true;

				// IDLE and ERROR leave the player untouched. Every other state detaches the
				// display, but in the playing or seeking states it is detached only when isRunning
				// is true.
				if (MediaPlayerView.this.state != PlaybackState.IDLE
						&& MediaPlayerView.this.state != PlaybackState.ERROR) {
					// A player still preparing or just prepared is detached without a pause.
					if (MediaPlayerView.this.state == PlaybackState.PREPARING
							|| MediaPlayerView.this.state == PlaybackState.PREPARED) {
						MediaPlayerView.this.player.setDisplay((SurfaceHolder) null);
					}
					else if (MediaPlayerView.this.state == PlaybackState.STARTED
							|| MediaPlayerView.this.state == PlaybackState.PAUSED) {
						// STARTED and PAUSED, and the SEEKING_* states below, pause and detach
						// only when the player reports running; otherwise the display stays
						// attached.
						if (MediaPlayerView.this.player.isRunning()) {
							MediaPlayerView.this.player.pause();
							MediaPlayerView.this.player.setDisplay((SurfaceHolder) null);
						} else {
							Logger.debug(TAG, "MediaPlayer is not Running");
						}
					} else {
						if (MediaPlayerView.this.player.isRunning()) {
							MediaPlayerView.this.player.pause();
							MediaPlayerView.this.player.setDisplay((SurfaceHolder) null);
						} else {
							Logger.debug(TAG, "MediaPlayer is not Running");
						}
					}
				}
			}
			Logger.debug(TAG, "SurfaceDestroyedAsyncTask.doInBackground END");
			return 0;
		}

		/**
		 * Sets inBackground again on the UI thread once the work has finished.
		 */
		protected void finishTask(Integer result) {
			Logger.debug(TAG, "SurfaceDestroyedAsyncTask.onPostExecute START");
			MediaPlayerView.this.inBackground = true;
			synchronized(MediaPlayerView.this.surfaceTaskLock){
			if (!isCancelled()) {
					Logger.debug(TAG, "mCurrentATask == null");
					MediaPlayerView.this.currentSurfaceTask = null;
				}
			}
			Logger.debug(TAG, "SurfaceDestroyedAsyncTask.onPostExecute END");
		}

		/**
		 * Same chaining rule as SurfaceCreatedTask.onCancelled.
		 */
		@Override
		protected void onCancelled() {
			Logger.debug(TAG, "SurfaceDestroyedAsyncTask.onCancelled called.");
			if (this.nextTask != null) {
				Logger.debug(TAG, "task execute:" + nextTask);
				if (!nextTask.isCancelled()) {
					nextTask.execute();
				}
			}
			Logger.debug(TAG, "SurfaceDestroyedAsyncTask.onCancelled end.");
		}

		@Override
		protected void onPostExecute(Integer result) {
			finishTask(result);
		}

		@Override
		protected void onPreExecute() {
			Logger.debug(TAG, "SurfaceDestroyedAsyncTask.onPreExecute START");
			Logger.debug(TAG, "SurfaceDestroyedAsyncTask.onPreExecute END");
		}
	}

	/**
	 * Base class for the surface tasks. doInBackground delegates to doWork, which subclasses
	 * override, and nextTask holds the task to execute from onCancelled when this one is
	 * cancelled.
	 */
	private class SurfaceAsyncTask extends AsyncTask<Void, Void, Integer> {
		protected SurfaceAsyncTask nextTask = null;

		/**
		 * The base version does no work and returns null.
		 */
		protected Integer doWork(Void... arg0) {
			return null;
		}

		/**
		 * Called by the surface callbacks under surfaceTaskLock just before this task is
		 * cancelled.
		 */
		public void setNextTask(SurfaceAsyncTask nextTask) {
			Logger.debug(TAG, "SurfaceAsyncTask.setNextTask START");
			this.nextTask = nextTask;
			Logger.debug(TAG, "SurfaceAsyncTask.setNextTask END");
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return doWork(params);
		}
	}
}
