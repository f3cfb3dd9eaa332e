/*
 * Hands the contacts permission request to ContactsPermissionHelper and finishes once the outcome
 * is known. It finishes on grant, on denial, on an activity result the helper does not handle, or
 * right away when requestPermission returns true. The source extra read in onCreate goes to the
 * helper and later decides what finish does.
 */
package com.quavinia.touchlock.lite.lock;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.quavinia.touchlock.lite.WindowLayoutHelper;
import com.quavinia.touchlock.lite.base.BaseAppCompatActivity;
import com.quavinia.touchlock.lite.widget.permission.ContactsPermissionHelper;

public class CallProtectPermissionReadContactsActivity extends BaseAppCompatActivity
        implements ContactsPermissionHelper.ContactsPermissionCallback {
    private ContactsPermissionHelper permissionHelper;

    private String source;

    @Override
    public void onDenied() {
        finish();
    }

    @Override
    public void finish() {
        super.finish();

        // Every close goes through finish, so this check runs on each path. Only the
        // "call_protect_missed_call" source calls showMissedCallSeaweed.
        if (TextUtils.equals(source, "call_protect_missed_call")) {
            WindowLayoutHelper.showMissedCallSeaweed("function");
        }

        // Passing 0 for both animations makes the close instant.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onGranted() {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // False means the helper did not handle this result, so the activity closes instead of
        // waiting.
        if (!permissionHelper.onActivityResult(requestCode, resultCode, data)) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        permissionHelper = new ContactsPermissionHelper(this, this);
        source = getIntent().getStringExtra("source");

        // When requestPermission returns true, the activity finishes at once instead of waiting
        // for onGranted or onDenied.
        if (permissionHelper.requestPermission(source)) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
