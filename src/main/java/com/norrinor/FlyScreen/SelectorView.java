/*
 * A horizontal row of 12 dot images, 150 pixels wide, that shows which page of at most 12 is
 * current. setLimit hides the dots past the page count, and setIndex turns one dot white and all
 * the others grey.
 */
package com.norrinor.FlyScreen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class SelectorView extends LinearLayout {

	ArrayList<ImageView> dots = new ArrayList<ImageView>();
	/**
	 * Zero-based position of the white dot; setIndex stores newIndex - 1 here.
	 */
	int index;

	public SelectorView(Context context, AttributeSet attrs) {

		super(context, attrs);

		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);

		LayoutParams ll = new LayoutParams(150,
				LayoutParams.WRAP_CONTENT);
		setLayoutParams(ll);
		setGravity(Gravity.CENTER);

		for (int i = 0; i < 12; i++) {

			ImageView iv = new ImageView(context);
			iv.setImageResource(R.drawable.grey_dot);
			LayoutParams ll2 = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			ll2.gravity = Gravity.CENTER_HORIZONTAL;
			addView(iv, ll2);
			dots.add(iv);
		}
	}

	/**
	 * newIndex counts from 1. A value above 12 is ignored, and a value below 1 makes dots.get
	 * throw. For example, setIndex(3) greys every dot and turns dots.get(2) white.
	 */
	public void setIndex(int newIndex) {

		if (newIndex <= 12) {
			int i = newIndex - 1;

			ImageView iv = dots.get(i);
			for (ImageView view : dots) {
				view.setImageResource(R.drawable.grey_dot);
			}
			iv.setImageResource(R.drawable.white_dot);
			index = i;
		}
	}

	/**
	 * Shows the first limit dots and hides the rest with GONE, so they take no space. For example,
	 * setLimit(5) shows dots 0 to 4; a limit of 0 or less hides all of them.
	 */
	public void setLimit(int limit) {

		int i = 0;
		for (ImageView item : dots) {
			if (limit > i) {
				item.setVisibility(View.VISIBLE);
			} else {
				item.setVisibility(View.GONE);
			}
			i++;
		}

	}

}
