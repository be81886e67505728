/*
 * Base class of the plugin tests: @Before takes the application and mounts storage, and @After
 * clears the static removable volume. events prefixes the script with code that requires the
 * plugin as fm and defines record. It runs the script through Device.run and reads back what was
 * recorded. Only events recorded before run returns, when no task is left, are seen.
 */
package plugin.cnkFileManager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.ansca.corona.CoronaActivity;
import com.naef.jnlua.LuaState;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Runs Lua scripts through the plugin as the start does; the scripts record their events with record(). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.class)
public abstract class PluginTest {
	/**
	 * Only these event fields are copied; one that is neither a string nor a number, such as a
	 * boolean, is dropped, and numbers arrive as text such as "0".
	 */
	private static final String[] KEYS = { "name", "errorCode", "error", "done", "path", "mkDir", "okToRead",
			"okToWrite", "destFileName", "destPath", "size" };

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	protected Application app;
	protected CoronaActivity activity;

	@Before
	public void mount() {
		app = RuntimeEnvironment.getApplication();
		Device.mountStorage();
	}

	@After
	public void ejectRemovable() {
		Device.removableRoot = null;
	}

	protected void removeFromManifest() {
		// An empty requested list makes PermissionsServices report the permission as MISSING.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions = new String[0];
	}

	/** Runs the script, the user answering the permission dialog with allow, and returns the recorded events. */
	protected List<Map<String, String>> events(String lua, boolean allow) throws IOException {
		File script = folder.newFile();
		Files.write(script.toPath(), ("fm = require 'plugin.cnkFileManager'\nevents = {}\n"
				+ "function record(e) events[#events + 1] = e end\n" + lua).getBytes("UTF-8"));
		activity = Device.run(script, allow);
		LuaState L = activity.getRuntime().getLuaState();
		List<Map<String, String>> events = new ArrayList<Map<String, String>>();
		L.getGlobal("events");
		// Walks the Lua events array from 1 to its length, and each pop undoes the push before it
		// so the stack ends as it started.
		for (int i = 1; i <= L.length(-1); i++) {
			L.rawGet(-1, i);
			Map<String, String> event = new HashMap<String, String>();
			for (String key : KEYS) {
				L.getField(-1, key);
				if (L.toString(-1) != null)
					event.put(key, L.toString(-1));
				L.pop(1);
			}
			events.add(event);
			L.pop(1);
		}
		L.pop(1);
		return events;
	}

	protected List<Map<String, String>> events(String lua) throws IOException {
		return events(lua, true);
	}
}
