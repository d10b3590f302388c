/*
 * Extends the AdSense ad spec with an optional contents value, which is sent as a contents request
 * parameter when it is set; setContents returns the spec so calls can be chained.
 */
package com.norrinor.FlyScreen;

import android.content.Context;

import com.google.ads.AdSenseSpec;
import com.google.ads.AdSpec;

import java.util.ArrayList;
import java.util.List;

public class ExtendedAdSenseSpec extends AdSenseSpec {
	private String mContents;


	public ExtendedAdSenseSpec(final String clientId) {
		super(clientId);
	}

	public String getContents() {
		return mContents;
	}

	public ExtendedAdSenseSpec setContents(final String contents) {
		mContents = contents;
		return this;
	}

	@Override
	public List<AdSpec.Parameter> generateParameters(final Context context) {
		// The superclass parameters are copied into a new list, and contents is appended only when
		// it is not null.
		final List<AdSpec.Parameter> parameters = new ArrayList<AdSpec.Parameter>(super.generateParameters(context));
		if (mContents != null) {
			parameters.add(new AdSpec.Parameter("contents", mContents));
		}
		return parameters;
	}
}
