// Stand-in for the engine's CoronaLua helpers (the engine is a host program, not rebuilt here).
package com.ansca.corona;

import com.naef.jnlua.LuaState;

/** Listener references and events, as plugins use them. */
public final class CoronaLua {
	private CoronaLua() {
	}

	/** True for a function, or for a table with a function field named after the event. */
	public static boolean isListener(LuaState L, int index, String eventName) {
		if (L.isFunction(index))
			return true;
		if (!L.isTable(index))
			return false;
		L.getField(index, eventName);
		boolean result = L.isFunction(-1);
		L.pop(1);
		return result;
	}

	/** A registry reference to the value at index, which stays on the stack. */
	public static int newRef(LuaState L, int index) {
		L.pushValue(index);
		return L.ref(LuaState.REGISTRYINDEX);
	}

	public static void deleteRef(LuaState L, int ref) {
		L.unref(LuaState.REGISTRYINDEX, ref);
	}

	/** Pushes a new event table whose name is eventName. */
	public static void newEvent(LuaState L, String eventName) {
		L.newTable();
		L.pushString(eventName);
		L.setField(-2, "name");
	}

	/**
	 * Calls the listener of ref with the event on top of the stack: a function as listener(event),
	 * a table as listener[event.name](listener, event). The stack is left as it was.
	 */
	public static void dispatchEvent(LuaState L, int ref, int nresults) {
		if (ref == -1)
			return;
		int top = L.getTop();
		L.rawGet(LuaState.REGISTRYINDEX, ref);
		if (L.isFunction(-1)) {
			L.pushValue(top);
			L.call(1, nresults);
		} else {
			L.getField(top, "name");
			L.getField(-2, L.toString(-1));
			L.pushValue(-3);
			L.pushValue(top);
			L.call(2, nresults);
		}
		L.setTop(top);
	}
}
