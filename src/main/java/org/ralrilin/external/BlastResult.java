package org.ralrilin.external;

import java.util.ArrayList;

/**
 * All hits found for one query sequence (or one query profile).
 */
public class BlastResult {

    private String queryID;
    private int queryLength;
    private final ArrayList<BlastHit> hits = new ArrayList<>();

    /**
     * The live list: hits are added to and sorted in it directly.
     */
    public ArrayList<BlastHit> getHits() {
        return hits;
    }

    public String getQueryID() {
        return queryID;
    }

    public void setQueryID(String queryID) {
        this.queryID = queryID;
    }

    public void setQueryLength(int queryLength) {
        this.queryLength = queryLength;
    }

    /**
     * Makes a copy of a hit of this result with query and hit swapped: ids, aligned sequences and
     * coordinates change sides, and the length of this result's query becomes the hit length.
     * Score, E-value, identity, aligned length, description, taxon and strand are kept. Used for
     * hmmsearch results, where the profile is the query, to get the searched sequence as query.
     * The given hit is left unchanged.
     */
    public BlastHit inverseHit(BlastHit hit) {
        BlastHit inverse = new BlastHit();
        inverse.setQueryID(hit.getHitID());
        inverse.setHitID(hit.getQueryID());
        inverse.setQuerySeq(hit.getHitSeq());
        inverse.setHitSeq(hit.getQuerySeq());
        inverse.setAlignmentQueryStart(hit.getAlignmentHitStart());
        inverse.setAlignmentQueryEnd(hit.getAlignmentHitEnd());
        inverse.setAlignmentHitStart(hit.getAlignmentQueryStart());
        inverse.setAlignmentHitEnd(hit.getAlignmentQueryEnd());
        inverse.setHitLength(queryLength);
        inverse.setAlignedLength(hit.getAlignedLength());
        inverse.setPercentID(hit.getPercentID());
        inverse.setEvalue(hit.getEvalue());
        inverse.setScore(hit.getScore());
        inverse.setDescr(hit.getDescr());
        inverse.setTaxon(hit.getTaxon());
        inverse.setIsComplement(hit.isComplement());
        return inverse;
    }
}
