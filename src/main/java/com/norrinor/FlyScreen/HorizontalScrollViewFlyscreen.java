/*
 * A horizontal scroll view that keeps the CustomControlView it is inflated in and turns off two
 * ways of scrolling: D-pad center, left and right presses are consumed without moving, and flings
 * do nothing.
 */
package com.norrinor.FlyScreen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.HorizontalScrollView;

public class HorizontalScrollViewFlyscreen extends HorizontalScrollView
{
	CustomControlView ccv;
	
	public HorizontalScrollViewFlyscreen(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		
		// The view must be inflated with a CustomControlView as its context, or this cast throws.
		ccv = (CustomControlView)context;
	}
	
	@Override
	public boolean executeKeyEvent(final KeyEvent inKeyEvent)
	{
		// Key-up events and all other keys return false, leaving them unhandled here.
		if (inKeyEvent.getAction() == KeyEvent.ACTION_DOWN)
		{
			switch (inKeyEvent.getKeyCode())
			{
				case KeyEvent.KEYCODE_DPAD_CENTER :
					return true;
				case KeyEvent.KEYCODE_DPAD_LEFT :
					return true;
				case KeyEvent.KEYCODE_DPAD_RIGHT :
					return true;
	
				default :
					return false;
			}
		}
	
		return false;
	}
	
	
	@Override
	public void fling(final int velocityX)
	{
		// Flinging is disabled
	}
}
