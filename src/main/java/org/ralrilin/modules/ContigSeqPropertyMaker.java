/*
 * Turns a contig FASTA file into a tab-separated per-contig property table and loads that table
 * back into the sample. run uppercases the contigs and, when prodigal works, runs it in parallel
 * over split chunks. It sums ORF counts and coding positions per contig from the joined output,
 * then takes coverage from FASTA headers, computes GC, and writes one row per contig. _loadData
 * reads the table, rebuilds the sample's contig list and hash, and records total nucleotides
 * sequenced, so run's output must exist first and its column order must match the reader.
 */
package org.ralrilin.modules;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ralrilin.data.binner.BinPropertyComputer;
import org.ralrilin.data.binner.BinPropertyFactory;
import org.ralrilin.data.binner.BinSet;
import org.ralrilin.data.sequence.AnnotatedContig;
import org.ralrilin.data.sequence.FastaFactory;
import org.ralrilin.data.sequence.FastaSeq;
import org.ralrilin.data.sequence.GeneticCode;
import org.ralrilin.external.HMMprofileDB;
import org.ralrilin.external.ProdigalFactory;
import org.ralrilin.project.Sample;
import org.ralrilin.utils.Multitasker;
import org.ralrilin.utils.Utils;

/**
*
* Sequence property calculator. <br>
* Executes orf calculations, computes intra-sample coverages, GC% and other associated data.
*
*/

public class ContigSeqPropertyMaker extends BasicModule
{

	public ContigSeqPropertyMaker(String name)
	{
		super(name);
	}

	@Override
	protected void run() throws Exception
	{
		super.run();
		Sample sample = context.getSample();
		
		File contigFile = sample.getContigFile();
		File ucContigFile = getFile("fileUCcontigs");
		File contigPropertyFile = getFile("fileContigProperties");
		File tempFolder = getFile("setTempFolder");
		
		// make an uppercased fasta file for prodigal
		
		if (!Utils.isFileReady(contigFile)) throw new Exception ("Contig fasta file absent or empty!");
		// force is true, so the uppercase file is rebuilt on every run; prodigal and the property
		// pass both read this file, not the original.
		makeUppercaseContigs(contigFile, ucContigFile, true);
		updateProgress(20);
		
		// do a parallel prodigal run on the contigs
		
		int processorCount = getInt("setProcessorsUsed");
		
		File prodigalResultFile = new File(tempFolder, sample.getName()+".prodigal");
		ProdigalFactory orfPredictor =  new ProdigalFactory(getRunner());
		orfPredictor.setMetagenomeMode(true);
		
		// Both maps stay empty when prodigal is unavailable, and the row writer then falls back to
		// 0 for ORF count and coding density.
		HashMap<String,Integer> contigOrfCountHash = new HashMap<String, Integer>(); 
		HashMap<String,Integer> contigCodingHash = new HashMap<String, Integer>(); 
		
		if (orfPredictor.checkExternal())
		{
			print("Performing parallel ORF prediction with prodigal ...");
			Multitasker multitasker = new Multitasker (controller, getRunner(), processorCount);
			multitasker.setProgressStart(20);
			multitasker.setProgressEnd(80);
			
			// Asks for processorCount*10 chunks, e.g. 4 processors give up to 40 chunk files, each
			// becoming one prodigal task.
			ArrayList<File> splitContigFiles = multitasker.splitInputFastaFile(ucContigFile, tempFolder, processorCount*10);
					
			ArrayList<ArrayList<String>> taskList = new ArrayList<ArrayList<String>>();
			ArrayList<File[]> splitResultFiles = new ArrayList<File[]>();	
			
			for (File qFile : splitContigFiles)
			{
				File rFile = new File (qFile.getAbsolutePath() + ".prodigal.part");
			
				ArrayList<String> exec = orfPredictor.makeProdigalExec(qFile, rFile, null);
				taskList.add(exec);
				// Each result file sits at the same list index as its command, which
				// joinResultFiles relies on to concatenate parts into prodigalResultFile.
				splitResultFiles.add(new File[] {rFile});
			}
							
			multitasker.fillExecPool(taskList, splitResultFiles);
			multitasker.setProgressReporter(this);
			multitasker.start();
		
			// Polls once a second until the worker thread ends; cancelling only interrupts the
			// multitasker, so this loop still waits for it to finish.
			while (multitasker.isAlive())
			{
				if (isCancelled()) multitasker.interrupt();
				try
				{
					Thread.sleep(1000);
				} catch (InterruptedException e)
				{
					if (isCancelled()) multitasker.interrupt();
				}
			}
			
			// Parts are joined only when not cancelled, but the split FASTA chunks are deleted in
			// both cases before the cancel return.
			if (!isCancelled()) multitasker.joinResultFiles(new File[] {prodigalResultFile}, splitResultFiles);
			
			for (File file : splitContigFiles) file.delete();
			
			if (isCancelled()) return;
				
			print("Computing per contig orf counts and coding densities...");
			
			// Reads tab columns 0, 3 and 4 as contig name, start and end; a contig's lines must be
			// consecutive, because totals are stored when the name changes and a later run of the
			// same name overwrites them.
			BufferedReader reader = new BufferedReader(new FileReader(prodigalResultFile));
			String L,currentContig=null;
			int codingPositions=0, orfCount=0;
			
			while ((L=reader.readLine()) != null)
			{
				if (L.startsWith("#")) continue;
				String[] words = L.split("\t");
				
				if (!words[0].equals(currentContig))
				{
					if (currentContig != null)
					{
						contigCodingHash.put(currentContig, codingPositions);
						contigOrfCountHash.put(currentContig, orfCount);
					}
					
					codingPositions = 0;
					orfCount = 0;
					currentContig = words[0];
				}
				
				orfCount++;
				// Adds end minus start, so an ORF from 100 to 399 contributes 299 positions.
				codingPositions += Integer.parseInt(words[4]) - Integer.parseInt(words[3]); 
			}
			
			// Stores the last contig, which the loop never reaches because no further name change
			// follows it.
			if (currentContig != null)
			{
				contigCodingHash.put(currentContig, codingPositions);
				contigOrfCountHash.put(currentContig, orfCount);
			}
			
			reader.close();
		} else print("Skipped coding density prediction - prodigal is not functional");
		
		updateProgress(80);
		print("Computing per-contig ORF statistics...");
		// Both patterns must capture the number in group 1, which the parser below reads.
		String numReadsPatternStr = (String)getParameter("setRegexpNumberOfReads").getContent();
		String coveragePatternStr = (String)getParameter("setRegexpCoverage").getContent();
		int averageReadLength = getInt("setAverageReadLength");
		
	
		// calculate properties 
	
		print ("Computing contig properties...");
		Pattern PATTERN_NUMREADS = Pattern.compile(numReadsPatternStr);
		Pattern PATTERN_COVERAGE = Pattern.compile(coveragePatternStr);
		
		FastaFactory fastaReader = new FastaFactory(ucContigFile, FastaFactory.READ);
		PrintWriter writer = new PrintWriter (contigPropertyFile);
		
		int errors=0;
		
		writer.println("#Contig\tLength\tCoverage\tPercentGC\tORF count\tCoding density");
		while (fastaReader.hasNext() && !isCancelled())
		{

			FastaSeq contig = fastaReader.next();
			
			Matcher m;
					
			// estimate coverage 
						
			double coverage=1;
			// Header coverage wins; otherwise coverage is reads times min(average read length,
			// contig length) over contig length, e.g. 200 reads of 150 nt on 3000 nt give 10.0. If
			// neither pattern matches, coverage stays 1 and an error is counted.
			m = PATTERN_COVERAGE.matcher (contig.getHeaderInFile());
			
			if (m.find()) 
			{
				coverage = Utils.parseDouble(m.group(1));
			} else
			{
				m = PATTERN_NUMREADS.matcher (contig. getDescr());
				if (m.find()) 
				{
					double numReads  = Utils.parseDouble(m.group(1));
					int readLength = (averageReadLength < contig.getLength()) ? averageReadLength : contig.getLength();
					coverage = (numReads * readLength) / contig.getLength();
				} else errors++;
			} 

			// estimate percent GC
			
			double percentGC = GeneticCode.percentGC(contig.getSequence());
			
			// write string
			
			writer.println	(
							
							String.format	(
											Locale.US,
											"%s\t%d\t%.2f\t%.2f\t%d\t%.1f", 
											contig.getName(), 
											contig.getLength(), 
											coverage, 
											percentGC,
											contigOrfCountHash.containsKey(contig.getName()) ? contigOrfCountHash.get(contig.getName()) : 0,
											contigCodingHash.containsKey(contig.getName()) ? (float)contigCodingHash.get(contig.getName())/contig.getLength()*100f : 0f
										)
							);
			
			// A GC of exactly zero is counted in the same error total as coverage parse failures.
			if (percentGC == 0) errors++;
		}
		
		fastaReader.close();
		writer.close();
		
		print(String.format("Percent GC calculation and coverage parsing errors: %d",errors));
	
		// The joined prodigal output is only an intermediate; the per-contig counts already live
		// in the property file.
		prodigalResultFile.delete();
		updateProgress(100);
	}
	
	/**
	* load current contigProperties file into sample contigs.
	*/
	
	public void _loadData()  throws Exception
	{
		Sample sample = context.getSample();
		File propertyFile = getFile("fileContigProperties");
		BufferedReader reader = new BufferedReader (new FileReader(propertyFile));
		String L;
	
		// Clearing the list and hash makes a reload replace the contigs rather than append
		// duplicates.
		sample.getContigs().clear();
		sample.getContigHash().clear();
		// Every bin set except the one with ID BINSET_ID_VOLATILE loses its bins when contigs are reloaded.
		for (BinSet set : sample.getBinsets()) if (set.getID()!= Sample.BINSET_ID_VOLATILE) set.getBins().clear();
		
		long totalNTsequenced = 0; 
	
		while ((L=reader.readLine()) !=null)
		{
			if (L.startsWith("#")) continue;
		
			String[] words = L.split("\t");
			// Rows with under four columns are skipped; longer rows supply ORF count and coding
			// density from columns 4 and 5, else both are zero.
			if (words.length<4) continue;
			
			int length = Integer.parseInt(words[1]);
			double coverage = Utils.parseDouble(words[2]);
			double percentGC = Utils.parseDouble(words[3]);
			
			int orfCount;
			double codingDensity;
						
			if (words.length>4) {
				orfCount = Integer.parseInt(words[4]);
				codingDensity = Utils.parseDouble(words[5]);
			} else 
			{
				orfCount = 0;
				codingDensity = 0;
			}
		
			// Adds length times coverage, e.g. 3000 nt at coverage 10 adds 30000; the compound
			// assignment truncates the double into the long.
			totalNTsequenced += length*coverage;
			
			AnnotatedContig aContig = new AnnotatedContig(words[0]);
			
			// store coverage in initial value
			
			if (aContig.getCoverage().isEmpty())
			{
				// Index 0 holds this sample's own coverage, with a matching zero edit distance
				// kept at the same index.
				aContig.getCoverage().add(coverage);
				aContig.getEditDistance().add(0.0);
				
			} else
			{
				aContig.getCoverage().set(0, coverage);
				aContig.getEditDistance().set(0, 0.0);
			}
			
			// One empty map per project profile DB is created so later per-DB annotation lookups
			// find an entry for every contig.
			aContig.getHMMProfiles().clear();
			for (HMMprofileDB profileDB : context.getProject().getProfileDBs())
			{
				aContig.getHMMProfiles().put(profileDB, new LinkedHashMap<>());
			}
			
			aContig.setLength(length);
			aContig.setCodingDensity(codingDensity);
			aContig.setOrfCount(orfCount);
			aContig.setPercentGC(percentGC);
			sample.getContigs().add(aContig);
			sample.getContigHash().put(words[0], aContig);
			
			// Every contig starts unbinned in each of the BINSET_COUNT bin sets.
			for (int i=0; i<Sample.BINSET_COUNT; i++) aContig.getBinning()[i] = sample.getBinsets()[i].getUnbinned();
		}
		
		// record number of nucleotides sequenced, for later reference
		
		if (sample.getTotalNTsequenced().isEmpty())
		{
			// Slot 0 holds this sample's total, set or overwritten so repeated loads never add
			// extra entries.
			sample.getTotalNTsequenced().add(totalNTsequenced);
		} else
		{
			sample.getTotalNTsequenced().set(0,totalNTsequenced);
		}
		
		reader.close();
		
		if (doBinComputation)
		{
			// Only the base task is computed here, since the contigs have just been reset to
			// unbinned.
			BinPropertyFactory propertyFactory = new BinPropertyFactory(context.getProject(),context.getSample(),true);
			propertyFactory.setTasks(BinPropertyComputer.TASK_BASE); // single task
			propertyFactory.computeBinCompositions();
			print("Completed bin computations.");
		}
	}
	
	/**
	 * Rewrites the uppercase file only when forced or when the target is not ready. Contigs are
	 * written longest-first by the length comparator, each named as source file name, a dot, then
	 * the contig name, with the original header carried over.
	 */
	public static void makeUppercaseContigs (File contigFile, File ucContigFile, boolean force) throws Exception
	{
		if (force || !Utils.isFileReady(ucContigFile))
		{
			Utils.LOG.log(Level.INFO,"Reading contig file...");
			ArrayList<FastaSeq> contigs = FastaFactory.readFile(contigFile);
			Utils.LOG.log(Level.INFO,"Sorting contigs by length...");
			Collections.sort(contigs, FastaSeq.sortByLength());
		
			Utils.LOG.log(Level.INFO,"Writing uppercase contigs to " + ucContigFile.getAbsolutePath());
			Utils.LOG.log(Level.INFO,"Ambiguous bases will be replaced by N");
			FastaFactory writer = new FastaFactory(ucContigFile, FastaFactory.WRITE);
					
			for (FastaSeq contig : contigs)
			{
				FastaSeq s =  new FastaSeq(contigFile.getName() + "." + contig.getName());
				
				s.setHeader(contig.getHeaderInFile());
				String seq = contig.getSequence().toUpperCase();
				// Every non-ACGT character becomes N and all Ns are then removed, so "ACRNT"
				// becomes "ACT"; contig lengths measured from this file are shorter than in the
				// source.
				seq = seq.replaceAll("[^ATGC]", "N");
				
				if (seq.contains("N")) Utils.LOG.log(Level.INFO,s.getName() + ": WARNING, N's will be removed...");
				seq = seq.replaceAll("N","");
				
				s.setSequence(seq);
				writer.write(s);
			}
			writer.close();
			Utils.LOG.log(Level.INFO,"Uppercase contig file created...");
		} else 
		{
			Utils.LOG.log(Level.INFO,String.format("Keeping existing uppercase contig file \"%s\" - file is up to date. ", ucContigFile));
		}
	}
	
	
}
