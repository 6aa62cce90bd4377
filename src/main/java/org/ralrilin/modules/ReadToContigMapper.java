/*
 * Maps every read set of a project onto the current sample's contigs with BBMap, then reloads the
 * results for later steps. run builds an index from uppercased contigs and streams each read set's
 * SAM output through countMappingsAndLink. That method adds coverage and edit distance into the
 * slot for the read set and calls forgeLink to build Linker objects between contigs. run then
 * writes a semicolon-separated coverage file, and saveLinks writes a tab-separated links file.
 * _loadData reads both files back into the contigs and can start bin computations.
 */
package org.ralrilin.modules;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.ralrilin.data.binner.BinPropertyComputer;
import org.ralrilin.data.binner.BinPropertyFactory;
import org.ralrilin.data.binner.Linker;
import org.ralrilin.data.sequence.AnnotatedContig;
import org.ralrilin.external.BBMapFactory;
import org.ralrilin.external.SamFactory;
import org.ralrilin.external.SamMapping;
import org.ralrilin.project.Project;
import org.ralrilin.project.ReadSet;
import org.ralrilin.project.Sample;
import org.ralrilin.utils.Utils;

/**
 * Maps the reads of each read set onto the sample's contigs using BBMap and
 * records per-contig coverage, edit distance and links between contigs.
 */
public class ReadToContigMapper extends BasicModule {

    private int processorCount;
    /**
     * Holds the first ambiguous mapping seen for each read name, so a later mapping of the same
     * read onto another contig can be linked to it.
     */
    private final HashMap<String, SamMapping> readHash = new HashMap<>();
    /**
     * Keeps read names in arrival order so the oldest entry in readHash can be dropped once more
     * than 500 are held.
     */
    private final ArrayList<String> readList = new ArrayList<>();
    private boolean useSingleEnded;
    /**
     * totalNT, totalReads and the two link counters are reset at the start of
     * countMappingsAndLink, so they only describe the read set being mapped, and they are only
     * printed.
     */
    private long totalNT;
    private long totalReads;
    private int pairedLinks;
    private int unpairedLinks;
    /**
     * Used in two places: passed to Linker.addHit while linking, and in saveLinks as the minimum
     * computed overlap, in bases, a link needs to be written.
     */
    private int linkThreshold;

    /**
     * Construct a ReadToContigMapper with the given module name.
     */
    public ReadToContigMapper(String name) {
        super(name);
    }


    @Override
    protected void run() throws Exception {
        super.run();
        print("Mapping reads to contigs...");

        File contigFile = context.getSample().getContigFile();
        File ucContigFile = getFile("fileUCcontigs");  // BBMap index is built from uppercase contigs
        this.processorCount = getInt("setProcessorsUsed");
        this.linkThreshold = getInt("setLinkThreshold");
        this.useSingleEnded = getBoolean("setUseSingleEndedMapping");
        boolean mapFaster = getBoolean("setFastMapping");
        double minMappingPercentID = getDouble("setMappingMinPercentID");

        Sample sample = context.getSample();
        // Each contig's coverage and edit-distance lists are trimmed to the single assembly slot
        // at index 0. The add(0d) step per read set then places each new slot at exactly index
        // readsetID.
        for (AnnotatedContig c: sample.getContigs()) {
            c.getMappedOverlap().clear();
            // Make sure to only track the sample-specific info, not that of assembly build!
            while(c.getCoverage().size() > 1) {
                c.getCoverage().remove(1);
                c.getEditDistance().remove(1);
                c.getMappedOverlap().clear();  // Also clear the mapping here!
            }
        }

        // Read set 0 is the assembly, so a project with three read sets maps two.
        int readSetCount = context.getProject().getReadsetCount() - 1;  // Skip assembly

        print(String.format("Project has %d read set(s)", readSetCount));
        if (readSetCount == 0) {
            print("Aborted, no readset to map!");
            return;
        }

        // Use build id 1 for the first sample, build id 2 for the second, ...
        int indexBuildID = 1 + getContext().getProject().getIndexOfSample(getContext().getSample());

        BBMapFactory mapFactory = new BBMapFactory(getRunner(), ucContigFile, indexBuildID);
        mapFactory.setNumProcessors(this.processorCount);

        // The uppercase contig file must exist before makeIndex, because the index is built from
        // ucContigFile.
        ContigSeqPropertyMaker.makeUppercaseContigs(contigFile, ucContigFile, false);
        print(String.format("Building BBMap index => %s (build id %d)", ucContigFile.getAbsolutePath(), indexBuildID));
        mapFactory.makeIndex();

        updateProgress(10);

        mapFactory.setMapFaster(mapFaster);
        // The setting is a percentage and BBMap takes a fraction, so 95 becomes 0.95.
        mapFactory.setMinIdentity(minMappingPercentID / 100d);
        // The ambiguous-read strategy is only changed in single-ended mode. That matches
        // countMappingsAndLink, which only looks at isAmbiguous mappings when useSingleEnded is
        // set.
        if (this.useSingleEnded)
            mapFactory.setStrategyForAmbiguous(BBMapFactory.AMBIGUOUS_ALL);

        Project project = context.getProject();

        // Map reads against the assembly, track coverage, edit distance etc.
        for (int readsetID = 1; readsetID < project.getReadsetCount(); readsetID++) {

            // One zero slot is appended per read set before mapping. Because the lists were
            // trimmed to size 1, the slot index equals readsetID, which countMappingsAndLink reads
            // and writes.
            for (AnnotatedContig c: sample.getContigHash().values()) {
                c.getCoverage().add(0d);
                c.getEditDistance().add(0d);
            }

            ReadSet readSet = project.getReadSets().get(readsetID);
            File readFile = readSet.getReadFile();
            File readMateFile = readSet.getReadMateFile();

            print(String.format("(%d/%d) Mapping reads for readset \"%s\" from file %s",
                    readsetID, context.getProject().getReadsetCount()-1,
                    readSet.getName(), readFile.getName()));
            mapFactory.setReadFile(readFile);
            if (Utils.isFileReady(readMateFile))
                mapFactory.setReadMateFile(readMateFile);

            BufferedReader reader = mapFactory.map();
            // A failed BBMap call ends the whole run with error status, before the results and
            // links files are written.
            if (reader == null) {
                print("Warning: bbmap called unsuccessfully!");
                setStatus(STATUS_ERROR);
                return;
            }
            countMappingsAndLink(reader, readsetID);
            // Integer arithmetic: with two read sets, progress goes to 50 and then to 90.
            updateProgress(10 + 80*readsetID/readSetCount);
        }

        // Save coverage, edit distances

        File resultFile = getFile("fileReadToContigMapperResults");
        PrintWriter coverageWriter = new PrintWriter(resultFile);
        // The header line starts with '#', which the loader skips. It names each read set twice,
        // once for the coverage column and once for the edit-distance column.
        coverageWriter.print("#");
        for (ReadSet readset: context.getProject().getReadSets()) {
            coverageWriter.print(readset.getName());
            coverageWriter.print(";");
            coverageWriter.print(readset.getName());
            coverageWriter.print(";");
        }
        coverageWriter.println();

        // Each row is name;cov1;ed1;cov2;ed2…, written in the order of getContigs(). The loader
        // matches rows to contigs by that position. Locale.US keeps '.' as the decimal separator,
        // so the ';' split in _loadData does not depend on the default locale.
        for (AnnotatedContig contig: sample.getContigs()) {
            coverageWriter.print(contig.getName());
            for (int readsetID = 1; readsetID < project.getReadsetCount(); readsetID++) {
                double cov = contig.getCoverage().get(readsetID);
                coverageWriter.print(String.format(Locale.US, ";%.6f", cov));
                double editDistance = contig.getEditDistance().get(readsetID);
                coverageWriter.print(String.format(Locale.US, ";%.6f", editDistance));
            }
            coverageWriter.println();
        }

        coverageWriter.close();

        // Links are saved after all read sets are mapped, so each Linker holds the hits from every
        // read set.
        saveLinks();
    }

    @Override
    public void _loadData() throws Exception {
        File resultFile = getFile("fileReadToContigMapperResults");
        Sample sample = context.getSample();

        if (Utils.isFileReady(resultFile)) {
            Double covTrial = null;
            boolean assemblyCoverageAvailable = false;
            int contigID;
            // This applies the same trimming as run, so the coverage values parsed below land at
            // index readsetID.
            for (AnnotatedContig c: sample.getContigs()) {
                // Make sure to only track the sample-specific info, not assembly! Assembly is index 0
                while(c.getCoverage().size() > 1) {
                    c.getCoverage().remove(1);
                    c.getEditDistance().remove(1);
                }
                c.getMappedOverlap().clear();  // Also clear the mapping here!

                // The first contig's index-0 coverage is what the others are compared against:
                // the assembly gave coverages if any contig's differs from it.
                if (covTrial == null) {
                    // Double values are compared with equals. If every contig has the same index-0
                    // coverage, for example all 0.0, the assembly is treated as having no
                    // coverage.
                    covTrial = c.getCoverage().get(0);
                } else if (!assemblyCoverageAvailable && !covTrial.equals(c.getCoverage().get(0))) {
                    assemblyCoverageAvailable = true;
                }
            }
            if (!assemblyCoverageAvailable) {
                print("Detected absence of assembly coverage information - will use summed " +
                        "coverage from read mapping instead.");
                // Slot 0 of the total sequenced bases is zeroed so the summing step below can
                // rebuild it from the mapped coverage.
                sample.getTotalNTsequenced().set(0, 0L);  // Need to recompute total NTs
            }
            // Reset this slot for re-parsing
            while (sample.getTotalNTsequenced().size() > 1)
                sample.getTotalNTsequenced().remove(1);
            for (int readsetID = 1; readsetID < context.getProject().getReadsetCount(); readsetID++) {
                sample.getTotalNTsequenced().add(0L);
            }

            BufferedReader reader = new BufferedReader(new FileReader(resultFile));
            String L;
            double cov;
            double totalCoverage;
            double editDistance;
            // Starting at -1 and incrementing on each non-header line maps row i to
            // getContigs().get(i). The name in words[0] is not checked.
            contigID = -1;
            while ( (L = reader.readLine() ) != null) {
                if (L.startsWith("#")) continue;
                contigID++;
                String words[] = L.split(";");
                AnnotatedContig contig = sample.getContigs().get(contigID);
                totalCoverage = 0;
                for (int readsetID = 1; readsetID < context.getProject().getReadsetCount(); readsetID++) {
                    // For read set r, coverage sits at column 1+2(r-1) and edit distance at
                    // 2+2(r-1); read set 2 uses words[3] and words[4]. A short row skips that read
                    // set, so the contig gets no slot for it.
                    if (2 + (readsetID-1) * 2 < words.length) {
                        try {
                            cov = Utils.parseDouble(words[1 + (readsetID - 1) * 2]);
                            // A "NaN" edit distance is stored as 0.
                            if ("NaN".equals(words[2 + (readsetID - 1) * 2]))
                                words[2 + (readsetID - 1) * 2] = "0";
                            editDistance = Utils.parseDouble(words[2 + (readsetID - 1) * 2]);
                            contig.getCoverage().add(cov);
                            contig.getEditDistance().add(editDistance);
                            // Sequenced bases are estimated as length times mean coverage: a
                            // 2000-bp contig at coverage 3.5 adds 7000.
                            sample.getTotalNTsequenced().set(readsetID,
                                sample.getTotalNTsequenced().get(readsetID) + Math.round(contig.getLength() * cov));
                            totalCoverage += cov;
                        } catch (Exception e) {
                            // A parse error is logged, and no slot is added for that read set on
                            // this contig.
                            print("Error parsing coverage or edit distance from string: (" + e.getMessage() + ") " + L);
                        }
                    }
                }
                // As a final step, update the assembler-based coverage if needed.
                if (!assemblyCoverageAvailable && totalCoverage > 0) {
                    contig.getCoverage().set(0, totalCoverage);
                    sample.getTotalNTsequenced().set(0,
                            sample.getTotalNTsequenced().get(0) + Math.round(contig.getLength() * totalCoverage));
                }
            }
            reader.close();
            print(String.format("Parsed coverages and edit distances from \"%s\"", resultFile));
            File linkFile = getFile("fileContigsMappedLinks");
            if (Utils.isFileReady(linkFile)) {
                reader = new BufferedReader(new FileReader(linkFile));
                float totalOverlap = 0f;
                int overlap;
                while ( (L = reader.readLine() ) != null) {
                    // Each line holds contig1, contig2 and the overlap. The "#contig1" header line
                    // has no '#' check here; it is dropped because no contig with that name is
                    // found.
                    String words[] = L.split("\t");
                    AnnotatedContig c1 = context.getSample().getContigHash().get(words[0]);
                    AnnotatedContig c2 = context.getSample().getContigHash().get(words[1]);
                    if (c1 == null || c2 == null)
                        continue;
                    overlap = Integer.parseInt(words[2]);
                    // The overlap is stored as an Integer in both directions. forgeLink stores a
                    // Linker only under the first contig.
                    c1.getMappedOverlap().put(c2, overlap);
                    c2.getMappedOverlap().put(c1, overlap);
                    totalOverlap += overlap;
                }
                reader.close();
                print(String.format("Parsed %.1f kb of mapped overlap from \"%s\"", totalOverlap/1000f, linkFile));
            }
        } else {
            print("Coverage/edit distance file missing or empty: " + resultFile);
        }
        // When doBinComputation is set, bin compositions are recomputed with the read-mapping
        // task, from the values just loaded.
        if (this.doBinComputation) {
            // Compute bin compositions.
            BinPropertyFactory propertyFactory = new BinPropertyFactory(context.getProject(),
                    context.getSample(), true);
            propertyFactory.setTasks(BinPropertyComputer.TASK_READ_MAPPING);
            propertyFactory.computeBinCompositions();
            print("Completed bin computations.");
        }
        updateProgress(100);
    }

    /**
     * Reads a mapped Sam file,
     * - adds up the coverage and edit distance of each input contig
     * - counts links and records linked contigs
     * @param reader reader delivering the Sam mappings
     * @param readsetID read set ID to access contig fields to track coverage
     * @throws Exception
     */
    public void countMappingsAndLink(BufferedReader reader, int readsetID) throws Exception {
        Sample sample = context.getSample();

        // The counters and the read buffer are reset on each call, so statistics are per read set
        // and ambiguous reads from an earlier read set cannot be paired.
        this.totalNT = 0;
        this.totalReads = 0;
        this.pairedLinks = 0;
        this.unpairedLinks = 0;
        readHash.clear();
        readList.clear();

        SamMapping mapping, prevMapping;
        AnnotatedContig c1;
        SamFactory factory = new SamFactory(getRunner(), reader);

        while (factory.hasNext()) {
            mapping = factory.next();
            totalReads++;
            // Reads and bases are counted before the contig lookup, so mappings onto unknown
            // contigs are included in the totals.
            totalNT += mapping.length;
            // Update contig coverage
            c1 = sample.getContigHash().get(mapping.contigName);
            if (c1 == null) {
                // Read not mapped onto a known contig
                continue;
            }
            // Coverage first sums mapped bases; the loop after reading divides by contig length to
            // give mean depth.
            c1.getCoverage().set(readsetID, c1.getCoverage().get(readsetID) + mapping.length);
            c1.getEditDistance().set(readsetID, c1.getEditDistance().get(readsetID) + mapping.editDistance);
            // The quality filter only blocks linking; coverage and edit distance were already
            // added.
            if (mapping.quality < 0 || mapping.quality == 255)
                continue;  // Mapping quality must be known (not 255) and non-negative (higher is better)

            // If paired reads map onto _different_ contigs
            if (mapping.isLink()) {
                // Couldn't forge link if this contig mapped against more than 10 others
                forgeLink(mapping, null, Linker.FLAG_PAIRED);
                // Counted per mapping and printed halved, as "connections".
                pairedLinks++;
            }
            else if (useSingleEnded && mapping.isAmbiguous) {
                // The first ambiguous mapping of a read is stored. A later one on a different
                // contig forms a link; unpairedLinks grows by 2, so the halved print counts one
                // link.
                prevMapping = readHash.get(mapping.readName);
                if (prevMapping != null && ! prevMapping.contigName.equals(mapping.contigName)) {
                    forgeLink(prevMapping, mapping, Linker.FLAG_UNPAIRED);
                    unpairedLinks+=2;
                } else {
                    readHash.put(mapping.readName, mapping);
                    readList.add(mapping.readName);
                    // Free up memory (a read pair should normally be found really close to each other)
                    if (readList.size() > 500) {
                        String readName = readList.remove(0);
                        readHash.remove(readName);
                    }
                }
            }
        }
        factory.close();
        // Example: a 1000-bp contig with 5000 mapped bases gets coverage 5.0. With 50 summed
        // edits, its edit distance is 50/1000/5*1000 = 10 edits per 1000 mapped bases. Zero
        // coverage gives 0 instead of dividing by zero.
        for (AnnotatedContig c: sample.getContigHash().values()) {
            c.getCoverage().set(readsetID, c.getCoverage().get(readsetID) / c.getLength());
            if (c.getCoverage().get(readsetID) > 0)
                // Normalise the edit distance by contig length and coverage
                // (per 1000 bases).
                c.getEditDistance().set(readsetID, c.getEditDistance().get(readsetID) /
                        c.getLength() / c.getCoverage().get(readsetID) * 1000);
            else
                c.getEditDistance().set(readsetID, 0d);
        }

        print("Total reads: " + totalReads);
        print("Total bases: " + totalNT);
        print("Linked contigs with paired-end reads: Detected " + pairedLinks / 2 + " connections");
        print("Linked contigs with unpaired reads: Detected " + unpairedLinks / 2 + " connections");
    }


    /**
     * Returns the number of partners c1 has after linking, or 0 when no link is made. For
     * FLAG_PAIRED the partner comes from m1.contigNameMate and m2 is not used; otherwise the
     * partner is m2's contig. countMappingsAndLink ignores the return value.
     */
    public int forgeLink(SamMapping m1, SamMapping m2, int flag) {

        Sample sample = context.getSample();
        AnnotatedContig c1, c2;
        c1 = sample.getContigHash().get(m1.contigName);
        if (c1 == null) {
            Utils.LOG.log(Level.WARNING, String.format("unknown contig \"%s\" while parsing read mappings", m1.contigName));
            return 0;
        }
        // Once c1 has 11 partners, no further hits are added to any of its links.
        if (c1.getMappedOverlap().size() > 10)
            // Cancel any further input; too many links means a repeat-type contig
            return 0;

        if (flag == Linker.FLAG_PAIRED) {
            // Link was established using paired reads.
            c2 = sample.getContigHash().get(m1.contigNameMate);
            if (c2 == null) {
                Utils.LOG.log(Level.WARNING, String.format("unknown contig \"%s\" while parsing read mappings", m1.contigNameMate));
                return 0;
            }
        } else {
            c2 = sample.getContigHash().get(m2.contigName);
            if (c2 == null) {
                Utils.LOG.log(Level.WARNING, String.format("unknown contig \"%s\" while parsing read mappings", m2.contigName));
                return 0;
            }
        }
        if (c1 == c2) {
            // Both reads map onto the same contig, so no link between contigs
            return 0;
        }
        Linker connection;
        // The map value is typed Object because _loadData stores Integers there. run clears the
        // maps first, so only Linkers are expected during mapping.
        Object connectionObj = c1.getMappedOverlap().get(c2);
        if (connectionObj == null) {
            connection = new Linker(c1, c2);
            // The link is stored only under c1 with key c2, so a hit seen from c2's side creates
            // or updates a separate Linker stored under c2.
            c1.getMappedOverlap().put(c2, connection);
        } else {
            connection = (Linker) connectionObj;
        }
        connection.addFlag(flag);
        if (flag == Linker.FLAG_PAIRED || c1 == connection.getContig1())
            // Update position of read mapped onto 1st contig. If link was established over a paired read, this is trivial.
            // Otherwise, we can at least get 1 read position out of all the reads mapped into the middle region
            connection.addHit(m1.start, m1.end, this.linkThreshold);
        return c1.getMappedOverlap().size();
    }


    private void saveLinks() throws Exception {
        File linkFile = getFile("fileContigsMappedLinks");
        print("Saving links to to \"" + linkFile + "\"...");
        // The loader has no '#' check for this file; the header line is dropped by its
        // unknown-contig check.
        PrintWriter linkWriter = new PrintWriter(linkFile);
        linkWriter.println("#contig1\tcontig2\toverlap (bp)");
        int linksSaved = 0, linksRejected = 0, overlap;
        for (AnnotatedContig contig : context.getSample().getContigs()) {
            // Only Linker values are written, so Integer overlaps loaded by _loadData are never
            // saved again. Each Linker is written once, from the contig it is stored under.
            for (Map.Entry<AnnotatedContig, Object> entry : contig.getMappedOverlap().entrySet()) {
                if (entry.getValue() instanceof Linker) {
                    Linker connection = (Linker) entry.getValue();
                    overlap = connection.computeOverlap();
                    // With a threshold of 100, a link with an overlap of 80 is counted as rejected
                    // and not written.
                    if (overlap < this.linkThreshold) {
                        linksRejected++;
                        continue;
                    }
                    linkWriter.println(String.format(Locale.US, "%s\t%s\t%d", contig.getName(), entry.getKey().getName(),
                            overlap));
                    linksSaved++;
                }
            }
        }
        linkWriter.close();
        print(String.format("Saved %d links, rejected %d link that were below threshold (%d nt of mapped overlap)",
                linksSaved, linksRejected, this.linkThreshold));
    }

}
