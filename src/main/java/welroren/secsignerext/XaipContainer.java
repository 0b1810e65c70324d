package welroren.secsignerext;

import java.util.Base64;

/**
 * An XAIP container (BSI TR-ESOR archive information package, version 1.1 or 1.2) received in an
 * ArchiSafe archive submission or verification request.
 */
public class XaipContainer {

    private final XmlElement xaip;

    /**
     * @param v12            true for version 1.2, false for 1.1
     * @param source         the request the container came with, for error messages
     * @param importEvidence whether evidence records of the request are to be imported
     *            (version and import flag are for the archive server, which is not part of this
     *            tree; they are not evaluated here)
     */
    public XaipContainer(boolean v12, XmlElement xaip, String source, boolean importEvidence) throws RequestException {
        if (xaip == null) {
            throw new RequestException(1, 5, source + " contains no XAIP container.");
        }
        this.xaip = xaip;
    }

    public XmlElement toXmlElement() {
        return xaip;
    }

    /**
     * The DER bytes of the evidence record held base64 encoded in the asn1EvidenceRecord child of
     * an evidenceRecord node.
     */
    public static byte[] extractEvidenceRecord(XmlElement evidenceRecordNode, String source) throws RequestException {
        XmlElement[] records = evidenceRecordNode.getChildrenByName("asn1EvidenceRecord");
        if (records == null || records.length != 1) {
            throw new RequestException(1, 5, source + " must contain exactly one asn1EvidenceRecord node in an evidenceRecord node.");
        }
        try {
            return Base64.getMimeDecoder().decode(records[0].getTextValue().trim());
        } catch (IllegalArgumentException e) {
            throw new RequestException(1, 5, source + " contains an asn1EvidenceRecord that is not base64 encoded.", e);
        }
    }
}
