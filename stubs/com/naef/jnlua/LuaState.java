// Stand-in for JNLua's LuaState (the engine's Lua binding; no registry serves JNLua).
// It keeps JNLua's stack API and hands the Lua work to LuaJ: the values, tables, globals and
// calls are real Lua. Only the members that the plugin, its loader and the engine's stand-in use.
package com.naef.jnlua;

import java.util.ArrayList;
import java.util.List;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

public class LuaState {
	/** Pseudo-index of the registry table, where references are kept. */
	public static final int REGISTRYINDEX = -10000;

	private final Globals globals = JsePlatform.standardGlobals();
	private final LuaTable registry = new LuaTable();
	private final List<LuaValue> stack = new ArrayList<LuaValue>();
	/** Stack slot of index 1 in the running Java function's frame. */
	private int base = 0;
	private int lastRef = 0;

	// -- stack --

	public int getTop() {
		return stack.size() - base;
	}

	public void setTop(int index) {
		int size = base + index;
		while (stack.size() > size)
			stack.remove(stack.size() - 1);
		while (stack.size() < size)
			stack.add(LuaValue.NIL);
	}

	public void pop(int count) {
		setTop(getTop() - count);
	}

	public void pushValue(int index) {
		push(get(index));
	}

	public void pushString(String s) {
		push(s == null ? LuaValue.NIL : LuaValue.valueOf(s));
	}

	public void pushJavaFunction(final JavaFunction function) {
		push(wrap(function));
	}

	public void newTable() {
		push(new LuaTable());
	}

	// -- reading values --

	public boolean isTable(int index) {
		return get(index).istable();
	}

	public boolean isFunction(int index) {
		return get(index).isfunction();
	}

	public String toString(int index) {
		LuaValue value = get(index);
		return value.isstring() ? value.tojstring() : null;
	}

	public int length(int index) {
		return get(index).rawlen();
	}

	public void checkType(int index, LuaType type) {
		LuaValue value = get(index);
		if (value.type() != type.ordinal())
			throw new LuaError("bad argument #" + index + " (" + type.name().toLowerCase() + " expected, got " + value.typename() + ")");
	}

	public String checkString(int index, String defaultValue) {
		LuaValue value = get(index);
		if (value.isnil())
			return defaultValue;
		if (!value.isstring())
			throw new LuaError("bad argument #" + index + " (string expected, got " + value.typename() + ")");
		return value.tojstring();
	}

	public boolean checkBoolean(int index, boolean defaultValue) {
		LuaValue value = get(index);
		if (value.isnil())
			return defaultValue;
		if (!value.isboolean())
			throw new LuaError("bad argument #" + index + " (boolean expected, got " + value.typename() + ")");
		return value.toboolean();
	}

	// -- tables and globals --

	public void getField(int index, String key) {
		push(get(index).get(key));
	}

	public void setField(int index, String key) {
		LuaValue table = get(index);
		table.set(key, popValue());
	}

	public void rawGet(int index, int key) {
		push(get(index).rawget(key));
	}

	public void rawSet(int index, int key) {
		LuaValue table = get(index);
		table.rawset(key, popValue());
	}

	public void getGlobal(String name) {
		push(globals.get(name));
	}

	public void setGlobal(String name) {
		globals.set(name, popValue());
	}

	/** Pops the top value into the table at index under a new integer key, and returns the key (-1 for nil). */
	public int ref(int index) {
		LuaValue table = get(index);
		LuaValue value = popValue();
		if (value.isnil())
			return -1;
		// Keys only count up and are never reused after unref, unlike Lua's luaL_ref, which hands
		// freed references out again.
		table.rawset(++lastRef, value);
		return lastRef;
	}

	public void unref(int index, int reference) {
		get(index).rawset(reference, LuaValue.NIL);
	}

	/** Registers the functions as the module moduleName (package.loaded[moduleName]) and pushes the module. */
	public void register(String moduleName, NamedJavaFunction[] functions) {
		LuaTable module = new LuaTable();
		for (NamedJavaFunction function : functions)
			module.set(function.getName(), wrap(function));
		globals.get("package").get("loaded").set(moduleName, module);
		push(module);
	}

	// -- calls --

	/** Calls the function below the nargs arguments on top, and leaves nresults results in their place. */
	public void call(int nargs, int nresults) {
		int first = stack.size() - nargs;
		LuaValue function = stack.get(first - 1);
		LuaValue[] args = stack.subList(first, stack.size()).toArray(new LuaValue[0]);
		setTop(first - 1 - base);
		// Errors come out here as LuaJ's LuaError, where JNLua throws LuaRuntimeException.
		Varargs results = function.invoke(LuaValue.varargsOf(args));
		// A negative nresults such as JNLua's MULTRET pushes no results here, while JNLua keeps
		// all of them.
		for (int i = 1; i <= nresults; i++)
			push(results.arg(i));
	}

	// -- inside --

	private LuaValue get(int index) {
		if (index == REGISTRYINDEX)
			return registry;
		int slot = index > 0 ? base + index - 1 : stack.size() + index;
		return slot >= base && slot < stack.size() ? stack.get(slot) : LuaValue.NIL;
	}

	private void push(LuaValue value) {
		stack.add(value);
	}

	private LuaValue popValue() {
		return stack.remove(stack.size() - 1);
	}

	/** A Lua function that runs the Java function in a frame of its own holding the arguments at 1..n. */
	private LuaValue wrap(final JavaFunction function) {
		return new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				int savedBase = base;
				base = stack.size();
				try {
					for (int i = 1; i <= args.narg(); i++)
						push(args.arg(i));
					int count = function.invoke(LuaState.this);
					return LuaValue.varargsOf(stack.subList(stack.size() - count, stack.size()).toArray(new LuaValue[0]));
				} finally {
					setTop(0);
					base = savedBase;
				}
			}
		};
	}
}
