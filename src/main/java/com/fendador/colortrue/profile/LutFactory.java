/*
 * Static entry points that turn color profiles into look-up tables, and apply a table to pixels,
 * through one BabyPrism instance shared by every method. Each builder forwards its arguments to a
 * matching jni call and returns that byte array unchanged. The variants differ in whether the
 * source and proof profiles arrive as file paths or raw bytes. ProfileLutTask picks the variant
 * from which of a profile's data and path is set, and passes the display profile path from
 * getProfilePath, null extra data with size 0, and the 32-by-32 table dimensions.
 */
package com.fendador.colortrue.profile;

import com.fendador.mobilesdks.BabyPrism;

class LutFactory 
{
	private static ByteArrayLruCache lutCache = new ByteArrayLruCache(2000*1024);
	private static ByteArrayLruCache smallCache = new ByteArrayLruCache(4*1024);
	/**
	 * One native object for the whole class, so all tables come from the same instance.
	 */
	private static BabyPrism prism = new BabyPrism();
    
	/**
	 * Both pixels and lut must be non-null, since their lengths are read for the native call.
	 */
	protected static byte[] translateBitmap(InputProfile inputProfile, PrinterSettings printerProfile, byte[] pixels, int offset, int height, int bitsPerPixel, int pixelsPerRow, int rowBytes, byte[] lut, Illuminant intent, int reverseChains, int reverseColors, int interpolation)
	{
		if (printerProfile == null || printerProfile.profile == null)
		{
			new ProfileRecord(inputProfile.path, inputProfile.data, null, null, 0, pixels, intent, reverseChains, reverseColors, interpolation);
		} else
		{
			new ProfileRecord(inputProfile.path, inputProfile.data, printerProfile.profile.path, printerProfile.profile.data, printerProfile.renderingIntent.ordinal(), pixels, intent, reverseChains, reverseColors, interpolation);
		}

		// The native call gets the whole pixels array length as the data size, starting at offset,
		// plus the full table length.
		return prism.jniTranslateBitmapWithLut(pixels, offset, pixels.length, bitsPerPixel, pixelsPerRow, rowBytes, lut, lut.length);
	}

	/**
	 * Source profile given by path, with the path length passed alongside; ProfileLutTask uses
	 * this when the input profile has a path but no data.
	 */
	protected static byte[] createLutForProfiles(String sourcePath, long sourcePathLength, String displayProfilePath, Illuminant renderingIntent, byte[] data, long dataSize, byte[] additionalData, long additionalDataSize, int height, int width, int lutType)
	{
		new ProfileRecord(sourcePath, sourcePathLength, displayProfilePath, renderingIntent, data, dataSize, additionalData, additionalDataSize, height, width, lutType);

		return prism.jniCreateLutForProfiles(sourcePath, sourcePathLength, displayProfilePath, data, dataSize, additionalData, additionalDataSize, height, width, lutType);
	}
	
	/**
	 * Both source and proof profiles are given by path; in ProfileLutTask's calls softproofIntent
	 * carries the ordinal of the printer's rendering intent.
	 */
	protected static byte[] createSoftproofLut(String sourcePath, long sourcePathLength, String displayProfilePath, String proofPath, int softproofIntent, Illuminant renderingIntent, byte[] data, long dataSize, byte[] additionalData, long additionalDataSize, int height, int width, int lutType)
	{
		new ProfileRecord(sourcePath, sourcePathLength, displayProfilePath, proofPath, softproofIntent, renderingIntent, data, dataSize,
                additionalData, additionalDataSize, height, width, lutType);
		
		return prism.jniCreateLutForProfilesWithSoftproof(sourcePath, sourcePathLength, displayProfilePath, proofPath, softproofIntent, data, dataSize, additionalData, additionalDataSize, height, width, lutType);
	}
	
	/**
	 * Source profile as raw bytes with an int length; the call site passes the data array's full
	 * length.
	 */
	protected static byte[] createLutFromData(byte[] data, int length,
            String displayProfilePath, Illuminant renderingIntent,
            byte[] additionalData, int additionalDataSize, byte[] additionalData2,
            int additionalDataSize2, int height, int width, int lutType) {
        new ProfileRecord(data, length, displayProfilePath,
                renderingIntent, additionalData, additionalDataSize, additionalData2,
                additionalDataSize2, height, width, lutType);

        return prism.jniCreateLutForProfilesWithData(data, length, displayProfilePath, additionalData, additionalDataSize, additionalData2, additionalDataSize2, height, width, lutType);
    }

	/**
	 * Source and proof profiles both as raw bytes, the case ProfileLutTask takes when the printer
	 * profile carries data.
	 */
	protected static byte[] createSoftproofLutFromData(byte[] data, int length, String displayProfilePath, byte[] proofData, int proofDataLength,
			                  int softproofIntent, Illuminant renderingIntent, byte[] additionalData, int additionalDataSize, byte[] additionalData2,
			                  int additionalDataSize2, int height, int width, int lutType)
	{
		new ProfileRecord(data, length, displayProfilePath, proofData, proofDataLength,
                softproofIntent, renderingIntent, additionalData, additionalDataSize, additionalData2,
                additionalDataSize2, height, width, lutType);
		
		return prism.jniCreateSoftProofLutForProfileAndSoftProfileWithData(data, length, displayProfilePath,
                proofData, proofDataLength, softproofIntent, additionalData,
                additionalDataSize, additionalData2, additionalDataSize2, height, width, lutType);
    }
    
	/**
	 * Source profile as bytes but proof profile by path, with long sizes unlike the int sizes of
	 * the FromData variants.
	 */
	protected static byte[] createSoftproofLutWithData(byte[] data, long length, String displayProfilePath, String proofPath, int softproofIntent, Illuminant renderingIntent, byte[] additionalData, long additionalDataSize, byte[] additionalData2, long additionalDataSize2, int height, int width, int lutType)
	{
		new ProfileRecord(data, length, displayProfilePath, proofPath, softproofIntent, renderingIntent, additionalData, additionalDataSize,
                  additionalData2, additionalDataSize2, height, width, lutType);
		
		return prism.jniCreateLutForProfilesWithSoftproofData(data, length, displayProfilePath, proofPath, softproofIntent, additionalData, additionalDataSize, additionalData2, additionalDataSize2, height, width, lutType);
	}
}
