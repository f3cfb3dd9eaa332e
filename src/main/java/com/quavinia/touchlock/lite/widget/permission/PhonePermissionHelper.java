/*
 * Requests READ_PHONE_STATE for the host activity, which must forward its permission and activity
 * results here; each handler returns true for its own request codes. A grant is announced by
 * posting a CallProtectClickEvent that carries the saved action on EventBus, while denials notify
 * nobody. After a denial the helper may show an explanation dialog that retries the request, or a
 * dialog leading to the app's settings page.
 */
package com.quavinia.touchlock.lite.widget.permission;

import static android.app.Activity.RESULT_OK;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.analytics.AnalyticsLogger2;
import com.quavinia.touchlock.lite.dialog.BasicDialogActivity;
import com.quavinia.touchlock.lite.widget.event.CallProtectClickEvent;

import org.greenrobot.eventbus.EventBus;

import pub.devrel.easypermissions.EasyPermissions;

public class PhonePermissionHelper {
  private String pendingAction;
  private AppCompatActivity activity;

  public PhonePermissionHelper(AppCompatActivity activity) {
    this.activity = activity;
  }

  /**
   * Returns true when the permission is already granted. Otherwise it stores the action for the
   * later event and returns false.
   */
  public boolean requestPermission(String action) {
    final String permission = Manifest.permission.READ_PHONE_STATE;
    if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
      return true;
    } else {
      pendingAction = action;
      ActivityCompat.requestPermissions(activity, new String[] {permission}, 1978);
      return false;
    }
  }

  /**
   * 处理Activity的onActivityResult
   */
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 2001:
      {
        // A declined or cancelled dialog ends the flow with no event.
        if (RESULT_OK == resultCode) {
          requestPermission(pendingAction);
        }
        return true;
      }
      case 2002:
      {
        if (RESULT_OK == resultCode) {
          final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.fromParts("package",
                  activity.getPackageName(), null));
          // Coming back from settings arrives as request code 2010.
          TouchLockCommons.startActivityForResultSafely(activity, intent, 2010);
        }
        return true;
      }
      case 2010: {
        if (EasyPermissions.hasPermissions(activity, Manifest.permission.READ_PHONE_STATE)) {
          // This path only posts the event. The preference write and the analytics log happen on
          // the direct grant path below.
          EventBus.getDefault().post(new CallProtectClickEvent(pendingAction));
        }
        return true;
      }
      default:
        return false;
    }
  }

  /**
   * 处理Activity的onRequestPermissionsResult
   */
  public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1978: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // The preference is set and the event logged before the CallProtectClickEvent is posted.
          RemoteConfigManager.getInstance().getPreferenceStore().putBoolean("key_phone_calls_unlocking", true);
          AnalyticsLogger2.logEvent("V2_Settings", "disable_phone_calls_unlocking", "");
          EventBus.getDefault().post(new CallProtectClickEvent(pendingAction));
        }
        else {
          // When a rationale should be shown, the explanation dialog (2001), if accepted, leads to
          // a fresh request for the same action.
          if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE)) {
            TouchLockCommons.startActivityForResultSafely(activity, new Intent("action_permission_read_phone_state", null,
                activity, BasicDialogActivity.class), 2001);
          } else {
            // Without a rationale, a false flag is only switched to true, so a later denial of
            // this kind shows the settings dialog (2002).
            if (RemoteConfigManager.getInstance().getPreferenceStore().getBoolean("toggle_show_permission_read_phone_state_dialog_app_setting")) {
              TouchLockCommons.startActivityForResultSafely(activity, new Intent("action_permission_read_phone_state", null,
                  activity, BasicDialogActivity.class), 2002);
            } else {
              RemoteConfigManager.getInstance().getPreferenceStore().putBoolean("toggle_show_permission_read_phone_state_dialog_app_setting", true);
            }
          }
        }
        return true;
      }
    }
    return false;
  }
}
