/*
 * Value holders for XYZ tristimulus, and for luminance plus x, y, z chromaticity.
 */
package com.sdk.i1d3.android.fendador;

class ColorTypes
{
	public class Tristimulus
	{
		public double x;
		public double y;
		public double z;
	}
	
	public class ColorCoordinates
	{
		public double luminance;
		public double x;
		public double y;
		public double z;
	}
}
