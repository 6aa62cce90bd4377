package org.ralrilin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Random;

import org.ralrilin.data.taxon.Taxon;
import org.ralrilin.data.taxon.TaxonFactory;

/**
 * Makes a small project folder for the tests, the same for the same seed (the tests' expectations
 * hold for DEFAULT_SEED):
 * <ul>
 * <li>input/assembly.fasta: the contigs of three synthetic genomes (bases and codons drawn for 35,
 * 50 and 65 % GC; coverage 8, 20 and 40, given in the headers as "NODE_n_length_l_cov_c",
 * contigs of 4 to 8 kb), each contig a run of protein
 * genes (ribosome binding site, ATG, codons of the genome's usage, stop) between short spacers.
 * Every genome holds one member of each conserved gene family of PROFILES (family i on its
 * contig i) and, on its last contig, the E. coli tRNA-Phe gene (on the reverse strand in the
 * second genome).</li>
 * <li>input/reads_1.fastq, reads_2.fastq: error-free 100 nt mates of 300 nt fragments drawn along
 * each genome (its contigs end to end), as many as the header coverage asks, so that mates of
 * fragments across the end of a contig link it with the next contig of its genome.</li>
 * <li>databases/reference-genomes.faa (with its diamond database .dmnd, as
 * "diamond makedb --in X -d X" of CREATE_DIAMOND_DATABASE makes it): the proteomes of four
 * reference taxa, a close relative (3 % of residues changed) of each genome and an outgroup that
 * holds the gene families only; names "taxonID~accession description" as CREATE_DIAMOND_DATABASE
 * writes them. databases/reference-taxonomy.txt: the four taxa, written by TaxonFactory.</li>
 * <li>databases/profiles.hmm: HMMER3 profiles built by hmmbuild from an alignment of each family
 * (the reference members and four more divergent members); databases/profiles.fasta/PROFILE.fasta:
 * the best reference protein of each taxon for the profile, as CREATE_DIAMOND_DATABASE extracts
 * them (here each taxon's family member).</li>
 * </ul>
 * hmmbuild and diamond must be on the PATH.
 */
public class TestProject {

	public static final long DEFAULT_SEED = 4711L;
	public static final String SAMPLE = "assembly.fasta";
	public static final String READS = "reads_1.fastq";
	public static final String READ_MATES = "reads_2.fastq";
	public static final String PROFILE_DB = "profiles.hmm";
	public static final String[] PROFILES = {"SynFamA", "SynFamB", "SynFamC"};
	public static final int CONTIGS_PER_GENOME = 4;
	public static final int READ_LENGTH = 100;
	public static final int FRAGMENT_LENGTH = 300;

	/** Escherichia coli tRNA-Phe (pheU), 76 nt with its CCA end. */
	public static final String TRNA_PHE = "GCCCGGATAGCTCAGTCGGTAGAGCAGGGGATTGAAAATCCCCGTGTCCTTGGTTCGATTCCGAGTCCGGGCACCA";

	private static final double[] GENOME_GC = {0.35, 0.50, 0.65};
	private static final double[] GENOME_COVERAGE = {8, 20, 40};
	private static final int[] TAXON_IDS = {910001, 910002, 910003, 910004};
	private static final String[][] LINEAGES = {
		{"Bacteria", "Synthetobacteria", "Synthetobacteria_c", "Synthetobacterales", "Synthetobacteraceae", "Lowgcia", "Lowgcia testensis"},
		{"Bacteria", "Synthetobacteria", "Synthetobacteria_c", "Synthetobacterales", "Synthetobacteraceae", "Midgcia", "Midgcia testensis"},
		{"Bacteria", "Fictobacteria", "Fictobacteria_c", "Fictobacterales", "Fictobacteraceae", "Highgcia", "Highgcia testensis"},
		{"Archaea", "Imaginarchaeota", "Imaginarchaeia", "Imaginarchaeales", "Imaginarchaeaceae", "Outgroupia", "Outgroupia testensis"}};

	private static final String BASES = "TCAG";
	/** The standard code, codons in TCAG order of their three bases. */
	private static final String CODE = "FFLLSSSSYY**CC*WLLLLPPPPHHQQRRRRIIIMTTTTNNKKSSRRVVVVAAAADDEEGGGG";
	private static final String AMINO_ACIDS = "ACDEFGHIKLMNPQRSTVWY";

	/** A genome of the sample and the reference taxon it stands for. */
	public static class Genome {
		public final int index;
		public final double gc;
		public final double coverage;
		public final int taxonID;
		public final String species;
		public final ArrayList<Contig> contigs = new ArrayList<Contig>();

		Genome(int index) {
			this.index = index;
			this.gc = GENOME_GC[index];
			this.coverage = GENOME_COVERAGE[index];
			this.taxonID = TAXON_IDS[index];
			this.species = LINEAGES[index][6];
		}
	}

	/** A contig of the assembly and what the tests may expect of it. */
	public static class Contig {
		/** the name in the assembly and in the program */
		public final String name;
		public final Genome genome;
		public final String sequence;
		/** GC of the sequence in percent */
		public final double percentGC;
		/** protein genes (family members included) and their share of the sequence in percent */
		public final int genes;
		public final double codingPercent;
		/** tRNA genes on the contig */
		public final int tRNAs;
		/** the gene family that has a member on the contig, or null */
		public final String profile;

		Contig(String name, Genome genome, String sequence, int genes, int codingLength, int tRNAs, String profile) {
			this.name = name;
			this.genome = genome;
			this.sequence = sequence;
			int gc = 0;
			for (char c : sequence.toCharArray()) {
				if (c == 'G' || c == 'C') {
					gc++;
				}
			}
			this.percentGC = 100d * gc / sequence.length();
			this.genes = genes;
			this.codingPercent = 100d * codingLength / sequence.length();
			this.tRNAs = tRNAs;
			this.profile = profile;
		}
	}

	public final File folder;
	public final ArrayList<Genome> genomes = new ArrayList<Genome>();
	/** all contigs, in the order of the assembly file */
	public final ArrayList<Contig> contigs = new ArrayList<Contig>();

	private final Random random;
	private final LinkedHashMap<String, String> referenceProteins = new LinkedHashMap<String, String>();

	/**
	 * Makes the project in folder (created if needed; existing files are replaced) from
	 * DEFAULT_SEED.
	 */
	public static TestProject create(File folder) throws Exception {
		return create(folder, DEFAULT_SEED);
	}

	public static TestProject create(File folder, long seed) throws Exception {
		return new TestProject(folder, seed);
	}

	private TestProject(File folder, long seed) throws Exception {
		this.folder = folder;
		this.random = new Random(seed);
		File input = new File(folder, "input");
		File databases = new File(folder, "databases");
		input.mkdirs();
		databases.mkdirs();

		// the conserved families: an ancestor each, from which the members of the genomes, of the
		// outgroup and four more for the profile differ in a quarter of the residues (a genome's
		// reference relative holds its member with 3 % changed)
		String[] ancestors = new String[PROFILES.length];
		String[][] members = new String[PROFILES.length][];
		for (int f = 0; f < PROFILES.length; f++) {
			ancestors[f] = randomProtein(240 + 20 * f);
			members[f] = new String[TAXON_IDS.length + 4];
			for (int m = 0; m < members[f].length; m++) {
				members[f][m] = mutate(ancestors[f], 0.25);
			}
		}

		int nodeID = 0;
		ArrayList<String> genomeSequences = new ArrayList<String>();
		for (int g = 0; g < GENOME_GC.length; g++) {
			Genome genome = new Genome(g);
			genomes.add(genome);
			double[] codonWeights = codonWeights(genome.gc);
			StringBuilder genomeSeq = new StringBuilder();
			int proteinCount = 0;
			for (int c = 0; c < CONTIGS_PER_GENOME; c++) {
				int targetLength = 4000 + random.nextInt(4000);
				StringBuilder seq = new StringBuilder(spacer(genome.gc));
				int genes = 0;
				int codingLength = 0;
				int tRNAs = 0;
				String profile = null;
				int geneIndex = 0;
				while (seq.length() < targetLength) {
					String protein;
					String descr;
					if (c < PROFILES.length && geneIndex == 1) {
						profile = PROFILES[c];
						protein = members[c][g];
						descr = "conserved protein " + profile;
					} else {
						protein = randomProtein(150 + random.nextInt(300));
						descr = "hypothetical protein";
					}
					proteinCount++;
					referenceProteins.put(String.format("%d~TP%d_%05d %s", genome.taxonID, g + 1, proteinCount, descr), mutate(protein, 0.03));
					String gene = "AGGAGG" + randomBases(7, genome.gc) + backTranslate(protein, codonWeights);
					codingLength += gene.length() - 13;
					seq.append(random.nextBoolean() ? gene : reverseComplement(gene));
					genes++;
					geneIndex++;
					if (c == CONTIGS_PER_GENOME - 1 && geneIndex == 2) {
						seq.append(spacer(genome.gc)).append(g == 1 ? reverseComplement(TRNA_PHE) : TRNA_PHE);
						tRNAs++;
					}
					seq.append(spacer(genome.gc));
				}
				nodeID++;
				String name = String.format(Locale.US, "NODE_%d_length_%d_cov_%.1f", nodeID, seq.length(), genome.coverage);
				Contig contig = new Contig(name, genome, seq.toString(), genes, codingLength, tRNAs, profile);
				genome.contigs.add(contig);
				genomeSeq.append(seq);
			}
			genomeSequences.add(genomeSeq.toString());
		}
		// the assembly lists the contigs of the genomes interleaved
		for (int c = 0; c < CONTIGS_PER_GENOME; c++) {
			for (Genome genome : genomes) {
				contigs.add(genome.contigs.get(c));
			}
		}
		PrintWriter writer = new PrintWriter(new FileWriter(new File(input, SAMPLE)));
		for (Contig contig : contigs) {
			writer.println(">" + contig.name);
			for (int i = 0; i < contig.sequence.length(); i += 80) {
				writer.println(contig.sequence.substring(i, Math.min(contig.sequence.length(), i + 80)));
			}
		}
		writer.close();

		writeReads(genomeSequences, new File(input, READS), new File(input, READ_MATES));

		// outgroup proteome: its family members and a few proteins of its own
		int outgroupID = TAXON_IDS[TAXON_IDS.length - 1];
		for (int f = 0; f < PROFILES.length; f++) {
			referenceProteins.put(String.format("%d~TP4_%05d conserved protein %s", outgroupID, f + 1, PROFILES[f]), members[f][TAXON_IDS.length - 1]);
		}
		for (int i = 0; i < 10; i++) {
			referenceProteins.put(String.format("%d~TP4_%05d hypothetical protein", outgroupID, PROFILES.length + i + 1), randomProtein(150 + random.nextInt(300)));
		}
		File referenceFile = new File(databases, "reference-genomes.faa");
		writer = new PrintWriter(new FileWriter(referenceFile));
		for (String header : referenceProteins.keySet()) {
			writer.println(">" + header);
			writer.println(referenceProteins.get(header));
		}
		writer.close();
		run("diamond", "makedb", "--quiet", "--in", referenceFile.getAbsolutePath(), "-d", referenceFile.getAbsolutePath());

		TaxonFactory taxonWriter = new TaxonFactory(new File(databases, "reference-taxonomy.txt"), TaxonFactory.WRITE);
		for (int t = 0; t < TAXON_IDS.length; t++) {
			Taxon taxon = new Taxon();
			taxon.setTaxonID(TAXON_IDS[t]);
			taxon.setFlag(0);
			taxon.setGenomeStatus("Complete Genome");
			taxon.setRefSeqAccession(String.format("GCF_%09d.1", TAXON_IDS[t]));
			taxon.setRefSeqFTP(null);
			TaxonFactory.initTaxon(taxon, LINEAGES[t]);
			taxonWriter.write(taxon);
		}
		taxonWriter.close();

		// profiles from the alignments (substitutions only, so the members align as they are)
		File alignmentFile = new File(databases, "profiles.sto");
		writer = new PrintWriter(new FileWriter(alignmentFile));
		for (int f = 0; f < PROFILES.length; f++) {
			writer.println("# STOCKHOLM 1.0");
			writer.println("#=GF ID " + PROFILES[f]);
			writer.println("#=GF AC SYN" + (f + 1));
			writer.println("#=GF DE Synthetic conserved protein family " + PROFILES[f]);
			for (int m = 0; m < members[f].length; m++) {
				String member = (m < GENOME_GC.length) ? referenceProteins.get(referenceName(m, f)) : members[f][m];
				writer.println(String.format("member%d %s", m + 1, member));
			}
			writer.println("//");
		}
		writer.close();
		run("hmmbuild", "--amino", "-o", "/dev/null", new File(databases, PROFILE_DB).getAbsolutePath(), alignmentFile.getAbsolutePath());
		alignmentFile.delete();

		File profileFolder = new File(databases, "profiles.fasta");
		profileFolder.mkdirs();
		for (int f = 0; f < PROFILES.length; f++) {
			writer = new PrintWriter(new FileWriter(new File(profileFolder, PROFILES[f] + ".fasta")));
			for (int t = 0; t < TAXON_IDS.length; t++) {
				String header = (t < GENOME_GC.length) ? referenceName(t, f) : String.format("%d~TP4_%05d conserved protein %s", outgroupID, f + 1, PROFILES[f]);
				writer.println(">" + header);
				writer.println(referenceProteins.get(header));
			}
			writer.close();
		}
	}

	/** the header of genome g's reference protein of family f */
	private String referenceName(int g, int f) {
		String suffix = " conserved protein " + PROFILES[f];
		for (String header : referenceProteins.keySet()) {
			if (header.startsWith(TAXON_IDS[g] + "~") && header.endsWith(suffix)) {
				return header;
			}
		}
		throw new IllegalStateException("no reference member of " + PROFILES[f]);
	}

	public Contig getContig(String name) {
		for (Contig c : contigs) {
			if (c.name.equals(name)) {
				return c;
			}
		}
		return null;
	}

	/**
	 * Writes pairs of reads, pairs = coverage * length / (2 * READ_LENGTH) per genome, from
	 * fragments at random places along each genome; a fragment's first read is on either strand.
	 */
	private void writeReads(ArrayList<String> genomeSequences, File readFile, File mateFile) throws Exception {
		PrintWriter reads = new PrintWriter(new FileWriter(readFile));
		PrintWriter mates = new PrintWriter(new FileWriter(mateFile));
		char[] quality = new char[READ_LENGTH];
		Arrays.fill(quality, 'I');
		String qualities = new String(quality);
		int id = 0;
		for (int g = 0; g < genomeSequences.size(); g++) {
			String genome = genomeSequences.get(g);
			int pairs = (int) Math.round(GENOME_COVERAGE[g] * genome.length() / (2d * READ_LENGTH));
			for (int i = 0; i < pairs; i++) {
				int length = FRAGMENT_LENGTH - 30 + random.nextInt(61);
				int start = random.nextInt(genome.length() - length + 1);
				String fragment = genome.substring(start, start + length);
				if (random.nextBoolean()) {
					fragment = reverseComplement(fragment);
				}
				String read = fragment.substring(0, READ_LENGTH);
				String mate = reverseComplement(fragment.substring(length - READ_LENGTH));
				reads.printf("@r%d/1%n%s%n+%n%s%n", id, read, qualities);
				mates.printf("@r%d/2%n%s%n+%n%s%n", id, mate, qualities);
				id++;
			}
		}
		reads.close();
		mates.close();
	}

	private String randomProtein(int length) {
		StringBuilder b = new StringBuilder("M");
		for (int i = 1; i < length; i++) {
			b.append(AMINO_ACIDS.charAt(random.nextInt(AMINO_ACIDS.length())));
		}
		return b.toString();
	}

	/** changes the given share of residues (not the first) to another amino acid */
	private String mutate(String protein, double share) {
		char[] residues = protein.toCharArray();
		int changes = (int) Math.round((residues.length - 1) * share);
		ArrayList<Integer> positions = new ArrayList<Integer>();
		for (int i = 1; i < residues.length; i++) {
			positions.add(i);
		}
		for (int i = 0; i < changes; i++) {
			int pos = positions.remove(random.nextInt(positions.size()));
			char aa;
			do {
				aa = AMINO_ACIDS.charAt(random.nextInt(AMINO_ACIDS.length()));
			} while (aa == residues[pos]);
			residues[pos] = aa;
		}
		return new String(residues);
	}

	/** weight of each codon (TCAG order) by the GC of its bases, cubed to sharpen the usage */
	private static double[] codonWeights(double gc) {
		double[] weights = new double[64];
		for (int i = 0; i < 64; i++) {
			double w = 1;
			for (int p = 0; p < 3; p++) {
				char base = BASES.charAt((i >> (2 * (2 - p))) & 3);
				w *= (base == 'G' || base == 'C') ? gc : 1 - gc;
			}
			weights[i] = w * w * w;
		}
		return weights;
	}

	private String backTranslate(String protein, double[] weights) {
		StringBuilder b = new StringBuilder("ATG");
		for (int i = 1; i < protein.length(); i++) {
			b.append(pickCodon(protein.charAt(i), weights));
		}
		b.append(pickCodon('*', weights));
		return b.toString();
	}

	private String pickCodon(char aa, double[] weights) {
		double total = 0;
		for (int i = 0; i < 64; i++) {
			if (CODE.charAt(i) == aa) {
				total += weights[i];
			}
		}
		double x = random.nextDouble() * total;
		int last = -1;
		for (int i = 0; i < 64; i++) {
			if (CODE.charAt(i) == aa) {
				last = i;
				x -= weights[i];
				if (x < 0) {
					break;
				}
			}
		}
		return "" + BASES.charAt(last >> 4) + BASES.charAt((last >> 2) & 3) + BASES.charAt(last & 3);
	}

	private String spacer(double gc) {
		return randomBases(60 + random.nextInt(90), gc);
	}

	private String randomBases(int length, double gc) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < length; i++) {
			boolean strong = random.nextDouble() < gc;
			b.append(strong ? (random.nextBoolean() ? 'G' : 'C') : (random.nextBoolean() ? 'A' : 'T'));
		}
		return b.toString();
	}

	public static String reverseComplement(String seq) {
		StringBuilder b = new StringBuilder();
		for (int i = seq.length() - 1; i >= 0; i--) {
			b.append("TGCA".charAt("ACGT".indexOf(seq.charAt(i))));
		}
		return b.toString();
	}

	private static void run(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		StringBuilder out = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line;
		while ((line = reader.readLine()) != null) {
			out.append(line).append('\n');
		}
		if (p.waitFor() != 0) {
			throw new Exception(String.join(" ", cmd) + " failed: " + out);
		}
	}
}
