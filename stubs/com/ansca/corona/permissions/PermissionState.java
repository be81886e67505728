// Stand-in for the engine's PermissionState (the engine is a host program, not rebuilt here).
package com.ansca.corona.permissions;

public enum PermissionState {
	/** The app's manifest requests it and Android has granted it. */
	GRANTED,
	/** The app's manifest requests it and Android has not granted it. */
	DENIED,
	/** The app's manifest does not request it. */
	MISSING
}
