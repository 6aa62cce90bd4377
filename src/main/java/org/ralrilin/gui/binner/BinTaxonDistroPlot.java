/*
 * Draws the contigs of one bin as a pie by taxon inside a square area. Taxon bins use the
 * context's auto-bin rank, and other bins use its current taxon rank. Unlike the other bin plots,
 * paint has no try block around the drawing.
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

public class BinTaxonDistroPlot extends JPanel {
	
	private final GuiContext context;
	private final Plotter plotter;

	public BinTaxonDistroPlot(GuiContext context) {
	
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

		// The background is cleared first, so with no bin the panel stays white.
		if(currentBin == null) return;
		
		// view square area
		int w = Math.min(getWidth(), getHeight());
		// The pie gets a square from the smaller side: a 500x300 panel gives a 280x280 area at
		// (10,10).
		plotter.setDrawingArea(new Rectangle(10, 10, w-20, w-20));
		
		// get data
		ArrayList<PlotterPoint> plot;

		if(currentBin.isTaxonBin()) {
			// taxon bins are shown at the rank used for the automated bins
			plot = currentBin.getContigsTaxonDistroAtRank(context.getAutoBinsRank());
		} else {
			plot = currentBin.getContigsTaxonDistroAtRank(context.getTaxonRank());
		}
		// plot data
		plotter.plotPie(plot, false);

	}

	/**
	 * Fills the panel white and resets the pen to black before the antialiasing hints are set.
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
