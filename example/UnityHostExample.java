// Plays Unity's part against the launched plug-in, as README's "Start" shows: reads calls, one a
// line, from the file that the "calls" system property names, and does each as the host would.
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.fenmetra.jnicodes.DefaultActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The Robolectric runner lets Android classes and shadows work off-device, and the one test
 * method, run, drives the whole session.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	/**
	 * Stays null until a "launch" line; every other command dereferences it, so a command before
	 * launch fails with a NullPointerException and is reported as "cannot do it".
	 */
	public DefaultActivity activity;

	/** The activity the app started last; an OK result to a crop first writes its output. */
	public Intent started;

	@Test
	public void run() throws Exception {
		// The first word of each line picks the command and the rest of the line is its argument,
		// e.g. "billing _querySkuDetails [\"gems_100\"]".
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			if (line.trim().length() == 0) {
				continue;
			}
			System.out.println("> " + line);
			try {
				// A limit of 2 keeps the remainder whole, so arguments containing spaces, such as
				// JSON, reach the command intact.
				call(line.trim().split(" ", 2));
			} catch (InvocationTargetException e) {
				System.out.println("  failed: " + e.getCause());
			} catch (Exception e) {
				System.out.println("  cannot do it: " + e);
			}
			if (activity != null) {
				// Idling first runs work posted to the main looper, so activities started from
				// posted work are also drained; the last one is kept for a later "result".
				ShadowLooper.idleMainLooper();
				Intent next;
				while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
					System.out.println("  started " + describe(next));
					started = next;
				}
			}
		}
	}

	public void call(String[] words) throws Exception {
		// Null when the line has a single word; commands that split it then throw, and the throw
		// is reported as "cannot do it".
		String rest = words.length > 1 ? words[1] : null;
		switch (words[0]) {
			case "launch":
				Intent intent = new Intent(Intent.ACTION_MAIN);
				if (rest != null) {
					intent.setData(Uri.parse(rest));
				}
				// setup() drives the activity through create, start and resume, as a real launch
				// would.
				activity = Robolectric.buildActivity(DefaultActivity.class, intent).setup().get();
				break;
			case "billing":
				invoke(activity._getNativeImpl()._getSimpleBilling(), rest.split(" ", 2));
				break;
			case "picture":
				invoke(activity._getNativeImpl()._getSimplePicture(), rest.split(" ", 2));
				break;
			case "result":
				// The form is "<requestCode> <resultCode> [dataUri]", e.g. "result 30000 -1"
				// answers a crop with RESULT_OK.
				String[] result = rest.split(" ");
				Intent data = result.length > 2 ? new Intent().setData(Uri.parse(result[2])) : null;
				Uri output = started == null ? null : (Uri) started.getParcelableExtra("output");
				if (output != null && result[1].equals("-1")) {
					Files.write(Paths.get(output.getPath()), "picture".getBytes());
				}
				activity.onActivityResult(Integer.parseInt(result[0]), Integer.parseInt(result[1]), data);
				break;
			case "permission":
				PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
				// A new int array is all zeros, which is PERMISSION_GRANTED, so only a refusal
				// needs to overwrite it.
				int[] grants = new int[request.requestedPermissions.length];
				if (rest.equals("grant")) {
					shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
				} else {
					Arrays.fill(grants, PackageManager.PERMISSION_DENIED);
				}
				activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
				break;
			case "date":
				String[] date = rest.split("-");
				DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
				// DatePicker months are zero-based: "2026-12-24" becomes updateDate(2026, 11, 24);
				// this throws if the latest dialog is not a date picker.
				dialog.updateDate(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]));
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				break;
			default:
				// Any other first word names a method on the native implementation, e.g.
				// "_getUUID".
				invoke(activity._getNativeImpl(), words);
		}
	}

	/**
	 * Calls the public method named by words[0]; the arguments are split from words[1], the last
	 * taking the rest of the line, and missing ones are null.
	 */
	public static void invoke(Object target, String[] words) throws Exception {
		// The first public method with a matching name is taken; overloads are not told apart.
		for (Method method : target.getClass().getMethods()) {
			if (!method.getName().equals(words[0])) {
				continue;
			}
			Class<?>[] types = method.getParameterTypes();
			// The split limit equals the parameter count, so the last argument keeps the
			// remainder: two parameters and "a b c" give "a" and "b c".
			String[] given = words.length > 1 && types.length > 0 ? words[1].split(" ", types.length) : new String[0];
			Object[] args = new Object[types.length];
			for (int i = 0; i < given.length; i++) {
				// Only boolean parameters are converted; every other parameter receives the raw
				// string.
				args[i] = types[i] == boolean.class ? (Object) Boolean.parseBoolean(given[i]) : given[i];
			}
			Object value = method.invoke(target, args);
			if (method.getReturnType() != void.class) {
				System.out.println("  returned " + value);
			}
			return;
		}
		throw new NoSuchMethodException(words[0]);
	}

	public static String describe(Intent intent) {
		StringBuilder text = new StringBuilder("{action=" + intent.getAction() + ", package=" + intent.getPackage()
				+ ", type=" + intent.getType() + ", data=" + intent.getData());
		Bundle extras = intent.getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				Object value = extras.get(key);
				// Nested intents, such as a chooser's target, are described recursively, and
				// string arrays are shown by their contents.
				text.append(", " + key + "=" + (value instanceof Intent ? describe((Intent) value)
						: value instanceof String[] ? Arrays.toString((String[]) value) : value));
			}
		}
		return text.append("}").toString();
	}
}
