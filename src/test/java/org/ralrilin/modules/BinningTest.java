package org.ralrilin.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.ralrilin.data.binner.Bin;
import org.ralrilin.data.binner.BinSet;
import org.ralrilin.data.sequence.AnnotatedContig;
import org.ralrilin.data.sequence.FastaFactory;
import org.ralrilin.data.sequence.FastaSeq;
import org.ralrilin.gui.GuiActionFactory;
import org.ralrilin.gui.GuiController;
import org.ralrilin.gui.GuiTesting;
import org.ralrilin.project.Sample;
import org.ralrilin.utils.Utils;

/**
 * Bins an assembly of three synthetic genomes of distinct composition and coverage, running the
 * modules in the main window as "Run module" does. A contig's name starts with the letter of its
 * genome.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BinningTest {

	@TempDir
	static File folder;
	static GuiController controller;
	static Sample sample;

	@BeforeAll
	static void makeProject() throws Exception {
		new File(folder, "input").mkdirs();
		new File(folder, "databases").mkdirs();
		writeGenomeContigs(new File(folder, "input/contigs.fasta"));
		controller = GuiTesting.start();
		GuiTesting.openProject(controller, folder);
		sample = controller.getContext().getSample();
		run("COMPUTE_CONTIG_PROPERTIES");
		run("COMPUTE_N4");
	}

	@Test
	@Order(1)
	void binN4PutsEachGenomeInABinOfItsOwn() throws Exception {
		run("BIN_N4");
		assertGenomesInBinsOfTheirOwn(sample.getAutoBinSet());
	}

	@Test
	@Order(2)
	void combinedAndPolisherKeepTheGenomesTogether() throws Exception {
		run("BIN_COMBINED");
		run("BIN_POLISHER");
		assertGenomesInBinsOfTheirOwn(sample.getAutoBinSet());
	}

	@Test
	@Order(3)
	void exporterWritesTheContigsOfEachBinAsFasta() throws Exception {
		BasicModule exporter = run("BIN_EXPORTER");
		File list = exporter.getFile("fileExportedBins");
		File[] fastas = new File(list.getParentFile(), "contigs.fasta.exported-bins").listFiles();
		assertEquals(3, fastas.length);
		int exported = 0;
		for (File fasta : fastas) {
			HashSet<Character> genomes = new HashSet<>();
			for (FastaSeq seq : FastaFactory.readFile(fasta)) {
				genomes.add(seq.getName().charAt(0));
				assertEquals(sample.getContigHash().get(seq.getName()).getLength(), seq.getLength());
				exported++;
			}
			assertEquals(1, genomes.size(), fasta.getName());
		}
		int binned = 0;
		for (AnnotatedContig contig : sample.getContigs()) {
			if (contig.getBin(sample.getAutoBinSet()) != sample.getAutoBinSet().getUnbinned()) binned++;
		}
		assertEquals(binned, exported);
		assertTrue(Utils.isFileReady(list));
	}

	@Test
	@Order(4)
	void binN4SweepsTheRelativeWeightOfCoverage() throws Exception {
		final ArrayList<String> messages = new ArrayList<>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				synchronized (messages) {
					messages.add(record.getMessage());
				}
			}
			public void flush() {
			}
			public void close() {
			}
		};
		Utils.LOG.addHandler(handler);
		GuiActionFactory.get("setOptimizeN4covRelativeWeight").setContent(true);
		try {
			run("BIN_N4");
		} finally {
			GuiActionFactory.get("setOptimizeN4covRelativeWeight").setContent(false);
			Utils.LOG.removeHandler(handler);
		}
		assertFalse(messages.stream().anyMatch(m -> m.startsWith("Error while binning/optimizing")));
		assertTrue(messages.stream().anyMatch(m -> m.startsWith("0.00\t0.05\t0.10\t")), "table of the 20 trials");
	}

	/**
	 * Runs the sample's module as "Run module" in the Pipeline tab does and expects it completed.
	 */
	private static BasicModule run(String name) throws Exception {
		BasicModule module = GuiTesting.runModule(controller, name);
		assertEquals(BasicModule.STATUS_COMPLETED, module.getStatus(), name + ": " + module.getStatusMessage());
		return module;
	}

	/**
	 * One bin per genome, each with at least 90 % of its genome's nucleotides.
	 */
	private static void assertGenomesInBinsOfTheirOwn(BinSet binset) {
		HashMap<Character, Bin> binOfGenome = new HashMap<>();
		HashMap<Character, long[]> binnedAndTotalNT = new HashMap<>();
		for (AnnotatedContig contig : sample.getContigs()) {
			char genome = contig.getName().charAt(0);
			long[] nt = binnedAndTotalNT.computeIfAbsent(genome, g -> new long[2]);
			nt[1] += contig.getLength();
			Bin bin = contig.getBin(binset);
			if (bin == binset.getUnbinned()) continue;
			nt[0] += contig.getLength();
			Bin other = binOfGenome.putIfAbsent(genome, bin);
			assertTrue(other == null || other == bin, "genome " + genome + " in two bins");
		}
		assertEquals(3, binset.getBins().size());
		assertEquals(3, new HashSet<>(binOfGenome.values()).size());
		for (long[] nt : binnedAndTotalNT.values()) {
			assertTrue(nt[0] >= 0.9 * nt[1], String.format("%d of %d nt binned", nt[0], nt[1]));
		}
	}

	/**
	 * 30 contigs of 1 to 15 kb from each of three genomes: second-order Markov chains of 35, 50
	 * and 65 % GC with their own random transitions, at coverage 8, 30 and 90 (10 % spread).
	 */
	private static void writeGenomeContigs(File file) throws Exception {
		Random random = new Random(7);
		double[] gc = {0.35, 0.5, 0.65};
		double[] coverage = {8, 30, 90};
		PrintWriter writer = new PrintWriter(file);
		for (int g = 0; g < 3; g++) {
			double[][] next = new double[16][4];
			for (int context = 0; context < 16; context++) {
				for (int b = 0; b < 4; b++) {
					next[context][b] = ((b == 1 || b == 2) ? gc[g] : 1 - gc[g]) * (0.5 + random.nextDouble());
				}
			}
			for (int c = 0; c < 30; c++) {
				int length = 1000 + random.nextInt(14000);
				StringBuilder seq = new StringBuilder();
				int context = random.nextInt(16);
				for (int i = 0; i < length; i++) {
					double[] p = next[context];
					double r = random.nextDouble() * (p[0] + p[1] + p[2] + p[3]);
					int b = 0;
					while (b < 3 && r >= p[b]) {
						r -= p[b];
						b++;
					}
					seq.append("ACGT".charAt(b));
					context = (context * 4 + b) & 15;
				}
				writer.println(String.format(Locale.US, ">%c_%d cov=%.2f", (char) ('A' + g), c, coverage[g] * Math.exp(0.1 * random.nextGaussian())));
				writer.println(seq);
			}
		}
		writer.close();
	}
}
