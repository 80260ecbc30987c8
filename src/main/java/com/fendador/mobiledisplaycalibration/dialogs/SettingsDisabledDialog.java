package com.fendador.mobiledisplaycalibration.dialogs;

import android.content.Context;
import android.os.Bundle;

import com.fendador.mobiledisplaycalibration.R;

/**
 * Tells the user that the drawer settings need a display profile, which does not exist yet.
 */
public class SettingsDisabledDialog extends BaseDialog {

    public SettingsDisabledDialog(Context context) {
        super(context);
    }

    @Override
    protected void initViews() {
        setMessage(getContext().getString(R.string.settingsDisabledExplanation));
    }

    @Override
    protected void bindListeners() {
        setButton(BUTTON_POSITIVE, getContext().getString(R.string.ok), (OnClickListener) null);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        // The message and button go in before the dialog builds its views
        initViews();
        bindListeners();

        super.onCreate(savedInstanceState);
        setCancelable(true);
    }

}
