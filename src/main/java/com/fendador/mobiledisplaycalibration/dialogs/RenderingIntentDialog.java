/*
 * Fills the generic choice dialog with the RenderingIntent values, labelling each from a string
 * table by its ordinal and saving it by its enum constant name.
 */
package com.fendador.mobiledisplaycalibration.dialogs;

import android.content.Context;

import com.fendador.colortrue.profile.RenderingIntent;
import com.fendador.mobiledisplaycalibration.R;

/**
 * Lets the user choose the rendering intent of the print simulation.
 * The choice is saved as renderingIntentPreference and handed to the gallery.
 */
public class RenderingIntentDialog extends SettingsChoiceDialog<RenderingIntent> {

    /**
     * Indexed by ordinal, so its order must match the RenderingIntent constants and it needs one
     * entry per constant.
     */
    public static final int[] labels = {R.string.perceptual, R.string.relativeColorimetric, R.string.saturation, R.string.absoluteColorimetric, R.string.relativeColorimetricWithBbc};

    public RenderingIntentDialog(Context context) {
        super(context, R.string.renderingIntent, "renderingIntentPreference", RenderingIntent.values());
    }

    @Override
    protected CharSequence labelOf(RenderingIntent intent) {
        return getContext().getText(labels[intent.ordinal()]);
    }

    @Override
    protected String savedName(RenderingIntent intent) {
        return intent.name();
    }

    @Override
    protected String defaultName() {
        // Used when nothing has been saved yet, so this choice starts checked.
        return RenderingIntent.RELATIVE_COLORIMETRIC_WITH_BPC.name();
    }

    @Override
    protected void apply(RenderingIntent intent) {
        galleryActivity.setRenderingIntent(intent);
    }
}
