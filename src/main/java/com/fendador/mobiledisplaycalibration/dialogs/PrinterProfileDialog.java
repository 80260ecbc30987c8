package com.fendador.mobiledisplaycalibration.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fendador.mobiledisplaycalibration.GlideGallery;
import com.fendador.mobiledisplaycalibration.R;
import com.fendador.mobiledisplaycalibration.state.PrinterProfile;

/**
 * Lets the user choose the printer profile of the print simulation.
 * The choice is saved by its display name as printerProfilePreference and handed to the gallery.
 */
public class PrinterProfileDialog extends BaseDialog {

    private RadioGroup printerGroup;
    private Button closeButton;
    private SharedPreferences prefs;
    private GlideGallery galleryActivity;

    public PrinterProfileDialog(Context context) {
        super(context);
        galleryActivity = (GlideGallery) context;
    }

    @Override
    protected void initViews() {
        String printerProfile = prefs.getString("printerProfilePreference", PrinterProfile.US_NEWSPRINT_SNAP_2007.getDisplayName(galleryActivity));

        ((TextView) findViewById(R.id.SCStitle)).setText(R.string.printerProfile);
        printerGroup = (RadioGroup) findViewById(R.id.SCSradioGroup);
        for (PrinterProfile profile : PrinterProfile.values()) {
            RadioButton button = new RadioButton(getContext());
            button.setText(profile.getDisplayName(galleryActivity));
            button.setTextColor(Color.WHITE);
            button.setTag(profile);
            printerGroup.addView(button);
            button.setChecked(profile.getDisplayName(galleryActivity).equals(printerProfile));
        }

        closeButton = (Button) findViewById(R.id.SCScloseButton);
    }

    @Override
    protected void bindListeners() {
        printerGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                PrinterProfile printerProfile = (PrinterProfile) group.findViewById(checkedId).getTag();
                prefs.edit().putString("printerProfilePreference", printerProfile.getDisplayName(galleryActivity)).apply();
                galleryActivity.setPrinterProfile(printerProfile);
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
        setContentView(R.layout.settings_choice);

        prefs = galleryActivity.getSharedPreferences("ConfigurationPreferences", Context.MODE_PRIVATE);

        initViews();
        bindListeners();

        setCancelable(true);
    }

}
