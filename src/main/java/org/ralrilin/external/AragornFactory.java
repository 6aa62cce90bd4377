package org.ralrilin.external;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ralrilin.modules.ModuleRunner;
import org.ralrilin.utils.Utils;

/** 
 * Runs Aragorn and translates the Aragorn results into BlastResult objects.
 */
public class AragornFactory extends Factory implements Iterator<BlastResult> {

    // parses a Sequence line (for Aragorn)
    private static final Pattern coordPattern = Pattern.compile("([\\-\\d]+),([\\-\\d]+)");

    /**
     * Null when built from a runner. Such an instance can run Aragorn, but hasNext on it returns
     * false.
     */
    private final BufferedReader reader;
    private BlastResult nextResult;
    
    private String prevLine;
    
    public AragornFactory(ModuleRunner runner) {
        super(runner);
        reader = null;
    }
    
    public AragornFactory(File resultFile) throws Exception {
        super(null);
        reader = new BufferedReader(new FileReader(resultFile));
    }
    
    public AragornFactory(BufferedReader reader) throws Exception {
        super(null);
        this.reader = reader;
    }
    
    @Override
    public boolean checkExternal() throws Exception {
        return runner.checkExternal(runner.makeCmd("aragorn", "-h"), "ARAGORN v", false);
    }
    
    /**
     * Runs Aragorn on a Fasta file, searching for tRNAs in linear sequences
     * @param queryFile
     * @param resultFile if this is not given, output goes to the returned BufferedReader
     * @param geneticCodeID the genetic code to use
     * @return only if the result file was not specified: the Aragorn output, otherwise null
     * @throws Exception
     */
    public BufferedReader runAragorn(File queryFile, File resultFile, int geneticCodeID) throws Exception {
        
        ArrayList<String> cmd = new ArrayList<String>();
        cmd.add("aragorn");
        cmd.add("-t"); // specify tRNA
        cmd.add("-gc" + geneticCodeID); // use this genetic code
        cmd.add("-l"); // specify sequence as linear (not circular)
        // Without -o, Aragorn's stdout is handed back to the caller, who can parse it with new
        // AragornFactory(reader).
        if (resultFile != null) {
            cmd.add("-o");
            cmd.add(resultFile.getAbsolutePath());
        }
        cmd.add(queryFile.getAbsolutePath());
        Process p = runner.buildProcess(cmd, true);
        
        BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
        if (resultFile == null) return(input);
        String line;
        while ((line = input.readLine()) != null)
            Utils.LOG.log(Level.INFO, line);
        input.close();
        return null;
    }

    /**
     * The parsing happens here. Each call reads up to the start of the next sequence and leaves
     * that result for next(), so call it exactly once before each next().
     */
    @Override
    public boolean hasNext() {
        try {
            nextResult = null;            
            BlastHit currentHit = null;
            String L;
            // prevLine holds the last unrecognised line. When the previous call stopped at a
            // "nucleotides in sequence" line, this is the name line of the sequence now starting.
            if (prevLine != null) {
                nextResult = new BlastResult();
                nextResult.setQueryID(prevLine.split("\\s+")[0]); 
            }
            while ((L = reader.readLine()) != null) {
                if (L.endsWith("nucleotides in sequence")) {
                    // A sequence without tRNA hits is replaced here rather than returned.
                    if (nextResult != null && !nextResult.getHits().isEmpty()) return true;
                    nextResult = new BlastResult();
                    nextResult.setQueryID(prevLine.split("\\s+")[0]);
                } else if (L.startsWith("    tRNA-")) {
                    currentHit = new BlastHit();
                    currentHit.setHitID(L.trim());
                    currentHit.setQueryID(nextResult.getQueryID());
                    nextResult.getHits().add(currentHit);
                } else if (L.startsWith("    Sequence ")) {
                    // Example: "Sequence c[1200,1275]" marks the hit as complement, with start
                    // 1200, end 1275 and aligned length 75.
                    String coord = L.trim().split("\\s+")[1];
                    if (coord.startsWith("c")) currentHit.setIsComplement(true);
                    Matcher m = coordPattern.matcher(coord);
                    if (m.find()) {
                        currentHit.setAlignmentQueryStart(Integer.parseInt(m.group(1)));
                        currentHit.setAlignmentQueryEnd(Integer.parseInt(m.group(2)));
                        // for Aragorn, the aligned region is the tRNA itself
                        currentHit.setAlignedLength(currentHit.getAlignmentQueryEnd() - currentHit.getAlignmentQueryStart());
                    }
                } else {
                    // we assume that the next result always starts right after the last line
                    // of the previous one
                    prevLine = L;
                }
            }
            // After the reader is closed, a further call fails to read and returns false.
            reader.close();
            return (nextResult != null && !nextResult.getHits().isEmpty());
        } catch (Exception e) {
            // Any read or parse error ends the iteration as if the input were exhausted.
            return false;
        }
    }

    @Override
    public BlastResult next() {
        return nextResult;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    public static ArrayList<BlastResult> parseAragorn(File resultFile) throws Exception {
        AragornFactory factory = new AragornFactory(resultFile);
        ArrayList<BlastResult> results = new ArrayList<BlastResult>();
        while (factory.hasNext())
            results.add(factory.next());
        return results;
    }
}
