/*
 * Builds a map from ORF identifiers to readable locations (bin, original contig, coordinates,
 * strand), then rewrites the comma-separated lines of one sample file using that map. For each
 * bin, the annotated nucleotide FASTA is paired by position with the original contigs to recover
 * their names, and GFF features are keyed by their first attribute value. A CSV and two protein
 * FASTA files then add entries for the last bin. Later sources overwrite earlier ones for the same
 * key, so loading order matters.
 */
package org.ralrilin.sandbox;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.ralrilin.data.sequence.FastaFactory;
import org.ralrilin.data.sequence.FastaSeq;

public class annaProteomeCondenser {

    /**
     * Holds two coverage values, a description and a location text; instances are ordered by the
     * location text alone.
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
            String[] binNames = {"Bin B", "Bin A", "Bin D", "Bin C", "Bin E"};
            File folder = new File( "/home/user/seq/Project2c/bin_fasta/condensation_proteome");
            HashMap <String, String> orfNames = new HashMap<String, String>();
            int j = 0;
            // Each base name is matched to binNames by index j, so both arrays must keep the same
            // order and length.
            for (String filenamebase : new String[] {"kluutEarly_dupl_1", "kluutEarly_high_bin_0", "kluutEarly_low_bin_1", "kluutEarly_low_bin_2", "kluutEarly_low_bin_4"}) {
                File f1 = new File(folder, filenamebase + ".prokka.fna");
                File f2 = new File(folder, filenamebase + ".fasta");
                File f3 = new File(folder, filenamebase + ".gff");
                HashMap <String, String> contigNames = new HashMap<String, String>();
                ArrayList<FastaSeq> orig = FastaFactory.readFile(f2);
                FastaFactory prokkaReader =  new FastaFactory(f1, FastaFactory.READ);
                int i = 0;
                while (prokkaReader.hasNext()){
                    FastaSeq prokkaSeq = prokkaReader.next();
                    // Sequences are paired purely by position. A length mismatch only prints a
                    // warning, and the pairing continues.
                    contigNames.put( prokkaSeq.getName(), orig.get(i).getName() );
                    if (prokkaSeq.getLength() != orig.get(i).getLength()) System.out.println("Warning!!!!!");
                    i++;
                }
                prokkaReader.close();
                BufferedReader gffReader = new BufferedReader( new FileReader( f3 ));
                String L;
                while ((L = gffReader.readLine()) != null ){
                    // The GFF's trailing sequence section starts at "##FASTA", so reading stops
                    // there. Other "##" directive lines are skipped.
                    if (L.startsWith("##FASTA")) break;
                    if (L.startsWith("##")) continue;
                    String[] words = L.split("\t");
                    String origContig = contigNames.get( words[0] );
                    String[] values = words[8].split(";");
                    // The ORF name is the text between the first "=" and the first ";", i.e. the
                    // first attribute's value. An attribute column without ";" would throw.
                    String orfName = words[8].substring(words[8].indexOf("=")+1, words[8].indexOf(";"));
                    boolean compl = words[6].equals("-");
                    // Coordinates are zero-padded to six digits, e.g. 123 to 45678 gives
                    // "(000123-045678)". For the minus strand, "complement" is appended.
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
                // Each CSV row maps its first column to its last, replacing any location already
                // loaded for that key.
                orfNames.put( words[0], words[words.length-1]);
            }
            bd15Reader.close();

            for(String s: new String[] {"kluutEarly_low_bin_4.gly.faa", "kluutEarly_low_bin_4.trp.faa"}) {
                BufferedReader reader = new BufferedReader( new FileReader(new File(folder, s)));
                while ((L = reader.readLine()) != null){
                    if (!L.startsWith(">")) continue;
                    String[] words = L.split(" # ");
                    // A header such as ">contig12_3 # 100 # 400 # -1" gives contig "contig12" and
                    // ORF "contig12_3". The fields after it are start, end and strand.
                    String contigID = words[0].split("_")[0].substring(1);
                    String orfName = words[0].replaceAll(">contig", "contig");
                    String text = String.format("Bin E %s (%06d-%06d)%s",
                            contigID,
                            Integer.parseInt(words[1]),
                            Integer.parseInt(words[2]),
                            "-1".equals(words[3])? "complement" : "");

                    orfNames.put( orfName, text);
                    // The entry is also stored under the underscored form, e.g. "contig_12_3", so
                    // tokens in either style resolve.
                    orfNames.put( orfName.replace("contig", "contig_"), text);
                }
                reader.close();
            }

            LinkedHashMap<String, Hit> hits = new LinkedHashMap<String, Hit>();
            String[] words;
            int i = 0;
            String[] aas = {"_Gly", "_Trp", "_Std", "_Ala", "_Arg", "_Asn", "_Asp", "_Cys", "_Gln", "_Glu", "_His", "_Ile", "_Leu", "_Lys", "_Met", "_Pro", "_Ser", "_Thr", "_Tyr", "_Val", "_Phe"};
            // Of these names, only "S3B" is actually read.
            for (String filename : new String[] {"S1A", "S1B", "S2A", "S2B", "S3A", "S3B"}) {
                if ("S3B".equals(filename)) {
                    File pFile = new File(folder, filename);
                    System.out.println(pFile);
                    BufferedReader reader = new BufferedReader(new FileReader(pFile));
                    while ((L = reader.readLine()) != null) {
                        // Tokens containing "CNTM" build a label ending in ": "; every other token
                        // is resolved to a location.
                        words = L.split(",");
                        String contig = "";
                        for (String w : words) {
                            String aaFound = null;
                            String addition = "";
                            if (w.contains("CNTM")) {
                                contig += ( w + ": ");
                                continue;
                            }

                            // The first amino-acid tag found in the token wins and is shown in
                            // parentheses, e.g. "_Gly" adds " (Gly)".
                            for (String aa : aas) {
                                if (w.contains(aa)) {
                                    addition = String.format(" (%s)", aa.substring(1));
                                    aaFound = aa;
                                    break;
                                }
                            }
                            // A "rev_" prefix is stripped before lookup, and its " (reversed)"
                            // note replaces any amino-acid note.
                            if (w.startsWith("rev_")){
                                w = w.replace("rev_", "");
                                addition = " (reversed)";
                            }
                            String x = orfNames.get(w);
                            // An unknown token is retried with its amino-acid tag removed. A token
                            // that is still unresolved prints as "NULL: " plus the token.
                            if ((x == null) && (aaFound != null)) {
                                w = w.replace(aaFound, "");
                                x = orfNames.get(w);
                            }
                            if (x == null) x = "NULL: " + w;
                            contig += x + addition + ", ";

                        }
                        // Removes the trailing two-character separator. Tabs from the stored
                        // locations become spaces on output.
                        contig = contig.substring(0, contig.length() - 2);
                        System.out.println(contig.replace("\t", " "));
                    }
                    reader.close();
                }
            }
            System.out.println("end");

        } catch (Exception E) {
            E.printStackTrace();
        }
    }
}
