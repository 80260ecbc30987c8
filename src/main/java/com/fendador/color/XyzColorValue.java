/*
 * Color in the XYZ space, holding X, Y and Z both in named fields and in the coordinate array;
 * ColorValueList.yxyToXyz produces it. toArgb returns 0 rather than a converted color.
 */
package com.fendador.color;

public class XyzColorValue extends ColorValue
{
    public XyzColorValue()
    {
        super( new double[]{0.0, 0.0, 0.0}, ColorSpace.XYZ );
        this.x = 0.0;
        this.y = 0.0;
        this.z = 0.0;
    }

    public XyzColorValue( double x, double y, double z)
    {
        super( new double[]{x,y,z}, ColorSpace.XYZ );
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public int toArgb() {
        return 0;
    }

    public double getX()
    { return(x); }

    public double getY()
    { return(y); }

    public double getZ()
    { return(z); }

    private double x;
    private double y;
    private double z;
}
