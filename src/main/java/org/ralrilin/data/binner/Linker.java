package org.ralrilin.data.binner;

import java.util.ArrayList;

import org.ralrilin.data.sequence.AnnotatedContig;

/**
 * Link between two contigs, with accumulating flag bits and up to ten merged hit ranges.
 */
public class Linker
{
	public static final int	FLAG_PAIRED			= 0b1;
	public static final int	FLAG_UNPAIRED		= 0b10;

	int flags = 0;
	private final AnnotatedContig contig1;
	private final AnnotatedContig contig2;
	private final int overlap;
	private final ArrayList<Hit> hits;
	private boolean isComplete = false;

	public Linker(AnnotatedContig contig1, AnnotatedContig contig2)
	{
		this.contig1 = contig1;
		this.contig2 = contig2;
		this.overlap = 0;
		this.hits = new ArrayList<>();
	}

	public AnnotatedContig getContig1()
	{
		return this.contig1;
	}

	public AnnotatedContig getContig2()
	{
		return this.contig2;
	}

	public void addFlag(int flag)
	{
		flags = flags | flag;
	}

	public int getFlags()
	{
		return flags;
	}

	/**
	 * Always 0: the field is final and set only in the constructor. computeOverlap gives the
	 * summed hit length.
	 */
	public float getOverlap()
	{
		return this.overlap;
	}

	/*
	 * Records a hit range, merging it into overlapping hits. Stops collecting
	 * once ten hits are stored or the covered length exceeds the threshold.
	 */
	public void addHit(int start, int end, int threshold)
	{
		if (isComplete)
		{
			return;
		}
		if (hits.size() >= 10)
		{
			return;
		}

		// Summed before the new range is stored, so a range added as a new hit only counts from
		// the next call. Ranges that merely touch, end equal to start, stay separate.
		int overlap = 0;
		boolean alreadyAdded = false;
		for (Hit hit : hits)
		{
			if (start >= hit.start && end <= hit.end)
			{	// current hit within another hit, and we don't care about it
				return;
			}
			// A range spanning two hits widens both, and the two are not merged with each other,
			// so their shared part is counted twice.
			if (start < hit.end && end > hit.start)
			{ // new and hit overlap
				hit.start = Math.min(hit.start, start);
				hit.end = Math.max(hit.end, end);
				alreadyAdded = true;
			}
			overlap += hit.end - hit.start;
		}
		if (!alreadyAdded) {
			hits.add(new Hit(start, end));
		}
		// Going strictly above the threshold marks the linker complete, and later hits are
		// ignored.
		if (overlap > threshold) {
			isComplete = true;
		}
	}

	public int computeOverlap()
	{
		int overlap = 0;
		for (Hit hit : hits)
		{
			overlap += (hit.end - hit.start);
		}
		return(overlap);
	}

	public class Hit
	{
		int start, end;

		public Hit(int start, int end)
		{
			this.start = start;
			this.end = end;
		}
	}
}
