/*
 * Lets the user toggle the ambient-compensation setting stored under "CIECamPreference" and hands
 * the new value to the hosting activity. The constructor casts the context to SettingsListener, so
 * the dialog must be created from such an activity. onCreate opens the "ConfigurationPreferences"
 * store before initViews reads the saved flag into the switch, and only afterwards does
 * bindListeners attach the change handler. This class only reads the preference and never writes
 * it.
 */
package com.fendador.mobiledisplaycalibration.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.fendador.mobiledisplaycalibration.R;
import com.fendador.mobiledisplaycalibration.listeners.SettingsListener;

import java.util.Locale;

public class CiecamSettingsDialog extends BaseDialog {

    private boolean ciecamEnabled;
    private Switch ciecamSwitch;
    private TextView descriptionView;
    private Button closeButton;
    private SharedPreferences prefs;
    private SettingsListener galleryActivity;

    public CiecamSettingsDialog(Context context) {
        super(context);
        galleryActivity = (SettingsListener) context;
    }

    @Override
    protected void initViews() {
        // prefs must already be assigned, which onCreate guarantees by opening the preferences
        // before calling initViews; a missing key reads as false.
        ciecamEnabled = prefs.getBoolean("CIECamPreference", false);

        ciecamSwitch = (Switch) findViewById(R.id.CCStoggleSwitch);
        // Checking the switch here, before bindListeners runs, shows the saved state without
        // triggering the change handler.
        ciecamSwitch.setChecked(ciecamEnabled);


        // Both sides of each comparison are display names rendered in the default locale's
        // language. A French or Portugal-Portuguese default locale therefore gets localized on/off
        // labels, and any other locale keeps the switch's own texts.
        String systemLanguage = Locale.getDefault().getDisplayName();
        if (systemLanguage.equals(Locale.FRENCH.getDisplayName()) || systemLanguage.equals(Locale.FRANCE.getDisplayName()) ||
                systemLanguage.equals(Locale.CANADA_FRENCH.getDisplayName())) {
            ciecamSwitch.setTextOn("OUI");
            ciecamSwitch.setTextOff("NON");
        } else if (systemLanguage.equals("portugu\u00eas (Portugal)")) {
            ciecamSwitch.setTextOn("SIM");
            ciecamSwitch.setTextOff("N\u00c3O");
        }

        descriptionView = (TextView) findViewById(R.id.CCSdescriptionView);
        descriptionView.setMovementMethod( new ScrollingMovementMethod());
        closeButton = (Button) findViewById(R.id.CCScieCamCloseButton);
    }

    @Override
    protected void bindListeners() {
        ciecamSwitch.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Any toggle forwards the new state at once and closes the dialog, so the setting
                // changes at most once per showing.
                galleryActivity.setAmbientEnabled(isChecked);
                dismiss();
            }
        });

        closeButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    closeButton.setBackgroundColor(Color.argb(120, 50, 50, 50));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    closeButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
                } else {
                    return false;
                }
                return false;
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView(R.layout.ambient_compensation_settings);

        prefs = getContext().getSharedPreferences( "ConfigurationPreferences", Context.MODE_PRIVATE );

        initViews();
        bindListeners();

        setCancelable(true);
    }

}
