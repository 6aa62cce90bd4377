/*
 * Filters files by a regular-expression suffix, serving both JFileChooser and java.io listings
 * through one accept method; directories always pass.
 */
package org.ralrilin.utils;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileFilter extends javax.swing.filechooser.FileFilter implements java.io.FileFilter {
	 
    private final String ending;
    private final String descr;
    private final String pattern;

    public FileFilter(String option) {
    	this.ending="."+option;
    	pattern = "\\."+option+"$";
    	// The option is used as a regex fragment; e.g. "fa(sta)?" gives the pattern \.fa(sta)?$
    	// and, after stripping regex characters, the description ".fasta".
    	descr=pattern.replaceAll("[\\(\\)\\?\\:\\$\\\\]","");    				
    }

    public boolean accept(File f) { //file filtering option to jFileChooser
    	Matcher M = Pattern.compile(pattern).matcher(f.getName());
    	
    	return f.isDirectory() || M.find();
    }

    public String getDescription() {
        return descr+" files";
    }
    
    public String getEnding() {
    	return ending;
    }
}
