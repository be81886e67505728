// Stand-in for JNLua's JavaFunction (the engine's Lua binding; no registry serves JNLua).
package com.naef.jnlua;

/** A Java function callable from Lua: it sees its arguments at 1..n and returns how many values on top it returns. */
public interface JavaFunction {
	int invoke(LuaState L);
}
