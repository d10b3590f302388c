package com.norrinor.FlyScreen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView whose rows are moved by touch: a row taken by its grabber (the view R.id.icon at its left)
 * follows the finger, and where it is let go the DropListener hears from where to where it went.
 * @see GalleryActivity
 */
public class TouchInterceptor extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	private DropListener mDropListener;
	private View mDragView;		// the row being dragged, null when none
	private int mSrcDragPos;	// its position when taken
	private int mDragPoint;		// where the finger is inside it

	public TouchInterceptor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mDropListener != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int itemnum = pointToPosition(x, y);
			if (itemnum != INVALID_POSITION) {
				View item = getChildAt(itemnum - getFirstVisiblePosition());
				View grabber = item.findViewById(R.id.icon);
				if (grabber != null && x < grabber.getRight()) {
					mDragView = item;
					mSrcDragPos = itemnum;
					mDragPoint = y - item.getTop();
					return true;
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragView == null)
			return super.onTouchEvent(ev);
		int y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			mDragView.setTranslationY(y - mDragPoint - mDragView.getTop());
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragView.setTranslationY(0);
			mDragView = null;
			// the row under the finger; above the first or below the last it is that one
			int i = 0;
			while (i < getChildCount() - 1 && y > getChildAt(i).getBottom())
				i++;
			int to = getFirstVisiblePosition() + i;
			if (ev.getAction() == MotionEvent.ACTION_UP && to != mSrcDragPos)
				mDropListener.drop(mSrcDragPos, to);
			break;
		}
		return true;
	}
}
