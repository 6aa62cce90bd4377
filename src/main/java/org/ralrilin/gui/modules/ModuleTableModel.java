/*
 * Exposes the current project's modules as table rows in list order, with four columns for
 * progress, runtime, status and description. Each cell's value is the row's module itself. The
 * Swing components actually shown, one progress bar and three labels per module in column order,
 * are cached in a map, and the table's renderer fetches them through getComponent. Context events
 * drive the cache: a module structure change adds components for new modules and drops those no
 * longer listed, and a module change rewrites their contents from each module's state. Without a
 * project, the cache is emptied and the table has no rows.
 */
package org.ralrilin.gui.modules;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.table.AbstractTableModel;

import org.ralrilin.gui.GuiContext;
import org.ralrilin.gui.GuiContextEvent;
import org.ralrilin.gui.GuiContextListener;
import org.ralrilin.gui.GuiController;
import org.ralrilin.modules.BasicModule;

public class ModuleTableModel extends AbstractTableModel implements GuiContextListener {
    private final GuiContext context;
    private static final String[] COLUMN_NAMES = 
        new String[] { "Progress", "Runtime", "Status", "Description" };
    public static final int[] COLUMN_WIDTHS = 
        new int[] { 75, 75, 125, 600 };
    /**
     * Maps each module to its components: index 0 is the progress bar, 1 the runtime label, 2 the
     * status label and 3 the description label, matching the column indices.
     */
    private final HashMap<BasicModule, ArrayList<JComponent>> moduleComponents;

    public ModuleTableModel(GuiController controller) {
        context = controller.getContext();
        moduleComponents = new HashMap<BasicModule, ArrayList<JComponent>>();
        context.addListener(this);
    }
    
    public String getColumnName(int column) {
        return COLUMN_NAMES[column];
    }
    
    public void contextChanged(GuiContextEvent ev) {
        // Checked first, so the module handling below can assume a project exists.
        if (context.getProject() == null)  {
            moduleComponents.clear();
            fireTableDataChanged();
            return;
        }
        // Structure handling runs before value updates, so a module added in the same event
        // already has components when its values are filled in.
        if (ev.moduleStructureChange()) {
            HashSet<BasicModule> modulesPresent = new HashSet<BasicModule>();
            
            JLabel l = new JLabel();
            Font fbase = l.getFont();
            // A plain-style copy of the default label font, keeping its name and size, shared by
            // the labels of every newly added module.
            Font f = new Font(fbase.getName(), Font.PLAIN, fbase.getSize());
    
            // Add any modules to components if they are not there already
            for (BasicModule m : context.getProject().getModules()) {
                // Existing entries are kept, so a module's components survive later structure
                // changes.
                if (!moduleComponents.containsKey(m)) {
                    ArrayList<JComponent> components = new ArrayList<JComponent>();
                    JProgressBar pb = new JProgressBar(0, 100);
                    pb.setBackground(Color.WHITE);
                    pb.setBorder(BorderFactory.createCompoundBorder(
                            BorderFactory.createEmptyBorder(2,6,2,6), 
                            BorderFactory.createLineBorder(Color.BLACK)));
                    components.add(pb);
                    l = new JLabel();
                    l.setFont(f);
                    l.setOpaque(true);
                    components.add(l);
                    l = new JLabel();
                    l.setFont(f);
                    l.setOpaque(true);
                    components.add(l);
                    l = new JLabel();
                    l.setFont(f);
                    l.setOpaque(true);
                    components.add(l);
                    moduleComponents.put(m, components);
                }
                modulesPresent.add(m);
            }
            
            // Remove any modules that aren't referenced
            Iterator<BasicModule> moduleIt = moduleComponents.keySet().iterator();
            // Removing through the iterator drops entries for modules the project no longer lists
            // while the key set is being walked.
            while(moduleIt.hasNext()) {
                BasicModule m = moduleIt.next();
                if (!modulesPresent.contains(m)) {
                    moduleIt.remove();
                }
            }
            // The rows follow the project's module list, so the table reloads them.
            fireTableDataChanged();
        }
        
        if (ev.moduleChange()) {
            
            // Update the progress bar and labels of each module
            for (BasicModule m : this.context.getProject().getModules()) {
                ArrayList<JComponent> components = moduleComponents.get(m);
                // Modules with no cached components are skipped.
                if (components == null) { continue; }
                JProgressBar b = (JProgressBar)components.get(0);
                b.setValue(m.getProgress());
                // STATUS_RUNNING shows the percentage text and measures runtime from the start time. The
                // status also indexes the colour and string arrays directly, so it must be within
                // their bounds.
                b.setStringPainted(m.getStatus() == BasicModule.STATUS_RUNNING);
                b.setForeground(BasicModule.STATUS_PROGRESS_BAR_COLOR[m.getStatus()]);
                
                components.get(2).setForeground(BasicModule.STATUS_DESCR_COLOR[m.getStatus()]);
                components.get(3).setForeground(BasicModule.STATUS_DESCR_COLOR[m.getStatus()]);
                JLabel l = (JLabel)components.get(1);
                // getRunTime is read as milliseconds; for a running module, the elapsed time uses
                // long division, so it counts whole seconds only.
                double seconds = m.getRunTime() / 1000.0;
                if (m.getStatus() == BasicModule.STATUS_RUNNING) {
                    seconds = (System.currentTimeMillis() - m.getStartTime())/1000;
                }
                // Under 60 seconds the time shows as seconds, over 3600 as hours, and otherwise as
                // minutes: 42.6 gives "43 sec", 150 gives "2.5 min", 5400 gives "1.5 hr", and
                // exactly 3600 gives "60.0 min".
                if (seconds < 60) {
                    l.setText(String.format("%.0f sec", seconds));
                } else if (seconds > 3600) {
                    l.setText(String.format("%.1f hr", seconds/3600));
                } else {
                    l.setText(String.format("%.1f min", seconds/60));
                }
                l.setForeground(BasicModule.STATUS_DESCR_COLOR[m.getStatus()]);
                l = (JLabel)components.get(2);
                l.setText(BasicModule.STATUS_STR[m.getStatus()]);
                l.setForeground(BasicModule.STATUS_DESCR_COLOR[m.getStatus()]);
                l = (JLabel)components.get(3);                
                // The description also names the sample of the module's own context.
                l.setText(m.getDescr() + " | " + m.getContext().getSample().getName());
                l.setForeground(BasicModule.STATUS_DESCR_COLOR[m.getStatus()]);
            }
            // Rows keep their order and selection, and show the new values.
            fireTableRowsUpdated(0, getRowCount() - 1);
        }
    }
    
    public BasicModule getModuleAtRow(int row) {
        if (context.getProject() == null) { return null; } 
        // Rows out of range, including -1 for no selection, map to null instead of throwing.
        if (row < 0 || row >= this.context.getProject().getModules().size()) {
            return null;
        } else {
            return this.context.getProject().getModules().get(row);
        }
    }
    
    public int getRowForModule(BasicModule module) {
        if (module == null || context.getProject() == null) {
            return -1;
        }
        // indexOf gives -1 for a module that is not in the project's list.
        return this.context.getProject().getModules().indexOf(module);
    }

    @Override
    public int getRowCount() {
        if (context.getProject() == null) { return 0; }
        return this.context.getProject().getModules().size();
    }

    @Override
    public int getColumnCount() {
        return COLUMN_NAMES.length;
    }

    /**
     * Every column returns the same module; the renderer then picks that column's component
     * through getComponent.
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // This is handled obliquely by putting GUI stuff in this table
        return getModuleAtRow(rowIndex);
    }
    
    
    public JComponent getComponent(BasicModule m, int column) {
        ArrayList<JComponent> components = moduleComponents.get(m);
        if (components != null) {
            // The column indexes the module's component list directly, so it must be from 0 to 3.
            return components.get(column);
        } else {
            return null;
        }
    }
}
