/*
 * Checks and requests the fine and coarse location permissions for G_Map. If both are already
 * held, locationPermissionCheck runs at once; otherwise they are requested with code 1, and the
 * result callback runs it only when every result is granted.
 */
package acti.mobile.client;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class G_MapPermissionsDispatcher {
	private static final int REQUEST_LOCATIONPERMISSIONCHECK = 1;
	private static final String[] PERMISSION_LOCATIONPERMISSIONCHECK = new String[] {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
	private G_MapPermissionsDispatcher() {
	};
	static void locationPermissionCheckWithCheck(G_Map target) {
		if (PermissionUtils.hasSelfPermissions(target, PERMISSION_LOCATIONPERMISSIONCHECK)) {
			target.locationPermissionCheck();
		} else {
			ActivityCompat.requestPermissions(target, PERMISSION_LOCATIONPERMISSIONCHECK, REQUEST_LOCATIONPERMISSIONCHECK);
		}
	}
	static void onRequestPermissionsResult(G_Map target, int requestCode, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_LOCATIONPERMISSIONCHECK:
			// For target SDK below 23 the grant results are not relied on; the permissions are
			// tested again and the callback returns quietly if they are still missing.
			if ((PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_LOCATIONPERMISSIONCHECK))) {
				return;
			}
			if (PermissionUtils.verifyPermissions(grantResults)) {
				target.locationPermissionCheck();
			}
			break;
		default:
			break;
		}
	}
}
