/*
 * Shows a fullscreen, focusable overlay over a call and keeps it up until the user deliberately
 * dismisses it. Callers must build it with inflate(), fill it with setData(), add its window using
 * getParams(), and then call show(). show() registers for LockedFlag events, starts fingerprint
 * auth when enabled, slides in the note area and starts a looping hint animation on the card. The
 * overlay closes through dismiss() on any of these: an upward fling of at least 80dp, a
 * fingerprint match, a matching sequence of released keys, or a LockedFlag event. dismiss() runs
 * once, tears down listeners, removes the overlay and saves the caller note. For CallTypeEntry
 * items the note area switches between preview, expanded display and edit modes.
 */
package com.quavinia.touchlock.lite.lock.layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;

import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.analytics.AnalyticsLogger2;
import com.quavinia.touchlock.lite.call.CallInfo;
import com.quavinia.touchlock.lite.call.CallTypeBase;
import com.quavinia.touchlock.lite.call.CallTypeEntry;
import com.quavinia.touchlock.lite.call.FaceTouchCall;
import com.quavinia.touchlock.lite.lock.FingerprintCallback;
import com.quavinia.touchlock.lite.lock.FingerprintUnlocker;
import com.quavinia.touchlock.lite.lock.event.LockedFlag;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Fullscreen overlay shown above a call.
 */
public class CallProtectLayout extends FrameLayout implements View.OnClickListener {

    /**
     * Values held in noteMode. A tap on the note container switches between PREVIEW and DISPLAY.
     * EDIT is entered only through the edit button, and the done button leaves it by rebuilding
     * the note view, which ends in PREVIEW.
     */
    private static final String PREVIEW = "preview";
    private static final String DISPLAY = "display";
    private static final String EDIT = "edit";
    // Key code sequence (volume up / volume down) that dismisses the overlay.
    private static final String NEW_UNLOCK_PATTERN = "2425242525242524252525";

    /**
     * Card that carries the looping hint animation; dismiss clears its animation.
     */
    private View cardView;
    /**
     * Moved up and faded while the user drags upward, and faded out over 500 ms on an animated
     * dismiss.
     */
    private View contentContainer;
    private ImageView iconView;
    private TextView subtitleView;
    private View extraInfoContainer;
    private ImageView extraInfoIcon;
    private TextView extraInfoText;

    private View noteContainer;
    private TextView noteDate;
    private TextView notePreview;
    private TextView noteDisplay;
    private EditText noteEditor;
    private View editButton;
    private View doneButton;
    private View moreButton;

    /**
     * Set by setData. Only a CallTypeEntry gets a note area and a note saved on dismiss.
     */
    private CallTypeBase callItem;
    private AnimationSet hintAnimation;

    /**
     * Set once by dismiss and never reset, so each instance can be dismissed only once, and later
     * touch resets are skipped.
     */
    private boolean dismissed;
    /**
     * Decimal key codes of released keys joined together, plus the wall-clock millisecond time of
     * the last one. Both are used by recordKeyCode.
     */
    private String keySequence = "";
    private long lastKeyTime = 0;
    private GestureDetectorCompat gestureDetector;
    /**
     * 80dp in pixels; the upward fling distance needed to dismiss, and also the scale of the drag
     * fade.
     */
    private float dismissDistance;
    private String noteMode;
    /**
     * True when the full note needs more lines than previewLines; controls the more button.
     */
    private boolean noteOverflows;
    /**
     * Line counts read from resources: previewLines for the collapsed preview, editLines as the
     * cap for the expanded display.
     */
    private int previewLines;
    private int editLines;

    /**
     * Non-null only while fingerprint auth is running, so startTouchLock never starts a second
     * session.
     */
    private FingerprintUnlocker touchLock;

    public CallProtectLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Starts auth only when four things hold: the device has fingerprint hardware, a fingerprint
     * is enrolled, the stored unlock method is fingerprint, and no session is already running. A
     * match dismisses without animation. Failures and disabled states are ignored, so the overlay
     * simply stays up.
     */
    private void startTouchLock() {
        if (TouchLockCommons.hasFingerprintHardware()
                && TouchLockCommons.hasEnrolledFingerprints()
                && RemoteConfigManager.getInstance().getPreferenceStore().isUnlockMethodFingerprint()
                && touchLock == null) {
            touchLock = new FingerprintUnlocker(new FingerprintCallback() {
                @Override
                public void onSucceeded() {
                    CallProtectLayout.this.dismiss(false);
                }

                @Override
                public void onFailed(int count) {

                }

                @Override
                public void onDisabled() {

                }

                @Override
                public void onTemporarilyDisabled() {

                }
            });
            touchLock.startAuth();
        }
    }

    private void stopTouchLock() {
        if (touchLock != null) {
            touchLock.stopAuth();
            touchLock = null;
        }
    }

    /**
     * Builds window params for a fullscreen translucent overlay. FLAG_NOT_FOCUSABLE is not set, so
     * the window can take key focus, which dispatchKeyEvent needs. On API 26 and above it is also
     * allowed to show over the lock screen.
     */
    public static WindowManager.LayoutParams getParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = TouchLockCommons.getOverlayWindowType(true);
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        }
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.format = PixelFormat.TRANSLUCENT;
        return params;
    }

    /**
     * Synchronized, and guarded by dismissed, so the gesture, key, fingerprint and event paths
     * tear down only once. Fingerprint auth and the EventBus subscription end right away, before
     * any fade runs.
     */
    private synchronized void dismiss(boolean animate) {
        if (dismissed) {
            return;
        }
        dismissed = true;
        cardView.clearAnimation();
        stopTouchLock();
        EventBus.getDefault().unregister(this);

        // With animation, the overlay is removed and the note saved only after the 500 ms fade
        // ends; without it, both happen at once.
        if (animate) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(contentContainer, "alpha", 0.0f);
            animator.setDuration(500);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    saveNoteOnDismiss();
                }
            });
            animator.start();
        } else {
            saveNoteOnDismiss();
        }
    }

    /**
     * The only path that calls bindViews. The constructor binds nothing, and setData, show and the
     * touch handlers all use the bound fields.
     */
    public static CallProtectLayout inflate(LayoutInflater inflater) {
        CallProtectLayout layout = (CallProtectLayout) inflater.inflate(R.layout.layout_call_protect, null);
        layout.bindViews();
        return layout;
    }

    private void bindViews() {
        cardView = findViewById(R.id.btn);
        subtitleView = findViewById(R.id.subtitle);
        iconView = findViewById(R.id.image);
        extraInfoContainer = findViewById(R.id.extra_info_container);
        extraInfoIcon = findViewById(R.id.extra_info_icon);
        extraInfoText = findViewById(R.id.extra_info_text);

        contentContainer = findViewById(R.id.content_container);
        noteContainer = findViewById(R.id.note_container);
        noteContainer.setOnClickListener(this);
        noteDate = findViewById(R.id.note_date);
        editButton = findViewById(R.id.btn_edit_note);
        editButton.setOnClickListener(this);
        notePreview = findViewById(R.id.note_preview);
        noteDisplay = findViewById(R.id.note_display);
        noteDisplay.setOnClickListener(this);
        noteDisplay.setMovementMethod(new ScrollingMovementMethod());
        noteEditor = findViewById(R.id.note_editor);
        doneButton = findViewById(R.id.btn_done);
        doneButton.setOnClickListener(this);
        moreButton = findViewById(R.id.note_more);

        // For example, at a display density of 2.0 this is 160 px.
        dismissDistance = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80,
                getContext().getResources().getDisplayMetrics());
        previewLines = getResources().getInteger(R.integer.call_protect_note_preview_lines);
        editLines = getResources().getInteger(R.integer.call_protect_note_edit_lines);
        gestureDetector = new GestureDetectorCompat(getContext(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The starting y minus the ending y is positive for upward motion. An upward fling
                // covering at least dismissDistance dismisses at once; shorter or downward flings
                // leave the overlay in place.
                if (e1 != null && e2 != null) {
                    float distance = e1.getY() - e2.getY();
                    if (distance >= dismissDistance) {
                        dismiss(false);
                        if (callItem != null && callItem instanceof FaceTouchCall) {
                            FaceTouchCall faceTouch = (FaceTouchCall) callItem;
                        }
                    }
                }
                return super.onFling(e1, e2, velocityX, velocityY);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The content follows an upward drag, and its alpha falls as 1 - d / (4 *
                // dismissDistance). With dismissDistance 160 px, a 160 px drag gives alpha 0.75,
                // and alpha reaches its 0.1 floor at 576 px.
                float distance = e1 != null && e2 != null ? e1.getY() - e2.getY() : 0;
                if (distance > 0) {
                    contentContainer.setTranslationY(-distance);
                    float alpha = 1.0f - distance / 4 / dismissDistance;
                    if (alpha > 1) {
                        alpha = 1;
                    }
                    if (alpha < 0.1f) {
                        alpha = 0.1f;
                    }
                    contentContainer.setAlpha(alpha);
                } else {
                    // A downward or zero drag snaps the content back to rest.
                    contentContainer.setTranslationY(0);
                    contentContainer.setAlpha(1);
                }
                return super.onScroll(e1, e2, distanceX, distanceY);
            }
        });

        // Hint motion: over 1000 ms, with deceleration, the card rises by 2.73 times its own
        // height. It fades out in the last 200 ms, starting 800 ms in. fillBefore and fillAfter
        // hold the start and end states between plays.
        Animation translateAnimation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, -2.73f);
        translateAnimation.setDuration(1000);
        translateAnimation.setInterpolator(new DecelerateInterpolator());
        Animation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(200);
        alphaAnimation.setStartOffset(800);
        hintAnimation = new AnimationSet(false);
        hintAnimation.addAnimation(translateAnimation);
        hintAnimation.addAnimation(alphaAnimation);
        hintAnimation.setFillAfter(true);
        hintAnimation.setFillBefore(true);
        // count makes plays run in pairs. The first end restarts the animation on the next frame.
        // The second end resets count and restarts it after 1000 ms, so each two quick plays are
        // followed by a one-second pause.
        hintAnimation.setAnimationListener(new Animation.AnimationListener() {
            int count = 0;

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                count++;
                if (count == 1) {
                    cardView.post(new Runnable() {
                        @Override
                        public void run() {
                            startHintAnimation();
                        }
                    });
                } else {
                    count = 0;
                    cardView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startHintAnimation();
                        }
                    }, 1000);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void startHintAnimation() {
        cardView.startAnimation(hintAnimation);
    }

    /**
     * Runs only if the note container is already VISIBLE. updateNoteView makes it visible inside a
     * posted runnable, so the slide happens only when that runnable ran before show(). The
     * container moves from 30dp below its place to rest in 200 ms.
     */
    private void slideInNoteContainer() {
        if (noteContainer.getVisibility() == View.VISIBLE) {
            float y = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
                    getResources().getDisplayMetrics());
            ObjectAnimator animator = ObjectAnimator.ofFloat(noteContainer, "translationY", y, 0f);
            animator.setDuration(200);
            animator.start();
        }
    }

    /**
     * Removes the overlay first. It then writes the editor text under the contact's number when
     * the item is a CallTypeEntry and the note area was shown. The editor is filled with the note
     * even if never opened, so an unchanged note is written back as is.
     */
    private void saveNoteOnDismiss() {
        TouchLockCommons.removeOverlay(this, null);
        if (callItem != null && callItem instanceof CallTypeEntry
                && noteContainer.getVisibility() == View.VISIBLE) {
            CallTypeEntry entry = (CallTypeEntry) callItem;
            String note = noteEditor.getText().toString();
            TouchLockCommons.savePreference(entry.contact.getNumber(), note);
        }
    }

    /**
     * A gap of more than 1000 ms since the previous key starts a new sequence. Each code is then
     * appended as decimal text, and an exact match dismisses. Setting lastKeyTime to -1 makes the
     * next key start fresh.
     */
    private void recordKeyCode(int code) {
        long tick = System.currentTimeMillis();
        if (tick - lastKeyTime > 1000) {
            keySequence = "";
        }
        lastKeyTime = tick;
        keySequence += code;
        if (TextUtils.equals(NEW_UNLOCK_PATTERN, keySequence)) {
            lastKeyTime = -1;
            dismiss(false);
        }
    }

    /**
     * force shows the note area even when the stored note is empty; the done button uses this. The
     * line count is measured in two passes. First the preview is laid out with editLines while the
     * container is INVISIBLE, so it is measured but not drawn. The posted runnable then reads the
     * real line count and collapses the preview.
     */
    private void updateNoteView(boolean force) {
        if (callItem instanceof CallTypeEntry) {
            CallTypeEntry entry = (CallTypeEntry) callItem;
            CallInfo callInfo = RemoteConfigManager.getInstance().getAppConfigStore().findNote(entry.contact.getNumber());
            String note = callInfo != null ? callInfo.title : "";
            if (!TextUtils.isEmpty(note) || force) {
                noteDate.setText(DateFormat.getDateFormat(getContext()).format(new Date(callInfo.time)));
                notePreview.setVisibility(VISIBLE);
                notePreview.setLines(editLines);
                notePreview.setText(note);
                noteDisplay.setText(note);
                noteEditor.setText(note);
                noteContainer.setVisibility(INVISIBLE);
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Example with previewLines 3 and editLines 8: a 2-line note makes the
                        // display 3 lines, a 5-line note 5 lines, and a 12-line note 8 lines. Only
                        // the 5- and 12-line notes set noteOverflows.
                        int noteLines = notePreview.getLineCount();
                        noteOverflows = noteLines > previewLines;
                        notePreview.setLines(previewLines);
                        noteDisplay.setLines(noteLines < previewLines ? previewLines
                                : noteLines > editLines ? editLines : noteLines);
                        showNotePreview();
                        noteContainer.setVisibility(VISIBLE);
                    }
                });
            } else {
                noteContainer.setVisibility(GONE);
            }
        } else {
            noteContainer.setVisibility(GONE);
        }
        // This is read before the posted runnable runs, so on the note path the container is still
        // INVISIBLE here and the subtitle stays visible.
        subtitleView.setVisibility(noteContainer.getVisibility() == View.VISIBLE ? GONE : VISIBLE);
    }

    /**
     * Expanded, scrollable view of the note. The more button shows only when the note overflows
     * the preview, and the keyboard is hidden.
     */
    private void showNoteDisplay() {
        noteMode = DISPLAY;
        notePreview.setVisibility(View.GONE);
        noteDisplay.setVisibility(View.VISIBLE);
        noteEditor.setVisibility(View.GONE);
        doneButton.setVisibility(View.GONE);
        editButton.setVisibility(View.VISIBLE);
        moreButton.setVisibility(View.VISIBLE);
        moreButton.setVisibility(noteOverflows ? VISIBLE : GONE);
        TouchLockCommons.hideKeyboard(noteEditor);
    }

    /**
     * Puts the cursor after the last character and opens the keyboard for the editor.
     */
    private void showNoteEditor() {
        noteMode = EDIT;
        notePreview.setVisibility(View.GONE);
        noteDisplay.setVisibility(View.GONE);
        noteEditor.setVisibility(View.VISIBLE);
        noteEditor.setSelection(noteEditor.getText().length());
        doneButton.setVisibility(View.VISIBLE);
        editButton.setVisibility(View.GONE);
        moreButton.setVisibility(View.GONE);
        TouchLockCommons.showKeyboard(noteEditor);
    }

    private void showNotePreview() {
        noteMode = PREVIEW;
        notePreview.setVisibility(View.VISIBLE);
        noteDisplay.setVisibility(View.GONE);
        noteEditor.setVisibility(View.GONE);
        doneButton.setVisibility(View.GONE);
        editButton.setVisibility(View.VISIBLE);
        moreButton.setVisibility(noteOverflows ? View.VISIBLE : View.GONE);
        TouchLockCommons.hideKeyboard(noteEditor);
    }

    /**
     * Only ACTION_UP events feed the unlock sequence, so each press is counted once. Every event
     * is still passed on to super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        int action = event.getAction();
        if (KeyEvent.ACTION_UP == action) {
            recordKeyCode(keyCode);
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Every touch goes through the gesture detector first. When the finger lifts and the overlay
     * is still up, translation and alpha are reset after 500 ms, so a drag that stops short of
     * dismissing springs back.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        int action = event.getAction();
        if (KeyEvent.ACTION_UP == action && !dismissed) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    contentContainer.setTranslationY(0);
                    contentContainer.setAlpha(1);
                }
            }, 500);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_edit_note:
                showNoteEditor();
                AnalyticsLogger2.logEvent("call_protect_layout_btn_edit_note", "click", "", 1);
                break;
            case R.id.btn_done:
                String note = noteEditor.getText().toString();
                CallTypeEntry entry = (CallTypeEntry) callItem;
                TouchLockCommons.savePreference(entry.contact.getNumber(), note);
                updateNoteView(true);
                break;
            case R.id.note_display:
                showNotePreview();
                break;
            case R.id.note_container:
                // Toggles between preview and expanded display; in edit mode a container tap has
                // no effect.
                switch (noteMode) {
                    case PREVIEW:
                        showNoteDisplay();
                        break;
                    case DISPLAY:
                        showNotePreview();
                        break;
                }
                break;
        }
    }

    /**
     * Delivered by EventBus while registered. When locked is true the overlay fades out first;
     * when false it is removed at once.
     */
    @Subscribe
    public void onEvent(LockedFlag locked) {
        dismiss(locked.locked);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Call once, after setData and after the window is added. greenrobot EventBus rejects
     * registering the same subscriber twice, and dismiss undoes this registration.
     */
    public void show() {
        EventBus.getDefault().register(this);
        startTouchLock();
        slideInNoteContainer();
        startHintAnimation();
    }

    /**
     * Callers must pass a CallTypeEntry or a FaceTouchCall. Any other CallTypeBase fails the cast
     * to FaceTouchCall.
     */
    public void setData(CallTypeBase item) {
        if (item instanceof CallTypeEntry) {
            setData((CallTypeEntry) item);
        } else {
            setData((FaceTouchCall) item);
        }
    }

    private void setData(CallTypeEntry item) {
        this.callItem = item;
        String type = item.type;
        // "type_pocket" selects the pocket icon and text; every other type falls back to the
        // face-touch ones.
        switch (type) {
            case "type_pocket":
                iconView.setImageResource(R.drawable.telephony_prevent_layout_icon_pocket);
                subtitleView.setText(R.string.call_protect_layout_subtitle_pocket);
                break;
            default:
                iconView.setImageResource(R.drawable.telephony_prevent_layout_icon_face_touching);
                subtitleView.setText(R.string.call_protect_layout_subtitle_face_touching);
        }

        Drawable iconDrawable = item.getIcon();
        if (iconDrawable != null) {
            extraInfoIcon.setImageDrawable(iconDrawable);
            extraInfoIcon.setVisibility(VISIBLE);
        } else {
            extraInfoIcon.setVisibility(GONE);
        }

        String text = item.getLabel();
        if (!TextUtils.isEmpty(text)) {
            extraInfoText.setText(text);
            extraInfoText.setVisibility(VISIBLE);
        } else {
            extraInfoText.setVisibility(GONE);
        }

        // The extra-info row stays visible if it has an icon or a label, and is hidden only when
        // both are missing.
        extraInfoContainer.setVisibility(extraInfoIcon.getVisibility() == VISIBLE
                || extraInfoText.getVisibility() == VISIBLE ? VISIBLE : GONE);

        updateNoteView(false);
    }

    private void setData(FaceTouchCall item) {
        callItem = item;

        iconView.setImageResource(R.drawable.telephony_prevent_layout_icon_face_touching);
        subtitleView.setText(R.string.call_protect_layout_subtitle_face_touching);

        Drawable iconDrawable = item.getIcon();
        if (iconDrawable != null) {
            extraInfoIcon.setImageDrawable(iconDrawable);
            extraInfoIcon.setVisibility(VISIBLE);
        } else {
            extraInfoIcon.setVisibility(GONE);
        }

        String text = item.label;
        if (!TextUtils.isEmpty(text)) {
            extraInfoText.setText(text);
            extraInfoText.setVisibility(VISIBLE);
        } else {
            extraInfoText.setVisibility(GONE);
        }

        extraInfoContainer.setVisibility(extraInfoIcon.getVisibility() == VISIBLE
                || extraInfoText.getVisibility() == VISIBLE ? VISIBLE : GONE);

        // Face-touch items never get a note area, so on dismiss they save nothing.
        noteContainer.setVisibility(GONE);
    }
}
