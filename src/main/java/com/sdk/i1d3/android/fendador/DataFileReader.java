/*
 * Reads one display-family calibration data file, stored little-endian, from an Android raw
 * resource. It fills a header, a list of display records and optional correction factors. read()
 * checks the header magic, then reads recordCount 128-byte records and checks each record's
 * signature. When the header's spectralFlag is 1, each record is followed by a 28-byte spectral
 * header and its samples. A trailing 92-byte correction block is read if it is present. If
 * correction is requested, each record's spectrum is corrected in place through CmfTable and its
 * colour recomputed. loaded blocks a second read until close() resets the state.
 */
package com.sdk.i1d3.android.fendador;

import android.content.res.Resources;

import com.fendador.color.YxyColorValue;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

class DataFileReader
{
	/**
	 * Fields are in file order. readHeader decodes 588 of the 600 header bytes: 32 for magic,
	 * version, revision and timestamp, the text blocks, two ints, four shorts, three doubles and
	 * flags.
	 */
	public class FileHeader
	{
		public byte[] magic = new byte[16];
		public int version;
		public int revision;
		public long timestamp;
		public byte[] name = new byte[64];
		public byte[] description = new byte[256];
		public DisplayTechnology technology;
		public int recordCount;
		public byte[] serialNumber = new byte[64];
		public byte[] model = new byte[64];
		public byte[] notes = new byte[64];
		public short shortA, shortB, shortC, spectralFlag;
		public double scaleA, scaleB, scaleC;
		public int flags;
		public Reserved reserved = new Reserved();
	}

	public class Reserved
	{
		public byte[] bytes = new byte[16];
	}

	/**
	 * readRecord parses 119 of the 128 record bytes: a 16-byte signature, 64 data bytes, three
	 * shorts, a flag byte and four doubles for the colour.
	 */
	public class DataRecord
	{
		public byte[] signature = new byte[16];
		public byte[] data = new byte[64];
		public Triplet triplet = new Triplet();
		public SpectralHeader spectral = new SpectralHeader();
		public byte flag;
		public YxyColorValue color;
	}

	public class Triplet
	{
		public short first, second, third;
	}

	/**
	 * Comes from a 28-byte block: the 16-byte signature and an int count are parsed, and count
	 * doubles follow it in the stream.
	 */
	public class SpectralHeader
	{
		public byte[] signature = new byte[16];
		public int count;
		public double[] values;
	}

	/**
	 * Comes from a 92-byte block: a 16-byte signature, 64 data bytes and an int count, followed in
	 * the stream by count doubles.
	 */
	public class CorrectionData
	{
		public byte[] signature = new byte[16];
		public byte[] data = new byte[64];
		public int count;
		public double[] values;
	}

	public class ReadResult
	{
		public FileHeader header;
		public StatusCode status; // Status or reason for fail
		
		/**
		 * header is null when the result is built from a status alone.
		 */
		ReadResult(FileHeader fileHeader, StatusCode statusCode)
		{
			header = fileHeader;
			status = statusCode;
		}
		
		ReadResult(StatusCode statusCode)
		{
			header = null;
			status = statusCode;
		}
	}

	/**
	 * Byte sizes of the fixed blocks read from the stream.
	 */
	private final int headerSize = 600;
	private final int recordSize = 128;
	private final int spectralSize = 28;
	private final int unusedSize1 = 6;
	private final int unusedSize2 = 4;
	private final int correctionSize = 92;

	boolean enabled = false;

	/**
	 * Set by readSpectralHeader from the most recent spectral count. When true, the file stores
	 * 401 samples of which 351 are kept, and read() skips the other 50.
	 */
	private boolean extendedSpectrum = true;

	/**
	 * Set only after the magic check passes, and the loops in read() and applyCorrection take
	 * recordCount from it.
	 */
	FileHeader header;
	/**
	 * Records accumulate here until reset clears them.
	 */
	ArrayList<DataRecord> records = new ArrayList<DataRecord>();
	/**
	 * Null until a correction block with a valid signature is read; the constructor discards the
	 * initialiser's object.
	 */
	CorrectionData correction = new CorrectionData();
	double[] scratch = null;
	boolean loaded = false;
	/**
	 * Performs the spectral correction and keeps the loaded factors after reset.
	 */
	CmfTable cmfTable = new CmfTable();

	public DataFileReader()
	{
		correction = null;
		scratch = null;
		loaded = false;
	}

	/**
	 * Reads 600 bytes and decodes them little-endian in field order. A short read leaves the
	 * remaining bytes zero, and an IOException is ignored, so the partly filled header is
	 * returned.
	 */
	private FileHeader readHeader(DataInputStream dataInput)
	{
		FileHeader fileHeader = new FileHeader();
		byte[] data = new byte[headerSize];
		ByteBuffer buf;

		try
		{
			dataInput.read(data, 0, headerSize);

			buf = ByteBuffer.wrap(data);
			buf.order(ByteOrder.LITTLE_ENDIAN);

			// Read data items into structure

			buf.get(fileHeader.magic, 0, fileHeader.magic.length);
			
			fileHeader.version = buf.getInt();
			
			fileHeader.revision = buf.getInt();
			
			fileHeader.timestamp = buf.getLong();
			
			buf.get(fileHeader.name, 0, fileHeader.name.length);
			
			buf.get(fileHeader.description, 0, fileHeader.description.length);
			
			fileHeader.technology = DisplayTechnology.fromValue(buf.getInt());
			
			fileHeader.recordCount = buf.getInt();
			
			buf.get(fileHeader.serialNumber, 0, fileHeader.serialNumber.length);
			
			buf.get(fileHeader.model, 0, fileHeader.model.length);
			
			buf.get(fileHeader.notes, 0, fileHeader.notes.length);
			
			fileHeader.shortA = buf.getShort();
			
			fileHeader.shortB = buf.getShort();
			
			fileHeader.shortC = buf.getShort();
			
			fileHeader.spectralFlag = buf.getShort();
			
			fileHeader.scaleA = buf.getDouble();
			
			fileHeader.scaleB = buf.getDouble();
			
			fileHeader.scaleC = buf.getDouble();
			
			fileHeader.flags = buf.getInt();
					
			buf.get();// Don't care about remaining reserved bytes
		}

		catch (IOException e)
		{			
		}

		return fileHeader;
	}

	private SpectralHeader readSpectralHeader(byte[] data)
	{
		SpectralHeader specHeader = new SpectralHeader();	

		// Convert spectral header bytes into structure

		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		buffer.get(specHeader.signature, 0, specHeader.signature.length);

		specHeader.count = buffer.getInt();
		
		// A count of 401 is reduced to 351 and sets extendedSpectrum, so only the first 351 values
		// of such files are kept. Any other count is kept as it is.
		if (specHeader.count == 401)
		{
			extendedSpectrum = true;
			specHeader.count = 351;
		}
		else
		{
			extendedSpectrum = false;
		}

		specHeader.values = new double[specHeader.count];
		specHeader.values = null;

		return specHeader;
	}

	private void clearCorrection(CorrectionData correction)
	{		
	}

	private void clearRecords(ArrayList<DataRecord> records)
	{
		this.records.clear();
	}

	/**
	 * Decodes a record little-endian from the byte array alone. The four doubles after the flag go
	 * to the YxyColorValue constructor in stored order, and spectral is left for read() to fill.
	 */
	private DataRecord readRecord(byte[] data)
	{
		DataRecord record = new DataRecord();

		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		buffer.get(record.signature, 0, record.signature.length);

		buffer.get(record.data, 0, record.data.length);

		record.triplet = new Triplet();
		record.triplet.first = buffer.getShort();
		record.triplet.second = buffer.getShort();
		record.triplet.third = buffer.getShort();

		record.flag = buffer.get();

		double l,x,y,z;
		l = buffer.getDouble();
		x = buffer.getDouble();
		y = buffer.getDouble();
		z = buffer.getDouble();

		record.color = new YxyColorValue(l, x, y, z);
		record.spectral = new SpectralHeader();

		buffer.get(); // Don't care about remaining reserved bytes

		return record;
	}

	/**
	 * Parses only the head of the block; read() reads the count doubles that follow.
	 */
	private CorrectionData readCorrection(byte data[])
	{
		CorrectionData correction = new CorrectionData();

		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		buffer.get(correction.signature, 0, correction.signature.length);

		buffer.get(correction.data, 0, correction.data.length);

		correction.count = buffer.getInt();

		return correction;
	}

	/**
	 * Maps the five known .jet file names to their raw resource ids by exact, case-sensitive
	 * match. Any other name returns 0, which is not a valid Android resource id.
	 */
	public int getFamilyId(String fileName)
	{
		int id = 0;
		
		if (fileName.equals("ccflfamily_07feb11.jet"))
			id = AppResources.RawIds.ccflfamily_07feb11;
		else if (fileName.equals("projectorfamily_07feb11.jet"))
			id = AppResources.RawIds.projectorfamily_07feb11;
		else if (fileName.equals("rgbledfamily_07feb11.jet"))
			id = AppResources.RawIds.rgbledfamily_07feb11;
		else if (fileName.equals("wgccflfamily_07feb11.jet"))
			id = AppResources.RawIds.wgccflfamily_07feb11;
		else if (fileName.equals("wledfamily_07feb11.jet"))
			id = AppResources.RawIds.wledfamily_07feb11;
			
		return id;
	}
	
	
	public ReadResult read(Resources res, String dataPath, int resourceId, FileHeader header, boolean applyCorrectionData)
	{
		FileHeader fileHeader = null;

		// Fail if we've already opened a file
		if (loaded)
			return new ReadResult(StatusCode.ERR_ALREADY_OPEN);
		
		// openRawResource throws Resources.NotFoundException for an unknown id, such as 0 from
		// getFamilyId, and read() does not catch it.
		DataInputStream dataInput = new DataInputStream(res.openRawResource(resourceId));

		fileHeader = new FileHeader();
		
		// Consumes the first 600 bytes, leaving the stream positioned at the first record.
		fileHeader = readHeader(dataInput);		

		// Make sure the file header has a valid magic string
		String magic = new String(fileHeader.magic);
		// trim drops the NUL or space padding after the text, so a 16-byte field holding "EDR
		// DATA1" plus padding matches.
		magic = magic.trim();
		if (!magic.equals("EDR DATA1"))
		{
			try
			{
				dataInput.close();
			}
			catch (IOException e)
			{
			}
			
			// On a bad magic the partly decoded header is returned with ERR_HEADER, and
			// this.header and loaded keep their previous values.
			return new ReadResult(fileHeader, StatusCode.ERR_HEADER);
		}
		
		// Copy header into local data structure
		this.header = fileHeader;

		DataRecord record = new DataRecord();
		SpectralHeader specHeader = new SpectralHeader();
		CorrectionData corrHeader = new CorrectionData();

		// Read data records		
		for (int i = 0; i < this.header.recordCount; i++)
		{
			// Read record header
			byte data[] = new byte[recordSize];

			// A short record read ends the load with ERR_DATA. Records already added stay in
			// this.records and loaded stays false.
			try
			{
				// Check for I/O error reading record header
				if (dataInput.read(data, 0, recordSize) != recordSize)
				{
					dataInput.close();
					return new ReadResult(StatusCode.ERR_DATA);
				}
			}
			catch (IOException e)
			{
			}

			// The whole record was already read into data, so the stream now sits just after it.
			record = readRecord(data);
			
			// Make sure this is a valid data record signature
			String signature = new String(record.signature);
			signature = signature.trim();
			
			if (!signature.equals("DISPLAY DATA"))
			{
				try
				{
					dataInput.close();
				}
				catch (IOException e)
				{
				}
				
				return new ReadResult(StatusCode.ERR_DATA_SIGNATURE);
			}

			// Read the spectral data if there is any

			record.spectral.values = null;

			// The header does not change inside the loop, so either every record carries a
			// spectral block or none does.
			if (this.header.spectralFlag == 1)
			{
				// Read in spectral record header
				byte spectralData[] = new byte[spectralSize];

				try
				{
					// Check for I/O error reading spectral header
					if (dataInput.read(spectralData, 0, spectralSize) != spectralSize)
					{
						dataInput.close();
						return new ReadResult(StatusCode.ERR_DATA);
					}
				}
				catch (IOException e)
				{
				}

				specHeader = readSpectralHeader(spectralData);
				
				// Check the spectral header signature
				signature = new String(specHeader.signature);
				signature = signature.trim();
				if (!signature.equals("SPECTRAL DATA"))
				{
					try
					{
						dataInput.close();
					}
					catch (IOException e)
					{
					}
					
					return new ReadResult(StatusCode.ERR_SPECTRAL_DATA_SIGNATURE);
				}

				specHeader.values = null;
				record.spectral = specHeader;

				// Read in spectral data if there is any
				int count = specHeader.count;
								
				double[] values = new double[count];
				int j = 0;
				double value = 0;
			
				for (j = 0; j < count; j++)
				{
					// Check for I/O error reading spectral data					
					try
					{
						// DataInputStream reads big-endian, so the bytes are reversed to decode
						// the file's little-endian doubles.
						value = Double.longBitsToDouble(Long.reverseBytes(dataInput.readLong()));

						values[j] = value;
					}
					catch (IOException e)
					{
					}
				}

				if (j != specHeader.count)
				{
					return new ReadResult(StatusCode.ERR_DATA);
				}

				specHeader.values = values;
				record.spectral.values = specHeader.values;
				
				// Skip the 50 values beyond the 351 that are kept
				if (extendedSpectrum)
				{
					// These values are discarded, so their byte order does not matter here.
					for (j=0; j < 50; j++)
					{
						try
						{
							value = dataInput.readDouble();						
						}
						catch (IOException e)
						{
						}
					}
				}
				
			}

			if (record != null)
				this.records.add(record);
		} // Read Records Loop

		// Read data correction data

		// Check for I/O error reading correction header
		byte corrData[] = new byte[correctionSize];

		try
		{
			// The correction block is optional. If fewer than 92 bytes remain, no correction is
			// loaded and read still returns OK.
			if (dataInput.read(corrData, 0, correctionSize) == correctionSize)
			{
				corrHeader = readCorrection(corrData);
				
				// Check for valid signature string
				String signature = new String(corrHeader.signature);
				signature = signature.trim();
								
				if (!signature.equals("CORRECTION DATA"))
				{
					try
					{
						dataInput.close();
					}
					catch (IOException e)
					{
					}
					
					return new ReadResult(StatusCode.ERR_SPECTRAL_DATA_SIGNATURE);
				}

				// Only count, data and values are kept; the signature is checked but not stored.
				correction = new CorrectionData();	
				
				correction.values = null;

				// Copy data from correction header to correction structure
				correction.count = corrHeader.count;

				// Copy over correction data

				correction.data = corrHeader.data;

				// Read correction factors

				int count = corrHeader.count;

				double[] values = new double[count];

				int j = 0;
				double value = 0;

				for (j = 0; j < count; j++)
				{
					// Check for I/O error reading correction factors

					value = Double.longBitsToDouble(Long.reverseBytes(dataInput.readLong()));
					values[j] = value;
				}

				if (j != corrHeader.count)
				{
					return new ReadResult(StatusCode.ERR_DATA);
				}

				correction.values = values;
			}

			dataInput.close();

		}

		catch (IOException e)
		{
		}
		
		fileHeader = this.header;
		// loaded is set only on this path, which includes files with no correction block.
		loaded = true;
		
		// Correction runs only when it is requested and factors were actually read.
		if (applyCorrectionData && (correction != null) && (correction.values != null))
		{
			applyCorrection(this.header, records, correction);
		}

		return new ReadResult(fileHeader, StatusCode.OK);
	}

	/**
	 * Works on the reader's own header, records and correction fields. Without spectral data it
	 * returns OK and changes nothing. Otherwise it loads the factors into cmfTable, multiplies
	 * each record's spectrum by them in place, and replaces the record's colour with the Yxy
	 * computed from the corrected spectrum.
	 */
	StatusCode applyCorrection(FileHeader header, ArrayList<DataRecord> records, CorrectionData correction)
	{
		ColorResult result = null;

		if (this.header.spectralFlag != 1)
			return StatusCode.OK;

		cmfTable.loadCorrection(this.correction.values, this.correction.count);

		int i = 0;

		for (i = 0; i < this.header.recordCount; i++)
		{
			DataRecord rec = this.records.get(i);

			// With null factors, computeColor uses the factors loaded above. The same array is
			// both input and output, and rec.color is updated and handed back.
			result = cmfTable.computeColor(rec.spectral.values, rec.spectral.values, rec.spectral.count, rec.color, null);

			this.records.get(i).spectral.values = result.getValues();
			this.records.get(i).color = result.getColor();
		}

		return StatusCode.OK;
	}

	/**
	 * @brief close and reset the file reader if a file is loaded
	 */
	public void close()
	{
		if (!loaded)
		{
			return;
		}

		reset();

		loaded = false;
	}

	/**
	 * @brief clear the records and release the correction data
	 */
	public void reset()
	{
		clearRecords(records);

		if (scratch != null)
		{
			scratch = null;
		}

		// Nulling correction means a later read starts without the previous factors, although
		// cmfTable still holds the ones it loaded.
		if (correction != null)
		{
			clearCorrection(correction);
			correction = null;
		}
	}
}
