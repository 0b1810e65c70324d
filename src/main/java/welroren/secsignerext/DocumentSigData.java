package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.DocumentSig;

/**
 * This is a helper class containing fields needed for DB storage of DocumentSig objects.
 */
public class DocumentSigData {
    /**
     * The fields are package-private, so classes in this package can set them without going
     * through the setters.
     */
    byte[] document;
    byte[] documentHash;
    String hashAlgName;
    String description;
    byte[] signature;

    /**
     * Gets the PDF document. Will return {@code null} if not set explicitly.
     */
    public byte[] getDocument() {
        return document;
    }

    public void setDocument(byte[] document) {
        this.document = document;
    }

    /**
     * The hash of the document being signed.
     *  
     * @return Generated hash or {@code null} if no hash was set.
     */
    public byte[] getDocumentHash() {
        return documentHash;
    }

    /**
     * The hash and its algorithm name are only set together, which keeps them paired.
     */
    public void setDocumentHash(byte[] hash, @NotNull String hashAlgName) {
        this.documentHash = hash;
        this.hashAlgName = hashAlgName;
    }

    /**
     * Description of signature process at DocumentSig level. Can be even {@code null}.
     */
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Gets the signature.
     */
    public byte[] getSignature() {
        return signature;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    /**
     * Creates real DocumentSig object and sets fields encapsulated by this class to the created object.
     * 
     * @param sigType Type of signature.
     * @return Created DocumentSig object.
     */
    public DocumentSig toDocumentSig(@NotNull SignatureType sigType) {

        // The byte arrays are handed over by reference, not copied.
        DocumentSig result = new DocumentSig();
        result.setDocument(document);
        result.setDocumentHash(documentHash);
        result.setDocHashAlgName(hashAlgName);
        result.setSignature(signature);
        // The format type is derived from the document, which is null unless setDocument was
        // called.
        result.setSignatureFormatType(sigType.formatCodeFor(document));
        result.setDescription(description);

        return result;
    }

}
