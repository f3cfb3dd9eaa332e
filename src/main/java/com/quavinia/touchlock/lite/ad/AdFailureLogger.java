/*
 * On a failed ad request, hands both stored strings to AdUtils.setSourceEnabled in order and logs
 * a failure event carrying the reason.
 */
package com.quavinia.touchlock.lite.ad;

import com.quavinia.touchlock.lite.analytics.AnalyticsLogger2;

public class AdFailureLogger
{
	private String adSource;
	private String adId;

	public AdFailureLogger(String adSource, String adId)
	{
		this.adSource = adSource;
		this.adId = adId;
	}

	public void onFailed(String reason)
	{
		AdUtils.setSourceEnabled(adSource, adId);
		AnalyticsLogger2.logEvent(adSource + "_request_" + adId + "_failed", reason, "", 1);
	}
}
