/*
 * Holds one clustered sequence's name, length, description and identity, with a comparator
 * ordering members by identity, highest first, equal values comparing as 0.
 */
package org.ralrilin.external;

import java.util.Comparator;

public class ClusterMember
{
    public String name;
    public int length;
    public String descr;
    public double identity;

    public ClusterMember(String name, int length)
    {
	this.name = name;
	this.length = length;
    }

    public static Comparator<ClusterMember> identitySorter()
    {
	return new Comparator<ClusterMember>()
	{
	    @Override
	    public int compare(ClusterMember cm1, ClusterMember cm2)
	    {
		if (cm1.identity > cm2.identity)
		{
		    return -1;
		} else if (cm2.identity > cm1.identity)
		{
		    return 1;
		} else
		{
		    return 0;
		}
	    }
	};
    }
}
