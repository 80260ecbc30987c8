/*
 * Base for a color stored as a coordinate array tagged with a ColorSpace. The protected
 * constructor copies the array it is given, but setValues stores its array as given, so later
 * edits to that array show through getCoordinates. Subclasses keep named fields alongside the
 * array.
 */
package com.fendador.color;

import java.util.Arrays;

public abstract class ColorValue
{
    ColorSpace spaces[] = ColorSpace.values();
    
    private ColorValue()
    { }
    
    protected ColorValue(double[] coords, ColorSpace cs)
    {
        // Subclasses replace a missing array with their own defaults
        coordinates = (coords == null) ? null : Arrays.copyOf(coords, coords.length);
        space = cs;
    }
    
    public abstract int toArgb(); 
    
    public void setValues( double[] coords, ColorSpace cs )
    {
        coordinates = coords;
        space = cs;
    }

	public double[] getCoordinates()
    { return(coordinates); }

    public ColorSpace getSpace()
    { return(space); }

    public int getComponentCount()
    { return(coordinates.length); }

    /**
     * Only space and array contents count, so two different subclasses with the same space and
     * coordinates are equal; Arrays.equals also treats two null arrays as equal.
     */
    @Override
    public boolean equals( Object color )
    {
        if ( color instanceof ColorValue )
        {
            if ( (space == ((ColorValue) color).getSpace()) &&
                 Arrays.equals(coordinates, ((ColorValue) color).getCoordinates()) )
            { return(true); }
        }
        return(false);
    }

    /**
     * For RGB coordinates 1, 2, 3 this builds "color space = RGB - coordinates = [0] = 1.0, [1] =
     * 2.0, [2] = 3.0".
     */
    @Override
    public String toString()
    {
        String str;
        
        str = "color space = " + space.getLabel();
        str = str + " - coordinates = ";
        for (int i = 0; i < coordinates.length; i++)
        {
            str += "[" + i + "] = " + coordinates[i];
            if (i + 1 != coordinates.length)
                str += ", ";
        }
        
        return str;
    }
    
    double[] coordinates;
    ColorSpace space;
}
