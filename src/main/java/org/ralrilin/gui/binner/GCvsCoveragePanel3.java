/*
 * Shows the contigs of the current sample as a zoomable scatter plot over the density contours of
 * its bins. The x axis is percent GC, coding density or the coverage of a second read set, and the
 * y axis is coverage. Context changes and the option combo boxes drive two steps.
 * updateDiagramSize stores a grid-to-screen and a value-to-screen transform in the shared context.
 * updateAllMaps configures each bin's DensityMap and runs it on a short-lived thread pool that
 * repaints when it is done. Moving the mouse hit-tests the contours through the inverse grid
 * transform, stores the hit as the context's active contour, and starts a SwingWorker that fills
 * the sample's volatile bin with the contigs inside it.
 */
package org.ralrilin.gui.binner;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.ScrollPaneLayout;
import javax.swing.SwingWorker;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicScrollBarUI;

import org.ralrilin.data.binner.Bin;
import org.ralrilin.data.binner.BinPropertyComputer;
import org.ralrilin.data.binner.BinSet;
import org.ralrilin.data.binner.DensityContour;
import org.ralrilin.data.binner.DensityMap;
import org.ralrilin.data.sequence.AnnotatedContig;
import org.ralrilin.gui.GuiAction;
import org.ralrilin.gui.GuiActionFactory;
import org.ralrilin.gui.GuiContextEvent;
import org.ralrilin.gui.GuiContextListener;
import org.ralrilin.gui.GuiController;
import org.ralrilin.project.Sample;
import org.ralrilin.utils.TrimeanWithQuartiles;
import org.ralrilin.utils.Utils;

/**
 * This panel shows a scatter plot of the contigs of the current sample (percent GC, coding density or the coverage of
 * a second read set versus coverage), overlaid with the density contours of the bins.
 * <p>
 * Hovering over a contour collects the contigs inside it into the volatile bin of the sample.
 *
 * Note: This panel has a context change listener -- contextChanged {@link #contextChanged(org.ralrilin.gui.GuiContextEvent)}.
 */
public class GCvsCoveragePanel3 extends JPanel
                                implements ActionListener,
                                           GuiContextListener,
                                           PopupMenuListener
{
   /**
    * Contour outline widths: the heavy stroke marks the context's active contour and the light one
    * marks every other contour drawn as an outline.
    */
   private static final BasicStroke CONTOUR_STROKE_LIGHT = new BasicStroke (0.75f);
   private static final BasicStroke CONTOUR_STROKE_HEAVY = new BasicStroke (1.5f);
   /**
    * Option tables: each current* index field below selects one entry, and each table's order must
    * match the item strings given to makeCombobox in initComponents. For example, index 1 of
    * LENGTH_THRESHOLDS is 1000, shown as "1 kb", and index 2 of DOWNSAMPLING_VALUES is 100, shown
    * as "1/100".
    */
   private final static int[] LENGTH_THRESHOLDS = {0,1000,10000,100000};
   private final static int[] DOWNSAMPLING_VALUES = {1,10,100,1000};
   private final static int[] MAP_RESOLUTIONS = {200,400,600,800};
   private final static int[] MAP_Z_RESOLUTIONS = {10,15,20,25};
   /**
    * Number of ruler intervals, indexed by currentZoom like ZOOM_FACTORS. Both tables hold five
    * entries to match the five zoom items, so 2x zoom gives 20 intervals on each ruler.
    */
   private final static int[] SCALE_INTERVALS = {10,20,20,50,50};
   private final static float[] ZOOM_FACTORS = {1.0f,2.0f,4.0f,8.0f,16.0f};
   /**
    * Divisor for the horizontal ruler labels, indexed by currentMode. MODE_GC_COV and
    * MODE_CODING_DENSITY_COV use 2 because updateDiagramSize doubles the x scale there; MODE_COV_COV
    * uses 1.
    */
   private final static float[] MODE_FACTORS = {0.0f,2.0f,1.0f,2.0f};
   /**
    * Passed to DensityMap.setZscaleExponent; the first entry, 1, is the one labelled "linear" in
    * the combo box.
    */
   private final static double[] ZSCALE_EXPONENTS = {1,1.5,2,2.5,3};

   /**
    * Replaced from the context on every contextChanged. It picks the contig x value in paint, the
    * horizontal title and ruler divisor, and whether updateDiagramSize doubles the x scale.
    */
   private int currentMode = DensityMap.MODE_GC_COV;
   private int currentZoom = 1; // default 2x
   private int currentDownSampling = 0; // default: plot every contig
   private int currentLengthThreshold = 1; // default 1kb
   private int currentResolution = 1; // default (400,400)
   private int currentZResolution = 0; // default 10 intervals
   private int currentZexponent = 1; // default 1.5
   /**
    * These four flags are toggled in actionPerformed by flipping, not by reading the check box.
    * They stay in step with the boxes only because each box is created with its flag's current
    * value.
    */
   private boolean paintShortlistMarkers = false;
   private boolean paintShortlistAreas = false;
   private boolean paintFilledContours = false;
   private boolean paintGlobalContours = true;

   /**
    * Reused for every bin when painting markers, so that no points are allocated per repaint.
    * Index 0/1 are the lower/upper x quartile at the y trimean, 2/3 are the upper/lower y quartile
    * at the x trimean, and 4 is the trimean pair.
    */
   private final Point2D.Float[] stdevMarkersPhysical = new Point2D.Float[5];
   private final Point2D.Float[] stdevMarkersTransformed = new Point2D.Float[5];

   // SWING
   private JComboBox lengthSlider;
   private JComboBox zoomSlider;
   private JComboBox downsamplingSlider;
   private JComboBox resolutionSlider;
   private JComboBox zresolutionSlider;
   private JComboBox zExponentSlider;
   private JScrollPane diagramScroll;
   private JPanel diagramPanel;
   private VerticalRuler vRuler;
   private HorizontalRuler hRuler;
   private DiagramComponent diagram;
   private JCheckBox paintShortlistMarkersBox;
   private JCheckBox paintShortlistAreasBox;
   private JCheckBox paintFilledContoursBox;
   private JCheckBox paintGlobalContoursBox;
   private VerticalRulerTitle vTitle;
   private HorizontalRulerTitle hTitle;
   private JButton xaxisVar;
   private boolean menuShowing = false;
   /**
    * Last non-null bin set seen in the context; it is kept when the context later reports none.
    */
   private BinSet currentBinset;
   /**
    * When true, the next paint of the scroll pane scrolls the vertical bar to the bottom. It
    * starts true and is set again by a zoom change.
    */
   private boolean resetVerticalScrollBar = true;

   private final GuiController controller;
   /**
    * The newest contour worker. mouseMoved keeps it to cancel it when the cursor moves to another
    * contour.
    */
   private SwingWorker contourBinComputer;

   /**
    * Constructor
    * <p>
    * @param controller the controller
    */
   public GCvsCoveragePanel3(GuiController controller)
   {
      // Must be assigned before initComponents, which registers the resize listener on the
      // controller's window.
      this.controller = controller;
      initComponents();
      // The marker points are created here, after the components, and must exist before the first
      // paint with bin markers on.
      for (int i=0; i<stdevMarkersPhysical.length; i++)
      {
         stdevMarkersPhysical[i] = new Point2D.Float();
         stdevMarkersTransformed[i] = new Point2D.Float();
      }
      // Registering last means contextChanged can only arrive once every field it touches has been
      // built.
      this.controller.getContext().addListener(this);
   }

   @Override
   public void contextChanged (GuiContextEvent event)
   {
      // A null bin set in the context leaves the previous one in place, so the plot keeps its
      // bins.
      if (controller.getContext().getBinset() != null)
         currentBinset = controller.getContext().getBinset();

      // Read set ID2 is the x-axis read set throughout this class, and ID1 gives the y coverage.
      int readsetXaxis = controller.getContext().getReadSetID2();
      currentMode = controller.getContext().getGcCovPanelMode();
      // The button follows its action, which depends on an open project.
      xaxisVar.setEnabled(xaxisVar.getAction().isEnabled());

      switch (currentMode)
      {
         case DensityMap.MODE_GC_COV:
            xaxisVar.setText("Percent GC");
            break;
         case DensityMap.MODE_CODING_DENSITY_COV:
            xaxisVar.setText("Coding (%)");
            break;
         // MODE_COV_COV, and any other value not listed, labels the button with the x-axis read set's
         // name. Without a project the old label stays.
         default:
            // get(readsetXaxis) indexes the project's read set list directly, so the ID must be a
            // valid position in that list.
            if (controller.getContext().hasProject())
               xaxisVar.setText(controller.getContext().getProject().getReadSets().get(readsetXaxis).getName());
            break;
      }

      // The size and transforms are rebuilt first because they depend on the new mode, and the map
      // updates finish with a repaint that uses them.
      updateDiagramSize();
      // allChange() becomes the changed flag set on every map before it is resubmitted.
      updateAllMaps(event.allChange());
   }

   /**
    * Updates the DensityMaps for all bins shown, plus the bin with unbinned contigs.
    * <p>
    * The updates are submitted to a ThreadPoolExecutor with a concurrent queue.
    */
   private void updateAllMaps(boolean forceUpdate)
   {
      // Without a sample there is no unbinned-contig bin and no map to compute, so nothing is
      // submitted.
      Sample sample = controller.getContext().getSample();
      if (sample == null) return;

      // The thread count comes from the shared "setProcessorsUsed" action. It must be at least 1,
      // because ThreadPoolExecutor rejects a maximum pool size of zero with
      // IllegalArgumentException.
      int numberOfThreads = (Integer) GuiActionFactory.get("setProcessorsUsed").getContent();
      // A new pool is built on every call, with fixed core and maximum sizes, an unbounded queue
      // and a 10 ms keep-alive.
      ThreadPoolExecutor executor = new ThreadPoolExecutor
         (numberOfThreads, numberOfThreads, 10, TimeUnit.MILLISECONDS, new LinkedBlockingQueue())
      {
         @Override
         protected void terminated ()
         {
            super.terminated();
            // Repaints once the pool, shut down after the last submission below, has run every
            // map update.
            GCvsCoveragePanel3.this.repaint();
         }
      };

      // Letting core threads time out lets the pool's threads end soon after the queue drains,
      // since nothing else holds the executor.
      executor.allowCoreThreadTimeOut(true);

      Bin bin;

      // The unbinned-contig map goes first. It is the one painted as global contours and
      // hit-tested by mouseMoved.
      bin = sample.getBinWithUnbinnedContigs();
      if (bin != null)
      {
         prepareMapForUpdate(bin);
         // The flag is set after prepareMapForUpdate has pushed the current options, just before
         // the map is queued.
         bin.getDensityMap().setBinChanged(forceUpdate);
         executor.submit(bin.getDensityMap());
      }

      // With no bin set only the unbinned map is queued. Shutting down still lets it run and still
      // triggers the repaint in terminated.
      if (currentBinset == null)
      {
         executor.shutdown();
         return;
      }

      // Null entries in the bin list are skipped; every other bin gets the same preparation as the
      // unbinned bin.
      for (Iterator<Bin> binIt = currentBinset.getBins().iterator(); binIt.hasNext();)
      {
         bin = binIt.next();
         if (bin != null)
         {
            prepareMapForUpdate(bin);
            bin.getDensityMap().setBinChanged(forceUpdate);
            executor.submit(bin.getDensityMap());
         }
      }
      // shutdown accepts no more tasks but runs all queued ones, and terminated fires only after
      // the last has finished.
      executor.shutdown();
   }

   /**
    * Initializes the density map for a bin -- if needed, and sets the map resolution, x-readset and y-readset
    * <p>
    * @param bin the bin for which to update the density map
    */
   private void prepareMapForUpdate (Bin bin)
   {
      // A bin without a map gets a new one attached, so later calls and paints find it through
      // bin.getDensityMap().
      DensityMap binMap = bin.getDensityMap();
      if (binMap == null)
      {
         binMap = new DensityMap(bin);
         bin.setDensityMap(binMap);
      }
      // Each setting is read from its option table at the current index, so a combo box change
      // only takes effect once the maps are prepared again.
      binMap.setLengthThreshold(LENGTH_THRESHOLDS[currentLengthThreshold]);
      binMap.setDownSampling(DOWNSAMPLING_VALUES[currentDownSampling]);
      binMap.setResolution(new Dimension(MAP_RESOLUTIONS[currentResolution],MAP_RESOLUTIONS[currentResolution]));
      binMap.setContourCount(MAP_Z_RESOLUTIONS[currentZResolution]);
      binMap.setMode(currentMode);
      binMap.setZscaleExponent(ZSCALE_EXPONENTS[currentZexponent]);
      // The map's readset1 is the x-axis read set (context ID2) and readset2 the y-axis one (ID1),
      // matching how paint places contig dots.
      binMap.setReadset1(controller.getContext().getReadSetID2());
      binMap.setReadset2(controller.getContext().getReadSetID1());
   }

   /**
    * Initializes the components
    */
   private void initComponents()
   {
      // Each box's label becomes its action command, which actionPerformed matches. The initial
      // index is each current* field, so the boxes open on the defaults.
      zoomSlider = makeCombobox ("Zoom","Adjust zoom",new String[]{"1x","2x","4x","8x","16x"},currentZoom);
      lengthSlider = makeCombobox ("Length","Set length threshold (currently " + LENGTH_THRESHOLDS[currentLengthThreshold] / 1000 + " kb)", new String[]{"0 kb","1 kb","10 kb","100 kb"},currentLengthThreshold);
      resolutionSlider = makeCombobox ("Resolution (x,y)","Set (x,y) resolution (currently " + MAP_RESOLUTIONS[currentResolution] + "x" + MAP_RESOLUTIONS[currentResolution] + ")", new String[]{"200x200","400x400","600x600","800x800"},currentResolution);
      zresolutionSlider = makeCombobox ("Resolution (z)","Set (z) resolution (currently " + MAP_Z_RESOLUTIONS[currentZResolution] + " intervals)", new String[]{"10","15","20","25"},currentZResolution);
      zExponentSlider = makeCombobox ("Exponential (z)","Set (z) curvature (currently " + String.format("%.1f", ZSCALE_EXPONENTS[currentZexponent]) + ")", new String[]{"linear","^1.5","^2.0","^2.5","^3"},currentZexponent);
      downsamplingSlider = makeCombobox ("Downsampling","Set contig downsampling (currently 1/" + DOWNSAMPLING_VALUES[currentDownSampling] + " contigs)", new String[]{"none","1/10","1/100","1/1000"},currentDownSampling);

      // The button's behaviour comes from the shared "popupSelectReadsetInDiagram" action;
      // contextChanged later replaces the label set here.
      xaxisVar = new JButton(GuiActionFactory.get("popupSelectReadsetInDiagram"));
         xaxisVar.setFocusable(false);
         xaxisVar.setText("Percent GC");
         xaxisVar.setAlignmentX(JButton.LEFT_ALIGNMENT);
         xaxisVar.setMinimumSize(new Dimension(120,10));
         xaxisVar.setPreferredSize(new Dimension(150,20));
         xaxisVar.setMaximumSize(new Dimension(180,30));

      // Each check box reports to actionPerformed under its own command string and starts from its
      // flag's value.
      paintShortlistMarkersBox = new JCheckBox("Show bin markers");
         paintShortlistMarkersBox.addActionListener(this);
         paintShortlistMarkersBox.setActionCommand("PAINT_BIN_MARKERS");
         paintShortlistMarkersBox.setSelected(paintShortlistMarkers);
         paintShortlistMarkersBox.setAlignmentX(JCheckBox.LEFT_ALIGNMENT);
      paintShortlistAreasBox = new JCheckBox("Add bin areas");
         paintShortlistAreasBox.addActionListener(this);
         paintShortlistAreasBox.setActionCommand("PAINT_BIN_AREAS");
         paintShortlistAreasBox.setSelected(paintShortlistAreas);
         paintShortlistAreasBox.setAlignmentX(JCheckBox.LEFT_ALIGNMENT);
      paintFilledContoursBox = new JCheckBox("Fill contours");
         paintFilledContoursBox.addActionListener(this);
         paintFilledContoursBox.setActionCommand("FILL_CONTOURS");
         paintFilledContoursBox.setSelected(paintFilledContours);
         paintFilledContoursBox.setAlignmentX(JCheckBox.LEFT_ALIGNMENT);
      paintGlobalContoursBox = new JCheckBox("Global contours");
         paintGlobalContoursBox.addActionListener(this);
         paintGlobalContoursBox.setActionCommand("PAINT_GLOBAL_CONTOURS");
         paintGlobalContoursBox.setSelected(paintGlobalContours);
         paintGlobalContoursBox.setAlignmentX(JCheckBox.LEFT_ALIGNMENT);

      //'dummy' container for the sliders
      Container controls = new Container();
      // Controls are stacked top to bottom in the order added, separated by 4-pixel struts.
      controls.setLayout(new BoxLayout(controls, BoxLayout.PAGE_AXIS));
         controls.add(zoomSlider);
         controls.add(Box.createVerticalStrut(4));
         controls.add(lengthSlider);
         controls.add(Box.createVerticalStrut(4));
         controls.add(downsamplingSlider);
         controls.add(Box.createVerticalStrut(4));
         controls.add(resolutionSlider);
         controls.add(Box.createVerticalStrut(4));
         controls.add(zresolutionSlider);
         controls.add(Box.createVerticalStrut(4));
         controls.add(zExponentSlider);
         controls.add(Box.createVerticalStrut(4));
         controls.add(xaxisVar);
         controls.add(Box.createVerticalStrut(4));
         controls.add(paintShortlistMarkersBox);
         controls.add(Box.createVerticalStrut(4));
         controls.add(paintShortlistAreasBox);
         controls.add(Box.createVerticalStrut(4));
         controls.add(paintFilledContoursBox);
         controls.add(Box.createVerticalStrut(4));
         controls.add(paintGlobalContoursBox);

      // All mouse handling is attached to the plot component itself, so hovering over the rulers
      // or titles does not hit-test contours.
      diagram = new DiagramComponent();
         diagram.addMouseMotionListener(makeMouseMotionListener());
         diagram.addMouseListener(makeMouseListener());
         diagram.addMouseWheelListener(makeMouseWheelListener());

      // Both scroll bars are always shown, so DiagramScrollLayout always has bar bounds to move.
      diagramScroll = new JScrollPane(diagram,ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS)
         {
            @Override
            protected void paintComponent(Graphics g)
            {
               // The bar is moved only while it is not already at the bottom. The flag is cleared
               // only after such a move, so it stays set until the first paint that needs one.
               if (resetVerticalScrollBar)
               {
                  JScrollBar scrollBar = this.getVerticalScrollBar();
                  if (scrollBar.getMaximum() - scrollBar.getValue() - scrollBar.getVisibleAmount() != 0)
                  {
                     // Setting the value to the plot's full height scrolls to the bottom, where
                     // the flipped y axis puts low coverage. For example, 1600 on a bar with
                     // maximum 1600 and visible 600 is clamped to 1000.
                     this.getVerticalScrollBar().setValue(diagram.getPreferredSize().height);
                     resetVerticalScrollBar = false;
                  }
               }
               super.paintComponent(g);
            }
         };
         // The 50-pixel empty right border leaves room beside the plot; the vertical bar is moved
         // to the left by DiagramScrollLayout.
         diagramScroll.setBorder(BorderFactory.createEmptyBorder(0,0,0,50));
         diagramScroll.setPreferredSize(new Dimension(1000,1000));
         diagramScroll.setMinimumSize(new Dimension(100,100));
         // The unit increment of 40 pixels also scales the custom wheel scrolling in
         // makeMouseWheelListener.
         diagramScroll.getVerticalScrollBar().setUnitIncrement(40);
         diagramScroll.getVerticalScrollBar().setPreferredSize(new Dimension(10,0));
         diagramScroll.getVerticalScrollBar().setUI(new LightScrollBarUI());
         diagramScroll.getHorizontalScrollBar().setUnitIncrement(40);
         diagramScroll.getHorizontalScrollBar().setUI(new LightScrollBarUI());
         diagramScroll.getHorizontalScrollBar().setPreferredSize(new Dimension(0,10));

      hRuler = new HorizontalRuler();
         hRuler.setToolTipText("[Can use ctrl-mousewheel to scroll]");

         // As the column header, the horizontal ruler scrolls sideways with the viewport;
         // DiagramScrollLayout then moves it below the plot.
         diagramScroll.setColumnHeaderView(hRuler);

      vRuler = new VerticalRuler();
         vRuler.setToolTipText("[Can use mousewheel to scroll]");

         // As the row header, the vertical ruler scrolls up and down with the viewport.
         diagramScroll.setRowHeaderView(vRuler);

      DiagramScrollLayout dsl = new DiagramScrollLayout();
         diagramScroll.setLayout(dsl);
         // syncWithScrollPane picks up the viewport, headers and bars already set, which is why
         // the layout is installed after both rulers.
         dsl.syncWithScrollPane(diagramScroll);

      vTitle = new VerticalRulerTitle();
         // The titles get fixed thickness (30 pixels) and only stretch along their axis.
         vTitle.setPreferredSize(new Dimension(30,1000));
         vTitle.setMaximumSize(new Dimension(30,1000));
         vTitle.setMinimumSize(new Dimension(30,100));
         vTitle.setToolTipText("[Can use mousewheel to scroll]");
      hTitle = new HorizontalRulerTitle();
         hTitle.setPreferredSize(new Dimension(1000,30));
         hTitle.setMaximumSize(new Dimension(1000,30));
         hTitle.setMinimumSize(new Dimension(100,30));
         hTitle.setToolTipText("[Can use ctrl-mousewheel to scroll]");

      // This panel, with plot, rulers and titles, is the component handed to the context as the
      // SVG save target when the popup opens.
      diagramPanel = new JPanel();
         diagramPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
         diagramPanel.setLayout(new BorderLayout());
            diagramPanel.add(diagramScroll,BorderLayout.CENTER);
            diagramPanel.add(vTitle,BorderLayout.WEST);
            diagramPanel.add(hTitle,BorderLayout.SOUTH);

      this.setLayout(new BorderLayout());
         this.add(diagramPanel,BorderLayout.CENTER);
         this.add(controls,BorderLayout.WEST);

      // The listener is on the controller's window, not this panel, so the plot is resized
      // whenever the window is.
      controller.getWindow().addComponentListener(makeResizeListener());

      this.setBorder(BorderFactory.createTitledBorder("GC versus coverage plot"));
      this.setOpaque(true);
      this.setPreferredSize(new Dimension(200,400));
   }

   /**
    * Functionality : Moves the column header below the viewport and the vertical scroll bar to the left.
    * Usage         : <code>diagramScroll.setLayout(new DiagramScrollLayout())</code>
    */
   private class DiagramScrollLayout extends ScrollPaneLayout
   {
      /**
       * @param container the container to layout
       */
      @Override
      public void layoutContainer (Container container)
      {
         // The standard layout runs first. The bounds it computed are then shifted so that, from
         // top to bottom, the viewport, the horizontal bar and the column ruler sit in that order.
         super.layoutContainer(container);
         Rectangle colHeadBounds = colHead.getBounds();
         Rectangle viewportBounds = viewport.getBounds();
         Rectangle hsbBounds = hsb.getBounds();
         Rectangle vsbBounds = vsb.getBounds();
         Rectangle rowHeadBounds = rowHead.getBounds();

         int top = colHeadBounds.y;
         // The ruler's bottom edge is placed at the old bottom of the horizontal bar. For example,
         // a viewport at y 25 with height 500, a bar 10 high and a ruler 25 high put the ruler at
         // y 510.
         colHeadBounds.y = viewportBounds.y + viewportBounds.height + hsbBounds.height - colHeadBounds.height;
         // The bar moves up by the ruler's height, so it starts right at the viewport's new bottom
         // edge. In the example, y 535 becomes y 510 and the ruler goes to 520.
         hsbBounds.y -= colHeadBounds.height;

         // The viewport, vertical bar and row ruler all move up to where the column header
         // started.
         viewportBounds.y = vsbBounds.y = rowHeadBounds.y = top;

         // The vertical bar takes the viewport's left position, and the viewport, horizontal bar
         // and column ruler shift right by the bar's width. The bar thus sits between the row
         // ruler and the plot.
         vsbBounds.x = viewportBounds.x;
         viewportBounds.x += vsbBounds.width;
         hsbBounds.x += vsbBounds.width;
         colHeadBounds.x += vsbBounds.width;

         colHead.setBounds(colHeadBounds);
         viewport.setBounds(viewportBounds);
         hsb.setBounds(hsbBounds);
         vsb.setBounds(vsbBounds);
         rowHead.setBounds(rowHeadBounds);
      }
   }

   /**
    * Constructs a combo box
    * @param name the text over the box
    * @param tooltipText the text shown if hovering over the box with the mouse
    * @param items the list of menu items
    * @param value the currently selected menu item
    * @return the constructed box
    */
   private JComboBox makeCombobox (String name, String tooltipText, String[] items, int value)
   {
       // Returns a combo box wired to actionPerformed, with a titled border, fixed width limits
       // and left alignment for the control column.
       JComboBox box = new JComboBox<String>(items);
         // actionPerformed compares against the upper-cased label, so "Resolution (x,y)" is
         // dispatched as "RESOLUTION (X,Y)". Renaming a box means changing its case there too.
         box.setActionCommand(name.toUpperCase());
         box.setToolTipText(tooltipText);
         box.setBorder(BorderFactory.createTitledBorder(name));
         // The index is set before this panel is added as listener, so the initial selection fires
         // no action. That matters because the diagram does not exist yet.
         box.setSelectedIndex(value);
         box.setOpaque(true);
         box.addActionListener(this);
         box.setMinimumSize(new Dimension(120,20));
         box.setPreferredSize(new Dimension(150,0));
         box.setMaximumSize(new Dimension(180,40));
         box.setAlignmentX(JComboBox.LEFT_ALIGNMENT);
      return box;
   }

   /**
    * Listens to user input to change the interface and repaint the diagram
    * @param e action event for example generated when a slider changes
    */
   @Override
   public void actionPerformed (ActionEvent e)
   {
      // Check boxes only flip a flag and repaint. Zoom only resizes. The other boxes change map
      // settings, so they resize and then force every map to be recomputed.
      String cmd = e.getActionCommand();
      try
      {
         if ("PAINT_BIN_MARKERS".equals(cmd))
         {
            // Flipping instead of reading isSelected relies on each event matching exactly one
            // click on the box.
            paintShortlistMarkers = !paintShortlistMarkers;
            repaint();
         }
         else if ("PAINT_BIN_AREAS".equals(cmd))
         {
            paintShortlistAreas = !paintShortlistAreas;
            repaint();
         }
         else if ("FILL_CONTOURS".equals(cmd))
         {
            paintFilledContours = !paintFilledContours;
            repaint();
         }
         else if ("PAINT_GLOBAL_CONTOURS".equals(cmd))
         {
            paintGlobalContours = !paintGlobalContours;
            repaint();
         }
         else if ("ZOOM".equals(cmd))
         {
            // Zoom changes only the plot size and transforms, not the map grid, so no map update
            // is needed.
            JComboBox src = (JComboBox) e.getSource();
            currentZoom = src.getSelectedIndex();
            updateDiagramSize();
            // Scrolls back to the bottom on the next paint of the enlarged or reduced plot.
            resetVerticalScrollBar = true;
         }

         // requires full map update

         else if ("LENGTH".equals(cmd))
         {
            JComboBox src = (JComboBox) e.getSource();
            currentLengthThreshold = src.getSelectedIndex();
            // The tooltip is rebuilt from the table entry in kb, so 10000 shows as "10 kb" and 0
            // as "0 kb".
            src.setToolTipText(String.format("Set length threshold (currently %d kb)",LENGTH_THRESHOLDS[currentLengthThreshold] / 1000));
            // updateAllMaps(true) marks each map changed after prepareMapForUpdate has applied the
            // new index.
            updateDiagramSize();
            updateAllMaps(true);
         }
         else if ("DOWNSAMPLING".equals(cmd))
         {
            JComboBox src = (JComboBox) e.getSource();
            currentDownSampling = src.getSelectedIndex();
            src.setToolTipText(String.format("Set contig downsampling (currently 1/%d contigs)",DOWNSAMPLING_VALUES[currentDownSampling]));
            updateDiagramSize();
            updateAllMaps(true);
         }
         else if ("RESOLUTION (X,Y)".equals(cmd))
         {
            JComboBox src = (JComboBox) e.getSource();
            currentResolution = src.getSelectedIndex();
            src.setToolTipText(String.format("Set (x,y) resolution (currently %dx%d)",MAP_RESOLUTIONS[currentResolution],MAP_RESOLUTIONS[currentResolution]));
            updateDiagramSize();
            updateAllMaps(true);
         }
         else if ("RESOLUTION (Z)".equals(cmd))
         {
            JComboBox src = (JComboBox) e.getSource();
            currentZResolution = src.getSelectedIndex();
            src.setToolTipText(String.format("Set (z) resolution (currently %d intervals)",MAP_Z_RESOLUTIONS[currentZResolution]));
            updateDiagramSize();
            updateAllMaps(true);
         }
         else if ("EXPONENTIAL (Z)".equals(cmd))
         {
            JComboBox src = (JComboBox) e.getSource();
            currentZexponent = src.getSelectedIndex();
            src.setToolTipText(String.format("Set (z) exponential (currently %.1f)",ZSCALE_EXPONENTS[currentZexponent]));
            updateDiagramSize();
            updateAllMaps(true);
         }
      }
      catch (Exception ex)
      {
         // Any failure while applying a selection is passed to the controller instead of escaping
         // the event thread.
         controller.handleException(ex);
      }
   }

   /**
    * Opens menu if it was a popup trigger
    * <p>
    * @param me the mouse event
    */
   private void maybeShowPopup (MouseEvent me)
   {
      // Called on both press and release because platforms differ in which of the two counts as
      // the popup trigger.
      if (!me.isPopupTrigger()) return;
      // The save target is set before the menu is built, so its actions act on the diagram panel.
      controller.getContext().setSVGsaveTarget(diagramPanel);
      GuiAction action = GuiActionFactory.get("popupGCvsCoverage");
      JMenu menu = new JMenu();
      action.fillMenu(menu);
      JPopupMenu popup = menu.getPopupMenu();
      // The listener keeps menuShowing in step with the popup, which freezes hover updates while
      // it is open.
      popup.addPopupMenuListener(this);
      popup.show(diagram, me.getX(), me.getY());
   }

   /**
    * Sets menuShowing status.
    * <p>
    * @param e the popupMenuEvent
    */
   @Override
   public void popupMenuWillBecomeVisible (PopupMenuEvent e)
   {
      // While true, mouseMoved only repaints and the enter/exit handlers keep the active contour
      // and volatile bin.
      setMenuShowing (true);
   }

   /**
    * Sets menuShowing status.
    * <p>
    * @param e the popupMenuEvent
    */
   @Override
   public void popupMenuWillBecomeInvisible (PopupMenuEvent e)
   {
      setMenuShowing (false);
   }

   /**
    * Sets menuShowing status.
    * <p>
    * @param e the popupMenuEvent
    */
   @Override
   public void popupMenuCanceled (PopupMenuEvent e)
   {
      setMenuShowing (false);
   }

   /**
    * Resizes the diagram upon a resize of the GUI window
    * @return the ComponentListener registering the new dimensions
    */
   private ComponentListener makeResizeListener()
   {
      // A new size is computed on each window resize, then the scroll pane is laid out again and
      // everything repainted.
      return new ComponentAdapter()
      {

         @Override
         public void componentResized (ComponentEvent e)
         {
            updateDiagramSize();
            diagramScroll.revalidate();
            diagramScroll.repaint();
            repaint();
         }
      };
   }

   /**
    * Shows the popup menu on a popup trigger and clears the active contour and volatile bin when the mouse enters
    * or leaves the diagram.
    * @return the mouse listener
    */
   private MouseInputListener makeMouseListener()
   {
      return new MouseInputAdapter()
      {
         @Override
         public void mousePressed (MouseEvent me)  { maybeShowPopup(me);}
         @Override
         public void mouseReleased (MouseEvent me) { maybeShowPopup(me); }
         @Override
         public void mouseExited (MouseEvent e)
         {
            // Leaving or entering the plot drops the active contour and the volatile bin, unless
            // the popup menu is showing.
            if (!menuShowing)
            {
               controller.getContext().setActiveContour(null);
               controller.getContext().setVolatileBin(null);
            }
         }
         @Override
         public void mouseEntered (MouseEvent e)
         {
            if (!menuShowing)
            {
               controller.getContext().setActiveContour(null);
               controller.getContext().setVolatileBin(null);
            }
         }
      };
   }

   /**
    * Mouse wheel listener to use the mouse wheel for scrolling.
    * @return the mouse wheel listener
    */
   private MouseWheelListener makeMouseWheelListener()
   {
      return new MouseWheelListener()
      {
         @Override
         public void mouseWheelMoved (MouseWheelEvent e)
         {
            JScrollBar scrollBar;
            if (e.isControlDown())
               scrollBar = diagramScroll.getHorizontalScrollBar();
            else
               scrollBar = diagramScroll.getVerticalScrollBar();
            // The bar moves by rotation times scroll amount times the unit increment. For example,
            // rotation 1 with scroll amount 3 and increment 40 scrolls 120 pixels, and a negative
            // rotation scrolls back.
            scrollBar.setValue(scrollBar.getValue() + e.getWheelRotation() * e.getScrollAmount() * scrollBar.getUnitIncrement());
         }
      };
   }

   /**
    * Updates the active contour under the cursor and, if it changed, recomputes the volatile bin from it.
    * <p>
    * @return the mouse motion listener that handles moving the mouse
    */
   private MouseMotionListener makeMouseMotionListener()
   {
      return new MouseMotionAdapter()
      {
         @Override
         public void mouseMoved (MouseEvent e)
         {
            Sample sample = controller.getContext().getSample();
            // Hover does nothing until the unbinned-contig map exists, which happens once
            // updateAllMaps has run for a sample.
            if (sample == null || sample.getBinWithUnbinnedContigs() == null || sample.getBinWithUnbinnedContigs().getDensityMap() == null) return;
            // While the popup is open, the hover state is frozen and only a repaint is done.
            if (menuShowing)
            {
               diagram.repaint();
               return;
            }
            DensityMap map;
            // Hit-testing uses the contours drawn as outlines: the unbinned-contig map when global
            // contours are on, otherwise the selected bin's map. Without either there is nothing
            // to hit.
            if (paintGlobalContours)
               map = sample.getBinWithUnbinnedContigs().getDensityMap();
            else if (controller.getContext().getBin() != null)
               map = controller.getContext().getBin().getDensityMap();
            else
               return;

            // The mouse point is in plot pixels; inverse transforming it gives map grid
            // coordinates, the space the contours are stored in.
            Point2D.Float pScreen = new Point2D.Float(e.getPoint().x,e.getPoint().y);
            Point2D.Float pPhysical = new Point2D.Float();

            DensityContour prevContour = controller.getContext().getActiveContour();
            DensityContour activeContour = null;

            try
            {
               // A zero zoom factor makes the transform non-invertible. The exception is caught
               // below, and the cursor then only repaints.
               controller.getContext().getTransformResolution().inverseTransform(pScreen,pPhysical);
               // Every contour is tested and the last one containing the point wins. With nested
               // contours, the order of getContours decides which is active.
               for (DensityContour c : map.getContours())
               {
                  if (c.contains(pPhysical))
                     activeContour = c;
               }

               controller.getContext().setActiveContour(activeContour);

               // Outside all contours the volatile bin is cleared; no worker is started and a
               // running one is not cancelled.
               if (activeContour == null)
                  controller.getContext().setVolatileBin(null);
               else
               {
                  if (contourBinComputer != null)
                  {
                     // Once a worker exists, staying on the same contour returns before the
                     // repaint, so it does not start again. A different contour cancels the old
                     // worker with interruption and starts a new one.
                     if (prevContour == activeContour) return;
                     contourBinComputer.cancel(true);
                  }
                  contourBinComputer = makeContourBinComputer(map, activeContour);
                  contourBinComputer.execute();
               }
            }
            catch (Exception e1)
            {
               // do nothing
            }
            diagram.repaint();
         }
      };
   }

   /**
    * Sets whether the currently displayed context menu is active or not
    * @param val true if active
    */
   private void setMenuShowing (boolean val)
   {
      menuShowing = val;
   }

   /**
    * Sets the diagram components' size according to the current zoom factor.
    */
   private void updateDiagramSize()
   {
      // The viewport size is read as-is, so before the first layout it can be zero.
      int width = diagramScroll.getViewport().getWidth();
      int height = diagramScroll.getViewport().getHeight();
      // The plot is kept square by taking the larger side before zooming.
      if (width > height)
         height = width;
      else
         width = height;
      // Example: an 800x600 viewport becomes 800x800, and 2x zoom makes it 1600x1600. At
      // resolution 400 that gives yzoomFactor 4.0 and, outside MODE_COV_COV, xzoomFactor 8.0, so only
      // the left half of the grid's x range fits the width.
      width = (int) (width * ZOOM_FACTORS[currentZoom] + 0.5f);
      float xzoomFactor = (float) width / MAP_RESOLUTIONS[currentResolution];
      // The doubled x scale in every mode except MODE_COV_COV is matched by MODE_FACTORS, which halves the
      // horizontal ruler labels. Change both together.
      if (currentMode != DensityMap.MODE_COV_COV) xzoomFactor *= 2.0f;
      height = (int) (height * ZOOM_FACTORS[currentZoom] + 0.5f);

      // yzoomFactor is pixels per grid cell. For example, a 1600-pixel height at resolution 400
      // gives 4.0.
      float yzoomFactor = (float) height / MAP_RESOLUTIONS[currentResolution];

      // The 100-pixel floor applies to the component size only; both zoom factors were computed
      // from the unfloored size.
      width = Math.max(100, width);
      height = Math.max(100, height);
      Dimension newSize = new Dimension(width, height);
      diagram.setPreferredSize(newSize);
      diagram.setMinimumSize(newSize);
      diagram.setMaximumSize(newSize);
      diagram.setSize(newSize);

      // The grid transform maps cell (x, y) to (xzoom*x, height - yzoom*y), flipping y so that row
      // 0 is at the bottom. With xzoom 8, yzoom 4 and height 1600, cell (100, 100) lands at (800,
      // 1200).
      controller.getContext().setTransformResolution(new AffineTransform(xzoomFactor, 0, 0, -yzoomFactor, 0, height));
      // The value scale is the grid zoom times (resolution - 2) cells spread over the PHYSICS
      // extent of that axis.
      float physXzoomFactor = xzoomFactor * (MAP_RESOLUTIONS[currentResolution] - 2) / DensityMap.PHYSICS.width;
      float physYzoomFactor = yzoomFactor * (MAP_RESOLUTIONS[currentResolution] - 2) / DensityMap.PHYSICS.height;
      // Values map to (physX*v + xzoomFactor, height - physY*c), so an x value of 0 lands one grid
      // cell in from the left edge and a coverage of 0 lands on the bottom edge.
      controller.getContext().setTransformPhysical(new AffineTransform(physXzoomFactor, 0, 0, -physYzoomFactor, xzoomFactor, height));
      diagram.repaint();
   }

   /**
    * Make a swing worker that adjusts the contig assignments to the volatile bin using the currently active contour.
    *
    * @param map the density map that holds the current set of contours
    * @param contour the current contour that is under the cursor
    * @return the worker
    */
   public SwingWorker makeContourBinComputer (final DensityMap map, final DensityContour contour)
   {
      // The worker's doInBackground runs on a SwingWorker thread and writes to the sample's
      // contigs and the context from there.
      return new SwingWorker()
      {
         @Override
         protected Object doInBackground() throws Exception
         {
            Sample sample = controller.getContext().getSample();
            // Without a sample the worker ends at once and leaves the volatile bin unchanged.
            if (sample == null) return null;

            // A worker replaced by a newer one (cancelled) stops at once and publishes nothing.
            for (AnnotatedContig contig : sample.getContigs())
            {
               // Every contig of the sample first has setUnbinned called with the volatile bin
               // set, checking for cancellation between contigs.
               if (isCancelled()) return null;
               contig.setUnbinned(sample.getVolatileBinset());
            }
            // Only the contigs that selectContigsWithContour returns for this contour are assigned
            // to the volatile bin.
            for (AnnotatedContig contig : map.selectContigsWithContour(contour, false))
            {
               if (isCancelled()) return null;
               contig.setBin(sample.getVolatileBin());
            }

            // The bin's composition is computed after all assignments, so it reflects the full
            // contour.
            BinPropertyComputer.computeBinComposition(sample.getVolatileBin(), controller.getContext().getProject());

            // A worker cancelled during the composition step still returns without publishing, so
            // only the newest contour's bin reaches the context.
            if (isCancelled()) return null;
            controller.getContext().setVolatileBin(sample.getVolatileBin());
            return null;
         }
      };
   }

   /**
    * Draws the diagram (points on screen) based on the transformations computed when resizing or changing mode.
    */
   public class DiagramComponent extends JComponent
   {
      /**
       * Paints the component by displaying the physical scatter plot to the current window size.
       *
       * @param g the current graphics context
       */
      @Override
      public void paint (Graphics g)
      {
         try
         {
            // Painting needs the sample's unbinned-contig map and both transforms from
            // updateDiagramSize. Without any of them the plot stays blank white.
            Graphics2D g2d = (Graphics2D) g;
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // Kept so the contig dots and bin points can use the stroke the component started with
            // after contour strokes were set.
            Stroke defaultStroke = g2d.getStroke();
            g2d.setColor(Color.WHITE);
            g2d.fillRect(0,0,getWidth(),getHeight());

            Sample sample = controller.getContext().getSample();
            final AffineTransform transformResolution = controller.getContext().getTransformResolution();
            final AffineTransform transformPhysical = controller.getContext().getTransformPhysical();

            if (sample == null || sample.getBinWithUnbinnedContigs() == null || sample.getBinWithUnbinnedContigs().getDensityMap() == null || transformPhysical == null || transformResolution == null) return;

            try
            {
               // Layers are painted back to front: other bins' areas, the selected bin, global
               // contours, contig dots, then markers and bin points.
               if (paintShortlistAreas && currentBinset != null)
               {
                  for (Bin b : currentBinset.getBins())
                  {
                     // The selected bin is skipped here because it is painted in blue next. Bins
                     // of another sample are skipped because their maps do not belong in this
                     // plot.
                     if (b == controller.getContext().getBin() || b.getSample() != controller.getContext().getSample()) continue;
                     paintBinDensityMap(g2d, b, b.getColor(), transformResolution, true);
                  }
               }
               // paint the selected bin filled in blue
               {
                  Bin selectedBin = controller.getContext().getBin();
                  // The selected bin may be null; paintBinDensityMap returns at once for null bins
                  // or bins without a map.
                  if (selectedBin != sample.getBinWithUnbinnedContigs())
                     paintBinDensityMap(g2d, selectedBin, Color.BLUE, transformResolution,true);
               }

               if (paintGlobalContours)
                  paintBinDensityMap (g2d, sample.getBinWithUnbinnedContigs(), null, transformResolution, false);

               g2d.setColor(Color.RED);
               // paintBinDensityMap leaves a contour stroke set, so the default stroke is restored
               // before the dots are drawn.
               g2d.setStroke(defaultStroke);
               // paint contigs
               int readset = controller.getContext().getReadSetID1();
               int readset2 = controller.getContext().getReadSetID2();
               // A single 4-pixel circle is moved and redrawn for each contig instead of
               // allocating one per contig.
               Ellipse2D.Double circle = new Ellipse2D.Double();
                  circle.height = 4;
                  circle.width = 4;
               Point2D.Double physical = new Point2D.Double();
               Point2D.Double displayed = new Point2D.Double();

               // The contigs come from the context's list, not from the sample directly.
               for (AnnotatedContig contig : controller.getContext().getContigs())
               {
                  switch (currentMode)
                  {
                     case DensityMap.MODE_GC_COV:
                        physical.x = contig.getPercentGC();
                        break;
                     case DensityMap.MODE_CODING_DENSITY_COV:
                        physical.x = contig.getCodingDensity();
                        break;
                     default: // coverage vs coverage
                        physical.x = contig.getCoverage().get(readset2);
                        break;
                  }
                  // The y value is always the coverage in read set ID1, whatever the mode.
                  physical.y = contig.getCoverage().get(readset);
                  transformPhysical.transform(physical,displayed);
                  // The transformed point becomes the circle's upper-left corner, so each dot sits
                  // 2 pixels right and below its true position.
                  circle.x = displayed.x;
                  circle.y = displayed.y;
                  g2d.draw(circle);
               }

               // Markers are drawn as a cross per bin. A horizontal line spans the x quartiles at
               // the coverage trimean, and a vertical line spans the coverage quartiles at the x
               // trimean.
               if (paintShortlistMarkers)
               {
                  g2d.setColor(Color.BLACK);
                  BasicStroke stdDevStroke = new BasicStroke(2f,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND);
                  g2d.setStroke(stdDevStroke);

                  TrimeanWithQuartiles x;
                  if (currentBinset != null)
                  {
                     for (Bin bin : currentBinset.getBins())
                     {
                        switch (currentMode)
                        {
                           case DensityMap.MODE_GC_COV:
                              x = bin.getPercentGC();
                              break;
                           case DensityMap.MODE_CODING_DENSITY_COV:
                              x = bin.getCodingDensity();
                              break;
                           default: // coverage vs coverage
                              x = bin.getCoverage().get(readset2);
                              break;
                        }

                        // The trimean values are shifted by 0.5 while the x quartiles are not. For
                        // example, an x trimean of 42.0 is placed at 42.5.
                        stdevMarkersPhysical[2].x = (float) x.getTrimean() + 0.5f;
                           stdevMarkersPhysical[3].x = stdevMarkersPhysical[2].x;
                           stdevMarkersPhysical[4].x = stdevMarkersPhysical[2].x;
                        stdevMarkersPhysical[0].y = (float) bin.getCoverage().get(readset).getTrimean() + 0.5f;
                           stdevMarkersPhysical[1].y = stdevMarkersPhysical[0].y;
                           stdevMarkersPhysical[4].y = stdevMarkersPhysical[0].y;
                        stdevMarkersPhysical[1].x = (float) x.getUpperQuartile();
                        stdevMarkersPhysical[0].x = (float) x.getLowerQuartile();
                        stdevMarkersPhysical[2].y = (float) bin.getCoverage().get(readset).getUpperQuartile() + 0.5f;
                        stdevMarkersPhysical[3].y = (float) bin.getCoverage().get(readset).getLowerQuartile() + 0.5f;

                        // Markers and bin points use the physical transform, as the contig dots
                        // do.
                        for (int i = 0; i < stdevMarkersPhysical.length; i++)
                           transformPhysical.transform(stdevMarkersPhysical[i],stdevMarkersTransformed[i]);

                        // paint marker
                        g2d.drawLine((int)stdevMarkersTransformed[0].x,(int)stdevMarkersTransformed[0].y,(int)stdevMarkersTransformed[1].x,(int)stdevMarkersTransformed[1].y);
                        // The second line joins the upper and lower coverage quartiles at the x
                        // trimean.
                        g2d.drawLine((int)stdevMarkersTransformed[2].x,(int)stdevMarkersTransformed[2].y,(int)stdevMarkersTransformed[3].x,(int)stdevMarkersTransformed[3].y);
                     }
                     // The bin points are drawn inside the marker branch, so they only show when
                     // bin markers are on.
                     g2d.setStroke(defaultStroke);
                     // paint bin points
                     for (Bin bin : currentBinset.getBins())
                     {
                        switch (currentMode)
                        {
                           case DensityMap.MODE_GC_COV:
                              x = bin.getPercentGC();
                              break;
                           case DensityMap.MODE_CODING_DENSITY_COV:
                              x = bin.getCodingDensity();
                              break;
                           default:
                              x = bin.getCoverage().get(readset2);
                              break;
                        }
                        // Bins without a color are filled white; each point then gets a black
                        // outline.
                        g2d.setColor( (bin.getColor() != null) ? bin.getColor() : Color.WHITE);
                        // The ellipse is built in value units (0.5 wide, 1 high) and transformed
                        // as a shape, so it grows with the zoom, unlike the fixed 4-pixel contig
                        // dots.
                        circle = new Ellipse2D.Double((float) x.getTrimean() + 0.25f,
                                                      (float) bin.getCoverage().get(readset).getTrimean(),
                                                      0.5,1);
                           g2d.fill(transformPhysical.createTransformedShape(circle));
                           g2d.setColor(Color.BLACK);
                           g2d.draw(transformPhysical.createTransformedShape(circle));
                     }
                  }
               }
            }
            catch (Exception e) // occurs when editing bin set or other access of project object while redrawing.
            {
               // Any failure while reading bins or contigs ends this frame's drawing early; the
               // next repaint starts over.
               Utils.LOG.log(Level.INFO, "Redraw of coverage panel cancelled - data being modified!");
            }
            g2d.dispose();
         }
         catch(Exception e)
         {
            // no action
         }
      }
   }

   /**
    * Paints the density contours of a bin, either filled in the given color or as outlines
    *
    * @param g2d the current graphics context, cast as Graphics2D
    * @param bin the bin whose density contours are to be painted
    * @param color the color of the fill or of the active contour outline
    * @param transform a transform object which transforms from map resolution to screen coordinates
    * @param fill whether the area should be filled
    */
   private void paintBinDensityMap (Graphics2D g2d, Bin bin, Color color, AffineTransform transform, boolean fill)
   {
      // A null color falls back to black, which in outline mode colors the active contour. The
      // color's RGB parts are taken once and reused for every contour.
      if (bin == null || bin.getDensityMap() == null) return;
      if (color == null) color = Color.BLACK;
      float[] colorComponents = new float[3];
      color.getColorComponents(colorComponents);
      try
      {
         for (DensityContour path : bin.getDensityMap().getContours())
         {
            if (fill)
            {
               // contour density is used as alpha
               float alpha = (float)path.getDensity();
               // Color requires alpha between 0 and 1, so a density outside that range throws and
               // the catch below skips the remaining contours. For example, density 0.5 with blue
               // gives (0, 0, 1, 0.5).
               g2d.setColor(new Color(colorComponents[0],colorComponents[1],colorComponents[2],alpha));
               g2d.fill(transform.createTransformedShape(path));
               // In filled mode only the active contour gets an outline, heavy and black, over its
               // fill.
               if (path == controller.getContext().getActiveContour())
               {
                  g2d.setStroke(CONTOUR_STROKE_HEAVY);
                  g2d.setColor(Color.BLACK);
                  g2d.draw(transform.createTransformedShape(path));
               }
            }
            else if (paintFilledContours)
            {
               // Filled gray mode is used only when fill is false and "Fill contours" is on, which
               // in this class means the global contours.
               g2d.setStroke((path == controller.getContext().getActiveContour()) ? CONTOUR_STROKE_HEAVY : CONTOUR_STROKE_LIGHT);
               // The fill is 1 minus 0.8 times the density and the outline 1 minus the density,
               // with at least 0.1 taken off. Density 0.5 gives fill 0.6 and outline 0.5; density
               // 0.05 gives outline 0.9.
               float density = (float)path.getDensity() * 0.8f;
               color = new Color(1-density, 1-density, 1-density);
               g2d.setColor(color);
               g2d.fill(transform.createTransformedShape(path));
               density = Math.max(0.1f, (float)path.getDensity());
               color = new Color(1-density, 1-density, 1-density);
               g2d.setColor(color);
               g2d.draw(transform.createTransformedShape(path));
            }
            else
            {
               // Plain outline mode draws each contour light gray with a thin stroke, except the
               // active contour, which gets the given color and the heavy stroke.
               g2d.setStroke((path == controller.getContext().getActiveContour()) ? CONTOUR_STROKE_HEAVY : CONTOUR_STROKE_LIGHT);
               g2d.setColor((path == controller.getContext().getActiveContour()) ? color : Color.LIGHT_GRAY);
               g2d.draw(transform.createTransformedShape(path));
            }
         }
      }
      catch(Exception e)
      { // bins may be modified while painting
      }
   }

   /**
    * Draws the horizontal axis scale.
    */
   public class HorizontalRuler extends JComponent
   {
      @Override
      public void paint (Graphics g)
      {
         Graphics2D g2d = (Graphics2D) g;
         g2d.setColor(diagramScroll.getBackground());
         g2d.fillRect(0,0,getWidth(),getHeight());
         g2d.setColor(Color.BLACK);
         g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
         g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
         g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
         // The baseline runs along the top edge, the side facing the plot once the ruler is moved
         // below it.
         g2d.drawLine(0,0,diagram.getWidth(),0);
         int x;
         int strWidth;
         String txt;
         // The interval count follows the zoom, so higher zoom gets finer labels.
         int intervals = SCALE_INTERVALS[currentZoom];
            for (int i=0; i<=intervals; i++)
            {
               // Tick positions divide the plot width evenly, and the last tick is pulled in to
               // width - 1 so it stays visible. For example, 20 intervals over 1600 pixels place a
               // tick every 80 pixels.
               x = Math.min(i * diagram.getWidth() / intervals, diagram.getWidth() - 1);
               // Label i is the PHYSICS width divided by the interval count and by the mode
               // factor, times i. A factor of 2 halves the labels to match the doubled x scale.
               txt = Integer.toString( (int) (DensityMap.PHYSICS.width / intervals / MODE_FACTORS[currentMode] * i) );
               strWidth = g2d.getFontMetrics().stringWidth(txt);
               // The end labels are skipped and only the inner ticks get text, centred under the
               // tick.
               if ( i>0 && i<intervals) g2d.drawString(txt, x - strWidth/2,19);
               g2d.drawLine(x,0,x,3);
            }
         g2d.dispose();
      }

      @Override
      public Dimension getPreferredSize()
      {
         // The ruler is as wide as the plot, so it scrolls in step with the viewport.
         return new Dimension(diagram.getWidth(), 25);
      }
   }

   /**
    * Draws the vertical axis scale.
    */
   public class VerticalRuler extends JComponent
   {
      @Override
      public void paint (Graphics g)
      {
         Graphics2D g2d = (Graphics2D) g;
         g2d.setColor(diagramScroll.getBackground());
         g2d.fillRect(0,0,getWidth(),getHeight());
         g2d.setColor(Color.BLACK);
         g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
         g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
         g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
         // The axis line sits at the right edge (x 29) of the 30-pixel ruler, next to the plot.
         g2d.drawLine(29,0,29,diagram.getHeight());
         int y;
         int strWidth;
         int strHeight;
         String txt;
         int intervals = SCALE_INTERVALS[currentZoom];
            for (int i=0; i<=intervals; i++)
            {
               // Ticks run down the plot height at even spacing, and the bottom tick is clamped to
               // height - 1.
               y = Math.min(i * diagram.getHeight() / intervals, diagram.getHeight() - 1);
               // Labels count down from the PHYSICS height at the top to 0 at the bottom, matching
               // the flipped y axis. The integer division truncates each step.
               txt = Integer.toString(DensityMap.PHYSICS.height - (DensityMap.PHYSICS.height / intervals * i));
               strWidth = g2d.getFontMetrics().stringWidth(txt);
               strHeight = g2d.getFontMetrics().getHeight();
               // Labels are right-aligned to x 24 and shifted down by a third of the font height
               // so they line up with their tick.
               if ( i>0 && i<intervals) g2d.drawString(txt, 24 - strWidth,y + strHeight/3);
               g2d.drawLine(26,y,29,y);
            }
         g2d.dispose();
      }

      @Override
      public Dimension getPreferredSize()
      {
         // The ruler is always 30 pixels wide and as tall as the plot. It reports the same minimum
         // so the row header is never squeezed.
         return new Dimension(30, diagram.getHeight());
      }

      @Override
      public Dimension getMinimumSize()
      {
         return new Dimension(30, diagram.getHeight());
      }
   }

   /**
    * Draws the horizontal axis title. Title changes depending on the mode
    */
   public class HorizontalRulerTitle extends JComponent
   {
      @Override
      public void paint (Graphics g)
      {
         Graphics2D g2d = (Graphics2D) g;
         g2d.setColor(diagramScroll.getBackground());
         g2d.fillRect(0,0,getWidth(),getHeight());
         g2d.setColor(Color.BLACK);
         g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
         g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
         g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
         String legend;
         // The title follows the mode the same way paint picks the contig x value: any mode other
         // than GC or coding density is labelled as coverage.
         switch (currentMode)
         {
            case DensityMap.MODE_GC_COV:
               legend = "Percent GC (%)";
               break;
            case DensityMap.MODE_CODING_DENSITY_COV:
               legend = "Coding density (%)";
               break;
            default: // coverage vs coverage
               legend = "Sequencing coverage (x)";
               break;
         }
         // The legend is centred horizontally at baseline 15.
         g2d.drawString(legend,(getWidth() - g2d.getFontMetrics().stringWidth(legend))/2,15);
      }

      @Override
      public Dimension getPreferredSize()
      {
         // Only the height (35) matters; BorderLayout stretches the title across the panel's
         // width.
         return new Dimension(0,35);
      }
   }

   /**
    * Draws the vertical axis title ("Sequencing coverage (x)").
    */
   public class VerticalRulerTitle extends JComponent
   {
      @Override
      public void paint (Graphics g)
      {
         Graphics2D g2d = (Graphics2D) g;
         g2d.setColor(diagramScroll.getBackground());
         g2d.fillRect(0,0,getWidth(),getHeight());
         g2d.setColor(Color.BLACK);
         g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
         g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
         g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
         String legend = "Sequencing coverage (x)";
         int titleWidth = g2d.getFontMetrics().stringWidth(legend);
         // titleY is the text's start point. After rotating by 3π/2 the string runs upward from
         // there, so (height + width) / 2 centres it. A 600-pixel panel and 150-pixel text give a
         // start at 375 reaching to 225.
         int titleX = 15;
         int titleY = (getHeight() + titleWidth) / 2;
         g2d.rotate(3*Math.PI/2, titleX, titleY);
         g2d.drawString(legend, titleX, titleY);
      }
      @Override
      public Dimension getPreferredSize()
      {
         // Only the width (35) matters; BorderLayout stretches the title along the panel's height.
         return new Dimension(35,0);
      }
      @Override
      public Dimension getMinimumSize()
      {
         return new Dimension(35,0);
      }
   }

   /**
    * A modified light scroll bar user interface. Changes the appearance of a scrollBar
    */
   public class LightScrollBarUI extends BasicScrollBarUI
   {

      /**
       * Hides the default track
       * @param g the graphics context
       * @param c can ignore, unused
       * @param trackBounds the rectangle that contains the track
       */
      @Override
      protected void paintTrack (Graphics g, javax.swing.JComponent c, Rectangle trackBounds)
      {
      }
      /**
       *
       * Repaints the scroller thumb (supposed to be light)
       *
       * @param g the graphics context
       * @param c can ignore, unused
       * @param thumbBounds the rectangle that defines the boundary of the track
       */
      @Override
      protected void paintThumb (Graphics g, JComponent c, Rectangle thumbBounds)
      {
         // The thumb is a plain gray rectangle filling its bounds, with no border or arrows.
         Graphics2D g2d = (Graphics2D) g;
         g2d.setColor(Color.GRAY);
         g2d.fillRect(thumbBounds.x,thumbBounds.y,thumbBounds.width,thumbBounds.height);
      }

      /**
       * Creates a 0,0 decrease button (it is not painted)
       * @param orientation the orientation of the button, for example an up or down arrow
       * @return the constructed button
       */
      @Override
      protected JButton createDecreaseButton (int orientation)
      {
         // The arrow button reports a zero preferred size and paints nothing, so the thumb gets
         // the bar's whole length.
         JButton jb = new JButton()
         {
            @Override
            public void paint (Graphics g) { }
            @Override
            public Dimension getPreferredSize()
            {
               return new Dimension(0,0);
            }
         };
         return jb;
      }

      /**
       * Creates a 0,0 increase button (it is not painted)
       * @param orientation the orientation of the button, for example an up or down arrow
       * @return the constructed button
       */
      @Override
      protected JButton createIncreaseButton (int orientation)
      {
         // Same as the decrease button: a zero-size, unpainted button, so no arrow appears at this
         // end.
         JButton jb = new JButton()
         {
            @Override
            public void paint (Graphics g) { }

            @Override
            public Dimension getPreferredSize()
            {
               return new Dimension(0,0);
            }
         };
         return jb;
      }
   }
}
