package com.fendador.mobilesdks;

public class BabyPrism
{
   
   
   static {
      System.loadLibrary("BabyPrism-v1.3.0");
 }
   
   public native boolean jniCanCreateDisplayProfile(int algorithm, double[] primaries, double[] measuredValues);
   public native long jniCreateDisplayProfileWithRGBValues(int algorithm, double[] primaries, double[] measuredValues);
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
   public native boolean jniSetScreenBrightnessMeasurements(long instanceId, int numberOfValues, double[] measuredValues, double[] brightnessValues);
   public native byte[] jniGetEncryptionKey();

   public native byte[] jniCreateLutForProfiles(String firstProfilePath, long instanceIDFirst, String secondProfilePath, byte[] firstProfile, long instanceIDSecond, byte[] secondProfile, long instanceID, int renderingIntent, int lutSize, int bitsD);
   public native byte[] jniCreateLutForProfilesWithData(byte[] firstProfile, long instanceIDFirst, String secondProfilePath, byte[] secondProfile, long instanceIDSecond, byte[] emeddedProfileData, long instanceID, int renderingIntent, int lutSize, int bitsD);
   public native byte[] jniCreateLutForProfilesWithSoftproof(String firstProfilePath, long instanceIDFirst, String secondProfilePath, String embeddedProfilePath, int renderingIntent, byte[] firstProfile, long instanceIDSecond, byte[] embeddedProfile, long instanceID, int lutSize, int usingSoftproof, int bitsD);
   public native byte[] jniCreateLutForProfilesWithSoftproofData(byte[] firstProfile, long instanceIDFirst, String secondProfilePath, String embeddedProfilePath, int renderingIntent, byte[] secondProfile, long instanceIDSecond, byte[] embeddedProfile, long instanceID,  int lutSize, int usingSoftproof, int bitsD);

   public native byte[] jniCreateSoftProofLutForProfileAndSoftProfileWithData(byte[] profileData, long profileDataID,  String sourcePath, byte[] sourceProfileData, long sourceProfileDataID, int renderingIntent, byte[] softProfileData, long softProfileDataID, byte[] embeddedProfileData, long embeddedProfileDataID, int lutSize, int usingSoftproof, int bitsD);

   public native byte[] jniTranslateBitmapWithLut(byte[] bitmap, int offset, int lengthOfBitmap, int bitsPerPixel, int pixelsPerRow,int rowBytes, byte[] inputLUT, int lutSize);

   public native double[] jniGetDisplayProfilePatchesWithBlackpointAdjustment(int gridSize, int reflectionPercentage, int sysuiHeight);

}
