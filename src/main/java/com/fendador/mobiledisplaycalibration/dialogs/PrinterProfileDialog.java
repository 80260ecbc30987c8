package com.fendador.mobiledisplaycalibration.dialogs;

import android.content.Context;

import com.fendador.mobiledisplaycalibration.R;
import com.fendador.mobiledisplaycalibration.state.PrinterProfile;

/**
 * Lets the user choose the printer profile of the print simulation.
 * The choice is saved by its display name as printerProfilePreference and handed to the gallery.
 */
public class PrinterProfileDialog extends SettingsChoiceDialog<PrinterProfile> {

    public PrinterProfileDialog(Context context) {
        super(context, R.string.printerProfile, "printerProfilePreference", PrinterProfile.values());
    }

    @Override
    protected CharSequence labelOf(PrinterProfile profile) {
        return profile.getDisplayName(getContext());
    }

    @Override
    protected String savedName(PrinterProfile profile) {
        return profile.getDisplayName(getContext());
    }

    @Override
    protected String defaultName() {
        return PrinterProfile.US_NEWSPRINT_SNAP_2007.getDisplayName(getContext());
    }

    @Override
    protected void apply(PrinterProfile profile) {
        galleryActivity.setPrinterProfile(profile);
    }
}
