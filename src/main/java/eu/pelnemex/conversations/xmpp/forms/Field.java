/*
 * Wraps one field element and reads it afresh on each call.
 */
package eu.pelnemex.conversations.xmpp.forms;

import eu.pelnemex.conversations.xml.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * One &lt;field/&gt; of a data form.
 */
public class Field {

    private final Element element;

    public Field(Element element) {
        this.element = element;
    }

    public boolean isRequired() {
        return element.findChild("required") != null;
    }

    public List<String> getValues() {
        List<String> values = new ArrayList<>();
        for (Element child : element.getChildren()) {
            if ("value".equals(child.getName())) {
                // A value child with no text yields an empty string, so the list has one entry per
                // value child and never holds null.
                values.add(child.getContent() == null ? "" : child.getContent());
            }
        }
        return values;
    }
}
