/*
 * Holds a dense matrix of doubles and provides static helpers to build, copy, compare and multiply
 * such matrices, mainly 3x3 affine transforms in the row-vector layout [a b 0; c d 0; e f 1].
 * Constructors check that rows are rectangular, the affine factory methods expand six values into
 * that layout, and multiply and multiplyAll chain products by running multiplyArrays on the
 * backing arrays. An instance wraps its array directly, so deepCopy is what separates a copy from
 * its source.
 */
package welroren.secsignerext;

import java.util.Arrays;

public class Matrix {

	/**
	 * Backing array, read by multiply and written by setEntry; the double[][] constructor stores
	 * the caller's array itself, so later writes through either reference show in both.
	 */
	public double[][] values;

	/**
	 * Shared 3x3 identity; identity(3) hands out a deep copy, so changes to the returned matrix do
	 * not alter this constant.
	 */
	public static final double[][] IDENTITY = new double[][]{
			new double[]{1, 0, 0},
			new double[]{0, 1, 0},
			new double[]{0, 0, 1},
	};

	private int rows;
	private int cols;

	public Matrix(int rows, int cols) {
		this.rows = rows;
		this.cols = cols;
		this.values = new double[rows][cols];
	}

	public Matrix(double[][] values) {
		rows = values.length;
		// Column count comes from the first row, so an empty outer array fails here with an index
		// exception before the shape check runs.
		cols = values[0].length;
		for (int i = 0; i < rows; i++) {
			if (values[i].length != cols)
				throw new IllegalArgumentException("All rows must have the same length.");
		}
		this.values = values;
	}

	public Matrix(float[][] values) {
		rows = values.length;
		cols = values[0].length;
		this.values = new double[rows][cols];
		for (int i = 0; i < rows; i++) {
			if (values[i].length != cols)
				throw new IllegalArgumentException("All rows must have the same length.");
			for (int j = 0; j < cols; j++) {
				// Each float widens to a double exactly.
				this.values[i][j] = values[i][j];
			}
		}
	}


	public static Matrix identity(int nodimensions) {
		if (nodimensions == 3) {return new Matrix(deepCopy(IDENTITY));}
		Matrix m = new Matrix(nodimensions,nodimensions);
		for (int i=0; i<nodimensions;i++) {
			for (int j=0; j<nodimensions;j++) {
				if (i == j) {m.setEntry(i,j,1);} else {m.setEntry(i,j,0);};
			}
		}
		return(m);
	}

	public static boolean sameEntries(double[][] one, double[][] two) {
		// Exact == comparison with no tolerance: NaN never matches, and 0.0 matches -0.0; jagged
		// arrays pass as long as both have the same shape.
		if (one.length != two.length) {return false;};
		for(int i = 0; i < one.length; i++) {
			if (one[i].length != two[i].length) {return false;};
			for(int j = 0; j < one[i].length; j++) {
				if(one[i][j] != two[i][j]) {return false;};
			}
		}
		return true;
	}

	public static double[][] deepCopy(double[][] original) {
		// Clones each row, so the result shares no row arrays with the input.
		return Arrays.stream(original).map(double[]::clone).toArray(double[][]::new);
	}

	public Object clone() {
		return copy();
	}

	public Matrix copy() {
		return new Matrix(deepCopy(this.values));
	}

	public void setEntry(int row, int col, double value) {
		this.values[row][col] = value;
	}


	/** The 3x3 matrix of the six affine values a b c d e f (as in a PDF FontMatrix or cm). */
	public static Matrix fromAffine(float[] m) {
		// Row-vector convention: a point [x y 1] times this matrix gives x' = a·x + c·y + e and y'
		// = b·x + d·y + f.
		return new Matrix(new double[][] {{m[0], m[1], 0}, {m[2], m[3], 0}, {m[4], m[5], 1}});
	}

	public static Matrix multiply(Matrix m1, Matrix m2) {
		return new Matrix(multiplyArrays(m1.values, m2.values));
	}

	public static float[][] multiplyFloats(float[][] a, float[][] b) {
		int m = a.length;
		int n = a[0].length;
		int n2 = b.length;
		int p = b[0].length;
		
		// Inner dimensions must agree: an m×n times n×p product gives m×p, e.g. 1×3 times 3×3
		// gives 1×3.
		if (n != n2) {
			throw new ArithmeticException("Cannot multiply matrices when they are not concatenated");
		}

		float[][] resultant = new float[m][p];
		
		int j = n;

		for(int x=0; x<m; x++) {
			for (int y=0; y<p; y++) {
				float f = 0;
				for (int i=0; i < j; i++) {
					f += a[x][i] * b[i][y];
				}
				resultant[x][y] = f;
			}
		}
		return(resultant);
	}
	

	public static double[][] multiplyArrays(double[][] a, double[][] b) {
		int m = a.length;
		int n = a[0].length;
		int n2 = b.length;
		int p = b[0].length;
		
		if (n != n2) {
			throw new ArithmeticException("Cannot multiply matrices when they are not concatenated");
		}

		double[][] resultant = new double[m][p];
		
		int j = n;

		for(int x=0; x<m; x++) {
			for (int y=0; y<p; y++) {
				double f = 0;
				// Each cell is the dot product of row x of a with column y of b.
				for (int i=0; i < j; i++) {
					f += a[x][i] * b[i][y];
				}
				resultant[x][y] = f;
			}
		}
		return(resultant);
	}

	public static Matrix multiplyAll(Matrix...	matrices) {
		// Multiplies left to right, so multiplyAll(A, B, C) is (A·B)·C, which with row vectors
		// applies A first; a single argument is returned as the same instance, and an empty call
		// fails on matrices[0].
		Matrix m = matrices[0];
		for(int i=1;i<matrices.length;i++) {
			m = multiply(m,matrices[i]);
		}
		return(m);
	}
	

	@Override public String toString() {
		StringBuilder out = new StringBuilder();
		for (int i=0;i<this.rows;i++) {
			for (int j=0;j<this.cols;j++) {
				// Every entry, including the last in a row, is followed by ", ".
				out.append(this.values[i][j]).append(", ");
			}
			out.append("\n");
		}
		return(out.toString());
	}


	public static Matrix fromFloatAffine(float[] affineTrafo) {
		return new Matrix(new double[][]{
				new double[]{affineTrafo[0],affineTrafo[1],0},
				new double[]{affineTrafo[2],affineTrafo[3],0},
				new double[]{affineTrafo[4],affineTrafo[5],1}
		});
	}

	public static Matrix fromAffine(double[] affineTrafo) {
		return new Matrix(new double[][]{
				new double[]{affineTrafo[0],affineTrafo[1],0},
				new double[]{affineTrafo[2],affineTrafo[3],0},
				new double[]{affineTrafo[4],affineTrafo[5],1}
		});
	}

	

	
}
