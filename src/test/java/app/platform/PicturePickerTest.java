/*
 * Tests the picture flow: the picker is opened, answered with PICKED, and the crop request that
 * follows is checked. pick() performs this first half and returns the crop request, which tests
 * then answer through onActivityResult. Outcomes reach Unity as OnPictureSelected codes. A crop
 * with an OK result reports code 4 until its output file is written and code 0 after. Cancels on
 * 30002, 30003 and 30000 report codes 2, 3 and 5.
 */
package app.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import app.LaunchedPlugin;

public class PicturePickerTest extends LaunchedPlugin {

    public static final Uri PICKED = Uri.parse("content://media/external/images/media/7");

    /**
     * isClip selects a square crop of 512 pixels.
     */
    public IntentForResult pick(boolean isClip){
        plugin._getSimplePicture()._openWithPicture(isClip);
        // Discards the output from opening the picker, so callers see only later messages.
        received();
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        activity.onActivityResult(picker.requestCode, Activity.RESULT_OK, new Intent().setData(PICKED));
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void pickedPictureIsCroppedSquareAndReported() throws Exception {
        IntentForResult crop = pick(true);
        assertEquals(30000, crop.requestCode);
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(PICKED, crop.intent.getData());
        assertEquals(1, crop.intent.getIntExtra("aspectX", 0));
        assertEquals(512, crop.intent.getIntExtra("outputX", 0));

        activity.onActivityResult(30000, Activity.RESULT_OK, null);
        // Nothing has been written to the crop output yet, so code 4 is reported.
        assertEquals("UnitySendMessage(GameRoot, OnNative, OnPictureSelected#{\"code\":4,\"name\":\"_pic_tmp_.jpg\"})\n", received());

        Uri output = crop.intent.getParcelableExtra("output");
        // Once the output file holds bytes, the same result reports code 0.
        Files.write(Paths.get(output.getPath()), new byte[] { (byte) 0xFF, (byte) 0xD8 });
        activity.onActivityResult(30000, Activity.RESULT_OK, null);
        assertEquals("UnitySendMessage(GameRoot, OnNative, OnPictureSelected#{\"code\":0,\"name\":\"_pic_tmp_.jpg\"})\n", received());
        assertEquals(new File(plugin._getSimplePicture()._getPictureDir(), "_pic_tmp_.jpg").getPath(), output.getPath());
    }

    @Test
    public void pictureThatIsNotClippedKeepsItsAspect(){
        IntentForResult crop = pick(false);
        assertEquals(30000, crop.requestCode);
        assertFalse(crop.intent.hasExtra("aspectX"));
        assertFalse(crop.intent.hasExtra("outputX"));
    }

    @Test
    public void cancelsAreReportedAndUnknownCodesIgnored(){
        // Each pair is a request code and the code reported when that request is cancelled.
        int[][] answers = { { 30002, 2 }, { 30003, 3 }, { 30000, 5 } };
        for (int[] answer : answers) {
            activity.onActivityResult(answer[0], Activity.RESULT_CANCELED, null);
            assertTrue(received().contains("OnPictureSelected#{\"code\":" + answer[1] + ","));
        }
        activity.onActivityResult(12345, Activity.RESULT_OK, null);
        // An unknown request code sends nothing.
        assertEquals("", received());
    }
}
