/*
 * Makes the device for the plugin tests and Start under Robolectric: mountStorage and
 * insertRemovable set storage state, and run starts the engine activity and answers permission
 * dialogs. getExternalFilesDirs reads the static removableRoot, so the second volume shows up only
 * between insertRemovable and the field being cleared.
 */
package plugin.cnkFileManager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.ansca.corona.CoronaActivity;

import java.io.File;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;

/*
 * The device's part under Robolectric, for the start and the tests: mounted storage, a removable
 * second volume (this shadow of ContextImpl adds it to getExternalFilesDirs), and the user's
 * answer to the permission dialog. The engine's part is the stand-in CoronaActivity.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class Device extends ShadowContextImpl {
	/** Root of the removable volume, or null for none. Static, so clear it between runs. */
	static File removableRoot;

	@Implementation
	@Override
	protected File[] getExternalFilesDirs(String type) {
		File[] primary = super.getExternalFilesDirs(type);
		if (removableRoot == null)
			return primary;
		// This mirrors Android's layout on the volume: the type 'saves' gives
		// <root>/Android/data/<package>/files/saves.
		File dir = new File(removableRoot, "Android/data/" + RuntimeEnvironment.getApplication().getPackageName() + "/files");
		if (type != null)
			dir = new File(dir, type);
		// The folder is created, as Android creates app folders, so callers find it already in
		// place.
		dir.mkdirs();
		// Only the first primary entry is kept, so the removable folder is always at index 1.
		return new File[] { primary[0], dir };
	}

	static void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The public root gets its own mounted state, because the per-directory query reads a
		// value separate from the global one.
		ShadowEnvironment.setExternalStorageState(Environment.getExternalStoragePublicDirectory(null), Environment.MEDIA_MOUNTED);
	}

	static void insertRemovable() throws IOException {
		removableRoot = RuntimeEnvironment.getTempDirectory().create("removable").toFile();
		// Marks the new root as mounted so that checks of this volume's state accept it.
		ShadowEnvironment.setExternalStorageState(removableRoot, Environment.MEDIA_MOUNTED);
	}

	/**
	 * Runs the script in a new engine activity, then the queued runtime tasks until none are left,
	 * answering each permission dialog that is asked on the way as the user would.
	 */
	static CoronaActivity run(File script, boolean allow) {
		CoronaActivity activity = Robolectric.setupActivity(CoronaActivity.class);
		activity.runScript(script);
		PermissionsRequest answered = null;
		while (true) {
			// Runs the tasks the engine posted to the main looper, including any that the last
			// answer queued.
			shadowOf(Looper.getMainLooper()).idle();
			// The shadow keeps only the last request ever made, so getting back the object already
			// answered means no new dialog was asked.
			PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
			if (request == null || request == answered)
				return activity;
			answered = request;
			Application app = RuntimeEnvironment.getApplication();
			int[] results = new int[request.requestedPermissions.length];
			for (int i = 0; i < results.length; i++) {
				String permission = request.requestedPermissions[i];
				if (allow) {
					// Granting through the shadow makes checkSelfPermission report the permission
					// as granted afterwards.
					shadowOf(app).grantPermissions(permission);
				} else {
					// After a plain refusal Android shows the dialog again when asked.
					shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
				}
				results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
			}
			System.out.println("[device] permission dialog for " + String.join(", ", request.requestedPermissions)
					+ (allow ? ": allowed" : ": refused"));
			// Reaches the handler registered under this request code, and the next idle runs
			// whatever that handler posted.
			activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		}
	}
}
