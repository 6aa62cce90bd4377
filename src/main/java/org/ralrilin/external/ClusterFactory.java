/*
 * Runs uclust to cluster or classify FASTA sequences and parses its tab-separated .uc output into
 * Cluster objects. reduceFastaFileWithUClust chains these steps: it clusters the input, reads the
 * .uc file, chooses one member name per cluster, then copies only those sequences to the output
 * FASTA file.
 */
package org.ralrilin.external;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import org.ralrilin.data.sequence.FastaFactory;
import org.ralrilin.data.sequence.FastaSeq;
import org.ralrilin.modules.ModuleRunner;
import org.ralrilin.utils.Utils;

public class ClusterFactory extends Factory
{
    public ClusterFactory(ModuleRunner runner)
    {
	super(runner);
    }

    @Override
    public boolean checkExternal() throws Exception
    {
	return runner.checkExternal(runner.makeCmd(
	    runner.makeExec("pathToUClust", "uclust"), "-h"),
	    "Usage", false);
    }

    public void runUclustClustering(File inputFile, File outputFile, double fractionID) throws Exception
    {
	// The identity fraction is formatted with Locale.US and two decimals, so 0.97 is passed as
	// "0.97" whatever decimal separator the default locale uses.
	Process p = runner.buildProcess(runner.makeCmd(
	    runner.makeExec("pathToUClust", "uclust"), "--input", inputFile.getAbsolutePath(), "--uc", outputFile.getAbsolutePath(), "--id", String.format(Locale.US, "%.2f", fractionID), "--usersort"), true);

	p.waitFor();
    }

    public void runUclustClassifier(File inputFile, File dbFile, File outputFile, double fractionID) throws Exception
    {
	Process p = runner.buildProcess(runner.makeCmd(
	    runner.makeExec("pathToUClust", "uclust"), "--query", inputFile.getAbsolutePath(), "--db", dbFile.getAbsolutePath(), "--uc", outputFile.getAbsolutePath(), "--id", String.format(Locale.US, "%.2f", fractionID), "--usersort"), true);

	p.waitFor();
    }

    public void convertUClustToFasta(File uclustFile, File fastaInputFile, File fastaOutputFile) throws Exception
    {
	Process p = runner.buildProcess(runner.makeCmd(
	    runner.makeExec("pathToUClust", "uclust"), "--uc2fasta", uclustFile.getAbsolutePath(), "--input", fastaInputFile.getAbsolutePath(), "--output", fastaOutputFile.getAbsolutePath(), "--types", "S"), true);

	p.waitFor();
    }

    /**
     * Columns used: 0 record type, 1 cluster id, 2 length, 3 identity for H records, 8 the label.
     * Lines starting with "#" or with fewer than 9 fields are skipped.
     */
    public static ArrayList<Cluster> readFile(File file) throws Exception
    {
	ArrayList<Cluster> clusters = new ArrayList<>();
	BufferedReader reader = new BufferedReader(new FileReader(file));
	String line;
	Cluster currentCluster = null;
	int totalMemberCount = 0;

	while ((line = reader.readLine()) != null)
	{
	    if (line.startsWith("#"))
	    {
		continue;
	    }

	    String words[] = line.split("\t");

	    if (words.length < 9)
	    {
		continue;
	    }

	    String seqName;
	    int seqLength = Integer.parseInt(words[2]);
	    String descr = null;

	    // The label is split at its first space: "seq1 a;b;c" gives name "seq1" and description
	    // "a;b;c"; a label with no space leaves the description null.
	    if (words[8].contains(" "))
	    {
		seqName = words[8].substring(0, words[8].indexOf(" "));
		descr = words[8].substring(words[8].indexOf(" ") + 1);
	    } else
	    {
		seqName = words[8];
	    }

	    // S and L records each start a new cluster with that record as its first member; H records
	    // join an existing cluster, and other record types are ignored.
	    if ("S".equals(words[0]) || "L".equals(words[0]))
	    {
		int clusterID = Integer.parseInt(words[1]);
		ClusterMember cm = new ClusterMember(seqName, seqLength);
		cm.descr = descr;

		currentCluster = new Cluster();
		currentCluster.getMembers().add(cm);
		currentCluster.setId(clusterID);
		clusters.add(currentCluster);
		totalMemberCount++;
	    } else if ("H".equals(words[0]))
	    {
		int clusterID = Integer.parseInt(words[1]);
		double identity = Utils.parseDouble(words[3]);
		ClusterMember cm = new ClusterMember(seqName, seqLength);
		cm.identity = identity;
		cm.descr = descr;

		// The most recently started cluster is tried first; otherwise clusters are scanned by id,
		// and an H record whose id matches no cluster is dropped.
		if (currentCluster.getId() != clusterID)
		{
		    for (Cluster c : clusters)
		    {
			if (c.getId() == clusterID)
			{
			    c.getMembers().add(cm);
			    break;
			}
		    }
		} else
		{
		    currentCluster.getMembers().add(cm);
		}

		totalMemberCount++;
	    }
	}

	reader.close();

	return clusters;
    }

    public void reduceFastaFileWithUClust(File in, File out, double id) throws Exception
    {
	// The .uc file is written beside the input, named after it with ".uc" appended.
	File uclustFile = new File(in.getAbsolutePath() + ".uc");

	runUclustClustering(in, uclustFile, id);
	ArrayList<Cluster> clusters = readFile(uclustFile);

	HashSet<String> ids = new HashSet<>();

    clusterLoop:
	for (Cluster c : clusters)
	{
	    // prefer a member with a long description, else the seed
	    for (ClusterMember cm : c.getMembers())
	    {
		// A label without a space has no description (descr null), so it is never preferred.
		if (cm.descr != null && cm.descr.length() > 70)
		{
		    ids.add(cm.name);
		    continue clusterLoop;
		}
	    }

	    // Members keep file order, so index 0 is the S or L record that started the cluster.
	    ids.add(c.getMembers().get(0).name);
	}

	FastaFactory reader = new FastaFactory(in, FastaFactory.READ);
	FastaFactory writer = new FastaFactory(out, FastaFactory.WRITE);

	while (reader.hasNext())
	{
	    FastaSeq seq = reader.next();

	    // A sequence is kept only when getName equals one of the chosen member names, which are
	    // label text before any space.
	    if (ids.contains(seq.getName()))
	    {
		writer.write(seq);
	    }
	}

	reader.close();
	writer.close();
    }

    public static void cleanupUclustFile(String filename) throws Exception
    {
	BufferedReader reader = new BufferedReader(new FileReader(filename));
	BufferedWriter writer = new BufferedWriter(new FileWriter(filename + ".temp"));
	String line;

	while ((line = reader.readLine()) != null)
	{
	    // Drops each line starting with "N" and writes the rest to filename + ".temp", which is
	    // then renamed onto the original path.
	    if (line.startsWith("N"))
	    {
		continue;
	    }

	    writer.write(line);
	    writer.newLine();
	}

	reader.close();
	writer.close();
	File f1 = new File(filename);
	File f2 = new File(filename + ".temp");
	f2.renameTo(f1);
    }
}
