/*
 * Runs a display measurement off the UI thread and reports it on the UI thread. doInBackground
 * builds a DisplayProfile from the settings and publishes its status through the shared
 * MeasurementOutcome constant. onProgressUpdate then records a success in ProfileManager2 and in
 * the preferences before calling the callback.
 */
package com.fendador.colortrue.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.fendador.colortrue.api.MeasurementCallback;
import com.fendador.colortrue.api.MeasurementResultCode;

class MeasurementTask extends AsyncTask<ProfileSettings,MeasurementOutcome,Object> {
	static boolean running=false;
	Context context;
	ProfileManager2 profileManager;
	SharedPreferences prefs;
	MeasurementCallback callback;
	ProfileSettings request;
	
	public MeasurementTask(Context c,MeasurementCallback ch){
		context=c;
		profileManager=ProfileManager2.getInstance(context);
		prefs=context.getSharedPreferences(ProfileConstants.prefsName,0);
		callback=ch;
	}
	
	protected Object measure(ProfileSettings... r){
		// Kept in a field because handleResult, which runs later on the UI thread, reads its
		// ambient compensation flag and ambient task.
		request=r[0];
		
		DisplayProfile profileData=new DisplayProfile(context, request);
		if(request.ambientTask!=null)
			profileManager.setAmbientSettings(request.ambientTask);
		
		MeasurementResult result = profileData.getStatus();
		
		// The fields are set before publishProgress, so the UI-thread handler sees this run's
		// result and profile.
		MeasurementOutcome o=MeasurementOutcome.HANDLER_COMPLETION;
		o.result=result;
		o.measurement=profileData;
		
		// Delivers the outcome to onProgressUpdate on the UI thread, which runs after request has
		// been set above.
		publishProgress(o);
		
		return null;
	}
	
	protected void handleResult(MeasurementOutcome... measurementOutcome){
		// Only SUCCESS updates the stored time and the manager's profile, listening and ambient
		// settings. Any other status goes straight to onError with the measurement's error.
		if(measurementOutcome[0].result.status==MeasurementResultCode.SUCCESS){
			// the measurement succeeded, so we mark it as the last time you measured your profile
			SharedPreferences.Editor editor=prefs.edit();
			editor.putLong(ProfileConstants.lastModifiedKey,profileManager.getProfileLastModified());
			editor.commit();
			
			profileManager.setDisplayProfile(measurementOutcome[0].measurement);
			profileManager.setListening(request.isAmbientCompensation());
			if(request.ambientTask!=null)
				profileManager.setAmbientSettings(request.ambientTask);
			
			callback.onComplete(measurementOutcome[0].result.status);
		} else{
			callback.onError(measurementOutcome[0].result.error);
		}
	}
	
	@Override
	protected Object doInBackground(ProfileSettings... params) {
		return measure(params);
	}
	
	@Override
	protected void onProgressUpdate(MeasurementOutcome[] values) {
		handleResult(values);
	}
	
}
