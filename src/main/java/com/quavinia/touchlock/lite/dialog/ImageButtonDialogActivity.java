/*
 * Shows a two-button dialog that offers an advanced feature either by purchase or by watching a
 * reward ad. dispatchIntent sends the "action_reward_ad" action to showRewardAdDialog. That method
 * builds title and button descriptions from string resources and remote config values, then passes
 * them to setTitles and bindButtons. bindButtons copies each ActionBuilder's listener, icon,
 * optional remote image URL and text onto the left and right views of the layout that init sets.
 */
package com.quavinia.touchlock.lite.dialog;

import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavinia.touchlock.lite.MainActivity;
import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.analytics.AnalyticsLogger2;

public class ImageButtonDialogActivity extends BasicDialogActivity {

    @Override
    protected boolean dispatchIntent(Intent intent) {
        // String.valueOf turns a null action into "null", so the switch does not throw; any
        // unmatched action returns false.
        switch (String.valueOf(intent.getAction())) {
            case "action_reward_ad":
                showRewardAdDialog();
                return true;
        }
        return false;
    }

    @Override
    void showRewardAdDialog() {
        TitleBuilder headerTitle = new TitleBuilder(DialogTheme.BLUE);
        headerTitle.setTitle(getString(R.string.common_advance_feature));

        TitleBuilder bodyTitle = new TitleBuilder(DialogTheme.GRAY);
        // The body text embeds the rewardAdAmount number from remote config.
        bodyTitle.setTitle(getString(R.string.dialog_hide_unlock_screen_content,
                RemoteConfigManager.getInstance().getRemoteConfig().getLong("rewardAdAmount")));

        ActionBuilder negativeButton = new ActionBuilder();
        negativeButton.setIcon(R.drawable.crown);
        // The tag carries a remote icon URL; when it is non-empty, bindButtons loads it over the
        // local crown drawable.
        negativeButton.setTag(RemoteConfigManager.getInstance().getRemoteConfig()
                .getString("hideUnlockScreenDialogPurchaseIconUrl"));
        // The empty text is replaced with the upgrade label before the second bindButtons call.
        negativeButton.setText("");
        negativeButton.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent("action_page_purchase", null, ImageButtonDialogActivity.this,
                        MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                TouchLockCommons.startActivitySafely(ImageButtonDialogActivity.this, intent);
                finish();
            }
        });

        final ActionBuilder positiveButton = new ActionBuilder();
        positiveButton.setIcon(R.drawable.ic_reward_ad);
        positiveButton.setTag(RemoteConfigManager.getInstance().getRemoteConfig()
                .getString("hideUnlockScreenDialogRewardAdIconUrl"));
        positiveButton.setText(Html.fromHtml(getString(R.string.dialog_hide_unlock_screen_btn_positive,
                "<font color='#e55cff'>", "</font>")));
        positiveButton.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is set before finish so the calling activity receives RESULT_OK; the
                // analytics event is logged afterwards.
                setResult(RESULT_OK);
                finish();

                AnalyticsLogger2.logEvent("reward_ad_choose_dialog",
                        "positiveBtnClick", "", 1L);
            }
        });

        setTitles(headerTitle, null, bodyTitle);
        bindButtons(negativeButton, positiveButton);
        // bindButtons copies the text when it is called, so the new label reaches the left
        // TextView only through the repeated call below.
        negativeButton.text = getString(R.string.portal_page_btn_upgrade);
        bindButtons(negativeButton, positiveButton);

        AnalyticsLogger2.logEvent("reward_ad_choose_dialog",
                "display", "", 1L);
    }

    @Override
    protected void init() {
        setContentView(R.layout.activity_dialog_image_button);
    }

    /**
     * Each view is looked up by id and skipped when it is absent from the layout; action1 fills
     * the left side and action2 the right.
     */
    protected void bindButtons(ActionBuilder action1Clicker, ActionBuilder action2Clicker) {
        LinearLayout bnLeft = findViewById(R.id.btn_left);
        if (bnLeft != null) {
            bnLeft.setOnClickListener(action1Clicker.clickListener);
        }

        ImageView imageLeft = findViewById(R.id.image_left);
        if (imageLeft != null) {
            // The local icon shows first and stays in place if the tag is empty; otherwise the
            // image loader replaces it with the remote image.
            imageLeft.setImageResource(action1Clicker.iconRes);
            if (!TextUtils.isEmpty(action1Clicker.tag)) {
                TouchLockCommons.initImageLoader(this).displayImage(action1Clicker.tag, imageLeft);
            }
        }

        TextView txtLeft = findViewById(R.id.text_left);
        if (txtLeft != null) {
            txtLeft.setText(action1Clicker.text);
        }

        LinearLayout bnRight = findViewById(R.id.btn_right);
        if (bnRight != null) {
            bnRight.setOnClickListener(action2Clicker.clickListener);
        }

        ImageView imageRight = findViewById(R.id.image_right);
        if (imageRight != null) {
            imageRight.setImageResource(action2Clicker.iconRes);
            if (!TextUtils.isEmpty(action2Clicker.tag)) {
                TouchLockCommons.initImageLoader(this).displayImage(action2Clicker.tag, imageRight);
            }
        }

        TextView txtRight = findViewById(R.id.text_right);
        if (txtRight != null) {
            txtRight.setText(action2Clicker.text);
        }
    }
}
