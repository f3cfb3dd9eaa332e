/*
 * Shows image-bearing dialogs on top of BasicDialogActivity. dispatchIntent maps each intent
 * action to a builder method, which fills in the title, message, buttons and image, then records
 * display counts or timestamps in PreferenceStore and logs analytics. Local dialogs use drawable
 * resources through setImage. Remote-config dialogs let the superclass build them, then load the
 * config's image URI with Universal Image Loader through loadImage, which relies on the loader and
 * options init creates. Button handlers usually hand off to hint overlays, settings screens,
 * MainActivity or MainService and then call finish, so each dialog is dismissed after one choice.
 */
package com.quavinia.touchlock.lite.dialog;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.facebook.CallbackManager;
import com.quavinia.touchlock.lite.DeviceUtils;
import com.quavinia.touchlock.lite.MainActivity;
import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.WindowLayoutHelper;
import com.quavinia.touchlock.lite.analytics.AnalyticsLogger2;
import com.quavinia.touchlock.lite.lock.layout.HintLayout;
import com.quavinia.touchlock.lite.lock.layout.HintLayoutController;
import com.quavinia.touchlock.lite.remote.message2.RemoteMessageParser.AppUpgradeConfig;
import com.quavinia.touchlock.lite.remote.message2.RemoteMessageParser.LinkConfig;
import com.quavinia.touchlock.lite.remote.message2.RemoteMessageParser.MyVideosConfig;
import com.quavinia.touchlock.lite.remote.message2.RemoteMessageParser.RecommendPackageConfig;
import com.quavinia.touchlock.lite.remote.message2.RemoteMessageParser.ToQueenConfig;
import com.quavinia.touchlock.lite.setting.PermissionMonitor;
import com.quavinia.touchlock.lite.setting.SettingsActivity;
import com.quavinia.touchlock.lite.storage.PreferenceStore;

import java.util.HashSet;
import java.util.Iterator;

public class ImageDialogActivity extends BasicDialogActivity {

	/**
	 * Built once in init and reused for every remote image this activity loads.
	 */
	private com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;
	private com.nostra13.universalimageloader.core.ImageLoader imageLoader;
	private ImageView imageView;
	/**
	 * onActivityResult forwards results here only while it is non-null; dispatchIntent resets it
	 * for each incoming intent.
	 */
	private CallbackManager callbackManager;
	@Override
	protected void init() {
		setContentView(R.layout.activity_dialog_image);
		this.imageView = findViewById(R.id.image);
		this.imageLoader = TouchLockCommons.initImageLoader(this);
		com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder = TouchLockCommons.buildDisplayOptions();
		// white_block fills the view while a remote image downloads. Memory caching is off and
		// disk caching is on, so each image is decoded again from disk rather than held in memory.
		builder.showImageOnLoading(R.drawable.white_block);
		builder.displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer());
		builder.cacheInMemory(false);
		builder.cacheOnDisk(true);
		this.displayOptions = builder.build();
	}

	@Override
	protected boolean dispatchIntent(Intent intent) {
		// Cleared first so that results are not forwarded to a callback left over from an earlier
		// intent.
		callbackManager = null;
		// String.valueOf turns a null action into the text "null", which matches no case and
		// reaches default, so a missing action returns false instead of throwing.
		String action = String.valueOf(intent.getAction());
		// Returns true when a dialog was built for the action; false tells the caller this
		// activity has no dialog for the intent.
		switch (action) {
			case "action_my_videos_dialog_call_queen":
				showMyVideosCallQueenDialog(intent);
				return true;
			case "action_my_videos_dialog_google_play":
				showMyVideosGooglePlayDialog(intent);
				return true;
			case "action_app_upgrade":
				showAppUpgradeDialog(intent);
				return true;
			// Each accessibility dialog gets the entry point "unlock", which is passed on to the
			// hint pages and the permission watcher.
			case "action_unlock_accessibility_fingerprint":
				showAccessibilityFingerprintDialog("unlock");
				return true;
			case "action_unlock_accessibility_new":
				showAccessibilityNewDialog("unlock");
				return true;
			case "action_unlock_accessibility_removed":
				showAccessibilityRemovedDialog("unlock");
				return true;
			case "action_unlock_accessibility_replaced":
				showAccessibilityReplacedDialog("unlock");
				return true;
			case "action_unlock_score_not_purchased":
				showScoreDialog();
				return true;
			case "action_unlock_score_purchased":
				showScorePurchasedDialog();
				return true;
			case "action_unlock_new_feature_unlock_method_fingerprint":
				showNewFeatureFingerprintDialog();
				return true;
			case "action_remote_messaging_link":
				showRemoteLinkDialog(intent);
				// Remote messaging dialogs log a click under the category carried in
				// extra_ga_category, after the dialog has been built.
				AnalyticsLogger2.logEvent(intent.getStringExtra("extra_ga_category"), "click", "", 1L);
				return true;
			case "action_remote_messaging_recommend_package":
				showRemoteRecommendPackageDialog(intent);
				AnalyticsLogger2.logEvent(intent.getStringExtra("extra_ga_category"), "click", "", 1L);
				return true;
			case "action_remote_messaging_to_queen":
				showRemoteQueenDialog(intent);
				AnalyticsLogger2.logEvent(intent.getStringExtra("extra_ga_category"), "click", "", 1L);
				return true;
			// The hint-notification entry passes no data string, so showCallProtectDialog leaves
			// out the "later" button. Lock-triggered entries pass the intent data so that "later"
			// can resume the lock.
			case "action_new_feature_call_protect_from_hint_notification":
				showCallProtectDialog("new_feature_call_protect_dialog_notification", null);
				return true;
			case "action_new_feature_call_protect_from_lock_first_time":
				showCallProtectDialog("new_feature_call_protect_dialog_1", intent.getDataString());
				return true;
			case "action_new_feature_call_protect_from_lock_second_time":
				showCallProtectDialog("new_feature_call_protect_dialog_2", intent.getDataString());
				return true;
			// The intent's data string becomes the action of the delayed MainService intent
			// started by the key-lock listeners.
			case "action_new_feature_lock_soft_key":
				showLockSoftKeyDialog(intent.getDataString());
				return true;
			case "action_new_feature_lock_virtual_key":
				showLockVirtualKeyDialog(intent.getDataString());
				return true;
			default:
				return false;
		}
	}

	/**
	 * Skip only closes the dialog. Re-enable shows a hint page, opens accessibility settings once
	 * that page is removed, and adds a second hint page when DeviceUtils.isSamsung() is true.
	 */
	private void showAccessibilityFingerprintDialog(final String entryPoint) {
		// title
		TitleBuilder title = new TitleBuilder(DialogTheme.RED);
		title.setTitle(getString(R.string.dialog_accessibility_fingerprint_title));

		// message
		TitleBuilder message = new TitleBuilder(DialogTheme.GRAY);
		message.setTitle(getString(R.string.dialog_accessibility_fingerprint_content));

		// negative
		DialogBuilder negative = new DialogBuilder(ButtonColor.DARK_GRAY);
		negative.setMessage(getString(R.string.common_btn_skip));
		negative.setDimAmount(2.0f);
		negative.setClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// positive
		DialogBuilder positive = new DialogBuilder(ButtonColor.GREEN);
		positive.setMessage(getString(R.string.common_btn_re_enable));
		positive.setDimAmount(3.0f);
		positive.cancelable();
		positive.setClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WindowLayoutHelper.showHintPage(entryPoint, new HintLayoutController() {

					@Override
					public void register(HintLayout hintLayout) {
						super.register(hintLayout);
						AnalyticsLogger2.logEvent("V2_Permission", "accessibility_hint_page_1_display", "");
					}

					@Override
					public void unregisterAndRemove(HintLayout hintLayout) {
						super.unregisterAndRemove(hintLayout);
						TouchLockCommons.openAccessibilitySettings(ImageDialogActivity.this);
						if (DeviceUtils.isSamsung()) {
							WindowLayoutHelper.showAccessibilityHintPage2(entryPoint, "dialog_replaced");
						}
					}

					@Override
					public void onHidingEnded(HintLayout hintLayout) {
						super.onHidingEnded(hintLayout);
						AnalyticsLogger2.logEvent("V2_Window", "accessibility_hint_page_1_lock", "");
					}
				});
				AnalyticsLogger2.logEvent("V2_DialogAccessibilityREPLACED", "click_positive_btn", "");
				finish();
			}
		});

		setTitles(title, null, message);
		setButtons(negative, positive);
		setImage(R.drawable.dialog_img_accessibility_fingerprint, null);

		// Stores both a display count and the time of this display, under keys used only by this
		// dialog.
		RemoteConfigManager.getInstance().getPreferenceStore().incrementLong("count_display_times_unlock_dialog_accessibility_fingerprint");
		RemoteConfigManager.getInstance().getPreferenceStore().recordCurrentTime("timestamp_last_display_unlock_dialog_accessibility_fingerprint");
	}

	private void showAccessibilityNewDialog(final String entryPoint) {
		// A navigation bar selects the virtual-key title, text and image; without one, the
		// soft-key set is used.
		boolean hasNavigationBar = TouchLockCommons.hasNavigationBar();

		// strings
		String title = getString(hasNavigationBar ? R.string.dialog_accessibility_virtual_key_new_title : R.string.dialog_accessibility_soft_key_new_title);
		String content = getString(hasNavigationBar ? R.string.dialog_accessibility_virtual_key_new_content : R.string.dialog_accessibility_soft_key_new_content);
		String negativeLabel = getString(R.string.common_btn_skip);
		String positiveLabel = getString(R.string.common_btn_enable);
		int imageId = hasNavigationBar ? R.drawable.dialog_img_accessibility_virtual_key : R.drawable.dialog_img_accessibility_soft_key;

		// title
		TitleBuilder titleBuilder = new TitleBuilder(DialogTheme.RED);
		titleBuilder.setTitle(title);

		// message
		TitleBuilder message = new TitleBuilder(DialogTheme.GRAY);
		message.setTitle(content);

		// negative
		DialogBuilder negative = new DialogBuilder(ButtonColor.DARK_GRAY);
		negative.setMessage(negativeLabel);
		negative.setDimAmount(2.0f);
		negative.setClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsLogger2.logEvent("V2_DialogAccessibilityNEW", "click_negative_btn", "");
				finish();
			}
		});

		// positive
		DialogBuilder positive = new DialogBuilder(ButtonColor.GREEN);
		positive.setMessage(positiveLabel);
		positive.setDimAmount(3.0f);
		positive.cancelable();
		positive.setClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WindowLayoutHelper.showHint(entryPoint, new HintLayoutController() {

					@Override
					public void register(HintLayout hintLayout) {
						super.register(hintLayout);
						AnalyticsLogger2.logEvent("V2_Permission", "accessibility_hint_page_1_display", "");
					}

					@Override
					public void unregisterAndRemove(HintLayout hintLayout) {
						// After the hint closes, devices where DeviceUtils.isSamsung() is true get
						// the first accessibility hint page. Other devices start a
						// PermissionMonitor watcher tagged dialog_new and open accessibility
						// settings directly.
						super.unregisterAndRemove(hintLayout);
						if (DeviceUtils.isSamsung()) {
							WindowLayoutHelper.showAccessibilityHintPage1(entryPoint, "dialog_new");
						} else {
							PermissionMonitor.startWatcher(entryPoint, "accessibility", "dialog_new");
							TouchLockCommons.openAccessibilitySettings(ImageDialogActivity.this);
						}
					}

					@Override
					public void onHidingEnded(HintLayout hintLayout) {
						super.onHidingEnded(hintLayout);
						AnalyticsLogger2.logEvent("V2_Window", "accessibility_hint_page_1_lock", "");
					}
				});
				AnalyticsLogger2.logEvent("V2_DialogAccessibilityNEW", "click_positive_btn", "");
				finish();
			}
		});

		setTitles(titleBuilder, null, message);
		setButtons(negative, positive);
		setImage(imageId, null);

		RemoteConfigManager.getInstance().getPreferenceStore().incrementLong("display_times_accessibility_dialog_new");
		AnalyticsLogger2.logEvent("V2_DialogAccessibilityNEW", "display", "");
	}

	/**
	 * Follows the same flow as the new-permission dialog, but negative stays null so only the
	 * re-enable button is shown, and the watcher tag is dialog_removed.
	 */
	private void showAccessibilityRemovedDialog(final String entryPoint) {
		boolean hasNavigationBar = TouchLockCommons.hasNavigationBar();

		// strings
		String title = getString(hasNavigationBar ? R.string.dialog_accessibility_virtual_key_removed_title : R.string.dialog_accessibility_soft_key_removed_title);
		String content = getString(hasNavigationBar ? R.string.dialog_accessibility_virtual_key_removed_content : R.string.dialog_accessibility_soft_key_removed_content);
		String positiveLabel = getString(R.string.common_btn_re_enable);
		int imageId = hasNavigationBar ? R.drawable.dialog_img_accessibility_virtual_key : R.drawable.dialog_img_accessibility_soft_key;

		// title
		TitleBuilder titleBuilder = new TitleBuilder(DialogTheme.RED);
		titleBuilder.setTitle(title);

		// message
		TitleBuilder message = new TitleBuilder(DialogTheme.GRAY);
		message.setTitle(content);

		// negative
		DialogBuilder negative = null;

		// positive
		DialogBuilder positive = new DialogBuilder(ButtonColor.GREEN);
		positive.setMessage(positiveLabel);
		positive.setDimAmount(1.0f);
		positive.cancelable();
		positive.setClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WindowLayoutHelper.showHint(entryPoint, new HintLayoutController() {

					@Override
					public void register(HintLayout hintLayout) {
						super.register(hintLayout);
						AnalyticsLogger2.logEvent("V2_Permission", "accessibility_hint_page_1_display", "");
					}

					@Override
					public void unregisterAndRemove(HintLayout hintLayout) {
						super.unregisterAndRemove(hintLayout);
						if (DeviceUtils.isSamsung()) {
							WindowLayoutHelper.showAccessibilityHintPage1(entryPoint, "dialog_removed");
						} else {
							PermissionMonitor.startWatcher(entryPoint, "accessibility", "dialog_removed");
							TouchLockCommons.openAccessibilitySettings(ImageDialogActivity.this);
						}
					}

					@Override
					public void onHidingEnded(HintLayout hintLayout) {
						super.onHidingEnded(hintLayout);
						AnalyticsLogger2.logEvent("V2_Window", "accessibility_hint_page_1_lock", "");
					}
				});
				AnalyticsLogger2.logEvent("V2_DialogAccessibilityREMOVED", "click_positive_btn", "");
				finish();
			}
		});

		setTitles(titleBuilder, null, message);
		setButtons(negative, positive);
		setImage(imageId, null);

		RemoteConfigManager.getInstance().getPreferenceStore().incrementLong("display_times_accessibility_dialog_removed");
		AnalyticsLogger2.logEvent("V2_DialogAccessibilityREMOVED", "display", "");
		// Also logs each currently enabled accessibility service under this dialog's category, off
		// the UI thread.
		logExtraEventsAsync("V2_DialogAccessibilityREMOVED");
	}

	/**
	 * Orange single-button variant that always uses the soft-key image. Like the fingerprint
	 * dialog, it opens settings when the hint is removed.
	 */
	private void showAccessibilityReplacedDialog(final String entryPoint) {
		// title
		TitleBuilder title = new TitleBuilder(DialogTheme.ORANGE);
		title.setTitle(getString(R.string.dialog_accessibility_replaced_title));

		// message
		TitleBuilder message = new TitleBuilder(DialogTheme.GRAY);
		message.setTitle(getString(R.string.dialog_accessibility_replaced_content));

		// negative
		DialogBuilder negative = null;

		// positive
		DialogBuilder positive = new DialogBuilder(ButtonColor.GREEN);
		positive.setMessage(getString(R.string.common_btn_enable));
		positive.setDimAmount(1.0f);
		positive.cancelable();
		positive.setClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WindowLayoutHelper.showHintPage(entryPoint, new HintLayoutController() {

					@Override
					public void register(HintLayout hintLayout) {
						super.register(hintLayout);
						AnalyticsLogger2.logEvent("V2_Permission", "accessibility_hint_page_1_display", "");
					}

					@Override
					public void unregisterAndRemove(HintLayout hintLayout) {
						super.unregisterAndRemove(hintLayout);
						TouchLockCommons.openAccessibilitySettings(ImageDialogActivity.this);
						if (DeviceUtils.isSamsung()) {
							WindowLayoutHelper.showAccessibilityHintPage2(entryPoint, "dialog_replaced");
						}
					}

					@Override
					public void onHidingEnded(HintLayout hintLayout) {
						super.onHidingEnded(hintLayout);
						AnalyticsLogger2.logEvent("V2_Window", "accessibility_hint_page_1_lock", "");
					}
				});
				AnalyticsLogger2.logEvent("V2_DialogAccessibilityREPLACED", "click_positive_btn", "");
				finish();
			}
		});

		setTitles(title, null, message);
		setButtons(negative, positive);
		setImage(R.drawable.dialog_img_accessibility_soft_key, null);

		RemoteConfigManager.getInstance().getPreferenceStore().incrementLong("display_times_reset_accessibility_dialog");
		AnalyticsLogger2.logEvent("V2_DialogAccessibilityREPLACED", "display", "");
		logExtraEventsAsync("V2_DialogAccessibilityREPLACED");
	}

	private void showNewFeatureFingerprintDialog() {
		// title
		TitleBuilder title = new TitleBuilder(DialogTheme.BLUE);
		title.setTitle(getString(R.string.dialog_new_feature_unlock_method_fingerprint_title));

		// message
		TitleBuilder message = new TitleBuilder(DialogTheme.GRAY);
		message.setTitle(getString(R.string.dialog_new_feature_unlock_method_fingerprint_content, getString(R.string.app_name)));

		// negative
		DialogBuilder negative = new DialogBuilder(ButtonColor.DARK_GRAY);
		negative.setMessage(getString(R.string.common_btn_cancel));
		negative.setDimAmount(2.0f);
		negative.setClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				AnalyticsLogger2.logEvent("V2_DialogNewFeature", "fingerprint", "negativeBtnClick");
			}
		});

		// positive
		DialogBuilder positive = new DialogBuilder(ButtonColor.GREEN);
		positive.setMessage(getString(R.string.common_btn_go));
		positive.setDimAmount(3.0f);
		positive.setClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// extra_from tells SettingsActivity that it was opened from this dialog.
				Intent intent = new Intent(ImageDialogActivity.this, SettingsActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("extra_from", "from_new_feature_unlock_method_fingerprint_dialog");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				TouchLockCommons.startActivitySafely(ImageDialogActivity.this, intent);
				finish();
				AnalyticsLogger2.logEvent("V2_DialogNewFeature", "fingerprint", "positiveBtnClick");
			}
		});

		setTitles(title, null, message);
		setButtons(negative, positive);
		setImage(R.drawable.dialog_img_new_feature_unlock_method_fingerprint, null);

		// The flag is cleared as soon as the dialog is displayed rather than on a button tap, so
		// the choice made does not matter.
		RemoteConfigManager.getInstance().getPreferenceStore().putBoolean("showNewFeatureUnlockMethodFingerprint", false);
		AnalyticsLogger2.logEvent("V2_DialogNewFeature", "fingerprint", "display");
	}

	/**
	 * Both score entries build the same dialog and increment the same display count.
	 */
	private void showScoreDialog() {
		buildScoreDialog();
		RemoteConfigManager.getInstance().getPreferenceStore().incrementLong("display_times_score_dialog");
	}

	private void showScorePurchasedDialog() {
		buildScoreDialog();
		// Only the purchased-user entry switches its own show state to state_off.
		RemoteConfigManager.getInstance().getPreferenceStore().setString("state_show_score_dialog_for_purchased_user", "state_off");
		RemoteConfigManager.getInstance().getPreferenceStore().incrementLong("display_times_score_dialog");
	}

	private void buildScoreDialog() {
		// Variant A applies when hasAccessibilityIntent returns false. The suffix _A or _B is
		// appended to every score analytics action so the two message texts can be counted apart.
		final boolean variantA = !TouchLockCommons.hasAccessibilityIntent();
		final String suffix = variantA ? "_A" : "_B";

		// title
		TitleBuilder title = new TitleBuilder(DialogTheme.BLUE);
		title.setTitle(getString(R.string.dialog_score_title, getString(R.string.app_name)));

		// message
		TitleBuilder message = new TitleBuilder(DialogTheme.GRAY);
		message.setTitle(getString(variantA ? R.string.dialog_score_content_A : R.string.dialog_score_content_B));

		// negative
		DialogBuilder negative = new DialogBuilder(ButtonColor.DARK_GRAY);
		negative.setMessage(getString(R.string.common_btn_later));
		negative.setDimAmount(2.0f);
		negative.setClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// positive
		DialogBuilder positive = new DialogBuilder(ButtonColor.GREEN);
		positive.setMessage(getString(R.string.dialog_score_positive_button_text));
		positive.setDimAmount(3.0f);
		positive.cancelable();
		positive.setClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				unlockAfterDelay(v);
				AnalyticsLogger2.logEvent("V2_FiveStars", "click_positive_btn" + suffix, "");
				finish();
			}
		});

		setTitles(title, null, message);
		setButtons(negative, positive);

		// An inflated layout replaces every child of image_container, and tapping it does the same
		// as the positive button. Because it is inflated with a null parent, its own layout params
		// are dropped, which is why explicit match-parent params (-1, -1) are passed when adding
		// it.
		View extendLayout = LayoutInflater.from(this).inflate(R.layout.activity_score_dialog_activity_extend_layout, null);
		extendLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				unlockAfterDelay(v);
				AnalyticsLogger2.logEvent("V2_FiveStars", "click_image" + suffix, "");
				finish();
			}
		});
		FrameLayout frameLayout = findViewById(R.id.image_container);
		frameLayout.removeAllViews();
		frameLayout.addView(extendLayout, new ViewGroup.LayoutParams(-1, -1));

		// "display_" plus the suffix gives display__A or display__B, with a double underscore.
		AnalyticsLogger2.logEvent("V2_FiveStars", "display_" + suffix, "");
	}

	/**
	 * Logs every entry of the enabled accessibility services set under the given category,
	 * on a background thread.
	 */
	private void logExtraEventsAsync(final String category) {
		Thread thread = new Thread() {

			// The anonymous thread keeps its own copy of the category, set through setCategory
			// before start, and this field shadows the method parameter.
			private String category;

			Thread setCategory(String category) {
				this.category = category;
				return this;
			}

			@Override
			public void run() {
				// The set is read on the worker thread. Each service name becomes the event
				// action, one event per entry, and an empty set logs nothing.
				HashSet<String> enabledServices = TouchLockCommons.getEnabledAccessibilityServices();
				if (!enabledServices.isEmpty()) {
					Iterator<String> iterator = enabledServices.iterator();
					while(iterator.hasNext()) {
						String service = iterator.next();
						AnalyticsLogger2.logEvent(category, service, "");
					}
				}
			}
		}.setCategory(category);
		thread.start();
	}

	/**
	 * Each remote override lets BasicDialogActivity build the dialog from the intent, then loads
	 * the config's image. A null config skips the image load and is returned unchanged.
	 */
	@Override
	protected AppUpgradeConfig showAppUpgradeDialog(Intent intent) {
		AppUpgradeConfig config = super.showAppUpgradeDialog(intent);
		if (config != null) {
			loadImage(config.image, null);
		}
		return config;
	}

	@Override
	protected MyVideosConfig showMyVideosCallQueenDialog(Intent intent) {
		MyVideosConfig config = super.showMyVideosCallQueenDialog(intent);
		if (config != null) {
			loadImage(config.image, null);
		}
		return config;
	}

	@Override
	protected MyVideosConfig showMyVideosGooglePlayDialog(Intent intent) {
		MyVideosConfig config = super.showMyVideosGooglePlayDialog(intent);
		if (config != null) {
			loadImage(config.image, null);
		}
		return config;
	}

	@Override
	protected LinkConfig showRemoteLinkDialog(Intent intent) {
		LinkConfig config = super.showRemoteLinkDialog(intent);
		if (config != null) {
			loadImage(config.image, null);
		}
		return config;
	}

	@Override
	protected RecommendPackageConfig showRemoteRecommendPackageDialog(Intent intent) {
		RecommendPackageConfig config = super.showRemoteRecommendPackageDialog(intent);
		if (config != null) {
			loadImage(config.image, null);
		}
		return config;
	}

	@Override
	protected ToQueenConfig showRemoteQueenDialog(Intent intent) {
		ToQueenConfig config = super.showRemoteQueenDialog(intent);
		if (config != null) {
			loadImage(config.image, null);
		}
		return config;
	}

	/**
	 * Does nothing when the layout has no image view; otherwise it shows the drawable and sets the
	 * given click listener, which may be null.
	 */
	protected void setImage(final int resId, final View.OnClickListener listener) {
		final ImageView imageView = this.imageView;
		if (imageView != null) {
			imageView.setImageResource(resId);
			imageView.setOnClickListener(listener);
		}
	}

	/**
	 * Works like setImage for a URI string: the loader fetches the image with displayOptions, so
	 * the placeholder appears until it arrives.
	 */
	protected void loadImage(String uriString, View.OnClickListener listener) {
		final ImageView imageView = this.imageView;
		if (imageView != null) {
			imageLoader.displayImage(uriString, imageView, displayOptions);
			imageView.setOnClickListener(listener);
		}
	}

	private void showCallProtectDialog(final String category, final String dataString) {
		// title
		TitleBuilder title = new TitleBuilder(DialogTheme.BLUE);
		title.setTitle(getString(R.string.dialog_new_feature_call_protect_title));

		// message
		TitleBuilder message = new TitleBuilder(DialogTheme.GRAY);
		message.setTitle(getString(R.string.dialog_new_feature_call_protect_content));

		// negative
		DialogBuilder negative;
		// Without a data string there is nothing to resume a lock with, so only Go is shown. With
		// one, "later" becomes a CallProtectClickListener that advances the stored call-protect
		// state.
		if (TextUtils.isEmpty(dataString)) {
			negative = null;
		} else {
			negative = new DialogBuilder(ButtonColor.DARK_GRAY);
			negative.setMessage(getString(R.string.common_btn_later));
			negative.setDimAmount(2.0f);
			negative.setClickListener(new CallProtectClickListener(this, category, dataString));
		}

		// positive
		DialogBuilder positive = new DialogBuilder(ButtonColor.GREEN);
		positive.setMessage(getString(R.string.common_btn_go));
		positive.setDimAmount(3.0f);
		positive.setClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsLogger2.logEvent(category, "positiveBtnClick", "", 1L);
				PreferenceStore store = RemoteConfigManager.getInstance().getPreferenceStore();
				// Going to settings clears both the hint-notification toggle and the dialog
				// toggle.
				store.putBoolean("toggle_show_hint_call_protect_notification", false);
				store.putBoolean("toggle_show_new_feature_call_protect_dialog", false);
				// MainActivity receives the action action_settings_new_feature_call_protect.
				Intent intent = new Intent("action_settings_new_feature_call_protect", null, ImageDialogActivity.this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				TouchLockCommons.startActivitySafely(ImageDialogActivity.this, intent);
				finish();
			}
		});
		setImage(R.drawable.dialog_img_new_feature_call_protect, null);
		setTitles(title, null, message);
		setButtons(negative, positive);

		AnalyticsLogger2.logEvent(category, "display", "", 1L);
	}

	/**
	 * action is the intent's data string. The single dark-gray OK button finishes the dialog and
	 * starts MainService with that action after 700 ms.
	 */
	private void showLockSoftKeyDialog(String action) {
		// title
		TitleBuilder title = new TitleBuilder(DialogTheme.BLUE);
		title.setTitle(getString(R.string.dialog_new_feature_lock_soft_key_title));

		// message
		TitleBuilder message = new TitleBuilder(DialogTheme.GRAY);
		message.setTitle(getString(R.string.dialog_new_feature_lock_soft_key_content));

		// positive
		DialogBuilder positive = new DialogBuilder(ButtonColor.DARK_GRAY);
		positive.setMessage(getString(R.string.common_btn_ok));
		positive.setDimAmount(1.0f);
		positive.setClickListener(new SoftKeyLockClickListener(this, action));
		setImage(R.drawable.dialog_img_new_feature_lock_keys, null);
		setTitles(title, null, message);
		setButtons(null, positive);

		AnalyticsLogger2.logEvent("V2_DialogNewFeature", "lockSoftKey", "display");
	}

	/**
	 * Mirrors the soft-key dialog, differing only in texts, analytics label and listener class.
	 */
	private void showLockVirtualKeyDialog(String action) {
		// title
		TitleBuilder title = new TitleBuilder(DialogTheme.BLUE);
		title.setTitle(getString(R.string.dialog_new_feature_lock_virtual_key_title));

		// message
		TitleBuilder message = new TitleBuilder(DialogTheme.GRAY);
		message.setTitle(getString(R.string.dialog_new_feature_lock_virtual_key_content));

		// positive
		DialogBuilder positive = new DialogBuilder(ButtonColor.DARK_GRAY);
		positive.setMessage(getString(R.string.common_btn_ok));
		positive.setDimAmount(1.0f);
		positive.setClickListener(new VirtualKeyLockClickListener(this, action));
		setImage(R.drawable.dialog_img_new_feature_lock_keys, null);
		setTitles(title, null, message);
		setButtons(null, positive);

		AnalyticsLogger2.logEvent("V2_DialogNewFeature", "lockVirtualKey", "display");
	}

	/**
	 * Shows hint page 3 with the entry point "unlock" one second later, and only when
	 * openPlayStore reports success; a failed launch shows nothing.
	 */
	private void unlockAfterDelay(View v) {
		if (TouchLockCommons.openPlayStore(this, "com.quavinia.touchlock.lite")) {
			v.postDelayed(new Runnable() {
				@Override
				public void run() {
					WindowLayoutHelper.showAccessibilityHintPage3("unlock");
				}
			}, 1000L);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (callbackManager != null) {
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}
}
