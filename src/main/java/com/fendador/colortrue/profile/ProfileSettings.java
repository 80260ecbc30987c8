/*
 * Value object for display profile settings: a white point illuminant (D65 by default), an ambient
 * compensation flag, an optional TimedTask and a profile version, which both public constructors
 * set to VERSION_4. copy goes through the package constructor and shares the TimedTask reference.
 * equals compares only intent and ambient compensation.
 */
package com.fendador.colortrue.profile;

public class ProfileSettings 
{
	private Illuminant intent = Illuminant.D65;
    TimedTask ambientTask;
    private boolean useAmbientCompensation = false;
    private ProfileVersion version;
	
	public ProfileSettings()
	{
		intent = Illuminant.D65;
        useAmbientCompensation = false;
        this.version = ProfileVersion.VERSION_4;
	}

	public ProfileSettings(Illuminant intent, TimedTask ambientTask, boolean ambientCompensation)
	{
		this.intent = intent;
		this.ambientTask = ambientTask;
        this.useAmbientCompensation = ambientCompensation;
        this.version = ProfileVersion.VERSION_4;
	}

    /**
     * Copies field by field; ambientTask ends up as the same object, not a copy.
     */
    ProfileSettings(ProfileSettings settings) 
    {
        intent = settings.getIntent();
        useAmbientCompensation = settings.useAmbientCompensation;
        ambientTask = settings.ambientTask;
        version = settings.getVersion();
    }

    ProfileSettings copy() 
    {
        return new ProfileSettings(this);
    }
	
    public void setIntent(Illuminant intent)
	{
		this.intent = intent;
	}



    public ProfileVersion getVersion() 
    {
        return version;
    }

    public Illuminant getIntent() {
		return intent;
	}

	public boolean isAmbientCompensation()
	{
		return useAmbientCompensation;
	}

	public void enableAmbientCompensation() 
	{
		useAmbientCompensation = true;
	}

	public void disableAmbientCompensation() 
	{
		useAmbientCompensation = false;
	}

    /**
     * Version and ambientTask are ignored, so settings that differ only in version compare equal.
     */
    @Override
    public boolean equals(Object object)
    {
        if (object instanceof ProfileSettings) {
            ProfileSettings optionsObject = (ProfileSettings) object;
            if (optionsObject.getIntent() == getIntent() && optionsObject.isAmbientCompensation() == isAmbientCompensation()) {
                return true;
            }
        }

        return false;
    }
}
