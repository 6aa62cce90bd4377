/*
 * Runs an external line-count command on one file and echoes its standard output line by line.
 * ProcessBuilder passes the path as a single argument, so the space in it needs no quoting.
 */
package org.ralrilin.sandbox;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class ProcessBuilderTest {
    public static void main( String[] arg ) {
        try {
            ProcessBuilder b = new ProcessBuilder("wc", "-l", "/home/user/output 2");
            Process p = b.start();
            BufferedReader reader = new BufferedReader( new InputStreamReader(p.getInputStream()));
            String S;
            while ((S = reader.readLine()) != null) {
                System.out.println(S);
            }
        } catch (Exception E) {
            E.printStackTrace();
        }
    }
}
