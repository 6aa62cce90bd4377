package org.ralrilin.project;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.logging.Level;

import org.ralrilin.data.binner.BinPropertyFactory;
import org.ralrilin.data.sequence.FastaFactory;
import org.ralrilin.data.sequence.FastqFactory;
import org.ralrilin.data.sequence.FastqSeq;
import org.ralrilin.external.HMMprofileDB;
import org.ralrilin.gui.GuiAction;
import org.ralrilin.gui.GuiActionFactory;
import org.ralrilin.gui.GuiController;
import org.ralrilin.modules.BasicModule;
import org.ralrilin.modules.ModuleFactory;
import org.ralrilin.utils.Utils;

public class ProjectFactory {

    private final GuiController controller;

    public ProjectFactory(GuiController controller) {
        this.controller = controller;
    }

    /**
     * parse input folder, create project etc.
     *
     * @param projectFolder the folder where to create the project
     * @throws Exception
     */
    public Project initProject(File projectFolder) throws Exception {
        // The log file is set before the Project is built, so its constructor's log line goes to
        // this project's logbook.
        Utils.setLogFile(new File(projectFolder, "ralrilin-logbook.txt"));

        Project project = new Project(projectFolder);

        Utils.LOG.log(Level.INFO, "Opening project from \"{0}\"...", projectFolder);

        /**
         * check if /input folder exists...
         */
        File inputFolder = project.getInputFolder();

        if (!inputFolder.exists()) {
            throw new Exception("Error: missing dir with input files \"" + inputFolder.getAbsolutePath() + "\"!");
        } else if (!inputFolder.isDirectory()) {
            throw new Exception("Error: missing dir with input files \"" + inputFolder.getAbsolutePath() + "\" (is not a dir)!");
        }

        /**
         * add input files: assemblies (fasta) and reads (fastq)
         */
        HashMap<File, FastqSeq> fastqFirstEntries = new HashMap<>();
        // ... check all files from input dir
        for (File f : Utils.listFilesSorted(inputFolder, 1)) {

            if (f.isDirectory()) {
                continue; // ignore dirs
            }

            // The fasta check comes first, so a file recognised as fasta is never treated as
            // reads.
            if (FastaFactory.isFastaFile(f)) {
                /**
                 * got assembly...
                 */
                Utils.LOG.log(Level.INFO, String.format("  Adding assembly from fasta file \"%s\" to project", f.getName()));

                Sample sample = project.spawnSample(f);
                // A sample already set in the context is kept; otherwise the first assembly found
                // becomes current.
                if (controller.getContext().getSample() == null) {
                    controller.getContext().setSample(sample);
                }
                continue;
            }

            // accept only recognized (optionally gzipped) fastq files as read files
            if (!(FastqFactory.isFastqFile(f) || FastqFactory.isGZippedFastqFile(f))) {
                continue;
            }
            // check whether this is a mates file (by checking current head entry against previous head entries)
            FastqFactory fastqFactory = new FastqFactory(f, FastqFactory.READ);
            FastqSeq seq = null;
            if (fastqFactory.hasNext()) {
                seq = fastqFactory.next();
            }
            fastqFactory.close();
            // A fastq file with no records is skipped without a message.
            if (seq == null) {
                continue;
            }
            boolean isMatesFile = false;
            // Mate detection: if "a_1.fq" and "a_2.fq" both start with read "r1", then "a_2.fq"
            // becomes the mate file of the "a_1.fq" read set. Mate files are not added to the map,
            // so they never take mates themselves.
            for (File prevFastqFile : fastqFirstEntries.keySet()) {
                if (seq.getName().equals(fastqFirstEntries.get(prevFastqFile).getName())) {
                    // already added
                    ReadSet set = project.getReadSet(prevFastqFile.getName());
                    set.setReadMateFile(f);
                    Utils.LOG.log(Level.INFO, String.format("  Adding mated reads from fastq file \"%s\" to reads from \"%s\"", f.getName(), prevFastqFile.getName()));
                    isMatesFile = true;
                    break;
                }
            }

            if (!isMatesFile) {
                // add as new readset
                fastqFirstEntries.put(f, seq);
                Utils.LOG.log(Level.INFO, String.format("  Adding readset from fastq file \"%s\" to project", f.getName()));
                // Can throw, for example on spaces in the file name, which aborts opening the
                // whole project.
                project.spawnReadSet(f, null);
            }
        }

        // make sure the input files are valid
        if (project.getSampleCount() == 0) {
            throw new Exception("Error: did not find asssembly (fasta) file in input folder \"" + inputFolder.getAbsolutePath() + "\"!");
        }

        /**
         * auto-detect databases:
         */
        File databaseFolder = project.getDatabaseFolder();
        if (databaseFolder.isDirectory()) {
            // ... add all database files
            for (File f : Utils.listFilesSorted(databaseFolder, 1)) {
                if (f.isDirectory()) {
                    continue; // ignore dirs
                }

                // Diamond DB: fasta file reference-genomes.faa
                if (f.getName().equals("reference-genomes.faa") && (GuiActionFactory.get("setDiamondDatabase").getContent() == null)) {
                    if (FastaFactory.isFastaFile(f) && FastaFactory.isTranslatedFasta(f)) {
                        GuiActionFactory.get("setDiamondDatabase").setContent(f);
                        continue;
                    }
                }

                // Taxonomy DB: file reference-taxonomy.txt
                if (f.getName().equals("reference-taxonomy.txt") && (GuiActionFactory.get("setTaxonomyFile").getContent() == null)) {
                    GuiActionFactory.get("setTaxonomyFile").setContent(f);
                    continue;
                }

                // HMM db file?
                BufferedReader fReader = new BufferedReader(new FileReader(f));
                String line;
                if ((line = fReader.readLine()) != null) {
                    if (line.startsWith("HMMER3/")) {
                        Utils.LOG.log(Level.INFO, String.format("Adding profile db from hmm file \"%s\" to project", f.getName()));
                        HMMprofileDB profileDB = project.spawnProfileDB(f);
                        // The first HMM DB found becomes the context default unless one is already
                        // set.
                        if (controller.getContext().getProfileDB() == null) {
                            controller.getContext().setProfileDB(profileDB);
                        }
                    }
                }
                fReader.close();
            }
        }

        /**
         * project done, assign it to the controller
         */
        this.controller.getContext().setProject(project);

        /**
         * init modules that exist for project
         */
        ModuleFactory moduleFactory = new ModuleFactory(this.controller);

        moduleFactory.addPipelineModulesToProject();

        // settings start from the defaults, not from the project opened before
        for (BasicModule module : project.getModules()) {
            for (GuiAction parameter : module.getParameters()) {
                parameter.resetContent();
            }
        }

        /**
         * load project file IF it exists
         */
        File projectFile = project.getProjectFile();

        // A missing or empty project file is skipped and the defaults stay in place.
        if (Utils.isFileReady(projectFile)) {
            GuiActionFactory actionFactory = new GuiActionFactory(this.controller);

            actionFactory.initFromXML(projectFile);
        }

        /**
         * create output folder, if doesnt exist
         */
        File outputFolder = project.getOutputFolder();

        // A newly created output folder holds no results, so no data loading is attempted.
        if (!outputFolder.exists()) {
            outputFolder.mkdir();
        } else if (!outputFolder.isDirectory()) {
            throw new Exception("Error: cannot create output dir - file already exists and is no dir!");
        } else {
            // output folder exists, so we can load existing data:
            for (BasicModule module : project.getModules()) {
                module.validateStatus();
                // Bin computation is off while each module loads and is switched back on
                // afterwards; bin compositions are computed once below, after all modules have
                // loaded.
                module.setDoBinComputation(false); // disabled while loading existing data
                module.loadData();
                module.setDoBinComputation(true);
            }

            // compute bin compositions for each sample:
            for (Sample sample : project.getSamples()) {
                BinPropertyFactory binPropertyFactory = new BinPropertyFactory(project, sample, true);

                Utils.LOG.log(Level.INFO, String.format("Sample \"%s\": Computing bin compositions...", sample.getName()));
                binPropertyFactory.makeSampleTaxonBinsets();
                binPropertyFactory.computeBinCompositions();
                Utils.LOG.log(Level.INFO, "  Computation completed.");
                Utils.LOG.log(Level.INFO, sample.getAutoBinSet().getQuality().toString());

                // project opened: set the active binset (auto bins, if any)
                GuiAction setBinsetAction = GuiActionFactory.get("setBinset");
                // With no auto bins, the unbinned binset is made active instead; the GUI action
                // gets the matching binset id.
                if (sample.getBinsets()[Sample.BINSET_ID_AUTOBINS].getBins().isEmpty()) {
                    // have got no autobins: so fallback to unbinned binset
                    controller.getContext().setBinset(sample.getBinsets()[Sample.BINSET_ID_UNBINNED], null);
                    setBinsetAction.setContent(Sample.BINSET_ID_UNBINNED);

                } else {
                    // got auto bins: use them
                    controller.getContext().setBinset(sample.getBinsets()[Sample.BINSET_ID_AUTOBINS], null);
                    setBinsetAction.setContent(Sample.BINSET_ID_AUTOBINS);
                }
            }
        }

        return project;
    }

    /**
     * save project settings to the project file
     */
    public void saveProject() throws Exception {

        Project project = this.controller.getContext().getProject();
        // Without an open project, saving does nothing.
        if (project == null) {
            return; // no project to save, so finish
        }

        File projectFile = this.controller.getContext().getProject().getProjectFile();

        GuiActionFactory actionFactory = new GuiActionFactory(this.controller);

        actionFactory.saveActionsToXML(projectFile);
    }

}
