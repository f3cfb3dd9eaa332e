/*
 * Shows the unlock-time ad whose source arrives in the launching intent, then finishes. onCreate
 * normalizes the intent extras and dispatches by loaded source: an AdMob or Facebook interstitial
 * via AdCache, an AdMob native ad loaded here, or a cached Facebook native ad. Any other source
 * unlocks and closes at once. When the AdMob interstitial opens or the Facebook native ad is
 * displayed, startAdSession records the source in currentAdSource, and an AdSession tracks back,
 * home and screen-off events. onDestroy unregisters the receivers and EventBus, drops the pending
 * dismiss and resets the unlock sources in AdCache.
 */
package com.quavinia.touchlock.lite.ad;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.quavinia.touchlock.lite.ErrorLogger;
import com.quavinia.touchlock.lite.MainApplication;
import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.WindowLayoutHelper;
import com.quavinia.touchlock.lite.analytics.AnalyticsLogger2;
import com.quavinia.touchlock.lite.billing.SubscriptionHelper;
import com.quavinia.touchlock.lite.dialog.ButtonColor;
import com.quavinia.touchlock.lite.dialog.DialogBuilder;
import com.quavinia.touchlock.lite.dialog.UnlockDialogActivity;
import com.quavinia.touchlock.lite.lock.BaseLockActivity;
import com.quavinia.touchlock.lite.lock.LockDismissAnimator;
import com.quavinia.touchlock.lite.lock.LockEventAdapter;
import com.quavinia.touchlock.lite.lock.LockManager;
import com.quavinia.touchlock.lite.lock.event.LockStateEvent;
import com.quavinia.touchlock.lite.lock.event.ResetState;
import com.quavinia.touchlock.lite.lock.layout.UnlockPageBackgroundLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class UnlockAdActivity extends BaseLockActivity
{
	private View loadingView;
	private FrameLayout adContainer;
	private View interstitialBackground;
	private String loadedAdSource;
	private String loadedAdId;
	private String requestUuid;
	private String group;
	/**
	 * Stays "none" until startAdSession runs; onDestroy uses it to decide whether to call
	 * setSourceEnabled for the shown source.
	 */
	private String currentAdSource = AdUtils.AD_SOURCE_NONE;
	/**
	 * Finishes the activity. It is posted two seconds after an interstitial closes and removed in
	 * onDestroy.
	 */
	private Runnable dismissRunnable;
	private AdSession adController;
	private NativeAdView nativeAdView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unlock_ad);
		EventBus.getDefault().register(this);

		loadingView = findViewById(R.id.loading);
		adContainer = findViewById(R.id.ad_container);
		interstitialBackground = findViewById(R.id.interstitial_ad_bg);

		UnlockPageBackgroundLayout backgroundLayout = findViewById(R.id.unlock_page_background_layout);
		backgroundLayout.setBackground(LockManager.getInstance().isEnabled());

		// Unknown or missing source extras normalize to "none", which falls to unlockAndClose in
		// loadAdBySource.
		loadedAdSource = AdUtils.normalizeAdSource(getIntent().getStringExtra("loadedAdSource"));
		loadedAdId = getIntent().getStringExtra("loadedAdId");
		requestUuid = getIntent().getStringExtra("uuid");
		group = getIntent().getStringExtra("group");
		String requestAdSource = AdUtils.normalizeAdSource(getIntent().getStringExtra("requestAdSource"));

		// The session is keyed by the requested source, which may differ from the loaded source
		// used for display.
		adController = new AdSession(AdUtils.PLACEMENT_UNLOCK_AD, requestAdSource);

		dismissRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				finishOnce();
			}
		};

		// Only a fresh launch shows an ad; a recreated activity posts LockStateEvent(true) and
		// finishes instead of showing the ad again.
		if(savedInstanceState == null)
		{
			registerHomeKeyReceiver();
			registerScreenOffReceiver();

			AnalyticsLogger2.logEvent("unlock_ad_activity_on_create", loadedAdSource, "", 1);

			loadAdBySource();
		}
		else
		{
			EventBus.getDefault().post(new LockStateEvent(true));
			finishOnce();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		EventBus.getDefault().unregister(this);

		unregisterHomeKeyReceiver();
		unregisterScreenOffReceiver();
		// Removing the pending dismiss keeps finishOnce from running after the activity is
		// destroyed.
		MainApplication.getInstance().getMainHandler().removeCallbacks(dismissRunnable);
		// All unlock sources are first called with false, and then the shown one, if it is an
		// unlock source, is called again with true. The order matters: reversed, the false calls
		// would come last and override it.
		AdUtils.disableUnlockSources(AdUtils.PLACEMENT_UNLOCK_AD);

		if(AdUtils.isUnlockSource(currentAdSource))
		{
			AdUtils.setSourceEnabled(AdUtils.PLACEMENT_UNLOCK_AD, currentAdSource);
		}
	}

	@Subscribe
	public void onEvent(ResetState state)
	{
		finishOnce();
	}


	private void loadAdBySource()
	{
		// Sources with no display path here, such as the MoPub and MAX ones or "none", reach the
		// default and unlock immediately.
		switch(String.valueOf(loadedAdSource))
		{
			case AdUtils.AD_SOURCE_ADMOB_INTERSTITIAL:
			{
				loadAdmobInterstitial();
				break;
			}
			case AdUtils.AD_SOURCE_FACEBOOK_INTERSTITIAL:
			{
				loadFacebookInterstitial();
				break;
			}
			case AdUtils.AD_SOURCE_ADMOB_NATIVE:
			{
				loadAdmobNativeAd();
				break;
			}
			case AdUtils.AD_SOURCE_FACEBOOK_NATIVE:
			{
				// If the cached Facebook native ad is gone, the activity finishes without posting
				// LockStateEvent, unlike unlockAndClose.
				if(!AdCache.getInstance().isNativeLoaded())
				{
					closeAd();
					break;
				}

				final AdRequestCallback callback = new AdRequestCallback(AdUtils.PLACEMENT_UNLOCK_AD, AdUtils.AD_SOURCE_FACEBOOK_NATIVE)
				{

				};

				// An error while showing is reported, and the activity still posts
				// LockStateEvent(true) and finishes.
				try
				{
					NativeAd nativeAd = AdCache.getInstance().getNativeAd(callback);
					showFacebookNativeAd(nativeAd);
					showUnlockAnimation();
				}
				catch(Throwable t)
				{
					ErrorLogger.reportError("KingLogAd", t);
					unlockAndClose();
				}
				break;
			}
			default:
			{
				unlockAndClose();
				break;
			}
		}
	}

	private void loadAdmobInterstitial()
	{
		// Stamps the request time on the session before AdCache is asked for the ad.
		recordAdRequest();
		AdRequestTracker callback = new AdRequestTracker(AdUtils.PLACEMENT_UNLOCK_AD, AdUtils.AD_SOURCE_ADMOB_INTERSTITIAL)
		{
			@Override
			public void onClosed()
			{
				super.onClosed();
				// If the activity is already finishing, the close is ignored, so neither the
				// prompt nor the dismiss timer starts.
				if(finishing)
				{
					return;
				}

				showPurchasePrompt();
			}

			@Override
			public void reportOpened()
			{
				super.reportOpened();
				// Opening the interstitial, not loading it, is what starts the ad session and the
				// unlocking screen.
				finishUnlockAd();
			}
		};
		AdCache.getInstance().ensureAdMobReady(callback);
	}

	private void loadFacebookInterstitial()
	{
		recordAdRequest();
		AdRequestCallback callback = new AdRequestCallback(AdUtils.PLACEMENT_UNLOCK_AD, AdUtils.AD_SOURCE_FACEBOOK_INTERSTITIAL)
		{
			@Override
			public void onClosed()
			{
				super.onClosed();
				if(finishing)
				{
					return;
				}
				showPurchasePrompt();
			}
		};
		AdCache.getInstance().showFacebookInterstitial(callback);
	}

	private void recordAdRequest()
	{
		adController.setOpenedAt(System.currentTimeMillis());
	}

	/**
	 * Runs when the interstitial opens. While it shows, back is ignored, home ends the activity
	 * and screen-off is only recorded; then LockStateEvent(true) is posted and the display time
	 * and daily count are stored.
	 */
	private void finishUnlockAd()
	{
		startAdSession();
		animateUnlockingText();
		adController.onAdOpened();
		setCallback(new LockCallback()
		{
			@Override
			public void onBackRequested()
			{

			}

			@Override
			public void onHomeKeyPressed()
			{
				adController.onScreenHome();
				finishOnce();
			}

			@Override
			public void onScreenOff()
			{
				adController.onScreenOff();
			}
		});
		EventBus.getDefault().post(new LockStateEvent(true));
		RemoteConfigManager.getInstance().getPreferenceStore().recordCurrentTime("lastUnlockAdDisplayTimestamp");
		RemoteConfigManager.getInstance().getPreferenceStore().incrementDailyCount("dailyCountUnlockAdDisplay");
	}

	/**
	 * Shows a Facebook native ad in the ad container.
	 */
	private void showFacebookNativeAd(NativeAd nativeAd)
	{
		// setAdContent must attach the content before the findViewById calls below, which search
		// the activity's view tree.
		View adMaterialView = LayoutInflater.from(this).inflate(R.layout.activity_unlock_ad_content_view_facebook_native, null);
		setAdContent(adMaterialView);

		// Media view for the ad image.
		MediaView nativeAdMedia = new MediaView(this);
		FrameLayout adChoicesContainer = findViewById(R.id.native_ad_image_container);
		adChoicesContainer.addView(nativeAdMedia, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getAdMediaHeight()));

		TextView nativeAdTitle = findViewById(R.id.native_ad_title);
		nativeAdTitle.setText(nativeAd.getAdvertiserName());

		TextView nativeAdBody = findViewById(R.id.native_ad_body);
		String adBodyText = nativeAd.getAdBodyText();
		if(TextUtils.isEmpty(adBodyText))
		{
			// An empty body hides its view.
			nativeAdBody.setVisibility(View.GONE);
		}
		else
		{
			nativeAdBody.setText(adBodyText);
		}

		findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				closeAd();
			}
		});

		// The call-to-action text is set as the message of a dialog builder that bindDialogButtons
		// receives.
		DialogBuilder dialogBuilder = new DialogBuilder(ButtonColor.GREEN);
		dialogBuilder.setMessage(nativeAd.getAdCallToAction());
		dialogBuilder.setDimAmount(3f);
		dialogBuilder.cancelable();

		bindDialogButtons(null, dialogBuilder);

		// Only the call-to-action button is registered as clickable.
		List<View> clickableViews = new ArrayList<>();
		clickableViews.add(findViewById(R.id.positive_button));
		nativeAd.registerViewForInteraction(findViewById(R.id.native_ad_root), nativeAdMedia, clickableViews);
	}

	private void setAdContent(View view)
	{
		adContainer.removeAllViews();
		adContainer.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// Both native layouts use these title and body IDs, so one applyMaxLines call covers
		// either ad.
		TextView nativeAdTitle = findViewById(R.id.native_ad_title);
		TextView nativeAdBody = findViewById(R.id.native_ad_body);
		applyMaxLines(nativeAdTitle, nativeAdBody);
	}

	/**
	 * Height is 52 percent of a side length: half the screen width minus 30dp in landscape, or 80
	 * percent of the width in portrait. Example: a 1080-pixel-wide portrait screen gives 864 *
	 * 0.52 = 449.28, cast to 449.
	 */
	private int getAdMediaHeight()
	{
		float sideLength;
		if(TouchLockCommons.isLandscape())
		{
			sideLength = TouchLockCommons.getScreenSize().x / 2 - (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, getResources().getDisplayMetrics()));
		}
		else
		{
			sideLength = TouchLockCommons.getScreenSize().x * .8f;
		}
		return (int) (sideLength * .52f);
	}

	private void startAdSession()
	{
		// Setting currentAdSource here is what makes onDestroy call setSourceEnabled for this
		// source.
		currentAdSource = loadedAdSource;
		adController.onOpened(currentAdSource, loadedAdId, requestUuid, group);
	}

	private void unlockAndClose()
	{
		// Posting LockStateEvent(true) before finishing is what sets this apart from closeAd.
		EventBus.getDefault().post(new LockStateEvent(true));
		finishOnce();
	}

	private void closeAd()
	{
		finishOnce();
	}

	private void showPurchasePrompt()
	{
		adController.onAdClosed();
		if(finishing)
		{
			return;
		}

		// The purchase dialog appears at most twice in total, since the stored count must be below
		// 2; after that the unlock summary shows instead.
		if(SubscriptionHelper.isSubscriptionEnabled() && RemoteConfigManager.getInstance().getPreferenceStore().getLong("countPurchaseDialog") < 2)
		{
			RemoteConfigManager.getInstance().getPreferenceStore().incrementLong("countPurchaseDialog");
			Intent dialogIntent = new Intent("action_purchase", null, this, UnlockDialogActivity.class);
			dialogIntent.setFlags(TouchLockCommons.getActivityFlags());

			// If the dialog cannot start, the activity finishes at once, but the dismiss timer
			// below is still posted.
			if(!TouchLockCommons.startActivitySafely(this, dialogIntent))
			{
				finishOnce();
			}
		}
		else
		{
			WindowLayoutHelper.showUnlockSummary(1);
		}
		// Whichever branch ran, dismissRunnable finishes the activity two seconds later.
		MainApplication.getInstance().getMainHandler().postDelayed(dismissRunnable, 2000);
	}


	private void showUnlockAnimation()
	{
		startAdSession();
		// For the Facebook native ad, back and home are recorded on the session and close the ad,
		// while screen-off is ignored.
		setCallback(new LockCallback()
		{
			@Override
			public void onBackRequested()
			{
				adController.onBackKey();
				closeAd();
			}

			@Override
			public void onHomeKeyPressed()
			{
				adController.onHomeKey();
				closeAd();
			}

			@Override
			public void onScreenOff()
			{

			}
		});
		runOnUiThread(new LockDismissAnimator((LottieAnimationView) findViewById(R.id.ani_view), findViewById(R.id.unlocked_text), findViewById(R.id.unlocked_text_ani_reference_view), findViewById(R.id.content_container), LockManager.getInstance().isNotified(), new LockEventAdapter()
		{
			@Override
			public void onAbort()
			{
				// If the dismiss animation aborts, LockStateEvent(true) is still posted.
				EventBus.getDefault().post(new LockStateEvent(true));
			}
		}));
		RemoteConfigManager.getInstance().getPreferenceStore().recordCurrentTime("lastUnlockAdDisplayTimestamp");
		RemoteConfigManager.getInstance().getPreferenceStore().incrementDailyCount("dailyCountUnlockAdDisplay");
	}

	void loadAdmobNativeAd()
	{
		// The ad unit ID is fixed here rather than taken from the intent's loadedAdId.
		new AdLoader.Builder(getApplicationContext(), "ca-app-pub-0000000000000000/0000000000")
				.forNativeAd(new com.google.android.gms.ads.nativead.NativeAd.OnNativeAdLoadedListener()
				{
					@Override
					public void onNativeAdLoaded(com.google.android.gms.ads.nativead.NativeAd nativeAd)
					{
						UnlockAdActivity.this.showAdmobNativeAd(nativeAd);

					}
				}).withAdListener(new AdListener()
				{
					@Override
					public void onAdFailedToLoad(LoadAdError errorCode)
					{
						// A failed load falls back to unlockAndClose.
						unlockAndClose();
					}

					@Override
					public void onAdClicked()
					{
					}
				})
				.build()
				.loadAd(new AdRequest.Builder().build());

	}

	void showAdmobNativeAd(final com.google.android.gms.ads.nativead.NativeAd nativeAd)
	{
		View adMaterialView = LayoutInflater.from(this).inflate(R.layout.activity_unlock_ad_content_view_admob_app_install, null);
		setAdContent(adMaterialView);

		// The inflated layout's root must be a NativeAdView for this lookup and for the asset
		// registration below.
		nativeAdView = findViewById(R.id.native_ad_root);

		com.google.android.gms.ads.nativead.MediaView nativeAdMedia = new com.google.android.gms.ads.nativead.MediaView(this);
		nativeAdMedia.setBackgroundColor(ContextCompat.getColor(this, R.color.color_white));
		FrameLayout adChoicesContainer = findViewById(R.id.native_ad_image_container);
		adChoicesContainer.addView(nativeAdMedia, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getAdMediaHeight()));
		nativeAdView.setMediaView(nativeAdMedia);

		TextView nativeAdTitle = nativeAdView.findViewById(R.id.native_ad_title);
		nativeAdTitle.setText(nativeAd.getHeadline());
		nativeAdView.setHeadlineView(nativeAdTitle);

		TextView nativeAdBody = nativeAdView.findViewById(R.id.native_ad_body);
		nativeAdBody.setText(nativeAd.getBody());
		nativeAdView.setBodyView(nativeAdBody);

		findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				closeAd();
			}
		});

		DialogBuilder dialogBuilder = new DialogBuilder(ButtonColor.GREEN);
		dialogBuilder.setMessage(nativeAd.getCallToAction());
		dialogBuilder.setDimAmount(3f);
		dialogBuilder.cancelable();

		bindDialogButtons(null, dialogBuilder);

		nativeAdView.setCallToActionView(nativeAdView.findViewById(R.id.positive_button));

		// setNativeAd comes last, after the media, headline, body and call-to-action views are
		// registered, so the SDK binds to them.
		nativeAdView.setNativeAd(nativeAd);
	}

	void animateUnlockingText()
	{
		interstitialBackground.setAlpha(1f);
		// The unlocking text fades out over two seconds and back again, repeating without end.
		ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(interstitialBackground.findViewById(R.id.interstitial_ad_bg_text_unlocking), "alpha", 1f, 0f);
		objectAnimator.setDuration(2000);
		objectAnimator.setRepeatMode(ValueAnimator.REVERSE);
		objectAnimator.setRepeatCount(ValueAnimator.INFINITE);
		objectAnimator.start();

		// The close button on the interstitial background finishes the activity without posting
		// LockStateEvent.
		interstitialBackground.findViewById(R.id.interstitial_ad_bg_btn_close).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finishOnce();
			}
		});
	}
}
