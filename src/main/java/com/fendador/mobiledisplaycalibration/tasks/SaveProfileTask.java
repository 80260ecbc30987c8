package com.fendador.mobiledisplaycalibration.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.fendador.colortrue.api.MeasurementCallback;
import com.fendador.colortrue.profile.Illuminant;
import com.fendador.colortrue.profile.ProfileManager2;
import com.fendador.colortrue.profile.ProfileSettings;

public class SaveProfileTask extends AsyncTask<Illuminant, Object, Object> {
    Context context;
    ProfileSettings device;
    MeasurementCallback store;

    public SaveProfileTask(Context context, ProfileSettings device, MeasurementCallback store) {
        this.context = context;
        this.device = device;
        this.store = store;
    }

    @Override
    protected Object doInBackground(Illuminant... params) {
        return saveData(params);
    }

    protected Object saveData(Illuminant... params) {
        device.setIntent(params[0]);
        ProfileManager2.getInstance(context).applySettingsAsync(device, store);
        return null;
    }


}
