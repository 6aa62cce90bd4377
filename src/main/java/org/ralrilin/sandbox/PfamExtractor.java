/*
 * Copies from an HMM profile library only the profiles whose accession appears in a bundled list.
 * getCompletenessProfiles reads that list into a map keyed by the version-less accession. main
 * then streams the library, buffering each profile up to its "//" terminator. A buffered profile
 * is written out only if its ACC line matched the list.
 */
package org.ralrilin.sandbox;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.LinkedHashMap;

import org.ralrilin.modules.ContigHMMProfileScan;

public class PfamExtractor {

    public static void main( String[] args ) {
        try {
            LinkedHashMap<String, String> profiles = getCompletenessProfiles();
            File pfamdb = new File("/home/user/Desktop/Two/ralrilin-databases/Pfam-A.hmm");
            File pfamdbExtracted = new File("/home/user/Desktop/Two/ralrilin-databases/conserved-genes.hmm");
            BufferedReader reader = new BufferedReader( new FileReader(pfamdb));
            PrintWriter writer= new PrintWriter(pfamdbExtracted);
            String L;
            StringBuilder currentHmm = new StringBuilder();
            boolean record = false;
            int count = 0;
            while ((L = reader.readLine()) != null) {
                // The whole profile, terminator included, is buffered so it can be written or
                // dropped as one piece.
                currentHmm.append(L);
                currentHmm.append("\n");
                if (L.equals("//")) {
                    if (record) {
                        writer.write(currentHmm.toString());
                    }
                    // The flag is reset at each terminator, so a match in one profile does not
                    // carry over to the next.
                    record = false;
                    currentHmm.setLength(0);
                    System.out.print(".");
                    // Prints one dot per profile as progress, with a line break after the 1st,
                    // 41st, 81st dot and so on, because count starts at 0.
                    if (count%40 == 0) System.out.println();
                    count++;
                }
                if (L.startsWith("ACC")) {
                     // The accession is the second whitespace-separated field, cut at its first
                     // dot, e.g. "PF00001.21" becomes "PF00001". A value without a dot makes
                     // substring throw.
                     L = L.split("\\s+")[1];
                     L = L.substring(0, L.indexOf("."));
                     if (profiles.keySet().contains(L)) {
                         record = true;
                     }
                }
            }
            reader.close();
            writer.close();

        } catch (Exception E){
            E.printStackTrace();
        }
    }

    /**
     * Reads the list resource relative to ContigHMMProfileScan's package. Lines starting with "#"
     * and lines without a dot are skipped. Each key is the text before the first dot and maps to
     * the full line, in file order. A repeated key replaces the value but keeps its first
     * position.
     */
    public static LinkedHashMap<String, String> getCompletenessProfiles()  throws Exception{
        LinkedHashMap<String, String> profiles = new LinkedHashMap<String, String>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(ContigHMMProfileScan.class.getResourceAsStream("completeness.pfam.txt")));
        String L;
        String profile;
        int index;
        while ((L = reader.readLine()) != null) {
            if (L.startsWith("#")) continue;
            index = L.indexOf(".");
            if (index < 0) continue;
            profile = L.substring(0, index);
            profiles.put(profile, L);
        }
        reader.close();
        return profiles;
    }
}
