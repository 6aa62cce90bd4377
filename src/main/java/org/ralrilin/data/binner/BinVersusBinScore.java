package org.ralrilin.data.binner;

public class BinVersusBinScore {

    // both within bin by how well the smallest feature agrees with the global best?
    public double conservedGenesAgreement;
    // both within bin based on the superkingdom to species markers
    public double taxononomicAgreement;
    // smaller bin normalized by total assembly coverage in larger bin averaged, eg, within +-50%
    public double totalCoverageAgreement;
    // smaller bin normalized by coding density coverage in larger bin, averaged if exceeding +-50%
    public double codingDensityAgreement;
    // agreement in percent GC between smaller and larger bin
    public double percentGCAgreement;
    // normalized counts, only counted if not negative
    public double connectionAgreement;

    /**
     * There are two routes. The strict route checks every threshold. The relaxed route takes half
     * the taxonomy threshold and the full conserved genes threshold. It needs only 0.01 for
     * coverage, coding density and GC, but the sum of those five must exceed overallThreshold.
     * Connection is ignored on the relaxed route.
     */
    public boolean agrees(
            double taxonomyTreshold,
            double conservedGenesThreshold,
            double codingDensityThreshold,
            double percentGCthreshold,
            double totalCoverageThreshold,
            double mappedConnectionThreshold,
            double overallThreshold) {
        if (taxononomicAgreement >= taxonomyTreshold && conservedGenesAgreement >= conservedGenesThreshold && totalCoverageAgreement >= totalCoverageThreshold
                && codingDensityAgreement >= codingDensityThreshold
                && percentGCAgreement >= percentGCthreshold && (connectionAgreement < 0 || connectionAgreement > mappedConnectionThreshold)) {
            return true;
        }

        if (taxononomicAgreement >= taxonomyTreshold / 2 && conservedGenesAgreement >= conservedGenesThreshold 
                && totalCoverageAgreement >= 0.01
                && codingDensityAgreement >= 0.01
                && percentGCAgreement >= 0.01
                && (taxononomicAgreement + conservedGenesAgreement + codingDensityAgreement + percentGCAgreement + totalCoverageAgreement > overallThreshold)) {
            return true;

        }
        return false;
    }

}
