/*
 * Post-unlock summary overlay that shows the lock duration and count, or a purchase prompt, and
 * may launch an interstitial ad activity. It closes only after its entry sequence marks it ready.
 * configure builds the content for the given mode and wires the clicks. playEntryAnimation then
 * either runs a LockDismissAnimator subclass in mode 1 or marks the layout ready at once. Outside
 * touches, the back key, taps and the close button all go through dismissIfReady, and
 * dismissLayout removes the overlay once before AppUpgradeHelper checks for an upgrade.
 */
package com.quavinia.touchlock.lite.lock.layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.quavinia.touchlock.lite.AppUpgradeHelper;
import com.quavinia.touchlock.lite.MainActivity;
import com.quavinia.touchlock.lite.MainApplication;
import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.ad.AdSourceInfo;
import com.quavinia.touchlock.lite.ad.AdUtils;
import com.quavinia.touchlock.lite.ad.FBInterstitialAdsActivity;
import com.quavinia.touchlock.lite.ad.MaxInterstitialActivity;
import com.quavinia.touchlock.lite.ad.MoPubInterstitialActivity;
import com.quavinia.touchlock.lite.ad.RewardAdInfoDialogActivity;
import com.quavinia.touchlock.lite.analytics.AnalyticsLogger2;
import com.quavinia.touchlock.lite.billing.PurchaseManager;
import com.quavinia.touchlock.lite.billing.SubscriptionHelper;
import com.quavinia.touchlock.lite.lock.LockDismissAnimator;
import com.quavinia.touchlock.lite.lock.LockEventAdapter;
import com.quavinia.touchlock.lite.lock.LockManager;
import com.quavinia.touchlock.lite.lock.event.LockCallback;
import com.quavinia.touchlock.lite.lock.event.ResetState;
import com.quavinia.touchlock.lite.lock.event.TimerState;

import org.greenrobot.eventbus.EventBus;

public class UnlockSummaryLayout extends TouchDismissLayout {

    /**
     * Mode passed to configure. 1 selects the info content and the animated entry; any other value
     * selects the no-ads content.
     */
    private int layoutMode;

    private Runnable hideRunnable;
    /**
     * Gate for every user-driven close. It stays false until onShow fires in mode 1, or until
     * playEntryAnimation runs in other modes, so earlier taps and back presses are ignored.
     */
    private boolean hideRequested;

    private String hideButtonText;
    private boolean dismissed;

    public UnlockSummaryLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        hideButtonText = getContext().getString(R.string.unlock_summary_hide_unlock_screen_button);
    }

    /**
     * Inflates with a null parent and configures at once. playEntryAnimation is a separate step
     * the caller takes afterwards.
     */
    public static UnlockSummaryLayout inflate(LayoutInflater inflater, int mode) {
        UnlockSummaryLayout layout = (UnlockSummaryLayout) inflater.inflate(R.layout.layout_unlock_summary, null);
        layout.configure(mode);
        return layout;
    }

    private void dismissIfReady() {
        if (hideRequested) {
            dismissLayout();
        }
    }

    /**
     * Synchronized with the dismissed flag so the overlay removal and the upgrade check run once,
     * even if the fade runnable and a click both arrive.
     */
    private synchronized void dismissLayout() {
        if (dismissed) {
            return;
        }
        dismissed = true;

        removeCallbacks(hideRunnable);
        TouchLockCommons.removeOverlay(this, null);

        AppUpgradeHelper helper = new AppUpgradeHelper();
        helper.showUpgradeIfNeeded(getContext());

    }

    @Override
    void onOutsideTouch() {
        dismissIfReady();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Acts only when the back key is released; the event is still passed to super afterwards.
        if (KeyEvent.ACTION_UP == event.getAction() && KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
            dismissIfReady();
        }
        return super.dispatchKeyEvent(event);
    }

    public void configure(int style) {
        super.refreshEnabled();
        hideButtonText = getContext().getString(R.string.unlock_summary_hide_unlock_screen_button);
        layoutMode = style;
        ((UnlockPageBackgroundLayout) findViewById(R.id.unlock_page_background_layout)).setBackground(
                LockManager.getInstance().isEnabled());
        FrameLayout container = findViewById(R.id.layout_container);
        LayoutInflater inflater = LayoutInflater.from(MainApplication.getInstance());
        // Read once and reused for both the hide button check and the interstitial check; a status
        // of 1 blocks both.
        int subscribedStatus = PurchaseManager.getMonthlyStatus();

        if (style == 1) {
            container.addView(inflater.inflate(R.layout.layout_unlock_summary_info, null), new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // The hide button appears only for non-subscribers, when the remote flag is on and the
            // stored reward-ad count is at most the daily limit. For example, count 3 with limit 3
            // shows it, while count 4 does not.
            if (subscribedStatus != 1 &&
                    RemoteConfigManager.getInstance().getRemoteConfig().getBoolean("enableShowHideUnlockScreenButtonOnUnlock") &&
                    RemoteConfigManager.getInstance().getPreferenceStore().getLong("count_reward_ad_display") <=
                            RemoteConfigManager.getInstance().getRemoteConfig().getLong("rewardAdDisplayDailyCount")) {
                TextView hideButton = findViewById(R.id.hide_unlock_screen_btn);
                if (hideButton != null) {
                    hideButton.setText(hideButtonText);
                    hideButton.setBackgroundResource(R.drawable.dialog_activity_button_color_green);
                    hideButton.setClickable(true);
                    hideButton.setVisibility(VISIBLE);
                    hideButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // With enableNewRewardAd off the click does nothing. With it on, the
                            // layout closes only if already ready, while the reward dialog
                            // activity starts either way.
                            if (RemoteConfigManager.getInstance().getRemoteConfig().getBoolean("enableNewRewardAd")) {
                                UnlockSummaryLayout.this.dismissIfReady();
                                TouchLockCommons.startActivitySafely(UnlockSummaryLayout.this.getContext(),
                                        new Intent(null, Uri.parse("action_unlock_toast"), UnlockSummaryLayout.this.getContext(), RewardAdInfoDialogActivity.class)
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                            }
                        }
                    });
                }
            }

            // The value from getStartTime is treated as milliseconds: 125000 shows minutes "2" and
            // seconds " 5".
            long lockTime = LockManager.getInstance().getStartTime();
            long protectedTimes = LockManager.getInstance().getEndTime();
            ((TextView) findViewById(R.id.duration_minute)).setText(String.valueOf(lockTime / 60000));
            ((TextView) findViewById(R.id.duration_second)).setText(" " + String.valueOf(lockTime / 1000 % 60));
            ((TextView) findViewById(R.id.protected_times)).setText(String.valueOf(protectedTimes) + " ");
            // Fades the whole layout out over 300 ms, then hides it and closes it directly,
            // without the hideRequested check. dismissLayout removes any pending post of this
            // runnable.
            hideRunnable = new Runnable() {
                @Override
                public void run() {
                    Animator hideAnimation = ObjectAnimator.ofFloat(UnlockSummaryLayout.this, "alpha", 1, 0);
                    hideAnimation.setInterpolator(new AccelerateInterpolator());
                    hideAnimation.setDuration(300);
                    hideAnimation.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            UnlockSummaryLayout.this.setVisibility(View.INVISIBLE);
                            UnlockSummaryLayout.this.dismissLayout();
                        }
                    });
                    hideAnimation.start();
                }
            };
        } else {
            container.addView(inflater.inflate(R.layout.layout_unlock_summary_no_ads, null), new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            View purchaseButton = findViewById(R.id.btn_purchase);
            // INVISIBLE rather than GONE keeps the button's space in the layout when no
            // subscription is pending.
            purchaseButton.setVisibility(SubscriptionHelper.isSubscriptionPending() ? View.VISIBLE : View.INVISIBLE);
            purchaseButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // go to purchase page
                    Intent intent = new Intent("action_page_purchase", null, getContext(), MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    TouchLockCommons.startActivitySafely(getContext(), intent);

                    // Closes straight away, without the hideRequested check.
                    dismissLayout();
                }
            });

        }

        long lockTimesFromInstall = RemoteConfigManager.getInstance().getPreferenceStore().getLong("lockedTimes");
        long lockCountTrigger = RemoteConfigManager.getInstance().getRemoteConfig().getLong("newUnlockAdDisplayLockCount");
        // The comparison is strict: with a trigger of 5, the fifth lock launches nothing and the
        // sixth can. A source other than the three listed launches no activity.
        if ((lockTimesFromInstall > lockCountTrigger) &&
                (TouchLockCommons.isNetworkConnected() && subscribedStatus != 1)) {
            final AdSourceInfo currentAdSourceInfo = AdUtils.pickAdSource("unlock_ad");
            String adSource = currentAdSourceInfo.adSource;
            // open ad activity according to ad source
            if ("facebook_interstitial".equals(adSource)) {

                // FLAG_ACTIVITY_NEW_TASK allows the start from a non-Activity context. The chosen
                // unit id is passed as the adUnitID extra.
                TouchLockCommons.startActivitySafely(getContext(), new Intent(getContext(), FBInterstitialAdsActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("adUnitID", currentAdSourceInfo.adUnitId));
            } else if ("mopub_unlock_interstitial".equals(adSource)) {

                TouchLockCommons.startActivitySafely(getContext(), new Intent(getContext(), MoPubInterstitialActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("adUnitID", currentAdSourceInfo.adUnitId));
            } else if ("max_unlock_interstitial".equals(adSource)) {

                TouchLockCommons.startActivitySafely(getContext(), new Intent(getContext(), MaxInterstitialActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("adUnitID", currentAdSourceInfo.adUnitId));
            }
        }

        // A tap anywhere on the layout counts as a close request, subject to the same readiness
        // gate.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UnlockSummaryLayout.this.dismissIfReady();
            }
        });

        // Like a tap on the layout, the close button only closes once the layout is ready, but the
        // analytics event is logged on every click.
        findViewById(R.id.recovery_close_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UnlockSummaryLayout.this.dismissIfReady();
                AnalyticsLogger2.logEvent("unlock_summary", "close_btn_click", "", 1);
            }
        });
    }

    public void playEntryAnimation() {
        if (layoutMode == 1) {
            // Posted so the helper runs after the pending layout pass, because its isReady check
            // needs a column width above zero.
            post(new UnlockAnimationLayoutHelper(findViewById(R.id.duration_layout), findViewById(R.id.protected_times_layout),
                    (LottieAnimationView) findViewById(R.id.ani_view), findViewById(R.id.unlocked_text),
                    findViewById(R.id.unlocked_text_ani_reference_view), findViewById(R.id.content_container),
                    LockManager.getInstance().isNotified(), new LockEventAdapter() {
                @Override
                public void onAbort() {
                    EventBus.getDefault().post(new LockCallback(false));
                }

                @Override
                public void onShow() {
                    // From here on, outside touches, back, taps and the close button can close the
                    // summary.
                    UnlockSummaryLayout.this.hideRequested = true;
                }

                @Override
                public void onHide() {
                    View root = findViewById(R.id.root);
                    root.setAlpha(1);
                    // After the root is made opaque, TimerState and then ResetState are posted 20
                    // ms later, in that order.
                    root.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().post(new TimerState());
                            EventBus.getDefault().post(new ResetState());
                        }
                    }, 20);
                }
            }));
        } else {
            // Without the animation the layout is ready immediately, and the callback reports
            // true, unlike the false sent on abort in mode 1.
            EventBus.getDefault().post(new LockCallback(true));

            hideRequested = true;
            findViewById(R.id.root).setAlpha(1);
        }
    }

    public static WindowManager.LayoutParams getParams() {
        return TouchDismissLayout.getParams();
    }

    private static class UnlockAnimationLayoutHelper extends LockDismissAnimator {
        private View durationLayout;
        private View protectedTimesLayout;

        UnlockAnimationLayoutHelper(View durationLayout, View protectedTimesLayout,
                                    LottieAnimationView aniView, View iconView,
                                    View iconAnchor, View contentContainer, boolean delay, LockEventAdapter callback) {
            super(aniView, iconView, iconAnchor, contentContainer, delay, callback);
            this.durationLayout = durationLayout;
            this.protectedTimesLayout = protectedTimesLayout;
        }

        /**
         * Width of the wider column; it is 0 only while neither column has been laid out.
         */
        private int getTargetWidth() {
            return Math.max(durationLayout.getWidth(), protectedTimesLayout.getWidth());
        }

        /**
         * Gives both columns the same width. For example, widths 180 and 240 both become 240.
         */
        private void matchColumnWidths() {
            int width = getTargetWidth();

            ViewGroup.LayoutParams durationLayoutParams = durationLayout.getLayoutParams();
            durationLayoutParams.width = width;
            durationLayout.setLayoutParams(durationLayoutParams);

            ViewGroup.LayoutParams protectedTimesLayoutParams = protectedTimesLayout.getLayoutParams();
            protectedTimesLayoutParams.width = width;
            protectedTimesLayout.setLayoutParams(protectedTimesLayoutParams);
        }

        @Override
        protected boolean isReady() {
            return getTargetWidth() > 0 && super.isReady();
        }

        @Override
        protected void clearReferences() {
            super.clearReferences();
            durationLayout = null;
            protectedTimesLayout = null;
        }

        @Override
        protected void start() {
            // Widths are matched before the base animation starts, and isReady has already made
            // sure they are above zero.
            matchColumnWidths();
            super.start();
        }
    }
}
