package org.ralrilin.modules;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

import org.ralrilin.data.binner.N4Vector;
import org.ralrilin.data.sequence.FastaFactory;
import org.ralrilin.data.sequence.FastaSeq;

/**
 * This class computes tetranucleotide frequencies.
 *
 */
public class N4Computer extends BasicModule {

    private int matchingErrors = 0;
    private int totalMatches = 0;
    private int seqsWithoutPattern = 0;

    private int count;
    
    public N4Computer(String name)
    {
        super(name);

    }
    
    /**
     * this is the main function which will compute the N4 vectors of all contigs
     * and report progress via <code>updateProgress(int percent)</code>.
     * @throws Exception 
     */
    @Override
    protected void run() throws Exception
    {
        // Reset per run so progress and the final "processed" count start from zero.
        count = 0;
        super.run();

        File contigFile = this.context.getSample().getContigFile();
        File ucContigFile = getFile("fileUCcontigs");
        File n4file =    getFile("fileContigN4vectors");
        
        //we need an uppercase version of all the contigs
        ContigSeqPropertyMaker.makeUppercaseContigs(
                        contigFile,
                        ucContigFile,
                        false);

        //read each upper-case contigs, and create the N4 vectors
        FastaFactory reader = new FastaFactory(ucContigFile, FastaFactory.READ);
        BufferedWriter writer = new BufferedWriter(new FileWriter(n4file));
        // Progress below is count × 100 / total in integer math. For example, 3 of 8 contigs shows
        // 37.
        int totalContigCount = FastaFactory.count(ucContigFile);
        print(String.format("Computing tetranucleotide frequencies for %d " +
                "contigs in %s", totalContigCount, 
          ucContigFile.getAbsolutePath()));

        // A cancel stops the loop early. The vector file is still closed and holds only the
        // contigs done so far.
        while(reader.hasNext() && !this.isCancelled()) {
          FastaSeq seq = reader.next();

          N4Vector vector = new N4Vector();
          computeVector(seq.getSequence(), vector);
          // Each output line is: name, tab, length, tab, vector, newline.
          writer.write(String.format("%s\t%d\t", seq.getName(), 
                      seq.getLength()));
          vector.write(writer);
          writer.newLine();
          
          count++;
          updateProgress(count*100/totalContigCount);
        }
        writer.close();
        reader.close();
        
        print(String.format("Matching errors: %d", matchingErrors));
        print(String.format("Contigs without N4 pattern: %d", seqsWithoutPattern));
        print(String.format("Total matched N4 patterns: %d", totalMatches));
        print(String.format("Contigs processed: %d/%d", count, totalContigCount));
    }
    
    
    /**
     * Compute the N4 tetranucleotide frequency vector
     * given a contig sequence and a vector.
     * The vector is reset before counting.
     *
     * @param seq the sequence 
     * @param vector the vector to write to
     */
    public void computeVector(String seq, N4Vector vector) {

        int matchedN4count = 0;


        /* Sanity checks */
        if(seq == null || vector == null || seq.length() <= 3)
        {
            seqsWithoutPattern++;
            return;
        }

        vector.reset();

        /* Slide a 4-mer window over the sequence and count
        * each tetranucleotide on both strands.
        */
    
        char a = seq.charAt(0);
        char b = seq.charAt(1);
        char c = seq.charAt(2);
        char d = seq.charAt(3);

        matchedN4count += vector.addTetraNucleotideBothWays(a, b, c, d);

        for(int i=4; i<seq.length(); i++) {
          a = b;
          b = c;
          c = d;
          d = seq.charAt(i);

          matchedN4count += vector.addTetraNucleotideBothWays(a, b, c, d);
        }
        
        // A sequence of length n has n − 3 windows. Errors are windows minus the matched count, so
        // length 10 with 5 matched gives 2 errors.
        matchingErrors += seq.length() - matchedN4count - 3;

        // Skipping when nothing matched avoids division by zero. The 136 entries are rescaled by
        // 136/matched; for example, 272 matches halve every entry.
        if(matchedN4count > 0)
            for(int j=0; j<136; j++)
                vector.setx(j, vector.x(j)*136.0F/matchedN4count);
        
        totalMatches += matchedN4count;

        if(matchedN4count == 0)
            seqsWithoutPattern++;
    }
}
