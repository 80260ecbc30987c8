/*
 * Shows the softproof_settings layout with a close button and a switch preset from the saved
 * SoftproofPreference flag. Flipping the switch hands the new state to the gallery through
 * SettingsListener and closes the dialog; this class only reads the preference and never writes
 * it.
 */
package com.fendador.mobiledisplaycalibration.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.fendador.mobiledisplaycalibration.R;
import com.fendador.mobiledisplaycalibration.listeners.SettingsListener;

/**
 * Explains the print simulation (soft-proof) and turns it on or off in the gallery.
 */
public class SoftproofSettingsDialog extends BaseDialog {

    private Switch softproofSwitch;
    private Button closeButton;
    private SettingsListener galleryActivity;

    public SoftproofSettingsDialog(Context context) {
        super(context);
        // The hosting context must implement SettingsListener, or this cast throws.
        galleryActivity = (SettingsListener) context;
    }

    @Override
    protected void initViews() {
        softproofSwitch = (Switch) findViewById(R.id.SPStoggleSwitch);
        // The saved flag defaults to false and is applied before the change listener exists, so
        // presetting the switch does not notify the gallery.
        softproofSwitch.setChecked(getContext().getSharedPreferences("ConfigurationPreferences", Context.MODE_PRIVATE).getBoolean("SoftproofPreference", false));
        closeButton = (Button) findViewById(R.id.SPScloseButton);
    }

    @Override
    protected void bindListeners() {
        softproofSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                galleryActivity.setPrinterProfileEnabled(isChecked);
                dismiss();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.softproof_settings);

        // initViews runs after setContentView because it looks up the switch and the button in
        // that layout.
        initViews();
        bindListeners();

        setCancelable(true);
    }

}
