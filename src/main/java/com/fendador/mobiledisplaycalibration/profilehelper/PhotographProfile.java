package com.fendador.mobiledisplaycalibration.profilehelper;

class PhotographProfile
{
   private long   id;
   private String photograph;
   private String profile;
   private String embeddedProfileName;
   
   /**
    * Set the index ID of the profile, this is used to identify the record in the database.
    * @param id The index ID of the profile
    */
   public void setId(long id)
   {
      this.id = id;
   }
   
   /**
    * Set the Profile name. This is the friendly name for the stored profile and how it will be displayed to the user
    * @param profile - The friendly name of the profile
    */
   public void setProfile(String profile)
   {
      this.profile = profile;
   }
   
   /**
    * Set the profile list entry name saved in the embedded profile of the image
    * @param embeddedProfileName - The friendly name of the profile when it is embeded in an image
    */
   public void setEmbeddedProfileName(String embeddedProfileName)
   {
      this.embeddedProfileName = embeddedProfileName;
   }
   /**
    * Set the name of the image that this profile is saved within
    * @param photograph - The image name
    */
   public void setPhotograph(String photograph)
   {
      this.photograph = photograph;
   }
   
   /**
    * A string representation of this object
    * @return will be a string containing the profile name
    */
   @Override
   public String toString()
   {
      return profile;
   }
  
}
