package org.ralrilin.modules;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.ralrilin.data.binner.Bin;
import org.ralrilin.data.binner.BinPropertyFactory;
import org.ralrilin.data.binner.BinSet;
import org.ralrilin.data.binner.DifferentialCoverageMath;
import org.ralrilin.data.binner.N4Vector;
import org.ralrilin.data.binner.N4VectorMath;
import org.ralrilin.data.sequence.AnnotatedContig;
import org.ralrilin.external.BinningResultFactory;
import org.ralrilin.project.Sample;
import org.ralrilin.utils.Utils;

/**
 * Bins the contigs of a sample by tetranucleotide frequency (the N4 vectors of COMPUTE_N4) and
 * coverage.
 * <p>
 * A contig fits a bin when its misfit is at most 1. The misfit is the weighted sum
 * (1 - w) * N4 misfit + w * coverage misfit, with w the relative weight of coverage:
 * <ul>
 * <li>N4 misfit: log(perfect / score) / depth, where score is N4VectorMath.getFastGaussianScore2
 * of the contig's vector against the bin's vector and perfect the score at zero distance (of the
 * bin's vector against itself). The depth is how far the threshold of N4VectorMath.getThresholdAt
 * for the confidence level lies below the zero-distance score of a uniform random sequence, for
 * which the thresholds were computed (README beside the tables): the scale of a score depends on
 * the mean vector, the depth of its percentiles hardly. Both are looked up at the effective
 * length L * NT / (L + NT) of a contig of length L and a bin of NT nucleotides, since the variance
 * of a tetranucleotide frequency goes with 1/length and the bin's vector is itself an estimate
 * from NT nucleotides.</li>
 * <li>coverage misfit: the squared log ratio of contig and bin coverage (index 0), plus with two
 * or more read sets the squared angle between their coverage profiles (DifferentialCoverageMath),
 * both in units of their expected spread (read sampling plus COVERAGE_SPREAD), divided by the
 * chi-square limit of the confidence level.</li>
 * </ul>
 * Binning, longest contigs first:
 * <ol>
 * <li>Each contig that is not binned yet and fits no bin at low confidence (98 %) seeds a new bin,
 * which takes all unbinned contigs that fit it at high confidence (90 %), its vector and coverage
 * updated after each pass, until no more fit. A bin that takes no contig is dissolved again.</li>
 * <li>Bins that fit a larger bin at low confidence (98 %) are merged into it.</li>
 * <li>The contigs left over go to the bin they fit, at high, then medium, then low confidence. A
 * contig that fits several bins is ambiguous: it goes to the best bin if its misfit there is at
 * most RELATIVE_SCORE times that of the next best, and stays unbinned otherwise.</li>
 * </ol>
 * The contigs' binning flags (as counted by BinPropertyComputer) tell what placed them: 0x1
 * tetranucleotides, 0x2 coverage, 0x4 ambiguous, 0x10 resolved by relative score.
 * <p>
 * For the weight sweep of ModuleRunner (setForOptimize), it bins into the given bin set from the
 * given N4 file with the given weight and writes no file; it then leaves the contigs' flags alone,
 * since all trials share the contigs.
 */
public class BinnerN4 extends BasicModule {

	private static final int FLAG_N4 = 0x1;
	private static final int FLAG_COV = 0x2;
	private static final int FLAG_AMBIGUOUS = 0x4;
	private static final int FLAG_RELATIVE_SCORE = 0x10;

	/**
	 * Standard deviation of the log coverage of contigs of one genome beyond read sampling (GC
	 * bias, repeats, assembly).
	 */
	private static final double COVERAGE_SPREAD = 0.2;

	/**
	 * An ambiguous contig goes to its best bin when its misfit there is at most this fraction of
	 * its misfit to the next best bin.
	 */
	private static final double RELATIVE_SCORE = 0.5;

	/**
	 * The mean of every dimension for a uniform random sequence (136 / 128, see N4Vector), for
	 * which the score thresholds of N4VectorMath were computed.
	 */
	private static final double UNIFORM_MEAN = 136.0 / 128;

	/**
	 * Upper standard normal quantiles of the confidence levels CONFIDENCE_90, _95 and _98.
	 */
	private static final double[] NORMAL_QUANTILES = {1.2816, 1.6449, 2.0537};

	private BinSet binset;
	private boolean forOptimize = false;
	private File n4file;
	private float relWeightCov;

	private Sample sample;
	private int readLength;
	private ThreadPoolExecutor executor;
	private int threads;

	// the contigs with an N4 vector, longest first, and per contig its vector, length, coverage
	// sums (coverage times length), bin and flags
	private final ArrayList<AnnotatedContig> contigs = new ArrayList<>();
	private final ArrayList<N4Vector> vectors = new ArrayList<>();
	private int[] lengths;
	private ArrayList<ArrayList<Double>> coverageSums;
	private Bin[] assigned;
	private int[] flags;

	public BinnerN4(String name) {
		super(name);
	}

	public void setBinset(BinSet binset) {
		this.binset = binset;
	}

	public void setForOptimize(boolean forOptimize) {
		this.forOptimize = forOptimize;
	}

	public void setN4file(File n4file) {
		this.n4file = n4file;
	}

	public void setRelWeightCov(float relWeightCov) {
		this.relWeightCov = relWeightCov;
	}

	@Override
	protected void run() throws Exception {
		super.run();
		sample = context.getSample();
		if (!forOptimize) {
			binset = sample.getAutoBinSet();
			n4file = getFile("fileContigN4vectors");
			relWeightCov = getDouble("setN4covRelativeWeight").floatValue();
		}
		// The sweep runs its trials in parallel already.
		threads = forOptimize ? 1 : Math.max(1, getInt("setProcessorsUsed"));
		readLength = Math.max(1, sample.getAverageReadLength());
		N4VectorMath.initFastGaussionApproximations();

		print(String.format("Binning contigs of \"%s\" into bin set \"%s\" (relative weight of coverage %.2f)...", sample.getName(), binset.getName(), relWeightCov));
		readVectors();
		if (isCancelled()) return;

		binset.getBins().clear();
		for (AnnotatedContig contig : sample.getContigs()) {
			contig.setUnbinned(binset);
		}

		executor = new ThreadPoolExecutor(threads, threads, 10L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
		try {
			seedAndGrowBins();
			if (isCancelled()) return;
			updateProgress(70);
			mergeBins();
			updateProgress(75);
			assignLeftovers();
			if (isCancelled()) return;
		} finally {
			executor.shutdown();
		}
		finishBins();

		if (!forOptimize) {
			for (AnnotatedContig contig : sample.getContigs()) {
				contig.setFlagBinned(0);
			}
			for (int i = 0; i < contigs.size(); i++) {
				contigs.get(i).setFlagBinned(flags[i]);
			}
			BinningResultFactory factory = new BinningResultFactory();
			factory.write(sample, binset, getFile("fileN4Bins"));
		}
		updateProgress(100);
	}

	@Override
	public void _loadData() throws Exception {
		File binFile = getFile("fileN4Bins");
		Sample sample = context.getSample();
		BinningResultFactory factory = new BinningResultFactory();
		int binCount = factory.read(sample, sample.getAutoBinSet(), binFile);
		print("Loaded " + binCount + " bins.");
		if (!doBinComputation) return;

		BinPropertyFactory propertyFactory = new BinPropertyFactory(context.getProject(), context.getSample(), false);
		propertyFactory.computeBinCompositions();
		print("Completed bin computations.");
		print(sample.getAutoBinSet().getQuality().toString());
	}

	/**
	 * Reads the N4 file of COMPUTE_N4 (name, length, then the 136 values, tab separated), keeps
	 * the contigs of the sample that have a tetranucleotide pattern, and sorts them longest first.
	 */
	private void readVectors() throws Exception {
		HashMap<String, AnnotatedContig> contigHash = sample.getContigHash();
		LinkedHashMap<AnnotatedContig, N4Vector> read = new LinkedHashMap<>();
		int unknown = 0, withoutPattern = 0;
		BufferedReader reader = new BufferedReader(new FileReader(n4file));
		String line;
		while ((line = reader.readLine()) != null && !isCancelled()) {
			if (line.isEmpty()) continue;
			String[] words = line.split("\t");
			AnnotatedContig contig = contigHash.get(words[0]);
			if (contig == null) {
				unknown++;
				continue;
			}
			N4Vector vector = new N4Vector();
			double sum = 0;
			for (int i = 0; i < 136; i++) {
				vector.setx(i, (float) Utils.parseDouble(words[i + 2]));
				sum += vector.x(i);
			}
			// N4Computer writes a zero vector for contigs without any tetranucleotide.
			if (sum == 0) {
				withoutPattern++;
				continue;
			}
			read.put(contig, vector);
		}
		reader.close();
		if (unknown > 0) print(String.format("Warning: %d contigs of the N4 file are not in the sample", unknown));
		if (withoutPattern > 0) print(String.format("Contigs without N4 pattern (left unbinned): %d", withoutPattern));

		contigs.clear();
		contigs.addAll(read.keySet());
		Collections.sort(contigs, AnnotatedContig.sortByLength());
		vectors.clear();
		lengths = new int[contigs.size()];
		coverageSums = new ArrayList<>();
		assigned = new Bin[contigs.size()];
		flags = new int[contigs.size()];
		for (int i = 0; i < contigs.size(); i++) {
			AnnotatedContig contig = contigs.get(i);
			vectors.add(read.get(contig));
			lengths[i] = contig.getLength();
			ArrayList<Double> sums = new ArrayList<>();
			for (double coverage : contig.getCoverage()) {
				sums.add(coverage * contig.getLength());
			}
			coverageSums.add(sums);
		}
		print(String.format("Read tetranucleotide vectors of %d contigs", contigs.size()));
	}

	/**
	 * Step 1: each unbinned contig, longest first, seeds a bin that grows by all unbinned contigs
	 * that fit it at high confidence.
	 */
	private void seedAndGrowBins() throws Exception {
		int n = contigs.size();
		int seeded = 0, dissolved = 0, fitting = 0;
		seeds:
		for (int i = 0; i < n && !isCancelled(); i++) {
			if (assigned[i] != null) continue;
			// a contig that fits a bin at low confidence is left for step 3
			for (Bin bin : binset.getBins()) {
				if (fit(bin, vectors.get(i), lengths[i], coverageSums.get(i), 1, N4VectorMath.CONFIDENCE_98).misfit <= 1) {
					fitting++;
					continue seeds;
				}
			}
			Bin bin = binset.spawnBin(binset.generateBinAddress(sample.getName()));
			bin.setVector(N4Vector.createCopy(vectors.get(i)));
			bin.setTotalNTinBin(0);
			bin.setContigCount(0);
			bin.setCoverageWhileBinning(new ArrayList<>());
			addToBin(bin, i, (relWeightCov < 1 ? FLAG_N4 : 0) | (relWeightCov > 0 ? FLAG_COV : 0));

			boolean grown = true;
			while (grown && !isCancelled()) {
				grown = false;
				ArrayList<Integer> candidates = new ArrayList<>();
				for (int j = 0; j < n; j++) {
					if (assigned[j] == null) candidates.add(j);
				}
				Fit[] fits = fitContigs(bin, candidates, N4VectorMath.CONFIDENCE_90);
				for (int k = 0; k < candidates.size(); k++) {
					if (fits[k].misfit <= 1) {
						addToBin(bin, candidates.get(k), fits[k].flags);
						grown = true;
					}
				}
			}
			if (bin.getContigCount() == 1) {
				binset.getBins().remove(bin);
				assigned[i] = null;
				flags[i] = 0;
				contigs.get(i).setUnbinned(binset);
				dissolved++;
			} else {
				seeded++;
			}
			updateProgress((int) (70L * (i + 1) / n));
		}
		print(String.format("Grew %d bins at %s confidence (%d seeds fitted no other contig, %d contigs left that fit a bin at %s confidence)", seeded, N4VectorMath.CONFIDENCE_DESCR[N4VectorMath.CONFIDENCE_90], dissolved, fitting, N4VectorMath.CONFIDENCE_DESCR[N4VectorMath.CONFIDENCE_98]));
	}

	/**
	 * Step 2: a bin that fits a larger bin at low confidence is merged into it.
	 */
	private void mergeBins() throws Exception {
		int merged = 0;
		boolean merger = true;
		while (merger && !isCancelled()) {
			merger = false;
			ArrayList<Bin> bins = new ArrayList<>(binset.getBins());
			Collections.sort(bins, (a, b) -> Integer.compare(b.getTotalNTinBin(), a.getTotalNTinBin()));
			search:
			for (int i = 0; i < bins.size(); i++) {
				Bin bin1 = bins.get(i);
				for (int j = i + 1; j < bins.size(); j++) {
					Bin bin2 = bins.get(j);
					Fit fit = fit(bin1, bin2.getVector(), bin2.getTotalNTinBin(), bin2.getCoverageWhileBinning(), bin2.getContigCount(), N4VectorMath.CONFIDENCE_98);
					if (fit.misfit > 1) continue;
					print(String.format("  Merging bin \"%s\" (%d contigs) into \"%s\" (%d contigs), misfit %.2f", bin2.getName(), bin2.getContigCount(), bin1.getName(), bin1.getContigCount(), fit.misfit));
					N4VectorMath.joinVectors(bin1.getVector(), bin2.getVector(), bin1.getTotalNTinBin(), bin2.getTotalNTinBin());
					addCoverage(bin1.getCoverageWhileBinning(), bin2.getCoverageWhileBinning());
					bin1.setTotalNTinBin(bin1.getTotalNTinBin() + bin2.getTotalNTinBin());
					bin1.setContigCount(bin1.getContigCount() + bin2.getContigCount());
					binset.mergeBin2intoBin1(bin1, bin2);
					for (int k = 0; k < assigned.length; k++) {
						if (assigned[k] == bin2) assigned[k] = bin1;
					}
					merged++;
					merger = true;
					break search;
				}
			}
		}
		print(String.format("Merged %d bins", merged));
	}

	/**
	 * Step 3: the contigs left over go to the bin that they fit, at high, medium and low
	 * confidence in turn; the bins' scoreWhileBinning and flagWhileBinning hold the fit of the
	 * contig at hand.
	 */
	private void assignLeftovers() throws Exception {
		for (int confidence : new int[]{N4VectorMath.CONFIDENCE_90, N4VectorMath.CONFIDENCE_95, N4VectorMath.CONFIDENCE_98}) {
			int added = 0, ambiguous = 0;
			boolean changed = true;
			while (changed && !isCancelled()) {
				changed = false;
				for (int i = 0; i < contigs.size(); i++) {
					if (assigned[i] != null) continue;
					Bin best = null, second = null;
					for (Bin bin : binset.getBins()) {
						Fit fit = fit(bin, vectors.get(i), lengths[i], coverageSums.get(i), 1, confidence);
						bin.setScoreWhileBinning(fit.misfit);
						bin.setFlagWhileBinning(fit.flags);
						if (fit.misfit > 1) continue;
						if (best == null || fit.misfit < best.getScoreWhileBinning()) {
							second = best;
							best = bin;
						} else if (second == null || fit.misfit < second.getScoreWhileBinning()) {
							second = bin;
						}
					}
					if (best == null) continue;
					int flag = best.getFlagWhileBinning();
					if (second != null) {
						if (best.getScoreWhileBinning() > RELATIVE_SCORE * second.getScoreWhileBinning()) {
							flags[i] |= FLAG_AMBIGUOUS;
							continue;
						}
						flag |= FLAG_AMBIGUOUS | FLAG_RELATIVE_SCORE;
						ambiguous++;
					}
					addToBin(best, i, flag);
					added++;
					changed = true;
				}
			}
			print(String.format("Added %d contigs to bins at %s confidence (%d of them ambiguous, resolved by relative score)", added, N4VectorMath.CONFIDENCE_DESCR[confidence], ambiguous));
		}
	}

	/**
	 * Puts the bins in order of size, sets their coverage and binning statistics, and reports.
	 */
	private void finishBins() {
		ArrayList<Bin> bins = new ArrayList<>(binset.getBins());
		binset.getBins().clear();
		for (Bin bin : bins) {
			binset.addBinSorted(bin);
		}
		int binnedContigs = 0;
		long binnedNT = 0, totalNT = 0;
		for (int i = 0; i < contigs.size(); i++) {
			totalNT += lengths[i];
			if (assigned[i] != null) {
				binnedContigs++;
				binnedNT += lengths[i];
			}
		}
		for (Bin bin : binset.getBins()) {
			DifferentialCoverageMath.recomputeBinCoverages(bin, sample.getContigIterator(bin));
			double byN4 = 0, byCov = 0, ambiguous = 0, byRelScore = 0;
			for (int i = 0; i < contigs.size(); i++) {
				if (assigned[i] != bin) continue;
				byN4 += (flags[i] & FLAG_N4) > 0 ? 1 : 0;
				byCov += (flags[i] & FLAG_COV) > 0 ? 1 : 0;
				ambiguous += (flags[i] & FLAG_AMBIGUOUS) > 0 ? 1 : 0;
				byRelScore += (flags[i] & FLAG_RELATIVE_SCORE) > 0 ? 1 : 0;
			}
			bin.setBinnedByN4(byN4 * 100 / bin.getContigCount());
			bin.setBinnedByCov(byCov * 100 / bin.getContigCount());
			bin.setBinnedAmbiguous(ambiguous * 100 / bin.getContigCount());
			bin.setResolvedByRelScore(byRelScore * 100 / bin.getContigCount());
		}
		print(String.format("Binned %d of %d contigs (%.2f of %.2f Mb) into %d bins", binnedContigs, contigs.size(), binnedNT / 1e6, totalNT / 1e6, binset.getBins().size()));
	}

	/**
	 * Adds contig i to the bin: joins its vector into the bin's vector by nucleotide count and adds
	 * its coverage times length to the bin's coverage sums.
	 */
	private void addToBin(Bin bin, int i, int flag) {
		if (bin.getContigCount() > 0) {
			N4VectorMath.joinVectors(bin.getVector(), vectors.get(i), bin.getTotalNTinBin(), lengths[i]);
		}
		addCoverage(bin.getCoverageWhileBinning(), coverageSums.get(i));
		bin.setTotalNTinBin(bin.getTotalNTinBin() + lengths[i]);
		bin.setContigCount(bin.getContigCount() + 1);
		contigs.get(i).setBin(bin);
		assigned[i] = bin;
		flags[i] = flag;
	}

	private static void addCoverage(ArrayList<Double> sums, ArrayList<Double> added) {
		for (int k = 0; k < added.size(); k++) {
			if (k < sums.size()) {
				sums.set(k, sums.get(k) + added.get(k));
			} else {
				sums.add(added.get(k));
			}
		}
	}

	/**
	 * Fits the given contigs to one bin, split over the executor's threads.
	 */
	private Fit[] fitContigs(final Bin bin, final ArrayList<Integer> candidates, final int confidence) throws Exception {
		final Fit[] fits = new Fit[candidates.size()];
		int chunk = (candidates.size() + threads - 1) / threads;
		ArrayList<Callable<Void>> tasks = new ArrayList<>();
		for (int start = 0; start < candidates.size(); start += chunk) {
			final int from = start;
			final int to = Math.min(candidates.size(), start + chunk);
			tasks.add(() -> {
				for (int k = from; k < to; k++) {
					int i = candidates.get(k);
					fits[k] = fit(bin, vectors.get(i), lengths[i], coverageSums.get(i), 1, confidence);
				}
				return null;
			});
		}
		List<Future<Void>> futures = executor.invokeAll(tasks);
		for (Future<Void> future : futures) {
			future.get();
		}
		return fits;
	}

	/**
	 * The misfit of a group of contigs (one contig, or the contigs of another bin) to a bin at a
	 * confidence level, and the flags of the parts that fit on their own.
	 *
	 * @param vector the group's N4 vector
	 * @param nt the group's length in nucleotides
	 * @param sums the group's coverage times length, per read set
	 * @param count the group's number of contigs
	 */
	private Fit fit(Bin bin, N4Vector vector, int nt, ArrayList<Double> sums, int count, int confidence) {
		Fit fit = new Fit();
		double w = relWeightCov;

		double covMisfit = coverageMisfit(bin.getCoverageWhileBinning(), bin.getTotalNTinBin(), bin.getContigCount(), sums, nt, count, confidence);
		if (w >= 1) {
			fit.misfit = covMisfit;
			fit.flags = (covMisfit <= 1) ? FLAG_COV : 0;
			return fit;
		}
		// the N4 misfit that still lets the sum pass
		double allowed = (1 - w * covMisfit) / (1 - w);
		if (allowed < 0) return fit;

		int effectiveLength = (int) ((long) bin.getTotalNTinBin() * nt / (bin.getTotalNTinBin() + nt));
		// stddev.txt and pthresholds.txt hold lengths up to 10,299 nt; longer ones are looked up as that
		effectiveLength = Math.min(effectiveLength, 10299);
		// The log of the score at zero distance, the product of the Gaussian factors of
		// getFastGaussianScore2, for the bin's vector and for a uniform random sequence, and the
		// most that the factors can raise a running product: a product under limit / gain can
		// never end at or above limit.
		double logPerfect = 0, logGain = 0;
		for (int d = 0; d < 136; d++) {
			double logFactor = -0.5 * Math.log(N4VectorMath.getStddevAt(effectiveLength, bin.getVector().x(d)) * 6.28);
			logPerfect += logFactor;
			logGain += Math.max(0, logFactor);
		}
		double logReference = -0.5 * 136 * Math.log(N4VectorMath.getStddevAt(effectiveLength, UNIFORM_MEAN) * 6.28);
		double range = logReference - Math.log(N4VectorMath.getThresholdAt(effectiveLength, confidence));
		if (!(range > 0)) return fit;
		double logLimit = logPerfect - allowed * range;
		double score = N4VectorMath.getFastGaussianScore2(bin.getVector(), vector, effectiveLength, Math.exp(logLimit - logGain));
		if (score == N4VectorMath.OUTSIDE_RANGE || !(Math.log(score) >= logLimit)) return fit;
		double n4Misfit = (logPerfect - Math.log(score)) / range;

		fit.misfit = (1 - w) * n4Misfit + w * covMisfit;
		if (n4Misfit <= 1) fit.flags |= FLAG_N4;
		if (w > 0 && covMisfit <= 1) fit.flags |= FLAG_COV;
		return fit;
	}

	/**
	 * Squared log ratio of the coverages (index 0) and, with two or more read sets, the squared
	 * angle between the coverage profiles times the number of read sets, each in units of the
	 * expected variance of log coverage, divided by the chi-square limit of the confidence level
	 * for their degrees of freedom. The expected variance is COVERAGE_SPREAD squared per contig of
	 * either side averaged over its contigs, plus one over the number of reads of either side.
	 */
	private double coverageMisfit(ArrayList<Double> binSums, int binNT, int binCount, ArrayList<Double> sums, int nt, int count, int confidence) {
		int size = Math.min(binSums.size(), sums.size());
		if (size == 0) return 0;
		double binCoverage = binSums.get(0) / binNT;
		double coverage = sums.get(0) / nt;
		double binReads = binCoverage * binNT / readLength;
		double reads = coverage * nt / readLength;
		double spread = COVERAGE_SPREAD * COVERAGE_SPREAD * (1.0 / binCount + 1.0 / count);

		// one read's worth of coverage keeps the ratio finite
		double logRatio = Math.log((coverage + (double) readLength / nt) / (binCoverage + (double) readLength / binNT));
		double chiSquare = logRatio * logRatio / (spread + 1 / (binReads + 1) + 1 / (reads + 1));
		int degrees = 1;
		int readsets = size - 1;
		if (readsets >= 2) {
			// sampling variance per read set, with the reads shared out over the read sets
			double variance = spread + readsets / (binReads + 1) + readsets / (reads + 1);
			double cosine = DifferentialCoverageMath.computeAngleBinToContigWithDenominator(
					new ArrayList<>(binSums.subList(0, size)), new ArrayList<>(sums.subList(0, size)), binNT);
			double angle = Math.acos(Math.min(1, cosine));
			chiSquare += angle * angle * readsets / variance;
			degrees += readsets - 1;
		}
		return chiSquare / chiSquareLimit(degrees, confidence);
	}

	/**
	 * Upper quantile of the chi-square distribution (Wilson-Hilferty approximation).
	 */
	private static double chiSquareLimit(int degrees, int confidence) {
		double a = 2.0 / (9 * degrees);
		double b = 1 - a + NORMAL_QUANTILES[confidence] * Math.sqrt(a);
		return degrees * b * b * b;
	}

	private static class Fit {
		double misfit = Double.POSITIVE_INFINITY;
		int flags = 0;
	}
}
