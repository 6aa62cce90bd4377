/*
 * Builds, for every profile database, one phylogenetic tree per bin set (automatic bins and
 * shortlist) from a concatenated alignment, and later reads those trees back onto the bin sets.
 * run() first marks profiles as redundant when their reference FASTA names overlap an earlier
 * profile by more than 70%. It then keeps frequently seen reference taxa and bins whose profile
 * extent passes a threshold, and collects their detected genes from each sample's "-vs-" FASTA
 * file. Each usable profile is aligned with MAFFT, trimmed and appended to per-row builders, and
 * the resulting alignment files are passed to FastTree. loadData() and _loadData() read the Newick
 * files, link leaves to taxa or bins, reroot and condense clades. The binsets array filled by
 * validateStatus() is shared by all of these, and each getFile("fileTreeNewick") call is preceded
 * by setting the bin set and profile DB on the context.
 */
package org.ralrilin.modules;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.ralrilin.data.binner.Bin;
import org.ralrilin.data.binner.BinSet;
import org.ralrilin.data.sequence.AnnotatedContig;
import org.ralrilin.data.sequence.FastaFactory;
import org.ralrilin.data.sequence.FastaSeq;
import org.ralrilin.data.taxon.Taxon;
import org.ralrilin.data.taxon.TaxonFactory;
import org.ralrilin.data.tree.BinTreeNodeFormatter;
import org.ralrilin.data.tree.PhylogeneticTree;
import org.ralrilin.data.tree.PhylogeneticTreeFactory;
import org.ralrilin.data.tree.TreeNode;
import org.ralrilin.data.tree.TreeNodeFormatter;
import org.ralrilin.external.AlignmentFactory;
import org.ralrilin.external.HMMProfile;
import org.ralrilin.external.HMMprofileDB;
import org.ralrilin.project.Project;
import org.ralrilin.project.Sample;
import org.ralrilin.utils.Utils;

public class TreeMaker extends BasicModule  {

    /**
     * Index 0 holds the automatic bin set and index 1 the shortlist; concatenatedAlignmentFiles
     * and the tree-building loop in run() use the same index order.
     */
    private final BinSet[] binsets = new BinSet[2];
    
    public TreeMaker (String code) {
        super(code);        
    }
    
    @Override
    public int validateStatus() {
        
        super.validateStatus();
        
        // Trees module includes both autobins as well as shortlist 
        Sample sample = context.getSample();
        // Refreshed on every validation, so run() and the loaders see the sample's current sets.
        binsets[0] = sample.getAutoBinSet();
        binsets[1] = sample.getShortlist();
        
        return status;
    }
    
    @Override
    protected void run() throws Exception {
        
        super.run();
        // takes the bin sets, which a project opened without an output folder has not validated
        validateStatus();
        
        print("Creating bin phylogentic trees from detected profile genes...");
        Project project = context.getProject();
        
        // A bin must exceed this extent strictly (">" below) to get an alignment row.
        int minimumProfileExtent = getInt("setMinimumProfileExtentForInclusion");
        int processorCount = getInt("setProcessorsUsed");
        File tempFolder = getFile("setTempFolder");
        int currentProfileDBindex=-1;
        
        AlignmentFactory alignmentFactory = new AlignmentFactory(getRunner());
        alignmentFactory.setNumberOfProcessors(processorCount);
        
        // Integer division splits half of the progress range over the DBs; with 3 DBs, 100/3 = 33
        // and 33/2 = 16 units per DB.
        int progressPerProfileDB = 100 / project.getProfileDBs().size() / 2;
        for (HMMprofileDB profileDB : project.getProfileDBs()) {
            
            currentProfileDBindex++;
            updateProgress(currentProfileDBindex*progressPerProfileDB);
            
            print(String.format("(%d/%d) %s...", currentProfileDBindex+1, project.getProfileDBs().size(), profileDB.getName()));
            
            // Scan reference sequences for profiles, in order to weed out redundant profiles
            print("  Filtering reference sequences for redundancy...");
            HashMap<HMMProfile,HMMProfile> redundancyMap = new HashMap<>();
            HashMap<HMMProfile,HashSet<String>> seqIdmap = new HashMap<>();
            // Counts reference sequences per taxon across all profile FASTA files of this DB,
            // redundant profiles included, keyed by the header text before the first "~".
            HashMap<String,Integer> taxonCountHash = new HashMap<>();
            context.setProfileDB(profileDB);
            for (BinSet binset : binsets) {
                context.setBinset(binset, null);
                getFile("fileTreeNewick");
            }
            for (HMMProfile profile : profileDB.getProfiles().values()) {
                
                HashSet<String> seqids = new HashSet<>();
                File fastaFile = profileDB.getProfileFastaFile(profile.getPfamName());

                if (Utils.isFileReady(fastaFile)) {
                    
                    FastaFactory fastaReader = new FastaFactory(fastaFile, FastaFactory.READ);
                    while (fastaReader.hasNext()) {
                        FastaSeq seq1 = fastaReader.next();
                        seqids.add(seq1.getName());
                        
                        // keep count of size of each taxa
                        String[] words = seq1.getName().split("~");
                        if (!taxonCountHash.containsKey(words[0])) {
                            taxonCountHash.put(words[0], 0);
                        }
                        // A taxon with several sequences in one profile file is counted once per
                        // sequence, not once per profile.
                        taxonCountHash.put(words[0], taxonCountHash.get(words[0])+1);
                    }
                    fastaReader.close();
                    
                    // Check if we already have this in the hashmap
                    boolean redundant = false;
                    // Only profiles already kept as non-redundant are in seqIdmap, so a redundant
                    // profile always maps onto a kept one and mappings never chain.
                    for (HMMProfile prevProfile : seqIdmap.keySet()) {
                        double dupl = 0.0d;
                        for (String seqid : seqids) {
                            if (seqIdmap.get(prevProfile).contains(seqid)) dupl++;
                        }
                        
                        // The overlap is divided by the smaller set. For example, 8 of a new
                        // profile's 10 names found among an earlier profile's 20 gives 8/10 = 0.8,
                        // which is redundant. An empty name set makes the division 0/0 = NaN,
                        // which fails the test, so empty files are never marked redundant.
                        if (dupl / Math.min(seqids.size(), seqIdmap.get(prevProfile).size()) > 0.7d) {
                            // More than 70% in common, map onto the earlier profile
                            redundancyMap.put(profile, prevProfile);
                            redundant = true;
                            print(String.format("  Profile \"%s\" is redundant with \"%s\".", profile.getPfamName(), prevProfile.getPfamName()));
                            break;
                        }
                    }
                    
                    if (!redundant) {
                        seqIdmap.put(profile, seqids);
                    }
                }                
            }
            
            // Scan reference genomes for those present in >25% of the profiles 
            // to use for the positive control sequences (each taxon with >x hits gets a concatenated sequence)
            HashMap<String,StringBuilder> concatenatedSeqHash = new HashMap<>();
            for (String taxonid : taxonCountHash.keySet()) {
                // With 40 profiles a taxon needs more than 10 counted sequences to get a row in
                // the concatenated alignment.
                if (taxonCountHash.get(taxonid) > profileDB.getProfiles().size()*0.25d) {
                    concatenatedSeqHash.put(taxonid, new StringBuilder());
                }
            }            
            print(String.format("Selected %d/%d reference taxa for alignment.", concatenatedSeqHash.size(), taxonCountHash.size()));
            if (concatenatedSeqHash.isEmpty()) {
                print("  Skipping profile DB, no reference genomes!");
                continue;
            }
            
            // Parse bins and select those for which we have sequences
            int binsAnalysed=0;
            // totalBins also counts null entries, so the "Selected x/y bins" message includes them
            // in y.
            int totalBins = 0;            
            int seqCountInShortlist=0;
            int seqCountInAutobins=0;
            for (BinSet binset : binsets) {
                if (binset.getBins().isEmpty()) continue;
                for (Bin bin : binset.getBins()) {
                    totalBins++;
                    if (bin == null) {
                        print("  WARNING: detected null bin in set!");
                        continue;
                    }
                    if (bin.getTotalProfileExtent(profileDB) > minimumProfileExtent) {
                        binsAnalysed++;
                        
                        // These two counts later decide which of the two trees is built; a set
                        // with no selected bins gets no tree.
                        if (binset == context.getSample().getShortlist()) {
                            seqCountInShortlist++;
                        } else {
                            seqCountInAutobins++;
                        }                        
                        
                        // Bin rows are keyed "binset|bin". trimAndConcatenate relies on the "|" to
                        // tell bin rows from reference taxon rows.
                        concatenatedSeqHash.put(binset.getName()+"|"+bin.getName(), new StringBuilder());
                    }                    
                }
            }
            
            print(String.format("Selected %d/%d bins for alignment.", binsAnalysed, totalBins));
            if (binsAnalysed == 0) {
                print("  Skipping profile DB, no bins to analyze!");
                continue;
            }
            
            // Parse detected profile genes per sample
            HashMap<HMMProfile,ArrayList<FastaSeq>> detectedGenes = new HashMap<>();
            for (Sample sample : project.getSamples()) {
                // Headers in these files are split on "~": the first field must be an integer
                // index into the sample's contigs, and the third must be a profile name in this
                // DB.
                File detectedGeneFile = new File(context.getProject().getOutputFolder(), sample.getName()+"-vs-"+ profileDB.getName() + ".fasta");
                
                FastaFactory fastaReader = new FastaFactory(detectedGeneFile, FastaFactory.READ);
                // The counter restarts at 1 for each sample and only makes the new names unique;
                // the part after "~" is dropped again when the aligned rows are merged.
                int seqid = 0;
                while (fastaReader.hasNext()) {
                    seqid++;
                    FastaSeq seq1 = fastaReader.next();
                    String [] words = seq1.getName().split("~");
                    if (words.length < 3) {
                        print(String.format("Warning, could not parse profile from \"%s\"!", seq1.getName()));
                        continue;
                    }
                    
                    HMMProfile profile = profileDB.getProfile(words[2]);
                    if (profile==null) {
                        print(String.format("Warning, could not parse profile from \"%s\"!", seq1.getName()));
                        continue;
                    }
                    
                    AnnotatedContig contig = sample.getContigs().get(Integer.parseInt(words[0]));
                    for (BinSet binset : binsets) {
                        // A contig may belong to a bin in each set, so the same gene can be stored
                        // twice, once under each bin set's row name.
                        Bin bin = contig.getBin(binset);
                        if (bin == null) continue;
                        if (concatenatedSeqHash.containsKey(binset.getName()+"|"+bin.getName())) {
                            
                            // Use bin info to build the new sequence name
                            FastaSeq seq2 = new FastaSeq(String.format("%s|%s~%d", binset.getName(), bin.getName(), seqid));
                            seq2.setSequence(seq1.getSequence());
                            
                            // If redundant, use the profile it is redundant with 
                            if (redundancyMap.containsKey(profile)) {
                                // Because targets of redundancyMap are never keys in it, the
                                // reassigned profile is unaffected when the lookup repeats for the
                                // next bin set.
                                profile = redundancyMap.get(profile);
                            }
                            
                            // Store the new sequence under its profile
                            if (!detectedGenes.containsKey(profile)) {
                                detectedGenes.put(profile, new ArrayList<>());
                            }                 
                            detectedGenes.get(profile).add(seq2);
                        }
                    }
                }
            }
            
            // Perform alignment
            updateProgress(1+currentProfileDBindex*progressPerProfileDB);
            File profileTempFolder = new File(tempFolder, profileDB.getProfileFolderName());
            // mkdir creates only the last level, so the temp folder itself must already exist.
            if (!profileTempFolder.exists() && !profileTempFolder.mkdir()) {
                throw new Exception(String.format("Could not create profile folder \"%s\"", profileTempFolder));
            }
            int currentProfileIndex = 0;
            File[] concatenatedAlignmentFiles = new File[2];
            concatenatedAlignmentFiles[0] = new File(profileTempFolder, "autobins.concatenated.aligned.fasta");
            concatenatedAlignmentFiles[1] = new File(profileTempFolder, "shortlist.concatenated.aligned.fasta");
            
            print("  Initiating alignment...");
            // Float so that small shares survive; 16 units over 40 profiles gives 16*0.8/40/2 =
            // 0.16 per profile.
            float progressPerProfile = (progressPerProfileDB*0.8f)/profileDB.getProfiles().size()/2;
            for (HMMProfile profile : profileDB.getProfiles().values()) {
                
                // Cancelling returns from run() at once, so no trees are built for this or any
                // later DB.
                if (isCancelled()) return;
                
                updateProgress(1+(int) (progressPerProfile*currentProfileIndex + currentProfileDBindex*progressPerProfileDB + 2));
                
                currentProfileIndex++;
                print(String.format("  (%d/%d) %s ....", currentProfileIndex, profileDB.getProfiles().size(), profile.getPfamName()));
                File fastaFile = profileDB.getProfileFastaFile(profile.getPfamName());
                if (!Utils.isFileReady(fastaFile)) {
                    print("  No reference sequences.");
                    continue;
                }
                
                // abort if no sequences detected in samples for this profile or profile marked redundant
                if (detectedGenes.get(profile)==null) {
                    print("  No genes detected.");
                    continue;
                }
                if (redundancyMap.containsKey(profile)) {
                    print("  Redundant.");
                    continue;
                }
                
                // Build input for alignment, combine detected sequences with those from profile
                FastaFactory fastaReader = new FastaFactory(fastaFile, FastaFactory.READ);
                // The combined input file is named after the profile inside the DB's temp folder.
                File tempFastaFile = new File(profileTempFolder, profile.getPfamName());
                FastaFactory fastaWriter = new FastaFactory(tempFastaFile, FastaFactory.WRITE);
                print(String.format("  Writing combined reference and detected gene sequences to \"%s\"...", tempFastaFile));
                int referenceCount = 0;
                while (fastaReader.hasNext()) {
                    fastaWriter.write(fastaReader.next());
                    referenceCount++;
                }
                if (referenceCount == 0) {
                    print("  No reference genes in fasta file.");
                    continue;
                }
                
                for (FastaSeq detectedGene : detectedGenes.get(profile)) {
                    fastaWriter.write(detectedGene);
                }
                fastaWriter.close();
                fastaReader.close();
                
                // Align using MAFFT
                BufferedReader reader = alignmentFactory.runMAFFT(tempFastaFile, null, AlignmentFactory.STRATEGY_MAFFT_ROUGH);
                fastaReader = new FastaFactory(reader);
                HashMap<String, String> alignment = new HashMap<>();
                int alignmentLength=0;
                boolean unequalLength = false;
                while (fastaReader.hasNext()) {
                    FastaSeq seq1 = fastaReader.next();
                                        
                    // Merge sequences of members of same cluster
                    String [] words = seq1.getName().split("~");                            
                    // Rows are merged on the text before the first "~". Each reference taxon, and
                    // each "binset|bin", therefore ends up as one aligned row, with multiple genes
                    // combined by mergeSeq.
                    String sequence = alignment.get(words[0]);
                    if (sequence != null) {
                        sequence = mergeSeq(sequence, seq1.getSequence());
                    } else {
                        sequence = seq1.getSequence();
                    }
                    alignment.put(words[0], sequence);
                    
                    // Keep track of expected alignment length, to identify conflicts (should never occur!)
                    if (alignmentLength > 0 && alignmentLength != sequence.length()) {
                        unequalLength = true;
                    }
                    alignmentLength = sequence.length();
                }
                fastaReader.close();
                
                if (alignment.isEmpty()) {
                    print("  Warning: Alignment unsuccessfull!");
                    continue;
                } else if (unequalLength) {
                    print("  Warning: Alignment contains sequences of unequal length!");
                    continue;
                }
                
                // Trim redundant positions and add to concatenated alignment
                trimAndConcatenate(concatenatedSeqHash, alignment, alignmentLength);    
                
                // Write combined alignment to files 
                for (int i=0; i<2; i++) {
                    File aFile = concatenatedAlignmentFiles[i];
                    fastaWriter = new FastaFactory(aFile, FastaFactory.WRITE);
                    
                    for (Map.Entry<String, StringBuilder> entry : concatenatedSeqHash.entrySet()) {
                        
                        // Build file for shortlist (i=1), only using autobins (i=0); bin rows are
                        // "binset|bin", and the autobin set is named "Bins"
                        String [] words = entry.getKey().split("\\|");
                        if (words.length > 1 && ((i==0 && "Shortlist".equalsIgnoreCase(words[0])) || (i==1 && "Bins".equalsIgnoreCase(words[0])))) {
                            continue;                             
                        }
                        
                        FastaSeq seq1 = new FastaSeq(entry.getKey());
                        seq1.setSequence(entry.getValue().toString());
                        fastaWriter.write(seq1);
                    }       
                    fastaWriter.close();                 
                }                
            }
            
            // build trees
            print("  Building tree(s) from concatenated alignment...");
            // Uses the alignment files from the last profile written, which hold columns from all
            // profiles concatenated so far.
            for (int i=0; i<2; i++) {
                
                // Skip shortlist if nothing to do!
                if ((i==1 && seqCountInShortlist==0) || (i==0 && seqCountInAutobins == 0)) {
                    continue;
                }
                
                // Build a tree for this binset
                context.setBinset(binsets[i], null);
                File aFile = concatenatedAlignmentFiles[i];
                // The profile DB is still the one set at the start of this iteration, so the tree
                // path is requested for this bin set and DB.
                File treeFile = getFile("fileTreeNewick");
                PhylogeneticTreeFactory factory = new PhylogeneticTreeFactory(getRunner());     
                updateProgress(1+(int)(0.8*progressPerProfileDB) + currentProfileDBindex*progressPerProfileDB);
                factory.runFasttree(aFile, treeFile, !profileDB.isTranslated());             
            }  
        }
    }
    
    @Override
    public void loadData () throws Exception {     
        Project project = context.getProject();
        
        // Check if already done
        for (BinSet binset : binsets) {
            // The break leaves only the inner loop; a single ready tree file for any bin set and
            // DB is enough to set STATUS_LOADING.
            context.setBinset(binset, null);
            for (HMMprofileDB profileDB : project.getProfileDBs()) {
                context.setProfileDB(profileDB);
                File treeFile = getFile("fileTreeNewick");
                if (Utils.isFileReady(treeFile)) {
                    setStatus(STATUS_LOADING);
                    break;
                }
            }
        }
        
        print(getDescr() + ": Loading data...");
        // Progress is reported as complete before the status check, including when loading is
        // skipped.
        updateProgress(100);
        
        // STATUS_LOADING falls through to loading, STATUS_ERROR and STATUS_CANCELLED skip it, and
        // any other value becomes STATUS_SCHEDULED with nothing loaded.
        switch(status) {
            case STATUS_LOADING:                
                break;
            case STATUS_ERROR:            
            case STATUS_CANCELLED:
                print("Skipping loading of module results...");
                return;
            default:
                status = STATUS_SCHEDULED;
        }        
        
        if (status==STATUS_LOADING) {        
            _loadData();
            // STATUS_COMPLETED is set only after _loadData returns without throwing.
            setStatus(STATUS_COMPLETED);
        }        
    }
    
    @Override
    public void _loadData() throws Exception {             
        Project project = context.getProject();
        context.getSample();

        PhylogeneticTreeFactory treeReader = new PhylogeneticTreeFactory(getRunner());
        File taxonomyFile = getFile("setTaxonomyFile");
        // Taxa are keyed by integer id, matching leaf names that parse as integers.
        HashMap<Integer,Taxon> taxonHash = TaxonFactory.readTaxaAsHash(taxonomyFile, false);
        for (BinSet binset : binsets) {
            context.setBinset(binset, null);
            for (HMMprofileDB profileDB : project.getProfileDBs()) {
                context.setProfileDB(profileDB);
                File treeFile = getFile("fileTreeNewick");
                // A bin set and DB pair without a ready tree file is skipped and gets no tree.
                if (!Utils.isFileReady(treeFile)) continue;

                BufferedReader reader = new BufferedReader(new FileReader(treeFile));
                StringBuilder newickBuilder = new StringBuilder();
                String line;
                while ((line=reader.readLine()) != null) {
                    // Lines are joined without separators, so a Newick string split over several
                    // lines is read as one.
                    newickBuilder.append(line);
                }
                reader.close();

                PhylogeneticTree tree = new PhylogeneticTree();
                tree.setName(profileDB.getName()+" of "+binset.getName());
                tree.setNewick(newickBuilder.toString());
                treeReader.parseNewick(tree);
                print(String.format("Tree from file \"%s\" has %d leaves.", treeFile.getAbsolutePath(), tree.getAllLeaves().size()));

                // Link nodes with taxon and bin objects
                for (TreeNode node : tree.getAllLeaves()) {
                    try {
                        // Leaf names come from the alignment row keys: reference taxon ids parse
                        // as integers, and bin rows fall into the catch below.
                        int taxonid = Integer.parseInt(node.getName());
                        Taxon t = taxonHash.get(taxonid);
                        if (t == null) {
                            print("Warning: unknown taxon in tree: "+node.getName());
                            continue;
                        }
                        node.setTaxon(t);
                    } catch (NumberFormatException e) {
                        // For a name such as "Bins|bin_3", only "bin_3" is looked up in the
                        // current set; the set prefix is not compared, and a name without "|" is
                        // left unlinked.
                        String [] words = node.getName().split("\\|");
                        if (words.length > 1) {
                            Bin b = binset.getBinByName(words[1]);
                            if (b == null) {
                                print(String.format("Warning: bin from tree \"%s\" not found in binset \"%s\"", node.getName(), binset.getName()));
                                continue;
                            }
                            node.setBin(b);
                        }
                    }

                }

                TreeNodeFormatter formatter = new BinTreeNodeFormatter("default");                
                tree.setFormatter(formatter);
                
                // Root on the largest clade containing only Eukaryota and Archaea
                TreeNode newRoot = findEukaryaArchaealChild(tree.getRoot());
                if (newRoot != null) {
                    tree.reroot(newRoot);
                }
                
                // Sets for rank indices 0 to 6 are created once and shared by the whole recursion,
                // which clears them at each node.
                HashMap<Integer,HashSet<String>> rankHash = new HashMap<>();
                for (int rank=0; rank<7; rank++) {
                    rankHash.put(rank, new HashSet<>());
                }
                collapseIrrelevantNodes(tree.getRoot(), rankHash);
                    
                // Add to binset
                binset.getTrees().put(profileDB, tree);
                controller.getContext().setTree(tree);
            }
        }
    }
    
    /**
     * Combines two aligned rows column by column, preferring seq2's character where it is a
     * letter. For example, "AC--" and "--GT" give "ACGT", and "AC" with "GT" gives "GT". If the
     * lengths differ, the longer row is returned unchanged after a warning.
     */
    private String mergeSeq(String seq1, String seq2) {
        if (seq1.length() > seq2.length()) {
            print("  Warning: expected equal length for sequences!");
            return seq1;
        }
        if (seq2.length() > seq1.length()) {
            print("  Warning: expected equal length for sequences!");
            return seq2;
        }
        
        StringBuilder builder = new StringBuilder();
        for (int pos=0; pos<seq1.length(); pos++) {
            char base1 = seq1.charAt(pos);
            char base2 = seq2.charAt(pos);
            if (Character.isAlphabetic(base2)) {
                builder.append(base2);
            } else {
                builder.append(base1);
            }
        }
        
        return builder.toString();
    }

    /**
     * Keeps only alignment columns in which at least one bin row (a key containing "|") has a
     * letter, and appends each kept column to every concatenated row. Rows absent from this
     * profile's alignment receive "-", and aligned rows not in concatenatedSeqHash are dropped.
     * For example, a bin row "A-C-" with a reference row "AGCT" keeps columns 0 and 2, so both
     * rows gain "AC" and any missing row gains "--".
     */
    private void trimAndConcatenate(HashMap<String,StringBuilder> concatenatedSeqHash, HashMap<String, String> alignment, int alignmentLength) {
        int positionsKept=0;
        int aaAdded=0;
        int newAlignmentLength = 0;
        for (int pos=0; pos<alignmentLength; pos++) {
            boolean posHasBase=false;

            Iterator<Map.Entry<String, String>> alignmentIt = alignment.entrySet().iterator();
            while (alignmentIt.hasNext()) {
                Map.Entry<String, String> seq = alignmentIt.next();
                // charAt(pos) stays in range because run() passes only alignments whose rows all
                // have length alignmentLength.
                if (seq.getKey().contains("|") && Character.isLetter(seq.getValue().charAt(pos))) {
                    posHasBase = true;
                    break;
                }
            }
            if (posHasBase) {

                Iterator<Map.Entry<String, StringBuilder>> concatIt = concatenatedSeqHash.entrySet().iterator();
                positionsKept++;
                while (concatIt.hasNext()) {
                    Map.Entry<String, StringBuilder> seq = concatIt.next();
                    String alignedSeq = alignment.get(seq.getKey());
                    if (alignedSeq==null) {
                        // Gap to be added
                        seq.getValue().append("-");
                    } else {
                        seq.getValue().append(alignedSeq.charAt(pos));
                        // Counts every character copied from the alignment, gap characters
                        // included.
                        aaAdded++;
                    }
                    // All builders gain one character per kept column, so the length of the last
                    // one visited is the length of every row.
                    newAlignmentLength = seq.getValue().length();
                }
            }

        }        
        
        print(String.format("  Concatenated alignment length %d positions; kept %d/%d positions for profile, added %d aminoacids or nucleotides.", 
                newAlignmentLength, positionsKept, alignmentLength, aaAdded));
    }

    /**
     * Returns the subtree with the most leaves whose taxon-bearing leaves all have superkingdom
     * Eukaryota or Archaea, or null if none exists. Leaves without a taxon, such as bin leaves, do
     * not disqualify a clade. A single leaf is never chosen, and on equal leaf counts the first
     * child found is kept.
     */
    private TreeNode findEukaryaArchaealChild(TreeNode node) {
        
        boolean containsOnlyEukaryaArchaea=true;
        if (node.isLeaf()) return null;

        for (TreeNode leaf : node.getAllLeaves()) {
            Taxon t = leaf.getTaxon();
            if (t == null) continue;

            if (!"Eukaryota".equalsIgnoreCase(t.getStringAtRank(Taxon.SUPERKINGDOM)) &&
                    !"Archaea".equalsIgnoreCase(t.getStringAtRank(Taxon.SUPERKINGDOM))) {
                containsOnlyEukaryaArchaea = false;
                break;
            }
        }
        
        // When the node qualifies, its descendants are not searched, since none can have more
        // leaves.
        if (containsOnlyEukaryaArchaea) {
            return node;
        }
        
        // Descend again
        TreeNode bestChild=null;
        int bestChildLeavesCount=0;
        for (TreeNode child : node.getChildren()) {
            TreeNode success = findEukaryaArchaealChild(child);
            if (success != null && success.getLeafCount() > bestChildLeavesCount) {
                bestChild = success;
                bestChildLeavesCount = success.getLeafCount();
            }
        }        
        
        return bestChild;
    }
    
    /**
     * Walks down from the given node and condenses clades that contain no bin leaf. Each such
     * clade is labelled with the name at the highest rank index (6 down to 1) at which all its
     * taxon leaves share a single name. Clades containing a bin, or without any rank with a single
     * name, are searched further through their children.
     */
    private void collapseIrrelevantNodes(TreeNode node,  HashMap<Integer,HashSet<String>> taxonHash) {

        if (node.isLeaf()) {
            return;
        }

        // Check if we have any bins, or else count the unique taxa
        for (HashSet<String> set : taxonHash.values()) {
            // The sets are shared with the parent call, which has finished using them before it
            // descends, so clearing here is needed to count only this node's leaves.
            set.clear();
        }
        
        boolean binFound = false;
        for (TreeNode leaf : node.getAllLeaves()) {
            Bin b = leaf.getBin();
            Taxon t = leaf.getTaxon();
            if (t != null) {
                for (int rank=1; rank<7; rank++) {
                    taxonHash.get(rank).add(t.getStringAtRank(rank));
                }
            } 
            if (b != null) {
                binFound=true;
                // The scan stops at the first bin leaf because the rank sets are not used once a
                // bin is found.
                break;
            }
        }

        if (binFound) {
            // If bins present, continue
            for (TreeNode child : node.getChildren()) {
                collapseIrrelevantNodes(child, taxonHash);
            }

        } else {
            // Choose the lowest unique singleton taxon
            for (int rank=6; rank>=1; rank--) {
                // Leaves without taxa add nothing, so a clade whose leaves all lack taxa has only
                // empty sets and is descended rather than condensed.
                if (taxonHash.get(rank).size() == 1) {
                    
                    for(Iterator<String> it = taxonHash.get(rank).iterator();it.hasNext();)  {
                        String nodeName = it.next(); 
                        node.setDescr(nodeName);
                        node.setIsCondensed(true);
                    }
                    // A condensed node's children are not visited, so nested clades keep their
                    // existing labels.
                    return;
                }
            }
            
            // Descend if no luck
            for (TreeNode child : node.getChildren()) {
                collapseIrrelevantNodes(child, taxonHash);
            }            
        }
    }      
    
}
