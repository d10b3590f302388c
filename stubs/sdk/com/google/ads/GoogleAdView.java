// Stand-in for the Google AdSense for Mobile Apps SDK (com.google.ads): the view ads are shown in. There
// is no ad network here, so it makes the request's parameters and shows nothing.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class GoogleAdView extends FrameLayout {
	public GoogleAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void showAds(AdSpec adSpec) {
		// the request an ad network would get; none answers here
		adSpec.generateParameters(getContext());
	}
}
