package org.ralrilin.gui;

import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;

/**
 * A frame holding a tab taken out of the main window; closing it puts the tab back where it was.
 */
@SuppressWarnings("serial")
public class GuiDockableFrame extends JFrame {

	private final JTabbedPane source;
	private final int index;

	public GuiDockableFrame(String title, JTabbedPane source, int index) {
		super(title);
		this.source = source;
		this.index = index;
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				dock();
			}
		});
	}

	/**
	 * Puts the frame's content back into the tabbed pane at its former index (or last, if fewer
	 * tabs are left) and selects it.
	 */
	public void dock() {
		if (getContentPane().getComponentCount() == 0) {
			return;
		}
		Component c = getContentPane().getComponent(0);
		getContentPane().remove(c);
		int i = Math.min(index, source.getTabCount());
		source.insertTab(getTitle(), null, c, "[Double-click or shift-click to undock.]", i);
		source.setSelectedIndex(i);
	}
}
