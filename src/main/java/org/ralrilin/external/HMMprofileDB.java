/*
 * Reads an HMM profile file once at construction into a name-keyed map that keeps file order, sums
 * all profile lengths and notes whether the alphabet is amino. It also derives where the
 * per-profile FASTA files live, and holds a gene distance matrix that callers set.
 */
package org.ralrilin.external;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.LinkedHashMap;

import org.ralrilin.data.tree.DistanceMatrix;

/**
 * Encapsulates an HMM profile database file. FASTA files for the profiles are looked up in a sibling folder named
 * after the database file, in the form <profile>.fasta.
 */
public class HMMprofileDB {

    private final File profileFile;
    private final LinkedHashMap<String, HMMProfile> profiles;
    private boolean translated;
    private DistanceMatrix geneDistanceMatrix;
    private int profilesTotalLength = 0;

    public HMMprofileDB(File profileFile) throws Exception {
        profiles = new LinkedHashMap<>();
        this.profileFile = profileFile;
        initFromFile();
    }

    public String getName() {
        return profileFile.getName();
    }

    public File getProfileFile() {
        return profileFile;
    }

    public String getProfileFolderName() {
        // "pfam.hmm" becomes "pfam.fasta" and "db" becomes "db.fasta".
        String foldername = getName().replaceAll("\\.hmm", ".fasta");
        if (!foldername.endsWith(".fasta")) {
            foldername += ".fasta";
        }
        return foldername;
    }

    // the folder containing the FASTA files for the profiles
    public File getProfileFolder() {
        return new File(profileFile.getParentFile(), getProfileFolderName());
    }

    public int getProfilesTotalLength() {
        return profilesTotalLength;
    }

    public File getProfileFastaFile(String profileName) {
        File folder = getProfileFolder();
        // When the folder is missing or is not a directory, the folder path itself is returned
        // rather than a file named after the profile.
        if (folder.isDirectory()) {
            return new File(folder, profileName + ".fasta");
        }
        return folder;
    }

    public LinkedHashMap<String, HMMProfile> getProfiles() {
        return profiles;
    }

    public HMMProfile getProfile(String profileName) {
        return profiles.get(profileName);
    }

    public boolean isTranslated() {
        return translated;
    }

    private void initFromFile() throws Exception {
        BufferedReader reader = new BufferedReader(new FileReader(profileFile));
        String L;
        HMMProfile current = null;
        while ((L = reader.readLine()) != null) {
            // Tags must begin the line with the exact spacing shown; a NAME line starts a new
            // profile, and a repeated name replaces the earlier entry in the map.
            if (L.startsWith("NAME  ")) {
                String name = L.replaceFirst("NAME  ", "");
                current = new HMMProfile(name);
                profiles.put(name, current);
            } else if (current == null) {
                // lines outside a profile are ignored
            } else if (L.startsWith("ALPH  ")) {
                // translated is one flag for the whole file, so the last ALPH line read decides
                // it.
                translated = L.endsWith("amino");
            } else if (L.startsWith("LENG  ")) {
                // A value that is not an integer throws NumberFormatException out of the
                // constructor; every LENG line, even one for a replaced name, adds to the total.
                int length = Integer.parseInt(L.replaceFirst("LENG  ", ""));
                current.setLength(length);
                profilesTotalLength += length;
            } else if (L.startsWith("ACC   ")) {
                current.setPfamAccession(L.replaceFirst("ACC   ", ""));
            } else if (L.startsWith("DESC  ")) {
                current.setDescr(L.replaceFirst("DESC  ", ""));
            } else if (L.startsWith("//")) {
                // After "//" other lines are skipped until the next NAME.
                current = null;
            }
        }
        reader.close();
    }

    public DistanceMatrix getGeneDistanceMatrix() {
        return geneDistanceMatrix;
    }

    public void setGeneDistanceMatrix(DistanceMatrix geneDistanceMatrix) {
        this.geneDistanceMatrix = geneDistanceMatrix;
    }

}
