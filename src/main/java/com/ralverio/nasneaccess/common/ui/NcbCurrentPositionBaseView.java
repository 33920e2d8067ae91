/*
 * A FrameLayout that is shown or hidden on request, with an optional fade-in when shown. Both
 * entry points first drop any running animation and its listener, so a new call always overrides
 * an earlier fade.
 */
package com.ralverio.nasneaccess.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.ralverio.nasneaccess.R;

public class NcbCurrentPositionBaseView extends FrameLayout {
	
	private Context context;
	
	public NcbCurrentPositionBaseView(Context context, AttributeSet attrs) {
		super(context,attrs);
		this.context = context;
	}
	
	/**
	 * Shows the view at once, without a fade.
	 */
	public void show(){
		//アニメーションが実行中の場合はリスナーとアニメーションを解除する
		if(getAnimation() != null){
			// The listener is cleared before clearAnimation, so the cancelled fade can no longer
			// call back into this view.
			getAnimation().setAnimationListener(null);
			clearAnimation();
		}
		setVisibility(View.VISIBLE);
	}
	
	/**
	 * Hiding is immediate, while showing makes the view visible and fades it in; it stays VISIBLE
	 * after onAnimationEnd.
	 */
	public void animateVisibility(boolean isShow){
		//アニメーションが実行中の場合はリスナーとアニメーションを解除する
		if(getAnimation() != null){
			getAnimation().setAnimationListener(null);
			clearAnimation();
		}

		if(isShow == false){
			//非表示に
			setVisibility(View.GONE);
		}
		else{
			//アニメーションで表示
			Animation anim = AnimationUtils.loadAnimation(context, R.anim.ncb_alpha_fade_in);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					//アニメ開始
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					//アニメ繰り返し
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					//アニメ終了
					setVisibility(View.VISIBLE);
				}
			});
			// Visibility is set before startAnimation because a GONE view is not drawn, and the
			// fade would not be seen.
			setVisibility(View.VISIBLE);
			startAnimation(anim);
		}
	}

}
