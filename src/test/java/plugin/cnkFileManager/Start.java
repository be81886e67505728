/*
 * Runs one Lua script through the plugin under Robolectric, with the device set by system
 * properties, for trying the plugin by hand.
 */
package plugin.cnkFileManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/*
 * The start (see README): runs a Lua script through the plugin as the engine would, under
 * Robolectric. Settings: -Dscript=path (examples/main.lua), -Dmounted=false (storage removed),
 * -Danswer=deny (the user refuses the permission dialog), -Dremovable=true (a second volume).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.class)
public class Start {
	@Test
	public void run() throws Exception {
		// Storage is mounted unless mounted is exactly "false".
		if (!"false".equals(System.getProperty("mounted")))
			Device.mountStorage();
		if (Boolean.getBoolean("removable"))
			Device.insertRemovable();
		// Any answer other than "deny" allows the dialog.
		Device.run(new File(System.getProperty("script", "examples/main.lua")), !"deny".equals(System.getProperty("answer")));
	}
}
