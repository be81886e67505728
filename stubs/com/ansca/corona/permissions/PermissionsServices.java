// Stand-in for the engine's PermissionsServices (the engine is a host program, not rebuilt here).
package com.ansca.corona.permissions;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;

import java.util.Arrays;

/** Permission states from the app's manifest and Android's grants, and requests through the engine's activity. */
public class PermissionsServices {
	private final Context context;

	public PermissionsServices(Context context) {
		this.context = context;
	}

	public PermissionState getPermissionStateFor(String permission) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
			if (info.requestedPermissions == null || !Arrays.asList(info.requestedPermissions).contains(permission))
				return PermissionState.MISSING;
		} catch (PackageManager.NameNotFoundException ex) {
			return PermissionState.MISSING;
		}
		return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
				? PermissionState.GRANTED : PermissionState.DENIED;
	}

	/** True when the permission was asked before and Android no longer shows the dialog for it. */
	public boolean shouldNeverAskAgain(String permission) {
		return PermissionsSettings.asked(context).getBoolean(permission, false)
				&& !CoronaEnvironment.getCoronaActivity().shouldShowRequestPermissionRationale(permission);
	}

	public void showPermissionMissingFromManifestAlert(String permission, String message) {
		// Only logs here, while the engine shows the user an alert.
		Log.e("Corona", permission + ": " + message);
	}

	/** Registers the handler with the engine's activity and asks Android under its request code. */
	public void requestPermissions(PermissionsSettings settings, CoronaActivity.OnRequestPermissionsResultHandler handler) {
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		int requestCode = activity.registerRequestPermissionsResultHandler(handler, settings);
		activity.requestPermissions(settings.permissions, requestCode);
	}
}
