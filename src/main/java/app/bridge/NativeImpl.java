/*
 * Exposes one object whose underscore-prefixed methods forward to NativeUtils static helpers or to
 * the PluginHost singleton, all bound to a single Activity. The activity and hub fields are set
 * only by attachActivity, so it must run before any method that uses them; until then both are
 * null. getInstance lazily creates the shared object, and the host receives activity results
 * through handleActivityResult. _setUnityObserver writes NativeUtils' static target fields, which
 * every later sendMessage uses.
 */
package app.bridge;

import android.app.Activity;
import android.content.Intent;

import app.platform.BillingManager;
import app.platform.PicturePicker;
import app.platform.PluginHost;

public class NativeImpl {
	
	public Activity activity;
	public PluginHost hub;

	public void _clearIntentData(){
		NativeUtils.clearIntentData(activity);
	}

	public String _getClipboardText(){
		return NativeUtils.getClipboardText(activity);
	}

	/**
	 * Returns the text stored at the end of the installed package file; readApkComment yields null
	 * on any read failure.
	 */
	public String _getFixedData(){
		return NativeUtils.readApkComment(activity);
	}

	public String _getIntentData(){
		return NativeUtils.getIntentData(activity);
	}

	public BillingManager _getSimpleBilling(){
		return hub.getBilling();
	}

	public PicturePicker _getSimplePicture(){
		return hub.getPicker();
	}

	public String _getUUID(){
		return NativeUtils.getUUID();
	}
	
	public void _openDatePicker(){
		NativeUtils.showDatePicker(activity);
	}


	public void _sendMessenger(String title, String content, String image){
		NativeUtils.shareToMessenger(activity, title, content, image);
	}

	
	public void _sendSystemShare(String title, String content, String image){
		NativeUtils.sendSystemShare(activity, title, content, image);
	}

	
	public void _setClipboardText(String data){
		NativeUtils.setClipboardText(activity, data);
	}
	
	/**
	 * Chooses where sendMessage delivers. Until this is called, both names stay empty.
	 */
	public void _setUnityObserver(String unityObject, String unityMethod){
		NativeUtils.unityObject = unityObject;
		NativeUtils.unityMethod = unityMethod;
	}
	
	/**
	 * Stores the activity, then initialises the shared PluginHost with it;
	 * DefaultActivity.onCreate calls this right after obtaining the singleton.
	 */
	public void attachActivity(final Activity activity){
		this.activity = activity;
		hub = PluginHost.getInstance();
		hub.init(activity);
	}
	
	public void handleActivityResult(int requestCode, int resultCode, Intent data){
		hub.onActivityResult(requestCode, resultCode, data);
	}

	public static NativeImpl instance;
	public NativeImpl(){

	}
	/**
	 * Lazy creation without locking, so the first caller creates the instance that all later calls
	 * return.
	 */
	public static NativeImpl getInstance(){
		if(instance == null) {
			instance = new NativeImpl();
		}
		return instance;
	}

}
