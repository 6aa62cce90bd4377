package org.ralrilin.gui.plotter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.swing.ImageIcon;

import org.ralrilin.utils.Utils;

/**
 * Draws plots onto g2d inside drawingArea. g2d, drawingArea and, for scaled plots, xScale and
 * yScale must be set before plotting.
 */
public class Plotter {
	public static final int NO_MARKER = 0;
	public static final int MARKER_SQUARE = 1;
	public static final int MARKER_CIRCLE = 2;

	public static final Color[] RAINBOW = { new Color(128, 0, 0), new Color(220, 0, 0), new Color(255, 87, 0),
			new Color(255, 150, 0), new Color(255, 215, 0), new Color(155, 255, 0), new Color(0, 227, 0),
			new Color(0, 227, 106), new Color(0, 160, 106), new Color(0, 103, 106), new Color(0, 62, 150),
			new Color(0, 10, 106), new Color(51, 10, 51), Color.BLACK };

	public static final int BARS_STACKED = 1;
	public static final int BARS_SPLIT = 2;

	Rectangle drawingArea;
	Graphics2D g2d;
	int markerSize = 10;
	int barMode = BARS_STACKED;
	PlotterScale xScale;
	PlotterScale yScale;

	public Plotter() {
	}

	public Plotter(Graphics2D g2d) {
		this.g2d = g2d;
	}

	public Rectangle getDrawingArea() {
		return drawingArea;
	}

	public int getBarMode() {
		return barMode;
	}

	/**
	 * Only BARS_STACKED and BARS_SPLIT are handled. Any other value leaves segmented bars without
	 * parts and without an outline.
	 */
	public void setBarMode(int barMode) {
		this.barMode = barMode;
	}

	public static Color[] INVERSE_RAINBOW() {
		// Builds a fresh reversed copy on each call, so a caller may change it without affecting
		// RAINBOW.
		Color[] invRainbow = new Color[RAINBOW.length];
		for (int i = 0; i < RAINBOW.length; i++) {
			invRainbow[invRainbow.length - 1 - i] = RAINBOW[i];
		}
		return invRainbow;
	}

	public Graphics2D getG2d() {
		return g2d;
	}

	public void setG2d(Graphics2D g2d) {
		this.g2d = g2d;
	}

	public void setDrawingArea(Rectangle drawingArea) {
		this.drawingArea = drawingArea;
	}

	public void setMarkerSize(int markerSize) {
		this.markerSize = markerSize;
	}

	public void setxScale(PlotterScale xScale) {
		this.xScale = xScale;
	}

	public void setyScale(PlotterScale yScale) {
		this.yScale = yScale;
	}

	/**
	 * Looks for the columns and rows of a 2D distribution that hold non-zero
	 * data, to find the range that is actually occupied.
	 * 
	 * @param data
	 * @return
	 */
	public Rectangle crop2Ddistro(int[][] data) {
		int firstColumn = 0;
		int lastColumn = -1;
		int firstRow = 0;
		int lastRow = -1;
		// A column counts as occupied when any of its cells is above zero. Without any occupied
		// column or row, the last one stays -1.
		for (int x = 0; x < data.length; x++) {
			boolean dataPresent = false;
			for (int y = 0; y < data[0].length; y++) {
				if (data[x][y] > 0) {
					dataPresent = true;
					break;
				}
			}
			if (dataPresent) {
				if (lastColumn < 0)
					firstColumn = x;
				lastColumn = x;
			}
		}
		for (int y = 0; y < data[0].length; y++) {
			boolean dataPresent = false;
			for (int x = 0; x < data.length; x++) {
				if (data[x][y] > 0) {
					dataPresent = true;
					break;
				}
			}
			if (dataPresent) {
				if (lastRow < 0)
					firstRow = y;
				lastRow = y;
			}
		}
		return new Rectangle(firstColumn, firstRow, lastColumn, lastRow);
	}

	public Color computeColorFor2Ddistro(double value, Color[] colours, boolean print) {
		int max = colours.length - 1;
		double v = value * max;
		int v1 = (int) v;
		int v2 = (int) v + 1;

		if (v1 < 0)
			v1 = 0;
		if (v2 < 0)
			v2 = 0;
		if (v1 > max)
			v1 = max;
		if (v2 > max)
			v2 = max;

		// Blends linearly between the two neighbouring colours. With 14 colours, max is 13, and a
		// value of 0.5 gives v = 6.5, indices 6 and 7, and a factor of 0.5. For a value at or
		// beyond either end, both indices clamp to the same colour. The factor may then be
		// infinite or NaN, but it multiplies a zero difference, so the clamped colour comes out.
		double factor = (v - v1) / (v2 - v1);
		if (factor > 1.0d)
			factor = 1.0d;

		Color c1 = colours[v1];
		Color c2 = colours[v2];

		int red = c1.getRed() + (int) Math.round(factor * (c2.getRed() - c1.getRed()));
		int green = c1.getGreen() + (int) Math.round(factor * (c2.getGreen() - c1.getGreen()));
		int blue = c1.getBlue() + (int) Math.round(factor * (c2.getBlue() - c1.getBlue()));
		return new Color(red, green, blue);
	}

	public void plot2Ddistro(double[][] data, double scaleFactor, Color[] colours) {
		BufferedImage image = new BufferedImage(data.length, data[0].length, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < data.length; x++) {
			for (int y = 0; y < data[0].length; y++) {
				Color c = computeColorFor2Ddistro(data[x][y] * scaleFactor, colours, (y == 500));
				// Rows are written bottom-up so that y = 0 of the data appears at the bottom of
				// the plot. data must have at least one column, because data[0] sets the image
				// height.
				image.setRGB(x, data[0].length - y - 1, c.getRGB());
			}
		}

		double scaleXfactor = ((double) drawingArea.width) / data.length;
		double scaleYfactor = ((double) drawingArea.height) / data[0].length;

		AffineTransform af1 = AffineTransform.getScaleInstance(scaleXfactor, scaleYfactor);
		AffineTransform af2 = AffineTransform.getTranslateInstance(drawingArea.x, drawingArea.y);
		// The scale is applied to the image first and the translation second, so the stretched
		// image starts at the drawing area's corner.
		af2.concatenate(af1);

		g2d.drawImage(image, af2, null);
	}

	/**
	 * The data points must have x as fraction of the whole. Draws a pie filling
	 * the drawing area, with the legend to its right.
	 * 
	 * @param data
	 */
	public void plotPie(ArrayList<PlotterPoint> data, boolean drawLegend) {
		int prevAngle = 45;

		// Don't leave more space from the top than between subsequent entries!
		int legendY = 0;

		g2d.setFont(new Font("Verdana", Font.PLAIN, 10));

		for (PlotterPoint p : data) {
			// Plot the pie sector
			g2d.setColor(p.getFill());
			// Each slice is rounded to whole degrees, so the slices need not add up to exactly
			// 360. Slices start at 45 degrees and run counter-clockwise.
			int deltaAngle = (int) Math.round(p.x * 360);
			g2d.fillArc(drawingArea.x, drawingArea.y, drawingArea.width, drawingArea.height, prevAngle, deltaAngle);
			g2d.drawArc(drawingArea.x, drawingArea.y, drawingArea.width, drawingArea.height, prevAngle, deltaAngle);
			prevAngle += deltaAngle;

			// Plot the legend entry
			if (drawLegend) {
				// Relies on the colour still being the slice fill set above. The colour is
				// switched to black only after this box is filled.
				g2d.fillRect(drawingArea.x + drawingArea.width + 10, drawingArea.y + legendY, 10, 10);
				g2d.setColor(Color.black);
				g2d.drawRect(drawingArea.x + drawingArea.width + 10, drawingArea.y + legendY, 10, 10);

				g2d.drawString(p.getLabel(), drawingArea.x + drawingArea.width + 23, drawingArea.y + legendY + 10);
			}
			// Legend rows are 13 px apart, holding 10 px boxes.
			legendY += 13;
		}

		// Plot the final outline
		g2d.setColor(Color.black);
		g2d.drawOval(drawingArea.x, drawingArea.y, drawingArea.width, drawingArea.height);
	}

	public void plotPie(ArrayList<PlotterPoint> data) {
		plotPie(data, true);
	}

	/**
	 * The data points must have x as fraction of the whole and y as explosion
	 * factor (fraction of drawingArea.width). Draws a pie filling the drawing
	 * area, with the legend to its right.
	 * 
	 * @param data
	 */
	public void plotExplodedPie(ArrayList<PlotterPoint> data, String legendTitle, boolean paintLegend) {
		int prevAngle = 45;

		int legendY = 15;

		g2d.setColor(new Color(230, 230, 230)); // inner color in case there is a special (or no) explosion
		// Fills the full circle in light grey first, so the gaps left by exploded sectors show
		// this colour rather than the background.
		g2d.fillOval(drawingArea.x, drawingArea.y, drawingArea.width, drawingArea.height);

		int centerX = drawingArea.x + drawingArea.width / 2;
		int centerY = drawingArea.y + drawingArea.height / 2;

		// Print the legend header
		g2d.setFont(new Font("Verdana", Font.BOLD, 10));
		g2d.setColor(Color.BLACK);
		if (legendTitle != null) {
			g2d.drawString(legendTitle, drawingArea.x + drawingArea.width + 30, drawingArea.y + 10);
		}

		g2d.setFont(new Font("Verdana", Font.PLAIN, 10));
		for (PlotterPoint p : data) {
			// Plot the pie sector
			g2d.setColor(p.getFill());
			int deltaAngle = (int) Math.round(p.x * 360);
			double explosionDistance = p.y * drawingArea.width; // in pixels, at angle: prevAngle+deltaAngle/2
			// Compute the center of the exploded part of the pie (still a circle)
			double explosionAngle = 90 - (prevAngle + deltaAngle / 2);
			int explDeltaX = (int) (Math.sin(explosionAngle * Math.PI / 180) * explosionDistance);
			int explDeltaY = (int) (-Math.cos(explosionAngle * Math.PI / 180) * explosionDistance);
			g2d.fillArc(drawingArea.x + explDeltaX, drawingArea.y + explDeltaY, drawingArea.width, drawingArea.height,
					prevAngle, deltaAngle);
			g2d.setColor(Color.black);
			g2d.drawArc(drawingArea.x + explDeltaX, drawingArea.y + explDeltaY, drawingArea.width, drawingArea.height,
					prevAngle, deltaAngle);

			// Plot the straight edges of the sector
			int explCenterX = centerX + explDeltaX;
			int explCenterY = centerY + explDeltaY;

			// The edges use width / 2 as the radius, so they only meet the arc when the drawing
			// area is square.
			int L1X = explCenterX + (int) (Math.sin((90 - prevAngle) * Math.PI / 180) * drawingArea.width / 2);
			int L1Y = explCenterY - (int) (Math.cos((90 - prevAngle) * Math.PI / 180) * drawingArea.width / 2);
			int L2X = explCenterX + (int) (Math.sin((90 - prevAngle - deltaAngle) * Math.PI / 180) * drawingArea.width
					/ 2);
			int L2Y = explCenterY - (int) (Math.cos((90 - prevAngle - deltaAngle) * Math.PI / 180) * drawingArea.width
					/ 2);

			g2d.drawLine(explCenterX, explCenterY, L1X, L1Y);
			g2d.drawLine(explCenterX, explCenterY, L2X, L2Y);

			prevAngle += deltaAngle;

			// Plot the legend entry
			if (paintLegend) {
				g2d.setColor(p.getFill());
				g2d.fillRect(drawingArea.x + drawingArea.width + 30, drawingArea.y + legendY, 10, 10);
				g2d.setColor(Color.black);
				g2d.drawRect(drawingArea.x + drawingArea.width + 30, drawingArea.y + legendY, 10, 10);

				g2d.drawString(p.getLabel(), drawingArea.x + drawingArea.width + 43, drawingArea.y + legendY + 10);
			}
			legendY += 13;
		}

		g2d.setColor(Color.black);
	}

	public static ImageIcon makeColorSwatch(Color bg, Color fg) {
		// A 10 px box at (3,1) with an outline that reaches x = 13 and y = 11, which are the last
		// pixels of the 14x12 image.
		BufferedImage image = new BufferedImage(14, 12, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = image.createGraphics();
		g2d.setColor(bg);
		g2d.fillRect(0, 0, 14, 12);
		g2d.setColor(fg);
		g2d.fillRect(3, 1, 10, 10);
		g2d.setColor(Color.BLACK);
		g2d.drawRect(3, 1, 10, 10);
		return new ImageIcon(image);
	}

	public void plotLine(ArrayList<PlotterPoint> data) {
		if (data == null || data.isEmpty())
			return;

		Path2D.Double path = new Path2D.Double();
		Point2D.Double p = new Point2D.Double();
		computePointOnGraph(data.get(0), p);
		path.moveTo(p.x, p.y);
		for (int i = 1; i < data.size(); i++) {
			// Points are expected in ascending x. The first point past the scale maximum ends the
			// line, and points before the offset are skipped. The first point is always used as
			// the start.
			if (data.get(i).x > xScale.getMax())
				break;
			if (data.get(i).x < xScale.getOffset())
				continue;
			computePointOnGraph(data.get(i), p);
			path.lineTo(p.x, p.y);
		}
		g2d.draw(path);
	}

	public void plotMarkers(ArrayList<PlotterPoint> data, int markerType, Color fill, boolean paintStdev) {
		if (data == null || data.isEmpty())
			return;

		for (int i = 0; i < data.size(); i++) {
			plotMarker(markerType, fill, data.get(i), paintStdev);
		}
	}

	public void plotArea(ArrayList<PlotterPoint> data, Color fill) {
		if (data == null || data.isEmpty())
			return;

		Path2D.Double linePath = new Path2D.Double();
		Path2D.Double areaPath = new Path2D.Double();
		Point2D.Double p = new Point2D.Double();
		computePointOnGraph(data.get(0), p);
		linePath.moveTo(p.x, p.y);
		areaPath.moveTo(p.x, p.y);
		for (int i = 1; i < data.size(); i++) {
			computePointOnGraph(data.get(i), p);
			linePath.lineTo(p.x, p.y);
			areaPath.lineTo(p.x, p.y);
		}
		// p still holds the last point here, so the area drops from it to the bottom edge. Only
		// after that is p reused for the first point, to close the shape.
		areaPath.lineTo(p.x, drawingArea.y + drawingArea.height);
		computePointOnGraph(data.get(0), p);
		areaPath.lineTo(p.x, drawingArea.y + drawingArea.height);
		areaPath.closePath();

		Color prevColor = g2d.getColor();
		g2d.setColor(fill);
		g2d.fill(areaPath);
		// The colour is restored before drawing the outline, so the line uses the caller's colour
		// and not the fill.
		g2d.setColor(prevColor);

		g2d.draw(linePath);
	}

	/**
	 * Plots a bar graph, deriving its geometry (layout) from the drawing area. Bar width is the drawing area height
	 * divided by 1.35 and by the number of bars. Space between bars is a third of the bar width.
	 * 
	 * Points in this dataset consist of x ==> length, parts ==> segments of this element, fill --> color of this
	 * element.
	 * 
	 * @param data
	 * @param oneInXlabelsPainted
	 *            If you paint for instance 1 label 'one in five' then this is 5. The label for the *first* element will
	 *            be painted by default. Use 1 to paint all.
	 */
	public void plotBarGraph(ArrayList<PlotterPoint> data, int oneInXlabelsPainted) {
		int bars = data.size();
		// Example: a height of 270 with 10 bars gives a bar width of 270 / 1.35 / 10 = 20 and a
		// spacer of 6.
		int barWidth = (int) ((float) drawingArea.height / 1.35f / bars);
		int barSpacer = barWidth / 3;

		plotBarGraph(data, barWidth, barSpacer, oneInXlabelsPainted);
	}

	public void plotVariableHeightBarGraph(ArrayList<PlotterPoint> data) {
		if (data == null || data.isEmpty())
			return;

		int yOffset = 10;
		FontMetrics fm = g2d.getFontMetrics();

		int totalHeight = 0;
		int lengthOfLongestPoint = 0;
		String labelOfLongestPoint = "";
		for (PlotterPoint p : data) {
			totalHeight += p.y;
			if (p.x > lengthOfLongestPoint) {
				lengthOfLongestPoint = (int) (p.x + 0.5);
				labelOfLongestPoint = p.getLabel();
			}
		}
		int labelWidth = fm.stringWidth(labelOfLongestPoint);

		// The width follows the label of the longest entry
		drawingArea.width = Math.max(1, labelWidth);

		// The total height + yOffset at the top and bottom (one yOffset for headers)
		float unitHeight = (float) (drawingArea.height - 2 * yOffset) / totalHeight;

		for (PlotterPoint p : data) {
			// The length of this bar, relative to the longest entry
			int barLength = (int) Math.round(p.x / lengthOfLongestPoint * drawingArea.width);

			// The height of this bar
			int barHeight = (int) (p.y * unitHeight);

			Utils.LOG.log(Level.INFO, String.format("(x,y) %.2f,%.0f (plot) %d %d", p.x, p.y, barLength, barHeight));

			g2d.setColor(Color.lightGray);
			g2d.fillRect(drawingArea.x, drawingArea.y + yOffset, barLength, barHeight);
			g2d.setColor(Color.BLACK);
			g2d.drawRect(drawingArea.x, drawingArea.y + yOffset, barLength, barHeight);
			g2d.drawString(p.getCount().toString(), drawingArea.x + barLength + 2, drawingArea.y + yOffset + barHeight);

			yOffset += barHeight;
		}

	}

	public void plotBarGraph(ArrayList<PlotterPoint> data, int barWidth, int spacer, int oneInXlabelsPainted) {
		if (data == null || data.isEmpty())
			return;

		int yOffset = 10;
		FontMetrics fm = g2d.getFontMetrics();
		Color prevColor = g2d.getColor();
		Stroke prevStroke = g2d.getStroke();

		int j = 0;
		for (PlotterPoint p : data) {
			// The length of this bar
			// The bar starts at the drawing area (no offset on the X axis!)
			int barLength = (int) Math.round(p.x / xScale.getSpan() * drawingArea.width);

			if (p.getParts() == null) {
				// Full bar (no segments)
				Color fillColor = (p.getFill() == null ? Color.white : p.getFill());
				g2d.setColor(fillColor);
				g2d.fillRect(drawingArea.x, drawingArea.y + yOffset, barLength, barWidth);

				// Draw an "error bar" if standard deviations are specified
				if (p.getStdDevs() != null) {
					int lowerLength = (int) Math
							.round(p.getStdDevs()[0] / xScale.getSpan() * drawingArea.width);
					int upperLength = (int) Math
							.round(p.getStdDevs()[1] / xScale.getSpan() * drawingArea.width);
					g2d.setColor(prevColor);
					g2d.setStroke(new BasicStroke(2));
					// The error bar runs horizontally through the middle of the bar, from
					// barLength - lower to barLength + upper, with a 2 px stroke. The previous
					// stroke is restored afterwards.
					g2d.drawLine(drawingArea.x + barLength - lowerLength, drawingArea.y + yOffset + barWidth / 2,
							drawingArea.x + barLength + upperLength, drawingArea.y + yOffset + barWidth / 2);
					g2d.setStroke(prevStroke);
				}
			} else {
				// Multicolor segmented bar
				int xOffset = 0;
				// In split mode each part gets its own thin row, at least 5 px high. A bar width
				// of 20 with 3 parts gives max(5, 20 / 4) = 5.
				int partSplitWidth = Math.max(5, barWidth / (p.getParts().size() + 1));
				for (int i = 0; i < p.getParts().size(); i++) {
					int partLength = (int) Math
							.round(p.getParts().get(i) / xScale.getSpan() * drawingArea.width);
					Color fillColor = (p.getPartColors().get(i) == null ? Color.white : p.getPartColors().get(i));
					g2d.setColor(fillColor);
					switch (barMode) {
						case BARS_STACKED:
							// In stacked mode the parts sit end to end, so xOffset carries the
							// running length.
							g2d.fillRect(drawingArea.x + xOffset, drawingArea.y + yOffset, partLength, barWidth);
							xOffset += partLength;
							break;

						case BARS_SPLIT:
							g2d.fillRect(drawingArea.x, drawingArea.y + yOffset + i * partSplitWidth, partLength,
									partSplitWidth);
							g2d.setColor(prevColor);
							g2d.drawRect(drawingArea.x, drawingArea.y + yOffset + i * partSplitWidth, partLength,
									partSplitWidth);

					}
				}
			}

			g2d.setColor(prevColor);
			// The outline is drawn only for stacked bars; split parts already get their own
			// outlines.
			if (this.barMode == Plotter.BARS_STACKED) {
				g2d.drawRect(drawingArea.x, drawingArea.y + yOffset, barLength, barWidth);
			}

			// Draw a label (if specified) to the left of the bar
			if (p.getLabel() != null && j % oneInXlabelsPainted == 0) {
				int strWidth = fm.stringWidth(p.getLabel());
				int strHeight = fm.getHeight();
				// Adding a third of the font height to the bar middle roughly centres the text
				// baseline on the bar.
				g2d.drawString(p.getLabel(), drawingArea.x - 8 - strWidth, drawingArea.y + yOffset + barWidth / 2
						+ strHeight / 3);
			}

			j++;
			yOffset += spacer + barWidth;
		}
	}

	public void plotXscale() {
		xScale.plotXscale(g2d, drawingArea);
	}

	public void plotYscale() {
		yScale.plotYscale(g2d, drawingArea);
	}

	public void plotMarker(int markerType, Color fill, Point2D.Double p1, boolean paintStdev) {
		PlotterPoint p2 = new PlotterPoint();

		computePointOnGraph(p1, p2);
		int x0 = (int) (p2.x - markerSize / 2);
		int y0 = (int) (p2.y - markerSize / 2);
		if (fill == null)
			fill = g2d.getBackground();
		Color prevColor = g2d.getColor();

		// p2 is always a PlotterPoint. Its deviation holds pixels only when p1 is a PlotterPoint
		// too, since only then does computePointOnGraph set it.
		if (paintStdev && p2 instanceof PlotterPoint) {
			Stroke s = g2d.getStroke();
			g2d.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

			// The whole deviation is drawn as a vertical line centred on the point, half above and
			// half below.
			g2d.drawLine((int) p2.x, (int) (p2.y - p2.getStdDev() / 2), (int) p2.x, (int) (p2.y + p2.getStdDev() / 2));

			g2d.setStroke(s);
		}

		// Any other marker type, such as NO_MARKER, draws nothing beyond the optional deviation
		// line.
		switch (markerType) {
			case MARKER_SQUARE:
				g2d.setColor(fill);
				g2d.fillRect(x0, y0, markerSize, markerSize);
				g2d.setColor(prevColor);
				g2d.drawRect(x0, y0, markerSize, markerSize);
				break;

			case MARKER_CIRCLE:
				g2d.setColor(fill);
				g2d.fillOval(x0, y0, markerSize, markerSize);
				g2d.setColor(prevColor);
				g2d.drawOval(x0, y0, markerSize, markerSize);
				break;
		}

	}

	/**
	 * Converts source into sink. source: coordinates (X, Y) in the units of the scales, counting from the bottom
	 * left of the drawing area. sink: counting from the top left, to be used as plotted on screen. When both are
	 * PlotterPoints, the standard deviation is scaled as well.
	 * 
	 */
	public void computePointOnGraph(Point2D.Double source, Point2D.Double sink) {
		// Maps scale units to pixels and flips y, because screen y grows downward. With offset 0,
		// span 100 and an area at y=20 of height 200, a source y of 25 gives -(0.25 * 200) + 20 +
		// 200 = 170.
		sink.x = ((source.x - xScale.getOffset()) / xScale.getSpan()) * drawingArea.width + drawingArea.x;
		sink.y = -((source.y - yScale.getOffset()) / yScale.getSpan()) * drawingArea.height + drawingArea.y
				+ drawingArea.height;
		if (source instanceof PlotterPoint && sink instanceof PlotterPoint) {
			PlotterPoint sink2 = (PlotterPoint) sink;
			PlotterPoint source2 = (PlotterPoint) source;
			// The deviation is only scaled, not shifted, because it is a length rather than a
			// position. A sink that is a plain Point2D gets no deviation at all.
			sink2.setStdDev(source2.getStdDev() / yScale.getSpan() * drawingArea.height);
		}
	}

}
