/*
 * Builds one FASTA file for an organism folder: for each .gbk file it collects the lines between
 * ORIGIN and // and writes them as one sequence, named after the file, into fasta.fasta in the
 * same folder.
 */
package org.ralrilin.sandbox;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.ralrilin.data.sequence.FastaFactory;
import org.ralrilin.data.sequence.FastaSeq;

public class sampleReads {
	
	 public static void main(String[] args) {
		 try {
			 File genomes = new File("/home/user/Desktop/One/seq/genomes");
			 String orgName = "Acaryochloris_marina_MBIC11017_uid58167";
			 File orgFolder = new File(genomes,orgName);
			 
			 FastaFactory writer = new FastaFactory(new File(orgFolder,"fasta.fasta"), FastaFactory.WRITE);
			 for(File f:orgFolder.listFiles()) {
				 if(!f.getName().endsWith(".gbk"))
					 continue;
				 
				 String L;
				 StringBuilder b = new StringBuilder();
				 BufferedReader r = new BufferedReader(new FileReader(f));
				 // True only between an ORIGIN line and the next // line, so headers and features
				 // are skipped and several records in one file are all appended.
				 boolean record = false;
				 while((L=r.readLine())!=null) {
					 if(L.startsWith("ORIGIN")) {
						 record = true;
						 continue;
					 }
					 if(!record)
						 continue;
					 if(L.startsWith("//")) {
						 record = false;
						 continue;
					 }
					 // Strips spacing and position numbers and uppercases, e.g. "       61 gatc
					 // tag" becomes "GATCTAG".
					 L = L.replaceAll("\\W","").replaceAll("\\d","").toUpperCase();
					 b.append(L);
				 }
				 r.close();

				 String seq = b.toString();
				 FastaSeq fs = new FastaSeq(f.getName());
				 fs.setSequence(seq);
				 writer.write(fs);
				 
			 }
			 writer.close();
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
	 }
}
