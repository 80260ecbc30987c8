/*
 * Holds static working matrices and the dense linear algebra (transpose, multiply, Gauss-Jordan
 * inverse) used to fit a 3×3 matrix that maps one set of three 351-sample curves onto another.
 * Matrices are flat double arrays in row-major order, with their dimensions passed separately.
 * setCmfVector fits matrixD so that matrixD × matrixA approximates the given curves, then replaces
 * matrixA and vectorB with that product. solve fits matrixE against vectorC instead. All this
 * state is static and shared by every instance, so calls interact: setCmfVector both reads and
 * overwrites matrixA, vectorB and vectorH.
 */
package com.sdk.i1d3.android.fendador;

class CmfMatrices
{
	/**
	 * Per-instance arrays of 100 slots. The constructor fills spectrumBuffers and readResults,
	 * while triplets stays all null.
	 */
	CalibrationContext.SpectrumBuffer spectrumBuffers[] = new CalibrationContext.SpectrumBuffer[100];
	DataFileReader.Triplet triplets[] = new DataFileReader.Triplet[100];
	ColorTypes.Tristimulus readResults[] = new ColorTypes.Tristimulus[100];
	DataFileReader dataFileReader = new DataFileReader();
	/**
	 * Three rows of 351 samples. unpackA and setCmfVector copy between this and the flat vectorB,
	 * with row i at offset 351*i.
	 */
	public static double[][] matrixA = new double[3][351];
	/**
	 * 1053 = 3 × 351, the row-major flattening of a 3×351 matrix.
	 */
	public static double[] vectorB = new double[1053];
	public static double[] vectorC = new double[1053];
	/**
	 * 3×3 results stored row-major in 9 elements. weightedSolve returns a newly allocated array
	 * that replaces the one held here.
	 */
	public static double[] matrixD = new double[9];
	public static double[] matrixE = new double[9];
	public static double[] matrixF = new double[9];
	public static double[][] matrixG = new double[3][100];
	public static double[] vectorH = new double[1053];
	
	
	public CmfMatrices()
	{
		for (int i=0; i<100; i++)
		{
			spectrumBuffers[i] = new CalibrationContext().new SpectrumBuffer();
		}
		
		for (int i=0; i<100; i++)
		{
			readResults[i] = new ColorTypes().new Tristimulus();
		}
	}
		
	/**
	 * Copies flat vectorB into matrixA, taking element (i, j) from index 351*i + j; for example,
	 * (1, 0) comes from index 351.
	 */
	public static void unpackA()
	{
		for (int i=0; i<3; i++)
		{
			for (int j=0; j<351; j++)
			{
				CmfMatrices.matrixA[i][j] = CmfMatrices.vectorB[(351 * i) + j];
			}
		}
	}
	
	public static void setCmfVector(double[] cmf)
	{
		
		// pack the matrix a into the vector b
		for (int i=0; i<3; i++)
		{
			for (int j=0; j<351; j++)
			{
				CmfMatrices.vectorB[(351 * i) + j] = CmfMatrices.matrixA[i][j];
			}
		}  // pack
		
		// d = wsolve(a, cmf, d)
     	CmfMatrices.matrixD = CmfMatrices.weightedSolve(cmf, 3, 351, CmfMatrices.vectorB, 3, 351, CmfMatrices.matrixD);
     
     	// vectorB becomes the new 3×351 array D × A. cmf is read as 3×351 row-major, so it needs
     	// at least 1053 values or indexing throws.
     	CmfMatrices.vectorB = CmfMatrices.multiply(CmfMatrices.matrixD, 3, 3, CmfMatrices.vectorB, 3, 351);
	
        for (int i=0; i<3; i++)
		{
			for (int j=0; j<351; j++)
			{
				CmfMatrices.matrixA[i][j] = CmfMatrices.vectorB[(351 * i) + j];
			}
		}  // unpack
        
        // Keeps a reference to the caller's array rather than a copy, so later changes the caller
        // makes to cmf show through vectorH.
        CmfMatrices.vectorH = cmf;
	}
	
	// In-place Gauss-Jordan inversion of a square matrix of the given order
	public static double[] invert(double[] matrix, int order)
	{
    	// Works on a flattened n×n matrix with element (r, c) at n*r + c, overwrites it and
    	// returns the same array.
    	int i, j, k;
    	int n = order;
    	int nm, nn;
    	double temp_data = 0;

    	for (k = 0; k < n; k++)
    	{
        	// Divides the pivot row by the pivot, except the pivot itself, which is replaced by
        	// its reciprocal just after.
        	for (j = 0; j < n; j++)
        	{
            	if (j != k )
            	{
                	nm = ((n * k) + j);
                
                	// Each pivot met must be non-zero for the result to be the inverse. No rows
                	// are swapped, and a zero pivot leaves its row unscaled.
                	if (matrix[(n * k) + k] != 0)
                	{
                    	matrix[nm] = matrix[nm] / matrix[(n * k) + k];
                	}
            	} 
        	}
        
        	if (matrix[(n * k) + k] != 0)
        	{
            	matrix[(n * k) + k] = 1/matrix[(n * k) + k];
        	}
        
        	// Eliminates column k from every other row using the already scaled pivot row. Column
        	// k itself is handled in the next loop.
        	for (i = 0; i < n; i++)
        	{
            	if (i != k)
            	{
                	for (j = 0; j < n; j++)
                	{
                    	if (j != k)
                    	{
                    		matrix[(n * i) + j] -= matrix[(n * k) + j] * matrix[(n * i) + k];
                    	}
                	}	
            	}			
        	}
        
        	// Column k of the other rows becomes minus the old entry times the reciprocal pivot.
        	// For the 1×1 matrix [4] only the reciprocal step runs, giving [0.25].
        	for (i = 0; i < n; i++)
        	{
            	if (i != k)
            	{
                	
                	nm = ((n * i) + k);
                	nn = ((n * k) + k);
                	temp_data = matrix[nm] * matrix[nn];
                
                	matrix[nm]  = -temp_data;
            	}
        	}
    	}
        
    	return matrix;
	}
	
	/**
	 * Returns a new cols×rows array. Input (row, col) at row*cols + col moves to col*rows + row;
	 * for a 3×351 input, element (2, 0) moves from index 702 to index 2.
	 */
	private static double[] transpose(double[] input, int rows, int cols)
	{
    	double[] output = new double[cols * rows];
    	int m = 0;
    	int n = 0;
    	int r = rows;
    	int c = cols;

    	for (int col = 0; col < c; col++)
    	{
        	for (int row = 0; row < r; row++)
        	{
            	m = row * c;
            	n = col;
            	output[col * r + row] = input[m+n];
        	}
    	}
    
    	return output;
	}

	// Returns null if the inner dimensions do not match
	public static double[] multiply(double[] first, int r1, int c1, double[] second, int r2, int c2)
	{		
    	double[] output = new double[r1 * c2];
    
    	int k = 0;
    	int m = 0;
    	int n = 0;	

    	if (c1 == r2)
    	{
        	// Row-by-column product into a new r1×c2 array. Output (i, j) at i*c2 + j is the sum
        	// over k of first[i*c1 + k] * second[k*c2 + j]; a 3×3 by 3×351 product gives 1053
        	// values.
        	for (int i = 0; i < r1; i++)
        	{            
            	for (int j = 0; j < c2; j++)
            	{
                	m = i * c2 + j;
                	output[m]= 0;
                    
                	n = i * c1;
                	
                	for (k = 0; k < c1; k++) 
                	{
                    	output[m] += first[n + k] * second[k * c2 + j];
                	}             	
            	}
        	}
    	}
    
    	else
    	{
        	return null;
    	}
    
    	return output;
	}
	
	// Computes A * Bt * inverse(B * Bt)
	private static double[] weightedSolve(double[] ImatrixA, int rowsA, int colsA, double[] ImatrixB, int rowsB, int colsB, double[] OmatrixC)
	{
		double[] tempMatrix = new double[rowsB * colsB];
    	double[] inverseTempMatrix = new double[rowsB * rowsB];
    	double[] matrixBt = new double[rowsA * rowsB];

		// With A and B both 3×351, Bt is 351×3 and B × Bt is 3×3, and A × Bt is 3×3. The result is
		// the 3×3 matrix M whose M × B best fits A in the least-squares sense.
		matrixBt = CmfMatrices.transpose(ImatrixB, rowsB, colsB);
    	tempMatrix = CmfMatrices.multiply(ImatrixB, rowsB, colsB, matrixBt, colsB, rowsB);
    	inverseTempMatrix = CmfMatrices.invert(tempMatrix, rowsB);
    	matrixBt = CmfMatrices.multiply(ImatrixA, rowsA, colsA, matrixBt, colsB, rowsB);
    	OmatrixC = CmfMatrices.multiply(matrixBt, rowsA, rowsB, inverseTempMatrix, rowsB, rowsB);

    	return OmatrixC;
	}
		
	/**
	 * Fits matrixE so that matrixE × vectorC approximates cmf, stores it in the static field and
	 * returns that same array. vectorC must already hold the 3×351 source curves.
	 */
	public double[] solve(double[] cmf)
	{
    	CmfMatrices.matrixE = CmfMatrices.weightedSolve(cmf, 3, 351, CmfMatrices.vectorC, 3, 351, CmfMatrices.matrixE);
    	return CmfMatrices.matrixE;
	}	
}
