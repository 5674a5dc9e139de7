package app;

import android.content.Intent;

import com.fenmetra.jnicodes.DefaultActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.bridge.NativeImpl;

/**
 * Launches DefaultActivity as Android does, points messages at GameRoot.OnNative as Unity would,
 * and records what the UnityPlayer stand-in prints.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LaunchedPlugin {

	public DefaultActivity activity;
	public NativeImpl plugin;
	public ByteArrayOutputStream unity = new ByteArrayOutputStream();
	public PrintStream console = System.out;

	@Before
	public void launch(){
		System.setOut(new PrintStream(unity, true));
		launch(new Intent(Intent.ACTION_MAIN));
		plugin._setUnityObserver("GameRoot", "OnNative");
	}

	public void launch(Intent intent){
		activity = Robolectric.buildActivity(DefaultActivity.class, intent).setup().get();
		plugin = activity._getNativeImpl();
	}

	@After
	public void restore(){
		System.setOut(console);
	}

	/**
	 * Lets the main looper run, then returns the messages Unity received since the last call.
	 */
	public String received(){
		ShadowLooper.idleMainLooper();
		String messages = unity.toString();
		unity.reset();
		return messages;
	}
}
