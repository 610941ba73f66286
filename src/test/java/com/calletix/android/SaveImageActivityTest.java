/*
 * Robolectric tests for the save screen. Each opens it with the intent that a full capture and
 * editor round trip on the camera screen produces. They check the shown picture, deletion of the
 * temp capture, the share chooser, and where the back button, back key and home button lead. A
 * decoder shadow lets the edited file be read through its content Uri, and FileProvider's cached
 * roots are cleared before every open.
 */
package com.calletix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraActivityTest.ShadowCameraWithPicture.class, SaveImageActivityTest.ShadowFileImageDecoder.class})
public class SaveImageActivityTest {

    /** Decodes a content Uri's file as a phone does; Robolectric's decoder lacks this SDK's call. */
    @Implements(ImageDecoder.class)
    public static class ShadowFileImageDecoder extends ShadowImageDecoder {
        /**
         * Wraps the descriptor in a stream and hands it to the stream-based nCreate with a 4 KB
         * buffer, so decoding goes through the call the base shadow does have.
         */
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source source) {
            return nCreate(new FileInputStream(fd), new byte[4096], preferAnimation, source);
        }
    }

    // The content Uri that FileProvider must give for edited.jpg under Pictures/CalleTix in
    // external storage.
    private static final String SHARED = "content://com.calletix.android.com.calletix.android.provider/external/Pictures/CalleTix/edited.jpg";

    /** The save screen as the camera screen opens it with the editor's result. */
    private static SaveImageActivity open() throws Exception {
        // FileProvider keeps its roots across tests, and each test has its own storage.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        // Each open runs the whole capture and editor flow anew, on this test's own storage.
        return Robolectric.buildActivity(SaveImageActivity.class, CameraActivityTest.saveScreenIntent()).setup().get();
    }

    // Checks the next started screen and that this one finishes; a return to the camera must carry
    // back the colour-negative film type and title that came in.
    private static void assertOpened(SaveImageActivity activity, Class<?> screen) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        if (screen == CameraActivity.class) {
            assertEquals("COLOR_NEGATIVE", next.getStringExtra(StartActivity.EFFECT));
            assertEquals("Colour negative", next.getStringExtra(StartActivity.TITLE));
        }
    }

    @Test
    public void showsTheEditedPictureAndDeletesTheCapture() throws Exception {
        SaveImageActivity activity = open();
        ImageView image = activity.findViewById(R.id.gpuimage);
        assertNotNull(image.getDrawable());
        // 8 is the width of the JPEG that saveScreenIntent writes as the edited picture.
        assertEquals(8, image.getDrawable().getIntrinsicWidth());
        // The temp capture from the camera screen must be gone once the save screen is up.
        assertFalse(CameraActivityTest.tempPicture().exists());
    }

    @Test
    public void shareOffersTheContentUriWithReadGrant() throws Exception {
        SaveImageActivity activity = open();
        activity.findViewById(R.id.share_image).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals(Uri.parse(SHARED), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // Without this grant, the app picked in the chooser could not read the content Uri.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void backButtonAndBackKeyReopenTheCamera() throws Exception {
        SaveImageActivity activity = open();
        activity.findViewById(R.id.back_to_camera).performClick();
        assertOpened(activity, CameraActivity.class);

        activity = open();
        // Both key down and key up are sent, as a real press delivers them.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertOpened(activity, CameraActivity.class);
    }

    @Test
    public void homeButtonReturnsToTheStartScreen() throws Exception {
        SaveImageActivity activity = open();
        activity.findViewById(R.id.action_on_image).performClick();
        assertOpened(activity, StartActivity.class);
    }
}
