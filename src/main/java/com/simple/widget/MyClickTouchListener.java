package com.simple.widget;

import android.view.MotionEvent;
import android.view.View;

/**
 * 图标点击事件监听
 *
 * 维护当图片被点击时图片的透明度有所改变
 */
public abstract  class MyClickTouchListener implements
		View.OnClickListener, View.OnTouchListener {

	public abstract void onClick(View v);

	/**
	 * Lowers the background alpha while pressed and restores it on release or cancel. The view must
	 * have a background.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			v.getBackground().setAlpha(200);
		}
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			v.getBackground().setAlpha(255);
		}
		// Returning false leaves the event unconsumed, so onClick still fires.
		return false;
	}
}
