/*
 * Annotates each row of a tab-separated ORF table with a description taken from BLAST hits. First
 * it indexes the tabular hit lists by query ID. Next it collects every hit ID that the table's
 * locus tags (column 1) point to. It then streams the protein FASTA database once to fill in
 * descriptions for just those IDs. Finally it rereads the table and prints each row with the best
 * description found. The passes must run in this order, because the last pass reads the map that
 * the database pass fills.
 */
package org.ralrilin.sandbox;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.ralrilin.data.sequence.FastaFactory;
import org.ralrilin.data.sequence.FastaSeq;
import org.ralrilin.external.BlastFactory;
import org.ralrilin.external.BlastHit;
import org.ralrilin.external.BlastResult;

public class Hy2412addBlastHits {
    public static void main( String[] args ) {
        try {
            File dir = new File ( "/home/user/Desktop/One/seq/Project4/bins/Hyd2412");
            File fileBlastResults = new File( dir, "SOC_decypher_1185800026.out" );
            ArrayList<BlastResult> results = BlastFactory.readFileTabular(fileBlastResults );
            HashMap<String, ArrayList<BlastHit>> hitHash = new HashMap<String, ArrayList<BlastHit>>();
            // If two results share a query ID, the later hit list replaces the earlier one.
            for (BlastResult R : results) {
                hitHash.put( R.getQueryID(), R.getHits() );
            }
            HashMap<String, String> orfBlastHash = new HashMap<String, String>();
            File csvFile = new File( dir, "Hyd2412.csv" );
            BufferedReader reader = new BufferedReader( new FileReader( csvFile ));
            String L;
            String[] words;
            ArrayList<BlastHit> hits;
            int noHit = 0;
            int total = 0;
            while ((L = reader.readLine()) != null) {
                words = L.split("\t");
                // Kept rows need at least two tab-separated fields, because the locus tag is read
                // from the second.
                if (L.length() < 2) continue;
                total++;
                String locusTag = words[1];
                hits = hitHash.get(locusTag);
                if (hits == null) {
                    noHit++;
                } else {
                    for (BlastHit H : hits) {
                      // Each hit ID is stored with a null placeholder. A value that is still null
                      // later means the sequence was not found in the database or had an empty
                      // description.
                      orfBlastHash.put(H.getHitID(), null );
                    }
                }
            }
            reader.close();
            System.out.println( String.format("%d/%d no hit/total", noHit, total));
            File blastdb = new File("/two/ralrilin-databases/genomesProt");
            FastaFactory fastaReader = new FastaFactory(blastdb, FastaFactory.READ);
            total = 0;
            int found = 0;
            int withDescr = 0;
            while ( fastaReader.hasNext() ) {
                FastaSeq s = fastaReader.next();
                total ++;
                // containsKey is needed here because every value is still null at this point. Only
                // sequences named in the table's hit lists are recorded.
                if ( orfBlastHash.containsKey( s.getName() ) ) {
                    found ++;
                    if (!s.getDescr().isEmpty()) {
                        withDescr ++;
                        orfBlastHash.put( s.getName(), s.getDescr() );
                    }
                }
            }
            // The last figure is the number of distinct hit IDs collected, not the count of
            // database sequences read.
            System.out.println( String.format("%d/%d/%d descr/found/total", withDescr, found, orfBlastHash.size() ));
            fastaReader.close();
            reader = new BufferedReader( new FileReader( csvFile ));
            while ((L = reader.readLine()) != null) {
                words = L.split("\t");
                boolean done = false;
                if (L.length() < 2) continue;
                String locusTag = words[1];
                hits = hitHash.get(locusTag);
                if (hits == null) {
                    // Rows with no BLAST result are echoed unchanged, without an added column.
                    System.out.println( L );
                    noHit++;
                    continue;
                }
                String provDescr = null;
                // The first hit is the default source, so the fallback line always names a hit.
                BlastHit provHit = hits.get(0);
                for (BlastHit H : hits) {
                    String descr = orfBlastHash.get(H.getHitID());
                    if (descr != null) {
                        // A "hypothetical" description is held as a fallback. Only the first one,
                        // in hit-list order, is kept.
                        if (descr.toLowerCase().contains("hypothetical")) {
                            if (provDescr == null) {
                                provDescr = descr;
                                provHit = H;
                            }
                        } else {
                            // The first non-hypothetical description wins. The source label is the
                            // hit ID up to its first "~", with underscores turned into spaces,
                            // e.g. "Foo_bar~9" becomes "Foo bar".
                            System.out.println( String.format("%s\t%s [%s]", L, descr, H.getHitID().split("~")[0].replaceAll("_", " ")));
                            done = true;
                            break;
                        }
                    }
                }
                if (!done) {
                    // Expects at least one hit per list. "Unannotated protein" is used only when
                    // no hit had any description; the source is the hit of the description, else
                    // the first hit.
                    System.out.println( String.format("%s\t%s [%s]", L, provDescr==null? "Unannotated protein" : provDescr, provHit.getHitID().split("~")[0].replaceAll("_", " ")));
                }

            }
            reader.close();

        } catch (Exception E) {
            E.printStackTrace();
        }
    }
}
