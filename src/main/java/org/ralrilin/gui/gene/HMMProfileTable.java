/*
 * Shows every HMM profile hit on the current sample's contigs and keeps the table selection and
 * the shared GuiContext selection in step both ways. contextChanged refreshes the table on
 * profile-database, project, sample or all changes, and mirrors gene selections made by other
 * components. While it sets rows, it detaches its own ListSelectionListener so the change does not
 * echo back into the context. valueChanged goes the other way and replaces the context's hits with
 * the selected rows. setScroll must be called before a refreshing context event, since
 * contextChanged revalidates that scroll pane.
 */
package org.ralrilin.gui.gene;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import org.ralrilin.data.sequence.AnnotatedContig;
import org.ralrilin.external.BlastHit;
import org.ralrilin.external.HMMProfileLinker;
import org.ralrilin.gui.GuiAction;
import org.ralrilin.gui.GuiActionFactory;
import org.ralrilin.gui.GuiClipboardAdapter;
import org.ralrilin.gui.GuiContext;
import org.ralrilin.gui.GuiContextEvent;
import org.ralrilin.gui.GuiContextListener;
import org.ralrilin.gui.GuiController;

/**
 * A table of HMM profile hits on the contigs of the current sample
 */
public class HMMProfileTable extends JTable implements GuiContextListener, ListSelectionListener
{
	private static final Color COMBI_COLOR = new Color(235, 235, 235);
	private static final Color COMBI_COLOR_SHORTLIST = new Color(255, 245, 205);
	
	private final GuiController controller;
	private final GuiContext                 context;
	private final HMMProfileTableModel       tableModel;
	/**
	 * Set through setScroll and revalidated in contextChanged, which dereferences it without a
	 * null check.
	 */
	private JScrollPane scroll;

	
	
	public HMMProfileTable(GuiController controller)
	{
		this.controller = controller;
		this.context = controller.getContext();
		
		// create the model
		this.tableModel = new HMMProfileTableModel(controller);
		setModel(this.tableModel);
		this.setFillsViewportHeight(true);
		

		this.setColumnSelectionAllowed(false);
		this.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		// add header rendering
		for (int i = 0; i < HMMProfileTableModel.COLUMN_WIDTHS.length; i++)
		{
			TableColumn column = this.getColumnModel().getColumn(i);
			column.setPreferredWidth(HMMProfileTableModel.COLUMN_WIDTHS[i]);
		}

		
		// cell renderer handling selection background and alignment
		this.setDefaultRenderer(Object.class, makeColoredCellRenderer());

		addKeyListener(new GuiClipboardAdapter(this));
		
		// One listener serves both the cells and the header, and mouseClicked tells them apart by
		// the event source.
		MouseListener listener = makeMouseListener(this);
		this.addMouseListener(listener);
		this.getTableHeader().addMouseListener(listener);
		
		context.addListener(this);
	}


	@Override
	public void contextChanged(GuiContextEvent ev)
	{
		if (ev.geneProfileDBchange() || ev.allChange() || ev.projectChange() || ev.sampleChange())
		{
			clearSelection();
	
			// series of actions that MUST be done for a correct event-handling:
			this.getSelectionModel().removeListSelectionListener(this); // value changes due to table change
			
			// Without a sample the table is emptied, so no stale hits from a previous sample
			// remain.
			if (context.hasSample() == false)
			{
				tableModel.getProfileDBhits().clear();
				
			} else
			if (ev.geneProfileChange() || ev.sampleChange())
			{
				tableModel.getProfileDBhits().clear();
				
				// Collects the blast hits of every profile on every contig, in contig order. The
				// list is not re-sorted after a rebuild, so an earlier header sort is lost.
				if (context.hasProfileDB())
					for (AnnotatedContig contig : context.getSample().getContigs())
					{
						for (HMMProfileLinker hmmprofile : contig.getHMMProfiles(context.getProfileDB()).values())
							tableModel.getProfileDBhits().addAll(hmmprofile.getBlastHits());
					}
					
			}
			
			// After a refresh, only the context's single current profile hit is reselected,
			// matched by identity; if it is not in the list, nothing is selected.
			int row = tableModel.getRowForProfileHit(context.getProfileHit());
			if (row >= 0)
				getSelectionModel().setSelectionInterval(row, row);
			else
				getSelectionModel().clearSelection();
	
			this.getSelectionModel().addListSelectionListener(this); // value changes due to table change
			revalidate();
			scroll.revalidate();
			repaint();
		
		} else
		if (ev.geneChange() && ev.getSource() != this)
		{
			try
			{
				this.getSelectionModel().removeListSelectionListener(this);
				clearSelection();
				Iterator<BlastHit> it = context.getProfileHits().iterator();
				while (it.hasNext()) {
					BlastHit gene = it.next();
	
					int row = tableModel.getRowForProfileHit(gene);
					if (row < 0)
						continue;
					
					// addSelectionInterval accumulates rows, so several context hits select
					// several rows, and hits missing from the table are skipped.
					this.getSelectionModel().addSelectionInterval(row, row);
				}
			}
			catch (Exception ex)
			{
				// the selection is left as far as it got
			}
			finally
			{				
				// The finally block re-attaches the listener even if iteration throws, so later
				// user selections still reach the context.
				this.getSelectionModel().addListSelectionListener(this);
			}
		}
	}
	

	
	public void setScroll(JScrollPane scroll)
	{
		this.scroll = scroll;
	}
	
	
	/**
	 * When nothing is selected, getSelectedRow gives -1 and the model returns null.
	 */
	public BlastHit getSelectedProfileHit() {return tableModel.getProfileHitAtRow(getSelectedRow());}
	public BlastHit getProfileHitAtRow(int row) {return tableModel.getProfileHitAtRow(row);}


	@Override
	public Dimension getPreferredScrollableViewportSize()
	{
		// The height fits every row; 10 rows of 16 px ask for 160 px, and an empty table asks for
		// 0.
		Dimension x = super.getPreferredScrollableViewportSize();
		return new Dimension(x.width, rowHeight * this.getModel().getRowCount());
	}
	

	@Override
	public String getToolTipText(MouseEvent e)
	{
		int row = rowAtPoint(e.getPoint());
		if (row < 0 || row >= getRowCount())
			return null;
		
		BlastHit hit = tableModel.getProfileHitAtRow(row);
		if (hit == null)
			return null;
     
		return hit.getDescr().replaceAll("_", " ");
	}



	/**
	 * An empty selection returns early, so deselecting rows does not clear the context; the
	 * double-click handler clears it explicitly.
	 */
	@Override public void valueChanged(ListSelectionEvent e)
	{
		if (e.getValueIsAdjusting())
				return;
		
		if (getSelectedRowCount() == 0)
			return;

		// add selection
		context.clearprofileHitsAndContigs(this);
		// A set drops duplicate hits before they are handed to the context in one call.
		HashSet<BlastHit> selectedProfileHits = new HashSet<BlastHit>();
		for (int i = 0; i < getSelectedRowCount(); i++)
		{
			BlastHit f = getProfileHitAtRow(getSelectedRows()[i]);
			if (f != null)
				selectedProfileHits.add(f);
		}
		context.addProfileHits(selectedProfileHits, this);
	}

	
	private MouseListener makeMouseListener(final JComponent src)
	{
		return new MouseAdapter()
		{
			@Override public void mouseClicked(MouseEvent me)
			{
				// On a header click, the hit at the selected row is remembered, the list is
				// re-sorted by the clicked column, and the same hit is reselected at its new row.
				if (me.getSource() == getTableHeader())
				{
					int row = getSelectedRow();
					BlastHit f = tableModel.getProfileHitAtRow(row);
					
					tableModel.resort(columnAtPoint(me.getPoint()));

					row = tableModel.getRowForProfileHit(f);
					getSelectionModel().setSelectionInterval(row, row);

				} else
				{
					// A double click on the already selected row acts as a toggle and clears both
					// the table selection and the context's hits and contigs.
					if (me.getClickCount() > 1)
					{
						int row = rowAtPoint(me.getPoint());
						int selectedrow = getSelectedRow();
						if (row == selectedrow)
						{
							getSelectionModel().clearSelection();
							context.clearprofileHitsAndContigs(src);
						}
					}
				}
			}

			
			// Both press and release are checked because, in Swing, which of them is the popup
			// trigger differs by platform.
			@Override public void mousePressed(MouseEvent me) {maybeShowPopup(me);}
			@Override public void mouseReleased(MouseEvent me) {maybeShowPopup(me);}
		};
	}




	private void maybeShowPopup(MouseEvent me)
	{
		int row = rowAtPoint(me.getPoint());
		BlastHit f = tableModel.getProfileHitAtRow(row);
		if (f == null)
			// no popup if not on a row
			return;

		if (me.isPopupTrigger() == false)
		 	return;

		// popup event is within this table, but where is it?
		if (me.getSource() != this)
			return; // we did NOT cause this - some body else's problem...
		
		// Right-clicking an unselected hit replaces the selection with that row.
		// setSelectionInterval then fires valueChanged, which adds the hit to the context before
		// the menu is filled.
		if (context.getProfileHits().contains(f) == false)
		{
			// this is a hit that is not selected - clear selection!
			context.clearprofileHitsAndContigs(this);

			//set selection in table
			getSelectionModel().setSelectionInterval(row, row);
		}
		
		// The menu is built fresh from the action on each popup, so its items reflect the
		// selection just made.
		GuiAction a = GuiActionFactory.get("popupGeneTable");
		if (a.isEnabled())
		{
			JMenu menu = new JMenu();
			a.fillMenu(menu);
			menu.getPopupMenu().show(this, me.getX(), me.getY());
		}
	}

	private DefaultTableCellRenderer makeColoredCellRenderer()
	{
		return new DefaultTableCellRenderer()
		{
			@Override public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
			{
				Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				if (isSelected)
					c.setBackground(HMMProfileTable.this.getSelectionBackground());
				else
					c.setBackground(HMMProfileTable.this.getBackground());

				JLabel l = (JLabel) c;
				
				// Columns strictly between the profile name and classification columns, that is
				// Length, Score and Coverage, are centred; the others are left-aligned.
				if (column > HMMProfileTableModel.COLUMN_PROFILE_NAME && column < HMMProfileTableModel.COLUMN_CLASSIFICATION)
					l.setHorizontalAlignment(JLabel.CENTER);
				else
					l.setHorizontalAlignment(JLabel.LEFT);
				
				return l;
			}
		};
	}
}
