package welroren.secsignerext;

import java.sql.Connection;

/**
 * A signature request for a document whose hash is already made (e.g. the hash of a prepared PDF
 * signature): the given bytes are the hash the signature is made over.
 */
public class PdfSignatureRequest extends SignatureRequest {

    public PdfSignatureRequest(byte[] hash, Connection connection) {
        super(hash, connection);
    }

    @Override
    public byte[] getHash() {
        return getDocument();
    }
}
