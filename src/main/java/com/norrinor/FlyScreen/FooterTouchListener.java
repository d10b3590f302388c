/*
 * Lets the user drag the footer to resize the list beside it and snaps the list to a preset height
 * on release. The list is the second child of the footer's parent LinearLayout. The clock and
 * selector views on the host are shown when the finger is high and hidden when it is low. The
 * event is always consumed, and a NullPointerException anywhere in the handling is caught and
 * printed.
 */
package com.norrinor.FlyScreen;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

public class FooterTouchListener implements View.OnTouchListener {

	@Override
	public boolean onTouch(View view, MotionEvent event) {

		try {
			CustomControlView ccv = (CustomControlView) view.getContext();
			int action = event.getAction();
			ListView selectedList = ((ListView) ((LinearLayout) view
					.getParent()).getChildAt(1));
			// Raw screen Y in pixels, independent of the footer's own position.
			int y = (int) event.getRawY();

			switch (action) {
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_MOVE:

				ccv.isMovingFooter = true;
				// The threshold scales with density. With scale 1.5 it is 450 px, so y = 500 hides
				// the clock and selector and sets the list height to 410.
				if (y < 300 * ccv.scale) {

					((CustomControlView) view.getContext()).linearLayoutClock
							.setVisibility(LinearLayout.VISIBLE);
					((CustomControlView) view.getContext()).mSelector
							.setVisibility(LinearLayout.VISIBLE);
				} else {
					((CustomControlView) view.getContext()).linearLayoutClock
							.setVisibility(LinearLayout.GONE);
					((CustomControlView) view.getContext()).mSelector
							.setVisibility(LinearLayout.GONE);
				}
				// The list follows the finger, 90 px above it.
				selectedList.getLayoutParams().height = y - 90;
				selectedList.requestLayout();

				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:

				// Three tiers by screen height: over 801 px snaps to 466 or 650, from 481 to 801
				// to 417 or 600, and otherwise to 211 or 350. The snap heights and release
				// thresholds are fixed pixels, not scaled.
				if (ccv.screenHeight > 480 && ccv.screenHeight > 801)
				{
					if (y < 650) {
						selectedList.getLayoutParams().height = 466;
						((CustomControlView) view.getContext()).linearLayoutClock
								.setVisibility(LinearLayout.VISIBLE);
						((CustomControlView) view.getContext()).mSelector
								.setVisibility(LinearLayout.VISIBLE);
					} else {
						selectedList.getLayoutParams().height = 650;
						((CustomControlView) view.getContext()).linearLayoutClock
								.setVisibility(LinearLayout.GONE);
						((CustomControlView) view.getContext()).mSelector
								.setVisibility(LinearLayout.GONE);
					}
					selectedList.requestLayout();
					// isMovingFooter is cleared only on release or cancel, so it stays true for
					// the whole drag.
					ccv.isMovingFooter = false;
				}
				else if (ccv.screenHeight > 480) {
					if (y < 650) {
						selectedList.getLayoutParams().height = 417;
						((CustomControlView) view.getContext()).linearLayoutClock
								.setVisibility(LinearLayout.VISIBLE);
						((CustomControlView) view.getContext()).mSelector
								.setVisibility(LinearLayout.VISIBLE);
					} else {
						selectedList.getLayoutParams().height = 600;
						((CustomControlView) view.getContext()).linearLayoutClock
								.setVisibility(LinearLayout.GONE);
						((CustomControlView) view.getContext()).mSelector
								.setVisibility(LinearLayout.GONE);
					}
					selectedList.requestLayout();
					ccv.isMovingFooter = false;
				}
				else {
					if (y < 300) {
						selectedList.getLayoutParams().height = 211;
						((CustomControlView) view.getContext()).linearLayoutClock
								.setVisibility(LinearLayout.VISIBLE);
						((CustomControlView) view.getContext()).mSelector
								.setVisibility(LinearLayout.VISIBLE);
					} else {
						selectedList.getLayoutParams().height = 350;
						((CustomControlView) view.getContext()).linearLayoutClock
								.setVisibility(LinearLayout.GONE);
						((CustomControlView) view.getContext()).mSelector
								.setVisibility(LinearLayout.GONE);
					}
					selectedList.requestLayout();
					ccv.isMovingFooter = false;
				}

			default:
				break;
			}
		} catch (NullPointerException ex) {
			ex.printStackTrace();
		}

		return true;
	}
}
