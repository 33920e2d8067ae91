/*
 * Shows the media files of one folder as a swipeable full-screen viewer, opened on a chosen file,
 * with three slots (previous, current, next) that mirror the three image positions of the
 * large-image surface. onCreate reads the file and folder from the intent and queues a StartupTask
 * on a single-thread executor, which lists, filters and sorts the folder into PhotoListManager,
 * fills the slots and loads their images. A swipe, fling or arrow tap shifts the slots under a
 * shared lock, slides the surface, queues a larger image load on a second executor, and queues a
 * SetContentTask that refills the emptied neighbour slot. Accelerometer and magnetic readings
 * become one of four debounced orientation codes that rotate the controls and the swipe axes, and
 * worker threads reach the views only through the main-thread handler.
 */
package com.ralverio.nasneaccess.common.ui;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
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
import com.ralverio.nasneaccess.common.CompatUtils;
import com.ralverio.nasneaccess.common.ExifReader;
import com.ralverio.nasneaccess.common.FileOrderComparator;
import com.ralverio.nasneaccess.common.FileSystemUtil;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.MediaLauncher;
import com.ralverio.nasneaccess.common.MimeTypes;
import com.ralverio.nasneaccess.common.PhotoListManager;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.media.ContentLoader;
import com.draratro.dali.telepathyandroidclientlibrary.TpServiceClient;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Also acts as its own SensorEventListener, so the same instance is registered for both the
 * accelerometer and the magnetic field sensor, and unregistering it stops both.
 */
public class NcbPhotoFilePlayActivity
        extends NcbBaseActivity
        implements SensorEventListener {
    /**
     * One entry of the previous/current/next window. Slots are matched to surface positions by
     * file name, which is unique because every file comes from one listed folder. timestamp stays
     * -1 until readPhotoTime fills it, and isImage is true only for JPEG names.
     */
    private class PhotoSlot {
        public File file = null;
        public boolean isImage = false;
        /**
         * Milliseconds since the epoch, from the EXIF date or the file's modification time.
         */
        public long timestamp = -1;
    }

    // 同期
    private Object lock = new Object();

    // 再生対象データ
    private String targetFolder = null;

    /**
     * Set in onResume from shouldSkipDialog(true). When it is true, the activity closes at once
     * and onPause skips unregistering the sensor and device listeners.
     */
    private boolean deviceRemoved = false;

    // 現在インデックス
    private int currentIndex = -1;

    // 画像情報
    private PhotoSlot previousSlot = null;
    /**
     * Swapped by showPreviousFile and showNextFile rather than mutated, so a worker holding an old
     * reference writes into a slot that is no longer shown.
     */
    private PhotoSlot currentSlot = null;
    private PhotoSlot nextSlot = null;
    // 画面更新ハンドラ
    private Handler handler = null;

    // 操作ボタン非表示処理
    private final Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            RelativeLayout controlsLayout =
                (RelativeLayout) findViewById(R.id.layout_photofileplay_controls);
            ImageView cachedImageView = (ImageView) findViewById(R.id.imageview_photofileplay_cache);

            controlsLayout.setDrawingCacheEnabled(true);
            Bitmap cachedBitmap = null;
            Bitmap drawingCacheBitmap = controlsLayout.getDrawingCache();

            // With no cache bitmap (for example, a layout that has not been laid out yet), the
            // controls are still hidden below, but without the fade.
            if (drawingCacheBitmap != null) {
                cachedBitmap = Bitmap.createBitmap(drawingCacheBitmap);
            }

            controlsLayout.setDrawingCacheEnabled(false);

            RelativeLayout hintLayout = (RelativeLayout) findViewById(R.id.layout_photofileplay_hint);
            hintLayout.setVisibility(View.INVISIBLE);

            ImageView imageLeft  = (ImageView) findViewById(R.id.imageview_photofileplay_left);
            ImageView imageRight = (ImageView) findViewById(R.id.imageview_photofileplay_right);
            ImageView imageUp    = (ImageView) findViewById(R.id.imageview_photofileplay_up);
            ImageView imageDown  = (ImageView) findViewById(R.id.imageview_photofileplay_down);

            imageLeft.setVisibility(View.INVISIBLE);
            imageRight.setVisibility(View.INVISIBLE);
            imageUp.setVisibility(View.INVISIBLE);
            imageDown.setVisibility(View.INVISIBLE);

            if (cachedBitmap != null) {
                Animation fadeAnimation =
                    AnimationUtils.loadAnimation(NcbPhotoFilePlayActivity.this,
                                                 R.anim.photo_controls_fade_out);

                cachedImageView.setImageBitmap(cachedBitmap);
                cachedImageView.setAnimation(fadeAnimation);

                fadeAnimation.start();
            }
        }
    };

    // ジェスチャ用変数
    private float touchStartX = 0;
    private float touchStartY = 0;
    private GestureDetector gestureDetector = null;

    /**
     * When true, onSensorChanged ignores every event and the orientation stays frozen.
     */
    private boolean sensorLocked = false;

    // センサー用変数
    private SensorManager sensorManager = null;
    private boolean firstOrientation = true;
    /**
     * 4x4 matrices, as accepted by SensorManager.getRotationMatrix and remapCoordinateSystem;
     * orientationAngles receives azimuth, pitch and roll in radians.
     */
    private float[] rotationMatrix = new float[16];
    private float[] remappedMatrix = new float[16];
    private float[] inclinationMatrix = new float[16];
    private float[] orientationAngles = new float[3];
    /**
     * Latest readings of each sensor, replaced by a copy of every event so that a later event
     * cannot change the stored values.
     */
    private float[] geomagneticValues = new float[3];
    private float[] gravityValues = new float[3];
    /**
     * Chosen from the display rotation in onCreate, onResume and onSettingsChanged, so that a roll
     * angle maps to the same screen-relative code whatever way the display is turned.
     */
    private OrientationMapper orientationMapper = null;
    /**
     * Current screen-relative orientation code 0 to 3. It drives which arrows and buttons show,
     * how touches map to the swipe axis, and the surface's orientation type. updateScreenSize
     * forces it back to 0 when sensor rotation is off.
     */
    private int orientation = 0;
    private OrientationDebouncer debouncer = new OrientationDebouncer();
    /**
     * True while this activity is registered with the sensor manager. It keeps onSettingsChanged
     * from registering twice or unregistering when nothing is registered.
     */
    private boolean sensorListening = false;

    // 画像読み込みタスク
    private StartupTask startupTask = null;
    private SetContentTask setContentTask = null;
    /**
     * One thread, so StartupTask and every later SetContentTask run one at a time in submission
     * order, and a neighbour refill cannot start before startup has filled the list.
     */
    private ExecutorService loadExecutor = Executors.newFixedThreadPool(1);

    // サムネイル読み込みタスク
    private ExecutorService thumbnailExecutor = Executors.newFixedThreadPool(1);
    /**
     * Futures of queued or running UpdateImageTasks. submitThumbnailTask trims and prunes this
     * list, and closeActivity cancels every entry with interruption.
     */
    private List<Future> pendingTasks = new ArrayList<Future>();

    /**
     * Only a lost device gets a response: an OK dialog that, unlike the empty-folder dialog,
     * leaves the activity open. The other callbacks are ignored.
     */
    private RemoteDeviceCache.DeviceStatusListener sessionListener = new RemoteDeviceCache.DeviceStatusListener() {
        @Override
        public void onDisconnected() {}

        @Override
        public void onDeviceLost(String deviceId) {
            showErrorDialog(R.string.msg_device_lost);
        }

        @Override
        public void onDeviceAdded(String device) {}

        @Override
        public void onDeviceUpdated(String device) {}

        @Override
        public void onDeviceChanged(String device) {}
    };

    /**
     * Turns fast horizontal flings into a step to the previous or next file, with the fling
     * direction and speed read along the swipe axis of the current orientation.
     */
    private GestureDetector.SimpleOnGestureListener swipeListener = new GestureDetector.SimpleOnGestureListener() {
        // Returns the velocity component along the swipe axis: velocityX for code 0, -velocityX
        // for 1, velocityY for 2 and -velocityY for 3. Only its magnitude is used by onFling.
        private float adjustForOrientation(float vX, float vY) {

            if (orientation != 2) {
                if (orientation == 3) {
                    vY = -vY;
                } else if (orientation == 1) {
                    vY = -vX;
                } else {
                    vY = vX;
                }
            }
            return vY;
        }

        // Returns the finger's travel direction in degrees in [0, 360), with 0 pointing right and
        // 90 down in screen coordinates, then turned by the orientation offset. Example: a drag
        // straight right on screen (dy 0, dx 200) gives 0, and in orientation 2 gives (0 + 270) %
        // 360 = 270, which neither left nor right accepts.
        private float computeFlingAngle(MotionEvent e1, MotionEvent e2) {
            float startX = e1.getX();
            float startY = e1.getY();
            float endX = e2.getX();
            float endY = e2.getY();
            float rawAngle = (float) (Math.atan2(endY - startY, endX - startX) * 180 / Math.PI);
            float normalized = rawAngle;

            // atan2 returns -180 to 180; adding 360 to negatives maps, for example, -30 to 330, so
            // both tests below work on one range.
            if (normalized < 0) {
                normalized = normalized + 180 + 180;
            }

            if (orientation == 2) {
                normalized = (normalized + 270) % 360;
            } else if (orientation == 3) {
                normalized = (normalized + 90) % 360;
            } else if (orientation == 1) {
                normalized = (normalized + 180) % 360;
            }

            return normalized;
        }

        // True within 35 degrees of 180, that is 145 to 215 inclusive.
        private boolean isNearLeft(float angle) {
            return (angle >= 180 - 35) && (angle <= 180 + 35);
        }

        // True within 35 degrees of 0 on either side of the wrap: 325 or more, or 35 or less.
        private boolean isNearRight(float angle) {
            return (angle >= 360 - 35) || (angle <= 0 + 35);
        }

        // Both events must be present; the fling only counts above 1500 px/s along the swipe axis,
        // with a direction check and a neighbour check. It also needs the surface's reported
        // horizontal position to have the same sign as the move, so a fling that leaves the image
        // where it is does nothing.
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;

            if (e1 != null && e2 != null) {
                float vX = adjustForOrientation(velocityX, velocityY);
                float angle = computeFlingAngle(e1, e2);

                if (Math.abs(vX) > 1500) {
                    int currentX = 0;
                    NcbPhotoLargeImageSurface imageSurface = (NcbPhotoLargeImageSurface) findViewById(R.id.surfaceview_photofileplay_large_image);

                    if (imageSurface != null) {
                        currentX = imageSurface.getPositionX();
                    }

                    if (isNearRight(angle)) {
                        if (currentIndex > 0) {
                            if (currentX > 0) {
                                if ((currentIndex > 0) && (previousSlot.file != null)) {
                                    showPreviousFile();
                                }
                                // Returns true even if showPreviousFile was skipped for a missing
                                // slot file, so the gesture is consumed and onTouchEvent does not
                                // handle it as a drag as well.
                                result = true;
                            }
                        }
                    } else if (isNearLeft(angle)) {
                        if (currentIndex < PhotoListManager.getInstance().getCount() - 1) {
                            if (currentX < 0) {
                                if ((currentIndex < PhotoListManager.getInstance().getCount() - 1) && (nextSlot.file != null)) {
                                    showNextFile();
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            return result;
        }
    };

    /**
     * Accepts an orientation code only after the same code has been reported for at least 500 ms,
     * and reports it just once per stable run. Example: code 2 at t=0 starts the run, 2 at 300 ms
     * is rejected, 2 at 520 ms returns true, 2 at 600 ms returns false, and a 3 starts a new run.
     */
    private class OrientationDebouncer {
        private boolean stable = false;
        private long sinceTime = 0;
        private int lastOrientation = -1;

        /**
         * Called when the pitch is out of range. lastOrientation is kept, so a return to the same
         * code restarts its timer from 0 rather than from the last reading.
         */
        public void reset() {
            this.sinceTime = 0;
            this.stable = false;
        }

        public boolean shouldApply(int newOrientation) {
            boolean applied = false;
            long now = SystemClock.elapsedRealtime();

            // The first call always takes the else branch, because lastOrientation starts at -1
            // and no mapper returns that value.
            if (newOrientation == this.lastOrientation) {
                if (!this.stable && (now >= (this.sinceTime + 500))) {
                    this.stable = true;
                    applied = this.stable;
                }
            } else {
                this.stable = false;
                this.sinceTime = now;
                this.lastOrientation = newOrientation;
            }

            return applied;
        }
    }

    /**
     * Fallback mapper whose code is always 0. It is used when no rotation matched or when a
     * subclass range misses.
     */
    private class OrientationMapper {
        public int orientationForAngle(float roll) {
            return 0;
        }
    }

    /**
     * Display rotation 0: roll in (-45, 45) gives 0, 135 or more or -135 or less gives 1, (-135,
     * -45] gives 2, and [45, 135) gives 3. The four ranges cover every real number, so the
     * fallback is reached only for NaN.
     */
    private class Rotation0Mapper extends OrientationMapper {
        @Override
        public int orientationForAngle(float roll) {
            int result;

            if ((roll > -45) && (roll < 45)) {
                result = 0;
            } else if ((roll >= 135) || (roll <= -135)) {
                result = 1;
            } else if ((roll <= -45) && (roll > -135)) {
                result = 2;
            } else if ((roll >= 45) && (roll < 135)) {
                result = 3;
            } else {
                result = super.orientationForAngle(roll);
            }

            return result;
        }
    }

    /**
     * Display rotation 90: the same four roll ranges as Rotation0Mapper, giving 3, 2, 0 and 1 in
     * that order, so the code stays screen-relative.
     */
    private class Rotation1Mapper extends OrientationMapper {
        @Override
        public int orientationForAngle(float roll) {
            int result;

            if ((roll > -45) && (roll < 45)) {
                result = 3;
            } else if ((roll >= 135) || (roll <= -135)) {
                result = 2;
            } else if ((roll <= -45) && (roll > -135)) {
                result = 0;
            } else if ((roll >= 45) && (roll < 135)) {
                result = 1;
            } else {
                result = super.orientationForAngle(roll);
            }

            return result;
        }
    }

    /**
     * Display rotation 180: the four roll ranges give 1, 0, 3 and 2.
     */
    private class Rotation2Mapper extends OrientationMapper {
        @Override
        public int orientationForAngle(float roll) {
            int result;

            if ((roll > -45) && (roll < 45)) {
                result = 1;
            } else if ((roll >= 135) || (roll <= -135)) {
                result = 0;
            } else if ((roll <= -45) && (roll > -135)) {
                result = 3;
            } else if ((roll >= 45) && (roll < 135)) {
                result = 2;
            } else {
                result = super.orientationForAngle(roll);
            }

            return result;
        }
    }

    /**
     * Display rotation 270: the four roll ranges give 2, 3, 1 and 0.
     */
    private class Rotation3Mapper extends OrientationMapper {
        @Override
        public int orientationForAngle(float roll) {
            int result;

            if ((roll > -45) && (roll < 45)) {
                result = 2;
            } else if ((roll >= 135) || (roll <= -135)) {
                result = 3;
            } else if ((roll <= -45) && (roll > -135)) {
                result = 1;
            } else if ((roll >= 45) && (roll < 135)) {
                result = 0;
            } else {
                result = super.orientationForAngle(roll);
            }

            return result;
        }
    }

    /**
     * Only roll decides the result; azimuth and pitch are taken but unused here, since
     * onSensorChanged checks pitch before calling. Without a mapper the code is 0.
     */
    private int orientationFromAngles(float azimuth,
                                      float pitch,
                                      float roll) {
        int result;

        if (orientationMapper != null) {
            result = orientationMapper.orientationForAngle(roll);
        } else {
            result = 0;
        }

        return result;
    }

    /**
     * First load, run on loadExecutor: it builds the file list, puts the opened file and its
     * neighbours into the slots and the surface, and sets loaded, which onTouchEvent waits for.
     * cancel() only sets a flag that is checked between steps, so a cancel takes effect at the
     * next check.
     */
    private class StartupTask
            implements Runnable {
        private File file = null;
        private boolean cancelled = false;
        private boolean loaded = false;

        public StartupTask(File target) {
            file = target;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isLoaded() {
            return loaded;
        }

        @Override
        public void run() {
            Logger.logWarning("NcbPhotoFilePlayActivity",
                              "StartupTask Start file = %s",
                              file.getName());

            if (cancelled) {
                Logger.logWarning("NcbPhotoFilePlayActivity",
                                  "StartupTask Abort file = %s",
                                  file.getName());
                return;
            }

            // The list is a shared singleton, so it is cleared before rebuilding, and cleared
            // again if a cancel arrives after filling.
            PhotoListManager.getInstance().clear();

            File targetDir = new File(targetFolder);
            File[] files = targetDir.listFiles();
            List<File> filtered = new ArrayList<File>();

            if (files != null) {
                // Sorted before filtering so that the list order, and with it what previous and
                // next mean, follows FileOrderComparator.
                Arrays.sort(files, new FileOrderComparator());

                for (File entry : files) {
                    if (entry.isFile()) {
                        if (FileSystemUtil.isMediaFileName(entry.getName())) {
                            filtered.add(entry);
                        } else if (FileSystemUtil.isMp4Or3gpFileName(entry.getName())) {
                            String fileName = entry.getName();
                            int dotIndex = fileName.lastIndexOf('.');
                            String extension = fileName;

                            if (dotIndex != -1) {
                                extension = fileName.substring(dotIndex + 1);
                            }

                            String mm = ContentLoader.getInstance().getMimeType(NcbPhotoFilePlayActivity.this,
                                                                                entry.getAbsolutePath());

                            if (MimeTypes.isVideo(mm)) {
                                if (FileSystemUtil.isAudioExtension(extension)) {
                                    filtered.add(entry);
                                }
                            }
                        }
                    }
                }
            }

            PhotoListManager.getInstance().addFiles(new ArrayList<File>(filtered));
            // markReady runs before the cancel check, so the list is marked ready even if it is
            // cleared just after.
            PhotoListManager.getInstance().markReady();

            if (cancelled) {
                PhotoListManager.getInstance().clear();

                Logger.logWarning("NcbPhotoFilePlayActivity",
                                  "StartupTask Abort file = %s",
                                  file.getName());
                return;
            }

            // With no usable file, an OK dialog is posted whose dismissal closes the activity;
            // loaded stays false, so touches keep going to the base class.
            if (PhotoListManager.getInstance().getCount() <= 0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        final BaseDialog dialog =
                            DialogFactory.createOptionDialog(NcbPhotoFilePlayActivity.this,
                                                             R.string.msg_media_unsupported,
                                                             new DialogFactory.ButtonInfo(R.string.btn_ok,
                                                                            0,
                                                                            false,
                                                                            new BaseDialog.DismissListener() {
                                                                                @Override
                                                                                public void onDismiss(BaseDialog dialog) {
                                                                                    DialogManager.getInstance().onStop(NcbPhotoFilePlayActivity.this);
                                                                                    closeActivity(null);
                                                                                }
                                                                            }));

                        DialogManager.getInstance().tryShow(dialog, NcbPhotoFilePlayActivity.this);
                    }
                });

                return;
            }

            // Matches the opened file against the list. The value depends on
            // PhotoListManager.indexOfFile, and the neighbour code below works from it.
            currentIndex = PhotoListManager.getInstance().indexOfFile(file);
            long timestamp = readPhotoTime(file);

            NcbPhotoLargeImageSurface imageSurface = (NcbPhotoLargeImageSurface) findViewById(R.id.surfaceview_photofileplay_large_image);
            Logger.logObject(imageSurface);

            Drawable sourceDrawable = CompatUtils.getDrawable(NcbPhotoFilePlayActivity.this,
                                                               R.drawable.photo_placeholder);
            Drawable placeholder = sourceDrawable;

            if (file != null) {
                currentSlot.file = file;
                currentSlot.timestamp = timestamp;

                // JPEGs get a 319x319-bounded preview now, and submitThumbnailTask queues the
                // larger 1279x959 load. Any other file shows the placeholder and is marked
                // non-image, which lets a tap open it with the external launcher.
                if (FileSystemUtil.isJpegFileName(currentSlot.file.getName())) {
                    currentSlot.isImage = true;
                    placeholder = loadThumbnail(file,
                                                319,
                                                319);
                } else {
                    currentSlot.isImage = false;
                    placeholder = CompatUtils.getDrawable(NcbPhotoFilePlayActivity.this,
                                                           R.drawable.photo_placeholder);
                }

                // showFileInfo touches views, so it is posted to the UI thread instead of being
                // called on this worker.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showFileInfo(currentSlot);
                    }
                });

                submitThumbnailTask(currentSlot.file);
            }

            if (cancelled) {
                Logger.logWarning("NcbPhotoFilePlayActivity",
                                  "StartupTask Abort file = %s",
                                  file.getName());
                return;
            }

            // Surface position 1 is the centre slot; 0 and 2 are previous and next, as in
            // updateSlotImage and applyImage.
            if (file != null) {
                imageSurface.setImage(1,
                                      placeholder,
                                      null,
                                      false,
                                      currentSlot.isImage);
            } else {
                imageSurface.setImage(1,
                                      null,
                                      placeholder,
                                      true,
                                      false);
            }

            if (cancelled) {
                Logger.logWarning("NcbPhotoFilePlayActivity",
                                  "StartupTask Abort file = %s",
                                  file.getName());
                return;
            }

            // Copied once so that both neighbour blocks work from the index found above.
            int position = currentIndex;

            // The previous slot is filled only when a file exists before the current one, and the
            // next slot only when one exists after it. Otherwise each keeps the empty PhotoSlot
            // from onCreate, whose null file hides the arrow and blocks navigation that way.
            if (position > 0) {
                File previous = PhotoListManager.getInstance().getFile(position - 1);

                previousSlot.file = previous;
                previousSlot.timestamp = readPhotoTime(previous);

                if (previousSlot.file != null) {
                    if (FileSystemUtil.isJpegFileName(previousSlot.file.getName())) {
                        previousSlot.isImage = true;
                    } else {
                        previousSlot.isImage = false;
                    }
                } else {
                    previousSlot.isImage = false;
                }
            }

            if (position < PhotoListManager.getInstance().getCount() - 1) {
                File next = PhotoListManager.getInstance().getFile(position + 1);

                nextSlot.file = next;
                nextSlot.timestamp = readPhotoTime(next);

                if (nextSlot.file != null) {
                    if (FileSystemUtil.isJpegFileName(nextSlot.file.getName())) {
                        nextSlot.isImage = true;
                    } else {
                        nextSlot.isImage = false;
                    }
                } else {
                    nextSlot.isImage = false;
                }
            }

            // Controls are refreshed once the slots are filled, and the cache image is cleared so
            // that no stale snapshot of the controls stays on screen.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateControls();

                    ImageView imageView = (ImageView) findViewById(R.id.imageview_photofileplay_cache);

                    imageView.setImageBitmap(null);
                }
            });

            // Neighbour thumbnails are decoded last, on this worker, so the centre image shows
            // first.
            if (position > 0) {
                updateSlotImage(0, previousSlot.file);
            }

            if (position < PhotoListManager.getInstance().getCount() - 1) {
                updateSlotImage(2, nextSlot.file);
            }

            // Set only when every step finished without a cancel; touch handling stays off until
            // then.
            this.loaded = true;

            Logger.logWarning("NcbPhotoFilePlayActivity",
                              "StartupTask Finish file = %s",
                              file.getName());
        }
    }

    /**
     * Refills the neighbour slot left empty by a step, run on loadExecutor. Kind -1 loads the file
     * before currentIndex into previousSlot, kind 1 the file after it into nextSlot, and any other
     * kind only refreshes the controls.
     */
    private class SetContentTask
            implements Runnable {
        private int updateKind = 0;

        public SetContentTask(int kind) {
            this.updateKind = kind;
        }

        @Override
        public void run() {
            Logger.logFlag((updateKind != 0));
            Logger.logWarning("NcbPhotoFilePlayActivity",
                              "SetContentTask Start updateKind = %d",
                              this.updateKind);

            File targetFile = null;
            // currentIndex is copied at the start so that under the lock the task can tell whether
            // the user has moved on while the file was read.
            int index = currentIndex;

            if (updateKind == -1) {
                targetFile = PhotoListManager.getInstance().getFile(index - 1);
            } else if (updateKind == 1) {
                targetFile = PhotoListManager.getInstance().getFile(index + 1);
            }

            // The EXIF read can be slow, so it runs outside the lock.
            long timestamp = 0;

            if (targetFile != null) {
                timestamp = readPhotoTime(targetFile);
            }

            if (updateKind == -1) {
                synchronized (lock) {
                    // If another step happened meanwhile, the file read here belongs to an old
                    // position; returning leaves the newer task to fill the slot. Example: the
                    // user is at 5 and this task read file 4, then steps to 6; 6 != 5, so nothing
                    // is written.
                    if (index != currentIndex) {
                        return;
                    }

                    previousSlot.file = targetFile;
                    previousSlot.timestamp = timestamp;

                    if (previousSlot.file != null) {
                        if (FileSystemUtil.isJpegFileName(previousSlot.file.getName())) {
                            previousSlot.isImage = true;
                        } else {
                            previousSlot.isImage = false;
                        }
                    } else {
                        previousSlot.isImage = false;
                    }
                }

                // Called outside the lock because it decodes the thumbnail first and takes the
                // lock only to place it.
                updateSlotImage(0, targetFile);
            } else if (updateKind == 1) {
                synchronized (lock) {
                    if (index != currentIndex) {
                        return;
                    }

                    nextSlot.file = targetFile;
                    nextSlot.timestamp = timestamp;

                    if (nextSlot.file != null) {
                        if (FileSystemUtil.isJpegFileName(nextSlot.file.getName())) {
                            nextSlot.isImage = true;
                        } else {
                            nextSlot.isImage = false;
                        }
                    } else {
                        nextSlot.isImage = false;
                    }
                }

                updateSlotImage(2, targetFile);
            } else {
                Logger.logVoid();
            }

            // Posted even after an empty kind, so the arrows follow the new slots in every case.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateControls();
                }
            });

            // updateSlotImage does nothing for a non-JPEG file, so this branch is what puts the
            // placeholder into the neighbour slot for such files.
            if (targetFile != null) {
                if (!FileSystemUtil.isJpegFileName(targetFile.getName())) {
                    Drawable replacement = CompatUtils.getDrawable(NcbPhotoFilePlayActivity.this,
                                                                    R.drawable.photo_placeholder);

                    applyImage(targetFile, replacement, false, false);
                }
            }

            Logger.logWarning("NcbPhotoFilePlayActivity",
                              "SetContentTask Finish updateKind = %d",
                              this.updateKind);
        }
    }

    /**
     * Loads the large version of one file for the surface, run on thumbnailExecutor from
     * submitThumbnailTask. It picks the drawable and the animated and cached flags, then
     * applyImage places the result by file name, wherever that file sits by then.
     */
    private class UpdateImageTask
            implements Runnable {
        private File file = null;

        public UpdateImageTask(File target) {
            this.file = target;
        }

        @Override
        public void run() {
            Logger.logWarning("NcbPhotoFilePlayActivity",
                              "UpdateImageTask Start file = %s",
                              this.file.getName());

            Drawable sourceDrawable;
            boolean animated = false;
            boolean cached = false;

            // Outcomes: a null file or a failed JPEG decode gives the placeholder with animated
            // and cached both true; any other non-JPEG gives the placeholder with both false; a
            // decoded JPEG gives the bitmap with cached true only.
            if (this.file == null) {
                sourceDrawable = CompatUtils.getDrawable(NcbPhotoFilePlayActivity.this,
                                                          R.drawable.photo_placeholder);
                animated = true;
                cached = true;
                Logger.logVoid();
            } else if (!FileSystemUtil.isJpegFileName(this.file.getName())) {
                sourceDrawable = CompatUtils.getDrawable(NcbPhotoFilePlayActivity.this,
                                                          R.drawable.photo_placeholder);
            } else {
                // Thread.interrupted() also clears the flag. A cancel(true) from
                // submitThumbnailTask or closeActivity ends the task here, before the costly
                // decode.
                if (Thread.interrupted()) {
                    Logger.logWarning("NcbPhotoFilePlayActivity",
                                      "UpdateImageTask abort file = %s",
                                      this.file.getName());
                    return;
                }

                // Bounded to 1279x959, much larger than the 319x319 previews used for the slots at
                // startup and on refill.
                sourceDrawable = loadThumbnail(file,
                                               1279,
                                               959);

                if (sourceDrawable == null) {
                    sourceDrawable = CompatUtils.getDrawable(NcbPhotoFilePlayActivity.this,
                                                              R.drawable.photo_placeholder);
                    animated = true;
                    cached = true;
                } else {
                    cached = true;
                }
            }

            applyImage(file, sourceDrawable, animated, cached);

            Logger.logWarning("NcbPhotoFilePlayActivity",
                              "UpdateImageTask finish file = %s",
                              this.file.getName());
        }
    }

    /**
     * Returns the inSampleSize that fits the image into the requested box, rounding the ratio up.
     * For a portrait image the box is used turned, with height against reqWidth. Example:
     * 4000x3000 into 1279x959 gives ratios 3.127 and 3.128, so 4; a 3000x4000 image into 319x319
     * gives ceil(4000/319) = 13. An image already inside the box gives 1.
     */
    private int calculateSampleSize(BitmapFactory.Options opts, int reqWidth, int reqHeight) {
        final int origHeight = opts.outHeight;
        final int origWidth = opts.outWidth;
        int scale = 1;

        if (origWidth > origHeight) {
            if (origWidth > reqWidth || origHeight > reqHeight) {
                final float ratioW = (float)origWidth / (float)reqWidth;
                final float ratioH = (float)origHeight / (float)reqHeight;

                if (ratioW > ratioH) {
                    scale = (int)Math.ceil(ratioW);
                } else {
                    scale = (int)Math.ceil(ratioH);
                }
            }
        } else {
            if (origHeight > reqWidth || origWidth > reqHeight) {
                final float ratioW = (float)origHeight / (float)reqWidth;
                final float ratioH = (float)origWidth / (float)reqHeight;

                if (ratioW > ratioH) {
                    scale = (int)Math.ceil(ratioW);
                } else {
                    scale = (int)Math.ceil(ratioH);
                }
            }
        }

        return scale;
    }

    /**
     * Reads the EXIF date as "yyyy:MM:dd HH:mm:ss" in the default time zone. A missing, empty or
     * unparseable date falls back to the file's modification time, which File.lastModified reports
     * as 0 for a file that does not exist.
     */
    private long readPhotoTime(File target) {
        ExifReader reader = new ExifReader(target.getAbsolutePath());
        String exifDateTime = reader.getDateTime();

        if (exifDateTime != null) {
            if (!exifDateTime.isEmpty()) {
                SimpleDateFormat format =
                    new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault());

                try {
                    return format.parse(exifDateTime).getTime();
                } catch (ParseException | NullPointerException ex) {
                }
            }
        }

        return target.lastModified();
    }

    /**
     * Two passes: the first only reads the size into opts, the second decodes at the computed
     * sample size. The bitmap is then turned by its EXIF orientation. Returns null when the decode
     * fails, and every caller then uses the placeholder.
     */
    private Drawable loadThumbnail(File target, int maxWidth, int maxHeight) {
        Drawable result = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();

        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(target.getAbsolutePath(), opts);
        opts.inSampleSize = calculateSampleSize(opts, maxWidth, maxHeight);
        opts.inJustDecodeBounds = false;

        Bitmap decoded = BitmapFactory.decodeFile(target.getAbsolutePath(), opts);

        if (decoded != null) {
            ExifReader orientationReader = new ExifReader(target.getAbsolutePath());
            int degrees = orientationReader.getOrientation();
            Bitmap rotated = UiUtility.rotateByExifOrientation(decoded, degrees);

            result = new BitmapDrawable(getResources(), rotated);
        }

        return result;
    }

    /**
     * Resets to the default orientation 0 when sensor rotation is switched off. It shows only the
     * orientation-0 back button, refreshes the arrows and tells the surface; if the code is
     * already 0, nothing is done.
     */
    private void updateScreenSize() {
        if (orientation != 0) {
            orientation = 0;

            ImageView buttonL0 = (ImageView) findViewById(R.id.imageview_photofileplay_button_l0);
            ImageView buttonL90 = (ImageView) findViewById(R.id.imageview_photofileplay_button_l90);
            ImageView buttonL180 = (ImageView) findViewById(R.id.imageview_photofileplay_button_l180);
            ImageView buttonL270 = (ImageView) findViewById(R.id.imageview_photofileplay_button_l270);

            buttonL0.setVisibility(View.VISIBLE);
            buttonL90.setVisibility(View.INVISIBLE);
            buttonL180.setVisibility(View.INVISIBLE);
            buttonL270.setVisibility(View.INVISIBLE);

            updateControls();

            NcbPhotoLargeImageSurface imageSurface = (NcbPhotoLargeImageSurface) findViewById(R.id.surfaceview_photofileplay_large_image);

            if (imageSurface != null) {
                imageSurface.setOrientationType(orientation);
            }
        }
    }

    /**
     * Posts to the handler, so it can be called from the openFile thread and from the device
     * listener. Dismissing only stops the dialog manager; the activity stays open.
     */
    private void showErrorDialog(final int messageId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                final BaseDialog dialog =
                    DialogFactory.createOptionDialog(NcbPhotoFilePlayActivity.this,
                                                     messageId,
                                                     new DialogFactory.ButtonInfo(R.string.btn_ok,
                                                                    0,
                                                                    false,
                                                                    new BaseDialog.DismissListener() {
                                                                        @Override
                                                                        public void onDismiss(BaseDialog dialog) {
                                                                            DialogManager.getInstance().onStop(NcbPhotoFilePlayActivity.this);
                                                                        }
                                                                    }));

                DialogManager.getInstance().tryShow(dialog, NcbPhotoFilePlayActivity.this);
            }
        });
    }

    /**
     * Places a small preview of a file in the surface. A null file puts the placeholder at
     * slotIndex; a JPEG is decoded first and then placed by name match, so the slotIndex argument
     * is ignored and the image lands where the file is once the decode ends. A non-JPEG file does
     * nothing here.
     */
    private void updateSlotImage(int slotIndex, File targetFile) {
        NcbPhotoLargeImageSurface imageSurface = (NcbPhotoLargeImageSurface)findViewById(R.id.surfaceview_photofileplay_large_image);

        if (targetFile == null) {
            imageSurface.setImage(slotIndex,
                                  null,
                                  CompatUtils.getDrawable(NcbPhotoFilePlayActivity.this,
                                                           R.drawable.photo_placeholder),
                                  true,
                                  false);
        } else if (FileSystemUtil.isJpegFileName(targetFile.getName())) {
            Drawable thumbnail = loadThumbnail(targetFile,
                                               319,
                                               319);

            // The name checks and setImage run under the lock so that a concurrent
            // showPreviousFile or showNextFile cannot swap the slots between the match and the
            // placement.
            synchronized (lock) {
                if (thumbnail != null) {
                    // Order of checks: previous, next, then current. If the file has left all
                    // three slots meanwhile, the decoded thumbnail is dropped.
                    if ((previousSlot.file != null) && (previousSlot.file.getName().compareTo(targetFile.getName()) == 0)) {
                        imageSurface.setImage(0,
                                              thumbnail,
                                              null,
                                              false,
                                              true);
                    } else if ((nextSlot.file != null) && (nextSlot.file.getName().compareTo(targetFile.getName()) == 0)) {
                        imageSurface.setImage(2,
                                              thumbnail,
                                              null,
                                              false,
                                              true);
                    } else if ((currentSlot.file != null) && (currentSlot.file.getName().compareTo(targetFile.getName()) == 0)) {
                        imageSurface.setImage(1,
                                              thumbnail,
                                              null,
                                              false,
                                              true);
                    }
                } else {
                    Drawable placeholder = CompatUtils.getDrawable(NcbPhotoFilePlayActivity.this,
                                                                    R.drawable.photo_placeholder);

                    if ((previousSlot.file != null) && (previousSlot.file.getName().compareTo(targetFile.getName()) == 0)) {
                        imageSurface.setImage(0,
                                              null,
                                              placeholder,
                                              true,
                                              false);
                    } else if ((nextSlot.file != null) && (nextSlot.file.getName().compareTo(targetFile.getName()) == 0)) {
                        imageSurface.setImage(2,
                                              null,
                                              placeholder,
                                              true,
                                              false);
                    } else if ((currentSlot.file != null) && (currentSlot.file.getName().compareTo(targetFile.getName()) == 0)) {
                        imageSurface.setImage(1,
                                              null,
                                              placeholder,
                                              true,
                                              false);
                    }
                }
            }
        }
    }

    /**
     * Portrait codes 0 and 1 keep raw X and Y. Codes 2 and 3 swap them, so touchStartX always
     * holds the start along the swipe axis that getSwipeX measures against.
     */
    private void recordTouchStart(MotionEvent event) {
        if ((orientation == 0) || (orientation == 1)) {
            touchStartX = event.getX();
            touchStartY = event.getY();
        } else {
            touchStartX = event.getY();
            touchStartY = event.getX();
        }
    }

    /**
     * Nothing is shown for a slot with no file. The page label is 1-based: currentIndex 0 of 12
     * files gives page 1 of 12. The date and time use the device's locale formats.
     */
    private void showFileInfo(PhotoSlot slot) {
        if (slot.file != null) {
            TextView fileNameView = (TextView) findViewById(R.id.textview_photofileplay_filename);
            fileNameView.setText(slot.file.getName());

            TextView timestampView = (TextView) findViewById(R.id.textview_photofileplay_timestamp);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(slot.timestamp);
            timestampView.setText(DateFormat.getDateFormat(NcbPhotoFilePlayActivity.this).format(calendar.getTime())
                                  + " "
                                  + DateFormat.getTimeFormat(NcbPhotoFilePlayActivity.this).format(calendar.getTime()));

            TextView pageLabel = (TextView) findViewById(R.id.textview_photofileplay_page);
            pageLabel.setText(String.format(getResources().getString(R.string.fmt_page_of_total),
                                            (currentIndex + 1),
                                            PhotoListManager.getInstance().getCount()));
        }
    }

    /**
     * Places a drawable in whichever surface slot now holds target, checked by name in the order
     * previous, next, current. Nothing is done when the surface or the drawable is null or no slot
     * matches. Workers call it after long loads, so the position is found only at the end.
     */
    private void applyImage(File target,
                            final Drawable sourceDrawable,
                            final boolean animated,
                            final boolean cached) {
        final NcbPhotoLargeImageSurface imageSurface = (NcbPhotoLargeImageSurface) findViewById(R.id.surfaceview_photofileplay_large_image);

        if ((imageSurface != null) && (sourceDrawable != null)) {
            Logger.logObject(currentSlot);
            Logger.logObject(previousSlot);
            Logger.logObject(nextSlot);

            if ((previousSlot.file != null) && (previousSlot.file.getName().compareTo(target.getName()) == 0)) {
                imageSurface.setImage(0,
                                      null,
                                      sourceDrawable,
                                      animated,
                                      cached);
            } else if ((nextSlot.file != null) && (nextSlot.file.getName().compareTo(target.getName()) == 0)) {
                imageSurface.setImage(2,
                                      null,
                                      sourceDrawable,
                                      animated,
                                      cached);
            } else if ((currentSlot.file != null) && (currentSlot.file.getName().compareTo(target.getName()) == 0)) {
                imageSurface.setImage(1,
                                      null,
                                      sourceDrawable,
                                      animated,
                                      cached);
            }
        }
    }

    /**
     * Ends the viewer: it cancels the startup task and every pending large-image load, stops any
     * shown tracked dialog, and sets result 100 with a RemovedDeviceId extra or 0. It then
     * releases the surface and cache images before finish. Every caller in this class passes null.
     */
    private void closeActivity(String removedDeviceId) {
        SoundEffectManager.getInstance().play(11);

        if (startupTask != null) {
            startupTask.cancel();
            startupTask = null;
        }

        // cancel(true) interrupts a running UpdateImageTask, which checks the flag just before
        // decoding.
        for (Future task : pendingTasks) {
            task.cancel(true);
        }

        Dialog tracked = DialogManager.getInstance().getDialog(this);
        if ((tracked != null) && tracked.isShowing()) {
            DialogManager.getInstance().onStop(this);
        }

        if (removedDeviceId != null) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("RemovedDeviceId", removedDeviceId);
            setResult(100, resultIntent);
        } else {
            setResult(0);
        }

        NcbPhotoLargeImageSurface imageSurface = (NcbPhotoLargeImageSurface) findViewById(R.id.surfaceview_photofileplay_large_image);
        imageSurface.recycleCurrentImage();

        ImageView imageView = (ImageView) findViewById(R.id.imageview_photofileplay_cache);
        imageView.setImageBitmap(null);

        finish();
        overridePendingTransition(0, R.anim.photo_viewer_close);
    }

    /**
     * Drag distance along the swipe axis, signed so that a positive value means a move toward the
     * previous file in every orientation. Example: orientation 1 starts at x=500, so x=300 gives
     * 500-300 = 200, a step back.
     */
    private float getSwipeX(MotionEvent event) {
        float swipeX;

        if (orientation == 2) {
            swipeX = event.getY() - touchStartX;
        } else if (orientation == 3) {
            swipeX = touchStartX - event.getY();
        } else if (orientation == 1) {
            swipeX = touchStartX - event.getX();
        } else {
            swipeX = event.getX() - touchStartX;
        }

        return swipeX;
    }

    /**
     * Queues a large-image load for a file. Beyond 5 pending entries, the oldest are cancelled and
     * dropped first. Example: with 6 entries the loop runs once, because 0 < 6-5, so it cancels
     * the oldest and stops at 5. Finished or cancelled futures are then pruned before the new one
     * is added.
     */
    private void submitThumbnailTask(File file) {
        if (pendingTasks.size() > 5) {
            Logger.logWarning("NcbPhotoFilePlayActivity", "thumbnail load task over!!!");

            int index = 0;

            while (index < pendingTasks.size()- 5) {
                Future task = pendingTasks.get(0);

                task.cancel(true);
                pendingTasks.remove(0);
                index++;
            }
        }

        Iterator<Future> taskIter = pendingTasks.iterator();
        while (taskIter.hasNext()) {
            Future task = taskIter.next();

            if (task.isDone() || task.isCancelled()) {
                taskIter.remove();
            }
        }

        UpdateImageTask thumbnailTask = new UpdateImageTask(file);
        Future future = thumbnailExecutor.submit(thumbnailTask);
        pendingTasks.add(future);
    }

    /**
     * Cross-axis drag distance with the same sign rules as getSwipeX. It is used only to tell a
     * tap from a move, never to navigate.
     */
    private float getSwipeY(MotionEvent event) {
        float swipeY;

        if (orientation == 2) {
            swipeY = event.getX() - touchStartY;
        } else if (orientation == 3) {
            swipeY = touchStartY - event.getX();
        } else if (orientation == 1) {
            swipeY = touchStartY - event.getY();
        } else {
            swipeY = event.getY() - touchStartY;
        }

        return swipeY;
    }

    /**
     * True when the requested orientation is SCREEN_ORIENTATION_FULL_SENSOR. Its callers then keep
     * the sensors off and use the default orientation.
     */
    private boolean onPlaybackStopped() {
        boolean result = false;

        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR) {
            result = true;
        }

        return result;
    }

    /**
     * Hands the current file to MediaLauncher on a new thread, so the UI thread is not blocked,
     * and passes the handler for the launcher's own UI work. Result 1 shows not found, 3 or 4
     * unsupported, 2 or 5 open failed, and any other code shows nothing.
     */
    private void openFile() {
        Logger.logFlag((currentSlot.file != null));
        Logger.logWarning("NcbPhotoFilePlayActivity", "selectFile : file = %s", currentSlot.file.getName());

        if (currentSlot.file != null) {
            SoundEffectManager.getInstance().play(0);

            final File file = currentSlot.file;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    MediaLauncher launcher = new MediaLauncher(NcbPhotoFilePlayActivity.this);
                    int result = launcher.performAction(handler,
                                                        file.getPath(),
                                                        1,
                                                        R.string.msg_photo_open_failed);

                    if (result == 1) {
                        showErrorDialog(R.string.msg_media_not_found);
                    } else if ((result == 4) || (result == 3)) {
                        showErrorDialog(R.string.msg_media_unsupported);
                    } else if ((result == 5) || (result == 2)) {
                        showErrorDialog(R.string.msg_media_open_failed);
                    }
                }
            }).start();
        }
    }

    /**
     * Steps back by one: the slots rotate (next takes current, current takes previous, previous
     * becomes empty), the surface slides from position 0, and the large image of the new current
     * file is queued. Callers check beforehand that currentIndex > 0 and that previousSlot has a
     * file.
     */
    private void showPreviousFile() {
        SoundEffectManager.getInstance().play(15);

        Logger.logWarning("NcbPhotoFilePlayActivity", "previousFile");

        currentIndex--;

        Logger.logWarning("NcbPhotoFilePlayActivity", "previousFile : position = %d", currentIndex);

        // The swap and the surface slide are done under the lock so that a worker never sees a
        // slot assignment that does not match the surface.
        synchronized (lock) {
            nextSlot = currentSlot;
            currentSlot = previousSlot;
            previousSlot = new PhotoSlot();

            Logger.logWarning("NcbPhotoFilePlayActivity", "previousFile : file = %s", currentSlot.file.getName());

            showFileInfo(currentSlot);

            NcbPhotoLargeImageSurface imageSurface = (NcbPhotoLargeImageSurface) findViewById(R.id.surfaceview_photofileplay_large_image);

            if (imageSurface != null) {
                imageSurface.slideImages(0);
            }

            submitThumbnailTask(currentSlot.file);
        }

        // A new previous file exists only above index 0. Otherwise no refill task runs, and the
        // controls are refreshed here, since that task is what would post the refresh.
        if (currentIndex > 0) {
            setContentTask = new SetContentTask(-1);
            loadExecutor.submit(setContentTask);
        } else {
            updateControls();
        }
    }

    /**
     * Mirror of showPreviousFile: the slots rotate forward, the surface slides from position 2,
     * and a SetContentTask(1) refills nextSlot when a file follows the new current one.
     */
    private void showNextFile() {
        SoundEffectManager.getInstance().play(15);

        Logger.logWarning("NcbPhotoFilePlayActivity", "nextFile");

        currentIndex++;

        Logger.logWarning("NcbPhotoFilePlayActivity", "nextFile : position = %d", currentIndex);

        synchronized (lock) {
            previousSlot = currentSlot;
            currentSlot = nextSlot;
            nextSlot = new PhotoSlot();

            Logger.logWarning("NcbPhotoFilePlayActivity", "nextFile : file = %s", currentSlot.file.getName());

            showFileInfo(currentSlot);

            NcbPhotoLargeImageSurface imageSurface = (NcbPhotoLargeImageSurface) findViewById(R.id.surfaceview_photofileplay_large_image);

            if (imageSurface != null) {
                imageSurface.slideImages(2);
            }

            submitThumbnailTask(currentSlot.file);
        }

        // Example: with 10 files, stepping to index 8 queues a refill for 9; stepping to 9 gives
        // 10 < 10 false, so the controls are refreshed directly.
        if (currentIndex + 1 < PhotoListManager.getInstance().getCount()) {
            setContentTask = new SetContentTask(1);
            loadExecutor.submit(setContentTask);
        } else {
            updateControls();
        }
    }

    /**
     * Shows the navigation arrows for the current orientation, each only if its neighbour slot has
     * a file, and the open hint when the current file is an image. It then restarts the 2000 ms
     * timer that fades them. Views are touched directly, so it must run on the UI thread.
     */
    private void updateControls() {
        RelativeLayout hintLayout = (RelativeLayout) findViewById(R.id.layout_photofileplay_hint);

        if (hintLayout != null) {
            // The hint layout stays visible only in orientation 0.
            if (orientation == 0) {
                hintLayout.setVisibility(View.VISIBLE);
            } else {
                hintLayout.setVisibility(View.INVISIBLE);
            }
        }

        Logger.logObject(previousSlot);
        Logger.logObject(currentSlot);
        Logger.logObject(nextSlot);

        // Cancelling the pending hide first means each refresh gives a full 2000 ms, instead of
        // fading at a time set by an earlier call.
        handler.removeCallbacks(hideControlsTask);

        ImageView imageLeft = (ImageView) findViewById(R.id.imageview_photofileplay_left);
        ImageView imageRight = (ImageView) findViewById(R.id.imageview_photofileplay_right);
        ImageView imageUp = (ImageView) findViewById(R.id.imageview_photofileplay_up);
        ImageView imageDown = (ImageView) findViewById(R.id.imageview_photofileplay_down);

        ImageView hintL0 = (ImageView) findViewById(R.id.imageview_photofileplay_hint_l0);
        ImageView hintL90 = (ImageView) findViewById(R.id.imageview_photofileplay_hint_l90);
        ImageView hintL180 = (ImageView) findViewById(R.id.imageview_photofileplay_hint_l180);
        ImageView hintL270 = (ImageView) findViewById(R.id.imageview_photofileplay_hint_l270);

        hintL0.setVisibility(View.INVISIBLE);
        hintL90.setVisibility(View.INVISIBLE);
        hintL180.setVisibility(View.INVISIBLE);
        hintL270.setVisibility(View.INVISIBLE);

        // Arrow mapping per code, the same as the arrow click handler: 0 is up previous and down
        // next; 1 is up next and down previous; 2 is left previous and right next; 3 is left next
        // and right previous.
        if (orientation == 0) {
            imageLeft.setVisibility(View.INVISIBLE);
            imageRight.setVisibility(View.INVISIBLE);

            if (previousSlot.file != null) {
                imageUp.setVisibility(View.VISIBLE);
            } else {
                imageUp.setVisibility(View.INVISIBLE);
            }

            if (nextSlot.file != null) {
                imageDown.setVisibility(View.VISIBLE);
            } else {
                imageDown.setVisibility(View.INVISIBLE);
            }

            if (currentSlot.isImage) {
                hintL0.setVisibility(View.VISIBLE);
            }
        } else if (orientation == 1) {
            imageLeft.setVisibility(View.INVISIBLE);
            imageRight.setVisibility(View.INVISIBLE);

            if (nextSlot.file != null) {
                imageUp.setVisibility(View.VISIBLE);
            } else {
                imageUp.setVisibility(View.INVISIBLE);
            }

            if (previousSlot.file != null) {
                imageDown.setVisibility(View.VISIBLE);
            } else {
                imageDown.setVisibility(View.INVISIBLE);
            }

            if (currentSlot.isImage) {
                hintL90.setVisibility(View.VISIBLE);
            }
        } else if (orientation == 2) {
            if (previousSlot.file != null) {
                imageLeft.setVisibility(View.VISIBLE);
            } else {
                imageLeft.setVisibility(View.INVISIBLE);
            }

            if (nextSlot.file != null) {
                imageRight.setVisibility(View.VISIBLE);
            } else {
                imageRight.setVisibility(View.INVISIBLE);
            }

            imageUp.setVisibility(View.INVISIBLE);
            imageDown.setVisibility(View.INVISIBLE);

            if (currentSlot.isImage) {
                hintL180.setVisibility(View.VISIBLE);
            }
        } else if (orientation == 3) {
            if (nextSlot.file != null) {
                imageLeft.setVisibility(View.VISIBLE);
            } else {
                imageLeft.setVisibility(View.INVISIBLE);
            }

            if (previousSlot.file != null) {
                imageRight.setVisibility(View.VISIBLE);
            } else {
                imageRight.setVisibility(View.INVISIBLE);
            }

            imageUp.setVisibility(View.INVISIBLE);
            imageDown.setVisibility(View.INVISIBLE);

            if (currentSlot.isImage) {
                hintL270.setVisibility(View.VISIBLE);
            }
        }

        handler.postDelayed(hideControlsTask,
                            2000L);
    }

    /**
     * Runs when the base class reports a settings change. It picks the roll mapper for the current
     * display rotation, then registers or unregisters the two sensors to follow the system
     * auto-rotate setting, resetting to orientation 0 at each switch.
     */
    @Override
    protected void onSettingsChanged() {
        super.onSettingsChanged();

        if (!onPlaybackStopped()) {
            int accelerometerMode = 0;
            int rotation = getWindowManager().getDefaultDisplay().getRotation();

            if (rotation == Surface.ROTATION_0) {
                orientationMapper = new Rotation0Mapper();
            } else if (rotation == Surface.ROTATION_90) {
                orientationMapper = new Rotation1Mapper();
            } else if (rotation == Surface.ROTATION_180) {
                orientationMapper = new Rotation2Mapper();
            } else if (rotation == Surface.ROTATION_270) {
                orientationMapper = new Rotation3Mapper();
            }

            // If the auto-rotate setting cannot be read, the mode stays 0 and sensor rotation is
            // treated as off.
            try {
                accelerometerMode = Settings.System.getInt(getContentResolver(),
                                                           Settings.System.ACCELEROMETER_ROTATION);
            } catch(Settings.SettingNotFoundException ex) {
                Logger.logException(ex);
            }

            if (accelerometerMode != 0) {
                if (!sensorListening) {
                    // Reset to orientation 0 before listening starts, so the screen begins in its
                    // default state until the debounced sensor code takes over.
                    updateScreenSize();

                    // Walks every sensor the device reports and registers this activity for each
                    // magnetic field and accelerometer sensor at UI rate.
                    List orientationSensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
                    Iterator orientationIterator = orientationSensors.iterator();

                    while (true) {
                        if (!orientationIterator.hasNext()) {
                            break;
                        }

                        Sensor sensor = (Sensor) orientationIterator.next();

                        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                            sensorManager.registerListener((SensorEventListener)this,
                                                           sensor,
                                                           SensorManager.SENSOR_DELAY_UI);
                        }
                        if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                            sensorManager.registerListener((SensorEventListener)this,
                                                           sensor,
                                                           SensorManager.SENSOR_DELAY_UI);
                        }
                    }

                    sensorListening = true;
                }
            } else {
                if (sensorListening) {
                    sensorManager.unregisterListener(this);
                    sensorListening = false;
                    updateScreenSize();
                }
            }
        } else {
            if (sensorListening) {
                sensorManager.unregisterListener(this);
                sensorListening = false;
                updateScreenSize();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        return;
    }

    @Override
    public void onBackPressed() {
        this.closeActivity((String)null);
    }

    /**
     * Plays the portrait or landscape sound on a configuration change and refreshes the arrows;
     * the orientation code itself comes only from onSensorChanged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            SoundEffectManager.getInstance().play(17);
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            SoundEffectManager.getInstance().play(16);
        }

        updateControls();
    }

    /**
     * Sets up the viewer from the intent. "current_file_path" must be present, since new
     * File(null) throws NullPointerException; "target_folder_path" names the folder StartupTask
     * lists. The slots and the handler are created before the task is queued, because it fills the
     * slots and posts through the handler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the client exists when the base class's onCreate runs.
        telepathyClient = new TpServiceClient(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_play_photo_file);

        // The same rotation-to-mapper choice as onResume and onSettingsChanged.
        int rotation = getWindowManager().getDefaultDisplay().getRotation();

        if (rotation == Surface.ROTATION_0) {
            orientationMapper = new Rotation0Mapper();
        } else if (rotation == Surface.ROTATION_90) {
            orientationMapper = new Rotation1Mapper();
        } else if (rotation == Surface.ROTATION_180) {
            orientationMapper = new Rotation2Mapper();
        } else if (rotation == Surface.ROTATION_270) {
            orientationMapper = new Rotation3Mapper();
        }

        Intent intent = getIntent();
        Logger.logObject(intent);

        previousSlot = new PhotoSlot();
        currentSlot = new PhotoSlot();
        nextSlot = new PhotoSlot();

        currentSlot.file = new File(intent.getStringExtra("current_file_path"));

        targetFolder = intent.getStringExtra("target_folder_path");
        handler = new Handler();

        this.gestureDetector = new GestureDetector(this,
                                                   this.swipeListener);

        // SE再生
        SoundEffectManager.getInstance().play(3);

        Logger.logFlag((currentSlot.file != null));

        // startupTask keeps the reference that closeActivity cancels and onTouchEvent polls
        // through isLoaded.
        startupTask = new StartupTask(currentSlot.file);
        loadExecutor.submit(startupTask);

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        // The four back buttons (one per orientation, of which onSensorChanged shows one) all
        // close the activity. Listeners are attached only if all four views exist.
        View.OnClickListener backListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeActivity(null);
            }
        };

        ImageView buttonL0 = (ImageView) findViewById(R.id.imageview_photofileplay_button_l0);
        ImageView buttonL90 = (ImageView) findViewById(R.id.imageview_photofileplay_button_l90);
        ImageView buttonL180 = (ImageView) findViewById(R.id.imageview_photofileplay_button_l180);
        ImageView buttonL270 = (ImageView) findViewById(R.id.imageview_photofileplay_button_l270);

        if ((buttonL0 != null) && (buttonL90 != null) && (buttonL180 != null) && (buttonL270 != null)) {
            buttonL0.setOnClickListener(backListener);
            buttonL90.setOnClickListener(backListener);
            buttonL180.setOnClickListener(backListener);
            buttonL270.setOnClickListener(backListener);
        }

        // The four hint views open the current file with the external launcher.
        View.OnClickListener openListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFile();
            }
        };

        ImageView hintL0 = (ImageView) findViewById(R.id.imageview_photofileplay_hint_l0);
        ImageView hintL90 = (ImageView) findViewById(R.id.imageview_photofileplay_hint_l90);
        ImageView hintL180 = (ImageView) findViewById(R.id.imageview_photofileplay_hint_l180);
        ImageView hintL270 = (ImageView) findViewById(R.id.imageview_photofileplay_hint_l270);

        if ((hintL0 != null) && (hintL90 != null) && (hintL180 != null) && (hintL270 != null)) {
            hintL0.setOnClickListener(openListener);
            hintL90.setOnClickListener(openListener);
            hintL180.setOnClickListener(openListener);
            hintL270.setOnClickListener(openListener);
        }

        final ImageView arrowLeft = (ImageView) findViewById(R.id.imageview_photofileplay_left);
        final ImageView arrowRight = (ImageView) findViewById(R.id.imageview_photofileplay_right);
        final ImageView arrowUp = (ImageView) findViewById(R.id.imageview_photofileplay_up);
        final ImageView arrowDown = (ImageView) findViewById(R.id.imageview_photofileplay_down);

        // Handles taps on the four arrows. Arrows only act while the surface is not busy, so a tap
        // during a slide is ignored, and each arrow acts only in the two orientations where
        // updateControls can show it.
        View.OnClickListener arrowListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final NcbPhotoLargeImageSurface imageSurface = (NcbPhotoLargeImageSurface) findViewById(R.id.surfaceview_photofileplay_large_image);

                if ((imageSurface != null) && !imageSurface.isBusy()) {
                    if (view.equals(arrowLeft)) {
                        if (orientation == 2) {
                            if (currentIndex > 0) {
                                if (previousSlot.file != null) {
                                    showPreviousFile();
                                }
                            }
                        } else if (orientation == 3) {
                            if (currentIndex < PhotoListManager.getInstance().getCount() - 1) {
                                if (nextSlot.file != null) {
                                    showNextFile();
                                }
                            }
                        } else {
                            Logger.logVoid();
                        }
                    } else if (view.equals(arrowRight)) {
                        if (orientation == 2) {
                            if (currentIndex < PhotoListManager.getInstance().getCount() - 1) {
                                if (nextSlot.file != null) {
                                    showNextFile();
                                }
                            }
                        } else if (orientation == 3) {
                            if (currentIndex > 0) {
                                if (previousSlot.file != null) {
                                    showPreviousFile();
                                }
                            }
                        } else {
                            Logger.logVoid();
                        }
                    } else if (view.equals(arrowUp)) {
                        if (orientation == 0) {
                            if (currentIndex > 0) {
                                if (previousSlot.file != null) {
                                    showPreviousFile();
                                }
                            }
                        } else if (orientation == 1) {
                            if (currentIndex < PhotoListManager.getInstance().getCount() - 1) {
                                if (nextSlot.file != null) {
                                    showNextFile();
                                }
                            }
                        } else {
                            Logger.logVoid();
                        }
                    } else if (view.equals(arrowDown)) {
                        if (orientation == 0) {
                            if (currentIndex < PhotoListManager.getInstance().getCount() - 1) {
                                if (nextSlot.file != null) {
                                    showNextFile();
                                }
                            }
                        } else if (orientation == 1) {
                            if (currentIndex > 0) {
                                if (previousSlot.file != null) {
                                    showPreviousFile();
                                }
                            }
                        } else {
                            Logger.logVoid();
                        }
                    }
                }
            }
        };

        if ((arrowLeft != null) && (arrowRight != null) && (arrowUp != null) && (arrowDown != null)) {
            arrowLeft.setOnClickListener(arrowListener);
            arrowRight.setOnClickListener(arrowListener);
            arrowUp.setOnClickListener(arrowListener);
            arrowDown.setOnClickListener(arrowListener);
        }
    }

    /**
     * Unregisters the sensors and the device listener; when deviceRemoved is true, this step is
     * skipped and the activity has already started closing.
     */
    @Override
    protected void onPause() {
        if (!deviceRemoved) {
            if (sensorListening) {
                sensorManager.unregisterListener(this);
                sensorListening = false;
            }

            RemoteDeviceCache.removeStatusListener(sessionListener);
        }

        super.onPause();
    }

    /**
     * Checks whether to close right away. Otherwise it re-adds the device listener, picks the roll
     * mapper for the current rotation, and registers the sensors when auto-rotate is on and
     * FULL_SENSOR is not requested, or resets to orientation 0 when they are not used.
     */
    @Override
    protected void onResume() {
        super.onResume();

        deviceRemoved = this.shouldSkipDialog(true);

        if (deviceRemoved) {
            closeActivity(null);
        } else {
            resetPending();
            // デバイス状態の変更通知
            RemoteDeviceCache.addStatusListener(sessionListener);

            int rotation = getWindowManager().getDefaultDisplay().getRotation();

            if (rotation == Surface.ROTATION_0) {
                orientationMapper = new Rotation0Mapper();
            } else if (rotation == Surface.ROTATION_90) {
                orientationMapper = new Rotation1Mapper();
            } else if (rotation == Surface.ROTATION_180) {
                orientationMapper = new Rotation2Mapper();
            } else if (rotation == Surface.ROTATION_270) {
                orientationMapper = new Rotation3Mapper();
            }

            if (!onPlaybackStopped()) {
                int accelerometerMode = 0;

                try {
                    accelerometerMode = Settings.System.getInt(getContentResolver(),
                                                               Settings.System.ACCELEROMETER_ROTATION);
                } catch(Settings.SettingNotFoundException ex) {
                    Logger.logException(ex);
                }

                if (accelerometerMode != 0) {
                    List orientationSensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
                    Iterator orientationIterator = orientationSensors.iterator();

                    while (true) {
                        if (!orientationIterator.hasNext()) {
                            break;
                        }

                        Sensor sensor = (Sensor) orientationIterator.next();

                        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                            sensorManager.registerListener((SensorEventListener)this,
                                                           sensor,
                                                           SensorManager.SENSOR_DELAY_UI);
                        }
                        if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                            sensorManager.registerListener((SensorEventListener)this,
                                                           sensor,
                                                           SensorManager.SENSOR_DELAY_UI);
                        }
                    }

                    sensorListening = true;
                } else {
                    updateScreenSize();
                }
            } else {
                updateScreenSize();
            }
        }
    }

    /**
     * Turns each sensor update into a screen-relative orientation code. It combines the latest
     * gravity and magnetic readings into a rotation matrix remapped on X and Z, reads azimuth,
     * pitch and roll in whole degrees, drops readings with pitch beyond 60 degrees, and maps roll
     * through orientationMapper. A code that survives the debouncer updates the buttons, the
     * arrows and the surface.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!sensorLocked) {
            int newOrientation = orientation;

            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                geomagneticValues = event.values.clone();
            } else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                gravityValues = event.values.clone();
            }

            if ((geomagneticValues != null) && (gravityValues != null)) {
                SensorManager.getRotationMatrix(rotationMatrix,
                                                inclinationMatrix,
                                                gravityValues,
                                                geomagneticValues);
                // Remapping to the X and Z axes measures the angles against an upright screen, so
                // roll follows the turn of the device in the screen plane.
                SensorManager.remapCoordinateSystem(rotationMatrix,
                                                    SensorManager.AXIS_X,
                                                    SensorManager.AXIS_Z,
                                                    remappedMatrix);
                SensorManager.getOrientation(remappedMatrix, orientationAngles);

                float rawAzimuth = orientationAngles[0];
                // Math.floor on degrees rounds toward negative infinity: -44.5 degrees becomes
                // -45, which Rotation0Mapper already places in the -135 to -45 range.
                int deg_azimuth = (int) Math.floor(Math.toDegrees(rawAzimuth));

                float rawPitch = orientationAngles[1];
                int deg_pitch = (int) Math.floor(Math.toDegrees(rawPitch));

                float rawRoll = orientationAngles[2];
                int deg_roll = (int) Math.floor(Math.toDegrees(rawRoll));

                // Outside -60 to 60 degrees of pitch, roll does not give a clear orientation. The
                // debouncer is reset, so a stable reading is needed again afterwards.
                if ((deg_pitch < -60) || (deg_pitch > 60)) {
                    debouncer.reset();
                    return;
                }

                int candidate = orientationFromAngles(deg_azimuth, deg_pitch, deg_roll);
                if (!debouncer.shouldApply(candidate)) {
                    return;
                }

                newOrientation = candidate;

                // No sound for the first applied code; after that, a change plays the portrait
                // sound for 0 or 1 and the landscape sound for 2 or 3.
                if (!firstOrientation) {
                    if (newOrientation != orientation) {
                        if ((newOrientation == 0) || (newOrientation == 1)) {
                            SoundEffectManager.getInstance().play(17);
                        } else if ((newOrientation == 2) || (newOrientation == 3)) {
                            SoundEffectManager.getInstance().play(16);
                        }
                    }
                }

                orientation = newOrientation;

                // Exactly one back button is visible: the one matching the new code.
                ImageView buttonL0 = (ImageView) findViewById(R.id.imageview_photofileplay_button_l0);
                ImageView buttonL90 = (ImageView) findViewById(R.id.imageview_photofileplay_button_l90);
                ImageView buttonL180 = (ImageView) findViewById(R.id.imageview_photofileplay_button_l180);
                ImageView buttonL270 = (ImageView) findViewById(R.id.imageview_photofileplay_button_l270);

                if (orientation == 0) {
                    buttonL0.setVisibility(View.VISIBLE);
                    buttonL90.setVisibility(View.INVISIBLE);
                    buttonL180.setVisibility(View.INVISIBLE);
                    buttonL270.setVisibility(View.INVISIBLE);
                } else if (orientation == 1) {
                    buttonL0.setVisibility(View.INVISIBLE);
                    buttonL90.setVisibility(View.VISIBLE);
                    buttonL180.setVisibility(View.INVISIBLE);
                    buttonL270.setVisibility(View.INVISIBLE);
                } else if (orientation == 2) {
                    buttonL0.setVisibility(View.INVISIBLE);
                    buttonL90.setVisibility(View.INVISIBLE);
                    buttonL180.setVisibility(View.VISIBLE);
                    buttonL270.setVisibility(View.INVISIBLE);
                } else if (orientation == 3) {
                    buttonL0.setVisibility(View.INVISIBLE);
                    buttonL90.setVisibility(View.INVISIBLE);
                    buttonL180.setVisibility(View.INVISIBLE);
                    buttonL270.setVisibility(View.VISIBLE);
                }

                updateControls();

                NcbPhotoLargeImageSurface imageSurface = (NcbPhotoLargeImageSurface) findViewById(R.id.surfaceview_photofileplay_large_image);

                if (imageSurface != null) {
                    imageSurface.setOrientationType(orientation);
                }

                if ((orientation == 2) || (orientation == 3)) {
                    float tmpTouchStartX = touchStartX;

                    touchStartY = touchStartX;
                    touchStartX = tmpTouchStartX;
                }

                firstOrientation = false;
            }
        }
    }

    /**
     * Handles drag navigation on the large image. The surface's on-screen centre and a threshold
     * of half its width (half its height in codes 2 and 3, with the centre axes swapped) are
     * worked out first. Touches are ignored while the surface is busy or before StartupTask has
     * finished, and a fling taken by the gesture detector skips the rest.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = true;
        Rect bounds = new Rect();
        NcbPhotoLargeImageSurface imageSurface =
            (NcbPhotoLargeImageSurface) findViewById(R.id.surfaceview_photofileplay_large_image);

        imageSurface.getGlobalVisibleRect(bounds);

        int centerX = bounds.centerX();
        int centerY = bounds.centerY();
        // A drag has to cover more than this to change files. Example: a surface 1080 px wide
        // gives 540, so a 600 px drag to the right steps back.
        int touchTolerance = imageSurface.getWidth() / 2;

        if ((orientation == 2) || (orientation == 3)) {
            touchTolerance = imageSurface.getHeight() / 2;
            centerX = bounds.centerY();
            centerY = bounds.centerX();
        }

        if ((imageSurface != null) && !imageSurface.isBusy() && (startupTask != null) && (startupTask.isLoaded()))
        {
            if (!this.gestureDetector.onTouchEvent(event)) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    recordTouchStart(event);

                    // A press within 39 px of the centre on both axes counts as a possible tap on
                    // the surface.
                    if (touchStartX > centerX - 39 && touchStartX < centerX + 39 && touchStartY > centerY - 39 && touchStartY < centerY + 39) {
                        imageSurface.setTouch(true);
                    }

                    // Touching the screen brings the arrows back and restarts their hide timer.
                    updateControls();
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    float swipeX = getSwipeX(event);
                    float swipeY = getSwipeY(event);

                    // Moving more than 39 px on either axis ends the tap candidate.
                    if (imageSurface.isTouch() && (Math.abs(swipeX) > 39 || Math.abs(swipeY) > 39)) {
                        imageSurface.setTouch(false);
                    }

                    // A drag toward a missing neighbour returns before setOffset, so at the first
                    // or last file the image does not follow the finger that way.
                    if (swipeX > 0) {
                        if (currentIndex <= 0 || previousSlot.file == null) {
                            return result;
                        }
                    } else {
                        if (currentIndex >= PhotoListManager.getInstance().getCount() - 1 || nextSlot.file == null) {
                            return result;
                        }
                    }

                    imageSurface.setOffset(swipeX, 0);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    boolean wasTouch = imageSurface.isTouch();
                    imageSurface.setTouch(false);

                    result = true;

                    float swipeX = getSwipeX(event);
                    float swipeY = getSwipeY(event);

                    // A tap that moved less than 78 px opens a non-image file in the external
                    // player instead of navigating; an image tap goes on to the distance check
                    // below.
                    if (wasTouch) {
                        if (Math.abs(swipeX) < 78 && Math.abs(swipeY) < 78) {
                            if (!currentSlot.isImage) {
                                openFile();
                                imageSurface.setAnimated(false);
                                return result;
                            }
                        }
                    }

                    // A drag over the threshold steps in its direction if that neighbour exists.
                    // Any shorter drag sets the surface to animate back to rest.
                    if (Math.abs(swipeX) > touchTolerance) {
                        if (swipeX > 0) {
                            if (currentIndex > 0 && previousSlot.file != null) {
                                showPreviousFile();
                            }
                        } else if (swipeX < 0) {
                            if (currentIndex < PhotoListManager.getInstance().getCount() - 1 && nextSlot.file != null) {
                                showNextFile();
                            }
                        } else {
                            imageSurface.setAnimated(true);
                        }
                    } else {
                        imageSurface.setAnimated(true);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    imageSurface.setTouch(false);
                    imageSurface.setAnimated(true);
                }
            }
        } else {
            result = super.onTouchEvent(event);
        }

        return result;
    }
}
