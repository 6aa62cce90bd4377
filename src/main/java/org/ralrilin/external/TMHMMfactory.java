/*
 * Wraps the tmhmm command. run pipes the tool's short-format output, line by line, into a result
 * file, and loadResults reads such a file back into a count of TMhelix rows per ORF. makeExec
 * builds the argument list that run starts, so run must finish before loadResults reads the same
 * file.
 */
package org.ralrilin.external;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

import org.ralrilin.modules.ModuleRunner;

public class TMHMMfactory extends Factory {
    
    public TMHMMfactory(ModuleRunner runner) {
        super(runner);
    }
    
    @Override
    public boolean checkExternal() throws Exception{
        return runner.checkExternal(runner.makeCmd(runner.makeExec("pathToTMHMM", "tmhmm"),"--help"), "Unknown", true);
    }
    
    public ArrayList<String> makeExec(File queryFile){
        return runner.makeCmd(runner.makeExec("pathToTMHMM", "tmhmm"),"short", queryFile.getAbsolutePath());        
    }
    
    public void run(File queryFile, File resultFile) throws Exception{

        Process p = runner.buildProcess(makeExec(queryFile), true);
        BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
        PrintWriter writer = new PrintWriter(resultFile);
        //tab delimited output
       
        String L = null;
        while((L = reader.readLine()) != null){
            writer.println(L);
        }
        writer.close();
        reader.close();
    }
    
    public HashMap<String, Integer> loadResults(File f) throws Exception{
        String L = null; 
        HashMap<String, Integer> results = new HashMap<>(); // ORF-ID -> number of TM helices
        String[] words = null;
        BufferedReader reader = new BufferedReader(new FileReader(f));
        String orfID = null;
        while((L = reader.readLine()) != null){
            if (L.startsWith("#")){
                continue;
            }
            // Rows with fewer than four tab fields are skipped; column 0 holds the ORF ID and
            // column 2 the feature type.
            words = L.split("\t");
            if(words.length < 4){
                continue;
            }
            orfID = words[0];
            // Every ORF seen gets an entry, so one with no TMhelix rows maps to 0; for example,
            // two TMhelix rows for ORF a give a -> 2.
            if(!results.containsKey(orfID)){
                results.put(orfID, 0);
            }
            if("TMhelix".equals(words[2])){
                results.put(orfID, results.get(orfID) + 1);
            }            
        }
        reader.close();
        return results;
    }    
}
