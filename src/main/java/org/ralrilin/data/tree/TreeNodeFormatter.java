/*
 * Declares how tree nodes are drawn on a Swing panel: formatTree starts from the root, format
 * places one node at a given point and returns an int, and three hooks handle leaves, condensed
 * nodes and internal nodes, each given the node's button. A node without its own formatter uses
 * the nearest ancestor's through TreeNode.getFormatter, and a root without one gets null, so one
 * formatter set high in the tree serves its whole subtree.
 */
package org.ralrilin.data.tree;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.ralrilin.gui.GuiContext;

public interface TreeNodeFormatter {
    
  // building the tree
  public void formatTree(TreeNode root,
                         JPanel p,
                         TreeNodeListenerMaker listenerMaker,
                         Graphics2D g2d);
  
  
  /**
   * 
   * Formats the given node at the given position.
   * 
   * 
   * @param node
   * @param p
   * @param listenerMaker
   * @param g2d
   * @param position
   * @return 
   */
  public int format(TreeNode node,
                    JPanel p,
                    TreeNodeListenerMaker listenerMaker,
                    Graphics2D g2d,
                    Point position);
  
  
  public String getName();
  
  public void setScale(double newScale);
  
  
  /**
   * TreeNode.isCondensed marks nodes that are not expanded, and these may still be leaves, so a
   * node can fit both the leaf and the condensed case.
   */
  public int formatLeaf(TreeNode node, 
                         JPanel p, 
                         TreeNodeListenerMaker listenerMaker, 
                         Graphics2D g2d, 
                         Point position,
                         JButton nodeButton);
  
  public int formatCondensedNode(TreeNode node, 
                                 JPanel p, 
                                 TreeNodeListenerMaker listenerMaker, 
                                 Graphics2D g2d, 
                                 Point position,
                                 JButton nodeButton);
  
  public int formatInternalNode(TreeNode node, 
                                JPanel p, 
                                TreeNodeListenerMaker listenerMaker, 
                                Graphics2D g2d, 
                                Point position,
                                JButton nodeButton);
  
  
  // font & color  
  public Font getFont(TreeNode node);
  
  /**
   * Takes the GUI context, which TreeNodeListenerMaker.getContext also hands out.
   */
  public Color getColor(TreeNode node, GuiContext guiContext);
  
  
  // setters
  public void setFont(Font font);
  
  public void setColor(Color color);
  
  public void setNodePopupMenu(JPopupMenu popup);
  
  public void setNodeHeight(int height);

}
