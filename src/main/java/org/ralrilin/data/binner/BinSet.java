/*
 * Holds one named set of bins for a sample: an ordered bin list, and a separate unbinned bin that
 * is never in that list. It also keeps a taxon color index map, per-profile-database phylogenetic
 * trees and a quality tally that BinPropertyFactory fills. Bins are created through spawnBin or
 * spawnNoAddBin, which make names unique against the listed bins. Contigs are moved by calling
 * setBin or setUnbinned on the contig, so membership is recorded on the contigs while the list
 * records which bins exist. getBins returns the live list, which other code edits directly.
 */
package org.ralrilin.data.binner;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ralrilin.data.sequence.AnnotatedContig;
import org.ralrilin.data.taxon.Taxon;
import org.ralrilin.data.tree.PhylogeneticTree;
import org.ralrilin.external.HMMprofileDB;
import org.ralrilin.project.Sample;

public class BinSet {

    private final ArrayList<Bin> bins;
    private final String name;
    private final boolean isEditable;
    private final boolean isTaxonSet;
    private boolean isOptimizerSet = false;
    private final int id;
    private final Map<String, Integer> taxonColorIndexHash;
    private final HashMap<HMMprofileDB, PhylogeneticTree> trees;
    private final Sample sample;
    /**
     * Created in the constructor after bins is assigned, because spawnNoAddBin checks names
     * against that list; it is never added to the list itself.
     */
    private final Bin unbinned;
    private final BinSetQuality quality;

    public BinSet(Sample sample, String name, boolean isEditable, boolean isTaxonSet, int id) {
        bins = new ArrayList<>(10);
        this.name = name;
        this.isEditable = isEditable;
        this.isTaxonSet = isTaxonSet;
        this.id = id;
        taxonColorIndexHash = Taxon.getEmptyIndexHash();
        trees = new HashMap<>();
        this.sample = sample;
        unbinned = spawnNoAddBin("Unbinned");
        unbinned.setDescription("Unbinned");
        quality = new BinSetQuality();

    }

    public Bin getUnbinned() {
        return unbinned;

    }

    /**
     * A contig already in a bin of this set other than unbinned counts as a duplicate and goes to
     * duplBin, or to unbinned when duplBin is null; every other contig goes to targetBin. For
     * example, contig A unbinned and contig B in bin 2 end with A in targetBin and B in duplBin.
     */
    public void copyInAndSplitDuplicates(Iterator<AnnotatedContig> contigIt, Bin targetBin, Bin duplBin) {
        if (!isEditable()) {
        }
        boolean duplDetected = false;
        while (contigIt.hasNext()) {
            AnnotatedContig contig = contigIt.next();
            Bin existingBin = contig.getBin(this);
            // was binned before and old bin id != new bin id 
            if ((existingBin != null && existingBin != unbinned)) {
                // check for duplicate
                if (duplBin != null) {
                    contig.setBin(duplBin);
                    duplDetected = true;
                } else {
                    contig.setBin(unbinned);
                }
            } else {
                contig.setBin(targetBin);
            }
        }
        // A duplBin that received nothing is dropped from the list, so a caller can spawn it up
        // front and let this remove it.
        if (!duplDetected) {
            getBins().remove(duplBin);

        }
    }

    /**
     * All five checks run before any contig moves, so a failed check throws and leaves both bins
     * unchanged.
     */
    public void mergeBin2intoBin1(Bin b1, Bin b2) throws Exception {
        if (b1 == null) {
            throw new Exception("Could not merge, \"Bin 1\" is undefined");
        }
        if (!getBins().contains(b1)) {
            throw new Exception(String.format("Could not merge, bin 1 (\"%s\") is not in set", b1.getName()));
        }
        if (b2 == null) {
            throw new Exception("Could not merge, \"Bin 2\" is undefined");
        }
        if (!getBins().contains(b2)) {
            throw new Exception(String.format("Could not merge, bin 2 (\"%s\") is not in set", b2.getName()));
        }
        if (b1.getSample() != b2.getSample()) {
            throw new Exception("Could not merge, bins are from different samples!");
        }
        Iterator<AnnotatedContig> it = b2.getSample().getContigIterator(b2);
        while (it.hasNext()) {
            AnnotatedContig contig = it.next();
            contig.setBin(b1);
        }
        // b2 leaves the list only after all its contigs point at b1.
        getBins().remove(b2);
    }

    /**
     * Does nothing when the bin is not listed or the set is not editable; otherwise the bin leaves
     * the list and each of its contigs becomes unbinned in this set.
     */
    public void removeBin(Bin bin) {
        if (!getBins().contains(bin)) {

            return;
        }
        if (!isEditable()) {

            return;
        }
        getBins().remove(bin);
        // its contigs become unbinned in this set
        Iterator<AnnotatedContig> contigIt = sample.getContigIterator(bin);
        while (contigIt.hasNext()) {
            contigIt.next().setUnbinned(this);
        }
    }

    /**
     * Same as spawnNoAddBin, but the new bin is appended to the end of the list.
     */
    public final Bin spawnBin(String name) {
        Bin bin = spawnNoAddBin(name);
        bins.add(bin);
        return bin;
    }

    /**
     * Creates a bin whose name no listed bin uses, without listing it; the bin takes this set's
     * editable, taxon and optimizer flags.
     */
    public final Bin spawnNoAddBin(String name) {
        String nameCopy = name;
        if (!isUniqueBinName(nameCopy)) {
            /*
             * Bump the letter appendix after a trailing "_<number>", eg _3 -> _3A, _3A -> _3B, _3Z -> _3AA
             */

            Pattern PidMatch = Pattern.compile("_(\\d+)([A-Z]*)$");

            Matcher M = PidMatch.matcher(name);
            if (M.find()) {
                if (M.group(2) == null || M.group(2).isEmpty()) {
                    nameCopy += "A";
                } else {
                    if (M.group(2).endsWith("Z")) {
                        String newAppendix = M.group(2).substring(0, M.group(2).length() - 1) + "AA";
                        nameCopy = name.substring(0, M.start()) + "_" + M.group(1) + newAppendix;
                    } else {

                        char c = M.group(2).charAt(M.group(2).length() - 1);
                        ++c;
                        String newAppendix = M.group(2).substring(0, M.group(2).length() - 1) + c;
                        nameCopy = name.substring(0, M.start()) + "_" + M.group(1) + newAppendix;
                    }

                }

            }
            // The letter bump is tried only once. If that name is also taken, or the name has no
            // trailing _number, suffixes .1, .2 and so on are added to the original name, so
            // Firmicutes becomes Firmicutes.1, then Firmicutes.2.
            for (int i = 1; !isUniqueBinName(nameCopy); ++i) {
                nameCopy = name + "." + i;
            }
        }

        Bin bin = new Bin(nameCopy, sample, this, isEditable, isTaxonSet);
        bin.setIsOptimizerBin(isOptimizerSet);

        return bin;
    }

    private boolean isUniqueBinName(String name) {
        for (Bin b : bins) {
            if (b.getName().equals(name)) {
                return false;
            }

        }
        return true;
    }

    /**
     * For example, filename "my sample" with four listed bins gives my_sample_bin_5; Locale.US
     * keeps the digits ASCII, and the result is not checked against existing names.
     */
    public String generateBinAddress(String filename) {
        int count = getBins().size() + 1;
        return String.format(Locale.US, "%s_bin_%d", filename.replaceAll(" ", "_"), count);
    }

    /**
     * Inserts before the first strictly smaller bin, keeping descending total nucleotides with
     * equal sizes placed after the existing ones: [50, 30, 10] plus 30 gives [50, 30, 30, 10]. It
     * assumes the list is already sorted, and removes the bin first so re-adding it does not
     * duplicate it.
     */
    public void addBinSorted(Bin bin) {
        int i;
        getBins().remove(bin);
        boolean binAdded = false;
        for (i = 0; i < getBins().size(); ++i) {
            if (bin.getTotalNTinBin() > getBins().get(i).getTotalNTinBin()) {
                getBins().add(i, bin);
                binAdded = true;
                break;
            }

        }
        if (!binAdded) {
            getBins().add(bin);
        }

    }

    public String getName() {
        return name;
    }

    public int getID() {
        return id;
    }

    public HashMap<HMMprofileDB, PhylogeneticTree> getTrees() {
        return trees;
    }

    @Override
    public String toString() {
        // The name follows "binset" with no separator, then comes one summary line per listed bin;
        // the unbinned bin is not included.
        final StringBuilder b = new StringBuilder("binset");
        b.append(getName()).append("\n");
        for (Bin bin : bins) {
            b.append(bin.getBinSummary()).append("\n");

        }
        return b.toString();
    }

    public ArrayList<Bin> getBins() {
        return bins;
    }

    public Bin getBinByName(String binName) {
        for (Bin b : bins) {
            if (b.getName() == null) {
                continue;
            }
            if (b.getName().equals(binName)) {
                return b;
            }

        }
        return null;
    }

    public boolean isOptimizerSet() {
        return isOptimizerSet;
    }

    /**
     * The flag also passes to the unbinned bin; bins already listed keep their old flag, while
     * bins spawned later take the new one.
     */
    public void setIsOptimizerSet(boolean isOptimizerSet) {
        this.isOptimizerSet = isOptimizerSet;
        unbinned.setIsOptimizerBin(isOptimizerSet);

    }

    public boolean isEditable() {
        return isEditable;
    }

    public boolean isTaxonSet() {
        return isTaxonSet;
    }

    /**
     * An exact description match anywhere in the list wins over any prefix match; among prefix
     * matches, the first in list order is returned.
     */
    public Bin getBinByDescription(String binDescr) {
        for (Bin b : bins) {
            if (b.getDescription() == null) {
                continue;
            }
            if (b.getDescription().equals(binDescr)) {
                return b;
            }

        }
        /*
         * Try hirearchic match, eg Proteobacteria will return, level increased: Alphaproteobacteria, Gammaproteobacteria, Betaproteobacteria..
         */
        for (Bin b : bins) {
            if (b.getDescription() == null) {
                continue;
            }
            if (b.getDescription().startsWith(binDescr)) {
                return b;
            }

        }
        return null;
    }

    public Map<String, Integer> getTaxonColorIndexHash() {
        return taxonColorIndexHash;
    }

    public void clearTaxonColorIndexes() {
        Taxon.resetIndexHash(taxonColorIndexHash);
    }

    /**
     * Filters by profile completeness rather than length: a bin stays if any profile database
     * reaches minimumCompleteness, so a bin with no profile extents is removed. Extents of 40 and
     * 60 with a minimum of 50 keep the bin. Returns the total nucleotides of the removed bins.
     */
    public int filterBinsBySize(double minimumCompleteness) {
        int binnedSequenceDestroyed = 0;

        Iterator<Bin> binIt = getBins().iterator();
        binLoop:
        while (binIt.hasNext()) {
            Bin bin = binIt.next();
            // keep the bin if it is complete enough for any profile DB
            for (HMMprofileDB profileDB : bin.getTotalProfileExtent().keySet()) {
                if (bin.getTotalProfileExtent().get(profileDB) >= minimumCompleteness) {
                    continue binLoop;
                }
            }
            binnedSequenceDestroyed += bin.getTotalNTinBin();
            // Removal goes through the iterator so the loop can continue over the rest; the
            // removed bin's contigs then become unbinned in this set.
            binIt.remove();

            Iterator<AnnotatedContig> contigIt = sample.getContigIterator(bin);
            while (contigIt.hasNext()) {
                AnnotatedContig contig = contigIt.next();
                contig.setUnbinned(this);
            }
        }
        return binnedSequenceDestroyed;
    }

    public BinSetQuality getQuality() {
        return quality;
    }

    /**
     * Orders sets by name; if either set is null, the pair counts as equal.
     */
    public static Comparator<BinSet> sortBinsetsByName() {
        return new Comparator<BinSet>() {
            @Override
            public int compare(BinSet set1, BinSet set2) {
                if (set1 == null || set2 == null) {
                    return 0;
                } else if (set1 == null) {
                    return -1;
                } else if (set2 == null) {
                    return 1;
                } else {
                    return set1.getName().compareTo(set2.getName());

                }
            }
        };
    }

    /**
     * The counters are public, incremented by BinPropertyFactory.computeQuality and zeroed by
     * reset before each tally.
     */
    public class BinSetQuality {

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            return builder.append("High quality bins (cscg > 85%, cscg duplicated < 1.1x):   ").append(highQualityBins).append("\n")
                    .append("Medium quality bins (cscg > 75%, cscg duplicated < 1.25x): ").append(mediumQualityBins).append("\n")
                    .append("Partial or duplicated bins (cscg > 50%):                               ").append(partialBins).append("\n")
                    .toString();
        }
        public int highQualityBins, mediumQualityBins, partialBins;

        public void reset() {
            highQualityBins = 0;
            mediumQualityBins = 0;
            partialBins = 0;
        }

    }

}
