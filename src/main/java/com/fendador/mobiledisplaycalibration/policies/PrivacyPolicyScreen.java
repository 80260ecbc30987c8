/*
 * Second consent screen, opened from EndUserLicenseAgreements, with the same window setup and the
 * same preferences file, so both consent flags sit side by side in initialScreenPreferences.
 * onCreate makes the policy text scrollable, finds the buttons and then calls setupButtons, which
 * needs those fields already set. Accept saves hasAcceptedPrivacyPolicy as true and opens
 * CalibrationHomepage with a fade. Decline finishes this screen, so the previous activity shows
 * again if it is still on the back stack.
 */
package com.fendador.mobiledisplaycalibration.policies;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.fendador.mobiledisplaycalibration.CalibrationHomepage;
import com.fendador.mobiledisplaycalibration.R;

public class PrivacyPolicyScreen extends Activity
{
    SharedPreferences preferences;
    TextView policyBody;
    Button acceptButton;
    Button declineButton;

    private void setupButtons()
    {
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
                {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("hasAcceptedPrivacyPolicy", true);
                    // The flag is saved synchronously before the homepage starts. finish is not
                    // called, so this screen stays on the back stack under the homepage.
                    editor.commit();


                    Intent PPmainIntent = new Intent(PrivacyPolicyScreen.this, CalibrationHomepage.class);
                    startActivity(PPmainIntent);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
        });

        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        setContentView(R.layout.privacy_policy);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        preferences = getSharedPreferences("initialScreenPreferences", Context.MODE_PRIVATE);

        policyBody = (TextView) findViewById(R.id.PPbody);
        // Lets the TextView scroll its own text by touch without a ScrollView around it.
        policyBody.setMovementMethod(new ScrollingMovementMethod());

        acceptButton = (Button) findViewById(R.id.PPacceptButton);
        declineButton = (Button) findViewById(R.id.PPdeclineButton);

        setupButtons();
    }

}
