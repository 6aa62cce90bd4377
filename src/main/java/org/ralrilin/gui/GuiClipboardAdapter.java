package org.ralrilin.gui;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTable;

/**
 * Puts the selected rows of a table on the system clipboard on Ctrl+C: the cells tab-separated,
 * one line per row.
 */
public class GuiClipboardAdapter extends KeyAdapter {

	private final JTable table;

	public GuiClipboardAdapter(JTable table) {
		this.table = table;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_C && e.isControlDown()) {
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(getSelectedRowsAsText()), null);
			// the table's own copy binding would replace these rows
			e.consume();
		}
	}

	public String getSelectedRowsAsText() {
		StringBuilder b = new StringBuilder();
		for (int row : table.getSelectedRows()) {
			for (int col = 0; col < table.getColumnCount(); col++) {
				if (col > 0) {
					b.append('\t');
				}
				Object value = table.getValueAt(row, col);
				b.append(value == null ? "" : value.toString());
			}
			b.append('\n');
		}
		return b.toString();
	}
}
