/*
 * Builds a tree in which each node holds an ordered attribute list and an ordered child list;
 * children are created through spawnChild, which sets their parent. addAttribute allows repeated
 * keys, lookups return the first attribute with a matching key, and setAttribute overwrites all of
 * them. Null keys are ignored on write and match nothing on read. toString and print render the
 * tree depth-first, indenting each level by two spaces and closing each child with a ---- line.
 */
package org.ralrilin.utils;

import java.io.PrintStream;
import java.util.ArrayList;

// helper class for representing xml tags and other data with a tree-like structure
public class NodeWithAttributes {
	protected final ArrayList<NodeAttribute> attributes;
	protected final ArrayList<NodeWithAttributes> children;
	protected final NodeWithAttributes parent;
	protected final String name;
	
	public NodeWithAttributes(String name, NodeWithAttributes parent) {
		attributes = new ArrayList<NodeAttribute>();
		children = new ArrayList<NodeWithAttributes>();
		this.parent=parent;
		this.name=name;
	}
	
	public String getName() {
		return name;
	}
	
	public void addAttribute(String tag, String content) {
		if(tag==null)
			return;
		attributes.add(new NodeAttribute(tag,content));
	}
	public void setAttribute(String tag, String content) {
		if(tag==null)
			return;
		
		boolean added=false;
		for(NodeAttribute a:attributes)
			if(tag.equals(a.key)) {
				a.content = content;
				added=true;
			}
		if(!added)
			addAttribute(tag,content);
	}
	/**
	 * A null result means either no such key or a key whose content is null; containsAttribute or
	 * getAttribute tell the two apart.
	 */
	public String getAttributeValue(String tag) {
		if(tag==null)
			return null;
		for(NodeAttribute a:attributes)
			if(tag.equals(a.key))
				return a.content;
		return null;
	}
	public NodeAttribute getAttribute(String tag) {
		if(tag==null)
			return null;
		for(NodeAttribute a:attributes)
			if(tag.equals(a.key))
				return a;
		return null;
	}
	public boolean containsAttribute(String tag) {
		if(tag==null)
			return false;
		for(NodeAttribute a:attributes)
			if(tag.equals(a.key))
				return true;
		return false;
	}
	/**
	 * Searches this node first, then each child subtree in order. A matching attribute here ends
	 * the search even if its content is null, while a null result from a child lets the search go
	 * on to the next child.
	 */
	public String getAttributeValueRecursively(String tag) {
		NodeAttribute a = getAttribute(tag);
		if(a != null)
			return a.content;
		for(NodeWithAttributes child:children) {
			String value = child.getAttributeValueRecursively(tag);
			if(value!=null)
				return value;
		}
		return null;
	}
	public ArrayList<NodeAttribute> getAttributes() {
		// Returns the live list, so changes made through it affect this node.
		return attributes;
	}
	
	public ArrayList<NodeWithAttributes> getChildren() {
		return children;
	}
	
	public NodeWithAttributes getParent() {
		return parent;
	}
	
	public NodeWithAttributes spawnChild(String name) {
		NodeWithAttributes child = new NodeWithAttributes(name,this);
		children.add(child);
		return child;
	}
	
	public ArrayList<NodeWithAttributes> getAllLeaves(String tag) {
		ArrayList<NodeWithAttributes> list = new ArrayList<NodeWithAttributes>();
		getAllLeaves(tag,list);
		return list;
	}

	/**
	 * Only nodes with no children are collected, in left-to-right order; an inner node is never
	 * added even if it carries the tag. A null tag collects every leaf.
	 */
	public void getAllLeaves(String tag,ArrayList<NodeWithAttributes> leaves) {
		if(children.isEmpty()) {
			if(tag==null || containsAttribute(tag))
				leaves.add(this);
		} else {
			for(NodeWithAttributes child:children) {
				child.getAllLeaves(tag,leaves);
			}
		}
	}
	
	public String toString() {
		StringBuilder builder = new StringBuilder();
		toString(builder,"");
		return builder.toString();
	}
	private void toString(StringBuilder builder, String indent) {
		for(NodeAttribute a:attributes) {
			// Keys longer than 20 characters are not cut; they push the content to the right.
			builder.append(String.format("%s%-20s <%s>\n", indent,a.key,a.content));
		}
		for(NodeWithAttributes child:children) {
			child.toString(builder,indent+"  ");
			builder.append(indent).append("----\n");
		}
	}
	public void print(PrintStream stream) {
		print(stream,"");
	}
	private void print(PrintStream stream, String indent) {
		for(NodeAttribute a:attributes) {
			stream.print(String.format("%s%-20s",indent,a.key));
			// Content is wrapped at 60 characters, continuation lines padded to line up after the
			// 20-wide key column. Empty content prints the key with no line break, so the next
			// output follows on the same line, as does null content.
			for(int i=0;a.content!=null && i<a.content.length();i+=60) {
				// E.g. 130 characters print as 0-60, 60-120 and 120-130, while exactly 60
				// characters take this branch at once and print on one line.
				if(i+60>=a.content.length()) {
					stream.print(a.content.substring(i));
					stream.print("\n");
				}
				else {
					stream.print(a.content.substring(i,i+60));
					stream.print("\n");
					stream.print(String.format("%s%-20s", indent,""));
				}
			}
		}
		for(NodeWithAttributes child:children) {
			child.print(stream,indent+"  ");
			stream.print(indent);
			stream.print("----\n");
		}
	}
}
