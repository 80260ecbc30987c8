/*
 * Bundles a computeColor outcome: a status plus, on success, the corrected spectrum and the
 * colour. The status-only constructor leaves values and color null.
 */
package com.sdk.i1d3.android.fendador;

import com.fendador.color.YxyColorValue;

class ColorResult
{
	private double[] values;
	private YxyColorValue color;
	private ErrorCode status;
	
	public ColorResult(ErrorCode nStatus)
	{		
		setStatus(nStatus);
	}
	
	public ColorResult(double[] nValues, YxyColorValue nColor, ErrorCode nStatus)
	{		
		setStatus(nStatus);
	    setColor(nColor);
	    setValues(nValues);
	}
	
	public void setStatus(ErrorCode nStatus)
	{
	    status = nStatus;
	}
	
	public void setColor(YxyColorValue nColor)
	{
	    color = nColor;
	}
	
	public void setValues(double[] nValues)
	{
	    values = nValues;
	}
	
	public double[] getValues()
	{
		return values;
	}
	
	public YxyColorValue getColor()
	{
		return color;
	}
}
