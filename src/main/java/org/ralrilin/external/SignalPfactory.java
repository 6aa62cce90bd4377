package org.ralrilin.external;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

import org.ralrilin.modules.ModuleRunner;

public class SignalPfactory extends Factory{
    
    /**
     * These values index ORGANISM_TYPE, so setOrgType accepts only 0 to 2.
     */
    public static final int ORG_EUK = 0; //eukaroyotes
    public static final int ORG_GRAM_POS = 1; //gram positive bacteria
    public static final int ORG_GRAM_NEG = 2; //gram negative bacteria
    private static final String[] ORGANISM_TYPE = {"euk","gram+","gram-"};
    
    private int orgType = ORG_GRAM_NEG; //default is gram-
             
    public SignalPfactory(ModuleRunner runner) {
        super(runner);
    }
    
    @Override
    public boolean checkExternal() throws Exception{
        return runner.checkExternal(runner.makeCmd(runner.makeExec("pathToSignalP", "signalp"),"-h"), "Usage", false);
    }
    
    public void setOrgType(int orgType){
        this.orgType = orgType;
    }
    
    public ArrayList<String> makeExec(File queryFile){
        // An orgType outside 0 to 2 throws ArrayIndexOutOfBoundsException here.
        return runner.makeCmd(runner.makeExec("pathToSignalP", "signalp"), "-t", ORGANISM_TYPE[orgType], queryFile.getAbsolutePath());        
    }
    
    public void run(File queryFile, File resultFile) throws Exception{

        // Writes standard output to resultFile unchanged, including the "#" header lines that
        // loadResults skips.
        Process p = runner.buildProcess(makeExec(queryFile), true);
        BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
        PrintWriter writer = new PrintWriter(resultFile);
        //output format:
        //# name            pos     D/S     graphic                         C-score  S-score  Y-score  pred.(cutoff=0.20878)
        //# ----------------------------------------------------------------------------------------------------------------
        //<ORF-Name>       <most likely position of signal peptide cleavage site>       
        //                                      C-score         a measure of how likely the position is to be a cleavage site
        //                                                      S-score         whether or not the residue is part of a signal peptide
        //                                                      Y-score         combination measure of C and S
        //                                                      pred ("yes" or "no") 
        //                                      # top prediction #2 (optional for eukaryotes)
        //                                      # top prediction #3 (optional for eukaryotes)
       
        String L = null;
        while((L = reader.readLine()) != null){
            writer.println(L);
        }
        writer.close();
        reader.close();
    }
    
    public HashMap<String, Boolean> loadResults(File f) throws Exception{
        HashMap<String, Boolean> results = new HashMap<>();
        String L = null;
        String[] words = null;
        BufferedReader reader = new BufferedReader(new FileReader(f));
        String orfID = null;
        while((L = reader.readLine()) != null){
            if (L.startsWith("#")){
                continue;
            }
            // Fields are split on runs of whitespace. Lines with fewer than 11 fields are ignored,
            // and only "Y" in field 9 counts as a signal peptide.
            words = L.split("\\s+");
            if(words.length < 11){
                continue;
            }
            orfID = words[0];
            // A repeated ORF name keeps the value from its last line.
            results.put(orfID, "Y".equals(words[9]));
            
        }
        reader.close();
        return results;
    }
    
    
}
