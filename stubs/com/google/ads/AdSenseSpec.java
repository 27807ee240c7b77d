// Stand-in for the ad service's old AdSense ad request; see the class comment.
package com.google.ads;

/**
 * Stand-in for the old AdSense ad request of the ad service, which is not rebuilt here: it only
 * keeps what the screens set on it.
 */
public class AdSenseSpec {

	public enum AdType { TEXT_IMAGE }

	final String clientId;
	String companyName, appName, keywords, channel;
	AdType adType;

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

	public AdSenseSpec setKeywords(String keywords) {
		this.keywords = keywords;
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
}
