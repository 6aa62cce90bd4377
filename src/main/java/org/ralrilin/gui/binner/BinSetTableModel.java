/*
 * Feeds a bin table with one row per bin in the current bin set, plus a final row for that set's
 * unbinned bin, across eight read-only columns. getRowForBin and getBinAtRow map between rows and
 * bins, and every row outside the bin list maps to the unbinned bin. Coverage and abundance cells
 * read the context's read set ID1 index, and the completeness and duplication cells read its
 * profile database. resort reorders the bin set's own list, so the row order is simply that list's
 * order.
 */
package org.ralrilin.gui.binner;

import java.util.Collections;
import java.util.Comparator;

import javax.swing.table.AbstractTableModel;

import org.ralrilin.data.binner.Bin;
import org.ralrilin.data.binner.BinSet;
import org.ralrilin.gui.GuiContext;

public class BinSetTableModel extends AbstractTableModel {
	
	/**
	 * Names and widths are parallel arrays of eight entries, both indexed by column.
	 */
	private static final String [] COLUMN_NAMES = {"Bin", "Color", "Mb", "N50", "Cov (x)" , "Completeness", "Duplicated", "%Abundance" };
	public static final int [] COLUMN_WIDTHS = {50, 25, 50, 50, 50, 60, 50, 50};
	
	private BinSet binset;
	private final GuiContext context;
	
	public BinSetTableModel(GuiContext context) {
		this.context = context;

	}
	
	public void setBinset(BinSet binset) {
		this.binset = binset;
		fireTableDataChanged();
	}

	/**
	 * The unbinned bin is always the last row: with 3 bins it maps to row 3. A bin that is absent
	 * from the list gives -1 through indexOf.
	 */
	public int getRowForBin(Bin bin) {
		if(binset==null) return -1;
		if(bin == binset.getUnbinned()) return binset.getBins().size();
		return binset.getBins().indexOf(bin);
	}
	
	/**
	 * Any row outside 0..size-1, including -1 from an empty selection, yields the unbinned bin, so
	 * a bin comes back whenever a set is loaded.
	 */
	public Bin getBinAtRow(int row) {
		if(binset==null) return null;
		if(row >= binset.getBins().size()) return binset.getUnbinned();
		if(row<0 || row>=binset.getBins().size()) return binset.getUnbinned();
		return binset.getBins().get(row);
	}
	
	@Override
	public int getRowCount() {
		if(binset==null) return 0;
		// The extra row is the unbinned bin, so an empty set still shows one row.
		return binset.getBins().size()+1;
	}

	@Override
	public int getColumnCount() {
		return COLUMN_NAMES.length;
	}

	@Override
	public Object getValueAt(int row, int col) {
		
		if(binset == null) return "";
		Bin bin = getBinAtRow(row);
		
		switch(col) {
		case 0: return bin.getDescription();
		case 1: return bin.getColor();
		// The total is divided by one million: 2,500,000 gives "2.50".
		case 2: return String.format("%.2f", bin.getTotalNTinBin()/1000000f);
		case 3: return String.format("%d", bin.getN50contigLength());
		case 4: 
			// The coverage list is indexed by read set ID1; if it has no entry there, the cell
			// shows "0.0". For example, ID 2 on a list of size 2 shows "0.0".
			if(bin.getCoverage().size() > context.getReadSetID1()) {
				return String.format("%.1f", bin.getCoverage().get(context.getReadSetID1()).getTrimean());
			} else {
				return "0.0";
			}
		// Recomputed from the profile database on every cell request.
		case 5: return String.format("%.1f", bin.getTotalProfileExtent(context.getProfileDB()));
		case 6: return String.format("%.1f", bin.getTotalProfileCopies(context.getProfileDB()));
		case 7: 
			if(bin.getPercentAbundance().size() > context.getReadSetID1()) {
				return String.format("%.1f", bin.getPercentAbundance().get(context.getReadSetID1()));
			} else {
				return "0.0";
			}
		default: return "?";
		
		}

	}
	
	@Override
	public boolean isCellEditable(int row, int col) {
		return false;
	}

	@Override
	public String getColumnName(int column) {
		return COLUMN_NAMES[column];
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return String.class;
	}

	public void resort(int column) {
		
		if(binset==null) return;

		// The sort runs in place on the set's list, so the new order persists in the set and
		// shifts every row index. The unbinned row is not part of the list and stays last. No
		// table event is fired here.
		Collections.sort(binset.getBins(), getBinSorter(column, context));
	}
	
	


	/**
	 * @param column: column to sort
	 * @param context: GUI context (read set and profile database used by some columns)
	 * @return comparator to sort columns
	 */
	public static Comparator<Bin> getBinSorter(final int column, final GuiContext context) {
		
		// Column 0 sorts ascending on the number after "Bin ", so "Bin 9" comes before "Bin 10".
		// If either description does not parse, whole descriptions are compared as strings.
		return new Comparator<Bin>() {

			@Override
			public int compare(Bin bin1, Bin bin2) {

				switch(column) {
				case 0: 			
					try {
						String s1 = bin1.getDescription().replaceFirst("Bin ", "");
						String s2 = bin2.getDescription().replaceFirst("Bin ", "");
						Integer i1 = Integer.parseInt(s1);
						Integer i2 = Integer.parseInt(s2);
						return i1.compareTo(i2);
					} catch (Exception e) {
						return bin1.getDescription().compareTo(bin2.getDescription());
					}
				// All colours tie; Collections.sort is stable, so bins keep their current order.
				case 1: return 0;
				case 2: return _compare(bin1.getTotalNTinBin(), bin2.getTotalNTinBin());
				case 3: return _compare(bin1.getN50contigLength(), bin2.getN50contigLength());
				// A bin without an entry for the read set counts as 0.0, as the table shows it.
				case 4: return _compare(bin1.getCoverage().size() > context.getReadSetID1() ? bin1.getCoverage().get(context.getReadSetID1()).getTrimean() : 0.0,
						bin2.getCoverage().size() > context.getReadSetID1() ? bin2.getCoverage().get(context.getReadSetID1()).getTrimean() : 0.0);
				// Extent and copies are recomputed from the profile database on every comparison.
				case 5: return _compare(bin1.getTotalProfileExtent(context.getProfileDB()), bin2.getTotalProfileExtent(context.getProfileDB()));
				case 6: return _compare(bin1.getTotalProfileCopies(context.getProfileDB()), bin2.getTotalProfileCopies(context.getProfileDB()));
				case 7: return _compare(bin1.getPercentAbundance().size() > context.getReadSetID1() ? bin1.getPercentAbundance().get(context.getReadSetID1()) : 0.0,
						bin2.getPercentAbundance().size() > context.getReadSetID1() ? bin2.getPercentAbundance().get(context.getReadSetID1()) : 0.0);
				default: return 0;
				}
			}
			// Reversed so that larger values sort first: 5.0 against 2.0 returns -1, which places
			// bin1 ahead.
			private int _compare(double val1, double val2) {
				if(val1>val2) return -1;
				if(val1<val2) return 1;
				return 0;
			}
		};
	}
	
}
