/*
 * Checks that a launched DefaultActivity sets immersive full-screen flags on its decor view and
 * exposes billing and picture helpers through its bridge.
 */
package com.fenmetra.jnicodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;

import app.LaunchedPlugin;

public class DefaultActivityTest extends LaunchedPlugin {

	@Test
	public void launchGoesFullScreenAndAttachesTheBridge(){
		int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
		// Masking with the three flags lets other visibility flags be set as well.
		assertEquals(flags, activity.getWindow().getDecorView().getSystemUiVisibility() & flags);
		assertNotNull(plugin._getSimpleBilling());
		assertNotNull(plugin._getSimplePicture());
	}
}
