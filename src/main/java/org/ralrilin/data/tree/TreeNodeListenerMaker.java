package org.ralrilin.data.tree;

import java.awt.event.MouseListener;

import org.ralrilin.gui.GuiContext;

/**
 * Implementing classes can make mouse listeners and give access to guicontext
 * and other stuff.
 *
 */
public interface TreeNodeListenerMaker {
  
  /**
   * Called once per node to produce the listener attached to that node.
   */
  public MouseListener makeNodeMouseListener(TreeNode n);
  
  public GuiContext getContext();

}
