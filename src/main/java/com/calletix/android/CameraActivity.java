/*
 * Runs a filtered live camera preview and turns a capture into an edited photo. The effect name
 * from the launching intent chooses a base filter config, and the colour seek bar appends a colour
 * curve or a brightness step to it. The result is kept in mCurrentConfig so the captured bitmap
 * gets the same filter as the preview. Touch input gives tap-to-focus and pinch zoom, and pinch
 * zoom shares seekBarZoomValue with the zoom seek bar; that value is saved to preferences on each
 * capture tap. A capture is saved to a temp file and opened in DsPhotoEditorActivity, and an OK
 * result from the editor is forwarded to SaveImageActivity.
 */
package com.calletix.android;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dsphotoeditor.sdk.activity.DsPhotoEditorActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.calletix.utils.Constants;
import com.calletix.utils.Constants.FilterType;
import com.calletix.utils.Utility;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.wysaid.camera.CameraInstance;
import org.wysaid.myUtils.ImageUtil;
import org.wysaid.myUtils.MsgUtil;
import org.wysaid.view.CameraGLSurfaceView;
import org.wysaid.view.CameraGLSurfaceViewWithTexture;

import timber.log.Timber;

public class CameraActivity extends AppCompatActivity {

    private static final int REQUEST_CODE_WRITE_STORAGE = 112;

    /**
     * Preference keys for the saved zoom and for the colour seek bar, with a separate slot for
     * each of COLOR_NEGATIVE, COLOR_POSITIVE and BW_NEGATIVE so each effect restores its own
     * setting.
     */
    private static final String SELECTED_ZOOM = "SELECTED_ZOOM";
    private static final String SELECTED_SEEK_BAR_NEGATIVE_COLOR = "SELECTED_SEEK_BAR_NEGATIVE_COLOR";
    private static final String SELECTED_SEEK_BAR_NEGATIVE_BW = "SELECTED_SEEK_BAR_NEGATIVE_BW";
    private static final String SELECTED_SEEK_BAR_COLOR = "SELECTED_SEEK_BAR_COLOR";

    /**
     * Matched in onActivityResult so only results from the photo editor are handled.
     */
    public static final int DS_PHOTO_EDITOR_REQUEST_CODE = 200;
    /**
     * Relative folder under the external storage root; it is created if absent and combined with
     * the app directory name as the editor's output directory.
     */
    public static final String OUTPUT_PHOTO_DIRECTORY = "Pictures";

    /**
     * Used only to post the delayed camera-setup retry from createOver.
     */
    private final Handler handler = new Handler();

    private CameraGLSurfaceViewWithTexture mCameraView;
    private FloatingActionButton buttonTakePicture, buttonSwitchCamera;
    private ProgressBar progressBar;
    private SeekBar seekBarZoom;
    /**
     * Held in seek-bar units, which are twice the camera zoom index: the zoom listener halves the
     * progress and handleZoom writes zoom * 2 back.
     */
    private int seekBarZoomValue=0;

    /**
     * Filter config last applied to the preview; takePicture receives it so the saved image
     * matches what the user saw.
     */
    private String mCurrentConfig;
    private FilterType effect;
    private String title;

    /**
     * Path of the unedited capture, forwarded to SaveImageActivity together with the editor's
     * output.
     */
    String tempPictureFile;

    /**
     * Finger spacing at the previous multi-touch event; handleZoom compares each new spacing
     * against it and then replaces it.
     */
    private double dist;

    /**
     * Needs a camera device to apply the centred metering area; setMeteringAndFocusArea also
     * restores the saved zoom through the zoom seek bar. The switch button is shown and wired only
     * when the camera instance reports more than one back camera.
     */
    private void setupCamera(Camera camera){
        setMeteringAndFocusArea(-100, 100, -100, 100, camera);
        if (mCameraView.cameraInstance().hasMultipleBackCameras()) {
            buttonSwitchCamera.show();
            buttonSwitchCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCameraView.switchCamera();
                }
            });
        }
    }

    /**
     * Posted once when the device is not ready at createOver. If the device is still null after
     * 500 ms, setMeteringAndFocusArea only logs, but the switch-camera check still runs.
     */
    private final Runnable focusAreaDelayed = new Runnable() {
        @Override
        public void run() {
            Camera camera = mCameraView.cameraInstance().getCameraDevice();
            setupCamera(camera);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera_kodak);

        Intent intent = getIntent();
        // Enum.valueOf throws if the extra is missing or not a FilterType name, so the launching
        // intent must carry a valid effect name.
        effect = FilterType.valueOf(intent.getStringExtra(StartActivity.EFFECT));
        title = intent.getStringExtra(StartActivity.TITLE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(title);

        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        seekBarZoomValue = sharedPref.getInt(SELECTED_ZOOM, 0);
        Timber.d("SeekBarZoomValue: %d", seekBarZoomValue);
        seekBarZoom = findViewById(R.id.seekBar_zoom);

        // 23 is the neutral default: for BW_NEGATIVE it maps to brightness 0.00, and for the
        // colour effects it gives curve points (128, 127) and (127, 128), close to the identity
        // curve.
        int seekBarColorValue;
        if(effect.equals(FilterType.COLOR_NEGATIVE)) {
            seekBarColorValue = sharedPref.getInt(SELECTED_SEEK_BAR_NEGATIVE_COLOR, 23);
        } else if(effect.equals(FilterType.COLOR_POSITIVE)) {
            seekBarColorValue = sharedPref.getInt(SELECTED_SEEK_BAR_COLOR, 23);
        } else if(effect.equals(FilterType.BW_NEGATIVE)) {
            seekBarColorValue = sharedPref.getInt(SELECTED_SEEK_BAR_NEGATIVE_BW, 23);
        } else {
            seekBarColorValue = 23;
        }
        final SeekBar seekBarColor = findViewById(R.id.seekBar_color);

        mCameraView = findViewById(R.id.myGLSurfaceView);
        mCameraView.presetCameraForward(true);
        mCameraView.setPictureSize(2048, 3096, true);
        mCameraView.setZOrderOnTop(false);
        mCameraView.setZOrderMediaOverlay(true);

        buttonSwitchCamera = findViewById(R.id.switch_camera);

        // Runs once the GL view is ready. It applies the bare base filter first, then setProgress
        // fires the colour listener whenever the value changes, and that listener rebuilds and
        // reapplies the full config.
        mCameraView.setOnCreateCallback(new CameraGLSurfaceView.OnCreateCallback() {
            @Override
            public void createOver() {
                Timber.i("view create OK");
                mCurrentConfig = Constants.getFilter(effect);
                mCameraView.setFilterWithConfig(mCurrentConfig);

                    Camera camera = mCameraView.cameraInstance().getCameraDevice();
                    seekBarColor.setProgress(seekBarColorValue);
                    if (camera == null) {
                        handler.postDelayed(focusAreaDelayed, 500);
                    } else {
                        setupCamera(camera);
                    }
                }
            }
        );

        // Returns false while the camera or its parameters are unavailable, so the event is not
        // consumed.
        mCameraView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Timber.d("onTouch");
                if(mCameraView == null || mCameraView.cameraInstance() == null || mCameraView.cameraInstance().getParams() == null) {
                    return false;
                }
                Camera.Parameters camParams = mCameraView.cameraInstance().getParams();
                int action = event.getActionMasked();
                if (event.getPointerCount() > 1) {
                    // A second finger landing records the starting spacing; later move events zoom
                    // relative to it, one step per event.
                    if (action == MotionEvent.ACTION_POINTER_DOWN) {
                        dist = getFingerSpacing(event);
                    } else if (action == MotionEvent.ACTION_MOVE
                            && camParams.isZoomSupported()) {
                        // A running autofocus is cancelled before zoom parameters are applied.
                        mCameraView.cameraInstance().getCameraDevice().cancelAutoFocus();
                        handleZoom(event, camParams);
                    }
                } else {
                    Timber.d("pointerCount is 1");
                    // handle single touch events
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        Timber.i("Tap to focus: %g, %g", event.getX(), event.getY());
                        // Normalises the tap to fractions of the view size, e.g. a tap at (540,
                        // 1440) on a 1080x1920 view gives (0.5, 0.75).
                        float x = event.getX() / mCameraView.getWidth();
                        float y = event.getY() / mCameraView.getHeight();
                        focusAtPoint(x, y, new Camera.AutoFocusCallback() {
                            @Override
                            public void onAutoFocus(boolean success, Camera camera) {
                                if (success) {
                                    Timber.d("Focus OK, pos: %g, %g", x, y);
                                } else {
                                    Timber.e("Focus failed, pos: %g, %g", x, y);
                                    // A failed tap focus falls back to continuous video focus, so
                                    // the preview keeps refocusing by itself.
                                    mCameraView.cameraInstance().setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                                }
                            }
                        });
                    }
                }

                // Consuming the event keeps the later move and pointer events coming to this
                // listener.
                return true;
            }
        });

        progressBar = findViewById(R.id.progressBar);

        buttonTakePicture = findViewById(R.id.take_picture);
        buttonTakePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so repeated taps cannot start overlapping captures. Every early return
                // and failed capture or save re-enables it, and onResume re-enables it after a
                // system permission dialog.
                buttonTakePicture.setEnabled(false);
                // Zoom and colour values are stored on every capture tap, before the permission
                // check, so they persist even if the capture does not go ahead.
                SharedPreferences.Editor editor = sharedPref.edit();
                Timber.d("Saving SeekBarZoomValue %d", seekBarZoomValue);
                editor.putInt(SELECTED_ZOOM, seekBarZoomValue);
                if(effect.equals(FilterType.COLOR_NEGATIVE)) {
                    editor.putInt(SELECTED_SEEK_BAR_NEGATIVE_COLOR, seekBarColor.getProgress());
                } else if(effect.equals(FilterType.COLOR_POSITIVE)) {
                    editor.putInt(SELECTED_SEEK_BAR_COLOR, seekBarColor.getProgress());
                } else if(effect.equals(FilterType.BW_NEGATIVE)) {
                    editor.putInt(SELECTED_SEEK_BAR_NEGATIVE_BW, seekBarColor.getProgress());
                }
                editor.apply();

                // Without storage permission nothing is captured on this tap. If the system
                // reports that no rationale is needed, an own dialog is shown and its OK button
                // makes the request; otherwise the request is made directly.
                if (ContextCompat.checkSelfPermission(CameraActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

                    if (!ActivityCompat.shouldShowRequestPermissionRationale(CameraActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showMessageOKCancel("You need to allow access to save image",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ActivityCompat.requestPermissions(CameraActivity.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                REQUEST_CODE_WRITE_STORAGE);
                                    }
                                });
                        buttonTakePicture.setEnabled(true);
                        return;
                    } else {
                        ActivityCompat.requestPermissions(CameraActivity.this,
                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                REQUEST_CODE_WRITE_STORAGE);
                    }
                } else {
                    // Capture needs a live camera instance; without one the tap is abandoned.
                    if (mCameraView == null || mCameraView.cameraInstance() == null) {
                        buttonTakePicture.setEnabled(true);
                        return;
                    }

                    progressBar.setVisibility(View.VISIBLE);
                    // The current config is passed so the bitmap is rendered through the same
                    // filter chain as the preview.
                    mCameraView.takePicture(new CameraGLSurfaceView.TakePictureCallback() {
                        @Override
                        public void takePictureOK(final Bitmap bmp) {
                            if (bmp != null)
                            {
                                // The temp capture goes into the app folder under the public
                                // Pictures directory. If that folder cannot be created, the
                                // library's own default save location is used instead.
                                File parent = new File(Environment.getExternalStoragePublicDirectory(
                                        Environment.DIRECTORY_PICTURES), Constants.getDirName(getApplicationContext()));
                                String result;
                                boolean success = parent.exists() || parent.mkdir();
                                if (success) {
                                    result = ImageUtil.saveBitmap(bmp, parent + File.separator + Constants.TEMP_PIC_NAME);
                                } else {
                                    result = ImageUtil.saveBitmap(bmp);
                                }

                                Timber.d("Saved image: %s", result);
                                // The bitmap is recycled once written, because only the file path
                                // is used from here on.
                                bmp.recycle();
                                progressBar.setVisibility(View.GONE);

                                // The result may be null if saving failed; launchDSPhotoEditor
                                // handles that by showing a toast and re-enabling the button.
                                tempPictureFile = result;
                                launchDSPhotoEditor(result);
                            }
                            else
                            {
                                // showText posts the toast through the view, so the message is
                                // shown from the view's thread whichever thread delivers this
                                // callback.
                                showText("Take picture failed!");
                                progressBar.setVisibility(View.GONE);
                                buttonTakePicture.setEnabled(true);
                            }
                        }
                    }, null, mCurrentConfig, 1.0f, true);

                }
            }
        });
        
        seekBarZoom.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                Timber.d("progress: %s", progress);
                // Zoom is applied only when parameters exist and zoom is supported; otherwise the
                // progress is also not recorded in seekBarZoomValue.
                if(mCameraView == null || mCameraView.cameraInstance() == null || mCameraView.cameraInstance().getParams() == null || !mCameraView.cameraInstance().getParams().isZoomSupported()) {
                    return;
                }
                try {
                    Camera.Parameters params = mCameraView.cameraInstance().getParams();
                    seekBarZoomValue=progress;
                    // The expression works out to progress / 2 in integer division, e.g. progress
                    // 7 gives zoom 3. This matches handleZoom, which sets the progress to zoom *
                    // 2.
                    params.setZoom(progress * 100 / 2 / 100);
                    mCameraView.cameraInstance().setParams(params);
                } catch (RuntimeException e) {
                    Timber.d("Error setting params: %S", e.getMessage());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Timber.d("onStartTrackingTouch");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Timber.d("onStartTrackingTouch");
            }
        });
        
        // Each change rebuilds the config from the base filter, so adjustments replace each other
        // instead of piling up.
        seekBarColor.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                String filter;
                filter = Constants.getFilter(effect);
                Timber.d("Filter before: %s", filter);
                double brightnessValue = 0.0;
                String rgbValues = "";
                if(effect.equals(FilterType.BW_NEGATIVE)) {
                    int oldRange=22;
                    // Maps progress to brightness around 23: 0 gives -1.00, 11 gives -0.50, 23
                    // gives 0.00 and 45 gives 1.00.
                    if(progress>=23) {
                        brightnessValue = (double)(progress-23)/oldRange;
                    } else {
                        brightnessValue = (double)progress/oldRange - 1;
                    }
                    rgbValues = String.format(Locale.US, " @adjust brightness %.2f", brightnessValue);
                } else {
                    int colorInc = 105;
                    // rw is the progress shifted by 105, e.g. progress 23 gives rw 128 and yw 127;
                    // progress 75 gives rw 180 and yw 75.
                    int rw = (progress + colorInc);
                    // At rw 0 or 255 the middle control point would share an x value with a fixed
                    // endpoint of the curve, so those values are skipped and the last config stays
                    // in place.
                    if(rw == 0 || rw == 255) {
                        return;
                    }
                    Timber.d("Seekbar color change: %d", rw);
                    int yw = 255 - rw;
                    // Red gets point (rw, yw) while green and blue get (yw, rw), so raising the
                    // progress lowers red and lifts green and blue, and lowering it does the
                    // reverse. At progress 75, red input 180 maps to 75, and green and blue input
                    // 75 maps to 180.
                    rgbValues = String.format(Locale.US, "@curve R(0, 0)(%d, %d)(255, 255)G(0, 0)(%d, %d)(255, 255)B(0, 0)(%d, %d)(255, 255)", rw, yw, yw, rw, yw, rw);
                }
                Timber.d("Filter after: %s", filter + " " + rgbValues);
                mCameraView.setFilterWithConfig(filter + " " + rgbValues);
                // Stored so the next capture uses the adjusted filter.
                mCurrentConfig = filter + " " + rgbValues;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * A null path means saving the capture failed; the user is told and the capture button is
     * re-enabled.
     */
    private void launchDSPhotoEditor(String imageLocation) {
        if (imageLocation == null) {
            Timber.w("Image location is null");
            Toast.makeText(this.getApplicationContext(), R.string.something_went_wrong, Toast.LENGTH_LONG).show();
            buttonTakePicture.setEnabled(true);

            return;
        }

        // The timestamp gives each result a distinct name down to the second.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy:MM:dd_HH:mm:ss");
        String fileName = formatter.format(new Date()) + ".jpg";

        Uri resultUri = Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), Constants.getDirName(this.getApplicationContext()) + "/" + fileName));
        Timber.d("resultUri: %s", resultUri.toString());

        Uri imageUri = Uri.fromFile(new File(imageLocation));
        Timber.d("imageUri: %s", imageUri.toString());
        Timber.d("launchDSPhotoEditor imageLocation: %s", imageLocation);

        Intent intent = new Intent(this, DsPhotoEditorActivity.class);
        intent.setData(imageUri);
        final String API_KEY = Utility.getDSPhotoEditorApiKey();
        intent.putExtra("ds_photo_editor_api_key", API_KEY);

        // Makes sure the Pictures folder under the external storage root exists, since the editor
        // is given a directory relative to it.
        String pathName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + OUTPUT_PHOTO_DIRECTORY;
        File file = new File(pathName);

        if( !file.exists()){
            boolean mkdirs = file.mkdirs();
            Timber.d("Created dir: %b", mkdirs);
        }
        String dirName = Constants.getDirName(this.getApplicationContext());
        String dirPath = OUTPUT_PHOTO_DIRECTORY + "/" + dirName;
        Timber.d("Saving to dir: %s", dirPath);
        intent.putExtra("ds_photo_editor_output_directory", dirPath);
        startActivityForResult(intent, DS_PHOTO_EDITOR_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Timber.d("onActivityResult: %d", resultCode);
        // Only an OK result from the editor moves on; on cancel the activity stays open and
        // onResume re-enables capture.
        if (resultCode == RESULT_OK && requestCode == DS_PHOTO_EDITOR_REQUEST_CODE) {
            Uri outputUri = data.getData();
            Timber.d("outputUri: %s", outputUri.toString());
            // Passes on the edited URI, the unedited temp path, the effect name and the title,
            // then finishes so Back does not return to this camera screen.
            Intent intent = new Intent(CameraActivity.this, SaveImageActivity.class);
            intent.putExtra(Constants.FILTERED_IMAGE_PATH_EXTRA, outputUri.toString());
            intent.putExtra(Constants.TEMP_IMAGE_PATH_EXTRA, tempPictureFile);
            intent.putExtra(StartActivity.EFFECT, effect.name());
            intent.putExtra(StartActivity.TITLE, title);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Swaps and flips the view fractions into camera-area order: the view's y becomes x and 1 - x
     * becomes y, a quarter turn. For example, a tap at (0.5, 0.75) becomes (0.75, 0.5).
     */
    public void focusAtPoint(float x, float y, Camera.AutoFocusCallback cb)
    {
        focusAtPointInner(y, 1.0f - x, cb);
    }

    /**
     * Fixes the focus square at 0.2, which gives a half-width of 200 in area units.
     */
    public void focusAtPointInner(float x, float y, Camera.AutoFocusCallback cb)
    {
        focusAtPoint(x, y, 0.2f, cb);
    }

    /**
     * Synchronized so overlapping taps cannot interleave their parameter changes. If the device
     * supports neither focus nor metering areas, a plain autofocus is run instead.
     */
    public synchronized void focusAtPoint(float x, float y, float sizeRatio, Camera.AutoFocusCallback cb) {

        if(mCameraView == null || mCameraView.cameraInstance() == null || mCameraView.cameraInstance().getParams() == null || mCameraView.cameraInstance().getCameraDevice() == null) {
            Timber.e("Error: focus after release.");
            return;
        }

        Camera.Parameters params = mCameraView.cameraInstance().getParams();
        final Camera camera = mCameraView.cameraInstance().getCameraDevice();
        if (params.getMaxNumMeteringAreas() <= 0 && params.getMaxNumFocusAreas() <= 0) {
            Timber.i("The device does not support metering areas...");
            try {
                camera.autoFocus(cb);
            } catch (Exception e) {
                Timber.e("Error: focusAtPoint failed: %s", e.toString());
            }
            return;
        }
        // Coordinates are fractions in [0, 1]; the camera area space runs from -1000 to 1000. With
        // sizeRatio 0.2 this is 200, so x 0.5 and y 0.75 give left -200 and top 300, and a
        // rectangle from (-200, 300) to (200, 700), centred on the tap.
        final int focusHalfRange = (int) (sizeRatio * 1000);
        // map the [0, 1] coordinates to the camera's [-1000, 1000] area space
        int left = (int) (x * 2000 - 1000) - focusHalfRange;
        int top = (int) (y * 2000 - 1000) - focusHalfRange;

        final Rect rect = new Rect();

        // Edges are clamped to the camera's bounds, so a tap near a border gets a smaller area: x
        // 0.95 gives left 700 and right min(1000, 1100) = 1000.
        rect.left = Math.max(-1000, left);
        rect.top = Math.max(-1000, top);
        rect.right = Math.min(1000, left + 2 * focusHalfRange);
        rect.bottom = Math.min(1000, top + 2 * focusHalfRange);

        List<Camera.Area> meteringAreas = new ArrayList<Camera.Area>();

        // Area weights range from 1 to 1000; this area is given weight 800.
        meteringAreas.add(new Camera.Area(rect, 800));

        try {
            // Any running focus is cancelled before switching to AUTO mode, so autoFocus starts a
            // fresh cycle on the new area. Each area list is set only where the device reports
            // support for it.
            camera.cancelAutoFocus();
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

            if (params.getMaxNumFocusAreas() > 0) {
                params.setFocusAreas(meteringAreas);
            }
            if (params.getMaxNumMeteringAreas() > 0) {
                params.setMeteringAreas(meteringAreas);
            }

            camera.setParameters(params);

            camera.autoFocus(cb);

        } catch (Exception e) {
            Timber.e("Error: focusAtPoint failed: %s", e.toString());
        }
    }

    /**
     * Builds Rect(x1, y1, x2, y2); with setupCamera's arguments this is (-100, -100) to (100,
     * 100), a small square at the frame centre. Restoring the zoom seek bar first lets its
     * listener reapply the saved zoom. Focus areas are set only when metering areas are supported
     * as well.
     */
    public void setMeteringAndFocusArea(int x1, int x2, int y1, int y2, Camera camera) {
        if (camera == null) {
            Timber.w("Camera is null");
        } else {
            seekBarZoom.setProgress(seekBarZoomValue);
            Camera.Parameters param = camera.getParameters();
            if (param.getMaxNumMeteringAreas() > 0){
                List<Camera.Area> areas = new ArrayList<Camera.Area>();
                Rect rect = new Rect(x1, y1, x2, y2);

                areas.add(new Camera.Area(rect, 1000));
                param.setMeteringAreas(areas);

                if (param.getMaxNumFocusAreas() > 0) {
                    param.setFocusAreas(areas);
                }

                try {
                    camera.setParameters(param);
                } catch (RuntimeException e) {
                    Timber.e(e, "RuntimeException while setting focus areas");
                }
            }
        }
    }

    /**
     * Posting to the view lets callbacks that may run off the UI thread show a toast.
     */
    private void showText(final String msg) {
        mCameraView.post(new Runnable() {
            @Override
            public void run() {
                MsgUtil.toastMsg(CameraActivity.this, msg);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // The shared CameraInstance is stopped before the GL view is released and paused.
        CameraInstance.getInstance().stopCamera();
        Timber.i("activity onPause...");
        mCameraView.release(null);
        mCameraView.onPause();
    }

    @Override
    public void onResume() {
        mCameraView.onResume();
        // Re-enables capture after returning from the editor or a system dialog, since a capture
        // that reached the editor leaves the button disabled.
        buttonTakePicture.setEnabled(true);
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * @param event
     *            Instance of {@link MotionEvent}
     * @param params
     *            Instance of {@link Camera.Parameters}
     */
    private void handleZoom(MotionEvent event, Camera.Parameters params) {
        // Pinch zoom is limited to half the camera's maximum, e.g. max 99 gives 49, the same
        // halving the seek bar uses.
        int maxZoom = params.getMaxZoom() * 100 / 2 / 100;
        int zoom = params.getZoom();
        double newDist = getFingerSpacing(event);
        // Each move event changes zoom by at most one step, whatever the spacing difference, and
        // equal spacing leaves it unchanged.
        if (newDist > dist) {
            if (zoom < maxZoom) {
                zoom++;
            }
        } else if (newDist < dist) {
            if (zoom > 0) {
                zoom--;
            }
        }

        dist = newDist;
        params.setZoom(zoom);
        if (seekBarZoom != null) {
            // Writes the seek-bar units (zoom * 2) so the seek bar and the saved value follow
            // pinch zoom.
            seekBarZoom.setProgress(seekBarZoomValue = zoom * 2);
        }

        mCameraView.cameraInstance().setParams(params);
    }

    /**
     * Logs the supported focus modes and, if AUTO is among them, switches to it and triggers a
     * single autofocus.
     */
    public void handleFocus(Camera.Parameters params) {
        Timber.d("handleFocus");
        List<String> supportedFocusModes = params.getSupportedFocusModes();
        for(String focusMode: supportedFocusModes) {
            Timber.d("focusMode: %s", focusMode);
        }
        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            Timber.d("Run auto focus");
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            mCameraView.cameraInstance().setParams(params);
            mCameraView.cameraInstance().getCameraDevice()
                    .autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            Timber.d("Auto focus done");
                        }
                    });
        }
    }

    /**
     * Determine the space between the first two fingers
     */
    private double getFingerSpacing(MotionEvent event) {
        // Euclidean distance between pointers 0 and 1, e.g. (100, 0) and (400, 400) are 500 apart.
        // Callers check that at least two pointers are down.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return Math.sqrt(x * x + y * y);
    }

    /**
     * Show alert
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        // OK runs the given listener; Cancel only dismisses the dialog.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * Does nothing with the focus result.
     */
    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
        }
    };

}
