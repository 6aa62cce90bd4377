package org.ralrilin.external;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ralrilin.data.sequence.FastaFactory;
import org.ralrilin.data.sequence.FastaSeq;
import org.ralrilin.modules.ModuleRunner;
import org.ralrilin.utils.Utils;

/**
 * Aligns sequences with muscle or mafft.
 */
public class AlignmentFactory extends Factory {

    // a regexp that fits the lines of Stockholm headers that contain the unique identifier's name
    private static final Pattern pStockholmHeader = Pattern.compile("#=GS (\\S+) (.+)");
    
    /**
     * runAligner switches on the STRATEGY_* values below, not on these.
     */
    public static final int ALIGNER_MUSCLE = 0;
    public static final int ALIGNER_MAFFT = 1;
    public static final int ALIGNER_INFERNAL = 2;
    public static final int ALIGNER_COUNT = 3;
    public static final String[] ALIGNER_STR = new String[]{
        "Mafft (rough)", "Mafft (precise)", "Infernal"};

    public static final int STRATEGY_MAFFT_ROUGH = 0;
    public static final int STRATEGY_MAFFT_PRECISE = 1;
    public static final int STRATEGY_MUSCLE = 2;
    
    /**
     * Only the precise MAFFT strategy passes this on, as the --thread value. It stays -1 unless
     * setNumberOfProcessors is called first.
     */
    private int numberOfProcessors = -1;
    
    /**
     * Constructor
     * @param runner the ModuleRunner to which this Factory belongs, can be null if you only want
     * to use non-external functions, like convertToStockholm
     */
    public AlignmentFactory(ModuleRunner runner) {
        super(runner);
    }
    
    public void setNumberOfProcessors(int numberOfProcessors) {
        this.numberOfProcessors = numberOfProcessors;
    }
    
    public static ArrayList<FastaSeq> readStockholmFile(File file) throws Exception {
        return readStockholmFile(file, null);
    }
    
    /**
     * Reads a Stockholm file. Stockholm files are multiple sequence alignment files in which each
     * sequence line holds the unique identifier and (a part of) the aligned sequence; header info is
     * stored in lines that start with "#=GS". The first word in these lines is the unique identifier
     * (up to the first space), the rest is arbitrary.
     * @param file the file to read
     * @param seqInfo if you want to supply some sequences beforehand, you can supply
     * them here as FastaSeq objects keyed by their names; their sequences are replaced by the ones
     * read from the file. Sequences with a "#=GS" header line in the file are replaced by new objects.
     * @return the file's contents as a list of FastaSeq objects.
     */
    public static ArrayList<FastaSeq> readStockholmFile(File file, LinkedHashMap<String, FastaSeq> seqInfo) throws Exception {

        // Holds each name's sequence text while the file is read. Only names with a builder here
        // accept sequence lines, so supplied names get an empty one up front.
        LinkedHashMap<String, StringBuilder> growingSeqs = new LinkedHashMap<String, StringBuilder>();
        if (seqInfo == null) seqInfo = new LinkedHashMap<String, FastaSeq>();
        else {
            for (String name : seqInfo.keySet()) {
                growingSeqs.put(name, new StringBuilder());
            }
        }
        BufferedReader reader = new BufferedReader(new FileReader(file));
        String line;
        while ((line = reader.readLine()) != null) {
            Matcher m = pStockholmHeader.matcher(line);
            // Each #=GS line makes a fresh FastaSeq and an empty builder for its name. With
            // several #=GS lines per name, the last one sets the header and drops any sequence
            // lines read before it.
            if (m.lookingAt()) {
                FastaSeq r = new FastaSeq(m.group(1));
                r.setHeader(m.group(1) + " " + m.group(2));
                seqInfo.put(m.group(1), r);
                growingSeqs.put(m.group(1), new StringBuilder());
            }
            else if (!line.startsWith("#") && !line.isEmpty()) {
                // Exactly two words are required, so three kinds of line are skipped: the closing
                // "//" (one word), a line with leading spaces (split yields an empty first word),
                // and lines for unknown names.
                String[] words = line.split("\\s+");
                if (words.length != 2 || !growingSeqs.containsKey(words[0])) {
                    // avoid rubbish
                    continue;
                }
                // Interleaved blocks are joined in file order, e.g. "seqA ACG-" and later "seqA
                // TT" give "ACG-TT".
                growingSeqs.get(words[0]).append(words[1]);
            }
        }
        reader.close();
        // transfer all of the sequences to the FastaSeq objects
        for (Map.Entry<String, FastaSeq> E : seqInfo.entrySet()) 
            E.getValue().setSequence(growingSeqs.get(E.getKey()).toString());
        // Order follows seqInfo: supplied entries first, then new names in the order of their
        // first #=GS line. Re-putting a name keeps its position.
        return new ArrayList<FastaSeq>(seqInfo.values());
    }
    
    public static void convertToStockholm(File inputFile, File stockholmOutputFile) throws Exception {
        ArrayList<FastaSeq> seqs = FastaFactory.readFile(inputFile);
        writeAsStockholm(seqs, stockholmOutputFile);
    }
    
    /**
     * Names are left-aligned in 25 columns and longer names are not cut. No #=GS lines are
     * written, so readStockholmFile reads this back only when the names are supplied through
     * seqInfo.
     */
    public static void writeAsStockholm(ArrayList<FastaSeq> seqs, File stockholmOutputFile) throws Exception {
        FileWriter writer = new FileWriter(stockholmOutputFile);
        writer.write("# STOCKHOLM 1.0\n");
        for (FastaSeq seq : seqs)
            writer.write(String.format("%-25s %s\n", seq.getName(), seq.getSequence()));
        writer.write("//\n");
        writer.close();
    }
    
    @Override
    public boolean checkExternal() throws Exception {
        return runner.checkExternal(runner.makeCmd("mafft", "-h"), "://mafft", true);
    }
    
    public void runAligner(File inputFile, File alignmentFile, int strategy) throws Exception {
        switch (strategy) {
            case STRATEGY_MAFFT_ROUGH:
            case STRATEGY_MAFFT_PRECISE:
                runMAFFT(inputFile, alignmentFile, strategy);
                break;
            case STRATEGY_MUSCLE:
                runMuscle(inputFile, alignmentFile);
                break;                
        }
    }
    
    /**
     * Runs the MAFFT aligner on a file of unaligned sequences
     * @param inputFile
     * @param alignmentFile
     * @return only if the result file was not specified: the MAFFT output, otherwise null
     */
    public BufferedReader runMAFFT(File inputFile, File alignmentFile, int strategy) throws Exception {
        
        // Any strategy other than STRATEGY_MAFFT_PRECISE, STRATEGY_MUSCLE included, runs MAFFT
        // with default settings.
        Process p;
        switch (strategy) {
            case STRATEGY_MAFFT_PRECISE:
                // iterate up to 1000 times
                p = runner.buildProcess("mafft", "--maxiterate", "1000", "--localpair", "--thread", Integer.toString(numberOfProcessors), inputFile.getAbsolutePath());
                break;
            default:
                p = runner.buildProcess("mafft", inputFile.getAbsolutePath());
                break;
        }
        if (p == null) throw new Exception("Could not run MAFFT!");

        // stderr is drained on its own thread so MAFFT cannot stall on a full stderr pipe while
        // stdout is read here.
        Thread T = getErrorConsumer(p);
        T.start();
        
        BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
        // With no output file the caller owns the reader and must read it to the end and close it.
        if (alignmentFile == null) return(input);
        
        BufferedWriter writer = new BufferedWriter(new FileWriter(alignmentFile));
        String line;
        while ((line = input.readLine()) != null) {
            writer.write(line);
            writer.newLine();
        }
        input.close();
        writer.close();
        return null;
    }
    
    /**
     * Returns an unstarted thread that reads stderr to the end and discards it. The caller must
     * start it.
     */
    public Thread getErrorConsumer(final Process p) {
       return new Thread() {
            @Override
            public void run() {
                try {
                    BufferedReader errorReader = new BufferedReader(new InputStreamReader(p.getErrorStream()));
                    String s;
                    // don't store that anywhere
                    while ((s = errorReader.readLine()) != null);
                    errorReader.close();
                } catch (Exception E) {
                    Utils.LOG.log(Level.WARNING, "Error parsing MAFFT stderr output!");
                }
        }};
    }
    
    /**
     * alignmentFile must not be null, since its path is passed as -out. Only stdout is read, and
     * it is logged at INFO.
     */
    public void runMuscle(File inputFile, File alignmentFile) throws Exception {
        Process p = 
            runner.buildProcess("muscle", "-in", inputFile.getAbsolutePath(), "-out", alignmentFile.getAbsolutePath());
        BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line;
        // muscle is pretty quiet anyway!
        while ((line = input.readLine()) != null) Utils.LOG.log(Level.INFO, line);
        input.close();
    }
    
    /**
     * Conservation-based filter for a sequence alignment
     * @param alignment sequence alignment stored in memory
     * @param isNucleotide whether the alignment consists of nucleotides or proteins
     * @param posThreshold positions with a maximum frequency lower than this will be removed
     * @param seqThreshold sequences having an identity score of less than this value after enforcing
     * the posThreshold will be removed
     * @return filtered sequence alignment
     */
    public static ArrayList<FastaSeq> applyConservationFilter(ArrayList<FastaSeq> alignment, boolean isNucleotide, double posThreshold, double seqThreshold) throws Exception {
        // The column count comes from the first sequence, so the alignment must not be empty. The
        // FastaSeq objects are changed in place and the same list is returned.
        int length = alignment.get(0).getLength();
        StringBuilder[] filteredSequences = new StringBuilder[alignment.size()];
        int[] sequenceScores = new int[alignment.size()];

        for (int i = 0; i < alignment.size(); i++) filteredSequences[i] = new StringBuilder();
        // iterate over all columns
        for (int pos = 0; pos < length; pos++) {
            char[] b = new char[alignment.size()];
            // scan char frequencies
            HashMap<Character, Integer> counts = new HashMap<Character, Integer>();
            for (int i = 0; i < alignment.size(); i++) {
                String seq = alignment.get(i).getSequence();
                if (pos < seq.length()) {
                    b[i] = alignment.get(i).getSequence().charAt(pos);
                    if (!counts.containsKey(b[i]))
                        counts.put(b[i], 0);
                    counts.put(b[i], counts.get(b[i]) + 1);
                }
            }
            // remove gap chars from counts
            counts.remove('-');
            counts.remove('.');
            char mostFrequentChar = isNucleotide ? 'N' : 'X';
            int mostFrequentScore = 0;
            // Only a strictly higher count wins, so on ties the character the HashMap yields first
            // is kept.
            for (Map.Entry<Character, Integer> E : counts.entrySet())
                if (E.getValue() > mostFrequentScore) {
                    mostFrequentScore = E.getValue();
                    mostFrequentChar = E.getKey();
                }
            // The fraction is over all sequences, gapped ones included. Example: of 10 rows, 6 'A'
            // and 4 '-' give 0.6, and the column is dropped at posThreshold 0.7.
            if ((double) mostFrequentScore / alignment.size() < posThreshold) {
                // most frequent char is too infrequent, we skip this column
                continue;
            }
            // no score added if above applies, only give a score to sequences whose characters in
            // this column are the most frequent in the entire alignment
            for (int i = 0; i < alignment.size(); i++) {
                filteredSequences[i].append(b[i]);
                if (b[i] == mostFrequentChar)
                    sequenceScores[i]++;
            }
        }

        // since we don't know beforehand how many sequences will be removed, we can only traverse
        // the sequences now potentially removing them
        // we have to do this like this because removing sequences from the ArrayList would make our
        // good indices (filteredSequences etc.) invalid
        ArrayList<FastaSeq> badSeqs = new ArrayList<FastaSeq>();
        for (int i = 0; i < alignment.size(); i++) {
            alignment.get(i).setSequence(filteredSequences[i].toString());
            // calculate the effective length of the sequence, we don't want the gaps to count against it
            int usedLength = alignment.get(i).getSequence().replaceAll("-", "").length();
            if ((double) sequenceScores[i] / usedLength < seqThreshold)
                badSeqs.add(alignment.get(i));
        }
        // now we can remove them
        while (!badSeqs.isEmpty()) {
            FastaSeq badSeq = badSeqs.remove(0);
            alignment.remove(badSeq);
        }
        return alignment;        
    }
    
    /**
     * For each ordered pair, [0] is percent identity over columns where neither row has a gap and
     * [1] is the number of such columns. An element that is not a String or FastaSeq, or a
     * FastaSeq with a null sequence, throws.
     */
    public static double[][][] createDistanceMatrix(ArrayList<Object> alignment, int overlapThreshold) throws Exception {
        double[][][] matrix = new double[alignment.size()][alignment.size()][2];
        String[] seqs = new String[alignment.size()];
        int alignmentLength = 0;
        for (int i = 0; i < alignment.size(); i++) {
            Object o = alignment.get(i);
            if (o instanceof String) seqs[i] = (String) alignment.get(i);
            else if (o instanceof FastaSeq) {
                FastaSeq fSeq = (FastaSeq) alignment.get(i); 
                seqs[i] = fSeq.getSequence();
            }
            if (seqs[i] == null) throw new Exception("Unknown object passed to createDistanceMatrix: " + o);
            if (seqs[i].length() > alignmentLength) alignmentLength = seqs[i].length();
        }
        for (int i = 0; i < alignment.size(); i++) {
            for (int j = 0; j < alignment.size(); j++) {
                int distance = 0;
                // total number of positions that characters are counted from (no shared gaps or such)
                int totalOverlap = 0;
                if (i == j) {
                    // The diagonal is fixed at 100 in both fields, so [1] here is not a column
                    // count.
                    matrix[i][j][0] = 100;
                    matrix[i][j][1] = 100;
                } else {
                    for (int pos = 0; pos < alignmentLength; pos++) {
                        // Rows may differ in length. Columns past the end of either row are
                        // skipped.
                        if (seqs[i].length() <= pos || seqs[j].length() <= pos) continue;
                        char ci = seqs[i].charAt(pos);
                        char cj = seqs[j].charAt(pos);
                        // skip this column if one of the seqs has a gap
                        if (ci == '-' || cj == '-' || ci == '.' || cj == '.')
                            continue;
                        totalOverlap ++;
                        if (ci != cj) distance ++;
                    }
                    if (totalOverlap == 0) {
                        // there is literally NO overlap whatsoever
                        matrix[i][j][0] = 0;
                        matrix[i][j][1] = 0;
                    } else {
                        // Below overlapThreshold the identity is 0 but the real overlap count is
                        // kept.
                        if (totalOverlap < overlapThreshold) {
                            matrix[i][j][0] = 0;
                            matrix[i][j][1] = totalOverlap;
                        } else {
                            // Example: 50 shared columns with 5 mismatches gives 100 - 5*100/50 =
                            // 90.
                            matrix[i][j][0] = 100 - (distance * 100. / totalOverlap);
                            matrix[i][j][1] = totalOverlap;
                        }
                    }
                }
            }
        }
        return matrix;
    }
    
    /**
     * Drops every column in which no row has a letter, e.g. only '-' and '.'. Every row must be at
     * least as long as the first, or charAt throws.
     */
    public static void cleanupAlignment(ArrayList<FastaSeq> alignment) {
        if (alignment.isEmpty()) return;
        StringBuilder[] cleanedUpSeqs = new StringBuilder[alignment.size()];
        int length = alignment.get(0).getSequence().length();
        for (int i = 0; i < cleanedUpSeqs.length; i++) cleanedUpSeqs[i] = new StringBuilder();
        // clean up alignment
        for (int pos = 0; pos < length; pos++) {
            // does this column have a letter?
            boolean posHasBase = false;
            for (int i = 0; i < cleanedUpSeqs.length; i++) {
                if (Character.isLetter(alignment.get(i).getSequence().charAt(pos))) {
                    posHasBase = true;
                    break;
                }
            }            
            if (posHasBase) {
                for (int i = 0; i < cleanedUpSeqs.length; i++)
                    cleanedUpSeqs[i].append(alignment.get(i).getSequence().charAt(pos));
            }
        }
        for (int i = 0; i < cleanedUpSeqs.length; i++) {
            alignment.get(i).setSequence(cleanedUpSeqs[i].toString());
        }        
    }
    
}
