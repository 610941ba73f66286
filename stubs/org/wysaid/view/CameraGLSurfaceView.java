/*
 * Stand-in for the org.wysaid GPU image library's CameraGLSurfaceView (not served). The GPU renderer
 * is not rebuilt: the camera (android.hardware.Camera) previews into this surface without the
 * filter. It is opened when the surface is created and again on resume, then createOver() is called.
 */
package org.wysaid.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.wysaid.camera.CameraInstance;

import java.io.IOException;

public class CameraGLSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    public interface OnCreateCallback {
        void createOver();
    }

    public interface TakePictureCallback {
        void takePictureOK(Bitmap bmp);
    }

    public interface ReleaseOKCallback {
        void releaseOK();
    }

    private boolean backCamera = true;
    private int pictureWidth;
    private int pictureHeight;
    private boolean pictureBigger;
    private OnCreateCallback onCreateCallback;
    private boolean surfaceReady;

    public CameraGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    /** true: a camera facing away from the user; false: the front camera. */
    public void presetCameraForward(boolean isBackCamera) {
        backCamera = isBackCamera;
    }

    /** The picture size asked for: the nearest supported one at least (or, if not bigger, below) it. */
    public void setPictureSize(int width, int height, boolean isBigger) {
        pictureWidth = width;
        pictureHeight = height;
        pictureBigger = isBigger;
    }

    public void setOnCreateCallback(OnCreateCallback callback) {
        onCreateCallback = callback;
    }

    public CameraInstance cameraInstance() {
        return CameraInstance.getInstance();
    }

    /** Moves on to the next camera facing the same way. */
    public void switchCamera() {
        openCamera(cameraInstance().getCameraId());
    }

    public void release(ReleaseOKCallback callback) {
        cameraInstance().stopCamera();
        if (callback != null) {
            callback.releaseOK();
        }
    }

    public void onPause() {
        cameraInstance().stopCamera();
    }

    public void onResume() {
        if (surfaceReady && cameraInstance().getCameraDevice() == null) {
            openCamera(-1);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        openCamera(-1);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        cameraInstance().stopCamera();
    }

    private void openCamera(int afterId) {
        int facing = backCamera ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        if (!cameraInstance().tryOpenCamera(facing, afterId)) {
            return;
        }
        Camera camera = cameraInstance().getCameraDevice();
        Camera.Parameters params = camera.getParameters();
        long wanted = (long) pictureWidth * pictureHeight;
        Camera.Size pick = null;
        for (Camera.Size size : params.getSupportedPictureSizes()) {
            long area = (long) size.width * size.height;
            // bigger: the smallest size of at least the wanted area; else the largest one below it
            if ((area >= wanted) == pictureBigger
                    && (pick == null || (area < (long) pick.width * pick.height) == pictureBigger)) {
                pick = size;
            }
        }
        if (pick != null) {
            params.setPictureSize(pick.width, pick.height);
            camera.setParameters(params);
        }
        try {
            camera.setPreviewDisplay(getHolder());
            camera.startPreview();
        } catch (IOException e) {
            return;
        }
        if (onCreateCallback != null) {
            onCreateCallback.createOver();
        }
    }
}
