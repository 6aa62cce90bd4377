/*
 * Holds the contigs behind a nine-column, read-only Swing table of strings and keeps them sorted
 * by the column last chosen. setContigs replaces the list and then calls resort. resort maps the
 * table column through COLUMN_TO_SORT_COLUMN and sorts with a comparator built from the shared
 * GuiContext's bin set, first read set and profile database. getValueAt and getTooltipText read
 * the same context to format coverage, edit distance, bin and taxon at the chosen rank. They show
 * "[updating...]" when a lookup throws, and the model fires no table event itself.
 */
package org.ralrilin.gui.binner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.swing.table.AbstractTableModel;

import org.ralrilin.data.binner.BinSet;
import org.ralrilin.data.sequence.AnnotatedContig;
import org.ralrilin.external.HMMProfile;
import org.ralrilin.external.HMMProfileLinker;
import org.ralrilin.external.HMMprofileDB;
import org.ralrilin.gui.GuiContext;

public class ContigTable2model extends AbstractTableModel
{
    // the widths for all columns in the JTable
    public static final int[] COLUMN_WIDTHS = { 200, 50, 50, 50, 50, 50, 150, 100, 150 };
    /**
     * The order here must match COLUMN_WIDTHS, COLUMN_TO_SORT_COLUMN and the case numbers in
     * getValueAt, and getColumnCount is taken from its length.
     */
    private static final String[] COLUMN_NAMES = { "Contig", "Length (kb)", "%GC", "Coverage (x)",
            "Edit Dist. (/kb)", "Coding density (%)", "Genes", "Bin", "Taxon" };
    
    // index is the table column, value is the sort column passed to the contig sorter
    public static final int[]     COLUMN_TO_SORT_COLUMN = { AnnotatedContig.NAME, AnnotatedContig.LENGTH,
            AnnotatedContig.PERCENTGC, AnnotatedContig.COVERAGE, AnnotatedContig.EDIT_DISTANCE,
            AnnotatedContig.CODING_DENSITY, AnnotatedContig.CONSERVED_GENES, AnnotatedContig.BIN, AnnotatedContig.TAXON };
    
    private final ArrayList<AnnotatedContig> contigs;
	private final GuiContext                context;
	
	/**
	 * -1 means unsorted; the value is kept so that setContigs can re-apply the last chosen sort to
	 * a new list.
	 */
	private int currentSortingColumn = -1;

	
    
    public ContigTable2model(GuiContext context)
    {
		this.context = context;
        this.contigs = new ArrayList<AnnotatedContig>();
    }

    
    /**
     * A null iterator leaves the table empty, because the list is cleared before the check.
     */
    public void setContigs(Iterator<AnnotatedContig> iterator)
    {
    	contigs.clear();
    	
    	if (iterator != null)
	    	while (iterator.hasNext())
	    		contigs.add(iterator.next());
    	
    	resort(currentSortingColumn); // sort these contigs; no event is fired here
    }
    /**
     * Returns the live list, so changes made by a caller change the table's rows directly.
     */
    public ArrayList<AnnotatedContig> getContigs() {return contigs;}



	/**
	 * Out-of-range rows give null rather than throwing; for example, row 5 of 5 contigs is null.
	 */
	public AnnotatedContig getContigAtRow(int row)
	{
		if (row < 0 || row >= contigs.size())
			return null;
		return contigs.get(row);
	}


	/**
	 * Uses indexOf, so the match is by equals, and -1 is returned when the contig is absent or
	 * null.
	 */
	public int getRowForContig(AnnotatedContig contig)
	{
		if (contig == null)
			return -1;
		return contigs.indexOf(contig);
	}


	/**
	 * The column is stored even when negative, which turns sorting off for later setContigs calls.
	 * A column outside 0..8, or a failing comparator lookup, throws inside the try.
	 */
	public void resort(int column)
	{
		currentSortingColumn = column;
		
		if (currentSortingColumn < 0)
			return;

		try
		{
			Collections.sort(contigs, AnnotatedContig.getContigSorter(
					COLUMN_TO_SORT_COLUMN[currentSortingColumn], context.getBinset(), context.getBinset().getID(),
					context.getReadSetID1(), context.getProfileDB()));
		}
		catch (Exception ex)
		{
			// sorting failures are ignored; the current order is kept
		}
	}
	
	
	@Override public int getRowCount() {return contigs.size();}
	@Override public int getColumnCount() {return COLUMN_NAMES.length;}

	
	/**
	 * Any lookup that throws, such as a row removed during a refresh, is shown as "[updating...]"
	 * instead of breaking the table paint.
	 */
	@Override public Object getValueAt(int row, int col)
	{
		try
		{
			AnnotatedContig contig = contigs.get(row);
			if (contig == null)
				return "";
	
			switch (col)
			{
				case 0: return contig.getName();
				// Length is in bases and shown in kb with one decimal; 12345 becomes "12.3".
				case 1: return String.format("%.1f", contig.getLength() / 1000f);
				case 2: return String.format("%.1f", contig.getPercentGC());
				// Coverage and edit distance are maps keyed by read set, and only the context's
				// first read set is shown.
				case 3: return String.format("%.1f", contig.getCoverage().get(context.getReadSetID1()));
				case 4: return String.format("%.1f", contig.getEditDistance().get(context.getReadSetID1()));
				case 5: return String.format("%.1f", contig.getCodingDensity());
				case 6: return formatConservedGenes(contig);
				case 7: return getBinDescrForContig(contig);
				// The context's taxon rank is used as an index into the contig's formatted taxa,
				// so the rank must lie within that array.
				case 8: return contig.getFormattedTaxonAtRank()[context.getTaxonRank()].toString();

				default:
					return "unknown";
			}
		}
		catch (Exception e)
		{
			return "[updating...]";
		}
	}

	
	/**
	 * For the Genes column, the tooltip lists the profile names when there are any. Otherwise it
	 * gives name, bin and taxon as "name [bin; taxon]".
	 */
	public String getTooltipText(int row, int column)
	{
		AnnotatedContig contig = getContigAtRow(row);
		if (contig == null)
			return null;
		
		if (column == 6)
		{
			String str = formatConservedGenes(contig);
			if (str.length() > 0)
				return str;
			// flow through to default
		}
	
		// return a composition of attributes
		return String.format("%s [%s; %s]", contig.getName(),
				getBinDescrForContig(contig), contig.getFormattedTaxonAtRank()[context.getTaxonRank()]);
	}
	


	/**
	 * Joins the Pfam names of the contig's profiles in the map's insertion order. It returns ""
	 * when there are no profiles or no profile database, and "[updating...]" on failure.
	 */
	private String formatConservedGenes(AnnotatedContig contig)
	{
		try
		{
			if (contig == null || contig.getHMMProfiles().isEmpty() || context.getProfileDB() == null)
				return "";
			
			StringBuilder b = new StringBuilder();
	
			HMMprofileDB pdb = context.getProfileDB();
			LinkedHashMap<HMMProfile,HMMProfileLinker> map = contig.getHMMProfiles(pdb);
			for (HMMProfile pp : map.keySet())
			{
				b.append(pp.getPfamName());
				b.append(", ");
			}
	
			// Drops the trailing ", " separator, so profiles A and B give "A, B" rather than "A,
			// B, ".
			if (b.length() > 2)
				b.setLength(b.length() - 2);
			
			return b.toString();
			
		}
		catch (Exception e)
		{
			return "[updating...]";
		}
	}


	/**
	 * With no sample, every contig reads "unbinned"; otherwise it shows the description of the
	 * contig's bin in the context's current bin set.
	 */
	public String getBinDescrForContig(AnnotatedContig contig)
	{
		if (!context.hasSample())
			return "unbinned";
		
		context.getProject();
		context.getSample();
		BinSet binset = context.getBinset();
		return contig.getBin(binset).getDescription();
	}


	/**
	 * Every cell is read-only and reported as String, so the default string renderer draws all
	 * columns.
	 */
	@Override public boolean isCellEditable(int row, int col) {return false;}
	@Override public String getColumnName(int column) {return COLUMN_NAMES[column];}
	@Override public Class<?> getColumnClass(int columnIndex) {return String.class;}
	

	@Override public void setValueAt(Object aValue, int rowIndex, int columnIndex)
	{
		super.setValueAt(aValue, rowIndex, columnIndex); 
	}
}
