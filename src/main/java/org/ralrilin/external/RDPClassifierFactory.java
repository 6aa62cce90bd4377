/*
 * Runs the RDP classifier jar with java -jar and parses its tab-separated results. classify writes
 * the results to a file. loadClassificationResults reads that file into a rank-to-TaxonLinker map
 * per sequence id, and keeps one Taxon per id in taxa.
 */
package org.ralrilin.external;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.logging.Level;

import org.ralrilin.data.taxon.Taxon;
import org.ralrilin.data.taxon.TaxonLinker;
import org.ralrilin.modules.ModuleRunner;
import org.ralrilin.utils.Utils;

public class RDPClassifierFactory extends Factory {

    /**
     * Refilled from scratch by each loadClassificationResults call.
     */
    private final HashMap<String, Taxon> taxa = new HashMap<>();

    public RDPClassifierFactory(ModuleRunner runner) {
        super(runner);
    }

    @Override
    public boolean checkExternal() throws Exception {
        // Runs the jar with no arguments and returns true at the first error-stream line
        // containing "usage" in any case, or false if the stream ends without one.
        Process p = getRunner().buildProcess(makeRDPclassifierExec(), true);
        BufferedReader input = new BufferedReader(new InputStreamReader(p.getErrorStream()));

        String L;
        while ((L = input.readLine()) != null) {
            if (L.toUpperCase().contains("USAGE")) {
                return true;
            }
        }
        return false;
    }

    public ArrayList<String> makeRDPclassifierExec() {
        // A new list is built on each call, so classify can append its arguments without touching
        // later commands.
        ArrayList<String> cmd = new ArrayList<>();
        cmd.add("java");
        cmd.add("-jar");
        cmd.add(getRunner().makeExec("pathToRDPclassifier", "classifier.jar"));
        return cmd;
    }

    public HashMap<String, Taxon> getTaxa() {
        return taxa;
    }

    public void classify(File queryFile, File resultFile) throws Exception {
        Utils.LOG.log(Level.INFO, String.format("Classifying gene(s) with RDP... (results in %s)", resultFile.getAbsolutePath()));

        ArrayList<String> cmd = makeRDPclassifierExec();
        cmd.add("-o");
        cmd.add(resultFile.getAbsolutePath());
        cmd.add(queryFile.getAbsolutePath());
        Process runRDPClassifier = getRunner().buildProcess(cmd, true);

        BufferedReader reader = new BufferedReader(new InputStreamReader(runRDPClassifier.getInputStream()));
        // Reading standard output to its end means the method returns only after the classifier
        // closes it; the results are read later from resultFile.
        while (reader.readLine() != null) {
        }
    }

    public HashMap<String, LinkedHashMap<Integer, TaxonLinker>> loadClassificationResults(File resultFile) throws Exception {
        HashMap<String, LinkedHashMap<Integer, TaxonLinker>> results = new HashMap<>();
        taxa.clear();
        BufferedReader rdpReader = new BufferedReader(new FileReader(resultFile));

        String L;
        while ((L = rdpReader.readLine()) != null) {
            // Field 0 is the sequence id and field 1 is skipped; from field 2 on come triples of
            // name, rank and score.
            String[] words = L.split("\t");
            LinkedHashMap<Integer, TaxonLinker> result = new LinkedHashMap<>();
            Taxon t = new Taxon();
            taxa.put(words[0], t);
            // The bound keeps i + 2 inside the array. For "seq1, (empty), Bacteria, domain, 1.0,
            // Firmicutes, phylum, 0.9" the length is 8, triples start at 2 and 5, and i = 8 stops
            // the loop.
            for (int i = 2; i < words.length - 2; i += 3) {
                int rank = Taxon.parseRank(words[i + 1]);
                // parseRank returns NO_RANK for an unrecognised rank, and that triple is skipped.
                if (rank != Taxon.NO_RANK) {
                    String taxonName = words[i];
                    double taxonScore = Utils.parseDouble(words[i + 2]);
                    // Every linker on a line wraps the same Taxon, which gains one rank name per
                    // triple and ends with its rank set to the last recognised one.
                    t.setStringAtRank(rank, taxonName);
                    t.setRank(rank);
                    TaxonLinker linker = new TaxonLinker(t);
                    linker.setScore(taxonScore);
                    result.put(rank, linker);
                }
            }
            // A repeated id replaces the earlier line's map and Taxon.
            results.put(words[0], result);
        }
        rdpReader.close();
        return results;
    }
}
