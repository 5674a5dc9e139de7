/*
 * Extends the imported AndroidPlugin activity to route Android callbacks into the bridge: activity
 * results go to the NativeImpl host and permission results go to UidCache.
 */
package com.fenmetra.jnicodes;

import android.content.Intent;
import android.os.Bundle;

import com.onevcat.uniwebview.AndroidPlugin;

import app.bridge.NativeImpl;
import app.bridge.UidCache;
import app.bridge.NativeUtils;

public class DefaultActivity extends AndroidPlugin {
	
	public NativeImpl nativeImpl;
	
	public NativeImpl _getNativeImpl(){
		return nativeImpl;
	}
		
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		NativeUtils.logDebug("onActivityResult requestCode:" + requestCode + ", resultCode" + resultCode);
		nativeImpl.handleActivityResult(requestCode, resultCode, data);
	}
	
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		UidCache.handlePermissionResult(requestCode, permissions, grantResults);
	}
	
	@Override 
    public void onCreate(Bundle savedInstanceState){
		// Order matters: the system UI is hidden, then the shared NativeImpl is bound to this
		// activity, and the package check runs last and may end the process.
		super.onCreate(savedInstanceState);
		NativeUtils.hideSystemUi(this);
		nativeImpl = NativeImpl.getInstance();
		nativeImpl.attachActivity(this);
		verifyPackage();
	}
	
	public void verifyPackage(){
		NativeUtils.verifyPackage(this);
	}
}
