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

import com.fendador.colortrue.profile.Illuminant;
import com.fendador.mobiledisplaycalibration.GlideGallery;
import com.fendador.mobiledisplaycalibration.R;

/**
 * Lets the user choose the white point of the display profile: native, D50 or D65.
 * The choice is saved as whitePointPreference and handed to the gallery, which rebuilds the profile.
 */
public class WhitePointDialog extends BaseDialog {

    private static final int[] labels = {R.string.nativeOption, R.string.d50, R.string.d65default};

    private RadioGroup whitePointGroup;
    private Button closeButton;
    private SharedPreferences prefs;
    private GlideGallery galleryActivity;

    public WhitePointDialog(Context context) {
        super(context);
        galleryActivity = (GlideGallery) context;
    }

    @Override
    protected void initViews() {
        String whitePoint = prefs.getString("whitePointPreference", Illuminant.D65.name());

        ((TextView) findViewById(R.id.SCStitle)).setText(R.string.whitePoint);
        whitePointGroup = (RadioGroup) findViewById(R.id.SCSradioGroup);
        for (Illuminant illuminant : Illuminant.values()) {
            RadioButton button = new RadioButton(getContext());
            button.setText(labels[illuminant.ordinal()]);
            button.setTextColor(Color.WHITE);
            button.setTag(illuminant);
            whitePointGroup.addView(button);
            button.setChecked(illuminant.name().equals(whitePoint));
        }

        closeButton = (Button) findViewById(R.id.SCScloseButton);
    }

    @Override
    protected void bindListeners() {
        whitePointGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Illuminant whitePoint = (Illuminant) group.findViewById(checkedId).getTag();
                prefs.edit().putString("whitePointPreference", whitePoint.name()).apply();
                galleryActivity.setWhitePoint(whitePoint);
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
