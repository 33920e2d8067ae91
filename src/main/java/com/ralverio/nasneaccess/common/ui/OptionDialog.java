/*
 * Shows a message and one accent button described by DialogFactory.ButtonInfo. A tap plays the
 * button's sound, if it has one, and hands this dialog to the button's DismissListener.
 */
package com.ralverio.nasneaccess.common.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;

public class OptionDialog extends BaseDialog {

  public OptionDialog(final Context context, String message,
                      final DialogFactory.ButtonInfo button) {
    // No BaseDialog DismissListener is passed, so BaseDialog returns a Back press unhandled.
    super(context, R.layout.dialog_option, null);
    UiUtility.extendRefreshDeadline();

    View dialogContent = findViewById(R.id.dialog_content);
    TextView textView = (TextView)dialogContent.findViewById(R.id.dialog_message_text);
    textView.setText(message);
    LinearLayout content = (LinearLayout)findViewById(R.id.dialog_content);
    View btnlayout = getLayoutInflater().inflate(R.layout.dialog_accent_button, content);
    TextView textView2 = (TextView)btnlayout.findViewById(R.id.animated_button_accent);
    // A non-zero textRes takes priority over the literal text.
    if (button.textRes != 0) {
      textView2.setText(button.textRes);
    } else {
      textView2.setText(button.text);
    }
    textView2.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Taps are ignored unless UiUtility.shouldRefresh() allows them. An actionCode of -1 means
        // no sound; any other value is used as a SoundEffectManager index.
        if (UiUtility.shouldRefresh()) {
          if (button.actionCode != -1) {
            SoundEffectManager.getInstance().play(button.actionCode);
          }
          if (button.listener != null) {
            button.listener.onDismiss(OptionDialog.this);
          }
        }
      }
    });
  }
}
