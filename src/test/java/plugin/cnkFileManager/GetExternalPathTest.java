/*
 * Runs getExternalPath from Lua and checks the path and status fields of each event. Calls made
 * inside a listener run one after another, while the loop test starts two at once. The cases cover
 * making folders, standard and public folders, the removable volume, and the codes for unmounted
 * storage and for a missing or refused permission.
 */
package plugin.cnkFileManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

public class GetExternalPathTest extends PluginTest {
	@Test
	public void customFolderIsMadeOnceAndReported() throws Exception {
		// The permission starts denied: the dialog is asked and allowed on the way.
		List<Map<String, String>> events = events(
				"fm.getExternalPath{ mainFolder = 'saves', subFolder = 'today', listener = function(e) record(e)\n"
				+ "  fm.getExternalPath{ mainFolder = 'saves', subFolder = 'today', listener = function(e) record(e)\n"
				+ "    fm.getExternalPath{ mainFolder = 'saves', subFolder = 'other', mkDir = false, listener = record }\n"
				+ "  end }\n"
				+ "end }");
		// The one dialog asked was for WRITE_EXTERNAL_STORAGE.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		File today = new File(app.getExternalFilesDir("saves"), "today");
		Map<String, String> first = events.get(0);
		assertEquals("getExternalPathEvent", first.get("name"));
		assertEquals("0", first.get("errorCode"));
		assertEquals("ok", first.get("done"));
		assertEquals(today.getPath(), first.get("path"));
		// mkDir is 'created' because this call made the folder.
		assertEquals("created", first.get("mkDir"));
		assertEquals("ok", first.get("okToRead"));
		assertEquals("ok", first.get("okToWrite"));
		assertTrue(today.isDirectory());
		assertEquals(today.getPath(), events.get(1).get("path"));
		// The folder exists by now, so the second call sets no mkDir field.
		assertNull(events.get(1).get("mkDir"));
		// With mkDir = false the call still succeeds and reports a path, but it creates nothing
		// and sets no mkDir.
		assertEquals("0", events.get(2).get("errorCode"));
		assertNull(events.get(2).get("mkDir"));
		assertFalse(new File(events.get(2).get("path")).exists());
	}

	@Test
	public void standardFoldersArePublicOrTheAppsOwn() throws Exception {
		List<Map<String, String>> events = events(
				"fm.getExternalPath{ mainFolder = 'DIRECTORY_PICTURES', isPublic = true, listener = function(e) record(e)\n"
				+ "  fm.getExternalPath{ mainFolder = 'directory_music', listener = function(e) record(e)\n"
				+ "    fm.getExternalPath{ mainFolder = 'saves', isPublic = true, listener = record }\n"
				+ "  end }\n"
				+ "end }");
		// A standard name with isPublic goes to the shared public folder of that type.
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath(), events.get(0).get("path"));
		// A lower-case standard name still matches, and without isPublic it gives the app's own
		// folder of that type.
		assertEquals(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC).getPath(), events.get(1).get("path"));
		// A custom name cannot be public, so the call gives code 6 and no path.
		assertEquals("6", events.get(2).get("errorCode"));
		assertNull(events.get(2).get("path"));
	}

	@Test
	public void removableTakesTheSecondVolumeWhenThereIsOne() throws Exception {
		String lua = "fm.getExternalPath{ mainFolder = 'saves', isRemovable = true, listener = record }";
		// Without a second volume, isRemovable falls back to the primary app folder.
		assertEquals(app.getExternalFilesDir("saves").getPath(), events(lua).get(0).get("path"));
		Device.insertRemovable();
		String path = events(lua).get(0).get("path");
		// With a second volume, the path lies under the removable root and ends in the folder
		// name.
		assertTrue(path, path.startsWith(Device.removableRoot.getPath()) && path.endsWith("/saves"));
	}

	@Test
	public void storageNotMountedGivesCode3() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Map<String, String> event = events("fm.getExternalPath{ mainFolder = 'saves', listener = record }").get(0);
		assertEquals("3", event.get("errorCode"));
		// On error no path field is set.
		assertNull(event.get("path"));
	}

	@Test
	public void permissionMissingGivesCode1() throws Exception {
		removeFromManifest();
		assertEquals("1", events("fm.getExternalPath{ listener = record }").get(0).get("errorCode"));
		// A manifest without the permission gives code 1 before any dialog is asked.
		assertNull(shadowOf(activity).getLastRequestedPermission());
	}

	@Test
	public void permissionRefusedGivesCode2() throws Exception {
		// Device refuses the dialog, which gives code 2 and the text "User refused".
		Map<String, String> event = events("fm.getExternalPath{ listener = record }", false).get(0);
		assertEquals("2", event.get("errorCode"));
		assertEquals("User refused", event.get("error"));
		// Refused again with "never ask again": no dialog, the same answer.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
		assertEquals("User refused", events("fm.getExternalPath{ listener = record }", false).get(0).get("error"));
	}

	@Test
	public void callsMadeAtOnceGetEachItsOwnPath() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		List<Map<String, String>> events = events("for _, name in ipairs{ 'one', 'two' } do\n"
				+ "  fm.getExternalPath{ mainFolder = name, listener = function(e) e.done = name record(e) end }\n"
				+ "end");
		// Both events arrive, in call order, each with its own folder.
		assertEquals(2, events.size());
		assertEquals(app.getExternalFilesDir("one").getPath(), events.get(0).get("path"));
		assertEquals("one", events.get(0).get("done"));
		assertEquals(app.getExternalFilesDir("two").getPath(), events.get(1).get("path"));
		assertEquals("two", events.get(1).get("done"));
	}
}
