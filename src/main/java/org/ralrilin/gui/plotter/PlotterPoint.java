package org.ralrilin.gui.plotter;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * A data point for the Plotter: x and y in the units of the plot scales, plus how to draw it. A
 * bar or pie slice takes its colour from fill and its legend text from label. A bar with parts is
 * drawn as segments, part i in partColors[i]; without parts (null) it is one full bar. stdDev is
 * the vertical deviation drawn around a marker; stdDevs, when set, holds the lower and upper
 * length of a bar's error bar.
 */
public class PlotterPoint extends Point2D.Double {

	private String label;
	private Color fill;
	private ArrayList<java.lang.Double> parts;
	private ArrayList<Color> partColors;
	private double stdDev;
	private double[] stdDevs;
	private Integer count = 0;

	public PlotterPoint() {
		super();
	}

	public PlotterPoint(double x, double y) {
		super(x, y);
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Color getFill() {
		return fill;
	}

	public void setFill(Color fill) {
		this.fill = fill;
	}

	public ArrayList<java.lang.Double> getParts() {
		return parts;
	}

	public void setParts(ArrayList<java.lang.Double> parts) {
		this.parts = parts;
	}

	public ArrayList<Color> getPartColors() {
		return partColors;
	}

	public void setPartColors(ArrayList<Color> partColors) {
		this.partColors = partColors;
	}

	public double getStdDev() {
		return stdDev;
	}

	public void setStdDev(double stdDev) {
		this.stdDev = stdDev;
	}

	/**
	 * @return {lower, upper} error bar lengths in x units, or null for no error bar
	 */
	public double[] getStdDevs() {
		return stdDevs;
	}

	/**
	 * The number of items this point stands for, written beside its bar.
	 */
	public Integer getCount() {
		return count;
	}

}
