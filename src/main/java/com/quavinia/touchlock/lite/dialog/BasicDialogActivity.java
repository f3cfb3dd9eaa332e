/*
 * Shows one of many small dialogs on a shared layout, choosing which one from the action string of
 * the intent that starts it. onCreate runs init and then handleIntent, and onNewIntent swaps in
 * the new intent and runs handleIntent again. dispatchIntent maps the action to a show method, and
 * an unknown action closes the activity. Each show method builds TitleBuilder and DialogBuilder
 * values and hands them to setTitles and setButtons, and its button listeners finish the activity,
 * set RESULT_OK, open settings screens, other activities or MainService, write preference flags
 * and log analytics. The overlayAllowed flag links the API 26 overlay dialog, EventBus events and
 * the result of request 601, and EventBus registration lasts from init to onDestroy.
 */
package com.quavinia.touchlock.lite.dialog;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.quavinia.touchlock.lite.AgentActivity;
import com.quavinia.touchlock.lite.DeviceUtils;
import com.quavinia.touchlock.lite.MainActivity;
import com.quavinia.touchlock.lite.MainApplication;
import com.quavinia.touchlock.lite.MainService;
import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.WindowLayoutHelper;
import com.quavinia.touchlock.lite.analytics.AnalyticsLogger2;
import com.quavinia.touchlock.lite.base.BaseAppCompatActivity;
import com.quavinia.touchlock.lite.billing.PurchaseActivity;
import com.quavinia.touchlock.lite.dialog.event.OverlayPermissionChangedEvent;
import com.quavinia.touchlock.lite.lock.layout.HintActivity;
import com.quavinia.touchlock.lite.lock.layout.HintLayout;
import com.quavinia.touchlock.lite.lock.layout.HintLayoutController;
import com.quavinia.touchlock.lite.pages.event.PageEvent;
import com.quavinia.touchlock.lite.remote.message2.RemoteMessageParser;
import com.quavinia.touchlock.lite.setting.PermissionMonitor;
import com.quavinia.touchlock.lite.setting.SettingHelper;
import com.quavinia.touchlock.lite.setting.SettingsActivity;
import com.quavinia.touchlock.lite.setting.event.SettingRefreshEvent;
import com.quavinia.touchlock.lite.tianue.QueenIntentHandler;
import com.quavinia.touchlock.lite.tracking.AnalyticsReporter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * All dialogs reuse the same title, subtitle, content, icon and two button views from
 * activity_dialog_basic. Every show method must therefore pass all three text slots to setTitles
 * and both button slots to setButtons, because a null slot is what hides a view. Hiding matters
 * when onNewIntent shows a second dialog over the first. The static start helpers and
 * dispatchIntent share the action strings and the extras extra_check_point, extra_function,
 * extra_data and extra_dialog_config, so a change to a key must be made on both sides.
 */
public class BasicDialogActivity extends BaseAppCompatActivity {
    /**
     * Set from Settings.canDrawOverlays only on API 26, when the overlay initialization dialog is
     * built. Every OverlayPermissionChangedEvent inverts it, and it is read when request 601 returns. It
     * starts false on every other API level.
     */
    private boolean overlayAllowed;

    /**
     * Builds a warning whose body ends in a clickable learn-more link, with one acknowledge button
     * that only closes the dialog. The orange builder is passed as the first, negative argument of
     * setButtons and null as the positive one. As a result only the negative_button view is shown
     * and positive_button is set to GONE.
     */
    private void showPictureInPictureDialog(String extra_data) {
        TitleBuilder title = new TitleBuilder(DialogTheme.ORANGE);
        title.setTitle(getString(R.string.common_heads_up));

        // The two trailing line breaks put a blank line between the message and the link text that
        // is appended after it. The app name fills both format arguments of the string resource.
        String titleText = getString(
                R.string.dialog_picture_in_picture_content,
                getString(R.string.app_name),
                getString(R.string.app_name)) + "\n\n";
        String linkText = getString(R.string.dialog_picture_in_picture_content_link);
        final SpannableString spannableString = new SpannableString(titleText + linkText);

        Uri linkUri = getPipLearnMoreUri();
        // The span covers only the trailing link text, measured back from the end of the combined
        // string. For a 40-character message plus "\n\n" (42 characters) and a 10-character link,
        // the span runs from 52 - 10 = 42 to 52. setTitles installs LinkMovementMethod on the
        // content view, which is what makes the span respond to taps.
        spannableString.setSpan(new URLSpan(linkUri.toString()),
                spannableString.length() - linkText.length(),
                spannableString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TitleBuilder content = new TitleBuilder(DialogTheme.GRAY);
        content.setTitle(spannableString);

        DialogBuilder negativeDialogBuilder = new DialogBuilder(ButtonColor.ORANGE);
        negativeDialogBuilder.setMessage(getString(R.string.common_i_am_aware));
        negativeDialogBuilder.setDimAmount(1.0f);
        negativeDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        DialogBuilder positiveDialogBuilder = null;

        setTitles(title, null, content);
        setButtons(positiveDialogBuilder, negativeDialogBuilder);
    }

    /**
     * Asks whether to dismiss the main notification. Only the yes button sets RESULT_OK, so a
     * caller that started this activity for a result sees RESULT_CANCELED after no, back, or any
     * other way the dialog closes. The green no builder is passed first and so fills the
     * negative_button view. The dark gray yes builder fills positive_button.
     */
    private void showDismissNotificationDialog() {
        TitleBuilder title = new TitleBuilder(DialogTheme.DEEP_GRAY);
        title.setTitle(getString(R.string.dialog_dismiss_notification_message, getString(R.string.app_name)));

        DialogBuilder positiveDialogBuilder = new DialogBuilder(ButtonColor.GREEN);
        positiveDialogBuilder.setMessage(getString(R.string.common_btn_no));
        positiveDialogBuilder.setDimAmount(1.0f);
        positiveDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        DialogBuilder negativeDialogBuilder = new DialogBuilder(ButtonColor.DARK_GRAY);
        negativeDialogBuilder.setMessage(getString(R.string.common_btn_yes));
        negativeDialogBuilder.setDimAmount(1.0f);
        negativeDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });

        // Only the subtitle slot is filled here. setTitles hides the title and content views and
        // gives the subtitle the 55dp right padding, since it is the first visible text.
        setTitles(null, title, null);
        setButtons(positiveDialogBuilder, negativeDialogBuilder);
    }

    /**
     * fromLock only changes the first button. When it is true that button opens SettingsActivity,
     * tagged with an extra_from value. When it is false the same slot becomes a plain cancel
     * button. The green enable button and the fingerprint icon are the same in both cases.
     */
    private void showFingerprintDisabledDialog(boolean fromLock) {
        TitleBuilder title = new TitleBuilder(DialogTheme.ORANGE);
        title.setTitle(getString(R.string.dialog_fingerprint_disabled_title));

        TitleBuilder content = new TitleBuilder(DialogTheme.DEEP_GRAY);
        content.setTitle(getString(R.string.dialog_fingerprint_disabled_content));

        DialogBuilder positiveDialogBuilder;
        DialogBuilder negativeDialogBuilder;

        if (fromLock) {
            positiveDialogBuilder = new DialogBuilder(ButtonColor.DARK_GRAY);
            positiveDialogBuilder.setMessage(getString(R.string.common_btn_switch));
            // setButtons uses dimAmount as the layout weight of the button. A weight of 2 here
            // against the enable button's 3 gives this button two fifths of the row's width and
            // the other button three fifths.
            positiveDialogBuilder.setDimAmount(2f);
            positiveDialogBuilder.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent it = new Intent(BasicDialogActivity.this, SettingsActivity.class);
                    // With FLAG_ACTIVITY_CLEAR_TOP, an existing SettingsActivity in the task is
                    // brought forward and the activities above it are removed, rather than a
                    // second copy being stacked on top.
                    it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    it.putExtra("extra_from", "from_fingerprint_disabled_dialog");
                    TouchLockCommons.startActivitySafely(BasicDialogActivity.this, it);
                    finish();
                }
            });
        } else {
            positiveDialogBuilder = new DialogBuilder(ButtonColor.DARK_GRAY);
            positiveDialogBuilder.setMessage(getString(R.string.common_btn_cancel));
            positiveDialogBuilder.setDimAmount(2f);
            positiveDialogBuilder.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        // This green builder is passed as the second argument of setButtons, so it fills
        // positive_button even though the variable is called negative.
        negativeDialogBuilder = new DialogBuilder(ButtonColor.GREEN);
        negativeDialogBuilder.setMessage(getString(R.string.common_btn_enable));
        negativeDialogBuilder.setDimAmount(3f);
        negativeDialogBuilder.cancelable();
        negativeDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The enable button opens the Play Store listing of a fixed package through
                // TouchLockCommons and then closes the dialog whether or not the store could be
                // opened.
                TouchLockCommons.openPlayStore(BasicDialogActivity.this,
                        "com.example.lockapp.lite");
                finish();
            }
        });

        setTitles(title, null, content);
        setButtons(positiveDialogBuilder, negativeDialogBuilder);
        setIcon(R.drawable.ic_fingerprint);
    }

    /**
     * Explains in-app purchases with a help article link. The anchor tags and line breaks are
     * passed as format arguments and turned into spans by Html.fromHtml. The link becomes tappable
     * because setTitles sets LinkMovementMethod on the content view.
     */
    private void showInAppPurchaseDialog() {
        TitleBuilder title = new TitleBuilder(DialogTheme.BLUE);
        title.setTitle(getString(R.string.dialog_in_app_purchase_title));

        TitleBuilder content = new TitleBuilder(DialogTheme.GRAY);
        content.setTitle(Html.fromHtml(getString(R.string.dialog_in_app_purchase_content,
                "<a href=\"https://support.google.com/googleplay/answer/1050566\">", "</a>", "<br><br>")));

        DialogBuilder positiveDialogBuilder = new DialogBuilder(ButtonColor.DARK_GRAY);
        positiveDialogBuilder.setMessage(getString(R.string.common_btn_contact_us));
        positiveDialogBuilder.setDimAmount(1.0f);
        positiveDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TouchLockCommons.sendFeedbackMail(BasicDialogActivity.this);
                finish();
            }
        });

        DialogBuilder negativeDialogBuilder = new DialogBuilder(ButtonColor.DARK_GRAY);
        negativeDialogBuilder.setMessage(getString(R.string.common_btn_ok));
        negativeDialogBuilder.setDimAmount(1.0f);
        negativeDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setTitles(title, null, content);
        // The contact builder fills negative_button and the ok builder fills positive_button. Both
        // use weight 1.0, so the two buttons split the row equally.
        setButtons(positiveDialogBuilder, negativeDialogBuilder);
    }

    /**
     * Reads the current intent, which onNewIntent replaces before calling this again. A false
     * return from dispatchIntent means the action matched no dialog, and the activity closes at
     * once instead of showing an empty layout.
     */
    private void handleIntent() {
        Intent it = getIntent();

        if (dispatchIntent(it)) {
            // String.valueOf turns a null action into the text "null", which matches no case
            // instead of throwing inside the switch.
            String action = String.valueOf(it.getAction());

            switch (action) {
                case "action_permission_system_alert_window_initialization":
                case "action_privacy_policy":
                    // Only the overlay initialization and privacy policy dialogs get a transparent
                    // window background. These are also the two actions for which onBackPressed
                    // does nothing.
                    getWindow().setBackgroundDrawableResource(R.color.color_transparent);
                    break;
            }
        } else {
            finish();
        }
    }

    /**
     * An informational dialog: close only finishes, and contact us opens the feedback mail through
     * TouchLockCommons before finishing.
     */
    private void showMyVideosNoticeDialog() {
        TitleBuilder title = new TitleBuilder(DialogTheme.ORANGE);
        title.setTitle(getString(R.string.dialog_my_videos_title));

        TitleBuilder content = new TitleBuilder(DialogTheme.GRAY);
        content.setTitle(getString(R.string.dialog_my_videos_content));

        DialogBuilder positiveDialogBuilder = new DialogBuilder(ButtonColor.DARK_GRAY);
        positiveDialogBuilder.setMessage(getString(R.string.common_btn_close));
        positiveDialogBuilder.setDimAmount(1.0f);
        positiveDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        DialogBuilder negativeDialogBuilder = new DialogBuilder(ButtonColor.DARK_GRAY);
        negativeDialogBuilder.setMessage(getString(R.string.common_btn_contact_us));
        negativeDialogBuilder.setDimAmount(1.0f);
        negativeDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TouchLockCommons.sendFeedbackMail(BasicDialogActivity.this);
                finish();
            }
        });

        setTitles(title, null, content);
        setButtons(positiveDialogBuilder, negativeDialogBuilder);
    }

    /**
     * Announces the call protect feature with a single done button. The data string of the
     * launching intent, passed in here, decides whether done also resumes locking through
     * MainService.
     */
    private void showCallProtectDialog(String extra_data) {
        TitleBuilder title = new TitleBuilder(DialogTheme.BLUE);
        title.setTitle(getString(R.string.dialog_new_feature_call_protect_simple_title));

        TitleBuilder content = new TitleBuilder(DialogTheme.DEEP_GRAY);
        content.setTitle(getString(R.string.dialog_new_feature_call_protect_simple_content));

        DialogBuilder positiveDialogBuilder = new DialogBuilder(ButtonColor.DARK_GRAY);
        positiveDialogBuilder.setMessage(getString(R.string.common_btn_done));
        positiveDialogBuilder.setDimAmount(1.0f);
        positiveDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the data string carries the service action to continue with
                if (!TextUtils.isEmpty(extra_data)) {
                    Intent lockIntent = new Intent(extra_data, null, BasicDialogActivity.this, MainService.class);
                    lockIntent.putExtra("EXTRA_LOCK_VIA_PRE_LOCK_DIALOG", true);
                    // ContextCompat.startForegroundService calls startForegroundService on API 26
                    // and later and startService on earlier levels. EXTRA_LOCK_VIA_PRE_LOCK_DIALOG
                    // marks for MainService that the request came through this dialog.
                    ContextCompat.startForegroundService(BasicDialogActivity.this, lockIntent);
                }
                finish();
            }
        });

        DialogBuilder negativeDialogBuilder = null;

        setTitles(title, null, content);
        // Null fills the negative slot, so only positive_button is shown with the done label.
        setButtons(negativeDialogBuilder, positiveDialogBuilder);
    }

    /**
     * A one-button notice that ends with the fingerprint icon. setIcon is only called by some
     * dialogs, and it silently does nothing if the layout has no icon view.
     */
    private void showNoEnrolledFingerprintsDialog() {
        TitleBuilder title = new TitleBuilder(DialogTheme.ORANGE);
        title.setTitle(getString(R.string.common_something_missing));

        TitleBuilder content = new TitleBuilder(DialogTheme.DEEP_GRAY);
        content.setTitle(getString(R.string.dialog_no_enrolled_fingerprints_content));

        DialogBuilder positiveDialogBuilder = new DialogBuilder(ButtonColor.DARK_GRAY);
        positiveDialogBuilder.setMessage(getString(R.string.common_btn_i_got_it));
        positiveDialogBuilder.setDimAmount(1.0f);
        positiveDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        DialogBuilder negativeDialogBuilder = null;

        setTitles(title, null, content);
        setButtons(negativeDialogBuilder, positiveDialogBuilder);
        setIcon(R.drawable.ic_fingerprint);
    }

    /**
     * Shares its title and single ok button with showNoRewardAdGotRewardDialog. The two differ
     * only in the content string, which is chosen by the dispatched action.
     */
    private void showNoRewardAdDialog() {
        TitleBuilder title = new TitleBuilder(DialogTheme.BLUE);
        title.setTitle(getString(R.string.dialog_no_reward_ad_title));

        TitleBuilder content = new TitleBuilder(DialogTheme.DEEP_GRAY);
        content.setTitle(getString(R.string.dialog_no_reward_ad_content));

        DialogBuilder positiveDialogBuilder = new DialogBuilder(ButtonColor.GREEN);
        positiveDialogBuilder.setMessage(getString(R.string.common_btn_ok));
        positiveDialogBuilder.setDimAmount(1.0f);
        positiveDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        DialogBuilder negativeDialogBuilder = null;

        setTitles(title, null, content);
        setButtons(negativeDialogBuilder, positiveDialogBuilder);
    }

    private void showNoRewardAdGotRewardDialog() {
        TitleBuilder title = new TitleBuilder(DialogTheme.BLUE);
        title.setTitle(getString(R.string.dialog_no_reward_ad_title));

        TitleBuilder content = new TitleBuilder(DialogTheme.DEEP_GRAY);
        content.setTitle(getString(R.string.dialog_no_reward_ad_content_got_reward));

        DialogBuilder positiveDialogBuilder = new DialogBuilder(ButtonColor.GREEN);
        positiveDialogBuilder.setMessage(getString(R.string.common_btn_ok));
        positiveDialogBuilder.setDimAmount(1.0f);
        positiveDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        DialogBuilder negativeDialogBuilder = null;

        setTitles(title, null, content);
        setButtons(negativeDialogBuilder, positiveDialogBuilder);
    }

    /**
     * The body text is built by dispatchIntent from one of three resources, for accessibility,
     * usage access or overlay settings. This dialog shows it when a requested system settings
     * screen could not be opened. cancelable() is applied to its only button.
     */
    private void showNoSystemSettingPageDialog(CharSequence body) {
        TitleBuilder title = new TitleBuilder(DialogTheme.RED);
        title.setTitle(getString(R.string.dialog_no_system_setting_page_title));

        TitleBuilder content = new TitleBuilder(DialogTheme.DEEP_GRAY);
        content.setTitle(body);

        DialogBuilder positiveDialogBuilder = new DialogBuilder(ButtonColor.DARK_GRAY);
        positiveDialogBuilder.setMessage(getString(R.string.common_btn_ok));
        positiveDialogBuilder.setDimAmount(1.0f);
        positiveDialogBuilder.cancelable();
        positiveDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        DialogBuilder negativeDialogBuilder = null;

        setTitles(title, null, content);
        setButtons(negativeDialogBuilder, positiveDialogBuilder);
    }

    /**
     * Warns about an unofficial copy of the app and sets the alert icon. The two buttons lead to a
     * web page and to the Play Store listing.
     */
    private void showOfficialVersionDialog() {
        TitleBuilder title = new TitleBuilder(DialogTheme.RED);
        title.setTitle(getString(R.string.common_heads_up));

        TitleBuilder content = new TitleBuilder(DialogTheme.DEEP_GRAY);
        content.setTitle(getString(R.string.dialog_official_version_content, getString(R.string.app_name)));

        DialogBuilder positiveDialogBuilder = new DialogBuilder(ButtonColor.DARK_GRAY);
        positiveDialogBuilder.setMessage(getString(R.string.common_btn_contact_us));
        positiveDialogBuilder.setDimAmount(2.0f);
        positiveDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // appendLocaleParams adds locale information to the fixed redirect page, which
                // ends in an empty lang parameter, before it is opened in a Custom Tab.
                TouchLockCommons.openCustomTab(BasicDialogActivity.this,
                        TouchLockCommons.appendLocaleParams(Uri.parse("https://www.app.example/redirect.php?action=fake_download&lang=")));
                finish();
            }
        });

        DialogBuilder negativeDialogBuilder = new DialogBuilder(ButtonColor.GREEN);
        negativeDialogBuilder.setMessage(getString(R.string.dialog_official_version_positive_button_text));
        negativeDialogBuilder.setDimAmount(3.0f);
        negativeDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The string passed as the package also carries referrer query parameters, which
                // are appended after an ampersand so that the Play Store opening records where the
                // visit came from.
                TouchLockCommons.openPlayStore(BasicDialogActivity.this,
                        "com.example.lockapp.lite&referrer=utm_source%3Dfake_app%26utm_medium%3Dhomepage");
                finish();
            }
        });

        setIcon(R.drawable.ic_alert);
        setTitles(title, null, content);
        setButtons(positiveDialogBuilder, negativeDialogBuilder);
    }

    /**
     * Builds the accessibility permission request. The body text is chosen by the pair of
     * checkPoint and function extras. Only checkPoint "lock" with function "replaced_by_queen"
     * gets a one-button re-enable flow. Every other pair gets cancel and accept, where accept
     * shows a hint, starts PermissionMonitor's watcher and opens the accessibility settings.
     */
    private void showAccessibilityPermissionDialog(Intent intent) {
        String checkPoint = intent.getStringExtra("extra_check_point");
        String function = intent.getStringExtra("extra_function");

        String heads = getString(R.string.common_permission_required);
        String content = null;
        String negativeText = getString(R.string.common_btn_cancel);
        String positiveText = getString(R.string.common_btn_accept);

        // If no case matches, content stays null, the body view receives null text and shows
        // nothing. The title still reads "permission required".
        switch (String.valueOf(checkPoint)) {
            case "settings":
            case "settings_unlock_method":
                // The inner switch uses function directly, so only the outer switch is protected
                // against a null value by String.valueOf.
                switch (function) {
                    case "lock_volume_keys":
                        content = getString(R.string.dialog_accessibility_lock_volume_keys,
                                getString(R.string.app_name));
                        break;
                    case "lock_home_key":
                        content = getString(R.string.dialog_accessibility_lock_home_key,
                                getString(R.string.app_name));
                        break;
                    case "auto_lock":
                        content = getString(R.string.dialog_accessibility_auto_lock,
                                getString(R.string.app_name));
                        break;
                    case "screen_off_lock":
                        content = getString(R.string.dialog_accessibility_screen_off_lock,
                                getString(R.string.app_name));
                        break;
                    // skip_extrnal_controllers reuses the auto lock message string rather than a
                    // message of its own.
                    case "skip_extrnal_controllers":
                        content = getString(R.string.dialog_accessibility_auto_lock,
                                getString(R.string.app_name));
                        break;
                    case "unlock_method_fingerprint":
                        content = getString(R.string.dialog_accessibility_unlock_method_fingerprint,
                                getString(R.string.app_name));
                        setIcon(R.drawable.ic_fingerprint);
                        break;
                }
                break;

            case "lock":
                switch (function) {
                    case "hint_focus_detect_app":
                        content = getString(R.string.dialog_accessibility_lock_volume_keys,
                                getString(R.string.app_name));
                        break;
                    // Only this case changes the heading, to "permission missing". The body names
                    // the app whose package is stored as the current accessibility service holder.
                    case "replaced_by_queen":
                        heads = getString(R.string.common_permission_missing);
                        // getAppLabel receives the package name saved in the preference store. The
                        // re-enable button later clears that value to an empty string, so the
                        // stored holder only lasts until the user acts.
                        content = getString(R.string.dialog_accessibility_replaced_by_queen,
                                TouchLockCommons.getAppLabel(RemoteConfigManager.getInstance().getPreferenceStore().getAccessibilityServicePackageName()),
                                getString(R.string.app_name));
                        break;
                }
                break;

            case "page_portal":
                switch (function) {
                    case "lock_volume_keys":
                        content = getString(R.string.dialog_accessibility_lock_volume_keys,
                                getString(R.string.app_name));
                        break;
                    case "lock_home_key":
                        content = getString(R.string.dialog_accessibility_lock_home_key,
                                getString(R.string.app_name));
                        break;
                }
                break;
        }

        TitleBuilder title = new TitleBuilder(DialogTheme.ORANGE);
        title.setTitle(heads);
        TitleBuilder contentTitle = new TitleBuilder(DialogTheme.DEEP_GRAY);
        contentTitle.setTitle(content);

        DialogBuilder negativeDialogBuilder;
        DialogBuilder positiveDialogBuilder;
        // TextUtils.equals tolerates nulls here, so a missing extra simply selects the general
        // cancel and accept branch.
        if (TextUtils.equals("lock", checkPoint) &&
                TextUtils.equals("replaced_by_queen", function)) {
            negativeDialogBuilder = null;
            positiveDialogBuilder = new DialogBuilder(ButtonColor.GREEN);
            positiveDialogBuilder.setMessage(getString(R.string.common_btn_re_enable));
            positiveDialogBuilder.setDimAmount(1.0f);
            positiveDialogBuilder.cancelable();
            positiveDialogBuilder.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // showHintPage receives the check point and a controller whose overrides keep
                    // the base behaviour by calling super first, and then add logging or follow-up
                    // steps. The activity finishes right after the hint is requested, and the
                    // overrides only use it as a Context.
                    WindowLayoutHelper.showHintPage(checkPoint,
                            new HintLayoutController() {
                                @Override
                                public void register(HintLayout hintLayout) {
                                    super.register(hintLayout);
                                    AnalyticsLogger2.logEvent("V2_Permission",
                                            "accessibility_hint_page_1_display",
                                            "");
                                }

                                @Override
                                public void unregisterAndRemove(HintLayout hintLayout) {
                                    super.unregisterAndRemove(hintLayout);
                                    // Settings are opened when the hint is removed, and then the
                                    // stored service package is cleared so that the replaced-by
                                    // message is not built again from an old value.
                                    TouchLockCommons.openAccessibilitySettings(BasicDialogActivity.this);
                                    RemoteConfigManager.getInstance().getPreferenceStore().setAccessibilityServicePackageName("");
                                    // On devices where DeviceUtils.isSamsung() is true, a second
                                    // hint page follows, tagged with checkPoint, an underscore and
                                    // function, for example "lock_replaced_by_queen".
                                    if (DeviceUtils.isSamsung()) {
                                        WindowLayoutHelper.showAccessibilityHintPage2(checkPoint,
                                                checkPoint + '_' + function);
                                    }
                                }

                                @Override
                                public void onHidingEnded(HintLayout hintLayout) {
                                    super.onHidingEnded(hintLayout);
                                    AnalyticsLogger2.logEvent("V2_Window",
                                            "accessibility_hint_page_1_lock",
                                            "");
                                }
                            });
                    // Finishing here does not cancel the hint: the overlay is shown by
                    // WindowLayoutHelper and outlives this dialog.
                    finish();
                }
            });
        } else {
            negativeDialogBuilder = new DialogBuilder(ButtonColor.DARK_GRAY);
            negativeDialogBuilder.setMessage(negativeText);
            negativeDialogBuilder.setDimAmount(2.0f);
            negativeDialogBuilder.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            // Accept gets weight 3 against cancel's 2, so it takes three fifths of the button row.
            positiveDialogBuilder = new DialogBuilder(ButtonColor.GREEN);
            positiveDialogBuilder.setMessage(positiveText);
            positiveDialogBuilder.setDimAmount(3.0f);
            positiveDialogBuilder.cancelable();
            positiveDialogBuilder.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the replaced branch, this path calls showHint rather than
                    // showHintPage. Its removal callback starts the watcher before opening
                    // settings, so the watcher is already running when the user returns.
                    WindowLayoutHelper.showHint(checkPoint,
                            new HintLayoutController() {
                                @Override
                                public void register(HintLayout hintLayout) {
                                    super.register(hintLayout);
                                    AnalyticsLogger2.logEvent("V2_Permission",
                                            "accessibility_hint_page_1_display",
                                            "");
                                }

                                @Override
                                public void unregisterAndRemove(HintLayout hintLayout) {
                                    super.unregisterAndRemove(hintLayout);
                                    // Because checkPoint is a String, the '_' character is joined
                                    // as text. For example, "settings" and "lock_home_key" give
                                    // the tag "settings_lock_home_key". A null checkPoint would
                                    // give "null_lock_home_key".
                                    if (DeviceUtils.isSamsung()) {
                                        WindowLayoutHelper.showAccessibilityHintPage1(checkPoint,
                                                checkPoint + '_' + function);
                                    }
                                    // The watcher is keyed by the check point, the permission kind
                                    // "accessibility" and the combined tag, which lets the
                                    // requesting page tell this request apart from others.
                                    PermissionMonitor.startWatcher(checkPoint,
                                            "accessibility",
                                            checkPoint + '_' + function);
                                    TouchLockCommons.openAccessibilitySettings(BasicDialogActivity.this);
                                }

                                @Override
                                public void onHidingEnded(HintLayout hintLayout) {
                                    super.onHidingEnded(hintLayout);
                                    AnalyticsLogger2.logEvent("V2_Window",
                                            "accessibility_hint_page_1_lock",
                                            "");
                                }
                            });
                    finish();
                }
            });
        }

        setTitles(title, null, contentTitle);
        setButtons(negativeDialogBuilder, positiveDialogBuilder);
    }

    /**
     * Builds the usage access request. It has the same shape as the accessibility dialog: text
     * picked by check point and function, cancel, and accept, which shows a hint and then opens
     * the usage access settings. The "lock" check point with "oreo" is handed to
     * showOreoAppUsageDialog instead.
     */
    private void showAppUsagePermissionDialog(Intent intent) {
        String function = intent.getStringExtra("extra_function");
        String checkPoint = intent.getStringExtra("extra_check_point");
        String heads = getString(R.string.common_permission_required);
        String content = null;
        String negativeText = getString(R.string.common_btn_cancel);
        String positiveText = getString(R.string.common_btn_accept);

        switch (String.valueOf(checkPoint)) {
            case "lock":
                switch (function) {
                    case "oreo":
                        // return skips the general dialog below, so the Oreo method alone fills
                        // the layout. A "lock" check point with any other function falls through
                        // with content left null.
                        showOreoAppUsageDialog(intent);
                        return;
                }
                break;

            case "page_portal":
                switch (function) {
                    case "app_detect":
                        content = getString(R.string.dialog_app_usage_app_detect,
                                getString(R.string.app_name));
                        break;
                    case "lock_notification_panel":
                        content = getString(R.string.dialog_app_usage_lock_notification_panel,
                                getString(R.string.app_name));
                        break;
                    case "lock_notification_panel_and_virtual_keys":
                        content = getString(R.string.dialog_app_usage_lock_notification_panel_and_virtual_keys,
                                getString(R.string.app_name));

                        break;
                }
                break;

            case "settings":
                switch (function) {
                    case "app_detect":
                        content = getString(R.string.dialog_app_usage_app_detect,
                                getString(R.string.app_name));
                        break;
                    case "lock_notification_panel":
                        content = getString(R.string.dialog_app_usage_lock_notification_panel,
                                getString(R.string.app_name));
                        break;
                    case "lock_notification_panel_and_virtual_keys":
                        content = getString(R.string.dialog_app_usage_lock_notification_panel_and_virtual_keys,
                                getString(R.string.app_name));
                        break;
                    case "delay_lock_youtube":
                        // The YouTube delay text is the only message here formatted without the
                        // app name.
                        content = getString(R.string.dialog_app_usage_delay_lock_youtube);
                        break;
                }
                break;
        }

        TitleBuilder title = new TitleBuilder(DialogTheme.ORANGE);
        title.setTitle(heads);
        TitleBuilder contentTitle = new TitleBuilder(DialogTheme.DEEP_GRAY);
        // contentTitle may carry null text when no case matched, which leaves the body view
        // visible but empty.
        contentTitle.setTitle(content);

        DialogBuilder negativeDialogBuilder = new DialogBuilder(ButtonColor.DARK_GRAY);
        negativeDialogBuilder.setMessage(negativeText);
        negativeDialogBuilder.setDimAmount(2.0f);
        negativeDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        DialogBuilder positiveDialogBuilder = new DialogBuilder(ButtonColor.GREEN);
        positiveDialogBuilder.setMessage(positiveText);
        positiveDialogBuilder.setDimAmount(3.0f);
        positiveDialogBuilder.cancelable();
        positiveDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showHintWithSdkCheck receives function rather than checkPoint. The check point
                // only reaches the watcher below.
                WindowLayoutHelper.showHintWithSdkCheck(function, new HintLayoutController() {
                    @Override
                    public void unregisterAndRemove(HintLayout hintLayout) {
                        super.unregisterAndRemove(hintLayout);
                        // The watcher reports to the check point's page, which applies the
                        // change it kept pending; the tag is e.g. "page_portal_app_detect".
                        PermissionMonitor.startWatcher(checkPoint,
                                "app_usage",
                                checkPoint + '_' + function);
                        // Usage access settings open after the watcher starts, in the same order
                        // as the accessibility path.
                        TouchLockCommons.openUsageAccessSettings(BasicDialogActivity.this);
                    }
                });
                finish();
            }
        });

        setTitles(title, null, contentTitle);
        setButtons(negativeDialogBuilder, positiveDialogBuilder);
    }

    /**
     * Shown when the app's notifications are off. It logs its display once, while the dialog is
     * built. Enable tries three settings screens from most to least specific and then closes the
     * dialog whether any of them opened.
     */
    private void showNotificationPermissionDialog() {
        TitleBuilder title = new TitleBuilder(DialogTheme.RED);
        title.setTitle(getText(R.string.common_something_wrong));

        TitleBuilder content = new TitleBuilder(DialogTheme.GRAY);
        content.setTitle(getString(R.string.dialog_notification_content, getString(R.string.app_name)));

        DialogBuilder positiveDialogBuilder = new DialogBuilder(ButtonColor.GREEN);
        positiveDialogBuilder.setMessage(getString(R.string.common_btn_enable));
        positiveDialogBuilder.setDimAmount(1.0f);
        positiveDialogBuilder.setClickListener(new View.OnClickListener() {
            // Returns false without trying below API 23, so older devices go straight to the
            // general application settings screen.
            private boolean openAppNotificationSettings() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    return false;
                }
                Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
                // The package name and uid extras identify this app to the notification settings
                // screen, which opens that app's own page when it supports these extras.
                intent.putExtra("app_package", getPackageName());
                intent.putExtra("app_uid", getApplicationInfo().uid);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                return TouchLockCommons.startActivitySafely(BasicDialogActivity.this, intent);
            }

            private boolean openApplicationSettings() {
                Intent intent = new Intent("android.settings.APPLICATION_SETTINGS");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                return TouchLockCommons.startActivitySafely(BasicDialogActivity.this, intent);
            }

            private boolean openSettings() {
                Intent intent = new Intent("android.settings.SETTINGS");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                return TouchLockCommons.startActivitySafely(BasicDialogActivity.this, intent);
            }

            @Override
            public void onClick(View v) {
                // The click logs, tries the settings pages in turn and then closes.
                AnalyticsLogger2.logEvent("NotificationDisabledDialog", "positiveBtnClick", "");
                // fall back to broader settings pages when the specific one cannot be opened
                if (!openAppNotificationSettings() && !openApplicationSettings()) {
                    // The general settings screen is tried only after both more specific screens
                    // failed. Its own result is not checked, because there is nothing left to fall
                    // back to.
                    openSettings();
                }
                finish();
            }
        });

        DialogBuilder negativeDialogBuilder = null;

        setTitles(title, null, content);
        setButtons(negativeDialogBuilder, positiveDialogBuilder);

        AnalyticsLogger2.logEvent("NotificationDisabledDialog", "display", "");
    }

    /**
     * Asks for notification listener access. The check point extra is used only to tag the hint
     * shown after the settings screen opens.
     */
    private void showNotificationManagerPermissionDialog(Intent intent) {
        String checkPoint = intent.getStringExtra("extra_check_point");

        TitleBuilder title = new TitleBuilder(DialogTheme.ORANGE);
        title.setTitle(getString(R.string.common_permission_required));

        TitleBuilder content = new TitleBuilder(DialogTheme.DEEP_GRAY);
        content.setTitle(getString(R.string.dialog_notification_manager_content));

        DialogBuilder negativeDialogBuilder = new DialogBuilder(ButtonColor.DARK_GRAY);
        negativeDialogBuilder.setMessage(getString(R.string.common_btn_cancel));
        negativeDialogBuilder.setDimAmount(2.0f);
        negativeDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        DialogBuilder positiveDialogBuilder = new DialogBuilder(ButtonColor.GREEN);
        positiveDialogBuilder.setMessage(getString(R.string.common_btn_go));
        positiveDialogBuilder.setDimAmount(3.0f);
        positiveDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Below API 22 the go button does nothing except close the dialog.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    Intent settingsIntent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                    settingsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    if (TouchLockCommons.startActivitySafely(BasicDialogActivity.this, settingsIntent)) {
                        // The hint is shown only if the notification listener settings actually
                        // started, so a device without that screen gets no stray hint.
                        WindowLayoutHelper.showNotificationHint(checkPoint);
                    }
                }
                finish();
            }
        });

        setTitles(title, null, content);
        setButtons(negativeDialogBuilder, positiveDialogBuilder);
    }

    /**
     * Asks for contacts access, using the system's own label for the READ_CONTACTS permission
     * inside the message. Enable now only returns RESULT_OK. This activity does not request the
     * permission itself, and the caller is expected to do so.
     */
    private void showReadContactsPermissionDialog() {
        CharSequence permissionLabel = "";
        try {
            permissionLabel = getPackageManager().getPermissionInfo("android.permission.READ_CONTACTS", 0)
                    .loadLabel(getPackageManager());
        } catch (PackageManager.NameNotFoundException e) {
            // the label stays empty
        }

        TitleBuilder title = new TitleBuilder(DialogTheme.BLUE);
        title.setTitle(getString(R.string.common_permission_required));

        TitleBuilder content = new TitleBuilder(DialogTheme.DEEP_GRAY);
        // The label is passed as a format argument. When the label lookup failed, it is the empty
        // string and the message is formatted without it.
        content.setTitle(getString(R.string.dialog_permission_read_contacts_content, permissionLabel));

        DialogBuilder negativeDialogBuilder = new DialogBuilder(ButtonColor.DARK_GRAY);
        negativeDialogBuilder.setMessage(getString(R.string.common_btn_cancel));
        negativeDialogBuilder.setDimAmount(2.0f);
        negativeDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        DialogBuilder positiveDialogBuilder = new DialogBuilder(ButtonColor.GREEN);
        positiveDialogBuilder.setMessage(getString(R.string.common_btn_enable_now));
        positiveDialogBuilder.setDimAmount(3.0f);
        positiveDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });

        setTitles(title, null, content);
        setButtons(negativeDialogBuilder, positiveDialogBuilder);
    }

    /**
     * Same flow as the contacts dialog, for READ_PHONE_STATE. Only enable now sets RESULT_OK, and
     * cancel or back leave RESULT_CANCELED.
     */
    private void showReadPhoneStatePermissionDialog() {
        CharSequence permissionLabel = "";
        try {
            permissionLabel = getPackageManager().getPermissionInfo("android.permission.READ_PHONE_STATE", 0)
                    .loadLabel(getPackageManager());
        } catch (PackageManager.NameNotFoundException e) {
            // the label stays empty
        }

        TitleBuilder title = new TitleBuilder(DialogTheme.BLUE);
        title.setTitle(getString(R.string.common_permission_required));

        TitleBuilder content = new TitleBuilder(DialogTheme.DEEP_GRAY);
        content.setTitle(getString(R.string.dialog_permission_read_phone_state_content, permissionLabel));

        DialogBuilder negativeDialogBuilder = new DialogBuilder(ButtonColor.DARK_GRAY);
        negativeDialogBuilder.setMessage(getString(R.string.common_btn_cancel));
        negativeDialogBuilder.setDimAmount(2.0f);
        negativeDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        DialogBuilder positiveDialogBuilder = new DialogBuilder(ButtonColor.GREEN);
        positiveDialogBuilder.setMessage(getString(R.string.common_btn_enable_now));
        positiveDialogBuilder.setDimAmount(3.0f);
        positiveDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });

        setTitles(title, null, content);
        setButtons(negativeDialogBuilder, positiveDialogBuilder);
    }

    /**
     * The first overlay permission request. Its one button opens the overlay settings for a result
     * with request code 601 and does not finish the activity. onBackPressed ignores back for this
     * action, so closing normally goes through onActivityResult, which reports the outcome.
     */
    private void showOverlayInitializationDialog() {
        TitleBuilder title = new TitleBuilder(DialogTheme.BLUE);
        title.setTitle(getString(R.string.permission_system_alert_window_dialog_initialization_title));

        TitleBuilder content = new TitleBuilder(DialogTheme.GRAY);
        content.setTitle(getString(R.string.permission_system_alert_window_dialog_initialization_content,
                getString(R.string.app_name)));

        DialogBuilder positiveDialogBuilder = new DialogBuilder(ButtonColor.GREEN);
        positiveDialogBuilder.setMessage(getString(R.string.permission_system_alert_window_dialog_initialization_positive_btn));
        positiveDialogBuilder.setDimAmount(1.0f);
        positiveDialogBuilder.cancelable();
        positiveDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From API 23 the standard per-app overlay screen is addressed with a package: Uri
                // for this app. Below that, TouchLockCommons supplies a screen that depends on the
                // device.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // Request code 601 must stay equal to the value checked in onActivityResult,
                    // or the result would never close the dialog.
                    TouchLockCommons.startActivityForResultSafely(BasicDialogActivity.this,
                            intent, 601);
                } else {
                    TouchLockCommons.SettingsIntentInfo info = TouchLockCommons.getOverlaySettingsInfo();
                    Intent intent = info.intent;
                    // The flag is set on info.intent itself, the same object that is then
                    // launched.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    TouchLockCommons.startActivityForResultSafely(BasicDialogActivity.this,
                            info.intent, 601);
                }
            }
        });

        DialogBuilder negativeDialogBuilder = null;

        setTitles(title, null, content);
        setButtons(negativeDialogBuilder, positiveDialogBuilder);

        // The snapshot is taken only on API 26, together with starting the app ops watch. finish
        // stops the watch on the same API level. onActivityResult then reports whatever the flag
        // holds after the OverlayPermissionChangedEvent posts received meanwhile.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            overlayAllowed = Settings.canDrawOverlays(this);
            MainApplication.getInstance().startWatchingAppOps();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void showOverlayMarshmallowDialog() {
        TitleBuilder title = new TitleBuilder(DialogTheme.ORANGE);
        title.setTitle(getString(R.string.permission_system_alert_window_dialog_23_title,
                getString(R.string.app_name)));

        TitleBuilder content = new TitleBuilder(DialogTheme.GRAY);
        content.setTitle(getString(R.string.permission_system_alert_window_dialog_23_content));

        DialogBuilder positiveDialogBuilder = new DialogBuilder(ButtonColor.GREEN);
        positiveDialogBuilder.setMessage(getString(R.string.common_btn_go));
        positiveDialogBuilder.setDimAmount(1.0f);
        positiveDialogBuilder.cancelable();
        positiveDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // Unlike the initialization dialog, this one opens settings without waiting for a
                // result and closes right away after logging the click.
                TouchLockCommons.startActivitySafely(BasicDialogActivity.this, intent);
                AnalyticsLogger2.logEvent("V2_Permission", "system_alert_window_dialog_23_click", "");
                finish();
            }
        });

        DialogBuilder negativeDialogBuilder = null;

        setTitles(title, null, content);
        setButtons(negativeDialogBuilder, positiveDialogBuilder);
    }

    /**
     * Offers to report that the overlay permission is not working. The content text depends on the
     * vendor check. Both buttons log an event whose name ends with the vendor string from
     * getOverlaySettingsInfo.
     */
    private void showOverlayReportDialog() {
        TitleBuilder title = new TitleBuilder(DialogTheme.RED);
        TitleBuilder subtitle = new TitleBuilder(DialogTheme.DEEP_GRAY);
        TitleBuilder content = new TitleBuilder(DialogTheme.GRAY);

        title.setTitle(getString(R.string.common_something_wrong));
        subtitle.setTitle(getString(R.string.permission_system_alert_window_dialog_report_subtitle));

        String contentText;
        if (DeviceUtils.isSamsung()) {
            contentText = getString(R.string.permission_system_alert_window_dialog_report_content_samsung);
        } else {
            contentText = getString(R.string.permission_system_alert_window_dialog_report_content_default);
        }
        content.setTitle(contentText);

        DialogBuilder negativeDialogBuilder = new DialogBuilder(ButtonColor.DARK_GRAY);
        negativeDialogBuilder.setMessage(getString(R.string.permission_system_alert_window_dialog_report_negative_button_text));
        negativeDialogBuilder.setDimAmount(2.0f);
        negativeDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The vendor value is joined onto the event name, so each vendor reported by
                // TouchLockCommons counts as its own event.
                AnalyticsLogger2.logEvent("V2_Permission",
                        "system_alert_window_dialog_report_click_negative_"
                                + TouchLockCommons.getOverlaySettingsInfo().vendor,
                        "");
                finish();
            }
        });

        DialogBuilder positiveDialogBuilder = new DialogBuilder(ButtonColor.GREEN);
        positiveDialogBuilder.setMessage(getString(R.string.permission_system_alert_window_dialog_report_positive_button_text));
        positiveDialogBuilder.setDimAmount(3.0f);
        positiveDialogBuilder.cancelable();
        positiveDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Positive reports lock counts through AnalyticsReporter and then starts this same
                // activity with the report result action. It does not call finish, so how the
                // result dialog appears depends on how the activity is launched, and onNewIntent
                // may redraw this instance.
                AnalyticsReporter.reportLockTimes();
                Intent intent = new Intent("action_permission_system_alert_window_report_result",
                        null, BasicDialogActivity.this, BasicDialogActivity.class);
                TouchLockCommons.startActivitySafely(BasicDialogActivity.this, intent);
                AnalyticsLogger2.logEvent("V2_Permission",
                        "system_alert_window_dialog_report_click_positive_"
                                + TouchLockCommons.getOverlaySettingsInfo().vendor,
                        "");
            }
        });

        setTitles(title, subtitle, content);
        setButtons(negativeDialogBuilder, positiveDialogBuilder);
    }

    /**
     * The thank-you dialog after a report, with one done button that closes it.
     */
    private void showOverlayReportResultDialog() {
        TitleBuilder title = new TitleBuilder(DialogTheme.BLUE);
        title.setTitle(getString(R.string.permission_system_alert_window_dialog_report_result_title));

        TitleBuilder contentTitle = new TitleBuilder(DialogTheme.GRAY);
        contentTitle.setTitle(getString(R.string.permission_system_alert_window_dialog_report_result_content));

        DialogBuilder positiveDialogBuilder = new DialogBuilder(ButtonColor.GREEN);
        positiveDialogBuilder.setMessage(getString(R.string.common_btn_done));
        positiveDialogBuilder.setDimAmount(1.0f);
        positiveDialogBuilder.cancelable();
        positiveDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        DialogBuilder negativeDialogBuilder = null;

        setTitles(title, null, contentTitle);
        setButtons(negativeDialogBuilder, positiveDialogBuilder);
    }

    /**
     * Sent when overlay permission is still missing. It explains where to find the setting, with
     * text that depends on the vendor checks. Go opens the vendor-specific settings screen and, on
     * two vendors, schedules a follow-up hint screen.
     */
    private void showOverlaySettingsDialog() {
        TitleBuilder title = new TitleBuilder(DialogTheme.RED);
        title.setTitle(getString(R.string.common_something_wrong));

        String contentText;
        if (DeviceUtils.isSamsung()) {
            contentText = getString(R.string.permission_system_alert_window_dialog_settings_content_samsung);
        } else if (DeviceUtils.isHuawei()) {
            contentText = getString(R.string.permission_system_alert_window_dialog_settings_content_huawei);
        } else {
            contentText = getString(R.string.permission_system_alert_window_dialog_settings_content_default);
        }

        TitleBuilder content = new TitleBuilder(DialogTheme.GRAY);
        content.setTitle(contentText);

        DialogBuilder positiveDialogBuilder = new DialogBuilder(ButtonColor.GREEN);
        positiveDialogBuilder.setMessage(getString(R.string.common_btn_go));
        positiveDialogBuilder.setDimAmount(1.0f);
        positiveDialogBuilder.cancelable();
        positiveDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The settings info is read once per click and used for both the analytics event
                // names and the intent that is launched.
                TouchLockCommons.SettingsIntentInfo settingsIntentInfo = TouchLockCommons.getOverlaySettingsInfo();
                AnalyticsLogger2.logEvent("V2_Permission",
                        "system_alert_window_dialog_settings_click_" + settingsIntentInfo.vendor, "");
                if (TouchLockCommons.startActivitySafely(BasicDialogActivity.this, settingsIntentInfo.intent)) {
                    if (DeviceUtils.isSamsung()) {
                        // The hint activity is posted 500 ms after the settings screen starts, so
                        // that it opens on top of the settings screen rather than before it.
                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent("action_system_alert_permission_samsung",
                                        null, BasicDialogActivity.this, HintActivity.class);
                                // NEW_TASK with CLEAR_TASK starts HintActivity in a fresh task,
                                // replacing any older hint still on screen.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                TouchLockCommons.startActivitySafely(BasicDialogActivity.this, intent);
                            }
                        }, 500L);
                    } else if (DeviceUtils.isHuawei()) {
                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent("action_system_alert_permission_huawei",
                                        null, BasicDialogActivity.this, HintActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                TouchLockCommons.startActivitySafely(BasicDialogActivity.this, intent);
                            }
                        }, 500L);
                    }
                    AnalyticsLogger2.logEvent("V2_Permission",
                            "system_alert_window_dialog_settings_click_success_" + settingsIntentInfo.vendor,
                            "");
                    finish();
                } else {
                    // When no settings screen could be opened, the dialog stays open and this
                    // activity is asked to show the missing-settings-page dialog instead. That
                    // dialog arrives through onNewIntent or a new instance, depending on the
                    // launch mode.
                    Intent intent = new Intent("action_no_system_setting_page_system_alert_window",
                            null, BasicDialogActivity.this, BasicDialogActivity.class);
                    TouchLockCommons.startActivitySafely(BasicDialogActivity.this, intent);
                }
            }
        });

        DialogBuilder negativeDialogBuilder = null;

        setTitles(title, null, content);
        setButtons(negativeDialogBuilder, positiveDialogBuilder);
    }

    /**
     * Presents the PIN mode setting. Enable turns on a feature through SettingHelper and notifies
     * listeners. Learn more opens the shared learn-more page. Both buttons log under
     * advanced_lock_dialog_btn_click.
     */
    private void showPinModeSettingsDialog() {
        TitleBuilder title = new TitleBuilder(DialogTheme.BLUE);
        title.setTitle(getString(R.string.dialog_pin_mode_settings_title));

        TitleBuilder content = new TitleBuilder(DialogTheme.DEEP_GRAY);
        CharSequence html;
        // The font tags are passed as format arguments, so the resource decides which words
        // Html.fromHtml colours.
        html = Html.fromHtml(getString(R.string.dialog_pin_mode_settings_content,
                "<font color=\"#F39800\">", "</font>"));
        content.setTitle(html);

        DialogBuilder negativeDialogBuilder = new DialogBuilder(ButtonColor.DARK_GRAY);
        negativeDialogBuilder.setMessage(getString(R.string.common_btn_enable));
        negativeDialogBuilder.setDimAmount(2.0f);
        negativeDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Enables the feature with id 103 and posts SettingRefreshEvent on the default
                // EventBus, so registered subscribers see the change. It also clears the
                // skip-external-controllers toggle.
                SettingHelper.setFeatureEnabled(103, true);
                EventBus.getDefault().post(new SettingRefreshEvent());
                AnalyticsLogger2.logEvent("advanced_lock_dialog_btn_click", "enable", "");
                RemoteConfigManager.getInstance().getPreferenceStore().putBoolean(
                        "toggle_skip_extrnal_controllers", false);
                finish();
            }
        });

        DialogBuilder positiveDialogBuilder = new DialogBuilder(ButtonColor.ORANGE);
        positiveDialogBuilder.setMessage(getString(R.string.common_btn_learn_more));
        positiveDialogBuilder.setDimAmount(3.0f);
        positiveDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // v.getContext() is the context of the clicked button view, which belongs to this
                // activity.
                TouchLockCommons.openCustomTab(v.getContext(), getPipLearnMoreUri());
                AnalyticsLogger2.logEvent("advanced_lock_dialog_btn_click", "learn_more", "");
                finish();
            }
        });

        setTitles(title, null, content);
        setButtons(negativeDialogBuilder, positiveDialogBuilder);
    }

    /**
     * The privacy policy dialog. Back is ignored for this action and finish fades it out. Agree is
     * the only button that clears toggle_show_privacy_policy_dialog and returns RESULT_OK, so
     * declining leaves the flag set and the caller receives RESULT_CANCELED.
     */
    private void showPrivacyPolicyDialog() {
        String appName = getString(R.string.app_name);
        TitleBuilder title = new TitleBuilder(DialogTheme.BLUE);
        title.setTitle(getString(R.string.dialog_privacy_and_policy_title));

        TitleBuilder content = new TitleBuilder(DialogTheme.GRAY);
        // The app name fills the first three format arguments. The anchor built from getPolicyUri
        // wraps the policy link, and two line breaks separate the paragraphs.
        CharSequence html = Html.fromHtml(getString(R.string.dialog_privacy_and_policy_content, appName, appName, appName,
                "<a href=\"" + TouchLockCommons.getPolicyUri().toString() + "\">", "</a>", "<br><br>"));
        content.setTitle(html);

        DialogBuilder negativeDialogBuilder = new DialogBuilder(ButtonColor.DARK_GRAY);
        negativeDialogBuilder.setMessage(getString(R.string.dialog_privacy_and_policy_negative_btn_text));
        negativeDialogBuilder.setDimAmount(2.0f);
        negativeDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsLogger2.logEvent("privacy_policy_dialog",
                        "negativeBtnClick", "");
                finish();
            }
        });

        DialogBuilder positiveDialogBuilder = new DialogBuilder(ButtonColor.GREEN);
        positiveDialogBuilder.setMessage(getString(R.string.common_btn_agree));
        positiveDialogBuilder.setDimAmount(3.0f);
        positiveDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is written before finish, so it is stored even if the activity is
                // destroyed during the exit transition.
                RemoteConfigManager.getInstance().getPreferenceStore().putBoolean("toggle_show_privacy_policy_dialog", false);
                setResult(RESULT_OK);
                finish();
            }
        });

        setTitles(title, null, content);
        setButtons(negativeDialogBuilder, positiveDialogBuilder);

        AnalyticsLogger2.logEvent("privacy_policy_dialog", "display", "");
    }

    /**
     * Confirms deleting a call note. The delete builder, in red, is passed second and so fills
     * positive_button. Only delete sets RESULT_OK. Cancel fills negative_button with weight 2
     * against delete's 3.
     */
    private void showRemoveCallNoteDialog() {
        TitleBuilder title = new TitleBuilder(DialogTheme.RED);
        title.setTitle(getString(R.string.dialog_remove_call_note_title));

        TitleBuilder content = new TitleBuilder(DialogTheme.GRAY);
        content.setTitle(getString(R.string.dialog_remove_call_note_content));

        DialogBuilder positiveDialogBuilder = new DialogBuilder(ButtonColor.DARK_GRAY);
        positiveDialogBuilder.setMessage(getString(R.string.common_btn_cancel));
        positiveDialogBuilder.setDimAmount(2.0f);
        positiveDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        DialogBuilder negativeDialogBuilder = new DialogBuilder(ButtonColor.RED);
        negativeDialogBuilder.setMessage(getString(R.string.common_btn_delete));
        negativeDialogBuilder.setDimAmount(3.0f);
        negativeDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });

        setTitles(title, null, content);
        setButtons(positiveDialogBuilder, negativeDialogBuilder);
    }

    /**
     * Asks whether ads may be personalized. Both buttons go through applyAdConsent with opposite
     * statuses and share the data string, which may name a MainService action to continue with
     * afterwards.
     */
    private void showAdConsentDialog(String data) {
        TitleBuilder title = new TitleBuilder(DialogTheme.BLUE);
        title.setTitle(getString(R.string.title_ad_personalization));

        TitleBuilder content = new TitleBuilder(DialogTheme.DEEP_GRAY);
        content.setTitle(getString(R.string.dialog_set_consent_status_content, getString(R.string.app_name)));

        DialogBuilder negativeDialogBuilder = new DialogBuilder(ButtonColor.DARK_GRAY);
        negativeDialogBuilder.setMessage(getString(R.string.dialog_set_consent_status_negative_btn));
        negativeDialogBuilder.setDimAmount(2f);
        negativeDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyAdConsent(v, ConsentStatus.NON_PERSONALIZED, data);
            }
        });

        DialogBuilder positiveDialogBuilder = new DialogBuilder(ButtonColor.GREEN);
        positiveDialogBuilder.setMessage(getString(R.string.dialog_set_consent_status_positive_btn));
        positiveDialogBuilder.setDimAmount(3f);
        positiveDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyAdConsent(v, ConsentStatus.PERSONALIZED, data);
            }
        });

        setTitles(title, null, content);
        setButtons(negativeDialogBuilder, positiveDialogBuilder);
    }

    /**
     * Shown when the home key lock cannot be enabled. Enable opens MainActivity on its portal page
     * with the flags from TouchLockCommons.getActivityFlags, and cancel only closes the dialog.
     */
    private void showHomeKeyDisabledDialog() {
        TitleBuilder title = new TitleBuilder(DialogTheme.BLUE);
        title.setTitle(getString(R.string.common_action_required));

        TitleBuilder content = new TitleBuilder(DialogTheme.GRAY);
        content.setTitle(getString(R.string.dialog_setting_lock_home_key_disabled));

        DialogBuilder negativeDialogBuilder = new DialogBuilder(ButtonColor.DARK_GRAY);
        negativeDialogBuilder.setMessage(getString(R.string.common_btn_cancel));
        negativeDialogBuilder.setDimAmount(2f);
        negativeDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        DialogBuilder positiveDialogBuilder = new DialogBuilder(ButtonColor.GREEN);
        positiveDialogBuilder.setMessage(getString(R.string.common_btn_enable));
        positiveDialogBuilder.setDimAmount(3f);
        positiveDialogBuilder.cancelable();
        positiveDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("action_page_portal", null, BasicDialogActivity.this, MainActivity.class);
                intent.setFlags(TouchLockCommons.getActivityFlags());
                TouchLockCommons.startActivitySafely(BasicDialogActivity.this, intent);
                finish();
            }
        });

        setTitles(title, null, content);
        setButtons(negativeDialogBuilder, positiveDialogBuilder);
    }

    /**
     * Offers to create a PIN. Create only returns RESULT_OK, and the caller handles PIN creation.
     */
    private void showSetupPincodeDialog() {
        TitleBuilder title = new TitleBuilder(DialogTheme.BLUE);
        title.setTitle(getString(R.string.dialog_setup_pincode_title));

        TitleBuilder content = new TitleBuilder(DialogTheme.GRAY);
        content.setTitle(getString(R.string.dialog_setup_pincode_content));

        DialogBuilder negativeDialogBuilder = new DialogBuilder(ButtonColor.DARK_GRAY);
        negativeDialogBuilder.setMessage(getString(R.string.common_btn_cancel));
        negativeDialogBuilder.setDimAmount(2f);
        negativeDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        DialogBuilder positiveDialogBuilder = new DialogBuilder(ButtonColor.GREEN);
        positiveDialogBuilder.setMessage(getString(R.string.common_btn_create));
        positiveDialogBuilder.setDimAmount(3f);
        positiveDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });

        setTitles(title, null, content);
        setButtons(negativeDialogBuilder, positiveDialogBuilder);
    }

    /**
     * Mirrors the in-app purchase dialog, with a subscription help link. The contact builder fills
     * negative_button and the ok builder fills positive_button.
     */
    private void showSubscriptionDialog() {
        TitleBuilder title = new TitleBuilder(DialogTheme.BLUE);
        title.setTitle(getString(R.string.dialog_subscribe_title));

        TitleBuilder content = new TitleBuilder(DialogTheme.GRAY);
        content.setTitle(Html.fromHtml(getString(R.string.dialog_subscribe_content,
                "<a href=\"https://support.google.com/googleplay/answer/2476088?ref_topic=1689236\">", "</a>", "<br><br>")));

        DialogBuilder positiveDialogBuilder = new DialogBuilder(ButtonColor.DARK_GRAY);
        positiveDialogBuilder.setMessage(getString(R.string.common_btn_contact_us));
        positiveDialogBuilder.setDimAmount(1.0f);
        positiveDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TouchLockCommons.sendFeedbackMail(BasicDialogActivity.this);
                finish();
            }
        });

        DialogBuilder negativeDialogBuilder = new DialogBuilder(ButtonColor.DARK_GRAY);
        negativeDialogBuilder.setMessage(getString(R.string.common_btn_ok));
        negativeDialogBuilder.setDimAmount(1.0f);
        negativeDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setTitles(title, null, content);
        setButtons(positiveDialogBuilder, negativeDialogBuilder);
    }

    /**
     * Warns about TalkBack with a body whose trailing link points to a target taken from remote
     * config.
     */
    private void showTalkBackDialog() {
        String content = getString(R.string.dialog_talk_back_content,
                getString(R.string.app_name)) + "\n\n";
        String linkText = getString(R.string.dialog_talk_back_content_link_text);
        final SpannableString spannableString = new SpannableString(content + linkText);

        // The link target comes from the remote config key dialogTalkBackLink. An empty value
        // still produces a span, but one with an empty target.
        String link = RemoteConfigManager.getInstance().getRemoteConfig().getString("dialogTalkBackLink");
        // For example, content of 30 characters plus "\n\n" (32 in total) and a link text of 8
        // characters give a 40-character string, and the span covers positions 32 to 40.
        spannableString.setSpan(new URLSpan(link),
                spannableString.length() - linkText.length(),
                spannableString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TitleBuilder title = new TitleBuilder(DialogTheme.RED);
        title.setTitle(getString(R.string.common_heads_up));

        TitleBuilder contentTitle = new TitleBuilder(DialogTheme.GRAY);
        contentTitle.setTitle(spannableString);

        DialogBuilder positiveDialogBuilder = new DialogBuilder(ButtonColor.RED);
        positiveDialogBuilder.setMessage(getString(R.string.common_i_am_aware));
        positiveDialogBuilder.setDimAmount(1.0f);
        positiveDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        DialogBuilder negativeDialogBuilder = null;

        setTitles(title, null, contentTitle);
        setButtons(negativeDialogBuilder, positiveDialogBuilder);
    }

    private void showTouchEventDroppedDialog() {
        TitleBuilder title = new TitleBuilder(DialogTheme.ORANGE);
        title.setTitle(getString(R.string.common_something_wrong));

        TitleBuilder content = new TitleBuilder(DialogTheme.DEEP_GRAY);
        content.setTitle(getString(R.string.dialog_touch_event_dropped_content));

        DialogBuilder positiveDialogBuilder = new DialogBuilder(ButtonColor.DARK_GRAY);
        positiveDialogBuilder.setMessage(getString(R.string.common_btn_i_got_it));
        positiveDialogBuilder.setDimAmount(1.0f);
        positiveDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new PageEvent());
                finish();
            }
        });

        DialogBuilder negativeDialogBuilder = null;

        setTitles(title, null, content);
        setButtons(negativeDialogBuilder, positiveDialogBuilder);
    }

    /**
     * The usage access request used before locking on the "lock"/"oreo" path. Later opens
     * MainService with the original intent's data string as the action. Enable shows a hint,
     * starts a watcher and opens the usage access settings. Each display increments
     * count_dialog_app_usage_oreo.
     */
    private void showOreoAppUsageDialog(Intent originalIntent) {
        String checkPoint = originalIntent.getStringExtra("extra_check_point");
        final String function = originalIntent.getStringExtra("extra_function");

        // The data string is the Uri that startAppUsagePermission put on the intent, read back as
        // text.
        final String data = originalIntent.getDataString();

        // Guards direct calls: any pair other than "lock" with "oreo" closes the activity without
        // building a dialog.
        if (!TextUtils.equals("lock", checkPoint) ||
                !TextUtils.equals("oreo", function)) {
            finish();
            return;
        }

        TitleBuilder title = new TitleBuilder(DialogTheme.BLUE);
        title.setTitle(getString(R.string.common_permission_required));

        TitleBuilder subtitle = new TitleBuilder(DialogTheme.DEEP_GRAY);
        subtitle.setTitle(getString(R.string.dialog_app_usage_oreo_subtitle));

        TitleBuilder content = new TitleBuilder(DialogTheme.GRAY);
        content.setTitle(getString(R.string.dialog_app_usage_oreo_content));

        DialogBuilder negativeDialogBuilder = new DialogBuilder(ButtonColor.DARK_GRAY);
        negativeDialogBuilder.setMessage(getString(R.string.common_btn_later));
        negativeDialogBuilder.setDimAmount(2.0f);
        negativeDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the data string carries the service action to continue with
                if (!TextUtils.isEmpty(data)) {
                    Intent lockIntent = new Intent(data, null, BasicDialogActivity.this, MainService.class);
                    lockIntent.putExtra("EXTRA_LOCK_VIA_PRE_LOCK_DIALOG", true);
                    // The same continuation as the call protect dialog: the extra marks the
                    // request for MainService, and ContextCompat picks a foreground or plain start
                    // by API level.
                    ContextCompat.startForegroundService(BasicDialogActivity.this, lockIntent);
                }
                finish();
            }
        });

        DialogBuilder positiveDialogBuilder = new DialogBuilder(ButtonColor.GREEN);
        positiveDialogBuilder.setMessage(getString(R.string.common_btn_enable));
        positiveDialogBuilder.setDimAmount(3.0f);
        positiveDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowLayoutHelper.showHintWithSdkCheck(function, new HintLayoutController() {
                    @Override
                    public void unregisterAndRemove(HintLayout hintLayout) {
                        super.unregisterAndRemove(hintLayout);
                        // Unlike showAppUsagePermissionDialog, the watcher here is keyed to
                        // "page_app_usage" while the tag stays "lock_oreo".
                        PermissionMonitor.startWatcher("page_app_usage",
                                "app_usage",
                                checkPoint + '_' + function);
                        TouchLockCommons.openUsageAccessSettings(BasicDialogActivity.this);
                    }
                });
                finish();
            }
        });

        setTitles(title, subtitle, content);
        setButtons(negativeDialogBuilder, positiveDialogBuilder);

        // The counter grows each time this dialog is built, including rebuilds through
        // onNewIntent.
        RemoteConfigManager.getInstance().getPreferenceStore().incrementLong("count_dialog_app_usage_oreo");
    }

    /**
     * Starts this activity with the accessibility action. checkPoint and function become the
     * extras that showAccessibilityPermissionDialog switches on, and the activity flags come from
     * TouchLockCommons.getActivityFlags.
     */
    public static void startAccessibilityPermission(Context context,
                                                    String checkPoint,
                                                    String function) {
        Intent it = new Intent("action_permission_accessibility", null,
                context, BasicDialogActivity.class);
        it.setFlags(TouchLockCommons.getActivityFlags());
        it.putExtra("extra_check_point", checkPoint);
        it.putExtra("extra_function", function);
        TouchLockCommons.startActivitySafely(context, it);
    }

    /**
     * Saves the consent choice in three places, then schedules two delayed steps, then returns
     * RESULT_OK and closes. The order matters because the delayed runnables are posted before
     * finish, and finish does not cancel them.
     */
    private void applyAdConsent(View v, ConsentStatus status, String data) {
        RemoteConfigManager.getInstance().getPreferenceStore()
                .putBoolean("toggle_force_set_consent_status", false);
        // Only PERSONALIZED stores "state_on". NON_PERSONALIZED, or any other status passed in,
        // stores "state_off".
        RemoteConfigManager.getInstance().getPreferenceStore()
                .setString("state_client_ad_personalization", ConsentStatus.PERSONALIZED == status ?
                        "state_on" : "state_off");
        // ConsentInformation from the Google consent library records the status for later ad
        // requests.
        ConsentInformation.getInstance(this).setConsentStatus(status);

        // The consent update runs one second later on the application's worker handler, so it does
        // not depend on this activity or its views.
        MainApplication.getInstance().getWorkerHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                TouchLockCommons.requestAdConsentUpdate();
            }
        }, 1000L);

        if (!TextUtils.isEmpty(data)) {
            // The service start is posted on the clicked view 700 ms later, and only when a data
            // string was supplied. An empty or null data string skips it.
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent lockIntent = new Intent(data, null, BasicDialogActivity.this, MainService.class);
                    lockIntent.putExtra("EXTRA_LOCK_VIA_PRE_LOCK_DIALOG", true);
                    ContextCompat.startForegroundService(BasicDialogActivity.this, lockIntent);
                }
            }, 700L);
        }

        setResult(RESULT_OK);
        finish();
    }

    /**
     * Like startAccessibilityPermission, but also stores a data Uri. showOreoAppUsageDialog later
     * reads it as text and uses it as the MainService action.
     */
    public static void startAppUsagePermission(Context context,
                                               Uri data,
                                               String checkPoint,
                                               String function) {
        Intent it = new Intent("action_permission_app_usage", data,
                context, BasicDialogActivity.class);
        it.setFlags(TouchLockCommons.getActivityFlags());
        it.putExtra("extra_check_point", checkPoint);
        it.putExtra("extra_function", function);
        TouchLockCommons.startActivitySafely(context, it);
    }

    /**
     * Passes only the check point, because the notification manager dialog has no function
     * variants.
     */
    public static void startNotificationManagerPermission(Context context, String checkPoint) {
        Intent it = new Intent("action_permission_notification_manager", null,
                context, BasicDialogActivity.class);
        it.setFlags(TouchLockCommons.getActivityFlags());
        it.putExtra("extra_check_point", checkPoint);
        TouchLockCommons.startActivitySafely(context, it);
    }

    /**
     * Every call builds a new Uri with locale parameters added by TouchLockCommons. The
     * picture-in-picture link and the PIN mode learn-more button both use it.
     */
    private Uri getPipLearnMoreUri() {
        return TouchLockCommons.appendLocaleParams(Uri.parse("https://www.app.example/redirect.php?action=pip&lang="));
    }

    /**
     * Points the user to the purchase page. Go starts MainActivity with the purchase action and,
     * unlike the portal buttons, sets no extra activity flags.
     */
    private void showAdvanceFeatureDialog() {
        TitleBuilder title = new TitleBuilder(DialogTheme.BLUE);
        title.setTitle(getString(R.string.common_advance_feature));

        TitleBuilder content = new TitleBuilder(DialogTheme.GRAY);
        content.setTitle(getString(R.string.dialog_advance_feature_content));

        DialogBuilder negativeDialogBuilder = new DialogBuilder(ButtonColor.DARK_GRAY);
        negativeDialogBuilder.setMessage(getString(R.string.common_btn_cancel));
        negativeDialogBuilder.setDimAmount(2f);
        negativeDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        DialogBuilder positiveDialogBuilder = new DialogBuilder(ButtonColor.GREEN);
        positiveDialogBuilder.setMessage(getString(R.string.common_btn_go));
        positiveDialogBuilder.setDimAmount(3f);
        positiveDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("action_page_purchase", null, BasicDialogActivity.this, MainActivity.class);
                TouchLockCommons.startActivitySafely(BasicDialogActivity.this, intent);
                finish();
            }
        });

        setTitles(title, null, content);
        setButtons(negativeDialogBuilder, positiveDialogBuilder);
    }

    /**
     * The advanced lock info dialog. It clears toggle_show_advanced_lock_info_dialog as soon as it
     * is built, so the flag is off whichever button is pressed and even if the dialog is left
     * another way.
     */
    private void showAdvancedLockInfoDialog() {
        TitleBuilder title = new TitleBuilder(DialogTheme.ORANGE);
        title.setTitle(getString(R.string.dialog_advanced_lock_info_title));

        TitleBuilder content = new TitleBuilder(DialogTheme.DEEP_GRAY);
        content.setTitle(getString(R.string.dialog_advanced_lock_info_content));

        DialogBuilder negativeDialogBuilder = new DialogBuilder(ButtonColor.DARK_GRAY);
        negativeDialogBuilder.setMessage(getString(R.string.common_btn_i_got_it));
        negativeDialogBuilder.setDimAmount(2f);
        negativeDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        DialogBuilder positiveDialogBuilder = new DialogBuilder(ButtonColor.ORANGE);
        positiveDialogBuilder.setMessage(getString(R.string.dialog_advanced_lock_info_btn_positive));
        positiveDialogBuilder.setDimAmount(3f);
        positiveDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("action_page_portal", null, BasicDialogActivity.this, MainActivity.class);
                intent.setFlags(TouchLockCommons.getActivityFlags());
                TouchLockCommons.startActivitySafely(BasicDialogActivity.this, intent);
                finish();
            }
        });

        setTitles(title, null, content);
        setButtons(negativeDialogBuilder, positiveDialogBuilder);

        RemoteConfigManager.getInstance().getPreferenceStore()
                .putBoolean("toggle_show_advanced_lock_info_dialog", false);
    }

    /**
     * autoOffTimes comes from the extra_data int array and may be null if the extra is missing. It
     * is passed on to SettingsActivity unchanged under the auto_off key when the user re-enables.
     */
    private void showAutoOffDialog(final int[] autoOffTimes) {
        TitleBuilder title = new TitleBuilder(DialogTheme.ORANGE);
        title.setTitle(getString(R.string.common_something_missing));

        TitleBuilder content = new TitleBuilder(DialogTheme.DEEP_GRAY);
        content.setTitle(getString(R.string.dialog_auto_off_content));

        DialogBuilder negativeDialogBuilder = new DialogBuilder(ButtonColor.DARK_GRAY);
        negativeDialogBuilder.setMessage(getString(R.string.common_btn_ignore));
        negativeDialogBuilder.setDimAmount(2f);
        negativeDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        DialogBuilder positiveDialogBuilder = new DialogBuilder(ButtonColor.GREEN);
        positiveDialogBuilder.setMessage(getString(R.string.common_btn_re_enable));
        positiveDialogBuilder.setDimAmount(3f);
        positiveDialogBuilder.cancelable();
        positiveDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(BasicDialogActivity.this, SettingsActivity.class);
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                it.putExtra("extra_from", "from_auto_off_dialog");
                it.putExtra("auto_off", autoOffTimes);
                TouchLockCommons.startActivitySafely(BasicDialogActivity.this, it);
                finish();
            }
        });

        setTitles(title, null, content);
        setButtons(negativeDialogBuilder, positiveDialogBuilder);

        // The display event is logged while the dialog is built, before the user sees it or
        // presses anything.
        AnalyticsLogger2.logEvent("auto_off_dialog",
                "display", "");
    }

    /**
     * Offers the upgrade needed to skip external controllers. Cancel turns the skip toggle off.
     * The purchase button opens PurchaseActivity without changing the toggle.
     */
    private void showSkipExternalControllersDialog() {
        TitleBuilder title = new TitleBuilder(DialogTheme.BLUE);
        title.setTitle(getString(R.string.dialog_skip_external_controllers_upgrade_title));

        TitleBuilder content = new TitleBuilder(DialogTheme.GRAY);
        content.setTitle(getString(R.string.dialog_skip_external_controllers_upgrade_description));

        DialogBuilder negativeDialogBuilder = new DialogBuilder(ButtonColor.DARK_GRAY);
        negativeDialogBuilder.setMessage(getString(R.string.common_btn_cancel));
        negativeDialogBuilder.setDimAmount(2f);
        negativeDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RemoteConfigManager.getInstance().getPreferenceStore()
                        .putBoolean("toggle_skip_extrnal_controllers", false);
                finish();
            }
        });

        DialogBuilder positiveDialogBuilder = new DialogBuilder(ButtonColor.GREEN);
        positiveDialogBuilder.setMessage(getString(R.string.billing_purchase_button_text));
        positiveDialogBuilder.setDimAmount(3f);
        positiveDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(BasicDialogActivity.this, PurchaseActivity.class);
                it.setFlags(TouchLockCommons.getActivityFlags());
                TouchLockCommons.startActivitySafely(BasicDialogActivity.this, it);
                finish();
            }
        });

        setTitles(title, null, content);
        setButtons(negativeDialogBuilder, positiveDialogBuilder);
    }

    /**
     * Maps each known action to a show method and returns true. An unknown or null action returns
     * false, which makes handleIntent close the activity. Because the method is protected and
     * reports whether it handled the action, an override can add actions and delegate the rest
     * here.
     */
    protected boolean dispatchIntent(Intent it) {
        switch (String.valueOf(it.getAction())) {
            case "action_no_enrolled_fingerprints":
                showNoEnrolledFingerprintsDialog();
                break;
            case "action_disable_picture_in_picture":
                // Only some actions pass on the intent's data string. The call protect and consent
                // dialogs use it to continue a MainService action after the dialog.
                showPictureInPictureDialog(it.getDataString());
                break;
            case "action_permission_system_alert_window_report":
                showOverlayReportDialog();
                break;
            case "action_permission_system_alert_window_report_result":
                showOverlayReportResultDialog();
                break;
            case "action_permission_system_alert_window_settings":
                showOverlaySettingsDialog();
                break;
            case "action_permission_system_alert_window_initialization":
                showOverlayInitializationDialog();
                break;
            case "action_dismiss_main_notification":
                showDismissNotificationDialog();
                break;
            case "action_reward_ad":
                showRewardAdDialog();
                break;
            case "action_no_reward_ad":
                showNoRewardAdDialog();
                break;
            case "action_no_reward_ad_but_got_reward":
                showNoRewardAdGotRewardDialog();
                break;
            case "action_pin_mode_settings":
                showPinModeSettingsDialog();
                break;
            case "action_in_app_purchase":
                showInAppPurchaseDialog();
                break;
            case "action_subscription":
                showSubscriptionDialog();
                break;
            case "action_new_feature_call_protect_simple":
                showCallProtectDialog(it.getDataString());
                break;
            case "action_privacy_policy":
                showPrivacyPolicyDialog();
                break;
            case "action_permission_system_alert_window_marshmallow":
                showOverlayMarshmallowDialog();
                break;
            case "action_advance_feature":
                showAdvanceFeatureDialog();
                break;
            case "action_permission_notification":
                showNotificationPermissionDialog();
                break;
            case "action_permission_notification_manager":
                showNotificationManagerPermissionDialog(it);
                break;
            case "action_talk_back":
                showTalkBackDialog();
                break;
            case "action_touch_event_dropped":
                showTouchEventDroppedDialog();
                break;
            case "action_permission_app_usage":
                showAppUsagePermissionDialog(it);
                break;
            case "action_no_system_setting_page_accessibility":
                // All three missing-settings actions share one dialog and differ only in the body
                // text chosen here.
                showNoSystemSettingPageDialog(
                        getString(R.string.dialog_no_system_setting_page_content_accessibility,
                                getString(R.string.app_name)));
                break;
            case "action_no_system_setting_page_app_usage":
                showNoSystemSettingPageDialog(
                        getString(R.string.dialog_no_system_setting_page_content_app_usage,
                                getString(R.string.app_name)));
                break;
            case "action_no_system_setting_page_system_alert_window":
                showNoSystemSettingPageDialog(
                        getString(R.string.dialog_no_system_setting_page_content_system_alert_window,
                                getString(R.string.app_name)));
                break;
            case "action_remove_call_note":
                showRemoveCallNoteDialog();
                break;
            case "action_fingerprints_disabled_lock":
                showFingerprintDisabledDialog(true);
                break;
            case "action_fingerprints_disabled_settings":
                showFingerprintDisabledDialog(false);
                break;
            case "action_permission_accessibility":
                showAccessibilityPermissionDialog(it);
                break;
            case "action_remote_messaging_link":
                // The click is logged under the raw extra_ga_category before the dialog is built.
                // The dialog then logs its own events under the same category with "_dialog"
                // appended.
                AnalyticsLogger2.logEvent(it.getStringExtra("extra_ga_category"), "click",
                        "", 1L);
                showRemoteLinkDialog(it);
                break;
            case "action_remote_messaging_recommend_package":
                AnalyticsLogger2.logEvent(it.getStringExtra("extra_ga_category"), "click",
                        "", 1L);
                showRemoteRecommendPackageDialog(it);
                break;
            case "action_remote_messaging_to_queen":
                AnalyticsLogger2.logEvent(it.getStringExtra("extra_ga_category"), "click",
                        "", 1L);
                showRemoteQueenDialog(it);
                break;
            case "action_permission_read_contacts":
                showReadContactsPermissionDialog();
                break;
            case "action_set_consent_status":
                showAdConsentDialog(it.getDataString());
                break;
            case "action_auto_off":
                // getIntArrayExtra returns null when the extra is missing, and the auto-off dialog
                // passes that null on.
                showAutoOffDialog(it.getIntArrayExtra("extra_data"));
                break;
            case "action_go_premium_page":
                showSkipExternalControllersDialog();
                break;
            case "action_advanced_lock_hint":
                showAdvancedLockInfoDialog();
                break;
            case "action_permission_read_phone_state":
                showReadPhoneStatePermissionDialog();
                break;
            case "action_setting_lock_home_key_disabled":
                showHomeKeyDisabledDialog();
                break;
            case "action_setup_pincode":
                showSetupPincodeDialog();
                break;
            case "action_official_version":
                showOfficialVersionDialog();
                break;
            case "action_app_upgrade":
                showAppUpgradeDialog(it);
                break;
            case "action_my_videos_dialog_notice":
                showMyVideosNoticeDialog();
                break;
            case "action_my_videos_dialog_google_play":
                showMyVideosGooglePlayDialog(it);
                break;
            case "action_my_videos_dialog_call_queen":
                showMyVideosCallQueenDialog(it);
                break;
            default:
                return false;
        }

        return true;
    }

    /**
     * Builds a dialog entirely from a config parsed from the extra_dialog_config string, and
     * returns that config, or null after finishing when it cannot be parsed. Titles and buttons
     * come from the config, and this method only attaches click listeners.
     */
    @SuppressWarnings("WeakerAccess")
    protected RemoteMessageParser.MyVideosConfig showMyVideosCallQueenDialog(Intent intent) {
        RemoteMessageParser.MyVideosConfig dialogConfig = RemoteMessageParser
                .parseMyVideosConfig(intent.getStringExtra("extra_dialog_config"));

        if (dialogConfig == null) {
            finish();
            return null;
        }

        // A button the config leaves out stays null and is hidden by setButtons, so listeners are
        // only attached to the buttons that exist.
        if (dialogConfig.negativeButton != null) {
            dialogConfig.negativeButton.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        if (dialogConfig.positiveButton != null) {
            dialogConfig.positiveButton.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The my-videos notification toggle is cleared only when launchQueen returns
                    // "result_success". The dialog closes either way.
                    if (TextUtils.equals("result_success",
                            QueenIntentHandler.launchQueen())) {
                        RemoteConfigManager.getInstance().getPreferenceStore().putBoolean(
                                "toggle_show_notification_action_my_videos",
                                false);
                    }
                    finish();
                }
            });
        }

        setTitles(dialogConfig.title, dialogConfig.subtitle, dialogConfig.content);
        setButtons(dialogConfig.negativeButton, dialogConfig.positiveButton);

        return dialogConfig;
    }

    /**
     * Same structure as the call-queen variant, but positive opens the Play Store listing named by
     * the config's googlePlayPkg.
     */
    @SuppressWarnings("WeakerAccess")
    protected RemoteMessageParser.MyVideosConfig showMyVideosGooglePlayDialog(Intent intent) {
        final RemoteMessageParser.MyVideosConfig dialogConfig = RemoteMessageParser
                .parseMyVideosConfig(intent.getStringExtra("extra_dialog_config"));

        if (dialogConfig == null) {
            finish();
            return null;
        }

        if (dialogConfig.negativeButton != null) {
            dialogConfig.negativeButton.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        if (dialogConfig.positiveButton != null) {
            dialogConfig.positiveButton.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TouchLockCommons.openPlayStore(BasicDialogActivity.this,
                            dialogConfig.googlePlayPkg);
                    finish();
                }
            });
        }

        setTitles(dialogConfig.title, dialogConfig.subtitle, dialogConfig.content);
        setButtons(dialogConfig.negativeButton, dialogConfig.positiveButton);

        return dialogConfig;
    }

    /**
     * A remotely configured dialog whose positive button opens the launching intent's data Uri
     * through AgentActivity. extra_link_viewer chooses the viewer, and extra_ga_category turns on
     * the display and click events.
     */
    @SuppressWarnings("WeakerAccess")
    protected RemoteMessageParser.LinkConfig showRemoteLinkDialog(Intent intent) {
        final RemoteMessageParser.LinkConfig dialogConfig = RemoteMessageParser
                .parseLinkConfig(intent.getStringExtra("extra_dialog_config"));

        if (dialogConfig == null) {
            finish();
            return null;
        }

        final String linkViewer = intent.getStringExtra("extra_link_viewer");
        final String gaCategory = intent.getStringExtra("extra_ga_category");
        // A missing or empty category disables all three analytics events of this dialog, not only
        // one of them.
        final String category;
        if (TextUtils.isEmpty(gaCategory)) {
            category = null;
        } else {
            category = gaCategory + "_dialog";
        }

        if (dialogConfig.negativeButton != null) {
            dialogConfig.negativeButton.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (category != null) {
                        AnalyticsLogger2.logEvent(category,
                                "negativeBtnClick", "", 1L);
                    }
                    finish();
                }
            });
        }

        if (dialogConfig.positiveButton != null) {
            dialogConfig.positiveButton.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (category != null) {
                        AnalyticsLogger2.logEvent(category,
                                "positiveBtnClick", "", 1L);
                    }

                    Intent openIntent = new Intent(BasicDialogActivity.this, AgentActivity.class);
                    String action;
                    // Only the value "system", in any letter case, selects the system browser. Any
                    // other value, including null, selects Custom Tabs.
                    if ("system".equalsIgnoreCase(linkViewer)) {
                        action = "ACTION_REMOTE_MESSAGE_OPEN_LINK_SYSTEM_BROWSER";
                    } else {
                        action = "ACTION_REMOTE_MESSAGE_OPEN_LINK_CUSTOM_TABS";
                    }
                    openIntent.setAction(action);
                    // The Uri to open is taken from the launching intent, not from the parsed
                    // config.
                    openIntent.setData(intent.getData());
                    openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    TouchLockCommons.startActivitySafely(BasicDialogActivity.this, openIntent);
                    finish();
                }
            });
        }

        setTitles(dialogConfig.title, dialogConfig.subtitle, dialogConfig.content);
        setButtons(dialogConfig.negativeButton, dialogConfig.positiveButton);

        if (category != null) {
            AnalyticsLogger2.logEvent(category, "display", "", 1L);
        }

        return dialogConfig;
    }

    /**
     * Same flow as the link dialog, except that positive opens the Play Store listing named by the
     * config.
     */
    @SuppressWarnings("WeakerAccess")
    protected RemoteMessageParser.RecommendPackageConfig showRemoteRecommendPackageDialog(Intent intent) {
        final RemoteMessageParser.RecommendPackageConfig dialogConfig = RemoteMessageParser
                .parseRecommendPackageConfig(intent.getStringExtra("extra_dialog_config"));

        if (dialogConfig == null) {
            finish();
            return null;
        }

        final String gaCategory = intent.getStringExtra("extra_ga_category");
        final String category;
        if (TextUtils.isEmpty(gaCategory)) {
            category = null;
        } else {
            category = gaCategory + "_dialog";
        }

        if (dialogConfig.negativeButton != null) {
            dialogConfig.negativeButton.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (category != null) {
                        AnalyticsLogger2.logEvent(category,
                                "negativeBtnClick", "", 1L);
                    }
                    finish();
                }
            });
        }

        if (dialogConfig.positiveButton != null) {
            dialogConfig.positiveButton.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (category != null) {
                        AnalyticsLogger2.logEvent(category,
                                "positiveBtnClick", "", 1L);
                    }
                    TouchLockCommons.openPlayStore(BasicDialogActivity.this,
                            dialogConfig.googlePlayPkg);
                    finish();
                }
            });
        }

        setTitles(dialogConfig.title, dialogConfig.subtitle, dialogConfig.content);
        setButtons(dialogConfig.negativeButton, dialogConfig.positiveButton);

        if (category != null) {
            AnalyticsLogger2.logEvent(category, "display", "", 1L);
        }

        return dialogConfig;
    }

    /**
     * Requires both a parsed config and a broadcast receiver for the extra_data intent. Positive
     * passes that intent to QueenIntentHandler.sendToQueen.
     */
    @SuppressWarnings("WeakerAccess")
    protected RemoteMessageParser.ToQueenConfig showRemoteQueenDialog(Intent intent) {
        final RemoteMessageParser.ToQueenConfig dialogConfig = RemoteMessageParser
                .parseToQueenConfig(intent.getStringExtra("extra_dialog_config"));
        final Intent data = intent.getParcelableExtra("extra_data");

        // When no receiver exists but the config parsed, the activity finishes and the method
        // still returns the non-null config. Callers cannot rely on a non-null return meaning the
        // dialog was shown.
        if (dialogConfig == null ||
                !TouchLockCommons.hasBroadcastReceiver(data)) {
            finish();
            return dialogConfig;
        }

        final String gaCategory = intent.getStringExtra("extra_ga_category");
        final String category;
        if (TextUtils.isEmpty(gaCategory)) {
            category = null;
        } else {
            category = gaCategory + "_dialog";
        }

        if (dialogConfig.negativeButton != null) {
            dialogConfig.negativeButton.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (category != null) {
                        AnalyticsLogger2.logEvent(category,
                                "negativeBtnClick", "", 1L);
                    }
                    finish();
                }
            });
        }

        if (dialogConfig.positiveButton != null) {
            dialogConfig.positiveButton.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (category != null) {
                        AnalyticsLogger2.logEvent(category,
                                "positiveBtnClick", "", 1L);
                    }
                    QueenIntentHandler.sendToQueen(data);
                    finish();
                }
            });
        }

        setTitles(dialogConfig.title, dialogConfig.subtitle, dialogConfig.content);
        setButtons(dialogConfig.negativeButton, dialogConfig.positiveButton);

        if (category != null) {
            AnalyticsLogger2.logEvent(category, "display", "", 1L);
        }

        return dialogConfig;
    }

    /**
     * Every way of closing goes through this override. On API 26 it stops the app ops watch, even
     * for dialogs that never started it. It then sets the exit animation: the privacy policy fades
     * out and every other action closes with no animation.
     */
    @Override
    public void finish() {
        super.finish();

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            MainApplication.getInstance().stopWatchingAppOps();
        }

        // overridePendingTransition must run right after super.finish() to affect this activity's
        // exit animation.
        switch (String.valueOf(getIntent().getAction())) {
            case "action_privacy_policy":
                overridePendingTransition(0, R.anim.fade_out);
                break;
            default:
                overridePendingTransition(0, 0);
        }
    }

    /**
     * Offers a rewarded ad. The reward amount in the message is read from remote config each time
     * the dialog is built. Watch returns RESULT_OK, and the caller starts the ad.
     */
    void showRewardAdDialog() {
        TitleBuilder title = new TitleBuilder(DialogTheme.BLUE);
        title.setTitle(getString(R.string.dialog_reward_ad_title));

        TitleBuilder content = new TitleBuilder(DialogTheme.GRAY);
        // Long.valueOf boxes the remote value so that it can be passed as a format argument.
        content.setTitle(getString(R.string.dialog_reward_ad_content,
                Long.valueOf(RemoteConfigManager.getInstance().getRemoteConfig().getLong("rewardAdAmount")))
        );

        DialogBuilder negativeDialogBuilder = new DialogBuilder(ButtonColor.DARK_GRAY);
        negativeDialogBuilder.setMessage(getString(R.string.common_btn_cancel));
        negativeDialogBuilder.setDimAmount(2.0f);
        negativeDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        DialogBuilder positiveDialogBuilder = new DialogBuilder(ButtonColor.GREEN);
        positiveDialogBuilder.setMessage(getString(R.string.common_btn_watch));
        positiveDialogBuilder.setDimAmount(3.0f);
        positiveDialogBuilder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
                // The click event is logged after finish(), which only schedules the activity's
                // end, so the log call still runs.
                AnalyticsLogger2.logEvent("reward_ad_addup_dialog",
                        "positiveBtnClick", "", 1L);
            }
        });

        setTitles(title, null, content);
        setButtons(negativeDialogBuilder, positiveDialogBuilder);

        AnalyticsLogger2.logEvent("reward_ad_addup_dialog",
                "display", "", 1L);
    }

    /**
     * Must run before any show method, because those methods look up views that exist only after
     * setContentView. EventBus registration here is paired with the unregister in onDestroy.
     */
    protected void init() {
        setContentView(R.layout.activity_dialog_basic);

        EventBus.getDefault().register(this);
    }

    /**
     * Fills or hides both buttons. A null builder sets its button to GONE, so a dialog shown over
     * an earlier one never keeps an old button. Each visible button gets its colours from the
     * builder's ButtonColor and its width weight from dimAmount.
     */
    protected void setButtons(DialogBuilder negativeDialogBuilder, DialogBuilder positiveDialogBuilder) {
        // applyDimension multiplies dp by the display density. At density 2.625, 3dp is 7.875px,
        // which the int cast truncates to 7, and 6dp is 15.75px, which becomes 15.
        int l = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                getResources().getDisplayMetrics());
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
                getResources().getDisplayMetrics());

        LinearLayout.LayoutParams lp;
        TextView negativeButton = ((TextView) findViewById(R.id.negative_button));
        // A layout without this view is skipped silently, and the builder is ignored.
        if (negativeButton != null) {
            if (negativeDialogBuilder != null) {
                negativeButton.setVisibility(View.VISIBLE);

                negativeButton.setText(negativeDialogBuilder.message);
                negativeButton.setTextColor(ContextCompat.getColor(this,
                        negativeDialogBuilder.buttonColor.colorRes));
                negativeButton.setTypeface(null, negativeDialogBuilder.cancelable);
                negativeButton.setBackgroundResource(negativeDialogBuilder.buttonColor.iconRes);
                negativeButton.setOnClickListener(negativeDialogBuilder.clickListener);
                // Width 0 with a weight lets the two buttons share the row in proportion. Weights
                // 2 and 3 give two fifths and three fifths, and a single visible button fills the
                // whole row whatever its weight.
                lp = new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.MATCH_PARENT, negativeDialogBuilder.dimAmount);
                // A 3dp margin on each side of each button leaves 6dp between two visible buttons.
                lp.setMargins(l, 0, l, 0);
                negativeButton.setLayoutParams(lp);
                negativeButton.setPadding(padding, 0, padding, 0);
            } else {
                negativeButton.setVisibility(View.GONE);
            }
        }

        TextView positiveButton = ((TextView) findViewById(R.id.positive_button));
        if (positiveButton != null) {
            if (positiveDialogBuilder != null) {
                positiveButton.setVisibility(View.VISIBLE);
                positiveButton.setText(positiveDialogBuilder.message);
                positiveButton.setTextColor(ContextCompat.getColor(this,
                        positiveDialogBuilder.buttonColor.colorRes));
                positiveButton.setTypeface(null, positiveDialogBuilder.cancelable);
                positiveButton.setBackgroundResource(positiveDialogBuilder.buttonColor.iconRes);
                positiveButton.setOnClickListener(positiveDialogBuilder.clickListener);

                lp = new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.MATCH_PARENT, positiveDialogBuilder.dimAmount);
                lp.setMargins(l, 0, l, 0);
                positiveButton.setLayoutParams(lp);
                positiveButton.setPadding(padding, 0, padding, 0);
            } else {
                positiveButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing when the layout has no icon view. The icon otherwise keeps whatever was set
     * last.
     */
    protected void setIcon(int iconRes) {
        ImageView iconView = findViewById(R.id.icon);
        if (iconView != null) {
            iconView.setImageResource(iconRes);
        }
    }

    /**
     * Handles only request 601 from the overlay initialization dialog. It returns RESULT_OK when
     * overlayAllowed is true at that moment and RESULT_CANCELED otherwise, ignores the settings
     * screen's own resultCode, and then closes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 601) {
            setResult(overlayAllowed ? RESULT_OK : RESULT_CANCELED);
            finish();
        }
    }

    /**
     * For the overlay initialization and privacy policy dialogs, back is ignored, so these can
     * only be left through their buttons. Every other action keeps normal back handling.
     */
    @Override
    public void onBackPressed() {
        switch (String.valueOf(getIntent().getAction())) {
            case "action_permission_system_alert_window_initialization":
            case "action_privacy_policy":
                return;
        }

        super.onBackPressed();
    }

    /**
     * final keeps subclasses from changing the order: the layout and EventBus registration from
     * init must exist before handleIntent builds the dialog.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        handleIntent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here pairs with the register call in init.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered only while the activity is registered, between init and onDestroy. Any
     * OverlayPermissionChangedEvent posted outside that time is missed.
     */
    @Subscribe
    public void onEvent(OverlayPermissionChangedEvent event) {
        overlayAllowed = !overlayAllowed;
    }

    /**
     * final fixes the order: setIntent must run first, because handleIntent, finish and
     * onBackPressed all read getIntent(). init is not called again, so the layout and EventBus
     * registration from the first creation are reused.
     */
    @Override
    protected final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent();
    }

    /**
     * Fills or hides the three text views in order. Each visible view gets its colour from its
     * TitleBuilder's theme and handles tappable links. The first visible view, in the order title,
     * subtitle, content, receives extra right padding.
     */
    protected void setTitles(TitleBuilder firstTitle,
                             TitleBuilder secondTitle,
                             TitleBuilder bodyTitle) {
        TextView titleView = null;
        TextView title = findViewById(R.id.title);
        if (title != null) {
            if (firstTitle != null) {
                title.setVisibility(View.VISIBLE);
                title.setText(firstTitle.title);
                title.setTextColor(ContextCompat.getColor(this, firstTitle.color.colorRes));
                // Together with LinkMovementMethod this makes URLSpans in the text respond to
                // taps, such as those built by Html.fromHtml or added by hand.
                title.setLinksClickable(true);
                title.setMovementMethod(LinkMovementMethod.getInstance());
                title.setLinkTextColor(ContextCompat.getColor(this, R.color.link_color));
                titleView = title;
            } else {
                title.setVisibility(View.GONE);
            }
        }

        TextView subtitle = findViewById(R.id.subtitle);
        if (subtitle != null) {
            if (secondTitle != null) {
                subtitle.setVisibility(View.VISIBLE);
                subtitle.setText(secondTitle.title);
                subtitle.setTextColor(ContextCompat.getColor(this, secondTitle.color.colorRes));
                subtitle.setLinksClickable(true);
                subtitle.setMovementMethod(LinkMovementMethod.getInstance());
                subtitle.setLinkTextColor(ContextCompat.getColor(this, R.color.link_color));

                // The subtitle only becomes the padded view when no title is shown.
                if (titleView == null) {
                    titleView = subtitle;
                }
            } else {
                subtitle.setVisibility(View.GONE);
            }
        }

        TextView content = findViewById(R.id.content);
        if (content != null) {
            if (bodyTitle != null) {
                content.setVisibility(View.VISIBLE);
                content.setText(bodyTitle.title);
                content.setTextColor(ContextCompat.getColor(this, bodyTitle.color.colorRes));
                content.setLinksClickable(true);
                content.setMovementMethod(LinkMovementMethod.getInstance());
                content.setLinkTextColor(ContextCompat.getColor(this, R.color.link_color));

                if (titleView == null) {
                    titleView = content;
                }
            } else {
                content.setVisibility(View.GONE);
            }
        }

        // keep the first visible text clear of the icon on the right
        if (titleView != null) {
            // At density 2.0, 55dp becomes 110px of right padding. Only the right edge is set, and
            // any earlier left, top or bottom padding of the view is replaced with 0.
            int p = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55,
                    getResources().getDisplayMetrics());
            titleView.setPadding(0, 0, p, 0);
        }
    }

    /**
     * A remotely configured upgrade prompt. Both buttons log their click, positive opens the Play
     * Store listing from the config, and showing the dialog records the current time under
     * timestamp_last_app_upgrade_dialog_display.
     */
    protected RemoteMessageParser.AppUpgradeConfig showAppUpgradeDialog(Intent intent) {
        final RemoteMessageParser.AppUpgradeConfig dialogConfig = RemoteMessageParser
                .parseAppUpgradeConfig(intent.getStringExtra("extra_dialog_config"));

        if (dialogConfig == null) {
            finish();
            return null;
        }

        // The event name joins three config fields with underscores. For example, minVersion 5,
        // package "a.b" and disableFunctions "lock" give "5_a.b_lock", so each upgrade
        // configuration is counted separately.
        final String eventName = dialogConfig.minVersion
                + "_" + dialogConfig.googlePlayPkg
                + "_" + dialogConfig.disableFunctions;
        if (dialogConfig.negativeButton != null) {
            dialogConfig.negativeButton.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsLogger2.logEvent("AppUpgradeDialog",
                            eventName, "negativeBtnClick");
                    finish();
                }
            });
        }

        if (dialogConfig.positiveButton != null) {
            dialogConfig.positiveButton.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsLogger2.logEvent("AppUpgradeDialog",
                            eventName, "positiveBtnClick");
                    TouchLockCommons.openPlayStore(BasicDialogActivity.this,
                            dialogConfig.googlePlayPkg);
                    finish();
                }
            });
        }

        setTitles(dialogConfig.title, dialogConfig.subtitle, dialogConfig.content);
        setButtons(dialogConfig.negativeButton, dialogConfig.positiveButton);
        // The display time is recorded when the dialog is built, not when a button is pressed.
        RemoteConfigManager.getInstance().getPreferenceStore().recordCurrentTime(
                "timestamp_last_app_upgrade_dialog_display");

        // Here the event name identifies the configuration, and the third argument carries
        // "display", "negativeBtnClick" or "positiveBtnClick".
        AnalyticsLogger2.logEvent("AppUpgradeDialog", eventName, "display");

        return dialogConfig;
    }
}
