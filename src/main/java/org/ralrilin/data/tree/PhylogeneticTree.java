package org.ralrilin.data.tree;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ralrilin.data.sequence.FastaSeq;
import org.ralrilin.external.BlastHit;
import org.ralrilin.utils.Utils;

/**
 * This class represents a phylogenetic tree. It provides methods for finding leaf nodes, also attaches and
 * manages the formatting templates related.
 */
public class PhylogeneticTree
{
    private final static Logger LOG = Logger.getLogger(PhylogeneticTree.class.getName());
    private final static Level LOG_LEVEL = Level.INFO; /* Just a shortcut */
    private String name;
    private String newick;
    private String rerootedToNodeName; /* If rerooted, keep track of the name of the node to root the tree at */
    private TreeNode root;
    /**
     * Keyed by node name, so names must be unique for lookups, deletion and ancestry checks to hit
     * the right node.
     */
    private final HashMap<String, TreeNode> nodes = new HashMap<>();
    /**
     * Formatters are keyed by name and shared by reference between nodes.
     */
    private final HashMap<String, TreeNodeFormatter> formatters = new HashMap<>();
    // Alignment and blast associated with this tree
    private ArrayList<FastaSeq> alignment;
    private final HashSet<BlastHit> genes = new HashSet<>();
    private int alignedPositions;
    private File alignmentFile;
    private DistanceMatrix distanceMatrix;

    /**
     * Wipe the tree
     */
    public void clear()
    {
        // Genes, alignment, distance matrix, name and newick are kept.
        nodes.clear();
        formatters.clear();
        root = null;
        rerootedToNodeName = null;
    }

    public HashSet<BlastHit> getGenes() {
        return genes;
    }

    public int getGeneCount() {return genes.size();}

    public ArrayList<FastaSeq> getAlignment() { return alignment; }
    public void setAlignment(ArrayList<FastaSeq> alignment) { this.alignment = alignment; }

    public DistanceMatrix getDistanceMatrix() { return distanceMatrix; }
    public void setDistanceMatrix(DistanceMatrix distanceMatrix) { this.distanceMatrix = distanceMatrix; }

    public int getAlignedPositions() {return alignedPositions;}
    public void setAlignedPositions(int alignedPositions) { this.alignedPositions = alignedPositions; }

    public File getAlignmentFile() {return alignmentFile;}
    public void setAlignmentFile(File alignmentFile) { this.alignmentFile = alignmentFile;}

    /**
     * Get a node of the tree by its name
     *
     * @return The node with this name, or null if there is none
     */
    public TreeNode getNode(String name)
    {
        return nodes.get(name);
    }

    public HashMap<String, TreeNode> getNodeHash()
    {
        return nodes;
    }

    /**
     *
     * @return The root of the tree
     */
    public TreeNode getRoot()
    {
        return root;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String title)
    {
        this.name = title;
    }

    public String getNewick()
    {
        return newick;
    }

    public void setNewick(String newick)
    {
        this.newick = newick;
    }

    /**
     * Set the formatter for the root node of the tree. This will by default color trickle down over the
     * entire tree unless overwritten in a lower node.
     *
     * @param formatter The formatter to set as the default formatter, can be null in which case the colors
     * are returned to normal at this node
     */
    public void setFormatter(TreeNodeFormatter formatter) throws Exception {
        if (formatter == null) {LOG.log(Level.WARNING, "Setting root formatter to zero is usually a bad idea");}
        setFormatter(root, formatter);
    }

    /**
     * Set the mapping formatter for the root node of the tree. This will by default color trickle down over the
     * entire tree unless overwritten in a lower node.
     *
     * @param formatter The mapping formatter to set as the default formatter, can be null in which case the colors
     * are returned to normal at this node
     */
    public void setMappingFormatter(TreeNodeFormatter formatter) {
        if (formatter == null) {LOG.log(Level.WARNING, "Setting root formatter to zero is usually a bad idea");}
        setMappingFormatter(root, formatter);
    }

    /**
     * Set the formatter for a specific node in the tree. This will be applied to the given node and all its
     * descedants, unless overwritten by the formatter in a lower node
     *
     * @param node The node to apply the formatter
     * @param formatter the formatter itself, can be null which means inherit settings from above
     * @throws Exception If the formatter name is already used for something else
     */
    public void setFormatter(TreeNode node, TreeNodeFormatter formatter) throws Exception {
        if (node == null) {node = root;} // Default to root if not supplied
        if (formatter == null) {
            node.setFormatter(null); //Just override, make no other changes
            return;
        }
        //Check that no other formatter already uses this name
        if (formatters.containsKey(formatter.getName()) && formatters.get(formatter.getName()) != formatter) {
            throw new Exception("PhylogeneticTree: Formatters must have different names!");
        }

        //Check if we need to actualy remove the old formatter (if it's not used by another node)
        if (node.hasFormatter() && node.getFormatter() != null && !isFormatterUsedByOtherNode(node, root)) {
            this.formatters.remove(node.getFormatter().getName());
        }

        node.setFormatter(formatter);
        this.formatters.put(formatter.getName(), formatter); //This could potentially cause an overwrite, but that's ok
    }

    /**
     * Set the mapping formatter for a specific node in the tree. Works just like setFormatter
     *
     */
    public void setMappingFormatter(TreeNode node, TreeNodeFormatter formatter) {
        // Unlike setFormatter there is no name check here, so a different formatter with the same
        // name replaces the registry entry.
        if (node == null) {node = root;} // Default to root if not supplied

        //Check if we need to actualy remove the old formatter (if it's not used by another node)
        if (node.hasMappingFormatter() && node.getMappingFormatter() != null && !isFormatterUsedByOtherNode(node, root)) {
            this.formatters.remove(node.getMappingFormatter().getName());
        }

        node.setMappingFormatter(formatter);
        if (formatter != null) {this.formatters.put(formatter.getName(), formatter); } //This could potentially cause an overwrite, but that's ok
    }

    /**
     * @return A list of the currently used formatters
     */
    public ArrayList<TreeNodeFormatter> getFormatters()
    {
        return new ArrayList<>(formatters.values());
    }

    public HashMap<String, TreeNodeFormatter> getFormatterHash() {return formatters;}

    /**
     * @param name The name of the formatter
     * @return The formatter associated with this name
     */
    public TreeNodeFormatter getFormatter(String name)
    {
        return formatters.get(name);
    }

    /**
     * Recursive walk of the subtree under currentNode that compares by reference and ignores owner
     * itself. Either slot counts as a use.
     */
    private boolean isFormatterUsedByOtherNode(TreeNode owner, TreeNode currentNode) {
        if (currentNode != owner && currentNode.hasFormatter() && currentNode.getFormatter() == owner.getFormatter()) {return true;}
        if (currentNode != owner && currentNode.hasMappingFormatter() && currentNode.getMappingFormatter() == owner.getMappingFormatter()) {return true;}
        for (TreeNode child : currentNode.getChildren()) {if (isFormatterUsedByOtherNode(owner,child)) {return true;}}
        return false;
    }

    /**
     * Get a list of the leaf nodes of the entire tree
     *
     * @return List of leaves
     */
    public ArrayList<TreeNode> getAllLeaves() {

        return getAllLeaves(null, null);
    }

    /**
     * Get a list of all the leaf nodes under the supplied node
     *
     * @param node
     * @return A list of all the nodes leaf nodes under the supplied node
     */
    public ArrayList<TreeNode> getAllLeaves(TreeNode node) {

        return getAllLeaves(node, null);
    }

    /**
     * Get a list of leaf nodes under the supplied node
     *
     * @param node the root of the sub-tree to find leafs in, null means the root of the tree
     * @param nodes not used
     * @return A list of the nodes that are leaves of the sub-tree
     */
    public ArrayList<TreeNode> getAllLeaves(TreeNode node, ArrayList<TreeNode> nodes) {

        if (node == null) {node = root;}
        if (node == null) {return new ArrayList<TreeNode>();}

        return node.getAllLeaves();
    }

    public int getLeafCount() {return getLeafCount(getRoot());}

    public int getLeafCount(TreeNode node) {
        if (node == null) {node = root;}
        if (node == null) {return 0;}
        return node.getLeafCount();
    }

    /**
     * Tests node1's ancestors from the bottom up, not node1 itself. isAncestorOf never matches the
     * root, so pairs that share only the root reach the final return.
     */
    public TreeNode findLCA(String node1name, String node2name) {
        TreeNode node1 = nodes.get(node1name);
        TreeNode node2 = nodes.get(node2name);
        if (node1 == null || node2 == null) {LOG.log(Level.WARNING, "Nonexisting node in call to findLCA"); return null;}
        while ((node1 = node1.getParent()) != null) {if (isAncestorOf(node2, node1)) {return node1;}}
        return root;
    }

    /**
     * Picks one leaf from each of the first two child subtrees, so the pair's common ancestor is
     * this node. The node must be registered and have at least two children.
     */
    public ArrayList<String> getDefiningLeafNames(TreeNode node) throws Exception {
        if (!(nodes.containsKey(node.getName())) || node.getChildren().size() < 2) {throw new Exception("getDefiningLeafNames: Unknown or invalid node: "+node.getName());}
        ArrayList<String> leafNames = new ArrayList<String>(2);
        leafNames.add(getAllLeaves(node.getChildren().get(0)).get(0).getName());
        leafNames.add(getAllLeaves(node.getChildren().get(1)).get(0).getName());
        return leafNames;
    }

    /**
     * Case-insensitive, and find() matches anywhere in the text. A node matching on both name and
     * description is added twice. An invalid pattern makes Pattern.compile throw.
     */
    public ArrayList<TreeNode> searchSequences(String regExpr) {
        //Search node names and descriptions
        Pattern pattern = Pattern.compile(regExpr, Pattern.CASE_INSENSITIVE);

        ArrayList<TreeNode> searchResults = new ArrayList<TreeNode>();
        for (TreeNode node : this.nodes.values()) {
            Matcher m = pattern.matcher(node.getName());
            if(m.find()) {searchResults.add(node);} //found a hit, add it
            if(!node.getDescr().equals(node.getName())) { //only search descr if it's not the same as name
                m = pattern.matcher(node.getDescr());
                if(m.find()) {searchResults.add(node);} //found a hit, add it
            }
        }

        //Condensed nodes are not shown so we have to convert the nodes found to their visible parents if they are not visible themselves
        ArrayList<TreeNode> searchResultsExtra = new ArrayList<TreeNode>();
        for (TreeNode node : searchResults) {
            TreeNode visibleNode = getVisibleNode(node);
            if (visibleNode == node) {continue;}
            
            //Add the visible node that stands in for the hidden hit
            if (visibleNode.getDescr().equals(visibleNode.getName())) {visibleNode.setDescr(regExpr);} //Add the search string as description
            searchResultsExtra.add(visibleNode);
        }

        searchResults.addAll(searchResultsExtra);
        return searchResults;
    }

    /**
     * Gives the lowest condensed node on the path to the root, which can be the node itself. The
     * root is never checked, so a condensed root is not returned.
     */
    public TreeNode getVisibleNode(TreeNode node) {

        //Walk up to root and see if a parent is condensed, if so we must return the visible node, otherwise return node
        TreeNode ancestor = node;
        while (ancestor.getParent() != null) {
            if (ancestor.isCondensed()) { return ancestor; } //We found an earlier parent which is condensed, so this is the one being shown
            ancestor = ancestor.getParent();
        }
        //We reached the root without encountering a condensed parent, so the original node is visible
        return node;
    }

    /**
     * The node needs both a parent and a grandparent. Its subtree leaves the node map, and every
     * mapping in it is moved to the nearest surviving node.
     */
    public void deleteNode(TreeNode node) throws Exception {
        if (node == null) {return;} //Silently ignore null nodes
        if (nodes.get(node.getName()) == null) {LOG.log(Level.WARNING, "Attempt to delete non-existing node {0}", node.getName()); return;}
        TreeNode parent = node.getParent();
        if (parent == null) {LOG.log(Level.WARNING,"Cannot delete: too close to root"); return;}
        TreeNode grandParent = parent.getParent();
        if (grandParent == null) {LOG.log(Level.WARNING,"Cannot delete: too close to root"); return;}

        //Delete node
        nodes.remove(node.getName());
        parent.removeChild(node);

        //Check if we need to remove the deleted node's parent as well
        TreeNode mappingReceiver = parent;
        // A parent left with one child is spliced out, and the lengths add up. For example, an
        // orphan at 0.2 under a parent at 0.3 ends up at 0.5 from the grandparent.
        if (parent.getChildren().size() == 1) {
            TreeNode orphan = parent.getChildren().get(0);
            grandParent.addChild(orphan);
            grandParent.removeChild(parent);
            orphan.setBranchLength(orphan.getBranchLength() + parent.getBranchLength()); //Adjust branch length accordingly
            nodes.remove(parent.getName());
            //If the parent has mappings, add these to whoever takes its place
            mappingReceiver = grandParent;
            if (parent.hasMappings(false)) {
                for (TreeNodeMappingElement tme : parent.getMappingHash().values()) {mappingReceiver.addMapping(tme);}
                // The receiver keeps its own mapping formatter if it has one. Otherwise it takes
                // the first one it receives.
                if(!mappingReceiver.hasMappingFormatter()) {mappingReceiver.setMappingFormatter(parent.getMappingFormatter());}
            }
        }

        //If the deleted node or its descendents have mappings, add these to whoever takes its place, and remove the descendents from global list
        if (node.hasMappings(false)) {
            for (TreeNodeMappingElement tme : node.getMappingHash().values()) {mappingReceiver.addMapping(tme);}
            if(!mappingReceiver.hasMappingFormatter()) {mappingReceiver.setMappingFormatter(node.getMappingFormatter());}
        }
        for (TreeNode deletedDescendent : node.getAllDescendents()) {
            if (deletedDescendent.hasMappings(false)) {
                for (TreeNodeMappingElement tme : deletedDescendent.getMappingHash().values()) {mappingReceiver.addMapping(tme);}
                if(!mappingReceiver.hasMappingFormatter()) {mappingReceiver.setMappingFormatter(deletedDescendent.getMappingFormatter());}
            }
            nodes.remove(deletedDescendent.getName());
        }

        sortNodes(root);
    }

    /**
     * Linear scan. If several nodes hold the mapping, which one is returned depends on HashMap
     * order.
     */
    public TreeNode getMappedNode(String name) {
        for (TreeNode node : nodes.values()) {
            if (node.hasMappings(false) && node.getMapping(name) != null) {return node;}
        }
        return null;
    }
    public String getRerootedToNode() {return rerootedToNodeName;}

    public void setRerootedToNodeName(String rerootedToNodeName) {
        this.rerootedToNodeName = rerootedToNodeName;
    }

    public Collection<TreeNode> getAllNodes() {return nodes.values();}

    /**
     * Check if a node is ancestor of another
     *
     * @param descendentName analyzed node
     * @param ancestorName suspected parent
     */
    public boolean isAncestorOf(String descendentName, String ancestorName) {
        TreeNode parent = nodes.get(ancestorName);
        if (parent == null) {LOG.log(Level.WARNING, "ancestor not present in tree: {0}",ancestorName); return false;}
        return isAncestorOf(descendentName,parent);
    }

    public boolean isAncestorOf(String descendentName, TreeNode parent) {
        TreeNode child = nodes.get(descendentName);
        if (child == null) {LOG.log(Level.WARNING, "descendent not present in tree: {0}",descendentName); return false;}
        return isAncestorOf(child,parent);
    }

    /**
     * A node counts as its own ancestor. The loop stops before testing the root, so the root is
     * never reported as an ancestor.
     */
    public boolean isAncestorOf(TreeNode child, TreeNode parent) {
        while (child.getParent() != null) {
            if (child == parent) {return true;}
            child = child.getParent();
        }
        return false;
    }

    /**
     * Get all nodes from the root to the specified node
     *
     * @param node The node to end the walk at
     * @return An ArrayList containing the nodes from root to node
     */
    private ArrayList<TreeNode> getPathFromRoot(TreeNode node)
    {
        ArrayList<TreeNode> path = new ArrayList<TreeNode>();
        while (node != null) {path.add(node);node = node.getParent();}
        Collections.reverse(path);
        return path;
    }

    /**
     * Set the root of the tree. Must be used before reroot
     * @param root
     */
    public void setRoot(TreeNode root) {
        this.root = root;
    }

    /**
     * Reroot the tree at the specified node. If the node is a leaf, its parent is used instead.
     *
     * @param node the node to reroot the tree at
     */
    public final void reroot(TreeNode node) throws Exception {
        if (node == null) {Utils.LOG.log(Level.WARNING, "Tree {0} No node provided to reroot", this.name);return;}
        if (node.isLeaf()) {
            LOG.log(LOG_LEVEL, "rerooting at leaf, using parent instead");
            node = node.getParent();
        }
        if (node.getParent() == root || node == root) {
            LOG.log(LOG_LEVEL, "node is already root, skipping reroot");
            return;
        }

        TreeNodeFormatter oldFormatter = root.getFormatter(); // Hang on to this, it should be kept on the reroot
        TreeNodeFormatter oldMappingFormatter = root.getMappingFormatter(); // Hang on to this, it should be kept on the reroot
        root.setFormatter(null); // * Clean up, set formatter and mapping formatter for the old root
        root.setMappingFormatter(null); // * to null to avoid any problems removing other formatters later on

        // A two-child root is dissolved: the second child hangs under the first with the lengths
        // summed, e.g. 0.3 and 0.4 give 0.7, so their distance is kept.
        if (root.getChildCount() == 2) {
            // Problem: if the tree root has two children, it cannot become the node's parent, remove it
            TreeNode n1 = root.getChildren().get(0);
            TreeNode n2 = root.getChildren().get(1);
            LOG.log(LOG_LEVEL, "removing old artificial root, resetting root");
            root.removeChild(n1);
            n1.addChild(n2);
            n2.setBranchLength(n2.getBranchLength() + n1.getBranchLength()); // Adjust n2 to stay the same
            n1.setBranchLength(0);
            nodes.remove(root.getName());
            root = n1;
        }
        
        // Walk from the root to the node
        ArrayList<TreeNode> pathFromRoot = getPathFromRoot(node);
        TreeNode current = null;
        // Each edge on the path is flipped. The old parent takes the child's branch length and
        // bootstrap because those belong to the edge, which now points the other way.
        for (int i = 0; i < pathFromRoot.size() - 1; i++) {
            current = pathFromRoot.get(i);
            TreeNode next = pathFromRoot.get(i + 1);
            // Current takes over the branch length and bootstrap of next, then becomes its child
            current.setBranchLength(next.getBranchLength());
            current.setBootstrapValue(next.getBootstrapValue());
            current.removeChild(next);
            next.addChild(current);
        }

        // Set all the parameters of the new root node
        node.setBranchLength(0);
        node.setBootstrapValue(1);
        node.setParent(null);
        root = node;
        
        // Now add an artificial root
        TreeNode newRoot = new TreeNode("aroot");
        this.nodes.put(newRoot.getName(), newRoot);
        newRoot.addChild(root);
        newRoot.addChild(root.removeChild(current));
        newRoot.setBootstrapValue(1);
        current.setBranchLength(current.getBranchLength() / 2);
        root.setBranchLength(current.getBranchLength());
        root = newRoot;
        rerootedToNodeName = node.getName();
        
        //add root formatter back
        root.setFormatter(oldFormatter);
        root.setMappingFormatter(oldMappingFormatter);
        TreeNode N1 = root.getChildren().get(0);
        TreeNode N2 = root.getChildren().get(1);

        this.sortNodes();
        beautifyRootBranchLengths(); // Adjust the artifical root's immediate children's branch lengths with respect to their distance to the most distal leaf
    }

    /**
     * Children are processed first, so collapses happen bottom-up. Only internal children with a
     * bootstrap in [0, threshold) are collapsed, and the root and its children are never
     * collapsed.
     */
    protected void multifurcate(TreeNode node, double threshold) {

        if (node == null) {node = root;}

        //Depth first; process all children and their descendents first
        for (TreeNode child : node.getChildren()) {multifurcate(child,threshold);}

        //Eligible for multifurcation? Don't touch the root or its immediate children
        if (node == root || node.getParent() == root) {return;}

        //Repeatedly, on finding a low-bootstrap child:
        //  share the child's branch length among the child's children and this node
        //  remove the original child
        //  start over (children list changed, can no longer iterate it)
        boolean multifurcationCreated = true;
        while (multifurcationCreated) {
            TreeNode problem = null;
            multifurcationCreated = false;
            // After each change the children list is different, so the scan restarts.
            // Grandchildren moved up are then tested as well.
            for (TreeNode child : node.getChildren()) {
                if (!child.isLeaf() && child.getBootstrapValue() >= 0 && child.getBootstrapValue() < threshold) {problem = child; multifurcationCreated = true; break;}
            }
            if (multifurcationCreated) {
                node.getChildren().remove(problem);
                nodes.remove(problem.getName());
                ArrayList<TreeNode> orphans = problem.getChildren();
                // For example, a collapsed branch of 0.3 with 2 children gives 0.1 to each child
                // and 0.1 to this node.
                int inheritors = orphans.size() + 1; // Include original node in the count so it scales down correctly
                double inheritance = problem.getBranchLength() / inheritors;
                for (TreeNode orphan : orphans) {
                    orphan.setBranchLength(orphan.getBranchLength() + inheritance);
                    node.getChildren().add(orphan);orphan.setParent(node);
                }
                node.setBranchLength(node.getBranchLength() + inheritance); //the node itself also receives a share
            }
        }
    }

    /**
     * Shift branch lengths of the two immediate children of the root to account for distance to leaves
     *
     */
    protected void beautifyRootBranchLengths()
    {
        if (root.getChildren().size() > 2) {
            LOG.log(Level.WARNING, "warning: could not clean up root branch lengths (> 2 children)");
            return;
        }
        if (root.getChildren().size() < 2) {
            LOG.log(Level.WARNING, "warning: could not clean up root branch lengths (< 2 children)");
            return;
        }

        TreeNode N1 = root.getChildren().get(0);
        TreeNode N2 = root.getChildren().get(1);

        //For both children, get the shortest and longest distance from the child to its leaves in terms of branch length
        double[] lengthsN1 = N1.getShortestAndLongestDistanceToLeaf();
        double[] lengthsN2 = N2.getShortestAndLongestDistanceToLeaf();

        double difference = lengthsN2[1]-lengthsN1[1];
        double branchLengthAvailable = N1.getBranchLength() + N2.getBranchLength();

        // For example, with 1.0 available and deepest leaves at 0.6 under N1 and 0.2 under N2, N1
        // gets 0.3 and N2 gets 0.7, both reaching 0.9. A gap over 90% of the available length uses
        // fixed fractions instead.
        if (difference < 0) { //N1 is further from its most distal leaf than N2
            if (Math.abs(difference) > branchLengthAvailable * 0.9) {
                N1.setBranchLength(0.10 * branchLengthAvailable);
                N2.setBranchLength(0.90 * branchLengthAvailable);
            } else {
                N1.setBranchLength((difference + branchLengthAvailable)/2);
                N2.setBranchLength((branchLengthAvailable - difference)/2);
            }
        } else { //N2 is at least as far from its most distal leaf as N1
            if (Math.abs(difference) > branchLengthAvailable*0.9) {
                N1.setBranchLength(0.90 * branchLengthAvailable);
                N2.setBranchLength(0.10 * branchLengthAvailable);
            } else {
                N1.setBranchLength((difference + branchLengthAvailable) / 2);
                N2.setBranchLength((branchLengthAvailable - difference) / 2);
            }
        }
    }

    /**
     * Pre-order walk of the tree recursively and call sortNodes on each node
     *
     */
    public void sortNodes()
    {
        sortNodes(root);
    }

    /**
     * Larger subtrees come first. Collections.sort is stable, so ties keep their current order.
     */
    private void sortNodes(TreeNode node)
    {
        //make sure the larger subtree is always on the left hand side
        if (!node.isLeaf()) {Collections.sort(node.getChildren(), getChildCountSorter());}
        for (TreeNode child : node.getChildren()) {sortNodes(child);}
    }

    public void swapNodes(TreeNode node) {
        // Only two-child nodes are swapped, and the order set here lasts only until the next
        // sortNodes.
        if (node.getChildCount() == 2) {
            TreeNode N1 = node.getChildren().get(0);
            TreeNode N2 = node.getChildren().get(1);
            node.getChildren().clear();
            node.getChildren().add(N2);
            node.getChildren().add(N1);
        }
    }

    /**
     * Sorts branches based on the number of descending leaf nodes
     *
     * @return The sorter
     */
    private Comparator<TreeNode> getChildCountSorter()
    {
        // Descending leaf count, so the subtree with more leaves comes first.
        return new Comparator<TreeNode>() {

            /**
             * Node that has more leaf nodes should be first in list
             */
            @Override
            public int compare(TreeNode child1, TreeNode child2) {
                int w1 = child1.getLeafCount();
                int w2 = child2.getLeafCount();
                if (w1 > w2) {return -1;}
                if (w2 > w1) {return 1;}
                return 0;
            }
        };
    }
}
