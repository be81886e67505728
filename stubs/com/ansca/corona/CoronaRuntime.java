// Stand-in for the engine's CoronaRuntime (the engine is a host program, not rebuilt here).
package com.ansca.corona;

import com.naef.jnlua.LuaState;

/** The runtime that owns a Lua state. */
public class CoronaRuntime {
	private final LuaState luaState;

	CoronaRuntime(LuaState L) {
		luaState = L;
	}

	public LuaState getLuaState() {
		return luaState;
	}
}
