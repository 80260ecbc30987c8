/*
 * Runs the photo gallery screen that puts display calibration and soft-proof settings into effect.
 * A side panel reflects the values saved in SharedPreferences, and its callbacks send printer
 * profile and rendering intent changes to the ProfileManager singleton. White point and ambient
 * compensation changes go through the colorPipeline field to ProfileManager2, which applies them
 * asynchronously. Each completion goes through CalibrationListener, which re-enables
 * ProfileManager and applies the current photo's source profile again. onCreate must build the
 * panel and read preferences before the two apply methods run. The photo list fragment is looked
 * up by tag each time because it is absent until storage permission is granted.
 */
package com.fendador.mobiledisplaycalibration;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import com.bumptech.glide.MemoryCategory;
import com.fendador.colortrue.api.MeasurementCallback;
import com.fendador.colortrue.api.MeasurementError;
import com.fendador.colortrue.api.MeasurementResultCode;
import com.fendador.colortrue.api.ProfileCallback;
import com.fendador.colortrue.api.ProfileException;
import com.fendador.colortrue.api.ProfileRequestResult;
import com.fendador.colortrue.profile.Illuminant;
import com.fendador.colortrue.profile.InputProfile;
import com.fendador.colortrue.profile.PrinterSettings;
import com.fendador.colortrue.profile.ProfileManager;
import com.fendador.colortrue.profile.ProfileManager2;
import com.fendador.colortrue.profile.ProfileSettings;
import com.fendador.colortrue.profile.RenderingIntent;
import com.fendador.colortrue.profile.TimedTask;
import com.fendador.mobiledisplaycalibration.tasks.SaveProfileTask;
import com.fendador.mobiledisplaycalibration.dialogs.IccProfileDialog;
import com.fendador.mobiledisplaycalibration.fragments.MediaListFragment;
import com.fendador.mobiledisplaycalibration.listeners.ProfileSelectionListener;
import com.fendador.mobiledisplaycalibration.listeners.SettingsListener;
import com.fendador.mobiledisplaycalibration.profilehelper.ColorProfile;
import com.fendador.mobiledisplaycalibration.profilehelper.LutRenderer;
import com.fendador.mobiledisplaycalibration.state.PrinterProfile;
import com.fendador.mobiledisplaycalibration.ui.BitmapUtils;
import com.fendador.mobiledisplaycalibration.ui.CalibrationPanel;
import com.fendador.mobiledisplaycalibration.ui.GlideUtils;
import com.fendador.mobiledisplaycalibration.ui.ImageFileFilter;

//-----------------------------------------------------------------------
public class GlideGallery extends FragmentActivity implements ProfileSelectionListener, SettingsListener, CalibrationPanel.PanelListener
{
	// --- Fields: settings ---
	private CalibrationPanel settingsManager;
	/**
	 * Opened in onCreate under the name ConfigurationPreferences. It holds the ambient,
	 * soft-proof, printer profile, rendering intent and white point keys that the apply methods
	 * read, and it is also handed to the panel.
	 */
	private SharedPreferences preferences;
	/**
	 * Set to this activity in onCreate and stays null before then.
	 */
	private Context galleryContext;
	/**
	 * Shared ProfileManager2 instance. It serves every asynchronous load and apply call and is
	 * told to unregister its sensor in onPause.
	 */
	private ProfileManager2 calibrationManager;

	// --- Fields: state ---
	private DelayedReload delayedReload;
	/**
	 * Passed to every applySettingsAsync call. applyWhitePointSettings replaces this initial
	 * instance, so callbacks use whichever instance the field holds when they run.
	 */
	private ProfileSettings colorPipeline = new ProfileSettings();

	// ============================================================
    // Settings
	// ============================================================

	private void applyPrinterSettings()
	{
		// Both toggles default to off when the key has never been saved.
		settingsManager.setToggleChecked(CalibrationPanel.ToggleSetting.AMBIENT, preferences.getBoolean("CIECamPreference", false));
		settingsManager.setToggleChecked(CalibrationPanel.ToggleSetting.PRINTER_PROFILE, preferences.getBoolean("SoftproofPreference", false));

		// The stored value is a display name, which fromDisplayName below turns back into a
		// PrinterProfile. The default is the display name of US_NEWSPRINT_SNAP_2007 in this
		// context.
		String printerProfileName = preferences.getString("printerProfilePreference", PrinterProfile.US_NEWSPRINT_SNAP_2007.getDisplayName(galleryContext));
		settingsManager.setProfileText(CalibrationPanel.ProfileSetting.PRINTER_PROFILE, printerProfileName);

		// Stored as an enum constant name so that valueOf can parse it. The default is
		// RELATIVE_COLORIMETRIC_WITH_BPC.
		String renderingIntentName = preferences.getString("renderingIntentPreference", RenderingIntent.RELATIVE_COLORIMETRIC_WITH_BPC.name());

		// ensureProfileFile supplies the profile file that backs the InputProfile.
		final InputProfile inputProfile = new InputProfile(PrinterProfile.fromDisplayName(this, printerProfileName).ensureProfileFile(this));
		final PrinterSettings printerSettings = new PrinterSettings(inputProfile, RenderingIntent.valueOf(renderingIntentName));
		ProfileManager.getInstance().setSettings(printerSettings);
		// apply receives the soft-proof toggle state that was just restored from preferences.
		ProfileManager.getInstance().apply(settingsManager.isToggleChecked(CalibrationPanel.ToggleSetting.PRINTER_PROFILE));

		String status;

		// Maps the stored name to a panel label. For example, "SATURATION" shows
		// R.string.saturation. Any name outside the four tested names, including the default,
		// shows relativeColorimetricWithBbc.
		if ( renderingIntentName.equals(RenderingIntent.PERCEPTUAL.name()) )
		{
			status = getString(R.string.perceptual);
		}

		else if ( renderingIntentName.equals(RenderingIntent.ABSOLUTE_COLORIMETRIC.name()) )
		{
			status = getString(R.string.absoluteColorimetric);
		}

		else if ( renderingIntentName.equals(RenderingIntent.RELATIVE_COLORIMETRIC.name()) )
		{
			status = getString(R.string.relativeColorimetric);
		}

		else if ( renderingIntentName.equals(RenderingIntent.SATURATION.name()) )
		{
			status = getString(R.string.saturation);
		}

		else
		{
			status = getString(R.string.relativeColorimetricWithBbc);
		}

		settingsManager.setProfileText(CalibrationPanel.ProfileSetting.RENDERING, status);
	}

	/**
	 * Reads the white point and ambient preferences and rebuilds colorPipeline from them. onCreate
	 * calls it before onResume's retrieval callback reads the field.
	 */
	private void applyWhitePointSettings()
	{
		String whitePointPreference = preferences.getString("whitePointPreference", Illuminant.D65.name());

		// Fallback used when the stored name matches none of the three branches. In that case the
		// white point label keeps its previous text.
		Illuminant selectedWhitePoint = Illuminant.D65;
		// A new DelayedReload is made on each call, with 3000 as its timeout and 200 as its
		// interval, and is handed to the rebuilt ProfileSettings.
		delayedReload = new DelayedReload(3000, 200);

		// These calls act on the instance held before the rebuild at the end of this method. The
		// rebuilt instance gets the same flag as its third constructor argument.
		if ( preferences.getBoolean("CIECamPreference", false) )
		{
			colorPipeline.enableAmbientCompensation();
		}

		else
		{
			colorPipeline.disableAmbientCompensation();
		}

		if ( whitePointPreference.equals(Illuminant.NATIVE.name()) )
		{
			settingsManager.setProfileText(CalibrationPanel.ProfileSetting.WHITE_POINT, getString(R.string.nativeOption));

			selectedWhitePoint = Illuminant.NATIVE;
		}

		else if ( whitePointPreference.equals( Illuminant.D50.name() ))
		{
            settingsManager.setProfileText(CalibrationPanel.ProfileSetting.WHITE_POINT, getString(R.string.d50));

			selectedWhitePoint = Illuminant.D50;
		}

		else if ( whitePointPreference.equals(Illuminant.D65.name() ))
		{
            settingsManager.setProfileText(CalibrationPanel.ProfileSetting.WHITE_POINT, getString(R.string.d65default));

			selectedWhitePoint = Illuminant.D65;
		}

        colorPipeline = new ProfileSettings(selectedWhitePoint, delayedReload, preferences.getBoolean("CIECamPreference", false));
	}

	/**
	 * Updates the label, stores the illuminant in colorPipeline through setIntent, closes the
	 * drawer, then runs SaveProfileTask. Its completion is handled by a fresh CalibrationListener.
	 */
	public void setWhitePoint(Illuminant whitePoint)
	{
		String whitePointName = whitePoint.name();

		// If the name matches no branch, the label stays unchanged, but the pipeline is still
		// updated and saved.
		if ( whitePointName.equals(Illuminant.NATIVE.name()) )
		{
			settingsManager.setProfileText(CalibrationPanel.ProfileSetting.WHITE_POINT, getString(R.string.nativeOption));
		}

		else if ( whitePointName.equals(Illuminant.D50.name()) )
		{
			settingsManager.setProfileText(CalibrationPanel.ProfileSetting.WHITE_POINT, getString(R.string.d50));
		}

		else if ( whitePointName.equals(Illuminant.D65.name()) )
		{
			settingsManager.setProfileText(CalibrationPanel.ProfileSetting.WHITE_POINT, getString(R.string.d65default));
		}

		colorPipeline.setIntent(whitePoint);

		settingsManager.closeDrawer();

		// The illuminant is passed as the task's only argument.
		new SaveProfileTask(this, colorPipeline, new CalibrationListener()).execute(new Illuminant[] {whitePoint});
	}

	//-----------------------------------------------------------------------
	private class DelayedReload extends TimedTask
	{
		/**
		 * The arguments are passed unchanged to TimedTask.
		 */
		public DelayedReload(int timeout, int interval)
		{
			super(timeout, interval);
		}

		/**
		 * Applies the current colorPipeline again on each ambient change, so the display follows
		 * whatever settings the field holds at that moment.
		 */
		@Override
		public void onAmbientChange()
		{
			calibrationManager.applySettingsAsync(colorPipeline, new CalibrationListener());
		}
	}

	/**
	 * Shared completion handler for SaveProfileTask and every applySettingsAsync call. On success
	 * it applies the current photo's source profile again; on error it only logs.
	 */
	private class CalibrationListener extends MeasurementCallback
	{
		@Override
		public void onComplete(MeasurementResultCode code)
		{
			// Runs before the fragment check, so ProfileManager is re-enabled even when no photo
			// list is shown.
			ProfileManager.getInstance().setEnabled(true);

			final MediaListFragment mediaListFragment = (MediaListFragment) getSupportFragmentManager().findFragmentByTag(getString(R.string.glideFragment));
			final String file = mediaListFragment == null ? null : mediaListFragment.getCurrentPhotoPath();
			if ( file == null ) {
				return; // the list is not there (no storage permission yet) or has not loaded; it applies the profile of its photo when it does
			}
			final ColorProfile profile = new ColorProfile(GlideGallery.this, file);

			// The profile counts as embedded when it carries embedded data or a non-empty embedded
			// name.
			boolean embeddedProfile = ( profile.embeddedProfileData != null ) || !profile.embeddedProfileName.equals("");

			IccProfileDialog.setProfile(profile);

			// Reuses the same path as a profile picked by the user, which saves, labels and
			// applies the profile.
			onProfileSelected(profile, embeddedProfile);

			mediaListFragment.scrollToFirstVisible();
		}

		@Override
		public void onError(MeasurementError error)
		{
			// Log the error for further investigation.
			Log.w("MobCal", error.getMessage());
		}
	}

    /**
     * Saves the new ambient state first, so a later applyWhitePointSettings reads it. Both
     * branches then apply the pipeline asynchronously.
     */
    @Override
    public void onCieCamToggled(boolean isEnabled)
    {
        preferences.edit().putBoolean("CIECamPreference", isEnabled).apply();

        if ( isEnabled ) {
            colorPipeline.enableAmbientCompensation();

            calibrationManager.applySettingsAsync(colorPipeline, new CalibrationListener());
        }

        else {
            colorPipeline.disableAmbientCompensation();

            calibrationManager.applySettingsAsync(colorPipeline, new CalibrationListener());
        }

        onSettingsChanged();
    }

    /**
     * Changes only the panel switch. Preferences and the pipeline are left alone.
     */
    public void setAmbientEnabled(boolean isEnabled)
    {
        settingsManager.setToggleChecked(CalibrationPanel.ToggleSetting.AMBIENT, isEnabled);
    }

    /**
     * Shows the label for the chosen intent and sends it to ProfileManager, then refreshes the
     * list if it exists.
     */
    public void setRenderingIntent(RenderingIntent ri)
    {
        settingsManager.closeDrawer();

        String status;

        // Same label mapping as applyPrinterSettings, but on the enum value.
        // RELATIVE_COLORIMETRIC_WITH_BPC and any other constant fall to the default branch.
        switch( ri )
        {
            case ABSOLUTE_COLORIMETRIC:
                status = getString(R.string.absoluteColorimetric);
                break;

            case PERCEPTUAL:
                status = getString(R.string.perceptual);
                break;

            case RELATIVE_COLORIMETRIC:
                status = getString(R.string.relativeColorimetric);
                break;

            case SATURATION:
                status = getString(R.string.saturation);
                break;

            default:
                status = getString(R.string.relativeColorimetricWithBbc);
                break;
        }

        settingsManager.setProfileText(CalibrationPanel.ProfileSetting.RENDERING, status);

        // The rendering settings are set before apply so that apply works with the new intent.
        ProfileManager.getInstance().setRenderingSettings(ri);
        ProfileManager.getInstance().apply(settingsManager.isToggleChecked(CalibrationPanel.ToggleSetting.PRINTER_PROFILE));

        // Without storage permission no list fragment exists, hence the null check.
        final MediaListFragment mediaListFragment = (MediaListFragment) getSupportFragmentManager().findFragmentByTag(getString(R.string.glideFragment));
        if ( mediaListFragment != null ) {
            mediaListFragment.scrollToFirstVisible();
        }
    }

    /**
     * Shows the profile's display name, builds an InputProfile from its file and hands it to
     * ProfileManager, which applies it with the current soft-proof toggle state.
     */
    public void setPrinterProfile(PrinterProfile printerProfile)
    {
        settingsManager.closeDrawer();

        settingsManager.setProfileText(CalibrationPanel.ProfileSetting.PRINTER_PROFILE, printerProfile.getDisplayName(galleryContext));

        final InputProfile profile = new InputProfile(printerProfile.ensureProfileFile(this));
        ProfileManager.getInstance().setProfile(profile);
        ProfileManager.getInstance().apply(settingsManager.isToggleChecked(CalibrationPanel.ToggleSetting.PRINTER_PROFILE));

        final MediaListFragment mediaListFragment = (MediaListFragment) getSupportFragmentManager().findFragmentByTag(getString(R.string.glideFragment));
        if ( mediaListFragment != null ) {
            mediaListFragment.scrollToFirstVisible();
        }
    }

    /**
     * Passes the new state straight to apply instead of reading it back from the toggle.
     */
    public void setPrinterProfileEnabled(boolean isEnabled)
    {
        settingsManager.setToggleChecked(CalibrationPanel.ToggleSetting.PRINTER_PROFILE, isEnabled);

        ProfileManager.getInstance().apply(isEnabled);

        final MediaListFragment mediaListFragment = (MediaListFragment) getSupportFragmentManager().findFragmentByTag(getString(R.string.glideFragment));
        if ( mediaListFragment != null ) {
            mediaListFragment.scrollToFirstVisible();
        }
    }

    /**
     * Returns early when no list fragment exists, so every later lookup in this method finds the
     * fragment.
     */
    @Override
    public void onProfileSelected(ColorProfile colorProfile, boolean isEmbedded)
    {
        if ( getSupportFragmentManager().findFragmentByTag(getString(R.string.glideFragment)) == null ) {
            return;
        }

        // The profile is saved for the current photo's path. An embedded profile's name and data
        // take precedence over the profile's description and data.
        if ( isEmbedded ) {
            LutRenderer.saveProfile(galleryContext, ((MediaListFragment) getSupportFragmentManager().findFragmentByTag(getString(R.string.glideFragment))).getCurrentPhotoPath(), colorProfile.embeddedProfileName, colorProfile.embeddedProfileData);
        }

        else {
            LutRenderer.saveProfile(galleryContext, ((MediaListFragment) getSupportFragmentManager().findFragmentByTag(getString(R.string.glideFragment))).getCurrentPhotoPath(), colorProfile.profileDescription, colorProfile.profileData);
        }

        // An empty description shows the default profile name instead.
        if (colorProfile.profileDescription.equals("")) {
            settingsManager.setProfileText(CalibrationPanel.ProfileSetting.SOURCE_PROFILE, galleryContext.getString(R.string.defaultProfileName));
        }

        else {
            settingsManager.setProfileText(CalibrationPanel.ProfileSetting.SOURCE_PROFILE, colorProfile.profileDescription);
        }

        settingsManager.closeDrawer();

        // Applied after saving and labelling, once the drawer is closed.
        ProfileManager.getInstance().applyColorProfile(colorProfile);

        final MediaListFragment mediaListFragment = (MediaListFragment) getSupportFragmentManager().findFragmentByTag(getString(R.string.glideFragment));
        mediaListFragment.scrollToFirstVisible();
    }

    /**
     * Scrolls the list back to its first visible item when it exists and does nothing otherwise.
     */
    @Override
    public void onSettingsChanged()
    {
        if ( getSupportFragmentManager().findFragmentByTag(getString(R.string.glideFragment)) != null )
        {
            ((MediaListFragment) getSupportFragmentManager().findFragmentByTag(getString(R.string.glideFragment))).scrollToFirstVisible();
        }
    }

	// ============================================================
    // Activity Lifecycle
	// ============================================================

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Filled from the picked image's URI. It stays unset for results that are not handled.
		String galleryPath;

		// 101 matches the request code used for ACTION_PICK in onOptionsItemSelected. Other
		// request codes and non-OK results are ignored, and the activity stays open.
		if (requestCode == 101)  //Gallery
	   	{
	        if ( resultCode == RESULT_OK )
	        {
	        	//Uri to the image
	    		Uri selectedImage = data.getData();

	    		// A result without a URI ends the activity after the toast.
	    		if ( selectedImage == null )
	    		{
					Toast.makeText(this, getString(R.string.photoNotFound), Toast.LENGTH_LONG).show();

					//Finish the activity
					finish();

					return;
				}

        		//To get real path of the image
        		galleryPath = BitmapUtils.getRealPathFromUri(this, selectedImage);

		        // Null when BitmapUtils cannot resolve the URI to a file path.
		        if ( galleryPath != null )
		        {
		            //Verify if the file is an image file
					if(ImageFileFilter.isImageFile(galleryPath))
					{
            			// Clears the saved list position before the new list is built.
            			MediaListFragment.resetPosition();

            			// ProfileManager receives the picked file's path.
            			ProfileManager.getInstance().setProfileName(galleryPath);

            			//Load the fragment after selecting an image from the gallery
            			showGlideFragment();

            			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	           		}

		            // The extension is not valid
		            else
		            {
		            	// A file that is not an image ends the activity.
		            	Toast.makeText(this, getString(R.string.extensionTypeNotValid), Toast.LENGTH_LONG).show();

		            	//Finish the activity
		            	finish();
		            }
	           	}

		        // The path for the gallery image couldn't be found
		        else
		        {
		           	Toast.makeText(this, getString(R.string.photoNotFound), Toast.LENGTH_LONG).show();

		            //Finish the activity
		           	finish();
		        }
        	}
	    }
	}

    //***********************************************************************
    //* OVERRIDE METHODS
    //***********************************************************************

   	@Override
	public void onAttachedToWindow()
   	{
		// Repeats the 32-bit format from onCreate once the window is attached.
		super.onAttachedToWindow();

	  	// RGBA_8888 gives 8 bits per channel, alpha included.
	  	getWindow().setFormat(PixelFormat.RGBA_8888);
	}

		/**
		 * Always creates a new fragment with this activity as its profile listener. replace drops
		 * the previous one, and the tag used here is the one every lookup in this class searches
		 * for.
		 */
		private void showGlideFragment()
		{
			final MediaListFragment fragment = new MediaListFragment();
			fragment.setProfileSelectionListener(this);

			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.fragment_container, fragment, getString(R.string.glideFragment))
					.commit();
		}

	@Override
	public void onConfigurationChanged(Configuration newConfiguration)
	{
		super.onConfigurationChanged(newConfiguration);

		// The panel adapts first, then any existing list is replaced with a new fragment that lays
		// out for the new configuration.
		settingsManager.applyConfiguration(newConfiguration);

		// Lay out again the list that is there; without the storage permission there is none
		if ( getSupportFragmentManager().findFragmentByTag(getString(R.string.glideFragment)) != null )
		{
			showGlideFragment();
		}
	}

    @Override
    protected void onCreate(Bundle savedInstanceState)
	{
		// Ordering matters here: preferences and the panel must exist before the two apply
		// methods, and ProfileManager must be initialised before applyPrinterSettings sets and
		// applies its settings.
		super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

		// Use a 32-bit surface format
		getWindow().setFormat(PixelFormat.RGBA_8888);

        setContentView( R.layout.glide_layout );

		galleryContext = this;
		preferences = getSharedPreferences("ConfigurationPreferences", Context.MODE_PRIVATE);

		// bindViews must run before setListeners so that there are views to attach listeners to.
		settingsManager = new CalibrationPanel(galleryContext, preferences, this);
		settingsManager.bindViews(); // find the views
		settingsManager.setListeners();

		calibrationManager = ProfileManager2.getInstance(galleryContext);

		// Initialise the ProfileManager.
		ProfileManager.getInstance().init(galleryContext);

		GlideUtils.getGlide(this).setMemoryCategory(MemoryCategory.HIGH);

		// A new gallery opens on the photo just picked, which its list puts first
		MediaListFragment.resetPosition();

        // Below API 23 the permission is granted at install, so the list is shown at once.
        // Otherwise the list waits for onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            requestStoragePermission();
        }

        else
        {
            showGlideFragment();
        }

        settingsManager.showHelpOverlayIfNeeded();

		// Creates the colorPipeline that onResume's retrieval callback applies.
		applyWhitePointSettings();

	    settingsManager.setupActionBar();
		applyPrinterSettings(); // Converts the stored preferences to the objects that matter and tells ProfileManager about them
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
		//Extract the xml of the menu
		getMenuInflater().inflate(R.menu.actionbarmenu_album, menu);

        // Called after inflation so the menu items exist when the panel binds them.
        settingsManager.bindMenu(menu);

		return true;
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The hardware menu key opens the drawer and consumes the event.
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			settingsManager.openDrawer();

			return true;
		}

	    return super.onKeyDown(keyCode, event);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle navigation of the action bar
        if ( settingsManager.onMenuItemSelected(item) )
        {
            // Items the panel handles, such as drawer navigation, stop here.
            return true;
        }

		int itemId = item.getItemId();

        switch(itemId)
        {
            // Pick an image from the gallery
        	case R.id.galleryGallerySegue:
        		// Opens the system picker on external images. The result comes back to
        		// onActivityResult under code 101.
        		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        		startActivityForResult(intent, 101);

        		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

            	break;

            case R.id.helpOverlay:
                settingsManager.toggleHelpOverlay();

                break;
        }

		// Items this switch handles also return the result of super.
		return super.onOptionsItemSelected(item);
    }

	@Override
	protected void onPause()
	{
		super.onPause();

		// Called on every pause. onResume starts a new profile load when the screen returns.
		calibrationManager.unregisterSensor();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

        // Runs after onCreate so the drawer toggle reflects the state of the finished layout.
        settingsManager.syncDrawerToggle();
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	// Refreshes the panel each time the menu is about to be shown.
    	settingsManager.refreshLayout();

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch ( requestCode )
        {
            // 0 is the request code used by requestStoragePermission.
            case 0:
            {
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    // A grant shows the list that onCreate held back.
                    showGlideFragment();
                }

                else
                {
                    Toast.makeText(this, "Access to storage is required", Toast.LENGTH_LONG).show();

                    // Ask again only while the system still shows the request; once the user has refused it for good, it fails at once
                    if ( android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE) )
                    {
                        requestStoragePermission();
                    }
                }

                // Returns whether or not the permission was granted.
                return;
            }
        }
    }

    private void requestStoragePermission()
    {
        // One permission under request code 0, matched in onRequestPermissionsResult.
        android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE }, 0);
    }

	@Override
	protected void onResume()
	{
		super.onResume();

		// Each resume loads the profile again. Success chains into applying colorPipeline through
		// RetrievalListener.
		calibrationManager.loadProfileAsync(new RetrievalListener());

    }

	/**
	 * Bridges profile loading to applying settings. Only a successful load leads to
	 * applySettingsAsync.
	 */
	private class RetrievalListener extends ProfileCallback
	{
		@Override
		public void onComplete(ProfileRequestResult result)
		{
			calibrationManager.applySettingsAsync(colorPipeline, new CalibrationListener());
		}

		@Override
		public void onError(ProfileException exception)
		{
			String status = "An error occurred in the retrieval process -> " + exception.getMessage();

			// On failure the panel switches to its no-profile state, and the error text is logged.
			settingsManager.showNoProfileState();

			Log.w("MobCal", status);
		}
	}

}
