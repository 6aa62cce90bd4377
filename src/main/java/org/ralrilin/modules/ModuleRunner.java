package org.ralrilin.modules;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.swing.SwingWorker;

import org.ralrilin.data.binner.Bin;
import org.ralrilin.data.binner.BinPropertyFactory;
import org.ralrilin.data.binner.BinSet;
import org.ralrilin.data.binner.N4VectorMath;
import org.ralrilin.data.sequence.AnnotatedContig;
import org.ralrilin.data.tree.PhylogeneticTreeFactory;
import org.ralrilin.external.AlignmentFactory;
import org.ralrilin.external.AragornFactory;
import org.ralrilin.external.BBMapFactory;
import org.ralrilin.external.DiamondFactory;
import org.ralrilin.external.Factory;
import org.ralrilin.external.HMMFactory;
import org.ralrilin.external.ProdigalFactory;
import org.ralrilin.external.USearchFactory;
import org.ralrilin.gui.GuiAction;
import org.ralrilin.gui.GuiActionFactory;
import org.ralrilin.gui.GuiContext;
import org.ralrilin.gui.GuiContextEvent;
import org.ralrilin.gui.GuiController;
import org.ralrilin.project.Project;
import org.ralrilin.project.ProjectFactory;
import org.ralrilin.project.Sample;
import org.ralrilin.utils.SVGExporter;
import org.ralrilin.utils.Utils;

/**
 * Runs one GUI action in the background, chosen by the action's name. An action other than the
 * handled names ends as a no-op. Errors are logged and shown to the user, so the worker's result is
 * always null.
 */
public class ModuleRunner  extends SwingWorker<Void, Void>
{
    protected final GuiAction action;
    protected final GuiController controller;
    final protected GuiContext context;
    protected Project project;
    protected int[] updateTags;

    private BasicModule currentModule;

    protected long startTime;

    /**
     * Processes registered by buildProcess. They are destroyed before and after each module and
     * again in done(), so an external tool cannot outlive the module that started it.
     */
    protected final ArrayList<Process> runningProcesses;

    /**
     * @param write text message to be displayed in log window
     */
    public void print(String write) {
        Utils.LOG.log(Level.INFO, write);
    }
    /**
     * Reference to the controller that created this runner.
     * @return the controller
     */
    public GuiController getController() {
        return controller;
    }
    /**
     * A null action leaves controller, context and project null. doInBackground and done()
     * dereference them.
     */
    public ModuleRunner(GuiAction action)
    {
        this.action = action;
        if(action != null)
        {
            this.controller = action.getController();
            this.context = controller.getContext();
            this.project = context.getProject();
        }
        else
        {
            this.controller = null;
            this.context = null;
            this.project = null;
        }
        runningProcesses = new ArrayList<>();
    }
    /**
     * runs the work selected by the name of the <code>GuiAction</code>
     */
    @Override
    protected Void doInBackground() throws Exception {
        // Any exception is logged rather than rethrown, so a failing action still runs the finally
        // block and reports no result.
        try
        {
            startTime = System.currentTimeMillis();
            if("runPipelineModule".equals(action.getName()))
            {
                processModuleWrapperInterceptOptimize(context.getModule());
                return null;
            }
            if("runPipeline".equals(action.getName()))
            {
                // Modules run in project order. Cancellation is checked only between modules, so a
                // running module finishes or stops on its own.
                for(BasicModule m : project.getModules())
                {
                    if(this.isCancelled())
                        return null;
                    int status = m.validateStatus();
                    if(status != BasicModule.STATUS_SKIPPED)
                    {
                        processModuleWrapperInterceptOptimize(m);
                    }
                    else
                    {
                        print(String.format("Module \"%s\": Skipping...", m.getDescr()));
                    }
                }
                return null;
            }
            if("openProject".equals(action.getName()))
            {
                File projectFolder = GuiActionFactory.get("setProjectFileForLoad").getContentFile();
                if (projectFolder == null)
                    throw new Exception("No ralrilin folder provided to load project!");

                ProjectFactory projectFactory = new ProjectFactory(controller);
                projectFactory.initProject(projectFolder);
                return null;
            }
            if("saveProject".equals(action.getName()))
            {
                ProjectFactory projectFactory = new ProjectFactory(controller);
                projectFactory.saveProject();
                return null;
            }
            
            if("checkDependencies".equals(action.getName()))
            {
                checkDependencies();
            }
            return null;
        } catch (Exception e) {
            Utils.LOG.log(Level.WARNING, "Unexpected error while running pipeline:", e);
            controller.showError(e);
            return null;
        } 
        finally
        {
            // Always notify listeners and clear the active script and silencing, whether the
            // action returned, failed or was cancelled; a script started since stays active.
            context.fireContextEvent(GuiContextEvent.ALL_CHANGE);
            if(context.getActiveScript() == this)
                context.setActiveScript(null);
            context.setSilenced(false);
        }

    }
    @Override
    public void done()
    {
        // The elapsed milliseconds are shown in minutes. For example, 90000 ms prints "1.500
        // minutes".
        print(String.format("Total time used: %.3f minutes", (float)(System.currentTimeMillis() - startTime) / 60000));
        // done() comes later on the event thread, when another script may have started
        if(context.getActiveScript() == this)
            context.setActiveScript(null);
        for(Process p : runningProcesses)
        {
            if(p != null)
                p.destroy();
        }
    }
    /**
     * force the current module to return a status of skipped
     */
    public void skipModule()
    {
        // Throws if no module has started yet, since currentModule is only set in processModule.
        currentModule.setStatus(BasicModule.STATUS_SKIPPED);
    }
    /**
     * force the current module to return a status of canceled
     */
    public void cancelScript()
    {
        // Nothing to cancel before the first module starts.
        if(currentModule == null)
            return;
        currentModule.setStatus(BasicModule.STATUS_CANCELLED);
        Utils.LOG.log(Level.INFO, "Pipeline execution stopped by user.");
        // Interrupts the background thread so blocking calls in the module can end early.
        super.cancel(true);
        this.context.fireContextEvent(GuiContextEvent.MODULE_CHANGE);
    }
    
    private void processModuleWrapperInterceptOptimize(BasicModule module) throws Exception
    {
        // For BIN_N4 with optimization enabled, the weight sweep replaces the normal module run.
        // The module's own run() and loadData() are not called.
        if("BIN_N4".equals(module.getName()))
        {
            boolean optimize = module.getBoolean("setOptimizeN4covRelativeWeight");
            if(optimize)
            {
                // the module that a stop cancels
                currentModule = module;
                optimizeRelWeightCoverage(module);
                return;
            }
        }
        processModule(module);
    }
    private void processModule(BasicModule module)
    {
        // Kill leftovers from the previous module before this one can register new processes.
        for(Process p : runningProcesses)
        {
            if(p != null)
                p.destroy();
        }
        // Runner and context are set before run() so the module can start processes through
        // buildProcess.
        module.setRunner(this);
        context.setModule(module);

        print(String.format("Running \"%s\"...", module.getDescr()));
        currentModule = module;
        try
        {
            module.setStartTime(System.currentTimeMillis());
            module.run();
            module.setEndTime(System.currentTimeMillis());
            // loadData runs only after a successful run. On an exception, the end time stays unset
            // and the status becomes error (a module stopped by the user stays cancelled).
            module.loadData();
        }
        catch(Exception e)
        {
            // STATUS_ERROR, unless the user stopped the module (STATUS_CANCELLED), which may end
            // it in an interrupted wait; it stays cancelled then.
            if(module.getStatus() != BasicModule.STATUS_CANCELLED)
            {
                Utils.LOG.log(Level.SEVERE, "Module returned error:", e);
                module.setStatus(BasicModule.STATUS_ERROR);
            }
        }
        finally {
            for(Process p : runningProcesses)
            {
                if(p != null)
                    p.destroy();
            }
        }
    }
    
    private void optimizeRelWeightCoverage(BasicModule module) throws Exception
    {
        // Each contig gets 20 slots, one per trial index, so parallel trials store their binning
        // without overwriting each other.
        Sample s = module.getContext().getSample();
        for(AnnotatedContig c : s.getContigs())
        {
            c.setBinningWhileOptimizing(new Bin[20]);
        }
        
        N4VectorMath.initFastGaussionApproximations();
        
        int numberOfThreads = (Integer)GuiActionFactory.get("setProcessorsUsed").getContent();
    
        // The pool has a fixed size (core equals max), so the keep-alive time has no effect. Extra
        // trials wait in the unbounded queue.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(numberOfThreads, numberOfThreads, 10, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
        
        HashSet<Future> queued = new HashSet<>();
        for (int i=0; i<20; i++) {
            queued.add(executor.submit(new BinningTrial(controller, s, i)));
        }
        ArrayList<BinSet> completedResults = new ArrayList<>();
        // get() blocks until each trial ends. Trials catch their own errors and still return their
        // bin set, so every index contributes a result. HashSet order is unspecified, hence the
        // sort by name below. A stop interrupts the wait; the pool is shut down then too, and
        // trials that have not started are dropped.
        try {
            for (Future future : queued) {
                completedResults.add((BinSet)future.get());
            }
        } finally {
            executor.shutdownNow();
        }
        
        BinPropertyFactory propertyFactory = new BinPropertyFactory(module.getContext().getProject(), s);
        
        propertyFactory.computeBinset(completedResults);
        
        // Prints a tab-separated table. The first row holds the trial names (the weights),
        // followed by rows of high-quality, medium-quality and partial bin counts, one column per
        // trial.
        Collections.sort(completedResults, BinSet.sortBinsetsByName());
        StringBuilder b = new StringBuilder();
        for(BinSet s2 : completedResults)
            b.append(s2.getName()).append("\t");
        b.append("\n");
        for(BinSet s2 : completedResults)
            b.append(s2.getQuality().highQualityBins).append("\t");
        b.append("\n");
        for(BinSet s2 : completedResults)
            b.append(s2.getQuality().mediumQualityBins).append("\t");
        b.append("\n");
        for(BinSet s2 : completedResults)
            b.append(s2.getQuality().partialBins).append("\t");
        b.append("\n");
        
        print(b.toString());
    }
    
    /**
     * One trial of the coverage-weight sweep. It runs BIN_N4 and then BIN_COMBINED on a shared bin
     * set using weight index × 0.05.
     */
    public class BinningTrial implements Callable<BinSet>
    {
        private final ModuleFactory moduleFactory;
        private final Sample sample;
        private final BinSet binset;
        private final File tempFolder;
        private final File n4file;
        private final int index;
        private final float w;
        private final BasicModule binN4moduleTempl;
        private final BasicModule binOptimizerModuleTempl;


        public BinningTrial(GuiController controller,
                            Sample sample, 
                            int index) 
        {
            this.moduleFactory = new ModuleFactory(controller);
            this.index           = index;
            // Indices 0–19 give weights 0.00 to 0.95. For example, index 7 gives 0.35.
            this.w          = index * 0.05f;
            this.sample         = sample;
            this.binN4moduleTempl = ModuleFactory.getModule("BIN_N4");
            this.binN4moduleTempl.getContext().setProject(project);
            this.binN4moduleTempl.getContext().setSample(sample);

            this.binOptimizerModuleTempl = ModuleFactory.getModule("BIN_COMBINED");
            this.binOptimizerModuleTempl.getContext().setProject(project);
            this.binOptimizerModuleTempl.getContext().setSample(sample);

            this.n4file = (File)GuiActionFactory.get("fileContigN4vectors").getContentInContext(controller.getContext());
            this.tempFolder = GuiActionFactory.get("setTempFolder").getContentFile();

            // Locale.US keeps a dot as the decimal mark in the name, so index 7 is named "0.35" in
            // every locale. Sorting results by name depends on that.
            this.binset = new BinSet(sample, 
                                String.format(Locale.US, "%.2f", w),
                                false, 
                                false, 
                                index);
            this.binset.setIsOptimizerSet(true);
        }

        @Override
        public BinSet call()
        {
            try 
            {
                //we sort the n4 files to their worker name files - otherwise
                //multiple threads will interfere 
                File threadN4File = new File(tempFolder, n4file.getName() + "." + index);
                // A copy left by an earlier sweep with the same index is replaced.
                if (threadN4File.exists())
                    threadN4File.delete();
                Utils.copyFile(n4file, threadN4File);

                BinnerN4 binN4module = (BinnerN4)this.moduleFactory.makeModule(binN4moduleTempl, binN4moduleTempl.getContext());
                binN4module.setController(controller);
                binN4module.setForOptimize(true);
                binN4module.setRelWeightCov(w);
                // Both modules share one bin set. The optimizer works on what BIN_N4 produced, so
                // the run order matters.
                binN4module.setBinset(binset);
                binN4module.setN4file(threadN4File);

                BinnerHeuristic binOptimizerModule = (BinnerHeuristic)this.moduleFactory.makeModule(binOptimizerModuleTempl, binOptimizerModuleTempl.getContext());
                binOptimizerModule.setController(controller);
                binOptimizerModule.setOptimize(true);
                binOptimizerModule.setBinset(binset);

                binN4module.run();
                binOptimizerModule.run();
            } 
            catch (Exception e) 
            {
                // The bin set is returned even after an error, possibly incomplete, so the summary
                // table keeps a column for every trial.
                Utils.LOG.log(Level.INFO, String.format("Error while binning/optimizing \"%s\"!", binset.getName()), e);
            }
            return binset;
        }
    }
    
    /**
     * convenience function to build an external <code>Process</code> via a <code>String</code>
     * command list
     * @param exec command string to run
     * @return handle to new process
     * @throws Exception 
     */
    public Process buildProcess(String... exec) throws Exception
    {        
        return buildProcess(makeCmd(exec), true);
    }
    /**
     * convenience function to build an external <code>Process</code> via a <code>String</code>
     * command list, this does not writte the command to the log
     * @param exec command string to run
     * @return handle to new process
     * @throws Exception 
     */
    public Process buildProcessNoLog(String... exec) throws Exception
    {
        return buildProcess(makeCmd(exec), false);
    }
    /**
     * Builds and registers an external <code>Process</code>, this object will be destroyed
     * either at the beginning of each new script command, or when a script finishes
     * @param exec exec array as required by the run function of process
     * @return a new Process object from which to get stdout etc.
     * @throws Exception 
     */
    public Process buildProcess(ArrayList<String> exec, boolean logCmd) throws Exception
    {
        // A process that failed to start comes back null and is not registered.
        Process p = buildProcessStatic(exec, logCmd);
        if(p != null)
            runningProcesses.add(p);
        return p;
    }
    /**
     * Builds an external <code>Process</code> without registering it
     * @param exec exec array as required by the run function of process
     * @return a new Process object from which to get stdout etc., or null if it could not be started
     * @throws Exception 
     */
    public static Process buildProcessStatic(ArrayList<String> exec, boolean logCmd) throws Exception
    {
        if(logCmd)
        {
            StringBuilder b = new StringBuilder();
            for(int i =0; i < exec.size(); i++)
                b.append(exec.get(i)).append(" ");
            Utils.LOG.log(Level.INFO, b.toString());
        }
        
        Process process = null;
        try {
            // stderr stays separate from stdout so checkExternal can search either stream on its
            // own.
            ProcessBuilder processBuilder = new ProcessBuilder(exec);
            processBuilder.redirectErrorStream(false);
            process = processBuilder.start();
        }
        catch(Exception e)
        {
            // Start failures are logged and yield null instead of an exception.
            Utils.LOG.log(Level.WARNING, "Error running external program", e);
        }
        return process;
    }
    /**
     * Checks to see if optional or required dependencies are available.
     */
    public void checkDependencies()
    {
        // Each check has its own try block, so one missing tool does not stop the remaining
        // checks. All results are shown together in one dialog.
        StringBuilder dependencyMsg = new StringBuilder("\n--------------\nCore dependencies\n--------------\n");
        //check for presence of required prodigal binary
        try 
        {      
            Factory f = new ProdigalFactory(this);
            if(f.checkExternal())
                dependencyMsg.append("Prodigal: OK\n");
            else
                dependencyMsg.append("Prodigal: Error (No coding density prediction)\n");
        } 
        catch (Exception ex) 
        {
            dependencyMsg.append("Prodigal: Error (No coding density prediction)\n");
            Utils.LOG.log(Level.WARNING, "Prodigal: Error (No coding density prediction)", ex);
        }
        //check for diamond
        try 
        {
            
            Factory f = new DiamondFactory(this);
            if(f.checkExternal())
                dependencyMsg.append("Diamond: OK\n");
            else
                dependencyMsg.append("Diamond: ERROR (No annotation possible)\n");
            
        } 
        catch (Exception ex) 
        {
            dependencyMsg.append("Diamond: ERROR (No annotation possible)\n");
            Utils.LOG.log(Level.WARNING, "Diamond: ERROR (No annotation possible)\n", ex);
        }
        //check for HMMer
        try 
        {
            
            Factory f = new HMMFactory(this, null, 0);
            if(f.checkExternal())
                dependencyMsg.append("HMMER: OK\n");
            else
                dependencyMsg.append("HMMER: Error (No gene discovery possible)\n");
            
        } 
        catch (Exception ex) 
        {
            dependencyMsg.append("HMMER: Error (No gene discovery possible)\n");
            Utils.LOG.log(Level.WARNING, "HMMER: Error (No gene discovery possible)", ex);
        }
        //check for BBMap
        try
        {
            Factory f = new BBMapFactory(this, null); 
            if(f.checkExternal())
                    dependencyMsg.append("BBMap: OK\n");
            else
                    dependencyMsg.append("BBMap: Error (No read mapping possible)\n");
        } catch (Exception ex) 
        {
            dependencyMsg.append("BBMap (optional): Error (No read mapping possible)\n");
            Utils.LOG.log(Level.WARNING, "BBMap (optional): Error (No read mapping possible)", ex);
        }

        try
        {
            SVGExporter.getSVGplotter();
            dependencyMsg.append("Batik: OK\n");
        } 
        catch (Exception ex) 
        {
            dependencyMsg.append("Batik: ERROR (No SVG graphics export possible)\n");
            Utils.LOG.log(Level.WARNING, "Batik: ERROR (No SVG graphics export possible)\n", ex);
        }

        //check for optional aragorn binary
        try 
        {
            Factory f = new AragornFactory(this);
            if(f.checkExternal())
                dependencyMsg.append("Aragorn: OK\n");
            else
                dependencyMsg.append("Aragorn: Error (No tRNA prediction)\n");
        } 
        catch (Exception ex) 
        {
            dependencyMsg.append("Aragorn: Error (No tRNA prediction)\n");
            Utils.LOG.log(Level.WARNING, "Aragorn: Error (No tRNA prediction)", ex);
        }
        //check for MAFFT
        try 
        {
            Factory f = new AlignmentFactory(this);
            if(f.checkExternal())
                dependencyMsg.append("MAFFT: OK\n");
            else
                dependencyMsg.append("MAFFT: Error (No 16S gene alignment possible)\n");
        } 
        catch (Exception ex) 
        {
            dependencyMsg.append("MAFFT: Error (No 16S gene aligment)\n");
            Utils.LOG.log(Level.WARNING, "MAFFT: Error (No 16S gene aligment)", ex);
        }
        //check for fasttree
        try 
        {
            Factory f = new PhylogeneticTreeFactory(this);
            if(f.checkExternal())
                dependencyMsg.append("Fasttree: OK\n");
            else
                dependencyMsg.append("Fasttree: Error (No 16S gene tree creation)\n");
        } 
        catch (Exception ex) 
        {
            dependencyMsg.append("Fasttree: Error (No 16S gene tree creation)\n");
            Utils.LOG.log(Level.WARNING, "Fasttree: Error (No 16S gene tree creation)", ex);
        }
        //check for USearch
        try 
        {
            Factory f = new USearchFactory(this);
            if(f.checkExternal())
                dependencyMsg.append("USearch: OK\n");
            else
                dependencyMsg.append("USearch: Error (No gene treeing & chimera checking)\n");
        } 
        catch (Exception ex) 
        {
            dependencyMsg.append("USearch: Error (No gene treeing & chimera checking)\n");
            Utils.LOG.log(Level.WARNING, "USearch: Error (No gene treeing & chimera checking)", ex);
        }
        controller.showText("Dependencies", dependencyMsg.toString(), new Dimension(400,250));
    }
    /**
     * prefixes the binary name with the folder set by the given <code>GuiAction</code>, if any
     * @param exec our action name
     * @param defaultExec binary string
     * @return the exec corresponding to the action if it  is set
     */
    public String makeExec(String exec, String defaultExec)
    {
        File p = null;
        // Prefixes the binary only when the action exists and holds a folder. For example, folder
        // "tools" and "prodigal" give the absolute path of "tools", the separator, then
        // "prodigal". Otherwise defaultExec is returned unchanged.
        if(GuiActionFactory.get(exec) != null)
            p = GuiActionFactory.get(exec).getContentFile();
        if(p != null)
            defaultExec = p.getAbsolutePath() + File.separatorChar + defaultExec;
        return defaultExec;
    }
    /**
     * Check-method for whether external dependencies are present:
     * runs a minimal exec call and checks for responsive content
     * in stderr or stdout
     * @param exec command list to run
     * @param check string to check for in stderr or stdout upon success
     * @param useErrorStr if true check for String is in stderr
     * @return true if String <code>check</code> is in  either stderr/stdout of <code>exec</code>
     * @throws Exception 
     */
    public boolean checkExternal(ArrayList<String> exec, String check, boolean useErrorStr) throws Exception
    {
        // The process is registered, so it is destroyed with the others once the module or script
        // ends.
        Process p = buildProcess(exec, true);
        // A tool that can't be started is missing.
        if(p == null)
            return false;
        BufferedReader input = new BufferedReader(new InputStreamReader((useErrorStr ? p.getErrorStream() : p.getInputStream())));
        String L;
        System.out.println(exec);
        // Stops at the first line containing check. It returns false only after the stream ends,
        // which may wait until the process exits.
        while ((L = input.readLine()) != null) {
           if(L.contains(check))
               {System.out.println(L); return true;}

        }
        return false;
    }
    /**
     * process input cmd into an <code>ArrayList</code> so arbitrary length commands and arguments
     * can be made
     * @param cmd array of Strings to parse and make a command list out of
     * @return properly formatted command list
     */
    public ArrayList<String> makeCmd(String... cmd)
    {
        ArrayList<String> cmdArray = new ArrayList<>();
        // Null entries are dropped. Each other entry is one argument, as it is, so a path
        // containing a space stays one argument.
        for(String s : cmd){
            if(s!=null){
                cmdArray.add(s);
	       }
        }
        return cmdArray;
    }
}
