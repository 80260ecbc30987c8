package com.fendador.color;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ColorValueList extends ArrayList
{
    private ArrayList<ColorValue> colors = new ArrayList<ColorValue>();
    
    /**
     * Computes X = Y·x/y, Y, and Z = Y·(1−x−y)/y; luminance 1 with x = y = 1/3 gives 1, 1, 1. A y
     * of 0 yields infinity or NaN, and the Yxy z field is not read.
     */
    public static ColorValue yxyToXyz( YxyColorValue yxyColor )
    {
        double YY = yxyColor.getLuminance();
        double x = yxyColor.getX();
        double y = yxyColor.getY();
        double scale = YY / y;
        
        return (new XyzColorValue(scale * x, YY, scale * (1.0 - x - y)));
    }
    
    /**
     * Every element must be a YxyColorValue, or the cast throws; an empty list gives an empty
     * list.
     */
    public static ColorValueList toXyzList(ColorValueList list)
    {
        ColorValueList newList = new ColorValueList();
        Iterator it = list.iterator();
        
        while (it.hasNext())
        {
            YxyColorValue yxyColor = (YxyColorValue)it.next();
            ColorValue xyzColor = ColorValueList.yxyToXyz(yxyColor);
            newList.addColorValue(xyzColor);
        }
        
        return newList;
    }
    
    public ColorValueList()
    { }
    
    /**
     * A bad index throws from the mirror removal before either list changes; the returned element
     * comes from the ArrayList.
     */
    public ColorValue removeAt(int index)
    {
        ColorValue colorValue = null;
        this.colors.remove(index);
        colorValue = (ColorValue)super.remove(index);
        return colorValue;
    }
    
    public void insertAt(int index, ColorValue colorValue)
    {
        this.colors.add(index, colorValue);
        super.add(index, colorValue);
    }
    
    public boolean addColorValue(ColorValue colorValue)
    {
        this.colors.add(colorValue);
        return super.add(colorValue);
    }
    
    /**
     * Concatenates coordinates in list order: RGB 1, 2, 3 and 4, 5, 6 give six values, and mixed
     * spaces simply add their own counts, such as 4 for Yxy plus 3.
     */
    public double[] toDoubleArray()
    {
        ArrayList<Double> list = new ArrayList<Double>();
        int count = this.colors.size();
        ColorValue colorValue = null;
        double[] retValue;
        
        for (int i = 0; i < count; i++)
        {
            colorValue = this.colors.get(i);
            for (int j = 0; j < colorValue.getComponentCount(); j++)
            {
                list.add(colorValue.getCoordinates()[j]);
            }
        }
            
        count = list.size();
        retValue = new double[count];
        for (int i = 0; i < count; i++)
        {
            retValue[i] = list.get(i);
        }
        
        return retValue;
    }
    
    public int size()
    {
        return this.colors.size();
    }
    
    @Override
    public void add(int index, Object object)
    { this.insertAt(index, (ColorValue)object); }
    
    @Override
    public boolean add(Object object)
    { return this.addColorValue((ColorValue)object); }
    
    @Override
    public boolean addAll(int index, Collection collection)
    { 
        this.colors.addAll(index, collection);
        return super.addAll(index, collection); }
    
    @Override
    public boolean addAll(Collection collection)
    {
        this.colors.addAll(collection);
        return super.addAll(collection); }
    
    @Override
    public Object set(int index, Object object)
    {
        this.colors.set(index, (ColorValue)object);
        return super.set(index, object); }
    
    @Override
    public void clear()
    {
        this.colors.clear();
        super.clear();
    }
    
    @Override
    public Object remove(int index)
    { return this.removeAt(index); }
    
    /**
     * Each list drops its first element equal under ColorValue.equals, so among duplicates only
     * one is removed per call.
     */
    @Override
    public boolean remove(Object object)
    {
        this.colors.remove(object);
        return super.remove(object);
    }
}
