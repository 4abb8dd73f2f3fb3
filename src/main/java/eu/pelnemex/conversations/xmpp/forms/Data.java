/*
 * Wraps each child named field of a form element in a Field, in document order, and skips children
 * with other names.
 */
package eu.pelnemex.conversations.xmpp.forms;

import eu.pelnemex.conversations.xml.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * A data form (&lt;x xmlns='jabber:x:data'/&gt;) with its fields.
 */
public class Data {

    private final List<Field> fields = new ArrayList<>();

    public Data(Element form) {
        for (Element child : form.getChildren()) {
            if ("field".equals(child.getName())) {
                fields.add(new Field(child));
            }
        }
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<Field> getFields() {
        return fields;
    }
}
