package org.ralrilin.gui;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;

import org.ralrilin.modules.BasicModule;
import org.ralrilin.project.Project;
import org.ralrilin.utils.FileFilter;

/**
 * An action of the program, loaded from actions.xml: a menu entry or button, a setting or a
 * module parameter (its content), a menu of other actions (its properties), or a list of options.
 * What is done when the action is performed is decided by the controller from the action's cmd.
 */
@SuppressWarnings("serial")
public class GuiAction extends AbstractAction {

	/**
	 * Tag i names content type i: 1 int, 2 index into the options, 3 double, 5 file, 6 folder, 7
	 * boolean, 8 boolean shown as a check box, 9 colour, 10 file in the project folder, 11 file in
	 * the output folder named after the sample ("%s"); others are text.
	 */
	public static final String[] TYPE_TAGS = {
		"text", "int", "option", "double", "pattern", "file", "folder",
		"boolean", "check", "color", "projectFile", "sampleFile"};

	public final String name;
	private final GuiController controller;
	private final String text;
	private final String cmd;
	private String textTemplate;
	private Object content;
	private Object defaultContent;
	private int contentType;
	private FileFilter fileFilter;
	private String question;
	private String answer;
	private Color color;
	private int isEnabledFlags;
	private final ArrayList<String> options = new ArrayList<String>();
	private final ArrayList<GuiAction> properties = new ArrayList<GuiAction>();

	public GuiAction(GuiController controller, String name, String text, ImageIcon icon, String descr, Integer mnemonic, KeyStroke accelerator, String cmd) {
		super(text, icon);
		this.controller = controller;
		this.name = name;
		this.text = text;
		this.cmd = cmd;
		putValue(Action.SHORT_DESCRIPTION, descr);
		putValue(Action.ACTION_COMMAND_KEY, cmd);
		if (mnemonic != null && mnemonic != 0) {
			putValue(Action.MNEMONIC_KEY, mnemonic);
		}
		if (accelerator != null) {
			putValue(Action.ACCELERATOR_KEY, accelerator);
		}
	}

	public String getName() {
		return name;
	}

	public String getCmd() {
		return cmd;
	}

	public GuiController getController() {
		return controller;
	}

	/**
	 * A copy made for a titled property stands for the shared action of the same name.
	 */
	private GuiAction getShared() {
		GuiAction shared = GuiActionFactory.get(name);
		return (shared == null) ? this : shared;
	}

	@Override
	public Object getValue(String key) {
		if (textTemplate != null && Action.NAME.equals(key)) {
			return String.format(textTemplate, getShared().getContentAsString());
		}
		return super.getValue(key);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (cmd == null) {
			getShared().actionPerformed(e);
		} else {
			controller.perform(this, e);
		}
	}

	@Override
	public boolean isEnabled() {
		if (cmd == null && getShared() != this) {
			return getShared().isEnabled();
		}
		if (!super.isEnabled()) {
			return false;
		}
		if (isEnabledFlags == 0 || controller == null) {
			return true;
		}
		return (controller.getContext().getFlags(null) & isEnabledFlags) == isEnabledFlags;
	}

	public void setIsEnabledFlags(int flags) {
		isEnabledFlags = flags;
	}

	public Object getContent() {
		return content;
	}

	/**
	 * Files are kept as their path. The action's name follows the content when its text holds a
	 * "%s", and the controller applies a changed choice to the context.
	 */
	public void setContent(Object content) {
		if (content instanceof File) {
			content = ((File) content).getAbsolutePath();
		}
		boolean changed = !Objects.equals(this.content, content);
		this.content = content;
		if (text != null && text.contains("%s")) {
			putValue(Action.NAME, String.format(text, getContentAsString()));
		}
		if (changed && controller != null) {
			controller.contentChanged(this);
		}
	}

	public void setContent(String content) {
		setContent((Object) content);
	}

	public void setContent(int content) {
		setContent(Integer.valueOf(content));
	}

	public void setContent(File content) {
		setContent((Object) content);
	}

	public String getContentAsString() {
		if (content == null) {
			return "";
		}
		if (contentType == 2 && content instanceof Integer && (Integer) content >= 0 && (Integer) content < options.size()) {
			return options.get((Integer) content);
		}
		if (content instanceof Double) {
			return String.format(Locale.US, "%.3g", (Double) content);
		}
		return content.toString();
	}

	public void setDefaultContent(Object defaultContent) {
		this.defaultContent = defaultContent;
	}

	/**
	 * Puts back the content that actions.xml gives.
	 */
	public void resetContent() {
		setContent(defaultContent);
	}

	public boolean hasDefaultValue() {
		return Objects.equals(content, defaultContent);
	}

	public int getContentType() {
		return contentType;
	}

	public void setContentType(int contentType) {
		this.contentType = contentType;
	}

	public boolean isFile() {
		return contentType == 5 || contentType == 6 || contentType == 10 || contentType == 11;
	}

	/**
	 * @return the content as a file, resolved in the controller's context
	 */
	public File getContentFile() {
		return (File) getContentInContext(controller == null ? null : controller.getContext());
	}

	/**
	 * Paths are resolved in the given context: a relative path against the project folder (type
	 * 10 and relative paths) or, for type 11, against the output folder with %1$s, %2$s and %3$s
	 * standing for the names of the context's sample, bin set and profile DB. Other content is returned as it is.
	 */
	public Object getContentInContext(GuiContext context) {
		if (!isFile()) {
			return content;
		}
		if (content == null || ((String) content).isEmpty()) {
			return null;
		}
		String path = (String) content;
		File file = new File(path);
		if (file.isAbsolute()) {
			return file;
		}
		Project project = (context == null) ? null : context.getProject();
		if (contentType == 11) {
			if (project == null || context.getSample() == null) {
				return null;
			}
			String binset = (context.getBinset() == null) ? "none" : context.getBinset().getName();
			String profileDB = (context.getProfileDB() == null) ? "none" : context.getProfileDB().getName();
			return new File(project.getOutputFolder(), String.format(path, context.getSample().getName(), binset, profileDB));
		}
		if (project != null) {
			return new File(project.getProjectFolder(), path);
		}
		return file.getAbsoluteFile();
	}

	public ArrayList<String> getOptions() {
		return options;
	}

	public ArrayList<GuiAction> getProperties() {
		return properties;
	}

	public void setTextTemplate(String textTemplate) {
		this.textTemplate = textTemplate;
	}

	public void setFileFilter(FileFilter fileFilter) {
		this.fileFilter = fileFilter;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public String getQuestion() {
		return question;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public String getAnswer() {
		return answer;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	/**
	 * Asks the user for this action's content, in the dialog that its type needs, with its
	 * question as the prompt.
	 *
	 * @return false if the user cancelled
	 */
	public boolean askContent() {
		String prompt = (question != null) ? question : (String) getValue(Action.NAME);
		java.awt.Component parent = (controller == null) ? null : controller.getWindow();
		switch (contentType) {
			case 5:
			case 6:
			case 10:
			case 11: {
				JFileChooser chooser = new JFileChooser();
				chooser.setDialogTitle(prompt);
				chooser.setFileSelectionMode(contentType == 6 ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
				if (fileFilter != null) {
					chooser.setFileFilter(fileFilter);
				}
				File current = getContentFile();
				if (current != null) {
					chooser.setSelectedFile(current);
				}
				if (chooser.showDialog(parent, "OK") != JFileChooser.APPROVE_OPTION) {
					return false;
				}
				File f = chooser.getSelectedFile();
				if (fileFilter != null && contentType != 6 && !fileFilter.accept(f)) {
					f = new File(f.getPath() + fileFilter.getEnding());
				}
				setContent(f);
				return true;
			}
			case 7:
			case 8: {
				int answer = JOptionPane.showConfirmDialog(parent, prompt, (String) getValue(Action.NAME), JOptionPane.YES_NO_CANCEL_OPTION);
				if (answer == JOptionPane.CANCEL_OPTION || answer == JOptionPane.CLOSED_OPTION) {
					return false;
				}
				setContent(Boolean.valueOf(answer == JOptionPane.YES_OPTION));
				return true;
			}
			case 9: {
				Color c = JColorChooser.showDialog(parent, prompt, (content instanceof Color) ? (Color) content : color);
				if (c == null) {
					return false;
				}
				setContent(c);
				return true;
			}
			case 2: {
				Object choice = JOptionPane.showInputDialog(parent, prompt, (String) getValue(Action.NAME), JOptionPane.QUESTION_MESSAGE, null, options.toArray(), getContentAsString());
				if (choice == null) {
					return false;
				}
				setContent(options.indexOf(choice));
				return true;
			}
			default: {
				String s = JOptionPane.showInputDialog(parent, prompt, (content == null) ? "" : content.toString());
				if (s == null) {
					return false;
				}
				GuiActionFactory factory = new GuiActionFactory(controller);
				setContent(factory.parseContentFromString(s.trim(), contentType));
				return true;
			}
		}
	}

	/**
	 * Adds an entry for each property: a sub menu for an action with properties of its own, one
	 * choice per option for an action with options, a check box for a boolean, else the action.
	 */
	public void fillMenu(JMenu menu) {
		for (GuiAction property : properties) {
			menu.add(makeMenuItem(property));
		}
	}

	private static JMenuItem makeMenuItem(final GuiAction property) {
		final GuiAction shared = property.getShared();
		if (!shared.getProperties().isEmpty()) {
			JMenu subMenu = new JMenu(property);
			shared.fillMenu(subMenu);
			subMenu.setEnabled(property.isEnabled());
			return subMenu;
		}
		if (shared.getContentType() == 2 && !shared.getOptions().isEmpty()) {
			JMenu subMenu = new JMenu(property);
			ButtonGroup group = new ButtonGroup();
			for (int i = 0; i < shared.getOptions().size(); i++) {
				final int index = i;
				JRadioButtonMenuItem item = new JRadioButtonMenuItem(shared.getOptions().get(i));
				item.setSelected(Integer.valueOf(i).equals(shared.getContent()));
				item.addActionListener(e -> shared.setContent(index));
				group.add(item);
				subMenu.add(item);
			}
			subMenu.setEnabled(property.isEnabled());
			return subMenu;
		}
		if (shared.getContentType() == 8) {
			final JCheckBoxMenuItem item = new JCheckBoxMenuItem((String) property.getValue(Action.NAME));
			item.setSelected(Boolean.TRUE.equals(shared.getContent()));
			item.addActionListener(e -> shared.setContent(Boolean.valueOf(item.isSelected())));
			item.setEnabled(property.isEnabled());
			return item;
		}
		JMenuItem item = new JMenuItem(property);
		item.setEnabled(property.isEnabled());
		return item;
	}

	/**
	 * The menu of a module: this action's own entries, then one entry per parameter of the module
	 * showing its value, which asks for a new value when chosen (only if editable).
	 */
	public void fillMenu(JMenu menu, BasicModule module, boolean editable) {
		fillMenu(menu);
		if (module == null) {
			return;
		}
		menu.addSeparator();
		for (final GuiAction parameter : module.getParameters()) {
			String descr = (String) parameter.getValue(Action.SHORT_DESCRIPTION);
			JMenuItem item = new JMenuItem(String.format("%s: %s", (descr != null) ? descr : parameter.getValue(Action.NAME), parameter.getContentAsString()));
			// performed through the controller, which shows a value that can't be read as an error
			item.addActionListener(parameter);
			item.setEnabled(editable);
			menu.add(item);
		}
	}
}
