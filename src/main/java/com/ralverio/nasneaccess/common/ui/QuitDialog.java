/*
 * Confirms quitting. The yes button plays sound 0 and calls DialogManager.onStop, while Back or a
 * touch outside the window plays sound 11 and makes the same call. On tablet layouts it swaps in
 * dialogWidthWide and dialogHeightWide as the size percentages and applies the layout again.
 */
package com.ralverio.nasneaccess.common.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;

public class QuitDialog extends BaseDialog {

  private Context context;

  public QuitDialog(Context context) {
    super(context, R.layout.dialog_quit, null);
    setCanceledOnTouchOutside(false);
    this.context = context;
    if(context.getResources().getBoolean(R.bool.isTabLayout)) {
      // Replaces the dialogInfo percentages that BaseDialog.setup stored, which is why applyLayout
      // runs again below.
      widthPercent = context.getResources().getInteger(R.integer.dialogWidthWide);
      heightPercent = context.getResources().getInteger(R.integer.dialogHeightWide);
    }
    UiUtility.extendRefreshDeadline();
    applyLayout(context);
    TextView view = (TextView)findViewById(R.id.quit_btn_yes);
    view.setText(R.string.common_yes);

    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Taps are ignored unless UiUtility.shouldRefresh() allows them.
        if (UiUtility.shouldRefresh()) {
          SoundEffectManager.getInstance().play(0);
          DialogManager.getInstance().onStop(QuitDialog.this.context);
        }
      }
    });

  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent evt) {
    boolean consumed = false;
    if (evt.getAction() == KeyEvent.ACTION_DOWN &&
          evt.getKeyCode() == KeyEvent.KEYCODE_BACK) {
      SoundEffectManager.getInstance().play(11);
      // Back never reaches Dialog's own handling; closing is left to DialogManager.onStop.
      DialogManager.getInstance().onStop(context);
      consumed = true;
    } else {
      consumed = super.dispatchKeyEvent(evt);
    }
    return consumed;
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event){
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      Rect rect = new Rect();
      Window window = this.getWindow();
      View view = window.getDecorView();
      view.getHitRect(rect);
      if (rect.contains((int)event.getX(), (int)event.getY()) == false) {
        SoundEffectManager.getInstance().play(11);
        // An outside down event is handled like Back, then still dispatched.
        DialogManager.getInstance().onStop(context);
      }
    }
    return super.dispatchTouchEvent(event);
  }

}
