/*
 * Static entry points that turn a source profile and a display profile into a lookup table
 * returned as a byte array. The methods differ in how the source is given: by name, length and MD5
 * string, or as raw profile bytes. Some also add a soft-proof profile, given either as a string
 * with a length or as bytes with its own intent. Every method first builds a LutProperties from
 * its full argument list, then returns the matching native call's result unchanged. The native
 * library is loaded once, when the class is initialized.
 */
package com.fendador.mobiledisplaysdk.profilemanager;

class ColorTransformFactory
{
	/**
	 * Static, so one instance is shared by every caller in the process and is created at class
	 * initialization.
	 */
	private static LutCache lutCache = new LutCache(2048000);

	/**
	 * Also static and created once at class initialization.
	 */
	private static ProfileDataCache profileCache = new ProfileDataCache(4096);

	/**
	 * The source profile is identified only by name, length and MD5 string, not by its bytes. The
	 * display profile is passed as data and name arrays, each with an explicit length, and nothing
	 * here checks those lengths against the arrays.
	 */
	protected static byte[] createLut(String sourceName, long sourceLength, String sourceMD5, WhitePoint whitePoint,
		 byte[] displayProfileData, long displayProfileDataLength, byte[] displayProfileName, long displayProfileNameLength, int renderIntent, int maxBits, int bpcFlag)
	{
		new LutProperties(sourceName, sourceLength, sourceMD5, whitePoint, displayProfileData,
			displayProfileDataLength, displayProfileName, displayProfileNameLength, renderIntent, maxBits, bpcFlag);

		return jniCreateLutForProfiles(sourceName, sourceLength, sourceMD5, displayProfileData, displayProfileDataLength,
			displayProfileName, displayProfileNameLength, renderIntent, maxBits, bpcFlag);
	}

	/**
	 * Like createLut, but a soft-proof profile named by softproofName and softproofLength is
	 * passed to the native side as well.
	 */
	protected static byte[] createLutWithSoftproof(String sourceName, long sourceLength, String sourceMD5, String softproofName,
		int softproofLength, WhitePoint whitePoint, byte[] displayProfileData, long displayProfileDataLength,
		byte[] displayProfileName, long displayProfileNameLength, int renderIntent, int maxBits, int bpcFlag)
	{
		new LutProperties(sourceName, sourceLength, sourceMD5, softproofName, softproofLength,
			whitePoint, displayProfileData, displayProfileDataLength, displayProfileName, displayProfileNameLength,
			renderIntent, maxBits, bpcFlag);

		return jniCreateLutForProfilesWithSoftproof(sourceName, sourceLength, sourceMD5, softproofName, softproofLength,
			displayProfileData, displayProfileDataLength, displayProfileName, displayProfileNameLength, renderIntent,
			maxBits, bpcFlag);
	}

	/**
	 * The source profile is given as bytes with its description. The int lengths widen to long for
	 * the native parameters.
	 */
	protected static byte[] createLutFromData(byte[] sourceData, int sourceDataLength, String sourceProfileDescription,
		WhitePoint whitePoint, byte[] displayProfileData, int displayProfileDataLength,
		byte[] displayProfileName, int displayProfileNameLength, int renderIntent, int maxBits, int bpcFlag)
	{
		new LutProperties(sourceData, sourceDataLength, sourceProfileDescription, whitePoint,
			displayProfileData, displayProfileDataLength, displayProfileName, displayProfileNameLength, renderIntent,
			maxBits, bpcFlag);

		return jniCreateLutForProfilesWithData(sourceData, sourceDataLength, sourceProfileDescription, displayProfileData,
			displayProfileDataLength, displayProfileName, displayProfileNameLength, renderIntent, maxBits, bpcFlag);
	}

	/**
	 * Both the source and soft-proof profiles are given as bytes. softproofIntent is passed
	 * separately from renderIntent, and softproofLength widens from int to long.
	 */
	protected static byte[] createSoftProofLut(byte[] profileData, int profileLength, String profileName,
		byte[] softproofData, int softproofLength, int softproofIntent, WhitePoint whitePoint, byte[] displayProfileData,
		int displayProfileDataLength, byte[] displayProfileName, int displayProfileNameLength, int renderIntent,
		int maxBits, int bpcFlag)
	{
		new LutProperties(profileData, profileLength, profileName, softproofData, softproofLength,
			softproofIntent, whitePoint, displayProfileData, displayProfileDataLength, displayProfileName,
			displayProfileNameLength, renderIntent, maxBits, bpcFlag);

		return jniCreateSoftProofLutForProfileAndSoftProfileWithData(profileData, profileLength, profileName, softproofData,
			softproofLength, softproofIntent, displayProfileData, displayProfileDataLength, displayProfileName,
			displayProfileNameLength, renderIntent, maxBits, bpcFlag);
	}

	/**
	 * The source is given as bytes, while the soft-proof argument is a String with an int length.
	 * The wrapper's parameters match the native method's types exactly.
	 */
	protected static byte[] createLutWithSoftproofData(byte[] sourceData, long sourceDataLength,
		String sourceProfileDescription, String softproofData, int softproofDataLength, WhitePoint whitePoint,
		byte displayProfileData[], long displayProfileDataLength, byte[] displayProfileName,
		long displayProfileNameLength, int renderIntent, int maxBits, int bpcFlag)
	{
		new LutProperties(sourceData, sourceDataLength, sourceProfileDescription, softproofData,
			softproofDataLength, whitePoint, displayProfileData, displayProfileDataLength, displayProfileName,
			displayProfileNameLength, renderIntent, maxBits, bpcFlag);

		return jniCreateLutForProfilesWithSoftproofData(sourceData, sourceDataLength, sourceProfileDescription,
			softproofData, softproofDataLength, displayProfileData, displayProfileDataLength, displayProfileName,
			displayProfileNameLength, renderIntent, maxBits, bpcFlag);
	}


	/**
	 * Runs once, before any native method in this class can be called. If loading fails,
	 * initialization fails and every later use of the class fails too. Loading the same library
	 * again from another class in the same class loader has no further effect.
	 */
	static
	{
		System.loadLibrary("ColorTRUE-SDK-v1.1.1");
	}

	/*
	 * CMS CREATE LUT JNI WRAPPERS
	 */

	private static native byte[] jniCreateLutForProfiles(String sourceName, long sourceLength, String sourceMD5,
		byte[] displayProfileData, long displayProfileDataLength, byte[] displayProfileName,
		long displayProfileNameLength, int renderIntent, int maxBits, int bpcFlag);

	/**
	 * Each native method takes its wrapper's display-profile, intent, bit-depth and flag arguments
	 * in the same order.
	 */
	private static native byte[] jniCreateLutForProfilesWithData(byte[] sourceData, long sourceDataLength,
		String sourceProfileDescription, byte displayProfileData[], long displayProfileDataLength,
		byte[] displayProfileName, long displayProfileNameLength, int renderIntent, int maxBits, int bpcFlag);

	private static native byte[] jniCreateLutForProfilesWithSoftproof(String sourceName, long sourceLength,
		String sourceMD5, String softproofData, int softproofDataLength, byte[] displayProfileData,
		long displayProfileDataLength, byte[] displayProfileName, long displayProfileNameLength, int renderIntent,
		int maxBits, int bpcFlag);

	private static native byte[] jniCreateLutForProfilesWithSoftproofData(byte[] sourceData, long sourceDataLength,
		String sourceProfileDescription, String softproofData, int softproofDataLength, byte[] displayProfileData,
		long displayProfileDataLength, byte[] displayProfileName, long displayProfileNameLength, int renderIntent,
		int maxBits, int bpcFlag);

	/**
	 * The only variant that takes a separate soft-proof intent.
	 */
	private static native byte[] jniCreateSoftProofLutForProfileAndSoftProfileWithData(byte[] sourceData,
		long sourceDataLength, String sourceProfileDescription, byte[] softproofData, long softproofDataLength,
		int softproofIntent, byte[] displayProfileData, long displayProfileDataLength, byte[] displayProfileName,
		long displayProfileNameLength, int renderIntent, int maxBits, int bpcFlag);

}
