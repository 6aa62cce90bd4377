/*
 * Refines an automatic binning of contigs by alternately splitting and merging bins, judged by how
 * complete and how duplicated their conserved HMM profiles are, and reloads such results from a
 * file. run reads three thresholds from the module settings and takes the sample's auto bin set
 * unless optimize mode supplied one through setBinset. It hands that set to analyseBinset, which
 * alternates splitBins and mergeBins, then does a last split and a completeness filter. Both steps
 * change the shared binset field in place, moving contigs between bins and the unbinned bin.
 * Outside optimize mode the result is written to the optimized-bins file, which _loadData reads
 * back.
 */
package org.ralrilin.modules;

import java.awt.geom.Point2D;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.ralrilin.data.binner.Bin;
import org.ralrilin.data.binner.BinPropertyComputer;
import org.ralrilin.data.binner.BinPropertyFactory;
import org.ralrilin.data.binner.BinSet;
import org.ralrilin.data.binner.DensityContour;
import org.ralrilin.data.binner.DensityMap;
import org.ralrilin.data.binner.DifferentialCoverageMath;
import org.ralrilin.data.sequence.AnnotatedContig;
import org.ralrilin.data.taxon.Taxon;
import org.ralrilin.data.taxon.TaxonLinker;
import org.ralrilin.external.BinningResultFactory;
import org.ralrilin.external.HMMProfile;
import org.ralrilin.external.HMMProfileLinker;
import org.ralrilin.external.HMMprofileDB;
import org.ralrilin.gui.plotter.PlotterPoint;
import org.ralrilin.project.Sample;

/**
 * Module whose state is the bin set being refined plus the thresholds read at the start of each
 * run.
 */
public class BinnerHeuristic extends BasicModule {

	/**
	 * Changed in place by splitBins and mergeBins; run replaces it with the sample's auto bin set
	 * unless optimize is set.
	 */
	private BinSet binset;
	/**
	 * When true, run works on the bin set given to setBinset and writes no result file.
	 */
	private boolean optimize = false;
	/**
	 * Completeness passed to filterBinsBySize after the final split.
	 */
	private double minimumBinCompleteness;
	/**
	 * Lowest coverage score from computeAngleContigToContig at which two bins may merge.
	 */
	private double thresholdCov;
	/**
	 * Lowest taxonomic agreement at which two bins may merge.
	 */
	private double taxonomyThreshold;

	
	public BinnerHeuristic(String name) {
		super(name);
	}
	
	/**
	 * Has effect only with optimize set; otherwise run overwrites it.
	 */
	public void setBinset(BinSet binset) {
		this.binset = binset;
	}
	
	public void setOptimize(boolean optimize) { 
		this.optimize = optimize; 
	}
	
	@Override
	protected void run() throws Exception {
		super.run();	
		
		// Read on every run, so changed settings apply to the next run.
		minimumBinCompleteness = getDouble("setBinCompletenessThreshold");
		taxonomyThreshold = getDouble("setTaxonomyThreshold"); 
		thresholdCov = getDouble("setCovBinningThreshold");
		
		if (!optimize) binset = context.getSample().getAutoBinSet();		
		analyseBinset();		
		
		// Store bins
		if (!optimize) {
			File binFile = getFile("fileOptimizedBins");
			BinningResultFactory factory = new BinningResultFactory();	
			// Writes the sample's auto bin set, which here is the same object analyseBinset
			// refined.
			factory.write(context.getSample(), context.getSample().getAutoBinSet(), binFile);
		}
		updateProgress(100);
	}
	
	/**
	 * Reads bins from the file written by run into the sample's auto bin set; if doBinComputation
	 * is set, it also recomputes bin compositions and prints the quality summary.
	 */
	@Override
	public void _loadData() throws Exception {		
		File binFile = getFile("fileOptimizedBins");
		
		// Load bins
		Sample sample = context.getSample();
		BinningResultFactory factory = new BinningResultFactory();
		int binCount = factory.read(sample, sample.getAutoBinSet(), binFile);
		print("Loaded " + binCount + " bins.");
		if (!doBinComputation) return;
		
		// Do bin qualification. We always use the Sample's default binset
		BinPropertyFactory propertyFactory = new BinPropertyFactory(context.getProject(), context.getSample(), false);		
		propertyFactory.computeBinCompositions();		
		print("Completed bin computations.");	
		
		// Get preliminary bin quality assessment on default binset
		print(sample.getAutoBinSet().getQuality().toString());

			
	}	

	
	/**
	 * Each round first recomputes bin properties so the split pass sees current values.
	 */
	private void analyseBinset() throws Exception {		
		print("Analyzing binset \"" + binset.getName() + "\"...");
		
		// Get the default profileDB 
		HMMprofileDB profileDBforQualityAssessment = context.getProject().getDefaultprofileDB(); 
		if (profileDBforQualityAssessment==null) {
			print("Warning: No profileDB available - skipping bin optimization!");
			// Returns before updateProgress(100); run still sets 100 afterwards.
			return;
		}
		else {
			// Perform automated binset optimization 
			int iterationCount = 5;				
			BinPropertyFactory propertyFactory = new BinPropertyFactory(context.getProject(), context.getSample(), true);

			// Each split or merge pass spans 50/5 = 10 progress points, so the four rounds cover 0
			// to 80 and the final split 80 to 90.
			float progressPerIteration = 50f /  (float)iterationCount;
			int iterationOffset = 0; 
			// Starting at 1 gives four split/merge rounds; the fifth pass is the split-only one
			// below.
			for (int i=1; i < iterationCount; i++) {
				propertyFactory.computeBinset(binset);
				
				int splitCount = splitBins(progressPerIteration, iterationOffset, profileDBforQualityAssessment);				
				iterationOffset += (int)progressPerIteration;
				
				int mergeCount = mergeBins(progressPerIteration, iterationOffset, profileDBforQualityAssessment);				
				iterationOffset += (int)progressPerIteration;
				
				print(String.format("Completed iteration %d (%d splits, %d mergers)", i, splitCount, mergeCount));
			}
			
			// Final iteration with split only
			int splitCount = splitBins(progressPerIteration, iterationOffset, profileDBforQualityAssessment);		
			print(String.format("Completed final iteration %d (%d splits)", iterationCount, splitCount));

			// Filter bins for completeness
			print("Filtering bins for completeness ...");	

			// Recomputed so the filter sees bins as the final split left them.
			propertyFactory.computeBinset(binset);
			binset.filterBinsBySize(minimumBinCompleteness);
		}	
		updateProgress(100);			
	}
	
	/**
	 * Finds one bin to split, applies the split, and repeats until a pass over the bins finds
	 * none; returns the number of splits. A bin is cut either at a deep valley of its contig
	 * coverage distribution or at a low-density contour of its density map. The cut happens only
	 * if the chosen part's extent-to-copies ratio is at least the whole bin's.
	 */
	private int splitBins(float progressPerIteration, int progressOffset,  HMMprofileDB profileDBforQualityAssessment) throws Exception { 
		Bin binToBeSplit = null;
		print("Splitting bins...");
		Bin unbinned = binset.getUnbinned();
		int splitCount = 0;		
		boolean splitEventOccurred = true;
		boolean splitViaCoveragePlot = false;
		// Kept across passes, so examined bins are skipped later; a split bin is removed from it
		// so it is examined again.
		HashSet<Bin> binsDone = new HashSet<Bin>();
		// Contigs to move into the new bin, filled by whichever method found the split.
		HashSet<AnnotatedContig> splitContigs = new HashSet<AnnotatedContig>();
		
		while (splitEventOccurred) {
			splitEventOccurred = false;
			binToBeSplit = null;
			splitContigs.clear();
			 
			binLoop:
			for (Bin bin: binset.getBins()) {				
				if (bin.getContigCount() == 0) continue;	

				if (binsDone.contains(bin)) continue;
				// Example: offset 20, 10 points per pass, 3 of 12 bins done gives 20 + 30/12 = 22.
				updateProgress((int) (progressOffset + (progressPerIteration * binsDone.size()) / binset.getBins().size())); 		

				binsDone.add(bin);
	
				// Get the contig coverage distribution
				ArrayList<PlotterPoint> plot = bin.getContigsCovDistro();
				ArrayList<PlotterPoint> peaks = new ArrayList<PlotterPoint>();						
				ArrayList<PlotterPoint> valleys = new ArrayList<PlotterPoint>();		

				// Detect peaks and valleys (i.e. points which are higher / lower than their left and right neighboring points) 
				PlotterPoint prevPoint = plot.get(0);
				for (int i=0; i<plot.size()-1; i++) {
					if (plot.get(i).y != plot.get(i+1).y) {							
						if (plot.get(i).y > prevPoint.y && plot.get(i).y > plot.get(i+1).y) peaks.add(plot.get(i));
						if (plot.get(i).y < prevPoint.y && plot.get(i).y < plot.get(i+1).y)	valleys.add(plot.get(i));
						prevPoint = plot.get(i);
					}
				}
										
				// Check if the bin contains more peaks than valleys. If yes, plausible contig coverage separation distances exist. 
				if (peaks.size() <= valleys.size()) {
					print("Warning: error in peak/valley detection, skipping evalluation of potential splits with coverage distribution!");
				}
				else {
					for (int i=0; i<valleys.size(); i++) {
						double minPeakCoverage = Math.min(peaks.get(i).y, peaks.get(i+1).y);
						// A valley is used only if it is at most a tenth of the lower neighbouring
						// peak: peaks 50 and 30 with valley 2 give 0.067 and qualify, valley 4
						// gives 0.133 and is skipped.
						if (valleys.get(i).y / minPeakCoverage > 0.1) continue;		
			
						// Partition the bin's contigs at the valley and collect the profiles of each part
						HashMap<HMMProfile, HMMProfileLinker> upperProfiles = new HashMap<HMMProfile, HMMProfileLinker>();
						HashMap<HMMProfile, HMMProfileLinker> bottomProfiles = new HashMap<HMMProfile, HMMProfileLinker>();
			    		Iterator<AnnotatedContig> contigIt  = context.getSample().getContigIterator(bin);
			    		splitContigs.clear();
			    		HashMap<HMMProfile, HMMProfileLinker> currentProfiles; 
			    		while (contigIt.hasNext()) {	    	
			    			AnnotatedContig contig = contigIt.next();
			    			// Only the first coverage value is compared with the valley's x;
			    			// contigs at or below it form the part to split off.
			    			if (contig.getCoverage().get(0) > valleys.get(i).x) currentProfiles = upperProfiles; 
			    			else {
			    				currentProfiles = bottomProfiles;
			    				splitContigs.add(contig);
			    			}		    	
			    			HMMProfileLinker.buildBinProfiles(contig.getHMMProfiles(profileDBforQualityAssessment), currentProfiles);			    			
			    		}
												
						// Get extent & copies of each part 	
			    		Point2D.Double upperProfilesAnalysed = HMMProfileLinker.computeExtentAndCopies(profileDBforQualityAssessment, upperProfiles.values());
			    		Point2D.Double bottomProfilesAnalysed = HMMProfileLinker.computeExtentAndCopies(profileDBforQualityAssessment, bottomProfiles.values());
			    		
			    		// Select the part with the higher profile extent
			    		Point2D.Double mostCompleteProfilesAnalysed = upperProfilesAnalysed;			    		
			    		// y is treated as profile extent and x as copy count, matching the bin
			    		// extent and copies they are compared with below.
			    		if (bottomProfilesAnalysed.y > upperProfilesAnalysed.y) mostCompleteProfilesAnalysed = bottomProfilesAnalysed;
						
			    		// Split off the lower part if the more complete part has at least the bin's extent-to-copies ratio
			    		if (!splitContigs.isEmpty() && (mostCompleteProfilesAnalysed.y/Math.max(1, mostCompleteProfilesAnalysed.x) >= bin.getTotalProfileExtent().get(profileDBforQualityAssessment) / Math.max(1, bin.getTotalProfileCopies().get(profileDBforQualityAssessment)))) {
							splitEventOccurred = true;
							splitViaCoveragePlot = true;
							binToBeSplit = bin;
							// Leaves the bin loop so the bin list is changed only after its
							// iteration ends.
							break binLoop;												
			    		}
					}	
				}

				// If we could not find a bin via the coverage distribution of the contigs, then try via HDP
				splitContigs.clear();
				DensityMap map = BinPropertyComputer.computeDefaultDensityMap(bin, context.getProject());
				DensityContour mostCompleteContour = null;		
				// Starts at (0,0), so a contour is picked only if its ratio is above zero.
				Point2D.Double mostCompleteProfilesAnalysed = new Point2D.Double();
				HashMap<HMMProfile, HMMProfileLinker> currentProfiles = new HashMap<HMMProfile, HMMProfileLinker>();
			    int contourCount = 0;
			    HashSet<AnnotatedContig> contourContigs;
				for (DensityContour contour: map.getContours()) {												
					// Only contours below density 0.09 are candidates, and a split needs at least
					// two of them.
					if (contour.getDensity() < 0.09 ) {							
						currentProfiles.clear();
						contourContigs = map.selectContigsWithContour(contour, false);							
						for (AnnotatedContig contig: contourContigs) HMMProfileLinker.buildBinProfiles(contig.getHMMProfiles(profileDBforQualityAssessment), currentProfiles);								
						Point2D.Double profilesAnalysed = HMMProfileLinker.computeExtentAndCopies(profileDBforQualityAssessment, currentProfiles.values());									
						if (mostCompleteProfilesAnalysed == null || ((profilesAnalysed.y / Math.max(1, profilesAnalysed.x)) > (mostCompleteProfilesAnalysed.y / Math.max(1, mostCompleteProfilesAnalysed.x)))) {
							mostCompleteContour  = contour;
							mostCompleteProfilesAnalysed = profilesAnalysed;
							// The best contour's contigs become the part split off.
							splitContigs = contourContigs;
						}														
						contourCount++;
					}	
				}			
				// Same extent-to-copies test as the coverage method.
				if (contourCount > 1 && mostCompleteContour != null && (mostCompleteProfilesAnalysed.y/Math.max(1, mostCompleteProfilesAnalysed.x) >= bin.getTotalProfileExtent().get(profileDBforQualityAssessment) / Math.max(1, bin.getTotalProfileCopies().get(profileDBforQualityAssessment)))) {
					splitEventOccurred = true;
					binToBeSplit = bin;
					splitViaCoveragePlot = false;
  					break;					
				}
			}
		
			// If we found a bin to split, realize it in this iteration of the loop
			if (splitEventOccurred && binToBeSplit != null) {
				// The new bin takes the source bin's name; the split contigs move into it.
				Bin splitBin = binset.spawnBin(binToBeSplit.getName());
				for (AnnotatedContig c: splitContigs) c.setBin(splitBin);
				
				// Recomputed so the zero-extent checks below see the new membership.
				BinPropertyComputer.computeBinComposition(binToBeSplit, context.getProject());
				BinPropertyComputer.computeBinComposition(splitBin, context.getProject());

				// Unbin the split bin if it does not contain any profiles
				if (splitBin.getTotalProfileExtent().get(profileDBforQualityAssessment) == 0) {
					for (AnnotatedContig c: splitContigs) c.setBin(unbinned); 
					binset.getBins().remove(splitBin);
				}										
				// Unbin the bin, if it is devoid of profiles
				if (binToBeSplit.getTotalProfileExtent().get(profileDBforQualityAssessment) == 0) {
					Iterator<AnnotatedContig> contigIt  = context.getSample().getContigIterator(binToBeSplit);
					while (contigIt.hasNext()) {
						AnnotatedContig contig = contigIt.next();
						contig.setBin(unbinned); 
					}				
					binset.getBins().remove(binToBeSplit);										
				}
							
				// Subsequent splits can be made
				binsDone.remove(binToBeSplit);
				
				// Only coverage-plot splits are logged, but both kinds are counted.
				if (splitViaCoveragePlot) print(String.format("  Split bin \"%s\" into two bins (%d, %d contigs).", binToBeSplit.getName(), binToBeSplit.getContigCount(), splitBin.getContigCount()));
				splitCount++;
			}				
			
		}
		return splitCount;
	}


	/**
	 * Takes each bin in list order and merges into it the first later bin that passes the
	 * coverage, taxonomy and conserved-gene tests. It repeats until no later bin passes and
	 * returns the number of mergers. bin1's coverage and profiles are rebuilt after each merger so
	 * later tests see the combined bin.
	 */
	private int mergeBins(float progressPerIteration, int progressOffset, HMMprofileDB profileDBforQualityAssessment) throws Exception {
			
		int mergeCount = 0;
		HashMap<Taxon, TaxonLinker> taxonDifference = new HashMap<Taxon, TaxonLinker>();	
		Bin unbinned = binset.getUnbinned();			
		int i = -1;
		
		// Recompute the coverage vectors of the bins to the current state
		print("Recomputing bin coverages...");	
		// Refreshed first because the preceding split pass moved contigs.
		for (Bin bin: binset.getBins()) {
			Iterator<AnnotatedContig> contigIt  = context.getSample().getContigIterator(bin);
			DifferentialCoverageMath.recomputeBinCoverages(bin, contigIt);			
		}		

		
		// Try merging similar bins
		print("Merging bins...");
		// Index-based with the size read on every pass, so the loop follows the list as merges
		// change it; i runs from 0 to the last index.
		while (i < binset.getBins().size()- 1) {
		
			i++;
			Bin bin1 = binset.getBins().get(i);	
			// The unbinned bin is never used as bin1.
			if (bin1 == unbinned ) continue;						
			HashMap<HMMProfile, HMMProfileLinker> bin1profiles = new HashMap<HMMProfile, HMMProfileLinker>();
			Iterator<AnnotatedContig> contigIt  = context.getSample().getContigIterator(bin1);
			while (contigIt.hasNext()) {
				AnnotatedContig contig = contigIt.next();
				HMMProfileLinker.buildBinProfiles(contig.getHMMProfiles(profileDBforQualityAssessment), bin1profiles);			
			}
			
			updateProgress((int) (progressOffset + (progressPerIteration * i) / binset.getBins().size())); 		

			boolean merger = true;	
			Bin merged = null;	
														
			while (merger) {					
				merger = false;
				merged = null;		
				
				// Only bins after bin1 are tried, so each pair is compared from its earlier bin.
				for (int j=i+1; j < binset.getBins().size(); j++) {
					Bin bin2 = binset.getBins().get(j);
					if (bin2.getContigCount() == 0) continue;
					double diffCovScore = DifferentialCoverageMath.computeAngleContigToContig(bin1.getCoverageWhileBinning(), bin2.getCoverageWhileBinning());
					// Higher scores pass: a pair is skipped when its coverage score is below
					// thresholdCov.
					if (diffCovScore < thresholdCov) continue;
		
					// Check taxonomic difference
					taxonDifference.clear();		 
					// taxonDifference is shared across pairs and cleared before each comparison.
					double taxonomicAgreement = TaxonLinker.compare(taxonDifference, bin1.getTaxa(), bin2.getTaxa(), 0.1);
					if (taxonomicAgreement < taxonomyThreshold) continue;
					
					// Check agreement of the conserved genes of both bins
					HashMap<HMMProfile, HMMProfileLinker> bin2profiles = new HashMap<HMMProfile, HMMProfileLinker>();			
					contigIt  = context.getSample().getContigIterator(bin2);
					while (contigIt.hasNext()) {
						AnnotatedContig contig = contigIt.next();
						HMMProfileLinker.buildBinProfiles(contig.getHMMProfiles(profileDBforQualityAssessment), bin2profiles);
					}
					
					double conservedGenesAgreement = HMMProfileLinker.compare(profileDBforQualityAssessment, bin1profiles.values(), bin2profiles.values());					
					// A negative conserved-gene agreement blocks the merger; zero or more allows
					// it.
					if (conservedGenesAgreement < 0) continue;						
							
					merged = bin2;
					merger = true;
					mergeCount++;
					
					print(String.format("  Merging bin \"%s\" with \"%s\". Taxonomy %.2f, CSCG %.2f, Diff. Cov. %.4f", bin1.getName(), merged.getName(), taxonomicAgreement, conservedGenesAgreement, diffCovScore));													

					// Takes only the first qualifying bin, then rescans from i+1 against the
					// enlarged bin1.
					break;
				}
				
				if (merged != null) {
				
					binset.mergeBin2intoBin1(bin1, merged);
					BinPropertyComputer.computeBinComposition(bin1, context.getProject());
						
					// Rebuilt from the merged contig set so the next comparison also counts the
					// merged bin's genes.
					bin1profiles.clear();
					contigIt  = context.getSample().getContigIterator(bin1);					
					DifferentialCoverageMath.recomputeBinCoverages(bin1, contigIt);			
					
					contigIt  = context.getSample().getContigIterator(bin1);
					while (contigIt.hasNext()) {
						AnnotatedContig contig = contigIt.next();
						HMMProfileLinker.buildBinProfiles(contig.getHMMProfiles(profileDBforQualityAssessment), bin1profiles);
					}
				}
			}
		}
		return mergeCount;
	}


}
