/*
 * Requests the READ_CONTACTS permission and reports the outcome through
 * ContactsPermissionCallback. The host activity must forward its onRequestPermissionsResult and
 * onActivityResult calls here; each returns true when the request code belongs to this helper.
 * After a denial the helper shows either an explanation dialog that can retry the request, or a
 * dialog leading to the app's settings page, after which the permission is checked again.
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
import com.quavinia.touchlock.lite.dialog.BasicDialogActivity;

import pub.devrel.easypermissions.EasyPermissions;

public class ContactsPermissionHelper {
  private ContactsPermissionCallback callback;
  private String pendingAction;
  private AppCompatActivity activity;

  public ContactsPermissionHelper(AppCompatActivity activity, ContactsPermissionCallback callback) {
    this.activity = activity;
    this.callback = callback;
  }

  /**
   * Returns true at once if the permission is already granted. Otherwise it saves the action for a
   * retry and returns false, and the outcome arrives later through the callback.
   */
  public boolean requestPermission(String action) {
    final String permission = Manifest.permission.READ_CONTACTS;
    if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
      return true;
    } else {
      pendingAction = action;
      ActivityCompat.requestPermissions(activity, new String[] {permission}, 1979);
    }
    return false;
  }

  /**
   * 处理Activity的onActivityResult
   */
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 2021:
      {
        if (RESULT_OK == resultCode) {
          // The explanation dialog was accepted, so the system request is made again for the saved
          // action.
          requestPermission(pendingAction);
        } else {
          callback.onDenied();
        }
        return true;
      }
      case 2022:
      {
        if (RESULT_OK == resultCode) {
          final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.fromParts("package",
                  activity.getPackageName(), null));
          // Coming back from the settings screen arrives as request code 2030.
          TouchLockCommons.startActivityForResultSafely(activity, intent, 2030);
        } else {
          callback.onDenied();
        }
        return true;
      }
      case 2030: {
        // Any result code from the settings screen leads here, and the current grant state alone
        // decides which callback runs.
        if (EasyPermissions.hasPermissions(activity, Manifest.permission.READ_CONTACTS)) {
          callback.onGranted();
        }
        else {
          callback.onDenied();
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
      case 1979: {
        // An empty grantResults array counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          callback.onGranted();
        }
        else {
          // When a rationale should be shown, the explanation dialog (2021) can lead to a fresh
          // request.
          if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CONTACTS)) {
            TouchLockCommons.startActivityForResultSafely(activity, new Intent("action_permission_read_contacts", null,
                activity, BasicDialogActivity.class), 2021);
          } else {
            // Without a rationale, the stored flag decides. A false flag is switched to true and
            // reported as denied, so a later denial of this kind shows the settings dialog (2022)
            // instead.
            if (RemoteConfigManager.getInstance().getPreferenceStore().getBoolean("toggle_show_permission_read_contacts_dialog_app_setting")) {
              TouchLockCommons.startActivityForResultSafely(activity, new Intent("action_permission_read_contacts", null,
                  activity, BasicDialogActivity.class), 2022);
            } else {
              RemoteConfigManager.getInstance().getPreferenceStore().putBoolean("toggle_show_permission_read_contacts_dialog_app_setting", true);
              callback.onDenied();
            }
          }
        }
        return true;
      }
    }
    return false;
  }

  public interface ContactsPermissionCallback {
    void onGranted();
    void onDenied();
  }
}
