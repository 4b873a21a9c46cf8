// Stand-in for the proXML library, which no registry serves: a file that can't be loaded.
package proxml;

public class InvalidDocumentException extends Exception {
    public InvalidDocumentException(String message) {
        super(message);
    }
}
