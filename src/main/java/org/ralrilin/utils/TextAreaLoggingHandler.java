package org.ralrilin.utils;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Logging to a text area (JTextArea)
 * A JTextArea is used as the log output. All log output is written to that textarea.
 */
public class TextAreaLoggingHandler extends Handler {
	/**
	 * Reference to the text area
	 */
	private JTextArea target;
	
	/**
	 * Reference to the text area + scroll pane
	 */
	private JScrollPane targetScroll;

	
	/**
	 * Creates the text area and puts it into a scroll pane. Records are formatted by a
	 * SimpleFormatter until another formatter is set.
	 */
	public TextAreaLoggingHandler() {
		super();
		setFormatter(new SimpleFormatter());
		target = new JTextArea();
		// set the border for the text pane
		target.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		// A fixed-width font keeps the columns of formatted log lines aligned.
		target.setFont(new java.awt.Font("Courier", Font.PLAIN, 10));
		Dimension d = new Dimension(500, 600);

		// scroll pane
		targetScroll = new JScrollPane(target);
		// The same 500x600 size is used as maximum and preferred, so layouts that honour the
		// maximum won't stretch the log view.
		targetScroll.setMaximumSize(d);
		targetScroll.setPreferredSize(d);
	}
	
	/**
	 * Return a component that can show up in the UI (normally a scroll pane). A normal
	 * usage would look like this:
	 * <pre>
	 * TextAreaLoggingHandler h = new TextAreaLoggingHandler(); 
	 * Logger.getLogger("").addHandler(h);
	 * JPanel panel = new JPanel();
	 * panel.add(h.getComponent());
	 * </pre>
	 */
	public JComponent getComponent() {
		return targetScroll;
	}

	/**
	 * This Handler offers an reset() function to re-initialize the handler. It clears
	 * the text area.
	 */
	public void reset() {
		target.setText("");

		if (targetScroll.isVisible()) {
			// Scrolling to a 1x1 rectangle two pixels above the bottom brings the last line into
			// view. This is skipped while the pane is hidden.
			targetScroll.scrollRectToVisible(new Rectangle(0, target
					.getHeight() - 2, 1, 1));
		}
	}

	/**
	 * This function just appends the text to the text area.
	 */
	@Override
	public void publish(LogRecord lr) {
		try {
			// Locking on the text area keeps appends from concurrent logging threads from
			// interleaving in this handler.
			synchronized (target) {
				// Any exception or error from formatting or appending is swallowed, so a logging
				// call never fails here.
				target.append(getFormatter().format(lr));
				if (targetScroll.isVisible()) {
					targetScroll.scrollRectToVisible(new Rectangle(0, target
							.getHeight() - 2, 1, 1));
				}
			}
		} catch (Exception ex) {
		} catch (Error e) {
		}
	}

	/**
	 * The handler automatically publishes all data, hence flush() does not have any 
	 * functionality.
	 */
	@Override
	public void flush() {
	}

	/**
	 * The handler does not have to be closed.
	 */
	@Override
	public void close() throws SecurityException {
	}

}
