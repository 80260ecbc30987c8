/*
 * Holds plain, mutable data holders for calibration contents. Each Block class has a Record twin
 * with the same fields. CalibrationBlock and CalibrationRecord each allocate all of their nested
 * header, spectrum and matrix holders up front, so callers can fill in fields without null checks.
 * There are no methods here. SettingsRecord is the only static nested class. Every other holder is
 * an inner class, so it must be created through an existing CalibrationData instance, for example
 * data.new CalibrationRecord().
 */
package com.sdk.i1d3.android.fendador;

import java.io.Serializable;

class CalibrationData {

    /**
     * With these values, MAX_BUFFER_SIZE spans exactly 32 units of BLOCK_SIZE (8192 / 256). Both
     * fields are static but not final.
     */
    public static int MAX_BUFFER_SIZE = 8192;
    public static int BLOCK_SIZE = 256;

    /**
     * Because it is static, it can be built without a CalibrationData instance. Its arrays start
     * zero-filled with lengths 3, 20 and 10.
     */
    public static class SettingsRecord implements Serializable {
        public int version;
        public int[] indices = new int[3];
        public byte[] identifier = new byte[20];
        public byte[] label = new byte[10];
    }

    public class HeaderRecord {
        public long timestamp;
        public byte[] data = new byte[25];
        public byte flag = 0;
    }

    public class HeaderBlock {
        public long timestamp;
        public byte[] data = new byte[25];
        public byte flag;
    }

    public class MatrixRecord {
        public long timestamp;
        public MeasurementMode mode;
        public byte[] data = new byte[25];
        /**
         * A 3x3 grid that is zero-filled until set. The mode field stays null until it is
         * assigned.
         */
        public float values[][] = new float[3][3];
    }

    public class MatrixBlock {
        public long timestamp;
        public MeasurementMode mode;
        public byte[] data = new byte[25];
        public float values[][] = new float[3][3];
    }

    public class SpectrumRecord {
        /**
         * Created with 351 entries, each set to 0.0f.
         */
        public float[] values = new float[351];
    }

    public class SpectrumBlock {
        public float[] values = new float[351];
    }

    public class CalibrationBlock {
        public byte[] rawBuffer = new byte[40];
        public byte[] rawHeader = new byte[20];

        public byte mode;
        public byte flags;
        public short endIndex;
        public short startIndex;

        public HeaderBlock header = new HeaderBlock();
        public HeaderBlock trailer;
        public SpectrumBlock spectra[] = new SpectrumBlock[3];

        public SpectrumBlock reference;
        public MatrixBlock matrixA;
        public MatrixBlock matrixB;
        public MatrixBlock matrixC;
        public MatrixBlock matrixD;

        /**
         * Allocates the trailer, the reference, all three spectra and the four matrices, so every
         * nested holder is non-null after construction. The header is already created by its field
         * initializer.
         */
        public CalibrationBlock() {
            for (int k = 0; k < 3; k++) {
                spectra[k] = new SpectrumBlock();
            }
            trailer = new HeaderBlock();
            reference = new SpectrumBlock();
            matrixA = new MatrixBlock();
            matrixB = new MatrixBlock();
            matrixC = new MatrixBlock();
            matrixD = new MatrixBlock();
        }
    }

    public class CalibrationRecord implements Serializable {
        public byte[] rawBuffer;
        public byte[] rawHeader;
        public byte mode;
        public byte flags;
        public short endIndex;
        public short startIndex;

        public HeaderRecord header = new HeaderRecord();
        public HeaderRecord trailer = new HeaderRecord();
        public SpectrumRecord spectra[] = new SpectrumRecord[3];
        public SpectrumRecord reference;
        public MatrixRecord matrixA;
        public MatrixRecord matrixB;
        public MatrixRecord matrixC;
        public MatrixRecord matrixD;

        /**
         * Mirrors the CalibrationBlock constructor, including the raw buffers of 40 and 20 bytes.
         * Here header and trailer both come from their field initializers.
         */
        public CalibrationRecord() {
            for (int k = 0; k < 3; k++) {
                spectra[k] = new SpectrumRecord();
            }

            reference = new SpectrumRecord();
            rawBuffer = new byte[40];
            rawHeader = new byte[20];
            matrixA = new MatrixRecord();
            matrixB = new MatrixRecord();
            matrixC = new MatrixRecord();
            matrixD = new MatrixRecord();
        }
    }
}
