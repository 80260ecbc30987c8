/*
 * Pairs a color with a weight, copying the source's coordinates and space when built, so later
 * changes to the source's array don't reach it; toArgb returns 0.
 */
package com.fendador.color;

public class WeightedColorValue extends ColorValue
{
    WeightedColorValue()
    { super(new double[]{0.0, 0.0, 0.0}, ColorSpace.XYZ); }

    public WeightedColorValue( ColorValue color, double weight )
    {
        super(color.getCoordinates(), color.getSpace());
        source = color;
        this.weight = weight;
    }

    @Override
    public int toArgb() {
        return 0;
    }

    public ColorValue source;
    public double weight;
}
