/*
 * Table model over a flat list of hits, which HMMProfileTable clears, fills and re-sorts through
 * getProfileDBhits and resort. For coverage and bin, each row looks up the hit's query ID in the
 * current sample's contig hash. Taxa are shown at the context's rank. resort sorts the list in
 * place with the comparator from getProfileHitSorter and fires no model event; numeric columns
 * sort descending and text columns ascending.
 */
package org.ralrilin.gui.gene;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import javax.swing.table.AbstractTableModel;

import org.ralrilin.data.binner.Bin;
import org.ralrilin.data.sequence.AnnotatedContig;
import org.ralrilin.data.taxon.Taxon;
import org.ralrilin.external.BlastHit;
import org.ralrilin.gui.GuiContext;
import org.ralrilin.gui.GuiController;

public class HMMProfileTableModel extends AbstractTableModel
{
	/**
	 * These indices must follow the order of COLUMN_NAMES and COLUMN_WIDTHS, and the table's
	 * alignment renderer compares against them.
	 */
	public static final int COLUMN_CONTIG_NAME = 0;
	public static final int COLUMN_PROFILE_NAME = 1;
	public static final int COLUMN_LENGTH = 2;
	public static final int COLUMN_SCORE = 3;
	public static final int COLUMN_COVERAGE = 4;
	public static final int COLUMN_CLASSIFICATION = 5;
	public static final int COLUMN_BIN = 6;
	
	private static final String[] COLUMN_NAMES = {"Contig", "Profile", "Length", "Score", "Coverage", "Classification", "Bin" };
	public static final int[] COLUMN_WIDTHS    = {100, 100, 100, 50, 50, 150, 150};
	
	private final GuiContext context;
	private final ArrayList<BlastHit> profileDBhits;
	
	
	
	public HMMProfileTableModel(GuiController controller)
	{
		this.context  = controller.getContext();
		this.profileDBhits   = new ArrayList<BlastHit>();
	}

	
	/**
	 * Returns the live list, which the table mutates directly.
	 */
	public ArrayList<BlastHit> getProfileDBhits() {return profileDBhits;}



	public BlastHit getProfileHitAtRow(int row)
	{
		if (profileDBhits == null)
			return null;
		
		if (row < 0 || row >= profileDBhits.size())
			return null;
		return profileDBhits.get(row);
	}

	/**
	 * Matches by identity (==), not equals, so only the exact hit object is found; otherwise it
	 * returns -1.
	 */
	public int getRowForProfileHit(BlastHit f)
	{
		for (int row = 0; row < profileDBhits.size(); row++)
			if (profileDBhits.get(row) == f)
				return row;
		
		return -1;
	}

	
	@Override public int getRowCount()
	{
		return profileDBhits.size();
	}
	
	
	@Override public int getColumnCount() {return COLUMN_NAMES.length;}

	
	@Override public Object getValueAt(int row, int col)
	{
		if (row >= profileDBhits.size() || row < 0)
			return "";

		BlastHit hit = profileDBhits.get(row);
		
		switch (col)
		{
			case COLUMN_CONTIG_NAME: return hit.getQueryID();
			case COLUMN_PROFILE_NAME: return hit.getHitID();
			// For example, 300 aligned positions from 12 to 311 read "300 (12-311)".
			case COLUMN_LENGTH: return String.format("%d (%d-%d)", hit.getAlignedLength(), hit.getAlignmentQueryStart(), hit.getAlignmentQueryEnd());
			// Locale.US fixes the decimal point for scores, whereas coverage uses the default
			// locale.
			case COLUMN_SCORE: return String.format(Locale.US, "%.1f", hit.getScore());
			case COLUMN_COVERAGE:
				// Every hit's query ID must be a key of the sample's contig hash, or the coverage
				// and bin columns throw.
				AnnotatedContig contig = context.getSample().getContigHash().get(hit.getQueryID());
				return String.format("%.1f", contig.getCoverage().get(context.getReadSetID1()));
				
			case COLUMN_CLASSIFICATION:
				return hit.getTaxon() == null ? "Unknown" : hit.getTaxon().getStringAtRank(context.getTaxonRank());
			
			case COLUMN_BIN:
				contig = context.getSample().getContigHash().get(hit.getQueryID());
				if (context.getBinset() == null)
					return "No binset selected";
				Bin bin = contig.getBin(context.getBinset());
				return bin.getDescription();

			default:
				return "";
		}
	}

	
	@Override public boolean isCellEditable(int row, int col) {return false;}
	@Override public String getColumnName(int column) {return COLUMN_NAMES[column];}


	/**
	 * Sorts in place without firing a table event, so the view shows the new order only when it
	 * next repaints.
	 */
	public void resort(final int column)
	{
		Collections.sort(profileDBhits, getProfileHitSorter(column, context));
	}
	
	
	
	
	/**
	 * Builds a comparator for one column; an unknown column compares everything as equal, which
	 * leaves the list order unchanged because Collections.sort is stable.
	 */
	public static Comparator<BlastHit> getProfileHitSorter(final int column, GuiContext context)
	{
		return new Comparator<BlastHit>()
		{
			@Override
			public int compare(BlastHit hit1, BlastHit hit2)
			{
				switch (column)
				{
					case COLUMN_CONTIG_NAME: return hit1.getQueryID().compareTo(hit2.getQueryID());
					case COLUMN_PROFILE_NAME: return hit1.getHitID().compareTo(hit2.getHitID());
					case COLUMN_LENGTH: return _compare(hit1.getAlignedLength(), hit2.getAlignedLength());
					case COLUMN_SCORE: return _compare(hit1.getScore(), hit2.getScore());
					case COLUMN_COVERAGE:
							AnnotatedContig contig1 = context.getSample().getContigHash().get(hit1.getQueryID());
							AnnotatedContig contig2 = context.getSample().getContigHash().get(hit2.getQueryID());
							return _compare(contig1.getCoverage().get(context.getReadSetID1()), contig2.getCoverage().get(context.getReadSetID1()));
					
					case COLUMN_CLASSIFICATION:
						Taxon t1 = hit1.getTaxon();
						Taxon t2 = hit2.getTaxon();

						// A missing taxon sorts as "Unknown", matching what the classification
						// column displays.
						String str1 = t1 == null ? "Unknown" : t1.getStringAtRank(context.getTaxonRank());
						String str2 = t2 == null ? "Unknown" : t2.getStringAtRank(context.getTaxonRank());
						return str1.compareTo(str2);

					case COLUMN_BIN:
							contig1 = context.getSample().getContigHash().get(hit1.getQueryID());
							contig2 = context.getSample().getContigHash().get(hit2.getQueryID());
							// Without a binset no hit has a bin, as the value column shows.
							Bin bin1 = context.getBinset() == null ? null : contig1.getBin(context.getBinset());
							Bin bin2 = context.getBinset() == null ? null : contig2.getBin(context.getBinset());
							
							// Hits on binned contigs come before unbinned ones; bin against no bin
							// gives -1. Without a bin set, all hits compare equal.
							if (bin1 != null && bin2 != null)
								return bin1.getDescription().compareTo(bin2.getDescription());
							if (bin1 != null)
								return -1;
							if (bin2 != null)
								return 1;
							return 0;

					default: return 0;
				}
			}

			/**
			 * Descending order: -1 for v1 greater than v2, 0 for equal and +1 for less than
			 */
			private int _compare(double val1, double val2)
			{
				// Scores 42.0 and 17.5 give -1, so the higher score sorts first.
				if (val1 > val2)
					return -1;
				if (val1 < val2)
					return 1;
				return 0;
			}
		};
	}

}
