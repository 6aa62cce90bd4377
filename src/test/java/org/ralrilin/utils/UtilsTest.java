/*
 * Checks three helpers directly, without a window: attribute printing with the text-area log
 * handler, that interrupting a Multitasker ends the processes it started, and that a
 * ProcessMonitor leaves no child process running. The process tests list the JVM's child processes
 * before a start and treat any that appear afterwards as new, then wait for each of those to exit.
 */
package org.ralrilin.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.ralrilin.modules.BasicModule;
import org.ralrilin.modules.ModuleRunner;

/**
 * The helpers that the modules and the window rest on.
 */
public class UtilsTest {

	@TempDir
	File temp;

	@Test
	public void attributesPrintAndRecordsShowWithoutFurtherSetup() throws Exception {
		NodeWithAttributes node = new NodeWithAttributes("gene", null);
		node.addAttribute("name", "gene1");
		node.addAttribute("note", null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		node.print(new PrintStream(out, true));
		// Each name is padded to 20 columns. The null note prints nothing after its name, and no
		// newline follows the last entry.
		assertEquals(String.format("%-20sgene1\n%-20s", "name", "note"), out.toString());

		TextAreaLoggingHandler handler = new TextAreaLoggingHandler();
		handler.publish(new LogRecord(Level.INFO, "Mapping reads..."));
		// The handler's component is a scroll pane whose view is the text area holding the
		// published record.
		JTextArea area = (JTextArea) ((JScrollPane) handler.getComponent()).getViewport().getView();
		assertTrue(area.getText().contains("Mapping reads..."), area.getText());
	}

	@Test
	public void multitaskerStopsItsTasksWhenInterrupted() throws Exception {
		Multitasker multitasker = new Multitasker(null, new ModuleRunner(null), 2);
		ArrayList<ArrayList<String>> tasks = new ArrayList<>();
		ArrayList<File[]> results = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			tasks.add(new ArrayList<>(List.of("sleep", "60")));
			results.add(new File[]{new File(temp, "r" + i)});
		}
		multitasker.fillExecPool(tasks, results);
		List<ProcessHandle> before = ProcessHandle.current().children().toList();
		multitasker.start();
		List<ProcessHandle> started = newChildren(before);
		// Polls up to 300 times at 100 ms, 30 s in all, until both sleep processes exist, and only
		// then interrupts.
		for (int i = 0; i < 300 && started.size() < 2; i++) {
			Thread.sleep(100);
			started = newChildren(before);
		}
		assertEquals(2, started.size());
		multitasker.interrupt();
		multitasker.join();
		for (ProcessHandle child : started) {
			// Each sleep 60 must end within 10 s of join, or get throws TimeoutException and the
			// test fails.
			child.onExit().get(10, TimeUnit.SECONDS);
		}
	}

	@Test
	public void processMonitorEndsTheGrepOfItsPoll() throws Exception {
		// the word in the result's last line is on every line of the source, so grep has more to
		// write than the first match that the poll reads
		File source = new File(temp, "contigs.txt");
		Files.writeString(source.toPath(), "contig_two\n".repeat(20000));
		File result = new File(temp, "contigs.result");
		Files.writeString(result.toPath(), "contig_two 12\n");
		BasicModule module = new BasicModule("monitored");
		module.setRunner(new ModuleRunner(null));
		ProcessMonitor monitor = new ProcessMonitor(module, source, result);
		monitor.setProcess(new ProcessBuilder("sleep", "1").start());
		// Taken after sleep 1 has started, so only processes the monitor itself starts, such as
		// its grep, count as new.
		List<ProcessHandle> before = ProcessHandle.current().children().toList();
		monitor.start();
		monitor.join();
		for (ProcessHandle child : newChildren(before)) {
			child.onExit().get(10, TimeUnit.SECONDS);
		}
	}

	/** The child processes started since the list before was taken. */
	private static List<ProcessHandle> newChildren(List<ProcessHandle> before) {
		// children() lists direct children only; a process counts as new when it is absent from
		// before.
		return ProcessHandle.current().children().filter(h -> !before.contains(h)).toList();
	}
}
