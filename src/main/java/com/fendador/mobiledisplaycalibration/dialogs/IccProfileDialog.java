/*
 * Lets the user pick the color profile applied to an image: the profile embedded in it, or a
 * standard sRGB, Adobe RGB or ProPhoto profile. The selected profile and the listener live in
 * static fields, so setProfile must be called before the dialog is shown, and getProfileName reads
 * the same state from elsewhere. initViews checks the radio button matching the current profile's
 * description before bindListeners attaches handlers, so that initial check fires nothing. A newly
 * checked button updates currentProfile, reports it to the listener and dismisses the dialog.
 */
package com.fendador.mobiledisplaycalibration.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.fendador.mobiledisplaycalibration.R;
import com.fendador.mobiledisplaycalibration.listeners.ProfileSelectionListener;
import com.fendador.mobiledisplaycalibration.profilehelper.ColorProfile;
import com.fendador.mobiledisplaycalibration.profilehelper.ColorProfileProvider;

public class IccProfileDialog extends BaseDialog {

    /**
     * Static and assigned only by the constructor, so it points to the activity that built the
     * most recent dialog.
     */
    private static ProfileSelectionListener galleryActivity;
    RadioGroup profileGroup;
    RadioButton sRgbButton;
    RadioButton adobeRgbButton;
    RadioButton proPhotoButton;
    RadioButton embeddedButton;
    Button closeButton;
    /**
     * Shared by every instance and by the static accessors. initViews and every selection handler
     * dereference it, so it must be non-null by the time onCreate runs.
     */
    private static ColorProfile currentProfile;

    public IccProfileDialog(Context context) {
        super(context);
        galleryActivity = (ProfileSelectionListener) context;
    }

    /**
     * Returns an empty string when no profile has been set, the default profile name string when
     * the description is empty, and otherwise the description itself.
     */
    public static String getProfileName(Context context) {
        if (currentProfile == null) {
            return "";
        }
        else {
            if (currentProfile.profileDescription.equals("")) {
                return context.getString(R.string.defaultProfileName);
            }
            else {
                return currentProfile.profileDescription;
            }
        }
    }

    public static void setProfile(ColorProfile profile) {
        currentProfile = profile;
    }

    @Override
    protected void initViews() {
        // The button label falls back to the default profile name when the image carries no
        // embedded profile name.
        String embeddedProfileName = currentProfile.embeddedProfileName;

        profileGroup = (RadioGroup) findViewById(R.id.ICSradioGroup);
        sRgbButton = (RadioButton) findViewById(R.id.ICSsRgbProfileRadioButton);
        adobeRgbButton = (RadioButton) findViewById(R.id.ICSadobeRgbRadioButton);
        proPhotoButton = (RadioButton) findViewById(R.id.ICSproPhotoRadioButton);
        embeddedButton = (RadioButton) findViewById(R.id.ICSembeddedProfileRadioButton);

        if (currentProfile.embeddedProfileName.equals("")) {
            embeddedProfileName = getContext().getString(R.string.defaultProfileName);
        }

        embeddedButton.setText(embeddedProfileName);

        // A description equal to the embedded name means the embedded profile is in use. Otherwise
        // the description is matched against the standard profile names, and anything unrecognized
        // also checks the embedded button.
        if (!currentProfile.profileDescription.equals(currentProfile.embeddedProfileName)) {
            if (currentProfile.profileDescription.equals(getContext().getString(R.string.sRgbProfileName))) {
                if (embeddedProfileName != getContext().getString(R.string.defaultProfileName)) {
                    sRgbButton.setChecked(true);
                }
                else {
                    embeddedButton.setChecked(true);
                }
            }
            else if (currentProfile.profileDescription.equals(getContext().getString(R.string.adobeProfileName))) {
                adobeRgbButton.setChecked(true);
            }
            else if (currentProfile.profileDescription.equals(getContext().getString(R.string.proPhotoProfileName))) {
                proPhotoButton.setChecked(true);
            }
            else {
                embeddedButton.setChecked(true);
            }
        }
        else {
            embeddedButton.setChecked(true);
        }

        closeButton = (Button) findViewById(R.id.ICScloseButton);
    }

    @Override
    protected void bindListeners() {

        embeddedButton.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each handler acts only when isChecked is true, because checking one radio button
                // in the group also unchecks the previous one and fires that button's listener
                // with false.
                if (isChecked) {
                    // The embedded choice edits the shared profile in place, copying the embedded
                    // name and data into the active description and data, and passes true to the
                    // listener.
                    currentProfile.profileDescription = currentProfile.embeddedProfileName;
                    currentProfile.profileData = currentProfile.embeddedProfileData;
                    galleryActivity.onProfileSelected(currentProfile, true);

                    dismiss();
                }
            }
        });

        sRgbButton.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Standard profiles come fresh from the provider. The key and the embedded
                    // name and data are carried over so the embedded choice stays available on the
                    // next showing, and the listener gets false.
                    ColorProfile profileToSet =  ColorProfileProvider.getInstance(getContext()).createSrgbProfile();
                    profileToSet.profileKey = currentProfile.profileKey;
                    profileToSet.embeddedProfileName = currentProfile.embeddedProfileName;
                    profileToSet.embeddedProfileData = currentProfile.embeddedProfileData;
                    currentProfile = profileToSet;
                    galleryActivity.onProfileSelected(profileToSet, false);
                    dismiss();
                }
            }
        });

        adobeRgbButton.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ColorProfile profileToSet =  ColorProfileProvider.getInstance(getContext()).createAdobeRgbProfile();
                    profileToSet.profileKey = currentProfile.profileKey;
                    profileToSet.embeddedProfileName = currentProfile.embeddedProfileName;
                    profileToSet.embeddedProfileData = currentProfile.embeddedProfileData;
                    currentProfile = profileToSet;
                    galleryActivity.onProfileSelected(profileToSet, false);
                    dismiss();
                }
            }
        });

        proPhotoButton.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ColorProfile profileToSet =  ColorProfileProvider.getInstance(getContext()).createProPhotoProfile();
                    profileToSet.profileKey = currentProfile.profileKey;
                    profileToSet.embeddedProfileName = currentProfile.embeddedProfileName;
                    profileToSet.embeddedProfileData = currentProfile.embeddedProfileData;
                    currentProfile = profileToSet;
                    galleryActivity.onProfileSelected(profileToSet, false);
                    dismiss();
                }
            }
        });

        closeButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Same press highlight as the other dialogs; returning false lets the click still
                // reach the close button.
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
                // Closing without a new choice leaves currentProfile and the listener untouched.
                dismiss();
            }
        });
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.icc_profile_settings);

        initViews();
        bindListeners();

        setCancelable(true);
    }

}
