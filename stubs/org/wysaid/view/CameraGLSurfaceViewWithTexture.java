/*
 * Stand-in for the org.wysaid GPU image library's CameraGLSurfaceViewWithTexture (not served). The
 * preview renderer is not rebuilt; a captured picture goes through the filter config on the CPU,
 * for the rules the app writes: "@curve" with RGB, R, G, B point lists (linear between the points)
 * and "@adjust brightness | saturation | contrast <value>", in order.
 */
package org.wysaid.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each captured picture is decoded, parsed into curve and adjust steps, run through them pixel by
 * pixel with each channel clamped to 0..255 after every step, then blended back toward the
 * original by intensity on the CPU; in this stub, setFilterWithConfig only stores a string that
 * takePicture never reads, unlike the library, which renders that filter on the live preview on
 * the GPU.
 */
public class CameraGLSurfaceViewWithTexture extends CameraGLSurfaceView {

    private static final Pattern CURVE = Pattern.compile("(RGB|R|G|B)\\s*((?:\\(\\s*\\d+\\s*,\\s*\\d+\\s*\\)\\s*)+)");
    private static final Pattern POINT = Pattern.compile("\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*\\)");

    private interface Step {
        void apply(float[] rgb);
    }

    /** The preview's filter; with no renderer it shows only in what takePicture is given. */
    private String filterConfig = "";

    public CameraGLSurfaceViewWithTexture(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFilterWithConfig(String config) {
        filterConfig = config;
    }

    /**
     * Hands the callback the camera's picture through the config, or null when there is none.
     * isFrontMirror concerns front cameras only, and this app opens back cameras alone.
     */
    public void takePicture(final TakePictureCallback callback, Camera.ShutterCallback shutterCallback,
                            final String config, final float intensity, final boolean isFrontMirror) {
        Camera camera = cameraInstance().getCameraDevice();
        if (camera == null) {
            callback.takePictureOK(null);
            return;
        }
        camera.takePicture(shutterCallback, null, (data, cam) -> {
            cam.startPreview();
            Bitmap picture = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
            if (picture == null) {
                callback.takePictureOK(null);
                return;
            }
            callback.takePictureOK(filter(picture, config, intensity));
        });
    }

    private static Bitmap filter(Bitmap picture, String config, float intensity) {
        List<Step> steps = new ArrayList<>();
        for (String rule : config.split("@")) {
            String[] words = rule.trim().split("\\s+", 3);
            // Only "curve" and "adjust" rules are understood here, and any other rule kind, which
            // the library's filter engine would apply, is silently skipped.
            if (words[0].equals("curve")) {
                steps.add(curve(rule));
            } else if (words[0].equals("adjust") && words.length == 3) {
                steps.add(adjust(words[1], Float.parseFloat(words[2].trim())));
            }
        }
        int width = picture.getWidth();
        int height = picture.getHeight();
        int[] pixels = new int[width * height];
        picture.getPixels(pixels, 0, width, 0, 0, width, height);
        float[] rgb = new float[3];
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            for (int c = 0; c < 3; c++) {
                rgb[c] = (pixel >> (16 - 8 * c)) & 0xff;
            }
            for (Step step : steps) {
                step.apply(rgb);
                for (int c = 0; c < 3; c++) {
                    rgb[c] = Math.max(0, Math.min(255, rgb[c]));
                }
            }
            int out = pixel & 0xff000000;
            for (int c = 0; c < 3; c++) {
                float original = (pixel >> (16 - 8 * c)) & 0xff;
                out |= Math.round(original + (rgb[c] - original) * intensity) << (16 - 8 * c);
            }
            pixels[i] = out;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static Step curve(String rule) {
        final int[][] table = new int[3][256];
        for (int c = 0; c < 3; c++) {
            for (int i = 0; i < 256; i++) {
                table[c][i] = i;
            }
        }
        Matcher channels = CURVE.matcher(rule);
        while (channels.find()) {
            int[] curve = points(channels.group(2));
            for (int c = 0; c < 3; c++) {
                if (channels.group(1).length() == 3 || channels.group(1).charAt(0) == "RGB".charAt(c)) {
                    for (int i = 0; i < 256; i++) {
                        table[c][i] = curve[table[c][i]];
                    }
                }
            }
        }
        return rgb -> {
            for (int c = 0; c < 3; c++) {
                rgb[c] = table[c][Math.round(rgb[c])];
            }
        };
    }

    /** The 256 values of a curve through the points, linear between them and flat beyond them. */
    private static int[] points(String list) {
        List<int[]> points = new ArrayList<>();
        Matcher point = POINT.matcher(list);
        while (point.find()) {
            points.add(new int[] {Integer.parseInt(point.group(1)), Integer.parseInt(point.group(2))});
        }
        int[] curve = new int[256];
        int k = 0;
        for (int i = 0; i < 256; i++) {
            while (k < points.size() - 1 && points.get(k + 1)[0] <= i) {
                k++;
            }
            int[] a = points.get(k);
            int[] b = points.get(Math.min(k + 1, points.size() - 1));
            int y = i <= a[0] || b[0] == a[0] ? a[1] : a[1] + (b[1] - a[1]) * (i - a[0]) / (b[0] - a[0]);
            curve[i] = Math.max(0, Math.min(255, y));
        }
        return curve;
    }

    private static Step adjust(String what, final float value) {
        switch (what) {
            case "brightness":
                return rgb -> {
                    for (int c = 0; c < 3; c++) {
                        rgb[c] += value * 255;
                    }
                };
            case "saturation":
                return rgb -> {
                    float luminance = 0.299f * rgb[0] + 0.587f * rgb[1] + 0.114f * rgb[2];
                    for (int c = 0; c < 3; c++) {
                        rgb[c] = luminance + (rgb[c] - luminance) * value;
                    }
                };
            case "contrast":
                return rgb -> {
                    for (int c = 0; c < 3; c++) {
                        rgb[c] = (rgb[c] - 127.5f) * value + 127.5f;
                    }
                };
            default:
                return rgb -> { };
        }
    }
}
