/*
 * Prints how many distinct four-letter strings over A, T, G and C exist, then lists and counts
 * those that equal their own reverse complement as computed by GeneticCode.
 */
package org.ralrilin.data.binner;

import java.util.LinkedHashSet;

import org.ralrilin.data.sequence.GeneticCode;

public class N4tester {

	public static void main(final String[] args) {
		try {
			LinkedHashSet<String> n4s = new LinkedHashSet<String>();
			// Initializes GeneticCode before any call to reverseComplement.
			GeneticCode.initGeneticCode();
			int count = 1;
			for (char b1 : new char[]{'A', 'T', 'G', 'C'}) {
				for (char b2 : new char[]{'A', 'T', 'G', 'C'}) {
					for (char b3 : new char[]{'A', 'T', 'G', 'C'}) {
						for (char b4 : new char[]{'A', 'T', 'G', 'C'}) {
							String n4 = "" + b1 + b2 + b3 + b4;
							n4s.add(n4);
							count++;
						}
					}
				}
			}
			System.out.println("Total: " + n4s.size());
			count = 0;
			for (String n4 : n4s) {
				String n4c = GeneticCode.reverseComplement(n4);
				if (n4.equals(n4c)) {
					System.out.println(n4 + "=>" + n4c + " XXX");
					count++;
				}
			}
			System.out.println("Redundant: " + count);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
