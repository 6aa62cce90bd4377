/*
 * Drives the main window through GuiTesting to make, open, save and switch projects, then checks
 * the resulting Project, the context and the action values. makeInputs writes a seeded random
 * genome cut into two assemblies, one pair of read files and a profile built by running hmmbuild.
 * makeProject copies those into an input and databases layout that the open tests load. Each test
 * starts its own controller, answers the dialogs with answerChooser, answerInput or answerOption,
 * and waits for the project or script before asserting. hmmbuild, and for checkDependencies every
 * tool it lists, must be on the PATH.
 */
package org.ralrilin.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.event.MouseWheelEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.ralrilin.data.taxon.Taxon;
import org.ralrilin.gui.GuiActionFactory;
import org.ralrilin.gui.GuiController;
import org.ralrilin.gui.GuiTesting;
import org.ralrilin.gui.modules.ModuleTable;
import org.ralrilin.modules.BasicModule;
import org.ralrilin.modules.ModuleRunner;

/**
 * Projects made, opened, saved and chosen from the main window.
 */
public class ProjectTest {

	/**
	 * A fresh folder for each test, which JUnit deletes afterwards, so one test can build several
	 * projects under it.
	 */
	@TempDir
	File temp;

	/** Two assemblies, paired reads and an HMMER3 profile file built with hmmbuild. */
	static File makeInputs(File folder) throws Exception {
		// Seed 1 makes the genome and the read positions the same on every run, so the written
		// files repeat exactly.
		Random random = new Random(1);
		folder.mkdirs();
		StringBuilder genome = new StringBuilder();
		for (int i = 0; i < 12000; i++) {
			genome.append("ACGT".charAt(random.nextInt(4)));
		}
		// Both assemblies cut the same 12000 bases differently. first.fasta splits at 6000 into
		// two 6000-base contigs. second.fasta holds bases 3000 to 11999 (9000) and then 0 to 2999
		// (3000). Each header carries a _cov_ number.
		Files.writeString(new File(folder, "first.fasta").toPath(), ">c1_cov_10\n" + genome.substring(0, 6000) + "\n>c2_cov_12\n" + genome.substring(6000) + "\n");
		Files.writeString(new File(folder, "second.fasta").toPath(), ">d1_cov_30\n" + genome.substring(3000) + "\n>d2_cov_31\n" + genome.substring(0, 3000) + "\n");
		StringBuilder r1 = new StringBuilder(), r2 = new StringBuilder();
		// 50 pairs. With p below 11000 the mate spans p+400 to p+500, at most 11499, so it stays
		// inside the 12000-base genome. Both mates come from the forward strand, and every quality
		// is I.
		for (int i = 0; i < 50; i++) {
			int p = random.nextInt(11000);
			r1.append("@r").append(i).append("/1\n").append(genome, p, p + 100).append("\n+\n").append("I".repeat(100)).append('\n');
			r2.append("@r").append(i).append("/2\n").append(genome, p + 400, p + 500).append("\n+\n").append("I".repeat(100)).append('\n');
		}
		Files.writeString(new File(folder, "reads_1.fastq").toPath(), r1);
		Files.writeString(new File(folder, "reads_2.fastq").toPath(), r2);
		StringBuilder alignment = new StringBuilder("# STOCKHOLM 1.0\n");
		// Row s drops the first s letters of the 27-letter protein and appends the last s letters
		// of MKVL. For example, s=2 gives VLAAG through LQY followed by VL. All four rows stay 27
		// long, as Stockholm rows must be of equal length.
		for (int s = 0; s < 4; s++) {
			alignment.append("s").append(s).append(' ').append("MKVLAAGIWDELRKHGSTPAEFVNLQY".substring(s)).append("MKVL".substring(4 - s)).append('\n');
		}
		File sto = new File(folder, "profile.sto");
		Files.writeString(sto.toPath(), alignment.append("//\n"));
		// -n names the profile PF00001.1 inside profiles.hmm. The merged output is read to the end
		// before waitFor so a full pipe cannot stall hmmbuild, and a nonzero exit fails the test.
		Process p = new ProcessBuilder("hmmbuild", "-n", "PF00001.1", new File(folder, "profiles.hmm").getPath(), sto.getPath()).redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor());
		return folder;
	}

	static File makeProject(File folder) throws Exception {
		// Only the four sequence files go to input and the profile to databases. No output folder
		// is made, so openProjectFromTheToolbar can see it created by opening.
		File inputs = makeInputs(new File(folder, "files"));
		File input = new File(folder, "project/input");
		File databases = new File(folder, "project/databases");
		input.mkdirs();
		databases.mkdirs();
		for (String name : new String[]{"first.fasta", "second.fasta", "reads_1.fastq", "reads_2.fastq"}) {
			Files.copy(new File(inputs, name).toPath(), new File(input, name).toPath());
		}
		Files.copy(new File(inputs, "profiles.hmm").toPath(), new File(databases, "profiles.hmm").toPath());
		return new File(folder, "project");
	}

	@Test
	public void newProjectFromTheToolbar() throws Exception {
		File inputs = makeInputs(new File(temp, "files"));
		File folder = new File(temp, "new");
		GuiController controller = GuiTesting.start();
		GuiTesting.performLater("sequenceStartNewProject");
		// The five chooser answers are, in order, the assembly, the new project folder, the first
		// reads, their mate, and null for the last chooser.
		GuiTesting.answerChooser(new File(inputs, "first.fasta"));
		GuiTesting.answerChooser(folder);
		GuiTesting.answerChooser(new File(inputs, "reads_1.fastq"));
		GuiTesting.answerChooser(new File(inputs, "reads_2.fastq"));
		GuiTesting.answerChooser(null);
		GuiTesting.waitForProject(controller);
		// The new folder must get a databases directory and an unchanged copy of the assembly
		// under input, and reads_2 must become the mate of reads_1.
		assertTrue(new File(folder, "databases").isDirectory());
		assertEquals(Files.readString(new File(inputs, "first.fasta").toPath()), Files.readString(new File(folder, "input/first.fasta").toPath()));
		Project project = controller.getContext().getProject();
		assertEquals("first.fasta", project.getSamples().get(0).getName());
		assertEquals(new File(folder, "input/reads_2.fastq"), project.getReadSet("reads_1.fastq").getReadMateFile());
	}

	@Test
	public void openProjectFromTheToolbar() throws Exception {
		File folder = makeProject(temp);
		GuiController controller = GuiTesting.start();
		GuiTesting.performLater("sequenceOpenProject");
		GuiTesting.answerChooser(folder);
		GuiTesting.waitForProject(controller);
		Project project = controller.getContext().getProject();
		// Two samples, one per assembly; the read set count is expected to be 2 with the two fastq
		// files present.
		assertEquals(2, project.getSampleCount());
		assertEquals(2, project.getReadsetCount());
		assertEquals(new File(folder, "input/reads_2.fastq"), project.getReadSet("reads_1.fastq").getReadMateFile());
		assertEquals("profiles.hmm", controller.getContext().getProfileDB().getName());
		// 25 modules are expected, written as 1 + 2 * 12 with two samples loaded, and the module
		// table must show one row for each.
		assertEquals(1 + 2 * 12, project.getModules().size());
		ModuleTable table = GuiTesting.find(controller.getMainPanel(), ModuleTable.class).get(0);
		assertEquals(project.getModules().size(), table.getRowCount());
		// The output folder, absent from makeProject's layout, must exist after opening.
		assertTrue(new File(folder, "output").isDirectory());
	}

	@Test
	@Timeout(60)
	public void openProjectWithAnEmptyFileAndReadNamesEndingInASpace() throws Exception {
		// An empty extra file in input and read names such as r0/1 followed by a space must
		// neither add a sample nor break the mate pairing. The 60-second timeout fails the test if
		// opening hangs on them.
		File folder = makeProject(temp);
		Files.writeString(new File(folder, "input/notes.txt").toPath(), "");
		File reads = new File(folder, "input/reads_1.fastq");
		Files.writeString(reads.toPath(), Files.readString(reads.toPath()).replace("/1\n", "/1 \n"));
		GuiController controller = GuiTesting.start();
		GuiTesting.openProject(controller, folder);
		Project project = controller.getContext().getProject();
		assertEquals(2, project.getSampleCount());
		assertEquals(new File(folder, "input/reads_2.fastq"), project.getReadSet("reads_1.fastq").getReadMateFile());
	}

	@Test
	public void changedSettingSurvivesSaveAndReopen() throws Exception {
		File folder = makeProject(new File(temp, "a"));
		File other = makeProject(new File(temp, "b"));
		GuiController controller = GuiTesting.start();
		GuiTesting.openProject(controller, folder);
		Project project = controller.getContext().getProject();

		// typed into the module's menu: a whole number that isn't one is shown as an error and
		// the old value stays; a decimal that isn't one becomes 0
		Sample sample = project.getSamples().get(0);
		// invokeLater, not invokeAndWait: the click opens a modal input dialog on the event
		// thread, and this thread must stay free to answer it, whereas waiting would block until
		// the dialog closed.
		SwingUtilities.invokeLater(() -> parameterItem(project.getModuleByName("COMPUTE_CONTIG_PROPERTIES", sample), "Average read length").doClick());
		GuiTesting.answerInput("abc");
		// answerOption closes the error dialog and returns its message, which must quote the typed
		// abc; 150 is the length the setting held before.
		assertTrue(GuiTesting.answerOption(JOptionPane.OK_OPTION).toString().contains("abc"));
		assertEquals(150, GuiActionFactory.get("setAverageReadLength").getContent());
		SwingUtilities.invokeLater(() -> parameterItem(project.getModuleByName("BIN_N4", sample), "Relative weight of coverage").doClick());
		GuiTesting.answerInput("abc");
		// No error dialog is answered for this input, so the test only waits for the script and
		// then expects 0.0.
		GuiTesting.waitForScript(controller);
		assertEquals(Double.valueOf(0), GuiActionFactory.get("setN4covRelativeWeight").getContent());

		// Set through the action itself and then saved; the project XML must name setHMMevalue for
		// the value to come back on reopening.
		GuiActionFactory.get("setHMMevalue").setContent(Double.valueOf(0.001));
		GuiTesting.perform("saveProject");
		GuiTesting.waitForScript(controller);
		assertTrue(Files.readString(new File(folder, "ralrilin-project.xml").toPath()).contains("setHMMevalue"));

		// another project opened in the same window starts from the defaults
		GuiTesting.openProject(controller, other);
		// The defaults 1e-5 and 0.3 show that neither the 0.001 nor the 0 carried over to the
		// other project; reopening the first project must restore 0.001 from its XML.
		assertEquals(1e-5, (Double) GuiActionFactory.get("setHMMevalue").getContent(), 1e-12);
		assertEquals(0.3, (Double) GuiActionFactory.get("setN4covRelativeWeight").getContent(), 1e-12);
		GuiTesting.openProject(controller, folder);
		assertEquals(0.001, (Double) GuiActionFactory.get("setHMMevalue").getContent(), 1e-12);
	}

	/** The entry of a module's menu, as the Pipeline tab's right-click shows it, for the parameter. */
	private static JMenuItem parameterItem(BasicModule module, String descr) {
		// getItem returns null for entries that are not JMenuItems, such as separators, so those
		// are skipped. The description is matched as a prefix, so text after it in the label does
		// not matter. Null comes back when nothing matches.
		JMenu menu = new JMenu();
		GuiActionFactory.get("popupModuleOptions").fillMenu(menu, module, true);
		for (int i = 0; i < menu.getItemCount(); i++) {
			if (menu.getItem(i) != null && menu.getItem(i).getText().startsWith(descr)) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	@Test
	public void folderWithoutInputShowsTheError() throws Exception {
		GuiController controller = GuiTesting.start();
		// temp is empty, so the chosen folder has no input directory.
		GuiActionFactory.get("setProjectFileForLoad").setContent(temp);
		GuiTesting.perform("openProject");
		Object message = GuiTesting.answerOption(JOptionPane.OK_OPTION);
		GuiTesting.waitForScript(controller);
		// The error must reach a dialog, no project may be set, and the window must stay open.
		assertTrue(message.toString().startsWith("Error: missing dir with input files"), message.toString());
		assertNull(controller.getContext().getProject());
		assertTrue(controller.getWindow().isShowing());
	}

	@Test
	public void checkDependenciesListsEachTool() throws Exception {
		GuiController controller = GuiTesting.start();
		GuiTesting.perform("checkDependencies");
		GuiTesting.waitForScript(controller);
		Frame dependencies = GuiTesting.waitForFrame(f -> "Dependencies".equals(f.getTitle()));
		String text = GuiTesting.find(dependencies, JTextArea.class).get(0).getText();
		// The frame is disposed right after its text is read, before any assertion can fail.
		dependencies.dispose();
		// checkExternal must report false for a program that does not exist, which gives the OK
		// lines below their meaning.
		ModuleRunner runner = new ModuleRunner(GuiActionFactory.get("checkDependencies"));
		assertFalse(runner.checkExternal(runner.makeCmd("no-such-tool", "-h"), "Usage", true));
		// Each listed tool must show as name: OK in the Dependencies text, so all of them must be
		// installed.
		for (String tool : new String[]{"Prodigal", "Diamond", "HMMER", "BBMap", "Batik", "Aragorn", "MAFFT", "Fasttree", "USearch"}) {
			assertTrue(text.contains(tool + ": OK"), text);
		}
	}

	@Test
	public void choosersSetTheContext() throws Exception {
		File folder = makeProject(temp);
		GuiController controller = GuiTesting.start();
		GuiTesting.openProject(controller, folder);
		Project project = controller.getContext().getProject();

		JMenu menu = new JMenu();
		GuiActionFactory.get("popupSampleOptions").fillMenu(menu);
		// The first entry of the filled menu is a submenu with one item per sample. Clicking item
		// 1 through invokeAndWait selects the second sample before the asserts run.
		JMenu samples = (JMenu) menu.getItem(0);
		assertEquals(2, samples.getItemCount());
		SwingUtilities.invokeAndWait(() -> samples.getItem(1).doClick());
		assertEquals(project.getSamples().get(1), controller.getContext().getSample());
		JButton sampleButton = button(controller, "popupSampleOptions");
		assertEquals("second.fasta", sampleButton.getText());

		JButton taxonButton = button(controller, "popupTaxonOptions");
		// A unit-scroll wheel event with rotation -2 on the taxon button changes the rank; the
		// result expected is rank 4, labelled order.
		SwingUtilities.invokeAndWait(() -> taxonButton.dispatchEvent(new MouseWheelEvent(taxonButton, MouseWheelEvent.MOUSE_WHEEL, 0, 0, 1, 1, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -2)));
		assertEquals(4, controller.getContext().getTaxonRank());
		assertEquals("order", taxonButton.getText());

		menu = new JMenu();
		GuiActionFactory.get("popupReadsetOptions").fillMenu(menu);
		// Item 1 of the read set submenu is expected to select read set ID 1, labelled
		// reads_1.fastq.
		JMenuItem reads = ((JMenu) menu.getItem(0)).getItem(1);
		SwingUtilities.invokeAndWait(() -> reads.doClick());
		assertEquals(1, controller.getContext().getReadSetID1());
		assertEquals("reads_1.fastq", button(controller, "popupReadsetOptions").getText());

		menu = new JMenu();
		GuiActionFactory.get("popupBinsetOptions").fillMenu(menu);
		// In the bin set submenu, item 2 is expected to be the sample's shortlist and item 3 its
		// taxon bins.
		JMenuItem shortlist = ((JMenu) menu.getItem(0)).getItem(2);
		SwingUtilities.invokeAndWait(() -> shortlist.doClick());
		assertEquals(controller.getContext().getSample().getShortlist(), controller.getContext().getBinset());
		assertEquals("Shortlist", button(controller, "popupBinsetOptions").getText());

		// taxon bins stay taxon bins at every rank
		JMenuItem taxonBins = ((JMenu) menu.getItem(0)).getItem(3);
		SwingUtilities.invokeAndWait(() -> taxonBins.doClick());
		// Ranks 0 to 7 and back to 6. Ending on 6 makes the final bin set the one the test
		// compares with the sample's Taxon.GENUS set.
		for (int rank : new int[]{0, 1, 2, 3, 4, 5, 6, 7, 6}) {
			// invokeAndWait returns only after setContent has run on the event thread, so the
			// assertion sees the bin set after the change.
			SwingUtilities.invokeAndWait(() -> GuiActionFactory.get("setTaxonomyRank").setContent(rank));
			assertTrue(controller.getContext().getBinset().isTaxonSet(), "rank " + rank);
		}
		assertEquals(controller.getContext().getSample().getBinSet(Taxon.GENUS), controller.getContext().getBinset());
		assertEquals("Taxon bins", button(controller, "popupBinsetOptions").getText());

		menu = new JMenu();
		GuiActionFactory.get("popupProjectOptions").fillMenu(menu);
		assertEquals("Save project", menu.getItem(0).getText());
		// None of the choices above may leave a script running.
		assertFalse(controller.getContext().hasActiveScript());
	}

	private static JButton button(GuiController controller, String action) {
		// Buttons are matched by identity with the factory's action object; get() throws if no
		// button in the main panel carries it.
		return GuiTesting.find(controller.getMainPanel(), JButton.class).stream()
				.filter(b -> b.getAction() == GuiActionFactory.get(action)).findFirst().get();
	}
}
