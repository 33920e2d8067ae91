/*
 * Shows photos from the shared ServiceIdList one at a time on a full-screen surface and keeps
 * three slots (previous, current, next) so that neighbours are loaded before the user pages to
 * them. A StartupTask on a single-thread executor finds the starting position, fills the slots and
 * then unlocks touch input. After that, each move shifts the slots under slotLock on the UI thread
 * and queues a SetContentTask to refill the slot left empty, while UpdateImageTask fetches full
 * images on a second single-thread executor. Accelerometer and magnetic readings become one of
 * four orientation types, which are debounced and then used to rotate the icons, arrows, swipe
 * axes and fling angles. Selecting hands the record to ActionDispatcher, and closing or losing the
 * device finishes the activity with a result code.
 */
package com.ralverio.nasneaccess.common.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.ActionDispatcher;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.CompatUtils;
import com.ralverio.nasneaccess.common.MimeTypes;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.common.ServiceIdList;
import com.ralverio.nasneaccess.common.image.AlbumPhotoDownloader;
import com.ralverio.nasneaccess.common.image.ThumbnailLoader;
import com.ralverio.nasneaccess.content.FileRecord;
import com.ralverio.nasneaccess.content.MediaRepository;
import com.ralverio.nasneaccess.content.PhotoItem;
import com.draratro.dali.telepathyandroidclientlibrary.TpServiceClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class NcbPhotoPlayActivity extends NcbBaseActivity implements SensorEventListener {

	/**
	 * One navigation slot. A contentId of -1 marks the slot as empty, which hides the matching
	 * arrow and blocks moves in that direction. photo is true only when the record's class is
	 * exactly PhotoItem, because the code compares with getClass() rather than instanceof.
	 */
	private class ContentInfo {
		public long contentId = -1L;
		public boolean photo = false;
		public FileRecord record = null;
	}

	/**
	 * Set in onResume when shouldSkipDialog(true) makes the activity finish at once. onPause then
	 * skips its cleanup, because onResume returned before registering anything.
	 */
	private boolean mustFinish = false;

	// Position of the current content in the list
	private int contentPosition = -1;
	/**
	 * Moves replace these three references rather than copying into them, so background tasks
	 * check contentPosition under slotLock before writing, to avoid filling a slot that has
	 * already shifted.
	 */
	private ContentInfo previousInfo = null;
	private ContentInfo currentInfo = null;
	private ContentInfo nextInfo = null;
	// Guards contentPosition and the three slots while the executor fills a slot.
	private final Object slotLock = new Object();

	private Handler handler = null;

	/**
	 * Copies the content layout's drawing cache into a new bitmap and hides the info panel and the
	 * four arrows. It then plays the open_photo animation on the overlay image with that copy.
	 * updateOverlays schedules it two seconds after each overlay change and cancels any pending
	 * run first.
	 */
	private final Runnable showAnimationTask = new Runnable() {
		@Override
		public void run() {
			RelativeLayout contentLayout = (RelativeLayout) findViewById(R.id.layout_content);
			ImageView animatedView = (ImageView) findViewById(R.id.image_animated);
			contentLayout.setDrawingCacheEnabled(true);
			Bitmap cached = contentLayout.getDrawingCache();
			Bitmap animBitmap = null;
			if (cached != null) {
				// The cache belongs to the layout and is released when caching is switched off two
				// lines below, so a copy is taken to outlive that.
				animBitmap = Bitmap.createBitmap(cached);
			}
			contentLayout.setDrawingCacheEnabled(false);

			// Hide other views
			RelativeLayout infoLayout = (RelativeLayout) findViewById(R.id.layout_control_info);
			infoLayout.setVisibility(View.INVISIBLE);
			ImageView imageNavigateUp = (ImageView) findViewById(R.id.image_navigate_up);
			imageNavigateUp.setVisibility(View.INVISIBLE);
			ImageView imageNavigateDown = (ImageView) findViewById(R.id.image_navigate_down);
			imageNavigateDown.setVisibility(View.INVISIBLE);
			ImageView imageNavigateLeft = (ImageView) findViewById(R.id.image_navigate_left);
			imageNavigateLeft.setVisibility(View.INVISIBLE);
			ImageView imageNavigateRight = (ImageView) findViewById(R.id.image_navigate_right);
			imageNavigateRight.setVisibility(View.INVISIBLE);

			if (animBitmap != null) {
				Animation anim = AnimationUtils.loadAnimation(NcbPhotoPlayActivity.this, R.anim.open_photo);
				animatedView.setImageBitmap(animBitmap);
				animatedView.setAnimation(anim);
				anim.start();
			}
		}
	};

	/**
	 * Touch origin in the user's rotated frame: in landscape types 2 and 3 the screen Y is stored
	 * as X and the screen X as Y, so the swipe helpers can always treat X as the paging axis.
	 */
	private float touchDownX = 0f;
	private float touchDownY = 0f;
	private GestureDetector gestureDetector = null;

	// Sensor values
	private boolean sensorPaused = false;
	private SensorManager sensorManager = null;
	private boolean orientationUnset = true;
	/**
	 * 4x4 matrices for SensorManager.getRotationMatrix and remapCoordinateSystem, reused on every
	 * sensor event so no new arrays are allocated per event.
	 */
	private float[] rotationMatrix = new float[16];
	private float[] remappedMatrix = new float[16];
	private float[] inclinationMatrix = new float[16];
	private float[] orientationAngles = new float[3];
	/**
	 * Latest raw readings; both start as zero arrays and each event replaces one of them with a
	 * copy.
	 */
	private float[] accelerometerValues = new float[3];
	private float[] magneticValues = new float[3];
	/**
	 * Chosen from the display rotation in onCreate, onResume and onSettingsChanged. It turns a
	 * roll angle into an orientation type relative to how the display is currently rotated.
	 */
	private AngleMapper orientationMapper = null;
	/**
	 * Orientation type 0 to 3. The icons show 0 as portrait, 1 as reversed portrait, 2 as
	 * landscape left and 3 as landscape right, and arrows, swipes and flings are remapped from it.
	 */
	private int orientationType = 0;
	private OrientationDebouncer orientationDebouncer = new OrientationDebouncer();
	/**
	 * Tracks whether this activity is registered with sensorManager, so that onSettingsChanged
	 * registers or unregisters only once per change.
	 */
	private boolean sensorRegistered = false;

	// Threading
	private StartupTask startupTask = null;
	private SetContentTask setContentTask = null;
	/**
	 * Runs StartupTask and every SetContentTask in submission order. A slot refill therefore never
	 * runs before startup has filled the slots.
	 */
	private ExecutorService singleExecutor = Executors.newFixedThreadPool(1);
	/**
	 * One thread for UpdateImageTask, so full-image downloads run one at a time and share the
	 * single cache file without overlapping.
	 */
	private ExecutorService thumbnailExecutor = Executors.newFixedThreadPool(1);
	/**
	 * Pending image tasks, kept so that finishWithResult can cancel them and submitThumbnailTask
	 * can trim the oldest.
	 */
	private List<Future> thumbnailFutures = new ArrayList<Future>();
	
	// Listener for device status
	private RemoteDeviceCache.DeviceStatusListener connectionListener = new RemoteDeviceCache.DeviceStatusListener() {

		@Override
		public void onDisconnected() {
		}

		@Override
		public void onDeviceAdded(String deviceId) {
		}

		@Override
		public void onDeviceUpdated(String deviceId) {
			
		}

		@Override
		public void onDeviceLost(final String deviceId) {
			// Device callbacks may arrive on another thread, so the finish is posted to the UI
			// thread. The lost device's id is passed on, which produces result code 100.
			handler.post(new Runnable() {

				@Override
				public void run() {
					finishWithResult(deviceId);
				}
			});
		}
		
		@Override
		public void onDeviceChanged(String reason) {
		}
		
	};
	
	/**
	 * Fallback mapper that returns type 0. The subclasses reach it only for an angle that matches
	 * none of their ranges, such as NaN.
	 */
	private class AngleMapper {
		public int mapAngle(float angle) {
			return 0;
		}
	}

	/**
	 * For display rotation 0. Roll in (-45, 45) gives 0, at or beyond ±135 gives 1, (-135, -45]
	 * gives 2 and [45, 135) gives 3. For example, a roll of 90 gives type 3.
	 */
	private class Rotation0AngleMapper extends AngleMapper {
		@Override
		public int mapAngle(float angle) {
			if (angle > -45.0f && angle < 45.0f) {
				return 0;
			}
			if (angle >= 135.0f || angle <= -135.0f) {
				return 1;
			}
			if (angle <= -45.0f && angle > -135.0f) {
				return 2;
			}
			if (angle >= 45.0f && angle < 135.0f) {
				return 3;
			}
			return super.mapAngle(angle);
		}
	}

	/**
	 * For display rotation 90. It uses the same four roll ranges as the rotation-0 mapper, shifted
	 * by one quarter turn: roll 0 gives 3, roll 180 gives 2, roll -90 gives 0 and roll 90 gives 1.
	 */
	private class Rotation1AngleMapper extends AngleMapper {
		@Override
		public int mapAngle(float angle) {
			if (angle > -45.0f && angle < 45.0f) {
				return 3;
			}
			if (angle >= 135.0f || angle <= -135.0f) {
				return 2;
			}
			if (angle <= -45.0f && angle > -135.0f) {
				return 0;
			}
			if (angle >= 45.0f && angle < 135.0f) {
				return 1;
			}
			return super.mapAngle(angle);
		}
	}

	/**
	 * For display rotation 180. Roll 0 gives 1, roll 180 gives 0, roll -90 gives 3 and roll 90
	 * gives 2, so every result is the opposite of the rotation-0 mapper within the same axis pair.
	 */
	private class Rotation2AngleMapper extends AngleMapper {
		@Override
		public int mapAngle(float angle) {
			if (angle > -45.0f && angle < 45.0f) {
				return 1;
			}
			if (angle >= 135.0f || angle <= -135.0f) {
				return 0;
			}
			if (angle <= -45.0f && angle > -135.0f) {
				return 3;
			}
			if (angle >= 45.0f && angle < 135.0f) {
				return 2;
			}
			return super.mapAngle(angle);
		}
	}

	/**
	 * For display rotation 270. Roll 0 gives 2, roll 180 gives 3, roll -90 gives 1 and roll 90
	 * gives 0.
	 */
	private class Rotation3AngleMapper extends AngleMapper {
		@Override
		public int mapAngle(float angle) {
			if (angle > -45.0f && angle < 45.0f) {
				return 2;
			}
			if (angle >= 135.0f || angle <= -135.0f) {
				return 3;
			}
			if (angle <= -45.0f && angle > -135.0f) {
				return 1;
			}
			if (angle >= 45.0f && angle < 135.0f) {
				return 0;
			}
			return super.mapAngle(angle);
		}
	}

	/**
	 * Lets an orientation through only once it has stayed the same for at least 500 ms, and only
	 * once per settled value, so brief tilts do not flip the layout.
	 */
	private class OrientationDebouncer {
		// Wait 500ms since the sensor value stopped changing
		private static final long debounceTime = 500L;
		private long lastChangeTime = 0L;
		private boolean settled = false;
		private int candidate = -1;

		/**
		 * Keeps candidate but clears the time and the settled flag. If the next reading equals the
		 * kept candidate, accept returns true at once, because elapsedRealtime is then well past 0
		 * + 500.
		 */
		public void reset() {
			lastChangeTime = 0L;
			settled = false;
		}

		/**
		 * Trace: reading 3 at t=0 returns false (new candidate), 3 at t=300 returns false, 3 at
		 * t=520 returns true and sets settled, and 3 at t=700 returns false. Reading 0 at t=800
		 * restarts the timer.
		 */
		public boolean accept(int orientation) {
			long elapsedRealtime = SystemClock.elapsedRealtime();
			if (orientation != candidate) {
				settled = false;
				lastChangeTime = elapsedRealtime;
				candidate = orientation;
				return false;
			}
			if (settled) {
				return false;
			}
			if (elapsedRealtime >= lastChangeTime + debounceTime) {
				settled = true;
				return true;
			}
			return false;
		}
	}

	/**
	 * Only the roll decides the type. yaw and pitch are passed but unused here. With no mapper,
	 * for example when the rotation matched no Surface constant, the result is type 0.
	 */
	private int computeOrientation(float yaw, float pitch, float roll) {
		if (orientationMapper != null) {
			return orientationMapper.mapAngle(roll);
		}
		return 0;
	}

	/**
	 * Forces portrait type 0 when sensors are off or about to start. It does nothing if the type
	 * is already 0, so icons, overlays and the surface are updated only on a real change.
	 */
	private void updateScreenSize() {
		if (orientationType != 0) {
			orientationType = 0;

			// Update icons
			ImageView imageScreenModePortrait = (ImageView) findViewById(R.id.image_screen_mode_portrait);
			ImageView imageScreenModePortraitR = (ImageView) findViewById(R.id.image_screen_mode_portrait_r);
			ImageView imageScreenModeLandscapeL = (ImageView) findViewById(R.id.image_screen_mode_landscape_l);
			ImageView imageScreenModeLandscapeR = (ImageView) findViewById(R.id.image_screen_mode_landscape_r);

			imageScreenModePortrait.setVisibility(View.VISIBLE);
			imageScreenModePortraitR.setVisibility(View.INVISIBLE);
			imageScreenModeLandscapeL.setVisibility(View.INVISIBLE);
			imageScreenModeLandscapeR.setVisibility(View.INVISIBLE);

			// Update overlays
			updateOverlays();

			// Update the orientation in the ImageSurface
			NcbPhotoImageSurface surface = (NcbPhotoImageSurface) findViewById(R.id.image_photo_surface);
			if (surface != null) {
				surface.setOrientationType(orientationType);
			}
		}
	}

	@Override
	protected void onSettingsChanged() {
		super.onSettingsChanged();
		if (!onPlaybackStopped()) {

			// Get the display rotation
			int rotation = getWindowManager().getDefaultDisplay().getRotation();
			if (rotation == Surface.ROTATION_0) {
				orientationMapper = new Rotation0AngleMapper();
			} else if (rotation == Surface.ROTATION_90) {
				orientationMapper = new Rotation1AngleMapper();
			} else if (rotation == Surface.ROTATION_180) {
				orientationMapper = new Rotation2AngleMapper();
			} else if (rotation == Surface.ROTATION_270) {
				orientationMapper = new Rotation3AngleMapper();
			}

			// Check if screen rotation is locked
			boolean autoRotate;
			try {
				// A missing accelerometer-rotation setting is logged and treated as rotation
				// locked.
				autoRotate = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) != 0;
			} catch (Settings.SettingNotFoundException e) {
				Logger.logException(e);
				autoRotate = false;
			}

			if (autoRotate) {
				if (!sensorRegistered) {
					// The layout is reset to portrait first, so it shows a known state until the
					// debouncer accepts a sensor orientation.
					updateScreenSize();

					// Add orientation sensors
					List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);
					// Each accelerometer and each magnetometer in the list is registered.
					// onSensorChanged needs readings from both kinds.
					for (Sensor sensor : sensorList) {
						if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
							sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
						}
						if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
							sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
						}
					}
					sensorRegistered = true;
				}
			} else {
				if (sensorRegistered) {
					// Remove orientation sensors
					sensorManager.unregisterListener(this);
					sensorRegistered = false;

					updateScreenSize();
				}
			}
		} else {
			// With FULL_SENSOR requested, the sensors are dropped and portrait is restored even if
			// auto-rotate is on.
			if (sensorRegistered) {
				// Remove orientation sensors
				sensorManager.unregisterListener(this);
				sensorRegistered = false;

				updateScreenSize();
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Do nothing
	}

	@Override
	public void onBackPressed() {
		// Back closes the activity with result 0, the same as tapping a screen-mode icon.
		finishWithResult((String) null);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Check orientation
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// A portrait configuration plays effect 17 and a landscape one plays 16, the same
			// pairing onSensorChanged uses for orientation types.
			SoundEffectManager.getInstance().play(17);
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			SoundEffectManager.getInstance().play(16);
		}
		updateOverlays();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		telepathyClient = new TpServiceClient(this);
		super
				.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play_photo);

		// Get the initial display rotation
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		if (rotation == Surface.ROTATION_0) {
			orientationMapper = new Rotation0AngleMapper();
		} else if (rotation == Surface.ROTATION_90) {
			orientationMapper = new Rotation1AngleMapper();
		} else if (rotation == Surface.ROTATION_180) {
			orientationMapper = new Rotation2AngleMapper();
		} else if (rotation == Surface.ROTATION_270) {
			orientationMapper = new Rotation3AngleMapper();
		}

		// Get the intent
		Intent intent = getIntent();
		Logger.logObject(intent);

		// Initialization.
		previousInfo = new ContentInfo();
		currentInfo = new ContentInfo();
		nextInfo = new ContentInfo();

		// Id of the photo to open first, or -1 when the extra is absent. StartupTask receives it
		// narrowed to int.
		currentInfo.contentId = intent.getLongExtra("content_id", -1L);

		handler = new Handler();

		// Set the gesture detector
		gestureDetector = new GestureDetector(this, gestureListener);

		SoundEffectManager.getInstance().play(3);

				Logger.logFlag(currentInfo.contentId >= 0L);

				// Perform startup tasks on a background thread
				startupTask = new StartupTask((int) currentInfo.contentId);
				// Submitted before any SetContentTask can exist, so singleExecutor's ordering
				// guarantees the slots are filled before the first refill runs.
				singleExecutor.submit(startupTask);
				
		// Sensor manager
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		// Set top icon listeners
		View.OnClickListener closeListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithResult((String) null);
			}
		};

		ImageView imageScreenModePortrait = (ImageView) findViewById(R.id.image_screen_mode_portrait);
		ImageView imageScreenModePortraitR = (ImageView) findViewById(R.id.image_screen_mode_portrait_r);
		ImageView imageScreenModeLandscapeL = (ImageView) findViewById(R.id.image_screen_mode_landscape_l);
		ImageView imageScreenModeLandscapeR = (ImageView) findViewById(R.id.image_screen_mode_landscape_r);
		if ((imageScreenModePortrait != null)
				&& (imageScreenModePortraitR != null)
				&& (imageScreenModeLandscapeL != null)
				&& (imageScreenModeLandscapeR != null)) {
			imageScreenModePortrait.setOnClickListener(closeListener);
			imageScreenModePortraitR.setOnClickListener(closeListener);
			imageScreenModeLandscapeL.setOnClickListener(closeListener);
			imageScreenModeLandscapeR.setOnClickListener(closeListener);
		}

		// Set the viewing icon listener

		View.OnClickListener selectListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectContent();
			}
		};

		ImageView imageNavigateSelectPortrait = (ImageView) findViewById(R.id.image_navigate_select_portrait);
		ImageView imageNavigateSelectPortraitR = (ImageView) findViewById(R.id.image_navigate_select_portrait_r);
		ImageView imageNavigateSelectLandscapeL = (ImageView) findViewById(R.id.image_navigate_select_landscape_l);
		ImageView imageNavigateSelectLandscapeR = (ImageView) findViewById(R.id.image_navigate_select_landscape_r);
		if (imageNavigateSelectPortrait != null
				&& imageNavigateSelectPortraitR != null
				&& imageNavigateSelectLandscapeL != null
				&& imageNavigateSelectLandscapeR != null) {
			imageNavigateSelectPortrait.setOnClickListener(selectListener);
			imageNavigateSelectPortraitR.setOnClickListener(selectListener);
			imageNavigateSelectLandscapeL.setOnClickListener(selectListener);
			imageNavigateSelectLandscapeR.setOnClickListener(selectListener);
		}

		// Set the up/down/left/right controls listener
		final ImageView imageNavigateUp = (ImageView) findViewById(R.id.image_navigate_up);
		final ImageView imageNavigateDown = (ImageView) findViewById(R.id.image_navigate_down);
		final ImageView imageNavigateLeft = (ImageView) findViewById(R.id.image_navigate_left);
		final ImageView imageNavigateRight = (ImageView) findViewById(R.id.image_navigate_right);

		// Taps are ignored while the surface animates. The arrow's meaning depends on the
		// orientation type: for example, in type 2 up shows the previous item and down the next,
		// and in type 3 it is the reverse. Each move also needs the target slot to be filled.
		View.OnClickListener navListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final NcbPhotoImageSurface surface = (NcbPhotoImageSurface) findViewById(R.id.image_photo_surface);
				if (surface != null && !surface.isAnimating()) {
					if (view.equals(imageNavigateUp)) {
						if (orientationType == 2) {
							if (contentPosition > 0 && previousInfo.contentId >= 0) {
								showPreviousContent();
							}
						} else if (orientationType == 3) {
							if (contentPosition < ServiceIdList.getInstance().size() - 1 && nextInfo.contentId >= 0) {
								showNextContent();
							}
						} else {
							Logger.logVoid();
						}
					} else if (view.equals(imageNavigateDown)) {
						if (orientationType == 2) {
							if (contentPosition < ServiceIdList.getInstance().size() - 1 && nextInfo.contentId >= 0) {
								showNextContent();
							}
						} else if (orientationType == 3) {
							if (contentPosition > 0 && previousInfo.contentId >= 0) {
								showPreviousContent();
							}
						} else {
							Logger.logVoid();
						}
					} else if (view.equals(imageNavigateLeft)) {
						if (orientationType == 0) {
							if (contentPosition > 0 && previousInfo.contentId >= 0) {
								showPreviousContent();
							}
						} else if (orientationType == 1) {
							if (contentPosition < ServiceIdList.getInstance().size() - 1 && nextInfo.contentId >= 0) {
								showNextContent();
							}
						} else {
							Logger.logVoid();
						}
					} else if (view.equals(imageNavigateRight)) {
						if (orientationType == 0) {
							if (contentPosition < ServiceIdList.getInstance().size() - 1 && nextInfo.contentId >= 0) {
								showNextContent();
							}
						} else if (orientationType == 1) {
							if (contentPosition > 0 && previousInfo.contentId >= 0) {
								showPreviousContent();
							}
						} else {
							Logger.logVoid();
						}
					}
				}
			}
		};

		// Listeners are attached only when the layout has all four arrows.
		if (imageNavigateUp != null && imageNavigateDown != null && imageNavigateLeft != null && imageNavigateRight != null) {
			imageNavigateUp.setOnClickListener(navListener);
			imageNavigateDown.setOnClickListener(navListener);
			imageNavigateLeft.setOnClickListener(navListener);
			imageNavigateRight.setOnClickListener(navListener);
		}
	}

	@Override
	protected void onPause() {
		// Skipped when onResume finished early, since nothing was registered then.
		if (!mustFinish) {
			// Unregister sensor listeners
			if (sensorRegistered) {
				sensorManager.unregisterListener(this);
				sensorRegistered = false;
			}

			// Cleanup for async requests
			RemoteDeviceCache.removeStatusListener(connectionListener);

			// Set the running flag of the downloader.
			AlbumPhotoDownloader.getInstance().setRunning(false);
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();


		// When this returns true the activity finishes straight away and none of the registration
		// below happens.
		mustFinish = shouldSkipDialog(true);
		if (mustFinish) {
			finishWithResult((String) null);
			return;
		}
		resetPending();

		// Turned off again in onPause, unless mustFinish was set.
		AlbumPhotoDownloader.getInstance().setRunning(true);
		
		// Register the device status listener
		RemoteDeviceCache.addStatusListener(connectionListener);

		// Get the display rotation
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		if (rotation == Surface.ROTATION_0) {
			orientationMapper = new Rotation0AngleMapper();
		} else if (rotation == Surface.ROTATION_90) {
			orientationMapper = new Rotation1AngleMapper();
		} else if (rotation == Surface.ROTATION_180) {
			orientationMapper = new Rotation2AngleMapper();
		} else if (rotation == Surface.ROTATION_270) {
			orientationMapper = new Rotation3AngleMapper();
		}

		// Check if screen rotation is locked
		if (onPlaybackStopped()) {
			updateScreenSize();
		} else {
			boolean autoRotate;
			try {
				autoRotate = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) != 0;
			} catch (Settings.SettingNotFoundException e) {
				Logger.logException(e);
				autoRotate = false;
			}

			if (autoRotate) {
				// Add orientation sensors
				List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);
				for (Sensor sensor : sensorList) {
					if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
						sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
					}
					if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
						sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
					}
				}
				sensorRegistered = true;
			} else {
				updateScreenSize();
			}
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (!sensorPaused) {
			// Retrieve the sensor values
			if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				// Copies are kept so that later events cannot change the stored readings between
				// updates.
				magneticValues = event.values.clone();
			} else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				accelerometerValues = event.values.clone();
			}

			// Need both sensors
			if (magneticValues == null) {
				return;
			}
			if (accelerometerValues == null) {
				return;
			}

			// Get angle values
			SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelerometerValues, magneticValues);
			SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remappedMatrix);
			SensorManager.getOrientation(remappedMatrix, orientationAngles);
			// Each angle is converted to degrees and floored to a whole number. For example, a
			// roll of 44.7 becomes 44 and maps to type 0 with the rotation-0 mapper.
			float yaw = (int) (Math.floor(Math.toDegrees(orientationAngles[0])));
			float pitch = (int) (Math.floor(Math.toDegrees(orientationAngles[1])));
			float roll = (int) (Math.floor(Math.toDegrees(orientationAngles[2])));

			// 60degrees pitch check
			boolean newState = true;
			
			// Readings with pitch beyond ±60 degrees are not used to pick an orientation, and the
			// debouncer is reset below.
			if (pitch < -60.0f || pitch > 60.0f) {
				newState = false;
			}
			if (newState) {
				// Get the screen orientation from the sensor data
				int type = computeOrientation(yaw, pitch, roll);

				// Only update the orientation if we already know it has settled for a short time
				if (orientationDebouncer.accept(type)) {
					// Play sound effects only if the orientation changed
					// And the orientation is already set
					if (!orientationUnset && orientationType != type) {
						if (type == 2 || type == 3) {
							SoundEffectManager.getInstance().play(16);
						} else if (type == 0 || type == 1) {
							SoundEffectManager.getInstance().play(17);
						}
					}

					// Remember type
					orientationType = type;

					// Update icons
					ImageView imageScreenModePortrait = (ImageView) findViewById(R.id.image_screen_mode_portrait);
					ImageView imageScreenModePortraitR = (ImageView) findViewById(R.id.image_screen_mode_portrait_r);
					ImageView imageScreenModeLandscapeL = (ImageView) findViewById(R.id.image_screen_mode_landscape_l);
					ImageView imageScreenModeLandscapeR = (ImageView) findViewById(R.id.image_screen_mode_landscape_r);

					// Exactly one screen-mode icon is shown, the one matching the new type.
					if (orientationType == 0) {
						imageScreenModePortrait.setVisibility(View.VISIBLE);
						imageScreenModePortraitR.setVisibility(View.INVISIBLE);
						imageScreenModeLandscapeL.setVisibility(View.INVISIBLE);
						imageScreenModeLandscapeR.setVisibility(View.INVISIBLE);
					} else if (orientationType == 1) {
						imageScreenModePortrait.setVisibility(View.INVISIBLE);
						imageScreenModePortraitR.setVisibility(View.VISIBLE);
						imageScreenModeLandscapeL.setVisibility(View.INVISIBLE);
						imageScreenModeLandscapeR.setVisibility(View.INVISIBLE);
					} else if (orientationType == 2) {
						imageScreenModePortrait.setVisibility(View.INVISIBLE);
						imageScreenModePortraitR.setVisibility(View.INVISIBLE);
						imageScreenModeLandscapeL.setVisibility(View.VISIBLE);
						imageScreenModeLandscapeR.setVisibility(View.INVISIBLE);
					} else if (orientationType == 3) {
						imageScreenModePortrait.setVisibility(View.INVISIBLE);
						imageScreenModePortraitR.setVisibility(View.INVISIBLE);
						imageScreenModeLandscapeL.setVisibility(View.INVISIBLE);
						imageScreenModeLandscapeR.setVisibility(View.VISIBLE);
					}

					// Update overlays
					updateOverlays();

					// Update the orientation in the ImageSurface
					NcbPhotoImageSurface surface = (NcbPhotoImageSurface) findViewById(R.id.image_photo_surface);
					if (surface != null) {
						surface.setOrientationType(orientationType);
					}

					if (orientationType == 2 || orientationType == 3) {
						float t = touchDownX;
						touchDownY = touchDownX;
						touchDownX = t;
					}
					// From here on, orientation changes play a sound.
					orientationUnset = false;
				}
			} else {
				// A rejected pitch clears the debouncer's timer, so a steady orientation must be
				// confirmed again after the device returns within range.
				orientationDebouncer.reset();
			}
		}
	}

	/**
	 * In landscape types 2 and 3 the screen axes are swapped, so touchDownX holds the coordinate
	 * along the user's horizontal direction.
	 */
	private void recordTouchOrigin(MotionEvent me) {
		if (orientationType == 0 || orientationType == 1) {
			touchDownX = me.getX();
			touchDownY = me.getY();
		} else {
			touchDownX = me.getY();
			touchDownY = me.getX();
		}
	}

	/**
	 * Returns the swipe distance along the user's horizontal axis, where positive means toward the
	 * previous item. For example, in type 1 with touchDownX 500 and a current x of 300, the result
	 * is 200, a swipe toward the previous item.
	 */
	private float getSwipeDeltaX(MotionEvent me) {
		if (orientationType == 2) {
			return me.getY() - touchDownX;
		} else if (orientationType == 3) {
			return touchDownX - me.getY();
		} else if (orientationType == 1) {
			return touchDownX - me.getX();
		} else {
			return me.getX() - touchDownX;
		}
	}

	/**
	 * Same as the X helper but along the user's vertical axis. It is only used to tell a tap from
	 * a drag.
	 */
	private float getSwipeDeltaY(MotionEvent me) {
		if (orientationType == 2) {
			return me.getX() - touchDownY;
		} else if (orientationType == 3) {
			return touchDownY - me.getX();
		} else if (orientationType == 1) {
			return touchDownY - me.getY();
		} else {
			return me.getY() - touchDownY;
		}
	}

	private FileRecord getContentInfo(int contentId) {
		return MediaRepository.getInstance().findById(contentId);
	}

	/**
	 * True only when FULL_SENSOR orientation is requested. Callers then keep the sensors off and
	 * force portrait.
	 */
	private boolean onPlaybackStopped() {
		return (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
	}

	/**
	 * Stops the downloader, the startup task and every queued image task. It then dismisses any
	 * showing dialog and finishes with result 100 and the removed device id, or with 0 when
	 * deviceId is null.
	 */
	private void finishWithResult(String deviceId) {
		SoundEffectManager.getInstance().play(11);

		AlbumPhotoDownloader.getInstance().cancel();
		// Cancel the startup task
		if (startupTask != null) {
			startupTask.cancel();
			startupTask = null;
		}
		// Cancel all thumbnail requests
		for (Future f : thumbnailFutures) {
			// cancel(true) interrupts a running UpdateImageTask, which checks Thread.interrupted
			// after resetting the downloader.
			f.cancel(true);
		}
		// Reset the downloader in the background
		new Thread(new Runnable() {

			@Override
			public void run() {
				AlbumPhotoDownloader.getInstance().reset();
				
			}
		}).start();
		
		// Dismiss the dialog if it is showing
		DialogManager dialogManager = DialogManager.getInstance();
		Dialog d = dialogManager.getDialog(this);
		if (d != null && d.isShowing()) {
			DialogManager.getInstance().onStop(this);
		}

		if (deviceId != null) {
			Intent resultIntent = new Intent();
			resultIntent.putExtra("RemovedDeviceId", deviceId);
			setResult(100, resultIntent);
		} else {
			setResult(0);
		}
		finish();
		// The close_photo animation is played as the exit transition.
		overridePendingTransition(0, R.anim.close_photo);
	}

	/**
	 * Does nothing until the current slot has a record. Otherwise it opens the record through
	 * ActionDispatcher on a new thread and shows an error dialog for failing result codes.
	 */
	private void selectContent() {
		Logger.logFlag(currentInfo.contentId >= 0);
		Logger.logWarning("NcbPhotoPlayActivity", "selectContent : contentId = %d", currentInfo.contentId);

		if (currentInfo.record != null) {
			// Play
			SoundEffectManager.getInstance().play(0);

			final FileRecord record = currentInfo.record;
			new Thread(new Runnable() {

				@Override
				public void run() {
					int result = ActionDispatcher.getInstance().openRemoteDevice(NcbPhotoPlayActivity.this,
							record);

					// Code 1 shows "not found", 3 or 4 shows "unsupported", and 2 or 5 shows "open
					// failed". Any other code shows no dialog.
					if (result == 1) {
						showErrorDialog(R.string.msg_media_not_found);
					} else if (result == 4 || result == 3) {
						showErrorDialog(R.string.msg_media_unsupported);
					} else if (result == 5 || result == 2) {
						showErrorDialog(R.string.msg_media_open_failed);
					}
				}
			}).start();
		}
	}

	private void showErrorDialog(final int dialogId) {
		// Posted to the handler because callers run on background threads and dialogs must be
		// built on the UI thread.
		handler.post(new Runnable() {

			@Override
			public void run() {
				BaseDialog baseDialog = DialogFactory.createOptionDialog(
						NcbPhotoPlayActivity.this,
						dialogId,
						new DialogFactory.ButtonInfo(
								R.string.button_common_ok, 0,
								false,
								new BaseDialog.DismissListener() {
									@Override
									public void onDismiss(BaseDialog coreDialog) {
										DialogManager.getInstance().onStop(
												NcbPhotoPlayActivity.this);
									}
								}));
				DialogManager.getInstance().tryShow(baseDialog, NcbPhotoPlayActivity.this);
			}
		});
	}

	/**
	 * Puts a quick image into a side slot (kind 0 for previous, 2 for next) while the full image
	 * loads. A null record gets the placeholder, and a PhotoItem gets its cached thumbnail if
	 * there is one. Records of other classes leave the slot unchanged.
	 */
	private void updateSurfaceContent(int updateKind, FileRecord info) {
		NcbPhotoImageSurface surface = (NcbPhotoImageSurface) findViewById(R.id.image_photo_surface);

		if (info == null) {
			Drawable thumbnailDrawable = CompatUtils.getDrawable(this, R.drawable.img_thumbnail_album_photo);
			surface.setImage(updateKind, null, thumbnailDrawable, true, false);
		}
		else if (info.getClass() == PhotoItem.class) {

			Drawable thumbnailDrawable = ThumbnailLoader.getThumbnailForContent(info);
			if (thumbnailDrawable != null) {
				surface.setImage(updateKind, thumbnailDrawable, null, false, true);
			} else {
				surface.setImage(updateKind, null, thumbnailDrawable, true, false);
			}
		}
	}

	/**
	 * Finds which slot still holds updateServiceId and draws there: previous as 0, next as 2,
	 * current as 1. If the slots have moved on and no slot has that id, the image is dropped.
	 */
	private void setSurfaceDrawable(long updateServiceId, Drawable drawable, boolean fade, boolean animate) {
		NcbPhotoImageSurface surface = (NcbPhotoImageSurface) findViewById(R.id.image_photo_surface);
		if (surface != null && drawable != null) {
			Logger.logObject(currentInfo);
			Logger.logObject(previousInfo);
			Logger.logObject(nextInfo);
			if (previousInfo.contentId == updateServiceId) {
				surface.setImage(0, null, drawable, fade, animate);
			} else if (nextInfo.contentId == updateServiceId) {
				surface.setImage(2, null, drawable, fade, animate);
			} else if (currentInfo.contentId == updateServiceId) {
				surface.setImage(1, null, drawable, fade, animate);
			} 
		}
	}

	/**
	 * Loads the full image for one record on thumbnailExecutor and hands it to setSurfaceDrawable.
	 * A device with status code 0 gets the out-of-network image, a non-image MIME type gets the
	 * placeholder, and a failed download falls back to the placeholder.
	 */
	private class UpdateImageTask implements Runnable {
		private int contentId = -1;
		FileRecord record = null;

		public UpdateImageTask(int updateContentId, FileRecord rec) {
			this.contentId = updateContentId;
			this.record = rec;
		}

		@Override
		public void run() {
			Logger.logWarning("NcbPhotoPlayActivity", "UpdateImageTask Start contentId = %d",
					contentId);

			Drawable drawable = null;
			boolean fade = false;
			boolean animate = false;
			if (contentId >= 0 && record != null) {
				// Status code 0 from RemoteDeviceCache selects the out-of-network image, faded and
				// animated in.
				if (RemoteDeviceCache.getInstance().getStatusCode(record.getDeviceId()) == 0) {
					drawable = CompatUtils.getDrawable(NcbPhotoPlayActivity.this, R.drawable.img_out_of_network_album_photo);
					animate = true;
					fade = true;
				}
				// Photo Type
				else {
					if (!MimeTypes.isImage(record.getMimeType())) {
						drawable = CompatUtils.getDrawable(NcbPhotoPlayActivity.this, R.drawable.img_thumbnail_album_photo);
					}
					else {
						AlbumPhotoDownloader photoDownloader = AlbumPhotoDownloader.getInstance();

						// The shared downloader is reset before each load. An interrupt from
						// cancel(true) during that stops the task before any download starts.
						photoDownloader.reset();
						// Check interrupted
						if (Thread.interrupted()) {
							Logger.logWarning("NcbPhotoPlayActivity", "UpdateImageTask abort contentId = %d", contentId);
							return;
						}
						
						// Every task writes to this one cache file. thumbnailExecutor has a single
						// thread, so two tasks never use it at once.
						String filePath = getCacheDir().getAbsolutePath() + "/albumPhotoImage.dat";
						photoDownloader.downloadThumbnail(contentId, record, filePath, new AlbumPhotoDownloader.Callback() {

							@Override
							public void onComplete() {
							}

							@Override
							public void onError(int error) {
							}
						});

						// The drawable is read from the downloader right after downloadThumbnail
						// returns. Both callbacks are empty, so a null here is handled by the
						// placeholder branch.
						drawable = photoDownloader.getDrawable();

						if (drawable == null) {
							drawable = CompatUtils.getDrawable(NcbPhotoPlayActivity.this, R.drawable.img_thumbnail_album_photo);
							animate = true;
							fade = true;
						} else {
							animate = true;
						}	
					}
				}
			} else {
				drawable = CompatUtils.getDrawable(NcbPhotoPlayActivity.this, R.drawable.img_thumbnail_album_photo);
				Logger.logVoid();
				animate = true;
				fade = true;
			}

			// The id passed here, not the slot, decides where the image lands, so a result that
			// arrives after a move still reaches the right slot or is dropped.
			setSurfaceDrawable(contentId, drawable, fade, animate);

			Logger.logWarning("NcbPhotoPlayActivity", "UpdateImageTask finish contentId = %d",
					contentId);
		}

	}

	/**
	 * Refills the slot a move left empty. It looks up the id at contentPosition ±1, fetches its
	 * record and writes the slot only if the position has not moved since. It then draws a quick
	 * image, refreshes the overlays and queues the full image.
	 */
	private class SetContentTask implements Runnable {

		private int updateKind = 0; // -1:previous content 1:next content

		public SetContentTask(int updateKind) {
			this.updateKind = updateKind;
		}

		@Override
		public void run() {
			Logger.logFlag(updateKind != 0);
			Logger.logWarning("NcbPhotoPlayActivity", "SetContentTask Start updateKind = %d", updateKind);

			// The position is read once when the task runs. If a later move shifts the slots before
			// the slot is written, the task that move queued fills the emptied slot instead.
			final int position = contentPosition;
			// For example, at position 4 with updateKind 1, the id at index 5 is looked up.
			// updateKind 0 leaves queryId at 0 and writes no slot.
			int queryId = 0;
			if (updateKind == -1) {
				queryId = ServiceIdList.getInstance().getId(position - 1);
			} else if (updateKind == 1) {
				queryId = ServiceIdList.getInstance().getId(position + 1);
			}

			// Query for the photo info
			FileRecord info = getContentInfo(queryId);

			if (updateKind == -1) {
				// A move made while the record was being fetched changes contentPosition. The
				// result is then discarded, and the task that move queued fills the slot instead.
				synchronized (slotLock) {
					if (position != contentPosition) {
						return;
					}
					previousInfo.contentId = queryId;
					previousInfo.record = info;
					if (previousInfo.record != null && previousInfo.record.getClass() == PhotoItem.class) {
						previousInfo.photo = true;
					} else {
						previousInfo.photo = false;
					}
				}

				updateSurfaceContent(0, info);
			} else if (updateKind == 1) {
				synchronized (slotLock) {
					if (position != contentPosition) {
						return;
					}
					nextInfo.contentId = queryId;
					nextInfo.record = info;
					if (nextInfo.record != null && nextInfo.record.getClass() == PhotoItem.class) {
						nextInfo.photo = true;
					} else {
						nextInfo.photo = false;
					}
				}

				updateSurfaceContent(2, info);
			} else {
				Logger.logVoid();
			}

			// Overlays touch views, so they are refreshed on the UI thread once the slot holds its
			// new id and photo flag.
			handler.post(new Runnable() {

				@Override
				public void run() {
					updateOverlays();
				}
			});

			// A record lookup that returns null shows the placeholder image.
			if (info == null) {
				Drawable drawable = CompatUtils.getDrawable(NcbPhotoPlayActivity.this, R.drawable.img_thumbnail_album_photo);
				setSurfaceDrawable(queryId, drawable, true, true);
			} else if (RemoteDeviceCache.getInstance().getStatusCode(info.getDeviceId()) == 0) {
				Drawable drawable = CompatUtils.getDrawable(NcbPhotoPlayActivity.this, R.drawable.img_out_of_network_album_photo);
				setSurfaceDrawable(queryId, drawable, true, true);
			} else if (!MimeTypes.isImage(info.getMimeType())) {
				Drawable drawable = CompatUtils.getDrawable(NcbPhotoPlayActivity.this, R.drawable.img_thumbnail_album_photo);
				setSurfaceDrawable(queryId, drawable, false, false);
			} else {
				// Only image records on a reachable device get a full download.
				submitThumbnailTask(queryId, info);
			}

			Logger.logWarning("NcbPhotoPlayActivity", "SetContentTask Finish updateKind = %d", updateKind);
		}
	}

	/**
	 * Keeps at most five image tasks pending. For example, with six futures the loop cancels and
	 * removes the oldest one, leaving five. Finished or cancelled futures are then pruned before
	 * the new task is added.
	 */
	private void submitThumbnailTask(long queryId, FileRecord info) {
		// Cancel the oldest pending tasks
		if (thumbnailFutures.size() > 5) {
			Logger.logWarning("NcbPhotoPlayActivity", "thumbnail load task over!!!");
			for (int i = 0; i < thumbnailFutures.size() - 5; i++) {
				//cancel first
				thumbnailFutures.get(0).cancel(true);
				thumbnailFutures.remove(0);
			}
		}

		// The iterator's remove is used so that entries can be dropped while walking the list.
		for (Iterator<Future> iterator = thumbnailFutures.iterator(); iterator.hasNext();) {
			Future fu = iterator.next();
			if (fu.isDone() || fu.isCancelled()) {
				iterator.remove();
			}
		}

		UpdateImageTask task = new UpdateImageTask((int) queryId, info);
		Future future = thumbnailExecutor.submit(task);
		thumbnailFutures.add(future);
	}

	/**
	 * Shifts the slots one step back under slotLock: the old current becomes next, the old
	 * previous becomes current, and a fresh empty slot becomes previous. Labels and the surface
	 * follow on the UI thread.
	 */
	private void showPreviousContent() {
		SoundEffectManager.getInstance().play(15);

		// Go to previous content
		Logger.logWarning("NcbPhotoPlayActivity", "previousContent");
		synchronized (slotLock) {
			contentPosition--;
			nextInfo = currentInfo;
			currentInfo = previousInfo;
			previousInfo = new ContentInfo();
		}
		Logger.logWarning("NcbPhotoPlayActivity", "previousCount : position = %d", contentPosition);

		Logger.logWarning("NcbPhotoPlayActivity", "previousCount : id = %d", currentInfo.contentId);
		updateInfoViews(currentInfo);

		NcbPhotoImageSurface surface = (NcbPhotoImageSurface) findViewById(R.id.image_photo_surface);

		if (surface != null) {
			// The surface slides toward the previous image (0 is the previous slot index).
			surface.slideImages(0);
		}

		// At position 0 there is nothing before, so the overlays are refreshed directly. Otherwise
		// the refill task refreshes them when it finishes.
		if (contentPosition > 0) {
			setContentTask = new SetContentTask(-1);
			singleExecutor.submit(setContentTask);
		} else {
			updateOverlays();
		}

	}

	/**
	 * Mirror of showPreviousContent. For example, at position 3 of 10 it moves to 4 and queues a
	 * fetch for index 5. At position 9 of 10 it only refreshes the overlays.
	 */
	private void showNextContent() {
		SoundEffectManager.getInstance().play(15);

		// Go to next content
		Logger.logWarning("NcbPhotoPlayActivity", "nextContent");
		synchronized (slotLock) {
			contentPosition++;
			previousInfo = currentInfo;
			currentInfo = nextInfo;
			nextInfo = new ContentInfo();
		}
		Logger.logWarning("NcbPhotoPlayActivity", "nextContent : position = %d", contentPosition);

		Logger.logWarning("NcbPhotoPlayActivity", "nextContent : id = %d", currentInfo.contentId);
		updateInfoViews(currentInfo);

		final NcbPhotoImageSurface surface = (NcbPhotoImageSurface) findViewById(R.id.image_photo_surface);

		if (surface != null) {
			surface.slideImages(2);
		}

		if ((contentPosition + 1) < ServiceIdList.getInstance().size()) {
			setContentTask = new SetContentTask(1);
			singleExecutor.submit(setContentTask);
		} else {
			updateOverlays();
		}
	}

	/**
	 * Fills the title, date and "n of total" labels from the slot's record, and leaves them
	 * unchanged when the record is null. Position 0 in a list of 10 shows 1 and 10.
	 */
	private void updateInfoViews(ContentInfo info) {
		if (info.record != null) {
			TextView title = ((TextView) findViewById(R.id.text_photo_title));
			title.setText(info.record.getFileName());

			TextView detail = (TextView) findViewById(R.id.text_item_date);

			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(info.record.getReleasedTime());
			
			// Date and time are formatted with the device's own date and time formats.
			detail.setText(DateFormat.getDateFormat(this).format(calendar.getTime()) + " "
					+ DateFormat.getTimeFormat(this).format(calendar.getTime()));

			((TextView) findViewById(R.id.text_item_number)).setText(String.format(
					getResources().getString(R.string.module_text_item_number_label2),
					contentPosition + 1,
					ServiceIdList.getInstance().size()));
		}
	}

	/**
	 * Shows the info panel only in portrait type 0 and shows the arrows that lead to filled slots,
	 * in the directions used by the current type. The select icon is shown only for a photo.
	 * Hiding is restarted so that the overlays disappear two seconds after the latest change.
	 */
	private void updateOverlays() {
		RelativeLayout infoLayout = (RelativeLayout) findViewById(R.id.layout_control_info);

		if (infoLayout != null) {
			// Display the photo information only in portrait mode.
			if (orientationType == 0) {
				infoLayout.setVisibility(View.VISIBLE);
			} else {
				infoLayout.setVisibility(View.INVISIBLE);
			}
		}

		Logger.logObject(previousInfo);
		Logger.logObject(currentInfo);
		Logger.logObject(nextInfo);

		// Toggle up/down/left/right arrows
		handler.removeCallbacks(showAnimationTask);
		ImageView imageNavigateUp = (ImageView) findViewById(R.id.image_navigate_up);
		ImageView imageNavigateDown = (ImageView) findViewById(R.id.image_navigate_down);
		ImageView imageNavigateLeft = (ImageView) findViewById(R.id.image_navigate_left);
		ImageView imageNavigateRight = (ImageView) findViewById(R.id.image_navigate_right);

		ImageView imageNavigateSelectPortrait = (ImageView) findViewById(R.id.image_navigate_select_portrait);
		ImageView imageNavigateSelectPortraitR = (ImageView) findViewById(R.id.image_navigate_select_portrait_r);
		ImageView imageNavigateSelectLandscapeL = (ImageView) findViewById(R.id.image_navigate_select_landscape_l);
		ImageView imageNavigateSelectLandscapeR = (ImageView) findViewById(R.id.image_navigate_select_landscape_r);

		// Collapse select icons in order to reset
		imageNavigateSelectPortrait.setVisibility(View.INVISIBLE);
		imageNavigateSelectPortraitR.setVisibility(View.INVISIBLE);
		imageNavigateSelectLandscapeL.setVisibility(View.INVISIBLE);
		imageNavigateSelectLandscapeR.setVisibility(View.INVISIBLE);

		// In type 0 left leads to the previous item and right to the next, and type 1 reverses
		// that. In type 2 up leads to the previous item and down to the next, and type 3 reverses
		// that. These match the tap and fling handling.
		if (orientationType == 0) {
			imageNavigateUp.setVisibility(View.INVISIBLE);
			imageNavigateDown.setVisibility(View.INVISIBLE);
			if (previousInfo.contentId >= 0) {
				imageNavigateLeft.setVisibility(View.VISIBLE);
			} else {
				imageNavigateLeft.setVisibility(View.INVISIBLE);
			}
			if (nextInfo.contentId >= 0) {
				imageNavigateRight.setVisibility(View.VISIBLE);
			} else {
				imageNavigateRight.setVisibility(View.INVISIBLE);
			}
			if (currentInfo.photo == true) {
				imageNavigateSelectPortrait.setVisibility(View.VISIBLE);
			}
		} else if (orientationType == 1) {
			imageNavigateUp.setVisibility(View.INVISIBLE);
			imageNavigateDown.setVisibility(View.INVISIBLE);
			if (nextInfo.contentId >= 0) {
				imageNavigateLeft.setVisibility(View.VISIBLE);
			} else {
				imageNavigateLeft.setVisibility(View.INVISIBLE);
			}
			if (previousInfo.contentId >= 0) {
				imageNavigateRight.setVisibility(View.VISIBLE);
			} else {
				imageNavigateRight.setVisibility(View.INVISIBLE);
			}
			if (currentInfo.photo == true) {
				imageNavigateSelectPortraitR.setVisibility(View.VISIBLE);
			}
		} else if (orientationType == 2) {
			if (previousInfo.contentId >= 0) {
				imageNavigateUp.setVisibility(View.VISIBLE);
			} else {
				imageNavigateUp.setVisibility(View.INVISIBLE);
			}
			if (nextInfo.contentId >= 0) {
				imageNavigateDown.setVisibility(View.VISIBLE);
			} else {
				imageNavigateDown.setVisibility(View.INVISIBLE);
			}
			imageNavigateLeft.setVisibility(View.INVISIBLE);
			imageNavigateRight.setVisibility(View.INVISIBLE);
			if (currentInfo.photo == true) {
				imageNavigateSelectLandscapeL.setVisibility(View.VISIBLE);
			}
		} else if (orientationType == 3) {
			if (nextInfo.contentId >= 0) {
				imageNavigateUp.setVisibility(View.VISIBLE);
			} else {
				imageNavigateUp.setVisibility(View.INVISIBLE);
			}
			if (previousInfo.contentId >= 0) {
				imageNavigateDown.setVisibility(View.VISIBLE);
			} else {
				imageNavigateDown.setVisibility(View.INVISIBLE);
			}
			imageNavigateLeft.setVisibility(View.INVISIBLE);
			imageNavigateRight.setVisibility(View.INVISIBLE);
			if (currentInfo.photo == true) {
				imageNavigateSelectLandscapeR.setVisibility(View.VISIBLE);
			}
		}

		// Hide after 2 seconds
		handler.postDelayed(showAnimationTask, 2000L);
	}

	/**
	 * Prepares the first screen: it finds the start position, shows the current item, waits if
	 * needed for the id list to load, fills both neighbours and queues their images. Its finished
	 * flag is what lets onTouchEvent process gestures.
	 */
	private class StartupTask implements Runnable {

		private int contentId = -1;
		/**
		 * Set from the UI thread by finishWithResult and checked between the main steps, so the
		 * task stops at the next check rather than at once.
		 */
		private boolean cancelled = false;
		private boolean finished = false;
		
		public StartupTask(int contentId) {
			this.contentId = contentId;
		}
		
		public void cancel() {
			cancelled = true;
		}
		
		/**
		 * onTouchEvent passes touches to the base class until this becomes true.
		 */
		public boolean isFinished() {
			return finished;
		}
		
		@Override
		public void run() {
			Logger.logWarning("NcbPhotoPlayActivity", "StartupTask Start contentId = %d", contentId);

			// Update the position
			if (cancelled) {
				Logger.logWarning("NcbPhotoPlayActivity", "StartupTask Abort contentId = %d", contentId);
				return;
			}

			// indexOf may not find the id while the list is still loading; the position is read
			// again during and after the wait loop below.
			contentPosition = ServiceIdList.getInstance().indexOf(contentId);

			// Query for the photo info
			FileRecord info = getContentInfo(contentId);

			// Update the image
			if (cancelled) {
				Logger.logWarning("NcbPhotoPlayActivity", "StartupTask Abort contentId = %d", contentId);
				return;
			}

			NcbPhotoImageSurface surface = (NcbPhotoImageSurface) findViewById(R.id.image_photo_surface);
			Logger.logObject(surface);

			Drawable drawable = CompatUtils.getDrawable(NcbPhotoPlayActivity.this, R.drawable.img_thumbnail_album_photo);

			// The type of the current slot is set here; a record that is not a PhotoItem shows the
			// placeholder.
			if (info != null) {

				currentInfo.record = info;
				Logger.logFlag(currentInfo.contentId == info.getRecordId());
				if (info.getClass() == PhotoItem.class) {
					currentInfo.photo = true;

					drawable = ThumbnailLoader.getThumbnailForContent(info);
				} else {
					currentInfo.photo = false;
					drawable = CompatUtils.getDrawable(NcbPhotoPlayActivity.this, R.drawable.img_thumbnail_album_photo);
				}

				handler.post(new Runnable() {

					@Override
					public void run() {
						updateInfoViews(currentInfo);
					}
				});

				// The full image for the current item is queued ahead of both neighbours.
				submitThumbnailTask(currentInfo.contentId, currentInfo.record);
			}

			if (cancelled) {
				Logger.logWarning("NcbPhotoPlayActivity", "StartupTask Abort contentId = %d", contentId);
				return;
			}

			// A found record with a thumbnail is shown directly, and everything else shows the
			// faded placeholder.
			if (info != null && drawable != null) {
				surface.setImage(1, drawable, null, false, currentInfo.photo);
			} else {
				surface.setImage(1, null, drawable, true, false);
			}

			if (cancelled) {
				Logger.logWarning("NcbPhotoPlayActivity", "StartupTask Abort contentId = %d", contentId);
				return;
			}

			// Waits in 30 ms steps while the list is still loading. It stops early once the id has
			// been found and at least one later entry exists. For example, at position 2 the wait
			// ends when the list holds four or more ids.
			int currentPosition = contentPosition;
			// Wait for content list completed.
			if (!ServiceIdList.getInstance().isReady()) {
				while (!ServiceIdList.getInstance().isReady()) {
					if (currentPosition < 0) {
						currentPosition = ServiceIdList.getInstance().indexOf(contentId);
					}
					if (cancelled) {
						Logger.logWarning("NcbPhotoPlayActivity", "StartupTask Abort contentId = %d", contentId);
						return;
					} else if (currentPosition >= 0 && ServiceIdList.getInstance().size() > currentPosition + 1) {
						break;
					}

					// Report wait
					SystemClock.sleep(30);
					Logger.logWarning("NcbPhotoPlayActivity", "StartupTask wait content list completed !!!!!");
				}
			}

			// If the id was never found, the position stays -1 and the neighbour checks below use
			// that value.
			if (currentPosition < 0) {
				currentPosition = ServiceIdList.getInstance().indexOf(contentId);
			}
			contentPosition = currentPosition;

			// The previous slot is filled only when an earlier entry exists. The next slot below
			// is filled only when a later one does.
			if (currentPosition > 0) {
				int query = ServiceIdList.getInstance().getId(currentPosition - 1);
				previousInfo.contentId = query;
				previousInfo.record = getContentInfo(query);
				if (previousInfo.record != null && previousInfo.record.getClass() == PhotoItem.class) {
					previousInfo.photo = true;
				} else {
					previousInfo.photo = false;
				}

				updateSurfaceContent(0, previousInfo.record);
				submitThumbnailTask(previousInfo.contentId, previousInfo.record);
			}

			if (currentPosition < ServiceIdList.getInstance().size() - 1) {
				int query = ServiceIdList.getInstance().getId(currentPosition + 1);
				nextInfo.contentId = query;
				nextInfo.record = getContentInfo(query);
				if (nextInfo.record != null && nextInfo.record.getClass() == PhotoItem.class) {
					nextInfo.photo = true;
				} else {
					nextInfo.photo = false;
				}

				updateSurfaceContent(2, nextInfo.record);
				submitThumbnailTask(nextInfo.contentId, nextInfo.record);

			}

			// Labels and arrows are refreshed on the UI thread once all three slots are set.
			handler.post(new Runnable() {

				@Override
				public void run() {
					updateInfoViews(currentInfo);
					updateOverlays();
				}
			});
			
			// Touch input is enabled only from this point.
			finished = true;
			Logger.logWarning("NcbPhotoPlayActivity", "StartupTask Finish contentId = %d",
					contentId);
		}

	}

	/**
	 * Turns fast flings into page moves in the user's rotated frame.
	 */
	private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		// Picks the velocity along the user's horizontal axis. Type 1 negates X, type 2 uses Y and
		// type 3 negates Y.
		private float primaryVelocity(float velocityX, float velocityY) {
			float result;
			if (orientationType != 2 && orientationType != 3) {
				if (orientationType == 1) {
					result = -velocityX;
				} else {
					result = velocityX;
				}
			} else if (orientationType == 2) {
				result = velocityY;
			} else {
				result = -velocityY;
			}
			return result;
		}

		// Computes the screen-space direction of the fling in degrees in [0, 360), then rotates it
		// into the user's frame. For example, a rightward screen fling (0 degrees) in type 1
		// becomes 180, which counts as a leftward fling.
		private float flingAngle(MotionEvent event1, MotionEvent event2) {
			float x1 = event1.getX();
			float y1 = event1.getY();

			float x2 = event2.getX();
			float y2 = event2.getY();

			float ay = y2 - y1;
			float ax = x2 - x1;
			double aa = Math.atan2(ay, ax);
			float angle = (float) (aa * 180 / Math.PI);
			if (angle < 0.0f) {
				angle += 360;
			}

			// Adjust for screen orientation.
			if (orientationType == 2) {
				angle = (angle + 270.0f) % 360.0f;
			} else if (orientationType == 3) {
				angle = (angle + 90.0f) % 360.0f;
			} else if (orientationType == 1) {
				angle = (angle + 180.0f) % 360.0f;
			}
			return angle;
		}

		// Covers 145 to 215 degrees, which is 35 degrees either side of 180.
		private boolean isNearLeft(float angle) {
			// Consider fling angles within 35 degrees of the left direction.
			return angle >= 145.0f && angle <= 215.0f;
		}

		// Covers 325 to 360 and 0 to 35 degrees, wrapping around 0.
		private boolean isNearRight(float angle) {
			// Consider fling angles within 35 degrees of the right direction.
			return angle >= 325.0f || angle <= 35.0f;
		}

		// A fling counts only when the horizontal velocity in the user's frame exceeds 1500. For
		// example, velocityX of -2000 in type 0 qualifies. Its direction, and the sign of the
		// surface's current X offset, then decide whether to page back or forward.
		@Override
		public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
			boolean result = false;
			if (event1 != null && event2 != null) {
				float vp = primaryVelocity(velocityX, velocityY);
				float angle = flingAngle(event1, event2);
				boolean forward = (Math.abs(vp) > 1500.0f);
				if (forward) {
					int imageOffsetX = 0;
					NcbPhotoImageSurface surface = (NcbPhotoImageSurface) findViewById(R.id.image_photo_surface);
					if (surface != null) {
						imageOffsetX = surface.getPositionX();
					}
					// A rightward fling pages back only when the image has been dragged right
					// (offset above 0). It still consumes the event even if the previous slot is
					// empty.
					if (isNearRight(angle) && contentPosition > 0) {
						if (imageOffsetX > 0) {
							if (contentPosition > 0 && previousInfo.contentId >= 0) {
								showPreviousContent();
							}
							result = true;
						}
					} else if (isNearLeft(angle) && contentPosition < ServiceIdList.getInstance().size() - 1) {
						if (imageOffsetX < 0) {
							if (contentPosition < ServiceIdList.getInstance().size() - 1 && nextInfo.contentId >= 0) {
								showNextContent();
							}
							result = true;
						}
					}
				}
			}
			return result;
		}
	};

	/**
	 * Handles drags, taps and releases on the photo surface in the user's rotated frame, but only
	 * after StartupTask has finished and while the surface is not animating. Otherwise the base
	 * class gets the event.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Default result
		boolean result = true;

		// The surface centre and its half-width along the paging axis are taken before any
		// branching. In landscape types they use the swapped axes.
		final Rect rect = new Rect();
		final NcbPhotoImageSurface surface = (NcbPhotoImageSurface) findViewById(R.id.image_photo_surface);
		surface.getGlobalVisibleRect(rect);
		int rx = rect.centerX();
		int ry = rect.centerY();
		int halfWidth = surface.getWidth() / 2;

		// Invert center x and y coordinates and half-sizes for landscape orientations
		if (orientationType == 2 || orientationType == 3) {
			int t = rx;
			rx = ry;
			ry = t;
			halfWidth = surface.getHeight() / 2;
		}

		// Touches are not handled until startup has filled the slots and the surface is idle.
		if (surface != null && !surface.isAnimating() && startupTask != null && startupTask.isFinished()) {

			// Process gestures
			if (gestureDetector.onTouchEvent(event)) {
				// do nothing
			}
			// Capture down events
			else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// A touch-down within 39 px of the centre on both axes marks a possible tap on the
				// surface.
				recordTouchOrigin(event);

				// Draw visual indicator when over the center square
				if (touchDownX > rx - 39.0f && touchDownX < rx + 39.0f
						&& touchDownY > ry - 39.0f && touchDownY < ry + 39.0f) {
					surface.setTouch(true);
				}

				updateOverlays();
			}
			// Draw moves
			else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// Determine offset from the down position
				float diffX = getSwipeDeltaX(event);
				float diffY = getSwipeDeltaY(event);

				// A drag of more than 39 px on either axis cancels the possible tap.
				if (surface.isTouchEnabled()) {
					// Cancel any current touch gesture once it has moved far enough away from the origin
					if (Math.abs(diffX) > 39.0f || Math.abs(diffY) > 39.0f) {
						surface.setTouch(false);
					}
				}
				// Dragging toward a neighbour that does not exist is ignored, so the image cannot
				// be pulled past either end.
				if (diffX > 0) {
					if (contentPosition <= 0 || previousInfo.contentId < 0) {
						return true;
					}
				} else {
					if (contentPosition >= ServiceIdList.getInstance().size() - 1 || nextInfo.contentId < 0) {
						return true;
					}
				}
				// The image follows the finger along the paging axis only.
				surface.setOffset(diffX, 0.0f);
			}
			// Detect up events
			else if (event.getAction() == MotionEvent.ACTION_UP) {
				// Cancel any current touch gesture
				boolean selecting = surface.isTouchEnabled();
				surface.setTouch(false);

				// Determine offset from the up position
				float diffX = getSwipeDeltaX(event);
				float diffY = getSwipeDeltaY(event);

				// A tap needs the touch to have started near the centre and to have moved less
				// than 78 px on both axes. It selects the content only when the current slot is
				// not marked as a photo, and the surface is told not to settle back.
				if (selecting && Math.abs(diffX) < 78.0f && Math.abs(diffY) < 78.0f && currentInfo.photo == false) {

					selectContent();

					surface.setSettleOnRelease(false);
				} else if (Math.abs(diffX) > halfWidth) {
					if (diffX > 0) {
						if (contentPosition > 0 && previousInfo.contentId >= 0) {
							showPreviousContent();
						}
					} else if (diffX < 0) {
						if (contentPosition < ServiceIdList.getInstance().size() - 1 && nextInfo.contentId >= 0) {
							showNextContent();
						}
					} else {
						surface.setSettleOnRelease(true);
					}
				} else {
					surface.setSettleOnRelease(true);
				}
			}
			// Cancel any current touch gesture when the touch is canceled
			else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				// A cancelled gesture clears the tap and lets the image settle back.
				surface.setTouch(false);
				surface.setSettleOnRelease(true);
			}
		} else {
			// Guarantee base class handling for touch events during the animation
			result = super.onTouchEvent(event);
		}
		return result;
	}
}
