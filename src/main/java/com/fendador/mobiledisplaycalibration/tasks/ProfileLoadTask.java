/*
 * Loads a color profile on a background thread from the adapter item at the given position and
 * hands it to IccProfileDialog. Back on the UI thread, it reports that profile to the listener,
 * together with whether it was found to carry any profile.
 */
package com.fendador.mobiledisplaycalibration.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.fendador.mobiledisplaycalibration.dialogs.IccProfileDialog;
import com.fendador.mobiledisplaycalibration.listeners.ProfileSelectionListener;
import com.fendador.mobiledisplaycalibration.profilehelper.ColorProfile;
import com.fendador.mobiledisplaycalibration.ui.MediaAdapter;

/**
 * This ProfileLoadTask is responsible for asynchronously loading color profiles from file.
 * 
 */
public class ProfileLoadTask extends AsyncTask<Void, Void, Void> {
	private Context context;
	private ProfileSelectionListener listener;
	private ColorProfile profile;
    private boolean hasProfile = true;
	private MediaAdapter profileSource;
	private int profileId;
	
	public ProfileLoadTask(Context context, ProfileSelectionListener callback, MediaAdapter profileSource, int position) 
	{
		this.context = context;
		this.listener = callback;
		this.profileSource = profileSource;
		this.profileId = position;
	}

	protected Void loadProfile(Void... params)
	{
		try {
			// A fixed 250 ms pause comes before the load; if interrupted, the stack trace is
			// printed and the load still goes on.
			Thread.sleep(250);
		} 
		catch (InterruptedException e) {
			e.printStackTrace();
		}
        
		profile = new ColorProfile(context, profileSource.getItem(
					profileId));
        
		// The profile counts as missing only when both the embedded data is null and the name is
		// empty; either one alone leaves hasProfile at its default of true.
		if (profile.embeddedProfileData == null && profile.embeddedProfileName.equals(""))
		{
            hasProfile = false;
		}
		
		IccProfileDialog.setProfile(profile);
		return null;
	}
	
	protected void onProfileLoaded(Void params)
	{
		super.onPostExecute(params);
        // Called from onPostExecute, so it runs after loadProfile has set both profile and
        // hasProfile.
        listener.onProfileSelected(profile, hasProfile);
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		return loadProfile(params);
	}
	
	@Override
	protected void onPostExecute(Void params) {
		onProfileLoaded(params);
	}
}
