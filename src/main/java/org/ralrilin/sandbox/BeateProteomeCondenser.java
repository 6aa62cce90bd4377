/*
 * Maps contigs of the old bins to the new bins. It first reads two tab-separated data files into
 * contig-to-old-bin maps, one per assembly, and then prints one line per contig of each new bin's
 * fasta. Each line gives the sample, the contig and its length, the old bin, the new short name,
 * the final letter, and a status. The arrays binNames, binNamesFinal, newbinNames,
 * newbinNamesShort and samples are parallel, so index i names one old bin and the new bin compared
 * with it. A null entry marks a new bin that is skipped.
 */
package org.ralrilin.sandbox;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.HashSet;

import org.ralrilin.data.sequence.FastaFactory;
import org.ralrilin.data.sequence.FastaSeq;

/**
 * Was a quick and dirty script to map the contigs of the old
 * bins to the new bins
 * 
 *
 */
public class BeateProteomeCondenser {

	public static void main(String[] args) {
		try {
			// These old bins are also the only bin names accepted from the data files.
			String[] binNames =new String[] {"all_high_bin_1","all_high_bin_2","all_high_bin_3","all_medium_bin_0","all_medium_bin_3","all_medium_bin_4","all_medium_bin_9","dupl_contig_selection_1464",
					"dupl_contig_selection_8358","nitrite2_low_bin_1","nitrite2_medium_bin_2","plot_selection_25_22_30_27"};
			String[] binNamesFinal =new String[] {"B","C","E","A","G","D","I",null,"F","J","K","H"};
			String[] newbinNames =new String[] {
					"gamma.1-4.fasta_high_bin_1a_IMMa",
					"gamma.1-4.fasta_high_bin_2a_IMMa",
					"gamma.1-4.fasta_high_bin_3a_IMMa",
					"gamma.1-4.fasta_medium_bin_0a_IMMa",
					"gamma.1-4.fasta_medium_bin_3a_IMMa",
					"gamma.1-4.fasta_medium_bin_4a_IMMa",
					"gamma.1-4.fasta_dupl",
					null,
					"gamma.1-4.fasta_low_bin_5a_IMMa",					
					"nitrite_contigs.fasta_low_bin_0a_IMMa",
					"nitrite_contigs.fasta_high_bin_1a_IMMa",
					"contig_selection_1_IMMa"					
			};
			String[] newbinNamesShort =new String[] {
					"gamma.1-4.high_bin_1",
					"gamma.1-4.high_bin_2",
					"gamma.1-4.high_bin_3",
					"gamma.1-4.medium_bin_0",
					"gamma.1-4.medium_bin_3",
					"gamma.1-4.medium_bin_4a",
					"gamma.1-4.dupl",
					null,
					"gamma.1-4.low_bin_5",					
					"nitrite_low_bin_0",
					"nitrite_high_bin_1",
					"contig_selection_1"					
			};
			// "1-4" selects the map from the first data file; any other value selects the nitrite
			// map.
			String[] samples =new String[] {
					"1-4","1-4","1-4","1-4","1-4","1-4","1-4",null,
					"1-4","nitrite","nitrite","1-4"					
			};

			File oldBaseDir = new File ("/home/user/Desktop/One/seq/Gamma6/bins");
			File newBaseDir = new File ("/home/user/Desktop/One/seq/Gamma6a/bins");
			File proteomeDir = new File ("/home/user/Desktop/One/seq/Gamma6/bins/withProteins");
			File dataFile = new File ("/home/user/Desktop/One/seq/Gamma6/gamma.1-4.fasta.data");
			File dataFileNitrite = new File ("/home/user/Desktop/One/seq/Gamma6/nitrite_contigs.fasta.data");
			File contigFile = new File ("/home/user/Desktop/One/seq/Gamma6/gamma.1-4.fasta");
			File missedContigFile = new File ("/home/user/Desktop/One/seq/Gamma6/gamma.1-4.missed.fasta");
			BufferedReader reader = new BufferedReader (new FileReader(dataFile));
			String L ;
			// first get the sequences per old bin
			HashMap<String,HashSet<String>> binComposition = new HashMap<String, HashSet<String>>();
			HashMap<String,String> oldContigBins = new HashMap<String, String>();	
			HashMap<String,String> oldContigBinsNitrite = new HashMap<String, String>();
			HashMap<String,String> oldKeggMap = new HashMap<String, String>();
			for (String binName : binNames)
				binComposition.put (binName, new HashSet<String>());
			// Only lines starting with "#" are used; after the "#" is removed, column 0 is the
			// contig, column 1 must be "All" and column 6 is the old bin.
			while ((L=reader.readLine()) != null) {
				if (! L.startsWith("#"))
					continue;
				L = L.substring(1);
				String[] words = L.split("\t");
				if (words.length <2)
					continue;
				if (! "All".equals(words[1]))
					continue;
				String contigName = words[0];
				String binName = words[6];
				if ("unbinned".equals(binName))
					continue;
				if (! binComposition.containsKey(binName))
					continue;
				binComposition.get(binName).add(contigName);
				oldContigBins.put(contigName, binName);
			}
			reader.close();
			reader = new BufferedReader (new FileReader(dataFileNitrite));

			while ((L=reader.readLine()) != null) {
				if (! L.startsWith("#"))
					continue;
				L = L.substring(1);
				String[] words = L.split("\t");
				if (words.length <2)
					continue;
				if (! "All".equals(words[1]))
					continue;
				String contigName = words[0];
				String binName = words[6];
				if ("unbinned".equals(binName))
					continue;
				if (! binComposition.containsKey(binName))
					continue;
				// Both reads keep only names in binComposition, so any old bin found in either map
				// is one of binNames.
				oldContigBinsNitrite.put(contigName, binName);
			}
			reader.close();
			
			// now compare the new bins
			for (int i=0; i<newbinNames.length; i++) {
				String newBinName = newbinNames[i];
				String sample = samples[i];
				if (newBinName==null)
					continue;
				File fastaFile = new File (newBaseDir,newBinName+".fasta");
				FastaFactory reader1 = new FastaFactory (fastaFile,FastaFactory.READ);
				while (reader1.hasNext()) {
					FastaSeq s = reader1.next();
					String oldBin = null;
					if (samples[i].equals("1-4")){
						oldBin = oldContigBins.get(s.getName());
					} else {
						oldBin = oldContigBinsNitrite.get(s.getName());
					}
					if (oldBin==null)
						oldBin = "unbinned";
					// Stays 0 when the contig is unbinned, but that case is reported as "new" and
					// the index is not used.
					int oldIndex =0;
					for (int j=0; j<binNames.length; j++){
						if (oldBin.equals (binNames[j])) {
							oldIndex  = j;
							break;
						}
					}
					// A contig from old bin binNames[k] is "ok" when k equals i and "moved"
					// otherwise; for example, a contig of all_high_bin_2 (k=1) found in the new
					// bin at i=0 is moved.
					String status = oldBin.equals("unbinned") ? "new" : "ok";
					if (status.equals("ok") && oldIndex!=i)
						status = "moved";

					System.out.println (String.format("%s;%s;%d;%s;%s;Bin %s;%s", sample, s.getName(), s.getLength(),oldBin, newbinNamesShort[i],binNamesFinal[i], status ));
				}
				reader1.close();
			}
			FastaFactory reader2 = new FastaFactory (contigFile, FastaFactory.READ);
			FastaFactory writer = new FastaFactory (missedContigFile, FastaFactory.WRITE);
			int ntCount = 0;
			int totalContigs = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
