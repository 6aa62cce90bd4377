/*
 * Loads GUI actions and module templates from an XML resource, applies saved values from a project
 * file, writes them back to XML and builds the menu bar. The first call to initFromXML with a null
 * file reads the bundled actions.xml, creates every GuiAction and fills the shared static ACTIONS
 * map and the module template hash. Later calls with a project file only find existing actions and
 * project modules by name and overwrite their content. Content is turned to and from text by a
 * type index into GuiAction.TYPE_TAGS, and parseContentFromString and makeContentElement mirror
 * each other per index. get, makeMenus and property lookup all depend on that first load having
 * run.
 */
package org.ralrilin.gui;

import java.awt.Color;
import java.awt.Event;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.logging.Level;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.ralrilin.external.XMLFactory;
import org.ralrilin.modules.BasicModule;
import org.ralrilin.modules.ModuleFactory;
import org.ralrilin.project.Project;
import org.ralrilin.utils.FileFilter;
import org.ralrilin.utils.Utils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class GuiActionFactory {

    /**
     * Static, so every factory instance and the static get share one registry; it stays null until
     * initFromXML runs with a null file, and insertion order follows the order of elements in
     * actions.xml.
     */
    private static LinkedHashMap<String, GuiAction> ACTIONS = null;
    private final GuiController controller;

    public GuiActionFactory(GuiController controller) {
        this.controller = controller;
    }

    /**
     * Returns null both before the registry is built and for an unknown name.
     */
    public static GuiAction get(String name) {
        if (ACTIONS != null) {
            return ACTIONS.get(name);
        }
        return null;
    }

    /**
     * A null file means first-time setup from the bundled resource; a non-null file only updates
     * actions and modules that already exist. Any exception, such as a malformed element, stops
     * the rest of the pass and is logged as a warning, so a partly filled registry can remain.
     */
    public void initFromXML(File xmlFile) {
        try {
            InputSource is;
            boolean initActions;
            if (xmlFile == null) {
                is = new InputSource(new InputStreamReader(GuiActionFactory.class.getResourceAsStream("actions.xml")));
                initActions = true;
                // Replaces the registry, so calling this again with null drops earlier actions and
                // rebuilds them all.
                ACTIONS = new LinkedHashMap<>();
            } else {
                is = new InputSource(new FileReader(xmlFile));
                // Project files create no actions; an action name that is not in the registry is
                // logged and skipped.
                initActions = false;
            }
            Document xmlDoc = XMLFactory.readXMLdocument(is);
            NodeList nodes = xmlDoc.getElementsByTagName("action");
            GuiAction action;
            for (int i = 0; i < nodes.getLength(); i++) {
                Element element = (Element) nodes.item(i);
                String name = element.getAttribute("name");
                if (initActions == true) {
                    // Actions are built in document order, so a property element can only point at
                    // an action defined earlier in the file.
                    action = initActionFromXML(name, (Element) nodes.item(i));
                    ACTIONS.put(action.getName(), action);
                } else {
                    action = ACTIONS.get(name);
                    if (action == null) {
                        Utils.LOG.log(Level.WARNING, String.format("Initialization error: No action named %s", name));
                        continue;
                    }
                }
                // Only the first content child is used; without one, the action keeps whatever
                // content it already has.
                if (element.getElementsByTagName("content").getLength() > 0) {
                    Element contentElement = (Element) element.getElementsByTagName("content").item(0);
                    parseActionContentFromXML(action, contentElement);
                    if (initActions == true) {
                        // The value read from the bundled file is recorded as the action's
                        // default, which is only done in first-time setup so project values never
                        // become defaults.
                        action.setDefaultContent(action.getContent());
                    }
                }
            }
            ModuleFactory moduleFactory = new ModuleFactory(controller);
            nodes = xmlDoc.getElementsByTagName("module");
            Project project = controller.getContext().getProject();
            for (int i = 0; i < nodes.getLength(); i++) {
                if (initActions == true) {
                    // In setup mode each module element becomes a template stored under its name
                    // in the shared ModuleFactory hash.
                    BasicModule module = moduleFactory.parseTemplateFromXML((Element) nodes.item(i));
                    ModuleFactory.getModuleHash().put(module.getName(), module);
                } else {
                    Element moduleElement = (Element) nodes.item(i);
                    String moduleDescr = moduleElement.getAttribute("name");
                    if (moduleDescr == null) {
                        Utils.LOG.log(Level.INFO, "Warning: parsed nameless module element in project file!");
                    } else {
                        // A project module is matched by comparing the element's name attribute
                        // with the module's description, and every matching module is updated, not
                        // only the first.
                        for (BasicModule M : project.getModules()) {
                            if (moduleDescr.equals(M.getDescr())) {
                                M.implementFromXML(moduleElement);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            Utils.LOG.log(Level.WARNING, e.getMessage(), e);
        }
    }

    /**
     * The text and cmd children are required: when either is missing, item(0) is null and the
     * resulting exception aborts the whole load. The other children are optional and leave their
     * defaults in place.
     */
    private GuiAction initActionFromXML(String name, Element element) throws Exception {
        String text = element.getElementsByTagName("text").item(0).getTextContent();
        String cmd = element.getElementsByTagName("cmd").item(0).getTextContent();
        ImageIcon icon = null;
        KeyStroke accelerator = null;
        Integer mnemonic = null;
        String descr = null;
        if (element.getElementsByTagName("descr").getLength() > 0) {
            descr = element.getElementsByTagName("descr").item(0).getTextContent();
        }
        if (element.getElementsByTagName("icon").getLength() > 0) {
            // The icon path is resolved as a class resource relative to GuiAction.
            icon = new ImageIcon(GuiAction.class.getResource(element.getElementsByTagName("icon").item(0).getTextContent()));
        }
        if (element.getElementsByTagName("mnemonic").getLength() > 0) {
            mnemonic = new Integer(element.getElementsByTagName("mnemonic").item(0).getTextContent());
        }
        if (element.getElementsByTagName("accelerator").getLength() > 0) {
            // The accelerator text is a numeric key code, always combined with the Ctrl modifier,
            // so for example 83 gives Ctrl plus key code 83.
            accelerator = KeyStroke.getKeyStroke(Integer.parseInt(element.getElementsByTagName("accelerator").item(0).getTextContent()), Event.CTRL_MASK);
        }
        GuiAction action = new GuiAction(controller, name, text, icon, descr, mnemonic, accelerator, cmd);
        if (element.getElementsByTagName("question").getLength() > 0) {
            action.setQuestion(element.getElementsByTagName("question").item(0).getTextContent());
        }
        // The answer defaults to the action's own name and is replaced only when an answer element
        // exists.
        action.setAnswer(action.name);
        if (element.getElementsByTagName("answer").getLength() > 0) {
            action.setAnswer(element.getElementsByTagName("answer").item(0).getTextContent());
        }
        if (element.getElementsByTagName("color").getLength() > 0) {
            Element colorElement = (Element) element.getElementsByTagName("color").item(0);
            int red = Integer.parseInt(colorElement.getAttribute("red"));
            int green = Integer.parseInt(colorElement.getAttribute("green"));
            int blue = Integer.parseInt(colorElement.getAttribute("blue"));
            action.setColor(new Color(red, green, blue));
        }
        // The presence of a disabled element alone disables the action; its text is ignored.
        if (element.getElementsByTagName("disabled").getLength() > 0) {
            action.setEnabled(false);
        }
        if (element.getElementsByTagName("content_option").getLength() > 0) {
            for (int i = 0; i < element.getElementsByTagName("content_option").getLength(); i++) {
                Element option = (Element) element.getElementsByTagName("content_option").item(i);
                action.getOptions().add(option.getTextContent());
            }
        }
        // The depends attribute is turned into enable flags by GuiContext, which decide when the
        // action counts as enabled.
        if (element.hasAttribute("depends")) {
            action.setIsEnabledFlags(GuiContext.createFlagsFromString(element.getAttribute("depends")));
        }
        NodeList propertyNodes = element.getElementsByTagName("property");
        for (int j = 0; j < propertyNodes.getLength(); j++) {
            Element propertyElement = (Element) propertyNodes.item(j);
            String propertyName = propertyElement.getAttribute("name");
            // An unknown property name is an error that stops initialization instead of being
            // skipped.
            GuiAction property = ACTIONS.get(propertyName);
            if (property == null) {
                throw new Exception(String.format("Initialization error for action %s: no property named %s", name, propertyName));
            }
            // With a title attribute, a fresh action is made that copies only the referenced
            // action's short description, with empty text, mnemonic 0 and the title as text
            // template; without it, the registered instance itself is shared as the property.
            if (propertyElement.hasAttribute("title")) {
                property = new GuiAction(controller, propertyName, "", null, (String)property.getValue(Action.SHORT_DESCRIPTION), 0, null, null);
                property.setTextTemplate(propertyElement.getAttribute("title"));
            }
            action.getProperties().add(property);
        }
        return action;
    }

    /**
     * The type is read first because it decides how the element's text is turned into a value.
     */
    public void parseActionContentFromXML(GuiAction action, Element contentElement) {
        int contentType = parseContentTypeFromXML(contentElement);
        action.setContentType(contentType);
        action.setContent(parseContentFromXML(contentElement, contentType));
        if (contentElement.hasAttribute("filefilter")) {
            action.setFileFilter(new FileFilter(contentElement.getAttribute("filefilter")));
        }
    }

    /**
     * Returns the index of the matching tag in GuiAction.TYPE_TAGS; a missing or unknown type
     * attribute gives 0, which the parsers treat as plain text.
     */
    public int parseContentTypeFromXML(Element contentElement) {
        String contentTypeStr = contentElement.getAttribute("type");
        for (int i = 0; i < GuiAction.TYPE_TAGS.length; i++) {
            if (GuiAction.TYPE_TAGS[i].equals(contentTypeStr)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * For colour, missing attributes give black; if red is present, green and blue must also parse
     * or an exception is thrown.
     */
    public Object parseContentFromXML(Element contentElement, int contentType) {
        String contentAsString = contentElement.getTextContent();
        // Colour content is stored in attributes rather than as text
        if (contentType == 9) {
            Object content;
            if (contentElement.hasAttribute("red")) {
                int red = Integer.parseInt(contentElement.getAttribute("red"));
                int green = Integer.parseInt(contentElement.getAttribute("green"));
                int blue = Integer.parseInt(contentElement.getAttribute("blue"));
                content = new Color(red, green, blue);
            } else {
                content = Color.BLACK;
            }
            return content;
        } else {
            return parseContentFromString(contentAsString, contentType);
        }
    }

    /**
     * Empty text always yields null whatever the type. For types 1 and 2, non-numeric text throws
     * NumberFormatException to the caller, unlike type 3, which recovers.
     */
    public Object parseContentFromString(String contentAsString, int contentType) {
        Object content;
        if (contentAsString.isEmpty() == true) {
            return null;
        }
        switch (contentType) {
            case 1:
            case 2: {
                content = new Integer(contentAsString);
                break;
            }
            case 3: {
                try {
                    // A value that cannot be parsed falls back to 0.
                    content = Utils.parseDouble(contentAsString);
                } catch (Exception E) {
                    Utils.LOG.log(Level.INFO, "Warning: Could not parse value from {0}", contentAsString);
                    content = Double.valueOf(0);
                }
                break;
            }
            case 5:
            case 6:
            case 10:
            case 11: {
                // Paths are stored with forward slashes and converted here to the platform
                // separator, so "data/in.txt" becomes "data\in.txt" on Windows.
                content = contentAsString.replace('/', File.separatorChar);
                break;
            }
            case 7:
            case 8: {
                // Boolean.valueOf gives true only for "true" in any case; any other text becomes
                // false.
                content = Boolean.valueOf(contentAsString);
                break;
            }
            default: {
                content = contentAsString;
            }
        }
        return content;
    }

    /**
     * Writes only parameter actions whose content is set and differs from the default, followed by
     * one element per module. The result is the file that initFromXML reads back in update mode.
     */
    public void saveActionsToXML(File xmlFile) throws Exception {
        Document document = XMLFactory.createEmptyXMLdocument();
        Element actionElement = document.createElement("actions");
        document.appendChild(actionElement);
        // A parameter shared by several modules is written once; it is marked as done even when it
        // was not written.
        HashSet<GuiAction> actionsDone = new HashSet<>();
        for (BasicModule module : controller.getContext().getProject().getModules()) {
            for (GuiAction P : module.getParameters()) {
                if (actionsDone.contains(P)) {
                    continue;
                }
                if ((P.getContent() != null) && (P.hasDefaultValue() == false)) {
                    Element element = makeXMLelement(P, "action", document);
                    actionElement.appendChild(element);
                }
                actionsDone.add(P);
            }
        }
        // Modules sharing a name are written once, from the first one in project order.
        HashSet<String> modulesDone = new HashSet<>();
        for (BasicModule module : controller.getContext().getProject().getModules()) {
            if (modulesDone.contains(module.getName())) {
                continue;
            }
            Element element = module.toXML(document);
            actionElement.appendChild(element);
            modulesDone.add(module.getName());
        }
        XMLFactory.writeXMLdocument(xmlFile, document);
    }

    /**
     * The name attribute is what initFromXML later uses to find the action again when the file is
     * loaded.
     */
    public Element makeXMLelement(GuiAction action, String tag, Document document) {
        Element actionElement = document.createElement(tag);
        actionElement.setAttribute("name", action.getName());
        actionElement.setAttribute("descr", (String) action.getValue(Action.SHORT_DESCRIPTION));
        Element contentElement = makeContentElement(document, action.getContentType(), action.getContent());
        actionElement.appendChild(contentElement);
        return actionElement;
    }

    /**
     * contentType indexes TYPE_TAGS directly, so it must lie within that array; null content still
     * gives an element with its type and empty text.
     */
    public Element makeContentElement(Document document, int contentType, Object content) {
        Element contentElement = document.createElement("content");
        String valueStr = "";
        if (content != null) {
            Integer i;
            Double x;
            File f;
            Boolean b;
            Color c;
            switch (contentType) {
                case 1:
                case 2: {
                    i = (Integer) content;
                    valueStr = i.toString();
                    break;
                }
                case 3: {
                    x = (Double) content;
                    // Scientific notation in Locale.US keeps a dot as the decimal point whatever
                    // the user's locale, for example 0.5 becomes "5.000000e-01".
                    valueStr = String.format(Locale.US, "%.6e", x);
                    break;
                }
                case 5:
                case 6:
                case 10:
                case 11: {
                    f = new File((String) content);
                    // Relative paths are resolved against the working directory, so saved files
                    // always hold absolute paths.
                    valueStr = f.getAbsolutePath();
                    break;
                }
                case 7:
                case 8: {
                    b = (Boolean) content;
                    valueStr = b.toString();
                    break;
                }
                case 9: {
                    c = (Color) content;
                    // Colour is stored in attributes and leaves the text empty, which
                    // parseContentFromXML expects for type 9.
                    contentElement.setAttribute("red", Integer.toString(c.getRed()));
                    contentElement.setAttribute("green", Integer.toString(c.getGreen()));
                    contentElement.setAttribute("blue", Integer.toString(c.getBlue()));
                    break;
                }
                default: {
                    valueStr = content.toString();
                }
            }
        }
        contentElement.setAttribute("type", GuiAction.TYPE_TAGS[contentType]);
        contentElement.setTextContent(valueStr);
        return contentElement;
    }

    /**
     * Needs the registry to be loaded and to hold menuFiles and menuView, whose fillMenu calls add
     * the items. Only the File menu gets the listener that refreshes enabled states when it opens.
     */
    public void makeMenus(JMenuBar bar) {
        JTextField tf = new JTextField();
        tf.getFont();
        JMenu fileMenu = new JMenu("File");
        fileMenu.setMnemonic(KeyEvent.VK_F);
        ACTIONS.get("menuFiles").fillMenu(fileMenu);
        bar.add(fileMenu);
        fileMenu.addMenuListener(makeMenuListener());
        fileMenu.setName("FILE");
        JMenu viewMenu = new JMenu("View");
        viewMenu.setMnemonic(KeyEvent.VK_V);
        ACTIONS.get("menuView").fillMenu(viewMenu);
        bar.add(viewMenu);
    }

    /**
     * On every opening of the menu, each item's enabled state is copied from its action, so
     * changes in the flags show up without updating items directly.
     */
    private MenuListener makeMenuListener() {
        return new MenuListener() {
            @Override
            public void menuSelected(MenuEvent e) {
                JMenu srcMenu = (JMenu) e.getSource();
                for (int i = 0; i < srcMenu.getItemCount(); i++) {
                    JMenuItem mi = srcMenu.getItem(i);
                    // Only one level of submenus is walked; items in deeper menus are not
                    // refreshed here.
                    if (mi instanceof JMenu) {
                        JMenu subMenu = (JMenu) mi;
                        for (int j = 0; j < subMenu.getItemCount(); j++) {
                            JMenuItem mj = subMenu.getItem(j);
                            if ((mj != null) && (mj.getAction() != null)) {
                                // Every action attached to a menu item is cast to GuiAction, so
                                // these menus may hold no other Action types.
                                GuiAction a = (GuiAction) mj.getAction();
                                mj.setEnabled(a.isEnabled());
                            }
                        }
                    } else if ((mi != null) && (mi.getAction() != null)) {
                        GuiAction a = (GuiAction) mi.getAction();
                        mi.setEnabled(a.isEnabled());
                    }
                }
            }

            @Override
            public void menuDeselected(MenuEvent e) {
            }

            @Override
            public void menuCanceled(MenuEvent e) {
            }
        };
    }
}
