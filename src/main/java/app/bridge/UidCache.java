/*
 * Keeps one identifier in memory, in private SharedPreferences and in a _cache_.data file in up to
 * four folders. getUid loads it lazily: preferences first, then each folder in a fixed order, and
 * only if all are empty does it create a random UUID. Whatever is found is written back everywhere
 * through saveUid. Writes to the three folders after the app's own external folder wait on the
 * storage permission; when it is missing a request is issued, and handlePermissionResult repeats
 * the save once it is granted. All paths and appContext are fixed at class load from Unity's
 * current activity.
 */
package app.bridge;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;

import androidx.core.app.ActivityCompat;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

public class UidCache {
	
	public static String uid;
	
	public static String externalFilesPath = "";
	
	public static void loadOrCreateUid(){
		SharedPreferences prefs = appContext.getSharedPreferences("_uid_cache_", Context.MODE_PRIVATE);
		String existUid = prefs.getString("_uid_key_cache_", "");
		// Fallback order is the app's external folder, the shared plugin folder, the storage root,
		// then the private app dir; the first non-empty value wins.
		if(existUid.equals("") == true){
			existUid =readCacheFile(externalFilesPath);
			if(existUid.equals("")){
				existUid=readCacheFile(sharedDataPath);
				if(existUid.equals("")){
					existUid=readCacheFile(storageRootPath);
					if(existUid.equals("")){
						existUid=readCacheFile(internalDirPath);
						if(existUid.equals("")){
							// With the dashes removed, the id is 32 hex characters.
							existUid = UUID.randomUUID().toString().replace("-", "");
						}
					}
				}
			}
		}
		uid = existUid;
		// The value is written back even when it was found, so every location ends up holding the
		// same id.
		saveUid(uid, true);
	}
	
	public static String getUid(){
		if(uid == null || uid.length() == 0){
			loadOrCreateUid();
		}
		return uid;
	}

	public static void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
		if(requestCode != UidCache.requestCode){
			return;
		}
		if(grantResults.length <= 0){
			return;
		}
		// Only the first result is checked; it matches READ_EXTERNAL_STORAGE, the first entry of
		// storagePermissions.
		if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
			saveUid(uid, false);
		}
	}

	public static void saveUid(String uid, boolean checkPermission){
		SharedPreferences prefs = appContext.getSharedPreferences("_uid_cache_", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("_uid_key_cache_", uid);
		editor.commit();

		// The app's own external folder is written without any permission check.
		writeCacheFile(externalFilesPath, uid);

		boolean toWorkdir = true;
		// A false result means a permission request is now pending; the cast relies on appContext
		// being the Unity activity.
		if(checkPermission && ensureStoragePermission((Activity)appContext) == false){
			toWorkdir = false;
		}

		if(toWorkdir == true){
			writeCacheFile(sharedDataPath, uid);
			writeCacheFile(storageRootPath, uid);
			writeCacheFile(internalDirPath, uid);
		}

	}

	public static void writeCacheFile(String folder, String content){
		File dirFile = new File(folder);
		if(dirFile.exists() == false){
			dirFile.mkdirs();
		}
		String filePath = folder + "/_cache_.data";
		FileWriter fw = null;
		try {
			// With append false, any previous value is overwritten.
			fw = new FileWriter(filePath, false);
			fw.write(content);
			fw.flush();
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally{
			try {
				fw.close();
			} catch (Exception e) {
				e.printStackTrace();
			}		
		}
	}
	
	public static String readCacheFile(String folder){
		String filePath = folder + "/_cache_.data";
		File f = new File(filePath);
		StringBuffer content = new StringBuffer();
		if(f.exists()){
			FileReader fr = null;
			BufferedReader br = null;
			try {
				fr = new FileReader(filePath);
				br = new BufferedReader(fr);
				// Lines are joined without separators; a missing file returns "", which
				// loadOrCreateUid treats as not found.
				while(br.ready()) {
					content.append(br.readLine());
				}
				br.close();
				fr.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return content.toString();
	}
	
	public static String internalDirPath = "";
	public static String sharedDataPath = "";
	public static String storageRootPath = "";
	private static int requestCode = 1530;
	/**
	 * Read at class load, so UidCache must first be used after Unity has set its current activity.
	 */
	public static Context appContext = UnityPlayer.currentActivity;
	public static String pluginPackage = "com.library.plugin";
	public static String[] storagePermissions = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE };

	static{
		String packageName = appContext.getPackageName();
		internalDirPath = appContext.getDir("user", Context.MODE_PRIVATE).getAbsolutePath();
		externalFilesPath = Environment.getExternalStorageDirectory() +"/Android/data/" + packageName +"/files/user";
		sharedDataPath = Environment.getExternalStorageDirectory() +"/Android/data/" + pluginPackage +"/user";
		storageRootPath = "" + Environment.getExternalStorageDirectory();
	}

	public static boolean ensureStoragePermission(Activity activity)
	{
		int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permission != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(
					activity,
					storagePermissions,
					requestCode
			);
			return false;
		}
		return true;
	}

}
