// Stand-in for the proXML library, which no registry serves: an element of a loaded XML file.
package proxml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLElement {
    private final Element element;

    XMLElement(Element element) {
        this.element = element;
    }

    /** The index-th element child; text and comments don't count. */
    public XMLElement getChild(int index) {
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE && index-- == 0) {
                return new XMLElement((Element) nodes.item(i));
            }
        }
        throw new IndexOutOfBoundsException();
    }

    public int getIntAttribute(String name) {
        return Integer.parseInt(element.getAttribute(name));
    }

    public float getFloatAttribute(String name) {
        return Float.parseFloat(element.getAttribute(name));
    }
}
