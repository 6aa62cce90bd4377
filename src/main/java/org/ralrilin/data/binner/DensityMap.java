/*
 * Turns the contigs of one bin into a smoothed density grid and traces contour outlines through
 * it, so that a contour can later select the contigs inside or outside it. Each contig is placed
 * at an x taken from the current mode (GC, coverage of read set 1, or coding density) and a y from
 * its coverage in read set 2, both scaled by resolution over PHYSICS and shifted one cell in to
 * leave a border. init() fills and normalizes the grid, then runs marching squares once per
 * threshold. Setters raise a dirty flag, and update() or call() rebuilds only while a flag is set.
 */
package org.ralrilin.data.binner;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.Callable;

import org.ralrilin.data.sequence.AnnotatedContig;

public class DensityMap implements Callable<DensityMap>
{
	/**
	 * Reference size of the plotting space; the scale factors are resolution divided by this, so
	 * 400x400 gives 1.0 and an 800-wide resolution gives xscale 2.0, putting GC 50 at column 101.
	 */
	public static final Dimension PHYSICS = new Dimension(400,400);
	public static final int MODE_GC_COV = 1;
	public static final int MODE_COV_COV = 2;
	public static final int MODE_CODING_DENSITY_COV = 3;

	private Dimension resolution = new Dimension(400,400);
	private float xscale = (float) resolution.width/DensityMap.PHYSICS.width;
	private float yscale = (float) resolution.height/DensityMap.PHYSICS.height;
	private int contourCount = 10;
	private int mode = MODE_GC_COV;
	private final ArrayList<DensityContour> contours = new ArrayList<>();
	private int readSetID1;
	private int readSetID2;
	private int lengthThreshold = 1000;
	private int downSampling = 1;
	private double zScaleExponent = 1.0;

	/**
	 * Both flags start true so the first update() always builds the map; setters only ever raise
	 * defsChanged, and update() clears it.
	 */
	private boolean defsChanged = true;
	private boolean binChanged = true;

	private final Bin bin;

	public DensityMap(Bin bin)
	{
		this.bin = bin;
	}

	/**
	 * Contigs are mapped with the same scale and one-cell offset as the density pass, but no
	 * length threshold or down-sampling applies, so every contig from the iterator is tested
	 * against the polygon.
	 */
	public HashSet<AnnotatedContig> selectContigsWithContour(DensityContour contour, boolean inverseSelection)
	{
		Iterator<AnnotatedContig> contigIt = bin.getSample().getContigIterator(bin);
		AnnotatedContig  c;

		Point2D.Float p = new Point2D.Float();
		HashSet<AnnotatedContig> selected = new HashSet<>();

		while (contigIt.hasNext()) {
			c = contigIt.next();
			switch (mode) {
				case MODE_GC_COV:
					p.x = (float) (c.getPercentGC()*xscale) + 1.0F;
					break;
				case MODE_COV_COV:
					p.x = (float) ((c.getCoverage().size() > readSetID1 ? c.getCoverage().get(readSetID1) : 0)*xscale) + 1.0F;
					break;
				case MODE_CODING_DENSITY_COV:
					p.x = (float) (c.getCodingDensity()*xscale) + 1.0F;
					break;
			}
			// A contig with fewer coverage entries than the read set index is placed at coverage
			// 0.
			p.y = (float) ((c.getCoverage().size() > readSetID2 ? c.getCoverage().get(readSetID2) : 0)*yscale) + 1.0F;

			if ( (! inverseSelection && contour.contains(p)) // normal mode and point in polygon
				|| (inverseSelection && ! contour.contains(p))  // inverse mode and point not in polygon
			) {
				selected.add(c);
			}
		}
		return selected;
	}

	public void setMode(int mode)
	{
		// The OR keeps a pending change flagged even when a later call passes the value already
		// stored.
		this.defsChanged = this.defsChanged || (mode != this.mode);
		this.mode = mode;
	}

	public int getReadset1()
	{
		return readSetID1;
	}

	public void setReadset1(int readSetID1)
	{
		this.defsChanged = this.defsChanged || (this.readSetID1 != readSetID1);
		this.readSetID1 = readSetID1;
	}

	public int getReadset2()
	{
		return readSetID2;
	}

	public void setReadset2(int readSetID2)
	{
		this.defsChanged = this.defsChanged || (this.readSetID2 != readSetID2);
		this.readSetID2 = readSetID2;
	}

	public int getLengthThreshold()
	{
		return lengthThreshold;
	}

	public void setLengthThreshold(int lengthThreshold)
	{
		this.defsChanged = this.defsChanged || (lengthThreshold != this.lengthThreshold);
		this.lengthThreshold = lengthThreshold;
	}

	public void setDownSampling(int downSampling)
	{
		this.defsChanged = this.defsChanged || (downSampling != this.downSampling);
		this.downSampling = downSampling;
	}

	public ArrayList<DensityContour> getContours()
	{
		return contours;
	}

	/**
	 * The scale factors are recomputed here, so changing the resolution also moves every contig's
	 * grid position.
	 */
	public void setResolution(Dimension resolution)
	{
		this.defsChanged = this.defsChanged
			|| (resolution.height != this.resolution.height  || resolution.width != this.resolution.width);
		this.resolution = resolution;
		this.xscale = (float) resolution.width/DensityMap.PHYSICS.width;
		this.yscale = (float) resolution.height/DensityMap.PHYSICS.height;
	}

	public Dimension getResolution()
	{
		return resolution;
	}

	public int getContourCount()
	{
		return contourCount;
	}

	public void setContourCount(int contourCount)
	{
		this.defsChanged = this.defsChanged || (contourCount != this.contourCount);
		this.contourCount = contourCount;
	}

	public void setZscaleExponent(double zScaleExponent) {
		this.defsChanged =  this.defsChanged || (zScaleExponent != this.zScaleExponent);
		this.zScaleExponent = zScaleExponent;
	}

	public void setBinChanged(boolean binChanged)
	{
		this.binChanged = binChanged;
	}

	public boolean needsUpdate() {
		 return this.binChanged || this.defsChanged;
	}

	@Override
	public DensityMap call() throws Exception
	{
		this.update();
		return this;
	}

	/**
	 * Flags are cleared before init() runs, so a change made during init() stays flagged for the
	 * next update.
	 */
	public void update() throws Exception
	{
		if (needsUpdate()) {
			this.defsChanged = false;
			this.binChanged = false;
			this.init();
		}
	}

	public void init() throws Exception
	{
		// Two spare columns and rows let updateStatus read x+1 and y+1 from the last scanned cell
		// without leaving the array.
		float[][] density = new float[resolution.width+2][resolution.height+2];

		// Normalizing by the largest cell puts the peak at 1.0; with no contributing contig the
		// maximum is 0, every cell becomes NaN, and no cell passes any threshold.
		normalizeDensity(
			addContigDensitiesToMap(bin.getSample().getContigIterator(bin), density), density
		);

		createContours(density);
	}

	private void createContours(float[][] density) throws Exception
	{

		this.contours.clear();
		// Thresholds are (i/contourCount)^zScaleExponent for i from 0 to contourCount-1; with 10
		// and exponent 1 they are 0, 0.1 … 0.9, while exponent 2 gives 0, 0.01, 0.04 …, crowding
		// outlines at low density.
		for (double i = 0; i < contourCount; i++) {
			createContoursAtThreshold(Math.pow(i/contourCount, zScaleExponent), density);
		}
	}

	private void createContoursAtThreshold(double threshold, float[][] density) throws Exception
	{

		CPoint p = new CPoint();
		CPoint pstart = new CPoint();
		byte[][] pointsDone = new byte[resolution.width+2][resolution.height+2];
		DensityContour path;

		// One pointsDone grid per threshold records visited cells, so each traced outline is
		// skipped when the scan for the next start resumes.
		while (findContourStart(threshold, p, density, pointsDone)) {
			path = new DensityContour(threshold);
			initPath(threshold, path, p, density);
			pstart.x = p.x; pstart.y = p.y;
			// initPath drew the bottom-right piece, as if entered from below, so a saddle 9 start
			// leaves to the right whatever the previous outline left in sign.
			p.sign = -1;
			// closeContour moves to the next cell first and elongatePath then adds that cell's
			// exit crossing; the final segment back to the start is left to closePath.
			while(! closeContour(threshold, p, pstart, density, pointsDone)) {
				elongatePath(threshold,path,p,density);
			}
			path.closePath();
			contours.add(path);
		}
	}

	/**
	 * Scans rows top to bottom for a cell whose only corner above threshold is bottom-right (8),
	 * or the saddle with top-left and bottom-right above (9).
	 */
	private boolean findContourStart(double threshold, CPoint p, float[][] density, byte[][] pointsDone) {
		for (int y = 0; y < resolution.height; y++) {
			for (int x = 0; x < resolution.width; x++) {
				p.x = x; p.y = y;
				updateStatus(threshold, p, density);
				// allow 0/1 and 1/0 to occur twice without allowing this method return twice the same point.
				if ((p.status == 6 || p.status == 9? pointsDone[x][y] <= 1 : pointsDone[x][y] <= 0)
					&& (p.status == 8 || p.status == 9)
				) {
					pointsDone[x][y]++;
					return true;
				}
			}
		}
		return false;
	}

	private boolean closeContour(double threshold, CPoint p, CPoint pstart, float[][] density, byte[][] pointsDone) throws Exception
	{
		String move = "?";
		// The corner code of the current cell fixes the step to the neighbour sharing the exit
		// edge; for the ambiguous 6 and 9, sign carries the direction of travel, and 0 or 15 has
		// no crossing and throws.
		switch (p.status) {
			case 9:
				p.sign = -p.sign;
				p.x += p.sign;
				move = p.sign > 0? "right" : "left";
				break;
			case 6:
				p.y += p.sign; // continue tracking the current direction
				move = p.sign > 0? "down" : "up";
				break;
			case 11:
			case 1:
			case 3:
				p.x--;
				p.sign = -1;
				move = "left";
				break;
			case 10:
			case 2:
			case 14:
				p.y--;
				p.sign = -1;
				move = "up";
				break;
			case 12:
			case 8:
			case 13:
				p.x++;
				p.sign = 1;
				move = "right";
				break;
			case 4:
			case 5:
			case 7:
				p.y++;
				p.sign = 1;
				move = "down";
				break;
			default:
				throw new Exception(String.format("Error closing contour with status %d @ (%d,%d)",p.status, p.x, p.y));
		}

		// boundary condition, never let p point out of frame
		p.x = Math.min(resolution.width+1, p.x); p.y = Math.min(resolution.height+1, p.y);
		// Clamping keeps the indices inside the padded array.
		p.x = Math.max(0, p.x); p.y = Math.max(0, p.y);

		updateStatus(threshold, p, density);

		// Every visited cell is counted, which is what lets findContourStart skip outlines already
		// traced.
		pointsDone[p.x][p.y]++;

		// The outline is closed once the walk is back at the start cell.
		return p.x == pstart.x && p.y == pstart.y;
	}

	private void initPath(double threshold, Path2D.Float path, CPoint p, float[][] density)
	{
		// Linear interpolation along the bottom and right edges; with bottom-left 0.2,
		// bottom-right 0.6 and threshold 0.3, dx = 0.1/0.4 = 0.25, giving the point (x+0.25, y+1).
		// The edge is crossed, so its ends differ and the divisor is non-zero.
		double dx = (threshold - density[p.x][p.y+1])/(density[p.x+1][p.y+1] - density[p.x][p.y+1]);
		double dy = (threshold - density[p.x+1][p.y])/(density[p.x+1][p.y+1] - density[p.x+1][p.y]);

		path.moveTo(p.x+dx, p.y+1);
		path.lineTo(p.x+1, p.y+dy);
	}

	private void elongatePath(double threshold,Path2D.Float path, CPoint p, float[][] density) throws Exception
	{

		double dx,dy;

		// Picks the edge shared with the next cell: dx 0 is the left edge, dx 1 the right, dy 0
		// the top, dy 1 the bottom, interpolated as in initPath.
		switch (p.status) {
			case 6:
				if (p.sign > 0) {
					dy=1; dx=(threshold - density[p.x][p.y+1])/(density[p.x+1][p.y+1] - density[p.x][p.y+1]);
				} else {
					dy=0; dx=(threshold - density[p.x][p.y])/(density[p.x+1][p.y] - density[p.x][p.y]);
				}
				break;
			case 1:
			case 3:
			case 11:
				dx=0; dy=(threshold - density[p.x][p.y])/(density[p.x][p.y+1] - density[p.x][p.y]);
				break;
			case 10:
			case 2:
			case 14:
				dx=(threshold - density[p.x][p.y])/(density[p.x+1][p.y] - density[p.x][p.y]); dy=0;
				break;
			case 9:
				if (p.sign > 0) {
					dx=0; dy=(threshold - density[p.x][p.y])/(density[p.x][p.y+1] - density[p.x][p.y]);
				} else {
					dx=1; dy=(threshold - density[p.x+1][p.y])/(density[p.x+1][p.y+1] - density[p.x+1][p.y]);
				}
				break;
			case 12:
			case 8:
			case 13:
				dx=1; dy=(threshold - density[p.x+1][p.y])/(density[p.x+1][p.y+1] - density[p.x+1][p.y]);
				break;
			case 4:
			case 5:
			case 7:
				dx=(threshold - density[p.x][p.y+1])/(density[p.x+1][p.y+1] - density[p.x][p.y+1]); dy=1;
				break;
			default:
				throw new Exception(String.format("Error elongating path with status %d @ (%d,%d)",p.status, p.x, p.y));
		}
		path.lineTo(p.x+dx, p.y+dy);
	}

	/**
	 * Four-bit corner code: 1 top-left, 2 top-right, 4 bottom-left, 8 bottom-right, each set when
	 * the density there is above the threshold; y grows downward.
	 */
	private void updateStatus(double threshold, CPoint p, float[][] density) {
		p.status  = density[p.x][p.y] > threshold?1:0;
		p.status += density[p.x+1][p.y] > threshold?2:0;
		p.status += density[p.x][p.y+1] > threshold?4:0;
		p.status += density[p.x+1][p.y+1] > threshold?8:0;
	}

	/*
	 * spreads each contig's weight (square root of its length) over the
	 * surrounding 3x3 cells, normalization will happen later
	 */
	private float addContigDensitiesToMap(Iterator<AnnotatedContig> contigIterator, float[][] density) throws Exception
	{
		float maxDensity = 0.0F;
		AnnotatedContig contig;
		int x,y,weight,count = 0;

		while (contigIterator.hasNext()) {
			contig = contigIterator.next();
			// count is 1-based, so a downSampling of 3 keeps the 3rd, 6th, 9th… contig; a
			// downSampling of 0 makes the modulo throw ArithmeticException.
			if (++count % this.downSampling == 0 && contig.getLength() >= this.lengthThreshold) {
				x = 0;
				switch (mode) {
					case MODE_GC_COV:
						// For example GC 42.5 at scale 1.0 rounds to 43, plus the border offset
						// gives column 44.
						x=1+(int) Math.round(contig.getPercentGC()* this.xscale);
						break;
					case MODE_COV_COV:
						x = 1;
						if (contig.getCoverage().size() > readSetID1)
							x = 1+(int) Math.round(contig.getCoverage().get(this.readSetID1) * this.xscale);
						break;
					case MODE_CODING_DENSITY_COV:
						x=1+(int) Math.round(contig.getCodingDensity()* this.xscale);
						break;
				}
				y=1;
				if (contig.getCoverage().size() > readSetID2)
					y+=(int) Math.round(contig.getCoverage().get(this.readSetID2)* this.yscale);

				// Contigs beyond the last usable column or row are dropped; their spread is not
				// clipped into the frame.
				if (x <= resolution.width-1 && (y <= resolution.height-1))
				{
					// A contig of length 10000 adds 100 at its centre, 25 to each side neighbour
					// and 10 to each diagonal.
					weight = (int) Math.sqrt(contig.getLength());
					maxDensity = addDensityToMap(weight, x, y, density, maxDensity);
					maxDensity = addDensityToMap(weight/4, x+1, y, density, maxDensity);
					maxDensity = addDensityToMap(weight/4, x, y+1, density, maxDensity);
					maxDensity = addDensityToMap(weight/4, x-1, y, density, maxDensity);
					maxDensity = addDensityToMap(weight/4, x, y-1, density, maxDensity);
					maxDensity = addDensityToMap(weight/10, x+1, y+1, density, maxDensity);
					maxDensity = addDensityToMap(weight/10, x-1, y-1, density, maxDensity);
					maxDensity = addDensityToMap(weight/10, x-1, y+1, density, maxDensity);
					maxDensity = addDensityToMap(weight/10, x+1, y-1, density, maxDensity);
				}
			}
		}
		return maxDensity;
	}

	private float addDensityToMap(int weight, int x, int y, float[][] density, float maxDensity)
	{
		// cells on the frame border and beyond it stay empty
		if (x == 0 || y == 0 || x >= resolution.width-1 || y >= resolution.height-1) {
			return maxDensity;
		}
		// Weights are added, not maxed, so overlapping contigs build peaks; the running maximum is
		// passed back for normalization.
		density[x][y] += weight;
		if (density[x][y] > maxDensity) {
			maxDensity = (int) density[x][y];
		}
		return maxDensity;
	}

	private void normalizeDensity(float max, float[][] density)
	{
		// Only the scanned region is divided; the extra column and row stay zero anyway because no
		// weight reaches them.
		for (int x = 0; x < resolution.width; x++) {
			for (int y = 0; y < resolution.height; y++) {
				density[x][y] /= max;
			}
		}
	}

	/**
	 * Grid cursor for contour tracing: status holds the current cell's corner code and sign the
	 * last direction along the axis of travel, +1 right/down and -1 left/up.
	 */
	private class CPoint extends Point
	{
		public int status;
		public int sign;

		public CPoint() {}
	}
}
