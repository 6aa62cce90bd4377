/*
 * Recomputes the cached summary statistics of one Bin and writes them back into it: total length,
 * N50, GC and coding-density quartiles, binning-flag percentages, taxonomy pies, tRNA and codon or
 * HMM profile totals, read-set abundance, coverage and edit-distance quartiles, and plot
 * distributions. computeBinComposition runs a series of blocks, each gated by one bit of the task
 * mask. The base block fills a contig list that the later blocks reuse, and each later block
 * iterates the sample afresh when that list is empty. call() and the static entry point hold the
 * bin's monitor during the run. Quartiles are length-weighted: findQuartiles walks a sorted contig
 * list and picks the contigs at which the cumulative length passes 25, 50 and 75 percent.
 */
package org.ralrilin.data.binner;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.ralrilin.data.sequence.AnnotatedContig;
import org.ralrilin.data.taxon.Taxon;
import org.ralrilin.data.taxon.TaxonLinker;
import org.ralrilin.external.HMMProfile;
import org.ralrilin.external.HMMProfileLinker;
import org.ralrilin.external.HMMprofileDB;
import org.ralrilin.gui.GuiActionFactory;
import org.ralrilin.gui.plotter.PlotterPoint;
import org.ralrilin.project.Project;
import org.ralrilin.project.Sample;
import org.ralrilin.utils.TrimeanWithQuartiles;
import org.ralrilin.utils.Utils;

/**
 * This class moves the heavy crunching that is used to compute bin properties
 * to a separate class. It acts on a <i>single</i> bin at a time.
 * <br>
 * Use the public methods for parallel processing:
 * <ol>
 * <li>
 * Create a new BinPropertyComputer for each bin you want to process.
 * <li>
 * Add the BinPropertyComputer instances to a List{@code <Callable<Bin>>}
 * <li>
 * Hand this list to an ExecutorService via {@code invokeAll(List of callables);}
 * <li>
 * Wait for the processing to finish
 * <li>
 * The Executor will return a {@code List<Future<Bin>>} containing the processed Bins
 * <li>
 * Iterate through the list to retrieve the result
 * </ol>
 */
public class BinPropertyComputer implements Callable
{
    /**
     * Task bits are powers of two so they can be OR-ed into the mask held in tasks, and each block
     * of computeBinComposition tests its own bit with a bitwise AND.
     */
    public static final int TASK_BASE = 1;
    public static final int TASK_TAXONOMY = 2;
    public static final int TASK_PROFILES = 4;
    public static final int TASK_TRNA = 8;
    public static final int TASK_READ_MAPPING = 16;
    public static final int TASK_BINNING = 32;
    /**
     * The value is 63, every bit from TASK_BASE to TASK_BINNING, and it is the default mask of a
     * new instance.
     */
    public static final int TASK_ALL = TASK_BASE | TASK_TAXONOMY | TASK_PROFILES | TASK_TRNA | TASK_READ_MAPPING | TASK_BINNING;
    /**
     * Not part of TASK_ALL and tested by no block of computeBinComposition, so a computer whose
     * mask is only this value skips every block there but still marks the bin's properties as
     * validated.
     */
    public static final int TASK_DEFAULT_DENSITY_MAP = 64;

    private final Bin bin;
    private final Project project;
    /**
     * When false, computeBinComposition returns at once for a bin whose properties are already
     * validated. Both static entry points pass true.
     */
    private final boolean force;

    /**
     * Upper bounds in kilobases of the contig-size histogram classes. A contig falls into the
     * first class whose bound times 1000 exceeds its length.
     */
    private static final double[] SIZE_CATEGORIES = {1.0, 5.0, 10.0, 50.0, 100.0, 200.0, 10000.0};
    private static final String[] SIZE_CATEGORY_LABELS = {
        String.format(Locale.US, "< %.1f kb", SIZE_CATEGORIES[0]),
        String.format(Locale.US, "%.1f - %.1f kb", SIZE_CATEGORIES[0], SIZE_CATEGORIES[1]),
        String.format(Locale.US, "%.1f - %.1f kb", SIZE_CATEGORIES[1], SIZE_CATEGORIES[2]),
        String.format(Locale.US, "%.1f - %.1f kb", SIZE_CATEGORIES[2], SIZE_CATEGORIES[3]),
        String.format(Locale.US, "%.1f - %.1f kb", SIZE_CATEGORIES[3], SIZE_CATEGORIES[4]),
        String.format(Locale.US, "%.1f - %.1f kb", SIZE_CATEGORIES[4], SIZE_CATEGORIES[5]),
        String.format(Locale.US, "> %.1f kb", SIZE_CATEGORIES[5])
    };
    /**
     * Two alternating fills for the per-read-set parts of each size-histogram bar, so that
     * neighbouring parts can be told apart.
     */
    private static final Color[] SIZE_CATEGORY_COLORS
            = {
                new Color(235, 235, 235), // first is default
                new Color(205, 205, 205)
            };
    /**
     * Fractions of the total length that findQuartiles must strictly exceed, in ascending order.
     * The scan relies on that order, because it only moves forward through this array.
     */
    private static final double[] QUARTILES = new double[]
    {
        0.25d, 0.5d, 0.75d// 1st, 2nd and 3rd quartile
    };
    /**
     * Both display limits are copied from GUI settings in the constructor, so a later change of a
     * setting does not affect an instance that already exists.
     */
    private final double minTaxonFractionForDisplay;
    private final int maximumTaxaShown;
    /**
     * Bin set IDs for which a taxon bin gets a pie of the bins its contigs belong to. Each ID
     * becomes a key of the bin's taxon distribution map.
     */
    private int[] autoBinRankFortaxonBins = new int[]
    {
        Sample.BINSET_ID_UNBINNED, Sample.BINSET_ID_AUTOBINS, Sample.BINSET_ID_SHORTLIST
    };
    /**
     * Defaults to every computing block. setTasks narrows the mask before call() or
     * computeBinComposition runs.
     */
    private int tasks = TASK_ALL;

    /**
     * Builds a throwaway computer with force set, restricts it to the density-map task and returns
     * a freshly updated map. No bin statistics are touched on this path.
     */
    public static DensityMap computeDefaultDensityMap(Bin bin, Project project) throws Exception
    {
        BinPropertyComputer bpc = new BinPropertyComputer(bin, project, true);
        bpc.setTasks(TASK_DEFAULT_DENSITY_MAP);
        return bpc.computeDefaultDensityMap();
    }

    /**
     * Runs every task synchronously with force set, so cached properties are always recomputed. It
     * locks the bin exactly as call() does, so it cannot interleave with a computer running in an
     * executor on the same bin.
     */
    public static void computeBinComposition(Bin bin, Project project) throws Exception
    {
        BinPropertyComputer bpc = new BinPropertyComputer(bin, project, true);
        // lock the bin while its properties are recomputed
        synchronized (bin)
        {
            bpc.computeBinComposition();
        }
    }

    /**
     * The bin may be null; computeBinComposition then returns without doing anything. Reading the
     * two GUI settings here ties construction to the GUI action registry being populated.
     */
    public BinPropertyComputer(Bin bin, Project project, boolean force)
    {
        this.bin = bin;
        this.force = force;
        this.project = project;
        minTaxonFractionForDisplay = (Double) GuiActionFactory.get("setPieFractionThreshold").getContent();
        maximumTaxaShown = (Integer) GuiActionFactory.get("setPieMaximumTaxa").getContent();
    }

    /**
     * Executor entry point. It returns the same Bin instance that was passed in, now updated in
     * place, so the Future result and the original reference are one object.
     */
    @Override
    public Bin call() throws Exception
    {
        // lock the bin while its properties are recomputed
        synchronized (bin)
        {
            computeBinComposition();
        }
        return bin;
    }

    /**
     * Replaces the array by reference. A later change to the caller's array changes which bin sets
     * are processed.
     */
    public void setAutoBinRankFortaxonBins(int[] autoBinRankFortaxonBins)
    {
        this.autoBinRankFortaxonBins = autoBinRankFortaxonBins;
    }

    public void setTasks(int tasks)
    {
        this.tasks = tasks;
    }

    /**
     * Blocks run in a fixed order: base, binning, taxonomy, tRNA, profiles, then read mapping.
     * Only the base block fills contigList in a form the others reuse, and the read-mapping block
     * clears it and fills it again.
     */
    public void computeBinComposition() throws Exception
    {
        if (bin == null)
        {
            return;
        }

        // Without force, an already validated bin is left unchanged. This early return also skips
        // the validation flag at the end, which is already set.
        if (!force && bin.isPropertiesValidated())
        {
            return;
        }

        BinSet set = bin.getBinSet();

        // Shared between the blocks. It stays empty unless the base block runs on a non-empty bin,
        // and that is why each later block checks it before choosing an iterator.
        final ArrayList<AnnotatedContig> contigList = new ArrayList<AnnotatedContig>();

        double lowerQuartile = 0, upperQuartile = 0, median = 0;

        // computation of basic information such as total length etc
        if ((tasks & TASK_BASE) > 0)
        {
            // Sums the length of every contig in the bin. An int holds the total, so the sum is
            // limited to the int range.
            Iterator<AnnotatedContig> contigIt = bin.getSample().getContigIterator(bin);

            int totalNT = 0;
            while (contigIt.hasNext())
            {
                AnnotatedContig contig = contigIt.next();
                totalNT += contig.getLength();
                contigList.add(contig);
            }
            bin.setTotalNTinBin(totalNT);
            bin.setContigCount(contigList.size());
            // Only a bin without contigs and without a description is labelled. An existing
            // description is never overwritten.
            if (contigList.isEmpty() && bin.getDescription() == null)
            {
                bin.setDescription("Empty bin");
            }
            // calculate N50
            Collections.sort(contigList, AnnotatedContig.getContigSorter(AnnotatedContig.LENGTH, set, 0, 0, null));
            // The 50% contig of the length-sorted list is the length-weighted median. With lengths
            // 50, 30 and 20 of 100, the first contig reaches 0.5, which does not strictly pass
            // 0.5, so the second contig becomes the median and N50 is 30.
            AnnotatedContig[] contigQuartiles = findQuartiles(contigList.iterator(), totalNT);
            // Without threshold contigs, the first contig in sort order stands in, or 0 for an
            // empty bin.
            if (contigQuartiles == null)
            {
                if (!contigList.isEmpty())
                {
                    bin.setN50contigLength(contigList.get(0).getLength());
                }
                else
                {
                    bin.setN50contigLength(0);
                }
            }
            else
            {
                bin.setN50contigLength(contigQuartiles[1].getLength());
            }

            // build the percent GC distribution
            Collections.sort(contigList, AnnotatedContig.getContigSorter(AnnotatedContig.PERCENTGC, set, 0, 0, null));
            TrimeanWithQuartiles twq = bin.getPercentGC();
            contigQuartiles = findQuartiles(contigList.iterator(), totalNT);
            // An empty bin leaves all GC statistics at zero.
            if (contigQuartiles == null)
            {
                twq.setUpperQuartile(0);
                twq.setLowerQuartile(0);
                twq.setTrimean(0);
            }
            else
            {
                lowerQuartile = contigQuartiles[0].getPercentGC();
                median = contigQuartiles[1].getPercentGC();
                upperQuartile = contigQuartiles[2].getPercentGC();
                twq.setUpperQuartile(upperQuartile);
                twq.setLowerQuartile(lowerQuartile);
                // Tukey's trimean weights the median twice. With GC quartiles 40, 50 and 60, the
                // trimean is (60 + 2*50 + 40) / 4 = 50.
                twq.setTrimean((upperQuartile + 2 * median + lowerQuartile) / 4);
            }
            // build the coding density distribution
            Collections.sort(contigList, AnnotatedContig.getContigSorter(AnnotatedContig.CODING_DENSITY, set, 0, 0, null));
            // The TrimeanWithQuartiles objects are the bin's own and are updated in place, not
            // replaced.
            twq = bin.getCodingDensity();
            contigQuartiles = findQuartiles(contigList.iterator(), totalNT);
            if (contigQuartiles == null)
            {
                twq.setUpperQuartile(0);
                twq.setLowerQuartile(0);
                twq.setTrimean(0);
            }
            else
            {
                upperQuartile = contigQuartiles[0].getCodingDensity();
                median = contigQuartiles[1].getCodingDensity();
                lowerQuartile = contigQuartiles[2].getCodingDensity();
                twq.setUpperQuartile(upperQuartile);
                twq.setLowerQuartile(lowerQuartile);
                twq.setTrimean((upperQuartile + 2 * median + lowerQuartile) / 4);
            }
        }
        // computation of the binning method statistics
        if ((tasks & TASK_BINNING) > 0)
        {
            // The counters are reset first because the loop below adds to them, and a second run
            // on the same bin would otherwise double the counts.
            bin.binnedByN4 = 0;
            bin.binnedByCov = 0;
            bin.binnedByLinks = 0;
            bin.binnedAmbiguous = 0;
            bin.resolvedByRelScore = 0;
            bin.movedWhilePolishing = 0;
            // count the contigs per binning flag
            Iterator<AnnotatedContig> contigIt;
            // Falls back to a fresh contig iteration when the base block did not run or the bin is
            // empty. The same pattern is repeated in each of the following blocks.
            if (contigList.isEmpty())
            {
                contigIt = bin.getSample().getContigIterator(bin);
            }
            else
            {
                contigIt = contigList.iterator();
            }
            while (contigIt.hasNext())
            {
                AnnotatedContig contig = contigIt.next();
                // Each contig's binning flag is a bit set. Every tested bit adds one to its own
                // counter, so a single contig can count toward several counters.
                bin.binnedByN4 += (contig.getFlagBinned() & 0x1) > 0 ? 1 : 0;
                bin.binnedByCov += (contig.getFlagBinned() & 0x2) > 0 ? 1 : 0;
                bin.binnedByLinks += (contig.getFlagBinned() & 0x40) > 0 ? 1 : 0;
                bin.binnedAmbiguous += (contig.getFlagBinned() & 0x4) > 0 ? 1 : 0;
                bin.resolvedByRelScore += (contig.getFlagBinned() & 0x10) > 0 ? 1 : 0;
                bin.movedWhilePolishing += (contig.getFlagBinned() & 0x80) > 0 ? 1 : 0;
            }
            if (!contigList.isEmpty())
            {
                // Converts counts to percentages of the contig count stored by the base block.
                // With 3 flagged contigs out of 12, the result is 25.0. When contigList is empty,
                // the values stay as raw counts.
                bin.binnedByN4 = (bin.binnedByN4 * 100.0d / bin.getContigCount());
                bin.binnedByCov = (bin.binnedByCov * 100.0d / bin.getContigCount());
                bin.binnedByLinks = (bin.binnedByLinks * 100.0d / bin.getContigCount());
                bin.binnedAmbiguous = (bin.binnedAmbiguous * 100.0d / bin.getContigCount());
                bin.resolvedByRelScore = (bin.resolvedByRelScore * 100.0d / bin.getContigCount());
            }
        }

        // computation of the taxonomic distribution
        if ((tasks & TASK_TAXONOMY) > 0)
        {
            // The fragment total is stored here for every bin. For a bin that is not a taxon bin,
            // computeAutoBinDistroTaxa then resets it and sums it again together with the
            // fragments with hits.
            int totalFragments = 0;
            Iterator<AnnotatedContig> contigIt;
            if (contigList.isEmpty())
            {
                contigIt = bin.getSample().getContigIterator(bin);
            }
            else
            {
                contigIt = contigList.iterator();
            }
            while (contigIt.hasNext())
            {
                AnnotatedContig contig = contigIt.next();
                totalFragments += contig.getFragmentCount();
            }
            bin.setFragmentCount(totalFragments);

            // A taxon bin gets one pie per configured bin set, showing which bins its contigs fall
            // into. Any other bin gets pies of the taxa found on its contigs.
            if (bin.isTaxonBin())
            {
                for (int rank : autoBinRankFortaxonBins)
                {
                    computeTaxonBinDistroAutoBins(bin, rank);
                }
            }
            else
            {
                computeAutoBinDistroTaxa(bin);
            }
        }
        // computation of tRNA distribution
        if ((tasks & TASK_TRNA) > 0)
        {
            // Sums the per-contig tRNA counts into a plain total.
            int tRNAs = 0;
            Iterator<AnnotatedContig> contigIt;
            if (contigList.isEmpty())
            {
                contigIt = bin.getSample().getContigIterator(bin);
            }
            else
            {
                contigIt = contigList.iterator();
            }
            while (contigIt.hasNext())
            {
                AnnotatedContig contig = contigIt.next();
                tRNAs += contig.gettRNAs();
            }
            bin.settRNAs(tRNAs);
        }
        // computation of codon and HMM profile distributions
        if ((tasks & TASK_PROFILES) > 0)
        {
            // first recompute codon distro if they are already set
            bin.getCodonOccurences().clear();
            // Codon and profile maps are cleared before summing, so repeated runs do not
            // accumulate onto old totals.
            bin.getCodonScores().clear();

            bin.getTotalProfileExtent().clear();
            bin.getTotalProfileCopies().clear();

            for (HMMprofileDB profileDB : project.getProfileDBs())
            {
                Iterator<AnnotatedContig> contigIt;
                if (contigList.isEmpty())
                {
                    contigIt = bin.getSample().getContigIterator(bin);
                }
                else
                {
                    contigIt = contigList.iterator();
                }

                // A fresh map per profile database, so that profiles from different databases are
                // never merged.
                HashMap<HMMProfile, HMMProfileLinker> profiles = new HashMap<HMMProfile, HMMProfileLinker>();
                while (contigIt.hasNext())
                {
                    AnnotatedContig contig = contigIt.next();
                    HMMProfileLinker.buildBinProfiles(contig.getHMMProfiles(profileDB), profiles);
                }
                // The returned point carries the copy count in x and the extent in y, and they are
                // stored per database in the two maps.
                Point2D.Double P = HMMProfileLinker.computeExtentAndCopies(profileDB, profiles.values());
                bin.getTotalProfileCopies().put(profileDB, P.x);
                bin.getTotalProfileExtent().put(profileDB, P.y);
            }

            Iterator<AnnotatedContig> contigIt;
            if (contigList.isEmpty())
            {
                contigIt = bin.getSample().getContigIterator(bin);
            }
            else
            {
                contigIt = contigList.iterator();
            }
            while (contigIt.hasNext())
            {
                AnnotatedContig contig = contigIt.next();

                // Adds each contig's codon counts into the bin total. The first time a codon is
                // seen, it also gets an empty amino-acid score map, and the score loop below fills
                // that map.
                Iterator<Map.Entry<String, Integer>> codonIt = contig.getCodonOccurences().entrySet().iterator();
                while (codonIt.hasNext())
                {
                    Map.Entry<String, Integer> E = codonIt.next();
                    String codon = E.getKey();
                    Integer codonOccurence = bin.getCodonOccurences().get(codon);
                    if (codonOccurence == null)
                    {
                        codonOccurence = 0;
                        bin.getCodonOccurences().put(codon, codonOccurence);
                        bin.getCodonScores().put(codon, new HashMap<String, Integer>());
                    }
                    // Integer addition on boxed values. The put replaces the entry with the new
                    // sum.
                    bin.getCodonOccurences().put(codon, codonOccurence + E.getValue());

                    Iterator<Map.Entry<String, Integer>> codonScoreIt = contig.getCodonScores().get(codon).entrySet().iterator();
                    while (codonScoreIt.hasNext())
                    {
                        Map.Entry<String, Integer> AA = codonScoreIt.next();
                        String aa = AA.getKey();

                        if (bin.getCodonScores().get(codon) == null)
                        {
                            continue;
                        }

                        Integer codonScore = bin.getCodonScores().get(codon).get(aa);
                        if (codonScore == null)
                        {
                            codonScore = 0;
                            bin.getCodonScores().get(codon).put(aa, codonScore);
                        }
                        bin.getCodonScores().get(codon).put(aa, codonScore + AA.getValue());
                    }
                }
            }
        }
        // computation of the read mapping dependent data
        if ((tasks & TASK_READ_MAPPING) > 0)
        {
            // *** readset specific stuff
            bin.getPercentAbundance().clear();
            // One slot per project read set is pre-filled with zero, so set() in the loop below
            // has an index to write to.
            for (int readSetID = 0; readSetID < project.getReadSets().size(); readSetID++)
            {
                bin.getPercentAbundance().add(0.0d);
            }

            // This block always iterates the sample again and rebuilds contigList. It therefore
            // works even when the base block did not run in this call, although it still reads the
            // contig count and total length stored by a base pass.
            Iterator<AnnotatedContig> contigIt = bin.getSample().getContigIterator(bin);
            contigList.clear();
            double selfConnections = 0, othersConnections = 0;
            while (contigIt.hasNext())
            {
                AnnotatedContig contig = contigIt.next();
                // Accumulates length times coverage per read set, that is, the nucleotides mapped
                // to the contig. A contig of 2000 nt at coverage 10 adds 20000.
                for (int readSetID = 0; readSetID < contig.getCoverage().size(); readSetID++)
                {
                    bin.getPercentAbundance().set(readSetID,
                            bin.getPercentAbundance().get(readSetID) + (contig.getLength() * contig.getCoverage().get(readSetID)));
                }

                // Only overlaps whose value is an Integer count as connections. When the bin has
                // no bin set, every connection counts as a self-connection because bin2 stays
                // equal to bin.
                for (Map.Entry<AnnotatedContig, Object> connection : contig.getMappedOverlap().entrySet())
                {
                    if (connection.getValue() instanceof Integer)
                    {
                        Bin bin2 = bin;
                        if (set != null)
                        {
                            AnnotatedContig c2 = connection.getKey();
                            bin2 = c2.getBin(set);
                        }
                        if (bin2 == bin)
                        {
                            selfConnections++;
                        }
                        else
                        {
                            othersConnections++;
                        }

                    }
                }
                contigList.add(contig);
            }
            if (!contigList.isEmpty())
            {
                // Self-connections are averaged over this bin's contigs, and connections to other
                // bins over the contigs outside it. The second division is guarded so that a bin
                // holding every contig of the sample gets 0.
                bin.setMappedOverlapSelf(selfConnections / bin.getContigCount());
                if (bin.getSample().getContigs().size() > bin.getContigCount())
                {
                    bin.setMappedOverlapOthers(othersConnections / (bin.getSample().getContigs().size() - bin.getContigCount()));
                }
                else
                {
                    bin.setMappedOverlapOthers(0);
                }
            }
            else
            {
                bin.setMappedOverlapSelf(0);
                bin.setMappedOverlapOthers(0);
            }

            // Converts mapped nucleotides to a percentage of the read set's sequenced total. With
            // 20000 mapped and 1000000 sequenced, the result is 2.0. The bound stops at the
            // shorter of the two lists.
            for (int readSetID = 0; readSetID < bin.getSample().getTotalNTsequenced().size()
                    && readSetID < bin.getPercentAbundance().size(); readSetID++)
            {
                bin.getPercentAbundance().set(readSetID,
                        100.0d * bin.getPercentAbundance().get(readSetID) / bin.getSample().getTotalNTsequenced().get(readSetID));
            }

            // the coverage of the readset itself and its distribution
            bin.getCoverage().clear();
            // Coverage and edit-distance lists get one new entry per read set on each run, in
            // read-set order.
            bin.getEditDistance().clear();
            for (int readSetID = 0; readSetID < project.getReadSets().size(); readSetID++)
            {
                Collections.sort(contigList, AnnotatedContig.getContigSorter(AnnotatedContig.COVERAGE, set, 0, readSetID, null));

                AnnotatedContig[] contigQuartiles = findQuartiles(contigList.iterator(), bin.getTotalNTinBin());
                TrimeanWithQuartiles twq = new TrimeanWithQuartiles();
                bin.getCoverage().add(twq);
                // Falls back to the first contig's value when there are no threshold contigs, or
                // when the quartile contig has no value for this read set.
                if (contigQuartiles == null || readSetID >= contigQuartiles[0].getCoverage().size())
                {
                    // Falls back to the first contig's value for this read set in sort order, or
                    // to 0 when there is none, as upper quartile, lower quartile and trimean
                    // alike.
                    double c = 0;
                    if (!contigList.isEmpty() && contigList.get(0).getCoverage().size() > readSetID)
                    {
                        c = contigList.get(0).getCoverage().get(readSetID);
                    }
                    twq.setUpperQuartile(c);
                    twq.setLowerQuartile(c);
                    twq.setTrimean(c);
                }
                else
                {
                    upperQuartile = contigQuartiles[0].getCoverage().get(readSetID);
                    median = contigQuartiles[1].getCoverage().get(readSetID);
                    lowerQuartile = contigQuartiles[2].getCoverage().get(readSetID);
                    twq.setUpperQuartile(upperQuartile);
                    twq.setLowerQuartile(lowerQuartile);
                    twq.setTrimean((upperQuartile + 2 * median + lowerQuartile) / 4);
                }
                // The coverage histogram is built only once, from read set 0, while contigList is
                // still sorted by that read set's coverage.
                if (0 == readSetID && !contigList.isEmpty()) // create from the 0'th read set the general distribution of contigs
                {
                    final ArrayList<PlotterPoint> contigCovDistro = new ArrayList<PlotterPoint>();

                    // The top edge is 1 above the first contig's coverage. The loop below steps
                    // downward from there, so it expects the sorter to deliver coverage from high
                    // to low.
                    final PlotterPoint upper = new PlotterPoint();
                    upper.x = contigList.get(0).getCoverage().get(0) + 1;
                    upper.y = 0;
                    contigCovDistro.add(upper);
                    final PlotterPoint lowest = new PlotterPoint();
                    lowest.x = contigList.get(contigList.size() - 1).getCoverage().get(0) - 1;
                    lowest.y = 0;
                    // Bin width in coverage units. With a first coverage of 20, the edge is 21 and
                    // the first bin starts at 17.
                    double interval = 4;
                    PlotterPoint P = new PlotterPoint();
                    P.x = upper.x - interval;
                    contigCovDistro.add(P);
                    contigIt = contigList.iterator();
                    while (contigIt.hasNext())
                    {
                        AnnotatedContig contig = contigIt.next();
                        double cov = contig.getCoverage().get(0);
                        // Opens new empty bins, each 4 lower and clamped at 0, until the contig's
                        // coverage fits. A coverage of 12 after a bin at 17 adds bins at 13 and
                        // then 9, and lands in the bin at 9.
                        while (cov < P.x)
                        {
                            PlotterPoint nextP = new PlotterPoint();
                            nextP.x = Math.max(0, P.x - interval);
                            nextP.y = 0;
                            P = nextP;
                            contigCovDistro.add(P);
                        }
                        // Bin heights are in megabases: a 50000 nt contig adds 0.05.
                        P.y += contig.getLength() / 1000000.0d;
                    }
                    // Adds a closing zero-height point below a filled last bin, so the plotted
                    // curve returns to zero.
                    if (P.y != 0) // close the last non-empty interval
                    {
                        PlotterPoint nextP = new PlotterPoint();
                        nextP.x = Math.max(0, P.x - interval);
                        nextP.y = 0;
                        P = nextP;
                        contigCovDistro.add(P);
                    }
                    bin.setContigsCovDistro(contigCovDistro);
                }
                // set the edit-distance for each read set
                Collections.sort(contigList, AnnotatedContig.getContigSorter(AnnotatedContig.EDIT_DISTANCE, set, 0, readSetID, null));

                // The edit-distance quartiles reuse the list just sorted by edit distance for this
                // read set, with the same fallback to the first contig as for coverage.
                twq = new TrimeanWithQuartiles();
                bin.getEditDistance().add(twq);
                contigQuartiles = findQuartiles(contigList.iterator(), bin.getTotalNTinBin());
                if (contigQuartiles == null || readSetID >= contigQuartiles[0].getCoverage().size())
                {
                    double c = 0;
                    if (!contigList.isEmpty() && contigList.get(0).getEditDistance().size() > readSetID)
                    {
                        c = contigList.get(0).getEditDistance().get(readSetID);
                    }
                    twq.setUpperQuartile(c);
                    twq.setLowerQuartile(c);
                    twq.setTrimean(c);
                }
                else
                {
                    lowerQuartile = contigQuartiles[0].getEditDistance().get(readSetID);
                    median = contigQuartiles[1].getEditDistance().get(readSetID);
                    upperQuartile = contigQuartiles[2].getEditDistance().get(readSetID);
                    twq.setUpperQuartile(upperQuartile);
                    twq.setLowerQuartile(lowerQuartile);
                    twq.setTrimean((upperQuartile + 2 * median + lowerQuartile) / 4);
                }
            }
            // generate distribution of contig-sizes
            final ArrayList<PlotterPoint> contigsSizeDistro = new ArrayList<PlotterPoint>();
            // One bar per size class, labelled from the static table. When any read set exists,
            // the bar also gets one zeroed part per read set after read set 0, with colours that
            // alternate between the two greys.
            for (int i = 0; i < SIZE_CATEGORIES.length; i++)
            {
                PlotterPoint p = new PlotterPoint(0, 0);
                p.setLabel(SIZE_CATEGORY_LABELS[i]);
                if (!bin.getCoverage().isEmpty())
                {
                    // one part per read set, skipping the zeroth read set
                    p.setParts(new ArrayList<Double>(bin.getCoverage().size() - 1));
                    p.setPartColors(new ArrayList<Color>(bin.getCoverage().size() - 1));
                    boolean even = true;
                    for (int k = 1; k < bin.getCoverage().size(); k++)
                    {
                        p.getParts().add(0.0d);
                        p.getPartColors().add(even ? SIZE_CATEGORY_COLORS[0] : SIZE_CATEGORY_COLORS[1]);
                        even = !even;
                    }
                }
                contigsSizeDistro.add(p);
            }

            contigIt = contigList.iterator();
            while (contigIt.hasNext())
            {
                AnnotatedContig contig = contigIt.next();
                int length = contig.getLength();
                // The classes are tested from the smallest bound upward and the loop breaks at the
                // first match. A 3000 nt contig fails the 1000 bound, passes 5000 and lands in the
                // 1.0 - 5.0 kb class.
                for (int j = 0; j < SIZE_CATEGORIES.length; j++)
                {
                    if (length < SIZE_CATEGORIES[j] * 1000)
                    {
                        PlotterPoint p = contigsSizeDistro.get(j);
                        // The bar first collects raw nucleotides, and the parts collect coverage
                        // times length for each read set from 1 upward. Index i is kept separately
                        // because part 0 belongs to read set 1.
                        p.x += length;
                        int i = 0;
                        // store the length-weighted coverage of every read set except the zeroth
                        for (int k = 1; k < bin.getCoverage().size(); k++)
                        {
                            if (contig.getCoverage().size() > k)
                            {
                                p.getParts().set(i, p.getParts().get(i) + contig.getCoverage().get(k) * length);
                            }
                            i++;
                        }
                        // we are done
                        break;
                    }
                }
            }
            // normalize the contigsSizeDistro elements to 100% of bin size, then distribute that over the coverage bins
            for (PlotterPoint p : contigsSizeDistro)
            {
                // normalize to the bin size
                p.x /= bin.getTotalNTinBin();
                // Turns the bar's nucleotides into a fraction of the bin length. A 300000 nt class
                // in a 1000000 nt bin becomes 0.3.
                p.setFill(Color.LIGHT_GRAY);
                // now distribute the size among the parts according to their weights
                double totalWeight = 0.0d;
                for (int i = 0; i < p.getParts().size(); i++)
                {
                    totalWeight += p.getParts().get(i);
                }
                for (int i = 0; i < p.getParts().size(); i++)
                {
                    // Rescales the parts so that they sum to the bar height. Weights of 100 and
                    // 300 in a bar of 0.3 become 0.075 and 0.225. With no weight, every part is
                    // set to 0.
                    p.getParts().set(i, totalWeight > 0 ? p.getParts().get(i) / totalWeight * p.x : 0);
                }
            }
            bin.setContigsSizeDistro(contigsSizeDistro);
        }
        // Set even when some blocks were masked out, so a later call without force skips this bin.
        bin.setPropertiesValidated(true);
    }

    public DensityMap computeDefaultDensityMap() throws Exception
    {
        // Fixed defaults: no length threshold, no down-sampling, a 200 by 200 grid and 10 contours
        // in GC-versus-coverage mode. The second read set is always index 0.
        DensityMap binMap = new DensityMap(bin);
        binMap.setLengthThreshold(0);
        binMap.setDownSampling(1);
        binMap.setResolution(new Dimension(200, 200));
        binMap.setContourCount(10);
        binMap.setMode(DensityMap.MODE_GC_COV);
        int readSetIDwithTopCoverageSpread = 0;
        binMap.setReadset2(readSetIDwithTopCoverageSpread);
        binMap.update();
        return binMap;
    }

    /**
     * Merges the taxon linkers of all contigs into the bin's taxon list, then builds one pie per
     * rank from that merged list. Every pie slice is a fraction of fragments, and the bin may be
     * recoloured after its dominant taxon.
     */
    private void computeAutoBinDistroTaxa(Bin bin)
    {
        synchronized (bin)
        {
            BinSet binSet = bin.getBinSet();
            final HashMap<Integer, ArrayList<PlotterPoint>> contigsTaxonDistro = new HashMap<Integer, ArrayList<PlotterPoint>>();
            String description = "unknown";
            // Fragment counters and taxa are reset here because the loop adds to them, so this
            // method does not rely on the totals from the taxonomy block.
            bin.setFragmentCount(0);
            bin.setFragmentWithHitCount(0);
            bin.getTaxa().clear();
            Iterator<AnnotatedContig> contigIt = bin.getSample().getContigIterator(bin);
            while (contigIt.hasNext())
            {
                AnnotatedContig contig = contigIt.next();
                if (contig == null)
                {
                    continue;
                }

                bin.setFragmentCount(bin.getFragmentCount() + contig.getFragmentCount());
                bin.setFragmentWithHitCount(bin.getFragmentWithHitCount() + contig.getFragmentWithHitCount());

                for (TaxonLinker contigTaxonLinker : contig.getTaxa())
                {
                    // Merges into an existing linker for the same taxon, or else adds a copy of
                    // the contig's linker. The bin list thus has one entry per taxon that the
                    // bin's lookup finds.
                    TaxonLinker binTaxonLinker = bin.getLinkerForTaxon(contigTaxonLinker.getTaxon());
                    if (binTaxonLinker != null)
                    {
                        binTaxonLinker.update(contigTaxonLinker);
                    }
                    else
                    {
                        bin.getTaxa().add(new TaxonLinker(contigTaxonLinker));
                    }
                }
            }

            // Covers the ranks from PHYLUM up to but not including SPECIES, with one list per rank
            // stored under the rank number.
            for (int rank = Taxon.PHYLUM; rank < Taxon.SPECIES; rank++)
            {
                final ArrayList<PlotterPoint> contigsTaxonDistroAtRank = new ArrayList<PlotterPoint>();
                contigsTaxonDistro.put(rank, contigsTaxonDistroAtRank);
                // *** now create tag clouds at the current rank

                HashMap<String, TaxonLinker> taxonHash = new HashMap<String, TaxonLinker>();
                for (TaxonLinker tl : bin.getTaxa())
                {
                    if (tl == null)
                    {
                        continue;
                    }

                    // Taxa that share a name at this rank are merged into one linker. A missing
                    // name is grouped under "Unknown", so unresolved taxa form a single slice.
                    String taxonNameAtRank = tl.getTaxon().getStringAtRank(rank);
                    if (taxonNameAtRank == null)
                    {
                        taxonNameAtRank = "Unknown";
                    }

                    TaxonLinker btl = taxonHash.get(taxonNameAtRank);
                    if (btl == null)
                    {
                        btl = new TaxonLinker(taxonNameAtRank);
                        btl.setColorName(Taxon.getTaxonColorName(tl.getTaxon()));
                        taxonHash.put(taxonNameAtRank, btl);
                    }
                    btl.update(tl);
                }

                // sort the taxa
                ArrayList<TaxonLinker> sortedTaxa = new ArrayList<TaxonLinker>(taxonHash.values());
                // Orders the merged linkers by their natural order. The dominance test and the
                // slice cap below take the first entries of that order.
                Collections.sort(sortedTaxa);

                // set the color of the bin according to the dominant taxon
                if (!sortedTaxa.isEmpty() && ((float) sortedTaxa.get(0).getCount()) / (float) bin.getFragmentWithHitCount() > 0.6)
                {
                    // A taxon dominates when its count is over 60% of the fragments with hits,
                    // e.g. 70 of 100. The per-colour index lives in the shared bin set, so it is
                    // guarded by that map's monitor and each recolouring moves to the next index
                    // of that colour. The test runs once per rank, so the bin ends with the colour
                    // chosen at the last rank that passes it.
                    synchronized (binSet.getTaxonColorIndexHash())
                    {
                        String colorName = sortedTaxa.get(0).getColorName();
                        Integer index = binSet.getTaxonColorIndexHash().get(colorName);
                        if (index == null)
                        {
                            index = 0;
                        }
                        index++;
                        binSet.getTaxonColorIndexHash().put(colorName, index);
                        bin.setColor(Taxon.getTaxonColor(colorName, index));
                    }
                }

                // Place parts in the tag cloud rings
                Map<String, Integer> taxonColorIndexHash = Taxon.getEmptyIndexHash();
                // The colour index map is fresh for each rank's pie, so slices that share a base
                // colour get successive shades within that pie.
                int partID = 0;
                for (TaxonLinker tl : sortedTaxa)
                {
                    // The slice size is a fraction of all fragments, not of fragments with hits,
                    // so slices can sum to less than 1.
                    float piePercent = ((float) tl.getCount()) / (float) bin.getFragmentCount();
                    if (piePercent < minTaxonFractionForDisplay)
                    {
                        continue;
                    }

                    // limit number of pie-parts to most interesting ones (display issues)
                    if (partID >= maximumTaxaShown)
                    {
                        break;
                    }

                    // Reads the current shade index for the slice's colour and then increments it
                    // for the next slice of the same colour.
                    Color taxonColor = Taxon.getTaxonColor(tl.getColorName(), taxonColorIndexHash.get(tl.getColorName()));
                    taxonColorIndexHash.put(tl.getColorName(), taxonColorIndexHash.get(tl.getColorName()) + 1);
                    PlotterPoint p = new PlotterPoint(piePercent, 0);
                    // The label shows coverage, the log e-value as a power of ten and the name,
                    // e.g. "(12.3x@1e-40) Name".
                    String label = String.format(Locale.US, "(%.1fx@1e%d) %s",
                            tl.getCoverage(), tl.getLogEvalue(), tl.getTaxonName());
                    p.setLabel(label);
                    p.setFill(taxonColor);
                    contigsTaxonDistroAtRank.add(p);

                    partID++;
                }
            }
            // Replaces the whole rank-to-pie map. The description is set to "unknown" only when
            // none exists.
            bin.setContigsTaxonDistro(contigsTaxonDistro);
            if (bin.getDescription() == null)
            {
                bin.setDescription(description);
            }
        }
    }

    /**
     * For a taxon bin, groups its contigs by the bin they hold in the given bin set. It builds one
     * pie slice per group, sized by length and placed radially by the group's median log e-value.
     */
    private void computeTaxonBinDistroAutoBins(Bin bin, int autoBinsRank)
    {
        synchronized (bin)
        {
            // collect all contigs in each AutoBin
            HashMap<Bin, ArrayList<Integer>> evalueHash = new HashMap<Bin, ArrayList<Integer>>();
            HashMap<Bin, Integer> binSizes = new HashMap<Bin, Integer>();
            // Contigs without taxa, or without a bin in the given set, are left out. Their length
            // still counts in the bin total, which is the divisor of the fractions below.
            Iterator<AnnotatedContig> it = bin.getSample().getContigIterator(bin);
            while (it.hasNext())
            {
                AnnotatedContig contig = it.next();
                if (contig.getTaxa().isEmpty())
                {
                    continue;
                }

                // Only the first taxon linker of each contig supplies the log e-value.
                TaxonLinker tl = contig.getTaxa().get(0);
                if (tl == null)
                {
                    continue;
                }

                Bin b2 = contig.getBin(autoBinsRank);
                if (b2 == null)
                {
                    continue;
                }

                ArrayList<Integer> evalueList = evalueHash.get(b2);
                if (evalueList == null)
                {
                    evalueList = new ArrayList<Integer>();
                    evalueHash.put(b2, evalueList);
                }
                evalueList.add(tl.getLogEvalue());

                if (!binSizes.containsKey(b2))
                {
                    binSizes.put(b2, 0);
                }
                binSizes.put(b2, binSizes.get(b2) + contig.getLength());
            }

            // store the bins in the plotter array
            ArrayList<PlotterPoint> binDistroForSet = new ArrayList<PlotterPoint>();
            // Writes into the bin's existing distribution map under this bin set ID, replacing
            // only that key.
            bin.getContigsTaxonDistro().put(autoBinsRank, binDistroForSet);

            int partID = 0;
            HashMap h = new HashMap<Bin, Integer>(binSizes);
            ArrayList<Bin> sortedBins = new ArrayList<Bin>(binSizes.keySet());
            // Bins are ordered through the helper comparator built from the size map, so the
            // threshold and cap apply in that order.
            Collections.sort(sortedBins, Utils.sortObjectHashMapForCounting(h));

            for (Bin b2 : sortedBins)
            {
                // The fraction is the group's length over the bin's stored total length, e.g.
                // 250000 of 1000000 gives 0.25.
                double fraction = (double) binSizes.get(b2) / (double) bin.getTotalNTinBin();
                if (fraction < minTaxonFractionForDisplay)
                {
                    continue;
                }

                // limit number of pie-parts to most interesting ones (display issues)
                if (partID >= maximumTaxaShown)
                {
                    break;
                }

                ArrayList<Integer> evalueList = evalueHash.get(b2);
                double evalue = 0;
                if (evalueList != null)
                {
                    Collections.sort(evalueList);
                    // Takes the upper median of the sorted log e-values: for -50, -30 and -10 it
                    // is -30.
                    evalue = (double) evalueList.get(evalueList.size() / 2);
                }

                // e-value of 1e-40 sorts to the edge of the plot, e-value of 1 to the middle
                double blastDistance = Math.min(40, Math.max(0, -evalue));
                // scale so there is a radius in the plotted circle
                blastDistance /= 240;
                // The radius is the clamped negated log e-value over 240, so -30 gives 30 / 240 =
                // 0.125 and the range is 0 to about 0.167.
                PlotterPoint p = new PlotterPoint(fraction, blastDistance);
                // Uses the default locale, unlike the other labels, and shows the grouped bin's
                // description with its name in brackets.
                String label = String.format("%s (%s)", b2.getDescription(), b2.getName());
                p.setLabel(label);
                // The shade comes from this taxon bin's name and the slice position, not from the
                // grouped bin.
                p.setFill(Taxon.getTaxonColor(bin.getName(), partID));
                binDistroForSet.add(p);

                partID++;
            }
        }
    }

    /**
     * Find the contigs at which the cumulative length of the iterated contigs
     * first exceeds 25%, 50% and 75% of <tt>max</tt>.
     * @param it the iterator of the sorted contigs
     * @param max total amount of nucleotide bases in that collection
     * @return the 3-array of quartiles or null if not all three quartiles are reached
     */
    private AnnotatedContig[] findQuartiles(Iterator<AnnotatedContig> it, int max)
    {
        // Cumulative length is kept as a double so the ratio to max is a real fraction.
        double ntCounted = 0d;
        AnnotatedContig[] quartiles = new AnnotatedContig[3];
        int qPos = 0;
        while (it.hasNext())
        {
            AnnotatedContig contig = it.next();
            ntCounted += contig.getLength();
            // The ratio is recomputed after each contig. It stays below the thresholds while the
            // contigs are too short to pass them.
            double currentQuartile = ntCounted / max;
            // One contig can pass several thresholds: with lengths 60, 30 and 10 of 100, the first
            // contig is the 25% and the 50% contig. The test is strict: with lengths 25, 25 and 50
            // of 100, the first contig reaches exactly 0.25 and does not count. The second becomes
            // the first quartile, and the third the median and the third quartile.
            while (currentQuartile > QUARTILES[qPos])
            {
                quartiles[qPos] = contig;
                qPos++;
                if (qPos == QUARTILES.length)
                {
                    return quartiles;
                }
            }
        }
        // Reached when the contigs run out before 75% is strictly passed, which includes an empty
        // iterator. Callers then use their own fallbacks.
        return null;
    }
}
