/*
 * Import menu bar with four buttons (all, selected, import, cancel). It plays a click sound and
 * forwards each tap, by button, to the first through fourth ImportListener callback.
 */
package com.ralverio.nasneaccess.controls;

import android.content.Context;
import android.view.View;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.ui.SoundEffectManager;

import java.util.EventListener;

public class ImportMenuView extends EnableableLayout implements View.OnClickListener {
	
	public ImportMenuView(Context context) {
		super(context);
		
		// The layout must be inflated before bindButtons can find the four buttons.
		View.inflate(context, R.layout.control_import_menu, this);
		
		bindButtons();
	}
	
	@Override
	public void onClick(View view) {
		if (isEnabled()) {
			// The sound plays for every tap while the bar is enabled, even when no listener is
			// set.
			SoundEffectManager.getInstance().play(0);

			if (listener != null)
				switch (view.getId()) {
					case R.id.control_import_menu_all_button:
						listener.onFirstSelected();
						break;
					case R.id.control_import_menu_selected_button:
						listener.onSecondSelected();
						break;
					case R.id.control_import_menu_import_button:
						listener.onThirdSelected();
						break;
					case R.id.control_import_menu_cancel_button:
						listener.onFourthSelected();
						break;
					default:
						// An unknown ID is only logged.
						Logger.logFlag(false);
				};
		}
	}
	
	/**
	 * Only the import button changes; its own disabled state stops its clicks, while onClick
	 * checks only this bar's state.
	 */
	public void setImportEnabled(boolean enabled) {
		findViewById(R.id.control_import_menu_import_button).setEnabled(enabled);
	}
	
	public void setListener(ImportListener listener) {
		this.listener = listener;
	}
	
	private void bindButtons() {
		findViewById(R.id.control_import_menu_all_button).setOnClickListener(this);
		findViewById(R.id.control_import_menu_selected_button).setOnClickListener(this);
		findViewById(R.id.control_import_menu_import_button).setOnClickListener(this);
		findViewById(R.id.control_import_menu_cancel_button).setOnClickListener(this);
	}
	
	private ImportListener listener = null;
	
	public interface ImportListener extends EventListener {
		void onFirstSelected();
		void onSecondSelected();
		void onThirdSelected();
		void onFourthSelected();
	}
}
