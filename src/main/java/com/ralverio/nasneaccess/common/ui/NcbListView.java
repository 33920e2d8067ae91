/*
 * A ListView that records where the last scroll step reached and lets callers set its over-scroll
 * limit. The limit comes from setMaxOverScroll and is 0 until set, and the list is never scrolled
 * above its top.
 */
package com.ralverio.nasneaccess.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class NcbListView extends ListView{
	private int overScrollDistance;
	private int maxOverScrollY;
	
	public NcbListView(Context context) {
		super(context);
		
		overScrollDistance = 0;
		maxOverScrollY = 0;
	}

	public NcbListView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    
	    overScrollDistance = 0;
	    maxOverScrollY = 0;
	}
	
	/**
	 * The stored distance is deltaY plus scrollY from the last step; for example, deltaY -30 at
	 * scrollY 0 stores -30, so this returns true.
	 */
	public boolean isOverScrolled(){
		return (overScrollDistance != 0);
	}
	
	public void resetOverScroll(){
		// Passing all zeros puts overScrollDistance back to 0 and asks the base class to scroll to
		// 0.
		overScrollBy(0, 0, 0, 0, 0, 0, 0, 0, false);
	}
	
	@Override
	protected void onOverScrolled(int scrollX,int scrollY,boolean clampedX,boolean clampedY){
		// A negative scrollY, which lies above the top edge, is dropped, so pulling down past the
		// first item never moves the list.
		if(scrollY >= 0){
			super.onOverScrolled(scrollX,scrollY,clampedX,clampedY);
		}
	}
	
	@Override
	protected boolean overScrollBy (int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent){
		overScrollDistance = deltaY + scrollY;
		// The caller's maxOverScrollY is replaced by the field, so only setMaxOverScroll decides
		// the limit.
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, this.maxOverScrollY, isTouchEvent);
	}
	
	public void setMaxOverScroll(int over){
		maxOverScrollY = over;
	}

}
