// Stand-in for JNLua's LuaType (the engine's Lua binding; no registry serves JNLua).
package com.naef.jnlua;

/** Lua's value types, in Lua's own order (the order LuaJ numbers them in too). */
public enum LuaType {
	NIL, BOOLEAN, LIGHTUSERDATA, NUMBER, STRING, TABLE, FUNCTION, USERDATA, THREAD
}
