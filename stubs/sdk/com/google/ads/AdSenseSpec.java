// Stand-in for the Google AdSense for Mobile Apps SDK (com.google.ads): an AdSense ad request, made of
// the publisher's settings.
package com.google.ads;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AdSenseSpec implements AdSpec {

	public enum AdType { TEXT, IMAGE, TEXT_IMAGE }

	public enum ExpandDirection { TOP, BOTTOM }

	private final String clientId;
	private String companyName, appName, channel, alternateColor;
	private AdType adType = AdType.TEXT;
	private ExpandDirection expandDirection = ExpandDirection.BOTTOM;
	private boolean adTestEnabled;

	public AdSenseSpec(String clientId) {
		this.clientId = clientId;
	}

	public AdSenseSpec setCompanyName(String companyName) {
		this.companyName = companyName;
		return this;
	}

	public AdSenseSpec setAppName(String appName) {
		this.appName = appName;
		return this;
	}

	public AdSenseSpec setChannel(String channel) {
		this.channel = channel;
		return this;
	}

	public AdSenseSpec setAdType(AdType adType) {
		this.adType = adType;
		return this;
	}

	public AdSenseSpec setAdTestEnabled(boolean adTestEnabled) {
		this.adTestEnabled = adTestEnabled;
		return this;
	}

	public AdSenseSpec setAlternateColor(String alternateColor) {
		this.alternateColor = alternateColor;
		return this;
	}

	public AdSenseSpec setExpandDirection(ExpandDirection expandDirection) {
		this.expandDirection = expandDirection;
		return this;
	}

	public List<Parameter> generateParameters(Context context) {
		List<Parameter> parameters = new ArrayList<Parameter>();
		parameters.add(new Parameter("client", clientId));
		parameters.add(new Parameter("app_name", appName));
		parameters.add(new Parameter("company_name", companyName));
		parameters.add(new Parameter("channel", channel));
		parameters.add(new Parameter("ad_type", adType.name().toLowerCase()));
		parameters.add(new Parameter("adtest", adTestEnabled ? "on" : "off"));
		parameters.add(new Parameter("alternate_color", alternateColor));
		parameters.add(new Parameter("expand_direction", expandDirection.name().toLowerCase()));
		return parameters;
	}
}
