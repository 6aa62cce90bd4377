/*
 * Three independent checks, each in its own JUnit temporary folder: a spliced CDS location keeps
 * its forward strand when it is parsed and written back, merging six pairs of small fastq files
 * keeps every read beside its mate, and an empty fasta file is not taken as translated.
 */
package org.ralrilin.data.sequence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reading and merging sequence files, and gene locations in GenBank form.
 */
public class SequenceFilesTest {

	@TempDir
	File folder;

	@Test
	public void aSplicedForwardGeneStaysOnTheForwardStrand() {
		AnnotatedGene gene = new AnnotatedGene("g1", null);
		gene.setAttribute("CDS", "join(12..340,400..500)");
		// The strand is checked after parsing, and the location text is then rebuilt from the
		// parsed positions, so both directions of the conversion are tested.
		gene.parseGenePositions();
		assertFalse(gene.isComplement());
		gene.setPosStringFromPositions();
		assertFalse(gene.getAttributeValue("CDS").contains("complement"));
	}

	/** A fastq file of one read per name, with its mate of the same name. */
	File fastq(String file, String... names) throws Exception {
		StringBuilder text = new StringBuilder();
		for (String name : names) {
			text.append('@').append(name).append("\nACGT\n+\nIIII\n");
		}
		File f = new File(folder, file);
		Files.writeString(f.toPath(), text);
		return f;
	}

	@Test
	public void mergedReadsKeepTheirMates() throws Exception {
		HashSet<File> sources = new HashSet<>();
		HashSet<File> mates = new HashSet<>();
		// Six samples of two pairs each give the 12 pairs counted below; the sets are hash sets,
		// so only the pairing of reads with mates is checked, not their order.
		for (String sample : new String[]{"a", "b", "c", "d", "e", "f"}) {
			sources.add(fastq(sample + "_1.fastq", sample + "1/1", sample + "2/1"));
			mates.add(fastq(sample + "_2.fastq", sample + "1/2", sample + "2/2"));
		}
		File target = new File(folder, "all_1.fastq");
		File targetMates = new File(folder, "all_2.fastq");
		FastqFactory.mergeFiles(target, targetMates, sources, mates);
		FastqFactory merged = new FastqFactory(target, targetMates, FastqFactory.READ);
		int count = 0;
		while (merged.hasNext()) {
			assertEquals(merged.next().getName(), merged.nextMate().getName());
			count++;
		}
		merged.close();
		assertEquals(12, count);
	}

	@Test
	public void fastaFileWithoutRecordsIsNotTranslated() throws Exception {
		File empty = new File(folder, "empty.fasta");
		Files.writeString(empty.toPath(), "");
		assertFalse(FastaFactory.isTranslatedFasta(empty));
	}
}
