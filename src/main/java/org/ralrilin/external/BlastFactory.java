package org.ralrilin.external;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;

import org.ralrilin.modules.ModuleRunner;
import org.ralrilin.utils.Utils;

/**
 * Runs NCBI BLAST+ (blastn or blastp) against a database, and reads tabular results (blast
 * -outfmt 6, usearch -blast6out) either all at once (readFileTabular) or one query at a time
 * (hasNext/next over the result file). A result holds a run of consecutive rows with the same
 * query id.
 */
public class BlastFactory extends Factory implements Iterator<BlastResult> {

    /**
     * the database, as named for makeblastdb (without the extensions it adds)
     */
    private File dbFile;
    private File queryFile;
    private File resultFile;
    /**
     * E-value threshold, blast's own default unless set
     */
    private double evalue = 10;
    /**
     * true: nucleotide query and database (blastn); false: protein (blastp)
     */
    private boolean isNucleotide = true;
    /**
     * true: tabular output (-outfmt "6 tabularFormat"); false: blast's pairwise text output
     */
    private boolean isOutputTabular = true;
    /**
     * column names after "6" in -outfmt, e.g. "std stitle"
     */
    private String tabularFormat = "std";

    // iteration state over the result file
    private BufferedReader reader;
    private BlastResult currentResult;
    private BlastHit nextHit;
    private boolean reachedEndOfFile = false;

    public BlastFactory(ModuleRunner runner) {
        super(runner);
    }

    public BlastFactory(ModuleRunner runner, File dbFile) {
        super(runner);
        this.dbFile = dbFile;
    }

    public void setQueryFile(File queryFile) {
        this.queryFile = queryFile;
    }

    /**
     * the file that runBlast writes and that hasNext/next read; setting it restarts the iteration
     */
    public void setResultFile(File resultFile) {
        this.resultFile = resultFile;
        this.reader = null;
        this.currentResult = null;
        this.nextHit = null;
        this.reachedEndOfFile = false;
    }

    public void setEvalue(double evalue) {
        this.evalue = evalue;
    }

    public void setIsNucleotide(boolean isNucleotide) {
        this.isNucleotide = isNucleotide;
    }

    public void setIsOutputTabular(boolean isOutputTabular) {
        this.isOutputTabular = isOutputTabular;
    }

    /**
     * Columns of the tabular output in blast's -outfmt names. readFileTabular expects the twelve
     * "std" columns first; a 13th column (e.g. "stitle") becomes the hit description.
     */
    public void setTabularFormat(String tabularFormat) {
        this.tabularFormat = tabularFormat;
    }

    /**
     * Runs blastn or blastp of the query file against the database into the result file and
     * returns when blast has finished.
     */
    public void runBlast() throws Exception {
        ArrayList<String> cmd = new ArrayList<>();
        cmd.add(isNucleotide ? "blastn" : "blastp");
        cmd.add("-db");
        cmd.add(dbFile.getAbsolutePath());
        cmd.add("-query");
        cmd.add(queryFile.getAbsolutePath());
        cmd.add("-out");
        cmd.add(resultFile.getAbsolutePath());
        cmd.add("-evalue");
        cmd.add(String.format(Locale.US, "%.2e", evalue));
        if (isOutputTabular) {
            // one argument, so the column names stay together
            cmd.add("-outfmt");
            cmd.add("6 " + tabularFormat);
        }

        Process p;
        if (runner != null) {
            p = runner.buildProcess(cmd, true);
        } else {
            p = ModuleRunner.buildProcessStatic(cmd, true);
        }
        // Results go to the -out file; stderr is logged until blast closes it.
        BufferedReader input = new BufferedReader(new InputStreamReader(p.getErrorStream()));
        String line;
        while ((line = input.readLine()) != null) {
            Utils.LOG.log(Level.INFO, line);
        }
        input.close();
        p.waitFor();
    }

    /**
     * Reads a whole tabular result file. Consecutive rows with the same query id form one
     * result, in file order.
     */
    public static ArrayList<BlastResult> readFileTabular(File resultFile) throws Exception {
        BlastFactory factory = new BlastFactory(null);
        factory.setResultFile(resultFile);
        ArrayList<BlastResult> results = new ArrayList<>();
        while (factory.readNextResult()) {
            results.add(factory.next());
        }
        return results;
    }

    /**
     * Assembles the next result for next(); call it once before each next().
     */
    @Override
    public boolean hasNext() {
        try {
            return readNextResult();
        } catch (Exception ex) {
            // Iterator.hasNext cannot throw checked exceptions, so a read error ends the iteration.
            Utils.LOG.log(Level.SEVERE, String.format("Error reading blast result from %s !", resultFile), ex);
            return false;
        }
    }

    /**
     * @return the result assembled by the last hasNext
     */
    @Override
    public BlastResult next() {
        return currentResult;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    private boolean readNextResult() throws Exception {
        if (reachedEndOfFile) {
            return false;
        }
        if (reader == null) {
            reader = new BufferedReader(new FileReader(resultFile));
        }
        currentResult = null;
        // start with the hit read ahead in the previous call
        if (nextHit != null) {
            currentResult = new BlastResult();
            currentResult.setQueryID(nextHit.getQueryID());
            currentResult.getHits().add(nextHit);
            nextHit = null;
        }
        String line;
        while ((line = reader.readLine()) != null) {
            // comment lines (-outfmt 7)
            if (line.startsWith("#")) {
                continue;
            }
            String[] words = line.split("\t");
            // rows without the twelve standard columns (such as blank lines) are not hits
            if (words.length < 12) {
                continue;
            }
            BlastHit hit = makeHit(words);
            if (currentResult == null) {
                currentResult = new BlastResult();
                currentResult.setQueryID(hit.getQueryID());
                currentResult.getHits().add(hit);
            } else if (!currentResult.getQueryID().equals(hit.getQueryID())) {
                // the first row of the next query is kept for the next call
                nextHit = hit;
                return true;
            } else {
                currentResult.getHits().add(hit);
            }
        }
        reader.close();
        reachedEndOfFile = true;
        return currentResult != null;
    }

    /**
     * Columns: qseqid sseqid pident length mismatch gapopen qstart qend sstart send evalue
     * bitscore, then optionally a description (such as stitle). Coordinates are kept as written.
     * Ids are cut at the first whitespace, so that usearch labels give sequence names as blast
     * does.
     */
    private static BlastHit makeHit(String[] words) {
        BlastHit hit = new BlastHit();
        hit.setQueryID(words[0].trim().split("\\s+")[0]);
        hit.setHitID(words[1].trim().split("\\s+")[0]);
        hit.setPercentID(Utils.parseDouble(words[2]));
        hit.setAlignedLength(Integer.parseInt(words[3].trim()));
        hit.setAlignmentQueryStart(Integer.parseInt(words[6].trim()));
        hit.setAlignmentQueryEnd(Integer.parseInt(words[7].trim()));
        hit.setAlignmentHitStart(Integer.parseInt(words[8].trim()));
        hit.setAlignmentHitEnd(Integer.parseInt(words[9].trim()));
        hit.setEvalue(Utils.parseDouble(words[10]));
        hit.setScore(Utils.parseDouble(words[11]));
        if (words.length > 12) {
            hit.setDescr(words[12]);
        }
        return hit;
    }

    @Override
    public boolean checkExternal() throws Exception {
        // "blastp -version" prints e.g. "blastp: 2.12.0+"
        return runner.checkExternal(runner.makeCmd("blastp", "-version"), "blastp:", false);
    }
}
