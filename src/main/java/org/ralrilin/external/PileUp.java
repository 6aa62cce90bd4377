/*
 * Summarises the pileup of one sequence: a per-position coverage list with its running maximum,
 * public counters that callers fill, free-text notes and the sequence itself. Counters and notes
 * round-trip through semicolon-separated strings, and getReport formats them together with the
 * average coverage.
 */
package org.ralrilin.external;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.ralrilin.data.sequence.FastaSeq;

/**
 * Pileup summary of one sequence: per-position coverage, counts and notes
 */
public class PileUp {

    private final String name;
    private final ArrayList<Integer> coverage;
    private final ArrayList<String> notes;
    private String sampleName;
    private String seq;
    /**
     * Filled directly by callers; totalCoverage, not the coverage list, feeds getAverageCoverage.
     */
    public int totalReads, differences, lowQuality, nodata, snps, indels, totalCoverage;
    private int coverageMax;

    public PileUp(String name) {
        this.name = name;
        coverage = new ArrayList<>();
        notes = new ArrayList<>();
    }

    public String getName() {
        return name;
    }

    public ArrayList<Integer> getCoverage() {
        return coverage;
    }

    public int getCoverageMax() {
        return coverageMax;
    }

    public void addCoverage(int c) {
        coverage.add(c);
        // coverageMax starts at 0, so negative values never raise it.
        if (c > coverageMax) {
            coverageMax = c;
        }
    }

    public ArrayList<String> getNotes() {
        return notes;
    }

    public String getSeq() {
        return seq;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    public float getAverageCoverage() {
        if (seq == null) {
            return 0;
        }
        // Divides by sequence length: totalCoverage 3000 over a 1000-base seq gives 3.0. The
        // max(1, ...) keeps an empty sequence from dividing by zero.
        return (float) totalCoverage / java.lang.Math.max(1, seq.length());
    }

    public String getSampleName() {
        return sampleName;
    }

    public void setSampleName(String sampleName) {
        this.sampleName = sampleName;
    }

    public String getReport() {
        // Locale.US fixes the decimal point in the coverage figure.
        return String.format(Locale.US, "%s (%.1f x cov, %d reads, %d differences, %d low quality, %d without data, %d SNPs, %d indels)", name, getAverageCoverage(), totalReads, differences, lowQuality, nodata, snps, indels);
    }

    public String numbers2str() {
        // The field order here must match numbersFromStr.
        return String.format("%d;%d;%d;%d;%d;%d;%d", totalReads, differences, lowQuality, nodata, snps, indels, totalCoverage);
    }

    public void numbersFromStr(String str) {
        // Fewer than seven fields throws ArrayIndexOutOfBoundsException, and a non-number throws
        // NumberFormatException.
        String[] words = str.split(";");
        totalReads = Integer.parseInt(words[0]);
        differences = Integer.parseInt(words[1]);
        lowQuality = Integer.parseInt(words[2]);
        nodata = Integer.parseInt(words[3]);
        snps = Integer.parseInt(words[4]);
        indels = Integer.parseInt(words[5]);
        totalCoverage = Integer.parseInt(words[6]);
    }

    public String notes2str() {
        if (notes.isEmpty()) {
            return "";
        }
        StringBuilder b = new StringBuilder(notes.get(0));
        for (int i = 1; i < notes.size(); ++i) {
            b.append(";");
            b.append(notes.get(i));
        }
        return b.toString();
    }

    public void notesFromStr(String str) {
        // Notes are appended, not replaced; an empty string yields one empty note, and a note that
        // held a semicolon comes back as two.
        String[] words = str.split(";");
        notes.addAll(Arrays.asList(words));
    }

    public FastaSeq makeFastaSeq(String name) {
        FastaSeq fSeq = new FastaSeq(name == null ? this.name : name);
        fSeq.setSequence(seq);
        return fSeq;
    }
}
