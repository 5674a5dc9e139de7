// Stand-in for Unity's player, which is not served anywhere: it holds the current activity and
// prints each message that would go to Unity's scripts.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String unityObject, String unityMethod, String message){
		System.out.println("UnitySendMessage(" + unityObject + ", " + unityMethod + ", " + message + ")");
	}
}
