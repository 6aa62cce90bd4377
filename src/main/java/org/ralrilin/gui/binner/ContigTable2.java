/*
 * Lists a sample's contigs in a multi-selection table and keeps its selection in step with the
 * GuiContext in both directions. Bin or sample changes reload the rows through ContigTable2model;
 * selecting rows replaces the context's contigs, and contig changes made elsewhere are mirrored as
 * row selections while the table's own selection listener is detached. Header clicks resort by
 * column, double clicks clear the selection, and popup-trigger clicks on a row open the
 * "popupContigTable" menu. setScroll must be called before the first bin or sample change reaches
 * the table, since that path revalidates the scroll pane.
 */
package org.ralrilin.gui.binner;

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
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import org.ralrilin.data.sequence.AnnotatedContig;
import org.ralrilin.gui.GuiAction;
import org.ralrilin.gui.GuiActionFactory;
import org.ralrilin.gui.GuiClipboardAdapter;
import org.ralrilin.gui.GuiContextEvent;
import org.ralrilin.gui.GuiContextListener;
import org.ralrilin.gui.GuiController;

public class ContigTable2 extends JTable implements GuiContextListener
{
	private final ContigTable2model tableModel;
	private final GuiController controller;
	private JScrollPane scroll;

	@SuppressWarnings("unchecked")
	public ContigTable2(GuiController controller) 
    {
		tableModel = new ContigTable2model(controller.getContext());
		this.controller = controller;
		
		setModel(tableModel);
		setFillsViewportHeight(true);
		setColumnSelectionAllowed(false);
		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		setDefaultRenderer(Object.class, makeCellRenderer()); // all the same
		
		// Sets preferred widths for the first COLUMN_WIDTHS.length columns, so the model must
		// provide at least that many.
		for ( int i = 0; i < ContigTable2model.COLUMN_WIDTHS.length; i++ )
		{  
		  TableColumn column = getColumnModel().getColumn(i);  
		  column.setPreferredWidth(ContigTable2model.COLUMN_WIDTHS[i]);
		}
		
		controller.getContext().addListener(this);
		tableModel.addTableModelListener(this);
		
		MouseListener listener = makeMouseListener(this);
		addMouseListener(listener);
		// The header shares this listener so clicks on it can resort; popups are still shown only
		// for the table body.
		getTableHeader().addMouseListener(listener);
		addKeyListener(new GuiClipboardAdapter(this));
	}
	public void setScroll(JScrollPane scroll)
    {
        this.scroll = scroll;
    }
	
	@Override
	public void contextChanged(GuiContextEvent ev) 
	{
		if ( ev.binChange() || ev.sampleChange() )
		{
			// With no bin the whole sample is listed; with a bin, only that bin's contigs; with
			// neither the table is emptied.
			if ( controller.getContext().getBin() == null && controller.getContext().hasSample() )
				setContigs(controller.getContext().getSample().getContigs().iterator());
			else
			if ( controller.getContext().getBin() != null )
				setContigs(controller.getContext().getSample().getContigIterator(
						controller.getContext().getBin()));
			else
				setContigs(null);
			// boilerplate
			revalidate();
			scroll.revalidate();
			repaint();
		}
		else if ( ev.contigsChange() )
		{
			// Changes this table made itself are skipped, since valueChanged passes the table as
			// the source.
			if ( ev.getSource() != this )
			{
				try {
					// Detaching the table while reselecting keeps valueChanged from writing the
					// same contigs back into the context for each interval added.
					getSelectionModel().removeListSelectionListener(this);
					clearSelection();
					Iterator<AnnotatedContig> contigIt = ev.getParent().getContigs().iterator();
					while(contigIt.hasNext())
					{
						AnnotatedContig contig = contigIt.next();
						int row = tableModel.getRowForContig(contig);
						// Contigs not among the current rows, such as those outside the shown bin,
						// are skipped.
						if (row < 0)
							continue;
						getSelectionModel().addSelectionInterval(row, row);
					}
				} catch (Exception x) {
					;
					
				} finally {
					// Reattached in finally so a failure while reselecting never leaves user
					// selections unreported to the context.
					getSelectionModel().addListSelectionListener(this);
				}
			}
		}
	}

    @Override
    public String getToolTipText(MouseEvent e) 
    {
        int row = rowAtPoint(e.getPoint());
        if ( row < 0 || row >= getRowCount() )
            return null;
        
        int column = columnAtPoint(e.getPoint());
        if ( column < 0 || column >= getColumnCount() )
            return null;
        return tableModel.getTooltipText(row, column);
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() 
    {
        Dimension x = super.getPreferredScrollableViewportSize();
        // The height fits every row: 25 rows of 16 px give 400 px; the width comes from JTable's
        // default.
        return new Dimension(x.width, this.rowHeight*this.getModel().getRowCount());
    }

    public void setContigs(Iterator<AnnotatedContig> iterator) 
    {
    	tableModel.setContigs(iterator);
    	// Clearing leaves zero selected rows, which valueChanged ignores, so reloading does not
    	// clear the context's contigs.
    	clearSelection();
    	repaint();
	}
    
    private MouseListener makeMouseListener(final JComponent src) 
    {
		return new MouseAdapter() {
	        @Override
			public void mouseClicked(MouseEvent me)
	        {
	            if ( me.getSource() == ContigTable2.this.getTableHeader() )
	            {
	               // A header click resorts by the clicked column, and the repaint shows the new
	               // order.
	               tableModel.resort( columnAtPoint(me.getPoint()) );     
	               repaint();
	            }
	            else
	            if ( me.getClickCount() > 1 ) 
	            {  // user double clicked -> de select all
	            	ContigTable2.this.getSelectionModel().clearSelection();
	            	controller.getContext().clearprofileHitsAndContigs(src);
			    }
	        }
	        @Override
			public void mousePressed(MouseEvent e) {
	        	maybeShowPopup(e);
	        }
	        
	        @Override
			public void mouseReleased(MouseEvent e) {
	        	maybeShowPopup(e);
	        }
	    };
    }
    
    private void maybeShowPopup(MouseEvent me) 
    {
    	int row = rowAtPoint(me.getPoint());
    	// When the model gives no contig for the row under the pointer, no menu is shown.
    	AnnotatedContig contig = tableModel.getContigAtRow(row);
    	if ( contig == null )
    		return;
    	
        if ( !me.isPopupTrigger() )
        	return;
    	if ( me.getSource() != this )
    		return;
        
        // Right-clicking a contig outside the current selection makes it the only selection first,
        // so the menu acts on it; setting the interval also runs valueChanged, which adds it to
        // the context.
        if (!controller.getContext().getContigs().contains(contig))
        {
        	controller.getContext().clearprofileHitsAndContigs(this);
        	getSelectionModel().setSelectionInterval(row, row);
        }
        
       	GuiAction a = GuiActionFactory.get("popupContigTable");
       	if ( a.isEnabled() )
        {
           JMenu menu = new JMenu();
           a.fillMenu(menu);
           menu.getPopupMenu().show(this, me.getX(), me.getY());
        }
    }

	@Override
	public void valueChanged(ListSelectionEvent e)
    {
	    // Adjusting events during a drag and empty selections are ignored, so only a settled,
	    // non-empty selection replaces the context's contigs.
	    if (e.getValueIsAdjusting())
	        return;
	   
	    if (getSelectedRowCount() == 0)
	        return;
	    
	    controller.getContext().clearprofileHitsAndContigs(this);
	    
	    HashSet<AnnotatedContig> selectedContigs = new HashSet<AnnotatedContig>();
	    for (int i = 0; i < getSelectedRowCount(); i++)
	    {
	        AnnotatedContig c = tableModel.getContigAtRow(getSelectedRows()[i]);
	        if (c != null)
	            selectedContigs.add(c);
	    }
        controller.getContext().addContigs(selectedContigs, this);        
    }

	private DefaultTableCellRenderer makeCellRenderer()
	{
		return new DefaultTableCellRenderer()
		{
		    @Override
			public Component getTableCellRendererComponent(JTable table,
		            Object value, boolean isSelected, boolean hasFocus, int row,
		            int column)
		    {
		        Component c = super.getTableCellRendererComponent(table, value,
		                isSelected, hasFocus, row, column);
                JLabel l = (JLabel) c;
                // Columns 1 through 5 are centred; column 0 and any after 5 are left aligned.
                if ( column > 0 && column < 6 )
                    l.setHorizontalAlignment(SwingConstants.CENTER);
                else
                    l.setHorizontalAlignment(SwingConstants.LEFT);
		        if (isSelected)
		        {
		            l.setBackground(ContigTable2.this.getSelectionBackground());
		        } else
		        {
		            l.setBackground(ContigTable2.this.getBackground());
		        }
		        return l;
		    }
		};
	}
}
