/*
 * Base for pipeline modules, holding named parameter and output actions, a GuiContext for
 * resolving their values, and an integer status that indexes STATUS_STR. The status moves through
 * setStatus, which keeps progress in step and notifies the controller's context. run marks the
 * module running, loadData checks file outputs and calls the _loadData hook, and validateStatus
 * decides from those outputs whether a module counts as completed. toXML and implementFromXML
 * round-trip the status by its STATUS_STR text.
 */
package org.ralrilin.modules;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.logging.Level;

import org.ralrilin.gui.GuiAction;
import org.ralrilin.gui.GuiActionFactory;
import org.ralrilin.gui.GuiContext;
import org.ralrilin.gui.GuiContextEvent;
import org.ralrilin.gui.GuiController;
import org.ralrilin.utils.Utils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BasicModule {

	public static final int STATUS_SCHEDULED=1;
	public static final int STATUS_LOADING=2;
	public static final int STATUS_COMPLETED=3;
	public static final int STATUS_ERROR=4;
	public static final int STATUS_CANCELLED=5;
	public static final int STATUS_RUNNING=6;
	public static final int STATUS_SKIPPED=7;
	
	/**
	 * Indexed by the status codes above; index 0 has no constant and its empty text is what an
	 * unrecognised code displays.
	 */
	public static final String[] STATUS_STR={
		"",
		"Scheduled",
		"Loading...",
		"Completed",
		"Error!",
		"Cancelled!",
		"Running...",
		"Skipped"
	};
	
	public static final Color[] STATUS_DESCR_COLOR={
		Color.BLACK,
		Color.BLACK,
		Color.BLUE,
		Color.LIGHT_GRAY,
		Color.RED,
		Color.RED,
		Color.BLUE,
		Color.BLACK,
		Color.BLACK,
		Color.RED,
		Color.RED,
		Color.LIGHT_GRAY
	};
	
	public static final Color[] STATUS_PROGRESS_BAR_COLOR={
		Color.BLACK,
		Color.WHITE,
		Color.BLUE,
		Color.LIGHT_GRAY,
		Color.RED,
		Color.RED,
		Color.BLUE,
		Color.BLACK,
		Color.BLACK,
		Color.RED,
		Color.RED,
		Color.LIGHT_GRAY
	};
	
	/**
	 * Fixed at construction, unlike descr, which names the instance and is written as the XML
	 * "name" attribute.
	 */
	protected final String name;             // This describes the module
	protected String descr;                  // "name" in the module XML, specifies the instance of the module
	protected final ArrayList<GuiAction> parameters;
	protected final ArrayList<GuiAction> outputs;
	protected final GuiContext context;
	protected GuiController controller;
	protected int status;
	protected int progress;
	protected long startTime;
	protected long endTime;
	private ModuleRunner runner;
	protected boolean doBinComputation=true;

	public BasicModule(String name){
		this.name=name;
		this.parameters = new ArrayList<GuiAction>();
		this.outputs = new ArrayList<GuiAction>();
		this.context=new GuiContext();
		this.status=STATUS_SCHEDULED;
	}
	
	public boolean isDoBinComputation() {
		return doBinComputation;
	}

	public void setDoBinComputation(boolean doBinComputation) {
		this.doBinComputation = doBinComputation;
	}

	public String getDescr() {
		return descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}

	public String getName() {
		return name;
	}
	
	public long getRunTime(){
		return endTime-startTime;
	}

	public long getStartTime() {
		return startTime;
	}
	
	public long getEndTime() {
		return endTime;
	}

	public ArrayList<GuiAction> getParameters(){
		return parameters;
	}
	
	public ArrayList<GuiAction> getOutputs(){
		return outputs;
	}

	public GuiContext getContext() {
		return context;
	}
	
	public boolean hasCompleted() {
		return status==STATUS_COMPLETED;
	}
	
	public boolean isCancelled() {
		return status==STATUS_CANCELLED || status==STATUS_SKIPPED;
	}
	
	public boolean hasError() {
		 return status==STATUS_ERROR;
	}
	
	public ModuleRunner getRunner() {
		return runner;
	}

	public void setRunner(ModuleRunner runner) {
		this.runner=runner;
	}
	
	/**
	 * Fires MODULE_CHANGE only when the value actually changes, so repeated calls with the same
	 * percentage send no events.
	 */
	public void updateProgress(int newProgress) {
		if(newProgress!=progress) {
			progress=newProgress;
			if(controller!=null) {
				controller.getContext().fireContextEvent(GuiContextEvent.MODULE_CHANGE);
			}
		}
	}
	
	public void postInit() throws Exception {
		// do nothing by default
	}
	
	/**
	 * The status attribute is matched case-insensitively against STATUS_STR, so "completed" yields
	 * 3; with no match the status falls back to scheduled, and an empty attribute matches index 0.
	 */
	public void implementFromXML(Element moduleElement) throws Exception {
		if(moduleElement.hasAttribute("status")){
			status=STATUS_SCHEDULED;
			for(int i=0;i<STATUS_STR.length;i++){
				if(STATUS_STR[i].equalsIgnoreCase(moduleElement.getAttribute("status"))) {
					status=i;
				}
			}
		}
	}

	public Element toXML(Document document) {
		Element moduleElement=document.createElement("module");
		moduleElement.setAttribute("name", descr);
		// Stores the display text, not the number, which implementFromXML maps back to the code.
		moduleElement.setAttribute("status", STATUS_STR[status]);
		return moduleElement;
	}
	
	/**
	 * Only scheduled, completed or the unlisted code 0 reach the output check; the first file
	 * output that is not ready sends the module back to scheduled, and otherwise it becomes
	 * completed.
	 */
	public int validateStatus() {
		// Reset the status to "scheduled" if an output file is not ready, otherwise mark as completed.
		switch(status) {
		case STATUS_RUNNING:
		case STATUS_CANCELLED:
		case STATUS_ERROR:
		case STATUS_LOADING:
		case STATUS_SKIPPED:
			return status; // change nothing (but refrain from analysing outputs)
		default:
			break;
		}
		for(GuiAction action:outputs) {
			if(action.isFile()) {
				if(!Utils.isFileReady(getFile(action.getName()))) {
					setStatus(STATUS_SCHEDULED);
					return status;
				}
			}
		}
		setStatus(STATUS_COMPLETED);
		return status;
	}
	
	protected void run() throws Exception {
		updateProgress(0);
		// Starting one millisecond in the past with endTime equal to startTime makes getRunTime
		// return 0 until endTime is set later.
		startTime=(System.currentTimeMillis()-1);
		endTime=startTime;
		for(GuiAction action : parameters){
			// Assumes every parameter has a "Name" value; a missing one would fail on toString.
			print("  "+(action.getValue("Name").toString()));
		}
		setStatus(STATUS_RUNNING);
	}
	
	public void loadData() throws Exception {
		print(getDescr()+": Loading data...");
		updateProgress(100);
		// Captured before any setStatus call so that a skipped module stays skipped at each of the
		// exits below instead of becoming scheduled or completed.
		int prevStatus=status;
		switch(status) {
		case STATUS_CANCELLED:
		case STATUS_ERROR:
			print("  Skipping loading of results (module status error or cancelled)...");
			return;
		default:
			break;
		}
		// As in validateStatus, only file outputs are checked.
		for(GuiAction action:outputs) {
			// getFile is resolved for every output, including non-file ones, before isFile is
			// checked.
			File f=getFile(action.getName());
			if(action.isFile() && !Utils.isFileReady(f)) {
				print(String.format("  Result file \"%s\" (size %d) not ready: Skipping loading of module results...",f.getAbsolutePath(),f.length()));
				setStatus((prevStatus==STATUS_SKIPPED)?STATUS_SKIPPED:STATUS_SCHEDULED);
				return;
			}
		}
		
		// Reached only when all file outputs are ready; an empty output list skips the loading
		// state and the _loadData hook.
		if(outputs.isEmpty()) { // If we don't expect any outputs, we are 'completed' after a run
			setStatus((prevStatus==STATUS_SKIPPED)?STATUS_SKIPPED:STATUS_COMPLETED);
			return;
		}
		
		setStatus(STATUS_LOADING);
		_loadData();
		// Runs only if _loadData returns normally; an exception leaves the status at loading.
		setStatus((prevStatus==STATUS_SKIPPED)?STATUS_SKIPPED:STATUS_COMPLETED);
	}
	
	protected void _loadData() throws Exception {
		// By default, do nothing.
	}
	
	public GuiAction getParameter(String name) {
		for(GuiAction p:parameters) {
			if(p.getName().equals(name)) {
				return p;
			}
		}
		return null;
	}
	
	public GuiAction getOutput(String name) {
		for(GuiAction o:outputs) {
			if(o.getName().equals(name)) {
				return o;
			}
		}
		return null;
	}
	
	public File getFile(String name) {
		// Looks the action up globally by name but resolves its content in this module's context;
		// any non-File content yields null.
		Object o=GuiActionFactory.get(name).getContentInContext(context);
		if(o!=null && o instanceof File) {
			return (File)o;
		} else {
			return null;
		}
	}
	
	public Integer getInt(String name) {
		// Unlike getFile and getString, the typed getters read content without the module's
		// context, and the cast fails if the stored type differs.
		return (Integer)GuiActionFactory.get(name).getContent();
	}
	
	public Boolean getBoolean(String name) {
		return (Boolean)GuiActionFactory.get(name).getContent();
	}
	
	public Double getDouble(String name) {
		return (Double)GuiActionFactory.get(name).getContent();
	}
	
	public String getString(String name) {
		return (String)GuiActionFactory.get(name).getContentInContext(context);
	}
	
	public String getStatusMessage() {
		return STATUS_STR[status];
	}
	
	/**
	 * Shorthand method for:
	 * <pre>{@code
	 * 	Utils.LOG.log(Level.INFO, s);
	 * 	System.out.flush();
	 * 
	 * }</pre>
	 * @see java.util.logging.Logger
	 */
	public void print(String s) {
		Utils.LOG.log(Level.INFO, s);
		System.out.flush();
	}

	public void setController(GuiController controller) {
		this.controller=controller;
	}
	
	public void setStartTime(long startTime) {
		this.startTime=startTime;
	}
	
	public void setEndTime(long endTime) {
		this.endTime=endTime;
	}
	
	public int getProgress() {
		return progress;
	}
	
	public int getStatus() {
		return status;
	}
	
	public void setStatus(int status) {
		// Returning early means re-setting the same status neither touches progress nor fires an
		// event.
		if(this.status==status){
			return;
		}
		this.status=status;
		switch(status) {
		case STATUS_COMPLETED:
			progress=100;
			break;
		case STATUS_LOADING:
		case STATUS_RUNNING:
		case STATUS_SKIPPED:
			break;
		// Scheduled, error and cancelled reset a full progress bar to 0 while keeping partial
		// progress, so a completed module that is rescheduled shows 0.
		default:
			if(progress==100) {
				progress=0;
			}
			break;
		}
		if(controller!=null) {
			controller.getContext().fireContextEvent(GuiContextEvent.MODULE_CHANGE);
		}
	}
}
