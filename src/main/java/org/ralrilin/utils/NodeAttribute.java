/*
 * Key and content pair stored in a NodeWithAttributes; both fields are public and mutable.
 */
package org.ralrilin.utils;

public class NodeAttribute {
	public String key;
	public String content;
	public NodeAttribute(String tag, String content) {
		this.key=tag;
		this.content=content;
	}
}
