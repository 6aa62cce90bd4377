/*
 * Runs the bowtie2 index builder and aligner as external processes through the ModuleRunner.
 * Callers set read, mate and output files and tuning values with the setters. They call makeIndex
 * when isIndexReady is false, then call map, which builds one argument list (executable,
 * addOptions output, index, reads, output flag) and blocks until the aligner exits.
 */
package org.ralrilin.external;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.logging.Level;

import org.ralrilin.modules.ModuleRunner;
import org.ralrilin.utils.Utils;

public class BowtieFactory extends Factory
{
    /**
     * Preset flag names; the int constants below index this array, and getSensitivity prefixes the
     * chosen entry with "--".
     */
    public static final String[] SENSITIVITY = {"very-fast", "fast", "sensitive", "very-sensitive", "very-fast-local", "fast-local", "sensitive-local", "very-sensitive-local" };
    public static final int VERY_FAST = 0;
    public static final int FAST = 1;
    public static final int SENSITIVE = 2;
    public static final int VERY_SENSITIVE = 3;
    public static final int VERY_FAST_LOCAL = 4;
    public static final int FAST_LOCAL = 5;
    public static final int SENSITIVE_LOCAL = 6;
    public static final int VERY_SENSITIVE_LOCAL = 7;

    /**
     * Keeps the constructor's path unless setIndexFile replaces it; map passes this to -x and
     * getIndexFile returns it.
     */
    private File indexSrcFile;
    /**
     * Fixed at construction; makeIndex writes the index under this base path and isIndexReady
     * checks a file named from it.
     */
    private File indexFile;
    private File readFile;
    private File readMateFile;
    private File samFile;
    private File mappedReadsFile;
    private boolean samHeaders;
    private boolean fasta;
    private boolean reportUnaligned;
    private String additionalOptions;

    private int sensitivity = SENSITIVE_LOCAL;
    private int numProcessors = 2;
    private int numAlignmentsReported = 1;

    public BowtieFactory(ModuleRunner runner, File indexFile)
    {
	super(runner);
	this.indexSrcFile = indexFile;
	this.indexFile = indexFile;
    }

    @Override
    public boolean checkExternal() throws Exception
    {
	// Both the index builder and the aligner must answer "-h" with output containing "Usage"; the
	// second check runs only if the first passes.
	if(!runner.checkExternal(runner.makeCmd(
	    runner.makeExec("pathToBowtie2", "bowtie2-build"), "-h"),
	    "Usage", false))
	    return false;

	return runner.checkExternal(runner.makeCmd(
	    runner.makeExec("pathToBowtie2", "bowtie2"), "-h"),
	    "Usage", false);
    }

    public void makeIndex(File indexSrcFile) throws Exception
    {
	// A null argument builds from the base path itself, so the source and the output base are the
	// same path.
	if(indexSrcFile == null)
	    indexSrcFile = indexFile;

	Process p = runner.buildProcess(runner.makeCmd(
	    runner.makeExec("pathToBowtie2", "bowtie2-build"), indexSrcFile.getAbsolutePath(), indexFile.getAbsolutePath()), true);

	// Reads the error stream to its end, logging each line, so the method returns only once that
	// stream closes.
	BufferedReader input = new BufferedReader(new InputStreamReader(p.getErrorStream()));

	String L;
	while((L = input.readLine()) != null)
	    Utils.LOG.log(Level.INFO, L);

	input.close();
    }

    public boolean isIndexReady()
    {
	// The index counts as ready only when its first part file, base path plus ".1.bt2", passes
	// Utils.isFileReady and was modified after the base file.
	File firstIndexFile = new File(indexFile.getAbsolutePath() + ".1.bt2");
	if(!Utils.isFileReady(firstIndexFile))
	    return false;

	return (firstIndexFile.lastModified() > indexFile.lastModified());
    }

    public void map() throws Exception
    {
	ArrayList<String> cmd = new ArrayList<String>();
	cmd.add(runner.makeExec("pathToBowtie2", "bowtie2"));

	// Options must precede the index and read arguments; with defaults the list becomes bowtie2
	// --quiet --sensitive-local --no-unal --no-head -p 2 -x <index> -U <reads>.
	addOptions(cmd);
	cmd.add("-x");
	cmd.add(indexSrcFile.getAbsolutePath());

	if(isPairedEnd())
	{
	    cmd.add("-1");
	    cmd.add(readFile.getAbsolutePath());
	    cmd.add("-2");
	    cmd.add(readMateFile.getAbsolutePath());
	}
	else
	{
	    cmd.add("-U");
	    cmd.add(readFile.getAbsolutePath());
	}

	// A SAM file wins over a mapped-reads file when both are set; paired input writes concordant
	// pairs with --al-conc, single input uses --al.
	if(samFile != null)
	{
	    cmd.add("-S");
	    cmd.add(samFile.getAbsolutePath());
	}
	else if(mappedReadsFile != null)
	{
	    if(isPairedEnd())
	    {
		cmd.add("--al-conc");
		cmd.add(mappedReadsFile.getAbsolutePath());
	    }
	    else
	    {
		cmd.add("--al");
		cmd.add(mappedReadsFile.getAbsolutePath());
	    }
	}
	else
	    throw new Exception("ERROR: Cannot map, no output file/type supplied");

	Process p = runner.buildProcess(cmd, true);
	p.waitFor();
    }
    
    private void addOptions(ArrayList<String> cmd)
    {
	cmd.add("--quiet");
	cmd.add(getSensitivity());

	if(!this.reportUnaligned)
	    cmd.add("--no-unal");
	
	if(fasta)
	    cmd.add("-f");

	if(!samHeaders)
	    cmd.add("--no-head");

	// -p and -k are passed only for values above 1; numProcessors 4 adds "-p 4", while 1 or 0 adds
	// nothing.
	if(numProcessors > 1)
	{
	    cmd.add("-p");
	    cmd.add(Integer.toString(numProcessors));
	}
	    
	if(numAlignmentsReported > 1)
	{
	    cmd.add("-k");
	    cmd.add(Integer.toString(numAlignmentsReported));
	}
	
	// Splits on whitespace runs and drops empty tokens, so "  --rdg 5,3" yields "--rdg" and "5,3"
	// without a leading empty argument.
	if(additionalOptions != null)
	    for(String o : additionalOptions.split("\\s+"))
		if(!o.isEmpty())
		    cmd.add(o);
    }

    public void setMappedReadsFile(File mappedReadsFile)
    {
	this.mappedReadsFile = mappedReadsFile;
    }

    public File getIndexFile()
    {
	return indexSrcFile;
    }

    public void setIndexFile(File indexFile)
    {
	this.indexSrcFile = indexFile;
    }

    public File getReadFile()
    {
	return readFile;
    }

    public void setReadFile(File readFile)
    {
	this.readFile = readFile;
    }

    public File getReadMateFile()
    {
	return readMateFile;
    }

    public void setReadMateFile(File readMateFile)
    {
	this.readMateFile = readMateFile;
    }

    public File getSamFile()
    {
	return samFile;
    }

    public void setSamFile(File samFile)
    {
	this.samFile = samFile;
    }

    public boolean isPairedEnd()
    {
	return readMateFile != null;
    }

    public boolean isSamHeaders()
    {
	return samHeaders;
    }

    public void setSamHeaders(boolean samHeaders)
    {
	this.samHeaders = samHeaders;
    }

    public boolean isFasta()
    {
	return fasta;
    }

    public void setFasta(boolean fasta)
    {
	this.fasta = fasta;
    }

    public String getAdditionalOptions()
    {
	return additionalOptions;
    }

    public void setAdditionalOptions(String additionalOptions)
    {
	this.additionalOptions = additionalOptions;
    }

    public String getSensitivity()
    {
	// The index must be one of the constants 0 to 7; any other value throws
	// ArrayIndexOutOfBoundsException here, not in setSensitivity.
	return "--" + SENSITIVITY[sensitivity];
    }

    public void setSensitivity(int sensitivity)
    {
	this.sensitivity = sensitivity;
    }

    public boolean isReportUnaligned()
    {
	return reportUnaligned;
    }

    public void setReportUnaligned(boolean reportUnaligned)
    {
	this.reportUnaligned = reportUnaligned;
    }

    public int getNumProcessors()
    {
	return numProcessors;
    }

    public void setNumProcessors(int numProcessors)
    {
	this.numProcessors = numProcessors;
    }

    public void setNumAlignmentsReported(int numAlignmentsReported)
    {
	this.numAlignmentsReported = numAlignmentsReported;
    }
}
