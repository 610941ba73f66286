/*
 * Stand-in for the org.wysaid GPU image library's CameraInstance (not served): the one open
 * android.hardware.Camera, its parameters, and the choice among the back cameras.
 */
package org.wysaid.camera;

import android.hardware.Camera;

public class CameraInstance {

    private static CameraInstance instance;

    private Camera camera;
    private int cameraId = -1;

    public static synchronized CameraInstance getInstance() {
        if (instance == null) {
            instance = new CameraInstance();
        }
        return instance;
    }

    /**
     * Opens the first camera facing that way after the given id, or the device's default camera
     * when none is listed; false when none opens.
     */
    public boolean tryOpenCamera(int facing, int afterId) {
        stopCamera();
        int id = nextCameraId(facing, afterId);
        if (id < 0 && afterId >= 0) {
            id = nextCameraId(facing, -1);
        }
        try {
            camera = id < 0 ? Camera.open() : Camera.open(id);
        } catch (RuntimeException e) {
            camera = null;
        }
        cameraId = id;
        return camera != null;
    }

    public int getCameraId() {
        return cameraId;
    }

    private static int nextCameraId(int facing, int afterId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = afterId + 1; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                return id;
            }
        }
        return -1;
    }

    public void stopCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public boolean hasMultipleBackCameras() {
        int first = nextCameraId(Camera.CameraInfo.CAMERA_FACING_BACK, -1);
        return first >= 0 && nextCameraId(Camera.CameraInfo.CAMERA_FACING_BACK, first) >= 0;
    }

    public Camera getCameraDevice() {
        return camera;
    }

    public Camera.Parameters getParams() {
        return camera == null ? null : camera.getParameters();
    }

    public void setParams(Camera.Parameters params) {
        if (camera != null) {
            camera.setParameters(params);
        }
    }

    public void setFocusMode(String focusMode) {
        Camera.Parameters params = getParams();
        if (params != null) {
            params.setFocusMode(focusMode);
            setParams(params);
        }
    }
}
