package welroren.secsignerext;

import java.util.LinkedList;

import welroren.secpki.bo.DocumentSig;

/**
 * Helper class that associates a simple XAIP document signature object with a name
 * and a list of signature entries.
 */
public class DocumentSigHolder {
    private String name;
    private DocumentSig documentSig;
    /**
     * Starts empty and grows only through addEntry, keeping the order of addition.
     */
    private LinkedList<SignatureHashEntry> entries = new LinkedList<SignatureHashEntry>();

    /**
     * Constructor.
     *
     * @param name the name of this entry.
     * @param documentSig simple document signature in the XAIP container.
     */
    public DocumentSigHolder(String name, DocumentSig documentSig) {
        this.name = name;
        this.documentSig = documentSig;
    }

    public String getName() {
        return name;
    }

    public DocumentSig getDocumentSig() {
        return documentSig;
    }

    public void addEntry(SignatureHashEntry entry) {
        entries.add(entry);
    }
}
