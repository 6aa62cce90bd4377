/*
 * Assigns taxonomy to a sample's contigs in three steps: it cuts each contig into fixed windows,
 * searches those fragments with Diamond blastx, and credits each fragment's first known taxon to
 * the contig it came from. run builds the fragment file and runs the search. It then fills each
 * contig's taxon linkers and fragment counts through parseBlastxResults and saves them with
 * writeBlastxResults. _loadData reads that file back by contig position and stores, for every
 * rank, the name with the leading summed count; it can also rebuild taxon binsets. Both entry
 * points share the lazily loaded taxonHash and clear the contigs' taxonomy state before filling
 * it.
 */
package org.ralrilin.modules;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.logging.Level;

import org.ralrilin.data.binner.BinPropertyFactory;
import org.ralrilin.data.sequence.AnnotatedContig;
import org.ralrilin.data.sequence.FastaFactory;
import org.ralrilin.data.sequence.FastaSeq;
import org.ralrilin.data.taxon.Taxon;
import org.ralrilin.data.taxon.TaxonFactory;
import org.ralrilin.data.taxon.TaxonLinker;
import org.ralrilin.external.BlastHit;
import org.ralrilin.external.BlastResult;
import org.ralrilin.external.DiamondFactory;
import org.ralrilin.project.Sample;
import org.ralrilin.utils.Utils;

public class ContigTaxonomyMaker extends BasicModule {

    /**
     * Taxa keyed by integer taxon ID, loaded once from the taxonomy file and reused by later run
     * or _loadData calls on this instance; Diamond hit IDs and result-file lines are both resolved
     * against it.
     */
    private HashMap<Integer, Taxon> taxonHash;

    public ContigTaxonomyMaker(String s) {
        super(s);
    }

    protected void run() throws Exception {
        super.run();
        Sample sample = context.getSample();
        File contigFile = sample.getContigFile();
        File ucContigFile = getFile("fileUCcontigs");
        File tempFolder = getFile("setTempFolder");
        File resultFile = getFile("fileContigFragmentCounts");
        File fragmentFile = new File(tempFolder, sample.getName() + ".fragments.fasta");
        File taxonomyFile = getFile("setTaxonomyFile");
        // Windows are 1000 nt, and with fragmentStep 1 each start advances by a full window, so
        // fragments do not overlap.
        int fragmentLength = 1_000;
        int fragmentStep = 1;

        // Make uppercase
        ContigSeqPropertyMaker.makeUppercaseContigs(contigFile, ucContigFile, false);
        if (taxonHash == null) {
            taxonHash = TaxonFactory.readTaxaAsHash(taxonomyFile, false);
        }
        // A null or empty taxon map stops the run before any contig state is cleared or any file
        // is written.
        if (taxonHash == null || taxonHash.isEmpty()) {
            throw new Exception("No taxa available for annotation!");
        }
        // Clear contig taxonomy data (and counts)
        for (AnnotatedContig contig : context.getSample().getContigs()) {
            // The reset is needed because parseBlastxResults adds to existing linkers and
            // increments the with-hit count, so a rerun would otherwise build on the previous
            // totals.
            contig.getTaxa().clear();
            contig.setFragmentWithHitCount(0);
            contig.setFragmentCount(0);
        }

        // Split into fragments
        print(String.format("Fragmenting contigs (file %s) ...",  fragmentFile.getAbsolutePath()));
        print(String.format("Fragmenting (fragment length %d nt) ...", fragmentLength));
        // fragmentCount totals the whole file, while pos is an absolute offset into the
        // concatenated contigs; pos minus cumulativeContigLength gives the offset inside the
        // current contig.
        int fragmentCount = 0;
        int cumulativeContigLength = 0;
        int pos = 0;
        FastaFactory fastaReader = new FastaFactory(ucContigFile, FastaFactory.READ);
        FastaFactory fastaWriter = new FastaFactory(fragmentFile, FastaFactory.WRITE);
        // Cancellation is checked once per contig; on cancel the remaining contigs keep a fragment
        // count of 0.
        while (fastaReader.hasNext() && !isCancelled()) {
            FastaSeq contig = fastaReader.next();
            int contigFragmentCount = 0;
            // For a 2300 nt contig, offsets 0 and 1000 leave 2300 and 1300 nt and write fragments
            // 0-1000 and 1000-2000. Offset 2000 leaves 300, which is not more than 500, so that
            // tail is dropped, and the loop ends at 3000. A contig of 500 nt or less yields no
            // fragment at all.
            while (pos - cumulativeContigLength < contig.getLength()) {
                int posInContig = pos - cumulativeContigLength;
		// Only process fragments >= half of fragmentLength
                if (contig.getLength() - posInContig > fragmentLength/2) {
                    // Fragment names are the contig name, an underscore and a per-contig counter
                    // from 0, e.g. c12_0 and c12_1; parseBlastxResults strips this suffix to find
                    // the contig again. The last window is cut at the sequence end, so it can be
                    // shorter than fragmentLength.
                    FastaSeq fragment = new FastaSeq(contig.getName() + "_" + contigFragmentCount);
                    fragment.setSequence(contig.getSequence().substring(posInContig, Math.min(posInContig + fragmentLength, contig.getSequence().length())));
                    fastaWriter.write(fragment);
                    fragmentCount++;
                    contigFragmentCount++;
                }
                pos += fragmentLength * fragmentStep;
            }
            cumulativeContigLength += contig.getLength();
            // the next contig's windows start at its own first base
            pos = cumulativeContigLength;
            // Update value in the annotated contig
            AnnotatedContig annotatedContig = context.getSample().getContigHash().get(contig.getName());
            annotatedContig.setFragmentCount(contigFragmentCount);
        }
        fastaReader.close();
        fastaWriter.close();

        print(String.format("Done. Total fragments in file %s: %d", fragmentFile.getAbsolutePath(), fragmentCount));
        // Progress reaches 10 once fragmenting ends; the search and parsing below do not update it
        // further.
        updateProgress(10);

        // Run blastx
        File dbFile = getFile("setDiamondDatabase");
        // Remove the .dmnd suffix if exists
        if (dbFile.getName().endsWith(".dmnd")) {
            // Only a trailing .dmnd is removed, so db.dmnd becomes db.
            dbFile = new File(dbFile.getAbsolutePath().replaceAll("\\.dmnd$", ""));
        }
        int processorCount = getInt("setProcessorsUsed");
        print("Performing Diamond blastx search...");
        print("Database " + dbFile.getAbsolutePath());
        DiamondFactory factory = new DiamondFactory(getRunner(), dbFile);
        factory.setTempFolder(tempFolder);
        factory.setNumberOfProcessors(processorCount);
        // By default, a run is started here
        BufferedReader reader = factory.blastx(fragmentFile);
        // Parse the blastx result
        //// IMPORTANT: We need to set log-evalue, coverage!
        // !!! Note that the query strings are derived from contig names
        // by appending _NNNN where NNNN is a fragment counter
        parseBlastxResults(reader);
        print("Diamond blastx search complete.");

        // Write results to disk
        writeBlastxResults(resultFile);
            
        // Delete the fragment file
        fragmentFile.delete();
    }

    /**
     * Rebuilds contig taxonomy from the saved result file without rerunning the search. It returns
     * quietly, leaving contigs untouched, when that file is not ready.
     */
    public void _loadData() throws Exception{
        Sample sample = context.getSample();
        File taxonomyResultFile = getFile("fileContigFragmentCounts");
        File taxonomyFile = getFile("setTaxonomyFile");

        if (!Utils.isFileReady(taxonomyResultFile)) {
            return;
        }
        if (taxonHash == null) {
            taxonHash = TaxonFactory.readTaxaAsHash(taxonomyFile, false);
        }
        if (taxonHash == null || taxonHash.isEmpty()) {
            throw new Exception("No taxa available for annotation!");
        }
        // Clear contig taxonomy data (and counts)
        for (AnnotatedContig contig : context.getSample().getContigs()) {
            contig.getTaxa().clear();
            contig.setFragmentWithHitCount(0);
            contig.setFragmentCount(0);
        }
        BufferedReader reader = new BufferedReader(new FileReader(taxonomyResultFile));
        String L;
        HashMap<String, Integer> taxonCountsAtRank = new HashMap<>();
        AnnotatedContig currentContig = null;
        // Header lines are matched to contigs by position: the nth > line fills the nth sample
        // contig. The file must therefore list contigs in the order of sample.getContigs(), as
        // writeBlastxResults does, and must not have more headers than contigs.
        int contigID = -1;
        print(String.format("Parsing taxonomy from \"%s\"...", taxonomyResultFile));
        while ((L = reader.readLine()) != null) {
            String[] words = L.split("\t");
            if (L.startsWith(">")) {
                // Contig name
                contigID++;
                currentContig = sample.getContigs().get(contigID);
                // Read fragment count
                try {
                    // words[1] is the total fragment count and the optional words[2] is the count
                    // of fragments with a hit. A missing or non-numeric field is caught and only
                    // warned about, leaving the counts at 0 from the reset.
                    int totalFragments = Integer.parseInt(words[1]);
                    currentContig.setFragmentCount(totalFragments);
                    // Read fragment(with-hit) count
                    if (words.length > 2) {
                        int fragmentsWithHit = Integer.parseInt(words[2]);
                        currentContig.setFragmentWithHitCount(fragmentsWithHit);
                    }
                } catch (Exception e) {
                    print(String.format("Warning: Unable to parse fragment count from  \"%s\"", L));
                }
            } else {
                // Taxon lines that appear before any header line are ignored.
                if (currentContig != null) {
                    // Read hit (hit, log evalue, coverage)
                    Taxon taxon = taxonHash.get(Integer.parseInt(words[0]));
                    if (taxon == null) {
                        print(String.format("Warning: Unknown taxon: \"%s\"", words[0]));
                        continue;
                    }
                    TaxonLinker linker = new TaxonLinker(taxon);
                    try {
			// The linker is added to the contig only when both the hit count and the log evalue
			// parse.
			int hitCount = Integer.parseInt(words[1]);
			int logEvalue = Integer.parseInt(words[2]);
                        linker.setLogEvalue(logEvalue);
                        linker.setCount(hitCount);
                        currentContig.getTaxa().add(linker);
                    } catch (Exception e) {
                        print(String.format("Warning: Unable to parse hit count or log evalue from \"%s\"", L));
                    }
                    // Set the coverage (typically the first coverage)
                    linker.setCoverage(currentContig.getCoverage().get(0));
                }
            }
        }
        // Compute taxonomy at each rank for the contig
        // !!!! Bug here: the taxon count should probably include contributions of related taxa that do not have
        // a hit to the name in question
        for (AnnotatedContig contig : sample.getContigs()) {
            // Linkers are put into their natural order before the per-rank tallies.
            Collections.sort(contig.getTaxa());
            for (int rank = 0; rank < Taxon.RANK_NAMES.length; rank++) {
                taxonCountsAtRank.clear();
                // Counts of all linkers sharing a name at this rank are summed; e.g. two species
                // of genus X with counts 3 and 2 give X a count of 5 at the genus rank.
                for (TaxonLinker tl : contig.getTaxa()) {
                    String strAtRank = tl.getTaxon().getStringAtRank(rank);
                    Integer count = taxonCountsAtRank.get(strAtRank);
                    if (count == null) {
                        count = 0;
                        taxonCountsAtRank.put(strAtRank, count);
                    }
                    taxonCountsAtRank.put(strAtRank, count + tl.getCount());
                }
                // Find most common
                if (taxonCountsAtRank.isEmpty()) {
                    // A contig with no linkers gets Unknown with zero counts at every rank.
                    contig.setFormattedTaxonAtRank(rank, "Unknown", 0, 0);
                } else {
                    ArrayList<String> sortedStrAtRank = new ArrayList<>(taxonCountsAtRank.keySet());
                    Collections.sort(sortedStrAtRank, Utils.sortHashMapForCounting(taxonCountsAtRank));
                    // The first name after sorting with the counting comparator is stored, with
                    // its summed count and the contig's with-hit fragment count.
                    contig.setFormattedTaxonAtRank(rank, sortedStrAtRank.get(0), taxonCountsAtRank.get(sortedStrAtRank.get(0)), contig.getFragmentWithHitCount());
                }
            }
        }
        reader.close();
        print("Parsing completed successfully.");
        // Create taxon binsets and compute bin compositions
        if (doBinComputation) {
            print(String.format("Creating taxon binsets for sample \"%s\"", sample.getName()));
            BinPropertyFactory propertyFactory = new BinPropertyFactory(context.getProject(), context.getSample(), true);
            propertyFactory.makeSampleTaxonBinsets();
            propertyFactory.computeBinCompositions();
            print("Completed bin computations.");
        }
    }

    /**
     * Writes, in sample order, one tab-separated line per contig with >name, fragment count and
     * with-hit count. Each is followed by one line per linker with taxon ID, count and log evalue.
     * _loadData depends on this order and field layout.
     */
    private void writeBlastxResults(File resultFile) throws Exception {
        PrintWriter writer = new PrintWriter(resultFile);
        // Write hit counts, fragment counts for each contig
        for (AnnotatedContig contig : context.getSample().getContigs()) {
            writer.println(String.format(">%s\t%d\t%d", contig.getName(), contig.getFragmentCount(), contig.getFragmentWithHitCount()));
            for (TaxonLinker linker : contig.getTaxa()) {
                writer.println(String.format("%s\t%d\t%d", linker.getTaxon().getTaxonID(), linker.getCount(), linker.getLogEvalue()));
            }
        }
        writer.close();
    }

    /**
     * Consumes Diamond output one query result at a time, maps each fragment back to its contig,
     * and credits at most one taxon per fragment.
     */
    private void parseBlastxResults(BufferedReader reader) throws Exception {
        HashMap<String, AnnotatedContig> contigHash = context.getSample().getContigHash();
        DiamondFactory factory = new DiamondFactory(getRunner(), reader);
        int totalHitsWithoutTaxon = 0;
        HashMap<String, Integer> speciesNotFound = new HashMap<>();
        int count = 0;
        while (factory.hasNext()) {
            count++;
            BlastResult r = factory.next();
            // Get contig name by removing the _NNNNN added previously 
            // The query strings are automatically derived from contig names
            // by appending _NNNNN where NNNN is a fragment counter
            String newContigName = r.getQueryID().replaceAll("_\\d+$", "");
            newContigName = newContigName.replaceAll("_last$", "");
            AnnotatedContig currentContig = contigHash.get(newContigName);
            if (currentContig == null) {
                // Results whose contig cannot be found are logged and skipped without adding to
                // any count.
                Utils.LOG.log(Level.WARNING, "Unknown contig: {0}", newContigName);
                continue;
            }
            // On cancel the method returns at once, and the counts gathered so far stay on the
            // contigs.
            if (isCancelled()) {
               return; 
            }
            boolean fragmentHasValidHit = false;
            for (BlastHit h : r.getHits()) {
                // The part of the hit ID before the first ~ is parsed as an integer taxon ID; a
                // non-numeric prefix throws NumberFormatException.
                Taxon taxon = taxonHash.get(Integer.parseInt(h.getHitID().split("~")[0]));
                if (taxon != null) {
                    // Linkers are reused per taxon, so repeated hits to one taxon accumulate on a
                    // single linker through update. Each update passes the hit's evalue, the
                    // contig's first coverage value and a count of 1.
                    TaxonLinker tl = currentContig.getLinkerForTaxon(taxon);
                    if (tl == null) {
                        tl = new TaxonLinker(taxon);
                        currentContig.getTaxa().add(tl);
                    }
                    // TODO: check coverage
                    tl.update(h.getEvalue(), currentContig.getCoverage().get(0), 1);
                    fragmentHasValidHit = true;
                    // Hits are taken in the order Diamond returns them, and the first one with a
                    // known taxon wins. Hits before it with unknown taxa are still tallied in
                    // speciesNotFound.
                    break;
                } else {
                    String hitname = "Not found: " + h.getHitID().split("~")[0];
                    if (!speciesNotFound.containsKey(hitname)) {
                        speciesNotFound.put(hitname, 0);
                    }
                    speciesNotFound.put(hitname, speciesNotFound.get(hitname) + 1);
                    totalHitsWithoutTaxon++;
                }
            }
            if (fragmentHasValidHit) {
                // Incremented at most once per fragment, so it cannot exceed the number of
                // fragment results seen for the contig.
                currentContig.setFragmentWithHitCount(currentContig.getFragmentWithHitCount() + 1);
            }
        }

        print(String.format("Parsed %d blastx results...", count));

        ArrayList<String> sortedSpeciesNotFound = new ArrayList<>(speciesNotFound.keySet());
        // Unknown hit IDs are reported in the order given by the counting comparator, each with
        // its number of occurrences.
        Collections.sort(sortedSpeciesNotFound, Utils.sortHashMapForCounting(speciesNotFound));

        if (totalHitsWithoutTaxon > 0) {
            print(String.format("Hits unassignable to reference organisms (%d):",  totalHitsWithoutTaxon));
            for (String s : sortedSpeciesNotFound) {
                print(String.format("%s (%s)", s, speciesNotFound.get(s)));
            }
        }
        print("Done parsing blast results");
    }
}
