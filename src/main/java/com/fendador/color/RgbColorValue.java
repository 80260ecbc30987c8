/*
 * RGB color whose three channels live in named fields and in the coordinate array. toArgb rounds
 * each channel and packs it with Color.rgb, so channels are taken on the 0 to 255 scale: 12.4,
 * 200.5, 255 give 12, 201, 255.
 */
package com.fendador.color;

public class RgbColorValue extends ColorValue
{
    public RgbColorValue()
    {
        super( new double[]{0.0, 0.0, 0.0}, ColorSpace.RGB );
        red = 0.0;
        green = 0.0;
        blue = 0.0;
    }

    public RgbColorValue( double red, double green, double blue )
    {
        super( new double[]{red, green, blue}, ColorSpace.RGB );
        this.red = red;
        this.green = green;
        this.blue = blue;
    }
    
    public RgbColorValue( double[] rgb )
    {
        super(rgb, ColorSpace.RGB);
    	// The super call already copied rgb; for null or a length other than 3, the array is
    	// replaced with zeros so that the array and the fields both read as black.
    	if ( (rgb == null) || (rgb.length != 3) )
    	{
            super.setValues(new double[]{0.0, 0.0, 0.0}, ColorSpace.RGB);
    		red = 0.0;
    		green = 0.0;
    		blue = 0.0;
    	}
    	else
    	{
            red = rgb[0];
    		green = rgb[1];
            blue = rgb[2];
    	}
    }
    
    @Override
    public int toArgb()
    {
        int r = (int)Math.round(this.red);
        int g = (int)Math.round(this.green);
        int b = (int)Math.round(this.blue);

        return (android.graphics.Color.rgb(r, g, b));
    }

    private double red;
    private double green;
    private double blue;
}
