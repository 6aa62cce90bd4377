package org.ralrilin.project;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.ralrilin.data.binner.Bin;
import org.ralrilin.data.binner.BinSet;
import org.ralrilin.data.sequence.AnnotatedContig;
import org.ralrilin.data.taxon.Taxon;

/**
 * sample consisting of a assembly of contigs, bins, annotations for bins and
 * contigs
 */
public class Sample {

    /**
     * Ids are indices into binsets: ids 2 to 6 hold the per-rank taxonomy binsets created in the
     * constructor's default branch.
     */
    public static final int BINSET_ID_UNBINNED = 0;
    public static final int BINSET_ID_AUTOBINS = 1;
    public static final int BINSET_ID_SHORTLIST = 7;
    public static final int BINSET_ID_VOLATILE = 8;
    public static final int BINSET_COUNT = 9;

    private final File contigFile;
    private int averageReadLength;
    private final ArrayList<AnnotatedContig> contigs;
    private final HashMap<String, AnnotatedContig> contigHash;
    private final BinSet[] binsets;
    private final ArrayList<Long> totalNTsequenced;
    private Color color;

    public Sample(File contigSourceFile) throws Exception {
        this.contigFile = contigSourceFile;
        // Default of 100 until a real value is set.
        this.averageReadLength = 100;
        this.contigs = new ArrayList<>();
        this.contigHash = new HashMap<>();
        this.binsets = new BinSet[BINSET_COUNT];

        // Every slot from 0 to BINSET_COUNT-1 is filled, so getBinSet never returns null for a
        // valid id.
        for (int i = 0; i < BINSET_COUNT; i++) {
            switch (i) {
                case BINSET_ID_UNBINNED:
                    this.binsets[i] = new BinSet(this, "Unbinned", false, false, i);
                    break;
                case BINSET_ID_AUTOBINS:
                    this.binsets[i] = new BinSet(this, "Bins", false, false, i);
                    break;
                case BINSET_ID_SHORTLIST:
                    this.binsets[i] = new BinSet(this, "Shortlist", true, false, i);
                    break;
                case BINSET_ID_VOLATILE:
                    this.binsets[i] = new BinSet(this, "Volatile", true, false, i);
                    // create a default volatile bin...
                    this.binsets[i].spawnBin("Contour selection");
                    break;
                default:
                    // one binset per taxonomic rank
                    this.binsets[i] = new BinSet(this, "blastx_" + Taxon.RANK_NAMES[i], false, true, i);
                    break;
            }
        }
        this.totalNTsequenced = new ArrayList<>();
    }

    public String getName() {
        return this.contigFile.getName();
    }

    /**
     * @return the contigfile
     */
    public File getContigFile() {
        return contigFile;
    }

    /**
     * Valid ids are 0 to BINSET_COUNT-1; other values throw ArrayIndexOutOfBoundsException.
     */
    public BinSet getBinSet(int id) {
        return this.binsets[id];
    }

    /**
     * Taxon bin sets stand from phylum to genus; a rank above or below gives the nearest of them.
     */
    public BinSet getTaxonBinSet(int rank) {
        return this.binsets[Math.max(Taxon.PHYLUM, Math.min(Taxon.GENUS, rank))];
    }

    /**
     * @return the averageReadLength
     */
    public int getAverageReadLength() {
        return averageReadLength;
    }

    /**
     * @param averageReadLength
     */
    public void setAverageReadLength(int averageReadLength) {
        this.averageReadLength = averageReadLength;
    }

    public Color getColor() {
        if (this.color == null) {
            // Setting the color back to null restores this default.
            return Color.DARK_GRAY;
        }
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    /**
     * @return the contigs
     */
    public ArrayList<AnnotatedContig> getContigs() {
        return contigs;
    }

    /**
     * @return the binsets
     */
    public BinSet[] getBinsets() {
        return binsets;
    }

    /**
     * @return the contigHash
     */
    public HashMap<String, AnnotatedContig> getContigHash() {
        return contigHash;
    }

    /**
     * contig iterator to iterate over all contigs of a bin...
     *
     * @param bin
     * @return iterator
     */
    public Iterator<AnnotatedContig> getContigIterator(final Bin bin) {
        // The iterator walks the live contig list in order, without a copy.
        return new Iterator<AnnotatedContig>() {
            private int currentIndex = -1;

            @Override
            public boolean hasNext() {
                // hasNext() does the advancing, so it must be called exactly once before each
                // next(): a second call skips a match, and next() before the first hasNext() asks
                // for index -1.
                for (int i = currentIndex + 1; i < contigs.size(); i++) {
                    if (contigs.get(i).isBinnedTo(bin)) {
                        currentIndex = i;
                        return true;
                    }
                }
                // Once exhausted, every later hasNext() stays false.
                currentIndex = contigs.size(); // make sure further search returns false
                return false;
            }

            @Override
            public AnnotatedContig next() {
                return contigs.get(currentIndex);
            }
        };
    }

    /**
     * get shortlist
     *
     * @return
     */
    public BinSet getShortlist() {
        return this.binsets[BINSET_ID_SHORTLIST];
    }

    /**
     * get "UNBINNED" bin
     *
     * @return
     */
    public Bin getBinWithUnbinnedContigs() {
        return this.binsets[BINSET_ID_UNBINNED].getUnbinned();
    }

    /**
     * get "UNBINNED" binset
     *
     * @return
     */
    public BinSet getBinsetForUnbinnedContigs() {
        return this.binsets[BINSET_ID_UNBINNED];
    }

    /**
     * get "VOLATILE" binset
     *
     * @return
     */
    public BinSet getVolatileBinset() {
        return this.binsets[BINSET_ID_VOLATILE];
    }

    /**
     * get "VOLATILE" bin
     *
     * @return
     */
    public Bin getVolatileBin() {
        // The constructor guarantees this bin exists; it throws only if index 0 is removed from
        // the volatile binset.
        return this.binsets[BINSET_ID_VOLATILE].getBins().get(0);
    }

    public BinSet getAutoBinSet() {
        return this.binsets[BINSET_ID_AUTOBINS];
    }

    /**
     * @return the totalNTsequenced
     */
    public ArrayList<Long> getTotalNTsequenced() {
        return totalNTsequenced;
    }

    /**
     * getBin with given name
     *
     * @param binName the bin name (non-null)
     * @return the bin or null if not found
     */
    public Bin getBinByName(String binName) {
        // Binsets are searched in id order and the first bin with that name wins, so a name found
        // in the unbinned set hides the same name in later sets.
        for (BinSet set : this.binsets) {
            Bin b = set.getBinByName(binName);
            if (b != null) {
                return b;
            }
        }
        return null;
    }

}
