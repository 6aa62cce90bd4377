package org.ralrilin.external;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ralrilin.modules.ModuleRunner;
import org.ralrilin.utils.Utils;

/**
 * Loads all sequence mappings (usually SAM-files from BWA)
 * Also contains static methods to collect all unique sequence identifiers.
 * */
public class SamFactory extends Factory implements Iterator<SamMapping>{
   
    
    /**
     * Stays null when the instance is built without a file or reader, so only checkExternal and
     * the static helpers work then.
     */
    private final BufferedReader reader;
    private SamMapping current;
    private int prevLength = 0;
    
    public SamFactory(ModuleRunner runner, File file) throws Exception {
        super(runner);
        if (file == null){
            this.reader = null; //only for external checks
        }else{
            this.reader  = new BufferedReader(new FileReader(file));
        }
        
    }
    
    public SamFactory(ModuleRunner runner, BufferedReader reader) throws Exception {
        super(runner);
        this.reader = reader;
    }
    
    public SamFactory(ModuleRunner runner) throws Exception {
        super(runner);
        this.reader = null; //only for external checks
    }
    

    /**
     * Each call reads ahead to the next non-header line and parses it into current, so call it
     * exactly once before each next(). A second call skips a record. A read error ends iteration
     * like end of file.
     */
    @Override
    public boolean hasNext() {
        try{
            String L = null;
            while((L = reader.readLine()) != null){
                if (L.startsWith("@")) { //header
                    continue;
                }
                // Can be null when the line failed to parse, and hasNext still returns true.
                this.current = initMappingFromStr(L);
                return true;
            }
            return false;            
        }catch(Exception E){
            return false;
        }
    }

    @Override
    public SamMapping next() {
        // Never reads. Returns the mapping parsed by the latest hasNext, or null before the first
        // call.
        return current;
    }

    @Override
    public void remove() {
    }
    
    public void close() throws Exception{
        if (reader != null){
            reader.close();
        }
    }
    
    
    /**
     * Parses one tab-delimited alignment line. Too few columns raises NoSuchElementException, and
     * the fields filled so far are returned. Any other failure, such as a non-numeric POS or
     * template length, returns null.
     */
    private SamMapping initMappingFromStr(String str){
        SamMapping mapping = new SamMapping();
        //each line end with \n
        //is tab delimited
        //the 11(-) first columns are the same for all lines
        
        //        1	QNAME	String	Query template name
        //2	FLAG	Int	bitwise flag
        //3	RNAME	String	Reference sequence name
        //4	POS	Int	1-Based leftmost mapping POSition
        //5	MAPQ	Int	Mapping quality (Phred-scaled)
        //6	CIGAR	String	Extended CIGAR string
        //7	MRNM 	String	Mate Reference name
        //8	MPOS	Int	1-Based Mate POSition
        //9	ISIZE	Int	Inferred insert SIZE
        //10	SEQ	String	Sequence
        //11	QUAL	String	Query QUALity (ASCII-33 gives the Phred base quality)
        //12	OPT	 	Variable OPTional fields in the format TAG:VTYPE:VALUE
        
        //after 11 tags:
        //XT:A:R - ambigious
        //XT:A:M - unique
        //NM:i:0 - edit distance == 0
             
        try{
            // StringTokenizer never yields empty tokens, so two tabs in a row shift every later
            // column by one.
            StringTokenizer tokenizer = new StringTokenizer(str, "\t");
            
            //first column == read name (similar to blast)
            String element = tokenizer.nextToken();
            // Cut only at a space after the first character. A leading space keeps the whole
            // token.
            int spaceIndex = element.indexOf(" ");
            if(spaceIndex > 0){
                mapping.readName = element.substring(0,spaceIndex);                
            }else{
                mapping.readName = element;
            }
            
            //second column == flag (not needed for this study)
            element = tokenizer.nextToken();
            
            //third column == contig name
            element = tokenizer.nextToken();
            spaceIndex = element.indexOf(" ");
            if(spaceIndex > 0){
                mapping.contigName = element.substring(0,spaceIndex);                
            }else{
                mapping.contigName = element;
            }
            
            //fourth column == mapping start (1-based)
            element = tokenizer
                    .nextToken();
            mapping.start = Integer.parseInt(element); 
            
            
            //fifth column == mapping quality - not all mappers provide this
            element = tokenizer.nextToken();
            // A non-numeric MAPQ leaves quality at its default of -1.
            try{
                mapping.quality = Integer.parseInt(element);
            }catch(NumberFormatException N){
                //do nothing - no error
            }
            
            
            //sixth column == is cigar - skip
            element = tokenizer
                    .nextToken();
            
            //seventh column - mate contig name (= for the same contig, or *)
            element = tokenizer
                    .nextToken();
            // "=" is resolved to the read's own contig so isLink can compare names directly. "*"
            // (no mate) is kept as is.
            mapping.contigNameMate = "=".equals(element) ? mapping.contigName : element;
            spaceIndex = mapping.contigNameMate.indexOf(" ");
            if (spaceIndex > 0) {
                mapping.contigNameMate = mapping.contigNameMate.substring(0, spaceIndex);
            }
            
            //eighth column - mate position - skip
            tokenizer.nextToken();
            
            //ninth column - template length
            element = tokenizer
                    .nextToken();
            int templateLength = Integer.parseInt(element);
            
            //tenth column - read sequence
            element = tokenizer.nextToken();
            // Length comes from SEQ, so end is one past the last base. For example, start 100 with
            // 50 bases gives end 150.
            mapping.length = element.length();
            mapping.end = mapping.start + mapping.length;
            // prevLength is nonzero only between the two lines of a pair. A template length of 0
            // clears it, a paired line after a stored length clears it, and otherwise it stores
            // this read's length.
            if (templateLength == 0) { //SE read
                prevLength = 0;
            }else if(prevLength > 0){ //the one is SE and the other PE
                prevLength = 0;
            }else{
                prevLength = mapping.length;
            }
            
            
            //11th column is read quality string (ASCII-33) - not needed for this stage
            element = tokenizer.nextToken();
            
            //12th column and higher are optional attribs
            while(tokenizer.hasMoreTokens()){
                element = tokenizer.nextToken();
                // substring(5) skips the five-character "NM:i:" prefix, e.g. "NM:i:3" gives 3.
                if (element.startsWith("NM:")) { //edit distance to reference
                    try {
                        mapping.editDistance = Integer.parseInt((element.substring(5)));
                        // Integer division sets the limit. A 50-base read allows 5, so NM 6
                        // becomes 0. Reads under 10 bases have limit 0, so any nonzero NM becomes
                        // 0.
                        if(mapping.editDistance > mapping.length / 10){ //more than 10% mismatches in the length of the aligned sequence --> edit distance is reset
                            mapping.editDistance = 0;
                        }
                    } catch (NumberFormatException N) {
                        //do nothing - no error
                    }
                }
                
                // Only ever set to true, never reset by a later tag.
                if (element.startsWith("XT:A:R")){ //ambiguous
                    mapping.isAmbiguous = true;
                }
                
            }
            
                    
                    
        }catch(NoSuchElementException N){
            
        }catch(Exception E){
            Utils.LOG.log(Level.SEVERE, "Error parsing sam entry!");
            return null;
        }
        return mapping;
    }
    
    @Override
    public boolean checkExternal() throws Exception{
        return runner.checkExternal(runner.makeCmd("samtools"), "Usage", true); 
    }
    
    /**
     * A sam-file was converted to bam, then sorted and named .sorted.bam
     * @param samFile
     * @return 
     */
    public File getBamFile(File samFile){
        // Same naming as convertSam2sortedBam: "x.sam" gives "x.sam.sorted.bam".
        return new File(samFile.getAbsolutePath()+".sorted.bam");
    }
    
    
    /**
     * Writes an intermediate "x.sam.bam", then passes sort the prefix "x.sam.sorted". The returned
     * path assumes ".bam" gets appended to that prefix. The file's existence is not checked.
     */
    public File convertSam2sortedBam(File samFile) throws Exception{
        File temp = new File(samFile.getAbsolutePath() + ".bam");
        File out = new File(samFile.getAbsolutePath() + ".sorted");
        Process p = runner.buildProcess(runner.makeCmd(runner.makeExec("pathToSamtools", "samtools"), "view", "-bS", samFile.getAbsolutePath(), "-o", temp.getAbsolutePath()), true);
        p.waitFor();
        p = runner.buildProcess(runner.makeCmd("samtools", "sort", temp.getAbsolutePath(), out.getAbsolutePath()), true);
        p.waitFor();
        out = new File(samFile.getAbsolutePath() + ".sorted.bam"); 
        return out;
    }
    
    /**
     * For merging several bam-files into one (sorted) bam file (to do "mpileup" on)
     * @param inFiles
     * @param outFile
     * @throws Exception 
     */
    public void mergeBamFiles(ArrayList<File> inFiles, File outFile) throws Exception {        
        // Two or more inputs go to samtools merge. A single input is copied byte by byte. An empty
        // list throws IndexOutOfBoundsException at get(0).
        ArrayList<String> cmd = new ArrayList<>();            
        if(inFiles.size() > 1){
            cmd.add("samtools");
            cmd.add("merge");
            cmd.add(outFile.getAbsolutePath());
            for(File f : inFiles){
                cmd.add(f.getAbsolutePath());
            }
            Process p = runner.buildProcess(cmd, true);
            p.waitFor();
        }else {//only one file --> plain copy!
            try (InputStream in = new FileInputStream(inFiles.get(0));
                    OutputStream out = new FileOutputStream(outFile)) {
                int data = 0;
                while ((data = in.read()) >= 0) {
                    out.write(data);
                }
            }
        }
    }
    
    public void mpileup(File refIndex, File sortedBamFile, File out) throws Exception{
        // Copies the pileup from the process's standard output line by line. It returns only when
        // that stream ends, and println writes platform line endings.
        Process p = runner.buildProcess(runner.makeCmd("samtools", "mpileup", "-f", refIndex.getAbsolutePath(), sortedBamFile.getAbsolutePath()), true);
        BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));               
        PrintWriter writer = new PrintWriter(out);
        String L = null;
        while((L = input.readLine()) != null){
            writer.println(L);
        }
        input.close();
        writer.close();
    }
    
    
    /**
     * With several BAM files, each input adds its own count, base and quality column group.
     * parsePileup chooses one group through its index argument.
     */
    public void mpileup(File refIndex, ArrayList<File> sortedBamFiles, File out) throws Exception{
        ArrayList<String> cmd = new ArrayList<>();            
        cmd.add("samtools");
        cmd.add("mpileup");
        cmd.add( "-f");
        cmd.add( refIndex.getAbsolutePath());
        for(File f : sortedBamFiles){
            cmd.add(f.getAbsolutePath());
        }
        
        Process p = runner.buildProcess(cmd, true);
        BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));               
        PrintWriter writer = new PrintWriter(out);
        String L = null;
        while((L = input.readLine()) != null){
            writer.println(L);
        }
        input.close();
        writer.close();
    }
    
    
    /**
     * Makes two passes over the file. The first averages the quality characters of the chosen
     * sample. The second builds one PileUp per contig with coverage, counters and a consensus
     * sequence. Rows of one contig must be contiguous, because a contig seen again replaces its
     * earlier entry.
     */
    public static HashMap<String, PileUp> parsePileup(File pileupFile, int index, double seqErrorFraction) throws Exception{
        //1        100        G        50        ,,.,.,,,,,..,..,^:.,..,^:.,.,.^:.,^:.,C,,.,.        BFHCHIEFCFGGGGD?CC?@C?;B9>?BDDDDBFEDDEHHCHHGIHCCBDHGHEEDA@8BC><;?@9EA?5?AA        162        0        0:47445:X,3:,GG,GGG:+GG,GGG:-GG,G:^F,2:-GG,GG:CAE,NTAEC
        //2        100        G        50        ,,.,.,,,,,..,..,^:.,..,^:.,.,.^:.,^:.,C,,.,.        BFHCHIEFCFGGGGD?CC?@C?;B9>?BDDDDBFEDDEHHCHHGIHCCBDHGHEEDA@8BC><;?@9EA?5?AA        162        2        0:47445:X,3:,GG,GGG:+GG,GGG:-GG,G:^F,2:-GG,GG:CAE,NTAEC:CF
        //<contig-name> <position> <ref-base> <nr-of-reads>   <base-calls>                                                                                QUAL                                  MAPQ        <number of pos> <RNL tuples>
        //^.$            Start and end of read segments        
        //+[0-9]+[ACGTNacgtn]+ & -[0-9]+[ACGTNacgtn]+  Indels with complete sequence
        //                                                         .   refrence base on forward strand
        //                                                         ,   refrence base on reverse strand      
        //                                                         A/a,C/c,G/g,T/t bases 
        //                                                         *   denotes deletions (not supported in this version)
        //                                                         >   reference skip
        final Pattern indelPattern = Pattern.compile("[\\+\\-](\\d+)"); //either + or -
        // The character after "^" is a mapping quality and may itself be "+", "-" or a digit.
        final Pattern readStartPattern = Pattern.compile("\\^."); //start of a read followed by its mapping quality
        String L = null;
        BufferedReader reader = new BufferedReader(new FileReader(pileupFile));
        StringBuilder currentConsensus = null;
        int prevPos = 0;
        String[] words = null;
        HashMap<String, Integer> insertHash = new HashMap<>();
        HashMap<String, Integer> cumQuality = new HashMap<>();        
        ArrayList<String> sortedBases = new ArrayList<>();
        ArrayList<String> sortedInserts = new ArrayList<>();
        HashMap<String, PileUp> results = new HashMap<>();
        char[] bases = null;
        char[] baseQualities = null;
        // Index 0 reads columns 3, 4 and 5. Index 1 reads columns 6, 7 and 8.
        int coverageIndex = 3+index*3;
        int baseCallIndex = 4+index*3;
        int qualityIndex = 5+index*3;
         
        PileUp current = null;
        double totalQuality = 0;
        int mappedBases = 0;
        //calculate average quality                
        while((L = reader.readLine()) != null){
            words = L.split("\t");
            String baseCallQualities = words[qualityIndex];
            for(char base : baseCallQualities.toCharArray()){
                totalQuality += base;
                mappedBases++;
            } 
        }
        // Averages raw character codes, with the +33 offset still included, while the per-base
        // sums below subtract 33. An all-"I" file gives 73, so two reads at Phred 40 (sum 80)
        // reach it and one does not. An empty file gives 0.
        int averageQuality = (int) (totalQuality / mappedBases);
        reader.close();        
        reader = new BufferedReader(new FileReader(pileupFile));
        while((L = reader.readLine()) != null){            
            
            words = L.split("\t");
            int spaceIndex = words[0].indexOf(" ");
            if (spaceIndex > 0) {
                words[0] = words[0].substring(0, spaceIndex);
            }
            // Stores the finished consensus of the previous contig before starting a new one.
            if(current == null || !words[0].equals(current.getName())){
                if(current != null && currentConsensus != null){
                    current.setSeq(currentConsensus.toString());
                }
                current = new PileUp(words[0]);
                results.put(words[0], current);   
                prevPos = 0; //init
                currentConsensus = new StringBuilder();
            }            
            int pos = Integer.parseInt(words[1]);
            int deltaPos = (pos - prevPos);
            // Positions missing between two rows count as nodata and get zero coverage entries.
            // The consensus gets no characters for them.
            if(deltaPos > 1){
                current.nodata += deltaPos - 1;
                for (int i = prevPos + 1; i < pos; i++) {
                    current.addCoverage(0);
                }
            }
            prevPos = pos;
            
            String refBase = words[2].toUpperCase();
            int numberOfReadsAtPos = Integer.parseInt(words[coverageIndex]);
            String baseCalls = words[baseCallIndex];
            String baseCallQualities = words[qualityIndex];
            current.addCoverage(numberOfReadsAtPos);
            current.totalCoverage += numberOfReadsAtPos;
            
            //count start of reads (^.) to be equal to the number of reads
            Matcher m = readStartPattern.matcher(baseCalls); 
            while(m.find()){
                current.totalReads++;
            }
            
            //Remove all start of reads (^.) and end of reads ($)
            baseCalls = baseCalls.replaceAll("\\^.",""); 
            baseCalls = baseCalls.replaceAll("\\$",""); 
            
            m = indelPattern.matcher(baseCalls); //returns group(0) as matched pattern and group(1) as matched digit
            
            
            int totalInserts = 0;
            insertHash.clear();
            // For "+2AG" the two characters after the digits form the insert. Each indel is cut
            // out and matching restarts on the shortened string, so ".+2AG," becomes ".,".
            // Deletions ("-") are cut but not counted.
            while(m.find()){
                int number = Integer.parseInt(m.group(1));
                //check for inserts
                if(m.group().startsWith("+")){
                    String insert = baseCalls.substring(m.end(), m.end()+number);
                    if(!insertHash.containsKey(insert)){
                        insertHash.put(insert, 0);
                    }
                    insertHash.put(insert, insertHash.get(insert)+1);
                    totalInserts++;
                }
                
                //cut the indel out of the base calls, keeping what follows it
                String rest = m.end()+number < baseCalls.length() ? baseCalls.substring(m.end()+number) : "";
                baseCalls = baseCalls.substring(0, m.start()) + rest;
                m = indelPattern.matcher(baseCalls);
            }
            
            
            //do simple majority voting            
            bases = baseCalls.toCharArray();
            baseQualities = baseCallQualities.toCharArray();
            cumQuality.clear();
            for(int i = 0; i < bases.length; i++){
                // A deletion placeholder still owns a quality character, so it is skipped rather
                // than removed to keep the indexes paired.
                if(bases[i] == '*'){
                    continue;
                }
                // Phred+33, e.g. "I" gives 40.
                int quality = baseQualities[i] - 33;
                char ucaseBase = Character.toUpperCase(bases[i]);
                String baseAsStr = null;
                // "." and "," vote for the reference base. N and unknown characters such as "<" or
                // ">" cast no vote.
                switch (ucaseBase) {
                    case 'A':
                    case 'C':
                    case 'G':
                    case 'T':
                        baseAsStr = Character.toString(ucaseBase);
                        break;
                    case '.':
                    case ',':
                        baseAsStr = refBase;
                        break;
                    case 'N':
                        //do nothing
                        break;
                    default:
                        //unexpected character
                        Utils.LOG.log(Level.WARNING, "Unknown char in pileup: {0}", ucaseBase);
                        break;
                }
                if (baseAsStr != null) {
                    if (!cumQuality.containsKey(baseAsStr)) {
                        cumQuality.put(baseAsStr, 0);
                    }
                    cumQuality.put(baseAsStr, cumQuality.get(baseAsStr) + quality);
                }
            }
            // "continue" also skips the insert handling for this position.
            if(cumQuality.isEmpty()){
                current.nodata++; //only the read-endings spanned this position
                continue;
            }
            sortedBases.clear();
            sortedBases.addAll(cumQuality.keySet());
            // Index 0 is taken as the winning base.
            Collections.sort(sortedBases, Utils.sortHashMapForCounting(cumQuality));         
            
            //a second base with at least average quality counts as SNP
            if (sortedBases.size() > 1) {
                // The runner-up's summed quality is compared with the file-wide average.
                if (cumQuality.get(sortedBases.get(1)) >= averageQuality ){
                    current.snps++;
                }
            }
            if (!refBase.equals(sortedBases.get(0))) {
                current.differences++;
                current.getNotes().add(String.format("@%d:%s => %s (%d)", pos, refBase, sortedBases.get(0), cumQuality.get(sortedBases.get(0))));

            }
            // Uppercase when the winner's summed quality reaches the average, lowercase otherwise.
            if(cumQuality.get(sortedBases.get(0)) >= averageQuality){
                currentConsensus.append(sortedBases.get(0).toUpperCase());
            }else{
                currentConsensus.append(sortedBases.get(0).toLowerCase());
                current.lowQuality++;
            }
            if(!insertHash.isEmpty()){
                sortedInserts.clear();
                sortedInserts.addAll(insertHash.keySet());
                Collections.sort(sortedInserts, Utils.sortHashMapForCounting(insertHash));         
                String consensusInsert = sortedInserts.get(0);
                int consensusInsertCount = insertHash.get(consensusInsert);
                
                // More than one distinct insert sequence at a position counts as one indel.
                if(sortedInserts.size() > 1){
                    current.indels++;
                }
                
                // The insert needs more than 2 supporting reads and more than half the depth. With
                // 20 reads it needs 11, with 4 reads it needs 3.
                if(consensusInsertCount > 2 && consensusInsertCount >  0.5*numberOfReadsAtPos){
                    currentConsensus.append(consensusInsert);
                    // One coverage entry per inserted base, so coverage grows together with the
                    // consensus.
                    for (int i = 0; i < consensusInsert.length(); i++) { 
                        current.addCoverage(consensusInsertCount); 
                        current.totalCoverage += consensusInsertCount;
                    }
                    current.getNotes().add(String.format("@%d:insert %s (%d x)", pos, consensusInsert, consensusInsertCount));
                }
            }      
        }        
        // The last contig has no following row to trigger storing its consensus.
        if(current != null && currentConsensus != null){
            current.setSeq(currentConsensus.toString());
        }
        return results;        
    }
    
    /**
     * Adds the read names of a sam-file to a set
     * @param index set to add to (created if null)
     * @param samFile
     * @return
     * @throws Exception 
     */
    public static HashSet<String> makeSamIndex(HashSet<String> index, File samFile) throws Exception{
        if (index == null){
            index = new HashSet<>();
        }
        
        // An unready file leaves the set unchanged.
        if(!org.ralrilin.utils.Utils.isFileReady(samFile)){
            return index;
        }
        String L = null;
        BufferedReader reader = new BufferedReader(new FileReader(samFile));
        while((L = reader.readLine()) != null){
            if(L.startsWith("@")){
                continue; //skip headers
            }
            // Takes everything up to the first tab, without the cut at a space used elsewhere. A
            // line with no tab throws StringIndexOutOfBoundsException. Duplicate names collapse in
            // the set.
            String name = L.substring(0, L.indexOf("\t"));
            index.add(name);
        }
        reader.close();   
        return index;
    }
    
}
