/*
 * Builds a two-protein BLAST+ database with makeblastdb, runs blastp through BlastFactory and
 * checks the one result its tabular reader returns; makeblastdb and blastp must be on the PATH.
 */
package org.ralrilin.external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * BlastFactory as the sandbox programs use it: blastp with BLAST+, then its tabular reader.
 */
public class BlastFactoryTest {

	@TempDir
	File temp;

	@Test
	public void runsBlastpAndReadsTheTable() throws Exception {
		String protein = "MKVLAAGIWDELRKHGSTPAEFVNLQYRDSLKTWEAGHPMVCNRLQEYKAFTSIDG";
		File db = new File(temp, "db.faa");
		Files.writeString(db.toPath(), ">ref1 first protein\n" + protein + "\n>ref2 other\nMSTNPKPQRKTKRNTNRRPQDVKFPGG\n");
		Process p = new ProcessBuilder("makeblastdb", "-in", db.getPath(), "-dbtype", "prot").redirectErrorStream(true).start();
		// The tool's output is drained before waitFor so that a full pipe cannot stall it.
		p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor());
		File query = new File(temp, "q.faa");
		// q1 is residues 6 to 50 of ref1, 45 long, so its hit is expected at query 1 to 45 with
		// hit start 6; the poly-W q2 is expected to give no result at e-value 1e-5.
		Files.writeString(query.toPath(), ">q1\n" + protein.substring(5, 50) + "\n>q2\nWWWWWWWWWWWWWWWW\n");

		BlastFactory factory = new BlastFactory(null, db);
		factory.setQueryFile(query);
		factory.setResultFile(new File(temp, "q.blast"));
		factory.setEvalue(1e-5);
		factory.setIsNucleotide(false);
		factory.setIsOutputTabular(true);
		// The stitle column adds the full subject title, which getDescr is expected to return.
		factory.setTabularFormat("std stitle");
		factory.runBlast();

		assertTrue(factory.hasNext());
		BlastResult result = factory.next();
		assertEquals("q1", result.getQueryID());
		BlastHit hit = result.getHits().get(0);
		assertEquals("ref1", hit.getHitID());
		assertEquals(100.0, hit.getPercentID(), 0.01);
		assertEquals(1, hit.getAlignmentQueryStart());
		assertEquals(45, hit.getAlignmentQueryEnd());
		assertEquals(6, hit.getAlignmentHitStart());
		assertEquals("ref1 first protein", hit.getDescr());
		assertFalse(factory.hasNext());
	}
}
