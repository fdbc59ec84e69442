/*
 * When CubeOut is chosen, onPageScrolled turns the two pages on either side of the scroll around
 * their vertical axis; Standard leaves them as they are. Pages are looked up in mObjs, so a
 * position never recorded, or a Fragment with no view yet, is skipped.
 */
package com.simple.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;

/**
 * A ViewPager whose pages can turn like the faces of a cube as they scroll (CubeOut). The pages to
 * turn are the ones recorded with setObjectForPosition.
 */
public class ShanxueViewPager extends ViewPager {

	public enum TransitionEffect {
		Standard, CubeOut
	}

	private TransitionEffect mEffect = TransitionEffect.Standard;
	/**
	 * Entries are only added or overwritten, never removed.
	 */
	private HashMap<Integer, Object> mObjs = new HashMap<Integer, Object>();

	public ShanxueViewPager(Context context) {
		super(context);
	}

	public ShanxueViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTransitionEffect(TransitionEffect effect) {
		mEffect = effect;
	}

	/** Records the page object (a View or a Fragment) shown at this position. */
	public void setObjectForPosition(Object obj, int position) {
		mObjs.put(position, obj);
	}

	private View findViewFromObject(int position) {
		Object o = mObjs.get(position);
		if (o instanceof Fragment) {
			return ((Fragment) o).getView();
		}
		return o instanceof View ? (View) o : null;
	}

	@Override
	protected void onPageScrolled(int position, float offset, int offsetPixels) {
		if (mEffect == TransitionEffect.CubeOut) {
			// The page leaving turns on its right edge, the page coming in on its left edge.
			View left = findViewFromObject(position);
			View right = findViewFromObject(position + 1);
			if (left != null) {
				left.setPivotX(left.getMeasuredWidth());
				left.setPivotY(left.getMeasuredHeight() * 0.5f);
				// position is the left page and offset runs from 0 to 1; for example, offset 0.25
				// turns the left page 22.5° and the right page −67.5°.
				left.setRotationY(90f * offset);
			}
			if (right != null) {
				right.setPivotX(0);
				right.setPivotY(right.getMeasuredHeight() * 0.5f);
				// At offset 0 the right page is set back to 0° so it doesn't stay turned.
				right.setRotationY(offset == 0 ? 0 : -90f * (1 - offset));
			}
		}
		super.onPageScrolled(position, offset, offsetPixels);
	}
}
