/*
 * Starts a local HTTP server process from the stubs folder that answers in the manner of NCBI's
 * E-utilities, and points the program at it through the ralrilin.eutils system property.
 * CREATE_DIAMOND_DATABASE then runs three times in one project: first with a three-entry query,
 * then with one more genus and incremental profile-gene extraction off, and last with no query.
 * The expected names and a marker HMM are built from stubs/ncbi/proteins.txt with hmmbuild. The
 * finally block closes the log recorder, clears the property and ends the server process.
 */
package org.ralrilin.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.ralrilin.gui.GuiActionFactory;
import org.ralrilin.gui.GuiController;
import org.ralrilin.gui.GuiTesting;

public class DatabaseMakerTest {

	/**
	 * An instance field, so JUnit gives each test method a fresh folder; it becomes the project
	 * folder holding input and databases.
	 */
	@TempDir
	File folder;

	@Test
	public void createDiamondDatabaseFromTheNcbiStandIn() throws Exception {
		File stubs = new File("stubs").getAbsoluteFile();
		// Runs the server's single source file with the launcher of the current JVM; stderr is
		// merged into stdout, so the first line read below is whatever the server prints first.
		Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				new File(stubs, "NcbiEutilsStandIn.java").getPath(), "0", new File(stubs, "ncbi").getPath()).redirectErrorStream(true).start();
		GuiTesting.LogRecorder log = new GuiTesting.LogRecorder();
		try {
			// Blocks until the server prints its first line; the part from where its URL starts to
			// the end of the line becomes the property the program reads.
			String started = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
			System.setProperty("ralrilin.eutils", started.substring(started.indexOf("http://")));

			// a project with a tiny assembly and an HMM of the stand-in's MkrA proteins, whose
			// copies have equal lengths and no gaps, so that together they are an alignment
			File databases = new File(folder, "databases");
			new File(folder, "input").mkdirs();
			databases.mkdirs();
			Files.writeString(new File(folder, "input/assembly.fasta").toPath(), ">contig1\n" + "ACGGTCATTGCA".repeat(50) + "\n>contig2\n" + "TTGACCAGGTAC".repeat(50) + "\n");
			StringBuilder alignment = new StringBuilder();
			Set<String> expected = new TreeSet<String>();
			// Each row is split on tabs. As used here, field 0 is the assembly, field 1 the
			// protein name, field 2 the product and field 3 the sequence.
			for (String row : Files.readAllLines(new File(stubs, "ncbi/proteins.txt").toPath())) {
				String[] f = row.split("\t");
				// Only rows starting with GCF_ count; any other line, such as a header, is
				// skipped.
				if (row.startsWith("GCF_")) {
					if ("marker protein MkrA".equals(f[2])) {
						alignment.append(">" + f[1] + "\n" + f[3] + "\n");
					}
					if (f[0].equals("GCF_900006005.1") || f[0].equals("GCF_900027005.1")) {
						// The expected FASTA names are a prefix, then ~, then the protein name,
						// for the proteins of the two assemblies the query downloads.
						expected.add((f[0].equals("GCF_900006005.1") ? "900006~" : "900027~") + f[1]);
					}
				}
			}
			File afa = new File(folder, "MkrA.afa");
			Files.writeString(afa.toPath(), alignment);
			// hmmbuild must exit with 0; it writes markers.hmm into the databases folder, and its
			// report is discarded.
			assertEquals(0, new ProcessBuilder("hmmbuild", "--amino", "--informat", "afa", "-n", "MkrA", new File(databases, "markers.hmm").getPath(),
					afa.getPath()).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());

			GuiController controller = GuiTesting.start();
			GuiTesting.openProject(controller, folder);
			// two taxa (one downloaded over the ftp path, one through elink) and a query of three fields
			GuiActionFactory.get("setNCBIdatabaseQuery").setContent("genus,Alphamonas,species,ftp;genus,Betabacter,species,elink;genus,Alphamonas,species");
			BasicModule module = GuiTesting.runModule(controller, "CREATE_DIAMOND_DATABASE");
			assertEquals(BasicModule.STATUS_COMPLETED, module.getStatus());

			Set<String> names = new TreeSet<String>();
			for (String line : Files.readAllLines(new File(databases, "reference-genomes.faa").toPath())) {
				if (line.startsWith(">")) {
					// A FASTA name is the header's first word, without the > sign.
					names.add(line.substring(1).split(" ")[0]);
				}
			}
			assertEquals(expected, names);
			List<String> taxa = Files.readAllLines(new File(databases, "reference-taxonomy.txt").toPath());
			// Only the first two query entries add a taxon, so the file holds exactly two lines.
			assertEquals(2, taxa.size(), taxa.toString());
			// sorted by lineage
			assertTrue(taxa.get(0).matches("900027\t0\tScaffold\tGCF_900027005\\.1\t\\S+\t"
					+ "Bacteria;Betabacterota;Betabacteria;Betabacterales;Betabacteraceae;Betabacter;Betabacter simplex"), taxa.get(0));
			assertTrue(taxa.get(1).matches("900006\t0\tComplete Genome\tGCF_900006005\\.1\thttp://127\\.0\\.0\\.1:\\d+/genomes/all/GCF/900/006/005/GCF_900006005\\.1_ASM600v1\t"
					+ "Bacteria;Examplota;Examplia;Examplales;Alphamonadaceae;Alphamonas;Alphamonas testis"), taxa.get(1));
			// The DIAMOND database built from reference-genomes.faa.
			assertTrue(new File(databases, "reference-genomes.faa.dmnd").isFile());
			// These are the four index files that hmmpress writes next to an HMM file.
			for (String pressed : new String[] { "h3f", "h3i", "h3m", "h3p" }) {
				assertTrue(new File(databases, "markers.hmm." + pressed).isFile(), pressed);
			}
			String profileGenes = Files.readString(new File(databases, "markers.fasta/MkrA.fasta").toPath());
			assertTrue(profileGenes.contains(">900006~WP_901006003.1 ") && profileGenes.contains(">900027~WP_901027003.1 "), profileGenes);
			// The third query entry has no fourth field, and the log must report it as skipped
			// with this exact message.
			assertTrue(log.records().stream().anyMatch(r -> "(3/3) Skipped (invalid syntax) \"genus,Alphamonas,species\"...".equals(r.getMessage())));

			// a genome more, with the profile genes extracted again from the whole database: each once
			GuiActionFactory.get("extractProfileGenesIncrementally").setContent(false);
			GuiActionFactory.get("setNCBIdatabaseQuery").setContent("genus,Gammacoccus,species,elink");
			try {
				assertEquals(BasicModule.STATUS_COMPLETED, GuiTesting.runModule(controller, "CREATE_DIAMOND_DATABASE").getStatus());
			} finally {
				// resetContent restores the default even when the run fails, so later runs extract
				// profile genes incrementally again.
				GuiActionFactory.get("extractProfileGenesIncrementally").resetContent();
			}
			List<String> headers = Files.readAllLines(new File(databases, "markers.fasta/MkrA.fasta").toPath()).stream().filter(l -> l.startsWith(">"))
					.map(l -> l.split(" ")[0]).sorted().toList();
			// The sorted headers must list each genome's MkrA gene exactly once, even though the
			// whole database was extracted again over the earlier file.
			assertEquals(List.of(">900006~WP_901006003.1", ">900010~WP_901010003.1", ">900027~WP_901027003.1"), headers);

			// without a query the module ends with its error
			GuiActionFactory.get("setNCBIdatabaseQuery").setContent((Object) null);
			assertEquals(BasicModule.STATUS_ERROR, GuiTesting.runModule(controller, "CREATE_DIAMOND_DATABASE").getStatus());
			// The error status alone is not enough: the logged exception must carry this message.
			assertTrue(log.records().stream().anyMatch(r -> r.getThrown() != null && "Cannot update databases, missing query!".equals(r.getThrown().getMessage())));
		} finally {
			log.close();
			System.clearProperty("ralrilin.eutils");
			server.destroy();
		}
	}
}
