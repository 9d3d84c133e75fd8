/*
 * Parses an XML file into a DOM and reads the text of the first element with a given tag, either
 * as text or converted to a boolean or an Integer. A missing or broken file is logged and gives
 * null.
 */
package app.logging;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

public class XmlUtils {

    /**
     * The parsed file, or null if it is missing or not XML.
     */
    public static Document parseXml(File file) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        } catch (Exception e) {
            FileLogger.error("XmlUtils", "parseXml() - " + file, e);
            return null;
        }
    }

    /**
     * The text of the first element named tag below parent, or null if there is none.
     */
    public static String getElementText(Element parent, String tag) {
        // getElementsByTagName searches all descendants in document order, so a nested element
        // with the same name can be the one returned.
        NodeList nodes = parent.getElementsByTagName(tag);
        if (nodes.getLength() == 0) {
            return null;
        }
        return nodes.item(0).getTextContent();
    }

    public static boolean getBoolean(Element parent, String tag) {
        // True only for the text "true" in any case; a missing element gives false.
        return Boolean.parseBoolean(getElementText(parent, tag));
    }

    public static Integer getInteger(Element parent, String tag) {
        String text = getElementText(parent, tag);
        // A missing element gives null. Text that is not a plain integer, including digits with
        // surrounding spaces, throws NumberFormatException.
        return text == null ? null : Integer.valueOf(text);
    }
}
