/*
 * Drives the usearch command-line tool through the ModuleRunner for reference chimera checks,
 * all-pairs local and global alignment, global search, ublast and pairwise overlap. Each run
 * method builds the argument list, drains the error stream and waits for the process to exit
 * before returning, so its result file is written by then. runUSearchGlobal first obtains a .udb
 * index from makeUSearchDB, which rebuilds it only when forced or when the file is not ready.
 * getOverlap writes two sequences to a temporary FASTA file, aligns them, and returns identity and
 * aligned length from the first hit.
 */
package org.ralrilin.external;

import java.awt.Point;
import java.io.File;
import java.io.OutputStream;
import java.util.Locale;

import org.ralrilin.data.sequence.FastaFactory;
import org.ralrilin.data.sequence.FastaSeq;
import org.ralrilin.modules.ModuleRunner;
import org.ralrilin.utils.Utils;

public class USearchFactory extends Factory{

    public USearchFactory(ModuleRunner runner) {
        super(runner);
    }

    /**
     * No arguments
     */
    @Override
    public boolean checkExternal() throws Exception {
        return runner.checkExternal(runner.makeCmd("usearch"), "drive5.com", false);
    }
    
    public void runUChime(File queryFile,  File dbFile, File resultFile) throws Exception{       
        Process p = runner.buildProcess(runner.makeCmd("usearch", "-uchime_ref", queryFile.getAbsolutePath(), "-db", dbFile.getAbsolutePath(), "-strand", "plus", "-uchimeout", resultFile.getAbsolutePath()), true); 
        // Reading stderr to the end before waitFor keeps the child from blocking on a full error
        // pipe; the messages themselves are dropped.
        p.getErrorStream().transferTo(OutputStream.nullOutputStream());
        p.waitFor();
    }
    
    public void runAllPairsLocal(File queryFile, File resultFile) throws Exception{       
        Process p = runner.buildProcess(runner.makeCmd("usearch", "-acceptall", "-allpairs_local", queryFile.getAbsolutePath(), "-blast6out", resultFile.getAbsolutePath()), true); 
        p.getErrorStream().transferTo(OutputStream.nullOutputStream());
        p.waitFor();
    }
    
    public void runAllPairsGlobal(File queryFile, File resultFile) throws Exception{       
        Process p = runner.buildProcess(runner.makeCmd("usearch", "-acceptall", "-allpairs_global", queryFile.getAbsolutePath(), "-blast6out", resultFile.getAbsolutePath()), true); 
        p.getErrorStream().transferTo(OutputStream.nullOutputStream());
        p.waitFor();
    }   

    
    public void runUSearchGlobal(File queryFile,  File dbFile, File resultFile, double percentID, boolean force, String additionalOptions) throws Exception{
        dbFile = makeUSearchDB(dbFile, force);
        // The identity threshold is formatted with two decimals in US locale, so 0.9 becomes
        // "0.90" and never uses a comma separator; additionalOptions is appended after the output
        // path.
        Process p = runner.buildProcess(runner.makeCmd("usearch", "-usearch_global", queryFile.getAbsolutePath(), "-db", dbFile.getAbsolutePath(), "-id", String.format(Locale.US,"%.2f", percentID), "-blast6out", resultFile.getAbsolutePath(), additionalOptions), true);
        p.getErrorStream().transferTo(OutputStream.nullOutputStream());
        p.waitFor();
    }
    
    public void runUBlast(File queryFile, File dbFile, File resultFile, double evalue, boolean force, String additionalOptions) throws Exception{
        //Usage: usearch -ublast query.fa -db seqs.udb -evalue 1e-5 -blast6out ublast.txt
        //-accel 0.5 speeds up the search at a slight loss of sensitivity
        Process p;
        if (runner != null){
            // The e-value uses scientific notation with two decimals in US locale, so 0.00001
            // becomes "1.00e-05"; -accel is fixed at 0.5.
            p = runner.buildProcess(runner.makeCmd("usearch", "-ublast", queryFile.getAbsolutePath(), "-db", dbFile.getAbsolutePath(), "-evalue", String.format(Locale.US,"%.2e", evalue), "-accel", "0.5", "-blast6out", resultFile.getAbsolutePath()), true); 
        }else{
            p = ModuleRunner.buildProcessStatic(runner.makeCmd("usearch", "-ublast", queryFile.getAbsolutePath(), "-db", dbFile.getAbsolutePath(), "-evalue", String.format(Locale.US,"%.2e", evalue), "-accel", "0.5", "-blast6out", resultFile.getAbsolutePath()), true); 
        }        
        p.getErrorStream().transferTo(OutputStream.nullOutputStream());
        p.waitFor();
    }
    
    
    
    
    public File makeUSearchDB(File fastaFile, boolean force) throws Exception{  
        // The index path is the FASTA path plus ".udb", for example genes.fa -> genes.fa.udb, so
        // repeated calls reuse it unless force is set.
        File dbFile = new File(fastaFile.getAbsolutePath()+".udb");      
        if (force || !Utils.isFileReady(dbFile)){//does it exist
            Process p = runner.buildProcess(runner.makeCmd("usearch", "-makeudb_usearch", fastaFile.getAbsolutePath(), "-output", dbFile.getAbsolutePath()), true);
            p.getErrorStream().transferTo(OutputStream.nullOutputStream());
            p.waitFor();
        }
        return dbFile;
    }
    
    public Point getOverlap(String seq1, String seq2, File tempFolder) throws Exception{
        int overlap = 0;
        int percentID = 0;
        // Both temp files are overwritten on each call, and the two sequences are written under
        // the names seq1 and seq2.
        File fastaFile = new File(tempFolder, "usearch.fasta.temp"); 
        File resultFile = new File(tempFolder, "usearch.result.temp");  
        FastaFactory factory = new FastaFactory(fastaFile, FastaFactory.WRITE);
        FastaSeq s1 = new FastaSeq("seq1");
        s1.setSequence(seq1);
        factory.write(s1);
        
        FastaSeq s2 = new FastaSeq("seq2");
        s2.setSequence(seq2);
        factory.write(s2);
        factory.close();        
        
        Process p = runner.buildProcess(runner.makeCmd("usearch", "-pairs_global", fastaFile.getAbsolutePath(), "-blast6out", resultFile.getAbsolutePath()), true);
        p.getErrorStream().transferTo(OutputStream.nullOutputStream());
        p.waitFor(); //always waits
        //take the first hit found
        search:
        for(BlastResult R : BlastFactory.readFileTabular(resultFile)){
            for(BlastHit H: R.getHits()){
                overlap = H.getAlignedLength();
                percentID = (int) Math.round(H.getPercentID());
                break search;
            }
        }
        // Point.x carries the rounded percent identity and Point.y the aligned length, so 97.6%
        // over 150 bases gives (98, 150).
        return new Point(percentID,overlap);
    }
}
