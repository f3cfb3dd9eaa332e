/*
 * Bottom overlay, 150 dp tall, that points the user to the fingerprint sensor with either a text
 * bubble or an arrow, animates it, and opens the backup unlock layout on a tap or an upward fling.
 * A main-looper handler carries the auto-dismiss timer (message 1) and the animation loop (message
 * 2). show and update set the hint type, text and flags; updateContent then redraws and, after
 * layout, picks the visible view as anchorView, which both the animation loop and the drag gesture
 * move. It must come from inflate, registers on the event bus in show, and tears down once in
 * dismiss.
 */
package com.quavinia.touchlock.lite.lock.layout;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavinia.touchlock.lite.MainApplication;
import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.WindowLayoutHelper;
import com.quavinia.touchlock.lite.lock.LockManager;
import com.quavinia.touchlock.lite.lock.event.CloseLayoutEvent;
import com.quavinia.touchlock.lite.lock.event.DelayState;
import com.quavinia.touchlock.lite.lock.event.ShowState;

import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.MotionEventCompat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FingerprintHintBubbleLayout extends RelativeLayout {
    private LinearLayout container;
    private TextView hintText;
    private View buttons;
    private ImageView arrow;
    private Handler handler;
    /**
     * When false, scheduleDismiss arms no timer and the bubble stays until closed.
     */
    private boolean autoHide;
    private boolean dismissed;
    /**
     * 2 shows text (the caller's or a default), 4 shows the authentication-failed text, 1 shows
     * only the arrow; any other value shows neither view.
     */
    private int hintType;
    private CharSequence text;
    private Animation shakeAnimation;
    private Animation bounceAnimation;
    /**
     * Requests one bounce before the repeating shake; cleared as soon as the bounce starts.
     */
    private boolean useBounce;
    private GestureDetectorCompat gestureDetector;
    /**
     * The visible bubble container or the arrow; null until the runnable posted by updateContent
     * has run.
     */
    private View anchorView;
    /**
     * Anchor's resting Y, recorded after layout and restored on release.
     */
    private float restY;
    /**
     * Upper bound for dragging, taken from this layout's own Y.
     */
    private float topY;
    /**
     * Guards dismissByTap so the backup unlock opens once, even if both a fling and a tap fire.
     */
    private boolean tapDismissed;

    public FingerprintHintBubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * NOT_TOUCH_MODAL lets touches outside the 150 dp bottom strip reach the windows behind it,
     * and NOT_FOCUSABLE keeps key input away from it.
     */
    public static WindowManager.LayoutParams getParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = TouchLockCommons.getOverlayWindowType(true);
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150f, MainApplication.getInstance().getResources().getDisplayMetrics());
        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        return params;
    }

    /**
     * Idempotent teardown: unregisters, cancels the timer and the animation loop, and removes the
     * window.
     */
    private synchronized void dismiss() {
        if (dismissed) return;
        dismissed = true;

        EventBus.getDefault().unregister(this);

        handler.removeMessages(1);
        handler.removeMessages(2);

        TouchLockCommons.removeOverlay(this, null);
    }

    public static FingerprintHintBubbleLayout inflate(LayoutInflater inflater) {
        FingerprintHintBubbleLayout layout = (FingerprintHintBubbleLayout) inflater.inflate(R.layout.layout_fingerprint_hint_bubble, null);
        layout.setupViews();
        return layout;
    }

    private void setupViews() {
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1: {
                        dismiss();
                        break;
                    }
                    // Animation tick. Without an anchor yet it retries in 500 ms. With a bounce
                    // pending it plays one bounce, whose end listener queues the next tick;
                    // otherwise it shakes and queues the next shake 2 s later, so shaking repeats
                    // until dismiss removes the message.
                    case 2: {
                        if (anchorView != null) {
                            anchorView.clearAnimation();

                            if (useBounce) {
                                anchorView.startAnimation(bounceAnimation);
                            } else {
                                anchorView.startAnimation(shakeAnimation);
                                sendEmptyMessageDelayed(2, 2000);
                            }
                        } else {
                            sendEmptyMessageDelayed(2, 500);
                        }
                        break;
                    }
                }
            }
        };
        container = findViewById(R.id.hint_text_container);
        hintText = findViewById(R.id.hint_text);
        buttons = findViewById(R.id.hint_buttons);
        arrow = findViewById(R.id.hint_arrow_container);

        {
            // Shake: up 10 dp and back over four 200 ms passes (the first plus 3 reversed
            // repeats), 800 ms in all, inside the 2 s gap.
            shakeAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -10f, getContext().getResources().getDisplayMetrics()));
            shakeAnimation.setRepeatCount(3);
            shakeAnimation.setRepeatMode(Animation.REVERSE);
            shakeAnimation.setDuration(200);
        }

        {
            // Bounce: up by 28% of the view's own height and back over two 600 ms passes; the
            // buttons are visible only while it runs, and its end hands over to the shake loop 1 s
            // later.
            bounceAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -0.28f);
            bounceAnimation.setRepeatCount(1);
            bounceAnimation.setRepeatMode(Animation.REVERSE);
            bounceAnimation.setDuration(600);
            bounceAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    buttons.setVisibility(VISIBLE);
                    // Clearing here makes the next tick shake instead of bouncing again.
                    useBounce = false;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    buttons.setVisibility(INVISIBLE);
                    handler.sendEmptyMessageDelayed(2, 1000);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }

        gestureDetector = new GestureDetectorCompat(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A negative velocityY is an upward fling.
                if (velocityY < 0) {
                    dismissByTap();
                }
                return super.onFling(e1, e2, velocityX, velocityY);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceY is the previous minus the current Y, so an upward drag is positive and
                // moves the anchor up at half the finger's speed, clamped between topY and restY.
                // Alpha is y over the travel span, floored at 0.2: with restY 100 and topY 0, y 50
                // gives 0.5 and y 10 gives 0.2.
                if (anchorView != null) {
                    anchorView.clearAnimation();
                    // Follow the drag between the layout top and the resting position, fading out upwards
                    float y = Math.max(Math.min(anchorView.getY() - distanceY / 2, restY), topY);
                    anchorView.setY(y);
                    anchorView.setAlpha(Math.max(y / (restY - topY), 0.2f));
                }
                return super.onScroll(e1, e2, distanceX, distanceY);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Any single tap on the layout counts the same as an upward fling.
                dismissByTap();

                return super.onSingleTapUp(e);
            }
        });
    }

    /**
     * Restarts the animation loop half a second from now, dropping any tick already queued so that
     * only one loop runs.
     */
    private void scheduleAnimation() {
        handler.removeMessages(2);
        handler.sendEmptyMessageDelayed(2, 500);
    }

    /**
     * Rearms auto-dismiss at 4 s for text hint type 2 and at 2 s for other types; with autoHide
     * off, any pending timer is only cancelled.
     */
    private void scheduleDismiss() {
        handler.removeMessages(1);
        if (autoHide) {
            handler.sendEmptyMessageDelayed(1, 2 == hintType ? 4000 : 2000);
        }
    }

    /**
     * Resets animations, visibility, text size and line limit before applying the type, so nothing
     * from the previous hint carries over.
     */
    private void updateContent() {
        container.clearAnimation();
        arrow.clearAnimation();

        container.setVisibility(GONE);
        arrow.setVisibility(GONE);
        hintText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        hintText.setMaxLines(2);

        switch (hintType) {
            case 2: {
                hintText.setText(TextUtils.isEmpty(text) ? getContext().getText(R.string.lock_fingerprint_hint_text) : text);
                hintText.setBackgroundResource(R.drawable.fingerprint_hint_bubble_bg);

                container.setVisibility(VISIBLE);
                break;
            }
            case 1: {
                arrow.setVisibility(VISIBLE);
                break;
            }
            case 4: {
                hintText.setText(R.string.lock_fingerprint_hint_text_authentication_failed);
                hintText.setBackgroundResource(R.drawable.fingerprint_authentication_failed_bubble_bg);

                container.setVisibility(VISIBLE);
                break;
            }
        }

        // Deferred until after layout, because line count and Y positions are only known then:
        // two-line text shrinks from 16 to 13 dp, and the visible view becomes the anchor with its
        // current Y as rest. When neither view is visible, the arrow is still chosen.
        post(new Runnable() {
            @Override
            public void run() {
                if (container.getVisibility() == VISIBLE) {
                    if (hintText.getLineCount() > 1) {
                        hintText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                    }

                    anchorView = container;
                } else {
                    anchorView = arrow;
                }

                restY = anchorView.getY();
                topY = FingerprintHintBubbleLayout.this.getY();
            }
        });
    }

    /**
     * Passes the current text on as the backup layout's hint.
     */
    private synchronized void dismissByTap() {
        if (tapDismissed) return;
        tapDismissed = true;

        dismiss();

        WindowLayoutHelper.showFingerprintBackupUnlock(text);
    }

    @Subscribe
    public void onEvent(CloseLayoutEvent event) {
        dismiss();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN: {
                handler.removeMessages(1);
                break;
            }
            case MotionEvent.ACTION_UP: {
                scheduleDismiss();

                if (anchorView != null && !tapDismissed) {
                    anchorView.setY(restY);
                    anchorView.setAlpha(1);

                    scheduleAnimation();
                }
                break;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * ShowState is posted before registering, so overlays already listening close while this one
     * does not receive its own post. With no lock session it closes instead of showing.
     */
    public void show(int hintType, boolean autoHide, boolean useBounce, CharSequence text) {
        EventBus.getDefault().post(new ShowState());
        EventBus.getDefault().register(this);

        LockManager lockManager = LockManager.getInstance();
        if (lockManager.hasCurrent()) {
            this.hintType = hintType;
            this.autoHide = autoHide;
            this.text = text;
            this.useBounce = useBounce;
            updateContent();
            scheduleDismiss();
            scheduleAnimation();
        } else {
            dismiss();
        }
    }

    /**
     * Type 2 replaces the text and the bounce flag. Type 4 switches to the failure text but keeps
     * the old text for dismissByTap. Any other type leaves the content as it is. In every case
     * autoHide, the dismiss timer and the animation loop are reset.
     */
    public void update(int hintType, boolean autoHide, boolean useBounce, CharSequence text) {
        switch (hintType) {
            case 2: {
                this.hintType = hintType;
                this.text = text;
                this.useBounce = useBounce;
                updateContent();
                break;
            }
            case 4: {
                this.hintType = hintType;
                updateContent();
                break;
            }
        }

        this.autoHide = autoHide;
        scheduleDismiss();
        scheduleAnimation();
    }

    @Subscribe
    public void onEvent(DelayState event) {
        dismiss();
    }

    @Subscribe
    public void onEvent(ShowState event) {
        dismiss();
    }
}
