/*
 * Shows a full-screen overlay guide that mimics a settings row (icon, title, description and
 * switch) and, for some hints, loops an animated hand tapping the switch. The static inflate
 * method wires the child views and the HintLayoutController through bindViews, which has to happen
 * before any show method because they all use those fields. Each public show method first
 * registers the layout with the controller and fills in the texts. It then either places the hand
 * statically or builds an AnimatorSet that postHint replays through HintRunnable until tryDismiss
 * sets dismissed. tryDismiss does nothing until the button is visible, so showButton decides when
 * the guide can be closed.
 */
package com.quavinia.touchlock.lite.lock.layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.lock.event.DelayState;
import com.quavinia.touchlock.lite.lock.event.PositionState;

import org.greenrobot.eventbus.Subscribe;

public class HintLayout extends RelativeLayout {
    private TextView title;
    private ImageView itemBackground;
    private ImageView itemIcon;
    private TextView itemTitle;
    private TextView itemDescription;
    private HintLayoutSwitchView switchView;
    private ImageView hand;
    private View button;

    /**
     * Controller that owns this window: it gets register on every show, unregisterAndRemove on
     * dismissal, and the back-key, button and bus-event callbacks.
     */
    private HintLayoutController listener;
    /**
     * The replay currently scheduled, kept so that postHint and tryDismiss can remove its pending
     * post.
     */
    private HintRunnable hintRunnable;
    /**
     * Set only by tryDismiss and checked by HintRunnable before each replay, so the animation loop
     * stops once the layout is dismissed.
     */
    private boolean dismissed;

    public HintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Has no animation and shows the button at once. The enabled branch leaves the switch in its
     * normal state with the hand resting on it (282dp, 29dp from itemBackground). The disabled
     * branch adds the "disabled" description and puts the hand at (169dp, 35dp).
     */
    private void showHint(boolean isEnabled, CharSequence message) {
        notifyShown();
        setTitle(message);
        if (isEnabled) {
            showIcon();
            setItemTitle(getContext().getString(R.string.app_name));
            switchView.resetToNormal();
            moveHandToStart();
        } else {
            showIcon();
            setItemTitle(getContext().getString(R.string.app_name));
            setItemDescription(getContext().getString(R.string.hint_layout_item_description_disabled));
            moveHandToDisabled();
        }
        showButton();
    }

    /**
     * Leaves out FLAG_NOT_FOCUSABLE, so the window can take key focus and receive the back key
     * handled in dispatchKeyEvent.
     */
    public static WindowManager.LayoutParams getParams() {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.type = TouchLockCommons.getOverlayWindowType(false);
        lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        lp.format = PixelFormat.TRANSLUCENT;
        return lp;
    }

    private AnimatorSet getResetHandAnimatorSet() {
        // Uses the same offsets as moveHandToStart and moveHandToEnd, read from itemBackground
        // when the set is built; yHover lies 31dp below yStart.
        float x = itemBackground.getX() + dpToPx(282);
        float yStart = itemBackground.getY() + dpToPx(29);
        float offset = dpToPx(31);
        float yHover = yStart + offset;

        AnimatorSet moveDown = new AnimatorSet();
        moveDown.setDuration(400);
        moveDown.playTogether(ObjectAnimator.ofFloat(hand, "x", x), ObjectAnimator.ofFloat(hand, "y", yHover, yStart));

        AnimatorSet moveDown2 = new AnimatorSet();
        moveDown2.setDuration(400);
        moveDown2.playTogether(ObjectAnimator.ofFloat(hand, "x", x), ObjectAnimator.ofFloat(hand, "y", yHover, yStart));

        AnimatorSet moveUp2 = new AnimatorSet();
        moveUp2.setDuration(400);
        moveUp2.playTogether(ObjectAnimator.ofFloat(hand, "x", x), ObjectAnimator.ofFloat(hand, "y", yStart, yHover));

        AnimatorSet moveUp = new AnimatorSet();
        moveUp.setDuration(400);
        moveUp.playTogether(ObjectAnimator.ofFloat(hand, "x", x), ObjectAnimator.ofFloat(hand, "y", yStart, yHover));

        AnimatorSet hide = new AnimatorSet();
        hide.setDuration(100);
        hide.playTogether(ObjectAnimator.ofFloat(hand, "alpha", 1, 0));

        // Timeline in ms: hold 0-500, to yStart by 900, hold to 1000, to yHover by 1400, hold to
        // 1700, to yStart by 2100, hold to 2200, to yHover by 2600, fade out by 2700. The hand's
        // holds at yStart end at 1000 and 2200, when the switch flips start.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(alphaAnimator(hand, 500),
                moveDown,
                alphaAnimator(hand, 100),
                moveUp2,
                alphaAnimator(hand, 300),
                moveDown2,
                alphaAnimator(hand, 100),
                moveUp,
                hide);

        return animatorSet;
    }

    /**
     * Single-tap version: hold 0-500, up to yStart by 900, hold to 1000, back to yHover by 1400,
     * fade by 1500. The switch flip in switchToDisabledAnimator starts at 1000, as the hand
     * leaves.
     */
    private AnimatorSet getTurnOnHandAnimatorSet() {
        float x = itemBackground.getX() + dpToPx(282);
        float yStart = itemBackground.getY() + dpToPx(29);
        float offset = dpToPx(31);
        float yHover = yStart + offset;

        AnimatorSet moveDown = new AnimatorSet();
        moveDown.setDuration(400);
        moveDown.playTogether(ObjectAnimator.ofFloat(hand, "x", x), ObjectAnimator.ofFloat(hand, "y", yHover, yStart));

        AnimatorSet moveDown2 = new AnimatorSet();
        moveDown2.setDuration(400);
        moveDown2.playTogether(ObjectAnimator.ofFloat(hand, "x", x), ObjectAnimator.ofFloat(hand, "y", yStart, yHover));

        AnimatorSet hide = new AnimatorSet();
        hide.setDuration(100);
        hide.playTogether(ObjectAnimator.ofFloat(hand, "alpha", 1, 0));

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(alphaAnimator(hand, 500),
                moveDown,
                alphaAnimator(hand, 100),
                moveDown2,
                hide);

        return animatorSet;
    }

    /**
     * Converts with the screen density; for example, 282dp at density 2.0 gives 564px.
     */
    private float dpToPx(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getContext().getResources().getDisplayMetrics());
    }

    public static HintLayout inflate(LayoutInflater inflater, HintLayoutController listener) {
        // Inflating with a null parent means the XML root's layout params are not applied; the
        // window size comes from getParams instead.
        HintLayout layout =  (HintLayout) inflater.inflate(R.layout.layout_hint, null);
        layout.bindViews(listener);
        return layout;
    }

    /**
     * Animates alpha to the value the view had when the set was built, so in a sequence it acts as
     * a pause of the given length. On a replay after hide has left the hand at 0, this segment
     * fades the hand back in to that value.
     */
    private AnimatorSet alphaAnimator(View view, long duration) {
        AnimatorSet set = new AnimatorSet();
        set.setDuration(duration);
        set.playTogether(ObjectAnimator.ofFloat(view, "alpha", view.getAlpha()));
        return set;
    }

    /**
     * Timeline in ms: hold 0-1000, to normal 1000-1300 (callback onDisabled), hold to 2200, to
     * active 2200-2500 (callback onEnabled). It finishes before the 2700 ms hand timeline.
     */
    private AnimatorSet switchToEnabledAnimator(HintLayoutSwitchView.Callback callback) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(
                alphaAnimator(switchView, 1000),
                switchView.animateToNormal(300, callback),
                alphaAnimator(switchView, 900),
                switchView.animateToActive(300, callback)
        );
        return animatorSet;
    }

    /**
     * Hold 0-1000, then to active 1000-1300. The only caller passes a null callback, so the
     * description text does not change.
     */
    private AnimatorSet switchToDisabledAnimator(HintLayoutSwitchView.Callback callback) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(alphaAnimator(switchView, 1000), switchView.animateToActive(300, callback));
        return animatorSet;
    }

    private void notifyShown() {
        listener.register(this);
    }

    // Replays the animation two seconds after each run until the layout is dismissed.
    private class HintRunnable extends AnimatorListenerAdapter implements Runnable {
        /**
         * The set this runnable restarts. The constructor adds the runnable as its listener, so
         * the end of each run schedules the next one.
         */
        private AnimatorSet animatorSet;

        public HintRunnable(AnimatorSet animatorSet) {
            this.animatorSet = animatorSet;
            animatorSet.addListener(this);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (dismissed) {
                return;
            }
            // With the 2700 ms enabled hint, a new cycle starts about every 4.7 s.
            postDelayed(this, 2000);
        }

        @Override
        public void run() {
            if (dismissed) {
                return;
            }
            animatorSet.start();
        }
    }

    private void postHint(AnimatorSet animatorSet) {
        // Drops a pending start of the previous runnable so that only the newest hint is queued.
        // post defers the first run to a later main-thread pass.
        removeCallbacks(hintRunnable);
        hintRunnable = new HintRunnable(animatorSet);
        post(hintRunnable);
    }

    private void showEnabledHint() {
        AnimatorSet switchAnimator = switchToEnabledAnimator(new HintLayoutSwitchView.Callback() {
            @Override
            public void onEnabled() {
                setItemDescription(getContext().getString(R.string.hint_layout_item_description_enabled));
            }

            @Override
            public void onDisabled() {
                setItemDescription(getContext().getString(R.string.hint_layout_item_description_disabled));
            }
        });
        AnimatorSet resetAnimator = getResetHandAnimatorSet();
        AnimatorSet animatorSet = new AnimatorSet();
        // Runs both timelines in parallel; the whole set ends when the longer one, the hand's,
        // ends at 2700 ms.
        animatorSet.playTogether(switchAnimator, resetAnimator);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Each run ends with the switch active and the hand faded at yHover; restoring
                // that frame here makes every replay start the same way.
                switchView.resetToActive();
                moveHandToEnd();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The button appears only after the first full run, so tryDismiss cannot succeed
                // earlier.
                showButton();
            }
        });
        postHint(animatorSet);
    }

    private void setItemDescription(CharSequence itemDescriptionText) {
        itemDescription.setText(itemDescriptionText);
        itemDescription.setVisibility(View.VISIBLE);
    }

    private void setItemTitle(CharSequence itemTitleText) {
        itemTitle.setText(itemTitleText);
        itemTitle.setVisibility(View.VISIBLE);
    }

    private void setTitle(CharSequence titleText) {
        title.setText(titleText);
    }

    private void showButton() {
        button.setVisibility(View.VISIBLE);
        // Replaces the click listener on each call, so repeated calls still send a single
        // onShowingEnded per tap.
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onShowingEnded(HintLayout.this);
            }
        });
    }

    /**
     * The hover point yStart + 31dp, where both hand animations begin.
     */
    private void moveHandToEnd() {
        float x = itemBackground.getX() + dpToPx(282);
        float y = itemBackground.getY() + dpToPx(29) + dpToPx(31);
        hand.setX(x);
        hand.setY(y);
    }

    private void playTurnOnHint() {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(switchToDisabledAnimator(null), getTurnOnHandAnimatorSet());
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The switch goes back to normal each run so that it can flip to active again at
                // 1000 ms.
                switchView.resetToNormal();
                moveHandToEnd();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                showButton();
            }
        });
        postHint(animatorSet);
    }

    private void moveHandToDisabled() {
        float x = itemBackground.getX() + dpToPx(169);
        float y = itemBackground.getY() + dpToPx(35);
        hand.setX(x);
        hand.setY(y);
    }

    private void moveHandToStart() {
        float x = itemBackground.getX() + dpToPx(282);
        float y = itemBackground.getY() + dpToPx(29);
        hand.setX(x);
        hand.setY(y);
    }

    private void showIcon() {
        itemIcon.setVisibility(View.VISIBLE);
    }

    /**
     * TextUtils.equals is null-safe, so a null or unknown problem gets the generic title. For
     * "app_detect", an empty video-app label also falls back to the generic title.
     */
    public void showHintFor(boolean isEnabled, String problem) {
        if (TextUtils.equals("delay_lock_youtube", problem)) {
            showHint(isEnabled, getContext().getString(R.string.guide_permission_window_app_usage_stats_title_countdown_youtube));
        } else if (TextUtils.equals("app_detect", problem)) {
            String appName = TouchLockCommons.getInstalledVideoAppLabel();
            if (!TextUtils.isEmpty(appName)) {
                showHint(isEnabled, getContext().getString(R.string.guide_permission_window_app_usage_stats_title_1, appName));
            } else {
                showHint(isEnabled, getContext().getString(R.string.guide_permission_window_app_usage_stats_title_2, getContext().getString(R.string.app_name)));
            }
        } else {
            showHint(isEnabled, getContext().getString(R.string.guide_permission_window_app_usage_stats_title_2, getContext().getString(R.string.app_name)));
        }
    }

    public void showAccessibilityHint() {
        notifyShown();
        String appName = getContext().getString(R.string.app_name);
        String message = getContext().getString(R.string.guide_permission_window_accessibility_title, appName);
        setTitle(message);
        showIcon();
        setItemTitle(appName);
        moveHandToDisabled();
        showButton();
    }

    public void showTurnOnHint() {
        notifyShown();
        // Shows an empty title; the item row and the animated tap carry the message.
        setTitle("");
        showIcon();
        setItemTitle(getContext().getString(R.string.app_name));
        playTurnOnHint();
    }

    public void showAlertWindowHint() {
        notifyShown();
        // Unlike showTurnOnHint, it does not show the icon and uses the guide text as the item
        // title.
        setTitle("");
        setItemTitle(getContext().getString(R.string.permission_system_alert_window_dialog_settings_guide_text));
        playTurnOnHint();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returns true for both down and up of the back key, so it never reaches the default
        // handling. The controller is told only on up, once per press.
        if (KeyEvent.KEYCODE_BACK != event.getKeyCode()) {
            return super.dispatchKeyEvent(event);
        }
        if (KeyEvent.ACTION_UP == event.getAction()) {
            listener.onShowingStarted(this);
        }
        return true;
    }

    /**
     * The synchronized guard and the dismissed flag make repeat calls no-ops. A run still playing
     * will see dismissed when it ends and will not reschedule.
     */
    synchronized void tryDismiss() {
        if (dismissed || !isButtonVisible()) {
            return;
        }
        this.dismissed = true;
        removeCallbacks(hintRunnable);
        listener.unregisterAndRemove(this);
    }

    public void bindViews(HintLayoutController controller) {
        listener = controller;
        title = findViewById(R.id.title);
        itemBackground = findViewById(R.id.item_bg);
        itemIcon = findViewById(R.id.item_icon);
        itemTitle = findViewById(R.id.item_title);
        itemDescription = findViewById(R.id.item_description);
        switchView = findViewById(R.id.item_switch);
        hand = findViewById(R.id.hand);
        button = findViewById(R.id.btn);
    }

    public boolean isButtonVisible() {
        // The null check covers calls made before bindViews.
        return button != null && button.getVisibility() == View.VISIBLE;
    }

    @Subscribe
    public void onEvent(DelayState delayState) {
        // Forwards the bus event to the controller as the start of hiding; PositionState below
        // reports its end.
        listener.onHidingStarted(this);
    }

    public void showAccessibilityDisabled() {
        notifyShown();
        String appName = getContext().getString(R.string.accessibility_service_name);
        String message = getContext().getString(R.string.guide_permission_window_accessibility_title, appName);
        setTitle(message);
        setItemTitle(appName);
        setItemDescription(getContext().getString(R.string.hint_layout_item_description_disabled));
        moveHandToDisabled();
        showButton();
    }

    public void showAccessibilityEnabled() {
        notifyShown();
        String appName = getContext().getString(R.string.accessibility_service_name);
        // The format arguments wrap part of the title in a yellow font tag, which Html.fromHtml
        // turns into styled text.
        String message = getContext().getString(R.string.guide_permission_window_accessibility_reset_title,
                "<font color=#FFFF00>", "</font>", appName);
        setTitle(Html.fromHtml(message));
        setItemTitle(appName);
        // The first description, "enabled", is then swapped by the switch callbacks on each flip.
        setItemDescription(getContext().getString(R.string.hint_layout_item_description_enabled));
        showEnabledHint();
    }

    @Subscribe
    public void onEvent(PositionState state) {
        listener.onHidingEnded(this);
    }
}
