/*
 * Holds one parsed alignment record as plain public fields.
 */
package org.ralrilin.external;

public class SamMapping {

    public String readName;
    public String contigName;
    public String contigNameMate;
    public int start;
    public int end;
    public int length;
    public String cigar;
    public int flag;
    public int quality = -1;
    public int editDistance = 0;
    public boolean isAmbiguous = false;

    /**
     * True only when contigNameMate is neither "*" nor contigName, so a mate marked "*" gives
     * false; contigName must be non-null.
     */
    public boolean isLink() {      
        return !"*".equals(contigNameMate) && !contigName.equals(contigNameMate);
    }      
}
