/*
 * Reads FASTA records from a file or reader, one at a time or all at once, and writes them back
 * with sequences wrapped at 80 characters per line. Reading follows a two-step protocol.
 * readHeader finds the next line starting with '>' and builds a FastaSeq. readSequence then joins
 * the lines that follow and returns the header line that ended them, which the caller passes to
 * the next readHeader call. The iterator keeps that line in pushedBackHeader, while the bulk
 * readers keep it in a local variable.
 */
package org.ralrilin.data.sequence;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ralrilin.utils.Utils;

/**
 * One instance either reads or writes, as chosen by the constructor mode; close releases whichever
 * stream was opened.
 */
public class FastaFactory implements Iterator<FastaSeq> {

    public static final int READ = 1;
    public static final int WRITE = 2;
    public static final int APPEND = 3;
    /**
     * Width used when wrapping sequence text on output, so a 200-character sequence becomes lines
     * of 80, 80 and 40.
     */
    private static final int SEQ_CHARS_PER_LINE = 80;
    private BufferedReader reader;
    private BufferedWriter writer;
    /**
     * Record parsed by the last hasNext call and handed out by next.
     */
    private FastaSeq currentRead;
    /**
     * Header line that ended the previous record's sequence, kept so the next readHeader starts
     * from it instead of reading past it; null before the first record and after end of file.
     */
    private String pushedBackHeader;
    /**
     * Size of the input file in bytes, or -1 when built from a reader; it is the divisor in
     * getProgress.
     */
    long fileLength;
    /**
     * Estimated count of characters consumed so far, advanced by hasNext.
     */
    long bytesRead;

    /**
     * An action other than READ, WRITE or APPEND opens nothing, so hasNext then returns false
     * because readHeader gets a null reader.
     */
    public FastaFactory(File file, int action) throws Exception {
        switch (action) {
            case READ:
                reader = new BufferedReader(new FileReader(file));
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
    }

    /**
     * Wraps an already open reader; with no file there is no known length, so fileLength is set to
     * -1.
     */
    public FastaFactory(BufferedReader reader) {
        this.reader = reader;
        fileLength = -1;
        bytesRead = 0;
    }

    /**
     * I/O errors are logged at SEVERE level and not passed to the caller.
     */
    public void write(FastaSeq read) {
        try {
            write(read, writer);
        } catch (IOException ex) {
            Utils.LOG.log(Level.SEVERE, "Error writing", ex);
        }
    }

    /**
     * A null record writes nothing, and a record without a sequence writes only its header line.
     * The header is written as stored, so a description read with the record is kept.
     */
    public static void write(FastaSeq read, BufferedWriter writer) throws IOException {
        if (read == null) {
            return;
        }
        writer.write(">");
        writer.write(read.getHeaderInFile());
        writer.newLine();
        if (read.getSequence() == null) {
            return;
        }
        String seq = read.getSequence();        
        writeSequence(writer,seq);        
    }

    public void close() {
        try {
            if (writer != null) {
                writer.close();
            }
            if (reader != null) {
                reader.close();
            }
        } catch (Exception ex) {
            Utils.LOG.log(Level.SEVERE, "Error closing", ex);
        }
    }

    /**
     * Writes full 80-character lines while more than 80 characters remain, then the rest on a
     * final line. For 160 characters the loop writes 0–80 and stops at i = 80 because 80 is not
     * less than 80, then the tail writes 80–160. An empty sequence writes one empty line.
     */
    public static void writeSequence(BufferedWriter writer, String seq) throws IOException {
        int i;
        for (i = 0; i < seq.length() - SEQ_CHARS_PER_LINE; i += SEQ_CHARS_PER_LINE) {
            writer.write(seq.substring(i, i + SEQ_CHARS_PER_LINE));
            writer.newLine();
        }
        writer.write(seq.substring(i));
        writer.newLine();
    }

        /**
         * Same wrapping as the BufferedWriter overload, with println ending each line.
         */
        public static void writeSequence(PrintWriter writer, String seq) throws IOException {
        int i;
        for (i = 0; i < seq.length() - SEQ_CHARS_PER_LINE; i += SEQ_CHARS_PER_LINE) {
            writer.println(seq.substring(i, i + SEQ_CHARS_PER_LINE));
        }
        writer.println(seq.substring(i));
    }
    

    /**
     * Does the actual reading: it parses one record ahead and stores it for next, so every next
     * must follow a hasNext that returned true, and calling hasNext twice skips a record. An
     * IOException is logged and reported as end of input.
     */
    public boolean hasNext() {
        try {
            currentRead = readHeader(pushedBackHeader, reader);
            if (currentRead == null) {
                return false;
            }
            pushedBackHeader = readSequence(currentRead, reader);
            // Adds the header and sequence lengths plus 3 for the '>' and two line ends; line
            // breaks inside a wrapped sequence are not counted, so progress is approximate.
            bytesRead += currentRead.getHeaderInFile().length() + currentRead.getSequence().length() + 3;
            return true;
        } catch (IOException ex) {
            Utils.LOG.log(Level.SEVERE, "Error reading", ex);
            return false;
        }
    }

    /**
     * Lines before the first '>' line are skipped. The name is the header text up to the first
     * space, and the stored header is everything after '>': for '>chr1 human' the name is 'chr1'
     * and the header 'chr1 human'. Returns null at end of input or when reader is null.
     */
    public static FastaSeq readHeader(String pushedBackHeader, BufferedReader reader) throws IOException {
        if (reader == null) {
            return null;
        }
        // A null or non-header pushback means no header is pending, so the method scans forward
        // for one.
        if (pushedBackHeader == null || !pushedBackHeader.startsWith(">")) {
            while ((pushedBackHeader = reader.readLine()) != null) {
                if (pushedBackHeader.startsWith(">")) {
                    break;
                }
            }
            if (pushedBackHeader == null || !pushedBackHeader.startsWith(">")) {
                return null;
            }
        }        
        FastaSeq fastaSeq;
        if(pushedBackHeader.indexOf(" ")>0){
            fastaSeq = new FastaSeq(pushedBackHeader.substring(1, pushedBackHeader.indexOf(" ")));
        } else {
            fastaSeq = new FastaSeq(pushedBackHeader.substring(1));
        }
        fastaSeq.setHeader(pushedBackHeader.substring(1));
        return fastaSeq;
    }

    /**
     * Concatenates lines without their line breaks until the next header or end of input, stores
     * the result on fastaSeq, and returns that header line, or null at end of file. A record with
     * no sequence lines gets an empty string.
     */
    public static String readSequence(FastaSeq fastaSeq, BufferedReader reader) throws IOException {
        StringBuilder seqBuilder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.startsWith(">")) {
                fastaSeq.setSequence(seqBuilder.toString());
                return line;
            }
            seqBuilder.append(line);
        }
        fastaSeq.setSequence(seqBuilder.toString());
        return null;
    }

    public FastaSeq next() {
        return currentRead;
    }

    /**
     * Rounded percentage of bytesRead over fileLength, so 512 of 2048 bytes gives 25.
     */
    public int getProgress() {
        return Math.round(bytesRead * 100f / fileLength);
    }

    public void remove() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Creates or appends to the file and writes the records in list order; write skips null
     * entries. An error is logged and ends the loop.
     */
    public static void writeReadsToFile(ArrayList<FastaSeq> reads, File file, boolean append) {
        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(file, append));
            for (FastaSeq read : reads) {
                write(read, writer);
            }
            writer.close();
        } catch (IOException ex) {
            Utils.LOG.log(Level.SEVERE, "Error writing file", ex);
        }
    }

    public static ArrayList<FastaSeq> readFile(File file) {
        ArrayList<FastaSeq> reads = new ArrayList<FastaSeq>();
        return readFile(file, reads);
    }

    /**
     * Appends parsed records to the given list in file order and returns that same list; after an
     * I/O error the records read so far stay in it.
     */
    public static ArrayList<FastaSeq> readFile(File file, ArrayList<FastaSeq> reads) {
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String pushedBackHeader = null;
            FastaSeq fastaSeq;

            while ((fastaSeq = readHeader(pushedBackHeader, reader)) != null) {
                pushedBackHeader = readSequence(fastaSeq, reader);
                reads.add(fastaSeq);
            }
            reader.close();
        } catch (IOException ex) {
            Utils.LOG.log(Level.SEVERE, "Error reading file", ex);
        }
        return reads;
    }

    public static LinkedHashMap<String, FastaSeq> readFileAsHash(File file) {
        return readFileAsHash(file, new LinkedHashMap<String, FastaSeq>());
    }

    /**
     * Keys are record names. A repeated name replaces the earlier record but keeps the original
     * position in the map's iteration order. Any exception is logged and the partial map is
     * returned.
     */
    public static LinkedHashMap<String, FastaSeq> readFileAsHash(File file, LinkedHashMap<String, FastaSeq> readHash) {
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String pushedBackHeader = null;
            FastaSeq fastaSeq;

            while ((fastaSeq = readHeader(pushedBackHeader, reader)) != null) {
                pushedBackHeader = readSequence(fastaSeq, reader);
                readHash.put(fastaSeq.getName(), fastaSeq);
            }
            reader.close();
        } catch (Exception ex) {
            Utils.LOG.log(Level.SEVERE, "Error while reading file", ex);
        }
        return readHash;
    }

    /**
     * Keyed the same way as readFileAsHash, so the last record with a given name wins.
     */
    public static LinkedHashMap<String, FastaSeq> hashReads(ArrayList<FastaSeq> reads) {
        LinkedHashMap<String, FastaSeq> readHash = new LinkedHashMap<String, FastaSeq>();
        for (FastaSeq read : reads) {
            readHash.put(read.getName(), read);
        }
        return readHash;
    }

    /**
     * Removes each found name from the caller's ids set and stops reading once the set is empty,
     * so only as much of the file is parsed as needed. Names that never occur stay in ids
     * afterwards.
     */
    public static HashMap<String, FastaSeq> readByID(File f, Set<String> ids) throws Exception {
        HashMap<String, FastaSeq> results = new HashMap<String, FastaSeq>();
        FastaFactory reader = new FastaFactory(f, READ);
        while (reader.hasNext()) {
            FastaSeq seq = reader.next();
            if (ids.contains(seq.getName())) {
                results.put(seq.getName(), seq);
                ids.remove(seq.getName());
            }
            if (ids.isEmpty()) {
                break;
            }
        }
        reader.close();
        return results;
    }

    /**
     * In this list variant, results follow file order, and each match removes one occurrence of
     * the name from ids, so a name listed twice can match two records.
     */
    public static ArrayList<FastaSeq> readByID(File f, ArrayList<String> ids) throws Exception {
        ArrayList<FastaSeq> results = new ArrayList<FastaSeq>();
        FastaFactory reader = new FastaFactory(f, READ);
        while (reader.hasNext()) {
            FastaSeq seq = reader.next();
            if (ids.contains(seq.getName())) {
                results.add(seq);
                ids.remove(seq.getName());
            }
            if (ids.isEmpty()) {
                break;
            }
        }
        reader.close();
        return results;
    }

    /**
     * Counts lines starting with '>' without parsing sequences.
     */
    public static int count(File f) throws Exception {
        BufferedReader reader = new BufferedReader(new FileReader(f));
        String line;
        int count = 0;
        while ((line = reader.readLine()) != null) {
            if (line.startsWith(">")) {
                count++;
            }
        }
        reader.close();
        return count;
    }

    /**
     * Returns true only when three conditions hold: the first line is '>' followed by a non-space
     * character, at least one line made only of letters and whitespace follows, and the first line
     * that is not such a line is another header. A single-record file, an empty line, or a digit
     * in a sequence line before the second header gives false.
     */
    public static boolean isFastaFile(File file) throws Exception {
        Matcher matcher;
        Pattern pHeader = Pattern.compile(">\\S+");
        Pattern pSeq = Pattern.compile("[a-zA-Z\\s]+");
        BufferedReader fReader = new BufferedReader(new FileReader(file));
        String line;
        line = fReader.readLine();
        // An empty file is matched as an empty string, so it is rejected instead of failing.
        matcher = pHeader.matcher(line == null ? "" : line);
        if (!matcher.lookingAt()) {
            fReader.close();
            return false;
        }
        int seqCount = 0;
        while ((line = fReader.readLine()) != null) {
            matcher = pSeq.matcher(line);
            if (matcher.matches()) {
                seqCount++;
            } else {
                matcher = pHeader.matcher(line);
                if (matcher.lookingAt()) {
                    fReader.close();
                    return (seqCount > 0);
                } else {
                    fReader.close();
                    return false;
                }
            }
        }
        fReader.close();
        return false;
    }

    /**
     * Checks if Fasta-File is protein or translated DNA. Only checks the first
     * 10 sequences.
     *
     * @param fastaFile
     * @return true, when >60% are from 'ACGTN'
     * @throws Exception
     */
    public static boolean isTranslatedFasta(File fastaFile) throws Exception {
        FastaFactory factory = new FastaFactory(fastaFile, FastaFactory.READ);
        int count = 0;
        int atgcCount = 0;
        int totalCount = 0;
        while (factory.hasNext()) {
            FastaSeq seq = factory.next();
            count++;
            // Only the first 10 records count; an 11th is parsed by hasNext and then dropped by
            // the break.
            if (count > 10) {
                break;
            }
            String upperSeq = seq.getSequence().toUpperCase();
            // Length before minus length after removing A, T, G, C and N gives their count in this
            // record.
            String stripped = upperSeq.replaceAll("[ATGCN]", "");
            atgcCount += upperSeq.length() - stripped.length();
            totalCount += upperSeq.length();
        }
        factory.close();
        // The integer percentage must exceed 60: 61 of 100 passes, but 609 of 1000 truncates to 60
        // and fails. No sequence at all gives false.
        return totalCount > 0 && atgcCount * 100 / totalCount > 60;
    }
}
