/*
 * Prepares and runs the Emirge script on a fastq read file as an external process. Callers set the
 * files and numbers through the setters, then fill maxReadLength with getInfoFromReads or
 * setMaxReadLength, then call run. run checks its inputs, builds the command with makeExec and
 * starts it with a PATH that adds the configured tool folders. Progress lines on the error stream
 * become progress updates for an optional module listener.
 */
package org.ralrilin.external;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ralrilin.data.sequence.FastqFactory;
import org.ralrilin.data.sequence.FastqSeq;
import org.ralrilin.gui.GuiActionFactory;
import org.ralrilin.modules.BasicModule;
import org.ralrilin.modules.ModuleRunner;
import org.ralrilin.utils.Utils;

public class EmirgeFactory extends Factory {
    /**
     * Matched with lookingAt, so only error-stream lines that begin with this text count; the
     * captured number is the iteration.
     */
    private static final Pattern pProgress = Pattern.compile("Starting read mapping for iteration (\\d+)");
    private File indexAsFasta;
    private File bowtieIndex;
    private File folder;
    private File readFile;
    private File readMateFile;
    private int processorsUsed = 2;
    /**
     * Zero means unknown; run refuses to start until getInfoFromReads or the setter raises it.
     */
    private int maxReadLength = 0;
    private int minDepth = 3;
    private BasicModule progressListener;

    private final String path;
    /**
     * Null while the quality offset is undecided; getInfoFromReads sets it once to the empty
     * string or to --phred33, and makeExec places it last on the command line.
     */
    private String format = null;

    public EmirgeFactory(ModuleRunner runner) {
        super(runner);

        // Configured tool folders are appended after the inherited PATH, so copies found on the
        // system PATH are searched first. A tool without a folder action adds nothing.
        StringBuilder pathBuilder = new StringBuilder(System.getenv("PATH"));
        for (String s : new String[]{"pathToBowtie1", "pathToSamtools", "pathToUSearch", "pathToEmirge"}) {
            if (GuiActionFactory.get(s) != null && GuiActionFactory.get(s).getContentFile() != null) {
                pathBuilder.append(":").append(GuiActionFactory.get(s).getContentFile());
            }
        }
        path = pathBuilder.toString();
        Utils.LOG.log(Level.INFO, "Emirge factory instantiated with path {0}", path);
    }

    @Override
    public boolean checkExternal() throws Exception {
        return runner.checkExternal(runner.makeCmd(runner.makeExec("pathToEmirge", "emirge.py"), "--help"), "Usage:", false);
    }

    public void getInfoFromReads() throws Exception {
        // readFile must be set before this call; the fastq check happens before any read is taken.
        if (!FastqFactory.isFastqFile(readFile)) {
            throw new Exception("Reads in " + readFile + " are not in fastq format, cannot run Emirge!");
        }
        FastqFactory factory = new FastqFactory(readFile, readMateFile, FastqFactory.READ);
        // Every read the factory returns is scanned, and maxReadLength only grows, so a larger
        // value set earlier is kept.
        while (factory.hasNext()) {
            FastqSeq read = factory.next();
            if (read.getSeq().length() > maxReadLength) {
                maxReadLength = read.getSeq().length();
            }
            for (int pos = 0; pos < read.getQuality().length(); pos++) {
                int q = read.getQuality().charAt(pos);
                // The first quality character outside 59..73 settles format, and later characters
                // cannot change it. For example '#' (35) gives --phred33, while a file whose
                // characters all fall from 59 to 73 leaves format null.
                if (format == null) {
                    if (q > 73) {
                        format = "";
                    } else if (q < 59) {
                        format = "--phred33";
                    } // otherwise it can indeed be illumina1.3 or later than 1.8
                }
            }
        }
    }

    public void run() throws Exception {
        if (folder == null) {
            throw new Exception("Emirge factory: Folder argument missing, cannot run Emirge!");
        }
        if (!Utils.isFileReady(readFile)) {
            throw new Exception("Emirge factory: Read file not ready, cannot run Emirge!");
        }
        // Only the .1.ebwt file derived from the index prefix is checked as a sign that the Bowtie
        // index exists.
        if (!Utils.isFileReady(new File(bowtieIndex.getAbsolutePath() + ".1.ebwt"))) {
            throw new Exception("Emirge factory: Bowtie index file not ready, cannot run Emirge!");
        }
        if (!Utils.isFileReady(indexAsFasta)) {
            throw new Exception("Emirge factory: Fasta index file not ready, cannot run Emirge!");
        }
        // This check needs getInfoFromReads or setMaxReadLength to have run first, because the -l
        // argument needs a real length.
        if (maxReadLength == 0) {
            throw new Exception("Emirge factory: Maximum read length = zero, cannot run Emirge!");
        }

        // Removes whatever sits at the output path before Emirge creates it; File.delete removes
        // only a file or an empty directory.
        folder.delete();

        String exe = makeExec();
        Utils.LOG.log(Level.INFO, exe);

        Runtime rt = Runtime.getRuntime();
        // The environment array replaces the inherited one, so the process sees only the PATH
        // built in the constructor.
        Process p = rt.exec(exe, new String[]{"PATH=" + path});
        // Standard output is copied on its own thread, so a full pipe cannot hold up the tool.
        new Thread(() -> {
            try {
                p.getInputStream().transferTo(System.out);
            } catch (IOException e) {
            }
        }).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(p.getErrorStream()));
        String L;
        // The error stream is read to its end on this thread before waiting, and each line is
        // echoed to standard output after the progress check.
        while ((L = reader.readLine()) != null) {
            Matcher m = pProgress.matcher(L);
            if (m.lookingAt() && progressListener != null) {
                // Progress is 2.5 per iteration, so the line for iteration 40 reports 100.
                progressListener.updateProgress((int) (2.5f * Integer.parseInt(m.group(1))));
            }
            System.out.println(L);
        }
        reader.close();
        // Reached once the error stream closes; any non-zero exit status becomes an exception.
        int exitValue = p.waitFor();
        if (exitValue != 0) {
            throw new Exception("Emirge factory: Emirge exited with status " + exitValue + "!");
        }
    }

    /**
     * With a ready mate file the result is an empty string; otherwise format is inserted as the
     * last argument, left out while it is undecided.
     */
    public String makeExec() {
        if (Utils.isFileReady(readMateFile)) {
            return "";
        } // can't do reads mates yet
        else {
            return runner.makeExec("pathToEmirge", String.format("emirge.py %s -1 %s -f %s -b %s -l %d -a %d -c %d --nice_mapping=1 %s",
                    folder.getAbsolutePath(), readFile.getAbsolutePath(), indexAsFasta.getAbsolutePath(), bowtieIndex.getAbsolutePath(), maxReadLength, processorsUsed, minDepth, format == null ? "" : format));
        }
    }

    public void setProgressListener(BasicModule progressListener) {
        this.progressListener = progressListener;
    }

    public void setIndexAsFasta(File indexAsFasta) {
        this.indexAsFasta = indexAsFasta;
    }

    public void setBowtieIndex(File bowtieIndex) {
        this.bowtieIndex = bowtieIndex;
    }

    public void setFolder(File folder) {
        this.folder = folder;
    }

    public void setReadFile(File readFile) {
        this.readFile = readFile;
    }

    public void setReadMateFile(File readMateFile) {
        this.readMateFile = readMateFile;
    }

    public void setProcessorsUsed(int processorsUsed) {
        this.processorsUsed = processorsUsed;
    }

    public void setMaxReadLength(int maxReadLength) {
        this.maxReadLength = maxReadLength;
    }

    public void setMinDepth(int minDepth) {
        this.minDepth = minDepth;
    }

}
