/*
 * Drives the external bbmap.sh tool in two steps: makeIndex builds a reference index under the
 * index file's parent folder, and map aligns one or two read files against it. Both calls pass the
 * same path and build number, so map finds what makeIndex wrote. Tuning values live in mutable
 * fields set through setters before either call, with defaults otherwise. isIndexReady lets a
 * caller skip rebuilding while the index is newer than the reference. map writes to a SAM file
 * when one is set; otherwise it returns a reader over the tool's standard output while a
 * background thread logs standard error.
 */
package org.ralrilin.external;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.logging.Level;

import org.ralrilin.modules.ModuleRunner;
import org.ralrilin.utils.Utils;

/**
 * BBMap runner that builds an index and maps reads against it.
 */
public class BBMapFactory extends Factory {

    /**
     * Values for strategyForAmbiguous; map turns them into ambiguous=all, best or toss, and any
     * other value adds no ambiguous option at all.
     */
    public static final int AMBIGUOUS_ALL = 1;
    public static final int AMBIGUOUS_BEST = 2;
    public static final int AMBIGUOUS_NONE = 3;

    private final File indexFile;
    /**
     * Build number passed as build= to both makeIndex and map, and used as a folder name by
     * isIndexReady; the two-argument constructor uses 1.
     */
    private final int buildID;

    /**
     * Index parameters passed only to makeIndex, as k=, midpad=, startpad=, stoppad= and minscaf=.
     */
    private int k = 13;
    private int midPad = 300;
    private int startPad = 8000;
    private int stopPad = 8000;
    private int minScaf = 1;

    private File readFile, readMateFile, samFile, mappedReadsFile, mappedReadMatesFile;
    private int numProcessors = 2;
    /**
     * Formatted with three decimals in the US locale, so 0.98 becomes minid=0.980 whatever the
     * default decimal separator; it is left out when mapFaster is set.
     */
    private double minIdentity = 0.98;
    private int strategyForAmbiguous = AMBIGUOUS_BEST;
    private boolean mapFaster = false;

    public BBMapFactory(ModuleRunner runner, File indexFile, int buildID) {
        super(runner);
        this.indexFile = indexFile;
        this.buildID = buildID;
    }
    
    public BBMapFactory(ModuleRunner runner, File indexFile) {
        super(runner);
        this.indexFile = indexFile;
        buildID = 1;
    }

    @Override
    public boolean checkExternal() throws Exception {
        return runner.checkExternal(runner.makeCmd("bbmap.sh", "-h"), "BBMap", false);
    }

    public void setMapFaster(boolean mapFaster) {
        this.mapFaster = mapFaster;
    }
    
    public void setK(int k) {
        this.k = k;
    }

    public void setMidPad(int midPad) {
        this.midPad = midPad;
    }

    public void setStartPad(int startPad) {
        this.startPad = startPad;
    }

    public void setStopPad(int stopPad) {
        this.stopPad = stopPad;
    }

    public void setMinScaf(int minScaf) {
        this.minScaf = minScaf;
    }
    
    public void setReadFile(File readFile) {
        this.readFile = readFile;
    }

    public void setReadMateFile(File readMateFile) {
        this.readMateFile = readMateFile;
    }

    public void setSamFile(File samFile) {
        this.samFile = samFile;
    }

    public void setMappedReadsFile(File mappedReadsFile) {
        this.mappedReadsFile = mappedReadsFile;
    }

    public void setMappedReadMatesFile(File mappedReadMatesFile) {
        this.mappedReadMatesFile = mappedReadMatesFile;
    }

    public void setNumProcessors(int numProcessors) {
        this.numProcessors = numProcessors;
    }

    public void setMinIdentity(double minIdentity) {
        this.minIdentity = minIdentity;
    }

    public void setStrategyForAmbiguous(int strategyForAmbiguous) {
        this.strategyForAmbiguous = strategyForAmbiguous;
    }    
    
    public void makeIndex() throws Exception {
        File path = indexFile.getParentFile();
        Process p = runner.buildProcess("bbmap.sh", "path=" + path, "ref=" + indexFile, "build=" + buildID, 
                "k=" + k, "midpad=" + midPad, "startpad=" + startPad, 
                "stoppad=" + stopPad, "minscaf=" + minScaf);
        // readLine returns null only once the tool closes its error stream, so this loop waits for
        // indexing to end while logging each line.
        BufferedReader input = new BufferedReader(new InputStreamReader(p.getErrorStream()));
        String L;
        while ((L = input.readLine()) != null) {
            Utils.LOG.log(Level.INFO, L);
        }
        input.close();
    }

    /**
     * Checks if the index already exists and is newer than the index file
     */
    public boolean isIndexReady() {
        // Expected layout is <parent>/ref/genome/<buildID>/info.txt; for example, an index file
        // ref.fa with build 1 gives ref/genome/1/info.txt beside it.
        File refFolder = new File(indexFile.getParentFile(), "ref");
        File genomeFolder = new File(refFolder, "genome");
        File buildFolder = new File(genomeFolder, Integer.toString(buildID));
        File infoFile = new File(buildFolder, "info.txt");
        // Editing the reference after indexing makes its modification time later than info.txt's,
        // so this returns false and the index should be rebuilt.
        return Utils.isFileReady(infoFile) && infoFile.lastModified() > indexFile.lastModified();
    }

    /**
     * Runs the actual mapping
     * @return only if the SAM file was not specified: the mapping output, otherwise null
     * @throws Exception
     */
    public BufferedReader map() throws Exception {
        ArrayList<String> cmd = new ArrayList<>();
        cmd.add("bbmap.sh");
        // needed in order to look for the ref data in the correct place
        cmd.add("path=" + indexFile.getParentFile());
        cmd.add("build=" + buildID);
        cmd.add("in=" + readFile);
        if (isPairedEnd()) {
            cmd.add("in2=" + readMateFile);
        }
        if (mapFaster) {
            cmd.add(String.format("fast=t"));
        } else {
            cmd.add(String.format(Locale.US, "minid=%.3f", minIdentity));
        }
        cmd.add("threads=" + numProcessors);
        if (samFile != null) {
            cmd.add("out=" + samFile);
        }
        else cmd.add("out=stdout");
        switch (strategyForAmbiguous) {
            case AMBIGUOUS_ALL:
                cmd.add("ambiguous=all");
                break;
            case AMBIGUOUS_BEST:
                cmd.add("ambiguous=best");
                break;
            case AMBIGUOUS_NONE:
                cmd.add("ambiguous=toss");
                break;
        }
        // don't be strict about any errors in the qualities of the reads
        cmd.add("ignorebadquality");
        // "Don't look for indels longer than this." We assume no indels longer than 100-ish.
        cmd.add("maxindel=100");
        Process p = runner.buildProcess(cmd, true);
        
        // Draining stderr on its own thread keeps the tool from stalling on a full error pipe
        // while standard output is read.
        ErrorLogger errorLogger = new ErrorLogger(p.getErrorStream());
        errorLogger.start();
        
        BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
        // The caller then owns the reader and must read and close it; nothing here waits for the
        // process to end.
        if (samFile == null) return(input);
        String line;
        while ((line = input.readLine()) != null) {
            Utils.LOG.log(Level.INFO, line);
        }
        input.close();
        return null;
    }
    
    /**
     * Logs each stderr line at INFO; a read failure is swallowed, so the thread simply ends.
     */
    private class ErrorLogger extends Thread {
        private InputStream errorStream;

        public ErrorLogger(InputStream errorStream) { 
            this.errorStream = errorStream;
        }
        
        @Override
        public void run() {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream));
                String line;
                while ((line = reader.readLine()) != null) {
                    Utils.LOG.log(Level.INFO, line);
                }
                reader.close();
            } catch (Exception e) {
                
            }
        }
        
    }

    /**
     * whether the reads are paired
     */
    public boolean isPairedEnd() {
        return readMateFile != null;
    }
    
}
