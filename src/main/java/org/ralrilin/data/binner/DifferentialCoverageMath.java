/*
 * Compares read-set coverage profiles of contigs and bins by the cosine of the angle between them,
 * and rebuilds a bin's coverage as a length-weighted average of its contigs. Each cosine skips
 * index 0, walks the first list's length, and returns 0 when either vector is all zeros.
 */
package org.ralrilin.data.binner;

import java.util.ArrayList;
import java.util.Iterator;

import org.ralrilin.data.sequence.AnnotatedContig;
import org.ralrilin.utils.TrimeanWithQuartiles;

public class DifferentialCoverageMath
{
	public static double computeAngleContigToContig(
		ArrayList<Double> cov1,
		ArrayList<Double> cov2
	) {
		double dotProduct = 0;
		double length1 = 0;
		double length2 = 0;
		double a1, a2;

		// The second list must be at least as long as the first, or get(i) throws.
		for (int i = 1; i < cov1.size(); i++) {
			a1 = cov1.get(i); a2 = cov2.get(i);
			dotProduct += a1 * a2;
			length1 += a1 * a1;
			length2 += a2 * a2;
		}
		// Returning 0 avoids dividing by a zero length; 0 is also the cosine of perpendicular
		// profiles.
		if (length1 == 0 || length2 == 0 ) return 0;
		return dotProduct / Math.sqrt(length1) / Math.sqrt(length2);
	}

	public static double computeAngleBinToContig(
		ArrayList<TrimeanWithQuartiles> cov1,
		ArrayList<Double> cov2
	) {
		double dotProduct = 0;
		double length1 = 0;
		double length2 = 0;
		Double a1,a2;

		for (int i = 1; i < cov1.size(); i++) {
			a1 = cov1.get(i).getTrimean(); a2 = cov2.get(i);
			// A null contig entry counts as zero coverage for that read set.
			if (a2 == null) a2 = new Double(0.0);
            dotProduct += a1 * a2;
            length1 += a1 * a1;
            length2 += a2 * a2;
        }
        if (length1 == 0 || length2 == 0 ) return 0;
		return dotProduct / Math.sqrt(length1) / Math.sqrt(length2);
	}

	public static double computeAngleBinToBin(
		ArrayList<TrimeanWithQuartiles> cov1,
		ArrayList<TrimeanWithQuartiles> cov2
	) {
		double dotProduct = 0;
		double length1 = 0;
		double length2 = 0;
		Double a1,a2;
		TrimeanWithQuartiles ta2;

		for (int i = 1; i < cov1.size(); i++) {
			a1 = cov1.get(i).getTrimean(); ta2 = cov2.get(i);
			// A missing bin statistic counts as zero, like a null contig entry.
			if (ta2 == null) {
				a2 = new Double(0.0);
			} else {
				a2 = ta2.getTrimean();
			}
			dotProduct += a1 * a2;
			length1 += a1 * a1;
			length2 += a2 * a2;
		}
		if (length1 == 0 || length2 == 0 ) return 0;
		return dotProduct / Math.sqrt(length1) / Math.sqrt(length2);
	}

	public static double computeAngleBinToContigWithDenominator(
		ArrayList<Double> binCoverage,
		ArrayList<Double> contigCoverage,
		double binSizeNT
	) {
		double dotProduct = 0;
		double length1 = 0;
		double length2 = 0;
		double aBin, aContig;

		for (int i = 1; i < binCoverage.size(); i++) {
			// Each bin component is divided by binSizeNT before the cosine is taken.
			aBin = binCoverage.get(i)/binSizeNT;
			aContig = contigCoverage.get(i);
			dotProduct += aBin * aContig;
			length1 += aBin * aBin;
			length2 += aContig * aContig;
		}
		if (length1 == 0 || length2 == 0 ) return 0;
		return dotProduct / Math.sqrt(length1) / Math.sqrt(length2);
	}

	public static void recomputeBinCoverages(Bin bin, Iterator<AnnotatedContig> contigIt)
	{
		ArrayList<Double> binCoverages = new ArrayList<>();
		AnnotatedContig contig;

		while (contigIt.hasNext()) {
			contig = contigIt.next();
			// The first contig fixes how many read sets the result has; later contigs add into
			// those slots.
			if (binCoverages.isEmpty()) {
				for (int j=0; j<contig.getCoverage().size(); j++) {
					binCoverages.add(contig.getCoverage().get(j) * (double) contig.getLength());
				}
			} else {
				for (int j=0; j<contig.getCoverage().size(); j++) {
					binCoverages.set(j, binCoverages.get(j) + contig.getCoverage().get(j)*contig.getLength());
				}
			}
		}
		for (int j = 0; j < binCoverages.size(); j++) {
			// Contigs of length 1000 at coverage 10 and 3000 at coverage 20 sum to 70000; with a
			// bin total of 4000 NT the result is 17.5.
			binCoverages.set(j, binCoverages.get(j) / (double) bin.getTotalNTinBin());
		}
		bin.setCoverageWhileBinning(binCoverages);
	}
}
