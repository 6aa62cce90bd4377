/*
 * Builds the three-genome test project once in a temporary folder, opens it in the started GUI and
 * runs the six modules that the binners read. The ordered tests then share the sample's auto bin
 * set: BIN_N4 runs first, BIN_COMBINED and BIN_POLISHER run next, and then the bin set table and
 * the exporter read the bins those runs left. The order annotations matter because later tests
 * read results that earlier tests produced. Tests 5 and 6 run BIN_N4 again with the
 * coverage-weight sweep switched on, and each switches it off again in its finally block.
 */
package org.ralrilin.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.ralrilin.TestProject;
import org.ralrilin.data.binner.Bin;
import org.ralrilin.data.binner.BinSet;
import org.ralrilin.data.sequence.AnnotatedContig;
import org.ralrilin.data.sequence.FastaFactory;
import org.ralrilin.data.sequence.FastaSeq;
import org.ralrilin.external.HMMprofileDB;
import org.ralrilin.gui.GuiActionFactory;
import org.ralrilin.gui.GuiController;
import org.ralrilin.gui.GuiTesting;
import org.ralrilin.gui.binner.BinSetTable;
import org.ralrilin.project.Sample;
import org.ralrilin.utils.Utils;

/**
 * Bins the contigs of the three genomes of TestProject, running the modules in the main window as
 * "Run module" in the Pipeline tab does, after the modules whose results the binners read.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BinningTest {

	@TempDir
	static File folder;
	static TestProject testProject;
	static GuiController controller;
	/**
	 * Tests call getAutoBinSet() on this sample each time they need bins rather than keeping a
	 * BinSet between runs.
	 */
	static Sample sample;

	@BeforeAll
	static void makeProject() throws Exception {
		testProject = TestProject.create(folder);
		controller = GuiTesting.start();
		GuiTesting.openProject(controller, folder);
		sample = controller.getContext().getSample();
		// These modules run in the order listed; run asserts that each one completes, so a failing
		// prerequisite stops the class setup and reports its status message.
		for (String name : new String[]{"COMPUTE_CONTIG_PROPERTIES", "PREDICT_TRNAS", "MAP_READS_TO_CONTIGS", "COMPUTE_N4",
				"SIX_FRAME_PROFILE_SEARCH", "COMPUTE_CONTIG_TAXON_DISTRO"}) {
			run(name);
		}
	}

	@Test
	@Order(1)
	void binN4PutsEachGenomeInABinOfItsOwn() throws Exception {
		run("BIN_N4");
		// The first binning: the N4 binner alone must already separate the three genomes.
		assertGenomesInBinsOfTheirOwn(sample.getAutoBinSet());
	}

	@Test
	@Order(2)
	void combinedAndPolisherKeepTheGenomesTogetherInBinsOfRealQuality() throws Exception {
		// Under the class's method ordering these run after test 1, and the genome check is then
		// repeated on whatever auto bin set they leave.
		run("BIN_COMBINED");
		run("BIN_POLISHER");
		assertGenomesInBinsOfTheirOwn(sample.getAutoBinSet());
		HMMprofileDB db = controller.getContext().getProject().getDefaultprofileDB();
		for (Bin bin : sample.getAutoBinSet().getBins()) {
			// A bin whose total profile extent over the project's default profile database is 0
			// fails, with the bin's name in the message.
			assertTrue(bin.getTotalProfileExtent(db) > 0, bin.getName() + " completeness");
		}
	}

	@Test
	@Order(3)
	void binSetTableListsTheBinsWithTheirQuality() throws Exception {
		// the bin set chosen in the main window's bin set selector
		SwingUtilities.invokeAndWait(() -> GuiActionFactory.get("setBinset").setContent(Sample.BINSET_ID_AUTOBINS));
		// Takes the first BinSetTable found under the main panel.
		BinSetTable table = GuiTesting.find(controller.getMainPanel(), BinSetTable.class).get(0);
		ArrayList<ArrayList<Object>> rows = new ArrayList<>();
		// Every cell is read on the event dispatch thread, where Swing components are meant to be
		// accessed.
		SwingUtilities.invokeAndWait(() -> {
			for (int row = 0; row < table.getRowCount(); row++) {
				ArrayList<Object> cells = new ArrayList<>();
				for (int col = 0; col < table.getColumnCount(); col++) {
					cells.add(table.getValueAt(row, col));
				}
				rows.add(cells);
			}
		});
		HMMprofileDB db = controller.getContext().getProfileDB();
		BinSet binset = sample.getAutoBinSet();
		assertEquals("Completeness", table.getColumnName(5));
		assertEquals("Duplicated", table.getColumnName(6));
		// the bins, then the unbinned contigs
		assertEquals(binset.getBins().size() + 1, rows.size());
		for (int row = 0; row < binset.getBins().size(); row++) {
			Bin bin = binset.getBins().get(row);
			assertEquals(bin.getDescription(), rows.get(row).get(0));
			// The cells hold text with one decimal, so the expected number is formatted the same
			// way: an extent of 0.9876 must show as "1.0".
			assertEquals(String.format("%.1f", bin.getTotalProfileExtent(db)), rows.get(row).get(5));
			assertEquals(String.format("%.1f", bin.getTotalProfileCopies(db)), rows.get(row).get(6));
		}
	}

	@Test
	@Order(4)
	void exporterWritesTheContigsOfEachBinAsFasta() throws Exception {
		BasicModule exporter = run("BIN_EXPORTER");
		File list = exporter.getFile("fileExportedBins");
		// The bin FASTA files sit in a folder next to the list file, named like the list up to its
		// last dot; a list named bins.txt gives a folder called bins in the same parent.
		File[] fastas = new File(list.getParentFile(), list.getName().substring(0, list.getName().lastIndexOf('.'))).listFiles();
		// One FASTA file is expected for each bin of the auto bin set.
		assertEquals(sample.getAutoBinSet().getBins().size(), fastas.length);
		int exported = 0;
		for (File fasta : fastas) {
			HashSet<TestProject.Genome> genomes = new HashSet<>();
			for (FastaSeq seq : FastaFactory.readFile(fasta)) {
				// Each record is mapped back to the generated contig of that name, so a file must
				// hold contigs of a single genome, each at its full length.
				genomes.add(testProject.getContig(seq.getName()).genome);
				assertEquals(testProject.getContig(seq.getName()).sequence.length(), seq.getLength());
				exported++;
			}
			assertEquals(1, genomes.size(), fasta.getName());
		}
		int binned = 0;
		for (AnnotatedContig contig : sample.getContigs()) {
			// Counts the contigs that are in a real bin; the unbinned pseudo-bin is compared by
			// identity. The exported records must equal that count.
			if (contig.getBin(sample.getAutoBinSet()) != sample.getAutoBinSet().getUnbinned()) binned++;
		}
		assertEquals(binned, exported);
		assertTrue(Utils.isFileReady(list));
	}

	@Test
	@Order(5)
	void binN4SweepsTheRelativeWeightOfCoverage() throws Exception {
		// Collects log messages from here until close, so the sweep's output can be checked
		// afterwards.
		GuiTesting.LogRecorder log = new GuiTesting.LogRecorder();
		// The option is switched on through a static action, and the finally block switches it off
		// even when the run fails, so later runs do not sweep.
		GuiActionFactory.get("setOptimizeN4covRelativeWeight").setContent(true);
		try {
			run("BIN_N4");
		} finally {
			GuiActionFactory.get("setOptimizeN4covRelativeWeight").setContent(false);
			log.close();
		}
		List<String> messages = log.messages();
		assertFalse(messages.stream().anyMatch(m -> m.startsWith("Error while binning/optimizing")));
		// The sweep's result table is found by the start of its header line; orElseThrow fails the
		// test if no such message was logged.
		String table = messages.stream().filter(m -> m.startsWith("0.00\t0.05\t0.10\t")).findFirst().orElseThrow();
		// a header of the 20 weights, then the counts of high, medium and partial quality bins
		String[] rows = table.split("\n");
		// A header plus three count rows makes 4 lines; each row has 20 tab-separated fields,
		// matching weights 0.00 to 0.95 in steps of 0.05.
		assertEquals(4, rows.length);
		for (String row : rows) {
			assertEquals(20, row.split("\t").length, row);
		}
	}

	@Test
	@Order(6)
	void stopDuringTheSweepCancelsItAndEndsItsTrials() throws Exception {
		// The module is only looked up here; it is started below through the same action the
		// Pipeline tab uses.
		BasicModule binN4 = controller.getContext().getProject().getModuleByName("BIN_N4", sample);
		GuiTesting.LogRecorder log = new GuiTesting.LogRecorder();
		GuiActionFactory.get("setOptimizeN4covRelativeWeight").setContent(true);
		// Filled by the polling loop with threads whose stack is inside
		// ModuleRunner$BinningTrial.call.
		HashSet<Thread> trialThreads = new HashSet<>();
		try {
			// runPipelineModule acts on the context's module, so the module is set first, on the
			// event dispatch thread.
			SwingUtilities.invokeAndWait(() -> controller.getContext().setModule(binN4));
			GuiTesting.perform("runPipelineModule");
			// stop it once the first trials run (the script's own thread only builds them)
			long end = System.currentTimeMillis() + 60000;
			// Scans the stacks of all live threads every 10 ms for up to 60 s, and stops as soon
			// as a trial thread has been seen.
			while (trialThreads.isEmpty() && System.currentTimeMillis() < end) {
				Thread.getAllStackTraces().forEach((thread, stack) -> {
					if (Arrays.stream(stack).anyMatch(f -> f.getClassName().endsWith("ModuleRunner$BinningTrial") && f.getMethodName().equals("call"))) {
						trialThreads.add(thread);
					}
				});
				Thread.sleep(10);
			}
			assertFalse(trialThreads.isEmpty());
			GuiTesting.perform("sequenceStopPipeline");
			// the trials that run end, and the threads that ran them with them
			for (Thread thread : trialThreads) {
				// Each seen thread gets up to 60 s to end; a thread that is still alive after that
				// fails the test, with its name in the message.
				thread.join(60000);
				assertFalse(thread.isAlive(), thread.getName());
			}
		} finally {
			GuiActionFactory.get("setOptimizeN4covRelativeWeight").setContent(false);
			log.close();
		}
		assertEquals(BasicModule.STATUS_CANCELLED, binN4.getStatus());
		// The sweep's result table, which test 5 found in the log, must not appear, because the
		// cancelled sweep never finished.
		assertFalse(log.messages().stream().anyMatch(m -> m.startsWith("0.00\t0.05\t0.10\t")));
		// closes the message on the ended wait that the window shows
		GuiTesting.waitForScript(controller);
		SwingUtilities.invokeAndWait(GuiTesting::closeDialogs);
	}

	/**
	 * Runs the sample's module as "Run module" in the Pipeline tab does and expects it completed.
	 */
	private static BasicModule run(String name) throws Exception {
		// The status message goes into the failure text, so a module error shows its cause.
		BasicModule module = GuiTesting.runModule(controller, name);
		assertEquals(BasicModule.STATUS_COMPLETED, module.getStatus(), name + ": " + module.getStatusMessage());
		return module;
	}

	/**
	 * One bin per genome, holding every contig of its genome.
	 */
	private static void assertGenomesInBinsOfTheirOwn(BinSet binset) {
		// Maps each genome to the bin of the first of its contigs seen; putIfAbsent returns the
		// bin stored earlier, and a different bin means the genome was split.
		HashMap<TestProject.Genome, Bin> binOfGenome = new HashMap<>();
		for (TestProject.Contig c : testProject.contigs) {
			Bin bin = sample.getContigHash().get(c.name).getBin(binset);
			assertTrue(bin != binset.getUnbinned(), c.name + " unbinned");
			Bin other = binOfGenome.putIfAbsent(c.genome, bin);
			assertTrue(other == null || other == bin, c.name + ": genome in two bins");
		}
		// Three bins in the set and three distinct bins among the genomes: together with the
		// checks above, no two genomes share a bin and there is no extra bin.
		assertEquals(3, binset.getBins().size());
		assertEquals(3, new HashSet<>(binOfGenome.values()).size());
	}
}
