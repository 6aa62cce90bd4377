/*
 * Runs a pool of external command lines as processes built by ModuleRunner.buildProcess, with at
 * most numberOfThreads alive at once, and advances a progress value from progressStart to
 * progressEnd in equal steps as tasks finish. fillExecPool and the progress setters must be called
 * before the thread starts, since run reads them. Failures go to the GuiController, while
 * interruption is only logged. splitInputFastaFile and joinResultFiles split one FASTA input
 * across tasks and concatenate the per-task outputs afterwards.
 */
package org.ralrilin.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

import org.ralrilin.data.sequence.FastaFactory;
import org.ralrilin.data.sequence.FastaSeq;
import org.ralrilin.gui.GuiController;
import org.ralrilin.modules.BasicModule;
import org.ralrilin.modules.ModuleRunner;

public class Multitasker extends Thread {
	private final ArrayList<ArrayList<String>> execPool;
	/**
	 * Output files of each task, paired with execPool by list index.
	 */
	private final ArrayList<File[]> execResultFiles;
	private final int numberOfThreads;
	private final GuiController controller;
	private BasicModule progressReporter;
	private ModuleRunner runner;
	
	private float progressStart = 0;
	private float progressEnd = 100;

	
	public Multitasker(GuiController controller,ModuleRunner runner,int numberOfThreads) {
		this.numberOfThreads=numberOfThreads;
		execPool = new ArrayList<ArrayList<String>>();
		execResultFiles = new ArrayList<File[]>();
		this.controller=controller;
		this.runner=runner;
	}
	
	/**
	 * Copies the given lists into the pools, so later changes to the caller's lists do not affect
	 * a run; both lists need the same length and order, since run looks up result files by task
	 * index.
	 */
	public void fillExecPool(ArrayList<ArrayList<String>> execPool,ArrayList<File[]> execResultFiles) {
		this.execPool.clear();
		this.execPool.addAll(execPool);
		this.execResultFiles.clear();
		this.execResultFiles.addAll(execResultFiles);
	}
	public void setProgressReporter(BasicModule module) {
		progressReporter = module;
	}
	public void setProgressStart(int start) {
		progressStart = start;
	}
	public void setProgressEnd(int end) {
		progressEnd = end;
	}
	
	// runs all tasks, at most numberOfThreads at a time, and returns when all processes have finished
	public void run() {
		HashMap<Process,File[]> runningProcesses = new HashMap();
		try {
			if(execPool.isEmpty())
				throw new Exception("Multitasker started without tasks!");

			// E.g. start 20, end 80 and 4 tasks give 15 per finished task, so progress reaches 80
			// once all four have ended.
			float progressPerTask = (progressEnd-progressStart)/execPool.size();
			int nextTaskID=0;
			int i=0;
			float currentProgress = progressStart;
			
			// Each round starts at most one task, removes at most one finished one, then sleeps a
			// second, so filling numberOfThreads slots takes that many rounds.
			while(nextTaskID < execPool.size() || !runningProcesses.isEmpty()) {

				// start the next task if a slot is free
				if(nextTaskID < execPool.size() && runningProcesses.size()<numberOfThreads) {
					ArrayList<String> nextTask = execPool.get(nextTaskID);
					Process nextProcess = runner.buildProcess(nextTask,true);

					runningProcesses.put(nextProcess,execResultFiles.get(nextTaskID));
					nextTaskID++;
				}
					

				// poll each process, removing at most one finished process per round
				for(Iterator<Process> processIterator=runningProcesses.keySet().iterator();processIterator.hasNext();) {
					Process runningProcess = processIterator.next();
					
					try {
						// exitValue throws IllegalThreadStateException while the process still
						// runs; that is caught below and leaves the process in the map.
						runningProcess.exitValue();
						runningProcess.destroy();
						currentProgress+=progressPerTask;
						// Removal goes through the iterator to avoid
						// ConcurrentModificationException, and the break ends this round's scan.
						processIterator.remove();
						break;
					} catch (IllegalThreadStateException e) {						
					}
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {	
					// Rethrown so the outer handler logs the interruption and the finally block
					// destroys the remaining processes.
					throw new InterruptedException();
				}
				// Progress is reported every fifth round, about every five seconds, and only when
				// a reporter was set.
				if(++i==5 && progressReporter!=null) {
					progressReporter.updateProgress(Math.round(currentProgress));
					i=0;
				}
			}
		} catch (InterruptedException e) {
			Utils.LOG.log(Level.INFO,"Multitasker interupted!");			
		} catch(Exception e) {
			controller.handleException(e);			
		} finally {
			// Tasks still running when run ends early are stopped with it.
			for(Process p:runningProcesses.keySet())
				if(p!=null)
					p.destroy();
		}
	}

	public void joinResultFiles(File[] resultFiles,ArrayList<File[]> splitResultFiles) throws Exception {
		if(splitResultFiles==null || splitResultFiles.isEmpty())
			return;

		// The first entry's length sets how many outputs are joined; resultFiles and every other
		// entry must have at least that many.
		final int arrayLength = splitResultFiles.get(0).length;
		
		for(int i=0;i<arrayLength;i++) {
			
			PrintWriter writer = new PrintWriter(resultFiles[i]);
			
			for(File[] split:splitResultFiles) {
				// Parts that Utils.isFileReady rejects are left out of the join but are still
				// deleted below.
				if(!Utils.isFileReady(split[i]))
					continue;

				BufferedReader reader = new BufferedReader(new FileReader(split[i]));
				String L;
				while((L=reader.readLine())!=null)
					writer.println(L);
				reader.close();
			}
			writer.close();

			// Parts are deleted only after the joined file for this output index is closed.
			for(File[] split:splitResultFiles)
				split[i].delete();
		
		}
	}
	
	public ArrayList<File> splitInputFastaFile(File fastaFile,File folder,int fileCount) throws Exception {
		ArrayList<File> fileList = new ArrayList<File>();
		
		int fastaSeqCount = FastaFactory.count(fastaFile);
		// fileCount must be positive. Integer division sets the threshold; e.g. 10 sequences in 3
		// files give 3, the file changes after sequences 4 and 7, and the parts hold 4, 3 and 3.
		int entriesPerFile = fastaSeqCount/fileCount;

		FastaFactory reader = new FastaFactory(fastaFile,FastaFactory.READ);
		
		int fileID=1;
		File f = new File(folder, fastaFile.getName()+"."+fileID+"of"+fileCount);
		fileList.add(f);
		FastaFactory writer = new FastaFactory(f,FastaFactory.WRITE);
		
		int seqCount=0;
		while(reader.hasNext()) {
			FastaSeq seq = reader.next();
			writer.write(seq);
			
			// The switch happens right after a write, so 3 sequences in 3 files give parts of 2, 1
			// and 0, the last created empty; fileID<fileCount caps the number of parts.
			if(++seqCount>(fileID)*entriesPerFile && fileID<fileCount) {
				fileID++;
				writer.close();
				
				f = new File(folder, fastaFile.getName()+"."+fileID+"of"+fileCount);
				fileList.add(f);
				writer = new FastaFactory(f,FastaFactory.WRITE);
			}
		}
		
		reader.close();
		writer.close();
		
		return fileList;
	}
	
	private class PipeToFile extends Thread {
		Process srcProcess;
		File resultFile;
		
		public PipeToFile(Process p,File resultFile) {
			this.srcProcess=p;
			this.resultFile=resultFile;
		}
		public void run() {
			try {
				BufferedReader r = new BufferedReader(new InputStreamReader(srcProcess.getInputStream()));
				PrintWriter w = new PrintWriter(resultFile);
				String L;
				while((L=r.readLine())!=null)
					w.println(L);
				w.close();
				r.close();
			} catch(Exception e) {
				Utils.LOG.log(Level.WARNING,String.format("Error piping to file %s",resultFile),e);
			}
		}
	}
}
