/*
 * Static entry points that put lock, unlock, call-protect, hint and animation overlays on screen.
 * Each show method inflates its layout with the application's LayoutInflater, takes WindowManager
 * params from the layout's own static factory, and passes both to TouchLockCommons together with a
 * callback. With addOrReplaceOverlay the callback starts or fills the view in onAdded and, where
 * overridden, only refreshes data in onReplaced; with addOverlayView it starts the new view and
 * dismisses the one it replaced. Methods tied to a lock first ask LockManager for a current
 * session and otherwise remove that overlay class. The class keeps no state of its own.
 */
package com.quavinia.touchlock.lite;

import android.animation.Animator;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.quavinia.touchlock.lite.analytics.AnalyticsLogger2;
import com.quavinia.touchlock.lite.call.CallTypeBase;
import com.quavinia.touchlock.lite.lock.LockManager;
import com.quavinia.touchlock.lite.lock.LockSession;
import com.quavinia.touchlock.lite.lock.event.SwipeState;
import com.quavinia.touchlock.lite.lock.layout.AnimationLayoutButtonSide;
import com.quavinia.touchlock.lite.lock.layout.AnimationLayoutButtonSideLock;
import com.quavinia.touchlock.lite.lock.layout.AnimationLayoutQuickTapIcon;
import com.quavinia.touchlock.lite.lock.layout.BaseAnimatedLayout;
import com.quavinia.touchlock.lite.lock.layout.CallProtectLayout;
import com.quavinia.touchlock.lite.lock.layout.CallProtectSeaweedCallEndLayout;
import com.quavinia.touchlock.lite.lock.layout.CallProtectSeaweedMissedCallLayout;
import com.quavinia.touchlock.lite.lock.layout.CountdownLayout;
import com.quavinia.touchlock.lite.lock.layout.FingerprintBackupUnlockLayout;
import com.quavinia.touchlock.lite.lock.layout.FingerprintHintBubbleLayout;
import com.quavinia.touchlock.lite.lock.layout.HideSystemBarLayoutCountdown;
import com.quavinia.touchlock.lite.lock.layout.HideSystemBarLayoutLockScreen;
import com.quavinia.touchlock.lite.lock.layout.HideSystemBarLayoutLockVirtualKey;
import com.quavinia.touchlock.lite.lock.layout.HintLayout;
import com.quavinia.touchlock.lite.lock.layout.HintLayoutController;
import com.quavinia.touchlock.lite.lock.layout.LockScreenHintBubbleLayout;
import com.quavinia.touchlock.lite.lock.layout.LockScreenLayout;
import com.quavinia.touchlock.lite.lock.layout.LockScreenQuickTapHintPageLayout;
import com.quavinia.touchlock.lite.lock.layout.LockSoftKeyQuickTapHintBubbleLayout;
import com.quavinia.touchlock.lite.lock.layout.LockVirtualKeyQuickTapHintSeaweedLayout;
import com.quavinia.touchlock.lite.lock.layout.UnlockLoadingLayout;
import com.quavinia.touchlock.lite.lock.layout.UnlockPincodeLayout;
import com.quavinia.touchlock.lite.lock.layout.UnlockSeaweedLayout;
import com.quavinia.touchlock.lite.lock.layout.UnlockSummaryLayout;
import com.quavinia.touchlock.lite.setting.PermissionMonitor;
import com.quavinia.touchlock.lite.widget.ClickableToastLayout;
import com.quavinia.touchlock.lite.widget.ScrollWindowLayout;

import org.greenrobot.eventbus.EventBus;

public class WindowLayoutHelper {

    public static void showUnlockPincode(final LockSession session, final String hint) {
        // The hint text is handed over at inflate time; the session is attached only later, once
        // the view is on screen.
        final UnlockPincodeLayout unlockPincode = UnlockPincodeLayout.inflate(getInflater(), hint);
        // Window params depend on the session's tapToUnlock policy and whether the session is
        // acknowledged.
        WindowManager.LayoutParams params = UnlockPincodeLayout.createLayoutParams(session.getLockPolicy().tapToUnlock, session.isAcknowledged());
        TouchLockCommons.addOrReplaceOverlay(unlockPincode, params, new TouchLockCommons.ViewAddOrReplaceCallback<UnlockPincodeLayout>() {
            @Override
            public void onAdded(UnlockPincodeLayout view, WindowManager.LayoutParams params) {
                // Only onAdded is overridden here, so attach with the params and session happens
                // only when the view is newly added.
                view.attach(params, session);
            }
        });
    }

    public static void showUnlockSeaweed(final String message) {
        UnlockSeaweedLayout unlockSeaweed = UnlockSeaweedLayout.inflate(getInflater());
        WindowManager.LayoutParams params = UnlockSeaweedLayout.getParams();
        TouchLockCommons.addOrReplaceOverlay(unlockSeaweed, params, new TouchLockCommons.ViewAddOrReplaceCallback<UnlockSeaweedLayout>() {
            @Override
            public void onReplaced(UnlockSeaweedLayout view, UnlockSeaweedLayout oldReplacedView) {
                // On replacement only the message is updated; registerEvents is not called a
                // second time.
                view.showMessageFor(message);
            }

            @Override
            public void onAdded(UnlockSeaweedLayout view, WindowManager.LayoutParams params) {
                view.showMessageFor(message);
                // Events are registered only in the add path, after the message is shown.
                view.registerEvents();
            }
        });
    }

    public static void showUnlockSummary(final int layoutMode) {
        // layoutMode matters only to inflate; the params do not depend on it.
        UnlockSummaryLayout unlockSummary = UnlockSummaryLayout.inflate(getInflater(), layoutMode);
        WindowManager.LayoutParams params = UnlockSummaryLayout.getParams();
        TouchLockCommons.addOrReplaceOverlay(unlockSummary, params, new TouchLockCommons.ViewAddOrReplaceCallback<UnlockSummaryLayout>() {
            @Override
            public void onAdded(UnlockSummaryLayout view, WindowManager.LayoutParams params) {
                // The entry animation plays only when the view is newly added.
                view.playEntryAnimation();
            }
        });
    }

    /**
     * Get the LayoutInflater instance.
     */
    private static LayoutInflater getInflater() {
        // Built from the application instance, so every overlay is inflated without an Activity
        // context.
        return LayoutInflater.from(MainApplication.getInstance());
    }

    /**
     * Remove the overlays of all lock layouts.
     */
    public static void registerLayoutClasses() {
        @SuppressWarnings("unchecked")
        Class<? extends View>[] layouts = new Class[]{
                CountdownLayout.class,
                FingerprintBackupUnlockLayout.class,
                FingerprintHintBubbleLayout.class,
                HideSystemBarLayoutCountdown.class,
                HideSystemBarLayoutLockScreen.class,
                HideSystemBarLayoutLockVirtualKey.class,
                LockScreenHintBubbleLayout.class,
                LockScreenLayout.class,
                LockScreenQuickTapHintPageLayout.class,
                LockSoftKeyQuickTapHintBubbleLayout.class,
                LockVirtualKeyQuickTapHintSeaweedLayout.class,
        };
        // One removeOverlayByClass call per listed class; both callbacks ignore the outcome, so an
        // onError report for one class does not stop the loop.
        for (Class<? extends View> viewClass : layouts) {
            TouchLockCommons.removeOverlayByClass(viewClass, new TouchLockCommons.ViewRemoveCallback() {
                @Override
                public void onRemoved(String viewName) {
                    // Do nothing.
                }

                @Override
                public void onError(String viewName) {
                    // Do nothing.
                }
            });
        }
    }

    /**
     * 显示解锁动画。
     *
     * @param session   当前锁屏会话。
     * @param showLabel 是否显示标签。
     */
    public static void showAnimatedUnlock(LockSession session, boolean showLabel) {
        // The quick-tap icon is used only when the session covers the screen and its unlock method
        // is quick tap. Example: screen scope with fingerprint unlock goes to the else branch,
        // which uses the side button animation with params for screen scope.
        if (session.isScopeScreen() && TextUtils.equals("unlock_method_quick_tap", session.getUnlockMethod())) {
            AnimationLayoutQuickTapIcon qtUnlock = AnimationLayoutQuickTapIcon.inflate(getInflater(), "animation_unlock", showLabel);
            WindowManager.LayoutParams params = BaseAnimatedLayout.getParams(true);
            // addOverlayView rather than addOrReplaceOverlay: the new animation starts in onAdded,
            // and any view it replaced is told to dismiss.
            TouchLockCommons.addOverlayView(qtUnlock, params, new TouchLockCommons.ViewAddCallback<AnimationLayoutQuickTapIcon>() {
                @Override
                public void onAdded(AnimationLayoutQuickTapIcon view, WindowManager.LayoutParams params) {
                    view.start();
                }

                @Override
                public void onReplaced(AnimationLayoutQuickTapIcon replacedView) {
                    replacedView.dismiss();
                }
            });
        } else {
            AnimationLayoutButtonSide unlock = AnimationLayoutButtonSide.inflate(getInflater(), "animation_unlock", session.isScopeScreen(), showLabel);
            // The params follow the session's scope, so a non-screen scope gets getParams(false).
            WindowManager.LayoutParams params = BaseAnimatedLayout.getParams(session.isScopeScreen());
            TouchLockCommons.addOverlayView(unlock, params, new TouchLockCommons.ViewAddCallback<AnimationLayoutButtonSide>() {
                @Override
                public void onAdded(AnimationLayoutButtonSide view, WindowManager.LayoutParams params) {
                    view.start();
                }

                @Override
                public void onReplaced(AnimationLayoutButtonSide replacedView) {
                    replacedView.dismiss();
                }
            });
        }
    }


    /**
     * Called by showCallProtect once the call-protect overlay has been newly added and shown.
     */
    public interface Callback {
        void onFinished();
    }

    /***
     *显示  call protect.
     *
     * @param callType           来电的类型
     * @param finishCallback     回调； 成功显示后调用
     */
    public static void showCallProtect(final CallTypeBase callType, final Callback finishCallback) {
        CallProtectLayout callProtect = CallProtectLayout.inflate(getInflater());
        WindowManager.LayoutParams params = CallProtectLayout.getParams();
        TouchLockCommons.addOrReplaceOverlay(callProtect, params, new TouchLockCommons.ViewAddOrReplaceCallback<CallProtectLayout>() {
            @Override
            public void onReplaced(CallProtectLayout view, CallProtectLayout oldReplacedView) {
                // On replacement only the call data is refreshed; show and finishCallback are
                // skipped, so the callback fires for new views only.
                view.setData(callType);
            }

            @Override
            public void onAdded(CallProtectLayout view, WindowManager.LayoutParams params) {
                // show runs before setData; the optional finishCallback fires last, and a null
                // callback is skipped.
                view.show();
                view.setData(callType);
                if (finishCallback != null) {
                    finishCallback.onFinished();
                }
            }
        });
    }

    /**
     * 显示未接来电海藻.
     *
     * @param number 未接来电号码
     */
    public static void showMissedCallSeaweed(String number) {
        // The number goes into create; show runs only when the view is newly added.
        CallProtectSeaweedMissedCallLayout missedCallSeaweed = CallProtectSeaweedMissedCallLayout.create(getInflater(), number);
        WindowManager.LayoutParams params = CallProtectSeaweedMissedCallLayout.getParams();
        TouchLockCommons.addOrReplaceOverlay(missedCallSeaweed, params, new TouchLockCommons.ViewAddOrReplaceCallback<CallProtectSeaweedMissedCallLayout>() {
            @Override
            public void onAdded(CallProtectSeaweedMissedCallLayout view, WindowManager.LayoutParams params) {
                view.show();
            }
        });
    }

    /**
     * 显示通话后海藻.
     *
     * @param number   号码
     * @param duration 通话时长
     * @param level    等级
     */
    public static void showCallEndSeaweed(final String number, final long duration, final int level) {
        // Number, duration and level are fixed at creation; onDisplayed runs only when the view is
        // newly added.
        CallProtectSeaweedCallEndLayout callEndSeaweed = CallProtectSeaweedCallEndLayout.create(getInflater(), number, duration, level);
        WindowManager.LayoutParams params = CallProtectSeaweedCallEndLayout.getParams();
        TouchLockCommons.addOrReplaceOverlay(callEndSeaweed, params, new TouchLockCommons.ViewAddOrReplaceCallback<CallProtectSeaweedCallEndLayout>() {
            @Override
            public void onAdded(CallProtectSeaweedCallEndLayout view, WindowManager.LayoutParams params) {
                view.onDisplayed();
            }
        });
    }

    /**
     * 显示可点击的 toast 提示。
     *
     * @param message      提示文本。
     * @param action       动作文本。
     * @param onClickHint  动作监听。
     * @param closeOnClick 点击后关闭。
     * @param viewTag      View 的 tag。
     */
    public static void showClickableToast(final CharSequence message, final CharSequence action, final View.OnClickListener onClickHint, final int closeOnClick, String viewTag) {
        ClickableToastLayout toast = ClickableToastLayout.inflate(getInflater());
        // viewTag shapes the window params rather than the view itself.
        WindowManager.LayoutParams params = ClickableToastLayout.createParams(viewTag);
        TouchLockCommons.addOrReplaceOverlay(toast, params, new TouchLockCommons.ViewAddOrReplaceCallback<ClickableToastLayout>() {
            @Override
            public void onAdded(ClickableToastLayout view, WindowManager.LayoutParams params) {
                // All four values are forwarded unchanged, closeOnClick included, which stays an
                // int.
                view.show(message, action, onClickHint, closeOnClick);
            }
        });
    }


    /**
     * 在锁屏界面显示指纹解锁的 hint.
     *
     * @param hint 提示文字
     */
    public static void showFingerprintBackupUnlock(final CharSequence hint) {
        // Check if lock controller has current session.
        if (LockManager.getInstance().hasCurrent()) {
            // Lock controller has current session, display backup unlock view.
            FingerprintBackupUnlockLayout view = FingerprintBackupUnlockLayout.inflate(getInflater());
            // Reached only while LockManager reports a current session; without one, the else
            // branch removes any existing instance of this layout instead.
            WindowManager.LayoutParams params = FingerprintBackupUnlockLayout.getParams();
            TouchLockCommons.addOrReplaceOverlay(view, params, new TouchLockCommons.ViewAddOrReplaceCallback<FingerprintBackupUnlockLayout>() {
                @Override
                public void onReplaced(FingerprintBackupUnlockLayout view, FingerprintBackupUnlockLayout oldReplacedView) {
                    // A replaced view keeps its state and only gets the new hint, whereas a new
                    // one goes through show.
                    view.updateHint(hint);
                }

                @Override
                public void onAdded(FingerprintBackupUnlockLayout view, WindowManager.LayoutParams params) {
                    view.show(hint);
                }
            });
            // Posted on the default EventBus right after the add-or-replace request, outside the
            // callback, on every call that finds a session.
            EventBus.getDefault().post(new SwipeState());
        } else {
            // Lock controller has no current session, remove the view.
            TouchLockCommons.removeOverlayByClass(FingerprintBackupUnlockLayout.class, null);
        }
    }

    /**
     *         在锁屏界面显示指纹提示.
     *
     * @param hint     提示 hint
     * @param autoHide 是否自动隐藏
     *                        <p>
     *                        Display the text hint bubble on lock screen.
     */
    public static void showFingerprintHint(int hint, boolean autoHide) {
        // Delegates with bounce false and no custom text.
        showFingerprintHintInternal(hint, autoHide, false, null);
    }

    /**
     * 在锁屏界面显示指纹提示.
     *
     * @param hint     提示 hint
     * @param autoHide 是否自动隐藏
     * @param bounce   是否弹跳
     *                 <p>
     *                 Display the text hint bubble on lock screen.
     */
    public static void showFingerprintHintWithFlag(int hint, boolean autoHide, boolean bounce) {
        // Same as showFingerprintHint but with a caller-chosen bounce; the custom text is still
        // null.
        showFingerprintHintInternal(hint, autoHide, bounce, null);
    }

    /**
     * 在锁屏界面显示指纹提示.
     *
     * @param hint     提示 hint
     * @param autoHide 是否自动隐藏
     * @param bounce   是否弹跳
     * @param hintText 自定义字符串。
     *                 <p>
     *                 Display the text hint bubble on lock screen.
     */
    private static void showFingerprintHintInternal(final int hint, final boolean autoHide, final boolean bounce, final CharSequence hintText) {
        // Check if lock controller has current session.
        if (LockManager.getInstance().hasCurrent()) {
            // Lock controller has current session, display the hint.
            FingerprintHintBubbleLayout view = FingerprintHintBubbleLayout.inflate(getInflater());
            // Shown only while a lock session exists; otherwise the else branch removes the bubble
            // by class.
            WindowManager.LayoutParams params = FingerprintHintBubbleLayout.getParams();
            TouchLockCommons.addOrReplaceOverlay(view, params, new TouchLockCommons.ViewAddOrReplaceCallback<FingerprintHintBubbleLayout>() {
                @Override
                public void onReplaced(FingerprintHintBubbleLayout view, FingerprintHintBubbleLayout oldReplacedView) {
                    // A replaced bubble gets update with the same four arguments that a new one
                    // passes to show.
                    view.update(hint, autoHide, bounce, hintText);
                }

                @Override
                public void onAdded(FingerprintHintBubbleLayout view, WindowManager.LayoutParams params) {
                    view.show(hint, autoHide, bounce, hintText);
                }
            });

        } else {
            // Lock controller has no current session, remove the view.
            TouchLockCommons.removeOverlayByClass(FingerprintHintBubbleLayout.class, null);
        }
    }

    /**
     * 显示 hint 页面。
     *
     * @param hintLayoutControl 提示页面的控制器。
     */
    public static void showHint(String message, HintLayoutController hintLayoutControl) {
        // Same layout and params as showHintPage and showHintWithSdkCheck; the three differ only
        // in the method onAdded calls on the view.
        HintLayout hint = HintLayout.inflate(getInflater(), hintLayoutControl);
        WindowManager.LayoutParams params = HintLayout.getParams();
        TouchLockCommons.addOrReplaceOverlay(hint, params, new TouchLockCommons.ViewAddOrReplaceCallback<HintLayout>() {
            @Override
            public void onAdded(HintLayout view, WindowManager.LayoutParams params) {
                view.showAccessibilityDisabled();
            }
        });
    }

    /**
     * 显示服务启用后的 hint 页面。
     *
     * @param hintLayoutControl 提示页面的控制器。
     */
    public static void showHintPage(String message, HintLayoutController hintLayoutControl) {
        HintLayout hint = HintLayout.inflate(getInflater(), hintLayoutControl);
        WindowManager.LayoutParams params = HintLayout.getParams();
        TouchLockCommons.addOrReplaceOverlay(hint, params, new TouchLockCommons.ViewAddOrReplaceCallback<HintLayout>() {
            @Override
            public void onAdded(HintLayout view, WindowManager.LayoutParams params) {
                // The enabled variant; showHint calls showAccessibilityDisabled on the same layout
                // instead.
                view.showAccessibilityEnabled();
            }
        });
    }

    /**
     * 根据 SDK 版本，显示 hint 页面。
     *
     * @param message           提示文字。
     * @param hintLayoutControl 提示页面的控制器。
     */
    public static void showHintWithSdkCheck(String message, HintLayoutController hintLayoutControl) {
        HintLayout hint = HintLayout.inflate(getInflater(), hintLayoutControl);
        WindowManager.LayoutParams params = HintLayout.getParams();
        TouchLockCommons.addOrReplaceOverlay(hint, params, new TouchLockCommons.ViewAddOrReplaceCallback<HintLayout>() {
            @Override
            public void onAdded(HintLayout view, WindowManager.LayoutParams params) {
                // Example: on API 22 before is true, on API 23 or newer it is false; the flag and
                // message are passed to showHintFor.
                boolean before = Build.VERSION.SDK_INT < 23;
                view.showHintFor(before, message);
            }
        });
    }

    /**
     * 显示通知的 hint 页面。
     *
     * @param packageName 包名。
     */
    public static void showNotificationHint(String packageName) {
        // Anonymous controller that adds one step to the base removal logic.
        HintLayoutController hintController = new HintLayoutController() {
            @Override
            public void unregisterAndRemove(HintLayout view) {
                super.unregisterAndRemove(view);
                // Runs after the base method returns, starting a permission watcher for the
                // captured package with type notification and an empty third argument.
                PermissionMonitor.startWatcher(packageName, "notification", "");
            }
        };
        final HintLayout hint = HintLayout.inflate(getInflater(), hintController);
        WindowManager.LayoutParams params = HintLayout.getParams();
        TouchLockCommons.addOrReplaceOverlay(hint, params, new TouchLockCommons.ViewAddOrReplaceCallback<HintLayout>() {
            @Override
            public void onAdded(HintLayout view, WindowManager.LayoutParams params) {
                // Unlike the other hint methods, this one builds its own controller instead of
                // receiving one.
                view.showAccessibilityHint();
            }
        });
    }

    /**
     * 显示 lock button side animation.
     *
     * @param listener 结束动画监听器。
     */
    public static void showLockButtonAnimation(final Animator.AnimatorListener listener) {
        // No layout-specific arguments; the listener is handed to the animation only after the
        // view is added.
        AnimationLayoutButtonSideLock buttonAnim = AnimationLayoutButtonSideLock.inflate(getInflater());
        WindowManager.LayoutParams params = AnimationLayoutButtonSideLock.getParams();
        TouchLockCommons.addOverlayView(buttonAnim, params, new TouchLockCommons.ViewAddCallback<AnimationLayoutButtonSideLock>() {
            @Override
            public void onAdded(AnimationLayoutButtonSideLock view, WindowManager.LayoutParams params) {
                // The caller's listener is attached to the new view's animation; a replaced view
                // is only dismissed.
                view.playAnimation(listener);
            }

            @Override
            public void onReplaced(AnimationLayoutButtonSideLock replacedView) {
                replacedView.dismiss();
            }
        });
    }

    /**
     * 显示锁定动画。
     *
     * @param unlockMethod 默认解锁方法。
     */
    public static void showLockAnimation(String unlockMethod) {
        // String.valueOf turns null into the text "null", which matches no case, so a null or
        // unknown method shows nothing instead of throwing.
        switch (String.valueOf(unlockMethod)) {
            case "unlock_method_fingerprint": {
                // Fingerprint lock uses the side button animation with screen scope and label both
                // true, placed with screen-scope params.
                AnimationLayoutButtonSide lockButton = AnimationLayoutButtonSide.inflate(getInflater(), "animation_lock", true, true);
                WindowManager.LayoutParams params = BaseAnimatedLayout.getParams(true);
                TouchLockCommons.addOverlayView(lockButton, params, new TouchLockCommons.ViewAddCallback<AnimationLayoutButtonSide>() {
                    @Override
                    public void onAdded(AnimationLayoutButtonSide view, WindowManager.LayoutParams params) {
                        view.start();
                    }

                    @Override
                    public void onReplaced(AnimationLayoutButtonSide replacedView) {
                        replacedView.dismiss();
                    }
                });
                break;
            }
            case "unlock_method_quick_tap": {
                // Quick-tap lock uses the icon animation with its label on and the same
                // screen-scope params.
                AnimationLayoutQuickTapIcon lockButton = AnimationLayoutQuickTapIcon.inflate(getInflater(), "animation_lock", true);
                WindowManager.LayoutParams params = BaseAnimatedLayout.getParams(true);
                TouchLockCommons.addOverlayView(lockButton, params, new TouchLockCommons.ViewAddCallback<AnimationLayoutQuickTapIcon>() {
                    @Override
                    public void onAdded(AnimationLayoutQuickTapIcon view, WindowManager.LayoutParams params) {
                        view.start();
                    }

                    @Override
                    public void onReplaced(AnimationLayoutQuickTapIcon replacedView) {
                        replacedView.dismiss();
                    }
                });
                break;
            }
        }
    }

    /**
     * 显示锁屏时隐藏系统栏的布局。
     */
    public static void showHideSystemBarLockScreen() {
        HideSystemBarLayoutLockScreen hideSystemBar = HideSystemBarLayoutLockScreen.inflate(getInflater());
        WindowManager.LayoutParams params = HideSystemBarLayoutLockScreen.getParams();
        TouchLockCommons.addOrReplaceOverlay(hideSystemBar, params, new TouchLockCommons.ViewAddOrReplaceCallback<HideSystemBarLayoutLockScreen>() {
            @Override
            public void onAdded(HideSystemBarLayoutLockScreen view, WindowManager.LayoutParams params) {
                // Lock state is bound only when the view is newly added.
                view.bindLockState();
            }
        });
    }


    /**
     * 锁屏界面展现 hint。
     *
     * @param message          提示信息。
     * @param autoClose        自动关闭时长。
     * @param closeOnHintClick 点击提示后自动关闭。
     * @param closeOnTouch     任意触摸关闭。
     */
    public static void showLockScreenHintBubble(final String message, final long autoClose, final boolean closeOnHintClick, final boolean closeOnTouch) {
        LockScreenHintBubbleLayout lockHint = LockScreenHintBubbleLayout.inflate(getInflater());
        WindowManager.LayoutParams params = LockScreenHintBubbleLayout.getParams();
        TouchLockCommons.addOrReplaceOverlay(lockHint, params, new TouchLockCommons.ViewAddOrReplaceCallback<LockScreenHintBubbleLayout>() {
            @Override
            public void onAdded(LockScreenHintBubbleLayout view, WindowManager.LayoutParams params) {
                // A new bubble goes through showIfActive, while a replaced one calls show directly
                // with the same four arguments.
                view.showIfActive(message, autoClose, closeOnHintClick, closeOnTouch);
            }

            @Override
            public void onReplaced(LockScreenHintBubbleLayout view, LockScreenHintBubbleLayout oldReplacedView) {
                view.show(message, autoClose, closeOnHintClick, closeOnTouch);
            }
        });
    }

    /**
     * 显示快捷开关的 hint 界面。
     */
    public static void showQuickTapHintPage() {
        // Built with create instead of inflate; postHintRequest runs only on add.
        LockScreenQuickTapHintPageLayout hintPage = LockScreenQuickTapHintPageLayout.create(getInflater());
        WindowManager.LayoutParams params = LockScreenQuickTapHintPageLayout.getParams();
        TouchLockCommons.addOrReplaceOverlay(hintPage, params, new TouchLockCommons.ViewAddOrReplaceCallback<LockScreenQuickTapHintPageLayout>() {
            @Override
            public void onAdded(LockScreenQuickTapHintPageLayout view, WindowManager.LayoutParams params) {
                view.postHintRequest();
            }
        });
    }

    /**
     * 显示虚拟按键提示。
     *
     * @param isLock 是否上锁。
     */
    public static void showSoftKeyQuickTapHint(final boolean isLock) {
        // 检查是否上锁。
        if (LockManager.getInstance().hasCurrent()) {
            // 上锁，显示提示。
            LockSoftKeyQuickTapHintBubbleLayout hint = LockSoftKeyQuickTapHintBubbleLayout.create(getInflater());
            // The session check decides whether anything is displayed; isLock is only forwarded to
            // show or update.
            WindowManager.LayoutParams params = LockSoftKeyQuickTapHintBubbleLayout.getParams();
            TouchLockCommons.addOrReplaceOverlay(hint, params, new TouchLockCommons.ViewAddOrReplaceCallback<LockSoftKeyQuickTapHintBubbleLayout>() {
                @Override
                public void onAdded(LockSoftKeyQuickTapHintBubbleLayout view, WindowManager.LayoutParams params) {
                    view.show(isLock);
                }

                @Override
                public void onReplaced(LockSoftKeyQuickTapHintBubbleLayout view, LockSoftKeyQuickTapHintBubbleLayout oldReplacedView) {
                    // Replacement calls update with the same flag, without a full show.
                    view.update(isLock);
                }
            });
        } else {
            // 没有上锁，删除提示。
            TouchLockCommons.removeOverlayByClass(LockSoftKeyQuickTapHintBubbleLayout.class, null);
        }
    }

    /**
     * 显示悬浮通知权限和无障碍权限的提示页面 1。
     *
     * @param floatingNotificationSettingStatus 悬浮通知权限状态。
     * @param accessibilitySettingStatus        无障碍权限状态。
     */
    public static void showAccessibilityHintPage1(String floatingNotificationSettingStatus, String accessibilitySettingStatus) {
        // Page 1 forwards both status strings as the second and third arguments of
        // showAccessibilityHintPage.
        showAccessibilityHintPage(1, floatingNotificationSettingStatus, accessibilitySettingStatus);
    }

    /**
     * 显示设置“悬浮通知”权限提示。
     *
     * @param message 提示信息。
     */
    public static void showAccessibilityHintPage2(String message, String settingKey) {
        // Page 2 forwards the message and settingKey unchanged.
        showAccessibilityHintPage(2, message, settingKey);
    }

    /**
     * 显示设置“无障碍”权限提示。
     *
     * @param message 提示信息。
     */
    public static void showAccessibilityHintPage3(String message) {
        // Page 3 has no third value, so null is passed.
        showAccessibilityHintPage(3, message, null);
    }

    /**
     * 显示设置无障碍权限的提示页面。
     *
     * @param page                1~3
     * @param restrictedSetting   限制的权限。
     * @param allowRestrictedHint 允许权限。
     */
    private static void showAccessibilityHintPage(int page, String restrictedSetting, String allowRestrictedHint) {

        // All pages share one ScrollWindowLayout class; the page number and both strings go to
        // inflateHintBubble, and the params come from the application context.
        ScrollWindowLayout hint1Layout = ScrollWindowLayout.inflateHintBubble(getInflater(), page, restrictedSetting, allowRestrictedHint);
        WindowManager.LayoutParams params = ScrollWindowLayout.createLayoutParams(MainApplication.getInstance());
        TouchLockCommons.addOrReplaceOverlay(hint1Layout, params, new TouchLockCommons.ViewAddOrReplaceCallback<ScrollWindowLayout>() {
            /**
             * 当添加新的悬浮窗后带用，传递悬浮窗的 LayoutParams。
             *
             * @param view 新增的悬浮窗 view。
             * @param params LayoutParams。
             */
            @Override
            public void onAdded(ScrollWindowLayout view, WindowManager.LayoutParams params) {
                view.show();
                // The analytics event is logged only when a new hint window is added, not on
                // replacement.
                AnalyticsLogger2.logEvent("V2_Permission", "accessibility_hint_page_2_display", "");
            }
        });
    }

    /**
     * 显示解锁加载界面。
     *
     * @param session 当前锁屏会话。
     */
    public static void showUnlockLoading(final LockSession session) {
        // The session is bound at inflate time; start runs only when the loading view is newly
        // added.
        UnlockLoadingLayout unlockLoading = UnlockLoadingLayout.inflate(getInflater(), session);
        WindowManager.LayoutParams params = UnlockLoadingLayout.getParams();
        TouchLockCommons.addOrReplaceOverlay(unlockLoading, params, new TouchLockCommons.ViewAddOrReplaceCallback<UnlockLoadingLayout>() {
            @Override
            public void onAdded(UnlockLoadingLayout view, WindowManager.LayoutParams params) {
                view.start();
            }
        });
    }
}
