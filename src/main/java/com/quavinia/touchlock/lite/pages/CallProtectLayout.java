/*
 * Page that shows whether feature flags 201 and 202 are both on, with a button whose action
 * depends on that state. initViews must run first, because it finds every child view that
 * updateState later writes to and registers the page with EventBus. Each time the page is shown,
 * updateState rebuilds the texts, colors, image and button listener. While the page is off, the
 * button sets two preference flags once MainActivity reports the page_call_protect permission,
 * then redraws the page. A CallProtectClickEvent with that same key clicks the button for the
 * user.
 */
package com.quavinia.touchlock.lite.pages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.quavinia.touchlock.lite.MainActivity;
import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.call.CallNoteListActivity;
import com.quavinia.touchlock.lite.setting.SettingHelper;
import com.quavinia.touchlock.lite.storage.PreferenceStore;
import com.quavinia.touchlock.lite.widget.event.CallProtectClickEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CallProtectLayout extends BasePageLayout {
    public CallProtectLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * These views are looked up once in initViews, and updateState dereferences all of them, so
     * updateState must not run before initViews.
     */
    private TextView titleView;
    private TextView subtitleView;
    private TextView settingsView;
    private ImageView imageView;
    private TextView buttonView;
    private RelativeLayout buttonLayout;
    private ViewGroup infoView;
    private NestedScrollView scrollView;
    private ViewGroup mainLayout;
    private ViewGroup imageContainer;

    @Override
    public void onPageStarted() {

    }

    @Override
    public void onPageShown() {
        // initViews has already registered the page, and EventBus throws if the same subscriber
        // registers twice. This guard means the page registers again only after onPageStopped has
        // unregistered it.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        updateState();
    }

    private void updateState() {
        // The enabled look needs both flags on. If either flag is off, the disabled branch runs,
        // so a half-enabled state still offers the enable button.
        if (SettingHelper.isFeatureEnabled(201)
                && SettingHelper.isFeatureEnabled(202)) {
            titleView.setText(R.string.page_call_protect_title_enabled);
            titleView.setTextColor(Color.parseColor("#FFFFFF"));
            subtitleView.setText(R.string.common_function_enabled);
            subtitleView.setTextColor(Color.parseColor("#FFF100"));
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            settingsView.setVisibility(VISIBLE);
            imageView.setImageResource(R.drawable.call_protect_quide_enabled);
            buttonView.setTextColor(0xffffdcf4);
            buttonView.setText(R.string.portal_setting_item_title_call_note);
            buttonLayout.setBackgroundResource(R.drawable.btn_purchase_helper);
            // The listener is replaced on every call, so the button's action always matches the
            // branch that was drawn last.
            buttonLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the call note list with the action string action_guide, through the
                    // helper rather than a direct startActivity.
                    TouchLockCommons.startActivitySafely(getContext(), new Intent("action_guide", null, getContext(), CallNoteListActivity.class));
                }
            });
            // INVISIBLE hides the info view but keeps its space in the layout, unlike GONE.
            infoView.setVisibility(INVISIBLE);
        } else {
            titleView.setText(R.string.page_call_protect_title_disabled);
            titleView.setTextColor(Color.parseColor("#FFF100"));

            subtitleView.setText(R.string.page_call_protect_subtitle_disabled);
            subtitleView.setTextColor(Color.parseColor("#FFFFFF"));
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

            settingsView.setVisibility(GONE);

            imageView.setImageResource(R.drawable.call_protect_quide);
            buttonView.setTextColor(0xfffff100);
            buttonView.setText(R.string.common_btn_enable_now);
            buttonLayout.setBackgroundResource(R.drawable.btn_bg_blue);
            buttonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity activity = getMainActivity();
                    // A null activity counts as no permission, so the click does nothing. Nothing
                    // is written until MainActivity grants page_call_protect.
                    if (activity != null && activity.hasPermission("page_call_protect")) {
                        PreferenceStore store = RemoteConfigManager.getInstance().getPreferenceStore();
                        store.setPreventAnswerTheCall(true);
                        store.setPreventFaceTouching(true);
                        // Redraws at once. Which branch is drawn next depends on what
                        // SettingHelper reports after these two writes.
                        updateState();
                    }
                }
            });
            infoView.setVisibility(VISIBLE);
        }

        // Stretch the image container so the content fills the whole scroll view.
        post(new Runnable() {
            @Override
            public void run() {
                // This runs after layout, so the heights are measured values. Example: a scroll
                // view of 1200, content of 1000 and a container of 300 give a container height of
                // 1200 - 1000 + 300 = 500, and the content then measures exactly 1200. Content
                // that is already as tall or taller is left alone.
                int viewHeight = scrollView.getHeight();
                int contentHeight = mainLayout.getHeight();
                if (viewHeight > contentHeight) {
                    ViewGroup.LayoutParams params = imageContainer.getLayoutParams();
                    params.height = viewHeight - contentHeight + imageContainer.getHeight();
                    imageContainer.setLayoutParams(params);
                    imageContainer.invalidate();
                }
                // Scrolls back to the top after each redraw, whether or not the container was
                // resized.
                scrollView.fullScroll(View.FOCUS_UP);
            }
        });
    }

    @Override
    public void onPageStopped() {
        // Pairs with the guarded register in onPageShown, so the next showing can subscribe again.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public CharSequence getTitle() {
        return getContext().getText(R.string.app_name);
    }

    public void initViews() {
        // This is the first registration; the isRegistered check in onPageShown relies on it.
        EventBus.getDefault().register(this);

        titleView = findViewById(R.id.title);
        subtitleView = findViewById(R.id.subtitle);
        settingsView = findViewById(R.id.settings);
        settingsView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a package: URI from this app's own package name, which opens the app's
                // details screen in system settings.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.fromParts("package", view.getContext().getPackageName(), null));
                TouchLockCommons.startActivitySafely(view.getContext(), intent);
            }
        });

        imageView = findViewById(R.id.image);

        TextView description = findViewById(R.id.learn_more);
        // The description string takes the app name as its format argument.
        description.setText(getContext().getString(R.string.page_call_protect_description, getContext().getString(R.string.app_name)));

        buttonView = findViewById(R.id.btn);
        buttonLayout = findViewById(R.id.button_layout);

        scrollView = findViewById(R.id.scroll_view);
        mainLayout = findViewById(R.id.main_layout);
        imageContainer = findViewById(R.id.image_container);
        infoView = findViewById(R.id.info);
    }

    @Override
    public int getBgColorResId() {
        return R.color.primary_color_blue;
    }

    @Override
    public int getPage() {
        return 4;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CallProtectClickEvent event) {
        // String.valueOf turns a null key into "null". The switch then matches no case instead of
        // throwing.
        switch (String.valueOf(event.key)) {
            case "page_call_protect":
                // callOnClick runs whichever listener updateState set last, so the event enables
                // the feature or opens the note list depending on the current state.
                buttonLayout.callOnClick();
                break;
        }
    }
}
