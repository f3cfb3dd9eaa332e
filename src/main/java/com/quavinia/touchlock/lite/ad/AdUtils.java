/*
 * Picks and gates ad sources for each placement. pickAdSource reads weighted source lists per
 * placement from the remote config string newAdSourceSettings. It keeps only sources that
 * normalizeAdSource recognizes and isSourceAllowed admits for that placement. setSourceEnabled
 * calls the shared AdCache and AdManager controllers for one source with true, while
 * disableUnlockSources calls every controller of a placement with false. The remaining methods
 * build AdMob requests and read stored consent state.
 */
package com.quavinia.touchlock.lite.ad;

import android.text.TextUtils;

import com.google.android.gms.ads.AdRequest;
import com.quavinia.touchlock.lite.ErrorLogger;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.storage.PreferenceStore;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdUtils
{
	public static final String PLACEMENT_CALL_PROTECT_MISSED_CALL_AD = "call_protect_missed_call_ad";
	public static final String PLACEMENT_CALL_PROTECT_NOTE_AD = "call_protect_note_ad";
	public static final String PLACEMENT_HOME_PAGE_AD = "home_page_ad";
	public static final String PLACEMENT_REWARD_AD = "reward_ad";

	public static final String PLACEMENT_UNLOCK_AD = "unlock_ad";
	public static final String PLACEMENT_UNLOCK_METHOD_SETTING_AD = "unlock_method_setting_ad";

	public static final String AD_SOURCE_NONE = "none";
	public static final String AD_SOURCE_ADMOB_INTERSTITIAL = "admob_interstitial";
	public static final String AD_SOURCE_ADMOB_NATIVE = "admob_native_advanced";
	public static final String AD_SOURCE_ADMOB_BANNER = "admob_banner";
	public static final String AD_SOURCE_ADMOB_REWARD_AD = "admob_reward_ad";
	public static final String AD_SOURCE_FACEBOOK_INTERSTITIAL = "facebook_interstitial";
	public static final String AD_SOURCE_FACEBOOK_NATIVE = "facebook_native";
	public static final String AD_SOURCE_MOPUB_INTERSTITIAL = "mopub_interstitial";
	public static final String AD_SOURCE_MOPUB_UNLOCK_INTERSTITIAL = "mopub_unlock_interstitial";
	public static final String AD_SOURCE_MOPUB_REWARDED_VIDEO = "mopub_reward_ad";
	public static final String AD_SOURCE_MOPUB_NATIVE = "mopub_native";
	public static final String AD_SOURCE_MAX_INTERSTITIAL = "max_interstitial";
	public static final String AD_SOURCE_MAX_UNLOCK_INTERSTITIAL = "max_unlock_interstitial";
	public static final String AD_SOURCE_MAX_NATIVE_AD = "max_native_ad";
	public static final String AD_SOURCE_MAX_REWARD_AD = "max_reward_ad";

	/**
	 * Allowed-source lists per placement, used by isSourceAllowed; a source absent from a
	 * placement's list is never picked for it.
	 */
	private static final String[] unlockAdSources = new String[]{AD_SOURCE_ADMOB_INTERSTITIAL, AD_SOURCE_ADMOB_NATIVE, AD_SOURCE_FACEBOOK_NATIVE, AD_SOURCE_FACEBOOK_INTERSTITIAL, AD_SOURCE_MOPUB_UNLOCK_INTERSTITIAL, AD_SOURCE_MOPUB_NATIVE, AD_SOURCE_MOPUB_INTERSTITIAL, AD_SOURCE_MAX_UNLOCK_INTERSTITIAL};
	private static final String[] interstitialAdSources = new String[]{AD_SOURCE_ADMOB_INTERSTITIAL, AD_SOURCE_FACEBOOK_INTERSTITIAL, AD_SOURCE_MOPUB_INTERSTITIAL, AD_SOURCE_MAX_INTERSTITIAL};
	private static final String[] rewardAdSources = new String[]{AD_SOURCE_MOPUB_REWARDED_VIDEO, AD_SOURCE_MAX_REWARD_AD};
	private static final String[] nativeAdSources = new String[]{AD_SOURCE_MAX_NATIVE_AD, AD_SOURCE_ADMOB_NATIVE};

	/**
	 * Only the listed sources act, and each only for certain placements. The MoPub, Facebook and
	 * AdMob interstitial sources act only on the unlock placement, the AdMob banner only on the
	 * two call-protect placements, and AdMob native on all three; any other pair is a no-op.
	 */
	public static void setSourceEnabled(String placement, String adSource)
	{
		boolean isUnlockAdPlacement = TextUtils.equals(PLACEMENT_UNLOCK_AD, placement);
		boolean isMissedCallAdPlacement = TextUtils.equals(PLACEMENT_CALL_PROTECT_MISSED_CALL_AD, placement);
		boolean isNoteAdPlacement = TextUtils.equals(PLACEMENT_CALL_PROTECT_NOTE_AD, placement);

		// String.valueOf turns a null source into "null", which matches no case, so the switch
		// cannot throw on null.
		switch(String.valueOf(adSource))
		{
			case AdUtils.AD_SOURCE_MOPUB_INTERSTITIAL:
			{
				if(isUnlockAdPlacement)
				{
					AdCache.getInstance().releaseMoPub(true);
				}

				break;
			}

			case AdUtils.AD_SOURCE_MOPUB_UNLOCK_INTERSTITIAL:
			{
				if(isUnlockAdPlacement)
				{
					AdCache.getInstance().releaseMoPub(true);
				}

				break;
			}
			case AdUtils.AD_SOURCE_FACEBOOK_NATIVE:
			{
				if(isUnlockAdPlacement)
				{
					AdCache.getInstance().releaseNative(true);
				}
				break;
			}
			case AdUtils.AD_SOURCE_FACEBOOK_INTERSTITIAL:
			{
				if(isUnlockAdPlacement)
				{
					AdCache.getInstance().releaseInterstitial(true);
				}
				break;
			}
			case AD_SOURCE_ADMOB_BANNER:
			{
				if(isMissedCallAdPlacement)
				{
					// The controller may be absent, so the null check keeps the call from
					// throwing.
					BaseAdController adController = AdManager.getInstance().getMissedCallAd();
					if(adController != null)
					{
						adController.release(true);
					}
				}
				else if(isNoteAdPlacement)
				{
					BaseAdController adController = AdManager.getInstance().getCallEndAd();
					if(adController != null)
					{
						adController.release(true);
					}
				}

				break;
			}
			case AD_SOURCE_ADMOB_INTERSTITIAL:
			{
				if(isUnlockAdPlacement)
				{
					AdCache.getInstance().pauseAds(true);
				}

				break;
			}
			case AD_SOURCE_ADMOB_NATIVE:
			{
				if(isUnlockAdPlacement)
				{
					AdCache.getInstance().releaseNativeLoader(true);
				}
				else if(isMissedCallAdPlacement)
				{
					BaseAdController adController = AdManager.getInstance().getMissedCallAd();
					if(adController != null)
					{
						adController.pause(true);
					}
				}
				else if(isNoteAdPlacement)
				{
					BaseAdController adController = AdManager.getInstance().getCallEndAd();
					if(adController != null)
					{
						adController.pause(true);
					}
				}

				break;
			}
		}
	}

	/**
	 * Calls the same controllers as setSourceEnabled but with false. For the unlock placement it
	 * touches all four AdCache parts at once, whichever source was shown; unknown or null
	 * placements do nothing.
	 */
	public static void disableUnlockSources(String placement)
	{
		switch(String.valueOf(placement))
		{
			case PLACEMENT_CALL_PROTECT_MISSED_CALL_AD:
			{
				BaseAdController adController = AdManager.getInstance().getMissedCallAd();
				if(adController != null)
				{
					adController.pause(false);
				}
				break;
			}
			case PLACEMENT_CALL_PROTECT_NOTE_AD:
			{
				BaseAdController adController = AdManager.getInstance().getCallEndAd();
				if(adController != null)
				{
					adController.pause(false);
				}
				break;
			}
			case PLACEMENT_UNLOCK_AD:
			{
				AdCache.getInstance().pauseAds(false);
				AdCache.getInstance().releaseNativeLoader(false);
				AdCache.getInstance().releaseInterstitial(false);
				AdCache.getInstance().releaseNative(false);
				break;
			}
		}
	}

	/**
	 * Returns a source chosen at random by weight, or the default AdSourceInfo.create() in these
	 * cases: the config is empty, it has no array for the placement, no admitted entry's running
	 * total reaches the roll, or parsing throws.
	 */
	public static AdSourceInfo pickAdSource(String placement)
	{
		String newAdSourceSetting = RemoteConfigManager.getInstance().getRemoteConfig().getString("newAdSourceSettings");
		if(!TextUtils.isEmpty(newAdSourceSetting))
		{
			try
			{
				JSONObject sourceSettings = new JSONObject(newAdSourceSetting);
				JSONArray advertSettings = sourceSettings.optJSONArray(placement);

				if(advertSettings != null)
				{
					int random = new Random().nextInt(100) + 1;//get a random number in the range from 1 ~ 100
					// startValue is the running total of weights, which act as percentages; if the
					// totals end below 100, rolls above the last total fall through to the
					// default.
					int startValue = 0;
					int length = advertSettings.length();
					for(int i = 0; i < length; i++)
					{
						JSONObject obj = advertSettings.optJSONObject(i);
						// Each entry must be an object with exactly one key, the source name
						// mapped to its weight; other entries are skipped and add no weight.
						if(obj != null && obj.names().length() == 1)
						{
							String name = obj.names().getString(0);

							// The weight is added before the source is checked, so a disallowed or
							// unknown source still takes its slice, which passes to the next
							// admitted entry. Example for the home page placement:
							// [{"none":30},{"admob_native_advanced":70}] with roll 20 skips "none"
							// at total 30 and returns AdMob native at total 100.
							startValue += obj.getInt(name);
							name = AdUtils.normalizeAdSource(name);
							if(AdUtils.isSourceAllowed(placement, name) && random <= startValue)
							{
								return AdSourceInfo.createWithUnitId(placement, name);
							}
						}
					}
				}
			}
			catch(Throwable t)
			{
				// Any failure, such as malformed JSON or a non-numeric weight, is reported and the
				// default is returned.
				ErrorLogger.reportError("KingLogCommons", t);
			}
		}

		return AdSourceInfo.create();
	}

	/**
	 * Null, empty and "none" are rejected first; placements without a list, including null, admit
	 * nothing.
	 */
	private static boolean isSourceAllowed(String placement, String adSource)
	{
		if(TextUtils.isEmpty(adSource) || TextUtils.equals(AD_SOURCE_NONE, adSource))
		{
			return false;
		}

		String[] allowedSources = null;

		switch(String.valueOf(placement))
		{
			case PLACEMENT_HOME_PAGE_AD:
			{
				allowedSources = nativeAdSources;
				break;
			}
			case PLACEMENT_UNLOCK_AD:
			{
				allowedSources = unlockAdSources;
				break;
			}
			case PLACEMENT_UNLOCK_METHOD_SETTING_AD:
			{
				allowedSources = interstitialAdSources;
				break;
			}
			case PLACEMENT_REWARD_AD:
			{
				allowedSources = rewardAdSources;
				break;
			}
		}

		if(allowedSources != null)
		{
			for(String allowedSource : allowedSources)
			{
				if(TextUtils.equals(allowedSource, adSource))
				{
					return true;
				}
			}
		}

		return false;
	}

	public static boolean isUnlockSource(String adSource)
	{
		return isSourceAllowed(PLACEMENT_UNLOCK_AD, adSource);
	}

	/**
	 * Builds a default AdMob request with nothing added.
	 */
	public static AdRequest buildAdRequest()
	{
		AdRequest request = new AdRequest.Builder().build();

		return request;
	}

	/**
	 * True only when both stored personalization states equal "state_unknown" and the stored
	 * EEA-or-unknown flag is true.
	 */
	public static boolean isAdPersonalizationUnknown()
	{
		PreferenceStore preferenceStore = RemoteConfigManager.getInstance().getPreferenceStore();
		String serverPersonalization = preferenceStore.getToggleState("state_server_ad_personalization");
		String clientPersonalization = preferenceStore.getToggleState("state_client_ad_personalization");
		boolean isEUOrUnknownState = preferenceStore.getBoolean("toggle_in_eea_or_unknown");
		boolean forceSet = preferenceStore.getBoolean("toggle_force_set_consent_status");

		return TextUtils.equals("state_unknown", serverPersonalization) && TextUtils.equals("state_unknown", clientPersonalization) && isEUOrUnknownState;
	}

	/**
	 * Known source strings map to themselves. Anything else, including null, the AdMob banner
	 * source and misspellings, maps to "none", which isSourceAllowed then rejects.
	 */
	public static String normalizeAdSource(String source)
	{
		switch(String.valueOf(source))
		{
			case AdUtils.AD_SOURCE_MOPUB_INTERSTITIAL:
			case AdUtils.AD_SOURCE_MOPUB_UNLOCK_INTERSTITIAL:
			case AdUtils.AD_SOURCE_FACEBOOK_NATIVE:
			case AdUtils.AD_SOURCE_FACEBOOK_INTERSTITIAL:
			case AdUtils.AD_SOURCE_ADMOB_INTERSTITIAL:
			case AdUtils.AD_SOURCE_ADMOB_NATIVE:
			case AdUtils.AD_SOURCE_ADMOB_REWARD_AD:
			case AdUtils.AD_SOURCE_MOPUB_NATIVE:
			case AdUtils.AD_SOURCE_MOPUB_REWARDED_VIDEO:
			case AdUtils.AD_SOURCE_MAX_INTERSTITIAL:
			case AdUtils.AD_SOURCE_MAX_REWARD_AD:
			case AdUtils.AD_SOURCE_MAX_NATIVE_AD:
			case AdUtils.AD_SOURCE_MAX_UNLOCK_INTERSTITIAL:
			{
				// The constant itself, since callers compare sources with ==.
				return source.intern();
			}
			default:
			{
				return AD_SOURCE_NONE;
			}
		}
	}
}
