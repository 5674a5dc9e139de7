package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import app.LaunchedPlugin;

public class NativeImplTest extends LaunchedPlugin {

	@Test
	public void observerChoosesWhereMessagesGo(){
		plugin._setUnityObserver("Menu", "OnAnswer");
		activity.onActivityResult(30003, Activity.RESULT_CANCELED, null);
		assertTrue(received().contains("UnitySendMessage(Menu, OnAnswer, OnPictureSelected#"));
	}

	@Test
	public void launchDataIsReadAndCleared(){
		launch(new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?data=room+42")));
		assertEquals("room 42", plugin._getIntentData());
		plugin._clearIntentData();
		assertEquals("", plugin._getIntentData());
	}

	@Test
	public void launchDataIsEmptyWithoutTheParameter(){
		activity.setIntent(null);
		assertEquals("", plugin._getIntentData());
		activity.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?other=1")));
		assertEquals("", plugin._getIntentData());
	}

	@Test
	public void clipboardTextGoesBothWays(){
		plugin._setClipboardText("hello from the game");
		assertEquals("hello from the game", plugin._getClipboardText());
	}

	@Test
	public void clipThatIsNotPlainTextGivesEmpty(){
		ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		clip.setPrimaryClip(ClipData.newHtmlText("page", "bold", "<b>bold</b>"));
		assertEquals("", plugin._getClipboardText());
	}

	@Test
	public void apkWithoutCommentGivesEmptyFixedData(){
		assertEquals("", plugin._getFixedData());
	}

	@Test
	public void apkCommentLengthIsLittleEndian() throws Exception {
		// The fixed data ends the ZIP comment, followed by its length: 300 is 0x2C 0x01 (",\u0001"),
		// so a big-endian reading would seek far outside the file.
		StringBuilder data = new StringBuilder();
		while (data.length() < 300) {
			data.append("channel=7;");
		}
		final File zip = File.createTempFile("commented", ".apk");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("classes.dex"));
		out.setComment(data + ",\u0001");
		out.close();
		Context context = new ContextWrapper(activity) {
			@Override
			public String getPackageCodePath(){
				return zip.getPath();
			}
		};
		assertEquals(data.toString(), NativeUtils.readApkComment(context));
	}

	@Test
	public void datePickerAnswersTheChosenDate(){
		plugin._openDatePicker();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(2026, 11, 24);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("UnitySendMessage(GameRoot, OnNative, OnDateTimeChanged#2026-12-24)\n", received());
	}

	@Test
	public void systemShareOpensTheChooserWithText(){
		plugin._sendSystemShare("Invite", "Come and play", "");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Invite", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Come and play", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void messengerShareGoesToMessenger(){
		plugin._sendMessenger("Invite", "Come and play", null);
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("com.facebook.orca", send.getPackage());
		assertEquals("Come and play", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void imagePathWinsOverSubjectAndTextInBothShares(){
		plugin._sendSystemShare("Invite", "Come and play", "/sdcard/shot.png");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		plugin._sendMessenger("Invite", "Come and play", "/sdcard/shot.png");
		Intent[] sent = { chooser.getParcelableExtra(Intent.EXTRA_INTENT), shadowOf(activity).getNextStartedActivity() };
		for (Intent send : sent) {
			assertEquals("image/*", send.getType());
			assertEquals(Uri.fromFile(new File("/sdcard/shot.png")), send.getParcelableExtra(Intent.EXTRA_STREAM));
			assertFalse(send.hasExtra(Intent.EXTRA_SUBJECT));
			assertNull(send.getStringExtra(Intent.EXTRA_TEXT));
		}
	}
}
