/*
 * Shows the filtered photo passed in by the camera screen and lets the user share it, go back to
 * the camera with the same effect and title, or return to the start screen. onCreate reads the
 * extras, wraps the filtered file in a FileProvider content URI kept in imageUri, and deletes the
 * temporary capture. Every navigation path finishes this activity.
 */
package com.calletix.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.calletix.utils.Constants;
import com.calletix.utils.Constants.FilterType;

import java.io.File;

import timber.log.Timber;

public class SaveImageActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Kept only so openCameraScreen can send the same effect and title back to the camera.
     */
    private FilterType effect;
    private String title;
    private Uri imageUri;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_image_kodak);
        Intent kameraIntent = getIntent();
        // valueOf throws if the extra is missing or is not an exact FilterType name, so senders
        // must put FilterType.name() here, as StartActivity and openCameraScreen do.
        effect = FilterType.valueOf(kameraIntent.getStringExtra(StartActivity.EFFECT));
        title = kameraIntent.getStringExtra(StartActivity.TITLE);

        String filteredImagePath = kameraIntent.getStringExtra(Constants.FILTERED_IMAGE_PATH_EXTRA);
        String imageTempPath = kameraIntent.getStringExtra(Constants.TEMP_IMAGE_PATH_EXTRA);
        Timber.d("filteredImagePath : %s",filteredImagePath);
        Timber.d("imageTempPath : %s",imageTempPath);

        progressBar = findViewById(R.id.progressBar);
        findViewById(R.id.back_to_camera).setOnClickListener(this);
        findViewById(R.id.action_on_image).setOnClickListener(this);
        findViewById(R.id.share_image).setOnClickListener(this);

        ImageView imageView = findViewById(R.id.gpuimage);
        // Parsing and then taking getPath accepts either a plain path or a file: URI. The
        // authority below must match a FileProvider declared for the app, or getUriForFile throws.
        Uri filteredImageUri = Uri.parse(filteredImagePath);
        imageUri = FileProvider.getUriForFile(this,
                getApplicationContext().getPackageName() + ".com.calletix.android.provider",
                new File(filteredImageUri.getPath()));
        imageView.setImageURI(imageUri);

        Timber.d("imageUri : %s",imageUri);
        // Only the temporary capture is removed; the filtered file stays because imageUri still
        // points at it for display and sharing.
        if (imageTempPath != null) {
            boolean isDeleted = new File(imageTempPath).delete();
            Timber.d("Temp file was deleted %b", isDeleted);
        }

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.share_image:
                progressBar.setVisibility(View.VISIBLE);
                shareImageUsingIntent(imageUri);
                break;
            case R.id.back_to_camera:
                openCameraScreen();
                break;
            case R.id.action_on_image:
                goToStartActivity();
                break;

        }
    }

    private void goToStartActivity() {
        Intent startActivityIntent = new Intent(this, StartActivity.class);
        startActivity(startActivityIntent);
        finish();
    }

    private void shareImageUsingIntent(final Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            // The read grant lets the receiving app open the content URI, which it could not read
            // otherwise.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(intent, getString(R.string.share_via)));
            progressBar.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void openCameraScreen() {
        Intent kameraIntent = new Intent(this, CameraActivity.class);
        kameraIntent.putExtra(StartActivity.EFFECT, effect.name());
        kameraIntent.putExtra(StartActivity.TITLE, title);
        startActivity(kameraIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // super finishes this activity, then openCameraScreen reopens the camera with the stored
        // effect and title.
        super.onBackPressed();
        openCameraScreen();
    }
}
