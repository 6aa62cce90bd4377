/*
 * Holds the shared static lookup tables for nucleotide and amino-acid work, built lazily from a
 * genetic_code.txt resource beside this class on the first call to initGeneticCode. Most public
 * methods call initGeneticCode first, then translate codons, complement or transcribe bases, or
 * choose display colors and fonts. isStopCodon does not call it, so the tables must already exist.
 * setGeneticCodeID edits the shared codon table in place, which affects every later translation.
 * translateFile reads FASTA records, translates each sequence and writes the records out.
 */
package org.ralrilin.data.sequence;

import java.awt.Color;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.ralrilin.utils.Utils;

public class GeneticCode {

	

	private static final Color COLOR_A=new Color(0,0,166);
	private static final Color COLOR_T=new Color(100,0,133);
	private static final Color COLOR_G=new Color(0,166,0);
	private static final Color COLOR_C=new Color(100,133,0);

	
	private static final Font FONT_BOLD=new Font("Dialog",Font.BOLD,10);
	private static final Font FONT_DEFAULT=new Font("Dialog",Font.PLAIN,10);
	
	
	private static final Color COLOR_SMALL_HYDROPHOBIC=Color.BLACK;
	private static final Color COLOR_LARGE_HYDROPHOBIC=Color.BLACK;
	private static final Color COLOR_POSITIVE=new Color(128,0,128);
	private static final Color COLOR_NEGATIVE=Color.ORANGE;
	private static final Color COLOR_POLAR=new Color(0,0,188);
	private static final Color COLOR_STOP=Color.RED;
	
	
	
	
	/**
	 * Maps a three-letter codon to the symbol in the resource's second column. It stays null until
	 * initGeneticCode runs, and that null test is what keeps loading to a single pass.
	 */
	public static HashMap<String,String> CODE=null;
	/**
	 * Each comma-separated entry maps one ambiguity letter to the bases it covers; initGeneticCode
	 * parses them into AMBIGUITIES.
	 */
	static public String ambiguities="M=AC,Y=CT,R=AG,S=CG,N=ACGT,H=ACT,W=AT,K=GT,B=CGT,D=AGT,V=ACG";
	static public HashMap<String, String> AMBIGUITIES=null;
	
	static public HashMap<Character,String> AA_HASH=null;
	public static HashMap<Character, Color> AA_COLORS=null;
	public static HashMap<Character, Font> AA_FONTS=null;
	
	private static int GENETIC_CODE_ID=11;
	
	public static void initGeneticCode() {
		// CODE is assigned before the file is read, so a failed read leaves partly filled tables
		// and later calls will not retry.
		if(CODE!=null) return;
		CODE=new HashMap<String, String>();
		AMBIGUITIES=new HashMap<String, String>();
		AA_HASH=new HashMap<Character, String>();
		AA_COLORS=new HashMap<Character,Color>();
		AA_FONTS=new HashMap<Character,Font>();
		try{
			BufferedReader reader=new BufferedReader(new InputStreamReader(GeneticCode.class.getResourceAsStream("genetic_code.txt")));
			String line;
			while((line = reader.readLine()) != null) {
				// Each line is split on single spaces into codon, amino-acid symbol, a value kept
				// in AA_HASH, and a class name that picks color and font. A line with fewer than
				// four words throws and ends loading through the catch.
				String words[]=line.split(" ");
				CODE.put(words[0], words[1]);
				AA_HASH.put(words[1].charAt(0),words[2]);
				
				// Class names not matched here get no entry, so getAAcolor and getAAfont fall back
				// to black and the plain font.
				if("SMALL_HYDROPHOBIC".equals(words[3])) {
					AA_COLORS.put(words[1].charAt(0), COLOR_SMALL_HYDROPHOBIC);
					AA_FONTS.put(words[1].charAt(0), FONT_DEFAULT);
				}else 
					if("LARGE_HYDROPHOBIC".equals(words[3])) {
						AA_COLORS.put(words[1].charAt(0), COLOR_LARGE_HYDROPHOBIC);
						AA_FONTS.put(words[1].charAt(0), FONT_BOLD);
					}else
						if("POLAR".equals(words[3])) {
							AA_COLORS.put(words[1].charAt(0), COLOR_POLAR);
							AA_FONTS.put(words[1].charAt(0), FONT_DEFAULT);
						}else
							if("POSITIVE".equals(words[3])) {
								AA_COLORS.put(words[1].charAt(0), COLOR_POSITIVE);
								AA_FONTS.put(words[1].charAt(0), FONT_BOLD);
							} else
								if("NEGATIVE".equals(words[3])) {
									AA_COLORS.put(words[1].charAt(0), COLOR_NEGATIVE);
									AA_FONTS.put(words[1].charAt(0), FONT_BOLD);
								} else 
									if("STOP".equals(words[3])) {
										AA_COLORS.put(words[1].charAt(0), COLOR_STOP);
										AA_FONTS.put(words[1].charAt(0), FONT_DEFAULT);
									}
				
			}
			
			for(String ambiguity:ambiguities.split(",")) {
				String words[]=ambiguity.split("=");
				AMBIGUITIES.put(words[0], words[1]);
			}	
			
		}catch (Exception e) {
			// The error is logged and swallowed, so callers see whatever had been loaded up to
			// that point.
			Utils.LOG.log(Level.SEVERE,"Error initializing genetic code",e);
		}
	}

	public static void setGeneticCodeID(int geneticCodeID) {
		
		initGeneticCode();
		GENETIC_CODE_ID = geneticCodeID;
		
		// ID 11 makes TGA a stop ("*") and ID 25 maps it to G. Any other ID only records the
		// number and leaves the table as it is, so switching 25 then 11 restores TGA as a stop.
		switch(geneticCodeID) {
			case 11: 
				CODE.put("TGA", "*");
				break;
			case 25:
				CODE.put("TGA","G");
				break;
			default:
				break;
		}
		
	}
	
	public static String getAmbiguousPattern(String seq) {
		initGeneticCode();
		String result = seq;
		
		// Keys are used as regular expressions. The inserted text holds only A, C, G, T and
		// brackets, and none of those is a key, so HashMap order does not matter: "ANT" becomes
		// "A[ACGT]T".
		for(Map.Entry<String, String> entry:AMBIGUITIES.entrySet()) {
			result=result.replaceAll(entry.getKey(),"["+entry.getValue()+"]");
		}
		
		
		return result;
	}

	/**
	 * Walks the bases backwards and emits DNA complements, so lower case comes out upper case and
	 * other characters pass through: "AcgN" becomes "NCGT".
	 */
	public static String reverseComplement(String seq) {
		initGeneticCode();
		char[] chars=seq.toCharArray();
		StringBuilder b=new StringBuilder();
		for(int i=chars.length-1;i>=0;i--) {
			b.append(compl(chars[i],false));
		}
		
		return b.toString();
	}
	
	public static ArrayList<String> getStopCodons(){
		initGeneticCode();
		ArrayList<String> stopCodons=new ArrayList<String>();
		// Results come in HashMap iteration order, not codon order.
		for(Map.Entry<String, String> codon: CODE.entrySet()) {
			if(codon.getValue().equals("*")) {
				stopCodons.add(codon.getKey());
			}
		}
		return stopCodons;
	}
	
	public static boolean isStopCodon(String codon) {
		
		// Throws NullPointerException for a codon missing from the table.
		return CODE.get(codon).equals("*");
	}

	public static boolean isStartCodon(String codon) {
		
		// Any codon ending in upper-case "TG" counts, e.g. ATG, GTG or TTG.
		return codon.endsWith("TG");
	}
	
	public static String translateCodon(String codon) {
		initGeneticCode();
		// Codons absent from the table, such as ones containing N, translate to "X".
		return CODE.containsKey(codon)?CODE.get(codon).toUpperCase():"X";
	}
	
	
	public static String translate(String ntSeq) {
		initGeneticCode();
		
		StringBuilder translation=new StringBuilder();
		
		// Reads whole codons only, so trailing bases are dropped: 8 bases give 2 residues, and
		// fewer than 3 give an empty string.
		for(int i=0;i<=(ntSeq.length()-3);i+=3) {
			String codon=ntSeq.substring(i,i+3);
			translation.append(CODE.containsKey(codon)?CODE.get(codon).toUpperCase():"X");
		}
		
		
		return translation.toString();
	}
	
	/**
	 * Transcribes DNA into RNA
	 * @param ntSeq
	 */
	public static String transcribe(String ntSeq) {
		initGeneticCode();
		
		StringBuilder RNAseq=new StringBuilder();
		
		// Complements each base without reversing, so "ATG" becomes "UAC".
		for(int i=0;i<ntSeq.length();i++) {
			RNAseq.append(compl(ntSeq.charAt(i),true));
		}
		
		return RNAseq.toString();
	}
	
	public static String translateWithStarts(String ntSeq) {
		initGeneticCode();
		
		StringBuilder translation=new StringBuilder();
		
		for(int i=0;i<=(ntSeq.length()-3);i+=3) {
			String codon=ntSeq.substring(i,i+3);
			// Keeps the table symbols as written, where translate upper-cases them.
			translation.append(CODE.containsKey(codon)?CODE.get(codon):"X");

		}
		
		
		return translation.toString();
	}
	
	
	private static char compl(char base,boolean toRNA) {
		
		switch (base) {
		case 'A':
		case 'a':
			return toRNA?'U':'T';
		case 'C':
		case 'c':
			return 'G';
		case 'G':
		case 'g':
			return 'C';
		case 'T':
		case 'U':
		case 't':
		case 'u':
			return 'A';
		default:
			
			return base;
		}
	}
	
	
	/**
	 * Only A, C, G and T count toward the total. For "GCAN" the result is 2 of 3, about 66.7, and
	 * a sequence with none of them gives 0.
	 */
	public static double percentGC(String ntSeq) {
		
	
		double percentGC=0;
		double total=0;
		
		for(int i=0; i<ntSeq.length(); i++) {
			char base=Character.toUpperCase(ntSeq.charAt(i));
			
			if(base=='G' || base=='C') {
				percentGC++;
				total++;
			}
			
			if(base=='A' || base=='T') total++;
		}
		
		if(total==0) return 0;
		
		return (percentGC/total)*100;
	}
	
	/**
	 * Obtain an AA specific font
	 */
	public static Font getAAfont(char aa) {	
		initGeneticCode();
		Font font=AA_FONTS.get(aa);
		
		if(font==null) return FONT_DEFAULT;
		return font;
	}
	
	/**
	 * Font Color for AA sequence
	 */
	public static Color getAAcolor(char aa) {
		initGeneticCode();
		Color AAcolor=AA_COLORS.get(aa);
		if(AAcolor==null) return Color.BLACK;
		return AAcolor; 
	}


	/**
	 * Obtains DNA font
	 */
	public static Font getDNAfont(char DNA) {
		// Case-sensitive: upper-case bases are bold and lower case is plain, while getDNAcolor
		// accepts both cases.
		switch(DNA) {
			case 'A': case 'C': case 'G': case 'T': case 'U':
				return FONT_BOLD;
			default:
				return FONT_DEFAULT;
		}
				
	}
	
	public static Color getDNAcolor(char DNA) {
			
		switch(DNA) {
		case 'A': case 'a':
			return COLOR_A;
		case 'C': case 'c': 
			return COLOR_C;
		case 'G': case 'g':
			return COLOR_G;
		case 'T': case 'U': case 't': case 'u':
			return COLOR_T;
		default:
			return Color.LIGHT_GRAY;	
		}
	}
	
	public static void translateFile(File source,File sink) {
		initGeneticCode();
		ArrayList<FastaSeq> seqs=FastaFactory.readFile(source);
		for(FastaSeq seq:seqs) {
			// Each record's sequence is replaced in place before writing.
			seq.setSequence(translate(seq.getSequence()));
		}
		FastaFactory.writeReadsToFile(seqs, sink, false);
	}
	

}
