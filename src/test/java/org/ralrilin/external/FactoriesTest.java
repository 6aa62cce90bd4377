/*
 * Each test feeds one factory or reader a tiny hand-written file, or a TestProject contig, and
 * checks what it parses, counts or builds. The Prodigal test needs prodigal, hmmbuild and diamond
 * on the PATH; openHandles reads the Linux /proc/self/fd folder to count descriptors still open on
 * a file.
 */
package org.ralrilin.external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.ralrilin.TestProject;
import org.ralrilin.modules.ModuleRunner;

/**
 * The factories' readers and tool calls on small files.
 */
public class FactoriesTest {

	@TempDir
	File temp;

	@Test
	public void diamondFactoryReadsEachResultFileItIsGiven() throws Exception {
		DiamondFactory factory = new DiamondFactory(null);
		// One factory instance is given a second result file after the first is read to its end;
		// each one-row table in the twelve-column tabular layout must yield exactly one result.
		for (String query : new String[]{"q1", "q2"}) {
			File table = new File(temp, query + ".tsv");
			Files.writeString(table.toPath(), query + "\tref1\t90.0\t50\t5\t0\t1\t150\t1\t50\t1e-20\t80.5\n");
			factory.setResultFile(table);
			assertTrue(factory.hasNext(), query);
			assertEquals(query, factory.next().getQueryID());
			assertFalse(factory.hasNext(), query);
		}
	}

	@Test
	public void pileupHasOneCoverageEntryPerPosition() throws Exception {
		File pileup = new File(temp, "pileup");
		// positions 2 and 5 to 6 have no reads
		Files.writeString(pileup.toPath(), "c1\t1\tA\t2\t..\tII\n" + "c1\t3\tC\t3\t...\tIII\n" + "c1\t4\tG\t4\t....\tIIII\n" + "c1\t7\tT\t5\t.....\tIIIII\n");
		// Lines exist for positions 1, 3, 4 and 7 with depths 2 to 5; the coverage list is
		// expected to run from 1 to 7 with zeros at the missing positions 2, 5 and 6, which nodata
		// counts.
		PileUp p = SamFactory.parsePileup(pileup, 0, 0.01).get("c1");
		assertEquals(List.of(2, 0, 3, 4, 0, 0, 5), p.getCoverage());
		assertEquals(3, p.nodata);
	}

	@Test
	public void binLinkerKeepsTheCopiesOfTheContigLinkers() throws Exception {
		HMMProfile profile = new HMMProfile("P");
		profile.setLength(100);
		HashMap<HMMProfile, HMMProfileLinker> bin = new HashMap<>();
		// each contig hits positions 1-40 twice, and the two contigs share positions 31-40
		for (int start : new int[]{1, 31}) {
			HMMProfileLinker contig = new HMMProfileLinker(profile);
			for (int i = 0; i < 2; i++) {
				BlastHit hit = new BlastHit();
				hit.setAlignmentHitStart(start);
				hit.setAlignmentHitEnd(start + 39);
				contig.addHit(hit);
			}
			assertEquals(40, contig.getDuplicatedPositionsCount());
			HMMProfileLinker.buildBinProfiles(contig, bin);
		}
		// Contig one covers 1 to 40 and contig two 31 to 70, so the bin covers 70 positions; its
		// duplicates are each contig's own 40 plus the 10 shared positions 31 to 40.
		assertEquals(70, bin.get(profile).getCoveredPositionsCount());
		assertEquals(40 + 40 + 10, bin.get(profile).getDuplicatedPositionsCount());
	}

	@Test
	public void prodigalWithoutGffFileGivesTheGff() throws Exception {
		TestProject.Contig contig = TestProject.create(new File(temp, "project")).contigs.get(0);
		File fasta = new File(temp, "contig.fasta");
		Files.writeString(fasta.toPath(), ">" + contig.name + "\n" + contig.sequence + "\n");
		BufferedReader gff = new ProdigalFactory(new ModuleRunner(null)).runProdigal(fasta, null, null);
		// The tab after the name keeps out lines of sequences whose names merely begin with it;
		// the count must equal the genes TestProject placed on the contig.
		long genes = gff.lines().filter(l -> l.startsWith(contig.name + "\t") && l.contains("\tCDS\t")).count();
		gff.close();
		assertEquals(contig.genes, genes);
	}

	@Test
	public void readersAndConcatenationCloseTheirFiles() throws Exception {
		File stockholm = new File(temp, "a.sto");
		Files.writeString(stockholm.toPath(), "# STOCKHOLM 1.0\n#=GS s1 DE first\ns1 AC.GT\ns2 ACGGT\n//\n");
		assertEquals(2, HMMFactory.readStockholmFile(stockholm, null).size());
		assertEquals(0, openHandles(stockholm));

		File table = new File(temp, "hits.tbl");
		Files.writeString(table.toPath(), "# target\nctg1_1 - P1 PF1 1e-30 100.0 0.1 1 1e-30 99.0 0.1 1 1 0 1 1 1 1 some protein\n");
		assertEquals(1, HMMFactory.readHMMresultTabular(table, false).size());
		assertEquals(0, openHandles(table));

		File profiles = new File(temp, "all.hmm");
		// The exact-text check shows the files are joined in list order with nothing added between
		// them.
		new HMMFactory(null, profiles, 0).concatenateProfiles(new ArrayList<>(List.of(stockholm, table)), profiles);
		assertEquals(Files.readString(stockholm.toPath()) + Files.readString(table.toPath()), Files.readString(profiles.toPath()));
		assertEquals(0, openHandles(stockholm) + openHandles(table));
	}

	@Test
	public void emirgeCommandLeavesOutAnUndecidedQualityFormat() throws Exception {
		EmirgeFactory factory = new EmirgeFactory(new ModuleRunner(null));
		factory.setFolder(new File(temp, "emirge"));
		factory.setReadFile(new File(temp, "reads.fastq"));
		factory.setIndexAsFasta(new File(temp, "ssu.fasta"));
		factory.setBowtieIndex(new File(temp, "ssu"));
		factory.setMaxReadLength(150);
		// No quality format is set, so the command is expected to end with the mapping option and
		// carry no quality flag; the message shows the command on failure.
		assertTrue(factory.makeExec().endsWith("--nice_mapping=1 "), factory.makeExec());
	}

	/** How many of this process's open file descriptors point at the file. */
	private static long openHandles(File file) throws IOException {
		// The path is made absolute because the descriptor links hold absolute paths.
		Path path = file.toPath().toAbsolutePath();
		try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					// An entry whose link cannot be read counts as not pointing at the file.
					return Files.readSymbolicLink(fd).equals(path);
				} catch (IOException e) {
					return false;
				}
			}).count();
		}
	}
}
