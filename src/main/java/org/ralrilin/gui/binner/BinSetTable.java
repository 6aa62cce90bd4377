package org.ralrilin.gui.binner;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import org.ralrilin.data.binner.Bin;
import org.ralrilin.data.binner.BinSet;
import org.ralrilin.gui.GuiAction;
import org.ralrilin.gui.GuiActionFactory;
import org.ralrilin.gui.GuiClipboardAdapter;
import org.ralrilin.gui.GuiContext;
import org.ralrilin.gui.GuiContextEvent;
import org.ralrilin.gui.GuiContextListener;
import org.ralrilin.gui.GuiController;
import org.ralrilin.gui.MainPanel;
import org.ralrilin.project.Sample;

/**
 * Table of the bins in the context's current bin set, plus a final row for the unbinned contigs.
 * It keeps its row selection and the context's bin in step in both directions.
 */
public class BinSetTable extends JTable implements GuiContextListener {
	
	/**
	 * Kind of bin set being shown. It decides the table background and whether a taxon rank change
	 * reloads the set.
	 */
	public static final int TARGET_SHORTLIST = -1;
	public static final int TARGET_RAW_BINS = -2;
	public static final int TARGET_ALL_BIN = -3;
	public static final int TARGET_TAXON_BINS = -4;

	private final GuiContext context;
	private final GuiController controller;
	private final BinSetTableModel tableModel;
	private int target;

	private JScrollPane scroll;

	/**
	 * Create a JTable to shows bins and summary statistics on bins
	 * @param controller: UI controller
	 */
	public BinSetTable(GuiController controller) {
		this.controller = controller;
		this.context = controller.getContext();
		
		// create table model
		this.tableModel = new BinSetTableModel(context);
		setModel(tableModel);			
		setFillsViewportHeight(true);
		setColumnSelectionAllowed(false);
		// Assumes the model has at least as many columns as COLUMN_WIDTHS has entries; both are
		// eight.
		for(int i=0; i<BinSetTableModel.COLUMN_WIDTHS.length; i++) {
			TableColumn column = getColumnModel().getColumn(i);
			column.setPreferredWidth(BinSetTableModel.COLUMN_WIDTHS[i]);
		}
		// All column classes are String and no String renderer is registered, so this Object
		// renderer draws every column.
		setDefaultRenderer(Object.class, makeColoredCellRenderer());
		MouseListener listener = makeMouseListener(this);
		addMouseListener(listener);
		// The header shares this listener, and mouseClicked tells header clicks apart by the event
		// source.
		getTableHeader().addMouseListener(listener);
		getSelectionModel().addListSelectionListener(this);
		addKeyListener(new GuiClipboardAdapter(this));
		
		context.addListener(this); // register on context, will be notified of changes
	}
	
	/**
	 * Must be called before the first bin set change, since contextChanged revalidates the scroll
	 * pane.
	 */
	public void setScroll(JScrollPane scroll) {
		this.scroll = scroll;
	}
	
	/**
	 * This method is called by the GUI context when an event occurs
	 */
	@Override
	public void contextChanged(GuiContextEvent ev) {

		// When taxon bins are shown and the rank changes, the bin set for the new rank is swapped
		// in, with this table as the source.
		if(ev.taxonRankChange() && target==TARGET_TAXON_BINS) {
			context.setBinset(context.getSample().getTaxonBinSet(context.getTaxonRank()), this);
		} else if(ev.binsetChange()) {
			BinSet set = context.getBinset();
			Sample sample = context.getSample();
			if(set != null && sample !=null) {
				// Unbinned and taxon sets get a grey background, automatic bins white, and the
				// shortlist the project color.
				if(set == sample.getBinsetForUnbinnedContigs()) {
					target = TARGET_ALL_BIN; // Table is showing the unbinned contigs only
					setBackground(new Color(240, 240, 240));
				} else if(set == sample.getAutoBinSet()) {
					target = TARGET_RAW_BINS;
					setBackground(Color.WHITE);
				} else if(set == sample.getShortlist()) {
					target = TARGET_SHORTLIST;
					setBackground(MainPanel.PROJECT_COLOR);
				} else if(set.isTaxonSet()) {
					setBackground(new Color(240, 240, 240));
					target = TARGET_TAXON_BINS;
				} else {
					target = 0;
					tableModel.setBinset(null);
				}
			} else {
				tableModel.setBinset(null);
			}
			tableModel.setBinset(context.getBinset());

			// update bin selection
			Bin bin = context.getBin();
			if(bin == null) getSelectionModel().clearSelection();
			int row = tableModel.getRowForBin(bin);
			if(row<0) {
				getSelectionModel().clearSelection();
			} else {
				getSelectionModel().setSelectionInterval(row, row);
			}
			
			revalidate();
			scroll.revalidate();
			repaint();
			
		} else if(ev.binChange() && ev.getSource() != this) {
			// select other if binset has not changed
			try {
				// Without removing the listener, selecting here would fire valueChanged and send
				// the bin back to the context as a new change. The finally block re-adds it even
				// when the catch returns.
				getSelectionModel().removeListSelectionListener(this); // ensures no circular event creation	
				clearSelection(); 
				int row = tableModel.getRowForBin(context.getBin());
				if(row>=0) getSelectionModel().addSelectionInterval(row, row); // bin exists in current binset, select
			} catch (Exception e) {
				return;
			} finally {
				getSelectionModel().addListSelectionListener(this);
			}
		}
	}


	/* (non-Javadoc)
	 * This method is called by the ancestor JScrollPane to define the size of the JTable
	 * @see javax.swing.JTable#getPreferredScrollableViewportSize()
	 */
	@Override
	public Dimension getPreferredScrollableViewportSize() {
		Dimension x = super.getPreferredScrollableViewportSize();
		// The height fits every row, so the scroll pane asks for no vertical scrolling. For
		// example, 11 rows at 16 px give 176 px.
		return new Dimension(x.width, rowHeight*getModel().getRowCount());
	}
	
	/* (non-Javadoc)
	 * This method is called by the selection model, when a row is clicked
	 * This method finds the clicked row and forwards its bin to the context
	 * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
	 */
	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Skips intermediate events while the user is still dragging the selection.
		if(e.getValueIsAdjusting()==false) {
			int row = getSelectedRow();
			if(row>=0) {
				context.setBin(tableModel.getBinAtRow(row), this);
			}
		}
	}

	/**
	 * Shows tooltip with the bin description and name
	 */
	@Override
	public String getToolTipText(MouseEvent e) {
		int row = rowAtPoint(e.getPoint());
		if(row<0 || row >= getRowCount()) return null;
		Bin bin = tableModel.getBinAtRow(row);
		if (bin == null) return null;
		return String.format("%s (%s)", bin.getDescription(), bin.getName().trim());
	}

	/**
	 * Creates the cell renderer for this JTable
	 * @return cell renderer
	 */
	private DefaultTableCellRenderer makeColoredCellRenderer() {
		return new DefaultTableCellRenderer() {
			
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value,
					boolean isSelected, boolean hasFocus, int row, int column) {
				if(value instanceof Color) {
					// Color cells show blank text on the bin's color and ignore selection
					// highlighting.
					Component c = super.getTableCellRendererComponent(table, "  ", isSelected, hasFocus, row, column);
					c.setBackground((Color) value);	
					return c;
				} else {
					Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
					JLabel l = (JLabel) c;
					// Columns 1 to 7 hold numbers and are centered; the bin name is left aligned.
					if(column > 0 && column < 8) {
						l.setHorizontalAlignment(JLabel.CENTER);
					} else {
						l.setHorizontalAlignment(JLabel.LEFT);
					}
					// The renderer instance is shared and setBackground sticks, so without this
					// reset a bin color from column 1 would carry over into later cells.
					if(isSelected) {
						l.setBackground(BinSetTable.this.getSelectionBackground());
					} else {
						l.setBackground(BinSetTable.this.getBackground());
					}
					return l;
				}
			}
		};
	}

	/**
	 * Creates a mouse listener and forwards events to the context
	 * @param caller: the component that will be notified of events
	 * @return mouse listener
	 */
	private MouseListener makeMouseListener(final JComponent caller) {
		
		return new MouseAdapter() {
			
			@Override
			public void mouseClicked(MouseEvent me) {
				if (me.getSource() == getTableHeader()) {
					int row = getSelectedRow();
					Bin bin = tableModel.getBinAtRow(row);
					// Re-selects the same bin at its new row after sorting.
					tableModel.resort(columnAtPoint(me.getPoint()));
					int newRow = tableModel.getRowForBin(bin);
					getSelectionModel().setSelectionInterval(newRow, newRow);

				} else if (me.getClickCount() > 1) {

					int row = rowAtPoint(me.getPoint());
					int selectedRow = getSelectedRow();
					// Double-clicking the selected row deselects it and clears the context's bin.
					if(row == selectedRow) {
						getSelectionModel().clearSelection();
						context.setBin(null, caller); // forward to context so that it can dispatch to attached listeners
					}
				}
			}
			@Override public void mousePressed(MouseEvent e) { maybeShowPopup(e); }		// on Windows, popup is triggered on mouse down	
			@Override public void mouseReleased(MouseEvent e) { maybeShowPopup(e); }	// on MacOS, popup is triggered on mouse release
		};
	}
	
	/**
	 * If mouse press or mouse release was the cause for a popup, make it appear
	 * @param me: mouse event
	 */
	private void maybeShowPopup(MouseEvent me) {

		// select the bin in the row under the mouse
		int row = rowAtPoint(me.getPoint());
		// This runs on every press and release, not only on popup triggers, so each click makes
		// the bin under the mouse the context's bin. A point below the last row yields the
		// unbinned bin.
		Bin b = tableModel.getBinAtRow(row);
		context.setBin(b, this);
		GuiAction a = GuiActionFactory.get("popupBinsetTable");

		if(a.isEnabled() && me.isPopupTrigger()) {
			JMenu menu = new JMenu();
			a.fillMenu(menu);
			menu.getPopupMenu().show(this, me.getX(), me.getY());
		}	
	}



}
