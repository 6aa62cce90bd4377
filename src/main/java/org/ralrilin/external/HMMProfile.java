/*
 * Holds one profile read from an HMM profile file; the name is fixed at construction and the other
 * values are filled in afterwards by setters.
 */
package org.ralrilin.external;

/**
 * A profile in an HMM-profile file
 */
public class HMMProfile {

    private String PfamAccession;
    private final String PfamName;
    private String descr;
    private float minScore;
    /**
     * Stays 0 until a LENG line sets it; HMMProfileLinker sizes its position sets from it and
     * divides coverage by it.
     */
    private int length;

    public HMMProfile(String pfamName) {
        PfamName = pfamName;
    }

    public String getPfamAccession() {
        return PfamAccession;
    }

    public String getPfamName() {
        return PfamName;
    }

    public String getDescr() {
        return descr;
    }

    public float getMinScore() {
        return minScore;
    }

    public int getLength() {
        return length;
    }

    public void setPfamAccession(String PfamID) {
        this.PfamAccession = PfamID;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public void setMinScore(float minScore) {
        this.minScore = minScore;
    }

    public void setLength(int length) {
        this.length = length;
    }

}
