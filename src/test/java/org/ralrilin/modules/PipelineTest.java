/*
 * Runs the analysis modules on one shared generated test project in a GUI that is started once.
 * The tests run in a fixed order, and later tests reuse earlier results through need, which runs
 * only the modules that have not completed yet. Tests 1 to 8 check each module's output against
 * the values TestProject generated, and check that reopening the project restores those values.
 * Tests 9 to 13 work on copies made by copyProject, so skipping, stopping, missing tools or an
 * altered profile database leave the shared output alone. openShared reopens the shared project
 * whenever another project is open.
 */
package org.ralrilin.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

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
import org.ralrilin.data.taxon.Taxon;
import org.ralrilin.data.tree.PhylogeneticTree;
import org.ralrilin.data.tree.TreeNode;
import org.ralrilin.external.HMMProfile;
import org.ralrilin.external.HMMProfileLinker;
import org.ralrilin.external.HMMprofileDB;
import org.ralrilin.gui.GuiActionFactory;
import org.ralrilin.gui.GuiContextEvent;
import org.ralrilin.gui.GuiContextListener;
import org.ralrilin.gui.GuiController;
import org.ralrilin.gui.GuiTesting;
import org.ralrilin.project.Project;
import org.ralrilin.project.Sample;
import org.ralrilin.utils.Utils;

/**
 * The analysis modules run from the Pipeline tab on the project of TestProject, one test a
 * module, each asserting what the module put into the sample's contigs.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class PipelineTest {

	/**
	 * Static, so one folder serves the whole class; it holds the shared project, its copies, logs
	 * and helper files.
	 */
	@TempDir
	static File tempDir;
	static TestProject testProject;
	static GuiController controller;

	@BeforeAll
	static void setUp() throws Exception {
		// The project goes into a subfolder, so the copies made later can sit beside it in
		// tempDir.
		testProject = TestProject.create(new File(tempDir, "project"));
		controller = GuiTesting.start();
	}

	/** Opens the shared project, unless it is open already. */
	private static Sample openShared() throws Exception {
		// Reopens when no project is open or when the open one lives in another folder, as after
		// tests that opened a copy.
		if (!controller.getContext().hasProject() || !controller.getContext().getProject().getProjectFolder().equals(testProject.folder)) {
			GuiTesting.openProject(controller, testProject.folder);
		}
		return controller.getContext().getSample();
	}

	/** Runs the sample's module as "Run module" in the Pipeline tab does and expects it completed. */
	private static BasicModule run(String name) throws Exception {
		BasicModule module = GuiTesting.runModule(controller, name);
		assertEquals(BasicModule.STATUS_COMPLETED, module.getStatus(), name + ": " + module.getStatusMessage());
		return module;
	}

	/** Runs those of the modules that have not completed yet. */
	private static void need(String... names) throws Exception {
		// Opening the shared project first makes the lookups below find that project's sample.
		openShared();
		for (String name : names) {
			BasicModule module = controller.getContext().getProject().getModuleByName(name, controller.getContext().getSample());
			// A module that completed in an earlier test is not run again.
			if (!module.hasCompleted()) {
				run(name);
			}
		}
	}

	private static AnnotatedContig contig(Sample sample, TestProject.Contig c) {
		// Looks the contig up by its generated name and fails, naming it, if the sample has no
		// such contig.
		AnnotatedContig contig = sample.getContigHash().get(c.name);
		assertNotNull(contig, c.name);
		return contig;
	}

	private static HMMprofileDB profileDB() {
		// The profile database named TestProject.PROFILE_DB in whichever project is open now, so
		// after a reopen it is that project's own database.
		return controller.getContext().getProject().getProfileDB(TestProject.PROFILE_DB);
	}

	@Test
	@Order(1)
	public void contigPropertiesFromProdigalAndHeaders() throws Exception {
		Sample sample = openShared();
		run("COMPUTE_CONTIG_PROPERTIES");
		assertEquals(testProject.contigs.size(), sample.getContigs().size());
		for (TestProject.Contig c : testProject.contigs) {
			AnnotatedContig contig = contig(sample, c);
			assertEquals(c.sequence.length(), contig.getLength());
			// GC must match within 0.01, the coverage from the assembly within 1e-9 and the coding
			// density within 3 points, while ORF counts must be exact.
			assertEquals(c.percentGC, contig.getPercentGC(), 0.01, c.name);
			assertEquals(c.genome.coverage, contig.getCoverage().get(0), 1e-9, c.name);
			assertEquals(c.genes, contig.getOrfCount(), c.name);
			assertEquals(c.codingPercent, contig.getCodingDensity(), 3, c.name);
		}
	}

	@Test
	@Order(2)
	public void transferRNAsFromAragorn() throws Exception {
		need("COMPUTE_CONTIG_PROPERTIES");
		Sample sample = controller.getContext().getSample();
		run("PREDICT_TRNAS");
		for (TestProject.Contig c : testProject.contigs) {
			// Each contig must have exactly the number of tRNAs the generator put into it.
			assertEquals(c.tRNAs, contig(sample, c).gettRNAs(), c.name);
		}
	}

	@Test
	@Order(3)
	public void readMappingGivesCoverageAndLinks() throws Exception {
		need("COMPUTE_CONTIG_PROPERTIES");
		Sample sample = controller.getContext().getSample();
		run("MAP_READS_TO_CONTIGS");
		// The project has 2 read sets, so after mapping each contig has 2 coverage values.
		assertEquals(2, controller.getContext().getProject().getReadsetCount());
		for (TestProject.Genome g : testProject.genomes) {
			for (int i = 0; i < g.contigs.size(); i++) {
				AnnotatedContig contig = contig(sample, g.contigs.get(i));
				assertEquals(2, contig.getCoverage().size());
				// the assembly's coverage stays, the read set's is that of the reads drawn
				assertEquals(g.coverage, contig.getCoverage().get(0), 1e-9, contig.getName());
				// A 15% tolerance: a genome generated at coverage 20 passes with a mapped value
				// from 17 to 23.
				assertEquals(g.coverage, contig.getCoverage().get(1), g.coverage * 0.15, contig.getName());
				// mates across the end of a contig link it with the next contig of its genome,
				// and with nothing else
				HashSet<String> linked = new HashSet<String>();
				for (AnnotatedContig other : contig.getMappedOverlap().keySet()) {
					linked.add(other.getName());
				}
				HashSet<String> expected = new HashSet<String>();
				// The first contig of a genome expects only the next contig, the last only the
				// previous one, and any middle contig both.
				if (i > 0) {
					expected.add(g.contigs.get(i - 1).name);
				}
				if (i < g.contigs.size() - 1) {
					expected.add(g.contigs.get(i + 1).name);
				}
				assertEquals(expected, linked, contig.getName());
			}
		}
	}

	@Test
	@Order(4)
	public void tetranucleotideVectorsOfEveryContig() throws Exception {
		openShared();
		BasicModule module = run("COMPUTE_N4");
		HashMap<String, float[]> vectors = new HashMap<String, float[]>();
		BufferedReader reader = new BufferedReader(new FileReader(module.getFile("fileContigN4vectors")));
		String line;
		while ((line = reader.readLine()) != null) {
			String[] words = line.split("\t");
			// Each line holds the contig name, its length and 136 values, the number of
			// tetranucleotides once each is merged with its reverse complement.
			assertEquals(2 + 136, words.length);
			assertEquals(testProject.getContig(words[0]).sequence.length(), Integer.parseInt(words[1]));
			float[] v = new float[136];
			for (int i = 0; i < 136; i++) {
				v[i] = Float.parseFloat(words[2 + i]);
			}
			vectors.put(words[0], v);
		}
		reader.close();
		assertEquals(testProject.contigs.size(), vectors.size());
		// the vector of each contig is nearest to that of another contig of its genome
		for (TestProject.Contig c : testProject.contigs) {
			TestProject.Contig nearest = null;
			double best = Double.MAX_VALUE;
			for (TestProject.Contig other : testProject.contigs) {
				if (other == c) {
					continue;
				}
				// Squared Euclidean distance; it is enough to compare distances, so no square root
				// is taken.
				double d = 0;
				for (int i = 0; i < 136; i++) {
					d += Math.pow(vectors.get(c.name)[i] - vectors.get(other.name)[i], 2);
				}
				if (d < best) {
					best = d;
					nearest = other;
				}
			}
			assertEquals(c.genome, nearest.genome, c.name);
		}
	}

	@Test
	@Order(5)
	public void profileHitsClassifiedByTaxon() throws Exception {
		need("COMPUTE_CONTIG_PROPERTIES");
		Sample sample = controller.getContext().getSample();
		run("SIX_FRAME_PROFILE_SEARCH");
		HMMprofileDB db = profileDB();
		// The database holds exactly one profile per entry of TestProject.PROFILES.
		assertEquals(TestProject.PROFILES.length, db.getProfiles().size());
		for (TestProject.Contig c : testProject.contigs) {
			Map<HMMProfile, HMMProfileLinker> hits = contig(sample, c).getHMMProfiles(db);
			// A contig that was generated without a profile must get no hits at all.
			if (c.profile == null) {
				assertTrue(hits.isEmpty(), c.name + " " + hits.keySet());
				continue;
			}
			// Otherwise there is exactly one hit, on the generated profile, and it is classified
			// to the taxon of the contig's genome.
			assertEquals(1, hits.size(), c.name);
			HMMProfileLinker linker = hits.get(db.getProfile(c.profile));
			assertNotNull(linker, c.name);
			assertNotNull(linker.getTaxon(), c.name);
			assertEquals(c.genome.taxonID, linker.getTaxon().getTaxonID(), c.name);
		}
	}

	@Test
	@Order(6)
	public void taxonDistributionFromDiamond() throws Exception {
		need("COMPUTE_CONTIG_PROPERTIES");
		Sample sample = controller.getContext().getSample();
		run("COMPUTE_CONTIG_TAXON_DISTRO");
		for (TestProject.Contig c : testProject.contigs) {
			AnnotatedContig contig = contig(sample, c);
			// 1 kb fragments from the start of the contig, the last one longer than 500 nt
			assertEquals(c.sequence.length() / 1000 + (c.sequence.length() % 1000 > 500 ? 1 : 0), contig.getFragmentCount(), c.name);
			// Every fragment must have a DIAMOND hit.
			assertEquals(contig.getFragmentCount(), contig.getFragmentWithHitCount(), c.name);
			assertEquals(c.genome.taxonID, contig.getTopTaxon().getTaxonID(), c.name);
			assertEquals(c.genome.species, contig.getFormattedTaxonAtRank()[Taxon.SPECIES].taxonStr, c.name);
		}
	}

	@Test
	@Order(7)
	public void geneTreeOfTheBins() throws Exception {
		need("COMPUTE_CONTIG_PROPERTIES", "MAP_READS_TO_CONTIGS", "COMPUTE_N4", "SIX_FRAME_PROFILE_SEARCH", "BIN_N4");
		Sample sample = controller.getContext().getSample();
		run("MAKE_GENE_TREE");
		// The auto bin set keeps one tree per profile database.
		PhylogeneticTree tree = sample.getAutoBinSet().getTrees().get(profileDB());
		assertNotNull(tree);
		HashSet<Integer> taxa = new HashSet<Integer>();
		HashSet<Bin> bins = new HashSet<Bin>();
		for (TreeNode leaf : tree.getAllLeaves()) {
			// Leaves carry either a reference taxon or a bin; each kind is collected separately.
			if (leaf.getTaxon() != null) {
				taxa.add(leaf.getTaxon().getTaxonID());
			}
			if (leaf.getBin() != null) {
				bins.add(leaf.getBin());
			}
		}
		assertEquals(4, taxa.size(), taxa.toString());
		// Every bin of the auto bin set appears among the leaves.
		assertEquals(sample.getAutoBinSet().getBins().size(), bins.size());
		// each bin is the sister of the reference taxon of the genome of its contigs
		for (TreeNode leaf : tree.getAllLeaves()) {
			if (leaf.getBin() == null) {
				continue;
			}
			HashSet<Integer> genomeTaxa = new HashSet<Integer>();
			for (TestProject.Contig c : testProject.contigs) {
				if (contig(sample, c).getBin(sample.getAutoBinSet()) == leaf.getBin()) {
					genomeTaxa.add(c.genome.taxonID);
				}
			}
			assertEquals(1, genomeTaxa.size(), leaf.getName());
			// The leaf's parent must have one other child, which must carry the taxon of the
			// genome whose contigs fill the bin.
			ArrayList<TreeNode> sisters = new ArrayList<TreeNode>(leaf.getParent().getChildren());
			sisters.remove(leaf);
			assertEquals(1, sisters.size(), leaf.getName());
			assertNotNull(sisters.get(0).getTaxon(), leaf.getName());
			assertEquals(genomeTaxa.iterator().next(), sisters.get(0).getTaxon().getTaxonID(), leaf.getName());
		}
		// the Genes tab shows it
		assertEquals(tree, controller.getContext().getTree());
	}

	@Test
	@Order(8)
	public void completedModulesLoadTheirResultsWhenTheProjectIsOpenedAgain() throws Exception {
		String[] modules = {"COMPUTE_CONTIG_PROPERTIES", "PREDICT_TRNAS", "MAP_READS_TO_CONTIGS", "COMPUTE_N4", "SIX_FRAME_PROFILE_SEARCH",
				"COMPUTE_CONTIG_TAXON_DISTRO", "BIN_N4", "MAKE_GENE_TREE"};
		// Makes sure every listed module has completed before the project is reopened.
		need(modules);
		// Opens the same folder again, so the results checked below are those loaded from the
		// module output files.
		GuiTesting.openProject(controller, testProject.folder);
		Project project = controller.getContext().getProject();
		Sample sample = controller.getContext().getSample();
		for (String name : modules) {
			assertEquals(BasicModule.STATUS_COMPLETED, project.getModuleByName(name, sample).getStatus(), name);
		}
		HMMprofileDB db = profileDB();
		for (TestProject.Contig c : testProject.contigs) {
			AnnotatedContig contig = contig(sample, c);
			assertEquals(c.percentGC, contig.getPercentGC(), 0.01, c.name);
			assertEquals(c.genes, contig.getOrfCount(), c.name);
			assertEquals(c.genome.coverage, contig.getCoverage().get(0), 1e-9, c.name);
			assertEquals(c.genome.coverage, contig.getCoverage().get(1), c.genome.coverage * 0.15, c.name);
			// Read links survive the reload, not only the coverage values.
			assertFalse(contig.getMappedOverlap().isEmpty(), c.name);
			assertEquals(c.tRNAs, contig.gettRNAs(), c.name);
			assertEquals(c.genome.species, contig.getFormattedTaxonAtRank()[Taxon.SPECIES].taxonStr, c.name);
			if (c.profile != null) {
				assertEquals(c.genome.taxonID, contig.getHMMProfiles(db).get(db.getProfile(c.profile)).getTaxon().getTaxonID(), c.name);
			}
			assertNotNull(contig.getBin(sample.getAutoBinSet()), c.name);
		}
		// The tree is loaded back with all of its leaves, not only the bins.
		assertEquals(7, sample.getAutoBinSet().getTrees().get(db).getAllLeaves().size());
	}

	/** A copy of the shared project's input and databases (and output, if asked) */
	private static File copyProject(String name, boolean withOutput) throws Exception {
		File copy = new File(tempDir, name);
		// The output folder is copied only when asked, so a copy without it starts with no module
		// results.
		for (String folder : withOutput ? new String[]{"input", "databases", "output"} : new String[]{"input", "databases"}) {
			Path source = new File(testProject.folder, folder).toPath();
			// Files.walk visits the source folder first and each directory before its contents;
			// relativizing the source itself gives an empty path, so the target folder is created
			// before any file is copied into it.
			try (Stream<Path> paths = Files.walk(source)) {
				for (Path path : (Iterable<Path>) paths::iterator) {
					Path target = copy.toPath().resolve(folder).resolve(source.relativize(path));
					if (Files.isDirectory(path)) {
						Files.createDirectories(target);
					} else {
						// Files.copy throws if the target exists, so each copy name may be used
						// only once in a run.
						Files.copy(path, target);
					}
				}
			}
		}
		return copy;
	}

	private static void waitFor(BooleanSupplier condition, String what) throws Exception {
		// Polls every 20 ms and fails with the given description after 120 s.
		long end = System.currentTimeMillis() + 120000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	/**
	 * Runs the pipeline as the Pipeline tab's run button does.
	 *
	 * @return counted down when the background work has ended: the runner tells the context
	 *         (ALL_CHANGE) when it ends, while the active script is cleared as soon as the worker
	 *         is cancelled
	 */
	private static CountDownLatch runPipeline() throws Exception {
		CountDownLatch ended = new CountDownLatch(1);
		GuiContextListener listener = new GuiContextListener() {
			// Any ALL_CHANGE event counts down the latch; the listener removes itself later
			// through invokeLater rather than from inside contextChanged.
			public void contextChanged(GuiContextEvent ev) {
				if (ev.allChange()) {
					ended.countDown();
					SwingUtilities.invokeLater(() -> controller.getContext().removeListener(this));
				}
			}
		};
		// The listener is added before the run starts, so the run's end event cannot come before
		// it is registered.
		SwingUtilities.invokeAndWait(() -> controller.getContext().addListener(listener));
		GuiTesting.perform("runPipeline");
		return ended;
	}

	/** Stops the pipeline as the Pipeline tab's stop button does and waits until it has ended. */
	private static void stopPipeline(CountDownLatch ended) throws Exception {
		GuiTesting.perform("sequenceStopPipeline");
		// Waits up to 120 s for the end event, then for the script to be cleared, so the next test
		// starts with no work running.
		assertTrue(ended.await(120, TimeUnit.SECONDS), "the pipeline did not stop");
		GuiTesting.waitForScript(controller);
	}

	@Test
	@Order(9)
	public void skipMarksTheRunningModuleSkippedAndTheRunGoesOn() throws Exception {
		// A copy without output, so every module has to run from the start.
		GuiTesting.openProject(controller, copyProject("skip", false));
		Project project = controller.getContext().getProject();
		Sample sample = controller.getContext().getSample();
		BasicModule properties = project.getModuleByName("COMPUTE_CONTIG_PROPERTIES", sample);
		BasicModule tRNAs = project.getModuleByName("PREDICT_TRNAS", sample);
		CountDownLatch ended = runPipeline();
		// The skip is sent only once the module is running.
		waitFor(() -> properties.getStatus() == BasicModule.STATUS_RUNNING, "the contig properties to run");
		GuiTesting.perform("skipPipelineModule");
		// The run goes on with PREDICT_TRNAS, which must complete after the skip.
		waitFor(() -> tRNAs.getStatus() == BasicModule.STATUS_COMPLETED, "the next module to complete");
		assertEquals(BasicModule.STATUS_SKIPPED, properties.getStatus());
		// The skipped module leaves no ready contig properties file.
		assertFalse(Utils.isFileReady(properties.getFile("fileContigProperties")));
		// the rest of the run is not needed: stop it once the next module runs (a stop before a
		// module has set itself running is lost)
		BasicModule mapping = project.getModuleByName("MAP_READS_TO_CONTIGS", sample);
		waitFor(() -> mapping.getStatus() == BasicModule.STATUS_RUNNING, "the read mapping to run");
		stopPipeline(ended);
	}

	@Test
	@Order(10)
	public void stopCancelsTheRunningModuleAndTheRun() throws Exception {
		GuiTesting.openProject(controller, copyProject("stop", false));
		Project project = controller.getContext().getProject();
		Sample sample = controller.getContext().getSample();
		BasicModule properties = project.getModuleByName("COMPUTE_CONTIG_PROPERTIES", sample);
		// Recording starts before the run, so the ORF prediction message cannot be missed.
		GuiTesting.LogRecorder log = new GuiTesting.LogRecorder();
		CountDownLatch ended = runPipeline();
		// stop it when the log shows the ORF prediction running (a stop while the module checks
		// for prodigal makes it go on without)
		waitFor(() -> log.messages().contains("Performing parallel ORF prediction with prodigal ..."), "the ORF prediction to run");
		// The recorder is closed before the stop, since only that one message was needed.
		log.close();
		stopPipeline(ended);
		assertEquals(BasicModule.STATUS_CANCELLED, properties.getStatus());
		assertFalse(Utils.isFileReady(properties.getFile("fileContigProperties")));
		// the modules after it did not run
		for (BasicModule module : project.getModules().subList(project.getModules().indexOf(properties) + 1, project.getModules().size())) {
			assertEquals(BasicModule.STATUS_SCHEDULED, module.getStatus(), module.getName());
		}
		// the program goes on
		run("COMPUTE_N4");
	}

	@Test
	@Order(11)
	public void moduleWithoutItsToolEndsInErrorAndTheProgramGoesOn() throws Exception {
		// The shared project gets contig properties first, so the copy with output starts from
		// them.
		need("COMPUTE_CONTIG_PROPERTIES");
		File copy = copyProject("missing-tool", true);
		// An empty folder used as the child process's whole PATH, so no external tool can be
		// found.
		File emptyPath = new File(tempDir, "no-tools");
		emptyPath.mkdirs();
		// the program in a JVM of its own, with a PATH that holds no tools
		ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), WithoutTools.class.getName(), copy.getPath());
		builder.environment().put("PATH", emptyPath.getPath());
		File output = new File(tempDir, "missing-tool.log");
		builder.redirectErrorStream(true).redirectOutput(output);
		Process process = builder.start();
		// Waits up to 120 s and kills the process otherwise; the log is read before the ended
		// assertion, so a timeout still shows the output.
		boolean ended = process.waitFor(120, TimeUnit.SECONDS);
		if (!ended) {
			process.destroyForcibly().waitFor();
		}
		String log = Files.readString(output.toPath());
		assertTrue(ended, log);
		// PREDICT_TRNAS must fail because aragorn cannot be started, and COMPUTE_N4, which needs
		// no tool, must still complete in the same process.
		assertTrue(log.contains("Status PREDICT_TRNAS: Error!"), log);
		assertTrue(log.contains("Cannot run program \"aragorn\""), log);
		assertTrue(log.contains("Status COMPUTE_N4: Completed"), log);
	}

	@Test
	@Order(12)
	public void profileHitLosingAnOverlapKeepsTheProfilesHitsOnOtherContigs() throws Exception {
		need("COMPUTE_CONTIG_PROPERTIES", "SIX_FRAME_PROFILE_SEARCH");
		Sample shared = controller.getContext().getSample();
		HMMProfile famA = profileDB().getProfile("SynFamA");
		// the genome whose SynFamA hit scores highest, the first of the profile's hits
		TestProject.Genome first = testProject.genomes.stream()
				.max(Comparator.comparingDouble(g -> contig(shared, g.contigs.get(0)).getHMMProfiles(profileDB()).get(famA).getScore())).get();
		// a profile of that genome's reference SynFamA protein alone beats SynFamA on its contig
		File copy = copyProject("overlap", true);
		File databases = new File(copy, "databases");
		List<String> references = Files.readAllLines(new File(databases, "profiles.fasta/SynFamA.fasta").toPath());
		// Takes the line after the first header that starts with > followed by the genome's taxon
		// ID and ~, which is the sequence when it is written on one line.
		String member = references.get(references.indexOf(references.stream().filter(l -> l.startsWith(">" + first.taxonID + "~")).findFirst().get()) + 1);
		File alignment = new File(tempDir, "SynFamAx.sto");
		// A one-sequence Stockholm alignment whose ID line names the new profile SynFamAx.
		Files.writeString(alignment.toPath(), "# STOCKHOLM 1.0\n#=GF ID SynFamAx\nmember " + member + "\n//\n");
		File single = new File(tempDir, "SynFamAx.hmm");
		// hmmbuild must exit with 0; its report is discarded.
		assertEquals(0, new ProcessBuilder("hmmbuild", "--amino", single.getPath(), alignment.getPath()).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
		// listed first, so that its hits are in place when those of SynFamA come
		File profiles = new File(databases, TestProject.PROFILE_DB);
		// Prepends the new profile to the copy's profile database file, leaving the shared
		// project's file unchanged.
		Files.writeString(profiles.toPath(), Files.readString(single.toPath()) + Files.readString(profiles.toPath()));
		GuiTesting.openProject(controller, copy);
		Sample sample = controller.getContext().getSample();
		run("SIX_FRAME_PROFILE_SEARCH");
		for (TestProject.Genome g : testProject.genomes) {
			HashSet<String> held = new HashSet<String>();
			for (HMMProfile profile : contig(sample, g.contigs.get(0)).getHMMProfiles(profileDB()).keySet()) {
				held.add(profile.getPfamName());
			}
			// The chosen genome's first contig must hold only SynFamAx, and every other genome's
			// first contig must still hold only SynFamA.
			assertEquals(Set.of(g == first ? "SynFamAx" : "SynFamA"), held, g.species);
		}
	}

	@Test
	@Order(13)
	public void geneTreesOfAutobinsAndShortlistHoldTheBinsOfTheirOwnSet() throws Exception {
		need("COMPUTE_CONTIG_PROPERTIES", "MAP_READS_TO_CONTIGS", "COMPUTE_N4", "SIX_FRAME_PROFILE_SEARCH", "BIN_N4");
		GuiTesting.openProject(controller, copyProject("trees", true));
		Sample sample = controller.getContext().getSample();
		// shortlistAllBins runs as a script, so the test waits for that script before reading the
		// shortlist.
		GuiTesting.perform("shortlistAllBins");
		GuiTesting.waitForScript(controller);
		assertFalse(sample.getShortlist().getBins().isEmpty());
		run("MAKE_GENE_TREE");
		for (BinSet binset : new BinSet[]{sample.getAutoBinSet(), sample.getShortlist()}) {
			int binLeaves = 0;
			// Leaves without a taxon are bins, and each must be named after its own bin set
			// followed by |.
			for (TreeNode leaf : binset.getTrees().get(profileDB()).getAllLeaves()) {
				if (leaf.getTaxon() == null) {
					assertTrue(leaf.getName().startsWith(binset.getName() + "|"), leaf.getName());
					binLeaves++;
				}
			}
			// The number of bin leaves must equal the number of bins in that set.
			assertEquals(binset.getBins().size(), binLeaves, binset.getName());
		}
	}

	@Test
	@Order(14)
	public void toolsRunWithATemporaryFolderWhosePathHoldsASpace() throws Exception {
		need("COMPUTE_CONTIG_PROPERTIES");
		Sample sample = controller.getContext().getSample();
		File temp = new File(tempDir, "temp folder");
		temp.mkdirs();
		// A temp folder whose name holds a space; resetContent in the finally block restores the
		// default folder for later tests.
		GuiActionFactory.get("setTempFolder").setContent(temp);
		try {
			run("COMPUTE_CONTIG_TAXON_DISTRO");
		} finally {
			GuiActionFactory.get("setTempFolder").resetContent();
		}
		for (TestProject.Contig c : testProject.contigs) {
			// Each contig must still get a top taxon, the one of its genome.
			assertNotNull(contig(sample, c).getTopTaxon(), c.name);
			assertEquals(c.genome.taxonID, contig(sample, c).getTopTaxon().getTaxonID(), c.name);
		}
	}

	/** Opens the project of args[0], runs PREDICT_TRNAS (aragorn) and COMPUTE_N4 and prints their status. */
	public static class WithoutTools {
		public static void main(String[] args) throws Exception {
			GuiController controller = GuiTesting.start();
			GuiTesting.openProject(controller, new File(args[0]));
			for (String name : new String[]{"PREDICT_TRNAS", "COMPUTE_N4"}) {
				System.out.println("Status " + name + ": " + GuiTesting.runModule(controller, name).getStatusMessage());
			}
			System.exit(0);
		}
	}
}
