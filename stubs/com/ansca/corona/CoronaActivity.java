// Stand-in for the engine's activity (the engine is a host program, not rebuilt here). It owns
// the runtime with its Lua state and task dispatcher, the permission-result handlers by request
// code, and the engine's Lua side: require of plugins through their LuaLoader class, and the
// global system with pathForFile and the base directories.
package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;

import com.ansca.corona.permissions.PermissionsSettings;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class CoronaActivity extends Activity {
	/** Gets Android's answer to a permission request made under a registered request code. */
	public interface OnRequestPermissionsResultHandler {
		void onHandleRequestPermissionsResult(CoronaActivity activity, int requestCode, String[] permissions, int[] grantResults);
	}

	private CoronaRuntime runtime;
	private CoronaRuntimeTaskDispatcher dispatcher;
	private final Map<Integer, OnRequestPermissionsResultHandler> handlers = new HashMap<Integer, OnRequestPermissionsResultHandler>();
	private final Map<Integer, PermissionsSettings> settings = new HashMap<Integer, PermissionsSettings>();
	private int lastRequestCode = 0;
	/** Where system.ResourceDirectory points: the running script's folder. */
	private File resourceDirectory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LuaState L = new LuaState();
		runtime = new CoronaRuntime(L);
		dispatcher = new CoronaRuntimeTaskDispatcher(L);
		CoronaEnvironment.setCoronaActivity(this);

		// require "X" also finds the Java class X.LuaLoader and calls it with the name.
		L.getGlobal("package");
		L.getField(-1, "searchers");
		L.pushJavaFunction(new JavaFunction() {
			@Override
			public int invoke(LuaState L) {
				String name = L.toString(1);
				try {
					L.pushJavaFunction((JavaFunction) Class.forName(name + ".LuaLoader").getDeclaredConstructor().newInstance());
				} catch (ReflectiveOperationException ex) {
					L.pushString("\n\tno class '" + name + ".LuaLoader'");
				}
				return 1;
			}
		});
		L.rawSet(-2, L.length(-2) + 1);
		L.pop(2);

		// system.pathForFile(filename, baseDir): baseDir is one of the folders below, nil for ResourceDirectory.
		L.newTable();
		L.pushJavaFunction(new JavaFunction() {
			@Override
			public int invoke(LuaState L) {
				String baseDir = L.toString(2);
				// pathForFile always builds a path here, even for a file missing from
				// ResourceDirectory, where Corona returns nil.
				L.pushString(new File(baseDir != null ? new File(baseDir) : resourceDirectory, L.toString(1)).getPath());
				return 1;
			}
		});
		L.setField(-2, "pathForFile");
		L.pushString(getFilesDir().getPath());
		// Base directories are plain path strings in this stub, while Corona's are userdata
		// constants.
		L.setField(-2, "DocumentsDirectory");
		L.pushString(getCacheDir().getPath());
		L.setField(-2, "TemporaryDirectory");
		L.setGlobal("system");
	}

	public CoronaRuntime getRuntime() {
		return runtime;
	}

	public CoronaRuntimeTaskDispatcher getRuntimeTaskDispatcher() {
		return dispatcher;
	}

	/** Runs a Lua script as the engine runs main.lua; its folder becomes system.ResourceDirectory. */
	public void runScript(File script) {
		resourceDirectory = script.getAbsoluteFile().getParentFile();
		LuaState L = runtime.getLuaState();
		L.getGlobal("system");
		L.pushString(resourceDirectory.getPath());
		L.setField(-2, "ResourceDirectory");
		L.pop(1);
		L.getGlobal("dofile");
		L.pushString(script.getPath());
		L.call(1, 0);
	}

	public int registerRequestPermissionsResultHandler(OnRequestPermissionsResultHandler handler, PermissionsSettings permissionsSettings) {
		lastRequestCode++;
		handlers.put(lastRequestCode, handler);
		settings.put(lastRequestCode, permissionsSettings);
		return lastRequestCode;
	}

	/** Removes the handler and returns the settings of its request, or null when it was not registered. */
	public PermissionsSettings unregisterRequestPermissionsResultHandler(OnRequestPermissionsResultHandler handler) {
		for (Map.Entry<Integer, OnRequestPermissionsResultHandler> entry : handlers.entrySet()) {
			if (entry.getValue() == handler) {
				handlers.remove(entry.getKey());
				return settings.remove(entry.getKey());
			}
		}
		return null;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		OnRequestPermissionsResultHandler handler = handlers.get(requestCode);
		if (handler != null)
			handler.onHandleRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}
}
