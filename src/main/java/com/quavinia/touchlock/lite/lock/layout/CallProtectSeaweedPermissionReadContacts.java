/*
 * Builds the contacts permission prompt in code. The message text includes the system's label for
 * the contacts permission, and a row below it holds "later" and "enable" buttons. Each button's
 * listener checks the shared callback field when clicked, so a callback set after construction
 * still works. With no callback, clicks do nothing.
 */
package com.quavinia.touchlock.lite.lock.layout;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavinia.touchlock.lite.R;

/**
 * The contacts permission prompt inside the missed-call overlay: "enable" asks for the permission,
 * "later" hides the prompt. Both go to the callback.
 */
public class CallProtectSeaweedPermissionReadContacts extends LinearLayout {

    private ContactsPermissionCallback callback;

    public CallProtectSeaweedPermissionReadContacts(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // If the permission is not found, the empty label keeps the message formatted instead of
        // failing.
        CharSequence permissionLabel = "";
        try {
            // The label comes from the system's permission info, so it is shown in the device
            // language.
            permissionLabel = context.getPackageManager().getPermissionInfo("android.permission.READ_CONTACTS", 0)
                    .loadLabel(context.getPackageManager());
        } catch (PackageManager.NameNotFoundException e) {
            // the label stays empty
        }
        TextView content = new TextView(context);
        content.setText(context.getString(R.string.dialog_permission_read_contacts_content, permissionLabel));
        addView(content);
        LinearLayout buttons = new LinearLayout(context);
        addView(buttons);
        // Buttons are added in this order, so "later" sits before "enable" in the row.
        addButton(buttons, R.string.common_btn_later, false);
        addButton(buttons, R.string.common_btn_enable, true);
    }

    /**
     * The request flag, fixed when the button is built, decides which callback method a click
     * reaches.
     */
    private void addButton(LinearLayout buttons, int textRes, final boolean request) {
        TextView button = new TextView(getContext());
        button.setText(textRes);
        // Padding is given in raw pixels, not density-scaled units.
        button.setPadding(24, 24, 24, 24);
        button.setTextColor(getResources().getColor(R.color.link_color));
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback is read at click time, not captured when the button is built.
                if (callback == null) {
                    return;
                }
                if (request) {
                    callback.onRequestPermission();
                } else {
                    callback.onDismissPermission();
                }
            }
        });
        buttons.addView(button);
    }

    public void setCallback(ContactsPermissionCallback callback) {
        this.callback = callback;
    }

    public interface ContactsPermissionCallback {
        void onRequestPermission();

        void onDismissPermission();
    }
}
