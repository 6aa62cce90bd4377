package org.ralrilin.data.taxon;

/**
 * Anything that points to a Taxon with a score for that assignment: a Taxon is its own owner,
 * a TaxonLinker links a taxon to hit statistics.
 */
public interface TaxonOwner {

	public double getScore();

	public Taxon getTaxon();

}
