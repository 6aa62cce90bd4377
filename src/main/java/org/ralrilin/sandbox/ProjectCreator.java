/*
 * Writes a synthetic FASTA assembly of five contigs of uniformly random bases. Each header carries
 * a coverage value taken from C by index, and the sequence is written in 60-base lines.
 */
package org.ralrilin.sandbox;

import java.io.File;
import java.io.PrintWriter;
import java.util.Random;

public class ProjectCreator {
    public static void main (String args[]) {
        try {
            File f = new File("/home/user/Seq/assembly.fasta");
            PrintWriter writer = new PrintWriter(f);
            long[] L = {1500000L, 1500000L, 1000000L, 800000L, 600000L};
            double[] C = {20.5, 21.3, 18.4, 10.2, 30.3};
            char[] B = {'A', 'T', 'G', 'C'};
            Random R = new Random();

            for (int i = 0; i < L.length; i ++) {
                // The literal "000" prefix gives names such as "contig0001" for i = 0.
                String header = String.format(">contig000%d cov=%.1f", i+1, C[i]);
                writer.println(header);
                System.out.println(header);
                // Length is rounded up to whole 60-base lines. 1500000 is exactly 25000 lines, but
                // a length of 1000001 would give 16667 lines, i.e. 1000020 bases.
                for (long j = 0; j < L[i]; j += 60) {
                    for (int k = 0; k < 60; k++ ) {
                        writer.print( B[R.nextInt(B.length)] );
                    }
                    writer.println();
                }
            }
            writer.close();
        } catch (Exception E) {
            E.printStackTrace();
        }
    }
}
