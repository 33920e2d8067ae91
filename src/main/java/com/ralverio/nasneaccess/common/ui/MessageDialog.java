/*
 * Shows a device's thumbnail, name, IP address and Ethernet address with two messages, plus an
 * accent button and a normal button whose click listeners come from the caller. While the dialog
 * is shown, ConnectionDialogController is marked active, and dismiss clears the mark. Back, or a
 * touch outside the window, plays sound 11 and calls DialogManager.onStop. On tablet layouts only
 * the content width is set.
 */
package com.ralverio.nasneaccess.common.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;

public class MessageDialog extends BaseDialog {

  private Context context = null;

  public MessageDialog(Context context, Bitmap thumbnail, String deviceName,
                       String ipAddress, String ethAddress, View.OnClickListener okListener,
                       View.OnClickListener cancelListener, int messageRes, int mainMessageRes,
                       int okRes, int cancelRes) {
    super(context, R.layout.dialog_message, null);

    // BaseDialog already turns this off; outside touches are handled in dispatchTouchEvent.
    setCanceledOnTouchOutside(false);

    this.context = context;
    UiUtility.extendRefreshDeadline();

    ((TextView)findViewById(R.id.message)).setText(context.getString(messageRes));
    ((TextView)findViewById(R.id.main_message)).setText(context.getString(mainMessageRes));

    // A null thumbnail or device name leaves whatever the layout already shows.
    if (thumbnail != null) {
      ((ImageView)findViewById(R.id.device_image)).setImageBitmap(thumbnail);
    }
    if (deviceName != null) {
      ((TextView)findViewById(R.id.device_name)).setText(deviceName);
    }
    // Both address labels are always set: the prefix string alone when the address is null,
    // otherwise the prefix followed by the address.
    String temp = context.getString(R.string.common_ip_address);
    if (ipAddress != null) {
      temp += ipAddress;
    }
    ((TextView)findViewById(R.id.ip_address)).setText(temp);
    temp = context.getString(R.string.common_eth_address);
    if (ethAddress != null) {
      temp += ethAddress;
    }
    ((TextView)findViewById(R.id.eth_address)).setText(temp);

    RelativeLayout dialogContent = (RelativeLayout)findViewById(R.id.dialog_content);
    LinearLayout mainLayout = (LinearLayout)dialogContent.findViewById(R.id.device_information);

    // Inflating with a parent attaches the buttons to device_information and returns that parent,
    // so the lookups below search the whole device section.
    View btnlayout = getLayoutInflater().inflate(R.layout.dialog_animated_button, mainLayout);
    TextView textView = (TextView)btnlayout.findViewById(R.id.animated_button_accent);
    textView.setText(context.getString(okRes));
    // Clicks go straight to the caller's listeners; nothing here dismisses the dialog.
    textView.setOnClickListener(okListener);
    textView = (TextView)btnlayout.findViewById(R.id.animated_button_normal);
    textView.setText(context.getString(cancelRes));
    textView.setOnClickListener(cancelListener);
  }

  @Override
  protected void applyLayout(Context context) {
    // Unlike BaseDialog, this sets only the width, taken from the short screen side in both
    // orientations, and leaves the height to the layout. widthPercent is the dialogInfoWidthWide
    // value stored in BaseDialog.setup.
    if (context.getResources().getBoolean(R.bool.isTabLayout)) {
      getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      View dialogContent = findViewById(R.id.dialog_content);
      if (dialogContent != null) {
        if (UiUtility.getWindowWidth() < UiUtility.getWindowHeight()) {
          int w = UiUtility.getWindowWidth()*widthPercent/100;
          dialogContent.getLayoutParams().width = w;
        } else {
          int w = UiUtility.getWindowHeight()*widthPercent/100;
          dialogContent.getLayoutParams().width = w;
        }
      }
    }
  }

  @Override
  public void dismiss() {
    super.dismiss();
    // Cleared after the superclass dismiss, while show sets it after the superclass show, so the
    // flag follows the dialog's visibility.
    ConnectionDialogController.getInstance().setActive(false);
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent evt) {
    boolean consumed = false;
    if (evt.getAction() == KeyEvent.ACTION_DOWN &&
          evt.getKeyCode() == KeyEvent.KEYCODE_BACK) {
      SoundEffectManager.getInstance().play(11);
      DialogManager.getInstance().onStop(context);
      // Back is consumed and not passed to Dialog, so closing is left to DialogManager.onStop.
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
      // A down event outside the decor view's rect is handled like Back, and the event is still
      // dispatched afterwards.
      if (rect.contains((int)event.getX(), (int)event.getY()) == false) {
        SoundEffectManager.getInstance().play(11);
        DialogManager.getInstance().onStop(context);
      }
    }
    return super.dispatchTouchEvent(event);
  }

  @Override
  public void show() {
    super.show();
    ConnectionDialogController.getInstance().setActive(true);
  }
}
