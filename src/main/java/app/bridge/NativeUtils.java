/*
 * Static helpers for a Unity-hosted Activity: clipboard, launch-intent data, date picker, share
 * intents, immersive UI, a package check and reading trailing data from the installed package
 * file. Values Unity asks for are returned as strings, while the chosen date goes back
 * asynchronously through sendMessage. sendMessage packs an event name and payload as
 * "name#payload" and sends it to the object and method held in unityObject and unityMethod. Those
 * two fields are static state shared by every caller. UUID requests are delegated to UidCache.
 */
package app.bridge;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class NativeUtils {
	public static String unityObject = "";
	public static String unityMethod = "";
	
	public static void showDatePicker(final Activity activity){		    			
		// Holds today's date, which seeds the dialog's initial selection; the listener later
		// mutates this same Calendar.
		final Calendar calendar = Calendar.getInstance();
		DatePickerDialog datePickerDialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker datePicker, int year, int month, int day) {
				
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, month);
				calendar.set(Calendar.DAY_OF_MONTH, day);				
				// The picker's month is zero-based like Calendar.MONTH, so it is set unchanged and
				// the formatter prints it one-based as MM.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				String message = dateFormat.format(calendar.getTime());
				logDebug("Selected Date:" + message);
				// Unity receives a payload shaped like OnDateTimeChanged#yyyy-MM-dd.
				sendMessage("OnDateTimeChanged", message);
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		datePickerDialog.show();
	}
	
	public static void logDebug(String msg){
		Log.d("com.fenmetra.jnicodes", msg);
	}
	//直接获取数据内容
	public static String getIntentData(Activity activity){
	
		// Returns the decoded "data" query parameter of the launch URI. A missing intent, URI or
		// parameter gives "".
		Intent intent = activity.getIntent();
		if(intent == null){
			return "";
		}
		Uri uridata = intent.getData();
		if(uridata == null){
			return "";
		}
		String result = "";
		try {
			// getQueryParameter throws for non-hierarchical URIs such as mailto:, which the catch
			// turns into "".
			result = uridata.getQueryParameter("data");
		} catch (Exception e) {
			result = "";
		}		
		return result == null ? "" : result;
	}
	
	public static void clearIntentData(Activity activity){
		Intent intent = activity.getIntent();
		if(intent == null){
			return;
		}
		// Clears only the URI on the activity's current intent, so later getIntentData calls
		// return "" until a new intent is set.
		intent.setData(null);
	}
	
	public static String getClipboardText(Activity activity){
		
		String value = "";
		// 得到剪贴板管理器
		ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

		// Only plain-text clips are read, and only their first item; any other clip gives "".
		if (clip.hasPrimaryClip()) {
			ClipDescription primaryClipDescription = clip.getPrimaryClipDescription();
			if (primaryClipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
				ClipData primaryClip = clip.getPrimaryClip();
				CharSequence val = primaryClip.getItemAt(0).getText();
				if(val != null){
					value = val.toString();
				}
			}
		}
		
		return value;
	}
	
	public static void logError(String msg){
		Log.e("com.fenmetra.jnicodes", msg);
	}
	public static void sendMessage(final String name, final String parm){
		logDebug("LuaMsg:" + name + "," + parm);
		// The separator is not escaped, so everything after the first # reaches Unity as the
		// payload.
		UnityPlayer.UnitySendMessage(unityObject, unityMethod, name + "#" + parm);
	}

	public static void sendSystemShare(Activity activity, String subject, String content, String pic_file){
		Intent intent = new Intent(Intent.ACTION_SEND);

		// A non-empty image path takes precedence, and subject and text are then dropped. The path
		// is put as a file Uri.
		if(pic_file != null && pic_file.length() != 0){
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(pic_file)));
			intent.setType("image/*");
		}
		else {
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, content);
			intent.setType("text/plain");
		}
		// Wrapping in a chooser titled "Share" makes the user pick the target app each time.
		activity.startActivity(Intent.createChooser(intent, "Share"));
	}

	public static String getUUID(){
		return UidCache.getUid();
	}
	
	public static void hideSystemUi(Activity activity){		

		// API 12 to 18 get plain hide flags; 19 and up add IMMERSIVE_STICKY so the bars reappear
		// only briefly on swipe; API 11 and below are left unchanged.
		if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) { // lower api	    
			View v = activity.getWindow().getDecorView();	    
			v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
		}
		else if (Build.VERSION.SDK_INT >= 19) {	    
			//for new api versions.	    
			View decorView = activity.getWindow().getDecorView();	    
			int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN;	    
			decorView.setSystemUiVisibility(uiOptions);	
		}		
	}
		
	public static void shareToMessenger(Activity activity, String title, String txt, String pic) {
		try {
			Intent intent = new Intent(Intent.ACTION_SEND);
			// Restricts the send to one target package; if it is not installed, startActivity
			// throws ActivityNotFoundException, which is caught and logged.
			intent.setPackage("com.facebook.orca");
			if(pic != null && pic.length() != 0) {
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(pic)));
				intent.setType("image/*");
			}
			else {
				intent.putExtra(Intent.EXTRA_SUBJECT, title);
				intent.putExtra(Intent.EXTRA_TEXT, txt);
				intent.setType("text/plain");
			}
			activity.startActivity(intent);
		} catch(Exception ex){
			logError(ex.getMessage());
		}
	}
	
	public static void verifyPackage(Activity activity){
		String bundleid = "com.baisiacd.deletaion";
		// Any package name other than the expected constant finishes the activity and ends the
		// process with status 1.
		if(activity.getPackageName().equals(bundleid) == false){
			activity.finish();
			System.exit(1);
		}
	}
	
	public static void setClipboardText(Activity activity, String text){
		ClipboardManager clip =(ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		clip.setPrimaryClip(ClipData.newPlainText("data", text));
	}
	
	public static String readApkComment(Context context){

		File apk = new File(context.getPackageCodePath());
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(apk, "r");

			// Expects the file to end with a payload followed by its two-byte little-endian
			// length. For a 1000-byte file ending in 0x05 0x00, the length is 5 and bytes 993 to
			// 997 are decoded as UTF-8.
			long end = raf.length();

			long start = end - 2;
			byte[] buf = new byte[2];
			raf.seek(start);
			raf.readFully(buf);
			// short is signed, so a stored length above 32767 comes out negative; the array
			// allocation then throws and the catch returns null.
			short length = readLittleEndianShort(buf, 0);

			start -= length;
			byte[] comment = new byte[length];
			raf.seek(start);
			raf.readFully(comment);

			return new String(comment, "utf-8");

		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, such as a short file or a bad length, yields null rather than "".
			return null;
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * src[offset] is the low byte and src[offset + 1] the high byte, so 0x05, 0x01 gives 0x0105,
	 * which is 261.
	 */
	public static short readLittleEndianShort(byte[] src, int offset) {
		ByteBuffer bb = ByteBuffer.allocate(2);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.put(src[offset]);
		bb.put(src[offset + 1]);
		return bb.getShort(0);
	}
}
