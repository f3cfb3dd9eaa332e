/*
 * Chooses an ad controller for a call-protect placement and fills a container with that
 * controller's ad. It also has two static helpers that slide a view up or down by its own height.
 * showAd maps the placement to a controller from AdManager, then tries the native large, native
 * small and banner paths in that order. The banner path wraps the AdView in an inflated container
 * and swaps it in for whatever the container held. slideOutAndRemove and slideIn do not depend on
 * the ad path and only animate translationY over 200 ms.
 */
package com.quavinia.touchlock.lite.lock.layout;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.ad.AdManager;
import com.quavinia.touchlock.lite.ad.AdRequestTracker;
import com.quavinia.touchlock.lite.ad.BaseAdController;

class AdBannerPresenter {

    interface AdHost {
    }

    AdBannerPresenter(AdHost host) {
    }

    private boolean showNativeLarge(BaseAdController controller, ViewGroup container, String placement) {
        return false;
    }

    private boolean showNativeSmall(BaseAdController controller, ViewGroup container, String placement) {
        return false;
    }

    private boolean showBanner(BaseAdController controller, final ViewGroup container, String placement) {
        // The anonymous AdRequestTracker subclass tags the request with the placement and
        // "admob_banner". A null view means nothing is shown and the container keeps its old
        // content.
        AdView adView = controller.getView(new AdRequestTracker(false, placement, "admob_banner") {
        });
        if (null != adView) {
            replaceContent(container, wrapInBannerContainer(container.getContext(), adView));
            return true;
        }
        return false;
    }

    private View wrapInBannerContainer(Context context, View banner) {
        // Inflated with a null parent, so the root's layout params come from the addView call in
        // replaceContent rather than from the layout file.
        View container = LayoutInflater.from(context).inflate(R.layout.layout_call_protect_ad_banner_container, null);
        ViewGroup adContent = container.findViewById(R.id.ad_content);
        adContent.addView(banner, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return container;
    }

    private void replaceContent(ViewGroup container, View newAdView) {
        // Clearing first keeps at most one ad in the container when showAd runs again for it.
        container.removeAllViews();
        container.addView(newAdView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public static void slideOutAndRemove(final View view, View be_animated_view) {
        // Slides from the current position down by the view's own height. A view not yet laid out
        // has height 0 and does not move, but the overlay is still removed when the 200 ms run
        // ends.
        Animator animator = ObjectAnimator.ofFloat(be_animated_view, View.TRANSLATION_Y, 0, be_animated_view.getHeight());
        animator.setDuration(200);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The overlay removed is view, not the animated child. Android also calls
                // onAnimationEnd after a cancel, so a cancelled slide still removes it.
                TouchLockCommons.removeOverlay(view, null);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    public static void slideIn(View view) {
        Animator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, view.getHeight(), 0);
        animator.setDuration(200);
        animator.start();
    }

    boolean showAd(ViewGroup container, String placements) {

        BaseAdController adController;
        // String.valueOf turns a null placement into "null", which reaches default, so showAd
        // returns false instead of throwing.
        switch (String.valueOf(placements)) {
            case "call_protect_missed_call_ad":
                adController = AdManager.getInstance().getMissedCallAd();
                break;

            case "call_protect_note_ad":
                adController = AdManager.getInstance().getCallEndAd();
                break;

            default:
                adController = null;
        }
        if (null == adController) {
            return false;
        }

        // Native formats need supportsDisplay while the banner needs isLoaded. The first matching
        // branch decides, so a controller that reports both native large and banner never reaches
        // showBanner.
        if (adController.isNativeLarge() && adController.supportsDisplay()) {
            return showNativeLarge(adController, container, placements);

        } else if (adController.isNativeSmall() && adController.supportsDisplay()) {
            return showNativeSmall(adController, container, placements);

        } else if (adController.isBanner() && adController.isLoaded()) {
            return showBanner(adController, container, placements);
        }

        return false;
    }
}
