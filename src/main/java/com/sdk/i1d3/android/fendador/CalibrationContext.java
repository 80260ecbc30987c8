/*
 * Plain data holders for calibration entries, device state and spectra, declared as inner classes
 * of CalibrationContext. None of them has behaviour beyond allocating its fields. Because they are
 * non-static inner classes, each instance needs an enclosing CalibrationContext, which is why
 * callers write new CalibrationContext().new SpectrumBuffer(). The sizes are fixed here: 64
 * entries per table, 8 slots per device state, 4 values per per-channel array and 3×3 matrices.
 * The spectrum holds 351 samples, the length CmfTable.computeColor accepts.
 */
package com.sdk.i1d3.android.fendador;

public class CalibrationContext
{
	/**
	 * One calibration table entry. Its byte arrays are preallocated at fixed capacity (64, 32, 8
	 * or 512 bytes), so writing past those lengths throws ArrayIndexOutOfBoundsException.
	 */
	public class Entry
	{
		public DisplayType displayType;
	    public CalibrationSource source;
	    public byte[] label = new byte[64];
	    public byte[] comment = new byte[64];
	    public byte[] typeName = new byte[64];
	    public byte[] serialNumber = new byte[32];
	    public byte[] id = new byte[8];
	    public byte[] tag = new byte[8];
	    public long timestamp;
	    public byte[] payload = new byte[512];
	    public short flags;
	}
	
	public class EntryTable
	{
		/**
		 * Holds 64 null references; no Entry objects are created here, so callers must fill a slot
		 * before using it.
		 */
		public Entry[] entries = new Entry[64];
	}
	
	/**
	 * A subclass of the outer class that adds a 3×3 matrix. As an inner class extending its own
	 * outer class, each instance also carries a reference to an enclosing CalibrationContext.
	 */
	public class ExtendedContext extends CalibrationContext
	{
		public double[][] matrix;
		
        public ExtendedContext()
        {
            matrix = new double[3][3];
        }
	}
	
	public class DeviceState
	{
		public ExtendedContext[] slots = new ExtendedContext[8];
		
		public short sampleCount;
	    public MeasurementMode measurementMode;
	    public short repeat;
	    public byte mode;
	    public Units units;
	    public byte flagG;
	    public double scaleA;
	    public int count;
	    public byte flagH;
	    public byte flagI;
	    public double ratio;
	    public int interval;
	    public double[] levels;
	    public int[] codes;
	    public double[] offsets;
	    public short[] counts;
	    public long deadline;
	    public double[] weights;
	    public int[] indexes;
	    public double[] factors;
	    public double coordX;
	    public double coordY;
	    public double coordZ;
	    public short level;
	    public double[][] matrixE;
	    public double[][] matrixF;
	    public ColorTypes.Tristimulus tristimulus;
	    public byte flagJ;
	    public short flagK;
	    public ColorTypes.ColorCoordinates coordinates;
	    public ApertureState status;
	    public ConnectionType connection;
	    public byte[] serial;
	    public byte[] deviceKey;
	    public byte[] password;
	    public byte[] buffer;
		
        /**
         * Fills all eight slots and allocates every array and nested object, so a fresh
         * DeviceState has no null fields except measurementMode and units.
         */
        public DeviceState()
        {
            for (int i=0; i<8; i++)
                slots[i] = new ExtendedContext();
            
            levels = new double[4];
            codes = new int[4];
            offsets = new double[4];
            counts = new short[4];
            indexes = new int[4];
            weights = new double[4];
            factors = new double[4];
            matrixE = new double[3][3];
            matrixF = new double[3][3];
            // Tristimulus is an inner class of ColorTypes, so a throwaway ColorTypes instance is
            // created only to serve as its enclosing object.
            tristimulus = new ColorTypes().new Tristimulus();
            coordinates = new ColorTypes().new ColorCoordinates();
            // The defaults are an aperture state of CLOSED and a USB connection.
            status = ApertureState.CLOSED;
            connection = ConnectionType.USB;
            serial = new byte[32];
            deviceKey = new byte[32];
            password = new byte[32];
            buffer = new byte[128];
        }
	}
	
	public class Holder
	{
		/**
		 * Eagerly builds a full DeviceState, including its eight ExtendedContext slots, each with
		 * its own matrix.
		 */
		public DeviceState settings = new DeviceState();
	}
	
	/**
	 * A calibration the device can measure with: the identity, a factory matrix,
	 * the generic CMF, a generic display family or a user supplied file.
	 */
	public class CalibrationEntry
	{
		public CalibrationSource source;
		public DisplayType displayType;
		public long timestamp;
		public byte[] data = new byte[64];
		/**
		 * idBytes is the only array here left unallocated, so it is null until assigned.
		 */
		public byte[] idBytes;
		public byte[] idPrefix = new byte[64];
		public byte[] idSuffix = new byte[64];
		public byte[] idBuffer = new byte[128];
		public short index;
	}
	
	public class CalibrationList
	{
		/**
		 * Like EntryTable, this starts as 64 null slots.
		 */
		public CalibrationEntry[] entries = new CalibrationEntry[64];
	}
	
	/**
	 * The state of the opened device: identification, measurement settings,
	 * the last raw counts and the matrices that turn them into XYZ.
	 */
	public class DeviceHolder
	{
		public DeviceContext state = new DeviceContext();
	}
	
	/**
	 * Unlike DeviceState, the arrays here are allocated by field initialisers. connectionType,
	 * productName, firmwareVersion, firmwareDate, luminanceUnit and measurementMode start null.
	 */
	public class DeviceContext
	{
		public ApertureState status = ApertureState.CLOSED;
		public ConnectionType connectionType;
		public int timeout;
		public short firmwareRevision;
		public short deviceModel;
		public byte passwordResult;
		public byte[] productName;
		public byte[] firmwareVersion;
		public byte[] firmwareDate;
		public int settingsVersion;
		public short checksum;
		public Units luminanceUnit;
		public MeasurementMode measurementMode;
		public double integrationTime;
		public int integrationCount;
		public double scaleFactor;
		public double countLimit;
		public double darkThreshold;
		public double darkRatio;
		public int averageCount;
		public short[] exposureCounts = new short[4];
		public int[] measured = new int[4];
		public int[] samples = new int[4];
		public double[] ratios = new double[4];
		public double[] periods = new double[4];
		public double[] adjustedPeriods = new double[4];
		public double[] offsets = new double[4];
		public ColorTypes.Tristimulus xyz = new ColorTypes().new Tristimulus();
		public ColorTypes.ColorCoordinates yxy = new ColorTypes().new ColorCoordinates();
		public double[][] matrixE = new double[3][3];
		public double[][] matrixF = new double[3][3];
		public byte ledMode;
		public byte ledRed;
		public byte ledGreen;
		public byte ledBlue;
	}
	
	public class SpectrumBuffer
	{
		/**
		 * 351 doubles, the same length as each row of CmfMatrices.matrixA and the spectrum size
		 * CmfTable.computeColor requires.
		 */
		public double[] values = new double[351];
		
		public SpectrumBuffer()
        {
			values = new double[351];
        }
	}
}
