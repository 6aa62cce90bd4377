/*
 * Draws the contig size distribution of one bin as a stacked bar graph and writes the bin's N50
 * near the top. The bin is chosen as in the other plots, preferring the volatile bin. The drawing
 * area is sized from the component's smaller side, and only an X scale is installed. When read set
 * ID1 is non-zero and a project is loaded, that read set's stacked part is coloured blue in the
 * points' part colour lists for the drawing, and those colours are then set back.
 */
package org.ralrilin.gui.binner;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.ArrayList;

import javax.swing.JPanel;

import org.ralrilin.data.binner.Bin;
import org.ralrilin.gui.GuiContext;
import org.ralrilin.gui.plotter.Plotter;
import org.ralrilin.gui.plotter.PlotterPoint;
import org.ralrilin.gui.plotter.PlotterScale;

public class BinSizeDistroPlot extends JPanel {

	private final GuiContext context;
	private final Plotter plotter;

	public BinSizeDistroPlot(GuiContext context) {
		this.context = context;
		this.plotter = new Plotter();
	}

	@Override
	public void paint(Graphics g) {

		// A non-null volatile bin replaces the selected bin.
		Bin currentBin = context.getBin();
		if(context.getVolatileBin() != null) {
			currentBin = context.getVolatileBin();
		}
		
		Graphics2D g2d = initGraphics(g);
		plotter.setG2d(g2d);

		// The panel is already cleared to white, so no bin means an empty panel.
		if(currentBin == null) return;

		try {

			// change plotting area to make room for labels
			int w = Math.min(getWidth(), getHeight());
			// w is the smaller side: a 300x200 panel gives w=200, so the area starts at (120,10)
			// and is 90x180.
			plotter.setDrawingArea(new Rectangle(120, 10, w-110, w-20));

			// create scales
			PlotterScale xScale = new PlotterScale("fraction");
			xScale.autoScale(currentBin.getContigsSizeDistro(), PlotterScale.X); // fill in plotter scale
			plotter.setxScale(xScale);

			// create a graph
			plotter.setBarMode(Plotter.BARS_STACKED);

			ArrayList<PlotterPoint> plot = currentBin.getContigsSizeDistro();
			// The part index is ID1-1, so ID 0 is excluded and an empty list never reaches
			// plot.get(0).
			if(context.getReadSetID1() != 0 && context.getProject() != null  && plot.isEmpty() == false) {

				// The first point's colour in that slot is both the test and the restore value; if
				// it is null, the graph is drawn unchanged.
				Color oldColor = plot.get(0).getPartColors().get(context.getReadSetID1()-1);
				if(oldColor != null) {
					for(PlotterPoint p : plot) {
						p.getPartColors().set(context.getReadSetID1()-1, Color.BLUE);
					}
					plotter.plotBarGraph(currentBin.getContigsSizeDistro(), 1);

					// restore the original colors
					for(PlotterPoint p : plot) {
						// Every point gets back the first point's former colour in this slot.
						p.getPartColors().set(context.getReadSetID1()-1, oldColor);
					}
				} else {
					plotter.plotBarGraph(currentBin.getContigsSizeDistro(), 1);
				}
				
			} else {
				plotter.plotBarGraph(currentBin.getContigsSizeDistro(), 1);
			}
			
			// plot N50
			g2d.drawString(String.format("N50=%dnt", currentBin.getN50contigLength()), w/2-20, 15);

		} catch (Exception e) {} // ignore drawing errors, e.g. when the plot area is too small

	}

	/**
	 * Fills the whole panel white and resets the pen to black, so bin-less paints leave no stale
	 * image.
	 */
	private Graphics2D initGraphics(Graphics g) {

		Graphics2D g2d = (Graphics2D) g;
		g2d.setColor(Color.WHITE);
		g2d.fillRect(0, 0, getWidth(), getHeight());
		g2d.setColor(Color.BLACK);
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		return g2d;
	}
}
