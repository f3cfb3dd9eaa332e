/*
 * Runs the PIN overlay used to unlock a touch lock. attach reads the stored PIN, posts HideState,
 * registers on the bus and shows either the countdown or the keypad. Keypad callbacks build a
 * four-character entry. A match dismisses with an unlock through LockUtils, and every third miss
 * starts a 30 s session timeout shown as a countdown. Each view-state setter restarts a 5 s
 * inactivity timer that dismisses without unlocking. Close events from the bus also dismiss, and
 * the recovery view changes the window's focusable flag.
 */
package com.quavinia.touchlock.lite.lock.layout;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.analytics.AnalyticsLogger2;
import com.quavinia.touchlock.lite.lock.LockSession;
import com.quavinia.touchlock.lite.lock.LockUtils;
import com.quavinia.touchlock.lite.lock.event.CloseLayoutEvent;
import com.quavinia.touchlock.lite.lock.event.DelayState;
import com.quavinia.touchlock.lite.lock.event.HideState;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class UnlockPincodeLayout extends FrameLayout implements PincodeKeypadLayout.KeyListener,
    PincodeDotLayout.ShakeListener, UnlockPincodeCountdownLayout.CountdownListener,
    PincodeRecoveryLayout.RecoveryListener, View.OnClickListener {

  private String correctPincode;
  private String deleteKey;
  /**
   * Holds at most four characters.
   */
  private String enteredPin = "";
  private WindowManager.LayoutParams windowParams;

  private PincodeKeypadLayout keypadLayout;
  private PincodeDotLayout dotLayout;
  private UnlockPincodeCountdownLayout countdownLayout;
  private PincodeRecoveryLayout recoveryLayout;
  private TextView debugInfo;
  private View incorrectMessage;
  private View recoveryCloseButton;

  private LockSession lockSession;
  private CountDownTimer lockoutTimer;
  private String unlockMethod;

  /**
   * Counts misses since the last timeout and goes back to 0 when it reaches 3.
   */
  private int wrongAttempts;

  public UnlockPincodeLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * attach must still be called before key input, since the key handling uses lockSession.
   */
  public static UnlockPincodeLayout inflate(LayoutInflater inflater, String unlockMethod) {
    UnlockPincodeLayout layout = (UnlockPincodeLayout) inflater.inflate(R.layout.layout_unlock_pincode, null);
    layout.bindViews(unlockMethod);
    return layout;
  }

  /**
   * The window is made not focusable in fingerprint mode or on API 18 and up, and kept on screen
   * when the home key detector is used; it always fills the screen with a translucent format.
   */
  public static WindowManager.LayoutParams createLayoutParams(boolean fingerprintMode, boolean useHomeKeyDetector) {
    WindowManager.LayoutParams p = new WindowManager.LayoutParams();
    p.type = TouchLockCommons.getOverlayWindowType(true);
    p.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

    if (useHomeKeyDetector) {
      p.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
    }

    if (fingerprintMode || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      p.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    }

    p.width = WindowManager.LayoutParams.MATCH_PARENT;
    p.height = WindowManager.LayoutParams.MATCH_PARENT;
    p.format = PixelFormat.TRANSLUCENT;

    return p;
  }

  public void bindViews(String unlockMethod) {
    this.unlockMethod = unlockMethod;

    keypadLayout = findViewById(R.id.keypad_layout);
    keypadLayout.init(true, true, this);
    dotLayout = findViewById(R.id.dot_layout);
    dotLayout.setup(true, this);
    incorrectMessage = findViewById(R.id.incorrect_pincode_message);
    countdownLayout = findViewById(R.id.incorrect_pincode_countdown);
    countdownLayout.setListener(this);
    recoveryLayout = findViewById(R.id.recovery);
    recoveryLayout.init(true, this);
    recoveryCloseButton = findViewById(R.id.recovery_close_btn);
    recoveryCloseButton.setOnClickListener(this);

    debugInfo = findViewById(R.id.debug_info);
    debugInfo.setVisibility(GONE);

    // Key string that marks a backspace press in onKeyPressed.
    deleteKey = getContext().getString(R.string.keypad_angle_brackets);
  }

  public void attach(WindowManager.LayoutParams params, LockSession lockSession) {
    this.windowParams = params;
    this.lockSession = lockSession;
    // The PIN is read once per attach, so a change made later is not seen by this instance.
    correctPincode = RemoteConfigManager.getInstance().getPreferenceStore().getPincode();

    EventBus.getDefault().post(new HideState());
    EventBus.getDefault().register(this);
    refreshState();
  }

  @Subscribe
  public void onEvent(CloseLayoutEvent event) {
    dismiss(false);
  }

  @Subscribe
  public void onEvent(DelayState obj) {
    dismiss(false);
  }

  @Override
  public void onClick(View v) {
    // Closing recovery restores the not-focusable flag and returns to the countdown or the keypad,
    // whichever the session state calls for.
    switch (v.getId()) {

      case R.id.recovery_close_btn:
        setWindowFocusable(false);
        refreshState();
        break;
    }
  }

  @Override
  public void onForgotPin() {
    showRecovery();
  }

  @Override
  public void onKeyPressed(final String key) {
    // Any key stops the inactivity timer; the state setter called below starts a fresh one.
    cancelLockoutTimer();

    // Backspace drops the last character, a key after a full entry starts a new one, and any other
    // key appends. For example, "123" plus "4" gives "1234", which is checked, while "1234" plus
    // "5" gives "5".
    if (TextUtils.equals(deleteKey, key)) {
      if (enteredPin.length() > 0) {
        enteredPin = enteredPin.substring(0, enteredPin.length() - 1);
      }
    } else if (enteredPin.length() >= 4) {
      enteredPin = key;
    } else {
      enteredPin += key;
    }

    if (enteredPin.length() == 4) {
      if (TextUtils.equals(correctPincode, enteredPin)) {
        dotLayout.setValid(true);
        // Posted so the dismiss runs after this keypad callback has returned.
        post(new Runnable() {
          @Override
          public void run() {
            dismiss(true);
          }
        });
      } else {
        enteredPin = "";
        wrongAttempts++;

        // On the third miss: 3 misses start a 30 000 ms timeout in the session and show the
        // countdown for the same span.
        if (wrongAttempts >= 3) {
          wrongAttempts = 0;
          lockSession.scheduleTimeout(30 * 1000);
          setLayoutCountdown(30 * 1000);
        } else {
          // Shows the incorrect message with the keypad disabled; onShakeEnd later turns input
          // back on and keeps the message.
          showPinEntry();
        }
      }
    } else {
      setLayoutInput(true);
    }
  }

  @Override
  public void onShakeEnd() {
    setLayoutInput(false);
  }

  @Override
  public void onPinReset() {
    setLayoutInput(true);
  }

  @Override
  public void onShakeStart() {
    // Each shake of the dots records 300 ms of lock time in the session.
    lockSession.recordLockTime(300L);
  }

  @Override
  public void onRecoveryConfirmed() {
    dismiss(true);
  }

  /**
   * unlock=true unlocks through LockUtils. Otherwise, for the fingerprint-backup method,
   * fingerprint auth restarts so the user can still unlock.
   */
  private synchronized void dismiss(boolean unlock) {
    cancelLockoutTimer();
    EventBus.getDefault().unregister(this);
    TouchLockCommons.removeOverlay(this, null);
    if (unlock) {
      LockUtils.tryUnlock(unlockMethod, false);
    } else if (TextUtils.equals(unlockMethod, "unlock_by_fingerprint_backup_unlock")) {
      lockSession.startFingerprintAuth();
    }
  }


  // Closes the pincode screen after 5 seconds without input.
  private void startLockoutTimer() {
    synchronized (this) {
      // A 5000 ms countdown with 1 s ticks that are ignored. It is created and cancelled under the
      // same lock so cancelLockoutTimer never sees a half-built timer.
      lockoutTimer = new CountDownTimer(5000, 1000) {
        @Override
        public void onFinish() {
          dismiss(false);
        }

        @Override
        public void onTick(long n) {
        }
      };

      lockoutTimer.start();
    }
  }

  private void cancelLockoutTimer() {
    synchronized (this) {
      if (lockoutTimer != null) {
        lockoutTimer.cancel();
        lockoutTimer = null;
      }
    }
  }

  private void refreshState() {
    // A session timeout still running from earlier misses is shown as a countdown with the
    // remaining time, for example 12000 ms left shows the countdown from 12000.
    int t = lockSession.getRemainingTimeout();
    if (t > 0) {
      setLayoutCountdown(t);
    } else {
      setLayoutInput(true);
    }
  }

  private void showPinEntry() {
    cancelLockoutTimer();

    keypadLayout.setVisibility(VISIBLE);
    dotLayout.setVisibility(VISIBLE);
    incorrectMessage.setVisibility(VISIBLE);
    countdownLayout.setVisibility(GONE);
    recoveryLayout.setVisibility(GONE);
    recoveryCloseButton.setVisibility(GONE);

    keypadLayout.setAvailable(false);
    dotLayout.setValid(false);
    startLockoutTimer();
  }

  private void showRecovery() {
    cancelLockoutTimer();

    keypadLayout.setVisibility(GONE);
    dotLayout.setVisibility(GONE);
    incorrectMessage.setVisibility(GONE);
    countdownLayout.setVisibility(GONE);
    recoveryLayout.setVisibility(VISIBLE);
    recoveryCloseButton.setVisibility(VISIBLE);
    recoveryLayout.clearAnswer();
    setWindowFocusable(true);
    AnalyticsLogger2.logEvent("pincode_security_question_display", "lock", "");
  }

  /**
   * The keypad stays visible but disabled while the countdown runs.
   */
  private void setLayoutCountdown(int duration) {
    cancelLockoutTimer();

    keypadLayout.setVisibility(VISIBLE);
    dotLayout.setVisibility(GONE);
    incorrectMessage.setVisibility(GONE);
    countdownLayout.setVisibility(VISIBLE);
    recoveryLayout.setVisibility(GONE);
    recoveryCloseButton.setVisibility(GONE);

    keypadLayout.setAvailable(false);
    countdownLayout.setCountdown(duration);
    startLockoutTimer();
  }

  /**
   * Passing false keeps the incorrect-PIN message visible after a shake.
   */
  private void setLayoutInput(boolean clearMessage) {
    cancelLockoutTimer();

    keypadLayout.setVisibility(VISIBLE);
    dotLayout.setVisibility(VISIBLE);
    if (clearMessage) {
      incorrectMessage.setVisibility(GONE);
    }
    countdownLayout.setVisibility(GONE);
    recoveryLayout.setVisibility(GONE);
    recoveryCloseButton.setVisibility(GONE);

    dotLayout.setFilledCount(enteredPin.length());
    keypadLayout.setAvailable(true);
    startLockoutTimer();
  }

  /**
   * Changes FLAG_NOT_FOCUSABLE on the params stored by attach and pushes them to the overlay
   * window, so attach must have run first.
   */
  private void setWindowFocusable(boolean isFocusable) {
    if (isFocusable) {
      windowParams.flags ^= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    } else {
      windowParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    }

    TouchLockCommons.updateOverlayView(this, windowParams, null);
  }


}
