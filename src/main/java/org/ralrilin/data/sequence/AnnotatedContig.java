package org.ralrilin.data.sequence;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.ralrilin.data.binner.Bin;
import org.ralrilin.data.binner.BinSet;
import org.ralrilin.data.taxon.Taxon;
import org.ralrilin.data.taxon.TaxonLinker;
import org.ralrilin.external.HMMProfile;
import org.ralrilin.external.HMMProfileLinker;
import org.ralrilin.external.HMMprofileDB;
import org.ralrilin.project.Sample;

/**
 * A contig with per-readset coverage and edit distance, taxon hits, HMM profile hits, and one bin
 * per bin set. Optimizer bin sets are kept in a separate array.
 */
public class AnnotatedContig {

	/**
	 * Column indices accepted by getContigSorter.
	 */
	public static final int NAME = 0;
	public static final int LENGTH = 1;
	public static final int PERCENTGC = 2;
	public static final int COVERAGE = 3;
	public static final int EDIT_DISTANCE = 4;
	public static final int BIN = 5;
	public static final int TAXON = 6;
	public static final int CODING_DENSITY = 7;
	public static final int CONSERVED_GENES = 8;

	private FastaSeq sourceContig;
	private final String name;
	private int fragmentWithHitCount;
	private int fragmentCount;
	private int length;
	private double codingDensity = 0;
	private double percentGC;
	private int tRNAs;
	private int id;
	private int orfCount;

	private final ArrayList<TaxonLinker> taxa;
	private final FormattedTaxonAtRank[] formattedTaxonAtRank;
	private final ArrayList<Double> coverage;
	private final ArrayList<Double> editDistance;
	private final HashMap<HMMprofileDB, LinkedHashMap<HMMProfile, HMMProfileLinker>> hmmProfiles;

	private final HashMap<String, Integer> codonOccurences;
	private final HashMap<String, HashMap<String, Integer>> codonScores;

	private final HashMap<AnnotatedContig, Object> mappedOverlap;

	private final Bin[] binning;
	private Bin[] binningWhileOptimizing;

	private int flagBinned;

	public AnnotatedContig(String name) {
		this.name = name;

		this.coverage = new ArrayList<Double>();
		this.editDistance = new ArrayList<Double>();
		this.hmmProfiles = new HashMap<HMMprofileDB, LinkedHashMap<HMMProfile, HMMProfileLinker>>();

		this.codonOccurences = new HashMap<String, Integer>();
		this.codonScores = new HashMap<String, HashMap<String, Integer>>();

		this.taxa = new ArrayList<TaxonLinker>();
		this.mappedOverlap = new HashMap<AnnotatedContig, Object>();
		// One slot per rank in Taxon.RANK_NAMES, filled through setFormattedTaxonAtRank.
		this.formattedTaxonAtRank = new FormattedTaxonAtRank[Taxon.RANK_NAMES.length];

		// Indexed by BinSet ID, so IDs must be 0..8. binningWhileOptimizing is not created here;
		// it has to be supplied through setBinningWhileOptimizing before any optimizer bin set is
		// used.
		this.binning = new Bin[Sample.BINSET_COUNT];
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}


	/**
	 * @return the source
	 */
	public FastaSeq getSource() {
		return sourceContig;
	}

	public String getSequence() {
		return sourceContig.getSequence();
	}

	/**
	 * Returns the length of this contig in nucleotides
	 * @return the length
	 */
	public int getLength() {
		return length;
	}

	/**
	 * @param length the length to set
	 */
	public void setLength(int length) {
		this.length = length;
	}

	/**
	 * @return the total number of fragments on this contig
	 */
	public int getFragmentCount() {
		return fragmentCount;
	}

	/**
	 * The amount of fragments which had at least one hit
	 * @return the fragmentWithHitCount
	 */
	public int getFragmentWithHitCount() {
		return fragmentWithHitCount;
	}

	/**
	 * @param totalFragments the fragmentCount to set
	 */
	public void setFragmentCount(int totalFragments) {
		fragmentCount = totalFragments;
	}

	/**
	 * count of fragments with hit
	 * @param totalHits the fragmentWithHitCount to set
	 */
	public void setFragmentWithHitCount(int totalHits) {
		fragmentWithHitCount = totalHits;
	}

	/**
	 * @return the codingDensity
	 */
	public double getCodingDensity() {
		return codingDensity;
	}

	/**
	 * @param codingDensity the codingDensity to set
	 */
	public void setCodingDensity(double codingDensity) {
		this.codingDensity = codingDensity;
	}

	/**
	 * @return the orfCount
	 */
	public int getOrfCount() {
		return orfCount;
	}

	/**
	 * @param orfCount the orfCount to set
	 */
	public void setOrfCount(int orfCount) {
		this.orfCount = orfCount;
	}

	/**
	 * @return the percentGC
	 */
	public double getPercentGC() {
		return percentGC;
	}

	/**
	 * @param percentGC the percentGC to set
	 */
	public void setPercentGC(double percentGC) {
		this.percentGC = percentGC;
	}

	public Bin[] getBinning() {
		return binning;
	}

	public Bin getBin(BinSet set) {
		if (set.isOptimizerSet()) {
			return binningWhileOptimizing[set.getID()];
		} else {
			return binning[set.getID()];
		}
	}

	public Bin getBin(int binsetID) {
		return binning[binsetID];
	}

	/**
	 * always checks (and sets)
	 * @param bin the binning to set
	 */
	public void setBin(Bin bin) {
		// Both the replaced bin and the new bin are marked unvalidated, because each one's contig
		// membership changes. The slot must already hold a bin, because the old entry is
		// dereferenced.
		if (bin == null) return; //for safety
		int id = bin.getBinSet().getID();
		if (bin.isIsOptimizerBin()) {
			if (binningWhileOptimizing[id]==bin) return; //bin already set, do not invalidate
			binningWhileOptimizing[id].setPropertiesValidated(false);
			binningWhileOptimizing[id] = bin;
			bin.setPropertiesValidated(false);
		} else {
			if (binning[id]==bin) return; //bin already set, do not invalidate
			binning[id].setPropertiesValidated(false);
			binning[id] = bin;
			bin.setPropertiesValidated(false);
		}
	}

	public void setUnbinned(BinSet set) {
		if (set.isOptimizerSet()) {
			if (binningWhileOptimizing[set.getID()]==set.getUnbinned()) return; //bin already set, do not invalidate
			// The optimizer slot may still be empty here, so it is checked for null. The
			// non-optimizer branch below requires an existing bin.
			if (binningWhileOptimizing[set.getID()] != null) binningWhileOptimizing[set.getID()].setPropertiesValidated(false);
			binningWhileOptimizing[set.getID()] = set.getUnbinned();
			set.getUnbinned().setPropertiesValidated(false);
		} else {
			if (binning[set.getID()]==set.getUnbinned()) return; //bin already set, do not invalidate
			binning[set.getID()].setPropertiesValidated(false);
			binning[set.getID()] = set.getUnbinned();
			set.getUnbinned().setPropertiesValidated(false);
		}
	}

	public boolean isBinnedTo(Bin bin) {
		if (bin == null) return false;
		if (bin.isIsOptimizerBin()) {
			return (binningWhileOptimizing[bin.getBinSet().getID()] == bin);
		}
		return (binning[bin.getBinSet().getID()] == bin);
	}

	public void setBinningWhileOptimizing(Bin[] binningWhileOptimizing) {
		this.binningWhileOptimizing = binningWhileOptimizing;
	}

	public Bin[] getBinningWhileOptimizing() {
		return binningWhileOptimizing;
	}

	public Bin getBinWhileOptimizing(int binsetID) {
		return this.binningWhileOptimizing[binsetID];
	}

	/**
	 * @return the tRNAs
	 */
	public int gettRNAs() {
		return tRNAs;
	}

	/**
	 * @param tRNAs the tRNAs to set
	 */
	public void settRNAs(int tRNAs) {
		this.tRNAs = tRNAs;
	}

	/**
	 * Longest contigs first.
	 */
	public static Comparator<AnnotatedContig> sortByLength() {
		return new Comparator<AnnotatedContig>() {
			public int compare(final AnnotatedContig r1, final AnnotatedContig r2) {
				int length1 = r1.getLength();
				int length2 = r2.getLength();
				if (length1 > length2) {
					return -1;
				} else if (length2 > length1) {
					return 1;
				}
				return 0;
			}
		};
	}

	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return the coverage
	 */
	public ArrayList<Double> getCoverage() {
		return coverage;
	}

	/**
	 * @return the edit distance for each readset
	 */
	public ArrayList<Double> getEditDistance() {
		return editDistance;
	}

	public HashMap<HMMprofileDB, LinkedHashMap<HMMProfile, HMMProfileLinker>> getHMMProfiles() {
		return hmmProfiles;
	}

	public LinkedHashMap<HMMProfile, HMMProfileLinker> getHMMProfiles(HMMprofileDB profileDB) {
		return hmmProfiles.get(profileDB);
	}

	public HashMap<String, Integer> getCodonOccurences() {
		return codonOccurences;
	}

	public HashMap<String, HashMap<String, Integer>> getCodonScores() {
		return codonScores;
	}

	public ArrayList<TaxonLinker> getTaxa() {
		return taxa;
	}

	public Taxon getTopTaxon() {
		// The first linker in list order is taken as the top taxon.
		if (taxa.isEmpty()) return null;
		return taxa.get(0).getTaxon();
	}


	public TaxonLinker getLinkerForTaxon(Taxon taxon) {
		Iterator<TaxonLinker> it = taxa.iterator();
		while (it.hasNext()) {
			TaxonLinker tl = it.next();
			// Matches by identity, not equals().
			if (tl.getTaxon() == taxon) return tl;
		}
		return null;
	}

	public FormattedTaxonAtRank[] getFormattedTaxonAtRank() {
		return formattedTaxonAtRank;
	}

	public void setFormattedTaxonAtRank(int rank, String taxonStr, int hits, int total) {
		formattedTaxonAtRank[rank] = new FormattedTaxonAtRank(taxonStr, hits, total);
	}

	/**
	 *
	 * @param column what to sort by
	 * @param set if column is set to binning, the bin set whose bins are compared
	 * @param rank if column is set to taxon, this is the rank
	 * @param readsetID the readset used for coverage and edit distance (falls back to 0 if out of range)
	 * @param profileDB if column is set to conserved genes, the profile database
	 * @return comparator for the given column
	 */
	public static Comparator<AnnotatedContig> getContigSorter(final int column, final BinSet set, final int rank, final int readsetID, final HMMprofileDB profileDB) {
		return new Comparator<AnnotatedContig>() {
			public int compare(final AnnotatedContig c1, final AnnotatedContig c2) {
				// If either contig lacks this readset, both are compared on readset 0 so the
				// comparison stays consistent.
				int localReadsetID = readsetID;
				if (readsetID >= c1.getCoverage().size() || readsetID >= c2.getCoverage().size()) {
					localReadsetID = 0;
				}
				switch (column) {
					case NAME: {
						return c1.getName().compareTo(c2.getName());
					}
					case LENGTH: {
						// Arguments are swapped for LENGTH, COVERAGE, EDIT_DISTANCE,
						// CODING_DENSITY and CONSERVED_GENES so that larger values sort first.
						// NAME and PERCENTGC sort ascending.
						return _compare(c2.getLength(), c1.getLength());
					}
					case PERCENTGC: {
						return _compare(c1.getPercentGC(), c2.getPercentGC());
					}
					case COVERAGE: {
						return _compare(c2.getCoverage().get(localReadsetID), c1.getCoverage().get(localReadsetID));
					}
					case EDIT_DISTANCE: {
						return _compare(c2.getEditDistance().get(localReadsetID), c1.getEditDistance().get(localReadsetID));
					}
					case BIN: {
						if (set != null) {
							// Reads the non-optimizer binning array even when the set is an
							// optimizer set.
							String descr1 = c1.binning[set.getID()].getDescription();
							String descr2 = c2.binning[set.getID()].getDescription();
							return descr1.compareTo(descr2);
						}
						return 0;
					}
					case TAXON: {
						// Case-insensitive. Both contigs need this rank filled through
						// setFormattedTaxonAtRank.
						return c1.getFormattedTaxonAtRank()[rank].taxonStr.compareToIgnoreCase(c2.getFormattedTaxonAtRank()[rank].taxonStr);
					}
					case CODING_DENSITY: {
						return _compare(c2.getCodingDensity(), c1.getCodingDensity());
					}
					case CONSERVED_GENES: {
						// Both contigs need an entry for profileDB, since HashMap.get returns null
						// for an absent key.
						return _compare(c2.getHMMProfiles(profileDB).size(), c1.getHMMProfiles(profileDB).size());
					}
				}
				return 0;
			}

			private int _compare(final double val1, final double val2) {
				if (val1 > val2)
				{
					return 1;
				} else if (val1 < val2) {
					return -1;
				}
				return 0;
			}
		};
	}

	/**
	 * @return the mappedOverlap
	 */
	public HashMap<AnnotatedContig, Object> getMappedOverlap() {
		return mappedOverlap;
	}

	/**
	 * @return the flagBinned
	 */
	public int getFlagBinned() {
		return flagBinned;
	}

	/**
	 * @param flagBinned the flagBinned to set
	 */
	public void setFlagBinned(int flagBinned) {
		this.flagBinned = flagBinned;
	}

	/**
	 * Display value for one rank, e.g. "Bacteroidetes (3/10)".
	 */
	public class FormattedTaxonAtRank {

		public final String taxonStr;
		public final int hits;
		public final int total;

		public FormattedTaxonAtRank(String taxonStr, int hits, int total) {
			this.taxonStr = taxonStr;
			this.hits = hits;
			this.total = total;
		}

		@Override
		public String toString() {
			return String.format("%s (%d/%d)", taxonStr, hits, total);
		}

	}
}
