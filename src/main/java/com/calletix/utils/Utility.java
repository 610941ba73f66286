package com.calletix.utils;

public class Utility {

    /**
     * The photo editor's licence key. No key ships with the project, so there is none to give and
     * the editor refuses to open.
     */
    public static String getDSPhotoEditorApiKey() {
        return null;
    }
}
