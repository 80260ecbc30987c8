/*
 * Holds the fields of one embeddedprofiledatatable row, filled by EmbeddedProfileDao.toProfile;
 * toString gives the name.
 */
package com.fendador.mobiledisplaycalibration.profilehelper;

public class EmbeddedProfile
{
    private long id;
    private String name;
    private byte[] data;

    public EmbeddedProfile()
    {

    }


    public void setId(long id)
    {
        this.id = id;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setData(byte[] data)
    {
        this.data=data;
    }



    @Override
    public String toString()
    {

        return this.name;
    }



}
