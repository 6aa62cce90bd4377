package org.ralrilin.modules;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import org.ralrilin.data.binner.Bin;
import org.ralrilin.data.binner.BinSet;
import org.ralrilin.data.sequence.AnnotatedContig;
import org.ralrilin.data.sequence.FastaFactory;
import org.ralrilin.data.sequence.FastaSeq;
import org.ralrilin.external.BinningResultFactory;
import org.ralrilin.project.Sample;

/**
 * Exports the sample's current bins: the shortlist when it holds bins (the bins kept with
 * BIN_MANIPULATOR), otherwise the auto bins. The contigs of each bin, with their headers and
 * sequences as in the assembly, go to a fasta file named after the bin, in a folder named after
 * the list file without its extension (e.g. "output/contigs.fa.exported-bins/"); fasta files of an
 * earlier export there are removed first. The list of the bins and their contigs is written last,
 * by BinningResultFactory, to the module's output file.
 */
public class BinSetExporter extends BasicModule {

	public BinSetExporter(String name) {
		super(name);
	}

	@Override
	protected void run() throws Exception {
		super.run();
		Sample sample = context.getSample();
		BinSet binset = sample.getShortlist().getBins().isEmpty() ? sample.getAutoBinSet() : sample.getShortlist();
		File listFile = getFile("fileExportedBins");
		String listName = listFile.getName();
		File folder = new File(listFile.getParentFile(), listName.contains(".") ? listName.substring(0, listName.lastIndexOf('.')) : listName + ".fasta");
		if (folder.isDirectory()) {
			for (File f : folder.listFiles()) {
				if (f.getName().endsWith(".fasta")) f.delete();
			}
		} else if (!folder.mkdirs()) {
			throw new Exception("Cannot create folder \"" + folder.getAbsolutePath() + "\" for the exported bins!");
		}

		print(String.format("Exporting %d bins of bin set \"%s\" to \"%s\"...", binset.getBins().size(), binset.getName(), folder.getAbsolutePath()));
		HashMap<String, FastaSeq> sequences = FastaFactory.readFileAsHash(sample.getContigFile());

		int binsDone = 0;
		int missing = 0;
		for (Bin bin : binset.getBins()) {
			if (isCancelled()) return;
			File fastaFile = new File(folder, bin.getName().replaceAll("[^A-Za-z0-9._-]", "_") + ".fasta");
			FastaFactory writer = new FastaFactory(fastaFile, FastaFactory.WRITE);
			int contigCount = 0;
			long totalNT = 0;
			Iterator<AnnotatedContig> contigIt = sample.getContigIterator(bin);
			while (contigIt.hasNext()) {
				AnnotatedContig contig = contigIt.next();
				FastaSeq seq = sequences.get(contig.getName());
				if (seq == null) {
					missing++;
					continue;
				}
				writer.write(seq);
				contigCount++;
				totalNT += seq.getLength();
			}
			writer.close();
			print(String.format("  Bin \"%s\": %d contigs (%.1f kb) to %s", bin.getName(), contigCount, totalNT / 1000f, fastaFile.getName()));
			binsDone++;
			updateProgress(binsDone * 100 / binset.getBins().size());
		}
		if (missing > 0) print(String.format("Warning: %d binned contigs are not in the assembly \"%s\"", missing, sample.getContigFile().getName()));

		BinningResultFactory factory = new BinningResultFactory();
		factory.write(sample, binset, listFile);
		updateProgress(100);
	}
}
