// Stand-in for the ad service's old AdSense ad request; see the class comment.
package com.google.ads;

/**
 * Stand-in for the old AdSense ad request of the ad service, which is not rebuilt here: it keeps
 * only the app name, which the placeholder banner shows.
 */
public class AdSenseSpec {

	public enum AdType { TEXT_IMAGE }

	String appName;

	public AdSenseSpec(String clientId) {
	}

	public AdSenseSpec setCompanyName(String companyName) {
		return this;
	}

	public AdSenseSpec setAppName(String appName) {
		this.appName = appName;
		return this;
	}

	public AdSenseSpec setKeywords(String keywords) {
		return this;
	}

	public AdSenseSpec setChannel(String channel) {
		return this;
	}

	public AdSenseSpec setAdType(AdType adType) {
		return this;
	}
}
