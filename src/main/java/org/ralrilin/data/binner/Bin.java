/*
 * Holds one bin of a sample within a bin set: its identity, the flags fixed at construction, and
 * the statistics, chart data, annotation tallies and binning diagnostics that other code computes
 * and stores here. Values arrive either through setters or by callers filling the final lists and
 * maps returned by the getters, which the constructor creates empty and which are never replaced.
 * The propertiesValidated flag marks when those values must be recomputed, and clearing it also
 * drops the cached density map. getBinSummary reads most fields at once to build a fixed-width
 * text report.
 */
package org.ralrilin.data.binner;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.ralrilin.data.taxon.Taxon;
import org.ralrilin.data.taxon.TaxonLinker;
import org.ralrilin.external.HMMProfile;
import org.ralrilin.external.HMMProfileLinker;
import org.ralrilin.external.HMMprofileDB;
import org.ralrilin.gui.plotter.PlotterPoint;
import org.ralrilin.project.Sample;
import org.ralrilin.utils.TrimeanWithQuartiles;

/**
 * Apart from getDescription, getColor, getContigsTaxonDistroAtRank, getLinkerForTaxon,
 * getBinSummary and setPropertiesValidated, the methods are plain accessors with no checks.
 */
public class Bin {

    //FINAL OBJECTS AND VARIABLES    
    private final String name;  //bin name, shouldnt change!
    private final Sample sample;
    private final boolean isEditable;   //can contigs be removed or added to this bin or not
    private final boolean isTaxonBin;
    /**
     * Unlike the other flags this one is not final; it starts false and changes only through
     * setIsOptimizerBin.
     */
    private boolean isOptimizerBin = false;
    private final BinSet binset;
    
    private String description;    
    /**
     * The constructor assigns a new N4Vector, so getVector returns a non-null vector unless
     * setVector is later given null.
     */
    private N4Vector vector;   //most recently used N4 vector to build this bin
    /**
     * Counted in nucleotides as an int; getBinSummary divides by 1,000,000f for megabases, so
     * 2,500,000 prints as 2.50.
     */
    private int totalNT;
    
    //STATISTICS & OVERALL GRAPHICS
    private final ArrayList<TrimeanWithQuartiles> coverage;
    /**
     * coverage, editDistance and percentAbundance are read as parallel lists: the summary loops
     * over coverage.size() and calls get(i) on the other two, so each must hold at least as many
     * entries as coverage.
     */
    private final ArrayList<TrimeanWithQuartiles> editDistance;
    private final ArrayList<Double> percentAbundance;
    
    /**
     * Printed with %s in the summary, so the report shows whatever text TrimeanWithQuartiles gives
     * for itself.
     */
    private final TrimeanWithQuartiles percentGC;
    private final TrimeanWithQuartiles codingDensity;

    private int N50contigLength;
    private int contigCount;
    private int tRNAs;
    
    /**
     * Only this chart list is created in the constructor; contigsCovDistro and diffCovDistro stay
     * null until their setters are called.
     */
    private ArrayList<PlotterPoint> contigsSizeDistro;
    private ArrayList<PlotterPoint> contigsCovDistro;
    
    private ArrayList<PlotterPoint> diffCovDistro;

    
    //CONNECTIONS AND FRAGMENTS
    private final ArrayList<TaxonLinker> taxa;
    /**
     * Keyed by taxonomic rank; the setter replaces the whole map rather than merging into it.
     */
    private HashMap<Integer, ArrayList<PlotterPoint>> contigsTaxonDistro;  //contig taxon distribution, per rank
    private int fragmentWithHitCount;   //fragments with annotations
    
    private String connectionSummary;  //simple connection summary
    private double mappedOverlapSelf;  //score for linking to self
    private double mappedOverlapOthers;   //score for linking to others
    
    private int fragmentCount;
    
    private final BinQuality quality;
    /**
     * Defaults to 11 until setGeneticCode is called.
     */
    private int geneticCode = 11;
    
    //GRAPHICS
    private Color color;
        
    //TREE STRUCTURE
    private Bin linkUp;
    /**
     * linkUp and linkDown are independent references, set one at a time; nothing here keeps the
     * two directions consistent with each other.
     */
    private Bin linkDown;

    //ANNOTATION AND ORGANISING
    private final HashMap<HMMprofileDB, LinkedHashMap<HMMProfile, HMMProfileLinker>> profiles;
    /**
     * Created empty and never replaced; callers fill it through getCodonOccurences.
     */
    private final HashMap<String, Integer> codonOccurences;
    /**
     * Nested map, also filled in place by callers through getCodonScores.
     */
    private final HashMap<String, HashMap<String, Integer>> codonScores;

    
    /**
     * getBinSummary walks profileExtent and looks up profileCopies with the same key, so the
     * report shows a copy number for a database only when both maps carry it.
     */
    private final HashMap<HMMprofileDB, Double> profileExtent;
    private final HashMap<HMMprofileDB, Double> profileCopies;
    
    //SPECIAL STUFF
    private DensityMap densityMap;

    // ## BINNING INFO
    private ArrayList<Double> coverageWhileBinning;
    /**
     * A plain double set from outside, separate from the percentGC trimean printed in the summary.
     */
    private double averagePercentGC;

    // ## TAXON INFO
    private final HashMap<String, Integer> matchingtaxa = new HashMap<>();   //taxon, number of hits
    /**
     * Set from outside; nothing here derives it from matchingtaxa.
     */
    private String matchingTaxon;
    private int totalTaxonHits;


    // ## VISUALIZATING
    private double scoreWhileBinning;
    /**
     * Stored and returned as given; this class gives the value no meaning.
     */
    private int flagWhileBinning;    
    private float connectionScoreWhileBinning;

    //binning statistics
    protected double binnedByN4;     //percent binned by tetranucleotides
    /**
     * These fields are protected, so code in the same package or a subclass can assign them
     * without the setters.
     */
    protected double binnedByCov;       //percent binned by coverage
    protected double binnedByLinks;   //percent binned by mapped reads
    protected double binnedAmbiguous; //percent ambiguous
    protected double resolvedByRelScore; //ambiguous contigs resolved by relative score
    /**
     * A count of contigs, not a percentage like the fields above; the summary prints it with %d.
     */
    protected int movedWhilePolishing; //contigs moved during the polishing stage
    
    /**
     * Starts false, so a new bin always reports that its properties still need calculating.
     */
    private boolean propertiesValidated;   //if false, properties need to be recalculated

    
    /**
     * Fields not assigned here, such as description, color, densityMap, linkUp, linkDown,
     * contigsCovDistro, diffCovDistro and coverageWhileBinning, start as null.
     */
    public Bin(String name, Sample sample, BinSet binset, boolean isEditable, boolean isTaxonBin) {
        
        this.name = name;
        this.sample = sample;
        this.binset = binset;
        this.vector = new N4Vector();

        this.isEditable = isEditable;
        this.isTaxonBin = isTaxonBin;

        //stats
        coverage = new ArrayList<>();
        editDistance = new ArrayList<>();
        percentAbundance = new ArrayList<>();
        
        this.percentGC = new TrimeanWithQuartiles();
        this.codingDensity = new TrimeanWithQuartiles();

        //charts       
        contigsSizeDistro = new ArrayList<PlotterPoint>();
        contigsTaxonDistro = new HashMap<>();
        fragmentWithHitCount = 0;

        //annotation and organising
        profiles = new HashMap<>();
        codonOccurences = new HashMap<>();
        codonScores = new HashMap<>();

        //connections
        taxa = new ArrayList<>();
        quality = new BinQuality();
        
        profileExtent = new HashMap<>();
        profileCopies = new HashMap<>();
        
    //special stuff
        propertiesValidated = false;
    }
    
    public Sample getSample() {
        return sample;
    }
    public BinSet getBinSet() {
        return binset;
    }

    public boolean isIsOptimizerBin() {
        return isOptimizerBin;
    }
    public void setIsOptimizerBin(boolean isOptimizerBin) {
        this.isOptimizerBin = isOptimizerBin;
    }

    public boolean isEditable() {
        return isEditable;
    }
    
    public int getTotalNTinBin() {
        return totalNT;
    }
    public void setTotalNTinBin(int totalNT) {
        this.totalNT = totalNT;
    }
    
    public boolean isTaxonBin() {
        return isTaxonBin;
    }

    public N4Vector getVector() {
        return vector;
    }

    public String getDescription() {
        // Null, empty or the literal text "null" all count as unset; the fallback uses the text
        // after the last underscore in the name, so "sample_bin_7" becomes "Bin 7", while a name
        // with no underscore such as "core" is returned unchanged.
        if (this.description == null || this.description.isEmpty() || "null".equals(this.description)) {
            if (getName().contains("_")) {
                return String.format("Bin %s", name.substring(name.lastIndexOf("_") + 1));
            } else {
                return name;
            }
        }
        return description;
    }

    public void setDescription(String description) {
        // Trimming means whitespace-only input is stored as an empty string, which getDescription
        // then treats as unset.
        if (description != null) {
            description = description.trim();
        }
        this.description = description;
    }

    public DensityMap getDensityMap() {
        return densityMap;
    }

    public void setDensityMap(DensityMap densityMap) {
        this.densityMap = densityMap;
    }

    public String getName() {
        return name;
    }

    public ArrayList<TrimeanWithQuartiles> getCoverage() {
        return coverage;
    }

    public ArrayList<Double> getCoverageWhileBinning() {
        return coverageWhileBinning;
    }

    public void setCoverageWhileBinning(ArrayList<Double> coverageWhileBinning) {
        this.coverageWhileBinning = coverageWhileBinning;
    }

    public double getScoreWhileBinning() {
        return scoreWhileBinning;
    }

    public void setScoreWhileBinning(double scoreWhileBinning) {
        this.scoreWhileBinning = scoreWhileBinning;
    }

    public int getFlagWhileBinning() {
        return flagWhileBinning;
    }

    public void setFlagWhileBinning(int flagWhileBinning) {
        this.flagWhileBinning = flagWhileBinning;
    }
    
    public float getConnectionScoreWhileBinning() {
        return connectionScoreWhileBinning;
    }

    public void setConnectionScoreWhileBinning(float connectionScoreWhileBinning) {
        this.connectionScoreWhileBinning = connectionScoreWhileBinning;
    }

    public ArrayList<TrimeanWithQuartiles> getEditDistance() {
        return editDistance;
    }
  
    public TrimeanWithQuartiles getPercentGC() {
        return percentGC;
    }

    public TrimeanWithQuartiles getCodingDensity() {
        return codingDensity;
    }

    public int getN50contigLength() {
        return N50contigLength;
    }

    public ArrayList<Double> getPercentAbundance() {
        return percentAbundance;
    }

    public double getAveragePercentGC() {
        return averagePercentGC;
    }

    public void setAveragePercentGC(double averagePercentGC) {
        this.averagePercentGC = averagePercentGC;
    }

    public HashMap<String, Integer> getMatchingtaxa() {
        return matchingtaxa;
    }

    public String getMatchingTaxon() {
        return matchingTaxon;
    }

    public void setMatchingTaxon(String matchingTaxon) {
        this.matchingTaxon = matchingTaxon;
    }

    public int getTotalTaxonHits() {
        return totalTaxonHits;
    }

    public void setTotalTaxonHits(int totalTaxonHits) {
        this.totalTaxonHits = totalTaxonHits;
    }

    public Color getColor() {
        // An unset color is reported as black, so callers never receive null here.
        if (color == null) {
            return Color.BLACK;
        }
        return color;
    }

    public int getContigCount() {
        return contigCount;
    }

    public void setContigCount(int contigCount) {
        this.contigCount = contigCount;
    }

    /**
     * The header shows the description in parentheses only when it differs from the name, e.g.
     * "sample_bin_7 (Bin 7)" but just "core" for an undescribed bin named "core".
     */
    public String getBinSummary() {
        String descr = getDescription();

        StringBuilder binSummaryBuilder = new StringBuilder(String.format("%s%s", name, descr.equals(name) ? "" : " (" + descr + ")")).append("\n");
        binSummaryBuilder
                .append("---------------------------------------------------------------------------------\n");

        // The left column is padded to 35 characters and the middle to 15, so the binning
        // percentages on the right line up under the "Binning:" label.
        binSummaryBuilder.append(String.format("%-35s%-15d%s\n", "Contigs: ", contigCount, "Binning:"));        
        binSummaryBuilder.append(String.format("%-35s%-15.2f%-27s%.1f\n", "Bin size (Mb): ", totalNT / 1000000f, "Tetranucleotides (%):", binnedByN4));
        binSummaryBuilder.append(String.format("%-35s%-15d%-27s%.1f\n", "N50 contig length (nt): ", N50contigLength, "Coverage (%):", binnedByCov));
        binSummaryBuilder.append(String.format("%-35s%-15s%-27s%.1f\n", "Percent GC (%): ", getPercentGC(), "Mapped reads (%):", binnedByLinks));
        binSummaryBuilder.append(String.format("%-35s%-15d%-27s%.1f\n", "tRNA's (#):", tRNAs, "Ambiguous (%):", binnedAmbiguous));
        // movedWhilePolishing is an int and must be formatted with %d; a floating-point conversion
        // here would throw at runtime.
        binSummaryBuilder.append(String.format("%-35s%-15s%-27s%d\n", "Coding density (%): ", getCodingDensity(), "Moved while polishing (#):", movedWhilePolishing));
        binSummaryBuilder.append(String.format("%-35s%.2f/%.2f\n", "Links (self/others, per contig): ", mappedOverlapSelf, mappedOverlapOthers));
        binSummaryBuilder.append("\n");
        
        // One line per profile database, showing the extent as a percentage and the copy number,
        // e.g. 95.0% (1.1x).
        for (Map.Entry<HMMprofileDB, Double> E: profileExtent.entrySet())
            binSummaryBuilder.append(String.format("%-35s%.1f%% (%.1fx) \n", String.format("Profiles (%s): ", E.getKey().getName()), E.getValue(), profileCopies.get(E.getKey()))); 

        binSummaryBuilder.append("\n");

        // Index 0 is labelled "Assembly" and index i above 0 "Reads i"; each line prints the
        // coverage and edit-distance trimeans with the matching percent abundance.
        for (int i=0;i<coverage.size();i++)
            binSummaryBuilder.append(String.format("%-10s%.1fx, %.1f/kb, %.1f%% (coverage, edit distance, percent abundance)\n", i==0 ? "Assembly" : "Reads "+i, coverage.get(i).getTrimean(), editDistance.get(i).getTrimean(), percentAbundance.get(i)));

        return binSummaryBuilder.toString();
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public int getGeneticCode() {
        return geneticCode;
    }

    public void setGeneticCode(int geneticCode) {
        this.geneticCode = geneticCode;
    }

    public int gettRNAs() {
        return tRNAs;
    }

    public void settRNAs(int tRNAs) {
        this.tRNAs = tRNAs;
    }

    public ArrayList<PlotterPoint> getContigsSizeDistro() {
        return contigsSizeDistro;
    }

    /**
     * For a rank that has no entry, a new empty list is returned and not stored, so adding to it
     * does not change the bin.
     */
    public ArrayList<PlotterPoint> getContigsTaxonDistroAtRank(int rank) {
        if (contigsTaxonDistro.containsKey(rank)) {
            return contigsTaxonDistro.get(rank);
        }
        return new ArrayList<>();
    }

    public HashMap<Integer, ArrayList<PlotterPoint>> getContigsTaxonDistro() {
        return contigsTaxonDistro;
    }

    public ArrayList<TaxonLinker> getTaxa() {
        return taxa;
    }

    /**
     * Matches by reference identity (==) rather than equals, skips null entries, and swallows any
     * exception thrown while iterating; null therefore means either no linker was found or the
     * loop failed.
     */
    public TaxonLinker getLinkerForTaxon(Taxon t) {
        try {
            for (TaxonLinker tl : this.taxa) {
                if (tl != null && tl.getTaxon() == t) {
                    return tl;
                }
            }
        } catch (Exception E) {
        }

        return null;
    }

    public int getFragmentCount() {
        return fragmentCount;
    }

    public int getFragmentWithHitCount() {
        return fragmentWithHitCount;
    }

    public Bin getLinkUp() {
        return linkUp;
    }

    public void setLinkUp(Bin linkUp) {
        this.linkUp = linkUp;
    }

    public Bin getLinkDown() {
        return linkDown;
    }

    public void setLinkDown(Bin linkDown) {
        this.linkDown = linkDown;
    }
    
    public void setN50contigLength(int N50contigLength) {
        this.N50contigLength = N50contigLength;
    }

    public void setFragmentCount(int fragmentCount) {
        this.fragmentCount = fragmentCount;
    }    

    public void setVector(N4Vector vector) {
        this.vector = vector;
    }

    public void setContigsSizeDistro(ArrayList<PlotterPoint> contigsSizeDistro) {
        this.contigsSizeDistro = contigsSizeDistro;
    }

    public void setContigsTaxonDistro(HashMap<Integer, ArrayList<PlotterPoint>> contigsTaxonDistro) {
        this.contigsTaxonDistro = contigsTaxonDistro;
    }

    public void setFragmentWithHitCount(int fragmentWithHitCount) {
        this.fragmentWithHitCount = fragmentWithHitCount;
    }

    public HashMap<String, Integer> getCodonOccurences() {
        return codonOccurences;
    }

    public HashMap<String, HashMap<String, Integer>> getCodonScores() {
        return codonScores;
    }

    public String getConnectionSummary() {
        return connectionSummary;
    }

    public void setConnectionSummary(String connectionSummary) {
        this.connectionSummary = connectionSummary;
    }

    public double getMappedOverlapSelf() {
        return mappedOverlapSelf;
    }

    public void setMappedOverlapSelf(double mappedOverlapSelf) {
        this.mappedOverlapSelf = mappedOverlapSelf;
    }

    public double getMappedOverlapOthers() {
        return mappedOverlapOthers;
    }

    public void setMappedOverlapOthers(double mappedOverlapOthers) {
        this.mappedOverlapOthers = mappedOverlapOthers;
    }

    public HashMap<HMMprofileDB, Double> getTotalProfileExtent() {
        return profileExtent;
    }

    public HashMap<HMMprofileDB, Double> getTotalProfileCopies() {
        return profileCopies;
    }

    public Double getTotalProfileExtent(HMMprofileDB profileDB) {
        return profileExtent.get(profileDB);
    }

    public Double getTotalProfileCopies(HMMprofileDB profileDB) {
        return profileCopies.get(profileDB);
    }

    public BinQuality getQuality() {
        return quality;
    }

    public ArrayList<PlotterPoint> getDiffCovDistro() {
        return diffCovDistro;
    }

    public void setDiffCovDistro(ArrayList<PlotterPoint> diffCovDistro) {
        this.diffCovDistro = diffCovDistro;
    }

    public boolean isPropertiesValidated() {
        return propertiesValidated;
    }

    /**
     * Passing false clears densityMap so a stale map is not reused after the bin changes; passing
     * true only sets the flag and rebuilds nothing.
     */
    public void setPropertiesValidated(boolean propertiesValidated) {
        this.propertiesValidated = propertiesValidated;
        if (!propertiesValidated)    //if properties need recalculation, reset density map
            this.densityMap = null;
    }

    public void setBinnedByN4(double binnedByN4) {
        this.binnedByN4 = binnedByN4;
    }

    public void setBinnedByCov(double binnedByCov) {
        this.binnedByCov = binnedByCov;
    }

    public void setBinnedAmbiguous(double binnedAmbiguous) {
        this.binnedAmbiguous = binnedAmbiguous;
    }

    public void setResolvedByRelScore(double resolvedByRelScore) {
        this.resolvedByRelScore = resolvedByRelScore;
    }

    public void setMovedWhilePolishing(int movedWhilePolishing) {
        this.movedWhilePolishing = movedWhilePolishing;
    }

    /**
     * The binning percentages are read back exactly as they were stored.
     */
    public double getBinnedByN4() {
        return binnedByN4;
    }

    public double getBinnedByCov() {
        return binnedByCov;
    }

    public double getBinnedByLinks() {
        return binnedByLinks;
    }

    public double getBinnedAmbiguous() {
        return binnedAmbiguous;
    }

    public int getMovedWhilePolishing() {
        return movedWhilePolishing;
    }

    /**
     * Returns null unless setContigsCovDistro has been called, since the constructor does not
     * create this list.
     */
    public ArrayList<PlotterPoint> getContigsCovDistro() {
        return contigsCovDistro;
    }

    public void setContigsCovDistro(ArrayList<PlotterPoint> contigsCovDistro) {
        this.contigsCovDistro = contigsCovDistro;
    }

}
