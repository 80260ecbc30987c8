/*
 * Turns a 351-sample spectrum into a Yxy colour. Each sample is multiplied by a stored correction
 * factor, and the corrected spectrum is weighted by three 351-value CMF rows to give XYZ. XYZ is
 * then normalised to chromaticity. loadCorrection must run first unless computeColor is given its
 * own factors.
 */
package com.sdk.i1d3.android.fendador;

import com.fendador.color.YxyColorValue;

class CmfTable
{
	private final int size = 351;
	
	double[] correction;
	boolean hasCorrection;
	byte[] buffer;
	
	CmfTable()
	{
		correction = new double[size];
		buffer = new byte[64];
	}
	
	/**
	 * Y becomes the luminance, and x, y and z are each divided by X+Y+Z; XYZ (2, 3, 5) gives 0.2,
	 * 0.3, 0.5. A zero sum gives NaN or infinity rather than throwing.
	 */
	private YxyColorValue normalize(ColorTypes.Tristimulus xyz, YxyColorValue color)
	{
		double sum = xyz.x + xyz.y + xyz.z;

		color.setLuminance(xyz.y);
		color.setX(xyz.x / sum);
		color.setY(xyz.y / sum);
		color.setZ(xyz.z / sum);

		return color;
	}
	
	public ColorResult computeColor(double[] unmappedData, double[] outData, int size, YxyColorValue color, double[] correctionFactors)
	{
		int i = 0;

		if ((correctionFactors == null) && (!hasCorrection))
		{
			return new ColorResult(ErrorCode.ERR_NO_CORRECTION_FILE);
		}

		if (correctionFactors != null)
		{
			// Caller factors replace the stored reference; they are not copied.
			correction = correctionFactors;
		}

		if ((unmappedData == null) || (outData == null) || (color == null))
		{
			return new ColorResult(ErrorCode.ERR_NULL_POINTER);
		}

		if (size != this.size)
		{
			return new ColorResult(ErrorCode.ERR_BAD_PARAMETER);
		}

		// outData may be the same array as unmappedData, because each sample is read before it is
		// written.
		for (i = 0; i < size; i++)
		{
			outData[i] = unmappedData[i] * correction[i];
		}

		ColorTypes.Tristimulus sums = new ColorTypes().new Tristimulus();

		sums.x = 0;
		sums.y = 0;
		sums.z = 0;

		for (i = 0; i < size; i++)
		{
			// The CMF data is laid out as three consecutive rows of 351: X at i, Y at 351 + i and
			// Z at 702 + i.
			sums.x += outData[i] * I1Display.jniGetCMFData()[i];
			sums.y += outData[i] * I1Display.jniGetCMFData()[(1 * this.size) + i];
			sums.z += outData[i] * I1Display.jniGetCMFData()[(2 * this.size) + i];
		}

		color = normalize(sums, color);

		return new ColorResult(outData, color, ErrorCode.NO_ERROR);

	}
	
	/**
	 * Copies size factors into the 351-element array, so a size above 351 throws. hasCorrection is
	 * set even for a size of 0.
	 */
	public void loadCorrection(double[] correctionFactors, int size)
	{
		int i = 0;

		for (i = 0; i < size; i++)
		{
			correction[i] = correctionFactors[i];
		}

		hasCorrection = true;
	}
}
