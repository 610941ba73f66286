/*
 * Start screen where the user picks one of three film effects. Each choice requests camera and
 * storage permissions through TedPermission and, once they are granted, opens CameraActivity with
 * the effect name and a display title. The three public methods differ only in the listener they
 * pass to checkPermissions, and the listeners differ only in the FilterType and title string they
 * send.
 */
package com.calletix.android;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.calletix.utils.Constants.FilterType;

import java.util.List;

public class StartActivity extends AppCompatActivity {

    /**
     * Intent extra keys shared with CameraActivity and SaveImageActivity; EFFECT carries
     * FilterType.name(), which SaveImageActivity turns back into the enum with valueOf.
     */
    public static final String EFFECT = "com.calletix.EFFECT";
    public static final String TITLE = "com.calletix.TITLE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_kodak);
    }


    /**
     * The View argument is unused; the method only chooses which listener runs after the
     * permission check.
     */
    public void startCameraWithColorNegative(View view) {
        checkPermissions(permissionColorNegative);
    }

    public void startCameraWithColorPositive(View view) {
        checkPermissions(permissionColorPositive);
    }

    public void startCameraWithBlackWhiteNegative(View view) {
        checkPermissions(permissionBlackWhiteNegative);
    }


    private void checkPermissions(PermissionListener listener) {
        // On denial TedPermission shows the message and buttons set here; the listeners'
        // onPermissionDenied bodies are empty, so the user stays on this screen.
        TedPermission.with(this)
                .setPermissionListener(listener)
                .setDeniedMessage(getString(R.string.permissions_information))
                .setGotoSettingButtonText(getString(R.string.go_to_settings))
                .setDeniedCloseButtonText(getString(R.string.close))
                .setPermissions(
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .check();
    }

    /**
     * Field initialisers run when the activity object is constructed, so the listeners exist
     * before any click; the title is read with getString only when permission is granted.
     */
    PermissionListener permissionColorNegative = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            Intent kameraIntent = new Intent(getApplicationContext(), CameraActivity.class);
            kameraIntent.putExtra(EFFECT, FilterType.COLOR_NEGATIVE.name());
            kameraIntent.putExtra(TITLE, getString(R.string.from_color_negative));
            startActivity(kameraIntent);
        }

        @Override
        public void onPermissionDenied(List<String> deniedPermissions) {
        }
    };

    PermissionListener permissionColorPositive = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            Intent kameraIntent = new Intent(getApplicationContext(), CameraActivity.class);
            kameraIntent.putExtra(EFFECT, FilterType.COLOR_POSITIVE.name());
            kameraIntent.putExtra(TITLE, getString(R.string.from_color_positive));
            startActivity(kameraIntent);
        }

        @Override
        public void onPermissionDenied(List<String> deniedPermissions) {
        }
    };

    PermissionListener permissionBlackWhiteNegative = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            Intent kameraIntent = new Intent(getApplicationContext(), CameraActivity.class);
            kameraIntent.putExtra(EFFECT, FilterType.BW_NEGATIVE.name());
            kameraIntent.putExtra(TITLE, getString(R.string.from_bw_negative));
            startActivity(kameraIntent);
        }

        @Override
        public void onPermissionDenied(List<String> deniedPermissions) {
        }
    };
}
