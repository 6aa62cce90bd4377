/*
 * Carries a set of integer change flags saying which parts of a GuiContext changed, together with
 * that context and, optionally, the Swing component that raised the change. Receivers test the
 * flags through the boolean query methods. Most queries also return true for the ALL_CHANGE
 * wildcard, but contigsChange, taxonRankChange, treeChange and popupReady need their own flag.
 * More flags can be added to the event after it is built.
 */
package org.ralrilin.gui;

import java.util.HashSet;

import javax.swing.JComponent;

/**
 This event will be published when some of the data in the context changed and
 it will cause the components to be reloaded/redrawn/...

 There are several types of events, e.g.:
 - PROJECT_CHANGE --> means that selected project has changed and anything can have changed now
 - BIN_CHANGE --> means that selected bins have changed
 */
public class GuiContextEvent {
    /**
     * Each flag has its own code from 0x01 to 0x12, so a set of them can name several changes in
     * one event.
     */
    public static final int PROJECT_CHANGE              = 0x01;
    public static final int SAMPLE_CHANGE               = 0x02;
    public static final int BIN_CHANGE                  = 0x03;
    public static final int BINSET_CHANGE               = 0x04;
    public static final int TREE_CHANGE                 = 0x05;
    public static final int CONTIGS_CHANGE              = 0x06;    // viewer of bin contig sets
    public static final int TAXON_RANK_CHANGE           = 0x07;
    public static final int GENE_CHANGE                 = 0x08;    // what set of genes to use is changed
    public static final int POPUP_READY                 = 0x09;
    public static final int LITTLE_CHANGE               = 0x0A;
    public static final int GENE_PROFILE_CHANGE         = 0x0B;    // gene profile settings changed
    public static final int GENE_PROFILE_DB_CHANGE      = 0x0C;    // gene profile data in the database changed
    public static final int GENE_PROFILE_LOAD           = 0x0D;    // gene profiles were (re)loaded

    public static final int TREE_ADDED                  = 0x0E;    // a new custom phylogeny was added
    public static final int MODULE_CHANGE               = 0x0F;    // (names of) modules changed
    public static final int READSET_CHANGE              = 0x10;
    public static final int MODULE_STRUCTURE_CHANGE     = 0x11;
    public static final int READSET2_CHANGE              = 0x12;
    /**
     * ALL_CHANGE is -1, outside the range of the other codes, and works as a wildcard that most
     * queries accept.
     */
    public static final int ALL_CHANGE                   = -1;

    /**
     * A set is used, so passing a flag twice has the same effect as passing it once.
     */
    private final HashSet<Integer> flags;

    private final GuiContext context;
    private final JComponent source;

    public GuiContextEvent(GuiContext parent, int... flags){
        this.flags = new HashSet<Integer>();
        // Calling with an explicitly null array leaves the set empty, so noChange() then returns
        // true.
        if (flags != null) for (int f : flags) this.flags.add(f);
        this.context = parent;
        // Events built with this constructor always return null from getSource().
        this.source = null;
    }

    public GuiContextEvent(GuiContext parent, JComponent source, int... flags){
        this.flags = new HashSet<Integer>();
        if (flags != null) for (int f : flags) this.flags.add(f);
        this.context = parent;
        this.source = source;
    }

    @Override
    public String toString(){
        StringBuilder b = new StringBuilder("GuiContextEvent: ");
        // Codes print in decimal, each followed by a space, in the set's iteration order. For
        // example, BIN_CHANGE alone gives "GuiContextEvent: 3 ".
        for (int f : this.flags) b.append(f).append(" ");
        return b.toString();
    }

    /**
     * This changes the event itself, so any query made after this call sees the new flag.
     */
    public void addFlag(int flag){
        this.flags.add(flag);
    }

    public GuiContext getParent(){
        return this.context;
    }

    public JComponent getSource(){
        return this.source;
    }

    /**
     * True only when no flag is set at all; an event holding only ALL_CHANGE is not "no change".
     */
    public boolean noChange(){
        return flags.isEmpty();
    }

    public boolean allChange(){
        return flags.contains(ALL_CHANGE);
    }

    public boolean contigsChange(){
        return flags.contains(CONTIGS_CHANGE);
    }

    public boolean sampleChange(){
        return flags.contains(SAMPLE_CHANGE) || flags.contains(ALL_CHANGE);
    }

    public boolean readsetChange(){
        return flags.contains(READSET_CHANGE) || flags.contains(ALL_CHANGE);
    }

    public boolean readset2Change(){
        return flags.contains(READSET2_CHANGE) || flags.contains(ALL_CHANGE);
    }

    public boolean projectChange(){
        return flags.contains(PROJECT_CHANGE) || flags.contains(ALL_CHANGE);
    }

    public boolean binChange(){
        return flags.contains(BIN_CHANGE) || flags.contains(ALL_CHANGE);
    }

    public boolean taxonRankChange(){
        return flags.contains(TAXON_RANK_CHANGE);
    }

    public boolean treeChange(){
        // Unlike treeAdded, this ignores ALL_CHANGE, so only an explicit TREE_CHANGE flag makes it
        // true.
        return flags.contains(TREE_CHANGE);
    }

    public boolean treeAdded(){
        return flags.contains(TREE_ADDED) || flags.contains(ALL_CHANGE);
    }

    public boolean binsetChange(){
        return flags.contains(BINSET_CHANGE) || flags.contains(ALL_CHANGE);
    }

    public boolean geneChange(){
        return flags.contains(GENE_CHANGE) || flags.contains(ALL_CHANGE);
    }

    public boolean geneProfileChange(){
        // A GENE_PROFILE_LOAD flag makes this query, geneProfileDBchange and geneProfilesReload
        // all return true.
        return flags.contains(GENE_PROFILE_CHANGE) || flags.contains(GENE_PROFILE_LOAD) || flags.contains(ALL_CHANGE);
    }

    public boolean geneProfileDBchange(){
        return flags.contains(GENE_PROFILE_LOAD) || flags.contains(GENE_PROFILE_DB_CHANGE) || flags.contains(ALL_CHANGE);
    }

    public boolean geneProfilesReload(){
        return flags.contains(GENE_PROFILE_LOAD) || flags.contains(ALL_CHANGE);
    }

    public boolean moduleChange(){
        // MODULE_STRUCTURE_CHANGE makes this true as well, but MODULE_CHANGE alone does not make
        // moduleStructureChange true.
        return flags.contains(MODULE_CHANGE) || flags.contains(MODULE_STRUCTURE_CHANGE) || flags.contains(ALL_CHANGE);
    }

    public boolean moduleStructureChange(){
        return flags.contains(MODULE_STRUCTURE_CHANGE) || flags.contains(ALL_CHANGE);
    }

    public boolean popupReady(){
        // Not satisfied by ALL_CHANGE; only an explicit POPUP_READY flag makes this true.
        return flags.contains(POPUP_READY);
    }

}
