/*
 * A ViewPager whose touch swiping stays off until setSlideable(true) is called; page changes made
 * from code still work.
 */
package com.misarex.cheaper.common;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {

	// true可以滑动，false禁止滑动
	private boolean slideable = false;

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 设置是否可以滑动
	 *
	 * @param slideable
	 */
	public void setSlideable(boolean slideable) {
		this.slideable = slideable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean flag = false;
		if (slideable) {
			try {
				// Exceptions from the base intercept are swallowed and treated as no intercept.
				flag = super.onInterceptTouchEvent(ev);
			} catch (Exception e) {

			}
		}
		return flag;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		// Returning false leaves the touch unconsumed, so it goes back up to the parent views.
		if (!slideable) {
			return false;
		} else {
			return super.onTouchEvent(ev);
		}
	}
}
