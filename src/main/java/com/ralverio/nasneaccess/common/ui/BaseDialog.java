/*
 * Base class for the app's dialogs. It removes the title, makes the window background transparent
 * and sets the given layout. On tablet layouts it sizes the view with id dialog_content as
 * percentages of the screen size cached in UiUtility. Sizing runs at construction, in setSize,
 * onConfigChanged and onStart, so subclasses change it by overriding applyLayout. A Back press, or
 * a touch outside the window when enabled, plays sound 1 and is reported to the DismissListener;
 * the platform's own outside-touch cancel stays off.
 */
package com.ralverio.nasneaccess.common.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.ralverio.nasneaccess.R;

public class BaseDialog extends Dialog {
  public interface DismissListener {
    void onDismiss(BaseDialog dialog);
  }

  /**
   * Receives Back presses and outside touches. When it is null, both dispatch methods return false
   * at once and the event never reaches Dialog's own handling.
   */
  protected DismissListener dismissListener = null;
  /**
   * Separate from the platform's cancel-on-outside flag, which setup always turns off;
   * dispatchTouchEvent reads only this one.
   */
  protected boolean cancelOnOutsideTouch = false;

  /**
   * Percentages used by applyLayout. They stay 0 unless setup or setSize fills them, and they have
   * effect only on tablet layouts.
   */
  protected int widthPercent = 0;
  protected int heightPercent = 0;

  public BaseDialog(Context context, int layoutId, int styleId, DismissListener dismissListener) {
    super(context, styleId);
    setup(context, layoutId, dismissListener, false);
  }

  public BaseDialog(Context context, int layoutId, DismissListener dismissListener) {
    super(context, R.style.Dialog);
    setup(context, layoutId, dismissListener, false);
  }

  public BaseDialog(Context context, int layoutId, DismissListener dismissListener,
                    boolean cancelOnOutsideTouch) {
    super(context, R.style.Dialog);
    setup(context, layoutId, dismissListener, cancelOnOutsideTouch);
  }

  private void setup(Context context, int layoutId, DismissListener dismissListener,
                    boolean cancelOnOutsideTouch) {
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    setContentView(layoutId);
    // The platform must not cancel on outside touches, because those touches are routed to
    // dismissListener in dispatchTouchEvent instead.
    setCanceledOnTouchOutside(false);

    if(context.getResources().getBoolean(R.bool.isTabLayout)) {
      widthPercent = context.getResources().getInteger(R.integer.dialogInfoWidthWide);
      heightPercent = context.getResources().getInteger(R.integer.dialogInfoHeightWide);
    }

    // This runs inside the superclass constructor chain, so a subclass override sees its own
    // fields at their default values here. Subclasses that need their fields call applyLayout
    // again.
    applyLayout(context);

    this.dismissListener = dismissListener;
    this.cancelOnOutsideTouch = cancelOnOutsideTouch;
  }

  /**
   * Takes percentages, not pixels, and resizes at once. On phone layouts the values are stored but
   * change nothing.
   */
  public void setSize(int width, int height) {
    widthPercent = width;
    heightPercent = height;
    applyLayout(getContext());
  }

  // Sizes the dialog content as a percentage of the window on tablet layouts
  protected void applyLayout(Context context) {
    if (context.getResources().getBoolean(R.bool.isTabLayout)) {
       getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
       View dialogContent = findViewById(R.id.dialog_content);
       if (dialogContent != null) {
          // Both branches take the width from the short screen side and the height from the long
          // side, so the dialog keeps its pixel size when rotated. For example, on 1200x1920 with
          // 80 and 60 percent, the width is 960 and the height 1152 in either orientation.
          if (UiUtility.getWindowWidth() < UiUtility.getWindowHeight()) {
             int w = UiUtility.getWindowWidth()*widthPercent/100;
             dialogContent.getLayoutParams().width = w;
             int h = UiUtility.getWindowHeight()*heightPercent/100;
             dialogContent.getLayoutParams().height = h;
          } else {
             int w = UiUtility.getWindowHeight()*widthPercent/100;
             dialogContent.getLayoutParams().width = w;
             int h = UiUtility.getWindowWidth() * heightPercent / 100;
             dialogContent.getLayoutParams().height = h;
             
             // In landscape the long-side height can overflow the screen. A height that leaves
             // less than 25 dp free falls back to dialogHeightWideLand percent of the screen
             // height. With density 2 the margin is 50 px, and 1152 > 1200 - 50 triggers the
             // fallback.
             int maxContentHeight = (int) Math.ceil(25 * context.getResources().getDisplayMetrics().density);
             if (dialogContent.getLayoutParams().height > (UiUtility.getWindowHeight() - maxContentHeight)) {
                 h = (UiUtility.getWindowHeight()) * context.getResources().getInteger(R.integer.dialogHeightWideLand) / 100;
                 dialogContent.getLayoutParams().height = h;
             }
          }
       }
    }
  }

  /**
   * This is not an override; the owner must call it after a configuration change, once UiUtility
   * holds the new screen size.
   */
  public void onConfigChanged(Configuration newConfig) {
    applyLayout(getContext());
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent evt) {
    // Starts true so that the search key, which never reaches the superclass, is reported as
    // consumed.
    boolean consumed = true;
    if (evt.getAction() == KeyEvent.ACTION_DOWN &&
          evt.getKeyCode() == KeyEvent.KEYCODE_BACK) {
      if (dismissListener == null) {
        return false;
      }
      SoundEffectManager.getInstance().play(1);
      // After the listener is notified, the Back event still falls through to the superclass call
      // below.
      this.dismissListener.onDismiss(this);
    }
    // The search key is swallowed
    if (evt.getKeyCode() != KeyEvent.KEYCODE_SEARCH) {
      consumed = super.dispatchKeyEvent(evt);
    }
    return consumed;
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event){
    if (cancelOnOutsideTouch) {
      if ((event.getAction() == MotionEvent.ACTION_DOWN)) {
        // The decor view's hit rect spans the dialog window, so a down event outside it counts as
        // an outside touch.
        Rect rect = new Rect();
        Window window = this.getWindow();
        View view = window.getDecorView();
        view.getHitRect(rect);
        if (rect.contains((int)event.getX(), (int)event.getY()) == false) {
          if (dismissListener == null) {
            return false;
          }
          SoundEffectManager.getInstance().play(1);
          this.dismissListener.onDismiss(this);
        }
      }
    }
    return super.dispatchTouchEvent(event);
  }

  public boolean isCancelOnOutsideTouch() {
    return cancelOnOutsideTouch;
  }

    @Override
    protected void onStart()
    {
        super.onStart();
        applyLayout(getContext());
        // While the dialog is shown, the volume keys adjust the music stream, which is the stream
        // SoundEffectManager plays on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
}
