package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

/**
 * The over signatures of archived hashes: their ids and their evidence records.
 */
public class OverSignatureResponse extends SecPKIResponse {

    private static final long serialVersionUID = 1L;

    private Long[] overHashIds;
    private byte[][] evidenceRecords;

    public Long[] getOverHashIds() {
        return overHashIds;
    }

    public void setOverHashIds(Long[] overHashIds) {
        this.overHashIds = overHashIds;
    }

    /** The encoded evidence records, one for each over hash id. */
    public byte[][] getEvidenceRecords() {
        return evidenceRecords;
    }

    public void setEvidenceRecords(byte[][] evidenceRecords) {
        this.evidenceRecords = evidenceRecords;
    }
}
