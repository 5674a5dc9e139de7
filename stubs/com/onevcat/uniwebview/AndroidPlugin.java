// Stand-in for the web-view plug-in's activity, which is not served anywhere: a plain activity
// that, as Unity's player does, makes itself UnityPlayer.currentActivity when it is created.
package com.onevcat.uniwebview;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class AndroidPlugin extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}
