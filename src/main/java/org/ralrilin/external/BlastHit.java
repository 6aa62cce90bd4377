package org.ralrilin.external;

import java.util.Comparator;

import org.ralrilin.data.taxon.Taxon;
import org.ralrilin.data.taxon.TaxonOwner;

/**
 * One alignment of a query against a hit (a database sequence or a profile), as reported by blast,
 * diamond, usearch, HMMER or Aragorn. Coordinates are those of the tool, 1-based.
 */
public class BlastHit implements TaxonOwner {

    private String queryID;
    private String hitID;
    private String querySeq;
    private String hitSeq;
    private int alignmentQueryStart;
    private int alignmentQueryEnd;
    private int alignmentHitStart;
    private int alignmentHitEnd;
    private int alignedLength;
    private int hitLength;
    private double percentID;
    private double evalue;
    private double score;
    private String descr;
    private Taxon taxon;
    private boolean isComplement = false;

    /**
     * Best hit first: sorts by score, highest first. Equal scores keep their order, since
     * Collections.sort is stable.
     */
    public static Comparator<BlastHit> getHitSorter() {
        return new Comparator<BlastHit>() {
            @Override
            public int compare(BlastHit h1, BlastHit h2) {
                return Double.compare(h2.getScore(), h1.getScore());
            }
        };
    }

    public String getQueryID() {
        return queryID;
    }

    public void setQueryID(String queryID) {
        this.queryID = queryID;
    }

    public String getHitID() {
        return hitID;
    }

    public void setHitID(String hitID) {
        this.hitID = hitID;
    }

    public String getQuerySeq() {
        return querySeq;
    }

    public void setQuerySeq(String querySeq) {
        this.querySeq = querySeq;
    }

    public String getHitSeq() {
        return hitSeq;
    }

    public void setHitSeq(String hitSeq) {
        this.hitSeq = hitSeq;
    }

    public int getAlignmentQueryStart() {
        return alignmentQueryStart;
    }

    public void setAlignmentQueryStart(int alignmentQueryStart) {
        this.alignmentQueryStart = alignmentQueryStart;
    }

    public int getAlignmentQueryEnd() {
        return alignmentQueryEnd;
    }

    public void setAlignmentQueryEnd(int alignmentQueryEnd) {
        this.alignmentQueryEnd = alignmentQueryEnd;
    }

    public int getAlignmentHitStart() {
        return alignmentHitStart;
    }

    public void setAlignmentHitStart(int alignmentHitStart) {
        this.alignmentHitStart = alignmentHitStart;
    }

    public int getAlignmentHitEnd() {
        return alignmentHitEnd;
    }

    public void setAlignmentHitEnd(int alignmentHitEnd) {
        this.alignmentHitEnd = alignmentHitEnd;
    }

    public int getAlignedLength() {
        return alignedLength;
    }

    public void setAlignedLength(int alignedLength) {
        this.alignedLength = alignedLength;
    }

    /**
     * the full length of the hit sequence or profile (not only its aligned part)
     */
    public void setHitLength(int hitLength) {
        this.hitLength = hitLength;
    }

    public double getPercentID() {
        return percentID;
    }

    public void setPercentID(double percentID) {
        this.percentID = percentID;
    }

    public double getEvalue() {
        return evalue;
    }

    public void setEvalue(double evalue) {
        this.evalue = evalue;
    }

    @Override
    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    @Override
    public Taxon getTaxon() {
        return taxon;
    }

    public void setTaxon(Taxon taxon) {
        this.taxon = taxon;
    }

    /**
     * true if the hit lies on the reverse strand of the query
     */
    public boolean isComplement() {
        return isComplement;
    }

    public void setIsComplement(boolean isComplement) {
        this.isComplement = isComplement;
    }
}
