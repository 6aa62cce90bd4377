package org.ralrilin.data.tree;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.logging.Level;

import org.ralrilin.data.sequence.FastaSeq;
import org.ralrilin.external.Factory;
import org.ralrilin.modules.ModuleRunner;
import org.ralrilin.utils.Utils;

/**
 * Builds trees for this module: runs FastTree and turns Newick text into TreeNode structures.
 */
public class PhylogeneticTreeFactory extends Factory {
  
  public static final int READ = 1;
  public static final int WRITE = 2;

  public static final int TREEING_FASTTREE = 0;
  public static final int TREEING_RAXML = 1;
  public static final int TREEING_PHYML = 2;
  public static final int TREEING_COUNT = 3;
  public static final String[] TREEING_STR = { "Fasttree", "RaXML", "PhyML" };


  
  
  public PhylogeneticTreeFactory(ModuleRunner runner) {
    super(runner);
  }
  
  
  
  /**
   * Each sequence is matched to a node by its name and gets its full file header as description;
   * sequences with no matching node are logged and skipped.
   */
  public static void addLeafDescriptions(PhylogeneticTree tree, ArrayList<FastaSeq> sourceReads) {
    for (FastaSeq r : sourceReads) {
      TreeNode node = tree.getNode(r.getName());
      if (node == null) {
        Utils.LOG.log(Level.WARNING, "No node for sequence named {0} to add description", r.getName());
        continue;
      }
      node.setDescr(r.getHeaderInFile());
    }
  }
  
  
  /**
   * Parses the newick string of the tree and rebuilds its nodes.
   * 
   * @param tree
   * @throws Exception if the tree does not end at the root
   */
  public void parseNewick(PhylogeneticTree tree) throws Exception {
    tree.clear();
    // Delimiters are returned as tokens, so the punctuation drives the parse and every other token
    // is a name or a number.
    StringTokenizer tokenizer = new StringTokenizer(tree.getNewick(), "():,;", true);    
    
    // navigation variables
    TreeNode currentNode = null;
    boolean expectBootstrap = false;
    boolean expectBranchLength = false;
    // Internal nodes are named node_1, node_2, … in the order their opening parenthesis appears;
    // the outermost one is always named "root".
    int currentNodeID = 1;
    
    while (tokenizer.hasMoreTokens()) {
      String s = tokenizer.nextToken();
      
      // begin children
      if ("(".equals(s)) {
        // The first "(" creates the root; every later one opens a new internal node below the
        // current node and descends into it.
        if (currentNode == null) {
          tree.setRoot(new TreeNode("root"));
          tree.getNodeHash().put("root", tree.getRoot());
          currentNode = tree.getRoot();
        }
        else {
          TreeNode newNode = new TreeNode("node_"+ currentNodeID);
          newNode.setParent(currentNode);
          currentNode.getChildren().add(newNode);
          currentNode = newNode;
          currentNodeID++;
          tree.getNodeHash().put(newNode.getName(), newNode);
        }
        
        expectBranchLength = false;
        expectBootstrap = false;
        continue;
      }
      
      // end children
      if (")".equals(s)) {
        // Closing a group climbs back to the group's node, so a bare number right after ")"
        // becomes that node's bootstrap value.
        currentNode = currentNode.getParent();
        expectBootstrap = true;
        expectBranchLength = false;
        continue;
      }
      
      // branch length
      if (":".equals(s)) {
        expectBranchLength = true;
        expectBootstrap = false;
        continue;
      }
      
      // sibling
      if (",".equals(s)) {
        // The previous sibling is current here, so climbing once returns to the shared parent,
        // where the next sibling is attached.
        currentNode = currentNode.getParent();
        expectBranchLength = false;
        expectBootstrap = false;
        continue;
      }
      
      // end tree
      if (";".equals(s)) {
        // Every "(" must have been closed by the time ";" arrives; anything left open means the
        // text does not describe a complete tree.
        if (currentNode != tree.getRoot())
          throw new Exception("Malformatted tree! "+ currentNode.getName() +" => "+ currentNode.getParent().getName());
        break;
      }
      
      // bootstrap value
      if (expectBootstrap) {
        // A token that does not parse as a number is the group's label, as for "(a,b)label", and
        // becomes the description of the group's node.
        try {
          currentNode.setBootstrapValue(Utils.parseDouble(s));
        } catch (Exception e) {
          // not a bootstrap value, so the token labels the node
          currentNode.setDescr(s);
        }
        expectBootstrap = false;
        continue; // do not create node for this token
      }
      
      // branchlength
      else if (expectBranchLength) {
        try {
          // A token after ":" that does not parse is dropped and creates no node.
          currentNode.setBranchLength(Utils.parseDouble(s));
          expectBranchLength = false;
          continue; // do not create node for this token
        } catch (Exception e) {
          // unparsable branch length, skip the token
          continue;
        }
      }
      
      // leaf
      TreeNode newNode = new TreeNode(s);
      newNode.setParent(currentNode);
      currentNode.getChildren().add(newNode);
      currentNode = newNode;
      // Nodes are keyed by name; a repeated name replaces the earlier entry in the hash but stays
      // in the tree.
      tree.getNodeHash().put(newNode.getName(), newNode);
      expectBranchLength = false;
      expectBootstrap = false;
    }
  }
  
  @Override
  public boolean checkExternal() throws Exception {
    // -h prints a help message
    return runner.checkExternal(runner.makeCmd("FastTreeMP", "-h"), "Common options", true);
  }
  
  
  
  /**
   * Builds a tree using FastTree, writes it to the tree file and returns it as newick string.
   * @param alignmentFile
   * @param treeFile
   * @param isNucleotide
   * @return
   * @throws Exception 
   */
  public String runFasttree(File alignmentFile, File treeFile, boolean isNucleotide) throws Exception {
    
    // build the command string
    ArrayList<String> cmd = new ArrayList<>();
    cmd.add("FastTreeMP");  // run multi threaded version
    cmd.add("-gamma");
    if (isNucleotide)
      cmd.add("-nt");
    cmd.add(alignmentFile.getAbsolutePath());  
  
    // build the process
    Process p = runner.buildProcess(cmd, true);
    
    
    // process output
    BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
    String line;
    // FastTree writes the tree to standard output; each line is copied to the tree file and joined
    // without line breaks into the returned string.
    PrintWriter writer = new PrintWriter(treeFile);
    StringBuilder newick = new StringBuilder();
    while ((line=input.readLine()) != null) {
      writer.println(line);
      newick.append(line);
    }
    input.close();
    writer.close();
  
    return newick.toString();
  }


}
