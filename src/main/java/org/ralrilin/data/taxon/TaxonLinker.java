package org.ralrilin.data.taxon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

/**
 * Links a taxon to the hits that support it: the number of hits (e.g. contig fragments whose best
 * hit is this taxon), their mean log10 e-value and the mean coverage of the contigs they come from.
 * A linker made from a name only (no Taxon) pools the linkers of all taxa sharing that name at
 * one rank.
 * <p>
 * The natural order puts the linker with the most hits first; on equal counts the lower (better)
 * mean log e-value comes first.
 */
public class TaxonLinker implements TaxonOwner, Comparable<TaxonLinker> {

	private final Taxon taxon;
	private final String taxonName;
	private String colorName;
	private int count;
	private double coverage;
	private double logEvalue;
	private double score;

	public TaxonLinker(Taxon taxon) {
		this.taxon = taxon;
		this.taxonName = null;
	}

	public TaxonLinker(TaxonLinker linker) {
		this.taxon = linker.taxon;
		this.taxonName = linker.taxonName;
		this.colorName = linker.colorName;
		this.count = linker.count;
		this.coverage = linker.coverage;
		this.logEvalue = linker.logEvalue;
		this.score = linker.score;
	}

	/**
	 * A linker without a Taxon, standing for everything named taxonName.
	 */
	public TaxonLinker(String taxonName) {
		this.taxon = null;
		this.taxonName = taxonName;
	}

	@Override
	public Taxon getTaxon() {
		return taxon;
	}

	/**
	 * The name given to the constructor, otherwise the lowest named rank of the taxon.
	 */
	public String getTaxonName() {
		if (taxonName != null || taxon == null) {
			return taxonName;
		}
		return taxon.getMeaningFulDescr();
	}

	public String getColorName() {
		return colorName;
	}

	public void setColorName(String colorName) {
		this.colorName = colorName;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public double getCoverage() {
		return coverage;
	}

	public void setCoverage(double coverage) {
		this.coverage = coverage;
	}

	/**
	 * The mean log10 e-value rounded down to the exponent, so a single hit at 3e-30 gives -30.
	 */
	public int getLogEvalue() {
		return (int) Math.floor(logEvalue);
	}

	public void setLogEvalue(int logEvalue) {
		this.logEvalue = logEvalue;
	}

	@Override
	public double getScore() {
		return score;
	}

	public void setScore(double score) {
		this.score = score;
	}

	/**
	 * Adds the hits of another linker: counts are summed, coverage and log e-value become the
	 * count-weighted means of both. Taxon, name, colour name and score stay as they are.
	 */
	public void update(TaxonLinker linker) {
		add(linker.logEvalue, linker.coverage, linker.count);
	}

	/**
	 * Adds count hits with this e-value, found on a contig with this coverage. An e-value of 0
	 * counts as the smallest positive double (log10 about -323).
	 */
	public void update(double evalue, double coverage, int count) {
		add(Math.log10(Math.max(evalue, Double.MIN_VALUE)), coverage, count);
	}

	private void add(double otherLogEvalue, double otherCoverage, int otherCount) {
		int total = count + otherCount;
		// Two linkers without hits keep their values; there is nothing to weigh.
		if (total != 0) {
			logEvalue = (logEvalue * count + otherLogEvalue * otherCount) / total;
			coverage = (coverage * count + otherCoverage * otherCount) / total;
		}
		count = total;
	}

	@Override
	public int compareTo(TaxonLinker other) {
		if (count != other.count) {
			return other.count > count ? 1 : -1;
		}
		return Double.compare(logEvalue, other.logEvalue);
	}

	/**
	 * Taxonomic agreement of two hit distributions, e.g. those of two bins. Each list's counts are
	 * turned into fractions of its total; taxa below minFraction in both lists are left out. The
	 * result is the weighted Jaccard index of the remaining fractions, the sum of the per-taxon
	 * minimum over the sum of the per-taxon maximum: 1 for identical distributions, 0 when no taxon
	 * is shared or when either list has no hits.
	 * <p>
	 * For example, with minFraction 0.1, fractions A 0.6, B 0.35, C 0.05 in the first list and A
	 * 0.5, D 0.5 in the second leave out C and give (0.5 + 0 + 0) / (0.6 + 0.35 + 0.5), about 0.34.
	 *
	 * @param difference receives (without being cleared) for every compared taxon a linker whose
	 *        count is count1 - count2 and whose score is fraction1 - fraction2
	 * @param taxa1 first hit distribution (null entries are skipped)
	 * @param taxa2 second hit distribution (null entries are skipped)
	 * @param minFraction the fraction of hits a taxon needs in at least one list to be compared
	 * @return the agreement from 0 to 1
	 */
	public static double compare(HashMap<Taxon, TaxonLinker> difference, ArrayList<TaxonLinker> taxa1,
			ArrayList<TaxonLinker> taxa2, double minFraction) {
		HashMap<Taxon, Integer> counts1 = countPerTaxon(taxa1);
		HashMap<Taxon, Integer> counts2 = countPerTaxon(taxa2);
		double total1 = 0;
		for (int c : counts1.values()) {
			total1 += c;
		}
		double total2 = 0;
		for (int c : counts2.values()) {
			total2 += c;
		}
		if (total1 == 0 || total2 == 0) {
			return 0;
		}

		LinkedHashSet<Taxon> allTaxa = new LinkedHashSet<Taxon>(counts1.keySet());
		allTaxa.addAll(counts2.keySet());
		double sumMin = 0;
		double sumMax = 0;
		for (Taxon t : allTaxa) {
			int count1 = counts1.containsKey(t) ? counts1.get(t) : 0;
			int count2 = counts2.containsKey(t) ? counts2.get(t) : 0;
			double fraction1 = count1 / total1;
			double fraction2 = count2 / total2;
			if (fraction1 < minFraction && fraction2 < minFraction) {
				continue;
			}
			sumMin += Math.min(fraction1, fraction2);
			sumMax += Math.max(fraction1, fraction2);

			TaxonLinker diff = new TaxonLinker(t);
			diff.setCount(count1 - count2);
			diff.setScore(fraction1 - fraction2);
			difference.put(t, diff);
		}
		if (sumMax == 0) {
			return 0;
		}
		return sumMin / sumMax;
	}

	/**
	 * Hit counts per taxon; several linkers of one taxon are added up.
	 */
	private static HashMap<Taxon, Integer> countPerTaxon(ArrayList<TaxonLinker> taxa) {
		HashMap<Taxon, Integer> counts = new HashMap<Taxon, Integer>();
		for (TaxonLinker tl : taxa) {
			if (tl == null) {
				continue;
			}
			Integer c = counts.get(tl.getTaxon());
			counts.put(tl.getTaxon(), (c == null ? 0 : c) + tl.getCount());
		}
		return counts;
	}

}
