/*
 * Per-request ad callback: onFailed passes its two strings to AdUtils.setSourceEnabled and logs a
 * failure event, while onClosed and onLoaded do nothing unless a subclass overrides them.
 */
package com.quavinia.touchlock.lite.ad;

import com.quavinia.touchlock.lite.analytics.AnalyticsLogger2;

public class AdRequestCallback
{
	private String adSource;
	private String adId;

	public AdRequestCallback(String adSource, String adId)
	{
		this.adSource = adSource;
		this.adId = adId;
	}

	public void onClosed()
	{

	}

	public void onLoaded()
	{

	}

	public void onFailed(String reason)
	{
		AdUtils.setSourceEnabled(adSource, adId);
		AnalyticsLogger2.logEvent(adSource + "_request_" + adId + "_failed", reason, "", 1);
	}

}
