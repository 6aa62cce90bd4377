package org.ralrilin.modules;

import java.awt.geom.Point2D;
import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import org.ralrilin.data.binner.Bin;
import org.ralrilin.data.binner.BinPropertyFactory;
import org.ralrilin.data.binner.BinSet;
import org.ralrilin.data.binner.DifferentialCoverageMath;
import org.ralrilin.data.sequence.AnnotatedContig;
import org.ralrilin.external.BinningResultFactory;
import org.ralrilin.external.HMMProfile;
import org.ralrilin.external.HMMProfileLinker;
import org.ralrilin.external.HMMprofileDB;
import org.ralrilin.project.Sample;

/**
 * BinnerPolisher: Scans for suspicious contigs that look like they are assigned to the wrong bin.
 * 
 * Current methodology: 
 * <ul>
 * <li> iterate over all contigs </li>
 * <li> check if connected contigs are in a single foreign bin</li>
 * <li> test differential coverage angle vs the connected bin </li>
 * <li> add the contig to the profiles of both bins and test for improved profile completeness </li>
 * <li> move contig to new bin if suspicious </li>
 * </ul>
 * 
 */

public class BinnerPolisher extends BasicModule
{
	private int maxContigLengthForLinkPriority;
	private double thresholdCov;
	
	public BinnerPolisher(String name)
	{
		super(name);
	}
	
	protected void run() throws Exception
	{
		thresholdCov = getDouble ("setCovBinningThreshold");
		// The setting is in kilobases and is converted to nucleotides, e.g. 2.5 becomes 2500.
		maxContigLengthForLinkPriority = (int)(getDouble("setMaxContigLengthConnectionPriorityKB") * 1000f);
		
		super.run();
		// The auto bin set is polished in place, and that same set is then written to the
		// polished-bins file.
		polishBinset(context.getSample().getAutoBinSet(), context.getSample());
		File binFile = getFile("filePolishedBins");
		BinningResultFactory factory = new BinningResultFactory();
		factory.write(context.getSample(), context.getSample().getAutoBinSet(), binFile);
			
		updateProgress(100);
	}

	public void _loadData() throws Exception
	{
		File binFile = getFile("filePolishedBins");
		Sample sample = context.getSample();
		BinningResultFactory factory = new BinningResultFactory();
		// The polished bins file is read into the sample's auto bin set, the set that run()
		// polishes and writes.
		int binCount = factory.read(sample, sample.getAutoBinSet(),binFile);
		print("Loaded " + binCount + " bins.");
	
		if (doBinComputation)
		{
			BinPropertyFactory propertyFactory = new BinPropertyFactory(context.getProject(),context.getSample(), false);
			propertyFactory.computeBinCompositions();
			print("Completed bin computations.");
			print(sample.getAutoBinSet().getQuality().toString());
		}

	}
	
	private void polishBinset(BinSet binset, Sample sample) throws Exception
	{
		int moved = 0;
		int movedNt = 0;
		
		if (binset.getBins().isEmpty()) 
		{
			print("Binset has no bins - aborting...");
			return;
		}
		
		HMMprofileDB profileDBforQualityAssessment = context.getProject().getDefaultprofileDB();
		if (profileDBforQualityAssessment == null)
		{
			print("Warning: No profileDB available - skipping bin polishing!");
			return;
		}
		
		print("Recomputing bin coverages...");
		
		// Coverages are rebuilt from current membership first, because the angle test below
		// compares a contig to the bin's coverage.
		for (Bin bin : binset.getBins()) 
		{
			Iterator<AnnotatedContig> contigIt = context.getSample().getContigIterator(bin);
			DifferentialCoverageMath.recomputeBinCoverages(bin, contigIt);
		}
	
		print("Polishing...");
		
		// A contig is moved only if every linked contig that has a bin sits in the same bin, and
		// that bin differs from its own.
		contigLoop:
		for (AnnotatedContig contig1 : sample.getContigs())
		{
			Bin currentBinOfContig = contig1.getBin(binset);
			if (contig1.getMappedOverlap().isEmpty()) continue;
			Bin binOfConnectedContig = null;
			
			// is comparison contig linked at all?
			
			for (AnnotatedContig contig2 : contig1.getMappedOverlap().keySet())
			{
				Bin b2  = contig2.getBin(binset);
				// Linked contigs without a bin neither vote nor block.
				if (b2 == null || b2 == binset.getUnbinned()) continue;
				
				// if its the first connected contig
				
				if (binOfConnectedContig == null)
				{
					binOfConnectedContig = b2;	
				} else
				{
					// if it is conjugated to another contig already, but these two are from different bins
					if (binOfConnectedContig != b2) continue contigLoop;
				}
			}
			
			// check for this: linked, to one bin only, and that bin differs from the contig's current bin
			
			if ((binOfConnectedContig != null) && (binOfConnectedContig != currentBinOfContig)) 
			{
				
				// Contigs shorter than the limit skip the coverage test and are judged on links
				// and markers alone.
				if (contig1.getLength()>= maxContigLengthForLinkPriority)
				{
					// test differential coverage with linked bin
					
					double diffCovScore = DifferentialCoverageMath.computeAngleBinToContig(binOfConnectedContig.getCoverage(), contig1.getCoverage());
					if (diffCovScore < thresholdCov) continue;
				}
				
				// if this contig is on the binwall together with/vs the others, we will evaluate the
				// integrity of one bin in the context of the other
			
				if (!contig1.getHMMProfiles(profileDBforQualityAssessment).isEmpty())
				{
					HashMap<HMMProfile, HMMProfileLinker> binOfConnectedContigProfiles = new HashMap<HMMProfile, HMMProfileLinker>();
					
					Iterator<AnnotatedContig> contigIt = context.getSample().getContigIterator(binOfConnectedContig);
					while (contigIt.hasNext())
					{
						AnnotatedContig contig = contigIt.next();
						HMMProfileLinker.buildBinProfiles(contig.getHMMProfiles(profileDBforQualityAssessment), binOfConnectedContigProfiles);
					}
					
					Point2D.Double P = HMMProfileLinker.computeExtentAndCopies(profileDBforQualityAssessment, binOfConnectedContigProfiles.values());
					HMMProfileLinker.buildBinProfiles(contig1.getHMMProfiles(profileDBforQualityAssessment), binOfConnectedContigProfiles);
					Point2D.Double Q = HMMProfileLinker.computeExtentAndCopies(profileDBforQualityAssessment, binOfConnectedContigProfiles.values());
					
					// The score is y divided by x, with max(1, x) guarding against zero. For
					// example, y=80, x=2 gives 40 and y=82, x=2 gives 41, so the improvement is
					// 0.01.
					double improvement = ((Q.y/Math.max(1,Q.x)) - (P.y/Math.max(1,P.x))) / 100;
					
					// Adding the contig must not lower the target bin's ratio; an equal ratio
					// passes.
					if (improvement<0) continue;
					
					// check the current bin without this contig as well
					
					HashMap<HMMProfile, HMMProfileLinker> binOfContigProfiles = new HashMap<HMMProfile, HMMProfileLinker>();
					
					contigIt = context.getSample().getContigIterator(currentBinOfContig);
					while (contigIt.hasNext()) 
					{
						AnnotatedContig contig = contigIt.next();
						if (contig == contig1) continue;  // needs to be sacrificed
						HMMProfileLinker.buildBinProfiles(contig.getHMMProfiles(profileDBforQualityAssessment), binOfContigProfiles);
					}
					
					// Here Q is the current bin without the contig and P is the bin with it. A
					// negative score means the bin does better keeping the contig.
					Q = HMMProfileLinker.computeExtentAndCopies(profileDBforQualityAssessment, binOfContigProfiles.values());
					HMMProfileLinker.buildBinProfiles(contig1.getHMMProfiles(profileDBforQualityAssessment), binOfContigProfiles);
					P = HMMProfileLinker.computeExtentAndCopies(profileDBforQualityAssessment, binOfContigProfiles.values());
					
					improvement = ((Q.y/Math.max(1,Q.x)) - (P.y/Math.max(1,P.x))) / 100;
					
					if (improvement<0) continue;					
					
				}
				
				// assigning contig to new bin
				
				print	(String.format("Rebinning \"%s\" (%.1f kb) from bin \"%s\" to bin \"%s\"", 
										contig1.getName(), 
										contig1.getLength()/1000f, 
										(currentBinOfContig != null) ? currentBinOfContig.getName() : "none", 
										binOfConnectedContig.getName()
								));
				contig1.setBin (binOfConnectedContig);
				// Sets bit 0x80 in the binned flags and keeps all other bits.
				contig1.setFlagBinned(contig1.getFlagBinned() | 0x80);
				moved++;
				movedNt += contig1.getLength(); 
			}	
		}
		
		print (String.format("Binset \"%s\": Moved %d contigs (%.1f kb).", binset.getName(), moved, movedNt/1000f));
	}


}
