/*
 * Shows three photos side by side (previous, current and next) on a SurfaceView and draws them
 * from its own background thread, with drag offsets, a slide-and-settle animation, a rotation
 * animation between four orientation types and a cross-fade on the current photo. surfaceCreated
 * starts run(), which calls tickFade and drawFrame every 20 ms until surfaceDestroyed clears
 * m_bRunning and joins the thread. Callers fill slots through setImage, move the strip with
 * setOffset, and call slideImages to shift slots and settle back to centre. Each of these
 * animations runs on a short-lived thread of its own. Slot contents are guarded by the m_Slots
 * monitor, but offsets, angle, scale and fade alpha are written and read across threads without a
 * lock. m_VisibleRect stays null until surfaceChanged, so drawing and slideImages depend on that
 * callback having run.
 */
package com.ralverio.nasneaccess.common.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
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

public class NcbPhotoImageSurface extends SurfaceView
	implements SurfaceHolder.Callback, Runnable
{
	// Fields /////////////////////////////////////////////////////////////////

	private boolean m_bAnimating = false;
	/**
	 * True while the orientation animation thread runs. While set, drawFrame skips the side slots,
	 * and setImage parks a whole image for slot 1 in m_PendingSlot.
	 */
	private boolean m_bRotating = false;
	private Paint m_Paint = null;
	private int m_nBackgroundColor = 0x00000000;

	private SurfaceHolder m_Holder = null;
	private int m_nSurfaceWidth = 0;
	private int m_nSurfaceHeight = 0;
	/**
	 * Drag or slide displacement in pixels, added to the translation of every drawn slot. The
	 * settle animation drives it back to 0.
	 */
	private float m_fOffsetX = 0.f;
	private float m_fOffsetY = 0.f;
	/**
	 * Applied to the whole canvas around the surface centre in drawFrame.
	 */
	private float m_fRotationAngle = 0.f;
	/**
	 * When above 0 it replaces the fit ratio in createScaledMatrix. It is only nonzero during a
	 * rotation animation, which resets it to 0 on completion.
	 */
	private float m_fScale = 0.f;
	/**
	 * Alpha of slot 1's secondary drawable over its main drawable. 255 starts a fade, and tickFade
	 * removes 51 per frame, so the fade lasts five frames.
	 */
	private int m_nFadeAlpha = 0;

	/**
	 * One display position. drawable is the whole image and secondaryDrawable the part image;
	 * preScaled draws at native size, fitToScreen scales to fit, and neither draws the nav button.
	 * drawFrame casts both drawables to BitmapDrawable.
	 */
	private class PhotoSlot
	{
		public boolean preScaled = false;
		public boolean fitToScreen = true;
		public Drawable drawable = null;
		public Drawable secondaryDrawable = null;

		public void reset()
		{
			preScaled = false;
			fitToScreen = true;
			drawable = null;
			secondaryDrawable = null;
		}
		
		/**
		 * Copies the references, so two slots share the same drawables until one of them is reset.
		 */
		public void copyFrom(PhotoSlot src)
		{
			preScaled = src.preScaled;
			fitToScreen = src.fitToScreen;
			drawable = src.drawable;
			secondaryDrawable = src.secondaryDrawable;
		}
	}

	private boolean m_bTouchEnabled = false;
	private Thread m_DrawThread = null;
	/**
	 * Values 0 to 3, mapped by orientationToAngle to 0, 180, 90 and 270 degrees. Types 2 and 3
	 * swap the view's width and height.
	 */
	private int m_nOrientation = 0;
	/**
	 * Centred layout box set by updateBounds. It is null until the first surfaceChanged.
	 */
	private Rect m_VisibleRect = null;

	private Bitmap m_LoadingIcon = null;
	private Bitmap m_PlaceHolderIcon = null;
	private Bitmap m_NavIcon = null;
	private Bitmap m_NavIconPressed = null;

	/**
	 * Index 0 is drawn left, 1 centre and 2 right. The array object is also the lock for slot
	 * contents.
	 */
	private PhotoSlot[] m_Slots = new PhotoSlot[3];
	/**
	 * Holds a whole image for slot 1 that arrives mid-rotation. It is applied when the rotation
	 * ends.
	 */
	private PhotoSlot m_PendingSlot = new PhotoSlot();

	private boolean m_bRunning = false;

	// Public Methods /////////////////////////////////////////////////////////

	public NcbPhotoImageSurface(Context context)
	{
		// Runs only after the two-argument constructor has built the slots, icons and callback.
		this(context, null);

		Logger.logVoid();
	}

	public NcbPhotoImageSurface(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// The slots must exist before any setImage or drawFrame, which index them without null
		// checks.
		for (int i = 0; i < 3; i++)
		{
			m_Slots[i] = new PhotoSlot();
		}

		m_LoadingIcon = BitmapFactory.decodeResource(getResources(),
			R.drawable.common_ico_photoloading);
		m_PlaceHolderIcon = BitmapFactory.decodeResource(getResources(), 
			R.drawable.list_thumbnail_default);

		m_NavIcon = BitmapFactory.decodeResource(getResources(),
			R.drawable.transfer_ico_next);
		m_NavIconPressed = BitmapFactory.decodeResource(getResources(),
			R.drawable.transfer_ico_next_pressed);

		m_Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		m_nBackgroundColor = CompatUtils.getColor(getContext(), R.color.background);

		// A translucent format lets the CLEAR in drawFrame and a translucent background colour
		// show through.
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		// Registers this view so that the surface lifecycle starts, sizes and stops the draw
		// thread.
		getHolder().addCallback(this);
	}

	public void setOffset(float offsetX, float offsetY)
	{
		// The draw thread picks up the new values on its next frame.
		m_fOffsetX = offsetX;
		m_fOffsetY = offsetY;
	}

	public void slideImages(int direction)
	{
		// m_VisibleRect is dereferenced here, so this method throws if it is called before
		// surfaceChanged.
		int viewSize = m_VisibleRect.width();

		synchronized (m_Slots)
		{
			// Direction 0 moves everything one slot right, making previous the current image and
			// emptying slot 0. Direction 2 moves left and empties slot 2. Other values keep the
			// slots but still settle.
			if (direction == 0)
			{
				m_Slots[2].copyFrom(m_Slots[1]);
				m_Slots[1].copyFrom(m_Slots[0]);
				m_Slots[0].reset();
				
				Logger.logWarning("NcbPhotoImageSurface", "slideImages previous");
				Logger.logWarning("NcbPhotoImageSurface",
					"image previous : " + m_Slots[0].fitToScreen + ", " + m_Slots[0].drawable);
				Logger.logWarning("NcbPhotoImageSurface",
					"image current : " + m_Slots[1].fitToScreen + ", " + m_Slots[1].drawable);
				Logger.logWarning("NcbPhotoImageSurface",
					"image next : " + m_Slots[2].fitToScreen + ", " + m_Slots[2].drawable);
			}
			else if (direction == 2)
			{
				m_Slots[0].copyFrom(m_Slots[1]);
				m_Slots[1].copyFrom(m_Slots[2]);
				m_Slots[2].reset();

				Logger.logWarning("NcbPhotoImageSurface", "slideImages next");
				Logger.logWarning("NcbPhotoImageSurface",
					"image previous : " + m_Slots[0].fitToScreen + ", " + m_Slots[0].drawable);
				Logger.logWarning("NcbPhotoImageSurface",
					"image current : " + m_Slots[1].fitToScreen + ", " + m_Slots[1].drawable);
				Logger.logWarning("NcbPhotoImageSurface",
					"image next : " + m_Slots[2].fitToScreen + ", " + m_Slots[2].drawable);
			}
			else
			{
				Logger.logVoid();
			}

			// The new current slot starts a fade if it already holds both a part and a whole
			// image.
			if (m_Slots[1].drawable != null && m_Slots[1].secondaryDrawable != null)
			{
				m_nFadeAlpha = 255;
			}
			else
			{
				m_nFadeAlpha = 0;
			}

			// Orientation types 2 and 3 are sideways
			if (m_nOrientation == 2 || m_nOrientation == 3)
			{
				viewSize = m_VisibleRect.height();
			}
		}

		// Re-expresses the offset relative to the new centre slot so the image does not jump. With
		// viewSize 900 and a drag to -600 followed by direction 2, the offset becomes 300, so the
		// former next image stays 300 px right of centre and then settles.
		if (m_fOffsetX > 0)
		{
			m_fOffsetX = -(viewSize - m_fOffsetX);
		}
		else if (m_fOffsetX < 0)
		{
			m_fOffsetX = viewSize + m_fOffsetX;
		}
		else
		{
			// With no drag, for example on a button press, the new image starts a full viewSize
			// away: -viewSize for direction 0 and +viewSize otherwise.
			if (direction == 0)
			{
				m_fOffsetX = -(viewSize + m_fOffsetX);
			}
			else
			{
				m_fOffsetX = viewSize + m_fOffsetX;
			}
		}

		startSettleAnimation();
	}

	public void setImage(int nSection, Drawable part,
		Drawable whole, boolean preScaled, boolean fitToScreen)
	{
		// Sections above 2 are ignored. Only 0, 1 and 2 index m_Slots.
		if (nSection <= 2)
		{
			Logger.logWarning("NcbPhotoImageSurface",
				"setImage "
					+ nSection + ", "
					+ preScaled + ", "
					+ fitToScreen + ", "
					+ whole);

			// During rotation only a whole image for slot 1 is deferred; part is not stored on
			// this path.
			if (m_bRotating && nSection == 1 && whole != null)
			{
				m_PendingSlot.preScaled = preScaled;
				m_PendingSlot.fitToScreen = fitToScreen;
				m_PendingSlot.drawable = whole;
			}
			else
			{
				synchronized (m_Slots)
				{
					// The flags are always overwritten, but a null part or whole keeps the slot's
					// existing drawable.
					m_Slots[nSection].preScaled = preScaled;
					m_Slots[nSection].fitToScreen = fitToScreen;

					if (whole != null)
					{
						m_Slots[nSection].drawable = whole;
					}

					if (part != null)
					{
						m_Slots[nSection].secondaryDrawable = part;
					}

					// Only the centre slot fades. When the whole image arrives after the part, the
					// part is faded out above it.
					if (nSection == 1)
					{
						if (m_Slots[nSection].drawable != null
							&& m_Slots[nSection].secondaryDrawable != null)
						{
							m_nFadeAlpha = 255;
						}
					}
				}
			}
		}
	}

	public void setSettleOnRelease(boolean bEnable)
	{
		// true eases the current offsets to 0; false snaps them to 0 at once.
		if (bEnable == true)
		{
			startSettleAnimation();
		}
		else
		{
			m_fOffsetX = 0.f;
			m_fOffsetY = 0.f;
		}
	}

	public boolean isAnimating()
	{
		// A non-short-circuit OR of two booleans, so both are read.
		return m_bAnimating | m_bRotating;
	}

	public boolean isTouchEnabled()
	{
		return m_bTouchEnabled;
	}

	public int getPositionX()
	{
		return (int)m_fOffsetX;
	}

	public int getPositionY()
	{
		return (int)m_fOffsetY;
	}

	// Private Methods ////////////////////////////////////////////////////////

	private void startSettleAnimation()
	{
		m_bAnimating = true;

		// Each axis moves toward 0 in steps of one tenth of its starting offset every 20 ms, about
		// 200 ms in total. An offset of 300 gives 10 steps of 30. A zero offset gives a step of 0,
		// which the >= 0 check finishes on the first pass.
		final float fAnimationStepX = m_fOffsetX / 10.f;
		final float fAnimationStepY = m_fOffsetY / 10.f;

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				boolean bFinishedHorizontally = false;
				boolean bFinishedVertically = false;

				while (true)
				{
					if (bFinishedHorizontally == false)
					{
						m_fOffsetX -= fAnimationStepX;
						// The sign of the step selects which crossing ends the axis. The clamp
						// removes float overshoot past 0.
						if (fAnimationStepX > 0)
						{
							if (m_fOffsetX <= 0.f)
							{
								m_fOffsetX = 0.f;

								bFinishedHorizontally = true;
							}
						}
						else
						{
							if (m_fOffsetX >= 0.f)
							{
								m_fOffsetX = 0.f;

								bFinishedHorizontally = true;
							}
						}
					}

					if (bFinishedVertically == false)
					{
						m_fOffsetY -= fAnimationStepY;
						if (fAnimationStepY > 0)
						{
							if (m_fOffsetY <= 0.f)
							{
								m_fOffsetY = 0.f;

								bFinishedVertically = true;
							}
						}
						else
						{
							if (m_fOffsetY >= 0.f)
							{
								m_fOffsetY = 0.f;

								bFinishedVertically = true;
							}
						}
					}

					if (bFinishedHorizontally == true
						&& bFinishedVertically == true)
					{
						break;
					}

					SystemClock.sleep(20);
				}

				// Cleared only once both axes have reached 0, and isAnimating reports it until
				// then.
				m_bAnimating = false;
			}
		}).start();
	}

	/**
	 * Picks the smaller of the two ratios so the whole image fits inside the view. A 900x1600 view
	 * and a 1800x1200 image give 0.5 and 1.33, so 0.5 is used and the image is drawn at 900x600.
	 */
	private float computeFitRatio(float fViewWidth, float fViewHeight,
		float fImageWidth, float fImageHeight)
	{
		float fImageToViewRatioX = fViewWidth / fImageWidth;
		float fImageToViewRatioY = fViewHeight / fImageHeight;

		if (fImageToViewRatioX < fImageToViewRatioY)
		{
			return fImageToViewRatioX;
		}
		else
		{
			return fImageToViewRatioY;
		}
	}

	private float computeFitScale(int nOrientation,
		int nImageWidth, int nImageHeight)
	{
		float fScale = 0.f;

		// A zero image dimension yields 0, which createScaledMatrix treats as no override.
		if (nImageWidth != 0 && nImageHeight != 0)
		{
			float fViewWidth = m_VisibleRect.width();
			float fViewHeight = m_VisibleRect.height();

			// Sideways orientations fit against the swapped view box, matching how drawFrame lays
			// out on the rotated canvas.
			if (nOrientation == 2
				|| nOrientation == 3)
			{
				float fTemp = fViewWidth;
				fViewWidth = fViewHeight;
				fViewHeight = fTemp;
			}

			fScale = computeFitRatio(fViewWidth, fViewHeight,
				nImageWidth, nImageHeight);
		}

		return fScale;
	}

	private Matrix createCenteredMatrix(float fImageWidth, float fImageHeight,
		float fAuxOffsetX, float fAuxOffsetY)
	{
		// Centres the image at native size in the visible box, then adds the slot position and the
		// drag offset.
		float fLeft = m_VisibleRect.centerX() - (fImageWidth / 2.f);
		float fTop = m_VisibleRect.centerY() - (fImageHeight / 2.f);

		Matrix matrix = new Matrix();
		matrix.postTranslate(
			fLeft + fAuxOffsetX + m_fOffsetX,
			fTop + fAuxOffsetY + m_fOffsetY);

		return matrix;
	}

	private Matrix createScaledMatrix(float fViewWidth, float fViewHeight,
		float fImageWidth, float fImageHeight,
		float fAuxOffsetX, float fAuxOffsetY)
	{
		float fScale = 0.f;
		// A positive m_fScale, set only during rotation, takes precedence over the fit ratio.
		if (m_fScale > 0.f)
		{
			fScale = m_fScale;
		}
		else
		{
			fScale = computeFitRatio(fViewWidth, fViewHeight,
				fImageWidth, fImageHeight);
		}

		float fRealImageWidth = fImageWidth * fScale;
		float fRealImageHeight = fImageHeight * fScale;

		float fLeft = m_VisibleRect.centerX() - (fRealImageWidth / 2.f);
		float fTop = m_VisibleRect.centerY() - (fRealImageHeight / 2.f);

		Matrix matrix = new Matrix();
		// The scale is set first and the translation posted after it, so the offsets stay in
		// screen pixels and are not scaled.
		matrix.setScale(fScale, fScale);
		matrix.postTranslate(
			fLeft + fAuxOffsetX + m_fOffsetX,
			fTop + fAuxOffsetY + m_fOffsetY);

		return matrix;
	}

	private void drawLoadingIndicator(Canvas canvas,
		float fViewWidth, float fViewHeight, float fAuxOffsetX, float fAuxOffsetY)
	{
		Matrix matrix = new Matrix();

		float halfIndicatorWidth = m_LoadingIcon.getWidth() / 2.f;
		float halfIndicatorHeight = m_LoadingIcon.getHeight() / 2.f;

		float left = m_VisibleRect.centerX() - halfIndicatorWidth;
		float top = m_VisibleRect.centerY() - halfIndicatorHeight;

		// Moves the icon's centre to the origin so postRotate spins it in place. The later
		// translate puts that centre at the box centre, since halfWidth plus left equals centerX.
		matrix.preTranslate(-halfIndicatorWidth, -halfIndicatorHeight);
		matrix.postRotate(getLoadingPosition());
		matrix.postTranslate(halfIndicatorWidth + left + fAuxOffsetX + m_fOffsetX,
			halfIndicatorHeight + top + fAuxOffsetY + m_fOffsetY);

		canvas.drawBitmap(m_LoadingIcon, matrix, m_Paint);
	}

	private void drawNavButton(Canvas canvas,
		float fViewWidth, float fViewHeight,
		float fAuxOffsetX, float fAuxOffsetY, boolean bPressed)
	{
		// Draws the placeholder scaled to fit, then overlays the nav icon at native size at the
		// same centre.
		Matrix matrix = createScaledMatrix(fViewWidth, fViewHeight,
			m_PlaceHolderIcon.getWidth(), m_PlaceHolderIcon.getHeight(),
			fAuxOffsetX, fAuxOffsetY);
		canvas.drawBitmap(m_PlaceHolderIcon, matrix, m_Paint);

		Matrix iconMatrix = new Matrix();

		float halfIndicatorWidth = m_NavIcon.getWidth() / 2.f;
		float halfIndicatorHeight = m_NavIcon.getHeight() / 2.f;

		float left = m_VisibleRect.centerX() - halfIndicatorWidth;
		float top = m_VisibleRect.centerY() - halfIndicatorHeight;

		iconMatrix.preTranslate(-halfIndicatorWidth, -halfIndicatorHeight);
		iconMatrix.postTranslate(halfIndicatorWidth + left + fAuxOffsetX + m_fOffsetX,
			halfIndicatorHeight + top + fAuxOffsetY + m_fOffsetY);

		// For slot 1 bPressed is m_bTouchEnabled; the side slots always pass false.
		if (bPressed == true)
		{
			canvas.drawBitmap(m_NavIconPressed, iconMatrix, m_Paint);
		}
		else
		{
			canvas.drawBitmap(m_NavIcon, iconMatrix, m_Paint);
		}
	}

	private void tickFade()
	{
		// From 255, the steps run 204, 153, 102, 51 and 0. On reaching 0 the part image is
		// dropped, so later frames draw only the whole image.
		if (m_nFadeAlpha > 0)
		{
			m_nFadeAlpha -= 51;

			if (m_nFadeAlpha <= 0)
			{
				synchronized (m_Slots)
				{
					m_Slots[1].secondaryDrawable = null;
				}
			}
		}
		else
		{
			// Any negative value is normalised to 0.
			m_nFadeAlpha = 0;
		}
	}

	private void drawFrame()
	{
		// Returns until surfaceChanged has provided both the holder and the layout box.
		if (m_Holder == null || m_VisibleRect == null)
		{
			return;
		}

		float fViewWidth = m_VisibleRect.width();
		float fViewHeight = m_VisibleRect.height();

		Canvas canvas = m_Holder.lockCanvas();
		if (canvas != null)
		{
			// Clear canvas
			canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
			// The background fills the full surface before the rotation matrix is set, so it is
			// never rotated.
			m_Paint.setColor(m_nBackgroundColor);
			canvas.drawRect(0, 0, m_nSurfaceWidth, m_nSurfaceHeight, m_Paint);
			// setColor also sets the paint's alpha from the background colour. Resetting it to 255
			// draws the bitmaps fully opaque.
			m_Paint.setAlpha(255);

			float fAuxOffsetX = m_nSurfaceWidth;
			Matrix matrix = new Matrix();
			// Rotates the canvas about the surface centre. The integer halves truncate odd sizes
			// by half a pixel.
			matrix.preTranslate(-m_nSurfaceWidth / 2, -m_nSurfaceHeight / 2);
			matrix.postRotate(m_fRotationAngle);
			matrix.postTranslate(m_nSurfaceWidth / 2, m_nSurfaceHeight / 2);
			canvas.setMatrix(matrix);
			synchronized (m_Slots)
			{
				// On the rotated canvas, the side slots sit one surface height away instead of one
				// surface width, and the fit box is swapped.
				if (m_nOrientation == 2
					|| m_nOrientation == 3)
				{
					fAuxOffsetX = m_nSurfaceHeight;

					float temp = fViewWidth;
					fViewWidth = fViewHeight;
					fViewHeight = temp;
				}

				// Draw left image
				if (m_bRotating == false)
				{
					if (m_Slots[0].drawable == null && m_Slots[0].secondaryDrawable == null)
					{
						drawLoadingIndicator(canvas, fViewWidth, fViewHeight, -fAuxOffsetX, 0.f);
					}
					else
					{
						// The preScaled path reads only drawable and does not fall back to the
						// part image.
						if (m_Slots[0].preScaled == true)
						{
							Bitmap bitmap = ((BitmapDrawable)m_Slots[0].drawable).getBitmap();
							matrix = createCenteredMatrix(
								bitmap.getWidth(), bitmap.getHeight(), -fAuxOffsetX, 0.f);
							canvas.drawBitmap(bitmap, matrix, m_Paint);
						}
						else if (m_Slots[0].fitToScreen == true)
						{
							Bitmap bitmap = null;

							if (m_Slots[0].drawable != null)
							{
								// Side slots do not fade. Once the whole image exists, the part
								// image is discarded immediately.
								m_Slots[0].secondaryDrawable = null;
								bitmap = ((BitmapDrawable)m_Slots[0].drawable).getBitmap();
							}
							else
							{
								bitmap = ((BitmapDrawable)m_Slots[0].secondaryDrawable).getBitmap();
							}

							matrix = createScaledMatrix(fViewWidth, fViewHeight,
								bitmap.getWidth(), bitmap.getHeight(), -fAuxOffsetX, 0.f);
							canvas.drawBitmap(bitmap, matrix, m_Paint);
						}
						else
						{
							drawNavButton(canvas, fViewWidth, fViewHeight, -fAuxOffsetX, 0.f, false);
						}
					}
				}

				// Draw middle image
				if (m_Slots[1].drawable == null && m_Slots[1].secondaryDrawable == null)
				{
					drawLoadingIndicator(canvas, fViewWidth, fViewHeight, 0.f, 0.f);
				}
				else
				{
					if (m_Slots[1].preScaled == true)
					{
						Bitmap bitmap = ((BitmapDrawable)m_Slots[1].drawable).getBitmap();
						matrix = createCenteredMatrix(bitmap.getWidth(), bitmap.getHeight(), 0.f, 0.f);
						canvas.drawBitmap(bitmap, matrix, m_Paint);
					}
					else if (m_Slots[1].fitToScreen == true)
					{
						// The whole image is drawn first and the part image above it at
						// m_nFadeAlpha, so as the alpha drops the part fades away.
						if (m_Slots[1].drawable != null)
						{
							Bitmap bitmap = ((BitmapDrawable)m_Slots[1].drawable).getBitmap();
							matrix = createScaledMatrix(fViewWidth, fViewHeight,
									bitmap.getWidth(), bitmap.getHeight(), 0.f, 0.f);
							canvas.drawBitmap(bitmap, matrix, m_Paint);

							if (m_Slots[1].secondaryDrawable != null)
							{
								bitmap = ((BitmapDrawable)m_Slots[1].secondaryDrawable).getBitmap();
								matrix = createScaledMatrix(fViewWidth, fViewHeight,
									bitmap.getWidth(), bitmap.getHeight(), 0.f, 0.f);
								// A separate Paint keeps the fade alpha off m_Paint, which the
								// other draws share.
								Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
								p.setAlpha(m_nFadeAlpha);
								canvas.drawBitmap(bitmap, matrix, p);
							}
						}
						else
						{
							Bitmap bitmap = ((BitmapDrawable)m_Slots[1].secondaryDrawable).getBitmap();
							matrix = createScaledMatrix(fViewWidth, fViewHeight,
								bitmap.getWidth(), bitmap.getHeight(), 0.f, 0.f);
							canvas.drawBitmap(bitmap, matrix, m_Paint);
						}
					}
					else
					{
						drawNavButton(canvas, fViewWidth, fViewHeight, 0.f, 0.f, m_bTouchEnabled);
					}
				}

				// Draw right image
				if (m_bRotating == false)
				{
					if (m_Slots[2].drawable == null && m_Slots[2].secondaryDrawable == null)
					{
						drawLoadingIndicator(canvas, fViewWidth, fViewHeight, fAuxOffsetX, 0.f);
					}
					else
					{
						if (m_Slots[2].preScaled == true)
						{
							Bitmap bitmap = ((BitmapDrawable)m_Slots[2].drawable).getBitmap();
							matrix = createCenteredMatrix(bitmap.getWidth(), bitmap.getHeight(), fAuxOffsetX, 0.f);
							canvas.drawBitmap(bitmap, matrix, m_Paint);
						}
						else if (m_Slots[2].fitToScreen == true)
						{
							Bitmap bitmap = null;

							if (m_Slots[2].drawable != null)
							{
								m_Slots[2].secondaryDrawable = null;
								bitmap = ((BitmapDrawable)m_Slots[2].drawable).getBitmap();
							}
							else
							{
								bitmap = ((BitmapDrawable)m_Slots[2].secondaryDrawable).getBitmap();
							}

							matrix = createScaledMatrix(fViewWidth, fViewHeight,
								bitmap.getWidth(), bitmap.getHeight(), fAuxOffsetX, 0.f);
							canvas.drawBitmap(bitmap, matrix, m_Paint);
						}
						else
						{
							drawNavButton(canvas, fViewWidth, fViewHeight, fAuxOffsetX, 0.f, false);
						}
					}
				}
			}

			m_Holder.unlockCanvasAndPost(canvas);
		}
	}

	private void updateBounds()
	{
		// The shared layout box is 90% of the surface in each dimension, centred. A 1000x1800
		// surface gives Rect(50, 90, 950, 1710).
		Rect rect = new Rect();
		getGlobalVisibleRect(rect);

		int middleX = m_nSurfaceWidth / 2;
		int middleY = m_nSurfaceHeight / 2;

		int marginX = (int)(middleX * 0.9f);
		int marginY = (int)(middleY * 0.9f);

		m_VisibleRect = new Rect(
			middleX - marginX, middleY - marginY,
			middleX + marginX, middleY + marginY);
	}

	private float getLoadingPosition()
	{
		// One full turn every 800 ms: 0 to 799 ms times 0.45 gives 0 to 359.55 degrees.
		return (SystemClock.elapsedRealtime() % 800) * 0.45f;
	}

	// Implement SurfaceHolder.Callback ///////////////////////////////////////

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		// Records the new size and holder and rebuilds the layout box, then paints the background
		// once so the surface is not blank before the draw thread's next frame.
		m_nSurfaceWidth = width;
		m_nSurfaceHeight = height;

		m_Holder = holder;
		updateBounds();

		Logger.logWarning("NcbPhotoImageSurface", "surfaceChanged");

		if (holder != null)
		{
			Canvas canvas = holder.lockCanvas();
			m_Paint.setColor(m_nBackgroundColor);
			canvas.drawRect(0, 0, m_nSurfaceWidth, m_nSurfaceHeight, m_Paint);
			holder.unlockCanvasAndPost(canvas);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		Logger.logWarning("NcbPhotoImageSurface", "surfaceCreated");

		// Set before the thread starts; otherwise run() would exit on its first check.
		m_bRunning = true;
		m_DrawThread = new Thread(this);
		m_DrawThread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Logger.logWarning("NcbPhotoImageSurface", "surfaceDestroyed");

		// Clearing the flag ends run() within one 20 ms tick. The join keeps lockCanvas from being
		// called after the surface is gone.
		m_bRunning = false;
		try
		{
			m_DrawThread.join();
		}
		catch (InterruptedException e)
		{
			Logger.logException(e);
		}
		m_DrawThread = null;
	}

	// Implement Runnable /////////////////////////////////////////////////////

	@Override
	public void run()
	{
		// At most one frame per 20 ms: the fade steps first, then the frame is drawn.
		while (m_bRunning == true)
		{
			tickFade();
			drawFrame();

			SystemClock.sleep(20);
		}
	}

	// Setters ////////////////////////////////////////////////////////////////

	public void setOrientationType(int nOrientationType)
	{
		synchronized (m_Slots)
		{
			// Repeating the current type does nothing. Otherwise the current image, or the
			// placeholder when it is not fitToScreen, is measured to get start and end fit scales,
			// and a thread steps the angle and scale in ten slices every 20 ms.
			if (m_nOrientation != nOrientationType)
			{
				int nPreviousOrientationType = m_nOrientation;
				m_nOrientation = nOrientationType;

				int nOrientationWidth = 0;
				int nOrientationHeight = 0;

				m_bRotating = true;

				Logger.logWarning("NcbPhotoImageSurface",
					"setOrientationType : "
						+ nPreviousOrientationType + " -> "
						+ m_nOrientation);

				if (m_Slots[1].fitToScreen == true)
				{
					Bitmap bitmap = null;

					if (m_Slots[1].drawable != null)
					{
						bitmap = ((BitmapDrawable)m_Slots[1].drawable).getBitmap();
					}
					else if (m_Slots[1].secondaryDrawable != null)
					{
						bitmap = ((BitmapDrawable)m_Slots[1].secondaryDrawable).getBitmap();
					}

					// With no image to animate, any pending image is applied, the angle jumps to
					// its target and rotation ends at once.
					if (bitmap == null)
					{
						if (m_PendingSlot.drawable != null)
						{
							synchronized (m_Slots)
							{
								m_Slots[1].preScaled = m_PendingSlot.preScaled;
								m_Slots[1].fitToScreen = m_PendingSlot.fitToScreen;
								m_Slots[1].drawable = m_PendingSlot.drawable;

								m_PendingSlot.reset();
							}
						}

						m_fRotationAngle = orientationToAngle(m_nOrientation);
						m_bRotating = false;
						return;
					}

					nOrientationWidth = bitmap.getWidth();
					nOrientationHeight = bitmap.getHeight();
				}
				else
				{
					nOrientationWidth = m_PlaceHolderIcon.getWidth();
					nOrientationHeight = m_PlaceHolderIcon.getHeight();
				}

				float fAngleStart = orientationToAngle(nPreviousOrientationType);
				final float fScaleStart = computeFitScale(nPreviousOrientationType,
					nOrientationWidth, nOrientationHeight);

				float fAngleEnd = orientationToAngle(m_nOrientation);
				float fScaleEnd = computeFitScale(m_nOrientation,
					nOrientationWidth, nOrientationHeight);

				// Rotate the short way between 270 and 0 degrees
				if (nPreviousOrientationType == 3
					&& m_nOrientation == 0)
				{
					fAngleEnd = 360;
				}
				else if (nPreviousOrientationType == 0
					&& m_nOrientation == 3)
				{
					fAngleStart = 360;
				}

				// Changing from type 0 to type 2 gives 0 to 90 degrees, so each slice adds 9
				// degrees.
				final float fSliceAngle = (fAngleEnd - fAngleStart) / 10.f;
				final float fSliceScale = (fScaleEnd - fScaleStart) / 10.f;

				m_fRotationAngle = fAngleStart;
				m_fScale = fScaleStart;

				// Any fade in progress is cancelled so the part image does not sit over the
				// rotating whole image.
				if (m_nFadeAlpha > 0 && m_Slots[1].secondaryDrawable != null)
				{
					m_nFadeAlpha = 0;
					m_Slots[1].secondaryDrawable = null;
				}

				final float fAngleFrom = fAngleStart;
				final float fAngleTo = fAngleEnd;

				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						while (true)
						{
							// Sleeping before the first step leaves the start angle on screen for
							// a frame.
							SystemClock.sleep(20);

							m_fRotationAngle += fSliceAngle;
							m_fScale += fSliceScale;

							// The end is detected only when the angle strictly passes fAngleTo, so
							// reaching it exactly takes one more step before the clamp.
							if (fAngleFrom > fAngleTo)
							{
								if (m_fRotationAngle < fAngleTo)
								{
									m_fRotationAngle = fAngleTo;
									// Resetting the scale lets createScaledMatrix return to the
									// plain fit ratio for the new orientation.
									m_fScale = 0.f;

									if (m_PendingSlot.drawable != null)
									{
										synchronized (m_Slots)
										{
											m_Slots[1].preScaled = m_PendingSlot.preScaled;
											m_Slots[1].fitToScreen = m_PendingSlot.fitToScreen;
											m_Slots[1].drawable = m_PendingSlot.drawable;

											m_PendingSlot.reset();
										}
									}

									m_bRotating = false;
									return;
								}
							}
							else
							{
								if (m_fRotationAngle > fAngleTo)
								{
									m_fRotationAngle = fAngleTo;
									m_fScale = 0.f;

									if (m_PendingSlot.drawable != null)
									{
										synchronized (m_Slots)
										{
											m_Slots[1].preScaled = m_PendingSlot.preScaled;
											m_Slots[1].fitToScreen = m_PendingSlot.fitToScreen;
											m_Slots[1].drawable = m_PendingSlot.drawable;

											m_PendingSlot.reset();
										}
									}

									m_bRotating = false;
									return;
								}
							}
						}
					}
				}).start();
			}
		}
	}

	public void setTouch(boolean bEnabled)
	{
		// Only changes whether slot 1's nav button is drawn pressed.
		m_bTouchEnabled = bEnabled;
	}

	private float orientationToAngle(int nOrientation)
	{
		float fAngle = 0.f;

		// Values outside 0 to 3 keep the default angle of 0.
		switch (nOrientation)
		{
		case 0:
			fAngle = 0.f;
			break;

		case 1:
			fAngle = 180.f;
			break;

		case 2:
			fAngle = 90.f;
			break;

		case 3:
			fAngle = 270.f;
			break;
		}

		return fAngle;
	}
}
