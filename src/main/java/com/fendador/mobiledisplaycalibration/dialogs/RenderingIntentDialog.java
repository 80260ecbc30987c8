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

import com.fendador.colortrue.profile.RenderingIntent;
import com.fendador.mobiledisplaycalibration.GlideGallery;
import com.fendador.mobiledisplaycalibration.R;

/**
 * Lets the user choose the rendering intent of the print simulation.
 * The choice is saved as renderingIntentPreference and handed to the gallery.
 */
public class RenderingIntentDialog extends BaseDialog {

    private static final int[] labels = {R.string.perceptual, R.string.relativeColorimetric, R.string.saturation, R.string.absoluteColorimetric, R.string.relativeColorimetricWithBbc};

    private RadioGroup intentGroup;
    private Button closeButton;
    private SharedPreferences prefs;
    private GlideGallery galleryActivity;

    public RenderingIntentDialog(Context context) {
        super(context);
        galleryActivity = (GlideGallery) context;
    }

    @Override
    protected void initViews() {
        String renderingIntent = prefs.getString("renderingIntentPreference", RenderingIntent.RELATIVE_COLORIMETRIC_WITH_BPC.name());

        ((TextView) findViewById(R.id.SCStitle)).setText(R.string.renderingIntent);
        intentGroup = (RadioGroup) findViewById(R.id.SCSradioGroup);
        for (RenderingIntent intent : RenderingIntent.values()) {
            RadioButton button = new RadioButton(getContext());
            button.setText(labels[intent.ordinal()]);
            button.setTextColor(Color.WHITE);
            button.setTag(intent);
            intentGroup.addView(button);
            button.setChecked(intent.name().equals(renderingIntent));
        }

        closeButton = (Button) findViewById(R.id.SCScloseButton);
    }

    @Override
    protected void bindListeners() {
        intentGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RenderingIntent renderingIntent = (RenderingIntent) group.findViewById(checkedId).getTag();
                prefs.edit().putString("renderingIntentPreference", renderingIntent.name()).apply();
                galleryActivity.setRenderingIntent(renderingIntent);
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
