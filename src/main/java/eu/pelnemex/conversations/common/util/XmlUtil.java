/*
 * Parses an XML string into an Element tree using one shared pull parser. readElement(String)
 * feeds the string to the parser, creating the parser on first use, then calls the no-argument
 * readElement. That method recurses once per nested start tag and leaves the parser on the end tag
 * it consumed. Only the string overload is synchronized, so the no-argument one relies on being
 * called from within it.
 */
package eu.pelnemex.conversations.common.util;

import eu.pelnemex.conversations.xml.Element;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public enum  XmlUtil {
    INSTANCE;

    /**
     * Created lazily and reused for every later parse; each parse resets it with setInput.
     */
    XmlPullParser parser;


    public synchronized Element readElement(String messageXml) throws XmlPullParserException, IOException {
        // The string is encoded as UTF-8, matching the encoding declared to the parser below.
        InputStream messageIn = new ByteArrayInputStream(messageXml.getBytes("UTF-8"));

        if (parser == null) {
            parser = XmlPullParserFactory.newInstance().newPullParser();
        }
        parser.setInput(messageIn, "utf-8");
        Element message = readElement();

        messageIn.close();
        return message;
    }

    public Element readElement()
            throws XmlPullParserException, IOException {
        // eventType is read only once, so the loop ends through the break on an end tag or through
        // the final else branch. That branch is where END_DOCUMENT lands, because next() reports
        // only start and end of document, start tag, end tag and text.
        int deep = 0;
        Element element = null;


        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if (element == null) {
                        element = new Element(parser.getName());

                        int i = 0;
                        while (i < parser.getAttributeCount()) {
                            element.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
                            i++;
                        }

                        String ns = parser.getNamespace();
                        if ((ns != null) && (!ns.isEmpty())) {
                            element.setAttribute("xmlns", ns);
                        }
                    } else {
                        // The parser is not advanced first, so the recursive call sees this same
                        // start tag with a null element and builds the child from it. For "<a
                        // x='1'><b/>hi</a>" this yields a with attribute x, child b and content
                        // "hi".
                        element.addChild(readElement());
                    }
                } else if (parser.getEventType() == XmlPullParser.END_TAG) {
                    deep++;
                    // Each child's end tag is consumed by its own recursive call, so the first end
                    // tag seen here is this element's own.
                    if (deep == 1) {
                        break;
                    }
                } else if (parser.getEventType() == XmlPullParser.TEXT) {
                    if (element != null) {
                        // Called once for each text event inside this element.
                        element.setContent(parser.getText());
                    }

                } else {

                    return element;
                }

            }
            parser.next();
        }
        return element;
    }


}
