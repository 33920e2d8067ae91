/*
 * Base bar for the control views: a LinearLayout with the shared control background that can
 * enable or disable itself together with every nested child view.
 */
package com.ralverio.nasneaccess.controls;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralverio.nasneaccess.R;

public class EnableableLayout extends LinearLayout {
	public EnableableLayout(Context context) {
		super(context);
		
		this.setBackgroundResource(R.drawable.control_common_background);
	}
	
	public void setEnabledWithChildren(boolean enabled) {
		setEnabledRecursive(this,enabled);
	}
	
	/**
	 * Depth-first: each view is set before its children, so nested groups at any depth are
	 * reached.
	 */
	private void setEnabledRecursive(View view, boolean enabled) {
		view.setEnabled(enabled);
		
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup)view;
			
			for (int i = 0; i < group.getChildCount(); i ++) {
				setEnabledRecursive(group.getChildAt(i),enabled);
			}
		}
	}
}
