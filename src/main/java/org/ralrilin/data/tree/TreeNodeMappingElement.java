/*
 * Holds one sequence mapped onto a tree node: its name, sample, organism, e-value, length,
 * coverage, read or contig kind and description. It is built from a key=value definition string,
 * and toString writes the fields back in the same semicolon order; TreeNode keys its mappings by
 * the sequence name.
 */
package org.ralrilin.data.tree;

import org.ralrilin.utils.Utils;

public class TreeNodeMappingElement {
  
  private String seqName;
  private String orgName;
  private double evalue;
  private int seqLength;
  private String sampleName;
  private String descr;
  private double coverage;
  private boolean isRead;


  public TreeNodeMappingElement() {}
  
  
  /**
   * Constructs a mapping element. Example: mapping=NODE_101_length_274650_cov_1610.904602;180516;NZ_1306594.1.1;2.8e-00070;1417;609;contig;hypothetical protein [Rhodococcus sp. EsD8]
   * @param defStr
   * @throws Exception 
   */
  public TreeNodeMappingElement(String defStr) throws Exception {
    
    if (defStr == null || !defStr.contains("="))
      throw new Exception("Malformatted mapping element: "+ defStr);
    // Everything up to and including the first '=' is dropped, so a prefix such as "mapping=" is
    // discarded.
    defStr = defStr.substring(defStr.indexOf("=")+1);
    
    String[] words = defStr.split(";");
    if (words.length < 8)
      throw new Exception("Malformatted mapping element: "+ defStr);
    
    seqName = words[0];
    sampleName = words[1];
    orgName = words[2];
    evalue = Utils.parseDouble(words[3]);
    seqLength = Integer.parseInt(words[4]);
    coverage = Utils.parseDouble(words[5]);
    // Any word other than exactly "read" marks a contig.
    isRead = words[6].equals("read");
    // Descriptions may contain semicolons, so the words from the eighth on are joined back with
    // ';'; for "...;contig;a;b" the description is "a;b".
    StringBuilder builder = new StringBuilder(words[7]);
    for (int i=8; i<words.length; i++)
      builder.append(";").append(words[i]);
    descr =  builder.toString();
  }

  
  public double getEvalue() {  
    return evalue;
  }

  
  public String getSeqName() {
    return seqName;
  }

  
  public String getSampleName() {
    return sampleName;
  }

  
  public String getDescr() {
    return descr;
  }


  public String getOrgName() {
    return orgName;
  }


  public int getSeqLength() {
    return seqLength;
  }


  public double getCoverage() {
    return coverage;
  }


  public boolean isRead() {
    return isRead;
  }
  
  
  public void setIsRead(boolean isRead) {
    this.isRead = isRead;
  }
  
  
  public void setCoverage(double coverage) {
    this.coverage = coverage;
  }


  public void setDescr(String descr) {
    this.descr = descr;
  }


  public void setEvalue(double evalue) {
    this.evalue = evalue;
  }


  public void setOrgName(String orgName) {
    this.orgName = orgName;
  }


  public void setSampleName(String sampleName) {
    this.sampleName = sampleName;
  }


  public void setSeqLength(int seqLength) {
    this.seqLength = seqLength;
  }


  public void setSeqName(String seqName) {
    this.seqName = seqName;
  }

    
  @Override
  public String toString() {
    // E-value and coverage are rounded to one decimal, so 2.8e-00070 prints as 2.8e-70 and 609 as
    // 609.0; no text before an '=' is written, while the constructor requires an '='.
    return String.format("%s;%s;%s;%.1e;%d;%.1f;%s;%s", seqName, sampleName, orgName, evalue, seqLength, coverage, isRead ? "read" : "contig", descr);
  }
  
  
}
