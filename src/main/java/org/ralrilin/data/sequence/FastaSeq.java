/*
 * Holds one FASTA record: a name used as its key, the full header text as read after '>', and the
 * sequence. The constructor sets the header to the name until setHeader replaces it, and getDescr
 * derives the description from whatever header is stored.
 */
package org.ralrilin.data.sequence;

import java.io.Serializable;
import java.util.Comparator;

public class FastaSeq implements Serializable {

    private String name;
    private String headerInFile;
    private String sequence;

    public FastaSeq(String name) {
        super();
        this.name = name;
        headerInFile = name;
    }

    public void setSequence(String seq) {
        this.sequence = seq;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setHeader(String header) {
        headerInFile = header;
    }

    public String getHeaderInFile() {
        return headerInFile;
    }

    /**
     * Returns the header text after its first space, so 'chr1 human x' gives 'human x'; a header
     * without a space gives an empty string.
     */
    public String getDescr() {
        if (getHeaderInFile() != null && getHeaderInFile().contains(" ")) {
            return getHeaderInFile().substring(getHeaderInFile().indexOf(" ") + 1);
        } else {
            return "";
        }
    }

    public String getSequence() {
        return sequence;
    }

    /**
     * A record with no sequence set counts as length 0.
     */
    public int getLength() {
        if (sequence == null) {
            return 0;
        }
        return sequence.length();
    }

    /**
     * New record with the same name, header and sequence.
     */
    @Override
    public FastaSeq clone() {
        FastaSeq clone = new FastaSeq(name);
        clone.setSequence(sequence);
        clone.setHeader(headerInFile);
        return clone;
    }

    /**
     * Orders records longest first, with a null sequence counted as 0, so lengths 5, 12 and 0 sort
     * as 12, 5, 0.
     */
    public static Comparator<FastaSeq> sortByLength() {
        return new Comparator<FastaSeq>() {

            @Override
            public int compare(FastaSeq r1, FastaSeq r2) {
                int length1 = r1.getLength();
                int length2 = r2.getLength();
                if (length1 > length2) {
                    return -1;
                }
                if (length2 > length1) {
                    return 1;
                }
                return 0;
            }
        };
    }

}
