package org.ralrilin.gui.plotter;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.text.NumberFormat;
import java.util.ArrayList;

public class PlotterScale {
	
	public static final int X=1;
	public static final int Y=2;
	
	/**
	 * Rows are tried in order and autoScale takes the first whose first value is at most the data
	 * minimum and whose last is at least the maximum, so narrower rows must come first. The row
	 * indices are also what the two format thresholds below compare against.
	 */
	public static final double[][] SCALES={
		{0,0.02,0.04,0.06,0.08,0.1},
		{0,0.1,0.2,0.3,0.4,0.5},
		{0,0.2,0.4,0.6,0.8,1.0},
		{0,0.5,1.0,1.5,2.0,2.5},
		{0,1,2,3,4,5},
		{0,2,4,6,8,10},
		{0,4,8,12,16,20},
		{0,5,10,15,20,25,30},
		{30,35,40,45,50,55,60},
		{0,10,20,30,40,50},
		{0,20,40,60,80,100},
		{0,50,100,150,200},
		{0,50,100,150,200,250,300},
		{0,100,200,300,400},
		{0,100,200,300,400,500},
		{0,200,400,600,800,1000},
		{0,500,1000,1500,2000,2500},
		{0,2000,4000,6000,8000,10000},
		{0,4000,8000,12000,16000,20000}
	};
	
	/**
	 * Index into SCALES, not a value. Inserting a row ahead of it changes which ranges get two
	 * fraction digits.
	 */
	private static final int numberFormatTwoFractionDigitsThreshold=1; // Values from 0.00 ... 0.1
	/**
	 * Index into SCALES: rows before it get a fractional format, rows from it on get integers.
	 */
	private static final int numberFormatNoIntegerThreshold=4;         // Values from 0.0 ... 2.5
	
	private double[] scale;
	private String title;
	private NumberFormat numberFormat;
	private boolean paintEndMarkers=false;
	private int scaleMarkerSize=4;
	private double span;    // last scale value minus first scale value
	private int offset;     // the y axis can be offset from the plotter bounding box start coordinates
	
	/**
	 * The scale needs at least one element. With exactly one, span is 0 and plotting divides by
	 * zero.
	 */
	public PlotterScale(double[] scale){
		this.scale=scale;
		span=scale[scale.length-1]-scale[0];
	}
	
	/**
	 * Scale and number format stay null until autoScale or setScale. Until then plotYscale draws
	 * only the title and plotXscale cannot run.
	 */
	public PlotterScale(String title, int offset) {
		this.title=title;
		this.offset=offset;
	}
	
	public PlotterScale(String title) {
		this.title=title;
	}
	
	public PlotterScale(String title, double[] scale, NumberFormat numberFormat) {
		this.title=title;
		this.scale=scale;
		this.numberFormat=numberFormat;
		span=scale[scale.length-1]-scale[0];
	}
	
	public PlotterScale(String title, double[] scale, NumberFormat numberFormat, int offset) {
		this.title=title;
		this.scale=scale;
		this.numberFormat=numberFormat;
		this.offset=offset;
		span=scale[scale.length-1]-scale[0];
	}
	
	/**
	 * Picks the first fitting SCALES row for the chosen axis of the data. Max starts at 0, so
	 * all-negative data still needs a row reaching 0. Empty data ends with max 0 and min
	 * Double.MAX_VALUE, which selects row 0. Data from 0.5 to 3.2 fails rows 0 to 3 and lands on
	 * {0..5}, row 4, with integer labels.
	 */
	public void autoScale(ArrayList<PlotterPoint> data, int axis) {
		double max=0.0d;
		double min=Double.MAX_VALUE;
		for(PlotterPoint p:data) {
			double val=(axis==X)?p.x:p.y;
			if(val>max) {
				max=val;
			}
			if(val<min) {
				min=val;
			}
		}
		
		// Auto-scaling
		numberFormat=NumberFormat.getIntegerInstance();
		boolean scaleConfigured=false;
		for(int i=0;i<SCALES.length;i++) {
			if(max<=SCALES[i][SCALES[i].length-1] && min>=SCALES[i][0]) {
				scale=SCALES[i];
				scaleConfigured=true;
				// Must run before the two-digit check, which only adjusts the fractional instance
				// created here; row 0 is below both thresholds.
				if(i<numberFormatNoIntegerThreshold) {
					numberFormat=NumberFormat.getInstance();
					numberFormat.setMaximumFractionDigits(1);
				}
				if(i<numberFormatTwoFractionDigitsThreshold) {
					numberFormat.setMaximumFractionDigits(2);
				}
				break;
			}
		}
		
		// Reached when data exceed 20000 or go below 0; labels then cover only the last row.
		if(!scaleConfigured) {
			scale=SCALES[SCALES.length-1];
		}
		
		// Without this, 10000 could print with a grouping separator.
		numberFormat.setGroupingUsed(false);
		
		span=scale[scale.length-1]-scale[0];
	}
	
	/**
	 * Returns the first scale value, not the offset field.
	 */
	public double getOffset() {
		return scale[0];
	}
	
	public double getSpan() {
		return span;
	}
	
	public double getMax() {
		return scale[0]+span;
	}
	
	public NumberFormat getNumberFormat() {
		return numberFormat;
	}

	public void setNumberFormat(NumberFormat numberFormat) {
		this.numberFormat = numberFormat;
	}

	public boolean isPaintEndMarkers() {
		return paintEndMarkers;
	}

	public void setPaintEndMarkers(boolean paintEndMarkers) {
		this.paintEndMarkers = paintEndMarkers;
	}

	public double[] getScale() {
		return scale;
	}

	/**
	 * The array is stored as given, and span is computed only here. Later edits to its ends change
	 * labels but not span.
	 */
	public void setScale(double[] scale) {
		this.scale = scale;
		span=scale[scale.length-1]-scale[0];
	}

	public int getScaleMarkerSize() {
		return scaleMarkerSize;
	}

	public void setScaleMarkerSize(int scaleMarkerSize) {
		this.scaleMarkerSize = scaleMarkerSize;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void plotXscale(Graphics2D g2d, Rectangle drawingArea) {
		// Set the y coordinate to be below drawing area
		int y=drawingArea.y+drawingArea.height;
		
		// Paint the scale line on the x axis
		g2d.drawLine(drawingArea.x, y, drawingArea.x+drawingArea.width, y);
		// Integer division, so remainder pixels stay unused. A width of 503 with 6 values gives
		// 100, placing the last marker 3 pixels short of the right edge.
		int markerSpacing=drawingArea.width/(scale.length-1);
		
		FontMetrics fm=g2d.getFontMetrics();
		
		// Print the axis title, if it was set
		if(title!=null && !title.isEmpty()) {
			int titleWidth=fm.stringWidth(title);
			// 2.5 line heights down keeps the title below the labels, which sit at 1.2.
			int titleY=(int)(y+(fm.getHeight()*2.5));
			g2d.drawString(title, drawingArea.x+(drawingArea.width-titleWidth)/2, titleY);
		}

		// Paint the scale markers and text
		for(int i=0;i<scale.length;i++) {
			int x=drawingArea.x+(i*markerSpacing);
			
			if(i==0 || i==scale.length-1) { // Markers at the ends of the scale are only painted if requested
				if(paintEndMarkers) {
					g2d.drawLine(x, y-scaleMarkerSize, x, y);
				}
			} else {
				g2d.drawLine(x, y-scaleMarkerSize, x, y);
			}
			
			// Paint the text for the scale, take advantage of the FontMetrics to get width and height
			String markerText=numberFormat.format(scale[i]);
			int textWidth=fm.stringWidth(markerText);
			int textHeight=fm.getHeight();
			// Label centred on its marker, baseline 1.2 line heights below the axis.
			g2d.drawString(markerText, x-(textWidth/2), (int)(y+(textHeight*1.2)));
		}
	}

	public void plotYscale(Graphics2D g2d, Rectangle drawingArea) {
		// Set the x coordinate to the left edge of the drawing area, shifted by the offset
		int x=drawingArea.x+offset;
		
		FontMetrics fm=g2d.getFontMetrics();
		
		int maxWidth=0;
		
		if(scale!=null) {
			g2d.drawLine(x, drawingArea.y, x, drawingArea.y+drawingArea.height);
			int markerSpacing=drawingArea.height/(scale.length-1);

			// Paint the scale markers and text
			for(int i=0;i<scale.length;i++) {
				int y=drawingArea.y+(i*markerSpacing);
				
				if(i==0 || i==scale.length-1) { // Markers at the ends of the scale are only painted if requested
					if(paintEndMarkers) {
						g2d.drawLine(x, y, x+scaleMarkerSize, y);
					}
				} else {
					g2d.drawLine(x, y, x+scaleMarkerSize, y);
				}
				
				// Paint the text for the scale, take advantage of the FontMetrics to get width and height
				String markerText=numberFormat.format(scale[scale.length-i-1]); // Invert the order
				int textWidth=fm.stringWidth(markerText);
				int textHeight=fm.getHeight();
				// Right-aligned left of the axis with a gap of a third of the line height. The
				// baseline drops by the same third to centre the text on the marker.
				g2d.drawString(markerText, x-textWidth-(textHeight/3), y+(textHeight/3));
				if(textWidth>maxWidth) {
					maxWidth=textWidth;
				}
			}
		} else {
			// Without a scale there are no labels, so 40 pixels are reserved to place the title.
			maxWidth=40;
		}
		
		// Print rotated axis title, if it was set
		if(title!=null && !title.isEmpty()) {
			AffineTransform at=g2d.getTransform();
			
			int titleWidth=fm.stringWidth(title);
			int titleX=x-maxWidth-15;
			// Adding the title width centres the rotated text. With height 300 and a 100-pixel
			// title the text runs from 200 up to 100, centred on 150.
			int titleY=drawingArea.y+((drawingArea.height+titleWidth)/2);
			
			// Rotates 270 degrees about the title start so the text reads bottom to top.
			g2d.rotate((Math.PI*3)/2, titleX, titleY);
			
			g2d.drawString(title, titleX, titleY);
			
			// Restores the saved transform so later drawing is not rotated.
			g2d.setTransform(at);
		}
		
	}

}
