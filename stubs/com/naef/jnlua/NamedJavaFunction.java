// Stand-in for JNLua's NamedJavaFunction (the engine's Lua binding; no registry serves JNLua).
package com.naef.jnlua;

/** A Java function with the name it is registered under. */
public interface NamedJavaFunction extends JavaFunction {
	String getName();
}
