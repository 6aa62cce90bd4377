/*
 * Collects the hits against one HMM profile, keeping the best score, the covered positions in a
 * BitSet and a running count of positions covered again. buildBinProfiles merges linkers per
 * profile into a bin map. computeExtentAndCopies turns a set of linkers into a point whose x is
 * copies per covered position and whose y is the percent of total profile length covered. compare
 * scores sets by y / max(1, x) and reports how much merging two sets improves on the better one.
 */
package org.ralrilin.external;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;

import org.ralrilin.data.taxon.Taxon;

public class HMMProfileLinker {

    private final HMMProfile hmmProfile;
    private int count;
    private double score;        // best score of observed hits to this profile
    private final BitSet pos;        // BitSet representing positions covered by observed hits
    private final ArrayList<BlastHit> hits;
    private double copies;        // positions covered again by later hits, summed
    private Taxon taxon;

    public HMMProfileLinker(HMMProfile profile) {
        hmmProfile = profile;
        pos = new BitSet(profile.getLength());
        hits = new ArrayList<>();
    }

    /**
     * Copies into a fresh BitSet and list, so merging into the copy leaves the source linker
     * unchanged; the BlastHit objects are shared, and taxon is not copied.
     */
    public HMMProfileLinker(HMMProfileLinker copy) {
        hmmProfile = copy.hmmProfile;
        pos = new BitSet(copy.getHMMProfile().getLength());
        pos.or(copy.pos);
        count = copy.count;
        score = copy.score;
        copies = copy.copies;
        hits = new ArrayList<>(copy.getBlastHits().size());
        hits.addAll(copy.getBlastHits());
    }

    public HMMProfile getHMMProfile() {
        return hmmProfile;
    }

    public void addProfile(HMMProfileLinker ppl) {
        // Merging happens only for the very same HMMProfile object; a linker for any other profile
        // is ignored without error.
        if (ppl.hmmProfile == hmmProfile) {
            // For example, pos covering 0..9 and ppl.pos covering 5..14 add 5 plus ppl.copies, and
            // pos then covers 0..14.
            BitSet temp = new BitSet(hmmProfile.getLength());
            temp.or(pos);
            temp.and(ppl.pos);
            // The overlap is counted before pos is widened; swapping the two steps would count
            // every position as a copy. The merged linker's own copies are added as well.
            copies += temp.cardinality() + ppl.copies;
            pos.or(ppl.pos);
            hits.addAll(ppl.hits);
        }
    }

    public void addHit(BlastHit B) {
        // score starts at 0, so only a positive score is ever recorded.
        if (B.getScore() > score) {
            score = B.getScore();
        }
        // Hit coordinates are 1-based and inclusive in either order, and become the half-open
        // range [start, end): a hit from 10 to 4 sets bits 3 to 9, seven positions.
        int start = Math.min(B.getAlignmentHitStart() - 1, B.getAlignmentHitEnd() - 1);
        int end = Math.max(B.getAlignmentHitStart(), B.getAlignmentHitEnd());
        BitSet hit = new BitSet(hmmProfile.getLength());
        hit.set(start, end, true);
        BitSet temp = new BitSet(hmmProfile.getLength());
        temp.or(pos);
        temp.and(hit);
        // Positions already covered by earlier hits count as copies.
        copies += temp.cardinality();
        pos.or(hit);
        hits.add(B);
    }

    /**
     * Compares query coordinates against the hits already held, and the shared length must exceed
     * 20% of the shorter hit. A new hit 1..100 and a held hit 91..150 share 10 positions, below 12
     * (20% of 60), so they do not overlap.
     */
    public boolean isOverlapping(BlastHit B) {
        int start = Math.min(B.getAlignmentQueryStart() - 1, B.getAlignmentQueryEnd() - 1);
        int end = Math.max(B.getAlignmentQueryStart(), B.getAlignmentQueryEnd());
        for (BlastHit b : getBlastHits()) {
            int s = Math.min(b.getAlignmentQueryStart() - 1, b.getAlignmentQueryEnd() - 1);
            int e = Math.max(b.getAlignmentQueryStart(), b.getAlignmentQueryEnd());
            int c_s = Math.max(start, s);
            int c_e = Math.min(end, e);
            int c_n = c_e - c_s;
            if (c_n > 0.2 * Math.min(end - start, e - s)) {
                return true;
            }
        }
        return false;
    }

    public double getCoverage() {
        // Fraction of the profile's positions covered, from 0 to 1.
        return (double) getCoveredPositionsCount() / hmmProfile.getLength();
    }

    public int getCoveredPositionsCount() {
        return pos.cardinality();
    }

    public double getDuplicatedPositionsCount() {
        return copies;
    }

    public ArrayList<BlastHit> getBlastHits() {
        return hits;
    }

    public Taxon getTaxon() {
        return taxon;
    }

    public void setTaxon(Taxon taxon) {
        this.taxon = taxon;
    }

    public double getScore() {
        return score;
    }

    public static void buildBinProfiles(HashMap<HMMProfile, HMMProfileLinker> contigProfiles, HashMap<HMMProfile, HMMProfileLinker> binProfiles) {
        for (HMMProfileLinker contigLinker : contigProfiles.values()) {
            buildBinProfiles(contigLinker, binProfiles);
        }
    }

    /**
     * The first linker for a profile is copied into the bin map and later ones are merged into
     * that copy, so contigLinker itself is never changed.
     */
    public static void buildBinProfiles(HMMProfileLinker contigLinker, HashMap<HMMProfile, HMMProfileLinker> binProfiles) {
        HMMProfileLinker binLinker = binProfiles.get(contigLinker.getHMMProfile());
        if (binLinker == null) {
            binProfiles.put(contigLinker.getHMMProfile(), new HMMProfileLinker(contigLinker));
        } else {
            binLinker.addProfile(contigLinker);
        }
    }

    public static Point2D.Double computeExtentAndCopies(HMMprofileDB profileDB, Collection<HMMProfileLinker> profiles) {
        double extent = 0;
        double copies = 0;
        for (HMMProfileLinker bpfl : profiles) {
            int bpflCoverage = bpfl.getCoveredPositionsCount();
            extent += bpflCoverage;
            // x is copy positions per covered position, so 1 means no position was hit twice; y is
            // the covered share of all profile lengths in percent. One linker covering 50
            // positions with 10 copies, against a total length of 200, gives x = 1.2 and y = 25.
            copies += bpfl.getDuplicatedPositionsCount() + bpflCoverage;
        }
        Point2D.Double P = new Point2D.Double();
        if (extent > 0) {
            P.x = copies / extent;
        } else {
            P.x = 0;
        }
        P.y = extent / profileDB.getProfilesTotalLength() * 100;
        return P;
    }

// compute how much merging set1 and set2 improves on the better of the two estimates
    public static double compare(HMMprofileDB profileDB, Collection<HMMProfileLinker> set1, Collection<HMMProfileLinker> set2) throws Exception {
// get the set1-estimate
        Point2D.Double P1 = computeExtentAndCopies(profileDB, set1);
// get the set2-estimate
        Point2D.Double P2 = computeExtentAndCopies(profileDB, set2);
// select the estimate with better score        
        Point2D.Double P = P1;
        // Each estimate is scored as y / max(1, x); the max keeps an x below 1, such as 0 for an
        // empty set, from inflating the score.
        if (P2.y / java.lang.Math.max(1, P2.x) > P1.y / java.lang.Math.max(1, P1.x)) {
            P = P2;
        }
// merge the two profile sets, getting the combined estimate
        HashMap<HMMProfile, HMMProfileLinker> combinedSet = new HashMap<>();
        for (HMMProfileLinker ppl : set1) {
            buildBinProfiles(ppl, combinedSet);
        }
        for (HMMProfileLinker ppl : set2) {
            buildBinProfiles(ppl, combinedSet);
        }

        Point2D.Double Q = computeExtentAndCopies(profileDB, combinedSet.values());
        // Positive when the merged set scores better than the better single set; dividing by 100
        // turns the percentage difference into a fraction.
        double agreement = (Q.y / java.lang.Math.max(1, Q.x) - P.y / java.lang.Math.max(1, P.x)) / 100;
        return agreement;
    }
}
