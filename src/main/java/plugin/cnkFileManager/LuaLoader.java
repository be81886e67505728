/*
 * Builds the plugin's module: both Java functions go into one table registered under the required
 * name.
 */
package plugin.cnkFileManager;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/*
 * The plugin's start: the engine creates this class for require "plugin.cnkFileManager" and
 * calls invoke with the library name at index 1.
 */
public class LuaLoader implements JavaFunction {
	@Override
	public int invoke(LuaState L) {
		L.register(L.toString(1), new NamedJavaFunction[] { new getExternalPath(), new copyFileToExternalStorage() });
		// register leaves the module on top, so require returns it.
		return 1;
	}
}
