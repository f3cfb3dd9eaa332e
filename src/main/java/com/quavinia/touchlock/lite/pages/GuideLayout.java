/*
 * Guide page that loops a Lottie animation and fades two captions in and out as the animation
 * progresses. setupViews must run first to find the views and load the animation asset.
 * onPageShown restarts playback from 0 and starts a poller that checks progress every 250 ms;
 * onPageStarted cancels both. At each start and repeat, an animator listener makes both captions
 * invisible again. The poller compares each caption's alpha with exactly 0 or 1, so a caption that
 * is mid-fade is left alone until the fade ends.
 */
package com.quavinia.touchlock.lite.pages;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.TouchLockCommons;

public class GuideLayout extends BasePageLayout {
    TextView titleView;
    TextView contentView;
    LottieAnimationView animView;

    // Shows and hides the captions according to the animation progress.
    Runnable progressChecker = new Runnable() {
        @Override
        public void run() {
            // Progress runs from 0 to 1 and is scaled to percent. Bands are tested from the
            // highest down, so each tick acts on one band only. Example: 60 falls in the 58 band
            // and shows the unlock title if it is hidden.
            float progress = animView.getProgress() * 100;
            // From 98 to the end of the loop, both captions fade out before the restart resets
            // them.
            if (progress >= 98) {
                // end
                if (titleView.getAlpha() == 1) {
                    fadeOutTitle();
                }

                if (contentView.getAlpha() == 1) {
                    fadeOutContent();
                }
            } else if (progress >= 85) {
                if (contentView.getAlpha() == 0) {
                    showContent(R.string.guide_content_unlocked);
                }
            } else if (progress >= 58) {
                if (titleView.getAlpha() == 0) {
                    showTitle(R.string.guide_title_how_to_unlock);
                }
            } else if (progress >= 53) {
                if (titleView.getAlpha() == 1) {
                    fadeOutTitle();
                }

                if (contentView.getAlpha() == 1) {
                    fadeOutContent();
                }
            } else if (progress >= 43) {
                if (contentView.getAlpha() == 0) {
                    showContent(R.string.guide_content_enabled);
                }
            } else if (progress >= 1) {
                if (titleView.getAlpha() == 0) {
                    showTitle(R.string.guide_title_how_to_enable);
                }
            }

            // Always reschedules itself, so polling continues until startAnimation or
            // stopAnimation removes it.
            postDelayed(this, 250);
        }
    };

    public GuideLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onPageStarted() {
        stopAnimation();
    }

    @Override
    public void onPageStopped() {

    }

    @Override
    public void onPageShown() {
        startAnimation();
    }

    /**
     * Content fades over 60 ms and the title over 100 ms. Each fade starts from a fixed value, not
     * from the view's current alpha.
     */
    void fadeOutContent() {
        ObjectAnimator animator = ObjectAnimator.ofFloat(contentView, "alpha", 1, 0);
        animator.setDuration(60);
        animator.start();
    }

    @Override
    public CharSequence getTitle() {
        return getContext().getText(R.string.guide_intro);
    }

    void fadeOutTitle() {
        ObjectAnimator animator = ObjectAnimator.ofFloat(titleView, "alpha", 1, 0);
        animator.setDuration(100);
        animator.start();
    }

    public void setupViews() {
        titleView = findViewById(R.id.title);
        contentView = findViewById(R.id.content);

        animView = findViewById(R.id.ani_view);
        animView.setLayerType(LAYER_TYPE_HARDWARE, null);
        // With infinite restart, progress wraps to 0 on each loop and onAnimationRepeat hides both
        // captions, so the poller's bands fire again.
        animView.setRepeatCount(LottieDrawable.INFINITE);
        animView.setRepeatMode(LottieDrawable.RESTART);
        animView.setImageAssetsFolder("images/");
        animView.setAnimation("ani_guide.json");
        animView.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationRepeat(Animator animation) {
                titleView.setAlpha(0);
                contentView.setAlpha(0);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                titleView.setAlpha(0);
                contentView.setAlpha(0);
            }
        });

        findViewById(R.id.web_guide).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the webUserTutorial remote config string as a URI and opens it in a custom
                // tab.
                TouchLockCommons.openCustomTab(getContext(), Uri.parse(RemoteConfigManager.getInstance().getRemoteConfig().getString("webUserTutorial")));
            }
        });
    }

    void startAnimation() {
        animView.playAnimation();
        // Setting progress to 0 after play makes every showing start the loop from the beginning.
        animView.setProgress(0);
        // Removing any pending poller before posting keeps a second showing from running two
        // pollers at once.
        removeCallbacks(progressChecker);
        post(progressChecker);
    }

    void showContent(int resId) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(contentView, "alpha", 0, 1);
        animator.setDuration(60);
        animator.start();
        contentView.setText(resId);
    }

    void showTitle(int resId) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(titleView, "alpha", 0, 1);
        animator.setDuration(100);
        animator.start();
        titleView.setText(resId);
    }

    void stopAnimation() {
        animView.cancelAnimation();
        removeCallbacks(progressChecker);
    }

    @Override
    public int getBgColorResId() {
        return R.color.primary_color_blue;
    }

    @Override
    public int getPage() {
        return 1;
    }
}
