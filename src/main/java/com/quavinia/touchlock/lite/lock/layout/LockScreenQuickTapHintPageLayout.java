/*
 * Full-screen overlay hint page for the quick-tap method whose icon sends taps back to the lock
 * screen over the EventBus. create inflates it and bindViews places the icon at the same biased
 * position as LockScreenLayout's container and fills in the highlighted text. postHintRequest
 * posts HideState and then registers the page. The page closes on CloseLayoutEvent, or when one of
 * its ExitState posts finds no subscriber, through a dismiss that runs only once.
 */
package com.quavinia.touchlock.lite.lock.layout;

import android.content.Context;
import android.graphics.PixelFormat;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.quavinia.touchlock.lite.IconFontTextView;
import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.lock.LockUtils;
import com.quavinia.touchlock.lite.lock.event.CloseLayoutEvent;
import com.quavinia.touchlock.lite.lock.event.ExitState;
import com.quavinia.touchlock.lite.lock.event.HideState;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.NoSubscriberEvent;

public class LockScreenQuickTapHintPageLayout extends ConstraintLayout {
    /**
     * Guard that keeps dismiss from unregistering or removing the overlay twice.
     */
    private boolean dismissed;

    /**
     * Dynamically load this view.
     *
     * @param inflater  {@link LayoutInflater} instance
     * @return {@link LockScreenQuickTapHintPageLayout} instance
     */
    public static LockScreenQuickTapHintPageLayout create(final LayoutInflater inflater) {
        LockScreenQuickTapHintPageLayout parentView
                = (LockScreenQuickTapHintPageLayout) inflater.inflate(R.layout.layout_lock_screen_quick_tap_hint_page, null);
        parentView.bindViews();
        return parentView;
    }

    /**
     * Unlike LockScreenLayout, the screen is always kept on and the window is always
     * non-focusable.
     */
    public static WindowManager.LayoutParams getParams() {
        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
        windowParams.type = TouchLockCommons.getOverlayWindowType(true);
        windowParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.format = PixelFormat.TRANSLUCENT;
        return windowParams;
    }

    public LockScreenQuickTapHintPageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void bindViews() {
        View quickTapContainer = findViewById(R.id.quick_tap_container);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) quickTapContainer.getLayoutParams();
        params.horizontalBias = LockUtils.getHorizontalRatio();
        params.verticalBias = LockUtils.getVerticalRatio();
        quickTapContainer.setLayoutParams(params);

        IconFontTextView quickTapIcon = findViewById(R.id.quick_tap_icon);
        quickTapIcon.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                // A registered LockScreenLayout handles this through onQuickTapClicked.
                EventBus.getDefault().post(new ExitState());
            }
        });

        TextView content = findViewById(R.id.content);
        // Supplies opening and closing blue font tags for two highlighted spans in the page text.
        content.setText(Html.fromHtml(String.format(TouchLockCommons.getQuickTapPageText(),
                "<font color=#4DADEF>", "</font>", "<font color=#4DADEF>", "</font>")));
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CloseLayoutEvent ignored) {
        dismiss();
    }

    synchronized void dismiss() {
        if (dismissed) {
            return;
        }

        dismissed = true;

        EventBus.getDefault().unregister(this);
        TouchLockCommons.removeOverlay(this, null);
    }

    public void postHintRequest() {
        EventBus.getDefault().post(new HideState());
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NoSubscriberEvent eventProxy) {
        // EventBus posts NoSubscriberEvent for an event that nobody receives; an ExitState with no
        // lock screen to handle it closes this page.
        if (eventProxy.originalEvent instanceof ExitState) {
            dismiss();
        }
    }
}
