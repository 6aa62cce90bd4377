/*
 * Counts predicted tRNAs per contig with Aragorn, stores the count on each contig, and saves the
 * non-zero counts to a tab-separated file. run resets every count, writes the uppercase contig
 * file, runs Aragorn on it, then calls parseResults and writeResults. _loadData later restores the
 * counts from that file and, when doBinComputation is set, recomputes only the tRNA part of the
 * bin compositions.
 */
package org.ralrilin.modules;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;

import org.ralrilin.data.binner.BinPropertyComputer;
import org.ralrilin.data.binner.BinPropertyFactory;
import org.ralrilin.data.sequence.AnnotatedContig;
import org.ralrilin.external.AragornFactory;
import org.ralrilin.external.BlastResult;
import org.ralrilin.project.Sample;
import org.ralrilin.utils.Utils;

public class ContigTransferRNAfinder extends BasicModule {

    public ContigTransferRNAfinder(String s) {
        super(s);
    }

    protected void run() throws Exception {
        super.run();
        // Clear existing tRNA info
        for (AnnotatedContig contig : context.getSample().getContigs()) {
            // Resetting first means contigs that Aragorn reports nothing for end with 0 rather
            // than a count left from an earlier run.
            contig.settRNAs(0);
        }
        Sample sample = context.getSample();
        File contigFile = sample.getContigFile();
        File ucContigFile = getFile("fileUCcontigs");
        File resultFile = getFile("fileAragornResults");

        ContigSeqPropertyMaker.makeUppercaseContigs(contigFile, ucContigFile, false);

        print("Predicting tRNAs with Aragorn...");
        AragornFactory factory = new AragornFactory(getRunner());
        BufferedReader reader = factory.runAragorn(ucContigFile, null, 11);
        parseResults(reader);
        writeResults(resultFile);
    }

    public void _loadData() throws Exception {
        Sample sample = context.getSample();
        File resultFile = null;
        int count = 0;

        resultFile = getFile("fileAragornResults");
        if (!Utils.isFileReady(resultFile)) {
            return;
        }
        // Zeroing before reading is needed because the file lists only contigs with at least one
        // tRNA; absent contigs stay at 0.
        for (AnnotatedContig contig : sample.getContigs()) {
            contig.settRNAs(0);
        }
        print(String.format("Parsing results from %s...", resultFile.getAbsolutePath()));
        BufferedReader reader = new BufferedReader(new FileReader(resultFile));
        String L;
        while ((L = reader.readLine()) != null) {
            // Skips the #contig header that writeResults puts first; lines with fewer than two
            // fields are ignored too.
            if (L.startsWith("#")) {
                continue;
            }
            String[] words = L.split("\t");
            if (words.length < 2) {
                continue;
            }
            AnnotatedContig contig = sample.getContigHash().get(words[0]);
            if (contig == null) {
                print("Warning: could not find contig " + words[0]);
                continue;
            }
            try {
                // A non-numeric count is warned about and leaves that contig at 0, and the loaded
                // total sums only the values that parsed.
                contig.settRNAs(Integer.parseInt(words[1]));
                count += contig.gettRNAs();
            } catch (Exception e) {
                print("Warning: could not parse tRNA count from " + words[1]);
            }
        }
        reader.close();
        print("Done. Loaded " + count + " tRNA's.");
        if (doBinComputation) {
            BinPropertyFactory propertyFactory = new BinPropertyFactory(context.getProject(), context.getSample(), true);
            // Only the tRNA task is set, so the other bin properties are not recomputed.
            propertyFactory.setTasks(BinPropertyComputer.TASK_TRNA);
            propertyFactory.computeBinCompositions();
            print("Completed bin computations.");
        }
    }

    private void parseResults(BufferedReader reader) throws Exception {
        Sample sample = context.getSample();
        int count = 0;

        AragornFactory factory = new AragornFactory(reader);
        while (factory.hasNext()) {
            BlastResult result = factory.next();
            AnnotatedContig c = sample.getContigHash().get(result.getQueryID());
            if (c == null) {
                print(String.format("Warning: did not find contig \"%s\"", result.getQueryID()));
                continue;
            }
            // Each hit in a result is one predicted tRNA, so the size of the hit list becomes the
            // contig's count; a later result for the same contig would replace it.
            c.settRNAs(result.getHits().size());
            count += result.getHits().size();
            // Progress is the contig's position in the sample list, e.g. index 25 of 100 gives 25,
            // so it follows where Aragorn is in the file rather than how many results were seen.
            updateProgress(100 * sample.getContigs().indexOf(c) / sample.getContigs().size());
        }
        print("Done. Discovered " + count + " tRNA's.");
    }

    private void writeResults(File resultFile) throws Exception {
        PrintWriter writer = new PrintWriter(resultFile);
        writer.println("#contig\t" + "tRNAs");
        for (AnnotatedContig contig : context.getSample().getContigs()) {
            // Only non-zero counts are written, which is why _loadData resets every contig before
            // reading.
            if (contig.gettRNAs() > 0) {
                writer.println(String.format("%s\t%d", contig.getName(), contig.gettRNAs()));
            }
        }
        writer.close();
    }
}
