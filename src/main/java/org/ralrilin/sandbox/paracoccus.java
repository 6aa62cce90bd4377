/*
 * Joins per-locus transcriptome counts with genome annotations and prints one tab-separated row
 * per CDS. A tab-separated table is read first into descriptions and count arrays keyed by locus
 * tag. Then, for each of three replicons, a protein FASTA gives descriptions keyed by protein name
 * and the matching GFF is scanned. Each gene line sets the current locus tag, and each following
 * CDS line prints that tag, the protein name, the span length, the counts and both descriptions.
 */
package org.ralrilin.sandbox;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;

import org.ralrilin.data.sequence.FastaFactory;
import org.ralrilin.data.sequence.FastaSeq;

public class paracoccus {
	
	 public static void main(String[] args) {
		 try {
			 File csv = new File("/home/user/Documents/Projects/ProjectA/Transcriptomes II.csv");
			 int transcriptomeCount = 4;
			 
			 File[] f = new File[6];
			 f[0] = new File("/home/user/Documents/Projects/ProjectA/NC_008686.gff");
			 f[1] = new File("/home/user/Documents/Projects/ProjectA/NC_008687.gff");
			 f[2] = new File("/home/user/Documents/Projects/ProjectA/NC_008688.gff");
			 f[3] = new File("/home/user/Documents/Projects/ProjectA/NC_008686.faa");
			 f[4] = new File("/home/user/Documents/Projects/ProjectA/NC_008687.faa");
			 f[5] = new File("/home/user/Documents/Projects/ProjectA/NC_008688.faa");
			 
			 String locusTag=null;
			 HashMap<String,String> csvDescr = new HashMap<String,String>();
			 HashMap<String,Integer[]> csvCounts = new HashMap<String,Integer[]>();
			 
			 String L;
			 BufferedReader r = new BufferedReader(new FileReader(csv));
			 while((L=r.readLine())!=null) {
				 String[] w = L.split("\t");
				 // Each row holds groups of four columns, group i being transcriptome i: locus
				 // tag, count, an unread column, description. A trailing partial group is ignored.
				 for(int i=0;i<w.length/4;i++) {
					 if(!w[i*4].isEmpty()) {
						 // First sight of a tag stores its description and zeroed counts; later
						 // rows only set counts. E.g. a tag seen in group 0 with 12 and group 1
						 // with 7 ends as [12,7,0,0].
						 if(!csvDescr.containsKey(w[i*4])) {
							 csvDescr.put(w[i*4], w[i*4+3]);
							 csvCounts.put(w[i*4], new Integer[transcriptomeCount]);
							 for(int j=0;j<transcriptomeCount;j++)
								 csvCounts.get(w[i*4])[j]=0;
						 }
						 csvCounts.get(w[i*4])[i] = Integer.parseInt(w[i*4+1]);
					 }
				 }
			 }
			 r.close();
			 
			 for(int i=0;i<3;i++) {
				 // f[i] and f[i+3] are the GFF and FASTA of the same replicon.
				 FastaFactory fac = new FastaFactory(f[i+3],FastaFactory.READ);
				 HashMap<String,String> fastaData = new HashMap<String,String>();
				 while(fac.hasNext()) {
					 FastaSeq s = fac.next();
					 // The fourth '|' field of the FASTA name is the key that CDS Name= values are
					 // matched against.
					 String name = s.getName().split("\\|")[3];
					 fastaData.put(name, s.getDescr());
				 }
				 fac.close();

				 r = new BufferedReader(new FileReader(f[i]));
				 while((L=r.readLine())!=null) {
					 if(L.startsWith("#"))
						 continue;
					 String[] w = L.split("\t");
					 if(w.length<9)
						 continue;
					 
					 int start = Integer.parseInt(w[3]);
					 int end = Integer.parseInt(w[4]);
					 // Computed as end-start, so a feature from 100 to 399 gives 299.
					 int length = end-start;
					 
					 if("gene".equals(w[2])) {
						 // Kept across lines so each CDS row uses the locus tag of the most recent
						 // gene line.
						 locusTag = w[8].split("locus_tag=")[1];
					 }
					 else if("CDS".equals(w[2])) {
						 String name = w[8].split("Name=")[1];
						 // The Name value ends at the next ';'.
						 name = name.substring(0,name.indexOf(";"));
						 
						 String numbers = "";
						 if(csvCounts.get(locusTag)!=null) {
							 for(int j=0;j<transcriptomeCount;j++)
								 numbers+=csvCounts.get(locusTag)[j]+"\t";
							 numbers+=csvDescr.get(locusTag);
						 }
						 else {
							 // Tags absent from the table get empty count columns and no table
							 // description.
							 for(int j=0;j<transcriptomeCount;j++)
								 numbers+="\t";
						 }

						 // A protein name missing from this replicon's FASTA prints as null.
						 System.out.println(locusTag+"\t"+name+"\t"+length+"\t"+numbers+"\t"+fastaData.get(name));
					 }
				 }
				 r.close();
			 }
			 
				 
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
	 }
}
