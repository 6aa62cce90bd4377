/*
 * Builds the main window's content: a toolbar of action-bound buttons for project, assembly,
 * reads, gene profile, binset, taxon rank and pipeline control, over a tabbed pane of Binning,
 * Genes, Contigs and Pipeline views. Each event from the shared GUI context refreshes the buttons'
 * actions, labels and enabled states from the context and the actions held by GuiActionFactory.
 * Turning the mouse wheel over four of the choosers steps through their options, clamped to the
 * valid range. Tabs can be undocked into their own frames; the tabs list keeps the original order
 * so that selecting and re-docking still find them.
 */
package org.ralrilin.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.ralrilin.data.taxon.Taxon;
import org.ralrilin.gui.binner.BinSetTable;
import org.ralrilin.gui.binner.BinWithFocusPanel;
import org.ralrilin.gui.binner.ContigTable2;
import org.ralrilin.gui.binner.GCvsCoveragePanel3;
import org.ralrilin.gui.gene.HMMProfileTable;
import org.ralrilin.gui.gene.TreePanel;
import org.ralrilin.gui.modules.ModuleTable;
import org.ralrilin.project.Project;
import org.ralrilin.project.Sample;
import org.ralrilin.utils.Utils;

@SuppressWarnings("serial")
public class MainPanel extends JPanel implements GuiContextListener, MouseWheelListener
{
	public static final Dimension binsPanelSize = new Dimension(700, 600);
	public static final Color PROJECT_COLOR = new Color(255, 252, 235);
	public static final Color RUN_COLOR     = new Color( 0,     0, 150);
	
	private final GuiController controller;
	private final GuiContext context;
	private JButton projectName;
	private JButton sampleName;
	private JButton profileChooser;
	private JButton readsetChooser;
	private JButton runPipeline;
	private JButton runPipelineModule;
	private JButton skipPipelineModule;
	private JTabbedPane tabbedPane;
	private ContigTable2 contigTable;
	private JScrollPane contigScroll;
	private JScrollPane userScroll;
	private GCvsCoveragePanel3 coveragePlot;
	private BinWithFocusPanel binDetails;
	private BinSetTable userTable;
	private TreePanel treePanel;
	private JButton taxonChooser;
	private JButton binsetChooser;
	private JSplitPane binPanel;
	/** The tabs' components in the tab order, docked or not. */
	private final ArrayList<Component> tabs = new ArrayList<Component>();
	
	public MainPanel(GuiController controller)
	{
		this.controller = controller;
		this.context = controller.getContext();
		
		initComponents();
		
		// The listener is added only after initComponents, so contextChanged never runs while the
		// buttons are still null.
		context.addListener(this);		
	}
	
	public void contextChanged(GuiContextEvent ev)
	{
		Sample sample = context.getSample();
		Project project = context.getProject();
		
		// With no project open the button offers to open one; otherwise it opens the project
		// options popup.
		if (project == null)
			projectName.setAction(GuiActionFactory.get("sequenceOpenProject"));
		else
			projectName.setAction(GuiActionFactory.get("popupProjectOptions"));
				
		if (sample != null)
		{
			// The sample's colour tints the assembly button, and the button's enabled state
			// mirrors its action's.
			sampleName.setText((String)sampleName.getAction().getValue("Name"));
			sampleName.setForeground(sample.getColor());
			sampleName.setEnabled(sampleName.getAction().isEnabled());
		}

		sampleName.setText((String)sampleName.getAction().getValue("Name"));
		
		// The reads button's enabled state is refreshed only when the read set index is 0 or more.
		if (context.getReadSetID1() >= 0)
		{
			readsetChooser.setText((String)readsetChooser.getAction().getValue("Name"));
			readsetChooser.setEnabled(readsetChooser.getAction().isEnabled());
		}
		
		readsetChooser.setText((String)readsetChooser.getAction().getValue("Name"));
				
		// The profile label is refreshed on a profile change only when a profile is set; the lines
		// after this then refresh enabled state, text and icon on every event.
		if (ev.geneProfileDBchange())
		{
			if (context.getProfileDB() != null)
				profileChooser.setText((String)profileChooser.getAction().getValue("Name"));
		}
		
		profileChooser.setEnabled(profileChooser.getAction().isEnabled());
		profileChooser.setText((String)profileChooser.getAction().getValue("Name"));
		profileChooser.setIcon((ImageIcon)profileChooser.getAction().getValue("SmallIcon"));
		
		if (ev.binsetChange())
		{			
			GuiAction a = GuiActionFactory.get("setBinset");
						
			// The setBinset action holds the chosen binset as an Integer index into its options,
			// and that option becomes the label.
			binsetChooser.setText(a.getOptions().get((Integer)a.getContent()));
		}
		
		// The context's taxon rank is an index into Taxon.RANK_NAMES.
		taxonChooser.setText(Taxon.RANK_NAMES[context.getTaxonRank()]);
		
		// While a script is active the run button turns into a stop button.
		if (context.hasActiveScript())
			runPipeline.setAction(GuiActionFactory.get("sequenceStopPipeline"));
		else
			runPipeline.setAction(GuiActionFactory.get("runPipeline"));
			
		runPipeline.setEnabled(runPipeline.getAction().isEnabled());
		// setAction copies the action's name onto the button as its text, so the text is cleared
		// again after each refresh and the pipeline buttons stay unlabelled.
		runPipeline.setText("");
		runPipelineModule.setEnabled(runPipelineModule.getAction().isEnabled());
		runPipelineModule.setText("");
		skipPipelineModule.setEnabled(skipPipelineModule.getAction().isEnabled());
		skipPipelineModule.setText("");
		
		this.repaint();
	}
	
	public void mouseWheelMoved(MouseWheelEvent mwe)
	{
		GuiAction a;
		
		// Taxon rank and binset share the generic clamp at the end of this method; reads and
		// profile handle themselves and return early.
		if (taxonChooser == mwe.getSource())
			a = GuiActionFactory.get("setTaxonomyRank");
		else if (binsetChooser == mwe.getSource())
		{
			a = GuiActionFactory.get("setBinset");
		}
		else if (readsetChooser == mwe.getSource())
		{
			// With the button disabled or fewer than two read sets there is nothing to step
			// through.
			if (!readsetChooser.isEnabled() || context.getProject().getReadsetCount() < 2)
				return;
			
			int val = context.getReadSetID1();
			
			val += mwe.getWheelRotation();
			// Clamped to the valid read set indices; for example, with 3 read sets, index 2 and a
			// rotation of +1 gives 3, which is clamped back to 2.
			val = Math.max(0, Math.min(context.getProject().getReadsetCount() - 1, val));
			context.setReadSetID1(val);
			return;
		}
		else if (profileChooser == mwe.getSource())
		{
			if (context.getProject() == null || context.getProfileDB() == null)
				return;
			
			// The current profile's place in the project's list is the starting point, and the
			// wheel moves from there to a neighbouring profile.
			int val = context.getProject().getProfileDBs().indexOf(context.getProfileDB());
			
			val += mwe.getWheelRotation();
			val = Math.max(0, Math.min(context.getProject().getProfileDBs().size() - 1, val));
			context.setProfileDB(context.getProject().getProfileDBs().get(val));
			return;
		}
		else
			return;
		
		// The action's content is an index into its options; for example, with 5 options, index 4
		// and a rotation of +2 gives 6, which is clamped to 4.
		int val = (Integer)a.getContent();
		
		val += mwe.getWheelRotation();
		val = Math.max(0, Math.min(a.getOptions().size() - 1, val));
		a.setContent(val);		
	}
	
	/**
	 * Shows the tab of the given place in the tab order; an undocked tab's window comes to the
	 * front.
	 */
	public void setSelectedIndex(int index)
	{
		// tabs holds every tab whether docked or not, so an index outside it throws.
		Component c = tabs.get(index);
		// An index of -1 means the tab's component is no longer in the tabbed pane, so the window
		// holding it is raised instead.
		if (tabbedPane.indexOfComponent(c) >= 0)
			tabbedPane.setSelectedComponent(c);
		else
			SwingUtilities.getWindowAncestor(c).toFront();
	}
	
	private void initComponents()
	{
		setLayout(new BorderLayout());
		
		JToolBar projectToolbar = new JToolBar();
		projectToolbar.setFloatable(false);
		projectToolbar.setRollover(true);
		
		JLabel l = new JLabel("Project: ");
		JTextField f = new JTextField();
		// The labels take a text field's font so that they match the rest of the toolbar.
		l.setFont(f.getFont());
		projectToolbar.add(l);
		// This starting action is replaced by open-project or project-options on the first context
		// event.
		projectName = new JButton(GuiActionFactory.get("sequenceStartNewProject"));
		// Toolbar buttons do not take keyboard focus, so clicking them leaves focus where it was.
		projectName.setFocusable(false);
		projectToolbar.add(projectName);

		projectToolbar.addSeparator();

		l = new JLabel("Assembly: ");
		l.setFont(f.getFont());
		projectToolbar.add(l);
		sampleName = new JButton(GuiActionFactory.get("popupSampleOptions"));
		sampleName.setFocusable(false);
		projectToolbar.add(sampleName);

		projectToolbar.addSeparator();
		
		l = new JLabel("Reads: ");
		l.setFont(f.getFont());
		projectToolbar.add(l);
		readsetChooser = new JButton(GuiActionFactory.get("popupReadsetOptions"));
		readsetChooser.setFocusable(false);
		// Reads, gene profile, binset and taxon rank also react to the mouse wheel, handled in
		// mouseWheelMoved.
		readsetChooser.addMouseWheelListener(this);
		projectToolbar.add(readsetChooser);

		projectToolbar.addSeparator();
		
		l = new JLabel("Gene profile: ");
		l.setFont(f.getFont());
		projectToolbar.add(l);
		profileChooser = new JButton(GuiActionFactory.get("popupProfileOptions"));
		profileChooser.setFocusable(false);
		projectToolbar.add(profileChooser);
		profileChooser.addMouseWheelListener(this);

		projectToolbar.addSeparator();
		
		l = new JLabel("Binset: ");
		l.setFont(f.getFont());
		projectToolbar.add(l);
		binsetChooser = new JButton(GuiActionFactory.get("popupBinsetOptions"));
		binsetChooser.setFocusable(false);
		binsetChooser.addMouseWheelListener(this);
		projectToolbar.add(binsetChooser);

		projectToolbar.addSeparator();
		
		l = new JLabel("Taxon rank: ");
		l.setFont(f.getFont());
		projectToolbar.add(l);
		taxonChooser = new JButton(GuiActionFactory.get("popupTaxonOptions"));
		taxonChooser.setFocusable(false);
		taxonChooser.addMouseWheelListener(this);
		projectToolbar.add(taxonChooser);
		
		projectToolbar.addSeparator();
		
		l = new JLabel("Pipeline: ");
		l.setFont(f.getFont());
		projectToolbar.add(l);
		
		runPipeline = new JButton(GuiActionFactory.get("runPipeline"));
		runPipeline.setFocusable(false);
		projectToolbar.add(runPipeline);

		runPipelineModule = new JButton(GuiActionFactory.get("runPipelineModule"));
		runPipelineModule.setFocusable(false);
		projectToolbar.add(runPipelineModule);

		skipPipelineModule = new JButton(GuiActionFactory.get("skipPipelineModule"));
		skipPipelineModule.setFocusable(false);
		projectToolbar.add(skipPipelineModule);

		add(projectToolbar, BorderLayout.NORTH);
		
		contigTable = new ContigTable2(controller);
		contigScroll = new JScrollPane(contigTable);
		// The contig table is given its own scroll pane, which is also the component shown in the
		// Contigs tab.
		contigTable.setScroll(contigScroll);
		
		tabbedPane = new JTabbedPane();
		// Tab order fixes the indices used by setSelectedIndex: Binning 0, Genes 1, Contigs 2,
		// Pipeline 3. Undocking removes a tab; docking puts it back in its place in this order.
		tabbedPane.addTab("Binning",  null, makeBinningPanel(), "[Double-click or shift-click to undock.]");
		tabbedPane.addTab("Genes",    null, makeGenesPanel(),   "[Double-click or shift-click to undock.]");
		tabbedPane.addTab("Contigs",  null, contigScroll,       "[Double-click or shift-click to undock.]");
		tabbedPane.addTab("Pipeline", null, makePipelinePanel(),  "[Double-click or shift-click to undock.]");
		// The order is recorded only after all four tabs have been added, so tabs matches the
		// indices used by setSelectedIndex.
		for (int i = 0; i < tabbedPane.getTabCount(); i++)
			tabs.add(tabbedPane.getComponentAt(i));
		tabbedPane.addMouseListener(makePanelDockingListener(tabbedPane));
		
		add(tabbedPane, BorderLayout.CENTER);
	}
	
	private MouseListener makePanelDockingListener(final JTabbedPane source)
	{
		return new MouseAdapter()
		{
			public void mouseClicked(MouseEvent me)
			{
				// A double-click or shift-click undocks the selected tab. Its title, pane and
				// the tab order are handed to GuiDockableFrame.
				if (me.getClickCount() > 1 || me.isShiftDown())
				{
					int index = source.getSelectedIndex();
					// With every tab undocked there is nothing to undock.
					if (index < 0)
						return;
					String title = source.getTitleAt(index);
					Component c = source.getComponentAt(index);
					
					// The tab is removed before its component goes into the new frame, so the
					// component leaves the tabbed pane.
					source.remove(index);
					
					Utils.LOG.log(Level.INFO, "C: ");
					
					// The frame gets the tabbed pane and the tab order so the tab can be docked
					// back in its place.
					JFrame frame = new GuiDockableFrame(title, source, tabs);
					frame.getContentPane().add(c);
					frame.setSize(c.getSize());
					frame.pack();
					frame.setVisible(true);
				}
			}
		};
	}
	
	private JPanel makeGenesPanel()
	{
		JPanel genesPanel = new JPanel();
		// One row of two equal cells: the gene table on the left and the tree on the right.
		genesPanel.setLayout(new GridLayout(1, 2));
		
		final HMMProfileTable geneTable = new HMMProfileTable(controller);
		final JScrollPane geneTableScroll = new JScrollPane(geneTable);
		geneTable.setScroll(geneTableScroll);
		
		// The minimum size keeps the gene table at least 200x200 pixels.
		geneTableScroll.setMinimumSize(new Dimension(200, 200));
		geneTableScroll.setBorder(BorderFactory.createTitledBorder("Discovered genes"));
	
		genesPanel.add(geneTableScroll);
		
		treePanel = new TreePanel(controller);
		JScrollPane treeScroll = new JScrollPane(treePanel);
		treePanel.setScrollPane(treeScroll);
		
		genesPanel.add(treeScroll);
	
		return genesPanel;
	}

	private JPanel makePipelinePanel()
	{
		JPanel pipelinePanel = new JPanel();
		pipelinePanel.setLayout(new GridLayout(1, 2));
		
		final ModuleTable moduleTable = new ModuleTable(controller);
		final JScrollPane moduleScroll = new JScrollPane(moduleTable);
		moduleTable.setScroll(moduleScroll);
	
		pipelinePanel.add(moduleScroll);
		
		// The logbook is the component supplied by Utils.LOG_GUI_HANDLER and sits beside the
		// module table.
		JComponent logbook = Utils.LOG_GUI_HANDLER.getComponent();
		
		pipelinePanel.add(logbook);
	
		return pipelinePanel;
	}
	
	public void resetDivider()
	{
		// Sets the divider to an absolute pixel position at 60% of the screen height; for example,
		// a 1080-pixel-high screen gives 648.
		binPanel.setDividerLocation((int)(Toolkit.getDefaultToolkit().getScreenSize().getHeight() * .6));
	}
	
	private JComponent makeBinningPanel()
	{
		BinSetTable binsetTable = new BinSetTable(controller);
		JScrollPane binsetScroll = new JScrollPane(binsetTable);
		binsetScroll.setPreferredSize(new Dimension(900, 800));
		binsetTable.setScroll(binsetScroll);
											
		coveragePlot = new GCvsCoveragePanel3(controller);
				
		binDetails = new BinWithFocusPanel(controller.getContext());
		
		// Layout: a top split with the binset table on the left and the coverage plot on the
		// right, and bin details below.
		binPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, false);
		// A proportional 0.6 here, whereas resetDivider uses pixels computed from the screen
		// height.
		binPanel.setDividerLocation(.6);
		binPanel.setDividerSize(3);
		
		JSplitPane topComponent = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, false);
		topComponent.setDividerLocation(.5);
		topComponent.setDividerSize(3);
		
		binPanel.setTopComponent(topComponent);
		binPanel.setBottomComponent(binDetails);

		topComponent.setLeftComponent(binsetScroll);				
		topComponent.setRightComponent(coveragePlot);

		return binPanel;
	}
}
