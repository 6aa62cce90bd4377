/*
 * Plain data holder with three public fields and no behaviour.
 */
package org.ralrilin.data.sequence;

public class GeneNCBIinfo {

    public String id;
    public String descr;
    public int pubmedID;
}
