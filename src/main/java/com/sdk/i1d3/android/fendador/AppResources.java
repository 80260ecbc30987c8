/*
 * Android raw resource ids as int constants. DataFileReader.getFamilyId returns the family ids,
 * and read() opens the id it is given with Resources.openRawResource.
 */
package com.sdk.i1d3.android.fendador;

public final class AppResources
{
	public static final class RawIds
	{
	    public static final int technologystrings = 0x7f0b0011;
	    public static final int i1d3mapping = 0x7f0b0005;
	    
	    public static final int ccflfamily_07feb11 = 0x7f0b0001;
	    public static final int projectorfamily_07feb11 = 0x7f0b000e;
	    public static final int rgbledfamily_07feb11 = 0x7f0b000f;
	    public static final int wgccflfamily_07feb11 = 0x7f0b001a;
	    public static final int wledfamily_07feb11 = 0x7f0b001b;
	}
}
