package org.ralrilin.gui;

import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;

/**
 * A frame holding a tab taken out of the main window; closing it puts the tab back where it was.
 */
@SuppressWarnings("serial")
public class GuiDockableFrame extends JFrame {

	private final JTabbedPane source;
	private final List<Component> order;

	/**
	 * @param order the components of all tabs in their order, docked or not
	 */
	public GuiDockableFrame(String title, JTabbedPane source, List<Component> order) {
		super(title);
		this.source = source;
		this.order = order;
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				dock();
			}
		});
	}

	/**
	 * Puts the frame's content back into the tabbed pane, after the docked tabs that come before
	 * it in the tab order, and selects it.
	 */
	public void dock() {
		if (getContentPane().getComponentCount() == 0) {
			return;
		}
		Component c = getContentPane().getComponent(0);
		getContentPane().remove(c);
		int i = 0;
		while (i < source.getTabCount() && order.indexOf(source.getComponentAt(i)) < order.indexOf(c)) {
			i++;
		}
		source.insertTab(getTitle(), null, c, "[Double-click or shift-click to undock.]", i);
		source.setSelectedIndex(i);
	}
}
