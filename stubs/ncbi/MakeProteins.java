/*
 * Makes proteins.txt, the synthetic proteins of the NCBI stand-in's data set (the RefSeq protein
 * files that stubs/NcbiEutilsStandIn.java serves in place of NCBI's), from a fixed seed:
 *     java stubs/ncbi/MakeProteins.java stubs/ncbi > stubs/ncbi/proteins.txt
 * java.util.Random(SEED) draws one ancestral "marker protein MkrA" of 180 residues; every RefSeq
 * assembly of assemblies.txt gets five random "hypothetical protein"s (80 to 279 residues) and,
 * as its third protein, a copy of MkrA with each residue after the first changed at random with
 * probability 0.2. The MkrA copies have equal length and no gaps, so together they are an
 * alignment: hmmbuild on them gives a profile that finds MkrA in every genome.
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

public class MakeProteins {

	static final long SEED = 20240611L;
	// amino acids about as frequent as in bacterial proteins
	static final String POOL = "AAAAAAAAARRRRRRNNNNDDDDDDCEEEEEEQQQQGGGGGGGHHIIIIIILLLLLLLLLLKKKKKKMMFFFFPPPPSSSSSSTTTTTVVVVVVVWYYY";

	static String random(Random r, int length) {
		StringBuilder b = new StringBuilder("M");
		while (b.length() < length) {
			b.append(POOL.charAt(r.nextInt(POOL.length())));
		}
		return b.toString();
	}

	public static void main(String[] args) throws Exception {
		Random r = new Random(SEED);
		String mkrA = random(r, 180);
		System.out.println("# Data of the NCBI stand-in (stubs/NcbiEutilsStandIn.java): the proteins of its RefSeq assemblies,");
		System.out.println("# made by stubs/ncbi/MakeProteins.java (seed " + SEED + "). One protein a line: RefSeq assembly");
		System.out.println("# accession, protein accession, description, sequence (tab-separated).");
		for (String line : Files.readAllLines(Path.of(args[0], "assemblies.txt"))) {
			String[] f = line.split("\t");
			if (line.startsWith("#") || "-".equals(f[4])) {
				continue;
			}
			for (int i = 1; i <= 6; i++) {
				String seq;
				if (i == 3) {
					StringBuilder b = new StringBuilder(mkrA);
					for (int p = 1; p < b.length(); p++) {
						if (r.nextDouble() < 0.2) {
							b.setCharAt(p, POOL.charAt(r.nextInt(POOL.length())));
						}
					}
					seq = b.toString();
				} else {
					seq = random(r, 80 + r.nextInt(200));
				}
				System.out.printf("%s\tWP_%s%03d.1\t%s\t%s%n", f[4], f[0], i, (i == 3) ? "marker protein MkrA" : "hypothetical protein", seq);
			}
		}
	}
}
