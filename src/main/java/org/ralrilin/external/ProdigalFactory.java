/*
 * Builds and runs a prodigal command through the runner. makeProdigalExec picks the mode and
 * output options. runProdigal either hands back a reader on the GFF that prodigal writes to
 * standard output or, when a GFF file is given, logs the error-stream messages and returns null.
 */
package org.ralrilin.external;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.logging.Level;

import org.ralrilin.modules.ModuleRunner;
import org.ralrilin.utils.Utils;

public class ProdigalFactory extends Factory {

    /**
     * Metagenome mode is the default; geneticCode is used only when this is false.
     */
    private boolean metagenomeMode = true;
    private int geneticCode = 0;

    public ProdigalFactory(ModuleRunner runner) {
        super(runner);
    }

    public void setMetagenomeMode(boolean metagenomeMode) {
        this.metagenomeMode = metagenomeMode;
    }

    public void setGeneticCode(int geneticCode) {
        this.geneticCode = geneticCode;
    }

    @Override
    public boolean checkExternal() throws Exception {
        return runner.checkExternal(runner.makeCmd("prodigal", "-h"), "Usage", true);
    }

    public BufferedReader runProdigal(File queryFile, File gffResultFile, File fastaResultFile) throws Exception {
        ArrayList<String> cmd = makeProdigalExec(queryFile, gffResultFile, fastaResultFile);

        Process p = runner.buildProcess(cmd, true);
        // Without a GFF file the GFF comes on standard output, otherwise messages on the error stream.
        BufferedReader input = new BufferedReader(new InputStreamReader(gffResultFile == null ? p.getInputStream() : p.getErrorStream()));

        if (gffResultFile == null) {
            // The caller owns this reader and must read it to its end.
            return input;
        }

        String line;
        // Returns once the error stream closes.
        while ((line = input.readLine()) != null) {
            Utils.LOG.log(Level.INFO, line);
        }

        input.close();
        return null;
    }

    public ArrayList<String> makeProdigalExec(File queryFile, File gffResultFile, File fastaResultFile) {
        ArrayList<String> cmd = new ArrayList<>();
        cmd.add("prodigal");
        // With metagenome mode off and code 0, neither -g nor -p is added; mode off and code 11
        // gives "prodigal -g 11 -f gff ... -q -i query".
        if (!metagenomeMode && geneticCode > 0) {
            cmd.add("-g");
            cmd.add(Integer.toString(geneticCode));
        } else if (metagenomeMode) { // metagenome mode
            cmd.add("-p");
            cmd.add("meta");
        }
        if (fastaResultFile != null) {
            cmd.add("-a");
            cmd.add(fastaResultFile.getAbsolutePath());
        }

        cmd.add("-f");
        cmd.add("gff");

        if (gffResultFile != null) {
            cmd.add("-o");
            cmd.add(gffResultFile.getAbsolutePath());
        }
        cmd.add("-q"); // quiet mode
        cmd.add("-i");
        cmd.add(queryFile.getAbsolutePath());
        return cmd;
    }

}
