package org.ralrilin.data.taxon;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Level;

import org.ralrilin.utils.Utils;

/**
 * Reads and writes the reference taxonomy (databases/reference-taxonomy.txt). Each taxon is one
 * line of six tab-separated fields:
 * <pre>
 * taxonID  flag  genomeStatus  refSeqAccession  refSeqFTP  superkingdom;phylum;class;order;family;genus;species
 * </pre>
 * for example
 * <pre>
 * 562	0	Complete Genome	GCF_000005845.2	https://ftp.ncbi.nlm.nih.gov/genomes/all/GCF/000/005/845/GCF_000005845.2_ASM584v2	Bacteria;Proteobacteria;Gammaproteobacteria;Enterobacterales;Enterobacteriaceae;Escherichia;Escherichia coli
 * </pre>
 * The flag is one of the Taxon.FLAG_* values. The last field is Taxon.toString(). A missing value
 * is written as "null" and read back as null.
 */
public class TaxonFactory {

	public static final int WRITE = 2;

	private static final String NULL = "null";

	private final BufferedWriter writer;

	/**
	 * Opens file for writing taxa with write(Taxon), replacing its content.
	 *
	 * @param action must be WRITE
	 */
	public TaxonFactory(File file, int action) throws IOException {
		if (action != WRITE) {
			throw new IllegalArgumentException("Unsupported taxonomy file action " + action);
		}
		writer = new BufferedWriter(new FileWriter(file));
	}

	public void write(Taxon taxon) throws IOException {
		writer.write(String.format("%d\t%d\t%s\t%s\t%s\t%s", taxon.getTaxonID(), taxon.getFlag(),
				taxon.getGenomeStatus(), taxon.getRefSeqAccession(), taxon.getRefSeqFTP(), taxon.toString()));
		writer.newLine();
	}

	public void close() throws IOException {
		writer.close();
	}

	/**
	 * Sets the ranks of taxon from a lineage of names, the first being the superkingdom and each
	 * following name the next lower rank (phylum, class, ..., species). Names are trimmed, so an
	 * NCBI lineage split at ";" can be given as it is. Empty names and "null" clear the rank.
	 * Ranks past the end of the lineage are left as they are; names past the species are ignored.
	 */
	public static void initTaxon(Taxon taxon, String[] lineage) {
		for (int i = 0; i < lineage.length && Taxon.SUPERKINGDOM + i < Taxon.RANK_COUNT; i++) {
			String name = lineage[i].trim();
			taxon.setStringAtRank(Taxon.SUPERKINGDOM + i, (name.isEmpty() || NULL.equals(name)) ? null : name);
		}
	}

	/**
	 * Reads a taxonomy file written by write(Taxon).
	 *
	 * @param file the taxonomy file
	 * @param mayBeMissing if true, a missing or empty file gives an empty map (a taxonomy that is
	 *        yet to be built); if false it is an error
	 * @return the taxa keyed by taxon ID
	 * @throws Exception if the file is missing (unless mayBeMissing), unreadable, or has a line
	 *         that does not follow the format
	 */
	public static HashMap<Integer, Taxon> readTaxaAsHash(File file, boolean mayBeMissing) throws Exception {
		HashMap<Integer, Taxon> taxa = new HashMap<Integer, Taxon>();
		if (!Utils.isFileReady(file)) {
			if (mayBeMissing) {
				Utils.LOG.log(Level.INFO, "No taxonomy file yet at {0}", file);
				return taxa;
			}
			throw new Exception(String.format("Taxonomy file \"%s\" not found or empty!", file));
		}

		BufferedReader reader = new BufferedReader(new FileReader(file));
		try {
			String line;
			int lineNumber = 0;
			while ((line = reader.readLine()) != null) {
				lineNumber++;
				String[] words = line.split("\t", -1);
				Taxon taxon = new Taxon();
				try {
					taxon.setTaxonID(Integer.parseInt(words[0]));
					taxon.setFlag(Integer.parseInt(words[1]));
					taxon.setGenomeStatus(nullable(words[2]));
					taxon.setRefSeqAccession(nullable(words[3]));
					taxon.setRefSeqFTP(nullable(words[4]));
					initTaxon(taxon, words[5].split(";", -1));
				} catch (RuntimeException e) {
					throw new Exception(String.format("Taxonomy file \"%s\", line %d is not in the expected format", file, lineNumber), e);
				}
				taxa.put(taxon.getTaxonID(), taxon);
			}
		} finally {
			reader.close();
		}
		Utils.LOG.log(Level.INFO, String.format("Read %d taxa from \"%s\"", taxa.size(), file));
		return taxa;
	}

	private static String nullable(String s) {
		return NULL.equals(s) ? null : s;
	}
}
