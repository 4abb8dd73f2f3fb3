package eu.pelnemex.conversations.xml;

import eu.pelnemex.conversations.utils.XmlHelper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * An XML element: name, attributes (the namespace is the attribute "xmlns"), text content and
 * children. toString gives the XML.
 */
public class Element {

    private final String name;
    private Hashtable<String, String> attributes = new Hashtable<>();
    private String content;
    private final List<Element> children = new ArrayList<>();

    public Element(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * A null value removes the attribute.
     */
    public Element setAttribute(String name, String value) {
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
        return this;
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    public Hashtable<String, String> getAttributes() {
        return attributes;
    }

    public Element addChild(Element child) {
        children.add(child);
        return child;
    }

    /**
     * Adds a new child with the given name and namespace (null for none) and returns it.
     */
    public Element addChild(String name, String xmlns) {
        return addChild(new Element(name).setAttribute("xmlns", xmlns));
    }

    public List<Element> getChildren() {
        return children;
    }

    /**
     * The first child with this name, or null.
     */
    public Element findChild(String name) {
        return findChild(name, null);
    }

    /**
     * The first child with this name and, unless xmlns is null, this namespace; or null.
     */
    public Element findChild(String name, String xmlns) {
        for (Element child : children) {
            if (child.name.equals(name) && (xmlns == null || xmlns.equals(child.getAttribute("xmlns")))) {
                return child;
            }
        }
        return null;
    }

    public String findChildContent(String name) {
        Element child = findChild(name);
        return child == null ? null : child.getContent();
    }

    public Element setContent(String content) {
        this.content = content;
        return this;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        if (content == null && children.isEmpty()) {
            return Tag.empty(name).setAtttributes(attributes).toString();
        }
        StringBuilder xml = new StringBuilder(Tag.start(name).setAtttributes(attributes).toString());
        if (content != null) {
            xml.append(XmlHelper.encodeEntities(content));
        }
        for (Element child : children) {
            xml.append(child);
        }
        return xml.append(Tag.end(name)).toString();
    }
}
