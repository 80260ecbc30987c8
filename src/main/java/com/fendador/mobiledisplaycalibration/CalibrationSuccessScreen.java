/*
 * Final calibration screen that lets the user pick a photo to view. The footer button opens the
 * system image picker with request code 101. onActivityResult turns the returned URI into a file
 * path and checks its extension. It then stores the path through ProfileManager.setProfileName and
 * opens GlideGallery, finishing this screen. A missing photo or invalid type shows a toast
 * instead.
 */
package com.fendador.mobiledisplaycalibration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.fendador.colortrue.profile.ProfileManager;
import com.fendador.mobiledisplaycalibration.ui.BitmapUtils;
import com.fendador.mobiledisplaycalibration.ui.FeatureFlags;
import com.fendador.mobiledisplaycalibration.ui.ImageFileFilter;

public class CalibrationSuccessScreen extends Activity {
    Context context;

    Button pickButton;

    ImageView backgroundView;

    private void loadBackground() {
        backgroundView = (ImageView) findViewById(R.id.CFsplashBackground);
        BitmapFactory.Options bfo = new BitmapFactory.Options();
        // Half width and height, a quarter of the pixels; purgeable lets the decoded pixels be
        // reclaimed under memory pressure.
        bfo.inSampleSize = 2;
        bfo.inPurgeable = true;
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.main_background, bfo);
        backgroundView.setImageBitmap(bitmap);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 101 is the request code used by the picker launch in onCreate.
        if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                Uri selectedImage = data.getData();
                // A successful result with no URI gives a toast and closes this screen.
                if (selectedImage == null) {
                    Toast.makeText(this, getString(R.string.photoNotFound), Toast.LENGTH_LONG).show();
                    this.finish();
                    return;
                }

                Intent intent = new Intent(this, GlideGallery.class);

                if (selectedImage == null) {
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    return;
                }

                // A null path means the URI could not be resolved to a file; this screen stays
                // open so the user can pick again.
                String realPath = BitmapUtils.getRealPathFromUri(this, selectedImage);
                if (realPath != null) {

                    // Rejected file types keep the user here to retry.
                    if (!ImageFileFilter.isImageFile(realPath)) {
                        Toast.makeText(this, getString(R.string.extensionTypeNotValid), Toast.LENGTH_LONG).show();
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        return;
                    }
                    // The chosen path is stored before GlideGallery starts.
                    ProfileManager.getInstance().setProfileName(realPath);
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    // Finishing means back from the gallery does not return here.
                    this.finish();
                } else {
                    Toast.makeText(this, getString(R.string.photoNotFound), Toast.LENGTH_LONG).show();
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    return;
                }
            } else {
                // A user cancel is silent; any other non-OK result shows the not-found toast.
                if (resultCode != RESULT_CANCELED) {
                    Toast.makeText(this, getString(R.string.photoNotFound), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // overlay the action bar
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        // draw the system bar backgrounds
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        setContentView(R.layout.calibration_success_screen);
        //-- set fullscreen
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.context = this;

        pickButton = (Button) findViewById(R.id.CFdeviceFooterMetadata);

        pickButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Picks from images on external storage.
                Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(galleryIntent, 101);

                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        loadBackground();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics tracking runs only when the feature flag is on.
        if (FeatureFlags.enabled) {
            EasyTracker.getInstance(this).activityStart(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (FeatureFlags.enabled) {
            EasyTracker.getInstance(this).activityStop(this);
        }
    }
}
