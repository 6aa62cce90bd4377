/*
 * Lays out a tree on a Swing panel. format recurses from the root and draws horizontal stems whose
 * x positions scale with distance from the root, then hands each node to its own formatter's
 * formatLeaf, formatCondensedNode or formatInternalNode, which add JButtons for labels and node
 * markers. One shared Point carries the next free leaf y position through the whole recursion, so
 * leaves are stacked in the order they are visited. Each call returns the y of what it placed, and
 * parents use those values to position their stems. Font and color come from the nearest ancestor
 * whose formatter has one set, and a node's mapping formatter can decorate its button or build its
 * leaf label.
 */
package org.ralrilin.data.tree;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Path2D;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.ralrilin.gui.GuiContext;
import org.ralrilin.utils.Utils;

/**
 * Formatter for a tree node and its descendents.
 *
 * <p>Leaves are drawn as labels, condensed nodes as triangles and internal
 * nodes as small circles joined to their children by stems.</p>
 */
public class DefaultTreeNodeFormatter implements TreeNodeFormatter {

	private static final Logger LOG = Logger.getLogger(DefaultTreeNodeFormatter.class.getName());

	private static final Level LOG_LEVEL = Level.INFO;

	// GenBank style header: accession and the first three words of the description
	private static final Pattern GB_PATTERN = Pattern
			.compile("(?:(?:gb)|(?:emb)|(?:ref)|(?:dbj))\\|(.+?)\\|[\\w\\.]*\\s+(\\S+\\s+\\S+\\s+\\S+)");
	public static final Font FONT_DEFAULT = new Font(Font.DIALOG, Font.PLAIN, 10);
	public static final Font FONT_BOLD = new Font(Font.DIALOG, Font.BOLD, 10);
	/**
	 * Also used by BinTreeNodeFormatter for nodes that belong to a bin.
	 */
	public static final Font FONT_BOLD_LARGE = new Font(Font.DIALOG, Font.BOLD, 12);
	public static final Color DEFAULT_COLOR = Color.BLACK;
	public static final Color UNCULTURED_COLOR = Color.GRAY;
	/**
	 * Diameter in pixels of the circle that node buttons paint for themselves.
	 */
	protected static final int NODE_BUTTON_SIZE = 7;
	private static final int GAP = 5;
	/**
	 * Left margin added to every stem x position.
	 */
	private static final int xOffset = 30;
	/**
	 * y of the first leaf row, set by formatTree.
	 */
	private static final int yOffset = 130;
	/**
	 * A bracketed run of ten or more characters; makeLeafButton uses its content as the label.
	 */
	private static final Pattern pOrganism = Pattern.compile("\\[(.{10,})\\]");

	private final String name;
	/**
	 * Pixels per unit of branch length. Until setScale is called it is 0, so every x collapses to
	 * xOffset.
	 */
	private double scale;
	/**
	 * When null, the font is inherited from the parent node's formatter.
	 */
	private Font font;
	/**
	 * When null, the color is inherited from the parent node's formatter.
	 */
	private Color color;
	private JPopupMenu nodePopupMenu;
	/**
	 * Descriptive labels longer than this plus 2 characters are cut to this length followed by
	 * "...".
	 */
	private int maxDescrLength = 70;
	/**
	 * Vertical pixels for each leaf row; a condensed node takes 4/3 of this.
	 */
	private int nodeHeight = 23;

	public DefaultTreeNodeFormatter() {
		name = "default";
	}

	public DefaultTreeNodeFormatter(String name) {
		this.name = name;
	}

	public void setMaxDescrLength(int maxDescrLength) {
		this.maxDescrLength = maxDescrLength;
	}

	/**
	 * Reads the layout toString produces: index 0 is the name, index 1 (the type) is skipped, and
	 * later "color:"/"font:" entries are parsed. Only the text between the first and second colon
	 * is used. A bad or missing value is logged and skipped.
	 */
	public DefaultTreeNodeFormatter(String[] elements) {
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
	public void setNodeHeight(int newNodeHeight) {
		nodeHeight = newNodeHeight;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setNodePopupMenu(JPopupMenu menu) {
		nodePopupMenu = menu;
	}

	@Override
	public void setScale(double scale) {
		this.scale = scale;
	}

	@Override
	public void formatTree(TreeNode root, JPanel panel, TreeNodeListenerMaker maker, Graphics2D g2d) {
		// The Point is mutated all the way down the recursion, so leaves are stacked from yOffset
		// downwards.
		format(root, panel, maker, g2d, new Point(0, yOffset));
	}

	/**
	 * Format this node, placing leaves from the given y position downwards.
	 */
	@Override
	public int format(TreeNode node, JPanel panel, TreeNodeListenerMaker maker, Graphics2D g2d, Point nextLeafYpos) {
		// Example: distance to root 0.2, branch length 0.1, scale 500 gives a root end at 130 and
		// a tip at 180.
		final int stemXposRoot = xOffset + (int) Math.round(node.getDistanceToRoot() * scale);
		final int stemXposTip = xOffset + (int) Math.round((node.getDistanceToRoot() + node.getBranchLength()) * scale);
		if (node.isLeaf()) {
			//draw a horisontal stem
			g2d.drawLine(stemXposRoot, nextLeafYpos.y, stemXposTip, nextLeafYpos.y);
			// The label starts at the stem tip; y is advanced by formatLeaf, not here.
			nextLeafYpos.x = stemXposTip;
			return node.getFormatter().formatLeaf(node, panel, maker, g2d, nextLeafYpos, null);
		} else if (node.isCondensed()) {
			//draw a horisontal stem
			g2d.drawLine(stemXposRoot, nextLeafYpos.y, stemXposTip, nextLeafYpos.y);
			nextLeafYpos.x = stemXposTip;
			return node.getFormatter().formatCondensedNode(node, panel, maker, g2d, nextLeafYpos, null);
		} else { //internal node
			//recursively draw all children
			int[] childYpos = new int[node.getChildren().size()];
			// Children are formatted first because this node's stem y depends on the y values they
			// return, and each call moves nextLeafYpos down.
			for (int i = 0; i < node.getChildren().size(); i++) {
				TreeNode child = node.getChildren().get(i);
				childYpos[i] = format(child, panel, maker, g2d, nextLeafYpos);
			}
			//draw a horisontal stem
			nextLeafYpos.y += GAP;
			int nodePosID = node.getPositionAsChild();
			int stemYpos = 0;
			// Only the CHILD_POS_* values set the stem; any other value leaves it at y=0. For center,
			// children at 130 and 176 give 153.
			switch (nodePosID) {
				case TreeNode.CHILD_POS_TOP: //top
					// Example: last child at 176 with nodeHeight 23 gives 176 - 11 = 165.
					stemYpos = childYpos[childYpos.length - 1] - nodeHeight / 2;
					break;
				case TreeNode.CHILD_POS_MIDDLE: //center
					stemYpos = (childYpos[0] + childYpos[childYpos.length - 1]) / 2;
					break;
				case TreeNode.CHILD_POS_BOTTOM: //bottom
					// Example: first child at 130 with nodeHeight 23 gives 141.
					stemYpos = childYpos[0] + nodeHeight / 2;
					break;
			}
			// The vertical stem joins the first and last child at the tip x. The node button sits
			// at (tip, stemYpos), and that y is returned to the parent.
			g2d.drawLine(stemXposRoot, stemYpos, stemXposTip, stemYpos);
			//draw vertical stem
			g2d.drawLine(stemXposTip, childYpos[0], stemXposTip, childYpos[childYpos.length - 1]);
			//draw circle shape for this node
			return node.getFormatter().formatInternalNode(node, panel, maker, g2d, new Point(stemXposTip, stemYpos), null);
		}
	}

	@Override
	public String toString() {
		// Produces name;DefaultTreeNodeFormatter, then optional font and color entries, which is
		// the element layout the String[] constructor reads.
		StringBuilder builder = new StringBuilder(name);
		builder.append(";").append("DefaultTreeNodeFormatter");
		if (font != null) {
			builder.append(";").append("font:").append(Utils.formatFont(font));
		}
		if (color != null) {
			builder.append(";").append("color:").append(Utils.formatColor(color));
		}
		return builder.toString();
	}

	@Override
	public int formatInternalNode(TreeNode node, JPanel panel, TreeNodeListenerMaker maker, Graphics2D g2d, Point pos, JButton button) {
		button = makeNodeButton(node, panel, maker, g2d, pos);
		panel.add(button);
		// Returns the node's own y so that its parent's stem meets this marker.
		return pos.y;
	}

	@Override
	public int formatCondensedNode(TreeNode node, JPanel panel, TreeNodeListenerMaker maker, Graphics2D g2d, Point pos, JButton button) {

		// The top corner of the triangle uses distances[0] and the bottom corner uses
		// distances[1], each scaled to pixels from the apex at pos.
		double[] distances = node.getShortestAndLongestDistanceToLeaf();

		//draw triangle shape
		int triangleHeight = nodeHeight;
		int triangleTopWidth = (int) (distances[0] * scale);
		int triangleBottomWidth = (int) (distances[1] * scale);
		Point triangleRoot = pos;
		Point triangleTop = new Point(pos.x + triangleTopWidth, pos.y - triangleHeight / 3);
		// With nodeHeight 23 the corners sit 7 px above and 15 px below the apex.
		Point triangleBottom = new Point(pos.x + triangleBottomWidth, pos.y + triangleHeight * 2 / 3);

		Path2D.Double triangle = new Path2D.Double();
		triangle.moveTo(triangleRoot.x, triangleRoot.y);
		triangle.lineTo(triangleTop.x, triangleTop.y);
		triangle.lineTo(triangleBottom.x, triangleBottom.y);
		triangle.lineTo(triangleRoot.x, triangleRoot.y);
		// The triangle is filled light gray, then outlined in black, and g2d is left set to black.
		g2d.setColor(Color.lightGray);
		g2d.fill(triangle);
		g2d.setColor(Color.BLACK);
		g2d.draw(triangle);

		button = makeNodeButton(node, panel, maker, g2d, pos);
		panel.add(button);

		//draw descr
		if (node.getDescr() != null && !node.getDescr().equals(node.getName())) {
			// The description label is only drawn when it differs from the name, and it is
			// anchored at the triangle's bottom corner.
			panel.add(makeLeafButton(g2d, panel, maker, node, triangleBottom, null));
		}

		// With nodeHeight 23 this moves the cursor down 30 px; the original y is returned.
		pos.y += (nodeHeight * 4 / 3);
		return pos.y - (nodeHeight * 4 / 3);
	}

	@Override
	public int formatLeaf(TreeNode node, JPanel panel, TreeNodeListenerMaker maker, Graphics2D g2d, Point pos, JButton button) {
		if (node.getMappingFormatter() != null && node.isMappedLeaf()) {
			// A mapped leaf gets a fresh button that the mapping formatter fills in. Its hover
			// color is whatever foreground the button has at this point, and no maker listener is
			// added to it.
			button = new JButton();
			node.getMappingFormatter().formatLeaf(node, panel, maker, g2d, pos, button);
			button.addMouseListener(getMouseListener(button.getForeground(), node));
			panel.add(button);
		} else {
			//draw descr
			panel.add(makeLeafButton(g2d, panel, maker, node, pos, button));
		}
		// Each leaf takes one row; the y it was placed at is returned.
		pos.y += nodeHeight;
		return pos.y - nodeHeight;
	}

	private JButton makeNodeButton(final TreeNode node, JPanel panel, TreeNodeListenerMaker maker, Graphics2D g2d, Point pos) {
		// Paints a white disc. It is filled in the foreground color when bootstrap > 0.9, a white
		// bar at x 4–6 is painted over it when bootstrap < 0.95, and then it is outlined. For
		// example, 0.92 gives a filled disc split by the bar.
		JButton button = new JButton() {

			@Override
			public void paint(Graphics g) {

				Graphics2D g2 = (Graphics2D) g;
				g2.setColor(Color.white);
				g2.fillOval(1, 1, NODE_BUTTON_SIZE, NODE_BUTTON_SIZE);

				//Black inner circle
				g2.setColor(getForeground());
				if (node.getBootstrapValue() > 0.9) {
					g2.fillOval(1, 1, NODE_BUTTON_SIZE, NODE_BUTTON_SIZE);
				}

				//Make bootstrap divider
				if (node.getBootstrapValue() < 0.95) {
					g2.setColor(Color.WHITE);
					g2.fillRect(4, 0, 3, NODE_BUTTON_SIZE);
				}

				//Black outer circle
				g2.setColor(getForeground());
				g2.drawOval(1, 1, NODE_BUTTON_SIZE, NODE_BUTTON_SIZE);
			}
		};
		button.setContentAreaFilled(false);
		button.setFocusable(false);
		// A 17 px square whose top-left corner is 4 px left of and above the node point.
		button.setBounds(pos.x - 3 - 1, pos.y - 3 - 1, NODE_BUTTON_SIZE + 3 + 7, NODE_BUTTON_SIZE + 3 + 7);

		// Goes through getColor so that subclasses such as BinTreeNodeFormatter can recolor node
		// markers.
		Color c = getColor(node, maker.getContext());
		button.setForeground(c);
		Font f = getFont(node);
		button.setFont(f);

		// Condensed nodes ask hasMappings(true) and are drawn from descendant mappings, while
		// other nodes use only their own. The mapping formatter paints around pos and sets the
		// button tooltip.
		if (node.getMappingFormatter() != null && node.isCondensed() && node.hasMappings(true)) {
			node.getMappingFormatter().formatCondensedNode(node, panel, maker, g2d, pos, button);
		} else if (node.getMappingFormatter() != null && !node.isCondensed() && node.hasMappings(false)) {
			node.getMappingFormatter().formatInternalNode(node, panel, maker, g2d, pos, button);
		}

		button.addMouseListener(maker.makeNodeMouseListener(node));
		// This hover listener restores the color c chosen here when the mouse leaves.
		button.addMouseListener(getMouseListener(c, node));
		return button;
	}

	protected JButton makeLeafButton(Graphics2D g2d, JPanel panel, TreeNodeListenerMaker maker, TreeNode node, Point pos, JButton button) {
		button = new JButton();

		// The label is chosen in order: taxon species, then bin description, then a parsed
		// description. The name is used only when all three are null.
		String text = node.getName(); //fallback text
		String tooltipText = node.getDescr();

		//Overide tree name with specialized formats
		if (node.getTaxon() != null) {
			text = node.getTaxon().getSpecies();
			tooltipText = node.getTaxon().toStringPretty();
		} else if (node.getBin() != null) {
			text = node.getBin().getDescription();
			tooltipText = node.getBin().getName();
		} else if (node.getDescr() != null) {
			Matcher m1 = pOrganism.matcher(node.getDescr());
			Matcher m2 = GB_PATTERN.matcher(node.getDescr());
			String[] words = node.getDescr().split(";");
			// Example: "gi|1|gb|X1.1| Foo bar baz qux" gives the label "Foo bar baz (X1.1)".
			if (node.getDescr().startsWith("gi|") && m2.find()) {
				text = m2.group(2) + " (" + m2.group(1) + ")";
				tooltipText = node.getDescr();
			} else if (m1.find() && m1.start() > 2) {
				text = m1.group(1);
				m2.reset();
				if (m2.find()) {
					text += " [" + m2.group(1);
				}
				Matcher m3 = Pattern.compile("\\((\\d+) aa\\)").matcher(node.getDescr());
				if (m3.find()) {
					text += String.format(", %s aa]", m3.group(1));
				} else {
					text += "]";
				}
				tooltipText = node.getDescr().substring(0, m1.start() - 1);
			} else if (words.length > 2) {
				text = words[words.length - 1];
				if (words.length > 3) {
					tooltipText = words[words.length - 3] + ";" + words[words.length - 2] + ";" + words[words.length - 1];
				}

				String[] nwords = node.getName().split("\\.");
				if (nwords.length > 2) {
					text = nwords[0] + " " + text;
				}
			} else {
				text = node.getDescr();
				tooltipText = node.getDescr();
			}

			// With the default of 70, a 72-character label is kept and a 73-character one becomes
			// 70 characters plus "...". Taxon and bin labels are never cut.
			if (text.length() > maxDescrLength + 2) {
				text = text.substring(0, maxDescrLength) + "...";
			}

		}
		button.setText(text);
		button.setToolTipText(tooltipText);
		button.setHorizontalAlignment(JButton.LEFT);
		button.setContentAreaFilled(false);
		button.setMargin(new Insets(0, 0, 0, 0));
		button.setBorderPainted(false);
		button.setFocusable(false);

		Color c = getColor(node, maker.getContext());
		// The uncultured gray overrides any formatter color for matching labels.
		if (Utils.P_UNCULTURED.matcher(text).find()) {
			c = UNCULTURED_COLOR;
		}
		button.setForeground(c);
		Font f = getFont(node);
		button.setFont(f);
		g2d.setFont(f);
		FontMetrics fm = g2d.getFontMetrics();
		int strWidth = fm.stringWidth(text);
		int strHeight = fm.getHeight();
		//@todo fix this strange behaviour when text shows from tooltip
		//printText cut bounds of button in some way
		button.setBounds(pos.x + GAP, pos.y - (strHeight * 2 / 4), strWidth * 6 / 4 + GAP, strHeight);

		button.addMouseListener(getMouseListener(c, node));
		button.addMouseListener(maker.makeNodeMouseListener(node));
		return button;
	}

	@Override
	public Font getFont(TreeNode n) {
		// Climbs the ancestors until a formatter returns a font; a root with none set gets
		// FONT_DEFAULT. The ancestor's own formatter decides, so its class may differ from this
		// one.
		if (font == null) {
			if (n.getParent() == null) {
				return FONT_DEFAULT;
			} else {
				return n.getParent().getFormatter().getFont(n.getParent());
			}
		} else {
			return font;
		}
	}

	/**
	 * Default color for taxa nodes.
	 */
	@Override
	public Color getColor(TreeNode n, GuiContext context) {
		Color localColor = null;
		if (color == null) {
			// As with fonts, a root with no color set gets DEFAULT_COLOR.
			if (n.getParent() == null) {
				localColor = DEFAULT_COLOR;
			} else {
				localColor = n.getParent().getFormatter().getColor(n.getParent(), context);
			}
		} else {
			localColor = color;
		}
		return localColor;
	}

	@Override
	public void setColor(Color c) {
		this.color = c;
	}

	@Override
	public void setFont(Font f) {
		this.font = f;
	}

	private MouseListener getMouseListener(final Color foregroundColor, final TreeNode node) {
		// The event source is cast to JButton, so attach this only to buttons. Entering highlights
		// the captured color and leaving restores it.
		return new MouseAdapter() {

			@Override
			public void mouseEntered(MouseEvent me) {
				JButton button = (JButton) me.getSource();
				button.setForeground(Utils.getHighlightColor(foregroundColor));
				button.repaint();
			};

			@Override
			public void mouseExited(MouseEvent me) {
				JButton button = (JButton) me.getSource();
				button.setForeground(foregroundColor);
				button.repaint();
			};
		};
	}
}
