/*
 * Wraps one AdMob smart banner built on the application context and acts as its listener. It
 * records when an ad has loaded and forwards load, open and close events to an optional
 * AdRequestTracker.
 */
package com.quavinia.touchlock.lite.ad;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.quavinia.touchlock.lite.MainApplication;

public class BannerAdHolder extends AdListener
{
	private AdView adView;
	private AdRequestTracker callback;
	private boolean adLoaded;

	public BannerAdHolder()
	{
		adView = new AdView(MainApplication.getInstance());
		adView.setAdListener(this);
		adView.setAdSize(AdSize.SMART_BANNER);
	}

	AdView getAdView()
	{
		return adView;
	}

	void loadBanner(String adId)
	{
		adView.setAdUnitId(adId);
		adView.loadAd(AdUtils.buildAdRequest());
	}

	/**
	 * After this the holder is spent: the view is null, so isAdLoading and isAdLoaded both return
	 * false, and no tracker is called.
	 */
	void destroyBanner()
	{
		if(adView != null)
		{
			adView.destroy();
			adView = null;
		}
		callback = null;
		adLoaded = false;
	}

	boolean isAdLoading()
	{
		return adView != null && adView.isLoading();
	}

	boolean isAdLoaded()
	{
		return adView != null && adLoaded;
	}

	void setCallback(AdRequestTracker callback)
	{
		this.callback = callback;
	}

	@Override
	public void onAdLoaded()
	{
		adLoaded = true;
		if(callback != null)
		{
			callback.reportLoaded();
		}
	}

	@Override
	public void onAdClosed()
	{
		if(callback != null)
		{
			callback.onClosed();
		}
	}

	@Override
	public void onAdOpened()
	{
		if(callback != null)
		{
			callback.reportOpened();
		}
	}
}
