/*
 * Runs diamond to build a protein database and search queries with blastx, then reads the
 * tab-separated results into BlastResult objects, each holding one query's BlastHit lines.
 * parseResults reads the whole file at once. The Iterator methods instead read one query at a
 * time, sharing a reader and one read-ahead hit between calls. hasNext must come before each next,
 * since hasNext does the reading and next only returns what it built.
 */
package org.ralrilin.external;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;

import org.ralrilin.modules.ModuleRunner;
import org.ralrilin.utils.Utils;

public class DiamondFactory extends Factory implements Iterator<BlastResult>
{
    private File dbfile;
    private File resultFile;
    private File tempFolder;
    private int numberOfProcessors = 2;
    private float blockSize = 2f;
    private BufferedReader reader;
    private BlastResult currentResult;
    private BlastHit nextHit;
    private boolean reachedEndOfFile = false;

    public DiamondFactory(ModuleRunner runner)
    {
	super(runner);
    }

    public DiamondFactory(ModuleRunner runner, BufferedReader reader)
    {
	super(runner);
	this.reader = reader;
    }

    public DiamondFactory(ModuleRunner runner, File dbfile)
    {
	super(runner);
	this.dbfile = dbfile;
    }

    public void setTempFolder(File tempFolder)
    {
	this.tempFolder = tempFolder;
    }

    public void setResultFile(File resultFile)
    {
	this.resultFile = resultFile;
	// Clears the reader and read-ahead state so that iteration reads the new file and does not
	// carry a result over from a previous file.
	this.reader = null;
	this.reachedEndOfFile = false;
	this.currentResult = null;
	this.nextHit = null;
    }

    public void setNumberOfProcessors(int numberOfProcessors)
    {
	this.numberOfProcessors = numberOfProcessors;
    }

    public void setBlockSize(float blockSize)
    {
	this.blockSize = blockSize;
    }

    public void makeDB(File sourceFile) throws Exception
    {
	// The database is named after the source path. makedb takes no block size.
	Process p = runner.buildProcess("diamond", "makedb", "--in", sourceFile.getAbsolutePath(), "-d", sourceFile.getAbsolutePath(), "-p", Integer.toString(numberOfProcessors));
	BufferedReader input = new BufferedReader(new InputStreamReader(p.getErrorStream()));

	String readLine;
	while ((readLine = input.readLine()) != null)
	{
	    Utils.LOG.log(Level.INFO, readLine);
	}

	input.close();
    }

    /**
     * Results go to resultFile, or to "diamond-blastresults" in the temp folder when none is set;
     * view then reads that path plus ".daa". With no result file the method returns a reader on
     * view's text output; with one, view writes text to resultFile and null is returned.
     */
    public BufferedReader blastx(File queryFile) throws Exception
    {
	File rFile = resultFile;

	if (rFile == null)
	{
	    rFile = new File(tempFolder, "diamond-blastresults");
	}

	if (tempFolder == null)
	{
	    throw new Exception("No temp folder provided to diamond factory, cannot run blastx!");
	}

	Process p = runner.buildProcess("diamond",
	    "blastx",
	    "-d", dbfile.getAbsolutePath(),
	    "-q", queryFile.getAbsolutePath(),
	    "-a", rFile.getAbsolutePath(),
	    "-t", tempFolder.getAbsolutePath(),
	    "-p", Integer.toString(numberOfProcessors));

	BufferedReader input = new BufferedReader(new InputStreamReader(p.getErrorStream()));
	String readLine;

	// Drains and logs the blastx error stream; view starts only after that stream closes.
	while ((readLine = input.readLine()) != null)
	{
	    Utils.LOG.log(Level.INFO, readLine);
	}

	input.close();

	if (resultFile == null)
	{
	    p = runner.buildProcess("diamond", "view", "-a", rFile.getAbsolutePath() + ".daa");
	    input = new BufferedReader(new InputStreamReader(p.getInputStream()));

	    return input;
	}

	// The text output is written at resultFile's own path, while the archive stays at the ".daa"
	// name beside it.
	p = runner.buildProcess("diamond", "view", "-a", resultFile.getAbsolutePath() + ".daa", "-o", resultFile.getAbsolutePath());
	input = new BufferedReader(new InputStreamReader(p.getErrorStream()));

	while ((readLine = input.readLine()) != null)
	{
	    Utils.LOG.log(Level.INFO, readLine);
	}

	return null;
    }

    /**
     * Groups consecutive lines by the full first column into one BlastResult each, so a query
     * whose lines are not adjacent yields more than one result. Lines starting with "#" or with
     * fewer than 12 fields are skipped.
     */
    public ArrayList<BlastResult> parseResults() throws Exception
    {
	ArrayList<BlastResult> results = new ArrayList<>();
	BufferedReader localReader = new BufferedReader(new FileReader(resultFile));
	String line;
	BlastResult currentResult = null;
	BlastHit hit;

	while ((line = localReader.readLine()) != null)
	{
	    if (line.startsWith("#"))
	    {
		continue;
	    }

	    String[] words = line.split("\t");

	    if (words.length < 12)
	    {
		continue;
	    }

	    String queryID = words[0];

	    if (currentResult == null || !queryID.equals(currentResult.getQueryID()))
	    {
		if (currentResult != null)
		{
		    results.add(currentResult);
		}

		currentResult = new BlastResult();
		currentResult.setQueryID(queryID);
	    }

	    hit = new BlastHit();
	    hit.setHitID(words[1]);

	    // Columns 4 and 5 are not read. If a number fails to parse, the hit keeps the fields set
	    // before the failure and is still added, unlike makeHit, which drops the line.
	    try
	    {
		hit.setPercentID(Utils.parseDouble(words[2]));
		hit.setAlignedLength(Integer.parseInt(words[3]));
		hit.setAlignmentQueryStart(Integer.parseInt(words[6]));
		hit.setAlignmentQueryEnd(Integer.parseInt(words[7]));
		hit.setAlignmentHitStart(Integer.parseInt(words[8]));
		hit.setAlignmentHitEnd(Integer.parseInt(words[9]));
		hit.setEvalue(Utils.parseDouble(words[10]));
		hit.setScore(Utils.parseDouble(words[11].trim()));
	    } catch (Exception e) //ignore malformed numeric fields
	    {

	    }

	    hit.setQueryID(queryID);

	    currentResult.getHits().add(hit);
	}

	if (currentResult != null)
	{
	    results.add(currentResult);
	}

	localReader.close();

	return results;
    }

    @Override
    public void remove()
    {
	throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public BlastResult next()
    {
	return currentResult;
    }

    @Override
    public boolean hasNext()
    {
	// Returns true once a whole query is in currentResult: either a hit for another query was read
	// and held in nextHit, or the file ended with a result pending. Example: lines for q1, q1, q2
	// give true with two q1 hits, then true with the q2 hit, then false.
	try
	{
	    if (reachedEndOfFile)
	    {
		return false;
	    }

	    if (reader == null)
	    {
		reader = new BufferedReader(new FileReader(resultFile));
	    }

	    BlastHit hit;
	    String line;
	    String[] words;

	    // start the next result with the hit read ahead in the previous call
	    if (nextHit != null)
	    {
		currentResult = new BlastResult();
		currentResult.setQueryID(nextHit.getQueryID());
		currentResult.getHits().add(nextHit);
		nextHit = null;
	    }

	    while ((line = reader.readLine()) != null)
	    {
		if (line.startsWith("#"))
		{
		    continue;
		}

		words = line.split("\t");

		if (words.length < 12)
		{
		    continue;
		}

		hit = makeHit(words);

		if (hit == null)
		{
		    continue;
		}

		if (currentResult == null)
		{
		    currentResult = new BlastResult();
		    currentResult.setQueryID(hit.getQueryID());
		    currentResult.getHits().add(hit);
		} else if (!currentResult.getQueryID().equals(hit.getQueryID()))
		{
		    nextHit = hit;
		    return true;
		} else
		{
		    currentResult.getHits().add(hit);
		}
	    }

	    reader.close();
	    reachedEndOfFile = true;

	    if (currentResult != null)
	    {
		return true;
	    } else
	    {
		return false;
	    }
	} catch (Exception ex)
	{
	    Utils.LOG.log(Level.SEVERE, "Error parsing blastx result from {0} !", resultFile);
	    return false;
	}
    }

    /**
     * Returns null on any parse failure, so hasNext skips the line. The query ID is cut at its
     * first space only when that space is past position 0, so "q1 desc" becomes "q1". A 13th
     * column, if present, becomes the description.
     */
    private BlastHit makeHit(String[] words)
    {
	try
	{
	    BlastHit hit = new BlastHit();
	    hit.setHitID(words[1]);

	    String queryID = words[0];

	    int spacePos = queryID.indexOf(" ");

	    if (spacePos > 0)
	    {
		queryID = words[0].substring(0, spacePos);
	    }

	    hit.setQueryID(queryID);
	    hit.setPercentID(Utils.parseDouble(words[2]));
	    hit.setAlignedLength(Integer.parseInt(words[3]));
	    hit.setAlignmentQueryStart(Integer.parseInt(words[6]));
	    hit.setAlignmentQueryEnd(Integer.parseInt(words[7]));
	    hit.setAlignmentHitStart(Integer.parseInt(words[8]));
	    hit.setAlignmentHitEnd(Integer.parseInt(words[9]));
	    hit.setEvalue(Utils.parseDouble(words[10]));
	    hit.setScore(Utils.parseDouble(words[11].trim()));

	    if (words.length > 12)
	    {
		hit.setDescr(words[12]);
	    }
	    return hit;
	} catch (Exception e)
	{
	    return null;
	}
    }

    @Override
    public boolean checkExternal() throws Exception
    {
	// diamond's help output ("diamond help") is expected to contain "Syntax:".
	return runner.checkExternal(runner.makeCmd("diamond", "help"), "Syntax:", false);
    }
}
