/*
 * Checks that require returns a module with both plugin functions by recording their two types
 * joined into one name.
 */
package plugin.cnkFileManager;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LuaLoaderTest extends PluginTest {
	@Test
	public void requireGivesBothFunctions() throws Exception {
		assertEquals("function function", events("record{ name = type(fm.getExternalPath) .. ' ' .. type(fm.copyFileToExternalStorage) }").get(0).get("name"));
	}
}
