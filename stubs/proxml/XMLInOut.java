// Stand-in for the proXML library, which no registry serves: loads an XML file with the JDK's parser.
package proxml;

import java.io.InputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import processing.core.PApplet;

public class XMLInOut {
    private final PApplet sketch;

    public XMLInOut(PApplet sketch) {
        this.sketch = sketch;
    }

    /** Opens the file as the sketch opens its data files: its data/ folder, then data/ on the classpath. */
    public XMLElement loadElementFrom(String name) throws InvalidDocumentException {
        InputStream in = sketch.createInput(name);
        if (in == null) {
            throw new InvalidDocumentException(name + " does not exist");
        }
        try (in) {
            return new XMLElement(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
        } catch (Exception e) {
            throw new InvalidDocumentException(name + ": " + e.getMessage());
        }
    }
}
