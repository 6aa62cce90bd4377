package org.ralrilin.data.tree;

import java.util.ArrayList;
import java.util.HashMap;

import org.ralrilin.data.binner.Bin;
import org.ralrilin.data.taxon.Taxon;

/**
 * 
 * This is the node type of all trees in RalriLin.
 * It implements the adjacency list implementation of a tree structure.
 * 
 * 
 */
public class TreeNode {
  
  // positions of node relative to its parent
  public static final int CHILD_POS_TOP = 1;
  public static final int CHILD_POS_MIDDLE = 2;
  public static final int CHILD_POS_BOTTOM = 3;
  
  // structure members
  private TreeNode parent;
  private ArrayList<TreeNode> children;

  /**
   * Keyed by sequence name. Stays null until the first mapping is added and is reset to null when
   * the last one is removed.
   */
  private HashMap<String, TreeNodeMappingElement> mappings;

  private double branchLength;
  private double bootstrapValue;
  
  private String name;
  private boolean isCondensed = false;
  private String descr;
  private Bin bin;
  private Taxon taxon; 
  
  private TreeNodeFormatter formatter;
  private TreeNodeFormatter mappingFormatter;
  
  
  /**
   * Leaves the name null.
   */
  public TreeNode() {
    children = new ArrayList<>();
  }
  
  
  public TreeNode(String name) {
    children = new ArrayList<>();
    this.name = name;
  }
  
  public boolean isLeaf() {
    return children.isEmpty();
  }
  
  
  /**
   * Candensed nodes are all those nodes who have not been expanded.
   * Condensed nodes may be leaves.
   * @return 
   */
  public boolean isCondensed() {
    return isCondensed;
  }
  
  public void setIsCondensed(boolean isConsended) {
    this.isCondensed = isConsended;
  }
  
  
  
  public double getBootstrapValue() {
    return bootstrapValue;
  }
  
  
  public void setBootstrapValue(double bootstrapValue) {
    this.bootstrapValue = bootstrapValue;
  }
  
  
  public double getBranchLength() {
    return branchLength;
  }
  
  
  public void setBranchLength(double branchLength) {
    this.branchLength = branchLength;
  }
  
  
  public ArrayList<TreeNode> getChildren() {
    return children;
  }

  public void setChildren(ArrayList<TreeNode> children) {
    this.children = children;
  }
  
  
  public String getName() {
    return name;
  }
  
  public void setName(String name) {
    this.name = name;
  }
  
  public String getDescr() {
    // Falls back to the name when no description is set or it is empty.
    if (descr == null || descr.isEmpty())
      return name;
    return descr;
  }
  
  public void setDescr(String descr) {
    this.descr = descr;
  }
  
  
  public Bin getBin() {
    return bin;
  }
  

  public void setBin(Bin bin) {
    this.bin = bin;
  }
  
  
  public Taxon getTaxon() {
    return taxon;
  }
  
  
  public void setTaxon(Taxon taxon) {
    this.taxon = taxon;
  }
  
  
  public boolean hasFormatter() {
    return formatter != null;
  }
  
  
  public TreeNodeFormatter getFormatter() {
    // A node without its own formatter uses its nearest ancestor's; null when no node up to the
    // root has one.
    if (formatter == null) {
      if (getParent() == null)
        return null; // this is the root and it has no formatter
      return getParent().getFormatter();
    }
    return formatter;
  }
  
  
  public void setFormatter(TreeNodeFormatter formatter) {
    this.formatter = formatter;
  }
  
  
  public boolean hasMappingFormatter() {
    return mappingFormatter != null;
  }
  
  
  public TreeNodeFormatter getMappingFormatter() {
    // Inherited from ancestors the same way as the plain formatter.
    if (mappingFormatter == null) {
      if (getParent() == null)
        return null; // this is the root and it has no formatter
      return getParent().getMappingFormatter();
    }
    return mappingFormatter;
  }
  
  protected void setMappingFormatter(TreeNodeFormatter formatter) {
    this.mappingFormatter = formatter;
  }
  
  
  public TreeNode getParent() {
    return parent;
  }
  
  
  public boolean hasSiblings() {
    if (getParent() == null)
      return false;
    
    return getParent().getChildCount() > 1;
  }
  
  
  public ArrayList<TreeNode> getSiblings() {
    ArrayList<TreeNode> siblings = new ArrayList<>();
    if (getParent() == null)
      return siblings;
    
    // Compared by identity, so the result is the other children of the parent.
    for (TreeNode n : getParent().getChildren())
      if (n != this)
        siblings.add(n);
    
    return siblings;
  }


  public void setParent(TreeNode parent) {
    this.parent = parent;
  }
  
  
  public int getChildCount() {
    return getChildren().size();
  }
  
  
  /**
   * Remove a child node and return it. Do not remove any edges, if child was not in range.
   * @param child
   * @return 
   */
  public TreeNode removeChild(TreeNode child) {
    // The parent link is cleared only if the node really was a child; the argument is returned
    // either way.
    if (children.contains(child)) {
      children.remove(child);
      child.setParent(null);
    }
    
    return child;
  }


  /**
   * Add a child node and return its old parent. The child is not removed from the old parent's children.
   * @param newChild
   * @return
   */
  public TreeNode addChild(TreeNode newChild) {
    // The child stays in its old parent's children list; call removeChild on the returned parent
    // first to keep the links consistent.
    getChildren().add(newChild);
    TreeNode oldParent = newChild.getParent();
    newChild.setParent(this);
    
    return oldParent;
  }

  
  
  public int getPositionAsChild() {
    if (getParent() == null)
      return CHILD_POS_MIDDLE; // the root is the middle of the universe
    
    // An only child is first and last at once; TOP is checked first, so it wins.
    if (getParent().getChildren().get(0) == this)
      return CHILD_POS_TOP;
    
    if (getParent().getChildren().get(getParent().getChildren().size()-1) == this)
      return CHILD_POS_BOTTOM;
    
    return CHILD_POS_MIDDLE;
  }
  
  
  /**
   * Returns the count of leaves below this node.
   * Condensed nodes count as a single leaf.
   * @return 
   */
  public int getLeafCount() {
    
    // A condensed node counts as one leaf even with children; a condensed node above three leaves
    // gives 1.
    if (isLeaf() || isCondensed())
      return 1;
    
    int i = 0;
    for (TreeNode child : getChildren())
      i += child.getLeafCount();
    return i;
  }

  
  
  public void printTopology() {
    printTopology(null);
  }
  
  
  private void printTopology(String header) {
    if (header == null)
      header = "";
    
    System.out.println(header + getName() + " <"+ (parent == null ? "null" : getParent().getName()));
    for (TreeNode child : getChildren()) {
      child.printTopology(header +"  ");
      // Prints an error when a child's parent link does not point back at this node.
      if (child.getParent() != this)
        System.out.println("ERROR! "+ getName() +" != "+ getParent().getName());
    }
  }
  
  
  /**
   * Returns all descendents of this node.
   * @return 
   */
  public ArrayList<TreeNode> getAllDescendents() {
    return getAllDescendents(null);
  }
  
  
  public ArrayList<TreeNode> getAllDescendents(ArrayList<TreeNode> descendents) {
    if (descendents == null)
      descendents = new ArrayList<>();
    
    // Post-order: each child is added after all its own descendants, so for A→B→C the result is
    // [C, B].
    for (TreeNode child : getChildren()) {
      child.getAllDescendents(descendents);
      descendents.add(child);
    }
    
    return descendents;
  }
  
  
  /**
   * Returns all leaves below this node.
   * @return 
   */
  public ArrayList<TreeNode> getAllLeaves() {
    return getAllLeaves(null);
  }
  
  
  public ArrayList<TreeNode> getAllLeaves(ArrayList<TreeNode> leaves) {
    
    if (leaves == null)
      leaves = new ArrayList<>();
    
    // A leaf asked for its leaves returns itself.
    if (isLeaf()) {
      leaves.add(this);
      return leaves;
    }
    
    for (TreeNode child : getChildren())
      child.getAllLeaves(leaves);
    
    return leaves;
  }
  
  
  public double[] getShortestAndLongestDistanceToLeaf() {
    if (isLeaf())
      return new double[] { 0, 0 };
    double longest = 0;
    // Distances include each leaf's own branch length and the lengths of nodes up to, but not
    // including, this node; a leaf of length 0.2 under a child of length 0.3 gives 0.5.
    double shortest = Double.MAX_VALUE;
    for (TreeNode leaf : getAllLeaves()) {
      double distance = leaf.getBranchLength();
      while ((leaf=leaf.getParent()) != this)
        distance += leaf.getBranchLength();
      
      if (distance > longest)
        longest = distance;
      if (distance < shortest)
        shortest = distance;
    }
    return new double[] { shortest, longest };
  }
  
  
  /**
   * Adds the branch lengths of all ancestors, the root's included; this node's own branch length
   * is not added.
   */
  public double getDistanceToRoot() {
    double distance = 0;
    TreeNode node = this;
    while ((node=node.getParent()) != null)
      distance += node.getBranchLength();
    return distance;
  }
  
  
  public HashMap<String, TreeNodeMappingElement> getMappingHash() {
    return mappings;
  }
  
  
  /**
   * Returns a new list, empty when there are no mappings, so changing it leaves the node
   * unchanged.
   */
  public ArrayList<TreeNodeMappingElement> getMappings() {
    if (mappings == null)
      return new ArrayList<>();
    return new ArrayList<> (mappings.values());
  }
  
  
  public ArrayList<TreeNodeMappingElement> getDescendentMappings() {
    return getDescendentMappings(null);
  }
  
  
  public ArrayList<TreeNodeMappingElement> getDescendentMappings(ArrayList<TreeNodeMappingElement> descendentMappings) {
    if (descendentMappings == null)
      descendentMappings = new ArrayList<>();
    
    // Pre-order: this node's mappings come before those of its children.
    descendentMappings.addAll(getMappings());
    for (TreeNode child : getChildren())
      child.getDescendentMappings(descendentMappings);
    
    return descendentMappings;
  }
  
  
  /**
   * Returns the mapping element linked to the object
   * @param name
   * @return 
   */
  public TreeNodeMappingElement getMapping(String name) {
    if (mappings == null)
      return null;
    return mappings.get(name);
  }
  
  
  /**
   * Returns the mapping elements of the given sample
   * @param sampleName
   * @return 
   */
  public ArrayList<TreeNodeMappingElement> getMappingForSample(String sampleName) {
    ArrayList<TreeNodeMappingElement> sampleMappings = new ArrayList<>();
    if (sampleName == null || mappings == null)
      return sampleMappings;
      
    for (TreeNodeMappingElement tme : mappings.values()) {
      if (sampleName.equals(tme.getSampleName()))
        sampleMappings.add(tme);
    }
    return sampleMappings;
  }
  
  
  /**
   * Returns if there are mappings to the object
   * @return 
   */
  public boolean hasMappings(boolean includeDescendentMappings) {
    
    // check the mappings of the descendent nodes first
    if (includeDescendentMappings) {
      // Descendants are searched first and the search stops at the first hit.
      for (TreeNode child : getChildren())
        if (child.hasMappings(true))
          return true;
    }
    
    return mappings != null && !mappings.isEmpty();
  }
  
  
  /**
   * Returns the mapping element linked to the object or one of its descendents
   * @param name
   * @return 
   */
  public TreeNodeMappingElement findMapping(String name) {
    
    // if found, return directly
    if (mappings != null && mappings.get(name) != null)
      return mappings.get(name);
    
    // keep looking in children
    for (TreeNode node : getChildren()) {
      TreeNodeMappingElement tme = node.findMapping(name);
      if (tme != null)
        return tme;
    }
    
    return null;
  }
  
  
  /**
   * Returns if there are mappings to the object
   * @param sampleName
   * @return 
   */
  public boolean hasMappingForSample(String sampleName) {
    if (sampleName == null || mappings == null)
      return false;
    
    for (TreeNodeMappingElement tme : mappings.values()) {
      if (sampleName.equals(tme.getSampleName()))
        return true;
    }
    return false;
  }
  
  
  /**
   * returns the mapping count for a given sample
   * @param sampleName
   * @return 
   */
  public int getMappedCountForSample(String sampleName) {
    int count=0;
    if (sampleName == null || mappings == null)
      return count;
    
    for (TreeNodeMappingElement tme : mappings.values())
      if (sampleName.equals(tme.getSampleName()))
        count++;
    return count;
  }
  
  
  public void addMapping(TreeNodeMappingElement e) {
    if (mappings == null)
      mappings = new HashMap<>();
    // A second element with the same sequence name replaces the first.
    mappings.put(e.getSeqName(), e);
  }
  
  
  public void removeMapping(String seqName) {
    if (mappings == null)
      return;
    
    mappings.remove(seqName);
    // An empty map is set back to null so that "no mappings" has only one state.
    if (mappings.isEmpty())
      mappings = null;
  }
  
  
  public boolean isMappedLeaf() {
    // A mapped leaf holds a mapping keyed by its own name.
    return isLeaf() && getMapping(name) != null;
  }
  
  
}
