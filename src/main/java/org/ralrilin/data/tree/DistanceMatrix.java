/*
 * Builds two square tables of pairwise sequence similarity, either from BLAST results or from an
 * alignment. Each init method clears and rebuilds the name list and both matrices. A name's index
 * in seqNames is its row and column in identityMatrix and overlapMatrix, so names and matrices
 * must come from the same init call. nameCharWidth ends up as the length of the longest name seen.
 */
package org.ralrilin.data.tree;

import java.util.ArrayList;

import org.ralrilin.data.sequence.FastaSeq;
import org.ralrilin.external.BlastHit;
import org.ralrilin.external.BlastResult;

public class DistanceMatrix {
    private int[][] identityMatrix; //contains the number of hits for each pair: identities/matches/conservation value
    private int[][] overlapMatrix; //contains the overlap between each pair: alignment length/others
    private final ArrayList<String> seqNames;

    int nameCharWidth = 0;

    public DistanceMatrix() {
        this.seqNames = new ArrayList<String>();
        this.identityMatrix = new int[0][0];
        this.overlapMatrix = new int[0][0];
    }
    public int[][] identities() {return identityMatrix;}
    public int[][] overlap() {return overlapMatrix;}
    public ArrayList<String> getSeqNames() {return seqNames;}
    public int getNameCharWidth() {return nameCharWidth;}

    /**
     * The first pass collects names and the second pass fills the cells. A query's hit IDs are
     * collected only the first time that query ID appears, so hits from a repeated query are
     * ignored if their IDs were never added.
     */
    public void initFromPairwiseBlastHits(ArrayList<BlastResult> results) {
        seqNames.clear();
        nameCharWidth = 0;
        for (BlastResult r : results) {
            if (!seqNames.contains(r.getQueryID())) {
                seqNames.add(r.getQueryID());
                for (BlastHit h : r.getHits()) {
                    if (!seqNames.contains(h.getHitID())) {seqNames.add(h.getHitID());}
                    if (h.getHitID().length() > nameCharWidth) {nameCharWidth = h.getHitID().length();}
                }
                if (r.getQueryID().length() > nameCharWidth) {nameCharWidth = r.getQueryID().length();}
            }
        }

        identityMatrix = new int[seqNames.size()][seqNames.size()];
        overlapMatrix = new int[seqNames.size()][seqNames.size()];
        for (BlastResult r : results) {
            int x = seqNames.indexOf(r.getQueryID());
            if (x < 0) {continue;}
            for (BlastHit h : r.getHits()) {
                int y = seqNames.indexOf(h.getHitID());
                // A negative index here is a hit ID that was never registered, as with a repeated
                // query above.
                if (y < 0) {continue;}

                // The identity count is derived as percent identity times aligned length, rounded.
                // For example, 87.5% over 40 columns gives 35. Both cells of a pair are written,
                // and a later hit for the same pair overwrites an earlier one.
                identityMatrix[x][y] = (int)Math.round((h.getPercentID() / 100.0) * h.getAlignedLength());
                overlapMatrix[x][y] = h.getAlignedLength();
                identityMatrix[y][x] = (int)Math.round((h.getPercentID() / 100.0) * h.getAlignedLength());
                overlapMatrix[y][x] = h.getAlignedLength();
            }
        }
    }

    /**
     * The diagonal holds each sequence's full length. Only cells with row < column are computed,
     * and each lower cell copies its mirror, which an earlier row has already filled.
     */
    public void initFromAlignment(ArrayList<FastaSeq> alignment) {
        seqNames.clear();
        identityMatrix = new int[alignment.size()][alignment.size()];
        overlapMatrix = new int[alignment.size()][alignment.size()];

        nameCharWidth = 0;
        for (int row = 0; row<alignment.size();++row) {
            if (alignment.get(row).getName().length() > nameCharWidth) {nameCharWidth = alignment.get(row).getName().length();}

            seqNames.add(alignment.get(row).getName());
            for (int column = 0; column < alignment.size();++column) {
                if (row == column) {
                    identityMatrix[row][column] = alignment.get(row).getLength();
                    overlapMatrix[row][column] = alignment.get(row).getLength();
                } else if (row>column) {
                    identityMatrix[row][column] = identityMatrix[column][row];
                    overlapMatrix[row][column] = overlapMatrix[column][row];
                } else {
                    //row < column, calculate: count identities excluding gap (or indeed any character that isn't a nucleotide)
                    String s1 = alignment.get(row).getSequence();
                    String s2 = alignment.get(column).getSequence();
                    int id = 0;
                    int total = 0;
                    // Only columns where both characters are uppercase A, T, G or C count. For
                    // example, "AC-T" against "AGTT" gives id 2 and total 3. s2 must be at least
                    // as long as s1.
                    for (int pos = 0; pos<s1.length();++pos) {
                        char c1 = s1.charAt(pos);
                        char c2 = s2.charAt(pos);
                        boolean c1ok = (c1 == 'A' || c1 == 'T' || c1 == 'G' || c1 == 'C');
                        boolean c2ok = (c2 == 'A' || c2 == 'T' || c2 == 'G' || c2 == 'C');
                        if (c1ok && c2ok) {
                            if (c1 == c2) {id++;}
                            total++;
                        }
                    }
                    identityMatrix[row][column] = id;
                    overlapMatrix[row][column] = total;
                }
            }
        }
    }
}
