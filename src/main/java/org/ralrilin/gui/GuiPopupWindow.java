/*
 * Opens popup content from the shared GUI context in its own always-on-top window, with a
 * save-as-SVG button below it. contextChanged reacts only when the event reports a popup as ready
 * and its parent has popup content. The window is then built later on the Swing event thread, and
 * any exception raised while building it goes to the controller. The button saves nothing itself:
 * it only sets the context's SVG save target.
 */
package org.ralrilin.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class GuiPopupWindow implements GuiContextListener
{
	private final GuiController controller;
	
	public GuiPopupWindow(GuiController controller)
	{
		this.controller = controller;
		// Registering here means every later context event reaches contextChanged.
		this.controller.getContext().addListener(this);
	}
	
	public void contextChanged(GuiContextEvent ev)
	{
		if (ev.popupReady() && ev.getParent().hasPopupContent())
		{
			final JComponent c = ev.getParent().getPopupContent();
			
			// Content can still be null even when hasPopupContent says there is some, and then no
			// window opens.
			if (c == null)
				return;
			
			SwingUtilities.invokeLater(new Runnable() {public void run(){
				try
				{
					// A component with no name gets the fixed fallback title.
					final JFrame window = new JFrame(((c.getName() != null) ? c.getName() : "Ralrilin data"));
					final Image icon = Toolkit.getDefaultToolkit().getImage(GuiController.class.getResource("ralrilin_icon.png"));
			        window.setIconImage(icon);
			        window.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

					JPanel panel = new JPanel();
					panel.setLayout(new BorderLayout());
					panel.add(c, BorderLayout.CENTER);
					JButton saveAsSVGbutton = new JButton(GuiActionFactory.get("sequenceSaveSVGas"));
					saveAsSVGbutton.addActionListener(makeActionListener(c));
					
					panel.add(saveAsSVGbutton, BorderLayout.SOUTH);
					
					window.getContentPane().add(panel);
					window.setAlwaysOnTop(true);
					
					Dimension d = c.getPreferredSize();
					Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
					
					// A zero preferred width or height gives a fixed 500x600 window. Otherwise the
					// window is capped only when the content is larger than the screen, at the
					// screen size minus 200 per side; for example, content of 2500x800 on a
					// 1920x1080 screen gives 1720x800.
					if (d.getWidth() != 0 && d.getHeight() != 0)
					{					
						if (d.getWidth() > screenSize.getWidth() || d.getHeight() > screenSize.getHeight())
						{
							window.setPreferredSize(new Dimension((int)Math.min(screenSize.getWidth() - 200, d.getWidth()), 
							                                      (int)Math.min(screenSize.getHeight() - 200, d.getHeight())));
						}
					}
					else
						window.setPreferredSize(new Dimension(500, 600));
					
					window.setLocationRelativeTo(controller.getWindow());
					window.pack();
					window.setVisible(true);
				}
				catch (Exception e)
				{
					controller.handleException(e);
				}
			}});
		}
	}
	
	private ActionListener makeActionListener(final JComponent c)
	{
		return new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// For a scroll pane the save target is the view inside its viewport, not the
				// scroll pane itself.
				if (c instanceof JScrollPane)
				{
					JScrollPane scroll = (JScrollPane)c;
					controller.getContext().setSVGsaveTarget((JComponent)scroll.getViewport().getView());
				}
				else
					controller.getContext().setSVGsaveTarget(c);
			}
		};
	}
}
