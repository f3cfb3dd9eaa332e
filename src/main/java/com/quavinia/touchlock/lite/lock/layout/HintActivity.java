/*
 * Activity that hosts a HintLayout showing one of two permission hints, chosen by the intent
 * action, and finishes for any other action. The controller passed to the layout ignores register
 * and onHidingStarted, and finishes the activity when the layout asks to be removed.
 */
package com.quavinia.touchlock.lite.lock.layout;

import android.os.Bundle;

import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.base.BaseActivity;

public class HintActivity extends BaseActivity {
    private HintLayout hintLayout;

    @Override
    public void onBackPressed() {
        // Back is ignored until the layout shows its button.
        if (hintLayout.isButtonVisible()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_hint);

        HintLayoutController controller = new HintLayoutController() {
            @Override
            public void register(HintLayout layout) {
            }

            @Override
            public void unregisterAndRemove(HintLayout layout) {
                finish();
            }

            @Override
            public void onHidingStarted(HintLayout layout) {
            }
        };
        hintLayout = findViewById(R.id.root);
        hintLayout.bindViews(controller);

        // String.valueOf turns a missing action into "null", which falls through to default and
        // finishes.
        switch (String.valueOf(getIntent().getAction())) {
            case "action_system_alert_permission_huawei": {
                hintLayout.showTurnOnHint();
                break;
            }
            case "action_system_alert_permission_samsung": {
                hintLayout.showAlertWindowHint();
                break;
            }
            default: {
                finish();
                break;
            }
        }
    }
}
