/*
 * Transposes selected OTU columns of a tab-separated table of counts per sample. It loads the
 * wanted OTU IDs, one per line, then finds the header columns that match them. It prints one line
 * per selected OTU: the column name, then that column's value from every data row in order.
 */
package org.ralrilin.sandbox;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashSet;

public class OTUsorter {
    public static void main( String[] args ) {
        try {
            File otusPerSample = new File("/home/user/Documents/Funding/NSERC Discovery/survey20140713_results/survey20140713.final.an.shared");
            File otus = new File("/home/user/Documents/Funding/NSERC Discovery/survey20140713_results/otus-epsis.csv");
            HashSet<String> otuIDs = new HashSet<String>();
            BufferedReader reader = new BufferedReader( new FileReader(otus));
            String L;
            while ((L = reader.readLine()) != null) {
                otuIDs.add(L);
            }
            reader.close();
            System.out.println(otuIDs.size());
            reader = new BufferedReader( new FileReader(otusPerSample));
            String[] words = reader.readLine().split("\t");
            int headerLength = words.length;
            System.out.println(headerLength);

            int[] columnIDs = new int[otuIDs.size()];
            String[] columnNames = new String[otuIDs.size()];
            int count = 0;
            // The first three columns are skipped as non-OTU fields. Each header name loses its
            // first three characters before lookup, so "Otu0001" is matched as "0001".
            for (int i = 3; i < words.length; i++) {
                if (otuIDs.contains(words[i].substring(3))) {
                    columnIDs[count] = i;
                    columnNames[count] = words[i];
                    count++;
                }
            }

            while ((L = reader.readLine()) != null) {
                words = L.split("\t");
                // A row with fewer fields than the header ends the reading, even if more rows
                // follow.
                if (words.length < headerLength) break;
                for (int i = 0; i < count; i++) {
                   // Each selected column gathers one tab-prefixed value per data row, which
                   // builds its transposed line.
                   columnNames[i] += ("\t" + words[columnIDs[i]]);
                }
            }
            reader.close();

            for (int i = 0; i < count; i++) {
                System.out.println(columnNames[i]);
            }

        } catch (Exception E) {
            E.printStackTrace();
        }
    }
}
