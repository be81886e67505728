// Stand-in for the engine's PermissionsSettings (the engine is a host program, not rebuilt here).
package com.ansca.corona.permissions;

import android.content.Context;
import android.content.SharedPreferences;

import com.ansca.corona.CoronaEnvironment;

/** One permission request. Once serviced, its permission counts as asked before. */
public class PermissionsSettings {
	final String[] permissions;

	public PermissionsSettings(String permission) {
		permissions = new String[] { permission };
	}

	public void markAsServiced() {
		SharedPreferences.Editor editor = asked(CoronaEnvironment.getApplicationContext()).edit();
		for (String permission : permissions)
			editor.putBoolean(permission, true);
		editor.apply();
	}

	/** The permissions that were asked before, kept with the app's data as the engine keeps them. */
	static SharedPreferences asked(Context context) {
		return context.getSharedPreferences("com.ansca.corona.permissions", Context.MODE_PRIVATE);
	}
}
