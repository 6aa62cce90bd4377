package org.ralrilin.gui.gene;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.ralrilin.data.tree.PhylogeneticTree;
import org.ralrilin.data.tree.TreeNode;
import org.ralrilin.data.tree.TreeNodeFormatter;
import org.ralrilin.data.tree.TreeNodeListenerMaker;
import org.ralrilin.gui.GuiAction;
import org.ralrilin.gui.GuiActionFactory;
import org.ralrilin.gui.GuiContext;
import org.ralrilin.gui.GuiContextEvent;
import org.ralrilin.gui.GuiContextListener;
import org.ralrilin.gui.GuiController;
import org.ralrilin.utils.Utils;

/** An JPanel that displays a PhylogeneticTree object graphically.
 * 
 */
public class TreePanel extends JPanel implements TreeNodeListenerMaker, GuiContextListener {
    
    /** The default width and height of this panel. */
    public static final Dimension MIN_SIZE = new Dimension(700,600);
    /** The font to use for text drawn by this TreePanel. */
    private static final Font FONT = new Font("Verdana", Font.PLAIN, 12);
    /** The font to use for the title drawn on the tree. */
    private static final Font TITLE_FONT = new Font("Verdana", Font.BOLD, 30);
    /** The default graphical height of a node. */
    private static final int DEFAULT_NODE_HEIGHT = 16;
    /** The minimum drag distance of mouse drag that will trigger a vertical or horizontal
     * scaling operation.
     */
    private static final int DRAG_THRESHOLD = 20;
    /** The amount by which vertical or horizontal tree scale will be adjusted when
     * the panel is dragged on (user adjust tree using the mouse).
     */
    private static final float ADJUST_SCALE_FACTOR = 1.20f;
    /** The gui controller. */
    private final GuiController controller;
    /** The context this panel is a listener of. */
    private final GuiContext context;
    /** The scaling factor to use to draw the tree in pixels per unit of
     * evolutionary difference between sequences.
     */
    private double xScale = 2000;
    /** Is the horizontal scale set manually? */
    private boolean isXscaleManual = false;
    /** The graphical height of a node. */
    private int nodeHeight = DEFAULT_NODE_HEIGHT;
    /** The scroll pane this tree panel is in. */
    private JScrollPane treeScroll;
    
    /**
     * Registers with the context and uses no layout manager, so child components are placed only
     * by whoever adds them.
     */
    public TreePanel(GuiController controller) {
        this.controller = controller;
        this.context = controller.getContext();
        this.setMinimumSize(MIN_SIZE);
        this.setPreferredSize(MIN_SIZE);
        this.setOpaque(true);
        this.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
        context.addListener(this);
        setLayout(null);
        addMouseListener(makeTreeMouseListener());

        // Replaces the size set above: width 0 and height 10000 hold until the first tree change
        // computes a height from the leaf count.
        Dimension size =new Dimension(0,10000);
        setPreferredSize(size);
        setMinimumSize(size);
        setMaximumSize(size);
    }
    
    /** Creates a tree panel without a controller, using the given context directly. */
    public TreePanel(GuiContext context) {
        this.controller = null;
        this.context = context;
        this.setMinimumSize(MIN_SIZE);
        this.setPreferredSize(MIN_SIZE);
        this.setOpaque(true);
        this.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
        context.addListener(this);
        setLayout(null);
        addMouseListener(makeTreeMouseListener());

        Dimension size =new Dimension(0,10000);
        setPreferredSize(size);
        setMinimumSize(size);
        setMaximumSize(size);
    }


    public GuiContext getContext() { return context; }
    
    /** On a context change, update the tree. */
    public void contextChanged(GuiContextEvent ev) {
        // With no tree, child components are dropped so nothing from the previous tree remains;
        // the panel size is left as it was.
        if (!context.hasTree()) {
            this.removeAll();
            revalidate();
            repaint();
            return;
        }
        
        if (ev.treeChange()) {
            PhylogeneticTree tree = context.getTree();
            // Each leaf gets 5/3 of a node height, plus 100 pixels. For example, 30 leaves at 16
            // px give 30*16*5/3 = 800, so 900. Multiplying before dividing keeps integer
            // truncation small.
            int desiredHeight = (tree.getLeafCount() * nodeHeight * 5 / 3) + 100;
            // Width is at least the minimum width minus 30. A panel 1000 wide gives 970; a
            // narrower one gives 670.
            Dimension size =new Dimension(Math.max(MIN_SIZE.width, getSize().width) - 30,
                    Math.max(MIN_SIZE.height, desiredHeight));
            this.setPreferredSize(size);
            this.setMinimumSize(size);
            this.setMaximumSize(size);
        } 
        
        // Both this panel and its scroll pane are revalidated so the scroll bars pick up the new
        // preferred size.
        revalidate();
        if (treeScroll != null) {
            treeScroll.revalidate();
        }
        
        repaint();
    }
    
    
    /** Paints the tree onto this panel. Called by the repaint() method.
     * @param g A graphics context.
     */
    @Override
    public void paint(Graphics g) {
        // Hints are set before any drawing so the tree, title and children are all antialiased.
        // Children are painted after the tree so they sit on top of it.
        Graphics2D g2d = (Graphics2D)g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        paintTreeImage(g2d);
        paintChildren(g2d);
    }
    
    public void setScrollPane(JScrollPane treeScroll) {
        this.treeScroll = treeScroll;
    }
    

    /**
     * Fills the whole panel white itself, then draws title, scale bar and tree. Formatters get the
     * current scale and node height before formatTree runs, and child components from the previous
     * pass are removed first.
     */
    public void paintTreeImage(Graphics g) {
        Graphics2D g2d = (Graphics2D)g;

        g2d.setColor(Color.WHITE);
        g2d.fillRect(0,0, this.getWidth(), this.getHeight());
        if (!context.hasTree()) { return; }
        g2d.setColor(Color.BLACK);
        g2d.setFont(FONT);  
        
        PhylogeneticTree tree = context.getTree();
        if (tree == null) { return; }
        
        // The automatic scale is recomputed on every paint, so it follows panel resizes. A manual
        // scale stays until a plain click resets it.
        if (!isXscaleManual) {
            computeXscale();
        }

        drawTitle(g2d, new Point(10,30));
        drawScaleBar(g2d, new Point(10,40));
        for (TreeNodeFormatter formatter : tree.getFormatters()) {
            formatter.setScale(xScale);
            formatter.setNodeHeight(nodeHeight);
        }
        removeAll();
        if (tree.getRoot() != null) {
            tree.getRoot().getFormatter().formatTree(
                    tree.getRoot(), 
                    this, this, g2d);
        }
    }
    
    /**
     * Finds the longest leaf-to-root path, stopping below the root so the root's own branch length
     * is not counted. Width 850 and a longest path of 0.4 give (850-450)/0.4 = 1000 px per unit.
     * The width term is never below 700, so at least 250 px.
     */
    private void computeXscale() {
        double maxDistanceToRoot = 0;
        PhylogeneticTree tree =  context.getTree();
        for (TreeNode node : tree.getAllLeaves()) {
            double distanceToRoot = node.getBranchLength();
            while (node.getParent() != tree.getRoot()) {
                node = node.getParent();
                distanceToRoot += node.getBranchLength();
            } 
            if (distanceToRoot > maxDistanceToRoot) {
                maxDistanceToRoot = distanceToRoot;
            }
        }
        
        xScale = (Math.max(MIN_SIZE.width, getSize().width)-450) / maxDistanceToRoot; 
    }
    
    private void showTreePopup(MouseEvent me) {
        JMenu menu = new JMenu();
        GuiAction action;
        try {
            action = GuiActionFactory.get("popupTreePanel"); 
        } catch (Exception e) {
            controller.handleException(e);
            return;
        }
        context.setSVGsaveTarget(this);
        if (action.isEnabled()) {
            action.fillMenu(menu);
            menu.getPopupMenu().show(this, me.getX(), me.getY());
        }
    }
    
    /** Show a popup menu with node-handling options.
     */
    private void showNodePopup(MouseEvent me, TreeNode node) {
        // The node is made current in the context before the action is fetched and queried.
        context.setTreeNode(node);
        JMenu menu = new JMenu();
        GuiAction action = GuiActionFactory.get("popupTreeNodeOptions"); 
        System.out.println("Popup " + node.getName() + " " + action.isEnabled());
        if (action.isEnabled()) {
            action.fillMenu(menu);
            // The cast requires listeners from makeNodeMouseListener to be attached to JButton
            // components.
            menu.getPopupMenu().show((JButton)me.getSource(), me.getX(), me.getY());
        }
    }
    
    
    /** Draw the tree title (which describes the gene). 
     * @param g The graphics context onto which to draw.
     * @param p The location to place the title.
     */  
    private void drawTitle(Graphics2D g, Point p) {
        g.setFont(TITLE_FONT);
        if (context.getTree().getName() != null) {
            g.drawString(context.getTree().getName(), p.x, p.y);
        }
        g.setFont(FONT);
    }
    
    /** Draw a bar with the scale.
     * @param g The graphics context onto which to draw.
     * @param p The location to place the scale bar.
     */
    private void drawScaleBar(Graphics2D g, Point p) {
        // The bar spans 0.2 units at the current scale, matching its label; at the default scale
        // 2000 it is 400 px.
        g.drawLine(p.x, p.y, p.x + (int)Math.round(xScale * 0.2) , p.y);
        g.setFont(FONT);
        g.drawString("0.2 changes per site",p.x,p.y+15);
    }
    


    /**
     * The popup trigger comes on press on some platforms and on release on others, so both events
     * check it.
     */
    public MouseListener makeNodeMouseListener(final TreeNode node) {
        return new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent me) { 
                if (!me.isPopupTrigger()) { expandCollapseNode(node); }  
            }
           @Override 
            public void mousePressed(MouseEvent me) {
                if (me.isPopupTrigger()) {
                    showNodePopup(me, node);
                }
            }
           @Override
           public void mouseReleased(MouseEvent me) {
                if (me.isPopupTrigger()) {
                    showNodePopup(me, node);
                }
           }
        };
    }
    
    /** A mouse listener for the not-node part of the tree panel.
     * Responsible for starting tree drag modifications.
     */
    private MouseListener makeTreeMouseListener() {
        // dragStart is set only on a non-popup press and cleared after each release, so a release
        // without a matching press does nothing.
        return new MouseAdapter() {
            private Point dragStart;
            @Override
            public void mousePressed(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    
                    showTreePopup(e);
                } else {
                    dragStart = e.getPoint();
                }
            }
            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    dragStart = null;
                    showTreePopup(e);
                } else if (dragStart != null) {
                    int dx = e.getX() - dragStart.x;
                    int dy = e.getY() - dragStart.y;

                    // Only the dominant axis counts, and it must move more than 20 px; equal dx
                    // and dy do nothing. Drag length only picks the direction: each drag is one
                    // 1.2 step.
                    if (Math.abs(dx) > Math.abs(dy) && Math.abs(dx) > DRAG_THRESHOLD) {
                        adjustTreeScaleHorizontal(dx);
                    } else if (Math.abs(dy) > Math.abs(dx) && Math.abs(dy) > DRAG_THRESHOLD) {
                        adjustTreeScaleVertical(dy);
                    }
                    dragStart = null;
                }
            }
            @Override
            public void mouseClicked(MouseEvent e) {
                // A plain click returns to automatic horizontal scale and the default node height.
                dragStart = null;
                isXscaleManual = false;
                nodeHeight = DEFAULT_NODE_HEIGHT;
                repaint();
            }
        };
    }

    /**
     * Marks the scale manual so paint does not overwrite it. One step turns 2000 into 2400 or
     * about 1666.7.
     */
    private void adjustTreeScaleHorizontal(int dir) {
        isXscaleManual = true;
        if (dir > 0) {
            xScale *= ADJUST_SCALE_FACTOR;
        } else {
            xScale /= ADJUST_SCALE_FACTOR;
        }
        repaint();
    }
    
    /**
     * Height is rounded after each step: 16 grows to 19 or shrinks to 13. Rounding can stall a
     * step, since 3 shrinks to round(2.5) = 3 and 2 grows to round(2.4) = 2.
     */
    private void adjustTreeScaleVertical(int dir) {
        if (dir > 0) {
            nodeHeight = Math.round(nodeHeight * ADJUST_SCALE_FACTOR);
        } else {
            nodeHeight = Math.round(nodeHeight / ADJUST_SCALE_FACTOR);
        }
        repaint();        
    }
 
    
    /**
     * A leaf only makes its bin current, when it has one. An inner node toggles condensed. Before
     * condensing, the user is asked for a name; an empty or cancelled answer keeps the old
     * description. Any exception goes to the controller, or to the log for a panel without one.
     */
    private void expandCollapseNode(TreeNode node) {
        try {
            PhylogeneticTree tree = context.getTree();
            if (node == null) {
                return;
            } else if (node.isLeaf()) {  
                if (node.getBin() != null) { 
                    context.setBin(node.getBin(),this);
                }
                return;
            }
            if (node.isCondensed()) {
                node.setIsCondensed(false);
            } else {
                // A panel made with a context alone (a plot window) asks over itself.
                String s = (controller != null) ? controller.askString("Enter a name for this node")
                        : JOptionPane.showInputDialog(this, "Enter a name for this node");
                if (s != null && !s.isEmpty()) {
                    node.setDescr(s);
                }
                node.setIsCondensed(true);
            } 
            // Nodes are re-sorted before the event fires, so listeners see the new order.
            tree.sortNodes(); 
            context.fireContextEvent(GuiContextEvent.LITTLE_CHANGE);
        } catch (Exception e) {
            if (controller != null) {
                controller.handleException(e);
            } else {
                Utils.LOG.log(Level.WARNING, e.getMessage(), e);
            }
        }
    }    
}
