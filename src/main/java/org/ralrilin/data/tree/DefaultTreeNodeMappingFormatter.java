/*
 * Decorates tree nodes with mapped reads or coverage, working for DefaultTreeNodeFormatter. For
 * internal and condensed nodes, drawMappings counts mapping elements per sample and draws one arc
 * per sample around the node point, sized by its share. It writes a read count or coverage beside
 * the arcs and puts per-sample counts in the node button's tooltip. For mapped leaves it fills the
 * button it is handed with a label built from the leaf's own mapping element. Both tree-level
 * format methods throw UnsupportedOperationException, so only the per-node methods are used, and
 * color and font are never inherited.
 */
package org.ralrilin.data.tree;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.ralrilin.gui.GuiContext;
import org.ralrilin.utils.Utils;

/**
 *
 * Draw reads mapping to a TreeNode. This is expected to be displayed on the
 * canvas of the NodeButton.
 */
public class DefaultTreeNodeMappingFormatter implements TreeNodeFormatter {

	private static final Logger LOG = Logger.getLogger(DefaultTreeNodeMappingFormatter.class.getName());

	private static final Level LOG_LEVEL = Level.INFO;
	/**
	 * The arcs are drawn in a 16 px box offset 1 px from the node point.
	 */
	private static final int NODE_BUTTON_RADIUS = 8;

	/**
	 * Together with the next constant: each sample costs a 30° gap out of a 300° budget, so at 10
	 * samples nothing is left for the arcs.
	 */
	private static final int ANGLE_GAP = 30;
	private static final int ANGLE_MAX = 300;
	private static final Stroke STROKE = new BasicStroke(3f);
	private static final int GAP = 5;
	public static final Font FONT_BOLD_LARGE = new Font(Font.DIALOG, Font.BOLD, 12);

	private final String name;
	private double scale;
	private Font font;
	private Color color;
	private JPopupMenu nodePopupMenu;

	public DefaultTreeNodeMappingFormatter() {
		name = "default_mapping";
	}

	public DefaultTreeNodeMappingFormatter(String name) {
		// The suffix sets this name apart from the plain formatter with the same base name; the
		// String[] constructor keeps element 0 unchanged.
		this.name = name + "_mapping";
	}

	public DefaultTreeNodeMappingFormatter(String[] elements) {
		this.name = elements[0];
		for (int i = 2; i < elements.length; i++) {
			try {
				if (elements[i].startsWith("color:")) {
					color = Utils.parseColor(elements[i].split(":")[1]);
				} else if (elements[i].startsWith("font:")) {
					font = Utils.parseFont(elements[i].split(":")[1]);
				}
			} catch (Exception e) {
				LOG.log(Level.WARNING, "failed to init tree node formatter element {0}", elements[i]);
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(name);
		builder.append(";").append("DefaultTreeNodeMappingFormatter");
		if (font != null) {
			builder.append(";").append("font:").append(Utils.formatFont(font));
		}
		if (color != null) {
			builder.append(";").append("color:").append(Utils.formatColor(color));
		}
		return builder.toString();
	}

	@Override
	public int format(TreeNode node, JPanel panel, TreeNodeListenerMaker maker, Graphics2D g2d, Point pos) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public int formatCondensedNode(TreeNode node, JPanel panel, TreeNodeListenerMaker maker, Graphics2D g2d, Point pos, JButton button) {
		// A condensed node shows all mappings beneath it, not only its own.
		ArrayList<TreeNodeMappingElement> allMappings = node.getDescendentMappings();
		drawMappings(allMappings, g2d, pos, button);
		return pos.y;
	}

	@Override
	public int formatInternalNode(TreeNode node, JPanel panel, TreeNodeListenerMaker maker, Graphics2D g2d, Point pos, JButton button) {
		drawMappings(node.getMappings(), g2d, pos, button);
		return pos.y;
	}

	@Override
	public void setNodeHeight(int newNodeHeight) {
	}

	private void drawMappings(ArrayList<TreeNodeMappingElement> allMappings, Graphics2D g2d, Point pos, JButton button) {

		//count mappings per sample
		HashMap<String, Integer> sampleCounts = new HashMap<String, Integer>();
		int total = 0;
		int totalReads = 0;
		double highestCoverage = 0;

		// Every element counts toward its sample and the total, but only reads add to totalReads.
		// Other elements only raise highestCoverage.
		for (TreeNodeMappingElement tme : allMappings) {
			if (!sampleCounts.containsKey(tme.getSampleName())) {
				sampleCounts.put(tme.getSampleName(), 0);
			}
			sampleCounts.put(tme.getSampleName(), sampleCounts.get(tme.getSampleName()) + 1);
			total++;

			if (tme.isRead()) {
				totalReads++;
			} else if (tme.getCoverage() > highestCoverage) {
				highestCoverage = tme.getCoverage();
			}
		}

		// With no mappings nothing is drawn and the tooltip is left unchanged.
		if (total == 0) {
			return;
		}

		//make explanatory text
		String countText = Integer.toString(totalReads);
		// Example: 2 reads and a coverage of 5.3 show "5.3x", while 4 reads and a coverage of 3
		// show "4".
		if (highestCoverage > totalReads) {
			countText = String.format("%.1fx", highestCoverage);
		}

		//sort sample names
		ArrayList<String> sampleNames = new ArrayList<String>(sampleCounts.keySet());
		// The order comes from the comparator Utils builds over the counts.
		Collections.sort(sampleNames, Utils.sortHashMapForCounting(sampleCounts));

		//draw arcs
		int prevAngle = 45; //start at 45 instead of 0;
		// The stroke and color are saved so that the caller's g2d gets them back after drawing.
		Stroke prevStroke = g2d.getStroke();
		Color prevColor = g2d.getColor();
		g2d.setStroke(STROKE);
		StringBuilder buttonText = new StringBuilder();
		for (String s : sampleNames) {
			int angle = (ANGLE_MAX - ANGLE_GAP * sampleCounts.size()) * sampleCounts.get(s) / total;
			g2d.drawArc(pos.x - NODE_BUTTON_RADIUS + 1, pos.y - NODE_BUTTON_RADIUS + 1, NODE_BUTTON_RADIUS * 2, NODE_BUTTON_RADIUS * 2, prevAngle, angle);
			prevAngle += ANGLE_GAP + angle;
			buttonText.append(String.format("%s (%d);", s, sampleCounts.get(s)));
		}
		//draw text
		g2d.setFont(FONT_BOLD_LARGE);
		g2d.drawString(countText, pos.x + NODE_BUTTON_RADIUS, pos.y + NODE_BUTTON_RADIUS - 2);
		g2d.setStroke(prevStroke);
		g2d.setColor(prevColor);
		// The tooltip reads "name (count);" for each sample in sorted order.
		button.setToolTipText(buttonText.toString());
	}

	@Override
	public int formatLeaf(TreeNode node, JPanel panel, TreeNodeListenerMaker maker, Graphics2D g2d, Point pos, JButton button) {

		// Returns 0 either way. The caller ignores this value and advances the row itself, and
		// when the name has no mapping the button it adds stays without text.
		if (node.getMapping(node.getName()) == null) {
			return 0;
		}

		makeLeafButton(g2d, panel, node, pos, button);
		return 0;
	}

	private JButton makeLeafButton(Graphics2D g2d, JPanel panel, TreeNode node, Point pos, JButton button) {

		TreeNodeMappingElement tme = node.getMapping(node.getName());

		// Example: organism "Org", 1500 long, coverage 12.5, sequence "s1" gives "Org (1500nt,
		// 12.5x) s1". A read always shows ", 1x".
		String covText = "";
		if (tme.isRead()) {
			covText = ", 1x"; //@todo add multiple reads detections
		} else if (tme.getCoverage() > 0) {
			covText = String.format(", %.1fx", tme.getCoverage());
		}
		String text = String.format("%s (%d%s%s) %s", tme.getOrgName(), tme.getSeqLength(), "nt", covText, tme.getSeqName());
		String tooltipText = node.getDescr();
		// Descriptions over 70 characters are cut to 67 plus "...", so the tooltip is 70
		// characters long. getDescr must not be null here.
		if (tooltipText.length() > 70) {
			tooltipText = tooltipText.substring(0, 67) + "...";
		}

		button.setText(text);
		button.setToolTipText(tooltipText);
		button.setHorizontalAlignment(JButton.LEFT);
		button.setContentAreaFilled(false);
		button.setMargin(new Insets(0, 0, 0, 0));
		button.setBorderPainted(false);
		button.setFocusable(false);

		Font f = getFont(node);
		button.setFont(f);
		g2d.setFont(f);
		FontMetrics fm = g2d.getFontMetrics();
		// The width is 1.5 times the text width, with no GAP added, unlike the plain leaf label.
		int strWidth = fm.stringWidth(text);
		int strHeight = fm.getHeight();
		//@todo fix this strange behaviour when text shows from tooltip
		//printText cut bounds of button in some way
		button.setBounds(pos.x + GAP, pos.y - (strHeight * 2 / 4), strWidth * 6 / 4, strHeight);
		return button;
	}

	@Override
	public void formatTree(TreeNode root, JPanel panel, TreeNodeListenerMaker maker, Graphics2D g2d) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public Color getColor(TreeNode node, GuiContext context) {
		// May be null; unlike the default formatter, nothing is inherited from the parent.
		return color;
	}

	@Override
	public Font getFont(TreeNode n) {
		return font == null ? FONT_BOLD_LARGE : font;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setColor(Color c) {
		this.color = c;
	}

	@Override
	public void setNodePopupMenu(JPopupMenu menu) {
		this.nodePopupMenu = menu;
	}

	@Override
	public void setFont(Font f) {
		this.font = f;
	}

	@Override
	public void setScale(double scale) {
		this.scale = scale;
	}
}
