/*
 * Keeps a shared, insertion-ordered registry of module templates and turns templates into runnable
 * modules for a project's pipeline. parseTemplateFromXML builds a template from a module element,
 * resolving its parameter and provides entries to GuiAction objects. makeModule maps a template's
 * name to its concrete module class and copies the template's description, actions, project and
 * sample into it. addPipelineModulesToProject uses makeModule to queue the database module once
 * and every other template once per sample, then signals that the module structure changed.
 */
package org.ralrilin.modules;

import java.util.LinkedHashMap;
import java.util.logging.Level;

import org.ralrilin.gui.GuiAction;
import org.ralrilin.gui.GuiActionFactory;
import org.ralrilin.gui.GuiContext;
import org.ralrilin.gui.GuiContextEvent;
import org.ralrilin.gui.GuiController;
import org.ralrilin.project.Project;
import org.ralrilin.project.Sample;
import org.ralrilin.utils.Utils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ModuleFactory {

    /**
     * Static, so it is shared by all factory instances. getModuleHash returns the live map, so
     * whatever adds templates there changes what every factory builds, and iteration follows
     * insertion order.
     */
    private static final LinkedHashMap<String, BasicModule> MODULES = new LinkedHashMap<>();
    private final GuiController controller;

    public ModuleFactory(GuiController controller) {
        this.controller = controller;
    }

    public static BasicModule getModule(String name) {
        return MODULES.get(name);
    }

    public static LinkedHashMap<String, BasicModule> getModuleHash() {
        return MODULES;
    }
    
    public BasicModule parseTemplateFromXML(Element element) throws Exception {
        String name = element.getAttribute("name");
        BasicModule module = new BasicModule(name);
        // The element must contain at least one descr element, and only the first one is read.
        Element descrElement = (Element) element.getElementsByTagName("descr").item(0);
        module.setDescr(descrElement.getTextContent());
        // getElementsByTagName searches all descendants, not only direct children, so nested
        // parameter elements are collected as well.
        NodeList list = element.getElementsByTagName("parameter");
        for (int j = 0; j < list.getLength(); j++) {
            Element resourceElement = (Element) list.item(j);
            String resourceName = resourceElement.getAttribute("name");
            GuiAction action = GuiActionFactory.get(resourceName);
            // Every named resource must already be known to GuiActionFactory; the first unknown
            // name aborts the whole template with an exception.
            if (action == null) {
                throw new Exception(String.format("Initialization error for module %s: No property named %s found!", name, resourceName));
            }
            module.getParameters().add(action);
        }
        list = element.getElementsByTagName("provides");
        for (int j = 0; j < list.getLength(); j++) {
            Element resourceElement = (Element) list.item(j);
            String resourceName = resourceElement.getAttribute("name");
            GuiAction action = GuiActionFactory.get(resourceName);
            if (action == null) {
                throw new Exception(String.format("Initialization error for module %s: No property named %s found!", name, resourceName));
            }
            // provides entries fill the outputs list in the same way that parameter entries fill
            // parameters.
            module.getOutputs().add(action);
        }
        return module;
    }

    public void addPipelineModulesToProject() throws Exception {
        Project project = controller.getContext().getProject();
        // Without an open project nothing is added and no event is fired.
        if (project == null) {
            return;
        }
        Utils.LOG.log(Level.INFO, "Creating pipeline for project...");
        // The registry must hold a CREATE_DIAMOND_DATABASE template. That module is added first
        // and once per project, with only the project set on its context.
        BasicModule updateDatabasesModule = MODULES.get("CREATE_DIAMOND_DATABASE");
        updateDatabasesModule.getContext().setProject(project);
        BasicModule updateDatabasesImpl = makeModule(MODULES.get(updateDatabasesModule.getName()), updateDatabasesModule.getContext());
        updateDatabasesImpl.setController(controller);
        project.getModules().add(updateDatabasesImpl);
        Utils.LOG.log(Level.INFO, String.format("  Adding module \"%s\" to pipeline:", updateDatabasesImpl.descr));

        for (Sample sample : project.getSamples()) {
            // Every other template is instantiated once per sample in registry order, so 3 samples
            // and 5 other templates give 1 + 15 modules.
            for (BasicModule templ : MODULES.values()) {
                if ("CREATE_DIAMOND_DATABASE".equals(templ.getName())) {
                    continue;
                }
                // The template's own context is overwritten for each sample. makeModule copies the
                // project and sample out of it straight away, so each module keeps the sample that
                // was current when it was created.
                templ.getContext().setProject(project);
                templ.getContext().setSample(sample);
                BasicModule impl = makeModule(MODULES.get(templ.getName()), templ.getContext());
                impl.setController(controller);
                project.getModules().add(impl);
                Utils.LOG.log(Level.INFO, String.format("  Adding module \"%s\" to pipeline:", impl.descr));
            }
        }
        // Note: context changed (modules added to pipeline).
        controller.getContext().fireContextEvent(GuiContextEvent.MODULE_STRUCTURE_CHANGE);
    }

    /**
     * The context argument is only checked for null; the project and sample copied into the new
     * module come from the template's context.
     */
    public BasicModule makeModule(BasicModule template, GuiContext context) throws Exception {
        if (template == null) {
            throw new Exception("Module not found!");
        }
        String name = template.getName();
        BasicModule m = null;
        // Names are matched exactly. A name missing from this chain, including one from a template
        // parsed from XML, ends in the No implementation exception below.
        if ("COMPUTE_CONTIG_PROPERTIES".equals(name)) {
            m = new ContigSeqPropertyMaker(name);
        } else if ("CREATE_DIAMOND_DATABASE".equals(name)) {
            m = new DatabaseMaker(name);
        } else if ("COMPUTE_CONTIG_TAXON_DISTRO".equals(name)) {
            m = new ContigTaxonomyMaker(name);
        } else if ("PREDICT_TRNAS".equals(name)) {
            m = new ContigTransferRNAfinder(name);
        } else if ("SIX_FRAME_PROFILE_SEARCH".equals(name)) {
            m = new ContigHMMProfileScan(name);
        } else if ("COMPUTE_N4".equals(name)) {
            m = new N4Computer(name);
        } else if ("BIN_N4".equals(name)) {
            m = new BinnerN4(name);
            
        } else if ("BIN_POLISHER".equals(name)) {
            m = new BinnerPolisher(name);
        } else if ("BIN_MANIPULATOR".equals(name)) {
            m = new BinFinalizer(name);

        } else if ("MAP_READS_TO_CONTIGS".equals(name)) {
            m = new ReadToContigMapper(name);
        } else if ("BIN_COMBINED".equals(name)) {
            m = new BinnerHeuristic(name);
        } else if ("MAKE_GENE_TREE".equals(name)) {
            m = new TreeMaker(name);
        } else if ("BIN_EXPORTER".equals(name)) {
            m = new BinSetExporter(name);
            
        }

        if (m == null) {
            throw new Exception("No implementation of " + name);
        }
        m.descr = template.descr;
        // Start and end times both begin at creation, and the module starts out scheduled.
        m.startTime = System.currentTimeMillis();
        m.endTime = System.currentTimeMillis();
        m.status = BasicModule.STATUS_SCHEDULED;
        m.controller = controller;
        if (context != null) {
            m.context.setProject(template.context.getProject());
            m.context.setSample(template.context.getSample());
        }
        // The template's GuiAction objects themselves are added to the new module's lists.
        for (GuiAction a : template.outputs) {
            m.outputs.add(a);
        }
        for (GuiAction a : template.parameters) {
            m.parameters.add(a);
        }
        // postInit runs last so that it sees the copied description, context, outputs and
        // parameters.
        m.postInit();
        return m;
    }
}
