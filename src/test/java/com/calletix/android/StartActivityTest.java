/*
 * Robolectric tests for the start screen, launched as the launcher would launch it, from the
 * manifest's launcher intent. They cover its three film choices, the camera intent a choice gives
 * when permissions are granted, and the denied-permission dialog with its settings button.
 * CameraActivityTest also uses launch and pickFilm to open the camera screen the same way.
 */
package com.calletix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    /** Starts the app as the launcher does, from the manifest's launcher intent. */
    static Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // Resolving the launcher intent and loading its class by name makes the test follow
        // whichever activity the manifest marks as launcher.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, launcher).setup().get();
    }

    /** Picks a film type on the start screen with both permissions granted; gives the camera intent. */
    static Intent pickFilm(int button) throws ClassNotFoundException {
        // Both permissions are granted before launching, so a film click goes straight to starting
        // the camera screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity start = launch();
        start.findViewById(button).performClick();
        // The camera intent is taken from the start screen's record of started activities; nothing
        // is actually launched.
        return shadowOf(start).getNextStartedActivity();
    }

    @Test
    public void launcherShowsThreeChoices() throws Exception {
        Activity start = launch();
        assertEquals(StartActivity.class, start.getClass());
        assertEquals("Colour negative", ((TextView) start.findViewById(R.id.color_negative)).getText().toString());
        assertEquals("Colour positive (slide)", ((TextView) start.findViewById(R.id.color_positive)).getText().toString());
        assertEquals("Black-and-white negative", ((TextView) start.findViewById(R.id.bw_negative)).getText().toString());
    }

    @Test
    public void grantedPermissionsOpenCameraWithFilmType() throws Exception {
        Intent camera = pickFilm(R.id.color_positive);
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals("COLOR_POSITIVE", camera.getStringExtra(StartActivity.EFFECT));
        assertEquals("Colour positive (slide)", camera.getStringExtra(StartActivity.TITLE));
    }

    @Test
    public void deniedPermissionShowsMessageAndOpensNothing() throws Exception {
        // Only the camera permission is granted, so the request must name the write permission
        // alone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity start = launch();
        start.findViewById(R.id.bw_negative).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(start).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertEquals(1, request.requestedPermissions.length);
        // Android answers the request: denied.
        shadowOf(start).clearNextStartedActivities();
        start.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(start.getString(R.string.permissions_information),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Close", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // A denial must open no camera screen.
        assertNull(shadowOf(start).getNextStartedActivity());

        Button settings = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Go to settings", settings.getText().toString());
        settings.performClick();
        // Runs the click's posted work so the settings intent has been started before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(start).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        // The settings page is addressed by a package Uri for this app.
        assertEquals("package:com.calletix.android", opened.getDataString());
    }
}
