/*
 * Bar of three buttons that plays a click sound and forwards each tap to the first, second or
 * third ActionListener callback, chosen by the button's ID.
 */
package com.ralverio.nasneaccess.controls;

import android.content.Context;
import android.view.View;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.ui.SoundEffectManager;

import java.util.EventListener;

public class TripleActionView extends EnableableLayout implements View.OnClickListener {

	public TripleActionView(Context context) {
		super(context);
		
		// The layout is inflated first so that bindButtons can find the buttons.
		View.inflate(context, R.layout.control_triple_action, this);
		
		bindButtons();
	}
	
	@Override
	public void onClick(View view) {
		if (isEnabled()) {
			// The sound plays for every tap while the bar is enabled, even with no listener; taps
			// while disabled are silent and ignored.
			SoundEffectManager.getInstance().play(0);

			if (listener != null)
				switch (view.getId()) {
					case R.id.control_triple_action_button_1:
						listener.onFirstSelected();
						break;
					case R.id.control_triple_action_button_2:
						listener.onSecondSelected();
						break;
					case R.id.control_triple_action_button_3:
						listener.onThirdSelected();
						break;
					default:
						// Unknown IDs are only logged.
						Logger.logVoid();
				};
		}

	}
	
	public void setListener(ActionListener listener) {
		this.listener = listener; 
	}
	
	public interface ActionListener extends EventListener {
		void onFirstSelected();
		void onSecondSelected();
		void onThirdSelected();
	}
	
	private void bindButtons() {
		findViewById(R.id.control_triple_action_button_1).setOnClickListener(this);
		findViewById(R.id.control_triple_action_button_2).setOnClickListener(this);
		findViewById(R.id.control_triple_action_button_3).setOnClickListener(this);
	}
	
	private ActionListener listener = null;
}
