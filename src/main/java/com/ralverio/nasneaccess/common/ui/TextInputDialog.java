/*
 * Provides a text-entry dialog that preloads a default string, can cap its length, and can place
 * the cursor before the file extension. bindTextView ties a caller's TextView to the field, so it
 * is disabled and dimmed whenever the trimmed text is empty.
 */
package com.ralverio.nasneaccess.common.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;

public class TextInputDialog extends BaseDialog {

	private EditText editText = null;
	private int textColor = 0xffffffff;

	/**
	 * defaultText must be non-null, since its length and last dot are read; a maxEditLen of zero
	 * or less leaves the length uncapped.
	 */
	public TextInputDialog(Context context, String defaultText, boolean truncateExtention, int maxEditLen, DismissListener listener) {
		super(context, R.layout.dialog_input, listener);

		editText = findViewById(R.id.editText);
		editText.setText(defaultText);

		if (maxEditLen > 0) {
			InputFilter[] filters = new InputFilter[1];
			filters[0] = new InputFilter.LengthFilter(maxEditLen);
			editText.setFilters(filters);
		}

		// The cursor goes to the end, or before the last dot when truncateExtention is set; for
		// "clip.mp4" it lands at index 4, and a name without a dot keeps the end position.
		int selEnd = defaultText.length();
		if (truncateExtention) {
			int dotPos = defaultText.lastIndexOf('.');
			if (dotPos >= 0) {
				selEnd = dotPos;
			}
		}
		editText.setSelection(selEnd);

		// Show keyboard automatically
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	private void updateViewState(String text, final TextView view) {
		int enabledColor = textColor;
		// The mask keeps the colour bits and at most the top alpha bit, so opaque white 0xffffffff
		// becomes half-transparent 0x80ffffff.
		int disabledColor = 0x80ffffff & textColor;

		if (text.isEmpty()) {
			view.setEnabled(false);
			view.setTextColor(disabledColor);
		} else {
			view.setEnabled(true);
			view.setTextColor(enabledColor);
		}
	}

	public String getText() {
		return editText.getText().toString();
	}

	@Override
	protected void applyLayout(Context context) {
		if (context.getResources().getBoolean(R.bool.useDialogLayout)) {
			getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
			View parent = findViewById(R.id.content);
			if (parent != null) {
				// In portrait the content takes widthPercent and heightPercent of the window. In
				// landscape its width is a share of the window height, and its height wraps its
				// content.
				if (UiUtility.getWindowWidth() < UiUtility.getWindowHeight()) {
					parent.getLayoutParams().width = UiUtility.getWindowWidth() * widthPercent / 100;
					parent.getLayoutParams().height = UiUtility.getWindowHeight() * heightPercent / 100;
				} else {
					parent.getLayoutParams().width = UiUtility.getWindowHeight() * widthPercent / 100;
					parent.getLayoutParams().height = WindowManager.LayoutParams.WRAP_CONTENT;
				}
			}
		}
	}

	public void bindTextView(final TextView view, int color) {

		// Set before the first state check so that both the enabled and the dimmed colours derive
		// from it.
		textColor = color;

		editText = (EditText) findViewById(R.id.editText);

		// The initial check disables the view when the default text is empty or only whitespace.
		updateViewState(getText().trim(), view);

		editText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable e) {
				updateViewState(e.toString().trim(), view);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
	}

}
