/*
 * Records a user's bin edits as an ordered list of tasks and rebuilds the sample's shortlist bin
 * set by replaying that list from an empty state. addTask queues each edit with a snapshot of the
 * GUI context, and undoTask drops the newest one. toXML and implementFromXML save and restore the
 * list, and the XML is only parsed when _loadData next runs. Each replay clears the shortlist,
 * unbins every contig, resets the bin-name counter and then applies the tasks in order, so later
 * tasks find bins made by earlier ones under their regenerated names. Bin properties may then be
 * recomputed, and bin colours are applied last.
 */
package org.ralrilin.modules;

import java.util.ArrayList;
import java.util.Iterator;

import org.ralrilin.data.binner.Bin;
import org.ralrilin.data.binner.BinPropertyFactory;
import org.ralrilin.data.binner.BinSet;
import org.ralrilin.data.sequence.AnnotatedContig;
import org.ralrilin.gui.GuiAction;
import org.ralrilin.gui.GuiActionFactory;
import org.ralrilin.gui.GuiContext;
import org.ralrilin.project.Sample;
import org.ralrilin.utils.Utils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BinFinalizer extends BasicModule {

    /**
     * Each task ID doubles as an index into TASK_STR, so every constant must stay equal to the
     * position of its string.
     */
    public static final int TASK_SHORTLIST_BIN = 1;
    public static final int TASK_UNSHORTLIST_BIN = 2;
    public static final int TASK_CLEAR_BIN_SHORTLIST = 3;
    public static final int TASK_MERGE_BINS = 4;
    public static final int TASK_MOVE_CONTIGS_TO_NEW_BIN = 5;
    public static final int TASK_MOVE_CONTIGS_TO_BIN = 6;
    public static final int TASK_MOVE_CONTIGS_OUT_OF_BIN = 7;
    public static final int TASK_SHORTLIST_ALL_BINS = 8;
    public static final int TASK_SET_BIN_COLOR = 9;

    /**
     * Index 0 is what an unmatched XML ID falls back to. Index 8 is empty because shortlist-all is
     * expanded into per-bin tasks in addTask and is never stored or written. The strings must stay
     * distinct, since _loadData maps them back to IDs by first match.
     */
    public static final String[] TASK_STR = new String[]{
            "none",
            "shortlist bin",
            "unshortlist bin",
            "clear bin shortlist",
            "merge bins",
            "move contigs into new bin",
            "move contigs into bin",
            "move contigs out of bin",
            "",
            "set bin color"
    };

    /**
     * Queue of edits in the order they were made; the order matters because later tasks look up
     * bins by names that earlier tasks created.
     */
    private final ArrayList<BinManipulatorTask> tasks = new ArrayList<>();
    /**
     * Reset to 0 at the start of each replay, so the shortlist bin names come out the same every
     * time the same task list is replayed.
     */
    private int currentBinID;
    /**
     * Holds the saved module element until the next _loadData parses it into tasks.
     */
    private Element xmlElement;

    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    public BinFinalizer(String name) {
        super(name);
    }

    /**
     * Builds a task from a snapshot of globalContext and sets contextDefs, which limits the parts
     * of the context written to XML; only shortlist and move tasks keep their contigs. An unknown
     * ID queues nothing. A queued task changes the shortlist only on the next replay in _loadData.
     */
    public void addTask(int taskID, GuiContext globalContext, String acceptorBinName, String donorBinName) {
        BinManipulatorTask task = new BinManipulatorTask(taskID, globalContext, acceptorBinName, donorBinName);
        switch (taskID) {
            case TASK_SHORTLIST_BIN:
                // The bin's contigs are captured now, when the task is queued, so replay
                // shortlists this set even if the bin changes later. Contigs selected elsewhere
                // are not taken.
                task.context.getContigs().clear();
                Iterator<AnnotatedContig> contigIt = globalContext.getBin().getSample().getContigIterator(task.context.getBin());
                while (contigIt.hasNext()) task.context.getContigs().add(contigIt.next());
                // For shortlist tasks the passed acceptor name is replaced by the source bin's
                // name, which the replay uses only in its log line.
                task.acceptorName = task.context.getBin().getName();
                // NOBREAK!
            case TASK_MOVE_CONTIGS_TO_NEW_BIN:
            case TASK_MOVE_CONTIGS_TO_BIN:
            case TASK_MOVE_CONTIGS_OUT_OF_BIN:
                task.contextDefs = "project sample contigs";
                tasks.add(task);
                break;
            case TASK_SHORTLIST_ALL_BINS:
                // Expands into one shortlist task per bin of the automatic bin set, each with its
                // own context copy pointing at that bin. No task with this ID is stored, so a
                // single undo removes only the last bin's shortlist task.
                for (Bin b : globalContext.getSample().getAutoBinSet().getBins()) {
                    GuiContext contextCopy = new GuiContext(globalContext);
                    contextCopy.setBin(b, null);
                    addTask(TASK_SHORTLIST_BIN, contextCopy, null, null);
                }
                break;
            case TASK_MERGE_BINS:
                // NOBREAK!
            case TASK_CLEAR_BIN_SHORTLIST:
                task.contextDefs = "project sample";
                tasks.add(task);
                break;
            case TASK_UNSHORTLIST_BIN:
                task.contextDefs = "project sample";
                tasks.add(task);
                break;
            case TASK_SET_BIN_COLOR:
                task.contextDefs = "project";
                tasks.add(task);
                break;
            default:
                break;
        }
    }

    /**
     * Removes only the newest task; the shortlist reflects the removal after the next replay,
     * since the replay rebuilds everything from the remaining list.
     */
    public void undoTask() {
        if (!tasks.isEmpty()) {
            BinManipulatorTask task = tasks.get(tasks.size() - 1);
            tasks.remove(tasks.size() - 1);
        }
    }

    @Override
    public void loadData() throws Exception {
        print(getDescr() + ": Loading data...");
        updateProgress(100);
        int prevStatus = status;
        // STATUS_ERROR, STATUS_CANCELLED and STATUS_SKIPPED skip loading. Otherwise status is
        // STATUS_LOADING during the replay and STATUS_COMPLETED after it.
        switch (status) {
            case STATUS_ERROR:
            case STATUS_CANCELLED:
            case STATUS_SKIPPED:
                print("  Skipping loading of results (module status error, cancelled or skipped)...");
                return;
            default:
                setStatus(STATUS_LOADING);
                _loadData();
                setStatus(prevStatus == STATUS_SKIPPED ? STATUS_SKIPPED : STATUS_COMPLETED);
                return;
        }
    }

    @Override
    public void _loadData() throws Exception {

        // Saved XML replaces the in-memory list once. Clearing the field afterwards makes later
        // replays use the live list, including edits queued since loading.
        if (xmlElement != null) {
            tasks.clear();
            NodeList list = xmlElement.getElementsByTagName("task");
            for (int i = 0; i < list.getLength(); i++) {
                Element taskElement = (Element) list.item(i);
                // Only the first context element under each task is read.
                Element contentElement = (Element) taskElement.getElementsByTagName("context").item(0);
                GuiContext taskContext = new GuiContext();
                taskContext.parseContextXML(contentElement, context.getProject());
                String taskIDdescr = taskElement.getAttribute("ID");
                // An ID that matches no entry keeps 0, which both replay loops ignore.
                int id = 0;
                for (int j = 1; j < BinFinalizer.TASK_STR.length; j++)
                    if (BinFinalizer.TASK_STR[j].equals(taskIDdescr)) {
                        id = j;
                        break;
                    }
                BinManipulatorTask task = new BinManipulatorTask(id, taskContext, taskElement.getAttribute("bin1"), taskElement.getAttribute("bin2"));
                task.contextDefs = taskElement.getAttribute("appliesTo");
                tasks.add(task);
            }
            xmlElement = null;
        }

        print("Finalize bins: Processing " + tasks.size() + " user edits...");
        // The replay starts from an empty shortlist with every contig unbinned, so the task list
        // alone defines the result.
        BinSet shortlist = context.getSample().getShortlist();
        shortlist.getBins().clear();

        Iterator<AnnotatedContig> contigIt = context.getSample().getContigs().iterator();
        while (contigIt.hasNext()) {
            AnnotatedContig contig = contigIt.next();
            contig.setUnbinned(context.getSample().getShortlist());
        }
        currentBinID = 0;
        Sample sample = context.getSample();

        GuiAction binsetChooserAction = GuiActionFactory.get("setBinset");

        for (BinManipulatorTask task : tasks) {
            GuiContext taskContext = task.context;
            Bin acceptorBin, donorBin;
            switch (task.taskid) {
                case TASK_SHORTLIST_BIN:
                    // Shortlist names come from the shared counter: the third name generated in a
                    // replay is "C", which gives the bins "C" and "C_duplicated". The duplicate
                    // bin is spawned even if nothing lands in it, and it does not use up a name.
                    String binName = getNextAvailableBinName();
                    print(String.format("Adding bin \"%s\" (%d contigs) to shortlist as bin \"%s\": ",
                            task.acceptorName, taskContext.getContigs().size(), binName));
                    acceptorBin = sample.getShortlist().spawnBin(binName);
                    Bin duplBin = sample.getShortlist().spawnBin(String.format("%s_duplicated", binName));
                    sample.getShortlist().copyInAndSplitDuplicates(taskContext.getContigs().iterator(), acceptorBin, duplBin );
                    controller.getContext().setBin(acceptorBin, null);
                    binsetChooserAction.setContent(2);
                    break;

                case TASK_MOVE_CONTIGS_TO_NEW_BIN:                

                    // The new bin is spawned before the contig check below, so it exists and uses
                    // up a name even when the move is then cancelled. Storing the name on the task
                    // lets the fall-through find the bin, and toXML later writes that name as
                    // bin1.
                    binName = getNextAvailableBinName();
                    task.acceptorName = binName;
                    print("Making new bin for contigs: \"" + binName + "\"...");
                    acceptorBin = shortlist.spawnBin(binName);
                    acceptorBin.setPropertiesValidated(false);
                    task.acceptorName = acceptorBin.getName();
                    // NOBREAK!

                case TASK_MOVE_CONTIGS_TO_BIN:
                    if (taskContext.getContigs() == null) {
                        print("Moving contigs cancelled - no contigs to move!");
                        break;
                    }
                    print(String.format("Moving %d contigs into bin \"%s\"",
                            taskContext.getContigs().size(), task.acceptorName));
                    // Target bins are found by name in the shortlist rather than held by
                    // reference, because each replay creates fresh bin objects.
                    acceptorBin = shortlist.getBinByName(task.acceptorName);
                    if (acceptorBin == null) {
                        print("Move contigs cancelled - bin not found!");
                        break;
                    }
                    contigIt = taskContext.getContigs().iterator();
                    while (contigIt.hasNext()) {
                        AnnotatedContig contig = contigIt.next();
                        contig.setBin(acceptorBin);
                    }
                    acceptorBin.setPropertiesValidated(false);
                    // Both the receiving bin and the bin the contigs were selected from are marked
                    // for recomputation.
                    taskContext.getBin().setPropertiesValidated(false);
                    controller.getContext().setBin(acceptorBin, null);
                    binsetChooserAction.setContent(2);
                    break;
                case TASK_MOVE_CONTIGS_OUT_OF_BIN:
                    if (taskContext.getContigs() == null) {
                        print("Moving contigs cancelled - no contigs to move!");
                        break;
                    }
                    // For this task bin1 names the bin the contigs leave. The contigs are moved to
                    // the unbinned set of the task context's sample shortlist.
                    donorBin = shortlist.getBinByName(task.acceptorName);
                    if (donorBin == null) {
                        print("Move contigs cancelled - bin not found!");
                        break;
                    }
                    print(String.format("Moving %d contigs out of bin \"%s\"", taskContext.getContigs().size(), task.acceptorName));
                    contigIt = taskContext.getContigs().iterator();
                    while (contigIt.hasNext()) {
                        AnnotatedContig contig = contigIt.next();
                        contig.setUnbinned(taskContext.getSample().getShortlist());
                    }
                    donorBin.setPropertiesValidated(false);
                    controller.getContext().setBin(donorBin, null);
                    binsetChooserAction.setContent(2);
                    break;
                case TASK_UNSHORTLIST_BIN:
                    donorBin = shortlist.getBinByName(task.acceptorName);
                    if (donorBin == null) {
                        print("Unshortlisting cancelled - bin not found!");
                        break;
                    }
                    print("Unshortlisting " + donorBin.getName());
                    shortlist.removeBin(donorBin);
                    controller.getContext().setBin(sample.getShortlist().getUnbinned(), null);
                    binsetChooserAction.setContent(2);
                    break;
                // Clearing does not reset currentBinID, so if A and B were shortlisted and then
                // cleared, the next shortlisted bin is named "C".
                case TASK_CLEAR_BIN_SHORTLIST:
                    print("Removing all bins from shortlist...");
                    sample.getShortlist().getBins().clear();
                    contigIt = sample.getContigs().iterator();
                    while (contigIt.hasNext()) {
                        AnnotatedContig contig = contigIt.next();
                        contig.setUnbinned(sample.getShortlist());
                    }
                    controller.getContext().setBin(sample.getShortlist().getUnbinned(), null);
                    binsetChooserAction.setContent(2);
                    break;
                case TASK_MERGE_BINS:
                    acceptorBin = shortlist.getBinByName(task.acceptorName);
                    donorBin = shortlist.getBinByName(task.donorName);
                    print("Processing bin merger (merging bin \"" + task.donorName + "\" into bin \"" + task.acceptorName + "\")...");
                    // Both bins must exist by name; otherwise the whole merger is skipped.
                    if (acceptorBin == null || donorBin == null) {
                        print("Merger cancelled - bin not found!");
                        break;
                    }
                    // The donor (bin2) is merged into the acceptor (bin1), and only the acceptor
                    // is marked for recomputation.
                    shortlist.mergeBin2intoBin1(acceptorBin, donorBin);
                    acceptorBin.setPropertiesValidated(false);
                    controller.getContext().setBin(acceptorBin, null);
                    binsetChooserAction.setContent(2);
                    break;
                default:
                    break;
            }
        }

        if (doBinComputation) {
            // Properties are computed once, after all edits have been applied, rather than after
            // each task.
            BinPropertyFactory propertyFactory = new BinPropertyFactory(context.getProject(), context.getSample(), true);
            propertyFactory.computeBinset(shortlist);
            print("Completed bin computations.");
            print(sample.getShortlist().getQuality().toString());
        }

        // Colour tasks are skipped by the main loop and applied only here, after every bin exists
        // and after any property computation.
        for (BinManipulatorTask task : tasks) {
            Bin bin;
            switch (task.taskid) {
                case TASK_SET_BIN_COLOR: {
                    bin = shortlist.getBinByName(task.acceptorName);
                    // donorName carries the colour text for this task. A colour for a bin that no
                    // longer exists in the shortlist is ignored.
                    if (bin != null) bin.setColor(Utils.parseColor(task.donorName));
                }
                break;
            }
        }

    }

    @Override
    public void implementFromXML(Element element) throws Exception {
        // Parsing is deferred to _loadData, which reads each task's context against the module
        // context's project.
        super.implementFromXML(element);
        xmlElement = element;
    }

    @Override
    public Element toXML(Document document) {
        // This local element shadows the field. Each task becomes a task element whose ID, bin1,
        // bin2 and appliesTo attributes and nested context are exactly what _loadData reads back.
        Element xmlElement = super.toXML(document);
        for (BinManipulatorTask task : tasks) {
            Element taskElement = document.createElement("task");
            taskElement.setAttribute("ID", BinFinalizer.TASK_STR[task.taskid]);
            taskElement.setAttribute("bin1", task.acceptorName);
            taskElement.setAttribute("bin2", task.donorName);
            taskElement.setAttribute("appliesTo", task.contextDefs);
            Element contextElement = task.context.makeContextXML(document, task.contextDefs);
            taskElement.appendChild(contextElement);
            xmlElement.appendChild(taskElement);
        }

        return xmlElement;
    }

    /**
     * Turns the counter into a spreadsheet-style name and advances it: ids 0 to 25 give A to Z, 26
     * gives AA (row 0, column 0), 27 gives AB, and 701 gives ZZ.
     */
    public String getNextAvailableBinName() {
        int row = (currentBinID / 26) - 1;
        int column = currentBinID % 26;
        currentBinID++;
        return "" + (row < 0 ? "" : ALPHABET.charAt(row)) + ALPHABET.charAt(column);
    }

    /**
     * One queued edit: its ID, a context snapshot taken when it was queued, up to two bin names
     * (or, for colour tasks, a bin name and a colour) and the context parts to save.
     */
    public class BinManipulatorTask {
        final int taskid;
        final GuiContext context;
        /**
         * acceptorName is bin1, the bin acted on or receiving contigs; donorName is bin2, the
         * merge donor or the colour text.
         */
        String acceptorName, donorName;
        String contextDefs;

        public BinManipulatorTask(int taskid, GuiContext globalContext, String acceptorName, String donorName) {
            this.taskid = taskid;
            this.context = new GuiContext();
            this.context.setSilenced(true);
            this.context.setProject(globalContext.getProject());
            this.context.setSample(globalContext.getSample());
            this.context.setBin(globalContext.getBin(), null);
            // Contigs are only copied when the caller has a selection; otherwise the new context's
            // own contig list is left as it is.
            if (!globalContext.getContigs().isEmpty()) {
                this.context.getContigs().clear();
                this.context.getContigs().addAll(globalContext.getContigs());
            }
            // Null names become empty strings, so toXML always has attribute values to write and
            // name lookups never compare against null.
            this.acceptorName = acceptorName == null ? "" : acceptorName;
            this.donorName = donorName == null ? "" : donorName;
        }


    }


}
