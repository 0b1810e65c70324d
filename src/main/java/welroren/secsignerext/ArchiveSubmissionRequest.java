/*
 * Parses an incoming ArchiveSubmissionRequest into a validated model. The constructor reads
 * OptionalInputs first. AOID and ReturnVerificationReport are refused, an ImportEvidenceData node
 * sets a flag, and one optional ImportEvidence block yields distinct evidence record fingerprints
 * and credential IDs. It then requires exactly one XAIP child and builds the XaipContainer from
 * it, handing over the evidence flag, so the optional inputs must be read before the container is
 * built. Each rejection throws RequestException with major 1 and minor 5, and createResponse
 * builds a bare ArchiveSubmissionResponse for such replies.
 */
package welroren.secsignerext;

import java.util.HashSet;

/**
 * Internal model for an eCard ArchiveSubmissionRequest.
 */
public class ArchiveSubmissionRequest extends ArchiSafeRequest {

    /**
     * Built from the single XAIP child at the end of the constructor, so it is non-null once
     * construction succeeds.
     */
    private XaipContainer xaipContainer;
    /**
     * True when OptionalInputs holds at least one ImportEvidenceData node; the node's content is
     * never read.
     */
    private boolean importEvidenceData;
    /**
     * Distinct CredentialID texts from ImportEvidence, or null when there are none or no
     * ImportEvidence node exists.
     */
    private String[] credentialIds;
    /**
     * One fingerprint per extracted evidence record, with entries equal under CertFingerprint's
     * equals collapsed; null when ImportEvidence has no evidenceRecord children.
     */
    private CertFingerprint[] evidenceRecords;

    /**
     * Constructor.
     *
     * @param v11           the ArchiSafe version: <code>true</code> if version 1.2,
     *                      or <code>false </code> if version 1.1 shall be supported.
     * @param requestNode   the eCard request from an OASIS DSS core standard.
     * @throws RequestException thrown in case of any error
     */
    public ArchiveSubmissionRequest(boolean v11,  XmlElement requestNode) throws RequestException {
        super(v11, requestNode, true);

        {
            XmlElement optionalInputs = getOptionalInputs();
            // Without OptionalInputs every optional check is skipped, leaving importEvidenceData
            // false and both arrays null.
            if (null != optionalInputs) {
                // Missing AOID is allowed and just ignored.
                // A present AOID node is not allowed:
                {
                    XmlElement[] aoidDnArray = optionalInputs.getChildrenByName("AOID");
                    // A null lookup result counts as zero nodes; each block below follows the same
                    // pattern.
                    int cAoidNode = null == aoidDnArray ? 0 : aoidDnArray.length;
                    if (cAoidNode > 0) {
                        // Two or more AOIDs give a count error, and exactly one falls through to
                        // the next throw, so any AOID is refused. Example: a single AOID with text
                        // x produces the message quoting 'x'.
                        if (cAoidNode != 1) {
                            throw new RequestException(
                                1,
                                5,
                                "ArchiveSubmissionRequest contains optional " + cAoidNode + " AOID nodes. It must contain 0 or 1."
                            );
                        }
                        String aoid = aoidDnArray[0].getTextValue();
                        throw new RequestException(
                            1,
                            5,
                            "This ArchiveSubmissionRequest determines that the AOID shall be '" +
                            aoid +
                            "'. Please contact Brightfield Software if you need support for this option."
                        );
                    }
                }
                // Missing ReturnVerificationReport is allowed and just ignored.
                // A present ReturnVerificationReport node is not allowed:
                {
                    XmlElement[] returnVerificationReportNodeArray = optionalInputs.getChildrenByName("ReturnVerificationReport");
                    int cReturnVerificationReportNode = null == returnVerificationReportNodeArray ? 0 : returnVerificationReportNodeArray.length;
                    if (cReturnVerificationReportNode > 0) {
                        throw new RequestException(
                            1,
                            5,
                            "This ArchiveSubmissionRequest contains the optional element ReturnVerificationReport. Please contact Brightfield Software if you need support for this option."
                        );
                    }
                }
                // A present ImportEvidenceData node is supported:
                {
                    XmlElement[] ImportEvidenceDataArray = optionalInputs.getChildrenByName("ImportEvidenceData");
                    int cImportEvidenceDataArray = null == ImportEvidenceDataArray ? 0 : ImportEvidenceDataArray.length;
                    if (cImportEvidenceDataArray > 0) {
                        // Must be set before the XaipContainer is built at the end of the
                        // constructor, because the container receives this value.
                        importEvidenceData = true;
                        Logger.logInfo(
                            "If this ArchiveSubmissionRequest contains evidence records they will be removed from the XAIP container and then be imported into SecPKI's hash tree archive since this ArchiveSubmissionRequest contains the OptionalInputs flag ImportEvidenceData."
                        );
                    }
                }
                // Optional ImportEvidence, at most one node:
                {
                    XmlElement[] importEvidenceArray = optionalInputs.getChildrenByName("ImportEvidence");
                    int cImportEvidenceArray = null == importEvidenceArray ? 0 : importEvidenceArray.length;
                    if (cImportEvidenceArray > 0) {
                        if (cImportEvidenceArray != 1) {
                            throw new RequestException(
                                1,
                                5,
                                "ArchiveSubmissionRequest contains optional " + cImportEvidenceArray + " ImportEvidence nodes. It must contain 0 or 1."
                            );
                        }
                        XmlElement importEvidenceNode = importEvidenceArray[0];
                        {
                            XmlElement[] evidenceRecordArray = importEvidenceNode.getChildrenByName("evidenceRecord");
                            int cEvidenceRecordArray = null == evidenceRecordArray ? 0 : evidenceRecordArray.length;
                            if (cEvidenceRecordArray > 0) {
                                // The HashSet removes duplicates, and its iteration order, not
                                // document order, decides the order of the resulting array.
                                HashSet<CertFingerprint> fingerprintSet = new HashSet<>();
                                for (XmlElement evidenceRecordNode : evidenceRecordArray) {
                                    byte[] xmlBytes = XaipContainer.extractEvidenceRecord(evidenceRecordNode, "Optional ImportEvidence in ArchiveSubmissionRequest");
                                    fingerprintSet.add(new CertFingerprint(xmlBytes));
                                }
                                evidenceRecords = fingerprintSet.toArray(new CertFingerprint[0]);
                            }
                        }
                        {
                            // Present CredentialID nodes are allowed:
                            XmlElement[] credentialIdArray = importEvidenceNode.getChildrenByName("CredentialID");
                            int cCredentialIdArray = null == credentialIdArray ? 0 : credentialIdArray.length;
                            if (cCredentialIdArray > 0) {
                                // Duplicate texts collapse. Example: CredentialID values a, a, b
                                // give a two-element array in HashSet order.
                                HashSet<String> credentialIdSet = new HashSet<>();
                                for (XmlElement credentialIdNode : credentialIdArray) {
                                    credentialIdSet.add(credentialIdNode.getTextValue());
                                }
                                credentialIds = credentialIdSet.toArray(new String[0]);
                            }
                        }
                    }
                }
            }
        }

        // No ArchiveData and exactly one XAIP node allowed:
        {
            // ArchiveData is refused whenever the lookup returns an array, so only the XAIP form
            // of submission gets past this point.
            if (null != requestNode.getChildrenByName("ArchiveData")) {
                throw new RequestException(
                    1,
                    5,
                    "ArchiveSubmissionRequest contains ArchiveData. Only XAIP is supported."
                );
            }
            XmlElement[] nodeArray = requestNode.getChildrenByName("XAIP");
            int c = null == nodeArray ? 0 : nodeArray.length;
            // Both zero and several XAIP children are rejected. Example: two XAIP nodes give the
            // message 'contains 2 XAIP nodes'.
            if (c != 1) {
                throw new RequestException(
                    1,
                    5,
                    "ArchiveSubmissionRequest contains " + c + " XAIP nodes. It must contain exactly 1."
                );
            }
            XmlElement xaipNode = nodeArray[0];
            // The container receives v11 as its version flag and importEvidenceData. The log
            // message above ties that flag to removing evidence records from the container for
            // import.
            xaipContainer = new XaipContainer(v11, xaipNode, "ArchiveSubmissionRequest", importEvidenceData);
        }
    }

    /**
     * The fully qualified name of the method that handles this type of request.
     */
    @Override
    public String getRequestName() {
        return "welroren.secappserver.archisafe.ArchiSafeServer.processArchiveSubmissionRequest";
    }

    @Override
    public ArchiSafeResponse createResponse(String minorText, int responseMinor) {
        // Replies carry major code 1 with the given minor code and text. AOID and count are null,
        // so buildResponse emits neither element. The first argument is this request's isEnabled()
        // value.
        return new ArchiveSubmissionResponse(
            isEnabled(),
            getRequestId(),
            getProfile(),
            1,
            responseMinor,
            minorText,
            null,
            null
        );
    }
}
