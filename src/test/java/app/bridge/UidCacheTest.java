/*
 * Tests UidCache, which keeps one id both in memory and in a "_cache_.data" file in each of four
 * folders. Before each test the static context and the cached id are reset and every copy is
 * deleted, so each test starts without a stored id. The tests check four things. A new 32-hex id
 * is written only to the external files folder at first. A granted permission answer copies it to
 * all four folders. Answers with other request codes are ignored. Existing copies are read in
 * lookup order.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import app.LaunchedPlugin;

public class UidCacheTest extends LaunchedPlugin {

	/**
	 * Two granted entries, passed together with the request's own permission list.
	 */
	public static final int[] GRANTED = { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED };

	@Before
	public void forgetTheId(){
		// UidCache's paths and context are fixed once per JVM; point it at this test's activity.
		UidCache.appContext = activity;
		// Clearing the in-memory id makes the next _getUUID read the files or make a new id.
		UidCache.uid = null;
		for (String folder : copies()) {
			new File(folder, "_cache_.data").delete();
		}
	}

	public static String[] copies(){
		return new String[] { UidCache.externalFilesPath, UidCache.sharedDataPath, UidCache.storageRootPath, UidCache.internalDirPath };
	}

	@Test
	public void oneIdIsKeptAndCopiedOnceStorageIsGranted(){
		String id = plugin._getUUID();
		assertTrue(id, id.matches("[0-9a-f]{32}"));
		assertEquals(id, UidCache.readCacheFile(UidCache.externalFilesPath));
		// Until the permission answer arrives, the storage root holds no copy.
		assertEquals("", UidCache.readCacheFile(UidCache.storageRootPath));

		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, GRANTED);
		for (String folder : copies()) {
			assertEquals(id, UidCache.readCacheFile(folder));
		}
		UidCache.uid = null;
		// With memory cleared again, the id comes back from the files, so it persists.
		assertEquals(id, plugin._getUUID());
	}

	@Test
	public void otherRequestCodesAreIgnored(){
		plugin._getUUID();
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// Changing the request code by one is enough for the answer to be ignored.
		activity.onRequestPermissionsResult(request.requestCode + 1, request.requestedPermissions, GRANTED);
		assertEquals("", UidCache.readCacheFile(UidCache.sharedDataPath));
	}

	@Test
	public void aSurvivingCopyIsFoundInLookupOrder(){
		UidCache.writeCacheFile(UidCache.internalDirPath, "private-copy");
		UidCache.writeCacheFile(UidCache.storageRootPath, "root-copy");
		// Both copies exist, but the storage root copy is returned, so it is looked up before the
		// internal folder.
		assertEquals("root-copy", plugin._getUUID());
	}
}
