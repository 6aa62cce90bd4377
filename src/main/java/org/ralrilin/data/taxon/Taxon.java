/*
 * Records a taxonomic lineage as names at seven fixed ranks, along with genome metadata, a sorting
 * score and a flag. Integer rank constants index RANK_NAMES and select fields in getStringAtRank
 * and setStringAtRank. The static helpers share TAXON_COLOR_HASH, which INIT_TAXON_COLORS loads
 * once from taxon_colors.txt. getTaxonColorName, getTaxonColor and the index-hash methods read
 * that map without loading it, so INIT_TAXON_COLORS must run first. Each color name maps to a base
 * color plus four derived shades.
 */
package org.ralrilin.data.taxon;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.ralrilin.utils.Utils;

public class Taxon implements TaxonOwner {

	/**
	 * Rank values index RANK_NAMES, and RANK_COUNT equals its length, so loops from SUPERKINGDOM
	 * to RANK_COUNT-1 cover every named rank.
	 */
	public static final int NO_RANK=0;
	public static final int SUPERKINGDOM=1;
	public static final int PHYLUM=2;
	public static final int CLASS=3;
	public static final int ORDER=4;
	public static final int FAMILY=5;
	public static final int GENUS=6;
	public static final int SPECIES=7;
	public static final int RANK_COUNT=8;
	public static final String RANK_NAMES[]={"no rank","superkingdom","phylum","class","order","family","genus","species"};
  	
	public static HashMap<String, ArrayList<Color>> TAXON_COLOR_HASH=null;
	
	/**
	 * Flags are single values from 0 to 3 that index FLAG_NAMES and are compared with ==, so
	 * FLAG_FORCE_DOWNLOAD is a value of its own, not REDUNDANT combined with WANTED.
	 */
	public static final int FLAG_HAS_SEQ_DATA=0b0; 
	public static final int FLAG_REDUNDANT=0b1;
	public static final int FLAG_WANTED=0b10;
	public static final int FLAG_FORCE_DOWNLOAD=0b11;
	public static final String FLAG_NAMES[]={"With seq data","Redundant","Wanted","Force download"};
	
	private String superKingdom,phylum,myClass,order,family,genus,species;
	private double sortingScore;
	private int rank;
	private int taxonID;
	private String genomeStatus;
	private String refSeqAccession;
	private String refSeqFTP;
	/**
	 * New taxa start as wanted.
	 */
	private int flag = FLAG_WANTED;
	
	
	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	/**
	 * Copies only the seven rank names; ID, rank, flag, score and genome fields are unchanged.
	 */
	public void copyRanks(Taxon templ) {
		superKingdom = templ.superKingdom;
		phylum = templ.phylum;
		myClass = templ.myClass;
		order = templ.order;
		family = templ.family;
		genus = templ.genus;
		species = templ.species;
	}
	
	/**
	 * Get the lowest (most meaningful) rank in this taxon
	 * @return	Most meaningful rank (e.g. species->genus->...->phylum->superkingdom)
	 */
	public String getMeaningFulDescr() {
		// Both null and empty names are skipped when moving up the lineage.
		if(species!=null && !species.isEmpty()) return species;
		if(genus!=null && !genus.isEmpty()) return genus;
		if(family!=null && !family.isEmpty()) return family;
		if(order!=null && !order.isEmpty()) return order;
		if(myClass!=null && !myClass.isEmpty()) return myClass;
		if(phylum!=null && !phylum.isEmpty()) return phylum;
		if(superKingdom!=null && !superKingdom.isEmpty()) return superKingdom;
		return "unknown organism";		
	}
	/**
	 * Get name for this Taxon at a given rank
	 * 
	 */
	public String getStringAtRank(int rank) {
		// Null becomes "Unknown" but an empty name is returned as is, so this never returns null.
		switch(rank) {
		case SUPERKINGDOM:
			return getSuperKingdom()!=null?getSuperKingdom():"Unknown";
		case PHYLUM:
			return getPhylum()!=null?getPhylum():"Unknown";
		case CLASS:
			return getTaxonClass()!=null?getTaxonClass():"Unknown";
		case ORDER:
			return getOrder()!=null?getOrder():"Unknown";
		case FAMILY:
			return getFamily()!=null?getFamily():"Unknown";
		case GENUS:
			return getGenus()!=null?getGenus():"Unknown";
		case SPECIES:
			return getSpecies()!=null?getSpecies():"Unknown";		
		default:
			return "Unknown";
		}
	}
	
	
	/**
	 * Set name for this Taxon at a given rank
	 */
	public void setStringAtRank(int rank,String s) {
		// NO_RANK and unknown rank values are ignored without error.
		switch(rank) {
		case SUPERKINGDOM:
			superKingdom=s;
			return;
		case PHYLUM:
			phylum=s;
			return;
		case CLASS:
			myClass=s;
			return;
		case ORDER:
			order=s;
			return;
		case FAMILY:
			family=s;
			return;
		case GENUS:
			genus=s;
			return;
		case SPECIES:
			species=s;
			return;		
		default:
			return;
		}
	}
	
		
	public String getGenomeStatus() {
		return genomeStatus;
	}

	public void setGenomeStatus(String genomeStatus) {
		this.genomeStatus = genomeStatus;
	}
	
	/**
	 * Error or Unavailable gives -1, Complete Genome gives 2, and anything else, including null,
	 * gives 0. Sequence data adds one, so a complete genome with data scores 3 and an unavailable
	 * one with data scores 0.
	 */
	public int getPriority() {
		int priority=0;
		
		if("Error".equalsIgnoreCase(getGenomeStatus())) priority=-1;
		
		else if("Unavailable".equalsIgnoreCase(getGenomeStatus())) priority=-1;
		
		else if("Complete Genome".equalsIgnoreCase(getGenomeStatus())) priority=2;
		
		if(getFlag()==FLAG_HAS_SEQ_DATA) priority++;
		
		return priority;
	}
	
	public String getRefSeqAccession() {
		return refSeqAccession;
	}

	public void setRefSeqAccession(String refSeqAccession) {
		this.refSeqAccession = refSeqAccession;
	}

	public String getRefSeqFTP() {
		return refSeqFTP;
	}

	public void setRefSeqFTP(String refSeqFTP) {
		this.refSeqFTP = refSeqFTP;
	}

	public boolean equalRank(Taxon otherTaxon,int rank) {
		if (otherTaxon==null) return false;
		
		// Missing ranks both read as "Unknown", so two taxa lacking a rank compare equal there,
		// and the null test below never fires.
		String otherString=otherTaxon.getStringAtRank(rank);
		String myString=this.getStringAtRank(rank);
		
		if(myString==null || otherString==null) return false;
		
		return myString.equals(otherString);
	}
	
	
	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public String getFamily() {
		return family;
	}

	protected void setFamily(String family) {
		this.family = family;
	}

	public int getTaxonID() {
		return taxonID;
	}

	public void setTaxonID(int taxonID) {
		this.taxonID = taxonID;
	}

	public String getGenus() {
		return genus;
	}

	protected void setGenus(String genus) {
		this.genus = genus;
	} 

	public String getTaxonClass() {
		return myClass;
	}

	protected void setTaxonClass(String myClass) {
		this.myClass = myClass;
	}

	public String getOrder() {
		return order;
	}

	protected void setOrder(String order) {
		this.order = order;
	}

	public String getPhylum() {
		return phylum;
	}

	protected void setPhylum(String phylum) {
		this.phylum = phylum;
	}

	public String getSpecies() {
		return species;
	}

	public void setSpecies(String species) {
		this.species = species;
	} 

	public String getSuperKingdom() {
		return superKingdom;
	}

	protected void setSuperKingdom(String superKingdom) {
		this.superKingdom = superKingdom;
	}

	@Override
	public double getScore() {
		return sortingScore;
	}

	protected void setScore(double sortingScore) {
		this.sortingScore = sortingScore;
	}

	@Override
	public Taxon getTaxon() {
		return this;
	}


	@Override
	public String toString() {
		// Prints all seven ranks, with a null field appearing as "null".
		return String.format(Locale.US, "%s;%s;%s;%s;%s;%s;%s", 
				superKingdom,	phylum, myClass, order, family, genus, species);	
	}

	/**
	 * Returns a semicolon separated String of the taxonomy, from superkingdom to species
	 */
	public String toStringPretty() {
		StringBuilder builder=new StringBuilder();
		
		for(int r=SUPERKINGDOM; r<RANK_COUNT; r++) {
			String rankName=getStringAtRank(r);
			// getStringAtRank never returns null, so all seven names are appended, and the final
			// deleteCharAt always removes a trailing semicolon.
			if(rankName!=null) builder.append(rankName).append(";");
		}
		//Delete last semicolon
		builder.deleteCharAt(builder.length()-1);
		
		
		return builder.toString();
	}
	
	
	/**
	 * Create a new empty, synchronized Index Hash that lets us map Taxon names to Integers. 
	 */
	public static Map<String,Integer> getEmptyIndexHash() {
		// Each key in the color table starts at 0. The wrapper synchronizes single calls, but
		// iteration still needs a lock on the map.
		Map<String,Integer> hash = Collections.synchronizedMap(new HashMap<String, Integer>()) ;
		resetIndexHash(hash);
		return hash;			
	}

	
	/**
	 * Reset an index hash
	 */
	public static void resetIndexHash(Map<String,Integer> hash) {
		
			// Only names in the color table are reset to 0; any other keys keep their values.
			for (String taxonName: TAXON_COLOR_HASH.keySet()) {
				hash.put(taxonName, 0);
			}
	}
	
	public static String getTaxonColorName(final Taxon t) {
		
		if(t==null) return "other";
		
		// Tries order, then class, phylum and superkingdom, returning the first name with a
		// non-empty color list, or "other" if none has one.
		if(!TAXON_COLOR_HASH.containsKey(t.getStringAtRank(ORDER))
				|| TAXON_COLOR_HASH.get(t.getStringAtRank(ORDER)).isEmpty() || t.getStringAtRank(ORDER)==null ) {
			if(!TAXON_COLOR_HASH.containsKey(t.getStringAtRank(CLASS)) 
					|| TAXON_COLOR_HASH.get(t.getStringAtRank(CLASS)).isEmpty() || t.getStringAtRank(CLASS)==null) {
				if(!TAXON_COLOR_HASH.containsKey(t.getStringAtRank(PHYLUM)) 
						|| TAXON_COLOR_HASH.get(t.getStringAtRank(PHYLUM)).isEmpty() || t.getStringAtRank(PHYLUM)==null) {
					if(!TAXON_COLOR_HASH.containsKey(t.getStringAtRank(SUPERKINGDOM)) 
							|| TAXON_COLOR_HASH.get(t.getStringAtRank(SUPERKINGDOM)).isEmpty() || t.getStringAtRank(SUPERKINGDOM)==null) {
						return "other" ;
					}else	{
						return t.getStringAtRank(SUPERKINGDOM);
					}				
				}else {
					return t.getStringAtRank(PHYLUM);
				}	
			}else	{
				return t.getStringAtRank(CLASS);
			}				
		}else {
			return t.getStringAtRank(ORDER);
		}
		
	}	
	
	/**
	 * Get a color mapped to a taxon name, falling back to "other".
	 * 
	 * @param taxonName
	 * @param index
	 */
	public static Color getTaxonColor(String taxonName,int index) {		
		
		// Unlisted names fall back to "other", so the resource must define "other".
		if(!TAXON_COLOR_HASH.containsKey(taxonName) || TAXON_COLOR_HASH.get(taxonName).isEmpty()) {
			taxonName="other";
		}
		
		// With five colors per name, index 7 picks entry 2. A negative index leaves a negative
		// remainder, and get then throws.
		index=index%TAXON_COLOR_HASH.get(taxonName).size();	
		return TAXON_COLOR_HASH.get(taxonName).get(index); 
	}

	public static HashMap<String, Integer> getRankNameHash() {
		// Builds a new map on each call, e.g. "genus" maps to 6.
		HashMap<String, Integer> rankNameHash=new HashMap<String, Integer>();
		for(int i=0;i<RANK_COUNT;i++) {
			rankNameHash.put(RANK_NAMES[i],i);
		}
		return rankNameHash;
	}

	
	public static void INIT_TAXON_COLORS() throws Exception {
		if (TAXON_COLOR_HASH!=null) return;
		
		
		TAXON_COLOR_HASH = new HashMap<String, ArrayList<Color>>();	
		
	    BufferedReader reader=new BufferedReader(new InputStreamReader(Taxon.class.getResourceAsStream("taxon_colors.txt")));
		String line;
		while( (line = reader.readLine()) != null) {
			// Each line holds a name and a color text separated by whitespace. A repeated name
			// replaces the earlier list.
			String words[]= line.split("\\s+"); 
			TAXON_COLOR_HASH.put(words[0],new ArrayList<Color>());
			Color base=Utils.parseColor(words[1]);
			TAXON_COLOR_HASH.get(words[0]).add(base);
			
			// The float steps run for 0.4 and 0.6 only, since 0.4f+0.2f+0.2f is not below 0.8f.
			// Each shade mixes toward white, so a red component of 200 gives 233 and then 222.
			for(float factor=.4f;factor<.8f;factor+=.2f) {
				Color extension=new Color(255-(int)(factor*(255-base.getRed())),255-(int)(factor*(255-base.getGreen())),255-(int)(factor*(255-base.getBlue())));
				TAXON_COLOR_HASH.get(words[0]).add(extension);
			}
			for(float factor=.4f;factor<.8f;factor+=.2f) {
				// Scales toward black, so a component of 200 gives 80 and then 120, for five
				// colors per name in total.
				Color extension=new Color( (int)(factor*base.getRed()),(int)(factor*base.getGreen()),(int)(factor*base.getBlue()));
				TAXON_COLOR_HASH.get(words[0]).add(extension);
			}
		}	
	}
	
	public static int parseRank(String rankStr) {
		// Matching ignores case, "domain" is accepted for superkingdom, and unmatched text gives
		// NO_RANK. A null argument throws.
		rankStr=rankStr.toLowerCase();
		if("superkingdom".equals(rankStr) || "domain".equals(rankStr)) return  Taxon.SUPERKINGDOM;
		if("phylum".equals(rankStr)) return Taxon.PHYLUM;
		if("class".equals(rankStr)) return Taxon.CLASS;
		if("order".equals(rankStr))	return Taxon.ORDER;
 		if("family".equals(rankStr)) return Taxon.FAMILY;
 		if("genus".equals(rankStr)) return Taxon.GENUS; 
 		if("species".equals(rankStr)) return Taxon.SPECIES;
		return Taxon.NO_RANK;
		
	}

	
}
