/*
 * Watches one external process on its own thread, so setProcess must be called before start. run
 * drains the process's error stream into the log on a second thread, counts the source file's
 * lines with wc -l, then every five seconds estimates progress, checks for cancellation and checks
 * whether the process has exited. Progress comes from taking longer words in the last lines of the
 * result file via tail and finding the first one that grep locates in the source file. Its line
 * number, scaled by the line count into the range set by defineProgress, goes to
 * module.updateProgress.
 */
package org.ralrilin.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ralrilin.modules.BasicModule;

// thread that waits for a process to finish and reports its progress on a given file
public class ProcessMonitor extends Thread {
	/**
	 * Tokens of at least four characters starting with a letter, digit or underscore, e.g.
	 * "seq_0012" but not "ab" or "--x1".
	 */
	private static final Pattern PWORD = Pattern.compile("\\w\\S{3,}");
	
	private Process process;
	/**
	 * Stays 0 until the process exits, and also after cancellation.
	 */
	private int exitValue;
	
	private final BasicModule module;
	private final File resultFile;
	private final File sourceFile;
	/**
	 * Zero, from a failed or empty count, turns pollProgress into a no-op.
	 */
	private int totalLineCountSourceFile;
	
	private int progressStart=0;
	private int progressSpan=100;
	
	public ProcessMonitor(BasicModule module,File sourceFile,File resultFile) {
		this.module=module;
		this.resultFile=resultFile;
		this.sourceFile=sourceFile;
	}
	
	public void setProcess(Process process) {
		this.process = process;
	}
	// e.g. expect output rising from 20 to 90%, call with defineProgress(20,70)
	public void defineProgress(int progressStart,int progressSpan) {
		this.progressStart=progressStart;
		this.progressSpan=progressSpan;
	}
	public int getExitValue() {
		return exitValue;
	}
	
	public void run() {
		
		// start error stream reader
		Thread errorReader = new Thread() {
			public void run() {
				try {
					BufferedReader r = new BufferedReader(new InputStreamReader(process.getErrorStream()));
					String L;
					while((L=r.readLine())!=null)
						Utils.LOG.log(Level.INFO,L);
				} catch(Exception e) {}
			}
		};
		errorReader.start();
		
		pollSourceFileSize();
		
		while(true) {
			try {
				// The sleep comes first, so the first progress estimate and exit check happen five
				// seconds after start.
				Thread.sleep(5000);
				pollProgress();
				
				if(module.isCancelled()) {
					Utils.LOG.log(Level.INFO,"Cancelled...");
					// Thrown as InterruptedException so cancellation shares the destroy-and-stop
					// path below.
					throw new InterruptedException();
				}
				
				// throws IllegalThreadStateException while the process is still running
				exitValue = process.exitValue();

				break;
			} catch (IllegalThreadStateException itse) {
				Utils.LOG.log(Level.INFO,itse.getMessage());
			} catch (InterruptedException e) {
				process.destroy();
				break;
			} catch (Exception e) {
				// Other errors are logged and polling continues.
				Utils.LOG.log(Level.INFO,e.getMessage(),e);
			}
		}
	}
	private void pollProgress() {
		try {
			if(totalLineCountSourceFile==0)
				return;
			
			// check words occurring in the last lines
			ArrayList<String> cmd = new ArrayList<String>();
			cmd.add("tail");
			cmd.add(resultFile.getAbsolutePath());
			
			Process p = module.getRunner().buildProcess(cmd,false);
			BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
			ArrayList<String> words = new ArrayList<String>();
			String L;
			while((L=r.readLine())!=null) {
				String[] w = L.split("\\s+");
				for(String w1:w)
					if(PWORD.matcher(w1).matches())
						words.add(w1);
			}
			// destroy also closes the process's streams
			p.destroy();

			for(String str:words) {
				cmd.clear();
				cmd.add("grep");
				cmd.add("-n");
				cmd.add("-w");
				cmd.add(str);
				cmd.add(sourceFile.getAbsolutePath());
				
				p = module.getRunner().buildProcess(cmd,false);
				r = new BufferedReader(new InputStreamReader(p.getInputStream()));
				
				Pattern pa = Pattern.compile("(\\d+):");
				Matcher m;
				while((L=r.readLine())!=null) {
					m = pa.matcher(L);
					// Only the first grep hit for the first matching word is used, and that grep
					// process is destroyed at once.
					if(m.lookingAt()) {
						int progress = progressStart+(int)(((float)Integer.parseInt(m.group(1)))*progressSpan/totalLineCountSourceFile);
						module.updateProgress(progress);
						p.destroy();
						return;
					}
				}
				p.destroy();
			}
		} catch (Exception e) {
			Utils.LOG.log(Level.INFO,e.getMessage(),e);
		}
	}
	private void pollSourceFileSize() {
		try {
			ArrayList<String> cmd = new ArrayList<String>();
			cmd.add("wc");
			cmd.add("-l");
			cmd.add(sourceFile.getAbsolutePath());
			
			Process p = module.getRunner().buildProcess(cmd,false);
			BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
			
			String L;
			while((L=r.readLine())!=null) {
				String[] words = L.split("\\s+");
				// wc -l prints the count first, and the last line read wins; any failure leaves
				// the count at 0.
				totalLineCountSourceFile = Integer.parseInt(words[0]);
			}	
			p.destroy();
		} catch(Exception e) {}
	}
}
