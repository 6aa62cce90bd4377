/*
 * Runs the main window and carries out what the program's actions ask for. One GuiContext is owned
 * here, and the controller listens to it. When an action is invoked it calls perform; when its
 * content changes it calls contentChanged, which applies the choice to the context. contextChanged
 * then writes the context back into the chooser actions as options, choices and labels. start must
 * run first, on the event thread through main, because it loads the actions that every later
 * GuiActionFactory.get lookup by name depends on, and it creates window and mainPanel.
 */
package org.ralrilin.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.ralrilin.data.binner.Bin;
import org.ralrilin.data.binner.BinSet;
import org.ralrilin.data.binner.DensityMap;
import org.ralrilin.data.sequence.GeneticCode;
import org.ralrilin.data.taxon.Taxon;
import org.ralrilin.data.tree.PhylogeneticTree;
import org.ralrilin.external.HMMprofileDB;
import org.ralrilin.gui.binner.BinWithFocusPanel;
import org.ralrilin.gui.gene.TreePanel;
import org.ralrilin.modules.BasicModule;
import org.ralrilin.modules.BinFinalizer;
import org.ralrilin.modules.ModuleRunner;
import org.ralrilin.project.Project;
import org.ralrilin.project.ReadSet;
import org.ralrilin.project.Sample;
import org.ralrilin.utils.SVGExporter;
import org.ralrilin.utils.Utils;

/**
 * The main window and the commands of its actions: an action's cmd decides what is done when it
 * is performed, and a changed choice (sample, read set, profile DB, bin set, rank) is applied to
 * the context.
 */
public class GuiController implements GuiContextListener {

	private final GuiContext context;
	private JFrame window;
	private MainPanel mainPanel;

	public GuiController() {
		context = new GuiContext();
		// Registering in the constructor means the ALL_CHANGE fired at the end of start already
		// reaches contextChanged.
		context.addListener(this);
	}

	public static void main(String[] args) {
		// Swing components must be built on the event dispatch thread, so start is queued there.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new GuiController().start();
			}
		});
	}

	/**
	 * Loads the actions and module templates, builds the menus, the main panel and the popup
	 * window, and shows the frame.
	 */
	public void start() {
		try {
			Taxon.INIT_TAXON_COLORS();
		} catch (Exception e) {
			Utils.LOG.log(Level.SEVERE, "Could not load the taxon colours", e);
		}
		GeneticCode.initGeneticCode();
		// Actions are loaded before the menus are made and before any context event, because both
		// look the actions up by name.
		new GuiActionFactory(this).initFromXML(null);
		window = new JFrame("Ralrilin");
		window.setIconImage(Toolkit.getDefaultToolkit().getImage(GuiController.class.getResource("ralrilin_icon.png")));
		window.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		JMenuBar bar = new JMenuBar();
		new GuiActionFactory(this).makeMenus(bar);
		window.setJMenuBar(bar);
		mainPanel = new MainPanel(this);
		new GuiPopupWindow(this);
		window.getContentPane().add(mainPanel);
		// This is fired only after the main panel and popup window exist, so they and the choosers
		// are all filled from the context.
		context.fireContextEvent(GuiContextEvent.ALL_CHANGE);
		// the layout (a 900-px bin set table beside the coverage plot) expects a frame as large as
		// the screen, so the frame fills it
		window.setBounds(GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds());
		window.setVisible(true);
		Utils.LOG.log(Level.INFO, "Ready.");
	}

	public GuiContext getContext() {
		return context;
	}

	public JFrame getWindow() {
		return window;
	}

	public MainPanel getMainPanel() {
		return mainPanel;
	}

	public void handleException(Exception e) {
		Utils.LOG.log(Level.WARNING, e.getMessage(), e);
		showError(e);
	}

	/**
	 * Shows an error's message in a dialog.
	 */
	public void showError(Exception e) {
		// Falls back to toString for exceptions without a message, such as a bare
		// NullPointerException.
		final String message = (e.getMessage() != null) ? e.getMessage() : e.toString();
		// Queued on the event thread, so the error can also be reported from other threads.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(window, message, "Error", JOptionPane.ERROR_MESSAGE);
			}
		});
	}

	public String askString(String question) {
		return JOptionPane.showInputDialog(window, question);
	}

	/**
	 * Shows a text in a window of its own.
	 */
	public void showText(final String title, final String text, final Dimension size) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JFrame frame = new JFrame(title);
				JTextArea area = new JTextArea(text);
				area.setEditable(false);
				JScrollPane scroll = new JScrollPane(area);
				scroll.setPreferredSize(size);
				frame.getContentPane().add(scroll);
				frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
				frame.pack();
				frame.setLocationRelativeTo(window);
				frame.setVisible(true);
			}
		});
	}

	/**
	 * Carries out an action by its cmd, after asking its question if it has one.
	 *
	 * @return false if the user cancelled
	 */
	public boolean perform(GuiAction action, ActionEvent e) {
		// Any exception from a command is shown to the user and counts as false, which also stops
		// a running sequence.
		try {
			String cmd = action.getCmd();
			if ("set".equals(cmd)) {
				return action.askContent();
			}
			if ("popup".equals(cmd) || "menu".equals(cmd)) {
				showPopup(action, e);
				return true;
			}
			if ("sequence".equals(cmd)) {
				// Each step is performed through the shared action of the same name, in order, and
				// the first step that returns false ends the sequence.
				for (GuiAction step : action.getProperties()) {
					GuiAction shared = GuiActionFactory.get(step.getName());
					if (!perform(shared, e)) {
						return false;
					}
				}
				return true;
			}
			// Answering No or closing the dialog gives false. After Yes, an answer that names
			// another action performs that action (asking its own question) instead of this one;
			// otherwise this action is executed.
			if (action.getQuestion() != null) {
				if (JOptionPane.showConfirmDialog(window, action.getQuestion(), (String) action.getValue(GuiAction.NAME), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
					return false;
				}
				GuiAction target = GuiActionFactory.get(action.getAnswer());
				if (target != null && target != action) {
					return perform(target, e);
				}
			}
			return execute(action);
		} catch (Exception ex) {
			handleException(ex);
			return false;
		}
	}

	private void showPopup(GuiAction action, ActionEvent e) {
		JMenu menu = new JMenu();
		action.fillMenu(menu);
		// The popup opens at the source component's bottom-left corner (y = its height), or under
		// the main panel when the event has no component.
		Component c = (e != null && e.getSource() instanceof Component) ? (Component) e.getSource() : mainPanel;
		menu.getPopupMenu().show(c, 0, c.getHeight());
	}

	private boolean execute(GuiAction action) throws Exception {
		String cmd = action.getCmd();
		if ("module".equals(cmd)) {
			if ("openProject".equals(action.getName())) {
				// the project opened replaces the current one, and its profile DBs the current DB
				context.setProject(null);
				context.setProfileDB(null);
			}
			runModuleRunner(action);
		} else if ("skipModule".equals(cmd)) {
			if (context.hasActiveScript()) {
				context.getActiveScript().skipModule();
			}
		} else if ("stopPipeline".equals(cmd)) {
			if (context.hasActiveScript()) {
				context.getActiveScript().cancelScript();
			}
		} else if ("createProject".equals(cmd)) {
			ArrayList<File> reads = new ArrayList<File>();
			GuiAction readsAction = GuiActionFactory.get("setReadsForNewProject");
			readsAction.setContent((Object) null);
			// Clearing the content first makes the first file dialog open with nothing selected.
			// Each accepted file is added, and the first cancel ends the loop, so the list may
			// stay empty.
			while (readsAction.askContent()) {
				reads.add(readsAction.getContentFile());
			}
			// The assembly and folder may be null; with no folder, createProject does nothing.
			createProject(GuiActionFactory.get("setAssemblyForNewProject").getContentFile(), reads, GuiActionFactory.get("setNewProjectFolder").getContentFile());
		} else if ("saveSVG".equals(cmd)) {
			SVGExporter.exportAsSVG(GuiActionFactory.get("setSVGfile").getContentFile(), context.getSVGsaveTarget(), this);
		} else if ("exit".equals(cmd)) {
			System.exit(0);
		} else if ("showTab".equals(cmd)) {
			mainPanel.setSelectedIndex((Integer) action.getContent());
		} else if ("resetDivider".equals(cmd)) {
			mainPanel.resetDivider();
		} else if ("selectAllProfiles".equals(cmd)) {
			context.selectAllProfiles((Boolean) action.getContent());
		} else if ("rerootTree".equals(cmd) || "deleteTreeNode".equals(cmd) || "swapTreeNodes".equals(cmd)) {
			editTree(cmd);
		} else if ("binTask".equals(cmd)) {
			// Only this command and undoBinTask's siblings can report a cancel. The result is
			// false when the user leaves the merge or colour dialog; the other commands return
			// true.
			return addBinTask((Integer) action.getContent());
		} else if ("undoBinTask".equals(cmd)) {
			BinFinalizer finalizer = getBinFinalizer();
			// The finalizer is run again after the undo so its result reflects the tasks that
			// remain.
			finalizer.undoTask();
			runModule(finalizer);
		} else if ("showPlotWindow".equals(cmd)) {
			showPlotWindow();
		} else {
			// An unknown cmd is only logged and still counts as done.
			Utils.LOG.log(Level.WARNING, "Unknown command {0} of action {1}", new Object[]{cmd, action.getName()});
		}
		return true;
	}

	/**
	 * Runs an action that ModuleRunner handles by name, as the context's active script.
	 */
	public ModuleRunner runModuleRunner(GuiAction action) {
		ModuleRunner runner = new ModuleRunner(action);
		// The runner becomes the active script before it executes, which lets skipModule and
		// stopPipeline reach it.
		context.setActiveScript(runner);
		runner.execute();
		return runner;
	}

	private ModuleRunner runModule(BasicModule module) {
		// The module is handed over through the context before the runner for runPipelineModule is
		// started.
		context.setModule(module);
		return runModuleRunner(GuiActionFactory.get("runPipelineModule"));
	}

	/**
	 * Makes a project folder (input/ with copies of the assembly and read files, databases/) and
	 * opens it; a folder that holds a project already is opened as it is.
	 */
	public ModuleRunner createProject(File assembly, ArrayList<File> reads, File folder) throws Exception {
		if (folder == null) {
			return null;
		}
		// Only a folder that is not yet a project gets the layout and copies. Copies keep the
		// source file name, so two inputs with the same name map to the same target path.
		if (!Project.isRalriLinFolder(folder)) {
			File inputFolder = new File(folder, "input");
			inputFolder.mkdirs();
			new File(folder, "databases").mkdirs();
			if (assembly != null) {
				Utils.copyFile(assembly, new File(inputFolder, assembly.getName()));
			}
			for (File f : reads) {
				Utils.copyFile(f, new File(inputFolder, f.getName()));
			}
		}
		// Unlike the module command, this path opens the project without first clearing the
		// context's project and profile DB.
		GuiActionFactory.get("setProjectFileForLoad").setContent(folder);
		return runModuleRunner(GuiActionFactory.get("openProject"));
	}

	private void editTree(String cmd) throws Exception {
		PhylogeneticTree tree = context.getTree();
		// Without a tree and a selected node, every tree command does nothing.
		if (tree == null || context.getTreeNode() == null) {
			return;
		}
		if ("rerootTree".equals(cmd)) {
			tree.reroot(context.getTreeNode());
			tree.sortNodes();
		} else if ("deleteTreeNode".equals(cmd)) {
			tree.deleteNode(context.getTreeNode());
			tree.sortNodes();
		} else {
			tree.swapNodes(context.getTreeNode());
		}
		// TREE_CHANGE is fired after each of the three edits.
		context.fireContextEvent(GuiContextEvent.TREE_CHANGE);
	}

	private BinFinalizer getBinFinalizer() {
		// The BIN_MANIPULATOR module is looked up for the current sample, and the result is cast
		// to BinFinalizer.
		return (BinFinalizer) context.getProject().getModuleByName("BIN_MANIPULATOR", context.getSample());
	}

	/**
	 * Queues a bin edit on the sample's BIN_MANIPULATOR module, which then replays all edits.
	 */
	private boolean addBinTask(int task) throws Exception {
		BinFinalizer finalizer = getBinFinalizer();
		// The selected bin is the acceptor of the task; with no bin selected it is null.
		String acceptor = (context.getBin() == null) ? null : context.getBin().getName();
		String donor = null;
		// For a merge, the choices are every shortlist bin except the selected one. Cancelling
		// returns false before anything is queued.
		if (task == BinFinalizer.TASK_MERGE_BINS) {
			ArrayList<String> names = new ArrayList<String>();
			for (Bin b : context.getSample().getShortlist().getBins()) {
				if (b != context.getBin()) {
					names.add(b.getName());
				}
			}
			donor = (String) JOptionPane.showInputDialog(window, "Merge which bin into bin " + acceptor + "?", "Merge bins", JOptionPane.QUESTION_MESSAGE, null, names.toArray(), null);
			if (donor == null) {
				return false;
			}
		} else if (task == BinFinalizer.TASK_SET_BIN_COLOR) {
			GuiAction colorAction = GuiActionFactory.get("setBinColor");
			// The colour action is preset to the bin's colour so the chooser starts there; the
			// chosen colour is then passed as text in donor.
			colorAction.setContent(context.getBin().getColor());
			if (!colorAction.askContent()) {
				return false;
			}
			donor = Utils.formatColor((java.awt.Color) colorAction.getContent());
		}
		// Tasks other than merge and colour are queued with a null donor.
		finalizer.addTask(task, context, acceptor, donor);
		runModule(finalizer);
		return true;
	}

	/**
	 * Opens the view under the last popup (the bin plots or the tree) in a window of its own.
	 */
	private void showPlotWindow() {
		// The new panel is built on a copy of the context, so the events fired for it go to the
		// copy's listeners and not to the shared context's.
		GuiContext copy = new GuiContext(context);
		JComponent content;
		// A TreePanel is shown when the last SVG target was a tree panel; in every other case the
		// bin plots of the selected bin are shown.
		if (context.getSVGsaveTarget() instanceof TreePanel) {
			content = new JScrollPane(new TreePanel(copy));
			content.setName(context.getTree().getName());
		} else {
			content = new BinWithFocusPanel(copy);
			content.setName(context.getBin().getName());
		}
		copy.fireContextEvent(GuiContextEvent.ALL_CHANGE, GuiContextEvent.TREE_CHANGE);
		// The panel travels through the context, and POPUP_READY tells the listeners that it is
		// ready to show.
		context.setPopupContent(content);
		context.fireContextEvent(GuiContextEvent.POPUP_READY);
	}

	/**
	 * Applies a changed choice to the context.
	 */
	public void contentChanged(GuiAction action) {
		String name = action.getName();
		// The rank is applied whether or not a project is open.
		if ("setTaxonomyRank".equals(name) && action.getContent() != null) {
			context.setTaxonRank((Integer) action.getContent());
		}
		// Every other choice is an Integer option index and needs an open project.
		if (!(action.getContent() instanceof Integer) || !context.hasProject()) {
			return;
		}
		int i = (Integer) action.getContent();
		Project project = context.getProject();
		// An out-of-range index is ignored, such as the -1 that setOptions writes when nothing is
		// chosen.
		if ("setSample".equals(name) && i >= 0 && i < project.getSampleCount()) {
			context.setSample(project.getSamples().get(i));
		} else if ("setReadset".equals(name) && i >= 0 && i < project.getReadsetCount() && i != context.getReadSetID1()) {
			context.setReadSetID1(i);
		} else if ("setProfileDB".equals(name) && i >= 0 && i < project.getProfileDBs().size()) {
			context.setProfileDB(project.getProfileDBs().get(i));
		} else if ("setBinset".equals(name) && context.hasSample()) {
			BinSet set = getBinsetOption(i);
			// The chosen set is applied only when it differs from the current one.
			if (set != null && set != context.getBinset()) {
				context.setBinset(set, null);
			}
		} else if ("setAutoBinsRank".equals(name)) {
			// Option i picks the i-th of these three IDs, so only options 0 to 2 map to a rank.
			context.setAutoBinsRank(new int[]{Sample.BINSET_ID_UNBINNED, Sample.BINSET_ID_AUTOBINS, Sample.BINSET_ID_SHORTLIST}[i]);
		} else if ("setGcCovPanelMode".equals(name)) {
			// The mode is the option index plus one (option 0 gives mode 1), and READSET2_CHANGE
			// is fired as well.
			context.setGcCovPanelMode(i + 1);
			context.fireContextEvent(GuiContextEvent.READSET2_CHANGE);
		} else if ("setReadSetID2".equals(name) && i >= 0 && i < project.getReadsetCount()) {
			// Choosing a second read set always switches the plot to coverage-versus-coverage
			// mode.
			context.setGcCovPanelMode(DensityMap.MODE_COV_COV);
			context.setReadSetID2(i);
		}
	}

	/**
	 * The bin sets of the bin set chooser: unbinned contigs, bins, shortlist and the taxon bins at
	 * the current rank.
	 */
	private BinSet getBinsetOption(int i) {
		// The caller must have checked hasSample; option 3 depends on the current taxon rank.
		Sample sample = context.getSample();
		switch (i) {
			case 0:
				return sample.getBinsetForUnbinnedContigs();
			case 1:
				return sample.getAutoBinSet();
			case 2:
				return sample.getShortlist();
			case 3:
				return sample.getTaxonBinSet(context.getTaxonRank());
			default:
				return null;
		}
	}

	/**
	 * Keeps the choosers' options, choices and labels in step with the context.
	 */
	public void contextChanged(GuiContextEvent ev) {
		// This returns until the actions exist, because context events can be fired before start
		// has loaded them.
		if (GuiActionFactory.get("setSample") == null) {
			return;
		}
		Project project = context.getProject();
		ArrayList<String> samples = new ArrayList<String>();
		ArrayList<String> readsets = new ArrayList<String>();
		ArrayList<String> profileDBs = new ArrayList<String>();
		if (project != null) {
			for (Sample s : project.getSamples()) {
				samples.add(s.getName());
			}
			for (ReadSet r : project.getReadSets()) {
				readsets.add(r.getName());
			}
			for (HMMprofileDB db : project.getProfileDBs()) {
				profileDBs.add(db.getName());
			}
		}
		// Writing these choices triggers contentChanged only when a value actually changes, and
		// the guards there keep this round trip from looping.
		setOptions("setSample", samples, (project == null) ? -1 : project.getIndexOfSample(context.getSample()));
		setOptions("setReadset", readsets, context.getReadSetID1());
		setOptions("setReadSetID2", readsets, context.getReadSetID2());
		setOptions("setProfileDB", profileDBs, (project == null) ? -1 : project.getProfileDBs().indexOf(context.getProfileDB()));
		// Each label shows "none" when nothing is chosen.
		GuiActionFactory.get("popupProjectOptions").setContent((project == null) ? "none" : project.getName());
		GuiActionFactory.get("popupSampleOptions").setContent(context.hasSample() ? context.getSample().getName() : "none");
		GuiActionFactory.get("popupReadsetOptions").setContent(context.getReadSetID1() >= 0 && context.getReadSetID1() < readsets.size() ? readsets.get(context.getReadSetID1()) : "none");
		if (context.hasSample()) {
			// The bin set choice is found by comparing the current bin set with each of the four
			// options; with no match, the previous choice stays.
			for (int i = 0; i < 4; i++) {
				if (getBinsetOption(i) == context.getBinset()) {
					GuiActionFactory.get("setBinset").setContent(i);
				}
			}
		}
		GuiActionFactory.get("setTaxonomyRank").setContent(context.getTaxonRank());
	}

	private void setOptions(String name, ArrayList<String> options, int index) {
		GuiAction action = GuiActionFactory.get(name);
		// The existing list is refilled in place, and the content is set afterwards so the index
		// maps to the new names.
		action.getOptions().clear();
		action.getOptions().addAll(options);
		action.setContent(index);
	}
}
