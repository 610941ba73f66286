/*
 * Robolectric tests drive the camera screen end to end. Each test builds the screen from the
 * intent the start screen gives for a film choice, fires its surface callbacks, then works the
 * sliders, touch, capture button and editor result. They check the filter config, camera
 * parameters, saved preferences, files and started activities. A shadow camera feeds takePicture a
 * preset JPEG from a static field, so capture() and the failure test set that field before
 * clicking. SaveImageActivityTest reuses the camera shadow, tempPicture and saveScreenIntent, and
 * pickFilm comes from StartActivityTest.
 */
package com.calletix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NavUtils;

import com.calletix.utils.Constants;
import com.calletix.utils.Constants.FilterType;
import com.dsphotoeditor.sdk.activity.DsPhotoEditorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.wysaid.camera.CameraInstance;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Every test here runs with the shadow camera below in place of Robolectric's own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraActivityTest.ShadowCameraWithPicture.class)
public class CameraActivityTest {

    /** A camera that hands takePicture a picture, as a phone's does; Robolectric's gives an empty one. */
    @Implements(Camera.class)
    public static class ShadowCameraWithPicture extends ShadowCamera {
        /**
         * Static, so it is shared by every camera and every test; a test that captures sets it
         * before clicking, and null models a capture that yields no data.
         */
        static byte[] picture;
        @RealObject private Camera camera;

        /**
         * Only the jpeg callback is called, and it runs inside takePicture, before performClick
         * returns; the shutter and raw callbacks are ignored.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            jpeg.onPictureTaken(picture, camera);
        }
    }

    /** The camera screen as the start screen opens it, once its surface is created. */
    static CameraActivity open(int filmButton) throws Exception {
        // setup() takes the activity through create, start and resume, using the camera intent
        // that a click on the film button of the start screen produces.
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, StartActivityTest.pickFilm(filmButton)).setup().get();
        SurfaceView view = activity.findViewById(R.id.myGLSurfaceView);
        // Robolectric's SurfaceView never creates a surface itself, so each callback the activity
        // registered on the fake holder is told the surface now exists.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
        // Runs the work posted to the main thread during setup and surface creation before any
        // test inspects the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static byte[] jpeg(int color) {
        // An 8 by 8 JPEG of one colour at full quality; SaveImageActivityTest checks that width of
        // 8 on the edited picture.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    /** Takes a dark colour-negative picture with storage permission, on storage laid out as a phone's. */
    static CameraActivity capture() throws Exception {
        // Points the public Pictures directory under the external storage root and creates it, so
        // the path tempPicture gives lies on writable storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES).mkdirs();
        // A dark grey of 20, 20, 20, which the colour-negative filter must turn light.
        ShadowCameraWithPicture.picture = jpeg(Color.rgb(20, 20, 20));
        CameraActivity activity = open(R.id.color_negative);
        activity.findViewById(R.id.take_picture).performClick();
        return activity;
    }

    /**
     * The capture is written here before the editor opens: Pictures/CalleTix/TEMP.jpg.
     */
    static File tempPicture() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "CalleTix/TEMP.jpg");
    }

    /**
     * The filter string the activity builds, read by reflection from its private mCurrentConfig
     * field.
     */
    private static String config(CameraActivity activity) {
        return ReflectionHelpers.getField(activity, "mCurrentConfig");
    }

    private static SeekBar seekBar(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * The activity's own preferences file (mode 0 is private); tests seed it before opening or
     * read what a click wrote.
     */
    private static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("CameraActivity", 0);
    }

    /**
     * Tests set values on this object and expect the activity to see them, so they rely on the
     * shadow camera giving back one shared Parameters object.
     */
    private static Camera.Parameters params() {
        return CameraInstance.getInstance().getCameraDevice().getParameters();
    }

    @Test
    public void cameraScreenShowsTitleFilterAndSavedPositions() throws Exception {
        // Seeds the stored B&W slider at 40 and the zoom at 8, which the screen must restore when
        // it opens.
        preferences().edit().putInt("SELECTED_SEEK_BAR_NEGATIVE_BW", 40).putInt("SELECTED_ZOOM", 8).commit();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Two back-facing cameras make the switch button show; the zoom test adds none and expects
        // it hidden.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, back);
        CameraActivity activity = open(R.id.bw_negative);

        ActionBar bar = activity.getSupportActionBar();
        assertEquals("Black-and-white negative", bar.getTitle().toString());
        assertEquals(40, seekBar(activity, R.id.seekBar_color).getProgress());
        assertEquals(8, seekBar(activity, R.id.seekBar_zoom).getProgress());
        // B&W: the slider is a brightness adjustment on the base filter, neutral at 23.
        String base = Constants.getFilter(FilterType.BW_NEGATIVE);
        // The adjustment is appended after two spaces; stored 40 gives 0.77, and 11 below gives
        // -0.50, one on each side of neutral.
        assertEquals(base + "  @adjust brightness 0.77", config(activity));
        seekBar(activity, R.id.seekBar_color).setProgress(11);
        assertEquals(base + "  @adjust brightness -0.50", config(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.switch_camera).getVisibility());

        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Up is handled, toward the manifest's parent (Robolectric's task keeps no stack to go up).
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        // getParentActivityIntent resolves the parent declared in the manifest, which must be
        // StartActivity.
        assertEquals(StartActivity.class.getName(), NavUtils.getParentActivityIntent(activity).getComponent().getClassName());
    }

    @Test
    public void colourSliderMovesRedAgainstGreenAndBlue() throws Exception {
        CameraActivity activity = open(R.id.color_negative);
        // At 30 the curves raise red at the midpoint (120 in, 135 out) and lower green and blue
        // (135 in, 120 out).
        seekBar(activity, R.id.seekBar_color).setProgress(30);
        assertEquals(Constants.getFilter(FilterType.COLOR_NEGATIVE)
                + " @curve R(0, 0)(135, 120)(255, 255)G(0, 0)(120, 135)(255, 255)B(0, 0)(120, 135)(255, 255)", config(activity));
    }

    /**
     * Pointer 0 sits at the origin and pointer 1 at (spacing, 0), so the distance between the
     * fingers equals spacing.
     */
    private static MotionEvent twoFingers(int action, float spacing) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        properties[1].id = 1;
        coords[1].x = spacing;
        return MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** The second finger goes down at one spacing and the fingers move to another. */
    private static void pinch(View view, float from, float to) {
        // Pointer-down with index 1 packed into the action bits is the second finger touching; the
        // move that follows changes the spacing.
        view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), from));
        view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, to));
    }

    @Test
    public void zoomFollowsSliderAndPinchUpToHalfTheMaximum() throws Exception {
        CameraActivity activity = open(R.id.color_positive);
        assertTrue(activity.findViewById(R.id.switch_camera).getVisibility() != View.VISIBLE);
        // The test declares zoom support with a maximum of 60 before touching the slider, so every
        // limit below is measured against 60.
        params().set("zoom-supported", "true");
        params().set("max-zoom", "60");
        SeekBar zoom = seekBar(activity, R.id.seekBar_zoom);
        zoom.setProgress(7);
        // The asserts pair slider 7 with zoom 3 here and zoom 29 with slider 58 below, which fits
        // a slider at twice the zoom.
        assertEquals(3, params().getZoom());
        zoom.setProgress(60);
        View view = activity.findViewById(R.id.myGLSurfaceView);
        // With the slider at 60, doubling the finger spacing from 100 to 200 stops at 30, half of
        // max-zoom 60, not at the maximum.
        pinch(view, 100, 200);
        assertEquals(30, params().getZoom());
        // Spacing falling from 300 to 250 lowers the zoom by one step to 29, and the slider
        // follows at 58.
        pinch(view, 300, 250);
        assertEquals(29, params().getZoom());
        assertEquals(58, zoom.getProgress());

        activity.findViewById(R.id.take_picture).performClick();
        assertEquals(58, preferences().getInt("SELECTED_ZOOM", 0));
    }

    @Test
    public void tapFocusesThereAndFallsBackToContinuousFocus() throws Exception {
        CameraActivity activity = open(R.id.color_negative);
        View view = activity.findViewById(R.id.myGLSurfaceView);
        // A tap a quarter of the way across and halfway down the preview must set one focus area,
        // and the same rect is used for metering.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, view.getWidth() / 4f, view.getHeight() / 2f, 0));
        Camera camera = CameraInstance.getInstance().getCameraDevice();
        Camera.Area area = params().getFocusAreas().get(0);
        // In camera coordinates this is a 400 by 400 square, from -200 to 200 across and 300 to
        // 700 down, with weight 800.
        assertEquals(new Rect(-200, 300, 200, 700), area.rect);
        assertEquals(800, area.weight);
        assertEquals(area.rect, params().getMeteringAreas().get(0).rect);
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, params().getFocusMode());
        // A failed auto focus (false) must leave the camera in continuous-video focus.
        shadowOf(camera).invokeAutoFocusCallback(false, camera);
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, params().getFocusMode());

        // A device with no areas gets a plain auto focus, its mode and areas untouched.
        params().set("max-num-focus-areas", "0");
        params().set("max-num-metering-areas", "0");
        // A tap at the corner, on a device that now reports zero focus and metering areas.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, params().getFocusMode());
    }

    @Test
    public void takePictureSavesItThroughTheFilterAndOpensTheEditor() throws Exception {
        // Pixel (4, 4) is the middle of the 8 by 8 saved picture.
        CameraActivity activity = capture();
        // A dark capture in a negative mode comes out light.
        Bitmap saved = BitmapFactory.decodeFile(tempPicture().getPath());
        int pixel = saved.getPixel(4, 4);
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) > 200 && Color.blue(pixel) > 200);

        // The editor is started for a result, with the temp picture as data, the key extra present
        // and output going to Pictures/CalleTix.
        ShadowActivity.IntentForResult editor = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DsPhotoEditorActivity.class.getName(), editor.intent.getComponent().getClassName());
        assertEquals(CameraActivity.DS_PHOTO_EDITOR_REQUEST_CODE, editor.requestCode);
        assertEquals(Uri.fromFile(tempPicture()), editor.intent.getData());
        assertTrue(editor.intent.hasExtra("ds_photo_editor_api_key"));
        assertEquals("Pictures/CalleTix", editor.intent.getStringExtra("ds_photo_editor_output_directory"));
    }

    @Test
    public void failedCaptureHidesProgressAndLetsTheUserRetry() throws Exception {
        // Null picture data gives the jpeg callback nothing to save.
        ShadowCameraWithPicture.picture = null;
        CameraActivity activity = open(R.id.color_negative);
        activity.findViewById(R.id.take_picture).performClick();
        // Idles the main thread so that any reset of the progress bar and button posted by the
        // failure has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertTrue(activity.findViewById(R.id.take_picture).isEnabled());

        // A picture that can't be saved lets the user retry too.
        ShadowCameraWithPicture.picture = jpeg(Color.BLACK);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Making TEMP.jpg a directory means the file can't be opened for writing, so saving fails
        // even though the picture is valid.
        tempPicture().mkdirs();
        activity.findViewById(R.id.take_picture).performClick();
        assertTrue(activity.findViewById(R.id.take_picture).isEnabled());
    }

    @Test
    public void takePictureWithoutStoragePermissionAsksFirst() throws Exception {
        CameraActivity activity = open(R.id.color_negative);
        // Write permission is withdrawn after the screen is open, so only the shutter press meets
        // the missing permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        seekBar(activity, R.id.seekBar_color).setProgress(30);
        activity.findViewById(R.id.take_picture).performClick();
        // The slider value is saved on the press even though no picture is taken.
        assertEquals(30, preferences().getInt("SELECTED_SEEK_BAR_NEGATIVE_COLOR", 0));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("You need to allow access to save image",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Confirming the dialog must lead to a request for the write permission once the posted
        // work runs.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    /** What the editor gives back on RESULT_OK: the edited picture, saved beside the capture. */
    static Intent saveScreenIntent() throws Exception {
        CameraActivity activity = capture();
        // The editor's output file, placed in the same CalleTix folder as the temp picture.
        File edited = new File(tempPicture().getParent(), "edited.jpg");
        ShadowActivity.IntentForResult editor = shadowOf(activity).getNextStartedActivityForResult();
        new java.io.FileOutputStream(edited).write(jpeg(Color.BLUE));
        // Answers the editor's request with RESULT_OK and the edited file's Uri; the camera screen
        // must then finish and start the save screen, whose intent is returned.
        shadowOf(activity).receiveResult(editor.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(edited)));
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void editorResultOpensTheSaveScreen() throws Exception {
        Intent save = saveScreenIntent();
        File edited = new File(tempPicture().getParent(), "edited.jpg");
        assertEquals(SaveImageActivity.class.getName(), save.getComponent().getClassName());
        // The edited picture travels as a Uri string and the temp capture as a plain path, along
        // with the film type and the title.
        assertEquals(Uri.fromFile(edited).toString(), save.getStringExtra(Constants.FILTERED_IMAGE_PATH_EXTRA));
        assertEquals(tempPicture().getPath(), save.getStringExtra(Constants.TEMP_IMAGE_PATH_EXTRA));
        assertEquals("COLOR_NEGATIVE", save.getStringExtra(StartActivity.EFFECT));
        assertEquals("Colour negative", save.getStringExtra(StartActivity.TITLE));
    }
}
