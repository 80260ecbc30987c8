package com.fendador.mobiledisplaycalibration.dialogs;

import android.content.Context;

import com.fendador.mobiledisplaycalibration.R;

/**
 * Tells the user that the drawer settings need a display profile, which does not exist yet.
 */
public class SettingsDisabledDialog extends UnprofiledDialog {

    public SettingsDisabledDialog(Context context) {
        super(context, R.string.settingsDisabledExplanation);
    }

}
