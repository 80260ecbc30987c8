/*
 * Color with luminance, chromaticity x and y, and a z value, kept in named fields and in a
 * four-slot array in that order. Each setter writes both so that they stay in step. The array
 * constructor falls back to four zeros for null or wrong-length input, and toArgb returns 0.
 */
package com.fendador.color;

public class YxyColorValue extends ColorValue
{
	public YxyColorValue()
	{
		super( new double[]{0.0, 0.0, 0.0, 0.0}, ColorSpace.YXY );
		luminance = 0.0;
		x = 0.0;
		y = 0.0;
		z = 0.0;
	}

	public YxyColorValue( double luminance, double x, double y, double z )
	{
		super(new double[]{luminance, x, y, z}, ColorSpace.YXY);
		this.luminance = luminance;
		this.x = x;
		this.y = y;
        this.z = z;
	}
    
    public YxyColorValue( double[] yxy )
    {
        super(yxy, ColorSpace.YXY);
    	if ( (yxy == null) || (yxy.length != 4) )
    	{
            super.setValues(new double[]{0.0, 0.0, 0.0, 0.0}, ColorSpace.YXY);
    		luminance = 0.0;
    		x = 0.0;
    		y = 0.0;
    		z = 0.0;
    	}
    	else
    	{
            luminance = yxy[0];
    		x = yxy[1];
            y = yxy[2];
            z = yxy[3];
    	}
    }

	/**
	 * The thirds are float literals, so each stored double is the float rounding of 1/3, slightly
	 * off from 1.0/3; luminance is 0.
	 */
	public static YxyColorValue whitePoint()
	{
		return(new YxyColorValue(0.0, 0.33333333333333f, 0.33333333333333f, 0.33333333333333f));
	}
	public static YxyColorValue createEmpty()
	{
		return(new YxyColorValue());
	}

    @Override
    public int toArgb() {
        return 0;
    }

	/**
	 * Slot 0 of the coordinate array holds luminance, matching the constructor layout; setX, setY
	 * and setZ use slots 1 to 3.
	 */
	public void setLuminance( double value )
	{ luminance = value;
	  super.coordinates[0] = value;
    }
    
	public void setX( double value )
	{ x = value;
	  super.coordinates[1] = value; }

	public void setY( double value )
	{ y = value;
	  super.coordinates[2] = value; }

    public void setZ( double value )
    { z = value;
      super.coordinates[3] = value; }
    
    /**
     * Returns copy() and does not call Object.clone, so no CloneNotSupportedException can arise.
     */
    public Object clone()
    { return(this.copy()); }

    public double getLuminance()
    { return(luminance); }

    public double getX()
    { return(x); }

    public double getY()
    { return(y); }

    public double getZ()
    { return(z); }
    
    /**
     * Builds a fresh array so the copy's setters never alter this object; the array constructor
     * then copies it once more.
     */
    public YxyColorValue copy()
    { double[] coords = new double[super.coordinates.length];
      System.arraycopy(super.coordinates, 0, coords, 0, super.coordinates.length);
      return(new YxyColorValue(coords)); }
    
	private double luminance;
	private double x;
	private double y;
	private double z;
}
