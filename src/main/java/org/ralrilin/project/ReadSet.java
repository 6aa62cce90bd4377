/*
 * Holds one read file and an optional mate file, with per-file statistics and plot series that are
 * laid out in slots indexed 0 to FILE_COUNT-1. The constructor allocates every slot up front, so
 * getters return ready, empty containers that callers fill and read. Project looks read sets up by
 * getName and adds a mate file after creation through setReadMateFile, as ProjectFactory does once
 * it finds a fastq file whose first entry matches an earlier one.
 */
package org.ralrilin.project;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.ralrilin.gui.plotter.PlotterPoint;

/**
 * Represents read input file(s)
 *
 */
public class ReadSet {

    public final static String[] FILE_TYPES = new String[]{"Fastq", "Fasta"};
    public static final String[] FASTQ_ENCODING = new String[]{"Phred+33", "Phred+64", "N/A"};
    /**
     * One label per slot of the per-file arrays, in slot order, so it has FILE_COUNT entries.
     */
    public final static String[] INDEX_DESCR = new String[]{"Reads", "Read Mates"};

    /**
     * Sizes each long array and each outer list below, so valid slot indices are 0 and 1.
     */
    public final static int FILE_COUNT = 2;

    private final File readFile;
    /**
     * Not final: null until setReadMateFile is called, which ProjectFactory does only after it
     * detects a mates file.
     */
    private File readMateFile;
    private final long[] totalReads;
    private final long[] totalBases;
    private final long[] longestReadLength;
    private int averageReadLength;
    /**
     * Each outer list gets FILE_COUNT empty inner containers in the constructor, so get(0) and
     * get(1) never fail even before any data is added.
     */
    private final ArrayList<ArrayList<PlotterPoint>> qualityByPos;
    private final ArrayList<ArrayList<PlotterPoint>> readLengthDistro;
    private final ArrayList<HashMap<Character, ArrayList<PlotterPoint>>> baseCountsByPos;
    private int fileType;
    private int fastqEncoding;
    private boolean isInterleaved = false;

    public ReadSet(File readFile) {
        this.readFile = readFile;
        this.totalReads = new long[FILE_COUNT];
        this.totalBases = new long[FILE_COUNT];
        this.longestReadLength = new long[FILE_COUNT];
        // Default of 100 until setAverageReadLength is called.
        this.averageReadLength = 100;
        this.qualityByPos = new ArrayList<>();
        this.readLengthDistro = new ArrayList<>();
        this.baseCountsByPos = new ArrayList<>();

        for (int i = 0; i < FILE_COUNT; i++) {
            this.qualityByPos.add(new ArrayList<PlotterPoint>());
            this.readLengthDistro.add(new ArrayList<PlotterPoint>());
            this.baseCountsByPos.add(new HashMap<Character, ArrayList<PlotterPoint>>());
        }
    }

    /**
     * Only the file name without its folder, so two read files with the same name in different
     * folders give equal names, and Project.getReadSet returns the first match.
     */
    public String getName() {
        return this.readFile.getName();
    }

    /**
     * @return the readfile
     */
    public File getReadFile() {
        return readFile;
    }

    /**
     * @return the readMateFile
     */
    public File getReadMateFile() {
        return readMateFile;
    }

    /**
     * @param readMateFile the readMateFile to set
     */
    public void setReadMateFile(File readMateFile) {
        this.readMateFile = readMateFile;
    }

    /**
     * @return the totalReads
     */
    public long[] getTotalReads() {
        // The array itself is returned, not a copy, so writes by callers change this read set's
        // counts.
        return totalReads;
    }

    /**
     * @return the totalBases
     */
    public long[] getTotalBases() {
        return totalBases;
    }

    /**
     * @return the longestReadLength
     */
    public long[] getLongestReadLength() {
        return longestReadLength;
    }

    /**
     * @return the averageReadLength
     */
    public int getAverageReadLength() {
        return averageReadLength;
    }

    /**
     * @param averageReadLength
     */
    public void setAverageReadLength(int averageReadLength) {
        this.averageReadLength = averageReadLength;
    }

    /**
     * @return the qualitiesByPos
     */
    public ArrayList<ArrayList<PlotterPoint>> getQualitiesByPos() {
        return qualityByPos;
    }

    /**
     * @return the readLengthDistros
     */
    public ArrayList<ArrayList<PlotterPoint>> getReadLengthDistros() {
        return readLengthDistro;
    }

    public int getFileType() {
        return fileType;
    }

    public int getFastqEncoding() {
        return fastqEncoding;
    }

    /**
     *
     * @param fileType
     */
    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    /**
     *
     * @param fastqEncoding
     */
    public void setFastqEncoding(int fastqEncoding) {
        this.fastqEncoding = fastqEncoding;
    }

    /**
     * @return the baseCountsByPos
     */
    public ArrayList<HashMap<Character, ArrayList<PlotterPoint>>> getBaseCountsByPos() {
        return baseCountsByPos;
    }

    /**
     * @return the isInterleaved
     */
    public boolean isIsInterleaved() {
        return isInterleaved;
    }

    /**
     * @param isInterleaved the isInterleaved to set
     */
    public void setIsInterleaved(boolean isInterleaved) {
        this.isInterleaved = isInterleaved;
    }
}
