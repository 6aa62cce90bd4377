/*
 * Holds one sequence cluster as an id plus a member list. It also supplies comparators that order
 * clusters and members, and a scoring routine that picks a representative member name.
 */
package org.ralrilin.external;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.regex.Pattern;

import org.ralrilin.utils.Utils;

public class Cluster
{
    /**
     * Package-visible and replaceable through setMembers; size treats a null list as empty.
     */
    ArrayList<ClusterMember> members = new ArrayList<>();
    int id;

    public Cluster()
    {

    }

    public int getId()
    {
	return id;
    }

    public void setId(int id)
    {
	this.id = id;
    }

    public ArrayList<String> getMemberNames()
    {
	ArrayList<String> names = new ArrayList<>();

	for (ClusterMember cm : members)
	{
	    names.add(cm.name);
	}

	return names;
    }

    public ArrayList<ClusterMember> getMembers()
    {
	return members;
    }

    public void setMembers(ArrayList<ClusterMember> members)
    {
	this.members = members;
    }

    public ClusterMember getMemberByName(String name)
    {
	if (name == null)
	{
	    return null;
	}

	for (ClusterMember cm : members)
	{
	    if (name.equals(cm.name))
	    {
		return cm;
	    }
	}

	return null;
    }

    public int size()
    {
	if (members == null)
	{
	    return 0;
	}

	return members.size();
    }

    /**
     * Orders clusters largest first; equal sizes compare as 0, so a stable sort such as
     * Collections.sort keeps their input order.
     */
    public static Comparator<Cluster> clusterSorter()
    {
	return new Comparator<Cluster>()
	{
	    @Override
	    public int compare(Cluster c1, Cluster c2)
	    {
		if (c1.size() > c2.size())
		{
		    return -1;
		} else if (c1.size() < c2.size())
		{
		    return 1;
		} else
		{
		    return 0;
		}
	    }
	};
    }

    /**
     * Orders members by length, longest first.
     */
    public static Comparator<ClusterMember> clusterMemberSorter()
    {
	return new Comparator<ClusterMember>()
	{
	    @Override
	    public int compare(ClusterMember cm1, ClusterMember cm2)
	    {
		if (cm1.length > cm2.length)
		{
		    return -1;
		} else if (cm1.length < cm2.length)
		{
		    return 1;
		} else
		{
		    return 0;
		}
	    }
	};
    }

    /**
     * Each member scores one point per matching pair of ";"-separated terms shared with each other
     * member. It gets 2 more when its last term does not match Utils.P_UNCULTURED, and 1 more when
     * it is longer than the current best. The strictly highest score wins, so ties keep the
     * earlier member. Example: A (length 1400) shares 2 terms with B and scores 2+2+1=5; B (length
     * 1500) shares the same 2, and if the pattern matches its last term it scores 2+1=3, so A is
     * returned. An empty member list returns null.
     */
    public static String findBestClusterRepresentative(Cluster c)
    {
	Pattern pUncultured = Utils.P_UNCULTURED;
	int bestIDcount = 0;
	int bestLength = 0;
	String bestID = null;

	for (ClusterMember cm1 : c.getMembers())
	{
	    String words[] = cm1.descr.split(";");
	    int idCount = 0;

	    // score by taxonomy terms shared with the other members
	    for (ClusterMember cm2 : c.getMembers())
	    {
		if (cm1 == cm2)
		{
		    continue;
		}

		String cm2words[] = cm2.descr.split(";");

		for (String w1 : words)
		{
		    for (String w2 : cm2words)
		    {
			if (w1.equals(w2))
			{
			    idCount++;
			}
		    }
		}
	    }

	    if (!pUncultured.matcher(words[words.length - 1]).find())
	    {
		idCount += 2;
	    }

	    if (cm1.length > bestLength)
	    {
		idCount += 1;
	    }

	    if (idCount > bestIDcount)
	    {
		bestIDcount = idCount;
		bestID = cm1.name;
		bestLength = cm1.length;
	    }
	}

	return bestID;
    }
}
