// Stand-in for the Google AdSense for Mobile Apps SDK (com.google.ads) that FlyScreen bundled and no
// registry serves: the ad request a spec makes, as name/value parameters.
package com.google.ads;

import android.content.Context;

import java.util.List;

public interface AdSpec {

	List<Parameter> generateParameters(Context context);

	public static class Parameter {
		private final String name;
		private final String value;

		public Parameter(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}
}
