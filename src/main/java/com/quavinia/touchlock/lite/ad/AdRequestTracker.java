/*
 * Logs the lifecycle of one ad request as analytics events, each named from the same prefix and
 * tagged with an optional group. A failure also goes to AdUtils.setSourceEnabled.
 */
package com.quavinia.touchlock.lite.ad;

import com.quavinia.touchlock.lite.analytics.AnalyticsLogger2;

public class AdRequestTracker
{
	private String adSource;
	private String adId;
	private String group;
	private boolean preRequest;

	public AdRequestTracker(String adSource, String adId)
	{
		// Without a group, events are tagged with an empty string.
		this(false, adSource, adId, "");
	}

	public AdRequestTracker(String adSource, String adId, String group)
	{
		this(false, adSource, adId, group);
	}

	public AdRequestTracker(boolean preRequest, String adSource, String adId)
	{
		this(preRequest, adSource, adId, "");
	}

	public AdRequestTracker(boolean preRequest, String adSource, String adId, String group)
	{
		this.preRequest = preRequest;
		this.adSource = adSource;
		this.adId = adId;
		this.group = group;
	}

	/**
	 * Example: source "unlock_ad" and id "admob_interstitial", not a pre-request, give
	 * "unlock_ad_request_admob_interstitial_", so reportFailed logs
	 * "unlock_ad_request_admob_interstitial_failed".
	 */
	private String buildEventPrefix()
	{
		return adSource + (preRequest ? "_pre_request_" : "_request_") + adId + "_";
	}

	/**
	 * No-op hook that subclasses override to react when the ad closes.
	 */
	public void onClosed()
	{

	}

	public void reportAlreadyLoaded()
	{
		AnalyticsLogger2.logEvent(buildEventPrefix() + "skipped", "alreadyLoaded", group, 1);
	}

	public void reportFailed(String reason)
	{
		AdUtils.setSourceEnabled(adSource, adId);
		AnalyticsLogger2.logEvent(buildEventPrefix() + "failed", reason, group, 1);
	}

	public void reportLoaded()
	{
		AnalyticsLogger2.logEvent(buildEventPrefix() + "success", "loaded", group, 1);
	}

	public void reportLoading()
	{
		AnalyticsLogger2.logEvent(buildEventPrefix() + "skipped", "loading", group, 1);
	}

	public void reportOpened()
	{
		AnalyticsLogger2.logEvent(buildEventPrefix() + "action", "opened", group, 1);
	}
}
