/*
 * Shows the license agreement full screen and records acceptance before moving on. onCreate sets
 * the window flags, loads the layout, opens the "initialScreenPreferences" file and finds both
 * buttons, then calls setupButtons. The lookups must come first, or the listeners would be set on
 * null fields. Accept stores hasAcceptedTermsAndAgreements as true and opens PrivacyPolicyScreen
 * with a fade; decline finishes only this activity.
 */
package com.fendador.mobiledisplaycalibration.policies;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.fendador.mobiledisplaycalibration.R;

public class EndUserLicenseAgreements extends Activity
{
    private Button acceptButton;
    private Button declineButton;
    private SharedPreferences preferences;

    private void setupButtons()
    {
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {


                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("hasAcceptedTermsAndAgreements", true);
                // commit writes synchronously, so the flag is on disk before the next screen
                // starts. This activity is not finished, so Back from the privacy screen returns
                // here.
                editor.commit();


                Intent privacyIntent = new Intent(EndUserLicenseAgreements.this, PrivacyPolicyScreen.class);
                startActivity(privacyIntent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        setContentView(R.layout.end_user_license_agreements);

        // Low profile dims the system bars, and FLAG_FULLSCREEN below also hides the status bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        preferences = getSharedPreferences("initialScreenPreferences", Context.MODE_PRIVATE);

        acceptButton = (Button) findViewById(R.id.TCacceptButton);
        declineButton = (Button) findViewById(R.id.TCdeclineButton);

        setupButtons();

    }
}
