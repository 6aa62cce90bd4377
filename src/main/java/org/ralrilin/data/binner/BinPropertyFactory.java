/*
 * Recomputes bin properties for a sample's bin sets on a fixed-size thread pool, then counts how
 * many bins reach each quality level. It also rebuilds the per-rank taxonomic bin sets from contig
 * annotations. Each compute method resets the targeted sets' quality counters and taxon color
 * indexes. It then submits one BinPropertyComputer per bin, plus one for the set's unbinned bin,
 * shuts the pool down and hands the futures to computeQuality, which waits on each. The profile
 * database, force flag, task mask and rank list held here are shared by the computers the factory
 * creates, while makeSampleTaxonBinsets runs on the calling thread without the pool.
 */
package org.ralrilin.data.binner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.ralrilin.data.sequence.AnnotatedContig;
import org.ralrilin.data.taxon.Taxon;
import org.ralrilin.external.HMMprofileDB;
import org.ralrilin.gui.GuiActionFactory;
import org.ralrilin.project.Project;
import org.ralrilin.project.Sample;
import org.ralrilin.utils.Utils;

/**
 * Computes the compositional and assembly properties for all bins in a sample.
 * 
 */
public class BinPropertyFactory {

    private final Project project;
    private final Sample sample;
    /**
     * Passed unchanged to every BinPropertyComputer; fixed at construction and false unless the
     * three-argument constructor is used.
     */
    private final boolean force;
    private final ArrayList<Bin> taskList = new ArrayList<>();
    /**
     * Handed only to computers for regular bins; the computers built for unbinned bins are never
     * given it and keep their own default.
     */
    private int[] autoBinRankFortaxonBins = new int[]{Sample.BINSET_ID_UNBINNED, Sample.BINSET_ID_AUTOBINS, Sample.BINSET_ID_SHORTLIST};
    /**
     * Task mask applied to regular bins only; computers for unbinned bins are not given it either.
     */
    private int tasks = BinPropertyComputer.TASK_ALL;
    /**
     * Captured from the project once, at construction, so computeQuality keeps using this database
     * even if the project's default changes later; when it is null, no bin is counted.
     */
    private final HMMprofileDB profileDB;

    /**
     * Constructs BinPropertyFactory
     */
    public BinPropertyFactory(Project parent, Sample sample) {
        force = false;
        this.project = parent;
        this.sample = sample;
        profileDB = parent.getDefaultprofileDB();


    }

    /**
     * Constructs BinPropertyFactory
     */
    public BinPropertyFactory(Project parent, Sample sample, boolean recompute) {
        this.force = recompute;
        this.project = parent;
        this.sample = sample;
        profileDB = parent.getDefaultprofileDB();

    }

    /**
     * Affects only compute calls made after it; the array reference is stored as given.
     */
    public void setAutoBinRankFortaxonBins(int[] autoBinRankFortaxonBins) {
        this.autoBinRankFortaxonBins = autoBinRankFortaxonBins;
    }

    public void setTasks(int tasks) {
        this.tasks = tasks;
    }

    public void computeBinCompositions() throws Exception {
        /*
         * Refresh all bincomposition and coverage within that bin
         */

        int numberOfThreads = (int) GuiActionFactory.get("setProcessorsUsed").getContent();

        // Core and maximum size are equal and the queue is unbounded, so every submit is accepted
        // and at most numberOfThreads computers run at once; a thread count below one makes this
        // constructor throw IllegalArgumentException.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(numberOfThreads, numberOfThreads,
                10L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>());

        // The counters must be zeroed before computeQuality adds to them, or counts from an
        // earlier run would accumulate.
        sample.getBinsetForUnbinnedContigs().getQuality().reset();
        sample.getBinsetForUnbinnedContigs().clearTaxonColorIndexes();
        sample.getAutoBinSet().getQuality().reset();
        sample.getAutoBinSet().clearTaxonColorIndexes();
        sample.getShortlist().getQuality().reset();
        sample.getShortlist().clearTaxonColorIndexes();
        // Completion order does not matter because computeQuality only adds to counters, so an
        // unordered set of futures is enough.
        HashSet<Future> queued = new HashSet<>();
        queued.add(executor.submit(new BinPropertyComputer(sample.getBinWithUnbinnedContigs(), project, force)));
        queued.add(executor.submit(new BinPropertyComputer(sample.getAutoBinSet().getUnbinned(), project, force)));
        Iterator<Bin> binIt = sample.getAutoBinSet().getBins().iterator();
        while (binIt.hasNext()) {
            Bin bin = binIt.next();
            BinPropertyComputer computer = new BinPropertyComputer(bin, project, force);
            computer.setTasks(tasks);
            computer.setAutoBinRankFortaxonBins(autoBinRankFortaxonBins);
            queued.add(executor.submit(computer));
        }
        queued.add(executor.submit(new BinPropertyComputer(sample.getShortlist().getUnbinned(), project, force)));
        binIt = sample.getShortlist().getBins().iterator();
        while (binIt.hasNext()) {
            Bin bin = binIt.next();
            BinPropertyComputer computer = new BinPropertyComputer(bin, project, force);
            computer.setTasks(tasks);
            computer.setAutoBinRankFortaxonBins(autoBinRankFortaxonBins);
            queued.add(executor.submit(computer));
        }
        // Covers each taxonomic bin set from PHYLUM up to but excluding SPECIES, the same ranks
        // that makeSampleTaxonBinsets fills.
        for (int rank = Taxon.PHYLUM; rank < Taxon.SPECIES; rank++) {
            queued.add(executor.submit(new BinPropertyComputer(sample.getBinSet(rank).getUnbinned(), project, force)));

            binIt = sample.getBinSet(rank).getBins().iterator();
            while (binIt.hasNext()) {
                Bin bin = binIt.next();
                BinPropertyComputer computer = new BinPropertyComputer(bin, project, force);
                computer.setTasks(tasks);
                computer.setAutoBinRankFortaxonBins(autoBinRankFortaxonBins);
                queued.add(executor.submit(computer));
            }
        }
        // shutdown lets queued computers finish while refusing new work, so the threads end once
        // the queue drains; it does not wait, and the waiting happens in computeQuality.
        executor.shutdown();
        computeQuality(queued);

    }

    /**
     * Same flow as the single-set overload, but all sets share one pool so their bins compete for
     * the same threads; an empty list still creates and shuts down a pool and tallies nothing.
     */
    public void computeBinset(ArrayList<BinSet> binsets) throws Exception {
        int numberOfThreads = (int) GuiActionFactory.get("setProcessorsUsed").getContent();

        ThreadPoolExecutor executor = new ThreadPoolExecutor(numberOfThreads, numberOfThreads,
                10L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>());

        HashSet<Future> queued = new HashSet<>();
        for (BinSet binset : binsets) {
            binset.getQuality().reset();
            binset.getTaxonColorIndexHash().clear();
            queued.add(executor.submit(new BinPropertyComputer(binset.getUnbinned(), project, force)));
            Iterator<Bin> binIt = binset.getBins().iterator();
            while (binIt.hasNext()) {
                Bin bin = binIt.next();
                BinPropertyComputer computer = new BinPropertyComputer(bin, project, force);
                computer.setTasks(tasks);
                computer.setAutoBinRankFortaxonBins(autoBinRankFortaxonBins);
                queued.add(executor.submit(computer));
            }
        }
        executor.shutdown();
        computeQuality(queued);
    }

    public void computeBinset(BinSet binset) throws Exception {
        /*
         * Refresh all bincomposition and coverage within that bin
         */

        int numberOfThreads = (int) GuiActionFactory.get("setProcessorsUsed").getContent();

        ThreadPoolExecutor executor = new ThreadPoolExecutor(numberOfThreads, numberOfThreads,
                10L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>());

        binset.getQuality().reset();
        binset.getTaxonColorIndexHash().clear();

        HashSet<Future> queued = new HashSet<>();
        queued.add(executor.submit(new BinPropertyComputer(binset.getUnbinned(), project, force)));
        Iterator<Bin> binIt = binset.getBins().iterator();
        while (binIt.hasNext()) {
            Bin bin = binIt.next();
            // Null entries in the bin list are skipped here, so no computer is built for them.
            if (bin == null) {
                continue;
            }
            BinPropertyComputer computer = new BinPropertyComputer(bin, project, force);
            computer.setTasks(tasks);
            computer.setAutoBinRankFortaxonBins(autoBinRankFortaxonBins);
            queued.add(executor.submit(computer));
        }
        executor.shutdown();
        computeQuality(queued);

    }

    /**
     * Runs on the calling thread, so the plain int counters are never incremented from two threads
     * at once.
     */
    private void computeQuality(HashSet<Future> queued) throws Exception {
        Utils.LOG.log(Level.INFO, String.format("Computing quality with profile DB \"%s\"...", (profileDB == null ? "void" : profileDB.getName())));

        for (Future future : queued) {
            // Blocks until that computer finishes; an exception thrown inside it comes out here as
            // ExecutionException and stops the tally, leaving the remaining futures unread.
            Object o = future.get();
            if (o == null) {
                continue;
            }

            // A non-null result is treated as the processed Bin; the quality object of that bin's
            // own set is updated, so bins from several sets are counted separately.
            Bin bin = (Bin) o;
            if (profileDB == null || bin.getTotalProfileExtent(profileDB) == null) {
                continue;
            }
            BinSet.BinSetQuality quality = bin.getBinSet().getQuality();
            /*
             * Start with a simple purity test with all bins. 
             * Ie, if too many copies, then purity is bad.
             */
            if (bin.getTotalProfileExtent(profileDB) > 50) {

                // Traced with extent 80 and copies 1.2: it passes here, fails the 85 test and is
                // counted medium. Extent 90 with copies 1.3 fails here and is counted partial.
                // Extent 50 or less is not counted at all.
                if (bin.getTotalProfileExtent(profileDB) > 75 && bin.getTotalProfileCopies(profileDB) < 1.25) {
                    if (bin.getTotalProfileExtent(profileDB) > 85 && bin.getTotalProfileCopies(profileDB) < 1.15) {
                        quality.highQualityBins++;
                    } else {
                        quality.mediumQualityBins++;
                    }
                } else {
                    quality.partialBins++;
                }
            }
        }
    }

    /**
     * Rebuilds each rank's bin set on the calling thread by grouping contigs on their top taxon's
     * name at that rank, one bin per name.
     */
    public void makeSampleTaxonBinsets() throws Exception {
        /*
         * At rank 2 - 6, make taxonomic bins
         */
        HashMap<String, Bin> taxonBins = new HashMap<>();
        for (int rank = Taxon.PHYLUM; rank < Taxon.SPECIES; rank++) {
            BinSet binset = sample.getBinSet(rank);
            // Holding the set's monitor keeps out other code that synchronizes on the same set
            // while its bin list is emptied and refilled.
            synchronized (binset) {
                binset.getBins().clear();
                // One map is reused for every rank; clearing it per rank keeps one rank's bins out
                // of the next rank's set.
                taxonBins.clear();
                for (AnnotatedContig contig : sample.getContigs()) {
                    // Contigs without taxa, without a top taxon or without a name at this rank are
                    // left out of this rank's set.
                    if (contig.getTaxa() == null) {
                        continue;
                    }
                    Taxon taxon = contig.getTopTaxon();
                    if (taxon == null) {
                        continue;
                    }
                    String nameAtRank = taxon.getStringAtRank(rank);
                    if (nameAtRank == null) {
                        continue;
                    }
                    Bin b = taxonBins.get(nameAtRank);
                    if (b == null) {
                        // The bin is named by the taxon's color name, made unique by spawnBin (a
                        // second bin with the same color name becomes name.1), while the
                        // description holds the taxon name at this rank.
                        b = binset.spawnBin(Taxon.getTaxonColorName(taxon));
                        b.setDescription(nameAtRank);
                        String colorName = Taxon.getTaxonColorName(taxon);
                        // Each new bin in a color group takes the stored count plus one and writes
                        // it back, so two taxa sharing a color name get consecutive shade indexes.
                        int index = binset.getTaxonColorIndexHash().get(colorName) + 1;
                        binset.getTaxonColorIndexHash().put(colorName, index);
                        b.setColor(Taxon.getTaxonColor(Taxon.getTaxonColorName(taxon), index));

                        taxonBins.put(nameAtRank, b);
                    }
                    contig.setBin(b);
                    // The running nucleotide total is what the size cut below tests.
                    b.setTotalNTinBin(b.getTotalNTinBin() + contig.getLength());
                }
                for (Map.Entry<String, Bin> entry : taxonBins.entrySet()) {
                    entry.getValue().setDescription(entry.getKey());
                }
                // remove small bins
                for (Bin b : taxonBins.values()) {
                    // Bins totalling under 25000 nucleotides are dropped from the set's list; for
                    // example, contigs of 10000 and 12000 give 22000, so that bin is removed.
                    if (b.getTotalNTinBin() < 25000) {
                        binset.getBins().remove(b);
                    }
                }

            }

        }
    }

}
