package org.ralrilin.external;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ralrilin.data.sequence.FastaSeq;
import org.ralrilin.modules.ModuleRunner;
import org.ralrilin.utils.Utils;

/**
 *
 * Specialization of Factory that deals with HMM database and
 * results
 */
public class HMMFactory extends Factory implements Iterator<BlastResult> {

    /**
     * Stockholm file formats
     */
    private static final Pattern pStockholmHeader = Pattern.compile("#=GS (\\S+) (.+)");
    
    /**
     * HMM output file formats
     */
    private static final Pattern pNewQuery=Pattern.compile("Query:\\s+(\\S+)\\s+\\[[ML]=(\\d+)\\]");
    /**
     * Capture groups: 1 is the domain number, 2 the score, 3 the E-value after one skipped numeric
     * column, and 4-5 the first coordinate pair. 6-7 are the pair after the two-character bound
     * marker. The fourth numeric column and everything after group 7 are not captured. lookingAt
     * needs leading whitespace, so the "#" column header row never matches.
     */
    private static final Pattern pModelHitSpecs=Pattern.compile("\\s+(\\d+)\\s+\\S\\s+([\\d\\.\\,\\-]+)\\s+[\\d\\.\\,]+\\s+([\\d\\.\\,\\-\\+eE]+)\\s+[\\d\\.\\,\\-\\+eE]+\\s+(\\d+)\\s+(\\d+)\\s+\\S\\S\\s+(\\d+)\\s+(\\d+)");
    private static final Pattern pModelHeader=Pattern.compile(">>\\s+(\\S+)");
    private static final Pattern pModelAlignmentHitHeader=Pattern.compile("\\s+==\\s+domain\\s+(\\d+)");

    /**
     * For nhmmer hit rows, group 1 is the score and group 2 the E-value after one skipped column.
     * Groups 3-4 are the first coordinate pair. The second pair is skipped, and groups 5-6 are the
     * pair after the second bound marker. Group 7 follows the third marker and is captured but
     * never read.
     */
    private static final Pattern pNHMMerModelHitSpecs=Pattern.compile("\\s+\\S\\s+([\\d\\.\\,\\-]+)\\s+[\\d\\.\\,\\-]+\\s+([\\d\\.\\,\\-\\+eE]+)\\s+(\\d+)\\s+(\\d+)\\s+\\S\\S\\s+\\d+\\s+\\d+\\s+\\S\\S\\s+(\\d+)\\s+(\\d+)\\s+\\S\\S\\s+(\\d+)\\s+");

    public static final int NONE = 0;
    public static final int ALIGN = 3;
    public static final int CONVERT = 1;
    /**
     * mode for hmmscan
     */
    public static final int MODE_HMM_SCAN = 1;
    /**
     * mode for hmmsearch
     */
    public static final int MODE_HMM_SEARCH = 2;
    /**
     * mode for nhmmer
     */
    public static final int MODE_NHMMER = 3;
    /**
     * profile file
     */
    private File profileFile;
    /**
     * pipe created if hmmfactory is in iterating mode
     */
    private BufferedReader reader;
    /**
     *  evalue threshold
     */
    private double eValue = 1e-25;
    /**
     * other than evalue options
     */
    private String additionalOptions = "";
    /**
     * result currently iterated
     */
    private BlastResult currentResult;
    /**
     * hit currently parsed as a single-hit result
     */
    private BlastHit currentHit;
    /**
     * mode of the factory
     */
    private final int mode;
    /**
     * the next hit ID
     */
    private String currentHitID = null;
    /**
     * the line after last hit
     */
    private String currentLine = null;
    /**
     * the length of the current hit
     */
    private int currentHitLength = 0;
    /**
     * how many processors to use (program default if 0) 
     */
    private int processorsUsed = 0;
    

    /**
     * create a new Factory around a Module
     *
     * @param owner the owning module
     * @param profileFile the database/profile file to use
     * @param mode MODE_HMM_SCAN or MODE_HMM_SEARCH
     */
    public HMMFactory(ModuleRunner owner, File profileFile, int mode) {
        super(owner);
        // Stored without any hmmpress extension. This constructor is the only one that sets
        // profileFile and an owning runner.
        this.profileFile = correctProfileFileName(profileFile);
        this.mode = mode;
    }

    /**
     * create a new Factory around an external HMM result
     *
     * @param inputFile the text file containing an HMM result
     * @param mode parser mode
     * @throws Exception if a problem occurs with the input file
     */
    public HMMFactory(File inputFile, int mode) throws Exception {
        // Parsing-only instances have no runner, so the methods that call runner directly fail on
        // them.
        super(null);
        reader=new BufferedReader(new FileReader(inputFile));
        this.mode = mode;
    }
    /**
     * create a new Factory around an external HMM result
     * @param reader buffered reader for the result
     * @param mode parser mode
     * @throws Exception if a problem occurs with the input reader
     */
    public HMMFactory(BufferedReader reader, int mode) throws Exception {
        super(null);
        this.reader=reader;
        this.mode = mode;
    }
    /**
     * test if an HHM database file has been updated/is finished being written
     * @return true if the database file is ready; otherwise, false
     */
    public boolean isProfileDBready(){
        // The ".h3f" file is one of those hmmpress writes, so its readiness stands for the pressed
        // database.
        File f=new File(profileFile.getAbsolutePath()+".h3f");        
        return Utils.isFileReady(f);
    }    

    /**
     * correct profile file name given with one of the hmmpress extensions
     * @param profileFile input profile file
     * @return cleaned-up profile file name without the h3* extensions
     */
    public static File correctProfileFileName(File profileFile){
        if (profileFile==null){
            return null;
        }
        
        //there is some confusion if the database is called with the h3f (or similar)
        //extensions; just remove these extensions if present
        if (profileFile.getName().endsWith("h3f")){
            // E.g. "db.hmm.h3f" becomes "db.hmm". The hmmpress-generated files are then found by
            // adding their extensions back.
            profileFile=new File(profileFile.getAbsolutePath().replaceAll("\\.h3f",""));
        }
        if (profileFile.getName().endsWith("h3i")){
            profileFile=new File(profileFile.getAbsolutePath().replaceAll("\\.h3i",""));
        }
        if (profileFile.getName().endsWith("h3m")){
            profileFile=new File(profileFile.getAbsolutePath().replaceAll("\\.h3m",""));
        }
        if (profileFile.getName().endsWith("h3p")){
            profileFile=new File(profileFile.getAbsolutePath().replaceAll("\\.h3p",""));
        }
        
        return profileFile;
    }

    /**
     * set maximum allowed evalue
     *
     * @param eValue new maximum
     */
    public void setEvalue(double eValue) {
        this.eValue = eValue;
    }

    /**
     * add any parameter other than the evalue threshold
     *
     * @param additionalOptions options given by the user of the hmm commands
     */
    public void setAdditionalOptions(String additionalOptions) {
        this.additionalOptions = additionalOptions;
    }

    /**
     * set the number of processors to request
     * @param processorsUsed number of cores to request
     */
    
    public void setProcessorsUsed(int processorsUsed){
        this.processorsUsed = processorsUsed;
    }
    

    /**
     * load the profile definition file and return the names of all profiles
     *
     * @param db map where database internal names are to be linked to
     * database entries
     * @return true if the profile entries are proteins; throw an
     * exception if unable to read file or parse data
     * in database
     */
    public boolean loadPfamProfiles(HashMap<String, HMMProfile> db) throws Exception {
        db.clear();
        BufferedReader dbReader = new BufferedReader(new FileReader(profileFile));
        String L;
        //the profile entry under construction
        HMMProfile current = null;
        //the name of the current profile
        String name;
        //are the entries proteins?
        boolean translated = true;
        // Lines before the first NAME or after a "//" are ignored. A repeated NAME replaces the
        // earlier entry in db.
        while ((L = dbReader.readLine()) != null) {
            if (L.startsWith("NAME  ")) {
                name = L.replaceFirst("NAME  ", "");
                current = new HMMProfile(name);
                db.put(name, current);
            } else if (current != null) {
                if (L.startsWith("ALPH  ")) {
                    // The result reflects the last ALPH line read. It stays true if the file has
                    // none.
                    translated = L.endsWith("amino");
                } else if (L.startsWith("LENG  ")) {
                    // A non-integer LENG value throws and aborts the whole load.
                    int length = Integer.parseInt(L.replaceFirst("LENG  ", ""));
                    current.setLength(length);
                } else if (L.startsWith("ACC   ")) {
                    current.setPfamAccession(L.replaceFirst("ACC   ", ""));
                } else if (L.startsWith("DESC  ")) {
                    current.setDescr(L.replaceFirst("DESC  ", ""));
                } else if (L.startsWith("//")) {
                    current = null;
                }
            }
        }
        dbReader.close();
        return translated;
    }

    /**
     * run hmmscan
     *
     * @param queryFile input containing the queries
     * @param outputFile where hmm output should go
     * @param withAlign if true, the output file contains the full output and the
     * tabular output goes to &lt;outputFile&gt;.tbl; otherwise the output file
     * only contains the tabular output
     * @return a pipe reader with the output of the process if no output file is
     * given; otherwise null
     * @throws Exception if the process cannot be run
     */
    public BufferedReader hmmScan(File queryFile, File outputFile,boolean withAlign) throws Exception {

        Process p;
        if (runner != null) {
            p = runner.buildProcess(makeHMMexec("hmmscan", queryFile, outputFile,withAlign), true);
        } else {
            p = ModuleRunner.buildProcessStatic(makeHMMexec("hmmscan", queryFile, outputFile,withAlign), true);
        }
        // With no output file, the live pipe is returned and the caller must drain it. Otherwise
        // stdout is read to the end so the method returns only after the program exits.
        BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
        if (outputFile == null) {
            return input;
        } else {
            String line;
            //wait for completion
            while ((line = input.readLine()) != null) {
                Utils.LOG.log(Level.INFO, line);
            }
            input.close();
            return null;
        }

    }

    /**
     * run hmmsearch
     *
     * @param queryFile input containing the queries
     * @param outputFile where hmm output should go
     * @param withAlign if true, the output file contains the full output and the
     * tabular output goes to &lt;outputFile&gt;.tbl; otherwise the output file
     * only contains the tabular output
     * @return a pipe reader with the output of the process if no output file is
     * given; otherwise null
     * @throws Exception if the process cannot be run
     */
    public BufferedReader hmmSearch(File queryFile, File outputFile,boolean withAlign) throws Exception {
        Process p;
        if (runner != null) {
            p = runner.buildProcess(makeHMMexec("hmmsearch", queryFile, outputFile,withAlign), true);
        } else {
            p = ModuleRunner.buildProcessStatic(makeHMMexec("hmmsearch", queryFile, outputFile,withAlign), true);
        }
        BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
        if (outputFile == null) {
            return input;
        } else {
            String line;
            //wait for completion
            while ((line = input.readLine()) != null) {
                Utils.LOG.log(Level.INFO, line);
            }
            input.close();
            return null;
        }

    }
 /**
     * run nhmmer
     *
     * @param queryFile input containing the queries
     * @param outputFile where hmm output should go
     * @param withAlign if true, the output file contains the full output and the
     * tabular output goes to &lt;outputFile&gt;.tbl; otherwise the output file
     * only contains the tabular output
     * @return a pipe reader with the output of the process if no output file is
     * given; otherwise null
     * @throws Exception if the process cannot be run
     */
    public BufferedReader nhmmer(File queryFile, File outputFile,boolean withAlign) throws Exception {
        Process p;
        if (runner != null) {
            p = runner.buildProcess(makeNHMMerExec(queryFile, outputFile, withAlign), true);
        } else {
            p = ModuleRunner.buildProcessStatic(makeNHMMerExec(queryFile, outputFile, withAlign), true);
        }
        BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
        if (outputFile == null) {
            return input;
        } else {
            String line;
            //wait for completion
            while ((line = input.readLine()) != null) {
                Utils.LOG.log(Level.INFO, line);
            }
            input.close();
            return null;
        }

    }



    /**
     * generate a execution instruction call for nhmmer
     * @param queryFile the query sequences
     * @param outputFile optional file to put text output into
     * @param withAlign if true, the full output is written besides the tabular output
     * @return call array
     */
    public ArrayList<String> makeNHMMerExec(File queryFile, File outputFile, boolean withAlign) throws Exception {
        ArrayList<String> cmd = new ArrayList<>();
        cmd.add("nhmmer");
        // The options are split on whitespace into separate arguments and placed before the output
        // flags.
        if (additionalOptions != null && !additionalOptions.isEmpty()) {
            for (String w : additionalOptions.split("\\s+")) {
                cmd.add(w);
            }
        }
        if (outputFile != null) {
            if (withAlign) {
                cmd.add("--tblout");
                cmd.add(outputFile.getAbsolutePath()+".tbl");
                cmd.add("-o");
                cmd.add(outputFile.getAbsolutePath());
            } else {
                cmd.add("--noali");
                cmd.add("--tblout");
                cmd.add(outputFile.getAbsolutePath());
            }
        }
        // An E-value of 0 leaves the threshold to the program. Locale.US keeps a "." decimal
        // separator, e.g. 1e-25 is written as "1.00e-25".
        if (eValue != 0) {
            cmd.add("-E");
            cmd.add(String.format(Locale.US, "%.2e", eValue));
        }
        //the profile/database goes before the query
        cmd.add(profileFile.getAbsolutePath());
        
        cmd.add(queryFile.getAbsolutePath());
        return cmd;
    }  
    /**
     * generate a execution instruction call for an hmm search program
     * @param hmmCmd the program to call
     * @param queryFile the query sequences
     * @param outputFile optional file to put text output into
     * @param withAlign if true, the full output is written besides the tabular output
     * @return call array
     */
    public ArrayList<String> makeHMMexec(String hmmCmd, File queryFile, File outputFile,boolean withAlign) throws Exception {
        ArrayList<String> cmd = new ArrayList<>();
        cmd.add(hmmCmd);
        if (additionalOptions != null && !additionalOptions.isEmpty()) {
            for (String w : additionalOptions.split("\\s+")) {
                cmd.add(w);
            }
        }
        if (outputFile != null) {
            if (withAlign) {
                cmd.add("--tblout");
                cmd.add(outputFile.getAbsolutePath()+".tbl");
                cmd.add("-o");
                cmd.add(outputFile.getAbsolutePath());
            } else {
                cmd.add("--noali");
                cmd.add("--tblout");
                cmd.add(outputFile.getAbsolutePath());
            }
        }
        if (eValue != 0) {
            cmd.add("-E");
            cmd.add(String.format(Locale.US, "%.2e", eValue));
        }

        // 0 or less leaves the thread count to the program.
        if (processorsUsed > 0) {
            cmd.add("--cpu");
            cmd.add(Integer.toString(processorsUsed));
        }
        //the profile/database goes before the query
        cmd.add( profileFile.getAbsolutePath());
        
        cmd.add(queryFile.getAbsolutePath());
        return cmd;
    }

    /**
     * make an execution instruction call for hmmbuild
     * @param inputFile input alignment file
     * @param profileFile output profile file
     * @param profilename the name of the profile to be built
     * @return hmmbuild command instruction
     */
    public ArrayList<String> makeHmmBuildExec( File inputFile, File profileFile, String profilename) {
        ArrayList<String> cmd = new ArrayList<>();
        cmd.add("hmmbuild");
        if (profilename != null) {
            cmd.add("-n");
            cmd.add(profilename);
        }
        cmd.add(profileFile.getAbsolutePath());
        cmd.add(inputFile.getAbsolutePath());        
        return cmd;
    }
    
    
    /**
     * run hmmbuild to create an hmm profile file
     * @param inputFile input alignment file
     * @param profileFile output profile file
     * @param profilename the name of the profile to be built
     * @throws Exception if the files or the profile name contain spaces
     */
    public void hmmBuild( File inputFile, File profileFile, String profilename) throws Exception {
        // Paths with spaces are refused before the command is built.
        if (inputFile.getAbsolutePath().contains(" ") || profileFile.getAbsolutePath().contains(" ")){
            throw new Exception("Cannot run hmmbuild, file(s) contain space(s)");
        }
        if (profilename!=null&&profilename.contains(" ")){
            throw new Exception("Cannot run hmmbuild, profile name contains space(s)");
        }
        Process p;
        // Needs an owning runner. stderr is drained so the call waits for hmmbuild to finish.
        p=runner.buildProcess(makeHmmBuildExec(inputFile, profileFile, profilename), true);
        BufferedReader input = new BufferedReader(new InputStreamReader(p.getErrorStream()));
        String line;
        //wait for completion
        while ((line = input.readLine()) != null) {
            Utils.LOG.log(Level.INFO, line);
        }
        input.close();
    }

    /**
     * align a query to an HMM file
     * @param queryFile input non-aligned fasta file
     * @param profileFile input profile file
     * @param outputFile target output file
     * @throws Exception if the external command fails
     */
    public void hmmAlign(File queryFile, File profileFile, File outputFile) throws Exception {
        Process p;

        // Output goes to the -o file, so only stderr is read, and that wait makes the call block
        // until hmmalign exits.
        p = runner.buildProcess(
                runner.makeCmd("hmmalign",
                        "-o", outputFile.getAbsolutePath(),
                        profileFile.getAbsolutePath(), 
                        queryFile.getAbsolutePath()), true);
        
        BufferedReader input = new BufferedReader(new InputStreamReader(p.getErrorStream()));
        String line;
        //wait for completion
        while ((line = input.readLine()) != null) {
            Utils.LOG.log(Level.INFO, line);
        }
        input.close();
    }

    /**
     * align a query to an HMM file according to a previous alignment
     * @param queryFile input non-aligned fasta file
     * @param profileFile input profile file
     * @param profileSourceFile the source file for the profile
     * @param outputFile target output file
     * @throws Exception if the external command fails
     */
    public void hmmAlignToProfile(File queryFile, File profileFile, File profileSourceFile,File outputFile) throws Exception {
        Process p;
        p = runner.buildProcess(
                runner.makeCmd("hmmalign",
                        "-o",outputFile.getAbsolutePath(),
                        "--mapali",profileSourceFile.getAbsolutePath(),
                        profileFile.getAbsolutePath(), 
                        queryFile.getAbsolutePath()), true);
        
        BufferedReader input = new BufferedReader(new InputStreamReader(p.getErrorStream()));
        String line;
        //wait for completion
        while ((line = input.readLine()) != null) {
            Utils.LOG.log(Level.INFO, line);
        }
        input.close();
    }

    /**
     * read stockholm file to obtain an array of FASTA-like sequences
     * @param file input stockholm file
     * @param isNucleotide ignored
     * @return array containing the decoded aligment
     * @throws Exception if IO errors occur
     */
    public static ArrayList<FastaSeq> readStockholmFile(File file,boolean isNucleotide) throws Exception{
        // The flag is not used; this is the same as passing no seqInfo.
        return readStockholmFile(file, null);
    }
    
    /**
     * read stockholm file to obtain an array of FASTA-like sequences
     * @param file input stockholm file
     * @param seqInfo optional assigment of information to queries
     * @return array containing the decoded aligment
     * @throws Exception if IO errors occur
     */
    public static ArrayList<FastaSeq> readStockholmFile(File file, HashMap<String,FastaSeq> seqInfo) throws Exception{
        HashMap<String,StringBuilder> growingSeqs=new HashMap<>();
        if (seqInfo==null){
            seqInfo=new HashMap<>();
        }else{
            for (String key:seqInfo.keySet()){
                growingSeqs.put(key, new StringBuilder());
            }
        }
        String L;
        String[] words;
        BufferedReader reader=new BufferedReader(new FileReader(file));
        Matcher m;
        // Stockholm blocks are interleaved, so the residues for one name are appended across all
        // blocks.
        while ((L=reader.readLine())!=null){
            m=pStockholmHeader.matcher(L);
            // Each #=GS line replaces that name's entry and empties its sequence. The header is
            // the name, a space and the rest of the line, tag included.
            if (m.lookingAt()){
                FastaSeq r=new FastaSeq(m.group(1));
                r.setHeader(m.group(1)+" "+m.group(2));
                seqInfo.put(m.group(1), r);
                growingSeqs.put(m.group(1), new StringBuilder());
            }else if (!L.startsWith("#")&&!L.isEmpty()){
                words=L.split("\\s+");
                // Only lines with exactly two fields are alignment rows, so "//" and blank-padded
                // lines are ignored.
                if (words.length==2 && !words[0].isEmpty()){
                    if (!growingSeqs.containsKey(words[0])){
                        FastaSeq r=new FastaSeq(words[0]);
                        r.setHeader(words[0]);
                        seqInfo.put(words[0], r);
                        growingSeqs.put(words[0], new StringBuilder());
                    }
                    // "." gaps are turned into "-" so all gaps share one character.
                    growingSeqs.get(words[0]).append(words[1].replaceAll("\\.", "-"));
                }
            }
        }
        reader.close();
        for (String key:seqInfo.keySet()){
            // Names seeded through seqInfo but absent from the file get an empty sequence.
            seqInfo.get(key).setSequence(growingSeqs.get(key).toString());
        }        
        // Built from a HashMap, so the order follows neither the file nor seqInfo.
        return new ArrayList<>(seqInfo.values());
    }

    /**
     * join one or several HMM files together
     * @param profileFiles array of files to join together
     * @param resultFile joined file
     * @throws Exception if the target file contains spaces or IO errors occur
     */
    public void concatenateProfiles( ArrayList<File> profileFiles,File resultFile) throws Exception {
        if (resultFile.getAbsolutePath().contains(" ")){
            throw new Exception("Cannot concatenate profiles - target file contains space(s)");
        }
        FileWriter writer=new FileWriter(resultFile);
        BufferedReader reader;
        try {
            for (File f:profileFiles){
                //missing files are implicitly skipped
                if (!f.exists()){
                    continue;
                }
                reader=new BufferedReader(new FileReader(f));
                try {
                    String L;
                    while ((L=reader.readLine())!=null){
                        writer.write(L);
                        writer.write("\n");            
                    }                    
                } finally {
                    reader.close();
                }
            }
        } finally {
            writer.close();
        }
    }

    /**
     * run hmmpress on the supplied profile file
     * @throws Exception if the file contains spaces
     */
    public void hmmPress() throws Exception {
        Process p;
        if (profileFile.getAbsolutePath().contains(" ")){
            throw new Exception("Cannot hmmpress file - file contains space(s)");
        }
        // -f makes hmmpress overwrite existing pressed files instead of refusing.
        p = runner.buildProcess("hmmpress","-f",profileFile.getAbsolutePath());
        BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line;
        //wait for completion
        while ((line = input.readLine()) != null) {
            Utils.LOG.log(Level.INFO, line);
        }        
        input.close();
    }
    
    /**
     * read a tabular HMM result file, grouping consecutive hits by query
     * @param hmmResultFile the tabular result file
     * @param isHMMSearchResult true if the first column holds the query (hmmsearch)
     * @return the results per query
     * @throws Exception if IO errors occur
     */
    public static ArrayList<BlastResult> readHMMresultTabular(File hmmResultFile,boolean isHMMSearchResult) throws Exception{
        ArrayList<BlastResult> results=new ArrayList<>();
        BufferedReader reader=new BufferedReader(new FileReader(hmmResultFile));
        String L;
        String[] words;
        int i;
        StringBuilder sb;
        double evalue,score;
        BlastHit h;
        BlastResult currentResult=new BlastResult();
        String queryID,hitID;
        //columns: 0 and 2 are the two names, 4 the E-value, 5 the score, 18 onwards the description
        while ((L=reader.readLine())!=null){
            if (L.startsWith("#")){
                continue;
            }
            words=L.split("\\s+");
            // Comment rows and rows too short to hold a score are skipped. Rows whose E-value or
            // score do not parse are dropped below.
            if (words.length<6){
                continue;
            }            
            queryID=words[2];
            hitID=words[0];
            if (isHMMSearchResult){
                queryID=words[0];
                hitID=words[2];
            }
            
            try {
                evalue = Utils.parseDouble(words[4]);
                score = Utils.parseDouble(words[5]);
            } catch (NumberFormatException e){
                continue;
            }
            
            h=new BlastHit();
            h.setEvalue(evalue);
            h.setScore(score);
            h.setQueryID(queryID);
            h.setHitID(hitID);
            
            sb=new StringBuilder();
            // Columns from 18 onward are rejoined with single spaces, because the split collapsed
            // the original spacing.
            for (i=18;i<words.length;i++){                
                sb.append(words[i]);
                sb.append(" ");
            }
            if (sb.length()>1){
                sb.setLength(sb.length()-1);
                h.setDescr(sb.toString());
            }
            // Only consecutive rows with the same query are grouped. A query that reappears later
            // starts a separate result. Empty results are never added.
            if (!queryID.equals(currentResult.getQueryID())){
                if (!currentResult.getHits().isEmpty()){
                    results.add(currentResult);
                }
                currentResult=new BlastResult();
                currentResult.setQueryID(queryID);
            }
            currentResult.getHits().add(h);
        }
        if (!currentResult.getHits().isEmpty()){
            results.add(currentResult);
        }        
        reader.close();
        return results;
    }
    

    @Override
    public boolean hasNext() {
        switch (mode) {
            case MODE_NHMMER:
                // Each call consumes input up to the end of the next record, so calling hasNext
                // twice without reading skips a record. In MODE_NHMMER only currentHit is
                // refreshed, so the hit must be read with nextHit, not next.
                return parseHitFromNHMMerOutput();
            default:
                return parseHitFromTranslatedOutput();
        }
    }
    /**
     * parse from the iterator the next model query hit (hmmscan vs. hmmsearch)
     *
     * @return true if a model query hit exists in the current iterator
     */
    private boolean parseHitFromTranslatedOutput() {        
        String L;
        Pattern pHitSeq = null;
        Pattern pQuerySeq = null;
        Matcher m;
        BlastHit lCurrentHit = null;
        String currentHitID = null;
        String currentHitDescr = null;
        currentResult = null;

        ArrayList<BlastHit> modelHits = new ArrayList<>();

        try {
            while ((L = reader.readLine()) != null) {
                // "//" closes one query record. The result counts only if a Query: line was seen,
                // and its hits are sorted before it is handed out.
                if (L.startsWith("//")) {
                    if (currentResult != null) {
                        //sort the hits of the finished result
                        Collections.sort(currentResult.getHits(), BlastHit.getHitSorter());
                    }
                    return currentResult != null;
                }

                m = pNewQuery.matcher(L);
                if (m.lookingAt()) {
                    currentResult = new BlastResult();
                    currentResult.setQueryID(m.group(1));
                    currentResult.setQueryLength(Integer.parseInt(m.group(2)));
                }
                m = pModelHeader.matcher(L);
                // A Query: line must come before any ">>" line, because the alignment patterns use
                // the query ID. Otherwise the exception is logged and parsing stops with false.
                if (m.lookingAt()) {
                    currentHitID = m.group(1);
                    if (L.contains(" ")) {
                        // indexOf finds the space after ">>", so the description keeps the model
                        // name at its front.
                        currentHitDescr = L.substring(L.indexOf(" ") + 1);
                    }
                    pHitSeq = Pattern.compile("\\s+\\Q" + currentHitID + "\\E\\s+\\d+\\s+(\\S+)\\s+\\d+\\s*");
                    pQuerySeq = Pattern.compile("\\s+\\Q" + currentResult.getQueryID() + "\\E\\s+\\d+\\s+(\\S+)\\s+\\d+\\s*");
                    // Cleared per model so that "domain N" below indexes only this model's hits.
                    modelHits.clear();
                }

                m = pModelHitSpecs.matcher(L);
                if (m.lookingAt()) {
                    //>> hmm1
                    //# domain  score  E-value  hmm_st  hmm_en  ali_st  ali_en
                    //   1 !   95.6   2.5e-26     1     143       8     175 0.95
                    //   2 ?    2.7  0.00056     7      62     175     219 0.80
                    BlastHit hit = new BlastHit();
                    hit.setHitID(currentHitID);
                    hit.setDescr(currentHitDescr);
                    hit.setQueryID(currentResult.getQueryID());
                    hit.setScore(Utils.parseDouble(m.group(2)));
                    hit.setEvalue(Utils.parseDouble(m.group(3)));
                    // In hmmsearch the profile is the query, so the first pair (profile
                    // coordinates) goes to the query side. In hmmscan it goes to the hit side.
                    switch (mode) {
                        case MODE_HMM_SCAN:
                            hit.setAlignmentHitStart(Integer.parseInt(m.group(4)));
                            hit.setAlignmentHitEnd(Integer.parseInt(m.group(5)));
                            hit.setAlignmentQueryStart(Integer.parseInt(m.group(6)));
                            hit.setAlignmentQueryEnd(Integer.parseInt(m.group(7)));
                            break;
                        case MODE_HMM_SEARCH:
                            hit.setAlignmentQueryStart(Integer.parseInt(m.group(4)));
                            hit.setAlignmentQueryEnd(Integer.parseInt(m.group(5)));
                            hit.setAlignmentHitStart(Integer.parseInt(m.group(6)));
                            hit.setAlignmentHitEnd(Integer.parseInt(m.group(7)));
                            break;
                    }

                    // End minus start, not inclusive, e.g. 8..175 gives 167.
                    hit.setAlignedLength(hit.getAlignmentQueryEnd() - hit.getAlignmentQueryStart());
                    hit.setQuerySeq("");
                    hit.setHitSeq("");
                    currentResult.getHits().add(hit);
                    modelHits.add(hit);
                }
                m = pModelAlignmentHitHeader.matcher(L);
                if (m.lookingAt()) {
                    //     == domain 1  score: 95.6 bits;  conditional E-value: 5.2e-30
                    lCurrentHit = modelHits.get(Integer.parseInt(m.group(1)) - 1);
                }

                if (lCurrentHit != null && pHitSeq != null && pQuerySeq != null) {
                    m = pHitSeq.matcher(L);
                    // matches() needs the whole line to be "name start residues end". Wrapped
                    // alignment blocks are concatenated in order.
                    if (m.matches()) {
                        lCurrentHit.setHitSeq(lCurrentHit.getHitSeq() + m.group(1));
                    }

                    m = pQuerySeq.matcher(L);
                    if (m.matches()) {
                        lCurrentHit.setQuerySeq(lCurrentHit.getQuerySeq() + m.group(1));
                    }
                }
            }
            reader.close();
        } catch (Exception e) {
            Utils.LOG.log(Level.SEVERE, "Error while parsing HMM file: {0}", e.getMessage());
        }

        // Reached at end of input or after a logged error. A record without its closing "//" is
        // dropped.
        return false;
    }        

    /**
     * parse from the iterator the next model query hit (nhmmer)
     *
     * @return true if a model query hit exists in the current iterator
     */
    private boolean parseHitFromNHMMerOutput() {        
        Pattern pHitSeq = null;
        Pattern pQuerySeq = null;
        Matcher m;
        currentHit= null;
        try {
            // The ">>" line that ended the previous hit was left in currentLine, so it is
            // re-parsed here to open the next hit. Without this, every second hit would be lost.
            // currentHitID and currentHitLength are fields so the last Query: line carries over
            // between calls.
            if (currentLine!=null){
                m = pModelHeader.matcher(currentLine);
                if (m.lookingAt()) {
                    currentHit=new BlastHit();
                    currentHit.setHitID(currentHitID);
                    currentHit.setHitLength(currentHitLength);
                    // >> 4_ROD/90-455 16S rRNA O48743 OQTF01000294.1_28_ALK01000046.1 16S ribosomal RNA, partial sequence
                    currentHit.setQueryID(m.group(1));
                    if (currentLine.contains(" ")) {
                        currentHit.setDescr(currentLine.substring(currentLine.indexOf(" ") + 1));
                    }
                }
            }
            
            while ((currentLine = reader.readLine()) != null) {
                // A hit ends at the next ">>" or at "//". It is returned only if one is open, so
                // lines before the first ">>" never end a call.
                if ((currentLine.startsWith("//") || currentLine.startsWith(">>")) && currentHit!=null){                
                    return true;
                }
                m = pNewQuery.matcher(currentLine);
                if (m.lookingAt()) {
                    // Query:       AB447241.1  [L=2717]
                    currentHitID=m.group(1);
                    currentHitLength= Integer.parseInt(m.group(2));
                }
                m = pModelHeader.matcher(currentLine);
                if (m.lookingAt()) {
                    currentHit=new BlastHit();
                    currentHit.setHitID(currentHitID);
                    currentHit.setHitLength(currentHitLength);
                    // >> 4_ROD/90-455 16S rRNA O48743 OQTF01000294.1_28_ALK01000046.1 16S ribosomal RNA, partial sequence
                    currentHit.setQueryID(m.group(1));
                    if (currentLine.contains(" ")) {
                        currentHit.setDescr(currentLine.substring(currentLine.indexOf(" ") + 1));
                    }
                }                    

                if (currentHit==null){
                    continue;
                }
                
                m = pNHMMerModelHitSpecs.matcher(currentLine);
                if (m.lookingAt()) {
                    //   == domain 1     score: 256.3 bits;  conditional E-value: 1.2e-73
                    //  4_ROD/90-455   216 !  256.3   3.0e-75      1     221 []     1121      908 -]       908
                    currentHit.setScore(Utils.parseDouble(m.group(1)));
                    currentHit.setEvalue(Utils.parseDouble(m.group(2)));
                    currentHit.setAlignmentHitStart(Integer.parseInt(m.group(3)));
                    currentHit.setAlignmentHitEnd(Integer.parseInt(m.group(4)));
                    int qStart=Integer.parseInt(m.group(5));
                    int qEnd=Integer.parseInt(m.group(6));
                    //sometimes, hits are complemented - this must not be ignored
                    if (qStart>qEnd){
                        currentHit.setIsComplement(true);
                        currentHit.setAlignmentQueryStart(qEnd);
                        currentHit.setAlignmentQueryEnd(qStart);
                    }else{
                        currentHit.setIsComplement(false);
                        currentHit.setAlignmentQueryStart(qStart);
                        currentHit.setAlignmentQueryEnd(qEnd);
                    }
                    currentHit.setAlignedLength(currentHit.getAlignmentQueryEnd() - currentHit.getAlignmentQueryStart());
                    currentHit.setQuerySeq("");
                    currentHit.setHitSeq("");
                    pHitSeq = Pattern.compile("\\s+\\Q" + currentHit.getHitID() + "\\E\\s+\\d+\\s+(\\S+)\\s+\\d+\\s*");
                    pQuerySeq = Pattern.compile("\\s+\\Q" + currentHit.getQueryID() + "\\E\\s+\\d+\\s+(\\S+)\\s+\\d+\\s*");
                }

                if (pHitSeq !=null && pQuerySeq!=null){
                    m = pHitSeq.matcher(currentLine);
                    if (m.matches()) {
                        currentHit.setHitSeq(currentHit.getHitSeq() + m.group(1));
                        // Skip the query pattern once the hit pattern matched, so a line is never
                        // appended to both sequences when the two IDs are equal.
                        continue;
                    }
                    m = pQuerySeq.matcher(currentLine);
                    if (m.matches()) {
                        currentHit.setQuerySeq(currentHit.getQuerySeq() + m.group(1));
                    }
                }
            }
            reader.close();
        } catch (Exception e) {
            Utils.LOG.log(Level.SEVERE, "Error while parsing HMM file: {0}", e.getMessage());
            e.printStackTrace();
        }

        // Reached at end of input or after a logged error. A hit still open at end of input
        // without a closing "//" or ">>" is not returned.
        return false;
    }        
    
    @Override
    public BlastResult next() {
        // Returns only what the last hasNext parsed and does not advance. It is null before the
        // first hasNext.
        return currentResult;
    }
    /**
     * return the single-sequence result of an nhmmer iteration
     * @return the currently-iterated hit
     */
    public BlastHit nextHit(){        
        return currentHit;
    }

    @Override
    public void remove() {
    }
    
    @Override
    public boolean checkExternal() throws Exception {
        boolean hmmerOK = true;
        for (String program : new String[]{"hmmscan", "hmmbuild", "hmmpress", "hmmalign", "nhmmer"}){
            // Each program must answer "-h" with "Usage". The check stops at the first one that
            // fails.
            if (!runner.checkExternal(runner.makeCmd(program, "-h"), "Usage", false)) {
                hmmerOK = false;
                break;
            }
        }
        return hmmerOK;
    }    
}
