package com.fenmetra.jnicodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DefaultActivityTest {

	@Test
	public void launchGoesFullScreenAndAttachesTheBridge(){
		DefaultActivity activity = Robolectric.buildActivity(DefaultActivity.class).setup().get();

		int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
		assertEquals(flags, activity.getWindow().getDecorView().getSystemUiVisibility() & flags);
		assertNotNull(activity._getNativeImpl()._getSimpleBilling());
		assertNotNull(activity._getNativeImpl()._getSimplePicture());
	}
}
