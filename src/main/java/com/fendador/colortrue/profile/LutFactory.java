package com.fendador.colortrue.profile;

import com.fendador.mobilesdks.BabyPrism;

class LutFactory 
{
	private static ByteArrayLruCache lutCache = new ByteArrayLruCache(2000*1024);
	private static ByteArrayLruCache smallCache = new ByteArrayLruCache(4*1024);
	private static BabyPrism prism = new BabyPrism();
    
	protected static byte[] createLutWithPrinter(InputProfile inputProfile, PrinterSettings printerProfile, byte[] lut, int width, int height, int bytesPerRowIn, int sizeOfPixelDataOut, int bytesPerRowOut, byte[] pixelDataOut, Illuminant intent, int reverseChains, int reverseColors, int interpolation)
	{
		if (printerProfile == null || printerProfile.profile == null)
		{
			new ProfileRecord(inputProfile.path, inputProfile.data, null, null, 0, lut, intent, reverseChains, reverseColors, interpolation);
		} else
		{
			new ProfileRecord(inputProfile.path, inputProfile.data, printerProfile.profile.path, printerProfile.profile.data, printerProfile.renderingIntent.ordinal(), lut, intent, reverseChains, reverseColors, interpolation);
		}

		long begin = System.currentTimeMillis();
		byte[] result = prism.jniTranslateBitmapWithLut(lut, width, lut.length, bytesPerRowIn, sizeOfPixelDataOut, bytesPerRowOut, pixelDataOut, pixelDataOut.length);
		long end = System.currentTimeMillis();
		return result;
	}

	protected static byte[] createLutForProfiles(String description, long desiredSize, String targetSpace, Illuminant renderingIntent, byte[] data, long dataSize, byte[] additionalData, long additionalDataSize, int dataSizePerCoordinate, int preferredLinearChainSize, int dimension)
	{
		new ProfileRecord(description, desiredSize, targetSpace, renderingIntent, data, dataSize, additionalData, additionalDataSize, dataSizePerCoordinate, preferredLinearChainSize, dimension);

		byte[] tmp = prism.jniCreateLutForProfiles(description, desiredSize, targetSpace, data, dataSize, additionalData, additionalDataSize, dataSizePerCoordinate, preferredLinearChainSize, dimension);

		return tmp;
	}
	
	protected static byte[] createSoftproofLut(String description, long desiredSize, String targetSpace, String srcSoftProof, int softproofIntent, Illuminant renderingIntent, byte[] data, long dataSize, byte[] additionalData, long additionalDataSize, int dataSizePerCoordinate, int preferredLinearChainSize, int dimension)
	{
		new ProfileRecord(description, desiredSize, targetSpace, srcSoftProof, softproofIntent, renderingIntent, data, dataSize,
                additionalData, additionalDataSize, dataSizePerCoordinate, preferredLinearChainSize, dimension);
		
		byte[] tmp = prism.jniCreateLutForProfilesWithSoftproof(description, desiredSize, targetSpace, srcSoftProof, softproofIntent, data, dataSize, additionalData, additionalDataSize, dataSizePerCoordinate, preferredLinearChainSize, dimension);
		
		return tmp;
	}
	
	protected static byte[] createLutFromData(byte[] data, int length,
            String colorSpace, Illuminant renderingIntent,
            byte[] additionalData, int additionalDataSize, byte[] additionalData2,
            int additionalDataSize2, int size, int chColors, int dimensions) {
        new ProfileRecord(data, length, colorSpace,
                renderingIntent, additionalData, additionalDataSize, additionalData2,
                additionalDataSize2, size, chColors, dimensions);

        byte[] tmp = prism.jniCreateLutForProfilesWithData(data, length, colorSpace, additionalData, additionalDataSize, additionalData2, additionalDataSize2, size, chColors, dimensions);

        return tmp;
    }

	protected static byte[] createSoftproofLutFromData(byte[] data, int length, String targetSpace, byte[] srcSoftProofData, int srcSoftProofDataLength,
			                  int softproofIntent, Illuminant renderingIntent, byte[] additionalData, int additionalDataSize, byte[] additionalData2,
			                  int additionalDataSize2, int size, int chColors, int dimensions)
	{
		new ProfileRecord(data, length, targetSpace, srcSoftProofData, srcSoftProofDataLength,
                softproofIntent, renderingIntent, additionalData, additionalDataSize, additionalData2,
                additionalDataSize2, size, chColors, dimensions);
		
		byte[] tmp = prism.jniCreateSoftProofLutForProfileAndSoftProfileWithData(data, length, targetSpace,
                srcSoftProofData, srcSoftProofDataLength, softproofIntent, additionalData,
                additionalDataSize, additionalData2, additionalDataSize2, size, chColors, dimensions);
		
		return tmp;
    }
    
	protected static byte[] createSoftproofLutWithData(byte[] data, long desiredSize, String targetSpace, String srcSoftProof, int softproofIntent, Illuminant renderingIntent, byte[] additionalData, long additionalDataSize, byte[] additionalData2, long additionalDataSize2, int size, int chColors, int dimensions)
	{
		new ProfileRecord(data, desiredSize, targetSpace, srcSoftProof, softproofIntent, renderingIntent, additionalData, additionalDataSize,
                  additionalData2, additionalDataSize2, size, chColors, dimensions);
		
		byte[] tmp = prism.jniCreateLutForProfilesWithSoftproofData(data, desiredSize, targetSpace, srcSoftProof, softproofIntent, additionalData, additionalDataSize, additionalData2, additionalDataSize2, size, chColors, dimensions);
		
		return tmp;
	}
}
