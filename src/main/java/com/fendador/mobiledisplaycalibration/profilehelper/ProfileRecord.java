package com.fendador.mobiledisplaycalibration.profilehelper;

public class ProfileRecord  
{
   
   public ProfileRecord()
   {
      
   }

   
   private long profileId;
   private String profileName;
   private byte[] profileData;
   
   /**
    * Set the index 
    * @param profileId - The index ID of the profile
    */
   public void setProfileId(long profileId)
   {
      this.profileId = profileId;
   }
   
   /**
    * Set the profile name
    * @param profileName - The name of the profile
    */
   public void setProfileName(String profileName)
   {
      this.profileName = profileName;
   }
   
   /**
    * Set the profile data
    * @param profileData Byte array of a profile
    */
   public void setProfileData(byte[] profileData)
   {
      this.profileData = profileData;
   }
   
   
   
   /**
    * A string representation of this object
    * @return the profile name
    */
   @Override
   public String toString()
   {
      return profileName;
   }
   
  
}
