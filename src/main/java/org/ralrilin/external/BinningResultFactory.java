package org.ralrilin.external;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.logging.Level;

import org.ralrilin.data.binner.Bin;
import org.ralrilin.data.binner.BinSet;
import org.ralrilin.data.sequence.AnnotatedContig;
import org.ralrilin.project.Sample;
import org.ralrilin.utils.Utils;

/**
 * Stores the bins of a bin set in a tab-separated text file and reads them back. After a comment
 * line, the file has one row per bin, in the order of the set,
 * <pre>bin	name	colour</pre>
 * followed by one row per binned contig
 * <pre>contig	contig name	bin name</pre>
 * Unbinned contigs are not listed.
 */
public class BinningResultFactory {

    private static final String BIN = "bin";
    private static final String CONTIG = "contig";

    public void write(Sample sample, BinSet binset, File file) throws Exception {
        PrintWriter writer = new PrintWriter(file);
        writer.println(String.format("# bin set \"%s\": %s<TAB>bin name<TAB>colour, then %s<TAB>contig name<TAB>bin name", binset.getName(), BIN, CONTIG));
        for (Bin bin : binset.getBins()) {
            writer.println(String.format("%s\t%s\t%s", BIN, bin.getName(), Utils.formatColor(bin.getColor())));
        }
        for (AnnotatedContig contig : sample.getContigs()) {
            Bin bin = contig.getBin(binset);
            if (bin == null || bin == binset.getUnbinned()) {
                continue;
            }
            writer.println(String.format("%s\t%s\t%s", CONTIG, contig.getName(), bin.getName()));
        }
        writer.close();
    }

    /**
     * Replaces the bins of the given set by those in the file: the set is emptied, every contig of
     * the sample becomes unbinned in it, then the bins are made under their stored names and
     * colours and the listed contigs are put into them. Contigs that the sample does not have are
     * skipped with a warning.
     *
     * @return the number of bins read
     */
    public int read(Sample sample, BinSet binset, File file) throws Exception {
        binset.getBins().clear();
        for (AnnotatedContig contig : sample.getContigs()) {
            contig.setUnbinned(binset);
        }

        HashMap<String, Bin> binsByName = new HashMap<>();
        HashMap<String, AnnotatedContig> contigHash = sample.getContigHash();
        BufferedReader reader = new BufferedReader(new FileReader(file));
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.startsWith("#") || line.isEmpty()) {
                continue;
            }
            String[] words = line.split("\t");
            if (BIN.equals(words[0])) {
                Bin bin = binset.spawnBin(words[1]);
                bin.setColor(Utils.parseColor(words[2]));
                binsByName.put(words[1], bin);
            } else if (CONTIG.equals(words[0])) {
                AnnotatedContig contig = contigHash.get(words[1]);
                if (contig == null) {
                    Utils.LOG.log(Level.WARNING, "{0}: unknown contig \"{1}\"", new Object[]{file.getName(), words[1]});
                    continue;
                }
                Bin bin = binsByName.get(words[2]);
                if (bin == null) {
                    Utils.LOG.log(Level.WARNING, "{0}: unknown bin \"{1}\"", new Object[]{file.getName(), words[2]});
                    continue;
                }
                contig.setBin(bin);
            }
        }
        reader.close();
        return binsByName.size();
    }
}
