/*
 * Applies profile settings for a chosen illuminant off the UI thread. saveData stores params[0] as
 * the settings' intent, then hands the settings and callback to the ProfileManager2 singleton's
 * applySettingsAsync; the task itself always returns null.
 */
package com.fendador.mobiledisplaycalibration.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.fendador.colortrue.api.MeasurementCallback;
import com.fendador.colortrue.profile.Illuminant;
import com.fendador.colortrue.profile.ProfileManager2;
import com.fendador.colortrue.profile.ProfileSettings;

public class SaveProfileTask extends AsyncTask<Illuminant, Object, Object> {
    Context context;
    ProfileSettings settings;
    MeasurementCallback callback;

    public SaveProfileTask(Context context, ProfileSettings settings, MeasurementCallback callback) {
        this.context = context;
        this.settings = settings;
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Illuminant... params) {
        return saveData(params);
    }

    protected Object saveData(Illuminant... params) {
        // Requires at least one Illuminant and changes the caller's settings object in place.
        settings.setIntent(params[0]);
        ProfileManager2.getInstance(context).applySettingsAsync(settings, callback);
        return null;
    }


}
