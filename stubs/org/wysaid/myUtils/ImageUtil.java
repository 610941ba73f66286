/*
 * Stand-in for the org.wysaid GPU image library's ImageUtil (not served): saves a bitmap as JPEG.
 */
package org.wysaid.myUtils;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageUtil {

    /** Saves under external storage as rec_<time>.jpg; gives the path, or null on failure. */
    public static String saveBitmap(Bitmap bmp) {
        return saveBitmap(bmp, new File(Environment.getExternalStorageDirectory(),
                "rec_" + System.currentTimeMillis() + ".jpg").getPath());
    }

    /** Gives the path written, or null when the file can't be written. */
    public static String saveBitmap(Bitmap bmp, String filename) {
        try (OutputStream out = new FileOutputStream(filename)) {
            return bmp.compress(Bitmap.CompressFormat.JPEG, 100, out) ? filename : null;
        } catch (IOException e) {
            return null;
        }
    }
}
