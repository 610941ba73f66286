/*
 * Holds shared intent keys and names plus the FilterType enum, and maps each FilterType to a
 * filter description string.
 */
package com.calletix.utils;

import android.content.Context;

import com.calletix.android.R;

public class Constants {

    private static final String DIR_NAME_PICTO = "CalleTix";
    public static final String TEMP_PIC_NAME = "TEMP.jpg";
    public static final String FILTERED_IMAGE_PATH_EXTRA = "FilteredPath";
    public static final String TEMP_IMAGE_PATH_EXTRA = "TempPath";

    public static String getDirName(Context context) {
        return context.getString(R.string.app_name_kodak);
    }

    public enum FilterType {
        COLOR_NEGATIVE,
        COLOR_POSITIVE,
        BW_NEGATIVE
    }

    public static String getFilter(FilterType type) {

        // default sits with COLOR_POSITIVE so any unlisted value falls through to the same empty
        // string; a null type throws NullPointerException at the switch.
        switch (type) {
            default:
            case COLOR_POSITIVE:
                return "";
            case COLOR_NEGATIVE:
                return "@curve RGB(0, 255)(255, 0)"
                        + " @curve RGB(0, 0)(70, 60)(148, 176)(255, 255)"
                        + " @curve R(0, 0)(79, 124)(255, 255)G(0, 0)(116, 111)(255, 255)B(0, 0)(125, 90)(255, 255)"
                        + " @curve G(0, 0)(129, 124)(255, 255)B(0, 0)(140, 121)(255, 255) @adjust brightness 0.15";
            case BW_NEGATIVE:
                // Same leading curve as COLOR_NEGATIVE, followed by saturation and contrast
                // adjustments instead of the colour curves.
                return "@curve RGB(0, 255)(255, 0)"
                        + " @adjust saturation 0"
                        + " @adjust contrast 1.3";
        }
    }
}
