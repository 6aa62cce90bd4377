package org.ralrilin.data.binner;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Locale;

/**
 * Tetranucleotide frequency vector over the 136 canonical tetranucleotides. A tetranucleotide and
 * its reverse complement share one dimension; of the 256 tetranucleotides, 16 are their own reverse
 * complement (e.g. ACGT), so 120 pairs plus 16 palindromes give 136 dimensions.
 * <p>
 * Each dimension counts its representative tetranucleotide (the lexicographically smaller one of
 * the pair) on both strands, which equals the count of its reverse complement on both strands. A
 * window ACCG adds 1 (ACCG on the forward strand; CGGT on the reverse strand is the same
 * dimension's other member), while a palindrome window ACGT adds 2 (once per strand). Under a
 * uniform random sequence every dimension thus gets the same expected value.
 * <p>
 * x(i) holds counts while addTetraNucleotideBothWays fills the vector; N4Computer then rescales
 * them by 136/matched windows, so each entry averages about 1, and the joined and mean vectors of
 * N4VectorMath keep that scale.
 */
public class N4Vector {

	private static final int DIMENSIONS = 136;

	/**
	 * Maps each of the 256 tetranucleotide codes (A=0, C=1, G=2, T=3; first base most significant)
	 * to its dimension. A code and its reverse complement map to the same dimension; dimensions
	 * follow the ascending order of the representative codes.
	 */
	private static final int[] INDEX = new int[256];

	static {
		int dimension = 0;
		for (int code = 0; code < 256; code++) {
			int rc = reverseComplement(code);
			if (code <= rc) {
				INDEX[code] = dimension;
				INDEX[rc] = dimension;
				dimension++;
			}
		}
	}

	private final float[] values = new float[DIMENSIONS];

	public N4Vector() {
	}

	public static N4Vector createCopy(N4Vector vector) {
		N4Vector copy = new N4Vector();
		System.arraycopy(vector.values, 0, copy.values, 0, DIMENSIONS);
		return copy;
	}

	public float x(int i) {
		return values[i];
	}

	public void setx(int i, float value) {
		values[i] = value;
	}

	public void reset() {
		for (int i = 0; i < DIMENSIONS; i++) {
			values[i] = 0;
		}
	}

	/**
	 * Counts the tetranucleotide abcd on the forward strand and its reverse complement on the
	 * reverse strand. Only uppercase A, C, G and T are counted.
	 *
	 * @return 1 if the window was counted, 0 if it holds any other character
	 */
	public int addTetraNucleotideBothWays(char a, char b, char c, char d) {
		int ca = baseCode(a);
		int cb = baseCode(b);
		int cc = baseCode(c);
		int cd = baseCode(d);
		if (ca < 0 || cb < 0 || cc < 0 || cd < 0) {
			return 0;
		}
		int forward = (ca << 6) | (cb << 4) | (cc << 2) | cd;
		int reverse = reverseComplement(forward);
		// Only the strand that carries the representative adds to the dimension; for a palindrome
		// both strands do.
		if (forward <= reverse) {
			values[INDEX[forward]]++;
		}
		if (reverse <= forward) {
			values[INDEX[reverse]]++;
		}
		return 1;
	}

	/**
	 * Writes the 136 values on the current line, separated by tabs, with four decimals and '.' as
	 * decimal mark. No line break is written.
	 */
	public void write(BufferedWriter writer) throws IOException {
		for (int i = 0; i < DIMENSIONS; i++) {
			if (i > 0) {
				writer.write('\t');
			}
			writer.write(String.format(Locale.US, "%.4f", values[i]));
		}
	}

	private static int baseCode(char base) {
		switch (base) {
			case 'A':
				return 0;
			case 'C':
				return 1;
			case 'G':
				return 2;
			case 'T':
				return 3;
			default:
				return -1;
		}
	}

	/**
	 * Complementing a base is 3 - code; the four bases are also read in reverse order.
	 */
	private static int reverseComplement(int code) {
		int rc = 0;
		for (int i = 0; i < 4; i++) {
			rc = (rc << 2) | (3 - (code & 3));
			code >>= 2;
		}
		return rc;
	}
}
