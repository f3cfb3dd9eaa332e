/*
 * Shows an overlay while a touch lock is being released, then sends the user to whatever comes
 * next. bindLockSession reads the session and remote config, picks a mode (screen-off seaweed,
 * in-call, dialog ad or plain), and builds the posted runnables. start registers on the EventBus
 * and fades the view in after 200 ms. The end of the fade starts the loading step, which leads to
 * unlockAndExit. That method notifies the unlock, copies session values into LockManager, and then
 * shows a follow-up screen, launches an ad activity or tears down. release is the teardown, and
 * the time bomb forces it if nothing else closes the overlay within its delay.
 */
package com.quavinia.touchlock.lite.lock.layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.quavinia.touchlock.lite.MainApplication;
import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.WindowLayoutHelper;
import com.quavinia.touchlock.lite.ad.AdCache;
import com.quavinia.touchlock.lite.ad.AdFailureLogger;
import com.quavinia.touchlock.lite.ad.AdRequestCallback;
import com.quavinia.touchlock.lite.ad.AdRequestTracker;
import com.quavinia.touchlock.lite.ad.AdSession;
import com.quavinia.touchlock.lite.ad.AdSourceInfo;
import com.quavinia.touchlock.lite.ad.AdUtils;
import com.quavinia.touchlock.lite.ad.UnlockAdActivity;
import com.quavinia.touchlock.lite.analytics.AnalyticsLogger2;
import com.quavinia.touchlock.lite.billing.PurchaseManager;
import com.quavinia.touchlock.lite.lock.LockManager;
import com.quavinia.touchlock.lite.lock.LockSession;
import com.quavinia.touchlock.lite.lock.event.CloseLayoutEvent;
import com.quavinia.touchlock.lite.lock.event.IntHolder;
import com.quavinia.touchlock.lite.lock.event.LockCallback;
import com.quavinia.touchlock.lite.lock.event.PositionState;
import com.quavinia.touchlock.lite.lock.event.TimerState;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UnlockLoadingLayout extends TouchDismissLayout {

  private LockSession lockSession;

  private TextView unlockingText;
  /**
   * unlockDone limits unlockAndExit to one run and released limits release to one run; both are
   * checked inside synchronized methods.
   */
  private boolean unlockDone;
  private boolean released;
  /**
   * These four runnables are posted to this view's queue and removed in release, so none of them
   * fires after the overlay is gone.
   */
  private Runnable fadeInTask;
  private Runnable shrinkTextTask;
  private Runnable unlockTask;
  private Runnable adWaitTask;
  private TimeBombTask timeBombTask;
  /**
   * Set 300 ms ahead of the real show time in start, so the minimumLockTime wait in tryDismiss
   * counts from slightly after the view appears.
   */
  private long lastShownTime;

  private long minimumLockTime;
  /**
   * When this is 0, startLoadingAnimation skips the animation and unlocks at once, and animateOut
   * releases without animating.
   */
  private long loadingTimeout;
  private boolean useDialogAd;
  private boolean seaweedMode;
  private AdSession adRequest;
  /**
   * Starts as "none" and is overwritten by adWaitTask once the cache reports an ad of the
   * requested source ready; unlockAndExit tests it with AdUtils.isUnlockSource.
   */
  String loadedAdSource = "none";
  private String loadedAdId;
  private boolean admobFallback;
  /**
   * Gates loadAd in start and all ad handling in tryDismiss and unlockAndExit.
   */
  private boolean adsRequested;

  // Closes the screen if nothing else did in time; the reason is logged.
  private class TimeBombTask implements Runnable {
    /**
     * Passed as the label of the time_bomb analytics event, so each path that schedules the bomb
     * sets it first.
     */
    private String reason;

    public void setReason(String reason) {
      this.reason = reason;
    }

    @Override
    public void run() {
      release();
      AnalyticsLogger2.logEvent("unlock_loading_screen", "time_bomb", reason);
    }
  }

  public UnlockLoadingLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Inflated without a parent because the view is added as an overlay window; its window params
   * come from getParams.
   */
  public static UnlockLoadingLayout inflate(LayoutInflater inflater, LockSession lockSession) {
    UnlockLoadingLayout layout = (UnlockLoadingLayout) inflater.inflate(R.layout.layout_unlock_loading, null);
    layout.bindLockSession(lockSession);
    return layout;
  }

  public static WindowManager.LayoutParams getParams() {
    WindowManager.LayoutParams p = TouchDismissLayout.getParams();
    return p;
  }

  /**
   * Must run before start, which relies on lockSession and the runnables built here.
   */
  public void bindLockSession(LockSession lockSession) {
    super.refreshEnabled();
    this.lockSession = lockSession;

    unlockingText = findViewById(R.id.unlocking_text);
    UnlockPageBackgroundLayout bg = findViewById(R.id.unlock_page_background_layout);
    bg.setBackground(lockSession.isBrightEnvironment());

    // Milliseconds that must pass after lastShownTime before back or outside touch can dismiss.
    minimumLockTime = RemoteConfigManager.getInstance().getRemoteConfig().getLong("minimumLockTimeInUnlockingScreen");

    loadingTimeout = 0;
    // The checks run in order, so screen-off unlock wins over an active call, and a call wins over
    // the dialog ad. The dialog ad needs both the config flag and a non-null intent; otherwise
    // only the loading-ads text is set when unlock ads are enabled.
    if (this.lockSession.isScreenOffUnlock()) {
      seaweedMode = true;
      loadingTimeout = 0;
    } else if (!isNotInCall()) {
      loadingTimeout = 0;
    } else if (RemoteConfigManager.getInstance().getRemoteConfig().getBoolean("newEnableTouchLockAd") &&
        lockSession.getAdInfo().buildIntent(getContext(), false) != null) {
      useDialogAd = true;
      loadingTimeout = 0;
    } else {
      if (lockSession.getAdInfo().isUnlockAdEnabled()) {
        adsRequested = false;
        loadingTimeout = 0;
        unlockingText.setText(R.string.unlock_state_loading_ads);
      }
    }

    fadeInTask = new Runnable() {
      @Override
      public void run() {
        // Fades the root from transparent to opaque over 100 ms; the loading step starts only when
        // this animation ends.
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(findViewById(R.id.root), ALPHA, 0f, 1f);
        fadeIn.setDuration(100);
        fadeIn.addListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            startLoadingAnimation();
          }
        });
        fadeIn.start();
      }
    };

    // Shrinks the text step by step until it fits on one line.
    shrinkTextTask = new Runnable() {
      // Limits in pixels, computed in init because the display metrics are needed: a 10 dp floor
      // and 1 dp steps.
      private float minTextSize;
      private float shrinkStep;

      Runnable init() {
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        shrinkStep = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        return this;
      }

      @Override
      public void run() {
        // Stops the loop once the overlay is torn down.
        if (released || unlockingText == null) {
          return;
        }

        float textSize = unlockingText.getTextSize();
        // Each pass shrinks by one step and reposts, so the next pass sees the line count after
        // relayout. At density 3 the floor is 30 px and the step is 3 px, so 54 px text on two
        // lines goes to 51, 48 and so on, until it fits on one line or reaches 30 px; then the
        // text is made opaque.
        if (unlockingText.getLineCount() > 1 && textSize > minTextSize) {
          unlockingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize - shrinkStep);
          post(this);
        } else {
          unlockingText.setAlpha(1);
        }
      }
    }.init();

    unlockTask = new Runnable() {
      @Override
      public void run() {
        unlockAndExit();
      }
    };

    // The reason is filled in later by whichever path schedules the bomb.
    timeBombTask = new TimeBombTask();
  }

  /**
   * Schedules a 2 s forced release as a fallback, then runs the exit animation, which releases
   * only when dismissed is set.
   */
  @Subscribe
  public void onEvent(LockCallback obj) {
    scheduleTimeBomb(2000);
    animateOut(obj.dismissed);
  }

  public void start() {
    lastShownTime = System.currentTimeMillis() + 300;
    EventBus.getDefault().register(this);

    if (adsRequested) {
      loadAd();
    }

    // The fade-in starts 200 ms after start, and showAnimatedUnlock runs right away.
    postDelayed(fadeInTask, 200);

    WindowLayoutHelper.showAnimatedUnlock(lockSession, lockSession.isBrightEnvironment());
  }

  /**
   * Idempotent through the released flag. It removes every posted task, including the time bomb,
   * clears LockManager's notified flag, unregisters from the bus and removes the overlay window.
   */
  private synchronized void release() {
    if (released) {
      return;
    }
    released = true;

    removeCallbacks(fadeInTask);
    removeCallbacks(adWaitTask);
    removeCallbacks(shrinkTextTask);
    removeCallbacks(unlockTask);
    removeCallbacks(timeBombTask);

    LockManager.getInstance().setNotified(false);
    EventBus.getDefault().unregister(this);
    TouchLockCommons.removeOverlay(this, null);
  }

  /**
   * CloseLayoutEvent makes listening layouts such as the pincode screen dismiss without unlocking.
   * LockManager is released and the unlock recorded only if a current lock exists; the session
   * reset runs either way.
   */
  private synchronized void notifyUnlocked() {
    EventBus.getDefault().post(new CloseLayoutEvent());
    WindowLayoutHelper.registerLayoutClasses();
    if (LockManager.getInstance().hasCurrent()) {
      LockManager.getInstance().release();
      lockSession.recordUnlock();
    }
    lockSession.resetAfterDelay();
  }

  /**
   * With no loading timeout there is nothing on screen to animate out, so it releases at once if
   * shouldTerminate is set.
   */
  private void animateOut(boolean shouldTerminate) {
    if (loadingTimeout == 0) {
      if (shouldTerminate) {
        release();
      }
      return;
    }

    Animator a1, a2, a3;
    // In landscape the text slides left 100 dp, in portrait up 27 dp. The text fades over 250 ms
    // and the loading animation over 125 ms, all started together.
    if (TouchLockCommons.isLandscape()) {
      float fromPos = unlockingText.getX();
      float toPos = unlockingText.getX() - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
          100, getResources().getDisplayMetrics());
      a1 = ObjectAnimator.ofFloat(unlockingText, "x", fromPos, toPos);
      a1.setDuration(250);
    } else {
      float fromPos = unlockingText.getY();
      float toPos = unlockingText.getY() - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
          27, getResources().getDisplayMetrics());
      a1 = ObjectAnimator.ofFloat(unlockingText, "y", fromPos, toPos);
      a1.setDuration(250);
    }
    a2 = ObjectAnimator.ofFloat(unlockingText, ALPHA, 1, 0);
    a2.setDuration(250);

    LottieAnimationView aniView = findViewById(R.id.ani_view);
    a3 = ObjectAnimator.ofFloat(aniView, ALPHA, 1, 0);
    a3.setDuration(125);

    AnimatorSet animSet = new AnimatorSet();
    animSet.playTogether(a1, a2, a3);
    animSet.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        // Release waits for the whole set to finish so the fade stays visible.
        if (shouldTerminate) {
          release();
        }
      }
    });
    animSet.start();
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // Every key event is consumed; only the release of the back key attempts a dismiss.
    if (KeyEvent.ACTION_UP == event.getAction() && KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
      tryDismiss();
    }
    return true;
  }

  @Override
  void onOutsideTouch() {
    tryDismiss();
  }

  private void tryDismiss() {
    // Ignored until minimumLockTime has passed. With a limit of 1000 ms and the view shown at t
    // (lastShownTime t+300), back at t+1200 gives 900 and is ignored, while back at t+1400 gives
    // 1100 and dismisses.
    if (System.currentTimeMillis() - lastShownTime > minimumLockTime) {
      if (adsRequested && adRequest != null) {
        adRequest.onBackKey();
      }
      notifyUnlocked();
      release();
    }
  }

  private boolean isNotInCall() {
    // From API 31 on, the call state is not queried and the device is treated as not in a call.
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ||
        ((TelephonyManager) MainApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE)).getCallState() == TelephonyManager.CALL_STATE_IDLE;
  }

  private void startLoadingAnimation() {
    if (loadingTimeout == 0) {
      unlockAndExit();
      return;
    }

    LottieAnimationView aniView = findViewById(R.id.ani_view);
    // Hardware layer for the looping Lottie animation, which repeats until the view is released.
    aniView.setLayerType(LAYER_TYPE_HARDWARE, null);
    aniView.setAnimation("ani_loading.json");
    aniView.setRepeatCount(ValueAnimator.INFINITE);
    aniView.setRepeatMode(ValueAnimator.RESTART);
    aniView.playAnimation();
    post(shrinkTextTask);

    // The unlock fires after loadingTimeout milliseconds unless adWaitTask or an event gets there
    // first.
    postDelayed(unlockTask, loadingTimeout);
  }

  /**
   * The time bomb is not removed here because every path below either reschedules it or calls
   * release.
   */
  private synchronized void unlockAndExit() {
    if (unlockDone) {
      return;
    }
    unlockDone = true;
    removeCallbacks(fadeInTask);
    removeCallbacks(adWaitTask);
    removeCallbacks(shrinkTextTask);
    removeCallbacks(unlockTask);

    notifyUnlocked();

    LockManager m = LockManager.getInstance();
    // notified is set only when a timed loading screen was actually shown.
    m.setNotified(loadingTimeout > 0);
    m.setStartTime(lockSession.getLockDuration());
    m.setEndTime(lockSession.getInteractionCount());
    m.setEnabled(lockSession.isBrightEnvironment());

    // Seaweed mode tears down this overlay first, then shows the seaweed layout with the unlock
    // source.
    if (seaweedMode) {
      timeBombTask.setReason("unlock_seaweed_layout");
      release();
      WindowLayoutHelper.showUnlockSeaweed(lockSession.getUnlockSource());
      return;
    }
    // During a call only the overlay is removed; no follow-up screen is shown.
    if (!isNotInCall()) {
      timeBombTask.setReason("toast_unlocked");
      release();
      return;
    }
    // The config flag is read again at exit. If the dialog activity starts, this overlay stays
    // until the 2 s bomb; if it fails to start, the code falls through to the other paths.
    if (useDialogAd && RemoteConfigManager.getInstance().getRemoteConfig().getBoolean("newEnableTouchLockAd")) {
      Intent intent = lockSession.getAdInfo().buildIntent(getContext(), false);
      if (TouchLockCommons.startActivitySafely(getContext(), intent)) {
        timeBombTask.setReason("dialog");
        scheduleTimeBomb(2000);
        return;
      }
    }

    // An ad is shown only when one was requested, a session exists and the monthly purchase status
    // is not 1.
    boolean requestAd = adsRequested && adRequest != null &&
        1 != PurchaseManager.getMonthlyStatus();

    if (requestAd) {
      AdSourceInfo sourceInfo = lockSession.getAdInfo().adSourceInfo;
      String unlockAdSource = "none";
      String unlockAdId = "";
      String uuid = "";

      // An ad found by the polling task comes first; otherwise an AdMob interstitial is used if
      // admobFallback is set and the cache is enabled, which asks for the fallback uuid.
      if (AdUtils.isUnlockSource(loadedAdSource)) {
        unlockAdSource = loadedAdSource;
        unlockAdId = loadedAdId;
        uuid = sourceInfo.getUuid(false);
      } else if (admobFallback && AdCache.getInstance().isEnabled()) {
        unlockAdSource = "admob_interstitial";
        unlockAdId = AdCache.getInstance().getPlacementId();
        uuid = sourceInfo.getUuid(true);
      }

      if (AdUtils.isUnlockSource(unlockAdSource)) {
        Intent intent = new Intent(getContext(), UnlockAdActivity.class);
        intent.putExtra("requestAdSource", adRequest.getSource());
        intent.putExtra("loadedAdSource", unlockAdSource);
        intent.putExtra("loadedAdId", unlockAdId);
        intent.putExtra("uuid", uuid);
        intent.putExtra("group", sourceInfo.group);
        intent.setFlags(TouchLockCommons.getActivityFlags());
        // On a successful launch the overlay stays for up to 5 s, with the reason tagged by the
        // requested source; a failed launch is logged and falls through to the summary path.
        if (TouchLockCommons.startActivitySafely(getContext(), intent)) {
          AnalyticsLogger2.logEvent("open_unlock_ad_activity", "success", "");
          timeBombTask.setReason("ad_" + adRequest.getSource());
          scheduleTimeBomb(5000);
          return;
        } else {
          AnalyticsLogger2.logEvent("open_unlock_ad_activity", "failed", "");
        }
      } else {
        // No usable ad: unlock sources are disabled and the session is told that no ad was shown.
        AdUtils.disableUnlockSources("unlock_ad");
        if (adRequest != null) {
          adRequest.onNoAd();
        }
      }
    }

    timeBombTask.setReason("summary");
    // After an ad attempt the overlay is simply removed; otherwise the summary screen is shown and
    // the overlay removed by the 2 s bomb.
    if (requestAd) {
      release();
    } else {
      WindowLayoutHelper.showUnlockSummary(requestAd ? 2 : 1);
      scheduleTimeBomb(2000);
    }
  }

  private void loadAd() {
    AdSourceInfo info = lockSession.getAdInfo().adSourceInfo;
    String source = info.adSource;
    adRequest = new AdSession("unlock_ad", source);

    admobFallback = false;
    // String.valueOf turns a null source into "null", which matches no case, so nothing is loaded.
    switch (String.valueOf(adRequest.getSource())) {
      case "facebook_interstitial":
        admobFallback = false;
        AdCache.getInstance().loadFacebookInterstitial(info.adUnitId, new AdRequestCallback("unlock_ad", source));
        break;
      case "facebook_native":
        AdCache.getInstance().loadFacebookNative(info.adUnitId, new AdRequestCallback("unlock_ad", source));
        break;
      case "admob_interstitial":
        admobFallback = false;
        AdCache.getInstance().loadAdMobInterstitial(info.adMobAppId, info.adUnitId, new AdRequestTracker(false, "unlock_ad", source), true);
        break;
      case "admob_native_advanced":
        AdCache.getInstance().loadAdMobNative(info.adMobAppId, info.adUnitId, new AdRequestTracker(false, "unlock_ad", source));
        break;
      case "mopub_interstitial":
      case "mopub_unlock_interstitial":
        admobFallback = false;
        AdCache.getInstance().loadMoPubInterstitial(getContext(), info.adUnitId, new AdFailureLogger("unlock_ad", source));
        break;
    }

    if (admobFallback) {
      AdCache.getInstance().loadAdMobInterstitial(info.adMobAppId, info.preReqAdUnitId, new AdRequestTracker(true, "unlock_ad", "admob_interstitial"), true);
    }

    // Polls until the requested ad is loaded, then unlocks.
    adWaitTask = new Runnable() {
      private String source;

      public Runnable setSource(String source) {
        this.source = source;
        return this;
      }

      @Override
      public void run() {
        switch (String.valueOf(source)) {
          case "facebook_interstitial":
            if (AdCache.getInstance().isInterstitialLoaded()) {
              loadedAdSource = source;
              loadedAdId = AdCache.getInstance().getFacebookInterstitialId();
            }
            break;
          case "facebook_native":
            if (AdCache.getInstance().isNativeLoaded()) {
              loadedAdSource = source;
              loadedAdId = AdCache.getInstance().getFacebookNativeId();
            }
            break;
          case "admob_interstitial":
            if (AdCache.getInstance().isEnabled()) {
              loadedAdSource = source;
              loadedAdId = AdCache.getInstance().getPlacementId();
            }
            break;
          case "admob_native_advanced":
            if (AdCache.getInstance().isPreloadable()) {
              loadedAdSource = source;
              loadedAdId = AdCache.getInstance().getAdMobNativeUnitId();
            }
            break;
          default:
            return;
        }

        if (AdUtils.isUnlockSource(loadedAdSource)) {
          unlockAndExit();
        } else {
          postDelayed(this, 100);
        }
      }
    }.setSource(source);
    // The first check runs on the next pass of the message queue.
    post(adWaitTask);
  }

  /**
   * Removes any pending bomb first, so only one is queued and the latest delay wins.
   */
  private void scheduleTimeBomb(long delay) {
    removeCallbacks(timeBombTask);
    postDelayed(timeBombTask, delay);
  }

  /**
   * TimerState and PositionState events tear the overlay down right away, without notifying an
   * unlock.
   */
  @Subscribe
  public void onEvent(TimerState event) {
    release();
  }

  /**
   * Back key presses relayed over the bus are delivered on the main thread and follow the same
   * minimum-time rule as the hardware key.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(IntHolder event) {
    if (KeyEvent.KEYCODE_BACK == event.value) {
      tryDismiss();
    }
  }

  @Subscribe
  public void onEvent(PositionState obj) {
    release();
  }
}
