package org.ralrilin.data.sequence;

import org.ralrilin.utils.NodeWithAttributes;

/**
 * An annotated nucleotide sequence (e.g. a GenBank record): its own attributes describe the
 * record, and its children are the AnnotatedGene features on it. It is the top of its tree, so it
 * has no parent.
 */
public class AnnotatedNucleotideSequence extends NodeWithAttributes {

	public AnnotatedNucleotideSequence(String name) {
		super(name, null);
	}

}
