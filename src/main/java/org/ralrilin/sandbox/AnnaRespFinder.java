/*
 * Finds respiration genes in the contigs of each bin directory under a fixed base path. For each
 * bin it translates the contigs into six frames, scans the frames with the profile set, and writes
 * hits of the selected genes to a protein fasta file. It then searches that file against a protein
 * database and prints, for each query, its best hit and the description words shared by its top
 * hits. Every step skips work whose output file is already ready, so deleting an output forces
 * only that step to run again.
 */
package org.ralrilin.sandbox;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ralrilin.data.sequence.FastaFactory;
import org.ralrilin.data.sequence.FastaSeq;
import org.ralrilin.data.sequence.GeneticCode;
import org.ralrilin.external.BlastFactory;
import org.ralrilin.external.BlastHit;
import org.ralrilin.external.BlastResult;
import org.ralrilin.external.HMMFactory;
import org.ralrilin.utils.Utils;

/**
 * find respiration genes in the contigs of each bin
 * translates the bin's .fna into six reading frames, scans them with the
 * respiration hmm profiles (unless a .hmm result exists already),
 * writes the hits of the relevant genes to a .genes.faa file,
 * blasts these against a protein database and prints a summary
 * of the most frequent words in the hit descriptions
 *
 */
public class AnnaRespFinder {

	public static void main(String[] args) {
		try {
			// Each name is a subdirectory of baseDir that holds <name>.fna and receives all
			// outputs for that bin.
			String[] bins ={"A","B","C","D","E","F","G","H","I","J","K","L","M","N","O"};
			File profileFile = new File ("/home/user/Desktop/One/seq/profiles/respiration");
			File baseDir = new File ("/home/user/Desktop/One/seq/Alpha4/25/bins");
			
			// Profile hit IDs to keep; hits from any other profile are not written to the gene
			// file.
			HashSet<String> oxGenes = new HashSet<String>();
			for (String a :new String[] {"narG","napA","nirS","nirK","HeCuOx","nosZ","pfl","pflae","fdh" })
				oxGenes.add (a);
			
			for (String bin : bins) {
				System.out.println (bin);
				File binDir = new File(baseDir,bin);

				// translate to six reading frames
				File fnaFile = new File (binDir,bin+".fna");
				File sixFrameFile = new File (binDir,bin+".fna.6f");
				if (! Utils.isFileReady(sixFrameFile)) 
					AnnaRespFinder.translate6frames(fnaFile, sixFrameFile);
				System.out.println ("  translated");

				// now scan with the hmm profiles
				File hmmOutput = new File (binDir,bin+".hmm");
				
				// This factory is used only when the scan output is missing, and it is replaced
				// below by a reader over that output.
				HMMFactory factory = new HMMFactory(null, profileFile,0);
				if (! Utils.isFileReady(hmmOutput))  {
					factory.setEvalue(1.e-10);
					factory.hmmScan(sixFrameFile, hmmOutput,true);
				}
				System.out.println ("  scanned");
				// convert into fastaFile
				// query ids end in .<strand>.<frame>
				Pattern pNumbers = Pattern.compile("(.+)\\.(\\d)\\.(\\d)\\z");
				
				
				factory  = new HMMFactory (hmmOutput, HMMFactory.MODE_HMM_SCAN);
				File geneFile = new File (binDir,bin+".genes.faa");
				PrintWriter writer = new PrintWriter (geneFile);
				while (factory.hasNext()){
					// get pairs of input/search 
					BlastResult R = factory.next();
					if (R.getHits().isEmpty())
						continue;
					Matcher m =pNumbers.matcher( R.getQueryID());
					if (! m.find())
						continue;
					String contigID = m.group(1);
					int frame = Integer.parseInt(m.group(3));
					boolean compl = "1".equals(m.group(2));
					// Numbers the kept hits of one query from 1, so each written header is unique.
					int i=1;
					for (BlastHit H : R.getHits()) {
						if (! oxGenes.contains(H.getHitID()))
							continue;
						// A protein residue p in frame f starts at nucleotide (p-1)*3+f, counted
						// from 0; for example residue 10 in frame 2 gives 29.
						int ntPosStart = (H.getAlignmentQueryStart()-1)*3 +frame;
						int ntPosEnd   = (H.getAlignmentQueryEnd()-1)*3 +frame;
						// On the reverse strand the positions are in reverse-complement
						// coordinates, so they are negated and swapped to keep start below end;
						// start 29 and end 89 become -89 and -29.
						if  (compl) {
							int temp = ntPosEnd;
							ntPosEnd = -ntPosStart;
							ntPosStart = -temp;
						}
						// Uppercases the aligned query and drops non-word characters such as
						// alignment gaps.
						H.setQuerySeq(H.getQuerySeq().toUpperCase().replaceAll("\\W", ""));
						System.out.println (String.format("      ;%s.%d;%-10s;%s;%d;%d;%d", R.getQueryID(), i, H.getHitID(), contigID, ntPosStart,ntPosEnd, H.getQuerySeq().length()));
						// This header becomes the query ID in the search results read back below.
						writer.println(String.format(">%s.%d %s",R.getQueryID(),i, H.getHitID() ));
						writer.println(H.getQuerySeq().toUpperCase().replaceAll("\\W", ""));
						i++;
					}
				}
				// Closing flushes the gene file before the search reads it.
				writer.close();
				// now output the blast results of this
				File dbFile = new File ("/home/user/Desktop/Two/ralrilin-databases/genomesProt");
				File resultFile = new File (binDir,bin+".blast");
				if (! Utils.isFileReady(resultFile)) {
					BlastFactory blastFactory = new BlastFactory (null, dbFile);
					blastFactory.setEvalue(1.e-5);
					blastFactory.setIsOutputTabular(true);
					blastFactory.setIsNucleotide(false);
					blastFactory.setResultFile(resultFile);
					blastFactory.setQueryFile(geneFile);
					// The standard tabular columns plus the subject title, whose text is split
					// into words below.
					blastFactory.setTabularFormat("std stitle");
					blastFactory.runBlast();
				}
				System.out.println ("    blasted");
				
				ArrayList<BlastResult> results = BlastFactory.readFileTabular(resultFile);
				for (BlastResult R : results) {
					LinkedHashMap<String,Integer> wordCounts = new LinkedHashMap<String, Integer>();
					String firstHit = null;
					int length =0;
					int count =0;
					for (BlastHit H : R.getHits()) {
						// The first token of a description goes into the summary, and only the
						// tokens after it are counted.
						String[] words = H.getDescr().split("[\\s,;]+");
						for (int j=1; j< words.length; j++) {
							if (! wordCounts.containsKey(words[j]))
								wordCounts.put(words[j], 0);
							wordCounts.put(words[j], wordCounts.get(words[j])+1);
						}
						if (firstHit==null) {
							firstHit = String.format("%d;%d;%d;%s;",H.getAlignedLength(),H.getAlignmentHitStart(),H.getAlignmentHitEnd(), words[0]);
							length = H.getAlignedLength();
						}
						count++;
						// Only the first ten hits of a query add to the word counts.
						if (count>=10)
							break;
					}
					System.out.print (R.getQueryID() + ";" + firstHit +";");
					for (String word : wordCounts.keySet()) {
						// Prints only words seen at least twice among those hits, in the order
						// they first appeared.
						if (wordCounts.get(word)>1) 
							System.out.print (String.format("%s[%d] ", word, wordCounts.get(word)));
					}
					System.out.println ();
				}

			}
			
			
		} catch (Exception e) {
			// An exception stops all remaining bins.
			e.printStackTrace();
		}

	}
	
	/**
	 * Writes six protein records per input record: j=0 is the forward strand, j=1 is the reverse
	 * complement, and i is the frame offset 0 to 2. Each record is named name.j.i, and stop codons
	 * become X so each frame reads as one continuous protein.
	 */
	public static void translate6frames(File in, File out) throws Exception {
		FastaFactory reader = new FastaFactory (in,FastaFactory.READ);
		FastaFactory writer = new FastaFactory (out,FastaFactory.WRITE);
		while (reader.hasNext())  {
			FastaSeq fn = reader.next();
			String seq = fn.getSequence().toUpperCase();

			for (int j=0; j<2; j++) {
				for (int i=0; i<3; i++) {
					String aaSeq =GeneticCode.translate (seq.substring(i));
					FastaSeq faa = new FastaSeq (String.format("%s.%d.%d",fn.getName(),j,i) );
					faa.setSequence(aaSeq.replaceAll("\\*", "X"));
					writer.write (faa);
				}
				seq = GeneticCode.reverseComplement(seq);
			}
		}
		reader.close();
		writer.close();
	}
	


}
