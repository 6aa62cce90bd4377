package org.ralrilin.data.tree;

import java.awt.Color;
import java.awt.Font;

import org.ralrilin.data.binner.Bin;
import org.ralrilin.gui.GuiContext;

/**
 * Nodes that are part of a bin are bold. If that bin is the one selected in
 * the context, those nodes are red.
 */
public class BinTreeNodeFormatter extends DefaultTreeNodeFormatter {

	public BinTreeNodeFormatter() {
		super();
	}

	public BinTreeNodeFormatter(String name) {
		super(name);
	}

	public BinTreeNodeFormatter(String[] elements) {
		super(elements);
	}

	/**
	 * Red for the selected bin, the bin's own color for other bins, otherwise
	 * the default color.
	 */
	@Override
	public Color getColor(TreeNode n, GuiContext context) {
		//find the bin node to which this belongs
		Bin b = n.getBin();
		if (b != null) {
			// Compares by identity, so only the very Bin object held by the context turns red. A
			// null context means no selection, and every bin keeps its own color.
			if (context != null && context.getBin() == b) {
				return Color.RED;
			} else {
				return b.getColor();
			}
		} else {
			return super.getColor(n, context);
		}
	}

	@Override
	public Font getFont(TreeNode n) {
		Bin b = n.getBin();
		// Any node in a bin is bold, whether or not its bin is selected.
		if (b != null) {
			return DefaultTreeNodeFormatter.FONT_BOLD_LARGE;
		} else {
			return super.getFont(n);
		}
	}
}
