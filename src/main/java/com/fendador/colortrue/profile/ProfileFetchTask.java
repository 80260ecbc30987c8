/*
 * Loads the stored profile file in the background with ProfileXmlParser and reports the outcome on
 * the UI thread. doInBackground publishes the ProfileResult through the FetchOutcome constant, and
 * onProgressUpdate hands it to handleResult, which updates the preferences and calls the callback.
 */
package com.fendador.colortrue.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.fendador.colortrue.api.ProfileCallback;
import com.fendador.colortrue.api.ProfileRequestResult;

class ProfileFetchTask extends AsyncTask<Object,FetchOutcome,Object> {
	
	Context context;
	ProfileManager2 profileManager;
	SharedPreferences prefs;
	ProfileCallback callback;
	
	public ProfileFetchTask(Context c,ProfileCallback ch){
		context=c;
		profileManager=ProfileManager2.getInstance(context);
		prefs=context.getSharedPreferences(ProfileConstants.prefsName,0);
		callback=ch;
	}
	
	protected void handleResult(FetchOutcome... fetchOutcome){
		// Both a fresh load and "already have the latest" count as completion. Only SUCCESS
		// rewrites the stored last-modified time, because in the other case no file was read.
		if(fetchOutcome[0].result.status==ProfileRequestResult.SUCCESS||fetchOutcome[0].result.status==ProfileRequestResult.SUCCESS_ALREADY_HAVE_LATEST_REQUESTED_PROFILE){
			// now that the file was successfully loaded, we must mark this date as the last time you measured your profile
			if(fetchOutcome[0].result.status==ProfileRequestResult.SUCCESS){
				SharedPreferences.Editor editor=prefs.edit();
				editor.putLong(ProfileConstants.lastModifiedKey,profileManager.getProfileLastModified());
				editor.commit();
			}
			
			callback.onComplete(fetchOutcome[0].result.status);
		} else{
			callback.onError(fetchOutcome[0].result.error);
		}
	}
	
	/**
	 * Loads the stored profile data in the background
	 */
	@Override
	protected Object doInBackground(Object... params) {
		ProfileXmlParser parser = new ProfileXmlParser(context);
		ProfileResult r=parser.loadProfile();
		
		// The result is stored on the shared constant before publishing, so the UI-thread handler
		// reads this load's result.
		FetchOutcome o=FetchOutcome.HANDLER_COMPLETION;
		o.result=r;
		
		// Moves the result to the UI thread, where onProgressUpdate passes it to handleResult.
		publishProgress(o);
		
		return null;
	}
	
	@Override
	protected void onProgressUpdate(FetchOutcome[] values) {
		handleResult(values);
	}

}
