package com.fendador.colortrue.profile;

import java.lang.ref.WeakReference;

public class DitherTable {
	public static int LARGE_BUFFER = 1024;
	public static int SMALL_BUFFER = 64;
	public static int NOISE_WIDTH = 16*16;
	public static int NOISE_HEIGHT = 256;
	
	byte[] data;
	
	DitherTable(byte[] data,int width, int height){
		this.data=data;
	}
	
	static
	{
		generateTable();
	}
	
	private static WeakReference<byte[]> cachedTable;
	private static byte[] generateTable()
	{
		// Range: RG in 0.0,1.0
		byte[] rg2dTable = new byte[262144];
		// build up lookup table with pairs of 8-bit random numbers
		for (int i = 0; i < 131072; i++)
		{
			// Pair of numbers lie on a normal distribution
			double u1 = 1.0 - Math.random();
			double u2 = Math.random();
			double f1 = Math.sqrt(-2.0 * Math.log(u1));
			double u2Scaled = 6.283185307 * u2;
			double d1 = f1 * Math.cos(u2Scaled);
			double d2 = f1 * Math.sin(u2Scaled);
			// Mapping d to the [0.0, 1.0] interval
			d1 = d1 * 0.5 + 0.5;
			d1 = Math.min(Math.max(d1, 0.0), 1.0);
			d2 = d2 * 0.5 + 0.5;
			d2 = Math.min(Math.max(d2, 0.0), 1.0);
			// Mapping d from [0.0, 1.0] to [0, 255] range
			int tableIndex = i * 2;
			rg2dTable[tableIndex] = (byte)((255 * d1) + 0.5);
			// every odd entry has its second component fixed at 255
			if(i%2==1)
				rg2dTable[tableIndex + 1] = (byte)255;
			else
				rg2dTable[tableIndex + 1] =(byte)((255 * d2) + 0.5);
		}
		cachedTable = new WeakReference<byte[]>(rg2dTable);

		return rg2dTable;
	}
	
	public byte[] getData() {
		return data;
	}
	
	public byte[] getTable()
	{
		// Check to see if we have a cached version
		if (cachedTable != null && cachedTable.get() != null)
			return cachedTable.get();
		else
			return generateTable();
	}
	
}
