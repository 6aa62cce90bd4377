/*
 * Provides numeric helpers for N4Vector values with 136 dimensions. It loads lookup tables of
 * standard deviations and score thresholds from two resources. getFastGaussianScore2 multiplies
 * one Gaussian-style factor per dimension to compare a sample vector with a mean vector. Other
 * helpers merge two vectors by weight and compute per-dimension mean, standard deviation and
 * Euclidean length. initFastGaussionApproximations must run before getFastGaussianScore2,
 * getStddevAt or getThresholdAt, because those read the static tables it fills. Both table lookups
 * turn a sequence length into a row index the same way, one row per 100 nucleotides.
 */
package org.ralrilin.data.binner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.ralrilin.utils.Utils;

public class N4VectorMath {

	/**
	 * Returned by getFastGaussianScore2 when the running score falls below the caller's threshold.
	 */
	public final static float OUTSIDE_RANGE = -1;
	public final static int CONFIDENCE_90 = 0;
	public final static int CONFIDENCE_95 = 1;
	public final static int CONFIDENCE_98 = 2;

	/**
	 * Indexed by the CONFIDENCE_ constants, so CONFIDENCE_90 maps to "high" and CONFIDENCE_98 to
	 * "low".
	 */
	public final static String[] CONFIDENCE_DESCR = { "high", "medium", "low" };

	/**
	 * Rows are length buckets and columns are the mean times 100, filled once by
	 * initFastGaussionApproximations.
	 */
	public static double[][] stdevs2;
	/**
	 * One row per length bucket and one column per CONFIDENCE_ constant.
	 */
	public static double[][] pThresholds2;

	public static void initFastGaussionApproximations() {
		// Loading happens only once, and the guard checks only stdevs2, which is assigned before
		// pThresholds2 is read.
		if (stdevs2 != null) {
			return;
		}
		try {
			BufferedReader stddevReader = new BufferedReader(new InputStreamReader(N4VectorMath.class.getResourceAsStream("stddev.txt")));

			int i = 0;
			String line;
			stdevs2 = new double[1000][1000];
			// Each resource line becomes one row, with its space-separated values filling columns
			// from 0; a row or column past 1000 throws and ends up in the catch.
			while ((line = stddevReader.readLine()) != null) {
				String[] words = line.split(" ");
				for (int j = 0; j < words.length; j++) {
					stdevs2[i][j] = Utils.parseDouble(words[j]);
				}
				i++;
			}
			stddevReader.close();

			BufferedReader thrReader = new BufferedReader(new InputStreamReader(N4VectorMath.class.getResourceAsStream("pthresholds.txt")));
			i = 0;
			pThresholds2 = new double[1000][3];
			while ((line = thrReader.readLine()) != null) {
				String[] words = line.split(" ");
				for (int j = 0; j < words.length; j++) {
					pThresholds2[i][j] = Utils.parseDouble(words[j]);
				}
				i++;
			}
			thrReader.close();

		} catch (Exception e) {
			// Failures are logged, not thrown, so callers still get whatever tables were filled
			// before the error.
			Utils.LOG.log(Level.SEVERE, "Error initializing fast N4 vector math", e);
		}
	}

	public static double getFastGaussianScore2(N4Vector meanVector, N4Vector sampleVector, int sampleLength, double threshold) {
		double score = 1;
		// After each dimension it checks the running product and returns OUTSIDE_RANGE at the
		// first dimension where the product is below threshold.
		for (int i = 0; i < 136; i++) {
			double mean = meanVector.x(i);
			double stddev = getStddevAt(sampleLength, mean);
			double distance = mean - sampleVector.x(i);
			double factor = 1 / Math.sqrt(stddev * 6.28)
					* Math.exp(-0.5 * (distance * distance) / (stddev * stddev));
			score *= factor;
			if (score < threshold) {
				return OUTSIDE_RANGE;
			}
		}
		// A NaN score is only logged and is still returned to the caller.
		if (Double.isNaN(score)) {
			Logger.getLogger(N4VectorMath.class.getName()).log(Level.SEVERE, "fast gaussian approximation returned NaN");
		}
		return score;
	}

	public static double getThresholdAt(int length, int confidence) {
		// Example: length 1250 gives 12 - 3 = 9; lengths below 300 clamp to row 0, and 996 is the
		// highest reachable row.
		int lengthAsIndex = (length / 100) - 3;
		if (lengthAsIndex > pThresholds2.length - 4) {
			lengthAsIndex = pThresholds2.length - 4;
		}
		if (lengthAsIndex < 0) {
			lengthAsIndex = 0;
		}
		return N4VectorMath.pThresholds2[lengthAsIndex][confidence];
	}

	public static double getStddevAt(int length, double mean) {
		// Truncates the mean to hundredths, so 0.437 becomes column 43; means of 10.0 and above
		// clamp to the last column.
		int meanAsInt = (int) (mean * 100);
		int lengthAsIndex = (length / 100) - 3;
		if (lengthAsIndex < 0) {
			lengthAsIndex = 0;
		}
		if (lengthAsIndex > N4VectorMath.stdevs2.length - 4) {
			lengthAsIndex = N4VectorMath.stdevs2.length - 4;
		}
		if (meanAsInt >= N4VectorMath.stdevs2[0].length) {
			meanAsInt = N4VectorMath.stdevs2[0].length - 1;
		}
		return N4VectorMath.stdevs2[lengthAsIndex][meanAsInt];
	}

	/**
	 * Joins two vectors, taking into account NTcount, modifies v1
	 * @param v1
	 * @param v2
	 * @param NTcount1
	 * @param NTcount2
	 */
	public static void joinVectors(N4Vector v1, N4Vector v2, int NTcount1, int NTcount2) {
		// With null input or the same instance, v1 stays unchanged; otherwise each dimension
		// becomes the count-weighted average of both vectors.
		if ((v1 == null) || (v2 == null)) return;
		if (v1 == v2) return;
		for (int i = 0; i < 136; i++) {
			v1.setx(i, (v1.x(i) * NTcount1 + v2.x(i) * NTcount2) / (NTcount1 + NTcount2));
		}
	}

	/**
	 * Joins two vectors, taking into account NTcount, creates new vector
	 * @param v1
	 * @param v2
	 * @param NTcount1
	 * @param NTcount2
	 * @return joined (newly created) vector, or null if input was null
	 */
	public static N4Vector joinVectorsIntoNew(N4Vector v1, N4Vector v2, int NTcount1, int NTcount2) {
		if ((v1 == null) || (v2 == null)) return null;
		// Joining a vector with itself yields a plain copy.
		if (v1 == v2) return N4Vector.createCopy(v1);
		N4Vector v3 = new N4Vector();
		for (int i = 0; i < 136; i++) {
			v3.setx(i, (v1.x(i) * NTcount1 + v2.x(i) * NTcount2) / (NTcount1 + NTcount2));
		}
		return v3;
	}

	public static double[] meanPerDimension(ArrayList<N4Vector> vectors) {
		double[] mean = new double[136];
		for (int i = 0; i < 136; i++) {
			mean[i] = 0;
			for (N4Vector v : vectors) {
				mean[i] += v.x(i);
			}
			// An empty list gives 0/0, so every entry is NaN.
			mean[i] /= vectors.size();
		}
		return mean;
	}

	public static double[] stdevPerDimension(ArrayList<N4Vector> vectors, double[] mean) {
		double[] stdev = new double[136];
		for (int i = 0; i < 136; i++) {
			stdev[i] = 0;
			for (N4Vector v : vectors) {
				double diff = v.x(i) - mean[i];
				stdev[i] += (diff * diff);
			}
			// Divides by n - 1 to get the sample standard deviation; a single vector gives 0/0 and
			// so NaN in every entry.
			stdev[i] /= vectors.size() - 1;
			stdev[i] = Math.sqrt(stdev[i]);
		}
		return stdev;
	}

	public static double length(N4Vector vector) {
		double length = 0;
		for (int i = 0; i < 136; i++) {
			length += vector.x(i) * vector.x(i);
		}
		length = Math.sqrt(length);
		return length;
	}

}
