/*
 * Collects, from each subfolder, every GenBank file's sequence into one fasta file. Each record is
 * named by the subfolder prefix before the first "_" plus a running index, and holds the
 * uppercased lines between ORIGIN and "//" with digits and whitespace removed.
 */
package org.ralrilin.sandbox;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;

/**
 * Simple extractor to get all genbank sequences from a folder to one fasta file
 *
 */
public class GenbankSeqExtractor {

	public static void main(String[] args) {
		try {
			File folder = new File("/home/user/Desktop/One/seq/Alpha2c/sulfatereducers");
			File ofasta = new File (folder,"sr.fasta");
			PrintWriter writer = new PrintWriter (ofasta);
			for (File sf : folder.listFiles()) {
				if (sf.isDirectory()) {
					int i=0;
					for (File f : sf.listFiles()) {
						BufferedReader reader = new BufferedReader (new FileReader(f));
						// A subfolder "abc_x" gives headers abc0, abc1 and so on; a name without
						// "_" makes substring throw.
						writer.println(">"+sf.getName().substring(0, sf.getName().indexOf("_"))+ i);
						boolean r = false;
						String L;

						while ((L=reader.readLine()) != null) {
							if (L.startsWith("ORIGIN")) {
								r =true;
								continue;
							}
							if (!r)
								continue;
							if (L.startsWith("//"))
								break;
							L= L.replaceAll("\\d+", "");
							L = L.replaceAll("\\s", "").toUpperCase();
							writer.println(L);
						}
						reader.close();
						i++;
					}
				}
			}
			writer.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
