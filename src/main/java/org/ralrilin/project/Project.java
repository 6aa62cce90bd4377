package org.ralrilin.project;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.logging.Level;

import org.ralrilin.data.binner.Bin;
import org.ralrilin.data.sequence.AnnotatedContig;
import org.ralrilin.external.HMMprofileDB;
import org.ralrilin.gui.GuiActionFactory;
import org.ralrilin.modules.BasicModule;
import org.ralrilin.utils.Utils;

/**
 * wrapper for data belonging to a project (e.g. set of samples)
 * provides access to contigs, bins, annotations
 */
public class Project {

    /**
     * Root of the project; the input, output, database and project-file locations are derived from
     * it anew on every call.
     */
    private final File projectFolder;
    private final ArrayList<Sample> samples;
    private final ArrayList<ReadSet> readSets;
    private final ArrayList<BasicModule> modules;
    private final ArrayList<HMMprofileDB> profileDBs;

    /**
     * constructor
     *
     * @param projectFolder
     */
    public Project(File projectFolder) {
        this.projectFolder = projectFolder;
        this.samples = new ArrayList<>();
        this.readSets = new ArrayList<>();
        // Every project starts with one read set for the relative file "assembly", so
        // getReadsetCount() is never below 1 and spawnReadSet also checks new files against this
        // entry.
        this.readSets.add(new ReadSet(new File("assembly")));
        this.modules = new ArrayList<>();
        this.profileDBs = new ArrayList<>();

        Utils.LOG.log(Level.INFO, "New project {0} instantiated.", this.getProjectFolder().getAbsolutePath());
    }

    public String getName() {
        return this.projectFolder.getName();
    }

    public ArrayList<BasicModule> getModules() {
        return this.modules;
    }

    public File getInputFolder() {
        return new File(this.projectFolder, "input");
    }

    public File getOutputFolder() {
        return new File(this.projectFolder, "output");
    }

    public File getProjectFile() {
        return new File(this.projectFolder, "ralrilin-project.xml");
    }

    public File getDatabaseFolder() {
        return new File(this.projectFolder, "databases");
    }

    /**
     * @param f query
     * @return true, if file is root folder of valid ralrilin project
     */
    public static boolean isRalriLinFolder(File f) {
        File dbFolder = new File(f, "databases");
        File inputFolder = new File(f, "input");
        // Only the "databases" and "input" subfolders must exist as directories; the output folder
        // and project file may be absent.
        return (dbFolder.exists() && dbFolder.isDirectory() && inputFolder.exists() && inputFolder.isDirectory());
    }

    /**
     * get module by name
     *
     * @param name
     * @param sample
     * @return null, if not found
     */
    public BasicModule getModuleByName(String name, Sample sample) {
        // Returns the first match in list order; a null sample matches modules of any sample.
        for (BasicModule m : this.modules) {
            if (sample != null) {
                // Compared by identity, not equals(), so only the same Sample object matches.
                if (m.getContext().getSample() != sample) {
                    continue;
                }
            }
            if (name.equals(m.getName())) {
                return m;
            }
        }
        return null;
    }

    /**
     * get bin by name
     *
     * @param binName
     * @return null, if not found
     */
    public Bin getBinByName(String binName) {
        // Samples are searched in insertion order; the first sample holding a bin of that name
        // wins.
        for (Sample s : this.samples) {
            Bin b = s.getBinByName(binName);
            if (b != null) {
                return b;
            }
        }
        Utils.LOG.log(Level.WARNING, "Project: bin not found: {0}", binName);
        return null;
    }

    /**
     * true, if contains module with given name
     *
     * @param name
     * @return
     */
    public boolean hasModule(String name) {
        for (BasicModule module : this.modules) {
            if (module.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the readsetCount
     */
    public int getReadsetCount() {
        return this.readSets.size();
    }

    /**
     * @return the readsets
     */
    public ArrayList<ReadSet> getReadSets() {
        return this.readSets;
    }

    /**
     * @return the samples
     */
    public ArrayList<Sample> getSamples() {
        return this.samples;
    }

    /**
     * @return the sampleCount
     */
    public int getSampleCount() {
        return this.samples.size();
    }

    /**
     * get the names of all samples, sorted
     *
     * @return list of samplenames
     */
    public ArrayList<String> getSampleNames() {
        // Builds a new list on each call, so callers may change it without touching the project.
        ArrayList<String> sampleNames = new ArrayList<>();

        // ... collect all sample names...
        for (Sample sample : this.samples) {
            sampleNames.add(sample.getName());
        }

        // Natural String order, which is case-sensitive: "B.fa" sorts before "a.fa".
        Collections.sort(sampleNames);
        return sampleNames;
    }

    /**
     * @return the projectFolder
     */
    public final File getProjectFolder() {
        return projectFolder;
    }

    /**
     * @return the profileDBs
     */
    public ArrayList<HMMprofileDB> getProfileDBs() {
        return profileDBs;
    }

    /**
     * @param filename
     * @return null, if not found
     */
    public HMMprofileDB getProfileDB(String filename) {
        if (filename == null) {
            return null;
        }

        // A DB matches on its file name, its absolute path or its own name; the first DB that
        // matches any of these wins.
        for (HMMprofileDB db : this.profileDBs) {
            if (db.getProfileFile().getName().equals(filename)) {
                return db;
            }
            if (db.getProfileFile().getAbsolutePath().equals(filename)) {
                return db;
            }
            if (db.getName().equals(filename)) {
                return db;
            }
        }
        Utils.LOG.log(Level.WARNING, "Project: ProfileDB \"{0}\" not found!", filename);
        return null;
    }

    /**
     * get profileDB to use for quality assessment...
     *
     * @return null if none available
     */
    public HMMprofileDB getDefaultprofileDB() {
        // use selected profile db file, if available and valid...
        File profileDBfile = GuiActionFactory.get("profileDBforQualityAssessment").getContentFile();
        HMMprofileDB profileDBforQualityAssessment = null;
        if (profileDBfile != null) {
            // Only the selected file's name is used for the lookup, so a DB from another folder
            // with the same file name also matches.
            profileDBforQualityAssessment = this.getProfileDB(profileDBfile.getName());
        }
        if (profileDBforQualityAssessment == null) {
            if (!this.getProfileDBs().isEmpty()) {
                // Falls back to the first DB in the list; ProjectFactory adds DBs in the sorted
                // order of the database folder.
                profileDBforQualityAssessment = this.getProfileDBs().get(0);
                Utils.LOG.log(Level.INFO, String.format("Warning: no HMM profile DB provided, selected \"%s\"", profileDBforQualityAssessment.getName()));
            } else {
                Utils.LOG.log(Level.INFO, "Warning: No profileDB available - skipping bin quality assessment!");
            }
        }
        return profileDBforQualityAssessment;
    }

    /**
     * find proper profileDB for profile model (the first one found that
     * contains the given profile)
     *
     * @param name
     * @return the profile db, or null if non found
     */
    public HMMprofileDB findProfileDBforProfile(String name) {
        for (HMMprofileDB db : this.profileDBs) {
            if (db.getProfiles().containsKey(name)) {
                return db;
            }
        }
        return null;
    }

    /**
     * create a readset.
     *
     * @param readFile read file to add
     * @param readMateFile mate file to add, can be null
     * @return the new readset
     * @throws Exception
     */
    public ReadSet spawnReadSet(File readFile, File readMateFile) throws Exception {
        // Checks run in this order and each failure throws before anything is added.
        if (readFile == null) {
            throw new Exception("Cannot add readset without file!");
        }
        // check if file is valid
        if (!Utils.isFileReady(readFile)) {
            throw new Exception("Read file is empty or does not exist!");
        }
        // check if file name is valid
        if (!Utils.isValidFileName(readFile.getAbsolutePath())) {
            throw new Exception("Read file name contains spaces or special characters!");
        }
        // reject duplicate readfile entries
        for (ReadSet set : this.readSets) {
            // File.equals compares paths, not file contents: a relative and an absolute path to
            // the same file count as different. A file already used as a mate file is also
            // rejected.
            if (set.getReadFile().equals(readFile) || readFile.equals(set.getReadMateFile())) {
                throw new Exception(String.format("Reads from file \"%s\" already exists in project!", readFile.getName()));
            }
        }
        /**
         * ready to add...
         */
        ReadSet readSet = new ReadSet(readFile);
        // A null mate file means single-end reads.
        readSet.setReadMateFile(readMateFile);
        this.readSets.add(readSet);

        return readSet;
    }

    /**
     * create a sample.
     *
     * @param contigFile the contig file to add
     * @return the new sample
     * @throws Exception
     */
    public Sample spawnSample(File contigFile) throws Exception {
        if (contigFile == null) {
            throw new Exception("Cannot add assembly without contig file!");
        }
        // check if file is valid
        if (!Utils.isFileReady(contigFile)) {
            throw new Exception("Assembly contig file is empty or does not exist!");
        }
        // check if file name is valid
        if (!Utils.isValidFileName(contigFile.getAbsolutePath())) {
            throw new Exception("Contig file name contains spaces or special characters!");
        }
        // reject duplicate contig entries
        if (this.getSampleNames().contains(contigFile.getName())) {
            throw new Exception(String.format("Assembly %s already exists in project!", contigFile.getName()));
        }
        /**
         * ready to add...
         */
        Sample sample = new Sample(contigFile);
        this.samples.add(sample);

        return sample;
    }

    /**
     * create a hmm profile database.
     *
     * @param hmmFile the hmm file to load
     * @return the new hmm database
     * @throws Exception
     */
    public HMMprofileDB spawnProfileDB(File hmmFile) throws Exception {
        if (hmmFile == null) {
            throw new Exception("Cannot add HMM profile DB without contigfile!");
        }
        // check if file is valid
        if (!Utils.isFileReady(hmmFile)) {
            throw new Exception("HMM profile DB file is empty or does not exist!");
        }
        // check if file name is valid
        if (!Utils.isValidFileName(hmmFile.getAbsolutePath())) {
            throw new Exception("HMM profile DB  file name contains spaces or special characters!");
        }
        // reject duplicate profile DB entries
        for (HMMprofileDB profileDB : this.profileDBs) {
            // Compared with the new file's name, not its path.
            if (profileDB.getName().equals(hmmFile.getName())) {
                throw new Exception(String.format("Profile DB %s already exists in project!", hmmFile.getName()));
            }
        }
        /**
         * ready to add...
         */
        HMMprofileDB profileDB = new HMMprofileDB(hmmFile);

        this.profileDBs.add(profileDB);

        return profileDB;
    }

    /**
     * get readset by name
     *
     * @param readsetName
     * @return the readset, or null if not found.
     */
    public ReadSet getReadSet(String readsetName) {
        if (readsetName == null) {
            return null;
        }

        for (ReadSet set : this.readSets) {
            if (readsetName.equals(set.getName())) {
                return set;
            }
        }
        return null;
    }

    /**
     * getSample by name
     *
     * @param samplename the name to match
     * @return the sample, or null if not found.
     */
    public Sample getSample(String samplename) {
        for (Sample sample : this.samples) {
            // Matches either the sample name (the contig file name) or the contig file's absolute
            // path.
            if (sample.getName().equals(samplename) || sample.getContigFile().getAbsolutePath().equals(samplename)) {
                return sample;
            }
        }

        return null;
    }

    public int getIndexOfSample(Sample sample) {
        // Returns -1 if the sample is not in the project; Sample does not override equals, so this
        // is an identity lookup.
        return this.samples.indexOf(sample);
    }

    /**
     * get java array list with all contigs added to the project
     *
     * @return list with all the contigs of all samples, ordered by sample name
     */
    public ArrayList<AnnotatedContig> getAllContigs() {

        // all contigs belonging to the project
        ArrayList<AnnotatedContig> all = new ArrayList<>();

        // Going through the sorted names gives the contigs in sample-name order, not in insertion
        // order.
        for (String samplename : this.getSampleNames()) {
            // for each sample:
            Sample sample = this.getSample(samplename);
            // A name with no matching sample, or a sample with no contig list, adds nothing.
            if (sample == null || sample.getContigs() == null) {
                continue;
            }
            all.addAll(sample.getContigs());
        }
        return all;
    }
}
