package org.ralrilin.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.ralrilin.gui.modules.ModuleTable;
import org.ralrilin.modules.BasicModule;
import org.ralrilin.modules.ModuleRunner;
import org.ralrilin.utils.Utils;

/**
 * Starts the real main window for a test and carries out actions as the window's buttons do.
 */
public class GuiTesting {

	/** Warnings and errors logged since the window started. */
	public static final ArrayList<LogRecord> PROBLEMS = new ArrayList<LogRecord>();

	/** Every script that the windows started. */
	private static final List<ModuleRunner> RUNNERS = new CopyOnWriteArrayList<ModuleRunner>();

	static {
		Utils.LOG.addHandler(new Handler() {
			public void publish(LogRecord r) {
				if (r.getLevel().intValue() >= Level.WARNING.intValue() || r.getThrown() != null) {
					synchronized (PROBLEMS) {
						PROBLEMS.add(r);
					}
				}
			}
			public void flush() {
			}
			public void close() {
			}
		});
	}

	/** Records what Utils.LOG logs from its creation until it is closed. */
	public static class LogRecorder extends Handler {
		private final List<LogRecord> records = new ArrayList<LogRecord>();

		public LogRecorder() {
			Utils.LOG.addHandler(this);
		}

		public void publish(LogRecord r) {
			synchronized (records) {
				records.add(r);
			}
		}

		public List<LogRecord> records() {
			synchronized (records) {
				return new ArrayList<LogRecord>(records);
			}
		}

		public List<String> messages() {
			ArrayList<String> messages = new ArrayList<String>();
			for (LogRecord r : records()) {
				messages.add(r.getMessage());
			}
			return messages;
		}

		public void flush() {
		}

		public void close() {
			Utils.LOG.removeHandler(this);
		}
	}

	/** Closes every dialog that is showing. Call it on the event thread. */
	public static void closeDialogs() {
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing()) {
				w.dispose();
			}
		}
	}

	/** Starts a main window, after closing the dialogs that an earlier test left showing. */
	public static GuiController start() throws Exception {
		final GuiController[] controller = new GuiController[1];
		SwingUtilities.invokeAndWait(() -> {
			closeDialogs();
			controller[0] = new GuiController();
			controller[0].getContext().addListener(ev -> {
				if (controller[0].getContext().hasActiveScript()) {
					RUNNERS.add(controller[0].getContext().getActiveScript());
				}
			});
			controller[0].start();
		});
		return controller[0];
	}

	/** Performs the named action on the event thread, as a click on its button does. */
	public static void perform(String name) throws Exception {
		final GuiAction action = GuiActionFactory.get(name);
		SwingUtilities.invokeAndWait(() -> action.actionPerformed(new ActionEvent(action, ActionEvent.ACTION_PERFORMED, action.getCmd())));
	}

	/** Performs the named action later on the event thread, for actions that open dialogs. */
	public static void performLater(String name) {
		final GuiAction action = GuiActionFactory.get(name);
		SwingUtilities.invokeLater(() -> action.actionPerformed(new ActionEvent(action, ActionEvent.ACTION_PERFORMED, action.getCmd())));
	}

	/** Waits for a shown dialog holding a component of the given type. */
	public static <T extends Component> T waitForDialog(Class<T> type) throws Exception {
		for (int i = 0; i < 300; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && !find((Container) w, type).isEmpty()) {
					return find((Container) w, type).get(0);
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("No dialog with a " + type.getSimpleName());
	}

	/** Waits for a shown frame that the test accepts. */
	public static Frame waitForFrame(Predicate<Frame> wanted) throws Exception {
		for (int i = 0; i < 300; i++) {
			for (Frame f : Frame.getFrames()) {
				if (f.isShowing() && wanted.test(f)) {
					return f;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("No such frame");
	}

	/** Answers the next file chooser with the given file, or cancels it if the file is null. */
	public static void answerChooser(File file) throws Exception {
		JFileChooser chooser = waitForDialog(JFileChooser.class);
		SwingUtilities.invokeAndWait(() -> {
			if (file == null) {
				chooser.cancelSelection();
			} else {
				chooser.setSelectedFile(file);
				chooser.approveSelection();
			}
		});
	}

	/** Answers the next option dialog with the given value and returns its message. */
	public static Object answerOption(Object value) throws Exception {
		JOptionPane pane = waitForDialog(JOptionPane.class);
		Object message = pane.getMessage();
		SwingUtilities.invokeAndWait(() -> pane.setValue(value));
		return message;
	}

	/** Answers the next input dialog with the given value and returns its message. */
	public static Object answerInput(Object value) throws Exception {
		JOptionPane pane = waitForDialog(JOptionPane.class);
		Object message = pane.getMessage();
		SwingUtilities.invokeAndWait(() -> {
			pane.setInputValue(value);
			pane.setValue(JOptionPane.OK_OPTION);
		});
		return message;
	}

	/** Waits until every script (ModuleRunner) started so far has ended. */
	public static void waitForScript(GuiController controller) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
		});
		for (ModuleRunner runner : RUNNERS) {
			while (runner.getState() != SwingWorker.StateValue.DONE) {
				Thread.sleep(100);
			}
		}
		SwingUtilities.invokeAndWait(() -> {
		});
	}

	/** Waits until a project is open and its script has ended. */
	public static void waitForProject(GuiController controller) throws Exception {
		while (!controller.getContext().hasProject()) {
			Thread.sleep(100);
		}
		waitForScript(controller);
	}

	public static void openProject(GuiController controller, File folder) throws Exception {
		GuiActionFactory.get("setProjectFileForLoad").setContent(folder);
		perform("openProject");
		waitForScript(controller);
	}

	/** Clicks the sample's module in the module table and runs it with the toolbar's "Run module". */
	public static BasicModule runModule(GuiController controller, String name) throws Exception {
		BasicModule module = controller.getContext().getProject().getModuleByName(name, controller.getContext().getSample());
		ModuleTable table = find(controller.getMainPanel(), ModuleTable.class).get(0);
		SwingUtilities.invokeAndWait(() -> {
			int row = 0;
			while (table.getModuleAtRow(row) != module) {
				row++;
			}
			Rectangle cell = table.getCellRect(row, 0, true);
			for (int id : new int[]{MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
				table.dispatchEvent(new MouseEvent(table, id, 0, id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0,
						cell.x + 5, cell.y + 5, 1, false, MouseEvent.BUTTON1));
			}
		});
		assertEquals(module, controller.getContext().getModule());
		perform("runPipelineModule");
		waitForScript(controller);
		return module;
	}

	public static <T extends Component> ArrayList<T> find(Container root, Class<T> type) {
		ArrayList<T> found = new ArrayList<T>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(find((Container) c, type));
			}
		}
		return found;
	}
}
