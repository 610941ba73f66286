/*
 * Stand-in for the photo editor SDK's editor activity (not served). Its use is licensed by the API
 * key that Utility gives, and the project has none: this stand-in is that licence check and always
 * refuses. It says the key is not valid and finishes without RESULT_OK.
 */
package com.dsphotoeditor.sdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

public class DsPhotoEditorActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toast.makeText(this, "The photo editor's API key is not valid.", Toast.LENGTH_LONG).show();
        setResult(RESULT_CANCELED);
        finish();
    }
}
