/*
 * Starts the real main window through GuiTesting and checks what a user first sees. The window
 * fills the screen's usable area, and the plot gets more than its minimum width. It also checks
 * the File and View menus, the toolbar buttons driven by GuiActions, the taxon button's label, and
 * the four tabs with the log view inside the last one. It then checks that nothing was logged at
 * warning level or above while the window started.
 */
package org.ralrilin.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JMenuBar;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;
import org.ralrilin.gui.binner.GCvsCoveragePanel3;
import org.ralrilin.utils.Utils;

public class GuiControllerTest {

	@Test
	public void startOpensTheMainWindow() throws Exception {
		// PROBLEMS is a static list that every test in the same JVM shares, so it is emptied
		// first; the last assertion then counts only what this start logged.
		GuiTesting.PROBLEMS.clear();
		GuiController controller = GuiTesting.start();
		assertTrue(controller.getWindow().isShowing());
		java.awt.Rectangle screen = java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		// getMaximumWindowBounds leaves out areas such as task bars, so the window is expected to
		// be maximized to the usable area rather than to the full screen size.
		assertEquals(screen, controller.getWindow().getBounds());
		// the GC versus coverage plot gets more than its minimum width beside the bin set table
		javax.swing.JScrollPane plot = GuiTesting.find(GuiTesting.find(controller.getMainPanel(), GCvsCoveragePanel3.class).get(0), javax.swing.JScrollPane.class).get(0);
		assertTrue(plot.getWidth() > plot.getMinimumSize().width, plot.getBounds().toString());

		JMenuBar bar = controller.getWindow().getJMenuBar();
		assertEquals("File", bar.getMenu(0).getText());
		assertEquals("View", bar.getMenu(1).getText());
		// The menu text is compared with the action's NAME value rather than a literal, so a
		// renamed label keeps this check valid.
		assertEquals(GuiActionFactory.get("sequenceStartNewProject").getValue(GuiAction.NAME), bar.getMenu(0).getItem(0).getText());

		ArrayList<String> labels = new ArrayList<String>();
		for (JButton b : GuiTesting.find(controller.getMainPanel(), JButton.class)) {
			// Buttons without a GuiAction are skipped; the collected names must include each key
			// that the lookups through GuiActionFactory.get use.
			if (b.getAction() instanceof GuiAction) {
				labels.add(((GuiAction) b.getAction()).getName());
			}
		}
		assertTrue(labels.containsAll(java.util.List.of("sequenceOpenProject", "popupSampleOptions", "popupReadsetOptions",
				"popupProfileOptions", "popupBinsetOptions", "popupTaxonOptions", "runPipeline", "runPipelineModule", "skipPipelineModule")), labels.toString());
		JButton taxon = GuiTesting.find(controller.getMainPanel(), JButton.class).stream()
				.filter(b -> b.getAction() == GuiActionFactory.get("popupTaxonOptions")).findFirst().get();
		assertEquals("genus", taxon.getText());

		JTabbedPane tabs = GuiTesting.find(controller.getMainPanel(), JTabbedPane.class).get(0);
		assertEquals(4, tabs.getTabCount());
		assertEquals("Binning Genes Contigs Pipeline", tabs.getTitleAt(0) + " " + tabs.getTitleAt(1) + " " + tabs.getTitleAt(2) + " " + tabs.getTitleAt(3));
		// The log handler's component must sit somewhere inside the fourth tab, the Pipeline tab.
		assertTrue(javax.swing.SwingUtilities.isDescendingFrom(Utils.LOG_GUI_HANDLER.getComponent(), tabs.getComponentAt(3)));
		assertTrue(GuiTesting.PROBLEMS.isEmpty(), GuiTesting.PROBLEMS.toString());
	}
}
