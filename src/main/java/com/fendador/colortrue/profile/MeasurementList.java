/*
 * Keeps at most one color value per color space, replacing the old entry on addMeasurement.
 */
package com.fendador.colortrue.profile;

import com.fendador.color.ColorValue;

import java.util.ArrayList;

class MeasurementList 
{
	ArrayList<ColorValue> measurements;
	
	public MeasurementList(ColorValue entry) 
	{
		measurements = new ArrayList<>();
		
		measurements.add(entry);
	}

	public void addMeasurement(ColorValue value) 
	{
		for (ColorValue tempValue : measurements) 
		{
			if (value.getSpace() == tempValue.getSpace()) 
			{
				// Removing inside the for-each works only because break exits before the iterator
				// advances.
				measurements.remove(tempValue);
				
				break;
			}
		}
		measurements.add(value);
	}
}
