/*
 * Converts a GFF annotation into a tab-separated table with one row per CDS feature, written to a
 * file and echoed to the console. Original contig names are read first from the contig FASTA in
 * file order. This is needed because the GFF numbers its contigs, and each number is mapped back
 * by position. Attributes are scanned for gene, locus tag and product.
 */
package org.ralrilin.sandbox;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

import org.ralrilin.data.sequence.FastaFactory;
import org.ralrilin.data.sequence.FastaSeq;

public class ReformatProkka {
    public static void main( String[] args ) {
        try {
            String prefix = "Z5L1";
            File contigFile = new File("/home/user/Desktop/One/seq/Project4/bins/Z5.contigs_low_bin_1.fasta");
            File base = new File("/home/user/Desktop/One/seq/Project4/bins/");
            File folder = new File(base, prefix);
            File faa = new File( folder, prefix + ".faa");
            File gffFile = new File( folder, prefix + ".gff");
            File csvFile = new File( base, prefix + ".csv");
            HashMap<String, String> orfDescriptions = new HashMap<String, String>();
            ArrayList<String> contigs = new ArrayList<String>();
            FastaFactory contigreader =  new FastaFactory(contigFile, FastaFactory.READ);
            while (contigreader.hasNext()) {
                FastaSeq contig = contigreader.next();
                contigs.add( contig.getName() );
            }
            contigreader.close();

            String L;
            BufferedReader reader = new BufferedReader(new FileReader(gffFile));
            PrintWriter writer = new PrintWriter(csvFile);
            while ((L = reader.readLine()) != null) {
                // Only feature lines with this sequence-ID prefix pass, which skips headers,
                // directives and any embedded sequence lines.
                if (!L.startsWith("gnl|VBC|")) continue;
                String[] words = L.split("\t");
                if (!words[2].equals("CDS")) continue;
                // The number after the prefix is 1-based, e.g. "contig3" maps to the third name
                // read. This relies on both files listing contigs in the same order.
                int contigID = Integer.parseInt(words[0].replace("gnl|VBC|contig", "") );
                String contigName = contigs.get(contigID - 1);
                int start = Integer.parseInt(words[3]);
                int end = Integer.parseInt(words[4]);
                boolean complement = words[6].equals("-");
                String gene = null;
                String locusTag = null;
                String product = null;
                // Scanning stops at the product attribute, so a gene or locus tag that comes after
                // it stays null.
                for (String w : words[8].split(";")) {
                    if (w.startsWith("gene=")) gene = w.replaceAll("gene=", "");
                    // Only locus tags that begin with the prefix are accepted.
                    if (w.startsWith("locus_tag=" + prefix)) locusTag = w.replaceAll("locus_tag=", "");
                    if (w.startsWith("product=")) {
                        product = w.replaceAll("product=", "");
                        // Only the encoded comma is decoded; other percent escapes are left as
                        // they are.
                        product = product.replaceAll("%2C", ",");
                        break;
                    }
                }
                // Columns are contig, locus tag, start, end, strand, gene (empty when absent) and
                // product. A missing locus tag or product prints as "null".
                String s = String.format("%s\t%s\t%d\t%d\t%s\t%s\t%s", contigName, locusTag, start, end, complement? "-" : "+", gene==null? "" : gene, product );
                writer.println(s);
                System.out.println(s);
            }
            writer.close();
            reader.close();
        } catch (Exception E) {
            E.printStackTrace();
        }
    }
}
