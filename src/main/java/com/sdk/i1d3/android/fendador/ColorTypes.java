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
		public double v1;
		public double v2;
		public double v3;
		public double v4;
	}
}
