package org.ralrilin.data.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.ralrilin.external.BlastHit;
import org.ralrilin.external.BlastResult;

/**
 * Trees read from Newick text, rerooted as "Reroot here" does, and the distance matrix of
 * all-against-all hits.
 */
public class PhylogeneticTreeTest {

	static PhylogeneticTree parse(String newick) throws Exception {
		PhylogeneticTree tree = new PhylogeneticTree();
		tree.setNewick(newick);
		new PhylogeneticTreeFactory(null).parseNewick(tree);
		return tree;
	}

	@Test
	public void aGroupLabelDescribesTheGroupAndTheNextSiblingStaysBesideIt() throws Exception {
		PhylogeneticTree tree = parse("((a:0.1,b:0.2)x:0.3,c:0.4);");
		TreeNode group = tree.getNode("node_1");
		assertEquals(2, group.getChildCount());
		assertEquals("x", group.getDescr());
		assertEquals(List.of(group, tree.getNode("c")), tree.getRoot().getChildren());
		assertEquals(3, tree.getLeafCount());
	}

	/** The depth of the deepest leaf under the root child, the child's own branch included. */
	static double depth(TreeNode child) {
		return child.getBranchLength() + child.getShortestAndLongestDistanceToLeaf()[1];
	}

	@Test
	public void rerootKeepsTheNodesAndLevelsTheRootBranches() throws Exception {
		// a root of two children is dissolved: the other nodes stay findable by name
		PhylogeneticTree tree = parse("((a:0.1,b:0.2)0.9:0.3,(c:0.1,(d:0.1,e:0.1)0.8:0.2)0.7:0.4);");
		tree.reroot(tree.getNode("node_3"));
		assertSame(tree.getNode("a").getParent(), tree.getNode("node_1"));
		assertNull(tree.getNode("root"), "the old root is gone");

		// the second root child (c, d) is the deeper one: the branches level both at 0.6
		tree = parse("(a:0.2,b:0.2,(e:0.1,(c:0.5,d:0.5)0.9:0.4)0.9:0.1);");
		tree.reroot(tree.getNode("node_2"));
		ArrayList<TreeNode> children = tree.getRoot().getChildren();
		assertEquals(0.6, depth(children.get(0)), 1e-9);
		assertEquals(0.6, depth(children.get(1)), 1e-9);

		// too deep to level: the shallower first child takes 90 % of the root branch length
		tree = parse("(a:0.2,b:0.2,(e:0.1,(c:0.5,d:0.5)0.9:0.2)0.9:0.1);");
		tree.reroot(tree.getNode("node_2"));
		children = tree.getRoot().getChildren();
		assertEquals(0.18, children.get(0).getBranchLength(), 1e-9);
		assertEquals(0.02, children.get(1).getBranchLength(), 1e-9);
	}

	static BlastResult result(String query, String... hits) {
		BlastResult r = new BlastResult();
		r.setQueryID(query);
		for (String name : hits) {
			BlastHit h = new BlastHit();
			h.setHitID(name);
			h.setPercentID(90);
			h.setAlignedLength(100);
			r.getHits().add(h);
		}
		return r;
	}

	@Test
	public void distanceMatrixHasOneRowPerSequence() {
		DistanceMatrix matrix = new DistanceMatrix();
		ArrayList<BlastResult> results = new ArrayList<>();
		results.add(result("s1", "s1", "s2", "s3"));
		results.add(result("s2", "s2", "s1", "s3"));
		results.add(result("s3", "s3", "s1", "s2"));
		matrix.initFromPairwiseBlastHits(results);
		assertEquals(List.of("s1", "s2", "s3"), matrix.getSeqNames());
		assertEquals(3, matrix.identities().length);
		assertEquals(90, matrix.identities()[1][2]);
	}
}
