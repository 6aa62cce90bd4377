package org.ralrilin.data.binner;

public class BinQuality {
    /*
     * There are three qualifications for a good bin: 
     * the maximum taxonomic levels
     * the purity as derived from percent conserved genes
     * the completeness or evenness of coverage, ie, absence of overlaps
     * Additionally, bin versus bin connection possibly.
     */

    public double conservedGenesAgreement; // both within bin by how well the smallest feature agrees with the global best.
    public double taxononomicAgreement; // based on the superkingdom to species markers
    public double assemblyCoverageAgreement; // by how many copies of the smallest contig fits into the others
    public double connectionAgreement = -1; // only counted if there are distances available

    /**
     * A taxonomic agreement below 0.01 is treated as absent and not tested. A negative connection
     * agreement means no distances were available and always passes. Conserved genes and taxonomy
     * pass at the threshold, while coverage and connection must exceed it.
     */
    public boolean isOk(double threshold) {
        if (taxononomicAgreement < 0.01) {
            return conservedGenesAgreement >= threshold && assemblyCoverageAgreement > threshold && (connectionAgreement < 0 || connectionAgreement > threshold);
        } else {
            return conservedGenesAgreement >= threshold && taxononomicAgreement >= threshold && assemblyCoverageAgreement > threshold && (connectionAgreement < 0 || connectionAgreement > threshold);
        }

    }

    /**
     * Plain sum with connection added only when positive. For example, 0.8 + 0.9 + 0.7 with
     * connection -1 gives 2.4.
     */
    public double getWeightedTotal() {
        return conservedGenesAgreement + taxononomicAgreement + assemblyCoverageAgreement + (connectionAgreement > 0 ? connectionAgreement : 0);
    }

}
