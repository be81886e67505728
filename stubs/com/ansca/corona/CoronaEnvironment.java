// Stand-in for the engine's CoronaEnvironment (the engine is a host program, not rebuilt here).
package com.ansca.corona;

import android.content.Context;

/** Where plugins find the engine's activity and the application. */
public final class CoronaEnvironment {
	private static CoronaActivity coronaActivity;

	private CoronaEnvironment() {
	}

	public static CoronaActivity getCoronaActivity() {
		return coronaActivity;
	}

	public static Context getApplicationContext() {
		return coronaActivity == null ? null : coronaActivity.getApplicationContext();
	}

	static void setCoronaActivity(CoronaActivity activity) {
		coronaActivity = activity;
	}
}
