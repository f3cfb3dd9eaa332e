/*
 * Shows one of several prompt dialogs (purchase, rating, accessibility re-enable, new fingerprint
 * feature), chosen by the launching intent's action, and then starts the inherited lock-dismiss
 * animation. onCreate calls init to inflate the layout and find the image container, and then
 * showDialogForAction dispatches to one show method. Each show method builds title and content
 * text plus button descriptors, hands them to applyDialogTexts and bindDialogButtons, and adds an
 * image through addImageToContainer. Most paths also update a value in the remote-config
 * preference store and log analytics events. The accessibility prompts open an overlay hint page
 * whose controller callbacks lead on to the system accessibility settings.
 */
package com.quavinia.touchlock.lite.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.facebook.CallbackManager;
import com.quavinia.touchlock.lite.DeviceUtils;
import com.quavinia.touchlock.lite.MainActivity;
import com.quavinia.touchlock.lite.MainApplication;
import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.WindowLayoutHelper;
import com.quavinia.touchlock.lite.analytics.AnalyticsLogger2;
import com.quavinia.touchlock.lite.lock.BaseLockActivity;
import com.quavinia.touchlock.lite.lock.LockDismissAnimator;
import com.quavinia.touchlock.lite.lock.LockManager;
import com.quavinia.touchlock.lite.lock.LockEventAdapter;
import com.quavinia.touchlock.lite.lock.event.LockCallback;
import com.quavinia.touchlock.lite.lock.event.ResetState;
import com.quavinia.touchlock.lite.lock.layout.HintLayout;
import com.quavinia.touchlock.lite.lock.layout.HintLayoutController;
import com.quavinia.touchlock.lite.lock.layout.UnlockPageBackgroundLayout;
import com.quavinia.touchlock.lite.setting.PermissionMonitor;
import com.quavinia.touchlock.lite.setting.SettingsActivity;

import org.greenrobot.eventbus.EventBus;

import java.util.HashSet;

/**
 * Activity whose whole content is decided once, in onCreate, by getIntent().getAction(); an
 * unknown or missing action makes it finish without showing anything.
 */
public class UnlockDialogActivity extends BaseLockActivity {

    /**
     * Facebook callback manager that onActivityResult forwards results to only when it is
     * non-null; showDialogForAction resets it to null before choosing a dialog.
     */
    private CallbackManager callbackManager;

    /**
     * Holder for the dialog image, looked up inside the inflated content view by init;
     * addImageToContainer dereferences it, so every show method must run after init.
     */
    private FrameLayout imageContainer;

    /**
     * Purchase prompt: "later" only closes this activity, while "learn more" opens MainActivity on
     * its purchase page and then closes this one; no counter is updated for this dialog.
     */
    private void showPurchaseDialog() {
        TitleBuilder titleBuilder = new TitleBuilder(DialogTheme.BLUE);
        titleBuilder.setTitle(getString(R.string.dialog_purchase_title));
        TitleBuilder contentBuilder = new TitleBuilder(DialogTheme.GRAY);
        contentBuilder.setTitle(getString(R.string.dialog_purchase_content, getString(R.string.app_name)));

        DialogBuilder negativeButton = new DialogBuilder(ButtonColor.DARK_GRAY);
        negativeButton.setMessage(getString(R.string.common_btn_later));
        negativeButton.setDimAmount(2);
        negativeButton.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });

        DialogBuilder positiveButton = new DialogBuilder(ButtonColor.GREEN);
        positiveButton.setMessage(getString(R.string.common_btn_learn_more));
        positiveButton.setDimAmount(3);
        positiveButton.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The custom action string tells MainActivity which page to show, and the explicit
                // component means the intent is not resolved by action.
                Intent i = new Intent("action_page_purchase", null, UnlockDialogActivity.this, MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                TouchLockCommons.startActivitySafely(UnlockDialogActivity.this, i);

                finish();
            }
        });

        applyDialogTexts(titleBuilder, contentBuilder);
        bindDialogButtons(negativeButton, positiveButton);

        addImageView(R.drawable.dialog_img_purchase);
    }

    /**
     * Rating prompt in two text variants: variant A when TouchLockCommons.hasAccessibilityIntent()
     * is false, B otherwise. The suffix tags each analytics event so the variants can be told
     * apart, e.g. a tap on the image in variant B logs "click_image_B".
     */
    private void showScoreDialog() {
		boolean isA = !TouchLockCommons.hasAccessibilityIntent();
		String suffix = isA ? "_A" : "_B";

        TitleBuilder titleBuilder = new TitleBuilder(DialogTheme.BLUE);
        titleBuilder.setTitle(getString(R.string.dialog_score_title, getString(R.string.app_name)));
        TitleBuilder contentBuilder = new TitleBuilder(DialogTheme.GRAY);
        contentBuilder.setTitle(getString(isA ? R.string.dialog_score_content_A : R.string.dialog_score_content_B));

        DialogBuilder negativeButton = new DialogBuilder(ButtonColor.DARK_GRAY);
        negativeButton.setMessage(getString(R.string.common_btn_later));
        negativeButton.setDimAmount(2);
        negativeButton.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });

        DialogBuilder positiveButton = new DialogBuilder(ButtonColor.GREEN);
        positiveButton.setMessage(getString(R.string.dialog_score_positive_button_text));
        positiveButton.setDimAmount(3);
        positiveButton.cancelable();
        positiveButton.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The green button and the extra image both reach the store through
                // requestRatingAfterDelay, log their own event, and then close this activity.
                requestRatingAfterDelay(v);

				AnalyticsLogger2.logEvent("V2_FiveStars", "click_positive_btn" + suffix, "");
				finish();
            }
        });

        applyDialogTexts(titleBuilder, contentBuilder);
        bindDialogButtons(negativeButton, positiveButton);

        // Inflated with a null parent, so the root's own layout params are dropped;
        // addImageToContainer supplies width and height instead.
        View extendView = LayoutInflater.from(this).inflate(R.layout.activity_score_dialog_activity_extend_layout, null);
        extendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestRatingAfterDelay(v);

				AnalyticsLogger2.logEvent("V2_FiveStars", "click_image" + suffix, "");
				finish();
            }
        });

        addImageToContainer(extendView);

		AnalyticsLogger2.logEvent("V2_FiveStars", "display_" + suffix, "");
	}

    /**
     * Opens the store listing for this package. Only when openPlayStore reports success is hint
     * page 3 scheduled, 1000 ms later through the tapped view's message queue rather than at once.
     */
    private void requestRatingAfterDelay(final View view) {
        if (TouchLockCommons.openPlayStore(this, "com.quavinia.touchlock.lite")) {
        	view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WindowLayoutHelper.showAccessibilityHintPage3("unlock");
                }
            }, 1000);
        }
    }

    /**
     * The showing is counted under "display_times_score_dialog" after the dialog is built; both
     * score entry points share this counter.
     */
    private void showScoreDialogNotPurchased() {
        showScoreDialog();
	    RemoteConfigManager.getInstance().getPreferenceStore().incrementLong("display_times_score_dialog");
    }

    /**
     * Besides the shared counter, it writes "state_off" to the purchased-user score flag as soon
     * as the dialog has been built once.
     */
    private void showScoreDialogForPurchased() {
        showScoreDialog();
        RemoteConfigManager.getInstance().getPreferenceStore().setString("state_show_score_dialog_for_purchased_user", "state_off");
        RemoteConfigManager.getInstance().getPreferenceStore().incrementLong("display_times_score_dialog");
    }

    /**
     * Shown when the accessibility service has been removed. Text and image depend on whether the
     * device has a navigation bar ("virtual key" wording and picture) or not ("soft key"). Only a
     * re-enable button is built, and null is passed in the negative slot.
     */
    private void showAccessibilityRemovedDialog() {
        boolean has_navigation_bar = TouchLockCommons.hasNavigationBar();
        String dialogTitle = getString(has_navigation_bar ? R.string.dialog_accessibility_virtual_key_removed_title : R.string.dialog_accessibility_soft_key_removed_title);
        String dialogContent = getString(has_navigation_bar ? R.string.dialog_accessibility_virtual_key_removed_content : R.string.dialog_accessibility_soft_key_removed_content);
        String positiveBtnText = getString(R.string.common_btn_re_enable);
        final int imageId = has_navigation_bar ? R.drawable.dialog_img_accessibility_virtual_key : R.drawable.dialog_img_accessibility_soft_key;

        TitleBuilder titleBuilder = new TitleBuilder(DialogTheme.RED);
        titleBuilder.setTitle(dialogTitle);
        TitleBuilder contentBuilder = new TitleBuilder(DialogTheme.GRAY);
        contentBuilder.setTitle(dialogContent);

        DialogBuilder positiveButton = new DialogBuilder(ButtonColor.GREEN);
        positiveButton.setMessage(positiveBtnText);
        positiveButton.setDimAmount(1);
        positiveButton.cancelable();
        positiveButton.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The hint overlay is opened through WindowLayoutHelper, and this activity calls
                // finish right after; the controller's callbacks use UnlockDialogActivity.this as
                // the context for opening the accessibility settings.
                WindowLayoutHelper.showHintPage("unlock", new HintLayoutController() {
                    @Override
                    public void register(final HintLayout hintLayout) {
                        super.register(hintLayout);
                        AnalyticsLogger2.logEvent("V2_Permission", "accessibility_hint_page_1_display", "");
                    }

                    @Override
                    public void unregisterAndRemove(final HintLayout hintLayout) {
                        super.unregisterAndRemove(hintLayout);
                        // On Samsung devices a further hint page (page 1, source "dialog_removed")
                        // is shown, and settings are not opened here; elsewhere a
                        // PermissionMonitor watcher for the accessibility permission is started
                        // before settings open.
                        if (DeviceUtils.isSamsung()) {
                            WindowLayoutHelper.showAccessibilityHintPage1("unlock", "dialog_removed");
                        }
                        else {
                            PermissionMonitor.startWatcher("unlock", "accessibility", "dialog_removed");
                            TouchLockCommons.openAccessibilitySettings(UnlockDialogActivity.this);
                        }
                    }

                    // Each accessibility controller in this class logs the same
                    // "accessibility_hint_page_1_lock" event when its hint finishes hiding.
                    @Override
                    public void onHidingEnded(final HintLayout hintLayout) {
                        super.onHidingEnded(hintLayout);
                        AnalyticsLogger2.logEvent("V2_Window", "accessibility_hint_page_1_lock", "");
                    }
                });

                AnalyticsLogger2.logEvent("V2_DialogAccessibilityREMOVED", "click_positive_btn", "");
                finish();
            }
        });

        applyDialogTexts(titleBuilder, contentBuilder);
        bindDialogButtons(null, positiveButton);

        addImageView(imageId);

        // Counting and logging come after the views are built, so they record only dialogs that
        // got this far.
        RemoteConfigManager.getInstance().getPreferenceStore().incrementLong("display_times_accessibility_dialog_removed");

        AnalyticsLogger2.logEvent("V2_DialogAccessibilityREMOVED", "display", "");
        // Enabled accessibility services are reported under the dialog's own event category, on a
        // separate thread.
        reportAppsInBackground("V2_DialogAccessibilityREMOVED");
    }
    
    /**
     * Offer for enabling the service. It uses the same navigation-bar-based choice of text and
     * image as the removed dialog, but adds a skip button that logs before closing, and it passes
     * source "dialog_new" to the hint page and the watcher.
     */
    private void showAccessibilityNewDialog() {
        boolean has_navigation_bar = TouchLockCommons.hasNavigationBar();
        String dialogTitle = getString(has_navigation_bar ? R.string.dialog_accessibility_virtual_key_new_title : R.string.dialog_accessibility_soft_key_new_title);
        String dialogContent = getString(has_navigation_bar ? R.string.dialog_accessibility_virtual_key_new_content : R.string.dialog_accessibility_soft_key_new_content);
        String negativeBtnText = getString(R.string.common_btn_skip);
        String positiveBtnText = getString(R.string.common_btn_enable);
        final int imageId = has_navigation_bar ? R.drawable.dialog_img_accessibility_virtual_key : R.drawable.dialog_img_accessibility_soft_key;

        TitleBuilder titleBuilder = new TitleBuilder(DialogTheme.RED);
        titleBuilder.setTitle(dialogTitle);
        TitleBuilder contentBuilder = new TitleBuilder(DialogTheme.GRAY);
        contentBuilder.setTitle(dialogContent);

        DialogBuilder negativeButton = new DialogBuilder(ButtonColor.DARK_GRAY);
        negativeButton.setMessage(negativeBtnText);
        negativeButton.setDimAmount(2);
        negativeButton.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AnalyticsLogger2.logEvent("V2_DialogAccessibilityNEW", "click_negative_btn", "");
                finish();
            }
        });
        DialogBuilder positiveButton = new DialogBuilder(ButtonColor.GREEN);
        positiveButton.setMessage(positiveBtnText);
        positiveButton.setDimAmount(3);
        positiveButton.cancelable();
        positiveButton.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                WindowLayoutHelper.showHintPage("unlock", new HintLayoutController() {
                    @Override
                    public void register(final HintLayout hintLayout) {
                        super.register(hintLayout);
                        AnalyticsLogger2.logEvent("V2_Permission", "accessibility_hint_page_1_display", "");
                    }

                    @Override
                    public void unregisterAndRemove(final HintLayout hintLayout) {
                        super.unregisterAndRemove(hintLayout);

                        if (DeviceUtils.isSamsung()) {
                            WindowLayoutHelper.showAccessibilityHintPage1("unlock", "dialog_new");
                        }
                        else {
                            PermissionMonitor.startWatcher("unlock", "accessibility", "dialog_new");
                            TouchLockCommons.openAccessibilitySettings(UnlockDialogActivity.this);
                        }
                    }

                    @Override
                    public void onHidingEnded(final HintLayout hintLayout) {
                        super.onHidingEnded(hintLayout);
                        AnalyticsLogger2.logEvent("V2_Window", "accessibility_hint_page_1_lock", "");
                    }
                });

                AnalyticsLogger2.logEvent("V2_DialogAccessibilityNEW", "click_positive_btn", "");
                finish();
            }
        });

        applyDialogTexts(titleBuilder, contentBuilder);
        bindDialogButtons(negativeButton, positiveButton);

        addImageView(imageId);

        RemoteConfigManager.getInstance().getPreferenceStore().incrementLong("display_times_accessibility_dialog_new");

        AnalyticsLogger2.logEvent("V2_DialogAccessibilityNEW", "display", "");
    }

    /**
     * Prompt to enable the service again after it has been replaced, with one enable button and
     * the fixed soft-key picture. Unlike the removed and new dialogs, its controller opens
     * accessibility settings on every device and also shows hint page 2 on Samsung.
     */
    private void showAccessibilityReplacedDialog() {
        TitleBuilder titleBuilder = new TitleBuilder(DialogTheme.ORANGE);
        titleBuilder.setTitle(getString(R.string.dialog_accessibility_replaced_title));
        TitleBuilder contentBuilder = new TitleBuilder(DialogTheme.GRAY);
        contentBuilder.setTitle(getString(R.string.dialog_accessibility_replaced_content));
        DialogBuilder positiveButton = new DialogBuilder(ButtonColor.GREEN);
        positiveButton.setMessage(getString(R.string.common_btn_enable));
        positiveButton.setDimAmount(1);
        positiveButton.cancelable();
        positiveButton.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                WindowLayoutHelper.showHintPage("unlock", new HintLayoutController() {
                    @Override
                    public void register(final HintLayout hintLayout) {
                        super.register(hintLayout);
                        AnalyticsLogger2.logEvent("V2_Permission", "accessibility_hint_page_1_display", "");
                    }

                    @Override
                    public void unregisterAndRemove(final HintLayout hintLayout) {
                        super.unregisterAndRemove(hintLayout);
                        TouchLockCommons.openAccessibilitySettings(UnlockDialogActivity.this);
                        if (DeviceUtils.isSamsung()) {
                            WindowLayoutHelper.showAccessibilityHintPage2("unlock", "dialog_replaced");
                        }
                    }

                    @Override
                    public void onHidingEnded(final HintLayout hintLayout) {
                        super.onHidingEnded(hintLayout);
                        AnalyticsLogger2.logEvent("V2_Window", "accessibility_hint_page_1_lock", "");
                    }
                });

                AnalyticsLogger2.logEvent("V2_DialogAccessibilityREPLACED", "click_positive_btn", "");
                finish();
            }
        });
        applyDialogTexts(titleBuilder, contentBuilder);
        bindDialogButtons(null, positiveButton);

        addImageView(R.drawable.dialog_img_accessibility_soft_key);

        RemoteConfigManager.getInstance().getPreferenceStore().incrementLong("display_times_reset_accessibility_dialog");

        AnalyticsLogger2.logEvent("V2_DialogAccessibilityREPLACED", "display", "");
        reportAppsInBackground("V2_DialogAccessibilityREPLACED");
    }

    /**
     * Announces fingerprint unlock; "go" opens SettingsActivity with an extra that names this
     * dialog as the origin. Writing false to "showNewFeatureUnlockMethodFingerprint" on display
     * records that the announcement has been shown.
     */
    private void showNewFeatureFingerprintDialog() {
        TitleBuilder titleBuilder = new TitleBuilder(DialogTheme.BLUE);
        titleBuilder.setTitle(getString(R.string.dialog_new_feature_unlock_method_fingerprint_title));
        TitleBuilder contentBuilder = new TitleBuilder(DialogTheme.GRAY);
        contentBuilder.setTitle(getString(R.string.dialog_new_feature_unlock_method_fingerprint_content, getString(R.string.app_name)));

        DialogBuilder negativeButton = new DialogBuilder(ButtonColor.DARK_GRAY);
        negativeButton.setMessage(getString(R.string.common_btn_cancel));
        negativeButton.setDimAmount(2);
        negativeButton.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
                AnalyticsLogger2.logEvent("V2_DialogNewFeature", "fingerprint", "negativeBtnClick");
            }
        });

        DialogBuilder positiveButton = new DialogBuilder(ButtonColor.GREEN);
        positiveButton.setMessage(getString(R.string.common_btn_go));
        positiveButton.setDimAmount(3);
        positiveButton.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                Intent intent = new Intent(UnlockDialogActivity.this, SettingsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("extra_from", "from_new_feature_unlock_method_fingerprint_dialog");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                TouchLockCommons.startActivitySafely(UnlockDialogActivity.this, intent);

                finish();

                AnalyticsLogger2.logEvent("V2_DialogNewFeature", "fingerprint", "positiveBtnClick");
            }
        });

        applyDialogTexts(titleBuilder, contentBuilder);
        bindDialogButtons(negativeButton, positiveButton);

        addImageView(R.drawable.dialog_img_new_feature_unlock_method_fingerprint);

        RemoteConfigManager.getInstance().getPreferenceStore().putBoolean("showNewFeatureUnlockMethodFingerprint", false);

        AnalyticsLogger2.logEvent("V2_DialogNewFeature", "fingerprint", "display");
    }

    /**
     * Wraps a drawable in a center-cropped ImageView, so it fills the box that addImageToContainer
     * computes and crops whichever dimension overflows.
     */
    private void addImageView(int imageId) {
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageResource(imageId);

        addImageToContainer(imageView);
    }

    /**
     * The height depends only on screen width and orientation. In landscape the reference width is
     * half the screen minus 30 dp, in portrait it is 80% of the screen, and the image height is
     * 60% of that while its width matches the container. Example: a 1080 px portrait screen gives
     * 864, so the height is 518 after truncation; a 2340 px landscape screen at density 3 gives
     * 1170 − 90 = 1080, so the height is 648.
     */
    private void addImageToContainer(View v) {
        float imageWidth = TouchLockCommons.isLandscape() ? (TouchLockCommons.getScreenSize().x / 2 - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics())) : (TouchLockCommons.getScreenSize().x * 0.8f);
        imageContainer.addView(v, new ViewGroup.LayoutParams(-1, (int) (imageWidth * 0.6f)));
    }

    /**
     * Red-titled prompt for the fingerprint-related accessibility case, offering skip or
     * re-enable. On display it increments a count and records the current time under its own keys.
     */
    private void showFingerprintAccessibilityDialog() {
        TitleBuilder titleBuilder = new TitleBuilder(DialogTheme.RED);
        titleBuilder.setTitle(getString(R.string.dialog_accessibility_fingerprint_title));
        TitleBuilder contentBuilder = new TitleBuilder(DialogTheme.GRAY);
        contentBuilder.setTitle(getString(R.string.dialog_accessibility_fingerprint_content));

        DialogBuilder negativeButton = new DialogBuilder(ButtonColor.DARK_GRAY);
        negativeButton.setMessage(getString(R.string.common_btn_skip));
        negativeButton.setDimAmount(2);
        negativeButton.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });

        DialogBuilder positiveButton = new DialogBuilder(ButtonColor.GREEN);
        positiveButton.setMessage(getString(R.string.common_btn_re_enable));
        positiveButton.setDimAmount(3);
        positiveButton.cancelable();
        positiveButton.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                WindowLayoutHelper.showHintPage("unlock", new HintLayoutController() {
                    @Override
                    public void register(final HintLayout hintLayout) {
                        super.register(hintLayout);
                        AnalyticsLogger2.logEvent("V2_Permission", "accessibility_hint_page_1_display", "");
                    }

                    // As in the replaced dialog, settings open on every device and Samsung devices
                    // also get hint page 2.
                    @Override
                    public void unregisterAndRemove(final HintLayout hintLayout) {
                        super.unregisterAndRemove(hintLayout);
                        TouchLockCommons.openAccessibilitySettings(UnlockDialogActivity.this);
                        if (DeviceUtils.isSamsung()) {
                            WindowLayoutHelper.showAccessibilityHintPage2("unlock", "dialog_replaced");
                        }
                    }

                    @Override
                    public void onHidingEnded(final HintLayout hintLayout) {
                        super.onHidingEnded(hintLayout);
                        AnalyticsLogger2.logEvent("V2_Window", "accessibility_hint_page_1_lock", "");
                    }
                });

                AnalyticsLogger2.logEvent("V2_DialogAccessibilityREPLACED", "click_positive_btn", "");
                finish();
            }
        });

        applyDialogTexts(titleBuilder, contentBuilder);
        bindDialogButtons(negativeButton, positiveButton);

        addImageView(R.drawable.dialog_img_accessibility_fingerprint);

        RemoteConfigManager.getInstance().getPreferenceStore().incrementLong("count_display_times_unlock_dialog_accessibility_fingerprint");

        RemoteConfigManager.getInstance().getPreferenceStore().recordCurrentTime("timestamp_last_display_unlock_dialog_accessibility_fingerprint");
    }

    /**
     * Both views are looked up through the whole activity window, and a missing view is skipped. A
     * null builder hides its view with GONE so it takes no space. The link movement method and
     * link colour make links in the text tappable.
     */
    protected void applyDialogTexts(TitleBuilder titleBuilder, TitleBuilder contentBuilder) {
        TextView titleView = findViewById(R.id.title);
        if (titleView != null) {
            if (titleBuilder != null) {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(titleBuilder.title);
                // The colour resource comes from the builder's theme, e.g. RED for accessibility
                // titles and GRAY for body text.
                titleView.setTextColor(ContextCompat.getColor(this, titleBuilder.color.colorRes));
                titleView.setLinksClickable(true);
                titleView.setMovementMethod(LinkMovementMethod.getInstance());
                titleView.setLinkTextColor(ContextCompat.getColor(this, R.color.link_color));
            }
            else {
                titleView.setVisibility(View.GONE);
            }
        }

        TextView contentView = findViewById(R.id.content);
        if (contentView != null) {
            if (contentBuilder != null) {
                contentView.setVisibility(View.VISIBLE);
                contentView.setText(contentBuilder.title);
                contentView.setTextColor(ContextCompat.getColor(this, contentBuilder.color.colorRes));
                contentView.setLinksClickable(true);
                contentView.setMovementMethod(LinkMovementMethod.getInstance());
                contentView.setLinkTextColor(ContextCompat.getColor(this, R.color.link_color));
            }
            else {
                contentView.setVisibility(View.GONE);
            }
        }
    }

    // Logs every enabled accessibility service under the given event name, off the UI thread.
    private void reportAppsInBackground(String eventName) {
        // An anonymous Thread subclass keeps the event name in its own field. The field is set
        // through a setter that returns the thread, so creating, naming and starting the thread
        // chain together, and the name is stored before start().
        Thread thread = new Thread() {
            private String eventName;
            public Thread setEventName(String name) {
                this.eventName = name;
                return this;
            }
            @Override
            public void run() {
                HashSet<String> services = TouchLockCommons.getEnabledAccessibilityServices();
                // With no enabled services nothing is logged; otherwise one event is logged per
                // service, with the service string as the action.
                if (!services.isEmpty()) {
                    for (String service : services) {
                        AnalyticsLogger2.logEvent(eventName, service, "");
                    }
                }
            }
        }.setEventName(eventName);
        thread.start();
    }

    /**
     * Sets the layout and picks the background variant from whether LockManager reports locking
     * enabled. It then attaches the inflated dialog body at full width and wrapping height (−1 and
     * −2 are MATCH_PARENT and WRAP_CONTENT).
     */
    protected void init() {
        setContentView(R.layout.activity_unlock_dialog);

        View contentView = getLayoutInflater().inflate(R.layout.activity_unlock_dialog_content_view, null);

        UnlockPageBackgroundLayout backgroundLayout = findViewById(R.id.unlock_page_background_layout);
        backgroundLayout.setBackground(LockManager.getInstance().isEnabled());

        ((FrameLayout) findViewById(R.id.dialog_container)).addView(contentView, new ViewGroup.LayoutParams(-1, -2));

        imageContainer = contentView.findViewById(R.id.image_container);

        applyMaxLines((TextView) contentView.findViewById(R.id.title), (TextView) contentView.findViewById(R.id.content));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // init runs first because the show methods fill views and the image container that init
        // creates.
        init();

        showDialogForAction();
    }

    protected void showDialogForAction() {
        callbackManager = null;

        // String.valueOf turns a null action into the string "null", so the switch never receives
        // null, which would throw; such intents reach the default branch.
        String action = String.valueOf(getIntent().getAction());
        switch (action) {
            case "action_purchase":
                showPurchaseDialog();
                break;

            case "action_unlock_new_feature_unlock_method_fingerprint":
                showNewFeatureFingerprintDialog();
                break;

            case "action_unlock_score_not_purchased":
                showScoreDialogNotPurchased();
                break;

            case "action_unlock_score_purchased":
                showScoreDialogForPurchased();
                break;

            case "action_unlock_accessibility_replaced":
                showAccessibilityReplacedDialog();
                break;

            case "action_unlock_accessibility_removed":
                showAccessibilityRemovedDialog();
                break;

            case "action_unlock_accessibility_new":
                showAccessibilityNewDialog();
                break;

            case "action_unlock_accessibility_fingerprint":
                showFingerprintAccessibilityDialog();
                break;

            default:
                finish();
                // Returning here also skips scheduling the dismiss animator for actions this
                // activity does not handle.
                return;
        }

        // Called on the main thread from onCreate, so runOnUiThread runs the task at once, as soon
        // as the dialog is built. The arguments 1, 16 and 1 give a one-line target, a 16 dp size
        // bound and a 1 dp shrink step.
        runOnUiThread(new AutoShrinkTextTask(
                (TextView) findViewById(R.id.title), 1, 16, 1,
                (LottieAnimationView) findViewById(R.id.ani_view),
                findViewById(R.id.unlocked_text),
                findViewById(R.id.unlocked_text_ani_reference_view),
                findViewById(R.id.content_container),
                LockManager.getInstance().isNotified(),
                new LockEventAdapter() {
                    // The listener turns animator outcomes into posts on the default EventBus: an
                    // abort posts LockCallback(true) and a hide posts ResetState.
                    @Override
                    public void onAbort() {
                        EventBus.getDefault().post(new com.quavinia.touchlock.lite.lock.event.LockCallback(true));
                    }

                    @Override
                    public void onHide() {
                        EventBus.getDefault().post(new ResetState());
                    }
                }));
    }

    /**
     * Extension of LockDismissAnimator that first makes the dialog title fit and then delegates to
     * the parent's run.
     */
    private static class AutoShrinkTextTask extends LockDismissAnimator {

        private TextView titleView;
        private int maxLines;
        /**
         * Both size values are kept in pixels, converted from dp in the constructor with the app's
         * display metrics, so comparisons with getTextSize, which also returns pixels, match
         * units.
         */
        private float maxTextSize;
        private float shrinkStep;

        public AutoShrinkTextTask(
            final TextView titleView,
            final int maxLines, final int maxTextSize, final int shrinkStep,
            final LottieAnimationView aniView,
            final View unlockedText,
            final View unlockedTextAniRefView,
            final View hookView,
            final boolean doNotify,
            final LockEventAdapter listener
        ) {
            super(aniView, unlockedText, unlockedTextAniRefView, hookView, doNotify, listener);

            this.titleView = titleView;
            this.maxLines = maxLines;
            // Example: at density 3, 16 dp becomes 48 px and a 1 dp step becomes 3 px.
            this.maxTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, maxTextSize, MainApplication.getInstance().getResources().getDisplayMetrics());
            this.shrinkStep = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, shrinkStep, MainApplication.getInstance().getResources().getDisplayMetrics());
        }

        @Override
        protected void clearReferences() {
            // After the title reference is cleared, the null check in run fails and control goes
            // straight to super.run.
            super.clearReferences();
            titleView = null;
        }

        // Shrinks the title one step per frame while it has too many lines and is above the size bound.
        @Override
        public void run() {
            if (titleView != null && titleView.getVisibility() == View.VISIBLE && titleView.getText().length() > 0) {
                float size = titleView.getTextSize();
                // Shrinking stops once the title fits maxLines or its size is no longer above the
                // bound. For example, a 60 px two-line title at density 3 goes to 57, 54, 51 and
                // 48, and then stops at 48 even if it still wraps, because 48 is not above the
                // bound.
                if (titleView.getLineCount() > maxLines && size > maxTextSize) {
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size - shrinkStep);
                    // Reposting through the view, rather than looping, lets layout recompute
                    // getLineCount for the new size before the next check.
                    titleView.post(this);
                    return;
                }
            }
            super.run();
        }
    }
}
