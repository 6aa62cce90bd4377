/*
 * Holds one FASTQ record built from its header text, with sequence and quality strings set
 * afterwards. The constructor splits the header into name and description and strips a trailing
 * '/' suffix. It also records whether the record is paired and whether it is the second mate, and
 * FastqFactory uses these flags to add '/1' or '/2' back when writing.
 */
package org.ralrilin.data.sequence;

public class FastqSeq {

    private String name;
    private String descr;
    private boolean isMate;
    private boolean isPaired;
    private String seq;
    private String quality;

    public FastqSeq(String name) {
        // Splits on whitespace only when a space is present. The first word becomes the name and
        // only the second word the description, so for 'read5/2 lane 3' the name is 'read5', the
        // description 'lane', and the record is paired and a mate.
        if (name.contains(" ")) {
            String[] words = name.split("\\s+");
            name = words[0];
            descr = words.length > 1 ? words[1] : null;
        }
        int index = name.lastIndexOf("/");
        if (index > 0) {
            this.name = name.substring(0, index);
            // Mate status comes from the last character of the text before stripping, so any
            // suffix ending in '2' counts.
            this.isMate = name.charAt(name.length() - 1) == '2';
            this.isPaired = true;
        } else {
            this.name = name;
            this.isMate = false;
            this.isPaired = false;
        }
    }

    public String getSeq() {
        return seq;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    /**
     * Never returns null; a missing description reads as an empty string.
     */
    public String getDescr() {
        return descr != null ? descr : "";
    }

    public String getQuality() {
        return quality;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public void setIsMate(boolean isMate) {
        this.isMate = isMate;
    }

    public void setIsPaired(boolean isPaired) {
        this.isPaired = isPaired;
    }

    /**
     * Average of ASCII codes of the qual string.
     *
     * @return Average quality
     */
    public int getAverageQuality() {
        // Uses raw character codes with no Phred offset: 'II#' gives (73 + 73 + 35) / 3 = 60.33,
        // rounded to 60. An empty quality divides 0 by 0 in float, giving NaN, which Math.round
        // turns into 0.
        int sum = 0;
        for (int p = 0; p < quality.length(); p++) {
            sum += quality.charAt(p);
        }
        return Math.round((float) sum / quality.length());
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public String getName() {
        return name;
    }

    public int getLength(){
        if(seq == null){
            return 0;
        }
        return seq.length();
    }
    
    public void setName(String name) {
        this.name = name;
    }

    public boolean isMate() {
        return isMate;
    }

    public boolean isPaired() {
        return isPaired;
    }
}
