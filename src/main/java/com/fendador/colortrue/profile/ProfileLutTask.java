/*
 * Builds a color look-up table on an AsyncTask worker thread and reports it to a ProfileListener
 * on the UI thread. doInBackground calls buildLut, which checks inputs, picks a LutFactory
 * builder, wraps the bytes in a DitherTable kept in lutResult and publishes the single
 * TextureCompletion constant. onProgressUpdate then hands it to deliverProgress, which calls
 * onLutReady or onLutError. The constructor that ran decides softProof, and with it whether a
 * printer proof profile is used. The completion's payload lives on one enum constant, so every
 * task writes the same field.
 */
package com.fendador.colortrue.profile;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.fendador.colortrue.api.ProcessStatus;
import com.fendador.colortrue.api.ProfileError;
import com.fendador.colortrue.api.ProfileErrorCode;
import com.fendador.colortrue.api.ProfileListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

class ProfileLutTask extends AsyncTask<DisplayProfile, TextureCompletion, Object> 
{
	/**
	 * Written on the worker thread before publishProgress, then read in deliverProgress on the UI
	 * thread.
	 */
	DitherTable lutResult;
	Context appContext;
	ProfileListener listener;
	InputProfile inputProfile;
	PrinterSettings printerProfile;
    boolean softProof = false;
    
	public ProfileLutTask(Context applicationContext, InputProfile inputProfile, ProfileListener listener) 
	{
		// Stores the application context, whatever context the caller passed in.
		this.appContext = applicationContext.getApplicationContext();
		this.inputProfile = inputProfile;
		this.listener = listener;
		this.softProof = false;
	}

	public ProfileLutTask(Context applicationContext, InputProfile inputProfile, PrinterSettings printerProfile, ProfileListener listener) 
	{
		this.appContext = applicationContext.getApplicationContext();
		this.inputProfile = inputProfile;
		this.printerProfile = printerProfile;
		this.listener = listener;
		this.softProof = true;
	}

	protected Object buildLut(DisplayProfile... profile) 
	{		
		TextureCompletion completion = TextureCompletion.CREATE_TEXTURE_DATA_HANDLER_COMPLETION;
		// A fresh result for each run replaces the shared constant's previous payload.
		completion.payload = new TaskResult();
		byte[] lut = null;
		
		ProfileSettings settings = ProfileManager2.getInstance(appContext).getSettings();
		if (settings == null)
		{
			// No display profile has been built yet, so there is no table to build either
			completion.payload.error = new ProfileError(ProfileErrorCode.INVALID_SETTINGS, new Throwable().getStackTrace());
			publishProgress(completion);
			return null;
		}
		// The display white point choice is passed to every builder as its rendering intent.
		Illuminant intent = settings.getIntent();
		if (softProof)
		{
			// && binds tighter than ||, so this fails when there is no input profile or when it
			// has neither data nor path.
			if (inputProfile == null || inputProfile.data == null && inputProfile.path == null)
			{
				completion.payload.error = new ProfileError(ProfileErrorCode.INVALID_INPUT_PROFILE, new Throwable().getStackTrace());
				publishProgress(completion);
				return null;
			}
			
			if (printerProfile == null)
			{
				completion.payload.error = new ProfileError(ProfileErrorCode.INVALID_SETTINGS, new Throwable().getStackTrace());
				publishProgress(completion);
				return null;
			}

			if (printerProfile.profile == null)
			{
				completion.payload.error = new ProfileError(ProfileErrorCode.INVALID_PRINTER_PROFILE, new Throwable().getStackTrace());
				publishProgress(completion);
				return null;
			}
			
			// Printer data wins over printer path, and input data over input path; if the printer
			// profile has neither, lut stays null and the run ends in an INVALID_INPUT_PROFILE
			// error.
			if (printerProfile.profile.data != null)
			{
				if (inputProfile.data != null)
				{
					lut = LutFactory.createSoftproofLutFromData(inputProfile.data, inputProfile.data.length, getProfilePath(), printerProfile.profile.data, printerProfile.profile.data .length, printerProfile.renderingIntent.ordinal(), intent, ProfileConstants.noExtraData, 0, ProfileConstants.noExtraData, 0, LutType.E_LUT_TYPE_32_32.textureHeight, LutType.E_LUT_TYPE_32_32.textureWidth, LutType.E_LUT_TYPE_32_32.ordinal());
				} else
				{
					// When the file can't be opened, bytes is null, no table is built and lut
					// stays null.
					byte[] bytes = readProfileBytes(inputProfile.path);
					if (bytes != null)
						lut = LutFactory.createSoftproofLutFromData(bytes, bytes.length, getProfilePath(), printerProfile.profile.data, printerProfile.profile.data .length, printerProfile.renderingIntent.ordinal(), intent, ProfileConstants.noExtraData, 0, ProfileConstants.noExtraData, 0, LutType.E_LUT_TYPE_32_32.textureHeight, LutType.E_LUT_TYPE_32_32.textureWidth, LutType.E_LUT_TYPE_32_32.ordinal());
				}
			} else if (printerProfile.profile.path != null)
			{
				if (inputProfile.data != null)
				{
					lut = LutFactory.createSoftproofLutWithData(inputProfile.data, inputProfile.data.length, getProfilePath(), printerProfile.profile.path, printerProfile.renderingIntent.ordinal(), intent, ProfileConstants.noExtraData, 0, ProfileConstants.noExtraData, 0, LutType.E_LUT_TYPE_32_32.textureHeight, LutType.E_LUT_TYPE_32_32.textureWidth, LutType.E_LUT_TYPE_32_32.ordinal());
				} else
				{
					// The path's character count goes in as the source path length.
					lut = LutFactory.createSoftproofLut(inputProfile.path, inputProfile.path.length(), getProfilePath(), printerProfile.profile.path, printerProfile.renderingIntent.ordinal(), intent, ProfileConstants.noExtraData, 0, ProfileConstants.noExtraData, 0, LutType.E_LUT_TYPE_32_32.textureHeight, LutType.E_LUT_TYPE_32_32.textureWidth, LutType.E_LUT_TYPE_32_32.ordinal());
				}
			}
		} else
		{
			//Build non-softproof Lut
			if (inputProfile == null)
			{
				completion.payload.error = new ProfileError(ProfileErrorCode.INVALID_INPUT_PROFILE, new Throwable().getStackTrace());
				publishProgress(completion);
				return null;
			}
			
			// If the input profile has neither data nor path, lut stays null.
			if (inputProfile.data != null)
				lut = LutFactory.createLutFromData(inputProfile.data, inputProfile.data.length, getProfilePath(), intent, ProfileConstants.noExtraData, 0, ProfileConstants.noExtraData, 0, LutType.E_LUT_TYPE_32_32.textureHeight, LutType.E_LUT_TYPE_32_32.textureWidth, LutType.E_LUT_TYPE_32_32.ordinal());
			else if (inputProfile.path != null)
				lut = LutFactory.createLutForProfiles(inputProfile.path, inputProfile.path.length(), getProfilePath(), intent, ProfileConstants.noExtraData, 0, ProfileConstants.noExtraData, 0, LutType.E_LUT_TYPE_32_32.textureHeight, LutType.E_LUT_TYPE_32_32.textureWidth, LutType.E_LUT_TYPE_32_32.ordinal());
		}
		
		// Built even when lut is null; width and height come from the 32-by-32 table type.
		lutResult = new DitherTable(lut, LutType.E_LUT_TYPE_32_32.textureWidth, LutType.E_LUT_TYPE_32_32.textureHeight);
		
		if (lut != null && !lut.equals(new byte[lut.length]))
		{
			completion.payload.status = ProcessStatus.SUCCESS;
		} else
		{
			completion.payload.error = new ProfileError(ProfileErrorCode.INVALID_INPUT_PROFILE, new Throwable().getStackTrace());
		}

		// Every path through buildLut publishes exactly once.
		publishProgress(completion);
		
		// The outcome travels only through progress, so the return value carries nothing.
		return null;
	}	
	
	/**
	 * Gives the path of the latest display profile file in the app-private iccprofiles directory
	 * and creates that file empty if absent. Returns null when it can't be created, and callers
	 * pass that null straight to LutFactory.
	 */
	protected String getProfilePath() 
	{
		File cacheDirectory = appContext.getDir("iccprofiles", Context.MODE_PRIVATE);
		File tmpFile;
		if ("latestDisplayProfile.icc".endsWith(".icc")) 
		{
			//Keep the name of the profile unchanged if it ends in .icc
			tmpFile = new File(cacheDirectory, "latestDisplayProfile.icc");
		} else 
		{
			tmpFile = new File(cacheDirectory, "latestDisplayProfile.icc" + ".icc");
		}
		if (!tmpFile.exists())
		{
			try 
			{
				tmpFile.createNewFile();
			} catch (IOException e) 
			{
				Log.e(ProfileConstants.tag, "Could not create the file as intended within internal storage.");
				return null;
			}
		}
		return tmpFile.exists() ? tmpFile.getAbsolutePath() : null;
	}	

	protected void deliverProgress(TextureCompletion... progress) 
	{
		TextureCompletion completion = progress[0];
		// Only the first published completion is read.
		if (completion.payload.status == ProcessStatus.SUCCESS)
		{
			listener.onLutReady(lutResult, completion.payload.status);
		} else
		{
			if (completion.payload.error == null)
				completion.payload.error = new ProfileError(ProfileErrorCode.INVALID_INPUT_PROFILE, new Throwable().getStackTrace());

			listener.onLutError(completion.payload.error);
		}
	}
	
	/**
	 * Reads a whole file into an array sized by the file's length, and gives null when the file
	 * can't be opened. The finally block closes the file on every path.
	 */
	protected byte[] readProfileBytes(String path)
	{
		RandomAccessFile f = null;
		byte[] result = null;

		try
		{
			f = new RandomAccessFile(path, "r");
			result = new byte[(int)f.length()];
			f.readFully(result);
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		} 
		finally
		{
			try
			{
				if (f != null)
					f.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
	 * Runs on the worker thread.
	 */
	@Override
	protected Object doInBackground(DisplayProfile... params)
	{
		return buildLut(params);
	}
	
	/**
	 * Runs on the UI thread, so the listener is called there.
	 */
	@Override
	protected void onProgressUpdate(TextureCompletion... progress) 
	{
		deliverProgress(progress);
	}


}
