/*
 * Requests fine and coarse location for a JActivity and calls its askPermission once both are
 * held, using request code 0 to match the result.
 */
package acti.com.framework;

import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class JActivityPermissionsDispatcher {
  private static final int REQUEST_ASKPERMISSION = 0;

  private static final String[] PERMISSION_ASKPERMISSION = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

  private JActivityPermissionsDispatcher() {
  }

  static void askPermissionWithCheck(@NonNull JActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_ASKPERMISSION)) {
      target.askPermission();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_ASKPERMISSION, REQUEST_ASKPERMISSION);
    }
  }

  static void onRequestPermissionsResult(@NonNull JActivity target, int requestCode, @NonNull int[] grantResults) {
    switch (requestCode) {
      case REQUEST_ASKPERMISSION:
        // With a target SDK below 23 and the permissions still missing, handling stops. Otherwise
        // askPermission runs only when verifyPermissions accepts every entry in grantResults.
        if (PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_ASKPERMISSION)) {
          return;
        }
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.askPermission();
        } 
        break;
      default:
        break;
    }
  }
}
