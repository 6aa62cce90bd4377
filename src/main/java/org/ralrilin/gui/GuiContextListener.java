package org.ralrilin.gui;

/**
 * Listeners read the event's flags to decide what to reload or redraw.
 */
public interface GuiContextListener {
   // called when an event in the context happens; the listener
   // reacts appropriately
   void contextChanged(GuiContextEvent event);
}
