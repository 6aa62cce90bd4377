package org.ralrilin.gui;

import java.awt.geom.AffineTransform;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;

import javax.swing.JComponent;

import org.ralrilin.data.binner.Bin;
import org.ralrilin.data.binner.BinSet;
import org.ralrilin.data.binner.DensityContour;
import org.ralrilin.data.binner.DensityMap;
import org.ralrilin.data.sequence.AnnotatedContig;
import org.ralrilin.data.taxon.Taxon;
import org.ralrilin.data.tree.PhylogeneticTree;
import org.ralrilin.data.tree.TreeNode;
import org.ralrilin.external.BlastHit;
import org.ralrilin.external.HMMProfileLinker;
import org.ralrilin.external.HMMprofileDB;
import org.ralrilin.modules.BasicModule;
import org.ralrilin.modules.ModuleRunner;
import org.ralrilin.project.Project;
import org.ralrilin.project.ReadSet;
import org.ralrilin.project.Sample;
import org.ralrilin.utils.Utils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * GuiContext is a mutable object representing the state that's being edited / displayed by the GUI
 */
public class GuiContext {
	
	public static final int FLAG_PROJECT = 1;
	public static final int FLAG_SAMPLE = 2;
	public static final int FLAG_BIN = 4;
	public static final int FLAG_GENE = 8;
	public static final int FLAG_SELECTED_GENES = 16;
	public static final int FLAG_MODULE = 32;
	public static final int FLAG_SCRIPT = 64;
	public static final int FLAG_TREE = 128;
	public static final int FLAG_PROFILEDB = 256;
	public static final int FLAG_SELECTED_PROFILES = 512;
	public static final int FLAG_READSET = 1024;
	public static final int FLAG_CONTIGS = 2048;
	/**
	 * Tag i names the flag with value 1<<i, so the order here must match the constants above:
	 * "bin" at index 2 gives 1<<2 = 4 = FLAG_BIN, and "reads" at index 10 gives 1024 =
	 * FLAG_READSET.
	 */
	public static final String[] FLAG_TAGS = {
		"project","sample","bin","gene",
		"selectedGenes","module","script","tree",
		"profileDB", "selectedProfiles","reads","contigs"};

	
	// PROJECT DATA
	protected Project project;
	protected Sample sample;
	protected int readSetID1;
	protected int readSetID2;
	private int gcCovPanelMode = DensityMap.MODE_GC_COV;

	
	// DERIVABLE PROJECT DATA
	private BinSet binset;
	private Bin bin;
	private Bin volatileBin;
	private PhylogeneticTree tree;
	private TreeNode treeNode;
	private ArrayList<BlastHit> profileHits;
	private final HashSet<AnnotatedContig> selectedContigs;
	private ModuleRunner activeScript;
	private HashMap<String, Taxon> taxonTree;
	private HMMprofileDB profileDB;
	private final HashSet<String> selectedProfiles;
	private BasicModule module;
	private DensityContour activeContour;
	private AffineTransform transformResolution;
	private AffineTransform transformPhysical;
	
	// GUI ITEMS

	private final LinkedHashSet<GuiContextListener> listeners;
		
	protected JComponent SVGsaveTarget;
	protected JComponent popupContent;
	private boolean silenced = false;
	private int taxonRank = Taxon.GENUS;
	private int autoBinsRank = Sample.BINSET_ID_AUTOBINS;
	
	public GuiContext(){
		listeners = new LinkedHashSet<GuiContextListener>();
		selectedProfiles = new HashSet<String>();
		selectedContigs = new HashSet<AnnotatedContig>();
		profileHits = new ArrayList<BlastHit>();
	}
	
	/**
	 * Duplicate constructor
	 * @param templ
	 */
	public GuiContext(GuiContext templ){
		
		listeners = new LinkedHashSet<GuiContextListener>();
		selectedProfiles = new HashSet<String>();
		selectedContigs = new HashSet<AnnotatedContig>();
		profileHits = new ArrayList<BlastHit>();
		

		sample = templ.sample;
		project=templ.project;
		binset= templ.binset;
		tree = templ.tree;
		selectedContigs.addAll(templ.selectedContigs);
		activeScript = templ.activeScript;
		profileHits.addAll(templ.profileHits);
		bin = templ.bin;
		profileDB = templ.profileDB;
		selectedProfiles.addAll(templ.getSelectedProfiles());
		module = templ.module;
		readSetID1 = templ.readSetID1;
		readSetID2 = templ.readSetID2;
		
	}
	
	/**
	 * Returns the GUI's current project
	 * 
	 * @return The project as set in the context
	 */
	public Project getProject() {
		return project;
	}
	
	public boolean hasProject(){return project!=null;}
	/**
	 * Sets the GUI's current project
	 * 
	 * Setting the project to its current value will have no effect.
	 * 
	 * All sub objects (e.g. sample, bins) are set to null or
	 * the project's default values. 
	 * 
	 * @param project
	 */
	public void setProject(Project project){
		// no change
		if(project==this.project) return;
		
		// reset project sub-objects
		sample=null;
		binset=null;
		bin=null;
		selectedContigs.clear();
		tree=null;
		readSetID1=0;
		
		this.project = project;
		
		popupContent=null;
		
		if(project!=null){
			if(project.getSampleCount()>0){
				sample = project.getSamples().get(0);
				GuiAction action = GuiActionFactory.get("setBinset");
				// The auto bin set is preferred when it has bins. Otherwise the sample's unbinned
				// contigs form the current bin and bin set. The action's content is left alone
				// while silenced.
				if(sample.getAutoBinSet()==null || sample.getAutoBinSet().getBins().isEmpty()){
					bin= sample.getBinWithUnbinnedContigs();
					binset = sample.getBinsetForUnbinnedContigs();
					if(!silenced) action.setContent(0);
				}else{
					bin=sample.getAutoBinSet().getBins().get(0);
					binset=sample.getAutoBinSet();
					if(!silenced) action.setContent(1);
				}
			}
		}
		fireContextEvent(GuiContextEvent.ALL_CHANGE);
	}
	
	public boolean hasActiveScript(){return activeScript!=null;}
	/**
	 * Returns the currently active script
	 * 
	 * @return The currently active script
	 */
	public ModuleRunner getActiveScript() {
		return activeScript;
	}

	/**
	 * Sets the currently active script to the argument
	 * 
	 * @param runner
	 */
	public void setActiveScript(ModuleRunner runner){
		activeScript=runner;
		fireContextEvent(GuiContextEvent.LITTLE_CHANGE);
	}
	
	/**
	 * @return The sample
	 */
	public Sample getSample() {
		return sample;
	}
	public boolean hasSample(){return sample!=null;}

	/**
	 * @return The taxon library
	 */
	public HashMap<String, Taxon> getTaxonTree(){
		return taxonTree;
	}
	
	/**
	 * Updates the taxon library
	 * @param taxonTree An existing Taxon library or null
	 */
	public void setTaxonTree(HashMap<String, Taxon> taxonTree){
		this.taxonTree = taxonTree;
	}
	
	/**
	 * @return The current module.
	 */
	public BasicModule getModule(){
		return module;
	}
	
	public boolean hasModule(){return module!=null;}
	
	/**
	 * Sets the current module; an event is only fired for a non-null module
	 */
	public void setModule(BasicModule module){
		this.module = module;
		// Clearing the module fires no event.
		if(module!=null){
			fireContextEvent(GuiContextEvent.MODULE_CHANGE);
		}
	}
	
	/**
	 * Returns the globally-set tax rank for this GUI (say, in the Bin popup menu)
	 * @return The taxon rank as a one of the Taxon class' constants
	 */
	// UTIL
	public int getTaxonRank() {
		return taxonRank;
	}

	/**
	 * Sets the globally-set tax rank 
	 * @param taxonRank One of the Taxon class' rank constants
	 */
	public void setTaxonRank(int taxonRank) {
		// Setting an unchanged rank fires no event.
		if(taxonRank == this.taxonRank) return;
		this.taxonRank = taxonRank;
		fireContextEvent(GuiContextEvent.TAXON_RANK_CHANGE);
	}
	
	/**
	 * Returns the globally-set default rank for auto binning
	 * @return The rank
	 */
	public int getAutoBinsRank() {
		return autoBinsRank;
	}

	/**
	 * Sets the globally-set autobinning rank: the ID of the bin set that the bin plots show
	 * @param autoBinsRank Sample.BINSET_ID_UNBINNED, BINSET_ID_AUTOBINS or BINSET_ID_SHORTLIST
	 */
	public void setAutoBinsRank(int autoBinsRank) {
		if(autoBinsRank == this.autoBinsRank) return;
		// Any other rank is ignored silently and fires no event.
		if(autoBinsRank==Sample.BINSET_ID_AUTOBINS || autoBinsRank==Sample.BINSET_ID_SHORTLIST || autoBinsRank==Sample.BINSET_ID_UNBINNED){
		this.autoBinsRank = autoBinsRank;
		fireContextEvent(GuiContextEvent.TAXON_RANK_CHANGE);
		}
	}

	/**
	 * Sets the current sample
	 * 
	 * If the sample is null and the project is set, the first
	 * sample is silently chosen.
	 * 
	 * The sample's unbinned bin is loaded, but all other data remain
	 * unloaded
	 * 
	 * @param s
	 */
	public void setSample(Sample s){
		// no change
		if(s==sample) return;

		// default to first sample
		if(s==null && project!=null && project.getSampleCount()>0){
			s=project.getSamples().get(0);
		}
				
		// reset sample sub-objects
		selectedContigs.clear();
		
		// Only the bin follows the new sample; the bin set and tree keep their current values.
		sample = s;
		if(sample==null) bin=null;
		else bin = sample.getBinWithUnbinnedContigs();
		
		fireContextEvent(GuiContextEvent.ALL_CHANGE);
	}
	
	/**
	 * Gets the current panels mode for Coverage panels
	 * @return The panel mode
	 */
	public int getGcCovPanelMode() {
		return gcCovPanelMode;
	}

	/**
	 * Sets the current panels mode for Coverage panels
	 */
	public void setGcCovPanelMode(int gcCovPanelMode) {
		this.gcCovPanelMode = gcCovPanelMode;
	}

	/**
	 * @return The current bin
	 */
	public Bin getBin(){
		return bin;
	}
	
	public boolean hasBin(){return bin!=null;}
	
	/**
	 * @return The current volatile bin
	 */
	public Bin getVolatileBin(){
		return volatileBin;
	}
	
	public void setVolatileBin(Bin volatileBin){
		this.volatileBin=volatileBin;
		fireContextEvent(GuiContextEvent.BIN_CHANGE);
	}
	
	
	public void setBin(Bin bin, JComponent source){
		_setBin(bin, new GuiContextEvent(this, source));
	}

	private void _setBin(Bin bin, GuiContextEvent ev){

		// The sample and bin set follow the bin, so selecting a bin from another sample also
		// switches the sample. The tree is re-resolved for the current profile DB whenever the bin
		// set changes.
		if(bin==this.bin) return;
		this.bin=bin;

		ev.addFlag(GuiContextEvent.BIN_CHANGE);
		
		if(this.bin==null) return;
		
		if(bin.getSample()!=sample){
			sample=bin.getSample();
			ev.addFlag(GuiContextEvent.SAMPLE_CHANGE);
		}
		
		BinSet newset = bin.getBinSet();
		if(newset!=binset){
			ev.addFlag(GuiContextEvent.BINSET_CHANGE);
			binset=newset;
			if(binset!=null && profileDB!=null){
				this.tree=binset.getTrees().get(profileDB);
			}else this.tree=null;
			ev.addFlag(FLAG_TREE);
		}
		// Any real bin change drops the volatile bin.
		volatileBin=null;
		
		fireContextEvent(ev);
	}
	
	/**
	 * @return The current binset
	 */
	public BinSet getBinset(){
		return binset;
	}
	
	/**
	 * Sets the current binset
	 * 
	 * @param binset
	 */
	public void setBinset(BinSet binset, JComponent src){
		GuiContextEvent ev = new GuiContextEvent(this, src);
		
		// A null bin set is ignored without firing an event.
		if(binset==null) return;
		
		if(binset!=this.binset){
			ev.addFlag(GuiContextEvent.BINSET_CHANGE);
		}
		// The tree is looked up in the new bin set for the current profile DB. Without a profile
		// DB there is no tree.
		if(profileDB!=null){
			this.tree=binset.getTrees().get(profileDB);
		}else this.tree=null;
		ev.addFlag(FLAG_TREE);

		// An empty bin set falls back to its unbinned bin.
		if(!binset.getBins().isEmpty()){
			_setBin(binset.getBins().get(0), ev);
		}else{
			setBin(binset.getUnbinned(), src);
		}
		
		this.binset=binset;
		fireContextEvent(ev);
	}
	
	/**
	 * @return The current tree
	 */
	public PhylogeneticTree getTree(){
		return tree;
	}
	
	public boolean hasTree(){ return tree!=null; }
	
	public int getReadSetID1() {
		return readSetID1;
	}

	public void setReadSetID1(int readSetID1) {
		this.readSetID1 = readSetID1;
		fireContextEvent(GuiContextEvent.READSET_CHANGE);
	}

	public int getReadSetID2() {
		return readSetID2;
	}

	public void setReadSetID2(int readSetID2) {
		this.readSetID2 = readSetID2;
		fireContextEvent(GuiContextEvent.READSET2_CHANGE);
	}	
	
	/**
	 * Sets the current tree
	 */
	public void setTree(PhylogeneticTree tree){
		if(tree==this.tree) return;
		this.tree =tree;
		fireContextEvent(GuiContextEvent.TREE_CHANGE);
	}
	
	public TreeNode getTreeNode(){
		return treeNode;
	}
	
	public void setTreeNode(TreeNode treeNode){
		this.treeNode =treeNode;
		fireContextEvent(GuiContextEvent.LITTLE_CHANGE);
	}
	
	/**
	 * 
	 * @return The image to be rendered to an SVG file for saving
	 */
	public JComponent getSVGsaveTarget(){
		return SVGsaveTarget;
	}
	
	/**
	 * Sets the component to be saved as SVG when the respective button is pressed
	 * 
	 * @param SVGsaveTarget The target
	 */
	public void setSVGsaveTarget(JComponent SVGsaveTarget) {
		this.SVGsaveTarget = SVGsaveTarget;
	}
	
	/**
	 * Returns the Top Hit in the profileHits list
	 * @return The best hit as set in the context
	 */
	public BlastHit getProfileHit() {
		// The first hit added counts as the top hit.
		if(profileHits.isEmpty()) return null;
		return profileHits.get(0);
	}
	
	/**
	 * @return The ArrayList of all Blast Hits set in the context.
	 */
	public ArrayList<BlastHit> getProfileHits(){
		return profileHits;
	}
	
	public void clearprofileHitsAndContigs(JComponent source){
		if(!profileHits.isEmpty() || !selectedContigs.isEmpty()){
			profileHits.clear();
			selectedContigs.clear();
			GuiContextEvent ev = new GuiContextEvent(this, source);
			ev.addFlag(GuiContextEvent.GENE_CHANGE);
			ev.addFlag(GuiContextEvent.CONTIGS_CHANGE);
			fireContextEvent(ev);
		}
	}
	
	public boolean hasProfileHit(){
		return !profileHits.isEmpty();
	}
	
	/**
	 * Adds a Blast Hit to this context and selects the contig it belongs to
	 * @param profileHit
	 */
	public void addProfileHit(BlastHit profileHit, JComponent source) {
		GuiContextEvent ev = new GuiContextEvent(this, source);
		// Duplicates are detected with the list's contains, so an equal hit is skipped and no
		// event fires.
		if(profileHits.contains(profileHit)) return;

		profileHits.add(profileHit);
		ev.addFlag(GuiContextEvent.GENE_CHANGE);
		
		if(profileHit!=null && sample!=null){
			// The hit's query ID is the key into the sample's contig hash.
			AnnotatedContig contig = sample.getContigHash().get(profileHit.getQueryID());
			if(contig!=null){
				if(!selectedContigs.contains(contig)){
					selectedContigs.add(contig);
					ev.addFlag(GuiContextEvent.CONTIGS_CHANGE);
				}
				// Only when this is the first hit does the view jump to the bin holding its contig
				// within the current bin set.
				if(profileHits.size()==1 && binset!=null){
					setBin(contig.getBin(binset), source);
				}
			}
		}
		fireContextEvent(ev);
	}
	
	public void addProfileHits(Collection<BlastHit> selectedHits, JComponent source) {
		if(selectedHits==null || selectedHits.isEmpty()) return;
		GuiContextEvent ev = new GuiContextEvent(this, source);

		for(BlastHit profileHit : selectedHits){
			
			if(profileHits.contains(profileHit)) continue;
			profileHits.add(profileHit);
			ev.addFlag(GuiContextEvent.GENE_CHANGE);

			if(profileHit!=null && sample!=null){
				AnnotatedContig contig = sample.getContigHash().get(profileHit.getQueryID());
				if(contig!=null){
					if(!selectedContigs.contains(contig)){
						selectedContigs.add(contig);
						ev.addFlag(GuiContextEvent.CONTIGS_CHANGE);
					}
					// The bin jump happens only while the list holds exactly one hit, so in a
					// batch only the first new hit can move the bin.
					if(profileHits.size()==1 && binset!=null){
						setBin(contig.getBin(binset), source);
					}
				}
			}
		}
		fireContextEvent(ev);
	}
	
	/**
	 * Returns the set of selected contigs
	 * 
	 * @return The Contig set
	 */
	public HashSet<AnnotatedContig> getContigs(){
		// This returns the live set, and edits made through it fire no event. The same holds for
		// getProfileHits and getSelectedProfiles.
		return selectedContigs;
	}
	
	/**
	 * Adds a contig to the selection, together with its hits in the current profile DB
	 * 
	 * This method is silently ignored if the contig is null.
	 * 
	 * @param contig
	 */
	public void addContig(AnnotatedContig contig, JComponent source){
		if(contig==null) return;
		GuiContextEvent ev = new GuiContextEvent(this, source);
		if(!selectedContigs.contains(contig)){
			selectedContigs.add(contig);
			ev.addFlag(GuiContextEvent.CONTIGS_CHANGE);
			// Selecting a contig also selects all its Blast hits in the current profile DB. With
			// no profile DB, only the contig is added.
			if(getProfileDB()!=null){
				for(HMMProfileLinker linker : contig.getHMMProfiles(getProfileDB()).values()){
					for(BlastHit hit : linker.getBlastHits()){
						if(!profileHits.contains(hit)){
							profileHits.add(hit);
							ev.addFlag(GuiContextEvent.GENE_CHANGE);
						}
					}
				}
			}
			fireContextEvent(ev);
		}
	}

	public void addContigs(Collection<AnnotatedContig> contigs, JComponent source){
		if(contigs==null || contigs.isEmpty()) return;
		try{
		GuiContextEvent ev = new GuiContextEvent(this, source);
		for(AnnotatedContig contig : contigs){
			if(!selectedContigs.contains(contig)){
				selectedContigs.add(contig);
				ev.addFlag(GuiContextEvent.CONTIGS_CHANGE);
				if(getProfileDB()!=null){
					for(HMMProfileLinker linker : contig.getHMMProfiles(getProfileDB()).values()){
						for(BlastHit hit : linker.getBlastHits()){
							if(!profileHits.contains(hit)){
								profileHits.add(hit);
								ev.addFlag(GuiContextEvent.GENE_CHANGE);
							}
						}
					}
				}
			}
		}
		fireContextEvent(ev);
		}catch (Exception e) {};

	}
	
	/**
	 * Gets the current Profile DB 
	 * @return The Profile DB
	 */
	public HMMprofileDB getProfileDB() {
		return profileDB;
	}
	
	public boolean hasProfileDB(){return profileDB!=null;}

	/**
	 * Sets the Profile DB to be used to describe the selected contigs
	 * 
	 * @param profileDB The profile DB, or null
	 */
	public void setProfileDB(HMMprofileDB profileDB) {
		// The check is by reference, so setting the same DB again keeps the current profile
		// selection.
		if(profileDB==this.profileDB) return;
		this.profileDB = profileDB;

		selectedProfiles.clear();
		
		if(profileDB!=null){
			GuiAction action = GuiActionFactory.get("popupProfileOptions");
			action.setContent(profileDB.getName());	
			// A newly set DB starts with all of its profiles selected.
			selectedProfiles.addAll(profileDB.getProfiles().keySet());
		}
		GuiContextEvent ev = new GuiContextEvent(this, GuiContextEvent.GENE_PROFILE_DB_CHANGE, GuiContextEvent.GENE_PROFILE_CHANGE);
		
		// The tree flag is added only when the resolved tree actually changes.
		if(binset!=null && profileDB!=null){
			PhylogeneticTree tree = binset.getTrees().get(profileDB);
			if(this.tree!=tree) 
				ev.addFlag(GuiContextEvent.TREE_CHANGE);
			this.tree=tree;

		}	else{
			if(this.tree!=null)
				ev.addFlag(GuiContextEvent.TREE_CHANGE);
			this.tree=null;
		}
		fireContextEvent(ev);
	}
	
	/**
	 * Selects all profiles in the current profile DB
	 * 
	 * @param selected If true, all profiles will be added to the selection set, if false, all profiles will be removed from the set
	 */
	public void selectAllProfiles(boolean selected){
		// The profile DB must be set when selected is true.
		if(selected) selectedProfiles.addAll(profileDB.getProfiles().keySet());
		else selectedProfiles.clear();
		fireContextEvent(GuiContextEvent.GENE_PROFILE_CHANGE);
	}
	
	
	/**
	 * @return The Collection of all selected profiles in this DB
	 */
	public HashSet<String> getSelectedProfiles(){
		return selectedProfiles;
	}
	
	/**
	 * Check whether a profile is selected
	 * 
	 * @param profile The profile to check
	 * @return If the named profile is selected
	 */
	public boolean isSelectedProfile(String profile){
		return selectedProfiles.contains(profile);
	}

	public DensityContour getActiveContour() {
		return activeContour;
	}

	public void setActiveContour(DensityContour activeContour) {
		this.activeContour = activeContour;
	}

	public AffineTransform getTransformResolution() {
		return transformResolution;
	}

	public void setTransformResolution(AffineTransform transformResolution) {
		this.transformResolution = transformResolution;
	}

	public AffineTransform getTransformPhysical() {
		return transformPhysical;
	}

	public void setTransformPhysical(AffineTransform transformPhysical) {
		this.transformPhysical = transformPhysical;
	}

	public JComponent getPopupContent() {
		return popupContent;
	}
	
	public boolean hasPopupContent(){
		return popupContent!=null;
	}

	public void setPopupContent(JComponent popupContent) {
		this.popupContent = popupContent;
	}

	public void setSilenced(boolean silenced) {
		this.silenced = silenced;
	}

	/////////////// FIRE AND SYNCH	
	public void addListener(GuiContextListener listener){
		// Listeners are kept in a LinkedHashSet, so adding the same listener twice has no effect
		// and call order follows the first add.
		listeners.add(listener);
	}
	
	public void removeListener(GuiContextListener listener){
		listeners.remove(listener);
	}

	
	
	public void fireContextEvent(int... flags) {
		fireContextEvent(new GuiContextEvent(this, flags));
	}

	/**
	 * While silenced, or when the event carries no change, nothing is delivered. Otherwise
	 * listeners are called in registration order.
	 */
	public void fireContextEvent(GuiContextEvent ev){
		if(silenced || ev.noChange()) return;
		for(GuiContextListener listener : listeners){
			listener.contextChanged(ev);
		}
	}
	
	/**
	 * A bit is set only where both contexts hold the same non-null reference. With a null argument
	 * the comparison is against a copy of this context, so the result marks every field that is
	 * currently set.
	 */
	public int getFlags(GuiContext otherContext){
		int flags=0;
		if(otherContext==null) otherContext = new GuiContext(this);
		
		if(project!=null && project==otherContext.project)
			flags |= FLAG_PROJECT;
		if(sample!=null && sample==otherContext.sample)
			flags |= FLAG_SAMPLE;
		if(bin!=null && bin==otherContext.bin)
			flags |= FLAG_BIN;
		if(module!=null && module==otherContext.module)
			flags |= FLAG_MODULE;
		if(activeScript!=null && activeScript==otherContext.activeScript)
			flags |= FLAG_SCRIPT;
		if(tree!=null && tree==otherContext.tree)
			flags |= FLAG_TREE;
		if(profileDB!=null && profileDB==otherContext.profileDB)
			flags |= FLAG_PROFILEDB;
		// Profile selections are compared by set hash code, which is the sum of the member hashes.
		// An empty selection never sets this bit.
		if(!selectedProfiles.isEmpty() && 
				selectedProfiles.hashCode()==otherContext.selectedProfiles.hashCode())
			flags |= FLAG_SELECTED_PROFILES;
		// Read set IDs are plain ints and are compared even when both are still 0.
		if(readSetID1 ==otherContext.readSetID1)
			flags |= FLAG_READSET;
		
		// The name hashes are summed, so the result does not depend on iteration order and int
		// overflow simply wraps. The bit is only considered when this side has a selection.
		if(!selectedContigs.isEmpty() ){
			int hashCode1=0;
			for(Iterator<AnnotatedContig> it = selectedContigs.iterator(); it.hasNext();){
				AnnotatedContig c = it.next();
				hashCode1+=c.getName().hashCode();
			}
			int hashCode2=0;
			for(Iterator<AnnotatedContig> it = otherContext.selectedContigs.iterator(); it.hasNext();){
				AnnotatedContig c = it.next();
				hashCode2+=c.getName().hashCode();
			}
			if(hashCode2==hashCode1) flags |= FLAG_CONTIGS;
		}
		
		return flags;
	}
	
	/**
	 * Tags are matched as case-sensitive substrings anywhere in the text, so "project, bin" yields
	 * 1|4 = 5 and an empty string yields 0.
	 */
	public static int createFlagsFromString(String flagString) {
		int enabled =0;
		for(int i=0; i<FLAG_TAGS.length; i++){
			if(flagString.contains(FLAG_TAGS[i])) 
				enabled |= (1<<i);
		}
		return enabled;
	}
	
	public String makeIDstring(String contextDefs){
		StringBuilder descrBuilder = new StringBuilder();
		
		// Any requested part that is unset makes the whole ID null rather than partial.
		if(contextDefs.contains("project")){
			if(!hasProject()) return null;
			descrBuilder.append("Project ").append(getProject().getName());
		}
		if(contextDefs.contains("sample")){
			if(!hasSample()) return null;
			descrBuilder.append(" | Sample ").append(getSample().getName());
		}
		if(contextDefs.contains("reads")){
			// readSetID1 is used as an index into the project's read sets.
			if(!hasProject() || getReadSetID1() < 0) return null;
			descrBuilder.append(" | Readset ").append(project.getReadSets().get(getReadSetID1()));
		}
		if(contextDefs.contains("bin")){
			if(!hasBin()) return null;
			descrBuilder.append(" | Bin ").append(getBin().getName());
		}
		if(contextDefs.contains("profileDB")){
			if(!hasProfileDB()) return null;
			descrBuilder.append(" | Profile ").append(getProfileDB().getName());
		}
		if(contextDefs.contains("tree")){
			if(!hasTree()) return null;
			descrBuilder.append(" | Tree ").append(getTree().getName());
		}
		if(contextDefs.contains("contigs")){
			if(getContigs().isEmpty()) return null;
			descrBuilder.append(" | Contigs ");
			for(Iterator<AnnotatedContig> it = selectedContigs.iterator(); it.hasNext();){
				AnnotatedContig c = it.next();
				descrBuilder.append(c.getName()).append(", ");
			}
			// This drops the trailing ", ", so contigs a and b give "Contigs a, b". The order
			// follows HashSet iteration, not selection order.
			descrBuilder.setLength(descrBuilder.length()-2);
		}

		return descrBuilder.toString();
	}
	
	/**
	 * @return A DOM element representing the current context
	 */
	public Element makeContextXML(Document xmlDoc, String include) {
		Element element = xmlDoc.createElement("context"); 

		// A null include writes every part that is set; otherwise parts are picked by substring
		// match on their tag.
		if((include==null || include.contains("project")) && hasProject()){
			Element subElement = xmlDoc.createElement("project");
			subElement.setAttribute("name",getProject().getName());
			element.appendChild(subElement);
		}

		if((include==null || include.contains("sample")) && hasSample()){
			Element subElement = xmlDoc.createElement("sample");
			subElement.setAttribute("name",getSample().getName());
			element.appendChild(subElement);
		}
		
		// Written only with a project and a read set chosen (parseContextXML may set -1).
		if((include==null || include.contains("reads")) && hasProject() && getReadSetID1() >= 0){
			Element subElement = xmlDoc.createElement("reads");
			subElement.setAttribute("name",getProject().getReadSets().get(getReadSetID1()).getName());
			element.appendChild(subElement);
		}

		if((include==null || include.contains("bin")) && hasBin()){
			Element subElement = xmlDoc.createElement("bin");
			subElement.setAttribute("name",getBin().getName());
			element.appendChild(subElement);
		}
		
		if((include==null || include.contains("profileDB")) && hasProfileDB()){
			Element subElement = xmlDoc.createElement("profileDB");
			// The path is written relative to the parent of the project folder, and
			// parseContextXML resolves it against the same folder.
			subElement.setAttribute("name",Utils.createRelativeFileString(getProfileDB().getProfileFile(), getProject().getProjectFolder().getParentFile()));
			element.appendChild(subElement);
		}

		if((include==null || include.contains("tree")) && hasTree()){
			Element subElement = xmlDoc.createElement("tree");
			subElement.setAttribute("name",getTree().getName());
			element.appendChild(subElement);
		}
		
		if((include==null || include.contains("contigs")) && getContigs() != null){
			for(Iterator<AnnotatedContig> it = getContigs().iterator(); it.hasNext(); ){
				AnnotatedContig c = it.next();
				Element subElement = xmlDoc.createElement("contig");
				subElement.setAttribute("name",c.getName());
				element.appendChild(subElement);				
			}
		}

		return element;
	}

	
	/**
	 * Parts are applied in dependency order. The sample comes before the bin because setBin may
	 * switch the sample. The profile DB comes after the bin so its tree is resolved from the
	 * restored bin set.
	 */
	public void parseContextXML(Element element, Project project){
		
		// switch to the given project if the context names one
		NodeList list = element.getElementsByTagName("project");
				
		// The project argument is applied only when the XML names one. Later parts still look
		// things up in the argument.
		if(list.getLength()!=0){
			setProject(project);
		}
		
		list = element.getElementsByTagName("sample");
		if(list.getLength()!=0){
			Element subElement = (Element) list.item(0);
			setSample(project.getSample(subElement.getAttribute("name")));
		}
		
		list = element.getElementsByTagName("reads");
		if(list.getLength()!=0){
			Element subElement = (Element) list.item(0);
			ReadSet readset = project.getReadSet(subElement.getAttribute("name"));
			// List.indexOf gives -1 when the read set is not in the project.
			setReadSetID1(project.getReadSets().indexOf(readset));
		}

		list = element.getElementsByTagName("bin");
		if(list.getLength()!=0){
			Element subElement = (Element) list.item(0);
			setBin(project.getBinByName(subElement.getAttribute("name")),null);
		}
		
		list = element.getElementsByTagName("profileDB");
		if(list.getLength()!=0){
			Element subElement = (Element) list.item(0);
			
			File projectDBfile = new File (subElement.getAttribute("name"));
			// The stored path is tried as given first, then relative to the parent of the project
			// folder.
			if(!Utils.isFileReady(projectDBfile) && project!=null)
				projectDBfile = new 
					File(project.getProjectFolder().getParentFile()+File.separator+subElement.getAttribute("name"));
			
			setProfileDB(project.getProfileDB(projectDBfile.getAbsolutePath()));
		}		

		list = element.getElementsByTagName("contig");
		if(list.getLength()>0 && getSample()!=null){
			for(int i=0; i<list.getLength(); i++){
				Element subElement = (Element) list.item(i);
				// Contigs go straight into the live selection, so no event fires and no hits are
				// added. A name the sample does not hold is skipped.
				AnnotatedContig c = getSample().getContigHash().get(subElement.getAttribute("name"));
				if(c!=null) getContigs().add(c);
			}			
		}		
	}
}
