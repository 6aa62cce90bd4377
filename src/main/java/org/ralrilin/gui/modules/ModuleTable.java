/*
 * Shows the current project's modules as a single-selection table whose cells are Swing components
 * kept by ModuleTableModel, and keeps its selected row in step with the context's current module.
 * Context events switch row selection off while a script is active, and on module or full changes
 * they move the selection to the context's module. Clicks and popup triggers push the clicked
 * row's module back into the context. setScroll must be called before the first module or full
 * change, because that path revalidates the scroll pane with no null check.
 */
package org.ralrilin.gui.modules;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import org.ralrilin.gui.GuiAction;
import org.ralrilin.gui.GuiActionFactory;
import org.ralrilin.gui.GuiContext;
import org.ralrilin.gui.GuiContextEvent;
import org.ralrilin.gui.GuiContextListener;
import org.ralrilin.gui.GuiController;
import org.ralrilin.modules.BasicModule;

public class ModuleTable extends JTable implements ListSelectionListener, GuiContextListener {
    private final GuiController controller;
    private final GuiContext context;
    private final ModuleTableModel tableModel;
    private JScrollPane scroll;
    private ListSelectionListener selectionListener;
    
    public ModuleTable(GuiController controller) {
        this.controller = controller;
        this.context = controller.getContext();
        tableModel = new ModuleTableModel(controller);
        setModel(tableModel);
        setFillsViewportHeight(true);
        setColumnSelectionAllowed(false);        
        setGridColor(new Color(235,235,235));
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        MouseListener listener = makeMouseListener();
        addMouseListener(listener);
        setFocusable(false);

        // Widths are applied by column index, so COLUMN_WIDTHS needs one entry for each of the
        // model's columns; both arrays hold four.
        for(int i=0; i<ModuleTableModel.COLUMN_WIDTHS.length; i++) {
            TableColumn column = getColumnModel().getColumn(i);
            column.setPreferredWidth(ModuleTableModel.COLUMN_WIDTHS[i]);
        }
        
        // Every cell value is the row's BasicModule, so one renderer registered for Object covers
        // all columns.
        setDefaultRenderer(Object.class, makeCellRenderer());

        context.addListener(this);
    }
    
    public void contextChanged(GuiContextEvent ev) {
        // This runs on every event, not only module changes, so row selection is switched off as
        // soon as a script becomes active.
        setRowSelectionAllowed(!context.hasActiveScript());
        if (ev.moduleChange() || ev.allChange()) {   
            // A null module or one not in the project gives -1 and clears the selection.
            int row = tableModel.getRowForModule(context.getModule());
            if (row >= 0) {
                // The row is selected only when it is not already selected, so repeated events
                // cause no extra selection change.
                if (!getSelectionModel().isSelectedIndex(row)) {
                    getSelectionModel().setSelectionInterval(row, row);
                }
            } else {
                clearSelection();
            }
            revalidate();
            scroll.revalidate();
            repaint();
        }
    }
    
    public void setScroll(JScrollPane scroll)   {
        this.scroll = scroll;
    }
    

    /** Get the selected module in this table, or null if no row is selected.
     */
    public BasicModule getSelectedModule() {
        // getSelectedRow returns -1 when nothing is selected, and the model maps -1 to null.
        return tableModel.getModuleAtRow(getSelectedRow());
    }
    
    public BasicModule getModuleAtRow(int row) {
        return tableModel.getModuleAtRow(row);
    }

    public Dimension getPreferredScrollableViewportSize() {
        Dimension x = super.getPreferredScrollableViewportSize();
        // The height is one row height per module, so the viewport fits every row with no spare
        // space; for example, 5 modules at 16 pixels ask for 80 pixels.
        return new Dimension(x.width, rowHeight * getModel().getRowCount());
    }
    
    private MouseListener makeMouseListener() {
        return new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent me) {
                // A click on a row makes its module the one that "Run module" runs.
                int row = rowAtPoint(me.getPoint());
                // Clicks are ignored while row selection is off, that is, while a script is
                // active.
                if (row >= 0 && getRowSelectionAllowed()) {
                    controller.getContext().setModule(getModuleAtRow(row));
                }
            }

            @Override
            public void mousePressed(MouseEvent me) {
                maybeShowPopup(me);
            }

            @Override
            public void mouseReleased(MouseEvent me) {
                maybeShowPopup(me);
            }
        };
    }    
    
    private void maybeShowPopup(MouseEvent me) {
        // Depending on the platform, the popup trigger comes on press or on release, so both
        // handlers call this method and it returns for any other event.
        if (!me.isPopupTrigger()) { return; }
        // A press below the last row gives row -1, so the context's module is set to null before
        // the menu is built.
        int row = rowAtPoint(me.getPoint());
        BasicModule module = getModuleAtRow(row);
        controller.getContext().setModule(module);

        GuiAction action = GuiActionFactory.get("popupModuleOptions");
        if (action.isEnabled()) {
            JMenu menu = new JMenu();
            // The menu receives the module and whether no script is active.
            action.fillMenu(menu, module, !context.hasActiveScript());
            menu.getPopupMenu().show(this, me.getX(), me.getY()); 
        } 
    }
    
    private DefaultTableCellRenderer makeCellRenderer() {
        return new DefaultTableCellRenderer() {
          public Component getTableCellRendererComponent(JTable table, 
                 Object value, boolean isSelected,boolean hasFocus, int row, int column) {
              // This returns the model's cached component for the module and column instead of a
              // configured label, and changes only its background to show selection.
              Component c = tableModel.getComponent((BasicModule)value, column);
              if (c != null) {
                  c.setBackground(isSelected ? ModuleTable.this.getSelectionBackground() : ModuleTable.this.getBackground());
              }
              return c;
          }
        };
    }
    
    
}
