/*
 * Represents one XML tag as a kind (start, end, self-closing or none), a name and a table of
 * attributes, and renders it back to markup. Factory methods set the kind, and the setters return
 * the same tag so calls can be chained. toString writes attributes with encoded values on every
 * kind except end tags.
 */
package eu.pelnemex.conversations.xml;

import com.dodola.rocoo.Hack;

import eu.pelnemex.conversations.utils.XmlHelper;

import java.util.Hashtable;
import java.util.Map;

public class Tag {
	
	public static final int START = 0;
	public static final int END = 1;
	public static final int EMPTY = 2;
	/**
	 * Only isNo tests for this kind, and toString still renders it like a start tag.
	 */
	public static final int NO = -1;
	
	protected String name;
	protected int type;
	/**
	 * Hashtable throws NullPointerException on null keys or values, so setAttribute and
	 * getAttribute need non-null arguments.
	 */
	protected Hashtable<String, String> attributes = new Hashtable<String, String>();
	
	protected Tag(int type, String name) {
		this.type = type;
		this.name = name;
		if (Boolean.FALSE) {
			System.out.println(Hack.class);
		}
	}
	
	public static Tag no(String name) {
		return new Tag(NO, name);
	}
	
	public static Tag start(String name) {
		return new Tag(START, name);
	}

	public static Tag end(String name) {
		return new Tag(END, name);
	}
	
	public static Tag empty(String name) {
		return new Tag(EMPTY, name);
	}

	public String getName() {
		return name;
	}

	public String getAttribute(String name) {
		return attributes.get(name);
	}
	
	public Tag setAttribute(String name, String value) {
		this.attributes.put(name, value);
		return this;
	}
	
	public Tag setAtttributes(Hashtable<String, String> attributes) {
		// Stores the given table itself rather than a copy, so later changes to it show in this
		// tag.
		this.attributes = attributes;
		return this;
	}
	
	public boolean isStart(String name) {
		// A null argument gives false instead of failing.
		return (name != null) && (this.type == START) && (name.equals(this.name));
	}
	
	public boolean isEnd(String name) {
		return (name != null) && (this.type == END) && (name.equals(this.name));
	}
	
	public boolean isNo() {
		return this.type == NO;
	}
	
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append('<');
		if (type == END) {
			result.append('/');
		}
		result.append(name);
		
		if (type != END) {
			// Hashtable iteration order is unspecified, so the attributes may come out in a
			// different order than they were set.
			for(Map.Entry<String, String> x : attributes.entrySet()) {
				result.append(' ');
				result.append(x.getKey());
				result.append("=\"");
				result.append(XmlHelper.encodeEntities(x.getValue()));
				result.append('"');
			}
		}
		// For example, empty("br") with a="1" renders as <br a="1"/>, while end("br") renders as
		// </br>.
		if (type==EMPTY) {
			result.append('/');
		}
		
		result.append('>');
		return result.toString();
	}

	public Hashtable<String, String> getAttributes() {
		return attributes;
	}
}
