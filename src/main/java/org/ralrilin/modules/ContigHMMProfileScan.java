package org.ralrilin.modules;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ralrilin.data.binner.BinPropertyComputer;
import org.ralrilin.data.binner.BinPropertyFactory;
import org.ralrilin.data.sequence.AnnotatedContig;
import org.ralrilin.data.sequence.FastaFactory;
import org.ralrilin.data.sequence.FastaSeq;
import org.ralrilin.data.sequence.GeneticCode;
import org.ralrilin.data.taxon.Taxon;
import org.ralrilin.data.taxon.TaxonFactory;
import org.ralrilin.external.BlastFactory;
import org.ralrilin.external.BlastHit;
import org.ralrilin.external.BlastResult;
import org.ralrilin.external.HMMFactory;
import org.ralrilin.external.HMMProfile;
import org.ralrilin.external.HMMProfileLinker;
import org.ralrilin.external.HMMprofileDB;
import org.ralrilin.external.USearchFactory;
import org.ralrilin.project.Sample;
import org.ralrilin.utils.Utils;

/**
 * This module searches for pfam hits in all contigs
 */
public class ContigHMMProfileScan extends BasicModule {
	/**
	 * A lower-case reference residue adds BASE_SCORE to a codon's amino-acid score, an upper-case
	 * one adds CONSERVED_SCORE.
	 */
	private static final int BASE_SCORE = 1;
	private static final int CONSERVED_SCORE = 4;

	public ContigHMMProfileScan(String name) {
		super(name);
	}

	@Override
	protected void run() throws Exception {
		super.run();
		Sample sample = context.getSample();
		
		if (this.context.getProject().getProfileDBs().isEmpty())
			throw new Exception("No hmm profile databases in database folder!");
		
		File contigFile = context.getSample().getContigFile();
		File ucContigFile = getFile("fileUCcontigs");
		File tempFolder = getFile("setTempFolder");
		File taxonomyFile = getFile("setTaxonomyFile");
		
		HashMap<Integer, Taxon> taxonHash = TaxonFactory.readTaxaAsHash(taxonomyFile, false);
		
		// initialize data structure
		for (AnnotatedContig c : context.getSample().getContigs()) {
			c.getHMMProfiles().clear();
			for (HMMprofileDB pDB : context.getProject().getProfileDBs()) {
				c.getHMMProfiles().put(pDB, new LinkedHashMap<HMMProfile, HMMProfileLinker>(0));
			}
			c.getCodonScores().clear();
			c.getCodonOccurences().clear();
		}
		
		// contigs may produce hits in six different reading frames => 
		// translate contigs by splitting them into the 6 frames
		
		// create the file for the contigs by frame:
		File contigsByFrameAsFasta = new File(tempFolder, sample.getName() + ".6frame.translated.fasta");
		
		// create a file, containing the input contigs, but with all sequences in upper case.
		ContigSeqPropertyMaker.makeUppercaseContigs(contigFile, ucContigFile, false);
		
		print("Translating contigs in six frames...");
		
		FastaFactory fastaReader = new FastaFactory(ucContigFile, FastaFactory.READ);
		FastaFactory fastaWriter = new FastaFactory(contigsByFrameAsFasta, FastaFactory.WRITE);
		
		while (fastaReader.hasNext() && !this.isCancelled()) {
			FastaSeq fn = fastaReader.next();
			String seq = fn.getSequence().toUpperCase(); // important
			// j=0 is the forward strand and j=1 the reverse complement; i is the frame offset 0 to
			// 2, giving six records per contig.
			for (int j=0; j<2; j++) {
				for (int i=0; i<3; i++) {
					String aaSeq = GeneticCode.translate(seq.substring(i)); // offset
					// Names are contig.strand.offset; parseResultsTranslated decodes them with a
					// pattern, so the format and its single-digit fields must stay in step.
					FastaSeq faa = new FastaSeq(String.format("%s.%d.%d",fn.getName(),j,i));
					// Stop codons become 'X' so each frame stays one continuous protein record.
					faa.setSequence(aaSeq.replaceAll("\\*","X")); // replace star by unknown code 'X'
					fastaWriter.write(faa);
				}
				seq = GeneticCode.reverseComplement(seq);
			}
		}
		fastaReader.close();
		fastaWriter.close();
		
		
		updateProgress(2);
		int minLength = getInt("setHMMprofileMinLength");
		double evalue = getDouble("setHMMevalue");
		// This is the integer share of 90 progress points per DB; 4 DBs give 22 each. The empty-DB
		// check above keeps it from dividing by zero.
		int progressPerProfile = 90 / context.getProject().getProfileDBs().size();
		int count = 1;
		for (HMMprofileDB profileDB : context.getProject().getProfileDBs()) {
			File profileDBfile = profileDB.getProfileFile();
			// The same file is rewritten after every DB, and codon data is never reset between
			// DBs, so each write holds the totals of all translated DBs so far.
			File codonStatsFile = getFile("fileCodonUsageStats");
			File conservedGeneFile = new File(context.getProject().getOutputFolder(), sample.getName() + "-vs-" + profileDB.getName() + ".fasta");
			print(String.format("Profile DB \"%s\" has %d profiles (total length %d characters).", profileDB.getName(), profileDB.getProfiles().size(), profileDB.getProfilesTotalLength() ) );

			print("Running HMMer search...");
			HMMFactory factory = new HMMFactory(getRunner(), profileDBfile, 0 );
			factory.setEvalue(evalue);
			// which type of search do we need to run on?
			BufferedReader reader;
			// Translated DBs are searched against the six-frame protein file, the others directly
			// against the upper-case contigs with nhmmer.
			if (profileDB.isTranslated()){
				reader = factory.hmmSearch(contigsByFrameAsFasta, null, true);
			} else {
				reader = factory.nhmmer(ucContigFile, null, true);
			}
			// A failed start ends the whole run; DBs after this one are not searched.
			if (reader==null) {
				print("Error starting profile search!");
				setStatus(STATUS_ERROR);
				return;
			}
			
			// parse results file from hmmsearch
			if (profileDB.isTranslated()) {
				parseResultsTranslated(profileDB, reader, getProgress(), progressPerProfile, minLength);
			} else {
				parseResultsNucleotide(profileDB, reader, getProgress(), progressPerProfile, minLength);
			}			
			// The first write below produces the query file that classifyProfileHits searches; the
			// second write repeats it with the taxon IDs set by that classification.
			print("HMMer search done.");
			
			// write codon usage to file
			writeCodonUsageToFile(codonStatsFile);
			
			// write HMM profile hits (sequences) to file:
			writeHMMProfileHitsToFile(conservedGeneFile, profileDB);
			
			// classify a pfam profile, assigning it to a taxon.
			this.classifyProfileHits( conservedGeneFile, profileDB, tempFolder, taxonHash );
	
			// re-write profile hits, so that they also incorporate the taxon info:
			writeHMMProfileHitsToFile(conservedGeneFile, profileDB);
			
			// After DB n, progress is 5 + n*share, e.g. 27, 49, 71, 93 for four DBs.
			updateProgress(5 + progressPerProfile*(count));
			count++;
		}
		
		// remove temporary fasta
		contigsByFrameAsFasta.delete();
		
		updateProgress(100);
	}	

	
	/**
	 * Rebuilds the state from the files written by run(); a missing file only skips its part.
	 */
	@Override
	public void _loadData() throws Exception {
		Sample sample = context.getSample();
		
		File taxonomyFile = getFile("setTaxonomyFile");
		HashMap<Integer, Taxon> taxonHash = TaxonFactory.readTaxaAsHash(taxonomyFile, false);

		
		// initialize variables
		for (AnnotatedContig contig : sample.getContigs()) {
			contig.getHMMProfiles().clear();
			for (HMMprofileDB profileDB : context.getProject().getProfileDBs())
				contig.getHMMProfiles().put(profileDB, new LinkedHashMap<HMMProfile, HMMProfileLinker>());
			contig.getCodonScores().clear();
			contig.getCodonOccurences().clear();
		}
		
		// read codon usage scores from file
		File codonStatsFile = getFile("fileCodonUsageStats");
		if (Utils.isFileReady(codonStatsFile))
			readCodonUsageStatsFromFile(codonStatsFile);
		else
			print("Codon usage statistics file not ready - skipping loading of codon usage patterns.");
		
		// read conserved gene patterns from file
		for (HMMprofileDB profileDB : context.getProject().getProfileDBs()) {
			File conservedGeneFile = new File(context.getProject().getOutputFolder(), sample.getName() + "-vs-" + profileDB.getName() + ".fasta");
			if (Utils.isFileReady(conservedGeneFile))
				readHMMProfileHitsFromFile(conservedGeneFile, taxonHash);
			else
				print(String.format("\"%s\": Conserved gene information not ready - skipping loading of conserved gene patterns.", profileDB.getName()));
		}	
		
		// bin computations
		if (this.doBinComputation) {
			BinPropertyFactory propertyFactory = new BinPropertyFactory(context.getProject(), context.getSample(), true);
			propertyFactory.setTasks(BinPropertyComputer.TASK_PROFILES);
			propertyFactory.computeBinCompositions();
			print("Completed bin computations.");
		}
	}
	


	/**
	 * File layout: a header of sorted amino acids each followed by ';', then per contig a '>' name
	 * line and rows codon;count;score per amino acid. readCodonUsageStatsFromFile relies on this
	 * layout.
	 */
	private void writeCodonUsageToFile(File resultFile) throws Exception {
		print("Writing codon usage statistics to file " + resultFile);
		PrintWriter writer = new PrintWriter(resultFile);
		
		// initialize amino acids		
		GeneticCode.initGeneticCode();
		ArrayList<String> aaList = new ArrayList<String>();
		for (Character aa : GeneticCode.AA_HASH.keySet())
			aaList.add(aa.toString());
		// Sorting keeps the column order stable; the reader maps columns by the header alone.
		Collections.sort(aaList);
		// write header (amino acids)
		for (String aa : aaList) {
			writer.print(aa);
			writer.print(";");
		}
		writer.println();
		
		// write codon usage to file
		for (AnnotatedContig contig : context.getSample().getContigs()) {
			writer.println(">" + contig.getName());
			// Only translated DBs fill codon data, so contigs hit only by nucleotide DBs get a
			// header line and no rows.
			for (String codon : contig.getCodonOccurences().keySet()) {
				writer.print(codon);
				writer.print(";");
				writer.print(contig.getCodonOccurences().get(codon));
				writer.print(";");
				
				// This is never null, since the scanner adds a codon to both maps together.
				HashMap<String, Integer> scores = contig.getCodonScores().get(codon);
				for (String aa : aaList) {
					// An amino acid never aligned to this codon leaves an empty cell, which the
					// reader skips.
					if (scores.containsKey(aa))
						writer.print(scores.get(aa));
					writer.print(";");
				}
				writer.println();
			}
		}
		
		// close file
		writer.close();
	}
	
	
	
	private void readCodonUsageStatsFromFile(File resultFile) throws Exception {
		BufferedReader reader = new BufferedReader(new FileReader(resultFile));
		
		// The header lists amino acids, each followed by ';'. Split drops the trailing empty
		// string, so aas holds just the letters.
		String L = reader.readLine();
		String[] words = L.split(";");
		String[] aas = new String[words.length];
		System.arraycopy(words, 0, aas, 0, aas.length);
		AnnotatedContig contig = null;
		while ((L = reader.readLine())!=null) {
			if (L.startsWith(">")) {
				// Rows after the header of an unknown contig are skipped until the next '>'.
				contig = this.context.getSample().getContigHash().get(L.substring(1));
				if (contig != null) {
					contig.getCodonOccurences().clear();
					contig.getCodonScores().clear();
				}
			} else if (contig == null) {
				// skip lines not belonging to a known contig
			} else {
				words = L.split(";");
				String codon = words[0];
				contig.getCodonOccurences().put(codon, Integer.parseInt(words[1]));
				
				HashMap<String, Integer> scores = new HashMap<String, Integer>();
				contig.getCodonScores().put(codon, scores);
				// Split drops trailing empty cells, so rows may be shorter than the header; the
				// i+2 bound covers that. An empty cell in the middle means no score for that amino
				// acid.
				for (int i=0; i<aas.length && i+2 < words.length; i++) {
					if (!words[i+2].isEmpty())
						scores.put(aas[i], Integer.parseInt(words[i+2]));
				}
			}
		}
		
		reader.close();
	}	
	
	
	
	private void writeHMMProfileHitsToFile(File conservedGeneFile, HMMprofileDB profileDB) throws Exception {
		print("Writing conserved gene statistics to file " + conservedGeneFile);
		FastaFactory fastaWriter = new FastaFactory(conservedGeneFile, FastaFactory.WRITE);
		
		Sample sample = context.getSample();

		for (AnnotatedContig contig : this.context.getSample().getContigs()) {
			for (HMMProfileLinker linker : contig.getHMMProfiles(profileDB).values()) {
				// Numbering restarts per profile and contig, which keeps names unique within the
				// file.
				int seqID = 1;
				for (BlastHit blastHit : linker.getBlastHits()) { // blasthits may have different lengths => variable length of written sequence!!
					// The name is contigIndex~DB~pfam~seqID. classifyProfileHits splits it on '~'
					// and looks the contig up by this index, so the contig list order must not
					// change in between and no part may contain '~'.
					String seqName = String.format("%d~%s~%s~%d", sample.getContigs().indexOf(contig), profileDB.getName(), linker.getHMMProfile().getPfamName(), seqID);
					FastaSeq seq = new FastaSeq(seqName);
					// \W removes gap and other non-word characters, leaving letters, digits and
					// underscores.
					seq.setSequence( blastHit.getQuerySeq().replaceAll("\\W", "").toUpperCase() );
					// Header fields are separated by single spaces and read back by position in
					// readHMMProfileHitsFromFile, so names must not contain spaces. Locale.US
					// keeps '.' as the decimal separator; -1 marks a hit without a taxon.
					seq.setHeader( String.format(Locale.US, "%s %s %s %s [H:%d-%d] [Q:%d-%d] %.2f %d",
							seq.getName(), contig.getName(), profileDB.getName(), linker.getHMMProfile().getPfamName(), 
							blastHit.getAlignmentHitStart(), blastHit.getAlignmentHitEnd(), blastHit.getAlignmentQueryStart(), blastHit.getAlignmentQueryEnd(), blastHit.getScore(), linker.getTaxon()!=null?linker.getTaxon().getTaxonID():-1) );
					fastaWriter.write(seq);
					seqID++;
				}
			}
		}
		
		fastaWriter.close();
	}	
	

	private void readHMMProfileHitsFromFile(File conservedGeneFile, HashMap<Integer, Taxon> taxonHash) throws Exception {
		// read lines from fasta file and create a HMMProfileLinker and BlastHit, which stands for the data stored in this file
		Pattern pCoord = Pattern.compile("\\[\\w:(\\d+)\\-(\\d+)\\]");
		
		Taxon taxon = null;
		int count = 0;
		FastaFactory fastaReader = new FastaFactory(conservedGeneFile, FastaFactory.READ);
		while (fastaReader.hasNext()) {
			FastaSeq seq = fastaReader.next();
			String[] words = seq.getHeaderInFile().split(" ");

			if (words.length<7) {
				print(String.format("Warning: invalid header in fasta file!", seq.getHeaderInFile()));
				continue;
			}
			
			AnnotatedContig contig = this.context.getSample().getContigHash().get(words[1]);
			if (contig==null) {
				print(String.format("Warning: contig \"%s\" not found!", words[1]));
				continue;
			}
			
			HMMprofileDB profileDB = context.getProject().getProfileDB(words[2]);
			if (profileDB==null) {
				print(String.format("Warning: profile DB \"%s\" not found!", words[2]));
				continue;
			}

			HMMProfile profile = profileDB.getProfile(words[3]);
			if (profile==null) {
				print(String.format("Warning: profile \"%s\" not found!", words[3]));
				continue;
			}
			
			Matcher M = pCoord.matcher(words[4]);
			int hitStart,hitEnd;
			if (M.matches()) {
				try {
					hitStart = Integer.parseInt(M.group(1));
					hitEnd = Integer.parseInt(M.group(2));
				} catch (Exception ex) {
					print(String.format("Warning: could not parse hit start and end from \"%s\"!", words[4]));
					continue;
				}
			} else {
				print(String.format("Warning: could not parse hit start and end from \"%s\"!", words[4]));
				continue;
			}
			
			M = pCoord.matcher(words[5]);
			int queryStart,queryEnd;
			if (M.matches()) {
				try {
					queryStart = Integer.parseInt(M.group(1));
					queryEnd = Integer.parseInt(M.group(2));
				} catch (Exception ex) {
					print(String.format("Warning: could not parse query start and end from \"%s\"!", words[5]));
					continue;
				}	
			} else {
				print(String.format("Warning: could not parse query start and end from \"%s\"!", words[5]));
				continue;
			}
			
			double score;
			try {
				score = Utils.parseDouble(words[6]);
			} catch(Exception ex) {
				print(String.format("Warning: could not parse score from \"%s\"!", words[6]));
				continue;
			}
			
			// if we get here the line could be parsed alright => create a HMMProfileLinker and BlastHit instance and add them to the contig
			HMMProfileLinker linker = contig.getHMMProfiles(profileDB).get(profile);
			if (linker==null) {
				linker = new HMMProfileLinker(profile);
				contig.getHMMProfiles(profileDB).put(profile, linker);
			}

			// A header with only seven fields throws on words[7] and ends with taxon null, so the
			// hit is still loaded. Zero or negative IDs mean no taxon.
			try {
				int taxonID = Integer.parseInt(words[7]);
				if (taxonID > 0){
					taxon = taxonHash.get(taxonID);
					if (taxon==null)
						print(String.format("Warning: could not parse taxon from \"%s\"!", words[7]));
				
					// This is called even when the ID is unknown, clearing any taxon set by an
					// earlier line for the same linker.
					linker.setTaxon(taxon);
				} else {
					taxon = null;
				}
			} catch (Exception ex) {
				print(String.format("Warning: could not parse taxon from \"%s\"!", seq.getDescr()));
				taxon = null;
			}
			
			BlastHit hit = new BlastHit();
			hit.setQuerySeq(seq.getSequence());
			hit.setAlignedLength(seq.getLength());
			hit.setAlignmentHitStart(hitStart);
			hit.setAlignmentHitEnd(hitEnd);
			hit.setAlignmentQueryStart(queryStart);
			hit.setAlignmentQueryEnd(queryEnd);
			hit.setScore(score);
			hit.setQueryID(contig.getName());
			hit.setHitID(profile.getPfamName());
			hit.setDescr(seq.getName());
			hit.setTaxon(taxon);
			linker.addHit(hit);
			
			// store the linker for this profile in the contig
			contig.getHMMProfiles().get(profileDB).put(linker.getHMMProfile(), linker);
			count++;
		}

		
		// close file
		fastaReader.close();
		print(String.format("File \"%s\": Successfully parsed %d profile hits", conservedGeneFile, count));
	}
	
	
	
	/**
	 * Parse the results from a nhmmer search. This output contains nucleotide hits.
	 */
	private int parseResultsNucleotide(HMMprofileDB profileDB, BufferedReader reader, int progressStart, int progressSpan, int minLength) throws Exception {
		int resultsParsed = 0;
		Sample sample = context.getSample();
		
		HMMFactory hmmReader = new HMMFactory(reader, HMMFactory.MODE_NHMMER);
		ArrayList<HMMProfile> profileList = new ArrayList<HMMProfile>(profileDB.getProfiles().values());
		l1: while (hmmReader.hasNext()) {
			BlastHit hit = hmmReader.nextHit();
			AnnotatedContig contig = sample.getContigHash().get(hit.getQueryID());
			if (contig == null) {
				print("Warning, contig \""+hit.getQueryID()+"\" not found.");
				continue;
			}
			// rule out short hits => these have a higher probability of false hits!
			if (hit.getAlignedLength() < minLength) {
				continue;
			}
			
			// find profile in hash table
			HMMProfile profile = profileDB.getProfiles().get(hit.getHitID());
			if (profile == null) {
				print("Warning, pfam profile \""+hit.getHitID()+"\" not found in hmm file.");
				continue;
			}
			// Progress follows the profile's position in the DB, so it only moves forward when
			// hits arrive in profile order.
			updateProgress(progressStart + progressSpan*profileList.indexOf(profile)/profileList.size());
			
			// compare current hit with the other hits in this contig:
			// check if this profile hit overlaps a hit of another profile that already exists for this contig
			Iterator<Map.Entry<HMMProfile, HMMProfileLinker>> linkerIt = contig.getHMMProfiles(profileDB).entrySet().iterator();
			while (linkerIt.hasNext()) {
				Map.Entry<HMMProfile, HMMProfileLinker> linkerEntry = linkerIt.next();
				// Hits of the same profile are never compared, so one profile can keep several
				// overlapping hits.
				if (linkerEntry.getKey()==profile) continue;

				// resolve overlapping hits: the higher score wins
				if (linkerEntry.getValue().isOverlapping(hit)) {
					// A tie keeps the existing hit. Removing the entry drops the whole linker of
					// the other profile, including its hits that do not overlap this one.
					if (hit.getScore() > linkerEntry.getValue().getScore()) {
						// our hit scores higher => remove the existing one
						linkerIt.remove();
					} else {
						// existing hit scores at least as high => skip the current hit
						continue l1;
					}
				}
			}
			
			// add the hit to the list of hits for this profile
			HMMProfileLinker linker = contig.getHMMProfiles(profileDB).get(profile);
			if (linker == null) {
				linker = new HMMProfileLinker(profile);
				contig.getHMMProfiles(profileDB).put(profile, linker);
			}
			linker.addHit(hit);
			resultsParsed++;
			
			// keep hits ordered
			Collections.sort(linker.getBlastHits(), BlastHit.getHitSorter());
		}
		
		print(String.format("Found %d profiles for \"completeness\" evaluation.", resultsParsed));
		return resultsParsed;
	}
	
	
	/**
	 * Parses hmmsearch results of the six-frame proteins, maps each hit back to forward-strand
	 * contig positions, resolves overlaps between profiles and accumulates codon usage. Returns
	 * the number of hits kept.
	 */
	private int parseResultsTranslated(HMMprofileDB profileDB, BufferedReader reader, int progressStart, int progressSpan, int minLength) throws Exception {
		File ucContigFile = getFile("fileUCcontigs");
		// The whole upper-case contig file is held in memory by name to recover the codons of each
		// hit.
		HashMap<String, FastaSeq> contigHash = FastaFactory.readFileAsHash(ucContigFile);
		Sample sample = context.getSample();
		HMMFactory hmmReader = new HMMFactory(reader, HMMFactory.MODE_HMM_SEARCH);
		int codonsInspected = 0;
		// parse given results
		int pfamProfileHitsParsed = 0;
		AnnotatedContig contig = null;
		// The greedy first group lets contig names contain dots; only the last two single-digit
		// fields are strand and frame. Example: "ctg.1.0.2" gives contig "ctg.1", strand 0, frame
		// 2.
		Pattern pNumbers = Pattern.compile("(.+)\\.(\\d)\\.(\\d)\\z"); // in sequenceID: contigname.complement.frame
		int count = 0;
		l1: while (hmmReader.hasNext()) {
			count++;
			// Progress counts results against the number of profiles, which assumes about one
			// result per profile.
			updateProgress(progressStart + progressSpan*count/profileDB.getProfiles().size());
			
			BlastResult blastResult = hmmReader.next();
			// get the concerning profile
			HMMProfile profile = profileDB.getProfiles().get(blastResult.getQueryID());
			if (profile == null) {
				print("Warning, pfam profile \""+blastResult.getQueryID()+"\" not found in hmm file.");
				continue;
			}
			
			// for each hit find the corresponding contig
			l2: for (BlastHit blastHit : blastResult.getHits()){
				// invert hit coordinates if the hit was on the negative strand
				blastHit = blastResult.inverseHit(blastHit);
				
				// rule out short hits => these have a higher probability of false hits!
				if (blastHit.getAlignedLength() < minLength) {
					continue;
				}
				
				Matcher m = pNumbers.matcher(blastHit.getQueryID());
				if (m.find()) {
					// query id is in the standard form created by the scan => 
					// extract contig name, complement information and frame from query id
					contig = sample.getContigHash().get(m.group(1));
				}
				// stop looping if user cancelled the scanning
				if (this.isCancelled()) break;				
				
				if (contig == null) {
					print("Warning, contig \""+blastHit.getQueryID()+"\" not found.");
					continue;
				}
				// Strand "1" is the reverse-complement pass of the six-frame translation loop in
				// run().
				blastHit.setIsComplement("1".equals(m.group(2)));
				int frame = Integer.parseInt(m.group(3));
				
				
				String queryNTseq;
				if (blastHit.isComplement()) {
					queryNTseq = GeneticCode.reverseComplement(contigHash.get(contig.getName()).getSequence());
				} else {
					queryNTseq = contigHash.get(contig.getName()).getSequence();
				}
				
				
				// in the next step fix the coordinates of the query sequence of that hit, so that
				// they are in line with the unmodified nucleotide contig. E.g. reverse
				// the coordinates, if the hit was on the reverse strand and correct by frame information
				int start = blastHit.getAlignmentQueryStart();
				int end = blastHit.getAlignmentQueryEnd();
				if (blastHit.isComplement()) {
					// Both branches give 0-based forward-strand positions of the lowest base of
					// the first and last aligned codon. Reverse example: length 100, frame 1,
					// start 1, end 10 gives 100-31=69 and 100-4=96. This assumes the contig length
					// equals the sequence length in the upper-case file.
					blastHit.setAlignmentQueryStart(contig.getLength()-(end*3+frame));
					blastHit.setAlignmentQueryEnd(contig.getLength()-(start*3+frame));
				} else {
					// Forward example: start 1, end 10, frame 2 gives 2 and 29.
					blastHit.setAlignmentQueryStart((start-1)*3+frame);
					blastHit.setAlignmentQueryEnd((end-1)*3+frame);
				}
				
				
				
				// compare current hit with the other hits in this contig:
				// check if this profile hit overlaps a hit of another profile that already exists for this contig
				Iterator<Map.Entry<HMMProfile, HMMProfileLinker>> linkerIt = contig.getHMMProfiles(profileDB).entrySet().iterator();
				while (linkerIt.hasNext()) {
					Map.Entry<HMMProfile, HMMProfileLinker> linkerEntry = linkerIt.next();
					if (linkerEntry.getKey()==profile) continue;
	
					// resolve overlapping hits: the higher score wins
					if (linkerEntry.getValue().isOverlapping(blastHit)) {
						// As in the nucleotide parser, a tie keeps the existing hit, and removal
						// drops the other profile's whole linker.
						if (blastHit.getScore() > linkerEntry.getValue().getScore()) {
							// our hit scores higher => remove the existing one
							linkerIt.remove();
						} else {
							// existing hit scores at least as high => skip the current hit
							continue l2;
						}
					}
				}
				
				// add the hit to a linker for this profile
				HMMProfileLinker linker = contig.getHMMProfiles(profileDB).get(profile);
				if (linker == null) {
					linker = new HMMProfileLinker(profile);
					contig.getHMMProfiles(profileDB).put(profile, linker);
				}
				linker.addHit(blastHit);
				
				// keep hits ordered
				Collections.sort(linker.getBlastHits(), BlastHit.getHitSorter());

				pfamProfileHitsParsed++;
				
				//=========================================== get codon usage ====================================
				String refSeq = blastHit.getHitSeq();
				String queryAAseq = blastHit.getQuerySeq();
				
				// nucleotide position of the first aligned codon
				int i = (start-1)*3+frame;
				
				// walk through target and reference amino acid sequence, matching AA with codon
				char queryAA, aaRefCh;
				String codon, aaRef;
				for (int j=0; j<queryAAseq.length(); j++) {
					queryAA = queryAAseq.charAt(j);
					aaRefCh = refSeq.charAt(j);
					// Upper-casing puts conserved and non-conserved reference residues under one
					// key; the case only changes the score added below.
					aaRef = Character.toString(aaRefCh).toUpperCase();
					// A gap in the query consumes no codon. A query residue against a non-letter
					// reference column still advances i by one codon but is not scored.
					if (queryAA != '-') {
						// get codon
						codon = queryNTseq.substring(i, i+3);
						i += 3;
						if (Character.isLetter(aaRefCh)) {
							// add amino acid to hash (as a key)
							
							if (!contig.getCodonScores().containsKey(codon)) {
								contig.getCodonScores().put(codon, new HashMap<String, Integer>());
								contig.getCodonOccurences().put(codon,0);
							}
							
							if (!contig.getCodonScores().get(codon).containsKey(aaRef)) {
								contig.getCodonScores().get(codon).put(aaRef, 0);
							}
							
							int score = BASE_SCORE;
							if (Character.isUpperCase(aaRefCh)) {
								score = CONSERVED_SCORE; // more valuable, given that the amino acid is conserved!
							}
							// add score (usually 1)
							contig.getCodonOccurences().put(codon, contig.getCodonOccurences().get(codon)+1);
							contig.getCodonScores().get(codon).put(aaRef, contig.getCodonScores().get(codon).get(aaRef)+score);
							codonsInspected++;
						}
					}
				}
				// ==========================================================================================
			}
		}
		
		print(String.format("Found %d profiles for \"completeness\" evaluation.", pfamProfileHitsParsed));
		print(String.format("Inspected %d codons for \"genetic code\" evaluation.", codonsInspected));
		return pfamProfileHitsParsed;
	}
	
	
	
	
	
	private void classifyProfileHits(File queryFile, HMMprofileDB profileDB, File tempFolder, HashMap<Integer, Taxon> taxonHash) throws Exception {
		print("Classifying profile hits taxonomically...");
		// create a single fasta file, containing all reference sequences of the profile
		File concatenatedReferenceFastaFile = concatenateHMMprofileReferenceSeqs(profileDB, tempFolder);
		
		if (concatenatedReferenceFastaFile==null) {
			print(String.format("  Skipping classification of profile DB \"%s\", missing reference sequences", profileDB.getName()));
			return;
		}
		
		print(String.format("  Concatenated reference profiles in fastafile \"%s\", running usearch ublast...", concatenatedReferenceFastaFile));
		
		// now run usearch ublast
		File blastResultFile = new File(tempFolder, profileDB.getName()+".usearch");
		USearchFactory factory = new USearchFactory(getRunner());
		// The taxonomic search uses a fixed e-value of 1e-7, independent of the HMM e-value
		// setting.
		factory.runUBlast(queryFile, concatenatedReferenceFastaFile, blastResultFile, 1e-7, true, null);
		
		
		BlastFactory blastReader = new BlastFactory(getRunner());
		blastReader.setResultFile(blastResultFile);
		while (blastReader.hasNext()) {
			BlastResult R = blastReader.next();
			// we only use the first usable hit in a blast result
			String[] words = R.getQueryID().split("~");
			int contigIndex = Integer.parseInt(words[0]);
			String profilePfamName = words[2];
			HMMProfile profile = profileDB.getProfile(profilePfamName);
			
			if (profile==null) {
				print(String.format("  Warning: Could not parse profile from \"%s\"", R.getQueryID()));
				continue;
			}
			
			// get the corresponding profile hit
			AnnotatedContig contig = this.context.getSample().getContigs().get(contigIndex);
			
			// Only the first hit with a known taxon and an existing linker is used. An already set
			// taxon is kept, so the first classified hit of a profile on a contig decides.
			for (BlastHit H : R.getHits()) {
				words = H.getHitID().split("~");
				if (words.length < 2) {
					print(String.format("  Warning: Could not parse taxon and profile from \"%s\"", H.getHitID()));
					continue;
				}
				// Reference IDs are taxonID~pfam, as built in concatenateHMMprofileReferenceSeqs.
				int taxonID = Integer.parseInt(words[0]);
				Taxon taxon = taxonHash.get(taxonID);
				if (taxon==null) {
					print(String.format("  Warning: Could not parse taxon from \"%s\"", H.getHitID()));
					continue;
				}
				
				HMMProfileLinker linker = contig.getHMMProfiles(profileDB).get(profile);
				if (linker==null) {
					print(String.format("Warning: In contig \"%s\", could not find profile \"%s\" of database \"%s\"!", contig.getName(), profile.getPfamName(), profileDB.getName()));
					continue;
				}
				if (linker.getTaxon()==null) {
					linker.setTaxon(taxon);
				}
				
				// just use the first hit:
				break;
			}
		}
	}
	
	
	private File concatenateHMMprofileReferenceSeqs(HMMprofileDB profileDB, File tempFolder) throws Exception {
		// create filename for the concatenated fasta file
		File concatenatedFastaFile = new File(tempFolder, profileDB.getName()+".concatenated.fasta");
		FastaFactory fastaWriter = new FastaFactory(concatenatedFastaFile, FastaFactory.WRITE);
		HashSet<String> seqNameHash = new HashSet<String>();
		
		File DBfolder = profileDB.getProfileFolder();
		if (!DBfolder.exists()) {
			print(String.format("Warning, could not find reference fasta folder for profile: \"%s\"", DBfolder));
			return null;
		}
		
		for (HMMProfile profile : profileDB.getProfiles().values()) {
			// check if a reference sequence exists for this profile
			File profileFastaFile = profileDB.getProfileFastaFile(profile.getPfamName());			
			// If no profile has a reference file, the result is an empty file, not null.
			if (!Utils.isFileReady(profileFastaFile))
				// we skip DB not containing reference sequence
				continue;
			
			// read reference sequences from file
			FastaFactory fastaReader = new FastaFactory(profileFastaFile, FastaFactory.READ);
			while (fastaReader.hasNext()) {
				FastaSeq seq = fastaReader.next();
				// extract the taxID from the sequence label. As it is the way
				// the database is made, the taxID is coded before the first "~" character
				int taxonID = Integer.parseInt(seq.getName().substring(0, seq.getName().indexOf("~")));
				// create a new sequence label. This label contains the taxID but also
				// the Pfam ID that we are looking at.
				FastaSeq concatSeq = new FastaSeq(taxonID + "~" + profile.getPfamName());
				concatSeq.setSequence(seq.getSequence());
				
				// we ditch sequences with same protein name
				if (seqNameHash.contains(seq.getName()))
					continue;
				
				fastaWriter.write(concatSeq);
				seqNameHash.add(seq.getName());
			}
		}
		
		fastaWriter.close();
		return concatenatedFastaFile;
	}
}
