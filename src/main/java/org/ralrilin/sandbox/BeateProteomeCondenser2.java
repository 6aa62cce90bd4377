/*
 * Builds one table per new bin, with one line per coding gene. For each bin it reads the contig
 * order from the bin fasta and the CDS features from the gff, links each locus tag to an old ORF
 * through the search results, and sums read overlaps from five mapping files into per-gene
 * activity. It also reads peptide coverage from six proteome files, normalizes activity against
 * the bin's mean, and writes the genes to a csv file. The name arrays are parallel, indexed by
 * bin.
 */
package org.ralrilin.sandbox;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

import org.ralrilin.data.sequence.FastaFactory;
import org.ralrilin.data.sequence.FastaSeq;
import org.ralrilin.external.BlastFactory;
import org.ralrilin.external.BlastHit;
import org.ralrilin.external.BlastResult;
import org.ralrilin.external.SamFactory;
import org.ralrilin.external.SamMapping;
import org.ralrilin.utils.Utils;

/**
 * Was a quick and dirty script to produce table data from
 * various analysis files (blast, sam, pept coverage) for
 * a new version of the proteome analysis
 *
 */
public class BeateProteomeCondenser2 {
	/**
	 * One CDS from the gff: 1-based coordinates from columns 4 and 5, five activity values (one
	 * per sam file) and six coverage values (one per proteome file).
	 */
	public static class Gene {
		int start, end,orfID;
		boolean complement;
		String contig,bin, product, gene="", oldOrfID, assembly, fullOrfID;
		double[] activity , peptideCoverage;
		double max_activity;
		
		public Gene() {
			activity = new double[5];
			peptideCoverage= new double[6];
		}
		@Override
		public String toString() {
			// The length column is (end-start)/3, e.g. 100 to 399 gives 99; coverage is averaged
			// over the file pairs a and b of each day. max_activity is not printed.
			return String.format("%s;%s;%s;%s(%s);%s;%06d-%06d;%04d;%d;%.1f;%.1f;%.1f;%.1f;%.1f;%.1f;%.1f;%.1f;%s;%s",
					oldOrfID,
					fullOrfID, bin,contig, assembly, complement ? "-" : "+",
					start, end, orfID, (end-start)/3,
					activity[0],activity[1], activity[2],activity[3],activity[4],
					(peptideCoverage[0]+peptideCoverage[1])/2.,
					(peptideCoverage[2]+peptideCoverage[3])/2.,
					(peptideCoverage[4]+peptideCoverage[5])/2.,
					gene, product);
		}
	}
	
	public static void main(String[] args) {
		try {
		String[] binNamesFinal =new String[] {"B","C","E","A","G","D","I","F","J","K","H"};
		String[] newbinNames =new String[] {
				"gamma.1-4.fasta_high_bin_1a_IMMa",
				"gamma.1-4.fasta_high_bin_2a_IMMa",
				"gamma.1-4.fasta_high_bin_3a_IMMa",
				"gamma.1-4.fasta_medium_bin_0a_IMMa",
				"gamma.1-4.fasta_medium_bin_3a_IMMa",
				"gamma.1-4.fasta_medium_bin_4a_IMMa",
				"gamma.1-4.fasta_dupl",
				"gamma.1-4.fasta_low_bin_5a_IMMa",					
				"nitrite_contigs.fasta_low_bin_0a_IMMa",
				"nitrite_contigs.fasta_high_bin_1a_IMMa",
				"contig_selection_1_IMMa"					
		};
		String[] newbinNamesShort =new String[] {
				"high1a", "high2a", "high3a","med0a","med3a", "med4a","dupl","low5a","nitrite0a","nitrite1a","consel1"};
		String[] samples =new String[] {
				"gamma.1-4","gamma.1-4","gamma.1-4","gamma.1-4","gamma.1-4",
				"gamma.1-4","gamma.1-4","gamma.1-4",
				"nitrite_contigs","nitrite_contigs","gamma.1-4"};
		// Each mapping file is named samples[i] plus one of these suffixes, e.g.
		// "gamma.1-4.fasta-vs-R1.fastq.contigs.sam", and its index j selects activity[j].
		String[] samFileNames =new String[] {
				".fasta-vs-R1.fastq.contigs.sam",
				".fasta-vs-R2.fastq.contigs.sam",
				".fasta-vs-R3.fastq.contigs.sam",
				".fasta-vs-R4.fastq.contigs.sam",
				".fasta-vs-R5.fastq.contigs.sam"};
		String[] proteomeFileNames =new String[] {"day189a.csv","day189b.csv","day207a.csv","day207b.csv","day336a.csv","day336b.csv"};
		
		File newBaseDir = new File ("/home/user/Desktop/One/seq/Gamma6a/bins");
		File tempDir = new File ("/home/user/Desktop/One/seq/Gamma6a/temp");
		File proteomeDir = new File (newBaseDir,"proteome");
		HashMap<String,String> oldOrfMap = new HashMap<String, String>();
		File oldOrfBlastResults = new File ("/home/user/Desktop/One/seq/Gamma6a/bins/aa/comp.blast");
		// Uses only the first hit of each query and keeps it when its identity is at least 99
		// percent; queries are looked up below by the new locus tag.
		ArrayList<BlastResult> oldOrfResults = BlastFactory.readFileTabular(oldOrfBlastResults);
		for (BlastResult R : oldOrfResults) {
			BlastHit h = R.getHits().get(0);
			if (h.getPercentID() >=99.)
				oldOrfMap.put( R.getQueryID(),h.getHitID() );
		}
		
		System.out.println  ("Loaded " + oldOrfMap.size() + " old orf mappings");
		
		// A read counts for a gene only if it reaches more than 12 nt inside it; for gene 100-400,
		// a read 390-450 is skipped (390 >= 388), while a read 380-450 adds 400-380 = 20.
		int overlap =12;
		
		for (int i=0; i<newbinNames.length; i++) {
			String assembly = samples[i].equals("gamma.1-4") ? "I" : "II";
			
			// read the genes 
			ArrayList<Gene> genes =new ArrayList<Gene>();
			HashMap<String,Gene> geneHash =new HashMap<String, Gene>();
			ArrayList<String> contigs = new ArrayList<String>();
			File binFastaFile = new File (newBaseDir,newbinNames[i]+".fasta");
			FastaFactory contigreader = new FastaFactory (binFastaFile,FastaFactory.READ);
			// Keeps fasta order, because the gff names contigs by number: "contig3" maps to
			// contigs.get(2).
			while (contigreader.hasNext()) {
				FastaSeq contig = contigreader.next();
				contigs.add(contig.getName());
			}
			contigreader.close();
			
			File prokkaDir = new File (newBaseDir, newbinNamesShort[i]);
			File gffFile = new File (prokkaDir,newbinNamesShort[i]+".gff");
			BufferedReader reader = new BufferedReader (new FileReader (gffFile));
			String L ;
			
			int orfsmappedToOld = 0;
			int totalLength=0;
			String fullOrfID = null;
			while ((L = reader.readLine()) != null) {
				if (! L.startsWith("gnl|VBC|"))
					continue;
				String[] words = L.split("\t");
				if (! words[2].equals("CDS"))
					continue;
				Gene gene = new Gene();
				int contigID = Integer.parseInt(words[0].replace("gnl|VBC|contig", ""));
				gene.contig = contigs.get(contigID-1);
				gene.bin = "Bin " + binNamesFinal[i];
				gene.assembly= assembly;
				
				// The break on product= ends the scan, so attributes after the product are not
				// read; gene stays "" when absent.
				for (String w : words[8].split(";")) {
					if (w.startsWith("gene="))
						gene.gene = w.replaceAll("gene=","");
					if (w.startsWith("locus_tag=" + newbinNamesShort[i]+"_")) {
						fullOrfID = w.replaceAll("locus_tag=","");
						gene.fullOrfID= fullOrfID;
						gene.oldOrfID = oldOrfMap.get(fullOrfID);
						if (gene.oldOrfID==null)
							gene.oldOrfID ="new";
						else 
							orfsmappedToOld++;
						// The numeric suffix of the locus tag, e.g. "high1a_00042" gives 42.
						gene.orfID = Integer.parseInt(w.replaceAll("locus_tag=" + newbinNamesShort[i]+"_",""));
					}
					if (w.startsWith("product=")) {
						gene.product = w.replaceAll("product=","");
						// Decodes the percent-encoded comma used in gff attribute values.
						gene.product = gene.product.replaceAll("%2C", ",");
						break;
					}
				}
				
				gene.start = Integer.parseInt(words[3]);
				gene.end =Integer.parseInt(words[4]);
				gene.complement = words[6].equals("-");
				genes.add(gene);
				geneHash.put (fullOrfID, gene);
				totalLength += gene.end-gene.start;
			}
			reader.close();
			System.out.println (String.format ("%s: %d/%d genes, average length %.1f nt", newbinNames[i],orfsmappedToOld,genes.size(),  (float)totalLength/genes.size()));
			
			// go through the activities
			double[] totalActivity = new double[5];
			for (int j=0; j<samFileNames.length; j++) {
				File samFile = new File (tempDir, samples[i]+samFileNames[j]);
				SamFactory samFactory = new SamFactory (null, samFile);
				while (samFactory.hasNext()) {
					SamMapping m =samFactory.next();
					if ("*".equals(m.contigName))
						continue;
					// look for the contig
					for (Gene g : genes) { // just brute force linear search
						if (! g.contig.equals(m.contigName))
							continue;
						if (m.start  >= g.end-overlap ||  m.end <= g.start+overlap)
							continue;
						// overlap found
						int act= Math.min(m.end, g.end) - Math.max (m.start, g.start);
						g.activity[j] += act;
						totalActivity[j] += act;
						break;
					}
				}
				samFactory.close();
				// Prints the mean read coverage per gene nucleotide and the raw overlap total.
				System.out.println (String.format("  %s: activity %.2f (%d)",samFileNames[j], totalActivity[j]/totalLength, (int)totalActivity[j] ));
			}
			
			// go through the proteome data
			for (int j=0; j<proteomeFileNames.length; j++) {
				int count =0;
				File proteomeFile = new File (proteomeDir, proteomeFileNames[j]);
				BufferedReader R = new BufferedReader (new FileReader(proteomeFile));
				while ((L=R.readLine()) != null) {
					String[] words = L.split("\t");
					// Column 0 is matched against the full locus tag and column 3 holds the
					// coverage.
					if (L.startsWith("Accession") || words.length<8)
						continue;
					Gene gene = geneHash.get(words[0]);
					if (gene==null)
						continue;
					count++;
					gene.peptideCoverage[j] = Utils.parseDouble(words[3]);
				}
				R.close();
				System.out.println ("   " + proteomeFile.getName() + " " + count);
				
			}

			// average out the activity and write to file
			File resultFile = new File (newBaseDir, newbinNames[i]+".csv");
			PrintWriter writer = new PrintWriter (resultFile);
			
			for (Gene g : genes) {
				for (int j=0; j<5; j++) {
					// Divides per-nucleotide activity by the bin mean totalActivity/totalLength;
					// for a 300 nt gene with 600, total 10000 and length 100000, the result is 20,
					// i.e. twenty times the mean.
					g.activity[j] = g.activity[j] / (g.end-g.start) / totalActivity[j] * totalLength;
					if (g.activity[j]> g.max_activity)
						g.max_activity = g.activity[j];
				}
				writer.println(g);
			}
			writer.close();
		}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
