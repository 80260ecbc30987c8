/*
 * Declares the Java side of a native library, and every method here is implemented in that
 * library. The methods build a display profile from measured and patch values, adjust and save a
 * profile through a long instanceId, create lookup tables from source and display profiles with
 * optional soft-proofing, and translate bitmap bytes through such a table.
 */
package com.fendador.mobilesdks;

public class BabyPrism
{
   
   
   static {
      // Runs once, when the class is first initialized. If the library cannot be loaded,
      // loadLibrary throws UnsatisfiedLinkError, and then no method in this class can be used.
      System.loadLibrary("BabyPrism-v1.3.0");
 }
   
   public native boolean jniCanCreateDisplayProfile(int count, double[] measuredValues, double[] patchValues);
   /**
    * The long returned here has the same type as the instanceId parameter that the setters,
    * jniSaveWithPath and jniReleaseDisplayProfile take.
    */
   public native long jniCreateDisplayProfileWithRGBValues(int count, double[] measuredValues, double[] patchValues);
   public native boolean jniReleaseDisplayProfile(long instanceId);
   public native boolean jniSaveWithPath(long instanceId, String displayFilepath);
   public native boolean jniSetUsingAmbientCompensation(long instanceId, boolean applyCompensation);
   public native boolean jniSetAmbientLevel(long instanceId, double ambientLevel);
   public native boolean jniSetGammaToNumeric(long instanceId, double gamma);
   public native boolean jniSetWhitePointToD50(long instanceId);
   public native boolean jniSetWhitePointToD65(long instanceId);
   public native boolean jniSetWhitePointToNative(long instanceId);
   public native boolean jniSetMaxLuminosity(long instanceId);
   public native boolean jniSetEmbedVCGT(long instanceId);
   public native boolean jniSetVersion(long instanceId, int version);
   public native boolean jniSetScreenReflectancePercentage(long instanceId, double percentage);
   public native boolean jniSetScreenBrightness(long instanceId, double percentage);
   public native boolean jniSetScreenBrightnessMeasurements(long instanceId, int numberOfValues, double[] brightnessLevels, double[] measuredValues);
   public native byte[] jniGetEncryptionKey();

   /**
    * Each array or path is passed together with a separate length argument instead of relying on
    * the Java length, so callers must keep each pair consistent.
    */
   public native byte[] jniCreateLutForProfiles(String sourcePath, long sourcePathLength, String displayProfilePath, byte[] extraData, long extraDataLength, byte[] extraData2, long extraData2Length, int height, int width, int lutType);
   public native byte[] jniCreateLutForProfilesWithData(byte[] sourceData, long sourceDataLength, String displayProfilePath, byte[] extraData, long extraDataLength, byte[] extraData2, long extraData2Length, int height, int width, int lutType);
   public native byte[] jniCreateLutForProfilesWithSoftproof(String sourcePath, long sourcePathLength, String displayProfilePath, String proofPath, int renderingIntent, byte[] extraData, long extraDataLength, byte[] extraData2, long extraData2Length, int height, int width, int lutType);
   public native byte[] jniCreateLutForProfilesWithSoftproofData(byte[] sourceData, long sourceDataLength, String displayProfilePath, String proofPath, int renderingIntent, byte[] extraData, long extraDataLength, byte[] extraData2, long extraData2Length, int height, int width, int lutType);

   public native byte[] jniCreateSoftProofLutForProfileAndSoftProfileWithData(byte[] sourceData, long sourceDataLength, String displayProfilePath, byte[] proofData, long proofDataLength, int renderingIntent, byte[] extraData, long extraDataLength, byte[] extraData2, long extraData2Length, int height, int width, int lutType);

   /**
    * The offset, lengthOfBitmap, bitsPerPixel, pixelsPerRow and rowBytes arguments describe the
    * layout of the pixel data inside bitmap, and lutSize gives the size of inputLUT.
    */
   public native byte[] jniTranslateBitmapWithLut(byte[] bitmap, int offset, int lengthOfBitmap, int bitsPerPixel, int pixelsPerRow,int rowBytes, byte[] inputLUT, int lutSize);

   /**
    * Takes the same grayPatches and primaryLevels counts that ProfileManager.createProfile takes,
    * plus a blackRepeats count.
    */
   public native double[] jniGetDisplayProfilePatchesWithBlackpointAdjustment(int grayPatches, int primaryLevels, int blackRepeats);

}
