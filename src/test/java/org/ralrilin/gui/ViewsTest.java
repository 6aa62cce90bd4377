/*
 * Drives the views of one project, created in a temporary folder and run through its whole
 * pipeline once, the way a user would. The tests use right-click popups, menu actions, clicks,
 * drags and keys, and each result is read back from the shared GuiContext or from what is painted.
 * The tests run in their @Order sequence and share static state. Tree edits, the current bin set,
 * docked tabs and the shortlist carry from one test to the next, so a test may fail only because
 * an earlier one changed. Events are dispatched on the event thread with invokeAndWait. Actions
 * that open modal dialogs are started with invokeLater and answered from the test thread, and
 * actions that start scripts are followed by waitForScript.
 */
package org.ralrilin.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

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
import org.ralrilin.data.tree.PhylogeneticTree;
import org.ralrilin.data.tree.TreeNode;
import org.ralrilin.gui.binner.BinSetTable;
import org.ralrilin.gui.binner.BinWithFocusPanel;
import org.ralrilin.gui.binner.ContigTable2;
import org.ralrilin.gui.binner.GCvsCoveragePanel3;
import org.ralrilin.gui.gene.HMMProfileTable;
import org.ralrilin.gui.gene.TreePanel;
import org.ralrilin.project.Sample;

/**
 * The views of a project whose pipeline has run, and their commands, started as a user starts
 * them: right-click popups, menus, clicks and keys.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ViewsTest {

	/**
	 * JUnit creates this static folder once for the whole class. The project, the saved SVG and
	 * the edited project XML all live in it.
	 */
	@TempDir
	static File folder;
	/**
	 * These fields are set once in runPipeline and reused by every test.
	 */
	static GuiController controller;
	static GuiContext context;
	static Sample sample;

	@BeforeAll
	static void runPipeline() throws Exception {
		// The project files must exist before openProject passes the folder to the
		// setProjectFileForLoad action.
		TestProject.create(folder);
		controller = GuiTesting.start();
		context = controller.getContext();
		// openProject already waits for the load script. The full pipeline is then run, and
		// waitForScript blocks until every ModuleRunner that GuiTesting recorded reports DONE.
		GuiTesting.openProject(controller, folder);
		GuiTesting.perform("runPipeline");
		GuiTesting.waitForScript(controller);
		sample = context.getSample();
		// A fixed window size keeps the hard-coded coordinates, such as (50, 50) on the plot or a
		// point in the second table row, inside the components they target.
		SwingUtilities.invokeAndWait(() -> controller.getWindow().setSize(1400, 900));
	}

	/** Right-clicks the component and returns the texts of the popup menu that opens. */
	static List<String> rightClick(Component c, int x, int y) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// Only a press is sent, with its popup-trigger flag set to true, so a component that
			// opens its menu on press sees a popup trigger. No release follows.
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, x, y, 1, true, MouseEvent.BUTTON3));
		});
		// A separate invokeAndWait reads the popup only after the press above has been handled on
		// the event thread.
		return shownPopup();
	}

	/** The texts of the popup menu that is shown, which is then closed. */
	static List<String> shownPopup() throws Exception {
		ArrayList<String> items = new ArrayList<String>();
		SwingUtilities.invokeAndWait(() -> {
			// Every window is searched, because the popup may sit in the main frame or in a window
			// of its own.
			for (Window w : Window.getWindows()) {
				for (JPopupMenu popup : GuiTesting.find(w, JPopupMenu.class)) {
					if (popup.isShowing()) {
						for (Component item : popup.getComponents()) {
							if (item instanceof JMenuItem) {
								// Submenus are JMenuItems too, so an entry such as "Bin set" or "X
								// axis" counts as a single item.
								items.add(((JMenuItem) item).getText());
							}
						}
						// Hiding each popup found keeps it from showing up again in the next
						// call's result.
						popup.setVisible(false);
					}
				}
			}
		});
		return items;
	}

	static <T extends Component> T view(Class<T> type) {
		// Returns the first match in depth-first component order; get(0) throws if the view is not
		// in the main panel.
		return GuiTesting.find(controller.getMainPanel(), type).get(0);
	}

	static JComponent diagram() {
		for (JComponent c : GuiTesting.find(view(GCvsCoveragePanel3.class), JComponent.class)) {
			// The plot's drawing component is matched by its simple class name. If none is found,
			// null is returned and the caller's next call fails.
			if (c.getClass().getSimpleName().equals("DiagramComponent")) {
				return c;
			}
		}
		return null;
	}

	static Bin autoBin(int i) {
		return sample.getAutoBinSet().getBins().get(i);
	}

	@Test
	@Order(1)
	public void popupsOpenWithTheirItems() throws Exception {
		// Later tests use bins 0 and 1 and the shortlisted bins "A", "B" and "C", so at least
		// three auto bins are needed.
		assertTrue(sample.getAutoBinSet().getBins().size() >= 3);
		assertEquals(List.of("Shortlist bin", "Remove bin from shortlist", "Shortlist all bins", "Clear shortlist",
				"Merge a bin into this bin...", "Set bin colour...", "Undo last bin edit", "Bin set"), rightClick(view(BinSetTable.class), 5, 5));
		assertEquals(List.of("X axis", "Move contigs into a new bin", "Move contigs into the current bin", "Move contigs out of their bin",
				"Undo last bin edit", "Save as SVG..."), rightClick(diagram(), 50, 50));
		// The right-click on the plot is expected to make an ancestor of the diagram (or the
		// diagram itself) the target of "Save as SVG...".
		assertTrue(SwingUtilities.isDescendingFrom(diagram(), context.getSVGsaveTarget()));
		JButton xAxis = GuiTesting.find(view(GCvsCoveragePanel3.class), JButton.class).stream()
				.filter(b -> b.getAction() == GuiActionFactory.get("popupSelectReadsetInDiagram")).findFirst().get();
		// doClick on the X-axis button opens its popup, which shownPopup then reads.
		SwingUtilities.invokeAndWait(() -> xAxis.doClick());
		assertEquals(List.of("X axis", "Coverage of read set"), shownPopup());
		assertTrue(rightClick(view(BinWithFocusPanel.class), 5, 5).contains("Open in a window"));
		GuiTesting.perform("showContigsTab");
		assertEquals(List.of("Move contigs into a new bin", "Move contigs into the current bin", "Move contigs out of their bin", "Undo last bin edit"),
				rightClick(view(ContigTable2.class), 5, 5));
		GuiTesting.perform("showPipelineTab");
		org.ralrilin.gui.modules.ModuleTable modules = view(org.ralrilin.gui.modules.ModuleTable.class);
		// The y coordinate of rowHeight + 5 falls in the second row. The right-click also selects
		// that row, so the current module must be module 1.
		List<String> items = rightClick(modules, 5, modules.getRowHeight() + 5);
		assertEquals(context.getProject().getModules().get(1), context.getModule());
		// After the two actions, the items show the module's options with their current values.
		// Only the first three items are compared exactly.
		assertEquals(List.of("Run module", "Skip module", "Pattern of the coverage in contig headers: (?:cov|coverage)[_=:]([0-9.]+)"), items.subList(0, 3));
		assertTrue(items.contains("Average read length: 150"), items.toString());
		GuiTesting.perform("showGenesTab");
		assertEquals(List.of("Select all profiles", "Select no profiles", "Move contigs into a new bin"), rightClick(view(HMMProfileTable.class), 5, 5));

		TreePanel treePanel = view(TreePanel.class);
		assertNotNull(context.getTree());
		// The tree is painted before the right-click and again before its buttons are searched;
		// the test expects node buttons to exist once the tree has been painted.
		paint(treePanel);
		assertEquals(List.of("Open in a window", "Save as SVG..."), rightClick(treePanel, 1, 1));
		assertEquals(treePanel, context.getSVGsaveTarget());
		JButton[] node = new JButton[1];
		SwingUtilities.invokeAndWait(() -> {
			treePanel.paintImmediately(treePanel.getVisibleRect());
			node[0] = GuiTesting.find(treePanel, JButton.class).get(0);
		});
		// A right-click on a node's button gives the node menu rather than the panel menu.
		assertEquals(List.of("Reroot here", "Delete node", "Swap children"), rightClick(node[0], 1, 1));
	}

	@Test
	@Order(2)
	public void itemsChangeTheContext() throws Exception {
		// the rank of the bin focus plots, the x axis of the GC-versus-coverage plot
		select("setAutoBinsRank", 2);
		// setContent takes the option's index, so option 2 is expected to map to the shortlist's
		// bin set ID.
		assertEquals(Sample.BINSET_ID_SHORTLIST, context.getAutoBinsRank());
		select("setGcCovPanelMode", 2);
		// Option index 2 of the x-axis mode gives mode 3. Choosing a read set for the axis then
		// switches the mode to 2, as the next assertions check.
		assertEquals(3, context.getGcCovPanelMode());
		select("setReadSetID2", 1);
		assertEquals(2, context.getGcCovPanelMode());
		assertEquals(1, context.getReadSetID2());

		// profiles
		GuiTesting.perform("selectNoProfiles");
		assertTrue(context.getSelectedProfiles().isEmpty());
		GuiTesting.perform("selectAllProfiles");
		assertEquals(context.getProfileDB().getProfiles().keySet(), context.getSelectedProfiles());

		// tree nodes
		PhylogeneticTree tree = context.getTree();
		TreeNode inner = null;
		// The loop keeps the last non-root node with exactly two children. If there is none, inner
		// stays null and the next line throws.
		for (TreeNode n : tree.getAllNodes()) {
			if (n.getChildCount() == 2 && n != tree.getRoot()) {
				inner = n;
			}
		}
		TreeNode first = inner.getChildren().get(0);
		// The node is set directly in the context, and each tree action works on the context's
		// current node.
		context.setTreeNode(inner);
		GuiTesting.perform("swapTreeNodes");
		assertEquals(first, inner.getChildren().get(1));
		TreeNode root = tree.getRoot();
		GuiTesting.perform("rerootTree");
		// Rerooting at the chosen inner node is expected to give the tree a different root.
		assertNotEquals(root, tree.getRoot());
		int leaves = tree.getLeafCount();
		// The deleted leaf is gone for every later test that uses this tree.
		context.setTreeNode(tree.getAllLeaves().get(0));
		GuiTesting.perform("deleteTreeNode");
		assertEquals(leaves - 1, tree.getLeafCount());

		// View menu
		GuiTesting.perform("showContigsTab");
		JTabbedPane tabs = view(JTabbedPane.class);
		// The tab order is Binning, Genes, Contigs, Pipeline, so Contigs is index 2.
		assertEquals(2, tabs.getSelectedIndex());
		JSplitPane split = view(JSplitPane.class);
		GuiTesting.perform("resetDivider");
		// The expected divider location is 60% of the screen height, truncated; for example a
		// height of 1080 gives 648.
		assertEquals((int) (Toolkit.getDefaultToolkit().getScreenSize().getHeight() * .6), split.getDividerLocation());
	}

	static void select(String action, int option) throws Exception {
		// This sets the action's chosen option index on the event thread, as picking an entry in
		// its selector would.
		SwingUtilities.invokeAndWait(() -> GuiActionFactory.get(action).setContent(option));
	}

	static void paint(JComponent c) throws Exception {
		// BufferedImage rejects a zero width or height, which a component that has not been laid
		// out yet would have; hence the minimum of 1.
		SwingUtilities.invokeAndWait(() -> c.paint(new java.awt.image.BufferedImage(Math.max(1, c.getWidth()), Math.max(1, c.getHeight()),
				java.awt.image.BufferedImage.TYPE_INT_RGB).getGraphics()));
	}

	@Test
	@Order(3)
	public void treeNodesExpandCollapseAndScale() throws Exception {
		TreePanel treePanel = view(TreePanel.class);
		paint(treePanel);
		TreeNode inner = null;
		for (TreeNode n : context.getTree().getAllNodes()) {
			// The last non-leaf, non-root node is taken. The node deleted earlier was a leaf, so
			// the choice still works on the changed tree.
			if (!n.isLeaf() && n != context.getTree().getRoot()) {
				inner = n;
			}
		}
		final TreeNode node = inner;
		// The first click asks for a name in a modal dialog, so it must not block the test thread.
		// answerInput then answers the dialog.
		SwingUtilities.invokeLater(() -> click(treePanel, node));
		assertEquals("Enter a name for this node", GuiTesting.answerInput("Clade X"));
		GuiTesting.waitForScript(controller);
		assertTrue(node.isCondensed());
		assertEquals("Clade X", node.getDescr());
		// The second click on the condensed node expands it without a dialog, so invokeAndWait
		// cannot block here.
		SwingUtilities.invokeAndWait(() -> click(treePanel, node));
		assertFalse(node.isCondensed());

		// xScale is private and is read through reflection to check the drag's effect.
		java.lang.reflect.Field xScale = TreePanel.class.getDeclaredField("xScale");
		xScale.setAccessible(true);
		double before = (Double) xScale.get(treePanel);
		SwingUtilities.invokeAndWait(() -> {
			// A left-button drag from (100, 100) to (200, 105) is sent. The scale is expected to
			// grow by a factor of 1.2, within a tolerance relative to its old value.
			treePanel.dispatchEvent(new MouseEvent(treePanel, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 100, 100, 1, false, MouseEvent.BUTTON1));
			treePanel.dispatchEvent(new MouseEvent(treePanel, MouseEvent.MOUSE_RELEASED, 0, 0, 200, 105, 1, false, MouseEvent.BUTTON1));
		});
		assertEquals(before * 1.2, (Double) xScale.get(treePanel), before * 1e-6);

		// a bin set without a tree: the panel is drawn again, blank
		GuiTesting.perform("showGenesTab");
		// The unbinned-contigs bin set has no tree, so the panel must request a repaint and then
		// paint blank. Pixel (5, 5) is expected to be white.
		assertTrue(repaints(treePanel, () -> context.setBinset(sample.getBinsetForUnbinnedContigs(), null)));
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(20, 20, java.awt.image.BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> treePanel.paint(image.getGraphics()));
		assertEquals(Color.WHITE.getRGB(), image.getRGB(5, 5));
		// The auto bin set is restored so the later tests see the views as before.
		context.setBinset(sample.getAutoBinSet(), null);
	}

	/** Whether the change, made on the event thread, asks for the component to be painted again. */
	static boolean repaints(JComponent c, Runnable change) throws Exception {
		boolean[] dirty = new boolean[1];
		SwingUtilities.invokeAndWait(() -> {
			change.run();
			// The dirty region is read in the same event-thread task as the change. A repaint
			// requested by the change cannot have been carried out yet, so it is still pending
			// here.
			dirty[0] = !javax.swing.RepaintManager.currentManager(c).getDirtyRegion(c).isEmpty();
		});
		return dirty[0];
	}

	/** A click on a node's button: press, release and click. */
	static void click(TreePanel treePanel, TreeNode node) {
		// The node's listener is called directly rather than through dispatch, so the node's
		// button needs no on-screen position.
		java.awt.event.MouseListener listener = treePanel.makeNodeMouseListener(node);
		listener.mousePressed(new MouseEvent(treePanel, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 1, 1, 1, false, MouseEvent.BUTTON1));
		listener.mouseReleased(new MouseEvent(treePanel, MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1));
		listener.mouseClicked(new MouseEvent(treePanel, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1));
	}

	@Test
	@Order(4)
	public void saveAsSvgWritesTheView() throws Exception {
		context.setSVGsaveTarget(view(TreePanel.class));
		File svg = new File(folder, "tree.svg");
		// Saving opens a modal file chooser, so the action is queued and the chooser is answered
		// from the test thread.
		GuiTesting.performLater("sequenceSaveSVGas");
		GuiTesting.answerChooser(svg);
		GuiTesting.waitForScript(controller);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// External DTD loading is turned off, so parsing does not try to fetch a DTD that the
		// SVG's doctype may name.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		assertEquals("svg", factory.newDocumentBuilder().parse(svg).getDocumentElement().getTagName());
	}

	@Test
	@Order(5)
	public void tabUndocksAndDocksBack() throws Exception {
		JTabbedPane tabs = view(JTabbedPane.class);
		GuiDockableFrame binning = undock(tabs, 0);
		// After Binning is undocked, Genes moves to index 0, so index 0 is undocked twice.
		GuiDockableFrame genes = undock(tabs, 0);
		assertEquals("Binning", binning.getTitle());
		assertEquals("Genes", genes.getTitle());
		assertEquals(2, tabs.getTabCount());

		// the View menu shows each tab, docked or not
		int problems = GuiTesting.PROBLEMS.size();
		GuiTesting.perform("showPipelineTab");
		assertEquals("Pipeline", tabs.getTitleAt(tabs.getSelectedIndex()));
		GuiTesting.perform("showContigsTab");
		GuiTesting.perform("showGenesTab");
		// Genes is undocked, so showing it leaves the tab pane's selection on Contigs.
		assertEquals("Contigs", tabs.getTitleAt(tabs.getSelectedIndex()));
		assertEquals(problems, GuiTesting.PROBLEMS.size());

		for (GuiDockableFrame undocked : List.of(binning, genes)) {
			// Closing each undocked frame is expected to put its tab back in its original place,
			// as the title check shows.
			SwingUtilities.invokeAndWait(() -> undocked.dispatchEvent(new WindowEvent(undocked, WindowEvent.WINDOW_CLOSING)));
		}
		assertEquals("Binning Genes Contigs Pipeline", tabs.getTitleAt(0) + " " + tabs.getTitleAt(1) + " " + tabs.getTitleAt(2) + " " + tabs.getTitleAt(3));
	}

	/** Undocks the tab at the index with a double-click and returns its frame. */
	static GuiDockableFrame undock(JTabbedPane tabs, int index) throws Exception {
		String title = tabs.getTitleAt(index);
		SwingUtilities.invokeAndWait(() -> {
			// The tab is selected first, then a click with a click count of 2 at (5, 5) counts as
			// the double-click.
			tabs.setSelectedIndex(index);
			tabs.dispatchEvent(new MouseEvent(tabs, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false, MouseEvent.BUTTON1));
		});
		// The frame is found by its title after the click has been handled. Null is returned if no
		// matching frame is showing.
		for (Frame f : Frame.getFrames()) {
			if (f instanceof GuiDockableFrame && f.isShowing() && title.equals(f.getTitle())) {
				return (GuiDockableFrame) f;
			}
		}
		return null;
	}

	@Test
	@Order(6)
	public void selectionsFollowAndCopyToTheClipboard() throws Exception {
		GuiTesting.perform("showBinningTab");
		context.setBinset(sample.getAutoBinSet(), null);
		BinSetTable binTable = view(BinSetTable.class);
		// Selecting table row 1 must make auto bin 1 the context's bin, so the table rows are
		// expected to follow the bin list's order.
		SwingUtilities.invokeAndWait(() -> binTable.getSelectionModel().setSelectionInterval(1, 1));
		assertEquals(autoBin(1), context.getBin());

		ContigTable2 contigTable = view(ContigTable2.class);
		SwingUtilities.invokeAndWait(() -> contigTable.getSelectionModel().setSelectionInterval(0, 1));
		assertEquals(2, context.getContigs().size());
		copy(contigTable);
		// The clipboard text must hold exactly one line for each of the two selected rows, with no
		// header line.
		String[] lines = ((String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor)).split("\n");
		assertEquals(2, lines.length);
		// The second line is cut just before its second tab. For example, "c2\t1.5\t..." gives
		// "c2\t1.5", which must equal row 1's first two cells.
		assertEquals(contigTable.getValueAt(1, 0) + "\t" + contigTable.getValueAt(1, 1), lines[1].substring(0, lines[1].indexOf('\t', lines[1].indexOf('\t') + 1)));

		HMMProfileTable geneTable = view(HMMProfileTable.class);
		context.clearprofileHitsAndContigs(null);
		// Adding every contig fills the profile table. The second clear ensures that the contigs
		// checked below come only from the row selection.
		context.addContigs(sample.getContigs(), null);
		assertTrue(geneTable.getRowCount() > 0);
		context.clearprofileHitsAndContigs(null);
		SwingUtilities.invokeAndWait(() -> geneTable.getSelectionModel().setSelectionInterval(0, 0));
		// Selecting one hit row must make it the only profile hit and add its query's contig to
		// the context.
		assertEquals(1, context.getProfileHits().size());
		AnnotatedContig contig = sample.getContigHash().get(context.getProfileHit().getQueryID());
		assertTrue(context.getContigs().contains(contig));
	}

	/** Ctrl+C on the table (its key listeners, as when it has the focus) */
	static void copy(JTable table) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// The key listeners are called directly, so the table needs no keyboard focus.
			for (java.awt.event.KeyListener l : table.getKeyListeners()) {
				l.keyPressed(new KeyEvent(table, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_C, 'c'));
			}
		});
	}

	@Test
	@Order(7)
	public void plotWindowShowsTheBin() throws Exception {
		GuiTesting.perform("showBinningTab");
		context.setBin(autoBin(0), null);
		// The right-click is made only for its effect on the panel; its menu items are not
		// checked. The window that opens is then found by the bin's name.
		rightClick(view(BinWithFocusPanel.class), 5, 5);
		GuiTesting.perform("showPlotWindow");
		Frame plot = GuiTesting.waitForFrame(f -> autoBin(0).getName().equals(f.getTitle()));
		assertFalse(GuiTesting.find(plot, BinWithFocusPanel.class).isEmpty());
		plot.dispose();

		// the tree in a window of its own: a click on an inner node asks for its name and condenses it
		context.setSVGsaveTarget(view(TreePanel.class));
		// With the tree as the SVG target, the same action opens the tree in a window of its own
		// instead.
		GuiTesting.perform("showPlotWindow");
		plot = GuiTesting.waitForFrame(f -> f != controller.getWindow() && !GuiTesting.find(f, TreePanel.class).isEmpty());
		TreePanel tree = GuiTesting.find(plot, TreePanel.class).get(0);
		TreeNode inner = null;
		for (TreeNode n : context.getTree().getAllNodes()) {
			// Condensed nodes are skipped, so the click below must ask for a name rather than
			// expand a node.
			if (!n.isLeaf() && !n.isCondensed() && n != context.getTree().getRoot()) {
				inner = n;
			}
		}
		final TreePanel windowTree = tree;
		final TreeNode node = inner;
		SwingUtilities.invokeLater(() -> click(windowTree, node));
		assertEquals("Enter a name for this node", GuiTesting.answerInput("Clade Y"));
		GuiTesting.waitForScript(controller);
		assertTrue(node.isCondensed());
		// The second click expands the node again before the window is closed.
		SwingUtilities.invokeAndWait(() -> click(windowTree, node));
		plot.dispose();
	}

	@Test
	@Order(8)
	public void binningViewsFollowTheBinAndThePlotSettings() throws Exception {
		SwingUtilities.invokeAndWait(() -> view(JTabbedPane.class).setSelectedIndex(0));
		// Mode 0 is set and the volatile bin cleared, so the plot is in a known state for the
		// checks below.
		select("setGcCovPanelMode", 0);
		context.setVolatileBin(null);
		context.setBin(autoBin(0), null);
		// the bin deselected, then a module ends: the legend of the bin focus panel loses its bins'
		// buttons and is drawn again
		javax.swing.JPanel legend = (javax.swing.JPanel) GuiTesting.find(view(BinWithFocusPanel.class), JButton.class).get(0).getParent();
		assertTrue(repaints(legend, () -> {
			context.setBin(null, null);
			context.fireContextEvent(GuiContextEvent.ALL_CHANGE);
		}));
		// After the change, only one component is expected to remain in the legend.
		assertEquals(1, legend.getComponentCount());

		// the pointer over the plot with global contours off and no bin
		javax.swing.JCheckBox global = GuiTesting.find(view(GCvsCoveragePanel3.class), javax.swing.JCheckBox.class).stream()
				.filter(b -> b.getText().equals("Global contours")).findFirst().get();
		SwingUtilities.invokeAndWait(() -> {
			// There is no assertion here. An exception thrown by a handler during the toggle-off,
			// mouse move and toggle-on surfaces from invokeAndWait and fails the test.
			global.doClick();
			diagram().dispatchEvent(new MouseEvent(diagram(), MouseEvent.MOUSE_MOVED, 0, 0, 50, 50, 0, false));
			global.doClick();
		});

		// a finer map resolution: the plot is drawn again once the maps are made
		GCvsCoveragePanel3 panel = view(GCvsCoveragePanel3.class);
		javax.swing.RepaintManager manager = javax.swing.RepaintManager.currentManager(panel);
		java.util.concurrent.CountDownLatch mapsDone = new java.util.concurrent.CountDownLatch(1);
		// The replacement manager counts down only when the panel is marked dirty from a thread
		// other than the event thread. The test takes this as the sign that the maps were made in
		// the background.
		SwingUtilities.invokeAndWait(() -> javax.swing.RepaintManager.setCurrentManager(new javax.swing.RepaintManager() {
			public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
				if (c == panel && !SwingUtilities.isEventDispatchThread()) {
					mapsDone.countDown();
				}
				super.addDirtyRegion(c, x, y, w, h);
			}
		}));
		// The original manager is restored even when the wait fails, so later tests use the
		// standard one.
		try {
			javax.swing.JComboBox<?> resolution = GuiTesting.find(panel, javax.swing.JComboBox.class).stream()
					.filter(b -> b.getActionCommand().equals("RESOLUTION (X,Y)")).findFirst().get();
			SwingUtilities.invokeAndWait(() -> resolution.setSelectedIndex(3));
			// Selecting resolution index 3 must lead to a background repaint within 60 seconds.
			assertTrue(mapsDone.await(60, java.util.concurrent.TimeUnit.SECONDS));
		} finally {
			SwingUtilities.invokeAndWait(() -> javax.swing.RepaintManager.setCurrentManager(manager));
		}

		// a contig's dot sits at its GC and coverage on the plot's scale
		AnnotatedContig contig = sample.getContigs().get(0);
		context.clearprofileHitsAndContigs(null);
		context.addContig(contig, null);
		// The contig's GC percentage and its coverage in the first read set are mapped to pixel
		// coordinates of the plot.
		java.awt.geom.Point2D dot = context.getTransformPhysical().transform(
				new java.awt.geom.Point2D.Double(contig.getPercentGC(), contig.getCoverage().get(context.getReadSetID1())), null);
		JComponent plot = diagram();
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(plot.getWidth(), plot.getHeight(), java.awt.image.BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> plot.paint(image.getGraphics()));
		boolean red = false;
		// A 7 by 7 pixel square is scanned, from one pixel before the mapped point to five after
		// it on each axis, to allow for rounding and the dot's size.
		for (int x = (int) dot.getX() - 1; x <= dot.getX() + 5; x++) {
			for (int y = (int) dot.getY() - 1; y <= dot.getY() + 5; y++) {
				Color c = new Color(image.getRGB(x, y));
				// A pixel counts as red when its red value is above 150 and its green and blue
				// values are both below 120.
				red |= c.getRed() > 150 && c.getGreen() < 120 && c.getBlue() < 120;
			}
		}
		assertTrue(red, dot.toString());
	}

	@Test
	@Order(9)
	public void binEditsChangeTheShortlistAndSurviveReopening() throws Exception {
		BinSet shortlist = sample.getShortlist();
		context.setBin(autoBin(0), null);
		// a contig of another bin is selected: the shortlist bin takes only the bin's own contigs
		context.clearprofileHitsAndContigs(null);
		java.util.Iterator<AnnotatedContig> inB = sample.getContigIterator(autoBin(1));
		assertTrue(inB.hasNext());
		// A contig of bin 1 is selected while bin 0 is current, so shortlisting must copy only bin
		// 0's contigs into "A".
		context.addContig(inB.next(), null);
		edit("shortlistBin");
		assertEquals(List.of("A"), names(shortlist));
		assertEquals(autoBin(0).getContigCount(), shortlist.getBinByName("A").getContigCount());

		edit("undoBinTask");
		assertTrue(shortlist.getBins().isEmpty());

		// The shortlisted bins are named "A", "B", "C" and so on, as the lookups below by those
		// names expect.
		edit("shortlistAllBins");
		int bins = sample.getAutoBinSet().getBins().size();
		assertEquals(bins, shortlist.getBins().size());

		context.setBin(shortlist.getBinByName("A"), null);
		// Merging asks in a modal input dialog which bin to merge, so it is queued and answered
		// with "B". "A" then holds both bins' contigs, and there is one bin fewer.
		GuiTesting.performLater("mergeBins");
		GuiTesting.answerInput("B");
		GuiTesting.waitForScript(controller);
		assertEquals(bins - 1, shortlist.getBins().size());
		assertEquals(autoBin(0).getContigCount() + autoBin(1).getContigCount(), shortlist.getBinByName("A").getContigCount());

		context.setBin(shortlist.getBinByName("A"), null);
		GuiTesting.performLater("changeBinColor");
		JColorChooser chooser = GuiTesting.waitForDialog(JColorChooser.class);
		// The OK button is found by its text in the chooser's own dialog and clicked after the
		// colour is set.
		SwingUtilities.invokeAndWait(() -> {
			chooser.setColor(new Color(10, 200, 30));
			for (JButton b : GuiTesting.find(SwingUtilities.getWindowAncestor(chooser), JButton.class)) {
				if ("OK".equals(b.getText())) {
					b.doClick();
				}
			}
		});
		GuiTesting.waitForScript(controller);
		assertEquals(new Color(10, 200, 30), shortlist.getBinByName("A").getColor());

		java.util.Iterator<AnnotatedContig> inC = sample.getContigIterator(shortlist.getBinByName("C"));
		assertTrue(inC.hasNext());
		AnnotatedContig moved = inC.next();
		context.setBin(shortlist.getBinByName("C"), null);
		context.clearprofileHitsAndContigs(null);
		context.addContig(moved, null);
		// The contig must move out to the shortlist's unbinned bin. It is then moved into "A", and
		// then into a new bin of its own.
		edit("moveContigsOutOfBin");
		assertEquals(shortlist.getUnbinned(), moved.getBin(shortlist));
		context.setBin(shortlist.getBinByName("A"), null);
		context.addContig(moved, null);
		edit("moveContigsToBin");
		assertEquals(shortlist.getBinByName("A"), moved.getBin(shortlist));
		context.addContig(moved, null);
		edit("moveContigsToNewBin");
		assertEquals(1, moved.getBin(shortlist).getContigCount());
		String newBin = moved.getBin(shortlist).getName();

		context.setBin(shortlist.getBinByName(newBin), null);
		// Removing the new bin from the shortlist must return its single contig to the unbinned
		// bin.
		edit("unshortlistBin");
		assertEquals(null, shortlist.getBinByName(newBin));
		assertEquals(shortlist.getUnbinned(), moved.getBin(shortlist));
		List<String> before = names(shortlist);

		GuiTesting.perform("saveProject");
		GuiTesting.waitForScript(controller);
		// a saved edit also names a contig that the assembly no longer holds
		java.nio.file.Path saved = new File(folder, "ralrilin-project.xml").toPath();
		String xml = java.nio.file.Files.readString(saved);
		int contigElement = xml.indexOf("<contig name=");
		assertTrue(contigElement > 0);
		// A contig element with an unknown name is inserted before the first contig element. The
		// reload must skip it and keep all other edits.
		java.nio.file.Files.writeString(saved, xml.substring(0, contigElement) + "<contig name=\"no-such-contig\"/>" + xml.substring(contigElement));
		// A second controller opens the saved project. The checks then compare the reloaded
		// shortlist with the names, contig placement and colour from before saving.
		GuiController reopened = GuiTesting.start();
		GuiTesting.openProject(reopened, folder);
		BinSet again = reopened.getContext().getProject().getSamples().get(0).getShortlist();
		assertEquals(before, names(again));
		Sample sampleAgain = reopened.getContext().getProject().getSamples().get(0);
		assertEquals(again.getUnbinned(), sampleAgain.getContigHash().get(moved.getName()).getBin(again));
		// The unbinned share plus every bin's share for read set 0 must sum to 100 percent, within
		// 0.1.
		double abundance = again.getUnbinned().getPercentAbundance().get(0);
		for (Bin b : again.getBins()) {
			abundance += b.getPercentAbundance().get(0);
		}
		assertEquals(100, abundance, 0.1);
		assertEquals(new Color(10, 200, 30), again.getBinByName("A").getColor());

		// The action is expected to empty the reopened project's shortlist, which is the last
		// state this class leaves.
		GuiTesting.perform("clearShortlist");
		GuiTesting.waitForScript(reopened);
		assertTrue(again.getBins().isEmpty());
	}

	static void edit(String action) throws Exception {
		// Used for bin edits that start a script; the next check runs only after every recorded
		// script is done.
		GuiTesting.perform(action);
		GuiTesting.waitForScript(controller);
	}

	static List<String> names(BinSet set) {
		// The names are returned in the bin set's own order, so the comparisons above are
		// order-sensitive.
		ArrayList<String> names = new ArrayList<String>();
		for (Bin b : set.getBins()) {
			names.add(b.getName());
		}
		return names;
	}
}
