/*
 * Fetches a flat array of display patch values from ProfileManager2 for the given gray patch and
 * primary level counts, and regroups it three numbers at a time into a list of RGB color values.
 */
package com.fendador.colortrue.profile;

import com.fendador.color.ColorSpace;
import com.fendador.color.ColorValueList;
import com.fendador.color.RgbColorValue;

public class ColorSpaceFactory 
{
	public ColorSpaceFactory()
	{
	}
	
	public static ColorValueList createFromDisplay(int grayPatches, int primaryLevels)
	{
		double[] displayValues = ProfileManager2.getDisplayProfilePatches(grayPatches, primaryLevels);
		return buildFromValues(displayValues, ColorSpace.RGB);
		
	}
	
	private static ColorValueList buildFromValues(double[] values, ColorSpace space)
	{
		ColorValueList result = new ColorValueList();
		
		// Each step takes one triple, so 9 values give 3 colors; a length not divisible by 3
		// throws ArrayIndexOutOfBoundsException on the last partial triple.
		for (int i = 0; i < values.length; i = i+3)
		{
			double[] tmpColor = new double[3];
			tmpColor[0] = values[i+0];
			tmpColor[1] = values[i+1];
			tmpColor[2] = values[i+2];
			
			result.addColorValue(new RgbColorValue(tmpColor));
		}
		
		return result;
	}
}
