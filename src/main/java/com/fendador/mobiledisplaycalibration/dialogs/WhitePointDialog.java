package com.fendador.mobiledisplaycalibration.dialogs;

import android.content.Context;

import com.fendador.colortrue.profile.Illuminant;
import com.fendador.mobiledisplaycalibration.R;

/**
 * Lets the user choose the white point of the display profile: native, D50 or D65.
 * The choice is saved as whitePointPreference and handed to the gallery, which rebuilds the profile.
 */
public class WhitePointDialog extends SettingsChoiceDialog<Illuminant> {

    public static final int[] labels = {R.string.nativeOption, R.string.d50, R.string.d65default};

    public WhitePointDialog(Context context) {
        super(context, R.string.whitePoint, "whitePointPreference", Illuminant.values());
    }

    @Override
    protected CharSequence labelOf(Illuminant whitePoint) {
        return getContext().getText(labels[whitePoint.ordinal()]);
    }

    @Override
    protected String savedName(Illuminant whitePoint) {
        return whitePoint.name();
    }

    @Override
    protected String defaultName() {
        return Illuminant.D65.name();
    }

    @Override
    protected void apply(Illuminant whitePoint) {
        galleryActivity.setWhitePoint(whitePoint);
    }
}
