/*
 * Prepares large-subunit rRNA reference files in a fixed folder. main runs only reverseAlignments,
 * which writes a reverse-complemented copy of each of three domain alignments and converts both
 * copies to Stockholm format through AlignmentFactory. splitFiles is a separate step that divides
 * one combined FASTA file into eukaryote, archaea and bacteria files by the taxonomy text in each
 * header.
 */
package org.ralrilin.sandbox;

import java.io.File;

import org.ralrilin.data.sequence.FastaFactory;
import org.ralrilin.data.sequence.FastaSeq;
import org.ralrilin.data.sequence.GeneticCode;
import org.ralrilin.external.AlignmentFactory;

public class makeLSURNA {
	
	public static void main(String[] args) {
		try {
			File folder = new File("/media/Work/seq/profiles/lsu_rna");
			reverseAlignments(folder);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// create the revcomp reference files
	public static void reverseAlignments(File folder) throws Exception {
		// Each input name yields three new files beside it: name.rev, name.stk and name.rev.stk.
		for(String filename:new String[] {"lsu_rna_arch.aligned","lsu_rna_euk.aligned","lsu_rna_eub.aligned"}) {
			File infile = new File(folder,filename);
			File revfile = new File(folder,filename+".rev");
			FastaFactory rd = new FastaFactory(infile,FastaFactory.READ);
			FastaFactory wr = new FastaFactory(revfile,FastaFactory.WRITE);
			while(rd.hasNext()) {
				FastaSeq s = rd.next();
				// Only the sequence is replaced; the header read from the input is written
				// unchanged.
				s.setSequence(GeneticCode.reverseComplement(s.getSequence()));
				wr.write(s);
			}
			// Both factories are closed before conversion so the .rev file is fully written when
			// convertToStockholm reads it.
			rd.close();
			wr.close();
			
			// convert to stockholm format
			AlignmentFactory.convertToStockholm(infile,new File(folder,filename+".stk"));
			AlignmentFactory.convertToStockholm(revfile,new File(folder,filename+".rev.stk"));
		}

	}
	
	public static void splitFiles(File folder) throws Exception {

		File inFile = new File(folder,"lsu_rna");
		File eukFile = new File(folder,"lsu_rna_euk");
		File eubFile = new File(folder,"lsu_rna_eub");
		File archFile = new File(folder,"lsu_rna_arch");
		
		FastaFactory rd = new FastaFactory(inFile,FastaFactory.READ);
		FastaFactory eukWr = new FastaFactory(eukFile,FastaFactory.WRITE);
		FastaFactory eubWr = new FastaFactory(eubFile,FastaFactory.WRITE);
		FastaFactory archWr = new FastaFactory(archFile,FastaFactory.WRITE);
		
		// Counters: i eukaryote, j archaea, k bacteria, l skipped as shorter than 2800; headers
		// matching no domain are printed but not counted.
		int i=0,j=0,k=0,l=0;
		while(rd.hasNext()) {
			FastaSeq s = rd.next();
			
			if(s.getLength()<2800) {
				l++;
				continue;
			}

			// convert RNA to DNA
			s.setSequence(s.getSequence().replaceAll("U","T"));
			
			// Checks run in this order and the first match wins, so a header containing both "
			// Eukaryota;" and " Archaea;" goes to the eukaryote file.
			if(s.getHeaderInFile().contains(" Eukaryota;")) {
				eukWr.write(s);
				i++;
			}
			else if(s.getHeaderInFile().contains(" Archaea;")) {
				archWr.write(s);
				j++;
			}
			else if(s.getHeaderInFile().contains(" Bacteria;")) {
				eubWr.write(s);
				k++;
			}
			else {
				System.out.println("No place for "+s.getHeaderInFile());
			}
		}
		rd.close();
		eukWr.close();
		archWr.close();
		eubWr.close();
		System.out.println(String.format("%d %d %d %d",i,j,k,l));
	}

	
}
