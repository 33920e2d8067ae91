/*
 * Draws a three-slot photo strip (previous, current, next) onto a translucent SurfaceView, redrawn
 * by a background loop that starts when the surface is created and stops when it is destroyed.
 * Callers fill slots with setImage, drag them with setOffset, and then either slide to a neighbour
 * with slideImages or snap back with setAnimated; each frame reads the slots and the shared
 * offset, rotation angle, scale and overlay alpha fields. Slot contents are changed under the
 * slots monitor, while short-lived worker threads step the offsets, angle and scale as plain
 * fields. surfaceChanged must run before slideImages or setOrientationType, because both read
 * displayRect, which it creates.
 */
package com.ralverio.nasneaccess.common.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.CompatUtils;
import com.ralverio.nasneaccess.common.Logger;

/**
 * 大きなサイズの画像を表示するサーフェース．
 */
public class NcbPhotoLargeImageSurface extends SurfaceView implements SurfaceHolder.Callback, Runnable
{
    /** 画像表示領域に対する画像の表示割合 */
    private static final float RATIO = 0.9F;

    /** 読み込み中アイコンの回転開始角度 */
    private static final int ARROW_START_POSITION = 0;

    /** 読み込み中アイコンの回転終了角度 */
    private static final int ARROW_END_POSITION = 360;

    /** 読み込み中アイコンの回転一周時間 */
    private static final float ARROW_PERIOD = 800.0F;

    /** 読み込み中アイコンの回転速度 */
    private static final float ARROW_SPINNING_SPEED = (ARROW_END_POSITION - ARROW_START_POSITION) / ARROW_PERIOD;

    /** オーバーレイのアルファ値 */
    private static final int DEFAULT_OVERLAY_ALPHA = 255;

    /** 透明率の減少度合い */
    private static final int ALPHA_STEP_SIZE = 51;

    /** 表示更新のウェイト時間 */
    private static final int FRAME_WAIT_TIME = 20;

    /** スライド中かどうか */
    private boolean scrolling = false;

    /** 回転中か */
    private boolean rotating = false;

    /** 描画用ペイント */
    private Paint paint = null;

    /** 背景色 */
    private int backgroundColor = 0x00000000;

    /** サーフェースに対するホルダ */
    private SurfaceHolder holder = null;

    /** サーフェースの幅 */
    private int surfaceWidth = 0;

    /** サーフェースの高さ */
    private int surfaceHeight = 0;

    /** スライド中のオフセットＸ */
    private float offsetX = 0.0F;

    /** スライド中のオフセットＹ */
    private float offsetY = 0.0F;

    /** 画面回転用補正角度 */
    private float rotationAngle = 0.0F;

    /** 回転中の画像の拡大率，0だった場合はフィットスクリーンで表示する */
    private float scale = 0.0F;

    /** オーバーレイの透明率 */
    private int overlayAlpha = 0;

    /** タッチ中の取り扱い */
    private boolean touch = false;

    /** 描画スレッド */
    private Thread thread = null;

    /** 画面の傾き */
    private int orientation = 0;

    /** 表示領域 */
    private Rect displayRect = null;

    /** 読み込み中アイコン */
    private Bitmap loadingIcon = null;

    /** プレースホルダーアイコン */
    private Bitmap placeholderBitmap = null;

    /** ＜＞アイコン */
    private Bitmap arrowBitmap = null;

    /** ＜＞アイコン(押下) */
    private Bitmap arrowPressedBitmap = null;

    /** 表示スロット(左・中央・右) */
    private ImageSlot slots[] = new ImageSlot[3];

    /** 回転中に保留する中央スロット */
    private ImageSlot pendingSlot = new ImageSlot();

    /** スレッドが走っているか */
    private boolean running = false;

    /**
     * コンストラクタ．
     * 
     * @param context コンテキスト
     */
    public NcbPhotoLargeImageSurface(Context context)
    {
        // Delegates with null attributes so that slot creation, bitmap decoding and callback
        // registration happen in one place; the log call runs only after that setup finishes.
        this(context, null);

        Logger.logVoid();
    }

    /**
     * コンストラクタ．
     * 
     * @param context コンテキスト
     * @param attrs 属性
     */
    public NcbPhotoLargeImageSurface(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Every slot starts out cleared (fitScreen false, centered true, no images), so until
        // setImage fills them drawFrame shows the loading icon in all three positions.
        for (int i = 0; i < slots.length; i++)
        {
            slots[i] = new ImageSlot();
        }

        // Each bitmap is decoded once here. The spinner is used by drawLoadingIcon and the
        // placeholder and arrows by drawArrows, and setOrientationType also reads the placeholder
        // size when the centre slot is not in centered mode.
        this.loadingIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ncb_photo_loading);
        this.placeholderBitmap = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.ncb_portable_no_image_placeholder);

        this.arrowBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ncb_arrow_s);
        this.arrowPressedBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ncb_arrow_s_press);
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // This colour fills the surface once in surfaceChanged and again at the start of every
        // frame in drawFrame.
        this.backgroundColor = CompatUtils.getColor(getContext(), R.color.ncb_photo_viewer_background);

        // 透過したいのでバッファフォーマットを変更する
        getHolder().setFormat(android.graphics.PixelFormat.TRANSLUCENT);

        // コールバックの設定
        getHolder().addCallback(this);
    }

    /**
     * 画像をセットする．
     * 
     * @param index スロットインデックス 1ならば表示中
     * @param secondaryImage オーバレイ画像(nullで変更なし)
     * @param image 表示画像(nullで変更なし)
     * @param fitScreen フィットスクリーン表示のフラグ
     * @param centered 中央表示のフラグ
     */
    public void setImage(final int index, final Drawable secondaryImage, final Drawable image,
            final boolean fitScreen, final boolean centered)
    {
        // サーフェスインデックスを調べる
        if (index <= 2)
        {
            // Calls with an index above 2 skip this whole block and change nothing; each call that
            // passes the check is logged with its flags and image.
            Logger.logWarning("NcbPhotoLargeImageSurface", "setImage " + index + ", " + fitScreen
                    + ", " + centered + ", " + image);

            // 現在回転中で、表示画像となる場合は一度回転待ち
            if (this.rotating && index == 1 && image != null)
            {
                // 保留用のスロットにセットする
                this.pendingSlot.fitScreen = fitScreen;
                // While a rotation runs, a new main image for the centre is parked in pendingSlot
                // so that the animation keeps the scale it derived from the old bitmap. The
                // rotation thread, or the no-bitmap shortcut in setOrientationType, later moves it
                // into slot 1. In this path secondaryImage is not stored at all.
                this.pendingSlot.centered = centered;
                this.pendingSlot.image = image;
            }
            else
            {
                // スロット状態を切り替える
                synchronized (this.slots)
                {
                    // スロットを更新する
                    this.slots[index].fitScreen = fitScreen;
                    // The two layout flags are always overwritten, even when both images are null,
                    // so a call that passes null images only switches how the existing images are
                    // drawn.
                    this.slots[index].centered = centered;

                    if (image != null)
                    {
                        // A null argument means "keep the current image", so this method cannot
                        // clear an image; recycleCurrentImage and the slot shifts in slideImages
                        // are what empty slots.
                        this.slots[index].image = image;
                    }

                    if (secondaryImage != null)
                    {
                        this.slots[index].secondaryImage = secondaryImage;
                    }

                    // 中央スロットに両方の画像があればオーバーレイのアルファ値を設定する
                    if (index == 1 && this.slots[index].image != null
                            && this.slots[index].secondaryImage != null)
                    {
                        // At 255 the overlay covers the main image completely. The render loop
                        // then subtracts 51 per frame, giving 255, 204, 153, 102, 51, 0, so the
                        // overlay fades out over five frames.
                        this.overlayAlpha = DEFAULT_OVERLAY_ALPHA;
                    }
                }
            }
        }
    }

    /**
     * オフセットをセットする．
     * 
     * @param x オフセットＸ
     * @param y オフセットＹ
     */
    public void setOffset(final float x, final float y)
    {
        // No lock is taken; the next frame picks these values up through every matrix builder,
        // which adds offsetX and offsetY to each slot's position.
        this.offsetX = x;
        this.offsetY = y;
    }

    /**
     * 画像を現在地を中心にスライドさせる．
     * 
     * @param fromId 現在表示中の画像
     */
    public void slideImages(final int fromId)
    {
        // displayRect is created only in surfaceChanged, so calling this earlier throws a
        // NullPointerException. The slide distance defaults to one display-rect width.
        int offset = this.displayRect.width();

        // スロットの状態を更新する
        synchronized (this.slots)
        {
            // fromId 0 means the previous image becomes current: centre moves to the right slot,
            // left moves to the centre, and the left slot is emptied and waits for setImage(0,
            // ...). copyFrom copies Drawable references, so no bitmap is duplicated.
            if (fromId == 0)
            {
                // 右位置のスロットを一つずらす(スロット中央→右)
                this.slots[2].copyFrom(this.slots[1]);

                // ２重読み込み防止
                if (!this.slots[2].fitScreen)
                {
                    // Unless it is shown at native size, the old centre keeps only its
                    // secondaryImage when it moves aside. drawFrame then draws that, or the
                    // loading icon if it is also null, instead of the full image.
                    this.slots[2].image = null;
                }

                // 元の左位置のスロットを一つずらす(スロット左→中央)
                this.slots[1].copyFrom(this.slots[0]);

                // 左位置のスロットをクリアする
                this.slots[0].clear();

                // These logs record the slot layout right after the shift, with the flags and
                // images of all three slots.
                Logger.logWarning("NcbPhotoLargeImageSurface", "slideImages previous");
                Logger.logWarning("NcbPhotoLargeImageSurface", "image previous : "
                        + this.slots[0].centered + ", " + this.slots[0].image);
                Logger.logWarning("NcbPhotoLargeImageSurface", "image current : "
                        + this.slots[1].centered + ", " + this.slots[1].image);
                Logger.logWarning("NcbPhotoLargeImageSurface", "image next : "
                        + this.slots[2].centered + ", " + this.slots[2].image);
            }
            else if (fromId == 2)
            {
                // 左のスロットを一つずらす(スロット中央→左)
                this.slots[0].copyFrom(this.slots[1]);

                // ２重読み込み防止
                if (!this.slots[0].fitScreen)
                {
                    // Mirrors the fromId 0 case: only a native-size centre keeps its main image
                    // when it moves to the left slot.
                    this.slots[0].image = null;
                }

                // 元の右位置のスロットを一つずらす(スロット右→中央)
                this.slots[1].copyFrom(this.slots[2]);

                // 右位置のスロットをクリアする
                this.slots[2].clear();

                Logger.logWarning("NcbPhotoLargeImageSurface", "slideImages next");
                Logger.logWarning("NcbPhotoLargeImageSurface", "image previous : "
                        + this.slots[0].centered + ", " + this.slots[0].image);
                Logger.logWarning("NcbPhotoLargeImageSurface", "image current : "
                        + this.slots[1].centered + ", " + this.slots[1].image);
                Logger.logWarning("NcbPhotoLargeImageSurface", "image next : "
                        + this.slots[2].centered + ", " + this.slots[2].image);
            }
            else
            {
                // Any other fromId leaves the slots unchanged, but the overlay reset and the
                // offset rebasing below still run; with a zero offset, the final branch pushes
                // offsetX positive.
                Logger.logVoid();
            }

            // スライド中ならばオーバーレイのアルファ値を変更する
            if (this.slots[1].image != null && this.slots[1].secondaryImage != null)
            {
                // The overlay is restarted only when the new centre holds both images; otherwise
                // it is hidden at once, so no half-faded overlay carries over from the previous
                // image.
                this.overlayAlpha = DEFAULT_OVERLAY_ALPHA;
            }
            else
            {
                this.overlayAlpha = 0;
            }

            // 横の場合は縦(高さ)にオフセットする
            if (this.orientation == 2 || this.orientation == 3)
            {
                // Orientations 2 and 3 map to 90 and 270 degrees, so the rotated canvas lays the
                // strip along the display rect's height, and one slot step equals that height.
                offset = this.displayRect.height();
            }
        }

        // たとえば左側にすでに一度スワイプしていてピッタリが当初位置からずれている場合に所望の位置にスロットの中心をもってくるように補正する
        if (this.offsetX > 0)
        {
            // Rebases the offset so the new centre starts exactly where it was on screen, then
            // animates to zero. Example: width 900, dragged right to offsetX 300 toward the
            // previous image; that image sat at -900 + 300 = -600, so offsetX becomes -(900 - 300)
            // = -600.
            this.offsetX = -(offset - this.offsetX);
        }
        else if (this.offsetX < 0)
        {
            // Example: width 900, dragged left to offsetX -300 toward the next image, which sat at
            // 900 - 300 = 600; offsetX becomes 900 + (-300) = 600, so the new centre does not
            // jump.
            this.offsetX = offset + this.offsetX;
        }
        else
        {
            // 逆方向にも補正する
            if (fromId == 0)
            {
                // With no drag, the new centre starts one full slot away: -900 when moving to the
                // previous image and +900 otherwise, for a width of 900. Only offsetX is rebased;
                // offsetY simply animates back to zero.
                this.offsetX = -(offset + this.offsetX);
            }
            else
            {
                this.offsetX = offset + this.offsetX;
            }
        }

        // アニメーションを起動する
        this.startSlideAnimation();
    }

    /**
     * オフセットを元に戻す．
     * 
     * @param animated 真ならばアニメーションで戻す
     */
    public void setAnimated(final boolean animated)
    {
        // When animated, the current offsets shrink to zero over about ten 20 ms frames; otherwise
        // both snap to zero and the next frame shows the slots at rest.
        if (animated)
        {
            this.startSlideAnimation();
        }
        else
        {
            this.offsetX = 0.0F;
            this.offsetY = 0.0F;
        }
    }

    /**
     * スクロール中か調べる．
     * 
     * @return スクロール中ならば真
     */
    public boolean isBusy()
    {
        // The non-short-circuit OR still just combines two flags; it is true while either a slide
        // thread or a rotation thread is active.
        return this.scrolling | this.rotating;
    }

    /**
     * TouchMoveかどうか調べる.
     * 
     * @return TouchMoveの場合はtrue
     */
    public boolean isTouch()
    {
        return this.touch;
    }

    /**
     * 現在の画像を破棄する．
     */
    public void recycleCurrentImage()
    {
        synchronized (this.slots)
        {
            if (this.slots[1].image != null)
            {
                ((BitmapDrawable) this.slots[1].image).getBitmap().recycle();
                // Recycling happens under the same monitor that drawFrame holds while drawing the
                // slots, so a frame cannot be mid-draw with this bitmap. After this, slot 1 draws
                // its overlay or the loading icon. The cast requires the image to be a
                // BitmapDrawable.
                this.slots[1].image = null;
            }
        }
    }

    /**
     * 表示位置をＸ軸方向に取得する．
     * 
     * @return x
     */
    public int getPositionX()
    {
        // The cast truncates toward zero, so -0.9 reads as 0.
        return (int) this.offsetX;
    }

    /**
     * 表示位置をＹ軸方向に取得する．
     * 
     * @return y
     */
    public int getPositionY()
    {
        return (int) this.offsetY;
    }

    /**
     * TouchMoveの状態を設定する.
     * 
     * @param touch isTouch
     */
    public void setTouch(final boolean touch)
    {
        // drawFrame reads this on every frame to pick the pressed arrow bitmap for the centre
        // slot's placeholder.
        this.touch = touch;
    }

    /**
     * 描画の管理スレッド．
     */
    @Override
    public void run()
    {
        // ループ
        while (this.running)
        {
            // オーバーレイのアルファ値を下げていく
            this.decreaseOverlayAlpha();

            // 画面を書き換える
            this.drawFrame();

            // 待機する
            SystemClock.sleep(FRAME_WAIT_TIME);
        }
    }

    /**
     * 画面の傾きを設定する．
     * 
     * @param targetRotate 向き情報
     */
    public void setOrientationType(final int targetRotate)
    {
        // Orientation values follow orientationToAngle: 0 is 0°, 1 is 180°, 2 is 90°, 3 is 270°,
        // and any other value is 0°. The monitor guards only this setup; the animation thread
        // started below runs outside it and re-takes the lock only to install a pending image.
        synchronized (this.slots)
        {
            // 現在の傾きと設定しようとしている傾きが違えばアニメーション
            if (this.orientation != targetRotate)
            {
                // 元の表示向き
                final int fromOrientation = this.orientation;

                // 表示向きを上書きする
                this.orientation = targetRotate;

                // 回転中の制御も行う
                this.rotating = true;

                // 回転アニメーション
                Logger.logWarning("NcbPhotoLargeImageSurface", "setOrientationType : "
                        + fromOrientation + " -> " + this.orientation);

                // These dimensions feed computeFitScale for both orientations, so the image grows
                // or shrinks smoothly while the canvas turns.
                int bitmapWidth;
                int bitmapHeight;

                // 中央のものがFitScreen以外なら拡大縮小アニメーション
                if (this.slots[1].centered)
                {
                    // 拡大縮小アニメーションは画像がある場合に限る
                    Bitmap targetBitmap = null;
                    // A centered slot is measured by its main image, or by its overlay when only
                    // the overlay has arrived; both casts require BitmapDrawable instances.
                    if (this.slots[1].image != null)
                    {
                        targetBitmap = ((BitmapDrawable) this.slots[1].image).getBitmap();
                    }
                    else if (this.slots[1].secondaryImage != null)
                    {
                        targetBitmap = ((BitmapDrawable) this.slots[1].secondaryImage).getBitmap();
                    }

                    if (targetBitmap == null)
                    {
                        // 保留中の画像があれば中央スロットに反映して回転を即座に終える
                        if (this.pendingSlot.image != null)
                        {
                            // The current thread already holds this monitor, and Java monitors are
                            // reentrant, so this nested block does not block.
                            synchronized (this.slots)
                            {
                                this.slots[1].fitScreen = this.pendingSlot.fitScreen;
                                this.slots[1].centered = this.pendingSlot.centered;
                                this.slots[1].image = this.pendingSlot.image;
                                this.pendingSlot.clear();
                            }
                        }

                        // With nothing to animate, the canvas jumps straight to the final angle
                        // and rotating is cleared before returning; scale is not touched on this
                        // path.
                        this.rotationAngle = this.orientationToAngle(this.orientation);
                        this.rotating = false;
                        return;
                    }
                    else
                    {
                        // The measured bitmap's pixel size becomes the basis for the start and end
                        // fit scales.
                        bitmapWidth = targetBitmap.getWidth();
                        bitmapHeight = targetBitmap.getHeight();
                    }
                }
                else
                {
                    // アイコンは画像読み込み中とプレースホルダーなのでどちらでも中心配置
                    bitmapWidth = this.placeholderBitmap.getWidth();
                    // Whenever the centre is not in centered mode, including the native-size
                    // fitScreen case, the placeholder's size drives the scale animation.
                    bitmapHeight = this.placeholderBitmap.getHeight();
                }

                // アニメーションの開始終了角度を求める
                float start = this.orientationToAngle(fromOrientation);
                // Example: display rect 900×1600 and bitmap 1200×800. In orientation 0 the target
                // is 900×1600, so fitx 0.75 and fity 2.0 give 0.75. In orientation 2 the target is
                // 1600×900, so 1.333 and 1.125 give 1.125.
                final float startScale = this.computeFitScale(fromOrientation, bitmapWidth,
                        bitmapHeight);

                float end = this.orientationToAngle(this.orientation);
                final float endScale = this.computeFitScale(this.orientation, bitmapWidth,
                        bitmapHeight);

                // Going from 270° to 0° is treated as 270° to 360°, so the canvas turns +90°
                // instead of swinging back -270°.
                if (fromOrientation == 3 && this.orientation == 0)
                {
                    end = 360;
                }
                else if (fromOrientation == 0 && this.orientation == 3)
                {
                    // Going from 0° to 270° starts from 360°, so the turn is -90° instead of
                    // +270°.
                    start = 360;
                }

                // The change is split into ten equal steps of one 20 ms frame each. Example: 0° to
                // 90° gives 9° per frame, and scale 0.75 to 1.125 gives 0.0375 per frame.
                final float angleStep = (end - start) / 10.0F;
                final float scaleStep = (endScale - startScale) / 10.0F;
                final float fromAngle = start;
                final float toAngle = end;

                // A non-zero scale overrides createScaledMatrix's own fit for as long as the
                // animation runs; the side slots are not drawn while rotating is true.
                this.rotationAngle = start;
                this.scale = startScale;

                // オーバーレイを消す
                if (this.overlayAlpha > 0 && this.slots[1].secondaryImage != null)
                {
                    // Hiding the overlay at once means the rotation shows only the main image; a
                    // half-faded overlay is not turned along with it.
                    this.overlayAlpha = 0;
                }

                // 回転させる
                new Thread(new Runnable()
                {
                    // Each frame adds one step, then checks whether the angle has passed the
                    // target; the check clamps any floating-point overshoot to the exact end
                    // angle.
                    @Override
                    public void run()
                    {
                        boolean finished = false;

                        while (!finished)
                        {
                            // 待機する
                            SystemClock.sleep(FRAME_WAIT_TIME);

                            // ループ処理
                            NcbPhotoLargeImageSurface.this.rotationAngle += angleStep;
                            // These fields are written without a lock; the render loop draws with
                            // whatever values it reads on its next frame.
                            NcbPhotoLargeImageSurface.this.scale += scaleStep;

                            // 回転方向に応じて終了を判定する
                            if (fromAngle > toAngle)
                            {
                                // A falling angle (for example 90° to 0°) ends once the angle
                                // drops below the target.
                                if (NcbPhotoLargeImageSurface.this.rotationAngle < toAngle)
                                {
                                    NcbPhotoLargeImageSurface.this.rotationAngle = toAngle;
                                    // Resetting scale to 0 hands sizing back to
                                    // computeContainScale, which from now on uses the swapped
                                    // width and height of the new orientation.
                                    NcbPhotoLargeImageSurface.this.scale = 0.0F;

                                    // スロットを更新する
                                    if (NcbPhotoLargeImageSurface.this.pendingSlot.image != null)
                                    {
                                        // The image parked by setImage during the turn is
                                        // installed under the slots lock, then the parked slot is
                                        // cleared so it is not applied twice.
                                        synchronized (NcbPhotoLargeImageSurface.this.slots)
                                        {
                                            // 保留中の画像を中央スロットに反映する
                                            NcbPhotoLargeImageSurface.this.slots[1].fitScreen = NcbPhotoLargeImageSurface.this.pendingSlot.fitScreen;
                                            NcbPhotoLargeImageSurface.this.slots[1].centered = NcbPhotoLargeImageSurface.this.pendingSlot.centered;
                                            NcbPhotoLargeImageSurface.this.slots[1].image = NcbPhotoLargeImageSurface.this.pendingSlot.image;
                                            NcbPhotoLargeImageSurface.this.pendingSlot.clear();
                                        }
                                    }

                                    // Clearing the flag lets drawFrame draw the side slots again
                                    // and lets setImage write the centre slot directly.
                                    NcbPhotoLargeImageSurface.this.rotating = false;
                                    finished = true;
                                }
                            }
                            else
                            {
                                // A rising angle (for example 0° to 90°) ends once the angle
                                // exceeds the target.
                                if (NcbPhotoLargeImageSurface.this.rotationAngle > toAngle)
                                {
                                    NcbPhotoLargeImageSurface.this.rotationAngle = toAngle;
                                    // Same finish as the falling case: exact final angle,
                                    // automatic scale, pending image installed, then rotating
                                    // cleared.
                                    NcbPhotoLargeImageSurface.this.scale = 0.0F;

                                    // スロットを更新する
                                    if (NcbPhotoLargeImageSurface.this.pendingSlot.image != null)
                                    {
                                        synchronized (NcbPhotoLargeImageSurface.this.slots)
                                        {
                                            // 保留中の画像を中央スロットに反映する
                                            NcbPhotoLargeImageSurface.this.slots[1].fitScreen = NcbPhotoLargeImageSurface.this.pendingSlot.fitScreen;
                                            NcbPhotoLargeImageSurface.this.slots[1].centered = NcbPhotoLargeImageSurface.this.pendingSlot.centered;
                                            NcbPhotoLargeImageSurface.this.slots[1].image = NcbPhotoLargeImageSurface.this.pendingSlot.image;
                                            NcbPhotoLargeImageSurface.this.pendingSlot.clear();
                                        }
                                    }

                                    NcbPhotoLargeImageSurface.this.rotating = false;
                                    finished = true;
                                }
                            }
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Runs on each size or format change: stores the new size and holder, rebuilds displayRect,
     * and paints one background frame before the render loop's next frame.
     */
    @Override
    public void surfaceChanged(final SurfaceHolder surfaceHolder, final int pixelFormat,
            final int width, final int height)
    {
        // サーフェースの大きさを保存する
        this.surfaceWidth = width;
        // These sizes define the full area that drawFrame clears and fills, and the canvas centre
        // used for its rotation.
        this.surfaceHeight = height;

        // 描画用ホルダーを設定する
        this.holder = surfaceHolder;

        // クリッピングする矩形を取得する
        this.updateDisplayRect();

        // Logged so each size or format change of the surface appears in the log.
        Logger.logWarning("NcbPhotoLargeImageSurface", "surfaceChanged");

        // The background is painted right away so the new size shows the viewer colour before the
        // next frame is drawn.
        if (surfaceHolder != null)
        {
            // 背景色でサーフェースを塗りつぶす
            Canvas canvas = surfaceHolder.lockCanvas();
            this.paint.setColor(this.backgroundColor);
            canvas.drawRect(0, 0, this.surfaceWidth, this.surfaceHeight, this.paint);
            surfaceHolder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * The render loop runs on its own thread and keeps going while running is true; the holder it
     * draws with was stored by surfaceChanged.
     */
    @Override
    public void surfaceCreated(final SurfaceHolder surfaceHolder)
    {
        Logger.logWarning("NcbPhotoLargeImageSurface", "surfaceCreated");

        // サーフェースが作成されたので描画スレッドを起動する
        this.running = true;
        // A new Thread object is created on each surfaceCreated, because a finished thread cannot
        // be started again.
        this.thread = new Thread(this);
        this.thread.start();
    }

    /**
     * Clearing running and then joining means the caller returns only after the loop has left
     * drawFrame, so no frame is drawn onto a destroyed surface.
     */
    @Override
    public void surfaceDestroyed(final SurfaceHolder surfaceHolder)
    {
        Logger.logWarning("NcbPhotoLargeImageSurface", "surfaceDestroyed");

        // サーフェースが破棄されたので描画スレッドを停止する
        this.running = false;

        // スレッドの終了を待つ
        try
        {
            // This blocks the caller for at most one frame plus the 20 ms sleep.
            this.thread.join();
        }
        catch (InterruptedException e)
        {
            Logger.logException(e);
        }

        // The finished thread is dropped; surfaceCreated makes a fresh one the next time.
        this.thread = null;
    }

    /**
     * アニメーションを開始する．
     */
    private void startSlideAnimation()
    {
        // 画面のスクロール中とする
        this.scrolling = true;

        // オフセットをゼロに純減させる
        final float stepX = this.offsetX / 10.0F;
        // Each step is one tenth of the starting offset, so both axes reach zero together after
        // about ten 20 ms frames. Example: offsetX -600 gives stepX -60, so -540, -480 and so on
        // down to 0.
        final float stepY = this.offsetY / 10.0F;

        // アニメーションスレッドを作成
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // An axis already at zero has a step of 0; it falls into the else branch, sees
                // offset >= 0 on the first pass, and finishes at once.
                boolean finishedX = false;
                boolean finishedY = false;

                // The loop has no other exit; it ends only when both axes have been clamped to
                // zero.
                while (true)
                {
                    if (!finishedX)
                    {
                        // Ｘオフセットを更新していく
                        NcbPhotoLargeImageSurface.this.offsetX -= stepX;

                        // 完了チェック
                        if (stepX > 0)
                        {
                            // Clamping to exactly zero absorbs floating-point drift, so the slot
                            // comes to rest on its true position.
                            if (NcbPhotoLargeImageSurface.this.offsetX <= 0)
                            {
                                NcbPhotoLargeImageSurface.this.offsetX = 0;
                                finishedX = true;
                            }
                        }
                        else
                        {
                            if (NcbPhotoLargeImageSurface.this.offsetX >= 0)
                            {
                                NcbPhotoLargeImageSurface.this.offsetX = 0;
                                finishedX = true;
                            }
                        }
                    }

                    if (!finishedY)
                    {
                        // Ｙオフセットを更新していく
                        NcbPhotoLargeImageSurface.this.offsetY -= stepY;

                        // 完了チェック
                        if (stepY > 0)
                        {
                            if (NcbPhotoLargeImageSurface.this.offsetY <= 0)
                            {
                                NcbPhotoLargeImageSurface.this.offsetY = 0;
                                finishedY = true;
                            }
                        }
                        else
                        {
                            if (NcbPhotoLargeImageSurface.this.offsetY >= 0)
                            {
                                NcbPhotoLargeImageSurface.this.offsetY = 0;
                                finishedY = true;
                            }
                        }
                    }

                    // 両方完了していたら終わる
                    if (finishedX && finishedY)
                    {
                        // Breaking before the sleep lets scrolling clear as soon as the last step
                        // is applied.
                        break;
                    }

                    // 待機する
                    SystemClock.sleep(FRAME_WAIT_TIME);
                }

                // スクロール中ではない
                NcbPhotoLargeImageSurface.this.scrolling = false;
            }
        }).start();
    }

    /**
     * オーバレイのアルファ値を下げていく．
     */
    private void decreaseOverlayAlpha()
    {
        // オーバーレイのアルファ値を下げていく
        if (this.overlayAlpha > 0)
        {
            // overlayAlpha is only ever set to 255 or 0, and 255 = 5 × 51, so it falls exactly to
            // 0 and never goes negative.
            this.overlayAlpha -= ALPHA_STEP_SIZE;
        }
        else
        {
            // Covers the resting state, so the value stays at 0 between fades.
            this.overlayAlpha = 0;
        }
    }

    /**
     * 画面を書き換える．
     */
    private void drawFrame()
    {
        // ホルダが無ければ描画できない
        if (this.holder != null && this.displayRect != null)
        {
            // 表示領域
            int width = this.displayRect.width();
            // These sizes are the area that images are fitted into. For landscape orientations
            // they are swapped below, because the canvas is rotated.
            int height = this.displayRect.height();

            // キャンバス取得
            Canvas canvas = this.holder.lockCanvas();
            // lockCanvas can return null when the surface is not ready; the frame is then skipped
            // and the loop tries again after its sleep.
            if (canvas != null)
            {
                // 背景を塗る
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                // The surface uses a translucent format, so the canvas is first cleared fully and
                // then filled with the viewer colour.
                this.paint.setColor(this.backgroundColor);
                canvas.drawRect(0, 0, this.surfaceWidth, this.surfaceHeight, this.paint);
                // setColor also set the paint's alpha from the background colour, so it is reset
                // to opaque before the shared paint draws any bitmap.
                this.paint.setAlpha(255);

                // スロット中心位置
                int centerOffsetX = this.surfaceWidth;

                // 行列を一つ用意する
                Matrix mtx = new Matrix();

                // 行列のセンターに移動
                mtx.preTranslate(-this.surfaceWidth / 2, -this.surfaceHeight / 2);

                // キャンバス全体を回転させる
                mtx.postRotate(this.rotationAngle);

                // 回転後表示
                mtx.postTranslate(this.surfaceWidth / 2, this.surfaceHeight / 2);

                // キャンバスの行列をセットする
                canvas.setMatrix(mtx);

                // スロットを同期する
                synchronized (this.slots)
                {
                    // 現在の画面に合わせる
                    if (this.orientation == 2 || this.orientation == 3)
                    {
                        // In landscape the strip runs along the rotated canvas's x axis, which
                        // spans the surface height, so side slots are placed one surface height
                        // away.
                        width = displayRect.height();
                        height = displayRect.width();
                        centerOffsetX = this.surfaceHeight;
                    }

                    // ＜
                    if (!this.rotating)
                    {
                        // 読み込み中
                        if (this.slots[0].image == null && this.slots[0].secondaryImage == null)
                        {
                            // The left slot is drawn one full slot to the left and only when no
                            // rotation is in progress; with no images at all it shows the spinner.
                            this.drawLoadingIcon(canvas, width, height, -centerOffsetX, 0);
                        }
                        // FitScreen
                        else if (this.slots[0].fitScreen)
                        {
                            // fitScreen draws the main image at its native pixel size, centred,
                            // with no scaling; this path casts image, so it requires a main image,
                            // not only an overlay.
                            Bitmap bitmap = ((BitmapDrawable) this.slots[0].image).getBitmap();
                            Matrix matrix = this.createCenteredMatrix(bitmap.getWidth(),
                                    bitmap.getHeight(), -centerOffsetX, 0);
                            canvas.drawBitmap(bitmap, matrix, this.paint);
                        }
                        // 拡大縮小
                        else if (this.slots[0].centered)
                        {
                            // A centered slot falls back to its overlay when the main image has
                            // not arrived yet.
                            Bitmap bitmap;
                            if (this.slots[0].image != null)
                            {
                                bitmap = ((BitmapDrawable) this.slots[0].image).getBitmap();
                            }
                            else
                            {
                                bitmap = ((BitmapDrawable) this.slots[0].secondaryImage).getBitmap();
                            }
                            // The image is scaled to fit inside the display rect, or uses the
                            // rotation scale while one is running.
                            Matrix matrix = this.createScaledMatrix(width, height,
                                    bitmap.getWidth(), bitmap.getHeight(), -centerOffsetX, 0);
                            canvas.drawBitmap(bitmap, matrix, this.paint);
                        }
                        // ＜＞アイコン
                        else
                        {
                            // A slot that has an image but is neither fitScreen nor centered is
                            // shown as the placeholder with arrows.
                            this.drawArrows(canvas, width, height, -centerOffsetX, 0, false);
                        }
                    }

                    // ●
                    if (this.slots[1].image == null && this.slots[1].secondaryImage == null)
                    {
                        // The centre slot is always drawn, even during a rotation; it shows the
                        // spinning loading icon until it has either image.
                        this.drawLoadingIcon(canvas, width, height, 0, 0);
                    }
                    // FitScreen
                    else if (this.slots[1].fitScreen)
                    {
                        // Same native-size path as the side slots, with no slot offset.
                        Bitmap bitmap = ((BitmapDrawable) this.slots[1].image).getBitmap();
                        Matrix matrix = this.createCenteredMatrix(bitmap.getWidth(),
                                bitmap.getHeight(), 0, 0);
                        canvas.drawBitmap(bitmap, matrix, this.paint);
                    }
                    // 拡大縮小
                    else if (this.slots[1].centered)
                    {
                        // 画像がある場合
                        if (this.slots[1].image != null)
                        {
                            // The main image is drawn first, so the overlay below can fade out on
                            // top of it.
                            Bitmap bitmap = ((BitmapDrawable) this.slots[1].image).getBitmap();

                            Matrix matrix = this.createScaledMatrix(width, height,
                                    bitmap.getWidth(), bitmap.getHeight(), 0, 0);

                            // Drawn with the shared paint, whose alpha was reset to 255 for this
                            // frame.
                            canvas.drawBitmap(bitmap, matrix, this.paint);

                            // オーバーレイ画像をアルファ付きで重ねる
                            if (this.slots[1].secondaryImage != null)
                            {
                                // The overlay is fitted on its own, so an overlay bitmap of a
                                // different size still covers the same area as the main image.
                                bitmap = ((BitmapDrawable) this.slots[1].secondaryImage)
                                        .getBitmap();

                                matrix = createScaledMatrix(width, height, bitmap.getWidth(),
                                        bitmap.getHeight(), 0, 0);

                                // アルファ値をつける
                                Paint foregroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                                // A separate paint carries the fading alpha, so the shared paint
                                // stays opaque for everything drawn after it.
                                foregroundPaint.setAlpha(this.overlayAlpha);
                                canvas.drawBitmap(bitmap, matrix, foregroundPaint);
                            }
                        }
                        // オーバーレイ画像のみの場合はそれを表示する
                        else
                        {
                            // With only the overlay present it is drawn at full opacity;
                            // overlayAlpha affects only the case where both images exist.
                            Bitmap bitmap = ((BitmapDrawable) this.slots[1].secondaryImage)
                                    .getBitmap();

                            Matrix matrix = createScaledMatrix(width, height, bitmap.getWidth(),
                                    bitmap.getHeight(), 0, 0);

                            canvas.drawBitmap(bitmap, matrix, this.paint);
                        }
                    }
                    // ＜＞アイコン
                    else
                    {
                        // タッチ中は押下アイコンを表示する
                        this.drawArrows(canvas, width, height, 0, 0, this.touch);
                    }

                    // ＞
                    if (!this.rotating)
                    {
                        // 読み込み中
                        if (this.slots[2].image == null && this.slots[2].secondaryImage == null)
                        {
                            // The right slot is drawn one full slot to the right and, like the
                            // left slot, is skipped during rotation.
                            this.drawLoadingIcon(canvas, width, height, centerOffsetX, 0);
                        }
                        // FitScreen
                        else if (this.slots[2].fitScreen)
                        {
                            // Same native-size path, so it also requires a main image in the slot.
                            Bitmap bitmap = ((BitmapDrawable) this.slots[2].image).getBitmap();
                            Matrix matrix = this.createCenteredMatrix(bitmap.getWidth(),
                                    bitmap.getHeight(), centerOffsetX, 0);
                            canvas.drawBitmap(bitmap, matrix, this.paint);
                        }
                        // 拡大縮小
                        else if (this.slots[2].centered)
                        {
                            // The right slot uses the same overlay fallback as the left one.
                            Bitmap bitmap;
                            if (this.slots[2].image != null)
                            {
                                bitmap = ((BitmapDrawable) this.slots[2].image).getBitmap();
                            }
                            else
                            {
                                bitmap = ((BitmapDrawable) this.slots[2].secondaryImage).getBitmap();
                            }

                            // Placed at +centerOffsetX so it lines up one slot to the right of the
                            // centre.
                            Matrix matrix = this.createScaledMatrix(width, height,
                                    bitmap.getWidth(), bitmap.getHeight(), centerOffsetX, 0);

                            canvas.drawBitmap(bitmap, matrix, this.paint);
                        }
                        // ＜＞アイコン
                        else
                        {
                            // The right slot never shows the pressed arrows; only the centre
                            // reacts to touch.
                            this.drawArrows(canvas, width, height, centerOffsetX, 0, false);
                        }
                    }
                }

                // サーフェースを表示する
                this.holder.unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * 描画用クリッピング矩形を更新する．
     */
    private void updateDisplayRect()
    {
        // 表示領域
        Rect rect = new Rect();
        this.getGlobalVisibleRect(rect);

        // 実際にアニメーションするサイズ
        int width = this.surfaceWidth / 2;
        // Half sizes give the surface centre, and the rect extends 90% of each half in both
        // directions. Example: a 1080×1920 surface gives 486 and 864, so the rect is (54, 96,
        // 1026, 1824) and 972×1728 in size.
        int height = this.surfaceHeight / 2;

        // The rect is rebuilt from the stored surface size on every surfaceChanged, and all
        // drawing is centred on it.
        this.displayRect = new Rect(width - (int) (width * RATIO), height
                - (int) (height * RATIO), width + (int) (width * RATIO), height
                + (int) (height * RATIO));
    }

    /**
     * 読み込み中アイコンを描画する．
     * 
     * @param canvas キャンバス
     * @param width 表示領域幅
     * @param height 表示領域高さ
     * @param x オフセットＸ
     * @param y オフセットＹ
     */
    private void drawLoadingIcon(final Canvas canvas, final float width, final float height,
            final float x, final float y)
    {
        // 行列を一つ用意する
        Matrix mtx = new Matrix();

        // アイコンの中心位置
        float scaleWidth = this.loadingIcon.getWidth() / 2.0f;
        // The icon's half sizes are used both to rotate it about its own centre and to centre it
        // in the display rect.
        float scaleHeight = this.loadingIcon.getHeight() / 2.0f;

        // 配置する座標を計算する
        float dstWidth = displayRect.centerX() - scaleWidth;
        // These are the top-left coordinates that would centre the icon in the display rect.
        float dstHeight = displayRect.centerY() - scaleHeight;

        // 回転させる
        mtx.preTranslate(-scaleWidth, -scaleHeight);
        // Moving the icon's centre to the origin before rotating makes it spin in place instead of
        // orbiting around its corner.
        mtx.postRotate(this.getLoadingPosition());

        // 表示位置へ移動する
        mtx.postTranslate(dstWidth + scaleWidth + x + this.offsetX, dstHeight + scaleHeight + y
                + this.offsetY);

        // 描画する
        canvas.drawBitmap(this.loadingIcon, mtx, this.paint);
    }

    /**
     * ＜＞を描画する．
     * 
     * @param canvas キャンバス
     * @param width 表示領域幅
     * @param height 表示領域高さ
     * @param x オフセットＸ
     * @param y オフセットＹ
     * @param pressed プレス中の処理
     */
    private void drawArrows(final Canvas canvas, final float width, final float height,
            final float x, final float y, final boolean pressed)
    {
        // 行列を一つ用意する
        Matrix mtx = this.createScaledMatrix(width, height, this.placeholderBitmap.getWidth(),
                this.placeholderBitmap.getHeight(), x, y);

        // プレースホルダーを描画する
        canvas.drawBitmap(this.placeholderBitmap, mtx, this.paint);

        // 行列を一つ用意する
        mtx = new Matrix();

        // アイコンの中心位置
        float scaleWidth = this.arrowBitmap.getWidth() / 2.0f;
        // The arrows are centred on their own midpoint, in the same way as the loading icon but
        // without rotation.
        float scaleHeight = this.arrowBitmap.getHeight() / 2.0f;

        // 配置する座標を計算する
        float dstWidth = displayRect.centerX() - scaleWidth;
        // These are the top-left coordinates that would centre the arrow bitmap in the display
        // rect.
        float dstHeight = displayRect.centerY() - scaleHeight;

        // 中心を原点に合わせる
        mtx.preTranslate(-scaleWidth, -scaleHeight);

        // 表示位置へ移動する
        mtx.postTranslate(dstWidth + scaleWidth + x + this.offsetX, dstHeight + scaleHeight + y
                + this.offsetY);

        // 描画する
        if (pressed)
        {
            // The pressed variant uses the same matrix, so only the bitmap changes while a touch
            // move is active.
            canvas.drawBitmap(this.arrowPressedBitmap, mtx, this.paint);
        }
        else
        {
            // The normal arrow bitmap is drawn at the same place when there is no touch move.
            canvas.drawBitmap(this.arrowBitmap, mtx, this.paint);
        }

    }

    /**
     * 読み込み中アイコンの回転量を取得する．
     * 
     * @return 現在の回転量(0.0-360.0)
     */
    private float getLoadingPosition()
    {
        // Deriving the angle from the clock keeps the spin speed steady even when frames take
        // longer than 20 ms.
        long time = SystemClock.elapsedRealtime();
        // The phase is milliseconds within one 800 ms turn.
        long position = time % (int) ARROW_PERIOD;

        // Each millisecond adds 360 / 800 = 0.45°. Example: 12345 ms gives 12345 % 800 = 345, and
        // 345 × 0.45 = 155.25°.
        return (int) position * ARROW_SPINNING_SPEED;
    }

    /**
     * 画像表示中矩形にフィットさせて表示するための倍率を計算する．
     * 
     * @param orientation 画面の向き
     * @param width 画像の幅
     * @param height 画像の高さ
     * @return 拡大縮小率
     */
    private float computeFitScale(final int orientation, final int width, final int height)
    {
        // A zero result for an empty bitmap means "no fixed scale" in createScaledMatrix, which
        // then computes its own fit.
        float scaleRate = 0.0f;

        // Guarding the zero sizes here keeps computeContainScale from dividing by zero.
        if (width != 0 && height != 0)
        {
            // 表示領域
            int areaWidth = this.displayRect.width();
            int areaHeight = this.displayRect.height();
            int targetWidth;
            int targetHeight;

            // 横向きの場合は幅と高さを入れ替える
            if (orientation == 2 || orientation == 3)
            {
                // Landscape targets swap width and height because the canvas is turned by 90° or
                // 270°.
                targetWidth = areaHeight;
                targetHeight = areaWidth;
            }
            else
            {
                targetWidth = areaWidth;
                targetHeight = areaHeight;
            }

            // 必要縮尺を取得する
            scaleRate = this.computeContainScale(targetWidth, targetHeight, width, height);
        }

        return scaleRate;
    }

    /**
     * 画像をフィットさせるための表示行列を作成する．
     * 
     * @param areaWidth 画像表示領域の幅
     * @param areaHeight 画像表示領域の高さ
     * @param bmpWidth 画像の幅
     * @param bmpHeight 画像の高さ
     * @param x オフセットＸ
     * @param y オフセットＹ
     * @return 描画行列
     */
    private Matrix createScaledMatrix(final float areaWidth, final float areaHeight,
            final float bmpWidth, final float bmpHeight, final float x, final float y)
    {
        // 倍率を取得する
        float scale;
        // A positive scale means a rotation is in progress; every centered slot then uses the
        // animated scale so it grows or shrinks smoothly.
        if (this.scale > 0.0F)
        {
            scale = this.scale;
        }
        else
        {
            // Outside a rotation the image is fitted to the given area, which drawFrame has
            // already swapped for landscape.
            scale = this.computeContainScale(areaWidth, areaHeight, bmpWidth, bmpHeight);
        }

        // 配置する座標を計算する
        float dstWidth = displayRect.centerX() - bmpWidth * scale / 2.0f;
        // The scaled image is centred in the display rect. Example: centre (540, 960), bitmap
        // 1200×800 at scale 0.81 gives a 972×648 image placed at (54, 636).
        float dstHeight = displayRect.centerY() - bmpHeight * scale / 2.0f;

        // 拡縮行列を作成して戻す
        Matrix mtx = new Matrix();
        // The scale is applied about the origin first, then the post-translate moves the result,
        // so the offsets are not scaled.
        mtx.setScale(scale, scale);
        mtx.postTranslate(dstWidth + x + this.offsetX, dstHeight + y + this.offsetY);
        return mtx;
    }

    /**
     * 画像を中央に表示するための行列を作成する．
     * 
     * @param bmpWidth 画像の幅
     * @param bmpHeight 画像の高さ
     * @param x オフセットＸ
     * @param y オフセットＹ
     * @return 描画行列
     */
    private Matrix createCenteredMatrix(final float bmpWidth, final float bmpHeight,
            final float x, final float y)
    {
        // 配置する座標を計算する
        float dstWidth = displayRect.centerX() - bmpWidth / 2.0f;
        // The image is centred at its native size; the slot and slide offsets are added in the
        // translation below.
        float dstHeight = displayRect.centerY() - bmpHeight / 2.0f;

        // 移動行列を作成して戻す
        Matrix mtx = new Matrix();
        // A pure translation with no scale, so fitScreen images keep a 1:1 pixel size.
        mtx.postTranslate(dstWidth + x + this.offsetX, dstHeight + y + this.offsetY);
        return mtx;
    }

    /**
     * 画像を画面にフィットさせたときの縮尺を計算する．
     * 
     * @param areaWidth 画像表示領域の幅
     * @param areaHeight 画像表示領域の高さ
     * @param bmpWidth 画像の幅
     * @param bmpHeight 画像の高さ
     * @return 縮尺
     */
    private float computeContainScale(final float areaWidth, final float areaHeight,
            final float bmpWidth, final float bmpHeight)
    {
        float scale;
        // Each ratio is the scale that makes one side of the image exactly fill the area.
        float fitx = areaWidth / bmpWidth;
        float fity = areaHeight / bmpHeight;
        // The smaller ratio keeps the whole image inside the area. Example: 972/1200 = 0.81
        // against 1728/800 = 2.16 picks 0.81.
        if (fitx < fity)
        {
            scale = fitx;
        }
        else
        {
            scale = fity;
        }

        return scale;
    }

    /**
     * 向きの情報から角度を取得する．
     * 
     * @param orientation 向き情報
     * @return 回転角度
     */
    private float orientationToAngle(final int orientation)
    {
        // Maps orientation to canvas angle: 1 is 180°, 2 is 90°, 3 is 270°, and 0 or any other
        // value is 0°.
        if (orientation == 1)
        {
            return 180;
        }
        else if (orientation == 2)
        {
            return 90;
        }
        else if (orientation == 3)
        {
            return 270;
        }

        return 0;
    }

    /**
     * Holds one position's display mode and images. copyFrom copies references, so after a slide
     * two slots can point at the same Drawable.
     */
    private class ImageSlot
    {
        /** フィットスクリーンか */
        public boolean fitScreen = false;

        /** 中心に表示するか */
        public boolean centered = true;

        /** 主画像 */
        public Drawable image = null;

        /** Overlayする画像 */
        public Drawable secondaryImage = null;

        /** スロットを初期状態に戻す */
        public void clear()
        {
            // These are the same defaults as a new slot, so a cleared slot draws the loading icon.
            this.fitScreen = false;
            this.centered = true;
            this.image = null;
            this.secondaryImage = null;
        }

        /** 他のスロットの内容を写す */
        public void copyFrom(ImageSlot slot)
        {
            // All four fields are copied, so the target takes the source's layout mode as well as
            // its images.
            this.fitScreen = slot.fitScreen;
            this.centered = slot.centered;
            this.image = slot.image;
            this.secondaryImage = slot.secondaryImage;
        }
    }
}
