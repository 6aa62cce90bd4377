/*
 * Merges per-ORF coverage from two run files into one table sorted by location. It first maps ORF
 * IDs to locations for four bins, pairing annotated and original contigs by position and keying
 * GFF features by their first attribute. A CSV adds descriptions for a fifth set. Each run file
 * then fills one coverage slot of a Hit keyed by ORF ID, created on first sight. The Hits are
 * sorted by location text and printed.
 */
package org.ralrilin.sandbox;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.ralrilin.data.sequence.FastaFactory;
import org.ralrilin.data.sequence.FastaSeq;
import org.ralrilin.utils.Utils;

public class jianweiProteomeCondenser1  {

    /**
     * cov[0] comes from the first run file and cov[1] from the second; a slot stays 0.0 when the
     * ORF is absent from that run. Because locations start with the bin name and use zero-padded
     * coordinates, text order groups rows by bin and contig, then by position.
     */
    public static class Hit implements Comparable {
        public double[] cov = new double[2];
        public String descr;
        public String contig;

        public String toString() {
            return String.format("%s\t%.1f\t%.1f\t%s", contig, cov[0], cov[1], descr);
        }

        public int compareTo(Object o) {
            Hit oh = (Hit) o;
            return contig.compareTo(oh.contig);
        }
    }

    public static void main( String[] args ) {
        try {
            String[] binNames = {"Bin B", "Bin A", "Bin D", "Bin C"};
            File folder = new File( "/home/user/seq/Project2c/bin_fasta/condensation_proteome");
            HashMap <String, String> orfNames = new HashMap<String, String>();
            int j = 0;
            // Base names and binNames are paired by index j, so their order must match.
            for (String filenamebase : new String[] {"kluutEarly_dupl_1", "kluutEarly_high_bin_0", "kluutEarly_low_bin_1", "kluutEarly_low_bin_2"}) {
                File f1 = new File(folder, filenamebase + ".prokka.fna");
                File f2 = new File(folder, filenamebase + ".fasta");
                File f3 = new File(folder, filenamebase + ".gff");
                HashMap <String, String> contigNames = new HashMap<String, String>();
                ArrayList<FastaSeq> orig = FastaFactory.readFile(f2);
                FastaFactory prokkaReader =  new FastaFactory(f1, FastaFactory.READ);
                int i = 0;
                while (prokkaReader.hasNext()){
                    FastaSeq prokkaSeq = prokkaReader.next();
                    contigNames.put( prokkaSeq.getName(), orig.get(i).getName() );
                    if (prokkaSeq.getLength() != orig.get(i).getLength()) System.out.println("Warning!!!!!");
                    i++;
                }
                prokkaReader.close();
                BufferedReader gffReader = new BufferedReader( new FileReader( f3 ));
                String L;
                while ((L = gffReader.readLine()) != null ){
                    if (L.startsWith("##FASTA")) break;
                    if (L.startsWith("##")) continue;
                    String[] words = L.split("\t");
                    String origContig = contigNames.get( words[0] );
                    String[] values = words[8].split(";");
                    String orfName = words[8].substring(words[8].indexOf("=")+1, words[8].indexOf(";"));
                    boolean compl = words[6].equals("-");
                    String pos = String.format("(%06d-%06d)", Integer.parseInt(words[3]), Integer.parseInt(words[4]));
                    if (compl) pos += "complement";
                    orfNames.put(orfName, binNames[j]+"\t"+ origContig +"\t"+ pos);
                }
                gffReader.close();
                j++;
            }
            File bd15cvs = new File(folder, "kluutEarly_low_bin_4.csv");
            BufferedReader bd15Reader = new BufferedReader( new FileReader( bd15cvs ));
            String L;
            while ((L = bd15Reader.readLine()) != null){
                String[] words = L.split("\t");
                // The CSV's last column serves later as the description for ORFs found only by
                // their "_Gly"-stripped name.
                orfNames.put( words[0], words[words.length-1]);
            }
            bd15Reader.close();
            Hit h;
            LinkedHashMap<String, Hit> hits = new LinkedHashMap<String, Hit>();
            String[] words;
            int i = 0;
            for (String filename : new String[] {"run1.csv", "run2.csv"}) {
                File pFile = new File(folder, filename);
                System.out.println(pFile);
                BufferedReader reader = new BufferedReader(new FileReader(pFile));
                while ((L = reader.readLine()) != null) {
                    // Only lines whose first field starts with "contig" or "kluut" are read; all
                    // others are skipped.
                    if (!L.startsWith("contig") && !L.startsWith("kluut")) continue;
                    words = L.split("\t");
                    h = hits.get(words[0]);
                    if (h == null) {
                        h = new Hit();
                        // The description defaults to column 7. For ORFs with no known location,
                        // it is replaced below.
                        h.descr = words[7];
                        h.contig = orfNames.get(words[0]);
                        if (h.contig == null) {
                            // ORFs with no known location are kept only if their ID carries
                            // "_Gly", and the stripped name is then looked up in the CSV entries.
                            if (!words[0].contains("_Gly")) continue;
                            String name = words[0].replace( "_Gly", "" );
                            h.descr = orfNames.get(name);
                            // A missing description becomes "???", and one starting with "no_"
                            // becomes "Unknown protein". Otherwise, any text from " n=" onward is
                            // cut off.
                            if (h.descr == null) h.descr = "???";
                            else if (h.descr.startsWith("no_")) h.descr = "Unknown protein";
                            else if (h.descr.contains(" n=")) h.descr = h.descr.substring(0, h.descr.indexOf(" n="));

                            h.contig = "Bin E\t" + name + "\t";
                            // Column 7 is split on "#" together with the surrounding spaces.
                            // Fields 1 to 3 are start, end and strand, e.g. "x # 100 # 400 # -1"
                            // gives "(000100-000400)complement".
                            String[] posParts = words[7].split("\\s*#\\s*");
                            String pos = String.format("(%06d-%06d)",
                                    Integer.parseInt(posParts[1]),
                                    Integer.parseInt(posParts[2]));
                            if (Integer.parseInt(posParts[3]) < 0) pos += "complement";
                            h.contig +=pos;
                        }
                        // The Hit is stored before its coverage is set, so the second run file
                        // updates the same object.
                        hits.put(words[0], h);

                    }
                    // i is the index of the current run file, which selects the coverage slot.
                    h.cov[i] =  Utils.parseDouble( words[2] );
                }
                reader.close();
                i++;
            }
            ArrayList<Hit> hitList = new ArrayList<Hit>(hits.values());
            // Collections.sort is stable, so Hits with the same location keep the order in which
            // they were first seen.
            Collections.sort(hitList);
            for (Hit h2 : hitList) {
                System.out.println(h2.toString());
            }


        } catch (Exception E) {
            E.printStackTrace();
        }
    }
}
