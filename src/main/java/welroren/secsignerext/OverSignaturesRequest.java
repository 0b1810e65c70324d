/*
 * Bundles a signature, document and time-stamp hash for the request named by getRequestName. The
 * constructor keeps the given arrays themselves, and the getters return those same arrays, so
 * callers share them.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIRequest;

/**
 * Request for the evidence records of an archived signature, found by its signature, document or
 * time-stamp hash.
 */
public class OverSignaturesRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100101L;

    private final byte[] sigHash;
    private final byte[] docHash;
    private final byte[] tspHash;

    public OverSignaturesRequest(byte[] sigHash, byte[] docHash, byte[] tspHash) {
        this.sigHash = sigHash;
        this.docHash = docHash;
        this.tspHash = tspHash;
    }

    @Override
    public String getRequestName() {
        // Fixed request name; every instance returns the same string whichever hashes it carries.
        return "welroren.secappserver.pki.PKILongTermArchiveSecAppServer.reqOverSignatures";
    }

    public byte[] getSigHash() {
        return sigHash;
    }

    public byte[] getDocHash() {
        return docHash;
    }

    public byte[] getTspHash() {
        return tspHash;
    }
}
