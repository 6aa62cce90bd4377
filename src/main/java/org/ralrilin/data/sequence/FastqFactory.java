/*
 * Reads and writes FASTQ records, either from one file or from a pair of files whose records are
 * matched by position; gzip or plain input is detected automatically. hasNext reads one four-line
 * record from each open input and stores them for next and nextMate. The write methods send
 * records to the main and mate outputs. mergeFiles and filterFastqFileWithIndex copy from a
 * reading instance to a writing one, and addReadsToFile reads a file fully before reopening it for
 * append. close must be called to flush writers and release readers.
 */
package org.ralrilin.data.sequence;

import java.awt.Point;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;

import org.ralrilin.utils.Utils;

public class FastqFactory implements Iterator<FastqSeq> {

    public static final int READ = 1;
    public static final int WRITE = 2;
    public static final int APPEND = 3;
    private BufferedReader reader;
    private BufferedReader mateReader;
    private BufferedWriter writer;
    private BufferedWriter mateWriter;
    /**
     * Mate output path, kept so close can delete it when Utils.isFileReady rejects it.
     */
    private File readMateFile;
    /**
     * On-disk size, which for gzip input is the compressed size; divisor in getProgress.
     */
    private long fileLength;
    private long bytesRead;
    /**
     * Records parsed by the last hasNext call.
     */
    private FastqSeq current;
    private FastqSeq currentMate;

    public FastqFactory(File file, int action) {
        // Open errors are logged, not thrown, and leave the stream null, so a later hasNext
        // returns false and write logs an error.
        try {
            switch (action) {
                case READ:
                    //check if file is gzipped, open accordingly
                    if(isGZippedFastqFile(file)){
                        reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(file))));
                    } else {
                    reader = new BufferedReader(new FileReader(file));
                    }
                    fileLength = file.length();
                    bytesRead = 0;
                    break;
                case WRITE:
                    writer = new BufferedWriter(new FileWriter(file));
                    break;
                case APPEND:
                    writer = new BufferedWriter(new FileWriter(file, true));
                    break;
                default:
            }
        } catch (IOException ex) {
            Utils.LOG.log(Level.SEVERE, "Error initializing IOSequenceFiles", ex);
        }
    }

    /**
     *
     * @param file file w/ reads
     * @param mateFile file w/ mates
     * @param action
     */
    public FastqFactory(File file, File mateFile, int action) {
        try {
            switch (action) {
                case READ:                    
                    //check if file is gzipped, open accordingly
                    if(isGZippedFastqFile(file)){
                        reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(file))));
                    } else {
                    reader = new BufferedReader(new FileReader(file));
                    }
                    fileLength = file.length();
                    bytesRead = 0;
                    // The mate reader opens only when Utils.isFileReady accepts mateFile;
                    // otherwise the instance reads single records.
                    if(Utils.isFileReady(mateFile)){
                        if(isGZippedFastqFile(mateFile)){
                    mateReader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(mateFile))));
                        } else {
                    mateReader = new BufferedReader(new FileReader(mateFile));    
                        }
                    }
                    break;
                case WRITE:
                    writer = new BufferedWriter(new FileWriter(file));
                    // A null mateFile leaves no mate writer, and writeMate then does nothing.
                    if (mateFile != null) {
                        mateWriter = new BufferedWriter(new FileWriter(mateFile));
                        readMateFile = mateFile;
                    }
                    break;
                case APPEND:
                    writer = new BufferedWriter(new FileWriter(file, true));
                    if (mateFile != null) {
                        mateWriter = new BufferedWriter(new FileWriter(mateFile, true));
                        readMateFile = mateFile;
                    }
                    break;
                default:
            }
        } catch (IOException ex) {
            Utils.LOG.log(Level.SEVERE, "Error initializing IOSequenceFiles", ex);
        }
    }

    @Override
    public boolean hasNext() {
        // Each record is four lines: a header whose first character, the '@', is dropped, the
        // sequence, a '+' line that is read and discarded, and the quality.
        try {
            boolean hasNext = false;
            String line;
            if ((line = reader.readLine()) != null) {
                current = new FastqSeq(line.substring(1));
                current.setSeq(reader.readLine());
                reader.readLine();
                current.setQuality(reader.readLine());
                // Approximate record size: sequence, quality, name and description lengths plus 6
                // for the '@', the '+' and four line ends. A 100-base read named 'r1' with no
                // description counts 100 + 100 + 2 + 6 = 208.
                bytesRead += current.getSeq().length() + current.getQuality().length() + 6 + current.getName().length() + current.getDescr().length();
                hasNext = true;
            }
            // With a mate file the result depends only on whether the mate file yields a record,
            // so both files must hold the same number of records in the same order.
            if (mateReader != null) {
                hasNext = false;
                if ((line = mateReader.readLine()) != null) {
                    currentMate = new FastqSeq(line.substring(1));
                    currentMate.setSeq(mateReader.readLine());
                    mateReader.readLine();
                    currentMate.setQuality(mateReader.readLine());
                    hasNext = true;
                }
            }
            return hasNext;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Rounded percentage of bytesRead over fileLength, so 300 of 1200 gives 25.
     */
    public int getProgress() {
        return Math.round(bytesRead * 100f / fileLength);
    }

    @Override
    public FastqSeq next() {
        return current;
    }

    /**
     * Mate record parsed together with next; null while no mate file has been read.
     */
    public FastqSeq nextMate() {
        return currentMate;
    }

    /**
     * Removal does nothing.
     */
    @Override
    public void remove() {
    }

    /**
     * Writes the read to the main output and the mate, if one is given, to the mate output.
     */
    public void write(FastqSeq seq, FastqSeq mateSeq) {
        write(seq);
        writeMate(mateSeq);
    }

    public void write(FastqSeq seq) {
        if (seq == null) {
            return;
        }
        try {
            writer.write("@");
            writer.write(seq.getName());
            if (seq.isPaired()) {
                writer.write("/1");
            }
            if (seq.getDescr() != null && !seq.getDescr().isEmpty()) {
                writer.write(" ");
                writer.write(seq.getDescr());
            }
            writer.newLine();
            writer.write(seq.getSeq());
            writer.newLine();
            writer.write("+");
            writer.newLine();
            writer.write(seq.getQuality());
            writer.newLine();
        } catch (Exception ex) {
            Utils.LOG.log(Level.SEVERE, "Error writing fastq", ex);
        }
    }

    /**
     * Same layout with '/2'; does nothing when the record is null or no mate output was opened.
     */
    public void writeMate(FastqSeq seq) {
        if (seq == null || mateWriter == null) {
            return;
        }
        try {
            mateWriter.write("@");
            mateWriter.write(seq.getName());
            if (seq.isPaired()) {
                mateWriter.write("/2");
            }
            if (seq.getDescr() != null && !seq.getDescr().isEmpty()) {
                mateWriter.write(" ");
                mateWriter.write(seq.getDescr());
            }
            mateWriter.newLine();
            mateWriter.write(seq.getSeq());
            mateWriter.newLine();
            mateWriter.write("+");
            mateWriter.newLine();
            mateWriter.write(seq.getQuality());
            mateWriter.newLine();
        } catch (Exception ex) {
            Utils.LOG.log(Level.SEVERE, "Error writing fastq", ex);
        }
    }

    /**
     * Closes writers first, then deletes the mate output if Utils.isFileReady rejects it, then
     * closes readers; the first exception skips the remaining steps and is logged.
     */
    public void close() {
        try {
            if (writer != null) {
                writer.close();
            }
            if (mateWriter != null) {
                mateWriter.close();
                if (!Utils.isFileReady(readMateFile)) {
                    readMateFile.delete();
                }
            }
            if (reader != null) {
                reader.close();
            }
            if (mateReader != null) {
                mateReader.close();
            }
        } catch (Exception ex) {
            Utils.LOG.log(Level.SEVERE, "Error closing", ex);
        }
    }

    /**
     * Copies every source file, with its mate file, into target and targetMates through one
     * writer. Both sets are taken in the order of their paths, so the n-th source is paired with
     * the n-th mate file, as for "a_1.fq" with "a_2.fq" and "b_1.fq" with "b_2.fq".
     */
    public static void mergeFiles(File target, File targetMates, HashSet<File> sources, HashSet<File> sourcesMates) {
        // With a null targetMates no mate writer exists, and mate records are dropped.
        FastqFactory writer = new FastqFactory(target, targetMates, WRITE);
        Iterator<File> sourceIt = new TreeSet<>(sources).iterator();
        Iterator<File> sourceMateIt = new TreeSet<>(sourcesMates).iterator();
        FastqSeq seq;
        FastqSeq seqMate;
        while (sourceIt.hasNext()) {
            sourceMateIt.hasNext();
            // sourcesMates must hold at least as many files as sources, because next is called on
            // it once for each source.
            FastqFactory reader = new FastqFactory(sourceIt.next(), sourceMateIt.next(), FastqFactory.READ);
            while (reader.hasNext()) {
                seq = reader.next();
                seqMate = reader.nextMate();
                writer.write(seq, seqMate);
            }
            reader.close();
        }
        writer.close();
    }

    /**
     * Writes every read w/ an ID annotated in index to output. If read or mate
     * is part of index, write both. Otherwise discard read.
     *
     * @param fastqIn
     * @param fastqMateIn
     * @param fastqOut
     * @param fastqMateOut
     * @param index
     * @return Point with x = written count, y = total count
     * @throws Exception
     */
    public static Point filterFastqFileWithIndex(File fastqIn, File fastqMateIn, File fastqOut, File fastqMateOut, HashSet<String> index) throws Exception {
        FastqFactory reader;
        FastqFactory writer;
        Point p = new Point();
        FastqSeq seq;
        FastqSeq seqMate;
        // Without input or output nothing is read, and the point stays (0, 0).
        if (fastqIn == null || fastqOut == null) {
            return p;
        }
        reader = new FastqFactory(fastqIn, fastqMateIn, READ);
        // A mate output opens under the same Utils.isFileReady test that makes the reader open a
        // mate input.
        if (Utils.isFileReady(fastqMateIn)) {
            writer = new FastqFactory(fastqOut, fastqMateOut, WRITE);
        } else {
            writer = new FastqFactory(fastqOut, WRITE);
        }
        while (reader.hasNext()) {
            seq = reader.next();
            seqMate = reader.nextMate();
            p.y++;
            // Names are compared after FastqSeq has stripped any '/1' or '/2' suffix, so index
            // entries must be bare read names; a match on either record writes the pair.
            if (index.contains(seq.getName())) {
                writer.write(seq, seqMate);
                p.x++;
            } else if (seqMate != null && index.contains(seqMate.getName())) {
                writer.write(seq, seqMate);
                p.x++;
            }
        }
        writer.close();
        reader.close();
        return p;
    }

    /**
     * Adds reads from f2 to f1, if not already existing there.
     *
     * @param f1
     * @param f2
     * @throws Exception
     */
    public static int addReadsToFile(File f1, File f2) throws Exception {
        FastqFactory reader = new FastqFactory(f1, FastqFactory.READ);
        FastqSeq read;
        HashSet<String> readIDs = new HashSet<String>();
        while (reader.hasNext()) {
            readIDs.add(reader.next().getName());
        }
        reader.close();
        // f1 is closed before it is reopened for append. Its IDs were collected beforehand and are
        // not updated, so a name repeated within f2 is appended each time it occurs.
        reader = new FastqFactory(f2, FastqFactory.READ);
        FastqFactory writer = new FastqFactory(f1, FastqFactory.APPEND);
        int count = 0;
        while (reader.hasNext()) {
            read = reader.next();
            if (!readIDs.contains(read.getName())) {
                writer.write(read);
                count++;
            }
        }
        reader.close();
        writer.close();
        // Number of records appended to f1.
        return count;
    }

    /**
     * Counts lines and divides by four with integer division, so 10 lines give 2; the file is read
     * as plain text, not decompressed.
     */
    public static int count(File fastqFile) throws Exception {
        int count = 0;
        BufferedReader reader = new BufferedReader(new FileReader(fastqFile));
        while (reader.readLine() != null) {
            count++;
        }
        return count / 4;
    }

    /**
     * Checks if file is in gzipped FASTQ-format. Only checks the first
     * fastq records (name, sequence and quality).
     *
     * @param file
     * @return true if the records start with '@' and have a '+' line, false otherwise
     */
    public static boolean isGZippedFastqFile(File file) {
        // Any exception, such as input that is not gzip data or a record cut off before its '+'
        // line, yields false.
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(file))));
            String line;
            int i = 0;
            while ((line = reader.readLine()) != null) {
                if (!line.startsWith("@")) {
                    return false;
                }
                // Only the header and '+' lines are checked; the sequence and quality lines are
                // read without checks.
                line = reader.readLine();
                line = reader.readLine();
                if (!line.startsWith("+")) {
                    return false;
                } else {
                    line = reader.readLine();
                }
                // i is tested before it is incremented, so the test passes on the twelfth record;
                // a shorter file, even an empty one, gives true at end of input.
                if (i > 10) {
                    return true;
                }
                i++;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Checks if file is in uncompressed FASTQ-format. Only checks the first
     * fastq records (name, sequence and quality).
     *
     * @param file
     * @return true if the records start with '@' and have a '+' line, false otherwise
     */
    public static boolean isFastqFile(File file) {
        // Applies the same checks as isGZippedFastqFile to uncompressed text.
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            int i = 0;
            while ((line = reader.readLine()) != null) {
                if (!line.startsWith("@")) {
                    return false;
                }
                line = reader.readLine();
                line = reader.readLine();
                if (!line.startsWith("+")) {
                    return false;
                } else {
                    line = reader.readLine();
                }
                if (i > 10) {
                    return true;
                }
                i++;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Checks up to probeSize entries whether quality of the FastQ file is in
     * Phred-64 format. Will not detect datasets whose qualities all lie
     * between ';' and 'I'.
     *
     * @param fastqFile
     * @return true if Phred64 is used, false if PHRED33
     * @throws Exception - no quality scores below ';' or above 'I'
     */
    public static boolean isPhred64(File fastqFile, long probeSize) throws Exception {
        FastqFactory factory = new FastqFactory(fastqFile, FastqFactory.READ);
        int q;
        FastqSeq seq;
        int i = 0;
        while (factory.hasNext()) {
            seq = factory.next();
            for (int pos = 0; pos < seq.getLength(); pos++) {
                // The first quality character above 73 ('I') answers true and the first below 59
                // (';') answers false; characters in between leave the question open.
                q = seq.getQuality().charAt(pos);
                if (q > 73) {
                    return true;
                }
                if (q < 59) {
                    return false;
                }
            }
            // The test follows each record, so probeSize + 2 records are examined: with probeSize
            // 3 the loop breaks after the fifth.
            if (i > probeSize) {
                break;
            }
            i++;

        }
        factory.close();
        // Reached when no character settles the encoding, either after the probe or at end of
        // input.
        throw new Exception(String.format("Could not autodetect fastq quality encoding in \"%s\"", fastqFile));
    }
}
