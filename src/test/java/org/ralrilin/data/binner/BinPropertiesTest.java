package org.ralrilin.data.binner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.ralrilin.data.sequence.AnnotatedContig;
import org.ralrilin.data.taxon.Taxon;
import org.ralrilin.gui.GuiActionFactory;
import org.ralrilin.gui.GuiController;
import org.ralrilin.gui.plotter.PlotterPoint;
import org.ralrilin.project.Project;
import org.ralrilin.project.ReadSet;
import org.ralrilin.project.Sample;

/**
 * The statistics and the density map of a bin, for contigs as COMPUTE_CONTIG_PROPERTIES and
 * MAP_READS_TO_CONTIGS leave them.
 */
public class BinPropertiesTest {

	@TempDir
	File folder;

	/** The colours and settings that the program's start loads. */
	@BeforeAll
	static void loadDefaults() throws Exception {
		Taxon.INIT_TAXON_COLORS();
		new GuiActionFactory(new GuiController()).initFromXML(null);
	}

	/** An unbinned contig of the sample with the given length and coverage per read set. */
	static AnnotatedContig contig(Sample sample, String name, int length, double... coverage) {
		AnnotatedContig c = new AnnotatedContig(name);
		c.setLength(length);
		c.setPercentGC(50);
		for (double cov : coverage) {
			c.getCoverage().add(cov);
			c.getEditDistance().add(0.0);
		}
		sample.getContigs().add(c);
		for (int i = 0; i < 9; i++) {
			c.getBinning()[i] = sample.getBinsets()[i].getUnbinned();
		}
		return c;
	}

	@Test
	public void statisticsOfABinWithOneLongContig() throws Exception {
		Project project = new Project(folder);
		project.getReadSets().add(new ReadSet(new File(folder, "reads.fastq")));
		Sample sample = new Sample(new File(folder, "assembly.fasta"));
		contig(sample, "c1", 6000, 20, 10);
		contig(sample, "c2", 3000, 20, 10);
		contig(sample, "c3", 1000, 20, 10);
		Bin bin = sample.getBinWithUnbinnedContigs();
		BinPropertyComputer computer = new BinPropertyComputer(bin, project, true);
		computer.setTasks(BinPropertyComputer.TASK_BASE | BinPropertyComputer.TASK_READ_MAPPING);
		computer.computeBinComposition();

		// c1 alone holds more than half of the bin
		assertEquals(6000, bin.getN50contigLength());
		// no contig is under 1 kb, and the empty size category has empty parts
		PlotterPoint under1kb = bin.getContigsSizeDistro().get(0);
		assertEquals(0, under1kb.x);
		assertEquals(0.0, under1kb.getParts().get(0));
	}

	@Test
	public void densityMapAndContourSelection() throws Exception {
		Sample sample = new Sample(new File(folder, "assembly.fasta"));
		Bin bin = sample.getBinWithUnbinnedContigs();

		// a contig in the last row of the coverage axis: its outlines stay inside the plot
		contig(sample, "c1", 10000, 398);
		DensityMap map = new DensityMap(bin);
		map.update();
		assertEquals(10, map.getContours().size());
		for (DensityContour contour : map.getContours()) {
			assertTrue(contour.getBounds2D().getMaxY() <= 399, contour.getBounds2D().toString());
		}

		// coverage against coverage, with a contig that has no coverage for the second read set
		sample.getContigs().clear();
		AnnotatedContig both = contig(sample, "c2", 10000, 20, 30);
		AnnotatedContig first = contig(sample, "c3", 10000, 20);
		map.setMode(DensityMap.MODE_COV_COV);
		map.setReadset1(1);
		map.update();
		HashSet<AnnotatedContig> selected = new HashSet<>();
		for (DensityContour contour : map.getContours()) {
			selected.addAll(map.selectContigsWithContour(contour, false));
		}
		assertEquals(Set.of(both, first), selected);
	}
}
