/*
 * Runs copyFileToExternalStorage from Lua scripts and checks each event it sends and the bytes it
 * writes. Most scripts first write two files into DocumentsDirectory, which this engine maps to
 * the app's files folder. Calls made inside a listener start only after the previous event. A loop
 * starts its calls together. The error cases pin the codes: 1 not in the manifest, 2 bad request
 * or refusal, 3 storage not mounted, 4 missing source, 6 a public folder that is not standard.
 */
package plugin.cnkFileManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

public class CopyFileToExternalStorageTest extends PluginTest {
	/**
	 * The escaped zero in 'second\0file' puts a zero byte in b.bin, and 'wb' writes the bytes
	 * unchanged for assertCopied.
	 */
	private static final String WRITE_TWO_FILES =
			"for name, text in pairs{ ['a.txt'] = 'first file', ['b.bin'] = 'second\\0file' } do\n"
			+ "  local f = io.open(system.pathForFile(name, system.DocumentsDirectory), 'wb')\n"
			+ "  f:write(text) f:close()\n"
			+ "end\n";

	@Test
	public void copiesOneFileAfterTheOther() throws Exception {
		// The permission starts denied: the dialog is asked and allowed on the way.
		List<Map<String, String>> events = events(WRITE_TWO_FILES
				+ "fm.copyFileToExternalStorage{ file = { { filename = 'a.txt', baseDir = system.DocumentsDirectory } },\n"
				+ "  mainFolder = 'saves', subFolder = 'today', listener = function(e) record(e)\n"
				+ "    fm.copyFileToExternalStorage{ file = { { filename = 'b.bin', baseDir = system.DocumentsDirectory } },\n"
				+ "      mainFolder = 'DIRECTORY_PICTURES', isPublic = true, newFileName = 'c.bin', listener = record }\n"
				+ "  end }");
		// The first copy keeps its own name and lands in subFolder under the app's own 'saves'
		// folder, because isPublic was not given.
		Map<String, String> first = events.get(0);
		assertEquals("copyFileToExternalStorageEvent", first.get("name"));
		assertEquals("0", first.get("errorCode"));
		assertEquals("ok", first.get("done"));
		assertEquals(new File(app.getExternalFilesDir("saves"), "today").getPath(), first.get("destPath"));
		assertEquals("a.txt", first.get("destFileName"));
		assertCopied(new File(app.getFilesDir(), "a.txt"), first);
		// The second copy, started from the first one's listener, goes to the public Pictures
		// folder and is renamed by newFileName.
		Map<String, String> second = events.get(1);
		assertEquals("0", second.get("errorCode"));
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath(), second.get("destPath"));
		assertEquals("c.bin", second.get("destFileName"));
		assertCopied(new File(app.getFilesDir(), "b.bin"), second);
	}

	@Test
	public void callsMadeAtOnceCopyEachItsOwnFile() throws Exception {
		// The permission is granted beforehand, so no dialog comes between the two calls, which
		// both start before either event arrives.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		List<Map<String, String>> events = events(WRITE_TWO_FILES
				+ "for _, name in ipairs{ 'a.txt', 'b.bin' } do\n"
				+ "  fm.copyFileToExternalStorage{ file = { { filename = name, baseDir = system.DocumentsDirectory } },\n"
				+ "    listener = function(e) if e.destFileName == name then record(e) end end }\n"
				+ "end");
		// Each listener records only the event for its own file, so two events mean every call got
		// its own event.
		assertEquals(2, events.size());
		assertCopied(new File(app.getFilesDir(), "a.txt"), events.get(0));
		assertCopied(new File(app.getFilesDir(), "b.bin"), events.get(1));
	}

	/**
	 * Compares the reported size with the source length, then compares the file at
	 * destPath/destFileName byte for byte with the source.
	 */
	private static void assertCopied(File source, Map<String, String> event) throws Exception {
		byte[] bytes = Files.readAllBytes(source.toPath());
		assertEquals(String.valueOf(bytes.length), event.get("size"));
		assertArrayEquals(bytes, Files.readAllBytes(new File(event.get("destPath"), event.get("destFileName")).toPath()));
	}

	@Test
	public void badRequestsGiveTheirCodes() throws Exception {
		List<Map<String, String>> events = events(
				"fm.copyFileToExternalStorage{ mainFolder = 'saves', listener = function(e) record(e)\n"
				+ "  fm.copyFileToExternalStorage{ file = {}, listener = function(e) record(e)\n"
				+ "    fm.copyFileToExternalStorage{ file = { { filename = 'none.txt', baseDir = system.DocumentsDirectory } },\n"
				+ "      listener = function(e) record(e)\n"
				+ "        fm.copyFileToExternalStorage{ file = { { filename = 'none.txt' } }, mainFolder = 'saves',\n"
				+ "          isPublic = true, listener = record }\n"
				+ "      end }\n"
				+ "  end }\n"
				+ "end }");
		// A missing file field and an empty file list both give code 2, the same code a refused
		// permission gets.
		assertEquals("2", events.get(0).get("errorCode"));
		assertEquals("2", events.get(1).get("errorCode"));
		// A source that does not exist gives code 4 and leaves no file in the app's external
		// folder.
		assertEquals("4", events.get(2).get("errorCode"));
		assertFalse(new File(app.getExternalFilesDir(null), "none.txt").exists());
		// The code is 6 although none.txt is missing too, so a non-standard public folder is
		// judged before the source.
		assertEquals("6", events.get(3).get("errorCode"));
		assertEquals(4, events.size());
	}

	@Test
	public void storageNotMountedGivesCode3() throws Exception {
		// Overrides the mounted state that PluginTest set before the test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals("3", events(WRITE_TWO_FILES + "fm.copyFileToExternalStorage{ file = { { filename = 'a.txt',"
				+ " baseDir = system.DocumentsDirectory } }, listener = record }").get(0).get("errorCode"));
	}

	@Test
	public void permissionMissingOrRefusedGivesCode1Or2() throws Exception {
		String copy = WRITE_TWO_FILES + "fm.copyFileToExternalStorage{ file = { { filename = 'a.txt',"
				+ " baseDir = system.DocumentsDirectory } }, listener = record }";
		Map<String, String> refused = events(copy, false).get(0);
		assertEquals("2", refused.get("errorCode"));
		assertEquals("User refused", refused.get("error"));
		// Refused again with "never ask again": no dialog, the same answer.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
		assertEquals("User refused", events(copy, false).get(0).get("error"));
		// With the permission gone from the manifest, no dialog is asked and the code is 1.
		removeFromManifest();
		assertEquals("1", events(copy).get(0).get("errorCode"));
	}
}
