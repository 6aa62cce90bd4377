/*
 * Draws the contig coverage distribution of one bin as a yellow filled area, with a labelled axis
 * on each side. paint uses the context's volatile bin when it is set and the selected bin
 * otherwise. It clears the component, passes the graphics to its own Plotter, fits both axis
 * scales to the same point list, installs them, then draws the area and finally the two axes on
 * top.
 */
package org.ralrilin.gui.binner;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.ArrayList;

import javax.swing.JComponent;

import org.ralrilin.data.binner.Bin;
import org.ralrilin.gui.GuiContext;
import org.ralrilin.gui.plotter.Plotter;
import org.ralrilin.gui.plotter.PlotterPoint;
import org.ralrilin.gui.plotter.PlotterScale;

public class BinCovDistroPlot extends JComponent  {

	private final GuiContext context;
	private final Plotter plotter;
	
	public BinCovDistroPlot(GuiContext context) {
		this.context = context;
		this.plotter = new Plotter();
	}
	
	@Override
	public void paint(Graphics g) {

		Bin currentBin = context.getBin();
		// A non-null volatile bin always takes precedence over the selected bin.
		if(context.getVolatileBin() != null) {
			currentBin = context.getVolatileBin();
		}
		
		Graphics2D g2d = initGraphics(g);
		plotter.setG2d(g2d);

		// The background is filled before this return, so with no bin the component is plain
		// white.
		if(currentBin == null) return;
		
		// On a 400x300 component the drawing area below starts at (50,10) and is 330x250, which
		// leaves 20 px on the right and 40 px under the plot for labels.
		try {
			
			ArrayList<PlotterPoint> plot = currentBin.getContigsCovDistro();
			
			// change drawing area to make room for labels
			plotter.setDrawingArea(new Rectangle(50, 10, getWidth() - 70, getHeight() - 50));
			
			// create scales
			PlotterScale xScale = new PlotterScale("coverage(x)");
			// The X scale is fitted to the coverage values and the Y scale to the Mb values of the
			// same points.
			xScale.autoScale(plot, PlotterScale.X);
			PlotterScale yScale = new PlotterScale("Mb");
			yScale.autoScale(plot, PlotterScale.Y);
			plotter.setxScale(xScale);
			plotter.setyScale(yScale);
			
			// plot data
			plotter.plotArea(plot, Color.YELLOW);
			
			// plot scales
			plotter.plotXscale();
			plotter.plotYscale();

		} catch (Exception e) {} // ignore drawing errors, e.g. when the plot area is too small
	}
	
	/**
	 * Swing paints with a Graphics2D, so the cast holds; the whole component is filled white and
	 * the pen is reset to black before the antialiasing hints are set.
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
